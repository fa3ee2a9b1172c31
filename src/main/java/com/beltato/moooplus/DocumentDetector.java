/*
 * Uses a native tracker to find a four-corner face region in a bitmap, tints the extracted pixels
 * toward overlayColor and copies them into a new result bitmap. The constructor stores itself in a
 * static field that getInstance returns, so the most recently built detector is the one returned.
 * detect lets the tracker find the corners, and detectWithCorners takes corners from the caller.
 * Both update corners, detected and result, and buildQuad turns these into a Quad.
 */
package com.beltato.moooplus;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Log;

import java.nio.ByteBuffer;

public class DocumentDetector {
    public PointF[] corners;
    public PointF[] outline;
    public boolean detected;
    public Bitmap result;
    static DocumentDetector instance;
    NativeModule nativeModule;
    Bitmap source;
    /**
     * An ARGB int. Zero turns tinting off, and only its red, green and blue bytes are read.
     */
    public int overlayColor;
    public static DocumentDetector getInstance() {
        return instance;
    }
    public DocumentDetector(Activity context) {
        corners = new PointF[4];
        outline = new PointF[4];
        instance = this;
        nativeModule = new NativeModule(context);
        Log.i("NativeCV", nativeModule.initCV());
    }
    /**
     * Keeps the bitmap only for the length of this call, so the detector does not hold on to it
     * afterwards.
     */
    public void detect(Bitmap source) {
        this.source = source;
        detectFromSource();
        this.source = null;
    }
    /**
     * Reads the first eight values as four x,y pairs, in the same order that buildQuad later
     * assigns to corners. The array must hold at least eight floats.
     */
    public void detectWithCorners(Bitmap source,float[] corners) {
        float[] points = new float[8];
        for (int i=0;i<8;++i) {
            points[i] = corners[i];
        }
        nativeModule.applyFaceCoordinates(source,points);
        this.corners = new PointF[] {new PointF(points[0],points[1]),new PointF(points[2],points[3]),new PointF(points[4],points[5]),new PointF(points[6],points[7])};
        this.detected = true;
        byte[] faceData = nativeModule.faceData;
        applyTint(faceData);
        // A zero width or height leaves no pixels to copy. In that case a 99x99 blank bitmap is
        // made only if there is no earlier result; otherwise the previous result is kept.
        if(nativeModule.faceSize[0] == 0 ||
                nativeModule.faceSize[1] == 0) {
            if (result == null) {
                result = Bitmap.createBitmap(99, 99, Bitmap.Config.ARGB_8888);
            }
        } else {
            if (result != null) {
                result = null;
            }
            // copyPixelsFromBuffer needs at least width*height*4 bytes for ARGB_8888, so faceData
            // must match faceSize.
            result = Bitmap.createBitmap(nativeModule.faceSize[0], nativeModule.faceSize[1], Bitmap.Config.ARGB_8888);
            result.copyPixelsFromBuffer(ByteBuffer.wrap(faceData));
        }
    }

    /**
     * Changes the buffer in place, reading each 4-byte pixel as blue, green, red, alpha. The first
     * pass averages the colour over pixels whose alpha is above 0x40 (64), so faint edges do not
     * pull the average. The second pass adds channel offsets built from the overlay bytes minus
     * those averages. Each offset is scaled by the pixel's brightness relative to the average,
     * then multiplied by alpha and clamped to 0..255.
     */
    void applyTint(byte[] pixels) {
        if (pixels == null) {
            return;
        }
        if (overlayColor == 0) {
            return;
        }
        int totalPixels = 0;
        int totalRed = 0;
        int totalGreen = 0;
        int totalBlue = 0;
        // Steps by 4 and reads up to i+3, so the buffer length must be a multiple of 4.
        for (int i=0;i<pixels.length;i+=4) {
            int r = pixels[i+2];
            r &= 0xFF;
            int g = pixels[i+1];
            g &= 0xFF;
            int b = pixels[i+0];
            b &= 0xFF;
            int a = pixels[i+3];
            a &= 0xFF;
            if (a>0x40) {
                totalRed += r;
                totalGreen += g;
                totalBlue += b;
                totalPixels += 1;
            }
        }
        // If no pixel is opaque enough, the averages would divide by zero, so the buffer is left
        // untouched.
        if (totalPixels == 0) {
            return;
        }
        int avgRed = totalRed/totalPixels;
        int avgGreen = totalGreen/totalPixels;
        int avgBlue = totalBlue/totalPixels;

        int newRed = ((overlayColor>>16)&0xFF);
        int newGreen = ((overlayColor>>8)&0xFF);
        int newBlue = (overlayColor&0xFF);

        newRed -= avgBlue;
        newGreen -= avgGreen;
        newBlue -= avgRed;

        for (int i=0;i<pixels.length;i+=4) {
            int r = pixels[i+2];
            r &= 0xFF;
            int g = pixels[i+1];
            g &= 0xFF;
            int b = pixels[i+0];
            b &= 0xFF;
            int a = pixels[i+3];
            a &= 0xFF;
            if (a > 0) {
                // A pixel equal to the averages gets scale 1.0 and takes the full offsets; a pixel
                // at half the averages gets 0.5. A channel whose average is 0 adds 0 to the sum,
                // which is still divided by 3.
                float redScale = (avgRed==0)?0:(r*1.0f)/avgRed;
                float greenScale = (avgGreen==0)?0:(g*1.0f)/avgGreen;
                float blueScale = (avgBlue==0)?0:(b*1.0f)/avgBlue;
                float scale = (redScale+greenScale+blueScale)/3.0f;

                r = r+(int)(newBlue*scale);
                g = g+(int)(newGreen*scale);
                b = b+(int)(newRed*scale);

                // Scales each colour by alpha; for example 200 with alpha 128 becomes 200*128/255
                // = 100.
                r=r*a/255;
                g=g*a/255;
                b=b*a/255;

                // Clamping comes after the offsets and the alpha scaling, because either can push
                // a value outside the byte range before it is cast back.
                if (r < 0) {
                    r = 0;
                } else if (r > 255) {
                    r = 255;
                }
                if (g < 0) {
                    g = 0;
                } else if (g > 255) {
                    g = 255;
                }
                if (b < 0) {
                    b = 0;
                } else if (b > 255) {
                    b = 255;
                }
                pixels[i+2] = (byte)r;
                pixels[i+1] = (byte)g;
                pixels[i+0] = (byte)b;
            } else {
                // Fully transparent pixels are cleared
                pixels[i+3] = 0;
                pixels[i+2] = 0;
                pixels[i+1] = 0;
                pixels[i+0] = 0;
            }
        }
    }
    /**
     * A zero-width source marks nothing detected but leaves the previous result in place. A null
     * from the tracker clears result. If building or filling the bitmap throws, for example
     * because faceSize and faceData do not agree, detection is reported as failed.
     */
    void detectFromSource() {
        if (this.source.getWidth() == 0) {
            this.detected = false;
            return;
        }

        this.corners = nativeModule.trackFace(this.source);
        this.outline = nativeModule.trackedPoints;
        this.detected = (this.corners != null);
        if (this.detected == false) {
            this.result = null;
            return;
        }
        // The tint must be applied to faceData before it is copied, because the bitmap takes a
        // snapshot of the buffer.
        byte[] faceData = nativeModule.faceData;
        applyTint(faceData);

        if (this.result != null) {
            this.result = null;
        }
        try {
            this.result = Bitmap.createBitmap(nativeModule.faceSize[0], nativeModule.faceSize[1], Bitmap.Config.ARGB_8888);
            this.result.copyPixelsFromBuffer(ByteBuffer.wrap(faceData));
        } catch(Exception e) {
            this.detected = false;
            this.result = null;
        }
    }
    /**
     * The corner array is read in the order top-left, bottom-left, top-right, bottom-right. When
     * nothing was detected, the Quad keeps its unit-square defaults. The PointF objects are shared
     * by reference, not copied.
     */
    public Quad buildQuad() {
        Quad quad = new Quad();
        quad.detected = this.detected;
        if (quad.detected) {
            quad.topLeft = this.corners[0];
            quad.bottomLeft = this.corners[1];
            quad.topRight = this.corners[2];
            quad.bottomRight = this.corners[3];
        }
        return quad;
    }
}
