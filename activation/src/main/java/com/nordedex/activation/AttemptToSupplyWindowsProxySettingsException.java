package com.nordedex.activation;

/**
 * Thrown when an attempt is made to set the proxy settings used by the FLEXnet utilities on Windows.
 * On Windows the FLEXnet utilities use the proxy settings from WinInet, so the -proxyHost, -proxyPort,
 * -proxyUserid and -proxyPassword arguments are not supported there.
 */
public class AttemptToSupplyWindowsProxySettingsException extends IllegalArgumentException {

    public static final String MESSAGE = "Windows uses proxy settings from WinInet; do not attempt to set them here";

    public AttemptToSupplyWindowsProxySettingsException() {
        super(MESSAGE);
    }

    public AttemptToSupplyWindowsProxySettingsException(Throwable cause) {
        super(MESSAGE, cause);
    }
}
