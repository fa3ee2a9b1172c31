/*
 * Base for overlay layers defined in XML and backed by an ImageView. parseElement is fed one
 * element at a time and fills the keyframes, alpha, origin and size. init must run before any call
 * that touches view. Each update runs animate, which applies the keyframes active at that time to
 * the view's alpha and translation, and then applyMatrix, which subclasses override along with
 * loadFrame.
 */
package app.overlay;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class Layer
{
	/**
	 * Internal state variables
	 */
	double alphaValue; //interpolated from last keyframe

	double translationXRatio; //interpolated from last keyframe
	double translationYRatio;

	/**
	 * Attributes parsed from XML layer
	 */

	public ImageView view;

	public boolean animated;

	/**
	 * Top-left corner and extent from a rect target, defaulting to 0,0 and 1,1.
	 */
	public PointF origin;
	public PointF size;
	public float alpha = 1;

	/**
	 * Image paths by frame index, filled by subclasses while parsing.
	 */
	List<String> framePaths = new ArrayList<>();

	List<Keyframe> keyframes = new ArrayList<>();

	RectF bounds;

	public EffectLayer subLayer = null;

	public String currentPath;

	/**
	 * Directory that source file names are resolved against; it must be set before source elements
	 * are parsed.
	 */
	public String basePath;

	public Layer()
	{
		super();
		origin = new PointF(0, 0);
		size = new PointF(1, 1);
	}


	/**
	 * Update the state of the layer view, animating as required,
	 * re-applying transformation matrix, loading the new frame etc.
	 */
	public void update(float time)
	{

		if(framePaths != null && framePaths.size() > 0)
			Log.d("UPDATE", "Update " + framePaths.get(0));

		if (animated)
		{
			animate(time);
		}

		// Runs on every update, animated or not.
		applyMatrix(time);
	}


	/**
	 * Creates a new ImageView with FIT_XY scaling, so view stays null until this runs, and
	 * setHidden and the other view calls need it first.
	 */
	public void init(Context context, RectF r){

		this.bounds = r;

		view = new ImageView(context);
		view.setScaleType(ImageView.ScaleType.FIT_XY);


	}

	public void setHidden(boolean b){
		// GONE also removes the view from layout, not only from sight.
		view.setVisibility(b ? View.GONE : View.VISIBLE);
	}



	/**
	 *
	 * @param name - XML element name
	 * @param attributes - XML element attributes
	 *
	 * Subclasses should override this method
	 * in order to add to the parsing, including calling super.parseElement(...)
	 */
	public void parseElement(String name, Attributes attributes)
	{
		if (name.equals("anim"))
		{
			String atype = attributes.getValue("type");
			if (atype.equals("linear"))
			{
				Keyframe keyframe = new Keyframe();
				keyframe.startTime = Double.parseDouble(attributes.getValue("start"));
				keyframe.endTime = Double.parseDouble(attributes.getValue("end"));
				keyframe.fromValue = Double.parseDouble(attributes.getValue("from"));
				keyframe.toValue = Double.parseDouble(attributes.getValue("to"));
				keyframe.target = attributes.getValue("target");
				// Keyframes without a target are dropped and do not mark the layer animated.
				if (keyframe.target == null)
				{
					return;
				}
				keyframes.add(keyframe);
				animated = true;
			}
		}
		else if (name.equals("effect"))
		{
			String type = attributes.getValue("type");
			if (type.equals("map"))
			{
				if (attributes.getValue("alpha") != null)
				{
					alpha = Float.parseFloat(attributes.getValue("alpha"));
				}
			}
		}
		else if (name.equals("target"))
		{
			String type = attributes.getValue("type");
			if (type.equals("rect"))
			{
				float x1 = Float.parseFloat(attributes.getValue("x1"));
				float x2 = Float.parseFloat(attributes.getValue("x2"));
				float y1 = Float.parseFloat(attributes.getValue("y1"));
				float y2 = Float.parseFloat(attributes.getValue("y2"));
				size = new PointF(x2 - x1, y2 - y1);
				origin = new PointF(x1, y1);
			}
		}
	}

	void loadFrame(){}

	void animate(float time){

		applyKeyframes(time);
	}

	public void applyMatrix(float time){}

	/**
	 * For each target (alpha, x1, x2, y1, y2, dx, dy), picks the first keyframe in list order
	 * whose range holds the time; if none does, it takes the one with the latest start. Only
	 * alpha, dx and dy are applied to the view, with dx and dy taken as ratios of the parent size.
	 */
	void applyKeyframes(float time){

		if(keyframes.size() == 0) return;

		double minEndTime = -1;
		for(Keyframe ka : keyframes){
			if(minEndTime == -1 || ka.endTime < minEndTime){
				minEndTime = ka.endTime;
			}
		}

		Keyframe activeAlphaKeyframe = null;
		boolean activeAlphaFound = false;

		Keyframe activeX1Keyframe = null;
		boolean activeX1Found = false;

		Keyframe activeX2Keyframe = null;
		boolean activeX2Found = false;

		Keyframe activeY1Keyframe = null;
		boolean activeY1Found = false;

		Keyframe activeY2Keyframe = null;
		boolean activeY2Found = false;

		Keyframe activeDXKeyframe = null;
		boolean activeDXFound = false;

		Keyframe activeDYKeyframe = null;
		boolean activeDYFound = false;

		for(Keyframe ka : keyframes){


			// The range excludes endTime, so at exactly endTime a keyframe can only be a fallback,
			// and interpolate then gives its toValue.
			if(time >= ka.startTime && time < ka.endTime)
			{
				if(!activeAlphaFound && ka.target.equals("alpha"))
				{
					activeAlphaFound = true;
					activeAlphaKeyframe = ka;
				}
				else if(!activeX1Found && ka.target.equals("x1"))
				{
					activeX1Found = true;
					activeX1Keyframe = ka;
				}
				else if(!activeX2Found && ka.target.equals("x2"))
				{
					activeX2Found = true;
					activeX2Keyframe = ka;
				}
				else if(!activeY1Found && ka.target.equals("y1"))
				{
					activeY1Found = true;
					activeY1Keyframe = ka;
				}
				else if(!activeY2Found && ka.target.equals("y2"))
				{
					activeY2Found = true;
					activeY2Keyframe = ka;
				}
				else if(!activeDXFound && ka.target.equals("dx"))
				{
					activeDXFound = true;
					activeDXKeyframe = ka;
				}
				else if (!activeDYFound && ka.target.equals("dy"))
				{
					activeDYFound = true;
					activeDYKeyframe = ka;
				}
			}
			// Outside its range: keep the latest-starting keyframe per target
			else if(ka.target.equals("alpha") && !activeAlphaFound)
			{
				// Example: alpha keyframes over 0 to 1 and 2 to 3 at time 1.5 are both out of
				// range; the later start wins, so alpha is that keyframe's from value.
				if(activeAlphaKeyframe == null || activeAlphaKeyframe.startTime < ka.startTime)
				{
					activeAlphaKeyframe = ka;
				}
			}
			else if(ka.target.equals("x1") && !activeX1Found)
			{
				if(activeX1Keyframe == null || activeX1Keyframe.startTime < ka.startTime)
				{
					activeX1Keyframe = ka;
				}
			}
			else if(ka.target.equals("x2") && !activeX2Found)
			{
				if(activeX2Keyframe == null || activeX2Keyframe.startTime < ka.startTime)
				{
					activeX2Keyframe = ka;
				}
			}
			else if(ka.target.equals("y1") && !activeY1Found)
			{
				if(activeY1Keyframe == null || activeY1Keyframe.startTime < ka.startTime)
				{
					activeY1Keyframe = ka;
				}
			}
			else if(ka.target.equals("y2") && !activeY2Found)
			{
				if(activeY2Keyframe == null || activeY2Keyframe.startTime < ka.startTime)
				{
					activeY2Keyframe = ka;
				}
			}
			else if(ka.target.equals("dx") && !activeDXFound)
			{
				if(activeDXKeyframe == null || activeDXKeyframe.startTime < ka.startTime)
				{
					activeDXKeyframe = ka;
				}
			}
			else if (ka.target.equals("dy") && !activeDYFound)
			{
				if (activeDYKeyframe == null || activeDYKeyframe.startTime < ka.startTime)
				{
					activeDYKeyframe = ka;
				}
			}
		}

		if (activeAlphaKeyframe != null)
		{
			alphaValue = activeAlphaKeyframe.interpolate(time);

			if(view != null){
				view.setAlpha((float)alphaValue);
			}
		}

		if (activeDXKeyframe != null){
			translationXRatio = activeDXKeyframe.interpolate(time);

			if(view != null){
				// The ratio is scaled by the parent width, e.g. 0.25 in a 1080-wide parent shifts
				// 270 px; the shift is 0 while the view has no parent.
				view.setTranslationX((float)(translationXRatio * getParentSize().x));
			}
		}

		if (activeDYKeyframe != null){
			translationYRatio = activeDYKeyframe.interpolate(time);

			if(view != null){
				view.setTranslationY((float)(translationYRatio * getParentSize().y));
			}
		}
	}

	/**
	 * Parent size in pixels: first the laid-out size, then the layout params (negative
	 * MATCH_PARENT or WRAP_CONTENT values count as 0), then a measure pass. Returns 0,0 when the
	 * view is missing or detached.
	 */
	PointF getParentSize(){

		if(view == null || view.getParent() == null)
			return new PointF();

		View parent = (View) view.getParent();
		int w = parent.getWidth();
		int h = parent.getHeight();

		if(w == 0 || h == 0){
			w = parent.getLayoutParams().width;
			h = parent.getLayoutParams().height;


			if(w < 0){
				w = 0;
			}

			if(h < 0){
				h = 0;
			}
		}

		if(w == 0 || h == 0){
			// As a last resort, measures with exact zero specs and returns whatever measured size
			// the parent reports.
			parent.measure(
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY));
			w =  parent.getMeasuredWidth();
			h = parent.getMeasuredHeight();
		}

		return new PointF(w, h);
	}
}
