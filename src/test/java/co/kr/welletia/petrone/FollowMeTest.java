/*
 * Tests follow me end to end, and its native direction finder on synthetic gray frames. subject
 * draws a dark square of a given size on a light 320x240 picture. camera feeds one such frame to
 * JavaCameraView and waits. pitch reads the control values the Wi-Fi drone host last received.
 * Together they let a change in subject size be traced to the drone's pitch and to the arrows
 * shown.
 */
package co.kr.welletia.petrone;

import android.Manifest;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.kr.welletia.common.controller.DroneController;
import co.kr.welletia.common.controller.DroneStatus;
import co.kr.welletia.common.controller.DroneStatus.DroneFlightStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.JavaCameraView;
import org.opencv.core.Mat;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static co.kr.welletia.petrone.WifiDrone.tap;
import static co.kr.welletia.petrone.WifiDrone.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Follow me, and the direction its native code reads from two camera frames. */
@RunWith(RobolectricTestRunner.class)
public class FollowMeTest {

    /**
     * Every synthetic picture and Mat uses this size, and subject centres its square on W/2, H/2.
     */
    private static final int W = 320, H = 240;

    /** Follow me asks for the camera permission first, then needs a linked drone (else the alert). */
    @Test
    public void followMeNeedsCameraThenLink() throws Exception {
        Host.setUp();
        // Starts unlinked and waits until the controller agrees, so the second tap reaches the
        // connect alert.
        DroneController.getInstance().onDisconnect();
        until(() -> !DroneController.getInstance().isConnected());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main.findViewById(R.id.button_main_special));
        tap(main.findViewById(R.id.button_main_follow));
        // The first tap only asks for permissions, and CAMERA must be among them.
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tap(main.findViewById(R.id.button_main_follow));
        // Looked up from the window's decor view, so views outside the content layout are found
        // too.
        TextView alert = main.getWindow().getDecorView().findViewById(R.id.button_alert_ok);
        assertEquals(main.getString(R.string.messageConnect), alert.getText().toString());
    }

    /** While the drone flies, a subject that shrinks sends it backward, one that grows forward; stillness stops (a growing one shows the arrows again); landing ends it. */
    @Test
    public void followMeDrivesTheDroneAfterTheSubject() throws Exception {
        MainActivity main = WifiDrone.link(R.id.button_pairing_fpv_flight);
        until(DroneStatus.getInstance()::isFPVMode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tap(main.findViewById(R.id.button_main_follow));
        FollowMeActivity follow = MainScreen.opened(main, FollowMeActivity.class);
        tap(follow.findViewById(R.id.button_followme_takeoff));
        until(() -> DroneStatus.getInstance().getFlightStatus() == DroneFlightStatus.DroneFlightStatusFlight);
        View start = follow.findViewById(R.id.button_followme_start);
        long t = SystemClock.uptimeMillis();
        // The touch goes down inside at (5, 5) and comes up at x -5, outside the button. That is
        // not a click, so start stays unselected.
        start.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        start.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, -5, 5, 0));
        assertFalse(start.isSelected());
        tap(start);
        assertTrue(start.isSelected());

        ImageView arrows = follow.findViewById(R.id.followme_bg);
        // Going from 60 to 48 means the subject shrank. The drone is sent backward, the backward
        // arrows show and pitch goes below 0.
        camera(60);
        camera(48);
        assertTrue(shows(arrows, R.drawable.followme_backward_bg));
        assertTrue(arrows.isShown());
        until(() -> pitch() < 0);
        // Going back from 48 to 60 is growth, which gives forward arrows and a positive pitch.
        camera(60);
        assertTrue(shows(arrows, R.drawable.followme_forward_bg));
        until(() -> pitch() > 0);
        // A second 60 is no change, so the arrows hide and pitch returns to 0. Growing to 72 then
        // brings the arrows back.
        camera(60);
        assertFalse(arrows.isShown());
        until(() -> pitch() == 0);
        camera(72);
        assertTrue(arrows.isShown());

        tap(follow.findViewById(R.id.button_followme_takeoff));
        until(() -> DroneStatus.getInstance().getFlightStatus() == DroneFlightStatus.DroneFlightStatusReady);
        assertFalse(start.isSelected());
        // After landing, the frame delivery that camera expects to return 1 must return 0.
        assertEquals(0, JavaCameraView.deliverFrame(W, H, subject(60)));
    }

    /** onFindDirection(current, previous): positive when the subject got smaller, negative when bigger, 0 when still or moving sideways. */
    @Test
    public void directionFromTwoFrames() {
        // Built without create, because only an instance is needed to call onFindDirection.
        FollowMeActivity follow = Robolectric.buildActivity(FollowMeActivity.class).get();
        Mat big = mat(subject(60)), small = mat(subject(48));
        assertTrue(follow.onFindDirection(small.getNativeObjAddr(), big.getNativeObjAddr()) > 0);
        assertTrue(follow.onFindDirection(big.getNativeObjAddr(), small.getNativeObjAddr()) < 0);
        assertEquals(0, follow.onFindDirection(big.getNativeObjAddr(), mat(subject(60)).getNativeObjAddr()), 0);
        byte[] aside = subject(60);
        // Shifts every byte 40 places along. In a 320-wide row this moves the square 40 pixels
        // right, for size 60 from x 131–189 to 171–229, with its size unchanged, so the result
        // must be 0.
        System.arraycopy(aside, 0, aside, 40, aside.length - 40);
        assertEquals(0, follow.onFindDirection(mat(aside).getNativeObjAddr(), big.getNativeObjAddr()), 0);
    }

    /** A light camera picture with a dark square subject, size pixels wide, in the middle. */
    private static byte[] subject(int size) {
        byte[] gray = new byte[W * H];
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++)
                gray[y * W + x] = (byte) (Math.abs(x - W / 2) < size / 2 && Math.abs(y - H / 2) < size / 2 ? 40 : 200);
        return gray;
    }

    private static boolean shows(ImageView view, int drawable) {
        // Compares the two bitmaps pixel by pixel instead of comparing the drawables, which are
        // separate objects.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().sameAs(((BitmapDrawable) view.getContext().getDrawable(drawable)).getBitmap());
    }

    private static Mat mat(byte[] gray) {
        // Wraps the bytes as H rows of W pixels; type 0 is OpenCV's single-channel 8-bit type.
        return new Mat(H, W, 0, gray);
    }

    private static void camera(int size) throws InterruptedException {
        // Every frame must be accepted with a return of 1. Running for 200 ms then lets the app
        // act on it before the next frame.
        assertEquals(1, JavaCameraView.deliverFrame(W, H, subject(size)));
        MainScreen.run(200);
    }

    /** The pitch the drone stand-in last got from the app. */
    private static int pitch() {
        try {
            // The fourth control value is read as the pitch. Exceptions are wrapped unchecked, so
            // the until conditions can call this method.
            return WifiDrone.drone().getJSONArray("control").getInt(3);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
