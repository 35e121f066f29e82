/*
 * Stand-in for libcore2x.so, the native panorama engine behind com.ixrarel.Core and
 * com.ixrarel.YinYangLib, which cannot be had here. It keeps only the state that its callers read
 * back (shooting and shot-in-flight flags, the device's attitude, the field of view) and answers
 * neutrally otherwise: it guides, stitches and draws nothing.
 */
#include <jni.h>
#include <math.h>

#define CORE(ret, name) JNIEXPORT ret JNICALL Java_com_ixrarel_Core_##name
#define YINYANG(ret, name) JNIEXPORT ret JNICALL Java_com_ixrarel_YinYangLib_##name

static int shooting, taking, vertical, horizontal, fovx;

CORE(void, init)(JNIEnv *env, jclass c, jstring path, jint cores) { shooting = taking = 0; }
CORE(void, init2)(JNIEnv *env, jclass c, jint cores) {}
CORE(void, set)(JNIEnv *env, jclass c) { shooting = taking = 0; }
CORE(void, setF35)(JNIEnv *env, jclass c, jdouble f) {}
CORE(void, setIsRotate)(JNIEnv *env, jclass c, jboolean r) {}
CORE(void, setSafeZoneBounds)(JNIEnv *env, jclass c, jdouble lower, jdouble upper) {}
CORE(void, resetSafeZones)(JNIEnv *env, jclass c) {}

/* The rotation matrix comes transposed: [5] is the device's y axis against the world's up, [8]
 * the screen's normal against it. */
CORE(void, updateGyro)(JNIEnv *env, jclass c, jdoubleArray gyro, jdoubleArray matrix, jdoubleArray quat)
{
    jdouble m[9];
    (*env)->GetDoubleArrayRegion(env, matrix, 0, 9, m);
    vertical = m[5] > 0.8;
    horizontal = fabs(m[8]) > 0.8;
}

/* The accelerometer comes scaled by -1/9.78: upright, its y reads about -1. */
CORE(void, updateCompass)(JNIEnv *env, jclass c, jdoubleArray accel, jdoubleArray mag, jdouble w)
{
    jdouble a[3];
    (*env)->GetDoubleArrayRegion(env, accel, 0, 3, a);
    vertical = a[1] < -0.8;
    horizontal = fabs(a[2]) > 0.8;
}

CORE(jdouble, getPosition)(JNIEnv *env, jclass c) { return 0; }
CORE(jint, getDirection)(JNIEnv *env, jclass c) { return 0; }
CORE(jdouble, getLeftObjScl)(JNIEnv *env, jclass c) { return 0; }
CORE(jdouble, getLeftObjRot)(JNIEnv *env, jclass c) { return 0; }
CORE(jdouble, shootingTime)(JNIEnv *env, jclass c) { return 0; }
CORE(jdouble, getRightObjScl)(JNIEnv *env, jclass c) { return 0; }
CORE(jdouble, getRightObjRot)(JNIEnv *env, jclass c) { return 0; }
CORE(jdouble, getangle)(JNIEnv *env, jclass c) { return 0; }
CORE(jdouble, bullsEyeDX)(JNIEnv *env, jclass c) { return 0; }
CORE(jdouble, bullsEyeDY)(JNIEnv *env, jclass c) { return 0; }
CORE(jint, bullsEyeDC)(JNIEnv *env, jclass c) { return 0; }
CORE(jdouble, getRoll)(JNIEnv *env, jclass c) { return 0; }
CORE(jdouble, getPitch)(JNIEnv *env, jclass c) { return 0; }
CORE(jdouble, getPercentage)(JNIEnv *env, jclass c) { return 0; }
CORE(jboolean, deviceVertical)(JNIEnv *env, jclass c) { return vertical; }
CORE(jboolean, deviceHorizontal)(JNIEnv *env, jclass c) { return horizontal; }
CORE(jboolean, CompassInterference)(JNIEnv *env, jclass c) { return 0; }
CORE(jboolean, isPreparingToShoot)(JNIEnv *env, jclass c) { return 0; }
CORE(jboolean, cancelPreparingToShoot)(JNIEnv *env, jclass c) { return 0; }
CORE(jboolean, getMaxFxReached)(JNIEnv *env, jclass c) { return 0; }
CORE(jboolean, isComplete)(JNIEnv *env, jclass c) { return 0; }

/* One shot at a time while shooting: takingPhoto starts it, photoReady ends it. */
CORE(jboolean, canTakePhoto)(JNIEnv *env, jclass c) { return shooting && !taking; }
CORE(void, startShooting)(JNIEnv *env, jclass c) { shooting = 1; taking = 0; }
CORE(void, takingPhoto)(JNIEnv *env, jclass c) { taking = 1; }
CORE(void, photoReady)(JNIEnv *env, jclass c) { taking = 0; }

CORE(jdouble, getr)(JNIEnv *env, jclass c) { return 0; }
CORE(jdouble, getp)(JNIEnv *env, jclass c) { return 0; }
CORE(jdouble, gety1)(JNIEnv *env, jclass c) { return 0; }
CORE(jdouble, gety2)(JNIEnv *env, jclass c) { return 0; }

CORE(void, beginStitching)(JNIEnv *env, jclass c, jint height, jint maxFovX) { fovx = maxFovX; }
CORE(void, loadImage)(JNIEnv *env, jclass c, jbyteArray data, jint w, jint h, jdouble r, jdouble p, jdouble y1, jdouble y2) {}
CORE(void, finishStitching)(JNIEnv *env, jclass c) { shooting = 0; }
CORE(jint, getFx)(JNIEnv *env, jclass c) { return fovx; }
CORE(void, initMak)(JNIEnv *env, jclass c, jstring path, jboolean load) {}
CORE(void, genEqui)(JNIEnv *env, jclass c, jstring path, jint height) {}
CORE(void, genEqui1)(JNIEnv *env, jclass c, jstring path, jint height, jint width) {}
CORE(void, genEqui2)(JNIEnv *env, jclass c, jstring path, jint height, jint width, jint maxWidth) {}
CORE(void, genEqui3)(JNIEnv *env, jclass c, jstring path, jint height, jint width, jint maxWidth, jfloat degrees) {}
CORE(void, genEquiThumbnail)(JNIEnv *env, jclass c, jstring path, jint height, jint width) {}

CORE(void, controlStart)(JNIEnv *env, jclass c, jfloat x, jfloat y) {}
CORE(void, controlMove)(JNIEnv *env, jclass c, jfloat x, jfloat y) {}
CORE(void, controlEnd)(JNIEnv *env, jclass c) {}
CORE(void, controlZoom)(JNIEnv *env, jclass c, jfloat x, jfloat y) {}
CORE(void, controlZoom1)(JNIEnv *env, jclass c, jfloat scale) {}
CORE(void, controlSetDim)(JNIEnv *env, jclass c, jint w, jint h) {}
CORE(void, controlAutoPlay)(JNIEnv *env, jclass c) {}
CORE(jboolean, controlAnimate)(JNIEnv *env, jclass c) { return 0; }
CORE(void, controlDraw)(JNIEnv *env, jclass c) {}

YINYANG(void, init)(JNIEnv *env, jclass c, jint w, jint h, jboolean doLoad, jboolean doLoadKein) {}
YINYANG(void, setParameters)(JNIEnv *env, jclass c, jdouble simScale, jint maxLevel, jdouble prefixTime,
        jdouble simXOff, jdouble simYOff, jdouble imgXOff, jdouble imgYOff, jdouble xDivLow,
        jdouble xDivHigh, jdouble divFactor, jint nIters) {}
YINYANG(void, step)(JNIEnv *env, jclass c) {}
