/*
 * Gathers static helpers around an app folder on external storage. Relative path strings are
 * appended to getStorageDir(), which ends in a slash, and the file helpers create, read, write,
 * unzip and delete under it. Shared static fields hold media settings fixed in the static block,
 * the storage root and a server base URL read from a system property. The dictionary helpers store
 * a string map as alternating key and value lines, so saveDictionary and loadDictionary work as a
 * pair on the same relative name.
 */
package com.beltato.moooplus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class StorageUtils {
    public static boolean enabled = true;
    
    public static int maxBytes;
    public static int bitDepth;
    public static int sampleRate, channels;
    public static int videoWidth, videoHeight;
    public static int previewWidth, previewHeight;
    public static int bytesPerSample, frameSize;
    
    static {
        maxBytes = 2000000;
        bitDepth = 16;
        sampleRate = 44100;
        channels = 2;
        videoWidth = 640;
        videoHeight = 480;
        previewWidth = 640;
        previewHeight = 480;
        // Derived from bitDepth, so it must be assigned after bitDepth in this block: 16 gives 2
        // bytes per sample, anything else gives 3.
        bytesPerSample = (bitDepth == 16 ? 2 : 3);
        frameSize = (channels == 1 ? 2 : 3);
    }
    
    /**
     * Resolved once at class load; every storage path built below starts from it.
     */
    static String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Can be overridden with the server.url system property; callers append API paths that begin
     * with a slash.
     */
    public static String serverUrl = System.getProperty("server.url", "https://server.example");
    
    /**
     * Expects min <= max; if not, a value below min returns min even though min is above max.
     */
    public static int clamp(int val, int min, int max) {
        if (val < min)
            return min;
        
        if (val > max)
            return max;
        
        return val;
    }
    
    /**
     * True for empty or whitespace-only text; the argument must be non-null because trim is called
     * on it.
     */
    public static boolean isBlank(String str){
        boolean ret = false;
        if(str.trim().equalsIgnoreCase("")){
            ret = true;
        }
        return ret;
    }
    
    /**
     * Encodes the UTF-8 bytes as single-line Base64; if any exception is thrown, the input text is
     * returned as is.
     */
    public static String base64Encode(String data) {
        String ret = data;
        try {
            ret = Base64.encodeToString(data.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception err) {
        }
        
        return ret;
    }
    
    /**
     * The view must already have a size, since Bitmap.createBitmap rejects a zero width or height.
     */
    public static Bitmap captureView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(
                view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }
    
    /**
     * Returns names relative to folderPath. With subdir set, each directory's own name comes
     * first, followed by its children joined to it with resolvePath, e.g. "a" and then "a/x".
     */
    public static ArrayList<String> listFilesRecursive(String folderPath, boolean subdir) {
        ArrayList<String> out = new ArrayList<>();
        File file = new File(folderPath);
        for (String filename : file.list()) {
            out.add(filename);
            File f = new File(folderPath, filename);
            if (f.isDirectory() && subdir) {
                for (String subFilename : listFilesRecursive(f.getAbsolutePath(), true))
                    out.add(PathUtils.resolvePath(filename, subFilename));
            }
        }
        
        Log.d("ASS", "Content of " + folderPath + ":");
        for (String s : out) {
            Log.d("ASS", s);
        }
        
        return out;
    }
    
    /**
     * Saturation 0 makes the color matrix produce grayscale, and the filter is applied through a
     * hardware layer; disabling passes LAYER_TYPE_NONE with a null paint, which removes the
     * filter.
     */
    public static void setGrayscale(View view, boolean enable) {
        int layerType = View.LAYER_TYPE_NONE;
        Paint paint = null;
        
        if (enable) {
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(cm));
            layerType = View.LAYER_TYPE_HARDWARE;
        }
        
        view.setLayerType(layerType, paint);
    }
    
    public static boolean isMyPlayTime() {
        return "brandone".equals("brandtwo");
    }
    
    /**
     * resolvePath gives storageRoot + "/AppFiles/", and the trailing slash is what lets
     * resolveStoragePath use plain concatenation.
     */
    public static String getStorageDir() {
        return PathUtils.resolvePath(storageRoot, "AppFiles/");
    }
    
    /**
     * The path must not start with a slash, e.g. "Stories" gives ".../AppFiles/Stories".
     */
    public static String resolveStoragePath(String path) {
        return getStorageDir() + path;
    }
    
    /**
     * URI.relativize strips the storage-directory prefix; if absPath is not under that directory,
     * the URI comes back unchanged and its full path is returned.
     */
    public static String relativePath(String absPath) {
        String basePath = getStorageDir();
        
        File baseDir = new File(basePath);

        File rel = new File(absPath);
        return baseDir.toURI().relativize(rel.toURI()).getPath();
    }
    
    /**
     * mkdirs also creates any missing parents of the folder under the shared Movies directory.
     */
    public static void createPublishedFolder() {
        ensureDirectory("Published Video");
        File folder = new File(storageRoot + "/Movies/Brand Two Video");
        if (!folder.exists())
            folder.mkdirs();
    }
    
    /**
     * Each call also makes sure a .nomedia marker exists in the app folder, which tells Android
     * media scanners to skip it; errors while creating the marker are ignored.
     */
    public static void ensureDirectory(String directory) {
        File dir = new File(getStorageDir() + directory);
        if (!dir.exists())
            dir.mkdirs();
        
        try {
            new File(resolveStoragePath(".nomedia")).createNewFile();
        } catch (Exception ex) {
        }
    }
    
    /**
     * Compares canonical paths, so "..", symlinks and doubled separators are resolved first.
     * Appending the separator stops a sibling such as "base2" from matching "base", and the base
     * directory itself counts as outside.
     */
    private static boolean isInsideDir(String baseDir, String path) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        return target.startsWith(base + File.separator);
    }
    
    private static void createDirectoryEntry(String directory, String name) {
        File dir = new File(resolveStoragePath(directory + "/" + name));
        if (!dir.isDirectory())
            dir.mkdirs();
    }
    
    /**
     * Extracts each entry of zipFile into targetDir under the storage directory and replaces
     * existing files. Entries whose resolved path falls outside targetDir are skipped. Returns
     * false on the first exception, and files already extracted stay in place.
     */
    public static boolean unzip(String zipFile, String targetDir) {
        ensureDirectory(targetDir);
        
        Log.d("Installer", "AbsSource = " + zipFile);

        try {
            ZipInputStream zf = new ZipInputStream(new FileInputStream(zipFile));

            while (true) {
                ZipEntry entry = zf.getNextEntry();
                if (entry == null)
                    break;

                if (entry.isDirectory()) {
                    Log.d("Installer", "is directory");
                    Log.d("Installer", entry.getName() + " is directory");

                    // A directory entry such as "../x" resolves outside targetDir and is skipped.
                    if (!isInsideDir(resolveStoragePath(targetDir), resolveStoragePath(targetDir + "/" + entry.getName())))
                        continue;

                    createDirectoryEntry(targetDir, entry.getName());
                } else {
                    Log.d("Installer", entry.getName() + " is file");

                    String outFile = resolveStoragePath(targetDir + "/" + entry.getName());
                    // The same containment check runs for files before anything is deleted or
                    // created.
                    if (!isInsideDir(resolveStoragePath(targetDir), outFile))
                        continue;

                    File file = new File(outFile);

                    if (file.exists())
                        file.delete();

                    // Archives may list files without separate directory entries, so the parent
                    // folder, taken up to the last slash, is created here.
                    String path = file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf("/"));
                    File dir = new File(path);
                    if (!dir.exists())
                        dir.mkdirs();

                    FileOutputStream fos = new FileOutputStream(outFile);

                    byte[] buf = new byte[10240];
                    int byteRead;
                    // zf.read returns -1 at the end of the current entry, not the end of the
                    // archive, so each pass of this loop copies exactly one entry.
                    while ((byteRead = zf.read(buf)) != -1)
                        fos.write(buf, 0, byteRead);

                    zf.closeEntry();
                    fos.flush();
                    fos.close();
                }
            }

            Log.d("Installer", "Zin done");
            zf.close();
            Log.d("Installer", "Zin close");
        } catch (Exception ex) {
            Log.d("Installer", "Error: " + ex.getMessage());
            ex.printStackTrace();

            return false;
        }

        return true;
    }
    
    public static void deleteStoragePath(String subPath) {
        deleteRecursive(new File(resolveStoragePath(subPath)));
    }
    
    /**
     * Depth-first: children are removed before their directory because File.delete does not remove
     * a non-empty directory. listFiles is checked for null because it returns null on an I/O
     * error.
     */
    public static void deleteRecursive(File dir) {
        if (!dir.exists())
            return;
        
        if (dir.isDirectory() && dir.listFiles() != null) {
            for (File child : dir.listFiles()) {
                deleteRecursive(child);
            }
        }
        
        dir.delete();
    }
    
    /**
     * Any failure is only printed, so the caller gets no signal.
     */
    public static void writeText(String text, String fileName) {
        File myFile = new File(fileName);
        myFile.mkdirs();
        if (myFile.exists())
            myFile.delete();
        try {
            Log.d("ASS", "Write " + text);
            FileWriter fw = new FileWriter(myFile);
            fw.write(text);
            fw.flush();
            fw.close();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }
    
    /**
     * Line endings become "\n", and a "\n" is added after the last line even if the file had none;
     * returns null if the file is missing or reading fails.
     */
    public static String readText(String fileName) {
        File file = new File(fileName);
        if (!file.exists())
            return null;
        
        try {
            FileInputStream stream = new FileInputStream(fileName);
            BufferedReader br = new BufferedReader(new InputStreamReader(stream));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line + "\n");
            }
            
            br.close();
            return sb.toString();
        } catch (Exception err) {
            err.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * Tries the name relative to the storage directory first and then the name as given, so both
     * relative and absolute paths work; decodeFile returns null if neither decodes.
     */
    public static Bitmap loadImage(String filename) {
        String fullPath = resolveStoragePath(filename);
    
        if (!new File(fullPath).exists())
            fullPath = filename;
    
        return BitmapFactory.decodeFile(fullPath);
    }
    
    /**
     * Reads lines in pairs, key then value, until the end of the file, e.g. "a\n1\nb\n2\n" gives
     * {a=1, b=2}. A missing file returns null, but a read error returns the pairs gathered so far.
     */
    public static Hashtable<String, String> loadDictionary(String filename) {
        Hashtable<String, String> dict = new Hashtable<>();
        File file = new File(getStorageDir(), filename);
        if (!file.exists())
            return null;
        
        try {
            FileReader fr = new FileReader(file);
            while (true){
                String key = "";
                String value = "";
                int i = fr.read();
                if (i == -1)
                    break;
                
                // The first character was already read to test for end of file, so the key is
                // built starting from it.
                while (i != -1 && (char)i != '\n') {
                    key += (char)i;
                    i = fr.read();
                }
                
                // A final key with no value line is stored with an empty value.
                while ((i=fr.read()) != -1 && (char)i != '\n') {
                    value += (char)i;
                }
                
                dict.put(key, value);
            }
            
            fr.close();
        } catch (Exception err) {
            err.printStackTrace();
        }
        
        return dict;
    }

    /**
     * Keys and values must not contain newlines, or loadDictionary will pair the lines wrongly;
     * entries follow the Hashtable's iteration order, which carries no meaning.
     */
    public static void saveDictionary(Hashtable<String, String> dict, String filename) {
        File myFile = new File(getStorageDir(), filename);
        myFile.mkdirs();
        if (myFile.exists())
            myFile.delete();
        
        try {
            FileWriter fw = new FileWriter(myFile);
            for (Map.Entry<String, String> entry : dict.entrySet()) {
                fw.write(entry.getKey());
                fw.write("\n");
                fw.write(entry.getValue());
                fw.write("\n");
            }
            
            fw.flush();
            fw.close();
        } catch (Exception err) {
            err.printStackTrace();
        }

    }
    
    /**
     * A null name counts as missing, and an existing file must also be readable.
     */
    public static boolean fileExists(String audio) {
        if (audio == null)
            return false;
        
        File file = new File(getStorageDir(), audio);
        if (file.exists() && file.canRead())
            return true;
        
        return false;
    }
    
    public static void deleteFile(String audio) {
        File file = new File(getStorageDir(), audio);
        if (file.exists())
            file.delete();
    }
}
