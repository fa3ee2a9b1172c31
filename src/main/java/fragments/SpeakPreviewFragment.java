/*
 * Plays a project's segments one after another as scenes in a frame, driven by swipes and taps,
 * and can publish the project. rebuildScenes keeps the ready segments and registers this fragment
 * as each one's listener. When a scene ends, onSegmentDone picks the next or previous one by the
 * forward flag, or goes back to the first scene at rest. Swipes only finish the current scene, so
 * every move passes through onSegmentDone. Publishing syncs the project files and then asks the
 * server to publish, showing the result in a dialog.
 */
package fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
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
import com.beltato.moooplus.StorageUtils;

import app.sync.FileSyncManager;
import app.sync.PhotoUploader;

import norvibex.CreditSegment;
import norvibex.ScriptLayer;
import norvibex.Segment;

import project.Project;

import java.util.ArrayList;

public class SpeakPreviewFragment extends Fragment implements Segment.SegmentListener {
    norvibex.Project project;
    ArrayList<Segment> scenes;
    FrameLayout sceneView;
    View stoppedView;
    View pausedView;
    /**
     * The scene whose views are in sceneView; showScene skips a request for this same scene, and
     * onStop clears it.
     */
    Segment currentScene;
    ProgressDialog uploadDialog;
    FileSyncManager pendingSync;
    /**
     * Direction used by the next onSegmentDone; it is set by the swipe methods and goes back to
     * true after each use.
     */
    boolean forward = true;

    ImageView debugImage;
    /**
     * Set when publish is pressed during playback: the current scene is finished, onSegmentDone
     * goes to the first scene instead of advancing, and then starts the upload.
     */
    boolean publishPending;

    public static SpeakPreviewFragment newInstance(norvibex.Project project) {
        SpeakPreviewFragment fragment = new SpeakPreviewFragment();

        fragment.project = project;

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    protected void setupGestures(View target) {
        final GestureDetector detector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                // A leftward fling goes to the next scene; any other fling, including zero
                // horizontal speed, goes to the previous one.
                if (velocityX < 0) {
                    Log.d("ASS", "SWIPE LEFT");

                    showNextScene();
                } else {
                    Log.d("ASS", "SWIPE RIGHT");

                    showPreviousScene();
                }

                return super.onFling(e1, e2, velocityX, velocityY);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Log.d("ASS", "TAPPED!");

                if (currentScene != null) {
                    // A tap while stopped or paused plays the current scene and hides both
                    // overlays; a tap during playback pauses it and shows the paused overlay.
                    if (stoppedView.getVisibility() == View.VISIBLE || pausedView.getVisibility() == View.VISIBLE) {
                        currentScene.play();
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

        target.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                detector.onTouchEvent(event);
                return false;
            }
        });
    }

    @Override
    public void onSegmentDone(Segment scene) {
        // Moves one scene in the chosen direction. With three scenes, finishing index 2 forward
        // gives 3 and finishing index 0 backward gives -1, and both fall to the else branch, which
        // goes back to the first scene at rest.
        int index = scenes.indexOf(scene);
        index += forward ? 1 : -1;
        forward = true;

        if (index >= 0 && index < scenes.size() && !publishPending) {
            final Segment nextScene = scenes.get(index);
            showScene(nextScene, true);
        } else {
            // showScene shows the first scene paused; the runnable below is queued after it, so
            // the stopped overlay replaces the paused one.
            showFirstScene();
            if (getActivity() == null)
                return;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stoppedView.setVisibility(View.VISIBLE);
                    pausedView.setVisibility(View.INVISIBLE);

                    // The flag is cleared before uploading so the next scene end plays normally.
                    if (publishPending) {
                        publishPending = false;
                        uploadProject();
                    }
                }
            });
        }
    }

    void showScene(final Segment scene, final boolean play) {
        // Requests for the scene already shown are ignored, even with play set.
        if (currentScene == scene)
            return;

        if (getActivity() == null)
            return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The old scene's views are released before the new scene loads into the same
                // frame.
                if (currentScene != null)
                    currentScene.releaseViews();

                currentScene = scene;
                currentScene.loadViews(sceneView);

                if (play) {
                    stoppedView.setVisibility(View.INVISIBLE);
                    pausedView.setVisibility(View.INVISIBLE);

                    currentScene.play();
                } else {
                    stoppedView.setVisibility(View.INVISIBLE);
                    pausedView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    void rebuildScenes() {
        // Clears the old list's contents before replacing it; with no project the new list stays
        // empty.
        if (scenes != null)
            scenes.clear();

        scenes = new ArrayList<Segment>();

        if (project == null)
            return;

        ArrayList<String> clipUrls = new ArrayList<String>();

        for (Segment scene : project.segments) {
            // Segments that are not ready are left out of playback and their webcam clips are not
            // collected.
            if (!scene.isReady())
                continue;

            if (scene instanceof ScriptLayer) {
                ScriptLayer scriptLayer = (ScriptLayer) scene;
                clipUrls.add(scriptLayer.getWebcamPath());
            }

            scene.setListener(this);
            scenes.add(scene);
        }

        // The second pass covers all segments, ready or not, so every credit segment gets the
        // webcam paths of the ready script layers in order.
        for (Segment scene : project.segments) {
            if (scene instanceof CreditSegment) {
                CreditSegment creditLayer = (CreditSegment)scene;
                creditLayer.setClipUrls(clipUrls);
            }
        }
    }

    /**
     * Needs at least one scene, since it reads index 0; callers check the size first.
     */
    void showFirstScene() {
        Segment.stopBgm();
        showScene(scenes.get(0), false);
    }

    /**
     * Sets the direction and finishes the current scene, so the move happens in onSegmentDone;
     * with no current scene nothing moves.
     */
    void showNextScene() {
        forward = true;
        Segment.stopBgm();
        if (currentScene != null)
            currentScene.finish();
    }

    void showPreviousScene() {
        forward = false;
        Segment.stopBgm();
        if (currentScene != null)
            currentScene.finish();
    }

    void uploadProject() {
        // Any earlier upload dialog is dismissed before a new one takes its place.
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
        uploadDialog.setMax(100);
        uploadDialog.show();

        AsyncTask<Project, Object, Void> task = new AsyncTask<Project, Object, Void>() {
            @Override
            protected Void doInBackground(Project... params) {
                Project project = params[0];

                Log.d("ASS", "Path = " + project.path);
                Log.d("ASS", "Path = " + project.folderId);

                FileSyncManager syncManager = new FileSyncManager(getActivity(),
                        StorageUtils.resolveStoragePath(project.path),
                        project.folderId);
                syncManager.progressDialog = uploadDialog;
                // The file sync runs on the background thread and reports progress to
                // uploadDialog; publishing starts only after it returns.
                syncManager.runSync();

                return null;
            }

            @Override
            protected void onPostExecute(Void o) {
                Log.d("ASS", "Sync done!");
                showPublishResult();
            }
        };

        // The upload uses the project's storage, so a project without storage cannot be uploaded
        // this way.
        task.execute(project.storage);
    }

    void showPublishResult() {
        pendingSync = null;

        AsyncTask<Project, Object, String> task = new AsyncTask<Project, Object, String>() {
            @Override
            protected String doInBackground(Project... params) {
                Project project = params[0];

                PhotoUploader uploader = new PhotoUploader();
                uploader.publishProject(project.projectId);
                // A null result means the publish succeeded; otherwise it is the uploader's error
                // message or the text "Error".
                if (uploader.status.equals("ok"))
                    return null;

                return uploader.errorMessage != null ? uploader.errorMessage : "Error";
            }

            @Override
            protected void onPostExecute(String message) {
                // No dialog is shown if the fragment has left its activity by the time publishing
                // ends.
                if (getActivity() == null)
                    return;

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setPositiveButton(android.R.string.yes, null);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                if (message == null) {
                    builder.setTitle(R.string.published);
                    builder.setMessage(R.string.video_available);
                } else {
                    builder.setTitle(R.string.error);
                    builder.setMessage(message);
                }
                builder.show();
            }
        };

        task.execute(project.storage);

        // The upload dialog is dismissed as soon as the publish request is started, not when it
        // finishes.
        uploadDialog.dismiss();
        uploadDialog = null;
    }

    public SpeakPreviewFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_preview, container, false);

        sceneView = (FrameLayout)view.findViewById(R.id.preview_view_scene);
        pausedView = view.findViewById(R.id.preview_view_paused);
        stoppedView = view.findViewById(R.id.preview_view_stopped);

        setupGestures(view.findViewById(R.id.preview_view_input));

        ImageButton uploadButton = (ImageButton)view.findViewById(R.id.preview_button_publish);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // During playback or pause the upload waits: the flag is set and the scene is
                // finished so onSegmentDone starts it; when stopped, the upload starts now.
                if (stoppedView.getVisibility() != View.VISIBLE && currentScene != null) {
                    publishPending = true;
                    currentScene.finish();
                    return;
                }

                uploadProject();
            }
        });

        debugImage = (ImageView)view.findViewById(R.id.preview_image_debug);

        // Publishing is hidden unless a project exists and its storage is remote.
        if (project == null || !project.storage.isRemote())
            ((ViewGroup)uploadButton.getParent()).setVisibility(View.INVISIBLE);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Scenes are rebuilt on every start, and both overlays stay hidden until the first scene
        // is ready.
        rebuildScenes();

        Log.d("PREVIEW", "Preview count = " + scenes.size());

        stoppedView.setVisibility(View.INVISIBLE);
        pausedView.setVisibility(View.INVISIBLE);

        if (scenes.size() > 0) {
            // Posted so the scene frame is laid out before the first scene loads into it, then
            // shown at rest.
            sceneView.post(new Runnable() {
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
        // Clearing currentScene lets the next start show the first scene again, since showScene
        // skips the scene it already holds.
        if (currentScene != null)
            currentScene.releaseViews();
        currentScene = null;

        Segment.stopBgm();

        super.onStop();
    }
}
