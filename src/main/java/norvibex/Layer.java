/*
 * Base for positioned items on a 640x480 design canvas. Subclasses create their view in attachAt
 * after calling super, position it in updateLayout using scaleX and scaleY, and return it from
 * getView. The base versions hold no view, so detach and updateLayout do nothing and getView
 * returns null.
 */
package norvibex;

import android.view.View;
import android.widget.FrameLayout;

public class Layer {

    public float width;
    public float height;
    public float left;
    public float top;
    public float right;
    public float bottom;
    public float rotation = 0.0f;
    public String widthMode;
    public String heightMode;
    public String name;
    boolean visible = true;
    protected float scaleX = 1, scaleY = 1;

    public void detach() {
    }

    protected void updateLayout() {
    }

    /**
     * Appends above all existing children.
     */
    public void attach(FrameLayout rootLayout) {
        attachAt(rootLayout, rootLayout.getChildCount());
    }

    public void attachAt(FrameLayout rootLayout, int index) {
        // Detaching first lets a layer be attached again without leaving its old view behind. The
        // root must already be laid out; a zero-size root gives zero scale.
        detach();
        // layer coordinates are given for a 640x480 canvas
        scaleX = rootLayout.getWidth() / 640.0f;
        scaleY = rootLayout.getHeight() / 480.0f;
    }

    /**
     * INVISIBLE keeps the view's space in the layout; with no view yet, only the flag is stored.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;

        View v = getView();
        if (v != null) v.setVisibility(this.visible ? View.VISIBLE : View.INVISIBLE);
    }

    public View getView() {
        return null;
    }
}
