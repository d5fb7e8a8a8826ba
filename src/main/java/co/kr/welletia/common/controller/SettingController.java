/*
 * Keeps one shared set of user settings: control modes, speeds, trims, colors, recorded voice
 * commands and per-device nicknames. LoadPreference fills them from SharedPreferences, and
 * SavePreference writes them back under the same resource-string keys, so the two methods must
 * list the same entries. Between those calls, the listener update methods change only the
 * in-memory values. Voice entries live in voiceDatas, keyed by resource string. Nicknames live in
 * petroneNicknames, keyed by udid, and are stored as a hand-built JSON string that
 * parsePetroneNickname reads back.
 */
package co.kr.welletia.common.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;
import android.util.Log;

import co.kr.welletia.common.view.iPetroneColorListener;
import co.kr.welletia.common.view.iPetroneControlListener;
import co.kr.welletia.common.view.iPetroneSpeedListener;
import co.kr.welletia.common.view.iPetroneTrimListener;
import co.kr.welletia.petrone.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingController implements iPetroneControlListener, iPetroneSpeedListener, iPetroneTrimListener, iPetroneColorListener
{
    /**
     * Created lazily by getInstance, which is synchronized so that concurrent first calls share
     * one instance.
     */
    private static SettingController mInstance;

    public static synchronized SettingController getInstance()
    {
        if (mInstance == null)
            mInstance = new SettingController();
        return mInstance;
    }

    private SettingControl control;
    public SettingControl getControl() { return control; }

    private SettingSpeed speed;
    public SettingSpeed getSpeed() { return speed; }

    private SettingTrim trim;
    public SettingTrim getTrim() { return trim; }

    private SettingColor color;
    public SettingColor getColor() { return color; }

    /**
     * Maps a voice command's resource string to its recognition data; parseVoiceSetting sets each
     * value's keyString equal to its map key, and the lookups below rely on that.
     */
    public Map<String, PetroneVoiceData> voiceDatas;
    /**
     * Maps a device udid to its nickname; an empty nickname means isFirstConnect has seen the udid
     * but it has not been named yet.
     */
    public Map<String, String> petroneNicknames;

    public SettingController()
    {
        control = new SettingControl();
        speed = new SettingSpeed();
        trim = new SettingTrim();
        color = new SettingColor();

        voiceDatas = new HashMap<String, PetroneVoiceData>();
        petroneNicknames = new HashMap<String, String>();

        // Turns on StrictMode's default thread and VM policies for the whole process, so disk or
        // network work on the main thread gets reported; this runs again each time a controller is
        // constructed.
        StrictMode.enableDefaults();
    }

    /**
     * Reads every setting, falling back to the literal defaults shown when a key is absent. These
     * defaults can differ from the holder classes' init values: a missing speed_flight_updown
     * gives 80, while SettingSpeed.init sets 100.
     */
    public void LoadPreference(Context context, SharedPreferences pref)
    {
        // control
        control.flightControlMode = pref.getInt(context.getString(R.string.control_flight_control_mode), 1);
        control.flightControlMethod = pref.getInt(context.getString(R.string.control_flight_control_method), 1);
        control.flightMode = pref.getInt(context.getString(R.string.control_flight_mode), 1);
        control.driveControlMode = pref.getInt(context.getString(R.string.control_drive_control_mode), 0);
        control.driveControlMethod = pref.getInt(context.getString(R.string.control_drive_control_method), 1);
        control.cameraMode = pref.getInt(context.getString(R.string.control_camera_mode), 2);

        // speed
        speed.flightUpDown = pref.getInt(context.getString(R.string.speed_flight_updown), 80);
        speed.flightFrontRear = pref.getInt(context.getString(R.string.speed_flight_frontrear), 80);
        speed.flightLeftRight = pref.getInt(context.getString(R.string.speed_flight_leftright), 80);
        speed.flightYaw = pref.getInt(context.getString(R.string.speed_flight_yaw), 80);
        speed.driveFrontRear = pref.getInt(context.getString(R.string.speed_drive_frontrear), 80);
        speed.driveLeftRight = pref.getInt(context.getString(R.string.speed_drive_leftright), 80);

        // trim
        trim.flightUpDown = pref.getInt(context.getString(R.string.trim_flight_updown), 0);
        trim.flightFrontRear = pref.getInt(context.getString(R.string.trim_flight_frontrear), 0);
        trim.flightLeftRight = pref.getInt(context.getString(R.string.trim_flight_leftright), 0);
        trim.flightTurn = pref.getInt(context.getString(R.string.trim_flight_turn), 0);
        trim.driveLeftRight = pref.getInt(context.getString(R.string.trim_drive_leftright), 0);

        // color
        color.flightEye.parse(pref.getInt(context.getString(R.string.color_flight_eye), 0xffff0000));    // red
        color.flightArm.parse(pref.getInt(context.getString(R.string.color_flight_arm), 0xffff0000));    // red
        color.driveEye.parse(pref.getInt(context.getString(R.string.color_drive_eye), 0xff0000ff));    // blue
        color.driveArm.parse(pref.getInt(context.getString(R.string.color_drive_arm), 0xff0000ff));    // blue

        // Each voice entry is rebuilt from its stored string, or from "" when it was never saved,
        // and replaces any entry already held under the same key.
        parseVoiceSetting(context.getString(R.string.voice_takeoff), pref.getString(context.getString(R.string.voice_takeoff), ""));
        parseVoiceSetting(context.getString(R.string.voice_landing), pref.getString(context.getString(R.string.voice_landing), ""));
        parseVoiceSetting(context.getString(R.string.voice_stop), pref.getString(context.getString(R.string.voice_stop), ""));
        parseVoiceSetting(context.getString(R.string.voice_hover), pref.getString(context.getString(R.string.voice_hover), ""));
        parseVoiceSetting(context.getString(R.string.voice_up), pref.getString(context.getString(R.string.voice_up), ""));
        parseVoiceSetting(context.getString(R.string.voice_down), pref.getString(context.getString(R.string.voice_down), ""));
        parseVoiceSetting(context.getString(R.string.voice_front), pref.getString(context.getString(R.string.voice_front), ""));
        parseVoiceSetting(context.getString(R.string.voice_back), pref.getString(context.getString(R.string.voice_back), ""));
        parseVoiceSetting(context.getString(R.string.voice_left), pref.getString(context.getString(R.string.voice_left), ""));
        parseVoiceSetting(context.getString(R.string.voice_right), pref.getString(context.getString(R.string.voice_right), ""));
        parseVoiceSetting(context.getString(R.string.voice_turnleft), pref.getString(context.getString(R.string.voice_turnleft), ""));
        parseVoiceSetting(context.getString(R.string.voice_turnright), pref.getString(context.getString(R.string.voice_turnright), ""));

        // The "0" default is what toStringForNickname writes for an empty map; it is not a JSON
        // object, so parsing it throws, the error is logged, and the map stays unchanged.
        parsePetroneNickname(pref.getString(context.getString(R.string.petrone_nickname), "0"));
    }

    /**
     * Merges entries shaped like {"nicknames":[{"udid":..,"nickname":..}]} into petroneNicknames
     * without clearing the map, so a later udid overwrites an earlier one. A malformed element,
     * such as one missing "udid", throws and ends the loop: entries before it stay added and
     * entries after it are skipped.
     */
    public void parsePetroneNickname(String petroneNicknameString)
    {
        if (petroneNicknameString != null)
        {
            try
            {
                JSONObject obj = new JSONObject(petroneNicknameString);
                if (null != obj && !obj.isNull("nicknames"))
                {
                    JSONArray arrayNickname = obj.getJSONArray("nicknames");
                    if (arrayNickname != null)
                    {
                        for (int i = 0; i < arrayNickname.length(); i++)
                        {
                            JSONObject nickname = arrayNickname.getJSONObject(i);
                            if (nickname != null)
                            {
                                String udid = nickname.getString("udid");
                                String name = nickname.getString("nickname");

                                petroneNicknames.put(udid, name);
                            }
                        }
                    }
                }
            }
            catch (JSONException e)
            {
                Log.e("SettingController", "Petrone nickname parse error");
            }
        }
    }

    /**
     * Returns the nickname stored for udid, or "" when udid is null, shorter than 8 characters,
     * unknown, or registered only through isFirstConnect. The scan compares keys with compareTo,
     * which here amounts to equality.
     */
    public String getPetroneNickname(String udid)
    {
        String result = "";
        if (udid != null && udid.length() >= 8)
        {
            for (Map.Entry<String, String> entry : petroneNicknames.entrySet())
            {
                String uid = entry.getKey();
                String nickname = entry.getValue();
                if (uid != null && uid.compareTo(udid) == 0)
                {
                    result = nickname;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Silently ignores a null or under-8-character udid and a null or empty nickname; otherwise
     * the new name replaces any old one.
     */
    public void setPetroneNickname(String udid, String nickname)
    {
        if (udid != null && udid.length() >= 8 && nickname != null && nickname.length() >= 1)
        {
            petroneNicknames.remove(udid);
            petroneNicknames.put(udid, nickname);
        }
    }

    /**
     * Has a side effect: an unseen udid is registered with an empty nickname, so the first call
     * for it returns true and every later call returns false. Unlike the nickname getter and
     * setter, it applies no length check.
     */
    public boolean isFirstConnect(String udid)
    {
        boolean result = true;

        if (petroneNicknames.containsKey(udid))
        {
            result = false;
        }
        else
        {
            petroneNicknames.put(udid, "");
        }


        return result;
    }

    /**
     * Serializes petroneNicknames by hand into the layout parsePetroneNickname reads, escaping
     * both strings with JSONObject.quote. With two entries the result is {"nicknames":[ {..},{..}
     * ]} plus line breaks and tabs; a comma goes between elements whenever the running count is
     * still below the map size.
     */
    public String toStringForNickname()
    {
        StringBuffer sBuffer = new StringBuffer();
        if (petroneNicknames != null && petroneNicknames.size() >= 1)
        {
            sBuffer.append("{\n");
            sBuffer.append("\t\"nicknames\":\n");
            sBuffer.append("\t\t[ ");
            int count = 0;
            for (Map.Entry<String, String> entry : petroneNicknames.entrySet())
            {
                String uid = entry.getKey();
                String nickname = entry.getValue();

                if (uid != null && nickname != null)
                {
                    sBuffer.append("\n\t\t\t{\"udid\":");
                    sBuffer.append(JSONObject.quote(uid));
                    sBuffer.append(",\"nickname\":");
                    sBuffer.append(JSONObject.quote(nickname));
                    sBuffer.append("}");
                }

                count++;
                if (count < petroneNicknames.size())
                {
                    sBuffer.append(",");
                }
            }
            sBuffer.append("\n\t\t]\n");
            sBuffer.append("}");
        }
        else
        {
            // An empty map is written as "0", matching LoadPreference's default.
            sBuffer.append("0");
        }

        return sBuffer.toString();
    }

    /**
     * Copies keyValue into keyString so that a lookup by the map key and a lookup by keyString
     * find the same entry.
     */
    public void parseVoiceSetting(String keyValue, String savedValue)
    {
        PetroneVoiceData newVoice = new PetroneVoiceData(savedValue);
        newVoice.keyString = keyValue;
        voiceDatas.put(keyValue, newVoice);
    }

    /**
     * Calls resetData on every non-null voice entry; the entries themselves stay in the map.
     */
    public void resetRecognizedData()
    {
        for (Map.Entry<String, PetroneVoiceData> entry : voiceDatas.entrySet())
        {
            PetroneVoiceData value = entry.getValue();

            if (value != null)
                value.resetData();
        }
    }

    /**
     * True only when every non-null entry reports a countOfSaved of at least 3; an empty map gives
     * true. For example, twelve entries with eleven at 3 and one at 2 give false.
     */
    public boolean isRecognizeComplete()
    {
        boolean result = true;

        for (Map.Entry<String, PetroneVoiceData> entry : voiceDatas.entrySet())
        {
            String key = entry.getKey();
            PetroneVoiceData value = entry.getValue();

            if (value != null && value.countOfSaved() < 3)
            {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Matches on the map key and returns that entry's countOfSaved, or 0 when nothing matches.
     * keyString must be non-null, because String.compareTo throws on a null argument.
     */
    public int countRecognizeVoice(String keyString)
    {
        int result = 0;

        for (Map.Entry<String, PetroneVoiceData> entry : voiceDatas.entrySet())
        {
            String key = entry.getKey();
            PetroneVoiceData value = entry.getValue();

            if (key != null && value != null && key.compareTo(keyString) == 0)
            {
                result = value.countOfSaved();
                break;
            }
        }

        return result;
    }

    /**
     * Adds registValue to the entry whose keyString equals keyString and, if addRecognitionValue
     * accepts it, returns that entry's new countOfSaved. The result is 0 both when the value was
     * rejected and when no entry matches, so a caller cannot tell these cases apart.
     */
    public int onRecognizeVoice(String keyString, String registValue)
    {
        int result = 0;

        for (Map.Entry<String, PetroneVoiceData> entry : voiceDatas.entrySet())
        {
            String key = entry.getKey();
            PetroneVoiceData value = entry.getValue();

            if (value != null && value.keyString.compareTo(keyString) == 0)
            {
                boolean check_result = value.addRecognitionValue(registValue);
                if (check_result == true)
                    result = value.countOfSaved();
                break;
            }
        }

        return result;
    }

    /**
     * Returns the keyString of the first entry whose isExistResult accepts voiceString, or "" if
     * none does. HashMap iteration order is unspecified, so when several entries accept the same
     * string, which one wins is not defined.
     */
    public String getKeyStringFromVoice(String voiceString)
    {
        String result = "";

        if (voiceString != null )
        {
            for (Map.Entry<String, PetroneVoiceData> entry : voiceDatas.entrySet())
            {
                String key = entry.getKey();
                PetroneVoiceData value = entry.getValue();

                if (value != null && value.isExistResult(voiceString))
                {
                    result = value.keyString;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Reports whether any entry other than candidate_key already accepts voiceString; the
     * candidate's own entry is skipped, so it is checked only against every other command.
     */
    public boolean isExistVoiceString(String candidate_key, String voiceString)
    {
        boolean result = false;

        if (voiceString != null)
        {
            for (Map.Entry<String, PetroneVoiceData> entry : voiceDatas.entrySet())
            {
                String key = entry.getKey();
                PetroneVoiceData value = entry.getValue();

                if (value != null && value.keyString.compareTo(candidate_key) != 0 && value.isExistResult(voiceString))
                {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Returns the matching entry's toString, which SavePreference stores and LoadPreference later
     * passes back to the PetroneVoiceData constructor; returns "" when no entry matches.
     */
    public String getVoiceString(String keyString)
    {
        String result = "";

        if (keyString != null)
        {
            for (Map.Entry<String, PetroneVoiceData> entry : voiceDatas.entrySet())
            {
                String key = entry.getKey();
                PetroneVoiceData value = entry.getValue();

                if (value != null && value.keyString.compareTo(keyString) == 0)
                {
                    result = value.toString();
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Writes every setting under the same keys LoadPreference reads. commit writes synchronously,
     * and its success flag is not checked.
     */
    public void SavePreference(Context context, SharedPreferences pref)
    {
        SharedPreferences.Editor editor = pref.edit();
        // control
        editor.putInt(context.getString(R.string.control_flight_control_mode), control.flightControlMode);
        editor.putInt(context.getString(R.string.control_flight_control_method), control.flightControlMethod);
        editor.putInt(context.getString(R.string.control_flight_mode), control.flightMode);
        editor.putInt(context.getString(R.string.control_drive_control_mode), control.driveControlMode);
        editor.putInt(context.getString(R.string.control_drive_control_method), control.driveControlMethod);
        editor.putInt(context.getString(R.string.control_camera_mode), control.cameraMode);

        // speed
        editor.putInt(context.getString(R.string.speed_flight_updown), speed.flightUpDown);
        editor.putInt(context.getString(R.string.speed_flight_frontrear), speed.flightFrontRear);
        editor.putInt(context.getString(R.string.speed_flight_leftright), speed.flightLeftRight);
        editor.putInt(context.getString(R.string.speed_flight_yaw), speed.flightYaw);
        editor.putInt(context.getString(R.string.speed_drive_frontrear), speed.driveFrontRear);
        editor.putInt(context.getString(R.string.speed_drive_leftright), speed.driveLeftRight);

        // trim
        editor.putInt(context.getString(R.string.trim_flight_updown), trim.flightUpDown);
        editor.putInt(context.getString(R.string.trim_flight_frontrear), trim.flightFrontRear);
        editor.putInt(context.getString(R.string.trim_flight_leftright), trim.flightLeftRight);
        editor.putInt(context.getString(R.string.trim_flight_turn), trim.flightTurn);
        editor.putInt(context.getString(R.string.trim_drive_leftright), trim.driveLeftRight);

        // color
        editor.putInt(context.getString(R.string.color_flight_eye), color.flightEye.toInt());
        editor.putInt(context.getString(R.string.color_flight_arm), color.flightArm.toInt());
        editor.putInt(context.getString(R.string.color_drive_eye), color.driveEye.toInt());
        editor.putInt(context.getString(R.string.color_drive_arm), color.driveArm.toInt());

        editor.putString(context.getString(R.string.voice_takeoff), getVoiceString(context.getString(R.string.voice_takeoff)));
        editor.putString(context.getString(R.string.voice_landing), getVoiceString(context.getString(R.string.voice_landing)));
        editor.putString(context.getString(R.string.voice_stop), getVoiceString(context.getString(R.string.voice_stop)));
        editor.putString(context.getString(R.string.voice_hover), getVoiceString(context.getString(R.string.voice_hover)));
        editor.putString(context.getString(R.string.voice_up), getVoiceString(context.getString(R.string.voice_up)));
        editor.putString(context.getString(R.string.voice_down), getVoiceString(context.getString(R.string.voice_down)));
        editor.putString(context.getString(R.string.voice_front), getVoiceString(context.getString(R.string.voice_front)));
        editor.putString(context.getString(R.string.voice_back), getVoiceString(context.getString(R.string.voice_back)));
        editor.putString(context.getString(R.string.voice_left), getVoiceString(context.getString(R.string.voice_left)));
        editor.putString(context.getString(R.string.voice_right), getVoiceString(context.getString(R.string.voice_right)));
        editor.putString(context.getString(R.string.voice_turnleft), getVoiceString(context.getString(R.string.voice_turnleft)));
        editor.putString(context.getString(R.string.voice_turnright), getVoiceString(context.getString(R.string.voice_turnright)));


        editor.putString(context.getString(R.string.petrone_nickname), toStringForNickname());

        editor.commit();
    }

    /**
     * This and the update methods below change only the in-memory setting; SavePreference must run
     * for a change to outlast the process.
     */
    @Override
    public void updateFlightControlMode(int mode)
    {
        control.flightControlMode = mode;
    }

    @Override
    public void updateFlightControlMethod(int method)
    {
        control.flightControlMethod = method;
    }

    @Override
    public void updateFlightMode(int mode)
    {
        control.flightMode = mode;
    }

    @Override
    public void updateDriveControlMode(int mode)
    {
        control.driveControlMode = mode;
    }

    @Override
    public void updateDriveControlMethod(int method)
    {
        control.driveControlMethod = method;
    }

    @Override
    public void updateCameraControlMode(int mode)
    {
        control.cameraMode = mode;
    }

    @Override
    public void updateFlightSpeedUpDown(int value)
    {
        speed.flightUpDown = value;
    }
    @Override
    public void updateFlightSpeedFrontRear(int value)
    {
        speed.flightFrontRear = value;
    }
    @Override
    public void updateFlightSpeedLeftRight(int value)
    {
        speed.flightLeftRight = value;
    }
    @Override
    public void updateFlightSpeedYaw(int value)
    {
        speed.flightYaw = value;
    }
    @Override
    public void updateDriveSpeedFrontRear(int value)
    {
        speed.driveFrontRear = value;
    }
    @Override
    public void updateDriveSpeedLeftRight(int value)
    {
        speed.driveLeftRight = value;
    }

    @Override
    public void updateFlightTrimUpDown(int value)
    {
        trim.flightUpDown = value;
    }
    @Override
    public void updateFlightTrimFrontRear(int value)
    {
        trim.flightFrontRear = value;
    }
    @Override
    public void updateFlightTrimLeftRight(int value)
    {
        trim.flightLeftRight = value;
    }
    @Override
    public void updateFlightTrimTurn(int value)
    {
        trim.flightTurn = value;
    }
    @Override
    public void updateDriveTrimLeftRight(int value)
    {
        trim.driveLeftRight = value;
    }

    /**
     * Color updates go through parse, the same path LoadPreference uses for stored ints, so colors
     * set here and colors loaded from preferences are held the same way.
     */
    @Override
    public void updateFlightEye(int value)
    {
        color.flightEye.parse(value);
    }

    @Override
    public void updateFlightArm(int value)
    {
        color.flightArm.parse(value);
    }

    @Override
    public void updateDriveEye(int value)
    {
        color.driveEye.parse(value);
    }

    @Override
    public void updateDriveArm(int value)
    {
        color.driveArm.parse(value);
    }
}
