// Stand-in for com.dlazaro66.qrcodereaderview.QRCodeReaderView, a QR-code reading camera view (outside code, not served by any
// registry), used by QRActivity: startCamera() opens the camera preview (android.hardware.Camera), stopCamera() releases it;
// each NV21 preview frame is decoded with ZXing's QRCodeReader and a code found is reported to the listener's
// onQRCodeRead(text, points) with its result points mapped from preview-frame to view coordinates (display rotation,
// front-camera mirror and scale to the view's size).
package com.dlazaro66.qrcodereaderview;

import android.content.Context;
import android.graphics.PointF;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

public class QRCodeReaderView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public interface OnQRCodeReadListener {
        void onQRCodeRead(String text, PointF[] points);
    }

    private OnQRCodeReadListener listener;
    private Camera camera;
    private final QRCodeReader reader = new QRCodeReader();
    private int previewWidth;
    private int previewHeight;
    private int displayOrientation;
    private boolean mirrored;

    public QRCodeReaderView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void setOnQRCodeReadListener(OnQRCodeReadListener listener) {
        this.listener = listener;
    }

    // Opens the first back-facing camera (else the first one) and starts its preview
    public void startCamera() {
        if (camera != null) {
            return;
        }
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            int id = 0;
            int count = Camera.getNumberOfCameras();
            for (int i = 0; i < count; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    id = i;
                    break;
                }
            }
            if (count > 0) {
                Camera.getCameraInfo(id, info);
            }
            camera = Camera.open(id);

            int degrees = 0;
            WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            switch (windowManager.getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90: degrees = 90; break;
                case Surface.ROTATION_180: degrees = 180; break;
                case Surface.ROTATION_270: degrees = 270; break;
            }
            mirrored = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            if (mirrored) {
                displayOrientation = (360 - (info.orientation + degrees) % 360) % 360;
            } else {
                displayOrientation = (info.orientation - degrees + 360) % 360;
            }
            camera.setDisplayOrientation(displayOrientation);

            Camera.Size size = camera.getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
            camera.setPreviewCallback(this);
            if (getHolder().getSurface() != null && getHolder().getSurface().isValid()) {
                camera.setPreviewDisplay(getHolder());
            }
            camera.startPreview();
        } catch (Exception e) {
            Log.e("QRCodeReader", "Cannot open camera", e);
            stopCamera();
        }
    }

    // Stops the preview and releases the camera
    public void stopCamera() {
        if (camera == null) {
            return;
        }
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                Log.e("QRCodeReader", "Cannot show preview", e);
            }
        }
    }

    /**
     * Empty here, so the preview is not restarted or re-oriented when the surface changes; the
     * library's view stops the preview, sets its orientation again and restarts it.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Empty here, so the camera stays open after the surface is gone until stopCamera is called;
     * the library's view stops the preview and releases the camera at this point.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (listener == null || data == null || data.length < previewWidth * previewHeight) {
            return;
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewWidth, previewHeight,
                0, 0, previewWidth, previewHeight, false);
        Result result;
        try {
            result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return;
        } finally {
            reader.reset();
        }
        ResultPoint[] resultPoints = result.getResultPoints();
        PointF[] points = new PointF[resultPoints.length];
        for (int i = 0; i < resultPoints.length; i++) {
            points[i] = toViewPoint(resultPoints[i].getX(), resultPoints[i].getY());
        }
        listener.onQRCodeRead(result.getText(), points);
    }

    // Frame pixel -> view pixel: mirror (front camera), rotate as the preview is displayed, scale to the view
    PointF toViewPoint(float x, float y) {
        if (mirrored) {
            x = previewWidth - x;
        }
        float rx, ry, w, h;
        switch (displayOrientation) {
            case 90: rx = previewHeight - y; ry = x; w = previewHeight; h = previewWidth; break;
            case 180: rx = previewWidth - x; ry = previewHeight - y; w = previewWidth; h = previewHeight; break;
            case 270: rx = y; ry = previewWidth - x; w = previewHeight; h = previewWidth; break;
            default: rx = x; ry = y; w = previewWidth; h = previewHeight; break;
        }
        return new PointF(rx * getWidth() / w, ry * getHeight() / h);
    }
}
