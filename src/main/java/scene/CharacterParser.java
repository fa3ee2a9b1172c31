/*
 * Extends the scene parser for character scenes, recording character names, sample and music
 * files, and one transform (scale, pivot, offset) plus a tint taken from the script. The
 * startElement override builds layers and sends nested elements to the open layer, while
 * readElement handles character, sample and music elements. Paths come from the shared story, so
 * story must be set first; loadFrames reads frame times from a .tmg2 file named after the scene's
 * position.
 */
package scene;

import android.graphics.Color;
import android.util.Log;

import com.beltato.moooplus.StorageUtils;
import com.beltato.moooplus.Thumbnail;

import app.overlay.EffectLayer;
import app.overlay.FaceLayer;
import app.overlay.ImageLayer;
import app.overlay.Layer;
import app.overlay.StampLayer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class CharacterParser extends SceneParser {
    public List<Thumbnail> items = new ArrayList<Thumbnail>();
    public List<String> characterNames = new ArrayList<String>();
    
    /**
     * Created on the first loadFrames call and only appended to afterwards, so a second call adds
     * the times again.
     */
    private ArrayList<Float> frameTimes;

    private String musicFile = null;
    private String sampleFile;
    /**
     * Set to true by each music element unless its loop attribute says otherwise; any value but a
     * case-insensitive "true" means false.
     */
    public boolean looping;
    
    /**
     * Written either by a character element with an s attribute or by a face-layer pin element;
     * the last one parsed wins.
     */
    public float scale;
    public int tint;
    public float pivotX;
    public float pivotY;
    public float offsetX;
    public float offsetY;

    public CharacterParser(Attributes atts) {
        super(atts);
    }

    public String samplePath() {
        if (story == null) {
            return null;
        }
        return story.getSamplesDir() + "/" + sampleFile;
    }
    
    public String samplePathFor(String character) {
        if (story == null) {
            return null;
        }
        return story.getSamplesDir() + " " + character + "/" + sampleFile;
    }

    /**
     * A character element with an s attribute also needs x and y and centres the pivot at 0.5;
     * without s, only the name is recorded.
     */
    public void readElement(String name, Attributes atts) {
        if (name.equals("character")) {
            characterNames.add(atts.getValue("name"));
            String scaleString = atts.getValue("s");
            if (scaleString != null) {
                scale = Float.parseFloat(scaleString);
                pivotX = pivotY = 0.5f;
                offsetX = Float.parseFloat(atts.getValue("x"));
                offsetY = Float.parseFloat(atts.getValue("y"));
            }
        } else if (name.equals("sample")) {
            sampleFile = atts.getValue("file");
        } else if (name.equals("music")) {
            musicFile = atts.getValue("file");
            looping = true;
            String loop = atts.getValue("loop");
            if (loop != null) {
                looping = Boolean.parseBoolean(loop);
            }
        }
    }

    public String musicPath() {
        if (story == null) {
            return null;
        }
        if (musicFile == null) {
            return null;
        }
        return story.folder + "/" + story.storyId + "/" + musicFile;
    }
    
    /**
     * story must be non-null, as it is used before the try. The file name is the scene's 1-based
     * position in story.scenes, so the third scene reads "3.tmg2".
     */
    public void loadFrames() {
        String framePath = story.getSamplesDir() + "/" + (story.scenes.indexOf(this)+1) + ".tmg2";
        if (!StorageUtils.fileExists(framePath)) {
            return;
        }
        try {
            BufferedReader frameReader = new BufferedReader( new FileReader(StorageUtils.resolveStoragePath(framePath)) );
            String line;
            String lastLine = "";
            while ((line = frameReader.readLine()) != null) {
                lastLine = line;
            }
            frameReader.close();
            // Only the last line is used: "0,0.5,1.25" yields 0, 0.5 and 1.25. An empty file
            // leaves "", which fails to parse and is caught; a bad value keeps the times added
            // before it.
            String[] times = lastLine.split(",");
            if (frameTimes == null) {
                frameTimes = new ArrayList<Float>();
            }
            for (String time : times) {
                frameTimes.add(Float.parseFloat(time));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
    	Log.d("Parser","Open " + localName);
    	
        if (currentLayer != null) {
        	Log.d("Parser","Layer parse");
            // Inside a face layer, a pin element sets the transform from height, sx/sy and dx/dy
            // before the layer also parses it.
            if (currentLayer instanceof FaceLayer && localName.equals("pin")) {
                scale = Float.parseFloat(atts.getValue("height"));
                pivotX = Float.parseFloat(atts.getValue("sx"));
                pivotY = Float.parseFloat(atts.getValue("sy"));
                offsetX = Float.parseFloat(atts.getValue("dx"));
                offsetY = Float.parseFloat(atts.getValue("dy"));
            }
            currentLayer.parseElement(localName, atts);
           	Log.d("Parser","Layer done");
        } else if (localName.equals("layer")) {
            String type = atts.getValue("type");

            Layer layer = null;

            // Unlike the base class, there is no text type here, so text layers fall to the ignore
            // branch.
            if (type.equals("image")) {
                layer = currentLayer = new ImageLayer();
                ((ImageLayer)layer).basePath = layerBasePath();
            } else if (type.equals("stamp")) {
                layer = currentLayer = new StampLayer();
                ((StampLayer)layer).basePath = layerBasePath();
            } else if (type.equals("face")) {
                FaceLayer faceLayer = new FaceLayer();
                currentLayer = faceLayer;
                faceLayer.basePath = layerBasePath();
                // Face layers are added here and return early, so the shared add below never adds
                // them twice.
                layers.add(faceLayer);
                String tintString = atts.getValue("colorize");
                if (tintString != null) {
                    // Accepts hex with or without a 0x prefix and forces the alpha opaque, so
                    // "ff8800" becomes red 255, green 136, blue 0, alpha 255.
                    int colorHex = tintString.toLowerCase().startsWith("0x") ? Integer.parseInt(tintString.substring(2), 16) : Integer.parseInt(tintString, 16);
                    tint = Color.argb(0xFF, Color.red(colorHex), Color.green(colorHex), Color.blue(colorHex));

                }
                String rotateString = atts.getValue("rotate");
                if (rotateString != null) {
                    try {
                        faceLayer.rotation = Float.parseFloat(rotateString);
                    } catch (Exception e) {
                        faceLayer.rotation = 0f;
                        e.printStackTrace();
                    }
                }
                return;
            } else if (type.equals("process")) {
            	EffectLayer substrateEffectLayer = new EffectLayer();
                layer = currentLayer = substrateEffectLayer;
                // Every layer parsed so far gets this effect as its subLayer; layers declared
                // after it are not linked.
                for (Layer previousLayer : layers) {
                	previousLayer.subLayer = substrateEffectLayer; // Assign sublayers
                }
            } else {
                // Unknown types leave currentLayer null, so their child elements are read as
                // top-level elements.
                return;
            }
            
            layers.add(layer);
        }
    }
}
