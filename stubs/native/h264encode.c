/*
 * Replaces the maker's native library libh264encode.so, which is not shipped with the SDK: the natives
 * of VideoEncoder, built on Debian's x264 (the soft H.264 encoder) and libyuv (the colour conversions).
 * One encoder at a time; encoded NAL units wait in a queue until the sender thread dequeues them.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <x264.h>
#include <libyuv.h>

typedef struct Nal {
    int type;
    int64_t pts;
    int size;
    uint8_t *data;
    struct Nal *next;
} Nal;

static pthread_mutex_t mutex = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t queued = PTHREAD_COND_INITIALIZER;
static Nal *head, *tail;
static x264_t *encoder;
static x264_param_t param;
static int outputWidth, outputHeight;
static float crop;
static uint8_t *scratch;
static size_t scratchSize;

static int field(JNIEnv *env, jobject options, const char *name) {
    return (*env)->GetIntField(env, options, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, options), name, "I"));
}

static void clear_queue(void) {
    while (head != NULL) {
        Nal *next = head->next;
        free(head->data);
        free(head);
        head = next;
    }
    tail = NULL;
}

/* Keeps the output size and crop; for the soft codec (codecMode == 0) opens x264: baseline, no B-frames,
 * headers before each key frame, pts in ms. */
JNIEXPORT jboolean JNICALL Java_com_selvalio_ulive_internal_encoder_VideoEncoder_nativeInit(JNIEnv *env, jobject thiz,
        jobject options) {
    pthread_mutex_lock(&mutex);
    outputWidth = field(env, options, "videoOutputWidth");
    outputHeight = field(env, options, "videoOutputHeight");
    crop = (*env)->GetFloatField(env, options, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, options), "cropRatio", "F"));
    jboolean ok = JNI_TRUE;
    if (field(env, options, "codecMode") == 0) {
        int fps = field(env, options, "frameRate") > 0 ? field(env, options, "frameRate") : field(env, options, "videoFPS");
        int interval = field(env, options, "iFrameInterval") > 0 ? field(env, options, "iFrameInterval") : 2;
        int kbps = field(env, options, "videoBitrate");
        if (encoder != NULL) {
            x264_encoder_close(encoder);
        }
        x264_param_default_preset(&param, "veryfast", "zerolatency");
        param.i_csp = X264_CSP_I420;
        param.i_width = outputWidth;
        param.i_height = outputHeight;
        param.i_fps_num = fps > 0 ? fps : 20;
        param.i_fps_den = 1;
        param.i_timebase_num = 1;
        param.i_timebase_den = 1000;
        param.b_vfr_input = 1;
        param.i_keyint_max = param.i_fps_num * interval;
        param.i_threads = 1;
        param.b_repeat_headers = 1;
        param.b_annexb = 1;
        param.rc.i_rc_method = X264_RC_ABR;
        param.rc.i_bitrate = kbps > 0 ? kbps : 400;
        param.rc.i_vbv_max_bitrate = param.rc.i_bitrate;
        param.rc.i_vbv_buffer_size = param.rc.i_bitrate;
        x264_param_apply_profile(&param, "baseline");
        encoder = x264_encoder_open(&param);
        ok = encoder != NULL;
    }
    pthread_mutex_unlock(&mutex);
    return ok;
}

/* Encodes one I420 frame of the output size with the given pts (ms); queues its NAL units without
 * start codes, SEI and delimiters left out. Returns the number queued, -1 on failure. */
JNIEXPORT jint JNICALL Java_com_selvalio_ulive_internal_encoder_VideoEncoder_nativeEncode(JNIEnv *env, jobject thiz,
        jbyteArray data, jint offset, jint length, jint pts) {
    int ySize = outputWidth * outputHeight;
    if (encoder == NULL || length < ySize * 3 / 2) {
        return -1;
    }
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    x264_picture_t in, out;
    x264_picture_init(&in);
    in.img.i_csp = X264_CSP_I420;
    in.img.i_plane = 3;
    in.img.plane[0] = (uint8_t *) bytes + offset;
    in.img.plane[1] = in.img.plane[0] + ySize;
    in.img.plane[2] = in.img.plane[1] + ySize / 4;
    in.img.i_stride[0] = outputWidth;
    in.img.i_stride[1] = in.img.i_stride[2] = outputWidth / 2;
    in.i_pts = pts;
    x264_nal_t *nals;
    int count = 0, queuedCount = 0;
    pthread_mutex_lock(&mutex);
    int result = x264_encoder_encode(encoder, &nals, &count, &in, &out);
    for (int i = 0; result >= 0 && i < count; i++) {
        if (nals[i].i_type == NAL_SEI || nals[i].i_type == NAL_AUD) {
            continue;
        }
        int skip = nals[i].p_payload[2] == 1 ? 3 : 4;
        Nal *nal = calloc(1, sizeof(Nal));
        nal->type = nals[i].i_type;
        nal->pts = out.i_pts;
        nal->size = nals[i].i_payload - skip;
        nal->data = malloc((size_t) nal->size);
        memcpy(nal->data, nals[i].p_payload + skip, (size_t) nal->size);
        if (tail == NULL) {
            head = nal;
        } else {
            tail->next = nal;
        }
        tail = nal;
        queuedCount++;
    }
    if (queuedCount > 0) {
        pthread_cond_signal(&queued);
    }
    pthread_mutex_unlock(&mutex);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return result < 0 ? -1 : queuedCount;
}

/* The next NAL unit as an AVBuffer(data, 0, size, pts, type); null when none arrives within 10 ms. */
JNIEXPORT jobject JNICALL Java_com_selvalio_ulive_internal_encoder_VideoEncoder_nativeDequeue(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&mutex);
    if (head == NULL) {
        struct timespec until;
        clock_gettime(CLOCK_REALTIME, &until);
        until.tv_nsec += 10 * 1000 * 1000;
        if (until.tv_nsec >= 1000000000L) {
            until.tv_sec++;
            until.tv_nsec -= 1000000000L;
        }
        pthread_cond_timedwait(&queued, &mutex, &until);
    }
    Nal *nal = head;
    if (nal != NULL) {
        head = nal->next;
        if (head == NULL) {
            tail = NULL;
        }
    }
    pthread_mutex_unlock(&mutex);
    if (nal == NULL) {
        return NULL;
    }
    jbyteArray bytes = (*env)->NewByteArray(env, nal->size);
    (*env)->SetByteArrayRegion(env, bytes, 0, nal->size, (const jbyte *) nal->data);
    jclass type = (*env)->FindClass(env, "com/selvalio/ulive/internal/encoder/VideoEncoder$AVBuffer");
    jobject buffer = (*env)->NewObject(env, type, (*env)->GetMethodID(env, type, "<init>", "([BIIJI)V"),
                                       bytes, 0, nal->size, (jlong) nal->pts, nal->type);
    free(nal->data);
    free(nal);
    return buffer;
}

/* NV21 of srcWidth x srcHeight, cropped by the ratio nativeInit kept (o > 0: top and bottom, o < 0: left
 * and right), scaled to dstWidth x dstHeight, mirrored when flip, as I420 or NV12. */
static void convert(JNIEnv *env, jbyteArray srcArray, int srcWidth, int srcHeight, jbyteArray dstArray,
                    int dstWidth, int dstHeight, jboolean flip, int nv12) {
    size_t srcSize = (size_t) srcWidth * srcHeight * 3 / 2, dstSize = (size_t) dstWidth * dstHeight * 3 / 2;
    if ((size_t) (*env)->GetArrayLength(env, srcArray) < srcSize || (size_t) (*env)->GetArrayLength(env, dstArray) < dstSize) {
        return;
    }
    pthread_mutex_lock(&mutex);
    if (scratchSize < srcSize + 2 * dstSize) {
        free(scratch);
        scratchSize = srcSize + 2 * dstSize;
        scratch = malloc(scratchSize);
    }
    uint8_t *i420 = scratch, *scaled = scratch + srcSize, *mirrored = scaled + dstSize;
    int srcQuarter = srcWidth * srcHeight / 4, dstQuarter = dstWidth * dstHeight / 4;
    jbyte *src = (*env)->GetByteArrayElements(env, srcArray, NULL);
    NV21ToI420((const uint8_t *) src, srcWidth, (const uint8_t *) src + srcWidth * srcHeight, srcWidth,
               i420, srcWidth, i420 + srcWidth * srcHeight, srcWidth / 2, i420 + srcWidth * srcHeight + srcQuarter,
               srcWidth / 2, srcWidth, srcHeight);
    (*env)->ReleaseByteArrayElements(env, srcArray, src, JNI_ABORT);
    int cropX = crop < 0 ? ((int) (-crop * srcWidth)) & ~1 : 0;
    int cropY = crop > 0 ? ((int) (crop * srcHeight)) & ~1 : 0;
    I420Scale(i420 + cropY * srcWidth + cropX, srcWidth,
              i420 + srcWidth * srcHeight + cropY / 2 * (srcWidth / 2) + cropX / 2, srcWidth / 2,
              i420 + srcWidth * srcHeight + srcQuarter + cropY / 2 * (srcWidth / 2) + cropX / 2, srcWidth / 2,
              srcWidth - 2 * cropX, srcHeight - 2 * cropY,
              scaled, dstWidth, scaled + dstWidth * dstHeight, dstWidth / 2, scaled + dstWidth * dstHeight + dstQuarter,
              dstWidth / 2, dstWidth, dstHeight, kFilterBilinear);
    if (flip) {
        I420Mirror(scaled, dstWidth, scaled + dstWidth * dstHeight, dstWidth / 2, scaled + dstWidth * dstHeight + dstQuarter,
                   dstWidth / 2, mirrored, dstWidth, mirrored + dstWidth * dstHeight, dstWidth / 2,
                   mirrored + dstWidth * dstHeight + dstQuarter, dstWidth / 2, dstWidth, dstHeight);
        scaled = mirrored;
    }
    jbyte *dst = (*env)->GetByteArrayElements(env, dstArray, NULL);
    if (nv12) {
        I420ToNV12(scaled, dstWidth, scaled + dstWidth * dstHeight, dstWidth / 2, scaled + dstWidth * dstHeight + dstQuarter,
                   dstWidth / 2, (uint8_t *) dst, dstWidth, (uint8_t *) dst + dstWidth * dstHeight, dstWidth, dstWidth, dstHeight);
    } else {
        memcpy(dst, scaled, dstSize);
    }
    (*env)->ReleaseByteArrayElements(env, dstArray, dst, 0);
    pthread_mutex_unlock(&mutex);
}

JNIEXPORT void JNICALL Java_com_selvalio_ulive_internal_encoder_VideoEncoder_nativeNv21ToI420(JNIEnv *env, jobject thiz,
        jbyteArray src, jint srcWidth, jint srcHeight, jbyteArray dst, jint dstWidth, jint dstHeight, jboolean flip) {
    convert(env, src, srcWidth, srcHeight, dst, dstWidth, dstHeight, flip, 0);
}

JNIEXPORT void JNICALL Java_com_selvalio_ulive_internal_encoder_VideoEncoder_nativeNv21ToNv12(JNIEnv *env, jobject thiz,
        jbyteArray src, jint srcWidth, jint srcHeight, jbyteArray dst, jint dstWidth, jint dstHeight, jboolean flip) {
    convert(env, src, srcWidth, srcHeight, dst, dstWidth, dstHeight, flip, 1);
}

JNIEXPORT void JNICALL Java_com_selvalio_ulive_internal_encoder_VideoEncoder_nativeRelease(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&mutex);
    if (encoder != NULL) {
        x264_encoder_close(encoder);
        encoder = NULL;
    }
    clear_queue();
    pthread_mutex_unlock(&mutex);
}

/* The new bitrate in kbit/s. */
JNIEXPORT jboolean JNICALL Java_com_selvalio_ulive_internal_encoder_VideoEncoder_nativeBitrateReconfig(JNIEnv *env,
        jobject thiz, jint kbps) {
    pthread_mutex_lock(&mutex);
    jboolean ok = JNI_FALSE;
    if (encoder != NULL && kbps > 0) {
        param.rc.i_bitrate = param.rc.i_vbv_max_bitrate = param.rc.i_vbv_buffer_size = kbps;
        ok = x264_encoder_reconfig(encoder, &param) == 0;
    }
    pthread_mutex_unlock(&mutex);
    return ok;
}
