/*
 * Scans QR codes with the camera and accepts a code only when every corner point falls inside the
 * on-screen bounds of a frame image. An accepted code is returned to the calling activity as the
 * data URI of a RESULT_OK intent, reduced to its token query parameter when the text is a URL that
 * has one. The bounds are read after the first layout, the camera runs between onStart and onStop,
 * and the recording callbacks do nothing.
 */
package com.beltato.moooplus;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.video.VideoRecorderView;

import com.ETLlearning.ETLPlays.R;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

public class QRActivity extends Activity
    implements QRCodeReaderView.OnQRCodeReadListener, VideoRecorderView.RecordingListener {

    /**
     * The frame's pixel bounds in its parent; all zero until the runnable posted in onCreate runs.
     */
    int minX, maxX, minY, maxY;
    QRCodeReaderView scanner;

    @Override
    public void draw(final Bitmap bmp, final float scale, final Quad q, final Bitmap mask, final Object data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    @Override
    public void onRecordingSaved() {
    }

    @Override
    public void onQRCodeRead(String text, PointF[] points) {
        // Equal bounds mean the frame is unmeasured or has zero size, so every code is rejected
        // and the bounds are only logged.
        if (minX == maxX ||
            minY == maxY) {
            Log.e("ASS", "MinX = " + minX);
            Log.e("ASS", "MaxX = " + maxX);
            Log.e("ASS", "MinY = " + minY);
            Log.e("ASS", "MaxY = " + maxY);
            return;
        }

        boolean inside = true;

        // A single corner outside the range on either axis rejects the code.
        for (PointF p : points) {
            if (p.x < minX || p.x > maxX) {
                inside = false;
            }

            if (p.y < minY || p.y > maxY) {
                inside = false;
            }
        }

        if (inside) {
            Log.e("ASS", "QR Code inside");

            // For a valid URL whose query holds token=abc, only abc is returned; other text, or a
            // URL without a token, is returned whole.
            if (URLUtil.isValidUrl(text)) {
                Uri uri = Uri.parse(text);
                String token = uri.getQueryParameter("token");
                if (token != null) {
                    text = token;
                }
            }

            Intent data = new Intent();
            data.setData(Uri.parse(text));
            setResult(Activity.RESULT_OK, data);

            // The activity closes as soon as a code is accepted, so later reads are never
            // delivered.
            finish();
        } else {
            Log.e("ASS", "QR Code outside!");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qr);

        final ImageView frame = (ImageView)findViewById(R.id.qr_image_frame);
        // The runnable runs after layout, when getLeft, getRight, getTop and getBottom hold real
        // values.
        frame.post(new Runnable() {
            @Override
            public void run() {
                minX = frame.getLeft();
                maxX = frame.getRight();
                minY = frame.getTop();
                maxY = frame.getBottom();
            }
        });

        FrameLayout preview = (FrameLayout)findViewById(R.id.qr_view_preview);

        scanner = new QRCodeReaderView(this);
        scanner.setOnQRCodeReadListener(this);

        preview.addView(scanner);

        // The scanner is stretched to fill the preview, as in MainActivity.setPanels.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)scanner.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Camera use is tied to visibility: started here and released in onStop before the
        // superclass call.
        scanner.startCamera();
    }

    @Override
    protected void onStop() {
        scanner.stopCamera();

        super.onStop();
    }
}
