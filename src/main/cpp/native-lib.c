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

#define FN(name) Java_co_kr_welletia_common_controller_NetworkManager_##name

#include "packets.h"

JNIEXPORT jbyteArray JNICALL FN(requestIRInt)(JNIEnv *env, jobject self, jboolean red, jboolean flight, jint data)
{
    unsigned char d[4];
    put32(d, data);
    return ir(env, red, flight, d);
}
