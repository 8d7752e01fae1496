package com.jalverex.serdes;

/**
 * Unchecked exception thrown when an object can't be serialized or deserialized.
 */
public class SerializationException extends RuntimeException {

    public SerializationException() {
    }

    public SerializationException(String message) {
        super(message);
    }

    public SerializationException(Throwable cause) {
        super(cause);
    }

    /**
     * Keeps a registry or class-loading failure as the cause.
     */
    public SerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
