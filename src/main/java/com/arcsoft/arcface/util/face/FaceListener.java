package com.arcsoft.arcface.util.face;

import android.support.annotation.Nullable;

import com.arcsoft.face.FaceFeature;

/**
 * 人脸识别监听
 * Face recognition monitoring
 */
public interface FaceListener {
    /**
     * 获取到人脸
     * @param faceFeature 人脸特征，可能为空
     * @param requestId 请求id
     */
    void onFaceFeatureInfoGet(@Nullable FaceFeature faceFeature, Integer requestId);

    /**
     * 当出现异常时执行
     * When an exception occurs, the execution
     * @param e 异常
     */
    void onFail(Exception e);

}
