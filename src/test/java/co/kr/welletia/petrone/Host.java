/*
 * Holds the static setup that the test runner and the tests share. setUp runs per test: it detects
 * a new Robolectric application by comparing it to the one seen last, clears the app's singletons
 * by reflection when it changes, then enables Bluetooth LE, binds the BLE service, adds sensors
 * and registers a media provider that accepts file paths. signInAs and answerSignIn supply the
 * account and the sign-in results. playVideos advances started VideoViews by elapsed time and
 * fires their completion once MEDIA_MS has been reached.
 */
package co.kr.welletia.petrone;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import co.kr.welletia.common.controller.BattleItemManager;
import co.kr.welletia.common.controller.DroneController;
import co.kr.welletia.common.controller.DroneStatus;
import co.kr.welletia.common.controller.GamepadController;
import co.kr.welletia.common.controller.NetworkManager;
import co.kr.welletia.common.controller.PetroneBattleController;
import co.kr.welletia.common.controller.PetroneBleManager;
import co.kr.welletia.common.controller.PetroneBleService;
import co.kr.welletia.common.controller.PetroneSoundManager;
import co.kr.welletia.common.controller.SettingController;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.WeakHashMap;

import static org.robolectric.Shadows.shadowOf;

/** What the Android host does that Robolectric leaves to the caller: shared by the start runner and the tests. */
public final class Host {

    /** Length the host gives every video and sound (the intro placeholder is one second long). */
    static final int MEDIA_MS = 1000;

    /**
     * Milliseconds played so far for each started VideoView; the keys are weak, so views of
     * discarded screens drop out of the map.
     */
    private static final WeakHashMap<VideoView, Long> playing = new WeakHashMap<>();
    /** The application of the app process set up last (Robolectric makes one for each test). */
    private static Application process;

    /**
     * Holds only static helpers and is never instantiated.
     */
    private Host() {
    }

    /**
     * Every raw sound and video of the app can be opened, as on a device; a new application starts as a new
     * process (no singletons, no drone links of an earlier one); Bluetooth (LE) is on and the app's BLE service can be
     * bound; the phone has tilt sensors.
     */
    public static void setUp() {
        // Every media source reports a duration of MEDIA_MS and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_MS, 0));
        Application app = RuntimeEnvironment.getApplication();
        // On the first call process is still null, so newProcess also runs then; process is
        // updated only after the comparison.
        if (app != process) newProcess();
        process = app;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        PetroneBleService ble = Robolectric.setupService(PetroneBleService.class);
        // Binding to PetroneBleService yields the binder that the Robolectric-built service
        // returns from onBind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PetroneBleService.class), ble.onBind(null));
        Plugs.sensors();
        // Registered under the "media" authority, which the platform MediaStore URIs use, so
        // inserts such as the photo row reach this provider.
        ShadowContentResolver.registerProviderInternal("media", new MediaStore());
    }

    /** VideoController stays: the native video decoder it drives keeps its state for the whole JVM. */
    private static void newProcess() {
        try {
            // The old NetworkManager instance is read reflectively before the fields are cleared,
            // so its connection can be stopped and does not run on into the next process.
            Field wifi = NetworkManager.class.getDeclaredField("mInstance");
            wifi.setAccessible(true);
            if (wifi.get(null) != null) ((NetworkManager) wifi.get(null)).stopConnect();
            BleDrone.closeAll();
            for (Class<?> c : new Class<?>[] {BattleItemManager.class, DroneController.class, DroneStatus.class,
                    GamepadController.class, NetworkManager.class, PetroneBattleController.class, PetroneBleManager.class,
                    PetroneSoundManager.class, SettingController.class})
                for (Field f : c.getDeclaredFields())
                    if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
        } catch (ReflectiveOperationException e) {
            // Reflection failures become unchecked, so setUp needs no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The phone's media store as the Android versions the app was written for keep it: a new row may name its
     * file (_data), which Robolectric's own media provider refuses. The rows themselves are what Robolectric's
     * content resolver records (getInsertStatements); this store only numbers them.
     */
    static final class MediaStore extends ContentProvider {
        /**
         * The count of rows inserted so far; the first insert gets id 1.
         */
        private long rows;

        @Override public boolean onCreate() { return true; }
        /**
         * Only numbers the new row; query returns null, and update and delete change nothing.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, ++rows); }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    /**
     * The phone's Google or Facebook account from now on (sign-in stand-ins); a null e-mail: none. The Google ID
     * token carries the e-mail in its middle part, as a JWT does.
     */
    public static void signInAs(String service, String email) {
        Base64.Encoder jwt = Base64.getUrlEncoder().withoutPadding();
        // The token is a base64url header, a dot, a base64url body holding the e-mail, and a
        // trailing dot with an empty third part. With a null e-mail both the token and the account
        // are null.
        String token = email == null ? null : jwt.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + jwt.encodeToString(("{\"email\":\"" + email + "\"}").getBytes(StandardCharsets.UTF_8)) + ".";
        // Any service name other than "google" takes the Facebook branch. The Google name is the
        // part before the "@"; the Facebook id is "fb" followed by the absolute hash of the
        // e-mail.
        if (service.equals("google")) GoogleSignInAccount.setSignedInAccount(email, email == null ? null : email.split("@")[0], token);
        else LoginManager.setAccount(email, email == null ? null : "fb" + Math.abs(email.hashCode()), token);
    }

    /** When started is the Google or Facebook sign-in screen, it answers the activity at once: the account, or cancelled. */
    public static boolean answerSignIn(Activity activity, Intent started) {
        // Returns false for any other intent, so the caller can go on handling it.
        if (!GoogleSignInApi.ACTION_SIGN_IN.equals(started.getAction()) && !LoginManager.ACTION_LOGIN.equals(started.getAction())) return false;
        // An intent with extras is answered RESULT_OK and one without is answered RESULT_CANCELED;
        // the started intent itself goes back as the result data.
        shadowOf(activity).receiveResult(started, started.getExtras() != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, started);
        return true;
    }

    /** Advances each started VideoView under root by ms and tells its listener when it has played to the end. */
    public static void playVideos(View root, long ms) {
        if (root instanceof VideoView) {
            VideoView video = (VideoView) root;
            ShadowVideoView shadow = shadowOf(video);
            if (shadow.getCurrentVideoState() == ShadowVideoView.START) {
                // The first pass only records 0, so completion takes MEDIA_MS of later passes.
                // With ms 500, a view reads 0, then 500, then 1000, and completes on the third
                // pass.
                long played = playing.containsKey(video) ? playing.get(video) + ms : 0;
                playing.put(video, played);
                if (played >= MEDIA_MS && shadow.getOnCompletionListener() != null) {
                    // Playback is stopped before the listener is called, so the view leaves START
                    // and is not completed again; the listener receives a null player.
                    video.stopPlayback();
                    shadow.getOnCompletionListener().onCompletion(null);
                }
            }
        } else if (root instanceof ViewGroup) {
            // Walks the whole view tree depth first, so videos nested anywhere under root are
            // advanced.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) playVideos(((ViewGroup) root).getChildAt(i), ms);
        }
    }
}
