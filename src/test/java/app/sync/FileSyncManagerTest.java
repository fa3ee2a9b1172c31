/*
 * Checks a project folder's two-way sync against the stub server. Files are seeded remotely with
 * PhotoUploader and locally with chosen modification times; startDownload fetches what is newer or
 * missing locally, and runSync uploads what is newer or missing remotely. The second test covers
 * nested names, a file whose data the server lost, a pending deletion kept in shared preferences,
 * and an upload to a folder that does not exist.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.ProgressDialog;
import android.preference.PreferenceManager;

import com.beltato.moooplus.AppTestBase;
import com.beltato.moooplus.HttpHelper;
import com.beltato.moooplus.StorageUtils;
import com.beltato.moooplus.UserSession;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import project.RemoteProjects;
import stubserver.StubServer;

/** Issue 5: the file sync of a project folder: remote newer or missing locally → download; local newer or missing remotely → upload. */
public class FileSyncManagerTest extends AppTestBase {
    /**
     * A whole-second time 100000 s in the past; every seeded time is T0 plus whole seconds, so
     * local and remote times compare exactly as each test chooses.
     */
    private static final long T0 = System.currentTimeMillis() / 1000 * 1000 - 100000000L;

    /**
     * Writes the text as UTF-8, creating parent folders, then sets the modification time in ms and
     * returns the path for uploading.
     */
    private static String write(File dir, String name, String text, long time) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        f.setLastModified(time);
        return f.getPath();
    }

    private static String read(File dir, String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    /** Anna, logged in, and a new project of hers on the server: its folder. */
    private String annasProject() {
        // The session's user and token must be set, and HttpHelper pointed at the stub server,
        // before createProject, whose folder id names both the remote folder and the local one.
        UserSession.getInstance().userName = "anna";
        UserSession.getInstance().token = server.issueToken("anna");
        HttpHelper.setBaseUrl(server.url());
        return RemoteProjects.getInstance().createProject("The Little Red Hen", "LittleRedHen.xml").folderId;
    }

    /** The project folder's sync, as the app sets it up; each finished download batch goes into downloaded. */
    private static FileSyncManager sync(File local, String folder, ArrayList<ArrayList<String>> downloaded) {
        Application app = RuntimeEnvironment.getApplication();
        FileSyncManager sync = new FileSyncManager(app, local.getPath(), folder);
        sync.progressDialog = new ProgressDialog(app);
        sync.callback = downloaded::add;
        return sync;
    }

    @Test
    public void downloadsWhatIsNewerRemotelyAndUploadsWhatIsNewerLocally() throws Exception {
        String folder = annasProject();

        // the server's copy, uploaded as the app uploads (created_time = the file's time)
        File staging = storage.newFolder("staging");
        ArrayList<String> paths = new ArrayList<>(), names = new ArrayList<>();
        // Each row holds a server name, its text and seconds after T0. In server names '|'
        // separates folders, so the staged file replaces it with '_' while the uploaded name keeps
        // it.
        String[][] remote = {{"a.txt", "remote a", "0"}, {"b.txt", "remote b", "2000"}, {"d.txt", "remote d", "0"},
                {"photos|Hen.png", "remote hen", "0"}, {"clip.wmv", "remote clip", "0"}};
        for (String[] r : remote) {
            paths.add(write(staging, r[0].replace("|", "_"), r[1], T0 + Long.parseLong(r[2]) * 1000));
            names.add(r[0]);
        }
        // Uploads the five staged files under their server names into the project folder.
        new PhotoUploader().startUpload(paths, names, folder);
        assertEquals(5, server.files(folder).size());

        File local = new File(StorageUtils.resolveStoragePath("RemoteProjects/" + folder));
        // a.txt is newer locally (T0 + 2000 s against T0), b.txt is newer remotely (T0 against T0
        // + 2000 s), c.txt exists only locally and d.txt only remotely.
        write(local, "a.txt", "local a", T0 + 2000000);
        write(local, "b.txt", "local b", T0);
        write(local, "c.txt", "local c", T0);

        final ArrayList<ArrayList<String>> downloaded = new ArrayList<>();
        FileSyncManager sync = sync(local, folder, downloaded);
        sync.startDownload();
        waitFor(() -> !downloaded.isEmpty());
        // Three downloads: b.txt, d.txt and photos/Hen.png. a.txt stays as it was locally, and
        // clip.wmv is not fetched.
        assertEquals(3, downloaded.get(0).size());
        assertEquals("local a", read(local, "a.txt"));
        assertEquals("remote b", read(local, "b.txt"));
        assertEquals("remote d", read(local, "d.txt"));
        assertEquals("remote hen", read(local, "photos/Hen.png"));
        assertFalse(new File(local, "clip.wmv").exists());
        // Rescanning picks up the fetched files, so a plan built from the fresh scan lists no URL.
        sync.scanLocalFiles();
        assertEquals(0, sync.planDownloads().get("url").size()); // once fetched, nothing is newer remotely

        final boolean[] finished = {false};
        // runSync signals completion only through onFinished, so the flag is wired up before the
        // sync starts.
        sync.onFinished = () -> finished[0] = true;
        sync.runSync();
        waitFor(() -> finished[0]);
        // onServer is keyed by name, so a size of 6 means six distinct names: the five seeded
        // files plus c.txt.
        Map<String, String> onServer = new HashMap<>();
        for (StubServer.StoredFile f : server.files(folder)) {
            onServer.put(f.name, new String(server.fileBytes(f.guid), StandardCharsets.UTF_8));
        }
        assertEquals("local a", onServer.get("a.txt"));
        assertEquals("remote b", onServer.get("b.txt"));
        assertEquals("local c", onServer.get("c.txt"));
        assertEquals(6, onServer.size()); // not mod.txt, the sync's own date index
    }

    /** A name in nested folders, a file the server cannot deliver, a pending deletion, a refused upload session. */
    @Test
    public void nestedFoldersAFailedDownloadADeletionAndARefusedUpload() throws Exception {
        String folder = annasProject();
        File staging = storage.newFolder("staging");
        // Uploads one file nested in two folders and one at the top level, both stamped T0.
        new PhotoUploader().startUpload(new ArrayList<>(Arrays.asList(write(staging, "Hen.png", "remote hen", T0), write(staging, "lost.txt", "lost", T0))),
                new ArrayList<>(Arrays.asList("photos|big|Hen.png", "lost.txt")), folder);
        for (StubServer.StoredFile f : server.files(folder))
            if (f.name.equals("lost.txt")) f.data.delete(); // listed, but the server has lost its data

        Application app = RuntimeEnvironment.getApplication();
        File local = new File(StorageUtils.resolveStoragePath("RemoteProjects/" + folder));
        final ArrayList<ArrayList<String>> downloaded = new ArrayList<>();
        FileSyncManager sync = sync(local, folder, downloaded);
        sync.startDownload();
        waitFor(() -> !downloaded.isEmpty()); // the lost file fails, the batch goes on
        // The two '|' in the server name become the nested local folders photos/big.
        assertEquals("remote hen", read(local, "photos/big/Hen.png"));
        sync.scanLocalFiles();
        assertEquals(1, sync.planDownloads().get("url").size()); // only the lost file is tried again

        BatchDownloader batch = BatchDownloader.getInstance(); // a synchronous batch that nobody listens to
        batch.progressDialog = new ProgressDialog(app);
        String guid = server.files(folder).stream().filter(f -> f.name.equals("photos|big|Hen.png")).findFirst().get().guid;
        // startBatch returns true here and writes copy.png before it returns, since the next line
        // reads that file at once.
        assertTrue(batch.startBatch(new ArrayList<>(Arrays.asList(server.url() + "/files/get/" + guid + ".png")),
                new ArrayList<>(Arrays.asList(new File(staging, "copy.png").getPath())), null, new ArrayList<>(), true, null));
        assertEquals("remote hen", read(staging, "copy.png"));

        String hen = new File(local, "photos/big/Hen.png").getPath(); // removed while offline: deleted on the next sync
        // A path saved under fileToDelete is removed from disk by the next runSync.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putStringSet("fileToDelete", new HashSet<>(Arrays.asList(hen))).commit();
        sync.runSync();
        File prefs = new File(app.getDataDir(), "shared_prefs/" + app.getPackageName() + "_preferences.xml");
        // The preferences XML is polled until no entry mentions Hen.png, which shows the deletion
        // was carried out and dropped from the pending set.
        waitFor(() -> prefs.exists() && !new String(Files.readAllBytes(prefs.toPath()), StandardCharsets.UTF_8).contains("Hen.png"));
        assertFalse(new File(hen).exists());

        // Counts onUploadError calls and ignores the other callbacks.
        class Errors implements PhotoUploader.UploadListener {
            int count;
            public void onUploadError(PhotoUploader sender) { count++; }
            public void onProgress(PhotoUploader sender, long uploaded, long total) { }
            public void onUploadDone(PhotoUploader sender) { }
        }
        Errors errors = new Errors();
        PhotoUploader uploader = new PhotoUploader();
        uploader.setListener(errors);
        uploader.upload(write(staging, "c.txt", "local c", T0), "no-such-folder"); // the project was removed meanwhile
        // The refused upload reports exactly one error and leaves its message in errorMessage.
        assertEquals(1, errors.count);
        assertEquals("No such folder.", uploader.errorMessage);
    }
}
