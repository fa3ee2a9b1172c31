/*
 * Plays a six-second intro in which a video with a tracked face appears in a centered photo, a
 * black frame slides away from it and a name caption fades in. attach builds the caption, the
 * black frame and the photo view, then hands the frame to ScenePlayer.attach. resume starts a
 * background thread that opens a VideoReader and calls tick every 40 ms. tick turns wall-clock
 * time into elapsed time without pauses and calls updateProgress, which posts animate to the UI
 * thread. Decoded frames reach the views through draw or showResult, also on the UI thread, and
 * after six seconds halt ends the thread's loop.
 */
package app.animation;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.video.VideoReader;

import com.beltato.moooplus.FontedTextView;
import com.beltato.moooplus.MainActivity;
import com.beltato.moooplus.Quad;
import com.beltato.moooplus.StorageUtils;
import com.beltato.moooplus.Thumbnail;

import scene.CharacterParser;

public class IntroAnimation extends ScenePlayer {

    private long lastTime;
    private long startTime;

    public IntroAnimation(CharacterParser scene) {
        super(scene, false);
    }

    /**
     * Sets alphas and offsets as pure functions of seconds since start, so any time can be drawn
     * directly.
     */
    private void animate(float time) {

        float alpha = 0;

        // The photo rises to half opacity over the first second, holds until 1.5 s, then reaches
        // full by 1.7 s; at 1.6 s alpha is 0.5 + 0.5 * 0.1 / 0.2 = 0.75.
        if (time < 1) {
            alpha = 0.5F * time;
        } else {

            if (time < 1.5F) {
                alpha = 0.5F;
            } else {
                if (time < 1.7F) {
                    alpha = 0.5F + 0.5F * (time - 1.5F) / 0.2F;
                } else {
                    alpha = 1;
                }
            }
        }

        photo.setAlpha(alpha);

        alpha = 0;

        // The caption is hidden until 2 s, fades in by 2.2 s, fades out between 5 and 5.5 s, and
        // stays 0 afterwards because alpha keeps its initial value.
        if (time < 2) {
            alpha = 0;
        } else {
            if (time < 2.2F) {
                alpha = (time - 2) / 0.2F;
            } else {
                if (time < 5) {
                    alpha = 1;
                } else {
                    if (time < 5.5F) {
                        alpha = 1F - (time - 5) / 0.5F;
                    }
                }
            }
        }

        nameLabel.setAlpha(alpha);

        float offX = 0;
        float offY = 0;

        float rate = 1;

        // Offsets are fractions of the container: 0.23 of its width sideways and 0.8 of its height
        // downwards.
        float cX = 0.23F;
        float cY = 0.8F;

        if (time < 1) {
            offX = 0;
            offY = 0;
        } else {
            if (time < 2) {
                // Between 1 and 2 s the sideways offset grows linearly; at 1.5 s it is 0.115.
                rate = time - 1F;
                offX= cX * rate;
                offY = 0;
            } else {
                if (time < 5) {
                    offX = cX;
                    offY = 0;
                } else {
                    if (time < 5.6) {
                        // Between 5 and 5.6 s both views slide down together; at 5.3 s the drop is
                        // 0.4 of the height.
                        rate = (time - 5F) / 0.6F;
                        offX = cX;
                        offY = cY * rate;
                    } else {
                        offX = cX;
                        offY = cY;
                    }
                }
            }
        }

        offX *= container.getWidth();
        offY *= container.getHeight();

        // The black frame moves left while the photo moves right by the same amount, so the two
        // split apart.
        shadowFrame.setTranslationX(-offX);
        shadowFrame.setTranslationY(offY);

        photo.setTranslationX(offX);
        photo.setTranslationY(offY);
    }

    @Override
    public void resume() {
        // A stopped intro starts a fresh decode thread; a running one only leaves pause.
        if (!running) {
            startPlayback();
        } else {
            if (paused) {
                paused = false;
            }
        }

        resumeMusic();
    }

    @Override
    protected void updateProgress(final long currentTime) {

        // Frames at or past the six-second end are not drawn.
        if (currentTime >= getDuration()) {
            return;
        }

        // tick runs on the decode thread, so view changes are posted to the UI thread.
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                animate(currentTime / 1000F);
            }
        });

        super.updateProgress(currentTime);
    }

    @Override
    public void showFrame(Bitmap bitmap, float time, Quad mainFaceBox) {
        super.showFrame(bitmap, time, mainFaceBox);
    }

    @Override
    public void draw(final Bitmap frame, final float time, final Quad rect, final Bitmap mask, Object context) {
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The mask goes to showFrame while the decoded frame fills the photo view.
                showFrame(mask, time, rect);
                photo.setImageBitmap(frame);
            }
        });
    }

    private ImageView photo;
    private ViewGroup container;
    private FrameLayout shadowFrame;
    private TextView nameLabel;

    @Override
    public void attach(ViewGroup parent) {

        container = parent;
        parent.removeAllViews();

        // The first scene item supplies the caption, so the scene needs at least one item.
        Thumbnail face = scene.items.get(0);

        String fullName = face.title;

        if (fullName == null) {
            fullName = "[Your Name]";
        }

        nameLabel = new FontedTextView(parent.getContext());
        nameLabel.setGravity(Gravity.CENTER);
        // Caption size is 4% of the parent's height.
        nameLabel.setTextSize(parent.getHeight() * 0.04F);
        nameLabel.setTextColor(Color.WHITE);
        nameLabel.setText(fullName + " as " + face.name);

        nameLabel.setAlpha(0);

        parent.addView(nameLabel);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) nameLabel.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = (int) (parent.getHeight() * 0.3F);
        layoutParams.gravity = Gravity.BOTTOM;

        shadowFrame = new FrameLayout(parent.getContext());
        shadowFrame.setBackgroundColor(Color.BLACK);

        // Views are added as caption, black frame, photo, so the photo draws above the frame.
        parent.addView(shadowFrame);

        layoutParams = (FrameLayout.LayoutParams) shadowFrame.getLayoutParams();
        // The black frame is 40% of each dimension with 30% margins, which centers it.
        layoutParams.leftMargin = (int) (parent.getWidth() * 0.3F);
        layoutParams.topMargin = (int) (parent.getHeight() * 0.3F);
        layoutParams.width = (int) (parent.getWidth() * 0.4F);
        layoutParams.height = (int) (parent.getHeight() * 0.4F);

        shadowFrame.setClipChildren(false);
        // Clipping to the frame's own size keeps its drawing inside its rectangle even though
        // child clipping is off.
        shadowFrame.setClipBounds(new Rect(0, 0, layoutParams.width, layoutParams.height));

        photo = new ImageView(parent.getContext());

        parent.addView(photo);

        layoutParams = (FrameLayout.LayoutParams) photo.getLayoutParams();
        // The photo uses the same rectangle as the black frame, so both start stacked exactly.
        layoutParams.leftMargin = (int) (parent.getWidth() * 0.3F);
        layoutParams.topMargin = (int) (parent.getHeight() * 0.3F);
        layoutParams.width = (int) (parent.getWidth() * 0.4F);
        layoutParams.height = (int) (parent.getHeight() * 0.4F);

        photo.setAlpha(0F);

        // The parent player draws into the black frame instead of the whole container.
        super.attach(shadowFrame);
    }

    @Override
    void showResult(VideoReader.DecodedFrame frame) {
        // A null frame leaves the current picture in place.
        if (frame != null) {

            showFrame(frame.mask, frame.time, frame.face);

            photo.setImageBitmap(frame.bitmap);
        }
    }

    @Override
    public long getDuration() {
        return 6000L;
    }

    @Override
    public void halt() {
        // The decode loop sees this after its current iteration and then exits.
        running = false;
    }

    private boolean running = false;

    void startPlayback() {
        lastTime = startTime = System.currentTimeMillis();
        running = true;
        paused = false;

        // Decoding and ticking run off the UI thread; any previous reader is closed before a new
        // one is opened.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("ASS", "New decoder!");
                if (videoReader != null) {
                    videoReader.closeVideo();
                    videoReader = null;
                }

                videoReader = new VideoReader(IntroAnimation.this);

                videoReader.loadFaces(StorageUtils.resolveStoragePath(facesPath));
                videoReader.openVideo(StorageUtils.resolveStoragePath(moviePath));

                // Any exception from tick or the sleep ends the loop the same way halt does.
                while (running) {
                    try {
                        tick();
                        Thread.sleep(40);
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }

                Log.d("ASS", "Finish!");
                // Once the loop ends, the parent class's halt runs on this thread.
                IntroAnimation.super.halt();
            }
        }).start();

        resumeMusic();
    }

    void tick() {
        long now = System.currentTimeMillis();
        // rel is read before a paused tick moves startTime, so pauses never end the intro early.
        long rel = now - startTime;

        if (paused) {
            startTime += (now - lastTime);
            lastTime = now;
        }
        else  {
            if (running) {
                updateProgress(rel);
                lastTime = now;
            }
        }

        // The end check runs even while paused.
        if (rel >= getDuration()) {
            halt();
        }
    }
}
