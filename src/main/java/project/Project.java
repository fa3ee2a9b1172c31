/*
 * Keeps one story project in a storage folder: the constructor creates the folder with photos/ and
 * recordings/ inside it, and save() and load() write and read a property dictionary in
 * project.plist there. The cast of the story's characters (title, thumbnail and username) lives in
 * a separate castings.plist, handled by saveCasting() and loadCasting(). The path helpers build
 * photo, video, script and word-audio file names from the folder and the story. A story must be
 * set with setStory() before videoPath, scriptPath, wordAudioPath or saveCasting are called, since
 * they read it without a null check.
 */
package project;

import android.graphics.Bitmap;
import android.text.format.DateFormat;
import android.util.Log;

import com.beltato.moooplus.PathUtils;
import com.beltato.moooplus.StorageUtils;
import com.beltato.moooplus.Story;
import com.beltato.moooplus.Thumbnail;
import com.beltato.moooplus.UserSession;
import scene.CharacterParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Locale;

public class Project {
    public int projectId;
    public String fileServer;
    public String folderId;
    public String owner;
    public Date creationDate;

    public Project() { }
    public String folderName;

    public String path;
    public Project(String path) {
        StorageUtils.ensureDirectory(path);
        this.path = path;
        // At construction projectId is still 0, so isRemote() is false and
        // photosDir()/recordingsDir() always name the photos/ and recordings/ subfolders, even for
        // projects later given remote ids.
        StorageUtils.ensureDirectory(photosDir());
        StorageUtils.ensureDirectory(recordingsDir());

        // String.split drops trailing empty strings, so "Projects/MyShow/" splits into
        // ["Projects", "MyShow"] and folderName becomes "MyShow".
        String[] pathComponents = path.split("/");
        folderName = pathComponents[pathComponents.length-1];

        // Defaults to the moment of construction; load() replaces it when project.plist holds a
        // parsable creationDate.
        creationDate = new Date(System.currentTimeMillis());
    }

    String panoramicKey = "panoramic";
    String walkoutKey = "walkout";
    /**
     * Keys under which save() writes and load() reads the four settings declared just below.
     */
    String dedicationEnabledKey = "dedicationEnabled";
    String dedicationContentKey = "dedicationContent";
    String selectedTextLayoutKey = "selectedTextLayout";
    String creditStyleKey = "creditStyle";

    boolean dedicationEnabled;
    String dedicationContent;
    String selectedTextLayout;
    String creditStyle;

    Bitmap thumbnail;

    public String name;

    public Story story;

    public String castingPhotoPath(Thumbnail thumbnail) {
        return PathUtils.resolvePath(photosDir(), thumbnail.name + ".png");
    }

    /**
     * The file number is the character's 1-based position in story.scenes, so the third entry maps
     * to "3.mp4"; an object not found there gives indexOf -1 and so "0.mp4".
     */
    public String videoPath(CharacterParser character) {
        int index = story.scenes.indexOf(character);
        return recordingsDir() + (index+1) + ".mp4";
    }

    /**
     * Built from the story's own folder and id, not from the project path, so every project using
     * the same story shares these word files.
     */
    public String wordAudioPath(String word) {
        return story.folder + "/" +
                story.storyId +
                "/Words/" +
                word + ".mp3";
    }

    /**
     * Only non-null values are written, so load() sees a missing key as null; dedicationEnabled is
     * always stored, as the text "true" or "false". The creation date is stored as a 14-digit
     * string running from year to second.
     */
    public void save() {
        Hashtable dict = new Hashtable();
        if (story != null)
            dict.put("story", story.title);
        if (this.name != null)
            dict.put("name", this.name);
        dict.put(dedicationEnabledKey, "" + dedicationEnabled);
        if (dedicationContent != null)
            dict.put(dedicationContentKey, dedicationContent);
        if (selectedTextLayout != null)
            dict.put(selectedTextLayoutKey, selectedTextLayout);
        if (creditStyle != null)
            dict.put(creditStyleKey, creditStyle);
        if (owner != null)
            dict.put("owner", owner);
        dict.put("creationDate", DateFormat.format("yyyyMMddkkmmss", creationDate).toString());
        StorageUtils.saveDictionary(dict, projectFile());
        Log.d("Project", "Save to " + projectFile());

    }

    /**
     * The story passed in must not be null, because its notes field is written here.
     */
    public void setStory(Story story) {
        this.story = story;
        // The story remembers the folder of the project it is used in.
        story.notes = path;
    }

    public String scriptPath(CharacterParser character) {
        int index = story.scenes.indexOf(character);
        return recordingsDir() + (index+1) + ".xml";
    }

    /**
     * When project.plist is missing or unreadable the fields are left as they were; otherwise
     * dedicationEnabled drops to false unless the key says "true", and the string fields become
     * null when their keys are absent. The story itself is not restored here; loadStoryName()
     * reads only its title.
     */
    public void load() {
        Log.d("Watch","Load from " + projectFile());
        Dictionary dict = StorageUtils.loadDictionary(projectFile());
        if (dict == null)
            return;
        dedicationEnabled = false;
        String dedicationEnabledValue = (String) dict.get(dedicationEnabledKey);
        if (dedicationEnabledValue != null)
            dedicationEnabled = Boolean.parseBoolean(dedicationEnabledValue);
        dedicationContent = (String) dict.get(dedicationContentKey);
        selectedTextLayout = (String) dict.get(selectedTextLayoutKey);
        creditStyle = (String) dict.get(creditStyleKey);
        owner = (String) dict.get("owner");
        name = (String) dict.get("name");
        String strCreationDate = (String) dict.get("creationDate");
        if (strCreationDate != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddkkmmss", Locale.US);
            try {
                creationDate = sdf.parse(strCreationDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isRemote() {
        // Both a positive server id and a folder id are needed; a Project built with the
        // no-argument constructor or by path alone has id 0 and so counts as local.
        return this.projectId > 0 && this.folderId != null;
    }

    public boolean hasVideo(CharacterParser character) {
        return StorageUtils.fileExists(videoPath(character));
    }

    public String loadStoryName() {
        Dictionary<String, String> dict = StorageUtils.loadDictionary(projectFile());
        if (dict == null)
            return null;
        return dict.get("story");
    }

    String photosDir() {
        // Remote projects keep photos and recordings directly in the project folder rather than in
        // subfolders.
        if (isRemote()) {
            return path;
        }
        return PathUtils.resolvePath(path, "photos/");
    }
    public String recordingsDir() {
        if (isRemote()) {
            return path;
        }
        return PathUtils.resolvePath(path, "recordings/");
    }
    String castingsFile() {
        return PathUtils.resolvePath(path, "castings.plist");
    }
    String projectFile() {
        return PathUtils.resolvePath(path, "project.plist");
    }

    /**
     * For each character with a name, title is stored under the name itself, description under
     * name + "_thumb" and subtitle under name + "_username"; null values are skipped. For example,
     * character "Cow" with title "Alice" and subtitle "alice1" gives Cow=Alice and
     * Cow_username=alice1.
     */
    public void saveCasting() {
        Log.d("SaveCasting", "AAA");
        Hashtable castings = new Hashtable();
        for (Thumbnail character : story.characters) {
            if (character.name != null) {
                if (character.title != null)
                    castings.put(character.name, character.title);
                if (character.description != null)
                    castings.put(character.name + "_thumb", character.description);
                if (character.subtitle != null)
                    castings.put(character.name + "_username", character.subtitle);
            }
            Log.d("SaveCasting", character.name + " " +  character.title);
        }
        StorageUtils.saveDictionary(castings, castingsFile());
    }

    /**
     * All three fields are cleared first, so a missing castings.plist or a missing key leaves them
     * null instead of keeping values from an earlier load.
     */
    public void loadCasting() {
        if (story == null)
            return;
        for (Thumbnail character : story.characters) {
            character.description = null;
            character.title = null;
            character.subtitle = null;
        }

        if (!StorageUtils.fileExists(castingsFile()))
            return;
        Dictionary castings = StorageUtils.loadDictionary(castingsFile());
        if (castings == null)
            return;

        for (Thumbnail character : story.characters) {
            if (castings.get(character.name) != null) {
                character.title = (String) castings.get(character.name);
            }
            if (castings.get(character.name + "_thumb") != null) {
                character.description = (String) castings.get(character.name + "_thumb");
            }
            if (castings.get(character.name + "_username") != null) {
                character.subtitle = (String) castings.get(character.name + "_username");
            }
        }
    }

    public void onLoaded() {

    }

    public String getName() {
        return name;
    }

    /**
     * A project with no owner is editable by anyone; otherwise the current session must have a
     * user name matching the owner, compared without regard to case.
     */
    public Boolean isEditable() {
        if (owner == null)
            return true;
        if (UserSession.getInstance().hasUnnamedCurrent())
            return false;
        return UserSession.getInstance().userName.equalsIgnoreCase(owner);
    }

}
