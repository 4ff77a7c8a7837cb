package com.github.prirodor.cappuccino.logger;

public class Logger {
    /**
     * Ordered from most verbose to errors; code that compares ordinals would depend on this order.
     */
    enum Level {
        V, I, D, W, E;
    }

    /**
     * Empty body: every public overload ends here, so nothing is written at any level until this
     * is filled in.
     */
    private static void invoke(Level level, Object object, String msg) {

    }

    private static void log(Level level, String tag, String msg) {

    }

    public static void v(Class clazz, String msg) {
        invoke(Level.V, clazz, msg);
    }

    public static void i(Class clazz, String msg) {
        invoke(Level.I, clazz, msg);
    }

    public static void d(Class clazz, String msg) {
        invoke(Level.D, clazz, msg);
    }

    public static void w(Class clazz, String msg) {
        invoke(Level.W, clazz, msg);
    }

    public static void e(Class clazz, String msg) {
        invoke(Level.E, clazz, msg);
    }

    /**
     * A Class argument resolves to the Class overload above, not this one, because that match is
     * more specific.
     */
    public static void v(Object object, String msg) {
        invoke(Level.V, object, msg);
    }

    public static void i(Object object, String msg) {
        invoke(Level.I, object, msg);
    }

    public static void d(Object object, String msg) {
        invoke(Level.D, object, msg);
    }

    public static void w(Object object, String msg) {
        invoke(Level.W, object, msg);
    }

    public static void e(Object object, String msg) {
        invoke(Level.E, object, msg);
    }

    /**
     * The message is formatted before invoke is reached, so a bad format string or argument
     * mismatch throws even though nothing is logged.
     */
    public static void v(Class clazz, String msg, Object... args) {
        invoke(Level.V, clazz, String.format(msg, args));
    }

    public static void i(Class clazz, String msg, Object... args) {
        invoke(Level.I, clazz, String.format(msg, args));
    }

    public static void d(Class clazz, String msg, Object... args) {
        invoke(Level.D, clazz, String.format(msg, args));
    }

    public static void w(Class clazz, String msg, Object... args) {
        invoke(Level.W, clazz, String.format(msg, args));
    }

    public static void e(Class clazz, String msg, Object... args) {
        invoke(Level.E, clazz, String.format(msg, args));
    }

    public static void v(Object object, String msg, Object... args) {
        invoke(Level.V, object, String.format(msg, args));
    }

    public static void i(Object object, String msg, Object... args) {
        invoke(Level.I, object, String.format(msg, args));
    }

    public static void d(Object object, String msg, Object... args) {
        invoke(Level.D, object, String.format(msg, args));
    }

    public static void w(Object object, String msg, Object... args) {
        invoke(Level.W, object, String.format(msg, args));
    }

    public static void e(Object object, String msg, Object... args) {
        invoke(Level.E, object, String.format(msg, args));
    }

    /**
     * Empty body: the throwable is dropped and nothing is printed.
     */
    public static void printStackTrace(Throwable exception) {

    }
}
