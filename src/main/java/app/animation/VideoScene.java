/*
 * Plays a plain video file in a VideoView that fills the container, with a hidden ImageView of the
 * same size added above it. The listener is told when the video completes or when halt is called,
 * while playback errors are only logged. attach must run first, because the other methods use
 * videoView without a null check.
 */
package app.animation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;

public class VideoScene extends SceneAnimation
{
	public String path;
	private VideoView videoView;
	private ImageView imageView;
	private View container;
	/**
	 * Cached length in milliseconds; 0 means it has not been read yet.
	 */
	private long durationMs = 0;
	
	public VideoScene(String path)
	{
		this.path = path;
	}

	@Override
	public void resume()
	{
		videoView.start();
		super.resume();
	}

	@Override
	public void attach(ViewGroup container)
	{
		this.container = container;
		container.removeAllViews();
		
		videoView = new VideoView(container.getContext());
		container.addView(videoView);
		// Uses the container's current size, which is 0 if it has not been laid out yet.
		videoView.getLayoutParams().width = container.getWidth();
		videoView.getLayoutParams().height = container.getHeight();
		
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override public void onPrepared(MediaPlayer player)
			{
				videoView.seekTo(0);
			}
		});
		
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override public void onCompletion(MediaPlayer player)
			{
				if (listener != null && listener.get() != null)
				{
					listener.get().onFinished(VideoScene.this);
				}
			}
		});
		
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) 
			{
				Log.d("ERRUR", "Video Error: " + what + "/" + extra);
				// Returning true marks the error as handled, so MediaPlayer skips the completion
				// callback and the listener is not told to finish.
				return true;
			}
		});
		
		videoView.setVideoPath(path);
		
		imageView = new ImageView(container.getContext());
		container.addView(imageView);
		imageView.getLayoutParams().width = container.getWidth();
		imageView.getLayoutParams().height = container.getHeight();
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setVisibility(View.GONE);
        playMusic(source, looping);
	}

	@Override public long getDuration() throws IOException 
    {
		if(durationMs == 0)
		{
			MediaMetadataRetriever testRetriever = new MediaMetadataRetriever();
			// Unlike ScenePlayer, failures here reach the caller, and nothing is cached.
			testRetriever.setDataSource(path);
			String time = testRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			durationMs = Long.parseLong(time);
	        testRetriever.release();
		}
		
		return durationMs;
	}

	@Override
	public void halt()
	{
		videoView.pause();
		videoView.seekTo(0);
		
		if(listener != null && listener.get() != null)
			listener.get().onFinished(this);
	}

	@Override
	public Bitmap getBitmap()
	{
		// Looks for a thumbnail beside the video, e.g. clip.mp4 gives clip.jpg and falls back to
		// clip.png; replace changes every ".mp4" in the path.
		String jpg = path.replace(".mp4", ".jpg");
		if(!new File(jpg).exists())
			jpg = path.replace(".mp4", ".png");
		return BitmapFactory.decodeFile(jpg);
	}
	
	@Override
	public void dispose()
	{
		videoView.stopPlayback();
		super.dispose();
	}

	@Override
	public void reset()
	{
		// Only rewinds; playback is not paused.
		videoView.seekTo(0);
	}

	@Override
	public void pause()
	{
		videoView.pause();
		super.pause();
	}
}
