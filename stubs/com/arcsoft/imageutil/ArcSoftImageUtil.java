package com.arcsoft.imageutil;

import android.graphics.Bitmap;

/**
 * Stand-in for the face engine SDK's image library: aligns a Bitmap to the sizes the engine
 * takes and converts its pixels.
 */
public class ArcSoftImageUtil {
    private static final int CODE_SUCCESS = 0;
    private static final int CODE_INVALID_PARAM = 2;

    /** 宽为 4 的倍数，高为 2 的倍数：裁剪或缩放 */
    public static Bitmap getAlignedBitmap(Bitmap bitmap, boolean crop) {
        int width = bitmap.getWidth() & ~3;
        int height = bitmap.getHeight() & ~1;
        if (width == bitmap.getWidth() && height == bitmap.getHeight()) {
            return bitmap;
        }
        return crop ? Bitmap.createBitmap(bitmap, 0, 0, width, height) : Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Ignores format and always sizes for 3 bytes a pixel; the SDK sizes the buffer by format.
     */
    public static byte[] createImageData(int width, int height, ArcSoftImageFormat format) {
        // BGR24: 3 bytes a pixel
        return new byte[width * height * 3];
    }

    /**
     * Ignores format and always writes B, G, R bytes.
     */
    public static int bitmapToImageData(Bitmap bitmap, byte[] data, ArcSoftImageFormat format) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (data == null || data.length != width * height * 3) {
            return CODE_INVALID_PARAM;
        }
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            data[3 * i] = (byte) pixels[i];
            data[3 * i + 1] = (byte) (pixels[i] >> 8);
            data[3 * i + 2] = (byte) (pixels[i] >> 16);
        }
        return CODE_SUCCESS;
    }
}
