/*
 * View that draws its assigned path, if there is one, as a 10-pixel red outline; the owner sets
 * path directly and calls invalidate after changing it, since nothing here watches the path for
 * edits.
 */
package annotation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public class PathView extends View {
    Paint paint;
    Path path;
    public PathView(Context context) {
        super(context);
        paint = new Paint();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (path != null) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.RED);
            paint.setStrokeWidth(10);
            canvas.drawPath(path, paint);
        }
    }
}
