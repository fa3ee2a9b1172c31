/*
 * Drives the Speak feature from the library to the server: a student picks a story, answers its
 * webcam questions with fed camera frames, then saves, previews and publishes, and the tests check
 * the projects and files the stub server ends up with. pressSpeak, openSpeak and recordAnswers
 * chain, so a test starts from a SpeakFragment showing its first question and can then record
 * every answer. FrameBitmap swaps Bitmap's matrix createBitmap for one that really draws pixels
 * with java.awt, so frames turned or mirrored through a Matrix carry image data. Further tests
 * check the loaded segment types, the language-folder audio button and the move of offline guest
 * recordings into the empty server project.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.ETLlearning.ETLPlays.R;
import com.beltato.moooplus.AppTestBase;
import com.beltato.moooplus.LoginActivity;
import com.beltato.moooplus.MainActivity;
import com.beltato.moooplus.StorageUtils;

import norvibex.CreditSegment;
import norvibex.ScriptLayer;
import norvibex.Segment;
import norvibex.TextSegment;
import norvibex.TrailerSegment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ActivityReflector;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Reflector;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import project.ProjectManager;
import project.RemoteProjects;
import stubserver.StubServer;

/** Jobs 11-12: Speak, record answers (save) and preview (publish); the rules they rest on. */
@Config(shadows = SpeakJobsTest.FrameBitmap.class)
public class SpeakJobsTest extends AppTestBase {

    /** Host graphics: legacy Bitmaps made through a Matrix (the camera frame's turn and mirror) have no pixels; draw them with java.awt. */
    @Implements(Bitmap.class)
    public static class FrameBitmap extends ShadowLegacyBitmap {
        @Implementation
        protected static Bitmap createBitmap(Bitmap src, int x, int y, int w, int h, Matrix m, boolean filter) {
            // The legacy shadow still makes the output bitmap with the right size; the drawing
            // below only fills in its pixels.
            Bitmap out = ShadowLegacyBitmap.createBitmap(src, x, y, w, h, m, filter);
            // The source's image is reached through reflection on its shadow. A null image or a
            // null matrix leaves the legacy result as it is.
            BufferedImage from = ReflectionHelpers.callInstanceMethod(Shadow.extract(src), "getBufferedImage");
            if (from != null && m != null) {
                RectF bounds = new RectF(0, 0, w, h);
                // Mapping the w × h rectangle through the matrix gives the area the result
                // occupies, which can start at negative coordinates after a turn or a mirror.
                m.mapRect(bounds);
                BufferedImage to = new BufferedImage(out.getWidth(), out.getHeight(), BufferedImage.TYPE_INT_ARGB);
                // concatenate applies the matrix first and this translation after it, so the
                // mapped area is shifted to start at 0,0. For example, a mirror taking x to -x
                // over width 320 gives bounds -320 to 0, and the shift of +320 brings them back
                // into the image.
                AffineTransform t = AffineTransform.getTranslateInstance(-bounds.left, -bounds.top);
                t.concatenate(ReflectionHelpers.callInstanceMethod(Shadow.extract(m), "getAffineTransform"));
                Graphics2D g = to.createGraphics();
                // Only the x, y, w, h part of the source is drawn, the same region the legacy
                // shadow cut out.
                g.drawImage(from.getSubimage(x, y, w, h), t, null);
                g.dispose();
                ReflectionHelpers.callInstanceMethod(Shadow.extract(out), "setBufferedImage",
                        ReflectionHelpers.ClassParameter.from(BufferedImage.class, to));
            }
            return out;
        }
    }

    /** Selects the story in the library (scrolling to it) and presses its Speak button, as the student does. */
    private static void pressSpeak(MainActivity main, String storyId) throws Exception {
        waitFor(() -> main.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof StoryFragment);
        StoryFragment library = (StoryFragment) main.getFragmentManager().findFragmentById(R.id.fragment_container);
        // Needs at least two stories and a carousel with children before any card can be looked
        // for.
        waitFor(() -> library.storyList != null && library.storyList.size() >= 2 && library.carousel.getChildCount() > 0);
        for (int i = 0; i < library.storyList.size(); i++) {
            if (library.storyList.get(i).storyId.equals(storyId)) {
                int item = i;
                // Scroll offset is one item width plus item × (width + spacing). For example,
                // width 200, spacing 20 and item 3 give 200 + 660 = 860.
                if (library.carousel.getVisibleView(item) == null) {
                    library.carousel.scrollTo(library.carousel.itemWidth + (library.carousel.itemWidth + library.carousel.spacing) * item, 0);
                }
                // The card must be both visible and measured (width above 0) before selectStory is
                // called.
                waitFor(() -> library.carousel.getVisibleView(item) != null && library.carousel.getVisibleView(item).getWidth() > 0);
                library.selectStory(item);
            }
        }
        // Pressed even when no id matched, in which case nothing was selected here.
        library.speakButton.performClick();
    }

    /** Presses the story's Speak button; returns the SpeakFragment once it shows its first question. */
    private static SpeakFragment openSpeak(MainActivity main, String storyId) throws Exception {
        pressSpeak(main, storyId);
        waitFor(() -> main.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof SpeakFragment);
        SpeakFragment speak = (SpeakFragment) main.getFragmentManager().findFragmentById(R.id.fragment_container);
        // A non-null current segment marks the first question as shown.
        waitFor(() -> speak.currentSegment != null);
        return speak;
    }

    /** Records both answers: picks each question, presses record, waits out the countdown, feeds camera frames, presses stop. */
    private static void recordAnswers(SpeakFragment speak) throws Exception {
        speak.webcamView.surfaceChanged(speak.webcamView.getHolder(), 0, 640, 480); // the system lays out the camera's surface
        for (int i = 0; i < speak.segments.size(); i++) {
            // Each question in turn: pick it, press record and wait for the recording flag before
            // the camera is read and fed.
            speak.segmentPicker.getChildAt(i).performClick();
            speak.recordButton.performClick();
            waitFor(() -> speak.webcamView.recording);
            // Read only after recording has begun, through reflection on the webcam view's private
            // camera field.
            Camera camera = ReflectionHelpers.getField(speak.webcamView, "camera");
            byte[] frame = new byte[320 * 240 * 3 / 2];
            for (int n = 0; n < 5; n++) {
                // Five frames filled with 0, 40, 80, 120 and 160, 40 ms apart, so the clip changes
                // over about 200 ms.
                Arrays.fill(frame, (byte) (40 * n));
                Shadows.shadowOf(camera).invokePreviewCallback(frame);
                Thread.sleep(40);
            }
            speak.stopRecordButton.performClick();
            // An enabled record button again marks the end of this answer's recording before the
            // next question is picked.
            waitFor(() -> speak.recordButton.isEnabled());
        }
    }

    @Test
    public void job11RecordTwoAnswersAndSave() throws Exception {
        hostCameraAndMicrophone();
        SpeakFragment speak = openSpeak(login("anna", "anna123"), "LittleRedHen");
        // Opening Speak must have created the server project, named after the story plus " -
        // Speak", with the story file and this account cast as Hen.
        StubServer.Project created = server.projects().get(0);
        assertEquals("LittleRedHen - Speak", created.name);
        assertEquals("LittleRedHen.xml", created.storyFile);
        assertEquals("anna", created.casting.get("Hen"));
        assertEquals(Arrays.asList("Question 1", "Question 2"), Arrays.asList(speak.segments.get(0).name, speak.segments.get(1).name));
        recordAnswers(speak);
        // Answers are numbered from one as 1.mp4 and 2.mp4 in the project's recordings folder, and
        // each needs data.
        String recordings = StorageUtils.resolveStoragePath(ProjectManager.getCurrentProject().recordingsDir());
        assertTrue(new File(recordings, "1.mp4").length() > 0 && new File(recordings, "2.mp4").length() > 0);
        assertTrue(new File(speak.segments.get(1).resolvePath("face.xml")).exists());
        assertEquals(View.VISIBLE, speak.checkMarks.get(1).getVisibility());

        speak.menuView.findViewById(R.id.speak_button_save).performClick();
        // The progress dialog field going back to null marks the end of the save.
        waitFor(() -> speak.progressDialog == null);
        List<String> saved = new ArrayList<>();
        // An incomplete upload's name gets a suffix, so it fails the check and appears in the
        // assertion message.
        server.files(created.folderId).forEach(f -> saved.add(f.name + (f.complete() ? "" : " (incomplete)")));
        assertTrue(saved.toString(), saved.containsAll(Arrays.asList("1.mp4", "2.mp4")));
    }

    @Test
    public void job12PreviewPlaysTheSegmentsInOrderAndPublishes() throws Exception {
        hostCameraAndMicrophone();
        MainActivity main = login("anna", "anna123");
        SpeakFragment speak = openSpeak(main, "LittleRedHen");
        recordAnswers(speak);
        speak.previewButton.performClick();
        waitFor(() -> main.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof SpeakPreviewFragment);
        SpeakPreviewFragment preview = (SpeakPreviewFragment) main.getFragmentManager().findFragmentById(R.id.fragment_container);
        // The preview starts stopped on its first scene; the same state must come back after the
        // activity has paused, stopped and resumed.
        waitFor(() -> preview.currentScene != null && preview.stoppedView.getVisibility() == View.VISIBLE);
        ActivityReflector activity = Reflector.reflector(ActivityReflector.class, main); // away and back on the first scene
        activity.performPause();
        activity.performStop(true, "home");
        activity.performRestart(true);
        activity.performResume(true, "home");
        waitFor(() -> preview.currentScene != null && preview.stoppedView.getVisibility() == View.VISIBLE);
        assertTrue(preview.sceneView.getChildCount() > 0); // the scene is shown again

        // All taps go to this input view, which both starts and pauses playback.
        View input = preview.getView().findViewById(R.id.preview_view_input);
        tap(input);
        List<String> played = new ArrayList<>();
        List<Boolean> musicWhilePaused = new ArrayList<>();
        // Each poll notes a new scene name, pauses and then resumes the first question once its
        // background music plays, and ends a playing trailer clip through its completion listener.
        waitFor(() -> {
            // A name is added only when it differs from the last one, so repeated polls of one
            // scene count once.
            if (played.isEmpty() || !played.get(played.size() - 1).equals(preview.currentScene.name)) {
                played.add(preview.currentScene.name);
            }
            MediaPlayer music = ReflectionHelpers.getStaticField(Segment.class, "bgmPlayer");
            // musicWhilePaused steps through three states: empty, then one null entry once the
            // pause tap is sent, then the music's playing state once the paused view shows.
            if (musicWhilePaused.isEmpty() && preview.currentScene instanceof ScriptLayer && music != null && music.isPlaying()) {
                musicWhilePaused.add(null);
                tap(input); // pause the first question
            } else if (musicWhilePaused.size() == 1 && preview.pausedView.getVisibility() == View.VISIBLE) {
                musicWhilePaused.add(music.isPlaying());
                tap(input); // and play on
            }
            ViewGroup trailer = preview.currentScene instanceof TrailerSegment ? (ViewGroup) preview.currentScene.findLayerById("trailer").getView() : null;
            if (trailer != null && ((VideoView) trailer.getChildAt(0)).isPlaying()) {
                Shadows.shadowOf((VideoView) trailer.getChildAt(0)).getOnCompletionListener().onCompletion(null); // the clip ends
            }
            // Ends once more than one scene has been seen and the preview shows stopped again,
            // after the trailer has come round a second time.
            return played.size() > 1 && preview.stoppedView.getVisibility() == View.VISIBLE;
        });
        assertEquals(Arrays.asList("Trailer", "Question 1", "Question 2", "The End", "Credits", "Trailer"), played);
        assertEquals(Arrays.asList(null, false), musicWhilePaused); // pausing a question pauses its background music

        preview.getView().findViewById(R.id.preview_button_publish).performClick();
        String folder = server.projects().get(0).folderId;
        // Waits until 1.mp4 has reached the server, so the upload has begun before the student
        // leaves.
        waitFor(() -> server.files(folder).stream().anyMatch(f -> f.name.equals("1.mp4")));
        main.openLibrary(); // the student leaves while the project is published
        main.getFragmentManager().executePendingTransactions();
        waitFor(() -> server.videos().size() > 0);
        long later = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > later); // the result comes back to the left screen
        assertEquals(server.projects().get(0).id, server.videos().get(0).projectId);
        // The folder must hold exactly two clips, one per answer.
        assertEquals(2, server.files(server.projects().get(0).folderId).stream().filter(f -> f.name.endsWith(".mp4")).count());
    }

    private static void tap(View input) {
        // A tap: down and up at 10,10 in the view, 50 ms apart.
        long now = SystemClock.uptimeMillis();
        input.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        input.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void aFourthQuestionCanBeChosen() throws Exception {
        hostCameraAndMicrophone();
        SpeakFragment speak = openSpeak(login("anna", "anna123"), "LittleRedHen");
        Path folder = Paths.get(speak.project.path); // the story's Speak folder gets questions 3 and 4, made as question 1
        // %1$d fills both the name and the folder. For example, 3 gives Question 3 in folder q3,
        // with the same audio file name as question 1.
        String question = "<segment><type>webcam</type><name>Question %1$d</name><folder>q%1$d</folder><audio>question.mp3</audio></segment>";
        String xml = new String(Files.readAllBytes(folder.resolve("Project.xml")), StandardCharsets.UTF_8);
        // Inserted before the text segment, of which the project has one, so the new questions
        // follow question 2 and precede the ending.
        xml = xml.replace("<segment><type>text</type>", String.format(question, 3) + String.format(question, 4) + "<segment><type>text</type>");
        Files.write(folder.resolve("Project.xml"), xml.getBytes(StandardCharsets.UTF_8));
        for (int q = 3; q <= 4; q++) {
            Path to = folder.resolve("q" + q);
            try (Stream<Path> files = Files.walk(folder.resolve("q1"))) {
                // Files.walk lists q1 itself first, so copying it makes the target folder before
                // the files inside it are copied.
                for (Path f : (Iterable<Path>) files::iterator) Files.copy(f, to.resolve(folder.resolve("q1").relativize(f).toString()));
            }
        }
        // Reload the project, then the segments, then the picker views, in this order, so the
        // picker gets four children; child 3 is the fourth question.
        speak.project.load();
        speak.loadSegments();
        speak.buildSegmentViews();
        speak.segmentPicker.getChildAt(3).performClick();
        assertEquals("Question 4", speak.currentSegment.name);
    }

    @Test
    public void speakProjectIsFoundByNameAndStoryFile() throws Exception {
        hostCameraAndMicrophone();
        MainActivity main = login("anna", "anna123");
        RemoteProjects.getInstance().createProject("LittleRedHen - Speak", "MoonRabbit.xml"); // same name, another story
        openSpeak(main, "LittleRedHen");
        String folder = ProjectManager.getCurrentProject().folderId;
        // Speak makes a new project for the right story file instead of taking the same-named one,
        // so two exist, and the current folder is the second one's.
        assertEquals(2, server.projects().size());
        assertEquals("LittleRedHen.xml", server.projects().get(1).storyFile);
        assertEquals(server.projects().get(1).folderId, folder);
        main.openLibrary();
        // Reopening finds the project by name and story file, so no third project is made and the
        // folder stays the same.
        openSpeak(main, "LittleRedHen");
        assertEquals(2, server.projects().size());
        assertEquals(folder, ProjectManager.getCurrentProject().folderId);
    }

    @Test
    public void segmentTypesAndTheirLayouts() throws Exception {
        hostCameraAndMicrophone();
        SpeakFragment speak = openSpeak(login("anna", "anna123"), "LittleRedHen");
        List<Segment> segments = speak.project.segments;
        List<Class<?>> types = new ArrayList<>();
        segments.forEach(segment -> types.add(segment.getClass()));
        // Expected order: trailer, two questions, the text ending and the credits.
        assertEquals(Arrays.asList(TrailerSegment.class, ScriptLayer.class, ScriptLayer.class, TextSegment.class, CreditSegment.class), types);
        String recordings = StorageUtils.resolveStoragePath(ProjectManager.getCurrentProject().recordingsDir());
        // The second question's webcam path is 2.mp4 in the recordings folder; both sides go
        // through File so the separators match.
        assertEquals(new File(recordings, "2.mp4").getPath(), new File(((ScriptLayer) segments.get(2)).getWebcamPath()).getPath());
        assertEquals(segments.get(2).resolvePath("question.mp3"), segments.get(2).audioFile);
        assertEquals("WebcamLayer", segments.get(1).findLayerById("webcam").getClass().getSimpleName());
        assertEquals("VideoLayer", segments.get(0).findLayerById("trailer").getClass().getSimpleName());
        assertEquals("VideoLayer", segments.get(4).findLayerById("video3").getClass().getSimpleName());
        // The ending layer's lines are read by reflection; the second line credits the account's
        // full name.
        List<String> lines = ReflectionHelpers.getField(segments.get(3).findLayerById("ending"), "lines");
        assertEquals("Told by " + server.user("anna").fullName, lines.get(1));
    }

    @Test
    public void audioButtonFollowsTheQuestionsLanguageFolder() throws Exception {
        hostCameraAndMicrophone();
        MainActivity main = login("anna", "anna123");
        SpeakFragment speak = openSpeak(main, "LittleRedHen"); // q1/ZH/question.mp3
        // The audio button's background must have been created from the zh drawable, following the
        // question's language folder.
        assertEquals(R.drawable.button_audio_zh, Shadows.shadowOf(speak.listenButton2.getBackground()).getCreatedFromResId());
        main.openLibrary();
        SpeakFragment speak2 = openSpeak(main, "MoonRabbit"); // q1/EN/question.mp3
        assertEquals(R.drawable.button_audio_en, Shadows.shadowOf(speak2.listenButton2.getBackground()).getCreatedFromResId());
        waitFor(() -> ReflectionHelpers.getField(speak2.currentSegment, "audioPlayer") == null); // the question has been read out
        speak2.listenButton2.performClick();
        // The button makes a new audio player for the question, and its data source must be the EN
        // file.
        MediaPlayer player = ReflectionHelpers.getField(speak2.currentSegment, "audioPlayer");
        assertEquals(DataSource.toDataSource(speak2.currentSegment.resolvePath("EN/question.mp3")), Shadows.shadowOf(player).getDataSource());
    }

    @Test
    public void guestRecordsOfflineAndTheRecordingsMoveIntoTheEmptyServerProject() throws Exception {
        hostCameraAndMicrophone();
        openSpeak(login("anna", "anna123"), "LittleRedHen"); // the questions are downloaded; the server project stays empty
        // A second login screen with the offline switch on logs in as a guest, with no server.
        LoginActivity guestLogin = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((android.widget.Switch) guestLogin.findViewById(R.id.login_switch_offline)).setChecked(true);
        guestLogin.login(null);
        SpeakFragment offline = openSpeak(follow(guestLogin, MainActivity.class), "LittleRedHen");
        // Offline, the current project has no server folder id, yet the answers can still be
        // recorded.
        assertEquals(null, ProjectManager.getCurrentProject().folderId);
        recordAnswers(offline);
        String offlineRecordings = StorageUtils.resolveStoragePath(ProjectManager.getCurrentProject().recordingsDir());
        assertTrue(new File(offlineRecordings, "2.mp4").exists());

        MainActivity main = login("anna", "anna123");
        // Back online, Speak shows a question dialog that is not the progress dialog, and
        // accepting it moves the offline recordings in.
        pressSpeak(main, "LittleRedHen");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> main.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof SpeakFragment);
        String recordings = StorageUtils.resolveStoragePath(ProjectManager.getCurrentProject().recordingsDir());
        assertTrue(new File(recordings, "1.mp4").exists() && new File(recordings, "2.mp4").exists());
        // The offline copy of 2.mp4 is gone, so the recordings were moved, not copied.
        assertTrue(!new File(offlineRecordings, "2.mp4").exists());
    }
}
