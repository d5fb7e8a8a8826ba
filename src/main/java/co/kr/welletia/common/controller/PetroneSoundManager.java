/*
 * Plays short sound effects through one preloaded MediaPlayer per effect, held by a lazily created
 * singleton. initManager must run first with a Context to load the raw resources; before that
 * every player is null and play requests do nothing. Each public play method posts a numbered
 * empty message to handleSound, and the handler's switch maps that number to one player and starts
 * it on the handler's thread. A request for a player that is already playing is dropped rather
 * than queued or restarted.
 */
package co.kr.welletia.common.controller;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import co.kr.welletia.petrone.R;

public class PetroneSoundManager
{
    private final static String                         TAG                     = PetroneSoundManager.class.getName();

    /**
     * Created on the first getInstance call; nothing in this class ever clears it.
     */
    private static PetroneSoundManager                  mInstance;

    /**
     * Kept only so the players can be created from it in initManager.
     */
    private Context                                     baseContext;

    /**
     * Each player stays null until initManager runs, and also stays null if MediaPlayer.create
     * fails for its resource, since create returns null on failure; the handler checks for null
     * before every use.
     */
    MediaPlayer                                         playerConnect           = null;
    MediaPlayer                                         playerDisconnect        = null;
    MediaPlayer                                         playerMenu              = null;
    MediaPlayer                                         playerOK                = null;
    MediaPlayer                                         playerCancel            = null;
    MediaPlayer                                         playerStart             = null;
    MediaPlayer                                         playerCount             = null;
    MediaPlayer                                         playerEnd               = null;
    MediaPlayer                                         playerLaserBlue         = null;
    MediaPlayer                                         playerDriveBlue         = null;
    MediaPlayer                                         playerDamage            = null;
    MediaPlayer                                         playerTurn              = null;
    MediaPlayer                                         playerItemUse           = null;

    /**
     * singleton 처리
     */
    public static synchronized PetroneSoundManager getInstance() {
        // Because the method is synchronized, two threads calling it on first use cannot each
        // build an instance.
        if (mInstance == null) {
            mInstance = new PetroneSoundManager();
        }

        return mInstance;
    }

    /**
     * Replaces every player field with a newly created one; a null context leaves the fields as
     * they were.
     */
    public void initManager(Context context) {
        baseContext = context;

        if (baseContext != null) {
            // MediaPlayer.create returns an already prepared player, so start can be called on it
            // directly. A NullPointerException partway through is logged and leaves the remaining
            // players as they were.
            try {
                playerConnect = MediaPlayer.create(baseContext, R.raw.pairing_success);
                playerDisconnect = MediaPlayer.create(baseContext, R.raw.pairing_disconnect);
                playerMenu = MediaPlayer.create(baseContext, R.raw.select_button);
                playerOK = MediaPlayer.create(baseContext, R.raw.button_menu_1);
                playerCancel = MediaPlayer.create(baseContext, R.raw.button_menu_2);
                playerStart = MediaPlayer.create(baseContext, R.raw.battle_start);
                playerCount = MediaPlayer.create(baseContext, R.raw.battle_count);
                playerEnd = MediaPlayer.create(baseContext, R.raw.battle_end);
                playerLaserBlue = MediaPlayer.create(baseContext, R.raw.laser_blue);
                playerDriveBlue = MediaPlayer.create(baseContext, R.raw.drive_laser_blue);
                playerDamage = MediaPlayer.create(baseContext, R.raw.damage);
                playerTurn = MediaPlayer.create(baseContext, R.raw.turtle_turn);
                playerItemUse = MediaPlayer.create(baseContext, R.raw.use_item);

            } catch (NullPointerException e) {
                Log.d("PetroneSoundManager", e.toString());
            }
        }
    }

    /**
     * Message code 0 selects playerConnect in the handler; the methods below use codes 1 to 13 in
     * the same way, one code each, and must stay in step with the switch cases.
     */
    public void playConnected() {
        handleSound.sendEmptyMessage(0);
    }

    public void playDisconnected() {
        handleSound.sendEmptyMessage(1);
    }

    public void playMenu() {
        handleSound.sendEmptyMessage(2);
    }

    public void playOK() {
        handleSound.sendEmptyMessage(3);
    }

    public void playCancel() {
        handleSound.sendEmptyMessage(4);
    }

    public void playBattleStart() {
        handleSound.sendEmptyMessage(5);
    }

    public void playBattleCount() {
        handleSound.sendEmptyMessage(6);
    }

    public void playBattleEnd() {
        handleSound.sendEmptyMessage(7);
    }

    public void playShot() {
        handleSound.sendEmptyMessage(8);
    }

    public void playShotDrive() {
        handleSound.sendEmptyMessage(9);
    }

    public void playDamage() {
        handleSound.sendEmptyMessage(10);
    }

    public void playTurnover() {
        handleSound.sendEmptyMessage(11);
    }

    /**
     * Code 12 is the only one that stops a player rather than starting one, and it acts on
     * playerTurn only while it is playing.
     */
    public void stopTurnover() {
        handleSound.sendEmptyMessage(12);
    }

    public void playItemUse() {
        handleSound.sendEmptyMessage(13);
    }

    public void playItemDamage() {

    }

    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * first calls getInstance. That thread must have a Looper, such as the main thread, or
     * construction throws. Every sound then starts on that thread, whichever thread calls a play
     * method.
     */
    public Handler handleSound = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Codes outside 0 to 13 match no case and do nothing. The isPlaying guard ignores
                // a repeat request while a sound is still running, while a player that has already
                // finished starts again from the beginning.
                switch (msg.what) {
                    case 0:
                        if (playerConnect != null && !playerConnect.isPlaying()) {
                            playerConnect.start();
                        }
                        break;

                    case 1:
                        if (playerDisconnect != null && !playerDisconnect.isPlaying()) {
                            playerDisconnect.start();
                        }
                        break;

                    case 2:
                        if (playerMenu != null && !playerMenu.isPlaying()) {
                            playerMenu.start();
                        }
                        break;

                    case 3:
                        if (playerOK != null && !playerOK.isPlaying()) {
                            playerOK.start();
                        }
                        break;

                    case 4:
                        if (playerCancel != null && !playerCancel.isPlaying()) {
                            playerCancel.start();
                        }
                        break;

                    case 5:
                        if (playerStart != null && !playerStart.isPlaying()) {
                            playerStart.start();
                        }
                        break;

                    case 6:
                        if (playerCount != null && !playerCount.isPlaying()) {
                            playerCount.start();
                        }
                        break;

                    case 7:
                        if (playerEnd != null && !playerEnd.isPlaying()) {
                            playerEnd.start();
                        }
                        break;

                    case 8:
                        if (playerLaserBlue != null && !playerLaserBlue.isPlaying()) {
                            playerLaserBlue.start();
                        }
                        break;

                    case 9:
                        if (playerDriveBlue != null && !playerDriveBlue.isPlaying()) {
                            playerDriveBlue.start();
                        }
                        break;

                    case 10:
                        if (playerDamage != null && !playerDamage.isPlaying()) {
                            playerDamage.start();
                        }
                        break;

                    case 11:
                        if (playerTurn != null && !playerTurn.isPlaying()) {
                            playerTurn.start();
                        }
                        break;

                    case 12:
                        if (playerTurn != null && playerTurn.isPlaying()) {
                            // After stop, a MediaPlayer must be prepared again before start works,
                            // so prepareAsync returns playerTurn to the Prepared state in the
                            // background for a later playTurnover.
                            playerTurn.stop();
                            playerTurn.prepareAsync();
                        }
                        break;

                    case 13:
                        if (playerItemUse != null && !playerItemUse.isPlaying()) {
                            playerItemUse.start();
                        }
                        break;
                }
            } catch (NullPointerException e) {
                // Only a NullPointerException is caught here; it is logged and that message has no
                // further effect.
                Log.d("PetroneSoundManager", e.toString());
            }
        }
    };
}
