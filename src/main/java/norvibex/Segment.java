/*
 * Holds one segment of a project: its kind, its folder on disk, a list of layers built from parsed
 * layout dictionaries, and optional background music and speech audio. Subclasses read their
 * layout in load() and call loadBgm, loadAudio and parseLayers to fill these fields. loadViews
 * then attaches every layer to a FrameLayout, fills the user label and image layers, and prepares
 * the media players from the paths stored earlier, so load must run before loadViews. The two
 * MediaPlayer fields are static, so all segments share one music player and one speech player, and
 * setting up one segment stops the previous segment's audio. Play, pause and finish are hooks that
 * subclasses override, and they report completion through a weakly held SegmentListener.
 */
package norvibex;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.beltato.moooplus.PathUtils;
import com.beltato.moooplus.UserSession;
import com.beltato.moooplus.XmlDictionaryParser;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;

public class Segment {
    /**
     * Kind of segment; subclasses such as TextSegment and TrailerSegment set it in their
     * constructors, and labelOf maps it to a display label.
     */
    public enum SegmentType {
        None,
        Trailer,
        Webcam,
        VoiceImage,
        VoiceVideo,
        TextInsert,
        VideoInsert,
        Credit,
    }

    public SegmentType type = SegmentType.None;
    public String name;
    public String title;
    public String userName;
    public String rootDir;
    /**
     * Held weakly, so the segment does not keep its Project alive; it is set through setOwner.
     */
    private WeakReference<Project> owner;
    // Folder name
    public String folderName;
    public String audioFile;
    public String note;

    /**
     * Null until parseLayers runs, and null again after clearLayers; findLayer, findLayerById,
     * loadViews and releaseViews iterate it directly, so they need layers to have been parsed
     * first.
     */
    ArrayList<Layer> layers;

    public static Segment instance;
    /**
     * Credit, None and any value without a case fall through the switch to the generic "SEGMENT"
     * label.
     */
    public static String labelOf(SegmentType type) {
        switch (type) {
            case TextInsert:
                return "TEXT INSERT";
            case Trailer:
                return "TRAILER";
            case Webcam:
                return "WEBCAM RECORDING";
            case VoiceImage:
                return "VOICEOVER IMAGES";
            case VoiceVideo:
                return "VOICEOVER VIDEO";
            case VideoInsert:
                return "VIDEO INSERT";
        }
        return "SEGMENT";
    }

    public Segment() {
        
    }

    /**
     * Does nothing in the base class; subclasses read their layout file here.
     */
    public void load() {
    }

    /**
     * Relative paths resolve against the segment folder, and because getDirectory creates that
     * folder when it is missing, every call can create directories on disk.
     */
    public String resolvePath(String relPath) {
        return PathUtils.resolvePath(getDirectory(), relPath);
    }

    /**
     * Returns the first layer that is an instance of the given class, subclasses included, or
     * null; list order is layout order.
     */
    public Layer findLayer(Class type) {
        for(Layer l: layers) {
            if (type.isInstance(l)) {
                return l;
            }
        }
        return null;
    }

    // BGM things
    String bgmPath;
    /**
     * Volume runs from 0 to 1 and comes from the layout's percentage value.
     */
    float bgmVolume;
    boolean loopBgm;
    boolean hasBgm;
    // Speech & audios things
    protected String speechPath;
    protected float speechVolume;

    /**
     * Sets the user name text before attaching, attaches every layer in list order, and binds the
     * user image only after all layers are attached, so getView is read from an attached layer.
     * Only layers whose id matches case-insensitively and whose class fits are touched.
     */
    public void loadViews(FrameLayout mainLayout) {

        Layer userNameLayer = findLayerById("label_user");
        if (userNameLayer != null && userNameLayer instanceof TextLayer) {
            ((TextLayer)userNameLayer).setText(UserSession.getInstance().current.label);
        }

        for (Layer layer : this.layers) {
            layer.attach(mainLayout);
        }

        Layer userLayer = findLayerById("image_user");
        if (userLayer != null && userLayer instanceof ImageLayer) {
            UserSession.getInstance().current.bindImage((ImageView)userLayer.getView());
        }

        // Audio is prepared last, from the paths that loadBgm and loadAudio stored during load;
        // without a prior load both paths are null and no player is created.
        setupBgm();
        setupSpeech();
    }

    /**
     * Resets every music setting first, so a null dictionary means no music. Backslashes in the
     * file path become slashes before it is resolved against the segment folder, and vol is a
     * percentage: "80" gives 0.8.
     */
    protected void loadBgm(Hashtable dictionary) {
        hasBgm = false;
        bgmVolume = 1;
        bgmPath = null;
        if (dictionary != null) {
            bgmPath = resolvePath(((String) dictionary.get("text")).replace("\\", "/"));
            String vol = (String) dictionary.get("vol");
            bgmVolume = Float.parseFloat(vol) / 100;
            hasBgm = true;
            // loopBgm is assigned only when the key exists, so otherwise it keeps its previous
            // value; only "1" turns looping on.
            if (dictionary.containsKey("loop")) {
                loopBgm = dictionary.get("loop").equals("1");
            }
        }
    }

    public void setOwner(Project owner) {
        this.owner = new WeakReference<Project>(owner);
    }

    /**
     * Base segments are never ready; subclasses decide from their own loaded state.
     */
    public boolean isReady() {
        return false;
    }


    /**
     * Detaches and drops any previous layers, then builds one Layer per dictionary, in order. The
     * subclass comes from the case-insensitive type: image, text (multi-line when mode is
     * multiLine), video, webcam, and a plain Layer for any other or missing type. Geometry,
     * alignment, visibility and rotation are read for every kind after the type-specific fields.
     */
    protected void parseLayers(ArrayList<Hashtable> layersArray) {
        this.clearLayers();

        this.layers = new ArrayList<Layer>();

        for (Hashtable layerDict : layersArray) {

            Layer layer = null;

            // A missing type becomes an empty string, so the chain below falls through to a plain
            // Layer.
            String layerType = (String) XmlDictionaryParser.getNested(layerDict, "type");
            if (layerType == null)
                layerType = "";
            if (layerType.equalsIgnoreCase("image")) {
                layer = new ImageLayer();
                ImageLayer imageLayer = (ImageLayer) layer;
                if (layerDict.containsKey("color")) {
                    // Colors written as 0xRRGGBB become #RRGGBB for Color.parseColor, e.g.
                    // 0x336699 becomes #336699; without a color key the background is fully
                    // transparent (0).
                    String hexColor = ((String) XmlDictionaryParser.getNested(layerDict, "color")).replace("0x", "#");
                    imageLayer.backgroundColor = Color.parseColor(hexColor);
                } else {
                    imageLayer.backgroundColor = 0x0;
                }

                if (layerDict.containsKey("file")) {
                    imageLayer.imagePath = resolvePath((String) XmlDictionaryParser.getNested(layerDict, "file", "text"));
                }

            } else if (layerType.equalsIgnoreCase("text")) {
                String mode = (String) XmlDictionaryParser.getNested(layerDict, "mode");
                if (mode != null && mode.equals("multiLine")) {
                    Log.d("ASS", "Has mode!");
                    // The "multiLine" mode match is case-sensitive, unlike the type match.
                    layer = new MultiLineTextLayer();
                } else {
                    Log.d("ASS", "No mode!");
                    layer = new TextLayer();
                }
                TextLayer textLayer = (TextLayer) layer;

                int bgColor = Color.parseColor((String) XmlDictionaryParser.getNested(layerDict, "background", "color"));
                // Opacity is a fraction from 0 to 1, scaled to an 8-bit alpha and truncated: 0.5
                // gives 127, which replaces the alpha of the parsed background color.
                float bgAlpha = Float.parseFloat((String) XmlDictionaryParser.getNested(layerDict, "background", "opacity"));
                int alpha = (int) (255 * bgAlpha);
                Log.d("ASS", "TLayer alpha = " + alpha + "");
                textLayer.backgroundColor = Color.argb(alpha, Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor));
                textLayer.textColor = Color.parseColor((String) XmlDictionaryParser.getNested(layerDict, "color", "text"));
                textLayer.fontSize = Integer.parseInt((String) XmlDictionaryParser.getNested(layerDict, "fontSize", "text"));
                if (layerDict.containsKey("text")) {
                    textLayer.text = (String) XmlDictionaryParser.getNested(layerDict, "text", "text");
                }

                // Multi-line layers also need a duration in seconds and an animation style; their
                // lines stay unset unless a texts entry exists.
                if (layer instanceof MultiLineTextLayer) {
                    MultiLineTextLayer multiLineLayer = (MultiLineTextLayer) layer;
                    multiLineLayer.duration = Float.parseFloat((String) XmlDictionaryParser.getNested(layerDict, "duration", "text"));
                    multiLineLayer.animStyle = (String) XmlDictionaryParser.getNested(layerDict, "animStyle", "text");

                    if (layerDict.containsKey("texts")) {
                        ArrayList<Hashtable> textsDict = (ArrayList<Hashtable>) XmlDictionaryParser.getNested(layerDict, "texts", "text");
                        ArrayList<String> lines = new ArrayList<String>();
                        for (Hashtable textLineDict : textsDict) {
                            // The #NAME# placeholder in each line becomes the segment's userName,
                            // or GUEST when it is null.
                            String text = ((String) textLineDict.get("text")).replace("#NAME#", this.userName != null ? this.userName : "GUEST");
                            lines.add(text);
                        }
                        multiLineLayer.lines = lines;
                    }
                }

            } else if (layerType.equalsIgnoreCase("video")) {
                layer = new VideoLayer();
                VideoLayer videoLayer = (VideoLayer)layer;
                videoLayer.volume = Integer.parseInt((String) XmlDictionaryParser.getNested(layerDict, "vol"));
                // Volume stays a 0-100 integer here, and VideoLayer divides it by 100 when the
                // player is prepared. The file path is stored as written, not resolved against the
                // segment folder.
                videoLayer.videoPath = (String) XmlDictionaryParser.getNested(layerDict, "file", "text");
            } else if (layerType.equalsIgnoreCase("webcam")) {
                layer = new WebcamLayer();

            } else {
                layer = new Layer();
            }

            // The id becomes the name that findLayerById matches.
            layer.name = (String) XmlDictionaryParser.getNested(layerDict, "id");
            // Size, margin and align are read only when their parent entry exists, so layers
            // without them keep Layer's defaults; when a parent is present, each child value must
            // be present too, or parseInt throws.
            if (XmlDictionaryParser.getNested(layerDict, "size") != null) {
                layer.width = Integer.parseInt((String) XmlDictionaryParser.getNested(layerDict, "size", "width"));
                layer.height = Integer.parseInt((String) XmlDictionaryParser.getNested(layerDict, "size", "height"));
            }

            if (XmlDictionaryParser.getNested(layerDict, "margin") != null) {
                layer.left = Integer.parseInt((String) XmlDictionaryParser.getNested(layerDict, "margin", "left"));
                layer.right = Integer.parseInt((String) XmlDictionaryParser.getNested(layerDict, "margin", "right"));
                layer.top = Integer.parseInt((String) XmlDictionaryParser.getNested(layerDict, "margin", "top"));
                layer.bottom = Integer.parseInt((String) XmlDictionaryParser.getNested(layerDict, "margin", "bottom"));
            }

            if (XmlDictionaryParser.getNested(layerDict, "align") != null) {
                layer.widthMode = (String) XmlDictionaryParser.getNested(layerDict, "align", "horizontal");
                layer.heightMode = (String) XmlDictionaryParser.getNested(layerDict, "align", "vertical");
            }

            // Any value other than "1" hides the layer.
            String visibleStr = (String) XmlDictionaryParser.getNested(layerDict, "visible");
            // Default is visible
            layer.setVisible(visibleStr == null || visibleStr.equals("1"));

            // Rotation is optional and is left unchanged when absent.
            String rotationStr = (String) XmlDictionaryParser.getNested(layerDict, "rotation", "text");
            if (rotationStr != null)
                layer.rotation = Float.parseFloat(rotationStr);

            this.layers.add(layer);
        }
        Log.d("HEY", "Load " + layersArray.size() + " layers!");
    }

    /**
     * Stops the shared speech player and clears its reference so the next setupSpeech starts
     * fresh, then resets path and volume. vol is a percentage as in loadBgm ("50" gives 0.5), and
     * a null dictionary leaves the segment without speech.
     */
    protected void loadAudio(Hashtable dictionary) {
        Log.d("ASS", this.name + " Load audio!");
        if (speechPlayer != null) {
            speechPlayer.stop();
            speechPlayer = null;
        }
        this.speechVolume = 1;
        this.speechPath = null;
        if (dictionary != null) {
            this.speechPath = resolvePath(((String) dictionary.get("text")).replace("\\", "/"));
            String vol = (String) dictionary.get("vol");
            speechVolume = Float.parseFloat(vol) / 100;
        }

        Log.d("ASS", "Path = " + this.speechPath);
    }


    /**
     * Matches the layer id case-insensitively, and the first match wins; layers without an id are
     * skipped.
     */
    public Layer findLayerById(String id) {
        for (Layer layer : this.layers) {
            if (layer.name != null && layer.name.equalsIgnoreCase(id))
                return layer;
        }
        return null;
    }

    /**
     * Starts whichever shared players setupBgm and setupSpeech prepared; they belong to the
     * segment that set them up most recently.
     */
    public void play() {
        if (bgmPlayer != null) {
            Log.d("ASS", this.name + " play BGM");
            bgmPlayer.start();
        }
        if (speechPlayer != null) {
            Log.d("ASS", this.name + " play speak");
            speechPlayer.start();
        }
    }

    /**
     * Does nothing in the base class; subclasses stop playback and notify the listener here.
     */
    public void finish() {
    }

    public void pause() {
        if (bgmPlayer != null) {
            bgmPlayer.pause();
        }
        if (speechPlayer != null) {
            speechPlayer.pause();
        }
    }

    /**
     * Does nothing here; TrailerSegment overrides it to rewrite its layout file.
     */
    public void saveXml() {

    }

    /**
     * Joins rootDir and folderName with a slash and creates the folder tree if it does not exist,
     * e.g. rootDir "proj" and folderName "seg1" give "proj/seg1".
     */
    public String getDirectory() {
        String result = rootDir + "/" + folderName;
        File dir = new File(result);
        Log.d("WOW", this.name + " = " + result);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return result;
    }

    public String getLabel() {
        return labelOf(this.type);
    }

    /**
     * Each segment's layout lives in layout.xml inside its own folder.
     */
    protected String getLayoutPath() {
        return resolvePath("layout.xml");
    }

    /**
     * Returns at once when there are no layers; after detaching, the list is dropped so
     * parseLayers can build a new one.
     */
    protected void clearLayers() {
        if (this.layers == null)
            return;
        for (Layer layer : this.layers) {
            layer.detach();
        }
        this.layers = null;
    }

    /**
     * Detaches the views but keeps the layer list, so loadViews can attach the same layers again.
     */
    public void releaseViews() {
        for (Layer layer : this.layers) {
            layer.detach();
        }
    }

    /**
     * Static, so the whole app has one music player and one speech player; each setup call stops
     * and replaces the previous one.
     */
    static MediaPlayer bgmPlayer;
    static MediaPlayer speechPlayer;

    /**
     * Held weakly, so the segment does not keep its listener alive; subclasses call onSegmentDone
     * through it when playback ends.
     */
    WeakReference<SegmentListener> listener;
    public void setListener(SegmentListener listener) {
        this.listener = new WeakReference<>(listener);
    }
    // Callback interface
    public interface SegmentListener {
        public void onSegmentDone(Segment segment);
    }

    /**
     * Always releases the current music player first, then builds and synchronously prepares a new
     * one when the last loadBgm found music. When the track completes, stopBgm releases the player
     * again.
     */
    void setupBgm() {
        Log.d("ASS", this.name + " setup BGM from " + bgmPath);
        stopBgm();

        if (hasBgm && bgmPath != null) {
            try {
                bgmPlayer = new MediaPlayer();
                bgmPlayer.setDataSource(bgmPath);
                bgmPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        stopBgm();
                    }
                });
                bgmPlayer.prepare();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Looping and volume are applied after prepare, from the values loadBgm stored.
            bgmPlayer.setLooping(loopBgm);
            bgmPlayer.setVolume(bgmVolume, bgmVolume);
        }
    }

    /**
     * Static, so any code can silence the shared music; stopping, releasing and then nulling the
     * player keeps later calls off a released player.
     */
    static public void stopBgm() {
        if (bgmPlayer != null) {
            bgmPlayer.stop();
            bgmPlayer.release();
            bgmPlayer = null;
        }
    }

    /**
     * Unlike loadAudio, this also releases the old player before preparing a new one for the
     * current speechPath; with no path the shared speech player stays null, so play starts music
     * only.
     */
    void setupSpeech() {
        if (speechPlayer != null) {
            speechPlayer.stop();
            speechPlayer.release();
            speechPlayer = null;
        }

        Log.d("ASS", this.name + " setup audio from " + speechPath);
        if (speechPath != null) {
            try {
                speechPlayer = new MediaPlayer();
                speechPlayer.setDataSource(speechPath);
                speechPlayer.setLooping(false);
                speechPlayer.setVolume(speechVolume, speechVolume);
                speechPlayer.prepare();
                Log.d("ASS", this.name + " setup audio success!");

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            speechPlayer = null;
        }

    }



}
