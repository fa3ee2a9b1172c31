/*
 * Opens each learning activity from the story library and checks what it shows and plays: Listen's
 * pages and narration, Teach's hide rectangles saved locally and on the stub server, Spell's word
 * cards, and the multiple-choice and spelling quizzes with their scores and high scores. Login,
 * choosing a story, going back, the shown fragment and waiting come from LibraryTestBase. Touch
 * helpers send raw MotionEvents, and pass advances the main looper so timed animations and sounds
 * run. playMcq and playSpelling play a whole quiz, taking a predicate for the questions that get
 * wrong answers first, and the tests compare the resulting score with lives left.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.app.Instrumentation;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.ETLlearning.ETLPlays.R;
import com.beltato.moooplus.StorageUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.function.IntPredicate;

import stubserver.StubServer;

/** Jobs 13 Listen, 14 Teach, 15 Spell and 16 Quiz, each opened from the story library, and the quiz scoring rules. */
public class LearningJobsTest extends LibraryTestBase {

    static boolean plays(MediaPlayer player, String path) {
        // True only for a non-null player that is playing the file at Stories/ plus path in
        // storage, matched through the shadow's data source.
        return player != null && player.isPlaying() && Shadows.shadowOf(player).getDataSource().equals(
                DataSource.toDataSource(StorageUtils.getStorageDir() + "Stories/" + path));
    }

    @Test
    public void listenShowsTheBookPageByPageWithNarrationAndTheOtherLanguage() throws Exception {
        StoryFragment library = library("anna", "anna123");
        ListenFragment listen = choose(library, "LittleRedHen", library.listenButton, ListenFragment.class);
        assertEquals(4, listen.pager.getAdapter().getCount()); // 3 pages and "listen again"
        assertTrue(plays(listen.player, "LittleRedHen/book/0.mp3"));
        assertEquals(View.VISIBLE, listen.audioButton.getVisibility());
        // The audio button is pressed only after the page's narration ends, so the other
        // language's audio is not cut off mid-track.
        waitFor(() -> listen.isPlayerIdle());
        listen.audioButton.performClick();
        assertTrue(plays(listen.player, "LittleRedHen/book/ZH/0.mp3"));
        listen.pager.setCurrentItem(1);
        assertTrue(plays(listen.player, "LittleRedHen/book/1.mp3"));
        listen.pager.setCurrentItem(3);
        waitFor(() -> page(listen, 3) != null);
        // Tapping the last page, "listen again", goes back to page 0.
        page(listen, 3).getView().performClick();
        assertEquals(0, listen.pager.getCurrentItem());
    }

    static Fragment page(Fragment pager, int index) {
        // Searches the pager's child fragments for the page with that index; it returns null until
        // the pager has created it, so callers wait for it.
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            if (f instanceof ListenFragment.PageFragment && ((ListenFragment.PageFragment) f).pageIndex == index) return f;
        }
        return null;
    }

    @Test
    public void teachSavesTheHideRectanglesLocallyAndOnTheServerAndShowsThemAgain() throws Exception {
        StoryFragment library = library("mslim", "teach123");
        TeachFragment teach = choose(library, "LittleRedHen", library.listenButton, TeachFragment.class);
        // Waits for the annotation view to be laid out, since a tap on a view of zero width would
        // draw nothing.
        waitFor(() -> teach.getCurrentAnnotationView() != null && teach.getCurrentAnnotationView().getWidth() > 0);
        teach.getView().findViewById(R.id.teach_button_edit).performClick();
        teach.rectButton.performClick();
        // With the rectangle tool on, a tap at (200, 150) adds one rectangle, seen as one child
        // view.
        tap(teach.getCurrentAnnotationView(), 200, 150);
        waitFor(() -> teach.getCurrentAnnotationView().getChildCount() == 1);
        File local = new File(StorageUtils.getStorageDir(), "Teach/mslim - 101.json");
        assertTrue(local.exists());
        teach.getView().findViewById(R.id.teach_button_save).performClick();
        // Leaves before the upload finishes; the wait below checks the server still receives it.
        back(library); // the teacher leaves before the upload has finished
        waitFor(() -> server.teachData("mslim", 101) != null);
        JSONObject saved = new JSONObject(server.teachData("mslim", 101));
        // The saved rectangle is recorded on page 1.
        assertEquals(1, saved.getJSONArray("rects").getJSONObject(0).getInt("page"));
        // a second open shows what was saved
        local.delete();
        TeachFragment again = choose(library, "LittleRedHen", library.listenButton, TeachFragment.class);
        assertEquals(1, again.dict.getJSONArray("rects").length());
        waitFor(() -> again.getCurrentAnnotationView() != null && again.getCurrentAnnotationView().getChildCount() == 1);
    }

    @Test
    public void teachOpensWhenTheUserLeftWhileItsDataLoaded() throws Exception {
        StoryFragment library = library("mslim", "teach123");
        choose(library, "LittleRedHen", library.listenButton, TeachFragment.class);
        back(library);
        // Presses Listen again and pauses with state saved while the teach data loads; the wait
        // checks Teach still appears.
        library.listenButton.performClick();
        new Instrumentation().callActivityOnPause(main);
        new Instrumentation().callActivityOnSaveInstanceState(main, new Bundle());
        waitFor(() -> shown() instanceof TeachFragment);
    }

    static void tap(View view, float x, float y) throws Exception {
        // Down and up at the same point, 50 ms apart, form a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void spellShowsEachWordWithItsImageAndAudio() throws Exception {
        StoryFragment library = library("anna", "anna123");
        SpellFragment spell = choose(library, "LittleRedHen", library.spellButton, SpellFragment.class);
        // Five thumbnails, one for each word in the EN word list.
        waitFor(() -> spell.thumbStrip.getChildCount() == 5);
        assertEquals("EN [hen, cat, dog, wheat, bread]", spell.language + " " + spell.words);
        assertEquals(5, spell.images.size());
        assertTrue(plays(spell.audioPlayer, "LittleRedHen/Words/hen.mp3"));
        spell.thumbStrip.getChildAt(2).performClick();
        assertTrue(plays(spell.audioPlayer, "LittleRedHen/Words/dog.mp3"));
        // A positive dx swipes to the next card, from index 2 to 3, and plays that word.
        swipe(spell.imageView, 100); // right: the next card
        assertEquals(3, spell.pageIndex);
        assertTrue(plays(spell.audioPlayer, "LittleRedHen/Words/wheat.mp3"));
        swipe(spell.imageView, -100); // left: the previous card
        assertEquals(2, spell.pageIndex);
    }

    static void swipe(View view, float dx) {
        // The finger goes down at (300, 200) and lifts dx pixels to the side, 50 ms later.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 300 + dx, 200, 0));
    }

    @Test
    public void mcqQuizScoresByLivesLeftAndKeepsTheHighScore() throws Exception {
        StoryFragment library = library("anna", "anna123");
        SpellFragment spell = choose(library, "LittleRedHen", library.spellButton, SpellFragment.class);
        spell.getView().findViewById(R.id.spell_button_quiz).performClick();
        waitFor(() -> shown() instanceof QuizMcqFragment);
        QuizMcqFragment quiz = (QuizMcqFragment) shown();
        assertEquals("EN 5", quiz.language + " " + quiz.questionList.size());
        playMcq(quiz, q -> false);
        assertEquals(5 * 10, quiz.score); // a perfect round: 10 for each first-try answer
        AnimationDrawable flag = (AnimationDrawable) quiz.flagImage.getDrawable();
        // Waits until the flag animation runs, or until the rocket is no longer animated, which
        // would mean the crash; the next line tells which.
        waitFor(() -> flag.isRunning() || !(quiz.rocketImage.getDrawable() instanceof AnimationDrawable));
        assertTrue(flag.isRunning() && quiz.rocketImage.getDrawable() instanceof AnimationDrawable); // the flag, not the crash
        assertEquals(255, quiz.flagImage.getImageAlpha()); // drawn fully
        assertEquals(View.VISIBLE, quiz.newHiScoreLabel.getVisibility());
        quiz.getView().findViewById(R.id.mcq_button_try).performClick();
        assertEquals(main.getString(R.string.hi_score_val, 50), quiz.hiScoreLabel.getText().toString());
        // Wrong answers on the first question only: 3 left for it and 10 for each of the other
        // four, 43 in all.
        playMcq(quiz, q -> q == 0);
        assertEquals(3 + 4 * 10, quiz.score); // two wrong answers leave the last life (3), then 10 for each
        // The stored high score stays 50, since 43 is lower.
        assertEquals(50, PreferenceManager.getDefaultSharedPreferences(main).getInt("LittleRedHen", 0));
        assertEquals(View.INVISIBLE, quiz.newHiScoreLabel.getVisibility());
    }

    /** Answers each question; with wrongFirst, every wrong answer of the first question is tried before the right one. */
    /** Answers the five questions; before the right answer, the wrong ones on the questions chosen (each costs a life). */
    static void playMcq(QuizMcqFragment quiz, IntPredicate wrongAt) {
        for (int q = 0; q < 5; q++) {
            // The right answer is the word at the quiz's current question index.
            String word = quiz.questionList.get(quiz.questionIndex);
            for (Button answer : quiz.answerButtons) {
                // When the predicate holds, every wrong button is clicked first; with three
                // buttons that is two wrong answers.
                if (wrongAt.test(q) && !answer.getText().toString().equals(word)) answer.performClick(); // a wrong answer costs a life
            }
            for (Button answer : quiz.answerButtons) {
                if (answer.getText().toString().equals(word)) answer.performClick();
            }
            // Lets a second pass so the climb finishes before Next is pressed.
            pass(1); // the rocket climbs a floor
            quiz.nextButton.performClick();
        }
    }

    /** Types the three words; first a wrong letter on the words chosen (each costs a life). */
    static void playSpelling(SpellingQuizFragment quiz, IntPredicate wrongAt) throws Exception {
        for (int q = 0; q < 3; q++) {
            pass(1); // the rocket climbs
            // The word to type is the current entry of the quiz's shuffled list.
            String word = quiz.shuffledWords.get(quiz.currentIndex);
            // Waits until there is one letter box for each letter of the word.
            waitFor(() -> quiz.letterBoxes.size() == word.length());
            if (wrongAt.test(q)) {
                // An x in the first box followed by Submit is a wrong attempt and costs a life.
                quiz.letterBoxes.get(0).setText("x");
                quiz.submitButton.performClick();
            }
            // Then each box gets one letter of the word, in order, and is submitted.
            for (int i = 0; i < word.length(); i++) quiz.letterBoxes.get(i).setText(word.substring(i, i + 1));
            quiz.submitButton.performClick();
            quiz.nextButton.performClick();
        }
    }

    @Test
    public void spellingQuizScoresTheTypedWordsAndLogsTheScore() throws Exception {
        StoryFragment library = library("anna", "anna123");
        SpellFragment spell = choose(library, "MoonRabbit", library.spellButton, SpellFragment.class);
        spell.getView().findViewById(R.id.spell_button_quiz).performClick();
        waitFor(() -> shown() instanceof SpellingQuizFragment);
        SpellingQuizFragment quiz = (SpellingQuizFragment) shown();
        assertEquals("ZH", quiz.languageCode);
        playSpelling(quiz, q -> q == 0);
        // A wrong first word scores 6, then 10 and 10, making 26.
        assertEquals(6 + 10 + 10, quiz.score);
        waitFor(() -> server.activityLog().size() >= 2);
        StubServer.LogEntry log = server.activityLog().get(1);
        // The second log entry records the quiz as 26/30, 30 being three words at 10 each.
        assertEquals("quiz 102 26/30", log.action + " " + log.storyId + " " + log.status);
        assertEquals(26, PreferenceManager.getDefaultSharedPreferences(main).getInt("MoonRabbit", 0));
    }

    @Test
    public void spellAndQuizWithAMissingPictureTwoWordsOrNoWordFile() throws Exception {
        StoryFragment library = library("anna", "anna123");
        SpellFragment spell = choose(library, "LittleRedHen", library.spellButton, SpellFragment.class);
        spell.getView().findViewById(R.id.spell_button_quiz).performClick();
        waitFor(() -> shown() instanceof QuizMcqFragment);
        // the story's files change on the device; back on the word cards they are read again
        File games = new File(StorageUtils.getStorageDir(), "Stories/LittleRedHen/Games");
        // Deleting cat.jpg leaves the cat card without a picture when the cards are read again.
        assertTrue(new File(games, "cat.jpg").delete());
        main.getFragmentManager().popBackStack();
        waitFor(() -> shown() == spell && spell.thumbStrip.getChildCount() > 0);
        assertEquals(5, spell.images.size()); // cat's card is blank; the cards after it keep their words
        // Child 4 is still bread, so the words after the missing picture keep their places.
        spell.thumbStrip.getChildAt(4).performClick();
        assertTrue(plays(spell.audioPlayer, "LittleRedHen/Words/bread.mp3"));
        // two words and no MCQ options: the third answer button stays unused
        java.nio.file.Files.write(new File(games, "EN.txt").toPath(), "hen\ncat\n".getBytes("UTF-8"));
        // EN.txt now holds two words and mcq.txt is gone, so the quiz offers two answers and
        // leaves one button disabled.
        assertTrue(new File(games, "mcq.txt").delete());
        spell.getView().findViewById(R.id.spell_button_quiz).performClick();
        waitFor(() -> shown() instanceof QuizMcqFragment);
        QuizMcqFragment quiz = (QuizMcqFragment) shown();
        assertEquals(2, quiz.questionList.size());
        int enabled = 0;
        for (Button answer : quiz.answerButtons) enabled += answer.isEnabled() ? 1 : 0;
        assertEquals(2, enabled);
        // no word file at all: no cards, and a quiz with no questions
        assertTrue(new File(games, "EN.txt").delete() && new File(games, "ZH.txt").delete());
        main.getFragmentManager().popBackStack();
        waitFor(() -> shown() == spell && spell.highlightView != null && spell.images.isEmpty());
        // A tap on the empty card area is still handled.
        tap(spell.imageView, 10, 10);
        spell.getView().findViewById(R.id.spell_button_quiz).performClick();
        waitFor(() -> shown() instanceof QuizMcqFragment && shown() != quiz);
        assertEquals(0, ((QuizMcqFragment) shown()).questionList.size());
    }

    @Test
    public void leavingTheMcqQuizSoonAfterALowResult() throws Exception {
        StoryFragment library = library("anna", "anna123");
        SpellFragment spell = choose(library, "LittleRedHen", library.spellButton, SpellFragment.class);
        spell.getView().findViewById(R.id.spell_button_quiz).performClick();
        waitFor(() -> shown() instanceof QuizMcqFragment);
        QuizMcqFragment mcq = (QuizMcqFragment) shown();
        playMcq(mcq, q -> q > 0);
        // One perfect answer and four with two wrong answers first: 10 + 4 * 3 = 22, below 37.5,
        // three quarters of 50.
        assertEquals(10 + 4 * 3, mcq.score); // below three quarters: the rocket falls back
        back(library); // left before the fall's sounds and the music are due
        // Five seconds pass after leaving, so the delayed fall sounds and music run with the quiz
        // gone.
        pass(5);
    }

    @Test
    public void leavingTheSpellingQuizSoonAfterALowResult() throws Exception {
        StoryFragment library = library("anna", "anna123");
        SpellFragment spell = choose(library, "MoonRabbit", library.spellButton, SpellFragment.class);
        spell.getView().findViewById(R.id.spell_button_quiz).performClick();
        waitFor(() -> shown() instanceof SpellingQuizFragment);
        SpellingQuizFragment quiz = (SpellingQuizFragment) shown();
        playSpelling(quiz, q -> true); // each word costs a life
        // Each word typed wrong once scores 6: 3 * 6 = 18, below 22.5, three quarters of 30.
        assertEquals(3 * 6, quiz.score); // below three quarters: the rocket falls back
        back(library); // left before the fall's sounds and the music are due
        pass(5);
    }

    static void pass(int seconds) {
        // Runs the main looper's tasks due within the given number of seconds.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds));
    }
}
