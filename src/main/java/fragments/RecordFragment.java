/*
 * Shows a project's scenes as a strip of thumbnails, plays the selected scene, and records a
 * webcam take for scene-player scenes, then saves, uploads or refreshes the project's files.
 * onStart rebuilds the scene list, starts the camera and posts thumbnail building, which selects
 * the first scene. The thumbnails, previews, downloadedMarks and downloadIcons lists are filled in
 * the same order as scenes, so one index addresses all five. Button handlers move the controls
 * between ready, playing and recording states, and the scene and recorder callbacks put them back
 * to ready on the UI thread. For remote projects a background check repeats every 30 seconds and
 * flags scenes whose movie must be downloaded before that scene can be selected.
 */
package fragments;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ETLlearning.ETLPlays.R;
import com.beltato.moooplus.FontedTextView;
import com.beltato.moooplus.HttpHelper;
import com.beltato.moooplus.MainActivity;
import com.beltato.moooplus.MarkupTextView;
import com.beltato.moooplus.PathUtils;
import com.beltato.moooplus.Quad;
import com.beltato.moooplus.StorageUtils;
import com.beltato.moooplus.Thumbnail;
import com.beltato.moooplus.UserSession;

import app.animation.SceneAnimation;
import app.animation.ScenePlayer;
import app.animation.VideoScene;
import app.sync.FileSyncManager;
import app.video.VideoRecorderView;
import portfolio.PortfolioEntry;
import project.Project;
import project.ProjectManager;
import project.RemoteProject;
import project.RemoteProjects;
import scene.CharacterParser;
import scene.MediaRef;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

public class RecordFragment extends Fragment implements SceneAnimation.AnimationListener, CountdownFragment.CountdownListener, BackPressHandler, VideoRecorderView.RecordingListener  {
	/**
	 * Loaded in onCreate from ProjectManager, and replaced by the migrated project once an offline
	 * project has been uploaded.
	 */
	private Project project;
	
	/**
	 * Ordered list of playable scenes rebuilt by reloadScenes; index i here matches index i in the
	 * four view lists after buildThumbnails.
	 */
	ArrayList<SceneAnimation> scenes;
	/**
	 * Null until the first thumbnail selection, and set back to null in onStop.
	 */
	SceneAnimation currentScene;
	/**
	 * Clickable thumbnail images, one per scene; a click is mapped back to a scene through
	 * indexOf.
	 */
	ArrayList<ImageView> thumbnails;
	/**
	 * Full-size images that stay hidden until playSceneIntro slides one of them in.
	 */
	ArrayList<ImageView> previews;
	
	// UI elements
	FrameLayout sceneFrame;
	VideoRecorderView webcam;
	RelativeLayout sceneContainer;
	View rightMenu;
	View chineseView;
	
	FontedTextView sceneTitle;
	ImageView webcamPreview;
	MarkupTextView overlay;
	
	ImageButton recordButton;
	ImageButton stopRecordButton;
	ImageButton playButton;
	ImageButton stopPlayButton;
	ImageButton previewButton;
	
	TextView recordingText;
	TextView playingText;
	
	/**
	 * Check marks for scenes with a recorded movie; non-player scenes get detached placeholder
	 * views so the indexes stay aligned.
	 */
	ArrayList<ImageView> downloadedMarks;
	ArrayList<ImageView> downloadIcons;

	/**
	 * Work deferred until the current recording is saved; run once and cleared in
	 * onRecordingSaved.
	 */
	Runnable pendingAction;
	
	/**
	 * Either null or one of the codes tried in onCreateView, and passed to playSound for the
	 * second listen button.
	 */
	String selectedLanguage = null;
	/**
	 * Shared by the download, upload and save flows; each one dismisses any earlier dialog before
	 * it creates its own.
	 */
	ProgressDialog progressDialog;
	
	/**
	 * Weak so the fragment does not keep the activity alive; set in onAttach and cleared in
	 * onDetach.
	 */
	private WeakReference<RecordHost> hostRef;
	/**
	 * The latest update check in the 30-second polling chain; onStart and onStop cancel it to
	 * break the chain.
	 */
	private SyncCheckTask syncTask;
	
	
	/**
	 * When a record is released after recording a scene
	 * Update all the buttons to the ready state
	 */
	@Override
	public void onRecordingSaved() {
		// Hops to the UI thread because the button changes below must run there.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run(){
				// Mark the current scene as finished recording
				int index = scenes.indexOf(currentScene);
				// indexOf gives -1 when currentScene is null or belongs to an earlier scenes list,
				// so the bounds check skips the mark in that case.
				if (index >= 0 && index < downloadedMarks.size())
					downloadedMarks.get(index).setVisibility(View.VISIBLE);
				playButton.setVisibility(View.VISIBLE);
				// The cast relies on recording being started only for a ScenePlayer, which
				// onRecordClicked checks.
				playButton.setEnabled(((ScenePlayer)currentScene).hasMovie());
				stopPlayButton.setVisibility(View.INVISIBLE);
				recordButton.setEnabled(true);
				recordButton.setVisibility(View.VISIBLE);
				stopRecordButton.setVisibility(View.INVISIBLE);
				previewButton.setEnabled(true);
				// The status labels copy the visibility of their stop buttons, so the labels show
				// only while recording or playing.
				recordingText.setVisibility(stopRecordButton.getVisibility());
				playingText.setVisibility(stopPlayButton.getVisibility());
				// Runs after the buttons are reset, so a save deferred by onSaveClicked starts
				// from the ready state.
				if (pendingAction != null) {
					pendingAction.run();
					pendingAction = null;
				}
			}
		});

	}


	/**
	 * Frames whose source is the webcam are dropped while capture is off, and every frame is
	 * dropped when the current scene is not a ScenePlayer.
	 */
	@Override
	public void draw(final Bitmap frame, float time, final Quad faceBox, final Bitmap image, final Object source) {
		final VideoRecorderView w = webcam;
		if (source == w && !w.capturing)
			return;
		if (!(currentScene instanceof ScenePlayer))
			return;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
			try {
					// Webcam frames clear the small preview and frames from any other source are
					// shown in it; in both cases the image, time and face box go to the scene.
					if (source == webcam)
						webcamPreview.setImageBitmap(null);
					else
						webcamPreview.setImageBitmap(frame);
					((ScenePlayer) currentScene).showFrame(image, time, faceBox);
				} catch (Exception ex) {
					// The exception is printed and swallowed, so a bad frame does not escape the
					// UI-thread runnable.
					ex.printStackTrace();
				}
			}
		});
	}

	/**
	 * When a thumbnail is touched, select is as the main screen
	 * @param view the touched thumbnail
	 */
	void onThumbnailClicked(View view) {
		// Selection is locked while a take is being recorded.
		if (webcam != null && webcam.recording)
			return;
		// Only views from the thumbnails list are accepted, because the index found here also
		// addresses scenes and the other view lists.
		if (!thumbnails.contains(view))
			return;
		final int index = thumbnails.indexOf(view);
		Log.d("Record","Selected at index " + index);

		// A scene flagged for download starts the download instead; onVideosDownloaded calls this
		// method again once its files arrive.
		if (startSceneDownload(index))
			return;

		// Fade the other thumbnails
		if (scenes.get(index) instanceof ScenePlayer) {
			// The chosen thumbnail stays opaque and the others are dimmed to 0.25.
			for (View t : thumbnails)
				t.setAlpha(t == view ? 1.0f : 0.25f);
			// Slide in used images
			view.postDelayed(new Runnable() {
				@Override
				public void run() {
					playSceneIntro(index);
				}
			}, 500);
		} else for (View t : thumbnails)
			t.setAlpha(t == view ? 1.0f : 0.25f);

		// Clicking the scene that is already current keeps the fade and intro but neither
		// re-attaches it nor restarts playback.
		if (currentScene == scenes.get(index))
			return;

		// The old scene is disposed, and onFinished stops the music and resets the buttons before
		// the new scene is attached.
		if (currentScene != null) {
			currentScene.dispose();
			onFinished(currentScene);
		}
		currentScene = scenes.get(index);
		currentScene.attach(sceneFrame);
		if (currentScene instanceof ScenePlayer) {
			// The overlay gets weak references to the project and to the scene's parser, then
			// shows the scene title.
			overlay.ownerRef = new WeakReference<>(project);
			overlay.listenerRef = new WeakReference<>(((ScenePlayer) currentScene).scene);
			overlay.setText(((ScenePlayer) currentScene).scene.title);
			if (webcam != null)
				webcam.setColorKey(((ScenePlayer) currentScene).scene.tint);
			playButton.setEnabled(((ScenePlayer) currentScene).hasMovie());
			playButton.setVisibility(View.VISIBLE);
			stopPlayButton.setVisibility(View.INVISIBLE);
			recordButton.setEnabled(true);
			stopRecordButton.setVisibility(View.INVISIBLE);
			previewButton.setEnabled(true);
			recordingText.setVisibility(stopRecordButton.getVisibility());
			playingText.setVisibility(stopPlayButton.getVisibility());

			// A player scene with no recorded movie stays in the ready state, while a video scene
			// always goes on to playback.
			if (!((ScenePlayer) currentScene).hasMovie())
				return;
		} else
			overlay.setText("");

		startPlayback();
	}

		
	/**
	 * When a scene has finished playing, update all the buttons to the ready state
	 */
	@Override
	public void onFinished(SceneAnimation finishedScene) {
		// Stop the music
		SceneAnimation.playMusic(null, false);
		// Once the fragment is detached the music is still stopped, but the buttons are not
		// updated and capture is not turned back on.
		final Activity activity = getActivity();
		if (activity == null)
			return;
		activity.runOnUiThread (new Runnable() {
			   public void run() {
				   playButton.setVisibility(View.VISIBLE);
				   // Play is enabled only if a player scene has a movie; other scenes can always
				   // be played.
				   if (currentScene instanceof ScenePlayer)
				   	playButton.setEnabled(((ScenePlayer)currentScene).hasMovie());
				   else
				   	playButton.setEnabled(true);
				   stopPlayButton.setVisibility(View.INVISIBLE);
				   // Only player scenes can be recorded, so record is enabled for them alone.
				   recordButton.setEnabled(currentScene instanceof ScenePlayer);
				   recordButton.setVisibility(View.VISIBLE);
				   stopRecordButton.setVisibility(View.INVISIBLE);
				   previewButton.setEnabled(true);
				   recordingText.setVisibility(stopRecordButton.getVisibility());
				   playingText.setVisibility(stopPlayButton.getVisibility());
			   }
			  });

		// Turns webcam capture back on after startPlayback switched it off, so draw accepts webcam
		// frames again.
		if (webcam != null)
			webcam.capturing = true;	// Enable webcam preview

	}

	/**
	 * sceneFiles holds resolved storage paths. The first player scene whose resolved moviePath is
	 * in the list gets its check shown and its download icon hidden, and is then selected; its
	 * icon is now GONE, so startSceneDownload lets that selection through. The break stops after
	 * one scene.
	 */
	void onVideosDownloaded(ArrayList<String> sceneFiles) {
		Log.d("ASS", "VideoDownloaded: " + sceneFiles.toString());
		for (int i = 0; i < scenes.size(); i++)
			if (scenes.get(i) instanceof ScenePlayer) {
				ScenePlayer s = (ScenePlayer)scenes.get(i);
				if (sceneFiles.contains(StorageUtils.resolveStoragePath(s.moviePath))) {
					downloadedMarks.get(i).setVisibility(View.VISIBLE);
					downloadIcons.get(i).setVisibility(View.GONE);

					onThumbnailClicked(thumbnails.get(i));
					break;
				}
		}
	}

	/**
	 * Returns true, after starting a download, only when the scene's download icon is visible and
	 * the scene is a ScenePlayer; otherwise it does nothing and returns false.
	 */
	boolean startSceneDownload(final int index) {
		if (downloadIcons.get(index).getVisibility() == View.VISIBLE && scenes.get(index) instanceof ScenePlayer) {
			final ScenePlayer s = (ScenePlayer)scenes.get(index);
			if (progressDialog != null)
				progressDialog.dismiss();
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle("Updating this page. Please wait...");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
			progressDialog.setProgress(0);
			progressDialog.setMax(100);
			progressDialog.show();
			// The include filters limit the download to three names: the movie file, the faces
			// file, and the faces file name passed through stripExtension with .xml added.
			String movieFile = PathUtils.fileName(s.moviePath);
			String facesFile = PathUtils.fileName(s.facesPath);
			String textFile = PathUtils.stripExtension(facesFile) + ".xml";

			FileSyncManager sync = new FileSyncManager(getActivity(), StorageUtils.resolveStoragePath(project.path), project.folderId);
			// The callback dismisses and clears the shared dialog before it hands the downloaded
			// paths to onVideosDownloaded.
			sync.callback = new FileSyncManager.SyncCallback() {
				public void onDownloaded(ArrayList<String> sceneFiles) {
					progressDialog.dismiss();
					progressDialog = null;
					onVideosDownloaded(sceneFiles);
				}
			};
			sync.progressDialog = progressDialog;
			sync.includeFilters = new String[]{movieFile, facesFile, textFile};
			sync.startDownload();
			return true;
		}
		return false;
	}
	
	/**
	 * Overrides a callback with an empty body.
	 */
	@Override
	public void pause() {
	}
		
	/**
	 * Slides in the first character's picture of a scene and fades in its title
	 */
	void playSceneIntro(final int index) {
		// Fill in appropriate scene
		final ImageView preview = previews.get(index);
		// A visible preview means its slide-in or slide-out is still running, so a second request
		// is ignored.
		if (preview.getVisibility() == View.VISIBLE)
			return;	// In middle of animation
		
		// Cancels any animation left on this preview before it is reused.
		preview.animate().cancel();
		CharacterParser scene = ((ScenePlayer)scenes.get(index)).scene;
		// Image choice for the first item when it has a title: the casting photo if that file
		// exists, otherwise the portfolio avatar matched by subtitle, otherwise no image.
		if (scene.items.size() > 0) {
			Thumbnail t = scene.items.get(0);
			if (t.title != null) {
				// Show custom image if any
				String castingPhotoPath = project.castingPhotoPath(t);
				if (StorageUtils.fileExists(castingPhotoPath)) {
					Bitmap myBitmap = BitmapFactory.decodeFile(StorageUtils.resolveStoragePath(castingPhotoPath));
					preview.setImageBitmap(myBitmap);
				} else
				// Show default avatar based on character name
				if (t.subtitle != null) {
					PortfolioEntry entry = UserSession.getInstance().findByName(t.subtitle);
					if (entry != null)
						entry.bindImage(preview);
				} else
					preview.setImageBitmap(null);
			}
		}
		
		// Hides every preview so that only the chosen one is shown.
		for (View p : previews)
			p.setVisibility(View.GONE);
		
		// delta is the thumbnail container's width. The preview starts one full width to the left,
		// slides in over 500 ms, holds for 5 s, then slides out.
		final int delta = ((View)preview.getParent()).getWidth();
		preview.setVisibility(View.VISIBLE);
		preview.setTranslationX(-delta);
		preview.animate().translationXBy(delta).setDuration(500).setStartDelay(0).setInterpolator(new DecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationCancel(Animator animation) {}
			@Override
			public void onAnimationEnd(Animator animation) {
				preview.animate().translationXBy(-delta).setDuration(500).setStartDelay(5000).setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationCancel(Animator animation) {}
					@Override
					public void onAnimationEnd(Animator animation) {
						// After the slide-out the preview is hidden and its bitmap released.
						preview.setVisibility(View.GONE);
						preview.setImageBitmap(null);
					}
					@Override
					public void onAnimationRepeat(Animator animation) {}
					@Override
					public void onAnimationStart(Animator animation) {}
				});
			}
			@Override
			public void onAnimationRepeat(Animator animation) {}
			@Override
			public void onAnimationStart(Animator animation) {}
		});
		
		// The title animation runs only when the first item has a title.
		Thumbnail intro = scene.items.size() > 0 ? scene.items.get(0) : null;
		if (intro != null && intro.title != null) {
			// Produces scene transition animation
			int h = Resources.getSystem().getDisplayMetrics().heightPixels;
			h = 150 * h / 800;
			int titleHeight = h / 4;
			
			// Set title position
			RelativeLayout.LayoutParams tlp = (RelativeLayout.LayoutParams) sceneTitle.getLayoutParams();
			// Places the title over the bottom of thumbnail index. For index 0 and h = 300, the
			// margin is 300 + 6 - 75 - 8 = 223, while thumbnail 0 spans 3 to 303, so the title
			// spans 223 to 298.
			tlp.topMargin = h * (1 + index) + 6 * (1+index) - titleHeight - 3 - 5;
			sceneTitle.animate().cancel();
			sceneTitle.setText(intro.title);
			sceneTitle.setAlpha(0.0f);
			sceneTitle.setVisibility(View.VISIBLE);
			// The title starts half its height higher and transparent, then slides and fades in
			// over 1 s after 1 s, stays 2 s, fades out over 1 s and is hidden.
			sceneTitle.setTranslationY(-titleHeight / 2.0f);
			
			sceneTitle.animate().translationY(0).alpha(1.0f).setDuration(1000).setStartDelay(1000).setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationCancel(Animator animation) {}
				@Override
				public void onAnimationEnd(Animator animation) {
					sceneTitle.animate().alpha(0.0f).setDuration(1000).setStartDelay(2000).setListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationCancel(Animator animation) {}
						@Override
						public void onAnimationEnd(Animator animation) {
							sceneTitle.setVisibility(View.GONE);
						}
						@Override
						public void onAnimationRepeat(Animator animation) {}
						@Override
						public void onAnimationStart(Animator animation) {}
					});
				}
				@Override
				public void onAnimationRepeat(Animator animation) {}
				@Override
				public void onAnimationStart(Animator animation) {}
			});
		}
	}
		
	/**
	 * The argument is not used; the current project goes to the host only while one is attached.
	 */
	void notifyHost(ArrayList<String> sceneFile) {
		if (hostRef != null && hostRef.get() != null)
			hostRef.get().onPreviewRequested(project);
	}
	
	@Override
	public boolean handleBackPress() {
		// A visible translation view is closed and the press is consumed; otherwise any recording
		// is stopped, the scene is halted and false is returned.
		if (chineseView.getVisibility() == View.VISIBLE) {
			overlay.hideChineseView();
			return true;
		}
		if (webcam != null && webcam.recording)
			webcam.stopRecording();
		if (currentScene != null)
			currentScene.halt();
		return false;
	}
	
	void reloadScenes() {
		// Empties the previous list before a new one replaces it.
		if (scenes != null)
			scenes.clear();
		scenes = new ArrayList<SceneAnimation>();
		// Load the introductory scenes
		int n = 0;
		// One ScenePlayer per story scene, labeled "1", "2" and so on, with its movie and script
		// paths taken from the project.
		for (CharacterParser s : project.story.scenes) {
			ScenePlayer p = new ScenePlayer(s, false);
			p.moviePath = project.videoPath(s);
			p.facesPath = project.scriptPath(s);
			n++;
			p.label = "" + n;
			scenes.add(p);
		}
		// Also add video/slideshows
		int nshow = 0;
		// Each cutscene is inserted right after its owner scene, with nshow counting cutscenes
		// already inserted. For scenes A, B, C with one cutscene owned by B and then one owned by
		// C, the first goes to 2 + 0 and the second to 3 + 1, giving A, B, V1, C, V2.
		for (int i = 0; i < project.story.cutscenes.size(); i++) {
			MediaRef m = project.story.cutscenes.get(i);
			String mediaPath = project.story.resolvePath(m.path);
			VideoScene v = new VideoScene(StorageUtils.resolveStoragePath(mediaPath));
			v.label = m.name;
			int pos = project.story.scenes.indexOf(m.owner) + 1;
			scenes.add(pos + nshow++, v);
		}
		// Scenes report to this fragment through a weak reference.
		for (SceneAnimation s : scenes)
			s.listener = new WeakReference<SceneAnimation.AnimationListener>(this);
	}
	
	/**
	 * Uses the system display metrics, not this view's own size.
	 */
	boolean isPortrait() {
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		return (dm.widthPixels < dm.heightPixels);
	}
	
	void buildThumbnails() {
		// Create thumbnails as per scene descriptions
		if (thumbnails == null) {
			thumbnails = new ArrayList<ImageView>();	// ImageView
			previews = new ArrayList<ImageView>();		// Full screen preview for character intro
		} else {
			for (View v : thumbnails)
				sceneContainer.removeView(v);
			thumbnails.clear();
			previews.clear();
		}
		// The mark and icon lists are created anew on each build.
		downloadedMarks = new ArrayList<ImageView>();
		downloadIcons = new ArrayList<ImageView>();
		
		int n = 0;
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		for (SceneAnimation s : scenes) {
			RelativeLayout p = new RelativeLayout(getActivity());
			p.setBackgroundColor(Color.DKGRAY);
			sceneContainer.addView(p);
			// Portrait puts the thumbnails in a row. A container 306 pixels high gives height 300,
			// width 400 and a left margin of (400 + 2) * n + 2, which is 404 for n = 1. This needs
			// the container to be laid out already, which the post in onStart ensures.
			if (isPortrait()) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) p.getLayoutParams();
				lp.height = sceneContainer.getHeight() - 3*2;
				lp.width = lp.height * 4 / 3;
				lp.leftMargin = (lp.width + 2) * n + 2;
				lp.rightMargin = 2;
				lp.topMargin = 3;
				lp.bottomMargin = 3;
			} else {
				// Landscape puts the thumbnails in a column, each 150 * heightPixels / 800 high at
				// top margin (height + 6) * n + 3.
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) p.getLayoutParams();
				lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
				lp.height = 150 * dm.heightPixels / 800;
				lp.topMargin = (lp.height + 6) * n + 3;
				lp.bottomMargin = 3;
				lp.rightMargin = 2;
			}
			ImageView t = new ImageView(getActivity());
			t.setBackgroundColor(0xFF404040);
			t.setImageBitmap(s.getBitmap());
			t.setScaleType(ImageView.ScaleType.FIT_CENTER);
			p.addView(t);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) t.getLayoutParams();
			lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;			
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			
			// Preview
			ImageView preview = new ImageView(getActivity());
			preview.setImageBitmap(s.getBitmap());
			preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
			p.addView(preview);
			preview.setVisibility(View.GONE);
			RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) preview.getLayoutParams();
			lp3.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			lp3.height = RelativeLayout.LayoutParams.MATCH_PARENT;			
			lp3.addRule(RelativeLayout.CENTER_HORIZONTAL);
			previews.add(preview);
			
			// Only player scenes get a number label, a check mark (shown when a movie exists) and
			// a download icon (kept hidden until SyncCheckTask flags the scene).
			if (s instanceof ScenePlayer) {
				FontedTextView text = new FontedTextView(getActivity());
				text.setTextColor(Color.WHITE);
				text.setText(s.label);
				text.setTextSize(25.0f);
				text.setTypeface(null, Typeface.BOLD);
				text.setGravity(Gravity.CENTER);
				p.addView(text);
				RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) text.getLayoutParams();
				lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				lp2.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
				lp2.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
				lp2.bottomMargin = 2;
				lp2.leftMargin = 2;
				
				ImageView downloadedMark = new ImageView(getActivity());
				downloadedMark.setImageResource(R.drawable.check);
				p.addView(downloadedMark);
				RelativeLayout.LayoutParams markParams = (RelativeLayout.LayoutParams) downloadedMark.getLayoutParams();
				markParams.width = 21;
				markParams.height = 19;
				markParams.rightMargin = 10;
				markParams.bottomMargin = 10;
				markParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				markParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				downloadedMark.setVisibility(((ScenePlayer)s).hasMovie() ? View.VISIBLE : View.INVISIBLE);
				downloadedMarks.add(downloadedMark);

				ImageView downloadIcon = new ImageView(getActivity());
				downloadIcon.setImageResource(R.drawable.download);
				p.addView(downloadIcon);
				RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams) downloadIcon.getLayoutParams();
				iconParams.width = 21;
				iconParams.height = 19;
				iconParams.rightMargin = 10;
				iconParams.bottomMargin = 10;
				iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				iconParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				downloadIcon.setVisibility(View.GONE);
				downloadIcons.add(downloadIcon);
			} else {
				// Placeholder views that are never added to the layout keep the mark and icon
				// lists the same length as scenes.
				downloadedMarks.add(new ImageView(getActivity()));
				downloadIcons.add(new ImageView(getActivity()));
			}

			// Each thumbnail is added in scene order, so its index in the list matches its scene.
			thumbnails.add(t);
			t.setClickable(true);
			t.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onThumbnailClicked(v);
				}
			});
			n++;
		}
		// Replaces any earlier title view, so the container holds only one.
		if (sceneTitle != null)
			sceneContainer.removeView(sceneTitle);
		// Add a text box for intro titles
		sceneTitle = new FontedTextView(getActivity());
		sceneTitle.setTextSize(20.0f);
		sceneTitle.setBackgroundColor(Color.RED);
		sceneTitle.setTextColor(Color.WHITE);
		sceneTitle.setGravity(Gravity.CENTER);
		sceneTitle.setTypeface(null, Typeface.BOLD);
		sceneTitle.setVisibility(View.GONE);
		sceneContainer.addView(sceneTitle);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) sceneTitle.getLayoutParams();
		lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		// Matches titleHeight in playSceneIntro: a 1600-pixel-high display gives 150 * 1600 / 800
		// / 4 = 75.
		lp.height = 150 * dm.heightPixels / 800 / 4;
		lp.leftMargin = 10;
		lp.rightMargin = 10;
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
	}
	
	@Override
	public void onCountdownFinished() {
		// Records to the same video and script paths that reloadScenes gave the scene as moviePath
		// and facesPath; the cast assumes a player scene is current.
		CharacterParser s = ((ScenePlayer)currentScene).scene;
		webcam.startRecording(StorageUtils.resolveStoragePath(project.videoPath(s)), StorageUtils.resolveStoragePath(project.scriptPath(s)));
	}
	
	void onRecordClicked() {
		// Needs a webcam, no recording in progress, and a player scene.
		if (webcam == null)
			return;
		if (webcam.recording)
			return;	// Already recording
		if (!(currentScene instanceof ScenePlayer))
			return;	// Only scene players can be recorded
		
		Log.d("TAG", "Start record!");
		// Halts playback and turns capture on. The buttons switch to the recording layout, but the
		// recording itself starts only in onCountdownFinished.
		currentScene.halt();
		webcam.capturing = true;
		playButton.setVisibility(View.VISIBLE);
		playButton.setEnabled(false);
		stopPlayButton.setVisibility(View.INVISIBLE);
		recordButton.setVisibility(View.INVISIBLE);
		stopRecordButton.setVisibility(View.VISIBLE);
		previewButton.setEnabled(false);
		recordingText.setVisibility(stopRecordButton.getVisibility());
		playingText.setVisibility(stopPlayButton.getVisibility());
		// The host is told about the reset only while one is attached.
		if (hostRef != null && hostRef.get() != null)
			hostRef.get().onRecordReset();
	}
	
	/**
	 * Disables every control until onRecordingSaved puts the ready state back.
	 */
	void stopRecording() {
		playButton.setVisibility(View.VISIBLE);
		playButton.setEnabled(false);
		stopPlayButton.setVisibility(View.INVISIBLE);
		recordButton.setEnabled(false);
		recordButton.setVisibility(View.VISIBLE);
		stopRecordButton.setVisibility(View.INVISIBLE);
		previewButton.setEnabled(false);
		recordingText.setVisibility(stopRecordButton.getVisibility());
		playingText.setVisibility(stopPlayButton.getVisibility());
		webcam.stopRecording();
	}
	
	/**
	 * Playing layout: stop-play is shown while record and preview are disabled.
	 */
	void startPlayback() {
		Log.d("Record", "Start playback!");
		playButton.setVisibility(View.INVISIBLE);
		stopPlayButton.setVisibility(View.VISIBLE);
		stopPlayButton.setEnabled(true);
		recordButton.setEnabled(false);
		recordButton.setVisibility(View.VISIBLE);
		stopRecordButton.setVisibility(View.INVISIBLE);
		previewButton.setEnabled(false);
		recordingText.setVisibility(stopRecordButton.getVisibility());
		playingText.setVisibility(stopPlayButton.getVisibility());
		// With capture off, draw ignores webcam frames until onFinished turns capture back on.
		webcam.capturing = false;	// Stop webcam
		currentScene.resume();
	}
	
	void stopPlayback() {
		currentScene.halt();
	}
	
	void onListenClicked() {
		// Has no effect unless a player scene is current.
		if (currentScene instanceof ScenePlayer)
			((ScenePlayer)currentScene).playSceneAudio();
	}
	
	void playLocalizedAudio() {
		if (currentScene instanceof ScenePlayer)
			((ScenePlayer)currentScene).playSound(selectedLanguage);
	}

	/**
	 * This is called when the user presses the save button
	 */
	void onSaveClicked() {
		// During a recording, confirmSave is parked in pendingAction and runs from
		// onRecordingSaved after the take is saved; the weak reference keeps that runnable from
		// holding the fragment.
		if (webcam.recording) {
			final WeakReference<RecordFragment> weakThis = new WeakReference<>(this);
			pendingAction = new Runnable() {
				@Override
				public void run() {
					if (weakThis.get() != null)
						weakThis.get().confirmSave();
				}
			};
			stopRecording();
		} else confirmSave();
	}
	
	// Interface
	
	public interface RecordHost {
		/**
		 * Called from notifyHost with the current project.
		 */
		void onPreviewRequested(Project p);
		/**
		 * Called when the record button starts a new take.
		 */
		void onRecordReset();
	}
	
	// Override methods
	
	@Override
	public void onAttach(Activity activity) {
		Log.d("ASS", "Record onAttach");
		super.onAttach(activity);
		// The host reference is set only when the activity implements RecordHost.
		if (activity instanceof RecordHost)
			hostRef = new WeakReference<RecordHost>((RecordHost)activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("ASS", "Record onCreate");
		super.onCreate(savedInstanceState);
		// The project is loaded only when an arguments bundle exists, and newInstance always sets
		// one.
		if (getArguments() != null)
			project = ProjectManager.getCurrentProject();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("ASS", "Record onCreateView");
		final View view = inflater.inflate(R.layout.fragment_record, container, false);

		rightMenu = view.findViewById(R.id.record_view_rightmenu);
		
		sceneContainer = (RelativeLayout) view.findViewById(R.id.record_view_scenepicker);
		sceneFrame = (FrameLayout) view.findViewById(R.id.record_view_scene);
		RelativeLayout r = (RelativeLayout) view.findViewById(R.id.record_view_webcam);
		// The recorder reports frames and saved recordings back to this fragment and fills its
		// container.
		webcam = new VideoRecorderView(getActivity(), this);
		r.addView(webcam);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) webcam.getLayoutParams();
		lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
		webcamPreview = (ImageView) view.findViewById(R.id.record_view_webcam2);
		recordButton = (ImageButton) view.findViewById(R.id.record_button_record);
		stopRecordButton = (ImageButton) view.findViewById(R.id.record_button_stoprecord);
		playButton = (ImageButton) view.findViewById(R.id.record_button_play);
		stopPlayButton = (ImageButton) view.findViewById(R.id.record_button_stopplay);
		previewButton = (ImageButton) view.findViewById(R.id.record_button_preview);
		
		recordingText = (TextView) view.findViewById(R.id.record_text_recording);
		playingText = (TextView) view.findViewById(R.id.record_text_playing);
		
		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRecordClicked();
			}
		});
		stopRecordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopRecording();
			}
		});
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPlayback();
			}
		});
		stopPlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopPlayback();
			}
		});
		previewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateProject();
			}
		});
		
		// Plays the scene's own audio.
		ImageButton listen = (ImageButton) view.findViewById(R.id.record_button_listen);
		listen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onListenClicked();
			}
		});
		
		// Plays the audio for selectedLanguage.
		ImageButton listen2 = (ImageButton) view.findViewById(R.id.record_button_listen2);
		listen2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playLocalizedAudio();
			}
		});

		FrameLayout frame = (FrameLayout) view.findViewById(R.id.record_frame_content);
		// The markup overlay fills the content frame and later shows the selected scene's title.
		overlay = new MarkupTextView(getActivity());
		frame.addView(overlay);
		overlay.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
		overlay.getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;
		
		chineseView = view.findViewById(R.id.record_view_chinese);
		// The translation view starts hidden; handleBackPress closes it when it is open.
		overlay.setChineseView(chineseView);
		chineseView.setVisibility(View.GONE);
		final ImageButton saveButton = (ImageButton) view.findViewById(R.id.record_button_save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSaveClicked();
			}
		});
		// The save button is hidden when the session's current user has no name.
		if (UserSession.getInstance().hasUnnamedCurrent())
			saveButton.setVisibility(View.GONE);
		
		// Pick the first language that has a translated audio track
		selectedLanguage = null;
		// Codes are tried in order, and the first whose samples path with a space and the code
		// appended exists is chosen.
		String[] translations = new String[]{ "ZH", "EN" };
		for (String selected : translations)
			if (StorageUtils.fileExists(project.story.getSamplesDir() + " " + selected)) {
				selectedLanguage = selected;
				break;
			}
		// With no language found the second listen button is hidden; otherwise its icon matches
		// the chosen code.
		if (selectedLanguage == null)
			listen2.setVisibility(View.GONE);
		else
			listen2.setBackgroundResource(selectedLanguage.equals("ZH") ? R.drawable.button_audio_zh : R.drawable.button_audio_en);
		
		// Turning off story audio hides both listen buttons, whatever language was chosen.
		if (!project.story.audioEnabled) {
			listen.setVisibility(View.GONE);
			listen2.setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	public void onDestroy() {
		Log.d("ASS", "Record onDestroy");
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Drops the host so that no later callback reaches a detached activity.
		hostRef = null;
	}

	@Override
	public void onPause() {
		Log.d("ASS", "Record onPause");
		// Turns capture off and stops the camera before the fragment is paused.
		if (webcam != null) {
			webcam.capturing = false;
			webcam.stopCamera();
		}
		super.onPause();
	}

	@Override
	public void onStart() {
		Log.d("ASS", "Record onStart");
		super.onStart();
		// Keeps the fragment instance when the activity is recreated.
		setRetainInstance(true);
		// A MainActivity shows this fragment's right-hand menu panel.
		if (getActivity() instanceof MainActivity)
			((MainActivity)getActivity()).setPanels(null, null, rightMenu);
		// Rebuilds the scene list each time the fragment starts.
		reloadScenes();
		if (webcam != null) {
			webcam.startCamera();
			webcam.capturing = true;
		}

		// Cancels any earlier check so that two polling chains never run at once.
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// Posted so the views are laid out first: buildThumbnails reads the container height in
		// portrait.
		sceneFrame.post(new Runnable() {
			@Override
			public void run() {
				buildThumbnails();
				// Select 1st scene automatically
				if (thumbnails.size() > 0)
					onThumbnailClicked(thumbnails.get(0));
				// Update checks run only for remote projects.
				if (project.isRemote()) {
					syncTask = new SyncCheckTask();
					syncTask.execute(project);
				}
			}
		});
	}

	@Override
	public void onStop() {
		Log.d("ASS", "Record onStop");
		if (webcam != null) {
			webcam.capturing = false;
			webcam.stopCamera();
		}
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		// Clearing the scene means the next start's first selection does not dispose or finish a
		// scene from the previous session.
		currentScene = null;
		super.onStop();
	}
	
	// Async Tasks
	
	void confirmSave() {
		// Offline projects ask before being converted by uploadProject; remote projects go
		// straight to saveProjectToCloud.
		if (!project.isRemote()) {
			new AlertDialog.Builder(getActivity())
		    .setTitle(R.string.warning)
		    .setMessage(R.string.save_project_offline)
		    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) { 
		        	uploadProject();
		        }
		     })
		    .setNegativeButton(R.string.no, null)
		    .setIcon(android.R.drawable.ic_dialog_alert)
		     .show();
		} else
			saveProjectToCloud();
	}
	
	/**
	 * Used to take a plain offline project and upload as an online project
	 */
	void uploadProject() {
		// An indeterminate dialog that cannot be cancelled blocks input while the project is
		// converted.
		if (progressDialog != null)
			progressDialog.dismiss();
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setTitle("Converting project...");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();
		new AsyncTask<Project, Void, Project>() {
			// Runs on the background thread through doInBackground.
			protected Project upload(Project... param) {
				Project p = param[0];
				SimpleDateFormat ft = new SimpleDateFormat ("dd MMM yyyy (HH:mm)");
				ft.setTimeZone(TimeZone.getTimeZone("UTC"));
				// The project name is the session user's name plus the current UTC time in the
				// pattern set on ft.
				String projectName = UserSession.getInstance().current.name + " - " + ft.format(new Date());
				String sceneFilename = project.story.storyId + ".xml";
				RemoteProject r = RemoteProjects.getInstance().createProject(projectName, sceneFilename);
				// A "fail" status from RemoteProjects returns null, which becomes an error dialog
				// with Retry.
				if (RemoteProjects.getInstance().getStatus().equalsIgnoreCase("fail"))
					return null;

				// The migrated project becomes current, replaces the field and sets the base URL
				// before the characters are uploaded, so that upload goes to the new file server.
				Project newProject = ProjectManager.getInstance().migrateProject(RecordFragment.this.project, r);
				ProjectManager.setCurrentProject(newProject);
				project = newProject;
				HttpHelper.setBaseUrl(newProject.fileServer);

				// and sync again
				RemoteProjects.getInstance().uploadCharacters(project);
				return newProject;
			}

			// Runs on the UI thread from onPostExecute.
			protected void onUploadFinished(Project result) {
				Log.d("ASS", "Sync done!");
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				if (result == null)
				new AlertDialog.Builder(RecordFragment.this.getActivity())
						.setTitle(R.string.error)
						.setMessage(RemoteProjects.getInstance().getErrorMessage())
						.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								uploadProject();
							}
						})
						.setNegativeButton("Cancel", null)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.show();
				else reloadScenes();
			}

			@Override
			protected Project doInBackground(Project... param) {
				return upload(param);
			}

			@Override
			protected void onPostExecute(Project result) {
				onUploadFinished(result);
			}
		}.execute(project);
	}
	
	/**
	 * Used to upload the recorded material to the remote server
	 */
	void saveProjectToCloud() {
		// The horizontal dialog is handed to the sync manager and dismissed when the task
		// finishes.
		if (progressDialog != null)
			progressDialog.dismiss();
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setTitle(R.string.saving_cloud);
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);
		progressDialog.setProgress(0);
		progressDialog.setMax(100);
		progressDialog.show();
		new AsyncTask<Project, Void, Void>() {
			// Runs the full sync on the background thread.
			protected Void saveToCloud(Project... param) {
				Project p = param[0];
				Log.d("ASS", "Path = " + p.path);
				Log.d("ASS", "Path = " + p.folderId);
				FileSyncManager sync = new FileSyncManager(getActivity(), StorageUtils.resolveStoragePath(p.path), p.folderId);
				sync.progressDialog = progressDialog;
				sync.runSync();
				return null;
			}

			// Runs on the UI thread once the sync has returned.
			protected void onSaveFinished(Void result) {
				Log.d("ASS", "Sync done!");
				progressDialog.dismiss();
				progressDialog = null;
			}

			@Override
			protected Void doInBackground(Project... param) {
				return saveToCloud(param);
			}

			@Override
			protected void onPostExecute(Void result) {
				onSaveFinished(result);
			}
		}.execute(project);
	}
	
	// Download latest version of all media
	void updateProject() {
		// Remote projects download every file with no include filters and then notify the host;
		// offline projects notify the host at once.
		if (project.isRemote()) {
			if (progressDialog != null)
				progressDialog.dismiss();
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle("Updating this project. Please wait...");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
			progressDialog.setProgress(0);
			progressDialog.setMax(100);
			progressDialog.show();
			FileSyncManager sync = new FileSyncManager(getActivity(), StorageUtils.resolveStoragePath(project.path), project.folderId);
			sync.callback = new FileSyncManager.SyncCallback() {
				@Override
				public void onDownloaded(ArrayList<String> mediaFiles) {
					if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
					}
					notifyHost(mediaFiles);
				}
			};
			sync.progressDialog = progressDialog;
			sync.startDownload();
		} else
			notifyHost(null);
	}

	/**
	 * Plans which .mp4 files need downloading in the background, then flags the affected scenes on
	 * the UI thread and schedules the next check.
	 */
	private class SyncCheckTask extends AsyncTask<Project, Void, Hashtable<String, ArrayList<String>>> {
		/**
		 * Any exception is printed and turned into a null result, so the check is skipped but
		 * polling continues.
		 */
		protected Hashtable<String, ArrayList<String>> checkUpdates(Project... param) {
			try {
				Log.d("ASS", "CheckUpdate!");
				Project p = param[0];
				FileSyncManager sync = new FileSyncManager(getActivity(), StorageUtils.resolveStoragePath(p.path), p.folderId);
				sync.includeFilters = new String[]{"mp4"};
				sync.scanLocalFiles();
				return sync.planDownloads();
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
		}

		/**
		 * Under the "path" key, a scene whose resolved movie path is listed is marked dirty: the
		 * check is hidden and the download icon shown, so its next click downloads instead of
		 * selecting.
		 */
		protected void onUpdatesChecked(Hashtable<String, ArrayList<String>> updates) {
			if (updates != null) {
				Log.d("ASS", "To download: " + updates.toString());
				for (int i = 0; i < scenes.size(); i++) {
					if (!(scenes.get(i) instanceof ScenePlayer)) {
						continue;
					}
					ScenePlayer s = (ScenePlayer) scenes.get(i);
					Log.d("ASS", "Check " + StorageUtils.resolveStoragePath(s.moviePath));
					if (updates.containsKey("path") && updates.get("path").contains(StorageUtils.resolveStoragePath(s.moviePath))) {
						Log.d("ASS", "Scene " + i + " dirty");
						downloadedMarks.get(i).setVisibility(View.GONE);
						downloadIcons.get(i).setVisibility(View.VISIBLE);
					} else {
						Log.d("ASS", "Scene " + i + " not dirty");
						// A scene that is not dirty shows its check only if it has a movie.
						downloadedMarks.get(i).setVisibility(s.hasMovie() ? View.VISIBLE : View.GONE);
						downloadIcons.get(i).setVisibility(View.GONE);
					}
				}
			}
			// Even after a failed check, a new check runs 30000 ms later unless this task was
			// cancelled through syncTask in onStart or onStop.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!SyncCheckTask.this.isCancelled()) {
						syncTask = new SyncCheckTask();
						syncTask.execute(project);
					} else
						Log.d("ASS", "Cancelled!");
				}
			}, 30000);
		}

		@Override
		protected Hashtable<String, ArrayList<String>> doInBackground(Project... param) {
			return checkUpdates(param);
		}

		@Override
		protected void onPostExecute(Hashtable<String, ArrayList<String>> result) {
			onUpdatesChecked(result);
		}
	}

    /**
     * The empty arguments bundle is what makes onCreate load the current project.
     */
    public static RecordFragment newInstance() {
		Log.d("ASS", "Record newInstance");
		RecordFragment fragment = new RecordFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
    }

}
