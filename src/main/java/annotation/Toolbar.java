/*
 * Floating, draggable toolbar that shows one of its child button groups at a time and snaps to the
 * nearest parent edge when dropped partly outside it. Dragging works as in TellWebcamView: the
 * intercept handler takes over once a move exceeds 10 pixels, and handleDrag shifts the margins.
 * On release, any overhang triggers dock. dock turns the toolbar into a vertical strip on the left
 * or right, or a horizontal strip along the top or bottom. It then lays out the buttons of every
 * group along that strip.
 */
package annotation;

import android.content.Context;
import android.support.percent.PercentFrameLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class Toolbar extends PercentFrameLayout{

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    void setup() {
    }

    float lastX = -1, lastY = -1;

    /**
     * x and y are relative to this moving view, so lastX and lastY stay fixed for the whole drag
     * and each move applies only the new motion.
     */
    void handleDrag(MotionEvent e) {
        float x = e.getX();
        float y = e.getY();

        MarginLayoutParams lp;

        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = (x - lastX);
                float dy = (y - lastY);
                lp = (MarginLayoutParams) getLayoutParams();
                lp.leftMargin += dx;
                lp.topMargin += dy;
                setLayoutParams(lp);
                break;
            case MotionEvent.ACTION_UP:
                lastX = lastY = -1;
                lp = (MarginLayoutParams) getLayoutParams();
                ViewGroup parent = (ViewGroup) getParent();

                Log.d("ASS", "LEFT " + lp.leftMargin);
                Log.d("ASS", "TOP " + lp.topMargin);
                Log.d("ASS", "W " + getWidth());
                Log.d("ASS", "H " + getHeight());
                Log.d("ASS", "PL " + parent.getLeft());
                Log.d("ASS", "PR " + parent.getRight());
                Log.d("ASS", "PT " + parent.getTop());
                Log.d("ASS", "PB " + parent.getBottom());

                // Docks only when some part overhangs the parent; a toolbar dropped fully inside
                // stays where it is.
                if (lp.leftMargin < 0 ||
                    (lp.leftMargin + getWidth() > parent.getWidth()) ||
                        lp.topMargin < 0 ||
                        lp.topMargin + getHeight() > parent.getHeight()) {
                    Log.d("ASS", "DOCK");
                    dock();
                }

                break;
        }
    }

    // Snaps the toolbar to the nearest parent edge and lays its buttons out along it
    public void dock() {

        // Reads lp.width and lp.height, so the layout params must hold exact pixel sizes, such as
        // those setToolbar copies from a group, rather than MATCH_PARENT or WRAP_CONTENT.
        MarginLayoutParams lp = (MarginLayoutParams) getLayoutParams();
        ViewGroup parent = (ViewGroup) getParent();
        float width = (float) lp.width;
        float height = (float) lp.height;

        // These are the distances to each parent edge, negative where the toolbar overhangs. If
        // the nearer side edge, m, is closer than the nearer top or bottom edge, q, the toolbar
        // docks to a side. Otherwise, including a tie, it docks to the top or bottom.
        float dl = lp.leftMargin;
        float dr = parent.getWidth() - (lp.leftMargin + width);
        float dt = lp.topMargin;
        float db = parent.getHeight() - (lp.topMargin + height);
        float m = Math.min(dl, dr);
        float q = Math.min(dt, db);
        float tagx=0, tagy=0;
        if (m < q) {
            float shortSide = Math.min(width, height);
            float longSide = Math.max(width, height);
            // The strip is centred on the old vertical centre and then clamped into the parent:
            // topMargin 300, height 100 and longSide 400 give 300 + 50 - 200 = 150.
            tagy = lp.topMargin;
            tagy += height / 2 - longSide / 2;
            tagy = Math.max(0, tagy);
            tagy = Math.min(parent.getHeight() - longSide, tagy);
            Log.d("ASS", "DL " + dl);
            Log.d("ASS", "DR " + dr);
            // Docking left keeps tagx at 0; a tie between dl and dr goes right.
            if (dl < dr) {
                Log.d("ASS", "Dock left");
            } else {
                tagx = parent.getWidth() - shortSide;
                Log.d("ASS", "Dock right");
            }
            lp.leftMargin = (int) tagx;
            lp.topMargin = (int) tagy;
            lp.width = (int) shortSide;
            lp.height = (int) longSide;
            setLayoutParams(lp);

            for (int i=0; i < getChildCount(); i++)  {
                ViewGroup hb = (ViewGroup) getChildAt(i);
                float w = hb.getLayoutParams().width;
                float h = hb.getLayoutParams().height;
                // bh is the first button's size as a fraction of the group's short side in the old
                // layout, and bw scales it to the new thickness. With shortSide 100 and an
                // 80-pixel button in a 100-pixel group, bw is 80 and mx is 10. mx both centres
                // each button across the strip and spaces the buttons apart, giving tops of 10,
                // 100 and 190.
                float bh = 0;
                if (w < h) {
                    bh = hb.getChildAt(0).getLayoutParams().width / w;
                } else {
                    bh = hb.getChildAt(0).getLayoutParams().height / h;
                }
                float bw = bh * shortSide;
                float mx = (shortSide - bw) / 2;
                float my = mx;
                Log.d("ASS", "MX " + mx);
                Log.d("ASS", "MY " + my);
                Log.d("ASS", "BH " + bw);

                MarginLayoutParams hblp = (MarginLayoutParams) hb.getLayoutParams();
                // The group keeps its own dimensions but is turned upright by swapping them.
                // Hidden groups are reoriented too, so setToolbar later shows them in the docked
                // direction.
                hblp.width = (int) Math.min(w, h);
                hblp.height = (int) Math.max(w, h);

                for (int k=0; k < hb.getChildCount(); k++) {
                    MarginLayoutParams b = (MarginLayoutParams) hb.getChildAt(k).getLayoutParams();
                    b.leftMargin = (int) mx;
                    b.topMargin = (int) ((bw + mx) * k + mx);
                    b.height = (int) (bw);
                    b.width = (int) (bw);
                }
            }
        } else {
            float shortSide = Math.min(width, height);
            float longSide = Math.max(width, height);
            // Same steps with the axes swapped: the strip is centred horizontally and docked to
            // the top, with tagy left at 0, or to the bottom.
            tagx = lp.leftMargin;
            tagx += width / 2 - longSide / 2;
            tagx = Math.max(0, tagx);
            tagx = Math.min(parent.getWidth() - longSide, tagx);


            Log.d("ASS", "DT " + dt);
            Log.d("ASS", "DB " + db);
            if (dt < db) {
                Log.d("ASS", "Dock top");
            } else {
                tagy = parent.getHeight() - shortSide;
                Log.d("ASS", "Dock bottom");
            }

            lp.leftMargin = (int) tagx;
            lp.topMargin = (int) tagy;
            lp.width = (int) longSide;
            lp.height = (int) shortSide;
            setLayoutParams(lp);

            for (int i=0; i < getChildCount(); i++)  {
                ViewGroup hb = (ViewGroup) getChildAt(i);
                float w = hb.getLayoutParams().width;
                float h = hb.getLayoutParams().height;
                float bh = 0;
                if (w < h) {
                    bh = hb.getChildAt(0).getLayoutParams().width / w;
                } else {
                    bh = hb.getChildAt(0).getLayoutParams().height / h;
                }
                float bw = bh * shortSide;
                float mx = (shortSide - bw) / 2;
                float my = mx;
                Log.d("ASS", "MX " + mx);
                Log.d("ASS", "MY " + my);
                MarginLayoutParams hblp = (MarginLayoutParams) hb.getLayoutParams();
                hblp.width = (int) Math.max(w, h);
                hblp.height = (int) Math.min(w, h);

                for (int k=0; k < hb.getChildCount(); k++) {
                    MarginLayoutParams b = (MarginLayoutParams) hb.getChildAt(k).getLayoutParams();
                    b.topMargin = (int) mx;
                    // Buttons run left to right, with mx as both the top inset and the gap between
                    // buttons.
                    b.leftMargin = (int) ((bw + mx) * k + mx);
                    b.height = (int) (bw);
                    b.width = (int) (bw);
                }
            }

        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_MOVE) {
            {
                // Same 10-pixel threshold as TellWebcamView: small movements stay with the
                // buttons, and larger ones become a drag of the toolbar.
                if (lastX < 0 || lastY < 0) {
                    lastX = e.getX();
                    lastY = e.getY();
                }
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
        handleDrag(e);
        return true;
    }

    /**
     * Hides every child, then shows the view with the given id and sizes the toolbar to that
     * view's layout size. When no view has that id, every child stays hidden and the size is
     * unchanged.
     */
    public  void setToolbar(int id) {
        for (int i=0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(View.GONE);
        }
        View v = findViewById(id);
        if (v!= null) {
            v.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams lp = getLayoutParams();
            lp.width = v.getLayoutParams().width;
            lp.height = v.getLayoutParams().height;
            Log.d("ASS", "Update frame " + lp.width +" " + lp.height);
            setLayoutParams(lp);
        }
    }
}
