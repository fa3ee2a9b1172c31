/*
 * Fetches one remote folder's file list over HTTP with the session's auth headers and turns the
 * JSON array reply into FileEntry objects. A null reply becomes an exception carrying the
 * localized connection-check message.
 */
package app.sync;


import com.ETLlearning.ETLPlays.R;
import com.beltato.moooplus.MainActivity;
import com.beltato.moooplus.HttpHelper;
import com.beltato.moooplus.PathUtils;
import com.beltato.moooplus.UserSession;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileListLoader {	
	
	public ArrayList<FileEntry> fetchFiles(String folderGuid) throws Exception {
        ArrayList<FileEntry> fileEntries = new ArrayList<FileEntry>();
        String url = PathUtils.resolvePath(HttpHelper.getBaseUrl(), String.format("folders/%s/list", folderGuid));
        String filesJson = HttpHelper.httpGet(url, UserSession.authHeaders());
        if(filesJson == null) {
        	throw new Exception(MainActivity.instance.getResources().getString(R.string.check_connection));
        }
        JSONArray arr = new JSONArray(filesJson);
        // Elements that are not JSON objects are skipped; missing fields fall back to optString's
        // empty string and optLong's 0.
        for(int i = 0; i < arr.length(); i++) {
        	JSONObject fileJson = arr.optJSONObject(i);
        	if(fileJson == null) {
        		continue;
        	}
        	String createdTimeStr = fileJson.optString("created_time");
        	FileEntry fileEntry = new FileEntry();
        	fileEntry.fileSize = fileJson.optLong("file_size");
        	fileEntry.fileName = fileJson.optString("file_name");
        	fileEntry.guid = fileJson.optString("GUID");
        	
        	// created_time is read as UTC in a fixed US-locale pattern; a missing or malformed
        	// value makes parse throw, which aborts the whole list.
        	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        	df.setTimeZone(TimeZone.getTimeZone("UTC"));
        	fileEntry.createdTime = df.parse(createdTimeStr);
        	// No modification time is read from the JSON, so it mirrors the creation time.
        	fileEntry.modifiedTime = fileEntry.createdTime;
        	fileEntries.add(fileEntry);
        }
        return fileEntries;
	}
    
}
