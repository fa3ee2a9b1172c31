package com.beltato.moooplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.ETLlearning.ETLPlays.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import fragments.StoryFragment;

/** Jobs 1-3: start, log in with name and password, log in as guest. Also the README's start command (-Dsample.user). */
public class StartTest extends AppTestBase {

    @Test
    public void startCreatesFoldersAndOpensLogin() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (String name : new String[]{"tmp", "Stories", "Published Project", "Thumbs", ".nomedia",
                "haarcascade_frontalface_alt.xml", "ft.dat", "facemask.png"}) {
            assertTrue(name, new File(StorageUtils.getStorageDir(), name).exists());
        }
        follow(splash, LoginActivity.class);
    }

    @Test
    public void loginShowsTheStoryLibrary() throws Exception {
        String user = System.getProperty("sample.user", "anna");
        String password = System.getProperty("sample.password", "anna123");
        MainActivity main = login(user, password);
        assertEquals(user, UserSession.getInstance().userName);
        assertTrue(UserSession.getInstance().sections.size() > 0);
        StoryFragment library = (StoryFragment) main.getFragmentManager().findFragmentById(R.id.fragment_container);
        waitFor(() -> StoryManager.getInstance().storyInfos != null);
        List<String> titles = new ArrayList<>();
        for (StoryThumbnail story : StoryManager.getInstance().storyInfos) {
            titles.add(story.storyId);
        }
        System.out.println("Story library of " + user + ": " + titles);
        assertTrue(titles.size() >= 2);
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.usernameField.setText("anna");
        login.passwordField.setText("wrong");
        login.login(null);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Invalid username or password.", org.robolectric.Shadows.shadowOf(alert).getMessage().toString());
        assertEquals(null, org.robolectric.Shadows.shadowOf(login).getNextStartedActivity());
    }
}
