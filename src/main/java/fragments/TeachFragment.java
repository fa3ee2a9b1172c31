/*
 * Shows a story's page images in a swiping pager, plays each page's audio, and offers a teach mode
 * where rectangles on a page can be added, recolored, deleted, saved to a local JSON file and
 * uploaded. The page count comes from consecutively numbered jpg files in the story's book
 * directory, and the adapter adds one trailing page that plays a "listen again" sound and jumps
 * back to the first page on tap. The rectangles for every page live in the shared JSONObject
 * `dict` under "rects", each tagged with a 1-based "page" string. A page fragment takes its slice
 * when it is created, and saveLocal merges the current page's blocks back into `dict`. onStart
 * must run loadLocalDict before building the adapter, so that pages read the newer of the online
 * and local dictionaries.
 */
package fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import annotation.AnnotationLayer;
import annotation.AnnotationView;
import annotation.CustomPager;
import annotation.Toolbar;

import com.ETLlearning.ETLPlays.R;

import com.beltato.moooplus.HttpHelper;
import com.beltato.moooplus.PathUtils;
import com.beltato.moooplus.StorageUtils;
import com.beltato.moooplus.Story;
import com.beltato.moooplus.StoryManager;
import com.beltato.moooplus.UserSession;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

import norvibex.ColorPicker;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the back-press handler without consuming the press, and as the color picker's listener
 * so picked colors reach the current page.
 */
public class TeachFragment extends Fragment implements BackPressHandler, ColorPicker.OnColorChangedListener {
    PageAdapter pageAdapter;
    CustomPager pager;
    AnnotationView annotationView;
    View toolbar;

    // Control buttons
    Button penButton;
    Button rectButton;
    Button colorButton;
    /**
     * Shown and hidden by toggleColorPicker and hidden again by resetAnnotationState.
     */
    ColorPicker colorPicker;

    Story story;
    /**
     * Number of consecutive page images starting at 0.jpg; the adapter shows one more page than
     * this.
     */
    int pageCount;

    MediaPlayer mediaPlayer;
    /**
     * Path of the page audio now playing, so playPage can skip restarting it; null while
     * listen_again plays or after a missing file.
     */
    String currentAudioPath;

    public TeachFragment() {
        // Required empty public constructor
    }

    /**
     * Only the title goes into the arguments; onCreate looks the story up again by that title
     * through StoryManager.
     */
    public static TeachFragment newInstance(Story story) {
        TeachFragment fragment = new TeachFragment();
        Bundle args = new Bundle();
        args.putString("story", story.title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Assigned in onStart and used by getLocalDictPath, so it is null before the first onStart.
     */
    String teachDir;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Not assigned in this class; it names the local dictionary file and forms part of the upload
     * URL.
     */
    public int storyId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, story stays null and pageCount stays 0, so this fragment must be
        // created through newInstance.
        if (getArguments() != null) {
            // Load story
            story = StoryManager.getInstance().findStoryByTitle(getArguments().getString("story"));

            // Count pages
            String imageDir = StorageUtils.resolveStoragePath(story.resolvePath("book"));
            // Stops at the first missing index: with 0.jpg, 1.jpg and 2.jpg but no 3.jpg,
            // pageCount is 3, and a gap at 1.jpg gives 1 even if later files exist.
            for (pageCount = 0;; ++pageCount) {
                String path = String.format("%s/%d.jpg", imageDir, pageCount);
                Log.d("YAY", "Check file at " +  path);
                if (!new File(path).exists()) break;
            }
            Log.d("YAY", "Set page count = " + pageCount);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_teach, container, false);

        pager = (CustomPager) rootView.findViewById(R.id.pager);
        annotationView = (AnnotationView) rootView.findViewById(R.id.teach_view_annotation);
        toolbar = rootView.findViewById(R.id.teach_view_toolbar);
        Button audioButton = (Button) rootView.findViewById(R.id.teach_button_audio);
        penButton = (Button) rootView.findViewById(R.id.teach_button_pen);
        Button editButton = (Button) rootView.findViewById(R.id.teach_button_edit);
        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only acts when nothing is playing; clearing currentAudioPath keeps playPage from
                // returning early on the same page, so it is replayed.
                if (isAudioStopped()) {
                    currentAudioPath = null;
                    playPage(pager.getCurrentItem());
                }
            }
        });
        penButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("ASS", "LEL");
                annotationView.toggleAnnotating();
                // The button shows the mouse icon while annotating is on and the pen icon
                // otherwise.
                penButton.setBackgroundResource(annotationView.isAnnotating()? R.drawable.listen_button_mouse : R.drawable.listen_button_pen);
            }
        });
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTeachMode(true);
            }
        });

        // Toolbar 2

        rectButton = (Button) rootView.findViewById(R.id.teach_button_rect);
        rectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleRectMode();
            }
        });
        ((Button) rootView.findViewById(R.id.teach_button_save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { saveOnline(); }
        });
        ((Button) rootView.findViewById(R.id.teach_button_exit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { getActivity().onBackPressed(); }
        });
        ((Button) rootView.findViewById(R.id.teach_button_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves teach mode and uploads only if saveLocal marked the dictionary as changed
                // since the last successful upload.
                setTeachMode(false);
                if (unsaved)
                    saveOnline();
            }
        });
        colorButton = (Button) rootView.findViewById(R.id.teach_button_color);
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { toggleColorPicker(); }
        });
        ((Button) rootView.findViewById(R.id.teach_button_delete)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Null on the trailing page, which has no annotation layer.
                AnnotationLayer pageView = getCurrentAnnotationView();
                if (pageView != null)
                    pageView.removeSelected();
            }
        });
        colorPicker = (ColorPicker) rootView.findViewById(R.id.teach_view_colorpicker);
        // The picker reports changes through onColorChanged.
        colorPicker.setDelegate(this);

        return rootView;
    }

    public void setPickerColor(int color) {
        colorPicker.setColor(color);
    }

    public int getPickerColor() {
        return colorPicker.getColor();
    }

    /**
     * Pages are stored 1-based as strings, so pageIndex 0 matches "page":"1". A JSON error, such
     * as a null dict, no "rects" key or one entry without "page", discards the whole result and
     * returns an empty array.
     */
    public JSONArray getRectsForPage(int pageIndex) {
        try {
            JSONArray rects = new JSONArray();
            JSONArray arr = dict.getJSONArray("rects");
            for (int i = 0; i < arr.length(); ++i) {
                JSONObject obj = arr.getJSONObject(i);
                if (obj.getString("page").equals("" + (pageIndex + 1)))
                    rects.put(obj);
            }
            return rects;
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * The inverse filter, used by saveLocal to keep every other page's rectangles; optString keeps
     * entries without "page" instead of aborting the loop.
     */
    JSONArray getRectsExcludingPage(int pageIndex) {
        try {
            JSONArray rects = new JSONArray();
            JSONArray arr = dict.getJSONArray("rects");
            for (int i = 0; i < arr.length(); ++i) {
                JSONObject obj = arr.getJSONObject(i);
                if (!obj.optString("page", "").equals("" + (pageIndex + 1)))
                    rects.put(obj);
            }
            return rects;
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Its fields are filled in directly by PageAdapter.getItem before it is shown; a null
     * imagePath marks the trailing page.
     */
    public static class PageFragment extends Fragment {
        String imagePath;
        JSONArray rects;
        AnnotationLayer pageView;
        View.OnClickListener clickListener;
        int pageIndex;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout layout = new FrameLayout(container.getContext());
            ImageView imageView = new ImageView(container.getContext());
            layout.addView(imageView);
            // The layout params come from FrameLayout.addView, so the cast to
            // FrameLayout.LayoutParams holds.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imageView.getLayoutParams();
            params.width = FrameLayout.LayoutParams.MATCH_PARENT;
            params.height = FrameLayout.LayoutParams.MATCH_PARENT;
            if (imagePath != null) {
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                final int width = bitmap.getWidth();
                final int height = bitmap.getHeight();
                imageView.setImageBitmap(bitmap);

                // Initialize page view
                pageView = new AnnotationLayer(container.getContext());
                layout.addView(pageView);
                params = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                params.width = FrameLayout.LayoutParams.MATCH_PARENT;
                params.height = FrameLayout.LayoutParams.MATCH_PARENT;
                // The layer gets the array built by getRectsForPage; saveLocal later reads this
                // layer's blocks back into dict.
                pageView.blocks = rects;
                pageView.page = pageIndex;
                // Deferred until after layout so the layer can fit itself to the bitmap's pixel
                // size before drawing the blocks.
                pageView.post(new Runnable() {
                    @Override
                    public void run() {
                        pageView.fitContent(width, height);
                        pageView.loadBlocks();
                    }
                });
            } else {
                // Trailing page: the image is made clickable so the adapter's listener can return
                // the pager to page 0.
                imageView.setImageResource(R.drawable.listen_image_again);
                imageView.setClickable(true);
            }
            imageView.setOnClickListener(clickListener);
            return layout;
        }
    }

    /**
     * Builds <book dir>/<index>.mp3, for example ".../2.mp3" for index 2. The same path as the
     * current one returns at once, and every other case first releases any previous player so only
     * one sound plays.
     */
    void playPage(int pageIndex) {
        // Compose path to this page
        String audioDir = StorageUtils.resolveStoragePath(story.resolvePath("book"));
        String audioPath = String.format("%s/%d.mp3", audioDir, pageIndex);

        if (audioPath.equals(currentAudioPath)) {
            return;
        }

        // Stop playing previous audio
        releaseAudio();

        // The trailing page's index equals pageCount: with 3 pages it is index 3, and it plays the
        // bundled listen_again sound.
        if (pageIndex == pageCount) {
            currentAudioPath = null;
            try {
                // MediaPlayer.create returns an already prepared player or null; a null result
                // makes start throw, and the catch releases it.
                mediaPlayer = MediaPlayer.create(getActivity(), R.raw.listen_again);
                mediaPlayer.start();
                Log.d("ASS", "Play listen_again");
            } catch (Exception e) {
                releaseAudio();
                return;
            }
        } else {
            // Check if file exists first
            if (!new File(audioPath).exists()) {
                // A missing page audio file just leaves silence.
                releaseAudio();
                currentAudioPath = null;
                return;
            }

            currentAudioPath = audioPath;

            // Start the mediaplayer
            try {
                // Open media file
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(audioPath);
                // After a page finishes, ding2 follows one second later, but only if nothing else
                // started meanwhile and the fragment is still resumed.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        releaseAudio();

                        // Play ding2
                        Handler h = new Handler();
                        h.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isAudioStopped() && isResumed()) {
                                    try {
                                        mediaPlayer = MediaPlayer.create(getActivity(), R.raw.ding2);
                                        mediaPlayer.start();
                                        Log.d("ASS", "Play ding2");
                                    } catch (Exception e) {
                                        releaseAudio();
                                    }
                                }
                            }
                        }, 1000);
                    }
                });
                // Prepares synchronously before start; a failure in setDataSource, prepare or
                // start releases the player.
                mediaPlayer.prepare();
                mediaPlayer.start();
                Log.d("ASS", "Play " + audioPath);
            } catch (Exception e) {
                releaseAudio();
                return;
            }
        }
    }

    /**
     * The state adapter creates a fresh PageFragment for each position, reading its rectangles
     * from dict at that moment, so pages built after saveLocal see the merged data.
     */
    private class PageAdapter extends android.support.v13.app.FragmentStatePagerAdapter {
        private Fragment currentFragment;

        public PageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            PageFragment pageFragment = new PageFragment();
            String imageDir = StorageUtils.resolveStoragePath(story.resolvePath("book"));
            // The index is set for every position, including the trailing page.
            pageFragment.pageIndex = position;
            if (position < pageCount) {
                pageFragment.imagePath = String.format("%s/%d.jpg", imageDir, position);
                pageFragment.clickListener = null;
                pageFragment.rects = getRectsForPage(position);
            } else {
                pageFragment.imagePath = null;
                pageFragment.clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pager.setCurrentItem(0);
                    }
                };
            }
            return pageFragment;
        }

        @Override
        public int getCount() {
            // The extra position is the trailing "listen again" page.
            return pageCount+1;
        }

        // Remembers the fragment of the currently shown page
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Remembers the visible page's fragment; getCurrentAnnotationView depends on it.
            if (getPrimaryFragment() != object) {
                currentFragment = (Fragment) object;
            }
            super.setPrimaryItem(container, position, object);
        }

        public Fragment getPrimaryFragment() {
            return currentFragment;
        }
    }

    @Override
    public boolean handleBackPress() {
        return false;
    }

    @Override
    public void pause() {

    }

    boolean isAudioStopped() {
        return mediaPlayer == null || !mediaPlayer.isPlaying();
    }

    /**
     * Stops, resets and releases the player. The finally block nulls the field even if a call
     * throws, so isAudioStopped then reports true and the next sound gets a new player.
     */
    void releaseAudio() {
        try {
            if (mediaPlayer != null) {
                Log.d("ASS", "Release audio");
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.reset();
                mediaPlayer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mediaPlayer = null;
        }
    }

    /**
     * The order matters: teachDir must be set before loadLocalDict builds the file path, and the
     * adapter is created after loading so its pages read the chosen dict. A new adapter is set on
     * every start, and the fragment returns to listen mode.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Create storage path if not exists
        teachDir = StorageUtils.resolveStoragePath("Teach");
        File dir = new File(teachDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // Dock toolbar
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
                // Centers the toolbar horizontally: a parent 1000 wide and a toolbar 400 wide give
                // a left margin of 300.
                params.leftMargin = (((View) toolbar.getParent()).getMeasuredWidth() - toolbar.getMeasuredWidth()) / 2;
                params.topMargin = 0;
                toolbar.setLayoutParams(params);
                ((Toolbar)toolbar).dock();
            }
        });

        loadLocalDict();

        pageAdapter = new PageAdapter(getChildFragmentManager());
        pager.setAdapter(pageAdapter);
        setTeachMode(false);
    }

    /**
     * Teach mode selects the second toolbar, turns annotating off, enables touches on every
     * AnnotationLayer through the static flag, and disables pager swiping so drags reach the
     * layer. It also dims the current page with 192-alpha black, which is cleared back to
     * transparent when teach mode ends.
     */
    void setTeachMode(boolean teach) {
        // Select toolbar
        ((Toolbar) toolbar).setToolbar(teach? R.id.teach_view_toolbar2 : R.id.teach_view_toolbar1);

        // Stop annotating
        if (annotationView.isAnnotating()) {
            annotationView.toggleAnnotating();
        }
        penButton.setBackgroundResource(annotationView.isAnnotating()? R.drawable.listen_button_mouse : R.drawable.listen_button_pen);

        // Update UI for current annotation view
        AnnotationLayer.touchEnabled = teach;
        pager.setTouchEnabled(!teach);
        if (getCurrentAnnotationView() != null) {
            getCurrentAnnotationView().setBackgroundColor(teach? Color.argb(192, 0, 0, 0) : Color.TRANSPARENT);
            getCurrentAnnotationView().refreshBlocks();
        }
        resetAnnotationState();
    }

    /**
     * A missing or unparseable "modified" in dict counts as the epoch, so any local file with a
     * parseable timestamp wins; otherwise the local copy replaces dict only when it is strictly
     * newer, and equal times keep dict.
     */
    void loadLocalDict() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date modifiedTime;
        try {
            modifiedTime = sdf.parse(dict.getString("modified"));
        } catch (Exception e) {
            modifiedTime = new Date(0);
        }

        // Load local file
        File file = new File(getLocalDictPath());
        if (!file.exists()) {
            Log.d("ASS", "No local dict!");
            return;
        }
        try {
            FileInputStream stream = new FileInputStream(getLocalDictPath());

            // Read the file
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line + "\n");
            }
            reader.close();

            // A local file without a parseable "modified" throws here and leaves dict unchanged.
            JSONObject localDict = new JSONObject(builder.toString());
            if (sdf.parse(localDict.getString("modified")).after(modifiedTime)) {
                Log.d("ASS", "Keep local dict!");
                dict = localDict;
            } else {
                Log.d("ASS", "Keep online dict!");
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves the file "<userName> - <storyId>.json" inside the Teach directory, one per user and
     * story.
     */
    String getLocalDictPath() {
        return PathUtils.resolvePath(teachDir, UserSession.getInstance().userName + " - " + storyId + ".json");
    }

    /**
     * Set by saveLocal, cleared after a confirmed upload, and read by the teach toolbar's back
     * button.
     */
    boolean unsaved = false;
    /**
     * Stamps dict with the current UTC time, replaces the current page's rectangles with the
     * layer's blocks, then overwrites the local file. On the trailing page the layer is null: the
     * timestamp is still updated, the rects and unsaved stay as they were, and the file is still
     * written.
     */
    public void saveLocal() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Insert the annotation components
        try {
            dict.put("modified", sdf.format(new Date()));
            JSONArray currentBlocks = getCurrentAnnotationView().blocks;
            // The layer keeps a 0-based page; for page 0, entries tagged "1" are dropped and the
            // layer's blocks appended, and getRectsForPage only finds them again if they carry
            // that 1-based "page" field.
            JSONArray newRects = getRectsExcludingPage(getCurrentAnnotationView().page);
            for (int i = 0; i < currentBlocks.length(); ++i) {
                newRects.put(currentBlocks.getJSONObject(i));
            }
            dict.put("rects", newRects);
            Log.d("ASS", "Saving " + dict.toString());
            unsaved = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Save to file
        try {
            // Update local dict
            File file = new File(getLocalDictPath());

            // Write file
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            writer.write(dict.toString());
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the whole dict as the form field "data" to the story's teach endpoint with the
     * session's auth headers on a background thread, then reports the outcome in a dialog on the
     * UI thread.
     */
    void saveOnline() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    Hashtable<String, String> hashtable = new Hashtable<String, String>();
                    hashtable.put("data", dict.toString());
                    return HttpHelper.postForm(StorageUtils.serverUrl + "/api/v3/stories/" + storyId + "/teach", hashtable, UserSession.authHeaders());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String s) {
                if (getActivity() == null) {
                    return; // the screen was left before the upload finished
                }
                // Display AlertDialog
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setTitle("Saved")
                        .setMessage("Your progress has been saved.")
                        .setPositiveButton(android.R.string.ok, null)
                        .setIcon(android.R.drawable.ic_dialog_alert);
                // Cleared up front and set again when the reply is not "ok" or cannot be parsed; a
                // null reply from a failed request also lands in the catch.
                unsaved = false;

                // Parse the result
                try {
                    JSONObject result = new JSONObject(s);
                    // The status is compared case-insensitively, and the server's "error" text is
                    // shown when present.
                    if (!result.getString("status").equalsIgnoreCase("ok")) {
                        builder.setTitle(R.string.error);
                        builder.setMessage(result.optString("error", "Save failed."));
                        unsaved = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    builder.setTitle(R.string.error);
                    builder.setMessage("Save failed.");
                    unsaved = true;
                }

                builder.show();
            }
        }.execute();
    }

    /**
     * Clears the static tap-to-add flag shared by all layers, deselects both tool buttons and
     * hides the picker, so the toggles leave at most one tool active.
     */
    void resetAnnotationState() {
        AnnotationLayer.addOnTapEnabled = false;
        rectButton.setSelected(false);
        colorButton.setSelected(false);
        colorPicker.setVisibility(View.INVISIBLE);
    }

    /**
     * Also re-registers this fragment as the layer's delegate each time it is fetched.
     */
    AnnotationLayer getCurrentAnnotationView() {
        PageFragment fragment = (PageFragment) pageAdapter.getPrimaryFragment();
        // The trailing "listen again" page has no annotation layer
        if (fragment == null || fragment.pageView == null) return null;
        fragment.pageView.setDelegate(this);
        return fragment.pageView;
    }

    void toggleColorPicker() {
        // Read before resetAnnotationState deselects the button; otherwise the picker could never
        // be shown.
        boolean  visible = !colorButton.isSelected();
        resetAnnotationState();

        // Show colorPicker
        colorPicker.setVisibility(visible? View.VISIBLE : View.INVISIBLE);
        colorButton.setSelected(visible);

        // Reposition colorPicker
        if (visible) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) colorPicker.getLayoutParams();
            // Horizontal toolbar: the picker is centered across it and placed below it when its
            // center is in the upper half; a view 1000 high with the toolbar top at 100 and height
            // 80 gives a center of 140, so the picker goes at the bottom edge, 180.
            if (toolbar.getWidth() > toolbar.getHeight()) {
                params.leftMargin = toolbar.getLeft() + (toolbar.getWidth() - colorPicker.getWidth()) / 2;
                params.topMargin = toolbar.getTop() + toolbar.getHeight() / 2 < getView().getHeight() / 2? toolbar.getBottom() : toolbar.getTop() - colorPicker.getHeight();
            } else {
                params.topMargin = toolbar.getTop() + (toolbar.getHeight() - colorPicker.getHeight()) / 2;
                // Vertical toolbar: the picker is centered along it and placed to the right when
                // the toolbar is in the left half, otherwise to its left.
                params.leftMargin = toolbar.getLeft() + toolbar.getWidth() / 2 < getView().getWidth() / 2? toolbar.getRight() : toolbar.getLeft() - colorPicker.getWidth();
            }
            colorPicker.setLayoutParams(params);
        }
    }

    void toggleRectMode() {
        // Read before the reset clears it, so a second tap turns rectangle mode off.
        boolean enabled = rectButton.isSelected();
        resetAnnotationState();
        AnnotationLayer.addOnTapEnabled = !enabled;
        rectButton.setSelected(!enabled);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStop() {
        // Releases the player so no sound keeps playing after the screen is left.
        releaseAudio();
        super.onStop();
    }

    /**
     * Holds "modified" and "rects"; loadLocalDict may replace it, and saveLocal and saveOnline
     * read it.
     */
    public JSONObject dict;

    @Override
    public void onColorChanged(ColorPicker colorPicker, int color) {
        // Ignored on the trailing page, which has no layer.
        AnnotationLayer pageView = getCurrentAnnotationView();
        if (pageView != null)
            pageView.setColor(color);
    }
}
