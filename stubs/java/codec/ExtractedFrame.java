// Stand-in for codec.ExtractedFrame (outside frame-grabber code, not served by any registry):
// one decoded movie frame as a Bitmap with its presentation time in microseconds.
package codec;

import android.graphics.Bitmap;

public class ExtractedFrame {
    public long timestampUs;
    public Bitmap bitmap;
}
