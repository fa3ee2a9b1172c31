package com.beltato.moooplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Hashtable;

/** Issue 5: the key/value dictionary files (mod.txt, project.plist, castings.plist). */
public class StorageUtilsTest extends AppTestBase {

    @Test
    public void dictionarySavesLoadsAndReportsAMissingFile() {
        Hashtable<String, String> dict = new Hashtable<>();
        dict.put("scene1.mp4", "1500000000000");
        dict.put("photos/Hen.png", "");
        StorageUtils.saveDictionary(dict, "RemoteProjects/f1/mod.txt");
        assertEquals(dict, StorageUtils.loadDictionary("RemoteProjects/f1/mod.txt"));

        dict.remove("photos/Hen.png");
        StorageUtils.saveDictionary(dict, "RemoteProjects/f1/mod.txt");
        assertEquals(dict, StorageUtils.loadDictionary("RemoteProjects/f1/mod.txt"));

        assertNull(StorageUtils.loadDictionary("RemoteProjects/f2/mod.txt"));
    }
}
