/*
 * Shows one full-screen video layer as a trailer segment. load parses layout.xml, takes the first
 * VideoLayer, records a .mp4 file name and its volume, and points the layer at a video bundled
 * with the app. It then rewrites layout.xml at once through saveXml, using a fixed two-layer
 * layout. play and pause drive the video layer directly instead of the shared audio players, and
 * the video's completion calls finish, which pauses the video and notifies the listener.
 */
package norvibex;

import android.util.Log;
import android.util.Xml;

import com.beltato.moooplus.MainActivity;
import com.beltato.moooplus.PathUtils;
import com.beltato.moooplus.XmlDictionaryParser;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import org.xmlpull.v1.XmlSerializer;

public class TrailerSegment extends Segment {

    public String fileName;
    public int volume;

    public TrailerSegment() {
        this.type = SegmentType.Trailer;
        // The default volume of 100 is kept when the layout has no video layer.
        this.volume = 100;
    }

    @Override
    public void load() {
        Log.d("HEY", "Trailer load!");

        if (!new File(getLayoutPath()).exists()) {
            return;
        }

        Hashtable fullDict = XmlDictionaryParser.readDictionary(getLayoutPath());

        ArrayList<Hashtable> layers = (ArrayList<Hashtable>)XmlDictionaryParser.getNested(fullDict, "segment", "layers", "layer");
        this.parseLayers(layers);

        this.videoLayer = (VideoLayer) this.findLayer(VideoLayer.class);
        if (this.videoLayer != null) {
            // The stored name keeps only the file name, with its extension replaced by .mp4, and
            // saveXml writes it under Trailers/.
            this.fileName = PathUtils.fileName(this.videoLayer.videoPath);
            this.fileName = PathUtils.stripExtension(fileName) + ".mp4";
            this.volume = this.videoLayer.volume;

            // Playback uses a raw resource URI built from the app's package name, not the path
            // given in the layout.
            this.videoLayer.videoPath = "android.resource://" + MainActivity.instance.getPackageName() + "/raw/animu";

            this.videoLayer.onFinished = new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            };
        }

        Log.d("ASS", String.format("Load segment from xml: %s", this.fileName));

        // Runs on every load, so whenever a video layer was found, layout.xml is replaced by
        // saveXml's fixed form.
        this.saveXml();

    }

    VideoLayer videoLayer;

    @Override
    public boolean isReady() {
        // Ready as soon as layout.xml exists in the segment folder.
        return new File(getLayoutPath()).exists();
    }

    @Override
    public void play() {
        // Without a layout, the listener is told at once that the segment is done, so whatever
        // plays segments in sequence can move on.
        if (!this.isReady()) {
            Log.d("ASS", "Text segment no preview!");
            if (this.listener != null)
                this.listener.get().onSegmentDone(this);
            return;
        }

        this.videoLayer.play();
    }

    @Override
    public void finish() {
        this.videoLayer.pause();

        if (this.listener != null)
            this.listener.get().onSegmentDone(this);
    }

    @Override
    public void pause() {
        this.videoLayer.pause();
    }

    @Override
    public void saveXml() {

        // Nothing is written without a file name, which happens when load found no video layer.
        // Otherwise the old file is deleted first, and if writing fails the exception is only
        // printed.
        if (this.fileName == null) return;

        String path = getLayoutPath();
        File file = new File(path);
        file.delete();

        XmlSerializer serializer;
        FileOutputStream fileOutput;

        try {
            fileOutput = new FileOutputStream(path);
            serializer = Xml.newSerializer();
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.setOutput(fileOutput, "UTF-8");
            serializer.startDocument("UTF-8", null);

            serializer.startTag("", "segment");
            serializer.startTag("", "layers");

            // Layer Background
            serializer.startTag("", "layer");
            serializer.attribute("", "type", "image");
            serializer.attribute("", "id", "background");
            // The 0x prefix is the form that parseLayers turns into # when the file is read back.
            serializer.attribute("", "color", "0x000000");

            serializer.startTag("", "align");
            serializer.attribute("", "horizontal", "stretch");
            serializer.attribute("", "vertical", "stretch");
            serializer.endTag("", "align");

            serializer.endTag("", "layer");

            // Layer Trailer
            serializer.startTag("", "layer");
            serializer.attribute("", "type", "video");
            serializer.attribute("", "id", "trailer");
            serializer.attribute("", "vol", Integer.toString(this.volume));

            serializer.startTag("", "align");
            serializer.attribute("", "horizontal", "stretch");
            serializer.attribute("", "vertical", "stretch");
            serializer.endTag("", "align");

            serializer.startTag("", "source");
            serializer.endTag("", "source");

            serializer.startTag("", "file");
            serializer.attribute("", "location", "resources");
            // The text holds the Trailers/ relative path, which the next load reads as the video
            // layer's file.
            serializer.text("Trailers/" + this.fileName);
            serializer.endTag("", "file");

            serializer.endTag("", "layer");


            serializer.endTag("", "layers");
            serializer.endTag("", "segment");

            serializer.endDocument();
            serializer.flush();
            fileOutput.close();
        } catch (Exception e) {
            e.printStackTrace();

        }

    }
}
