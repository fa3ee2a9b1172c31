/*
 * Plays a video as a layer inside its own FrameLayout container. attachAt builds the container and
 * a VideoView, wires volume and completion listeners, and loads videoPath as a URI. updateLayout
 * sizes the container from the layer's scaled size and margins. play and pause check a playing
 * flag so repeated calls do nothing, and completion clears the flag and runs onFinished.
 */
package norvibex;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

class VideoLayer extends Layer {

    public String videoPath;
    /**
     * A 0-100 percentage, applied as 0.0-1.0 once the player is prepared.
     */
    int volume;

    Runnable onFinished;

    private VideoView videoView;
    private FrameLayout container;
    private boolean playing = false;

    @Override
    public void detach() {
        // Has no effect when not attached; clearing both views makes updateLayout return early
        // afterwards.
        if (this.container != null) {
            ((ViewGroup)this.container.getParent()).removeView(this.container);
            this.videoView = null;
            this.container = null;
        }
    }

    @Override
    public void attachAt(FrameLayout layout, int index) {
        super.attachAt(layout, index);

        this.container = new FrameLayout(layout.getContext());
        layout.addView(this.container);

        this.videoView = new VideoView(layout.getContext());
        this.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // e.g. a volume of 80 becomes 0.8 on both channels.
                mp.setVolume(volume / 100.0f, volume / 100.0f);
            }
        });

        this.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playing = false;
                if (onFinished != null)
                    onFinished.run();
            }
        });
        this.container.addView(this.videoView);

        // These params exist only after addView, and setting both to MATCH_PARENT makes the
        // VideoView fill the container.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)videoView.getLayoutParams();
        params.height = FrameLayout.LayoutParams.MATCH_PARENT;
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;

        videoView.setVideoURI(Uri.parse(this.videoPath));

        updateLayout();

    }

    @Override
    protected void updateLayout() {

        if (this.videoView == null)
            return;

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)this.container.getLayoutParams();

        params.width = (int)(width * scaleX);
        params.height = (int)(height * scaleY);
        params.leftMargin = (int)(left * scaleX);
        params.topMargin = (int)(top * scaleY);

        // "stretch" replaces the computed size on that axis with MATCH_PARENT.
        if (widthMode != null && widthMode.equals("stretch")) {
            params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        }

        if (heightMode != null && heightMode.equals("stretch")) {
            params.height = FrameLayout.LayoutParams.MATCH_PARENT;
        }

        container.setLayoutParams(params);
    }

    @Override
    public View getView() {
        return container;
    }

    public void play() {
        if (this.playing) return;
        if (this.videoView != null) {
            this.playing = true;
            this.videoView.start();
        }
    }

    public void pause() {
        if (!this.playing) return;
        if (this.videoView != null) {
            this.playing = false;
            this.videoView.pause();
        }
    }

}
