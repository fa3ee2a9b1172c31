/*
 * Transparent overlay that turns touches into smoothed red ink strokes while annotating is on, and
 * declines touches otherwise. A touch down starts a new PathView in an inner full-size container.
 * Moves extend a Path through a Catmull-Rom spline. Lifting the finger finishes the stroke, then
 * fades it out or removes it. points, path and currentStroke exist only from startStroke to
 * endStroke, so the other two stroke calls need a start first. Each step also reports its
 * coordinates to an optional, weakly held listener.
 */
package annotation;

import android.content.Context;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Overlay view that listens to draw events and interprets them as top-level ink events
 */
public class AnnotationView extends FrameLayout {

    public interface AnnotationListener {
        void onStrokeStart(float x, float y);

        void onStrokeMove(float x, float y);

        void onStrokeEnd(float x, float y);
    }

    boolean annotating;
    /**
     * Held weakly, so the view does not keep the listener alive; callers must keep their own
     * reference or the callbacks silently stop.
     */
    WeakReference<AnnotationListener> delegate;
    PathView currentStroke;
    Path path;
    ArrayList<PointF> points;

    FrameLayout container;
    /**
     * When true, a finished stroke fades out over one second before its view is removed; otherwise
     * the view is removed as soon as the finger lifts.
     */
    public boolean fadeAfterStroke = true;

    public AnnotationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupContainer();
    }

    // Catmull-Rom interpolation through the last four points, appended to the path
    Path extendCurve(PointF p) {
        points.add(p);
        // Nothing is drawn until four points exist. With the start point plus three moves, i is 1
        // and the segment runs from points[1] to points[2], while points[3] only shapes its end
        // tangent, so the curve trails one point behind the finger.
        int i = points.size() - 3;
        if (i - 1 >= 0) {
            PointF p0 = points.get(i - 1);
            PointF p1 = points.get(i + 0);
            PointF p2 = points.get(i + 1);
            PointF p3 = points.get(i + 2);

            int n = 10;
            float t = 0;
            // Nine interpolated points at t = 0.1 to 0.9; t = 0 would give p1 again, and p2 is
            // appended exactly after the loop.
            for (int l=1; l < n; l++) {
                t += 1.0f / n;
                float t3 = t * t * t;
                float t2 = t * t;
                float x = .5f * (
                        2 * p1.x +
                                (-p0.x + p2.x) * t +
                                (2*p0.x - 5*p1.x + 4*p2.x - p3.x) * t2 +
                                (-p0.x + 3*p1.x - 3*p2.x + p3.x) * t3
                );
                float y = .5f * (
                        2 * p1.y +
                                (-p0.y + p2.y) * t +
                                (2*p0.y - 5*p1.y + 4*p2.y - p3.y) * t2 +
                                (-p0.y + 3*p1.y - 3*p2.y + p3.y) * t3
                );

                path.lineTo(x, y);
            }
            path.lineTo(p2.x, p2.y);

        }
        return path;
    }


    void setupContainer() {
        container = new FrameLayout(getContext());
        addView(container);
        container.getLayoutParams().width = FrameLayout.LayoutParams.MATCH_PARENT;
        container.getLayoutParams().height = FrameLayout.LayoutParams.MATCH_PARENT;
        annotating = false;
    }

    public void startStroke(float xPos, float yPos) {
        points = new ArrayList<>();
        points.add(new PointF(xPos, yPos));
        path = new Path();
        path.moveTo(xPos, yPos);
        currentStroke = new PathView(getContext());
        currentStroke.path = path;
        container.addView(currentStroke);
        currentStroke.getLayoutParams().width = FrameLayout.LayoutParams.MATCH_PARENT;
        currentStroke.getLayoutParams().height = FrameLayout.LayoutParams.MATCH_PARENT;
        if (delegate != null && delegate.get() != null) {
            delegate.get().onStrokeStart(xPos, yPos);
        }
    }

    boolean acceptsEvent(MotionEvent e) {
        return annotating;
    }

    public void clearAnnotations() {
        container.removeAllViews();
        currentStroke = null;
    }


    public void continueStroke(float xPos, float yPos) {
        currentStroke.path = extendCurve(new PointF(xPos, yPos));
        currentStroke.invalidate();

        if (delegate != null && delegate.get() != null) {
            delegate.get().onStrokeMove(xPos, yPos);
        }
    }

    public void toggleAnnotating() {
        annotating = !annotating;
    }


    public void endStroke(float xPos, float yPos) {
        // The end point is added here and again inside extendCurve, so p2 and p3 of the final
        // segment are equal and the curve reaches exactly where the finger lifted.
        points.add(new PointF(xPos, yPos));
        currentStroke.path = extendCurve(new PointF(xPos, yPos));
        currentStroke.invalidate();
        if (fadeAfterStroke) {
            currentStroke
                    .animate()
                    .alpha(0)
                    .setDuration(1000)
                    .withLayer()
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // The end action removes the container's first child, which is the
                            // earliest stroke still shown, rather than holding a reference to this
                            // view; with equal fade times that is normally this stroke.
                            if (container.getChildCount() > 0) {
                                container.removeView(container.getChildAt(0));
                            }
                        }
                    })
                            .start();
        } else{
            container.removeView(currentStroke);
        }
        points.clear();
        path = null;
        currentStroke = null;

        if (delegate != null && delegate.get() != null) {
            delegate.get().onStrokeEnd(xPos, yPos);
        }
    }

    public boolean isAnnotating() {
        return annotating;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {


        // Returning false while not annotating leaves the whole gesture to other views; returning
        // true on every accepted action keeps the move and up events coming here.
        if (!acceptsEvent(e)) {
            return false;
        }

        float xPos = e.getX();
        float yPos = e.getY();


        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            startStroke(xPos, yPos);
        } else if (e.getAction() == MotionEvent.ACTION_MOVE ) {
            continueStroke(xPos, yPos);
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            endStroke(xPos, yPos);
        }
        return true;
    }

    public void setDelegate(AnnotationListener delegate) {
        this.delegate = new WeakReference<>(delegate);
    }
}
