package com.arcsoft.face;

import android.graphics.Rect;

/**
 * Stand-in for the face engine SDK: where a face was found in a picture.
 */
public class FaceInfo {
    /**
     * Only the rectangle is held; the SDK's FaceInfo also carries the face's orientation.
     */
    private final Rect rect;

    public FaceInfo(Rect rect) {
        this.rect = rect;
    }

    public Rect getRect() {
        return rect;
    }
}
