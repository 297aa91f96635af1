/*
 * Plain stand-in for the native library libasus_camera_beauty that com.teltario.camera2.lib.Beauty
 * loads: skin smoothing and brightening on an NV21 frame, in place. Build:
 *   gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux asus_camera_beauty.c -o libasus_camera_beauty.so
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static int g_width, g_height;
static int g_smooth, g_bright, g_ruddy;

/* width is the row stride and height the row count of the frames process() gets. */
JNIEXPORT void JNICALL Java_com_teltario_camera2_lib_Beauty_nativeInit(
        JNIEnv *env, jobject thiz, jint width, jint height, jbyteArray style, jint size) {
    g_width = width;
    g_height = height;
}

/* smooth: blur radius; bright: luma lift in steps of 4; redden: red (V) lift in steps of 2. */
JNIEXPORT void JNICALL Java_com_teltario_camera2_lib_Beauty_nativeSetParameter(
        JNIEnv *env, jobject thiz, jint smooth, jint bright, jint slim, jint eyes, jint redden) {
    g_smooth = smooth < 0 ? 0 : smooth;
    g_bright = bright < 0 ? 0 : bright;
    g_ruddy = redden < 0 ? 0 : redden;
}

static unsigned char clamp(int v) { return v < 0 ? 0 : (v > 255 ? 255 : v); }

JNIEXPORT void JNICALL Java_com_teltario_camera2_lib_Beauty_nativeProcess(
        JNIEnv *env, jobject thiz, jbyteArray frame) {
    jsize len = (*env)->GetArrayLength(env, frame);
    int w = g_width, h = g_height;
    if (w <= 0 || h <= 0 || (jlong) w * h * 3 / 2 > len) return;
    jbyte *data = (*env)->GetByteArrayElements(env, frame, NULL);
    unsigned char *y = (unsigned char *) data;
    if (g_smooth > 0) {
        int r = g_smooth;
        unsigned char *src = malloc((size_t) w * h);
        memcpy(src, y, (size_t) w * h);
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int sum = 0, n = 0;
                for (int dy = -r; dy <= r; dy++) {
                    int yy = row + dy;
                    if (yy < 0 || yy >= h) continue;
                    for (int dx = -r; dx <= r; dx++) {
                        int xx = col + dx;
                        if (xx < 0 || xx >= w) continue;
                        sum += src[(size_t) yy * w + xx];
                        n++;
                    }
                }
                y[(size_t) row * w + col] = (unsigned char) (sum / n);
            }
        }
        free(src);
    }
    if (g_bright > 0) {
        for (size_t i = 0; i < (size_t) w * h; i++) y[i] = clamp(y[i] + g_bright * 4);
    }
    if (g_ruddy > 0) {
        unsigned char *vu = y + (size_t) w * h;
        for (size_t i = 0; i < (size_t) w * (h / 2); i += 2) vu[i] = clamp(vu[i] + g_ruddy * 2);
    }
    (*env)->ReleaseByteArrayElements(env, frame, data, 0);
}

JNIEXPORT void JNICALL Java_com_teltario_camera2_lib_Beauty_nativeRelease(JNIEnv *env, jobject thiz) {
    g_width = g_height = 0;
}
