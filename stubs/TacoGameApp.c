/*
 * Stand-in for the native engine libTacoGameApp, which is not rebuilt here. It holds only the
 * native methods of com.telrobex.JniApp that the Java code calls; each reports its call and its
 * arguments through android.util.Log under the tag "TacoEngine", and returns plain values.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define ENGINE(type, name) JNIEXPORT type JNICALL Java_com_telrobex_JniApp_##name
#define BOOL(b) ((b) ? "true" : "false")

static void report(JNIEnv *env, const char *format, ...) {
  char line[2048];
  va_list args;
  va_start(args, format);
  vsnprintf(line, sizeof line, format, args);
  va_end(args);
  jclass log = (*env)->FindClass(env, "android/util/Log");
  jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
  (*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "TacoEngine"),
                              (*env)->NewStringUTF(env, line));
}

/* Copies a Java string into buf, "null" for none. */
static const char *utf(JNIEnv *env, jstring s, char *buf, size_t size) {
  if (s == NULL) return "null";
  const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
  snprintf(buf, size, "%s", chars);
  (*env)->ReleaseStringUTFChars(env, s, chars);
  return buf;
}

#define S(i, s) utf(env, s, text[i], sizeof text[i])

ENGINE(jboolean, tacoShip)(JNIEnv *env, jclass c) {
  report(env, "tacoShip()");
  return JNI_FALSE;
}

ENGINE(jboolean, appPreventSleep)(JNIEnv *env, jclass c) {
  report(env, "appPreventSleep()");
  return JNI_TRUE;
}

ENGINE(void, initActivity)(JNIEnv *env, jclass c, jobject activity) {
  report(env, "initActivity()");
}

ENGINE(void, setDeviceInfo)(JNIEnv *env, jclass c, jstring model, jstring os, jint osInt,
                            jfloat inches, jint lowMem) {
  char text[2][256];
  report(env, "setDeviceInfo(%s, %s, %d, %.2f, %d)", S(0, model), S(1, os), osInt, inches, lowMem);
}

ENGINE(void, oneTimeInit)(JNIEnv *env, jclass c, jobject assets, jstring filesDir, jint width,
                          jint height, jstring lang, jstring country, jstring countryName) {
  char text[4][256];
  report(env, "oneTimeInit(%s, %d, %d, %s, %s, %s)", S(0, filesDir), width, height, S(1, lang),
         S(2, country), S(3, countryName));
}

ENGINE(void, reloadFrameBufferAndUICamera)(JNIEnv *env, jclass c, jint width, jint height) {
  report(env, "reloadFrameBufferAndUICamera(%d, %d)", width, height);
}

ENGINE(void, update)(JNIEnv *env, jclass c) {
  report(env, "update()");
}

#define TOUCH(name) \
  ENGINE(void, name)(JNIEnv *env, jclass c, jint id, jfloat x, jfloat y) { \
    report(env, #name "(%d, %.1f, %.1f)", id, x, y); \
  }
TOUCH(touchBegan)
TOUCH(touchMoved)
TOUCH(touchEnded)
TOUCH(touchCancelled)

ENGINE(void, onDoneKeyPressed)(JNIEnv *env, jclass c, jboolean done) {
  report(env, "onDoneKeyPressed(%s)", BOOL(done));
}

ENGINE(void, onReplaceText)(JNIEnv *env, jclass c, jstring s) {
  char text[1][1024];
  report(env, "onReplaceText(%s)", S(0, s));
}

#define NOTIFICATION(name) \
  ENGINE(void, name)(JNIEnv *env, jclass c, jint id, jstring category, jstring title, \
                     jstring bodyText, jboolean local) { \
    char text[3][512]; \
    report(env, #name "(%d, %s, %s, %s, %s)", id, S(0, category), S(1, title), S(2, bodyText), \
           BOOL(local)); \
  }
NOTIFICATION(onNotificationRecvdWhileActive)
NOTIFICATION(onNotificationRecvdInBackground)

ENGINE(void, amazonInAppPurchaseComplete)(JNIEnv *env, jclass c, jstring a, jstring b, jstring d) {
  char text[3][256];
  report(env, "amazonInAppPurchaseComplete(%s, %s, %s)", S(0, a), S(1, b), S(2, d));
}

ENGINE(void, reportPurchaseResult)(JNIEnv *env, jclass c, jstring sku, jint result) {
  char text[1][256];
  report(env, "reportPurchaseResult(%s, %d)", S(0, sku), result);
}

ENGINE(jobjectArray, requestIapSkus)(JNIEnv *env, jclass c) {
  static const char *skus[] = {"coins_small", "coins_large"};
  report(env, "requestIapSkus()");
  jobjectArray array = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "java/lang/String"), NULL);
  for (int i = 0; i < 2; i++) {
    (*env)->SetObjectArrayElement(env, array, i, (*env)->NewStringUTF(env, skus[i]));
  }
  return array;
}
