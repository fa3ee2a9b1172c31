/*
 * Layer read from XML effect and target elements: it runs the base parser first, then takes a map
 * effect's alpha and a rect target's corners as origin and size.
 */
package app.overlay;

import android.graphics.PointF;

import org.xml.sax.Attributes;

public class EffectLayer extends Layer
{

	@Override
	public void parseElement(String name, Attributes attributes)
	{
		super.parseElement(name, attributes);

		if (name.equals("effect"))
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
				// Size is the corner difference and origin the top-left corner, e.g. x1 0.1 and x2
				// 0.6 give a width of 0.5.
				size = new PointF(x2 - x1, y2 - y1);
				origin = new PointF(x1, y1);
			}
		}
	}
}
