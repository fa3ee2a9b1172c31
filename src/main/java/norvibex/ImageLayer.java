/*
 * Shows a layer as an ImageView inside the root FrameLayout. attachAt creates the view at a given
 * child index and fills it with a decoded bitmap over a background color. updateLayout then sizes
 * it from the base Layer's scaled coordinates. detach removes the view so the layer can be
 * attached again.
 */
package norvibex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class ImageLayer extends Layer {

    public int backgroundColor;
    private ImageView imageView;

    public String imagePath;

    @Override
    public void detach() {
        if (imageView != null) {
            ViewGroup vg = (ViewGroup) imageView.getParent();
            vg.removeView(imageView);
            imageView = null;
        }
    }

    @Override
    public void attachAt(FrameLayout rootLayout, int index) {
        Log.d("ASS", "ImageLayer loadView");
        // The base call detaches any earlier view and computes scaleX and scaleY from the root's
        // current size before the new view is made.
        super.attachAt(rootLayout, index);
        imageView = new ImageView(rootLayout.getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setBackgroundColor(backgroundColor);
        // The view is added before updateLayout because its FrameLayout params only exist after
        // addView.
        rootLayout.addView(imageView, index);

        if (imagePath != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            imageView.setImageBitmap(bitmap);
            if (imagePath.contains("circle")) {
            }
        }
        updateLayout();
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    protected void updateLayout() {
        // Coordinates are in 640x480 units. On a 1280x960 root, left 320 and width 160 become a
        // 640 px margin and a 320 px width.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imageView.getLayoutParams();
        params.width = (int) (width * scaleX);
        params.height = (int) (height * scaleY);
        params.leftMargin = (int) (left * scaleX);
        params.topMargin = (int) (top * scaleY);

        // A "stretch" mode replaces the scaled size with MATCH_PARENT, while the margins still
        // apply.
        if (widthMode != null && widthMode.equals("stretch")) params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        if (heightMode != null && heightMode.equals("stretch")) params.height = FrameLayout.LayoutParams.MATCH_PARENT;
        imageView.setLayoutParams(params);
    }

    @Override
    public View getView() {
        return imageView;
    }

}
