/*
 * Shows and edits the signed-in user's profile: name, email, a photo taken from the camera, and a
 * password change panel. onStart fills the fields from the session's current PortfolioEntry and
 * places a live camera preview (VideoRecorderView) behind the photo view. Frames from that preview
 * reach draw and replace the shown photo, and toggleCapture flips the preview's capturing flag.
 * saveProfile validates the input, then an AsyncTask square-crops and uploads a new photo if there
 * is one, posts the profile, and tells the host activity through ProfileListener. changePassword
 * first checks the old password by requesting a token, then posts the new one, and onStop releases
 * the camera preview.
 */
package fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.sync.PhotoUploader;
import app.video.VideoRecorderView;

import com.ETLlearning.ETLPlays.R;
import com.beltato.moooplus.HttpHelper;
import com.beltato.moooplus.Quad;
import com.beltato.moooplus.StorageUtils;
import com.beltato.moooplus.UserSession;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Hashtable;

import org.json.JSONObject;

import portfolio.PortfolioEntry;

public class AccountFragment extends Fragment implements BackPressHandler, VideoRecorderView.RecordingListener {

    /**
     * Implemented by the host activity to learn that a profile save came back with status ok;
     * onAttach picks it up.
     */
    public interface ProfileListener {
        void onProfileUpdated();
    }

    /**
     * Read from the "modal" argument in onCreate; when true, handleBackPress consumes every back
     * press once the password panel is closed.
     */
    private boolean modal;
    /**
     * A weak reference does not keep the activity reachable; it is cleared in onDetach and left
     * unset when the activity does not implement ProfileListener.
     */
    private WeakReference<ProfileListener> listener;

    /**
     * Stores the flag in the argument bundle rather than a field, so it is restored with the
     * fragment and read back in onCreate.
     */
    public static AccountFragment newInstance(boolean modal) {
        AccountFragment f = new AccountFragment();

        Bundle args = new Bundle();
        args.putBoolean("modal", modal);
        f.setArguments(args);

        return f;
    }

    ViewGroup root;
    TextView schoolView, classView, locationView;
    EditText nameInput, emailInput;
    ImageView photoView;

    View passwordPanel;
    EditText oldPasswordInput, newPasswordInput, confirmPasswordInput;

    ProgressDialog progressDialog;


    /**
     * Nothing to do here: only the frames passed to draw are used by this screen.
     */
    @Override
    public void onRecordingSaved() {

    }

    /**
     * Latest frame from the camera preview; saveProfile crops and uploads it when photoChanged is
     * set.
     */
    Bitmap photo;

    /**
     * Each preview frame replaces photo and is shown at once in photoView; orientation, face
     * location, full bitmap and frame are ignored.
     */
    @Override
    public void draw(Bitmap bitmap, float orientation, Quad faceLocation, Bitmap fullBitmap, Object frame) {
        photo = bitmap;
        photoView.setImageBitmap(photo);
    }

    @Override
    public void pause() {

    }

    /**
     * Returns true when the back press was consumed. An open password panel is closed first;
     * otherwise a non-modal fragment lets back go on (false) and a modal one swallows it (true).
     */
    @Override
    public boolean handleBackPress() {
        if(passwordPanel.getVisibility() == View.VISIBLE) {
            passwordPanel.setVisibility(View.GONE);
            return true;
        }
        else if(modal == false) {
            return false;
        }

        return true;
    }

    VideoRecorderView cropOverlay;

    /**
     * Set when capture stops with a frame in hand; it tells the save task to crop and upload
     * photo, and is reset after the upload and in every onStart.
     */
    boolean photoChanged;

    /**
     * Flips the preview's capturing flag. When capture stops, it records whether any frame exists
     * and plays a flash: a white view over root fades from opaque to clear over 300 ms after a 100
     * ms delay. The view is then removed from root so repeated flashes do not pile up.
     */
    void toggleCapture() {
        cropOverlay.capturing = !cropOverlay.capturing;

        if(cropOverlay.capturing == false) {
            photoChanged = photo != null;

            View view = new View(getActivity());
            view.setBackgroundColor(0xFFFFFFFF);
            root.addView(view);

            final View overlay = view;
            final AlphaAnimation animation = new AlphaAnimation(1, 0);
            animation.setDuration(300);
            animation.setStartOffset(100);
            // Keeps the faded-out state until onAnimationEnd removes the view, so the overlay does
            // not snap back to white for a frame.
            animation.setFillAfter(true);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    root.removeView(overlay);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            view.startAnimation(animation);
        }
    }

    /**
     * A running capture is stopped first and the save is retried 100 ms later; by then capturing
     * is false, so the retry passes this check. After that, the name must be non-blank and any
     * non-empty email must match Patterns.EMAIL_ADDRESS, and each failure shows one alert and
     * stops.
     */
    void saveProfile() {
        if(cropOverlay != null && cropOverlay.capturing == true) {
            toggleCapture();

            // The Handler is created on the UI thread, so the retried saveProfile runs there too.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    saveProfile();
                }
            }, 100);
            return ;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setTitle("Invalid input")
            .setPositiveButton(android.R.string.ok, null)
            .setIcon(android.R.drawable.ic_dialog_alert);

        // validation
        if(nameInput.getText().toString().trim().length() == 0) {
            builder.setMessage(R.string.enter_name_pls);
            builder.show();
            return ;
        }

        // An email of only spaces becomes empty, so it skips the format check below and is saved
        // as an empty string.
        if(emailInput.getText().toString().trim().length() == 0) {
            emailInput.setText("");
        }

        if(emailInput.getText().toString().length() > 0 && !android.util.Patterns.EMAIL_ADDRESS.matcher(emailInput.getText().toString()).matches()) {
            builder.setMessage("Please enter a valid email address.");
            builder.show();
            return ;
        }

        // The dialog cannot be cancelled, so the user waits for the server reply; onSaved
        // dismisses it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Updating your account...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        new AsyncTask() {
                // Runs on the background thread. It writes the name and email into the shared
                // current entry, uploads a new photo if one was captured, then posts name, email
                // and photo_url (only when known) to the profile update endpoint and returns the
                // raw response text.
                protected String doSave(String... params) {
                    PortfolioEntry profile = UserSession.getInstance().current;
                    profile.setLabel(params[0]);
                    profile.email = params[1];

                    if(photoChanged == true) {
                        // The old thumbnail and URL are cleared first; thumbUrl is then set from
                        // the upload link, so photo_url is sent only when that link is non-null.
                        profile.setThumbnail((Bitmap)null);
                        profile.thumbUrl = null;

                        PhotoUploader uploader = new PhotoUploader();
                        String path = StorageUtils.resolveStoragePath("/temp.png");
                        // Any leftover temp file is removed before the crop is written to the same
                        // path.
                        new File(path).delete();


                        int w = photo.getWidth();
                        int h = photo.getHeight();
                        // Centre square crop: for a 640x480 frame, l = 480, cx = (640 - 480) / 2 =
                        // 80 and cy = 0, which keeps the middle 480x480.
                        int l = Math.min(w, h);

                        // create a square crop
                        int cx = (w - l) / 2;
                        int cy = (h - l) / 2;

                        Bitmap bitmap = Bitmap.createBitmap(photo, cx, cy, l, l);
                        try {
                            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(path));
                            // PNG is lossless, so the quality value 90 has no effect here.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 90, bos);
                            bos.close();
                        }
                        catch(Exception e) { e.printStackTrace(); }

                        uploader.upload(path, null);
                        // The cropped bitmap becomes the local thumbnail, and the temp file is
                        // deleted once the upload call returns.
                        profile.setThumbnail(bitmap);
                        profile.thumbUrl = uploader.getFileLink();

                        new File(path).delete();
                        photoChanged = false;
                    }

                    Hashtable formParams = new Hashtable();
                    formParams.put("name", profile.label);
                    formParams.put("email", profile.email);
                    if(profile.thumbUrl != null) formParams.put("photo_url", profile.thumbUrl);

                    String ret = HttpHelper.postForm(StorageUtils.serverUrl + "/api/v3/profile/update", formParams, UserSession.authHeaders());
                    Log.d("ASS", "Ret = " + ret);
                    return ret;
                }

                // Runs on the UI thread with the response text. Status ok dismisses the progress
                // dialog and notifies the listener if it is still alive. Any other status shows
                // the server's msg field. A response that cannot be parsed shows the exception
                // message, unless the fragment has been detached.
                protected void onSaved(String result) {
                    try {
                        JSONObject root = new JSONObject(result);
                        if(root.getString("status").equals("ok")) {
                            if(progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }

                            Log.d("ASS", "Done!");

                            if(listener != null && listener.get() != null) {
                                listener.get().onProfileUpdated();
                            }
                        }
                        else {
                            new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.error)
                                .setMessage(root.getString("msg"))
                                .setPositiveButton(android.R.string.ok, null)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();

                            if(progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }
                    }
                    catch(Exception e) {
                        if(progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        // getActivity is null once the fragment is detached, and no dialog can be
                        // built without it.
                        if(getActivity() == null) {
                            return;
                        }
                        new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.error)
                            .setMessage(e.getMessage())
                            .setPositiveButton(android.R.string.ok, null)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                    }
                }

                // The raw AsyncTask hands over Object arrays; execute is given a String[], so the
                // cast holds.
                @Override
                protected Object doInBackground(Object[] objects) {
                    return doSave((String[]) objects);
                }

                @Override
                protected void onPostExecute(Object o) {
                    onSaved((String)o);
                }
            }.execute(new String[] { nameInput.getText().toString(), emailInput.getText().toString() });

    }

    /**
     * Needs a non-empty old and new password and a matching confirmation before any network call;
     * each failure shows one message and stops.
     */
    void changePassword() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.information_required)
            .setPositiveButton(android.R.string.ok, null)
            .setIcon(android.R.drawable.ic_dialog_alert);

        if(oldPasswordInput.getText().length() == 0) {
            builder.setMessage("Please enter your old password.");
            builder.show();
            return ;
        }

        if(newPasswordInput.getText().length() == 0) {
            builder.setMessage("Please enter your new password.");
            builder.show();
            return ;
        }

        if(!newPasswordInput.getText().toString().equals(confirmPasswordInput.getText().toString())) {
            builder.setMessage("New password does not match.");
            builder.show();
            return ;
        }

        new AsyncTask() {
                // Set by either the background phase or the result phase; when non-null, its
                // message is shown instead of a success dialog.
                private Exception failure = null;
                // Checks the old password by requesting /api/v3/token with a basic Authorization
                // header built from base64 of "name:oldPass" for the current user. Only on status
                // ok is the new password, base64-encoded, posted to reset_password with the
                // session headers. A null reply or a non-ok status becomes an exception stored in
                // failure.
                protected String doChange(String... params) {
                    try {
                        String oldPass = params[0];
                        String newPass = params[1];

                        String auth = StorageUtils.base64Encode(UserSession.getInstance().current.name + ":" + oldPass);
                        Hashtable authParams = new Hashtable();
                        authParams.put("Authorization", "basic " + auth);

                        String ret = HttpHelper.httpGet(StorageUtils.serverUrl + "/api/v3/token", authParams);
                        if(ret == null) {
                            throw new Exception("Unable to communicate with the server. Please try again.");
                        }
                        else {
                            JSONObject json = new JSONObject(ret);
                            if(!json.getString("status").equals("ok")) {
                                throw new Exception(json.getString("msg"));
                            }

                            Hashtable formParams = new Hashtable();
                            formParams.put("password", StorageUtils.base64Encode(newPass));

                            ret = HttpHelper.postForm(StorageUtils.serverUrl + "/api/v3/reset_password", formParams, UserSession.authHeaders());
                            return ret;
                        }
                    }
                    catch(Exception e) {
                        failure = e;
                        e.printStackTrace();
                        return null;
                    }
                }

                // On status ok it confirms and hides the password panel. A non-ok status is raised
                // with the server's error field and falls through to the shared error dialog
                // below, as does a parse failure.
                protected void onChanged(String result) {
                    if(failure == null) {
                        try {
                            JSONObject json = new JSONObject(result);
                            if(json.getString("status").equals("ok")) {
                                new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.success)
                                    .setMessage("Your password has been updated.")
                                    .setPositiveButton(android.R.string.ok, null)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                                passwordPanel.setVisibility(View.GONE);
                            }
                            else {
                                throw new Exception(json.getString("error"));
                            }
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                            failure = e;
                        }
                    }

                    // The dialog is skipped once the fragment is detached, since getActivity then
                    // returns null.
                    if(failure != null && getActivity() != null) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Exception")
                                .setMessage(failure.getMessage())
                                .setPositiveButton(android.R.string.ok, null)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                }

                @Override
                protected Object doInBackground(Object[] objects) {
                    return doChange((String[]) objects);
                }

                @Override
                protected void onPostExecute(Object o) {
                    onChanged((String)o);
                }
            }.execute(new String[] { oldPasswordInput.getText().toString(), newPasswordInput.getText().toString() });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Only an activity that implements ProfileListener is kept as listener; otherwise no
        // listener is set.
        if(activity instanceof ProfileListener) {
            listener = new WeakReference<ProfileListener>((ProfileListener) activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, modal keeps its default of false.
        if(getArguments() != null) {
            modal = getArguments().getBoolean("modal");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout and caches the views used by the other methods, then wires four
        // buttons: the photo button toggles capture, submit saves, change-password shows the
        // panel, and the panel's OK button runs changePassword.
        root = (ViewGroup) inflater.inflate(R.layout.fragment_account, container, false);

        nameInput = (EditText) root.findViewById(R.id.account_text_name);
        emailInput = (EditText) root.findViewById(R.id.account_text_email);
        photoView = (ImageView) root.findViewById(R.id.account_image_photo);
        locationView = (TextView) root.findViewById(R.id.account_text_location);
        schoolView = (TextView) root.findViewById(R.id.account_text_school);
        classView = (TextView) root.findViewById(R.id.account_text_class);
        // Lets a long class list scroll inside its TextView.
        classView.setMovementMethod(new ScrollingMovementMethod());

        passwordPanel = root.findViewById(R.id.account_view_changepasswordpanel);

        oldPasswordInput = (EditText) root.findViewById(R.id.account_text_passwordold);
        newPasswordInput = (EditText) root.findViewById(R.id.account_text_passwordnew1);
        confirmPasswordInput = (EditText) root.findViewById(R.id.account_text_passwordnew2);

        ImageButton photoButton = (ImageButton) root.findViewById(R.id.account_button_photo);
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCapture();
            }
        });

        Button saveButton = (Button) root.findViewById(R.id.account_button_submit);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });

        View passwordButton = root.findViewById(R.id.account_button_changepassword);
        passwordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordPanel.setVisibility(View.VISIBLE);
            }
        });

        View okButton = root.findViewById(R.id.account_button_changepassword2);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });


        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so that no save result reaches a detached activity.
        listener = null;
    }

    @Override
    public void onStart() {
        // Refreshes every field from the session on each start, so unsaved edits are replaced.
        // Then it rebuilds the camera preview: any earlier overlay is torn down first, so only one
        // preview exists.
        super.onStart();

        nameInput.setText(UserSession.getInstance().current.label);
        emailInput.setText(UserSession.getInstance().current.email);

        locationView.setText(UserSession.getInstance().current.country);
        schoolView.setText(UserSession.getInstance().current.school);

        String classList = "";
        // One class name per line, each followed by a newline: classes A and B give "A\nB\n".
        for(Hashtable h : UserSession.getInstance().current.records) {
            classList += h.get("name") + "\n";
        }
        classView.setText(classList);

        // The current entry puts its own stored image into photoView until preview frames replace
        // it.
        UserSession.getInstance().current.bindImage(photoView);

        if(cropOverlay != null) {
            cropOverlay.capturing = false;
            ((ViewGroup)cropOverlay.getParent()).removeView(cropOverlay);
            cropOverlay.stopCamera();
            cropOverlay = null;
        }
        // A new start discards any photo captured earlier, so saving now sends no photo until a
        // new capture stops.
        photoChanged = false;

        // Index 0 places the preview behind the other children of the photo view's parent,
        // including photoView. The preview fills that parent, has face detection off, and starts
        // with capturing false.
        cropOverlay = new VideoRecorderView(getActivity(), this);
        ((ViewGroup)photoView.getParent()).addView(cropOverlay, 0);
        cropOverlay.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        cropOverlay.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        cropOverlay.faceDetectionEnabled = false;
        cropOverlay.startCamera();
        cropOverlay.capturing = false;
    }

    @Override
    public void onStop() {
        // Stops capture, detaches the preview and stops its camera while the fragment is not
        // visible; onStart creates a fresh preview.
        if(cropOverlay != null) {
            cropOverlay.capturing = false;
            ((ViewGroup)cropOverlay.getParent()).removeView(cropOverlay);
            cropOverlay.stopCamera();
            cropOverlay = null;
        }
        super.onStop();
    }
}
