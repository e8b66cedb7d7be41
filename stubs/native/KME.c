/*
 * Stand-in for libKME, the native game engine, which is not rebuilt here. Each of the JNI entry
 * points that the Java layer declares logs one line under the tag "KME", "Class.method(arguments)",
 * and does nothing else; nativeRender answers true and nativeBack false.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void say(JNIEnv *e, const char *fmt, ...)
{
	char line[4200];
	va_list args;
	va_start(args, fmt);
	vsnprintf(line, sizeof line, fmt, args);
	va_end(args);
	jclass log = (*e)->FindClass(e, "android/util/Log");
	jmethodID i = (*e)->GetStaticMethodID(e, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*e)->CallStaticIntMethod(e, log, i, (*e)->NewStringUTF(e, "KME"), (*e)->NewStringUTF(e, line));
}

/* String.valueOf(o) as C text */
static const char *text(JNIEnv *e, jobject o, char *buf, size_t size)
{
	jclass s = (*e)->FindClass(e, "java/lang/String");
	jmethodID valueOf = (*e)->GetStaticMethodID(e, s, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
	jstring t = (*e)->CallStaticObjectMethod(e, s, valueOf, o);
	const char *c = (*e)->GetStringUTFChars(e, t, NULL);
	snprintf(buf, size, "%s", c);
	(*e)->ReleaseStringUTFChars(e, t, c);
	return buf;
}

#define ENTRY(C, M, R) JNIEXPORT R JNICALL Java_selberel_kme_##C##_##M
#define NAME(C, M) #C "." #M
#define NONE(C, M) ENTRY(C, M, void)(JNIEnv *e, jobject o) { say(e, NAME(C, M) "()"); }
#define INT(C, M) ENTRY(C, M, void)(JNIEnv *e, jobject o, jint x) { say(e, NAME(C, M) "(%d)", x); }
#define INTS(C, M) ENTRY(C, M, void)(JNIEnv *e, jobject o, jint x, jint y) { say(e, NAME(C, M) "(%d, %d)", x, y); }
#define DOUBLES(C, M) ENTRY(C, M, void)(JNIEnv *e, jobject o, jdouble x, jdouble y) { say(e, NAME(C, M) "(%g, %g)", x, y); }
#define BOOL(C, M) ENTRY(C, M, void)(JNIEnv *e, jobject o, jboolean x) { say(e, NAME(C, M) "(%s)", x ? "true" : "false"); }
#define OBJ(C, M) ENTRY(C, M, void)(JNIEnv *e, jobject o, jobject x) \
	{ char a[1024]; say(e, NAME(C, M) "(%s)", text(e, x, a, sizeof a)); }
#define OBJ_INT(C, M) ENTRY(C, M, void)(JNIEnv *e, jobject o, jobject x, jint y) \
	{ char a[1024]; say(e, NAME(C, M) "(%s, %d)", text(e, x, a, sizeof a), y); }

ENTRY(Accelerometer, queueAccelerometerData, void)(JNIEnv *e, jobject o, jfloat x, jfloat y, jfloat z)
{
	say(e, "Accelerometer.queueAccelerometerData(%g, %g, %g)", x, y, z);
}

NONE(Advertisement, EventOnAdSucceedToLoaded)
NONE(Advertisement, EventOnAdClosed)
NONE(Advertisement, EventOnAdLeftApplication)
NONE(Advertisement, EventOnAdOpened)
INT(Advertisement, EventOnAdFailedToLoad)
NONE(Advertisement, EventBannerAdLoaded)
INT(Advertisement, EventBannerAdLoadFailed)
NONE(Advertisement, EventBannerAdClosed)
NONE(Advertisement, nativeJavaAdUpdate)

OBJ(Assets, SetAssetManager)
OBJ_INT(Assets, SoundloadCallback)
OBJ_INT(Assets, EngineloadCallback)
NONE(Assets, SoundUnloadCallback)

ENTRY(Assets, FileloadCallback, void)(JNIEnv *e, jobject o, jbyteArray buffer, jint length)
{
	char bytes[4097];
	jsize n = length < 0 ? 0 : length;
	if (n > (*e)->GetArrayLength(e, buffer))
		n = (*e)->GetArrayLength(e, buffer);
	if (n > 4096)
		n = 4096;
	(*e)->GetByteArrayRegion(e, buffer, 0, n, (jbyte *) bytes);
	bytes[n] = 0;
	say(e, "Assets.FileloadCallback(%d, %s)", length, bytes);
}

NONE(FacebookManager, EventReady)
NONE(FacebookManager, EventUserLoggedIn)
NONE(FacebookManager, EventUserLoggedOut)
INT(FacebookManager, EventUserLoginFailed)
INT(FacebookManager, EventUserLoggedOutWithError)
INT(FacebookManager, EventUnknownSessionError)
NONE(FacebookManager, nativeJavaFBUpdate)
NONE(FacebookManager, EventUserPostedSuccess)
INT(FacebookManager, EventUserPostedFailed)
NONE(FacebookManager, EventUserInviteSuccess)
INT(FacebookManager, EventUserInviteFailed)

NONE(GameInterface, InitGame)
BOOL(GameInterface, nativePause)
NONE(GameInterface, nativeDestroyGame)
NONE(GameInterface, nativeReloadGraphicAssets)
NONE(GameInterface, nativeBatteryAlert)

ENTRY(GameInterface, nativeBack, jboolean)(JNIEnv *e, jobject o)
{
	say(e, "GameInterface.nativeBack()");
	return JNI_FALSE;
}

NONE(KMERenderer, nativeInitGraphics)
INTS(KMERenderer, nativeResize)
OBJ(KMERenderer, nativeSetCameraTransform)
DOUBLES(KMERenderer, nativeSetCameraFov)
INTS(KMERenderer, nativeSetCameraWidthHeight)

ENTRY(KMERenderer, nativeRender, jboolean)(JNIEnv *e, jobject o)
{
	say(e, "KMERenderer.nativeRender()");
	return JNI_TRUE;
}

INTS(MobileEngine, nativeInit)
NONE(MobileEngine, nativeOnPause)
NONE(MobileEngine, nativeOnResume)
NONE(MobileEngine, nativeJavaUpdate)
DOUBLES(MobileEngine, nativeLocationChanged)
OBJ(MobileEngine, nativeExternalSaveLocation)
OBJ(MobileEngine, nativeInternalSaveLocation)
OBJ(MobileEngine, EventConsumablePurchased)
OBJ(MobileEngine, EventNonConsumablePurchased)
OBJ(MobileEngine, EventConsumablePurchaseFailed)
OBJ(MobileEngine, EventNonConsumablePurchaseFailed)
OBJ(MobileEngine, EventItemOwned)
OBJ(MobileEngine, EventItemNotOwned)
OBJ(MobileEngine, EventItemConsumed)
OBJ(MobileEngine, EventItemConsumeFailed)
BOOL(MobileEngine, EventBillingStatus)

ENTRY(MobileEngine, nativeOnActivityResult, void)(JNIEnv *e, jobject o, jobject activity, jint request, jint result, jobject data)
{
	char a[1024], d[1024];
	say(e, "MobileEngine.nativeOnActivityResult(%s, %d, %d, %s)", text(e, activity, a, sizeof a), request, result, text(e, data, d, sizeof d));
}

ENTRY(MobileEngine, InitializeGPG, void)(JNIEnv *e, jobject o, jobject activity, jobject state)
{
	char a[1024], s[1024];
	say(e, "MobileEngine.InitializeGPG(%s, %s)", text(e, activity, a, sizeof a), text(e, state, s, sizeof s));
}

BOOL(NetworkListener, onNetworkStatusChanged)

OBJ(SoundManager, GetSoundQueue)
INT(SoundManager, loopingId)
NONE(SoundManager, nativeSoundJavaUpdate)
