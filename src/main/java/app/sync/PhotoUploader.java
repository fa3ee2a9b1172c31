/*
 * Uploads local files to a server in chunks of at most 64 KB and can publish a project. For each
 * file a session is opened by posting to files/create, which returns a GUID and download link;
 * each chunk is then posted as multipart form data to an upload_part address carrying the GUID and
 * the chunk's byte offset. Files are taken from the end of the path list, each failed chunk is
 * retried up to ten times, and the first file that fails stops the whole batch. Progress and
 * outcomes go to a weakly held UploadListener, and status and errorMessage hold the last result.
 */
package app.sync;

import android.util.Log;


import com.beltato.moooplus.HttpHelper;
import com.beltato.moooplus.PathUtils;
import com.beltato.moooplus.StorageUtils;
import com.beltato.moooplus.UserSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class PhotoUploader {

    /**
     * Running byte counts across the whole batch, reset by startUpload; totalBytes counts only
     * files that existed when the upload started.
     */
    long bytesUploaded;
    long totalBytes;

    public String errorMessage;
    public String status;

    private boolean cancelled;

    private ArrayList<String> filePaths;
    private ArrayList<String> remoteNames;
    private String folderGuid;

    private FileInfo currentFile;
    /**
     * Starts as an empty reference so listener.get() is null until setListener is called; a weak
     * reference does not keep the listener alive.
     */
    private WeakReference<UploadListener> listener = new WeakReference<UploadListener>(null);

    public interface UploadListener {
        void onUploadError(PhotoUploader sender);
        void onProgress(PhotoUploader sender, long uploaded, long total);
        void onUploadDone(PhotoUploader sender);
    }

    private String baseUrl = HttpHelper.getBaseUrl();

    boolean uploading = false;

    private void uploadFiles(String folderGuid) {

        uploading = true;

        // Paths are popped from the end, so the caller's list is emptied and for [a, b, c] the
        // order is c, b, a; names, when given, are popped in step and need at least as many
        // entries as paths.
        while (filePaths.size() > 0) {
            String path = filePaths.get(filePaths.size() - 1);
            filePaths.remove(filePaths.size() - 1);

            String remoteName = null;
            if (remoteNames != null) {
                remoteName = remoteNames.get(remoteNames.size() - 1);
                remoteNames.remove(remoteNames.size() - 1);
            }

            File file = new File(path);
            // A file missing at this point is skipped without any error.
            if(!file.exists())
            {
                Log.d("UPLOADER", String.format("File not exists:%s!", path));
                continue;
            }

            currentFile = new FileInfo(path);

            if(remoteName != null)
            {
                currentFile.name = remoteName;
            }

            if (!uploadStream(folderGuid)) {
                status = "fail";
                if (currentFile.guid != null) // a failed upload session has reported its own error
                    errorMessage = "Unstable connection, please try again later!";
                // When session creation failed, createUploadSession has already notified the
                // listener, so it is only notified here for a chunk failure.
                if (currentFile.guid != null && listener.get() != null) {
                    listener.get().onUploadError(this);
                }
                uploading = false;
                cancelled = false;
                return;
            }
        }

        // onUploadDone fires only when the loop ran out of files without cancellation.
        if (cancelled) {
            Log.d("UPLOADER", "Cancel!");
            uploading = false;
            cancelled = false;
        } else {
            Log.d("UPLOADER", "Done yeah!");
            uploading = false;
            cancelled = false;
            if (listener.get() != null) {
                listener.get().onUploadDone(this);
            }
        }
    }

    private boolean uploadStream(String folderGuid)
    {
        // A file without a GUID needs a session first; one that already has a GUID continues from
        // its saved offset.
        if(currentFile.guid == null)
        {
            Log.d("UPLOADER", "UploadInit!");
            if(!createUploadSession(folderGuid))
            {
                Log.d("UPLOADER", "Error!");
                return false;
            }
            else
            {
                Log.d("UPLOADER", "UploadStarted!");
            }
        }

        try
        {
            FileInputStream fis = new FileInputStream(currentFile.path);

            // Skipping to the saved offset lets an interrupted file resume instead of starting
            // again.
            fis.skip(currentFile.offset);

            int errorCount = 0;
            while (currentFile.offset < currentFile.size) {
                if (cancelled) {
                    break;
                }

                long maxChunkSize = 64 * 1024;
                long remainingBytes = currentFile.size - currentFile.offset;
                // A 150000-byte file goes out as chunks of 65536, 65536 and 18928 bytes.
                long chunkSize = Math.min(remainingBytes, maxChunkSize);

                byte buffer[] = new byte[(int)chunkSize];

                fis.read(buffer);

                //If error uploading chunk, stop retry after 10 times
                errorCount = 0;
                while (!sendPart(buffer)) {
                    Log.d("UPLOADER", "Errur!");
                    errorCount++;
                    if (errorCount == 10) {
                        break;
                    }
                }

                if (errorCount == 10) {
                    break;
                }

                // The offset and byte counts only advance after the server accepts the chunk, so
                // the next chunk's address carries the correct offset.
                currentFile.offset += chunkSize;
                bytesUploaded += chunkSize;
                Log.d("UPLOAD", "Uploaded " + chunkSize + " bytes, Offset = " + currentFile.offset);

                if (listener.get() != null) {
                    listener.get().onProgress(this, bytesUploaded, totalBytes);
                }

                if (cancelled) {
                    break;
                }
            }

            fis.close();

            if (errorCount == 10) {
                Log.d("UPLOADER", "Report error!");
                return false;
            }

            if (cancelled) {
                return false;
            }

            // Success means the whole file was sent; stopping early for any reason returns false.
            if (currentFile.offset != currentFile.size)
            {
                return false;
            }

            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    private boolean createUploadSession(String folderGuid)
    {
        String strUrl = PathUtils.resolvePath(baseUrl,"files/create");
        Log.d("UPLOADER", String.format("New upload: %s size = %d, folder:%s", currentFile.name, currentFile.size, folderGuid));
        Hashtable<String, String> data = new Hashtable<String, String>();

        // The form carries the file's size, name, last-modified time formatted in UTC, and the
        // folder GUID only when one is given.
        data.put("file_size", Long.toString(currentFile.size));
        data.put("file_name", currentFile.name);
        File file = new File(currentFile.path);
        Date date = new Date(file.lastModified());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        TimeZone tz = TimeZone.getTimeZone("UTC");
        dateFormat.setTimeZone(tz);
        data.put("created_time", dateFormat.format(date));

        if(folderGuid != null)
        {
            data.put("folder_guid", folderGuid);
        }

        String res = HttpHelper.postForm(strUrl, data, UserSession.authHeaders());

        // A null response counts as a network error and the listener is told right away.
        if(res == null)
        {
            status = "fail";
            errorMessage = "Network error!";
            if (listener.get() != null) {
                listener.get().onUploadError(this);
            }
            return false;
        }

        Log.d("UPLOADER", String.format("Response = %s", res));

        JSONObject responseObj = null;
        try {
            responseObj = new JSONObject(res);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An ok status stores the GUID used by every chunk address and the download link returned
        // later by getFileLink.
        if(responseObj != null && responseObj.optString("status").equalsIgnoreCase("ok"))
        {
            currentFile.guid = responseObj.optString("GUID");
            currentFile.remotePath = responseObj.optString("download_link");
            Log.d("UPLOADER", String.format("GUID = %s, Link = %s", currentFile.guid, currentFile.remotePath));
            return true;
        }
        else
        {
            // The server's error text is shown when the body parses as JSON, otherwise the raw
            // response body.
            errorMessage = responseObj != null ? responseObj.optString("error") : res;
            if (listener.get() != null) {
                listener.get().onUploadError(this);
            }
            Log.d("UPLOADER", String.format("Failed NewUploadSession:%s",
                    responseObj != null ? responseObj.optString("error") : res));
            return false;
        }
    }

    /**
     * Gives the link of the last file handled; since paths go from the end, after a full batch of
     * [a, b, c] this is the link for a.
     */
    public String getFileLink() {
        return currentFile != null ? currentFile.remotePath : null;
    }

    public void publishProject(int id) {

        // Posts an empty form to the project's publish address and records the outcome only in
        // status and errorMessage.
        String result = HttpHelper.postForm(PathUtils.resolvePath(StorageUtils.serverUrl,
                "api/v3/projects/" + id + "/publish"), null, UserSession.authHeaders());

        try {
            JSONObject responseObj = new JSONObject(result);
            status = responseObj.optString("status", "");
            if (!status.equals("ok")) {
                errorMessage = responseObj.optString("message");
            }
        } catch (Exception ex) {
            // Any exception, such as a body that is not JSON, sets status to error with the
            // exception's message.
            ex.printStackTrace();
            status = "error";
            errorMessage = ex.getMessage();
        }
    }

    public void setListener(UploadListener listener) {
        this.listener = new WeakReference<UploadListener>(listener);
    }

    public void upload(String path, String folderGuid) {
        // Single-file form of startUpload with no remote name, so the name held in the file info
        // is kept.
        ArrayList<String> paths = new ArrayList<String>();
        paths.add(path);
        startUpload(paths, null, folderGuid);
    }

    /**
     * Blocks until every file has been tried, since the whole upload runs inside this call through
     * uploadFiles.
     */
    void startUpload(ArrayList<String> paths,
                        ArrayList<String> names, String folderGuid)
    {
        cancelled = false;

        this.filePaths = paths;
        this.remoteNames = names;
        this.folderGuid = folderGuid;
        bytesUploaded = 0;
        totalBytes = 0;
        uploading = true;

        for (String path : paths) {
            File finfo = new File(path);
            if(!finfo.exists())
            {
                continue;
            }

            totalBytes += finfo.length();
        }

        // An initial progress report of zero out of the total lets the listener show the size
        // before any chunk is sent.
        if (listener.get() != null) {
            listener.get().onProgress(this, bytesUploaded, totalBytes);
        }

        uploadFiles(folderGuid);
        return;
    }

    /**
     * Returns true only when the server answers with status ok; any exception, including an HTTP
     * error status raised when reading the response, sets status to fail and returns false so the
     * caller can retry.
     */
    boolean sendPart(byte[] buffer) {

        String endpoint = HttpHelper.forceHttpOnOldAndroid(PathUtils.resolvePath(baseUrl,
                String.format("files/%s/upload_part/%d", currentFile.guid, currentFile.offset)));

        HttpURLConnection httpConn = null;
        try
        {
            URL url = new URL(endpoint);
            httpConn = (HttpURLConnection) url.openConnection();

            httpConn.setRequestMethod("POST");
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);

            Hashtable<String, String> headers = UserSession.authHeaders();
            if(headers != null)
            {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    httpConn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            httpConn.setRequestProperty("Accept", "text/html,application/xhtml+xml,*/*");

            // The boundary comes from the current time in milliseconds and must match the one
            // named in the Content-Type header.
            String boundary = String.format("----------%d", System.currentTimeMillis());

            httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            OutputStream os = null;

            // The body is one part named file: a part header with the file's name and MIME type,
            // the raw chunk bytes, then the closing boundary.
            String packet = String.format("--%s\r\n", boundary);
            packet += String.format(
                    "Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n",
                    "file", PathUtils.fileName(currentFile.path));

            packet += String.format("Content-Type: %s\r\n\r\n", currentFile.mimeType);

            os = httpConn.getOutputStream();

            byte[] headerBytes = packet.getBytes("UTF-8");
            os.write(headerBytes);

            os.write(buffer);

            packet = String.format("\r\n--%s--\r\n", boundary);

            byte[] endBytes = packet.getBytes("UTF-8");
            os.write(endBytes);

            os.flush();
            os.close();

            StringBuilder ret = new StringBuilder();
            // read the response
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
            String line;
            // Response lines are joined without separators before being parsed as JSON.
            while ((line = reader.readLine()) != null) {
                ret.append(line);
            }

            reader.close();
            String res = ret.toString();

            Log.d("UPLOAD", "Ret = " + res);

            if(res == null)
            {
                status = "fail";
                errorMessage = "Network error!";
                return false;
            }

            JSONObject responseObj = new JSONObject(res);
            if (responseObj.optString("status").equalsIgnoreCase("ok")) {
                status = "ok";
                return true;
            } else {
                Log.d("UPLOADER", String.format("Failed Upload:%s", res));
                return false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            status = "fail";
            errorMessage = e.getMessage();
            return false;
        }

    }
}
