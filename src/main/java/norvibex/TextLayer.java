/*
 * Shows a layer as a centered TextView. attachAt builds the view with the layer's colors, font and
 * text, converts the text to markup spans sized by the layer scale, adds it at the given index and
 * positions it through updateLayout. setText stores the text and refreshes the view when one
 * exists, so text set before attaching appears on the next attach.
 */
package norvibex;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.beltato.moooplus.MarkupTextView;
import com.beltato.moooplus.TypefaceCache;

public class TextLayer extends Layer {
    /**
     * Opaque orange is the default background until a caller changes it.
     */
    int backgroundColor = Color.argb(255, 255, 128,0);
    public int textColor = Color.WHITE;
    public int fontSize = 25;
    String text = "";
    TextView textView;

    @Override
    public void detach() {
        // The view reference is cleared even when the view had no parent.
        if (textView != null && textView.getParent() != null) {
            ((ViewGroup)textView.getParent()).removeView(textView);
        }
        textView = null;
    }

    @Override
    public void attachAt(FrameLayout layout, int index) {
        Log.d("ASS", "TextLayer loadView");

        super.attachAt(layout, index);

        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        Log.d("ASS", "DD = " + dm.densityDpi);
        Log.d("ASS", "DD = " + DisplayMetrics.DENSITY_DEFAULT);

        textView = new TextView(layout.getContext());
        // Removing font padding keeps the glyphs within the layer's scaled box.
        textView.setIncludeFontPadding(false);

        textView.setBackgroundColor(backgroundColor);
        textView.setTextColor(textColor);
        textView.setText(text);
        // fontSize is in 640x480 units scaled by the root height; 25 on a 960 px tall root gives
        // 50, which TextView treats as sp.
        textView.setTextSize(fontSize * scaleY);
        textView.setGravity(Gravity.CENTER);
        Typeface tf = TypefaceCache.loadTypeface(null, "fonts/Century Gothic.ttf");
        textView.setTypeface(tf);

        // The spannable built from the markup replaces the plain text set above, using the same
        // scaled size.
        if (text != null) {
            final Spannable s = MarkupTextView.buildSpannable(text, textColor, (int)(fontSize * scaleY));
            textView.setText(s);
        }

        Log.d("ASS", "Padding = " + textView.getPaddingTop());

        // The view is added before updateLayout, which needs the params that addView creates.
        layout.addView(textView, index);
        updateLayout();
    }

    public void setText(String text) {
        this.text = text;
        // Before attach, or after detach, only the field changes.
        if (textView != null && text != null) {
            final Spannable s = MarkupTextView.buildSpannable(text, this.textColor, (int)(fontSize * scaleY));
            textView.setText(s);
        }
    }

    @Override
    protected void updateLayout() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)textView.getLayoutParams();

        params.width = (int)(width * scaleX);
        params.height = (int)(height * scaleY);
        params.leftMargin = (int)(left * scaleX);
        params.topMargin = (int)(top * scaleY);

        // Stretch modes take the full parent size while the margins stay scaled.
        if (widthMode != null && widthMode.equals("stretch")) {
            params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        }

        if (heightMode != null && heightMode.equals("stretch")) {
            params.height = FrameLayout.LayoutParams.MATCH_PARENT;
        }

        textView.setLayoutParams(params);
    }

    @Override
    public View getView() {
        return textView;
    }
}
