/*
 * Stand-in for libequiviewer.so, the native 360-degree viewer behind com.ixrarel.EquiViewerLib,
 * which cannot be had here. It draws nothing; calculateFx answers the width-over-height estimate
 * of a panorama's horizontal field of view, the one value its caller reads back.
 */
#include <jni.h>

#define EQUI(ret, name) JNIEXPORT ret JNICALL Java_com_ixrarel_EquiViewerLib_##name

EQUI(void, init)(JNIEnv *env, jclass c, jstring path, jint viewmode) {}
EQUI(void, setDim)(JNIEnv *env, jclass c, jint x, jint y) {}
EQUI(void, draw)(JNIEnv *env, jclass c) {}
EQUI(void, clear)(JNIEnv *env, jclass c) {}
EQUI(void, touchStart)(JNIEnv *env, jclass c, jdouble x, jdouble y) {}
EQUI(void, touchMove)(JNIEnv *env, jclass c, jdouble x, jdouble y) {}
EQUI(void, touchZoom)(JNIEnv *env, jclass c, jdouble dist, jdouble o) {}
EQUI(void, touchZoom1)(JNIEnv *env, jclass c, jdouble z) {}
EQUI(void, touchEnd)(JNIEnv *env, jclass c) {}

/* An equirectangular image spans 180 degrees of height, so its width spans 180 * w / h. */
EQUI(jint, calculateFx)(JNIEnv *env, jclass c, jint x, jint y, jint r, jint b, jfloat gyroX, jfloat gyroY, jboolean changeOrientation)
{
    return y > 0 ? (jint) (180L * x / y) : 360;
}
