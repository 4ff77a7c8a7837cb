/*
 * Sends messages to Android's Log at five levels, with a tag taken from the caller's class. Each
 * public overload takes either a Class or an instance, and the varargs forms first build the
 * message with String.format. Every overload then hands off to invoke, which finds the class,
 * applies the mute and tag annotations, and passes the result to log. log then picks the Log
 * method that matches the level. printStackTrace skips all of this and writes straight to Log.
 */
package com.github.prirodor.cappuccino.logger;

import android.util.Log;

public class Logger {
    /**
     * Has one constant per Android Log priority, and log's switch maps each one to its Log call.
     */
    enum Level {
        V, I, D, W, E;
    }

    /**
     * Every public overload ends here. The tag is the calling class's @LoggerTag, or its simple
     * name when the tag is empty or absent; a class marked @LoggerMute writes nothing.
     */
    private static void invoke(Level level, Object object, String msg) {
        // An argument that is itself a Class is used as is, so Logger.d(Foo.class, m) and
        // Logger.d(fooInstance, m) both resolve to Foo. A null object throws NullPointerException
        // here.
        Class clazz = object instanceof Class ? (Class) object : object.getClass();
        // The annotations are not marked @Inherited, so muting or tagging a superclass does not
        // affect its subclasses.
        if (clazz.isAnnotationPresent(LoggerMute.class)) return;
        LoggerTag loggerTag = (LoggerTag) clazz.getAnnotation(LoggerTag.class);
        String tag = loggerTag == null || loggerTag.value().isEmpty() ? clazz.getSimpleName() : loggerTag.value();
        log(level, tag, msg);
    }

    private static void log(Level level, String tag, String msg) {
        switch (level) {
            case V:
                Log.v(tag, msg);
                break;
            case I:
                Log.i(tag, msg);
                break;
            case D:
                Log.d(tag, msg);
                break;
            case W:
                Log.w(tag, msg);
                break;
            case E:
                Log.e(tag, msg);
                break;
        }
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
     * Writes the throwable with its stack trace at error level.
     */
    public static void printStackTrace(Throwable exception) {
        // The tag is fixed as "Logger" and no annotation is checked, so @LoggerMute never
        // suppresses this output.
        Log.e("Logger", Log.getStackTraceString(exception));
    }
}
