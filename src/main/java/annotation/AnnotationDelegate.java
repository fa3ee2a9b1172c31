/*
 * Hosts movable text annotation blocks on top of content and stores them as JSON in the file named
 * by fileName. Touches are handled only while touchEnabled is set: one-finger events go to a
 * GestureDetector that selects, drags, edits or creates blocks, and two-finger events go to a
 * ScaleGestureDetector that resizes the block under the pinch. Block positions are converted using
 * origin and contentSize, so setContentSize must run after layout and before loadBlocks or
 * saveBlocks. Most edits end in saveBlocks, and the TellFragment set through setDelegate, held
 * weakly, supplies and receives the pen colour.
 */
package annotation;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import app.sync.FileSyncManager;

import com.beltato.moooplus.StorageUtils;

import fragments.TellFragment;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every child view is expected to be an AnnotationTextBlock, because the loops below cast each
 * child without checking its type.
 */
public class AnnotationDelegate extends FrameLayout {

    /**
     * Both flags are static, so they apply to every instance at once; while touchEnabled is false
     * onTouchEvent declines all events, and editMode decides whether a tap on empty space creates
     * a block.
     */
    public static boolean touchEnabled = false;
    public static boolean editMode = false;

    /**
     * Offset of the scaled content inside this view and its scaled size, both filled in by
     * setContentSize and handed to each block's JSON conversion in both directions.
     */
    PointF origin;
    PointF contentSize;

    GestureDetector gestureDetector;
    ScaleGestureDetector scaleDetector;
    WeakReference<TellFragment> delegate;
    public String fileName;

    public AnnotationDelegate(Context context) {
        super(context);
        setup();
    }

    void setup() {
        setFocusable(true);
        setFocusableInTouchMode(true);
        gestureDetector = new GestureDetector(getContext(), new GestureListener());
        // With long press off, holding a finger still before dragging does not become a long
        // press, which would stop the detector from delivering onScroll for the drag.
        gestureDetector.setIsLongpressEnabled(false);
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }

    void addBlock(float x, float y) {

        Log.d("ASS", "Add block at " + x + ", " + y);

        AnnotationTextBlock block = new AnnotationTextBlock(getContext());
        addView(block);

        // getHeight() is an int, so the division by 4 is whole-number; for a height of 800 and a
        // tap at (500, 400), bheight is 200, bwidth is about 266.7 and the block's corner lands at
        // (366, 300), centred on the tap.
        float bheight = getHeight() / 4;
        float bwidth = bheight * 4 / 3;
        block.setBounds((int)(x - bwidth / 2), (int)(y - bheight / 2), bwidth, bheight);
        block.setDelegate(this);
        // Needs setDelegate to have been called, since the new block takes the fragment's current
        // pen colour as its background.
        block.setBackColor(delegate.get().getPenColor());
        block.highlight();
    }

    /**
     * Checks every child, so where blocks overlap the last match wins, which is the one added
     * latest and drawn on top.
     */
    AnnotationTextBlock blockAt(float x, float y) {

        AnnotationTextBlock ret = null;
        for (int i = 0; i < getChildCount(); i++) {
            AnnotationTextBlock block = (AnnotationTextBlock) getChildAt(i);
            Rect r = new Rect(block.getLeft(), block.getTop(), block.getRight(), block.getBottom());
            if (r.contains((int) x, (int) y)) {
                ret = block;
            }
        }

        return ret;
    }

    public void loadBlocks() {
        // Posting moves the work onto the view's message queue instead of doing it during the
        // call, so it happens after work already queued there.
        post(new Runnable() {
            @Override
            public void run() {
                Log.d("ASS", "Load blocks");
                // Clearing first keeps a reload from duplicating blocks; if the file has no text
                // the view is simply left empty.
                removeAllViews();
                try {
                    String text = StorageUtils.readText(fileName);
                    Log.d("ASS", "Loading = " + text);
                    if (text == null) {
                        return;
                    }
                    JSONObject root = new JSONObject(text);
                    JSONArray arr = root.getJSONArray("items");

                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject json = arr.getJSONObject(i);
                        AnnotationTextBlock block = new AnnotationTextBlock(getContext());
                        addView(block);
                        // Font size scales with the view's height against a 768-pixel reference,
                        // so a height of 1536 gives 40 and 384 gives 10.
                        float fontSize = 20 * getHeight() / 768.0f;
                        block.setTextSize(fontSize);
                        // A block whose JSON cannot be applied is taken out again; only blocks
                        // that load get this view as their delegate.
                        if (!block.fromJson(json, origin, contentSize)) {
                            removeView(block);
                        } else {
                            block.setDelegate(AnnotationDelegate.this);
                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    public void saveBlocks() {
        Log.d("ASS", "Save blocks");
        // Blocks are written in child order under the key items, the same key loadBlocks reads.
        JSONObject root = new JSONObject();

        try {
            JSONArray arr = new JSONArray();
            for (int i = 0; i < getChildCount(); i++) {
                JSONObject json = ((AnnotationTextBlock) getChildAt(i)).toJson(origin, contentSize);
                arr.put(json);
            }
            root.put("items", arr);
        } catch (Exception ex) {
            ex.printStackTrace();
            // On any conversion error nothing is written, so the file keeps its previous contents.
            return;
        }

        Log.d("ASS","Saving " + root.toString());
        StorageUtils.writeText(root.toString(), fileName);
        // After writing, the file is registered with the sync manager's date index.
        FileSyncManager.updateDateIndex(fileName);
    }

    public void setContentSize(float w, float h) {

        // Fits content of size w by h inside the view keeping its aspect ratio and centres it; for
        // a 1000x800 view and 400x400 content the factor is min(2.5, 2) = 2, giving an 800x800
        // area at origin (100, 0).
        float scaleFactor = Math.min(getWidth() / w, getHeight() / h);
        float realWidth = w * scaleFactor;
        float realHeight = h * scaleFactor;

        float dx = (getWidth() - realWidth) / 2;
        float dy = (getHeight() - realHeight) / 2;

        contentSize = new PointF(realWidth, realHeight);
        origin = new PointF(dx, dy);
        Log.d("ASS","Content size = " + contentSize.toString());
        Log.d("ASS","Content origin = " + origin.toString());
    }

    public void removeSelected() {
        // Only the first block with its editing flag set is removed, and focus then moves to the
        // last remaining child.
        for (int i = 0; i < getChildCount(); i++) {
            AnnotationTextBlock block = (AnnotationTextBlock) getChildAt(i);
            if (block.editing) {
                removeView(block);
                if (getChildCount() > 0) {
                    setFocus((AnnotationTextBlock)getChildAt(getChildCount() - 1));
                }
                break;
            }
        }
        // Saves even when no block was editing, so the file is rewritten either way.
        saveBlocks();
    }

    /**
     * Like the colour and text-size setters below, this touches only the first child with its
     * editing flag set and then always saves.
     */
    public void toggleBoldSelected() {
        for (int i = 0; i < getChildCount(); i++) {
            AnnotationTextBlock block = (AnnotationTextBlock) getChildAt(i);
            if (block.editing) {
                block.toggleBold();
                break;
            }
        }
        saveBlocks();
    }

    public void finishAll() {
        // Calls stopEditing on every block, not only the one being edited.
        for (int i = 0; i < getChildCount(); i++) {
            AnnotationTextBlock block = (AnnotationTextBlock) getChildAt(i);
            block.stopEditing();
        }
    }

    // Highest number of pointers seen during the current gesture.
    int pointerCount = 0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (!touchEnabled) {
            return false;
        }

        // Events are forwarded only while the current pointer count equals the highest seen in
        // this gesture; once a second finger has touched down, the leftover one-finger events
        // after it lifts are not passed on, so a pinch does not end in a drag.
        pointerCount = Math.max(pointerCount, event.getPointerCount());

        if (event.getPointerCount() == pointerCount) {
            if (event.getPointerCount() == 1) {
                gestureDetector.onTouchEvent(event);
            } else if (event.getPointerCount() == 2){
                scaleDetector.onTouchEvent(event);
            }
        }

        // ACTION_UP ends the gesture: the pointer maximum is reset for the next touch and the
        // blocks are saved.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            pointerCount = 0;
            saveBlocks();
        }

        // Returning true while touch is enabled keeps the rest of the gesture coming to this view.
        return true;
    }

    public void setBackColor(int color) {
        for (int i = 0; i < getChildCount(); i++) {
            AnnotationTextBlock block = (AnnotationTextBlock) getChildAt(i);
            if (block.editing) {
                block.setBackColor(color);
                break;
            }
        }
        saveBlocks();
    }

    public void setDelegate(TellFragment f) {
        delegate = new WeakReference<TellFragment>(f);
    }

    /**
     * Highlights the block and pushes its background colour back to the fragment as the pen
     * colour, so the colour control follows the selection.
     */
    void setFocus(AnnotationTextBlock block) {
        block.highlight();
        delegate.get().setPenColor(block.backColor);
    }

    public void setForeColor(int color) {
        for (int i = 0; i < getChildCount(); i++) {
            AnnotationTextBlock block = (AnnotationTextBlock) getChildAt(i);
            if (block.editing) {
                block.setForeColor(color);
                break;
            }
        }
        saveBlocks();
    }

    public void setRelativeTextSize(float factor) {
        for (int i = 0; i < getChildCount(); i++) {
            AnnotationTextBlock block = (AnnotationTextBlock) getChildAt(i);
            if (block.editing) {
                block.setRelativeTextSize(factor);
                break;
            }
        }
        saveBlocks();
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * Block under the pinch's focus when scaling began, and that focus point; all later scale
         * steps use these values, not the moving focus.
         */
        AnnotationTextBlock target;
        float focusX;
        float focusY;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            if (target != null) {

                float sx = 1;
                float sy = 1;
                // Only one axis scales per step, the one with the wider finger span; with span X
                // 300, span Y 100 and factor 1.1, sx becomes 1.1 and sy stays 1.
                if (detector.getCurrentSpanX() > detector.getCurrentSpanY()) {
                    sx = detector.getScaleFactor();
                } else {
                    sy = detector.getScaleFactor();
                }
                target.scale(focusX, focusY, sx, sy);
                Log.d("Gesture", "Scale = " + sx + ", " + sy);

                setFocus(target);
            }

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            target = blockAt(detector.getFocusX(), detector.getFocusY());
            focusX = detector.getFocusX();
            focusY = detector.getFocusY();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Saves when the pinch ends; onTouchEvent saves again on the final ACTION_UP.
            saveBlocks();
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        AnnotationTextBlock target;

        @Override
        public boolean onDown(MotionEvent event) {
            Log.d("Gesture", "Down at " +event.getX() + ", " + event.getY());
            // The block under the first touch is remembered here and moved by every later scroll
            // of the same gesture, even after the finger leaves it.
            target = blockAt(event.getX(), event.getY());
            return true;
        }

        @Override
        public boolean onScroll (MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (e2.getAction() == MotionEvent.ACTION_MOVE) {
                Log.d("Gesture", "Dx = " + distanceX + ", Dy = " + distanceY);
                if (target != null) {
                    // onScroll distances are the previous position minus the current one, so they
                    // are negated to move the block with the finger.
                    target.translate(-distanceX, -distanceY);
                    setFocus(target);
                }
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

           // Tapping a block starts editing it; tapping empty space adds a block there only in
           // edit mode, and only that case saves straight away.
           AnnotationTextBlock block = blockAt(e.getX(), e.getY());
            if (block != null) {
                block.startEditing();
            } else if (editMode) {
                addBlock(e.getX(), e.getY());
                saveBlocks();
            }

            return true;
        }
    }
}
