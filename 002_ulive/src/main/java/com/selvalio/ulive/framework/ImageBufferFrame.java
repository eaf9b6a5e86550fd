package com.selvalio.ulive.framework;

/**
 * A video frame that the app hands to the SDK.
 */
public class ImageBufferFrame {
}
