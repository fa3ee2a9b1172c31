/*
 * Checks StorageUtils' dictionary files under the storage folder. Saving and then loading gives
 * back an equal table, a missing file loads as null, a file without a final newline still loads,
 * and a '..' step from the storage folder resolves outside it.
 */
package com.beltato.moooplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Issue 5: the key/value dictionary files (mod.txt, project.plist, castings.plist). */
public class StorageUtilsTest extends AppTestBase {

    @Test
    public void dictionarySavesLoadsAndReportsAMissingFile() {
        Hashtable<String, String> dict = new Hashtable<>();
        dict.put("scene1.mp4", "1500000000000");
        // An empty value must survive the round trip as well.
        dict.put("photos/Hen.png", "");
        StorageUtils.saveDictionary(dict, "RemoteProjects/f1/mod.txt");
        assertEquals(dict, StorageUtils.loadDictionary("RemoteProjects/f1/mod.txt"));

        // Saving a smaller table overwrites the file, so the removed key does not come back.
        dict.remove("photos/Hen.png");
        StorageUtils.saveDictionary(dict, "RemoteProjects/f1/mod.txt");
        assertEquals(dict, StorageUtils.loadDictionary("RemoteProjects/f1/mod.txt"));

        assertNull(StorageUtils.loadDictionary("RemoteProjects/f2/mod.txt"));
    }

    @Test
    public void dictionaryWithoutAFinalNewlineLoads() throws Exception {
        File file = new File(StorageUtils.getStorageDir(), "Stories/LittleRedHen_mod.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "book/0.jpg\n1500000000000\nbook/1.jpg\n1500000000001".getBytes("UTF-8"));
        // The load runs on a daemon thread with a 20 s limit, so a load that never returns fails
        // the test instead of hanging it.
        FutureTask<Hashtable<String, String>> load = new FutureTask<>(() -> StorageUtils.loadDictionary("Stories/LittleRedHen_mod.txt"));
        Thread loader = new Thread(load);
        loader.setDaemon(true);
        loader.start();
        Hashtable<String, String> dict = load.get(20, TimeUnit.SECONDS);
        assertEquals("1500000000000", dict.get("book/0.jpg"));
        assertEquals("1500000000001", dict.get("book/1.jpg"));
    }

    @Test
    public void aParentStepFromTheStorageFolderLeavesIt() {
        // The expected value puts the storage folder directly under storageRoot, so '../tmp' lands
        // in storageRoot/tmp.
        assertEquals(StorageUtils.storageRoot + "/tmp", PathUtils.resolvePath(StorageUtils.getStorageDir(), "../tmp"));
    }
}
