/*
 * Holds app-wide settings. The title and subtitle are left non-final so they can change at run
 * time, as a test does, while the other two stay fixed.
 */
package com.daltalor.daltalor.settings;

/**
 * The app's settings. The notification re-reads the title and subtitle on each update.
 */
public class Config {

    public static String PLAYER_TITLE = "Daltalor";
    public static String PLAYER_SUBTITLE = "Live radio";
    // One stream at a time: there is no list to step through.
    public static final boolean PLAYER_PREV_NEXT = false;
    // The stream that MainActivity plays; it points at this machine.
    public static final String STREAM_URL = "http://localhost:8000/stream";
}
