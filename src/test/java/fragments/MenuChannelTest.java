/*
 * Exercises the main activity's menu overlay, the About and web sections, the Account overlay, the
 * video channel feed and its Act and Speak players, all against the inherited stub server. Each
 * test logs in and then clicks the same buttons a user would. It then drains the main looper with
 * idle, or polls with waitFor until replies from the server have reached the views. Small helpers
 * return the fragment in the main container or in the overlay container, so a test can check which
 * screen is showing. publish and post prepare the server's state directly over HTTP, and the
 * assertions read the stub server's records back.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Fragment;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.ETLlearning.ETLPlays.R;
import com.beltato.moooplus.AppTestBase;
import com.beltato.moooplus.MainActivity;
import com.beltato.moooplus.SplashActivity;
import com.beltato.moooplus.StoryManager;
import com.beltato.moooplus.UserSession;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

import stubserver.StubServer;

/** Jobs 19-23: the menu, About and web sections, Account, the video channel and the Act / Speak players. */
public class MenuChannelTest extends AppTestBase {

    @Test
    public void menuOpensAboutSectionsLibraryAndLogout() throws Exception {
        // This account has the management features, so the Story button in the menu is expected to
        // be enabled, unlike in managementButtonsNeedTheAccountsFeatures.
        MainActivity main = login("mslim", "teach123");
        View menu = openMenu(main);
        assertTrue(menu.findViewById(R.id.menu_button_story).isEnabled());
        menu.findViewById(R.id.menu_button_about).performClick();
        // Drains the tasks queued on the main looper, such as the fragment commit the click made,
        // so the overlay holds the new screen before it is checked.
        idle();
        assertTrue(overlay(main) instanceof AboutFragment);
        openMenu(main).findViewById(R.id.menu_button_story).performClick();
        idle();
        // The web section's shadow records what was passed to loadUrl, so the test can check both
        // the page path and that the session token went out as an Authorization header.
        ShadowWebView web = Shadows.shadowOf(((WebViewFragment) container(main)).webView);
        assertTrue(web.getLastLoadedUrl().endsWith("/manage/stories"));
        assertEquals("Token " + UserSession.getInstance().token, web.getLastAdditionalHttpHeaders().get("Authorization"));
        openMenu(main).findViewById(R.id.menu_button_library).performClick();
        idle();
        assertTrue(container(main) instanceof StoryFragment);
        View logout = openMenu(main).findViewById(R.id.menu_button_logout);
        // The logout button is driven with a raw down and up touch pair rather than performClick,
        // and afterwards the main activity must be finishing.
        logout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        logout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(main.isFinishing());
    }

    @Test
    public void managementButtonsNeedTheAccountsFeatures() throws Exception {
        View menu = openMenu(login("anna", "anna123"));
        // Each of the three management buttons must be disabled for this account, and one enabled
        // button fails the loop.
        for (int id : new int[]{R.id.menu_button_usage, R.id.menu_button_class, R.id.menu_button_story}) {
            assertFalse(menu.findViewById(id).isEnabled());
        }
    }

    @Test
    public void accountSavesNameEmailAndPhoto() throws Exception {
        // the app's start makes the storage folder and opens the login screen
        Shadows.shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get()).getNextStartedActivity();
        // openAccount registers a front camera before the overlay opens, so the crop overlay's
        // camera can be read next.
        AccountFragment account = openAccount(login("anna", "anna123"));
        // The crop overlay's camera is private, so it is read by reflection to push a preview
        // frame into it.
        Camera camera = ReflectionHelpers.getField(account.cropOverlay, "camera");
        // Calls surfaceChanged on every registered callback, as the system would when it lays out
        // the surface, at 320 by 240, the size of the frame fed below.
        for (SurfaceHolder.Callback c : Shadows.shadowOf(account.cropOverlay).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceChanged(account.cropOverlay.getHolder(), 17, 320, 240);
        }
        // Press, frame, press: the frame arrives between the two presses. The later test, which
        // presses twice with no frame, leaves the photo URL unchanged.
        account.root.findViewById(R.id.account_button_photo).performClick();
        // The frame holds 320 × 240 pixels at one and a half bytes each, 115200 bytes, every byte
        // set to the same value.
        byte[] frame = new byte[320 * 240 * 3 / 2];
        Arrays.fill(frame, (byte) 100);
        Shadows.shadowOf(camera).invokePreviewCallback(frame);
        account.root.findViewById(R.id.account_button_photo).performClick();
        account.nameInput.setText("Anna T");
        account.emailInput.setText("anna.t@sunrise.example");
        account.root.findViewById(R.id.account_button_submit).performClick();
        StubServer.User anna = server.user("anna");
        // Saving is asynchronous, so the test polls the server's record until the new name has
        // arrived before it checks the email.
        waitFor(() -> anna.fullName.equals("Anna T"));
        assertEquals("anna.t@sunrise.example", anna.email);
        // The file id is the photo URL's last path segment, cut at its first dot. For example, a
        // URL ending in /abc.jpg gives abc, and the server must hold a non-empty file under that
        // id.
        String guid = anna.photoUrl.substring(anna.photoUrl.lastIndexOf('/') + 1).replaceFirst("\\..*", "");
        assertTrue(server.fileBytes(guid).length > 0);
    }

    @Test
    public void accountRefusesAnEmptyNameAndAWrongOldPassword() throws Exception {
        AccountFragment account = openAccount(login("anna", "anna123"));
        // A name made only of a space is expected to count as empty and to raise the enter-name
        // alert, without a request being made.
        account.nameInput.setText(" ");
        account.root.findViewById(R.id.account_button_submit).performClick();
        assertEquals(account.getString(R.string.enter_name_pls), lastAlert());
        // Changing the password with a wrong old one must show the server's rejection text, and
        // the stored password and full name must stay as they were.
        account.oldPasswordInput.setText("wrong");
        account.newPasswordInput.setText("new123");
        account.confirmPasswordInput.setText("new123");
        account.root.findViewById(R.id.account_button_changepassword2).performClick();
        // The reply arrives asynchronously; until any alert exists, lastAlert gives null, which
        // equals no string.
        waitFor(() -> "Invalid username or password.".equals(lastAlert()));
        assertEquals("anna123", server.user("anna").password);
        assertEquals("Anna Tan", server.user("anna").fullName);
    }

    @Test
    public void channelFeedsAndPlayerChoice() throws Exception {
        // Two published videos: one from another account under a plain name, one from this account
        // named like a Speak project.
        publish("ben", "Hen play");
        publish("anna", "LittleRedHen - Speak");
        ChannelFragment channel = openChannel(login("anna", "anna123"));
        // The first filter lists both videos. Filters 1, 2 and 3 then give one, none and two, and
        // selectFilter waits for each feed before the count is read.
        assertEquals(2, channel.videos.size());
        selectFilter(channel, 1);
        assertEquals(1, channel.videos.size());
        selectFilter(channel, 2);
        assertEquals(0, channel.videos.size());
        selectFilter(channel, 3);
        assertEquals(2, channel.videos.size());
        // The list's order is not fixed, so the index of the video whose owner field reads Speak
        // is found first; the other one must read Act.
        int speak = channel.videos.get(0).owner.equals("Speak") ? 0 : 1;
        assertEquals("Act", channel.videos.get(1 - speak).owner);
        // Cell index speak + 1, because the row starts with a filler before one cell per video.
        cells(channel).getChildAt(speak + 1).performClick();
        idle();
        assertTrue(container(channel.getActivity()) instanceof SpeakPlayerFragment);
    }

    @Test
    public void actPlayerLikesShowsPagesDeletesAndPlays() throws Exception {
        publish("anna", "Hen play");
        MainActivity main = login("anna", "anna123");
        ChannelFragment channel = openChannel(main);
        cells(channel).getChildAt(1).performClick();
        idle();
        // Clicking a cell replaces the main container with the player, and idle lets that commit
        // run.
        PlayerFragment player = (PlayerFragment) container(main);
        waitFor(() -> player.likeLabel.getText().length() > 0);
        // The viewer owns this video, so the delete button is shown, while the share button's
        // parent stays gone.
        assertEquals(View.VISIBLE, player.deleteButton.getVisibility());
        assertEquals(View.GONE, ((View) player.shareButton.getParent()).getVisibility());
        assertTrue(Shadows.shadowOf(player.commentView).getLastLoadedUrl().endsWith("/comment"));
        // A like must change the label to a count containing 1 and leave exactly this account in
        // the server's likes list.
        player.likeButton.performClick();
        waitFor(() -> player.likeLabel.getText().toString().contains("1"));
        assertEquals(Arrays.asList("anna"), server.videos().get(0).likes.stream().toList());
        player.getView().findViewById(R.id.player_button_assess).performClick();
        // The assess button loads the video's assess page, built from the server's video id, into
        // the overlay web view.
        assertTrue(Shadows.shadowOf(player.overlayWebView).getLastLoadedUrl().endsWith("/videos/" + server.videos().get(0).id + "/assess"));
        waitFor(() -> player.scenes != null && player.scenes.size() > 0);
        // Deleting asks for confirmation first; only after the dialog's positive button is clicked
        // does the server's video list become empty.
        player.deleteButton.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.videos().isEmpty());
    }

    @Test
    public void speakPlayerLogsTheViewAndPlays() throws Exception {
        publish("anna", "LittleRedHen - Speak");
        MainActivity main = login("anna", "anna123");
        cells(openChannel(main)).getChildAt(1).performClick();
        idle();
        SpeakPlayerFragment player = (SpeakPlayerFragment) container(main);
        waitFor(() -> player.likeLabel.getText().length() > 0);
        // Opening the Speak player must log an activity entry whose action is video on the server,
        // besides filling the like label and the scenes.
        waitFor(() -> server.activityLog().stream().anyMatch(e -> "video".equals(e.action)));
        waitFor(() -> player.scenes != null && player.scenes.size() > 0);
    }

    @Test
    public void accountSavesTheNameWithoutAFrameOrWhenThePhotoUploadFails() throws Exception {
        MainActivity main = login("anna", "anna123"); // without the app's start no storage folder: a photo's upload fails
        AccountFragment account = openAccount(main);
        account.root.findViewById(R.id.account_button_photo).performClick();
        account.root.findViewById(R.id.account_button_photo).performClick(); // before the camera gave a frame
        account.nameInput.setText("Anna T");
        account.root.findViewById(R.id.account_button_submit).performClick();
        waitFor(() -> server.user("anna").fullName.equals("Anna T") && !(overlay(main) instanceof AccountFragment)); // saved and closed
        // Remembers the photo URL after the first save, to show that a second save with a failed
        // upload leaves it alone.
        String photoUrl = server.user("anna").photoUrl;
        AccountFragment again = openAccount(main);
        again.root.findViewById(R.id.account_button_photo).performClick();
        // Calls draw directly with a 320 × 240 bitmap so that the next press has an image. Its
        // upload fails here, yet the name must still be saved and the photo URL kept.
        again.draw(android.graphics.Bitmap.createBitmap(320, 240, android.graphics.Bitmap.Config.ARGB_8888), 0, null, null, null);
        again.root.findViewById(R.id.account_button_photo).performClick();
        again.nameInput.setText("Anna U");
        again.root.findViewById(R.id.account_button_submit).performClick();
        waitFor(() -> server.user("anna").fullName.equals("Anna U"));
        assertEquals(photoUrl, server.user("anna").photoUrl);
    }

    @Test
    public void channelShowsTheFeedChosenLast() throws Exception {
        publish("ben", "Hen play");
        publish("anna", "LittleRedHen - Speak");
        ChannelFragment channel = openChannel(login("anna", "anna123"));
        channel.filterBar.getChildAt(1).performClick(); // "mine", then "all" before "mine" has come
        // selectFilter waits for the feed. Two videos show that the filter chosen last is
        // displayed, not the single video of the earlier choice whose reply came later.
        selectFilter(channel, 0);
        assertEquals(2, channel.videos.size());
    }

    @Test
    public void aWebSectionMadeAgainByTheSystemLoadsItsPage() throws Exception {
        MainActivity main = login("mslim", "teach123");
        openMenu(main).findViewById(R.id.menu_button_story).performClick();
        idle();
        WebViewFragment web = (WebViewFragment) container(main);
        String url = Shadows.shadowOf(web.webView).getLastLoadedUrl();
        // after a restart the system makes the fragment again from its class and arguments
        WebViewFragment again = (WebViewFragment) Fragment.instantiate(main, WebViewFragment.class.getName(), web.getArguments());
        // Replacing the container with the new instance creates its view from the arguments alone;
        // the URL and the menu label must match the first instance.
        main.getFragmentManager().beginTransaction().replace(R.id.fragment_container, again).commit();
        idle();
        assertEquals(url, Shadows.shadowOf(again.webView).getLastLoadedUrl());
        assertEquals(web.menuView.getText().toString(), again.menuView.getText().toString());
    }

    // ---- helpers ----

    private static void idle() {
        // Runs the tasks queued on the main looper, such as fragment commits and posted view
        // updates, before the caller checks the screen.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment overlay(android.app.Activity main) {
        return main.getFragmentManager().findFragmentById(R.id.fragment_overlay_container);
    }

    private static Fragment container(android.app.Activity main) {
        return main.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static View openMenu(MainActivity main) {
        // Calls the activity's menu method with a null view, then returns the overlay's view so
        // callers can find the menu buttons in it.
        main.menu(null);
        idle();
        return overlay(main).getView();
    }

    private static String lastAlert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null when no alert has been shown; otherwise the latest alert's message as plain
        // text, for comparison with strings.
        return alert == null ? null : String.valueOf(Shadows.shadowOf(alert).getMessage());
    }

    private static AccountFragment openAccount(MainActivity main) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers a front-facing camera at index 0 with the camera shadow, so the Account screen
        // finds a camera when it opens.
        ShadowCamera.addCameraInfo(0, info);
        openMenu(main).findViewById(R.id.menu_button_account).performClick();
        idle();
        return (AccountFragment) overlay(main);
    }

    private static ChannelFragment openChannel(MainActivity main) throws Exception {
        // Waits until the story manager has its story infos before the channel opens.
        waitFor(() -> StoryManager.getInstance().storyInfos != null);
        openMenu(main).findViewById(R.id.menu_button_channel).performClick();
        idle();
        ChannelFragment channel = (ChannelFragment) container(main);
        awaitFeed(channel);
        return channel;
    }

    private static void selectFilter(ChannelFragment channel, int index) throws Exception {
        channel.filterBar.getChildAt(index).performClick();
        awaitFeed(channel);
    }

    /** Waits until the feed is shown: one cell per video after the table's filler. */
    private static void awaitFeed(ChannelFragment channel) throws Exception {
        // The feed counts as shown once the message is no longer the loading text and the first
        // row holds videos.size() + 1 cells. For example, two videos give three children, the
        // filler included.
        waitFor(() -> !channel.messageLabel.getText().toString().equals(channel.getString(R.string.loading_video))
                && channel.videoTable.getChildCount() > 0 && cells(channel).getChildCount() == channel.videos.size() + 1);
    }

    private static ViewGroup cells(ChannelFragment channel) {
        return (ViewGroup) channel.videoTable.getChildAt(0);
    }

    /** Creates a project on the server for the user and publishes it, as the app's Publish does. */
    private void publish(String user, String name) throws Exception {
        // A token is issued for the user directly, so no login is needed. The project id from the
        // create reply builds the publish path; for example, id 7 gives api/v3/projects/7/publish.
        String token = server.issueToken(user);
        JSONObject made = new JSONObject(post(token, "api/v3/projects/create",
                "project_name=" + URLEncoder.encode(name, "UTF-8") + "&story_file=LittleRedHen.xml"));
        post(token, "api/v3/projects/" + made.getInt("project_id") + "/publish", "");
    }

    private String post(String token, String path, String form) throws Exception {
        // POSTs a URL-encoded UTF-8 form with the token header. getInputStream throws for an error
        // status, which fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Token " + token);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }
}
