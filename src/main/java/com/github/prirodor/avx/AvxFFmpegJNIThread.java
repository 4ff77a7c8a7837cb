/*
 * Extracts audio through the native FFmpeg library over JNI. Loading the class first tries to load
 * the native libraries. run then makes one blocking native call, reports its code through the
 * callback and stores it as the core return code.
 */
package com.github.prirodor.avx;

import android.content.Context;

import com.github.prirodor.bilisound.App;

import java.io.File;

/** 使用FFmpeg核心提取视频音频文件
 * 规范：只需调用Avx类即可使用*/
public class AvxFFmpegJNIThread extends AvxWorkerThread {

    static {
        // The boolean result is ignored here.
        Avx.loadNativeLib();
    }

    public AvxFFmpegJNIThread(Context workspaceContext, File inputFile, File outputFile, AvxCallback avxCallback) throws AvxException {
        super(workspaceContext, inputFile, outputFile, avxCallback);
    }

    @Override
    public void run() {
        try {
            super.run();
            // Uses the App singleton's Context instead of the workspace Context given to the
            // constructor; every callback from run passes -1 as its return value.
            int coreReturnCode = extractAudio(App.getInstance(), getInputFile().getAbsolutePath(), getOutputFile().getAbsolutePath());
            // The callback fires before the code is stored, so a callback that reads
            // getCoreReturnCode still sees the previous value.
            getAvxCallback().onCallback(coreReturnCode, -1);
            setCoreReturnCode(coreReturnCode);
        } catch (Exception e) {
            getAvxCallback().onCallback(AvxConstants.AVX_UNKNOWN_ERROR, -1);
            setCoreReturnCode(AvxConstants.AVX_UNKNOWN_ERROR);
        }
    }

    @SuppressWarnings("unused")
    public void onNativeCallback(int state, int returnValue) {
        getAvxCallback().onCallback(state, returnValue);
    }

    @SuppressWarnings("unused")
    public int onNativeGetFlag() {
        return getFlag();
    }

    /**
     * JNI:FFmpeg核心提取视频音频文件
     *
     * @param context    Application上下文
     * @param inputPath  输入文件
     * @param outputPath 输出文件
     * @return 返回值参照AvxConstants的常量定义
     */
    public native int extractAudio(Context context, String inputPath, String outputPath);

    /**
     * JNI:获取Avx模块的版本号
     *
     * @return 当前Avx版本号
     */
    @SuppressWarnings("unused")
    public static native String getVersion();
}
