/*
 * Immutable pair of a name and a score. FaceServer builds one only for a best match at or above
 * SIMILAR_THRESHOLD.
 */
package com.arcsoft.arcfacedemo.faceserver;

/**
 * 人脸库比对结果：最相似的人及其相似度
 */
public class CompareResult {
    private String userName;
    private float similar;

    public CompareResult(String userName, float similar) {
        this.userName = userName;
        this.similar = similar;
    }

    public String getUserName() {
        return userName;
    }

    public float getSimilar() {
        return similar;
    }
}
