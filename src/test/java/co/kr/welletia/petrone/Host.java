package co.kr.welletia.petrone;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.WeakHashMap;

import static org.robolectric.Shadows.shadowOf;

/** What the Android host does that Robolectric leaves to the caller: shared by the start runner and the tests. */
public final class Host {

    /** Length the host gives every video and sound (the intro placeholder is one second long). */
    static final int MEDIA_MS = 1000;

    private static final WeakHashMap<VideoView, Long> playing = new WeakHashMap<>();

    private Host() {
    }

    /** Every raw sound and video of the app can be opened, as on a device; Bluetooth is on; it has tilt sensors. */
    public static void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_MS, 0));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Plugs.sensors();
    }

    /**
     * The phone's Google or Facebook account from now on (sign-in stand-ins); a null e-mail: none. The Google ID
     * token carries the e-mail in its middle part, as a JWT does.
     */
    public static void signInAs(String service, String email) {
        Base64.Encoder jwt = Base64.getUrlEncoder().withoutPadding();
        String token = email == null ? null : jwt.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + jwt.encodeToString(("{\"email\":\"" + email + "\"}").getBytes(StandardCharsets.UTF_8)) + ".";
        if (service.equals("google")) GoogleSignInAccount.setSignedInAccount(email, email == null ? null : email.split("@")[0], token);
        else LoginManager.setAccount(email, email == null ? null : "fb" + Math.abs(email.hashCode()), token);
    }

    /** When started is the Google or Facebook sign-in screen, it answers the activity at once: the account, or cancelled. */
    public static boolean answerSignIn(Activity activity, Intent started) {
        if (!GoogleSignInApi.ACTION_SIGN_IN.equals(started.getAction()) && !LoginManager.ACTION_LOGIN.equals(started.getAction())) return false;
        shadowOf(activity).receiveResult(started, started.getExtras() != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, started);
        return true;
    }

    /** Advances each started VideoView under root by ms and tells its listener when it has played to the end. */
    public static void playVideos(View root, long ms) {
        if (root instanceof VideoView) {
            VideoView video = (VideoView) root;
            ShadowVideoView shadow = shadowOf(video);
            if (shadow.getCurrentVideoState() == ShadowVideoView.START) {
                long played = playing.containsKey(video) ? playing.get(video) + ms : 0;
                playing.put(video, played);
                if (played >= MEDIA_MS && shadow.getOnCompletionListener() != null) {
                    video.stopPlayback();
                    shadow.getOnCompletionListener().onCompletion(null);
                }
            }
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) playVideos(((ViewGroup) root).getChildAt(i), ms);
        }
    }
}
