/*
 * Holds a track's artist, album and year as strings; every field starts out null.
 */
package com.allarel.tahsin.audio;

public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
