/*
 * The packet builders that NetworkManager (native-lib.c) and PetroneBleManager (ble-lib.c) share: the
 * command codes and payloads are the same on both links (see the top of each .c file). Each file
 * defines packet() (its link's framing) and FN (its class's JNI names) before including this one.
 */

static void put16(unsigned char *p, int v)
{
    p[0] = (unsigned char)(v & 0xff);
    p[1] = (unsigned char)((v >> 8) & 0xff);
}

static void put32(unsigned char *p, int v)
{
    put16(p, v);
    put16(p + 2, v >> 16);
}

static jbyteArray command(JNIEnv *env, int type, int option)
{
    unsigned char p[2] = { (unsigned char)type, (unsigned char)option };
    return packet(env, 0x12, p, 2);
}

static jbyteArray request(JNIEnv *env, int code)
{
    unsigned char p[1] = { (unsigned char)code };
    return packet(env, 0x11, p, 1);
}

static jbyteArray ledColor(JNIEnv *env, int part, jint r, jint g, jint b)
{
    unsigned char p[4] = { (unsigned char)part, (unsigned char)r, (unsigned char)g, (unsigned char)b };
    return packet(env, 0x21, p, 4);
}

static jbyteArray ir(JNIEnv *env, int red, int flight, const unsigned char *data)
{
    unsigned char p[5];
    p[0] = (unsigned char)((red ? 0x01 : 0x02) | (flight ? 0x10 : 0x20));
    memcpy(p + 1, data, 4);
    return packet(env, 0x40, p, 5);
}

JNIEXPORT jbyteArray JNICALL FN(requestAck)(JNIEnv *env, jobject self)
{
    return packet(env, 0x01, NULL, 0);
}

JNIEXPORT jbyteArray JNICALL FN(requestLookupMain)(JNIEnv *env, jobject self)
{
    unsigned char p[1] = { 1 };
    return packet(env, 0x90, p, 1);
}

JNIEXPORT jbyteArray JNICALL FN(requestLookupSub)(JNIEnv *env, jobject self)
{
    unsigned char p[1] = { 2 };
    return packet(env, 0x90, p, 1);
}

JNIEXPORT jbyteArray JNICALL FN(requestFlight)(JNIEnv *env, jobject self)
{
    return request(env, 0x37);
}

JNIEXPORT jbyteArray JNICALL FN(requestDrive)(JNIEnv *env, jobject self)
{
    return request(env, 0x38);
}

JNIEXPORT jbyteArray JNICALL FN(setPetroneMode)(JNIEnv *env, jobject self, jint mode)
{
    return command(env, 0x10, mode);
}

JNIEXPORT jbyteArray JNICALL FN(setAxisMode)(JNIEnv *env, jobject self, jboolean isHeadless)
{
    return command(env, 0x11, isHeadless ? 1 : 2);
}

/* Arguments arrive as callers pass them: throttle, pitch, roll, yaw, wheel. */
JNIEXPORT jbyteArray JNICALL FN(setTrimMode)(JNIEnv *env, jobject self, jint throttle, jint pitch, jint roll, jint yaw, jint wheel)
{
    unsigned char p[10];
    put16(p, roll);
    put16(p + 2, pitch);
    put16(p + 4, yaw);
    put16(p + 6, throttle);
    put16(p + 8, wheel);
    return packet(env, 0x34, p, 10);
}

JNIEXPORT jbyteArray JNICALL FN(requestLEDColor)(JNIEnv *env, jobject self, jint eye, jint arm)
{
    unsigned char p[2] = { (unsigned char)eye, (unsigned char)arm };
    return packet(env, 0x20, p, 2);
}

JNIEXPORT jbyteArray JNICALL FN(requestChangeColor)(JNIEnv *env, jobject self, jint eyeR, jint eyeG, jint eyeB, jint armR, jint armG, jint armB)
{
    unsigned char p[6] = { (unsigned char)eyeR, (unsigned char)eyeG, (unsigned char)eyeB,
                           (unsigned char)armR, (unsigned char)armG, (unsigned char)armB };
    return packet(env, 0x22, p, 6);
}

JNIEXPORT jbyteArray JNICALL FN(requestChangeColorArm)(JNIEnv *env, jobject self, jint red, jint green, jint blue)
{
    return ledColor(env, 2, red, green, blue);
}

JNIEXPORT jbyteArray JNICALL FN(requestChangeColorEye)(JNIEnv *env, jobject self, jint red, jint green, jint blue)
{
    return ledColor(env, 1, red, green, blue);
}

JNIEXPORT jbyteArray JNICALL FN(requestControl)(JNIEnv *env, jobject self, jint a, jint b, jint c, jint d)
{
    unsigned char p[4] = { (unsigned char)a, (unsigned char)b, (unsigned char)c, (unsigned char)d };
    return packet(env, 0x13, p, 4);
}

JNIEXPORT jbyteArray JNICALL FN(requestTakeoff)(JNIEnv *env, jobject self)
{
    return command(env, 0x20, 1);
}

JNIEXPORT jbyteArray JNICALL FN(requestLanding)(JNIEnv *env, jobject self)
{
    return command(env, 0x20, 2);
}

JNIEXPORT jbyteArray JNICALL FN(requestEmStop)(JNIEnv *env, jobject self)
{
    return command(env, 0x20, 3);
}

JNIEXPORT jbyteArray JNICALL FN(requestDriveStop)(JNIEnv *env, jobject self)
{
    return command(env, 0x21, 1);
}

JNIEXPORT jbyteArray JNICALL FN(resetGyro)(JNIEnv *env, jobject self)
{
    return command(env, 0x14, 0);
}

JNIEXPORT jbyteArray JNICALL FN(sendAbsoulute)(JNIEnv *env, jobject self)
{
    return command(env, 0x12, 0);
}

JNIEXPORT jbyteArray JNICALL FN(sendTurn)(JNIEnv *env, jobject self)
{
    return command(env, 0x13, 0);
}

JNIEXPORT jbyteArray JNICALL FN(requestIR)(JNIEnv *env, jobject self, jboolean red, jboolean flight, jbyteArray data)
{
    unsigned char d[4] = { 0, 0, 0, 0 };
    jsize n = (*env)->GetArrayLength(env, data);
    (*env)->GetByteArrayRegion(env, data, 0, n < 4 ? n : 4, (jbyte *)d);
    return ir(env, red, flight, d);
}

/* blockIndex is the block number the callers pass (ViewPetroneUpdatingProgress counts blocks). */
JNIEXPORT jbyteArray JNICALL FN(requestUpdate)(JNIEnv *env, jobject self, jbyteArray data, jint blockIndex)
{
    unsigned char p[127];
    jsize n = (*env)->GetArrayLength(env, data);
    if (n > 125)
        n = 125;
    put16(p, blockIndex);
    (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)(p + 2));
    return packet(env, 0x92, p, 2 + n);
}
