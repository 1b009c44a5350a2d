package com.arcsoft.face.enums;

/**
 * Stand-in for the face engine SDK: camera frames (video) or single pictures (image).
 */
public enum DetectMode {
    ASF_DETECT_MODE_VIDEO, ASF_DETECT_MODE_IMAGE
}
