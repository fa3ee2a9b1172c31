/*
 * Drives a screen where the user records webcam video for each script segment of a project, plays
 * takes back, previews the whole project and syncs its files to cloud storage. On start it
 * collects the project's ScriptLayer segments and builds a picker with one tile per segment. It
 * then selects the first segment, whose views are drawn into the scene area and fed camera frames
 * through draw. Recording, playback and save results arrive through callbacks that may run off the
 * UI thread. Each callback hops to the UI thread and switches the buttons between idle, recording
 * and playing states. A save requested mid-recording is parked in pendingAction and run once
 * onRecordingSaved fires.
 */
package fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ETLlearning.ETLPlays.R;
import com.beltato.moooplus.FontedTextView;
import com.beltato.moooplus.MainActivity;
import com.beltato.moooplus.PathUtils;
import com.beltato.moooplus.Quad;
import com.beltato.moooplus.StorageUtils;
import app.sync.FileSyncManager;
import app.video.VideoRecorderView;
import norvibex.Project;
import norvibex.ScriptLayer;
import norvibex.Segment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SpeakFragment extends Fragment implements CountdownFragment.CountdownListener, VideoRecorderView.RecordingListener, Segment.SegmentListener {

    /**
     * Assigned directly by newInstance rather than through the argument bundle; onStart turns on
     * retain-instance so the field survives activity recreation.
     */
    Project       project;
    FrameLayout   sceneLayout;
    ImageButton recordButton, stopRecordButton, playButton, stopPlayButton, previewButton, listenButton, listenButton2;
    TextView recordingText, playingText, contentText;

    VideoRecorderView webcamView;
    View menuView;

    /**
     * Holds only ScriptLayer segments, in project order; index i here matches picker child i,
     * checkMarks i and segmentOverlays i, and selectSegment and onRecordingSaved rely on that
     * alignment.
     */
    ArrayList<Segment> segments;
    /**
     * Null until the first selection and again after onStop; draw and the button handlers read it
     * from the UI and callback threads.
     */
    Segment currentSegment;

    ProgressDialog progressDialog;

    /**
     * One check mark per segment, shown once that segment reports isReady.
     */
    ArrayList<ImageView> checkMarks;
    LinearLayout segmentPicker;
    /**
     * One overlay per segment tile; only the selected tile's overlay is visible.
     */
    ArrayList<View> segmentOverlays;

    /**
     * Stays null when the hosting activity does not implement SpeakListener, so every use checks
     * both the reference and its referent.
     */
    WeakReference<SpeakListener> listener;

    /**
     * Work to run once after the current recording is saved; onRecordingSaved runs it and then
     * clears it.
     */
    Runnable pendingAction;

    public interface SpeakListener {
        void onPreview(Project project);
        void onRecordReset();
    }

    /**
     * Returns a new instance of this fragment for the given project.
     */
    public static SpeakFragment newInstance(Project project) {
        // The project must be non-null because its name is logged here; the empty bundle carries
        // no state.
        SpeakFragment fragment = new SpeakFragment();
        fragment.project = project;
        Log.d("ASS", "Load project " + fragment.project.name);
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public SpeakFragment() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only an activity implementing SpeakListener receives preview and record-reset events.
        if(activity instanceof SpeakListener) {
            listener = new WeakReference<>((SpeakListener)activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_speak, container, false);

        menuView = rootView.findViewById(R.id.speak_view_menu);

        sceneLayout = (FrameLayout) rootView.findViewById(R.id.speak_view_scene);

        segmentPicker = (LinearLayout)rootView.findViewById(R.id.speak_view_scenepicker);

        RelativeLayout webcamLayout = (RelativeLayout)rootView.findViewById(R.id.speak_view_webcam);

        // The fragment is passed as the recording listener, so frames arrive in draw and save
        // completion in onRecordingSaved.
        webcamView = new VideoRecorderView(getActivity(), this);
        webcamLayout.addView(webcamView);
        // The cast holds because addView into a RelativeLayout assigns RelativeLayout params,
        // which are then stretched to fill the webcam area.
        RelativeLayout.LayoutParams webcamParams = (RelativeLayout.LayoutParams)webcamView.getLayoutParams();
        webcamParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        webcamParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;

        contentText = (TextView) rootView.findViewById(R.id.speak_text_content);

        recordButton = (ImageButton)rootView.findViewById(R.id.speak_button_record);
        stopRecordButton = (ImageButton)rootView.findViewById(R.id.speak_button_stoprecord);
        playButton = (ImageButton)rootView.findViewById(R.id.speak_button_play);
        stopPlayButton = (ImageButton)rootView.findViewById(R.id.speak_button_stopplay);
        previewButton = (ImageButton)rootView.findViewById(R.id.speak_button_preview);
        recordingText = (TextView) rootView.findViewById(R.id.speak_text_recording);
        playingText = (TextView) rootView.findViewById(R.id.speak_text_playing);

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startRecording();
            }
        });

        stopRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopRecording();
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPlayback();
            }
        });

        stopPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopPlayback();
            }
        });

        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateAndPreview();
            }
        });

        ((ImageButton)rootView.findViewById(R.id.speak_button_save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uploadProject();
            }
        });

        // The listen buttons may be absent from a layout variant, hence the null checks; the
        // portrait branch of buildSegmentViews uses them too.
        listenButton = (ImageButton)rootView.findViewById(R.id.speak_button_listen);
        if(listenButton != null) {
            listenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playFirstAudio();
                }
            });
        }

        listenButton2 = (ImageButton)rootView.findViewById(R.id.speak_button_listen2);
        if(listenButton2 != null) {
            listenButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playSecondAudio();
                }
            });
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Keeps this instance, including the project field set by newInstance, across
        // configuration changes.
        setRetainInstance(true);

        if(getActivity() instanceof  MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            activity.setPanels(null, null, menuView);
        }

        // Segments are reloaded on every start and registered with this fragment as listener
        // before the camera begins producing frames.
        loadSegments();
        webcamView.startCamera();
        webcamView.faceDetectionEnabled = false;
        // With capturing true, webcam frames are forwarded to the current segment through draw.
        webcamView.capturing = true;

        // Posted so the picker has been laid out before tiles are added and listen-button widths
        // are read; selectSegment(0) requires at least one ScriptLayer segment.
        segmentPicker.post(new Runnable() {
            @Override
            public void run() {
                buildSegmentViews();
                selectSegment(0);
            }
        });
    }

    @Override
    public void onStop() {
        // Capturing is cleared first so that late frames are dropped by draw while the camera
        // shuts down.
        webcamView.capturing = false;
        webcamView.stopCamera();
        if(currentSegment != null) {
            if(currentSegment instanceof ScriptLayer) {
                ((ScriptLayer)currentSegment).stopAudio();
            }
            currentSegment.releaseViews();
            // Clearing this stops the next onStart's selectSegment(0) from returning early,
            // because the rebuilt list holds the same segment objects, and lets it load the views
            // again.
            currentSegment = null;
        }
        super.onStop();
    }

    void loadSegments() {
        segments = new ArrayList<>();
        // Non-script segments are skipped, so picker positions count only ScriptLayer segments.
        for(Segment segment : project.segments) {
            if(!(segment instanceof ScriptLayer)) {
                continue;
            }
            segment.setListener(this);
            segments.add(segment);
        }
    }


    /**
     * Rebuilds the picker from scratch. Each tile holds a title, a hidden overlay with a
     * background image and listen buttons, and a check mark, in that stacking order.
     */
    void buildSegmentViews() {
        segmentPicker.removeAllViews();
        checkMarks = new ArrayList<>();
        segmentOverlays = new ArrayList<>();
        // Orientation decides whether tiles share the picker's width (portrait) or its height
        // (landscape).
        boolean portrait = isPortrait();

        int segmentNum = 0;
        for(Segment segment : segments) {
            RelativeLayout container = new RelativeLayout(getActivity());
            container.setBackgroundColor(Color.DKGRAY);
            container.setBackgroundResource(R.drawable.border_black_c0c0c0_2dp);
            segmentPicker.addView(container);
            LinearLayout.LayoutParams containerParams;
            // Zero size with weight 1 splits the free space evenly; with three segments each tile
            // gets a third.
            if(portrait) {
                containerParams = (LinearLayout.LayoutParams)container.getLayoutParams();
                containerParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
                containerParams.width = 0;
            }
            else {
                containerParams = (LinearLayout.LayoutParams)container.getLayoutParams();
                containerParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                containerParams.height = 0;
            }
            containerParams.weight = 1;
            container.setClickable(true);
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The index is taken from the view's position among picker children, so the
                    // picker must contain only these containers.
                    selectSegment(segmentPicker.indexOfChild(view));
                }
            });

            FontedTextView textView = new FontedTextView(getActivity());
            textView.setTextColor(Color.WHITE);
            textView.setText(segment.name);
            textView.setTextSize(portrait ? 20 : 30);
            textView.setTypeface(null, Typeface.BOLD);
            textView.setGravity(Gravity.CENTER);
            container.addView(textView);
            RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams)textView.getLayoutParams();
            textParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            textParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;

            RelativeLayout overlay = new RelativeLayout(getActivity());
            overlay.setVisibility(View.GONE);
            container.addView(overlay);
            RelativeLayout.LayoutParams overlayParams = (RelativeLayout.LayoutParams)overlay.getLayoutParams();
            overlayParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            overlayParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            overlayParams.setMargins(2, 2, 2, 2);

            ImageView bgImage = new ImageView(getActivity());
            bgImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Image names are one-based: the first segment uses Q1.jpg and the third uses Q3.jpg.
            // A missing file decodes to null, leaving the image empty.
            int sceneIdx = 1 + segmentNum;
            bgImage.setImageBitmap(BitmapFactory.decodeFile(PathUtils.resolvePath(project.path, "resources/Q" +
                    sceneIdx + ".jpg")));
            overlay.addView(bgImage);
            RelativeLayout.LayoutParams bgParams = (RelativeLayout.LayoutParams)bgImage.getLayoutParams();
            bgParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            bgParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;

            // Look for a localized copy of the layout file next to the original
            String layoutFilepath = segment.audioFile;
            String layoutFilename = PathUtils.fileName(layoutFilepath);
            String[] languageDirs = new String[] {"ZH", "EN"};
            String dirUsed = null;
            // ZH is checked before EN and the first directory containing a same-named file wins.
            // For an audio file x in some folder, the candidates are that folder's ZH/x and then
            // EN/x.
            for(String dir : languageDirs) {
                String languageFilepath = PathUtils.resolvePath(PathUtils.resolvePath(PathUtils.parentDir(layoutFilepath),
                        dir), layoutFilename);
                File file = new File(languageFilepath);
                if(file.exists()) {
                    dirUsed = dir;
                    break;
                }
            }

            // In landscape each overlay gets its own listen buttons; in portrait the shared
            // buttons from the layout are reconfigured instead.
            if(!portrait) {
                ImageButton listenButton = new ImageButton(getActivity());
                listenButton.setBackgroundResource(R.drawable.record_button_listen);
                overlay.addView(listenButton);
                listenButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        playFirstAudio();
                    }
                });
                RelativeLayout.LayoutParams listenParams = (RelativeLayout.LayoutParams)listenButton.getLayoutParams();
                // Sizes and margins are raw pixels, not density-scaled.
                listenParams.height = 30;
                listenParams.width = 30;
                listenParams.leftMargin = 10;
                listenParams.bottomMargin = 10;
                listenParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                // The second button appears only when a localized copy was found, and its icon
                // reflects which language directory matched.
                if(dirUsed != null) {
                    ImageButton listenButton2 = new ImageButton(getActivity());
                    listenButton2.setBackgroundResource(dirUsed.equals("ZH") ? R.drawable.button_audio_zh : R.drawable.button_audio_en);
                    overlay.addView(listenButton2);
                    listenButton2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            playSecondAudio();
                        }
                    });
                    RelativeLayout.LayoutParams listenParams2 = (RelativeLayout.LayoutParams) listenButton2.getLayoutParams();
                    listenParams2.height = 30;
                    listenParams2.width = 30;
                    listenParams2.leftMargin = 10;
                    listenParams2.topMargin = 10;
                    listenParams2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                }
            }
            else {
                // With no localized file the second button is hidden and the first returns to its
                // original position.
                if(dirUsed == null) {
                    listenButton2.setVisibility(View.GONE);
                    listenButton.setTranslationX(0);
                }
                else {
                    listenButton2.setVisibility(View.VISIBLE);
                    listenButton2.setBackgroundResource(dirUsed.equals("ZH") ? R.drawable.button_audio_zh : R.drawable.button_audio_en);
                    // The two buttons are pushed apart by their own widths so they sit side by
                    // side instead of overlapping.
                    listenButton.setTranslationX(-listenButton.getWidth());
                    listenButton2.setTranslationX(listenButton2.getWidth());
                }
            }
            segmentOverlays.add(overlay);

            ImageView checkMark = new ImageView(getActivity());
            checkMark.setImageResource(R.drawable.check);
            container.addView(checkMark);
            RelativeLayout.LayoutParams checkParams = (RelativeLayout.LayoutParams)checkMark.getLayoutParams();
            checkParams.width = 21;
            checkParams.height = 19;
            checkParams.rightMargin = 10;
            checkParams.bottomMargin = 10;
            checkParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            checkParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // INVISIBLE rather than GONE keeps the check mark's space, so showing it later does
            // not shift the tile.
            checkMark.setVisibility(segment.isReady() ? View.VISIBLE : View.INVISIBLE);
            checkMarks.add(checkMark);
            ++segmentNum;
        }
    }

    void selectSegment(int segmentNum) {
        // Reselecting the current segment does nothing, which avoids reloading its views and
        // replaying its audio.
        if(currentSegment == segments.get(segmentNum)) {
            return;
        }

        if(currentSegment != null) {
            // The previous segment's views are released before the new segment attaches its own to
            // the shared scene layout.
            currentSegment.releaseViews();
        }

        currentSegment = segments.get(segmentNum);
        currentSegment.load();
        // Views are attached in a posted runnable so the scene layout has been measured; load
        // itself runs immediately.
        sceneLayout.post(new Runnable() {
            @Override
            public void run() {
                Log.d("ASS", "Current segment = " + currentSegment.name);
                Log.d("ASS", "Current segment = " + currentSegment.getLabel());
                currentSegment.loadViews(sceneLayout);
            }
        });

        contentText.setText(currentSegment.name);

        int[] segmentBorders = new int[] {R.drawable.border_black_fb000f_2dp, R.drawable.border_black_fad20a_2dp,
                R.drawable.border_black_32c80a_2dp};

        for(int i = 0; i < segmentPicker.getChildCount(); ++i) {
            View segment = segmentPicker.getChildAt(i);
            // The selected tile takes a border cycled by index; for example, index 4 gets
            // segmentBorders[4 % 3], the second entry. Every other tile gets the neutral border.
            int border = i == segmentNum ? segmentBorders[i % segmentBorders.length] : R.drawable.border_black_c0c0c0_2dp;
            segment.setBackgroundResource(border);
        }

        for(int i = 0; i < segmentOverlays.size(); ++i) {
            View overlay = segmentOverlays.get(i);
            if(i == segmentNum) {
                overlay.setVisibility(View.VISIBLE);
            }
            else {
                overlay.setVisibility(View.GONE);
            }
        }

        // Play stays disabled until the segment has a recording, while recording and preview are
        // always allowed after a switch.
        playButton.setEnabled(currentSegment.isReady());
        playButton.setVisibility(View.VISIBLE);
        stopPlayButton.setVisibility(View.INVISIBLE);
        recordButton.setEnabled(true);
        stopRecordButton.setVisibility(View.INVISIBLE);
        previewButton.setEnabled(true);

        // Selecting a segment starts its first audio immediately.
        playFirstAudio();
    }

    @Override
    public void draw(final Bitmap frame, float time, Quad quad, Bitmap extraFrame, Object source) {
        // Webcam frames are dropped while capturing is off, during playback and after onStop;
        // frames from other sources still pass.
        if(source == webcamView && !webcamView.capturing) {
            return;
        }
        if(!(currentSegment instanceof ScriptLayer)) {
            return;
        }
        try {
            // The frame is handed over on the UI thread, and the type is checked again there
            // because currentSegment may have changed or been cleared in between.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(currentSegment instanceof ScriptLayer)
                        ((ScriptLayer)currentSegment).setFrame(frame);
                }
            });
        }
        catch(Exception ex) {
            // After detach getActivity() returns null; the resulting exception is caught and
            // logged instead of propagating to the caller.
            ex.printStackTrace();
        }
    }

    @Override
    public void onRecordingSaved() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The saved segment's check mark is found through its position in segments, which
                // matches checkMarks.
                checkMarks.get(segments.indexOf(currentSegment)).setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);
                playButton.setEnabled(currentSegment.isReady());
                stopPlayButton.setVisibility(View.INVISIBLE);
                recordButton.setEnabled(true);
                recordButton.setVisibility(View.VISIBLE);
                stopRecordButton.setVisibility(View.INVISIBLE);
                previewButton.setEnabled(true);

                // The status labels mirror the stop buttons, so "recording" or "playing" shows
                // only while the matching stop button does.
                recordingText.setVisibility(stopRecordButton.getVisibility());
                playingText.setVisibility(stopPlayButton.getVisibility());

                // Runs a deferred save now that the recording is on disk, and clears it so it runs
                // only once.
                if (pendingAction != null) {
                    pendingAction.run();
                    pendingAction = null;
                }
            }
        });
    }

    @Override
    public void onSegmentDone(Segment segment) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playButton.setVisibility(View.VISIBLE);
                playButton.setEnabled(currentSegment.isReady());
                stopPlayButton.setVisibility(View.INVISIBLE);
                // Recording is re-enabled only for script segments.
                recordButton.setEnabled(currentSegment instanceof ScriptLayer);
                recordButton.setVisibility(View.VISIBLE);
                stopRecordButton.setVisibility(View.INVISIBLE);
                previewButton.setEnabled(true);

                recordingText.setVisibility(stopRecordButton.getVisibility());
                playingText.setVisibility(stopPlayButton.getVisibility());
                // Resumes feeding webcam frames, which startPlayback turned off.
                webcamView.capturing = true;
            }
        });
    }

    void startRecording() {
        // Ignores a second press while a recording is already running.
        if(webcamView.recording) {
            return;
        }

        if(!(currentSegment instanceof ScriptLayer)) {
            return;
        }

        Log.d("TAG", "Start record!");

        // Any playback or audio of the segment is finished before the recording state is shown.
        currentSegment.finish();

        // The camera file itself starts only in onCountdownFinished; this step only switches the
        // buttons into the recording state.
        webcamView.capturing = true;

        playButton.setVisibility(View.VISIBLE);
        playButton.setEnabled(false);
        stopPlayButton.setVisibility(View.INVISIBLE);
        recordButton.setVisibility(View.INVISIBLE);
        stopRecordButton.setVisibility(View.VISIBLE);
        previewButton.setEnabled(false);

        recordingText.setVisibility(stopRecordButton.getVisibility());
        playingText.setVisibility(stopPlayButton.getVisibility());

        // Tells the host that existing recording results are being replaced.
        if(listener != null && listener.get() != null) {
            listener.get().onRecordReset();
        }
    }

    /**
     * Every control is disabled here until onRecordingSaved reports the file is written and
     * restores them.
     */
    void stopRecording() {
        playButton.setVisibility(View.VISIBLE);
        playButton.setEnabled(false);
        stopPlayButton.setVisibility(View.INVISIBLE);
        recordButton.setEnabled(false);
        recordButton.setVisibility(View.VISIBLE);
        stopRecordButton.setVisibility(View.INVISIBLE);
        previewButton.setEnabled(false);

        recordingText.setVisibility(stopRecordButton.getVisibility());
        playingText.setVisibility(stopPlayButton.getVisibility());

        webcamView.stopRecording();
    }

    void startPlayback() {
        Log.d("Record", "Start playback!");
        playButton.setVisibility(View.INVISIBLE);
        stopPlayButton.setVisibility(View.VISIBLE);
        stopPlayButton.setEnabled(true);
        recordButton.setEnabled(false);
        recordButton.setVisibility(View.VISIBLE);
        stopRecordButton.setVisibility(View.INVISIBLE);
        previewButton.setEnabled(false);

        recordingText.setVisibility(stopRecordButton.getVisibility());
        playingText.setVisibility(stopPlayButton.getVisibility());

        // Stops webcam frames from reaching the segment so they do not overwrite the frames it
        // plays back.
        webcamView.capturing = false;
        currentSegment.play();
    }

    void stopPlayback() {
        // No buttons change here; onSegmentDone restores them when the segment reports it has
        // finished.
        currentSegment.finish();
    }

    @Override
    public void onCountdownFinished() {
        // The cast assumes the current segment is a ScriptLayer; the video and face data are
        // written to paths resolved by that segment.
        ScriptLayer scriptLayer = (ScriptLayer)currentSegment;
        Log.d("ASS", "Recording path = " + scriptLayer.getWebcamPath());
        Log.d("ASS", "Face path = " + scriptLayer.resolvePath("face.xml"));
        webcamView.startRecording(scriptLayer.getWebcamPath(), scriptLayer.resolvePath("face.xml"));
    }

    void playFirstAudio() {
        // Both listen actions do nothing when no script segment is selected.
        if(currentSegment instanceof ScriptLayer) {
            ScriptLayer scriptLayer = (ScriptLayer)currentSegment;
            scriptLayer.playBackgroundMusic();
        }
    }

    void playSecondAudio() {
        if(currentSegment instanceof ScriptLayer) {
            ScriptLayer scriptLayer = (ScriptLayer)currentSegment;
            scriptLayer.playLocalizedAudio();
        }
    }

    // A running recording is stopped first; the sync starts once it has been saved
    void uploadProject() {
        if(webcamView.recording) {
            // The pending runnable holds the fragment only weakly, so a fragment destroyed before
            // the save finishes is skipped rather than kept alive.
            final WeakReference ref = new WeakReference<>(this);
            pendingAction = new Runnable() {
                @Override
                public void run() {
                    if(ref.get() != null) {
                        ((SpeakFragment)ref.get()).syncProject();
                    }
                }
            };
            // The sync then runs from onRecordingSaved through pendingAction.
            stopRecording();
        }
        else {
            syncProject();
        }
    }

    void syncProject() {
        // Any dialog left by an earlier sync is dismissed before a new one replaces the field.
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(R.string.saving_cloud);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The dialog cannot be dismissed by the user, so it blocks the screen until onPostExecute
        // closes it; its range is 0 to 100.
        progressDialog.setCancelable(false);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        progressDialog.show();

        // The sync runs off the UI thread on the project's storage object, which is passed as the
        // single task argument.
        new AsyncTask<project.Project, Integer, Void>() {
            @Override
            protected Void doInBackground(project.Project... projects) {
                project.Project storedProject = projects[0];
                Log.d("ASS", "Path = " + storedProject.path);
                Log.d("ASS", "Path = " + storedProject.folderId);
                FileSyncManager syncManager = new FileSyncManager(getActivity(), StorageUtils.resolveStoragePath(storedProject.path), storedProject.folderId);
                // The sync manager receives the dialog so it can report progress on it.
                syncManager.progressDialog = progressDialog;
                syncManager.runSync();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                Log.d("ASS", "Sync done!");
                // Runs on the UI thread after runSync returns; the field is cleared so the next
                // sync starts without a stale dialog.
                progressDialog.dismiss();
                progressDialog = null;
            }
        }.execute(project.storage);
    }

    void validateAndPreview() {
        // Stops at the first segment without a recording, shows one alert and skips the preview;
        // only when all segments are ready does the host receive onPreview.
        for(Segment segment : segments) {
            if(!(segment instanceof ScriptLayer)) {
                continue;
            }
            if(!segment.isReady()) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.incomplete_action)
                        .setMessage(R.string.answer_all)
                        .setPositiveButton(android.R.string.ok, null)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                return;
            }
        }

        if(listener != null && listener.get() != null) {
            listener.get().onPreview(project);
        }
    }

    boolean isPortrait() {
        // Uses the whole display's metrics rather than this view's size; a square display counts
        // as landscape.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();

        if (metrics.widthPixels < metrics.heightPixels) {

            return true;
        }

        return false;
    }
}
