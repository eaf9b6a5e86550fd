package com.selvalio.ulive.core;

/**
 * The SDK cache directories, set by UStreamingContext.init.
 */
public class CacheConfig {
	public static String cacheRootDir;
	public static String sdkCacheDir;
}
