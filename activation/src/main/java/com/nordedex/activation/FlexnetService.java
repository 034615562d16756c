/*
 * Installs the licensing service from a macOS package and checks that its installed files have the
 * ownership and permissions it needs. Installation opens the package and waits for it to finish.
 * Validation reads the POSIX attributes of the service binary and its preferences directory, and
 * uses ls output to see the setuid bit.
 */
package com.nordedex.activation;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;

public class FlexnetService {
    public static void installFromPackage(String path) throws DocumentOperationException {
        try {
            // The -W flag makes open wait until the installer quits, so waitFor blocks for the
            // whole installation.
            Process p = Runtime.getRuntime().exec(new String[]{"open", "-W", path + "/Flexnet.pkg"});
            int exitCode;
            try {
                exitCode = p.waitFor();
            } catch (InterruptedException e) {
                throw new DocumentOperationException("Installation of FLEXnet was interrupted: "+e.getMessage(), e);
            }
            if(exitCode != 0) {
                throw new DocumentOperationException("Installation of FLEXnet failed with exit code "+exitCode);
            }

        } catch (IOException e) {
            throw new DocumentOperationException(e.getMessage() + " occurred launching Flexnet.pkg to install FLEXnet.", e);
        }
    }

    public static boolean isServiceInstalled() {
        return isServiceValid(false);
    }

    public static boolean isServiceValid(boolean setupDuringUsageCommand) {
        try {
            // The versioned folder depends on the flag: true checks 11.8.0, and false, as passed
            // by isServiceInstalled, checks 11.16.3.
            Path flexnetService = Paths.get("/Library/Application Support/FLEXnet Publisher/Service",
                    setupDuringUsageCommand ? "11.8.0" : "11.16.3",
                    "FNPLicensingService");
            // NOFOLLOW_LINKS means a symlink at this path is read as a link, fails isRegularFile,
            // and the method returns false.
            PosixFileAttributes attributes = Files.readAttributes(flexnetService, PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            // PosixFilePermissions cannot express the setuid bit, so the mode comes from ls;
            // "-rwsr-xr-x" marks a setuid executable.
            if (!attributes.isRegularFile() || !attributes.owner().getName().equals("root") ||
                    !getPermissionString(flexnetService.toString()).equals("-rwsr-xr-x")) {
                return false;
            }

            attributes = Files.readAttributes(Paths.get("/Library/Preferences/FLEXnet Publisher"), PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            return attributes.isDirectory() && (attributes.owner().getName().equals("root")) && PosixFilePermissions.toString(attributes.permissions()).equals("rwxrwxrwx");
        } catch (IOException e) {
            return false;
        }

    }

    /**
     * Returns the first ten characters of ls -l for the path, one type character plus nine mode
     * characters, for example "-rwsr-xr-x". Every failure path yields the empty string, which
     * never matches the expected mode.
     */
    private static String getPermissionString(String filePath) {
        String result = "";
        if (SystemUtilities.isWindows()) {
            //Do not implement for Windows
            return result;
        }
        if (!new File(filePath).exists()) {
            return result;
        }
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"ls", "-l", filePath});
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                return result;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();
            reader.close();
            if (line.length() < 10)
                return result;
            return line.substring(0, 10);
        } catch (IOException ioe) {
        } catch (InterruptedException e) {
        }
        return result;
    }
}
