/*
 * Checks the splash screen's sequence under Robolectric. The logo frame shows first; after 2 s of
 * main-looper time it hides and the intro video from res/raw starts. The login screen opens, and
 * the splash finishes, when the video completes, is touched or fails. Each test builds a fresh
 * activity after Host.setUp, and assertLoginOpened reads the next started activity from the
 * shadow.
 */
package co.kr.welletia.petrone;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash shows the logo, plays the intro, and opens the login screen when it ends or is touched. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    private splash activity;
    private VideoView intro;

    @Before
    public void start() {
        Host.setUp();
        activity = Robolectric.buildActivity(splash.class).setup().get();
        intro = activity.findViewById(R.id.intro);
    }

    @Test
    public void logoThenIntroThenLogin() {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frameLogo).getVisibility());
        // Advances the paused main looper by 2 s, which runs the delayed step that swaps the logo
        // for the video.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.frameLogo).getVisibility());
        assertEquals(ShadowVideoView.START, shadowOf(intro).getCurrentVideoState());
        assertEquals("android.resource://co.kr.welletia.petrone/raw/" + R.raw.intro, shadowOf(intro).getVideoURIString());

        // Advances playback first by 0 ms and then by Host.MEDIA_MS. After that the intro must
        // have ended and opened login.
        Host.playVideos(intro, 0);
        Host.playVideos(intro, Host.MEDIA_MS);
        assertLoginOpened();
    }

    @Test
    public void touchSkipsIntro() {
        long now = SystemClock.uptimeMillis();
        // A down and an up 80 ms apart at point 5,5 make a short tap on the video.
        intro.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        intro.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, 5, 5, 0));
        assertLoginOpened();
        // The touch must start login only once: after that start has been taken, the queue is
        // empty.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void videoErrorOpensLogin() {
        // Calls the error listener the activity registered on the video, as a player failure
        // would. The listener is given null for the player.
        shadowOf(intro).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertLoginOpened();
    }

    private void assertLoginOpened() {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(login.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
