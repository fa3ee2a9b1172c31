/*
 * SAX content handler that turns one scene script into a list of overlay layers. parseScene reads
 * the script from the story folder, adjusts its attribute quoting and parses it with this object
 * as handler. startElement opens a layer and sends later elements to it until endElement for that
 * layer clears currentLayer. story must be set before parseScene, and updateTime later drives
 * every layer on the UI thread.
 */
package scene;

import android.util.Log;

import com.beltato.moooplus.MainActivity;
import com.beltato.moooplus.Story;
import com.beltato.moooplus.StorageUtils;

import app.overlay.EffectLayer;
import app.overlay.FaceLayer;
import app.overlay.ImageLayer;
import app.overlay.Layer;
import app.overlay.StampElement;
import app.overlay.StampLayer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class SceneParser extends DefaultHandler {
	public String title;
	public Story story;
	private String sceneName;
	public String scriptFile;
	public List<Layer> layers = new ArrayList<Layer>();
	/**
	 * Non-null only between a layer's start and end tags; while set, every element goes to that
	 * layer.
	 */
	Layer currentLayer;
	public boolean loaded;

	private boolean parsing = false;
	private long timeMillis;

	private String pendingText;
	float layerOpacity = 0.0f;

	public SceneParser(Attributes atts) {
		this.sceneName = atts.getValue("name");
		this.scriptFile = atts.getValue("script");
		this.loaded = false;
	}

	/**
	 * The runnable reads the field when it runs rather than the passed value, so if a newer call
	 * comes first, both use the later time; 1500 ms becomes 1.5 seconds.
	 */
	public void updateTime(long timeMillis) {
		this.timeMillis = timeMillis;

		MainActivity.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (Layer layer : layers) {
					layer.update(SceneParser.this.timeMillis * 0.001f);
				}
			}
		});

	}

	/**
	 * scriptFile must contain a dot. With a story, "intro.xml" gives folder/storyId/intro_files;
	 * with neither story nor script it returns null, and with only a script the path is relative.
	 */
	String layerBasePath() {
		StringBuilder base = new StringBuilder();
		if (story == null) {
			if (scriptFile == null)
				return null;
		} else {
			base.append(story.folder).append("/").append(story.storyId)
					.append("/");
		}
		base.append(scriptFile.substring(0, scriptFile.lastIndexOf(".")));
		base.append("_files");

		return base.toString();
	}

	public void parseScene() {
		if (loaded)
			return;
		// Set before parsing, so a failed parse is not retried.
		loaded = true;
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp;
			sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// Keep external entities out of the parsed story file where the parser allows it
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored) {
			}

			xr.setContentHandler(this);
			String filePath = (story.folder + "/" + story.storyId + "/" + scriptFile);

			StringBuilder builder = new StringBuilder();
			BufferedReader br = new BufferedReader(new InputStreamReader(
					new FileInputStream(StorageUtils
							.resolveStoragePath(filePath))));
			String line;
			while ((line = br.readLine()) != null) {
				// Leading blank lines are dropped because an XML declaration must come first in
				// the document.
				if (builder.length() == 0) {
					if (!StorageUtils.isBlank(line)) {
						builder.append(line).append('\n');
					}
				} else {
					builder.append(line).append('\n');
				}
			}
			br.close();
			String xmlString = builder.toString();
			// Puts a space after each quote, then removes it after opening quotes, so a="1"b="2"
			// becomes a="1" b="2"; the last step also joins = and a quote split by whitespace.
			xmlString = xmlString.replace("\"", "\" ").replace("=\" ", "=\"").replaceAll("=\\s+\" ", "=\"");
			xr.parse(new InputSource(new StringReader(xmlString)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) {
		if (localName.equals("layer")) {
			// Image layers get trimFrames when closed; clearing currentLayer makes the following
			// elements top-level again.
			if (currentLayer instanceof ImageLayer) {
				((ImageLayer) currentLayer).trimFrames();
			}
			currentLayer = null;
		}
		
		// Closing a scriptlet ensures that at least one face layer exists, adding one with the
		// script's base path if none was parsed.
		if (localName.equals("scriptlet")) {
			FaceLayer faceLayer = null;
			for (Layer layer : layers) {
				if (layer instanceof FaceLayer) {
					faceLayer = (FaceLayer)layer;
					break;
				}
			}
			if (faceLayer == null) {
				faceLayer = new FaceLayer();
				faceLayer.basePath = layerBasePath();
				layers.add(faceLayer);
			}
		}
		
		pendingText = null;
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) {
		Log.i("INIT", "Scene init");

		if (currentLayer != null) {
			currentLayer.parseElement(localName, atts);
		} else if (localName.equals("layer")) {
			String type = atts.getValue("type");

			Layer layer = null;
			// Text layers become a StampElement built straight from the layer's attributes.
			if (type.equals("text")) {
				layer = currentLayer = new StampElement(atts);
			} else if (type.equals("image")) {
				layer = currentLayer = new ImageLayer();
				((ImageLayer) layer).basePath = layerBasePath();
			} else if (type.equals("stamp")) {
				layer = currentLayer = new StampLayer();
				((StampLayer) layer).basePath = layerBasePath();
			} else if (type.equals("process")) {
				layer = currentLayer = new EffectLayer();
			} else {
				return;
			}
			layers.add(layer);
		}
	}
}
