package com.nordedex.activation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs one external command, echoing its output lines to System.out and failing if any line is
 * recognised as an error. The reader threads are fields started in execute(), so each instance can
 * execute only once; a second start() throws IllegalThreadStateException.
 */
public class ProcessRunner {

    /**
     * Buffer that holds the output from both stdout/stderr streams
     * Allows us to look at previous output and implement 'error'
     * recognition based on complete lines.
     */
    private final OutputBuffer output;

    /**
     * The command to call
     */
    private final String[] command;

    /**
     * The working directory
     */
    private String workingDirectory;

    /**
     * Use a thread safe flag to implement proper threading
     */
    private AtomicBoolean finished = new AtomicBoolean();

    private InputStream stdout;
    private InputStream stderr;

    /**
     * Returns an instance of a Runner for the given command.
     *
     * @param command - The command to run
     */
    ProcessRunner(String[] command) {
        this.output = new OutputBuffer();
        this.command = command;
    }

    public void setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    /**
     * Executes the script, waiting for it to finish before returning.
     *
     * @throws InterruptedException If interrupted while waiting for the process to finish.
     * @throws IOException          If the operating system can't start the process, or it can't read the stdout/stderr
     *                              streams.
     */
    public void execute() throws InterruptedException, IOException {
        // Must be false before the readers start, or they would stop at the first moment no output
        // is ready.
        finished.set(false);
        try {
            Process process = startProcess(command, workingDirectory);
            // The streams must be assigned before the readers start, because each reader reads its
            // field when run() begins.
            stdout = process.getInputStream();
            stderr = process.getErrorStream();
            stdoutReader.start();
            stderrReader.start();
            process.waitFor();
        } finally {
            // we want to join() even if an exception occurred
            // before waitFor() returned
            finished.set(true);
            // Readers exit only once finished is true and nothing is ready, so the flag must be
            // set before joining or join would never return. If startProcess threw, the readers
            // were never started and join returns at once.
            stdoutReader.join();
            stderrReader.join();
        }
        // Both readers are done, so the unterminated last line of either stream is complete.
        output.flush();
        // Only the last error line is reported; earlier error lines are overwritten.
        if (output.lastError != null) {
            throw new RuntimeException(output.lastError);
        }
    }

    /**
     * Starts a system-specific process that we want to execute.
     */
    protected Process startProcess(String[] commandLine, String workingDirectory) throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder();

        try {
            // A missing file is not reported here; builder.start() fails for it with an
            // IOException instead.
            makeExecutable(new File(commandLine[0]));
        } catch (FileNotFoundException ex) {
            // let the process builder handle it and report the problem
        }
        builder.command(commandLine);

        if (workingDirectory != null) {
            builder.directory(new File(workingDirectory));
        }

        return builder.start();
    }

    /**
     * On non-Windows systems, ensures f can be executed. A directory gets chmod -R, then goes
     * through the same ls/chmod check as a plain file.
     */
    public static void makeExecutable(File f) throws IOException, InterruptedException {
        if (FileUtilities.isWindows()) {
            // Windows has no such notion of executability, you can try to execute anything
            return;
        }

        Runtime r = Runtime.getRuntime();
        if (!f.exists()) {
            throw new FileNotFoundException("Could not find file: " + f.getCanonicalPath());
        }
        if (f.isDirectory()) {
            // If this is a directory then chmod all files underneath it
            Process process = r.exec(new String[]{"chmod", "-R", "a+x", f.getCanonicalPath()});
            int exitValue = process.waitFor();
            if (exitValue != 0) {
                throw new IOException("chmod -R failed with error code " + exitValue);
            }
        } else if (!f.isFile()) {
            throw new IOException(f.getName() + " is not a file");
        }
        // ls -dF names f itself, not a directory's entries, and appends '*' to a plain file's name
        // when it is executable; that lets the chmod below be skipped.
        Process process = r.exec(new String[]{"ls", "-dF", f.getCanonicalPath()});
        int exitValue = process.waitFor();

        if (exitValue != 0) {
            throw new IOException("ls failed with error code " + exitValue);
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String permissions = reader.readLine();
        reader.close();

        if (permissions != null && permissions.endsWith("*")) {
            return;
        }
        process = r.exec(new String[]{"chmod", "aug+x", f.getCanonicalPath()});
        exitValue = process.waitFor();

        if (exitValue != 0) {
            throw new IOException("chmod failed with error code " + exitValue);
        }
    }

    /**
     * Reads stdout of the process character by character into the output buffer until the process has finished.
     */
    private final Thread stdoutReader = new Thread("Read external process' stdout") {
        @Override
        public void run() {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(stdout));

                while (true) {
                    // Both conditions are needed. This lets output that was written just before
                    // the process exited still be read after finished is set.
                    if (finished.get() && !reader.ready()) {
                        return;
                    }
                    if (reader.ready()) {
                        // Reads one char at a time so both streams can feed the shared
                        // synchronized buffer, which splits lines per stream.
                        char c = (char) reader.read();
                        output.append(c, true);
                        continue;
                    }

                    // Polls instead of blocking in read(), so the finished flag is rechecked every
                    // 25 ms.
                    sleepMillis(25);
                }

            } catch (IOException e) {


            } finally {
                closeReader(reader);
            }

            // Reached only after an IOException; it keeps this thread alive until the process has
            // finished.
            while (!finished.get()) {
                sleepMillis(25);
            }
        }
    };

    /**
     * An interrupt is swallowed: the sleep may end early and the thread's interrupt status is
     * cleared.
     */
    public void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    private final Thread stderrReader = new Thread("Read external process' stderr") {
        @Override
        public void run() {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(stderr));

                while (true) {
                    if (finished.get() && !reader.ready()) {
                        return;
                    }
                    if (reader.ready()) {
                        char c = (char) reader.read();
                        output.append(c, false);
                        continue;
                    }

                    sleepMillis(25);
                }

            } catch (IOException e) {
                // the process ended without waiting for the reader, this happens sometimes
            } finally {
                closeReader(reader);
            }
        }
    };

    public void closeReader(BufferedReader reader) {
        try {
            if (reader != null) {
                reader.close();
            }
        } catch (IOException e) {
            System.out.println("Could not close output stream. Reason: " + e.getMessage());
        }
    }

    /**
     * Assembles lines separately for stdout and stderr. CR, LF and CR LF each end exactly one
     * line.
     */
    private static class OutputBuffer {
        private String lastError = null;

        private StringBuffer stdoutBuffer;
        private boolean stdoutSkipLf = false;
        private StringBuffer stderrBuffer;
        private boolean stderrSkipLf = false;

        public synchronized void append(char c, boolean isStdout) {
            StringBuffer buffer;
            boolean skipLf;
            if (isStdout) {
                if (stdoutBuffer == null) {
                    stdoutBuffer = new StringBuffer();
                }
                buffer = stdoutBuffer;
                skipLf = stdoutSkipLf;
            } else {
                if (stderrBuffer == null) {
                    stderrBuffer = new StringBuffer();
                }
                buffer = stderrBuffer;
                skipLf = stderrSkipLf;
            }

            // skipLf applies only to the very next char of the same stream. A CR followed by a
            // letter keeps that letter.
            if (skipLf) {
                skipLf = false;
                if (c == '\n') {
                    return;
                }
            }
            if (c != '\n' && c != '\r') {
                buffer.append(c);
            } else {
                handleLine(buffer.toString());
                // Null makes the next append on this stream start a fresh StringBuffer.
                buffer = null; // make sure we forget this line
                if (c == '\r') {
                    // skip the LF of a CR/LF pair
                    skipLf = true;
                }
            }

            if (isStdout) {
                this.stdoutBuffer = buffer;
                this.stdoutSkipLf = skipLf;
            } else {
                this.stderrBuffer = buffer;
                this.stderrSkipLf = skipLf;
            }
        }

        public void handleLine(String line) {
            // Error lines are kept for execute() to throw and are not printed.
            if (line.startsWith("Error ") || isKnownError(line)) {
                lastError = line;
            } else {
                System.out.println(line);
            }
        }

        /**
         * Emits the unterminated tail of each stream. An empty tail is dropped, so a trailing
         * newline yields no extra blank line.
         */
        private synchronized void flush() {
            if (stdoutBuffer != null && stdoutBuffer.length() != 0) {
                handleLine(stdoutBuffer.toString());
            }
            if (stderrBuffer != null && stderrBuffer.length() != 0) {
                handleLine(stderrBuffer.toString());
            }
        }

        private static final String[] knownErrors = new String[]{
                "Please run this script using 'sudo' or as root (su).",
                "Unable to locate anchor service to install, please specify correctly on command line",
                "Unable to set permissions"
        };

        private static boolean isKnownError(String line) {
            for (String knownError : knownErrors) {
                if (line.startsWith(knownError)) {
                    return true;
                }
            }
            return false;
        }
    }
}
