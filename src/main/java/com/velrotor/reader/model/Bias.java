package com.velrotor.reader.model;

/**
 * Direction of an issue list request around a date; the value is the server's "bias" parameter.
 */
public enum Bias {
    EMPTY("empty"),
    FUTURE("future"),
    PAST("past");

    private final String value;

    Bias(String value) {
        this.value = value;
    }

    /**
     * The server value; name() would give upper case.
     */
    public String getValue() {
        return value;
    }
}
