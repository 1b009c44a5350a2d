/*
 * Runs its own video-mode engine, separate from the FaceServer one, over NV21 preview frames. Each
 * frame is run through detection, then every face found is passed to the listener with its feature
 * and a running request id. All calls run synchronously on the caller's thread, and release ends
 * use of the engine.
 */
package com.arcsoft.arcfacedemo.util.face;

import android.content.Context;
import android.util.Log;

import com.arcsoft.arcface.util.face.FaceListener;
import com.arcsoft.arcfacedemo.util.ConfigUtil;
import com.arcsoft.face.FaceEngine;
import com.arcsoft.face.FaceFeature;
import com.arcsoft.face.FaceInfo;
import com.arcsoft.face.enums.DetectMode;

import java.util.ArrayList;
import java.util.List;

/**
 * 预览帧的人脸检测和特征提取，结果通过 FaceListener 回传
 */
public class FaceHelper {
    private static final String TAG = "FaceHelper";
    private static final int MAX_DETECT_NUM = 10;
    private final FaceEngine faceEngine = new FaceEngine();
    private final FaceListener faceListener;
    /**
     * Counts faces across all frames, not frames themselves, and is never reset.
     */
    private int requestId = 0;

    /**
     * 引擎的人脸检测角度取自 ConfigUtil
     */
    public FaceHelper(Context context, FaceListener faceListener) {
        this.faceListener = faceListener;
        int code = faceEngine.init(context, DetectMode.ASF_DETECT_MODE_VIDEO, ConfigUtil.getFtOrient(context),
                16, MAX_DETECT_NUM, FaceEngine.ASF_FACE_DETECT | FaceEngine.ASF_FACE_RECOGNITION);
        // A failed init is only logged; construction still succeeds.
        Log.i(TAG, "init: " + code);
    }

    /**
     * 每张人脸回调一次，特征提取失败时 faceFeature 为 null
     */
    public void onPreviewFrame(byte[] nv21, int width, int height) {
        List<FaceInfo> faceInfoList = new ArrayList<>();
        int code = faceEngine.detectFaces(nv21, width, height, FaceEngine.CP_PAF_NV21, faceInfoList);
        if (code != FaceEngine.MOK) {
            // A detection failure produces one onFail and no feature callbacks for that frame.
            faceListener.onFail(new Exception("detectFaces failed, code " + code));
            return;
        }
        for (FaceInfo faceInfo : faceInfoList) {
            FaceFeature faceFeature = new FaceFeature();
            code = faceEngine.extractFaceFeature(nv21, width, height, FaceEngine.CP_PAF_NV21, faceInfo, faceFeature);
            faceListener.onFaceFeatureInfoGet(code == FaceEngine.MOK ? faceFeature : null, requestId++);
        }
    }

    public void release() {
        faceEngine.unInit();
    }
}
