/*
 * Plays one published video and shows its likes, date, members and web panels on top of the scene
 * player inherited from SpeakPreviewFragment. On start it fetches the video's like count, like
 * state and delete permission, lays out member avatars and loads the comment page. It then loads
 * the video in stages: loadVideo finds the matching story thumbnail off the UI thread and makes
 * this fragment the thumbnail's listener. onLoaded puts the old listener back, resolves the
 * project path and starts a file download, and the download's callback calls showPlayback. One
 * progressDialog is shared by these stages and handed to BatchDownloader and FileSyncManager.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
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
import com.beltato.moooplus.Story;
import com.beltato.moooplus.StoryManager;
import com.beltato.moooplus.StoryThumbnail;
import com.beltato.moooplus.UserSession;

import app.sync.BatchDownloader;
import app.sync.FileSyncManager;


import portfolio.PortfolioEntry;

import project.Project;
import project.ProjectManager;
import project.RemoteProject;
import project.RemoteProjects;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONObject;

public class SpeakPlayerFragment extends SpeakPreviewFragment implements StoryThumbnail.ThumbListener, BackPressHandler {
    /**
     * Set by newInstance, since the arguments Bundle carries nothing; every server URL here is
     * built from its activityId, and its score is what loadVideo receives as the remote project
     * id.
     */
    ActivityItem video;
    LinearLayout castingView;
    TextView likeLabel;
    TextView dateLabel;
    View deleteButton;
    ImageButton likeButton;
    ImageButton shareButton;
    ImageButton rewardButton;
    View overlayLayout;
    WebView overlayWebView;
    WebView commentWebView;
    /**
     * Holds the thumbnail's own listener while this fragment stands in for it; onLoaded puts it
     * back and clears this field.
     */
    StoryThumbnail.ThumbListener pendingListener;
    /**
     * Created in onStoryReady and reused through the update check and the project download, then
     * dismissed and nulled in the download callback.
     */
    ProgressDialog progressDialog;

    public static SpeakPlayerFragment newInstance(ActivityItem video) {
        SpeakPlayerFragment fragment = new SpeakPlayerFragment();

        fragment.video = video;

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Clears the like label first so an old count is not shown while the request runs; the date is
     * filled at once from video.date, as day, full month name, year and 12-hour time.
     */
    void loadVideoInfo() {
        Log.d("ASS", "Load video info");
        likeLabel.setText("");
        SimpleDateFormat format = new SimpleDateFormat("d MMMM yyyy, h:mm a");
        dateLabel.setText(getString(R.string.published_on, format.format(video.date)));

        AsyncTask<Integer, Object, JSONObject> task = new AsyncTask<Integer, Object, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Integer... params) {
                // This is video.activityId, passed by the execute call at the end of the method.
                int videoId = params[0];
                String json = HttpHelper.httpGet(
                        PathUtils.resolvePath(StorageUtils.serverUrl, "api/v3/videos/" + videoId),
                        UserSession.authHeaders());

                // A failed request whose body cannot be parsed throws here and ends as null, which
                // onPostExecute treats as nothing to show.
                try {
                    return new JSONObject(json);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(JSONObject jobj) {
                // The request or the parsing failed
                if (jobj == null)
                    return;

                int likes = jobj.optInt("likes_count");
                // Picks the plural string only above one: 0 or 1 use n_love, 2 uses n_loves;
                // optInt yields 0 when the key is absent.
                likeLabel.setText(getString(likes > 1 ? R.string.n_loves : R.string.n_love, likes));
                boolean liked = jobj.optBoolean("liked");
                likeButton.setSelected(liked);
                boolean deletable = jobj.optBoolean("deletable");
                // optBoolean gives false for a missing key, so the delete button stays hidden
                // unless the server says the video is deletable.
                deleteButton.setVisibility(deletable ? View.VISIBLE : View.GONE);
            }
        };

        task.execute(video.activityId);
    }

    /**
     * Called from onStart with video.score, which is used as the remote project id for
     * fetchProject.
     */
    void loadVideo(int videoId) {
        Log.d("ASS", "Load video : " + videoId);

        // A new project replaces whatever the inherited field held; onCreate nulls it, so scenes
        // stay empty until showPlayback rebuilds them from this one.
        project = new norvibex.Project();

        AsyncTask<Integer, Object, StoryThumbnail> task = new AsyncTask<Integer, Object, StoryThumbnail>() {
            @Override
            protected StoryThumbnail doInBackground(Integer... params) {
                // Find candidate video
                RemoteProjects projects = RemoteProjects.getInstance();
                RemoteProject remote = projects.fetchProject(params[0]);

                Log.d("ASS", "Remote = " + remote.name);

                // Load story items
                project.storage = ProjectManager.getInstance().createLocalProject(remote);
                // Points HttpHelper at this project's file server before the story refresh and
                // downloads that follow.
                HttpHelper.setBaseUrl(project.storage.fileServer);

                String storyFile = remote.storyFile;
                Log.d("ASS", "StoryFile = " + storyFile);

                StoryManager storyManager = StoryManager.getInstance();
                // Matches the remote story file to a known thumbnail by file name, ignoring case;
                // with no match the result is null and onStoryReady returns without starting any
                // download.
                for (StoryThumbnail thumbnail : storyManager.storyInfos) {
                    if (thumbnail.fileName.equalsIgnoreCase(storyFile))
                        return thumbnail;
                }

                return null;
            }

            @Override
            protected void onPostExecute(StoryThumbnail thumbnail) {
                onStoryReady(thumbnail);
            }

            protected void onStoryReady(StoryThumbnail thumbnail) {
                if (thumbnail == null)
                    return;

                // Determinate bar from 0 to 100 that cannot be cancelled; the later download
                // stages reset and retitle this same dialog.
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setTitle(R.string.check_update);
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(false);
                progressDialog.setProgress(0);
                progressDialog.setMax(100);
                progressDialog.show();

                // Swaps this fragment in as the thumbnail's listener so the refresh below reports
                // to onLoaded; the old listener is kept to be restored there.
                pendingListener = thumbnail.getListener();
                thumbnail.setListener(SpeakPlayerFragment.this);

                // Lets BatchDownloader drive this dialog's progress during the refresh.
                BatchDownloader.getInstance().progressDialog = SpeakPlayerFragment.this.progressDialog;

                thumbnail.refreshStories("speak");

                HttpHelper.logActivity("video", thumbnail.remoteId);
            }
        };

        task.execute(videoId);
    }

    /**
     * Second stage of loadVideo, reached after the thumbnail refresh. It puts the thumbnail's own
     * listener back before anything else so later events go to it. It copies the loaded story into
     * the project storage, and when a story exists it sets project.path to the story's "speak"
     * location. It then reuses the progress dialog for a FileSyncManager download into the storage
     * folder, keyed by folderId, and shows playback once the download calls back.
     */
    @Override
    public void onLoaded(StoryThumbnail item) {
        item.setListener(pendingListener);
        pendingListener = null;

        Project storage = project.storage;
        storage.story = item.story;

        // With a null story only a log line is written and project.path keeps its earlier value;
        // the download below still runs.
        if (storage != null) {
            if (storage.story == null) {
                Log.d("ASS", "Story null!");

            } else {
                Log.d("ASS", "My story = " + storage.story.title);
                Story story = storage.story;
                project.path = StorageUtils.resolveStoragePath(
                        story.resolvePath("speak"));
            }
        }

        progressDialog.setProgress(0);
        progressDialog.setTitle(R.string.download_project);

        FileSyncManager syncManager = new FileSyncManager(getActivity(),
                StorageUtils.resolveStoragePath(storage.path),
                storage.folderId);
        syncManager.callback = new FileSyncManager.SyncCallback() {
            @Override
            public void onDownloaded(ArrayList<String> paths) {
                // The shared dialog is dismissed and nulled here, so it only lives from
                // onStoryReady to the end of the download.
                progressDialog.dismiss();
                progressDialog = null;

                showPlayback();
            }
        };
        syncManager.progressDialog = progressDialog;
        syncManager.startDownload();
    }

    /**
     * Shows the overlay and loads about:blank first so the previous panel's page does not remain
     * while the new one loads.
     */
    void loadOverlay(String url) {
        overlayLayout.setVisibility(View.VISIBLE);
        overlayWebView.loadUrl("about:blank");

        WebSettings s = overlayWebView.getSettings();
        s.setJavaScriptEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);

        // The auth headers go with this first request; links followed inside the overlay go
        // through shouldOverrideUrlLoading, which reloads without them.
        overlayWebView.loadUrl(url, UserSession.authHeaders());
    }

    /**
     * Left empty, so calls to pause here have no effect on the player.
     */
    @Override
    public void pause() {
        // Do nothing
    }

    /**
     * Back closes an open overlay and reports the press as handled; with no overlay it returns
     * false so the host handles back as usual.
     */
    @Override
    public boolean handleBackPress() {
        if (overlayLayout.getVisibility() == View.VISIBLE) {
            overlayLayout.setVisibility(View.GONE);
            return true;
        }

        return false;
    }

    void loadMembers() {
        Log.d("ASS", "Load members");

        // Posted to the casting view so its width is measured before the avatar sizes are computed
        // from it.
        castingView.post(new Runnable() {
            @Override
            public void run() {
                // Removing old children first keeps repeated starts from stacking duplicate
                // avatars.
                castingView.removeAllViews();
                for (String memberTag : video.tags) {
                    ImageView imageView = new ImageView(getActivity());
                    imageView.setImageResource(R.drawable.default_photo);
                    castingView.addView(imageView);
                    // The layout params are read after addView, which gives the child LinearLayout
                    // params to edit.
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)imageView.getLayoutParams();
                    // Each avatar is a square half the casting view's width with a top margin of
                    // an eighth of that: a 400-pixel wide view gives 200 by 200 avatars 25 pixels
                    // apart.
                    layoutParams.width = castingView.getWidth() * 2 / 4;
                    layoutParams.height = layoutParams.width;
                    layoutParams.topMargin = layoutParams.width / 8;

                    // Avatars keep the default photo unless a portfolio entry has a title equal to
                    // the member tag.
                    PortfolioEntry entry = UserSession.getInstance().findByTitle(memberTag);
                    if (entry != null) {
                        entry.bindImage(imageView);
                    }

                    TextView textView = new FontedTextView(getActivity());
                    textView.setTextColor(Color.WHITE);
                    textView.setTextSize(15f);
                    castingView.addView(textView);
                    layoutParams = (LinearLayout.LayoutParams)textView.getLayoutParams();
                    layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    textView.setText(memberTag);
                }
            }
        });
    }

    /**
     * Final stage of loadVideo: loads the downloaded project, turns its segments into scenes and,
     * if any exist, shows the first one at rest with the stopped overlay.
     */
    void showPlayback() {
        Log.d("ASS", "Downloaded at = " + project.path);

        project.load();
        rebuildScenes();

        if (scenes.size() > 0) {
            // Posted to the scene view so the first scene is laid out into a measured frame; an
            // empty scene list shows nothing.
            sceneView.post(new Runnable() {
                @Override
                public void run() {
                    showFirstScene();
                    stoppedView.setVisibility(View.VISIBLE);
                    pausedView.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    void likeVideo() {
        // A like cannot be undone from here: once the button is selected, further taps send
        // nothing.
        if (likeButton.isSelected())
            return;

        AsyncTask<Integer, Object, String> task = new AsyncTask<Integer, Object, String>() {
            @Override
            protected String doInBackground(Integer... params) {
                String url = PathUtils.resolvePath(StorageUtils.serverUrl, "api/v3/videos/" + params[0] + "/like");
                // Posts an empty form; the response carries the new total, which is shown just as
                // in loadVideoInfo.
                return HttpHelper.postForm(url, new Hashtable<String, String>(), UserSession.authHeaders());
            }

            @Override
            protected void onPostExecute(String json) {
                try {
                    JSONObject jobj = new JSONObject(json);
                    int likes = jobj.optInt("likes_count");
                    likeLabel.setText(getString(likes > 1 ? R.string.n_loves : R.string.n_love, likes));
                    likeButton.setSelected(true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        task.execute(video.activityId);
    }

    void deleteVideo() {
        AsyncTask<Integer, Object, String> task = new AsyncTask<Integer, Object, String>() {
            @Override
            protected String doInBackground(Integer... params) {
                String url = PathUtils.resolvePath(StorageUtils.serverUrl, "api/v3/videos/" + params[0] + "/delete");
                return HttpHelper.postForm(url, new Hashtable<String, String>(), UserSession.authHeaders());
            }

            @Override
            protected void onPostExecute(String json) {
                try {
                    JSONObject jobj = new JSONObject(json);
                    AlertDialog.Builder builder;
                    // Only status "ok" counts as success; its dialog's OK runs the activity's back
                    // handling to leave the player, and any other status shows the server's detail
                    // text.
                    if (jobj.optString("status").equals("ok")) {
                        builder = new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.success)
                                .setMessage("Video removed successfully.")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getActivity().onBackPressed();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert);
                    } else {
                        builder = new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.error)
                                .setMessage(jobj.optString("detail"))
                                .setPositiveButton(android.R.string.ok, null)
                                .setIcon(android.R.drawable.ic_dialog_alert);
                    }

                    builder.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        task.execute(video.activityId);
    }

    public SpeakPlayerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Nulls the inherited project so the first scene rebuild finds nothing, since the project is
     * only created later by loadVideo.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        project = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_player, container, false);

        castingView = (LinearLayout)view.findViewById(R.id.player_view_casting);
        // These inherited fields are bound to this layout's views so the scene code in
        // SpeakPreviewFragment drives this player.
        sceneView = (FrameLayout)view.findViewById(R.id.player_view_scene);
        pausedView = view.findViewById(R.id.player_view_paused);
        stoppedView = view.findViewById(R.id.player_view_stopped);

        setupGestures(view.findViewById(R.id.player_view_input));

        commentWebView = (WebView)view.findViewById(R.id.player_webview_comment);

        dateLabel = (TextView)view.findViewById(R.id.player_label_date);
        deleteButton = view.findViewById(R.id.player_button_delete);
        // Deleting asks for confirmation first; only the yes button sends the request.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.confirmation)
                        .setMessage("Remove this video?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteVideo();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .setIcon(android.R.drawable.ic_dialog_alert);
                builder.show();
            }
        });

        likeLabel = (TextView)view.findViewById(R.id.player_label_like);

        likeButton = (ImageButton)view.findViewById(R.id.player_button_like);
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                likeVideo();
            }
        });

        ImageButton assessButton = (ImageButton)view.findViewById(R.id.player_button_assess);
        assessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadOverlay(PathUtils.resolvePath(StorageUtils.serverUrl,
                        "videos/" + video.activityId + "/assess"));
            }
        });

        shareButton = (ImageButton)view.findViewById(R.id.player_button_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadOverlay(PathUtils.resolvePath(StorageUtils.serverUrl,
                        "videos/" + video.activityId + "/share"));
            }
        });

        rewardButton = (ImageButton)view.findViewById(R.id.player_button_reward);
        rewardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadOverlay(PathUtils.resolvePath(StorageUtils.serverUrl,
                        "videos/" + video.activityId + "/reward"));
            }
        });

        overlayLayout = view.findViewById(R.id.player_layout_overlay);
        overlayWebView = (WebView)view.findViewById(R.id.player_webview_overlay);
        // Links clicked inside the overlay are reloaded in the same view, and a page whose last
        // path segment is "close" reloads the comment view and hides the overlay.
        overlayWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                String fileName = PathUtils.fileName(url);
                if (fileName.equals("close")) {
                    commentWebView.reload();
                    overlayLayout.setVisibility(View.GONE);
                }
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        // super.onStart rebuilds scenes from the inherited project, which is null on the first
        // start, so nothing plays until showPlayback runs.
        super.onStart();

        // For a user who is not a teacher, the share and reward buttons are hidden through their
        // parent containers.
        if (!UserSession.getInstance().current.isTeacher()) {
            ((ViewGroup)shareButton.getParent()).setVisibility(View.GONE);
            ((ViewGroup)rewardButton.getParent()).setVisibility(View.GONE);
        }

        // The video info, member avatars and video download start independently; only loadVideo
        // leads to playback.
        loadVideoInfo();
        loadMembers();
        loadVideo(video.score);

        Log.d("ASS", "Load webview: " + PathUtils.resolvePath(StorageUtils.serverUrl,
                "videos/" + video.activityId + "/comment"));
        WebSettings s = commentWebView.getSettings();
        s.setJavaScriptEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        // The comment page loads with the session's auth headers on each start, and the overlay's
        // close handling reloads it.
        commentWebView.loadUrl(PathUtils.resolvePath(StorageUtils.serverUrl,
                "videos/" + video.activityId + "/comment"), UserSession.authHeaders());
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
