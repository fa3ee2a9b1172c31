/*
 * Loads the installed LittleRedHen story through Story and checks what it reads: metadata, two
 * scenes sharing the story's character objects, media paths resolved under Stories/LittleRedHen, a
 * cutscene tied to its scene, and timed credits. It also checks how missing files are reported and
 * how MarkupTextView lays out Chinese text with pinyin.
 */
package com.beltato.moooplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import scene.CharacterParser;

/** Issue 5: a story's XML as the start-up scan loads it (Stories/X.xml): title, scenes with their scripts, cutscenes, credits. */
public class StoryTest extends AppTestBase {

    @Test
    public void loadsTitleScenesCutscenesAndCredits() throws Exception {
        installStory("LittleRedHen");
        // The path is relative to the storage folder, where installStory put the files.
        Story story = new Story("Stories/LittleRedHen.xml");
        assertTrue(story.loaded);
        assertEquals("LittleRedHen", story.title);
        assertEquals("LittleRedHen", story.storyId);
        assertEquals("en", story.language);
        assertEquals("24", story.wordCount); // counted from the scenes' text when the file gives none

        assertEquals(2, story.scenes.size());
        CharacterParser first = story.scenes.get(0), second = story.scenes.get(1);
        assertEquals("scene1.xml", first.scriptFile);
        assertEquals("Who will help me plant the wheat? Not I, said the Cat.", first.title);
        // the scene's characters are the story's own
        assertEquals(2, first.items.size());
        // assertSame, not assertEquals: the scene holds the very object that findCharacter
        // returns.
        assertSame(story.findCharacter("Cat"), first.items.get(1));
        assertEquals("Stories/LittleRedHen/characters/Cat.png", first.items.get(1).url);
        assertEquals("Stories/LittleRedHen/music/scene.mp3", first.musicPath());
        assertTrue(first.looping);
        assertFalse(second.looping);
        assertEquals("Stories/LittleRedHen/samples/2.mp3", second.samplePath());

        assertEquals(1, story.cutscenes.size());
        assertEquals("cutscene1.mp4", story.cutscenes.get(0).path);
        assertSame(first, story.cutscenes.get(0).owner);
        assertEquals("Stories/LittleRedHen/intro.mp4", story.getIntroPath());
        assertEquals("Stories/LittleRedHen/music/theme.mp3", story.getMusicPath());

        assertEquals(5f, story.credits.totalDuration, 0f);
        // 3.5 s into the 5 s of credits falls on the page with this text.
        assertEquals("Thank you for watching", story.credits.pageAt(3.5f).text.toString());
    }

    @Test
    public void missingFilesAreReported() throws Exception {
        // A missing file leaves loaded false instead of throwing.
        assertFalse(new Story("Stories/Nothing.xml").loaded);

        installStory("LittleRedHen");
        Story story = new Story("Stories/LittleRedHen.xml");
        assertTrue(story.hasDownloaded("act"));
        assertTrue(new File(StorageUtils.resolveStoragePath("Stories/LittleRedHen/scene2.xml")).delete());
        // hasDownloaded checks the files on each call, so deleting scene2.xml turns "act" false
        // while "speak" stays true.
        assertFalse(story.hasDownloaded("act"));
        assertTrue(story.hasDownloaded("speak"));
    }

    @Test
    public void chineseTextWithPlainWordsAndDoubleSpacesLaysOut() {
        MarkupTextView caption = new MarkupTextView(RuntimeEnvironment.getApplication());
        // The view is given an 800 × 120 size before the text is set.
        caption.layout(0, 0, 800, 120);
        caption.setChineseText("(大)小(xiǎo) 鸡(jī 红(hóng)  鸡");
        assertEquals(12, caption.wordViews.size()); // six words: (大) 小 鸡(jī 红, an empty one and 鸡, each with its pinyin label
        // wordViews holds each word followed by its label, so index 3 is the second word's label
        // and index 7 the fourth word's.
        assertEquals("xiǎo", caption.wordViews.get(3).getText().toString());
        assertEquals("hóng", caption.wordViews.get(7).getText().toString());
    }
}
