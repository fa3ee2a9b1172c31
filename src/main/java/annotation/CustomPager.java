/*
 * ViewPager whose paging can be switched off. While touchEnabled is false, both the intercept and
 * touch handlers return false, so the pager neither takes gestures from its pages nor scrolls
 * itself. It starts enabled, and setTouchEnabled can flip it at any time.
 */
package annotation;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomPager extends ViewPager {
    boolean touchEnabled;

    public CustomPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchEnabled = true;
        setup();
    }

    void setup() {
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (touchEnabled) {
            return super.onInterceptTouchEvent(e);
        } else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (touchEnabled) {
            return super.onTouchEvent(e);
        } else {
            return false;
        }
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }
}
