/*
 * Drives the app through Robolectric from login to a published video: the project list, casting
 * roles with classmates or camera photos, recording scenes, the countdown, the preview and the
 * upload. Helpers build on each other (askForProjects, openProjects, newProject, castAndNext,
 * recordScene, recordBothScenes), so a test can start at any step, and all share the MainActivity
 * in main, which the first helper logs in once. Before each test the ProjectManager singleton is
 * cleared and a front camera and a sine-tone microphone are installed. frame() feeds camera frames
 * by hand, and every wait goes through waitFor from AppTestBase against the stub server in server.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.Instrumentation;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.ETLlearning.ETLPlays.R;
import com.beltato.moooplus.AppTestBase;
import com.beltato.moooplus.MainActivity;
import com.beltato.moooplus.StorageUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.video.VideoRecorderView;
import project.ProjectManager;
import project.RemoteProject;
import project.RemoteProjects;
import stubserver.StubServer;

/** Act jobs 7-10: project list, roles and actors, recording, preview and publish (native graphics: camera frames keep their pixels). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActJobsTest extends AppTestBase {
    MainActivity main;
    /**
     * Views whose surface has already been announced, so frame() emits surfaceChanged only once
     * per view.
     */
    Set<View> surfaces = new HashSet<>();

    @Before
    public void freshProjects() throws Exception {
        // Clears the static ProjectManager instance by reflection, so no project loaded by an
        // earlier test leaks into this one.
        Field f = ProjectManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        ProjectManager.setCurrentProject(null);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers camera 0 as front-facing; the recorder and actor picker views find their
        // camera through this entry.
        ShadowCamera.addCameraInfo(0, front);
        // The host's microphone: a tone, delivered in real time
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Writes a sine wave of amplitude 3000 into the requested slice; i restarts at 0
                // on each read, so every buffer starts at the same phase.
                for (int i = 0; i < size; i++) data[offset + i] = (short) (Math.sin(i / 20.0) * 3000);
                // Sleeps size * 1000 / 2 / 44100 ms, so a read of 4410 samples takes 50 ms. An
                // interrupt ends the read with 0 samples.
                try { Thread.sleep(size * 1000L / 2 / 44100); } catch (InterruptedException e) { return 0; }
                return size;
            }
        });
    }

    Fragment overlay() {
        // The overlay container holds dialogs such as the project list, actor picker and
        // countdown; null means no overlay is shown.
        return main.getFragmentManager().findFragmentById(R.id.fragment_overlay_container);
    }

    Fragment screen() {
        // The main container holds the current screen: library, roles, recording or preview.
        return main.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    File projectFile(String name) {
        // Resolves a name inside the current project's folder; it throws if no project is current,
        // so call it only after one is chosen or created.
        return new File(StorageUtils.getStorageDir(), ProjectManager.getCurrentProject().path + name);
    }

    /** The host's camera: the surface appears once, then the front camera delivers a 320x240 NV21 preview frame. */
    void frame(VideoRecorderView view) throws Exception {
        if (surfaces.add(view)) {
            // Reports a 240 by 320 portrait surface in RGBA_8888, the first time a view is seen.
            Shadows.shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(android.graphics.PixelFormat.RGBA_8888, 240, 320);
        }
        // NV21 needs one luma byte per pixel plus half as many chroma bytes: 320 * 240 * 3 / 2 =
        // 115200. A constant 100 gives a flat grey frame.
        byte[] nv21 = new byte[320 * 240 * 3 / 2];
        Arrays.fill(nv21, (byte) 100);
        // The camera field is private, so it is read by reflection and its shadow delivers the
        // frame to the registered preview callback.
        Field f = VideoRecorderView.class.getDeclaredField("camera");
        f.setAccessible(true);
        Shadows.shadowOf((Camera) f.get(view)).invokePreviewCallback(nv21);
    }

    /** Logs in as anna, picks LittleRedHen in the library and presses Act (or Projects when act is false). */
    ProjectListFragment openProjects(boolean act) throws Exception {
        askForProjects(act);
        waitFor(() -> overlay() instanceof ProjectListFragment);
        ProjectListFragment list = (ProjectListFragment) overlay();
        // The list is ready once its message no longer reads the loading text, whether it now
        // shows projects or an error.
        waitFor(() -> !list.messageView.getText().toString().equals(list.getString(R.string.loading_projects)));
        return list;
    }

    /** From the library: Act on the chosen Little Red Hen, or the Projects button. */
    void askForProjects(boolean act) throws Exception {
        // Logs in only when no test has yet set main, so tests that call login themselves reuse
        // that activity.
        if (main == null) {
            main = login("anna", "anna123");
        }
        // Waits for the library with nothing on top, since a previous overlay would catch the
        // clicks below.
        waitFor(() -> screen() instanceof StoryFragment && overlay() == null);
        StoryFragment library = (StoryFragment) screen();
        waitFor(() -> library.storyList != null && !library.storyList.isEmpty());
        if (act) {
            for (int i = 0; i < library.storyList.size(); i++) {
                // Selects each library entry whose id is LittleRedHen before Act is pressed.
                if (library.storyList.get(i).storyId.equals("LittleRedHen")) library.selectStory(i);
            }
            library.actButton.performClick();
        } else {
            main.findViewById(R.id.story_button_project).performClick();
        }
    }

    RoleFragment newProject() throws Exception {
        ProjectListFragment list = openProjects(true);
        list.newButton.performClick();
        waitFor(() -> screen() instanceof RoleFragment);
        RoleFragment role = (RoleFragment) screen();
        // The role screen is ready when it shows three camera views, one for each character (Hen,
        // Cat and Dog in the castings test).
        waitFor(() -> role.cameraViews != null && role.cameraViews.size() == 3);
        return role;
    }

    ActorPickerFragment openPicker(RoleFragment role, int character) throws Exception {
        role.cameraViews.get(character).performClick();
        waitFor(() -> overlay() instanceof ActorPickerFragment);
        return (ActorPickerFragment) overlay();
    }

    /** Takes the character's actor photo with the camera and names it. */
    void pickPhoto(RoleFragment role, int character, String name) throws Exception {
        ActorPickerFragment picker = openPicker(role, character);
        main.findViewById(R.id.actorpicker_button_others).performClick();
        // The photo can only be taken once the webcam view is capturing; the frame sent next is
        // what the camera button captures.
        waitFor(() -> picker.webcamView != null && picker.webcamView.capturing);
        frame(picker.webcamView);
        main.findViewById(R.id.actorpicker_button_camera).performClick();
        picker.nameField.setText(name);
        main.findViewById(R.id.actorpicker_button_save).performClick();
        // Saving closes the picker, which is the signal that the casting was stored.
        waitFor(() -> overlay() == null);
    }

    /** Chooses classmate n of the first class (0 is the user, listed as "Me"). */
    void pickClassmate(RoleFragment role, int character, int n) throws Exception {
        ActorPickerFragment picker = openPicker(role, character);
        // Four items are expected in the first class's list before any row is tapped.
        waitFor(() -> picker.items != null && picker.items.size() == 4);
        // Classmate n is child 2 * n of the content layout, so n = 1 taps child 2.
        picker.contentLayout.getChildAt(2 * n).performClick();
        waitFor(() -> overlay() == null);
    }

    RecordFragment castAndNext() throws Exception {
        RoleFragment role = newProject();
        // Casts the user (classmate 0) in all three roles, which fills every role so Next is
        // accepted.
        for (int i = 0; i < 3; i++) pickClassmate(role, i, 0);
        main.findViewById(R.id.role_button_next).performClick();
        waitFor(() -> screen() instanceof RecordFragment);
        RecordFragment record = (RecordFragment) screen();
        waitFor(() -> record.currentScene != null);
        return record;
    }

    /** Records the selected scene: Record, the countdown, ten camera frames with the microphone running, Stop. */
    void recordScene(RecordFragment record) throws Exception {
        frame(record.webcam);
        record.recordButton.performClick();
        waitFor(() -> overlay() instanceof CountdownFragment);
        // Recording has begun once the webcam reports recording and the countdown overlay is gone;
        // frames sent earlier are only preview.
        waitFor(() -> record.webcam.recording && overlay() == null);
        for (int i = 0; i < 10; i++) {
            frame(record.webcam);
            // 40 ms between frames lets the recorder and the real-time microphone run between
            // frames.
            Thread.sleep(40);
        }
        record.stopRecordButton.performClick();
        // The take is finished when Record is enabled again and the current scene's mark is
        // visible.
        waitFor(() -> record.recordButton.isEnabled() && record.downloadedMarks.get(record.scenes.indexOf(record.currentScene)).getVisibility() == View.VISIBLE);
    }

    /** Records scene 1, then taps scene 2's thumbnail (after the cutscene Harvest) and records it. */
    void recordBothScenes(RecordFragment record) throws Exception {
        recordScene(record);
        record.thumbnails.get(2).performClick();
        // currentScene is compared by identity with the entry at index 2 of scenes.
        waitFor(() -> record.currentScene == record.scenes.get(2));
        recordScene(record);
    }

    @Test
    public void job7CreateChooseAndRemoveAProject() throws Exception {
        ProjectListFragment list = openProjects(true);
        // Opening the list for Act has already downloaded the story's scene files into
        // Stories/LittleRedHen.
        assertTrue(new File(StorageUtils.getStorageDir(), "Stories/LittleRedHen/scene1.xml").exists());
        assertEquals(0, list.items.size());
        list.newButton.performClick();
        waitFor(() -> screen() instanceof RoleFragment);
        // With no projects before, the one just created is the first the stub server holds.
        StubServer.Project created = server.projects().get(0);
        assertEquals("anna", created.owner);
        assertEquals("LittleRedHen.xml", created.storyFile);
        assertTrue(projectFile("project.plist").exists());

        // another member's device put a file in the project's folder; choosing the project downloads it
        post("files/create", "file_name=note.txt&file_size=0&created_time=2030-01-01+00:00:00&folder_guid=" + created.folderId);
        main.openLibrary();
        ProjectListFragment all = openProjects(false);
        assertEquals(1, all.items.size());
        // Tapping the first row chooses the project; the wait ends on the role screen, after which
        // note.txt must be in the local folder.
        all.table.findViewById(all.rowViewIds[0]).performClick();
        waitFor(() -> screen() instanceof RoleFragment && overlay() == null);
        assertEquals(created.id, ProjectManager.getCurrentProject().projectId);
        assertTrue(projectFile("note.txt").exists());

        main.openLibrary();
        ProjectListFragment again = openProjects(false);
        // The view at rowViewIds[4] asks for confirmation; pressing the dialog's positive button
        // deletes the project on the server and empties the list.
        again.table.findViewById(again.rowViewIds[4]).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.projects().isEmpty());
        assertEquals(0, again.items.size());
    }

    void post(String path, String form) throws Exception {
        // Sends a form straight to the stub server, outside the app, as another member's device.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // The stub server issues a token for anna, so the request passes as hers.
        c.setRequestProperty("Authorization", "Token " + server.issueToken("anna"));
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Any status but 200 fails the test here, before the app is checked.
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void projectsOpenWhenTheUserLeftWhileTheyLoaded() throws Exception {
        main = login("anna", "anna123");
        askForProjects(true);
        // Pauses and saves state while the project list is still loading; the wait after it checks
        // the list still appears.
        leave();
        waitFor(() -> overlay() instanceof ProjectListFragment);

        main = login("anna", "anna123");
        openProjects(true).newButton.performClick();
        // Leaves right after pressing New, so the project is created and the role screen opens
        // after state was saved.
        leave();
        waitFor(() -> screen() instanceof RoleFragment && overlay() == null);
    }

    /** The user leaves the app: MainActivity pauses and saves its state. */
    void leave() {
        // Pause then save state, in the order Android calls them when the app goes to the
        // background.
        new Instrumentation().callActivityOnPause(main);
        new Instrumentation().callActivityOnSaveInstanceState(main, new Bundle());
    }

    @Test
    public void listKeepsActProjectsOfKnownStoriesForTheChosenStory() throws Exception {
        main = login("anna", "anna123");
        // Of these four projects, Act on LittleRedHen should list only the act project for that
        // story; the Speak and Tell projects are left out.
        RemoteProjects.getInstance().createProject("anna act", "LittleRedHen.xml");
        RemoteProjects.getInstance().createProject("LittleRedHen - Speak", "LittleRedHen.xml");
        RemoteProjects.getInstance().createProject("anna - Tell", null, "tell");
        RemoteProjects.getInstance().createProject("moon act", "MoonRabbit.xml");
        List<String> names = new ArrayList<>();
        for (Object p : openProjects(true).items) names.add(((RemoteProject) p).name);
        assertEquals(Arrays.asList("anna act"), names);
        // Closes the Act list so the Projects button can open a fresh one.
        main.closeOverlay();
        names.clear();
        for (Object p : openProjects(false).items) names.add(((RemoteProject) p).name);
        // The Projects button lists act projects of every known story; compared as sets, so the
        // order does not matter.
        assertEquals(new HashSet<>(Arrays.asList("anna act", "moon act")), new HashSet<>(names));
    }

    @Test
    public void job8CastRolesWithClassmatesAndACameraPhoto() throws Exception {
        RoleFragment role = newProject();
        pickClassmate(role, 0, 1); // Hen: Ms Lim
        pickPhoto(role, 1, "Uncle Tom"); // Cat: a photo taken now
        pickClassmate(role, 2, 0); // Dog: me

        // castings.plist holds each role's display name under the role and a username under
        // role_username only for a classmate.
        Hashtable<String, String> castings = StorageUtils.loadDictionary(ProjectManager.getCurrentProject().path + "castings.plist");
        assertEquals("Ms Lim", castings.get("Hen"));
        assertEquals("mslim", castings.get("Hen_username"));
        assertEquals("Uncle Tom", castings.get("Cat"));
        assertNull(castings.get("Cat_username"));
        assertEquals("anna", castings.get("Dog_username"));
        for (String c : new String[]{"Hen", "Cat", "Dog"}) assertTrue(c, projectFile(c + ".png").length() > 0);
        int id = ProjectManager.getCurrentProject().projectId;
        // Only Hen and Dog have usernames, so the server's casting gets two entries; the
        // photo-cast Cat is not sent.
        waitFor(() -> server.project(id).casting.size() == 2);
        assertEquals(Map.of("Hen", "mslim", "Dog", "anna"), server.project(id).casting);

        main.findViewById(R.id.role_button_next).performClick();
        waitFor(() -> screen() instanceof RecordFragment);
    }

    @Test
    public void castingIsPostedOnlyWhenCompleteAndNextAndSaveCheckTheInput() throws Exception {
        RoleFragment role = newProject();
        pickClassmate(role, 0, 1);
        int id = ProjectManager.getCurrentProject().projectId;
        main.findViewById(R.id.role_button_next).performClick();
        // With one of three roles cast, Next shows this alert and the screen stays on roles, with
        // no casting posted.
        assertEquals("Complete all photos and names to continue.",
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(screen() instanceof RoleFragment);
        assertTrue(server.project(id).casting.isEmpty());

        ActorPickerFragment picker = openPicker(role, 1);
        // Saving without typing a name is refused with an alert and the picker stays open.
        main.findViewById(R.id.actorpicker_button_save).performClick();
        assertEquals("Please enter a name.", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(overlay() instanceof ActorPickerFragment);
    }

    @Test
    public void job9RecordTheScenesAndSaveToTheFileServer() throws Exception {
        RecordFragment record = castAndNext();
        recordBothScenes(record);
        File movie = projectFile("1.mp4");
        // A take over 1000 bytes shows frames were written, not just an empty file.
        assertTrue(movie.length() > 1000);
        assertTrue(projectFile("2.mp4").length() > 1000);
        // Each take also has an XML file next to it; only its opening characters are checked.
        assertTrue(new String(Files.readAllBytes(projectFile("1.xml").toPath()), StandardCharsets.UTF_8).startsWith("<moo-o"));

        main.findViewById(R.id.record_button_save).performClick();
        String folder = ProjectManager.getCurrentProject().folderId;
        // Nine files are expected: two takes, two take XML files, three role photos and the two
        // plists.
        waitFor(() -> server.files(folder).size() == 9);
        // A TreeMap sorts the names, so the key list below compares in a fixed order.
        Map<String, Long> stored = new java.util.TreeMap<>();
        for (StubServer.StoredFile f : server.files(folder)) {
            assertTrue(f.complete());
            stored.put(f.name, f.size);
        }
        assertEquals("[1.mp4, 1.xml, 2.mp4, 2.xml, Cat.png, Dog.png, Hen.png, castings.plist, project.plist]", stored.keySet().toString());
        // The uploaded size of 1.mp4 must equal the local file's size.
        assertEquals((Long) movie.length(), stored.get("1.mp4"));
    }

    @Test
    public void saveWhileRecordingSavesOnceTheTakeIsWritten() throws Exception {
        RecordFragment record = castAndNext();
        frame(record.webcam);
        record.recordButton.performClick();
        waitFor(() -> record.webcam.recording && overlay() == null);
        for (int i = 0; i < 10; i++) {
            frame(record.webcam);
            Thread.sleep(40);
        }
        // Save is pressed while the take is still recording; the upload of 1.mp4 must wait until
        // the take is written.
        main.findViewById(R.id.record_button_save).performClick(); // Save instead of Stop
        String folder = ProjectManager.getCurrentProject().folderId;
        waitFor(() -> server.files(folder).stream().anyMatch(f -> f.name.equals("1.mp4") && f.complete()));
    }

    @Test
    public void countdownStoppedAndStartedAgainCountsDownOnce() throws Exception {
        // A bare Activity hosts the countdown, keeping MainActivity and the recorder out of this
        // test.
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        CountdownFragment countdown = CountdownFragment.newInstance();
        host.get().getFragmentManager().beginTransaction().add(android.R.id.content, countdown).commit();
        host.get().getFragmentManager().executePendingTransactions();
        // Half a second into the count, the activity goes away and back before the count ends.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        host.pause().stop().restart().resume(); // away and back mid-count
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // After 6 more seconds the label shows "0", a single count down to the end.
        assertEquals("0", countdown.countdownLabel.getText().toString());
    }

    @Test
    public void job10PreviewPlaysTheStoryWithTheTakeAndPublishes() throws Exception {
        RecordFragment record = castAndNext();
        recordBothScenes(record);
        // The shadow retriever gives each take a 500 ms duration.
        for (String take : new String[]{"1.mp4", "2.mp4"})
            ShadowMediaMetadataRetriever.addMetadata(projectFile(take).getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "500");
        record.previewButton.performClick();
        waitFor(() -> screen() instanceof BaseFragment);
        BaseFragment preview = (BaseFragment) screen();
        waitFor(() -> preview.currentScene != null && preview.stoppedView.getVisibility() == View.VISIBLE);
        List<String> order = new ArrayList<>();
        for (app.animation.SceneAnimation s : preview.scenes) order.add(s.label);
        // Scene labels, in story order, include the cutscene Harvest between the two recorded
        // scenes and the credits after them.
        assertEquals("[Opening, Scene 1, Harvest, Scene 2, Closing, Credit : Hen, Closing, Finale]", order.toString());

        // a tap plays; the host's player ends each video; the whole story plays through to the stopped view
        tap(main.findViewById(R.id.preview_view_input));
        List<String> played = new ArrayList<>();
        // Each poll records the scene label when it changes, and ends any VideoView that has
        // started by calling its completion listener.
        waitFor(() -> {
            String label = preview.currentScene.label;
            if (played.isEmpty() || !played.get(played.size() - 1).equals(label)) played.add(label);
            View v = preview.sceneContainer.getChildAt(0);
            if (v instanceof VideoView && Shadows.shadowOf((VideoView) v).getCurrentVideoState() == ShadowVideoView.START) {
                Shadows.shadowOf((VideoView) v).getOnCompletionListener().onCompletion(null);
            }
            // At least two labels must be seen, so the stopped view shown before the tap cannot
            // end the wait at once.
            return played.size() > 1 && preview.stoppedView.getVisibility() == View.VISIBLE;
        });
        // The first eight labels played must match the scene order exactly.
        assertEquals(order, played.subList(0, 8));

        main.findViewById(R.id.preview_button_publish).performClick();
        waitFor(() -> !server.videos().isEmpty());
        // The published video carries the current project's id.
        assertEquals(ProjectManager.getCurrentProject().projectId, server.videos().get(0).projectId);
    }

    /** A guest creates a project, casts three camera photos and comes to the record screen. */
    RecordFragment guestProject() throws Exception {
        // A named user opens the list first so the story's scenes are on the device before the
        // guest logs in.
        openProjects(true); // a named user has downloaded the story's scenes
        com.beltato.moooplus.LoginActivity login = org.robolectric.Robolectric.buildActivity(com.beltato.moooplus.LoginActivity.class).setup().get();
        ((android.widget.Switch) login.findViewById(R.id.login_switch_offline)).setChecked(true);
        // With the offline switch on, login is called with a null view and follow moves on to
        // MainActivity as the guest.
        login.login(null);
        main = follow(login, MainActivity.class);
        RoleFragment role = newProject();
        // a guest has no classes: as on a device, the empty class spinner selects nothing
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            // A guest has no classmates to pick, so all three roles get camera photos.
            for (int i = 0; i < 3; i++) pickPhoto(role, i, "Kid " + i);
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        main.findViewById(R.id.role_button_next).performClick();
        waitFor(() -> screen() instanceof RecordFragment && ((RecordFragment) screen()).currentScene != null);
        return (RecordFragment) screen();
    }

    @Test
    public void aGuestsProjectIsLocalWithPhotosAndRecordingsInItsFolder() throws Exception {
        RecordFragment record = guestProject();
        // A guest has no Save button, since the project is local.
        assertEquals(View.GONE, main.findViewById(R.id.record_button_save).getVisibility());
        recordScene(record);
        // A guest's project lives under Projects/, with photos and recordings in subfolders rather
        // than flat.
        assertTrue(ProjectManager.getCurrentProject().path.startsWith("Projects/"));
        for (String name : new String[]{"project.plist", "castings.plist", "photos/Hen.png", "recordings/1.mp4", "recordings/1.xml"}) {
            assertTrue(name, projectFile(name).length() > 0);
        }
    }

    @Test
    public void savingAGuestsProjectLoggedInConvertsItToAnOnlineProject() throws Exception {
        recordScene(guestProject());
        // An empty name gives the project's own folder, kept to check it is removed after
        // conversion.
        File local = projectFile("");

        // anna logs in on the same device: her list offers the local project; she casts herself as Hen and saves
        main = login("anna", "anna123");
        ProjectListFragment list = openProjects(true);
        // The only item in anna's list is the guest's local project on this device.
        assertEquals(1, list.items.size());
        list.table.findViewById(list.rowViewIds[0]).performClick();
        waitFor(() -> screen() instanceof RoleFragment && overlay() == null);
        RoleFragment again = (RoleFragment) screen();
        waitFor(() -> again.cameraViews != null && again.cameraViews.size() == 3);
        // Anna casts herself as Hen; the other roles keep the guest's photos.
        pickClassmate(again, 0, 0);
        main.findViewById(R.id.role_button_next).performClick();
        waitFor(() -> screen() instanceof RecordFragment && ((RecordFragment) screen()).currentScene != null);
        main.findViewById(R.id.record_button_save).performClick();
        // Save asks for confirmation before turning the local project into an online one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the server holds the project and a casting, posted once it is online.
        waitFor(() -> !server.projects().isEmpty() && !server.projects().get(0).casting.isEmpty());

        StubServer.Project created = server.projects().get(0);
        assertEquals("anna", created.owner);
        assertEquals("LittleRedHen.xml", created.storyFile);
        assertEquals(Map.of("Hen", "anna"), created.casting);
        assertEquals(created.id, ProjectManager.getCurrentProject().projectId);
        // The converted project's path becomes RemoteProjects/ plus the server folder id.
        assertEquals("RemoteProjects/" + created.folderId + "/", ProjectManager.getCurrentProject().path);
        // the files move flat into the online project's folder; the local folder is gone
        for (String name : new String[]{"project.plist", "castings.plist", "Hen.png", "1.mp4", "1.xml"}) {
            assertTrue(name, projectFile(name).length() > 0);
        }
        // After the move the guest's local folder no longer exists.
        assertTrue(!local.exists());
    }

    static void tap(View v) throws Exception {
        // Down at the current uptime and up 50 ms later, both at (10, 10) within the view.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }
}
