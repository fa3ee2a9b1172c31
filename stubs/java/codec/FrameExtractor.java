// Stand-in for codec.FrameExtractor (outside frame-grabber code, not served by any registry), used by app.video.VideoReader:
// opens a movie written by codec.VideoEncoder with JCodec's FrameGrab and returns the frame shown at a time as a Bitmap
// with its time stamp, decoding forward from the last frame and seeking when asked for an earlier time;
// null once the time is past the last frame.
package codec;

import android.graphics.Bitmap;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.JCodecException;
import org.jcodec.api.PictureWithMetadata;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

import java.io.File;
import java.io.IOException;

public class FrameExtractor {

    private SeekableByteChannel channel;
    private FrameGrab grab;
    private PictureWithMetadata current, next;
    private ExtractedFrame currentFrame;

    public void open(String path) {
        try {
            channel = NIOUtils.readableChannel(new File(path));
            grab = FrameGrab.createFrameGrab(channel);
            current = read();
            next = read();
            currentFrame = null;
        } catch (IOException | JCodecException e) {
            release();
            throw new RuntimeException(e);
        }
    }

    public ExtractedFrame getFrameAt(long ms) throws IOException, JCodecException {
        if (grab == null) {
            return null;
        }
        double seconds = ms / 1000.0;
        if (current != null && seconds < current.getTimestamp()) {
            grab.seekToSecondPrecise(seconds);
            current = read();
            next = read();
            currentFrame = null;
        }
        while (next != null && next.getTimestamp() <= seconds) {
            current = next;
            next = read();
            currentFrame = null;
        }
        if (current == null || (next == null && seconds >= current.getTimestamp() + current.getDuration())) {
            return null;
        }
        if (currentFrame == null) {
            currentFrame = new ExtractedFrame();
            currentFrame.timestampUs = Math.round(current.getTimestamp() * 1000000);
            currentFrame.bitmap = toBitmap(current.getPicture());
        }
        return currentFrame;
    }

    // The decoder reuses its picture buffer, so a frame kept while the next is decoded is copied
    private PictureWithMetadata read() throws IOException {
        PictureWithMetadata frame = grab.getNativeFrameWithMetadata();
        if (frame == null) {
            return null;
        }
        Picture copy = frame.getPicture().createCompatible();
        copy.copyFrom(frame.getPicture());
        return PictureWithMetadata.createPictureWithMetadata(copy, frame.getTimestamp(), frame.getDuration());
    }

    static Bitmap toBitmap(Picture picture) {
        Picture rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
        ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB).transform(picture, rgb);
        int width = picture.getCroppedWidth();
        int height = picture.getCroppedHeight();
        byte[] data = rgb.getPlaneData(0);
        int stride = rgb.getPlaneWidth(0);
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // JCodec keeps 8-bit samples as signed bytes (value - 128)
                int i = 3 * (y * stride + x);
                argb[y * width + x] = 0xff000000 | ((data[i] + 128) << 16) | ((data[i + 1] + 128) << 8) | (data[i + 2] + 128);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(argb, 0, width, 0, 0, width, height);
        return bitmap;
    }

    public void release() {
        NIOUtils.closeQuietly(channel);
        channel = null;
        grab = null;
        current = next = null;
        currentFrame = null;
    }
}
