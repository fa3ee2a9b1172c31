/*
 * Shows a story's spelling words as picture cards. On start it reads a word list from the story's
 * Games folder, choosing EN or ZH as the primary language. It loads one image per word and
 * optional hint lines from the other language, then builds a thumbnail strip once layout is done.
 * showPage ties the strip highlight, the large image, the marked-up word and the audio to one
 * shared index, and thumbnail taps and swipes on the image move that index. onStop empties the
 * lists and the strip, so every onStart reloads from disk; non-teachers hear the word on each page
 * change, while teachers get audio and annotation buttons instead.
 */
package fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import annotation.AnnotationView;

import com.ETLlearning.ETLPlays.R;

import com.beltato.moooplus.MarkupTextView;
import com.beltato.moooplus.Story;
import com.beltato.moooplus.StoryManager;
import com.beltato.moooplus.StorageUtils;
import com.beltato.moooplus.PathUtils;
import com.beltato.moooplus.UserSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SpellFragment extends Fragment {

    /**
     * Implemented by the host activity; onAttach keeps it only when the activity implements it,
     * and the quiz button calls openQuiz through it.
     */
    public interface QuizListener {
        public void openQuiz(Story story);
    }

    /**
     * Held weakly so this reference alone does not keep the activity reachable; onDetach sets it
     * to null.
     */
    private WeakReference<QuizListener> listenerRef;
    /**
     * Set by loadWords to the code of the last word file it read; keeps its previous value,
     * initially empty, when no word file is read.
     */
    String language = "";
    /**
     * Non-empty lines of the primary word file, markup included; index i lines up with plainWords,
     * images and child i of thumbStrip.
     */
    ArrayList<String> words;
    /**
     * Markup-free text of each word, used as the base file name for its image and mp3.
     */
    ArrayList<String> plainWords;
    /**
     * Every line of the other-language file, blank ones included, indexed by file position, while
     * words skips blank lines.
     */
    ArrayList<String> otherLanguageLines;
    ArrayList<Bitmap> images;
    /**
     * X of the last ACTION_DOWN on the large image, compared with the ACTION_UP position to detect
     * a swipe.
     */
    float touchStartX;
    /**
     * Index of the page on screen; playAudio reads it to pick the mp3.
     */
    int pageIndex = 0;
    /**
     * A single border overlay that showPage moves into whichever thumbnail frame is current.
     */
    View highlightView;
    MediaPlayer audioPlayer;
    LinearLayout thumbStrip;
    MarkupTextView spellView;
    ImageView imageView;
    Drawable selectedBackground;
    Drawable transparentBackground;
    AnnotationView annotationView;
    private Story story;

    public SpellFragment() {
    }

    /**
     * Only the title goes into the arguments; onCreate looks the story up again by that title.
     */
    public static SpellFragment newInstance(Story story) {
        SpellFragment fragment = new SpellFragment();
        Bundle args = new Bundle();
        args.putString("story", story.title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Tries <folder>/<storyId>/Games/<source>.jpg, then the same name with .png, and returns null
     * when neither decodes; for source "cat" that is cat.jpg, then cat.png.
     */
    Bitmap loadImage(String source) {

        String path = StorageUtils.resolveStoragePath(this.story.folder + "/" + this.story.storyId + "/Games");
        Bitmap img = BitmapFactory.decodeFile(path + "/" + source + ".jpg");

        if (img == null) {
            img = BitmapFactory.decodeFile(path + "/" + source + ".png");
        }

        return img;
    }

    /**
     * Needs loadWords to have run, because it clears lists that loadWords creates;
     * otherLanguageLines and pageIndex are left as they are.
     */
    void clearContent() {
        words.clear();
        plainWords.clear();
        images.clear();
        thumbStrip.removeAllViews();
        System.gc();
    }

    /**
     * An index past the image list is ignored; otherwise strip child i must already exist, which
     * the runnable posted by loadWords guarantees before it calls showPage(0).
     */
    void showPage(int i) {
        if (i >= images.size()) {
            return;
        }
        pageIndex = i;

        // A view can have only one parent, and addView throws IllegalStateException if the
        // highlight is still attached to the previous frame.
        if (highlightView.getParent() != null) {
            ((ViewGroup) highlightView.getParent()).removeView(highlightView);
        }
        ((ViewGroup) thumbStrip.getChildAt(i)).addView(highlightView);
        // Layout params are set after addView because the frame creates them when the view is
        // added.
        highlightView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        highlightView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

        imageView.setImageBitmap(images.get(i));

        spellView.textColor = Color.WHITE;
        spellView.chineseMode = language.equalsIgnoreCase("ZH");
        String hint = null;
        // The hint is null when the other-language file has no line at this index.
        if (i < otherLanguageLines.size()) {
            hint = otherLanguageLines.get(i);
        }
        spellView.layoutText("[b]" + words.get(i) + "[/b]", hint);

        // Teachers get no automatic playback; they use the audio button instead.
        if (UserSession.getInstance().isCurrentTeacher() == false) {
            playAudio();
        }
    }

    /**
     * Runs in onStart on the calling thread, so file reads and bitmap decoding happen there; only
     * the thumbnail building is posted to the view.
     */
    void loadWords() {

        Log.d("Spell", "Load words");

        // The system metrics describe the whole screen; the text size passed for stripping is 50
        // scaled by height/800, so a 1600 px tall screen gives 100.
        Resources res = Resources.getSystem();
        DisplayMetrics metrics = res.getDisplayMetrics();

        String path = StorageUtils.resolveStoragePath(this.story.folder + "/" + this.story.storyId + "/Games");
        String[] languages = new String[]{"EN", "ZH"};
        String encoding;
        ArrayList<String> lines;

        //Find primary language and load main set

        for (String lang : languages) {

            // Lists are rebuilt on each pass, so a rejected language leaves nothing behind; if no
            // language is accepted, the words kept are those of the last pass, which are empty
            // when its file is missing.
            words = new ArrayList<>();
            plainWords = new ArrayList<>();

            String file = path + "/" + lang + ".txt";
            lines = new ArrayList<>();

            // ZH word files are read as UTF-16, and EN files as UTF-8.
            if (lang.equalsIgnoreCase("ZH")) {
                encoding = "UTF-16";
            } else {
                encoding = "UTF-8";
            }

            File testFile = new File(file);

            if (testFile.exists()) {

                try {
                    FileInputStream fis = new FileInputStream(file);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(fis, encoding));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        lines.add(line);
                        Log.d("SPELL", line);
                    }
                    reader.close();
                    // Set as soon as the file is read, before the image check, so it can name a
                    // language that was later rejected.
                    language = lang;

                    for (String word : lines) {

                        if (word.length() == 0) {
                            continue;
                        }

                        words.add(word);
                        // Parsing the markup into a spannable and taking toString yields the word
                        // without its tags.
                        String plainWord = MarkupTextView.buildSpannable("[b]" + word + "[/b]", Color.WHITE, (50 * metrics.heightPixels) / 800).toString();
                        if (language.equalsIgnoreCase("ZH")) {
                            // The non-greedy pattern drops each bracketed group separately:
                            // "a(b)c(d)" becomes "ac".
                            plainWord = plainWord.replaceAll("\\((.*?)\\)", "");
                        }
                        plainWords.add(plainWord);
                    }
                } catch (Exception e) {
                    Log.d("SPELL", "Exception = " + e.toString());
                }

                // A language is accepted only when it has a word and the image for its first word
                // loads; otherwise the loop moves to the next language.
                if (words.size() > 0 && plainWords.size() > 0) {
                    if (loadImage(plainWords.get(0)) != null) {
                        break;
                    }
                }
            }
        }

        // Recreated on every load; at most one file is read, because the loop breaks after the
        // first existing file whether reading succeeds or fails.
        otherLanguageLines = new ArrayList<>();

        // Load other language as hints

        for (String lang : languages) {

            if (lang.equals(language)) {
                continue;
            }

            String file = path + "/" + lang + ".txt";

            if (lang.equalsIgnoreCase("ZH")) {
                encoding = "UTF-16";
            } else {
                encoding = "UTF-8";
            }

            File testFile = new File(file);

            if (testFile.exists()) {

                try {
                    FileInputStream fis = new FileInputStream(file);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(fis, encoding));
                    String line;

                    while ((line = reader.readLine()) != null) {
                        otherLanguageLines.add(line);
                    }

                    reader.close();
                    break;
                } catch (Exception e) {
                    Log.d("SPELL", "Exception = " + e.toString());
                    break;
                }
            }
        }

        images = new ArrayList<>();

        // Builds one bitmap per plain word so that image indices match word indices.
        for (String src : plainWords) {
            Bitmap img = loadImage(src);
            Log.d("SPELL", "Load image from " + src + ".jpg");
            if (img == null) {
                img = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // a blank card keeps the images in step with the words
            }
            images.add(img);
        }

        // Posting defers the work until thumbStrip has been measured, so getMeasuredWidth is
        // non-zero, and runs it on the UI thread.
        thumbStrip.post(new Runnable() {

            @Override
            public void run() {

                selectedBackground = getActivity().getResources().getDrawable(R.drawable.border_800080_transparent_6dp);
                transparentBackground = new ColorDrawable(0);

                highlightView = new View(getActivity());
                highlightView.setBackgroundResource(R.drawable.border_800080_transparent_6dp);

                LinearLayout.LayoutParams llp;
                ImageView imgv;

                // Each frame is 70% of the strip width with a 4:3 height; a 400 px strip gives
                // 280×210 frames, a top margin of 60 on the first frame, a bottom margin of 60 on
                // the last, and a top margin of 20 on the others.
                for (Bitmap img : images) {
                    FrameLayout frame = new FrameLayout(getActivity());
                    thumbStrip.addView(frame);
                    // The frame has LinearLayout params because addView on the LinearLayout strip
                    // generated them.
                    llp = (LinearLayout.LayoutParams) frame.getLayoutParams();
                    llp.width = (int) (0.7 * thumbStrip.getMeasuredWidth());
                    llp.height = llp.width * 3 / 4;
                    llp.topMargin = 20;
                    // The child count is read just after addView, so it is 1 for the first frame
                    // and images.size() for the last; with a single image both margins apply.
                    if (thumbStrip.getChildCount() == 1) {
                        llp.topMargin = (int) (0.15 * thumbStrip.getMeasuredWidth());
                    }
                    if (thumbStrip.getChildCount() == images.size()) {
                        llp.bottomMargin = (int) (0.15 * thumbStrip.getMeasuredWidth());
                    }
                    Log.d("SPELL", "Width = " + llp.width);
                    frame.setClickable(true);
                    frame.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The index is looked up at click time from the frame's position in
                            // the strip.
                            showPage(thumbStrip.indexOfChild(v));
                        }
                    });
                    imgv = new ImageView(getActivity());
                    imgv.setBackground(transparentBackground);
                    imgv.setScaleType(ImageView.ScaleType.FIT_XY);
                    imgv.setImageBitmap(img);
                    frame.addView(imgv);
                    imgv.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    imgv.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                }

                // Does nothing when there are no images.
                showPage(0);
            }
        });
    }

    /**
     * Any exception during stop, reset or release is swallowed, and the finally block always
     * clears the field, so the next playAudio starts with a fresh player.
     */
    void releaseAudio() {
        try {
            if (audioPlayer != null) {
                Log.d("ASS", "Release audio");
                if (audioPlayer.isPlaying())
                    audioPlayer.stop();
                audioPlayer.reset();
                audioPlayer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            audioPlayer = null;
        }
    }

    /**
     * Releasing first keeps at most one player alive; the file is <plain word>.mp3 in the story's
     * words directory, and when preparation fails the player is released and nothing plays.
     */
    void playAudio() {
        releaseAudio();
        if (pageIndex >= plainWords.size()) {
            return;
        }

        String src = PathUtils.resolvePath(story.getWordsDir(), plainWords.get(pageIndex) + ".mp3");
        if (StorageUtils.fileExists(src)) {
            try {
                audioPlayer = new MediaPlayer();
                audioPlayer.setDataSource(StorageUtils.resolveStoragePath(src));
                // prepare is synchronous, so start only runs once the file is ready.
                audioPlayer.prepare();
                audioPlayer.start();
                Log.d("SPELL", "Load audio from " + src);
            } catch (Exception e) {
                releaseAudio();
            }
        } else {
            Log.d("SPELL", "No audio at " + src);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof QuizListener) {
            listenerRef = new WeakReference<QuizListener>((QuizListener) activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments story stays null, and loadWords and playAudio dereference it.
        if (getArguments() != null) {
            String title = getArguments().getString("story");
            this.story = StoryManager.getInstance().findStoryByTitle(title);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_spell, container, false);
        thumbStrip = (LinearLayout) view.findViewById(R.id.spell_scroll_thumb);
        imageView = (ImageView) view.findViewById(R.id.spell_image_content);

        FrameLayout frame = (FrameLayout) view.findViewById(R.id.spell_view_content);
        spellView = new MarkupTextView(getActivity());
        spellView.baseTextSize = 50;
        frame.addView(spellView);
        spellView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        spellView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        // Taps on the word fall through to the frame, whose listener replays the audio.
        spellView.setClickable(false);

        frame.setClickable(true);
        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserSession.getInstance().isCurrentTeacher() == false) {
                    playAudio();
                }
            }
        });

        imageView.setClickable(true);
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        touchStartX = event.getX();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        float deltaX = event.getX() - touchStartX;
                        // A rightward move of more than 50 px, for example from 100 to 180, shows
                        // the next page; the loop stops below the last child, so the last page
                        // does not advance.
                        if (deltaX > 50f) {
                            Log.d("ASS", "Swipe right");
                            for (int i = 0; i < thumbStrip.getChildCount() - 1; i++) {
                                if (i == pageIndex) {
                                    showPage(i + 1);
                                    break;
                                }
                            }
                        } else if (-deltaX > 50f) {
                            Log.d("ASS", "Swipe left");
                            for (int i = 1; i < thumbStrip.getChildCount(); i++) {
                                if (i == pageIndex) {
                                    showPage(i - 1);
                                    break;
                                }
                            }
                        } else {
                            if (UserSession.getInstance().isCurrentTeacher() == false) {
                                playAudio();
                            }
                            Log.d("ASS", "No swipe");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Returning false leaves the event unconsumed by this listener.
                return false;
            }
        });

        ImageButton quizButton = (ImageButton) view.findViewById(R.id.spell_button_quiz);
        quizButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lists and strip are emptied before the quiz opens.
                clearContent();
                listenerRef.get().openQuiz(story);
            }
        });

        annotationView = (AnnotationView) view.findViewById(R.id.spell_view_annotation);

        // Only teachers get the audio and pen buttons; for other users the annotation layer and
        // the button bar are hidden.
        if (UserSession.getInstance().isCurrentTeacher()) {
            ImageButton audio = (ImageButton) view.findViewById(R.id.spell_button_audio);
            audio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playAudio();
                }
            });
            final ImageButton pen = (ImageButton) view.findViewById(R.id.spell_button_pen);
            pen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    annotationView.toggleAnnotating();
                    // The button's background changes to match whether annotation mode is now on
                    // or off.
                    pen.setBackgroundResource(annotationView.isAnnotating() ? R.drawable.listen_button_mouse : R.drawable.listen_button_pen);
                }
            });
        } else {
            annotationView.setVisibility(View.GONE);
            view.findViewById(R.id.spell_view_buttons).setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        Log.d("ASS", "On destroy view!");
        // onStop runs before onDestroyView, so its use of imageView comes before these fields are
        // cleared.
        thumbStrip = null;
        spellView = null;
        imageView = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listenerRef = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads everything from disk on each start, because onStop cleared it.
        loadWords();
    }

    @Override
    public void onStop() {
        // Lists and thumbnails are emptied first, then the large image's bitmap is dropped, then
        // the player is released.
        clearContent();
        imageView.setImageBitmap(null);
        releaseAudio();
        super.onStop();
    }
}
