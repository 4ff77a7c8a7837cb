/*
 * Chooses an extraction core and builds the worker thread that copies the audio out of a media
 * file. init must run first: it creates the single instance, keeps the application Context in a
 * static field and asks AvxCompatHelper which cores the device supports. reload, extractAudio,
 * setPreferredCore and libAvxDestination throw IllegalStateException until then. extractAudio uses
 * the preferred core when it is in the supported list and otherwise the first supported one, and
 * returns an unstarted AvxMediaCodecThread or AvxFFmpegJNIThread.
 */
package com.github.prirodor.avx;

import android.annotation.SuppressLint;
import android.content.Context;

import com.github.prirodor.cappuccino.logger.LoggerTag;

import java.io.File;
import java.util.ArrayList;

/**
 * Avx核心类
 */
@LoggerTag("")
public class Avx {
    /**
     * Created once by init; null means init has not run yet.
     */
    private static Avx instance;
    /**
     * Static so loadNativeLib can reach it without an instance; it stays null until init runs.
     */
    private static Context workspaceContext;
    /**
     * ArrayList：支持的Core
     */
    private ArrayList<AvxCompatHelper.AvxCore> supportedCores;
    /**
     * AvxCore：优先级最高的Core
     */
    private AvxCompatHelper.AvxCore preferredCore;

    /**
     * Detection returns AvxCompatHelper's shared static list itself, so a later reload clears and
     * refills this same list object.
     */
    private Avx(Context context) {
        // ArrayList初始化
        supportedCores = new ArrayList<>();
        // 设置默认优先级最高的Core为FFmpeg
        preferredCore = AvxCompatHelper.AvxCore.FFmpeg;

        // the application's Context, so that no Activity is held for the process lifetime
        workspaceContext = context.getApplicationContext();

        // 获取当前设备兼容的Core
        supportedCores = AvxCompatHelper.getCompatibleCores(workspaceContext);
    }

    /**
     * 初始化Avx类并获取相关Context
     *
     * @param context 需要的Context
     */
    public static void init(Context context) {
        // A second call is ignored even with another Context, so the first Context's application
        // context stays in use.
        if (instance == null) {
            instance = new Avx(context);
        }
    }

    /**
     * 根据用户需求使用Avx的按照优先级排列的Core提取音频
     *
     * @param inputFile  输入文件
     * @param outputFile 输出文件
     */
    private AvxWorkerThread _extractAudio(File inputFile, File outputFile, AvxWorkerThread.AvxCallback avxCallback) throws AvxException {
        // Example: with FFmpeg preferred and a supported list of [MediaCodec], control reaches the
        // last branch and builds a MediaCodec thread; with an empty list it throws
        // AVX_CORE_NOT_COMPATIBLE.
        if (supportedCores.contains(preferredCore)) {
            return _extractAudio(inputFile, outputFile, avxCallback, preferredCore);
        } else if (supportedCores.size() == 0) {
            throw AvxException.create(AvxConstants.AVX_CORE_NOT_COMPATIBLE);
        } else {
            return _extractAudio(inputFile, outputFile, avxCallback, supportedCores.get(0));
        }
    }

    /**
     * 使用Avx的指定Core提取音频
     *
     * @param inputFile  输入文件
     * @param outputFile 输出文件
     * @param avxCore    所需要的Core
     */
    private AvxWorkerThread _extractAudio(File inputFile, File outputFile, AvxWorkerThread.AvxCallback avxCallback, AvxCompatHelper.AvxCore avxCore) throws AvxException {
        // Each worker's constructor throws AVX_INPUT_IO_EXCEPTION when the input is missing or is
        // a directory, and nothing here calls start() on the thread it returns.
        switch (avxCore) {
            case MediaCodec:
                return new AvxMediaCodecThread(workspaceContext, inputFile, outputFile, avxCallback);
            case FFmpeg:
                return new AvxFFmpegJNIThread(workspaceContext, inputFile, outputFile, avxCallback);
            default:
                throw AvxException.create(AvxConstants.AVX_CORE_NOT_COMPATIBLE);
        }
    }

    /**
     * 设置提取音轨时优先使用的Core
     *
     * @param preferredCore 需要设置的核心
     */
    private void _setPreferredCore(AvxCompatHelper.AvxCore preferredCore) {
        this.preferredCore = preferredCore;
    }

    /**
     * 重新检测支持的Core
     */
    private void _reload() {
        // Only the list is refreshed; the preferred core is kept and checked again at the next
        // extraction.
        supportedCores = AvxCompatHelper.getCompatibleCores(workspaceContext);
    }

    /**
     * 重新检测支持的Core
     */
    public static void reload() {
        if (instance == null) {
            throw new IllegalStateException("");
        }
        instance._reload();
    }

    /**
     * 根据用户需求使用Avx的按照优先级排列的Core提取音频
     * 规范：实例化Avx才能使用
     *
     * @param inputFile      输入文件
     * @param outputFile     输出文件
     * @param avxCallbackObj 异步回调接口
     */
    public static AvxWorkerThread extractAudio(File inputFile, File outputFile, AvxWorkerThread.AvxCallback avxCallbackObj) throws AvxException {
        if (instance == null) {
            throw new IllegalStateException("");
        }
        return instance._extractAudio(inputFile, outputFile, avxCallbackObj);
    }

    /**
     * 设置提取音轨时优先使用的Core
     * 规范：实例化Avx才能使用
     *
     * @param preferredCore 需要设置的核心
     */
    public static void setPreferredCore(AvxCompatHelper.AvxCore preferredCore) {
        if (instance == null) {
            throw new IllegalStateException("");
        }
        instance._setPreferredCore(preferredCore);
    }

    /**
     * 加载Avx的Native库
     *
     * @return 如果成功加载，返回值为true；反之亦然。
     */
    @SuppressLint("UnsafeDynamicallyLoadedCode")
    public static boolean loadNativeLib() {
        // First attempt loads the four libraries by name, and any failure moves on to the file in
        // the app's files directory.
        try {
            System.loadLibrary("avx");
            System.loadLibrary("avcodec-56");
            System.loadLibrary("avformat-56");
            System.loadLibrary("avutil-54");
            return true;
        } catch (Throwable ignored) {
        }
        // Before init the Context is null, so this attempt fails inside the try and the method
        // returns false.
        try {
            System.load(AvxCompatHelper.libAvxDestination(workspaceContext).getAbsolutePath());
            return true;
        } catch (Throwable ignored) {
        }
        return false;
    }

    /***
     * 提供与当前设备兼容的FFmpeg模块版本地址
     * @param prefix 统一前缀，返回值将会自动将统一前缀与对应ABI拼接
     * @return 当前设备兼容的FFmpeg地址，若不支持则为null
     */
    public static String libAvxCompatibleDownloadURL(String prefix) {
        // Example: the prefix "p/" on an arm64-v8a device gives "p/arm64-v8a", while an ABI not
        // listed here, such as x86_64, gives null.
        String abi = AvxCompatHelper.getABI();
        switch (abi) {
            case "armeabi":
                return prefix + "armeabi";
            case "armeabi-v7a":
                return prefix + "armeabi-v7a";
            case "arm64-v8a":
                return prefix + "arm64-v8a";
            case "x86":
                return prefix + "x86";
            case "mips":
                return prefix + "mips";
            default:
                return null;
        }
    }

    /***
     * 提供存放FFmpeg模块的位置
     * @return Avx模块存放位置
     */
    public static File libAvxDestination() {
        if (instance == null) {
            throw new IllegalStateException("");
        }
        return AvxCompatHelper.libAvxDestination(workspaceContext);
    }

    /**
     * 提供Avx版本号
     *
     * @return 当前Avx库的版本号
     */
    public static String getVersion() {
        return AvxConstants.AVX_VERSION;
    }
}
