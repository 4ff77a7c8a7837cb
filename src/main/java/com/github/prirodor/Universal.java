/*
 * Holds one compile-time switch that turns debug mode on or off.
 */
package com.github.prirodor;

public class Universal {
    /** 调试模式标记 */
    public static final boolean DEBUG_MODE = false;
}
