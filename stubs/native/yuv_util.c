/*
 * Plain stand-in for the native library libyuv_util that com.teltario.camera2.lib.YuvImageUtil
 * loads: flips an NV21 buffer in place. Build:
 *   gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux yuv_util.c -o libyuv_util.so
 */
#include <jni.h>
#include <string.h>
#include <stdlib.h>

/*
 * yuv holds stride x height luma rows followed by height/2 interleaved VU rows. padding is the
 * number of unused bytes at the end of each row. In portrait (vertical) the rows are flipped top to
 * bottom; otherwise each row is mirrored, the VU pairs kept together.
 */
JNIEXPORT jint JNICALL Java_com_teltario_camera2_lib_YuvImageUtil_nativeFlipNV21(
        JNIEnv *env, jobject thiz, jbyteArray yuv, jint stride, jint height, jint padding, jboolean vertical) {
    jsize len = (*env)->GetArrayLength(env, yuv);
    if (stride <= 0 || height <= 0 || (jlong) stride * height * 3 / 2 > len) return -1;
    jbyte *data = (*env)->GetByteArrayElements(env, yuv, NULL);
    int width = stride - padding;
    unsigned char *y = (unsigned char *) data;
    unsigned char *vu = y + (size_t) stride * height;
    int chromaRows = height / 2;
    if (vertical) {
        unsigned char *tmp = malloc(stride);
        for (int r = 0; r < height / 2; r++) {
            memcpy(tmp, y + (size_t) r * stride, stride);
            memcpy(y + (size_t) r * stride, y + (size_t) (height - 1 - r) * stride, stride);
            memcpy(y + (size_t) (height - 1 - r) * stride, tmp, stride);
        }
        for (int r = 0; r < chromaRows / 2; r++) {
            memcpy(tmp, vu + (size_t) r * stride, stride);
            memcpy(vu + (size_t) r * stride, vu + (size_t) (chromaRows - 1 - r) * stride, stride);
            memcpy(vu + (size_t) (chromaRows - 1 - r) * stride, tmp, stride);
        }
        free(tmp);
    } else {
        for (int r = 0; r < height; r++) {
            unsigned char *row = y + (size_t) r * stride;
            for (int a = 0, b = width - 1; a < b; a++, b--) {
                unsigned char t = row[a]; row[a] = row[b]; row[b] = t;
            }
        }
        int pairs = width / 2;
        for (int r = 0; r < chromaRows; r++) {
            unsigned char *row = vu + (size_t) r * stride;
            for (int a = 0, b = pairs - 1; a < b; a++, b--) {
                unsigned char v = row[2 * a], u = row[2 * a + 1];
                row[2 * a] = row[2 * b]; row[2 * a + 1] = row[2 * b + 1];
                row[2 * b] = v; row[2 * b + 1] = u;
            }
        }
    }
    (*env)->ReleaseByteArrayElements(env, yuv, data, 0);
    return 0;
}
