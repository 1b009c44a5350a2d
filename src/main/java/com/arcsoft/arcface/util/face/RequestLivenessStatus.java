package com.arcsoft.arcface.util.face;

/**
 * 请求活体状态
 * Living state of request
 */
public class RequestLivenessStatus {
    /**
     * 已发送活体检测需要数据
     * Sent alive to detect the need for data
     */
    public static final int ANALYZING = 10;
}
