// Stand-in for org.opencv.android.OpenCVLoader (OpenCV Android SDK), not served by any registry:
// loads the OpenCV natives of org.openpnp:opencv (the served org.opencv.core) and answers whether that worked.
package org.opencv.android;

import nu.pattern.OpenCV;

public class OpenCVLoader {

    public static boolean initDebug() {
        try {
            OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
