/*
 * Holds one status reading. Only the title is fixed at construction; the parser sets the public
 * count fields afterwards.
 */
package com.allarel.tahsin.audio;

/**
 * A stream server's status: serverStatus 0 is offline, any other value online.
 */
public class TrackMetadata {
    /**
     * Shared by every failed lookup; its counts are all 0, so serverStatus reads as offline.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String title;

    public TrackMetadata(String title) {
        // A null title is stored as an empty string, so getTitle never returns null.
        this.title = title != null ? title : "";
    }

    /** The title the stream plays now, "" when unknown. */
    public String getTitle() {
        return title;
    }

    /** The one instance that stands for no metadata; callers compare with it by reference. */
    public static TrackMetadata empty() {
        return EMPTY;
    }
}
