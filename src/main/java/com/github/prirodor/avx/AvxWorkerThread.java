package com.github.prirodor.avx;

import android.content.Context;

import java.io.File;

/** 工作线程
 * 规范：只需调用Avx类即可使用*/
public abstract class AvxWorkerThread extends Thread {
    /**
     * The flag starts at FLAG_ZERO; only requestInterrupt sets it to FLAG_INTERRUPTION_REQUESTED,
     * and nothing resets it.
     */
    public static final int FLAG_ZERO = 0;
    public static final int FLAG_INTERRUPTION_REQUESTED = 1;
    /** 输入文件*/
    private File inputFile;
    /** 输出文件 */
    private File outputFile;
    /** 工作线程回调 */
    private final AvxCallback avxCallback;
    /** 当前工作环境上下文Context */
    private final Context workspaceContext;
    /** flag标识符 */
    private volatile int flag = FLAG_ZERO;
    /** 终止返回代码 */
    private int coreReturnCode = Integer.MIN_VALUE;

    /**
     * The fields are assigned before the checks, and inputFile must not be null or exists() throws
     * a NullPointerException.
     */
    public AvxWorkerThread(Context workspaceContext, File inputFile, File outputFile, AvxCallback avxCallback) throws AvxException {
        this.workspaceContext = workspaceContext;
        this.inputFile = inputFile;
        this.outputFile = outputFile;
        this.avxCallback = avxCallback;
        if (!inputFile.exists())
            throw AvxException.create(AvxConstants.AVX_INPUT_IO_EXCEPTION);
        if (inputFile.exists() && inputFile.isDirectory())
            throw AvxException.create(AvxConstants.AVX_INPUT_IO_EXCEPTION);
    }

    public File getInputFile() {
        return inputFile;
    }

    public File getOutputFile() {
        return outputFile;
    }

    public AvxCallback getAvxCallback() {
        return avxCallback;
    }

    public Context getWorkspaceContext() {
        return workspaceContext;
    }

    /** 请求进行中断操作 */
    public void requestInterrupt(){
        // Written on the caller's thread and read by the worker; the field is volatile, so the
        // worker sees the change.
        flag = FLAG_INTERRUPTION_REQUESTED;
    }

    public int getCoreReturnCode() {
        // Integer.MIN_VALUE means not finished yet; each core's thread sets it when it ends.
        return coreReturnCode;
    }

    public void setCoreReturnCode(int coreReturnCode) {
        this.coreReturnCode = coreReturnCode;
    }

    public int getFlag() {
        return flag;
    }

    /** 工作线程异步回调参数 */
    public interface AvxCallback {
        /**
         * 工作线程回调方法
         * @param state 当前回调的状态（通常与AvxConstants的常量一致）
         * @param returnValue 返回值参照AvxConstants的常量定义
         */
        void onCallback(int state, int returnValue);
    }

}
