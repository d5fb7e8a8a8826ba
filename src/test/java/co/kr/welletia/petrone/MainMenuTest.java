/*
 * Tests permission requests, the main menu's checks and the quick menu on a landscape 640 by 360
 * dp screen. Most tests build a MainScreen, tap buttons by id, answer the last permission request
 * with answer, and look for a question or alert with shows. The alerts helper taps one button,
 * expects one message and dismisses it with OK, so consecutive checks start from a screen with no
 * alert open. The order of the calls in menuAlertsWithoutDrone follows the order in which the menu
 * checks its conditions.
 */
package co.kr.welletia.petrone;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import co.kr.welletia.common.controller.DroneStatus;
import co.kr.welletia.common.view.ViewPetroneBLEDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.security.Permission;
import java.util.Arrays;

import static co.kr.welletia.petrone.MainScreen.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Permissions, the main menu's checks, the quick menu's sign in, log out and quit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-hdpi")
public class MainMenuTest {

    /** Pairing asks for its permissions; a refusal shows the question, whose OK asks again; allowed, it opens. */
    @Test
    public void refusedPermissionIsAskedAgain() throws Exception {
        MainScreen main = new MainScreen();
        main.tap(R.id.button_main_ble);
        // The request object is kept, so a later request can be told apart by identity.
        ShadowActivity.PermissionsRequest asked = shadowOf(main.activity).getLastRequestedPermission();
        // answer(false) refuses and returns the permissions that were asked for, which must be
        // exactly the BLE group.
        assertArrayEquals(main.activity.perms_ble, main.answer(false));
        assertTrue(main.shows(R.string.permission_bluetooth));

        main.tap(R.id.button_question_ok);
        // A different request object proves that OK asked again.
        assertNotSame(asked, shadowOf(main.activity).getLastRequestedPermission());
        main.answer(true);
        // The question is dismissed before the second tap, so the pairing view can open.
        main.tap(R.id.button_question_cancel);
        main.tap(R.id.button_main_ble);
        assertNotNull(main.shown(ViewPetroneBLEDevice.class));
    }

    /** The sign-in screen asks for the app's permissions; refused with "don't ask again", it asks no more. */
    @Test
    public void signInScreenTakesRefusalForGood() {
        // Host.setUp is called directly because the login activity is built without MainScreen.
        Host.setUp();
        login screen = Robolectric.buildActivity(login.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        int[] refused = new int[asked.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, refused);
        // After a full refusal, the last request is still the same object, so none was made.
        assertSame(asked, shadowOf(screen).getLastRequestedPermission());
    }

    /** Each feature asks for its own group, and its refusal asks its own question. */
    @Test
    public void eachFeatureAsksForItsOwnPermissions() throws Exception {
        MainScreen main = new MainScreen();
        main.tap(R.id.button_main_fpv);
        assertArrayEquals(main.activity.perms_fpv, main.answer(false));
        assertTrue(main.shows(R.string.permission_fpv_and_save));
        main.tap(R.id.button_question_cancel);
        // BLE is granted up front, so its button opens the pairing view instead of asking, and
        // that view is closed again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(main.activity.perms_ble);
        main.tap(R.id.button_main_ble);
        main.tap(R.id.btn_close);

        main.tap(R.id.button_main_special);
        main.tap(R.id.button_main_voice);
        assertArrayEquals(main.activity.perms_voice, main.answer(false));
        assertTrue(main.shows(R.string.permission_voice));
        main.tap(R.id.button_question_cancel);
        main.tap(R.id.button_main_follow);
        assertArrayEquals(main.activity.perms_follow, main.answer(false));
        assertTrue(main.shows(R.string.permission_camera));
    }

    /** With no drone each menu button alerts what is missing, in the order the menu checks it; a release left of it does not. */
    @Test
    public void menuAlertsWithoutDrone() throws Exception {
        MainScreen main = new MainScreen();
        // Every permission is granted, so only the missing-drone checks can alert.
        MainScreen.allowAll();
        main.tap(R.id.button_main_ble);
        main.tap(R.id.btn_close);
        // A drag that starts on Solo and is released left of it; after 300 ms no connect alert may
        // be showing.
        WifiFlight.drag(main.activity.findViewById(R.id.button_main_solo), 0.5f, 0.5f, -0.5f, 0.5f);
        run(300);
        assertFalse(main.shows(R.string.messageConnect));
        alerts(main, R.id.button_main_solo, R.string.messageConnect);
        main.tap(R.id.button_main_special);
        alerts(main, R.id.button_main_pattern, R.string.messageConnect);
        alerts(main, R.id.button_main_voice, R.string.messageConnect);
        alerts(main, R.id.button_main_follow, R.string.messageConnect);
        // VR alerts about FPV mode, not about the connection, even with no drone linked.
        alerts(main, R.id.button_main_vr, R.string.messageFPVMode);
        main.tap(R.id.button_main_back);
        main.tap(R.id.button_main_battle);
        alerts(main, R.id.button_main_offline, R.string.messageConnect);
        // Without a login ID the online button alerts sign-in first; once one is set it alerts
        // about the missing connection.
        alerts(main, R.id.button_main_online, R.string.messageSignin);
        DroneStatus.getInstance().loginID = "pilot@example.org";
        alerts(main, R.id.button_main_online, R.string.messageConnect);
    }

    /** Connected in drive mode, flight play alerts; in flight mode the play screens open. */
    @Test
    public void menuChecksTheModeWhenConnected() throws Exception {
        MainScreen main = new MainScreen();
        main.pair("PETRONE_M1");
        main.tap(R.id.button_pairing_ble_drive);
        // run(500) lets the pairing in drive mode settle before the menu's checks are tried.
        run(500);
        main.tap(R.id.button_main_special);
        alerts(main, R.id.button_main_pattern, R.string.messageFlightMode);
        main.tap(R.id.button_main_back);
        main.tap(R.id.button_main_battle);
        alerts(main, R.id.button_main_offline, R.string.messageFlightMode);
        DroneStatus.getInstance().loginID = "pilot@example.org";
        alerts(main, R.id.button_main_online, R.string.messageFlightMode);
        // The battle pane is closed so that the top bar's type button can be reached.
        main.tap(R.id.button_main_battle_close);

        main.tap(R.id.button_top_type);
        main.tap(R.id.button_pairing_ble_flight);
        run(500);
        main.tap(R.id.button_main_solo);
        // Once switched to flight mode, Solo opens with no alert.
        main.opened(SoloActivity.class);
    }

    private static void alerts(MainScreen main, int button, int message) throws Exception {
        main.tap(button);
        // The message string is passed as the assertion text, so a failure names the alert that
        // was expected.
        assertTrue(main.activity.getString(message), main.shows(message));
        main.tap(R.id.button_alert_ok);
    }

    /** The quick menu's sign in and log out open the login screen; log out forgets the saved account. */
    @Test
    public void quickMenuSignInAndLogOut() throws Exception {
        MainScreen main = new MainScreen();
        main.tap(R.id.btn_open);
        main.tap(R.id.btn_sign_in);
        main.opened(login.class);
        // Opening the login screen finishes the main one.
        assertTrue(main.activity.isFinishing());

        main = new MainScreen("pilot@example.org");
        SharedPreferences saved = main.activity.getSharedPreferences("petrone_login", 0);
        // commit writes the values at once, before log out reads them.
        saved.edit().putString("login_email", "pilot@example.org").putString("login_password", "secret1").commit();
        main.tap(R.id.btn_open);
        main.tap(R.id.btn_log_out);
        main.opened(login.class);
        // Log out stores empty strings; the keys remain, so the null default is never returned.
        assertEquals("", saved.getString("login_email", null));
        assertEquals("", saved.getString("login_password", null));
    }

    /** Quit finishes the screens and ends the app's process. */
    @Test
    public void quickMenuQuitEndsTheApp() throws Exception {
        MainScreen main = new MainScreen();
        main.tap(R.id.btn_open);
        // The security manager turns System.exit into an exception carrying the status, so the JVM
        // keeps running. Its empty checkPermission lets every other check pass, including the
        // later removal of the manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            main.tap(R.id.btn_quit);
            fail("the app did not end its process");
        } catch (SecurityException e) {
            // The exit must carry status 0.
            assertEquals("exit 0", e.getMessage());
        } finally {
            // The manager is removed even if the assertions fail, so later tests can exit
            // normally.
            System.setSecurityManager(null);
        }
        assertTrue(main.activity.isFinishing());
    }
}
