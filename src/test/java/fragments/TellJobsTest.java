/*
 * Robolectric tests cover Tell projects: a teacher creates, assigns, opens and removes them from a
 * story's list, builds a photo story with text blocks, recorded narration and pen strokes, replays
 * and publishes it, and a published Tell is watched in VideoPlayerFragment. The device side is
 * simulated. Before each test hostStorage points external storage at the test's storage root and
 * sets up camera and microphone. addPhoto acts as the camera app by writing a JPEG to the URI it
 * was handed and returning RESULT_OK, frame pushes preview frames into the recorder's camera, and
 * touch and tap send MotionEvents. tellList, create, cell and text reach the list and read its
 * cells.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ETLlearning.ETLPlays.R;
import com.beltato.moooplus.ActivityItem;
import com.beltato.moooplus.StorageUtils;
import com.beltato.moooplus.UserSession;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ActivityReflector;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Reflector;

import annotation.AnnotationDelegate;
import app.video.VideoRecorderView;

import java.io.File;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import portfolio.PortfolioEntry;
import project.RemoteProject;
import stubserver.StubServer;

/** Jobs 17 (Tell list, create, assign, remove, open), 18 (Tell photo story) and 24 (watching a Tell video). */
public class TellJobsTest extends LibraryTestBase {

    @Before
    public void hostStorage() {
        // the camera app reaches the story's files through FileProvider's external-storage root
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        hostCameraAndMicrophone();
    }

    /**
     * Creating "Farm" must yield a server project named "Farm - Tell" of type "tell".
     */
    @Test
    public void tellListCreatesAssignsOpensAndRemoves() throws Exception {
        StoryFragment library = library("mslim", "teach123");
        create(tellList(library), "Farm");
        StubServer.Project p = server.projects().get(0);
        assertEquals("Farm - Tell", p.name);
        assertEquals("tell", p.type);
        back(library);

        TellListFragment list = tellList(library);
        // As used here, viewIds index 0 opens, 2 is the name, 4 the "Story by"/"Told by" label, 5
        // the owner, 6 removes and 7 assigns.
        View cell = cell(list, 0);
        assertEquals("Farm", text(cell, list.viewIds[2]));
        assertEquals("Story by", text(cell, list.viewIds[4]));
        assertEquals("Ms Lim", text(cell, list.viewIds[5]));
        cell.findViewById(list.viewIds[7]).performClick(); // assign
        TellAssignView assign = list.assignView;
        // Waits until the member buttons exist beyond the "Select ALL" row.
        waitFor(() -> assign.buttons != null && assign.buttons.size() > 1);
        assign.buttons.get(1 + indexOf(assign, "anna")).performClick(); // row 0 is "Select ALL"
        // This button sends the selection; the view hides once the request ends.
        assign.findViewById(R.id.actorpicker_button_others).performClick();
        waitFor(() -> list.assignView.getVisibility() == View.GONE);
        // The server's assignment holds exactly anna.
        assertEquals(Arrays.asList("anna"), server.project(p.id).assigned);
        cell.findViewById(list.viewIds[7]).performClick(); // assign again while the network is down
        String online = StorageUtils.serverUrl;
        // Nothing answers on port 1, so the assign request fails, the view still closes and an
        // "Error" dialog is left.
        StorageUtils.serverUrl = "http://127.0.0.1:1";
        assign.findViewById(R.id.actorpicker_button_others).performClick();
        waitFor(() -> list.assignView.getVisibility() == View.GONE);
        // The address is restored before asserting, so the later open and remove steps reach the
        // server.
        StorageUtils.serverUrl = online;
        assertEquals("Error", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        cell.findViewById(list.viewIds[0]).performClick(); // open
        waitFor(() -> shown() instanceof TellFragment);
        // The opened story works in the project's folderId folder under AppFiles/RemoteProjects.
        assertTrue(((TellFragment) shown()).folder.endsWith("AppFiles/RemoteProjects/" + p.folderId + "/"));
        back(library);

        // After going back, a fresh list is opened for the remove step.
        TellListFragment list2 = tellList(library);
        cell(list2, 0).findViewById(list2.viewIds[6]).performClick(); // remove
        // Removing asks for confirmation first; the positive button goes on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The project is gone on the server and the list is left empty.
        waitFor(() -> server.project(p.id) == null);
        assertEquals(0, list2.items.size());
    }

    /** The list keeps the chosen story's " - Tell" projects, newest first; a retelling (base_tell_id) is "Told by", without delete and assign. */
    @Test
    public void tellListShowsOnlyTheStorysTellProjects() throws Exception {
        TellListFragment list = tellList(library("mslim", "teach123"));
        // The projects are set directly and refreshList filters them. "Acted" lacks " - Tell" and
        // "Moon - Tell" is another story's, so two remain, newest first: Retold (2000) before Old
        // (1000).
        list.projects = new ArrayList<>(Arrays.asList(
                project("Old - Tell", "LittleRedHen.xml", 0, 1000),
                project("Retold - Tell", "LittleRedHen.xml", 7, 2000),
                project("Acted", "LittleRedHen.xml", 0, 3000),
                project("Moon - Tell", "MoonRabbit.xml", 0, 4000)));
        list.refreshList();
        assertEquals(2, list.items.size());
        // Retold has baseTellId 7, so it counts as a retelling.
        View retold = cell(list, 0);
        assertEquals("Retold", text(retold, list.viewIds[2]));
        assertEquals("Told by", text(retold, list.viewIds[4]));
        assertEquals(View.GONE, retold.findViewById(list.viewIds[6]).getVisibility());
        assertEquals("Story by", text(cell(list, 1), list.viewIds[4]));
        assertEquals(View.VISIBLE, cell(list, 1).findViewById(list.viewIds[7]).getVisibility());
    }

    /** The list of every story's Tell projects (no story chosen) shows and opens a story whose first photo is lost. */
    @Test
    public void tellListWithoutAChosenStoryOpensAStoryWithALostPhoto() throws Exception {
        // One photo is added and then its file is deleted, leaving photos.json naming a page whose
        // photo is lost.
        StoryFragment library = library("mslim", "teach123");
        TellFragment tell = create(tellList(library), "Farm");
        addPhoto(tell);
        back(library);
        assertTrue(new File(tell.photoPath(new JSONArray(StorageUtils.readText(tell.photosPath())).getString(0))).delete());
        // A null story opens the list of Tell projects of every story.
        main.onStoryPlay(null);
        waitFor(() -> main.getFragmentManager().findFragmentById(R.id.fragment_overlay_container) instanceof TellListFragment);
        TellListFragment list = (TellListFragment) main.getFragmentManager().findFragmentById(R.id.fragment_overlay_container);
        waitFor(() -> list.items != null && list.items.size() == 1);
        cell(list, 0).findViewById(list.viewIds[0]).performClick(); // open
        // A new TellFragment instance must be shown, not the earlier one.
        waitFor(() -> shown() instanceof TellFragment && shown() != tell);
        TellFragment again = (TellFragment) shown();
        waitFor(() -> again.pager.getChildCount() > 0); // the page is made without its photo
    }

    /**
     * Builds a project with just the fields the list reads; created is epoch milliseconds, which
     * sets the list order.
     */
    static RemoteProject project(String name, String storyFile, int baseTellId, long created) {
        RemoteProject p = new RemoteProject();
        p.name = name;
        p.storyFile = storyFile;
        p.baseTellId = baseTellId;
        p.createdOn = new Date(created);
        p.ownerFullname = "Anna Tan";
        return p;
    }

    @Test
    public void tellStoryWithPhotosTextNarrationPlayPublishAndHome() throws Exception {
        StoryFragment library = library("mslim", "teach123");
        TellFragment tell = create(tellList(library), "Farm");
        addPhoto(tell);
        addPhoto(tell);
        // photos.json is a JSON array of page names, one per photo, in the order added.
        JSONArray pages = new JSONArray(StorageUtils.readText(tell.photosPath()));
        assertEquals(2, pages.length());
        assertTrue(new File(tell.photoPath(pages.getString(1))).length() > 0);
        String page = pages.getString(1); // the text block and narration below go onto the newest photo

        // Text mode, then the rectangle tool, so the next tap adds a text block.
        click(tell, R.id.tell_button_text);
        click(tell, R.id.tell_button_addrect);
        AnnotationDelegate layer = tell.getCurrentAnnotation();
        tap(layer, 200, 200); // a new text block
        waitFor(() -> layer.getChildCount() == 1);
        View block0 = layer.getChildAt(0);
        ((TextView) block0).setText("The hen finds wheat");
        tap(layer, 200, 200); // into the block; the touch saves the page's blocks
        for (int i = 0; i < 3; i++) click(tell, R.id.tell_button_stepperup); // the text three steps larger (1.3 times)
        // The page's layout JSON holds items, each with its text and a markup list.
        String written = StorageUtils.readText(tell.layoutPath(page));
        assertEquals("The hen finds wheat", new JSONObject(written).getJSONArray("items").getJSONObject(0).getString("text"));
        assertEquals(3, sizeStep(written));
        layer.loadBlocks(); // as when the page is shown again
        // A different child instance shows the block was rebuilt from the file rather than kept.
        waitFor(() -> layer.getChildCount() == 1 && layer.getChildAt(0) != block0);
        layer.saveBlocks();
        assertEquals(written, StorageUtils.readText(tell.layoutPath(page))); // read back as written
        click(tell, R.id.tell_button_back);

        Shadows.shadowOf(tell.recorder).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 240, 320); // the host lays out the webcam view
        // Recording runs five frames, each with a touch: down at x 100, moves at 120, 140 and 160,
        // up at 180. The 50 ms sleeps space the stroke times.
        click(tell, R.id.tell_button_startrecord);
        click(tell, R.id.tell_button_pen);
        for (int i = 0; i < 5; i++) {
            frame(tell.recorder);
            touch(tell.annotationView, i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 100 + 20 * i, 100);
            Thread.sleep(50);
        }
        frame(tell.recorder); // the take goes on past the stroke's end
        click(tell, R.id.tell_button_stoprecord);
        // The macro file is written after recording stops, so it is awaited.
        waitFor(() -> new File(tell.macroPath(page)).exists());
        JSONArray strokes = new JSONArray(StorageUtils.readText(tell.macroPath(page)));
        // One event per touch, so index 0 is strokeDown and index 4 is strokeUp.
        assertEquals("strokeDown", strokes.getJSONObject(0).getString("action"));
        assertEquals("strokeUp", strokes.getJSONObject(4).getString("action"));
        assertTrue(new File(tell.videoPath(page)).length() > 0);
        assertTrue(new File(tell.xmlPath(page)).length() > 0);
        // a webcam frame given as fractions (no bracketed value) comes first; it and the strokes replay
        JSONArray events = new JSONArray().put(new JSONObject("{\"time\":0,\"action\":\"webcamFrame\",\"x\":0.5,\"y\":0.1,\"w\":0.25,\"h\":0.25}"));
        for (int i = 0; i < strokes.length(); i++) events.put(strokes.get(i));
        // The macro file is rewritten with the webcam frame ahead of the recorded strokes.
        StorageUtils.writeText(events.toString(), tell.macroPath(page));

        click(tell, R.id.tell_button_startplay);
        // Playback is seen to start (a player exists) and then to end (no player and the play
        // button back).
        waitFor(() -> tell.videoPlayer != null);
        waitFor(() -> tell.videoPlayer == null && tell.startPlayButton.getVisibility() == View.VISIBLE);
        assertEquals(0, tell.playbackEvents.length()); // every stroke replayed
        click(tell, R.id.tell_button_exit);
        // Play all runs the pages in turn and stops on the last, index 1.
        click(tell, R.id.tell_button_playall);
        waitFor(() -> tell.pager.getCurrentItem() == 1 && tell.startPlayButton.getVisibility() == View.VISIBLE);

        click(tell, R.id.tell_button_exit);
        click(tell, R.id.tell_button_publish);
        waitFor(() -> "Published".equals(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        StubServer.Project p = server.projects().get(0);
        // Publishing stores a video on the server that points at this project.
        assertEquals(p.id, server.videos().get(0).projectId);
        java.util.Set<String> names = new java.util.HashSet<>();
        for (StubServer.StoredFile f : server.files(p.folderId)) names.add(f.name);
        // Every per-page file and photos.json must reach the project's server folder.
        assertTrue(names.containsAll(Arrays.asList("photos.json", page + ".jpg", page + "-layout.json", page + ".mp4", page + ".xml", page + "-macro.json")));
        click(tell, R.id.tell_button_exit);
        click(tell, R.id.tell_button_home);
        waitFor(() -> tell.leaving && main.isFinishing()); // saved, then back (under Robolectric back finishes the activity)
    }

    @Test
    public void tellVideoPlaysItsPagesInVideoPlayer() throws Exception {
        StoryFragment library = library("mslim", "teach123");
        TellFragment tell = create(tellList(library), "Farm");
        addPhoto(tell);
        addPhoto(tell);
        click(tell, R.id.tell_button_exit);
        // Two photo pages are published without narration.
        click(tell, R.id.tell_button_publish);
        waitFor(() -> "Published".equals(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        back(library);
        deleteAll(new File(tell.folder)); // watched as on another device
        StubServer.Video v = server.videos().get(0);
        ActivityItem item = new ActivityItem(); // as ChannelFragment makes it from the feed
        item.activityId = v.id;
        // The score field carries the project id and the first tag the teller's name, which the
        // player looks up in the session portfolio.
        item.score = v.projectId;
        item.date = new Date(v.when);
        item.tags = new ArrayList<>(Arrays.asList("Ms Lim"));
        main.openTell(item);
        waitFor(() -> shown() instanceof VideoPlayerFragment);
        VideoPlayerFragment player = (VideoPlayerFragment) shown();
        // Both pages are fetched back before playback is tried.
        waitFor(() -> player.stoppedView.getVisibility() == View.VISIBLE && player.pages.length() == 2);
        PortfolioEntry teller = UserSession.getInstance().findByTitle("Ms Lim");
        waitFor(() -> player.castingView.getChildCount() > 0 && teller.thumbnail != null // the teller's photo is bound
                && ((ImageView) player.castingView.getChildAt(0)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) player.castingView.getChildAt(0)).getDrawable()).getBitmap() == teller.thumbnail);
        assertTrue(new File(player.photoPath(player.pages.getString(1))).length() > 0);
        // Tapping the input view starts playback, and playMode leaves 0. It returns to 0 with the
        // pager on the last page.
        tap(player.getView().findViewById(R.id.player_view_input), 10, 10);
        waitFor(() -> player.playMode != 0);
        waitFor(() -> player.playMode == 0 && player.pager.getCurrentItem() == 1 && player.stoppedView.getVisibility() == View.VISIBLE);
    }

    /** The text size step that a page's saved text block holds. */
    static int sizeStep(String layout) throws Exception {
        // Reads the first item's markup and returns the value of its first "size" entry, or 0 when
        // there is none.
        JSONArray markup = new JSONObject(layout).getJSONArray("items").getJSONObject(0).getJSONArray("markup");
        for (int i = 0; i < markup.length(); i++)
            if (markup.getJSONObject(i).getString("type").equals("size")) return markup.getJSONObject(i).getInt("value");
        return 0;
    }

    /**
     * Deletes depth first so folders are empty before their own delete. listFiles returns null for
     * a plain file, and delete results are not checked.
     */
    static void deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteAll(c);
        f.delete();
    }

    /**
     * Clicks a view of the fragment's layout by id.
     */
    void click(TellFragment tell, int id) {
        tell.getView().findViewById(id).performClick();
    }

    /**
     * Down time and event time are both now, with meta state 0.
     */
    static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /**
     * Sends down and up at one point.
     */
    static void tap(View v, float x, float y) throws Exception {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
        // The 400 ms advance of the main looper clock happens after the up event.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // the single tap is confirmed
    }

    /** The host's camera delivers a 320x240 NV21 preview frame. */
    static void frame(VideoRecorderView view) {
        // NV21 holds one luma byte per pixel plus half as many chroma bytes: 320×240 = 76800,
        // times 3/2 gives 115200. Filling with 100 makes a uniform frame.
        byte[] nv21 = new byte[320 * 240 * 3 / 2];
        Arrays.fill(nv21, (byte) 100);
        // The recorder's private camera field is read by reflection so its shadow can deliver the
        // frame.
        Camera camera = ReflectionHelpers.getField(view, "camera");
        Shadows.shadowOf(camera).invokePreviewCallback(nv21);
    }

    /** Photo → Add photo; the camera app (the host) covers the screen, writes its JPEG to the FileProvider URI it was given and returns OK. */
    void addPhoto(TellFragment tell) throws Exception {
        tell.getView().findViewById(R.id.tell_button_photo).performClick();
        tell.getView().findViewById(R.id.tell_button_photoadd).performClick();
        // The photo menu must launch an image-capture intent for result.
        ShadowActivity.IntentForResult camera = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        ActivityReflector activity = Reflector.reflector(ActivityReflector.class, main);
        // Pause and stop, then restart, deliver the result and resume, as an activity goes through
        // while another covers it.
        activity.performPause();
        activity.performStop(true, "camera");
        Uri uri = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = main.getContentResolver().openOutputStream(uri)) {
            // A 640×480 JPEG at quality 90 is written through the content resolver to the URI in
            // EXTRA_OUTPUT.
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        activity.performRestart(true);
        Shadows.shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        activity.performResume(true, "camera");
        // The photo menu closes once the result has been handled.
        waitFor(() -> tell.photoMenu.getVisibility() == View.GONE);
        int n = new JSONArray(StorageUtils.readText(tell.photosPath())).length();
        assertEquals(n - 1, tell.pager.getCurrentItem()); // the new photo is shown
        // The page label reads "Page", a line break, then n/n, e.g. "Page\n2/2" after the second
        // photo.
        assertEquals("Page\n" + n + "/" + n, ((TextView) tell.toolbar.findViewById(R.id.tell_label_page1)).getText().toString());
    }

    /**
     * Returns the member's index, or -1 when no member has that name.
     */
    static int indexOf(TellAssignView assign, String user) {
        for (int i = 0; i < assign.members.size(); i++) {
            if (assign.members.get(i).name.equals(user)) {
                return i;
            }
        }
        return -1;
    }

    TellListFragment tellList(StoryFragment library) throws Exception {
        // Chooses LittleRedHen by clicking its carousel view, which must be visible at that index.
        for (int i = 0; i < library.storyList.size(); i++) {
            if (library.storyList.get(i).storyId.equals("LittleRedHen")) {
                library.carousel.getVisibleView(i).performClick();
            }
        }
        library.tellButton.performClick();
        waitFor(() -> main.getFragmentManager().findFragmentById(R.id.fragment_overlay_container) instanceof TellListFragment);
        TellListFragment list = (TellListFragment) main.getFragmentManager().findFragmentById(R.id.fragment_overlay_container);
        // Waits until items are set and the loading message has been replaced.
        waitFor(() -> list.items != null && !list.messageText.getText().toString().equals(list.getString(R.string.loading_stories)));
        return list;
    }

    /** New → the name dialog → OK; the new story opens in TellFragment. */
    TellFragment create(TellListFragment list, String name) throws Exception {
        list.newButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) Shadows.shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shown() instanceof TellFragment);
        return (TellFragment) shown();
    }

    /**
     * The table's first child holds the cells.
     */
    static View cell(TellListFragment list, int index) {
        return ((ViewGroup) list.table.getChildAt(0)).getChildAt(index + 1); // after the table's filler
    }

    /**
     * Reads the text of a TextView in the cell by id.
     */
    static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }
}
