/*
 * Robolectric tests drive the story library screen against a StubServer. Each test logs in through
 * the inherited library helper, or through login and shown, and then acts. The tests choose a
 * story and mode and check which files land under Stories, read the server's activity log, change
 * the grade and language filters, cut the server off, or post an invitation as another user. The
 * small helpers ids, stories and post compare lists as one string, build paths under the storage
 * dir and send authenticated POSTs to the stub.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.ETLlearning.ETLPlays.R;
import com.beltato.moooplus.MainActivity;
import com.beltato.moooplus.StorageUtils;
import com.beltato.moooplus.StoryThumbnail;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import stubserver.StubServer;

/** Jobs 5 (story library) and 6 (assignment invitation), and the rules they rest on. */
public class StoryLibraryTest extends LibraryTestBase {

    /**
     * Maps thumbnails to their storyId in list order, so a whole list compares through
     * List.toString, e.g. "[LittleRedHen, MoonRabbit]".
     */
    static List<String> ids(List<StoryThumbnail> stories) {
        List<String> ids = new ArrayList<>();
        for (StoryThumbnail story : stories) ids.add(story.storyId);
        return ids;
    }

    /**
     * Resolves a path under the Stories folder of the storage dir, e.g. "LittleRedHen/book/2.jpg"
     * becomes <storage>/Stories/LittleRedHen/book/2.jpg.
     */
    static File stories(String path) {
        return new File(StorageUtils.getStorageDir(), "Stories/" + path);
    }

    /**
     * Listen must fetch the story xml and its book pictures and audio but no Games folder or scene
     * file, and record fetched paths in LittleRedHen_mod.txt.
     */
    @Test
    public void listenDownloadsOnlyTheBookAndLogsTheActivity() throws Exception {
        StoryFragment library = library("anna", "anna123");
        assertEquals("[LittleRedHen, MoonRabbit]", ids(library.storyList).toString());
        choose(library, "LittleRedHen", library.listenButton, ListenFragment.class);
        assertTrue(stories("LittleRedHen.xml").exists());
        assertTrue(stories("LittleRedHen/book/2.jpg").exists());
        assertTrue(stories("LittleRedHen/book/ZH/0.mp3").exists());
        assertFalse(stories("LittleRedHen/Games").exists());
        assertFalse(stories("LittleRedHen/scene1.xml").exists());
        // The mod dictionary is keyed by path relative to Stories, and a non-null entry marks the
        // file as known.
        assertNotNull(StorageUtils.loadDictionary("Stories/LittleRedHen_mod.txt").get("LittleRedHen/book/0.jpg"));
        // The activity log is written asynchronously, so the test polls until exactly one entry
        // exists before reading it; 101 is the story's id as the server logs it.
        waitFor(() -> server.activityLog().size() == 1);
        StubServer.LogEntry log = server.activityLog().get(0);
        assertEquals("listen 101 anna", log.action + " " + log.storyId + " " + log.user);
    }

    /**
     * Spell fetches the Games and Words folders, not book or speak.
     */
    @Test
    public void spellDownloadsGamesAndWordsAndSkipsFilesModTxtSaysAreCurrent() throws Exception {
        StoryFragment library = library("anna", "anna123");
        choose(library, "MoonRabbit", library.spellButton, SpellFragment.class);
        assertTrue(stories("MoonRabbit/Games/ZH.txt").exists());
        assertTrue(stories("MoonRabbit/Words/月亮.mp3").exists());
        assertFalse(stories("MoonRabbit/book").exists());
        assertFalse(stories("MoonRabbit/speak").exists());
        // a file _mod.txt calls current stays as it is; one whose entry is stale is fetched again
        Files.write(stories("MoonRabbit/Games/EN.txt").toPath(), "local".getBytes());
        Files.write(stories("MoonRabbit/Games/ZH.txt").toPath(), "local".getBytes());
        Hashtable<String, String> mod = StorageUtils.loadDictionary("Stories/MoonRabbit_mod.txt");
        mod.put("MoonRabbit/Games/ZH.txt", "0");
        StorageUtils.saveDictionary(mod, "Stories/MoonRabbit_mod.txt");
        // Leaving and choosing Spell again reruns the download decision against the edited mod
        // file.
        back(library);
        choose(library, "MoonRabbit", library.spellButton, SpellFragment.class);
        assertEquals("local", new String(Files.readAllBytes(stories("MoonRabbit/Games/EN.txt").toPath())));
        // More than 10 bytes tells the server's copy apart from the 5-byte "local".
        assertTrue(stories("MoonRabbit/Games/ZH.txt").length() > 10);
    }

    /**
     * Choosing Simplified Chinese leaves only MoonRabbit; grade 0 leaves nothing and shows the
     * no_story message.
     */
    @Test
    public void gradeAndLanguageFiltersNarrowTheListAndAreKept() throws Exception {
        StoryFragment library = library("anna", "anna123");
        library.languageMenu.getChildAt(2).performClick(); // 简体
        assertEquals("[MoonRabbit]", ids(library.storyList).toString());
        library.gradeMenu.getChildAt(0).performClick(); // grade 0: no story at that grade
        assertEquals(0, library.storyList.size());
        assertEquals(main.getString(R.string.no_story), library.messageText.getText().toString());
        library.gradeMenu.getChildAt(1).performClick();
        // Grade item 1 is stored as filterGrade 1; the default -1 would show nothing was saved.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(main).getInt("filterGrade", -1));
        // a new library screen starts with the kept filters
        StoryFragment again = library("anna", "anna123");
        // The second screen applies both kept filters, and its language button shows the kept
        // label.
        assertEquals("[MoonRabbit]", ids(again.storyList).toString());
        assertEquals("简体", again.languageButton.getText().toString());
    }

    @Test
    public void theCachedStoryListIsUsedWhenTheServerDoesNotAnswer() throws Exception {
        // The first load runs online so the story list gets cached.
        library("anna", "anna123");
        StorageUtils.serverUrl = "http://127.0.0.1:9"; // nothing listens there
        // A fresh activity builds its own library screen, which now meets the unreachable address.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StoryFragment offline = (StoryFragment) shown();
        waitFor(() -> offline.storyList != null);
        assertEquals("[LittleRedHen, MoonRabbit]", ids(offline.storyList).toString());
    }

    /**
     * Sends body to /api/v3/<path> with a token the stub issues for user and returns the reply
     * decoded as UTF-8. getInputStream throws on an error status, so a rejected request fails the
     * test.
     */
    static String post(StubServer server, String user, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/api/v3/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Token " + server.issueToken(user));
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Ben creates a play of LittleRedHen and casts anna as Hen, so anna's library must show an
     * invitation naming Ben's full name.
     */
    @Test
    public void anInvitationShowsTheBannerAndTappingItOpensTheProject() throws Exception {
        // Form-encoded body: the project name is "Ben's play" and story_file names the story xml.
        post(server, "ben", "projects/create", "project_name=Ben%27s+play&story_file=LittleRedHen.xml");
        StubServer.Project play = server.projects().get(0);
        // The casting body maps a role to the user who plays it.
        post(server, "ben", "projects/" + play.id + "/casting/", "{\"Hen\":\"anna\"}");
        StoryFragment library = library("anna", "anna123");
        // The banner is filled by a background poll, so its text is awaited.
        waitFor(() -> library.inviteLabel.getText().length() > 0);
        assertEquals(main.getString(R.string.inviting, server.user("ben").fullName), library.inviteLabel.getText().toString());
        library.inviteView.performClick();
        // Tapping the banner marks the project opened for anna on the server and brings up the
        // project list.
        waitFor(() -> play.opened.containsKey("anna"));
        waitFor(() -> main.getFragmentManager().findFragmentById(R.id.fragment_overlay_container) instanceof ProjectListFragment);
        // the poller asks again 5 s later: the accepted project is not offered again
        long later = SystemClock.uptimeMillis() + 8000;
        waitFor(() -> SystemClock.uptimeMillis() > later);
        // A null assignment means the poll did not offer the accepted project again.
        assertNull(library.syncController.assignment);
    }

    /**
     * Grade 0 and then grade 2 are clicked before the list has arrived; once it loads, both
     * stories must be listed and the carousel must hold a view for the last one.
     */
    @Test
    public void aGradeChosenBeforeTheStoriesHaveLoaded() throws Exception {
        main = login("anna", "anna123");
        StoryFragment library = (StoryFragment) shown();
        library.gradeMenu.getChildAt(0).performClick();
        library.gradeMenu.getChildAt(2).performClick();
        waitFor(() -> library.storyList != null && library.carousel.getVisibleView(library.storyList.size() - 1) != null);
        assertEquals("[LittleRedHen, MoonRabbit]", ids(library.storyList).toString());
    }
}
