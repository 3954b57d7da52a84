package com.velrotor.reader.model.spread;

/**
 * How the reader reached the page it shows; passed to the analytics tracker with each page read.
 */
public enum Navigation {
    /**
     * One value goes to the tracker with each page read.
     */
    Open, Next, Previous, Article
}
