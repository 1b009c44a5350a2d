package com.arcsoft.face.enums;

/**
 * Stand-in for the face engine SDK: the processor architecture that it runs on.
 */
public enum RuntimeABI {
    ANDROID_ABI_ARM32, ANDROID_ABI_ARM64
}
