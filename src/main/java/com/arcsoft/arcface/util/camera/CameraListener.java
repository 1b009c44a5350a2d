package com.arcsoft.arcface.util.camera;

import android.hardware.Camera;

/**
 * 相机操作回调
 * Camera operation callback
 */
public interface CameraListener {
    /**
     * 相机打开成功
     *Camera on success
     * @param camera            相机实例
     * @param cameraId          相机id
     * @param displayOrientation 相对于屏幕的旋转角度
     * @param isMirror          是否镜像，若镜像，则需要对RGB及IR的预览view都做镜像处理
     */
    void onCameraOpened(Camera camera, int cameraId, int displayOrientation, boolean isMirror);

    /**
     * 预览数据回调
     * @param nv21 预览数据
     * @param camera 相机实例
     */
    void onPreview(byte[] nv21, Camera camera);

    /**
     * 相机关闭
     */
    void onCameraClosed();

    /**
     * 相机出错
     * @param e 相机异常
     */
    void onCameraError(Exception e);

    /**
     * 相机配置改变
     * @param cameraID 相机id
     * @param displayOrientation 相对于屏幕的旋转角度
     */
    void onCameraConfigurationChanged(int cameraID, int displayOrientation);
}
