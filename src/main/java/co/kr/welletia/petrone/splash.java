/*
 * Shows a logo, then plays an intro video and moves to the login activity once the video ends,
 * fails or is touched. onCreate forces landscape, fetches the default FirebaseApp and initialises
 * the sound manager and serial controller singletons. The logo stays up until a message to
 * mSplashHandler, delayed 2000 ms, hides it and starts the video.
 */
package co.kr.welletia.petrone;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import co.kr.welletia.common.controller.CC2531SerialController;
import co.kr.welletia.common.controller.PetroneSoundManager;

import com.google.firebase.FirebaseApp;

public class splash extends Activity {

    VideoView introVideo;
    FrameLayout frameLogo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);


        // getInstance throws IllegalStateException if the default FirebaseApp has not been
        // initialised.
        FirebaseApp.getInstance();
        PetroneSoundManager.getInstance().initManager(getBaseContext());


        frameLogo = (FrameLayout) findViewById(R.id.frameLogo);
        introVideo = (VideoView) findViewById(R.id.intro);
        introVideo.setOnCompletionListener(mCompletionListener);
        introVideo.setOnTouchListener(mVideoTouch);
        // Builds a raw-resource URI from the numeric id of intro; the handler later sets the same
        // URI again just before starting playback.
        introVideo.setVideoPath("android.resource://co.kr.welletia.petrone/raw/" + R.raw.intro);
        introVideo.requestFocus();
        mSplashHandler.sendEmptyMessageDelayed(0, 2000);

        // Gets the application context, so the singleton does not keep this activity alive.
        CC2531SerialController.getInstance().initController(getApplicationContext());

        introVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.d("video", "setOnErrorListener ");
                // The isFinishing check stops a second login launch if a touch already triggered
                // one.
                if (!isFinishing()) launchActivity();
                return true;
            }
        });

    }

    public Handler mSplashHandler = new Handler() {
        public void handleMessage(Message msg)
        {
            frameLogo.setVisibility(View.INVISIBLE);
            introVideo.setVideoURI(Uri.parse("android.resource://co.kr.welletia.petrone/raw/" + R.raw.intro));
            introVideo.start();
        }
    };

    /* Touch Video - Skip video */
    private View.OnTouchListener mVideoTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A touch at any point skips the video, even before playback has started.
            introVideo.pause();
            if (!isFinishing()) launchActivity();

            return true;
        }
    };

    private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Runs on natural completion and, unlike the touch and error paths, does not check
            // isFinishing.
            launchActivity();
        }
    };

    /**
     * Finishing after starting login keeps the splash out of the back stack.
     */
    private void launchActivity() {

        Intent myIntent = new Intent(this, login.class);
        startActivity(myIntent);
        finish();

    }
}
