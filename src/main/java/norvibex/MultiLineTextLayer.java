/*
 * Shows marked-up lines one at a time, splitting duration evenly among them and fading between
 * neighbours. attachAt builds the spans and shows time 0, and updateText then picks the line and
 * its alpha for any later time.
 */
package norvibex;

import android.text.Spannable;
import android.widget.FrameLayout;

import com.beltato.moooplus.MarkupTextView;

import java.util.ArrayList;

public class MultiLineTextLayer extends TextLayer {

    public float duration;
    private ArrayList<Spannable> spans;

    void updateText(float time) {
        int lineCount = spans.size();

        if (lineCount > 0) {
            float percent = time / duration;

            float lineDuration = duration / lineCount;
            float fadeDuration = 0.5f;
            if (lineDuration < 1.0f) fadeDuration = lineDuration / 2;

            int lineIndex = (int) (percent * lineCount);

            if (lineIndex >= lineCount) {
                lineIndex = lineCount - 1;
            }

            float alpha = 1.0f;
            // Alpha can drop only before duration is reached; the first line never fades in and
            // the last never fades out.
            if (time < duration) {
                float timeInLine = time - (int)(time / lineDuration) * lineDuration;
                if (timeInLine < fadeDuration && lineIndex != 0) {
                    alpha = timeInLine / fadeDuration;
                }
                else if (timeInLine > lineDuration - fadeDuration && lineIndex != lineCount - 1) {
                    alpha = (lineDuration - timeInLine) / fadeDuration;
                }
            }

            if (textView != null) {
                textView.setAlpha(alpha);
                textView.setText(spans.get(lineIndex));
            }
        }
    }

    ArrayList<String> lines;
    String animStyle;

    @Override
    public void attachAt(FrameLayout rootLayout, int index) {
        super.attachAt(rootLayout, index);

        // Rebuilt on each attach from lines; null lines leave it empty, so updateText then shows
        // nothing.
        spans = new ArrayList<>();

        if (lines != null) {
            for (String text : lines) {
                spans.add(MarkupTextView.buildSpannable(text, textColor, (int) (fontSize * scaleY)));
            }
        }

        updateText(0);
    }

}
