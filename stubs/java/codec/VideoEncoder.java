// Stand-in for codec.VideoEncoder (outside movie-writer code, not served by any registry), used by app.video.VideoRecorderView:
// hands the work to JCodec (org.jcodec:jcodec, pure Java): each Bitmap is converted to a YUV picture and encoded as H.264
// into an MP4 video track with its millisecond time stamp; the PCM16 samples go to an MP4 PCM sound track
// (44.1 kHz stereo little-endian, the format VideoRecorderView records in). The bit rate is not used: JCodec's encoder
// has its own rate control.
package codec;

import android.graphics.Bitmap;
import android.util.Log;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.containers.mp4.muxer.PCMMP4MuxerTrack;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VideoEncoder {

    private static final int TIMESCALE = 1000;
    private static final int DEFAULT_FRAME_MS = 40;

    private int width, height;
    private SeekableByteChannel channel;
    private MP4Muxer muxer;
    private MuxerTrack videoTrack;
    private PCMMP4MuxerTrack audioTrack;
    private H264Encoder encoder;
    private Transform toYuv;
    private Picture rgb, yuv;
    private ByteBuffer buffer;
    private Packet pending;
    private long frameNo;
    private long lastDuration;

    public void prepare(String path, int width, int height, int bitRate) {
        this.width = width & ~1;
        this.height = height & ~1;
        try {
            channel = NIOUtils.writableChannel(new File(path));
            muxer = MP4Muxer.createMP4MuxerToChannel(channel);
            videoTrack = muxer.addVideoTrack(Codec.H264,
                    VideoCodecMeta.createSimpleVideoCodecMeta(new Size(this.width, this.height), ColorSpace.YUV420J));
            audioTrack = muxer.addPCMAudioTrack(AudioFormat.STEREO_44K_S16_LE);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        encoder = H264Encoder.createH264Encoder();
        toYuv = ColorUtil.getTransform(ColorSpace.RGB, ColorSpace.YUV420J);
        rgb = Picture.create(this.width, this.height, ColorSpace.RGB);
        yuv = Picture.create(this.width, this.height, ColorSpace.YUV420J);
        buffer = ByteBuffer.allocate(encoder.estimateBufferSize(yuv));
        pending = null;
        frameNo = 0;
        lastDuration = DEFAULT_FRAME_MS;
    }

    public void encodeFrame(Bitmap bitmap, long timestampMs) {
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, Math.min(width, bitmap.getWidth()), Math.min(height, bitmap.getHeight()));
        byte[] data = rgb.getPlaneData(0);
        for (int i = 0; i < argb.length; i++) {
            // JCodec keeps 8-bit samples as signed bytes (value - 128)
            data[3 * i] = (byte) (((argb[i] >> 16) & 0xff) - 128);
            data[3 * i + 1] = (byte) (((argb[i] >> 8) & 0xff) - 128);
            data[3 * i + 2] = (byte) ((argb[i] & 0xff) - 128);
        }
        toYuv.transform(rgb, yuv);

        buffer.clear();
        org.jcodec.common.VideoEncoder.EncodedFrame encoded = encoder.encodeFrame(yuv, buffer);
        ByteBuffer frame = ByteBuffer.allocate(encoded.getData().remaining());
        frame.put(encoded.getData());
        frame.flip();

        if (pending != null && timestampMs <= pending.getPts()) {
            timestampMs = pending.getPts() + 1;
        }
        writePending(timestampMs);
        pending = Packet.createPacket(frame, timestampMs, TIMESCALE, DEFAULT_FRAME_MS, frameNo++,
                encoded.isKeyFrame() ? Packet.FrameType.KEY : Packet.FrameType.INTER, null);
    }

    // A frame lasts until the next one starts, so each is written once its successor is known
    private void writePending(long nextTimestampMs) {
        if (pending == null) {
            return;
        }
        lastDuration = nextTimestampMs - pending.getPts();
        pending.setDuration(lastDuration);
        try {
            videoTrack.addFrame(pending);
        } catch (IOException e) {
            Log.e("VideoEncoder", "Cannot write frame", e);
        }
        pending = null;
    }

    public void encodeAudio(short[] samples) {
        ByteBuffer bytes = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(samples);
        try {
            audioTrack.addSamples(bytes);
        } catch (IOException e) {
            Log.e("VideoEncoder", "Cannot write audio", e);
        }
    }

    public void finish() {
        if (pending != null) {
            writePending(pending.getPts() + lastDuration);
        }
        try {
            muxer.finish();
        } catch (IOException e) {
            Log.e("VideoEncoder", "Cannot finish movie", e);
        } finally {
            NIOUtils.closeQuietly(channel);
        }
    }
}
