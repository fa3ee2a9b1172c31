/*
 * Shows a one-column list of "tell" projects fetched from the server, keeping only those whose
 * name contains " - Tell" and whose story file matches either the one chosen story (storyInfo) or
 * any story known to StoryManager, newest first. onStart calls loadProjects, which fetches the
 * list off the UI thread and then calls refreshList; refreshList rebuilds items and makes the
 * VerticalTable relayout, and the table then calls create for each row. Tapping a row downloads
 * that project through FileSyncManager before passing it to the listener. Rows of original stories
 * can also be deleted or assigned, and the new-story button creates a project and opens it. Click
 * handlers find their row through position tags stored on the views.
 */
package fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ETLlearning.ETLPlays.R;
import com.beltato.moooplus.FontedTextView;
import com.beltato.moooplus.HttpHelper;
import com.beltato.moooplus.StorageUtils;
import com.beltato.moooplus.StoryManager;
import com.beltato.moooplus.StoryThumbnail;
import com.beltato.moooplus.UserSession;
import com.beltato.moooplus.VerticalTable;
import app.sync.FileSyncManager;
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

/**
 * Serves as the row factory for the VerticalTable and as a back-press handler for the host.
 */
public class TellListFragment extends Fragment implements VerticalTable.CellFactory, BackPressHandler {
	/**
	 * Receives a Project once it can be opened, either right after creation or after its files
	 * finish downloading.
	 */
	public interface ProjectListener {
		public void onProjectReady(Project p);
	}
	TextView messageText;
	VerticalTable table;
	/**
	 * Filtered, sorted rows shown by the table, where table index i is items.get(i); replaced on
	 * every refreshList.
	 */
	ArrayList<Object> items;
	/**
	 * Raw list from the last fetch; refreshList always rebuilds items from this list, so removing
	 * an entry here drops its row.
	 */
	ArrayList<RemoteProject> projects;
	
	StoryThumbnail storyInfo;
	
	/**
	 * The row opened last by openItem, read again by its download callback.
	 */
	Object selectedItem;
	
	/**
	 * Generated once, on the first cell build, and shared by every cell, so findViewById on a
	 * reused cell finds the same children. Order is content, thumbnail, name, date, role, author,
	 * delete, assign.
	 */
	int[] viewIds;
	
	TellAssignView assignView;
	
	/**
	 * Held weakly so this fragment does not keep the listener alive.
	 */
	WeakReference<ProjectListener> listener;

	@Override
	public void pause() {
	}

	/**
	 * Consumes back only to close a visible assign panel; returning false lets the host handle it.
	 */
	@Override
	public boolean handleBackPress() {
		if (assignView != null && assignView.getVisibility() == View.VISIBLE) {
			assignView.hide();
			return true;
		}
		return false;
	}

	/**
	 * Builds the cell tree only when no view is passed in, then binds every row-specific value
	 * below on both paths, so a reused cell shows the new item. All sizes use a design 640 units
	 * wide, scaled to the table's width.
	 */
	@Override
	public View create(int index, View view, ViewGroup parent) {
		Log.d("ASS", "Get project view at index " + index);
		final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy, h:mm a", Locale.US);
		Object item = items.get(index);
		// A base tell id of 0 marks an original story, which decides the role label and whether
		// the delete and assign buttons show.
		boolean original = ((RemoteProject)item).baseTellId==0;
		// Strips the suffix for display, so "Farm - Tell" shows as "Farm".
		String name = ((RemoteProject)item).name.replace(" - Tell", "");
		Date date = ((RemoteProject)item).createdOn;
		String author = ((RemoteProject)item).ownerFullname;
		if (view == null) {
			if (viewIds == null) {
				viewIds = new int[] {
					View.generateViewId(),
					View.generateViewId(),
					View.generateViewId(),
					View.generateViewId(),
					View.generateViewId(),
					View.generateViewId(),
					View.generateViewId(),
					View.generateViewId()
				};
			}
			// For example, a table 1280 px wide gives ratio 2.0, so the content box is 1180 by 330
			// px and sits 50 px from the left and 70 px from the top.
			final float ratio = (float)table.getWidth() / 640f;
			
			FrameLayout cell = new FrameLayout(getActivity());
			view = cell;
			
			RelativeLayout content = new RelativeLayout(getActivity());
			cell.addView(content);
			// addView without params gives the child FrameLayout default params, so this cast
			// holds, and editing the returned object changes the live layout.
			FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)content.getLayoutParams();
			flp.width = (int)(590 * ratio);
			flp.height = (int)(165 * ratio);
			flp.leftMargin = (int)(25 * ratio);
			flp.topMargin = (int)(35 * ratio);
			content.setBackgroundResource(R.drawable.border_black_white_1dp);
			content.setId(viewIds[0]);
			content.setClickable(true);
			
			ImageView thumbView = new ImageView(getActivity());
			thumbView.setId(viewIds[1]);
			content.addView(thumbView);
			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)thumbView.getLayoutParams();
			rlp.width = (int)(200 * ratio);
			rlp.height = (int)(150 * ratio);
			rlp.leftMargin = rlp.topMargin = (int)(7.5f * ratio);
			
			TextView nameView = new FontedTextView(getActivity());
			nameView.setId(viewIds[2]);
			content.addView(nameView);
			rlp = (RelativeLayout.LayoutParams)nameView.getLayoutParams();
			rlp.width = (int)(350 * ratio);
			rlp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			rlp.leftMargin = (int)(220 * ratio);
			rlp.addRule(RelativeLayout.ALIGN_TOP, thumbView.getId());
			nameView.setText(name);
			nameView.setTextColor(Color.BLACK);
			nameView.setTextSize(25);
			nameView.setTypeface(null, Typeface.BOLD);
			nameView.setGravity(Gravity.CENTER_VERTICAL);
			
			TextView dateView = new FontedTextView(getActivity());
			dateView.setId(viewIds[3]);
			content.addView(dateView);
			rlp = (RelativeLayout.LayoutParams)dateView.getLayoutParams();
			rlp.width = (int)(350 * ratio);
			rlp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			rlp.leftMargin = (int)(220 * ratio);
			rlp.topMargin = (int)(5 * ratio);
			rlp.addRule(RelativeLayout.BELOW, nameView.getId());
			dateView.setTextColor(Color.BLACK);
			dateView.setTextSize(15);
			dateView.setGravity(Gravity.CENTER_VERTICAL);
			
			TextView roleView = new FontedTextView(getActivity());
			roleView.setId(viewIds[4]);
			content.addView(roleView);
			rlp = (RelativeLayout.LayoutParams)roleView.getLayoutParams();
			rlp.width = (int)(350 * ratio);
			rlp.height = (int)(30 * ratio);
			rlp.leftMargin = (int)(220 * ratio);
			rlp.topMargin = (int)(15 * ratio);
			rlp.addRule(RelativeLayout.BELOW, dateView.getId());
			roleView.setTextColor(Color.BLACK);
			roleView.setTextSize(20);
			roleView.setTypeface(null, Typeface.BOLD);
			roleView.setGravity(Gravity.CENTER_VERTICAL);
			
			TextView authorView = new FontedTextView(getActivity());
			authorView.setId(viewIds[5]);
			content.addView(authorView);
			rlp = (RelativeLayout.LayoutParams)authorView.getLayoutParams();
			rlp.width = (int)(350 * ratio);
			rlp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			rlp.leftMargin = (int)(220 * ratio);
			rlp.topMargin = (int)(50 * ratio);
			rlp.addRule(RelativeLayout.BELOW, dateView.getId());
			authorView.setTextColor(Color.BLACK);
			authorView.setTextSize(15);
			
			Button button = new Button(getActivity());
			button.setId(viewIds[6]);
			cell.addView(button);
			flp = (FrameLayout.LayoutParams)button.getLayoutParams();
			// Unlike every other size here, the delete button is a fixed 36 px and is not
			// multiplied by ratio.
			flp.width = 36;
			flp.height = 36;
			flp.rightMargin = (int)(8 * ratio);
			flp.topMargin = (int)(18 * ratio);
			flp.gravity = Gravity.END;
			button.setBackgroundResource(R.drawable.button_delete);
			button.setText("Delete");
			button.setTextSize(8);
			
			button = new Button(getActivity());
			button.setId(viewIds[7]);
			content.addView(button);
			rlp = (RelativeLayout.LayoutParams)button.getLayoutParams();
			rlp.width = (int)(52 * ratio);
			rlp.height = (int)(45 * ratio);
			rlp.rightMargin = rlp.bottomMargin = (int)(10 * ratio);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			button.setBackgroundResource(R.drawable.tell_button_assign);
			button.setText("Assign");
		}
		else {
			Log.d("ASS", "Reuse!");
		}
		// The tag holds the item's position in items and is reset on each bind, because a reused
		// cell may now show a different item.
		view.findViewById(viewIds[0]).setTag(items.indexOf(item));
		view.findViewById(viewIds[0]).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = (Integer)v.getTag();
				openItem(index);
			}
		});
		ImageView thumbView = (ImageView)view.findViewById(viewIds[1]);
		((RemoteProject)item).thumbnail.loadThumbnail(thumbView);
		TextView nameView = (TextView)view.findViewById(viewIds[2]);
		nameView.setText(name);
		TextView dateView = (TextView)view.findViewById(viewIds[3]);
		dateView.setText(dateFormat.format(date));
		TextView roleView = (TextView)view.findViewById(viewIds[4]);
		roleView.setText(original ? "Story by" : "Told by");
		TextView authorView = (TextView)view.findViewById(viewIds[5]);
		authorView.setText(author);
		Button button = (Button)view.findViewById(viewIds[6]);
		button.setTag(items.indexOf(item));
		// Delete and assign appear only for original stories. Both buttons' visibility is reset on
		// every bind, so a reused cell does not keep the previous row's state.
		button.setVisibility(original ? View.VISIBLE : View.GONE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.confirmation)
		        .setMessage(R.string.delete_project)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            	// The index is read from the tag when the user confirms, so it is the
		            	// position the cell was last bound to.
		            	deleteItem((Integer)v.getTag());
		            }
		        })
				.setNegativeButton(R.string.no, null)
				.setIcon(android.R.drawable.ic_dialog_alert);
				builder.show();
			}
		});
		button = (Button)view.findViewById(viewIds[7]);
		button.setTag(items.indexOf(item));
		button.setVisibility(original ? View.VISIBLE : View.GONE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAssignView((Integer)v.getTag());
			}
		});
		return view;
	}
	
	/**
	 * Registers a remote "tell" project for the current story file, then creates and saves a local
	 * copy. Returns null if either step yields null. It reads storyInfo.fileName, and the button
	 * that leads here shows only when storyInfo is set.
	 */
	Project createProject(String name) {
		RemoteProject rp = RemoteProjects.getInstance().createProject(name, storyInfo.fileName, "tell");
		if (rp == null) {
			return null;
		}
		Log.d("ASS", "Created " + rp.name);
		Project p = ProjectManager.getInstance().createLocalProject(rp);
		if (p != null) {
			p.save();
		}
		return p;
	}
	
	/**
	 * Clears the table and both lists at once, so the old rows disappear while the fetch runs.
	 */
	void loadProjects() {
		table.clearViews();
		items = new ArrayList<Object>();
		projects = new ArrayList<RemoteProject>();
		
		ProjectManager.getInstance().loadProjects();
		
		messageText.setText(getString(R.string.loading_stories));
		(new AsyncTask<Void, Integer, Void>() {
			// Runs off the UI thread and only assigns the projects field. onPostExecute then runs
			// on the UI thread, where refreshList can touch views.
			protected Void doInBackground(Void... params) {
				// With an unnamed current user no fetch is made, and the list stays empty.
				if (UserSession.getInstance().hasUnnamedCurrent()) {
					projects = new ArrayList<RemoteProject>();
				}
				else {
					projects = RemoteProjects.getInstance().listProjects("tell");
				}
				return null;
			}
			protected void onPostExecute(Void result) {
				refreshList();
			}
		}).execute();
	}
	
	/**
	 * Removes the item both locally and on the server, then re-filters the existing projects list
	 * without fetching again.
	 */
	void deleteItem(int index) {
		Object item = items.get(index);
		if (item instanceof Project) {
			ProjectManager.getInstance().deleteProject((Project)item);
			RemoteProjects.getInstance().removeProject(((Project)item).projectId);
		}
		else if (item instanceof RemoteProject) {
			projects.remove(item);
			RemoteProjects.getInstance().removeProject(((RemoteProject)item).id);
		}
		refreshList();
	}
	
	public void setStoryInfo(StoryThumbnail si) {
		storyInfo = si;
	}
	
	public void setListener(ProjectListener listener) {
		this.listener = new WeakReference<ProjectListener>(listener);
	}
	
	/**
	 * Points HttpHelper at the project's file server before loading, then reloads local projects,
	 * refreshes the rows, logs the activity against storyInfo and hands the project to the
	 * listener.
	 */
	void openProject(Project project) {
		Log.d("ASS", "Name = " + project.name);
		Log.d("ASS", "Path = " + project.path);
		HttpHelper.setBaseUrl(project.fileServer);
		ProjectManager.getInstance().loadProjects();
		refreshList();
		HttpHelper.logActivity("tell", storyInfo.remoteId);
		listener.get().onProjectReady(project);
	}
	
	/**
	 * Passes the row's project id to the assign panel before showing it; an item of neither type
	 * sends 0.
	 */
	void showAssignView(int index) {
		Object item = items.get(index);
		int projectId = 0;
		if (item instanceof Project) {
			projectId = ((Project)item).projectId;
		}
		else if (item instanceof RemoteProject) {
			projectId = ((RemoteProject)item).id;
		}
		assignView.projectId = projectId;
		assignView.show();
	}
	
	ProgressDialog progressDialog;
	
	/**
	 * Creates the local project, shows a progress dialog the user cannot cancel, and downloads the
	 * project's folder into its resolved storage path. The dialog is handed to the sync object so
	 * it can show progress, and the callback closes it before passing the project to the listener.
	 */
	void openItem(int index) {
		selectedItem = items.get(index);
		Project project = ProjectManager.getInstance().createLocalProject((RemoteProject)selectedItem);
		
		HttpHelper.setBaseUrl(project.fileServer);
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(getString(R.string.download_project));
		progressDialog.setProgress(0);
		progressDialog.setCancelable(false);
		progressDialog.show();
		
		String directory = StorageUtils.resolveStoragePath(project.path);
		FileSyncManager sync = new FileSyncManager(getActivity(), directory, project.folderId);
		sync.callback = new FileSyncManager.SyncCallback() {
			@Override
			public void onDownloaded(ArrayList<String> files) {
				progressDialog.dismiss();
				progressDialog = null;
				// Logs against the thumbnail that refreshList matched to this row.
				HttpHelper.logActivity("tell", ((RemoteProject)selectedItem).thumbnail.remoteId);
				listener.get().onProjectReady(project);
			}
		};
		sync.progressDialog = progressDialog;
		sync.startDownload();
	}
	
	/**
	 * Returns early when detached, because getString and the views below need an activity.
	 */
	void refreshList() {
		if (getActivity() == null) {
			return;
		}
		Log.d("ASS", "Project count = " + projects.size());
		
		items = new ArrayList<Object>();
		for (RemoteProject rp : projects) {
			boolean isMatched = false;
			
			// Names without the " - Tell" suffix are never listed.
			if (!rp.name.contains(" - Tell")) {
				continue;
			}
			
			// match with storyinfos
			if (storyInfo == null) {
				for (StoryThumbnail si : StoryManager.getInstance().storyInfos) {
					if (rp.storyFile.equalsIgnoreCase(si.fileName)) {
						rp.thumbnail = si;
						isMatched = true;
						break;
					}
				}
			}
			else {
				// we are using one specific story
				if (rp.storyFile.equalsIgnoreCase(storyInfo.fileName)) {
					rp.thumbnail = storyInfo;
					isMatched = true;
				}
			}
			if (isMatched) {
				items.add(rp);
			}
		}
		// Comparing the second date to the first gives descending order, so a later creation date
		// sorts first.
		Collections.sort(items, new Comparator<Object>() {
			@Override
			public int compare(Object lhs, Object rhs) {
				Date firstDate = lhs instanceof RemoteProject ?
					((RemoteProject)lhs).createdOn : ((Project)lhs).creationDate;
				Date secondDate = rhs instanceof RemoteProject ?
					((RemoteProject)rhs).createdOn : ((Project)rhs).creationDate;
				return secondDate.compareTo(firstDate);
			}
		});
		
		// Each row is 200 of the 640 units tall. At 1280 px wide a row is 400 px high, which fits
		// the 165-unit box plus its 35-unit top margin.
		float itemRatio = (float)table.getWidth() / 640f;
		table.columnCount = 1;
		table.itemWidth = (int)(640 * itemRatio);
		table.itemHeight = (int)(200 * itemRatio);
		table.itemCount = items.size();
		table.setDelegate(this);
		table.relayout();
		// An empty filtered list shows the no-story message, and any other result clears the
		// message.
		if (items.size() == 0) {
			messageText.setText(getString(R.string.no_story));
		}
		else {
			messageText.setText("");
		}
	}
	
	Button newButton;
	/**
	 * Asks for a name, then creates and opens the project on a background task. An empty name
	 * creates nothing, but the dialog still closes. The suffix is appended, so "Farm" becomes
	 * "Farm - Tell", which refreshList needs in order to list it.
	 */
	void showCreateDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Create Story");
		builder.setMessage("What will you call this story?");
		final EditText input = new EditText(getActivity());
		input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		builder.setView(input);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				String name = input.getText().toString();
				if (name.length() != 0) {
					(new AsyncTask<String, Integer, Project>() {
						protected Project doInBackground(String... args) {
							String realName = args[0] + " - Tell";
							return createProject(realName);
						}
						
						protected void onPostExecute(Project project) {
							if (project != null) {
								openProject(project);
							}
						}
					}).execute(name);
				}
				arg0.dismiss();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
			}
		});
		builder.show();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Stores the two strings in the argument bundle under the keys param1 and param2.
	 */
	public static TellListFragment newInstance(String param1, String param2) {
		TellListFragment fragment = new TellListFragment();
		Bundle args = new Bundle();
		args.putString("param1", param1);
		args.putString("param2", param2);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates the layout and caches the table, message, assign panel and new-story button,
		// which onStart and the list methods use later.
		View root = inflater.inflate(R.layout.fragment_telllist, container, false);
		
		newButton = (Button)root.findViewById(R.id.projectlist_button_new);
		newButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCreateDialog();
			}
		});
		
		table = (VerticalTable)root.findViewById(R.id.projectlist_scroll_content);
		messageText = (TextView)root.findViewById(R.id.projectlist_text_message);
		
		assignView = (TellAssignView)root.findViewById(R.id.telllist_view_assign);
		
		TextView title = (TextView)root.findViewById(R.id.projectlist_text_title);
		title.setText("My Stories");
		
		return root;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	/**
	 * Shows the new-story button only when a story was set through setStoryInfo beforehand. It
	 * also hides the assign panel and reloads the list each time the fragment starts.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		newButton.setVisibility(storyInfo == null ? View.GONE : View.VISIBLE);
		assignView.setVisibility(View.GONE);
		loadProjects();
	}
}
