/*
 * Stand-in for the FPV video decoder library `video-lib` that
 * co.kr.welletia.common.controller.VideoController loads. It opens no network link: the drone
 * stand-in serves no video stream, so connect() always succeeds and the "stream" is made here.
 *
 * Stream: each decodeFrame() makes a new 640x360 RGB frame: a solid dark blue background with a
 * light vertical bar, 40 px wide, that moves 8 px to the right per frame and wraps, so frames
 * differ. getFrameData(Bitmap) scales the last frame (nearest pixel) onto the Java Bitmap at the
 * Bitmap's own size through its Java methods getWidth/getHeight/setPixels (no AndroidBitmap_*
 * on the desktop JVM; under Robolectric the Bitmap is a Java object).
 *
 * Return values, as VideoController reads them: connect true when the link is up; decodeFrame 0
 * when a new frame was decoded, -1 when not connected; getFrameData true when the Bitmap was
 * filled; openVideoFile 0 when recording started; writeVideoFile 0 when a frame was written;
 * getFrameWidth/getFrameHeight the size of the last decoded frame (0 before the first one);
 * getPictureSize its size in bytes as RGB (width * height * 3).
 *
 * Recording file (whatever the name's extension says): a raw format, not MP4. A 16-byte header,
 * the 8 ASCII bytes "PTRNRAW1", then width and height as unsigned 32-bit little-endian, followed by
 * the frames, each width * height * 3 bytes of RGB, row after row, top row first. The width and
 * height are those given to openVideoFile; each frame is scaled to them (nearest pixel). The frame
 * count is (file size - 16) / (width * height * 3).
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define FRAME_W 640
#define FRAME_H 360
#define BAR_W 40
#define BAR_STEP 8

static volatile int connected = 0;
static int frameCount = 0;
static int frameW = 0, frameH = 0;
static unsigned char frame[FRAME_W * FRAME_H * 3];

static FILE *videoFile = NULL;
static int videoW, videoH;

/* RGB of the frame pixel that lands on (x, y) of a w x h picture. */
static const unsigned char *pixelAt(int x, int y, int w, int h)
{
	return &frame[((y * frameH / h) * frameW + x * frameW / w) * 3];
}

JNIEXPORT jboolean JNICALL Java_co_kr_welletia_common_controller_VideoController_connect(JNIEnv *env, jobject thiz)
{
	frameCount = 0;
	frameW = frameH = 0;
	connected = 1;
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_co_kr_welletia_common_controller_VideoController_disconnect(JNIEnv *env, jobject thiz)
{
	connected = 0;
}

JNIEXPORT jboolean JNICALL Java_co_kr_welletia_common_controller_VideoController_isConnected(JNIEnv *env, jobject thiz)
{
	return connected ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_co_kr_welletia_common_controller_VideoController_decodeFrame(JNIEnv *env, jobject thiz)
{
	int x, y, bar;

	if (!connected) return -1;
	bar = (frameCount++ * BAR_STEP) % FRAME_W;
	for (y = 0; y < FRAME_H; y++) {
		for (x = 0; x < FRAME_W; x++) {
			unsigned char *p = &frame[(y * FRAME_W + x) * 3];
			int inBar = ((x - bar + FRAME_W) % FRAME_W) < BAR_W;
			p[0] = inBar ? 0xF0 : 0x20;
			p[1] = inBar ? 0xE0 : 0x40;
			p[2] = inBar ? 0x90 : 0x70;
		}
	}
	frameW = FRAME_W;
	frameH = FRAME_H;
	return 0;
}

JNIEXPORT jboolean JNICALL Java_co_kr_welletia_common_controller_VideoController_getFrameData(JNIEnv *env, jobject thiz, jobject bitmap)
{
	jclass cls;
	jint w, h, x, y;
	jintArray array;
	jint *pixels;

	if (bitmap == NULL || frameW == 0) return JNI_FALSE;
	cls = (*env)->GetObjectClass(env, bitmap);
	w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
	h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
	array = (*env)->NewIntArray(env, w * h);
	if (array == NULL) return JNI_FALSE;
	pixels = (*env)->GetIntArrayElements(env, array, NULL);
	for (y = 0; y < h; y++) {
		for (x = 0; x < w; x++) {
			const unsigned char *p = pixelAt(x, y, w, h);
			pixels[y * w + x] = (jint)(0xFF000000u | (p[0] << 16) | (p[1] << 8) | p[2]);
		}
	}
	(*env)->ReleaseIntArrayElements(env, array, pixels, 0);
	(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V"), array, 0, w, 0, 0, w, h);
	(*env)->DeleteLocalRef(env, array);
	return (*env)->ExceptionCheck(env) ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_co_kr_welletia_common_controller_VideoController_getFrameWidth(JNIEnv *env, jobject thiz)
{
	return frameW;
}

JNIEXPORT jint JNICALL Java_co_kr_welletia_common_controller_VideoController_getFrameHeight(JNIEnv *env, jobject thiz)
{
	return frameH;
}

JNIEXPORT jint JNICALL Java_co_kr_welletia_common_controller_VideoController_getPictureSize(JNIEnv *env, jobject thiz)
{
	return frameW * frameH * 3;
}

static void put32(unsigned char *b, unsigned v)
{
	b[0] = v; b[1] = v >> 8; b[2] = v >> 16; b[3] = v >> 24;
}

JNIEXPORT jint JNICALL Java_co_kr_welletia_common_controller_VideoController_openVideoFile(JNIEnv *env, jobject thiz, jint w, jint h, jstring name)
{
	const char *path;
	unsigned char header[16] = "PTRNRAW1";

	if (w <= 0 || h <= 0) return -1;
	if (videoFile != NULL) fclose(videoFile);
	path = (*env)->GetStringUTFChars(env, name, NULL);
	videoFile = fopen(path, "wb");
	(*env)->ReleaseStringUTFChars(env, name, path);
	if (videoFile == NULL) return -1;
	videoW = w;
	videoH = h;
	put32(header + 8, w);
	put32(header + 12, h);
	fwrite(header, 1, sizeof header, videoFile);
	return 0;
}

JNIEXPORT jint JNICALL Java_co_kr_welletia_common_controller_VideoController_writeVideoFile(JNIEnv *env, jobject thiz)
{
	int x, y;

	if (videoFile == NULL || frameW == 0) return -1;
	for (y = 0; y < videoH; y++)
		for (x = 0; x < videoW; x++)
			fwrite(pixelAt(x, y, videoW, videoH), 1, 3, videoFile);
	return 0;
}

JNIEXPORT void JNICALL Java_co_kr_welletia_common_controller_VideoController_closeVideoFile(JNIEnv *env, jobject thiz)
{
	if (videoFile != NULL) fclose(videoFile);
	videoFile = NULL;
}
