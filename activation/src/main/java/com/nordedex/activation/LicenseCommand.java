/*
 * Runs a licensing executable, adding its path and, for commands that contact the activation
 * server, fixed SOAP server arguments and proxy arguments. Execution drives the process with a
 * stdout listener. After the run, any error message from the listener is thrown as a
 * DocumentOperationException. Subclasses supply the proxy and may change the environment, the
 * default listener and its verbosity.
 */
package com.nordedex.activation;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import jebl.util.Cancelable;

public abstract class LicenseCommand {
    private String directory;
    private String executableName;

    public static final String RELEASE_RULE = "Personal licenses can only be released twice every six months.";

    private static final String SERVER = "http://licensing.vendor.example:80/flexnet/services/ActivationService";

    protected LicenseCommand(String directory, String executableName) {
        this.directory = directory;
        this.executableName = executableName;
    }

    public final void execute(String[] commandArray, boolean talksToOps) throws DocumentOperationException {
        execute(commandArray, talksToOps, null);
    }

    /**
     * When no listener is given, commandArray[0] selects the default one, so the array must then
     * be non-empty. The process must finish before getErrorMessage reads what the listener
     * collected.
     */
    public void execute(String[] commandArray, boolean talksToOps, CommandOutputListener outputListener) throws DocumentOperationException {
        if(outputListener == null) {
            outputListener = getDefaultListener(commandArray[0], defaultListenerIsVerbose());
        }
        // This can already fail, before any process starts, if the proxy settings have a host but
        // no port, or a password but no user id.
        String[] arrayWithCompulsoryArgs = addCompulsoryArgs(commandArray, talksToOps);
        Execution execution = new Execution(arrayWithCompulsoryArgs, EMPTY_CANCELABLE, outputListener, null, false);
        try {
            execution.execute(getEnvironment());
        } catch (InterruptedException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
        catch (IOException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
        String errorMessage = outputListener.getErrorMessage();
        if(errorMessage != null) { // It is sometimes possible for it to have an error but still be successful
            throw new DocumentOperationException(errorMessage);
        }
    }

    protected Map<String, String> getEnvironment() {
        return Collections.emptyMap();
    }

    protected CommandOutputListener getDefaultListener(String command, boolean verbose) {
        // Only a first argument of exactly "-borrow" turns on borrow mode, in which a
        // "FulfillmentID FID" line also counts as success.
        return new LicenseCommandListener(command.equals("-borrow"), verbose);
    }

    protected boolean defaultListenerIsVerbose() {
        return false;
    }

    private String executablePath() {
        // With a null directory the path starts at the platform folder.
        return (directory == null ? "" : directory + File.separator) + OsSpecificDirectory.getPlatformDirectory() + File.separator + executableName;
    }

    private String[] commonArgs() {
        return new String[]{"-comm", "soap", "-commServer", SERVER};
    }

    protected abstract ProxySettings getProxy();

    private static final Cancelable EMPTY_CANCELABLE = new Cancelable() {

        public boolean isCanceled() {
            return false;
        }
    };

    /**
     * The layout is: executable path, command arguments, then server and proxy arguments only when
     * talksToOps is true; otherwise getProxy is never called. For example, a two-element command
     * with a proxy host and port gives 1 + 2 + 4 + 4 = 11 entries: path at 0, command at 1-2,
     * server arguments at 3-6 and proxy arguments at 7-10.
     */
    protected String[] addCompulsoryArgs(String[] commandArray, boolean talksToOps) throws DocumentOperationException {
        String[] commonArgs = talksToOps ? commonArgs() : new String[0];
        String[] proxyArgs = talksToOps ? getProxy().toArgs() : new String[0];
        String[] arrayWithCompulsoryArgs = new String[commandArray.length + commonArgs.length + proxyArgs.length + 1];
        arrayWithCompulsoryArgs[0] = executablePath();
        System.arraycopy(commandArray, 0, arrayWithCompulsoryArgs, 1, commandArray.length);
        System.arraycopy(commonArgs, 0, arrayWithCompulsoryArgs, commandArray.length + 1, commonArgs.length);
        System.arraycopy(proxyArgs, 0, arrayWithCompulsoryArgs, commonArgs.length + commandArray.length + 1, proxyArgs.length);
        return arrayWithCompulsoryArgs;
    }

    private static class LicenseCommandListener extends CommandOutputListener {

        /**
         * Holds the message from the latest stdout line that matched an error pattern; later
         * matches overwrite earlier ones.
         */
        private String errorMessage = null;
        private boolean borrow;
        /**
         * Set by a "Status: 11, Done" line; with no error stored, the listener reports the
         * activation as done on the server but not loaded locally.
         */
        private boolean done = false;

        LicenseCommandListener(boolean borrow, boolean verbose) {
            super(verbose);
            this.borrow = borrow;
        }

        @Override
        public void _stdoutWritten(String output) {
            // Exact borrow and return error lines get fixed messages, and the activation-send line
            // does so only on macOS. Any other ERROR line falls back to its numeric code or its
            // raw text.
            if(output.startsWith("ERROR")) {
                if("ERROR: flxActBorrowReturn (0,0,0)".equals(output)) {
                    errorMessage = "Cannot return borrowed license.";
                }
                else if ("ERROR: flxActBorrowActivate (0,0,0)".equals(output)) {
                    errorMessage = "Cannot borrow license.";
                }
                else if("ERROR: flxActAppActivationSend - (0,0,0)".equals(output) && SystemUtilities.isMac()) {
                    errorMessage = "Something is wrong with your FLEXnet install.\n\nTry reinstalling FLEXnet via <b>Help &rarr; Install FLEXnet</b> then activate your license again. If you are starting Geneious for the first time," +
                            " click <b>Trial Later</b> to start up Geneious so you can do this.\n\nIf you still have trouble, contact support using the <b>Support</b> button in Geneious.";
                }
                else {
                    // For example, "ERROR: x (50041,0,0)" yields 50041, whose mapped message
                    // replaces the raw text; an unmapped or unparsable code keeps the raw line.
                    int errorCode = parseErrorCode(output);
                    errorMessage = "Unknown error.  Message was: " + output;
                    if(errorCode != -1) {
                        String message = ErrorCodes.getMessage(errorCode);
                        if (message != null) {
                            errorMessage = message;
                        }
                    }
                }
            }
            else if ("Status: 0, Error".equals(output)) {
                // This status line is treated like code 50041, the message about not reaching the
                // operations server.
                errorMessage = ErrorCodes.getMessage(50041);
            }
            else if(output.startsWith("Operations error")) {
                // Prefixes are tested in order, so the first match wins; an unlisted operations
                // error is shown as the raw line.
                if(output.startsWith("Operations error: 7288")) {
                    errorMessage = "This license has already been activated the maximum number of times.  Before you can activate it on a new computer" +
                            " you will need to release the license from one of the computers currently using it.";
                }
                else if(output.startsWith("Operations error: 7288") || output.startsWith("Operations error: 7109")) {
                    errorMessage = "Invalid activation ID";
                }  else if(output.startsWith("Operations error: 7343")) {
                    errorMessage = "This license has already expired.";
                } else if(output.startsWith("Operations error: 7466")) {
                    errorMessage = "You cannot release this license because you have already reached your release limit. " + RELEASE_RULE + "\n\nTo temporarily raise your release limit, please contact support@vendor.example";
                } else if (output.startsWith("Operations error: 7189")) {
                    errorMessage = "This is a floating license.  It should be activated on your license server.  Instructions for doing this are in the email containing your activation ID.  Please forward this letter to your system administrator.";
                }
                else {
                    errorMessage = output;
                }
            }
            else if ("Status: 11, Done".equals(output)) {
                done = true;
            }
        }

        @Override
        protected boolean knownSuccess(String output) {
            // Any of these markers sets the sticky success flag, after which getErrorMessage
            // ignores the errors collected here.
            return output.contains("SUCCESSFULLY") || (borrow && output.contains("FulfillmentID FID")) || output.contains("Done Borrow Return") || output.contains("Loaded AvailableASRs")
                    || output.startsWith("Successfully deleted fulfillment");
        }

        /**
         * Parses the text between the first "(" and the next comma. Returns -1 if either is
         * missing or the text is not an integer, as in "(x,1)".
         */
        private static int parseErrorCode(String s) {
            int openingBracket = s.indexOf("(");
            int firstComma = s.indexOf(",", openingBracket);
            if(openingBracket != -1 && firstComma != -1) {
                try {
                    return Integer.parseInt(s.substring(openingBracket + 1, firstComma));
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
            return -1;
        }

        @Override
        protected String getErrorMessageBecauseWeKnowItFailed() {
            // This is reached only when no success marker was seen. Returning null lets the base
            // class go on to its generic checks.
            if(errorMessage == null && done) {
                return "License activated on the server side but not loaded locally. This is known to happen to licenses with licensee names containing diacritics.  " +
                        "Please contact support@vendor.example with your license details.";
            }
            return errorMessage;
        }
    }
}
