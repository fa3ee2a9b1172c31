/*
 * Runs one segment as a webcam video played through a VideoReader, whose frames are shown in the
 * segment's WebcamLayer, and saves or loads the segment's script settings as XML. load reads the
 * layout dictionary for background music, audio and layers, points every WebcamLayer at the webcam
 * video path, then reads the script file. play needs both the webcam video and the layout file; it
 * resumes a paused reader or starts a new one. When playback ends, the reader reference is cleared
 * and the listener is told the segment is done. A separate MediaPlayer plays one audio clip at a
 * time.
 */
package norvibex;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.util.Log;
import android.util.Xml;

import app.video.VideoReader;

import com.beltato.moooplus.MainActivity;
import com.beltato.moooplus.PathUtils;
import com.beltato.moooplus.Quad;
import com.beltato.moooplus.XmlDictionaryParser;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import org.xmlpull.v1.XmlSerializer;

public class ScriptLayer extends Segment implements VideoReader.ReaderListener{

	public String content;
	public int fontSize;
	public int speed;
	VideoReader player;
	
	
	public ScriptLayer(){
		super();
		// Segment type and an empty objects list are set for every new instance, before any load.
		this.type = SegmentType.Webcam;
		objects = new ArrayList<Object>();
	}
		
	
	/**
	 * Writes the shape that parseScript reads back: a script element with fontSize, fontType and
	 * speed attributes and a content child holding the text; any exception is printed and
	 * swallowed.
	 */
	private void writeScriptFile(){
		String path = getScriptPath();
		new File(path).delete();	
		try 
		{ 
			FileOutputStream fos = new FileOutputStream(path); 
			XmlSerializer xmlSerializer = Xml.newSerializer(); 
			// Indented output only changes whitespace; parseScript reads the same values either
			// way.
			xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true); 
			xmlSerializer.setOutput(fos, "UTF-8"); 
			xmlSerializer.startDocument("UTF-8", null);		
				xmlSerializer.startTag("", "script"); 
					xmlSerializer.attribute("", "fontSize", Integer.toString(this.fontSize));
					xmlSerializer.attribute("", "fontType", "Arial");
					xmlSerializer.attribute("", "speed", Integer.toString(speed));
					
					xmlSerializer.startTag("", "content"); 		
					xmlSerializer.text(content);
					xmlSerializer.endTag("", "content"); 
					
				
				xmlSerializer.endTag("", "script"); 
			xmlSerializer.endDocument(); 
			xmlSerializer.flush(); 
			fos.close(); 
		} catch (Exception e) { 
			e.printStackTrace(); 
		} 
	
	}
	
	@Override
	public void load(){
		// Without a layout file load returns at once, so the layers, audio and script fields keep
		// their previous values.
		if(!new File(getLayoutPath()).exists()) 
			return;
		
		Hashtable<String, Object> dict = XmlDictionaryParser.readDictionary(getLayoutPath());		
		Hashtable<String, Object> segment = (Hashtable<String, Object>) XmlDictionaryParser.getNested(dict, "segment");		
		
		Hashtable<String, Object> subDict = (Hashtable<String, Object>) XmlDictionaryParser.getNested(segment, "backgroundMusic");
		loadBgm(subDict);
		
		subDict = (Hashtable<String, Object>) XmlDictionaryParser.getNested(segment, "audio");
		loadAudio(subDict);
		
		
		
		// The layer list sits at segment, layers, layer, one level below the segment dictionary
		// used above.
		ArrayList<Hashtable> layers = (ArrayList<Hashtable>)XmlDictionaryParser
				.getNested(dict, "segment", "layers", "layer");
		
		Log.d("ASS", "Dict = " + segment.toString());
		//Load background layers
		parseLayers(layers);
		
		
		// Runs after parseLayers so that the WebcamLayer objects it created receive the current
		// webcam path.
		for(Layer l : this.layers)
		{
			if(l instanceof WebcamLayer)
			{
				((WebcamLayer)l).imagePath = this.getWebcamPath();
			}
		}
		
		parseScript();
	
		
	}
	
	/**
	 * Hands the frame to whichever WebcamLayer findLayer returns; with no such layer the frame is
	 * dropped.
	 */
	public void setFrame(Bitmap b)
	{
		WebcamLayer image = (WebcamLayer) this.findLayer(WebcamLayer.class);
		if(image!=null) image.setBitmap(b);
	}
	
	@Override
	public void draw(final Bitmap b, float currentTime, Quad initialTranslation, Bitmap overlay, Object caller)
	{
		//Update the frame on the UI thread
		MainActivity.instance.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				ScriptLayer.this.setFrame(b);
			}
		});
		
	}
	
	@Override
	public boolean isReady()
	{
		if(!new File(this.getWebcamPath()).exists()) return false;
		if(!new File(this.getLayoutPath()).exists()) return false;
		
		return true;
	}
	
	@Override
	public void play()
	{
		if(!isReady())
			return;
		
		super.play();
		
		// A paused reader is resumed in place; only when none exists or it is not paused is a new
		// reader created.
		if(player != null && player.isPaused())
		{
			player.resume();
			return;
		}
		
		player = new VideoReader(this);
		player.startPlayback(this.getWebcamPath(), null);
	}
	
	public void setWebcamPath(String path)
	{
		this.webcamPath = path;
	}
	
	@Override
	public void finish()
	{
		// With no reader running, onPlaybackFinished is called directly so the listener is still
		// told the segment is done.
		if(player != null)
			player.stop();
		else
			this.onPlaybackFinished();
		
	}
	
	public boolean playAudio(String path)
	{
		// A clip still playing blocks a new one and the call returns false; a finished or stopped
		// player is simply dropped.
		if (this.audioPlayer != null && audioPlayer.isPlaying())
			return false;
		
		audioPlayer = null;
		
		if(new File(path).exists())
		{
			Log.d("SPELL","Load audio from " + path);
			try {
				audioPlayer = new MediaPlayer();
				audioPlayer.setDataSource(path);
				audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	 
					@Override
					public void onCompletion(MediaPlayer mediaPlayer) {
						// On completion the player releases itself and clears the field, so the
						// next playAudio can start a fresh one.
						mediaPlayer.release();
						audioPlayer = null;
					}
	 
				 });
				audioPlayer.prepare();
				audioPlayer.start();
				return true;			
			
			}catch(Exception e){
				e.printStackTrace();
				audioPlayer = null;
				return false;
			}
		}
		
		return false;
	}
	
	private MediaPlayer audioPlayer;
	
	@Override
	public void pause()
	{
		super.pause();
		if(player!=null) player.pause();
	}
	
	@Override
	public void saveXml(){
		writeScriptFile();
	}
	
	/**
	 * An explicit path set through setWebcamPath wins; while it is null the path falls back to
	 * webcam.mp4 resolved for this segment.
	 */
	String webcamPath;
	public String getWebcamPath(){
		return this.webcamPath==null ? resolvePath("webcam.mp4") : webcamPath;
	}
	
	String getScriptPath(){
		return resolvePath("script.xml");
	}


	public ArrayList<Object> objects;
	
	@Override
	public void onPlaybackFinished() {
		// Clearing the reader makes the next play create a new VideoReader instead of trying to
		// resume.
		player = null;
		if(listener!=null){
			listener.get().onSegmentDone(this);
		}
		
	}
	

	/**
	 * fontSize and speed must be integer strings; a missing or non-numeric value makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	void parseScript(){
		if(!new File(this.getScriptPath()).exists()) return;
		
		Hashtable<String, Object> scriptDict = XmlDictionaryParser.readDictionary(getScriptPath());
		
		this.fontSize = Integer.parseInt((String) XmlDictionaryParser.getNested(scriptDict, "script", "fontSize"));
		
		this.content = (String) XmlDictionaryParser.getNested(scriptDict, "script", "content", "text");
		

		this.speed = Integer.parseInt((String)XmlDictionaryParser.getNested(scriptDict, "script", "speed"));
		
	}
	
	public boolean playBackgroundMusic()
	{
		return this.playAudio(audioFile);
	}
	
	/**
	 * Builds a path from audioFile's parent directory, a locale code and audioFile's file name,
	 * trying ZH before EN; the first path that exists is played and its result returned without
	 * trying the next locale.
	 */
	public boolean playLocalizedAudio()
	{
		String fileName = PathUtils.fileName(audioFile);
		String[] locales = {"ZH", "EN"};
		
		for(String ln : locales){
			String localeDir = PathUtils.resolvePath(PathUtils.parentDir(audioFile), ln);
			String path = PathUtils.resolvePath(localeDir, fileName);
			if(new File(path).exists()){
				return this.playAudio(path);
			}
		}
		
		return false;
		
	}
	
	public void stopAudio()
	{
		// Stops without releasing or clearing the player; a stopped player no longer reports
		// isPlaying, so a later playAudio replaces it.
		if(audioPlayer != null)
		{
			audioPlayer.stop();
		}
	}
	
}
