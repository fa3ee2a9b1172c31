/*
 * Animates a multi-line text layer on a timer as a text insert segment. load reads layout.xml,
 * loads music, speech and layers, and keeps the first MultiLineTextLayer. play starts the audio
 * and a 50 ms ticker that passes elapsed seconds to that layer until its duration is reached;
 * finish then stops the ticker and tells the listener.
 */
package norvibex;

import android.os.Handler;
import android.util.Log;

import com.beltato.moooplus.XmlDictionaryParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

public class TextSegment extends Segment {

    public TextSegment() {
        this.type = SegmentType.TextInsert;
    }

    @Override
    public void load() {

        // Without layout.xml the segment stays unloaded, and isReady stays false.
        if (!new File(getLayoutPath()).exists()) {
            return;
        }

        Hashtable fullDict = XmlDictionaryParser.readDictionary(getLayoutPath());

        Hashtable dict = (Hashtable)XmlDictionaryParser.getNested(fullDict, "segment");

        loadBgm((Hashtable)XmlDictionaryParser.getNested(dict, "backgroundMusic"));
        loadAudio((Hashtable)XmlDictionaryParser.getNested(dict, "audio"));

        Log.d("ASS", "Dict = " + dict.toString());

        ArrayList<Hashtable> layers = (ArrayList<Hashtable>)XmlDictionaryParser.getNested(dict, "layers", "layer");
        this.parseLayers(layers);

        this.textLayer = (MultiLineTextLayer)findLayer(MultiLineTextLayer.class);

    }

    private MultiLineTextLayer textLayer;

    /// Animation logic
    private boolean paused;
    private long lastTime;
    private long startTime;
    private Handler handler;
    private Runnable ticker;

    void updateProgress(long elapsedMs) {
        // Milliseconds become seconds: 1500 ms gives 1.5.
        this.textLayer.updateText((float)elapsedMs / 1000);
    }

    @Override
    public boolean isReady() {
        return this.textLayer != null;
    }

    @Override
    public void play() {
        if (!this.isReady()) {
            Log.d("ASS", "Text segment no preview!");
            return;
        }

        // A paused segment only resumes its clock here, because its ticker is still posted; going
        // on would start a second ticker.
        if (this.paused) {
            this.paused = false;
            return;
        }
        Log.d("ASS", "Text segment play!");

        super.play();

        this.lastTime = System.currentTimeMillis();
        this.startTime = this.lastTime;
        // new Handler() binds to the calling thread's looper, so play must run on a thread that
        // has one, such as the main thread.
        this.handler = new Handler();
        this.ticker = new Runnable() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                if (paused) {
                    // While paused, startTime moves forward by the gap since the previous tick, so
                    // elapsed time stays frozen; a 2-second pause shifts startTime by about 2000
                    // ms.
                    startTime += currentTime - lastTime;
                }
                lastTime = currentTime;
                long elapsedMs = lastTime - startTime;
                if (!paused)
                    updateProgress(elapsedMs);
                // Duration is in seconds: a value of 4.5 ends the segment once 4500 ms have
                // elapsed.
                if (elapsedMs >= textLayer.duration * 1000) {
                    finish();
                } else
                    handler.postDelayed(ticker, 50);
            }
        };
        this.ticker.run();
    }

    @Override
    public void finish() {
        if (handler != null && ticker != null)
            handler.removeCallbacks(ticker);

        if (this.listener != null)
            this.listener.get().onSegmentDone(this);
    }

    @Override
    public void pause() {
        this.paused = true;
    }


}
