/*
 * Base class for listeners of a licensing command that turns stdout lines into a final verdict.
 * Each line first updates a sticky success flag through the subclass's knownSuccess test and is
 * then handed to _stdoutWritten; stderr is ignored. After the run, getErrorMessage returns null on
 * success. Otherwise it returns the subclass's reason, a hint about 32-bit Java on 64-bit Linux,
 * or a generic message.
 */
package com.nordedex.activation;

import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.io.File;

public abstract class ActivationOutputListener extends Execution.OutputListener {

    private boolean knownSuccess = false;

    protected abstract boolean knownSuccess(String line);

    protected boolean knownSuccess() {
        return knownSuccess;
    }

    public void stdoutWritten(String line) {
        // The OR-assignment keeps the flag true once any line has matched, so later lines cannot
        // undo a success.
        this.knownSuccess |= knownSuccess(line);
        _stdoutWritten(line);
    }

    /**
     * Called whenever some output is received from the executable's standard output stream
     *
     * @param line the output
     */
    protected abstract void _stdoutWritten(String line);

    public void stderrWritten(String line) {
    }

    /**
     * Order matters: a success seen on any line suppresses every error, and the subclass message
     * takes precedence over the platform check. On Linux the LD_LIBRARY_PATH value is printed for
     * diagnosis before the fallback.
     */
    protected String getErrorMessage() {
        if (knownSuccess()) {
            return null;
        }

        String toReturn = getErrorMessageBecauseWeKnowItFailed();
        if (toReturn != null) {
            return toReturn;
        }

        if(SystemUtilities.isLinux()) {
            String ldLibraryPath = System.getenv("LD_LIBRARY_PATH");
            System.out.println("LD_LIBRARY_PATH was" + ldLibraryPath);
        }
        if(_32BitJavaOn64BitLinux()) {
            return _32_BIT_ON_64_BIT_LINUX_MESSAGE;
        }

        return "Unknown error";
    }

    public static final String _32_BIT_ON_64_BIT_LINUX_MESSAGE = "Geneious cannot process licenses using 32-bit java on your operating system.  Please install the version of Geneious that comes with 64-bit java from www.product.example/downloads";

    /**
     * True only on Linux when os.arch is "x86" or "i386" and a /lib64 directory exists.
     */
    private static boolean _32BitJavaOn64BitLinux() {
        return SystemUtilities.isLinux() &&
                (System.getProperty("os.arch").equals("x86") || System.getProperty("os.arch").equals("i386")) &&
                new File("/lib64").exists();
    }

    /**
     * Hook for subclasses; returning null here lets the platform and generic fallbacks run.
     */
    protected String getErrorMessageBecauseWeKnowItFailed() {
        return null;
    }
}
