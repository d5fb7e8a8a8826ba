/*
 * Packet builders of PetroneBleManager (drone link over BLE: written to characteristic DF02,
 * the drone notifies on DF01).
 *
 * Every packet, both ways, is one GATT value:
 *
 *   [command][payload ...]      numbers little-endian
 *
 * The command codes and payloads are the same as over Wi-Fi (native-lib.c, where the frame is
 * [size][x][command][length][payload]). Data packets keep one code both ways; the app asks for
 * one with 0x11. The largest packet (0x92 with a 16-byte block) is 19 bytes, inside one
 * 20-byte GATT write.
 *
 * App to drone (built here):
 *   0x01 Ack         -                      requestAck; the drone answers state 0x31
 *   0x11 Request     [code u8]              0x34 requestTrimAll, 0x37 requestFlight,
 *                                           0x38 requestDrive; answered with that packet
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
 *                                           requestIRInt{Red,Blue}{Flight,Drive};
 *                                           id = (0x01 red | 0x02 blue) | (0x10 flight | 0x20 drive)
 *   0x90 Lookup      [device u8]            1 main (requestLookupMain), 2 sub (requestLookupSub)
 *   0x92 Update      [index u16][block]     requestUpdate: firmware block number and its bytes
 *                                           (PetroneBleManager's timer does not count 0x92 = 146)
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

static jbyteArray packet(JNIEnv *env, int command, const unsigned char *payload, int length)
{
    unsigned char buf[1 + 127];
    jbyteArray out;

    buf[0] = (unsigned char)command;
    if (length > 0)
        memcpy(buf + 1, payload, length);
    out = (*env)->NewByteArray(env, 1 + length);
    (*env)->SetByteArrayRegion(env, out, 0, 1 + length, (const jbyte *)buf);
    return out;
}

#define FN(name) Java_co_kr_welletia_common_controller_PetroneBleManager_##name

#include "packets.h"

static jbyteArray irInt(JNIEnv *env, int red, int flight, jint data)
{
    unsigned char d[4];
    put32(d, data);
    return ir(env, red, flight, d);
}

JNIEXPORT jbyteArray JNICALL FN(requestTrimAll)(JNIEnv *env, jobject self)
{
    return request(env, 0x34);
}

JNIEXPORT jbyteArray JNICALL FN(requestIRIntRedFlight)(JNIEnv *env, jobject self, jint data)
{
    return irInt(env, 1, 1, data);
}

JNIEXPORT jbyteArray JNICALL FN(requestIRIntBlueFlight)(JNIEnv *env, jobject self, jint data)
{
    return irInt(env, 0, 1, data);
}

JNIEXPORT jbyteArray JNICALL FN(requestIRIntRedDrive)(JNIEnv *env, jobject self, jint data)
{
    return irInt(env, 1, 0, data);
}

JNIEXPORT jbyteArray JNICALL FN(requestIRIntBlueDrive)(JNIEnv *env, jobject self, jint data)
{
    return irInt(env, 0, 0, data);
}
