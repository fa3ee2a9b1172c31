/*
 * Shows a credits sequence as a series of centered text pages that fade in and out over music.
 * attach builds the text view and the built-in pages and prepares the track, and resume starts a
 * Handler tick every 40 ms that measures elapsed time without pauses. Each tick calls
 * updateProgress, which uses the CreditRoll timeline when one is set and otherwise steps through
 * the built-in pages. When the end is reached or halt is called, running goes false and the next
 * tick stops rescheduling and notifies the listener.
 */
package app.animation;

import android.graphics.Color;
import android.os.Handler;
import android.text.Spannable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.beltato.moooplus.CreditRoll;
import com.beltato.moooplus.FontedTextView;
import com.beltato.moooplus.MarkupTextView;

import java.util.ArrayList;

public class CreditsAnimation extends SceneAnimation {
    private TextView textView;
    private ArrayList<Spannable> lines = new ArrayList<>();
    private Handler handler;
    /**
     * Wall-clock time of the previous tick, used to measure how long a pause has lasted.
     */
    private long lastTime;
    private ViewGroup container;
    /**
     * Wall-clock origin of the sequence; it is pushed forward during pauses so elapsed time leaves
     * them out.
     */
    private long startTime;
    private Runnable ticker;
    /**
     * Cleared by reaching the end or by halt; the tick checks it to decide whether to post itself
     * again.
     */
    private boolean running = false;

    private void startTicker() {
        // Both times start equal, so the first paused tick adds nothing to startTime.
        lastTime = startTime = System.currentTimeMillis();
        paused = false;
        running = true;

        // A Handler created without arguments uses the calling thread's Looper, so every tick and
        // updateProgress runs on that thread.
        handler = new Handler();
        ticker = new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                long rel = now - startTime;

                if (paused) {
                    // Example: a tick 2000 ms after the last one while paused moves startTime
                    // forward 2000 ms, so rel resumes where it stopped.
                    startTime += (now - lastTime);
                    lastTime = now;
                } else {
                    if (running) {
                        updateProgress(rel);
                        lastTime = now;
                    }
                }

                if (running) {
                    handler.postDelayed(ticker, 40L);
                } else {
                    // Clearing the queue and the handler ends the ticks before the listener learns
                    // the sequence finished.
                    handler.removeCallbacksAndMessages(null);
                    handler = null;
                    listener.get().onFinished(CreditsAnimation.this);
                }
            }
        };
        handler.post(ticker);
    }

    @Override
    public void resume() {
        // A stopped sequence restarts from zero; a running one is only unpaused, and super.resume
        // then resumes the music.
        if (!running) {
            startTicker();
        } else if (paused) {
            paused = false;
        }
        super.resume();
    }

    public CreditRoll timeline;

    @Override
    protected void updateProgress(long currentTime) {
        // A timeline, when set, replaces the built-in pages and their fixed three-second timing.
        if (timeline != null) {
            applyTimeline(currentTime);
            return;
        }
        float time = currentTime / 1000F;

        // each page is shown for three seconds, fading in and out over half a second
        int pageIndex = 0;
        float startPosition = 0;
        // pageIndex ends as the last i with i*3 <= time; at 7.2 s the stamps 0, 3 and 6 pass and 9
        // stops the loop, giving page 2 starting at 6 s.
        for (int i = 0; i <= lines.size(); i++) {
            float stamp = i * 3F;
            if (time < stamp) {
                break;
            }
            pageIndex = i;
            startPosition = stamp;
        }


        // Once time reaches lines.size()*3, pageIndex equals lines.size(), so the last page's text
        // stays in place.
        if (pageIndex < lines.size()) {
            textView.setText(lines.get(pageIndex));
        }

        float alpha = 1;

        float rel = time - startPosition;
        // Example: 0.2 s into a page gives alpha 0.4, and 2.8 s gives (3 - 2.8) / 0.5 = 0.4.
        if (rel <= 0.5F) {
            alpha = rel / 0.5F;
        } else {
            if (rel >= 2.5F) {
                alpha = (3F - rel) / 0.5F;
            } else {
                alpha = 1F;
            }
        }

        textView.setAlpha(alpha);

        // With seven pages this ends at 21 s, matching getDuration.
        if (time >= lines.size() * 3F) {
            running = false;
        }

    }

    @Override
    public void attach(ViewGroup parent) {

        this.container = parent;

        parent.removeAllViews();
        // Text size scales with the parent's height against 576; a 1152-pixel-high parent gives
        // 100, passed to setTextSize as sp.
        int base = (parent.getHeight() * 50 / 576);
        textView = new FontedTextView(parent.getContext());
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(base);
        textView.setTextColor(Color.WHITE);
        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        parent.addView(textView);

        // The cast needs a parent that hands out FrameLayout params, as a FrameLayout does.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) textView.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;

        int size = base;
        lines.add(MarkupTextView.buildSpannable("[size:-3]Content is adapted from[/size]\nStory-Path[size:-5]™[/size] books\n[size:-3]by Brightleaf Press[/size]", Color.WHITE, size));
        lines.add(MarkupTextView.buildSpannable("[size:-3]Animations by[/size]\nDana Rivers\nLee Carter\nSam Holloway", Color.WHITE, size));
        lines.add(MarkupTextView.buildSpannable("[size:-3]Reading Model[/size]\nRobin Ashby", Color.WHITE, size));
        lines.add(MarkupTextView.buildSpannable("www.brightleaf.example", Color.WHITE, size));
        lines.add(MarkupTextView.buildSpannable("[size:-3]© 2017 Harbor Kite Ltd.[/size]\n[size:-3]All rights reserved.[/size]\n\n[size:-5]'Brightleaf Press', the 8 square logo device and all related titles, logos and characters are trademarks of Harbor Kite Limited or its licensors.[/size]", Color.WHITE, size));
        lines.add(MarkupTextView.buildSpannable("[size:-3]Another Pixelbarn Production for[/size]\nBrightleaf Press", Color.WHITE, size));
        lines.add(MarkupTextView.buildSpannable("Thanks for watching!", Color.WHITE, size));

        // This only prepares the track; playback starts when resume reaches SceneAnimation.resume.
        playMusic(source, looping);
    }

    @Override
    public long getDuration() {
        // Fixed at seven pages of three seconds, whether or not a timeline is set.
        return 21000L;
    }

    void applyTimeline(long currentTime) {

        float time = currentTime / 1000F;

        CreditRoll.CreditPage page = timeline.pageAt(time);

        float startPosition = page.startTime;
        float duration =  page.duration;
        // Each page's length comes from the timeline, so the fade-out starts half a second before
        // that page's own end.
        textView.setText(page.text);

        float alpha = 1;
        float rel = (time - startPosition);

        if (rel <= 0.5F) {
            alpha = rel / 0.5F;
        } else {
            if (rel >= duration - 0.5F) {
                // Example: a 4 s page at rel 3.8 gives (4 - 3.8) / 0.5 = 0.4.
                alpha = (duration - rel) / 0.5F;
            } else {
                alpha = 1F;
            }
        }

        textView.setAlpha(alpha);

        if (time >= timeline.totalDuration) {
            running = false;
        }
    }

    @Override
    public void halt() {
        // Only clears running; the next tick then stops and notifies the listener, and the music
        // is not paused here.
        running = false;
    }
}
