/*
 * TextView that renders in bundled Century Gothic faces and sizes its text relative to screen
 * height. The constructors call applyFont, which sends the current style through setTypeface with
 * a null face and then re-sends the size through setTextSize. The static scaleTextSize holds the
 * scaling rule so other code can apply the same factor.
 */
package com.beltato.moooplus;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.TextView;

public class FontedTextView extends TextView {
    public FontedTextView(Context context) {
        super(context);
        applyFont();
    }

    public FontedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    /**
     * Each call scales whatever size is currently set, so running it twice applies the factor
     * twice.
     */
    public void applyFont() {
        int style = Typeface.NORMAL;
        if (this.getTypeface() != null) {
            style = this.getTypeface().getStyle();
        }
        this.setTypeface(null, style);
        float fontSize = this.getTextSize();
        float textSize = fontSize / getResources().getDisplayMetrics().scaledDensity;
        this.setTextSize(textSize);
    }
    /**
     * Scales by the system display height in dp over 800. For example, 2400 px at 480 dpi gives
     * 800 dp, leaving sizes unchanged, while 1600 px at 320 dpi gives 800 too.
     */
    public static float scaleTextSize(float size)  {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        float dp = metrics.heightPixels/(metrics.densityDpi / 160f);
        return (size * dp) / 800;
    }
    @Override
    public void setTextSize(float size) {
        float textSize = FontedTextView.scaleTextSize(size);
        super.setTextSize(textSize);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        Typeface typeface = null;
        if (tf == null) {
            // Unlike the Button and EditText variants, BOLD and ITALIC map to the bold file with
            // style reset.
            switch (style) {

                case Typeface.BOLD:
                case Typeface.ITALIC: {
                    typeface = TypefaceCache.loadTypeface(getContext(), "fonts/Century Gothic-Bold.ttf");
                    // With style NORMAL, TextView adds no synthetic bold or skew on top of the
                    // already bold font.
                    style = Typeface.NORMAL;
                    break;
                }
                case Typeface.NORMAL:
                default: {
                    typeface = TypefaceCache.loadTypeface(getContext(), "fonts/Century Gothic.ttf");
                    break;
                }
            }
        }
        // If the cache returns null, the null tf is passed on and TextView uses its default face.
        super.setTypeface(typeface == null?tf:typeface, style);
    }
}
