package co.kr.welletia.petrone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.robolectric.shadows.ShadowContentResolver;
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

    /** Every raw sound and video of the app can be opened, as on a device. */
    public static void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_MS, 0));
        ShadowContentResolver.registerProviderInternal("media", new MediaStore());
    }

    /**
     * The phone's media store as the Android versions the app was written for keep it: a new row may name its
     * file (_data), which Robolectric's own media provider refuses. The rows themselves are what Robolectric's
     * content resolver records (getInsertStatements); this store only numbers them.
     */
    static final class MediaStore extends ContentProvider {
        private long rows;

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, ++rows); }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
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
