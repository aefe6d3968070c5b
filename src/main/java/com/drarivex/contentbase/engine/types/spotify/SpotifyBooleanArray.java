/*
 * Holds an array of nullable Boolean values in one field.
 */
package com.drarivex.contentbase.engine.types.spotify;

public class SpotifyBooleanArray {
    Boolean[] array;
}
