/*
 * String constants for the player states; the notification code compares statuses with equals, and
 * only PAUSED changes which button it shows.
 */
package com.daltalor.daltalor.player;

public class PlaybackStatus {

    public static final String LOADING = "PlaybackStatus_LOADING";
    public static final String PLAYING = "PlaybackStatus_PLAYING";
    public static final String PAUSED = "PlaybackStatus_PAUSED";
    public static final String STOPPED = "PlaybackStatus_STOPPED";
    public static final String IDLE = "PlaybackStatus_IDLE";
    public static final String ERROR = "PlaybackStatus_ERROR";
}
