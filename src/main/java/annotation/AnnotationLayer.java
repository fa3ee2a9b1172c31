/*
 * Keeps colored rectangles over a centred content area, converts them to and from a JSON array of
 * fractions of that area, and edits them with one- and two-finger gestures. fitContent must run
 * before loadBlocks or saveBlocks, because both read the contentSize and origin it sets. Touches
 * go through onTouchEvent to one of two detectors. A tap/drag detector adds a block on a tap or
 * moves the block under a dragged finger. A pinch detector resizes the block under the pinch
 * focus. Edits end in saveBlocks, which rebuilds blocks from the child views and asks the delegate
 * fragment to store them.
 */
package annotation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import fragments.TeachFragment;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnnotationLayer extends FrameLayout {
    
    /**
     * Static, so every layer shares it; when true, a confirmed single tap creates a block at the
     * tap point.
     */
    public static boolean addOnTapEnabled = false;
    
    /**
     * Static gate checked first in onTouchEvent; while it is false the layer returns false,
     * consumes no touch, and no gesture reaches the detectors.
     */
    public static boolean touchEnabled = false;

    /**
     * Held weakly, so the layer does not keep the fragment alive; addBlock, saveBlocks and
     * setFocus call get() on it and so need setDelegate to have run first.
     */
    WeakReference<TeachFragment> delegate;
    
    /**
     * Pixel size of the centred content rectangle set by fitContent; saved coordinates are
     * fractions of this size.
     */
    PointF contentSize;
    /**
     * Pixel offset of the content rectangle's top-left corner inside the layer.
     */
    PointF origin;
    
    GestureDetector gestureDetector;
    ScaleGestureDetector scaleDetector;
    
    /**
     * Highest pointer count seen in the current gesture; it is reset to 0 on ACTION_UP.
     */
    int maxPointers;
    
    /**
     * Zero-based; saveBlocks writes page+1 into each entry.
     */
    public int page;
    /**
     * Entries with page, left, top, width, height and color keys; loadBlocks reads this array and
     * saveBlocks replaces it.
     */
    public JSONArray blocks;

    public AnnotationLayer(Context context) {
        super(context);

        initDetectors();
    }
    
    public void setDelegate(TeachFragment d) {
        delegate = new WeakReference<TeachFragment>(d);
    }

    void initDetectors() {
        gestureDetector = new GestureDetector(getContext(), new GestureListener());
        // With long press off, a held finger fires no long-press callback and stays free to start
        // a drag.
        gestureDetector.setIsLongpressEnabled(false);

        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }
    
    /**
     * Creates a block centred on (x, y), colors it from the fragment's picker and selects it. Its
     * height is a quarter of the layer height, taken in integer pixels, and its width is 4/3 of
     * that. For a 600 px tall layer the block is 200 by 150, so a tap at (400, 300) gives a
     * top-left corner of (300, 225).
     */
    void addBlock(float x, float y) {
        Log.d("ASS", "Add block at " + x + ", " + y);
        
        HandleView block = new HandleView(getContext());
        
        addView(block);
        
        float height = getHeight() / 4; // a quarter of the view's height
        float width = height * 4.0f / 3.0f; // 4:3 ratio
        
        // center the block on the tapped point
        x -= width/2.0f;
        y -= height/2.0f;
        
        block.setBounds((int)x, (int)y, width, height);

        block.setDelegate(AnnotationLayer.this);
        
        block.setColor(delegate.get().getPickerColor());
        
        block.select();
    }
    
    /**
     * Scans the children in drawing order and keeps the last hit, so where blocks overlap the one
     * added latest wins; returns null when no frame holds the point. Coordinates are truncated to
     * int, and Rect.contains treats the right and bottom edges as outside.
     */
    HandleView blockAt(float x, float y) {
        HandleView r = null;

        for (int i = 0; i < getChildCount(); i++) {
            // Every child is cast to HandleView, so only HandleView children may be added to this
            // layer.
            HandleView block = (HandleView) getChildAt(i);

            Rect hitbox = new Rect();
            hitbox.left = block.getLeft();
            hitbox.top = block.getTop();
            hitbox.right = block.getRight();
            hitbox.bottom = block.getBottom();

            if (hitbox.contains((int) x, (int) y)) {
                r = block;
            }
        }
        
        return r;
    }
    
    /**
     * Rebuilds the children from blocks inside a Runnable passed to post, so it runs later on the
     * UI thread and reads contentSize and origin as they are then. Existing children are removed
     * first, and a null blocks becomes an empty array. A parse error ends the loop but keeps the
     * blocks already added.
     */
    public void loadBlocks() {
        Runnable job = new Runnable() {
            @Override
            public void run() {
                Log.d("ASS", "Load blocks");
                
                removeAllViews();
                
                try {
                    if(blocks == null)
                        blocks = new JSONArray();
                    
                    JSONArray jarray = blocks;
                    
                    for (int i = 0; i < jarray.length(); i++) {
                        JSONObject block = jarray.getJSONObject(i);
                        
                        float h = (float) block.getDouble("height");
                        float w = (float) block.getDouble("width");
                        
                        // Turns fractions into pixels: with contentSize (800, 600) and origin (0,
                        // 50), the values left 0.25, top 0.5, width 0.5 and height 0.25 give x
                        // 200, y 350, w 400 and h 150.
                        h = contentSize.y * h;
                        w = contentSize.x * w;
                        
                        float x = (float) block.getDouble("left");
                        float y = (float) block.getDouble("top");
                        
                        x = x * contentSize.x + origin.x;
                        y = y * contentSize.y + origin.y;
                        
                        // Sizes are tested after scaling, so this also skips every entry when
                        // contentSize is zero.
                        if(h == 0.0f || w == 0.0f)
                            continue;
                        
                        HandleView annotationBlock = new HandleView(getContext());
                        
                        addView(annotationBlock);
                        
                        annotationBlock.setBounds(x, y, w, h);
                        annotationBlock.setDelegate(AnnotationLayer.this);
                        // parseColor throws on a malformed string, and the catch below then ends
                        // the whole loop.
                        annotationBlock.setColor(Color.parseColor(block.getString("color")));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }                
            }            
        };
        
        post(job);
    }
    
    /**
     * Inverse of loadBlocks: each child's pixel frame becomes fractions of the content rectangle,
     * so the stored values still fit after a size change once fitContent runs again. The whole
     * array is rebuilt, replaces blocks, and is then passed on through the fragment's saveLocal.
     */
    public void saveBlocks() {
        Log.d("ASS", "Save blocks");
        
        JSONArray jarray = new JSONArray();
        
        for (int i = 0; i < getChildCount(); i++) {
            HandleView block = (HandleView) getChildAt(i);

            float x = (block.left - origin.x) / contentSize.x;
            float y = (block.top - origin.y) / contentSize.y;
            float width = block.width / contentSize.x;
            float height = block.height / contentSize.y;
            
            // Keeps only the low 24 bits, so alpha is dropped: opaque red 0xFFFF0000 becomes
            // "#FF0000".
            String colorHex = String.format("#%06X", (0xFFFFFF & block.normalColor));
            
            try {
                JSONObject blockJson = new JSONObject();
                // Stored one-based.
                blockJson.put("page", page+1);
                blockJson.put("left", x);
                blockJson.put("top", y);
                blockJson.put("width", width);
                blockJson.put("height", height);
                blockJson.put("color", colorHex);
                jarray.put(blockJson);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        
        blocks = jarray;
        
        delegate.get().saveLocal();
    }
    
    /**
     * Scales a width-by-height box to fit the layer, keeps its aspect ratio, and centres it. For a
     * 1000x600 layer and 800x600 content the ratios are 1.25 and 1.0. The smaller one wins, giving
     * contentSize (800, 600) and origin (100, 0). It reads the layer's current size, so the layer
     * must already be laid out.
     */
    public void fitContent(float width, float height) {
        
        float ratio1 = (float) getWidth() / width;
        float ratio2 = (float) getHeight() / height;
        
        ratio1 = Math.min(ratio1, ratio2);
        
        float w = width * ratio1;
        float h = height * ratio1;
        
        float x = (getWidth() - w) / 2.0f;
        float y = (getHeight() - h) / 2.0f;
        
        contentSize = new PointF(w, h);
        origin = new PointF(x, y);
        
        Log.d("ASS", "Content size = " + contentSize.toString());
        Log.d("ASS", "Content origin = " + origin.toString());
    }
    
    /**
     * Removes the first active child, then selects whichever child is now last and sends its color
     * to the picker; it saves even when no child was active.
     */
    public void removeSelected() {
        boolean removed = false;
        
        // The removed flag stops the loop right after a removal, since removing a child shifts the
        // later children down one index.
        for (int i = 0; i < getChildCount() && !removed; i++) {
            HandleView block = (HandleView) getChildAt(i);
            
            if(!block.active)
                continue;
            
            removeView(block);
            
            removed = true;
            
            if (getChildCount() > 0) {
                setFocus((HandleView) getChildAt(getChildCount() -1));
            }
        }

        saveBlocks();
    }
    
    /**
     * Asks every block to reset its stroke; nothing is saved.
     */
    public void refreshBlocks() {
        for (int i = 0; i < getChildCount(); i++) {
            HandleView block = (HandleView) getChildAt(i);
            block.resetStroke();
        }
    }
    
    /**
     * Passes an event to a detector only while the pointer count equals the highest count so far
     * in the gesture. So when a two-finger pinch drops to one finger, the remaining finger does
     * not start a drag. One pointer goes to the tap/drag detector and two go to the pinch
     * detector; three or more reach neither.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if(!touchEnabled)
            return false;
        
        maxPointers = Math.max(maxPointers, e.getPointerCount());
        
        if(e.getPointerCount() == maxPointers) {
            if(e.getPointerCount() == 1)
                gestureDetector.onTouchEvent(e);
            else if(e.getPointerCount() == 2)
                scaleDetector.onTouchEvent(e);
        }
        
        // getAction() equals ACTION_UP only when the last finger lifts, since other lifts report
        // ACTION_POINTER_UP. So this marks the end of the whole gesture: the count resets and the
        // blocks are saved. Returning true keeps the rest of the gesture's events coming here.
        if (e.getAction() == MotionEvent.ACTION_UP) {
            maxPointers = 0;
            saveBlocks();
        }
        
        return true;
    }
    
    /**
     * Recolors only the first active block, then saves.
     */
    public void setColor(int c) {
        for (int i = 0; i < getChildCount(); i++) {
            HandleView block = (HandleView) getChildAt(i);
            if(block.active) {
                block.setColor(c);
                break;
            }
        }
        
        saveBlocks();
    }
    
    /**
     * Selects the block and sends its normalColor to the fragment's picker, so the picker shows
     * the focused block's color.
     */
    void setFocus(HandleView block) {
        block.select();
        
        delegate.get().setPickerColor(block.normalColor);
    }

    /**
     * One-finger handling: onDown records the block under the finger, and later scroll events move
     * that same block.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        
        HandleView pressedBlock;

        @Override
        public boolean onDown(MotionEvent e) {
            // Recorded on every down, so a drag that starts on empty space moves nothing even if
            // it passes over a block.
            pressedBlock = blockAt(e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A confirmed single tap fires only after the double-tap window has passed; adding a
            // block also needs the static flag to be set.
            if(addOnTapEnabled) {
                
                addBlock(e.getX(), e.getY());
                
                saveBlocks();
            }
            
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The distances are the previous position minus the current one, so they are negated
            // to follow the finger: a finger moving 10 px right gives distanceX -10 and moveBy(10,
            // ...).
            if (e2.getAction() == MotionEvent.ACTION_MOVE) {
                if (pressedBlock != null) {
                    pressedBlock.moveBy(-distanceX, -distanceY);
                    setFocus(pressedBlock);
                }
            }
            return true;
        }
    }

    /**
     * Two-finger handling: the block under the pinch focus at the start is resized about that
     * starting focus.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        float lastFocusX, lastFocusY;
        HandleView focusedBlock;
        
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if(focusedBlock != null) {
                float dx = 1.0f, dy = 1.0f;
                // With spans of 300 horizontally and 120 vertically and a factor of 1.1, only the
                // width grows by 10%.
                float spanx = detector.getCurrentSpanX(), spany = detector.getCurrentSpanY();
                
                // scale only along the dominant pinch axis
                if (spanx > spany)
                    dx = detector.getScaleFactor();
                else
                    dy = detector.getScaleFactor();
                
                // The pivot stays at the focus saved in onScaleBegin, not at the moving focus.
                focusedBlock.scaleBy(lastFocusX, lastFocusY, dx, dy);
                
                setFocus(focusedBlock);
            }

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Null when the pinch starts away from every block; onScale then changes nothing.
            focusedBlock = blockAt(detector.getFocusX(), detector.getFocusY());

            lastFocusX = detector.getFocusX();
            lastFocusY = detector.getFocusY();
            return true;
        }
        
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Saves when the pinch ends; the final ACTION_UP in onTouchEvent saves once more.
            saveBlocks();
        }
    }
}
