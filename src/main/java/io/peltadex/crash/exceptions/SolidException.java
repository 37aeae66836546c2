/*
 * Checked base exception of the SDK, carrying a message and optionally the throwable that caused
 * it.
 */
package io.peltadex.crash.exceptions;

/**
 * Solid SDK checked exception class
 */
public class SolidException extends Exception {
    public SolidException(String detailMessage) {
        super(detailMessage);
    }

    public SolidException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
