package com.arcsoft.face.enums;

/**
 * Stand-in for the face engine SDK: the face orientations that detection looks for.
 */
public enum DetectFaceOrientPriority {
    ASF_OP_0_ONLY, ASF_OP_90_ONLY, ASF_OP_270_ONLY, ASF_OP_180_ONLY, ASF_OP_ALL_OUT
}
