/* Stand-in for the keystone calculation library native-lib (CmdHandler.calcImageInJNI). */
#include <jni.h>

JNIEXPORT jdoubleArray JNICALL Java_com_pelraren_controlfordemo_CmdHandler_calcImageInJNI(
        JNIEnv *env, jclass cls, jstring deviceMode, jstring funcType, jstring filepath, jfloatArray imageinfo) {
    jdoubleArray result = (*env)->NewDoubleArray(env, 9);
    jdouble failed[9] = {0, 0, 0, 0, 0, 0, 0, 0, -1};
    (*env)->SetDoubleArrayRegion(env, result, 0, 9, failed);
    return result;
}
