/*
 * Detects which extraction cores the device can run and gives the location of the downloadable
 * native library. FFmpeg counts as supported when its libraries load, either by name or from
 * libavx.so in the app's files directory. MediaCodec counts from API 18 on. A successful check
 * leaves the libraries loaded in the process.
 */
package com.github.prirodor.avx;

import android.content.Context;
import android.os.Build;

import com.github.prirodor.cappuccino.logger.LoggerTag;

import java.io.File;
import java.util.ArrayList;

/**
 * Core兼容检测
 * 规范：用于检测Core兼容性，只需传入程序运行上下文，即可使用它的方法检测设备上兼容支持的Core类型
 */

@LoggerTag("")
public class AvxCompatHelper {

    /**
     * 支持的Core枚举
     */
    public enum AvxCore {
        /**
         * 表示FFmpeg核心被设备支持
         */
        FFmpeg,
        /**
         * 表示MediaCodec核心被设备支持
         */
        MediaCodec
    }

    /**
     * Core兼容结果
     */
    public enum Compatibility {
        /**
         * 表示FFmpeg核心被设备支持
         */
        NativeAvailable,
        /**
         * 表示MediaCodec核心被设备支持
         */
        MediaCodec
    }

    /**
     * Every call to getCompatibleCores shares this list and returns it as is, so anyone holding it
     * sees it cleared and refilled by the next detection.
     */
    private static ArrayList<AvxCore> supportedCores = new ArrayList<>();

    /**
     * 获取当前设备兼容的Core
     *
     * @param context 检测设备上下文
     * @return 当前设备支持的Core列表
     */
    public static ArrayList<AvxCore> getCompatibleCores(Context context) {
        // 每次检测Core时清空链表
        supportedCores.clear();
        // 检测FFmpeg Core兼容性
        try {
            // All four libraries must load for this path to add FFmpeg; a failure at any step
            // skips the add.
            System.loadLibrary("avx");
            System.loadLibrary("avcodec-56");
            System.loadLibrary("avformat-56");
            System.loadLibrary("avutil-54");
            supportedCores.add(AvxCore.FFmpeg);
        } catch (Throwable ignored) {
        }
        // This runs even when the first path succeeded, so FFmpeg can appear twice; Avx only uses
        // contains, size and the first element.
        try {
            System.load(AvxCompatHelper.libAvxDestination(context).getAbsolutePath());
            supportedCores.add(AvxCore.FFmpeg);
        } catch (Throwable ignored) {
        }
        // 检测MediaCodec Core兼容性(Api 18以上)
        if (Build.VERSION.SDK_INT >= 18) {
            supportedCores.add(AvxCore.MediaCodec);
        }
        return supportedCores;
    }

    /***
     * 提供与当前设备兼容的FFmpeg模块版本地址
     * @param prefix 统一前缀，返回值将会自动将统一前缀与对应ABI拼接
     * @return 当前设备兼容的FFmpeg地址，若不支持则为null
     */
    protected static String libAvxCompatible(String prefix) {
        // Gives the same mapping as Avx.libAvxCompatibleDownloadURL: the prefix followed by one of
        // five known ABI names, or null.
        String abi = getABI();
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
     * @param context 当前Context
     * @return Avx模块存放位置
     */
    protected static File libAvxDestination(Context context) {
        return new File(context.getFilesDir(), "libavx.so");
    }

    /***
     * 获取当前设备设置的ABI
     * @return 获取的ABI字符串
     */
    public static String getABI() {
        // Before API 21 only the single CPU_ABI exists; from 21 on, the first entry of
        // SUPPORTED_ABIS is the device's most preferred ABI.
        return Build.VERSION.SDK_INT < 21 ? Build.CPU_ABI : Build.SUPPORTED_ABIS[0];
    }

}
