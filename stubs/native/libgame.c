/*
 * Stand-in for the game's native library (libgame.so): every JNI native the Java shell declares,
 * each logging its call through android.util.Log.i("libgame", "name(args)").
 */
#include <jni.h>
#include <stdarg.h>

#define SIG_APPEND(t) "(" t ")Ljava/lang/StringBuilder;"

/* Appends one value to sb with StringBuilder.append(<sig>). Returns JNI_FALSE on an exception. */
static jboolean append(JNIEnv *env, jobject sb, const char *sig, jvalue v)
{
    jclass cls = (*env)->GetObjectClass(env, sb);
    jmethodID m = (*env)->GetMethodID(env, cls, "append", sig);
    (*env)->DeleteLocalRef(env, cls);
    if (m == NULL) {
        return JNI_FALSE;
    }
    jobject self = (*env)->CallObjectMethodA(env, sb, m, &v);
    if ((*env)->ExceptionCheck(env)) {
        return JNI_FALSE;
    }
    (*env)->DeleteLocalRef(env, self);
    return JNI_TRUE;
}

static jboolean append_text(JNIEnv *env, jobject sb, const char *text)
{
    jvalue v;
    v.l = (*env)->NewStringUTF(env, text);
    if (v.l == NULL) {
        return JNI_FALSE;
    }
    jboolean ok = append(env, sb, SIG_APPEND("Ljava/lang/String;"), v);
    (*env)->DeleteLocalRef(env, v.l);
    return ok;
}

/* Appends one value of the given type code, taken from ap. */
static jboolean append_value(JNIEnv *env, jobject sb, char type, va_list *ap)
{
    jvalue v;
    switch (type) {
    case 'i':
        v.i = va_arg(*ap, jint);
        return append(env, sb, SIG_APPEND("I"), v);
    case 'j':
        v.j = va_arg(*ap, jlong);
        return append(env, sb, SIG_APPEND("J"), v);
    case 'z':
        v.z = (jboolean) va_arg(*ap, int);
        return append(env, sb, SIG_APPEND("Z"), v);
    case 'a': {
        jclass arrays = (*env)->FindClass(env, "java/util/Arrays");
        jmethodID m = arrays == NULL ? NULL : (*env)->GetStaticMethodID(env, arrays, "toString",
                "([Ljava/lang/Object;)Ljava/lang/String;");
        if (m == NULL) {
            return JNI_FALSE;
        }
        v.l = (*env)->CallStaticObjectMethod(env, arrays, m, va_arg(*ap, jobject));
        if ((*env)->ExceptionCheck(env)) {
            return JNI_FALSE;
        }
        (*env)->DeleteLocalRef(env, arrays);
        jboolean ok = append(env, sb, SIG_APPEND("Ljava/lang/String;"), v);
        (*env)->DeleteLocalRef(env, v.l);
        return ok;
    }
    default: /* 's' or 'o': append(Object) is String.valueOf(Object), "null" for null */
        v.l = va_arg(*ap, jobject);
        return append(env, sb, SIG_APPEND("Ljava/lang/Object;"), v);
    }
}

/*
 * Logs "name(arg, arg, ...)". Each char of types takes the next argument:
 * 's' String, 'o' Object, 'a' String[], 'i' jint, 'j' jlong, 'z' jboolean;
 * 'k' takes a C string label written as "label=" before the next value;
 * '>' closes the list and writes " -> " before the next value (a result).
 * Returns JNI_FALSE, leaving the exception pending, when a Java call threw.
 */
static jboolean log_call(JNIEnv *env, const char *name, const char *types, ...)
{
    jboolean ok = JNI_FALSE;
    jboolean open = JNI_TRUE;
    jboolean first = JNI_TRUE;
    va_list ap;

    if ((*env)->PushLocalFrame(env, 16) != 0) {
        return JNI_FALSE;
    }
    va_start(ap, types);
    jclass sbClass = (*env)->FindClass(env, "java/lang/StringBuilder");
    jmethodID ctor = sbClass == NULL ? NULL : (*env)->GetMethodID(env, sbClass, "<init>", "()V");
    jobject sb = ctor == NULL ? NULL : (*env)->NewObject(env, sbClass, ctor);
    if (sb == NULL || !append_text(env, sb, name) || !append_text(env, sb, "(")) {
        goto done;
    }
    for (const char *t = types; *t != '\0'; t++) {
        if (*t == '>') {
            open = JNI_FALSE;
            if (!append_text(env, sb, ") -> ")) {
                goto done;
            }
            continue;
        }
        if (open && !first && !append_text(env, sb, ", ")) {
            goto done;
        }
        first = JNI_FALSE;
        if (*t == 'k') {
            if (!append_text(env, sb, va_arg(ap, const char *)) || !append_text(env, sb, "=")) {
                goto done;
            }
            t++;
            if (*t == '\0') {
                break;
            }
        }
        if (!append_value(env, sb, *t, &ap)) {
            goto done;
        }
    }
    if (open && !append_text(env, sb, ")")) {
        goto done;
    }

    jmethodID toString = (*env)->GetMethodID(env, sbClass, "toString", "()Ljava/lang/String;");
    jstring msg = (*env)->CallObjectMethod(env, sb, toString);
    jclass logClass = (*env)->ExceptionCheck(env) ? NULL : (*env)->FindClass(env, "android/util/Log");
    jmethodID info = logClass == NULL ? NULL : (*env)->GetStaticMethodID(env, logClass, "i",
            "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = info == NULL ? NULL : (*env)->NewStringUTF(env, "libgame");
    if (tag != NULL) {
        (*env)->CallStaticIntMethod(env, logClass, info, tag, msg);
        ok = !(*env)->ExceptionCheck(env);
    }
done:
    va_end(ap);
    (*env)->PopLocalFrame(env, NULL);
    return ok;
}

/* System.getProperty(key, def) as a local reference, NULL on an exception. */
static jstring get_property(JNIEnv *env, const char *key, const char *def)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID m = system == NULL ? NULL : (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring k = m == NULL ? NULL : (*env)->NewStringUTF(env, key);
    jstring d = k == NULL ? NULL : (*env)->NewStringUTF(env, def);
    if (d == NULL) {
        return NULL;
    }
    jstring value = (*env)->CallStaticObjectMethod(env, system, m, k, d);
    return (*env)->ExceptionCheck(env) ? NULL : value;
}

/* com.misarel.happyfish.ApplicationActivity */

JNIEXPORT void JNICALL Java_com_misarel_happyfish_ApplicationActivity_quitGame(JNIEnv *env, jclass cls)
{
    log_call(env, "quitGame", "");
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_ApplicationActivity_onGLThreadSchedule(
        JNIEnv *env, jclass cls, jobject event)
{
    if (!log_call(env, "onGLThreadSchedule", "o", event)) {
        return;
    }
    jclass runnable = (*env)->FindClass(env, "java/lang/Runnable");
    jmethodID run = runnable == NULL ? NULL : (*env)->GetMethodID(env, runnable, "run", "()V");
    if (run != NULL) {
        (*env)->CallVoidMethod(env, event, run); /* an exception stays pending for Java */
    }
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_ApplicationActivity_nativeCheckCert(
        JNIEnv *env, jclass cls, jstring hash)
{
    log_call(env, "nativeCheckCert", "s", hash);
}

JNIEXPORT jint JNICALL Java_com_misarel_happyfish_ApplicationActivity_getUserDataLevel(
        JNIEnv *env, jclass cls)
{
    jstring value = get_property(env, "game.userLevel", "0");
    jclass integer = value == NULL ? NULL : (*env)->FindClass(env, "java/lang/Integer");
    jmethodID parse = integer == NULL ? NULL : (*env)->GetStaticMethodID(env, integer, "parseInt",
            "(Ljava/lang/String;)I");
    if (parse == NULL) {
        return 0;
    }
    jint level = (*env)->CallStaticIntMethod(env, integer, parse, value);
    if ((*env)->ExceptionCheck(env)) {
        return 0;
    }
    log_call(env, "getUserDataLevel", ">i", level);
    return level;
}

/* com.misarel.happyfish.IPayManagerProxy */

JNIEXPORT void JNICALL Java_com_misarel_happyfish_IPayManagerProxy_nativityOnPay(
        JNIEnv *env, jobject self, jstring productId, jint errorCode, jstring errorMessage)
{
    log_call(env, "nativityOnPay", "sis", productId, errorCode, errorMessage);
}

/* com.misarel.happyfish.FaqDialog */

JNIEXPORT void JNICALL Java_com_misarel_happyfish_FaqDialog_onContactUs(JNIEnv *env, jclass cls)
{
    log_call(env, "onContactUs", "");
}

/* com.misarel.happyfish.AnnouncementDialog */

JNIEXPORT void JNICALL Java_com_misarel_happyfish_AnnouncementDialog_showNetErrorDialog(
        JNIEnv *env, jclass cls)
{
    log_call(env, "showNetErrorDialog", "");
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_AnnouncementDialog_openFriendsSelector(
        JNIEnv *env, jclass cls, jstring configId, jstring desc, jstring inviteDesc, jobject data)
{
    log_call(env, "openFriendsSelector", "ssso", configId, desc, inviteDesc, data);
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_AnnouncementDialog_share(
        JNIEnv *env, jclass cls, jstring title, jstring desc, jstring url)
{
    log_call(env, "share", "sss", title, desc, url);
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_AnnouncementDialog_openWeixin(JNIEnv *env, jclass cls)
{
    log_call(env, "openWeixin", "");
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_AnnouncementDialog_willAnnouncementDialogLoadUrl(
        JNIEnv *env, jclass cls, jobject data)
{
    log_call(env, "willAnnouncementDialogLoadUrl", "o", data);
}

/* com.misarel.poseidon.ResourceLocator */

JNIEXPORT jstring JNICALL Java_com_misarel_poseidon_ResourceLocator_nativeGetResourcePath(
        JNIEnv *env, jobject self, jstring s)
{
    log_call(env, "nativeGetResourcePath", "s", s);
    return s;
}

JNIEXPORT void JNICALL Java_com_misarel_poseidon_ResourceLocator_reloadNativeConfig(
        JNIEnv *env, jobject self, jstring fileName, jobject config)
{
    jobject baseUrl = NULL;
    if (config != NULL) {
        jclass cls = (*env)->GetObjectClass(env, config);
        jmethodID m = (*env)->GetMethodID(env, cls, "getBaseUrl", "()Ljava/lang/String;");
        if (m == NULL) {
            return;
        }
        baseUrl = (*env)->CallObjectMethod(env, config, m);
        if ((*env)->ExceptionCheck(env)) {
            return;
        }
    }
    log_call(env, "reloadNativeConfig", "ss", fileName, baseUrl);
}

JNIEXPORT void JNICALL Java_com_misarel_poseidon_ResourceLocator_nativeDownloadCallback(
        JNIEnv *env, jobject self, jlong callbackPtr, jlong statePtr, jboolean result)
{
    log_call(env, "nativeDownloadCallback", "jjz", callbackPtr, statePtr, result);
}

JNIEXPORT void JNICALL Java_com_misarel_poseidon_ResourceLocator_nativeTestDownloadModule(
        JNIEnv *env, jobject self, jstring module)
{
    log_call(env, "nativeTestDownloadModule", "s", module);
}

/* com.misarel.poseidon.HttpUtils */

JNIEXPORT void JNICALL Java_com_misarel_poseidon_HttpUtils_nativeSetProxy(
        JNIEnv *env, jclass cls, jstring host, jint port)
{
    log_call(env, "nativeSetProxy", "si", host, port);
}

/* com.misarel.poseidon.DCProcessor */

JNIEXPORT void JNICALL Java_com_misarel_poseidon_DCProcessor_process(JNIEnv *env, jclass cls, jint state)
{
    log_call(env, "process", "i", state);
}

JNIEXPORT void JNICALL Java_com_misarel_poseidon_DCProcessor_init(JNIEnv *env, jclass cls,
        jstring host, jstring uniqueKey, jstring userId, jstring platformName)
{
    log_call(env, "init", "ssss", host, uniqueKey, userId, platformName);
}

JNIEXPORT void JNICALL Java_com_misarel_poseidon_DCProcessor_postMatrixInfoToDC(JNIEnv *env,
        jclass cls, jint acType, jstring category, jstring subCategory, jobjectArray args,
        jobjectArray values)
{
    log_call(env, "postMatrixInfoToDC", "issaa", acType, category, subCategory, args, values);
}

JNIEXPORT void JNICALL Java_com_misarel_poseidon_DCProcessor_tryToPostDAUInfoToDC(JNIEnv *env, jclass cls)
{
    log_call(env, "tryToPostDAUInfoToDC", "");
}

/* com.misarel.happyfish.shake.ShakeAPI */

JNIEXPORT void JNICALL Java_com_misarel_happyfish_shake_ShakeAPI_nativeOnShake(JNIEnv *env, jclass cls)
{
    log_call(env, "nativeOnShake", "");
}

/* com.misarel.happyfish.sdk.SDKJniController */

JNIEXPORT jstring JNICALL Java_com_misarel_happyfish_sdk_SDKJniController_getUserId(JNIEnv *env, jclass cls)
{
    jstring userId = get_property(env, "game.userId", "");
    if (userId == NULL) {
        return NULL;
    }
    log_call(env, "getUserId", ">s", userId);
    return userId;
}

/* com.ixtefen.pay.android.ndk.GGPayPlatformSupport */

static jint int_field(JNIEnv *env, jobject obj, const char *name)
{
    if ((*env)->ExceptionCheck(env)) {
        return 0;
    }
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID f = (*env)->GetFieldID(env, cls, name, "I");
    return f == NULL ? 0 : (*env)->GetIntField(env, obj, f);
}

static jobject string_field(JNIEnv *env, jobject obj, const char *name)
{
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID f = (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;");
    return f == NULL ? NULL : (*env)->GetObjectField(env, obj, f);
}

JNIEXPORT void JNICALL Java_com_ixtefen_pay_android_ndk_GGPayPlatformSupport_OnPurchaseNotify(
        JNIEnv *env, jclass cls, jobject ret)
{
    if (ret == NULL) {
        log_call(env, "OnPurchaseNotify", "o", ret);
        return;
    }
    jint flag = int_field(env, ret, "flag");
    jint errorCode = int_field(env, ret, "errorCode");
    jint transactionStatus = int_field(env, ret, "transactionStatus");
    jint resultCode = int_field(env, ret, "resultCode");
    jobject transactionId = string_field(env, ret, "transactionId");
    jobject exceptionMessage = string_field(env, ret, "exceptionMessage");
    if ((*env)->ExceptionCheck(env)) {
        return;
    }
    log_call(env, "OnPurchaseNotify", "kikikikiksks", "flag", flag, "errorCode", errorCode,
            "transactionStatus", transactionStatus, "resultCode", resultCode,
            "transactionId", transactionId, "exceptionMessage", exceptionMessage);
}

/* com.misarel.happyfish.iabutils.IabJNIHelper */

JNIEXPORT void JNICALL Java_com_misarel_happyfish_iabutils_IabJNIHelper_nativeOnIABv3Supported(
        JNIEnv *env, jclass cls, jboolean supported)
{
    log_call(env, "nativeOnIABv3Supported", "z", supported);
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_iabutils_IabJNIHelper_nativeOnPurchaseFinished(
        JNIEnv *env, jclass cls, jint response, jstring sku)
{
    log_call(env, "nativeOnPurchaseFinished", "is", response, sku);
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_iabutils_IabJNIHelper_nativeOnConsumeFinished(
        JNIEnv *env, jclass cls, jint response, jstring sku)
{
    log_call(env, "nativeOnConsumeFinished", "is", response, sku);
}

JNIEXPORT void JNICALL Java_com_misarel_happyfish_iabutils_IabJNIHelper_nativeOnQueryInventoryFinished(
        JNIEnv *env, jclass cls, jint response)
{
    log_call(env, "nativeOnQueryInventoryFinished", "i", response);
}
