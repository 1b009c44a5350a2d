package com.arcsoft.face;

import android.content.Context;
import android.graphics.Rect;

import com.arcsoft.face.enums.DetectFaceOrientPriority;
import com.arcsoft.face.enums.DetectMode;
import com.arcsoft.face.enums.RuntimeABI;

import java.util.List;

/**
 * Stand-in for the face engine SDK, whose native libraries and licence server can't be had.
 * Activation always refuses. A face is the part of the picture whose luminance stands out from
 * the picture's border; its feature is the luminance of an 8x8 grid laid over it, and two
 * features compare by their correlation.
 */
public class FaceEngine {
    public static final int CP_PAF_NV21 = 0x802;
    public static final int CP_PAF_BGR24 = 0x201;
    public static final int ASF_FACE_DETECT = 0x1;
    public static final int ASF_FACE_RECOGNITION = 0x4;
    public static final int MOK = 0;
    private static final int MERR_INVALID_PARAM = 2;
    /** 激活被拒绝，本机没有激活文件 */
    private static final int MERR_ASF_ACTIVATION_REFUSED = 90115;

    private static final int GRID = 8;
    /** 与背景亮度相差超过此值的像素属于人脸 */
    private static final int MIN_CONTRAST = 32;

    public static RuntimeABI getRuntimeABI() {
        return System.getProperty("os.arch").contains("64") ? RuntimeABI.ANDROID_ABI_ARM64 : RuntimeABI.ANDROID_ABI_ARM32;
    }

    /**
     * Never contacts a licence server, unlike the SDK's online activation; its arguments are
     * ignored.
     */
    public static int activeOnline(Context context, String appId, String sdkKey) {
        return MERR_ASF_ACTIVATION_REFUSED;
    }

    public int active(Context context, String appId, String sdkKey) {
        return MERR_ASF_ACTIVATION_REFUSED;
    }

    public static int getActiveFileInfo(Context context, ActiveFileInfo activeFileInfo) {
        return MERR_ASF_ACTIVATION_REFUSED;
    }

    /**
     * Ignores mode, orientation, scale, face count and mask and always returns MOK; in the SDK
     * these arguments configure the engine.
     */
    public int init(Context context, DetectMode detectMode, DetectFaceOrientPriority orientPriority,
                    int detectFaceScaleVal, int detectFaceMaxNum, int combinedMask) {
        return MOK;
    }

    public int unInit() {
        return MOK;
    }

    /**
     * Reports at most one face, whatever the picture holds or the maximum given to init, unlike
     * the SDK, which lists each face found up to that maximum.
     */
    public int detectFaces(byte[] data, int width, int height, int format, List<FaceInfo> faceInfoList) {
        int[] luma = luminance(data, width, height, format);
        if (luma == null) {
            return MERR_INVALID_PARAM;
        }
        long border = 0;
        for (int x = 0; x < width; x++) {
            border += luma[x] + luma[(height - 1) * width + x];
        }
        for (int y = 0; y < height; y++) {
            border += luma[y * width] + luma[y * width + width - 1];
        }
        int background = (int) (border / (2 * (width + height)));
        Rect rect = new Rect(width, height, 0, 0);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (Math.abs(luma[y * width + x] - background) > MIN_CONTRAST) {
                    rect.union(x, y, x + 1, y + 1);
                }
            }
        }
        if (rect.width() >= GRID && rect.height() >= GRID) {
            faceInfoList.add(new FaceInfo(rect));
        }
        return MOK;
    }

    public int extractFaceFeature(byte[] data, int width, int height, int format, FaceInfo faceInfo, FaceFeature feature) {
        int[] luma = luminance(data, width, height, format);
        Rect rect = faceInfo.getRect();
        if (luma == null || rect.width() < GRID || rect.height() < GRID) {
            return MERR_INVALID_PARAM;
        }
        double[] cells = new double[GRID * GRID];
        int[] counts = new int[GRID * GRID];
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                int cell = (y - rect.top) * GRID / rect.height() * GRID + (x - rect.left) * GRID / rect.width();
                cells[cell] += luma[y * width + x];
                counts[cell]++;
            }
        }
        double mean = 0;
        for (int i = 0; i < cells.length; i++) {
            cells[i] /= counts[i];
            mean += cells[i] / cells.length;
        }
        double norm = 0;
        for (int i = 0; i < cells.length; i++) {
            cells[i] -= mean;
            norm += cells[i] * cells[i];
        }
        byte[] featureData = new byte[cells.length];
        for (int i = 0; i < cells.length; i++) {
            featureData[i] = (byte) (norm == 0 ? 0 : Math.round(cells[i] / Math.sqrt(norm) * 127));
        }
        feature.setFeatureData(featureData);
        return MOK;
    }

    public int compareFaceFeature(FaceFeature feature1, FaceFeature feature2, FaceSimilar faceSimilar) {
        byte[] a = feature1.getFeatureData();
        byte[] b = feature2.getFeatureData();
        if (a == null || b == null || a.length != b.length) {
            return MERR_INVALID_PARAM;
        }
        double dot = 0, normA = 0, normB = 0;
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * b[i];
            normA += a[i] * a[i];
            normB += b[i] * b[i];
        }
        faceSimilar.setScore(normA == 0 || normB == 0 ? 0 : (float) Math.max(0, dot / Math.sqrt(normA * normB)));
        return MOK;
    }

    /** NV21 的 Y 平面，或由 BGR24 按同一公式算出的亮度 */
    private static int[] luminance(byte[] data, int width, int height, int format) {
        int[] luma = new int[width * height];
        if (format == CP_PAF_NV21 && data.length >= luma.length * 3 / 2) {
            for (int i = 0; i < luma.length; i++) {
                luma[i] = data[i] & 0xff;
            }
        } else if (format == CP_PAF_BGR24 && data.length >= luma.length * 3) {
            for (int i = 0; i < luma.length; i++) {
                int b = data[3 * i] & 0xff, g = data[3 * i + 1] & 0xff, r = data[3 * i + 2] & 0xff;
                luma[i] = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
            }
        } else {
            return null;
        }
        return luma;
    }
}
