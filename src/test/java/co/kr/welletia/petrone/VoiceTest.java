package co.kr.welletia.petrone;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

import co.kr.welletia.common.controller.DroneController;
import co.kr.welletia.common.controller.DroneStatus;
import co.kr.welletia.common.controller.SettingController;

import static co.kr.welletia.petrone.WifiFlight.control;
import static co.kr.welletia.petrone.WifiDrone.drone;
import static co.kr.welletia.petrone.WifiFlight.tap;
import static co.kr.welletia.petrone.WifiFlight.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Voice commands are registered three times each, reset, and spoken to fly the drone. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

    /** The twelve keys in the order the registration asks for them, and three phrases for each. */
    private static final int[] KEYS = {R.string.voice_takeoff, R.string.voice_landing, R.string.voice_stop, R.string.voice_hover,
            R.string.voice_up, R.string.voice_down, R.string.voice_front, R.string.voice_back, R.string.voice_left,
            R.string.voice_right, R.string.voice_turnleft, R.string.voice_turnright};
    /**
     * Runs parallel to KEYS; each entry is the stored form of one command, its three phrases
     * joined by colons, which is the form the registration test expects to find saved.
     */
    private static final String[] PHRASES = {"take off:takeoff:lift off", "landing:land:touch down", "stop:halt:freeze",
            "hover:stay:hold", "up:rise:climb", "down:sink:descend", "front:forward:ahead", "back:backward:reverse",
            "left:go left:port", "right:go right:starboard", "turn left:spin left:rotate left", "turn right:spin right:rotate right"};

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The same preference file the settings load from, so what is written here is what
     * LoadPreference reads.
     */
    private final SharedPreferences saved = app.getSharedPreferences("petrone_setting", Context.MODE_PRIVATE);
    private VoiceActivity voice;

    @Before
    public void loadSettings() {
        Host.setUp();
        // Every test starts with the singleton loaded from the preferences as they stand at that
        // moment.
        SettingController.getInstance().LoadPreference(app, saved);
    }

    @After
    public void leave() {
        // The back button closes the voice screen as the user would, and the disconnect drops the
        // link so the next test has to link afresh.
        if (voice != null) tap(voice.findViewById(R.id.button_voice_back));
        DroneController.getInstance().onDisconnect();
    }

    /** Phrases saved by an earlier registration, loaded as the sign-in screen loads the settings. */
    private void registered() {
        SharedPreferences.Editor edit = saved.edit();
        for (int i = 0; i < KEYS.length; i++) edit.putString(app.getString(KEYS[i]), PHRASES[i]);
        // commit writes synchronously, so the reload on the next line sees all twelve entries.
        edit.commit();
        SettingController.getInstance().LoadPreference(app, saved);
    }

    private void openVoice() throws Exception {
        voice = WifiFlight.open(WifiFlight.link(), R.id.button_main_voice, VoiceActivity.class);
    }

    private View registration() {
        return voice.findViewById(R.id.view_voice_regist);
    }

    private String prompt() {
        return ((TextView) voice.findViewById(R.id.txt_current_voice)).getText().toString();
    }

    /** The user taps the button, the recognizer listens and hears the phrase. */
    private void say(int button, String phrase) {
        tap(voice.findViewById(button));
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // The recognizer must have been started with the screen's own intent, so a tap that did
        // not start listening fails here rather than later.
        assertEquals(voice.recognizerIntent, shadowOf(recognizer).getLastRecognizerIntent());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(phrase)));
        // The phrase is the only candidate in the results list.
        shadowOf(recognizer).triggerOnResults(results);
    }

    @Test
    public void registrationAsksEachCommandThreeTimesAndSavesIt() throws Exception {
        openVoice();
        assertEquals(View.VISIBLE, registration().getVisibility());
        for (int i = 0; i < KEYS.length; i++) {
            // The prompt names the command whose phrases are asked for next, in the order of KEYS.
            assertEquals("Say \"" + app.getString(KEYS[i]) + "\"", prompt());
            // Three utterances per command make 36 in all, and after them the registration view
            // hides.
            for (String phrase : PHRASES[i].split(":")) say(R.id.button_voice_regist, phrase);
        }
        assertEquals(View.INVISIBLE, registration().getVisibility());
        for (int i = 0; i < KEYS.length; i++) assertEquals(PHRASES[i], saved.getString(app.getString(KEYS[i]), null));
    }

    @Test
    public void resetClearsThePhrasesAndRegistrationStartsAgain() throws Exception {
        registered();
        openVoice();
        assertFalse(registration().isShown());

        tap(voice.findViewById(R.id.button_voice_reset));
        assertEquals(app.getString(R.string.messageResetVoice), ((TextView) voice.findViewById(R.id.txt_question_message)).getText().toString());
        tap(voice.findViewById(R.id.button_question_ok));
        assertEquals(View.VISIBLE, registration().getVisibility());
        assertEquals("Say \"Take off\"", prompt());
        // After reset, no command maps to the old phrase; an unknown phrase gives an empty string.
        assertEquals("", SettingController.getInstance().getKeyStringFromVoice("lift off"));

        say(R.id.button_voice_regist, "lift off");
        // A phrase said during registration is counted once for take off but does not fly the
        // drone: its flight value is still the one the link waited for.
        assertEquals(1, SettingController.getInstance().countRecognizeVoice(app.getString(R.string.voice_takeoff)));
        assertEquals(1, drone().getInt("flight"));
    }

    @Test
    public void spokenCommandFliesTheDrone() throws Exception {
        registered();
        openVoice();
        say(R.id.button_voice, "lift off");
        // Take-off shows as the app's flight status leaving Ready.
        waitFor(() -> DroneStatus.getInstance().getFlightStatus() != DroneStatus.DroneFlightStatus.DroneFlightStatusReady);

        // forward at the front/rear speed setting (80 %) for one second, then hover
        long said = System.currentTimeMillis();
        say(R.id.button_voice, "ahead");
        // Control values are in the order [yaw, throttle, roll, pitch], so forward shows in pitch.
        control(0, 0, 0, 24);
        control(0, 0, 0, 0);
        // The bound is 900 ms, so a hold slightly shorter than the full second still passes.
        assertTrue("held for a second", System.currentTimeMillis() - said >= 900);

        say(R.id.button_voice, "rise");
        control(0, 24, 0, 0);  // up climbs, as the left lever pushed up does
        control(0, 0, 0, 0);

        say(R.id.button_voice, "spin right");
        // A right turn shows in yaw.
        control(72, 0, 0, 0);
        control(0, 0, 0, 0);

        say(R.id.button_voice, "hello");
        // An unregistered phrase is ignored: after 300 ms the controls are still all zero.
        Thread.sleep(300);
        assertEquals("[0,0,0,0]", drone().getJSONArray("control").toString());

        say(R.id.button_voice, "touch down");
        waitFor(() -> drone().getInt("flight") == 6);
        waitFor(() -> DroneStatus.getInstance().getFlightStatus() == DroneStatus.DroneFlightStatus.DroneFlightStatusReady);
    }

    @Test
    public void phraseLookup() {
        assertFalse("nothing saved yet", SettingController.getInstance().isRecognizeComplete());
        registered();
        SettingController settings = SettingController.getInstance();
        assertTrue(settings.isRecognizeComplete());
        assertEquals(app.getString(R.string.voice_front), settings.getKeyStringFromVoice("ahead"));
        // Lookup is exact, so the same phrase with different case finds nothing.
        assertEquals("", settings.getKeyStringFromVoice("Ahead"));
        assertEquals("", settings.getKeyStringFromVoice("hello"));
        // isExistVoiceString is false for the command that owns the phrase and true for any other
        // command, so it answers whether some other command already uses it.
        assertFalse(settings.isExistVoiceString(app.getString(R.string.voice_front), "ahead"));
        assertTrue("another command has it", settings.isExistVoiceString(app.getString(R.string.voice_back), "ahead"));
    }
}
