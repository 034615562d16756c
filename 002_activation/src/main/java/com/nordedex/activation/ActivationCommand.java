/*
 * Runs a licensing command-line executable and turns its output into either success or a
 * DocumentOperationException. An execute overload prepends the executable path and, when useServer
 * is set, appends server and proxy options through addCompulsoryArgs. It then runs the process via
 * Execution with a never-canceled Cancelable and asks the output listener for an error message.
 * Unless the caller supplies a listener, the private ActivationOutputHandler reads each stdout
 * line, maps known error lines to user-facing messages and records them for the post-run check.
 * Subclasses provide only the proxy settings.
 */
package com.nordedex.activation;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Execution;

import java.io.File;
import java.util.Map;

import jebl.util.Cancelable;

public abstract class ActivationCommand {

    /**
     * Base directory placed before the platform directory when building the executable path; it
     * may be null, which gives a relative path.
     */
    private String directory;
    private String executableName;

    /**
     * Public so callers can show the same rule text that is embedded in the release-limit error
     * message below.
     */
    public static final String RELEASE_RULE = "Licenses can only be released twice every six months.";

    /**
     * Passed as the -commServer value only when a command runs with useServer true.
     */
    private static final String SERVER = "http://licensing.vendor.example:80/flexnet/services/ActivationService";

    protected ActivationCommand(String directory, String executableName) {
        this.directory = directory;
        this.executableName = executableName;
    }

    /**
     * Convenience form that lets execute pick the default output handler.
     */
    public void execute(String[] args, boolean useServer) throws DocumentOperationException {
        execute(args, useServer, null);
    }

    /**
     * args must hold at least one element, because the default handler inspects args[0] to decide
     * whether this is a borrow command. Failures thrown while running are rewrapped with their
     * message, and a non-null message from the listener after the run is also thrown. Returning
     * normally therefore means the listener saw success or found no error to report.
     */
    public void execute(String[] args, boolean useServer, ActivationOutputListener outputListener) throws DocumentOperationException {
        if(outputListener == null) {
            outputListener = new ActivationOutputHandler(args[0].equals("-borrow"));
        }

        String[] allArgs = addCompulsoryArgs(args, useServer);       

        Execution execution = new Execution(allArgs, EMPTY_CANCELABLE, outputListener, null, false);
        try {
            execution.execute();
        } catch (Exception e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
        // Checked only after the process has finished, so the listener has seen every stdout line;
        // the error from the last matching line wins because the handler overwrites its message.
        String errorMessage = outputListener.getErrorMessage();
        if(errorMessage != null) {
            throw new DocumentOperationException(errorMessage);
        }
    }

    /**
     * Same flow as the three-argument execute, except the given environment map is handed to
     * Execution.execute.
     */
    public void execute(Map<String, String> environment, String[] args, boolean useServer, ActivationOutputListener outputListener) throws DocumentOperationException {
        if(outputListener == null) {
            outputListener = new ActivationOutputHandler(args[0].equals("-borrow"));
        }

        String[] allArgs = addCompulsoryArgs(args, useServer);

        Execution execution = new Execution(allArgs, EMPTY_CANCELABLE, outputListener, null, false);
        try {
            execution.execute(environment);
        } catch (Exception e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
        String errorMessage = outputListener.getErrorMessage();
        if(errorMessage != null) {
            throw new DocumentOperationException(errorMessage);
        }
    }

    /**
     * With a null directory, the path begins at the OsSpecificDirectory.getPlatformDirectory()
     * segment and is relative.
     */
    private String executablePath() {
        // For example, directory "/opt/tool" and executable name "act" give "/opt/tool", a
        // separator, the platform directory, another separator and then "act".
        return (directory == null ? "" : directory + File.separator) +
                OsSpecificDirectory.getPlatformDirectory() + File.separator +
                executableName;
    }

    private String[] commonArgs() {
        return new String[] {
            "-comm", "soap",
            "-commServer", SERVER
        };
    }

    protected abstract ProxySettings getProxy();

    /**
     * Execution needs a Cancelable; this one never reports cancellation, so runs go to completion.
     */
    private static final Cancelable EMPTY_CANCELABLE = new Cancelable() {
        @Override
        public boolean isCanceled() {
            return false;
        }
    };

    /**
     * The result is laid out as [executable path, args..., common server options..., proxy
     * options...]. For one argument with useServer true that is 1 + 1 + 4 + proxy count elements.
     * With useServer false, getProxy is not called and only the path and args remain.
     */
    protected String[] addCompulsoryArgs(String[] args, boolean useServer) throws DocumentOperationException {
        String[] common = useServer ? commonArgs() : new String[0];
        String[] proxyArgs = useServer ? getProxy().toArgs() : new String[0];
        String[] allArgs  = new String[1 + args.length + common.length + proxyArgs.length];
        allArgs[0] = executablePath();
        System.arraycopy(args, 0, allArgs, 1, args.length);
        System.arraycopy(common, 0, allArgs, 1 + args.length, common.length);
        System.arraycopy(proxyArgs, 0, allArgs, 1 + args.length + common.length, proxyArgs.length);
        return allArgs;
    }

    /**
     * Default listener: it echoes each stdout line and keeps the most recent translated error, and
     * the borrowing flag widens what counts as a success line.
     */
    private static class ActivationOutputHandler extends ActivationOutputListener {
        private String errorMessage = null;
        private boolean borrowing;
        private boolean completed = false;

        ActivationOutputHandler(boolean borrowing) {
            this.borrowing = borrowing;
        }

        public void _stdoutWritten(String line) {
            System.out.println(line);
            // Two exact borrow failure lines get fixed messages. Any other ERROR line falls back
            // to the raw line unless a number can be parsed from it and FlexErrorMessages has a
            // message for that number.
            if(line.startsWith("ERROR")) {
                if("ERROR: flxActBorrowReturn (0,0,0)".equals(line)) {
                    errorMessage = "Cannot return borrowed license.";
                } else if("ERROR: flxActBorrowActivate (0,0,0)".equals(line)) {
                    errorMessage = "Cannot borrow license.";
                } else {
                    int errorCode = parseErrorCode(line);
                    errorMessage = "Unknown error.  Message was: " + line;
                    if(errorCode != -1) {
                        String message = FlexErrorMessages.getErrorMessage(errorCode);
                        if(message != null) {
                            errorMessage = message;
                        }
                    }
                }
            } else if("Status: 0, Error".equals(line)) {
                errorMessage = FlexErrorMessages.getErrorMessage(50041);
            } else if(line.startsWith("Operations error")) {
                // Lines starting "Operations error" are matched by numeric prefix to specific
                // messages. An unrecognised code keeps the raw line, and code 7109 reports an
                // invalid activation ID.
                if(line.startsWith("Operations error: 7288")) {
                    errorMessage =
                            "This license has already been activated the maximum number of times.  Before you can activate it on a new computer you will need to release the license from one of the computers currently using it.";
                } else if(!line.startsWith("Operations error: 7288") &&
                        !line.startsWith("Operations error: 7109")) {
                    if(line.startsWith("Operations error: 7343")) {
                        errorMessage = "This license has already expired.";
                    } else if(line.startsWith("Operations error: 7466")) {
                        errorMessage = "You cannot release this license because you have already reached your release limit. " +
                                RELEASE_RULE + "\n\n" +
                                        "To temporarily raise your release limit, " +
                                        "please contact support@vendor.example";
                    } else if(line.startsWith("Operations error: 7189")) {
                        errorMessage = "This is a floating license.  It should be activated on your license server.  Instructions for doing this are in the email containing your activation ID.  Please forward this letter to your system administrator.";
                    } else {
                        errorMessage = line; // we don't recognise
                    }
                } else {
                    errorMessage = "Invalid activation ID";
                }
            } else if("Status: 11, Done".equals(line)) {
                // Only consulted when no error message was set, through
                // getErrorMessageBecauseWeKnowItFailed.
                completed = true; // so that if activation actually failed because of a diacritic, for example, we can explain to the user
            }
        }

        /**
         * Any of these markers makes the base listener treat the whole run as successful, even if
         * error lines were also seen; the FulfillmentID marker only counts for borrow commands.
         */
        protected boolean knownSuccess(String line) {
            return line.contains("SUCCESSFULLY") ||
                    (borrowing && line.contains("FulfillmentID FID")) ||
                    line.contains("Done Borrow Return") || line.contains("Loaded AvailableASRs") ||
                    line.startsWith("Successfully deleted fulfillment");
        }

        /**
         * Reads the number between the first "(" and the next comma, so "ERROR: x (12,0,0)" gives
         * 12. Returns -1 when either character is missing or the text is not an integer.
         */
        private static int parseErrorCode(String currentLine) {
            int openBracket = currentLine.indexOf("(");
            int comma = currentLine.indexOf(",", openBracket);
            if(openBracket == -1 || comma == -1) {
                return -1;
            } else {
                try {
                    return Integer.parseInt(currentLine.substring(openBracket+1, comma));
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
        }

        @Override
        protected String getErrorMessageBecauseWeKnowItFailed() {
            // A "Status: 11, Done" line with no recorded error means the command finished without
            // any success marker, so a specific explanation replaces the generic one.
            if(errorMessage == null && completed) {
                return "License activated on the server side but not loaded locally. This is known to happen to licenses with licensee names containing diacritics.  Please contact support@product.example with your license details.";
            } else {
                return errorMessage;
            }
        }
    }
}
