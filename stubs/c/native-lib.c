/*
 * Stand-in for the keystone calculation library native-lib (CmdHandler.calcImageInJNI). The
 * original finds the screen's corners in the photo; this one takes the green framing box that the
 * camera screen reports, maps it onto the saved JPEG and checks it, without image analysis.
 *
 * imageinfo: box left, top, right, bottom, preview width, preview height.
 * Result: [0..7] corners (top-left x,y, top-right x,y, bottom-left x,y, bottom-right x,y) in image
 * pixels, [8] 0 or an error code: -1 bad input, -2 image not readable, -3 image too small (dark),
 * -4..-7 a corner (TL, TR, BL, BR) outside the image. Models other than the four with 9 values get
 * 18: [9..16] the corners in per mille of the image, [17] the code again.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static int jpeg_size(const char *path, int *w, int *h) {
    FILE *f = fopen(path, "rb");
    int c, ok = -1;
    if (!f) return -1;
    if (fgetc(f) == 0xFF && fgetc(f) == 0xD8) {
        while ((c = fgetc(f)) != EOF) {
            int marker, len;
            if (c != 0xFF) continue;
            while ((marker = fgetc(f)) == 0xFF) {}
            if (marker == EOF || marker == 0xD9) break;
            if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) continue;
            len = fgetc(f) << 8; len |= fgetc(f);
            if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                fgetc(f);
                *h = fgetc(f) << 8; *h |= fgetc(f);
                *w = fgetc(f) << 8; *w |= fgetc(f);
                ok = 0;
                break;
            }
            if (len < 2 || fseek(f, len - 2, SEEK_CUR) != 0) break;
        }
    }
    fclose(f);
    return ok;
}

static int nine_values(const char *mode) {
    return !strcmp(mode, "Product_ms") || !strcmp(mode, "synsepalum_F4K")
        || !strcmp(mode, "synsepalum_W2") || !strcmp(mode, "mangosteen_W1");
}

JNIEXPORT jdoubleArray JNICALL Java_com_pelraren_controlfordemo_CmdHandler_calcImageInJNI(
        JNIEnv *env, jclass cls, jstring deviceMode, jstring funcType, jstring filepath, jfloatArray imageinfo) {
    jdouble r[18] = {0};
    int n = 18, w = 0, h = 0, i;
    const char *mode = deviceMode ? (*env)->GetStringUTFChars(env, deviceMode, NULL) : NULL;
    const char *path = filepath ? (*env)->GetStringUTFChars(env, filepath, NULL) : NULL;
    jfloat box[6];

    if (mode && nine_values(mode)) n = 9;
    if (!mode || !path || !imageinfo || (*env)->GetArrayLength(env, imageinfo) < 6) {
        r[8] = -1;
    } else if (jpeg_size(path, &w, &h) != 0) {
        r[8] = -2;
    } else if (w < 16 || h < 16) {
        r[8] = -3;
    } else {
        (*env)->GetFloatArrayRegion(env, imageinfo, 0, 6, box);
        if (box[4] <= 0 || box[5] <= 0 || box[2] <= box[0] || box[3] <= box[1]) {
            r[8] = -1;
        } else {
            double sx = w / box[4], sy = h / box[5];
            double xs[4] = {box[0] * sx, box[2] * sx, box[0] * sx, box[2] * sx};
            double ys[4] = {box[1] * sy, box[1] * sy, box[3] * sy, box[3] * sy};
            for (i = 0; i < 4; i++) {
                r[2 * i] = xs[i];
                r[2 * i + 1] = ys[i];
                if (r[8] == 0 && (xs[i] < 0 || xs[i] > w || ys[i] < 0 || ys[i] > h)) r[8] = -4 - i;
                r[9 + 2 * i] = xs[i] * 1000 / w;
                r[10 + 2 * i] = ys[i] * 1000 / h;
            }
        }
    }
    r[17] = r[8];
    if (mode) (*env)->ReleaseStringUTFChars(env, deviceMode, mode);
    if (path) (*env)->ReleaseStringUTFChars(env, filepath, path);
    {
        jdoubleArray result = (*env)->NewDoubleArray(env, n);
        (*env)->SetDoubleArrayRegion(env, result, 0, n, r);
        return result;
    }
}
