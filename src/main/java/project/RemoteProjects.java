/*
 * Talks to the server's project API under /api/v3/projects and turns its JSON answers into
 * RemoteProject objects. fetchProject, createProject, listProjects, listInvitedProjects and
 * openProject make their HTTP request on the calling thread; saveCasting, uploadCharacters and
 * removeProject run theirs in an AsyncTask. Success is a top-level "status" of "ok"; the outcome
 * is written to the shared status and errorMessage fields, so getStatus() and getErrorMessage()
 * report whichever call last set them. Server timestamps are parsed as UTC in the form
 * year-month-day hour:minute:second.
 */
package project;

import android.os.AsyncTask;
import android.util.Log;

import com.beltato.moooplus.HttpHelper;
import com.beltato.moooplus.StorageUtils;
import com.beltato.moooplus.Thumbnail;
import com.beltato.moooplus.UserSession;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteProjects {
    private static RemoteProjects instance;
    public static RemoteProjects getInstance() {
        if (instance == null) {
            instance = new RemoteProjects();
        }
        return instance;
    }

    String status;
    String errorMessage;

    public RemoteProject fetchProject(int projectId) {
        String url = StorageUtils.serverUrl + "/api/v3/projects/" + projectId;
        String response = HttpHelper.httpGet(url, UserSession.authHeaders());
        // A null response counts as a network failure; errorMessage keeps its previous value here.
        if (response == null) {
            status = "fail";
            return null;
        }
        try {
            JSONObject json = new JSONObject(response);
            status = json.optString("status");
            // optString gives "" for a missing key, so a reply without "status" takes the failure
            // branch.
            if (status.equals("ok")) {
                JSONObject projectJson = json.getJSONObject("project");
                RemoteProject p = new RemoteProject();
                p.id = projectId;
                p.folderId = projectJson.optString("folder_id");
                p.fileServer = projectJson.optString("file_server");
                p.storyFile = projectJson.optString("story_file");
                p.name = projectJson.optString("name");
                p.owner = projectJson.optString("owner");
                p.ownerFullname = "";
                p.characterFullnames = new Hashtable<String, String>();
                p.characterUsernames = new Hashtable<String, String>();
                // The casting array maps each character name to a full name and a username; a
                // repeated character keeps its last entry, and a missing field throws, so the
                // whole fetch returns null.
                JSONArray casting = projectJson.getJSONArray("casting");
                for (int i=0;i<casting.length();i++) {
                    JSONObject cas = casting.getJSONObject(i);
                    p.characterFullnames.put(cas.getString("character"), cas.getString("fullname"));
                    p.characterUsernames.put(cas.getString("character"), cas.getString("username"));
                }
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                p.lastUpdated = sdf.parse(projectJson.getString("last_updated"));
                p.createdOn = sdf.parse(projectJson.getString("created_on"));

                return p;
            } else {
                status = "fail";
                errorMessage = json.optString("error");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public RemoteProject createProject(String projectName, String storyFile) {
        return createProject(projectName, storyFile, null);
    }
    /**
     * The story file and type are sent only when given; the owner is taken from the current
     * session, not from the reply.
     */
    public RemoteProject createProject(String projectName, String storyFile, String type) {
        String url = StorageUtils.serverUrl + "/api/v3/projects/create";
        Log.d("ASS", "Create project...: " + projectName + " / " + storyFile);
        Hashtable<String, String> dict = new Hashtable<String, String>();
        dict.put("project_name", projectName);
        if (storyFile != null) {
            dict.put("story_file", storyFile);
        }
        if (type != null) {
            dict.put("type", type);
        }
        String response = HttpHelper.postForm(url, dict, UserSession.authHeaders());
        if (response == null) {
            status = "fail";
            errorMessage = "Network error!";
            return null;
        }
        try {
            JSONObject json = new JSONObject(response);
            status = json.optString("status");
            if (status.equals("ok")) {
                RemoteProject p = new RemoteProject();
                // optInt gives 0 when "project_id" is missing, and a Project with id 0 is treated
                // as local by Project.isRemote().
                p.id = json.optInt("project_id");
                p.storyFile = storyFile;
                p.folderId = json.optString("folder_id");
                p.fileServer = json.optString("file_server");
                p.owner = UserSession.getInstance().userName;
                p.name = projectName;
                return p;
            } else {
                status = "fail";
                errorMessage = json.optString("error");
            }
        } catch (Exception ex) {

        }
        return null;
    }

    public String getStatus() {
        return status;
    }

    public ArrayList<RemoteProject> listProjects(String type) {
        String url = StorageUtils.serverUrl + "/api/v3/projects/";
        // With a type the list is filtered by the server; listAllProjects passes null to get every
        // project.
        if (type != null) {
            url += "?type=" + type;
        }

        String response = HttpHelper.httpGet(url, UserSession.authHeaders());
        return parseProjects(response);
    }

    public void saveCasting(int id, Hashtable<String, String> dict) {
        // The id and table travel as execute() arguments and are unpacked by position, so their
        // order must match params[0] and params[1].
        new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... params) {
                int id = (Integer) params[0];
                Hashtable<String, String> dict = (Hashtable<String, String>) params[1];
                JSONObject jsonDict = new JSONObject();
                try {
                    // Each table entry becomes one JSON string field, and the whole object is
                    // posted as the request body; failures are only printed.
                    for (String key : dict.keySet()) {
                        jsonDict.put(key, dict.get(key));
                    }
                    String url = StorageUtils.serverUrl + "/api/v3/projects/" + id + "/casting/";
                    HttpHelper.postData(url, jsonDict.toString(), UserSession.authHeaders());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            protected void onSaved(Void v) {

            }
            @Override
            protected void onPostExecute(Void v) {
                onSaved(v);
            }
        }.execute(id, dict);
    }


    public void uploadCharacters(Project project) {
        // Only server-backed projects the current user may edit have their cast uploaded.
        if (!project.isRemote() || !project.isEditable())
            return;
        new AsyncTask<Project, Void, Void>() {
            @Override
            protected Void doInBackground(Project... projects) {
                Project project = projects[0];

                Hashtable<String, String> dict = new Hashtable<String, String>();
                // The table maps character name to subtitle, the username Project.saveCasting
                // stores under "_username"; characters without one are left out. The POST itself
                // happens in the task that saveCasting starts.
                for (Thumbnail character : project.story.characters) {
                    if (character.subtitle != null) {
                        dict.put(character.name, character.subtitle);
                    }
                }
                saveCasting(project.projectId, dict);

                return null;
            }

            protected void onUploaded(Void nothing) {
                Log.d("ASS", "Character updated!");
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                onUploaded(aVoid);
            }
        }.execute(project);
    }


    /**
     * The reply is ignored and status is left unchanged.
     */
    public void openProject(RemoteProject project) {
        String url = StorageUtils.serverUrl + "/api/v3/projects/" + project.id + "/open";
        HttpHelper.httpGet(url, UserSession.authHeaders());
        Log.d("ASS","Opened " + project.id);
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    ArrayList<RemoteProject> parseProjects(String response) {
        // A null response gives status "fail" and an empty list.
        if (response == null) {
            status = "fail";
            return new ArrayList<RemoteProject>();
        }
        ArrayList<RemoteProject> projects = new ArrayList<RemoteProject>();
        try {
            Log.d("ASS", "TRY : " + response);
            JSONObject json = new JSONObject(response);
            status = json.optString("status");
            if (status.equals("ok")) {
                JSONArray arr = json.getJSONArray("projects");
                for (int i=0;i<arr.length();i++) {
                    JSONObject projectJson = arr.getJSONObject(i);
                    RemoteProject p = new RemoteProject();
                    p.storyFile = projectJson.optString("story_file");
                    p.name = projectJson.optString("name");
                    p.id = projectJson.optInt("id");
                    p.folderId = projectJson.optString("folder_id");
                    p.fileServer = projectJson.optString("file_server");
                    p.owner = projectJson.optString("owner");
                    p.ownerFullname = projectJson.optString("owner_fullname");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    p.lastUpdated = sdf.parse(projectJson.getString("last_updated"));
                    p.createdOn = sdf.parse(projectJson.getString("created_on"));
                    p.characterFullnames = new Hashtable<String, String>();
                    p.characterUsernames = new Hashtable<String, String>();
                    JSONArray casting = projectJson.getJSONArray("casting");
                    for (int j=0;j<casting.length();j++) {
                        JSONObject cas = casting.getJSONObject(j);
                        p.characterFullnames.put(cas.getString("character"), cas.getString("fullname"));
                        p.characterUsernames.put(cas.getString("character"), cas.getString("username"));
                    }
                    // optInt gives 0 when "base_tell_id" is absent.
                    p.baseTellId = projectJson.optInt("base_tell_id");
                    projects.add(p);
                }
            } else {
                status = "fail";
                errorMessage = json.optString("error");
            }
        } catch (Exception e) {
            Log.d("ASS", "Error = " + e.getMessage());
            e.printStackTrace();
            projects = new ArrayList<RemoteProject>();
        }
        return projects;
    }

    public void removeProject(int projectId) {
        new AsyncTask<Integer, Void, Void>() {
            @Override
            protected Void doInBackground(Integer... params) {
                // The project is fetched first only to learn its folder id, so the local copy
                // under RemoteProjects can be deleted; the remove request is posted even when that
                // fetch fails.
                int id = params[0];
                RemoteProject remoteProject = fetchProject(id);
                if (remoteProject != null) {
                    String path = ProjectManager.getInstance().remoteDir + "/" + remoteProject.folderId + "/";
                    if (StorageUtils.fileExists(path)) {
                        StorageUtils.deleteFile(path);
                    }
                }

                String url = StorageUtils.serverUrl + "/api/v3/projects/" + id + "/remove";
                Hashtable<String, String> dict = new Hashtable<String, String>();
                HttpHelper.postForm(url, dict, UserSession.authHeaders());
                return null;
            }
        }.execute(projectId);
    }

    public ArrayList<RemoteProject> listAllProjects() {
        return listProjects(null);
    }

    public ArrayList<RemoteProject> listInvitedProjects() {
        // Invited projects use their own endpoint but are parsed the same way as listProjects.
        String url = StorageUtils.serverUrl + "/api/v3/projects/invited";
        String response = HttpHelper.httpGet(url, UserSession.authHeaders());
        return parseProjects(response);
    }
}
