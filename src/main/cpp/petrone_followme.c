/*
 * petrone_followme: the follow-me image analysis behind FollowMeActivity.onFindDirection.
 *
 * Each argument is a Mat address (Mat.getNativeObjAddr()); it points at the struct below, the
 * layout of the opencv_java3 library (stubs/cpp/opencv_java3.c): 8-bit pixels, type
 * (channels - 1) << 3, rows * cols * channels bytes row after row. Only the first channel is read.
 *
 * Rule: the subject is every pixel whose value differs by more than SUBJECT_DIFF from the
 * background, the mean of the frame's border pixels (outer rows and columns). Its size in a frame
 * is the subject's share of the frame's pixels. The flow is the change of the subject's linear
 * size from the previous frame to the current one, in percent of the larger of the two:
 *
 *   flow = 100 * (sqrt(prevShare) - sqrt(curShare)) / sqrt(max(prevShare, curShare))
 *
 * Positive: the subject got smaller, it moves away from the camera; FollowMeActivity then shows
 * the backward arrows and pushes the stick backward. Negative: it got bigger, it comes closer;
 * forward arrows and stick. 0 when the size changes by less than DEAD_ZONE percent (nothing
 * moves, or it only moves sideways) or there is no subject in either frame.
 * Example: a subject 40 px wide in the previous frame and 36 px in the current gives +10.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>

#define SUBJECT_DIFF 40
#define DEAD_ZONE 1.0

struct Mat { int rows; int cols; int type; unsigned char *data; };

/* Share of the frame's pixels that belong to the subject, 0 to 1. */
static double subjectShare(const struct Mat *m)
{
	int channels = (m->type >> 3) + 1;
	int x, y;
	long border = 0, borderCount = 0, subject = 0;
	double background;

	for (y = 0; y < m->rows; y++) {
		for (x = 0; x < m->cols; x++) {
			if (y == 0 || y == m->rows - 1 || x == 0 || x == m->cols - 1) {
				border += m->data[(y * m->cols + x) * channels];
				borderCount++;
			}
		}
	}
	if (borderCount == 0) return 0;
	background = (double)border / borderCount;
	for (y = 0; y < m->rows; y++)
		for (x = 0; x < m->cols; x++)
			if (fabs(m->data[(y * m->cols + x) * channels] - background) > SUBJECT_DIFF) subject++;
	return (double)subject / ((long)m->rows * m->cols);
}

JNIEXPORT jdouble JNICALL Java_co_kr_welletia_petrone_FollowMeActivity_onFindDirection(JNIEnv *env, jobject thiz, jlong imageOrigin, jlong imagePrev)
{
	double cur = sqrt(subjectShare((const struct Mat *)(intptr_t)imageOrigin));
	double prev = sqrt(subjectShare((const struct Mat *)(intptr_t)imagePrev));
	double larger = cur > prev ? cur : prev;
	double flow;

	if (larger == 0) return 0;
	flow = 100 * (prev - cur) / larger;
	return fabs(flow) < DEAD_ZONE ? 0 : flow;
}
