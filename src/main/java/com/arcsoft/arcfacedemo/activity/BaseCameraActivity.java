/*
 * Provides the camera lifecycle for the preview screens: onStart opens a camera and registers for
 * surface events, surfaceCreated starts the preview, and onStop tears everything down. Subclasses
 * implement only onPreviewFrame and can rely on previewSize being set before any frame arrives.
 */
package com.arcsoft.arcfacedemo.activity;

import android.app.Activity;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cyvevio.soft.R;

import java.io.IOException;

/**
 * 相机预览页面：页面可见时打开摄像头（优先前置），预览到布局中的 surface_preview，
 * 每一帧 NV21 数据交给子类的 onPreviewFrame
 */
public abstract class BaseCameraActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {
    private static final String TAG = "BaseCameraActivity";
    private Camera camera;
    private SurfaceHolder surfaceHolder;
    /**
     * 预览帧的宽高
     */
    protected Camera.Size previewSize;

    @Override
    protected void onStart() {
        super.onStart();
        // The id stays 0 when no camera faces front; with several front cameras, the last index
        // wins.
        int cameraId = 0;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
            }
        }
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            Log.e(TAG, "open camera " + cameraId + " failed", e);
            // On failure, camera stays null, no frames ever arrive, and onStop skips cleanup.
            return;
        }
        previewSize = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback(this);
        // surface 创建后才能开始预览
        surfaceHolder = ((SurfaceView) findViewById(R.id.surface_preview)).getHolder();
        // The surface callback is added only after a successful open, so surfaceCreated always has
        // a camera.
        surfaceHolder.addCallback(this);
    }

    @Override
    protected void onStop() {
        if (camera != null) {
            // Callbacks are detached before release, so neither a surface event nor a preview
            // frame reaches a released camera.
            surfaceHolder.removeCallback(this);
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onStop();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "start preview failed", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
