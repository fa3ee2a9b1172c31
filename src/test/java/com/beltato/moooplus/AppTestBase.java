package com.beltato.moooplus;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** Host setup for the job tests: the stand-in server, a fresh storage root and fresh singletons for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Each test gets a new, empty storage root.
     */
    @Rule public TemporaryFolder storage = new TemporaryFolder();
    protected StubServer server;

    @Before
    public void setUpHost() throws Exception {
        // Android's SAX parser reports local names; the JVM's does so only when namespace-aware
        System.setProperty("javax.xml.parsers.SAXParserFactory", NamespaceAwareSAXParserFactory.class.getName());
        // Port 0 takes any free port, and url() reports the real one.
        server = StubServer.start(0);
        // Static state is reset so no test sees an earlier test's server, storage, session or
        // stories.
        StorageUtils.serverUrl = server.url();
        StorageUtils.storageRoot = storage.getRoot().getAbsolutePath();
        // Cleared so each test sets the base URL itself, as the sync tests do after logging in.
        HttpHelper.baseUrl = null;
        UserSession.reset();
        StoryManager.instance = null;
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.INTERNET, android.Manifest.permission.WAKE_LOCK);
        // The host's media: every data source plays as a 1 s clip
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void stopHost() {
        server.stop();
    }

    /** Runs the main looper (and its clock) until the condition holds, letting AsyncTasks and the server answer. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // The limit is 60 s of wall time. Each round advances the main looper by 100 ms, then
        // sleeps 20 ms so background threads can run.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Starts the activity that the given one asked for, as the system would. */
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        // A null intent means nothing was started, and the error message then shows null.
        if (next == null || !next.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " but got " + next);
        }
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Copies a story of the stand-in server's data (X.xml, X.png, folder X/) into Stories/, as the app keeps it. */
    protected static void installStory(String name) throws Exception {
        java.nio.file.Path from = StubServer.defaultDataDir().toPath().resolve("stories");
        java.nio.file.Path to = java.nio.file.Paths.get(StorageUtils.getStorageDir(), "Stories");
        java.util.List<java.nio.file.Path> files = new java.util.ArrayList<>();
        files.add(from.resolve(name + ".xml"));
        files.add(from.resolve(name + ".png"));
        java.nio.file.Files.walk(from.resolve(name)).forEach(files::add);
        for (java.nio.file.Path f : files) {
            java.nio.file.Path target = to.resolve(from.relativize(f).toString());
            // A directory is created as it is; for a file, its parent is created first.
            java.nio.file.Files.createDirectories(java.nio.file.Files.isDirectory(f) ? target : target.getParent());
            if (!java.nio.file.Files.isDirectory(f)) java.nio.file.Files.copy(f, target);
        }
    }

    /** The host's front camera and microphone (the microphone delivers silence in real time). */
    protected static void hostCameraAndMicrophone() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // Blocks as long as the samples would take to record. For example, at 16000 Hz a
                // size of 3200 takes 100 ms. At least 1 ms is always waited.
                SystemClock.sleep(Math.max(1, size * 1000L / (StorageUtils.sampleRate * 2)));
                return size;
            }
        });
    }

    /** Logs in through LoginActivity's own form and returns the MainActivity it opens. */
    protected MainActivity login(String user, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.usernameField.setText(user);
        login.passwordField.setText(password);
        // The click handler is called directly, with no view.
        login.login(null);
        waitFor(() -> Shadows.shadowOf(login).peekNextStartedActivity() != null);
        return follow(login, MainActivity.class);
    }
}
