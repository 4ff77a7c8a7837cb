/*
 * Holds the version string and the integer codes passed to callbacks and exceptions. Positive
 * codes are progress states (1 finished, 2 processing), and negative codes are failures that
 * AvxException.create turns into messages. The -101 to -111 group names the extraction steps, from
 * opening the input to writing the trailer.
 */
package com.github.prirodor.avx;

/**
 * Avx类常量定义
 */
public class AvxConstants {
    /**
     * Avx.getVersion returns this string unchanged.
     */
    protected static final String AVX_VERSION = "V0.2.2/C18/D20170210";
    /**
     * 常量_RET:初始化失败
     */
    public static final int AVX_FAILED_TO_INITIALIZE = -1;

    /**
     * 常量_RET:错误下调用
     */
    public static final int AVX_ILLEGAL_STATE = -2;

    /**
     * Raised when no core can be used: either the supported list is empty or the chosen core has
     * no matching thread class.
     */
    public static final int AVX_CORE_NOT_COMPATIBLE = -2039;

    /***
     * 常量_RET:未知异常
     */
    public static final int AVX_UNKNOWN_ERROR = -114514;

    /**
     * 常量_RET:输入文件异常
     */
    public static final int AVX_INPUT_IO_EXCEPTION = -2001;
    /**
     * 常量_RET:FinishExtract:提取已完成
     */
    public static final int AVX_EXTRACT_FINISHED = 1;

    /**
     * 常量_RET:ProcessExtract:提取正在进行
     */
    public static final int AVX_EXTRACT_PROCESSING = 2;

    /**
     * 常量_RET:ProcessExtract:无法打开输入文件
     */
    public static final int AVX_EXTRACT_CANNOT_OPEN_FILE = -101;

    /**
     * 常量_RET:ProcessExtract:无法为AVFormatContext分配内存
     */
    public static final int AVX_EXTRACT_CANNOT_ALLOCATE_OPT_FMT_CTX = -104;

    /**
     * 常量_RET:ProcessExtract:无法找到输入文件流信息
     */
    public static final int AVX_EXTRACT_CANNOT_FIND_STREAM_INFO = -102;

    /**
     * 常量_RET:ProcessExtract:找不到音频流
     */
    public static final int AVX_EXTRACT_NO_AUDIO_STREAM = -103;

    /**
     * 常量_RET:ProcessExtract:指定的输出格式找不到合适的编码器
     */
    public static final int AVX_EXTRACT_NO_SUITABLE_ENCODER = -111;

    /**
     * 常量_RET:WriteHeader:输出头信息失败
     */
    public static final int AVX_EXTRACT_FAILED_TO_WRITE_HEADER = -105;

    /**
     * 常量_RET:WriteBody:写入文件体数据失败
     */
    public static final int AVX_EXTRACT_FAILED_TO_WRITE_BODY = -106;

    /**
     * 常量_RET:WriteBody:FFMpeg在写入帧时遇到问题
     */
    public static final int AVX_EXTRACT_FAILED_TO_WRITE_FRAME = -108;

    /**
     * 常量_RET:WriteBody:FFMpeg在写入文件尾数据时遇到问题
     */
    public static final int AVX_EXTRACT_FAILED_TO_WRITE_TRAILER = -107;

    /**
     * 常量_JVM:无法附加到当前线程
     */
    public static final int AVX_EXTRACT_CANNOT_ATTACH_TO_THREAD = -109;

    /**
     * 常量:中止操作
     */
    public static final int AVX_EXTRACT_ABORTED = -110;
}
