/*
 * A panel for choosing class members to assign a project to. After inflation, a spinner lists the
 * session's sections; picking one stores it and rebuilds, in a posted task, a list with a Select
 * ALL row plus one row per member other than the current user. toggleCheck keeps Select ALL and
 * the member buttons consistent, using each view's tag as its index into buttons. assignMembers
 * sends the checked members' names as a JSON array to the assign endpoint for projectId, then
 * hides the panel and reports the result in a dialog.
 */
package fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ETLlearning.ETLPlays.R;
import com.beltato.moooplus.FontedButton;
import com.beltato.moooplus.FontedTextView;
import com.beltato.moooplus.HttpHelper;
import com.beltato.moooplus.StorageUtils;
import com.beltato.moooplus.UserSession;

import java.util.ArrayList;

import org.json.JSONArray;

public class TellAssignView extends FrameLayout {
    Spinner spinner;
    ScrollView scroll;
    RelativeLayout listContent;

    /**
     * Index 0 is Select ALL and index i + 1 belongs to members.get(i); both lists are rebuilt
     * together in buildMemberRows.
     */
    ArrayList<Button> buttons;

    public TellAssignView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Nothing is set up here; views are looked up in onFinishInflate, once the children exist.
     */
    void init() {
    }

    portfolio.PortfolioSection selectedClass;

    // Button 0 is the "Select ALL" row; it is checked only while every member is checked.
    void toggleCheck(View v) {
        // The tag is the row index, shared by the check button and its label, so tapping the name
        // toggles the same button.
        int tag = (Integer) v.getTag();
        Button btn = buttons.get(tag);
        btn.setSelected(!btn.isSelected());
        btn.setText(btn.isSelected() ? "✓" : "");

        // A member change re-derives Select ALL: it is assumed checked, then cleared at the first
        // unchecked button. With three members and one unchecked, Select ALL ends unchecked.
        if (tag != 0) {
            buttons.get(0).setSelected(true);
            buttons.get(0).setText("✓");
            for (Button btnx : buttons) {
                if (!btnx.isSelected()) {
                    buttons.get(0).setSelected(false);
                    buttons.get(0).setText("");
                    break;
                }
            }
        } else {
            // Toggling Select ALL copies its new state to every button, itself included.
            for (Button btnx : buttons) {
                btnx.setSelected(btn.isSelected());
                btnx.setText(btnx.isSelected() ? "✓" : "");
            }
        }
    }

    public void show() {
        setVisibility(VISIBLE);
        // Resets the spinner to the first section; the selection listener rebuilds the rows when
        // this changes the selection.
        spinner.setSelection(0);
    }

    public void hide() {
        setVisibility(GONE);
    }

    /**
     * Members of selectedClass other than the current user, in profile order, matching buttons
     * from index 1 on.
     */
    ArrayList<portfolio.PortfolioEntry> members;

    /**
     * Clears the old rows and rebuilds members and buttons. When the class holds only the current
     * user, it returns with no rows and both lists empty. Rows are placed by top margin, 60 px
     * apart from 20 (row 0 at 20, row 1 at 80, row 2 at 140), each with a 40x40 check button at
     * left 10 and a label at left 60.
     */
    void buildMemberRows() {
        listContent.removeAllViews();
        members = new ArrayList<portfolio.PortfolioEntry>();
        buttons = new ArrayList<Button>();

        for (portfolio.PortfolioEntry p : selectedClass.profiles) {
            // Identity comparison: only the session's own entry object is left out.
            if (p == UserSession.getInstance().current) {
                continue;
            }

            members.add(p);
        }

        if (members.size() == 0) {
            return;
        }

        int ypos = 20;
        for (int mx = 0; mx < members.size() + 1; mx++) {
            Button btnCheck = new FontedButton(getContext());
            // The button is added before its layout params are read, so getLayoutParams returns
            // RelativeLayout params, which the MarginLayoutParams cast accepts.
            listContent.addView(btnCheck);
            btnCheck.setPadding(0, 0, 0, 0);
            btnCheck.setBackgroundResource(R.drawable.border_black_white_1dp);
            btnCheck.setTag(mx);

            btnCheck.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleCheck(v);
                }
            });
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) btnCheck.getLayoutParams();
            layoutParams.width = 40;
            layoutParams.height = 40;
            layoutParams.leftMargin = 10;
            layoutParams.topMargin = ypos;

            btnCheck.setText("");
            btnCheck.setTextColor(Color.BLACK);
            btnCheck.setTextSize(20);
            buttons.add(btnCheck);

            TextView txtLabel = new FontedTextView(getContext());
            listContent.addView(txtLabel);
            ViewGroup.MarginLayoutParams layoutParams2 = (ViewGroup.MarginLayoutParams) txtLabel.getLayoutParams();
            layoutParams2.leftMargin = 60;
            layoutParams2.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams2.height = 40;
            layoutParams2.topMargin = ypos;

            txtLabel.setTextColor(Color.BLACK);
            txtLabel.setTextSize(20);
            txtLabel.setGravity(Gravity.CENTER_VERTICAL);
            txtLabel.setText(mx == 0 ? "Select ALL" : members.get(mx - 1).label);
            txtLabel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleCheck(v);
                }
            });
            txtLabel.setTag(mx);

            ypos += 60;
        }
    }

    /**
     * Collects the names of checked members, skipping button 0. With nothing checked, an empty
     * array is still sent.
     */
    void assignMembers() {
        JSONArray array = new JSONArray();

        // buttons are offset by one because of the "Select ALL" row
        for (int mx = 0; mx < members.size(); mx++) {
            if (buttons.get(mx + 1).isSelected()) {
                array.put(members.get(mx).name);
            }
        }

        new AsyncTask() {
            protected String sendAssignment(String... params) {
                try {
                    // params[0] is the JSON body and params[1] the project id in the path; any
                    // exception gives null, which is reported as a failure.
                    return HttpHelper.postData(StorageUtils.serverUrl + "/api/v3/projects/" + params[1] + "/assign", params[0], UserSession.authHeaders());
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    return null;
                }
            }

            // Runs on the UI thread and hides the panel either way; any non-null response counts
            // as success, whatever it contains.
            protected void onAssigned(String result) {
                setVisibility(View.GONE);

                if(result != null) {
                    new android.app.AlertDialog.Builder(getContext())
                        .setTitle(R.string.success)
                        .setMessage("Your story has been assigned to the members.")
                        .setPositiveButton(android.R.string.ok, null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
                } else {
                    new android.app.AlertDialog.Builder(getContext())
                        .setTitle(R.string.error)
                        .setMessage("Your story could not be assigned to the members.")
                        .setPositiveButton(android.R.string.ok, null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
                }
            }

            @Override
            protected Object doInBackground(Object[] objects) {
                return sendAssignment((String[]) objects);
            }

            @Override
            protected void onPostExecute(Object o) {
                onAssigned((String)o);
            }
        }.execute(new String[] {array.toString(), Integer.toString(projectId)});
    }


    /**
     * Project id placed in the assign URL by assignMembers.
     */
    int projectId;
    @Override
    protected void onFinishInflate() {
        // Runs after the XML children exist, so findViewById works here. Section names are added
        // in the order of UserSession sections, so a spinner position indexes straight back into
        // that list.
        super.onFinishInflate();

        ArrayList<String> sections = new ArrayList<String>();
        for(portfolio.PortfolioSection sec : UserSession.getInstance().sections) {
            sections.add(sec.name);
        }

        scroll = (ScrollView) findViewById(R.id.actorpicker_scroll_user);
        listContent = (RelativeLayout) findViewById(R.id.actorpicker_layout_content);

        spinner = (Spinner) findViewById(R.id.actorpicker_spinner_class);
        // Tints the spinner background black.
        spinner.getBackground().setColorFilter(0xFF000000, PorterDuff.Mode.SRC_ATOP);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_class, sections);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                Log.d("ASS", "Selected " + position);
                selectedClass = UserSession.getInstance().sections.get(position);
                // The rebuild is posted to the UI queue rather than run inside the selection
                // callback.
                scroll.post(new Runnable() {
                    @Override
                    public void run() {
                        buildMemberRows();
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        findViewById(R.id.actorpicker_button_others).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                assignMembers();
            }
        });

        // Selects the first section so that rows exist when the panel is first shown.
        spinner.setSelection(0);
    }
}
