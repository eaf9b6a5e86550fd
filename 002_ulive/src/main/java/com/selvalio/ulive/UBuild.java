package com.selvalio.ulive;

/**
 * Holds build-time constants only; the private constructor keeps it from being instantiated.
 */
public final class UBuild {

    /**
     * 版本标识
     */
    public static final String VERSION = "1.5.3";

    /**
     * 提供调试信息
     */
    public static final boolean DEBUG = false;

    /**
     * 功能模块名
     */
    public static final String NAME = "ULive";

    private UBuild() {
    }
}
