package com.velrotor.reader.fragments;

/**
 * Told when the observed fragment's current object (e.g. the selected issue) changes.
 */
public interface UpdateObserver {
    /**
     * The object's type depends on the fragment that is observed.
     */
    void update(Object object);
}
