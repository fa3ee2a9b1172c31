/*
 * Shows one panel per character in the current project's story, where each panel lets the user
 * cast an actor photo and shows the names stored for that character, then reports to the host
 * activity when casting is done. onCreate takes the current project from ProjectManager, and
 * onStart calls showCharacters, which rebuilds every panel on the container's message queue.
 * Tapping a panel's camera view calls selectCharacter, which records selectedIndex and asks the
 * host RoleListener to open a picker with this fragment as callback. The picker's result arrives
 * in onActorSaved, which writes the photo, stores the names, saves and redraws. onNextClicked
 * saves the name fields and then either shows a warning or calls onCastingComplete.
 */
package fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ETLlearning.ETLPlays.R;
import com.beltato.moooplus.FontedEditText;
import com.beltato.moooplus.MainActivity;
import com.beltato.moooplus.Thumbnail;
import com.beltato.moooplus.UserSession;
import com.beltato.moooplus.StorageUtils;
import portfolio.PortfolioEntry;
import project.Project;
import project.ProjectManager;
import project.RemoteProjects;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class RoleFragment extends Fragment implements ActorPickerFragment.ActorPickerListener,
        BackPressHandler {
    /**
     * Attaches an empty Bundle so that getArguments() is non-null in onCreate, which is the only
     * condition under which the current project is loaded.
     */
    public static RoleFragment newInstance()
    {
        RoleFragment frag = new RoleFragment();

        Bundle b = new Bundle();
        frag.setArguments(b);

        return frag;
    }
    /**
     * Rebuilt on each showCharacters run; cameraViews and nameFields get one entry per character,
     * in story order.
     */
    ArrayList<ImageView> photoViews;
    ArrayList<EditText> nameFields;
    ArrayList<ImageView> cameraViews;
    LinearLayout container;
    /**
     * Index of the character whose camera view was tapped last; onActorSaved reads it to pick the
     * Thumbnail to update, so it must be set before the picker returns.
     */
    int selectedIndex;
    public interface RoleListener {
        public void onCharacterRequested(ActorPickerFragment.ActorPickerListener callback, Thumbnail thumb);
        public void onCastingComplete();
    }
    /**
     * Set in onAttach only when the activity implements RoleListener, and set to null in onDetach.
     */
    private WeakReference<RoleListener> listenerRef;
    private Project project;
    /**
     * Does nothing on a project that is not editable, so taps open no picker; otherwise passes
     * this fragment as the callback, so the picked actor comes back through onActorSaved.
     */
    void selectCharacter(int index)
    {
        if(! project.isEditable())
        return;
        this.selectedIndex = index;
        if(listenerRef.get() != null)
            listenerRef.get().onCharacterRequested(this, project.story.characters.get(index));
    }
    @Override
    public void onActorSaved(Bitmap bitmap, String actorName, String portfolioName) {
        Thumbnail thumb = project.story.characters.get(selectedIndex);
        String path = StorageUtils.resolveStoragePath(project.castingPhotoPath(thumb));

        File filePath = new File(path);
        // Any earlier photo at this character's casting path is removed before the new one is
        // written.
        filePath.delete();

        try {
            FileOutputStream out = new FileOutputStream(path);
            // PNG is lossless, so the quality value 90 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // title holds the actor name and subtitle the portfolio name; showCharacters shows title
        // in the bottom field and uses subtitle to look up a portfolio image.
        thumb.title = actorName;
        thumb.subtitle = portfolioName;
        project.saveCasting();
        // Characters are uploaded only once every one of them has a title; with three characters
        // of which two are cast, nothing is uploaded yet.
        boolean allSet = true;
        for(Thumbnail t : project.story.characters) {
            if (t.title == null) {
                allSet = false;
                break;
            }
        }
        if(allSet)
            RemoteProjects.getInstance().uploadCharacters(project);
        showCharacters();
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof RoleListener) {
            this.listenerRef = new WeakReference<RoleListener>((RoleListener) activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            project = ProjectManager.getCurrentProject();
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_role, container, false);

        // The LinearLayout that showCharacters fills; it stays null until the view exists, which
        // showCharacters checks before building.
        this.container = (LinearLayout) rootView.findViewById(R.id.role_view_content);

        ImageButton next = (ImageButton)rootView.findViewById(R.id.role_button_next);

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextClicked();
            }
        });

        return rootView;
    }
    @Override
    public void onDestroy() {
        Log.d("Role", "On destroy");
        super.onDestroy();
    }
    @Override
    public void onDestroyView() {
        Log.d("Role", "Role destroy!");
        super.onDestroyView();
    }
    @Override
    public void onDetach() {
        super.onDetach();
        listenerRef = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("Role", "Current project = " + project.getName());
        // Each start rebuilds the panels, so casting changes made while the fragment was stopped
        // are shown.
        showCharacters();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    @Override
    public void pause() {
    }
    /**
     * Casts the host to MainActivity, which throws for any other host, and asks it to show no
     * thumbnail.
     */
    @Override
    public boolean handleBackPress() {
        ((MainActivity)getActivity()).showThumb(null);
        return false;
    }
    void showCharacters()
    {
        if(this.container == null)
            return;
        // The sizes below come from the parent's measured height, which is zero before the first
        // layout pass; posting moves the build to a later message on the UI thread.
        container.post(new Runnable() {
            @Override
            public void run() {
                // Old panels and the index lists are replaced together, so list positions always
                // match the panels now shown.
                container.removeAllViews();

                photoViews = new ArrayList<ImageView>();
                nameFields = new ArrayList<EditText>();
                cameraViews = new ArrayList<ImageView>();
                final Resources r = getResources();
                if(r == null)
                    return;
                for(final Thumbnail t : project.story.characters) {
                    final RelativeLayout panelView = new RelativeLayout(getActivity());
                    container.addView(panelView);
                    // Panel sizes scale with the parent height on a 500-unit design; with a parent
                    // height of 1000, width is 430, left margin 160 and top and bottom margins 70.
                    int parentSize = ((View)container.getParent()).getMeasuredHeight();
                    panelView.setBackground(r.getDrawable(R.drawable.role_panel_character));
                    LinearLayout.LayoutParams containerParams = (LinearLayout.LayoutParams) panelView.getLayoutParams();
                    containerParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
                    containerParams.width = 215 * parentSize / 500;
                    containerParams.leftMargin = 80 * parentSize/ 500;
                    containerParams.topMargin = 35 * parentSize / 500;
                    containerParams.bottomMargin = containerParams.topMargin;
                    // Compared by identity with the last character, so only the final panel gets a
                    // right margin equal to the left one, closing the row with the same gap.
                    if(t == project.story.characters.get(project.story.characters.size()-1))
                        containerParams.rightMargin = containerParams.leftMargin;

                    Log.d("Role", "Width = " + containerParams.width);
                    Log.d("Role", "Height = " + (parentSize - containerParams.topMargin - containerParams.bottomMargin));
                    //Photo
                    final ImageView photo = new ImageView(getActivity());
                    photo.setBackground(r.getDrawable(R.drawable.border_black_white_2dp));
                    photo.setImageBitmap(t.loadBitmap());
                    panelView.addView(photo);
                    photoViews.add(photo);
                    // Inner sizes scale with the panel width on a 200-unit design; with width 430,
                    // margin is 64, topMargin is 43 and the square photo is 302 wide.
                    int margin = 30 * containerParams.width / 200;
                    int topMargin = 20 * containerParams.width / 200;
                    RelativeLayout.LayoutParams thumbParams = (RelativeLayout.LayoutParams) photo.getLayoutParams();
                    thumbParams.leftMargin = margin;
                    thumbParams.topMargin = topMargin;
                    thumbParams.width = containerParams.width - thumbParams.leftMargin * 2;
                    thumbParams.height = thumbParams.width;

                    //Name on photo
                    final EditText photoName = new FontedEditText(getActivity());
                    photoName.setGravity(Gravity.CENTER);
                    photoName.setPadding(0,0,0,0);
                    photoName.setText(t.name);
                    photoName.setTextSize(20);
                    photoName.setTextColor(Color.LTGRAY);
                    photoName.setBackground(r.getDrawable(R.drawable.border_black_226614_2dp));
                    // Disabled, so the character's name is a read-only label.
                    photoName.setEnabled(false);
                    panelView.addView(photoName);
                    RelativeLayout.LayoutParams nameParams = (RelativeLayout.LayoutParams) photoName.getLayoutParams();
                    nameParams.leftMargin = margin;
                    nameParams.width = containerParams.width - nameParams.leftMargin * 2;
                    nameParams.height = nameParams.width / 4;
                    // Places the label right under the photo, overlapping it by 2 pixels; with
                    // photo width 302 and topMargin 43 it is 75 high at top margin 343.
                    nameParams.topMargin = nameParams.width + topMargin - 2;

                    //camera
                    final ImageView camera = new ImageView(getActivity());
                    camera.setBackground(r.getDrawable(R.drawable.border_black_c0c0c0_2dp));
                    camera.setImageResource(R.drawable.role_camera);
                    camera.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    panelView.addView(camera);
                    camera.setClickable(true);
                    final String photoPath = StorageUtils.resolveStoragePath(project.castingPhotoPath(t));
                    // When a saved casting photo exists, it is shown cropped inside 2 pixels of
                    // padding so the border drawable stays visible around it.
                    if((new File(photoPath)).exists()) {
                        camera.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        camera.setPadding(2,2,2,2);
                        camera.setCropToPadding(true);
                        camera.setImageBitmap(BitmapFactory.decodeFile(photoPath));
                    }
                    // When subtitle names a portfolio known to the session, that portfolio's image
                    // is bound to the same view, after any saved file image was set.
                    if(t.subtitle != null)
                    {
                        PortfolioEntry portfolio = UserSession.getInstance().findByName(t.subtitle);
                        if(portfolio != null)
                        {
                            camera.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            camera.setPadding(2,2,2,2);
                            camera.setCropToPadding(true);
                            portfolio.bindImage(camera);
                        }
                    }

                    camera.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The index is found by looking the view up in cameraViews rather than
                            // by capturing the loop position; a view not in the current list is
                            // ignored.
                            if(!cameraViews.contains(v))
                            return;
                            selectCharacter(cameraViews.indexOf(v));
                        }
                    });
                    nameParams = (RelativeLayout.LayoutParams) camera.getLayoutParams();
                    nameParams.leftMargin = margin;
                    nameParams.width = containerParams.width - nameParams.leftMargin * 2;
                    nameParams.height = nameParams.width;
                    // The camera view sits above the bottom name field: its bottom margin is that
                    // field's height plus its bottom margin, less 2; for width 302 that is 75 + 43
                    // - 2 = 116.
                    nameParams.bottomMargin = nameParams.width / 4 + topMargin - 2;
                    nameParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    nameParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);


                    //Name on bottom
                    final EditText bottomName = new FontedEditText(getActivity());
                    bottomName.setGravity(Gravity.CENTER);
                    bottomName.setPadding(0,0,0,0);
                    // The placeholder text; saveNames treats this text, in any letter case, as no
                    // name.
                    bottomName.setText(R.string.your_name);
                    bottomName.setTextSize(20);
                    bottomName.setTextColor(Color.WHITE);
                    bottomName.setBackground(r.getDrawable(R.drawable.border_black_226614_2dp));
                    bottomName.setSingleLine();

                    bottomName.setEnabled(false);
                    panelView.addView(bottomName);
                    // A stored actor name replaces the placeholder.
                    if(t.title != null)
                        bottomName.setText(t.title);
                    nameParams = (RelativeLayout.LayoutParams) bottomName.getLayoutParams();
                    nameParams.leftMargin = margin;
                    nameParams.width = containerParams.width - nameParams.leftMargin * 2;
                    nameParams.height = nameParams.width / 4;
                    nameParams.bottomMargin = topMargin;
                    nameParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                    // On Done all names are saved, focus is dropped and the soft keyboard is
                    // hidden.
                    bottomName.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    bottomName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                saveNames();
                                v.clearFocus();

                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(v.getWindowToken(),0);
                                return true;
                            }
                            return false;
                        }
                    });

                    // Added at the end of each pass, so a view's position in either list equals
                    // its character's position in the story.
                    cameraViews.add(camera);
                    nameFields.add(bottomName);
                }
            }
        });
    }

    /**
     * Copies each bottom field into the matching character's title; the placeholder or text that
     * is empty after trimming becomes null, so "  " gives null. nameFields must already hold one
     * field per character.
     */
    void saveNames()
    {
        Log.d("SaveCasting", "XXX");
        for(int i=0; i < project.story.characters.size(); i++)
        {
            EditText name = nameFields.get(i);
            Thumbnail t = project.story.characters.get(i);

            if(name.getText().toString().equalsIgnoreCase(getString(R.string.your_name)))
                t.title = null;
            else
                t.title = name.getText().toString();
            if(t.title != null && t.title.trim().length() == 0)
                t.title = null;
        }
        project.saveCasting();
    }
    void onNextClicked()
    {
        saveNames();
        // A character counts as done when it has a title or a subtitle; only one with neither
        // blocks going on.
        boolean complete = true;
        for(Thumbnail t : project.story.characters)
        {
            if(t.title == null && t.subtitle == null)
            {
                complete = false;
                break;
            }
        }
        if(!complete)
        {
            String message = "Complete all photos and names to continue.";
            // Uses singular wording when the story has only one character.
            if(project.story.characters.size() == 1)
                message = "Complete the photo and name to continue.";
            new AlertDialog.Builder(getActivity()).
                    setTitle(R.string.warning).setMessage(message).
                    setPositiveButton(android.R.string.ok, null).setIcon(android.R.drawable.ic_dialog_alert).
                    show();
        }

        else
        {
            // Tells the host that every character has a name or a portfolio.
            if(listenerRef != null)
                listenerRef.get().onCastingComplete();
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("Fragment", "On result");
        super.onActivityResult(requestCode, resultCode, data);
        // Only logs when request code 111 returns RESULT_OK; the result has no other effect here.
        if (requestCode == 111)
            if(resultCode == Activity.RESULT_OK) {
                Log.d("Role", "Pic saved");
            }
    }
}
