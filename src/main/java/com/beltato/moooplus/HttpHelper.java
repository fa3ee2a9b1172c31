/*
 * Static HTTP helpers for the app's server calls. postData and httpGet open a connection, apply
 * the optional header table and read the whole response body into one string. Both return null
 * when the session has an unnamed current user or when any exception occurs. postForm URL-encodes
 * a parameter table into a body for postData, and sendActivityLog posts an activity record in the
 * background through postForm. openFollowingRedirects follows HTTP and HTTPS redirects by hand up
 * to a limit, and baseUrl holds a settable base address with a fixed fallback.
 */
package com.beltato.moooplus;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;

public class HttpHelper {
    /**
     * Null until setBaseUrl is called; getBaseUrl then substitutes the fallback.
     */
    static String baseUrl;

    /**
     * Pairs the opened body stream with the connection it came from, which after redirects is the
     * final hop; the caller closes both.
     */
    static public class ConnectionResult {
        public InputStream stream;
        public URLConnection connection;
    }

    /**
     * Automatic redirects are switched off on each hop so that every Location target can be
     * checked before it is opened.
     */
    public static ConnectionResult openFollowingRedirects(URLConnection connection) throws IOException {
        int redirectCount = 0;
        while (true) {
            int redirected = 0;
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).setInstanceFollowRedirects(false);
            }
            InputStream is = connection.getInputStream();
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection conn = (HttpURLConnection) connection;
                int statusCode = conn.getResponseCode();
                // Codes 300 to 307 count as redirects, except 306 and 304 Not Modified.
                if (statusCode >= 300 && statusCode <= 307 && statusCode != 306 &&
                        statusCode != HttpURLConnection.HTTP_NOT_MODIFIED) {
                    URL base = conn.getURL();
                    String location = conn.getHeaderField("Location");
                    URL target = null;
                    if (location != null) {
                        target = new URL(base, location);
                    }
                    conn.disconnect();
                    // Redirection should be allowed only for HTTP and HTTPS
                    // and should be limited to 5 redirections at most.
                    if (target == null
                            || !(target.getProtocol().equals("http") || target.getProtocol()
                            .equals("https")) || redirectCount >= 5) {
                        // The count is checked before it is incremented, so hops 1 to 5 are
                        // followed and a sixth redirect throws; a missing Location or a target
                        // that is neither http nor https throws at once.
                        throw new SecurityException("illegal URL redirect");
                    }
                    connection = target.openConnection();
                    redirectCount++;
                    redirected = 1;
                }
            }
            // Returns as soon as a response is not a redirect, handing back the stream opened on
            // that last connection.
            if (redirected == 0) {
                ConnectionResult res = new ConnectionResult();
                res.stream = is;
                res.connection = connection;
                return res;
            }
        }
    }

    public static String getBaseUrl() {

        if(baseUrl == null)
            return "http://media.storyapp.example";
        else
            return baseUrl;
    }

    /**
     * Escapes only spaces and '#'; for example, "a b#c" becomes "a%20b%23c", and other reserved
     * characters pass through unchanged.
     */
    public static String encodeUrl(String url)
    {
        return url.replace(" ", "%20").replace("#","%23");
    }
    /**
     * No Content-Type is set here; it comes only from the headers table, and data is written as
     * UTF-8 exactly as given.
     */
    public static String postData(String apiPath, String data, Hashtable<String, String> headers)
    {
        if(UserSession.getInstance().hasUnnamedCurrent())
            return null;
        apiPath = forceHttpOnOldAndroid(apiPath);
        Log.d("POST", "Post to " + apiPath);
        Log.d("POST", "Data = " + data);

        try {

            HttpURLConnection connection;

            URL url = new URL(apiPath);


            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");

            connection.setDoInput(true);
            connection.setDoOutput(true);

            if(headers != null)
            {
                for (String key : headers.keySet())
                {
                    connection.setRequestProperty(key, headers.get(key));
                    Log.d("POST", "Set Param:" + key);

                }
            }

            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(data);
            writer.flush();
            writer.close();
            os.close();

            StringBuilder sb = new StringBuilder();


            // getInputStream throws for error statuses, so those responses end in the catch block
            // and yield null.
            InputStream is = connection.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
            String line;
            // Lines are joined without separators, so line breaks in the body are lost: "a" and
            // "b" on two lines come back as "ab".
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            bufferedReader.close();
            is.close();
            connection.disconnect();
            Log.d("POST", "Ret = " + sb.toString());
            return  sb.toString();

        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

    }

    public static String httpGet(String apiPath, Hashtable<String, String> headers) {
        if (UserSession.getInstance().hasUnnamedCurrent())
            return null;
        apiPath = forceHttpOnOldAndroid(apiPath);
        Log.d("GET", "URL = " + apiPath);

        try {
            URL url = new URL(apiPath);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();

            connection.setRequestMethod("GET");
            if(headers != null)
            {
                for (String key : headers.keySet())
                {
                    connection.setRequestProperty(key, headers.get(key));
                    Log.d("GET", "Set Param:" + key);

                }
            }
            StringBuilder sb = new StringBuilder();
            // The body is read before the status is checked; an error status usually throws here
            // and lands in the catch block.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while((line = bufferedReader.readLine()) != null)
            {
                sb.append(line);
            }
            bufferedReader.close();


            // Only exactly 200 returns the body; other success codes such as 201 give null.
            if(connection.getResponseCode() == 200)
                return sb.toString();
            else
            {
                if(connection.getResponseCode() > 0)
                    Log.d("GET", connection.getResponseCode() + " Failed response = " + connection.getResponseMessage());
                return null;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Log.d("GET", "Catch " + ex.getMessage() + " " + ex);
            return null;
        }
    }

    public static String postForm(String apiPath, Hashtable<String, String> parms, Hashtable<String, String> headers)
    {
        // Builds key=value pairs joined by '&' with both sides URL-encoded; for example, {q: "a
        // b"} gives "q=a+b". Order follows Hashtable iteration, and a null table gives an empty
        // body.
        StringBuilder result = new StringBuilder("");
        boolean first = true;
        if(parms != null)
        {
            for (Map.Entry<String, String> entry : parms.entrySet())
            {
                if(!first)
                    result.append("&");
                try{
                    result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                    result.append("=");
                    result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                    first = false;
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        return HttpHelper.postData(apiPath,
                result.toString(), headers);

    }

    public static void logActivity(String action, int story_id)
    {
        sendActivityLog(action, story_id, null, UserSession.authHeaders());
    }

    public static void sendActivityLog(String action, int story_id, String status, Hashtable<String, String> headers) {
        Hashtable<String,String> dict = new Hashtable<>();
        // story_id is sent only when positive and status only when non-null; action and src are
        // always present.
        if(story_id > 0)
             dict.put("story_id", "" + story_id);
        if(status != null)
            dict.put("status", status);

        dict.put("action", action);
        dict.put("src", "android");
        try {
            // The app version comes from MainActivity's package info; any failure there just
            // leaves the version field out.
            dict.put("version", MainActivity.instance.getPackageManager().getPackageInfo(MainActivity.instance.getPackageName(), 0).versionName );
        } catch (Exception e) {

        }

        // Posting runs on a background thread, and the caller gets nothing back; the server reply
        // is only logged in onPostExecute.
        new AsyncTask<Hashtable<String,String>, Void, String>() {

            protected String postLog(Hashtable<String,String>... parms)
            {
                // parms[0] is the form-field table and parms[1] the headers, matching
                // execute(dict, headers); a null headers table sends no extra headers.
                return postForm(PathUtils.resolvePath(StorageUtils.serverUrl, "api/v3/activities/log"), parms[0], parms[1]);
            }

            protected void onLogged(String st)
            {
                Log.d("ASS", "Post usage = " + st);
            }

            @Override
            protected String doInBackground(Hashtable<String, String>[] params) {
                return postLog(params);
            }

            @Override
            protected void onPostExecute(String ret)
            {
                onLogged(ret);
            }
        }.execute(dict, headers);
    }


    /**
     * postData and httpGet both pass their path through here before building the URL; the path
     * comes back unchanged.
     */
    public static String forceHttpOnOldAndroid(String apiPath)
    {
        // https stays https on every system version: requests carry auth headers and posted data
        return apiPath;
    }

    static public void setBaseUrl(String url)
    {
        // Passing null brings back the fallback in getBaseUrl.
        baseUrl = url;
    }


}
