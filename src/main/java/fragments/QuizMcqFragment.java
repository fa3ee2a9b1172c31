/*
 * Runs a multiple-choice word quiz for one story. Words are read from a language file in the
 * story's Games folder and shuffled. Each word's picture and audio are shown with three answer
 * buttons: the word itself and two distractors. A correct answer earns the value of the first
 * remaining life button and lifts a rocket one step, and a wrong one hides a life. Control runs
 * onStart, then reset, then nextQuestion; answer taps go to checkAnswer, the next button goes back
 * to nextQuestion, and moving past the last question calls showResult. showResult launches or
 * drops the rocket and saves a per-story hi-score. questionIndex, score, questionList and the
 * rocket's translation are shared across these methods.
 */
package fragments;

import android.animation.Animator;
import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ETLlearning.ETLPlays.R;
import com.beltato.moooplus.MarkupTextView;
import com.beltato.moooplus.PathUtils;
import com.beltato.moooplus.StorageUtils;
import com.beltato.moooplus.Story;
import com.beltato.moooplus.StoryManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class QuizMcqFragment extends Fragment {

    /**
     * Looked up by title in onCreate; stays null when the fragment has no arguments.
     */
    private Story story;

    /* UI */
    View bgView1, bgView2;
    ImageView contentImage;
    ImageButton nextButton;
    TextView progressLabel, hiScoreLabel, newHiScoreLabel, scoreLabel, scoreValueLabel;
    ArrayList<Button> lifeViews;
    ArrayList<View> bgViews1, bgViews2;
    ArrayList<Button> answerButtons;
    ArrayList<ImageView> checkImages;
    ImageView starImage, rocketImage, waveImage, fumeImage, flagImage;

    /**
     * Maps a word to its preferred distractors, read from mcq.txt; it is an empty map when that
     * file is absent.
     */
    HashMap<String, String[]> mcqOptions;

    /**
     * Words read by loadSpellWords; every entry becomes one question in each run.
     */
    ArrayList<String> spellWords = new ArrayList<>();
    /**
     * Shuffled copy of spellWords, rebuilt on each reset; questionIndex indexes into it.
     */
    ArrayList<String> questionList;
    /**
     * Set to "ZH" or "EN" by loadSpellWords; wordCount counts characters for ZH and
     * space-separated tokens otherwise.
     */
    String language;

    /**
     * Starts at 1024 and is replaced by the measured root height after layout; every rocket
     * distance is derived from it.
     */
    float sceneHeight;

    /* UI state */
    MediaPlayer bgmPlayer, audioPlayer;
    /**
     * Held at -1 after reset so that the first increment in nextQuestion selects entry 0.
     */
    int questionIndex;
    int score, hiScore;

    SoundPool soundPool;
    int buzzerSoundId, dingSoundId, dropSoundId, poofSoundId, rocketSoundId;
    /**
     * Id of the looping rocket sound stream, kept so the loop can later be paused or stopped.
     */
    int rocketStreamId;

    /**
     * Kept so reset can restore the rocket after a failed run has swapped its image for rocket4.
     */
    Drawable rocketDrawable;

    public QuizMcqFragment() {
        sceneHeight = 1024;
        language = "";
    }

    /**
     * Only the title is stored; onCreate resolves the Story from it through StoryManager, so the
     * title has to identify the story.
     */
    public static QuizMcqFragment newInstance(Story story) {
        QuizMcqFragment fragment = new QuizMcqFragment();
        Bundle args = new Bundle();
        args.putString("story", story.title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Tries word.jpg first, then word.png, in the story's Games folder, and returns null when
     * neither decodes.
     */
    Bitmap loadImage(String word)
    {
        String gamesDir = StorageUtils.resolveStoragePath(story.folder + "/" + story.storyId + "/Games");
        String filePath = gamesDir + "/" + word + ".jpg";

        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        if (bitmap == null) {
            filePath = gamesDir + "/" + word + ".png";
            bitmap = BitmapFactory.decodeFile(filePath);
        }

        return bitmap;
    }

    /**
     * Falls through three tiers of candidates, each excluding words already offered. The first
     * tier is the mcq.txt options for the word. The second is quiz words with the same wordCount.
     * The third is any remaining quiz word. For example, "red ball" with no mcq entry draws from
     * other two-word questions first.
     */
    String pickDistractor(String leaveEmOut, ArrayList<String> otherWordInQuiz) {
        ArrayList<String> candidateList = new ArrayList<>();

        if (mcqOptions != null && mcqOptions.containsKey(leaveEmOut)) {
            for (String opt : mcqOptions.get(leaveEmOut)) {
                // An option that is already on another button is skipped so that no two buttons
                // show the same text.
                if (otherWordInQuiz.contains(opt))
                    continue;

                candidateList.add(opt);
            }
        }

        // Runs only when mcq.txt gave no usable option for this word.
        if (candidateList.size() == 0) {
            int length = wordCount(leaveEmOut);
            for (String word : questionList) {
                if (otherWordInQuiz.contains(word))
                    continue;

                if (wordCount(word) != length)
                    continue;

                candidateList.add(word);
            }
        }

        // Last resort, used when no word of equal length is left.
        if (candidateList.size() == 0) {
            for (String word : questionList) {
                if (otherWordInQuiz.contains(word))
                    continue;

                candidateList.add(word);
            }
        }

        // Picks uniformly at random; it returns null when every word is already used, such as in a
        // one-word quiz, and nextQuestion then disables that button.
        return candidateList.size() == 0 ? null : candidateList.get((int) (Math.random() * candidateList.size()));
    }

    /**
     * Tries ZH (read as UTF-16), then EN (UTF-8). The loop stops at the first language whose first
     * word has an image. Otherwise the list from the last file that exists stays loaded, with
     * language set to match it.
     */
    void loadSpellWords()
    {
        String[] languages = {"ZH", "EN"};
        for (String lang : languages) {
            String encoding = lang.equalsIgnoreCase("ZH") ? "UTF-16" : "UTF-8";

            String gamesDir = StorageUtils.resolveStoragePath(story.folder + "/" + story.storyId + "/Games");
            String filePath = gamesDir + "/" + lang + ".txt";
            if (!new File(filePath).exists())
                continue;

            try {
                language = lang;

                // A fresh list per file, so words from a rejected language are not mixed with the
                // next one.
                spellWords = new ArrayList<>();

                FileInputStream fis = new FileInputStream(filePath);
                BufferedReader br   = new BufferedReader(new InputStreamReader(fis, encoding));
                String line         = br.readLine();
                while (line != null) {
                    if (line.length() == 0) {
                        line = br.readLine();
                        continue;
                    }

                    // Only the plain text of the markup is kept. For ZH, the non-greedy regex
                    // removes each parenthesised part, so "ab(cd)" becomes "ab".
                    Spannable span = MarkupTextView.buildSpannable(line, Color.WHITE, 50);
                    if (language.equalsIgnoreCase("ZH"))
                        spellWords.add(span.toString().replaceAll("\\((.*?)\\)", ""));
                    else
                        spellWords.add(span.toString());

                    Log.d("SPELL", line);
                    line        = br.readLine();
                }
                br.close();
            }
            catch (Exception e) {
                Log.d("SPELL", "Exception = " + e.toString());
            }

            // Finding an image for the first word shows the Games folder matches this language;
            // without one, the next language is tried.
            if (spellWords.size() > 0) {
                if (loadImage(spellWords.get(0)) != null) {
                    break;
                }
            }
        }
    }

    /**
     * A negative dist moves the rocket up: the flame animation and a forever-looping rocket sound
     * start, and the move lasts 3.5 s. A positive dist drops it: the sound pauses, the fume plays,
     * and the move waits 3 s and then lasts 0.5 s. A dist of zero changes no sound. When failure
     * is true, the end of the move swaps in the rocket4 image and starts the wave.
     */
    void animateRocket(float dist, boolean failure)
    {
        float duration = 3.5f, delay = 0;
        if (dist < 0) {
            try {
                ((AnimationDrawable) rocketImage.getDrawable()).start();
                // The previous stream is stopped first, so that only one rocket loop plays at a
                // time; a loop value of -1 means endless.
                soundPool.stop(rocketStreamId);
                rocketStreamId = soundPool.play(rocketSoundId, 1, 1, 1, -1, 1);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (dist > 0) {
            // Paused rather than stopped; later calls only pause this stream or stop it before
            // starting a new one.
            soundPool.pause(rocketStreamId);
            ((AnimationDrawable) rocketImage.getDrawable()).stop();
            ((AnimationDrawable) rocketImage.getDrawable()).selectDrawable(0);
            duration = 0.5f;
            delay = 3;

            // Aligns the fume with the rocket's current height before the fall begins.
            fumeImage.setTranslationY(rocketImage.getTranslationY());
            fumeImage.setAlpha(255);
            ((AnimationDrawable) fumeImage.getDrawable()).stop();
            ((AnimationDrawable) fumeImage.getDrawable()).selectDrawable(0);
            ((AnimationDrawable) fumeImage.getDrawable()).start();

            soundPool.play(poofSoundId, 1, 1, 1, 0, 1);
            // The drop sound is timed to land near the end of the 3 s delay plus the 0.5 s fall.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // onDestroy may release the pool before the 2.4 s delay runs out.
                    if (soundPool != null)
                        soundPool.play(dropSoundId, 1, 1, 1, 0, 1);
                }
            }, 2400);
        }

        rocketImage.animate().translationYBy(dist).setDuration((long)(duration * 1000)).setStartDelay((long)(delay * 1000)).setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) {
                // The fragment may have lost its activity by the time the animation ends, and
                // resources could not be read then.
                if (getActivity() == null) {
                    return;
                }

                if (failure) {
                    rocketImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.quiz_image_rocket4));
                    waveImage.setAlpha(255);
                    ((AnimationDrawable) waveImage.getDrawable()).start();
                }
            }
        });
    }

    /**
     * Marks the tapped button's check image as thumb or scratch, updates score or lives, and moves
     * the rocket. Returns whether the tapped text matched the current word.
     */
    boolean checkAnswer(int index)
    {
        // Compared ignoring case against questionList at questionIndex.
        String answer      = answerButtons.get(index).getText().toString();
        String word         = questionList.get(questionIndex);
        ImageView imageView = checkImages.get(index);
        imageView.setVisibility(View.VISIBLE);

        boolean result;
        if (answer.equalsIgnoreCase(word)) {
            result = true;
            imageView.setImageResource(R.drawable.quiz_image_thumb);

            soundPool.play(dingSoundId, 1, 1, 1, 0, 1);

            /* Calculate score */
            int lifeValue = 0;
            // Lives are hidden from the front, so the first visible button's text is the value the
            // current attempt is worth. parseInt throws if that text is not an integer.
            for (Button button : lifeViews) {
                if (button.getVisibility() == View.VISIBLE) {
                    lifeValue = Integer.parseInt(button.getText().toString());
                    break;
                }
            }
            // setScore repeats the assignment and refreshes both score labels.
            score += lifeValue;
            setScore(score);

            /* Show next button */
            ((ViewGroup) nextButton.getParent()).setVisibility(View.VISIBLE);
            ((AnimationDrawable) nextButton.getDrawable()).start();
        }
        else {
            result = false;
            imageView.setImageResource(R.drawable.quiz_image_scratch);

            soundPool.play(buzzerSoundId, 1, 1, 1, 0, 1);

            /* Reduce life */
            for (Button button : lifeViews) {
                // Hides exactly one life per wrong answer, always the first one still visible.
                if (button.getVisibility() == View.VISIBLE) {
                    button.setVisibility(View.INVISIBLE);
                    break;
                }
            }

            // Once the last life is hidden the question is lost, so the next button appears even
            // though no points were earned.
            if (lifeViews.get(lifeViews.size() - 1).getVisibility() != View.VISIBLE) {
                /* Show next button */
                ((ViewGroup) nextButton.getParent()).setVisibility(View.VISIBLE);
                ((AnimationDrawable) nextButton.getDrawable()).start();
            }
        }

        float dist;
        // One step is half the scene split over the question count. For example, with sceneHeight
        // 1024 and 8 questions a step is -64, and 8 correct answers reach -512.
        if (result == true) {
            /* Make rocket move 1 floor up */
            dist = -(sceneHeight / 2) / questionList.size();
        }
        else {
            /* Keep rocket in place */
            dist = 0;
        }
        // A wrong answer still calls this with 0, which leaves the rocket where it is.
        animateRocket(dist, false);

        return result;
    }

    /**
     * ZH counts characters; other languages count tokens split on single spaces, so "big red ball"
     * gives 3.
     */
    int wordCount(String line) {
        if (language.equalsIgnoreCase("ZH"))
            return line.length();

        String[] words = line.split(" ");
        return words.length;
    }

    /**
     * Each non-empty line reads "word=opt1,opt2" in the platform default charset. Lines without
     * '=' are ignored, and anything after a second '=' is dropped. A later line with the same word
     * replaces an earlier one.
     */
    void loadMcqOptions()
    {
        mcqOptions = new HashMap<>();

        String gamesDir = StorageUtils.resolveStoragePath(story.folder + "/" + story.storyId + "/Games");
        String filePath = PathUtils.resolvePath(gamesDir, "mcq.txt");
        if (!new File(filePath).exists())
            return;

        try {
            FileInputStream fis = new FileInputStream(filePath);
            BufferedReader br   = new BufferedReader(new InputStreamReader(fis));
            String line         = br.readLine();
            while (line != null) {
                if (line.length() == 0) {
                    line = br.readLine();
                    continue;
                }

                // For example, "cat=dog,cow" maps "cat" to ["dog", "cow"].
                String[] components = line.split("=");
                if (components.length >= 2)
                    mcqOptions.put(components[0], components[1].split(","));

                line = br.readLine();
            }
            br.close();
        }
        catch (Exception e) {
            Log.d("SPELL", "Exception = " + e.toString());
        }
    }

    void setScore(int value)
    {
        score           = value;

        // The singular string is used for 0 as well as for 1.
        int msgId       = value <= 1 ? R.string.n_point : R.string.n_points;
        scoreLabel.setText(getString(msgId, value));
        scoreValueLabel.setText(String.valueOf(value));
    }

    /**
     * Restores the start screen, reshuffles the questions, resets the rocket, wave, flag and fume,
     * reloads the hi-score, zeroes the score and shows the first question. Both onStart and the
     * try button call it.
     */
    void reset()
    {
        questionIndex = -1;

        /* Reset views */
        for (View view : bgViews1) {
            view.setVisibility(View.VISIBLE);
        }

        for (View view : bgViews2) {
            view.setVisibility(View.GONE);
        }
        ((AnimationDrawable) starImage.getDrawable()).stop();

        // Background music belongs to the result screen, so it is paused when a new run starts.
        if (bgmPlayer.isPlaying()) {
            bgmPlayer.pause();
        }

        /* Pick spell questions */
        questionList = new ArrayList<>();
        for (int i = 0 ; i < spellWords.size(); i++) { // pick all
            // Each word goes to a random slot of the growing list, which shuffles it; the third
            // word, for example, lands at index 0, 1 or 2.
            int index = (int) (Math.random() * (questionList.size() + 1));
            questionList.add(index, spellWords.get(i));
        }

        try {
            Log.d("ASS", "Reset animation!");
            // Stops any move still running and puts the rocket back at its starting drawable,
            // frame and position.
            rocketImage.animate().cancel();
            rocketImage.setImageDrawable(rocketDrawable);
            rocketImage.setTranslationY(0);
            ((AnimationDrawable) rocketImage.getDrawable()).stop();
            ((AnimationDrawable) rocketImage.getDrawable()).selectDrawable(0);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        fumeImage.setAlpha(0);

        /* Stop wave image */
        waveImage.setAlpha(0);
        ((AnimationDrawable) waveImage.getDrawable()).stop();

        /* Stop flag image */
        flagImage.setAlpha(0);
        ((AnimationDrawable) flagImage.getDrawable()).stop();

        /* Load hi-score */
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Hi-scores live in the default shared preferences, keyed by story title; showResult
        // writes the same key.
        hiScore = preferences.getInt(story.title, 0);
        hiScoreLabel.setText(getString(R.string.hi_score_val, hiScore));

        setScore(0);

        nextQuestion();
    }

    /**
     * Either ends the quiz through showResult or shows the next word's image, three shuffled
     * options, full lives and its audio.
     */
    void nextQuestion()
    {
        /* Hide buttons */
        ((ViewGroup) nextButton.getParent()).setVisibility(View.INVISIBLE);
        ((AnimationDrawable) nextButton.getDrawable()).stop();

        // After the last question, showResult runs instead and questionIndex is left unchanged.
        if (questionIndex + 1 >= questionList.size()) {
            showResult();
            return;
        }

        questionIndex++;

        /* Update UI */
        progressLabel.setText(String.format(Locale.getDefault(), "%d/%d", questionIndex + 1, questionList.size()));

        /* Load content image */
        String word = questionList.get(questionIndex);
        Bitmap bitmap = loadImage(word);
        contentImage.setImageBitmap(bitmap);

        /* Generate distractors */
        ArrayList<String> MCQs = new ArrayList<>();
        // The correct word goes first, and each distractor call excludes everything already in the
        // list, so repeats are avoided. The list always ends with three entries, some of which may
        // be null.
        MCQs.add(questionList.get(questionIndex));

        MCQs.add(pickDistractor(MCQs.get(0), MCQs));

        MCQs.add(pickDistractor(MCQs.get(0), MCQs));

        /* Randomize answer in button */
        int shiftIndex = (int) (Math.random() * answerButtons.size());
        for (int i = 0; i < MCQs.size(); i++) {
            Button button = answerButtons.get((shiftIndex + i) % answerButtons.size());
            button.setText(MCQs.get(i));
            button.setEnabled(MCQs.get(i) != null);

            /* Hide check marks */
            checkImages.get(i).setVisibility(View.GONE);
        }

        /* Play audio */
        playAudio();

        /* Reset next button state */
        ((ViewGroup) nextButton.getParent()).setVisibility(View.INVISIBLE);
        ((AnimationDrawable) nextButton.getDrawable()).stop();

        /* Reset life */
        for (Button button : lifeViews) {
            // Every question starts with the full set of lives.
            button.setVisibility(View.VISIBLE);
        }

        // Keeps the rocket loop silent while the player is answering.
        soundPool.pause(rocketStreamId);
    }

    /**
     * A score of at least three quarters of ten points per question flies the rocket to the top
     * and drops the flag. Otherwise a rocket that has moved falls back to its origin with the
     * failure visuals. A rocket still at its origin moves up one step, and nextQuestion re-enters
     * here 3 s later. Because questionIndex is already the last one, that second pass finds the
     * rocket off its origin and takes the failure branch.
     */
    void showResult()
    {
        newHiScoreLabel.setVisibility(View.INVISIBLE);

        /* Save hi-score */
        if (score > hiScore) {
            hiScore = score;

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(story.title, hiScore);
            editor.apply();

            newHiScoreLabel.setVisibility(View.VISIBLE);
        }

        float top    = -sceneHeight,
              dist   = top / 2 / questionList.size(),
              origin = rocketImage.getTranslationY();

        float target;
        boolean failure;
        // Uses integer arithmetic; for example, 8 questions need 8*10*3/4 = 60, and 5 questions
        // need 150/4 = 37.
        if (score >= (questionList.size() * 10) * 3 / 4) {
            target  = top;
            failure = false;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    flagImage.setAlpha(255);
                    ((AnimationDrawable) flagImage.getDrawable()).start();
                    flagImage.setTranslationY(0);
                    // The flag falls from above the scene by the scene height plus its own height
                    // over 10 s; onCreateView sets its negative top margin.
                    flagImage.animate().translationYBy(sceneHeight + flagImage.getHeight()).setDuration(10000);
                }
            }, 4000);
        }
        else if (origin != 0) {
            // animateRocket moves by a relative amount, so the negated offset brings the rocket
            // back to 0.
            target  = -origin;
            failure = true;
        }
        else {
            animateRocket(dist, false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    nextQuestion();
                }
            }, 3000);
            return;
        }
        animateRocket(target, failure);

        // Fades the quiz views out, then restores their alpha while hiding them, so reset can show
        // them again at full opacity.
        for (final View view : bgViews1) {
            view.setEnabled(false);
            view.animate().alpha(0).setDuration(1000).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {}
                @Override
                public void onAnimationRepeat(Animator animation) {}
                @Override
                public void onAnimationCancel(Animator animation) {}
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setAlpha(1);
                    view.setVisibility(View.GONE);
                }
            });
        }


        // The result-screen views start transparent and fade in over the same second.
        for (View view : bgViews2) {
            view.setVisibility(View.VISIBLE);
            view.setAlpha(0);
            view.animate().alpha(1).setDuration(1000);
        }

        ((AnimationDrawable) starImage.getDrawable()).start();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // onStop may have released the player during the 4 s wait.
                if (bgmPlayer == null)
                    return;
                soundPool.pause(rocketStreamId);
                bgmPlayer.start();
            }
        }, 4000);
    }

    /**
     * Builds the mp3 path from the story's words folder and the current word. If the file is
     * missing it returns early, and the previous player is left as it was.
     */
    void playAudio()
    {
        String audioPath = story.getWordsDir() + "/" + questionList.get(questionIndex) + ".mp3";
        if (!StorageUtils.fileExists(audioPath)) {
            return;
        }

        Log.d("SPELL", "Load audio from " + audioPath);
        try {
            // The previous word's player is stopped and released before a new one is created.
            if (audioPlayer != null) {
                audioPlayer.stop();
                audioPlayer.release();
            }

            audioPlayer = new MediaPlayer();
            audioPlayer.setDataSource(StorageUtils.resolveStoragePath(audioPath));
            audioPlayer.prepare();
            audioPlayer.start();
        }
        catch (Exception e) {
            // Cleared on failure so that a tap on the content image does nothing.
            audioPlayer = null;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            String title = getArguments().getString("story");
            story = StoryManager.getInstance().findStoryByTitle(title);
        }

        // Allows up to 10 streams at once on the music stream.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        buzzerSoundId = soundPool.load(getActivity(), R.raw.quiz_buzzer, 1);
        dingSoundId = soundPool.load(getActivity(), R.raw.quiz_ding, 1);
        dropSoundId = soundPool.load(getActivity(), R.raw.quiz_drop, 1);
        poofSoundId = soundPool.load(getActivity(), R.raw.quiz_poof, 1);
        rocketSoundId = soundPool.load(getActivity(), R.raw.quiz_rocket, 1);

        rocketDrawable = getActivity().getResources().getDrawable(R.drawable.quiz_image_rocket);
    }

    /**
     * Inflates the layout, wires the taps, and collects views into the lists that the quiz methods
     * iterate over.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        /* Inflate the layout for this fragment */
        final View rootView = inflater.inflate(R.layout.fragment_quiz_mcq, container, false);

        /* Measure scene height once laid out */
        rootView.post(new Runnable() {
            @Override
            public void run() {
                // Posted, because the measured height is only known after layout; until then the
                // default of 1024 is used.
                sceneHeight = rootView.getMeasuredHeight();
            }
        });

        /* Get UI reference */
        bgView1 = rootView.findViewById(R.id.mcq_view_view1);
        bgView2 = rootView.findViewById(R.id.mcq_view_view2);
        contentImage = (ImageView) rootView.findViewById(R.id.mcq_image_content);
        contentImage.setClickable(true);
        contentImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (audioPlayer != null) {
                    // Replays the current word's audio on a tap of its picture.
                    audioPlayer.start();
                }
            }
        });
        nextButton = (ImageButton) rootView.findViewById(R.id.mcq_button_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextQuestion();
            }
        });
        ((ImageButton) rootView.findViewById(R.id.mcq_button_try)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
            }
        });

        // Quiz-screen views, which showResult fades out and reset shows again.
        bgViews1 = new ArrayList<>();
        bgViews1.add(bgView1);
        bgViews1.add(rootView.findViewById(R.id.mcq_image_bg1));
        bgViews1.add(rootView.findViewById(R.id.mcq_image_city1));

        // Result-screen views, hidden by reset and faded in by showResult.
        bgViews2 = new ArrayList<>();
        bgViews2.add(bgView2);
        bgViews2.add(rootView.findViewById(R.id.mcq_image_bg2));
        bgViews2.add(rootView.findViewById(R.id.mcq_image_city2));

        progressLabel = (TextView) rootView.findViewById(R.id.mcq_label_progress);
        hiScoreLabel = (TextView) rootView.findViewById(R.id.mcq_label_hiscore);
        newHiScoreLabel = (TextView) rootView.findViewById(R.id.mcq_label_hiscore2);
        scoreLabel = (TextView) rootView.findViewById(R.id.mcq_label_score);
        scoreValueLabel = (TextView) rootView.findViewById(R.id.mcq_label_score3);

        lifeViews = new ArrayList<>();
        // Lives follow the child order, and the first child is the first one lost.
        ViewGroup layout = (ViewGroup)rootView.findViewById(R.id.mcq_view_life);
        for (int i = 0; i < layout.getChildCount(); i++) {
            lifeViews.add((Button) layout.getChildAt(i));
        }

        answerButtons = new ArrayList<>();
        answerButtons.add((Button) rootView.findViewById(R.id.mcq_button_answer1));
        answerButtons.add((Button) rootView.findViewById(R.id.mcq_button_answer2));
        answerButtons.add((Button) rootView.findViewById(R.id.mcq_button_answer3));
        for (Button button : answerButtons) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    /* Disable button immediately */
                    v.setEnabled(false);

                    /* Check answer */
                    checkAnswer(answerButtons.indexOf(v));
                }
            });
        }

        checkImages = new ArrayList<>();
        checkImages.add((ImageView) rootView.findViewById(R.id.mcq_image_check1));
        checkImages.add((ImageView) rootView.findViewById(R.id.mcq_image_check2));
        checkImages.add((ImageView) rootView.findViewById(R.id.mcq_image_check3));

        starImage = (ImageView) rootView.findViewById(R.id.mcq_image_star);

        rocketImage = (ImageView) rootView.findViewById(R.id.mcq_image_rocket);

        waveImage = (ImageView) rootView.findViewById(R.id.mcq_image_wave);

        fumeImage = (ImageView) rootView.findViewById(R.id.mcq_image_fume);

        flagImage = (ImageView) rootView.findViewById(R.id.mcq_image_flag);
        flagImage.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) flagImage.getLayoutParams();
                // Posted, because the flag's height is 0 before layout; the negative margin places
                // the flag above its laid-out position.
                params.topMargin = -flagImage.getHeight();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Delayed callbacks check for null, because the pool is released here.
        soundPool.release();
        soundPool = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Words and options are reloaded and the quiz restarts every time the fragment starts.
        loadSpellWords();
        loadMcqOptions();

        if (bgmPlayer == null) {
            bgmPlayer = MediaPlayer.create(getActivity(), R.raw.quiz_bgm);
            bgmPlayer.setLooping(true);
            bgmPlayer.setVolume(0.5f, 0.5f);
        }

        reset();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Both players are released here; onStart creates a new music player because the field is
        // null.
        if (bgmPlayer != null) {
            bgmPlayer.release();
            bgmPlayer = null;
        }

        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
    }
}
