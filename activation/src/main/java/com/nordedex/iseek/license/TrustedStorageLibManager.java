package com.nordedex.iseek.license;

import com.nordedex.activation.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A class that manages copying and removing the Windows only trusted storage libraries.
 */
public abstract class TrustedStorageLibManager {
    protected String workingDirectory;
    protected String osSpecificDirectory;

    protected TrustedStorageLibManager(String workingDirectory, String osSpecificDirectory) {
        this.workingDirectory = workingDirectory;
        this.osSpecificDirectory = osSpecificDirectory;
    }

    /**
     * Runs {@link #doToFile(File)} on each non-hidden file in the OS specific native library directory.
     */
    public void manageTrustedStorageLibs() {
        File libDirectory = new File(workingDirectory + File.separator + "native_libs" + File.separator +
                osSpecificDirectory);
        // A missing library directory is an error only when FileUtilities.isWindows() returns true;
        // otherwise nothing is done.
        if(!Files.exists(libDirectory.toPath())) {
            if(FileUtilities.isWindows()) {
                throw new RuntimeException("The files should definitely exist for Windows! " +
                                                   libDirectory.getAbsolutePath());
            }
            return;
        }
        for(File f : libDirectory.listFiles()) {
            // Names starting with "." never reach doToFile; once doToFile returns false, the
            // remaining files are not visited.
            if(!f.getName().startsWith(".") && !doToFile(f)) {
                return;
            }
        }
    }

    /**
     * @param f The file to perform the operation on.
     * @return Whether to continue processing more files.
     */
    protected abstract boolean doToFile(File f);

    public static TrustedStorageLibManager getCopier(final String workingDirectory,
                                                     final String osSpecificDirectory) {
        return new TrustedStorageLibManager(workingDirectory, osSpecificDirectory) {
            @Override
            protected boolean doToFile(File f) {
                // Files are placed directly in the working directory under the same name, without
                // the native_libs subpath.
                File newFile = new File(this.workingDirectory + File.separator + f.getName());
                // Only size is compared, so a same-length target with different contents is left
                // as is.
                if(!Files.exists(newFile.toPath()) || newFile.length() != f.length()) {
                    //We haven't copied it across yet, or its size differs from the source
                    try {
                        FileUtilities.copyFile(f, newFile);
                    } catch (IOException e) {
                        // Aborts the loop; files copied before the failure stay in place.
                        throw new RuntimeException("Couldn't copy trusted storage libs: " + e.getMessage(), e);
                    }
                }

                return true;
            }
        };
    }

    public static TrustedStorageLibManager getRemover(String workingDirectory,
                                                      String osSpecificDirectory) {
        return new TrustedStorageLibManager(workingDirectory, osSpecificDirectory) {
            @Override
            protected boolean doToFile(File f) {
                File newFile = new File(this.workingDirectory + File.separator + f.getName());
                // Only files named like a source library are removed; others in the working
                // directory are untouched.
                if(Files.exists(newFile.toPath())) {
                    FileUtilities.deleteWithRetry(newFile);
                }

                return true;
            }
        };
    }
}
