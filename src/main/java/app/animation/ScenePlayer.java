/*
 * Plays a layered scene over a movie that carries a tracked face, and keeps the face layers lined
 * up with that face. attach builds one full-size view per layer and shows a first frame decoded
 * once from the movie. It can also add a caption bar, and it starts the background music. During
 * playback a VideoReader created by resume or reset calls back into this player, and showFrame
 * maps the face quad through buildTransform into face-mode image layers and face layers. The
 * videoReader field is shared state: it is recreated by a fresh resume or by reset, and cleared
 * when playback finishes or on dispose. A separate MediaPlayer plays one-off audio samples.
 */
package app.animation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ETLlearning.ETLPlays.R;
import com.beltato.moooplus.AffineMatrix;
import com.beltato.moooplus.MainActivity;
import com.beltato.moooplus.MarkupTextView;
import com.beltato.moooplus.Quad;
import com.beltato.moooplus.StorageUtils;

import app.overlay.FaceLayer;
import app.overlay.ImageLayer;
import app.overlay.Layer;
import app.overlay.StampLayer;
import app.video.DrawCallback;
import app.video.VideoReader;
import project.ProjectManager;
import scene.CharacterParser;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScenePlayer extends SceneAnimation implements VideoReader.ReaderListener
{
	/**
	 * Supplies the layers, the clock, the tint and the pivot, offset and scale values used to
	 * place the face.
	 */
	public CharacterParser scene;
	public String moviePath;
	public String facesPath;
	VideoReader videoReader;
	private ViewGroup container;
	/**
	 * Cached movie length in milliseconds; 0 means not yet read or the read failed, so getDuration
	 * tries again.
	 */
	private long durationMs;
	private MediaPlayer audioPlayer;
	private boolean showCaptions;
	/**
	 * Static, so the placeholder is decoded once and shared by every player.
	 */
	private static Bitmap questionMark;
	

	public ScenePlayer(CharacterParser scene, boolean showCaptions)
	{
		this.showCaptions = showCaptions;
		this.scene = scene;
        // Copies the music path and looping flag into the inherited fields that attach later
        // passes to playMusic.
        this.source = this.scene.musicPath();
        this.looping = this.scene.looping;
        Log.d("Scene", "BGM = " + source);
	}
	
	// Maps the face quad onto the scene: moves the pivot to the origin, scales to the target height and offsets it.
	private AffineMatrix buildTransform(Quad orig, float uPivot, float vPivot, float dx, float dy, float finalHeight)
	{
		// The U edge runs from top-left down to bottom-left and the V edge runs from top-left
		// across to top-right.
		float dUx = orig.bottomLeft.x - orig.topLeft.x;
		float dUy = orig.bottomLeft.y - orig.topLeft.y;
		float dVx = orig.topRight.x - orig.topLeft.x;
		float dVy = orig.topRight.y - orig.topLeft.y;
		
		// vSize is the length of the quad's left edge, the height that finalHeight is matched
		// against.
		float vSize = (float)Math.sqrt(Math.pow(dUx, 2) + Math.pow(dUy, 2));
		
		// An undetected or zero-height quad gets a zero-scale matrix, which collapses every mapped
		// point to one spot.
		if(vSize != 0 && orig.detected)
		{

			// Each axis is scaled so that its edge becomes finalHeight long, e.g. finalHeight 200
			// with a left edge of 50 gives scaleY 4.
			float scaleY = finalHeight / vSize;
			float scaleX = finalHeight / (float)Math.sqrt(Math.pow(dVx, 2) + Math.pow(dVy, 2));
			
			// The pivot is given in the quad's own frame: uPivot is a fraction along the top edge
			// and vPivot a fraction along the left edge, so 0.5, 0.5 is the centre.
			float pivotX = orig.topLeft.x + dUx * vPivot + dVx * uPivot;
			float pivotY = orig.topLeft.y + dUy * vPivot + dVy * uPivot;
			
			AffineMatrix result = new AffineMatrix();
			result.setTranslation(-pivotX, -pivotY);
			
			AffineMatrix transform = new AffineMatrix();
			transform.setScale(scaleX, scaleY);
			transform.setTranslation(dx, dy);
			
			result.multiply(transform);
			
			return result;
		}
		else
		{
			AffineMatrix result = new AffineMatrix();
			result.setScale(0, 0);
			return result;
		}
	}

	private boolean playAudio(String path)
    {
		// A sample that is still playing is never interrupted; the call returns false instead.
		if(audioPlayer != null && audioPlayer.isPlaying()) return false;
		
		// A player whose sample has finished is released before a new one is made.
		if(audioPlayer != null)
		{
			audioPlayer.stop();
			audioPlayer.release();
			audioPlayer = null;
		}
		
	    if(!StorageUtils.fileExists(path)) return false;
	    
	    Log.d("SPELL", "Load audio from " + path);
			
		try
		{
			audioPlayer = new MediaPlayer();
			audioPlayer.setDataSource(StorageUtils.resolveStoragePath(path));
			audioPlayer.prepare();
			audioPlayer.start();
		}
		catch(Exception ex)
		{
			// On any setup failure the field is cleared, so the next call starts fresh, and false
			// is returned.
			audioPlayer = null;
			return false;
		}
		return true;
    }
	
	private static Bitmap loadQuestionMark()
	{
		if(questionMark == null)
		{
			// Needs MainActivity.instance to be set when it is first called.
			questionMark = BitmapFactory.decodeResource(MainActivity.instance.getResources(), R.drawable.question_mark);
		}
		return questionMark;
	}
	
	@Override
	public void resume()
	{
		// Without a movie file nothing resumes, not even the music.
		if(!hasMovie()) return;
		
		// A paused reader carries on from its position; otherwise any old reader is closed and
		// playback restarts with a new one.
		if(paused)
		{
			Log.d("Preview", "Resume!");
			paused = false;
			if(videoReader != null) videoReader.resume();
		}
		else
		{
			if(videoReader != null) videoReader.closeVideo();
			
			// Called only to fill the duration cache before playback; the result is not used here.
			getDuration();
            videoReader = new VideoReader(this);
            videoReader.setColorKey(scene.tint);
            videoReader.startPlayback(StorageUtils.resolveStoragePath(moviePath), StorageUtils.resolveStoragePath(facesPath));
		}
		resumeMusic();
	}

	@Override protected void updateProgress(long t)
	{
		if(videoReader != null) videoReader.renderFrameAt(t);
	}

	public void showFrame(Bitmap mask, float time, Quad mainFaceBox)
	{
		// Converts seconds to milliseconds, e.g. 1.5 becomes 1500.
		scene.updateTime((long)(time * 1000));

		// Clears every face bitmap first, so that after the loop below only the chosen face layer
		// holds one.
		for(Layer layer : scene.layers)
		{
			if(layer instanceof FaceLayer)
				((FaceLayer)layer).bitmap = null;
		}
		
		Quad posBox = new Quad();
		RectF bounds = mainFaceBox.bounds();
		// scene.scale is passed as finalHeight, so it sets the on-screen length of the face's left
		// edge.
		AffineMatrix m = buildTransform(mainFaceBox, scene.pivotX, scene.pivotY, scene.offsetX, scene.offsetY, scene.scale);
		RectF targetBounds = m.mapRect(bounds);
		posBox.topLeft = m.mapPoint(mainFaceBox.topLeft);
		posBox.bottomLeft = m.mapPoint(mainFaceBox.bottomLeft);
		posBox.topRight = m.mapPoint(mainFaceBox.topRight);
		posBox.bottomRight = m.mapPoint(mainFaceBox.bottomRight);

		if(!mainFaceBox.detected)
		{
			// No face: show the placeholder in a unit box instead
			mask = loadQuestionMark();
			// Marked detected so that buildTransform scales the unit box instead of collapsing it.
			posBox.detected = true;
			posBox.topLeft = new PointF(0, 0);
			posBox.bottomLeft = new PointF(0, 1);
			posBox.topRight = new PointF(1, 0);
			posBox.bottomRight = new PointF(1, 1);
			RectF fBounds = new RectF(0, 0, 1, 1);

			// The unit box has edges of length 1, so both scales equal scene.scale directly.
			AffineMatrix m2 = buildTransform(posBox, scene.pivotX, scene.pivotY, scene.offsetX, scene.offsetY, scene.scale);
			targetBounds = m2.mapRect(fBounds);
			posBox.topLeft = m2.mapPoint(posBox.topLeft);
			posBox.bottomLeft = m2.mapPoint(posBox.bottomLeft);
			posBox.topRight = m2.mapPoint(posBox.topRight);
			posBox.bottomRight = m2.mapPoint(posBox.bottomRight);
		}
		
		if(scene != null)
		{
			// Picks which face layer, counted in layer order, shows the mask: the first when a
			// face is found and the second for the placeholder; any other face layers are hidden.
			int whichFace = mainFaceBox.detected ? 0 : 1;
			int onFace = 0;
			for(int i = 0; i < scene.layers.size(); i++)
			{
				Layer layer = scene.layers.get(i);
				if(layer instanceof ImageLayer)
				{
					ImageLayer imgLayer = (ImageLayer)layer;
					if(imgLayer.faceMode)
					{
						// Face-mode image layers follow the mapped box whether or not a face was
						// found.
						imgLayer.ready = true;
						imgLayer.faceMapping = posBox;
						imgLayer.fitFace();
					}
				}
				else if(layer instanceof FaceLayer)
				{
					FaceLayer faceLayer = (FaceLayer)layer;
					if(onFace == whichFace)
					{
						faceLayer.view.setImageBitmap(mask);
						faceLayer.bitmap = mask;
						faceLayer.setHidden(false);
					}
					else
					{
						faceLayer.view.setImageBitmap(null);
						faceLayer.bitmap = null;
						faceLayer.setHidden(true);
					}
					
					// Every face layer, shown or hidden, is laid out to the same target bounds.
					faceLayer.layoutFace(targetBounds);
					onFace++;
				}
			}
		}
	}
	
	@Override public void draw(Bitmap frame, float time, Quad mainFaceBox, Bitmap mask, Object owner)
	{
		// Hands the raw frame on only when the listener also implements DrawCallback.
		if(listener.get() instanceof DrawCallback)
			((DrawCallback)listener.get()).draw(frame, time, mainFaceBox, mask, owner);
	}

	@Override
	public void attach(ViewGroup container)
	{
		Log.d("ScenePreview", "Init start");
		this.container = container;
		container.removeAllViews();
		
		// Parses the scene once, on the first attach.
		if(!scene.loaded) scene.parseScene();
		
		Log.d("ScenePreview", "Scene loaded");
		
		int containerWidth = container.getWidth();
		int containerHeight = container.getHeight();
		
		// Falls back to measuring, then to the layout params, when the container has not been laid
		// out yet.
		if(containerWidth == 0 || containerHeight == 0)
		{
			container.measure(0, 0);
			containerWidth = container.getMeasuredWidth();
			containerHeight = container.getMeasuredHeight();
		}
		
		if(containerWidth == 0 || containerHeight == 0)
		{
			containerWidth = container.getLayoutParams().width;
			containerHeight = container.getLayoutParams().height;	
		}
		
		Log.d("CREDIT", "Scene view = " + containerWidth + "x" + containerHeight);
		
		for(Layer layer : scene.layers)
		{
			Log.d("ScenePreview", "Do layer");
			// A view can have only one parent, and addView throws if it already has one, so the
			// view is detached first.
			if(layer.view != null && layer.view.getParent() != null)
				((ViewGroup)layer.view.getParent()).removeView(layer.view);
			layer.init(container.getContext(), new RectF(0, 0, containerWidth, containerHeight));
			container.addView(layer.view);
			layer.view.getLayoutParams().width = containerWidth;
			layer.view.getLayoutParams().height = containerHeight;
			
			if(layer instanceof FaceLayer)
				((FaceLayer)layer).bitmap = null;
		}
		
		// Sets the clock to zero so that stamp and image layers pick their first frame in
		// setupLayer.
		scene.updateTime(0);
		
		for(Layer layer : scene.layers)
		{
			ImageView v = null;
			Bitmap frame = null;
			if(layer instanceof StampLayer)
			{
				StampLayer stamp = (StampLayer)layer;
				stamp.setStartOffset(0);
				stamp.setupLayer();
				Log.d("ScenePreview", "Stamp frame = " + stamp.currentPath);
				v = stamp.view;
				frame = stamp.currentBitmap;
			}
			else if(layer instanceof ImageLayer)
			{
				ImageLayer imgLayer = (ImageLayer)layer;
				imgLayer.setStartOffset(0);
				imgLayer.setupLayer();
				Log.d("ScenePreview", "Image frame = " + imgLayer.currentPath);
				v = imgLayer.view;
				frame = imgLayer.currentBitmap;
			}
			else
			{
				continue;
			}
			
			v.setImageBitmap(frame);
		}
		
		if(showCaptions)
		{
			String captionText = scene.title;
			// Matches a literal backslash followed by n in the title, not a newline character,
			// e.g. "A\\nB" counts 2 lines.
			Pattern pattern = Pattern.compile("\\\\n");
			Matcher matcher = pattern.matcher(captionText);
			int lines = 1;
			while(matcher.find())
			{
				lines += 1;
			}
			
			// Sizes are scaled against a 480-pixel reference height: a 960-pixel container with 2
			// lines gives a height of 240 and a margin of 20.
			int captionHeight = lines * (containerHeight * 60 / 480);
			int captionPadding = 30 * containerHeight / 480;
			int captionMargin = 10 * containerHeight / 480;
			
			final MarkupTextView subtitleView = new MarkupTextView(container.getContext());
			container.addView(subtitleView);
			subtitleView.setBackgroundColor(Color.argb(204, 255, 255, 255));
			
			// The cast requires the container to be a FrameLayout, which is what makes addView
			// produce these params.
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)subtitleView.getLayoutParams();
			params.width = FrameLayout.LayoutParams.MATCH_PARENT;
			params.height = captionHeight;
			params.leftMargin = captionMargin;
			params.rightMargin = captionMargin;
			params.bottomMargin = captionMargin;
			params.gravity = Gravity.BOTTOM;
			
			// The owner and listener are held through weak references, and setting the text is
			// deferred until the view's message queue runs it.
			Runnable initText = new Runnable()
			{
				@Override public void run()
				{
					subtitleView.ownerRef = new WeakReference<>(ProjectManager.getCurrentProject());
					subtitleView.listenerRef = new WeakReference<>(scene);
					subtitleView.setText(scene.title);
				}
			};
			
			subtitleView.post(initText);
		
		}
		
		Bitmap testFrame = null;
		VideoReader.DecodedFrame first = null;
		// A temporary reader decodes the frame at time 0 together with its face data; it is
		// dropped in finally so that resume builds its own.
		if(hasMovie())
		{
			MediaMetadataRetriever testRetriever = new MediaMetadataRetriever();
			
			try
			{
				videoReader = new VideoReader(this);
				testRetriever.setDataSource(StorageUtils.resolveStoragePath(moviePath));
				testFrame = testRetriever.getFrameAtTime(0);
				videoReader.setColorKey(scene.tint);
				videoReader.loadFaces(StorageUtils.resolveStoragePath(facesPath));
	            first = videoReader.processFrame(testFrame, 0);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				try { testRetriever.release(); } catch (Exception ex) { }
				videoReader = null;
			}
		}
		
		// Any failure above leaves first null, and the placeholder is shown instead.
		if(first == null)
		{
			// no face found
			showFrame(null, 0, new Quad());
		}
		else
		{
			showResult(first);
		}
		
		playMusic(source, looping);
	}
	
	void showResult(VideoReader.DecodedFrame first)
	{
		showFrame(first.mask, first.time, first.face);
	}
	
	public boolean playSound(String language)
	{
		return playAudio(scene.samplePathFor(language));
	}

	@Override public long getDuration() 
    {
		// Because 0 stands for unknown, a failed read is retried on every call.
		if(durationMs == 0)
		{
			MediaMetadataRetriever testRetriever = new MediaMetadataRetriever();
			
			try {
				testRetriever.setDataSource(StorageUtils.resolveStoragePath(moviePath));
				String time = testRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				durationMs = Long.parseLong(time);
			} catch (Exception e)
			{
				e.printStackTrace();
				durationMs = 0;
			}
	        finally
	        {
	        	try { testRetriever.release(); } catch (Exception ex) { }
	        }
		}
		
		return durationMs;
	}
	
	@Override
	public void halt()
	{
		paused = false;
		
		// With a reader present, halt only stops it; without one, the listener is told immediately
		// that playback finished.
		if(videoReader != null)
		{
			videoReader.stop();
		}
		else if (listener != null && listener.get() != null)
		{
			listener.get().onFinished(this);
		}
	}

	@Override
	public Bitmap getBitmap() 
	{
		// Uses the first scene item's image, so an empty item list throws.
		return scene.items.get(0).loadBitmap();
	}
	
	@Override
	public void dispose()
	{
		if(audioPlayer != null)
		{
			audioPlayer.release();
			audioPlayer = null;
		}
		
		if(videoReader != null)
		{
			Log.d("ScenePreview", "Set delegate null!");
			// Detaches this player as the reader's listener before stopping the reader.
			videoReader.listener = null;
			videoReader.stop();
			videoReader = null;
		}
		for(Layer layer : scene.layers)
		{
			if(layer instanceof ImageLayer)
				((ImageLayer)layer).releaseBitmap();
		}
		Log.d("ScenePreview", "Stopped!");
		super.dispose();
	}
	
	@Override
	public void reset()
	{
		if(!hasMovie()) return;
		
		// Setting paused makes the next resume continue this new reader from 0 instead of
		// recreating it.
		paused = true;
		if(videoReader != null) { videoReader.closeVideo(); }
		getDuration();
		videoReader = new VideoReader(this);
        videoReader.setColorKey(scene.tint);
        videoReader.resumePlayback(StorageUtils.resolveStoragePath(moviePath), StorageUtils.resolveStoragePath(facesPath), 0);
	}

	@Override
	public void pause() 
	{
		// Repeated calls do nothing until resume clears paused.
		if(!paused)
		{
			paused = true;
			
			if(videoReader != null)
			{
				videoReader.pause();
			}
			
			pauseMusic();
		}
	}
	
	public boolean hasMovie()
	{
		return StorageUtils.fileExists(moviePath);
	}

	public boolean playSceneAudio()
	{
		return playAudio(scene.samplePath());
	}

	@Override
	public void onPlaybackFinished()
	{
		Log.d("ScenePreview", "Completed!");
        // Clearing the reader makes a later halt notify the listener directly.
        videoReader = null;
		if (listener != null && listener.get() != null)
		{
		    listener.get().onFinished(this);
		}
	}
}
