/*
 * Keeps one process-wide face library. init creates the single image-mode engine once and reloads
 * every stored feature from disk into an in-memory map. Registration extracts a feature and writes
 * it both to a file named after the person and to the map, and lookup compares a feature against
 * every map entry. Call init before extraction or lookup, because both return null while the
 * engine is missing. Each write and delete updates the files and the map together.
 */
package com.arcsoft.arcfacedemo.faceserver;

import android.content.Context;
import android.util.Log;

import com.arcsoft.face.FaceEngine;
import com.arcsoft.face.FaceFeature;
import com.arcsoft.face.FaceInfo;
import com.arcsoft.face.FaceSimilar;
import com.arcsoft.face.enums.DetectFaceOrientPriority;
import com.arcsoft.face.enums.DetectMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 人脸库管理：注册、比对、删除。所有实例共用同一个引擎和人脸库，特征按名字存于应用 files 目录
 */
public class FaceServer {
    private static final String TAG = "FaceServer";
    /**
     * Resolves under the app's files directory. Each file holds raw feature bytes, and its file
     * name is the registered name.
     */
    private static final String SAVE_FEATURE_DIR = "register" + File.separator + "features";
    /**
     * 比对通过的最低相似度
     */
    public static final float SIMILAR_THRESHOLD = 0.8F;

    private static final FaceServer faceServer = new FaceServer();
    private static volatile FaceEngine faceEngine = null;
    private static final Map<String, FaceFeature> faceRegisterInfoList = new ConcurrentHashMap<>();

    public static FaceServer getInstance() {
        return faceServer;
    }

    /**
     * 初始化引擎，并从文件重新加载已注册的人脸
     */
    public boolean init(Context context) {
        // A failed engine init leaves faceEngine null, so the next init call tries again; once the
        // engine is set, later calls only reload the library.
        if (faceEngine == null) {
            FaceEngine engine = new FaceEngine();
            // Uses image mode, all orientations, and at most one face per image.
            int code = engine.init(context, DetectMode.ASF_DETECT_MODE_IMAGE, DetectFaceOrientPriority.ASF_OP_ALL_OUT,
                    16, 1, FaceEngine.ASF_FACE_DETECT | FaceEngine.ASF_FACE_RECOGNITION);
            if (code != FaceEngine.MOK) {
                Log.e(TAG, "init failed: " + code);
                return false;
            }
            faceEngine = engine;
        }
        // The map is cleared before reloading so it holds exactly what is on disk, dropping
        // entries whose files are gone.
        faceRegisterInfoList.clear();
        File[] featureFiles = getFeatureDir(context).listFiles();
        if (featureFiles != null) {
            for (File featureFile : featureFiles) {
                byte[] featureData = new byte[(int) featureFile.length()];
                try (FileInputStream fis = new FileInputStream(featureFile)) {
                    // A short read skips that file instead of storing a truncated feature.
                    if (fis.read(featureData) == featureData.length) {
                        FaceFeature faceFeature = new FaceFeature();
                        faceFeature.setFeatureData(featureData);
                        faceRegisterInfoList.put(featureFile.getName(), faceFeature);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "init: " + featureFile, e);
                }
            }
        }
        return true;
    }

    /**
     * 用 NV21 图像注册人脸
     */
    public boolean register(Context context, byte[] nv21, int width, int height, String name) {
        return registerImage(context, nv21, width, height, FaceEngine.CP_PAF_NV21, name);
    }

    /**
     * 用 BGR24 图像注册人脸
     */
    public boolean registerBgr24(Context context, byte[] bgr24, int width, int height, String name) {
        return registerImage(context, bgr24, width, height, FaceEngine.CP_PAF_BGR24, name);
    }

    private boolean registerImage(Context context, byte[] data, int width, int height, int format, String name) {
        FaceFeature faceFeature = extractFaceFeature(data, width, height, format);
        if (faceFeature == null) {
            return false;
        }
        File featureDir = getFeatureDir(context);
        // The directory may not exist before the first registration.
        featureDir.mkdirs();
        try (FileOutputStream fos = new FileOutputStream(new File(featureDir, name))) {
            fos.write(faceFeature.getFeatureData());
        } catch (IOException e) {
            Log.e(TAG, "registerImage: " + name, e);
            return false;
        }
        // A repeated name overwrites both the file and the map entry, so the newest feature wins.
        faceRegisterInfoList.put(name, faceFeature);
        return true;
    }

    /**
     * 提取图像中第一张人脸的特征，未初始化、没有人脸或提取失败时返回 null
     */
    public FaceFeature extractFaceFeature(byte[] data, int width, int height, int format) {
        // The volatile field is read once, so the null check and the engine calls use the same
        // engine.
        FaceEngine engine = faceEngine;
        if (engine == null) {
            Log.e(TAG, "extractFaceFeature: FaceServer is not initialized");
            return null;
        }
        List<FaceInfo> faceInfoList = new ArrayList<>();
        int code = engine.detectFaces(data, width, height, format, faceInfoList);
        if (code != FaceEngine.MOK || faceInfoList.isEmpty()) {
            Log.e(TAG, "extractFaceFeature: no face detected, code " + code);
            return null;
        }
        FaceFeature faceFeature = new FaceFeature();
        // Only the first detected face is used when several appear.
        code = engine.extractFaceFeature(data, width, height, format, faceInfoList.get(0), faceFeature);
        if (code != FaceEngine.MOK) {
            Log.e(TAG, "extractFaceFeature: failed, code " + code);
            return null;
        }
        return faceFeature;
    }

    /**
     * 在人脸库中找出最相似的人，相似度未达到 SIMILAR_THRESHOLD 时返回 null
     */
    public CompareResult getTopOfFaceLib(FaceFeature faceFeature) {
        FaceEngine engine = faceEngine;
        if (engine == null || faceFeature == null) {
            return null;
        }
        FaceSimilar faceSimilar = new FaceSimilar();
        String userName = null;
        // Starting at 0 with a strict comparison keeps the first of several equal scores and never
        // picks a score of 0 or below.
        float maxSimilar = 0;
        for (Map.Entry<String, FaceFeature> entry : faceRegisterInfoList.entrySet()) {
            if (engine.compareFaceFeature(faceFeature, entry.getValue(), faceSimilar) == FaceEngine.MOK
                    && faceSimilar.getScore() > maxSimilar) {
                maxSimilar = faceSimilar.getScore();
                userName = entry.getKey();
            }
        }
        // With a best score of 0.75 the result is null; with 0.85 it is a match.
        return maxSimilar >= SIMILAR_THRESHOLD ? new CompareResult(userName, maxSimilar) : null;
    }

    /**
     * 删除全部已注册人脸
     */
    public void clearAllFaces(Context context) {
        File[] featureFiles = getFeatureDir(context).listFiles();
        if (featureFiles != null) {
            for (File featureFile : featureFiles) {
                featureFile.delete();
            }
        }
        faceRegisterInfoList.clear();
    }

    /**
     * 删除指定的人脸，多个名字用逗号分隔
     */
    public void clearFaces(Context context, String names) {
        // "a,b" removes both names. A name that was never registered only fails its file delete
        // silently, and removing it from the map does nothing.
        for (String name : names.split(",")) {
            new File(getFeatureDir(context), name).delete();
            faceRegisterInfoList.remove(name);
        }
    }

    private static File getFeatureDir(Context context) {
        return new File(context.getFilesDir(), SAVE_FEATURE_DIR);
    }
}
