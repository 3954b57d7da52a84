package com.velrotor.reader.exception;

/**
 * Thrown when the resources configure a component in a way it cannot work with.
 */
public class InvalidConfigurationException extends RuntimeException {

    /**
     * Fixed so the serialized form stays compatible across builds.
     */
    private static final long serialVersionUID = 1L;

    public InvalidConfigurationException(String message) {
        super(message);
    }
}
