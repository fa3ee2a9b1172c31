package com.beltato.moooplus;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton holding parsed local stories, sorted by title ignoring case, and remote story infos,
 * sorted by storyId.
 */
public class StoryManager {
    List<Story> stories = new ArrayList<Story>();
    public ArrayList<StoryThumbnail> storyInfos;

    public Story findStoryByTitle(String title)
    {
        for(Story story : stories)
        {
            if(story.title.equals(title))
                return story;
        }
        return null;
    }

    void scanDirectory(File dir)
    {



              Log.d("Stury", "Start enum!!!");

        try {
            // list() returns null for a missing or unreadable directory; the loop then throws and
            // the catch ends the scan.
            String[] files = dir.list();

            for(String file : files)
            {

                    // A file counts as a story only if a folder with its base name sits beside it,
                    // such as "Farm.xml" with "Farm". ".xml" may appear anywhere in the name.
                    if(file.contains(".xml") && new File(dir + "/" + file.substring(0, file.lastIndexOf("."))).exists() )
                    {
                        Log.d("Stury", "Enum " + file);
                        Story story = new Story("Stories/" + file);

                        // When scanning, the first story with a given title is kept; appendStory
                        // replaces it instead.
                        Story oldStory = findStoryByTitle(story.title);
                        if(oldStory == null)
                        {
                            stories.add(story);
                        }
                    }
            }

            Collections.sort(stories, new Comparator<Story>() {
                @Override
                public int compare(Story story, Story story2) {
                    return story.title.compareToIgnoreCase(story2.title);
                }
            });
        }

        catch (Exception e) {
            Log.d("ASS", "ERRUR DAMMIT");
            e.printStackTrace();
        }

        Log.d("Stury", "End enum " + stories.size());
    }

    static StoryManager instance;

    public static StoryManager getInstance()
    {
        if(instance == null)
            instance = new StoryManager();
        return instance;
    }

    public void loadStoryInfos(JSONArray array, String url_prefix)
    {
        // The list is rebuilt on every call; any malformed entry resets it to empty rather than
        // leaving a partial list.
        storyInfos = new ArrayList<StoryThumbnail>();
        try
        {
            for(int i = 0; i < array.length(); i++)
            {
                JSONObject dic = array.getJSONObject(i);
                StoryThumbnail thumb = new StoryThumbnail(null);
                // opt* calls fall back to defaults for missing keys; getInt, getString and
                // getJSONArray throw, which empties the whole list.
                thumb.storyId = dic.optString("name");
                thumb.remoteId = dic.getInt("id");
                thumb.synopsis = dic.optString("synopsis");
                thumb.fileUrl = url_prefix + dic.getString("image");

                thumb.level = dic.optString("level");
                thumb.language = dic.optString("language");
                thumb.fileName = dic.optString("download");
                thumb.locked = dic.optBoolean("locked");
                // "act,spell" gives ["act", "spell"]; a missing key gives one empty string, not an
                // empty list.
                thumb.features = new ArrayList<String>(Arrays.asList( dic.optString("features", "").split(",")));
                thumb.quizMcq = dic.optBoolean("quiz_mcq", false);
                thumb.audioEnabled = dic.optBoolean("audio_enabled", true);
                thumb.phoneticGuide = dic.optBoolean("phonetic_guide", true);

                thumb.items = new ArrayList<Thumbnail>();
                JSONArray characters = dic.getJSONArray("characters");
                for(int j = 0; j < characters.length(); j++)
                {
                    JSONObject charDic = characters.getJSONObject(j);
                    Thumbnail character = new Thumbnail();
                    character.name = charDic.getString("name");
                    character.url = url_prefix + charDic.getString("image");
                    thumb.items.add(character);
                }
                thumb.characterCount = thumb.items.size();
                storyInfos.add(thumb);


            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            storyInfos = new ArrayList<StoryThumbnail>();
        }

        // The sort is case-sensitive; a missing name becomes "" and sorts first.
        Collections.sort(storyInfos, new Comparator<StoryThumbnail>() {
            @Override
            public int compare(StoryThumbnail thumb1, StoryThumbnail thumb2) {
                return thumb1.storyId.compareTo( thumb2.storyId);
            }

        });

    }

    public List<Story> getStories() {
        return stories;
    }

    void appendStory(String fileName)
    {
        // Existence is checked at the resolved storage path, but Story receives the relative
        // "Stories/" path and resolves it itself.
        String path = PathUtils.resolvePath(StorageUtils.resolveStoragePath("Stories"), fileName);
        String ret = "";
        Log.d("StoryManager", "Append file from " + path);
        if(!new File(path).exists())
        {
            ret = "Append nothing!";
        }
        else {
            Story story = new Story("Stories/" + fileName );
            // A story with the same title is replaced by the fresh parse, then the list is sorted
            // again.
            Story oldStory = findStoryByTitle(story.title);
            if(oldStory != null)
            {
                stories.remove(oldStory);
            }
            stories.add(story);

            Collections.sort(stories, new Comparator<Story>() {
                @Override
                public int compare(Story story, Story story2) {
                    return story.title.compareToIgnoreCase(story2.title);
                }
            });
            ret ="Appended story: " + story.title;

        }

        Log.d("StoryManager", ret);

    }
}
