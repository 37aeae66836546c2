/*
 * Checked SDK exception for network errors; as a SolidException subclass, it is also caught by any
 * handler that catches SolidException.
 */
package io.peltadex.crash.exceptions;

/**
 * Solid SDK network exception class
 */
public class SolidNetworkException extends SolidException {
    public SolidNetworkException(String detailMessage) {
        super(detailMessage);
    }

    public SolidNetworkException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
