/*
 * Turns an XML file into nested Hashtables. Each element becomes a table of its attributes, stored
 * in its parent under the tag name; repeated tags are collected into an ArrayList, and non-blank
 * text is kept under "text". A stack of open tables links the pull-parser events, and its bottom
 * entry is the root that parse returns. readDictionary wraps parse and returns null on any error,
 * and getNested walks the result by keys.
 */
package com.beltato.moooplus;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlDictionaryParser {
    private ArrayList<Hashtable> stack;
    private String textBuffer;
    
    /**
     * Returns null as soon as a key is missing or a step reaches something that is not a table,
     * such as an ArrayList of repeated tags, so the caller must step into lists itself.
     */
    public static Object getNested(Hashtable hash, String... args) {
        Object node = hash;
        for (String key : args) {
            if (!(node instanceof Hashtable))
                return null;
            
            if (!((Hashtable) node).containsKey(key))
                return null;
            
            node = ((Hashtable) node).get(key);
        }
        
        return node;
    }
    
    public static Hashtable readDictionary(String path) {
        Log.d("ASS", "Read dictionary from file:" + path);
        Hashtable ret = null;
        try {
            ret = (new XmlDictionaryParser()).parse(path);
            Log.d("ASS", "Ret = " + ret.toString());
        } catch (Exception err) {
            ret = null;
        }
        
        return ret;
    }
    
    private void onStartTag(XmlPullParser xpp, String name) {
        textBuffer = "";
        Hashtable parent = stack.get(stack.size() - 1);
        Hashtable hash = new Hashtable();
        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            hash.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
        }
        
        // A tag becomes a list if it repeats under the same parent, or if the grandparent holds
        // this parent under the tag name plus "s", e.g. <items><item/></items> gives
        // items={item=[{}]} even for a single item.
        Object existing = parent.get(name);
        boolean isPlural = false;
        if (stack.size() >= 2) {
            Hashtable gparent = stack.get(stack.size() - 2);
            isPlural = gparent.get(name + "s") == parent;
        }
        
        if (existing != null || isPlural) {
            ArrayList array;
            // On the second occurrence the first table is moved into a new list, so no earlier
            // sibling is lost.
            if (existing == null || !(existing instanceof ArrayList)) {
                array = new ArrayList<Hashtable>();
                if (existing != null)
                    array.add(existing);
                
                parent.put(name, array);
            } else {
                array = (ArrayList)existing;
            }
            
            array.add(hash);
        } else {
            parent.put(name, hash);
        }
        
        stack.add(hash);
    }
    
    /**
     * Text is stored when the element closes and replaces any earlier string under "text"; a child
     * element named "text", which is a table, is left alone.
     */
    private void onEndTag(XmlPullParser xpp, String name) {
        Hashtable hash = stack.get(stack.size() - 1);
        
        if (textBuffer.length() > 0) {
            Object prev = hash.get("text");
            if (prev == null || prev instanceof String)
                hash.put("text", textBuffer);
            
            textBuffer = "";
        }
        
        stack.remove(stack.size() - 1);
    }
    
    /**
     * Text pieces are joined with newlines; text gathered before a child's start tag is dropped,
     * because onStartTag resets the buffer.
     */
    private void onText(XmlPullParser xpp, String text) {
        if (textBuffer.length() > 0)
            textBuffer += "\n";
        
        textBuffer += text;
    }
    
    /**
     * Each call resets the stack and the text buffer, so an instance can parse again, but only one
     * file at a time.
     */
    public Hashtable parse(String path) throws IOException, XmlPullParserException {
        stack = new ArrayList<>();
        textBuffer = "";
        stack.add(new Hashtable());
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser xpp = factory.newPullParser();
        
        InputStream in_s = new FileInputStream(path);
        
        xpp.setInput(in_s, null);
        
        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name = xpp.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    onStartTag(xpp, xpp.getName());
                    break;
                case XmlPullParser.END_TAG:
                    onEndTag(xpp, xpp.getName());
                    break;
                case XmlPullParser.TEXT:
                    // Whitespace-only text between tags is ignored.
                    if (xpp.getText().trim().length() > 0)
                        onText(xpp, xpp.getText());
                    break;
            }
            
            eventType = xpp.next();
        }
        
        in_s.close();
        
        return stack.get(0);
    }
    
}
