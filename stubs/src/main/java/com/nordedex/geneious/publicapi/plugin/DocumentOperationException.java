package com.nordedex.geneious.publicapi.plugin;

/**
 * Stand-in for the host application's exception of the same name, which no registry serves.
 * Thrown when a licensing operation fails; the message is meant for the user.
 */
public class DocumentOperationException extends Exception {

    public DocumentOperationException(String message) {
        super(message);
    }

    public DocumentOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
