/*
 * A checked exception that carries one of the AvxConstants codes together with an English message.
 * create is the usual way to build one: it gives each known negative code a fixed message, any
 * other negative code "Unknown error." and any zero or positive code a message saying it is not an
 * error. The constructor passes the same text to Exception and to the stored field, so getMessage
 * and the superclass agree.
 */
package com.github.prirodor.avx;

/**
 * Avx异常类
 */
public class AvxException extends Exception {

    /**
     * The only constructor overwrites this default, so the default is never seen.
     */
    private int exceptionCode = AvxConstants.AVX_UNKNOWN_ERROR;
    private String exceptionMsg;

    /**
     * 构建针对不同情况的Avx异常类
     *
     * @param exceptionCode 异常类型
     * @param exceptionMsg  异常消息
     */
    public AvxException(int exceptionCode, String exceptionMsg) {
        super(exceptionMsg);
        this.exceptionCode = exceptionCode;
        this.exceptionMsg = exceptionMsg;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }

    public String getExceptionMsg() {
        return exceptionMsg;
    }

    /**
     * Returns the stored field rather than Exception's own message; both hold the constructor's
     * argument.
     */
    @Override
    public String getMessage() {
        return getExceptionMsg();
    }

    /**
     * 创建Avx异常类
     *
     * @param exceptionCode 异常状态代码[REQUIRED]
     * @return 返回当前异常类
     */
    public static AvxException create(int exceptionCode) {
        // Example: create(-103) gives "No audio stream found.", create(-5) falls to the default
        // branch as "Unknown error.", and create(2) skips the switch entirely.
        if (exceptionCode < 0)
            switch (exceptionCode) {
                case AvxConstants.AVX_INPUT_IO_EXCEPTION:
                    return new AvxException(exceptionCode, "Input file is not correct.");
                case AvxConstants.AVX_CORE_NOT_COMPATIBLE:
                    return new AvxException(exceptionCode, "Current Avx core is not compatible.");
                case AvxConstants.AVX_EXTRACT_CANNOT_OPEN_FILE:
                    return new AvxException(exceptionCode, "Cannot open file.");
                case AvxConstants.AVX_EXTRACT_CANNOT_FIND_STREAM_INFO:
                    return new AvxException(exceptionCode, "Cannot find stream info.");
                case AvxConstants.AVX_EXTRACT_NO_AUDIO_STREAM:
                    return new AvxException(exceptionCode, "No audio stream found.");
                case AvxConstants.AVX_EXTRACT_CANNOT_ALLOCATE_OPT_FMT_CTX:
                    return new AvxException(exceptionCode, "Cannot allocate AVFormatContext.");
                case AvxConstants.AVX_EXTRACT_FAILED_TO_WRITE_HEADER:
                    return new AvxException(exceptionCode, "Failed to write header.");
                case AvxConstants.AVX_EXTRACT_FAILED_TO_WRITE_BODY:
                    return new AvxException(exceptionCode, "Failed to write body.");
                case AvxConstants.AVX_EXTRACT_FAILED_TO_WRITE_FRAME:
                    return new AvxException(exceptionCode, "Failed to write frames.");
                case AvxConstants.AVX_EXTRACT_FAILED_TO_WRITE_TRAILER:
                    return new AvxException(exceptionCode, "Failed to write trailer.");
                case AvxConstants.AVX_EXTRACT_NO_SUITABLE_ENCODER:
                    return new AvxException(exceptionCode, "No suitable encoder found.");
                case AvxConstants.AVX_EXTRACT_CANNOT_ATTACH_TO_THREAD:
                    return new AvxException(exceptionCode, "Cannot attach to worker thread.");
                case AvxConstants.AVX_EXTRACT_ABORTED:
                    return new AvxException(exceptionCode, "Interrupted by user.");
                case AvxConstants.AVX_FAILED_TO_INITIALIZE:
                    return new AvxException(exceptionCode, "Avx initialization failed.");
                case AvxConstants.AVX_ILLEGAL_STATE:
                    return new AvxException(exceptionCode, "Illegal state.");
                // Grouped with the default branch, so the unknown-error constant and any unmatched
                // negative code share one message.
                case AvxConstants.AVX_UNKNOWN_ERROR:
                default:
                    return new AvxException(exceptionCode, "Unknown error.");
            }
        // Reached for zero and for positive codes such as AVX_EXTRACT_FINISHED or
        // AVX_EXTRACT_PROCESSING, which are states and not failures.
        return new AvxException(exceptionCode, "That's not an exception, dude.");
    }
}
