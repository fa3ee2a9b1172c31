/*
 * Describes one local file for transfer: its path and name, its size read from disk at
 * construction, a generic binary MIME type and a zero offset.
 */
package app.sync;

import com.beltato.moooplus.PathUtils;

import java.io.File;

class FileInfo {
    String path;
    long offset;
    String guid;

    String name;
    long size;
    String remotePath;
    String mimeType;

    FileInfo(String inPath) {
        path = inPath;
        name = PathUtils.fileName(path);
        size = new File(path).length();
        mimeType = "application/octet-stream";
        offset = 0;
    }
}
