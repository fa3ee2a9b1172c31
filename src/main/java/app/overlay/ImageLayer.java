/*
 * Time-driven image layer showing a still image or a numbered frame sequence in an ImageView.
 * parseElement fills framePaths and the frameValues and cycleValues index tables from XML. update
 * turns a time into a frame index, and loadFrame decodes that path only when it changes, while
 * keyframes set alpha and translation. setupLayer picks one of three layouts: fill the parent, use
 * a fractional mapRect, or face mode, where fitFace fits the view onto the faceMapping quad with a
 * homography and splits it into scale, rotation and translation.
 */
package app.overlay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.widget.FrameLayout;

import com.beltato.moooplus.NativeModule;
import com.beltato.moooplus.PathUtils;
import com.beltato.moooplus.Quad;
import com.beltato.moooplus.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.xml.sax.Attributes;

public class ImageLayer extends Layer
{
	/**
	 * Animation Settings
	 */
	boolean indexMode;
	/**
	 * Frame indices into framePaths, played once in order at one entry per frameDelay seconds.
	 */
	int[] frameValues;
	/**
	 * In index mode, indices repeated in a loop once frameValues has run out.
	 */
	int[] cycleValues;
	/**
	 * Seconds per frame; zero keeps the time index at 0.
	 */
	float frameDelay;

	float startOffset;

	int repeatCount;
	int cycleIndex;
	boolean looping;

	int frameIndex;




	/**
	 * Bitmap decoded from currentPath, replaced whenever the path changes.
	 */
	public Bitmap currentBitmap; //current frame Bitmap

	/**
	 * Alternate mode display - for when the layer is a contents layer
	 *
	 * Uses a homography to scale/transform the image onto the face quad
	 *
	 */
	public boolean faceMode = false;

	RectF mapRect; //as fraction of the parent view size

	/**
	 * Face quad corners as fractions of the parent size, read by fitFace; if it is null, fitFace's
	 * catch resets the view transforms.
	 */
	public Quad faceMapping;


	/**
	 * Created by fitFace on first use and reused afterwards.
	 */
	private NativeModule solver=null;

	//UI specifics
	public RectF defaultRect = new RectF(100,250,350,500);



	public boolean ready;

	public ImageLayer(){


		framePaths = new ArrayList<String>();
		frameIndex = 0;
	}

	/**
	 * Clearing currentPath makes the next loadFrame decode again, even for the same frame.
	 */
	public void releaseBitmap()
	{
		currentBitmap = null;
		currentPath = null;
		view.setImageBitmap(null);
	}


	/**
	 * Replaces the base update: it picks and loads a frame but never calls applyMatrix, and
	 * keyframes are applied whether or not the layer is animated.
	 */
	@Override
	public void update(float time)
	{
		if (animated)
		{
			int index = 0;
			if (frameDelay != 0)
				index = (int) (time / frameDelay);
			// A negative time gives index 0.
			if (index < 0)
				index = 0;

			// With no index table, the raw time index selects framePaths directly, and loadFrame
			// turns out-of-range values into frame 0.
			if (frameValues != null)
			{

				// Example: frameValues {0,1}, cycleValues {2,3} and a delay of 0.5 at time 1.6
				// give index 3, which is past the two intro frames, so c = 1 and path 3 is shown.
				if (indexMode && cycleValues != null)
				{
					if (index >= frameValues.length)
					{
						int c = (index - frameValues.length) % cycleValues.length;
						if (c < 0)
							c += cycleValues.length;
						index = cycleValues[c];
					}
					else
					{
						index = frameValues[index];
					}
				}
				else
				{
					// Outside index mode, the last listed value is held once the list ends; an
					// empty list gives index -1, which loadFrame resets to 0.
					if (index >= frameValues.length)
						index = frameValues.length - 1;
					if (index < frameValues.length)
						index = frameValues[index];
				}

			}

			frameIndex = index;

			loadFrame();

		}

		this.applyKeyframes(time);
	}

	/**
	 * Resets the playback counters and forces the frame at index 0 to load; currentPath is nulled
	 * so loadFrame does not skip the decode.
	 */
	public void setStartOffset(int offset){

		startOffset = offset;

		cycleIndex = 0;
		repeatCount = 0;
		frameIndex = 0;

		currentPath = null;

		loadFrame();
	}


	/**
	 * Does not call super.parseElement; anim, effect and target, including linear keyframes, are
	 * all handled here.
	 */
	@Override
	public void parseElement(String name, Attributes attributes)
	{
		if (name.equals("source"))
		{
			if(attributes.getValue("alpha") != null){
				alpha = Float.parseFloat(attributes.getValue("alpha"));
			}

			//Parse image source (still image or numbered sequence)
			String file = attributes.getValue("file");
			if (file != null)
			{
				// still image or frame
				file = file.replace('\\', '/');
				// A path starting with ../ is rebuilt from the parent of basePath with every ../
				// removed, replacing the resolvePath result.
				String path = PathUtils.resolvePath(basePath, file);
				if (file.startsWith("../"))
				{
					path = PathUtils.parentDir(basePath) + "/" + file.replace("../", "");
				}

				// Each file source appends a path, while currentPath stays on the first one.
				framePaths.add(path);
				currentPath = framePaths.get(0);

			}
			else
			{
				// With no file attribute, the source is a numbered sequence from start to end
				// inclusive.
				this.animated = true;

				String base = attributes.getValue("base");
				int start = Integer.parseInt(attributes.getValue("start"));
				int end = Integer.parseInt(attributes.getValue("end"));

				String ext = attributes.getValue("ext");

				if (ext != null)
					ext = "." + ext;
				else
					ext = "";

				// Sequence mode has no intro frames, and cycleValues loops over every generated
				// frame; e.g. start 1 and end 3 give three entries.
				indexMode = true;
				frameValues = new int[0];
				cycleValues = new int[end - start + 1];

				int cycleIndex = 0;

				while (start <= end)
				{
					// Numbers are zero-padded to four digits in the US locale, e.g. base walk,
					// number 7 and ext png give walk0007.png.
					String imgName = base + String.format(Locale.US,"%04d", start) + ext;
					imgName = imgName.replace('\\', '/');
					String path = basePath + "/" + imgName;
					if (imgName.startsWith("../"))
					{
						path = PathUtils.parentDir(basePath) + "/" + imgName.replace("../", "");
					}

					if (!StorageUtils.fileExists(path))
					{
						// When the padded name is missing and contains 0000.png, the padding is
						// dropped, e.g. a0000.png becomes a.png.
						if (path.contains("0000.png"))
						{
							//special case, expecting number in file
							path = path.replace("0000.png", ".png");
						}
					}

					//If the file doesn't exist, reuse the latest earlier frame that does
					File file2 = new File(StorageUtils.resolveStoragePath(path));
					if (!file2.exists())
					{
						boolean swapFound = false;
						//Use previous match then
						for (int i = framePaths.size() - 1; i >= 0; i--)
						{
							file2 = new File(StorageUtils.resolveStoragePath(framePaths.get(i)));
							if (file2.exists())
							{
								framePaths.add(framePaths.get(i));
								swapFound = true;
								break;
							}
						}
						// With no earlier frame on disk the missing path is kept, and decoding it
						// later yields a null bitmap.
						if (!swapFound)
							framePaths.add(path);
					}
					else
					{
						framePaths.add(path);
					}

					// Each cycle entry points at the path just appended, so numbers from start to
					// end map one to one onto framePaths entries, even where the fallback
					// duplicated a path.
					cycleValues[cycleIndex] = framePaths.size() - 1;
					start++;
					cycleIndex++;
				}

				currentPath = framePaths.get(0);

				// Defaults to 0.15 seconds per frame.
				String delay = attributes.getValue("delay");
				if(delay == null){
					delay = "0.15";
				}

				// With more than one dot, the text is cut at the last dot, e.g. 0.1.5 becomes 0.1.
				if(delay.indexOf(".") != delay.lastIndexOf(".")){
					delay = delay.substring(0, delay.lastIndexOf("."));
				}

				Log.d("ERRUR","Delay string = "+delay);

				frameDelay = Float.parseFloat(delay);
			}
		}
		else if (name.equals("anim"))
		{
			this.animated = true;

			String atype = attributes.getValue("type");
			if (atype.equals("discrete"))
			{
				String aTarget = attributes.getValue("target");
				if (aTarget != null && aTarget.equals("index"))
				{
					String delay = attributes.getValue("delay");
					if(delay == null){
						delay = "0.15";
					}

					if(delay.indexOf(".") != delay.lastIndexOf(".")){
						delay = delay.substring(0, delay.lastIndexOf("."));
					}

					Log.d("ERRUR","Delay string = "+delay);

					frameDelay = Float.parseFloat(delay);

					// The value lists frame indices separated by spaces, with an optional loop in
					// parentheses; e.g. 0 1 2 (3 4) gives frameValues {0,1,2} and cycleValues
					// {3,4}.
					String aValue = attributes.getValue("value");

					// Collapsing runs of spaces keeps split(" ") from producing empty parts in the
					// middle.
					while (aValue.contains("  ")) {
						aValue = aValue.replace("  ", " ");
					}

					aValue = aValue.trim();

					int l = aValue.indexOf("(");
					int r = aValue.indexOf(")");

					// With no parenthesis, the plain list is held on its last value.
					if (l == -1)
					{
						indexMode = false;
					}
					else
					{
						indexMode = true;
						// A missing closing parenthesis is added at the end.
						if (r == -1)
						{
							aValue = aValue + ")";
							r = aValue.indexOf(")");
						}
						String cycleString = aValue.substring(l + 1, r);
						// Removes one space at each end of the loop text.
						if (cycleString.startsWith(" "))
							cycleString = cycleString.substring(1);
						if (cycleString.endsWith(" "))
							cycleString = cycleString.substring(0, cycleString.length() - 1);

						aValue = aValue.substring(0, l);

						String[] cycleParts = cycleString.split(" ");
						cycleValues = new int[cycleParts.length];
						for (int a = 0; a < cycleParts.length; a++)
						{
							cycleValues[a] = Integer.parseInt(cycleParts[a]);
						}
					}

					// A value such as (3 4) leaves nothing before the parenthesis, so playback
					// starts straight in the loop.
					if (aValue.length() == 0)
					{
						frameValues = new int[0];
					}
					else
					{
						String[] parts = aValue.split(" ");
						frameValues = new int[parts.length];
						for (int a = 0; a < parts.length; a++)
						{
							frameValues[a] = Integer.parseInt(parts[a]);
						}
					}
				}
			}
			else if (atype.equals("linear"))
			{
				Keyframe keyframe = new Keyframe();
				keyframe.startTime = Double.parseDouble(attributes.getValue("start"));
				keyframe.endTime = Double.parseDouble(attributes.getValue("end"));
				keyframe.fromValue = Double.parseDouble(attributes.getValue("from"));
				keyframe.toValue = Double.parseDouble(attributes.getValue("to"));
				keyframe.target = attributes.getValue("target");
				if (keyframe.target == null)
				{
					return;
				}
				keyframes.add(keyframe);
				animated = true;
				// For a StampLayer with both pins set, dx and dy keyframes are stored relative to
				// the destination pin, e.g. from 0.6 with pinDestination.x 0.5 becomes 0.1; other
				// targets get offset 0.
				if (this instanceof StampLayer)
				{
					StampLayer stampLayer = (StampLayer) this;
					if (stampLayer.pinSource != null && stampLayer.pinDestination != null)
					{
						float offset = 0;
						if (keyframe.target.equalsIgnoreCase("dx"))
						{
							offset = stampLayer.pinDestination.x;
						}
						else if (keyframe.target.equalsIgnoreCase("dy"))
						{
							offset = stampLayer.pinDestination.y;
						}
						keyframe.fromValue -= offset;
						keyframe.toValue -= offset;
					}
				}
			}
		}
		else if (name.equals("effect"))
		{
			Log.d("ImageLayer","Parse effect");
			String type = attributes.getValue("type");
			Log.d("ImageLayer","Parse effect 2");
			if (type.equals("map"))
			{
				Log.d("ImageLayer","Parse effect 3");
				if (attributes.getValue("alpha") != null)
				{
					alpha = Float.parseFloat(attributes.getValue("alpha"));
				}
			}


			Log.d("ImageLayer","Parse effect 4");
		}
		else if (name.equals("target"))
		{
			String type = attributes.getValue("type");
			if (type != null)
			{
				if (type.equals("face"))
				{
					this.faceMode = true;
					float x1 = Float.parseFloat(attributes.getValue("x1"));
					float x2 = Float.parseFloat(attributes.getValue("x2"));
					float y1 = Float.parseFloat(attributes.getValue("y1"));
					float y2 = Float.parseFloat(attributes.getValue("y2"));

					// Scale horizontally around the centre by 480/640
					x1 = 0.5f - (0.5f - x1) * 480/640;
					x2 = 0.5f + (x2 - 0.5f) * 480/640;

					// Example: x1 0.1 and x2 0.9 become 0.2 and 0.8, and y is kept as given.
					this.mapRect = new RectF(x1, y1, x2, y2);

				}
				else if (type.equals("rect"))
				{
					float x1 = Float.parseFloat(attributes.getValue("x1"));
					float x2 = Float.parseFloat(attributes.getValue("x2"));
					float y1 = Float.parseFloat(attributes.getValue("y1"));
					float y2 = Float.parseFloat(attributes.getValue("y2"));
					size = new PointF(x2 - x1, y2 - y1);
					origin = new PointF(x1, y1);
				}
			}
			else
			{
				Log.d("ASS","Type null");
			}
		}
	}

	@Override
	void loadFrame()
	{
		// Out-of-range indices show frame 0; framePaths must not be empty here.
		if (frameIndex < 0 || frameIndex >= framePaths.size())
		{
			frameIndex = 0;
		}
		// Skips decoding when the path is unchanged, which also covers consecutive duplicate paths
		// from the sequence fallback.
		if (currentPath != null && currentPath.equals(framePaths.get(frameIndex)))
		{
			return;
		}
		currentPath = framePaths.get(frameIndex);

		// Decodes on the calling thread; a file that cannot be decoded gives a null bitmap.
		currentBitmap = BitmapFactory.decodeFile(StorageUtils.resolveStoragePath(currentPath));

		if(view != null){
			view.setImageBitmap(currentBitmap);
		}
	}

	@Override
	void animate(float time)
	{
		applyKeyframes(time);
	}

	/**
	 * Removes framePaths entries past the largest index either table can reach. Example:
	 * frameValues {0,2} with no cycle gives a maximum of 2, so paths 3 and above go. With neither
	 * table set, only path 0 remains.
	 */
	public void trimFrames()
	{
		if (!this.animated)
			return;

		int maxVal = 0;
		if(frameValues != null){
			for (int i : frameValues)
			{
				if (i > maxVal)
				{
					maxVal = i;
				}
			}
		}

		if(indexMode && cycleValues != null){
			for (int i : cycleValues)
			{
				if (i > maxVal)
				{
					maxVal = i;
				}
			}
		}

		for (int i = framePaths.size() - 1; i >= 0; i--)
		{
			if (i > maxVal)
			{
				framePaths.remove(i);
			}
		}
	}


	/**
	 * Scales the image matrix by size and applies the stored alpha, while origin is only logged;
	 * ImageLayer.update does not call this.
	 */
	@Override
	public void applyMatrix(float time)
	{
		Matrix mtx = new Matrix();
		mtx.reset();

		Log.d("ImageLayer",currentPath+" Initial size = "+this.size.x+","+this.size.y);
		Log.d("ImageLayer",this.currentPath+"Initial pos = "+this.origin.x+","+this.origin.y);

		//Just set direct scale
		mtx.setScale(this.size.x,this.size.y);

		//Alpha only
		view.setAlpha(alpha);

		//Set the new image matrix
		view.setImageMatrix(mtx);

	}

	/**
	 * Works only in face mode while the view has a parent. It sizes the view to mapRect in pixels
	 * and pivots it on the parent centre. It then solves a homography from the full parent
	 * rectangle to the face quad, both relative to that centre, and reads scale, rotation and
	 * translation from the coefficients.
	 */
	public void fitFace()
	{

		if(!faceMode) return;


		if(view.getParent() == null)
			return;

		PointF parentSize = this.getParentSize();
		RectF layerRect = new RectF(0,0, parentSize.x, parentSize.y);

		// Makes sure the current frame's bitmap is loaded before the view is transformed.
		loadFrame();


		try
		{
			float vW = layerRect.width();
			float vH = layerRect.height();


			FrameLayout.LayoutParams vLP = (FrameLayout.LayoutParams)view.getLayoutParams();
			vLP.leftMargin = (int) (mapRect.left * vW);
			vLP.topMargin = (int) (mapRect.top * vH);
			vLP.width = (int) (mapRect.width() * vW);
			vLP.height = (int) (mapRect.height() * vH);


			// The pivot is the parent centre in view-local coordinates, matching the centred
			// points given to the solver.
			view.setPivotX(vW/2f- vLP.leftMargin);
			view.setPivotY(vH/2f- vLP.topMargin);


			PointF center = new PointF(vW/2f, vH/2f);

			// Parent corners in the order top-left, bottom-left, top-right, bottom-right, the same
			// order used for destPoints.
			float[] srcPoints = new float[] { 0 - center.x,0 - center.y, 0 - center.x,vH - center.y, vW- center.x,0 - center.y, vW- center.x,vH - center.y };

			//Quad corners, relative to the centre
			float[] destPoints = new float[] {
					(faceMapping.topLeft.x * vW) - center.x,
					(faceMapping.topLeft.y * vH) - center.y,
					(faceMapping.bottomLeft.x * vW) - center.x,
					(faceMapping.bottomLeft.y * vH) - center.y,

					(faceMapping.topRight.x * vW) - center.x,
					(faceMapping.topRight.y * vH) - center.y,
					(faceMapping.bottomRight.x * vW) - center.x,
					(faceMapping.bottomRight.y * vH) - center.y,
			};

			if(solver == null)
				solver = new NativeModule(null);

			double[] resultValues = solver.computeHomography(srcPoints, destPoints);

			// Indices 6 and 7 are read as the translation, and 0, 1, 3 and 4 as the linear part.
			double tx = resultValues[6];
			double ty = resultValues[7];

			//Coeff 0 and 3 are involved in the cos(x) for X scaling and Y skew (respectively)
			double scaleX = Math.sqrt(resultValues[0]*resultValues[0] + resultValues[3]*resultValues[3]);

			//If coefficient seems to be a reflection, negate result
			if(resultValues[0] < 0){
				scaleX = -scaleX;
			}

			//Coeff 1 and 4 are involved in the cos(x) for Y scaling and X skew (respectively)
			double scaleY = Math.sqrt(resultValues[1]*resultValues[1] + resultValues[4]*resultValues[4]);

			//If coefficient seems to be a reflection, negate result
			if(resultValues[4] < 0){
				scaleY = -scaleY;
			}

			//Rotation angle from coefficients 1 and 4
			double rotation =  Math.atan2(resultValues[1], resultValues[4]);

			//Convert to degrees
			rotation = Math.toDegrees(rotation);

			view.setScaleX((float)scaleX);
			view.setScaleY((float)scaleY);


			view.setTranslationX((float)tx);
			view.setTranslationY((float)ty);

			view.setRotation((float) rotation);
		}
		catch(Exception e)
		{

			// Any failure, such as a null mapRect or faceMapping or a solver error, resets the
			// view to identity transforms; layout params already set stay.
			view.setScaleX(1);
			view.setScaleY(1);

			view.setTranslationX(0);
			view.setTranslationY(0);

			view.setRotation(0);
		}


	}




	/**
	 * Sets the layout params from the parent size. Face mode leaves them to fitFace, a non-empty
	 * mapRect places the view at its fractional rect, and otherwise the view fills the parent.
	 * Example: mapRect 0.1,0.2 to 0.6,0.7 in a 1000x2000 parent gives margins 100,400 and a size
	 * of 500x1000.
	 */
	public void setupLayer(){
		Log.d("ImageLayer","Setup contents layer");

		PointF parentSize = this.getParentSize();
		RectF layerRect = new RectF(0,0, parentSize.x, parentSize.y);

		if(this.faceMode)
		{
			Log.d("ImageLayer","require face");
		}
		else if(this.mapRect != null && this.mapRect.width() != 0)
		{
			Log.d("ImageLayer","do mapping");

			float x = this.mapRect.left;
			float y = this.mapRect.top;
			float width = this.mapRect.width();
			float height = this.mapRect.height();

			x *= layerRect.width();
			y *= layerRect.height();
			width *= layerRect.width();
			height *= layerRect.height();

			Log.d("ImageLayer","x "+x);
			Log.d("ImageLayer","y "+y);
			Log.d("ImageLayer","w "+width);
			Log.d("ImageLayer", "h " + height);

			FrameLayout.LayoutParams vLP = (FrameLayout.LayoutParams)view.getLayoutParams();
			vLP.leftMargin = (int)(x);
			vLP.topMargin = (int)y;
			vLP.width = (int)width;
			vLP.height = (int)height;

		}
		else
		{
			Log.d("ImageLayer","no mapping");

			FrameLayout.LayoutParams vLP = (FrameLayout.LayoutParams)view.getLayoutParams();
			vLP.leftMargin = 0;
			vLP.topMargin = 0;
			vLP.width = (int)layerRect.width();
			vLP.height = (int)layerRect.height();

			Log.d("ImageLayer","w "+vLP.width);
			Log.d("ImageLayer", "h " + vLP.height);
		}

	}


}
