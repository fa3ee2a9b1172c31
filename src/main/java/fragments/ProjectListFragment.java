/*
 * Shows a user's projects, local Project and remote RemoteProject objects alike, as one list in a
 * VerticalTable, for which this fragment builds the rows. onStart loads local projects and fetches
 * the remote list off the UI thread. reloadProjects then filters both sources into the shared
 * items list, sorts it newest first, sizes the table, and can scroll to a chosen project with a
 * bouncing pointer. Tapping a row runs loadPreview, which finds the row's StoryThumbnail and
 * refreshes it behind a progress dialog. onLoaded then attaches the loaded story and passes the
 * project to the ProjectListener. Row views hold indices into items as tags, so those indices only
 * hold until the next reload replaces the list.
 */
package fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ETLlearning.ETLPlays.R;
import com.beltato.moooplus.Thumbnail;
import com.beltato.moooplus.FontedTextView;
import com.beltato.moooplus.HttpHelper;
import com.beltato.moooplus.PathUtils;
import com.beltato.moooplus.Story;
import com.beltato.moooplus.StoryManager;
import com.beltato.moooplus.StoryThumbnail;
import com.beltato.moooplus.UserSession;
import com.beltato.moooplus.VerticalTable;
import app.sync.BatchDownloader;
import project.Project;
import project.ProjectManager;
import project.RemoteProject;
import project.RemoteProjects;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Serves as the table's cell factory and as the listener for StoryThumbnail. The host must call
 * setListener before a row is tapped or a project is created, because both paths call
 * listener.get().
 */
public class ProjectListFragment extends Fragment implements VerticalTable.CellFactory, StoryThumbnail.ThumbListener {
    /**
     * Receives either a Project or a RemoteProject. A tapped row arrives with its story already
     * attached by onLoaded. A newly created project arrives straight from openLocalProject.
     */
    public interface ProjectListener {
        public void onProjectSelected(Object project);
    }

    /**
     * Matched by id against Project.projectId or RemoteProject.id in reloadProjects. It is never
     * cleared here, so every later reload scrolls to it again.
     */
    RemoteProject scrollTarget;

    /**
     * Returns the left edge of the view's visible part in window coordinates. If the view is
     * partly clipped, this is the edge of the shown portion, not of the whole view.
     */
    private int getScreenLeft(View anchorView) {
        Rect rect = new Rect();
        anchorView.getGlobalVisibleRect(rect);
        return rect.left;
    }


    /**
     * Held weakly, so the fragment does not keep the host alive. get() returns null once the host
     * has been collected.
     */
    WeakReference<ProjectListener> listener;
    Button newButton;

    public static ProjectListFragment newInstance(String param1, String param2) {
        ProjectListFragment fragment = new ProjectListFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * The framework needs a public no-argument constructor to re-create the fragment.
     */
    public ProjectListFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Used as the pointer column's top margin, so the pointer lines up with the table's visible
     * top on screen.
     */
    private int getScreenTop(View anchorView) {
        Rect rect = new Rect();
        anchorView.getGlobalVisibleRect(rect);
        return rect.top;
    }

    /**
     * Five ids, generated once and shared by every row: box, thumbnail, date, actors, delete
     * button. Recycled rows are rebound by looking these ids up. The "acted by" label gets no id
     * because its text never changes.
     */
    int[] rowViewIds;

    /**
     * Builds or rebinds the row for items[row]. Actor names are deduplicated in first-seen order
     * and joined with a comma and four spaces, so the titles A, B, A give "A,    B", and an empty
     * list gives "<No Actors>". An item that is neither project type returns the given view
     * untouched.
     */
    @Override
    public View create(int row, View view, ViewGroup viewGroup) {
        Log.d("ASS", "Get project view at index " + row);
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy, h:mm a", Locale.US);
        Object p = items.get(row);
        Date creationDate;
        String projectName;
        ArrayList<String> actors = new ArrayList();
        boolean isLocal = (p instanceof Project);
        if (isLocal) {
            Project project = (Project)p;
            projectName = project.getName();
            creationDate = project.creationDate;
            project.loadCasting();
            Log.d("ASS", "Has local project: "+projectName);
            for (Thumbnail c : project.story.characters) {
                // Characters with a null title are skipped, so they never add an empty name to the
                // actors line.
                if (c.title != null && !actors.contains(c.title)) {
                    actors.add(c.title);
                }
            }
        } else if (p instanceof RemoteProject){
            RemoteProject project = (RemoteProject)p;
            projectName = project.name;
            creationDate = project.createdOn;
            Log.d("ASS", "Has remote project: " + projectName);
            for (String a : project.characterFullnames.values()) {
                if (!actors.contains(a)) {
                    actors.add(a);
                }
            }
        } else {
            return view;
        }

        String actorString = "";
        for (String actor : actors) {
            if (actorString.length() > 0) {
                actorString += ",    ";
            }
            actorString += actor;
        }
        if (actorString.length() == 0) {
            actorString = "<No Actors>";
        }

        // A null view means there is no recycled row, so the whole hierarchy is built. Geometry is
        // designed for a width of 640 and scaled by the table width. A 1280 px table gives scale
        // 2.0, so the box is 1180×330 px at (50, 70).
        if (view == null) {
            if (rowViewIds == null) {
                rowViewIds = new int[] { View.generateViewId(),
                    View.generateViewId(),
                    View.generateViewId(),
                    View.generateViewId(),
                    View.generateViewId()};
            }
            float scale = table.getWidth() / 640.0f;

            FrameLayout frame = new FrameLayout(getActivity());
            view = frame;

            FrameLayout box = new FrameLayout(getActivity());
            frame.addView(box);
            FrameLayout.LayoutParams layoutParams;
            // The cast works because addView has already given the child default
            // FrameLayout.LayoutParams. The width and height are then changed in place.
            layoutParams = (FrameLayout.LayoutParams)box.getLayoutParams();
            layoutParams.width = (int)(590 * scale);
            layoutParams.height = (int)(165 * scale);
            layoutParams.leftMargin = (int)(25 * scale);
            layoutParams.topMargin = (int)(35 * scale);
            box.setBackgroundResource(R.drawable.border_black_white_1dp);
            box.setId(rowViewIds[0]);
            box.setClickable(true);

            ImageView thumb = new ImageView(getActivity());
            thumb.setId(rowViewIds[1]);
            box.addView(thumb);
            layoutParams = (FrameLayout.LayoutParams)thumb.getLayoutParams();
            // The thumbnail is inset by one pixel on every side inside the box, which makes it two
            // pixels narrower and shorter than its 220×165 design slot.
            layoutParams.width = (int)(220 * scale) - 2;
            layoutParams.height = (int)(165 * scale) - 2;
            layoutParams.topMargin = 1;
            layoutParams.leftMargin = 1;

            TextView creationDateText = new FontedTextView(getActivity());
            creationDateText.setId(rowViewIds[2]);
            box.addView(creationDateText);
            layoutParams = (FrameLayout.LayoutParams)creationDateText.getLayoutParams();
            layoutParams.width = (int)(350 * scale);
            layoutParams.height = (int)(30 * scale);
            layoutParams.leftMargin = (int)(240 * scale);
            layoutParams.topMargin = (int)(23 * scale);
            creationDateText.setTextColor(0xff000000);
            creationDateText.setTextSize(15f);

            TextView actText = new FontedTextView(getActivity());
            box.addView(actText);
            layoutParams = (FrameLayout.LayoutParams)actText.getLayoutParams();
            layoutParams.width = (int)(350 * scale);
            layoutParams.height = (int)(30 * scale);
            layoutParams.leftMargin = (int)(240 * scale);
            layoutParams.topMargin = (int)(50 * scale);
            actText.setText(R.string.acted_by);
            actText.setTextColor(0xff000000);
            actText.setTextSize(16f);
            actText.setTypeface(null, Typeface.BOLD);

            TextView actorsText = new FontedTextView(getActivity());
            actorsText.setId(rowViewIds[3]);
            box.addView(actorsText);
            layoutParams = (FrameLayout.LayoutParams)actorsText.getLayoutParams();
            layoutParams.width = (int)(350 * scale);
            layoutParams.height = (int)(43 * scale);
            layoutParams.leftMargin = (int)(240 * scale);
            layoutParams.topMargin = (int)(100 * scale);
            actorsText.setTextColor(0xff000000);
            actorsText.setTextSize(16f);
            actorsText.setGravity(Gravity.TOP);

            // The button is added to the outer frame, not the box, so it overlaps the box's
            // top-right corner. In design units the box covers x 25–615 and y 35–200, and the
            // button covers x 597–633 and y 18–54.
            Button deleteButton = new Button(getActivity());
            deleteButton.setId(rowViewIds[4]);
            frame.addView(deleteButton);
            layoutParams = (FrameLayout.LayoutParams)deleteButton.getLayoutParams();
            layoutParams.width = layoutParams.height = (int)(36 * scale);
            layoutParams.leftMargin = (int)(597 * scale);
            layoutParams.topMargin = (int)(18 * scale);
            deleteButton.setBackgroundResource(R.drawable.button_delete);
            deleteButton.setText("Delete");
            deleteButton.setTextSize(8);
        } else {
            Log.d("ASS", "Reuse!");
        }
        // Runs for both new and reused rows. The tag is the item's index from indexOf, and the
        // click listener reads it back. Tags are reset on every bind, so a reused row never keeps
        // an old index.
        FrameLayout box = (FrameLayout)view.findViewById(rowViewIds[0]);
        box.setTag(items.indexOf(p));

        box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadPreview((Integer)view.getTag());
            }
        });

        ImageView thumb = (ImageView)view.findViewById(rowViewIds[1]);
        // A local row shows its story cover bitmap. A remote row hands the image view to the
        // StoryThumbnail matched in reloadProjects; remote items only get into the list when that
        // match succeeded.
        if (isLocal) {
            thumb.setImageBitmap(((Project) p).story.cover);
        } else {
            ((RemoteProject) p).thumbnail.loadThumbnail(thumb);
        }
        // The US-locale pattern prints an abbreviated month, the day, the year, and 12-hour time
        // with AM/PM.
        String creationDateStr = formatter.format(creationDate);
        ((TextView)view.findViewById(rowViewIds[2])).setText(creationDateStr);
        ((TextView)view.findViewById(rowViewIds[3])).setText(actorString);

        Button deleteButton = (Button)view.findViewById(rowViewIds[4]);
        deleteButton.setTag(items.indexOf(p));
        // Inside the dialog callback, view is the delete button passed to this onClick, so its tag
        // gives the item index. Deletion happens only when Yes is chosen; No just closes the
        // dialog.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.confirmation)
                        .setMessage(R.string.delete_project)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                deleteProject((Integer)view.getTag());
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });
        return view;
    }

    /**
     * Runs on the AsyncTask's background thread from createNewProject. The project is saved at
     * once, so a later loadProjects will find it.
     */
    Project createLocalProject(String name, Story story) {
        Project p = ProjectManager.getInstance().openOrCreateProject(name, story, null);
        p.save();
        Log.d("ASS", "Created local "+p.name);
        return p;
    }

    /**
     * Rebuilds items from both sources, then relays out the table. It returns early when the
     * fragment is detached, because it needs getString and live views. It is called after the
     * remote fetch, after a deletion and after opening a new project.
     */
    void reloadProjects() {
        if (getActivity() == null) {
            return;
        }
        Log.d("ASS", "Project count = "+remoteProjects.size());
        items = new ArrayList();
        for (Project p : ProjectManager.getInstance().projects) {
            // Local projects that are not editable are dropped. While a preview is set, only
            // projects whose story title equals preview.storyId are kept.
            if (!p.isEditable()) {
                continue;
            }
            if (preview == null || p.story.title.equals(preview.storyId)) {
                items.add(p);
            }
        }
        for (RemoteProject p : remoteProjects) {
            // Remote projects whose names contain " - Speak" or " - Tell" are left out. Each
            // remaining one must match a StoryThumbnail by file name, ignoring case, and the match
            // is stored for create() and loadPreview. With a preview set, only thumbnails sharing
            // its remoteId are tried.
            if (p.name.contains(" - Speak") || p.name.contains(" - Tell")) {
                continue;
            }
            boolean ok = false;
            for (StoryThumbnail st : StoryManager.getInstance().storyInfos) {
                if (preview != null && preview.remoteId != st.remoteId) {
                    continue;
                }
                Log.d("ASS", "Check preview "+p.storyFile+" / "+st.fileName);
                if (p.storyFile.equalsIgnoreCase(st.fileName)) {
                    p.thumbnail = st;
                    ok = true;
                    break;
                }
            }
            if (!ok) {
                continue;
            }
            items.add(p);
        }

        // The arguments are swapped in the comparison, so the newest creation date comes first
        // across both types. Any item that is not a RemoteProject is cast to Project.
        Collections.sort(items, new Comparator<Object>() {
            public int compare(Object a, Object b) {
                Date aDate = (a instanceof RemoteProject) ? ((RemoteProject)a).createdOn :
                        ((Project) a).creationDate;
                Date bDate = (b instanceof RemoteProject) ? ((RemoteProject)b).createdOn :
                        ((Project) b).creationDate;
                return bDate.compareTo(aDate);
            }
        });

        // One full-width column with rows 200 design units tall. A 960 px table gives scale 1.5,
        // so each row is 960×300 px.
        float scale = table.getWidth() / 640.0f;
        table.columnCount = 1;
        table.itemWidth = (int)(640 * scale);
        table.itemHeight = (int)(200 * scale);
        table.itemCount = items.size();
        table.setDelegate(this);
        table.relayout();

        messageView.setText(items.size() == 0 ? getString(R.string.no_project) : "");

        // The pointer is hidden until a scroll target is found. Its spacer is set to the table's
        // total content height, so the pointer column can scroll as far as the table can.
        pointerScroll.setVisibility(View.GONE);
        View vPointerHeight = pointerScroll.findViewById(R.id.projectlist_view_pointerheight);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)vPointerHeight.getLayoutParams();
        lp.height = table.itemCount * table.itemHeight;
        vPointerHeight.setLayoutParams(lp);

        // Only the first item whose id equals the target's id is used; the loop breaks after
        // scheduling the scroll.
        if (scrollTarget != null) {
            for (int i = 0; i < items.size(); i++) {
                Object item = items.get(i);
                int id = -1;
                if (item instanceof Project) {
                    id = ((Project) item).projectId;
                } else if (item instanceof RemoteProject) {
                    id = ((RemoteProject) item).id;
                }
                if (id == scrollTarget.id) {
                    Log.d("ASS", "Scroll to "+i);

                    final int finalI = i;
                    // Scroll to the row and show a bouncing pointer beside it
                    table.post(new Runnable() {
                        @Override
                        public void run() {
                            // The row's top in content coordinates. For row 3 with itemHeight 300,
                            // targetY is 900.
                            int targetY = finalI * table.itemHeight;
                            table.scrollTo(0, targetY);

                            RelativeLayout.LayoutParams layoutParams =
                                    (RelativeLayout.LayoutParams)pointerScroll.getLayoutParams();
                            layoutParams.topMargin = getScreenTop(table);
                            layoutParams.height = table.getHeight();
                            // The pointer keeps a 412:339 width-to-height ratio with integer
                            // division. With itemHeight 300, the width is 123600 / 339 = 364. The
                            // left margin puts its right edge 20 px inside the table's left edge.
                            layoutParams.width = table.itemHeight * 412 / 339;
                            layoutParams.leftMargin = getScreenLeft(table) - layoutParams.width + 20;
                            pointerScroll.setLayoutParams(layoutParams);

                            pointerScroll.setVisibility(View.VISIBLE);

                            // The pointer slides 50 px left and back, reversing every 500 ms at a
                            // steady speed, with no end.
                            TranslateAnimation aniSlide = new TranslateAnimation(
                                    TranslateAnimation.ABSOLUTE, 0,
                                    TranslateAnimation.ABSOLUTE, -50,
                                    TranslateAnimation.ABSOLUTE, 0,
                                    TranslateAnimation.ABSOLUTE, 0);
                            aniSlide.setDuration(500);
                            aniSlide.setRepeatCount(TranslateAnimation.INFINITE);
                            aniSlide.setRepeatMode(TranslateAnimation.REVERSE);
                            aniSlide.setInterpolator(new LinearInterpolator());
                            pointerScroll.setAnimation(aniSlide);
                            aniSlide.start();

                            // The pointer image sits at the row's top inside the scroll content.
                            // Scrolling pointerScroll to the same Y as the table leaves it beside
                            // the row.
                            FrameLayout.LayoutParams imageParams =
                                    (FrameLayout.LayoutParams)pointerImage.getLayoutParams();
                            imageParams.height = table.itemHeight;
                            imageParams.width = imageParams.height * 412 / 339;
                            imageParams.topMargin = targetY;
                            pointerImage.setLayoutParams(imageParams);

                            pointerScroll.scrollTo(0, targetY);
                        }
                    });

                    break;
                }
            }
        }
    }
    VerticalTable table;
    ScrollView pointerScroll;
    ImageView pointerImage;
    TextView messageView;
    ArrayList<RemoteProject> remoteProjects;
    /**
     * A mixed list of Project and RemoteProject objects. Row and delete-button tags are indices
     * into it, so it must not be reordered between binding and a click.
     */
    ArrayList items;
    /**
     * Set by loadPreview and read by onLoaded to pick which project receives the loaded story.
     */
    Object selectedProject;
    /**
     * A local project is deleted through ProjectManager, and its projectId is also removed from
     * RemoteProjects. A remote one is dropped from the fetched list and from RemoteProjects by its
     * id. The reload then rebuilds the list and renumbers every tag.
     */
    void deleteProject(int index) {
        Object project = items.get(index);
        if (project instanceof Project) {
            ProjectManager.getInstance().deleteProject((Project)project);
            RemoteProjects.getInstance().removeProject(
                    ((Project)project).projectId);
        } else if (project instanceof RemoteProject) {
            remoteProjects.remove(project);
            RemoteProjects.getInstance().removeProject(
                    ((RemoteProject) project).id);
        }

        reloadProjects();
    }
    /**
     * Created in loadPreview, handed to BatchDownloader, then dismissed and cleared in onLoaded.
     */
    ProgressDialog progressDialog;
    /**
     * The listener the preview had before loadPreview replaced it with this fragment. onLoaded
     * puts it back.
     */
    StoryThumbnail.ThumbListener previewListener;
    /**
     * Restores the preview's previous listener first, so later thumbnail events go back to it. It
     * then closes the dialog, copies the loaded story onto the selected project, and notifies the
     * host.
     */
    @Override
    public void onLoaded(StoryThumbnail story) {
        story.setListener(previewListener);
        Log.d("ASS", "Hide LOLCAT");
        progressDialog.dismiss();
        progressDialog = null;
        if (selectedProject instanceof Project) {
            ((Project)selectedProject).story = story.story;
        } else if (selectedProject instanceof RemoteProject) {
            ((RemoteProject)selectedProject).story = story.story;
        }
        listener.get().onProjectSelected(selectedProject);
    }
    public void setListener(ProjectListener l) {
        listener = new WeakReference(l);
    }
    /**
     * Points HTTP requests at the project's file server. It then reloads the managers and the list
     * so a newly created project shows before the host is notified.
     */
    void openLocalProject(Project p) {
        Log.d("ASS", "Name = " + p.name);
        Log.d("ASS", "Path = " + p.path);

        HttpHelper.setBaseUrl(p.fileServer);
        ProjectManager.getInstance().loadProjects();
        reloadProjects();

        listener.get().onProjectSelected(p);
    }
    /**
     * Read by every later reloadProjects. Call it before onStart for it to apply to the first
     * load.
     */
    public void setScrollTarget(RemoteProject p) {
        scrollTarget = p;
    }
    /**
     * Registers the remote project with story file "<storyId>.xml" and returns null if that fails.
     * It then mirrors the project as a local Project and saves it when one was made. Both creation
     * paths return a Project, so onCreated can treat the result the same way.
     */
    Project createRemoteProject(String name, Story story) {
        RemoteProject p = RemoteProjects.getInstance()
                .createProject(name, story.storyId+".xml");
        if (p == null) {
            return null;
        }
        p.story = story;
        Log.d("ASS", "Created "+p.name);
        Project prj = ProjectManager.getInstance().createLocalProject(p);
        if (prj != null) {
            prj.save();
        }
        return prj;
    }
    /**
     * Names the project after the current user, a hyphen and the UTC time in the "dd MMM yyyy
     * (HH_mm)" pattern. It reads preview, which onStart only leaves set when the New button is
     * visible. It does nothing if the preview has no loaded story.
     */
    void createNewProject() {
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy (HH_mm)", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String projectName = UserSession.getInstance().current.name + " - " + formatter.format(new Date());
        Log.d("ASS", "Project name = "+projectName);

        Story s = preview.story;
        if (s == null) {
            return;
        }

        // Creation runs on a background thread. An unnamed session gets a local project only; any
        // other session gets a remote project plus its local mirror. A null result, meaning
        // creation failed, is ignored on the UI thread.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                String projectName = (String)params[0];
                Story story = (Story)params[1];
                if (UserSession.getInstance().hasUnnamedCurrent()) {
                    return createLocalProject(projectName, story);
                } else {
                    return createRemoteProject(projectName, story);
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                onCreated((Project)result);
            }

            protected void onCreated(Project result) {
                if (result == null) {
                    return;
                }
                openLocalProject(result);
            }
        }.execute(projectName, s);
    }
    /**
     * With no preview set, three lookups are tried in order. First, the storyId must equal the
     * project's story name without its extension, so a story file X.xml becomes X. Second, a
     * remote project's matched thumbnail overrides that result. Last, if nothing has been found
     * yet, the storyId is matched against the loaded story's title. If all three fail, it returns
     * silently with no dialog. A preview found here stays set for later taps and reloads.
     */
    void loadPreview(int index) {
        selectedProject = items.get(index);
        if (preview == null) {
            String storyName = "";
            if (selectedProject instanceof Project) {
                storyName = ((Project)selectedProject).loadStoryName();
            } else if (selectedProject instanceof RemoteProject) {
                storyName = ((RemoteProject)selectedProject).storyFile;
            }
            storyName = PathUtils.stripExtension(storyName);
            for (StoryThumbnail s : StoryManager.getInstance().storyInfos) {
                if (s.storyId.equals(storyName)) {
                    preview = s;
                    break;
                }
            }
            if (selectedProject instanceof RemoteProject) {
                StoryThumbnail s = ((RemoteProject) selectedProject).thumbnail;
                if (s != null) {
                    preview = s;
                }
            }
            if (preview == null) {
                Story story = null;
                if (selectedProject instanceof Project) {
                    story = ((Project)selectedProject).story;
                } else if (selectedProject instanceof RemoteProject) {
                    story = ((RemoteProject)selectedProject).story;
                }
                if (story != null) {
                    for (StoryThumbnail s : StoryManager.getInstance().storyInfos) {
                        if (s.storyId.equals(story.title)) {
                            preview = s;
                            break;
                        }
                    }
                }
            }
            if (preview == null) {
                return;
            }
            Log.d("ASS", "Found preview: "+preview.storyId);
        }
        // The dialog cannot be cancelled and is shared with BatchDownloader while the preview
        // refreshes. onLoaded dismisses it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(R.string.check_update);
        progressDialog.setCancelable(false);
        Log.d("ASS", "Show LOLCAT");
        progressDialog.show();

        // The listener is swapped before refreshStories starts, so its completion callback reaches
        // onLoaded.
        previewListener = preview.getListener();
        preview.setListener(this);
        BatchDownloader.getInstance().progressDialog = progressDialog;
        preview.refreshStories("act");
    }

    StoryThumbnail preview;
    /**
     * Call it before onStart. A non-null preview shows the New button and limits the list to that
     * story.
     */
    public void setPreview(StoryThumbnail preview) {
        this.preview = preview;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_projectlist, container, false);
        newButton = (Button)view.findViewById(R.id.projectlist_button_new);
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createNewProject();
            }
        });
        table = (VerticalTable)view.findViewById(R.id.projectlist_scroll_content);
        messageView = (TextView)view.findViewById(R.id.projectlist_text_message);
        pointerScroll = (ScrollView)view.findViewById(R.id.projectlist_scroll_pointer);
        pointerImage = (ImageView)view.findViewById(R.id.projectlist_image_pointer);
        // Copies the table's scroll offset to the pointer column, so the pointer stays beside its
        // row while the user scrolls.
        table.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                pointerScroll.setScrollY(table.getScrollY());
            }
        });
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Resets both lists on every start and reloads local projects on the UI thread. The loading
     * message stays until reloadProjects replaces it.
     */
    @Override
    public void onStart() {
        super.onStart();
        newButton.setVisibility(preview == null ? View.GONE : View.VISIBLE);
        items = new ArrayList();
        remoteProjects = new ArrayList();

        ProjectManager.getInstance().loadProjects();
        messageView.setText(R.string.loading_projects);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void[] params) {
                // Unnamed sessions skip the network fetch and get an empty remote list.
                // onPostExecute runs on the UI thread after this completes, so reloadProjects sees
                // the assigned list.
                if (UserSession.getInstance().hasUnnamedCurrent()) {
                    remoteProjects = new ArrayList();
                } else {
                    remoteProjects = RemoteProjects.getInstance().listAllProjects();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                onLoadFinished(result);
            }

            protected void onLoadFinished(Void result) {
                reloadProjects();
            }
        }.execute();
    }
}
