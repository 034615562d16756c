package com.nordedex.activation;

import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.io.File;

/**
 * Listens to output from the activation mechanism and tries to determine if the execution
 * was successful or not.
 *
 */
public abstract class ActivationOutputListener extends Execution.OutputListener {

    /**
     * Sticky. Once any stdout line is recognised as success, later lines cannot clear it.
     */
    private boolean knownSuccess = false;
    private boolean verbose;

    ActivationOutputListener(boolean verbose) {
        this.verbose = verbose;
    }

    protected abstract boolean knownSuccess(String stdoutLine);
    protected boolean knownSuccess() { return knownSuccess; }

    public void stdoutWritten(String stdoutLine) {
        knownSuccess |= knownSuccess(stdoutLine);

        if(verbose) {
            System.out.println(stdoutLine);
        }
        // The success check runs before the subclass hook, so subclasses see knownSuccess()
        // already updated for this line.
        _stdoutWritten(stdoutLine);
    }

    protected abstract void _stdoutWritten(String stdoutLine);

    /**
     * stderr is ignored, so success and failure are judged from stdout alone.
     */
    public void stderrWritten(String stderrLine) {
        // don't care
    }

    /**
     * Subclasses can override this method to return a specific error message when the output showed
     * that the execution failed. It is only consulted when {@link #knownSuccess(String)} never returned true.
     * The default returns null.
     */
    protected String getErrorMessageBecauseWeKnowItFailed() {
        return null;
    }

    /**
     * @return null if {@link #knownSuccess(String)} evaluated to true for some line. Otherwise
     * {@link #getErrorMessageBecauseWeKnowItFailed()} if it returns non-null, else a message about
     * 32-bit java on 64-bit Linux if that applies, else "Unknown error".
     */
    protected String getErrorMessage() {
        if(knownSuccess()) {
            return null;
        }

        String errorMessageBecauseWeKnowItFailed = getErrorMessageBecauseWeKnowItFailed();
        if(errorMessageBecauseWeKnowItFailed != null) {
            return errorMessageBecauseWeKnowItFailed;
        }
        // Only logs the environment to help diagnosis on Linux. It does not change the returned
        // message.
        if(SystemUtilities.isLinux()) {
            String ldLibraryPath = System.getenv("LD_LIBRARY_PATH");
            System.out.println("LD_LIBRARY_PATH was" + ldLibraryPath);
        }
        if(_32BitJavaOn64BitLinux()) {
            return _32_BIT_ON_64_BIT_LINUX_MESSAGE;
        }
        return "Unknown error";
    }

    public static final String _32_BIT_ON_64_BIT_LINUX_MESSAGE= "Geneious cannot process licenses using 32-bit java on your operating system.  Please install the version of Geneious that comes with 64-bit java from http://downloads.vendor.example/download";
    
    private static boolean _32BitJavaOn64BitLinux() {
        // True for a 32-bit JVM (os.arch "x86" or "i386") running on a Linux system that has a
        // /lib64 directory.
        return SystemUtilities.isLinux() && (System.getProperty("os.arch").equals("x86") || System.getProperty("os.arch").equals("i386")) && new File("/lib64").exists();
    }
}
