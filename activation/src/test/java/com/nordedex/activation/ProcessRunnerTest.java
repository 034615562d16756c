/*
 * Checks that ProcessRunner.execute does not lose a last stderr line that has no line break and
 * arrives only after the process has exited and stdout has run dry. An anonymous ProcessRunner
 * returns a hand-built Process from startProcess, so no real program is started.
 */
package com.nordedex.activation;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import static org.junit.jupiter.api.Assertions.*;

class ProcessRunnerTest {

    @Test
    void unterminatedErrorLineOnStderrFailsTheRunWhenStdoutEndsFirst() {
        // stderr's last line arrives only after stdout has run dry and the process has exited
        InputStream lateStderr = new ByteArrayInputStream("Error installing the service".getBytes()) {
            // The 300 ms pause on every read holds the stderr text back until after waitFor has
            // returned and stdout is already at its end.
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
                return super.read(b, off, len);
            }
        };
        // Exits at once with code 0, so the run can only fail if the stderr text is read and acted
        // on.
        Process exited = new Process() {
            public OutputStream getOutputStream() { return OutputStream.nullOutputStream(); }
            public InputStream getInputStream() { return InputStream.nullInputStream(); }
            public InputStream getErrorStream() { return lateStderr; }
            public int waitFor() { return 0; }
            public int exitValue() { return 0; }
            public void destroy() { }
        };
        // Overriding startProcess is the only way the fake Process reaches execute; the command
        // line given here is never run.
        ProcessRunner runner = new ProcessRunner(new String[]{"installer"}) {
            @Override
            protected Process startProcess(String[] commandLine, String workingDirectory) {
                return exited;
            }
        };
        // The stderr text becomes the exception message as it is, even though the exit code is 0.
        assertEquals("Error installing the service", assertThrows(RuntimeException.class, runner::execute).getMessage());
    }
}
