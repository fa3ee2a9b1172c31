package com.beltato.moooplus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.Space;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Stack;

public class VerticalTable extends ScrollView {
    Stack<View> recycledViews;
    /**
     * Maps each cell index to its attached view. It is created only in relayout, so scrolling
     * before the first relayout finds it null.
     */
    Hashtable<Integer,View> visibleViews;
    public int itemCount;
    public int itemWidth;
    public int itemHeight;
    public int columnCount;
    private FrameLayout container;
    public static interface CellFactory {
        View create(int cellIndex,View recycled,ViewGroup rootView);
    }
    /**
     * Held weakly, so the caller must keep its own reference to the factory; once the factory is
     * collected, get returns null.
     */
    public WeakReference<CellFactory> delegate;

    /**
     * Scans only the cells currently on screen and returns -1 for a view that is not attached.
     */
    public int indexOfView(View view) {
        for (Integer i : visibleViews.keySet()) {
            View other = visibleViews.get(i);
            if (other == view) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Pops a recycled view when one exists and hands it to the factory, which may reuse it or
     * return a new view. With no delegate set, the recycled view or null is returned as it is.
     */
    View obtainView(int cellIndex) {
        View recycledView = null;
        if (recycledViews.size()>0){
            recycledView = recycledViews.pop();
        }
        if (delegate != null) {
            recycledView = delegate.get().create(cellIndex,recycledView,container);
        }
        return recycledView;
    }

    public VerticalTable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void relayout() {
        try {
            this.removeAllViews();
            recycledViews = new Stack<>();
            visibleViews = new Hashtable<>();
            container = new FrameLayout(getContext());
            this.addView(container);
            Space filler = new Space(getContext());
            container.addView(filler);
            FrameLayout.LayoutParams fillerParams = (FrameLayout.LayoutParams) filler.getLayoutParams();
            // The row pitch is one margin plus the item height. The filler's top margin is the
            // pitch times the number of rows, and its own height adds one trailing margin.
            // Example: width 1000, 3 columns of width 300 and height 200 give a margin of 25 and a
            // pitch of 225. Seven items make 3 rows, so the top margin is 675 and the container
            // height is 700.
            int yMargin = getXMargin()+itemHeight;
            try {
                fillerParams.topMargin = yMargin * (int) Math.ceil(1.0 * itemCount / columnCount);
            }catch(Exception e){
                e.printStackTrace();
                return ;
            }
            fillerParams.height = getXMargin();
            fillerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) container.getLayoutParams();
            layoutParams.height = fillerParams.topMargin + fillerParams.height;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

            // Rows are visited top to bottom, with row r starting at margin + pitch*r. Cells above
            // the scroll position are skipped, and the loop stops at the first cell starting at or
            // below the bottom of the viewport, because every later cell lies lower still.
            for (int cell=0;cell<itemCount;++cell) {
                int columnIndex = cell%columnCount;
                int rowIndex = cell/columnCount;
                int y = getXMargin()+ (getXMargin()+itemHeight)*rowIndex;
                if (y+itemHeight >getScrollY()) {
                    if (y >= getScrollY()+getHeight()) {
                        break;
                    }
                    View item = obtainView(cell);
                    container.addView(item);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) item.getLayoutParams();
                    params.leftMargin = getXMargin() + ((itemWidth + getXMargin())*columnIndex);
                    params.topMargin = y;
                    params.width = itemWidth;
                    params.height = itemHeight;
                    visibleViews.put(cell,item);
                }
            }
            // Requests a layout pass so the margins and sizes set on the new children take effect.
            this.requestLayout();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Removes every child, including the filler, but leaves visibleViews and the recycle stack as
     * they are; relayout rebuilds all of them.
     */
    public void clearViews() {
        if (container != null) {
            container.removeAllViews();
        }
    }

    /**
     * Splits the leftover width evenly into columnCount+1 gaps: one on each side and one between
     * each pair of columns. Integer division truncates, and before the view has a width the result
     * can be negative.
     */
    int getXMargin() {
        return (getWidth() - (itemWidth*columnCount))/(columnCount+1);
    }

    /**
     * A cell counts as visible if any part of it overlaps the range from t to t plus the view
     * height. Cells are processed in index order, and a leaving cell is released before an
     * entering cell is filled. A view released earlier in the pass can therefore serve a later
     * cell in the same pass.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t,oldl, oldt);
        for (int cell=0;cell<itemCount;++cell) {
            int columnIndex = cell%columnCount;
            int rowIndex = cell/columnCount;
            int y = getXMargin()+ (getXMargin()+itemHeight)*rowIndex;
            boolean visible = true;
            if (y+itemHeight <= t) {
                visible = false;
            }
            if (y >= t+getHeight()) {
                visible = false;
            }
            if (visibleViews.containsKey(cell) && !visible) {
                View oldView = visibleViews.get(cell);
                container.removeView(visibleViews.get(cell));
                visibleViews.remove(cell);
                recycledViews.add(oldView);
            }
            if (!visibleViews.containsKey(cell) && visible) {
                View item = obtainView(cell);
                container.addView(item);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) item.getLayoutParams();
                params.leftMargin = getXMargin() + ((itemWidth + getXMargin())*columnIndex);
                params.topMargin = y;
                params.width = itemWidth;
                params.height = itemHeight;
                visibleViews.put(cell,item);
            }
        }
    }

    /**
     * Stores the factory weakly, so the table does not keep it alive.
     */
    public void setDelegate(CellFactory delegate) {
        this.delegate = new WeakReference<>(delegate);
    }
}
