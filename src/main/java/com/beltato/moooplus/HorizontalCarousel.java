/*
 * Horizontal scroller that lays out itemCount fixed-width slots but holds child views only for
 * slots in the viewport. After the size fields and delegate are set, populate rebuilds the content
 * frame, sizes it, and adds views for slots currently on screen. onScrollChanged then removes
 * views for slots that leave, pushing them onto a stack, and adds views for slots that enter.
 * obtainView pops a spare view and hands it to the provider to rebind.
 */
package com.beltato.moooplus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.Space;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Stack;

public class HorizontalCarousel extends HorizontalScrollView {

    /**
     * Held weakly, so the caller must keep its own reference to the provider for it to stay
     * reachable.
     */
    public WeakReference<ItemViewProvider> delegate;
    /**
     * Views removed from the screen, waiting to be handed back to the provider.
     */
    Stack<View> recycled;
    /**
     * Slot index to the view now shown for it; null until populate runs.
     */
    Hashtable<Integer, View> visibleViews;
    public int itemCount;
    public int itemWidth;
    public int spacing;
    /**
     * The single child of the scroll view; slot views are placed in it by left margin.
     */
    private FrameLayout container;
    public HorizontalCarousel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns null when the slot is off screen or has no view yet.
     */
    public View getVisibleView(int viewID) {
        if (visibleViews.containsKey(viewID)) {
            return visibleViews.get(viewID);
        }
        return null;
    }
    /**
     * Must run before any scroll change, since onScrollChanged reads the maps it creates.
     */
    public void populate() {
        this.removeAllViews();

        recycled = new Stack<View>();
        visibleViews = new Hashtable<Integer, View>();

        container = new FrameLayout(this.getContext());
        this.addView(container);
        // Resize Container
        {
            Space space = new Space(this.getContext());
            container.addView(space);
            FrameLayout.LayoutParams space_lp = (FrameLayout.LayoutParams) space.getLayoutParams();
            // The spacer ends exactly at the container's right edge. For example, with itemWidth
            // 100, spacing 20 and 3 items it spans 360 to 460, so the scroll range covers every
            // slot.
            space_lp.leftMargin = (itemWidth + spacing) * itemCount;
            space_lp.width = itemWidth;
            space_lp.height = LayoutParams.MATCH_PARENT;

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) container.getLayoutParams();
            lp.width = itemWidth + (itemWidth + spacing) * itemCount;
            lp.height = LayoutParams.MATCH_PARENT;
        }
        // Display
        for (int i = 0; i < itemCount; i++) {
            // Slot positions start one itemWidth in. For example, with itemWidth 100 and spacing
            // 20, slot 2 sits at 100 + 120 × 2 = 340.
            int leftMargin = itemWidth + (itemWidth + spacing) * i;
            // Skips slots wholly left of the viewport; with scrollX 300, slot 2 (340 + 20 > 300)
            // is kept.
            if (leftMargin + spacing <= this.getScrollX()) {
                continue;
            }
            // Positions grow with i, so the first slot past the right edge ends the loop. Before
            // layout the width is 0, so nothing is added until the next scroll change.
            if (leftMargin >= this.getScrollX() + this.getWidth()) {
                break;
            }
            View item = obtainView(i);
            container.addView(item);
            {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) item.getLayoutParams();
                lp.leftMargin = leftMargin;
                lp.width = spacing;
                lp.height = LayoutParams.MATCH_PARENT;
            }
            visibleViews.put(Integer.valueOf(i), item);
        }
        this.requestLayout();
    }

    /**
     * Without a delegate it returns the popped view, or null when the stack is empty.
     */
    View obtainView(int it) {
        View view = null;
        if (recycled.size() > 0) {
            view = recycled.pop();
        }
        if (delegate != null) {
            return delegate.get().provideView(it, view, container);
        }
        return view;
    }
    /**
     * Scrolling to the origin fires onScrollChanged, which rebinds the slots visible at the start.
     */
    public void resetScroll() {
        setScrollX(0);
        setScrollY(0);
    }
    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        // Uses the same visibility test as populate, so the two agree on which slots hold views.
        for (int i = 0; i < itemCount; i++) {
            int leftMargin = itemWidth + (itemWidth + spacing) * i;
            boolean visible = true;
            if (leftMargin + spacing <= x) {
                visible = false;
            }
            if (leftMargin >= x + this.getWidth()) {
                visible = false;
            }
            // Removal runs first, so a view freed here can be reused by a slot later in the same
            // pass.
            if (visibleViews.containsKey(Integer.valueOf(i)) && !visible) {
                View view = visibleViews.get(Integer.valueOf(i));
                container.removeView(visibleViews.get(Integer.valueOf(i)));
                visibleViews.remove(Integer.valueOf(i));
                recycled.add(view);
            }
            if (!visibleViews.containsKey(Integer.valueOf(i)) && visible) {
                View item = obtainView(i);
                container.addView(item);
                {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)item.getLayoutParams();
                    lp.leftMargin = leftMargin;
                    lp.width = spacing;
                    lp.height = LayoutParams.MATCH_PARENT;
                }
                visibleViews.put(Integer.valueOf(i), item);
            }
        }
    }
    public interface ItemViewProvider {
        public View provideView(int itemIndex, View reusableView, ViewGroup parent);
    }
    public void setDelegate(ItemViewProvider pDelegate) {
        delegate = new WeakReference<ItemViewProvider>(pDelegate);
    }
}
