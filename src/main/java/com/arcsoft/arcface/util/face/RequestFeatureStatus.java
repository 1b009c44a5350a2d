package com.arcsoft.arcface.util.face;

/**
 * 请求特征状态
 * Request feature state
 */
public class RequestFeatureStatus {
    /**
     * 人脸搜索中
     * Face search
     */
    public static final int SEARCHING = 0;
    /**
     * 可以比对
     * Can compare
     */
    public static final int SUCCEED = 1;
    /**
     * 人脸特征检测失败
     * Face feature detection failed
     */
    public static final int FAILED = 2;
    /**
     * 非真实人脸
     * Non-realistic face
     */
    public static final int NOT_ALIVE = 3;

}
