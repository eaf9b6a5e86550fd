package com.selvalio.ulive.filter;

/**
 * Video filter that the GPU filter mode draws with.
 */
public interface UVideoGPUFilter {
}
