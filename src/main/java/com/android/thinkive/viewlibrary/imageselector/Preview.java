/*
 * Camera preview surface: when the holder creates the surface it opens the default camera and
 * starts the preview into it, and when the surface is destroyed it stops and releases the camera,
 * so the camera is held only while the surface exists.
 */
package com.android.thinkive.viewlibrary.imageselector;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * 相机预览，surface创建时打开相机，销毁时释放
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "Preview";

    Camera camera;

    public Preview(Context context) {
        super(context);
        // Registering itself is what drives the open and the release.
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        camera = Camera.open();
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "setPreviewDisplay failed", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The null check lets a destroy without a camera, or a second destroy, do nothing.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            // Clearing the field lets a later surfaceCreated open a fresh camera.
            camera = null;
        }
    }
}
