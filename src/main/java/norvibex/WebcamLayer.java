/*
 * Shows a bitmap as a layer, in an ImageView inside its own FrameLayout container. attachAt
 * inserts the container at the given index, sizes it with updateLayout, then adds an ImageView
 * that fills it; setBitmap pushes frames into that view while the layer is attached.
 */
package norvibex;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class WebcamLayer extends Layer {

    public String imagePath;
    private ImageView imageView;
    private FrameLayout container;

    @Override
    public void detach() {
        // Works whether or not the container has a parent, and drops both view references in every
        // case.
        if (this.container != null && this.container.getParent() != null) {
            ((ViewGroup)this.container.getParent()).removeView(this.container);
        }
        this.container = null;
        this.imageView = null;
    }

    /**
     * Ignored before attachAt and after detach, when no ImageView exists.
     */
    public void setBitmap(Bitmap bitmap) {
        if (this.imageView != null)
            this.imageView.setImageBitmap(bitmap);
    }

    @Override
    public void attachAt(FrameLayout layout, int index) {

        Log.d("ASS", "ImageLayer loadView");

        super.attachAt(layout, index);

        // Add container
        container = new FrameLayout(layout.getContext());
        // updateLayout reads the container's layout params, which exist only after this addView,
        // so the sizing step has to come next.
        layout.addView(container, index);

        // Update layout size and margins
        this.updateLayout();

        // Add imageView

        imageView = new ImageView(layout.getContext());
        // FIT_CENTER keeps the bitmap's aspect ratio inside the container, and color 0 leaves the
        // unused areas transparent.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setBackgroundColor(0);

        container.addView(imageView);

        // Add constraints
        imageView.getLayoutParams().width = FrameLayout.LayoutParams.MATCH_PARENT;
        imageView.getLayoutParams().height = FrameLayout.LayoutParams.MATCH_PARENT;

    }

    @Override
    protected void updateLayout() {

        // Size and margins are scaled from layout units, e.g. width 200 with scaleX 1.5 gives 300,
        // unless stretch sets MATCH_PARENT on that axis.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)container.getLayoutParams();

        params.width = (int)(width * scaleX);
        params.height = (int)(height * scaleY);
        params.leftMargin = (int)(left * scaleX);
        params.topMargin = (int)(top * scaleY);

        if (widthMode != null && widthMode.equals("stretch")) {
            params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        }

        if (heightMode != null && heightMode.equals("stretch")) {
            params.height = FrameLayout.LayoutParams.MATCH_PARENT;
        }

        container.setLayoutParams(params);
    }

    @Override
    public View getView() {
        return this.container;
    }

}
