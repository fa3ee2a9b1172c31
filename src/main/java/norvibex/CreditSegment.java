/*
 * Plays a credit segment. load parses the segment's XML layout into layers, swaps the layers with
 * ids video1 to video3 for muted VideoLayers, and finds the text layer that drives timing. play
 * starts a 50 ms ticker on a Handler; it plays one clip per second for the first three seconds,
 * advances the text by elapsed seconds and calls finish once the text layer's duration has passed.
 * pause freezes elapsed time without stopping the ticker, and a later play resumes.
 */
package norvibex;

import android.os.Handler;
import android.util.Log;

import com.beltato.moooplus.MainActivity;
import com.beltato.moooplus.XmlDictionaryParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

public class CreditSegment extends Segment {

    private long startTime;
    private long lastTime;
    private boolean paused;

    private MultiLineTextLayer textLayer;
    private ArrayList<VideoLayer> clips;

    public CreditSegment() {
        type = SegmentType.Credit;
    }

    private Handler handler;
    private Runnable ticker;

    /**
     * Clip i is played during second i of the run, and from 3000 ms on every clip is paused. This
     * runs on every tick, not only when the second changes.
     */
    private void updateProgress(long timeElapsed) {
        if (timeElapsed < 1000) {
            clips.get(0).play();
        }
        else if (timeElapsed < 2000) {
            clips.get(1).play();
        }
        else if (timeElapsed < 3000) {
            clips.get(2).play();
        }
        else {
            for (VideoLayer vl : clips) {
                vl.pause();
            }
        }

        if (textLayer != null) textLayer.updateText(timeElapsed / 1000.0f);
    }

    @Override
    public void load() {

        // Without a layout file nothing is loaded, textLayer stays null and isReady reports false.
        if (!(new File(getLayoutPath()).exists())) return;

        Hashtable<String, Object> dict = XmlDictionaryParser.readDictionary(getLayoutPath());
        Hashtable<String, Object> segment = (Hashtable<String, Object>) XmlDictionaryParser.getNested(dict, "segment");
        Log.d("ASS", "Dict = " + segment.toString());

        parseLayers((ArrayList<Hashtable>) XmlDictionaryParser.getNested(segment, "layers", "layer"));

        loadBgm((Hashtable<String, Object>) XmlDictionaryParser.getNested(segment, "backgroundMusic"));
        loadAudio((Hashtable<String, Object>) XmlDictionaryParser.getNested(segment, "audio"));

        textLayer = (MultiLineTextLayer) findLayer(MultiLineTextLayer.class);

        clips = new ArrayList<>();
        // Each replacement copies the placeholder's geometry and sizing modes and starts muted. It
        // points at the packaged raw resource until setClipUrls supplies paths, and takes the
        // placeholder's index so drawing order is kept.
        for (int i = 1; i <= 3; i++) {
            Layer replaceMe = findLayerById("video" + i);
            Log.d("ASS", "Replace " + replaceMe.name);

            VideoLayer newVideo = new VideoLayer();
            newVideo.volume = 0;
            newVideo.name = replaceMe.name;
            newVideo.width = replaceMe.width;
            newVideo.height = replaceMe.height;
            newVideo.left = replaceMe.left;
            newVideo.right = replaceMe.right;
            newVideo.top = replaceMe.top;
            newVideo.bottom = replaceMe.bottom;
            newVideo.widthMode = replaceMe.widthMode;
            newVideo.heightMode = replaceMe.heightMode;

            newVideo.videoPath = "android.resource://" + MainActivity.instance.getPackageName() + "/raw/animu";
            int idx = layers.indexOf(replaceMe);
            layers.remove(idx);
            layers.add(idx, newVideo);
            clips.add(newVideo);
            Log.d("ASS", "Added " + newVideo.name);
        }
    }

    /**
     * Assigns paths in order, up to the shorter of the two lists; clips is created in load, which
     * must run first.
     */
    public void setClipUrls(ArrayList<String> urls) {
        for (int i = 0; i < clips.size() && i < urls.size(); i++) {
            clips.get(i).videoPath = urls.get(i);
        }
    }

    @Override
    public boolean isReady() {
        return textLayer != null;
    }

    @Override
    public void play() {
        // A segment that isn't ready reports done at once so its owner can move on.
        if (!isReady()) {
            Log.d("ASS", "Text segment no preview!");
            if (listener != null) listener.get().onSegmentDone(this);
            return;
        }

        // Resuming only clears the flag; the ticker from the first play is still posting and picks
        // up from there.
        if (paused) {
            paused = false;
            return;
        }

        Log.d("ASS", "Text segment play!");

        super.play();

        lastTime = startTime = System.currentTimeMillis();

        handler = new Handler();
        ticker = new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                // time spent paused does not count towards the elapsed time
                if (paused) startTime += now - lastTime;
                lastTime = now;

                long timeElapsed = lastTime - startTime;
                if (!paused) updateProgress(timeElapsed);
                // With a 5 s text duration, ticks come about every 50 ms and finish runs on the
                // first tick at or past 5000 ms of unpaused time.
                if (timeElapsed >= textLayer.duration * 1000.0f) {
                    finish();
                } else {
                    handler.postDelayed(ticker, 50);
                }
            }
        };

        // The first tick runs synchronously, so clip 0 starts before play returns.
        ticker.run();
    }

    @Override
    public void finish() {
        for (VideoLayer vl: clips) {
            vl.pause();
        }
        // Removing the pending callback stops further ticks; handler and ticker exist only after
        // play has started the run.
        handler.removeCallbacks(ticker);
        if (listener != null) listener.get().onSegmentDone(this);
    }

    @Override
    public void pause() {
        // Clips are paused, but the ticker keeps posting and only shifts startTime while paused.
        paused = true;
        for (VideoLayer vl: clips) {
            vl.pause();
        }
    }

}
