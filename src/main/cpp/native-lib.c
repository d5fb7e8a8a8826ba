/*
 * Packet builders of NetworkManager (drone link over Wi-Fi, TCP port 23000).
 *
 * Every packet, both ways, is one frame:
 *
 *   [size][x][command][length][payload ...]
 *
 *   size     u8  number of bytes after it (3 + length); PetroneSocket reads it first
 *   x        u8  sender: 0x01 from the app, 0x02 from the drone (NetworkManager skips it)
 *   command  u8  command code below
 *   length   u8  payload length (0..127; NetworkManager compares it as a signed byte)
 *   payload      little-endian numbers
 *
 * The command codes and payloads are the same as over BLE (ble-lib.c, where a frame is just
 * [command][payload]). Data packets keep one code both ways; the app asks for one with 0x11.
 *
 * App to drone (built here):
 *   0x01 Ack         -                      requestAck; the drone answers state 0x31
 *   0x11 Request     [code u8]              0x37 requestFlight, 0x38 requestDrive
 *                                           (0x34 trim over BLE); answered with that packet
 *   0x12 Command     [type u8][option u8]   answered with state 0x31
 *        type 0x10 mode        option = mode (0x10 flight, 0x11 no guard, 0x12 flight FPV,
 *                                             0x20 drive, 0x21 drive FPV)   setPetroneMode
 *        type 0x11 coordinate  option 1 absolute (true), 2 relative (false)  setAxisMode
 *        type 0x12 heading     option 0: the present heading becomes front   sendAbsoulute
 *        type 0x13 turn        option 0: the drone turns round               sendTurn
 *        type 0x14 gyro reset  option 0                                      resetGyro
 *        type 0x20 flight      option 1 take-off, 2 landing, 3 emergency stop
 *                                           requestTakeoff, requestLanding, requestEmStop
 *        type 0x21 drive       option 1 stop                                 requestDriveStop
 *   0x13 Control     [a][b][c][d] s8 each   requestControl, the four values in call order
 *                                           (DroneController.sendControl passes yaw,
 *                                           throttle, roll, pitch)
 *   0x20 LedMode     [eye u8][arm u8]       requestLEDColor, palette colour numbers
 *   0x21 LedColor    [part u8][r][g][b]     part 1 eye (requestChangeColorEye),
 *                                           2 arm (requestChangeColorArm)
 *   0x22 LedColors   [eye r g b][arm r g b] requestChangeColor (callers pass the eye first)
 *   0x34 Trim        [roll][pitch][yaw][throttle][wheel] s16 each, the layout of the
 *                                           drone's trim answer; setTrimMode takes them as
 *                                           callers pass them: throttle, pitch, roll, yaw, wheel
 *   0x40 IR          [id u8][data u32]      requestIR (data: the first 4 bytes of the array),
 *                                           requestIRInt; id = (first flag ? 0x01 red : 0x02
 *                                           blue) | (second flag ? 0x10 flight : 0x20 drive)
 *   0x90 Lookup      [device u8]            1 main (requestLookupMain), 2 sub (requestLookupSub)
 *   0x92 Update      [index u16][block]     requestUpdate: firmware block number and its bytes
 *
 * Drone to app (parsed by PetroneBaseController / DroneStatus):
 *   0x31 State       [mode][system][flight status][drive status][orientation][coordinate]
 *                    [battery %]            u8 each; system 1 = running
 *   0x34 Trim        as above
 *   0x37 Flight      [time ms u64][take-offs u16][landings u16][accidents u16]
 *   0x38 Drive       [time ms u64][accidents u16]
 *   0x40 IR          [id u8][team<<4 u8][u8][character u8][item u8]   a hit seen by the drone
 *   0x91 Version     [0 u8][device u32 (1 main, 2 sub)][type u8][version u16]
 *   0x93 UpdateNext  [next block index u16]
 */
#include <jni.h>
#include <string.h>

#define SENDER_APP 0x01

static jbyteArray packet(JNIEnv *env, int command, const unsigned char *payload, int length)
{
    unsigned char buf[4 + 127];
    jbyteArray out;

    buf[0] = (unsigned char)(3 + length);
    buf[1] = SENDER_APP;
    buf[2] = (unsigned char)command;
    buf[3] = (unsigned char)length;
    if (length > 0)
        memcpy(buf + 4, payload, length);
    out = (*env)->NewByteArray(env, 4 + length);
    (*env)->SetByteArrayRegion(env, out, 0, 4 + length, (const jbyte *)buf);
    return out;
}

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

static jbyteArray ir(JNIEnv *env, jboolean red, jboolean flight, const unsigned char *data)
{
    unsigned char p[5];
    p[0] = (unsigned char)((red ? 0x01 : 0x02) | (flight ? 0x10 : 0x20));
    memcpy(p + 1, data, 4);
    return packet(env, 0x40, p, 5);
}

#define FN(name) Java_co_kr_welletia_common_controller_NetworkManager_##name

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

JNIEXPORT jbyteArray JNICALL FN(requestIR)(JNIEnv *env, jobject self, jboolean isFront, jboolean isSend, jbyteArray data)
{
    unsigned char d[4] = { 0, 0, 0, 0 };
    jsize n = (*env)->GetArrayLength(env, data);
    (*env)->GetByteArrayRegion(env, data, 0, n < 4 ? n : 4, (jbyte *)d);
    return ir(env, isFront, isSend, d);
}

JNIEXPORT jbyteArray JNICALL FN(requestIRInt)(JNIEnv *env, jobject self, jboolean isFront, jboolean isSend, jint data)
{
    unsigned char d[4];
    put32(d, data);
    return ir(env, isFront, isSend, d);
}

/* MODE is the block number the callers pass (ViewPetroneUpdatingProgress counts blocks). */
JNIEXPORT jbyteArray JNICALL FN(requestUpdate)(JNIEnv *env, jobject self, jbyteArray data, jint MODE)
{
    unsigned char p[127];
    jsize n = (*env)->GetArrayLength(env, data);
    if (n > 125)
        n = 125;
    put16(p, MODE);
    (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)(p + 2));
    return packet(env, 0x92, p, 2 + n);
}
