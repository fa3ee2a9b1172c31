/*
 * Builds an HSV-style color picker in code: a square where a base hue is washed toward white
 * across X and toward black down Y, a vertical hue bar with a slider, and a swatch showing the
 * current pick. Touching the hue bar runs pickHue, which paints the square's base layer and the
 * swatch and stores the color. Touching the square reads that base color back from colorView and
 * mixes it with the touch position. setColor maps any color to a hue position and routes it
 * through pickHue, then restores the exact color it was given. Both touch paths report to a weakly
 * held listener; setColor does not.
 */
package norvibex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.ETLlearning.ETLPlays.R;
import com.beltato.moooplus.FontedTextView;

import java.lang.ref.WeakReference;

public class ColorPicker extends LinearLayout {


    /**
     * Callback for user-driven changes only; it receives the picker and the new opaque ARGB color.
     */
    public interface OnColorChangedListener {
        void onColorChanged(ColorPicker picker, int color);
    }

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The whole view tree is created here, so the view fields are set once the constructor
        // returns.
        buildLayout(context);
    }

    // Maps a position on the hue bar (0..1) to a fully saturated color; black if out of range.
    int pickHue(float hue) {
        float r = 0.0f, g = 0.0f, b = 0.0f;
        // The 0..1 bar is split into six equal segments. Each one ramps one channel up or down
        // while the others stay fixed: red to yellow, yellow to green, green to cyan, cyan to
        // blue, blue to magenta, then magenta back to red.
        for (int i = 0; i < 6; i++) {
            float min = i * 0.16666667f;
            float max = min + 0.16666667f;
            // The last segment ends at exactly 1.0 so the bottom of the bar still matches despite
            // the rounded one-sixth constant.
            if (i == 5) {
                max = 1.0f;
            }
            // Bounds are inclusive and the loop breaks on the first hit, so a value on a boundary
            // goes to the lower segment. A value outside 0..1 matches none and leaves r, g and b
            // at 0.
            if (hue >= min && hue <= max) {
                // w is the position inside the segment. For example, hue 0.25 lands in segment 1
                // with w about 0.5, giving r about 0.5 and g 1, which becomes (127, 255, 0) after
                // truncation.
                float w = (hue - min) / (max - min);
                r = g = b = 0.0f;
                if (i == 0) {
                    r = 1.0f;
                    g = w;
                }
                if (i == 1) {
                    r = 1.0f - w;
                    g = 1.0f;
                }
                if (i == 2) {
                    g = 1.0f;
                    b = w;
                }
                if (i == 3) {
                    g = 1.0f - w;
                    b = 1.0f;
                }
                if (i == 4) {
                    b = 1.0f;
                    r = w;
                }
                if (i == 5) {
                    b = 1.0f - w;
                    r = 1.0f;
                }
                break;
            }
        }

        int colorHue = Color.argb(255, (int)(r * 255), (int)(g * 255), (int)(b * 255));

        // colorView keeps the pure hue because the square's touch handler reads its background
        // back as the base color.
        colorView.setBackgroundColor(colorHue);
        selectedPreview.setImageDrawable(new ColorDrawable(colorHue));
        color = colorHue;

        final float xHue = hue;
        // Posted so the bar has been laid out and getHeight is real. The slider moves down by the
        // same fraction of the bar height, e.g. 0.5 on a 400 px bar gives 200 px.
        hueBar.post(new Runnable() {
            @Override
            public void run() {
                slider.setTranslationY(xHue  * hueBar.getHeight());
            }
        });

        return colorHue;
    }

    /**
     * Lowest layer of the square; its background holds the current pure hue.
     */
    FrameLayout saturationArea;
    View colorView;
    FrameLayout hueBar;
    ImageView slider;
    ImageView selectedPreview;


    /**
     * Weights set the proportions. The root's sum of 150 with one child of 130 leaves the rest
     * empty. The 230-wide row splits into 200 for the square column, 5 for a gap and 15 for the
     * hue bar. The column's 130 splits into 100 for the square, 5 for a gap and 25 for the swatch
     * row.
     */
    void buildLayout(Context context) {
        setOrientation(VERTICAL);
        setWeightSum(150);
        setGravity(Gravity.CENTER);
        setBackgroundResource(R.drawable.border_white_c0909090_1dp);

        LinearLayout lv = new LinearLayout(context);
        lv.setWeightSum(230);
        lv.setGravity(Gravity.CENTER);
        lv.setOrientation(HORIZONTAL);
        addView(lv);

        // Each child's params are cast from the ones addView created and edited in place, so a
        // child must be added before its params are read.
        LayoutParams ll = (LayoutParams) lv.getLayoutParams();
        ll.width = LayoutParams.MATCH_PARENT;
        ll.height = 0;
        ll.weight = 130;

        LinearLayout lca = new LinearLayout(context);
        lca.setOrientation(VERTICAL);
        lca.setWeightSum(130);
        lv.addView(lca);

        ll = (LayoutParams) lca.getLayoutParams();
        ll.width = 0;
        ll.height = LayoutParams.MATCH_PARENT;
        ll.weight = 200;


        saturationArea = new FrameLayout(context);
        saturationArea.setBackgroundColor(Color.WHITE);
        saturationArea.setPadding(1, 1, 1, 1);
        lca.addView(saturationArea);

        ll = (LayoutParams) saturationArea.getLayoutParams();
        ll.width = LayoutParams.MATCH_PARENT;
        ll.height = 0;
        ll.weight = 100;

        colorView = new View(context);
        saturationArea.addView(colorView);

        FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams) colorView.getLayoutParams();
        fl.width = FrameLayout.LayoutParams.MATCH_PARENT;
        fl.height = FrameLayout.LayoutParams.MATCH_PARENT;

        // Stacked above colorView in the FrameLayout, this white-to-transparent overlay lightens
        // the hue toward white at the left edge, matching the s mix in the square's touch handler.
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        gd.setColors(new int[]{
                Color.WHITE,
                Color.TRANSPARENT
        });
        ImageView saturation = new ImageView(context);
        saturation.setBackground(gd);
        saturationArea.addView(saturation);

        fl = (FrameLayout.LayoutParams) saturation.getLayoutParams();
        fl.width = FrameLayout.LayoutParams.MATCH_PARENT;
        fl.height = FrameLayout.LayoutParams.MATCH_PARENT;

        // This transparent-to-black overlay goes on top and darkens toward the bottom, matching
        // the v factor in the touch handler.
        GradientDrawable valueDrawable = new GradientDrawable();
        valueDrawable.setShape(GradientDrawable.RECTANGLE);
        valueDrawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        valueDrawable.setColors(new int[]{
                Color.TRANSPARENT,
                Color.BLACK
        });
        ImageView value = new ImageView(context);
        value.setBackground(valueDrawable);
        saturationArea.addView(value);

        fl = (FrameLayout.LayoutParams) saturation.getLayoutParams();
        fl.width = FrameLayout.LayoutParams.MATCH_PARENT;
        fl.height = FrameLayout.LayoutParams.MATCH_PARENT;

        // Vertical gap between the square and the swatch row.
        Space spaceXHueCopy = new Space(context);
        lca.addView(spaceXHueCopy);

        ll = (LayoutParams) spaceXHueCopy.getLayoutParams();
        ll.width = LayoutParams.MATCH_PARENT;
        ll.height = 0;
        ll.weight = 5;

        LinearLayout lch = new LinearLayout(context);
        lch.setOrientation(HORIZONTAL);
        lch.setWeightSum(2);
        lca.addView(lch);

        ll = (LayoutParams) lch.getLayoutParams();
        ll.width = LayoutParams.MATCH_PARENT;
        ll.height = 0;
        ll.weight = 25;

        TextView selectedText = new FontedTextView(context);
        selectedText.setText("Selected Color");
        selectedText.setTextColor(Color.WHITE);
        selectedText.setTextSize(20);
        selectedText.setGravity(Gravity.CENTER);
        lch.addView(selectedText);
        ll = (LayoutParams) selectedText.getLayoutParams();
        ll.width = 0;
        ll.height = LayoutParams.MATCH_PARENT;
        ll.weight = 1;

        // The 1 px padding over a white background gives the swatch a white border around its
        // ColorDrawable image.
        selectedPreview = new ImageView(context);
        selectedPreview.setPadding(1, 1, 1, 1);
        selectedPreview.setBackgroundColor(Color.WHITE);
        lch.addView(selectedPreview);
        ll = (LayoutParams) selectedPreview.getLayoutParams();
        ll.width = 0;
        ll.height = LayoutParams.MATCH_PARENT;
        ll.weight = 1;

        Space spaceXHue = new Space(context);
        lv.addView(spaceXHue);

        ll = (LayoutParams) spaceXHue.getLayoutParams();
        ll.width = 0;
        ll.height = LayoutParams.MATCH_PARENT;
        ll.weight = 5;

        hueBar = new FrameLayout(context);
        hueBar.setPadding(1, 1, 1, 1);
        hueBar.setBackgroundColor(Color.WHITE);
        lv.addView(hueBar);

        ll = (LayoutParams) hueBar.getLayoutParams();
        ll.width = 0;
        ll.height = LayoutParams.MATCH_PARENT;
        ll.weight = 15;

        ImageView hue = new ImageView(context);
        hue.setImageResource(R.drawable.color_rgb);
        hue.setScaleType(ImageView.ScaleType.FIT_XY);
        hueBar.addView(hue);

        fl = (FrameLayout.LayoutParams) hue.getLayoutParams();
        fl.width = FrameLayout.LayoutParams.MATCH_PARENT;
        fl.height = FrameLayout.LayoutParams.MATCH_PARENT;

        slider = new ImageView(context);
        slider.setImageResource(R.drawable.color_slider);
        hueBar.addView(slider);

        // Sizing waits for layout. The slider spans the bar width, its height is width / 2.125,
        // and a top margin of minus half its height puts the slider's center at its translationY.
        // A 34 px wide bar gives a 16 px tall slider shifted up 8 px.
        hueBar.post(new Runnable() {
            @Override
            public void run() {

                FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams) slider.getLayoutParams();
                fl.width = hueBar.getWidth();
                fl.height = (int) (hueBar.getWidth() / 2.125f);
                fl.topMargin = -fl.height / 2;
                slider.setLayoutParams(fl);
            }
        });

        // Starts at mid gray. setColor places the slider at hue about 0.084 and paints the base
        // orange, while color and the swatch keep the gray.
        setColor(Color.argb(255, 128,128,128));

        // Only touches inside a laid-out bar are used, so touches dragged past either end are
        // ignored rather than clamped.
        hueBar.setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                float h = event.getY();
                int hh = hueBar.getHeight();
                if (hh > 0 && h >= 0 && h <= hh) {
                    int pickedColor = pickHue(h / hh);
                    if (delegate != null && delegate.get() != null) delegate.get().onColorChanged(ColorPicker.this, pickedColor);
                }
                // Returning true for every event consumes the gesture, so move events keep
                // arriving while dragging.
                return true;
            }
        });

        saturationArea.setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Relies on colorView's background being a ColorDrawable, which setBackgroundColor
                // in pickHue produces.
                int selectedColor = ((ColorDrawable) colorView.getBackground()).getColor();
                float r = (float) Color.red(selectedColor) / 255f, g = (float) Color.green(selectedColor) / 255f, b = (float) Color.blue(selectedColor) / 255f;
                // s is the X fraction clamped to 0..1: s 0 gives white at the left edge and s 1
                // gives the pure hue at the right.
                float s = event.getX() / saturationArea.getWidth();
                if (s < 0) s = 0;
                if (s >= 1) s = 1;
                r = r * s + (1 - s);
                g = g * s + (1 - s);
                b = b * s + (1 - s);
                // v is the Y fraction clamped to 0..1 and scales everything toward black. For base
                // red touched at the center, s 0.5 gives (1, 0.5, 0.5), and v 0.5 turns that into
                // (0.5, 0.25, 0.25), stored as (127, 63, 63).
                float v = event.getY() / saturationArea.getHeight();
                if (v < 0) v = 0;
                if (v >= 1) v = 1;
                r *= (1 - v);
                g *= (1 - v);
                b *= (1 - v);

                int finalC = Color.argb(255, (int) (r * 255), (int) (g * 255), (int) (b * 255));
                // Only the swatch and color change. colorView keeps the hue, so later touches in
                // the square mix from the same base.
                selectedPreview.setImageDrawable(new ColorDrawable(finalC));
                color = finalC;

                if (delegate != null && delegate.get() != null) delegate.get().onColorChanged(ColorPicker.this, color);

                return true;
            }
        });
    }

    /**
     * Returns the last color stored by setColor, pickHue or a touch in the square.
     */
    public int getColor() {
        return color;
    }
    /**
     * Inverts pickHue's ramps: the channel order picks segment p and the ramping channel gives s,
     * so hue = (p + s) / 6. For (0, 255, 255), green ties blue and b > r, so p is 2 and s is 1,
     * giving hue 0.5. Colors that are not fully saturated still get a segment, but only an
     * approximate hue.
     */
    public void setColor(int color) {
        float r = (float) Color.red(color) / 255f;
        float g = (float) Color.green(color) / 255f;
        float b = (float) Color.blue(color) / 255f;


        float s, p;
        if (r >= g && r >= b) {
            if (g >= b) {
                p = 0;
                s = 0;
                s = 0 + g;
            } else {
                p = 5;
                s = 1 - b;
            }
        }
        else if (g >= r && g >= b) {
            if (r >= b) {
                p = 1;
                s = 1 - r;
            } else {
                p = 2;
                s = b;
            }
        }
        else if (b >= r && b >= g) {
            if (r >= g) {
                p = 4;
                s = 0 + r;
            } else {
                p = 3;
                s = 1 - g;
            }
        } else {
            p = 0;
            s = 0;
        }

        pickHue((p + s) * 0.16666667f);
        // pickHue stored the pure hue, so the swatch and color are overwritten with the requested
        // color; getColor then returns exactly the input.
        selectedPreview.setImageDrawable(new ColorDrawable(color));
        this.color = color;
    }

    int color;

    /**
     * Only a weak reference is kept, so the caller must hold the listener strongly elsewhere or
     * callbacks stop once it is collected.
     */
    public void setDelegate(OnColorChangedListener colorChangedDelegate) {
        delegate = new WeakReference<>(colorChangedDelegate);
    }

    WeakReference<OnColorChangedListener> delegate;
}
