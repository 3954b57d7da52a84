package com.velrotor.reader.model;

/**
 * Direction of an issue list request around a date: EMPTY asks for the issues up to the date,
 * FUTURE for newer ones and PAST for older ones. The value is the server's "bias" parameter.
 */
public enum Bias {
    EMPTY("empty"),
    FUTURE("future"),
    PAST("past");

    private final String value;

    Bias(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
