package com.github.prirodor.meteor;

/**
 * An error of the downloader itself, reported through MeteorCallback.onError.
 */
public class MtException extends Exception {
    public MtException(String message) {
        super(message);
    }
}
