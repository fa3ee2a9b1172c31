/*
 * Holds one profile and keeps weak references to the image and text views bound to it, posting the
 * current thumbnail and label to each live view whenever those change. bindImage shows a default
 * photo and starts at most one thumbnail download at a time. A downloaded thumbnail is saved as
 * PNG under Thumbs; a failed one falls back to that saved copy or to the default photo. The
 * teacher role grants sharing and full access.
 */
package portfolio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.ETLlearning.ETLPlays.R;
import com.beltato.moooplus.HttpHelper;
import com.beltato.moooplus.MainActivity;
import com.beltato.moooplus.PathUtils;
import com.beltato.moooplus.StorageUtils;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONObject;

public class PortfolioEntry {

	public String name;
	public String thumbUrl;
	public Bitmap thumbnail;
	public ArrayList<Hashtable<String, String>> records;
	
	public String email;
	public String country;
	public String role;
	public String label;
	public String school;
	public JSONObject info;
	/**
	 * Weak references keep the entry from holding views alive; cleared ones are removed on the
	 * next refresh.
	 */
	private ArrayList<WeakReference<ImageView>> imageViews = new ArrayList<WeakReference<ImageView>>();
	private ArrayList<WeakReference<TextView>> textViews = new ArrayList<WeakReference<TextView>>();
	
	public boolean visible = true;

	/**
	 * Decoded once on first use and shared by every entry.
	 */
	private static Bitmap defaultThumb;
	private static Bitmap defaultPhoto(Context c)
	{
		if(defaultThumb == null)
		{
			defaultThumb = BitmapFactory.decodeResource(c.getResources(), R.drawable.default_photo);
		}
		
		return defaultThumb;
	}
	
	private void refreshImages(){
		// Walking backwards keeps removals from shifting the elements still to be visited.
		for(int i=imageViews.size()-1;i>=0;i--)
		{
			WeakReference<ImageView> ref = imageViews.get(i);
			if(ref.get()==null)
			{
				Log.d("ASS","Remove stale reference!");
				imageViews.remove(ref);
			}else{
				final ImageView imageView = ref.get();
			
				// Posting runs the update on the view's UI thread, since refreshes also come from
				// download completion; a null thumbnail shows the default photo.
				imageView.post(
						new Runnable(){
							public void run()
							{
								imageView.setImageBitmap(thumbnail==null ? defaultPhoto(imageView.getContext()) : thumbnail);
							}
						});
			}
					
		}
	}
	
	private void refreshLabels(){
		for(int i=textViews.size()-1;i>=0;i--)
		{
			WeakReference<TextView> ref = textViews.get(i);
			if(ref.get()==null)
			{
				textViews.remove(ref);
			}else{
				final TextView textView = ref.get();
				textView.post(
						new Runnable(){
							public void run()
							{
								textView.setText(label);
							}
						});
			}		
		}
	}
	
	public void setThumbnail(Bitmap bmp)
	{
		thumbnail = bmp;
		refreshImages();
	}
	
	
	/**
	 * Set while a download is running so views bound before it finishes do not start another;
	 * cleared at the end of onThumbLoaded.
	 */
	private boolean downloading = false;
	public void bindImage(ImageView imageView)
	{
		Log.d("ASS","Bind!");
		imageViews.add(new WeakReference(imageView));
		
		if(this.thumbnail!=null)
		{
			Log.d("ASS","Update!");
			refreshImages();
		}else{
			imageView.setImageBitmap(defaultPhoto(imageView.getContext()));
			// The default photo is shown at once; the download result reaches this view through
			// refreshImages.
			if(!downloading)
			{
				Log.d("ASS","Download!");
				downloading = true;
				new ThumbDownloadTask().execute(new String[]{thumbUrl});
			}
			
		}
	}
	
	public void bindLabel(TextView label)
	{
		textViews.add(new WeakReference(label));
		refreshLabels();
	}
	
	public void setLabel(String str)
	{
		label = str;
		refreshLabels();
	}
	
	private class ThumbDownloadTask extends AsyncTask
	{  
		protected Bitmap downloadBitmap(String... params)
		{
			String url = params[0];
			// A null URL skips the network and yields null, so onThumbLoaded falls back to the
			// saved copy or default photo.
			if(url == null) return null;
			
			url = HttpHelper.encodeUrl(params[0]);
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
		  
	    protected Object doInBackground(Object[] params) {  
	    	
	    	return downloadBitmap((String[])params);
	    }  
	  
	    protected void onPostExecute(Object result) {  
	    	onThumbLoaded((Bitmap)result);
	    }  
	    
	    protected void onThumbLoaded(Bitmap bmp)
		{
	    	Log.d("ASS","Post execute!");
	    	thumbnail = bmp;
	    	
			// The saved copy is keyed by the URL's file name under Thumbs.
			String path = "Thumbs/" + PathUtils.fileName(thumbUrl);
			if(thumbnail == null)
			{
				Log.d("ASS","Thumb null!");
				if(StorageUtils.fileExists(path))
					thumbnail = BitmapFactory.decodeFile(StorageUtils.resolveStoragePath(path));
				else
				{
					thumbnail = defaultPhoto(MainActivity.instance);
				}
					
			}
			else
			{
				// A fresh download replaces the saved copy; PNG is lossless, so the quality value
				// 90 has no effect.
				if(StorageUtils.fileExists(path)) StorageUtils.deleteFile(path);
				try {
					FileOutputStream fos = new FileOutputStream(StorageUtils.resolveStoragePath(path));
					thumbnail.compress(Bitmap.CompressFormat.PNG, 90, fos);
		            fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
				
	    	// Every bound view is updated before the flag is cleared, allowing a later bind to
	    	// download again only if needed.
	    	refreshImages();
	    	downloading = false;
			
		}
	}

	public boolean isTeacher() {
		// Case-sensitive exact match; a null role is never a teacher.
		return this.role!=null && this.role.equals("teacher");
	}

	/**
	 * Sharing and full access both follow the teacher check.
	 */
	public boolean canShare() {
		return isTeacher();
	}

	public boolean hasFullAccess() {
		return isTeacher();
	}
}
