/*
 * Installs the licensing anchor service by running a platform-specific installer from a given
 * directory and treats failure lines in its output as errors. It also checks whether XML
 * fulfillment documents name the expected publisher and product. installService picks the
 * installer arguments, resolves where the installer lives, runs it with a listener that records
 * failure lines, and throws RuntimeException on any problem. isNordedexPublished parses each
 * document separately and needs every one of them to match.
 */
package com.nordedex.activation;

import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jebl.util.Cancelable;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

public class AnchorServiceInstaller {

    public static void installService(File directory) {
        String[] installerArgs = getInstallerArgs();
        runInstaller(installerArgs, directory);
    }

    private static void runInstaller(String[] installerArgs, File directory) {
        // Only Windows adds the platform subfolder. Example: directory "/opt/app" on Linux gives
        // path "/opt/app" and installer "/opt/app/install_fnp.sh".
        String path = (SystemUtilities.isWindows() ? File.separator + OsSpecificDirectory.getPlatformDirectory() : "");
        path = directory.getPath() + path;
        String completePath = path + File.separator + installerArgs[0];
        if(!new File(completePath).exists()) {
            throw new RuntimeException("The file " + completePath + " does not exist");
        }
        InstallerOutputListener listener = new InstallerOutputListener();
        Execution execution = new Execution(installerArgs, newNeverCanceled(), listener, null, false);
        // The first argument is replaced by the installer's absolute path, so the command does not
        // depend on resolving a bare file name.
        installerArgs[0] = new File(completePath).getAbsolutePath();
        // The installer runs inside the folder that holds it, so relative paths in its arguments
        // resolve from there.
        execution.setWorkingDirectory(path);
        try {
            execution.execute();
        } catch (Exception e) {
            // Any execution failure becomes an unchecked exception, matching how a missing
            // installer is reported.
            throw new RuntimeException(e);
        }
        // The installer can finish normally yet report failure in its output; a recorded line
        // turns that into an exception.
        if(listener.failure != null) {
            throw new RuntimeException(listener.failure);
        }
    }

    /**
     * Stdout and stderr are handled the same way. If several lines count as failures, the last one
     * is the one reported, and other lines are printed.
     */
    private static class InstallerOutputListener extends Execution.OutputListener {

        private String failure = null;

        public void stdoutWritten(String stdoutLine) {
            if(stdoutLine.startsWith("Error ")) {
                failure = stdoutLine;
            } else if(isKnownInstallError(stdoutLine)) {
                failure = stdoutLine;
            } else {
                System.out.println(stdoutLine);
            }
        }

        public void stderrWritten(String stderrLine) {
            stdoutWritten(stderrLine);
        }
    }

    /**
     * Compared as prefixes, so installer text appended after these phrases still matches.
     */
    private static final String[] KNOWN_INSTALL_ERRORS = {
            "Please run this script using 'sudo' or as root (su).",
            "Unable to locate anchor service to install, please specify correctly on command line",
            "Unable to set permissions",
    };

    private static boolean isKnownInstallError(String line) {
        for(String knownError : KNOWN_INSTALL_ERRORS) {
            if(line.startsWith(knownError)) {
                return true;
            }
        }
        return false;
    }

    private static String[] getInstallerArgs() {
        if(SystemUtilities.isWindows()) {
            return new String[] {
                "installanchorservice.exe",
                "nordedex",
                "geneious",
            };
        }
        // Non-Windows installer script; the service path is relative to the working directory set
        // in runInstaller.
        return new String[] {
            "install_fnp.sh",
                OsSpecificDirectory.getPlatformDirectory() + File.separator + "FNPLicensingService",
        };
    }

    private static Cancelable newNeverCanceled() {
        return new Cancelable() {
            public boolean isCanceled() {
                return false;
            }
        };
    }

    /**
     * Returns true only when every document has a Publisher whose Name and Products match the
     * literals below. It returns false at the first document that does not. With no documents it
     * returns true.
     */
    public static boolean isNordedexPublished(File... fulfillmentDocuments) throws IOException, JDOMException {
        for(File fulfillmentDocument : fulfillmentDocuments) {
            SAXBuilder builder = new SAXBuilder();
            // do not resolve external entities or DTDs from the document
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // Parse failures propagate as IOException or JDOMException instead of counting as a
            // non-match.
            Element rootElement = builder.build(fulfillmentDocument).getRootElement();
            Namespace namespace = rootElement.getNamespace();
            Element publishers = rootElement.getChild("Publishers", namespace);
            boolean nordedexIsPublisher = false;
            if(publishers != null){
                // getChildren returns a raw List. The cast only changes the static type.
                for(Element publisher : (List<Element>)publishers.getChildren("Publisher", namespace)) {
                    for(Element publisherChild : (List<Element>)publisher.getChildren("Name", namespace)) {
                        if(publisherChild.getText().equals("nordedex")) {
                            Element products = publisher.getChild("Products", namespace);
                            if(products != null) {
                                for(Element product : (List<Element>)products.getChildren("Product", namespace)) {
                                    if(product.getText().equals("geneious")) {
                                        nordedexIsPublisher = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // One non-matching document is enough to make the whole check false.
            if(!nordedexIsPublisher) {
                return false;
            }
        }
        return true;
    }

}
