/*
 * Image layer placed over a face rectangle given as fractions of the parent's size, which
 * layoutFace turns into pixel layout params before applying the stored rotation. layoutFace needs
 * the view attached to a FrameLayout parent, because it reads the parent size and casts the layout
 * params.
 */
package app.overlay;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.widget.FrameLayout;

public class FaceLayer extends Layer
{
	RectF faceRect;
	public Bitmap bitmap;
	public float rotation;


	public FaceLayer()
	{
		super();
		rotation = 0;
		// Default face rectangle until layoutFace replaces it.
		faceRect = new RectF(100,250,350,500);
		Log.i("INIT","Created FaceLayer");
	}


	public void layoutFace(RectF newrect)
	{

		PointF parentSize = this.getParentSize();
		RectF layerRect = new RectF(0,0, parentSize.x, parentSize.y);
		float vW = layerRect.width();
		float vH = layerRect.height();

		faceRect = newrect;

		float width = faceRect.width();
		float height = faceRect.height();

		width *= vW;
		height *= vH;

		float x = faceRect.left;
		float y = faceRect.top;

		x *= vW;
		y *= vH;

		// Example: a 1080x1920 parent gives a modifier of about 1.78, so a face 0.3 wide (324 px)
		// becomes 576 px wide.
		float modifier = vH/vW;
		// Aspect-corrected width, centred on the original face rect
		float faceWidth = width * modifier;

		FrameLayout.LayoutParams vLP = (FrameLayout.LayoutParams)view.getLayoutParams();

		vLP.leftMargin = (int)(x + width/2 - faceWidth/2);
		vLP.topMargin = (int)y;
		vLP.width = (int)faceWidth;
		vLP.height = (int)height;


		view.setRotation(rotation);

	}

}
