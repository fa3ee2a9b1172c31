/*
 * Manipulates slash-separated path strings purely as text, with no file system access: parent and
 * file name are split at the last slash, extensions at the last dot, and resolvePath climbs one
 * parent for each leading "../" before joining.
 */
package com.beltato.moooplus;

public class PathUtils {

        public static String parentDir(String path) {
        if (path == null)
            return null;
        
        // With no slash the path comes back unchanged, so extra "../" steps in resolvePath stop at
        // the top segment.
        if (path.contains("/"))
            return path.substring(0, path.lastIndexOf("/"));
        
        return path;
    }

    /**
     * Example: parent "a/b/c/" with child "../d" strips "../", trims the trailing slash to
     * "a/b/c", climbs to "a/b" and returns "a/b/d".
     */
    public static String resolvePath(String parent, String child) {
        if (parent == null || child == null)
            return null;

        if (child.length() == 0)
            return parent;

        while (child.startsWith("../")) {
            child = child.substring(3);
            if (parent.endsWith("/"))
                parent = parentDir(parent);
            parent = parentDir(parent);
        }

        if (parent.endsWith("/"))
            return parent + child;
        else
            return parent + "/" + child;
    }

    public static String fileName(String path) {
        if (path == null)
            return null;

        if (path.contains("/"))
            return path.substring(path.lastIndexOf("/") + 1);

        return path;
    }
    
    public static String stripExtension(String source) {
        if (source.contains("."))
            return source.substring(0, source.lastIndexOf("."));
        
        return source;
    }

    public static String extension(String source) {
        if (source.contains("."))
            return source.substring(source.lastIndexOf(".") + 1);
        
        return "";
    }
}
