/*
 * Drives QRActivity with synthetic camera frames. showFrame draws a QR code into an NV21 preview
 * buffer, either centred on the on-screen frame view or in the corner, and hands it to the preview
 * callback. The tests check that only a code inside the frame finishes the activity, that a URL
 * yields its token parameter, that the token logs the user in through LoginActivity, and that the
 * token never reaches the log.
 */
package com.beltato.moooplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import com.ETLlearning.ETLPlays.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** Job 4: log in with a QR code seen by the camera inside QRActivity's frame. */
public class QrLoginTest extends AppTestBase {

    /**
     * Registers a back-facing camera at id 0 before each test, for the scanner to open.
     */
    @Before
    public void backCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    @Test
    public void qrCodeInsideTheFrameLogsIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.qr(null);
        Intent asked = Shadows.shadowOf(login).getNextStartedActivity();
        QRActivity qr = Robolectric.buildActivity(QRActivity.class, asked).setup().get();
        showFrame(qr, server.issueToken("ben"), true);
        assertTrue(qr.isFinishing());
        // The scanner's result is handed back to LoginActivity by hand, as the system would do
        // when it finishes.
        Shadows.shadowOf(login).receiveResult(asked, Shadows.shadowOf(qr).getResultCode(), Shadows.shadowOf(qr).getResultIntent());
        waitFor(() -> Shadows.shadowOf(login).peekNextStartedActivity() != null);
        follow(login, MainActivity.class);
        assertEquals("ben", UserSession.getInstance().userName);
    }

    @Test
    public void onlyACodeInsideTheFrameCountsAndAUrlGivesItsToken() throws Exception {
        QRActivity qr = Robolectric.buildActivity(QRActivity.class).setup().get();
        // With corner placement the code is readable but outside the frame, so the activity keeps
        // running.
        showFrame(qr, "QR-ANNA-5821", false);
        assertFalse(qr.isFinishing());
        showFrame(qr, "https://school.example/login?token=QR-ANNA-5821", true);
        assertTrue(qr.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(qr).getResultCode());
        // The result data holds only the token parameter, not the whole URL.
        assertEquals("QR-ANNA-5821", Shadows.shadowOf(qr).getResultIntent().getData().toString());
    }

    @Test
    public void theScannedTokenIsNotWrittenToTheLog() throws Exception {
        QRActivity qr = Robolectric.buildActivity(QRActivity.class).setup().get();
        showFrame(qr, "https://school.example/login?token=QR-ANNA-5821", true);
        assertTrue(qr.isFinishing());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("QR-ANNA-5821"));
        }
    }

    /** Feeds the camera one NV21 preview frame holding a QR code, centred in the frame rectangle or in the view's top left corner. */
    private static void showFrame(QRActivity qr, String text, boolean inside) throws Exception {
        // Idling the main looper first lets layout and camera setup finish, so view sizes and the
        // camera field are set.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Camera camera = ReflectionHelpers.getField(qr.scanner, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        View frame = qr.findViewById(R.id.qr_image_frame);
        // These ratios convert view pixels to preview pixels; the code's side is half the frame's
        // width once scaled.
        float sx = (float) size.width / qr.scanner.getWidth(), sy = (float) size.height / qr.scanner.getHeight();
        int side = (int) (frame.getWidth() * sx / 2);
        int cx = inside ? (int) ((frame.getLeft() + frame.getRight()) / 2 * sx) : side / 2;
        int cy = inside ? (int) ((frame.getTop() + frame.getBottom()) / 2 * sy) : side / 2;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // An NV21 buffer is a full luma plane followed by interleaved chroma, width × height × 3 /
        // 2 bytes. Luma 255 makes the image white, and chroma 128 leaves it without colour.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 255);
        Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 128);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (code.get(x, y)) {
                    // Each dark module sets luma to 0, offset so the code's centre lands at (cx,
                    // cy). With side 200 and cx 320, columns 220 to 419 are written.
                    nv21[(cy - side / 2 + y) * size.width + cx - side / 2 + x] = 0;
                }
            }
        }
        Shadows.shadowOf(camera).invokePreviewCallback(nv21);
    }
}
