/*
 * Holds the camera only between onResume and onPause. It starts the preview once the camera is
 * open and the surface exists, in whichever order those two arrive. Each preview frame goes to
 * onPreviewFrame, which passes the frame's luminance to one reused ZXing reader. The first decoded
 * text becomes the result and ends the activity.
 */
package com.android.codibarres;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.ralvolin.gestionproductos.R;

import java.io.IOException;

/**
 * Full-screen camera preview whose frames are decoded with ZXing. The first code read ends the
 * screen with RESULT_OK and the code in the "barcode" extra; back ends it with RESULT_CANCELED.
 */
public class SampleFullScreenBarcodeActivity extends AppCompatActivity
        implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "BarcodeActivity";
    private final MultiFormatReader reader = new MultiFormatReader();
    private Camera camera;
    private SurfaceHolder holder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_barcode);
        SurfaceView preview = findViewById(R.id.preview);
        preview.getHolder().addCallback(this);
        // Set first, so that back or a camera failure returns RESULT_CANCELED with no further
        // code.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opening throws a RuntimeException when another app holds the camera; the screen then
        // closes as canceled.
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            Log.e(TAG, "Camera not available", e);
            finish();
            return;
        }
        camera.setPreviewCallback(this);
        // After a pause the surface may still exist, so surfaceCreated does not come again and the
        // preview must start here.
        if (holder != null) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        // Released before super.onPause, so the camera is free for other apps while this screen is
        // hidden.
        releaseCamera();
        super.onPause();
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "Preview failed", e);
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is removed first, so no frame reaches onPreviewFrame for a released
            // camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // If the surface arrives before the camera is open, onResume starts the preview later.
        holder = surfaceHolder;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        holder = null;
    }

    /**
     * Preview frames are NV21: their first width*height bytes are the luminance the reader needs.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // Frames can still arrive after finish() until onPause releases the camera. Without this
        // check, a second code could replace the result.
        if (isFinishing()) {
            return;
        }
        Camera.Size size = cam.getParameters().getPreviewSize();
        // The whole frame is used, neither cropped nor mirrored: a 640x480 preview gives 307,200
        // luminance bytes out of 460,800.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            Intent intent = new Intent();
            intent.putExtra("barcode", result.getText());
            setResult(RESULT_OK, intent);
            finish();
        } catch (ReaderException e) {
            // No code in this frame: wait for the next one.
        } finally {
            // Reset after every frame, decoded or not, so no state from one frame carries into the
            // next.
            reader.reset();
        }
    }
}
