/*
 * Watches a licensing command's standard output line by line and turns the finished run into an
 * error message, or null on success. Subclasses decide which lines mean success, handle each line
 * themselves and may supply a known failure reason. The success flag is sticky across lines, and
 * stderr is ignored.
 */
package com.nordedex.activation;

import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.io.File;

public abstract class CommandOutputListener extends Execution.OutputListener {

    /**
     * Once any stdout line passes the success test, this stays true for the rest of the run,
     * because stdoutWritten ORs each result in.
     */
    private boolean knownSuccess = false;
    private boolean verbose;
    public final static String _32_BIT_ON_64_BIT_LINUX_MESSAGE = "Geneious cannot process licenses using 32-bit java on your operating system.  " +
            "Please install the version of Geneious that comes with 64-bit java from https://desktop-links.vendor.example/download";

    CommandOutputListener(boolean verbose) {
        this.verbose = verbose;
    }

    protected abstract boolean knownSuccess(String output);

    protected boolean knownSuccess() {
        return knownSuccess;
    }

    public void stdoutWritten(String output) {
        // The success test runs before the subclass handler, so a line can both mark success and
        // set an error; getErrorMessage then still returns null.
        knownSuccess |= knownSuccess(output);
        if(verbose) {
            System.out.println(output);
        }
        _stdoutWritten(output);
    }

    protected abstract void _stdoutWritten(String output);

    public void stderrWritten(@SuppressWarnings("unused") String output) { }


    /**
     *
     * @return the error message, or <code>null</code> if there is no error (or a message cannot be found at the
     * moment).
     */
    protected String getErrorMessage() {
        // Checks run in this order, so a known success overrides everything; without one the
        // result is never null and falls back to "Unknown error".
        if(knownSuccess()) {
            return null;
        }
        String errorMessageBecauseWeKnowItFailed = getErrorMessageBecauseWeKnowItFailed();
        if(errorMessageBecauseWeKnowItFailed != null) {
            return errorMessageBecauseWeKnowItFailed;
        }
        if (SystemUtilities.isLinux()) {
            final String ldLibraryPath = System.getenv("LD_LIBRARY_PATH");
            System.out.println("LD_LIBRARY_PATH was"+ldLibraryPath);
        }
        if(_32BitJavaOn64BitLinux()) {
            return _32_BIT_ON_64_BIT_LINUX_MESSAGE;
        }
        return "Unknown error";
    }

    /**
     * @return a message if the implementing class knows that it has failed and why, otherwise <code>null</code>
     */
    protected String getErrorMessageBecauseWeKnowItFailed() {
        return null;
    }

    /**
     * True only on Linux with an x86 or i386 JVM while a /lib64 directory exists.
     */
    private static boolean _32BitJavaOn64BitLinux() {
        return SystemUtilities.isLinux() &&
                (System.getProperty("os.arch").equals("x86") || System.getProperty("os.arch").equals("i386")) &&
                new File("/lib64").exists();
    }
}
