/*
 * Checked exception whose message constructor sets its code field to -1.
 */
package com.github.prirodor.bilisound.actions;

public final class CodedException extends Exception{
    int code = 0;

    public CodedException(String message) {
        super(message);
        code = -1;
    }
}
