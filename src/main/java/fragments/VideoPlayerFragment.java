/*
 * Plays a published story inside the inherited player, with its date, like count, tagged members
 * and comments around it. onStart fills in the date and members, fetches the like and delete
 * state, and loads the comments page. It then fetches the project and creates a local copy, which
 * is handed to loadStory and downloaded under a progress dialog. When the download finishes, the
 * pages are loaded, playback stops on the first page, and a single tap on the stopped view starts
 * playAll. The assess, share and reward pages open in an overlay web view, and a page named
 * "close" dismisses it and reloads the comments. All view fields are bound in onCreateView, so
 * every later callback needs it to have run.
 */
package fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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
import com.beltato.moooplus.UserSession;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONObject;

import portfolio.PortfolioEntry;
import project.Project;
import project.ProjectManager;
import project.RemoteProject;
import project.RemoteProjects;
import app.sync.FileSyncManager;

/**
 * Fragment that plays a published video story together with its comments, likes and members.
 */
public class VideoPlayerFragment extends TellFragment implements BackPressHandler {

	/**
	 * The story being shown. newInstance sets it directly and leaves the arguments bundle empty.
	 * onStart reads its activityId, score, date and tags.
	 */
	ActivityItem video;

	/**
	 * The overlay web view lives inside overlay. loadPage shows overlay, and it is hidden again by
	 * a "close" page or a back press.
	 */
	WebView overlayWebView;
	WebView commentWebView;
	View overlay;

	ImageButton shareButton;
	ImageButton rewardButton;
	ImageButton likeButton;
	View deleteButton;

	LinearLayout castingView;
	TextView likeLabel;
	TextView dateLabel;

	/**
	 * pausedView and stoppedView are toggled together, so at most one of them is visible after
	 * each change made here.
	 */
	View pausedView;
	View stoppedView;

	public VideoPlayerFragment() {

	}

	public static VideoPlayerFragment newInstance(ActivityItem item) {
		VideoPlayerFragment fragment = new VideoPlayerFragment();
		fragment.video = item;

		Bundle args = new Bundle();
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Only when the inherited playMode is 0, the stopped view replaces the paused one. The change
	 * is posted with runOnUiThread because view visibility must be changed on the UI thread.
	 */
	@Override
	public void onPlaybackFinished() {
		super.onPlaybackFinished();

		if (playMode == 0) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stoppedView.setVisibility(View.VISIBLE);
					pausedView.setVisibility(View.INVISIBLE);
				}
			});
		}
	}

	/**
	 * Empty hook that onFling calls when velocityX is negative.
	 */
	void onSwipeLeft()
	{

	}

	/**
	 * Empty hook that onFling calls when velocityX is zero or positive.
	 */
	void onSwipeRight()
	{

	}

	/**
	 * Created by loadVideo and shared with the FileSyncManager in startDownload. The sync callback
	 * dismisses it and sets it to null.
	 */
	ProgressDialog downloadDialog;

	/**
	 * Shows a non-cancelable dialog with progress from 0 to 100, then fetches and prepares the
	 * project off the UI thread. onStart passes video.score as the id.
	 */
	void loadVideo(int activityId) {
		Log.d("ASS", "Load video : " + activityId);

		downloadDialog = new ProgressDialog(getActivity());
		downloadDialog.setTitle("Downloading the story...");
		downloadDialog.setIndeterminate(false);
		downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		downloadDialog.setCancelable(false);
		downloadDialog.setProgress(0);
		downloadDialog.setMax(100);
		downloadDialog.show();

		new AsyncTask<Integer, Object, Project>() {
			@Override
			protected Project doInBackground(Integer... params) {
				int id = params[0];
				// The remote project is fetched and turned into a local project. HttpHelper's base
				// URL is then set to that project's file server before the result reaches the UI
				// thread.
				RemoteProject remote = RemoteProjects.getInstance().fetchProject(id);
				Log.d("ASS", "Remote = " + remote.fileServer);
				Project p = ProjectManager.getInstance().createLocalProject(remote);
				HttpHelper.setBaseUrl(p.fileServer);
				return p;
			}

			@Override
			protected void onPostExecute(Project p) {
				onLoaded(p);
			}

			// Runs on the UI thread. It returns early if the fragment has been detached, because
			// loadStory and startDownload both use the activity.
			protected void onLoaded(Project p) {
				if (getActivity() == null) {
					return;
				}

				loadStory(p);

				startDownload();
			}
		}.execute(activityId);
	}

	/**
	 * The sign of velocityX decides the direction, so a fling of -500 counts as left and one of 0
	 * counts as right. A confirmed single tap starts playback only while the stopped view is
	 * visible; otherwise the tap does nothing here.
	 */
	protected void setupGestures(View view)
	{
		final GestureDetector gesture = new GestureDetector(getActivity(),
				new GestureDetector.SimpleOnGestureListener() {

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
										   float velocityX, float velocityY) {
						if (velocityX < 0) {
							Log.d("ASS", "SWIPE LEFT");

							onSwipeLeft();
						}
						else {
							Log.d("ASS", "SWIPE RIGHT");

							onSwipeRight();
						}

						return super.onFling(e1, e2, velocityX, velocityY);
					}

					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						Log.d("ASS", "TAPPED!");
						if (stoppedView.getVisibility() == View.VISIBLE)
						{
							playAll();
							stoppedView.setVisibility(View.INVISIBLE);
							pausedView.setVisibility(View.INVISIBLE);
						}
						return super.onSingleTapConfirmed(e);
					}
				});

		// Forward touches on the view to the gesture detector
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returns false, so the listener does not consume the touch and the view's own
				// touch handling still runs.
				gesture.onTouchEvent(event);
				return false;
			}
		});
	}

	/**
	 * Shows the overlay and loads about:blank first so the previous page is cleared. It then
	 * enables JavaScript and cookies and loads the URL with the session's auth headers.
	 */
	void loadPage(String url)
	{
		overlay.setVisibility(View.VISIBLE);
		overlayWebView.loadUrl("about:blank");
		overlayWebView.getSettings().setJavaScriptEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		overlayWebView.loadUrl(url, UserSession.authHeaders());
	}

	  /*
   * Android Lifecycle
   *******************
   */

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_tellplayer, container, false);

		castingView = (LinearLayout)root.findViewById(R.id.player_view_casting);

		pausedView = root.findViewById(R.id.player_view_paused);
		stoppedView = root.findViewById(R.id.player_view_stopped);

		View inputView = root.findViewById(R.id.player_view_input);
		setupGestures(inputView);

		commentWebView = (WebView)root.findViewById(R.id.player_webview_comment);
		dateLabel = (TextView)root.findViewById(R.id.player_label_date);

		deleteButton = root.findViewById(R.id.player_button_delete);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.confirmation)
						.setMessage("Remove this video?")
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							// Only the positive button deletes; the negative button just closes
							// the dialog.
							public void onClick(DialogInterface dialog, int whichButton) {
							deleteVideo();
							}})
						.setNegativeButton(android.R.string.no, null)
						.setIcon(android.R.drawable.ic_dialog_alert).show();
			}
		});

		likeLabel = (TextView)root.findViewById(R.id.player_label_like);

		likeButton = (ImageButton)root.findViewById(R.id.player_button_like);
		likeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				likeVideo();
			}
		});

		ImageButton button = (ImageButton) root.findViewById(R.id.player_button_assess);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds "videos/<activityId>/assess" against the server URL. The share and reward
				// buttons below follow the same pattern.
				loadPage(PathUtils.resolvePath(StorageUtils.serverUrl, "videos/" + video.activityId + "/assess"));
			}
		});

		shareButton = (ImageButton) root.findViewById(R.id.player_button_share);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadPage(PathUtils.resolvePath(StorageUtils.serverUrl, "videos/" + video.activityId + "/share"));
			}
		});
		rewardButton = (ImageButton)root.findViewById(R.id.player_button_reward);
		rewardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadPage(PathUtils.resolvePath(StorageUtils.serverUrl, "videos/" + video.activityId + "/reward"));
			}
		});

		overlay = root.findViewById(R.id.player_layout_overlay);

		overlayWebView = (WebView)root.findViewById(R.id.player_webview_overlay);
		overlayWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// When PathUtils.fileName of a finished URL equals "close", the comments are
				// reloaded to pick up changes and the overlay is hidden.
				if (PathUtils.fileName(url).equals("close")) {
					commentWebView.reload();
					overlay.setVisibility(View.GONE);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				// Keeps link navigation inside this web view instead of handing it to another app.
				view.loadUrl(url);
				return false;
			}
		});

		// Sets the static flag touchEnabled on AnnotationDelegate to false.
		bindPager(root);
		annotation.AnnotationDelegate.touchEnabled = false;
		return root;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Hides the parent containers rather than the buttons alone when the current user cannot
		// share.
		if (!UserSession.getInstance().current.canShare()) {
			((ViewGroup) shareButton.getParent()).setVisibility(View.GONE);
			((ViewGroup) rewardButton.getParent()).setVisibility(View.GONE);
		}

		loadVideoInfo();
		loadMembers();

		// The story download starts on every onStart, after the info and member requests have been
		// launched.
		loadVideo(video.score);

		Log.d("ASS", "Load webview: " + PathUtils.resolvePath(StorageUtils.serverUrl, "videos/" + video.activityId + "/comment"));
		commentWebView.getSettings().setJavaScriptEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		// The comments page loads with auth headers and JavaScript enabled, like the overlay
		// pages.
		commentWebView.loadUrl(PathUtils.resolvePath(StorageUtils.serverUrl, "videos/" + video.activityId + "/comment"), UserSession.authHeaders());
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean handleBackPress() {
		// Back is consumed only to close an open overlay; otherwise it returns false so the caller
		// handles it.
		if (overlay.getVisibility() == View.VISIBLE) {
			overlay.setVisibility(View.GONE);
			return true;
		}

		return false;
	}

	@Override
	public void pause() {

	}

	/**
	 * The like label is blanked until the server answers. The date uses a US locale: unpadded day,
	 * full month name, and a 12-hour time with AM/PM.
	 */
	void loadVideoInfo() {
		Log.d("ASS", "Load video info");
		likeLabel.setText("");

		SimpleDateFormat format = new SimpleDateFormat("d MMMM yyyy, h:mm a", Locale.US);
		dateLabel.setText(getString(R.string.published_on, format.format(video.date)));

		new AsyncTask<Integer, Object, JSONObject>() {

			@Override
			protected JSONObject doInBackground(Integer... params) {
				int activityId = params[0];

				// Any exception while parsing the response gives null, and onInfoLoaded then
				// leaves the labels untouched.
				String json = HttpHelper.httpGet(PathUtils.resolvePath(StorageUtils.serverUrl, "api/v3/videos/" + activityId), UserSession.authHeaders());
				try {
					return new JSONObject(json);
				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(JSONObject json) {
				onInfoLoaded(json);
			}

			protected void onInfoLoaded(JSONObject json) {
				if (json == null) {
					return;
				}

				int likes = json.optInt("likes_count");
				// Only counts above 1 use the plural string. For example, 0 and 1 give n_love, and
				// 2 gives n_loves; a missing likes_count reads as 0.
				likeLabel.setText(getString(likes > 1 ? R.string.n_loves : R.string.n_love, likes));
				likeButton.setSelected(json.optBoolean("liked"));
				// A missing "deletable" key reads as false, which hides the delete button.
				deleteButton.setVisibility(json.optBoolean("deletable") ? View.VISIBLE : View.GONE);
			}
		}.execute(video.activityId);
	}


	void loadMembers() {
		Log.d("ASS", "Load members");

		// Posted to castingView so it runs after layout, when getWidth returns the real width.
		// removeAllViews stops a repeated onStart from duplicating members.
		castingView.post(new Runnable() {
			@Override
			public void run() {
				castingView.removeAllViews();

				for (String tag : video.tags) {
					ImageView memberImage = new ImageView(getActivity());
					memberImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
					memberImage.setImageResource(R.drawable.default_photo);
					castingView.addView(memberImage);

					// The layout params are read after addView, because addView gives the view
					// default LinearLayout params. Worked example: a width of 300 gives a 150 by
					// 150 image (300*2/4) with a top margin of 18 (150/8 in integer division).
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)memberImage.getLayoutParams();
					params.width = castingView.getWidth() * 2/4;
					params.height = params.width;
					params.topMargin = params.width/8;

					// If no portfolio entry matches the tag, the default photo stays.
					PortfolioEntry p = UserSession.getInstance().findByTitle(tag);
					if (p != null) {
						p.bindImage(memberImage);
					}

					TextView memberLabel = new FontedTextView(getActivity());
					memberLabel.setTextColor(Color.WHITE);
					memberLabel.setTextSize(15);
					castingView.addView(memberLabel);

					params = (LinearLayout.LayoutParams) memberLabel.getLayoutParams();
					params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
					params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
					memberLabel.setText(tag);
				}
			}
		});
	}

	void startDownload() {
		// Downloads into the inherited folder and folderId. The callback closes the shared dialog
		// before moving on to onDownloaded.
		FileSyncManager fileSyncManager = new FileSyncManager(getActivity(), folder, folderId);
		fileSyncManager.callback = new FileSyncManager.SyncCallback() {
			@Override
			public void onDownloaded(ArrayList<String> downloadedFiles) {
				downloadDialog.dismiss();
				downloadDialog = null;

				VideoPlayerFragment.this.onDownloaded();
			}
		};
		fileSyncManager.progressDialog = downloadDialog;
		fileSyncManager.startDownload();
	}

	void onDownloaded() {
		Log.d("ASS", "Downloaded at = " + folder);

		// Loads the pages, stops playback and jumps to page 0 without animation, then shows the
		// stopped view so a tap can start playAll.
		loadPages();
		stopPlayback();
		pager.setCurrentItem(0, false);

		stoppedView.setVisibility(View.VISIBLE);
		pausedView.setVisibility(View.INVISIBLE);
	}


	void likeVideo() {

		// Does nothing when the button is already selected, so each view of the fragment sends at
		// most one like.
		if (likeButton.isSelected()) return;

		new AsyncTask<Integer, Object, String>() {

			@Override
			protected String doInBackground(Integer... params) {
				int activityId = params[0];
				// Posts an empty form with auth headers to the video's like endpoint.
				return HttpHelper.postForm(PathUtils.resolvePath(StorageUtils.serverUrl, "api/v3/videos/" + activityId + "/like"), new Hashtable<String, String>(), UserSession.authHeaders());
			}

			@Override
			protected void onPostExecute(String json) {
				onLiked(json);
			}

			// Updates the count with the same plural rule as onInfoLoaded and selects the button.
			// A response that fails to parse leaves both unchanged.
			protected void onLiked(String response) {
				try {
					JSONObject json = new JSONObject(response);
					int likes = json.optInt("likes_count");
					likeLabel.setText(getString(likes > 1 ? R.string.n_loves : R.string.n_love, likes));
					likeButton.setSelected(true);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.execute(video.activityId);
	}

	void deleteVideo() {
		new AsyncTask<Integer, Object, String>() {

			@Override
			protected String doInBackground(Integer... params) {
				int activityId = params[0];
				return HttpHelper.postForm(PathUtils.resolvePath(StorageUtils.serverUrl, "api/v3/videos/" + activityId + "/delete"), new Hashtable<String, String>(), UserSession.authHeaders());
			}

			@Override
			protected void onPostExecute(String json) {
				onDeleted(json);
			}

			// Status "ok" shows a success dialog whose OK button triggers the activity's back
			// press to leave the player. Any other status shows the server's "detail" text. A
			// response that fails to parse shows no dialog.
			protected void onDeleted(String response) {
				try {
					JSONObject json = new JSONObject(response);

					AlertDialog.Builder dlg;

					if (json.optString("status").equals("ok")) {
						dlg = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.success)
					.setMessage("Video removed successfully.")
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							getActivity().onBackPressed();
						}
					}).setIcon(android.R.drawable.ic_dialog_alert);
					}
					else {
						dlg = new AlertDialog.Builder(getActivity())
						.setTitle(R.string.error)
						.setMessage(json.optString("detail"))
						.setPositiveButton(android.R.string.ok, null).setIcon(android.R.drawable.ic_dialog_alert);
					}

					dlg.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.execute(video.activityId);
	}
}
