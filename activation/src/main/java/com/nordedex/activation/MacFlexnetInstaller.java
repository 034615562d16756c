/*
 * Installs and detects the licensing service on macOS. installPackage opens Flexnet.pkg from the
 * given directory and blocks until the installer exits. It turns launch errors, interruption and
 * non-zero exit codes into DocumentOperationException. isInstalled looks for the service binary
 * under the version folder chosen by isMacOs104.
 */
package com.nordedex.activation;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.io.File;
import java.io.IOException;

public class MacFlexnetInstaller {

    public static void installPackage(String path) throws DocumentOperationException {
        try {
            // The -W flag makes open wait until the opened installer quits, so waitFor returns
            // only after installation ends.
            Process installPackage = Runtime.getRuntime().exec(new String[]{"open", "-W", path + "/Flexnet.pkg"});
            int exitValue;
            try {
                exitValue = installPackage.waitFor();
            }
            catch (InterruptedException ie) {
                throw new DocumentOperationException("Installation of FLEXnet was interrupted: " + ie.getMessage(), ie);
            }
            if(exitValue != 0) {
                throw new DocumentOperationException("Installation of FLEXnet failed with exit code " + exitValue);
            }
        }
        catch (IOException ex) {
            throw new DocumentOperationException(ex.getMessage() + " occurred launching Flexnet.pkg to install FLEXnet.", ex);
        }
    }

    /**
     * @return True if the FLEXnet Licensing Service is installed and the correct version for the OS is installed
     *         (11.6.1 for Mac OS X 10.4, 11.8.0 otherwise)
     */
    public static boolean isInstalled() {
        // The OS check decides which single version folder counts.
        boolean osx104 = isMacOs104();
        String flexnetDir = "/Library/Application Support/FLEXnet Publisher/Service";
        File dir = new File(flexnetDir);
        boolean exists = false;
        if (dir.isDirectory()) {
            // A version folder counts only if it contains an FNPLicensingService file, and a
            // missing service directory leaves the result false.
            for (String verName: dir.list()) {
                if ((verName.matches("11.6.1") && osx104) || (verName.matches("11.8.0") && !osx104)) {
                    File serviceFile = new File(flexnetDir + "/" + verName + "/FNPLicensingService");
                    if (serviceFile.isFile()) {
                        exists = true;
                    }
                }
            }
        }
        return exists;
    }

    public static boolean isMacOs104() {
        // Non-Mac systems return false at once; on a Mac the version must begin with 10.4 followed
        // by a dot.
        if (!SystemUtilities.isMac()) return false;
        String osVersion = System.getProperty("os.version");
        return osVersion.startsWith("10.4.");
    }
}
