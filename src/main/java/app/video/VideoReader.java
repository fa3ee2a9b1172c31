/*
 * Plays back a recorded video together with per-frame corner data stored in an XML file. loadFaces
 * parses that file into a time-ordered list of Quads, with this class acting as its own SAX
 * content handler, and prepareAudio sets up a MediaPlayer on the same file for sound. A worker
 * thread repeatedly calls stepPlayback, which turns elapsed wall-clock time into a video position
 * and calls renderFrameAt. For each new frame, renderFrameAt looks up the Quad in effect at that
 * time, asks the detector for a mask when the Quad covers a non-empty region, and passes
 * everything to the listener's draw. Playback ends when no frame comes back, on stop, or on an
 * exception, and finishPlayback then releases audio and video and notifies the listener.
 */
package app.video;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.MediaPlayer;
import android.util.Log;

import com.beltato.moooplus.DocumentDetector;
import com.beltato.moooplus.Quad;

import java.io.FileInputStream;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import codec.ExtractedFrame;
import codec.FrameExtractor;

public class VideoReader extends DefaultHandler {
    /**
     * Timestamp in ms of the last frame handed to the listener. -1 means none yet, so the first
     * frame after openVideo is drawn.
     */
    long lastFrameMs = -1;
    /**
     * Keeps the worker loop alive. stop and finishPlayback clear it so the loop exits.
     */
    private boolean running = false;
    /**
     * Wall-clock time treated as video position zero, so the play position is now - startTimeMs.
     * pause and resume shift this value instead of tracking position directly.
     */
    private long startTimeMs;
    /**
     * Wall-clock time of the previous step, used to measure how long playback has been paused.
     */
    private long lastTimeMs;
    private boolean paused;
    private FrameExtractor frameExtractor;
    /**
     * Quads in file order. findFaceAt stops at the first entry later than the requested time, so
     * the list is expected to be ascending by time. It is null until loadFaces runs.
     */
    ArrayList<Quad> frames;
    MediaPlayer audioPlayer;
    public WeakReference<ReaderListener> listener;
    private DocumentDetector detector = DocumentDetector.getInstance();

    public class DecodedFrame
    {
        public Bitmap bitmap;
        public float time;
        public Quad face;
        public Bitmap mask;
    }

    public interface ReaderListener extends DrawCallback
    {
        void onPlaybackFinished();
    }

    public VideoReader(ReaderListener _listener)
    {
        listener = new WeakReference<>(_listener);
    }

    /**
     * Returns the last Quad whose time is not after the given time, or the first Quad if the time
     * precedes all entries. An empty list yields a fresh Quad. Example: entries at 0.0, 0.5 and
     * 1.0 with time 0.7 take 0.0, then 0.5, then break at 1.0, returning 0.5.
     */
    private Quad findFaceAt(float time)
    {
        if (frames.size() == 0)
            return new Quad();
        Quad result = frames.get(0);

        for(Quad q : frames)
        {
            if (q.time > time)
                break;
            result = q;
        }

        return result;
    }

    /**
     * The return value drives the worker loop: true keeps it going. While paused, each step adds
     * the gap since the last step to startTimeMs, so 300 ms spent paused moves the start forward
     * by 300 ms and playTime resumes where it stopped. When neither paused nor running, it returns
     * false.
     */
    private boolean stepPlayback()
    {
        long now = System.currentTimeMillis();
        long playTime = (now - startTimeMs);
        boolean result = false;

        if (paused)
        {
            // Shift the start so the paused interval is not counted as play time
            startTimeMs += (now - lastTimeMs);
            lastTimeMs = now;
            return true;
        }
        else if (running)
        {
            // renderFrameAt returns false when the extractor has no frame or throws, which ends
            // playback.
            result = renderFrameAt(playTime);

            lastTimeMs = now;

            if (!result)
            {
                Log.d("VideoReader", "EOF!!!");
            }
        }

        return result;
    }

    /**
     * Does the same per-frame work as renderFrameAt for a caller-supplied bitmap, but returns the
     * result instead of drawing it. timeMs is converted to seconds to match the face times; for
     * example, 1500 becomes 1.5. It returns null if anything throws.
     */
    public DecodedFrame processFrame(Bitmap bitmap, long timeMs)
    {
        float time = timeMs / 1000.0f;
        try {
            Quad transform = findFaceAt(time);
            DecodedFrame decoded = new DecodedFrame();

            // A region with zero width or zero height is treated like no detection. The Quad is
            // flagged as undetected and no mask is produced.
            if (transform == null || !transform.detected || transform.bounds().width() == 0 || transform.bounds().height() == 0) {
                transform.detected = false;
                decoded.bitmap = bitmap;
                decoded.time = time;
                decoded.face = transform;
                decoded.mask = null;
            } else {
                // Corners are packed as x,y pairs in the order top-left, bottom-left, top-right,
                // bottom-right, the same order as x1..x4 in the face XML.
                float targetAttr[] = {
                        transform.topLeft.x, transform.topLeft.y,
                        transform.bottomLeft.x, transform.bottomLeft.y,
                        transform.topRight.x, transform.topRight.y,
                        transform.bottomRight.x, transform.bottomRight.y
                };

                detector.detectWithCorners(bitmap, targetAttr);

                decoded.bitmap = bitmap;
                decoded.time = time;
                decoded.face = transform;
                // The mask is read from the detector's result field right after detectWithCorners.
                decoded.mask = detector.result;
            }
            return decoded;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    public void setColorKey(int color)
    {
        detector.overlayColor = color;
    }

    /**
     * Resets the clock and lastFrameMs together with opening the extractor, so timing starts once
     * the decoder is ready and its first frame is drawn.
     */
    public void openVideo(String videoPath)
    {
        frameExtractor = new FrameExtractor();
        frameExtractor.open(videoPath);
        startTimeMs = lastTimeMs = System.currentTimeMillis();
        lastFrameMs = -1;
    }

    /**
     * Faces and audio are prepared on the caller's thread. The video is opened on the worker
     * thread, and audio starts only after that. The loop steps every 20 ms, and finishPlayback
     * runs however the loop ends.
     */
    public void startPlayback(final String videoPath, final String facesPath)
    {
        loadFaces(facesPath);
        prepareAudio(videoPath);
        startTimeMs = lastTimeMs = System.currentTimeMillis();
        running = true;
        paused = false;

        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("ASS", "New decoder!");
                openVideo(videoPath);

                if (audioPlayer != null)
                {
                    Log.d("Audio", "Start audio");
                    audioPlayer.start();
                }

                try {
                    while (running && stepPlayback())
                        Thread.sleep(20);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finishPlayback();

                Log.d("ASS", "Finish!");
            }
        }).start();
    }

    /**
     * Starts in the paused state at initialTimeMs. Audio is prepared but not started; resume
     * starts it.
     */
    public void resumePlayback(final String videoPath, final String facesPath, final long initialTimeMs)
    {
        prepareAudio(videoPath);
        startTimeMs = lastTimeMs = System.currentTimeMillis() - initialTimeMs;
        running = true;
        paused = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("ASS", "New decoder!");
                loadFaces(facesPath);
                openVideo(videoPath);
                // openVideo has just reset startTimeMs and lastTimeMs to now, so the offset is
                // applied again here. With initialTimeMs 4000, start = now - 4000 and playTime is
                // about 4000.
                startTimeMs = lastTimeMs - initialTimeMs;
                // Draws the frame at the resume point once, so the paused view shows it before the
                // loop starts holding.
                renderFrameAt(initialTimeMs);

                try {
                    while (running && stepPlayback())
                        Thread.sleep(10);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                finishPlayback();
                Log.d("ASS", "Finish!");
            }
        }).start();
    }

    public boolean isPaused() { return paused; }

    /**
     * Asks the extractor for the frame at ms and converts its microsecond timestamp, for example
     * 1533000 to 1533 ms and 1.533 s. If the extractor returns the same frame as last time,
     * nothing is redrawn but true is returned, so the loop keeps waiting.
     */
    public boolean renderFrameAt(long ms) {
        boolean result = true;

        try {
            ExtractedFrame frame = frameExtractor.getFrameAt(ms);
            if (frame == null)
                return false;

            long frameMs = frame.timestampUs / 1000;

            if (frameMs == lastFrameMs)
                return true;

            lastFrameMs = frameMs;
            float time = frameMs / 1000.0f;

            Quad transform = findFaceAt(time);

            if (transform == null || !transform.detected || transform.bounds().width() == 0 || transform.bounds().height() == 0) {
                transform.detected = false;
                if (listener != null && listener.get() != null)
                    listener.get().draw(frame.bitmap, time, transform, null, this);
            } else {
                float targetAttr[] = {
                        transform.topLeft.x, transform.topLeft.y,
                        transform.bottomLeft.x, transform.bottomLeft.y,
                        transform.topRight.x, transform.topRight.y,
                        transform.bottomRight.x, transform.bottomRight.y
                };

                detector.detectWithCorners(frame.bitmap, targetAttr);

                if (listener != null && listener.get() != null)
                    listener.get().draw(frame.bitmap, time, transform, detector.result, this);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }

        return result;
    }

    /**
     * Can be called repeatedly; after the first release the extractor is null and later calls do
     * nothing.
     */
    public void closeVideo()
    {
        if (frameExtractor != null) {
            frameExtractor.release();
            frameExtractor = null;
        }
    }

    /**
     * Stops and releases any previous player before creating a new one for the video file.
     * Failures at either stage are only printed.
     */
    void prepareAudio(String videoPath)
    {
        Log.d("Audio", "Remove audio");
        try
        {
            if (audioPlayer != null) {
                audioPlayer.stop();
                audioPlayer.release();
            }
        } catch(Exception e){
            e.printStackTrace();
        }

        Log.d("Audio", "create audio");
        try {
            audioPlayer = new MediaPlayer();
            audioPlayer.setDataSource(videoPath);
            audioPlayer.prepare();

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Freezes the play clock through the paused flag and pauses audio if it is playing.
     */
    public void pause() {
        paused = true;
        pauseAudio();
    }

    /**
     * The list is replaced before parsing, so a null path leaves it empty. Parse errors are
     * logged, and any Quads added before the error remain in the list.
     */
    public void loadFaces(String facesPath)
    {
        frames = new ArrayList<>();

        if (facesPath == null)
            return;

        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            xr.setContentHandler(this);
            // External entities are never loaded
            xr.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            InputSource source = new InputSource();
            FileInputStream fin = new FileInputStream(facesPath);
            source.setByteStream(fin);
            xr.parse(source);
            fin.close();
        } catch (Exception e) {
            Log.d("VideoReader", "ERROR = " + e.getMessage());
        }
    }

    /**
     * Clears paused so stepPlayback renders again from the shifted clock, and starts audio.
     */
    public void resume() {

        paused = false;
        startAudio();
    }

    /**
     * If the worker loop is not running, cleanup and the listener callback happen here directly.
     * Otherwise clearing running lets the worker thread exit its loop and call finishPlayback
     * itself.
     */
    public void stop()
    {
        if (!running)
        {
            finishPlayback();
            return;
        }
        Log.d("CRASH", "Outer stop");
        running = false;
        paused = false;
    }

    /**
     * Runs on the worker thread when the loop ends, or from stop when no loop is running.
     */
    void finishPlayback() {
        Log.d("CRASH", "Inner stop");
        running = false;
        paused = false;
        releaseAudio();
        closeVideo();
        if (listener != null && listener.get() != null)
            listener.get().onPlaybackFinished();
        else
            Log.d("VideoReader", "No delegate?!");
    }

    void pauseAudio() {
        if (audioPlayer != null && audioPlayer.isPlaying())
            audioPlayer.pause();
    }

    void startAudio() {
        if (audioPlayer != null) {
            audioPlayer.start();
        }
    }

    /**
     * Sets the player to null, so a second call does nothing.
     */
    void releaseAudio() {
        if (audioPlayer == null)
            return;
        audioPlayer.stop();
        audioPlayer.release();
        audioPlayer = null;
    }

    /**
     * Each face element becomes one Quad appended to frames. hasFace matches "True" ignoring case,
     * and x1..y4 map to top-left, bottom-left, top-right, bottom-right. A missing numeric
     * attribute makes parseFloat throw, which ends the parse and is logged in loadFaces.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (localName.equals("face")) {
            Quad q = new Quad();
            q.time = Float.parseFloat(attributes.getValue("t"));
            q.detected = attributes.getValue("hasFace").equalsIgnoreCase("True");
            q.topLeft = new PointF(Float.parseFloat(attributes.getValue("x1")), Float.parseFloat(attributes.getValue("y1")));
            q.bottomLeft = new PointF(Float.parseFloat(attributes.getValue("x2")), Float.parseFloat(attributes.getValue("y2")));
            q.topRight = new PointF(Float.parseFloat(attributes.getValue("x3")), Float.parseFloat(attributes.getValue("y3")));
            q.bottomRight = new PointF(Float.parseFloat(attributes.getValue("x4")), Float.parseFloat(attributes.getValue("y4")));
            frames.add(q);
        }
    }

}
