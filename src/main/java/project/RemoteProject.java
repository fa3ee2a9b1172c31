/*
 * Plain data holder for one remote project: public mutable fields with no behaviour, so whoever
 * fills it decides what is set; unset object fields stay null and the int fields 0.
 */
package project;

import com.beltato.moooplus.Story;
import com.beltato.moooplus.StoryThumbnail;

import java.util.Date;
import java.util.Hashtable;

public class RemoteProject {
    public int id;
    public int baseTellId;
    public String folderId;
    public String fileServer;
    public String storyFile;
    public String name;
    public String owner;
    public String ownerFullname;
    public Hashtable<String, String> characterFullnames;
    public Hashtable<String, String> characterUsernames;
    public Date lastUpdated;
    public Date createdOn;
    public Story story;
    public StoryThumbnail thumbnail;
}
