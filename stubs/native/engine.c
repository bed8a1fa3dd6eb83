/*
 * Stand-in for the game's native engine (libengine.so): the C++ engine is not part of this
 * project. It holds one JNI function for each `native` method of the Java side, and each reports
 * its call and arguments through android.util.Log with the tag "engine", for example
 * "FacebookBridge.OnSuccess(7, {"is_token_valid":false})", so that a run and a test can read
 * what the engine was told.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

/* kinds: 'i' jint, 'j' jlong, 'd' jdouble, 's' jstring (printed as is, or null) */
static void report(JNIEnv *env, const char *call, const char *kinds, ...) {
  char buf[16384];
  size_t used = (size_t) snprintf(buf, sizeof buf, "%s(", call);
  va_list ap;
  va_start(ap, kinds);
  for (const char *k = kinds; *k && used < sizeof buf; k++) {
    const char *sep = k == kinds ? "" : ", ";
    size_t room = sizeof buf - used;
    if (*k == 'i') {
      used += (size_t) snprintf(buf + used, room, "%s%d", sep, (int) va_arg(ap, jint));
    } else if (*k == 'j') {
      used += (size_t) snprintf(buf + used, room, "%s%lld", sep, (long long) va_arg(ap, jlong));
    } else if (*k == 'd') {
      used += (size_t) snprintf(buf + used, room, "%s%g", sep, (double) va_arg(ap, jdouble));
    } else {
      jstring s = va_arg(ap, jstring);
      const char *chars = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
      used += (size_t) snprintf(buf + used, room, "%s%s", sep, chars ? chars : "null");
      if (chars) (*env)->ReleaseStringUTFChars(env, s, chars);
    }
  }
  va_end(ap);
  if (used < sizeof buf) snprintf(buf + used, sizeof buf - used, ")");

  /* FindClass from a native method uses the caller's class loader: under Robolectric that is
     the sandbox loader, so this is the shadowed android.util.Log. */
  jclass log = (*env)->FindClass(env, "android/util/Log");
  if (log == NULL) return;
  jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
  if (i == NULL) return;
  jstring tag = (*env)->NewStringUTF(env, "engine");
  jstring msg = (*env)->NewStringUTF(env, buf);
  (*env)->CallStaticIntMethod(env, log, i, tag, msg);
  (*env)->DeleteLocalRef(env, tag);
  (*env)->DeleteLocalRef(env, msg);
  (*env)->DeleteLocalRef(env, log);
}

#define FN(cls, name) JNIEXPORT void JNICALL Java_com_norrivik_##cls##_##name

/* com.norrivik.engine.NativeEngineCallbacks (static) */
FN(engine_NativeEngineCallbacks, onCreate)(JNIEnv *e, jclass c, jstring appName) {
  report(e, "NativeEngineCallbacks.onCreate", "s", appName);
}
FN(engine_NativeEngineCallbacks, onDestroy)(JNIEnv *e, jclass c) {
  report(e, "NativeEngineCallbacks.onDestroy", "");
}
FN(engine_NativeEngineCallbacks, onReturnInGameFromNotification)(JNIEnv *e, jclass c) {
  report(e, "NativeEngineCallbacks.onReturnInGameFromNotification", "");
}
FN(engine_NativeEngineCallbacks, onReturnInGameFromComplexNotification)(JNIEnv *e, jclass c, jstring id) {
  report(e, "NativeEngineCallbacks.onReturnInGameFromComplexNotification", "s", id);
}
FN(engine_NativeEngineCallbacks, onSetStartUrl)(JNIEnv *e, jclass c, jstring url) {
  report(e, "NativeEngineCallbacks.onSetStartUrl", "s", url);
}

/* com.norrivik.engine.EngineApp (static) */
FN(engine_EngineApp, networkConnected)(JNIEnv *e, jclass c) {
  report(e, "EngineApp.networkConnected", "");
}
FN(engine_EngineApp, networkDisconnected)(JNIEnv *e, jclass c) {
  report(e, "EngineApp.networkDisconnected", "");
}

/* com.norrivik.engine.parse.ParseAdapter (static) */
FN(engine_parse_ParseAdapter, requestCallback)(JNIEnv *e, jclass c, jint type, jint id, jstring result, jstring error) {
  report(e, "ParseAdapter.requestCallback", "iiss", type, id, result, error);
}

/* com.norrivik.engine.amazon.GameCircle (static) */
FN(engine_amazon_GameCircle, OnSuccess)(JNIEnv *e, jclass c, jint id, jstring json) {
  report(e, "GameCircle.OnSuccess", "is", id, json);
}
FN(engine_amazon_GameCircle, OnFailed)(JNIEnv *e, jclass c, jint id, jint code, jstring json) {
  report(e, "GameCircle.OnFailed", "iis", id, code, json);
}
FN(engine_amazon_GameCircle, OnCancel)(JNIEnv *e, jclass c, jint id) {
  report(e, "GameCircle.OnCancel", "i", id);
}

/* com.norrivik.engine.ads.AdManagerFairBid */
FN(engine_ads_AdManagerFairBid, adLoaded)(JNIEnv *e, jobject o) {
  report(e, "AdManagerFairBid.adLoaded", "");
}
FN(engine_ads_AdManagerFairBid, adNotLoaded)(JNIEnv *e, jobject o) {
  report(e, "AdManagerFairBid.adNotLoaded", "");
}
FN(engine_ads_AdManagerFairBid, videoWatchComplete)(JNIEnv *e, jobject o) {
  report(e, "AdManagerFairBid.videoWatchComplete", "");
}
FN(engine_ads_AdManagerFairBid, videoWatchInterrupt)(JNIEnv *e, jobject o) {
  report(e, "AdManagerFairBid.videoWatchInterrupt", "");
}
FN(engine_ads_AdManagerFairBid, onErrorOccurred)(JNIEnv *e, jobject o, jstring msg) {
  report(e, "AdManagerFairBid.onErrorOccurred", "s", msg);
}

/* com.norrivik.facebook.FacebookBridge */
FN(facebook_FacebookBridge, OnSuccess)(JNIEnv *e, jobject o, jint id, jstring data) {
  report(e, "FacebookBridge.OnSuccess", "is", id, data);
}
FN(facebook_FacebookBridge, OnFailed)(JNIEnv *e, jobject o, jint id, jint code, jstring message) {
  report(e, "FacebookBridge.OnFailed", "iis", id, code, message);
}
FN(facebook_FacebookBridge, OnCancel)(JNIEnv *e, jobject o, jint id) {
  report(e, "FacebookBridge.OnCancel", "i", id);
}

/* com.norrivik.googleplay.GooglePlayServicesClient */
FN(googleplay_GooglePlayServicesClient, OnSuccess)(JNIEnv *e, jobject o, jint id, jstring json) {
  report(e, "GooglePlayServicesClient.OnSuccess", "is", id, json);
}
FN(googleplay_GooglePlayServicesClient, OnFailed)(JNIEnv *e, jobject o, jint id, jint code, jstring message) {
  report(e, "GooglePlayServicesClient.OnFailed", "iis", id, code, message);
}
FN(googleplay_GooglePlayServicesClient, OnCancel)(JNIEnv *e, jobject o, jint id) {
  report(e, "GooglePlayServicesClient.OnCancel", "i", id);
}

/* com.norrivik.payment.openiab.OpenIABPaymentSystem */
FN(payment_openiab_OpenIABPaymentSystem, updateSkuDetails)(JNIEnv *e, jobject o, jstring alias, jstring sku,
    jstring price, jstring title, jstring currency, jdouble amount) {
  report(e, "OpenIABPaymentSystem.updateSkuDetails", "sssssd", alias, sku, price, title, currency, amount);
}
FN(payment_openiab_OpenIABPaymentSystem, onCancel)(JNIEnv *e, jobject o, jstring name) {
  report(e, "OpenIABPaymentSystem.onCancel", "s", name);
}
FN(payment_openiab_OpenIABPaymentSystem, onError)(JNIEnv *e, jobject o, jstring name, jint code, jstring text) {
  report(e, "OpenIABPaymentSystem.onError", "sis", name, code, text);
}
FN(payment_openiab_OpenIABPaymentSystem, onVerify)(JNIEnv *e, jobject o, jstring alias, jstring productId,
    jlong internalId, jstring signature, jstring json, jstring orderId) {
  report(e, "OpenIABPaymentSystem.onVerify", "ssjsss", alias, productId, internalId, signature, json, orderId);
}
FN(payment_openiab_OpenIABPaymentSystem, onPurchase)(JNIEnv *e, jobject o, jstring alias, jstring productId,
    jint itemId, jlong internalId, jstring signature, jstring json, jstring orderId) {
  report(e, "OpenIABPaymentSystem.onPurchase", "ssijsss", alias, productId, itemId, internalId, signature, json, orderId);
}

/* com.norrivik.onesignal.OneSignalDelegate (static) */
FN(onesignal_OneSignalDelegate, notifyDeviceTokenId)(JNIEnv *e, jclass c, jstring value) {
  report(e, "OneSignalDelegate.notifyDeviceTokenId", "s", value);
}
