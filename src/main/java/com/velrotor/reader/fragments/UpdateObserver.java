package com.velrotor.reader.fragments;

/**
 * Told when the observed fragment's current object (for example the selected issue) changes.
 */
public interface UpdateObserver {
    void update(Object object);
}
