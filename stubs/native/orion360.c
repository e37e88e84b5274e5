/*
 * Stand-in for liborion360.so, the native renderer of fi.solnotec.orion360, which is not rebuilt
 * here. It draws nothing. It keeps what the Java side sets for the matching getters (rotations,
 * translation, scale, alpha, zoom), hands out texture ids, runs the controllers on the values it
 * keeps (touch rotate, pinch zoom and tap, gyroscope integration, trace playing, direction
 * watchers, rotation recorders) and always refuses a licence. Every other native method gets a
 * neutral body from neutral.py, which reads the javac -h headers at build time.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* Object types and class ids of OrionObjectType / OrionObjectClass */
#define TYPE_VIEWPORT 0x40000
#define ROTATER_TOUCH 0x8000005
#define TOUCH_CLICK_LISTENER 0x8000007
#define TOUCH_PINCHER 0x8000008

/* LicenseStatus.NOK_INVALID_LICENSE */
#define LICENSE_REFUSED 1

/* MotionEvent actions */
#define ACTION_DOWN 0
#define ACTION_UP 1
#define ACTION_MOVE 2
#define ACTION_POINTER_DOWN 5
#define ACTION_POINTER_UP 6

#define TOUCH_RAD_PER_PX 0.005f
#define TAP_SLOP_PX 10.0f
#define LONG_CLICK_MS 500
#define DOUBLE_TAP_MS 300
#define DOUBLE_TAP_SLOP_PX 100.0f
#define MAX_TARGETS 64

/* DirectionWatcher.Status */
enum { OUT, ENTER, IN, EXIT };

typedef struct {
    int type;
    jobject java;                       /* global ref from nativeBindJavaObject */
    float rot[4], base[4], offset[4];   /* quaternions w, x, y, z */
    float trans[3], scale[3], alpha, zoom, zoomMax;
    int camera;                         /* viewport: current camera */
    float watchDir[3], rangeDeg;        /* direction watcher */
    int watchFlags;
    float width, height;                /* fragment: surface size */
    int pointers, single, moved;        /* fragment: touch state, pointer ids 0 and 1 */
    float x[2], y[2], nx[2], ny[2], downX, downY;
    jlong downTime, tapTime;            /* fragment: last down, end of a first tap */
    float tapX, tapY;
    float *trace;                       /* trace player: records ts, w, x, y, z */
    int traceCount, playing;
    double pos, clock;
    FILE *recorder;                     /* rotation trace recorder */
    int recorderFlags;
    double recorderStart;
} Obj;

enum { CONTROLLER, WATCHER, CONTROLLABLE, WATCHED, VIEWPORT };
typedef struct { int kind, from, to, var, inside; } Link;

static Obj **objs;
static int objCap;
static Link *links;
static int linkCount, linkCap;
static int nextTexture = 1;

static double now_ms(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000.0 + t.tv_nsec / 1e6;
}

static void set4(float *q, float w, float x, float y, float z)
{
    q[0] = w; q[1] = x; q[2] = y; q[3] = z;
}

static Obj *obj(int id)
{
    if (id >= objCap) {
        int cap = id * 2 + 64;
        objs = realloc(objs, cap * sizeof *objs);
        memset(objs + objCap, 0, (cap - objCap) * sizeof *objs);
        objCap = cap;
    }
    if (!objs[id]) {
        Obj *o = objs[id] = calloc(1, sizeof *o);
        set4(o->rot, 1, 0, 0, 0);
        set4(o->base, 1, 0, 0, 0);
        set4(o->offset, 1, 0, 0, 0);
        o->scale[0] = o->scale[1] = o->scale[2] = 1;
        o->alpha = o->zoom = 1;
        o->zoomMax = 4;
    }
    return objs[id];
}

static void add_link(int kind, int from, int to, int var)
{
    if (linkCount == linkCap) {
        linkCap = linkCap * 2 + 64;
        links = realloc(links, linkCap * sizeof *links);
    }
    links[linkCount++] = (Link){ kind, from, to, var, 0 };
}

/* A negative to or var matches any. */
static void remove_link(int kind, int from, int to, int var)
{
    for (int i = 0; i < linkCount; i++) {
        Link *l = &links[i];
        if (l->kind == kind && l->from == from && (to < 0 || l->to == to) && (var < 0 || l->var == var))
            links[i--] = links[--linkCount];
    }
}

static void qmul(const float *a, const float *b, float *out)
{
    float r[4] = {
        a[0] * b[0] - a[1] * b[1] - a[2] * b[2] - a[3] * b[3],
        a[0] * b[1] + a[1] * b[0] + a[2] * b[3] - a[3] * b[2],
        a[0] * b[2] - a[1] * b[3] + a[2] * b[0] + a[3] * b[1],
        a[0] * b[3] + a[1] * b[2] - a[2] * b[1] + a[3] * b[0] };
    float n = sqrtf(r[0] * r[0] + r[1] * r[1] + r[2] * r[2] + r[3] * r[3]);
    for (int i = 0; i < 4; i++)
        out[i] = r[i] / n;
}

static void qaxis(float ax, float ay, float az, float rad, float *out)
{
    float s = sinf(rad / 2);
    set4(out, cosf(rad / 2), ax * s, ay * s, az * s);
}

/* The front axis (0, 0, -1) rotated by q. */
static void front(const float *q, float *v)
{
    v[0] = -2 * (q[1] * q[3] + q[0] * q[2]);
    v[1] = -2 * (q[2] * q[3] - q[0] * q[1]);
    v[2] = -(1 - 2 * (q[1] * q[1] + q[2] * q[2]));
}

static void put_be(FILE *f, unsigned int v)
{
    fputc(v >> 24, f); fputc(v >> 16 & 255, f); fputc(v >> 8 & 255, f); fputc(v & 255, f);
}

/* Sets the rotation and appends it to the recorder: int ms + float w, x, y, z, big-endian. */
static void set_rotation(Obj *o, const float *q)
{
    memcpy(o->rot, q, sizeof o->rot);
    if (o->recorder) {
        put_be(o->recorder, (unsigned int)(int)(now_ms() - o->recorderStart));
        for (int i = 0; i < 4; i++) {
            unsigned int bits;
            memcpy(&bits, &q[i], 4);
            put_be(o->recorder, bits);
        }
    }
}

static void rotate_controllables(int controller, const float *q)
{
    for (int i = 0; i < linkCount; i++)
        if (links[i].kind == CONTROLLABLE && links[i].from == controller)
            set_rotation(obj(links[i].to), q);
}

static jfloatArray floats(JNIEnv *env, const float *v, int n)
{
    jfloatArray a = (*env)->NewFloatArray(env, n);
    (*env)->SetFloatArrayRegion(env, a, 0, n, v);
    return a;
}

static jfloatArray direction(JNIEnv *env, const float *q)
{
    float v[3];
    front(q, v);
    return floats(env, v, 3);
}

/* Controllables of the controllers of a type bound to a fragment or one of its viewports. */
static int collect(int fragment, int type, int *out)
{
    int n = 0;
    for (int i = 0; i < linkCount; i++) {
        Link *c = &links[i];
        int reached = c->kind == CONTROLLER && c->from == fragment;
        for (int j = 0; j < linkCount && c->kind == CONTROLLER && !reached; j++)
            reached = links[j].kind == VIEWPORT && links[j].from == fragment && links[j].to == c->from;
        if (reached && obj(c->to)->type == type)
            for (int j = 0; j < linkCount && n < MAX_TARGETS; j++)
                if (links[j].kind == CONTROLLABLE && links[j].from == c->to)
                    out[n++] = links[j].to;
    }
    return n;
}

static void call_click(JNIEnv *env, jobject target, const char *name, float x, float y)
{
    jclass c = (*env)->GetObjectClass(env, target);
    jmethodID m = (*env)->GetMethodID(env, c, name, "(FF)V");
    if (m)
        (*env)->CallVoidMethod(env, target, m, x, y);
    else
        (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, c);
}

static void touch_move(int fragment)
{
    Obj *f = obj(fragment);
    int targets[MAX_TARGETS], n;
    if (f->pointers == 1) {
        int s = f->single;
        float yaw[4], pitch[4], q[4];
        if (hypotf(f->nx[s] - f->downX, f->ny[s] - f->downY) > TAP_SLOP_PX)
            f->moved = 1;
        /* Dragging right turns the view left, dragging up (y grows upwards) turns it down. */
        qaxis(0, 1, 0, (f->nx[s] - f->x[s]) * TOUCH_RAD_PER_PX, yaw);
        qaxis(1, 0, 0, -(f->ny[s] - f->y[s]) * TOUCH_RAD_PER_PX, pitch);
        n = collect(fragment, ROTATER_TOUCH, targets);
        for (int i = 0; i < n; i++) {
            Obj *t = obj(targets[i]);
            qmul(yaw, t->rot, q);
            qmul(q, pitch, q);
            set_rotation(t, q);
        }
    } else if (f->pointers == 2) {
        float before = hypotf(f->x[0] - f->x[1], f->y[0] - f->y[1]);
        float after = hypotf(f->nx[0] - f->nx[1], f->ny[0] - f->ny[1]);
        n = before > 0 ? collect(fragment, TOUCH_PINCHER, targets) : 0;
        for (int i = 0; i < n; i++) {
            Obj *t = obj(targets[i]);
            t->zoom = fminf(fmaxf(t->zoom * after / before, 1), t->zoomMax);
        }
    }
    memcpy(f->x, f->nx, sizeof f->x);
    memcpy(f->y, f->ny, sizeof f->y);
}

/* A second quick tap at about the same place as a first one is a double click. */
static void tap(JNIEnv *env, int fragment, float x, float y, jlong time, int longClick)
{
    Obj *f = obj(fragment);
    int targets[MAX_TARGETS];
    int n = collect(fragment, TOUCH_CLICK_LISTENER, targets);
    float nx = f->width > 0 ? x / f->width : x, ny = f->height > 0 ? y / f->height : y;
    int doubleClick = !longClick && f->tapTime && f->downTime - f->tapTime <= DOUBLE_TAP_MS
                      && hypotf(x - f->tapX, y - f->tapY) <= DOUBLE_TAP_SLOP_PX;
    f->tapTime = longClick || doubleClick ? 0 : time;
    f->tapX = x;
    f->tapY = y;
    for (int i = 0; i < n && !(*env)->ExceptionCheck(env); i++)
        if (obj(targets[i])->java)
            call_click(env, obj(targets[i])->java, longClick ? "Java_onDisplayLongClick"
                       : doubleClick ? "Java_onDisplayDoubleClick" : "Java_onDisplayClick", nx, ny);
}

/* Turns a trace player and its controllables to the last record at or before its position. */
static void play_trace(int id)
{
    Obj *o = obj(id);
    double pos = o->playing ? o->pos + now_ms() - o->clock : o->pos;
    const float *record = NULL;
    for (int i = 0; i < o->traceCount && o->trace[i * 5] <= pos; i++)
        record = &o->trace[i * 5];
    if (record) {
        set_rotation(o, record + 1);
        rotate_controllables(id, record + 1);
    }
}

/* Compares each watched object's direction with its watchers' direction and reports changes. */
static void watch(JNIEnv *env, int fragment)
{
    struct { int watcher, item, status; float angle; } events[MAX_TARGETS];
    int n = 0;
    for (int i = 0; i < linkCount; i++) {
        if (links[i].kind != WATCHER || links[i].from != fragment)
            continue;
        Obj *w = obj(links[i].to);
        float len = sqrtf(w->watchDir[0] * w->watchDir[0] + w->watchDir[1] * w->watchDir[1] + w->watchDir[2] * w->watchDir[2]);
        for (int j = 0; j < linkCount && len > 0 && n < MAX_TARGETS; j++) {
            if (links[j].kind != WATCHED || links[j].from != links[i].to)
                continue;
            float d[3];
            front(obj(links[j].to)->rot, d);
            float c = (d[0] * w->watchDir[0] + d[1] * w->watchDir[1] + d[2] * w->watchDir[2]) / len;
            float angle = acosf(fminf(fmaxf(c, -1), 1)) * 180 / (float)M_PI;
            int inside = angle <= w->rangeDeg;
            int status = inside ? (links[j].inside ? IN : ENTER) : (links[j].inside ? EXIT : OUT);
            links[j].inside = inside;
            if (w->watchFlags & (1 << status)) {
                events[n].watcher = links[i].to;
                events[n].item = links[j].to;
                events[n].status = status;
                events[n++].angle = angle;
            }
        }
    }
    for (int i = 0; i < n && !(*env)->ExceptionCheck(env); i++) {
        Obj *w = obj(events[i].watcher);
        if (!w->java)
            continue;
        jclass c = (*env)->GetObjectClass(env, w->java);
        jmethodID m = (*env)->GetMethodID(env, c, "Java_onDirectionWatchStatus", "(Ljava/lang/Object;IFFFF)V");
        if (m)
            (*env)->CallVoidMethod(env, w->java, m, obj(events[i].item)->java, events[i].status,
                                   w->watchDir[0], w->watchDir[1], w->watchDir[2], events[i].angle);
        else
            (*env)->ExceptionClear(env);
        (*env)->DeleteLocalRef(env, c);
    }
}

/* OrionObjectBase */

JNIEXPORT void JNICALL Java_fi_solnotec_orion360_OrionObjectBase_nativeCreate(JNIEnv *env, jobject self, jint id, jint type)
{
    obj(id)->type = type;
}

JNIEXPORT void JNICALL Java_fi_solnotec_orion360_OrionObjectBase_nativeBindJavaObject(JNIEnv *env, jobject self, jint id, jobject java)
{
    Obj *o = obj(id);
    if (o->java)
        (*env)->DeleteGlobalRef(env, o->java);
    o->java = java ? (*env)->NewGlobalRef(env, java) : NULL;
}

JNIEXPORT void JNICALL Java_fi_solnotec_orion360_OrionObjectBase_nativeDestroy(JNIEnv *env, jobject self, jint id)
{
    Obj *o = obj(id);
    if (o->java)
        (*env)->DeleteGlobalRef(env, o->java);
    if (o->recorder)
        fclose(o->recorder);
    free(o->trace);
    for (int i = 0; i < linkCount; i++)
        if (links[i].from == id || links[i].to == id)
            links[i--] = links[--linkCount];
    free(o);
    objs[id] = NULL;
}

JNIEXPORT jint JNICALL Java_fi_solnotec_orion360_OrionObjectBase_nativeAddRecorder(JNIEnv *env, jobject self, jint id, jint flags, jstring path)
{
    Obj *o = obj(id);
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (o->recorder)
        fclose(o->recorder);
    o->recorder = fopen(p, "wb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    o->recorderFlags = flags;
    o->recorderStart = now_ms();
    return o->recorder ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_fi_solnotec_orion360_OrionObjectBase_nativeRemoveRecorder(JNIEnv *env, jobject self, jint id, jint flags)
{
    Obj *o = obj(id);
    if (!o->recorder || !(o->recorderFlags & flags))
        return -1;
    fclose(o->recorder);
    o->recorder = NULL;
    return 0;
}

/* Items */

JNIEXPORT jfloatArray JNICALL Java_fi_solnotec_orion360_item_OrionViewportItem_nativeGetRotationBase(JNIEnv *env, jobject self, jint id)
{
    return floats(env, obj(id)->base, 4);
}

JNIEXPORT jfloatArray JNICALL Java_fi_solnotec_orion360_item_OrionViewportItem_nativeGetRotationOffset(JNIEnv *env, jobject self, jint id)
{
    return floats(env, obj(id)->offset, 4);
}

JNIEXPORT jfloatArray JNICALL Java_fi_solnotec_orion360_item_OrionViewportItem_nativeGetRotation(JNIEnv *env, jobject self, jint id)
{
    return floats(env, obj(id)->rot, 4);
}

JNIEXPORT jfloatArray JNICALL Java_fi_solnotec_orion360_item_OrionViewportItem_nativeGetDirection(JNIEnv *env, jobject self, jint id)
{
    return direction(env, obj(id)->rot);
}

JNIEXPORT jfloatArray JNICALL Java_fi_solnotec_orion360_item_OrionViewportItem_nativeGetDirectionBase(JNIEnv *env, jobject self, jint id)
{
    return direction(env, obj(id)->base);
}

JNIEXPORT jfloatArray JNICALL Java_fi_solnotec_orion360_item_OrionViewportItem_nativeGetWorldTranslation(JNIEnv *env, jobject self, jint id)
{
    return floats(env, obj(id)->trans, 3);
}

JNIEXPORT jfloatArray JNICALL Java_fi_solnotec_orion360_item_OrionViewportItem_nativeGetScale(JNIEnv *env, jobject self, jint id)
{
    return floats(env, obj(id)->scale, 3);
}

JNIEXPORT jfloat JNICALL Java_fi_solnotec_orion360_item_OrionViewportItem_nativeGetAmpAlpha(JNIEnv *env, jobject self, jint id)
{
    return obj(id)->alpha;
}

JNIEXPORT void JNICALL Java_fi_solnotec_orion360_item_OrionViewportItem_nativeSetRotationBaseConstantRotation(JNIEnv *env, jobject self, jint id, jfloat w, jfloat x, jfloat y, jfloat z)
{
    set4(obj(id)->base, w, x, y, z);
}

JNIEXPORT void JNICALL Java_fi_solnotec_orion360_item_OrionViewportItem_nativeSetRotationOffset(JNIEnv *env, jobject self, jint id, jfloat w, jfloat x, jfloat y, jfloat z)
{
    set4(obj(id)->offset, w, x, y, z);
}

JNIEXPORT void JNICALL Java_fi_solnotec_orion360_item_OrionViewportItem_nativeSetRotation(JNIEnv *env, jobject self, jint id, jfloat w, jfloat x, jfloat y, jfloat z)
{
    float q[4] = { w, x, y, z };
    set_rotation(obj(id), q);
}

JNIEXPORT void JNICALL Java_fi_solnotec_orion360_item_OrionViewportItem_nativeSetRotationYaw(JNIEnv *env, jobject self, jint id, jfloat yawDeg)
{
    float q[4];
    qaxis(0, 1, 0, yawDeg * (float)M_PI / 180, q);
    set_rotation(obj(id), q);
}

JNIEXPORT void JNICALL Java_fi_solnotec_orion360_item_OrionViewportItem_nativeSetWorldTranslation(JNIEnv *env, jobject self, jint id, jfloat x, jfloat y, jfloat z)
{
    Obj *o = obj(id);
    o->trans[0] = x; o->trans[1] = y; o->trans[2] = z;
}

JNIEXPORT void JNICALL Java_fi_solnotec_orion360_item_OrionViewportItem_nativeSetScale(JNIEnv *env, jobject self, jint id, jfloat x, jfloat y, jfloat z)
{
    Obj *o = obj(id);
    o->scale[0] = x; o->scale[1] = y; o->scale[2] = z;
}

JNIEXPORT void JNICALL Java_fi_solnotec_orion360_item_OrionViewportItem_nativeSetAmpAlpha(JNIEnv *env, jobject self, jint id, jfloat alpha)
{
    obj(id)->alpha = alpha;
}

JNIEXPORT jfloat JNICALL Java_fi_solnotec_orion360_item_OrionCamera_nativeGetZoom(JNIEnv *env, jobject self, jint id)
{
    return obj(id)->zoom;
}

JNIEXPORT jfloat JNICALL Java_fi_solnotec_orion360_item_OrionCamera_nativeGetZoomMax(JNIEnv *env, jobject self, jint id)
{
    return obj(id)->zoomMax;
}

JNIEXPORT void JNICALL Java_fi_solnotec_orion360_item_OrionCamera_nativeSetZoom(JNIEnv *env, jobject self, jint id, jfloat zoom)
{
    obj(id)->zoom = zoom;
}

JNIEXPORT void JNICALL Java_fi_solnotec_orion360_item_OrionCamera_nativeSetZoomMax(JNIEnv *env, jobject self, jint id, jfloat zoomMax)
{
    obj(id)->zoomMax = zoomMax;
}

JNIEXPORT jfloatArray JNICALL Java_fi_solnotec_orion360_controller_RotationAligner_nativeGetRotation(JNIEnv *env, jobject self, jint id)
{
    return floats(env, obj(id)->rot, 4);
}

JNIEXPORT jfloatArray JNICALL Java_fi_solnotec_orion360_controller_RotationAligner_nativeGetDirection(JNIEnv *env, jobject self, jint id)
{
    return direction(env, obj(id)->rot);
}

JNIEXPORT jfloatArray JNICALL Java_fi_solnotec_orion360_controller_RotationAligner_nativeGetDirectionBase(JNIEnv *env, jobject self, jint id)
{
    return direction(env, obj(id)->base);
}

/* Sources and licences */

JNIEXPORT jint JNICALL Java_fi_solnotec_orion360_source_OrionSource_nativeCreateTexture(JNIEnv *env, jobject self, jint id, jint eglId)
{
    return nextTexture++;
}

JNIEXPORT jint JNICALL Java_fi_solnotec_orion360_licensing_LicenseVerifier_nativeVerifyLicense(JNIEnv *env, jobject self, jbyteArray licence)
{
    return LICENSE_REFUSED;
}

/* Fragments and viewports */

static Obj *viewport(JNIEnv *env, int id)
{
    Obj *o = obj(id);
    if (o->type & TYPE_VIEWPORT)
        return o;
    char msg[64];
    snprintf(msg, sizeof msg, "Orion object %d is not a viewport", id);
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), msg);
    return NULL;
}

JNIEXPORT void JNICALL Java_fi_solnotec_orion360_OrionViewport_nativeBindCurrentCamera(JNIEnv *env, jobject self, jint id, jint camera)
{
    Obj *vp = viewport(env, id);
    if (vp)
        vp->camera = camera;
}

JNIEXPORT void JNICALL Java_fi_solnotec_orion360_OrionViewport_nativeReleaseCurrentCamera(JNIEnv *env, jobject self, jint id)
{
    Obj *vp = viewport(env, id);
    if (vp)
        vp->camera = 0;
}

JNIEXPORT void JNICALL Java_fi_solnotec_orion360_OrionFragment_nativeBindViewport(JNIEnv *env, jobject self, jint id, jint vp)
{
    add_link(VIEWPORT, id, vp, -1);
}

JNIEXPORT void JNICALL Java_fi_solnotec_orion360_OrionFragment_nativeReleaseViewport(JNIEnv *env, jobject self, jint id, jint vp)
{
    remove_link(VIEWPORT, id, vp, -1);
}

JNIEXPORT void JNICALL Java_fi_solnotec_orion360_OrionFragment_nativeOnSurfaceChanged(JNIEnv *env, jobject self, jint id, jint rotation, jint width, jint height)
{
    obj(id)->width = width;
    obj(id)->height = height;
}

JNIEXPORT void JNICALL Java_fi_solnotec_orion360_OrionFragment_nativeOnTouchEvent(JNIEnv *env, jobject self, jint id, jint action, jint pointer, jfloat x, jfloat y, jlong time, jboolean forward)
{
    Obj *f = obj(id);
    int p = pointer & 1;
    switch (action) {
    case ACTION_DOWN:
        f->pointers = 1;
        f->single = p;
        f->moved = 0;
        f->downX = x;
        f->downY = y;
        f->downTime = time;
        f->x[p] = f->nx[p] = x;
        f->y[p] = f->ny[p] = y;
        break;
    case ACTION_POINTER_DOWN:
        f->pointers = 2;
        f->moved = 1;
        f->x[p] = f->nx[p] = x;
        f->y[p] = f->ny[p] = y;
        break;
    case ACTION_POINTER_UP:
        f->pointers = 1;
        f->single = 1 - p;
        break;
    case ACTION_MOVE:
        f->nx[p] = x;
        f->ny[p] = y;
        if (forward)
            touch_move(id);
        break;
    case ACTION_UP:
        if (f->pointers == 1 && !f->moved)
            tap(env, id, x, y, time, time - f->downTime >= LONG_CLICK_MS);
        f->pointers = 0;
        break;
    }
}

JNIEXPORT void JNICALL Java_fi_solnotec_orion360_OrionFragment_nativeRenderFrame(JNIEnv *env, jobject self, jint id)
{
    for (int i = 0; i < objCap; i++)
        if (objs[i] && objs[i]->playing)
            play_trace(i);
    watch(env, id);
}

/* Controllers and watchers */

JNIEXPORT void JNICALL Java_fi_solnotec_orion360_controller_OrionControllerHost_nativeBindController(JNIEnv *env, jobject self, jint host, jint controller)
{
    add_link(CONTROLLER, host, controller, -1);
}

JNIEXPORT void JNICALL Java_fi_solnotec_orion360_controller_OrionControllerHost_nativeReleaseController(JNIEnv *env, jobject self, jint host, jint controller)
{
    remove_link(CONTROLLER, host, controller, -1);
}

JNIEXPORT void JNICALL Java_fi_solnotec_orion360_controller_OrionControllerHost_nativeBindWatcher(JNIEnv *env, jobject self, jint host, jint watcher)
{
    add_link(WATCHER, host, watcher, -1);
}

JNIEXPORT void JNICALL Java_fi_solnotec_orion360_controller_OrionControllerHost_nativeReleaseWatcher(JNIEnv *env, jobject self, jint host, jint watcher)
{
    remove_link(WATCHER, host, watcher, -1);
}

JNIEXPORT jboolean JNICALL Java_fi_solnotec_orion360_controller_OrionControllerBase_nativeBindControllable(JNIEnv *env, jobject self, jint controller, jint item)
{
    add_link(CONTROLLABLE, controller, item, -1);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_fi_solnotec_orion360_controller_OrionControllerBase_nativeReleaseControllable(JNIEnv *env, jobject self, jint controller, jint item)
{
    remove_link(CONTROLLABLE, controller, item, -1);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_fi_solnotec_orion360_controller_OrionVariableControllerBase_nativeBindControllable(JNIEnv *env, jobject self, jint controller, jint item, jint var)
{
    add_link(CONTROLLABLE, controller, item, var);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_fi_solnotec_orion360_controller_OrionVariableControllerBase_nativeReleaseControllable(JNIEnv *env, jobject self, jint controller, jint item, jint var)
{
    remove_link(CONTROLLABLE, controller, item, var);
    return JNI_TRUE;
}

/* Integrates the gyroscope rate (rad/s) over the step; the other sensors are not fused. */
JNIEXPORT void JNICALL Java_fi_solnotec_orion360_controller_SensorFusion_nativeUpdateSensorFusion(JNIEnv *env, jobject self, jint id,
        jfloat accX, jfloat accY, jfloat accZ, jfloat magX, jfloat magY, jfloat magZ,
        jfloat gyroX, jfloat gyroY, jfloat gyroZ, jlong deltaTimeMs, jfloatArray out)
{
    Obj *o = obj(id);
    float rate = sqrtf(gyroX * gyroX + gyroY * gyroY + gyroZ * gyroZ), step[4], q[4];
    if (rate > 0) {
        qaxis(gyroX / rate, gyroY / rate, gyroZ / rate, rate * deltaTimeMs / 1000.0f, step);
        qmul(o->rot, step, q);
        set_rotation(o, q);
    }
    (*env)->SetFloatArrayRegion(env, out, 0, 4, o->rot);
    rotate_controllables(id, o->rot);
}

JNIEXPORT void JNICALL Java_fi_solnotec_orion360_controller_OrionTracePlayerRotater_nativeSetTraceFilepath(JNIEnv *env, jobject self, jint id, jstring path)
{
    Obj *o = obj(id);
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "rb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    free(o->trace);
    o->trace = NULL;
    o->traceCount = 0;
    unsigned char r[20];
    while (f && fread(r, 1, 20, f) == 20) {
        o->trace = realloc(o->trace, (o->traceCount + 1) * 5 * sizeof(float));
        float *record = &o->trace[o->traceCount++ * 5];
        for (int i = 0; i < 5; i++) {
            unsigned int v = (unsigned int)r[i * 4] << 24 | r[i * 4 + 1] << 16 | r[i * 4 + 2] << 8 | r[i * 4 + 3];
            if (i == 0)
                record[0] = (float)(int)v;
            else
                memcpy(&record[i], &v, 4);
        }
    }
    if (f)
        fclose(f);
}

static void seek_trace(int id, double pos)
{
    Obj *o = obj(id);
    o->pos = pos;
    o->clock = now_ms();
    play_trace(id);
}

JNIEXPORT void JNICALL Java_fi_solnotec_orion360_controller_OrionTracePlayerRotater_nativePlay(JNIEnv *env, jobject self, jint id)
{
    if (!obj(id)->playing) {
        obj(id)->playing = 1;
        obj(id)->clock = now_ms();
    }
    play_trace(id);
}

JNIEXPORT void JNICALL Java_fi_solnotec_orion360_controller_OrionTracePlayerRotater_nativePause(JNIEnv *env, jobject self, jint id)
{
    Obj *o = obj(id);
    double pos = o->playing ? o->pos + now_ms() - o->clock : o->pos;
    o->playing = 0;
    seek_trace(id, pos);
}

JNIEXPORT void JNICALL Java_fi_solnotec_orion360_controller_OrionTracePlayerRotater_nativeSeekFromBegin(JNIEnv *env, jobject self, jint id, jint position)
{
    seek_trace(id, position);
}

JNIEXPORT void JNICALL Java_fi_solnotec_orion360_controller_OrionTracePlayerRotater_nativeSeekFromCurrent(JNIEnv *env, jobject self, jint id, jint position)
{
    Obj *o = obj(id);
    seek_trace(id, (o->playing ? o->pos + now_ms() - o->clock : o->pos) + position);
}

JNIEXPORT void JNICALL Java_fi_solnotec_orion360_watcher_OrionWatcherBase_nativeSetWatcherFlags(JNIEnv *env, jobject self, jint id, jint flags)
{
    obj(id)->watchFlags = flags;
}

JNIEXPORT void JNICALL Java_fi_solnotec_orion360_watcher_OrionWatcherBase_nativeBindWatchedObject(JNIEnv *env, jobject self, jint id, jint watched)
{
    add_link(WATCHED, id, watched, -1);
}

JNIEXPORT void JNICALL Java_fi_solnotec_orion360_watcher_OrionWatcherBase_nativeReleaseWatchedObject(JNIEnv *env, jobject self, jint id, jint watched)
{
    remove_link(WATCHED, id, watched, -1);
}

JNIEXPORT void JNICALL Java_fi_solnotec_orion360_watcher_DirectionWatcher_nativeSetWatchDirection(JNIEnv *env, jobject self, jint id, jfloat x, jfloat y, jfloat z)
{
    Obj *o = obj(id);
    o->watchDir[0] = x; o->watchDir[1] = y; o->watchDir[2] = z;
}

JNIEXPORT void JNICALL Java_fi_solnotec_orion360_watcher_DirectionWatcher_nativeSetWatchDirectionRange(JNIEnv *env, jobject self, jint id, jfloat rangeDeg)
{
    obj(id)->rangeDeg = rangeDeg;
}
