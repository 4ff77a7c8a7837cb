package com.github.prirodor.cappuccino.callback;

/**
 * A callback that carries one value.
 */
public interface Callback1<T> {
    void onCallback(T data);
}
