/*
 * Downloads one URL into a local file, either on an AsyncTask worker thread or synchronously on
 * the caller's thread, and reports progress, completion or failure to a listener. Both paths
 * rebuild the URL through URI so its parts are ASCII-encoded, connect, let HttpHelper follow
 * redirects, then copy the response body into the file in 4096-byte chunks. Exceptions are caught
 * and kept in the error field rather than thrown, and deliverResult later chooses onComplete or
 * onError from it. url, path, totalSize and downloadedBytes are overwritten by each run.
 */
package app.sync;

import android.os.AsyncTask;
import android.util.Log;

import com.beltato.moooplus.HttpHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, Integer, Void> {
	
	/**
	 * Filled from the first two params of each run; url is then replaced by the
	 * HttpHelper-adjusted form before use.
	 */
	String url;
	String path;
	/**
	 * downloadedBytes counts bytes read so far; totalSize holds the content length, which is -1
	 * when the server sends none.
	 */
	int downloadedBytes;
	int totalSize;
	/**
	 * Cleared at the start of each run and set only by a caught exception, so null here means
	 * success.
	 */
	private Exception error;
    /**
     * Held weakly so the running task alone does not keep the listener reachable.
     */
    private WeakReference<DownloadListener> listener;
    
    /**
     * Each callback receives the task itself, so one listener can tell several downloads apart.
     */
    public static interface DownloadListener {
    	public void onError(DownloadTask task, Exception error);
    	public void onComplete(DownloadTask task);
    	public void onProgress(DownloadTask task, int downloaded, int size);
    }

    DownloadTask(DownloadListener listener) {
        this.listener = new WeakReference<DownloadListener>(listener);
    }
    
    /**
     * Picks exactly one callback from the error field and ignores the result argument; it runs on
     * the main thread via onPostExecute, or on the caller's thread at the end of fetchToFile.
     */
    protected void deliverResult(Void result) {
    	if(error == null) {
    		listener.get().onComplete(this);
    	} else {
    		listener.get().onError(this, error);
    	}
    }
    
    /**
     * Expects progress[0] as bytes downloaded and progress[1] as total size, the order both loops
     * pass them in.
     */
    protected void reportProgress(Integer... progress) {
    	super.onProgressUpdate(progress);
    	listener.get().onProgress(this, progress[0], progress[1]);
    }
    
    // Synchronous variant: progress and result are reported on the calling thread
    void fetchToFile(String... params) {
    	// params[0] is the URL and params[1] the target path; with fewer params the exception is
    	// thrown before the try block, so no callback fires.
    	error = null;
    	url = params[0];
    	path = params[1];
    	url = HttpHelper.forceHttpOnOldAndroid(url);
    	HttpURLConnection con = null;
    	InputStream is = null;
    	OutputStream output = null;
    	try{
    		URL urlObj = new URL(url);
    		// Rebuilding through the multi-argument URI constructor quotes illegal characters, and
    		// toASCIIString then percent-encodes any non-ASCII ones.
    		URI uri = new URI(urlObj.getProtocol(), urlObj.getUserInfo(), 
    				urlObj.getHost(), urlObj.getPort(), urlObj.getPath(), urlObj.getQuery(), urlObj.getRef());
	    	URL urlRequest = new URL(HttpHelper.encodeUrl(uri.toASCIIString()));
	    	con = (HttpURLConnection) urlRequest.openConnection();

	    	con.connect();
	    	// This first length is overwritten below by the length of the connection left after
	    	// redirects.
	    	totalSize = con.getContentLength();
	    	Log.d("ASS", "Max size 1 = " + totalSize);
		    new File(path).getParentFile().mkdirs();
		    HttpHelper.ConnectionResult conRes = HttpHelper.openFollowingRedirects(con);
		    HttpURLConnection followedCon = (HttpURLConnection) conRes.connection;
		    is = conRes.stream;
		    totalSize = followedCon.getContentLength();
		    Log.d("ASS", "Max size 2 = " + totalSize);
		    output = new FileOutputStream(path);

		    byte data[] = new byte[4096];
		    downloadedBytes = 0;
		    // Example: a 10000-byte body with a known length and full 4096-byte reads reports
		    // 4096, 8192, then 10000 of 10000.
		    while (true) {
		    	int charsReadCount = is.read(data);
		    	if(charsReadCount == -1) {
		    		break;
		    	}
		    	// Checked only after a successful read, so that chunk is not written; error stays
		    	// null, so deliverResult still reports onComplete.
		    	if(isCancelled()) {
		    		is.close();
		    		break;
		    	}
		    	downloadedBytes += charsReadCount;
		    	// When the length is unknown (-1) or zero, no progress is reported.
		    	if(totalSize > 0) {
		    		reportProgress(downloadedBytes, totalSize);
		    	}
		    	output.write(data, 0, charsReadCount);                
		    }        
    	} catch (Exception e) {
    		error = e;
    	}  finally {
        	// Close failures are only printed, so they never replace an earlier download error.
        	try {
        		if (output != null) output.close();
        		if (is != null) is.close();            	
        	} catch (Exception ex) {
        		ex.printStackTrace();            
        	}
        	if (con != null) {
        		con.disconnect();   
            }
        }
    	// Runs after cleanup on the calling thread, so listener callbacks also happen on that
    	// thread.
    	deliverResult(null);
    }

    /**
     * Same download as fetchToFile, but progress goes through publishProgress to onProgressUpdate
     * on the main thread and the result is delivered by onPostExecute.
     */
    @Override
    protected Void doInBackground(String... params) {
    	error = null;
        url = params[0];
        path = params[1];
        url = HttpHelper.forceHttpOnOldAndroid(url);
        InputStream is = null;
        HttpURLConnection con = null;
        OutputStream output = null;
        try{
        	URL urlObj = new URL(url);
        	URI uri = new URI(urlObj.getProtocol(), urlObj.getUserInfo(), 
        				urlObj.getHost(), urlObj.getPort(), urlObj.getPath(), urlObj.getQuery(), urlObj.getRef());
	        URL urlRequest = new URL(HttpHelper.encodeUrl(uri.toASCIIString()));
	        con = (HttpURLConnection) urlRequest.openConnection();

	        con.connect();
	        totalSize = con.getContentLength();
	        Log.d("ASS", "Max size 1 = " + totalSize);
	        File file = new File(path);
            file.mkdirs();
            if(file.exists()) {
                file.delete();
            }
            HttpHelper.ConnectionResult conRes = HttpHelper.openFollowingRedirects(con);
    		HttpURLConnection followedCon = (HttpURLConnection) conRes.connection;
    		is = conRes.stream;
    		totalSize = followedCon.getContentLength();
    		Log.d("ASS", "Max size 2 = " + totalSize);
            output = new FileOutputStream(path);

            byte data[] = new byte[4096];
            downloadedBytes = 0;
            while (true) {
                int charReadCount = is.read(data);
                if (charReadCount == -1) {
                    break;
                }
                if (isCancelled()) {
                    is.close();
                    break;
                }
                downloadedBytes += charReadCount;
                if(totalSize > 0) {
                	publishProgress(new Integer [] { downloadedBytes, totalSize });
                }
                output.write(data, 0, charReadCount);
            }            
        } catch (Exception e) {
        	error = e;
        } finally {
        	try {
                if (output != null) {
                    output.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (con != null) {
                con.disconnect();
            }
        }
        return null;
    }

    /**
     * AsyncTask calls this only for a task that was not cancelled; a cancelled task gets
     * onCancelled instead, so neither listener callback fires.
     */
    @Override
    protected void onPostExecute(Void result) {
        deliverResult(result);
    }
    
    @Override
    protected void onProgressUpdate (Integer... progress) {
    	reportProgress(progress);    	
    }
}
