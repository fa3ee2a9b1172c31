/*
 * Loads a project from Project.xml under path. It reads the name, note and optional remote id,
 * folder and owner, then builds one Segment subclass per segment entry, fills in its name, note,
 * actor, folder and audio, and calls its load. A second pass gives each webcam segment a recording
 * path based on its position in the list. storage must be set before load, since its owner and
 * recordings directory are read.
 */
package norvibex;

import android.util.Log;

import com.beltato.moooplus.PathUtils;
import com.beltato.moooplus.StorageUtils;
import com.beltato.moooplus.UserSession;
import com.beltato.moooplus.XmlDictionaryParser;

import java.util.ArrayList;
import java.util.Hashtable;

public class Project {

    public String path;
    public String name;
    public String owner;
    public String remoteFolder;
    public String note;
    public int remoteId;

    public ArrayList<Segment> segments;

    public project.Project storage;

    private String pendingName;
    private String pendingOwner;

    public void load() {
        // Fields are reset first so values from a previous load don't survive when the new file
        // lacks them.
        name = null;

        Hashtable<String, Object> doc = XmlDictionaryParser.readDictionary(path + "/Project.xml");
        Hashtable<String, Object> project = (Hashtable<String, Object>) XmlDictionaryParser.getNested(doc, "project");

        name = (String) XmlDictionaryParser.getNested(project, "name", "text");
        owner = null;

        note = (String) XmlDictionaryParser.getNested(project, "note", "text");

        pendingName = null;
        pendingOwner = null;

        if (project.containsKey("remote")) {
            // The id is parsed from text, so a non-numeric value throws NumberFormatException and
            // stops the load.
            remoteId = Integer.parseInt((String) XmlDictionaryParser.getNested(project, "remote", "id"));
            remoteFolder = (String) XmlDictionaryParser.getNested(project, "remote", "folder", "text");

            owner = (String) XmlDictionaryParser.getNested(project, "remote", "owner", "text");
        }

        segments = new ArrayList<>();
        ArrayList<Hashtable<String, Object>> allSegments = (ArrayList<Hashtable<String, Object>>) XmlDictionaryParser.getNested(project, "segments", "segment");
        if (allSegments != null) {
            for (Hashtable<String, Object> s : allSegments) {
                String type = (String) XmlDictionaryParser.getNested(s, "type", "text");
                Segment seg;
                // The type text picks the class, and unknown types fall back to a plain Segment.
                if (type.equals("trailer")) {
                    seg = new TrailerSegment();
                } else if (type.equals("webcam")) {
                    seg = new ScriptLayer();
                } else if (type.equals("text")) {
                    seg = new TextSegment();
                } else if (type.equals("credit")) {
                    seg = new CreditSegment();
                } else {
                    seg = new Segment();
                }

                seg.name = (String) XmlDictionaryParser.getNested(s, "name", "text");

                seg.note = (String) XmlDictionaryParser.getNested(s, "note", "text");
                if (seg.note == null) seg.note = "";

                // An actor name is resolved to a user name, falling back to "GUEST" when no match
                // is found.
                if (s.containsKey("actor")) {
                    seg.title = (String) XmlDictionaryParser.getNested(s, "actor", "text");
                    seg.userName = UserSession.getInstance().resolveTitle(seg.title);
                    if (seg.userName == null) {
                        seg.userName = "GUEST";
                    }
                }

                // A storage owner overrides the actor for every segment, and here the resolved
                // name is kept even when it is null.
                if (storage.owner != null) {
                    seg.title = storage.owner;
                    seg.userName = UserSession.getInstance().resolveTitle(storage.owner);
                }

                // Folder and root are assigned before resolvePath and load run for the segment.
                seg.folderName = (String) XmlDictionaryParser.getNested(s, "folder", "text");
                seg.rootDir = path;

                if (s.containsKey("audio")) {
                    seg.audioFile = seg.resolvePath((String) XmlDictionaryParser.getNested(s, "audio", "text"));
                }

                Log.d("Project", "Load segment " + seg.name);
                // setOwner comes before load so the segment can reach its project while loading.
                seg.setOwner(this);
                seg.load();

                segments.add(seg);
            }
        }

        for (int i = 0; i < segments.size(); i++) {
            if (segments.get(i) instanceof ScriptLayer) {
                // The file number is the segment's index among all segments, so for [text, webcam,
                // webcam] the recordings are 1.mp4 and 2.mp4.
                String path = i + ".mp4";
                path = PathUtils.resolvePath(storage.recordingsDir(), path);
                path = StorageUtils.resolveStoragePath(path);
                ((ScriptLayer) segments.get(i)).setWebcamPath(path);
            }
        }

        Log.d("Project", "Load done!");
    }

}
