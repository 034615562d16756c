package com.nordedex.geneious.publicapi.utilities;

import jebl.util.Cancelable;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the host application's class of the same name, which no registry serves. Runs an
 * external command and hands every line it writes to an OutputListener. The last two constructor
 * parameters are accepted but not used by this stand-in.
 */
public class Execution {

    public abstract static class OutputListener {
        public abstract void stdoutWritten(String line);

        public abstract void stderrWritten(String line);
    }

    private final String[] commandLine;
    private final Cancelable cancelable;
    private final OutputListener listener;
    private String workingDirectory;

    /**
     * The array is kept, not copied, so a change the caller makes to it before execute is run.
     */
    public Execution(String[] commandLine, Cancelable cancelable, OutputListener listener, String unused, boolean unusedFlag) {
        this.commandLine = commandLine;
        this.cancelable = cancelable;
        this.listener = listener;
    }

    public void setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    public int execute() throws InterruptedException, IOException {
        return execute(Collections.<String, String>emptyMap());
    }

    /**
     * @param environment entries added to the inherited environment
     * @return the command's exit code
     */
    public int execute(Map<String, String> environment) throws InterruptedException, IOException {
        ProcessBuilder builder = new ProcessBuilder(commandLine);
        if(workingDirectory != null) {
            builder.directory(new File(workingDirectory));
        }
        builder.environment().putAll(environment);
        Process process = builder.start();
        Thread stdout = readLines(process.getInputStream(), true);
        Thread stderr = readLines(process.getErrorStream(), false);
        while(!process.waitFor(50, TimeUnit.MILLISECONDS)) {
            if(cancelable.isCanceled()) {
                process.destroy();
            }
        }
        stdout.join();
        stderr.join();
        return process.exitValue();
    }

    private Thread readLines(final InputStream stream, final boolean isStdout) {
        Thread thread = new Thread(() -> {
            try(BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
                String line;
                while((line = reader.readLine()) != null) {
                    if(isStdout) {
                        listener.stdoutWritten(line);
                    } else {
                        listener.stderrWritten(line);
                    }
                }
            } catch (IOException e) {
                // the stream closes when the process is destroyed
            }
        });
        thread.start();
        return thread;
    }
}
