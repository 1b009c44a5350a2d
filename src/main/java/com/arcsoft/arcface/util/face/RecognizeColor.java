/*
 * Three fully opaque ARGB color constants for face frames: green, red and yellow.
 */
package com.arcsoft.arcface.util.face;

/**
 * 人脸框颜色
 * Face frame color
 */
public class RecognizeColor {
    public static final int COLOR_SUCCESS = 0xff00ff00;
    public static final int COLOR_FAILED = 0xffff0000;
    public static final int COLOR_UNKNOWN = 0xffffff00;
}
