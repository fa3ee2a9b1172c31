/*
 * Runs a login screen that gets a server token from typed credentials or a QR scan result, then
 * loads the account and class rosters into the shared UserSession before starting MainActivity.
 * Control flows from login or onActivityResult to RequestTokenTask, then loadAccount and
 * LoadAccountTask, then checkActivation and openMainScreen. A blocking progress dialog is shown at
 * the start and dismissed on each error branch or in checkActivation. An offline switch skips the
 * server and fills the session with a guest entry. Lifecycle hooks restore or clear remembered
 * credentials in the default SharedPreferences, and a random character frame animation and an
 * intro video are played alongside.
 */
package com.beltato.moooplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;

import com.ETLlearning.ETLPlays.R;
import com.analytics.kit.AnalyticsUser;
import toolkit.sdk.core.app.ToolkitInitializer;
import portfolio.PortfolioEntry;
import portfolio.PortfolioSection;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends Activity {
    /**
     * Created by login and onActivityResult and shared with both tasks' callbacks; checkActivation
     * dismisses and nulls it, while the error paths only dismiss it.
     */
    ProgressDialog progressDialog;
    EditText usernameField;
    EditText passwordField;
    ImageButton passwordToggle;
    Switch rememberSwitch;
    Switch offlineSwitch;
    View onlineView;
    View offlineView;
    VideoView animuVideo;
    ImageView characterImage;

    /**
     * Runs at the end of every onStart: when StorageUtils.isMyPlayTime() is true it calls
     * stopIntro(0) and skips the animation, otherwise it plays a randomly chosen character
     * animation.
     */
    void checkSession() {
        if (StorageUtils.isMyPlayTime()) {
            stopIntro(0);
            return;
        }
        playCharacterAnimation();
    }

    void stopIntro(int viewId) {
    }

    /**
     * Puts the token into the singleton session before the background account fetch starts; the
     * result comes back in onAccountLoaded on the UI thread.
     */
    void loadAccount(String token) {
        UserSession.getInstance().token = token;
        new LoadAccountTask().execute(new String[0]);
    }

    /**
     * Raw AsyncTask whose doInBackground and onPostExecute only cast and forward to typed helpers.
     * The error field is written on the background thread and read in the UI callback, which
     * AsyncTask runs after doInBackground has finished.
     */
    private class LoadAccountTask extends AsyncTask {
        private Exception error;

        /**
         * Makes two GET requests in order, account then friends, and skips the parsing of either
         * whose response is null, so the result can be an empty list. Any exception, such as a
         * required key missing, is kept in error and the method returns null.
         */
        protected ArrayList<PortfolioSection> fetchAccount(String... params) {
            try {
                JSONObject account;
                PortfolioEntry me;
                ArrayList<PortfolioSection> ret = new ArrayList();
                String result = HttpHelper.httpGet(new StringBuilder(String.valueOf(StorageUtils.serverUrl)).append("/api/v3/account").toString(), UserSession.authHeaders());
                if (result != null) {
                    account = new JSONObject(result);
                    me = new PortfolioEntry();
                    me.name = account.optString("username");
                    me.country = account.optString("country");
                    me.school = account.optString("school");
                    me.label = account.optString("name");
                    me.thumbUrl = account.optString("photo");
                    me.email = account.optString("email");
                    me.role = account.optString("role");
                    // Defaults to an empty object so that code reading info never gets null when
                    // the server omits features.
                    me.info = account.optJSONObject("features");
                    if (me.info == null) {
                        me.info = new JSONObject();
                    }
                    // A missing activated flag counts as true; only an explicit false makes
                    // checkActivation ask for activation.
                    me.visible = account.optBoolean("activated", true);
                    JSONArray gr = account.optJSONArray("classes");
                    me.records = new ArrayList();
                    int i = 0;
                    // A missing classes array leaves records as an empty list, but each class
                    // present must have name and id, or getString throws and the whole fetch
                    // fails.
                    while (gr != null && i < gr.length()) {
                        JSONObject o = gr.getJSONObject(i);
                        Hashtable<String, String> entry = new Hashtable();
                        entry.put("name", o.getString("name"));
                        entry.put("id", o.getString("id"));
                        me.records.add(entry);
                        i++;
                    }
                    if (me.name == null) {
                        me.name = UserSession.getInstance().userName;
                    }
                    // The session's current user and name are updated before file_server is read,
                    // so they are already set if that required key turns out to be missing.
                    UserSession.getInstance().current = me;
                    UserSession.getInstance().userName = me.name;
                    AnalyticsUser.identify(me.name);
                    HttpHelper.setBaseUrl(account.getString("file_server"));
                }
                result = HttpHelper.httpGet(new StringBuilder(String.valueOf(StorageUtils.serverUrl)).append("/api/v3/friends").toString(), UserSession.authHeaders());
                if (result != null) {
                    account = new JSONObject(result);
                    // Seeded with the signed-in user so that their own account entry, not a
                    // thinner copy, appears in any class that lists them. For example, if "ann" is
                    // in classes A and B, both sections' profiles hold the same PortfolioEntry
                    // object.
                    Hashtable<String, PortfolioEntry> map = new Hashtable();
                    if (UserSession.getInstance().current != null) {
                        map.put(UserSession.getInstance().current.name, UserSession.getInstance().current);
                    }
                    // Unlike the account response, classes is required here and each class must
                    // carry a members array, or the fetch fails.
                    JSONArray classes = account.getJSONArray("classes");
                    int i = 0;
                    while (i < classes.length()) {
                        JSONObject o = classes.getJSONObject(i);
                        PortfolioSection sect = new PortfolioSection();
                        sect.name = o.optString("name");
                        sect.country = o.optString("country");
                        sect.school = o.optString("school");
                        sect.id = o.optInt("id");
                        ArrayList<PortfolioEntry> profiles = new ArrayList();
                        JSONArray members = o.getJSONArray("members");
                        int j = 0;
                        while (j < members.length()) {
                            // Reuses o for each member; the section fields were already read
                            // above, so nothing after this loop may read the class through o.
                            o = members.getJSONObject(j);
                            String un = o.getString("username");
                            // Members shared between classes reuse the same entry
                            PortfolioEntry entry2 = map.get(un);
                            if (entry2 == null) {
                                entry2 = new PortfolioEntry();
                                entry2.name = un;
                                entry2.label = o.optString("full_name");
                                entry2.thumbUrl = o.optString("photo");
                                map.put(un, entry2);
                            }
                            profiles.add(entry2);
                            j++;
                        }
                        sect.profiles = profiles;
                        ret.add(sect);
                        i++;
                    }
                }
                // Sections keep the server's order; the list is empty when the friends request
                // returned null.
                return ret;
            } catch (Exception e) {
                this.error = e;
                return null;
            }
        }

        /**
         * The two checks are exclusive because checkActivation does not touch error. On success
         * checkActivation dismisses the dialog; on failure it is dismissed here and the exception
         * message is shown.
         */
        protected void onAccountLoaded(ArrayList<PortfolioSection> result) {
            if (this.error == null) {
                UserSession.getInstance().sections = result;
                LoginActivity.this.checkActivation();
            }
            if (this.error != null) {
                if (LoginActivity.this.progressDialog != null) {
                    LoginActivity.this.progressDialog.dismiss();
                }
                new AlertDialog.Builder(LoginActivity.this).setTitle(R.string.error).setMessage(this.error.getMessage()).setPositiveButton(android.R.string.ok, null).setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchAccount((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onAccountLoaded((ArrayList) result);
        }
    }

    /**
     * Picks one of eight characters uniformly, since (int)(Math.random() * 8) yields 0 to 7. Each
     * case sets frameCount, the number of image files, and frameSequence, the order in which file
     * indices play. For example, alien loads 4 files, numbered 0 to 3, and plays 10 steps of 100
     * ms, which is one second in all.
     */
    void playCharacterAnimation() {
        String[] frameSequence = null;
        String character = null;
        int frameCount = 4;
        switch ((int) (Math.random() * 8.0d)) {
            case 0:
                character = "giant";
                frameSequence = new String[]{"1", "2", "2", "2", "2", "2", "2", "3", "3", "2", "2", "2", "2", "1", "0"};
                break;
            case 1:
                character = "witch";
                frameSequence = new String[]{"0", "1", "1", "1", "1", "2", "2", "2", "2", "3", "3", "2", "2", "4", "4", "4", "4", "0"};
                frameCount = 5;
                break;
            case 2:
                character = "alien";
                frameSequence = new String[]{"0", "1", "2", "3", "2", "3", "2", "3", "1", "0"};
                break;
            case 3:
                character = "pussNboots";
                frameSequence = new String[]{"0", "1", "1", "0", "0", "0", "0", "0", "0", "0", "0", "1", "1", "2", "3", "3", "3", "3", "3", "3", "3", "3", "0"};
                break;
            case 4:
                character = "afro";
                frameSequence = new String[]{"0", "1", "2", "3", "3", "3", "3", "0"};
                break;
            case 5:
                character = "robot";
                frameSequence = new String[]{"0", "1", "1", "1", "1", "0", "0", "0", "0", "1", "1", "1", "1", "2", "2", "2", "2", "3", "3", "3", "3", "4", "4", "4", "4", "4", "4", "4", "4", "1", "1", "0"};
                frameCount = 5;
                break;
            case 6:
                character = "jiga";
                frameSequence = new String[]{"0", "0", "0", "0", "0", "0", "0", "0", "1", "1", "1", "1", "1", "1", "1", "1", "2", "2", "2", "2", "2", "2", "2", "2", "3", "3", "3", "3", "3", "3", "3", "3", "0"};
                break;
            case 7:
                character = "cindi";
                frameSequence = new String[]{"0", "0", "0", "0", "1", "2", "3", "4", "5", "6"};
                frameCount = 7;
                break;
        }
        final AnimationDrawable animation = new AnimationDrawable();
        // Frame images live in assets as animation/<character>/<character>000<n>.png
        ArrayList<Drawable> frames = new ArrayList<>();
        // Each asset stream is closed in finally whether or not decoding succeeded; a failed load
        // is only logged.
        for (int i = 0; i < frameCount; i++) {
            InputStream in = null;
            try {
                in = getAssets().open("animation/" + character + "/" + character + "000" + i + ".png");
                frames.add(BitmapDrawable.createFromStream(in, null));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Each entry indexes the frames list and shows for 100 ms, so repeats hold a pose: giant's
        // six consecutive "2" entries keep frame 2 on screen for 600 ms.
        for (String pos : frameSequence) {
            animation.addFrame(frames.get(Integer.parseInt(pos)), 100);
        }
        // One-shot makes the animation stop on its last step instead of looping.
        animation.setOneShot(true);
        this.characterImage.setImageDrawable(animation);
        // Starts the animation after 2000 ms, then waits numberOfFrames × 100 ms, the full run
        // time, and swaps in the last frame as a still image. For afro that is 8 steps, so 800 ms,
        // ending on file 0.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animation.start();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LoginActivity.this.characterImage.setImageDrawable(animation.getFrame(animation.getNumberOfFrames() - 1));
                    }
                }, animation.getNumberOfFrames() * 100);
            }
        }, 2000);
    }

    /**
     * Closes the login dialog, then opens the main screen unless the current user exists and is
     * not activated. In that case Yes posts an empty form to the activate endpoint and opens the
     * main screen without checking the post's result, and No resets the session and stays on this
     * screen. A null current user goes straight to the main screen.
     */
    void checkActivation() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
        if (UserSession.getInstance().current != null && !UserSession.getInstance().current.visible) {
            new AlertDialog.Builder(this).setTitle(R.string.confirmation).setMessage(R.string.activate_subscription).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            Hashtable<String, String> data = new Hashtable();
                            StringBuilder stringBuilder = new StringBuilder(String.valueOf(StorageUtils.serverUrl));
                            stringBuilder.append("/api/v3/activate");
                            HttpHelper.postForm(stringBuilder.toString(), data, UserSession.authHeaders());
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            LoginActivity.this.openMainScreen();
                        }
                    }.execute(new Void[0]);
                }
            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    UserSession.reset();
                }
            }).setIcon(android.R.drawable.ic_dialog_alert).show();
            return;
        }
        openMainScreen();
    }

    /**
     * Does not finish this activity, so returning here runs onStart again, which clears current
     * and userName.
     */
    void openMainScreen() {
        startActivity(new Intent(this, MainActivity.class));
    }

    /**
     * Keeps the video's container transparent until the player is prepared, then rewinds and
     * reveals it; completion and errors both hide the container. Returning true from the error
     * listener marks the error handled, so VideoView shows no dialog of its own.
     */
    void playIntroVideo() {
        if (this.animuVideo != null) {
            final View parent = (View) this.animuVideo.getParent();
            parent.setVisibility(View.VISIBLE);
            parent.setAlpha(0.0f);
            this.animuVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    LoginActivity.this.animuVideo.seekTo(0);
                    parent.setAlpha(1.0f);
                }
            });
            this.animuVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    parent.setVisibility(View.GONE);
                }
            });
            this.animuVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.d("ERRUR", new StringBuilder("Video Error: ").append(what).append("/").append(extra).toString());
                    parent.setVisibility(View.GONE);
                    return true;
                }
            });
            // Points at the raw resource named animu inside this app's own package.
            Uri uri = Uri.parse(new StringBuilder("android.resource://").append(getPackageName()).append("/raw/animu").toString());
            this.animuVideo.setVideoURI(uri);
            this.animuVideo.start();
        }
    }

    /**
     * Replaces the session with a token-less guest: no user name, an empty section list, and an
     * entry labelled Guest with role Anon. It clears the base URL and opens the main screen
     * directly, without the activation check.
     */
    void loginOffline() {
        UserSession.getInstance().token = null;
        UserSession.getInstance().userName = null;
        UserSession.getInstance().sections = new ArrayList();
        PortfolioEntry entry = new PortfolioEntry();
        entry.label = "Guest";
        entry.role = "Anon";
        UserSession.getInstance().current = entry;
        AnalyticsUser.identify("Offline User");
        HttpHelper.setBaseUrl(null);
        openMainScreen();
    }

    /**
     * Uses the offline path only when the switch exists and is checked. Otherwise it builds
     * "username:password", for example "kim:pw", base64-encodes it through StorageUtils and
     * requests a token with scheme "basic". The dialog cannot be cancelled, so it stays up until a
     * callback dismisses it.
     */
    public void login(View v) {
        if (this.offlineSwitch == null || !this.offlineSwitch.isChecked()) {
            this.progressDialog = new ProgressDialog(this);
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setMessage(getString(R.string.login_wait));
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
            String credential = StorageUtils.base64Encode(new StringBuilder(String.valueOf(this.usernameField.getText().toString())).append(":").append(this.passwordField.getText().toString()).toString());
            String[] params = new String[2];
            params[0] = credential;
            params[1] = "basic";
            new RequestTokenTask().execute(params);
            return;
        }
        loginOffline();
    }

    /**
     * Shared by password and QR logins: params[0] is the credential payload and params[1] the
     * scheme, sent together as the Authorization header value "<scheme> <payload>".
     */
    private class RequestTokenTask extends AsyncTask {
        private Exception error;

        protected String requestToken(String... params) {
            try {
                String data = params[0];
                String scheme = params[1];
                Log.d("ASS", "Params = ~" + scheme + "~");
                Hashtable<String, String> headers = new Hashtable();
                headers.put("Authorization", new StringBuilder(String.valueOf(scheme)).append(" ").append(data).toString());
                StringBuilder stringBuilder = new StringBuilder(String.valueOf(StorageUtils.serverUrl));
                stringBuilder.append("/api/v3/token");
                // A null response becomes an exception carrying a readable message, so
                // onTokenResult shows it like any other failure.
                data = HttpHelper.httpGet(stringBuilder.toString(), headers);
                if (data != null) {
                    return data;
                }
                throw new Exception("Unable to communicate with the server. Please try again.");
            } catch (Exception e) {
                e.printStackTrace();
                this.error = e;
                return null;
            }
        }

        /**
         * Expects JSON with a status field. "ok" hands the token to loadAccount and leaves the
         * dialog up; any other status shows the server's msg and dismisses the dialog. Bad JSON or
         * a missing key is caught and stored in error, so the check below reports it.
         */
        protected void onTokenResult(String result) {
            if (this.error == null) {
                try {
                    JSONObject response = new JSONObject(result);
                    if (response.getString("status").equals("ok")) {
                        LoginActivity.this.loadAccount(response.getString("token"));
                    } else {
                        Log.d("Error", response.getString("msg"));
                        new AlertDialog.Builder(LoginActivity.this).setTitle(R.string.error).setMessage(response.getString("msg")).setPositiveButton(android.R.string.ok, null).setIcon(android.R.drawable.ic_dialog_alert).show();
                        if (LoginActivity.this.progressDialog != null) {
                            LoginActivity.this.progressDialog.dismiss();
                        }
                    }
                } catch (Exception e) {
                    this.error = e;
                    e.printStackTrace();
                }
            }
            // Covers both a background failure and a parse failure recorded just above, and shows
            // the exception text under an "Exception" title.
            if (this.error != null) {
                if (LoginActivity.this.progressDialog != null) {
                    LoginActivity.this.progressDialog.dismiss();
                }
                new AlertDialog.Builder(LoginActivity.this).setTitle("Exception").setMessage(this.error.getMessage()).setPositiveButton(android.R.string.ok, null).setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestToken((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onTokenResult((String) result);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 100 matches the one qr() starts with; the returned data URI string becomes
        // the token payload with scheme "qr". A cancelled scan does nothing.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            Log.d("ASS", "Login with QR");
            this.progressDialog = new ProgressDialog(this);
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setMessage(getString(R.string.login_wait));
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
            new RequestTokenTask().execute(new String[]{intent.getData().toString(), "qr"});
        }
    }

    @Override
    public void onBackPressed() {
        // While the intro video is showing, back stops and hides it instead of leaving the screen.
        View parent = (View) this.animuVideo.getParent();
        if (parent.getVisibility() == View.VISIBLE) {
            this.animuVideo.stopPlayback();
            this.animuVideo.suspend();
            parent.setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ToolkitInitializer.init(this, new AnalyticsUser());
        setContentView(R.layout.activity_login);
        this.usernameField = (EditText) findViewById(R.id.login_field_username);
        this.passwordField = (EditText) findViewById(R.id.login_field_password);
        this.passwordToggle = (ImageButton) findViewById(R.id.login_button_password);
        this.characterImage = (ImageView) findViewById(R.id.login_image_chara);
        // Shows versionName and versionCode through the version format string; a failed package
        // lookup is only logged.
        TextView versionView = (TextView) findViewById(R.id.login_text_version);
        if (versionView != null) {
            try {
                PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionView.setText(getString(R.string.version, new Object[]{info.versionName, Integer.valueOf(info.versionCode)}));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        View logoButton = findViewById(R.id.login_btn_logo);
        if (logoButton != null) {
            // The click listener goes on the logo's parent, so a tap anywhere in that container
            // plays the intro video.
            ViewGroup parent = (ViewGroup) logoButton.getParent();
            parent.setClickable(true);
            parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginActivity.this.playIntroVideo();
                }
            });
        }
        this.rememberSwitch = (Switch) findViewById(R.id.login_switch_remember);
        this.offlineSwitch = (Switch) findViewById(R.id.login_switch_offline);
        if (this.offlineSwitch != null) {
            // The listener uses onlineView and offlineView, which are assigned a few lines later;
            // this works because it only runs on a state change, after onCreate has finished.
            this.offlineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    LoginActivity.this.onlineView.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                    LoginActivity.this.offlineView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                }
            });
        }
        this.offlineView = findViewById(R.id.login_view_offline);
        this.onlineView = findViewById(R.id.login_view_online);
        this.animuVideo = (VideoView) findViewById(R.id.login_video_animu);
        Log.d("ASS", "My Density = " + getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Clears the signed-in user every time the screen becomes visible, including on return
        // from MainActivity.
        UserSession.getInstance().current = null;
        UserSession.getInstance().userName = null;
        // Resets the form: password hidden, remember state and saved fields loaded from
        // preferences or emptied, and the offline switch off with the online view shown.
        if (!StorageUtils.isMyPlayTime()) {
            this.passwordToggle.setSelected(false);
            // 129: hidden password text
            this.passwordField.setInputType(129);
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            this.rememberSwitch.setChecked(settings.getBoolean("rememberLogin", false));
            if (this.rememberSwitch.isChecked()) {
                this.usernameField.setText(settings.getString("loginUsername", ""));
                this.passwordField.setText(settings.getString("loginPassword", ""));
            } else {
                this.usernameField.setText("");
                this.passwordField.setText("");
            }
            this.offlineSwitch.setChecked(false);
            this.onlineView.setVisibility(View.VISIBLE);
            this.offlineView.setVisibility(View.GONE);
        }
        checkSession();
    }

    @Override
    protected void onStop() {
        // Reuses the switch handler to save the remember state and the current field contents each
        // time the screen stops; the view argument is not read.
        toggleSwitch(this.rememberSwitch);
        super.onStop();
    }

    public void qr(View v) {
        // The scan result is handled in onActivityResult under the same request code, 100.
        startActivityForResult(new Intent(this, QRActivity.class), 100);
    }

    /**
     * The button's selected state tracks whether the password is currently shown.
     */
    public void togglePassword(View v) {
        // 129: hidden password text, 145: visible password text
        if (this.passwordToggle.isSelected()) {
            this.passwordToggle.setSelected(false);
            this.passwordField.setInputType(129);
            return;
        }
        this.passwordToggle.setSelected(true);
        this.passwordField.setInputType(145);
    }

    /**
     * Writes rememberLogin, and either the username and password strings when it is on or removes
     * both keys when it is off; onStart reads these same keys. apply saves in the background
     * without blocking.
     */
    public void toggleSwitch(View v) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("rememberLogin", this.rememberSwitch.isChecked());
        if (this.rememberSwitch.isChecked()) {
            editor.putString("loginUsername", this.usernameField.getText().toString());
            editor.putString("loginPassword", this.passwordField.getText().toString());
        } else {
            editor.remove("loginUsername");
            editor.remove("loginPassword");
        }
        editor.apply();
    }
}
