package com.selvalio.ulive;

public class UBuild {
	/**
	 * Reported to callers through StreamingCore.getVersion().
	 */
	public static final String VERSION = "1.4.3";
	public static final boolean DEBUG = false;
	public static final String NAME = "ULive";
}
