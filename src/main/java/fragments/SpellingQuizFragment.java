/*
 * Runs a spelling quiz for one story. It reads a word list from the story's Games folder, shuffles
 * it, and shows each word's picture and spoken audio above one input box per letter. Answers are
 * scored by how many lives are left, and a rocket climbs a step for each correct word. At the end
 * it swaps to a result panel, stores a per-story best score in shared preferences and sends the
 * result as an activity log. onCreate loads sounds, onCreateView binds views, and onStart loads
 * words and calls resetQuiz; resetQuiz, nextWord and checkAnswer all share currentIndex,
 * shuffledWords, score and the letter-box lists.
 */
package fragments;

import android.animation.Animator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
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
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ETLlearning.ETLPlays.R;
import com.beltato.moooplus.FontedEditText;
import com.beltato.moooplus.HttpHelper;
import com.beltato.moooplus.MarkupTextView;
import com.beltato.moooplus.Story;
import com.beltato.moooplus.StoryManager;
import com.beltato.moooplus.StoryThumbnail;
import com.beltato.moooplus.StorageUtils;
import com.beltato.moooplus.UserSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpellingQuizFragment extends Fragment
{
    /**
     * Zero-width space placed in a box when it gains focus, so a focused box is never truly empty;
     * deleting it leaves empty text, which the watcher treats as a backspace, and typed letters
     * have it stripped out.
     */
    static String spaceMarker = "\u200b";

    /**
     * Argument key whose value is the story title; onCreate looks the Story up again by that
     * title.
     */
    private static final String ARG_STORY = "story";

    /**
     * Resolved in onCreate; its folder and id locate the word lists, images and audio.
     */
    private Story story;

    /**
     * bgmPlayer is created in onStart and released in onStop; audioPlayer is replaced for each
     * word, and is null after a failed load so tapping the picture does nothing.
     */
    MediaPlayer bgmPlayer, audioPlayer;
    /**
     * Created in onCreate and released and nulled in onDestroy, which is why delayed callbacks
     * check it for null.
     */
    SoundPool soundPool;
    int buzzerSoundId, dingSoundId, dropSoundId, poofSoundId, rocketSoundId;
    /**
     * Stream of the looping engine sound; it is stopped before each new climb so only one loop
     * plays, and paused on landing and in nextWord.
     */
    int rocketStreamId;

    /**
     * Rocket animation loaded once; resetQuiz puts it back because a wave ending swaps in a still
     * image.
     */
    Drawable rocketDrawable;
    /**
     * Views cross-faded between the quiz panel (first) and the result panel (second).
     */
    ArrayList<View> firstPanelViews;
    ArrayList<View> secondPanelViews;

    /**
     * Stays 1024 until the root view is measured; every rocket and flag distance is derived from
     * it.
     */
    float panelHeight = 1024f;
    View firstPanel, secondPanel;
    ImageView contentImage;
    TextView contentText;
    /**
     * Position in shuffledWords; resetQuiz sets it to -1 so the first nextWord lands on 0.
     */
    int currentIndex;
    ImageButton submitButton;
    TextView submitLabel;
    ImageButton nextButton;
    TextView nextLabel;
    TextView progressLabel;
    TextView scoreLabel, pointsLabel, bonusLabel;
    /**
     * Running total; each correct word adds the number shown on the first visible life button.
     */
    int score;
    TextView hiScoreLabel, newHiScoreLabel, totalScoreLabel;
    FrameLayout textContainer;
    /**
     * Parallel lists holding one box and one wrong mark per character of the current word,
     * punctuation included, so list index equals character index.
     */
    ArrayList<EditText> letterBoxes = new ArrayList<>();
    ArrayList<ImageView> wrongMarks = new ArrayList<>();
    /**
     * Buttons of the life layout in child order; their text is parsed as the points a correct
     * answer earns.
     */
    ArrayList<Button> lives;
    ImageView starImage, rocketImage, waveImage, fumeImage, flagImage;
    /**
     * Best score, saved in default shared preferences under the story title.
     */
    int hiScore;
    String languageCode = "";
    ArrayList<String> words = new ArrayList<>();
    ArrayList<String> shuffledWords;

    /**
     * Only the title is stored in the arguments, so the fragment can be recreated from its Bundle.
     */
    public static SpellingQuizFragment newInstance(Story story)
    {
        SpellingQuizFragment fragment = new SpellingQuizFragment();
        Bundle args = new Bundle();
        args.putString(ARG_STORY, story.title);
        fragment.setArguments(args);
        return fragment;
    }

    public SpellingQuizFragment()
    {
        // Required empty public constructor
    }

    /**
     * Tries name.jpg, then name.png, in the story's Games folder; returns null when neither
     * decodes, which clears the picture.
     */
    Bitmap loadImage(String name)
    {
        String imageDir = story.folder + "/" + story.storyId + "/Games";
        imageDir = StorageUtils.resolveStoragePath(imageDir);

        Bitmap bitmap = BitmapFactory.decodeFile(imageDir + "/" + name + ".jpg");
        if (bitmap == null)
            bitmap = BitmapFactory.decodeFile(imageDir + "/" + name + ".png");
        return bitmap;
    }

    /**
     * Tries ZH, then EN. Each nonblank line's spanned text becomes a word, and the first language
     * whose first word has a matching image is kept. If no image matches, the loop moves on and
     * words keeps the list read last.
     */
    void loadWords()
    {
        String imageDir = story.folder + "/" + story.storyId + "/Games";
        imageDir = StorageUtils.resolveStoragePath(imageDir);

        String[] supportedCodes = {"ZH", "EN"};
        for (String code: supportedCodes)
        {
            String charsetName = "UTF-8";
            // ZH lists are read as UTF-16 and EN lists as UTF-8.
            if (code.equalsIgnoreCase("ZH"))
                charsetName = "UTF-16";

            String fullPath = imageDir + "/" + code + ".txt";
            if (new File(fullPath).exists())
            {
                try {
                    languageCode = code;
                    // Reset for each file so lists from two languages never mix.
                    words = new ArrayList<>();
                    FileInputStream input = new FileInputStream(fullPath);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input, charsetName));
                    String line = reader.readLine();
                    while (line != null)
                    {
                        if (line.length() > 0)
                        {
                            Spannable sp = MarkupTextView.buildSpannable(line, Color.WHITE, 50);
                            if (languageCode.equalsIgnoreCase("ZH"))
                                words.add(sp.toString().replaceAll("\\((.*?)\\)", ""));
                            else
                                words.add(sp.toString());
                            Log.d("SPELL", line);
                        }
                        line = reader.readLine();
                    }
                    reader.close();
                }
                catch (Exception e)
                {
                    // A read error keeps whatever words were read before it, and the image check
                    // below still runs.
                    Log.d("SPELL", "Exception = " + e.toString());
                }

                // Try to load image and return, if found one
                if (words.size() > 0)
                {
                    // The first word's image confirms that this language's pictures are present.
                    Bitmap bitmap = loadImage(words.get(0));
                    if (bitmap != null)
                        return;
                }
            }
        }
    }

    /**
     * A negative translation moves the rocket up: the flame animation and looping engine sound
     * start, and the move takes 3.5 s. A positive one lands it: engine paused, frame reset, puff
     * shown at the rocket, drop sound after 2.4 s, then a 0.5 s fall after a 3 s delay. Zero takes
     * neither branch. When wave is set, the rocket becomes a still image and the wave plays once
     * the move ends.
     */
    void animateRocket(float translation, final boolean wave)
    {
        float duration = 3.5f;
        float delay = 0;

        if (translation < 0)
        {
            try
            {
                ((AnimationDrawable) rocketImage.getDrawable()).start();

                soundPool.stop(rocketStreamId);
                // A loop count of -1 repeats the sound until the stream is stopped or paused.
                rocketStreamId = soundPool.play(rocketSoundId, 1f, 1f, 1, -1, 1f);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        if (translation > 0)
        {
            soundPool.pause(rocketStreamId);

            ((AnimationDrawable) rocketImage.getDrawable()).stop();
            ((AnimationDrawable) rocketImage.getDrawable()).selectDrawable(0);
            duration = 0.5f;
            delay = 3f;
            fumeImage.setTranslationY(rocketImage.getTranslationY());
            fumeImage.setAlpha(255);
            ((AnimationDrawable) fumeImage.getDrawable()).stop();
            ((AnimationDrawable) fumeImage.getDrawable()).selectDrawable(0);
            ((AnimationDrawable) fumeImage.getDrawable()).start();
            soundPool.play(poofSoundId, 1f, 1f, 1, 0, 1f);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The pool may have been released by onDestroy during the 2.4 s wait.
                    if (soundPool != null)
                        soundPool.play(dropSoundId, 1f, 1f, 1, 0, 1f);
                }
            }, 2400);
        }

        // Seconds are converted to milliseconds; the accelerate interpolator makes the move start
        // slowly and speed up.
        rocketImage.animate().translationYBy(translation).setDuration((long)(duration * 1000)).setStartDelay((long)(delay * 1000)).setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The fragment may be detached before the animation ends, and then there are no
                // resources to load.
                if (getActivity() == null)
                    return;

                if (wave)
                {
                    rocketImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.quiz_image_rocket4));
                    waveImage.setAlpha(255);
                    ((AnimationDrawable) waveImage.getDrawable()).start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    void updateScore(int score)
    {
        this.score = score;
        scoreLabel.setText(String.valueOf(score));
        totalScoreLabel.setText(String.valueOf(score));
        // The plural is used only above 1, so both 0 and 1 read "point".
        pointsLabel.setText(score > 1? "points" : "point");
    }

    /**
     * Finds the thumbnail whose storyId equals the story title, ignoring case, and sends
     * "score/total", e.g. "70/100". Nothing is sent when no thumbnail matches.
     */
    void reportResult(int score, int totalScore)
    {
        StoryThumbnail storyInfo = null;

        Iterator<StoryThumbnail> iterator = StoryManager.getInstance().storyInfos.iterator();
        while (iterator.hasNext()) {
            StoryThumbnail csi = iterator.next();
            if (csi.storyId.equalsIgnoreCase(story.title)) {
                storyInfo = csi;
                break;
            }
        }

        // Submit score
        if (storyInfo != null)
            HttpHelper.sendActivityLog("quiz", storyInfo.remoteId, score + "/" + totalScore, UserSession.authHeaders());
    }

    /**
     * Called from onStart and from the try-again button; it shows the quiz panel, reshuffles the
     * words, restores the rocket, reloads the best score and moves to the first word.
     */
    void resetQuiz()
    {
        currentIndex = -1;

        for (View v: firstPanelViews)
            v.setVisibility(View.VISIBLE);

        for (View v: secondPanelViews)
            v.setVisibility(View.GONE);

        ((AnimationDrawable) starImage.getDrawable()).stop();
        if (bgmPlayer.isPlaying())
            bgmPlayer.pause();

        // Inserts each word at a random slot among the current size+1 positions, e.g. the third
        // word goes to slot 0, 1 or 2.
        shuffledWords = new ArrayList<>();
        for (int i = 0; i < words.size(); i++)
        {
            // Math.random() is below 1, so the index never exceeds the current size and add stays
            // in range.
            int index = (int)(Math.random() * (shuffledWords.size() + 1));
            shuffledWords.add(index, words.get(i));
        }

        try
        {
            // Restores the animated rocket that a wave ending replaced; the try block covers the
            // cast to AnimationDrawable.
            rocketImage.setImageDrawable(rocketDrawable);
            rocketImage.setTranslationY(0);
            ((AnimationDrawable) rocketImage.getDrawable()).stop();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        fumeImage.setAlpha(0);
        waveImage.setAlpha(0);
        ((AnimationDrawable) waveImage.getDrawable()).stop();
        flagImage.setAlpha(0);
        ((AnimationDrawable) flagImage.getDrawable()).stop();

        hiScore = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(story.title, 0);
        hiScoreLabel.setText(String.valueOf(hiScore));

        updateScore(0);
        // With an empty word list this goes straight to showResult.
        nextWord();
    }

    /**
     * Advances to the next word and sets up its picture, audio, boxes and lives, or shows the
     * result once the list is used up.
     */
    void nextWord()
    {
        nextButton.setVisibility(View.INVISIBLE);
        ((AnimationDrawable) nextButton.getDrawable()).stop();
        nextLabel.setVisibility(View.INVISIBLE);

        // E.g. with 10 words, reaching this with currentIndex 9 ends the quiz.
        if (currentIndex + 1 >= shuffledWords.size())
        {
            showResult();
            return;
        }

        currentIndex++;

        bonusLabel.setAlpha(0);
        progressLabel.setText(String.format(Locale.getDefault(), "%d/%d", currentIndex + 1, shuffledWords.size()));

        // layoutLetterBoxes needs the container's measured size, so the boxes are built in a
        // posted runnable after layout and the container stays hidden until then.
        textContainer.setVisibility(View.INVISIBLE);
        textContainer.post(new Runnable() {
            @Override
            public void run() {
                layoutLetterBoxes();
                textContainer.setVisibility(View.VISIBLE);
            }
        });

        // The image and audio file names are the word text itself.
        contentImage.setImageBitmap(loadImage(shuffledWords.get(currentIndex)));
        contentText.setText(shuffledWords.get(currentIndex));
        playWordAudio();

        submitButton.setVisibility(View.VISIBLE);
        submitLabel.setVisibility(View.VISIBLE);

        nextButton.setVisibility(View.INVISIBLE);
        ((AnimationDrawable) nextButton.getDrawable()).stop();
        // The spelled answer stays hidden until it is solved or all lives are gone.
        contentText.setVisibility(View.INVISIBLE);
        nextLabel.setVisibility(View.INVISIBLE);

        // Every word starts with all lives restored.
        for (Button button: lives)
        {
            button.setVisibility(View.VISIBLE);
        }

        soundPool.pause(rocketStreamId);
    }

    /**
     * Stores a new best score, reports the score out of ten times the word count, and then picks a
     * rocket ending.
     */
    void showResult()
    {
        newHiScoreLabel.setVisibility(View.INVISIBLE);
        if (score > hiScore)
        {
            hiScore = score;

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(story.title, hiScore);
            editor.apply();

            newHiScoreLabel.setVisibility(View.VISIBLE);
        }

        // Report score
        reportResult(score, shuffledWords.size() * 10);

        // Default climb equals one correct-answer step: half the panel height divided by the word
        // count.
        float translation = -(panelHeight / 2) / shuffledWords.size();
        float yPosition = rocketImage.getTranslationY();
        boolean wave = false;
        // Integer arithmetic, e.g. 10 words need 75 of 100 and 7 words need 52 of 70.
        if (score >= (shuffledWords.size() * 10 * 3) / 4)
        {
            // On a pass the rocket flies a full panel height, and 4 s later the flag drops over 10
            // s from above the top.
            translation = -panelHeight;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    flagImage.setAlpha(255);
                    ((AnimationDrawable) flagImage.getDrawable()).start();
                    flagImage.setTranslationY(0);
                    flagImage.animate().translationYBy(panelHeight + flagImage.getHeight()).setDuration(10000);
                }
            }, 4000);
        }
        else if (yPosition == 0)
        {
            // Rocket still on the ground: it climbs one step, and 3 s later nextWord finds the
            // list used up and calls showResult again. The rocket is then off the ground, so the
            // landing branch runs.
            animateRocket(translation, false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    nextWord();
                }
            }, 3000);
            return;
        }
        else
        {
            // The positive distance back to zero makes animateRocket land the rocket, and the wave
            // plays at the end.
            translation = -yPosition;
            wave = true;
        }

        animateRocket(translation, wave);

        // Fades out and disables the quiz panel, then resets alpha to 1 with GONE, so resetQuiz
        // can show it again at full opacity.
        for (final View v: firstPanelViews)
        {
            v.setEnabled(false);
            v.animate().alpha(0).setDuration(1000).setListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    v.setAlpha(1f);
                    v.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }

        for (final View v: secondPanelViews)
        {
            v.setVisibility(View.VISIBLE);
            v.setAlpha(0);
            v.animate().alpha(1).setDuration(1000);
        }

        ((AnimationDrawable) starImage.getDrawable()).start();

        // After 4 s the engine sound is paused and the music starts, unless onStop has already
        // released the player.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (bgmPlayer == null)
                    return;
                soundPool.pause(rocketStreamId);
                bgmPlayer.start();
            }
        }, 4000);
    }

    /**
     * Rebuilds the boxes for the current word inside textContainer, sized from its height: box
     * width 75/160 and height 90/160 of it, with a pitch of 1.25 box widths. E.g. height 160 and
     * width 600 with a 5-letter word give 75x90 boxes, pitch 93, and startX (600-465)/2 = 67.
     */
    void layoutLetterBoxes()
    {
        for (EditText box: letterBoxes)
        {
            ((ViewGroup)box.getParent()).removeView(box);
        }
        for (ImageView check: wrongMarks)
        {
            ((ViewGroup)check.getParent()).removeView(check);
        }
        letterBoxes.clear();
        wrongMarks.clear();

        String word = shuffledWords.get(currentIndex);

        int width = textContainer.getMeasuredWidth();
        int height = textContainer.getMeasuredHeight();

        int letterBoxWidth = height * 75 / 160;
        int letterBoxHeight = height * 90 / 160;
        int letterBoxSpacing = letterBoxWidth + letterBoxWidth / 4;

        // Becomes negative when the word is wider than the container.
        int startX = (width - letterBoxSpacing * word.length()) / 2;
        for (int i = 0; i < word.length(); i++)
        {
            final EditText box = new FontedEditText(getActivity());

            // Hide cursor
            try
            {
                // Sets TextView's private cursor drawable resource to 0 by reflection; if that
                // fails the default cursor simply remains.
                Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
                f.setAccessible(true);
                f.set(box, 0);
            }
            catch (Exception ignored)
            {
            }

            box.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            box.setBackgroundResource(R.drawable.quiz_image_box_white);
            box.setGravity(Gravity.CENTER);
            box.setTextSize(35);
            box.setTextColor(Color.BLACK);
            box.setPadding(0, 0, 0, 0);

            int imeOptions = box.getImeOptions();
            // Keeps the keyboard from opening its full-screen extract editor.
            imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
            box.setImeOptions(imeOptions);

            box.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    // Focus turns the box yellow and replaces any earlier letter with the marker,
                    // with the cursor after it.
                    if (hasFocus)
                    {
                        v.setBackgroundResource(R.drawable.quiz_image_box_yellow);

                        EditText box = (EditText)v;
                        box.setText(spaceMarker);
                        box.setSelection(spaceMarker.length());
                    }
                    else
                        v.setBackgroundResource(R.drawable.quiz_image_box_white);
                }
            });
            box.addTextChangedListener(new TextWatcher()
            {
                // Guards against re-entry, because s.replace below fires afterTextChanged again.
                boolean updating = false;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (updating)
                        return;

                    int index = letterBoxes.indexOf(box);
                    // Empty text means the marker was deleted. Focus moves back to the nearest box
                    // with a background, skipping the fixed punctuation boxes, or the keyboard
                    // hides if there is none.
                    if (s.toString().equalsIgnoreCase(""))
                    {
                        while (--index >= 0)
                        {
                            if (letterBoxes.get(index).getBackground() != null)
                            {
                                letterBoxes.get(index).requestFocus();
                                break;
                            }
                        }

                        if (index < 0)
                            hideKeyboard();
                    }
                    else if (!s.toString().equalsIgnoreCase(spaceMarker))
                    {
                        // Keeps what was typed without the marker, then moves focus forward to the
                        // next editable box that is still empty or holds only the marker. The
                        // keyboard hides when none is left.
                        String typed = s.toString().replace(spaceMarker, "");
                        updating = true;
                        s.replace(0, s.length(), typed);
                        updating = false;
                        while (++index < letterBoxes.size())
                        {
                            if (letterBoxes.get(index).getBackground() == null)
                                continue;

                            String text = letterBoxes.get(index).getText().toString();
                            Log.d("QUIZ", "Check " + text.replace(spaceMarker, "~"));
                            if (text.equals("") || text.equals(spaceMarker))
                            {
                                letterBoxes.get(index).requestFocus();
                                break;
                            }
                        }

                        if (index >= letterBoxes.size())
                        {
                            Log.d("TEXT", "Clear focus");
                            hideKeyboard();
                        }
                    }
                }
            });

            // Add to layout and record
            textContainer.addView(box);
            // addView has already given the box FrameLayout parameters, so they can be edited in
            // place.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)box.getLayoutParams();
            lp.width = letterBoxWidth;
            lp.height = letterBoxHeight;
            lp.leftMargin = letterBoxSpacing * i + startX;
            lp.topMargin = (height - letterBoxHeight) / 2;
            letterBoxes.add(box);

            // Add wrong mark
            int checkSize = Math.min(letterBoxWidth, lp.topMargin - 5);
            int dx = (letterBoxWidth - checkSize) / 2;
            ImageView check = new ImageView(getActivity());
            check.setImageResource(R.drawable.quiz_image_x);
            check.setVisibility(View.INVISIBLE);
            textContainer.addView(check);
            lp = (FrameLayout.LayoutParams)check.getLayoutParams();
            lp.width = checkSize;
            lp.height = checkSize;
            lp.leftMargin = dx + ((FrameLayout.LayoutParams)box.getLayoutParams()).leftMargin;
            lp.topMargin = ((FrameLayout.LayoutParams)box.getLayoutParams()).topMargin - 5 - lp.height;
            wrongMarks.add(check);

            // Do not let user to enter punctuation marks in the word
            String letter = word.substring(i, i + 1);
            // Java's \w matches only ASCII letters, digits and underscore; any other character is
            // pre-filled and locked.
            Pattern p = Pattern.compile("\\w");
            Matcher m = p.matcher(letter);
            if (!m.matches())
            {
                // A null background flags a fixed box; focus movement and re-enabling skip boxes
                // with it.
                box.setBackground(null);
                box.setText(letter);
                box.setEnabled(false);
                // Alpha 0 keeps this mark invisible even when checkAnswer sets it VISIBLE.
                check.setAlpha(0);
            }
        }
    }

    /**
     * Compares each box with the character at the same index, ignoring case, marks mismatches in
     * red with an X, and locks all boxes. A full match awards points and a climb; a miss costs a
     * life.
     */
    void checkAnswer()
    {
        String word = shuffledWords.get(currentIndex);
        String letters = "";

        // Moves focus off the boxes first, so no box keeps the yellow focused look.
        hideKeyboard();
        int index = 0;
        for (EditText box: letterBoxes)
        {
            String correctLetter = word.substring(index, index + 1);
            int color = Color.BLACK;
            if (box.getText().toString().equalsIgnoreCase(correctLetter))
            {
                wrongMarks.get(index).setVisibility(View.INVISIBLE);
            }
            else
            {
                color = Color.RED;
                wrongMarks.get(index).setVisibility(View.VISIBLE);
            }
            box.setTextColor(color);
            // A box still holding only the marker never matches its letter.
            letters += box.getText().toString();
            box.setEnabled(false);
            index++;
        }

        float translation = 0;
        if (letters.equalsIgnoreCase(word))
        {
            soundPool.play(dingSoundId, 1f, 1f, 1, 0, 1f);

            // Points to award
            int points = 0;
            // The first visible life sets the award, so after one miss the second button's number
            // is earned.
            Iterator<Button> iterator = lives.iterator();
            while (iterator.hasNext())
            {
                Button button = iterator.next();
                if (button.getVisibility() == View.VISIBLE)
                {
                    String s = button.getText().toString();
                    points = Integer.parseInt(s);
                    bonusLabel.setAlpha(1);
                    bonusLabel.setText("+" + points);
                    break;
                }
            }
            score += points;
            updateScore(score);

            submitButton.setVisibility(View.INVISIBLE);
            submitLabel.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            ((AnimationDrawable) nextButton.getDrawable()).start();
            nextLabel.setVisibility(View.VISIBLE);

            contentText.setVisibility(View.VISIBLE);
            textContainer.setVisibility(View.INVISIBLE);

            // E.g. panel 1000 and 10 words give -50, so a perfect run climbs half the panel.
            translation = -(panelHeight / 2) / shuffledWords.size();
        }
        else
        {
            soundPool.play(buzzerSoundId, 1f, 1f, 1, 0, 1f);

            // Deduct life
            Iterator<Button> iterator = lives.iterator();
            while (iterator.hasNext())
            {
                Button button = iterator.next();
                if (button.getVisibility() == View.VISIBLE)
                {
                    button.setVisibility(View.INVISIBLE);
                    break;
                }
            }

            // Check if still got life left
            if (lives.get(lives.size() - 1).getVisibility() != View.VISIBLE)
            {
                submitButton.setVisibility(View.INVISIBLE);
                submitLabel.setVisibility(View.INVISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                ((AnimationDrawable) nextButton.getDrawable()).start();
                nextLabel.setVisibility(View.VISIBLE);

                textContainer.setVisibility(View.INVISIBLE);
                contentText.setVisibility(View.VISIBLE);
            }
            else
            {
                // Only editable boxes are unlocked again; fixed punctuation boxes stay disabled.
                for (EditText box: letterBoxes)
                {
                    if (box.getBackground() != null)
                        box.setEnabled(true);
                }
            }
        }

        // A miss passes 0, which starts no sound and does not move the rocket.
        animateRocket(translation, false);
    }

    /**
     * Plays wordsDir/word.mp3. If the file is missing it returns early and leaves audioPlayer
     * unchanged.
     */
    void playWordAudio()
    {
        String source = story.getWordsDir() + "/" + shuffledWords.get(currentIndex) + ".mp3";
        if (!StorageUtils.fileExists(source))
            return;

        Log.d("SPELL", "Load audio from " + source);

        try
        {
            // The previous word's player is stopped and released before it is replaced.
            if (audioPlayer != null)
            {
                audioPlayer.stop();
                audioPlayer.release();
            }

            audioPlayer = new MediaPlayer();
            audioPlayer.setDataSource(StorageUtils.resolveStoragePath(source));
            audioPlayer.prepare();
            audioPlayer.start();
        }
        catch (Exception e)
        {
            audioPlayer = null;
        }
    }

    /**
     * Focus moves to the focusable container first, so the active box loses focus before the
     * keyboard is hidden.
     */
    void hideKeyboard()
    {
        textContainer.requestFocus();
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(textContainer.getWindowToken(), 0);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // The title argument is turned back into a Story.
            story = StoryManager.getInstance().findStoryByTitle(getArguments().getString(ARG_STORY));
        }

        // Up to 10 streams on the music stream; sounds load asynchronously, so a play before
        // loading finishes does nothing.
        soundPool = new SoundPool( 10, AudioManager.STREAM_MUSIC, 0);
        buzzerSoundId = soundPool.load(getActivity(), R.raw.quiz_buzzer, 1);
        dingSoundId = soundPool.load(getActivity(), R.raw.quiz_ding, 1);
        dropSoundId = soundPool.load(getActivity(), R.raw.quiz_drop, 1);
        poofSoundId = soundPool.load(getActivity(), R.raw.quiz_poof, 1);
        rocketSoundId = soundPool.load(getActivity(), R.raw.quiz_rocket, 1);

        rocketDrawable = getActivity().getResources().getDrawable(R.drawable.quiz_image_rocket);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View root = inflater.inflate(R.layout.fragment_quiz, container, false);
        // The root's height is known only after layout, so panelHeight is read in a posted
        // runnable.
        root.post(new Runnable() {
            @Override
            public void run() {
                panelHeight = root.getMeasuredHeight();
            }
        });

        bonusLabel = new TextView(getActivity());
        firstPanel = root.findViewById(R.id.quiz_view_view1);
        secondPanel = root.findViewById(R.id.quiz_view_view2);
        contentImage = (ImageView) root.findViewById(R.id.quiz_image_content);
        contentImage.setClickable(true);
        // Tapping the picture replays the current word's audio.
        contentImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (audioPlayer != null)
                    audioPlayer.start();
            }
        });

        contentText = (TextView) root.findViewById(R.id.quiz_text_content);
        submitButton = (ImageButton) root.findViewById(R.id.quiz_button_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAnswer();
            }
        });
        submitLabel = (TextView) root.findViewById(R.id.quiz_text_submit);
        nextButton = (ImageButton) root.findViewById(R.id.quiz_button_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextWord();
            }
        });
        nextLabel = (TextView) root.findViewById(R.id.quiz_text_next);
        ImageButton tryButton = (ImageButton) root.findViewById(R.id.quiz_button_try);
        // Restarts the whole quiz from the result panel.
        tryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetQuiz();
            }
        });

        firstPanelViews = new ArrayList<>();
        firstPanelViews.add(firstPanel);
        firstPanelViews.add(root.findViewById(R.id.quiz_image_bg1));
        firstPanelViews.add(root.findViewById(R.id.quiz_image_city1));
        secondPanelViews = new ArrayList<>();
        secondPanelViews.add(secondPanel);
        secondPanelViews.add(root.findViewById(R.id.quiz_image_bg2));
        secondPanelViews.add(root.findViewById(R.id.quiz_image_city2));
        textContainer = (FrameLayout) root.findViewById(R.id.quiz_view_text);
        // Makes the container able to take focus, which hideKeyboard uses to pull focus off the
        // boxes.
        textContainer.setFocusable(true);
        textContainer.setFocusableInTouchMode(true);

        progressLabel = (TextView) root.findViewById(R.id.quiz_label_progress);
        hiScoreLabel = (TextView) root.findViewById(R.id.quiz_label_hiscore);
        newHiScoreLabel = (TextView) root.findViewById(R.id.quiz_label_hiscore2);
        scoreLabel = (TextView) root.findViewById(R.id.quiz_label_score);
        pointsLabel = (TextView) root.findViewById(R.id.quiz_label_score2);
        totalScoreLabel = (TextView) root.findViewById(R.id.quiz_label_score3);

        lives = new ArrayList<Button>();
        ViewGroup livesLayout = (ViewGroup) root.findViewById(R.id.quiz_view_life);
        // Child order is life order, which the award and life-loss loops rely on.
        for (int i = 0; i < livesLayout.getChildCount(); i++)
        {
            lives.add((Button)livesLayout.getChildAt(i));
        }

        starImage = (ImageView) root.findViewById(R.id.quiz_image_star);
        rocketImage = (ImageView) root.findViewById(R.id.quiz_image_rocket);
        waveImage = (ImageView) root.findViewById(R.id.quiz_image_wave);
        fumeImage = (ImageView) root.findViewById(R.id.quiz_image_fume);
        flagImage = (ImageView) root.findViewById(R.id.quiz_image_flag);
        // After layout, a top margin of minus its own height places the flag above the top, ready
        // to drop.
        flagImage.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) flagImage.getLayoutParams();
                lp.topMargin = -flagImage.getHeight();
            }
        });

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Released here, so delayed callbacks check for null before playing.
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

        // Words are reloaded and the quiz restarts on every start, so returning to the screen
        // begins a new round.
        loadWords();
        // The music player is created again here after onStop released it.
        if (bgmPlayer == null)
        {
            bgmPlayer = MediaPlayer.create(getActivity(), R.raw.quiz_bgm);
            bgmPlayer.setLooping(true);
            bgmPlayer.setVolume(0.5f, 0.5f);
        }

        resetQuiz();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Both players are released and nulled; onStart creates the music player again, and the
        // next word creates a new audio player.
        if (bgmPlayer != null)
        {
            bgmPlayer.release();
            bgmPlayer = null;
        }
        if (audioPlayer != null)
        {
            audioPlayer.release();
            audioPlayer = null;
        }
    }
}
