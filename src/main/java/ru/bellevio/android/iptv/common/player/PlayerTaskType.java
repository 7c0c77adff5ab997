/*
 * Each constant's ordinal is the message code in PlayerTaskQueue, which maps it back through
 * values().
 */
package ru.bellevio.android.iptv.common.player;

/**
 * The kinds of task the player queues; a kind can be cancelled as a whole.
 */
public enum PlayerTaskType {
    START, ACQUIRE_AND_START, LOAD, RELEASE, FORCE_PAUSE, SETUP_AUDIO, SETUP_SPU, SETUP_GEOMETRY,
    VIDEO_TRACK_ENABLED, RESTORE_CHROMECAST_CONNECTION
}
