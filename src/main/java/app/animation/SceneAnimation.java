/*
 * Base for scene animations, holding one static MediaPlayer shared by all of them so only one
 * track is loaded at a time. playMusic prepares a track without starting it; resume then starts
 * it, while pause and halt pause it. The instance hooks are empty defaults for subclasses to
 * override.
 */
package app.animation;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.view.ViewGroup;

import com.beltato.moooplus.StorageUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class SceneAnimation {

    /**
     * Created on first playMusic at half volume and kept for the life of the process.
     */
    private static MediaPlayer player;
    private static String currentTrack;

    // Prepares the given track unless it is already the current one; playback starts on resume.
    public static void playMusic(String trackPath, boolean looping) {

        if (player == null) {
            player = new MediaPlayer();
            player.setVolume(0.5f, 0.5f);
        }

        // A path equal to the current track, ignoring case, leaves the player untouched.
        if (trackPath == null || !trackPath.equalsIgnoreCase(currentTrack)) {
            currentTrack = trackPath;

            try {
                if (player.isPlaying()) {
                    player.stop();
                }

                if (!StorageUtils.fileExists(trackPath)) {
                    // Clearing currentTrack makes later resumeMusic calls do nothing.
                    currentTrack = null;
                    return;
                }

                // MediaPlayer only accepts a new data source from its idle state, so reset must
                // come first.
                player.reset();
                player.setDataSource(StorageUtils.resolveStoragePath(trackPath));
                player.setLooping(looping);
                player.prepare();

            } catch (Exception e) {
                e.printStackTrace();
                // After any failure no track counts as loaded.
                currentTrack = null;
            }
        }
    }

    static void pauseMusic() {
        if (currentTrack != null && player != null && player.isPlaying()) {
            player.pause();
        }
    }

    static void resumeMusic() {
        if (currentTrack != null && player != null && !player.isPlaying()) {
            player.start();
        }
    }

    public static void stopMusic() {
        try {
            if (player != null) {
                player.stop();
                // Once stopped, the same path is reloaded by the next playMusic instead of being
                // skipped.
                currentTrack = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String label;
    public String source = null;
    boolean looping = true;
    public WeakReference<AnimationListener> listener;
    /**
     * Set by pause and read by the subclasses' tick loops, which shift their start time while it
     * is true.
     */
    boolean paused = false;

    public void pause() {
        paused = true;
        pauseMusic();
    }

    public void halt() {
        pauseMusic();
    }

    public void resume() {
        resumeMusic();
    }

    protected void updateProgress(long currentTime) {

    }

    public void attach(ViewGroup parent) {

    }

    public long getDuration() throws IOException {
        return 0L;
    }

    public Bitmap getBitmap() {
        return null;
    }

    public void reset(){}

    public void dispose(){

    }

    public interface AnimationListener {
        void onFinished(SceneAnimation animation);
    }

}
