/*
 * Stand-in for OpenCV's Java bindings library `opencv_java3` (loaded by FollowMeActivity and by
 * OpenCVLoader.initDebug). It holds the pixels of the org.opencv.core.Mat stand-in in native
 * memory, so that Mat.getNativeObjAddr() is an address native code can read.
 *
 * The address is a pointer to this struct (the layout petrone_followme.c reads):
 *
 *   struct Mat { int rows; int cols; int type; unsigned char *data; };
 *
 * type is OpenCV's code for 8-bit pixels with N channels: (N - 1) << 3, so 0 is CV_8UC1 (gray).
 * data holds rows * cols * N bytes, row after row, top row first, no padding between rows.
 * The struct and data are one allocation, freed when the Java Mat is finalized.
 */
#include <jni.h>
#include <stdlib.h>
#include <stdint.h>

struct Mat { int rows; int cols; int type; unsigned char *data; };

static size_t matBytes(const struct Mat *m)
{
	return (size_t)m->rows * m->cols * ((m->type >> 3) + 1);
}

JNIEXPORT jlong JNICALL Java_org_opencv_core_Mat_n_1Mat(JNIEnv *env, jclass cls, jint rows, jint cols, jint type, jbyteArray data)
{
	struct Mat *m = malloc(sizeof *m + (size_t)rows * cols * ((type >> 3) + 1));

	m->rows = rows;
	m->cols = cols;
	m->type = type;
	m->data = (unsigned char *)(m + 1);
	(*env)->GetByteArrayRegion(env, data, 0, (jsize)matBytes(m), (jbyte *)m->data);
	return (jlong)(intptr_t)m;
}

JNIEXPORT jint JNICALL Java_org_opencv_core_Mat_n_1get(JNIEnv *env, jclass cls, jlong addr, jint row, jint col, jbyteArray data)
{
	struct Mat *m = (struct Mat *)(intptr_t)addr;
	size_t start = ((size_t)row * m->cols + col) * ((m->type >> 3) + 1);
	size_t count = (*env)->GetArrayLength(env, data);

	if (start + count > matBytes(m)) count = matBytes(m) - start;
	(*env)->SetByteArrayRegion(env, data, 0, (jsize)count, (jbyte *)m->data + start);
	return (jint)count;
}

JNIEXPORT void JNICALL Java_org_opencv_core_Mat_n_1delete(JNIEnv *env, jclass cls, jlong addr)
{
	free((void *)(intptr_t)addr);
}
