package com.arcsoft.imageutil;

/**
 * Stand-in for the face engine SDK's image library: the image formats it converts to.
 */
public enum ArcSoftImageFormat {
    /**
     * The SDK's enum also lists other formats, such as NV21.
     */
    BGR24
}
