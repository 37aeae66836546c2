/*
 * Unchecked SDK exception with a message and an optional cause; it extends RuntimeException, so
 * callers need not declare or catch it.
 */
package io.peltadex.crash.exceptions;

/**
 * Solid SDK unchecked exception class
 */
public class SolidRuntimeException extends RuntimeException {
    public SolidRuntimeException(String detailMessage) {
        super(detailMessage);
    }

    public SolidRuntimeException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
