/*
 * Keeps a local folder and a server file list in step, deciding per file which side is newer.
 * runSync works on the calling thread: it sends queued deletions, scans the local tree into
 * localDates, then hands every file newer than its server copy to the uploader. startDownload
 * scans and builds a plan of URLs, target paths and timestamps in a background task, then passes
 * the plan to the shared batch downloader on the UI thread. The root mod.txt index stores times
 * that take precedence over file system times, and onBatchFinished writes downloaded files' server
 * times into it. Results reach the caller through callback, onFinished and alert dialogs.
 */
package app.sync;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ETLlearning.ETLPlays.R;
import com.beltato.moooplus.HttpHelper;
import com.beltato.moooplus.PathUtils;
import com.beltato.moooplus.StorageUtils;
import com.beltato.moooplus.UserSession;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Acts as both the batch download listener and the upload listener, so both kinds of transfer
 * report back into this object.
 */
public class FileSyncManager implements BatchDownloader.BatchListener, PhotoUploader.UploadListener {
    //region Sync Callback block
    public interface SyncCallback {
        /**
         * Receives the batch's requested local paths after a download, or an empty list when the
         * plan had nothing to fetch.
         */
        void onDownloaded(ArrayList<String> files);
    }

    public SyncCallback callback;
    //endregion

    //region Settings
    private Context context;
    /**
     * Maps a '/'-separated path relative to localRoot to the time used for comparison. Entries are
     * only added or overwritten, never removed, so files deleted since an earlier scan stay listed
     * until checked on disk.
     */
    private final Hashtable<String, Date> localDates = new Hashtable<>();
    private String localRoot;
    private String remoteRoot;
    private ArrayList<String> ignoredExtensions = new ArrayList<>();
    /**
     * Exact names skipped in both directions; 'mod.txt' matches only the root index, not a nested
     * name such as 'sub/mod.txt'.
     */
    private ArrayList<String> ignoredFiles;
    /**
     * When non-empty, only names containing at least one of these substrings are scanned, uploaded
     * or downloaded; null or empty turns filtering off. Matching is by plain substring, so a
     * filter 'img' also admits 'bigimg.txt'.
     */
    public String[] includeFilters;
    //endregion

    public FileSyncManager(Context context, String local, String remote) {
        ignoredExtensions.add("wmv");
        ignoredFiles = new ArrayList<>();
        ignoredFiles.add("mod.txt");
        localRoot = local;
        remoteRoot = remote;

        // The uploader is created once, so runSync can check its uploading flag to refuse
        // overlapping runs.
        uploader = new PhotoUploader();
        uploader.setListener(this);

        this.context = context;
        remoteLister = new FileListLoader();
    }

    //region Manual callback
    public Runnable onFinished;

    /**
     * Walks root depth-first and appends each regular file's path relative to the starting folder
     * with '/' separators, e.g. root/a/b.jpg becomes 'a/b.jpg'. Directories themselves are not
     * added.
     */
    private void collectFiles(File root, String relativePath, ArrayList<String> files) {
        File[] childFiles = root.listFiles();
        // listFiles returns null for a non-directory or unreadable folder; that branch is treated
        // as empty.
        if (childFiles == null)
            return;

        for (File file : childFiles) {
            if (file.isDirectory()) {
                collectFiles(file, relativePath + file.getName() + "/", files);
            } else {
                files.add(relativePath + file.getName());
            }
        }
    }

    /**
     * Adds the comparison date of each local file that passes the include filters to localDates.
     * The ignore lists are not applied here; queueUploads applies them afterwards.
     */
    public void scanLocalFiles() {
        // Without a root nothing is scanned and localDates keeps whatever it already held.
        if (localRoot == null) {
            Log.d("SYNC", "Local folder nil!");
            return;
        }
        ArrayList<String> files = new ArrayList<>();
        collectFiles(new File(localRoot), "", files);

        synchronized (localDates) {
            String relative = StorageUtils.relativePath(localRoot);
            // The root index may be null when mod.txt does not exist, in which case only file
            // system times are used.
            Hashtable<String, String> modifiedIndex = StorageUtils.loadDictionary(PathUtils.resolvePath(relative, "mod.txt"));
            for (String name : files) {
                Log.d("SYNC", "Scan " + name);

                if (includeFilters != null && includeFilters.length > 0) {
                    boolean included = false;
                    for (String filter : includeFilters) {
                        if (name.contains(filter)) {
                            included = true;
                            break;
                        }
                    }

                    if (!included)
                        continue;
                }

                String filePath = PathUtils.resolvePath(localRoot, name);
                File checkFile = new File(filePath);
                // The file may have vanished between the walk and this check.
                if (checkFile.exists() && !checkFile.isDirectory()) {
                    Date fileDate = new Date(checkFile.lastModified());

                    Log.d("SYNC", "Local Modified 1 = " + fileDate.toString());
                    // An index entry takes precedence over the file system time; values are epoch
                    // milliseconds as text, so a stored '5000' yields a Date five seconds after
                    // the epoch.
                    if (modifiedIndex != null) {
                        if (modifiedIndex.containsKey(name)) {
                            String timeString = modifiedIndex.get(name);
                            fileDate = new Date(Long.parseLong(timeString));
                            Log.d("SYNC", "Local Modified 2 = " + fileDate.toString());
                        }
                    }

                    Log.d("SYNC", String.format("Scan %s / %s", name, fileDate));

                    // Keyed in '/' form, the same form planDownloads derives from remote names
                    // when it looks up local dates.
                    localDates.put(name, fileDate);
                }
            }
        }

        Log.d("SYNC", String.format("Local files = %d", localDates.size()));
    }
    //endregion

    //region Sync Async
    public ProgressDialog progressDialog;

    /**
     * Does nothing when no dialog is attached, e.g. after onBatchFinished or dismissProgress has
     * cleared it.
     */
    void showProgress(int value, int total) {
        if (progressDialog != null) {
            progressDialog.setProgress(value);
            progressDialog.setMax(total);
        }
    }

    /**
     * Shared error slot: set when the remote listing fails, then shown once by whichever step
     * reports next and reset to null.
     */
    private String errorMessage;
    /**
     * Completed local paths of the latest download run; null while a new plan is being applied.
     */
    private ArrayList<String> downloadedFiles;
    /**
     * Listing saved by planDownloads so onBatchFinished can map finished files back to their
     * server timestamps.
     */
    private ArrayList<FileEntry> remoteFiles;

    /**
     * Stamps the current time for filePath in the nearest mod.txt found by walking up its parent
     * folders, with the key kept relative to the folder holding that index. For /r/a/b.jpg it
     * first tries /r/a/mod.txt with key b.jpg, then /r/mod.txt with key a/b.jpg, and stops at the
     * first index that loads.
     */
    public static void updateDateIndex(String filePath) {
        String fileName = "";
        String checkPath = filePath;
        // If no ancestor's index loads, the loop runs until parentDir yields an empty path and
        // nothing is written.
        while (checkPath.length() > 0) {
            fileName = PathUtils.resolvePath(PathUtils.fileName(checkPath), fileName);

            checkPath = PathUtils.parentDir(checkPath);
            String metaPath = PathUtils.resolvePath(StorageUtils.relativePath(checkPath), "mod.txt");
            Hashtable<String, String> modifiedIndex = StorageUtils.loadDictionary(metaPath);
            if (modifiedIndex != null) {
                Log.d("ASS", "Update date index at " + checkPath + " ~ " + fileName);
                // When the index found is the root one read by scanLocalFiles, the next scan uses
                // this current time, so the file uploads if its server copy is older.
                modifiedIndex.put(fileName, "" + new Date().getTime());

                StorageUtils.saveDictionary(modifiedIndex, metaPath);
                return;
            }
        }
    }
    //endregion

    //region Sync Downloads
    @Override
    public void onBatchFinished(BatchDownloader sender, ArrayList<String> paths, ArrayList<Date> modifiedDates) {
        // Records each downloaded file's server time in the root mod.txt, then applies the
        // matching remote time to localDates and to the file on disk so the next sync sees both
        // sides as equal.
        Log.d("SYNC", String.format("Update %d downloaded files...", sender.completedFiles.size()));

        String metaPath = PathUtils.resolvePath(StorageUtils.relativePath(localRoot), "mod.txt");
        Log.d("SYNC", "Mod File Name = " + metaPath);
        Log.d("SYNC", "Modified dates = " + modifiedDates.toString());
        Hashtable<String, String> modifiedIndex = StorageUtils.loadDictionary(metaPath);
        // A missing index starts empty and is created by the save below.
        if (modifiedIndex == null)
            modifiedIndex = new Hashtable<>();

        // Relativizing against the root's URI gives keys such as 'a/b.jpg', the form
        // scanLocalFiles looks up; a path outside the root comes back unchanged as an absolute
        // path.
        URI base = new File(localRoot).toURI();
        for (int i = 0; i < paths.size(); i++) {
            File nowFile = new File(paths.get(i));
            URI relative = base.relativize(nowFile.toURI());
            String relativePath = relative.getPath();

            // paths and modifiedDates are parallel lists; the date list is empty when parsing
            // failed in onPlanReady, and paths without a date get no index entry.
            if (i < modifiedDates.size()) {
                modifiedIndex.put(relativePath, "" + modifiedDates.get(i).getTime());
            }
        }

        StorageUtils.saveDictionary(modifiedIndex, metaPath);

        for (String path : sender.completedFiles) {
            FileEntry found = null;
            // Remote names use '|' for folders; the longest name whose '/' form ends the local
            // path wins, so for local 'x/a/b.jpg' the entry 'a|b.jpg' beats 'b.jpg'.
            for (FileEntry entry : remoteFiles) {
                String entryPath = entry.fileName.replace("|", "/");
                if (path.endsWith(entryPath)) {
                    if (found == null || found.fileName.length() < entry.fileName.length()) {
                        found = entry;
                    }
                }
            }

            // Removing the root text and a leading slash turns /r/a/b.jpg into the localDates key
            // a/b.jpg.
            String shortPath = path.replace(localRoot, "");
            if (shortPath.startsWith("/"))
                shortPath = shortPath.substring(1);

            synchronized (localDates) {
                if (found != null && found.modifiedTime != null)
                    localDates.put(shortPath, found.modifiedTime);
            }

            if (found != null && found.modifiedTime != null) {
                // The file and its parent folder get the server time on disk, so a later scan
                // without an index entry does not see the file as newer and upload it back.
                new File(path).setLastModified(found.modifiedTime.getTime());
                if (path.contains("/")) {
                    new File(PathUtils.parentDir(path)).setLastModified(found.modifiedTime.getTime());
                }
            }

            if (new File(path).exists()) {
                Log.d("SYNC", String.format("Set Modified %s : %s", path, new Date(new File(path).lastModified())));
            } else {
                Log.d("SYNC", String.format("File not exists?!:%s", path));
            }
        }

        // Fills the bar and detaches the dialog without dismissing it.
        showProgress(progressDialog.getMax(), progressDialog.getMax());
        progressDialog = null;

        downloadedFiles = sender.completedFiles;

        if (callback != null) {
            Log.d("SYNC", "Calling block");
            // The callback gets every requested path, while downloadedFiles keeps only the
            // completed ones.
            callback.onDownloaded(paths);
        }
    }
    //endregion

    //region Sync Uploads
    private FileListLoader remoteLister;
    private PhotoUploader uploader;

    /**
     * Clearing the field makes later showProgress calls do nothing.
     */
    void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Compares each scanned local file with a fresh remote listing and starts one upload batch for
     * all files missing remotely or newer locally. Returns false only when the listing fails,
     * leaving its message in errorMessage; otherwise true, whether or not anything was queued. The
     * listing stays local, so the remoteFiles field used by onBatchFinished keeps what
     * planDownloads stored.
     */
    private boolean queueUploads() {
        ArrayList<String> uploadPaths = new ArrayList<>();
        ArrayList<String> uploadNames = new ArrayList<>();
        ArrayList<FileEntry> remoteFiles;
        try {
            remoteFiles = remoteLister.fetchFiles(remoteRoot);
        } catch (Exception e) {
            errorMessage = e.getLocalizedMessage();
            return false;
        }

        synchronized (localDates) {
            nextFile:
            for (String name : localDates.keySet()) {
                //Ignored extensions?
                if ((ignoredExtensions != null && ignoredExtensions.contains(PathUtils.extension(name)) ||
                        (ignoredFiles != null && ignoredFiles.contains(name)))) //Check file
                    continue nextFile;

                if (includeFilters != null && includeFilters.length > 0) {
                    boolean included = false;
                    for (String filter : includeFilters) {
                        if (name.contains(filter)) {
                            included = true;
                            break;
                        }
                    }

                    if (!included)
                        continue;
                }

                String localFile = PathUtils.resolvePath(localRoot, name);
                File checkFile = new File(localFile);
                // localDates may still hold files deleted since an earlier scan; they are dropped
                // here.
                if (!checkFile.exists() || checkFile.isDirectory())
                    continue;

                // Remote names flatten folders with '|', so 'a/b.jpg' is looked up as 'a|b.jpg' by
                // exact, case-sensitive match.
                String remoteName = name.replace("/", "|");
                FileEntry foundRemote = null;
                for (FileEntry f : remoteFiles) {
                    if (f.fileName.equals(remoteName)) {
                        foundRemote = f;
                        break;
                    }
                }

                Date localDate = localDates.get(name);
                Date localLastModified = new Date(checkFile.lastModified());
                if (localDate == null)
                    localDate = localLastModified;
                // Times are compared in whole seconds, so local 10.900 s against remote 10.000 s
                // counts as equal and skips; only a strictly later local second uploads.
                if (foundRemote == null || (foundRemote.modifiedTime.getTime() / 1000) < (localDate.getTime() / 1000)) {
                    uploadPaths.add(localFile);
                    uploadNames.add(remoteName);
                    if (foundRemote != null)
                        Log.d("SYNC", String.format("%s: Compare %s vs %s", remoteName, localDate, foundRemote.modifiedTime));
                    else
                        Log.d("SYNC", String.format("New: %s", remoteName));
                } else {
                    Log.d("SYNC", String.format("Skip %s", remoteName));
                }
            }
        }

        // No upload starts, so completion is reported here the same way onUploadDone does: a
        // pending error is shown and cleared, otherwise onFinished runs.
        if (uploadPaths.size() == 0) {
            Log.d("SYNC", "Nothing to upload");

            if (errorMessage != null) {
                dismissProgress();

                new AlertDialog.Builder(context).setTitle(R.string.alert).setMessage(errorMessage)
                        .setPositiveButton(android.R.string.ok, null)
                        .setIcon(android.R.drawable.ic_dialog_alert).show();

                errorMessage = null;
            } else if (onFinished != null) {
                onFinished.run();
            }
            return true;
        }

        // Paths and remote names are parallel lists with one entry per file; results arrive
        // through onProgress and onUploadDone.
        uploader.startUpload(uploadPaths, uploadNames, remoteRoot);
        return true;
    }

    /**
     * Deletes on the server every remote file whose full local path is queued in the fileToDelete
     * preference, and removes the local copy once the server answers status ok. Paths whose
     * deletion fails, or that no longer appear remotely, stay queued for the next run. A failed
     * listing leaves the list empty, so the set is written back unchanged.
     */
    private void processDeletions() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Copied into a new set because a set returned by SharedPreferences must not be modified
        // in place.
        Set<String> deleteSet = new HashSet<>(preferences.getStringSet("fileToDelete", new HashSet<String>()));
        ArrayList<FileEntry> files = new ArrayList<>();
        try {
            files = remoteLister.fetchFiles(remoteRoot);
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (FileEntry remoteFile : files) {
            String fileName = remoteFile.fileName;

            fileName = fileName.replace("|", "/");

            // The queue holds full local paths, so remote 'a|b.jpg' is compared as localRoot
            // joined with 'a/b.jpg'.
            String fullPath = PathUtils.resolvePath(localRoot, fileName);

            if (deleteSet.contains(fullPath)) {
                String deleteUrl = String.format("%s/files/%s/delete", HttpHelper.getBaseUrl(), remoteFile.guid);
                Hashtable<String, String> params = new Hashtable<>();
                Hashtable<String, String> headers = UserSession.authHeaders();

                String response = HttpHelper.postForm(deleteUrl, params, headers);
                Log.d("SYNC", String.format("Delete URL = %s", deleteUrl));

                // A null response keeps the path queued.
                if (response != null) {
                    try {
                        JSONObject result = new JSONObject(response);
                        String status = result.optString("status");
                        // Only a case-insensitive 'ok' status dequeues the path; any other status
                        // or unparsable JSON keeps it.
                        if (status.equalsIgnoreCase("ok")) {
                            deleteSet.remove(fullPath);

                            File localFile = new File(fullPath);
                            // The path leaves the queue whether or not this local delete succeeds.
                            localFile.delete();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // apply persists the remaining set in the background.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet("fileToDelete", deleteSet);
        editor.apply();
    }

    /**
     * Runs deletions, a local scan and the upload pass in that order on the calling thread, so a
     * file deleted first is gone from disk before scanning and is not uploaded again. Returns
     * false without doing anything while an upload is running, otherwise the result of
     * queueUploads.
     */
    public boolean runSync() {
        if (uploader.uploading) {
            Log.d("SYNC", "HOLD IT!");
            return false;
        }

        // Clears a stale error so only this run's failures are reported.
        errorMessage = null;

        Log.d("SYNC", "======Try delete======");
        processDeletions();

        Log.d("SYNC", "======Scan folder======");
        scanLocalFiles();

        Log.d("SYNC", "======Do upload======");
        return queueUploads();
    }

    /**
     * Scanning and planning run off the UI thread, and the plan is applied on the UI thread, where
     * dialogs and the batch downloader start. error holds an exception thrown while planning,
     * while errorMessage carries a failed listing, which planDownloads reports without throwing.
     */
    private class SyncTask extends AsyncTask<Void, Void, Hashtable<String, ArrayList<String>>> {
        private Exception error;

        /**
         * Returns null when planning throws, keeping the exception in error; otherwise the plan
         * from planDownloads.
         */
        protected Hashtable<String, ArrayList<String>> scanAndPlan(Void... args) {
            try {
                Log.d("POOPFACE", "Start sync asynchronous");

                errorMessage = null;
                Log.d("SYNC", "======Scan folder======");
                scanLocalFiles();

                Log.d("SYNC", "======Do Download======");
                return planDownloads();
            } catch (Exception e) {
                e.printStackTrace();
                error = e;
                return null;
            }
        }

        /**
         * Handles three outcomes in priority order: a thrown exception, a recorded listing error,
         * or a plan to carry out.
         */
        protected void onPlanReady(Hashtable<String, ArrayList<String>> plan) {
            if (error != null) {
                dismissProgress();

                new AlertDialog.Builder(context).setTitle(R.string.alert)
                        .setMessage(error.getMessage()).setPositiveButton(android.R.string.ok, null)
                        .setIcon(android.R.drawable.ic_dialog_alert).show();

                errorMessage = null;
            } else if (errorMessage != null) {
                dismissProgress();

                new AlertDialog.Builder(context).setTitle(R.string.error)
                        .setMessage(errorMessage).setPositiveButton(android.R.string.ok, null)
                        .setIcon(android.R.drawable.ic_dialog_alert).show();

                errorMessage = null;
            } else {
                downloadedFiles = null;

                // Index i of the url, path and modified lists describes the same file.
                ArrayList<String> remoteUrls = plan.get("url");
                ArrayList<String> remotePaths = plan.get("path");

                // Nothing newer on the server: the dialog is filled but kept open, and the
                // callback gets an empty list.
                if (remoteUrls.size() == 0) {
                    Log.d("SYNC", "no new file to download");

                    showProgress(progressDialog.getMax(), progressDialog.getMax());

                    downloadedFiles = new ArrayList<String>();

                    if (callback != null) {
                        Log.d("SYNC", "Calling block");
                        callback.onDownloaded(downloadedFiles);
                    }
                    return;
                }

                ArrayList<String> modifiedStrings = plan.get("modified");
                ArrayList<Date> parsedDates = new ArrayList<>();
                if (modifiedStrings != null) {
                    try {
                        // The same pattern and locale planDownloads used for formatting, so texts
                        // parse back to whole-second Dates. One bad entry clears the whole list so
                        // no date is paired with the wrong path.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                        for (String date : modifiedStrings) {
                            parsedDates.add(dateFormat.parse(date));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        parsedDates.clear();
                    }
                }

                // The shared downloader shows progress in this dialog and calls onBatchFinished on
                // this object when the batch ends.
                BatchDownloader.getInstance().progressDialog = progressDialog;
                BatchDownloader.getInstance().startBatch(remoteUrls, remotePaths,
                        null, parsedDates, false, FileSyncManager.this);
            }
        }

        @Override
        protected Hashtable<String, ArrayList<String>> doInBackground(Void... args) {
            return scanAndPlan(args);
        }

        @Override
        protected void onPostExecute(Hashtable<String, ArrayList<String>> plan) {
            onPlanReady(plan);
        }
    }

    /**
     * Returns at once; results arrive through callback, either from onBatchFinished or from the
     * empty-plan branch.
     */
    public void startDownload() {
        Log.d("SYNC", "======Do Download======");
        new SyncTask().execute();
    }
    //endregion

    @Override
    public void onUploadDone(PhotoUploader sender) {
        // Final step of an upload pass: a pending error is shown and cleared, otherwise onFinished
        // runs.
        Log.d("SYNC", "Sync upload done!");

        if (errorMessage != null) {
            dismissProgress();

            new AlertDialog.Builder(context).setTitle(R.string.alert).setMessage(errorMessage)
                    .setPositiveButton(android.R.string.ok, null)
                    .setIcon(android.R.drawable.ic_dialog_alert).show();

            errorMessage = null;
        } else if (onFinished != null) {
            onFinished.run();
        }
    }

    @Override
    public void onProgress(PhotoUploader sender, long done, long total) {
        Log.d("ASS", "Set progress: " + done + "/" + total);
        // Counts are narrowed to int, the type ProgressDialog takes.
        showProgress((int) done, (int) total);
    }

    @Override
    public void onUploadError(PhotoUploader sender) {
    }

    /**
     * Builds the download plan from a fresh remote listing: each entry that passes the ignore
     * lists and filters, is not queued for deletion, and is missing locally or newer remotely gets
     * a URL, a target path and a formatted time. Also stores the listing in remoteFiles and
     * creates missing subfolders. A null root or failed listing yields an empty table, the latter
     * with errorMessage set.
     */
    public Hashtable<String, ArrayList<String>> planDownloads() {
        if (localRoot == null) {
            Log.d("SYNC", "Local folder nil!");
            return new Hashtable<>();
        }
        ArrayList<FileEntry> files;
        try {
            files = remoteLister.fetchFiles(remoteRoot);
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = e.getLocalizedMessage();
            return new Hashtable<>();
        }

        remoteFiles = files;

        ArrayList<String> downloadList = new ArrayList<>();
        ArrayList<String> pathList = new ArrayList<>();
        ArrayList<String> modifiedList = new ArrayList<>();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        // Ignore lists are checked against the raw remote name, so 'mod.txt' skips only a root
        // entry, not 'a|mod.txt'.
        for (FileEntry entry : files) {
            //Ignored extensions?
            if (ignoredExtensions.contains(PathUtils.extension(entry.fileName)) || ignoredFiles.contains(entry.fileName)) {
                Log.d("SYNC", String.format("Ignore %s", entry.fileName));
                continue;
            }

            // Only names matching one of the filters are kept
            if (includeFilters != null && includeFilters.length > 0) {
                boolean included = false;
                for (String filter : includeFilters) {
                    if (entry.fileName.contains(filter)) {
                        included = true;
                        break;
                    }
                }

                if (!included)
                    continue;
            }

            // The '/' form is the key style of localDates and of the paths in the deletion queue.
            String checkName = entry.fileName;
            if (entry.fileName.contains("|")) {
                checkName = entry.fileName.replace("|", "/");
            }

            // Ignore delete set
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Files waiting for server deletion are not downloaded again.
            Set<String> deleteSet = preferences.getStringSet("fileToDelete", new HashSet<String>());
            String fullPath = PathUtils.resolvePath(localRoot, checkName);
            if (deleteSet.contains(fullPath))
                continue;

            //If file exists locally, check date property to see which one is newer
            Date localDate = localDates.get(checkName);
            // Downloads only when the local time is strictly older: local 5 s against remote 5 s
            // skips, against remote 6 s downloads.
            if (localDate != null && localDate.compareTo(entry.modifiedTime) >= 0)
                continue; //Skip file local is same or newer, no need to download

            // Built from the guid plus the name's extension, e.g. guid g1 with 'a|b.jpg' gives
            // base/files/get/g1.jpg.
            String fileUrl = String.format("%s/files/get/%s.%s", HttpHelper.getBaseUrl(), entry.guid, PathUtils.extension(entry.fileName));

            if (localDate != null) {
                Log.d("SYNC", String.format("Download: %s %s newer than %s", entry.fileName, entry.modifiedTime, localDate));
            } else {
                Log.d("SYNC", String.format("Download new: %s", entry.fileName));
            }

            // Names with '|' go into the subfolders named by the parts before the last
            String fileName;
            String baseDir = localRoot;
            if (entry.fileName.contains("|")) {
                // For 'a|b|c.jpg' the folder becomes localRoot/a/b and the file name c.jpg.
                String[] splits = entry.fileName.split(Pattern.quote("|"));
                baseDir = PathUtils.resolvePath(localRoot, PathUtils.parentDir(checkName));
                fileName = splits[splits.length - 1];
            } else {
                fileName = entry.fileName;
            }

            String downloadPath = PathUtils.resolvePath(baseDir, fileName);
            // Canonical checks skip names such as '..|x' whose path would resolve outside
            // localRoot.
            if (!isWithinLocalRoot(baseDir) || !isWithinLocalRoot(downloadPath)) {
                Log.d("SYNC", String.format("Skip outside of local folder: %s", entry.fileName));
                continue;
            }

            // Subfolders are created during planning so the downloader can write into them.
            if (!baseDir.equals(localRoot)) {
                File dir = new File(baseDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
            }

            downloadList.add(fileUrl);
            // Formatted to whole seconds in the US locale; onPlanReady parses this text back with
            // the same pattern.
            modifiedList.add(dateFormat.format(entry.modifiedTime));
            pathList.add(downloadPath);
        }

        // Empty lists when nothing needs downloading.
        Hashtable<String, ArrayList<String>> result = new Hashtable<>();
        result.put("url", downloadList);
        result.put("path", pathList);
        result.put("modified", modifiedList);

        return result;
    }

    /**
     * Compares canonical paths, which resolve '..' and symbolic links, and accepts the root itself
     * or anything under root plus a separator, so /r/ab is not inside /r/a. An IOException from
     * resolving either path counts as outside.
     */
    private boolean isWithinLocalRoot(String path) {
        try {
            String base = new File(localRoot).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
}
