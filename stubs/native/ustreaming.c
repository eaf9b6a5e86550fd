/*
 * Replaces the maker's native library libustreaming.so, which is not shipped with the SDK: the natives
 * that the SDK calls, built on Debian's librtmp.
 *   LibrtmpClient: open, write, close, getIpAddress of one RTMP publish connection.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <signal.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <librtmp/rtmp.h>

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
