/*
 * Floating panel, clipped to an oval, that the user drags with one finger and resizes with a
 * two-finger pinch, both by rewriting its own margin layout params. The intercept handler lets
 * taps reach the children but takes over a gesture once the finger moves more than 10 pixels.
 * onTouchEvent then sends single-pointer events to handleDrag and two-pointer events to the scale
 * detector. lastX and lastY are shared by both handlers.
 */
package annotation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class TellWebcamView extends FrameLayout {

    /**
     * Captures the margins and size when a pinch begins and keeps them as floats, so int rounding
     * does not build up across scale steps.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        float width, height, top, left;
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
            width = lp.width;
            height = lp.height;
            left = lp.leftMargin;
            top = lp.topMargin;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            Log.d("ASS", "On scale = " + detector.getScaleFactor());
            float px = detector.getFocusX();
            float py = detector.getFocusY();
            float s = detector.getScaleFactor();

            // getScaleFactor is relative to the previous event, so the size is multiplied step by
            // step. A focus at px 100 with s 1.1 lands at 110 inside the scaled view, so left
            // drops by 10.
            width = (width * s);
            height = (height * s);

            // Keep the focus point fixed while scaling
            this.left -= (px*s - px);
            this.top -= (py*s - py);

            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
            lp.width = (int) width;
            lp.height = (int) height;
            lp.leftMargin = (int) left;
            lp.topMargin = (int) top;
            setLayoutParams(lp);

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }

    ScaleGestureDetector scaleDetector;

    public TellWebcamView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScaleDetector();
    }

    void initScaleDetector() {
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }

    public void setBounds(float left, float top, float width, float height) {
        ViewGroup.MarginLayoutParams lp = (MarginLayoutParams) getLayoutParams();
        ViewGroup parent = (ViewGroup) getParent();

        lp.leftMargin = (int)left;
        lp.topMargin = (int)top;
        lp.width = (int)width;
        lp.height = (int)height;

        setLayoutParams(lp);
    }

    float lastX = -1, lastY = -1;
    int maxPointers;

    /**
     * x and y are relative to this view, which moves at every step, so lastX and lastY stay fixed
     * for the whole drag. If the finger starts at 50, a reading of 58 shifts the view 8 pixels
     * right, and the finger then reads about 50 again.
     */
    void handleDrag(MotionEvent e) {
        float x = e.getX();
        float y = e.getY();

        ViewGroup.MarginLayoutParams lp;

        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = (x - lastX);
                float dy = (y - lastY);
                lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
                lp.leftMargin += dx;
                lp.topMargin += dy;
                setLayoutParams(lp);
                break;
            case MotionEvent.ACTION_UP:
                lastX = lastY = -1;
                lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
                ViewGroup parent = (ViewGroup) getParent();

                Log.d("ASS", "LEFT " + lp.leftMargin);
                Log.d("ASS", "TOP " + lp.topMargin);
                Log.d("ASS", "W " + getWidth());
                Log.d("ASS", "H " + getHeight());
                Log.d("ASS", "PL " + 0);
                Log.d("ASS", "PR " + parent.getWidth());
                Log.d("ASS", "PT " + 0);
                Log.d("ASS", "PB " + parent.getHeight());

                // Clamps the final position into the parent: a 200-pixel view in a 1000-pixel
                // parent ends with leftMargin between 0 and 800. The min runs last, so a view
                // wider than its parent ends at a negative margin.
                lp.leftMargin = Math.max(lp.leftMargin, 0);
                lp.leftMargin = Math.min(lp.leftMargin, parent.getWidth() - getWidth());
                lp.topMargin = Math.max(lp.topMargin, 0);
                lp.topMargin = Math.min(lp.topMargin, parent.getHeight() - getHeight());
                setLayoutParams(lp);

                break;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        Path path = new Path();
        // Radii of half the width and height turn the rounded rectangle into an oval inscribed in
        // the view; clipping before super.dispatchDraw limits the children's drawing to that oval.
        path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), getWidth() / 2, getHeight() / 2, Path.Direction.CW);
        canvas.clipPath(path);
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_MOVE) {
            {
                if (lastX < 0 || lastY < 0) {
                    lastX = e.getX();
                    lastY = e.getY();
                }
                // Only the first move records the reference point; once this returns true, the
                // rest of the gesture goes to onTouchEvent.
                if (Math.abs(e.getX() - lastX) > 10 ||
                        Math.abs(e.getY() - lastY) > 10) {
                    return true;
                }
            }
        } else {
            lastX = lastY = -1;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // maxPointers is the largest pointer count seen in this gesture, and events act only while
        // that many pointers are down. After a pinch, lifting one finger gives a count of 1
        // against a maximum of 2, so the remaining finger does not drag until ACTION_UP resets the
        // maximum.
        maxPointers = Math.max(maxPointers, e.getPointerCount());
        if (e.getPointerCount() == maxPointers) {
            if (e.getPointerCount() == 1) {
                handleDrag(e);
            } else if (e.getPointerCount() == 2) {
                scaleDetector.onTouchEvent(e);
            }
        }
        if (e.getAction() == MotionEvent.ACTION_UP) {
            maxPointers = 0;
        }
        return true;
    }
}
