/*
 * Checks that XmlDictionaryParser.readDictionary turns an XML file into nested Hashtables that
 * getNested walks key by key, using Project.xml and story files from the stub server's data and
 * one file written on the spot. An element's text is read under a "text" key. A repeated child, or
 * a lone credit under credits, comes back as an ArrayList of tables. A file that does not exist
 * yields null. Entities and CDATA read as plain text, and indentation between elements adds no
 * "text" entry.
 */
package com.beltato.moooplus;

import static com.beltato.moooplus.XmlDictionaryParser.getNested;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;

import stubserver.StubServer;

/** Issue 5: XmlDictionaryParser on a Speak project's Project.xml and a story's credits. */
public class XmlDictionaryParserTest extends AppTestBase {
    /**
     * Story files come from the stub server's default data folder, so these tests read the same
     * files the app downloads in other tests.
     */
    private static final File STORIES = new File(StubServer.defaultDataDir(), "stories");

    @Test
    public void speakProjectBecomesNestedTables() {
        Hashtable doc = XmlDictionaryParser.readDictionary(new File(STORIES, "LittleRedHen/speak/Project.xml").getPath());
        assertEquals("The Little Red Hen - Speak", getNested(doc, "project", "name", "text"));
        // Five segment elements under segments come back as one ArrayList, kept in document order,
        // which the loop below checks type by type.
        ArrayList<Hashtable> segments = (ArrayList<Hashtable>) getNested(doc, "project", "segments", "segment");
        assertEquals(5, segments.size());
        String[] types = {"trailer", "webcam", "webcam", "text", "credit"};
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], getNested(segments.get(i), "type", "text"));
        }
        assertEquals("q1", getNested(segments.get(1), "folder", "text"));
        assertEquals("question.mp3", getNested(segments.get(1), "audio", "text"));
        // A path through an element that is absent yields null rather than throwing.
        assertNull(getNested(doc, "project", "remote", "id"));
    }

    @Test
    public void singleChildOfAPluralIsAListAndAMissingFileIsNull() {
        Hashtable doc = XmlDictionaryParser.readDictionary(new File(STORIES, "MoonRabbit.xml").getPath());
        ArrayList<Hashtable> credits = (ArrayList<Hashtable>) getNested(doc, "story", "credits", "credit");
        assertEquals(1, credits.size());
        // The credit's duration is read straight from its table with no "text" key, unlike the
        // credit's text element on the next check.
        assertEquals("3", getNested(credits.get(0), "duration"));
        assertEquals("The Moon Rabbit", getNested(credits.get(0), "text", "text"));

        // No such folder exists in the stories data, so readDictionary returns null.
        assertNull(XmlDictionaryParser.readDictionary(new File(STORIES, "Nothing/speak/Project.xml").getPath()));
    }

    @Test
    public void entitiesCdataAndIndentationReadAsTheirText() throws Exception {
        File xml = storage.newFile("Project.xml");
        Files.write(xml.toPath(), ("<project>\n  <name>Tom &amp; Jerry - Speak</name>\n"
                + "  <note><![CDATA[Read \"Hen\" <slowly>]]></note>\n</project>\n").getBytes("UTF-8"));
        Hashtable doc = XmlDictionaryParser.readDictionary(xml.getPath());
        assertEquals("Tom & Jerry - Speak", getNested(doc, "project", "name", "text"));
        assertEquals("Read \"Hen\" <slowly>", getNested(doc, "project", "note", "text"));
        // The newlines and spaces between project's children give project itself no "text" entry.
        assertNull(getNested(doc, "project", "text"));
    }
}
