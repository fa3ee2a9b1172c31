/*
 * Represents one remote story in a listing, loading its thumbnail image and syncing its files.
 * loadThumbnail shows a cached PNG from the app's Thumbs folder, or, if that file is missing or
 * older than seven days, downloads the image on an AsyncTask, caches it and puts it in the view.
 * refreshStories asks the server for the story's file list, keeps the files that are new or
 * changed and allowed by the mode, and hands them to BatchDownloader with this object as listener.
 * onBatchFinished then records file timestamps in a per-story dictionary, registers top-level XML
 * stories and notifies the ThumbListener.
 */
package com.beltato.moooplus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import app.sync.BatchDownloader;

public class StoryThumbnail implements BatchDownloader.BatchListener {
    public int remoteId;
    public String storyId;
    public String synopsis;
    public String language;
    public String level;
    public String fileName;
    /**
     * The last segment of this remote image URL also names the cached thumbnail file.
     */
    String fileUrl;
    /**
     * Set only while a thumbnail download is pending; applyBitmap clears it once the result
     * arrives.
     */
    public ImageView imageView;
    public boolean locked = false;
    public ArrayList<String> features = new ArrayList<>();
    public ArrayList<Thumbnail> items = new ArrayList<>();
    /**
     * Copied onto the matching Story by findMatchingStory.
     */
    boolean quizMcq = false, audioEnabled = true, phoneticGuide = true;
    public int characterCount;
    /**
     * Held through a WeakReference, so a pending download does not keep the listener reachable.
     */
    private WeakReference<ThumbListener> listener;
    /**
     * Filled in after a batch finishes; null if no loaded story id matches fileName.
     */
    public Story story;
    
    public interface ThumbListener {
        void onLoaded(StoryThumbnail thumb);
    }
    
    public StoryThumbnail() {
    
    }
    
    public StoryThumbnail(ThumbListener listener) {
        this.listener = new WeakReference<>(listener);
    }
    
    /**
     * Creates the Thumbs folder on every call; thumbnails whose URLs end in the same file name
     * share one cache file.
     */
    private String thumbnailPath() {
        File dir = new File(MainActivity.instance.getFilesDir().getAbsolutePath() + "/Thumbs");
        dir.mkdirs();
        return dir.getAbsolutePath() + "/" + PathUtils.fileName(fileUrl);
    }
    
    private boolean isThumbStale() {
        File thumb = new File(thumbnailPath());
        if (!thumb.exists())
            return true;
        
        long tdf = System.currentTimeMillis() - thumb.lastModified();
        // cached thumbnails older than seven days are reloaded
        if (tdf > 604800000L)
            return true;
        
        return false;
    }
    
    /**
     * Null when no listener was given or the listener has already been garbage-collected.
     */
    public ThumbListener getListener() {
        if (listener != null) {
            return listener.get();
        }
        
        return null;
    }
    
    /**
     * For a stale thumbnail, the view's id is set to remoteId so that applyBitmap can tell whether
     * the view has since been reused for another story.
     */
    public void loadThumbnail(ImageView view) {
        if (!isThumbStale()) {
            Bitmap bitmap = BitmapFactory.decodeFile(thumbnailPath());
            view.setImageBitmap(bitmap);
        } else {
            imageView = view;
            imageView.setId(remoteId);
            ThumbnailLoader loader = new ThumbnailLoader();
            loader.execute(fileUrl);
        }
    }
    
    /**
     * Maps each downloaded path, relative to the Stories folder, to its server time in
     * milliseconds and merges the result into the stored dictionary, so unchanged files are
     * skipped on the next refresh. processFileList also calls this directly with empty lists when
     * the fetch returned no body.
     */
    @Override
    public void onBatchFinished(BatchDownloader batch, ArrayList<String> paths, ArrayList<Date> timestamps) {
        Log.d("Batch", "Batch completed!");
        String basePath = StorageUtils.resolveStoragePath("Stories");
        Hashtable<String, String> dictionary = StorageUtils.loadDictionary("Stories/" + storyId + "_mod.txt");
    
        if (dictionary == null)
            dictionary = new Hashtable<>();
    
        File baseDir = new File(basePath);
        File f;
        String fn;
        for (int i = 0; i < paths.size(); i++) {
            f = new File(paths.get(i));
            // e.g. ".../AppFiles/Stories/book/p1.png" becomes "book/p1.png", the same form as the
            // server names that processFileList uses as keys.
            URI relative = baseDir.toURI().relativize(f.toURI());
            fn = relative.getPath();
        
            dictionary.put(fn, "" + timestamps.get(i).getTime());
        }
    
        StorageUtils.saveDictionary(dictionary, "Stories/" + storyId + "_mod.txt");
    
        //after download completed
        for (String filename : paths) {
            // Only XML files lying directly in the Stories folder are registered, by file name;
            // XML files in subfolders are skipped.
            if (!filename.endsWith("xml"))
                continue;
        
            File file = new File(filename);
            String parentPath = file.getParent();
            if (!parentPath.equalsIgnoreCase(basePath))
                continue;
        
            Log.d("Preview", "Load story from " + parentPath + " : " + filename);
            StoryManager.getInstance().appendStory(file.getName());
        }
    
        story = this.findMatchingStory();
        ThumbListener listener = getListener();
        if (listener != null)
            listener.onLoaded(this);
    }
    
    public void setListener(ThumbListener listener) {
        this.listener = new WeakReference<>(listener);
    }
    
    /**
     * Canonical-path containment check, so a server file name containing ".." that would escape
     * the Stories folder is rejected.
     */
    private static boolean isInsideDir(String baseDir, String path) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        return target.startsWith(base + File.separator);
    }
    
    /**
     * mode selects which subfolder files are downloaded; processFileList applies the rules.
     */
    public void refreshStories(String mode) {
        (new StoryListFetcher()).execute(mode);
    }
    
    /**
     * Compares fileName without its extension to each loaded story id, e.g. "s12.xml" matches
     * "s12", and copies this thumbnail's three flags onto the first match.
     */
    public Story findMatchingStory() {
        for (Story story : StoryManager.getInstance().getStories()) {
            Log.d("ASS", "Check " + story.storyId + " vs " + fileName);
            if (story.storyId.equals(PathUtils.stripExtension(fileName))) {
                story.quizMcq = quizMcq;
                story.audioEnabled = audioEnabled;
                story.phoneticGuide = phoneticGuide;
                return story;
            }
        }
        
        return null;
    }
    
    /**
     * Runs the HTTP request off the main thread and processes the list in onPostExecute, where an
     * exception from either step, held in error, is logged.
     */
    private class StoryListFetcher extends AsyncTask<String, Void, String> {
        private Exception error;
        private String mode;
    
        /**
         * Keeps mode and any exception in fields because doInBackground can only return the
         * response body.
         */
        protected String fetchFileList(String... params) {
            try {
                mode = "";
                if (params.length > 0)
                    mode = params[0];
                
                return HttpHelper.httpGet(StorageUtils.serverUrl + "/api/v3/stories/" + remoteId + "/files", UserSession.authHeaders());
            } catch (Exception ex) {
                error = ex;
            }
        
            return null;
        }
    
        protected void processFileList(String data) {
            if (error == null) {
                // A null body with no error still finishes the flow, so the listener gets its
                // onLoaded call.
                if (data == null) {
                    StoryThumbnail.this.onBatchFinished(null, new ArrayList<String>(), new ArrayList<Date>());
                    return;
                }
            
                try {
                    String targetPath = StorageUtils.resolveStoragePath("Stories");
                    JSONObject serverJson = new JSONObject(data);
                    // Any status other than "ok" ends processing here, and no batch is started.
                    if (serverJson.getString("status").equalsIgnoreCase("ok")) {
                        Hashtable<String, String> dictionary = StorageUtils.loadDictionary("Stories/" + storyId + "_mod.txt");
                        ArrayList<String> fileList = new ArrayList<>();
                        ArrayList<String> targetList = new ArrayList<>();
                        ArrayList<Integer> sizeList = new ArrayList<>();
                        ArrayList<Date> dateList = new ArrayList<>();
                        JSONArray files = serverJson.getJSONArray("files");
                        for (int i = 0; i < files.length(); i++) {
                            JSONObject fileObj = files.getJSONObject(i);
                            String fileName = fileObj.getString("name");
                            String filePath = targetPath + "/" + fileName;
                        
                            if (!isInsideDir(targetPath, filePath))
                                continue;
                        
                            // .wmv files are never downloaded.
                            if (filePath.endsWith(".wmv"))
                                continue;
                        
                            // Server times are parsed as UTC in the form yyyy-MM-dd HH:mm:ss.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                            Date fileModifiedDate = sdf.parse(fileObj.getString("modified"));
                        
                            File file = new File(filePath);
                            // A file already on disk is skipped only if its time equals the server
                            // time exactly; a timestamp stored in the dictionary takes precedence
                            // over the file's own modified time.
                            if (file.exists()) {
                                Date lastModified = new Date(file.lastModified());
                                if (dictionary != null && dictionary.containsKey(fileName))
                                    lastModified = new Date(Long.parseLong(dictionary.get(fileName)));
                            
                                if (lastModified.compareTo(fileModifiedDate) == 0)
                                    continue;
                            }
                        
                            String fileUrl = serverJson.getString("base_url") + fileObj.getString("name");
                            String lowerCaseName = fileObj.getString("name").toLowerCase();
                            Log.d("ASS", "Check filename = " + lowerCaseName);
                            boolean add = true;
                            // Top-level files are always kept. For names containing a slash,
                            // "speak" keeps names containing "/speak/", "spell" keeps "/games/" or
                            // "/words/", "listen" keeps "/book/", "act" keeps all except
                            // "/games/", "/book/" and "/speak/", and any other mode keeps
                            // everything.
                            if (lowerCaseName.contains("/")) {
                                if (!mode.equals("act")) {
                                    if (mode.equals("speak"))
                                        add = lowerCaseName.contains("/speak/");
                                    else if (mode.equals("spell"))
                                        add = lowerCaseName.contains("/games/") || lowerCaseName.contains("/words/");
                                    else if (mode.equals("listen"))
                                        add = lowerCaseName.contains("/book/");
                                } else {
                                    if (lowerCaseName.contains("/games/") || lowerCaseName.contains("/book/") || lowerCaseName.contains("/speak/"))
                                        add = false;
                                }
                            }
                            Log.d("ASS", "Add = " + add);
                            if (add) {
                                fileList.add(fileUrl);
                                targetList.add(filePath);
                                sizeList.add(fileObj.getInt("size"));
                                dateList.add(fileModifiedDate);
                                Log.d("DownloadStory", "Download new: " + fileUrl + " to " + filePath);
                            }
                        }
                    
                        Log.d("DownloadStory", "Download " + fileList.size() + " new files");
                        // The four lists run in parallel, so index i in each describes the same
                        // file; an empty list is still handed to the downloader.
                        BatchDownloader.getInstance().startBatch(fileList, targetList, sizeList, dateList, false, StoryThumbnail.this);
                    }
                } catch (Exception ex) {
                    error = ex;
                }
            }
        
            if (error != null) {
                error.printStackTrace();
                Log.d("Error", error.toString());
            }
        }
    
        @Override
        protected String doInBackground(String... strings) {
            return fetchFileList(strings);
        }
    
        @Override
        protected void onPostExecute(String fileListJson) {
            processFileList(fileListJson);
        }
    }
    
    /**
     * Downloads the thumbnail in the background, falls back to the cached copy if the download
     * fails, and applies the image on the main thread.
     */
    private class ThumbnailLoader extends AsyncTask<String, Void, Bitmap> {
    
        @Override
        protected Bitmap doInBackground(String... params) {
            return loadBitmap(params);
        }
    
        @Override
        protected void onPostExecute(Bitmap result) {
            applyBitmap(result);
        }
        
        protected Bitmap loadBitmap(String... params) {
            Bitmap resultBitmap = null;
            String encoded = HttpHelper.encodeUrl(params[0]);
            
            try {
                // Waits a random time of up to one second before connecting, which spreads out
                // requests when many thumbnails load at once.
                Thread.sleep(new Random().nextInt(1000));
                URL url = new URL(encoded);
                InputStream in = url.openStream();
                resultBitmap = BitmapFactory.decodeStream(in);
            } catch (Exception err) {
                Log.d("ASS", "Failed " + encoded);
                Log.e("Error", err.getMessage());
                err.printStackTrace();
            }
            
            String fileName = thumbnailPath();
            
            // If the download failed, an existing cached file is used even when it is stale; on
            // success the cache is rewritten as PNG, for which the quality value 90 is ignored.
            if (resultBitmap == null) {
                if (new File(fileName).exists())
                    resultBitmap = BitmapFactory.decodeFile(fileName);
            } else {
                File thumb = new File(fileName);
                thumb.delete();
                
                try {
                    FileOutputStream stream = new FileOutputStream(fileName);
                    resultBitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);
                    stream.close();
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
            
            return resultBitmap;
        }
        
        /**
         * Sets the image only if the view still carries this story's remoteId, so a view reused
         * for another item is not overwritten; the pending view reference is released either way.
         */
        protected void applyBitmap(Bitmap resultBitmap) {
            if (resultBitmap == null)
                return;
            
            if (imageView != null) {
                int viewId = imageView.getId();
                if (viewId == remoteId)
                    StoryThumbnail.this.imageView.setImageBitmap(resultBitmap);
            
                StoryThumbnail.this.imageView = null;
            }
        }
    
    }
}
