/*
 * Runs the app's single-screen shell: one main fragment container and one overlay container, plus
 * a header thumbnail/title and three side bars that the current page fills. Each listener callback
 * from the fragments builds the next page and routes it either through showFragment, which
 * replaces the main content, pushes a back-stack entry, clears the bars and sets orientation, or
 * through showOverlay, which stacks a fragment on top without a back-stack entry. Back presses go
 * to the overlay first, then to the main page's BackPressHandler, and only then pop the back
 * stack. The static instance, the last opened Project and the header views are state shared across
 * these calls.
 */
package com.beltato.moooplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ETLlearning.ETLPlays.R;

import fragments.AboutFragment;
import fragments.AccountFragment;
import fragments.ActorPickerFragment;
import fragments.ChannelFragment;
import fragments.CountdownFragment;
import fragments.ListenFragment;
import fragments.MenuFragment;
import fragments.BackPressHandler;
import fragments.PlayerFragment;
import fragments.SpeakPlayerFragment;
import fragments.BaseFragment;
import fragments.SpeakPreviewFragment;
import fragments.ProjectListFragment;
import fragments.QuizMcqFragment;
import fragments.RecordFragment;
import fragments.RoleFragment;
import fragments.SpeakFragment;
import fragments.SpellFragment;
import fragments.SpellingQuizFragment;
import fragments.StoryFragment;
import fragments.TeachFragment;
import fragments.TellFragment;
import fragments.TellListFragment;
import fragments.VideoPlayerFragment;
import fragments.WebViewFragment;

import project.Project;
import project.ProjectManager;
import project.RemoteProject;

import java.io.File;

import org.json.JSONObject;

public class MainActivity extends Activity
        implements AccountFragment.ProfileListener, ChannelFragment.ChannelListener,
        CountdownFragment.CountdownListener, MenuFragment.MenuListener, RecordFragment.RecordHost, RoleFragment.RoleListener,
        SpeakFragment.SpeakListener, SpellFragment.QuizListener, StoryFragment.StoryFragmentListener,
        TellListFragment.ProjectListener {

    /**
     * Assigned in onCreate, so it refers to the most recently created MainActivity.
     */
    public static MainActivity instance = null;

    FrameLayout topBar, leftBar, rightBar;
    ImageView thumbView;
    TextView titleView;

    /**
     * Set by onProjectOpened and onPreviewRequested to the Project that drove the header
     * thumbnail.
     */
    Project story;

    public void closeOverlay() {
        // Turning clickability off lets the emptied container stop consuming touches; showOverlay
        // turns it back on.
        findViewById(R.id.fragment_overlay_container).setClickable(false);

        Fragment overlay = getFragmentManager().findFragmentById(R.id.fragment_overlay_container);
        if (overlay != null) {
            // commitAllowingStateLoss lets this run from callbacks that arrive after
            // onSaveInstanceState, such as AsyncTask results, at the cost of the change being lost
            // if the activity is later restored from that state.
            getFragmentManager().beginTransaction().remove(overlay).commitAllowingStateLoss();
        }
    }

    /**
     * Overlays are added, not replaced, and never go on the back stack, so repeated calls stack
     * them and each closeOverlay removes only the fragment findFragmentById returns for the
     * container.
     */
    void showOverlay(Fragment frag) {
        findViewById(R.id.fragment_overlay_container).setClickable(true);

        getFragmentManager().beginTransaction()
                .add(R.id.fragment_overlay_container, frag).commitAllowingStateLoss();
    }

    void showFragment(Fragment frag, String tag) {
        // Bars are emptied before the swap so the incoming page starts with blank bars and can
        // fill them via setPanels.
        setPanels(null, null, null);

        FragmentTransaction trans = getFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, frag);

        // A null tag keeps the old page off the back stack; every caller in this class passes a
        // tag, so Back always returns to the previous page.
        if (tag != null) {
            trans.addToBackStack(tag);
        }

        trans.commitAllowingStateLoss();

        // Record and Speak pages may rotate freely and every other page is locked to landscape;
        // onBackPressed applies the same rule to the page revealed by a pop.
        setRequestedOrientation(frag instanceof RecordFragment ||
                frag instanceof SpeakFragment ?
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED :
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * Clears all three bars, then moves each non-null view into its bar; a null argument leaves
     * that bar empty.
     */
    public void setPanels(View left, View top, View right) {
        topBar.removeAllViews();
        leftBar.removeAllViews();
        rightBar.removeAllViews();

        // The offline label is refreshed on every call, so it also updates on each page change and
        // each back press.
        findViewById(R.id.main_label_offline).setVisibility(
                UserSession.getInstance().hasUnnamedCurrent() ? View.VISIBLE : View.GONE);

        if (left != null) {
            // A view may have only one parent and addView throws if it already has one, so it is
            // detached from its previous bar or layout first.
            if (left.getParent() != null) {
                ((ViewGroup)left.getParent()).removeView(left);
            }
            leftBar.addView(left);
        }

        if (top != null) {
            if (top.getParent() != null) {
                ((ViewGroup)top.getParent()).removeView(top);
            }
            topBar.addView(top);

            // have to set the height and width parameters manually
            // if you're going to add the view to a framelayout and have it fill the parents element
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)top.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        if (right != null) {
            if (right.getParent() != null) {
                ((ViewGroup)right.getParent()).removeView(right);
            }
            rightBar.addView(right);
        }
    }

    @Override
    public void openAct(ActivityItem act) {
        // A null item is ignored and the current page stays; the same guard is used in openSpeak
        // and openTell.
        if (act == null) {
            return;
        }

        showFragment(PlayerFragment.newInstance(act), "P_ACT");
    }

    @Override
    public void openSpeak(ActivityItem act) {
        if (act == null) {
            return;
        }

        showFragment(SpeakPlayerFragment.newInstance(act), "P_SPEAK");
    }

    @Override
    public void openTell(ActivityItem act) {
        if (act == null) {
            return;
        }

        showFragment(VideoPlayerFragment.newInstance(act), "P_TELL");
    }

    //<editor-fold desc="Story Page">
    @Override
    public void onStoryOpened(StoryThumbnail storyThumb, RemoteProject project, ProjectListFragment.ProjectListener listener) {
        // The caller's listener, not this activity, receives the list's events; the preview
        // thumbnail and the project to scroll to are handed over before the overlay is shown.
        ProjectListFragment frag = ProjectListFragment.newInstance("", "");
        frag.setListener(listener);
        frag.setPreview(storyThumb);
        frag.setScrollTarget(project);
        showOverlay(frag);
    }

    @Override
    public void onStoryPlay(StoryThumbnail storyThumb) {
        // The header is cleared before the tell list opens over the current page.
        showThumb(null);

        TellListFragment frag = TellListFragment.newInstance("", "");
        // This activity receives onProjectReady when the user picks a project in the list.
        frag.setListener(this);
        frag.setStoryInfo(storyThumb);
        showOverlay(frag);
    }
    //</editor-fold>

    //<editor-fold desc="Actor Picker">
    @Override
    public void onCharacterRequested(ActorPickerFragment.ActorPickerListener listener, Thumbnail actor) {
        ActorPickerFragment frag = ActorPickerFragment.newInstance("", "");
        // Only the listener is forwarded; the picker reports its choice straight to it.
        frag.setListener(listener);
        showOverlay(frag);
    }
    //</editor-fold>

    //<editor-fold desc="Listen Page">
    @Override
    public void onListenRequested(Story story) {
        if (story == null) {
            return;
        }

        // The header shows the story before its page replaces the current one; onSpellRequested
        // and onSceneSelected follow the same order.
        showThumb(story);
        showFragment(ListenFragment.newInstance(story), "LISTEN");
    }
    //</editor-fold>

    //<editor-fold desc="Spell Page">
    @Override
    public void onSpellRequested(Story story) {
        if (story == null) {
            return;
        }

        showThumb(story);
        showFragment(SpellFragment.newInstance(story), "SPELL");
    }
    //</editor-fold>

    //<editor-fold desc="Teach Page">
    @Override
    public void onSceneSelected(final Story story, final int storyId) {
        if (story == null) {
            return;
        }

        showThumb(story);

        // A modal, non-cancelable spinner blocks input until onPostExecute dismisses it.
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setIndeterminate(true);
        dialog.setMessage("Loading...");
        dialog.setCancelable(false);
        dialog.show();

        // load the teach data in the background, then open the teach page
        new AsyncTask<Integer, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Integer... ids) {
                // Runs off the UI thread; for storyId 42 the path is api/v3/stories/42/teach
                // resolved against the server URL, sent with the session's auth headers.
                String response = HttpHelper.httpGet(
                        PathUtils.resolvePath(StorageUtils.serverUrl, "api/v3/stories/" + ids[0] + "/teach"),
                        UserSession.authHeaders());
                Log.d("ASS", "Teach data = " + response);

                JSONObject data;
                try {
                    // Any failure, whether a null response, invalid JSON or a missing "data" key,
                    // yields an empty object, so the teach page still opens with no data rather
                    // than crashing.
                    data = new JSONObject(response).getJSONObject("data");
                } catch (Exception e) {
                    data = new JSONObject();
                }
                return data;
            }

            @Override
            protected void onPostExecute(JSONObject data) {
                // onPostExecute runs on the UI thread, so the dialog is dismissed and the page is
                // shown there.
                dialog.dismiss();

                TeachFragment frag = TeachFragment.newInstance(story);
                frag.dict = data;
                frag.storyId = storyId;
                showFragment(frag, "TEACH");
            }
        }.execute(storyId);
    }
    //</editor-fold>

    //<editor-fold desc="Quiz Page">
    @Override
    public void openQuiz(Story story) {
        // The story's quizMcq flag picks a multiple-choice quiz when true and a spelling quiz
        // otherwise.
        Fragment frag = story.quizMcq ?
                QuizMcqFragment.newInstance(story) : SpellingQuizFragment.newInstance(story);
        showFragment(frag, "QUIZ");
    }
    //</editor-fold>

    //<editor-fold desc="Tell Page">
    @Override
    public void onProjectReady(Project project) {
        // The tell list overlay that reported the project is removed before the tell page replaces
        // the main content.
        closeOverlay();

        TellFragment frag = TellFragment.newInstance();
        frag.loadStory(project);

        showFragment(frag, "TELL");
    }
    //</editor-fold>

    //<editor-fold desc="Role Page">
    @Override
    public void onProjectOpened(Project project) {
        if (project == null) {
            return;
        }

        // Kept so later code in this activity can refer to the opened project; the overlay that
        // produced it is closed below.
        story = project;
        showThumb(story.story);

        closeOverlay();
        showFragment(RoleFragment.newInstance(), "ROLE");
    }
    //</editor-fold>

    //<editor-fold desc="Speak Page">
    @Override
    public void onSpeakOpened(norvibex.Project project) {
        if (project == null) {
            return;
        }

        // The header comes from the story held in the project's storage.
        showThumb(project.storage.story);
        showFragment(SpeakFragment.newInstance(project), "SPEAK");
    }
    //</editor-fold>

    //<editor-fold desc="Preview Page">
    @Override
    public void onPreview(norvibex.Project proj) {
        showFragment(SpeakPreviewFragment.newInstance(proj), "SPREVIEW");
    }

    @Override
    public void onPreviewRequested(Project project) {
        if (project == null) {
            return;
        }

        story = project;
        showThumb(story.story);
        // Same bookkeeping as onProjectOpened, but the preview page leaves any overlay in place.
        showFragment(BaseFragment.newInstance(project), "PREVIEW");
    }
    //</editor-fold>

    public void showThumb(Story story) {
        // A null story hides the thumbnail and blanks the title; otherwise the cover and title are
        // shown, with the title in a fixed green.
        if (story == null) {
            thumbView.setVisibility(View.GONE);
            thumbView.setImageBitmap(null);
            titleView.setText("");
        } else {
            thumbView.setVisibility(View.VISIBLE);
            thumbView.setImageBitmap(story.cover);
            titleView.setText(story.title);
            titleView.setTextColor(Color.parseColor("#70F713"));

        }
    }

    @Override
    public void openLibrary() {
        // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every back-stack entry,
        // leaving the StoryFragment that onCreate added without one.
        closeOverlay();
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void openAbout() {
        showOverlay(AboutFragment.newInstance("", ""));
    }

    @Override
    public void openChannel() {
        // The stack is emptied first, so the channel page sits directly above the library and one
        // Back returns there; the pop and the replace run in the order they were queued.
        openLibrary();

        showFragment(ChannelFragment.newInstance("", ""), "CHANNEL");
    }

    @Override
    public void openSection(String url, String htmlFile, int color) {
        // Same reset as openChannel, so the web page is always one step above the library.
        openLibrary();

        showFragment(WebViewFragment.newInstance(url, htmlFile, color), "WEBVIEW");
    }

    @Override
    public void openAccount() {
        showOverlay(AccountFragment.newInstance(true));
    }

    //<editor-fold desc="Record Page">
    @Override
    public void onCastingComplete() {
        showFragment(RecordFragment.newInstance(), "RECORD");
    }

    @Override
    public void onRecordReset() {
        // The countdown runs as an overlay above the record page.
        showOverlay(CountdownFragment.newInstance());
    }

    @Override
    public void onCountdownFinished() {
        // The overlay is removed first, then the finish is forwarded to the main page if it
        // implements the same listener, so the page under the countdown reacts.
        closeOverlay();

        Fragment frag = getFragmentManager().findFragmentById(R.id.fragment_container);
        if (frag instanceof CountdownFragment.CountdownListener) {
            ((CountdownFragment.CountdownListener)frag).onCountdownFinished();
        }
    }
    //</editor-fold>

    @Override
    public void onProfileUpdated() {
        // The account overlay is closed before the confirmation dialog appears.
        closeOverlay();
        new AlertDialog.Builder(this)
                .setTitle(R.string.success)
                .setMessage("Your account has been updated successfully.")
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * The public void method taking a View matches the signature Android needs for an onClick
     * handler declared in a layout.
     */
    public void menu(View v) {
        Log.d("ASS", "OPEN MENU!!!");
        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);

        // The menu receives true on every page except the story library.
        MenuFragment frag = MenuFragment.newInstance(!(fragment instanceof StoryFragment));
        showOverlay(frag);
    }

    @Override
    public void onBackPressed() {
        // Back is handled in this order: overlay, then main page, then the back stack.
        Fragment frag = getFragmentManager().findFragmentById(R.id.fragment_overlay_container);

        if (frag != null) {
            // An overlay may consume Back itself; if it does not, it is closed and the back stack
            // is left untouched.
            if (frag instanceof BackPressHandler &&
                    ((BackPressHandler)frag).handleBackPress()) {
                return;
            }

            closeOverlay();

            return;
        }

        frag = getFragmentManager().findFragmentById(R.id.fragment_container);

        if (frag instanceof BackPressHandler &&
            ((BackPressHandler)frag).handleBackPress()) {
            return;
        }

        // The bars are cleared before the pop, so the revealed page shows empty bars until it
        // fills them again.
        setPanels(null, null, null);
        // Activity.onBackPressed pops the back stack immediately, or finishes the activity when
        // the stack is empty.
        super.onBackPressed();

        // A collection hint after pages and their bitmaps are released.
        System.gc();

        // Read after the pop, this is the page now showing, so orientation follows the same rule
        // as showFragment.
        frag = getFragmentManager().findFragmentById(R.id.fragment_container);
        setRequestedOrientation(frag instanceof RecordFragment ||
                frag instanceof SpeakFragment ?
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED :
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A DocumentDetector is constructed only when none is registered.
        if (DocumentDetector.getInstance() == null) {
            new DocumentDetector(this);
        }

        instance = this;

        setContentView(R.layout.activity_main);

        thumbView = (ImageView)findViewById(R.id.main_image_thumb);
        titleView = (TextView)findViewById(R.id.main_label_title);
        topBar = (FrameLayout)findViewById(R.id.main_view_topbar);
        leftBar = (FrameLayout)findViewById(R.id.main_view_leftbar);
        rightBar = (FrameLayout)findViewById(R.id.main_view_rightbar);

        // On first launch, stories are scanned and the library is added as the root page with no
        // back-stack entry. On recreation the fragment manager restores pages itself, so only the
        // header is rebuilt from the current project.
        if (savedInstanceState == null) {
            StoryManager.getInstance().scanDirectory(new File(StorageUtils.getStorageDir(), "Stories"));

            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, StoryFragment.newInstance())
                    .commit();
        } else {
            if (ProjectManager.getCurrentProject() != null) {
                showThumb(ProjectManager.getCurrentProject().story);
            }
        }
    }

    @Override
    protected void onPause() {
        Log.d("APP", "On pause!");
        // Only the main page is told to pause, and only if it implements BackPressHandler;
        // overlays get no call.
        Fragment main = getFragmentManager().findFragmentById(R.id.fragment_container);
        if (main instanceof BackPressHandler) {
            ((BackPressHandler)main).pause();
        }

        super.onPause();
    }
}
