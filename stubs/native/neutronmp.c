/*
 * Stand-in for libneutronmp, the native engine of the player (it draws the UI, plays audio and
 * keeps the music library; the real engine can't be had here). It implements every native method
 * of com.ralbenex.mp.NeutronMP with its exact signature so that the Java shell runs:
 * - settings are an in-memory key/value table; an unknown key reads as "";
 * - APPStringGet returns its key (a string table that shows its keys);
 * - each call that hands the engine data prints one line and keeps its last arguments under the
 *   function's name, which APPSettingGet returns; "log" holds the calls in order;
 * - the music library is built from the folders given to APPUserFolder, as found on disk.
 * It never calls back into Java.
 */
#include <dirent.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include "com_ralbenex_mp_NeutronMP.h"

typedef struct Entry { char *key; char *value; struct Entry *next; } Entry;

static Entry *settings = NULL;
static char *folders[64];
static int folderCount = 0;
static int started = 0;

static void put(const char *key, const char *value)
{
    Entry *e;
    for (e = settings; e; e = e->next) {
        if (strcmp(e->key, key) == 0) {
            free(e->value);
            e->value = strdup(value);
            return;
        }
    }
    e = malloc(sizeof(Entry));
    e->key = strdup(key);
    e->value = strdup(value);
    e->next = settings;
    settings = e;
}

static const char *get(const char *key)
{
    Entry *e;
    for (e = settings; e; e = e->next)
        if (strcmp(e->key, key) == 0)
            return e->value;
    return "";
}

/* Copies a Java string into buf; null becomes "". */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t size)
{
    const char *c;
    buf[0] = 0;
    if (s == NULL)
        return buf;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return buf;
}

/* Appends "name(args);" to the setting "log" (the calls in order), keeping its last 16 KB. */
static void appendLog(const char *name, const char *args)
{
    static char log[16384 + 8192 + 256];
    const char *old = get("log");
    size_t len;
    snprintf(log, sizeof(log), "%s%s(%s);", old, name, args);
    len = strlen(log);
    put("log", len > 16384 ? log + len - 16384 : log);
}

/* Keeps the arguments under the call's name, logs and prints the call. */
static void record(const char *name, const char *fmt, ...)
{
    char args[8192];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(args, sizeof(args), fmt, ap);
    va_end(ap);
    put(name, args);
    appendLog(name, args);
    printf("engine: %s(%s)\n", name, args);
    fflush(stdout);
}

#define S(i, s) str(env, s, b[i], sizeof(b[i]))

JNIEXPORT jint JNICALL Java_com_ralbenex_mp_NeutronMP_APPStart(JNIEnv *env, jclass c, jobject nms,
    jint width, jint height, jint maxSize, jint dpi, jstring jsonConfig, jstring xmlFilter,
    jstring applicationFile, jstring dataPath, jstring cachePath, jstring filesPath,
    jstring externalPath, jstring path, jstring libraryPath, jstring locale, jstring apkPath)
{
    char b[11][1024];
    record("APPStart", "%d,%d,%d,%d,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s", width, height, maxSize,
        dpi, S(0, jsonConfig), S(1, xmlFilter), S(2, applicationFile), S(3, dataPath),
        S(4, cachePath), S(5, filesPath), S(6, externalPath), S(7, path), S(8, libraryPath),
        S(9, locale), S(10, apkPath));
    started = 1;
    return 0;
}

JNIEXPORT void JNICALL Java_com_ralbenex_mp_NeutronMP_APPStop(JNIEnv *env, jclass c)
{
    record("APPStop", "");
    started = 0;
}

JNIEXPORT jboolean JNICALL Java_com_ralbenex_mp_NeutronMP_APPIsReadyToTerminate(JNIEnv *env, jclass c, jint request)
{
    return started ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_ralbenex_mp_NeutronMP_APPRunOneFrame(JNIEnv *env, jclass c)
{
    return started ? 1 : -1;
}

static int isAudio(const char *name)
{
    static const char *ext[] = { ".mp3", ".flac", ".ogg", ".opus", ".wav", ".m4a", ".aac", ".wma", ".ape", NULL };
    const char *dot = strrchr(name, '.');
    int i;
    if (dot == NULL)
        return 0;
    for (i = 0; ext[i]; i++)
        if (strcasecmp(dot, ext[i]) == 0)
            return 1;
    return 0;
}

static jobject newItem(JNIEnv *env, jclass cls, const char *id, int group, const char *title)
{
    jobject item = (*env)->AllocObject(env, cls);
    (*env)->SetObjectField(env, item, (*env)->GetFieldID(env, cls, "id", "Ljava/lang/String;"), (*env)->NewStringUTF(env, id));
    (*env)->SetBooleanField(env, item, (*env)->GetFieldID(env, cls, "group", "Z"), group ? JNI_TRUE : JNI_FALSE);
    (*env)->SetObjectField(env, item, (*env)->GetFieldID(env, cls, "title", "Ljava/lang/String;"), (*env)->NewStringUTF(env, title));
    (*env)->SetObjectField(env, item, (*env)->GetFieldID(env, cls, "subtitle", "Ljava/lang/String;"), (*env)->NewStringUTF(env, ""));
    return item;
}

/*
 * "browse": the root lists the user folders; a group id ends with ";" and its folder's path, whose
 * sub-folders are groups and audio files are items. "play" remembers the id.
 */
JNIEXPORT jobjectArray JNICALL Java_com_ralbenex_mp_NeutronMP_APPMlibTreeLeaf(JNIEnv *env, jclass c, jstring jid, jstring jaction)
{
    char key[4096], action[64], full[8192];
    jclass cls = (*env)->FindClass(env, "com/ralbenex/mp/NeutronMPMediaBrowserService$MlibItem");
    jobject items[512];
    int n = 0, i;
    jobjectArray out;
    str(env, jid, key, sizeof(key));
    str(env, jaction, action, sizeof(action));
    if (strcmp(action, "browse") != 0) {
        record("APPMlibTreeLeaf", "%s,%s", key, action);
        return NULL;
    }
    if (strcmp(key, "root") == 0) {
        for (i = 0; i < folderCount && n < 512; i++) {
            const char *slash = strrchr(folders[i], '/');
            items[n++] = newItem(env, cls, folders[i], 1, slash && slash[1] ? slash + 1 : folders[i]);
        }
    } else {
        const char *dir = strrchr(key, ';');
        DIR *d = opendir(dir ? dir + 1 : key);
        struct dirent *de;
        struct stat st;
        while (d && (de = readdir(d)) != NULL && n < 512) {
            if (de->d_name[0] == '.')
                continue;
            snprintf(full, sizeof(full), "%s/%s", dir ? dir + 1 : key, de->d_name);
            if (stat(full, &st) != 0)
                continue;
            if (S_ISDIR(st.st_mode))
                items[n++] = newItem(env, cls, full, 1, de->d_name);
            else if (isAudio(de->d_name))
                items[n++] = newItem(env, cls, full, 0, de->d_name);
        }
        if (d)
            closedir(d);
    }
    out = (*env)->NewObjectArray(env, n, cls, NULL);
    for (i = 0; i < n; i++)
        (*env)->SetObjectArrayElement(env, out, i, items[i]);
    return out;
}

JNIEXPORT jstring JNICALL Java_com_ralbenex_mp_NeutronMP_APPSettingGet(JNIEnv *env, jclass c, jstring key)
{
    char b[1][1024];
    return (*env)->NewStringUTF(env, get(S(0, key)));
}

JNIEXPORT jstring JNICALL Java_com_ralbenex_mp_NeutronMP_APPStringGet(JNIEnv *env, jclass c, jstring key)
{
    return key;
}

JNIEXPORT void JNICALL Java_com_ralbenex_mp_NeutronMP_APPSettingSet(JNIEnv *env, jclass c, jstring key, jstring value, jboolean apply)
{
    char b[2][1024];
    put(S(0, key), S(1, value));
}

JNIEXPORT void JNICALL Java_com_ralbenex_mp_NeutronMP_APPUserFolder(JNIEnv *env, jclass c, jstring path, jboolean dataOnly, jboolean clean)
{
    char b[1][1024];
    record("APPUserFolder", "%s,%d,%d", S(0, path), dataOnly, clean);
    if (folderCount < 64)
        folders[folderCount++] = strdup(b[0]);
}

JNIEXPORT jboolean JNICALL Java_com_ralbenex_mp_NeutronMP_APPNotify(JNIEnv *env, jclass c, jboolean allow,
    jboolean auth, jboolean forwarding, jboolean lockPrivate, jstring title, jstring body, jstring url, jstring app)
{
    char b[4][1024];
    record("APPNotify", "%d,%d,%d,%d,%s,%s,%s,%s", allow, auth, forwarding, lockPrivate,
        S(0, title), S(1, body), S(2, url), S(3, app));
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ralbenex_mp_NeutronMP_EXTAssetsNeedUpdate(JNIEnv *env, jclass c, jstring baseDir)
{
    char b[1][1024];
    DIR *d = opendir(S(0, baseDir));
    struct dirent *de;
    int installed = 0;
    while (d && (de = readdir(d)) != NULL)
        if (strcmp(de->d_name, ".") != 0 && strcmp(de->d_name, "..") != 0)
            installed = 1;
    if (d)
        closedir(d);
    return installed ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_ralbenex_mp_NeutronMP_COREOnFileSelected(JNIEnv *env, jclass c, jstring path)
{
    char b[1][1024];
    record("COREOnFileSelected", "%s", S(0, path));
}

JNIEXPORT void JNICALL Java_com_ralbenex_mp_NeutronMP_COREOnPlayFile(JNIEnv *env, jclass c, jstring path, jint startPos)
{
    char b[1][1024];
    record("COREOnPlayFile", "%s,%d", S(0, path), startPos);
}

JNIEXPORT void JNICALL Java_com_ralbenex_mp_NeutronMP_COREAction(JNIEnv *env, jclass c, jint mode, jint x, jint position, jlong itemPos)
{
    record("COREAction", "%d,%d,%d,%lld", mode, x, position, (long long) itemPos);
}

JNIEXPORT void JNICALL Java_com_ralbenex_mp_NeutronMP_COREUsbDevice(JNIEnv *env, jclass c, jstring name, jlong address, jboolean connected)
{
    char b[1][1024];
    record("COREUsbDevice", "%s,%lld,%d", S(0, name), (long long) address, connected);
}

JNIEXPORT void JNICALL Java_com_ralbenex_mp_NeutronMP_COREClipboardResult(JNIEnv *env, jclass c, jstring data)
{
    char b[1][1024];
    record("COREClipboardResult", "%s", S(0, data));
}

JNIEXPORT void JNICALL Java_com_ralbenex_mp_NeutronMP_UIOnDisplaySize(JNIEnv *env, jclass c, jint viewWidth, jint viewHeight, jint surfaceWidth, jint surfaceHeight)
{
    record("UIOnDisplaySize", "%d,%d,%d,%d", viewWidth, viewHeight, surfaceWidth, surfaceHeight);
}

JNIEXPORT jboolean JNICALL Java_com_ralbenex_mp_NeutronMP_UIOnBackButton(JNIEnv *env, jclass c)
{
    record("UIOnBackButton", "pressed");
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ralbenex_mp_NeutronMP_UIOnVisible(JNIEnv *env, jclass c, jboolean full, jboolean content, jboolean changed)
{
    record("UIOnVisible", "%d,%d,%d", full, content, changed);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_ralbenex_mp_NeutronMP_UIOnOrientationReverse(JNIEnv *env, jclass c, jboolean reversed)
{
    record("UIOnOrientationReverse", "%d", reversed);
}

JNIEXPORT jboolean JNICALL Java_com_ralbenex_mp_NeutronMP_UIRestart(JNIEnv *env, jclass c)
{
    record("UIRestart", "");
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_ralbenex_mp_NeutronMP_INPOnTouchDown(JNIEnv *env, jclass c, jint i, jfloat x, jfloat y, jfloat force)
{
    record("INPOnTouchDown", "%d,%g,%g,%g", i, x, y, force);
}

JNIEXPORT void JNICALL Java_com_ralbenex_mp_NeutronMP_INPOnTouchMove(JNIEnv *env, jclass c, jint i, jfloat x, jfloat y, jfloat force)
{
    record("INPOnTouchMove", "%d,%g,%g,%g", i, x, y, force);
}

JNIEXPORT void JNICALL Java_com_ralbenex_mp_NeutronMP_INPOnTouchUp(JNIEnv *env, jclass c, jint i, jfloat x, jfloat y, jfloat force)
{
    record("INPOnTouchUp", "%d,%g,%g,%g", i, x, y, force);
}

JNIEXPORT void JNICALL Java_com_ralbenex_mp_NeutronMP_INPOnMouseWheel(JNIEnv *env, jclass c, jint delta)
{
    record("INPOnMouseWheel", "%d", delta);
}
