/*
 * Rectangular handle with a dashed outline, positioned by margins inside a FrameLayout. Its float
 * bounds are the source of truth: moveBy, scaleBy and setBounds change them, and applyLayout
 * copies them as truncated ints into the layout params, so repeated small moves keep their
 * fractions. A tap toggles the fill, and select marks the handle with a white outline until
 * resetStroke.
 */
package annotation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

public class HandleView extends View {

    WeakReference<AnnotationLayer> delegate;
    float width, height, left, top;
    int normalColor;
    boolean toggled;
    boolean active;
    GradientDrawable shape;
    public HandleView(Context context) {
        super(context);
        initShape();
    }

    void initShape() {
        active = false;
        normalColor = Color.argb(0xff, 0x80, 0x80, 0x80);
        toggled = false;
        shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(normalColor);
        shape.setStroke(5, Color.BLACK, 20, 10);
        setBackground(shape);
    }

    void moveBy(float dx, float dy) {
        left += dx;
        top += dy;
        applyLayout();
    }

    /**
     * Scales about the point (ox, oy): with ox 100, left 150 and sx 2, left becomes 200 and the
     * width doubles, so the point at ox stays where it was.
     */
    void scaleBy(float ox, float oy, float sx, float sy) {
        width *= sx;
        height *= sy;
        left = ox + (left - ox) * sx;
        top = oy + (top - oy) * sy;
        applyLayout();
    }

    protected void resetStroke() {
        shape.setStroke(5, Color.BLACK, 20, 10);
        active = false;
    }

    void setBounds(float newLeft, float newTop, float newWidth, float newHeight) {
        left = newLeft;
        top = newTop;
        width = newWidth;
        height = newHeight;
        applyLayout();
    }

    /**
     * The active flag makes repeat calls do nothing, so refreshBlocks on the owning layer runs
     * only once per selection.
     */
    protected void select() {
        if (active) {
            return;
        }
        if (delegate != null) {
            delegate.get().refreshBlocks();
        }
        shape.setStroke(5, Color.WHITE, 20, 10);

        active = true;
    }

    void applyLayout() {
        // Requires FrameLayout layout params, so the view must already have been added to a
        // FrameLayout.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        lp.width = (int) width;
        lp.height = (int) height;
        lp.leftMargin = (int) left;
        lp.topMargin = (int) top;
        setLayoutParams(lp);
    }


    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Taps are handled only while the layer's static touchEnabled flag is off. Returning true
        // on ACTION_DOWN makes this view the target of the gesture, so ACTION_UP arrives here even
        // after a drag.
        if (AnnotationLayer.touchEnabled) {
            return false;
        }
        if (e.getAction() == MotionEvent.ACTION_MOVE) {
            return false;
        }
        if (e.getAction() == MotionEvent.ACTION_UP) {
            toggled = !toggled;
            shape.setColor((toggled ? Color.TRANSPARENT : normalColor));
        }

        return true;
    }

    void setColor(int color) {
        normalColor = color;
        shape.setColor(color);
        toggled = false;
    }


    public void setDelegate(AnnotationLayer layer) {
        delegate = new WeakReference<AnnotationLayer>(layer);
    }
}
