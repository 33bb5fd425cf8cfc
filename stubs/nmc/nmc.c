/*
 * Stand-in for libnmc, the native engine that the SIHome service hosts. The real engine is not
 * rebuilt here; this library only lets the Java side run: every native method that the Java
 * classes declare exists, the inits succeed, and each call is written as one line to standard
 * output and to the engine log file that SIHome.CPPinit names, so a run shows what arrived.
 * As the engine does at start, CPPAndroidInit asks DalSystem to show the activity; it reports a
 * bad start when the system property nmc.engine.start is "bad". Render paints the client area
 * through UilDisplay, as a plain renderer would.
 * Build: see README.md (gcc -shared -fPIC ... -o target/native/libnmc.so).
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char logFile[1024];
static jobject dalSystem;

static void say(const char *fmt, ...)
{
    char line[2048];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    pthread_mutex_lock(&lock);
    printf("nmc: %s\n", line);
    fflush(stdout);
    if (logFile[0]) {
        FILE *f = fopen(logFile, "a");
        if (f) {
            fprintf(f, "%s\n", line);
            fclose(f);
        }
    }
    pthread_mutex_unlock(&lock);
}

/* Copies a Java string into buf; null becomes "(null)". */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t size)
{
    if (!s) {
        snprintf(buf, size, "(null)");
        return buf;
    }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return buf;
}

#define FN(cls, name) JNICALL Java_com_ixnotec_nmc_sihome_##cls##_##name
#define INIT(cls, name) \
    JNIEXPORT jboolean FN(cls, name)(JNIEnv *env, jobject self) { say(#cls "." #name); return JNI_TRUE; }
#define CALL(cls, name) \
    JNIEXPORT void FN(cls, name)(JNIEnv *env, jobject self) { say(#cls "." #name); }
#define TRACE(cls) \
    JNIEXPORT void FN(cls, SetTrace)(JNIEnv *env, jobject self, jboolean on) { say(#cls ".SetTrace %d", on); }

/* SIHome */
JNIEXPORT jboolean FN(SIHome, isDebug)(JNIEnv *env, jobject self) { return JNI_FALSE; }
JNIEXPORT jboolean FN(SIHome, isEmulator)(JNIEnv *env, jobject self) { return JNI_TRUE; }

JNIEXPORT jboolean FN(SIHome, CPPinit)(JNIEnv *env, jobject self, jlong creationTime,
        jboolean logEnabled, jboolean logToLogFile, jstring tag, jstring file)
{
    char t[256];
    pthread_mutex_lock(&lock);
    str(env, file, logFile, sizeof logFile);
    if (!file)
        logFile[0] = 0;
    pthread_mutex_unlock(&lock);
    say("SIHome.CPPinit creationTime=%lld log=%d toFile=%d tag=%s", (long long)creationTime,
        logEnabled, logToLogFile, str(env, tag, t, sizeof t));
    return JNI_TRUE;
}

JNIEXPORT jboolean FN(SIHome, CPPAndroidInit)(JNIEnv *env, jobject self)
{
    say("SIHome.CPPAndroidInit");
    if (dalSystem) {
        jclass c = (*env)->GetObjectClass(env, dalSystem);
        (*env)->CallVoidMethod(env, dalSystem, (*env)->GetMethodID(env, c, "JNI_DAL_SystemShow", "()V"));
    }
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring v = (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "nmc.engine.start"));
    char b[32];
    jboolean good = !(v && strcmp(str(env, v, b, sizeof b), "bad") == 0);
    say("SIHome.CPPAndroidInit start=%s", good ? "good" : "bad");
    return good;
}

CALL(SIHome, CPPAndroidDeInit)
CALL(SIHome, CPPdeinit)
CALL(SIHome, CPPEventOnBlur)
CALL(SIHome, CPPEventOnFocus)

JNIEXPORT void FN(SIHome, CPPScreenChanged)(JNIEnv *env, jobject self, jint w, jint h)
{ say("SIHome.CPPScreenChanged width=%d height=%d", w, h); }
JNIEXPORT void FN(SIHome, CPPEventOnMenu)(JNIEnv *env, jobject self, jint id)
{ say("SIHome.CPPEventOnMenu msgid=%d", id); }
JNIEXPORT void FN(SIHome, CPPEventTickler)(JNIEnv *env, jobject self, jstring t)
{ char b[512]; say("SIHome.CPPEventTickler tickler=%s", str(env, t, b, sizeof b)); }
JNIEXPORT void FN(SIHome, CPPOnScroll)(JNIEnv *env, jobject self, jint oldx, jlong observer)
{ say("SIHome.CPPOnScroll oldx=%d observer=%lld", oldx, (long long)observer); }
JNIEXPORT void FN(SIHome, CPPEventOnKey)(JNIEnv *env, jclass cls, jint direction, jint keyCode, jint unicode, jint scancode)
{ say("SIHome.CPPEventOnKey direction=%d keyCode=%d unicode=%d scancode=%d", direction, keyCode, unicode, scancode); }

/* Dal* adapters */
INIT(DalCall, CPPinit)
CALL(DalCall, CPPdeinit)
JNIEXPORT void FN(DalCall, CPPCallCallBack)(JNIEnv *env, jobject self, jlong id, jstring n)
{ char b[256]; say("DalCall.CPPCallCallBack idEvent=%lld number=%s", (long long)id, str(env, n, b, sizeof b)); }

INIT(DalCdma, CPPinit)

INIT(DalDataConnection, CPPinit)
CALL(DalDataConnection, CPPdeinit)
JNIEXPORT void FN(DalDataConnection, CPPDataConnectionCallBack)(JNIEnv *env, jobject self, jlong id, jstring s)
{ char b[256]; say("DalDataConnection.CPPDataConnectionCallBack idEvent=%lld state=%s", (long long)id, str(env, s, b, sizeof b)); }

INIT(DalDatetime, CPPinit)
INIT(DalFile, CPPinit)
CALL(DalFile, CPPdeinit)

INIT(DalGsmapn, CPPinit)
JNIEXPORT void FN(DalGsmapn, CPPGsmApnCallback)(JNIEnv *env, jobject self, jstring name, jlong user, jlong cb)
{ char b[256]; say("DalGsmapn.CPPGsmApnCallback name=%s userData=%lld callback=%lld", str(env, name, b, sizeof b), (long long)user, (long long)cb); }
JNIEXPORT void FN(DalGsmapn, CPPGsmApnVerboseCallback)(JNIEnv *env, jobject self, jstring name, jstring attr, jstring value, jlong user, jlong cb)
{
    char n[256], a[256], v[256];
    say("DalGsmapn.CPPGsmApnVerboseCallback name=%s %s=%s userData=%lld callback=%lld", str(env, name, n, sizeof n),
        str(env, attr, a, sizeof a), str(env, value, v, sizeof v), (long long)user, (long long)cb);
}

INIT(DalGsmnet, CPPinit)

INIT(DalHttp, CPPinit)
JNIEXPORT void FN(DalHttp, CPPSendCallback)(JNIEnv *env, jobject self, jlong ctx, jint code)
{ say("DalHttp.CPPSendCallback context=%lld ret=%d", (long long)ctx, code); }

/* Prints the length and up to 200 bytes of data as text. */
static void sayBytes(JNIEnv *env, const char *what, jlong ctx, jint code, jbyteArray data, jint len)
{
    char b[201] = "";
    jint total = len;
    if (data && len > 0) {
        jsize n = (*env)->GetArrayLength(env, data);
        if (len > n) len = n;
        if (len > 200) len = 200;
        (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)b);
        b[len] = 0;
        for (int i = 0; i < len; i++)
            if (b[i] == '\n' || b[i] == '\r') b[i] = ' ';
    }
    say("DalHttp.%s context=%lld code=%d length=%d data=%s", what, (long long)ctx, code, total, b);
}
JNIEXPORT void FN(DalHttp, CPPResponseHeadCallback)(JNIEnv *env, jobject self, jlong ctx, jint code, jbyteArray head, jint len)
{ sayBytes(env, "CPPResponseHeadCallback", ctx, code, head, len); }
JNIEXPORT void FN(DalHttp, CPPBodyGetCallback)(JNIEnv *env, jobject self, jlong ctx, jbyteArray body, jint len)
{ sayBytes(env, "CPPBodyGetCallback", ctx, 0, body, len); }

INIT(DalHttpupdate, CPPinit)
JNIEXPORT void FN(DalHttpupdate, CPPHttpUpdateCallback)(JNIEnv *env, jobject self, jlong ctx)
{ say("DalHttpupdate.CPPHttpUpdateCallback context=%lld", (long long)ctx); }

INIT(DalKeyboard, CPPinit)
JNIEXPORT jboolean FN(DalKeyboard, CPPcallback)(JNIEnv *env, jobject self, jint key)
{ say("DalKeyboard.CPPcallback keyCode=%d", key); return JNI_TRUE; }

INIT(DalMobilenet, CPPinit)

INIT(DalMonitorfiles, CPPinit)
JNIEXPORT void FN(DalMonitorfiles, CPPFileMonitoringCallback)(JNIEnv *env, jobject self, jstring id, jstring path, jint ev)
{ char a[256], b[1024]; say("DalMonitorfiles.CPPFileMonitoringCallback session=%s path=%s event=%d", str(env, id, a, sizeof a), str(env, path, b, sizeof b), ev); }
JNIEXPORT void FN(DalMonitorfiles, CPPFileMonitoringAdvancedCallback)(JNIEnv *env, jobject self, jstring id, jstring path, jstring pattern, jint ev)
{
    char a[256], b[1024], c[256];
    say("DalMonitorfiles.CPPFileMonitoringAdvancedCallback session=%s path=%s pattern=%s event=%d", str(env, id, a, sizeof a),
        str(env, path, b, sizeof b), str(env, pattern, c, sizeof c), ev);
}

INIT(DalSms, CPPinit)
JNIEXPORT void FN(DalSms, CPPSmsCallBack)(JNIEnv *env, jobject self, jlong h, jint result)
{ say("DalSms.CPPSmsCallBack handle=%lld result=%d", (long long)h, result); }

INIT(DalSound, CPPinit)
JNIEXPORT void FN(DalSound, CPPSoundCallBack)(JNIEnv *env, jobject self, jlong user, jlong cb, jstring dev, jboolean def)
{ char b[256]; say("DalSound.CPPSoundCallBack userData=%lld callback=%lld device=%s default=%d", (long long)user, (long long)cb, str(env, dev, b, sizeof b), def); }

JNIEXPORT jboolean FN(DalSystem, CPPinit)(JNIEnv *env, jobject self)
{
    say("DalSystem.CPPinit");
    if (dalSystem)
        (*env)->DeleteGlobalRef(env, dalSystem);
    dalSystem = (*env)->NewGlobalRef(env, self);
    return JNI_TRUE;
}
JNIEXPORT void FN(DalSystem, CPPFontCallBack)(JNIEnv *env, jobject self, jlong user, jlong cb, jstring font)
{ char b[256]; say("DalSystem.CPPFontCallBack userData=%lld callback=%lld font=%s", (long long)user, (long long)cb, str(env, font, b, sizeof b)); }

INIT(DalThread, CPPinit)
JNIEXPORT void FN(DalThread, CPPThreadCallBack)(JNIEnv *env, jobject self, jlong h, jstring pid)
{ char b[64]; say("DalThread.CPPThreadCallBack handle=%lld pid=%s", (long long)h, str(env, pid, b, sizeof b)); }

INIT(DalTimer, CPPinit)
CALL(DalTimer, CPPdeinit)
JNIEXPORT void FN(DalTimer, CPPTimerCallBack)(JNIEnv *env, jobject self, jint h)
{ say("DalTimer.CPPTimerCallBack handle=%d", h); }

/* UIL */
INIT(UILEditBox, Init)
CALL(UILEditBox, Uninit)
JNIEXPORT void FN(UILEditBox, SetSelectedEditBox)(JNIEnv *env, jobject self, jlong h)
{ say("UILEditBox.SetSelectedEditBox hEditBox=%lld", (long long)h); }

INIT(UilBitmap, Init)
CALL(UilBitmap, Uninit)
TRACE(UilBitmap)

INIT(UilControl, Init)
CALL(UilControl, Uninit)
TRACE(UilControl)
JNIEXPORT void FN(UilControl, Measure)(JNIEnv *env, jobject self, jlong frame, jint top, jint left, jint w, jint h)
{ say("UilControl.Measure frame=%lld top=%d left=%d width=%d height=%d", (long long)frame, top, left, w, h); }
JNIEXPORT void FN(UilControl, Render)(JNIEnv *env, jobject self, jlong frame, jint left, jint top, jint w, jint h)
{
    say("UilControl.Render frame=%lld left=%d top=%d width=%d height=%d", (long long)frame, left, top, w, h);
    jclass c = (*env)->FindClass(env, "com/ixnotec/nmc/sihome/UilDisplay");
    jobject display = (*env)->CallStaticObjectMethod(env, c,
        (*env)->GetStaticMethodID(env, c, "getInstance", "()Lcom/ixnotec/nmc/sihome/UilDisplay;"));
    (*env)->CallVoidMethod(env, display, (*env)->GetMethodID(env, c, "JNI_FillRect", "(IIIII)V"),
        left, top, left + w, top + h, 0x1E3A5F);
}

INIT(UilDisplay, Init)
CALL(UilDisplay, Uninit)
TRACE(UilDisplay)
JNIEXPORT void FN(UilDisplay, OnTouchEvent)(JNIEnv *env, jobject self, jint x, jint y, jint status)
{ say("UilDisplay.OnTouchEvent x=%d y=%d stylusStatus=%d", x, y, status); }

INIT(UilScrollbar, Init)
CALL(UilScrollbar, Uninit)
TRACE(UilScrollbar)
