/*
 * Holds three public string constants naming ad zones; instances keep no state.
 */
package com.norrivik.engine.ads;

public class AdZones {
    public static final String FREE_ZONE = "Free";
    public static final String VIDEO_ZONE = "Video";
    public static final String NORRIVIK_ZONE = "Norrivik";

    public AdZones() {
    }
}
