/*
 * Keeps the list of local projects and a static current project behind a lazily created singleton.
 * getInstance() creates the "Projects" and "RemoteProjects" storage folders on first use.
 * loadProjects() fills the list once by scanning "Projects" and matching each project's stored
 * story title with StoryManager; findProject, openOrCreateProject, migrateProject and
 * deleteProject look up or change that list. Projects tied to a server project live under
 * "RemoteProjects/<folderId>/", made by createLocalProject and filled by migrateProject from a
 * local project's files.
 */
package project;

import android.text.format.DateFormat;
import android.util.Log;

import com.beltato.moooplus.StoryManager;
import com.beltato.moooplus.PathUtils;
import com.beltato.moooplus.StorageUtils;
import com.beltato.moooplus.Story;

import java.io.File;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;

public class ProjectManager {
    private static ProjectManager instance;

    private static Project currentProject;
    public List<Project> projects = null;
    private String localDir;
    String remoteDir;

    /**
     * When nothing is current, this loads the list and picks its first entry; with no projects on
     * storage it returns null.
     */
    public static Project getCurrentProject() {
        if (currentProject == null) {
            Log.d("ProjectManager", "Project null!");
            ProjectManager.getInstance().loadProjects();
            if (ProjectManager.getInstance().projects.size() > 0) {
                setCurrentProject(ProjectManager.getInstance().projects.get(0));
            } else {
                Log.d("ProjectManager", "Project still null!");
            }
        }
        return currentProject;
    }

    public static void setCurrentProject(Project project) {
        currentProject = project;
    }

    public static ProjectManager getInstance() {
        if (instance == null) {
            instance = new ProjectManager();
            instance.localDir = "Projects";
            StorageUtils.ensureDirectory(instance.localDir);

            instance.remoteDir = "RemoteProjects";
            StorageUtils.ensureDirectory(instance.remoteDir);

            instance.projects = new ArrayList<>();
        }
        return instance;
    }


    /**
     * Every regular file under the old folder is moved by its file name alone into the new folder,
     * so "photos/Cow.png" lands at "<new folder>/Cow.png"; this flat layout is where a remote
     * project's photosDir() and recordingsDir() look.
     */
    public Project migrateProject(Project fromProject, RemoteProject remoteProject) {
        Project toProject = createLocalProject(remoteProject);
        List<String> files = StorageUtils.listFilesRecursive(StorageUtils.resolveStoragePath(fromProject.path), true);
        boolean allMoved = true;
        for (String file : files) {
            try {
                String from = PathUtils.resolvePath(StorageUtils.resolveStoragePath(fromProject.path), file);
                Log.d("ASS", "Convert " + from);
                File srcFile = new File(from);
                if (srcFile.isDirectory())
                    Log.d("ASS", "Is directory!");
                if (!srcFile.exists())
                    continue;
                if (srcFile.isDirectory())
                    continue;
                String to = PathUtils.resolvePath(StorageUtils.resolveStoragePath(toProject.path), PathUtils.fileName(file));
                boolean succeed = srcFile.renameTo(new File(to));
                Log.d("ASS", "Move to " + to + " / " + succeed);
                allMoved &= succeed;
            } catch (Exception ex) {
                ex.printStackTrace();
                allMoved = false;
            }
        }
        // The old folder is deleted only when every move succeeded; a failed rename or exception
        // keeps it on storage.
        if (allMoved)
            StorageUtils.deleteStoragePath(fromProject.path);

        projects.remove(fromProject);
        // The new project takes the old project's story only when the server project supplied
        // none.
        if (toProject.story == null)
            toProject.story = fromProject.story;
        return toProject;
    }

    /**
     * The folder is named after the server folder id, and save() runs at once so project.plist
     * exists before anything else reads it.
     */
    public Project createLocalProject(RemoteProject remoteProject) {
        String path = remoteDir + "/" + remoteProject.folderId + "/";
        Project p = new Project(path);
        p.folderId = remoteProject.folderId;
        p.fileServer = remoteProject.fileServer;
        p.owner = remoteProject.owner;
        p.projectId = remoteProject.id;
        p.story = remoteProject.story;
        p.name = remoteProject.name;
        p.save();
        return p;
    }

    /**
     * Matches names without regard to case, reloading a listed project from disk; failing that, a
     * project folder found on storage is opened and loaded but not added to the list. Returns null
     * when neither exists.
     */
    public Project findProject(String name) {
        Log.d("ASS", "Recent Projects = " + projects.size());
        for (Project project : projects) {
            if (project.getName().equalsIgnoreCase(name)) {
                project.load();
                return project;
            }
        }

        String path = localDir + "/" + name + "/";
        if (StorageUtils.fileExists(path)) {
            Project p = new Project(path);
            p.load();
            return p;
        }
        return null;
    }

    /**
     * An existing project is reused only if its folder exists and a listed project matches both
     * name and owner; otherwise a new Project is made for the path and becomes current. setStory
     * comes first because loadCasting() returns early without a story, and save() after load()
     * writes the story title into project.plist.
     */
    public Project openOrCreateProject(String name, Story story, String userName) {
        String path = localDir + "/" + name + "/";
        if (StorageUtils.fileExists(path)) {
            for (Project project : projects) {
                if (project.getName().equalsIgnoreCase(name) && project.owner.equalsIgnoreCase(userName)) {
                    project.setStory(story);
                    project.load();
                    project.loadCasting();
                    project.save();
                    project.onLoaded();
                    return project;
                }
            }
        }

        currentProject = new Project(path);
        currentProject.setStory(story);
        currentProject.load();
        currentProject.loadCasting();
        // load() may have read an owner and name from a plist already in the folder; the caller's
        // values replace them.
        currentProject.owner = userName;
        currentProject.name = name;
        currentProject.save();
        currentProject.onLoaded();
        Log.d("CreationDate", DateFormat.format("yyyyMMddkkmmss", currentProject.creationDate).toString());
        projects.add(currentProject);
        return currentProject;
    }

    public void deleteProject(Project project) {
        StorageUtils.deleteStoragePath(project.path);
        projects.remove(project);
    }

    /**
     * Returns at once when the list is already filled, so the scan runs once per non-empty list.
     */
    public void loadProjects() {
        if (projects.size() > 0)
            return;
        File file = new File(StorageUtils.getStorageDir() + localDir);
        Log.i("File", "Enumerate projects at " + file.getAbsolutePath());
        String[] filenames = file.list();
        // File.list() returns null when the folder is missing or cannot be read, which here yields
        // an empty list.
        if (filenames == null) {
            projects = new ArrayList<>();
            return;
        }
        List<Project> localProjects = new ArrayList<>();

        for (String filename : filenames) {
            Log.i("File", "Enumerate " + filename);
            if (filename.contains("/"))
                continue;
            if (filename.startsWith("."))
                continue;

            Log.i("File", "Has project: " + filename);
            // Constructing the Project also creates its photos/ and recordings/ subfolders, for
            // every entry that reaches this point.
            Project project = new Project(localDir + "/" + filename + "/");
            Dictionary dict = StorageUtils.loadDictionary(project.projectFile());
            if (dict != null) {
                String story = (String) dict.get("story");
                // Find story
                Story t = StoryManager.getInstance().findStoryByTitle(story);
                // Entries without project.plist, or whose stored story title StoryManager cannot
                // find, are left out of the list.
                if (t != null) {
                    project.thumbnail = t.cover;
                    project.setStory(t);
                    project.load();
                    localProjects.add(project);
                }
            }
        }

        projects = localProjects;
        Log.i("File", "Enumerated " + localProjects.size() + " projects.");
    }
}
