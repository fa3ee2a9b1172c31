// Stand-in for android.support.percent.PercentFrameLayout (Percent Support Library), not served by any registry here:
// a plain FrameLayout with the constructor annotation.Toolbar calls; the app uses no percent layout attributes.
package android.support.percent;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PercentFrameLayout extends FrameLayout {

    public PercentFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
