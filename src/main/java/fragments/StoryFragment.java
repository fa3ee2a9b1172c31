/*
 * Shows the story catalogue as a horizontally scrolling carousel filtered by grade and language,
 * and launches the act, spell, listen, speak and tell activities for a chosen story through the
 * host activity's StoryFragmentListener. On start, StoryLoadTask fetches the catalogue from the
 * server, or reads the cached story.json when the request fails or the session is unnamed.
 * restoreFilterState then rebuilds storyList through refreshStoryList, and the carousel pulls its
 * cards from provideView. Tapping a card runs selectStory, which copies the card into a floating
 * panel and enables only the actions the story offers. Each action is stored in pendingAction and
 * run from onLoaded once content is ready; speak first finds or creates a remote project and syncs
 * its files. An AssignmentPoller polls between onStart and onStop and slides in an invite banner
 * when it reports an assignment from a known user.
 */
package fragments;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ETLlearning.ETLPlays.R;
import com.beltato.moooplus.AssignmentPoller;
import com.beltato.moooplus.FontedTextView;
import com.beltato.moooplus.HorizontalCarousel;
import com.beltato.moooplus.HttpHelper;
import com.beltato.moooplus.MainActivity;
import com.beltato.moooplus.PathUtils;
import com.beltato.moooplus.StorageUtils;
import com.beltato.moooplus.Story;
import com.beltato.moooplus.StoryManager;
import com.beltato.moooplus.StoryThumbnail;
import com.beltato.moooplus.Thumbnail;
import com.beltato.moooplus.UserSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import app.sync.BatchDownloader;
import app.sync.FileSyncManager;
import norvibex.ScriptLayer;
import norvibex.Segment;
import portfolio.PortfolioEntry;
import project.Project;
import project.ProjectManager;
import project.RemoteProject;
import project.RemoteProjects;

/**
 * Acts in five callback roles at once: it supplies carousel item views, receives assignments from
 * the poller, hears when a story thumbnail has loaded, consumes back presses and receives the
 * project picked in a project list.
 */
public class StoryFragment extends Fragment implements HorizontalCarousel.ItemViewProvider, AssignmentPoller.AssignmentListener,
        StoryThumbnail.ThumbListener, BackPressHandler, ProjectListFragment.ProjectListener {
    /**
     * Set only when the host activity implements StoryFragmentListener, and cleared again in
     * onDetach; the call sites that check it for null then skip navigation without any message.
     */
    private StoryFragmentListener listener;
    View rootView;
    View leftMenuContainer;
    View menuView;
    View userContainer;
    View inviteView;
    View panelView;
    ImageView thumbnailImage;
    View buttonsView;
    View lockedView;
    ImageView background1;
    ImageView background2;
    Button languageButton;
    Button gradeButton;
    TextView messageText;
    TextView inviteLabel;
    ImageView inviteImage;
    ImageView inviteImage2;

    ImageButton actButton;
    ImageButton spellButton;
    ImageButton listenButton;
    ImageButton tellButton;
    ImageButton speakButton;

    StoryThumbnail selectedStory;
    HorizontalCarousel carousel;
    ViewGroup languageMenu;
    ViewGroup gradeMenu;
    ProgressDialog progressDialog;
    /**
     * Built by openStoryAction and run from onLoaded; it reads selectedStory when it runs, not
     * when it is built.
     */
    Runnable pendingAction;
    /**
     * Stories that passed the current filter, in StoryManager order; carousel indexes are indexes
     * into this list, so it has to be rebuilt before the carousel is repopulated.
     */
    ArrayList<StoryThumbnail> storyList;
    /**
     * Filled in onCreate; position n must match child n of the language menu and entry n of the
     * labels in highlightMenuItem, because menu taps are turned into codes by child index.
     */
    ArrayList<String> languageCodes;

    /**
     * The filter now applied; refreshStoryList compares against it to skip a rebuild, so setting
     * it to -1 or "" forces the next refresh to run.
     */
    int filterGrade;
    /**
     * Fallbacks used by restoreFilterState only when the preferences hold no saved filter; onStop
     * also copies the live filter into these fields.
     */
    int savedGrade = 1;
    String filterLanguage = "";
    String savedLanguage = "en";
    /**
     * Scroll offset captured in onStop and restored once after the next populate, then reset to 0
     * so later filter changes start at the left end.
     */
    int savedScrollX;
    /**
     * Created once per fragment instance in onCreate; onStart starts polling and both onStop and
     * onDestroyView stop it.
     */
    AssignmentPoller syncController;

    /**
     * The arguments bundle is empty; nothing in this fragment reads it back.
     */
    public static StoryFragment newInstance() {
        StoryFragment fragment = new StoryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order here fixes what each language menu row means; for example, tapping row 2
        // selects "zh".
        languageCodes = new ArrayList<>();
        languageCodes.add("en");
        languageCodes.add("ms");
        languageCodes.add("zh");
        languageCodes.add("ta");

        // Registering this fragment means onAssignment may fire whenever polling is active, so
        // that callback must cope with a destroyed view.
        syncController = new AssignmentPoller();
        syncController.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view reference taken here is cleared in onDestroyView, so code that posts work to
        // run later has to tolerate null fields.
        rootView = inflater.inflate(R.layout.fragment_story, container, false);

        leftMenuContainer = rootView.findViewById(R.id.story_view_leftmenu);
        menuView = rootView.findViewById(R.id.story_view_menu);
        // The logo is shown in grey while the current user is unnamed, which is the same condition
        // that switches the rest of the screen to offline, downloaded-only content.
        StorageUtils.setGrayscale(rootView.findViewById(R.id.story_image_logo), UserSession.getInstance().hasUnnamedCurrent());

        thumbnailImage = (ImageView) rootView.findViewById(R.id.story_image_thumbnail);

        buttonsView = rootView.findViewById(R.id.story_view_buttons);
        lockedView = rootView.findViewById(R.id.story_view_locked);

        panelView = rootView.findViewById(R.id.story_view_panel);
        // Tapping the backdrop of the floating panel dismisses it; handleBackPress does the same
        // for the back key.
        panelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (panelView.getVisibility() == View.VISIBLE) {
                    panelView.setVisibility(View.GONE);
                }
            }
        });

        languageButton = (Button) rootView.findViewById(R.id.story_button_language);
        languageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening one menu always closes the other, so at most one dropdown is visible at
                // a time.
                languageMenu.setVisibility(languageMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                gradeMenu.setVisibility(View.GONE);
            }
        });
        languageMenu = (ViewGroup) rootView.findViewById(R.id.story_view_languagemenu);
        // A row's position in the menu is its identity: selectLanguage maps it through
        // languageCodes.
        View.OnClickListener languageClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewGroup parent = (ViewGroup) view.getParent();
                selectLanguage(parent.indexOfChild(view));
            }
        };
        for (int n = 0; n < languageMenu.getChildCount(); n++) {
            View child = languageMenu.getChildAt(n);
            child.setClickable(true);
            child.setOnClickListener(languageClick);
        }

        // A tap anywhere that no child view consumes closes both dropdowns.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenus();
            }
        });

        gradeButton = (Button) rootView.findViewById(R.id.story_button_grade);
        gradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gradeMenu.setVisibility(gradeMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                languageMenu.setVisibility(View.GONE);
            }
        });
        gradeMenu = (ViewGroup) rootView.findViewById(R.id.story_view_grademenu);
        View.OnClickListener gradeClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewGroup parent = (ViewGroup) view.getParent();
                // For the grade menu the child index is the grade itself, so row 0 filters grade 0
                // (which also matches level "K") and row 3 filters grade 3.
                selectGrade(parent.indexOfChild(view));
            }
        };
        for (int n = 0; n < gradeMenu.getChildCount(); n++) {
            View child = gradeMenu.getChildAt(n);
            child.setClickable(true);
            child.setOnClickListener(gradeClick);
        }

        actButton = (ImageButton) rootView.findViewById(R.id.story_button_act);
        actButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openStoryAction("act");
            }
        });
        spellButton = (ImageButton) rootView.findViewById(R.id.story_button_spell);
        spellButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openStoryAction("spell");
            }
        });
        speakButton = (ImageButton) rootView.findViewById(R.id.story_button_speak);
        speakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openStoryAction("speak");
            }
        });
        // Teachers and other users see different buttons in the same slot; listenButton points at
        // whichever is shown, and openStoryAction("listen") branches on the same teacher check.
        if (UserSession.getInstance().isCurrentTeacher()) {
            rootView.findViewById(R.id.story_view_teach).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.story_view_listen).setVisibility(View.GONE);
            listenButton = (ImageButton) rootView.findViewById(R.id.story_button_teach);
        }
        else {
            rootView.findViewById(R.id.story_view_teach).setVisibility(View.GONE);
            rootView.findViewById(R.id.story_view_listen).setVisibility(View.VISIBLE);
            listenButton = (ImageButton) rootView.findViewById(R.id.story_button_listen);
        }
        listenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openStoryAction("listen");
            }
        });
        tellButton = (ImageButton) rootView.findViewById(R.id.story_button_tell);
        tellButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // selectStory enables this button only on screens larger than normal and only for
                // named users.
                listener.onStoryPlay(selectedStory);
            }
        });

        Button projectButton = (Button) rootView.findViewById(R.id.story_button_project);
        projectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening with no story and no assignment lets the listener decide what to show;
                // this fragment is passed on as the ProjectListener, so the user's choice comes
                // back through onProjectSelected.
                if (listener != null) {
                    listener.onStoryOpened(null, null, StoryFragment.this);
                }
            }
        });

        background1 = (ImageView) rootView.findViewById(R.id.story_image_background1);
        background2 = (ImageView) rootView.findViewById(R.id.story_image_background2);
        // The tag holds the index of the background now shown in background2; the carousel touch
        // handler reads it to pick a different one.
        background2.setTag(0);
        messageText = (TextView) rootView.findViewById(R.id.story_text_message);

        carousel = (HorizontalCarousel) rootView.findViewById(R.id.story_scroll_content2);
        carousel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Each time a finger lifts from the carousel, the user badge slides out and the
                // background crossfades to another image.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    slideOutInvite(userContainer);

                    int[] bgnumbers = new int[] {
                            R.drawable.story_bg_1,
                            R.drawable.story_bg_2,
                            R.drawable.story_bg_3,
                            R.drawable.story_bg_4
                    };
                    int count = bgnumbers.length;
                    int number = (Integer) background2.getTag();
                    background1.setImageDrawable(background2.getDrawable());
                    // Adding 1 plus a random offset from 0 to count-2 never lands back on the
                    // current index; with count 4 and number 2 the result is (3 + 0..2) % 4, which
                    // is 3, 0 or 1.
                    int next = ((number + 1) + (new Random().nextInt(count - 1))) % count;
                    background2.setTag(next);
                    background2.setImageBitmap(BitmapFactory.decodeResource(getResources(), bgnumbers[next]));

                    // background1 now holds the old image underneath, so fading background2 in
                    // from transparent gives a crossfade.
                    background2.setAlpha(0.0f);
                    background2.animate().alpha(1.0f).setDuration(1000).setListener(
                        new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {}
                            @Override
                            public void onAnimationRepeat(Animator animator) {}
                            @Override
                            public void onAnimationCancel(Animator animator) {}

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                // Once background2 is fully opaque, the old image below it is no
                                // longer visible and its bitmap reference is dropped.
                                background1.setImageBitmap(null);
                            }
                    });
                }
                // Returning false leaves the touch unconsumed, so the carousel still scrolls
                // normally.
                return false;
            }
        });

        UserSession.getInstance().current.bindImage((ImageView) rootView.findViewById(R.id.story_image_user));
        UserSession.getInstance().current.bindLabel((TextView) rootView.findViewById(R.id.story_label_user));
        // The parent of the user image is the badge that slideInInvite and slideOutInvite move as
        // a whole.
        userContainer = (View) rootView.findViewById(R.id.story_image_user).getParent();

        inviteView = rootView.findViewById(R.id.story_view_invite);
        // The height is known only after layout, so the banner is moved above its own top edge on
        // a later pass; this keeps it hidden until an assignment slides it in.
        inviteView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    inviteView.setTranslationY(-inviteView.getHeight());
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        inviteLabel = (TextView) rootView.findViewById(R.id.story_label_invite);
        inviteImage = (ImageView) rootView.findViewById(R.id.story_image_invite);
        inviteView.setClickable(true);
        inviteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInviteClicked();
            }
        });
        inviteImage2 = (ImageView) rootView.findViewById(R.id.story_image_invite2);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Bitmaps are detached before the references are dropped; the thumbnail holds a capture
        // made in selectStory and background1 may still hold the previous background.
        thumbnailImage.setImageBitmap(null);
        background1.setImageBitmap(null);

        rootView = null;
        leftMenuContainer = null;
        menuView = null;
        thumbnailImage = null;
        buttonsView = null;
        lockedView = null;
        panelView = null;
        languageButton = null;
        languageMenu = null;
        gradeButton = null;
        gradeMenu = null;
        actButton = null;
        spellButton = null;
        listenButton = null;
        speakButton = null;
        tellButton = null;
        background1 = null;
        background2 = null;
        messageText = null;
        carousel = null;
        userContainer = null;
        inviteView = null;
        inviteLabel = null;
        inviteImage = null;
        inviteImage2 = null;

        // Polling is stopped here as well as in onStop, so no assignment callback arrives after
        // the view fields have been cleared.
        if (syncController != null) {
            syncController.stopPolling();
        }

        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the activity does not implement the listener interface, listener stays null and the
        // null-checked navigation is skipped.
        if (activity instanceof StoryFragmentListener) {
            listener = (StoryFragmentListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Builds the action panel for the card at index: it works out which actions are available,
     * picks the buttons or the locked notice, and places a snapshot of the card where the card
     * sits on screen.
     */
    void selectStory(int index) {
        selectedStory = storyList.get(index);
        if (selectedStory == null) {
            return;
        }
        Log.d("STORY", "Current preview = " + selectedStory.storyId);

        // Act starts enabled for every story, while book, games and speak depend on the story's
        // feature list and tell depends on screen size.
        boolean hasBook = true;
        boolean hasGames = true;
        boolean hasAct = true;
        boolean hasSpeak = true;
        boolean hasTell = false;

        if (selectedStory.features.contains("book") == false)
            hasBook = false;
        if (selectedStory.features.contains("Games") == false)
            hasGames = false;
        if (selectedStory.features.contains("speak") == false)
            hasSpeak = false;

        // Tell is offered only when the screen size class is larger than normal, for example on a
        // large tablet.
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenSize > Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            hasTell = true;
        }

        // For an unnamed user each action also needs its content downloaded locally, and tell is
        // always off; if no local story matches, the method returns before the panel is shown.
        if (UserSession.getInstance().hasUnnamedCurrent()) {
            Story story = selectedStory.findMatchingStory();
            if (story == null) {
                return;
            }

            hasBook &= story.hasDownloaded("listen");
            hasGames &= story.hasDownloaded("spell");
            hasAct &= story.hasDownloaded("act");
            hasSpeak &= story.hasDownloaded("speak");
            hasTell = false;
        }

        // Unavailable actions stay visible at half opacity rather than being hidden.
        actButton.setEnabled(hasAct);
        actButton.setAlpha(hasAct ? 1.0f : 0.5f);
        speakButton.setEnabled(hasSpeak);
        speakButton.setAlpha(hasSpeak ? 1.0f : 0.5f);
        spellButton.setEnabled(hasGames);
        spellButton.setAlpha(hasGames ? 1.0f : 0.5f);
        listenButton.setEnabled(hasBook);
        listenButton.setAlpha(hasBook ? 1.0f : 0.5f);
        tellButton.setEnabled(hasTell);
        tellButton.setAlpha(hasTell == false ? 0.5f : 1.0f);

        panelView.setVisibility(View.VISIBLE);
        View openButton;
        // A locked story shows the locked notice instead of the action buttons, and whichever is
        // shown becomes the view placed next to the thumbnail.
        if (selectedStory.locked) {
            buttonsView.setVisibility(View.GONE);
            lockedView.setVisibility(View.VISIBLE);
            openButton = lockedView;
        }
        else {
            buttonsView.setVisibility(View.VISIBLE);
            lockedView.setVisibility(View.GONE);
            openButton = buttonsView;
        }

        // The snapshot is laid over the card at the card's on-screen position: the carousel offset
        // plus the card offset, minus the current scroll.
        int panelWidth = carousel.getWidth();
        View view = carousel.getVisibleView(index);
        Bitmap bitmap = StorageUtils.captureView(view);
        thumbnailImage.setImageBitmap(bitmap);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) thumbnailImage.getLayoutParams();
        RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams) openButton.getLayoutParams();
        layoutParams.topMargin = carousel.getTop() + view.getTop();
        int thumbLeft = carousel.getLeft() + view.getLeft() - carousel.getScrollX();
        int rightMargin = panelWidth - thumbLeft - bitmap.getWidth();

        String text = null;

        // A card whose centre lies in the left half is anchored to the left with the buttons after
        // it, otherwise to the right with the buttons before it; with panelWidth 1000 and a
        // 200-wide card at 700, the centre 800 is past 500, so rightMargin is 1000 - 700 - 200 =
        // 100.
        if (thumbLeft + bitmap.getWidth() / 2 <= panelWidth / 2) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
            layoutParams.leftMargin = thumbLeft;
            layoutParams.rightMargin = 0;

            buttonParams.removeRule(RelativeLayout.START_OF);
            buttonParams.removeRule(RelativeLayout.END_OF);
            buttonParams.addRule(RelativeLayout.END_OF, R.id.story_image_thumbnail);
            buttonParams.leftMargin = 20;
            buttonParams.rightMargin = 0;
            text = "Button left margin 1";
        }
        else {
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = rightMargin;

            buttonParams.removeRule(RelativeLayout.START_OF);
            buttonParams.removeRule(RelativeLayout.END_OF);
            buttonParams.addRule(RelativeLayout.START_OF, R.id.story_image_thumbnail);
            buttonParams.leftMargin = 0;
            buttonParams.rightMargin = 20;
            text = "Button left margin 2";
        }

        Log.d("ASS", text);
    }

    @Override
    public View provideView(int index, View view, ViewGroup parent) {
        if (view == null) {
            view = buildStoryItemView();
        }
        // The card's tag is read by its click listener to tell selectStory which story was tapped.
        view.setTag(index);
        // The border cycles through six drawables, so cards 0 and 6 share a border.
        switch (index % 6) {
            case 0:
                view.setBackground(getResources().getDrawable(R.drawable.border_story_1));
                break;
            case 1:
                view.setBackground(getResources().getDrawable(R.drawable.border_story_2));
                break;
            case 2:
                view.setBackground(getResources().getDrawable(R.drawable.border_story_3));
                break;
            case 3:
                view.setBackground(getResources().getDrawable(R.drawable.border_story_4));
                break;
            case 4:
                view.setBackground(getResources().getDrawable(R.drawable.border_story_5));
                break;
            case 5:
                view.setBackground(getResources().getDrawable(R.drawable.border_story_6));
                break;
        }

        final StoryThumbnail story = storyList.get(index);

        ImageView imageView = (ImageView) view.findViewWithTag(100);
        // The previous image is cleared first so a recycled card does not show another story's
        // thumbnail while the new one loads.
        imageView.setImageBitmap(null);
        story.loadThumbnail(imageView);

        TextView textView = (TextView) view.findViewWithTag(101);
        textView.setText(story.synopsis);
        ViewGroup viewGroup = (ViewGroup) textView.getParent();
        // The synopsis text's parent gets the index too, because tapping the synopsis reads the
        // tag from its parent rather than from the card.
        viewGroup.setTag(index);

        textView = (TextView) view.findViewWithTag(102);
        int charCount = story.characterCount;
        // The singular string is used only when the count is 0 or 1.
        textView.setText(getString(charCount > 1 ? R.string.characters : R.string.character, charCount));

        RelativeLayout relativeLayout = (RelativeLayout) view.findViewWithTag(103);
        // Removing all children matters on a recycled card, which still holds the character cells
        // of the story it showed before.
        relativeLayout.removeAllViews();

        // Character cells form a grid of three per row scaled from carousel.spacing; with spacing
        // 320 each cell is 80 wide, the gap is 10 and a full row is 3*80 + 2*10 = 260.
        int perRow = 3;
        int padding = 2;
        int marginX = 10 * carousel.spacing / 320;
        int itemWidth = (80 * carousel.spacing / 320);
        int lineWidth = itemWidth * perRow + marginX * (perRow - 1);
        for (int n = 0; n < story.items.size(); n += perRow) {
            // The last row takes what is left over; with 5 items the row starting at n=3 holds 5 -
            // 3 = 2 cells.
            int itemCount = n + perRow >= story.items.size() ? story.items.size() - n : perRow;
            int lineOffset = 0;
            // Rows after the first that are short get centred: two cells span 2*90 - 10 = 170, so
            // the offset is (260 - 170) / 2 = 45; the first row always starts at 0, even when it
            // is short.
            if ((n > 0) && (itemCount * (itemWidth + marginX) - marginX < lineWidth)) {
                lineOffset = (lineWidth - (itemCount * (itemWidth + marginX) - marginX)) / 2;
            }
            for (int i = 0; i < itemCount; i++) {
                final Thumbnail thumb = story.items.get(n + i);
                final ImageView cellFrame = new ImageView(getActivity());
                cellFrame.setBackground(getResources().getDrawable(R.drawable.border_black_white_2dp));
                cellFrame.setPadding(padding, padding, padding, padding);
                relativeLayout.addView(cellFrame);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cellFrame.getLayoutParams();
                layoutParams.width = itemWidth;
                layoutParams.height = itemWidth;
                layoutParams.leftMargin = (itemWidth + marginX) * i + lineOffset;
                // Rows are stacked at one cell plus one gap apart, so the second row starts at 90
                // when spacing is 320.
                layoutParams.topMargin = (itemWidth + marginX) * (n / perRow);

                // The image is loaded on a later pass, once the cell has been added and laid out.
                cellFrame.post(new Runnable() {
                    @Override
                    public void run() {
                        // A URL starting with http goes through the thumbnail's own loader;
                        // anything else is decoded directly with loadBitmap.
                        if (thumb.url.startsWith("http")) {
                            thumb.loadInto(cellFrame);
                        } else {
                            cellFrame.setImageBitmap(thumb.loadBitmap());
                        }
                    }
                });
            }
        }

        // The card is greyed out when the story is locked, or when an unnamed user has no matching
        // local story; in the second case selectStory also leaves the panel closed.
        boolean loading = story.locked;
        if (UserSession.getInstance().hasUnnamedCurrent()) {
            loading |= story.findMatchingStory() == null;
        }
        StorageUtils.setGrayscale(view, loading);

        return view;
    }

    /**
     * Builds one empty card sized from the carousel: the thumbnail on top, a divider, then a
     * scrolling column with the synopsis, the character count and the character grid.
     */
    View buildStoryItemView() {
        int itemWidth = carousel.spacing;
        int itemHeight = carousel.getHeight();
        int padding = 3;
        // The title area scales with carousel height; a 500-pixel carousel gives 90 * 500 / 500 =
        // 90 pixels.
        int titleHeight = 90 * itemHeight / 500;

        // story view (vertical container)
        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        // story thumbnail
        ImageView imageView = new ImageView(getActivity());
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setTag(100);
        if (imageView.getParent() != null) {
            ((ViewGroup) imageView.getParent()).removeView(imageView);
        }

        linearLayout.addView(imageView);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
        layoutParams.width = itemWidth - padding - padding;
        // The thumbnail keeps a 4:3 shape based on the card width; with spacing 320 it is 240 high
        // and 314 wide after the padding on both sides.
        layoutParams.height = itemWidth * 3 / 4;
        layoutParams.topMargin = padding;
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        // white divider
        View view = new View(getActivity());
        view.setBackgroundColor(0xffffffff);
        linearLayout.addView(view);
        layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        layoutParams.height = padding;
        // The divider is exactly as wide as the thumbnail above it.
        layoutParams.width = ((LinearLayout.LayoutParams) imageView.getLayoutParams()).width;

        // scroll view
        ScrollView scrollView = new ScrollView(getActivity());
        linearLayout.addView(scrollView);
        layoutParams = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
        layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        layoutParams.bottomMargin = padding;
        layoutParams.rightMargin = padding;
        layoutParams.leftMargin = padding;

        // scroll view (vertical container)
        LinearLayout verticalLayout1 = new LinearLayout(getActivity());
        verticalLayout1.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(verticalLayout1);
        verticalLayout1.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
        verticalLayout1.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;

        TextView textView = new FontedTextView(getActivity());
        textView.setTextSize(20.0f);
        textView.setTextColor(0xff000000);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        // Tag 101 is the synopsis that provideView fills; its click listener relies on provideView
        // also tagging this text's parent with the card index.
        textView.setTag(101);
        textView.setVerticalScrollBarEnabled(true);
        textView.setMovementMethod(new ScrollingMovementMethod());
        verticalLayout1.addView(textView);
        layoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
        layoutParams.height = titleHeight;
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        layoutParams.topMargin = 10;
        layoutParams.rightMargin = 10;
        layoutParams.leftMargin = 10;
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        textView.setClickable(true);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewGroup viewGroup = (ViewGroup) view.getParent();
                selectStory((Integer) viewGroup.getTag());
            }
        });

        textView = new FontedTextView(getActivity());
        textView.setTag(102);
        textView.setTextSize(20.0f);
        textView.setTextColor(0xff000000);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);

        verticalLayout1.addView(textView);
        layoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.topMargin = 5;
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        // character thumbnail container
        RelativeLayout relativeLayout = new RelativeLayout(getActivity());
        // Tag 103 is the container that provideView empties and refills with character cells.
        relativeLayout.setTag(103);
        verticalLayout1.addView(relativeLayout);
        layoutParams = (LinearLayout.LayoutParams) relativeLayout.getLayoutParams();
        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.topMargin = 10;
        layoutParams.bottomMargin = 20;
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        // One listener serves both the whole card and the inner column, and each of them carries
        // the card index as its tag.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int index = (Integer) view.getTag();
                selectStory(index);
            }
        };

        linearLayout.setClickable(true);
        linearLayout.setOnClickListener(listener);
        verticalLayout1.setClickable(true);
        verticalLayout1.setOnClickListener(listener);
        return linearLayout;
    }

    /**
     * The row index is passed straight through as the grade; the current language is kept.
     */
    void selectGrade(int index) {
        Log.d("ASS", "Filter grade:" + index + ", current = " + filterGrade);
        highlightMenuItem(gradeMenu, index);
        refreshStoryList(index, filterLanguage);
        hideMenus();
    }

    /**
     * The row index is turned into a code through languageCodes; the current grade is kept.
     */
    void selectLanguage(int index) {
        highlightMenuItem(languageMenu, index);
        refreshStoryList(filterGrade, languageCodes.get(index));
        hideMenus();
    }

    void hideMenus() {
        gradeMenu.setVisibility(View.GONE);
        languageMenu.setVisibility(View.GONE);
    }

    /**
     * The UI is reset on every start, and loading is deferred until after the first layout pass
     * because refreshStoryList sizes the carousel from its measured height.
     */
    @Override
    public void onStart() {
        super.onStart();

        Log.d("ASS", "On start!");
        panelView.setVisibility(View.GONE);
        hideMenus();
        inviteImage2.setVisibility(View.GONE);

        // The host must be MainActivity, as getActivity is cast to it to reset the shared thumb
        // and side panels.
        slideInInvite(userContainer);
        ((MainActivity) getActivity()).showThumb(null);
        ((MainActivity) getActivity()).setPanels(leftMenuContainer, menuView, null);

        // Load the stories and start polling after a short delay
        messageText.setText(getString(R.string.loading_stories));
        // Grade 1 is highlighted as a first visual default, and restoreFilterState later replaces
        // it with the saved filter.
        gradeMenu.post(new Runnable() {
            @Override
            public void run() {
                try {
                    highlightMenuItem(gradeMenu, 1);
                    // About one second later, the catalogue load and assignment polling start
                    // together; the Handler is created on the main thread because this code runs
                    // in a posted runnable.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new StoryLoadTask(StoryFragment.this).execute();
                            syncController.startPolling();
                        }
                    }, 1000);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * The live filter and scroll position are copied before the view is hidden, and any progress
     * dialog is dismissed so it does not outlive the screen.
     */
    @Override
    public void onStop() {
        savedScrollX = carousel.getScrollX();
        savedGrade = filterGrade;
        savedLanguage = filterLanguage;
        Log.d("Scroll", "Scroll = " + savedScrollX);

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (syncController != null) {
            syncController.stopPolling();
        }
        super.onStop();
    }

    /**
     * Rebuilds storyList for a grade and language, saves the choice in the default preferences and
     * repopulates the carousel.
     */
    void refreshStoryList(int grade, String language) {
        // Nothing happens before the catalogue is loaded or when the filter is unchanged, which is
        // why callers that must force a rebuild reset filterGrade first.
        if ((StoryManager.getInstance().storyInfos == null) || ((filterGrade == grade) && (filterLanguage.equals(language)))) {
            return;
        }

        // The choice is saved before filtering, so it is kept even when no stories match.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("filterGrade", grade);
        editor.putString("filterLanguage", language);
        editor.apply();

        storyList = new ArrayList<>();
        Log.d("ASS", "Start filter: " + grade + "/" + language);
        for (StoryThumbnail story : StoryManager.getInstance().storyInfos) {
            String filterNumber = Integer.toString(grade);
            // A negative grade matches every level, and grade 0 also matches level "K"; otherwise
            // the level string must equal the grade number, for example "2" for grade 2.
            boolean gradeMatch = (grade < 0 || story.level.equals(filterNumber) || ((grade == 0) && story.level.equals("K")));
            // The language test is a substring check, so a story whose language is "en,zh" appears
            // under both codes.
            boolean langMatch = (language == null || story.language.contains(language));
            if (gradeMatch && langMatch) {
                Log.d("ASS", "Add " + story.storyId);
                storyList.add(story);
                // Every story kept in the list reports its loading back to onLoaded.
                story.setListener(this);
            }
        }
        Log.d("ASS", "End filter = " + storyList.size());
        messageText.setText(storyList.size() == 0 ? getString(R.string.no_story) : "");

        // The new filter is recorded only after the list has been rebuilt.
        filterGrade = grade;
        filterLanguage = language;

        // Sizing happens on a posted runnable so that the carousel's measured height is available.
        carousel.post(new Runnable() {
            @Override
            public void run() {
                try {
                    carousel.resetScroll();
                    carousel.itemCount = storyList.size();
                    int height = carousel.getMeasuredHeight();
                    // Card spacing is 320/500 of the carousel height and the item width is 50/320
                    // of that; a height of 500 gives spacing 320 and itemWidth 50.
                    carousel.spacing = height * 320 / 500;
                    carousel.itemWidth = carousel.spacing * 50 / 320;
                    carousel.setDelegate(StoryFragment.this);
                    carousel.populate();
                    // The saved scroll is applied one more pass later, after populate has laid out
                    // the cards, and is then reset.
                    carousel.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("ASS", "Set scroll X = " + savedScrollX);
                            carousel.setScrollX(savedScrollX);
                            savedScrollX = 0;
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows a language row only if at least one loaded story contains that code; it relies on menu
     * rows matching the order of languageCodes, and any exception (such as no catalogue yet) is
     * printed and the rest skipped.
     */
    void updateLanguageVisibility() {
        try {
            for (int n = 0; n < languageCodes.size(); n++) {
                String languageCode = languageCodes.get(n);
                View cell = languageMenu.getChildAt(n);
                cell.setVisibility(View.GONE);
                for (StoryThumbnail story : StoryManager.getInstance().storyInfos) {
                    if (story.language.contains(languageCode)) {
                        cell.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void pause() {

    }

    @Override
    public boolean handleBackPress() {
        // Back first closes the action panel; only when the panel is already hidden does it return
        // false so the host handles the key.
        if (panelView.getVisibility() == View.VISIBLE) {
            panelView.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Navigation hooks the host activity implements; this fragment never changes screens itself.
     */
    public interface StoryFragmentListener {
        void onSceneSelected(Story story, int sceneIndex);
        void onStoryPlay(StoryThumbnail story);
        /**
         * Both story and assignment may be null, as from the project button; the third argument
         * receives the later project choice.
         */
        void onStoryOpened(StoryThumbnail story, RemoteProject assignment, ProjectListFragment.ProjectListener listener);
        void onProjectOpened(Project project);
        void onSpeakOpened(norvibex.Project project);
        void onSpellRequested(Story story);
        void onListenRequested(Story story);
    }

    /**
     * Loads the catalogue off the main thread and, on the main thread, caches it, hands it to
     * StoryManager and applies the saved filter.
     */
    private static class StoryLoadTask extends AsyncTask<String, Void, String> {

        private Exception error;
        /**
         * Held weakly so an unfinished request does not keep a closed fragment alive;
         * onPostExecute stops if it has been collected.
         */
        WeakReference<StoryFragment> fragmentRef;

        StoryLoadTask(StoryFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        protected String doInBackground(String... urls) {
            String response = null;
            try {
                // An unnamed user never makes the request: response stays null and onPostExecute
                // goes straight to the cache.
                if (UserSession.getInstance().hasUnnamedCurrent()) {
                    error = null;
                }
                else {
                    response = HttpHelper.httpGet(StorageUtils.serverUrl + "/api/v3/stories?src=android", UserSession.authHeaders());
                }
            }
            catch (Exception ex) {
                error = ex;
            }
            return response;
        }

        protected void onPostExecute(String response) {
            // This runs on the main thread, so the fragment's fields can be changed directly here.
            StoryFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            // A failed or skipped request falls back to the last response saved in story.json; if
            // that read fails too, the error is cleared so an empty catalogue is shown instead of
            // an error dialog.
            if ((error != null) || (response == null)) {
                try {
                    Log.d("Task", "Read cache!");
                    FileInputStream fis = fragment.getActivity().openFileInput("story.json");
                    BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    response = stringBuilder.toString();
                    error = null;
                    Log.d("Task", "Cache = " + response);
                }
                catch (Exception ex) {
                    error = null;
                    ex.printStackTrace();
                    response = null;
                }
            }
            if (error == null) {
                try {
                    Log.d("Task", "Write " + response);
                    // With neither a server response nor a cache, an empty catalogue is loaded so
                    // the filter code runs with zero stories.
                    if (response == null) {
                        StoryManager.getInstance().loadStoryInfos(new JSONArray(), "");
                        fragment.restoreFilterState();
                        return;
                    }
                    // Each response is written to the cache before it is parsed, including one
                    // that has just been read from that same cache.
                    FileOutputStream fos = fragment.getActivity().openFileOutput("story.json", Context.MODE_PRIVATE);
                    fos.write(response.getBytes());
                    fos.flush();
                    fos.close();

                    JSONObject jsonObject = new JSONObject(response);
                    // Only a status of "ok" loads stories; any other status shows the server's msg
                    // field, and a missing status field throws and reaches the error dialog below.
                    if (jsonObject.getString("status").equals("ok")) {
                        String baseUrl = jsonObject.optString("base_url");
                        // When base_url is absent or empty, the server URL plus a trailing slash
                        // is used as the base.
                        if (baseUrl == null || baseUrl.isEmpty()) {
                            baseUrl = StorageUtils.serverUrl + "/";
                        }
                        Log.d("ASS", "Base url = " + baseUrl);

                        JSONArray jsonArray = jsonObject.optJSONArray("stories");
                        StoryManager.getInstance().loadStoryInfos(jsonArray, baseUrl);
                        fragment.restoreFilterState();
                    }
                    else {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(fragment.getActivity());
                        dialogBuilder.setTitle(R.string.error)
                                .setMessage(jsonObject.getString("msg"))
                                .setPositiveButton(android.R.string.ok, null)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                        if (fragment.progressDialog != null) {
                            fragment.progressDialog.dismiss();
                            fragment.progressDialog = null;
                        }
                    }
                } catch (Exception ex) {
                    error = ex;
                }
            }

            if (error != null) {
                error.printStackTrace();

                // The dialog is skipped once the fragment has lost its activity or its view, but
                // the progress dialog is still dismissed.
                if ((fragment.getActivity() != null) && (fragment.rootView != null)) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(fragment.getActivity());
                    dialogBuilder.setTitle(R.string.error)
                            .setMessage(error.getMessage())
                            .setPositiveButton(android.R.string.ok, null)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
                if (fragment.progressDialog != null) {
                    fragment.progressDialog.dismiss();
                    fragment.progressDialog = null;
                }
            }
        }
    }

    /**
     * Called by a story thumbnail when its content has loaded, and directly by openStoryAction for
     * unnamed users; it closes the progress dialog and then runs the queued action.
     */
    @Override
    public void onLoaded(StoryThumbnail story) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (pendingAction != null) {
            pendingAction.run();
        }
    }

    /**
     * Applies the filter stored in preferences once the catalogue is in StoryManager, then
     * highlights the menu rows to match what applyFilter actually chose.
     */
    void restoreFilterState() {
        updateLanguageVisibility();

        // -1 differs from every grade the menu can set, so refreshStoryList does not skip the
        // saved filter as unchanged.
        filterGrade = -1;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Preferences take priority; the fields are used only when no value has been saved yet.
        savedGrade = pref.getInt("filterGrade", savedGrade);
        savedLanguage = pref.getString("filterLanguage", savedLanguage);
        applyFilter(savedGrade, savedLanguage);
        highlightMenuItem(languageMenu, languageCodes.indexOf(filterLanguage));
        highlightMenuItem(gradeMenu, filterGrade);
    }

    /**
     * Applies a filter, and if it matches nothing while the catalogue is not empty, switches to
     * the first story's grade and language so the carousel is never empty for no reason.
     */
    void applyFilter(int grade, String language) {
        refreshStoryList(grade, language);
        if ((storyList.size() == 0) && (StoryManager.getInstance().storyInfos.size() > 0)) {
            int foundGrade = 0;
            String foundLanguage = languageCodes.get(0);
            StoryThumbnail firstStory = StoryManager.getInstance().storyInfos.get(0);

            try {
                // A level that is not a number, such as "K", leaves foundGrade at 0, which
                // refreshStoryList matches against "K" anyway.
                foundGrade = Integer.parseInt(firstStory.level);
            }
            catch (Exception ex) {ex.printStackTrace();}

            // The last matching code in languageCodes order wins; for a first story in "en,zh" the
            // fallback language is "zh".
            for (String languageCode : languageCodes) {
                if (firstStory.language.contains(languageCode)) {
                    foundLanguage = languageCode;
                }
            }
            // Both fields are reset so the fallback refresh cannot be skipped as unchanged.
            filterGrade = -1;
            filterLanguage = "";
            refreshStoryList(foundGrade, foundLanguage);
        }
    }

    /**
     * Resets every row of the menu to plain white and then emphasises the chosen row; the grade
     * and language buttons take the chosen row's label and colour.
     */
    void highlightMenuItem(ViewGroup parent, int index) {
        if (parent == null) {
            return;
        }
        int[] flagColors = new int[] {
                Color.rgb(0xFB, 0x00, 0x0F),
                Color.rgb(0xEE, 0xFF, 0x0D),
                Color.rgb(0x3F, 0xFF, 0x0C),
                Color.rgb(0x1A, 0xB4, 0xFC),
        };

        for (int n = 0; n < parent.getChildCount(); n++) {
            TextView textView = (TextView) parent.getChildAt(n);
            textView.setTextSize(15);
            textView.setTypeface(null, Typeface.NORMAL);
            textView.setTextColor(0xFFFFFFFF);
        }
        TextView selectedView = (TextView) parent.getChildAt(index);
        selectedView.setTextSize(18);
        selectedView.setTypeface(selectedView.getTypeface(), Typeface.BOLD);
        // Row colours cycle through four colours by index, so row 4 would use row 0's colour.
        selectedView.setTextColor(flagColors[index % flagColors.length]);

        if (parent == gradeMenu) {
            String[] numberLabels = new String[] {
                    "0",
                    "1",
                    "2",
                    "3",
            };
            // Only four labels exist, so index must be between 0 and 3.
            gradeButton.setText(numberLabels[index]);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(flagColors[index % flagColors.length]);
            gradeButton.setBackground(drawable);

            drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.RECTANGLE);
            // The language button takes the grade colour as a rounded rectangle whose corner
            // radius is a third of its height; it needs a laid-out button to get a non-zero
            // height.
            drawable.setCornerRadius(languageButton.getHeight() / 3.0f);
            drawable.setColor(flagColors[index % flagColors.length]);
            languageButton.setBackground(drawable);
        }
        else if (parent == languageMenu) {
            String[] flagLabels = new String[] {
                    "EN",
                    "MS",
                    "\u7b80\u4f53",
                    "TA",
            };
            languageButton.setText(flagLabels[index]);
            // In the language menu the chosen row ends up white like the others, so only its
            // larger bold text marks it.
            selectedView.setTextColor(0xFFFFFFFF);
        }
    }

    /**
     * Queues the chosen action for selectedStory and makes sure its content is ready; for named
     * users a progress dialog stays up until onLoaded runs the action.
     */
    void openStoryAction(final String type) {
        pendingAction = new Runnable() {
            @Override
            public void run() {
                // A story that still has no content data when the action runs shows an alert and
                // leaves the panel open.
                Story story = selectedStory.story;
                if (story == null) {
                    Log.d("Story", "Story null!");
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                    dialogBuilder.setTitle("No Internet Connection")
                            .setPositiveButton(android.R.string.ok, null)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage("Story data has not been downloaded. Please connect to the Internet and try again.")
                            .show();
                    return;
                }
                panelView.setVisibility(View.GONE);
                if (listener == null) {
                    return;
                }
                if (type.equals("act")) {
                    listener.onStoryOpened(selectedStory, null, StoryFragment.this);
                }
                else if (type.equals("spell")) {
                    HttpHelper.logActivity("spell", selectedStory.remoteId);
                    listener.onSpellRequested(story);
                }
                else if (type.equals("listen")) {
                    // For teachers the listen slot opens scene selection, passing the story's
                    // remoteId as the scene index, and is logged as "teach"; everyone else gets
                    // the listen screen.
                    if (UserSession.getInstance().isCurrentTeacher()) {
                        HttpHelper.logActivity("teach", selectedStory.remoteId);
                        listener.onSceneSelected(story, selectedStory.remoteId);
                    }
                    else {
                        HttpHelper.logActivity("listen", selectedStory.remoteId);
                        listener.onListenRequested(story);
                    }
                }
                else if (type.equals("speak")) {
                    openSpeakProject(story);
                }
            }
        };

        // Unnamed users only get local content: the matching downloaded story is attached and the
        // action runs at once, without a dialog or download.
        if (UserSession.getInstance().hasUnnamedCurrent()) {
            selectedStory.story = selectedStory.findMatchingStory();
            onLoaded(null);
        }
        else {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(
                    type.equals("act") ? "Downloading the story scenes. Please wait..." :
                            type.equals("spell") ? "Downloading the word list. Please wait..." :
                                    type.equals("listen") ? "Downloading the book. Please wait..." :
                                            type.equals("speak") ? "Downloading the questions. Please wait..." :
                                                    "Downloading content files...");
            progressDialog.setProgress(0);
            progressDialog.setCancelable(false);
            progressDialog.show();
            // The shared downloader gets this dialog so it can show download progress.
            BatchDownloader.getInstance().progressDialog = progressDialog;

            // The download type matches the action; the action itself runs later, from onLoaded.
            selectedStory.refreshStories(type);
        }
    }

    /**
     * Shows the invite banner for an assignment reported by the poller; the work is posted to the
     * view's thread and skipped when the view is gone.
     */
    @Override
    public void onAssignment(final RemoteProject assignment) {
        if (rootView == null) {
            return;
        }

        rootView.post(new Runnable() {
            @Override
            public void run() {
                // Assignments whose owner is not among the session's known users are ignored, and
                // no banner is shown.
                PortfolioEntry user = UserSession.getInstance().findByName(assignment.owner);
                if (user == null) {
                    return;
                }

                inviteLabel.setText(getString(R.string.inviting, user.label));
                user.bindImage(inviteImage);
                try {
                    MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.doorbell);
                    // The player frees itself once the doorbell finishes; any failure to play is
                    // printed and the banner still slides in.
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            mediaPlayer.reset();
                            mediaPlayer.release();
                        }
                    });

                    mp.start();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

                slideInInvite(inviteView);
            }
        });
    }

    /**
     * Drops a view in from above its resting place; for the invite banner it then plays an extra
     * hint animation on the second invite image.
     */
    void slideInInvite(final View view) {
        // Clearing any earlier translation first means the view rests in place and the animation
        // starts one full height above it.
        view.setTranslationY(0);
        view.post(new Runnable() {
            @Override
            public void run() {
                // The height is read on a posted runnable so a freshly laid-out view reports its
                // real size.
                TranslateAnimation anim = new TranslateAnimation(0, 0, -view.getHeight(), 0);
                anim.setDuration(500);
                anim.setFillAfter(true);

                // Only the invite banner gets the follow-up animation; the user badge just slides
                // in.
                if (view == inviteView) {
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            try {
                                Log.d("ASS", "Animation END");
                                // The second image is shown with its frame animation stopped, then
                                // rises 50 pixels while fading in over one second.
                                inviteImage2.setVisibility(View.VISIBLE);
                                inviteImage2.setAlpha(1.0f);
                                ((AnimationDrawable) inviteImage2.getDrawable()).stop();

                                AnimationSet animSet = new AnimationSet(true);
                                animSet.addAnimation(new TranslateAnimation(0, 0, 50, 0));
                                animSet.addAnimation(new AlphaAnimation(0.0f, 1.0f));
                                animSet.setDuration(1000);
                                animSet.setStartTime(1000);
                                animSet.setFillAfter(true);
                                animSet.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        ((AnimationDrawable) inviteImage2.getDrawable()).start();
                                        // After the frames start, the image fades out 1.2 seconds
                                        // later and stays invisible because the fade keeps its end
                                        // state.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                                                    animation.setDuration(1000);
                                                    animation.setFillAfter(true);
                                                    inviteImage2.startAnimation(animation);
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                        }, 1200);
                                    }
                                });
                                inviteImage2.startAnimation(animSet);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
                view.startAnimation(anim);
            }
        });
    }

    /**
     * Slides a view up out of sight from wherever its translation currently is, and then sets the
     * translation itself so the view stays hidden after the animation ends.
     */
    void slideOutInvite(final View view) {
        view.post(new Runnable() {
            @Override
            public void run() {
                TranslateAnimation anim = new TranslateAnimation(0, 0, view.getTranslationY(), -view.getHeight());
                anim.setDuration(500);
                anim.setFillAfter(true);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Without this the view would return to its old translation whenever the
                        // finished animation is cleared, such as when slideInInvite runs.
                        view.setTranslationY(-view.getHeight());
                    }
                });
                view.startAnimation(anim);
            }
        });
    }

    /**
     * Accepting an invite hides the banner, opens the assignment through the listener and tells
     * the poller it was accepted.
     */
    void onInviteClicked() {
        slideOutInvite(inviteView);
        if (listener != null) {
            listener.onStoryOpened(null, syncController.assignment, StoryFragment.this);
        }
        syncController.acceptAssignment();
    }

    /**
     * Receives the project chosen after onStoryOpened: a remote project is copied locally, its
     * casting filled in and its files synced before opening, while a local project opens at once.
     */
    @Override
    public void onProjectSelected(Object project) {
        if (project instanceof RemoteProject) {
            RemoteProject remoteProject = (RemoteProject) project;
            Project newProject = ProjectManager.getInstance().createLocalProject(remoteProject);
            newProject.story = remoteProject.story;
            newProject.loadCasting();

            // A character gets a title and subtitle only when the remote project knows both its
            // full name and its username; otherwise its title is cleared.
            for (Thumbnail character : newProject.story.characters) {
                String title = remoteProject.characterFullnames.get(character.name);
                String subtitle = remoteProject.characterUsernames.get(character.name);
                if ((title != null) && (subtitle != null)) {
                    character.title = title;
                    character.subtitle = subtitle;
                }
                else {
                    character.title = null;
                }
            }
            newProject.saveCasting();
            ProjectManager.setCurrentProject(newProject);
            // The file server of the project becomes the base URL for later requests.
            HttpHelper.setBaseUrl(newProject.fileServer);

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(100);
            progressDialog.setProgress(0);
            progressDialog.setTitle(R.string.download_project);
            progressDialog.show();

            // The act screen opens only after the download callback, and the dialog's progress is
            // driven by the syncer.
            FileSyncManager syncer = new FileSyncManager(getActivity(), StorageUtils.resolveStoragePath(newProject.path), newProject.folderId);
            syncer.callback = new FileSyncManager.SyncCallback() {
                @Override
                public void onDownloaded(ArrayList<String> fileNames) {
                    progressDialog.dismiss();
                    openActProject();
                }
            };
            syncer.progressDialog = progressDialog;
            syncer.startDownload();
        }
        else if (project instanceof Project) {
            Project fromProject = (Project) project;
            fromProject.loadCasting();
            ProjectManager.setCurrentProject(fromProject);
            HttpHelper.setBaseUrl(fromProject.fileServer);
            openActProject();
        }
    }

    /**
     * Opens the current project in the act screen, logging an "act" visit only if a story is
     * selected.
     */
    void openActProject() {
        if (listener != null) {
            if (selectedStory != null) {
                HttpHelper.logActivity("act", selectedStory.remoteId);
            }
            listener.onProjectOpened(ProjectManager.getCurrentProject());
        }
    }

    /**
     * Unnamed users get a local speak project named after the story, for example "frog - Speak"
     * for story id "frog"; the base URL is cleared so nothing is fetched remotely.
     */
    void createOfflineSpeak(Story story) {
        String name = story.storyId + " - Speak";
        Project newProject = ProjectManager.getInstance().openOrCreateProject(name, story, "");
        ProjectManager.setCurrentProject(newProject);
        HttpHelper.setBaseUrl(null);
        Log.d("ASS", "Create offline speak at " + newProject.path);
    }

    /**
     * Looks up the same local name that createOfflineSpeak uses, so an offline recording made
     * earlier can be found later.
     */
    Project findOfflineSpeak(Story story) {
        String name = story.storyId + " - Speak";
        return ProjectManager.getInstance().findProject(name);
    }

    /**
     * Makes a local copy of the remote project, attaches the story and makes it the current
     * project; it is called from the background task in openSpeakProject.
     */
    Project openProject(RemoteProject remoteProject, Story story) {
        Project project = ProjectManager.getInstance().createLocalProject(remoteProject);
        project.story = story;
        ProjectManager.setCurrentProject(project);
        HttpHelper.setBaseUrl(project.fileServer);
        return project;
    }

    /**
     * Closes the download dialog and opens the speak screen, logging the visit against the
     * selected story.
     */
    void onSpeakLoaded(norvibex.Project project) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (listener != null) {
            HttpHelper.logActivity("speak", selectedStory.remoteId);
            listener.onSpeakOpened(project);
        }
    }

    /**
     * For named users, finds or creates the remote speak project on a background thread, syncs its
     * files and then continues in onSpeakSynced; unnamed users skip straight to a local project.
     */
    void openSpeakProject(final Story story) {
        if (UserSession.getInstance().hasUnnamedCurrent()) {
            createOfflineSpeak(story);
            onSpeakSynced();
            return;
        }

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(getString(R.string.download_project));
        progressDialog.setProgress(0);
        progressDialog.setCancelable(false);
        progressDialog.show();

        new AsyncTask<Story, Void, Project>() {
            @Override
            protected Project doInBackground(Story... params) {
                Story story = params[0];
                RemoteProject speakProject = findSpeakProject(story);
                if (speakProject == null) {
                    speakProject = createSpeakProject(story);
                }

                // Creating the remote project and opening it locally both happen off the main
                // thread; only the file sync starts from onPostExecute.
                return openProject(speakProject, story);
            }

            @Override
            protected void onPostExecute(Project speakProject) {
                openSpeakFiles(speakProject);
            }

            protected void openSpeakFiles(Project speakProject) {
                FileSyncManager syncer = new FileSyncManager(getActivity(), StorageUtils.resolveStoragePath(speakProject.path), speakProject.folderId);
                syncer.callback = new FileSyncManager.SyncCallback() {
                    @Override
                    public void onDownloaded(ArrayList<String> fileNames) {
                        onSpeakSynced();
                    }
                };
                syncer.progressDialog = progressDialog;
                syncer.startDownload();
            }
        }.execute(story);
    }

    /**
     * Loads the speak data of the current project and checks whether any script segment is ready;
     * if none is, a named user may move recordings from an earlier offline project into it.
     */
    void onSpeakSynced() {
        Log.d("YAY", "Speak project synced!!!");
        Project syncedProject = ProjectManager.getCurrentProject();
        Story story = syncedProject.story;
        // The speak data lives in the story's "speak" folder, not in the project folder.
        String datapath = StorageUtils.resolveStoragePath(story.resolvePath("speak"));
        Log.d("ASS", "Folder path = " + datapath);

        final norvibex.Project speakProject = new norvibex.Project();
        speakProject.path = datapath;
        speakProject.storage = syncedProject;
        speakProject.load();

        // The project counts as empty unless at least one segment is a ScriptLayer that reports it
        // is ready.
        boolean isEmpty = true;
        for (Segment segment : speakProject.segments) {
            if ((segment instanceof ScriptLayer) && segment.isReady()) {
                isEmpty = false;
            }
        }

        Log.d("ASS", "Remote speak project empty = " + isEmpty);
        // An unnamed user's offline project is the current project itself, so only named users are
        // offered the move.
        if (isEmpty && (UserSession.getInstance().hasUnnamedCurrent() == false)) {
            final Project existingProject = findOfflineSpeak(story);
            if (existingProject != null) {
                new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.confirmation)
                    .setMessage(R.string.existing_speak)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Each file is moved with a rename from the offline recordings folder
                            // to the same relative path in the current project.
                            String fromPath = existingProject.recordingsDir();
                            String toPath = ProjectManager.getCurrentProject().recordingsDir();
                            boolean moved = true;
                            for (String fileName : StorageUtils.listFilesRecursive(StorageUtils.resolveStoragePath(fromPath), false)) {
                                try {
                                    String fullPath = PathUtils.resolvePath(StorageUtils.resolveStoragePath(fromPath), fileName);
                                    Log.d("ASS", "Convert " + fullPath);
                                    File file = new File(fullPath);
                                    if (file.isDirectory()) {
                                        Log.d("ASS", "Is directory!");
                                    }
                                    // Directories are skipped, and a failed rename or exception
                                    // marks the move as incomplete.
                                    if (file.exists() && (file.isDirectory() == false)) {
                                        String toFullPath = PathUtils.resolvePath(StorageUtils.resolveStoragePath(toPath), fileName);
                                        boolean status = file.renameTo(new File(toFullPath));
                                        Log.d("ASS", "Move to " + toFullPath + " / " + status);
                                        moved &= status;
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    moved = false;
                                }
                            }
                            if (moved) { // an unmoved recording stays in the offline project
                                ProjectManager.getInstance().deleteProject(existingProject);
                            }
                            onSpeakLoaded(speakProject);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onSpeakLoaded(speakProject);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
            }
            else {
                onSpeakLoaded(speakProject);
            }
        }
        else {
            onSpeakLoaded(speakProject);
        }
    }

    /**
     * A remote project matches only when both its name and its story file agree; story "frog"
     * needs the name "frog - Speak" and the file "frog.xml".
     */
    RemoteProject findSpeakProject(Story story) {
        ArrayList<RemoteProject> remoteProjects = RemoteProjects.getInstance().listAllProjects();
        String name = story.storyId + " - Speak";
        String stageName = story.storyId + ".xml";
        for (RemoteProject project : remoteProjects) {
            if (project.name.equals(name) && project.storyFile.equals(stageName)) {
                Log.d("ASS", "Found existing " + name);
                return project;
            }
        }
        return null;
    }

    /**
     * Creates the remote speak project and casts the story's first character to the new project's
     * owner, so the story needs at least one character.
     */
    RemoteProject createSpeakProject(Story story) {
        String name = story.storyId + " - Speak";
        String stageName = story.storyId + ".xml";
        Log.d("ASS", "Create new " + name);
        RemoteProject project = RemoteProjects.getInstance().createProject(name, stageName);
        Hashtable<String, String> mapping = new Hashtable<>();
        mapping.put(story.characters.get(0).name, project.owner);
        RemoteProjects.getInstance().saveCasting(project.id, mapping);
        return project;
    }
}
