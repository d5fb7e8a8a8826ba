/*
 * Keeps the drone's latest reported state and the logged-in user's profile and records in a shared
 * singleton. It decodes incoming byte packets and server JSON into fields and forwards changes to
 * registered listeners. No parser reads byte 0; multi-byte values are read little-endian through
 * GetLong, GetInt and GetShort. A mode change pushes LED colours through DroneController, trim
 * packets go to SettingController, and firmware packets start an asynchronous server check once
 * both the main and sub versions are known. initStatus, onDisconnect and Logout each reset a
 * different subset of the state.
 */
package co.kr.welletia.common.controller;

import android.util.Log;

import co.kr.welletia.common.view.iPetroneFirmwareListener;
import co.kr.welletia.common.view.iPetroneStatusListener;
import co.kr.welletia.common.view.iPetroneStatusSubListener;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DroneStatus {
    /////////////////////////////////////
    // 변수
    /////////////////////////////////////
    public static byte DroneModeNone = 0;
    /**
     * Mode codes below DroneModeDrive (0x20) count as flight modes and the rest as drive modes,
     * because isFlightMode and getControlMode compare against that one bound.
     */
    public static byte DroneModeFlight = 0x10;
    public static byte DroneModeFlightNoGuard = 0x11;
    public static byte DroneModeFlightFPV = 0x12;
    public static byte DroneModeDrive = 0x20;
    public static byte DroneModeDriveFPV = 0x21;
    public static byte DroneModeTest = 0x30;

    /**
     * Each listener slot holds one listener at a time, so registering a new one replaces the
     * previous one.
     */
    protected iPetroneStatusListener statuslistener;
    protected iPetroneStatusSubListener subStatusListener;
    iPetroneFirmwareListener firmwareListener;

    private int mDroneMode;
    private DroneFlightStatus mFlightStatus;
    private DroneDriveStatus mDriveStatus;
    private DroneSensorOrientation mReverse;
    private DroneCoordinate mCoordinate; // 방향 기준
    private int battery; //배터리 잔량
    private boolean mBattlemode = false; //배틀중인지 여부
    public byte mainType;
    public short mainVersion;
    public byte subType;
    public short subVersion;
    public String loginID;
    public String nickname;
    public String password;
    public int uid;
    public int exp;
    public int level;
    public int dronPoint;
    public int battleCount;
    public int battleWin;
    public int battleLose;
    public int battleDraw;
    public int battleKill;
    public double onlineFlightTime;
    public double onlineDriveTime;
    public long flightTime;
    public int flighttakeoff;
    public int flightlanding;
    public int flightaccident;
    public long driveTime;
    public int driveAccident;
    //////중복생성 막기.
    private static DroneStatus mInstance;

    /**
     * Lazily creates the shared instance. The constructor is also public, so other instances can
     * exist and keep their own state and listeners.
     */
    public static synchronized DroneStatus getInstance() {
        if(mInstance == null) {
            mInstance = new DroneStatus();
        }
        return mInstance;
    }

    public DroneStatus() {
        initStatus();
    }

    public void initStatus() {
        // -1 is below DroneModeDrive, so before the first status packet isFlightMode is true and
        // getControlMode returns the flight control mode.
        mDroneMode = -1;
        mFlightStatus = DroneFlightStatus.DroneFlightStatusNone;
        mDriveStatus = DroneDriveStatus.DroneDriveStatusNone;
        mReverse = DroneSensorOrientation.DroneSensorOrientationNone;
        mCoordinate = DroneCoordinate.DroneCoordinateNone;
        battery = 0;
        mBattlemode = false;
    }

    public DroneCoordinate getCoordinate() { return mCoordinate; }

    public int getControlMode() {
        // For example, mode 0x12 (flight FPV) selects flightControlMode, while 0x21 (drive FPV)
        // selects driveControlMode.
        return (mDroneMode < DroneModeDrive) ? SettingController.getInstance().getControl().flightControlMode : SettingController.getInstance().getControl().driveControlMode;
    }

    public void setDroneMode(int mode) {
        // Colours are sent only when the mode actually changes, so the repeated status packets
        // that call this do not resend LED commands.
        if (mDroneMode != mode) {
            mDroneMode = mode;
            SettingColor color = SettingController.getInstance().getColor();
            // Reads the mode through the shared instance, which is this object when called on the
            // singleton. It then sends the eye and arm colour sets stored for the current flight
            // or drive family.
            if (DroneStatus.getInstance().isFlightMode()) {
                DroneController.getInstance().onSendPetroneColorEye(color.flightEye.red, color.flightEye.green, color.flightEye.blue);
                DroneController.getInstance().onSendPetroneColorArm(color.flightArm.red, color.flightArm.green, color.flightArm.blue);
            } else {
                DroneController.getInstance().onSendPetroneColorEye(color.driveEye.red, color.driveEye.green, color.driveEye.blue);
                DroneController.getInstance().onSendPetroneColorArm(color.driveArm.red, color.driveArm.green, color.driveArm.blue);
            }
        }
    }

    public boolean isFPVMode() {
        return mDroneMode == DroneModeFlightFPV || mDroneMode == DroneModeDriveFPV;
    }

    public boolean isFlightMode() { return (mDroneMode < DroneModeDrive); }

    public boolean isBattleMode() { return mBattlemode; }

    public void setBattleMode(boolean value) { mBattlemode = value; }

    public boolean isReverse() { return (mReverse == DroneSensorOrientation.DroneSensorOrientationReverse) ? true : false; }

    /**
     * Clears the flight, drive and orientation state and the user data. The mode, coordinate,
     * battery and battle flag keep their last values.
     */
    public void onDisconnect() {
        mFlightStatus = DroneFlightStatus.DroneFlightStatusNone;
        mDriveStatus = DroneDriveStatus.DroneDriveStatusNone;
        mReverse = DroneSensorOrientation.DroneSensorOrientationNone;

        Logout();
    }

    /**
     * Needs at least 8 bytes: mode at 1, flight status at 3, drive status at 4, orientation at 5,
     * coordinate at 6 and battery at 7. Byte 2 is not read.
     */
    public void parse(byte[] data){
        setDroneMode(data[1]);

        // The mode and battery callbacks fire on every packet, even when unchanged; the status,
        // turnover and coordinate callbacks fire only on change.
        if(statuslistener != null)
            statuslistener.UpdatePetroneMode(mDroneMode);

        if(subStatusListener != null)
            subStatusListener.UpdatePetroneMode(mDroneMode);

        // fromInt indexes the enum array directly, so a byte outside its range, including a
        // negative one above 0x7F, throws ArrayIndexOutOfBoundsException and the rest of the
        // packet is skipped.
        if(mFlightStatus != DroneFlightStatus.fromInt(data[3])) {
            mFlightStatus = DroneFlightStatus.fromInt(data[3]);
            if (statuslistener != null)
                statuslistener.UpdatePetroneStatus(data[3]);

            if (subStatusListener != null)
                subStatusListener.UpdatePetroneStatus(data[3]);
        }

        if(mDriveStatus != DroneDriveStatus.fromInt(data[4])) {
            mDriveStatus = DroneDriveStatus.fromInt(data[4]);
            // The drive status goes to the same UpdatePetroneStatus callback as the flight status,
            // with the raw byte value.
            if (statuslistener != null)
                statuslistener.UpdatePetroneStatus(data[4]);

            if (subStatusListener != null)
                subStatusListener.UpdatePetroneStatus(data[4]);
        }

        if(mReverse != DroneSensorOrientation.fromInt(data[5])) {
            mReverse = DroneSensorOrientation.fromInt(data[5]);
            if(subStatusListener != null)
                subStatusListener.UpdatePetroneTurnover(isReverse());
        }

        if(mCoordinate != DroneCoordinate.fromInt(data[6])) {
            mCoordinate = DroneCoordinate.fromInt(data[6]);
            if(subStatusListener != null)
                subStatusListener.UpdatePetroneAbsolute(mCoordinate == DroneCoordinate.DroneCoordinateAbsolute ? true : false);
        }

        // data[7] is a signed byte, so a raw value of 0x80 or above is stored as a negative
        // number.
        if(battery != data[7]) {
            battery = data[7];
        }

        if(statuslistener != null)
            statuslistener.UpdatePetroneBattery(battery);
    }

    public void parseTrimAll(byte[] data) {
        // Requires indices 1 to 10. Each axis is a signed 16-bit little-endian pair; for example
        // data[1]=0x34 and data[2]=0x12 give a roll of 0x1234 = 4660, and 0xFF,0xFF gives -1.
        if(data.length > 10) {
            short roll = (short)(((data[2] & 0xff) << 8) | (data[1] & 0xff));
            short pitch = (short)(((data[4] & 0xff) << 8) | (data[3] & 0xff));
            short yaw = (short)(((data[6] & 0xff) << 8) | (data[5] & 0xff));
            short throttle = (short)(((data[8] & 0xff) << 8) | (data[7] & 0xff));
            short wheel = (short)(((data[10] & 0xff) << 8) | (data[9] & 0xff));

            SettingController.getInstance().updateFlightTrimUpDown(throttle);
            SettingController.getInstance().updateFlightTrimFrontRear(pitch);
            SettingController.getInstance().updateFlightTrimLeftRight(roll);
            SettingController.getInstance().updateFlightTrimTurn(yaw);
            SettingController.getInstance().updateDriveTrimLeftRight(wheel);
        }
    }

    /**
     * rank(int) : 계급
     * exp(int) : 경험치
     * point(int) : 포인트
     */
    public void parseUserInfo(JSONObject object) {
        // getInt throws on a missing or non-numeric key. Fields assigned before the failure keep
        // their new values, the later ones keep their old ones, and the exception is swallowed.
        try {
            level = object.getInt("rank");
            exp = object.getInt("exp");
            dronPoint = object.getInt("point");
        } catch (JSONException e) {

        }
    }


//    "count" : 게임 참가 수
//    "win" : 승리 수
//    "lose" : 패배 수
//    "draw" : 무승부 수
//    "kill" : 킬 수
    public void parseBattleInfo(JSONObject object) {
        // Same partial-update behaviour as parseUserInfo: a missing key stops the assignments at
        // that point without any error reaching the caller.
        try {
            battleCount = object.getInt("count");
            battleWin = object.getInt("win");
            battleLose = object.getInt("lose");
            battleDraw = object.getInt("draw");
            battleKill = object.getInt("kill");
        }catch (JSONException e) {

        }
    }

    /**
     * Layout: an 8-byte total at 1, then 16-bit counts at 9, 11 and 13, so at least 15 bytes are
     * needed. The total is divided by 1000 with truncation, e.g. 12345 becomes 12.
     */
    public void parseFlight(byte[] data){
        int index = 1;
        flightTime =GetLong(data, index) / 1000L;

        index += 8;
        // GetShort is signed, so a count above 32767 is stored in the int field as a negative
        // value.
        flighttakeoff = GetShort(data, index);

        index += 2;
        flightlanding = GetShort(data, index);

        index += 2;
        flightaccident = GetShort(data, index);
    }

    /**
     * Same layout as parseFlight up to the first count: an 8-byte total at 1 divided by 1000, then
     * one 16-bit count at 9, for at least 11 bytes.
     */
    public void parseDrive(byte[] data){
        int index = 1;
        driveTime = GetLong(data, index) / 1000L;

        index += 8;
        driveAccident = GetShort(data, index);
    }

    public void parseIR(byte[] data) {
        byte id = data[1];
        // A new 4-byte array holding bytes 2 to 5 is handed to the listener, so the listener never
        // shares the packet buffer.
        byte [] irdata = new byte[] {0, 0, 0, 0};
        irdata[0] = data[2];
        irdata[1] = data[3];
        irdata[2] = data[4];
        irdata[3] = data[5];
        if(subStatusListener != null)
            subStatusListener.RecvPetroneIR(irdata);
    }

    public void parseFirmware(byte[] data) {
        // The device selector is a 4-byte little-endian int at 2; type is at 6 and version is a
        // 16-bit value at 7, so at least 9 bytes are needed. Other selector values change nothing.
        int device = GetInt(data, 2);
        if(device == 1) { //main
            mainType = data[6];
            mainVersion = GetShort(data, 7);
        } else if(device == 2) { //sub
            subType = data[6];
            subVersion = GetShort(data, 7);
        }

        // The versions are never reset by initStatus or Logout. Once both are known, every later
        // firmware packet runs the server check again.
        if(mainVersion > 0 && subVersion > 0) {
            checkFirmwareVersion();
        }
    }

    public void checkFirmwareVersion() {
        // The request runs asynchronously; the result arrives only through the sub-status
        // listener, and failures are only logged.
        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.post(AddressSetting.map("http://203.0.113.1/Petrone/firmware.php"), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String strJson = new String(responseBody);
                if (strJson == null || strJson.length() < 2) {
                    //에러
                    Log.d("FIRMWARE", "FIRMWARE json parse error.");
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(strJson);
                    JSONArray array = jsonObject.getJSONArray("versionInfo");
                    if (array != null && array.length() > 0) {
                        int mainVer = 0, subVer = 0;
                        String mainUrl = "", subUrl = "";
                        // Main and sub maxima are tracked independently, so they may come from
                        // different entries. A JSONException from any entry missing a field aborts
                        // the whole check.
                        for (int i = 0; i < array.length(); ++i) {
                            JSONObject version = array.getJSONObject(i);
                            if (mainVer < version.getJSONObject("main").getInt("version")) {
                                mainVer = version.getJSONObject("main").getInt("version");
                                mainUrl = version.getJSONObject("main").getString("url");
                            }

                            if (subVer < version.getJSONObject("sub").getInt("version")) {
                                subVer = version.getJSONObject("sub").getInt("version");
                                subUrl = version.getJSONObject("sub").getString("url");
                            }
                        }

                        // For example, installed main 5 and sub 3 with server maxima 5 and 4 gives
                        // UpdatePetroneFirmware(5, 4, "", subUrl): the part that is already
                        // current gets an empty URL.
                        if (DroneStatus.getInstance().mainVersion < mainVer || DroneStatus.getInstance().subVersion < subVer) {
                            if (subStatusListener != null) {
                                subStatusListener.UpdatePetroneFirmware(mainVer, subVer,
                                        DroneStatus.getInstance().mainVersion >= mainVer ? "" : mainUrl,
                                        DroneStatus.getInstance().subVersion >= subVer ? "" : subUrl);
                            }
                        }

                    } else {
                        Log.d("FIRMWARE", "FIRMWARE data error.");
                    }
                } catch (JSONException e) {
                    Log.d("FIRMWARE", "FIRMWARE Check failed.");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.d("FIRMWARE", "Network error.");
            }
        });
    }

    public void parseUpdateLocation(byte[] data){
        // The next block index is an unsigned 16-bit little-endian value; for example data[1]=0x10
        // and data[2]=0x02 give 0x0210 = 528.
        if(data.length > 2){

            int indexBlockNext = 0;
            indexBlockNext = (data[1] & 0xFF) | ((data[2] & 0xFF) << 8);

            if( firmwareListener != null){
                firmwareListener.onUpdateFirmwareLocation(indexBlockNext);
            }
            Log.d("DroneStatus", "Update Firmware location " + indexBlockNext);
        } else {
            // Packets too short to hold an index are logged as a hex dump, two digits per byte,
            // and the listener is not called.
            StringBuffer sbuffer = new StringBuffer();
            for(int i = 0; i < data.length; i++){
                sbuffer.append(String.format("%02x", data[i] & 0xff));
            }

            Log.d("DroneStatus", "Update Firmware location error " + sbuffer.toString());
        }
    }

    public int getBattery() {
        return battery;
    }

    public DroneFlightStatus getFlightStatus() {
        return mFlightStatus;
    }

    public DroneDriveStatus getDriveStatus() {
        return mDriveStatus;
    }

    public void setPetroneControlListener(iPetroneStatusListener _listener){
        // A null argument is ignored, so this method can never clear the slot; clearing goes
        // through the release method.
        if(_listener != null){
            statuslistener = _listener;
        }
    }
    public void releasePetroneControlListener(iPetroneStatusListener _listener){
        // The slot is cleared only if the caller passes the currently registered listener, so a
        // stale owner cannot remove a newer registration.
        if(_listener == statuslistener){
            statuslistener = null;
        }
    }

    public void setPetroneStatusSubListener(iPetroneStatusSubListener _listener){
        // Unlike the control listener setter, null is accepted here and clears the slot.
        subStatusListener = _listener;
    }
    public void releasePetroneStatusSubListener(iPetroneStatusSubListener _listener){
        if(_listener == subStatusListener){
            subStatusListener = null;
        }
    }

public long GetLong(byte[] data, int startindex){
    // little endian, 8바이트
    long val = 0;
    // Walks from the highest byte down, shifting each earlier result left, which yields
    // little-endian order; e.g. bytes 01 00 00 00 00 00 00 00 give 1. Indices up to startindex+7
    // must exist.
    for(int x = startindex + 7; x >= startindex; --x) {
        val <<= 8;
        val |= (data[x] & 0xFF);
    }
    return val;
}

public int GetInt(byte[] data, int startindex){
    // little endian, 4바이트
    int val = 0;
    // Same little-endian accumulation over 4 bytes; a top byte of 0x80 or more gives a negative
    // int.
    for(int x = startindex + 3; x >= startindex; --x) {
        val <<= 8;
        val |= (data[x] & 0xFF);
    }
    return val;
}

public short GetShort(byte[] data, int startindex){
    // Combines the high byte at startindex+1 with the low byte at startindex and narrows to a
    // signed short.
    return (short) ((data[startindex + 1] & 0xFF) << 8 | (data[startindex] & 0xFF));
}

public void Logout(){
    // Clears the account and battle fields only. The flight and drive records and the firmware
    // versions are kept.
    loginID = "";
    nickname = "";
    password = "";
    uid = 0;
    exp = 0;
    level = 0;
    dronPoint = 0;
    battleCount = 0;
    battleWin = 0;
    battleLose = 0;
    battleDraw = 0;
    battleKill = 0;
    onlineFlightTime = 0;
    onlineDriveTime = 0;
}

public String getUserinfo(){
    // Values are inserted as they are; a null nickname or loginID prints as the text null.
    return String.format("{uid:%d, nickname:'%s', level:%d, userid:'%s'}", uid, nickname, level, loginID);
}

public void setFirmwareUpdateListener(iPetroneFirmwareListener _listener){
    firmwareListener = _listener;
}

public enum DroneSensorOrientation {
    DroneSensorOrientationNone,
    DroneSensorOrientationNormal,
    DroneSensorOrientationReverseStart,
    DroneSensorOrientationReverse,
    DroneSensorOrientationError;

    private static DroneSensorOrientation[] values = null;

    public static DroneSensorOrientation fromInt(int i) {
        // Caches values() on first use, since values() returns a new array copy on every call.
        if (DroneSensorOrientation.values == null) {
            DroneSensorOrientation.values = DroneSensorOrientation.values();
        }
        // Valid indices are 0 to 4; any other value throws ArrayIndexOutOfBoundsException.
        return DroneSensorOrientation.values[i];
    }
}

public enum DroneCoordinate {
    DroneCoordinateNone,
    DroneCoordinateAbsolute,
    DroneCoordinateRelative,
    DroneCoordinateFixed,
    DroneCoordinateError;

    private static DroneCoordinate[] values = null;

    public static DroneCoordinate fromInt(int i) {
        if (DroneCoordinate.values == null) {
            DroneCoordinate.values = DroneCoordinate.values();
        }
        // Valid indices are 0 to 4, matching the declaration order.
        return DroneCoordinate.values[i];
    }
}

public enum DroneFlightStatus {
    DroneFlightStatusNone,
    DroneFlightStatusReady,
    DroneFlightStatusTakeOff,
    DroneFlightStatusFlight,
    DroneFlightStatusFlip,
    DroneFlightStatusStop,
    DroneFlightStatusLanding,
    DroneFlightStatusReverse,
    DroneFlightStatusAccident,
    DroneFlightStatusError;

    private static DroneFlightStatus[] values = null;

    public static DroneFlightStatus fromInt(int i) {
        if (DroneFlightStatus.values == null) {
            DroneFlightStatus.values = DroneFlightStatus.values();
        }
        return DroneFlightStatus.values[i];
    }

    public static int toInt(DroneFlightStatus status) {
        // The codes equal the declaration order, so toInt(fromInt(i)) returns i for every i from 0
        // to 9.
        int value = -1;

        switch (status) {
            case DroneFlightStatusNone:
                value = 0x00;
                break;
            case DroneFlightStatusReady:
                value = 0x01;
                break;
            case DroneFlightStatusTakeOff:
                value = 0x02;
                break;
            case DroneFlightStatusFlight:
                value = 0x03;
                break;
            case DroneFlightStatusFlip:
                value = 0x04;
                break;
            case DroneFlightStatusStop:
                value = 0x05;
                break;
            case DroneFlightStatusLanding:
                value = 0x06;
                break;
            case DroneFlightStatusReverse:
                value = 0x07;
                break;
            case DroneFlightStatusAccident:
                value = 0x08;
                break;
            case DroneFlightStatusError:
                value = 0x09;
                break;
        }

        return value;
    }
}

public enum DroneDriveStatus {
    DroneDriveStatusNone,
    DroneDriveStatusReady,
    DroneDriveStatusStart,
    DroneDriveStatusDrive,
    DroneDriveStatusStop,
    DroneDriveStatusAccident,
    DroneDriveStatusError;

    private static DroneDriveStatus[] values = null;

    public static DroneDriveStatus fromInt(int i) {
        if (DroneDriveStatus.values == null) {
            DroneDriveStatus.values = DroneDriveStatus.values();
        }
        return DroneDriveStatus.values[i];
    }

    /**
     * Codes 0 to 6 follow the declaration order and match the indices accepted by fromInt.
     */
    public static int toInt(DroneDriveStatus status) {
        int value = -1;

        switch (status) {
            case DroneDriveStatusNone:
                value = 0x00;
                break;
            case DroneDriveStatusReady:
                value = 0x01;
                break;
            case DroneDriveStatusStart:
                value = 0x02;
                break;
            case DroneDriveStatusDrive:
                value = 0x03;
                break;
            case DroneDriveStatusStop:
                value = 0x04;
                break;
            case DroneDriveStatusAccident:
                value = 0x05;
                break;
            case DroneDriveStatusError:
                value = 0x06;
                break;
        }
        return value;
    }
}
}
