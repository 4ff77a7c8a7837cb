/*
 * Interface with a single method, aliasImpl, that returns a String.
 */
package com.github.prirodor.cappuccino.ui;

public interface AliasAccessible {
    String aliasImpl();
}
