package com.arcsoft.arcface.util.face;

/**
 * 活体值枚举
 * Living value enumeration
 */
public enum LivenessType {
    /**
     * Reordering changes ordinal() values: RGB is 0, IR is 1.
     */
    RGB, IR
}
