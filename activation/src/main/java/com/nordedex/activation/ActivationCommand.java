/*
 * Runs an external licensing utility as a child process and turns its stdout into either success
 * or a DocumentOperationException. Subclasses supply the proxy and may replace the environment or
 * the default listener. execute builds the command line with addCompulsoryArgs, runs it through
 * Execution with a listener that reads each output line, and then asks that listener for an error
 * message. The built-in listener maps known error lines and codes to user-facing text, using
 * FlexErrorMessages for numeric codes.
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

public abstract class ActivationCommand {
    /**
     * Base folder that holds the per-platform utility folders; may be null, and executablePath
     * then yields a relative path.
     */
    private String directory;
    private String executableName;

    protected ActivationCommand(String directory, String executableName) {
        this.directory = directory;
        this.executableName = executableName;
    }
    
    /**
     * Convenience form that passes no listener, so the default listener chosen from the first
     * argument is used.
     */
    public final void execute(String[] args, boolean talksToOps) throws DocumentOperationException {
        execute(args, talksToOps, null);
    }

    public void execute(String[] args, boolean talksToOps, ActivationOutputListener listener) throws DocumentOperationException {
        // args[0] is read here, so args must hold at least one element whenever no listener is
        // given.
        if(listener == null) {
            listener = getDefaultListener(args[0], defaultListenerIsVerbose());
        }
        String[] fullArgs = addCompulsoryArgs(args, talksToOps);

        // The process is given a Cancelable that never reports cancellation, so the run cannot be
        // stopped through it.
        Execution execution = new Execution(fullArgs, EMPTY_CANCELABLE, listener, null, false);
        try {
            execution.execute(getEnvironment());
        } catch (InterruptedException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        } catch (IOException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }

        // A non-null message from the listener means the run failed even though the process
        // completed.
        String errorMessage = listener.getErrorMessage();
        if(errorMessage != null) {
            throw new DocumentOperationException(errorMessage);
        }
    }

    /**
     * Extra environment variables for the process; the default adds none.
     */
    protected Map<String, String> getEnvironment() {
        return Collections.emptyMap();
    }

    protected ActivationOutputListener getDefaultListener(String command, boolean verbose) {
        // Borrow mode is switched on only when the command is exactly "-borrow"; it lets
        // fulfillment-ID lines count as success.
        return new ActivationCommandListener(command.equals("-borrow"), verbose);
    }

    protected boolean defaultListenerIsVerbose() {
        return false;
    }

    public static final String RELEASE_RULE = "Personal licenses can only be released twice every six months.";

    /**
     * Keeps the last error text that matched an output line. A later matching line overwrites an
     * earlier one.
     */
    private static class ActivationCommandListener extends ActivationOutputListener {

        
        private String errorMessage = null;
        private boolean borrowing;
        /**
         * Set by the "Status: 11, Done" line; it is used only when no error and no success line
         * were seen.
         */
        private boolean done = false;

        ActivationCommandListener(boolean borrowing, boolean verbose) {
            super(verbose);
            this.borrowing = borrowing;
        }

        public void _stdoutWritten(String stdoutLine) {
            if(stdoutLine.startsWith("ERROR")) {
                if("ERROR: flxActBorrowReturn (0,0,0)".equals(stdoutLine)) {
                    errorMessage = "Cannot return borrowed license.";
                } else if("ERROR: flxActBorrowActivate (0,0,0)".equals(stdoutLine)) {
                    errorMessage = "Cannot borrow license.";
                } else if("ERROR: flxActAppActivationSend - (0,0,0)".equals(stdoutLine) && SystemUtilities.isMac()) {
                    errorMessage = "Something is wrong with your FLEXnet install.\n\nTry reinstalling FLEXnet via <b>Help &rarr; Install FLEXnet</b> then activate your license again. If you are starting Geneious for the first time, click <b>Trial Later</b> to start up Geneious so you can do this.\n\nIf you still have trouble, contact support using the <b>Support</b> button in Geneious.";
                } else {
                    // Unrecognised ERROR line: the raw line is the fallback. If it carries a code,
                    // for example "ERROR: x (50033,0,0)" giving 50033, and FlexErrorMessages knows
                    // that code, the mapped text replaces the raw line.
                    int code = parseErrorCode(stdoutLine);
                    errorMessage = "Unknown error.  Message was: " + stdoutLine;
                    if(code != -1) {
                        String message = FlexErrorMessages.getErrorMessage(code);
                        if(message != null) {
                            errorMessage = message;
                        }
                    }
                }
            } else if("Status: 0, Error".equals(stdoutLine)) {
                errorMessage = FlexErrorMessages.getErrorMessage(50041);
            } else if(stdoutLine.startsWith("Operations error")) {
                // Matched by prefix, so any text after the code is ignored; lines with codes not
                // listed here are shown as they are.
                if(stdoutLine.startsWith("Operations error: 7288")) {
                    errorMessage = "This license has already been activated the maximum number of times.  Before you can activate it on a new computer you will need to release the license from one of the computers currently using it.";
                } else if(stdoutLine.startsWith("Operations error: 7288") || stdoutLine.startsWith("Operations error: 7109")) {
                    errorMessage = "Invalid activation ID";
                } else if(stdoutLine.startsWith("Operations error: 7343")) {
                    errorMessage = "This license has already expired.";
                } else if(stdoutLine.startsWith("Operations error: 7466")) {
                    errorMessage = "You cannot release this license because you have already reached your release limit. "+RELEASE_RULE+"\n\nTo temporarily raise your release limit, please contact support@vendor.example";
                } else if(stdoutLine.startsWith("Operations error: 7189")) {
                    errorMessage = "This is a floating license.  It should be activated on your license server.  Instructions for doing this are in the email containing your activation ID.  Please forward this letter to your system administrator.";
                } else {
                    errorMessage = stdoutLine;
                }
            } else if("Status: 11, Done".equals(stdoutLine)) {
                done = true;
            }
        }

        protected boolean knownSuccess(String stdoutLine) {
            return stdoutLine.contains("SUCCESSFULLY")
                    || (borrowing && stdoutLine.contains("FulfillmentID FID"))
                    || stdoutLine.contains("Done Borrow Return")
                    || stdoutLine.contains("Loaded AvailableASRs")
                    || stdoutLine.startsWith("Successfully deleted fulfillment");
        }

        /**
         * Reads the number between the first "(" and the next comma; "ERROR: op (50032,1,2)"
         * yields 50032. It returns -1 when either delimiter is missing or the text is not an
         * integer.
         */
        private static int parseErrorCode(String message) {
            int bracketsStart = message.indexOf("(");
            int bracketsEnd = message.indexOf(",", bracketsStart);

            // This check must come after indexOf; with no "(" the comma search runs from index 0
            // and may still find a comma.
            if(bracketsStart == -1 || bracketsEnd == -1) {
                return -1;
            }

            try {
                return Integer.parseInt(message.substring(bracketsStart+1, bracketsEnd));
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        protected String getErrorMessageBecauseWeKnowItFailed() {
            if(errorMessage == null && done) {
                return "License activated on the server side but not loaded locally. This is known to happen to licenses with licensee names containing diacritics.  Please contact support@vendor.example with your license details.";
            }
            return errorMessage;
        }
    }
    

    private String executablePath() {
        // Example: directory "/opt/app", platform folder "linux64" and name "util" give
        // "/opt/app/linux64/util"; a null directory gives "linux64/util".
        return (directory == null ? "" : directory+File.separator) + OsSpecificDirectory.getPlatformDirectory() + File.separator + executableName;
    }

    private String[] commonArgs() {
        return new String[] {
                "-comm", "soap",
                "-commServer", SERVER,
        };
    }

    private static final String SERVER = "http://licensing.vendor.example:80/flexnet/services/ActivationService";

    protected abstract ProxySettings getProxy();

    private static final Cancelable EMPTY_CANCELABLE = new Cancelable() {
        public boolean isCanceled() {
            return false;
        }
    };

    /**
     * Builds the full command line: the executable path, the given arguments and, when the flag is set,
     * the server and proxy arguments.
     */
    protected String[] addCompulsoryArgs(String[] commandLineArgs, boolean talksToOps) throws DocumentOperationException {
        String[] commonArgs = talksToOps ? commonArgs() : new String[0];
        // getProxy().toArgs() may throw when a proxy host has no port; that exception leaves this
        // method unchanged.
        String[] proxyArgs = talksToOps ? getProxy().toArgs() : new String[0];
        // The extra slot at the front holds the executable path, so the order is path, caller
        // args, server args, proxy args.
        String[] fullArgs = new String[commandLineArgs.length+commonArgs.length+proxyArgs.length+1];
        fullArgs[0] = executablePath();
        System.arraycopy(commandLineArgs, 0, fullArgs, 1, commandLineArgs.length);
        // Example: 2 caller args, 4 server args and no proxy args give a length-7 array; caller
        // args fill slots 1–2 and server args fill slots 3–6.
        System.arraycopy(commonArgs, 0, fullArgs, commandLineArgs.length + 1, commonArgs.length);
        System.arraycopy(proxyArgs, 0, fullArgs, commonArgs.length + commandLineArgs.length + 1, proxyArgs.length);
        return fullArgs;
    }
}
