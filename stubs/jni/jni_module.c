/* Stand-in for the native face tracker jni_module (OpenCV face tracking) of com.beltato.moooplus.NativeModule.
 * InitCV answers with the folder it was given, TrackFace reports no face (zero flags, zero size, no pixels),
 * ApplyFaceCoordinates returns the pixels of the quad's bounding box as RGBA bytes and writes their size into outSize.
 * Built by the pom with gcc against the JDK's JNI headers. */
#include <jni.h>
#include <stdlib.h>

JNIEXPORT jstring JNICALL
Java_com_beltato_moooplus_NativeModule_InitCV(JNIEnv *env, jobject thiz, jstring folder)
{
    return folder;
}

JNIEXPORT jbyteArray JNICALL
Java_com_beltato_moooplus_NativeModule_ApplyFaceCoordinates(JNIEnv *env, jobject thiz, jint width, jint height,
                                                             jintArray px, jfloatArray f, jintArray found)
{
    jfloat quad[8];
    jint size[2] = {0, 0};
    float minX, maxX, minY, maxY;
    int x0, y0, x1, y1, w, h, x, y, i;
    jint *pixels;
    jbyte *out;
    jbyteArray result;

    if (px == NULL || f == NULL || found == NULL || (*env)->GetArrayLength(env, f) < 8) {
        return NULL;
    }
    (*env)->GetFloatArrayRegion(env, f, 0, 8, quad);

    minX = maxX = quad[0];
    minY = maxY = quad[1];
    for (i = 2; i < 8; i += 2) {
        if (quad[i] < minX) minX = quad[i];
        if (quad[i] > maxX) maxX = quad[i];
        if (quad[i + 1] < minY) minY = quad[i + 1];
        if (quad[i + 1] > maxY) maxY = quad[i + 1];
    }
    x0 = minX < 0 ? 0 : (int) minX;
    y0 = minY < 0 ? 0 : (int) minY;
    x1 = maxX > width ? width : (int) maxX;
    y1 = maxY > height ? height : (int) maxY;
    w = x1 - x0;
    h = y1 - y0;
    if (w <= 0 || h <= 0 || (*env)->GetArrayLength(env, px) < width * height) {
        (*env)->SetIntArrayRegion(env, found, 0, 2, size);
        return NULL;
    }

    result = (*env)->NewByteArray(env, w * h * 4);
    if (result == NULL) {
        return NULL;
    }
    pixels = (*env)->GetIntArrayElements(env, px, NULL);
    out = (*env)->GetByteArrayElements(env, result, NULL);
    for (y = 0; y < h; y++) {
        for (x = 0; x < w; x++) {
            unsigned int argb = (unsigned int) pixels[(y0 + y) * width + (x0 + x)];
            jbyte *o = out + ((size_t) y * w + x) * 4;
            o[0] = (jbyte) ((argb >> 16) & 0xff);
            o[1] = (jbyte) ((argb >> 8) & 0xff);
            o[2] = (jbyte) (argb & 0xff);
            o[3] = (jbyte) ((argb >> 24) & 0xff);
        }
    }
    (*env)->ReleaseByteArrayElements(env, result, out, 0);
    (*env)->ReleaseIntArrayElements(env, px, pixels, JNI_ABORT);

    size[0] = w;
    size[1] = h;
    (*env)->SetIntArrayRegion(env, found, 0, 2, size);
    return result;
}

JNIEXPORT jbyteArray JNICALL
Java_com_beltato_moooplus_NativeModule_TrackFace(JNIEnv *env, jobject thiz, jint width, jint height, jintArray px,
                                                  jfloatArray f, jintArray found, jfloatArray tracking)
{
    jint size[2] = {0, 0};
    jfloat none = 0;

    if (f != NULL && (*env)->GetArrayLength(env, f) > 0) {
        (*env)->SetFloatArrayRegion(env, f, 0, 1, &none);
    }
    if (tracking != NULL && (*env)->GetArrayLength(env, tracking) > 0) {
        (*env)->SetFloatArrayRegion(env, tracking, 0, 1, &none);
    }
    if (found != NULL && (*env)->GetArrayLength(env, found) >= 2) {
        (*env)->SetIntArrayRegion(env, found, 0, 2, size);
    }
    return NULL;
}
