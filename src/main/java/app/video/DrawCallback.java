/*
 * Callback contract passing a bitmap, time, quad, mask and payload.
 */
package app.video;

import android.graphics.Bitmap;

import com.beltato.moooplus.Quad;

public interface DrawCallback {
	public void draw(Bitmap image, float time, Quad quad, Bitmap mask, Object data);
}
