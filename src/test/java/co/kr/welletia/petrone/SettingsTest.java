/*
 * Tests the setting pages over a WiFi link opened with link(). Each test reaches a page through
 * the quick menu with openSettings, moves bars with seek and reads them back with value and text.
 * It then checks what reached the drone through drone() and what was written to the
 * "petrone_setting" preferences. Applied values must survive a new login screen, Default and
 * Cancel must affect only the page, and views built in code must construct, load and draw. The
 * @After hook disconnects, so each test starts unlinked.
 */
package co.kr.welletia.petrone;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import co.kr.welletia.common.controller.DroneController;
import co.kr.welletia.common.controller.SettingController;
import co.kr.welletia.common.view.PetroneSimpleTrim;
import co.kr.welletia.common.view.ProgressTrim;
import co.kr.welletia.common.view.ProgressTrimVertical;
import co.kr.welletia.common.view.SeekbarCenter;
import co.kr.welletia.common.view.SeekbarCenterVertical;
import co.kr.welletia.common.view.SeekbarSetting;
import co.kr.welletia.common.view.SeekbarTrim;
import co.kr.welletia.common.view.ViewPanelRGB;
import co.kr.welletia.common.view.ViewPetroneBattleMemberList;
import co.kr.welletia.common.view.ViewPetroneColor;
import co.kr.welletia.common.view.ViewPetroneControl;
import co.kr.welletia.common.view.ViewPetroneDirection;
import co.kr.welletia.common.view.ViewPetroneSpeed;
import co.kr.welletia.common.view.ViewPetroneTop;
import co.kr.welletia.common.view.ViewPetroneTrim;
import co.kr.welletia.common.view.ViewVoiceRegist;

import static co.kr.welletia.petrone.MainScreen.*;
import static co.kr.welletia.petrone.WifiDrone.*;
import static org.junit.Assert.assertEquals;

/** The setting pages from the quick menu: Apply sends to the drone and saves, Default, Cancel, gyro reset. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-hdpi")
public class SettingsTest {

    @After
    public void unlink() {
        DroneController.getInstance().onDisconnect();
    }

    private static void openSettings(MainActivity main, int page) throws InterruptedException {
        // The menu, then settings, then the page's own button; each tap lets 300 ms pass.
        tap(main, R.id.btn_open);
        tap(main, R.id.btn_setting);
        tap(main, page);
    }

    private static String colour(MainActivity main) {
        // The result reads like "255 0 255", the form the assertions compare.
        return text(main, R.id.txtColorRed) + " " + text(main, R.id.txtColorGreen) + " " + text(main, R.id.txtColorBlue);
    }

    @Test
    public void applySendsToTheDroneAndSavesForTheNextStart() throws Exception {
        flash(2, 2);
        MainActivity main = link(R.id.button_pairing_fpv_flight);
        // The counter is read before any change, so the check below counts only this test's gyro
        // reset.
        int resets = drone().getInt("gyroResets");

        openSettings(main, R.id.quick_setting_speed);
        seek(main, R.id.seek_speed_flight_updown, 50);
        tap(main, R.id.setting_button_trim);
        // The trim bar set to 60 is expected to reach the drone and the preferences as 20, the
        // fourth of the five trim values.
        seek(main, R.id.seek_trim_flight_updown, 60);
        tap(main, R.id.setting_button_color);
        tap(main, R.id.settingcl_button_arm);
        seek(main, R.id.seekBarBlue, 255);
        // The gyro reset is tapped before Apply, and Apply is expected to send it exactly once.
        tap(main, R.id.setting_button_resetgyro);
        tap(main, R.id.setting_button_apply);
        // The page has closed once its Apply button is no longer shown.
        until(() -> view(main, R.id.setting_button_apply) == null);

        JSONObject drone = drone();
        assertEquals(resets + 1, drone.getInt("gyroResets"));
        assertEquals("[0,0,0,20,0]", drone.getJSONArray("trim").toString());
        // Blue moves to 255 while red stays at 255, so the arm LEDs read [255,0,255].
        assertEquals("[255,0,255]", drone.getJSONObject("led").getJSONArray("arm").toString());
        SharedPreferences saved = main.getSharedPreferences("petrone_setting", Context.MODE_PRIVATE);
        assertEquals(50, saved.getInt(main.getString(R.string.speed_flight_updown), 0));
        assertEquals(20, saved.getInt(main.getString(R.string.trim_flight_updown), 0));

        // The next start loads the saved settings on the login screen.
        Robolectric.buildActivity(login.class).setup();
        // The page opens again, now filled from the saved preferences.
        openSettings(main, R.id.quick_setting_speed);
        assertEquals("50", value(main, R.id.seek_speed_flight_updown));
        tap(main, R.id.setting_button_color);
        // The colour page opens on the eye, which kept 255 0 0, while the arm kept 255 0 255.
        assertEquals("255 0 0", colour(main));
        tap(main, R.id.settingcl_button_arm);
        assertEquals("255 0 255", colour(main));
    }

    @Test
    public void defaultResetsThePageAndCancelRestoresIt() throws Exception {
        MainActivity main = link(R.id.button_pairing_fpv_flight);
        // The yaw in use before the test, which Cancel must bring back.
        int turn = SettingController.getInstance().getSpeed().flightYaw;
        openSettings(main, R.id.quick_setting_speed);
        // The bar is moved to a value other than the current one, so the page holds a change
        // before Default: 30, or 31 when the yaw is already 30.
        seek(main, R.id.seek_speed_flight_yaw, turn == 30 ? 31 : 30);
        tap(main, R.id.setting_button_default);
        // The defaults are expected as 100 for up/down and 80 for yaw.
        assertEquals("100", value(main, R.id.seek_speed_flight_updown));
        assertEquals("80", value(main, R.id.seek_speed_flight_yaw));

        seek(main, R.id.seek_speed_flight_yaw, 40);
        tap(main, R.id.setting_button_cancel);
        until(() -> view(main, R.id.setting_button_cancel) == null);
        openSettings(main, R.id.quick_setting_speed);
        // Cancel drops both the 40 and the defaults, so yaw reads its starting value again.
        assertEquals(Integer.toString(turn), value(main, R.id.seek_speed_flight_yaw));

        tap(main, R.id.setting_button_color);
        tap(main, R.id.settingcl_button_arm);
        tap(main, R.id.setting_button_default);                         // the page is back on the flight eye
        seek(main, R.id.seekBarRed, 10);
        // Moving red reaches the drone before Apply: the eye's red becomes 10 while the arm's red
        // differs.
        SoloTest.until("red 10 on the eye, not the arm", () -> drone().getJSONObject("led").getJSONArray("eye").getInt(0) == 10
                && drone().getJSONObject("led").getJSONArray("arm").getInt(0) != 10);
        // touch does not wait, so the second Cancel is queued before the first close has run. run
        // then lets both play out, and the test passes as long as neither throws.
        touch(view(main, R.id.setting_button_cancel));                  // Cancel twice: two closes are queued
        tap(main, R.id.setting_button_cancel);
        run(500);
    }

    /** The bars, trims, colour panel, direction arrows, setting pages, top menu, voice list and member list built in code (context only, or with a style) work as the layouts' do. */
    @Test
    public void viewsBuiltInCode() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 40, Bitmap.Config.ARGB_8888));
        // Each bar is built both ways, with the context alone and with null attributes and style
        // 0, then drawn on a 200×40 bitmap.
        for (View bar : new View[] {new SeekbarCenter(context), new SeekbarCenter(context, null, 0),
                new SeekbarCenterVertical(context), new SeekbarCenterVertical(context, null, 0)})
            bar.draw(canvas);
        new SeekbarSetting(context).setProgress(5);
        new SeekbarTrim(context).setProgressValue(60);
        new ViewPanelRGB(context).setRGB(1, 2, 3);
        new ProgressTrim(context).setProgressValue(10);
        new ProgressTrimVertical(context).setProgressValue(10);
        new ViewPetroneDirection(context).onStartAnimation(false);
        new ViewPetroneControl(context).onLoadSettings();
        new ViewPetroneSpeed(context).onLoadSettings();
        new ViewPetroneTrim(context).onLoadSettings();
        new ViewPetroneColor(context).onLoadSettings();
        new ViewPetroneTop(context).UpdatePetroneBattery(50);
        new PetroneSimpleTrim(context).refreshTrim();
        new ViewVoiceRegist(context).onReload();
        // Built in code, the member list is expected to hold exactly one child.
        assertEquals(1, new ViewPetroneBattleMemberList(context).getChildCount());
        // Work the views posted to the main looper runs here, so anything it throws fails this
        // test.
        run(200);
    }
}
