/*
 * Shows a camera preview, preferring the first front-facing camera and otherwise camera 0. Each
 * preview frame is converted from YUV to a rotated, mirrored ARGB bitmap, run through face
 * detection, and handed to the listener for drawing. While recording, frames and their Quads are
 * queued on frameQueue, and a separate thread pushes amplified microphone buffers onto audioQueue.
 * An encoder thread drains both queues into VideoEncoder, then flushes what remains, finishes the
 * file and writes the collected Quads as face XML. Preview size and rotation must be set by the
 * camera path before startRecording, because they size the encoder. stopRecording clears the
 * volatile flag that both worker threads poll.
 */
package app.video;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.beltato.moooplus.DocumentDetector;
import com.beltato.moooplus.Quad;
import com.beltato.moooplus.StorageUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import codec.VideoEncoder;

public class VideoRecorderView extends SurfaceView implements Camera.PreviewCallback, SurfaceHolder.Callback {
    protected SurfaceHolder holder;

    /**
     * Display rotation in degrees set by setCameraRotation. convertFrame uses it to rotate frames,
     * and startRecording uses it to decide whether encoder width and height are swapped.
     */
    protected int rotation = 0;
    protected int cameraId;
    /**
     * The preview size read back from the camera parameters. It sizes the YUV conversion buffer
     * and the encoder.
     */
    protected int previewWidth;
    protected int previewHeight;
    protected Camera camera;
    VideoEncoder encoder;
    /**
     * Both start at -1 and are set by the first audio buffer or the first recorded frame,
     * whichever comes first. lastTime advances on every preview frame, and getDuration reports the
     * gap between the two.
     */
    long startTime, lastTime;
    /**
     * Polled by both the audio thread and the encoder thread to know when to stop.
     */
    public volatile boolean recording = false;
    /**
     * onPreviewFrame ignores frames while this is false.
     */
    public boolean capturing;

    /**
     * Last surface size, kept so startCamera can reconfigure a reopened camera through
     * surfaceChanged.
     */
    int savedWidth, savedHeight;

    public interface RecordingListener extends DrawCallback
    {
        void onRecordingSaved();
    }

    public boolean faceDetectionEnabled = true;

    private String faceXml;

    /**
     * One queued video frame. timestamp is in ms since startTime.
     */
    private class Frame
    {
        Bitmap bitmap;
        long timestamp;
        Quad face;
    }

    public VideoRecorderView(Context context, RecordingListener _listener)
    {
        super(context);
        holder = this.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        detector = DocumentDetector.getInstance();
        listener = new WeakReference<>(_listener);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * -1 until surfaceChanged has run. startCamera uses it to pick between reconfiguring and a
     * first-time setup.
     */
    int savedFormat = -1;
    DocumentDetector detector;

    /**
     * Records the surface size and, if a camera is open, stops the preview, reconfigures it and
     * restarts it. startPreview is outside the try, so the preview restarts even if attaching the
     * display failed.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        savedFormat = format;
        savedWidth = width;
        savedHeight = height;
        if (camera != null) {
            try {
                camera.stopPreview();

                Camera.Parameters parameters = camera.getParameters();
                List<Camera.Size> supportedSizes = parameters.getSupportedPreviewSizes();

                for (Camera.Size s : supportedSizes) {
                    Log.d("Camera", "Get camera dimension: " + s.width + " x " + s.height);
                }

                previewWidth = width;
                previewHeight = height;

                // Finds the supported size whose height is nearest the surface height. On a tie,
                // the earlier size is kept because the comparison is strict.
                double factor = 1e9;
                for (Camera.Size s : supportedSizes) {
                    if (Math.abs(s.height - height) < factor) {
                        previewWidth = s.width;
                        previewHeight = s.height;
                        factor = Math.abs(s.height - height);
                    }
                }

                // The preview is requested at 320x240, and the size actually in use is read back
                // so later conversion matches it.
                parameters.setPreviewSize(320, 240);
                camera.setParameters(parameters);
                Log.d("Camera", "Set params");
                parameters = camera.getParameters();
                previewWidth = parameters.getPreviewSize().width;
                previewHeight = parameters.getPreviewSize().height;
                Log.d("Camera", "Camera params = " + previewWidth + " x " + previewHeight);
                Log.d("Camera", "Frame = " + width + " x " + height);
                // Requires the view's context to be an Activity because of this cast.
                setCameraRotation((Activity) this.getContext(), cameraId, camera);
                camera.setPreviewDisplay(this.holder);
                camera.setPreviewCallback(this);
            } catch (IOException e) {
                e.printStackTrace();
            }
            camera.startPreview();
        }
    }

    /**
     * Once faceXml has content, undetected frames add nothing, so only detected frames and the
     * very first frame are written. Reading the file back then keeps the previous detected Quad
     * across gaps. Nothing is written when detection is off.
     */
    private void appendFace(Quad face)
    {
        if (!faceDetectionEnabled)
            return;
        String line;
        if (!face.detected && faceXml.length() > 0)
        {
            line = "";
        }
        else {

            line = "<face t=\"" + face.time + "\"" +
                    " hasFace=\"" + (face.detected ? "True" : "False") + "\"" +
                    " x1=\"" + face.topLeft.x + "\"" +
                    " y1=\"" + face.topLeft.y + "\"" +
                    " x2=\"" + face.bottomLeft.x + "\"" +
                    " y2=\"" + face.bottomLeft.y + "\"" +
                    " x3=\"" + face.topRight.x + "\"" +
                    " y3=\"" + face.topRight.y + "\"" +
                    " x4=\"" + face.bottomRight.x + "\"" +
                    " y4=\"" + face.bottomRight.y + "\"" +
                    " />\n";
        }
        faceXml += line;
    }

    /**
     * Filled by the preview callback and the audio thread, emptied by the encoder thread. Both
     * queues are recreated for each recording.
     */
    ConcurrentLinkedQueue<Frame> frameQueue;
    ConcurrentLinkedQueue<short[]> audioQueue;
    WeakReference<RecordingListener> listener;

    /**
     * Runs on the encoder thread. While recording, each pass encodes at most 2 frames and 10 audio
     * buffers, so one stream's backlog does not starve the other. For example, with 5 frames and
     * 30 buffers queued, the first pass handles 2 frames and 10 buffers. After the flag clears,
     * all remaining frames are drained, then all remaining audio.
     */
    private void finishRecording(String facesPath)
    {
        // Reset so the first-line rule in appendFace applies again for this recording.
        faceXml = "";

        while (this.recording) {
            long pendingVideo = Math.min(frameQueue.size(), 2);
            for(int i=0; i<pendingVideo; ++i)
            {
                Frame f = frameQueue.remove();
                Log.d("VideoFeed", "Encode frame at " + f.timestamp);
                encoder.encodeFrame(f.bitmap, f.timestamp);
                // Drops the queued bitmap reference once it has been encoded.
                f.bitmap = null;
                appendFace(f.face);
            }

            long pendingAudio = Math.min(audioQueue.size(), 10);
            for(int i=0; i<pendingAudio; ++i)
            {
                try {
                    short samples[] = audioQueue.remove();
                    encoder.encodeAudio(samples);
                    Thread.sleep(1);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            if (frameQueue != null && !frameQueue.isEmpty())
                Log.d("Video", "Pending video = " + frameQueue.size());
            if (audioQueue != null && !audioQueue.isEmpty())
                Log.d("Video", "Pending audio = " + audioQueue.size());
        }

        while (!frameQueue.isEmpty()) {
            Frame f = frameQueue.remove();
            Log.d("VideoFeed", "Encode frame at " + f.timestamp);
            encoder.encodeFrame(f.bitmap, f.timestamp);
            f.bitmap = null;
            appendFace(f.face);
        }

        while (!audioQueue.isEmpty())
        {
            short samples[] = audioQueue.remove();
            encoder.encodeAudio(samples);
        }

        // The encoder is finished only after both queues are fully drained.
        encoder.finish();

        frameQueue.clear();
        frameQueue = null;
        audioQueue.clear();
        audioQueue = null;

        // Wraps the face lines in root elements; the reader's startElement acts only on face
        // elements.
        faceXml = "<moo-o version=\"2.0\"><faces aspectRatio=\"0.75\">\n" + faceXml + "</faces></moo-o>";
        try {
            FileOutputStream fos = new FileOutputStream(facesPath);
            fos.write(faceXml.getBytes());
            fos.close();
        } catch (Exception e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }

        // The listener is told only after the video and the face file have been written.
        if (this.listener != null && this.listener.get() != null) {
            this.listener.get().onRecordingSaved();
        }
    }

    /**
     * Runs on its own thread until recording clears.
     */
    private void recordAudio()
    {
        int sampleRate = StorageUtils.sampleRate;
        int frameSize = StorageUtils.frameSize;
        int sampleSizeInBits = StorageUtils.bytesPerSample;

        int byteSizeNeeded = AudioRecord.getMinBufferSize(sampleRate, frameSize, sampleSizeInBits);
        Log.d("ASS", "Buffer byte size = " + byteSizeNeeded);
        // Rounds the minimum buffer size up to a multiple of 4096 bytes. For example, 3528 becomes
        // 4096 and 5000 becomes 8192.
        int bufferSize = (int) (Math.ceil(1.0*byteSizeNeeded / 4096)) * 4096;

        AudioRecord recorder = new AudioRecord(
                MediaRecorder.AudioSource.CAMCORDER,
                sampleRate,
                frameSize,
                sampleSizeInBits,
                bufferSize
        );

        recorder.startRecording();

        while (this.recording)
        {
            try {
                // Half as many shorts as bytes, since each short holds two bytes.
                short samples[] = new short[bufferSize / 2];
                recorder.read(samples, 0, samples.length);

                // If no frame has set the time origin yet, the first audio buffer sets it, so
                // audio and frame timestamps share one zero.
                if (startTime == -1)
                {
                    startTime = System.currentTimeMillis();
                    lastTime = startTime;
                }

                for(int i=0; i<samples.length; ++i) {
                    // Applies a gain of 4 with clamping to the short range. A sample of 10000
                    // becomes 40000, which is clamped to 32767.
                    samples[i] = (short) StorageUtils.clamp(samples[i] * 4, Short.MIN_VALUE, Short.MAX_VALUE);
                }

                audioQueue.add(samples);

                Thread.sleep(1);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        // Reached only after recording is cleared. The recorder is stopped and released on this
        // same thread.
        recorder.stop();
        recorder.release();
    }

    /**
     * Converts the YUV preview bytes to ARGB, then rotates by -rotation around the centre and
     * mirrors horizontally in a single createBitmap. It returns null for null data or any
     * exception. The unrotated bitmap is recycled when a new one was created.
     */
    protected Bitmap convertFrame(byte [] data)
    {
        try {
            if (data == null)
                return null;

            int[] rgb_data = new int[previewWidth * previewHeight];
            yuvToArgb(rgb_data, data, previewWidth, previewHeight);

            Bitmap bmp = Bitmap.createBitmap(rgb_data, previewWidth, previewHeight, Bitmap.Config.ARGB_8888);

            Matrix matrix = new Matrix();
            matrix.setRotate(-rotation, bmp.getWidth() / 2, bmp.getHeight() / 2);

            Matrix flip = new Matrix();
            flip.setScale(-1, 1);

            matrix.postConcat(flip);

            Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
            if (rotatedBitmap != bmp)
                bmp.recycle();

            return rotatedBitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns an empty Quad when detection is off or the bitmap is missing or recycled. Otherwise
     * it runs detect and builds the Quad from the detector.
     */
    public Quad detectFaces(Bitmap bmp)
    {
        if (!faceDetectionEnabled || bmp == null || bmp.isRecycled())
            return new Quad();

        detector.detect(bmp);
        return detector.buildQuad();
    }

    /**
     * Opens the first front-facing camera, or camera 0 if none is found. An open failure is logged
     * and returns without starting capture.
     */
    public void startCamera()
    {
        boolean cameraObtained = false;

        try {
            int nCams = Camera.getNumberOfCameras();
            for(int i=0; i<nCams; ++i){
                Camera.CameraInfo camInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(i, camInfo);
                Log.d("Camera", "Here's a camera...");

                if (camInfo.facing != Camera.CameraInfo.CAMERA_FACING_FRONT)
                    continue;

                Log.d("Camera", "Gonna open camera...");
                camera = Camera.open(i);
                cameraId = i;
                Log.d("Camera", "Opened!");
                cameraObtained = true;
                break;
            }

            if (!cameraObtained){
                Log.d("Camera", "Cannot find a front camera, just use any camera.");
                Camera.CameraInfo camInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(0, camInfo);
                Log.d("Camera", "Gonna open camera...");
                camera = Camera.open(0);
                Log.d("Camera", "Opened!");
                cameraObtained = true;
            }
        }
        catch (Exception ex)
        {
            Log.i("Camera", "Cannot open camera: " + ex.getMessage());
            return;
        }

        Log.d("Camera", cameraObtained ? "Camera get!" : "Camera sucks!");

        // Once the surface has been sized, configuration goes through surfaceChanged. Otherwise
        // the preview is attached directly and configured with the camera's default size.
        if (savedFormat != -1)
        {
            Log.d("Camera", "Using old setting");
            capturing = true;
            // The holder argument is unused there; surfaceChanged works with the field holder.
            surfaceChanged(null, savedFormat, savedWidth, savedHeight);
        }
        else
        {
            Log.d("Camera", "Using new setting");
            try {
                capturing = true;

                camera.setPreviewDisplay(holder);
                camera.setPreviewCallback(this);
                Camera.Parameters parameters = camera.getParameters();

                parameters.setAutoExposureLock(false);
                camera.setParameters(parameters);

                // Clears the time origin so the next audio buffer or recorded frame sets it.
                startTime = lastTime = -1;

                camera.startPreview();
                Log.d("Camera", "Start preview 2");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Combines the camera's mounting orientation with the display rotation. For a front camera the
     * result is mirrored: orientation 270 with display 0 gives 270, then (360-270)%360 = 90. For a
     * back camera, orientation 90 with display 0 gives 90. The value is stored and applied to the
     * preview.
     */
    void setCameraRotation(Activity activity, int cam_id, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cam_id, info);

        int degrees = 0;
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
            result = (info.orientation + degrees) % 360;
            result = (360-result) % 360;
        }
        else {
            result = (info.orientation - degrees + 360) % 360;
        }

        Log.d("ASS", "Rotate camera " + result);

        this.rotation = result;
        camera.setDisplayOrientation(result);
    }

    /**
     * The queues are replaced on every call, but the threads start only if not already recording.
     * The encoder is created on its own thread, with width and height swapped when the rotation is
     * 90 or 270; for example, preview 320x240 at rotation 90 is encoded as 240x320.
     */
    public void startRecording(final String videoPath, final String facesPath)
    {
        if (frameQueue != null)
            frameQueue.clear();
        frameQueue = new ConcurrentLinkedQueue<>();
        audioQueue = new ConcurrentLinkedQueue<>();

        Log.d("VideoFeed", "Start record to " + videoPath);

        if (!recording)
        {
            startTime = lastTime = -1;
            recording = true;

            Thread recorderThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    recordAudio();
                }
            });

            Thread encoderThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    encoder = new VideoEncoder();
                    if (rotation % 180 == 0)
                        encoder.prepare(videoPath, previewWidth, previewHeight, 2000000);
                    else
                        encoder.prepare(videoPath, previewHeight, previewWidth, 2000000);
                    finishRecording(facesPath);
                }
            });

            recorderThread.start();
            encoderThread.start();
        }
    }

    /**
     * Reads a width*height Y plane followed by interleaved chroma bytes, V first then U.
     * Multiplications are approximated by shift sums: blue is y plus about 1.406u, red is y plus
     * about 1.766v, and green is y minus about 0.156v and 0.281u. Each channel is clamped to
     * 0..255.
     */
    void yuvToArgb(int[] outRgb, byte[] fg, int width, int height) {
        final int frameSize = width * height;

        if (outRgb == null)
            throw new NullPointerException("buffer out is null");
        if (outRgb.length < frameSize)
            throw new IllegalArgumentException("buffer out size " + outRgb.length  + " < minimum " + frameSize);
        if (fg == null)
            throw new NullPointerException("buffer 'fg' is null");
        if (fg.length < frameSize)
            throw new IllegalArgumentException("buffer fg size " + fg.length  + " < minimum " + ((frameSize * 3) / 2));

        int u = 0;
        int v = 0;

        // Full-size Y plane, followed by one interleaved chroma pair per 2x2 block
        for (int row = 0; row < height; row++) {
            int index = row * width;
            // Two consecutive rows share one chroma row; rows 0 and 1 both use chroma row 0.
            int chromaRow = row >> 1;
            for (int col = 0; col < width; col++, index++) {
                int y = fg[index];
                // Java bytes are signed, so values read as negative are shifted up.
                if (y < 0)
                    y += 255;

                // Chroma is read on even columns and reused for the following odd column.
                if ((col & 1) != 1) {
                    int chromaIndex = chromaRow * width + frameSize + (col >> 1) * 2;
                    v = fg[chromaIndex];
                    if (v < 0)
                        v += 127;
                    else
                        v -= 128;
                    u = fg[chromaIndex + 1];
                    if (u < 0)
                        u += 127;
                    else
                        u -= 128;
                }

                int u3 = u >> 3;
                int u5 = u >> 5;
                int blue = y + u + (u >> 2) + u3 + u5;
                if (blue < 0)
                    blue = 0;
                else if (blue > 255)
                    blue = 255;

                int v2 = v >> 2;
                int green = y - v2 + (v >> 4) + (v >> 5) - (u >> 1) + u3 + (u >> 4) + u5;
                if (green < 0)
                    green = 0;
                else if (green > 255)
                    green = 255;

                int red = y + v + (v >> 1) + v2 + (v >> 6);
                if (red < 0)
                    red = 0;
                else if (red > 255)
                    red = 255;

                // Packs the channels as opaque ARGB.
                outRgb[index] = 0xFF000000 | (red << 16) | (green << 8) | blue;
            }
        }
    }

    /**
     * The callback is removed before release so no further frames arrive.
     */
    public void stopCamera()
    {
        capturing = false;

        if (camera != null) {
            Log.d("Camera", "Camera shutdown!");
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    /**
     * Returns seconds between startTime and lastTime; for example, 1000 and 4500 ms give 3.5.
     * lastTime advances on every captured preview frame, not only while recording.
     */
    public float getDuration()
    {
        return 1.0f*(this.lastTime - this.startTime) / 1000;
    }

    /**
     * Only clears the flag. The audio thread stops its recorder, and the encoder thread drains,
     * finishes and writes the file once their loops see it.
     */
    public void stopRecording() {
        recording = false;
    }

    /**
     * Every captured frame is converted, run through detection and drawn, even when not recording.
     * Only recorded frames get a time relative to startTime; otherwise quad.time is whatever the
     * detector's Quad carries.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!capturing)
            return;

        long now = System.currentTimeMillis();
        lastTime = now;

        Bitmap bmp = convertFrame(data);
        Quad quad = detectFaces(bmp);

        if (recording) {
            if (startTime < 0)
                startTime = now;

            quad.time = (now - startTime) / 1000.0f;

            Frame item = new Frame();
            item.bitmap = bmp;
            item.timestamp = (now - startTime);
            item.face = quad;

            frameQueue.add(item);
        }

        if (listener != null && listener.get() != null)
            listener.get().draw(bmp, quad.time, quad, detector.result, this);
    }

    /**
     * Re-registers the preview callback when enabling and stops the preview when disabling.
     * Exceptions, including those from a camera that is not open, are only printed.
     */
    public void setCapturing(boolean isCapturing)
    {
        capturing = isCapturing;

        try {
            if (capturing) {
                camera.setPreviewCallback(VideoRecorderView.this);
                camera.startPreview();
            } else {
                camera.stopPreview();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the overlay colour on the detector instance obtained in the constructor.
     */
    public void setColorKey(int color)
    {
        detector.overlayColor = color;
    }
}
