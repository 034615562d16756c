package com.nordedex.activation;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

/**
 * Computes a directory specific to the operating system. Rules are
 * <pre>
 *  win32 (Windows x86), win64 (other Windows), linux32 (Linux x86 or i386), linux64 (other Linux), macos (Mac)
 * </pre>
 */
public class OsSpecificDirectory {

    /**
     * @return the OS specific directory where utility should be placed
     */
    public static String getPlatformDirectory() {
        String osPrefix = getOsSpecificPrefix();
        // Mac has no suffix, so the result is plain "macos". Windows on x86 gives "win32", and
        // Linux on amd64 gives "linux64".
        return osPrefix + getArchSuffix();
    }

    public static String getOsSpecificPrefix() {
        if(SystemUtilities.isWindows()) {
            return "win";
        } else if(SystemUtilities.isMac()) {
            return "macos";
        } else if(SystemUtilities.isLinux()) {
            return "linux";
        }
        // Any OS other than these three fails here instead of producing a directory name that
        // cannot exist.
        throw new RuntimeException("Unknown OS: " + System.getProperty("os.name"));
    }

    private static String getArchSuffix() {
        String osArch = System.getProperty("os.arch");
        if(SystemUtilities.isWindows()) {
            // Anything not reported as exactly "x86" counts as 64-bit, so an unrecognised arch
            // maps to the 64-bit directory.
            return "x86".equals(osArch) ? "32" : "64";
        } else if(SystemUtilities.isMac()) {
            return "";
        } else if(SystemUtilities.isLinux()) {
            return "x86".equals(osArch) || "i386".equals(osArch) ? "32" : "64";
        }
        throw new RuntimeException("Unknown OS: " + System.getProperty("os.name"));
    }

}
