/*
 * Converts ARGB pixels to NV21: a full luma plane followed by one interleaved chroma pair per 2x2
 * block, so 640x480 gives 307200 + 153600 = 460800 bytes.
 */
package com.arcsoft.arcface.util;

import android.graphics.Bitmap;

public class ImageUtil {
    /**
     * Bitmap 左上角 width x height 的像素转为 NV21，宽高须为偶数
     */
    public static byte[] bitmapToNv21(Bitmap bitmap, int width, int height) {
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] nv21 = new byte[width * height * 3 / 2];
        int uvIndex = width * height;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int r = (argb[j * width + i] >> 16) & 0xff;
                int g = (argb[j * width + i] >> 8) & 0xff;
                int b = argb[j * width + i] & 0xff;
                // This is a fixed-point conversion scaled by 256 with +128 rounding. White
                // (255,255,255) gives ((220*255+128)>>8)+16 = 235, and black gives 16.
                nv21[j * width + i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (j % 2 == 0 && i % 2 == 0) {
                    // NV21 stores V before U, and only the top-left pixel of each 2x2 block
                    // supplies them.
                    nv21[uvIndex++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[uvIndex++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return nv21;
    }
}
