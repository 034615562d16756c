/*
 * Holds optional proxy host, port and credentials, taken from constructors, setCredentials or a
 * command-line array. toArgs turns them into the proxy flags appended to the licensing command.
 * parseArgs rejects proxy flags on Windows and rejects duplicates. toArgs checks that the fields
 * fit together: a host needs a port, and a password needs a user ID.
 */
package com.nordedex.activation;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProxySettings {
    private String proxyHost;
    private String proxyPort;
    private String proxyUserId;
    private String proxyPassword;

    public ProxySettings() {
    }


    public ProxySettings(String proxyHost, String proxyPort, String proxyUserId, String proxyPassword) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUserId = proxyUserId;
        this.proxyPassword = proxyPassword;
    }

    public ProxySettings(String proxyHost, String proxyPort) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    public void setCredentials(String proxyUserId, String proxyPassword) {
        this.proxyUserId = proxyUserId;
        this.proxyPassword = proxyPassword;
    }

    /**
     * Starts at index 1 and stops one element before the end, so args[i+1] is always valid. The
     * first element is skipped, and a flag in the last position is not read. Example:
     * ["cmd","-proxyHost","h","-proxyPort","8080"] sets host "h" and port "8080".
     */
    public void parseArgs(String[] commandLineArgs) {
        for(int i=1; i<commandLineArgs.length-1; i++) {
            if(commandLineArgs[i].equals("-proxyHost")) {
                ensureNotWindows();
                if(proxyHost != null) {
                    throw new IllegalArgumentException("proxy host set more than once");
                }
                proxyHost = commandLineArgs[i+1];
            } else if(commandLineArgs[i].equals("-proxyPort")) {
                ensureNotWindows();
                if(proxyPort != null) {
                    throw new IllegalArgumentException("proxy port set more than once");
                }
                proxyPort = commandLineArgs[i+1];
                try {
                    // The port is only checked as a number and is kept as the original string.
                    Integer.parseInt(proxyPort);
                } catch(NumberFormatException e) {
                    throw new IllegalArgumentException("Proxy port was not a number: " + proxyPort);
                }
            } else if(commandLineArgs[i].equals("-proxyUserid")) {
                ensureNotWindows();
                if(proxyUserId != null) {
                    throw new IllegalArgumentException("proxy userid set more than once");
                }
                proxyUserId = commandLineArgs[i+1];
            } else if(commandLineArgs[i].equals("-proxyPassword")) {
                ensureNotWindows();
                if(proxyPassword != null) {
                    throw new IllegalArgumentException("proxy password set more than once");
                }
                proxyPassword = commandLineArgs[i+1];
            }
        }
    }

    private void ensureNotWindows() {
        if(SystemUtilities.isWindows()) {
            throw new AttemptToSupplyWindowsProxySettingsException();
        }
    }

    public String[] toArgs() throws DocumentOperationException {
        // Without a host no proxy flags are produced, even if a port or credentials are set.
        if(proxyHost == null) {
            return new String[0];
        }
        if(proxyPort == null) {
            throw new DocumentOperationException("Proxy host is defined but no port");
        }

        // Flag order is host, port, then user and password. Example: host "h", port "3128" and
        // user "u" give the six strings -proxyHost h -proxyPort 3128 -proxyUserid u.
        List<String> fullCommandList = new ArrayList<String>(Arrays.asList("-proxyHost", proxyHost, "-proxyPort", proxyPort));
        if(proxyUserId != null) {
            fullCommandList.add("-proxyUserid");
            fullCommandList.add(proxyUserId);
        }
        if(proxyPassword != null) {
            // A user ID without a password is accepted, but a password without a user ID is
            // rejected.
            if(proxyUserId == null) {
                throw new DocumentOperationException("Proxy password is defined but no user ID");
            }
            fullCommandList.add("-proxyPassword");
            fullCommandList.add(proxyPassword);
        }
        return fullCommandList.toArray(new String[fullCommandList.size()]);
    }

    public static String getUsage() {
        return "[-proxyHost <proxy host> -proxyPort <proxy port> [-proxyUserid <proxy userid> -proxyPassword <proxy password>]]";
    }
}
