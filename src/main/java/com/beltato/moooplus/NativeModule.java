/*
 * Wraps a native face library and OpenCV for face work on Bitmaps. applyFaceCoordinates and
 * trackFace copy a Bitmap's pixels, pass them to native code, and store the returned face bytes
 * and size in the public faceData and faceSize fields. trackFace also stores or clears
 * trackedPoints. Every call overwrites these fields, so callers must read them after each call.
 * computeHomography fits a 3x3 transform between two four-point quads using OpenCV alone.
 */
package com.beltato.moooplus;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class NativeModule {

    static {
        // Loads the native library when the class is first initialized; if it is missing,
        // initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("jni_module");
    }

    public PointF[] trackedPoints;
    public byte[] faceData;
    public int[] faceSize;
    Activity activity;

    public NativeModule(Activity activity) {
        this.activity = activity;
    }

    public String initCV() {
        return InitCV(StorageUtils.storageRoot + '/' + "MooO/");
    }

    private native String InitCV(String folder);

    public void applyFaceCoordinates(Bitmap bmpIn, float[] faceCoords){
        int w = bmpIn.getWidth();
        int h = bmpIn.getHeight();

        // Pixels are copied as ARGB ints, row by row, with a stride equal to the width.
        int[] px = new int[w*h];
        bmpIn.getPixels(px, 0, w, 0, 0, w, h);

        faceSize = new int[2];

        float[] set = new float[8];
        // Four normalized x,y pairs become whole pixels, e.g. 0.25 on a 640-wide bitmap gives 160,
        // truncated before being stored as float.
        for (int i = 0; i<8; i+=2) {
            set[i] = (int)(faceCoords[i] * w);
            set[i+1] = (int)(faceCoords[i+1] * h);
        }

        faceData = ApplyFaceCoordinates(w, h, px, set, faceSize);
    }

    private native byte[] ApplyFaceCoordinates(int width, int height, int[] px, float[] f, int[] found);

    public double[] computeHomography(float[] origin, float[] update){
        try {
            // Each quad becomes four homogeneous rows [x, y, 1].
            Mat originMat = new Mat(4, 3, CvType.CV_64FC1);
            originMat.put(0, 0, origin[0], origin[1], 1);
            originMat.put(1, 0, origin[2], origin[3], 1);
            originMat.put(2, 0, origin[4], origin[5], 1);
            originMat.put(3, 0, origin[6], origin[7], 1);

            Mat updateMat = new Mat(4, 3, CvType.CV_64FC1);
            updateMat.put(0, 0, update[0], update[1], 1);
            updateMat.put(1, 0, update[2], update[3], 1);
            updateMat.put(2, 0, update[4], update[5], 1);
            updateMat.put(3, 0, update[6], update[7], 1);

            double bfMat[] = new double[9];
            Mat H = new Mat(3, 3, CvType.CV_64FC1);
            // H is zero-filled first; Core.solve overwrites it.
            H.put(0, 0, bfMat);

            // Flag 1 is DECOMP_SVD, which solves the overdetermined system originMat·H = updateMat
            // by least squares: four equations per column and three unknowns.
            Core.solve(originMat, updateMat, H, 1);

            double bfMat2[] = new double[9];
            // The nine results are read back in row-major order.
            H.get(0, 0, bfMat2);

            return bfMat2;
        }catch (UnsatisfiedLinkError e){
            return new double[] {1,0,0,0,1,0,0,0,1,0,0,0};
        }
    }

    public PointF[] trackFace(Bitmap bmpIn){
        try {

            int w = bmpIn.getWidth();
            int h = bmpIn.getHeight();

            int[] px = new int[w*h];
            bmpIn.getPixels(px, 0, w, 0, 0, w, h);

            // In both output arrays, slot 0 is a found flag and slots 1 to 8 hold four x,y corners
            // in pixels.
            float[] face = new float[9];
            faceSize = new int[2];
            float[] trackinng = new float[9];

            faceData = TrackFace(w, h, px, face, faceSize, trackinng);

            if (trackinng[0] != 0) {
                // Pixel coordinates are normalized by the bitmap size, e.g. x=320 on w=640 gives
                // 0.5.
                float sf_x = 1f / (float) w;
                float sf_y = 1f / (float) h;
                trackedPoints = new PointF[]{
                        new PointF(trackinng[1] * sf_x, trackinng[2] * sf_y),
                        new PointF(trackinng[3] * sf_x, trackinng[4] * sf_y),
                        new PointF(trackinng[5] * sf_x, trackinng[6] * sf_y),
                        new PointF(trackinng[7] * sf_x, trackinng[8] * sf_y)};
            }else{
                // Cleared so callers never read points from an earlier frame.
                trackedPoints = null;
            }

            // A detected face's four corners are returned normalized; trackedPoints above are
            // reported separately through the field.
            if (face[0] == 1f) {
                float sx = 1f / (float) w;
                float sy = 1f / (float) h;
                return new PointF[]{
                        new PointF(face[1] * sx, face[2] * sy),
                        new PointF(face[3] * sx, face[4] * sy),
                        new PointF(face[5] * sx, face[6] * sy),
                        new PointF(face[7] * sx, face[8] * sy) };
            }
            return null;
        }catch (Exception e){
            // Any exception returns null, and the fields may already hold this call's partial
            // results.
            return null;
        }
    }

    private native byte[] TrackFace(int width, int height, int[] px, float[] f, int[] found, float[] trackinng);
}
