package co.kr.welletia.petrone;

import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

import java.util.WeakHashMap;

import static org.robolectric.Shadows.shadowOf;

/** What the Android host does that Robolectric leaves to the caller: shared by the start runner and the tests. */
public final class Host {

    /** Length the host gives every video and sound (the intro placeholder is one second long). */
    static final int MEDIA_MS = 1000;

    private static final WeakHashMap<VideoView, Long> playing = new WeakHashMap<>();

    private Host() {
    }

    /** Every raw sound and video of the app can be opened, as on a device, which also has tilt sensors. */
    public static void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_MS, 0));
        Plugs.sensors();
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
