/*
 * Finds out whether a Windows licensing service and its registration are present, and runs its
 * installers if they are not. The lazily created single instance uses OS bitness and os.arch to
 * choose which service executables and registration XML files must exist under the common program
 * files directories, and which installer commands to run. isInstalled needs every listed file to
 * exist and every registration file to name the expected publisher and product. install checks
 * that first, then runs each installer in turn, waits for it, and stops at the first failure.
 * Failures reach callers as DocumentOperationException.
 */
package com.nordedex.activation;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

public class FlexNetInstaller {
    /**
     * Relative paths that start with a backslash, appended directly to an environment directory
     * value.
     */
    private static final String registrationsFile = "\\Macrovision Shared\\FLEXnet Publisher\\fnp_registrations.xml";
    private static final String licensingServiceFile = "\\Macrovision Shared\\FLEXnet Publisher\\FNPLicensingService.exe";
    private static final String licensingService64File = "\\Macrovision Shared\\FLEXnet Publisher\\FNPLicensingService64.exe";

    /**
     * Holds the opening quote of a path under the working directory; the installer constants below
     * add the closing quote, so each full command path is wrapped in double quotes.
     */
    private static final String licensingDir = "\"" + System.getProperty("user.dir") + "\\licensing_service\\";
    private static final String commonProgramFiles, commonProgramFilesX86, commonProgramW6432;

    private static final String win32InstallAnchorExe = licensingDir + "win32\\installanchorservice.exe\"";
    private static final String win64InstallAnchorExe =  licensingDir + "win64\\installanchorservice.exe\"";

    /**
     * Service executables that must all exist.
     */
    private File[] licensingServiceFiles;
    /**
     * Registration XML files, each of which must contain the expected registration.
     */
    private File[] registrationFiles;
    /**
     * Quoted installer commands, run in array order.
     */
    private String[] installAnchorPaths;

    private static FlexNetInstaller instance;

    static {
        commonProgramFiles = System.getenv("commonProgramFiles");
        commonProgramFilesX86= System.getenv("CommonProgramFiles(x86)");
        commonProgramW6432 = System.getenv("commonProgramW6432");
    }

    /**
     * Three cases. A 32-bit OS with an "86" arch uses one set under commonProgramFiles. A 64-bit
     * OS with an "86" arch, such as "x86", pairs 32-bit files under the x86 directory with 64-bit
     * files under commonProgramW6432. A 64-bit OS with a "64" arch, such as "amd64", takes the
     * 64-bit files from commonProgramFiles. Anything else throws.
     */
    private FlexNetInstaller() {
        if(!SystemUtilities.is64BitOS() && System.getProperty("os.arch").contains("86")) {
            licensingServiceFiles = new File[] {new File(commonProgramFiles + licensingServiceFile)};
            registrationFiles = new File[] {new File(commonProgramFiles + registrationsFile)};
            installAnchorPaths = new String[] {win32InstallAnchorExe};
        } else if(SystemUtilities.is64BitOS() && System.getProperty("os.arch").contains("86")) {
            licensingServiceFiles = new File[] {new File(commonProgramFilesX86 + licensingServiceFile), new File(commonProgramW6432 + licensingService64File)};
            registrationFiles = new File[] {new File(commonProgramFilesX86 + registrationsFile), new File(commonProgramW6432 + registrationsFile)};
            installAnchorPaths = new String[] {win32InstallAnchorExe, win64InstallAnchorExe};
        } else if(SystemUtilities.is64BitOS() && System.getProperty("os.arch").contains("64")) {
            licensingServiceFiles = new File[] {new File(commonProgramFilesX86 + licensingServiceFile), new File(commonProgramFiles + licensingService64File)};
            registrationFiles = new File[] {new File(commonProgramFilesX86 + registrationsFile), new File(commonProgramFiles + registrationsFile)};
            installAnchorPaths = new String[] {win32InstallAnchorExe, win64InstallAnchorExe};
        } else {
            throw new RuntimeException("Unknown value for os.arch when installing FLEXnet. Please install manually (run installanchorservice.exe under Geneious\\activation\\<your version of windows>)");
        }
    }

    /**
     * Builds the instance on first use; if the constructor throws, instance stays null and the
     * next call tries again.
     */
    public static FlexNetInstaller getInstance() {
        if(instance == null) {
            instance = new FlexNetInstaller();
        }
        return instance;
    }

    /**
     * The && chain is short-circuit, so the registration XML is only parsed when every file
     * exists; I/O and parse errors are wrapped.
     */
    public boolean isInstalled() throws DocumentOperationException {
        try {
            return allFilesExist(licensingServiceFiles) && allFilesExist(registrationFiles) && containsGeneiousRegistration(registrationFiles);
        } catch (IOException e) {
            throw new DocumentOperationException("IOException whilst attempting to test if FLEXnet was installed: " + e, e);
        } catch (JDOMException e) {
            throw new DocumentOperationException("JDOM whilst attempting to check FLEXnet registration file: " + e, e);
        }
    }

    /**
     * Returns false at the first file that has no Publisher, named by the publisher literal, with
     * a Product carrying the product literal under that same Publisher. All lookups use the root
     * element's namespace. An empty argument list returns true, and parse or I/O errors propagate.
     */
    public static boolean containsGeneiousRegistration(File... registrationFiles) throws IOException, JDOMException {
        for(File file : registrationFiles) {
            // A fresh builder is made for each file.
            SAXBuilder builder = new SAXBuilder();
            // don't resolve external entities in the registration file
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document registration = builder.build(file);
            boolean foundGeneious = false;
            Element rootElement = registration.getRootElement();
            Namespace namespace = rootElement.getNamespace();
            Element publishers = rootElement.getChild("Publishers", namespace);
            // A file with no Publishers element leaves the flag false, which fails the whole
            // check.
            if (publishers != null) {
                List<Element> publisherList = publishers.getChildren("Publisher", namespace);
                for (Element publisher : publisherList) {
                    List<Element> names = publisher.getChildren("Name", namespace);
                    for (Element name : names) {
                        // getText is compared untrimmed, so surrounding whitespace in the element
                        // stops a match.
                        if (name.getText().equals("nordedex")) {
                            Element productsElt = publisher.getChild("Products", namespace);
                            if (productsElt != null) {
                                List<Element> products = productsElt.getChildren("Product", namespace);
                                for (Element product : products) {
                                    if (product.getText().equals("geneious")) {
                                        foundGeneious = true;
                                    }
                                }

                            }
                        }
                    }
                }
            }
            // The flag is reset for each file, so every file must contain the registration on its
            // own.
            if(!foundGeneious) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param progress     progress listener to use to report status.  May be null if no reporting is desired
     * @return             true if FLEXnet was already installed, false if the installer was run.
     * @throws DocumentOperationException   if the installation failed.
     */
    public boolean install(ProgressListener progress) throws DocumentOperationException {
        if(progress!= null)progress.setMessage("Checking existing install");
        // Nothing is run if everything is already in place.
        if(isInstalled()) return true;  //check if it was installed previously
        if(progress != null) progress.setMessage("Running installanchorservice");
        for(String installAnchorPath : installAnchorPaths) {
            Process p;
            try {
                // Takes the major version from os.version: "6.1" gives 6 and "10.0" gives 10, both
                // elevated, while "5.1" gives 5 and runs directly. A non-numeric first part throws
                // NumberFormatException out of this method.
                int majorVersion = Integer.valueOf(System.getProperty("os.version").split("\\.")[0]);
                if(majorVersion >= 6) {
                   //use elevated permissions to install flexnet
                    p = new ProcessBuilder("resources\\Elevate.exe", "-wait", "cmd.exe", "/C", installAnchorPath, "nordedex", "geneious").start();
                } else {
                    p = new ProcessBuilder(installAnchorPath, "nordedex", "geneious").start();
                }
            } catch (IOException e) {
                // Only a failure to start the process gives the HTML message with manual commands.
                throw new DocumentOperationException(installFailureMessage(), e);
            }
            int exitCode;
            try {
                exitCode = p.waitFor();
            } catch (InterruptedException e) {
                throw new DocumentOperationException("Installation of FLEXnet was halted by an InterruptException", e);
            }
            // Any non-zero exit throws and skips the remaining installers; only exit code 0 moves
            // on to the next one.
            if(exitCode == 0x80131700) { // .NET Framework 3.5 not installed
                throw new DocumentOperationException("Windows should have prompted you to install \".NET Framework 3.5\". Once this is installed, please try to install FLEXnet again.");
            } else if(exitCode != 0) { // FLEXnet install was unable to run
                throw new DocumentOperationException("InstallanchorService executable reported exit code " + exitCode);
            }
        }
        // False means each installer ran and exited 0; isInstalled is not checked again here.
        return false;
    }

    /**
     * Lists both installer commands whatever platform was detected; the constants already include
     * their quotes.
     */
    private String installFailureMessage() {
        StringBuilder builder = new StringBuilder();
        builder.append("<html><b>FLEXnet install appears to have failed.<br><br>You must be an administrator to do this. If you are not, ask an administrator to install FLEXnet for you but tell them not to activate your license.</b><br><br>");
        builder.append("If you are an administrator, try installing FLEXnet manually by running one of the following commands:<br>");
        builder.append(win32InstallAnchorExe).append(" nordedex geneious<br>");
        builder.append(win64InstallAnchorExe).append(" nordedex geneious<br>from the command line, depending on your platform. </html>");
        return builder.toString();
    }

    /**
     * True only if each entry is an existing regular file, so directories don't count; an empty
     * array gives true.
     */
    private static boolean allFilesExist(File... files) {
        boolean anyNotPresent = false;
        for(File file : files) {
            if(!file.isFile()) anyNotPresent = true;
        }
        return !anyNotPresent;
    }

}
