/*
 * Builds an ordered playlist of scene animations from the current project and plays them one after
 * another inside a frame container: an opening video, a scene per character with at most one
 * cutscene each, a closing video, credit intros, a credits animation and a finale video. Each
 * scene reports back through onFinished, which steps forward or backward by movingForward; past
 * either end, or when a publish is pending, playback returns to the first scene in a stopped
 * state. Swipes set the direction and halt the current scene, and taps toggle pause. Publishing
 * runs two AsyncTasks in turn: a folder sync, then a publish call whose outcome is shown in a
 * dialog.
 */
package fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.ETLlearning.ETLPlays.R;

import app.animation.CreditsAnimation;
import app.animation.IntroAnimation;
import app.animation.SceneAnimation;
import app.animation.ScenePlayer;
import app.animation.VideoScene;
import app.sync.FileSyncManager;
import app.sync.PhotoUploader;
import app.video.DrawCallback;
import com.beltato.moooplus.Quad;
import com.beltato.moooplus.StorageUtils;
import com.beltato.moooplus.Thumbnail;
import project.Project;
import project.ProjectManager;
import scene.CharacterParser;
import scene.MediaRef;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A {@link Fragment} subclass that displays the story in sequence.
 *
 *
 */
public class BaseFragment extends Fragment
        implements SceneAnimation.AnimationListener, BackPressHandler, DrawCallback {

    /**
     * Filled in onCreate from ProjectManager's current project, and only when arguments exist;
     * onCreateView dereferences it without a check, while loadScenes leaves the list empty when it
     * is null.
     */
    protected Project project;

    FrameLayout sceneContainer;
    /**
     * The visibility of pausedView and stoppedView doubles as playback state: stopped visible
     * means parked on the first scene, paused visible means held mid-scene, and both hidden means
     * playing.
     */
    View pausedView;
    View stoppedView;
    ImageView debugImage;
    /**
     * Playback order; rebuilt by loadScenes on every onStart, and onFinished moves through it by
     * index.
     */
    ArrayList<SceneAnimation> scenes;
    SceneAnimation currentScene;
    ProgressDialog loadingDialog;
    ProgressDialog uploadDialog;

    FileSyncManager uploader;
    /**
     * Set when publish is tapped during playback; the next onFinished then takes the stop path and
     * starts publish on the UI thread.
     */
    boolean publishPending = false;
    /**
     * Reset to true after every onFinished, so one right swipe steps back only one scene.
     */
    boolean movingForward = true; //When we move on to the next scene, this determines the direction

    /**
     * Use this factory method to create a new instance of this fragment using the provided parameters.
     *
     * @return A new instance.
     */
    public static BaseFragment newInstance(Project story) {
        // Only the project name goes into the arguments; onCreate never reads it and just takes
        // the current project from ProjectManager when arguments are present.
        BaseFragment fragment = new BaseFragment();
        Bundle args = new Bundle();
        args.putString("project", story.getName());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void draw(final Bitmap bitmap, final float time, final Quad crop, final Bitmap backdrop, final Object source) {

        // Frames are dropped unless a ScenePlayer is showing; only backdrop, time and crop reach
        // showFrame.
        if (!(currentScene instanceof ScenePlayer))
            return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again inside the runnable because currentScene can change between
                // posting and running.
                if (currentScene instanceof ScenePlayer)
                    ((ScenePlayer)currentScene).showFrame(backdrop, time, crop);
            }
        });

    }

    protected void setupGestures(View touchTarget) {

        final GestureDetector detector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent start, MotionEvent finish, float xSpeed, float ySpeed) {

                // A negative horizontal velocity is a leftward swipe and advances; zero or any
                // positive velocity goes back.
                if (xSpeed < 0) {
                    Log.d("ASS", "SWIPE LEFT");
                    nextScene();
                }
                else {
                    Log.d("ASS", "SWIPE RIGHT");
                    previousScene();
                }
                return super.onFling(start, finish, xSpeed, ySpeed);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {

                Log.d("ASS", "TAPPED!");

                if (currentScene != null) {
                    // If either overlay is showing, the tap resumes and hides both; otherwise it
                    // pauses and shows only the paused overlay.
                    if (stoppedView.getVisibility() == View.VISIBLE || pausedView.getVisibility() == View.VISIBLE) {
                        currentScene.resume();
                        stoppedView.setVisibility(View.INVISIBLE);
                        pausedView.setVisibility(View.INVISIBLE);
                    } else {
                        currentScene.pause();
                        stoppedView.setVisibility(View.INVISIBLE);
                        pausedView.setVisibility(View.VISIBLE);
                    }
                }

                return super.onSingleTapConfirmed(e);
            }
        });

        touchTarget.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                detector.onTouchEvent(event);
                // Returning false lets the event pass on after the detector has seen it.
                return false;
            }
        });

    }

    @Override
    public void onFinished(SceneAnimation scene) {

        //Move on to the next scene, if there
        int index = scenes.indexOf(scene);
        // Example: with 8 scenes, finishing index 7 while moving forward gives 8, which is out of
        // range; finishing index 0 after a right swipe gives -1. Both fall through to the stop
        // path below.
        index += (movingForward) ? 1 : -1 ;

        movingForward = true; //next time...

        // A pending publish forces the stop path even when more scenes remain.
        if (index >= 0 && index < scenes.size() && !publishPending) {
            showScene(scenes.get(index), true);
        }
        else {
            showFirstScene();

            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stoppedView.setVisibility(View.VISIBLE);
                        pausedView.setVisibility(View.INVISIBLE);

                        // The flag is cleared before publish so that later finishes do not publish
                        // again.
                        if (publishPending) {
                            publishPending = false;
                            publish();
                        }
                    }
                });
            }
        }
    }

    void showScene(final SceneAnimation scene, final boolean autoRun) {

        // Returns early when the scene is already current, so it is not disposed and reattached;
        // the comparison happens before the posted switch runs.
        if (currentScene == scene)
            return;

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The previous scene is disposed before the new one is attached, so the
                    // container holds one scene at a time.
                    if (currentScene != null)
                        currentScene.dispose();

                    currentScene = scene;
                    currentScene.attach(sceneContainer);
                    // Reset starts the scene from its beginning; with autoRun false it sits
                    // attached until a tap resumes it.
                    currentScene.reset();
                    if (autoRun)
                        currentScene.resume();
                }
            });
        }
    }

    @Override
    public void pause() {
        //Stop the current scene
        showFirstScene();

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stoppedView.setVisibility(View.VISIBLE);
                pausedView.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public boolean handleBackPress() {
        // Always reports the back press as not handled.
        return false;
    }

    void loadScenes() {

        // Any old list is emptied before a fresh one replaces it; a null project leaves the list
        // empty.
        if (scenes != null)
            scenes.clear();

        scenes = new ArrayList<>();

        if (project == null) {
            return;
        }

        //Add opening
        if (StorageUtils.fileExists(project.story.getIntroPath())) {
            VideoScene videoScene = new VideoScene(StorageUtils.resolveStoragePath(project.story.getIntroPath()));
            videoScene.label = "Opening";
            scenes.add(videoScene);
        }

        //Add a scene for each character
        for (CharacterParser layer : project.story.scenes) {

            ScenePlayer scene = new ScenePlayer(layer, true);
            scene.moviePath = project.videoPath(layer);
            scene.facesPath = project.scriptPath(layer);


            // Characters without a movie get neither a scene nor a cutscene. The label uses the
            // position in story.scenes, so numbers can skip: if the second character has no movie,
            // the labels are Scene 1 and Scene 3.
            if (scene.hasMovie()) {
                int index = project.story.scenes.indexOf(layer);
                scene.label = "Scene " + (index + 1);
                scenes.add(scene);

                Log.d("Preview", "Add Scene: "+scene.label);

                //Add a cutscene for the first character word
                for (MediaRef ref : project.story.cutscenes){
                    if (ref.owner == layer){

                        String cutscenePath = project.story.resolvePath(ref.path);
                        Log.d("Preview", "Add cutscene: "+cutscenePath);

                        VideoScene cutscene = new VideoScene(StorageUtils.resolveStoragePath(cutscenePath));
                        cutscene.label = ref.name;
                        scenes.add(cutscene);

                        break;
                    }
                }
            }

        }

        //Add cutscene for closing
        if (StorageUtils.fileExists(project.story.getClosingPath())) {
            VideoScene videoScene = new VideoScene(StorageUtils.resolveStoragePath(project.story.getClosingPath()));
            videoScene.label = "Closing";
            // The closing video carries the story's music path as its source, as do the credit
            // intros and the credits below.
            videoScene.source = project.story.getMusicPath();
            scenes.add(videoScene);
        }

        //Add a credit for each character mentioned in the title
        Hashtable<String, CharacterParser> layers = new Hashtable<>();

        for (CharacterParser character : project.story.scenes) {
            if (project.hasVideo(character) && character.items.size() > 0) {
                layers.put(character.items.get(0).name, character);
            }
        }

        // Credits follow the order of story.characters; a title with no matching name in the table
        // gets no credit.
        for (Thumbnail title : project.story.characters) {
            CharacterParser credit = layers.get(title.name);

            if (credit != null) {
                IntroAnimation intro = new IntroAnimation(credit);
                intro.moviePath = project.videoPath(credit);
                intro.facesPath = project.scriptPath(credit);
                intro.label = "Credit : "+title.name;
                intro.source = project.story.getMusicPath();
                scenes.add(intro);
            }
        }

        //Add credits scene
        CreditsAnimation credits = new CreditsAnimation();
        credits.label = "Closing";
        credits.source = project.story.getMusicPath();
        credits.timeline = project.story.credits;
        scenes.add(credits);

        // The finale plays a raw resource bundled in the app, addressed by an android.resource URI
        // built from the package name.
        String videoResource = "android.resource://" + getActivity().getPackageName() + "/raw/animu";
        VideoScene videoScene = new VideoScene(videoResource);
        videoScene.label = "Finale";
        scenes.add(videoScene);

        // Each scene reports to this fragment through a weak reference, so a scene alone does not
        // keep the fragment reachable.
        for (SceneAnimation scene : scenes)
            scene.listener = new WeakReference<SceneAnimation.AnimationListener>(this);

    }

    void showFirstScene() {
        // Shows the first scene without auto-running it and calls playMusic with a null track; an
        // empty list does nothing.
        if (scenes.size() > 0) {
            showScene(scenes.get(0), false);
            SceneAnimation.playMusic(null, false);
        }

    }

    void nextScene() {

        // The direction is stored before halting so that onFinished, when it runs, steps forward
        // by one.
        movingForward = true;
        currentScene.halt();
    }

    void previousScene() {

        movingForward = false;
        currentScene.halt();
    }

    void startUpload() {

        // Any earlier upload dialog is dismissed first, so only one is on screen at a time.
        if (uploadDialog != null) {
            uploadDialog.dismiss();
            uploadDialog = null;
        }

        uploadDialog = new ProgressDialog(getActivity());
        uploadDialog.setTitle(R.string.uploading_video);
        uploadDialog.setIndeterminate(false);
        uploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        uploadDialog.setCancelable(false);
        uploadDialog.setProgress(0);
        // A 0 to 100 horizontal bar that is not cancelable; it is handed to the sync manager so
        // progress can be reported during the sync.
        uploadDialog.setMax(100);
        uploadDialog.show();

        // The sync runs in doInBackground on a worker thread; onPostExecute runs on the UI thread
        // and moves on to the publish step.
        new AsyncTask<Project, String, Void>() {

            protected Void uploadInBackground(Project... args) {

                Project proj = args[0];

                Log.d("ASS", "Path = " + proj.path);

                Log.d("ASS", "Path = " + proj.folderId);
                FileSyncManager syncManager = new FileSyncManager(getActivity(), StorageUtils.resolveStoragePath(proj.path), proj.folderId);
                syncManager.progressDialog = uploadDialog;
                syncManager.runSync();

                return null;
            }

            protected void onSyncDone(Void result) {
                Log.d("ASS", "Sync done!");
                showPublishResult();
            }

            @Override
            protected Void doInBackground(Project... args) {
                return uploadInBackground(args);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                onSyncDone(aVoid);
            }
        }.execute(project);


    }

    void showPublishResult() {

        uploader = null;

        // The publish call runs in the background; a null result means success, anything else is
        // the message to show.
        new AsyncTask<Project, String, String>() {

            protected String publishInBackground(Project... args) {

                Project proj = args[0];
                PhotoUploader pu = new PhotoUploader();
                pu.publishProject(proj.projectId);

                if (pu.status.equals("ok")) {
                    return null;
                }
                else {
                    // A status other than "ok" returns the uploader's error message, or "Error"
                    // when it has none.
                    return (pu.errorMessage == null) ? "Error" : pu.errorMessage;
                }
            }

            protected void showResult(String msg) {

                AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());

                dlg.setPositiveButton(android.R.string.yes, null);
                dlg.setIcon(android.R.drawable.ic_dialog_alert);

                // A null message gives the published dialog; otherwise the error title is shown
                // with the message.
                if (msg == null)
                {
                    dlg.setTitle(R.string.published);
                    dlg.setMessage(R.string.video_available);
                }
                else {
                    dlg.setTitle(R.string.error);
                    dlg.setMessage(msg);
                }

                dlg.show();

            }

            @Override
            protected String doInBackground(Project... args) {
                return publishInBackground(args);
            }

            @Override
            protected void onPostExecute(String message) {
                showResult(message);
            }
        }.execute(project);

        // The upload dialog is dismissed right after the publish task starts, before its result
        // arrives.
        uploadDialog.dismiss();
        uploadDialog = null;
    }

    void publish() {

        startUpload();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);



    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Reads the project only when arguments exist, so a fragment created without
            // newInstance has a null project.
            project = ProjectManager.getCurrentProject();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_preview, container, false);

        //Set up any elements you need to access
        sceneContainer = (FrameLayout)rootView.findViewById(R.id.preview_view_scene);
        pausedView = rootView.findViewById(R.id.preview_view_paused);
        stoppedView = rootView.findViewById(R.id.preview_view_stopped);

        // All swipes and taps come from the dedicated input view placed over the scene.
        setupGestures(rootView.findViewById(R.id.preview_view_input));

        ImageButton publishButton = (ImageButton)rootView.findViewById(R.id.preview_button_publish);
        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // While playing or paused, publishing waits: the flag is set and the scene is
                // halted so that onFinished can publish after stopping.
                if (stoppedView.getVisibility() != View.VISIBLE) {
                    //Wait until we've stopped
                    publishPending = true;
                    currentScene.halt();
                }
                else {
                    publish();
                }
            }
        });

        // For a non-remote project the button's whole parent group is hidden, not only the button.
        if (!project.isRemote()) {
            //Hide the publish button if we're browsing local projects
            ((ViewGroup)publishButton.getParent()).setVisibility(View.INVISIBLE);
        }

        //Way of viewing the frames for debug
        debugImage = (ImageView)rootView.findViewById(R.id.preview_image_debug);


        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Scenes are rebuilt on every start, and both overlays stay hidden until the posted
        // runnable shows the first scene.
        loadScenes();
        Log.d("PREVIEW", "Preview count = " + scenes.size());

        stoppedView.setVisibility(View.INVISIBLE);
        pausedView.setVisibility(View.INVISIBLE);

        if (scenes.size() > 0) {
            // Posting defers the first scene until after onStart returns, onto the container's UI
            // message queue.
            sceneContainer.post(new Runnable() {
                @Override
                public void run() {
                    showFirstScene();
                    stoppedView.setVisibility(View.VISIBLE);
                    pausedView.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    @Override
    public void onStop() {

        //Stop playback
        if (currentScene != null)
            currentScene.dispose();

        SceneAnimation.stopMusic();

        super.onStop();
    }


}
