/*
 * Holds only these two constants, which are stored and read back by name.
 */
package net.SolsaDex.quranmp3;

/**
 * How a remote episode is played: streamed at once, or downloaded into the cache first. The
 * DEFAULT_PLAY_MODE preference stores one of these names.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
