/*
 * Linear tween of one named property between two times, holding the start value before the range
 * and the end value after it.
 */
package app.overlay;

public class Keyframe
{
	public double startTime;
	public double endTime;
	public double fromValue;
	public double toValue;

	public String target;
	
	
	public double interpolate(double time)
	{
		double duration = endTime - startTime;
		
		if(time < startTime)
		{
			return fromValue;
		}
		else if(time > endTime)
		{
			return toValue;
		}
		else
		{
			// Example: 0 to 1 over 2 to 4 seconds gives 0.25 at 2.5 seconds.
			return fromValue + ((time - startTime) * (toValue - fromValue) / duration);
		}
	}
	
	
}
