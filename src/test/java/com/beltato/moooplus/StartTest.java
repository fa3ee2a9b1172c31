/*
 * Runs the app's entry points on the host: splash start-up and the folders it creates, login by
 * name and password against the stub server, a refused login, remembered credentials, guest mode,
 * and the URL kept for old SDK levels. Logins finish asynchronously, so the tests wait for
 * LoginActivity to start its next activity before following it.
 */
package com.beltato.moooplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Build;

import com.ETLlearning.ETLPlays.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import fragments.StoryFragment;

/** Jobs 1-3: start, log in with name and password, log in as guest. Also the README's start command (-Dsample.user). */
public class StartTest extends AppTestBase {

    @Test
    public void startCreatesFoldersAndOpensLogin() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Setup alone must create each of these names in the storage folder before the splash
        // moves on.
        for (String name : new String[]{"tmp", "Stories", "Published Project", "Thumbs", ".nomedia",
                "haarcascade_frontalface_alt.xml", "ft.dat", "facemask.png"}) {
            assertTrue(name, new File(StorageUtils.getStorageDir(), name).exists());
        }
        follow(splash, LoginActivity.class);
    }

    @Test
    public void loginShowsTheStoryLibrary() throws Exception {
        // -Dsample.user and -Dsample.password choose the account; without them the default pair is
        // used, and the test expects it to log in.
        String user = System.getProperty("sample.user", "anna");
        String password = System.getProperty("sample.password", "anna123");
        LoginActivity login = follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), LoginActivity.class);
        login.usernameField.setText(user);
        login.passwordField.setText(password);
        login.login(null);
        waitFor(() -> org.robolectric.Shadows.shadowOf(login).peekNextStartedActivity() != null);
        MainActivity main = follow(login, MainActivity.class);
        assertEquals(user, UserSession.getInstance().userName);
        // A successful login fills the session's sections, and MainActivity shows StoryFragment in
        // its container.
        assertTrue(UserSession.getInstance().sections.size() > 0);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof StoryFragment);
        // The story list loads after the activity opens, so the test waits for storyInfos to be
        // set before comparing its size with the server's story count.
        waitFor(() -> StoryManager.getInstance().storyInfos != null);
        List<String> titles = new ArrayList<>();
        for (StoryThumbnail story : StoryManager.getInstance().storyInfos) {
            titles.add(story.storyId + " (level " + story.level + ", " + story.language + ")");
        }
        System.out.println("Story library of " + user + ": " + titles);
        assertEquals(server.stories().size(), titles.size());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.usernameField.setText("anna");
        login.passwordField.setText("wrong");
        login.login(null);
        // ProgressDialog is itself an AlertDialog, so the wait skips it until the message dialog
        // appears.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Invalid username or password.", org.robolectric.Shadows.shadowOf(alert).getMessage().toString());
        // A refused login starts no next activity.
        assertEquals(null, org.robolectric.Shadows.shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void rememberMeRefillsTheFields() throws Exception {
        org.robolectric.android.controller.ActivityController<LoginActivity> first = Robolectric.buildActivity(LoginActivity.class).setup();
        first.get().usernameField.setText("ben");
        first.get().passwordField.setText("ben123");
        first.get().rememberSwitch.setChecked(true);
        // Pausing and stopping the first activity is what stores the remembered fields, which a
        // fresh instance reads back during setup.
        first.pause().stop();
        LoginActivity second = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("ben", second.usernameField.getText().toString());
        assertEquals("ben123", second.passwordField.getText().toString());
    }

    @Test
    public void guestLoginOpensTheLibraryWithOnlineButtonsDisabled() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With the offline switch on, login opens MainActivity straight away with an unnamed
        // current user, and the test does not wait.
        login.offlineSwitch.setChecked(true);
        login.login(null);
        MainActivity main = follow(login, MainActivity.class);
        assertTrue(UserSession.getInstance().hasUnnamedCurrent());
        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.main_label_offline).getVisibility());
        main.menu(null);
        // The menu's views exist only after menu runs, so the wait polls until the channel button
        // appears.
        waitFor(() -> main.findViewById(R.id.menu_button_channel) != null);
        assertTrue(!main.findViewById(R.id.menu_button_channel).isEnabled());
    }

    @Test
    public void requestsKeepHttpsOnOlderSystems() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is faked as 19 and restored in finally, so later tests see the real level; the
        // URL must come back unchanged.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        try {
            assertEquals("https://school.example/api/v3/token", HttpHelper.forceHttpOnOldAndroid("https://school.example/api/v3/token"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
