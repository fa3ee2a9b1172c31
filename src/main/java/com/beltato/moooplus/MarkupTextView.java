/*
 * Lays out a line of marked-up text as one child TextView per word inside a FrameLayout. It
 * shrinks the font 2 px at a time until the block fits the view's height, then centers each line
 * and the whole block. buildSpannable and applyMarkup turn [b], [i], [u], [color:] and [size:]
 * tags into spans, and the result is split on spaces so each word keeps its own spans. When the
 * owning project's language contains "zh", setChineseText instead splits hanzi from parenthesized
 * pinyin into alternating hanzi and pinyin views. Every word view has an overlay at the same index
 * in overlayViews, used to highlight words during audio and to mark the pair shown in the pinyin
 * panel, so a layout call must run before the click, audio or panel methods.
 */
package com.beltato.moooplus;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ETLlearning.ETLPlays.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A View that can layout styled text (bold/italic/underline) with a maximum font size.
 */
public class MarkupTextView extends FrameLayout {

    /**
     * Rebuilt on every layout pass and null until the first one. In the Chinese layout it
     * alternates a hanzi view at even indices with a pinyin view at odd indices, and the pair
     * methods rely on that.
     */
    ArrayList<TextView> wordViews;
    /**
     * Parallel to wordViews: the overlay at index i covers word i, so the audio and pinyin code
     * find overlays through wordViews.indexOf.
     */
    ArrayList<TextView> overlayViews;
    /**
     * get() returns null once the project has been collected. The story settings read through it
     * decide the language, audio and phonetic-guide behaviour.
     */
    public WeakReference<project.Project> ownerRef;
    public WeakReference<scene.SceneParser> listenerRef;
    /**
     * Non-null only while a clip is being prepared or played. The completion listener sets it back
     * to null, and playWordAudio treats non-null as busy.
     */
    MediaPlayer mediaPlayer;

    /**
     * ARGB, opaque black by default; used for the base foreground span and for each word view.
     */
    public int textColor = 0xFF000000;
    /**
     * Scaled by screen height over 800 px at layout time: 30 on a 1600 px-tall screen gives 60 px
     * before any shrinking.
     */
    public int baseTextSize = 30;
    /**
     * Recomputed by layoutText from the story language; if that lookup throws, the earlier value
     * stays.
     */
    public boolean chineseMode = false;
    /**
     * Starts as an empty reference rather than null, so get() can be called before setChineseView.
     */
    WeakReference<View> chineseViewRef = new WeakReference<>(null);


    public MarkupTextView(Context context) {
        super(context);
    }

    /**
     * Known names, matched case-insensitively, map to fixed hex codes. Anything else goes to
     * Color.parseColor, and if that throws, the result stays opaque black 0xff000000 instead of
     * propagating.
     */
    static int colorFromName(String name) {
        int color = 0xff000000;

        String hexCode = null;

        if (name.equalsIgnoreCase("blue")) {
            hexCode = "#0208FC";
        } else if (name.equalsIgnoreCase("skyblue")) {
            hexCode = "#006BFD";
        } else if (name.equalsIgnoreCase("lightblue")) {
            hexCode = "#04E4FF";
        } else if (name.equalsIgnoreCase("cyan")) {
            hexCode = "#04FDCB";
        } else if (name.equalsIgnoreCase("green")) {
            hexCode = "#037508";
        } else if (name.equalsIgnoreCase("brightgreen")) {
            hexCode = "#00FC0C";
        } else if (name.equalsIgnoreCase("red")) {
            hexCode = "#FC0208";
        } else if (name.equalsIgnoreCase("yellow")) {
            hexCode = "#FFFC04";
        } else if (name.equalsIgnoreCase("orange")) {
            hexCode = "#FFAF04";
        } else if (name.equalsIgnoreCase("purple")) {
            hexCode = "#5003FE";
        } else if (name.equalsIgnoreCase("lilac")) {
            hexCode = "#C231FE";
        } else if (name.equalsIgnoreCase("pink")) {
            hexCode = "#FF26BA";
        } else if (name.equalsIgnoreCase("brown")) {
            hexCode = "#8C4201";
        } else {
            try {
                color = Color.parseColor(name);
            } catch (Exception e) {
            }
        }

        // Only the named branches set hexCode, so this parse handles the table entries and never
        // the free-form name.
        if (hexCode != null) {
            color = Color.parseColor(hexCode);
        }

        return color;
    }

    /**
     * Mutates text in place and returns it. A size span over the whole text goes on first so every
     * character has a base size. Each tag kind is then processed in a fixed order: bold, italic,
     * underline, color, size.
     */
    static Spannable applyMarkup(SpannableStringBuilder text, int fontSize) {

        Log.d("Parse", "Parse!");

        text.setSpan(new AbsoluteSizeSpan(fontSize), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        Pattern pattern;
        Matcher matcher;

        // Non-greedy with DOTALL, so an opening tag pairs with the nearest closing tag and may
        // span newlines.
        pattern = Pattern.compile("\\[b\\](.*?)\\[/b\\]", Pattern.DOTALL);

        while (true) {
            // The matcher is rebuilt from a fresh string each time because replace() changes the
            // builder. Each pass removes one tag pair, so the loop ends when none are left.
            matcher = pattern.matcher(text.toString());
            if (!matcher.find()) {
                break;
            }

            // subSequence of a SpannableStringBuilder carries the spans already on the inner text,
            // so styles from earlier passes survive the replacement: "[b][u]x[/u][/b]" ends as
            // "x", both bold and underlined.
            SpannableStringBuilder replacement = new SpannableStringBuilder(text.subSequence(matcher.start(1), matcher.end(1)));
            replacement.setSpan(new StyleSpan(Typeface.BOLD), 0, replacement.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            text.replace(matcher.start(), matcher.end(), replacement);
        }

        pattern = Pattern.compile("\\[i\\](.*?)\\[/i\\]", Pattern.DOTALL);
        while (true) {
            matcher = pattern.matcher(text.toString());
            if (!matcher.find()) {
                break;
            }

            SpannableStringBuilder replacement = new SpannableStringBuilder(text.subSequence(matcher.start(1), matcher.end(1)));
            replacement.setSpan(new StyleSpan(Typeface.ITALIC), 0, replacement.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            text.replace(matcher.start(), matcher.end(), replacement);
        }

        pattern = Pattern.compile("\\[u\\](.*?)\\[/u\\]", Pattern.DOTALL);
        while (true) {
            matcher = pattern.matcher(text.toString());
            if (!matcher.find()) {
                break;
            }

            SpannableStringBuilder replacement = new SpannableStringBuilder(text.subSequence(matcher.start(1), matcher.end(1)));
            replacement.setSpan(new UnderlineSpan(), 0, replacement.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            text.replace(matcher.start(), matcher.end(), replacement);
        }

        // Group 1 is the color name and group 2 the enclosed text; an unknown name yields black
        // through colorFromName.
        pattern = Pattern.compile("\\[color:(.*?)\\](.*?)\\[/color\\]", Pattern.DOTALL);
        while (true) {
            matcher = pattern.matcher(text.toString());
            if (!matcher.find()) {
                break;
            }

            String colorName = matcher.group(1);

            SpannableStringBuilder replacement = new SpannableStringBuilder(text.subSequence(matcher.start(2), matcher.end(2)));
            try {
                replacement.setSpan(new ForegroundColorSpan(colorFromName(colorName)), 0, replacement.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            } catch (Exception e) {
                Toast.makeText(MainActivity.instance, "Unknown color: " + colorName, Toast.LENGTH_SHORT).show();
            }

            text.replace(matcher.start(), matcher.end(), replacement);
        }

        pattern = Pattern.compile("\\[size:(.*?)\\](.*?)\\[/size\\]", Pattern.DOTALL);
        while (true) {
            matcher = pattern.matcher(text.toString());
            if (!matcher.find()) {
                break;
            }

            String sizeChange = matcher.group(1);
            if (sizeChange.startsWith("+")) {
                sizeChange = sizeChange.substring(1);
            }
            // Each step is 10% of fontSize: "+2" with fontSize 30 gives (int)(30 * 1.2) = 36 px. A
            // value that is not an integer makes parseInt throw NumberFormatException out of this
            // method.
            int newFontSize = (int) (fontSize * (1 + (Integer.parseInt(sizeChange)) * 0.1f));

            SpannableStringBuilder replacement = new SpannableStringBuilder(text.subSequence(matcher.start(2), matcher.end(2)));
            replacement.setSpan(new AbsoluteSizeSpan(newFontSize), 0, replacement.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            text.replace(matcher.start(), matcher.end(), replacement);
        }

        // Logs every span and its range; it does not change the result.
        Object spans[] = text.getSpans(0, text.length(), Object.class);
        for (Object span : spans) {
            Log.d("Spannable", "Has span: " + span.getClass().toString() + " " + text.getSpanStart(span) + " -> " + text.getSpanEnd(span));
        }

        return text;
    }

    /**
     * Utility method to easily create a spannable with all the appropriate markup instructions from a string
     */
    public static Spannable buildSpannable(String text, int color, int fontSize) {
        return buildSpannable(text, color, fontSize, true);
    }

    /**
     * A null text gives an empty spannable that still carries the base color and size spans.
     */
    public static Spannable buildSpannable(String text, int color, int fontSize, boolean convertNewline) {

        if (text == null) {
            text = "";
        }

        if (convertNewline) {
            // Replaces the two-character sequence backslash-n with a real newline. layoutText
            // passes false so that sequence survives as its own line-break marker.
            text = text.replace("\\n", "\n");
        }

        SpannableStringBuilder spannable = new SpannableStringBuilder(text);

        // SpannableStringBuilder keeps span ranges in step as applyMarkup later cuts tags out, so
        // this span still covers the whole text afterwards.
        spannable.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        // Only the first trademark sign (U+2122) is raised as superscript.
        int offset = text.indexOf("\u2122");
        if (offset >= 0) {
            spannable.setSpan(new SuperscriptSpan(), offset, offset + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        return applyMarkup(spannable, fontSize);
    }


    /**
     * Takes the font size from whichever AbsoluteSizeSpan is last in getSpans' array, or 0 when
     * there is none, and measures the characters with a Paint at that one size. The width gets a
     * 10% margin and the height is 4/3 of the size, so 100 px of text at 30 px gives a 110 x 40
     * box.
     */
    Point measureSpannable(Spannable text, Typeface typeface /* font size in here */) {

        AbsoluteSizeSpan[] sizeSpans = text.getSpans(0, text.length(), AbsoluteSizeSpan.class);
        int fontSize = 0;
        for (AbsoluteSizeSpan sizeSpan : sizeSpans) {
            fontSize = sizeSpan.getSize();
        }

        Paint paint = new Paint();
        paint.setTypeface(typeface);
        paint.setTextSize(fontSize);

        int sx;
        sx = (int) paint.measureText(text, 0, text.length());

        // Add a little margin
        sx = sx * 22 / 20;
        int sy = fontSize * 8 / 6;

        return new Point(sx, sy);
    }

    /**
     * Same box rule as measureSpannable but for a plain string at a given size; the integer math
     * truncates, so size 18 gives height 24.
     */
    Point measureText(String text, Typeface typeface, int fontSize) {

        Paint paint = new Paint();
        paint.setTypeface(typeface);
        paint.setTextSize(fontSize);

        int sx;
        sx = (int) paint.measureText(text, 0, text.length());

        // Add a little margin
        sx = sx * 22 / 20;
        int sy = fontSize * 8 / 6;

        return new Point(sx, sy);
    }

    /**
     * Closes the pinyin panel if one is attached and makes every overlay transparent. overlayViews
     * must already exist from a layout call.
     */
    public void hideChineseView() {

        if (chineseViewRef.get() != null) {
            chineseViewRef.get().setVisibility(GONE);
        }

        for (TextView textView : overlayViews) {
            textView.setAlpha(0);
        }
    }

    /**
     * Plays the clip for a tapped word in the non-Chinese layout. It does nothing while another
     * clip holds mediaPlayer, when there is no project, when story audio is off, or when no file
     * exists for the word.
     */
    void playWordAudio(final TextView textView) {

        if (mediaPlayer != null) return;

        String word = textView.getText().toString().toLowerCase();

        if (ownerRef != null && ownerRef.get() != null) {
            project.Project project = ownerRef.get();

            if (project.story.audioEnabled) {
                // Clean word up
                word = Pattern.compile("\\W").matcher(word).replaceAll("");

                final String audioPath = project.wordAudioPath(word);

                if (StorageUtils.fileExists(audioPath)) {

                    // The overlay at the same index shows a red copy of the word while the clip
                    // plays.
                    final int index = wordViews.indexOf(textView);

                    SpannableString text = new SpannableString(textView.getText());
                    text.setSpan(new ForegroundColorSpan(0xffff0000), 0, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                    overlayViews.get(index).setText(text);
                    try {
                        // prepare() is synchronous, so start() can follow at once. Any exception
                        // from creation to start leaves mediaPlayer null, so a later tap can try
                        // again.
                        mediaPlayer = new MediaPlayer();

                        mediaPlayer.setDataSource(StorageUtils.resolveStoragePath(audioPath));
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                // Clearing the overlay text removes the red highlight, and
                                // releasing and nulling the player lets the next tap play.
                                overlayViews.get(index).setText("");
                                mp.release();
                                mediaPlayer = null;
                            }
                        });
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                    } catch (Exception e) {
                        mediaPlayer = null;
                    }
                }
            }
        }
    }

    /**
     * Shows the pinyin panel for a hanzi/pinyin pair. It first hides every overlay, then reveals
     * the two overlays for this pair and puts the first hanzi character in label 1 and the pinyin
     * in label 2. When the story's phonetic guide is off, it only closes the panel. It needs a
     * live project and an attached panel.
     */
    void showPinyin(TextView view1, TextView view2) {

        if (!ownerRef.get().story.phoneticGuide) {
            hideChineseView();
            return;
        }

        for (TextView view : overlayViews) {
            view.setAlpha(0);
        }

        // wordViews.indexOf gives the overlay at the same position as each view of the pair.
        overlayViews.get(wordViews.indexOf(view1)).setAlpha(1);
        overlayViews.get(wordViews.indexOf(view2)).setAlpha(1);

        ((TextView) chineseViewRef.get().findViewById(R.id.chinese_label_1)).setText(view1.getText().toString().substring(0, 1));
        ((TextView) chineseViewRef.get().findViewById(R.id.chinese_label_2)).setText(view2.getText().toString());
        ((TextView) chineseViewRef.get().findViewById(R.id.chinese_label_2)).setTextColor(0);
        chineseViewRef.get().setVisibility(VISIBLE);

    }


    /**
     * Word layout used when the language is not Chinese. A non-null source adds a half-size line
     * beneath the text.
     */
    public void layoutText(String text, String source) {

        // Real newlines become spaces. Only the literal backslash-n marker, kept intact by passing
        // false to buildSpannable, starts a new line.
        text = text.replace("\n", " ");

        try {
            // A language string containing "zh" switches to the hanzi/pinyin layout. If any link
            // in the chain is null, the exception is caught, the first null link is logged, and
            // chineseMode keeps its earlier value.
            chineseMode = ownerRef.get().story.language.contains("zh");
        } catch (Exception e) {
            if (ownerRef == null) {
                Log.d("ASS", "NULL 1");
            } else if (ownerRef.get() == null) {
                Log.d("ASS", "NULL 2");
            } else if (ownerRef.get().story == null) {
                Log.d("ASS", "NULL 3");
            } else if (ownerRef.get().story.language == null) {
                Log.d("ASS", "NULL 4");
            }
        }

        if (chineseMode) {
            setChineseText(text);
            return;
        }

        ArrayList<TextView> lineViews = new ArrayList<>();

        // Sizes scale with screen height: base 30 is 30 px on an 800 px screen and 60 px on a 1600
        // px screen.
        int scale = Resources.getSystem().getDisplayMetrics().heightPixels;
        int fontSize = baseTextSize * scale / 800;

        Spannable spannable;
        Point size;

        String[] words;
        double lineHeight;
        double maxHeight;
        double drawingHeight;
        double x;
        double y;
        double spaceWidth;
        int sourceHeight = 0;

        // Shrink the font until all lines (and the source line) fit the height
        while (true) {
            // Reads the measured size, so a measure pass must already have run. Each iteration
            // rebuilds every view from scratch at the current fontSize and retries 2 px smaller if
            // the block is too tall.
            int w = getMeasuredWidth();
            int h = getMeasuredHeight();

            x = 0;
            y = 0;

            // The integer division happens before widening: fontSize 60 gives lineHeight 80.
            lineHeight = fontSize * 8 / 6;

            if (source != null) {
                // Half a line is reserved for the source, so a lineHeight of 80 gives 40.
                sourceHeight = (int) lineHeight * 5 / 10;
            }

            removeAllViews();
            wordViews = new ArrayList<TextView>();
            overlayViews = new ArrayList<TextView>();
            lineViews.clear();

            // Rebuilt on each pass so the size spans match the current fontSize.
            spannable = MarkupTextView.buildSpannable(text, textColor, fontSize, false);

            Log.d("SampleTextBox", "Parsed = " + spannable.toString());
            // Splitting on single spaces keeps word positions aligned with the spannable, so index
            // can slice each word out together with its spans.
            words = spannable.toString().split(" ");

            Paint paint = new Paint();
            paint.setTextSize(fontSize);
            paint.setTypeface(TypefaceCache.loadTypeface(getContext(), "fonts/Century Gothic.ttf"));
            spaceWidth = (int) paint.measureText(" ");

            int index = 0;
            for (String word : words) {

                // Two spaces in a row give an empty word; index still moves past its separating
                // space.
                if (word.length() == 0) {
                    index += word.length() + 1;
                    continue;
                }

                // Slicing the spannable rather than the plain string keeps the word's bold, color
                // and size spans.
                SpannableStringBuilder stringBuilder = (SpannableStringBuilder) spannable.subSequence(index, index + word.length());
                index += word.length() + 1;
                TextView view = new FontedTextView(getContext());
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                view.setTextColor(textColor);
                view.setGravity(Gravity.CENTER);

                size = measureSpannable(stringBuilder, view.getTypeface());

                // Greedy wrap: the word plus a trailing space must fit width w. Otherwise, or when
                // the word starts with the backslash-n marker, the line is closed. The trailing
                // space is taken off x and half the unused width is added to each view's left
                // margin. With w 500, x 440 and a 20 px space, 80 px remain, so each view moves 40
                // px right.
                if (x + size.x + spaceWidth > w || word.startsWith("\\n")) {
                    x = x - spaceWidth;
                    double spareSpace = w - x;
                    x = 0;

                    // Layout line so far
                    for (TextView view2 : lineViews) {
                        FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) view2.getLayoutParams();
                        lp2.leftMargin = (int) (lp2.leftMargin + (spareSpace / 2));
                    }

                    lineViews.clear();

                    // Lines are stacked 5 px apart.
                    y += lineHeight + 5;
                }

                // A bare marker word causes the break but gets no view; every other word gets a
                // view sized by measureSpannable.
                if (!word.equals("\\n")) {
                    lineViews.add(view);
                    addView(view);
                    FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) view.getLayoutParams();
                    lp2.leftMargin = (int) (x);
                    // Centers the word's box vertically in the line. A word with a larger size
                    // span has a taller box and a smaller, possibly negative, offset.
                    lp2.topMargin = (int) (y + ((int) lineHeight - size.y) / 2);
                    lp2.width = size.x;
                    lp2.height = size.y;
                    wordViews.add(view);
                    view.setText("");
                    view.setText(stringBuilder);
                    x = x + size.x + spaceWidth;
                }
            }

            // Total height is the last line's top plus one line, the source allowance and a 5 px
            // gap. The loop stops once this fits within the measured height h.
            drawingHeight = y + lineHeight + sourceHeight + 5;
            maxHeight = h;

            if (!(drawingHeight > maxHeight)) {
                break;
            }

            fontSize = fontSize - 2;
        }

        // Layout line so far
        double spareSpace = getMeasuredWidth() - (x - spaceWidth);
        // The last line is never closed inside the loop, so it is centered here in the same way.
        for (TextView view2 : lineViews) {
            FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) view2.getLayoutParams();
            lp2.leftMargin = (int) (lp2.leftMargin + (spareSpace / 2));
        }
        lineViews.clear();

        // Half the unused height is added to every word's top margin, which centers the block
        // vertically.
        double spareHeight = maxHeight - drawingHeight;

        for (TextView view : wordViews) {
            FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) view.getLayoutParams();
            lp2.topMargin = (int) (lp2.topMargin + (spareHeight / 2));

            // Add a copy of the word text view for overlays (e.g. chinese text)
            {
                TextView view2 = new FontedTextView(getContext());
                view2.setGravity(Gravity.CENTER);
                view2.setText("");
                addView(view2);

                overlayViews.add(view2);
                // The overlay shares the word's LayoutParams object, so it occupies exactly the
                // same box.
                view2.setLayoutParams(view.getLayoutParams());

                // Tapping a word plays its audio through playWordAudio.
                view.setClickable(true);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playWordAudio((TextView) v);
                    }
                });

            }
        }

        // Add a source view, if required
        if (source != null) {
            // The source line uses half the text size, spans the full width and sits below the
            // last line, shifted by the same vertical centering.
            TextView sourceView = new FontedTextView(getContext());
            sourceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * 0.5f);
            sourceView.setTextColor(textColor);
            sourceView.setGravity(Gravity.CENTER);
            sourceView.setText(source);
            addView(sourceView);
            FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) sourceView.getLayoutParams();
            lp2.leftMargin = 0;
            lp2.topMargin = (int) (y + lineHeight + spareHeight / 2 + 5);
            lp2.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp2.height = sourceHeight;
        }
    }

    /**
     * Plays the clip for a hanzi/pinyin pair, whichever of the two views was tapped. The file is
     * looked up by the pinyin text first, and by the hanzi text if that file is missing. A pair
     * with blank pinyin plays nothing.
     */
    void playPairAudio(final TextView viewRaw) {
        if (ownerRef == null || ownerRef.get() == null) {
            return;
        }

        final project.Project project = ownerRef.get();

        int index = wordViews.indexOf(viewRaw);

        // Align index to start of pair
        if (index % 2 == 1) {
            // Odd indices are pinyin views, so stepping back one lands on the hanzi that starts
            // the pair: index 5 becomes 4.
            index = index - 1;
        }

        final TextView view1 = wordViews.get(index);
        final TextView view2 = wordViews.get(index + 1);

        if (view2.getText() == null || view2.getText().toString().trim().length() == 0) {
            return;
        }

        if (project != null && project.story.audioEnabled) {
            String audioPath = project.wordAudioPath(view2.getText().toString());

            if (!StorageUtils.fileExists(audioPath)) {
                // Try first char
                audioPath = project.wordAudioPath(view1.getText().toString());
            }

            if (StorageUtils.fileExists(audioPath)) {
                Log.d("ASS", "Play audio: " + audioPath);

                final int startIndex = index;

                SpannableString text = new SpannableString(view1.getText());
                text.setSpan(new ForegroundColorSpan(0xffff0000), 0, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                // The hanzi overlay shows a red copy while the pinyin overlay is emptied.
                overlayViews.get(index).setText(text);
                overlayViews.get(index + 1).setText("");

                try {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(StorageUtils.resolveStoragePath(audioPath));
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // When playback ends, the pair's overlays are hidden again unless the
                            // pinyin panel is open and showing them.
                            if (chineseViewRef.get() == null || chineseViewRef.get().getVisibility() != VISIBLE) {
                                overlayViews.get(startIndex).setAlpha(0);
                                overlayViews.get(startIndex + 1).setAlpha(0);
                            }
                            mp.release();
                            mediaPlayer = null;
                        }
                    });
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (Exception e) {
                    mediaPlayer = null;
                }
            }
        }


        // If in pinyin mode, show the pinyin
        if (chineseViewRef.get() != null && chineseViewRef.get().getVisibility() == VISIBLE) {
            // If the panel is already open, it switches to this pair even when no audio played.
            showPinyin(view1, view2);
        }
    }

    /**
     * Tap handler for the Chinese layout: reveals both overlays of the pair before playing it.
     */
    void onPairClick(TextView view) {
        int index = wordViews.indexOf(view);

        // Align index to start of pair
        if (index % 2 == 1) {
            index = index - 1;
        }

        final TextView view1 = wordViews.get(index);
        final TextView view2 = wordViews.get(index + 1);

        overlayViews.get(wordViews.indexOf(view1)).setAlpha(1);
        overlayViews.get(wordViews.indexOf(view2)).setAlpha(1);

        playPairAudio(view1);
    }

    /**
     * Long press plays the pair and opens the pinyin panel for it. It returns true to mark the
     * press as handled, and false when there is no project or the pinyin is blank.
     */
    boolean onPairLongClick(TextView view) {

        playPairAudio(view);

        if (ownerRef == null || ownerRef.get() == null) {
            return false;
        }

        int index = wordViews.indexOf(view);

        // Align index to start of pair
        if (index % 2 == 1) {
            index = index - 1;
        }

        final TextView view1 = wordViews.get(index);
        final TextView view2 = wordViews.get(index + 1);

        if (view2.getText() == null || view2.getText().toString().trim().length() == 0) {
            return false;
        }

        showPinyin(view1, view2);

        return true;
    }

    /**
     * Builds the hanzi/pinyin layout. Input is split on spaces, and within a word each character
     * followed by "(pinyin)" becomes its own label with that pinyin; other text becomes labels
     * with a single-space pinyin. Each label then gets a hanzi view and a pinyin view under its
     * first character, added in that order. The font shrinks 2 px at a time until the block fits
     * the laid-out height.
     */
    void setChineseText(String text) {

        // Empty text just clears the views and leaves empty lists, so later overlay lookups still
        // find a list.
        if (text == null || text.length() == 0) {
            removeAllViews();
            wordViews = new ArrayList<TextView>();
            overlayViews = new ArrayList<TextView>();
            return;
        }

        ArrayList<CharSequence> labelText = new ArrayList<>();
        ArrayList<String> pinyinText = new ArrayList<>();

        // Size 10 is a reference value: a label's size span is later compared against 10 to get
        // its scale, so [size:+2] yields 12, meaning 1.2 times the layout size.
        Spannable spannableAll = MarkupTextView.buildSpannable(text, textColor, 10);

        String words[] = spannableAll.toString().split(" ");
        int index = 0;
        for (String word : words) {

            SpannableStringBuilder stringBuilder = (SpannableStringBuilder) spannableAll.subSequence(index, index + word.length());

            if (!word.contains("(")) {
                labelText.add(stringBuilder);
                pinyinText.add(" ");
            } else {

                // Process Hanzi + Pinyin
                while (true) {

                    // Searching from index 1 guarantees one character before the parenthesis to
                    // act as the hanzi. For "好(hao)吗(ma)?", the first pass takes 好/hao, the rest
                    // "吗(ma)?" gives 吗/ma, and the leftover "?" has no parenthesis, so it is added
                    // with blank pinyin.
                    int pinyinStart = stringBuilder.toString().indexOf("(", 1);
                    int pinyinEnd = stringBuilder.toString().indexOf(")", pinyinStart);

                    if (pinyinStart == -1 || pinyinEnd == -1) {
                        labelText.add(stringBuilder);
                        pinyinText.add(" ");
                        break;
                    }

                    // Hanzi before pinyin?
                    if (pinyinStart > 1) {
                        // Characters before the last hanzi, if any, become one label with blank
                        // pinyin.
                        labelText.add(stringBuilder.subSequence(0, pinyinStart - 1));
                        pinyinText.add(" ");
                    }

                    labelText.add(stringBuilder.subSequence(pinyinStart - 1, pinyinStart));
                    pinyinText.add(stringBuilder.subSequence(pinyinStart + 1, pinyinEnd).toString());

                    // Stops when the closing parenthesis ends the word; otherwise the loop
                    // continues on the text after it.
                    if (pinyinEnd == stringBuilder.length() - 1) {
                        break;
                    }

                    // Continue to process what is left
                    stringBuilder = (SpannableStringBuilder) stringBuilder.subSequence(pinyinEnd + 1, stringBuilder.length());
                }

                // Now, join any final punctuation
                for (int i = 0; i < labelText.size() - 1; i++) {
                    // Merges a label that has blank pinyin and no \w character into the label
                    // before it, so the "?" above joins 吗 as "吗?". Without
                    // UNICODE_CHARACTER_CLASS, \w matches only ASCII letters, digits and
                    // underscore. The scan covers every label collected so far, not just this
                    // word's.
                    CharSequence sequence1 = labelText.get(i);
                    CharSequence sequence2 = labelText.get(i + 1);

                    // If punctuation, join and remove the second
                    if (!Pattern.compile("\\w", Pattern.DOTALL).matcher(sequence2.toString()).find() && pinyinText.get(i + 1).equals(" ")) {
                        // Replaces label i with the concatenation and drops entry i+1 from both
                        // lists, keeping them the same length; pinyin i is kept.
                        labelText.remove(i);
                        CharSequence newSequence = TextUtils.concat(sequence1, sequence2);
                        labelText.add(i, new SpannableStringBuilder(newSequence));

                        labelText.remove(i + 1);
                        pinyinText.remove(i + 1);
                    }
                }

            }

            index += word.length() + 1;
        }

        // Same screen-height scaling as layoutText.
        int scale = Resources.getSystem().getDisplayMetrics().heightPixels;
        int fontSize = baseTextSize * scale / 800;

        float x = 0;
        float y = 0;
        float maxBottom = 0;
        float hanziCenterY = 0;
        float pinyinCenterY = 0;

        TextView view1;
        TextView view2;
        SpannableStringBuilder stringBuilder;
        Point size;

        ArrayList<TextView> lineViews = new ArrayList<TextView>();
        int hanziFontSize;
        int pinyinFontSize;

        for (int i = 0; i < labelText.size(); i++) {
            Log.d("ASS", "Word = " + labelText.get(i) + "(" + labelText.get(i).getClass().toString() + ") / " + pinyinText.get(i));
        }

        do {
            Log.d("ASS", "Font size = " + fontSize);

            removeAllViews();
            wordViews = new ArrayList<TextView>();
            overlayViews = new ArrayList<TextView>();
            lineViews = new ArrayList<TextView>();

            maxBottom = 0;
            hanziCenterY = 0;
            pinyinCenterY = 0;

            x = 0;
            y = 0;

            for (int i = 0; i < labelText.size(); i++) {

                stringBuilder = (SpannableStringBuilder) labelText.get(i);
                // A fresh copy is made each pass because the size span is rewritten below, and
                // labelText must keep its reference-size spans for the next, smaller pass.
                stringBuilder = (SpannableStringBuilder) stringBuilder.subSequence(0, stringBuilder.length());

                hanziFontSize = 20;
                pinyinFontSize = 6;

                int color = textColor;

                StyleSpan styles[] = stringBuilder.getSpans(0, stringBuilder.length(), StyleSpan.class);
                int style = 0;
                if (styles.length > 0) {
                    // The last style span picks the regular, bold or italic typeface.
                    style = styles[styles.length - 1].getStyle();
                }

                AbsoluteSizeSpan sizes[] = stringBuilder.getSpans(0, stringBuilder.length(), AbsoluteSizeSpan.class);
                if (sizes.length > 0) {
                    // The last size span sets the scale: 10 maps to fontSize and 12 to 1.2 times
                    // fontSize. Pinyin is 30% of the hanzi size, so 60 gives 18.
                    int sizeAbs = sizes[sizes.length - 1].getSize();

                    float extraSize = ((float) sizeAbs - 10) / 10.0f;

                    hanziFontSize = (int) (fontSize * (1 + extraSize));
                    pinyinFontSize = hanziFontSize * 3 / 10;

                    Log.d("ASS", "Font size 1 = " + hanziFontSize);
                    Log.d("ASS", "Font size 1 = " + pinyinFontSize);

                    // Remove old size's
                    stringBuilder.removeSpan(sizes[0]);

                    // Apply new one
                    stringBuilder.setSpan(new AbsoluteSizeSpan(hanziFontSize), 0, stringBuilder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }

                ForegroundColorSpan foregroundSpans[] = stringBuilder.getSpans(0, stringBuilder.length(), ForegroundColorSpan.class);
                if (foregroundSpans.length > 0) {
                    // The color comes from the first foreground span found.
                    color = foregroundSpans[0].getForegroundColor();
                }

                Typeface typeface;

                if (style == Typeface.BOLD) {
                    typeface = TypefaceCache.loadTypeface(getContext(), "fonts/Century Gothic-Bold.ttf");
                } else if (style == Typeface.ITALIC) {
                    typeface = TypefaceCache.loadTypeface(getContext(), "fonts/Century Gothic-Italic.ttf");
                } else {
                    typeface = TypefaceCache.loadTypeface(getContext(), "fonts/Century Gothic.ttf");
                }

                view1 = new TextView(getContext());
                view1.setText(stringBuilder);
                view1.setTypeface(typeface);
                view1.setTextSize(TypedValue.COMPLEX_UNIT_PX, hanziFontSize);
                view1.setTextColor(color);

                size = measureSpannable(stringBuilder, view1.getTypeface());

                Log.d("ASS", "Size 1 = " + size.x + " x " + size.y);
                Log.d("ASS", "Check " + (x + size.x + 0f) + " vs " + getWidth());

                boolean forceBreak = false;

                // Wraps when this label would run past the laid-out width; unlike layoutText, no
                // space is kept between labels.
                if (x + size.x + 0f > getWidth()) {
                    forceBreak = true;
                }

                // Check for explicit newline
                if (stringBuilder.toString().startsWith("\\n")) {
                    Log.d("ASS", "Forced new line!");
                    // Drops the two marker characters and forces a line break.
                    stringBuilder = (SpannableStringBuilder) stringBuilder.subSequence(2, stringBuilder.length());
                    forceBreak = true;
                }

                if (forceBreak) {
                    Log.d("ASS", "New line!");

                    // Centers the finished line as layoutText does. Each hanzi is aligned to the
                    // line's hanzi center and each pinyin to its pinyin center; lineViews holds
                    // hanzi at even and pinyin at odd positions.
                    float spareSpace = (getWidth() - x);

                    // Layout line so far
                    for (int j = 0; j < lineViews.size(); j = j + 2) {
                        TextView view_1 = lineViews.get(j);
                        TextView view_2 = lineViews.get(j + 1);
                        FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) view_1.getLayoutParams();
                        lp2.leftMargin = (int) (lp2.leftMargin + (spareSpace / 2));
                        lp2.topMargin = (int) (hanziCenterY - (lp2.height / 2));
                        lp2 = (FrameLayout.LayoutParams) view_2.getLayoutParams();
                        lp2.leftMargin = (int) (lp2.leftMargin + (spareSpace / 2));
                        lp2.topMargin = (int) (pinyinCenterY - (lp2.height / 2));
                    }

                    lineViews.clear();

                    // The next line starts 5 px below the lowest box so far.
                    y = 5 + maxBottom;
                    x = 0;
                }

                lineViews.add(view1);
                addView(view1);

                Log.d("ASS", "Margin 1 = " + x + "," + y);

                FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) view1.getLayoutParams();
                lp2.leftMargin = (int) (x);
                lp2.topMargin = (int) (y);
                lp2.width = size.x;
                lp2.height = size.y;
                wordViews.add(view1);

                // Running maxima. Every new line starts below all earlier boxes, so these equal
                // the current line's values when the line is closed.
                maxBottom = Math.max(maxBottom, (lp2.topMargin + lp2.height));
                hanziCenterY = Math.max(hanziCenterY, (lp2.topMargin + (lp2.height / 2)));

                // Now deal with view 2, the pinyin
                String pinyin = pinyinText.get(i);

                view2 = new TextView(getContext());
                view2.setText(pinyin);
                view2.setTypeface(typeface);
                view2.setTextSize(TypedValue.COMPLEX_UNIT_PX, pinyinFontSize);
                view2.setTextColor(color);
                // Transparent text (color 0) keeps the pinyin invisible in the main layout; it is
                // shown through the panel instead.
                view2.setTextColor(0);

                // Size the pinyin and the first hanzi
                Point pinyinTextSize = measureText(pinyin, typeface, pinyinFontSize);
                // Measures only the first character of the label so the pinyin centers under it;
                // Math.min covers an empty label.
                Point sizeZi = measureText(stringBuilder.toString().substring(0, Math.min(1, stringBuilder.length())), typeface, hanziFontSize);
                Point pinyinSize;

                // The pinyin box is 115% of its measured width.
                pinyinSize = new Point(pinyinTextSize.x * 23 / 20, pinyinTextSize.y);

                Log.d("ASS", "Size 2 = " + pinyinSize.x + " x " + pinyinSize.y);

                // Position it under the first hanzi
                lineViews.add(view2);
                addView(view2);

                lp2 = (FrameLayout.LayoutParams) view2.getLayoutParams();
                // Centers the pinyin under the first hanzi: a 66 px character and a 46 px box give
                // a left margin of x + 10. The box sits directly under the hanzi box.
                lp2.leftMargin = (int) x + (sizeZi.x - pinyinSize.x) / 2;
                lp2.topMargin = (int) y + size.y;
                lp2.width = pinyinSize.x;
                lp2.height = pinyinSize.y;
                wordViews.add(view2);

                maxBottom = Math.max(maxBottom, (lp2.topMargin + lp2.height));
                pinyinCenterY = Math.max(pinyinCenterY, (lp2.topMargin + (lp2.height / 2)));

                // Only the hanzi width advances x.
                x = x + size.x + 0f;
            }

            // Checks against the laid-out height with 10 px headroom; a block that is too tall
            // means another pass 2 px smaller.
            if (maxBottom + 10 > getHeight()) {
                fontSize = fontSize - 2;
            } else {
                break;
            }
        } while (true);

        // Layout line so far
        float spareSpace = (getWidth() - x);

        // The final line is closed here in the same way as in the wrap step.
        for (int j = 0; j < lineViews.size(); j += 2) {
            TextView view_1 = lineViews.get(j);
            TextView view_2 = lineViews.get(j + 1);

            FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) view_1.getLayoutParams();
            lp2.leftMargin = (int) (lp2.leftMargin + (spareSpace / 2));
            lp2.topMargin = (int) (hanziCenterY - (lp2.height / 2));

            lp2 = (FrameLayout.LayoutParams) view_2.getLayoutParams();
            lp2.leftMargin = (int) (lp2.leftMargin + (spareSpace / 2));
            lp2.topMargin = (int) (pinyinCenterY - (lp2.height / 2));
        }
        lineViews.clear();

        // Shifts every view down by half the unused height to center the block.
        float spareHeight = (getHeight() - maxBottom);

        for (TextView view : wordViews) {
            FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) view.getLayoutParams();

            lp2.topMargin = (int) (lp2.topMargin + (spareHeight / 2));

            // Now create the duplicate view that we can overlay the chinese text onto
            {
                view2 = new TextView(getContext());
                // The overlay is a red, fully transparent plain-text copy. Its own LayoutParams
                // are copied field by field after the shift, so it covers the same box; the pair
                // handlers raise its alpha.
                view2.setText(view.getText().toString());
                view2.setTypeface(view.getTypeface());
                view2.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getTextSize());
                view2.setTextColor(0xffff0000);
                view2.setAlpha(0.0f);
                addView(view2);

                lp2 = (FrameLayout.LayoutParams) view2.getLayoutParams();

                FrameLayout.LayoutParams originalLp = (FrameLayout.LayoutParams) view.getLayoutParams();

                lp2.leftMargin = originalLp.leftMargin;
                lp2.topMargin = originalLp.topMargin;
                lp2.width = originalLp.width;
                lp2.height = originalLp.height;
                overlayViews.add(view2);

                // A tap plays the pair; a long press also opens the pinyin panel.
                view.setClickable(true);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onPairClick((TextView) v);
                    }
                });

                view.setLongClickable(true);
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return onPairLongClick((TextView) v);
                    }
                });
            }
        }
    }

    /**
     * Attaches the pinyin panel and wires its three click areas to close it; the view must contain
     * those ids.
     */
    public void setChineseView(View view) {
        chineseViewRef = new WeakReference<>(view);
        View.OnClickListener clickToClose = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideChineseView();
            }
        };
        view.findViewById(R.id.chinese_view_click1).setOnClickListener(clickToClose);
        view.findViewById(R.id.chinese_view_click2).setOnClickListener(clickToClose);
        view.findViewById(R.id.chinese_view_click3).setOnClickListener(clickToClose);
    }

    /**
     * Lays out text with no source line.
     */
    public void setText(String text) {
        layoutText(text, null);
    }
}
