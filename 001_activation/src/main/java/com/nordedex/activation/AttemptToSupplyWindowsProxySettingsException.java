package com.nordedex.activation;

/**
 * This exception is thrown when someone tries to set proxy settings on Windows.
 */
public class AttemptToSupplyWindowsProxySettingsException extends IllegalArgumentException {

    /**
     * Shared by both constructors, so every instance carries the same text whether or not a cause
     * is attached.
     */
    public static final String MESSAGE = "Windows uses proxy settings from WinInet; do not attempt to set them here";

    /**
     * Creates an AttemptToSupplyWindowsProxySettingsException
     */
    public AttemptToSupplyWindowsProxySettingsException() {
        super(MESSAGE);
    }

    /**
     * Creates an AttemptToSupplyWindowsProxySettingsException with a cause
     */
    public AttemptToSupplyWindowsProxySettingsException(Throwable cause) {
        super(MESSAGE, cause);
    }
}
