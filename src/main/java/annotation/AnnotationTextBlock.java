/*
 * Provides an editable text box with its own pixel frame, a dashed rectangular background, and
 * rich text made of bold, color and relative-size spans. The frame is stored in
 * left/top/width/height and copied into FrameLayout margins. So the box must have FrameLayout
 * params in place before setBounds, translate or scale run. toJson and fromJson convert the frame
 * to and from fractions of a content rectangle, and the spans to and from a markup array. Each
 * formatting command splits the text into a prefix, a selection and a suffix, restyles the
 * selection, and rejoins the three pieces through applyBuilders.
 */
package annotation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.beltato.moooplus.TypefaceCache;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnnotationTextBlock extends EditText {
    
    /**
     * Static counter shared by all instances; each setup takes the next value as its instanceId,
     * which appears only in log lines.
     */
    static int instanceCount = 0;
    
    int instanceId;
    
    /**
     * Rectangle with a dashed stroke, used as the view background; its stroke is white while the
     * box is being edited and black otherwise.
     */
    GradientDrawable background;
    
    /**
     * Weak reference; highlight calls finishAll on it when it has been set.
     */
    WeakReference<AnnotationDelegate> delegate;
    
    /**
     * True from highlight until stopEditing; highlight returns at once while it is set.
     */
    boolean editing;
    
    /**
     * Frame in parent pixels, copied into the layout params by applyLayoutParams.
     */
    float left;
    float top;
    float width;
    float height;
    
    /**
     * Fill color as an ARGB int; toJson saves only its RGB part.
     */
    int backColor;
    
    public AnnotationTextBlock(Context context) {
        super(context);
        
        setup();
    }
    
    /**
     * Copies the characters from start to end into a new builder. Each overlapping StyleSpan,
     * ForegroundColorSpan or RelativeSizeSpan is re-created as a new object, shifted into the new
     * range and clipped to it. Other span types are dropped. For a bold span at 2..6, subText(3,
     * 8) gives a bold span at 0..3.
     */
    SpannableStringBuilder subText(SpannableStringBuilder fulltext, int start, int end) {
        SpannableStringBuilder sub = new SpannableStringBuilder(fulltext.toString().substring(start, end));
        
        Object[] spans = fulltext.getSpans(0, fulltext.length(), Object.class);
        for(Object span : spans) {
            int spanStart = fulltext.getSpanStart(span);
            int spanEnd = fulltext.getSpanEnd(span);
            
            // A span that ends exactly at start passes this test. It is then clipped to zero
            // length and skipped by the check below.
            if(spanStart >= end || spanEnd < start)
                continue;

            spanStart = Math.max(spanStart - start, 0);
            spanEnd = Math.min(spanEnd - start, sub.length());
            
            if(spanStart == spanEnd) // span is just too short
                continue;
            
            if(span instanceof StyleSpan) {
                StyleSpan s = (StyleSpan) span;
                sub.setSpan(new StyleSpan(s.getStyle()), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            
            if(span instanceof ForegroundColorSpan) {
                ForegroundColorSpan s = (ForegroundColorSpan) span;
                sub.setSpan(new ForegroundColorSpan(s.getForegroundColor()), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            
            if(span instanceof RelativeSizeSpan) {
                RelativeSizeSpan s = (RelativeSizeSpan) span;
                sub.setSpan(new RelativeSizeSpan(s.getSizeChange()), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        
        return sub;
    }
    
    /**
     * Stores the frame as fractions of contentSize measured from origin, the fill as #RRGGBB, the
     * plain text, and a markup array of entries with a character position and length. Only bold
     * style spans, color spans and size spans are written. Others are skipped, including the
     * normal-style span that covers new or loaded text. A JSON failure leaves a partly filled
     * object, which is still returned.
     */
    JSONObject toJson(PointF origin, PointF contentSize) {
        JSONObject json = new JSONObject();
        
        float x = (left - origin.x) / contentSize.x;
        float y = (top - origin.y) / contentSize.y;
        float w = width / contentSize.x;
        float h = height / contentSize.y;
        
        String colorHex = String.format("#%06X", (0xFFFFFF & backColor));
        
        try {
            json.put("x", x);
            json.put("y", y);
            json.put("w", w);
            json.put("h", h);
            json.put("color", colorHex);
            json.put("text", getText().toString());
            
            JSONArray markup = new JSONArray();
            
            // Relies on the editable text being a SpannableStringBuilder.
            SpannableStringBuilder fulltext = (SpannableStringBuilder) getText();
            Object[] spans = fulltext.getSpans(0, fulltext.length(), Object.class);
            for(Object span : spans) {
                int start = fulltext.getSpanStart(span);
                int end = fulltext.getSpanEnd(span);
                
                JSONObject spanjson = new JSONObject();
                spanjson.put("position", start);
                spanjson.put("length", end - start);
                
                if(span instanceof StyleSpan) {
                    StyleSpan s = (StyleSpan) span;
                    
                    if(s.getStyle() != Typeface.BOLD) // we accept only bold for style
                        continue;
                    
                    spanjson.put("type", "style");
                    spanjson.put("value", "bold");
                }
                
                else if(span instanceof ForegroundColorSpan) {
                    ForegroundColorSpan s = (ForegroundColorSpan) span;
                    
                    spanjson.put("type", "color");
                    spanjson.put("value", String.format("#%06X", (0xFFFFFF & s.getForegroundColor())));
                }
                
                else if(span instanceof RelativeSizeSpan) {
                    RelativeSizeSpan s = (RelativeSizeSpan) span;
                    
                    spanjson.put("type", "size");
                    // Size factors are stored as tenths above 1: a factor of 1.5 becomes 5 and 0.8
                    // becomes -2, and fromJson reverses this as value*0.1+1.
                    int n = Math.round((s.getSizeChange() - 1.0f) * 10.0f);
                    spanjson.put("value", n);
                }
                
                else {
                    // other span types are not saved
                    continue;
                }
                
                markup.put(spanjson);
            }
        
            json.put("markup", markup);
        }
        
        catch(Exception e) {
            e.printStackTrace();
        }
        
        return json;
    }
    
    /**
     * Runs from the constructor. It takes the next id and starts out not editing. It sets a
     * mid-grey fill with a 5 px black dashed stroke (dashes of 20, gaps of 10). It shows white,
     * centred placeholder text at size 30 with the IME action set to Done.
     */
    void setup() {
        instanceId = instanceCount++;
        
        editing = false;
        
        backColor = Color.argb(255, 128, 128, 128); 

        background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setColor(backColor);
        background.setStroke(5, Color.BLACK, 20.0f, 10.0f);
        
        this.setBackground(background);
        
        Typeface font = TypefaceCache.loadTypeface(getContext(), "fonts/Century Gothic.ttf");
        
        SpannableStringBuilder taptoedit = new SpannableStringBuilder("TAP TO EDIT");
        // The placeholder gets an explicit normal-style span over its full length, the same span
        // fromJson puts on loaded text.
        taptoedit.setSpan(new StyleSpan(Typeface.NORMAL), 0, taptoedit.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(taptoedit);
        setTextSize(30.0f);
        setTypeface(font);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setImeOptions(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Shifts the frame by pixel deltas and applies it to the layout at once.
     */
    void translate(float dx, float dy) {
        left += dx;
        top += dy;
        applyLayoutParams();
    }
    
    /**
     * Scales the size by sx and sy and moves the top-left corner so that the pivot (px, py) keeps
     * its place relative to the box. With left 100, width 100, pivot 200 and sx 2, left becomes
     * 200 + (100-200)*2 = 0 and the width becomes 200, so the pivot stays on the right edge.
     */
    void scale(float px, float py, float sx, float sy) {
        width = width * sx;
        height = height * sy;
        
        left = px + (left - px) * sx;
        top = py + (top - py) * sy;
        
        applyLayoutParams();
    }

    /**
     * Deletes StyleSpans whose start equals their end; zero-length color and size spans are left
     * as they are.
     */
    void removeEmptySpans(SpannableStringBuilder text) {
        for(StyleSpan span : text.getSpans(0, text.length(), StyleSpan.class)) {
            int spanstart = text.getSpanStart(span);
            int spanend = text.getSpanEnd(span);
            if(spanstart == spanend) {
                text.removeSpan(span);
                Log.d("ASS", "Remove span " + spanstart + " / " + spanend + " / " + (span.getStyle() == Typeface.BOLD));
            }
        }
    }
    
    /**
     * Logging only: for each span in spannable, logs its range there, its range in fulltext (-1
     * when it is not attached there), and its kind.
     */
    void logSpans(SpannableStringBuilder fulltext, SpannableStringBuilder spannable, String name) {
        Object[] spans = spannable.getSpans(0, spannable.length(), Object.class);
        
        Log.d("ASS", "Spans of " + name);
        
        for(Object span : spans) {
            Log.d("ASS", "Span local = " + spannable.getSpanStart(span) + " /" + spannable.getSpanEnd(span));
            
            Log.d("ASS", "Span global = " + fulltext.getSpanStart(span) + " /" + fulltext.getSpanEnd(span));
            
            if(span instanceof StyleSpan) {
                Log.d("ASS", "Bold = " + (((StyleSpan) span).getStyle() == Typeface.BOLD));
            }
            
            if(span instanceof ForegroundColorSpan) {
                Log.d("ASS", "Color");
            }
            else {
                Log.d("ASS", "Type = " + span.getClass().toString());
            }
        }
    }
    
    /**
     * Joins the pieces in order, each keeping its spans, drops empty style spans, and replaces the
     * whole text; each caller sets the selection again afterwards.
     */
    void applyBuilders(SpannableStringBuilder[] spans) {
        SpannableStringBuilder fulltext = new SpannableStringBuilder();
        
        for(SpannableStringBuilder sb : spans) {
            fulltext.append(sb);
        }
        
        removeEmptySpans(fulltext);
        
        setText(fulltext);
        
        logSpans(fulltext, fulltext, "result");
    }
    
    /**
     * Inverse of toJson. It scales the fractions back to pixels against origin and contentSize and
     * applies the frame and fill. It then rebuilds the text with a normal-style span over all of
     * it and one span per recognised markup entry, from position to position+length. It returns
     * false for a zero width or height, or on any exception such as a missing key, a bad color or
     * a range outside the text. setBounds and setBackColor may already have run when that happens.
     */
    boolean fromJson(JSONObject json, PointF origin, PointF contentSize) {
        try {
            float h = (float) json.getDouble("h");
            float w = (float) json.getDouble("w");
            
            // With contentSize (800, 600) and origin (0, 50), the values x 0.1, y 0.2, w 0.5 and h
            // 0.25 give a 400 by 150 box at (80, 170).
            h = contentSize.y * h;
            w = contentSize.x * w;
            
            float x = (float) json.getDouble("x");
            float y = (float) json.getDouble("y");
            
            x = x * contentSize.x + origin.x;
            y = y * contentSize.y + origin.y;
            
            if(h == 0.0f || w == 0.0f)
                return false;
            
            setBounds(x, y, w, h);
            
            setBackColor(Color.parseColor(json.getString("color")));
            
            // A missing text key falls back to the placeholder text.
            String s = json.optString("text", "TAP TO EDIT");
            
            SpannableStringBuilder fulltext = new SpannableStringBuilder(s);
            fulltext.setSpan(new StyleSpan(Typeface.NORMAL), 0, fulltext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            
            JSONArray markup = json.optJSONArray("markup");
            if(markup != null) {
                for(int i = 0; i < markup.length(); ++i) {
                    
                    JSONObject span = markup.getJSONObject(i);
                    
                    String type = span.getString("type");

                    int start = span.getInt("position");
                    int end = span.getInt("length") + start;
                    
                    Object spanObj;
                    
                    if(type.equals("style")) {
                        String value = span.getString("value");

                        // Only the value "bold" becomes a style span; other style values are
                        // skipped.
                        if(value.equals("bold")) {
                            spanObj = new StyleSpan(Typeface.BOLD);
                        }
                        else {
                            continue;
                        }
                    }
                    
                    else if(type.equals("color")) {
                        int color = Color.parseColor(span.getString("value"));
                        spanObj = new ForegroundColorSpan(color);
                    }
                    
                    else if(type.equals("size")) {
                        // Reverses the tenths encoding: 5 becomes 1.5 and -2 becomes 0.8.
                        float size = span.getInt("value") * 0.1f + 1.0f;
                        spanObj = new RelativeSizeSpan(size);
                    }
                    
                    else {
                        continue;
                    }
                    
                    fulltext.setSpan(spanObj, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            
            setText(fulltext);
        }
        
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }
        
        return true;
    }
    
    /**
     * Returns three builders: the text before start, the text from start to end, and the rest,
     * each with its spans re-created by subText. An empty selection is widened to the whole text,
     * so a command given with only a cursor formats everything. For "Hello world" with 6..11
     * selected, the pieces are "Hello ", "world" and an empty suffix.
     */
    SpannableStringBuilder[] splitAtSelection(int start, int end) {
        SpannableStringBuilder fulltext = (SpannableStringBuilder) getText();
        
        logSpans(fulltext, fulltext, "main");
        
        Log.d("ASS", "Start = " + start + " End = " + end);
        
        if(end == start) {
            start = 0;
            end = fulltext.length();
        }
        
        SpannableStringBuilder fromstart = subText(fulltext, 0, start);
        SpannableStringBuilder theselection = subText(fulltext, start, end);
        SpannableStringBuilder toend = new SpannableStringBuilder();
        
        // The suffix is built only when characters remain after end; otherwise it stays an empty
        // builder.
        if(end < fulltext.length()) {
            toend = subText(fulltext, end, fulltext.length());
        }
        
        logSpans(fulltext, fromstart, "prefix");
        logSpans(fulltext, theselection, "selection");
        logSpans(fulltext, toend, "suffix");
        
        Log.d("ASS", fromstart.toString() + " / " + theselection.toString() + " / " + toend.toString());
        
        return new SpannableStringBuilder[] { fromstart, theselection, toend };
    }
    
    /**
     * Restores the black stroke, clears the editing flag and focus, and hides the soft keyboard
     * for this view's window.
     */
    protected void stopEditing() {
        background.setStroke(5, Color.BLACK, 20.0f, 10.0f);
        editing = false;
        clearFocus();
        InputMethodManager p = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        p.hideSoftInputFromWindow(getWindowToken(), 0);
        Log.d("ASS", "EditText " + instanceId + " clear focus!");
    }
    
    /**
     * Stores the frame and applies it to the layout params at once.
     */
    void setBounds(float x, float y, float width, float height) {
        left = x;
        top = y;
        this.width = width;
        this.height = height;

        applyLayoutParams();
    }
    
    /**
     * The editing flag makes repeat calls do nothing, so finishAll runs only when the box first
     * becomes highlighted, and before editing is set.
     */
    protected void highlight() {
        if(editing) // already highlighted
            return;
        
        if(delegate != null)
            delegate.get().finishAll();

        background.setStroke(5, Color.WHITE, 20.0f, 10.0f);
        editing = true;
    }
    
    /**
     * Highlights the box, takes focus, puts the cursor after the last character, and asks for the
     * soft keyboard with SHOW_FORCED.
     */
    protected void startEditing() {
        Log.d("ASS", "EditText " + instanceId + " Start editing!");
        
        highlight();

        Log.d("ASS", "EditText " + instanceId + " request focus!");
        
        requestFocus();
        
        setSelection(this.getText().length());
        
        InputMethodManager p = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        p.showSoftInput(this, InputMethodManager.SHOW_FORCED);
    }
        
    /**
     * Writes the float frame into the existing FrameLayout params, truncating each value to int.
     * getLayoutParams is null until the view has a parent, so the box must be added to one before
     * its frame is applied.
     */
    void applyLayoutParams() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        
        lp.width = (int) width;
        lp.height = (int) height;
        lp.leftMargin = (int) left;
        lp.topMargin = (int) top;
        
        setLayoutParams(lp);
    }
    
    /**
     * Orders the selection so that start <= end, splits the text, and removes every style span on
     * the selected piece. If any removed span was not bold, the whole piece becomes bold; if all
     * were bold, or there were none, it becomes normal. So a partly bold selection turns fully
     * bold, and a fully bold one turns normal.
     */
    void toggleBold() {
        int start = Math.min(this.getSelectionStart(), this.getSelectionEnd());
        int end = Math.max(this.getSelectionStart(), this.getSelectionEnd());

        SpannableStringBuilder[] spans = splitAtSelection(start, end);
        
        SpannableStringBuilder theselection = spans[1];
        
        StyleSpan[] spanlist = theselection.getSpans(0, theselection.length(), StyleSpan.class);
        
        int tobold = Typeface.NORMAL; // default style (toggle)
        
        for(StyleSpan s : spanlist) {
            theselection.removeSpan(s);
            
            if(s.getStyle() != Typeface.BOLD)
                tobold = Typeface.BOLD;
        }
        
        theselection.setSpan(new StyleSpan(tobold), 0, theselection.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        applyBuilders(spans);
        
        // Reselects the same range after the text was replaced; the character count is unchanged,
        // so the indices still fit.
        setSelection(start, end);
    }
    
    /**
     * While the static touchEnabled flag on AnnotationDelegate is set, returns false so the box
     * consumes nothing and the touch can go to its parent. Otherwise move events are also passed
     * on. Other events are consumed without reaching the EditText's own touch handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(AnnotationDelegate.touchEnabled) {
            return false;
        }
        if(event.getAction() == MotionEvent.ACTION_MOVE) {
            return false;
        }
        
        return true; // consume the events
    }
    
    /**
     * Keeps backColor in step with the drawable, so toJson saves the fill that is shown.
     */
    void setBackColor(int color) {
        backColor = color;
        background.setColor(color);
    }

    public void setDelegate(AnnotationDelegate d) {
        delegate = new WeakReference<AnnotationDelegate>(d);
    }

    /**
     * Uses the same split and join as toggleBold: drops every color span on the selected piece and
     * lays one span of the given color over it. With no selection, the whole text is recolored.
     */
    void setForeColor(int color) {
        int start = Math.min(this.getSelectionStart(), this.getSelectionEnd());
        int end = Math.max(this.getSelectionStart(), this.getSelectionEnd());

        SpannableStringBuilder[] spans = splitAtSelection(start, end);
        
        SpannableStringBuilder theselection = spans[1];
        
        ForegroundColorSpan[] spanlist = theselection.getSpans(0, theselection.length(), ForegroundColorSpan.class);
        for(ForegroundColorSpan s : spanlist)
            theselection.removeSpan(s);
        
        theselection.setSpan(new ForegroundColorSpan(color), 0, theselection.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        applyBuilders(spans);

        setSelection(start, end);
    }
    
    /**
     * Replaces the selected piece's size spans with one factor relative to the base text size.
     * toJson saves the factor in tenths, so a factor between tenths is rounded when saved.
     */
    void setRelativeTextSize(float size) {
        int start = Math.min(this.getSelectionStart(), this.getSelectionEnd());
        int end = Math.max(this.getSelectionStart(), this.getSelectionEnd());

        SpannableStringBuilder[] spans = splitAtSelection(start, end);
        
        SpannableStringBuilder theselection = spans[1];
        
        RelativeSizeSpan[] spanlist = theselection.getSpans(0, theselection.length(), RelativeSizeSpan.class);
        for(RelativeSizeSpan s : spanlist)
            theselection.removeSpan(s);
        
        theselection.setSpan(new RelativeSizeSpan(size), 0, theselection.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        applyBuilders(spans);

        setSelection(start, end);
    }
    
}
