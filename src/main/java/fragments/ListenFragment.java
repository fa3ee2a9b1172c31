/*
 * Shows a story's book as a swipeable set of page images and plays the audio for the selected
 * page. On creation it counts the numbered page images in the story's book folder and picks a
 * language folder. The pager adapter then serves one image fragment per page, plus a final page
 * that returns to the first page when tapped. Page selection, fragment start and the audio button
 * all go through playPage or playLanguageAudio, which share the single player field and the
 * currentAudioPath guard. releasePlayer runs before each new player is assigned, and onStop frees
 * the player and clears the path.
 */
package fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.ETLlearning.ETLPlays.R;
import com.beltato.moooplus.Story;
import com.beltato.moooplus.StorageUtils;
import com.beltato.moooplus.StoryManager;

import java.io.File;
import java.util.Locale;

public class ListenFragment extends Fragment
{

    /**
     * One pager page showing the image at imagePath, or the listen-again drawable when imagePath
     * is null, with clickListener attached to the whole view. The adapter sets these fields right
     * after construction, before the view is created.
     */
    public static class PageFragment extends Fragment
    {
        String imagePath;
        int pageIndex;
        OnClickListener clickListener;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            ImageView imageView = new ImageView(getActivity());
            if (imagePath != null)
            {
                // decodeFile decodes the full-size image, and returns null for a file it cannot
                // decode, which leaves the view blank.
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                imageView.setImageBitmap(bitmap);
            }
            else
            {
                imageView.setImageResource(R.drawable.listen_image_again);
            }
            imageView.setClickable(true);
            imageView.setOnClickListener(clickListener);
            return imageView;
        }
    }

    private class PageAdapter extends android.support.v13.app.FragmentStatePagerAdapter
    {

        PageAdapter(FragmentManager fragmentManager)
        {
            super(fragmentManager);
        }

        // One extra page at the end offers to start again
        @Override
        public int getCount()
        {
            // For example, pageCount 5 gives six pages: indices 0 to 4 show images and index 5 is
            // the restart page.
            return pageCount + 1;
        }

        @Override
        public Fragment getItem(int pageIndex)
        {
            PageFragment fragment = new PageFragment();
            // Pages below pageCount map to <book>/<index>.jpg, the same naming onCreate used to
            // count them.
            String bookPath = StorageUtils.resolveStoragePath(story.resolvePath("book"));
            fragment.pageIndex = pageIndex;
            OnClickListener clickListener;
            if (pageIndex < pageCount)
            {
                fragment.imagePath = String.format(Locale.US, "%s/%d.jpg", bookPath, pageIndex);
                // Content pages accept taps but do nothing with them.
                clickListener = new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                    }
                };
            }
            else
            {
                clickListener = new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Moving to page 0 makes the pager fire onPageSelected(0), which plays
                        // page 0's audio again.
                        pager.setCurrentItem(0);
                    }
                };
            }
            fragment.clickListener = clickListener;
            return fragment;
        }
    }

    /**
     * Only the story title is passed, and onCreate looks the story up again by that title in
     * StoryManager.
     */
    public static ListenFragment newInstance(Story story)
    {
        ListenFragment fragment = new ListenFragment();
        Bundle args = new Bundle();
        args.putString("story", story.title);
        fragment.setArguments(args);
        return fragment;
    }

    Story story;
    /**
     * Number of image pages found in onCreate; the index equal to pageCount is the extra
     * listen-again page.
     */
    int pageCount;
    /**
     * First language folder found, with ZH checked before EN, or null when neither exists, which
     * hides the audio button.
     */
    String language;
    MediaPlayer player;
    /**
     * Path last given to the player. Both play methods return early when asked for this same path,
     * so a caller that wants a replay must clear it first, as the audio button does.
     */
    String currentAudioPath;
    PageAdapter adapter;
    ViewPager pager;
    Button audioButton;

    /**
     * Plays <book>/<page>.mp3 for a content page, or the bundled listen-again clip when page
     * equals pageCount; a page with no audio file just stops whatever was playing.
     */
    void playPage(int page)
    {
        Log.d("ASS", "Play audio!");

        String bookPath = StorageUtils.resolveStoragePath(story.resolvePath("book"));
        String path = String.format(Locale.US, "%s/%d.mp3", bookPath, page);
        // Selecting the page whose audio is already loaded leaves playback running instead of
        // restarting it.
        if (path.equals(currentAudioPath))
        {
            return;
        }

        releasePlayer();

        // The page after the last one plays the "listen again" prompt
        if (page == pageCount)
        {
            // Cleared so that moving back to any content page counts as a new path.
            currentAudioPath = null;
            try
            {
                // MediaPlayer.create prepares the resource itself; if start throws, the catch
                // frees the player and nulls the field.
                player = MediaPlayer.create(getActivity(), R.raw.listen_again);
                player.start();
            }
            catch (Exception e)
            {
                releasePlayer();
            }
            return;
        }

        File file = new File(path);
        if (!file.exists())
        {
            releasePlayer();
            currentAudioPath = null;
            return;
        }

        currentAudioPath = path;

        try
        {
            player = new MediaPlayer();
            player.setDataSource(path);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    // When narration ends, the player is freed. After 1000 ms a ding plays, but
                    // only if nothing else started in the meantime and the fragment is still
                    // resumed.
                    releasePlayer();
                    (new Handler()).postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (isPlayerIdle() && isResumed()) {
                                try
                                {
                                    player = MediaPlayer.create(getActivity(), R.raw.ding2);
                                    player.start();
                                }
                                catch (Exception e)
                                {
                                    releasePlayer();
                                }
                            }
                        }
                    }, 1000);
                }
            });
            // prepare is synchronous, so the file is loaded on the calling thread before playback
            // starts.
            player.prepare();
            player.start();
        }
        catch (Exception e)
        {
            releasePlayer();
        }
    }

    /**
     * True when there is no player or it is not playing. The audio button and the delayed ding
     * check it so they do not cut into running audio.
     */
    boolean isPlayerIdle()
    {
        return player == null || !player.isPlaying();
    }

    /**
     * Stops, resets and frees the player, printing any exception. The finally block nulls the
     * field in every case, so later idle checks and new assignments start from no player.
     */
    void releasePlayer()
    {
        try
        {
            if (player != null)
            {
                Log.d("ASS", "Release audio");
                if (player.isPlaying()) { player.stop(); }
                player.reset();
                player.release();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            player = null;
        }
    }

    /**
     * Plays the translated narration at <book>/<language>/<page>.mp3. It does nothing on the
     * listen-again page or when that path is already current, and clears the path when the file is
     * missing. When it finishes it only frees the player, with no ding.
     */
    void playLanguageAudio(int page)
    {
        String bookPath = StorageUtils.resolveStoragePath(story.resolvePath("book"));
        String path = String.format(Locale.US, "%s/%s/%d.mp3", bookPath, language, page);
        if (page == pageCount || path.equals(currentAudioPath))
            return;

        releasePlayer();

        File file = new File(path);
        if (file.exists())
        {
            currentAudioPath = path;

            try
            {
                player = new MediaPlayer();
                player.setDataSource(path);
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    @Override
                    public void onCompletion(MediaPlayer mp)
                    {
                        releasePlayer();
                    }
                });
                player.prepare();
                player.start();
                Log.d("ASS", "Play audio: " + currentAudioPath);
            }
            catch (Exception e)
            {
                releasePlayer();
            }
        }
        else
        {
            currentAudioPath = null;
        }
    }

    public ListenFragment() { }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            String storyTitle = getArguments().getString("story");
            StoryManager manager = StoryManager.getInstance();
            story = manager.findStoryByTitle(storyTitle);

            // Pages are numbered images; count them until the first missing one
            String bookPath = StorageUtils.resolveStoragePath(story.resolvePath("book"));
            for (pageCount = 0; ; ++pageCount)
            {
                String pagePath = String.format(Locale.US, "%s/%d.jpg", bookPath, pageCount);
                Log.d("YAY", "Check file at " + pagePath);
                // With 0.jpg, 1.jpg and 3.jpg present, the loop stops at 2, so pageCount is 2 and
                // the files after the gap are never shown.
                if (!(new File(pagePath)).exists())
                {
                    break;
                }
            }

            Log.d("YAY", "Set page count = " + pageCount);

            language = null;
            // A book that has both folders uses ZH.
            for (String lang : new String[]{"ZH", "EN"})
            {
                String langDir = bookPath + "/" + lang;
                if ((new File(langDir)).exists())
                {
                    language = lang;
                    break;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_listen, container, false);

        pager = (ViewPager) root.findViewById(R.id.pager);
        adapter = new PageAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
        // Every page change, whether by swipe or by the restart tap, goes through playPage.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

            @Override
            public void onPageSelected(int i) {
                playPage(i);
            }
        });

        audioButton = (Button) root.findViewById(R.id.listen_button_audio);
        audioButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The button acts only while nothing is playing. Clearing the path lets the same
                // translation play again after it has finished, because completion frees the
                // player but keeps the path.
                if (isPlayerIdle())
                {
                    currentAudioPath = null;
                    playLanguageAudio(pager.getCurrentItem());
                }
            }
        });

        if (language != null)
        {
            // The button image shows which language will be played.
            audioButton.setBackgroundResource(language.equals("ZH") ?
                    R.drawable.button_audio_zh : R.drawable.button_audio_en);
        }
        audioButton.setVisibility(language == null ? View.GONE : View.VISIBLE);

        return root;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Page 0 is played directly because the pager reports no selection for its first page.
        playPage(0);
    }

    @Override
    public void onStop()
    {
        // Frees the player and clears the path so the next onStart plays page 0 from the
        // beginning.
        releasePlayer();
        currentAudioPath = null;
        super.onStop();
    }

}
