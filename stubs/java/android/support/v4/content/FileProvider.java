// Stand-in for android.support.v4.content.FileProvider (support library, not in support-v4 r7):
// getUriForFile hands out content://<authority>/<root>/<relative path> for a file under the external storage
// or the app's files directory (kept in code instead of an xml paths resource), and the provider, registered in
// the manifest, serves those files back through openFile, so another app (the camera) can read or write them.
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Unlike the support library's FileProvider, this stub has no attachInfo check that the provider
 * is unexported and grants URI permissions, and its two roots are fixed in code rather than read
 * from a paths resource.
 */
public class FileProvider extends ContentProvider {

    static File root(Context context, String name) {
        if ("external".equals(name)) {
            return Environment.getExternalStorageDirectory();
        }
        if ("files".equals(name)) {
            return context.getFilesDir();
        }
        return null;
    }

    public static Uri getUriForFile(Context context, String authority, File file) {
        try {
            String path = file.getCanonicalPath();
            for (String name : new String[] {"external", "files"}) {
                String rootPath = root(context, name).getCanonicalPath();
                if (path.startsWith(rootPath + "/")) {
                    return new Uri.Builder().scheme("content").authority(authority)
                            .appendPath(name).appendEncodedPath(Uri.encode(path.substring(rootPath.length() + 1), "/"))
                            .build();
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve " + file, e);
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + file);
    }

    File fileForUri(Uri uri) throws FileNotFoundException {
        String path = uri.getPath();
        if (path != null && path.startsWith("/")) {
            int slash = path.indexOf('/', 1);
            File root = slash < 0 ? null : root(getContext(), path.substring(1, slash));
            if (root != null) {
                try {
                    File file = new File(root, path.substring(slash + 1)).getCanonicalFile();
                    if (file.getPath().startsWith(root.getCanonicalPath() + "/")) {
                        return file;
                    }
                } catch (IOException e) {
                    throw new FileNotFoundException(e.toString());
                }
            }
        }
        // An unknown root or a path outside its root gives FileNotFoundException here, whereas the
        // library's FileProvider throws IllegalArgumentException or SecurityException.
        throw new FileNotFoundException("No file for " + uri);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileForUri(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = fileForUri(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        // Both columns come back whatever projection is asked for, whereas the library's
        // FileProvider returns only the requested columns.
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, 1);
        cursor.addRow(new Object[] {file.getName(), file.length()});
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            return fileForUri(uri).delete() ? 1 : 0;
        } catch (FileNotFoundException e) {
            return 0;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }
}
