/*
 * Tests the first-person video of Solo and VR against the simulated Wi-Fi drone, plus the camera
 * resolution setting. Each test gets its main screen from WifiDrone.link, waits with until for
 * DroneStatus to report the needed mode, then taps through the screens. It checks the result
 * either in the drone's JSON state from WifiDrone.drone() or in VideoController's shared
 * bitmapFPV. showsVideo and photoAndRecording are shared by the Solo and VR tests, so both screens
 * are held to one rule for video, photos and recordings.
 */
package co.kr.welletia.petrone;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import co.kr.welletia.common.controller.DroneController;
import co.kr.welletia.common.controller.DroneStatus;
import co.kr.welletia.common.controller.VideoController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import static co.kr.welletia.petrone.MainScreen.run;
import static co.kr.welletia.petrone.WifiDrone.tap;
import static co.kr.welletia.petrone.WifiDrone.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The FPV video, photo and recording in Solo and VR, and the camera resolution setting. */
@RunWith(RobolectricTestRunner.class)
public class FpvTest {

    /** In DRIVE FPV, Solo shows the drone's video; Photo saves a picture into the media store; Record makes a video file; a mode without FPV hides the video. */
    @Test
    public void soloShowsVideoTakesPhotoAndRecords() throws Exception {
        MainActivity main = WifiDrone.link(R.id.button_pairing_fpv_drive);
        // Solo is opened only after the status reports FPV; opened any earlier, the screen could
        // start with no video to show.
        until(DroneStatus.getInstance()::isFPVMode);
        tap(main.findViewById(R.id.button_main_solo));
        SoloActivity solo = MainScreen.opened(main, SoloActivity.class);

        ImageView fpv = solo.findViewById(R.id.view_solo_fpv);
        until(() -> showsVideo(fpv));
        // The decoded frame is the single shared bitmap that showsVideo also compares against, so
        // its size here is the size of what the screen displays.
        Bitmap frame = VideoController.getInstance().bitmapFPV;
        assertEquals(480, frame.getWidth());
        assertEquals(320, frame.getHeight());
        photoAndRecording(solo, R.id.button_solo_photo, R.id.button_solo_video);
        // Switching to plain flight mode leaves FPV, and the same video view must then stop being
        // shown.
        DroneController.getInstance().sendPetroneMode(DroneStatus.DroneModeFlight);
        until(() -> !fpv.isShown());
    }

    /** The camera resolution chosen in the control settings goes to the drone's camera. */
    @Test
    public void resolutionChoiceReachesTheDrone() throws Exception {
        MainActivity main = WifiDrone.link(R.id.button_pairing_fpv_flight);
        until(DroneStatus.getInstance()::isFPVMode);
        tap(main.findViewById(R.id.button_main_solo));
        SoloActivity solo = MainScreen.opened(main, SoloActivity.class);
        // hd is true when the camera is not already 1280 wide, so the test always picks the other
        // resolution and the change can be seen. At width 720 it taps HD and expects 1280 by 720;
        // at width 1280 it taps SD and expects 720 by 480.
        boolean hd = WifiDrone.drone().getJSONObject("camera").getInt("width") != 1280;

        tap(solo.findViewById(R.id.btn_setting));
        tap(solo.findViewById(R.id.quick_setting_control));
        tap(solo.getWindow().getDecorView().findViewById(R.id.settingc_button_camera));
        tap(solo.getWindow().getDecorView().findViewById(hd ? R.id.settingc_button_camera_hd : R.id.settingc_button_camera_sd));
        tap(solo.getWindow().getDecorView().findViewById(R.id.setting_button_apply));
        // The lambda passed to until cannot throw the checked JSON exception, so it is rethrown
        // unchecked and fails the wait.
        until(() -> {
            try {
                return WifiDrone.drone().getJSONObject("camera").getInt("width") == (hd ? 1280 : 720);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The height is read only after the width has matched, so both come from the same applied
        // setting.
        assertEquals(hd ? 720 : 480, WifiDrone.drone().getJSONObject("camera").getInt("height"));
    }

    /** VR needs an FPV mode (else its alert), shows the video side by side, takes a photo, records, and Back closes it. */
    @Test
    public void vrNeedsFpvThenShowsSideBySide() throws Exception {
        MainActivity main = WifiDrone.link(0);
        // The drone is first forced into plain flight mode, so the VR button meets the no-FPV case
        // and must alert.
        DroneController.getInstance().sendPetroneMode(DroneStatus.DroneModeFlight);
        // The wait needs both conditions: flight mode alone could still be reported while FPV is
        // on.
        until(() -> DroneStatus.getInstance().isFlightMode() && !DroneStatus.getInstance().isFPVMode());
        tap(main.findViewById(R.id.button_main_special));
        tap(main.findViewById(R.id.button_main_vr));
        // The alert's message is read from the view with id button_alert_ok.
        TextView alert = main.getWindow().getDecorView().findViewById(R.id.button_alert_ok);
        assertEquals(main.getString(R.string.messageFPVMode), alert.getText().toString());

        // The FPV flight pairing button is looked up through the window's decor view, and tapping
        // it moves the drone into FPV so that VR may open.
        tap(main.getWindow().getDecorView().findViewById(R.id.button_pairing_fpv_flight));
        until(DroneStatus.getInstance()::isFPVMode);
        tap(main.findViewById(R.id.button_main_vr));
        VRActivity vr = MainScreen.opened(main, VRActivity.class);
        ImageView left = vr.findViewById(R.id.view_vr_fpv_left), right = vr.findViewById(R.id.view_vr_fpv_right);
        until(() -> showsVideo(left) && showsVideo(right));
        // The left image must end at or before the point where the right one begins, so the two
        // halves never overlap.
        assertTrue(left.getRight() <= right.getLeft());
        photoAndRecording(vr, R.id.button_vr_photo, R.id.button_vr_video);

        tap(vr.findViewById(R.id.button_vr_back));
        assertTrue(vr.isFinishing());
    }

    /**
     * True only when the view is on screen and its drawable wraps the very Bitmap object in
     * VideoController. A copy of the frame with the same pixels would not count.
     */
    private static boolean showsVideo(ImageView view) {
        return view.isShown() && view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap() == VideoController.getInstance().bitmapFPV;
    }

    /** Photo: a PNG of the frame, added to the media store. Record, a moment, Record: a file of whole frames. */
    private static void photoAndRecording(Activity screen, int photo, int video) throws Exception {
        tap(screen.findViewById(photo));
        // The photo's row is the last insert the shadow content resolver recorded, so earlier
        // inserts made during the test do not matter.
        List<ShadowContentResolver.InsertStatement> rows = shadowOf(screen.getContentResolver()).getInsertStatements();
        ShadowContentResolver.InsertStatement row = rows.get(rows.size() - 1);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getUri());
        // The PNG is read from the file path stored in the row's _data column, which Host's media
        // store accepts.
        byte[] png = Files.readAllBytes(Paths.get(row.getContentValues().getAsString(MediaStore.MediaColumns.DATA)));
        Bitmap saved = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(VideoController.getInstance().bitmapFPV.getWidth(), saved.getWidth());

        // The video button toggles recording and shows it through its selected state; run(500)
        // lets half a second of frames be written between the two taps.
        tap(screen.findViewById(video));
        assertTrue(screen.findViewById(video).isSelected());
        run(500);
        tap(screen.findViewById(video));
        assertFalse(screen.findViewById(video).isSelected());
        File[] movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).listFiles();
        // The newest file in Movies by modification time is taken as this recording; if the
        // directory is empty, get() throws and the test fails.
        File movie = Arrays.stream(movies).max(Comparator.comparingLong(File::lastModified)).get();
        byte[] header = new byte[16];
        try (InputStream in = new FileInputStream(movie)) {
            // The whole 16-byte header must come back from one read.
            assertEquals(16, in.read(header));
        }
        assertEquals("PTRNRAW1", new String(header, 0, 8, "US-ASCII"));
        // After the 8-byte ASCII tag come two little-endian 32-bit ints; three times their product
        // is the size of one frame.
        ByteBuffer size = ByteBuffer.wrap(header, 8, 8).order(ByteOrder.LITTLE_ENDIAN);
        long frame = 3L * size.getInt() * size.getInt();
        // The body must hold at least one frame and only whole frames. If the ints were 480 and
        // 320, a frame would be 460800 bytes, so a 921616-byte file would hold exactly two.
        assertTrue(movie.length() >= 16 + frame);
        assertEquals(0, (movie.length() - 16) % frame);
    }
}
