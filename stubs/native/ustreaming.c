/*
 * Replaces the maker's native library libustreaming.so, which is not shipped with the SDK: the natives
 * that the SDK calls, built on Debian's librtmp.
 *   LibrtmpClient: open, write, close, getIpAddress of one RTMP publish connection.
 *   ColorConverter: fixNv21, the camera frame turned upright, and nv21ToArgb (Debian's libyuv).
 */
#include <jni.h>
#include <arpa/inet.h>
#include <signal.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <librtmp/rtmp.h>
#include <libyuv.h>

/* One connection: librtmp keeps pointers into the URL, so it lives as long as the connection. */
typedef struct {
    RTMP *rtmp;
    char *url;
} Connection;

static void release(Connection *c) {
    RTMP_Close(c->rtmp);
    RTMP_Free(c->rtmp);
    free(c->url);
    free(c);
}

/* Connects and starts publishing url; tcUrl (rtmp://host:port/app) replaces the one librtmp derives.
 * Returns the connection, 0 on failure. */
JNIEXPORT jlong JNICALL Java_com_selvalio_ulive_packets_rtmp_LibrtmpClient_open(JNIEnv *env, jclass cls,
        jstring url, jstring tcUrl, jboolean publish) {
    signal(SIGPIPE, SIG_IGN);
    Connection *c = calloc(1, sizeof(Connection));
    const char *chars = (*env)->GetStringUTFChars(env, url, NULL);
    c->url = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, url, chars);
    c->rtmp = RTMP_Alloc();
    RTMP_Init(c->rtmp);
    if (!RTMP_SetupURL(c->rtmp, c->url)) {
        release(c);
        return 0;
    }
    if (tcUrl != NULL) {
        chars = (*env)->GetStringUTFChars(env, tcUrl, NULL);
        if (chars[0] != '\0') {
            if (c->rtmp->Link.lFlags & RTMP_LF_FTCU) {
                free(c->rtmp->Link.tcUrl.av_val);
            }
            c->rtmp->Link.tcUrl.av_val = strdup(chars);
            c->rtmp->Link.tcUrl.av_len = (int) strlen(chars);
            c->rtmp->Link.lFlags |= RTMP_LF_FTCU;
        }
        (*env)->ReleaseStringUTFChars(env, tcUrl, chars);
    }
    if (publish) {
        RTMP_EnableWrite(c->rtmp);
    }
    if (!RTMP_Connect(c->rtmp, NULL) || !RTMP_ConnectStream(c->rtmp, 0)) {
        release(c);
        return 0;
    }
    return (jlong) (intptr_t) c;
}

/* Sends one message of the given RTMP type (8 audio, 9 video, 18 data) with an absolute timestamp.
 * Returns 0 when sent. */
JNIEXPORT jint JNICALL Java_com_selvalio_ulive_packets_rtmp_LibrtmpClient_write(JNIEnv *env, jclass cls,
        jlong handle, jbyteArray data, jint size, jint type, jint dts) {
    Connection *c = (Connection *) (intptr_t) handle;
    RTMPPacket packet;
    memset(&packet, 0, sizeof(packet));
    if (!RTMPPacket_Alloc(&packet, (uint32_t) size)) {
        return -1;
    }
    (*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *) packet.m_body);
    packet.m_nBodySize = (uint32_t) size;
    packet.m_packetType = (uint8_t) type;
    packet.m_headerType = RTMP_PACKET_SIZE_LARGE;
    packet.m_nTimeStamp = (uint32_t) dts;
    packet.m_nChannel = type == 9 ? 6 : type == 8 ? 4 : 5;
    packet.m_nInfoField2 = c->rtmp->m_stream_id;
    int sent = RTMP_SendPacket(c->rtmp, &packet, FALSE);
    RTMPPacket_Free(&packet);
    return sent ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_selvalio_ulive_packets_rtmp_LibrtmpClient_close(JNIEnv *env, jclass cls,
        jlong handle) {
    release((Connection *) (intptr_t) handle);
    return 0;
}

/* The server's address, null when it cannot be read. */
JNIEXPORT jstring JNICALL Java_com_selvalio_ulive_packets_rtmp_LibrtmpClient_getIpAddress(JNIEnv *env, jclass cls,
        jlong handle) {
    Connection *c = (Connection *) (intptr_t) handle;
    struct sockaddr_storage peer;
    socklen_t length = sizeof(peer);
    char text[INET6_ADDRSTRLEN];
    if (getpeername(RTMP_Socket(c->rtmp), (struct sockaddr *) &peer, &length) != 0) {
        return NULL;
    }
    const void *address = peer.ss_family == AF_INET6
            ? (const void *) &((struct sockaddr_in6 *) &peer)->sin6_addr
            : (const void *) &((struct sockaddr_in *) &peer)->sin_addr;
    if (inet_ntop(peer.ss_family, address, text, sizeof(text)) == NULL) {
        return NULL;
    }
    return (*env)->NewStringUTF(env, text);
}

/* Mirrors (mode bit 1) or flips (bit 2) the NV21 frame of width x height, then rotates it clockwise by
 * 0/90/180/270 degrees (bits 16/32/64/128) into dst, which then holds height x width for 90 and 270. */
JNIEXPORT void JNICALL Java_com_selvalio_ulive_internal_utils_camera_ColorConverter_fixNv21(JNIEnv *env, jclass cls,
        jbyteArray srcArray, jbyteArray dstArray, jint width, jint height, jint mode) {
    int size = width * height * 3 / 2;
    if (width <= 0 || height <= 0 || (*env)->GetArrayLength(env, srcArray) < size
            || (*env)->GetArrayLength(env, dstArray) < size) {
        return;
    }
    int quarter = width * height / 4;
    uint8_t *planes = malloc((size_t) size * 2);
    uint8_t *a = planes, *b = planes + size;
    jbyte *src = (*env)->GetByteArrayElements(env, srcArray, NULL);
    NV21ToI420((const uint8_t *) src, width, (const uint8_t *) src + width * height, width,
               a, width, a + width * height, width / 2, a + width * height + quarter, width / 2, width, height);
    (*env)->ReleaseByteArrayElements(env, srcArray, src, JNI_ABORT);
    if (mode & 1) {
        I420Mirror(a, width, a + width * height, width / 2, a + width * height + quarter, width / 2,
                   b, width, b + width * height, width / 2, b + width * height + quarter, width / 2, width, height);
        uint8_t *t = a; a = b; b = t;
    }
    if (mode & 2) {
        I420Copy(a, width, a + width * height, width / 2, a + width * height + quarter, width / 2,
                 b, width, b + width * height, width / 2, b + width * height + quarter, width / 2, width, -height);
        uint8_t *t = a; a = b; b = t;
    }
    enum RotationMode rotation = (mode & 32) ? kRotate90 : (mode & 64) ? kRotate180 : (mode & 128) ? kRotate270 : kRotate0;
    int outWidth = rotation == kRotate90 || rotation == kRotate270 ? height : width;
    int outHeight = outWidth == width ? height : width;
    I420Rotate(a, width, a + width * height, width / 2, a + width * height + quarter, width / 2,
               b, outWidth, b + width * height, outWidth / 2, b + width * height + quarter, outWidth / 2,
               width, height, rotation);
    jbyte *dst = (*env)->GetByteArrayElements(env, dstArray, NULL);
    I420ToNV21(b, outWidth, b + width * height, outWidth / 2, b + width * height + quarter, outWidth / 2,
               (uint8_t *) dst, outWidth, (uint8_t *) dst + width * height, outWidth, outWidth, outHeight);
    (*env)->ReleaseByteArrayElements(env, dstArray, dst, 0);
    free(planes);
}

/* NV21 of width x height into ARGB ints (0xAARRGGBB). */
JNIEXPORT void JNICALL Java_com_selvalio_ulive_internal_utils_camera_ColorConverter_nv21ToArgb(JNIEnv *env, jclass cls,
        jbyteArray srcArray, jintArray dstArray, jint width, jint height) {
    if (width <= 0 || height <= 0 || (*env)->GetArrayLength(env, srcArray) < width * height * 3 / 2
            || (*env)->GetArrayLength(env, dstArray) < width * height) {
        return;
    }
    jbyte *src = (*env)->GetByteArrayElements(env, srcArray, NULL);
    jint *dst = (*env)->GetIntArrayElements(env, dstArray, NULL);
    NV21ToARGB((const uint8_t *) src, width, (const uint8_t *) src + width * height, width,
               (uint8_t *) dst, width * 4, width, height);
    (*env)->ReleaseIntArrayElements(env, dstArray, dst, 0);
    (*env)->ReleaseByteArrayElements(env, srcArray, src, JNI_ABORT);
}
