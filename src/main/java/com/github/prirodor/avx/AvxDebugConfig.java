package com.github.prirodor.avx;

/** Avx核心类调试用配置类 */
public class AvxDebugConfig {
    /** 是否仅在系统指定路径中查找本地库 */
    public static final boolean FIND_NATIVE_LIBS_IN_SYSTEM_SPECIFIED_PATH_ONLY = true;
}
