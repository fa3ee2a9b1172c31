package fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ETLlearning.ETLPlays.R;
import com.beltato.moooplus.ActivityItem;
import com.beltato.moooplus.FontedTextView;
import com.beltato.moooplus.HttpHelper;
import com.beltato.moooplus.PathUtils;
import com.beltato.moooplus.StorageUtils;
import com.beltato.moooplus.StoryManager;
import com.beltato.moooplus.StoryThumbnail;
import com.beltato.moooplus.StoryThumbnail.ThumbListener;
import com.beltato.moooplus.UserSession;
import portfolio.PortfolioEntry;
import app.sync.BatchDownloader;
import app.sync.FileSyncManager;
import app.sync.FileSyncManager.SyncCallback;
import project.ProjectManager;
import project.RemoteProject;
import project.RemoteProjects;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONObject;

public class PlayerFragment extends BaseFragment
		implements ThumbListener
		, BackPressHandler
{
	TextView likeLabel;
	TextView dateLabel;
	ImageButton likeButton;
	ImageButton shareButton;
	ImageButton rewardButton;
	WebView commentView;
	LinearLayout castingLayout;
	View deleteButton;
	View deleteLabel;
	View overlayView;
	WebView overlayWebView;

	// listener of the story, held while this fragment receives its load callback
	ThumbListener pendingStoryListener;

	/** Activity/Video */
	ActivityItem video;
	ProgressDialog progressDialog;

	/**
	 * Create the fragment through this so the video is set before onStart uses it; the argument
	 * Bundle stays empty.
	 */
	public static PlayerFragment newInstance(ActivityItem video)
	{
		PlayerFragment fragment = new PlayerFragment();
		fragment.video = video;
		
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	// MARK - Load or reload data as text and video

    void loadVideoInfo()
    {
		Log.d("ASS", "Load video info");
		
    	likeLabel.setText("");

    	// Locale.US keeps month names and AM/PM in English whatever the device locale is.
    	SimpleDateFormat formatInput = new SimpleDateFormat("d MMMM yyyy, h:mm a", Locale.US);
		String dateString = formatInput.format(video.date);
		dateLabel.setText(getString(R.string.published_on, dateString));
		new AsyncTask<Integer, Integer, JSONObject>(){
			protected JSONObject doInBackground(Integer... params) {
				int id = params[0];
				String url = PathUtils.resolvePath(StorageUtils.serverUrl, "api/v3/videos/"+id);
				String response = HttpHelper.httpGet(url, UserSession.authHeaders());
				try {
					return new JSONObject(response);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
			
			protected void onPostExecute(JSONObject result) {
				// A failed request or unparsable response leaves the like label empty and the
				// buttons unchanged.
				if (result == null)
					return;

				int likeCount = result.optInt("likes_count");
				// Only counts above 1 use the plural string, so 0 and 1 both read as singular and
				// 2 reads as plural.
				likeLabel.setText(getString(likeCount > 1 ? R.string.n_loves : R.string.n_love, likeCount));

				boolean liked = result.optBoolean("liked");
				likeButton.setSelected(liked);

				boolean deletable = result.optBoolean("deletable");
				deleteButton.setVisibility(deletable ? View.VISIBLE : View.GONE);
				deleteLabel.setVisibility(deletable ? View.VISIBLE : View.GONE);
			};
		}.execute(video.activityId);
    }

    void loadVideo(int videoId)
    {
		Log.d("ASS", "Load video : " + videoId);

		// Cleared first so a project from an earlier load is never used; the background task sets
		// it again and onLoaded checks it.
		project = null;

		new AsyncTask<Integer, Integer, StoryThumbnail>(){
			protected StoryThumbnail doInBackground(Integer... params) {
				int videoId = params[0];
				RemoteProject remote = RemoteProjects.getInstance().fetchProject(videoId);
				Log.d("ASS", "Remote = " + remote.name);

				project = ProjectManager.getInstance().createLocalProject(remote);

				HttpHelper.setBaseUrl(project.fileServer);

				String storyFile = remote.storyFile;
				Log.d("ASS", "StoryFile = " + storyFile);

				// File names are matched case-insensitively. A null result makes onPostExecute
				// return without showing the progress dialog.
				for (StoryThumbnail story : StoryManager.getInstance().storyInfos)
					if (story.fileName.equalsIgnoreCase(storyFile))
						return story;

				return null;
			};

			protected void onPostExecute(StoryThumbnail story) {

				if (story == null)
					return;

				// The fragment may have been detached while the fetch ran, and the dialog needs an
				// Activity.
				if (getActivity() == null)
					return;

				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setTitle(R.string.check_update);
				progressDialog.setIndeterminate(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setCancelable(false);
				progressDialog.setProgress(0);
				progressDialog.setMax(100);
				progressDialog.show();

				// Keep the story's current listener so onLoaded can restore it, then route the
				// load callback to this fragment.
				pendingStoryListener = story.getListener();
				story.setListener(PlayerFragment.this);

				// The same dialog is shared by the batch downloader, the file sync and onLoaded.
				// It is dismissed only in onDownloaded or in onLoaded's no-project branch.
				BatchDownloader.getInstance().progressDialog = progressDialog;
				story.refreshStories("act");
			};
		}.execute(videoId);
    }
	
	// Event Listeners

	@Override
	public void onLoaded(StoryThumbnail story)
	{
		// Hand the story back to the listener it had before loadVideo took it over, before
		// anything else, so the original owner gets later callbacks even when this load ends
		// early.
		story.setListener(pendingStoryListener);
		pendingStoryListener = null;

		// A null project means no local project was made, so there is nothing to download; only
		// the progress dialog is cleaned up.
		if (project == null)
		{
			progressDialog.dismiss();
			progressDialog = null;
			return;
		}
		project.story = story.story;

		if (project != null)
		{
			Log.d("ASS", project.story == null ? "Story null!" : "My story = " + project.story.title);
		}

		progressDialog.setProgress(0);
		progressDialog.setTitle(R.string.download_project);

		FileSyncManager sync = new FileSyncManager(getActivity(), StorageUtils.resolveStoragePath(project.path), project.folderId);
		sync.callback = new SyncCallback()
		{
			@Override
			public void onDownloaded(ArrayList<String> downloaded)
			{
				progressDialog.dismiss();
				progressDialog = null;

				onDownloadComplete();
			}
		};
		sync.progressDialog = progressDialog;
		sync.startDownload();
	}

	
	// MARK - Call-backs & Helpers

	void showOverlay(String aPath)
	{
		overlayView.setVisibility(View.VISIBLE);
		// Blanking the view first keeps the previous overlay page from showing while the new one
		// loads.
		overlayWebView.loadUrl("about:blank");
		overlayWebView.getSettings().setJavaScriptEnabled(true);
		
		CookieManager.getInstance().setAcceptCookie(true);
		overlayWebView.loadUrl(aPath, UserSession.authHeaders());
	}

	@Override
	public void pause()
	{
		super.pause();
	}

	@Override
	public boolean handleBackPress()
	{
		// An open overlay takes the back press first and is closed instead of leaving the
		// fragment.
		if (overlayView.getVisibility() == View.VISIBLE)
		{
			overlayView.setVisibility(View.GONE);
			return true;
		}
		return super.handleBackPress();
	}
	
    void loadMembers()
    {
    	Log.d("ASS", "Load members");

		// Posted so the layout has been measured; before that getWidth() is 0 and every image
		// would be 0 px wide.
		castingLayout.post(new Runnable() {
			
			@Override
			public void run() {
				castingLayout.removeAllViews();
				for (String name : video.tags)
				{
					ImageView imageView = new ImageView(getActivity());
					imageView.setImageResource(R.drawable.default_photo);
					castingLayout.addView(imageView);

					// Layout params exist only after addView, which is why the view is added
					// before they are read and cast.
					LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams)imageView.getLayoutParams();
					// Each image is half the layout width and square, with a top margin of one
					// eighth of that. For example, 400 px gives 200 x 200 with a 25 px margin.
					layout.width = castingLayout.getWidth() * 2 / 4;
					layout.height = layout.width;
					layout.topMargin = layout.width / 8;
					PortfolioEntry current = UserSession.getInstance().findByTitle(name);
					if (current != null)
						current.bindImage(imageView);

					FontedTextView textView = new FontedTextView(getActivity());
					textView.setTextColor(Color.WHITE);
					textView.setTextSize(15);
					castingLayout.addView(textView);

					layout = (LinearLayout.LayoutParams)textView.getLayoutParams();
					layout.width = ViewGroup.LayoutParams.WRAP_CONTENT;
					layout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					textView.setText(name);
				}
			}
		});
    }

    
	void onDownloadComplete()
	{
		Log.d("ASS", "Downloaded at = " + project.path);

		project.load();
		project.loadCasting();

		// Update UI

		loadScenes();
		if (scenes.size() > 0)
		{
			// Posted so the first scene is drawn once the container is laid out. Nothing is shown
			// when no scenes were loaded.
			sceneContainer.post(new Runnable() {
				
				@Override
				public void run() {
					showFirstScene();
					stoppedView.setVisibility(View.VISIBLE);
					pausedView.setVisibility(View.INVISIBLE);
				}
			});
		}
	}

	void likeVideo()
	{
		// An already-liked video sends no second request. The button is marked liked only after
		// the response parses.
		if (likeButton.isSelected())
			return;

		new AsyncTask<Integer, Integer, String>(){
			protected String doInBackground(Integer... params) {
				int id = params[0];
				String url = PathUtils.resolvePath(StorageUtils.serverUrl, "api/v3/videos/"+id+"/like");

				Hashtable<String, String> form = new Hashtable<String, String>();
				return HttpHelper.postForm(url, form, UserSession.authHeaders());
			};

			protected void onPostExecute(String response) {

				try {
					JSONObject result = new JSONObject(response);
					int likeCount = result.optInt("likes_count");
					likeLabel.setText(getString(likeCount > 1 ? R.string.n_loves : R.string.n_love, likeCount));

					likeButton.setSelected(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.execute(video.activityId);
	}

	void deleteVideo()
	{
		new AsyncTask<Integer, Integer, String>(){
			protected String doInBackground(Integer... params) {
				int id = params[0];
				String url = PathUtils.resolvePath(StorageUtils.serverUrl, "api/v3/videos/"+id+"/delete");

				Hashtable<String, String> form = new Hashtable<String, String>();
				return HttpHelper.postForm(url, form, UserSession.authHeaders());
			};

			protected void onPostExecute(String response) {

				try {
					JSONObject result = new JSONObject(response);

					AlertDialog.Builder alertDialogBuilder;
					// Only status "ok" counts as removed; any other reply shows the server's
					// "detail" text.
					if (result.optString("status").equals("ok"))
						alertDialogBuilder = new AlertDialog.Builder(getActivity())
								.setTitle(R.string.success)
								.setMessage("Video removed successfully.")
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Leave the player once the video is gone.
										getActivity().onBackPressed();
									}
								})
								.setIcon(android.R.drawable.ic_dialog_alert);

					else
						alertDialogBuilder = new AlertDialog.Builder(getActivity())
							.setTitle(R.string.error)
							.setMessage(result.optString("detail"))
							.setPositiveButton(android.R.string.ok, null)
							.setIcon(android.R.drawable.ic_dialog_alert);

					alertDialogBuilder.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.execute(video.activityId);
	}

	// MARK - Overrides

	public PlayerFragment()
	{
		super();
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		project = null;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_player, container, false);

		castingLayout = (LinearLayout) rootView.findViewById(R.id.player_view_casting);

		sceneContainer = (FrameLayout) rootView.findViewById(R.id.player_view_scene);
		pausedView = rootView.findViewById(R.id.player_view_paused);
		stoppedView = rootView.findViewById(R.id.player_view_stopped);
		setupGestures(rootView.findViewById(R.id.player_view_input));

		commentView = (WebView) rootView.findViewById(R.id.player_webview_comment);
		commentView.setWebViewClient(new WebViewClient(){

			@Override
			// Force links and redirects to open in the WebView instead of in a browser
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				view.loadUrl(url);
				return false;
			}
		});

		dateLabel = (TextView) rootView.findViewById(R.id.player_label_date);

		deleteButton = rootView.findViewById(R.id.player_button_delete);
		deleteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				
				new AlertDialog.Builder(getActivity())
							.setTitle(R.string.confirmation)
							.setMessage("Remove this video?")
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									deleteVideo();
								}
							})
							.setNegativeButton(android.R.string.no, null)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.show();
			}
		});
		deleteLabel = rootView.findViewById(R.id.player_label_delete);

		likeLabel = (TextView) rootView.findViewById(R.id.player_label_like);

		likeButton = (ImageButton) rootView.findViewById(R.id.player_button_like);
		likeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				likeVideo();
			}
		});

		ImageButton assessButton = (ImageButton) rootView.findViewById(R.id.player_button_assess);
		assessButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showOverlay(PathUtils.resolvePath(StorageUtils.serverUrl, "videos/"+video.activityId+"/assess"));
			}
		});

		shareButton = (ImageButton) rootView.findViewById(R.id.player_button_share);
		shareButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showOverlay(PathUtils.resolvePath(StorageUtils.serverUrl, "videos/"+video.activityId+"/share"));
			}
		});

		rewardButton = (ImageButton) rootView.findViewById(R.id.player_button_reward);
		rewardButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showOverlay(PathUtils.resolvePath(StorageUtils.serverUrl, "videos/"+video.activityId+"/reward"));
			}
		});

		overlayView = rootView.findViewById(R.id.player_layout_overlay);
		overlayWebView = (WebView) rootView.findViewById(R.id.player_webview_overlay);
		overlayWebView.setWebViewClient(new WebViewClient(){

			@Override
			public void onPageFinished(WebView view, String url) {
				// the overlay page signals it is done by navigating to a "close" path
				if (PathUtils.fileName(url).equals("close"))
				{
					commentView.reload();
					overlayView.setVisibility(View.GONE);
				}
			}

			@Override
			// Force links and redirects to open in the WebView instead of in a browser
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				view.loadUrl(url);
				return false;
			}
		});

		return rootView;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The parents are hidden so each button goes together with its surrounding container.
		if (!UserSession.getInstance().current.canShare())
		{
			((ViewGroup)shareButton.getParent()).setVisibility(View.GONE);
			((ViewGroup)rewardButton.getParent()).setVisibility(View.GONE);
		}

		// All loads run on every start, so returning to the fragment fetches the info, members,
		// project and comments again.
		loadVideoInfo();
		
		loadMembers();

		loadVideo(video.score);
		
		Log.d("ASS", "Load webview: " + PathUtils.resolvePath(StorageUtils.serverUrl, "videos/"+video.activityId+"/comment"));
		commentView.getSettings().setJavaScriptEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		commentView.loadUrl(PathUtils.resolvePath(StorageUtils.serverUrl, "videos/"+video.activityId+"/comment"), UserSession.authHeaders());
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}
}
