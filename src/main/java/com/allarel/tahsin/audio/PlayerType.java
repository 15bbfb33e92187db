/*
 * Names the two ways a remote track is played.
 */
package com.allarel.tahsin.audio;

/** How remote tracks are played: streamed from their uri, or downloaded first. */
public enum PlayerType {
    STREAM, DOWNLOAD
}
