/*
 * Runs a page-by-page story editor. A pager shows one photo per page with an editable annotation
 * layer on top, a toolbar switches between browsing, recording and text modes, and a webcam inset
 * records video while stroke events are logged. Page ids are kept in order in a JSON array saved
 * as photos.json in the story folder, and each id is the prefix of that page's photo, layout,
 * macro, video and xml files. Recording saves timestamped stroke events, scaled to the view size,
 * to the macro file, and playback replays each event once the decoded video frame time passes it.
 * loadStory must run before onStart so that every path resolves, and leaving or publishing first
 * runs a sync task behind a progress dialog.
 */
package fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import annotation.AnnotationDelegate;
import annotation.AnnotationView;
import annotation.CustomPager;
import annotation.TellWebcamView;
import annotation.Toolbar;

import app.sync.FileSyncManager;
import app.sync.PhotoUploader;
import app.video.VideoReader;
import app.video.VideoRecorderView;

import com.ETLlearning.ETLPlays.R;
import com.beltato.moooplus.MainActivity;
import com.beltato.moooplus.PathUtils;
import com.beltato.moooplus.Quad;
import com.beltato.moooplus.StorageUtils;

import java.io.File;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import norvibex.ColorPicker;

import org.json.JSONArray;
import org.json.JSONObject;

import project.Project;

/**
 * Listens to the annotation layer, the video recorder, the video reader and the color picker, so
 * callbacks from all of them arrive here and share the fields below.
 */
public class TellFragment extends Fragment implements AnnotationView.AnnotationListener, BackPressHandler, VideoRecorderView.RecordingListener, VideoReader.ReaderListener, ColorPicker.OnColorChangedListener {
    /**
     * Generated just before the camera intent and held until onActivityResult appends it to pages
     * on success, after which it is cleared.
     */
    String pendingPhotoId;
    CustomPager pager;
    PageAdapter pageAdapter;

    AnnotationView annotationView;
    Toolbar toolbar;
    Button addRectButton;
    Button backColorButton;
    Button foreColorButton;
    Button sizeButton;
    Button penButton;
    Button startPlayButton;
    Button stopPlayButton;
    View photoMenu;
    View nextMenu;
    /**
     * Ordered page ids: the index in this array is the pager position, and loadPages replaces the
     * whole array.
     */
    JSONArray pages;
    String folder;
    String folderId;
    /**
     * Passed to the uploader by publish.
     */
    int storyId;
    ColorPicker colorPicker;
    View stepperView;
    /**
     * Current text-size step, which setStepValue keeps within -5..10; the applied size factor is
     * 1+0.1*step, so -5 gives 0.5 and 10 gives 2.0.
     */
    int stepValue = 0;
    /**
     * Attaches an empty argument bundle, because onCreate only creates the pages array when
     * arguments are present.
     */
    public static TellFragment newInstance() {
        TellFragment fragment = new TellFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Every per-page file is named by the page id plus a suffix in the story folder, which lets
     * deletePage remove them all from the id alone.
     */
    String photoPath(String id) {
        return PathUtils.resolvePath(folder, id+".jpg");
    }
    /**
     * Stroke events collected while recording; startRecording replaces this with a fresh array
     * each time.
     */
    JSONArray recordedEvents;
    /**
     * Queue of loaded macro events that replayUntil consumes from the front.
     */
    JSONArray playbackEvents;
    VideoRecorderView recorder;
    ProgressDialog progressDialog;

    @Override
    public void onRecordingSaved() {
        // Saves the events under the page that is current now; startRecording locks paging, so
        // this is the same page the video was recorded on.
        String id = pages.optString(pageAdapter.getCurrentIndex());
        // Each saved file is passed to FileSyncManager.updateDateIndex so that the next sync sees
        // it as changed.
        FileSyncManager.updateDateIndex(videoPath(id));
        StorageUtils.writeText(recordedEvents.toString(), macroPath(id));
        FileSyncManager.updateDateIndex(macroPath(id));
        // View changes go through runOnUiThread so they run on the main thread, whatever thread
        // delivers this callback.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setToolbarState(R.id.tell_view_toolbar1);
                pager.setTouchEnabled(true);
                // Leaves the pen off after a recording, so the page returns to plain browsing.
                if (annotationView.isAnnotating()) {
                    annotationView.toggleAnnotating();
                }
            }
        });
    }

    String videoPath(String id) {
        return PathUtils.resolvePath(folder, id+".mp4");
    }

    // Replays the recorded events whose time has been reached
    void replayUntil(float t) {
        // Events are taken from the head and the loop stops at the first one later than t, so
        // stored events must be in time order. Each applied event is removed, so repeated calls
        // with a rising t never apply an event twice.
        while (playbackEvents.length() != 0) {
            try {
                JSONObject evt = playbackEvents.getJSONObject(0);
                // optDouble gives NaN for a missing time; NaN > t is false, so such an event is
                // applied at once.
                if (evt.optDouble("time") > t) {
                    break;
                }
                String action = evt.optString("action");
                // Stroke positions are stored as fractions of the view size and scaled back by the
                // current size, e.g. x 0.25 on an 800-wide view becomes 200.
                float x = (float) evt.optDouble("x");
                float y = (float) evt.optDouble("y");
                if (action.equals("strokeDown")) {
                    annotationView.startStroke(x*annotationView.getWidth(), y*annotationView.getHeight());
                }
                else if (action.equals("strokeDragged")) {
                    annotationView.continueStroke(x*annotationView.getWidth(), y*annotationView.getHeight());
                }
                else if (action.equals("strokeUp")) {
                    annotationView.endStroke(x*annotationView.getWidth(), y*annotationView.getHeight());
                }
                // Rect command
                else if (action.equals("webcamFrame")) {
                    float w = (float) evt.optDouble("w");
                    float h = (float) evt.optDouble("h");
                    String newText = evt.optString("value");
                    // The string form is scaled by width/1024 and height/768: "{{512, 384}, {256,
                    // 192}}" on a 2048x1536 view gives x 1024, y 768, w 512, h 384.
                    if (newText.matches("\\{\\{(.+), (.+)\\}, \\{(.+), (.+)\\}\\}")) {
                        Pattern regex = Pattern.compile("\\{\\{(.+), (.+)\\}, \\{(.+), (.+)\\}\\}");
                        Matcher matcher = regex.matcher(newText);
                        // matcher.matches() inside this log call is what makes group() usable
                        // below; without it group() throws, the catch ends the replay and the
                        // event is never applied.
                        Log.d("ASS", newText + " Match = " + matcher.matches() + " group = " + matcher.groupCount());
                        float w1 = Float.parseFloat(matcher.group(1));
                        float h1 = Float.parseFloat(matcher.group(2));
                        float w2 = Float.parseFloat(matcher.group(3));
                        float h2 = Float.parseFloat(matcher.group(4));
                        x = w1 * annotationView.getWidth() / 1024;
                        y = h1 * annotationView.getHeight() / 768;
                        w = w2 * annotationView.getWidth() / 1024;
                        h = h2 * annotationView.getHeight() / 768;

                    } else {
                        // The fallback treats all four values as fractions of the view, the same
                        // way strokes are scaled.
                        x = x*annotationView.getWidth();
                        y = y*annotationView.getHeight();
                        w = w*annotationView.getWidth();
                        h = h*annotationView.getHeight();
                    }
                    webcamView.setBounds(x, y, w, h);
                }
                else {
                    // An unknown action ends the loop without removing the event, so it stays at
                    // the head and every later event of this playback waits behind it.
                    break;
                }
                playbackEvents.remove(0);
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        };
    }

    /**
     * 0 plays only the current page; 1 chains pages, since onPlaybackFinished adds this value to
     * the current index to pick the next page.
     */
    int playMode = 0;
    @Override
    public void onPlaybackFinished() {
        // Cleared first so that late frames from the finished reader no longer match in draw.
        videoPlayer = null;
        // On the last page chaining stops: with 3 pages and the current index at 2, 2+1 >= 3 sets
        // playMode to 0.
        if (pageAdapter.getCurrentIndex() + 1 >= pageAdapter.getCount()) {
            playMode = 0;
        }
        if (playMode != 0) {
            Log.d("ASS", "Play next item");
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    annotationView.clearAnnotations();
                    // With playMode 1 this moves one page forward without animation, and
                    // startPlayback then reads the id of the new current page.
                    pager.setCurrentItem(pageAdapter.getCurrentIndex() + playMode, false);
                    playMode = 1;
                    startPlayback();
                }
            });
        }
        else {
            Log.d("ASS", "Done");
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    annotationView.clearAnnotations();
                    // Restores the live webcam capture that startPlayback switched off.
                    if (recorder != null) {
                        recorder.setCapturing(true);
                    }
                    if (toolbar != null) {
                        startPlayButton.setVisibility(View.VISIBLE);
                        stopPlayButton.setVisibility(View.GONE);
                        // The buttons dimmed by startPlayback sit under the play button's
                        // grandparent, and each direct Button child there is re-enabled at full
                        // opacity.
                        ViewGroup buttonContainer = (ViewGroup) startPlayButton.getParent().getParent();
                        for (int i = 0; i < buttonContainer.getChildCount(); i++) {
                            View view = buttonContainer.getChildAt(i);
                            if (view instanceof Button) {
                                view.setEnabled(true);
                                view.setAlpha(1.0f);
                            }
                        }
                        pager.setTouchEnabled(true);
                    }
                    // Brings back the live inset and drops the last played frame.
                    webcamView.setVisibility(View.VISIBLE);
                    webcamImage.setImageBitmap(null);
                    webcamImage.setVisibility(View.GONE);
                }
            });
        }

    }

    ImageView webcamImage;
    @Override
    public void draw(Bitmap bitmap, float time, Quad videoQuad, Bitmap frame, Object sender) {
        // Frames are told apart by comparing the sender with the current reader and recorder.
        // Frames from the reader are shown and drive the replay at that frame's time, and recorder
        // frames are ignored here.
        if (sender == videoPlayer) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webcamImage.setImageBitmap(bitmap);
                    // Replay runs in the same main-thread task that shows the frame, so strokes
                    // and the image advance together.
                    replayUntil(time);
                }
            });
        }
        else if (sender == recorder) {

        }
    }

    TellWebcamView webcamView;

    @Override
    public void onStrokeStart(float x, float y) {
        // Events are logged only while the recorder is recording. The time is the recorder's
        // current duration, and x and y are stored as fractions of the view size, e.g. x 300 on a
        // 600-wide view is saved as 0.5.
        if (recorder != null && recorder.recording) {
            try {
                JSONObject evt = new JSONObject();
                evt.put("time", recorder.getDuration());
                evt.put("action", "strokeDown");
                evt.put("x", x/ annotationView.getWidth());
                evt.put("y", y/annotationView.getHeight());
                recordedEvents.put(evt);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStrokeMove(float x, float y) {
        // Same event shape as onStrokeStart with the action "strokeDragged", which replayUntil
        // turns into continueStroke.
        if (recorder != null && recorder.recording) {
            try {
                JSONObject evt = new JSONObject();
                evt.put("time", recorder.getDuration());
                evt.put("action", "strokeDragged");
                evt.put("x", x/ annotationView.getWidth());
                evt.put("y", y/annotationView.getHeight());
                recordedEvents.put(evt);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStrokeEnd(float x, float y) {
        // Same event shape with the action "strokeUp", which replayUntil turns into endStroke.
        if (recorder != null && recorder.recording) {
            try {
                JSONObject evt = new JSONObject();
                evt.put("time", recorder.getDuration());
                evt.put("action", "strokeUp");
                evt.put("x", x/ annotationView.getWidth());
                evt.put("y", y/annotationView.getHeight());
                recordedEvents.put(evt);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    VideoReader videoPlayer;
    /**
     * One page of the pager. PageAdapter.getItem sets its id and file paths as fields before it is
     * attached, and its view stacks the photo under an AnnotationDelegate.
     */
    public static class PageFragment extends Fragment {
        String photoPath;
        String layoutPath;
        AnnotationDelegate annotationView;
        String pageId;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout view = new FrameLayout(container.getContext());
            ImageView imageView = new ImageView(container.getContext());
            view.addView(imageView);
            imageView.setAdjustViewBounds(true);
            // Center-crop fills the frame with the photo and trims whichever side overflows.
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) imageView.getLayoutParams();
            lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
            lp.height = FrameLayout.LayoutParams.MATCH_PARENT;
            int w = container.getWidth();
            int h = container.getHeight();

            // The content size starts as the container size and becomes the photo's pixel size
            // when decoding succeeds; if decodeFile returns null, the container size is kept and
            // the image view gets no bitmap.
            if (photoPath != null) {
                File f = new File(photoPath);
                Bitmap bm = BitmapFactory.decodeFile(photoPath);
                w = bm != null ? bm.getWidth() : w;
                h = bm != null ? bm.getHeight() : h;
                imageView.setImageBitmap(bm);
            }
            annotationView = new AnnotationDelegate(container.getContext());
            view.addView(annotationView);
            lp = (FrameLayout.LayoutParams) imageView.getLayoutParams();
            lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
            lp.height = FrameLayout.LayoutParams.MATCH_PARENT;
            // loadBlocks, run later, reads this layout file for the page.
            annotationView.fileName = layoutPath;
            // Copied into final locals so the anonymous Runnable can capture them.
            int finalW = w;
            int finalH = h;
            // Posted to the view's queue so it runs once the view is attached, and the content
            // size is set before the blocks load so they are placed against it.
            annotationView.post(new Runnable() {
                @Override
                public void run() {
                 annotationView.setContentSize(finalW, finalH);
                 annotationView.loadBlocks();
                }
            });
            return view;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Must run before onStart, because loadPages and every path helper read folder; folderId and
     * storyId are used later by sync and publish.
     */
    public void loadStory(Project story) {
        this.folder = StorageUtils.resolveStoragePath(story.path);
        this.folderId = story.folderId;
        this.storyId = story.projectId;
    }
    /**
     * Tells the first onStart, which loads pages and builds the adapter, from later ones, which
     * only refresh.
     */
    boolean started = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // newInstance always supplies arguments; pages created here is replaced by loadPages on
        // the first start.
        if (getArguments() != null) {
            pages = new JSONArray();
        }
    }

    String layoutPath(String id) {
        return PathUtils.resolvePath(folder, id+"-layout.json");
    }

    String macroPath(String id) {
        return PathUtils.resolvePath(folder, id+"-macro.json");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each bind step finds views in the inflated layout. When the layout has no toolbar,
        // bindToolbar returns early and leaves the tool buttons null, which is why later methods
        // check toolbar before touching them.
        View view = inflater.inflate(R.layout.fragment_tell, container, false);
        bindPager(view);
        bindToolbar(view);
        bindMenus(view);
        bindStepper(view);
        return view;
    }

    boolean leaving = false;

    @Override
    public void onStart() {
        super.onStart();
        if (started) {
            // A later start, for example after returning from the camera app, refreshes the
            // adapter and jumps to the last page, where a newly added photo lands.
            pageAdapter.notifyDataSetChanged();
            pager.setCurrentItem(pages.length()-1, false);
            if (recorder != null) {
                recorder.startCamera();
            }
        }
        else {
            started = true;
            if (toolbar != null) {
                // Margins are set in a posted task so the change happens after the first layout
                // pass.
                toolbar.post(new Runnable() {
                    @Override
                    public void run() {
                        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
                        lp.leftMargin = 10;
                        lp.topMargin = 10;
                        toolbar.setLayoutParams(lp);
                    }
                });
            }
            // Makes the webcam inset a square with a side of one quarter of the parent width,
            // pinned top-right with 10px margins: a parent 1200 wide gives 300x300 at leftMargin
            // 890.
            webcamView.post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) webcamView.getLayoutParams();
                    lp.height = ((View) webcamView.getParent()).getWidth()/4;
                    lp.width = lp.height;
                    lp.leftMargin = ((View) webcamView.getParent()).getWidth()-lp.width-10;
                    lp.topMargin = 10;
                    webcamView.setLayoutParams(lp);
                }
            });
            // Pages must load before the adapter is created, because getCount reads pages.
            loadPages();
            pageAdapter = new PageAdapter(getChildFragmentManager());
            pager.setAdapter(pageAdapter);

            setTextMode(false);
        }
        // With no pages getCurrentIndex returns -1 and the label shows 0/0.
        updatePageLabel(pageAdapter.getCurrentIndex());
        // Any earlier recorder is stopped and dropped, and a new one is built on every start where
        // a toolbar exists, so the camera runs only between onStart and onStop.
        if (recorder != null) {
            recorder.stopCamera();
            recorder = null;
        }

        if (toolbar != null) {
            recorder = new VideoRecorderView(getActivity(), this);
            webcamView.addView(recorder);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) recorder.getLayoutParams();
            lp.width = ViewGroup.MarginLayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.MarginLayoutParams.MATCH_PARENT;
            // Live capture is on and face detection off from the start; startPlayback turns
            // capture off while a video plays.
            recorder.capturing = true;
            recorder.faceDetectionEnabled = false;
            recorder.startCamera();
        }
    }

    @Override
    public void onStop() {
        // Releases the camera while the fragment is stopped; onStart creates a new recorder.
        if (recorder != null) {
            recorder.stopCamera();
            recorder = null;
        }
        super.onStop();
    }

    @Override
    public void pause() {

    }
    // Closes an open menu first, otherwise saves and leaves the story
    @Override
    public boolean handleBackPress() {
        // Checked in order: an open next menu, then an open photo menu, each use up the press.
        // After that, leaving returns false so the host handles back; goHome sets leaving just
        // before calling onBackPressed, so the press it sends passes through. While a save dialog
        // exists the press is swallowed without a second save.
        if (nextMenu.getVisibility() == View.VISIBLE) {
            nextMenu.setVisibility(View.GONE);
            return true;
        }
        else if (photoMenu.getVisibility() == View.VISIBLE) {
            photoMenu.setVisibility(View.GONE);
            return true;
        }
        else {
            if (leaving) {
                return false;
            }
            if (progressDialog == null) {
                goHome();
            }
            return true;
        }
    }

    void bindToolbar(View view) {
        // A layout without this toolbar skips all tool wiring below.
        toolbar = (Toolbar) view.findViewById(R.id.tell_view_toolbar);
        if (toolbar == null) {
            return;
        }
        penButton = ((Button) view.findViewById(R.id.tell_button_pen));
        penButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("ASS", "LEL");
                annotationView.toggleAnnotating();
                // The background shows which mode a tap will switch to, taken from the annotating
                // state after the toggle.
                penButton.setBackgroundResource(annotationView.isAnnotating() ? R.drawable.listen_button_mouse : R.drawable.listen_button_pen);
            }
        });
        ((Button) view.findViewById(R.id.tell_button_photo)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                photoMenu.setVisibility(View.VISIBLE);
            }
        });
        ((Button) view.findViewById(R.id.tell_button_text)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTextMode(true);
            }
        });
        ((Button) view.findViewById(R.id.tell_button_startrecord)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startRecording();
            }
        });
        ((Button) view.findViewById(R.id.tell_button_stoprecord)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopRecording();
            }
        });
        startPlayButton = ((Button) view.findViewById(R.id.tell_button_startplay));
        startPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Single-page play, so onPlaybackFinished stops after this page.
                playMode = 0;
                startPlayback();
            }
        });

        stopPlayButton = ((Button) view.findViewById(R.id.tell_button_stopplay));
        stopPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopPlayback();
            }
        });
        stopPlayButton.setVisibility(View.GONE);

        addRectButton = ((Button) view.findViewById(R.id.tell_button_addrect));
        addRectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleAddRect();
            }
        });
        view.findViewById(R.id.tell_button_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextMenu.setVisibility(View.VISIBLE);
            }
        });
        view.findViewById(R.id.tell_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTextMode(false);
            }
        });
        backColorButton = (Button) view.findViewById(R.id.tell_button_backcolor);
        backColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both color buttons open the same picker; onColorChanged uses whichever button is
                // selected to choose between background and text color.
                toggleMenu(backColorButton, colorPicker);
            }
        });
        foreColorButton = (Button) view.findViewById(R.id.tell_button_forecolor);
        foreColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMenu(foreColorButton, colorPicker);
            }
        });
        sizeButton = (Button) view.findViewById(R.id.tell_button_size);
        sizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets the shown step to 0 when the stepper opens; no size is applied until a
                // stepper button is tapped.
                setStepValue(0);
                toggleMenu(sizeButton, stepperView);
            }
        });
        ((Button) view.findViewById(R.id.tell_button_bold)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Acts on whichever page is currently shown in the pager.
                        getCurrentAnnotation().toggleBoldSelected();
                    }
                }
        );
        ((Button) view.findViewById(R.id.tell_button_delete)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AnnotationDelegate annotation = getCurrentAnnotation();
                        if (annotation != null) {
                            annotation.removeSelected();
                        }
                    }
                }
        );
    }

    void toggleMenu(Button button, View popup) {
        if (toolbar == null) {
            return;
        }
        // The button's selected state is the toggle: resetTools deselects every tool and hides
        // both popups, then this popup is shown only if its button was not already selected.
        boolean show = !button.isSelected();
        resetTools();
        // INVISIBLE rather than GONE keeps the popup laid out, so the width and height used below
        // are its measured size.
        popup.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        button.setSelected(show);
        if (show) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) popup.getLayoutParams();
            // A wider-than-tall toolbar is treated as horizontal. The popup is centered along it:
            // toolbar left 100 and width 600 with a popup 200 wide gives leftMargin
            // 100+(600-200)/2 = 300.
            if (toolbar.getWidth() > toolbar.getHeight()) {
                // Horizontal
                lp.leftMargin = toolbar.getLeft() + (toolbar.getWidth() - popup.getWidth())/2;
                // A toolbar whose center is in the upper half gets the popup below it, otherwise
                // above it.
                boolean up = toolbar.getTop() + toolbar.getHeight()/2 < getView().getHeight()/2;
                lp.topMargin = up ? toolbar.getBottom() : toolbar.getTop()-popup.getHeight();
            }
            else {
                // Vertical
                lp.topMargin = toolbar.getTop() + (toolbar.getHeight() - popup.getHeight())/2;
                // For a vertical toolbar the popup opens to its right when the toolbar sits in the
                // left half, else to its left.
                boolean left = toolbar.getLeft() + toolbar.getWidth()/2 < getView().getWidth()/2;
                lp.leftMargin = left ? toolbar.getRight() : toolbar.getLeft()-popup.getWidth();
            }
            popup.setLayoutParams(lp);
        }
    }

    void bindMenus(View view) {
        // Each menu is wired only if the layout contains it; the next-menu buttons are looked up
        // in the whole view, not inside the menu.
        photoMenu = view.findViewById(R.id.tell_view_photomenu);
        if (photoMenu != null) {
            photoMenu.findViewById(R.id.tell_button_photoback).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    photoMenu.setVisibility(View.GONE);
                }
            });
            photoMenu.findViewById(R.id.tell_button_photoadd).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    takePhoto();
                }
            });
            photoMenu.findViewById(R.id.tell_button_photodelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deletePage();
                }
            });
        }
        nextMenu = view.findViewById(R.id.tell_view_nextmenu);
        if (nextMenu != null) {
            view.findViewById(R.id.tell_button_home).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Saves through saveStory and then leaves the story.
                    goHome();
                }
            });
            view.findViewById(R.id.tell_button_nextback).setOnClickListener(new View.OnClickListener()  {
                @Override
                public void onClick(View view) {
                    nextMenu.setVisibility(View.GONE);
                }
            });
            view.findViewById(R.id.tell_button_playall).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    nextMenu.setVisibility(View.GONE);
                    playAll();
                }
            });
            view.findViewById(R.id.tell_button_publish).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    nextMenu.setVisibility(View.GONE);

                    // Publishing saves first; the upload starts only after the sync has finished.
                    publish();
                }
            });
        }
    }
    void loadPages() {
        try {
            // A missing photos.json and an unreadable or invalid one both give an empty page list,
            // so a new story starts with zero pages.
            if (!new File(photosPath()).exists()) {
                Log.d("ASS", "No local dict!");
                pages = new JSONArray();
                return;
            }
            String text = StorageUtils.readText(photosPath());
            Log.d("ASS", "Data = "+text);
            pages = new JSONArray(text);
        } catch (Exception e) {
            e.printStackTrace();
            pages = new JSONArray();
        }
    }
    String photosPath() {
        return PathUtils.resolvePath(folder, "photos.json");
    }
    void bindStepper(View view) {
        // The color picker reports picks to onColorChanged.
        colorPicker = (ColorPicker) view.findViewById(R.id.tell_view_colorpicker);
        if (colorPicker != null) {
            colorPicker.setDelegate(this);
        }
        stepperView = view.findViewById(R.id.tell_view_stepper);
        if (stepperView != null) {
            stepperView.findViewById(R.id.tell_button_stepperdown).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // At a limit setStepValue ignores the change, but the size is still applied
                    // with the unchanged step; from step 3 a tap up gives 4 and a factor of 1.4.
                    setStepValue(stepValue-1);
                    getCurrentAnnotation().setRelativeTextSize(1+0.1f*stepValue);
                }
            });
            stepperView.findViewById(R.id.tell_button_stepperup).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setStepValue(stepValue+1);
                    getCurrentAnnotation().setRelativeTextSize(1+0.1f*stepValue);
                }
            });
        }
    }
    void bindPager(View view) {
        pager = (CustomPager) view.findViewById(R.id.pager);
        // Only page selection matters here; it keeps the page label in step with swipes and jumps.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updatePageLabel(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The shared annotation overlay reports strokes to this fragment, which records them while
        // recording.
        annotationView = (AnnotationView) view.findViewById(R.id.tell_view_annotation);
        annotationView.setDelegate(this);
        webcamView = (TellWebcamView) view.findViewById(R.id.tell_view_webcam);
        // The playback image sits inside the webcam inset, so played frames show where the live
        // view is.
        webcamImage = (ImageView) webcamView.findViewById(R.id.tell_image_webcam);
    }

    void setTextMode(boolean text) {
        // Text mode is true when editing page text and false for browsing, and the pen is turned
        // off either way.
        if (toolbar == null) {
            return;
        }
        setToolbarState(text ? R.id.tell_view_toolbar3 : R.id.tell_view_toolbar1);
        if (annotationView.isAnnotating()) {
            annotationView.toggleAnnotating();
        }
        penButton.setBackgroundResource(annotationView.isAnnotating() ? R.drawable.listen_button_mouse : R.drawable.listen_button_pen);
        // A static flag, so it turns touches on or off for every page's AnnotationDelegate at
        // once, while paging is its opposite.
        AnnotationDelegate.touchEnabled = text;
        pager.setTouchEnabled(!text);
        if (getCurrentAnnotation() != null) {
            // In text mode the current page is dimmed with translucent black (alpha 192) and
            // cleared back to no background otherwise; finishAll runs on that page in both modes.
            getCurrentAnnotation().setBackgroundColor(text ? Color.argb(192, 0, 0, 0) : 0);
            getCurrentAnnotation().finishAll();
        }
        resetTools();
    }

    void setToolbarState(int stateId) {
        if (toolbar != null) {
            toolbar.setToolbar(stateId);
        }
    };

    void startRecording() {
        // Shows the recording toolbar and starts a fresh event list, so events from an earlier
        // take are dropped.
        setToolbarState(R.id.tell_view_toolbar2);
        recordedEvents = new JSONArray();
        String pageId = pages.optString(pageAdapter.getCurrentIndex());
        // The video and xml paths use the current page id, the same one onRecordingSaved uses to
        // store the events.
        recorder.startRecording(videoPath(pageId), xmlPath(pageId));
        // Paging is locked while recording so the current index, and with it the page id used when
        // saving, stays fixed.
        pager.setTouchEnabled(false);
    }

    void stopRecording() {
        // When nothing is recording, onRecordingSaved is called directly so the toolbar, paging
        // and pen still return to browsing.
        if (recorder != null && recorder.recording) {
            recorder.stopRecording();
        }
        else {
            onRecordingSaved();
        }
    }

    void startPlayback() {
        // Live capture is switched off, start is swapped for stop, every other button is dimmed
        // and disabled, and paging is locked until onPlaybackFinished restores them.
        String pageId = pages.optString(pageAdapter.getCurrentIndex());
        if (recorder != null) {
            recorder.setCapturing(false);
        }
        if (toolbar != null) {
            startPlayButton.setVisibility(View.GONE);
            stopPlayButton.setVisibility(View.VISIBLE);
            ViewGroup buttonContainer = (ViewGroup) startPlayButton.getParent().getParent();
            for (int i = 0; i < buttonContainer.getChildCount(); i++) {
                View view = buttonContainer.getChildAt(i);
                if (view instanceof Button) {
                    view.setEnabled(false);
                    view.setAlpha(0.5f);
                }
            }
        }
        pager.setTouchEnabled(false);
        // A page with a video plays it and replays its macro events through draw. A macro that
        // fails to load leaves an empty event list, so the video still plays without strokes.
        if (new File(videoPath(pageId)).exists()) {
            try {
                String text = StorageUtils.readText(macroPath(pageId));
                Log.d("ASS", "Data = " + text);
                playbackEvents = new JSONArray(text);
            } catch (Exception e) {
                e.printStackTrace();
                playbackEvents = new JSONArray();
            }
            webcamView.setVisibility(View.VISIBLE);
            // The playback image is raised above the live view inside the inset.
            webcamImage.bringToFront();
            webcamImage.setVisibility(View.VISIBLE);
            videoPlayer = new VideoReader(this);
            Log.d("ASS", "Play video at " + videoPath(pageId));
            videoPlayer.startPlayback(videoPath(pageId), null);
        }
        else {
            // A page with no video hides the inset and finishes after 5000ms, so during playAll
            // every such page stays on screen for five seconds.
            webcamView.setVisibility(View.GONE);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onPlaybackFinished();
                }
            }, 5000);
        }

    }
    void stopPlayback() {
        // Clearing playMode first keeps onPlaybackFinished from moving to the next page. During
        // the five-second wait for a page without video no reader exists, and the delayed finish
        // then ends the chain.
        playMode = 0;
        if (videoPlayer != null) {
            videoPlayer.stop();
        }
    }

    void takePhoto() {
        // The camera is released before the camera app opens; onStart creates a new recorder when
        // the fragment comes back.
        if (recorder != null) {
            recorder.stopCamera();
        }
        // A random id names the target photo file, and the same id becomes the page id once the
        // capture succeeds.
        pendingPhotoId = UUID.randomUUID().toString();
        File file = new File(photoPath(pendingPhotoId));
        Log.d("ASS", "Take photo to:"+file.getPath());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        Uri photoURI;
        // Below API 24 a plain file URI is passed. From 24 on, a FileProvider content URI is used,
        // with the authority set to the app package name plus ".provider".
        if (android.os.Build.VERSION.SDK_INT < 24) {
            photoURI = Uri.fromFile(file);
        } else {
            photoURI = FileProvider.getUriForFile(getActivity().getApplicationContext(), getActivity().getApplicationContext().getPackageName() + ".provider", file);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        // The request code must match the check in onActivityResult.
        startActivityForResult(intent, 1111);
    }

    void deletePage() {
        photoMenu.setVisibility(View.GONE);
        // With no pages there is nothing to delete; in every case the photo menu is closed first.
        if (pages.length() == 0) {
            return;
        }
        int position = pageAdapter.getCurrentIndex();
        String pageID = pages.optString(position);
        // Removes all five files named by the page id before the id itself is dropped.
        File file = new File(photoPath(pageID));
        file.delete();
        file = new File(layoutPath(pageID));
        file.delete();
        file = new File(macroPath(pageID));
        file.delete();
        file = new File(videoPath(pageID));
        file.delete();
        file = new File(xmlPath(pageID));
        file.delete();
        pages.remove(position);
        // The shorter list is written back and marked changed so that the next sync sees the
        // deletion.
        StorageUtils.writeText(pages.toString(), photosPath());
        FileSyncManager.updateDateIndex(photosPath());

        // Keeps the position in range: deleting index 2 of 3 pages leaves 2 pages and moves to
        // index 1, and deleting the only page gives -1.
        if (position >= pages.length()) {
            position = pages.length()-1;
        }
        // getItemPosition locates fragments by page id, so pages after the deleted one keep their
        // fragments at their new positions.
        pageAdapter.notifyDataSetChanged();
        pager.setCurrentItem(position);;
        updatePageLabel(position);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful capture with this request code adds the page. On cancel pendingPhotoId
        // is left as it was, and the next takePhoto replaces it.
        if (requestCode == 1111 && resultCode == Activity.RESULT_OK) {
            // The new page is appended at the end, saved to photos.json and then shown as the last
            // page.
            pages.put(pendingPhotoId);
            StorageUtils.writeText(pages.toString(), photosPath());
            FileSyncManager.updateDateIndex(photosPath());
            File file = new File(photoPath(pendingPhotoId));
            Log.d("ASS", "Add page:"+pendingPhotoId+" = "+file.exists());
            pendingPhotoId = null;
            photoMenu.setVisibility(View.GONE);
            pageAdapter.notifyDataSetChanged();
            pager.setCurrentItem(pages.length()-1, false);
            updatePageLabel(pages.length()-1);
        }
    }

    void setStepValue(int value) {
        // Out-of-range values are ignored. The label carries an explicit plus sign for positive
        // steps: 3 shows "+3", 0 shows "0" and -2 shows "-2".
        if (value < -5 || value > 10) {
            return;
        }
        stepValue = value;
        TextView textView = (TextView) stepperView.findViewById(R.id.tell_text_stepper);
        textView.setText("" + (stepValue > 0 ? "+" : "") + stepValue);
    }

    void updatePageLabel(int position) {
        if (toolbar == null) {
            return;
        }
        String label;
        // Labels are one-based: position 1 of 5 pages gives "Page\n2/5", and an empty story gives
        // "Page\n0/0".
        if (pages.length() == 0) {
            label = "Page\n0/"+pages.length();
        }
        else {
            label = "Page\n" + (position + 1) + "/" + pages.length();
        }
        ((TextView) toolbar.findViewById(R.id.tell_label_page1)).setText(label);
        ((TextView) toolbar.findViewById(R.id.tell_label_page2)).setText(label);


        // In the browse toolbar, children after the first Button, apart from the last child, are
        // enabled only when pages exist and dimmed to half opacity otherwise.
        ViewGroup buttons = ((ViewGroup) toolbar.findViewById(R.id.tell_view_toolbar1));
        boolean found = false;
        for (int i=0; i < buttons.getChildCount(); i++) {
            View child = buttons.getChildAt(i);
            // found turns true only after the check, so the first Button itself and anything
            // before it are never changed.
            if (found && i != buttons.getChildCount()-1) {
                child.setAlpha(pages.length() > 0 ? 1.0f : 0.5f);
                child.setEnabled(pages.length() > 0);
            }
            if (child instanceof Button) {
                found = true;
            }
        }
    }

    void saveStory(Runnable runnable) {
        // Menus are closed and any earlier dialog is dismissed, so only one progress dialog exists
        // at a time.
        nextMenu.setVisibility(View.GONE);
        photoMenu.setVisibility(View.GONE);
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("Saving your story...");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // A non-cancelable bar from 0 to 100, handed to FileSyncManager so that it can report
        // progress.
        progressDialog.setCancelable(false);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        progressDialog.show();


        new AsyncTask<String, Void, Void>() {
            // doInBackground delegates here, so the sync of the folder and folderId passed to
            // execute runs off the main thread.
            protected Void syncInBackground(String... params) {
                String folder = params[0];
                String folderId = params[1];
                FileSyncManager sync = new FileSyncManager(getActivity(), folder, folderId);
                sync.progressDialog = progressDialog;
                sync.runSync();
                return null;
            }

            // Runs through onPostExecute on the main thread; the runnable is responsible for
            // dismissing the dialog.
            protected void afterSync(Void response) {
                Log.d("ASS", "Sync done!");
                if (runnable != null) {
                    runnable.run();
                }
            }

            @Override
            protected Void doInBackground(String... params) {
                return syncInBackground(params);
            }

            @Override
            protected void onPostExecute(Void response) {
                afterSync(response);
            }
        }.execute(folder, folderId);
    }
    void goHome() {
        // After the sync, leaving is set before onBackPressed so that handleBackPress returns
        // false and the activity carries out the back navigation.
        saveStory(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                progressDialog = null;
                leaving = true;
                MainActivity.instance.onBackPressed();
            }
        });
    };
    void playAll() {
        // Starts from the first page with chaining on, so onPlaybackFinished walks forward until
        // the last page.
        pager.setCurrentItem(0, false);
        playMode = 1;
        startPlayback();
    }
    void publish() {
        // The upload starts only after the story has synced.
        saveStory(new Runnable() {
            @Override
            public void run() {
                new AsyncTask<Integer, Void, String>() {
                    // Runs on a background thread with storyId. It returns null for status "ok",
                    // otherwise the uploader's error message, or "Error" when the uploader gave
                    // none.
                    protected String publishInBackground(Integer... params) {
                        PhotoUploader uploader = new PhotoUploader();
                        uploader.publishProject(params[0]);
                        if (uploader.status.equals("ok")) {
                            return null;
                        }
                        else if (uploader.errorMessage == null) {
                            return "Error";
                        }
                        else {
                            return uploader.errorMessage;
                        }
                    }

                    // A null result means success and gets the published title and message; any
                    // other result is shown as the error text.
                    protected void showResult(String errorMessage) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(TellFragment.this.getActivity());
                        builder.setPositiveButton(android.R.string.yes, null);
                        builder.setIcon(android.R.drawable.ic_dialog_alert);

                        if (errorMessage == null) {
                            builder.setTitle("Published");
                            builder.setMessage(R.string.video_available);
                        }
                        else {
                            builder.setTitle(R.string.error);
                            builder.setMessage(errorMessage);
                        }
                        builder.show();
                    }

                    @Override
                    protected String doInBackground(Integer... params) {
                        return publishInBackground(params);
                    }

                    @Override
                    protected void onPostExecute(String response) {
                        showResult(response);
                    }
                }.execute(storyId);
                // The save dialog is dismissed as soon as the upload task is started; the result
                // dialog appears later from onPostExecute.
                progressDialog.dismiss();
                progressDialog = null;
            }
        });
    }

    void toggleAddRect() {
        // The old state is read first because resetTools clears the selection, and then both the
        // button and the static edit mode are flipped from it.
        boolean oldValue = addRectButton.isSelected();
        resetTools();
        AnnotationDelegate.editMode = !oldValue;
        addRectButton.setSelected(!oldValue);
    }

    void resetTools() {
        // Assumes the toolbar was bound, since the buttons are used without null checks;
        // setTextMode and toggleMenu return early when there is no toolbar.
        AnnotationDelegate.editMode = false;
        addRectButton.setSelected(false);
        backColorButton.setSelected(false);
        sizeButton.setSelected(false);
        foreColorButton.setSelected(false);
        colorPicker.setVisibility(View.INVISIBLE);
        stepperView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onColorChanged(ColorPicker picker, int color) {
        // The color goes to the background or the text color depending on which color button is
        // selected; with neither selected, or no current page, it is ignored.
        AnnotationDelegate annotation = getCurrentAnnotation();
        if (annotation != null) {
            if (backColorButton.isSelected()) {
                annotation.setBackColor(color);
            }
            else if (foreColorButton.isSelected()) {
                annotation.setForeColor(color);
            }
        }
    }

    public int getPenColor() {
        return colorPicker.getColor();
    }

    public void setPenColor(int color) {
        colorPicker.setColor(color);
    }

    String xmlPath(String id) {
        return PathUtils.resolvePath(folder, id+".xml");
    }

    AnnotationDelegate getCurrentAnnotation() {
        // Returns the delegate of the page the adapter last made primary, pointing its delegate
        // back at this fragment on each call; before any page is primary it returns null.
        PageFragment fragment = (PageFragment) pageAdapter.getCurrentFragment();
        if (fragment == null) {
            return null;
        }
        fragment.annotationView.setDelegate(this);
        return fragment.annotationView;
    }

    // PagerAdapter
    class PageAdapter extends android.support.v13.app.FragmentStatePagerAdapter {
        /**
         * Both fields are updated in setPrimaryItem as the pager settles on a page.
         */
        private Fragment currentFragment;

        private int currentIndex;

        PageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getItemPosition(Object object) {
            String id = ((PageFragment)object).pageId;
            for (int i = 0; i < pages.length(); i++) {
                if (id.equals(pages.optString(i))) {
                    return i;
                }
            }
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            // Builds a fresh page fragment carrying the page's id, photo path and layout path.
            PageFragment fragment = new PageFragment();
            fragment.pageId = pages.optString(position);
            fragment.photoPath = photoPath(pages.optString(position));
            fragment.layoutPath = layoutPath(pages.optString(position));
            return fragment;
        }

        @Override
        public int getCount() {
            return pages.length();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Called by the pager for the page in view, which keeps getCurrentFragment and
            // getCurrentIndex current.
            if (getCurrentFragment() != object) {
                currentFragment = ((Fragment) object);
            }
            currentIndex = position;
            super.setPrimaryItem(container, position, object);
        }

        Fragment getCurrentFragment() {
            return currentFragment;
        }

        public int getCurrentIndex() {
            // -1 signals an empty story; callers such as updatePageLabel and deletePage handle
            // that case.
            if (getCount() == 0) {
                return -1;
            } else {
                return currentIndex;
            }
        }
    }
}
