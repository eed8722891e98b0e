/*
 * Holds the bundle key and the three genre values that the fragments pass between screens.
 */
package com.jallevan.voiceintraler;

public class C {
    public static final String BUNDLE_KEY_GENRE = "BUNDLE_KEY_GENRE";

    public static final String GENRE_HORROR = "GENRE_HORROR";
    public static final String GENRE_DRAMA = "GENRE_DRAMA";
    public static final String GENRE_EPIC = "GENRE_EPIC";
}
