/*
 * Stand-in for libmjpeg_jni, the native part of utils/StreamClient.java: the original native code
 * is not in the project and can't be had, so this is our own small version for runs and tests
 * on this machine.
 *
 * streamStartServer() runs on StreamClient's own thread until streamStopServer(), receiving UDP
 * datagrams on port 2228 (IConstants AP_MODE_UDP_PORT): a JPEG (FF D8 ...) goes to
 * StreamClient.functionPicture(data, time in ms, 0), a single byte to
 * StreamClient.functionMessage(value). Commands go back to the last sender: streamSendCommand
 * sends the whole array; streamSwitchCamera and streamSetModify send a text line
 * "SWITCH_CAMERA <id>" / "SET_MODIFY <name> <cameraId> <w> <h>".
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <netinet/in.h>
#include <unistd.h>

#define UDP_PORT 2228

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static int g_sock = -1;         /* the serving socket, -1 when none */
static int g_stop_pending = 0;  /* a stop came before the server thread opened its socket */
static struct sockaddr_in g_peer;
static int g_has_peer = 0;

static int send_to_peer(const void *data, size_t len) {
    int ret = -1;
    pthread_mutex_lock(&g_lock);
    if (g_sock >= 0 && g_has_peer)
        ret = (int) sendto(g_sock, data, len, 0, (struct sockaddr *) &g_peer, sizeof(g_peer));
    pthread_mutex_unlock(&g_lock);
    return ret;
}

JNIEXPORT void JNICALL
Java_com_mitabex_skydrone_utils_StreamClient_streamStartServer(JNIEnv *env, jobject thiz) {
    /* StreamClient is loaded by the app's (or Robolectric's) class loader: take it from the object */
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID picture = (*env)->GetStaticMethodID(env, cls, "functionPicture", "([BJB)I");
    jmethodID message = (*env)->GetStaticMethodID(env, cls, "functionMessage", "(I)I");
    if (picture == NULL || message == NULL) return;

    int fd = socket(AF_INET, SOCK_DGRAM, 0);
    int on = 1;
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &on, sizeof(on));
    struct sockaddr_in addr;
    memset(&addr, 0, sizeof(addr));
    addr.sin_family = AF_INET;
    addr.sin_addr.s_addr = htonl(INADDR_ANY);
    addr.sin_port = htons(UDP_PORT);
    if (fd < 0 || bind(fd, (struct sockaddr *) &addr, sizeof(addr)) < 0) {
        perror("mjpeg_jni: bind 2228");
        if (fd >= 0) close(fd);
        return;
    }
    pthread_mutex_lock(&g_lock);
    if (g_stop_pending) {
        g_stop_pending = 0;
        pthread_mutex_unlock(&g_lock);
        close(fd);
        return;
    }
    g_sock = fd;
    g_has_peer = 0;
    pthread_mutex_unlock(&g_lock);

    unsigned char *buf = malloc(65536);
    for (;;) {
        struct sockaddr_in from;
        socklen_t from_len = sizeof(from);
        ssize_t n = recvfrom(fd, buf, 65536, 0, (struct sockaddr *) &from, &from_len);
        if (n < 0 && errno == EINTR) continue;
        pthread_mutex_lock(&g_lock);
        int stopped = g_sock != fd;
        if (!stopped && n > 0) {
            g_peer = from;
            g_has_peer = 1;
        }
        pthread_mutex_unlock(&g_lock);
        if (stopped || n < 0) break;

        if (n >= 2 && buf[0] == 0xFF && buf[1] == 0xD8) {
            struct timeval tv;
            gettimeofday(&tv, NULL);
            jlong ms = (jlong) tv.tv_sec * 1000 + tv.tv_usec / 1000;
            jbyteArray data = (*env)->NewByteArray(env, (jsize) n);
            (*env)->SetByteArrayRegion(env, data, 0, (jsize) n, (const jbyte *) buf);
            (*env)->CallStaticIntMethod(env, cls, picture, data, ms, (jbyte) 0);
            (*env)->DeleteLocalRef(env, data);
        } else if (n == 1) {
            (*env)->CallStaticIntMethod(env, cls, message, (jint) buf[0]);
        }
        /* an exception in a callback is printed, as an uncaught one would be, and serving goes on */
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
    }
    free(buf);
    close(fd);
}

JNIEXPORT jint JNICALL
Java_com_mitabex_skydrone_utils_StreamClient_streamStopServer(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&g_lock);
    if (g_sock >= 0) {
        /* wakes the recvfrom; the server thread closes the socket */
        shutdown(g_sock, SHUT_RDWR);
        g_sock = -1;
    } else {
        /* started but the thread has not opened its socket yet (StreamClient.isStartServer still set) */
        jclass cls = (*env)->GetObjectClass(env, thiz);
        jfieldID started = (*env)->GetStaticFieldID(env, cls, "isStartServer", "Z");
        if (started != NULL && (*env)->GetStaticBooleanField(env, cls, started))
            g_stop_pending = 1;
    }
    g_has_peer = 0;
    pthread_mutex_unlock(&g_lock);
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_mitabex_skydrone_utils_StreamClient_streamSendCommand(JNIEnv *env, jobject thiz,
                                                              jbyteArray data, jint len) {
    /* StreamClient passes len 0 for its one-byte command: the whole array is sent */
    jsize n = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    int ret = send_to_peer(bytes, (size_t) n);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return ret;
}

JNIEXPORT jint JNICALL
Java_com_mitabex_skydrone_utils_StreamClient_streamSwitchCamera(JNIEnv *env, jobject thiz, jint id) {
    char line[64];
    int n = snprintf(line, sizeof(line), "SWITCH_CAMERA %d", id);
    return send_to_peer(line, (size_t) n);
}

JNIEXPORT jint JNICALL
Java_com_mitabex_skydrone_utils_StreamClient_streamSetModify(JNIEnv *env, jobject thiz, jstring name,
                                                            jint cameraId, jint width, jint height) {
    const char *str = name != NULL ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
    char line[256];
    int n = snprintf(line, sizeof(line), "SET_MODIFY %s %d %d %d", str != NULL ? str : "", cameraId, width, height);
    if (str != NULL) (*env)->ReleaseStringUTFChars(env, name, str);
    if (n >= (int) sizeof(line)) n = sizeof(line) - 1;
    return send_to_peer(line, (size_t) n);
}
