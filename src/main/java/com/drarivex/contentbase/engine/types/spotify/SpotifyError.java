/*
 * An error payload: a nested object with a numeric status and a message.
 */
package com.drarivex.contentbase.engine.types.spotify;

public class SpotifyError {
    public Error error;
    public static class Error {
        public int status;
        public String message;
    }
}
