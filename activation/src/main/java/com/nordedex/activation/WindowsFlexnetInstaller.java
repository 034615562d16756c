/*
 * Detects and installs the licensing service on Windows through one lazily created shared
 * instance. The constructor picks the service executables, registration files and install-anchor
 * commands for the OS and JVM bitness. isInstalled requires every listed file to exist and the
 * registrations to be published. install runs each anchor command only when that check fails.
 */
package com.nordedex.activation;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

import org.jdom.JDOMException;

public class WindowsFlexnetInstaller {
    private static final String registrationsFileSuffix = "\\Macrovision Shared\\FLEXnet Publisher\\fnp_registrations.xml";
    private static final String licensingServiceExeSuffix = "\\Macrovision Shared\\FLEXnet Publisher\\FNPLicensingService.exe";
    private static final String licensingServiceExe64Suffix = "\\Macrovision Shared\\FLEXnet Publisher\\FNPLicensingService64.exe";

    /**
     * The path opens with a double quote and each anchor command ends with one, so a working
     * directory containing spaces stays a single quoted path.
     */
    private static final String installerDirPrefix = "\"" + System.getProperty("user.dir") + "\\licensing_service\\";

    private static final String commonProgramFiles = System.getenv("commonProgramFiles");
    private static final String commonProgramFilesX86 = System.getenv("CommonProgramFiles(x86)");
    /**
     * Inside a 32-bit process on 64-bit Windows, commonProgramFiles points to the x86 folder, so
     * commonProgramW6432 is read to reach the 64-bit folder.
     */
    private static final String commonProgramW6432 = System.getenv("commonProgramW6432");

    private static final String win32InstallAnchor = installerDirPrefix + "win32" + "\\installanchorservice.exe\"";
    private static final String win64InstallAnchor = installerDirPrefix + "win64" + "\\installanchorservice.exe\"";

    private File[] licensingServiceFiles;
    private File[] registrationFiles;
    private String[] installAnchorCommands;

    private static WindowsFlexnetInstaller instance;


    private WindowsFlexnetInstaller() {
        // Because the "86" checks come first, an arch string holding both "86" and "64" never
        // reaches the third branch. A 32-bit OS gets one file of each kind and one anchor command,
        // while 64-bit OSes get both 32-bit and 64-bit entries.
        if(!SystemUtilities.is64BitOS() && System.getProperty("os.arch").contains("86")) {
            licensingServiceFiles = new File[]{new File(commonProgramFiles + licensingServiceExeSuffix)};
            registrationFiles = new File[]{new File(commonProgramFiles + registrationsFileSuffix)};
            installAnchorCommands = new String[] {win32InstallAnchor};
        }
        else if(SystemUtilities.is64BitOS() && System.getProperty("os.arch").contains("86")) {
            licensingServiceFiles = new File[]{
                    new File(commonProgramFilesX86 + licensingServiceExeSuffix),
                    new File(commonProgramW6432 + licensingServiceExe64Suffix)
            };
            registrationFiles = new File[]{
                    new File(commonProgramFilesX86 + registrationsFileSuffix),
                    new File(commonProgramW6432 + registrationsFileSuffix)
            };
            installAnchorCommands = new String[] {win32InstallAnchor, win64InstallAnchor};
        }
        else if (SystemUtilities.is64BitOS() && System.getProperty("os.arch").contains("64")){
            // Here the JVM is 64-bit, so commonProgramFiles already names the 64-bit folder and
            // takes the place of commonProgramW6432.
            licensingServiceFiles = new File[] {
                    new File(commonProgramFilesX86 + licensingServiceExeSuffix),
                    new File (commonProgramFiles  + licensingServiceExe64Suffix)
            };
            registrationFiles = new File[] {
                    new File(commonProgramFilesX86 + registrationsFileSuffix),
                    new File (commonProgramFiles  + registrationsFileSuffix)
            };
            installAnchorCommands = new String[] {win32InstallAnchor, win64InstallAnchor};
        }
        else{
            // Any other combination, such as a 32-bit OS reporting a 64-bit arch, stops
            // construction, so getInstance throws and stores nothing.
            throw new RuntimeException("Unknown value for os.arch when installing FLEXnet. Please install manually (run installanchorservice.exe " +
                                           "under Geneious\\activation\\<your version of windows>)");
        }
    }

    public static WindowsFlexnetInstaller getInstance() {
        // The instance is built on the first call and reused after that, so the OS checks run once
        // per JVM.
        if(instance == null) {
            instance = new WindowsFlexnetInstaller();
        }
        return instance;
    }

    public boolean isInstalled() throws DocumentOperationException {
        try {
            // The registration parse runs only when every executable and registration file exists.
            // IO and XML errors become DocumentOperationException.
            return allFilesExist(licensingServiceFiles) && allFilesExist(registrationFiles) && AnchorServiceInstaller.isNordedexPublished(registrationFiles);
        } catch (IOException e) {
            throw new DocumentOperationException("IOException whilst attempting to test if FLEXnet was installed: " + e, e);
        } catch (JDOMException e) {
            throw new DocumentOperationException("JDOM whilst attempting to check FLEXnet registration file: " + e, e);
        }
    }

    /**
     * Returns true when nothing had to be done, and false after every anchor command exits with
     * code 0. Any launch failure, interruption or non-zero exit throws and skips the remaining
     * commands.
     */
    public boolean install(ProgressListener progress) throws DocumentOperationException {
        if (progress != null) {
            progress.setMessage("Checking existing install");
        }
        if(isInstalled()) {
            return true;
        }
        else {
            if (progress != null) {
                progress.setMessage("Running installanchorservice");
            }
            for(String installAnchorService : installAnchorCommands) {
                Process installer = null;
                try {
                   String[] commands = {installAnchorService, "nordedex", "geneious"};
                    // A major os.version of 6 or more, for example "6.1" split to 6, routes the
                    // command through resources\Elevate.exe with -wait and cmd.exe /C. A
                    // non-numeric major part throws NumberFormatException.
                    if(Integer.valueOf(System.getProperty("os.version").split("\\.")[0]) >= 6) {
                        commands = new String[]{"resources\\Elevate.exe", "-wait", "cmd.exe", "/C", installAnchorService, "nordedex", "geneious"};
                    }
                    installer = new ProcessBuilder(commands).start();
                } catch (IOException e) {
                    throw new DocumentOperationException(getInstallFailureMessage(), e);
                }
                int exitValue = 0;
                try {
                    exitValue = installer.waitFor();
                } catch (InterruptedException e) {
                    throw new DocumentOperationException("Installation of FLEXnet was halted by an InterruptException", e);
                }
                if(exitValue != 0) {
                    throw new DocumentOperationException("InstallanchorService executable reported exit code " + exitValue);
                }
            }

            // The check is not repeated after the commands run, so false means the anchor commands
            // ran rather than that the install was verified.
            return false;
        }
    }

    private String getInstallFailureMessage() {
        return "<html><b>FLEXnet install appears to have failed.<br><br>You must be an administrator "
                + "to do this. If you are not, ask an administrator to install FLEXnet for you "
                + "but tell them not to activate your license.</b>"
                + "<br><br>"
                + "If you are an administrator, try installing FLEXnet manually "
                + "by running one of the following commands:" + "<br>"
                + win32InstallAnchor + " nordedex geneious" + "<br>"
                + win64InstallAnchor + " nordedex geneious" + "<br>"
                + "from the command line, depending on your platform. "
                + "</html>";
    }

    private static boolean allFilesExist(File... files) {
        // Every file is checked without stopping early, and an empty array counts as all present.
        boolean allExist = true;
        for (File file : files) {
            if (!file.isFile()) {
                allExist = false;
            }
        }
        return allExist;
    }
}
