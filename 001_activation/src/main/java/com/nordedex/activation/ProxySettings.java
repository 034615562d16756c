package com.nordedex.activation;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class represents proxy settings for the FLEXnet command line tools
 */
public class ProxySettings {
    /**
     * Null means not set. toArgs emits only the fields that are set.
     */
    private String proxyHost;
    private String proxyPort;
    private String proxyUserId;
    private String proxyPassword;

    /**
     * Creates a ProxySettings
     */
    public ProxySettings() {

    }

    /**
     * Creates a ProxySettings with the specified host, port, user Id and password
     *
     * @param proxyHost The proxy host
     * @param proxyPort The proxy port
     * @param proxyUserId A user id
     * @param proxyPassword A password
     */
    public ProxySettings(String proxyHost, String proxyPort, String proxyUserId, String proxyPassword) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUserId = proxyUserId;
        this.proxyPassword = proxyPassword;
    }

    /**
     * Creates a ProxySettings with the specified host and port
     *
     * @param proxyHost The proxy host
     * @param proxyPort The proxy port
     */
    public ProxySettings(String proxyHost, String proxyPort) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    /**
     * Sets the user credential for this proxy
     *
     * @param userId the proxy user id
     * @param password the proxy password
     */
    public void setUserCredentials(String userId, String password) {
        proxyUserId = userId;
        proxyPassword = password;
    }

    public void parseArgs(String[] args) {
        // Scans flag/value pairs, skipping index 0. The last element is never read as a flag, so a
        // trailing flag without a value is ignored. Unknown flags are skipped. Each proxy flag may
        // appear once, and on Windows any proxy flag throws
        // AttemptToSupplyWindowsProxySettingsException.
        for(int i = 1; i < args.length - 1; i++) {
            if(args[i].equals("-proxyHost")) {
                checkNotWindows();
                if(proxyHost != null) {
                    throw new IllegalArgumentException("proxy host set more than once");
                }
                else {
                    proxyHost = args[i + 1];
                }
            }
            else if(args[i].equals("-proxyPort")) {
                checkNotWindows();
                if(proxyPort != null) {
                    throw new IllegalArgumentException("proxy port set more than once");
                }
                else {
                    proxyPort = args[i + 1];
                    try {
                        // Only checks that the port parses as an int. "8080" passes and "80a" is
                        // rejected, but the range is not checked.
                        Integer.parseInt(proxyPort);
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("Proxy port was not a number: "+proxyPort);
                    }
                }
            }
            else if(args[i].equals("-proxyUserid")) {
                checkNotWindows();
                if(proxyUserId != null) {
                    throw new IllegalArgumentException("proxy userid set more than once");
                }
                else {
                    proxyUserId = args[i + 1];
                }
            }
            else if(args[i].equals("-proxyPassword")) {
                checkNotWindows();
                if(proxyPassword != null) {
                    throw new IllegalArgumentException("proxy password set more than once");
                }
                else {
                    proxyPassword = args[i + 1];
                }
            }
        }
    }

    private void checkNotWindows() {
        if(SystemUtilities.isWindows()) {
            throw new AttemptToSupplyWindowsProxySettingsException();
        }
    }

    /**
     * Converts to command line flexnet shell arguments
     * @return command line arguments for flexnet shell
     * @throws DocumentOperationException if a port or user ID is missing
     */
    public String[] toArgs() throws DocumentOperationException {
        // Output order is host, port, optional user id, then password. With no host the result is
        // empty even if other fields are set. A host without a port, or a password without a user
        // id, throws.
        if(proxyHost != null) {
            if(proxyPort != null) {
                List<String> commandList = new ArrayList<String>(Arrays.asList("-proxyHost", proxyHost, "-proxyPort", proxyPort));
                if(proxyUserId != null) {
                    commandList.add("-proxyUserid");
                    commandList.add(proxyUserId);
                }
                if(proxyPassword != null) {
                    if(proxyUserId == null) {
                        throw new DocumentOperationException("Proxy password is defined but no user ID");
                    }
                    commandList.add("-proxyPassword");
                    commandList.add(proxyPassword);
                }
                return commandList.toArray(new String[commandList.size()]);
            }
            else {
                throw new DocumentOperationException("Proxy host is defined but no port");
            }
        }
        else {
            return new String[0];
        }
    }

    public static String usageString() {
        // Lists the same flags that parseArgs accepts.
        return "[-proxyHost <proxy host> -proxyPort <proxy port> [-proxyUserid <proxy userid> -proxyPassword <proxy password>]]";
    }
}
