/*
 * Fills a list cell from an ActivityItem: a formatted date, a comment count, a fixed shared value,
 * a type badge coloured by the item's owner, and an actor line followed by the item's tags. The
 * thumbnail is downloaded on a background thread from the URL in the item's title and set on the
 * cell when done. The child views are found by id, so the cell's layout must contain all six.
 */
package portfolio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ETLlearning.ETLPlays.R;
import com.beltato.moooplus.ActivityItem;
import com.beltato.moooplus.HttpHelper;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class PortfolioCell extends FrameLayout{

	
    public PortfolioCell(Context context, AttributeSet attrs){
    	super(context, attrs);	
    }

	public void setContent(final ActivityItem activity) {
		ImageView thumb = (ImageView)this.findViewById(R.id.cell_video_image_thumb);
		TextView dateText = (TextView)this.findViewById(R.id.cell_video_text_date);
		TextView actorText = (TextView)this.findViewById(R.id.cell_video_text_actor);
		TextView sharedText = (TextView)this.findViewById(R.id.cell_video_text_shared);
		TextView commentText = (TextView)this.findViewById(R.id.cell_video_text_comment);
		TextView typeText = (TextView)this.findViewById(R.id.cell_video_text_type);
		
		// The pattern gives a two-digit day, the full month name, a four-digit year and a 12-hour
		// time with AM/PM marker.
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy, h:mm a");
		String dateString = sdf.format(activity.date);
		
		dateText.setText(dateString);
		
		String comment = "";
		// Only a level above 1 uses the plural string; 0 and 1 both use the singular one.
		if(activity.level > 1) comment = this.getContext().getString(R.string.n_comments, activity.level);
		else comment = this.getContext().getString(R.string.n_comment, activity.level);
		commentText.setText(comment);
		
		sharedText.setText(this.getContext().getString(R.string.shared,"No"));
		
		
		// The raw owner text is the default badge label; Act and Speak replace it with string
		// resources, while Tell and any other owner keep it.
		typeText.setText(activity.owner);
		
		if(activity.owner.equals("Act"))
		{
			typeText.setText(R.string.act_2);
			actorText.setText(R.string.acted_by_2);
			int color = Color.argb(255, 20, 150,255);
			typeText.setBackgroundColor(color);
		}else if(activity.owner.equals("Speak"))
		{
			typeText.setText(R.string.speak_2);
			actorText.setText(R.string.presented_by);
			int color = Color.argb(255, 75, 170,10);
			typeText.setBackgroundColor(color);
		}else if(activity.owner.equals("Tell"))
		{
			actorText.setText("Told By: ");
			int color = Color.argb(255, 120, 60,230);
			typeText.setBackgroundColor(color);
		}else
		{
			actorText.setText("");
		}
		
		// Null tags count as an empty list; for tags a and b the actor line becomes the actor
		// label, a space, then "a, b".
		ArrayList<String> tagList = activity.tags==null ? new ArrayList<String>() : activity.tags;
		
		String tags = "";
		for(String tag : tagList)
		{
			if(tags.length()>0) tags += ", ";
			tags += tag;
		}
		
		actorText.setText(actorText.getText() + " " + tags);
		// Clearing the image first keeps the previous bitmap from showing while the new one
		// downloads.
		thumb.setImageBitmap(null);
		// doInBackground runs off the UI thread and onPostExecute on it; a failed download returns
		// null, which leaves the thumbnail empty.
		new AsyncTask() {  
			   
		    @Override  
		    protected Bitmap doInBackground(Object[] params) {  
		    	String url = HttpHelper.encodeUrl((String)params[0]);
		    	Log.d("ASS","Download bitmap from " + url);
		   
		    	Bitmap bitmap = null;
		    	
				try {
					URL url2 = new URL(url);
					URLConnection conn = url2.openConnection();
					InputStream in = HttpHelper.openFollowingRedirects(conn).stream;
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
				} catch (Exception e) {
					Log.e("Error", String.valueOf(e.getMessage()));
					e.printStackTrace();
				}
				
		    	return bitmap;
		    }  
		  
		    @Override  
		    protected void onPostExecute(Object result) {  
		    	onThumbLoaded((Bitmap)result);
		    }  

			protected void onThumbLoaded(Bitmap bmp)
			{
				thumb.setImageBitmap(bmp);
			}
		}.execute(new String[]{activity.title});
		
	}


}
