/*
 * Downloads a list of URLs to local paths one at a time through one shared instance, reporting
 * progress to a ProgressDialog and the saved paths to a BatchListener. startBatch builds a
 * DownloadTask per URL and starts index 0; each onComplete or onError callback starts the next
 * index, so tasks never overlap. Progress is counted in bytes when weights are given and in
 * finished files otherwise. Each finished file gets its modification time from the matching
 * timestamp, and after the last task the task list is cleared so a new batch can start.
 */
package app.sync;

import android.app.ProgressDialog;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class BatchDownloader implements DownloadTask.DownloadListener {

    private static BatchDownloader instance;

    /**
     * Creates the shared instance on first use; every caller shares its task list, which is why
     * startBatch refuses to start while tasks remain.
     */
    public static BatchDownloader getInstance() {
        if (instance == null) {
            instance = new BatchDownloader();
            instance.tasks = new ArrayList<DownloadTask>();
        }
        return instance;
    }

    private ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>();
    /**
     * With weights it sums bytes fetched by all tasks; without, it counts tasks whose fetched
     * bytes equal their total and are above zero, so 3 tasks with 2 finished give 2.
     */
    private int computeProgress() {
        int downloadedBytes = 0;
        if (weights != null) {
            for (DownloadTask t : tasks) {
                downloadedBytes = downloadedBytes + t.downloadedBytes;
            }
        } else {
            for (DownloadTask t : tasks) {
                if (t.downloadedBytes == t.totalSize && t.downloadedBytes > 0) {
                    downloadedBytes++;
                }
            }
        }
        return downloadedBytes;
    }
    private ArrayList<Integer> weights;
    private ArrayList<Date> timestamps;
    ArrayList<String> completedFiles;

    private boolean synchronous;

    public interface BatchListener {
        void onBatchFinished(BatchDownloader sender,
                             ArrayList<String> paths, ArrayList<Date> timestamps);
    }

    private BatchListener listener;
    private boolean running;

    private void startTask(int index) {

        // An index past the end means the batch is over: the listener is called once with the
        // collected paths and then dropped.
        if (tasks.size() > 0 && index < tasks.size()) {
            Log.d("BATCH","Download at " + index);
        } else {
            Log.d("Batch","All downloads done!");
            tasks.clear();
            updateProgress(computeMax());
            progressDialog = null;
            if(listener != null) {
                listener.onBatchFinished(this, completedFiles, timestamps);
            } else {
                Log.d("ASS","Delegate null!!!");
            }
            Log.d("ASS","Set Delegate null!!!");
            listener = null;
            return;
        }

        DownloadTask t = tasks.get(index);

        Log.d("BATCH","Download from " + t.url);
        Log.d("BATCH","Download to " + t.path);

        try
        {
            // In synchronous mode fetchToFile runs on the calling thread; otherwise execute is
            // called with the URL and path.
            if (synchronous) {
                t.fetchToFile(t.url, t.path);
            } else {
                t.execute(t.url, t.path);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private int computeMax() {
        int max = 0;
        if (weights != null) {
            for (int k : weights) {
                max += k;
            }
        } else {
            max = tasks.size();
        }
        return max;
    }

    public ProgressDialog progressDialog;
    void updateProgress(int current) {
        // progressDialog has no null check here, so it must be set before startBatch is called
        // with a non-empty list.
        progressDialog.setProgress(current);
        progressDialog.setMax(computeMax());
    }

    @Override
    public void onComplete(DownloadTask sender) {
        Log.d("Batch", "Download completed lol");
        completedFiles.add(sender.path);
        // Marking the task fully fetched lets computeProgress count it as finished.
        sender.downloadedBytes = sender.totalSize;
        int thisIndex = tasks.indexOf(sender);
        // Timestamps line up with tasks by index, so the task at index 2 takes timestamps.get(2);
        // a shorter or null list leaves later files unchanged.
        if (timestamps != null && timestamps.size() > thisIndex) {
            Date t = timestamps.get(thisIndex);
            boolean done = new File(sender.path).setLastModified(t.getTime());
            Log.d("Batch", "Set timestamp: " + sender.path + " to " + t + " = " + done);
        }
        updateProgress(computeProgress());
        thisIndex++;
        startTask(thisIndex);
    }

    @Override
    public void onProgress(DownloadTask sender, int current, int max) {
        updateProgress(computeProgress());
    }

    @Override
    public void onError(DownloadTask sender, Exception ex) {
        ex.printStackTrace();

        Log.d("Batch", sender.url + " Error = " + ex.getMessage());
        int thisIndex = tasks.indexOf(sender);
        // the failed download leaves the batch; the next one takes its index
        tasks.remove(thisIndex);
        if (timestamps != null && timestamps.size() > thisIndex) timestamps.remove(thisIndex);
        updateProgress(computeProgress());
        startTask(thisIndex);
    }

    public boolean startBatch(ArrayList<String> urls, ArrayList<String> paths,
                              ArrayList<Integer> size,
                              ArrayList<Date> timestamps,
                              boolean synchronous,
                              BatchListener listener) {

        // A batch still in progress blocks a new one, and URL and path lists must be the same
        // length.
        if (tasks.size() > 0) {
            return false;
        }

        if (urls.size() != paths.size()) {
            return false;
        }

        // An empty batch reports completion at once with empty lists and never touches the
        // progress dialog.
        if (urls.size() == 0) {
            this.completedFiles = new ArrayList<String>();
            this.timestamps = new ArrayList<Date>();
            if (listener != null) {
                listener.onBatchFinished(this, completedFiles, this.timestamps);
            }
            return true;
        }

        this.timestamps = timestamps;
        this.weights = size;
        this.listener = listener;

        Log.d("ASS","Set delegate = " + (listener != null ? listener.getClass().toString() : null));

        completedFiles = new ArrayList<String>();
        this.synchronous = synchronous;

        running = false;

        Log.d("BATCH","Start download batch = " + urls.size());

        for (int i = 0; i < urls.size(); i++) {
            String u = urls.get(i);
            String p = paths.get(i);
            running = true;

            DownloadTask t = new DownloadTask(this);
            tasks.add(t);
            t.url = u;
            t.path = p;
        }

        updateProgress(0);
        startTask(0);

        // True whenever at least one task was created, whatever happens to the downloads
        // afterwards.
        return running;
    }
}
