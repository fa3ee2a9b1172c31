/*
 * Holds a 3x3 float matrix, stored by rows, used as a 2D affine transform for Android points and
 * rectangles. A new matrix starts as identity. Callers set scale or translation entries directly
 * and chain transforms with multiply, which overwrites this matrix in place. mapPoint and mapRect
 * then apply only the top two rows, so the bottom row never affects mapped coordinates.
 */
package com.beltato.moooplus;

import android.graphics.PointF;
import android.graphics.RectF;

public class AffineMatrix {
    public float m00;
    public float m01;
    public float m02;
    public float m10;
    public float m11;
    public float m12;
    public float m20;
    public float m21;
    public float m22;

    public AffineMatrix() {
        this.setIdentity();
    }

    /**
     * Treats the point as (x, y, 1). With setScale(2, 2) and setTranslation(5, 0), the point (3,
     * 4) maps to (2*3+5, 2*4) = (11, 8).
     */
    public PointF mapPoint(PointF point) {
        float x = point.x;
        float y = point.y;
        float mappedX = m00*x + m01*y + m02;
        float mappedY = m10*x + m11*y + m12;
        return new PointF(mappedX,mappedY);
    }
    /**
     * Only the top-left and bottom-right corners are mapped and used as the new edges. The result
     * matches the mapped shape under scale and translation, but rotation or shear would move the
     * other two corners, which are never computed. A negative scale puts the mapped left edge to
     * the right of the mapped right edge.
     */
    public RectF mapRect(RectF rect) {
        float x = rect.left;
        float y = rect.top;
        float mappedX = m00*x + m01*y + m02;
        float mappedY = m10*x + m11*y + m12;
        x += rect.width();
        y += rect.height();

        float otherX = m00*x + m01*y + m02;
        float otherY = m10*x + m11*y + m12;
        return new RectF(mappedX,mappedY,otherX,otherY);
    }
    public void setIdentity() {
        m00 = 1.0f;
        m01 = 0;
        m02 = 0;
        m10 = 0;
        m11 = 1.0f;
        m12 = 0;
        m20 = 0;
        m21 = 0;
        m22 = 1.0f;
    }
    /**
     * Writes only the two translation entries and leaves scale alone, so setScale and
     * setTranslation can be called on the same matrix in either order.
     */
    public void setTranslation(float tx, float ty) {
        this.m02 = tx;
        this.m12 = ty;
    }
    /**
     * Computes b times this, with b on the left, so the combined transform applies this matrix
     * first and b second. All nine products go into locals before any write-back, because every
     * product reads the old entries of this matrix.
     */
    public void multiply(AffineMatrix b) {
        AffineMatrix a = this;

        float newM00 = b.m00*a.m00 + b.m01*a.m10 + b.m02*a.m20;
        float newM01 = b.m00*a.m01 + b.m01*a.m11 + b.m02*a.m21;
        float newM02 = b.m00*a.m02 + b.m01*a.m12 + b.m02*a.m22;

        float newM10 = b.m10*a.m00 + b.m11*a.m10 + b.m12*a.m20;
        float newM11 = b.m10*a.m01 + b.m11*a.m11 + b.m12*a.m21;
        float newM12 = b.m10*a.m02 + b.m11*a.m12 + b.m12*a.m22;

        float newM20 = b.m20*a.m00 + b.m21*a.m10 + b.m22*a.m20;
        float newM21 = b.m20*a.m01 + b.m21*a.m11 + b.m22*a.m21;
        float newM22 = b.m20*a.m02 + b.m21*a.m12 + b.m22*a.m22;

        a.m00 = newM00;
        a.m01 = newM01;
        a.m02 = newM02;
        a.m10 = newM10;
        a.m11 = newM11;
        a.m12 = newM12;
        a.m20 = newM20;
        a.m21 = newM21;
        a.m22 = newM22;
    }
    public void setScale(float x, float y) {
        this.m00 = x;
        this.m11 = y;
    }
}
