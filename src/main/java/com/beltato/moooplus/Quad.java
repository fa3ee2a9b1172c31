/*
 * Four named corners with a time and a detection flag. A new Quad defaults to the unit square, so
 * its corners and bounds are defined even when nothing was detected.
 */
package com.beltato.moooplus;

import android.graphics.PointF;
import android.graphics.RectF;

public class Quad {
    public float time;
    public PointF topLeft;
    public PointF bottomLeft;
    public PointF topRight;
    public PointF bottomRight;
    public boolean detected;
    public Quad() {
        detected = false;
        time = 0;
        topLeft = new PointF(0,0);
        bottomLeft = new PointF(0,1);
        topRight = new PointF(1,0);
        bottomRight = new PointF(1,1);
    }
    /**
     * Keeps a running min and max over all four corners, so the box covers any shape or corner
     * order. The default unit square gives (0, 0, 1, 1).
     */
    public RectF bounds() {
        float minX = topLeft.x;
        float minY = topLeft.y;
        float maxX = topLeft.x;
        float maxY = topLeft.y;

        minX = Math.min(minX,bottomLeft.x);
        maxX = Math.max(maxX,bottomLeft.x);
        minY = Math.min(minY,bottomLeft.y);
        maxY = Math.max(maxY,bottomLeft.y);

        minX = Math.min(minX,topRight.x);
        maxX = Math.max(maxX,topRight.x);
        minY = Math.min(minY,topRight.y);
        maxY = Math.max(maxY,topRight.y);

        minX = Math.min(minX,bottomRight.x);
        maxX = Math.max(maxX,bottomRight.x);
        minY = Math.min(minY,bottomRight.y);
        maxY = Math.max(maxY,bottomRight.y);

        return new RectF(minX,minY,maxX,maxY);
    }
}
