package app.overlay;

import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.beltato.moooplus.StorageUtils;

import org.xml.sax.Attributes;

/**
 * An image layer placed by a pin point and a height fraction instead of a matrix. It steps through
 * frame images over time.
 */
public class StampLayer extends ImageLayer {

    PointF pinSource, pinDestination;
    private float stampHeight;

    @Override
    public void update(float time) {
        try {
            if (animated && frameValues != null) {
                int loc = 0;
                // With frameDelay 0 the first entry is always used.
                if (frameDelay != 0) {
                    loc = (int) (time / frameDelay);
                }

                // In index mode, frameValues play once and then cycleValues repeat. Example: 3
                // frame values and 2 cycle values at loc 6 give (6 - 3) % 2 = 1, so
                // cycleValues[1].
                if (indexMode) {
                    if (loc >= frameValues.length) {
                        int count = (loc - frameValues.length) % cycleValues.length;
                        if (count < 0) {
                            count = count + cycleValues.length;
                        }
                        loc = cycleValues[count];
                    } else {
                        loc = frameValues[loc];
                    }
                } else {
                    if (loc < frameValues.length) {
                        loc = frameValues[loc];
                    } else {
                        loc = frameValues[frameValues.length - 1];
                    }
                }
                frameIndex = loc;
                loadFrame();
            }

            applyKeyframes(time);
        } catch (Exception e) {
            Log.d("StampLayerErrur", framePaths.get(0) + " LOL");
            e.printStackTrace();
        }
    }

    @Override
    public void setStartOffset(int startOffset) {
        // Resets all stepping state and clears currentPath, so loadFrame decodes the first frame
        // even when the path is unchanged.
        this.startOffset = startOffset;
        cycleIndex = 0;
        looping = false;
        repeatCount = 0;
        frameIndex = 0;
        currentPath = null;
        loadFrame();
    }

    @Override
    public void parseElement(String qName, Attributes atts) {
        Log.i("INIT", "StampLayer read tag: " + qName);
        if(currentPath != null) {
            Log.i("INIT", currentPath + " read tag: " + qName);
        }

        super.parseElement(qName, atts);

        // height is a fraction of the parent height. If parsing fails, the previous value is kept.
        if (qName.equals("size")) {
            try {
                stampHeight = Float.parseFloat(atts.getValue("height"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (qName.equals("pin")) {
            // Each pin coordinate defaults to 0.5 when its attribute is missing or not a number.
            // sx and sy are fractions of the stamp's size; dx and dy are fractions of the parent's
            // size.
            pinSource = new PointF(0.5F, 0.5F);

            try {
                pinSource.x = Float.parseFloat(atts.getValue("sx"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                pinSource.y = Float.parseFloat(atts.getValue("sy"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            pinDestination = new PointF(0.5F, 0.5F);

            try {
                pinDestination.x = Float.parseFloat(atts.getValue("dx"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                pinDestination.y = Float.parseFloat(atts.getValue("dy"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // keyframes on the pin destination become relative to the pinned position
            if (keyframes != null) {
                for (Keyframe keyframe : keyframes) {
                    // Keyframes with other targets are shifted by 0. Only keyframes parsed before
                    // the pin tag are shifted. Example: dx 0.3 turns a keyframe from 0.5 to 0.7
                    // into 0.2 to 0.4.
                    if (keyframe.target == null) continue;

                    double offset = 0;

                    if (keyframe.target.equalsIgnoreCase("dx")) {
                        offset = pinDestination.x;
                    } else if (keyframe.target.equalsIgnoreCase("dy")) {
                        offset = pinDestination.y;
                    }
                    keyframe.fromValue-= offset;
                    keyframe.toValue-= offset;
                }
            }


            Log.d("StampLayerInit", "Done pin");
        }
    }

    @Override
    void loadFrame() {
        // framePaths must not be empty. An index past the end falls back to the last frameValues
        // entry, then the last cycleValues entry, each clamped; failing both, it uses the last
        // path.
        if (frameIndex < 0) {
            frameIndex = 0;
        }

        if (frameIndex >= framePaths.size()) {
            int safeStart = 0;
            if (frameValues != null && frameValues.length > 0) {
                safeStart = frameValues[frameValues.length - 1];
                safeStart = StorageUtils.clamp(safeStart, 0, framePaths.size() - 1);
            } else if (cycleValues != null && cycleValues.length > 0) {
                safeStart = cycleValues[cycleValues.length - 1];
                safeStart = StorageUtils.clamp(safeStart, 0, framePaths.size() - 1);
            } else {
                safeStart = framePaths.size() - 1;
            }
            frameIndex = safeStart;
        }

        // The image is not decoded again when the path is already shown.
        if (currentPath != null && currentPath.equals(framePaths.get(frameIndex))) {
            return;
        }

        currentPath = framePaths.get(frameIndex);

        currentBitmap = BitmapFactory.decodeFile(StorageUtils.resolveStoragePath(currentPath));
        if (view != null) {
            view.setImageBitmap(currentBitmap);
        }
    }

    @Override
    void animate(float time) {
        super.animate(time);

        if (time < frameDelay) {
            return;
        }

        startOffset = time;

        int newIndex = 0;

        // While looping, each call moves one step through cycleValues and wraps at the end.
        if (looping) {
            repeatCount = (repeatCount + 1) % cycleValues.length;
            newIndex = cycleValues[repeatCount];
        } else {
            if (indexMode) {
                // After the last frameValues entry, index mode switches to looping from
                // cycleValues[0]. Other modes stop on the last entry.
                if (cycleIndex >= frameValues.length - 1) {
                    looping = true;
                    repeatCount = 0;
                    newIndex = cycleValues[repeatCount];
                } else {
                    cycleIndex++;
                    newIndex = frameValues[cycleIndex];
                }

            } else {
                if (cycleIndex >= frameValues.length - 1) {
                    return;
                }

                cycleIndex++;
                newIndex = frameValues[cycleIndex];
            }
        }

        frameIndex = StorageUtils.clamp(newIndex, 0, framePaths.size() - 1);
        loadFrame();
    }

    @Override
    public void applyMatrix(float time) {
        // stamps ignore matrices
    }

    @Override
    public void setupLayer() {
        Log.d("StampLayer", "StampScale = " + stampHeight);
        view.setAlpha(alpha);
        view.setVisibility(View.VISIBLE);

        PointF parentSize = getParentSize();

        RectF parentRect = new RectF(0, 0, parentSize.x, parentSize.y);

        // A mapRect with non-zero width overrides pin placement. Its values are fractions of the
        // parent.
        if (mapRect == null || mapRect.width() == 0) {
            // The width fraction keeps the bitmap's aspect ratio in pixels. Example: stampHeight
            // 0.5, a 200×100 bitmap and a 1000×500 parent give a 0.5 width fraction, so 500×250
            // pixels.
            float stampWidth = currentBitmap == null ? 0 : (stampHeight * currentBitmap.getWidth()) / currentBitmap.getHeight();
            stampWidth = stampWidth * (parentRect.height() / parentRect.width());

            float pHeight = stampHeight * parentRect.height();
            float pWidth = stampWidth * parentRect.width();

            if (currentBitmap == null || currentBitmap.getHeight() == 0) {
                pWidth = pHeight = 0;
            }

            // Puts the stamp's source point on the parent's destination point, so a pin tag is
            // required here. Example: with both pins at 0.5, left = 500 - 250 = 250 and top = 250
            // - 125 = 125.
            float left = (pinDestination.x + 0.0F) * parentRect.width() - pinSource.x * pWidth + parentRect.left;
            float top = (pinDestination.y + 0.0F) * parentRect.height() - pinSource.y * pHeight + parentRect.top;

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();

            layoutParams.leftMargin = (int) left;
            layoutParams.topMargin = (int) top;
            layoutParams.width = (int) pWidth;
            layoutParams.height = (int) pHeight;
        } else {
            float left = mapRect.left * parentRect.width();
            float top = mapRect.top * parentRect.height();

            float pWidth = mapRect.width() * parentRect.width();
            float pHeight = mapRect.height() * parentRect.height();

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();

            layoutParams.leftMargin = (int) left;
            layoutParams.topMargin = (int) top;
            layoutParams.width = (int) pWidth;
            layoutParams.height = (int) pHeight;
        }
    }
}
