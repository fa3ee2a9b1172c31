/*
 * Loads one story's metadata from its XML file, acting as its own SAX handler. The constructor
 * derives the folder and id from the file path, loads a sibling PNG as the cover, then parses the
 * XML. During parsing, top-level elements fill the public fields, and everything inside a scene
 * element is forwarded to a scene.CharacterParser. Credits are then read from the same file
 * through XmlDictionaryParser. After that, each scene's character names are linked to the parsed
 * character thumbnails, and a missing word count is computed from scene titles. The path helpers
 * and hasDownloaded map subpaths into a folder named after the story id.
 */
package com.beltato.moooplus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import scene.CharacterParser;
import scene.MediaRef;

public class Story extends DefaultHandler {

    public String title;
    public String storyId;
    public String author;
    public String readingLevel;
    public String synopsis;
    /**
     * Replaced by a fresh list whenever a characters element starts, so only the last such block
     * survives.
     */
    public List<Thumbnail> characters = new ArrayList<Thumbnail>();
    public List<scene.CharacterParser> scenes = new ArrayList<scene.CharacterParser>();
    /**
     * Each cutscene is tied to the scene parsed just before it.
     */
    public List<MediaRef> cutscenes = new ArrayList<MediaRef>();
    public String illustrator;
    public String reader;
    public String language;
    public String notes;
    public String copyright;
    public boolean quizMcq = false;
    public String wordCount;
    public Bitmap cover;
    public CreditRoll credits;
    public boolean audioEnabled = true;
    public boolean phoneticGuide = true;
    public String folder;
    /**
     * Cleared when cover loading or XML parsing throws; fields filled before the failure keep
     * their values.
     */
    public boolean loaded = true;

    private String path;
    /**
     * Name of the element whose text is being read; cleared at every end tag, so text between
     * elements is ignored.
     */
    private String currentElement;
    private String version;
    private String storyIntro;
    private String storyClosing;
    private String backgroundMusic;
    /**
     * Non-null between a scene's start and end tags; while it is set, all elements and their text
     * go to that scene.
     */
    private scene.CharacterParser currentScene;

    public Story(String path) {
        Log.i("INIT", path);

        this.path = path;


        // path must contain '/' and its file name a '.', otherwise these substring calls throw
        // before any loading; "stories/Farm/cow.xml" gives folder "stories/Farm" and storyId
        // "cow".
        int slash = path.lastIndexOf("/");
        folder = path.substring(0, slash);
        storyId = path.substring(slash +1);

        storyId = storyId.substring(0, storyId.lastIndexOf("."));
        initDefaults();
        // Load thumb.
        try
        {
            // replace acts on every ".xml" in the path, giving "stories/Farm/cow.png" for the
            // example above.
            String coverPath = path.replace(".xml", ".png");

            cover = BitmapFactory.decodeFile(StorageUtils.resolveStoragePath(coverPath));

            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader xmlreader = parser.getXMLReader();

            xmlreader.setContentHandler(this);
            // Never resolve external entities from story files
            xmlreader.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // Returning an empty source instead of null stops the parser from opening the
                    // systemId itself.
                    return new InputSource(new StringReader(""));
                }
            });
            InputSource inputSource = new InputSource();
            FileInputStream stream = new FileInputStream(StorageUtils.resolveStoragePath(path));
            inputSource.setByteStream(stream);
            xmlreader.parse(inputSource);
            stream.close();

        }
        catch(Exception e)
        {
            Log.i("INIT", "ERRUR" + e.getMessage());
            loaded = false;
        }

        {
            credits = new CreditRoll();
            // Credits come from a second, independent read of the same file, and this block runs
            // even when the SAX parse above failed.
            Hashtable credits_dict = XmlDictionaryParser.readDictionary(StorageUtils.resolveStoragePath(path));
            credits.load(XmlDictionaryParser.getNested(credits_dict, "story", "credits", "credit"));
        }

        // Linking needs the complete characters list, so it runs after parsing, when characters
        // declared after scenes are known too.
        linkScenes();
        if(wordCount == null || wordCount.trim().length() == 0)
        {
            long count = 0;
            for (int i = 0; i < scenes.size(); i++)
            {
                // Counts space-separated tokens across all scene titles; for example, "The cow"
                // and "Moo moo moo" give 5.
                count += scenes.get(i).title.split(" ").length;
            }
            wordCount = "" + count;
        }
    }

    /**
     * Replaces each scene's items with the characters its names resolve to; unknown names are
     * dropped, and an exception stops linking for the remaining scenes.
     */
    private void linkScenes() {
        try
        {
            for(int i = 0; i < scenes.size(); i++)
            {
                scene.CharacterParser scene = this.scenes.get(i);

                List<String> characterNames = scene.characterNames;

                List<Thumbnail> characters = new ArrayList<>();
                for(String str : characterNames)
                {
                    Thumbnail character = findCharacter(str);
                    if(character != null)
                        characters.add(character);
                }

                scene.items = characters;
            }
        }
        catch(Exception e)
        {
            Log.i("INIT", "Asscat errur:" + e.getMessage());
        }

    }

    private void initDefaults()
    {

    }

    public String getIntroPath() {
        // The intro name from the publish element has ".wmv" swapped for ".mp4" before it is
        // placed under the story folder.
        return resolvePath(storyIntro.replace(".wmv", ".mp4"));
    }

    /**
     * For example, folder "stories/Farm", id "cow" and subpath "intro.mp4" give
     * "stories/Farm/cow/intro.mp4".
     */
    public String resolvePath(String subpath) {
        return folder + "/" + storyId + "/" + subpath;
    }

    public Thumbnail findCharacter(String characterName)
    {
        for(Thumbnail character : characters)
        {
            if(character.name.equals(characterName))
                return character;
        }
        return null;
    }

    public String getClosingPath() {
        return resolvePath(storyClosing.replace(".wmv", ".mp4"));
    }

    public String getMusicPath() {
        return  resolvePath(backgroundMusic);
    }

    /**
     * Case-insensitive. "act" needs every scene's script file to exist, which also makes it true
     * when there are no scenes. speak, spell and listen each need one folder, and any other mode
     * gives false.
     */
    public boolean hasDownloaded(String mode) {

        if(mode.equalsIgnoreCase("act"))
        {
            for (scene.CharacterParser scene : scenes) {
                File fileName = new File(StorageUtils.resolveStoragePath(resolvePath(scene.scriptFile)));
                if(!fileName.exists())
                    return false;
            }
            return true;
        }
        else if(mode.equalsIgnoreCase("speak"))
        {
            File fileName = new File(StorageUtils.resolveStoragePath(resolvePath("speak")));
            if(fileName.exists())
                return  true;
        }
        else if(mode.equalsIgnoreCase("spell"))
        {
            File fileName = new File(StorageUtils.resolveStoragePath(resolvePath("Games")));

            if(fileName.exists())
                return  true;
        }
        else if(mode.equalsIgnoreCase("listen"))
        {
            File fileName = new File(StorageUtils.resolveStoragePath(resolvePath("book")));

            if(fileName.exists())
                return  true;
        }
        return false;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {

        if(currentElement == null)
            return;
        if(length == 0)
            return;


        String chars = new String(ch, start, length);

        if(currentScene != null) {

            if(currentElement.equals("content")) {

                StringBuffer result = new StringBuffer();
                // Matches any character followed by the two characters backslash and n and puts a
                // space between them; the second pass does the same after the marker, so
                // "Hi\nthere" becomes "Hi \n there" with the marker kept literally.
                Pattern replace = Pattern.compile("(.)(\\\\n)");
                Matcher matcher = replace.matcher(chars);

                while (matcher.find()) {
                    matcher.appendReplacement(result, "$1 $2");
                }
                matcher.appendTail(result);
                chars = result.toString();

                result = new StringBuffer();
                replace = Pattern.compile("(\\\\n)(.)");
                matcher = replace.matcher(chars);
                while (matcher.find()) {
                    matcher.appendReplacement(result, "$1 $2");
                }
                matcher.appendTail(result);
                chars = result.toString();


                if(currentScene.title == null)
                    currentScene.title = "";
                currentScene.title += chars;
            }
        }
        else {
            if (currentElement.equals("synopsis")) {

                synopsis = chars.replace("\\n", "\n");
            } else if (currentElement.equals("name")) {
                if (title == null)
                    title = "";
                title += chars;
            } else if (currentElement.equals("author")) {
                author = chars;
            } else if (currentElement.equals("illustrator")) {
                illustrator = chars;
            } else if (currentElement.equals("reader")) {
                reader = chars;
            } else if (currentElement.equals("readingLevel")) {
                readingLevel = chars;
            } else if (currentElement.equals("wordsCount")) {
                wordCount = chars;
            } else if (currentElement.equals("copyright")) {
                if (copyright == null)
                    copyright = "";
                copyright += chars.replace("\\n", "\n");
            }
        }
    }

    public String getSamplesDir() {
        return PathUtils.resolvePath(folder, storyId) + "/samples";
    }

    public String getWordsDir() {
        String path = folder + "/" + storyId + "/Words";
        // The capitalised "Words" folder is preferred; the lowercase path is returned without
        // being checked.
        if(!StorageUtils.fileExists(path))
            path = folder + "/" + storyId + "/words";
        return path;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if(localName.equals("scene"))
        {
            // Closing a scene lets it build its frames from what it read, then parsing returns to
            // story level.
            currentScene.loadFrames();
            currentScene = null;
        }

        currentElement = null;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        currentElement = localName;

        if(currentScene != null)
        {

            // Inside a scene every element, nested or not, is forwarded, so story-level names met
            // there are not handled here.
            currentScene.readElement(localName, attributes);
        }
        else
        {
            if (localName.equals("story")) {
                version = attributes.getValue("version");
                language = attributes.getValue("lang");
            } else if (localName.equals("scene")) {

                currentScene = new scene.CharacterParser(attributes);
                currentScene.story = this;
                scenes.add(currentScene);
            }
            else if(localName.equals("cutscene"))
            {
                // Attaches to the last scene added; a cutscene before any scene makes get(-1)
                // throw, which the constructor catches, marking the story not loaded.
                MediaRef ref = new MediaRef(attributes.getValue("name"), attributes.getValue("file"), scenes.get(scenes.size() - 1) );
                cutscenes.add(ref);
            }
            else if (localName.equals("characters")) {
                characters = new ArrayList<Thumbnail>();
            } else if (localName.equals("character")) {
                Thumbnail thumb = new Thumbnail(attributes, this);
                characters.add(thumb);
            } else if (localName.equals("publish")) {
                // Each attribute is left null when absent; getIntroPath, getClosingPath and
                // getMusicPath build their paths from these.
                storyIntro = attributes.getValue("storyIntro");
                storyClosing = attributes.getValue("storyClosing");
                backgroundMusic = attributes.getValue("backgroundMusic");
            }
        }
    }
}
