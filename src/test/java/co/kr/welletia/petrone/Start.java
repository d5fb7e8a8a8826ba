/*
 * Runs the app on the host as a scripted session. main stores its arguments as the steps property
 * and runs the run test through JUnit, which launches the launcher activity and then calls perform
 * and screen for each line. Open activities are kept as a stack of Robolectric controllers. settle
 * advances the main looper in step with wall-clock time and lets videos play; after each round,
 * follow pushes any activity the app started and pops finished ones, exiting the JVM when the last
 * closes. Input steps go to the current activity's window, and screen writes a numbered PNG and
 * prints the visible texts.
 */
package co.kr.welletia.petrone;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.SpeechRecognizer;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import co.kr.welletia.common.controller.PetroneBattleController;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.opencv.android.JavaCameraView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host-side runner for the start command (not a test): starts the launcher activity under Robolectric as
 * Android would, then takes a user's steps from the system property {@code steps} (one per line, one per
 * argument of main): {@code tap:ID}, {@code type:ID=text}, {@code back}, {@code wait:MS} and the others of the
 * README's table. After each step it writes a PNG of the screen into target/screens/ and prints the texts that show.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-hdpi")
public class Start {

    /**
     * The exit code is 0 when run succeeds and 1 when it fails, with each failure's trace printed
     * first. ending is set before exiting, so the hook only reports exits made by the app itself.
     */
    public static void main(String[] args) {
        System.setProperty("steps", String.join("\n", args));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (!ending) System.out.println("[the app ended its process]");
        }));
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        ending = true;
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Set before every intended System.exit, so the shutdown hook can tell those exits apart from
     * one the app made. It is volatile because the hook runs on its own thread.
     */
    private static volatile boolean ending;
    /**
     * Open activities, with the one on screen on top; current() peeks it.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Counter for the next screenshot, giving 00-start.png, then 01-..., in step order.
     */
    private int shot;
    private BleDrone drone;
    /**
     * Main-looper time already advanced by settle, in wall-clock ms. It stays 0 until the first
     * settle.
     */
    private long clock;
    /**
     * The permission request already answered, so it is neither answered twice nor reported again
     * as a showing dialog.
     */
    private ShadowActivity.PermissionsRequest answered;
    /**
     * The lever view a finger rests on between lever steps, or null when no finger is down.
     */
    private View held;
    /**
     * The gamepad or keyboard connected last; press and stick send their events as coming from it.
     */
    private InputDevice input;
    private UsbDevice usb;
    /**
     * How many ShadowLog entries screen has already scanned.
     */
    private int logged;

    @Test
    public void run() throws Exception {
        Host.setUp();
        launch();
        screen("start");
        // An absent or blank steps property gives one empty step, which is skipped.
        for (String step : System.getProperty("steps", "").trim().split("\n")) {
            if (step.isEmpty()) continue;
            perform(step);
            screen(step);
        }
    }

    /** Starts the launcher activity as Android does. */
    private void launch() throws InterruptedException {
        // Resolves the launcher the way the system does, through the MAIN/LAUNCHER intent filter
        // within this package. The first match is used; an empty result would throw.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        ComponentName launcher = new ComponentName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        open(main.setComponent(launcher));
        // Even with 0 ms, one looper round runs and follow picks up anything the launcher started
        // straight away.
        settle(0);
    }

    /** Carries out one step. */
    private void perform(String step) throws Exception {
        // The verb is the text before the first colon, and arg is everything after it, colons
        // included. Without a colon, the whole step is the verb and arg is empty. For example,
        // type:name=a:b gives verb type and arg name=a:b.
        String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        switch (verb) {
            case "tap": tap(view(arg)); settle(300); break;
            case "type": {
                // Splits at the first '=', so the typed text may itself contain '='. setText
                // replaces the whole content at once, unlike the keys step, which types key by
                // key.
                EditText edit = (EditText) view(arg.substring(0, arg.indexOf('=')));
                edit.requestFocus();
                edit.setText(arg.substring(arg.indexOf('=') + 1));
                settle(100);
                break;
            }
            case "back":
                // Back is sent to the current activity as a key down and key up, as the hardware
                // key would be.
                current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                settle(300);
                break;
            case "wait": settle(Long.parseLong(arg)); break;
            case "drone": switchOn(arg); settle(300); break;
            // Wi-Fi is switched off even when no drone was switched on.
            case "unplug": if (drone != null) drone.unplug(); BleDrone.wifi(false); settle(300); break;
            case "allow": case "deny": answerPermissions(verb.equals("allow")); settle(300); break;
            case "google": case "facebook": Host.signInAs(verb, arg); break;
            // Types the newest code found in the server log into field ARG by running a type step,
            // which also settles.
            case "resetcode": perform("type:" + arg + "=" + resetCode()); break;
            case "restart": restart(); break;
            case "files": storage(); break;
            case "frame": {
                byte[] file = Files.readAllBytes(Paths.get(arg));
                camera(BitmapFactory.decodeByteArray(file, 0, file.length));
                break;
            }
            case "subject": camera(subject(Integer.parseInt(arg))); break;
            case "drag": drag(view(arg.substring(0, arg.indexOf('='))), arg.substring(arg.indexOf('=') + 1)); settle(300); break;
            case "say": say(arg); settle(300); break;
            case "seek": seek(view(arg.substring(0, arg.indexOf('='))), Integer.parseInt(arg.substring(arg.indexOf('=') + 1))); settle(300); break;
            // tapn:ID,N taps the N-th showing view with that id, counting from 1.
            case "tapn": tap(nth(arg.split(",")[0], Integer.parseInt(arg.split(",")[1]))); settle(300); break;
            case "lever": lever(arg); settle(300); break;
            case "tilt": Plugs.tilt(Float.parseFloat(arg.split(",")[0]), Float.parseFloat(arg.split(",")[1])); settle(300); break;
            // Any value other than sony or other connects the XBOX profile.
            case "gamepad": input = Plugs.gamepad(arg.equals("sony") ? Plugs.SONY : arg.equals("other") ? Plugs.OTHER : Plugs.XBOX); settle(300); break;
            case "keyboard": input = Plugs.keyboard(); settle(300); break;
            // The name after KEYCODE_ is used, so key:BUTTON_A becomes KEYCODE_BUTTON_A. An
            // unknown name gives KEYCODE_UNKNOWN.
            case "key": press(KeyEvent.keyCodeFromString("KEYCODE_" + arg)); settle(300); break;
            case "stick": stick(arg.split(",")); settle(300); break;
            // dongle:off unplugs the device plugged last. Any other value plugs a new one, as xbox
            // only when the value is xbox, and keeps it for a later off.
            case "dongle": if (arg.equals("off")) Plugs.unplugUsb(usb); else usb = Plugs.plugUsb(arg.equals("xbox")); settle(500); break;
            // report:HEX sends the raw bytes and then waits 1200 ms, longer than other steps.
            case "report": Plugs.report(hex(arg)); settle(1200); break;
            case "keys": keys((EditText) view(arg.substring(0, arg.indexOf('='))), arg.substring(arg.indexOf('=') + 1)); settle(100); break;
            case "done": ((TextView) view(arg)).onEditorAction(EditorInfo.IME_ACTION_DONE); settle(100); break;
            case "doubletap": tap(view(arg)); Thread.sleep(100); tap(view(arg)); settle(300); break;
            // hit:TEAM,VALUE becomes ?team=TEAM&value=VALUE on the drone host's debug URL; for
            // example, hit:2,5 gives team=2&value=5. No port is added to the host.
            case "hit": get("http://" + System.getProperty("petrone.drone") + "/debug/hit?team=" + arg.replace(",", "&value=")); settle(300); break;
            // Asks the server on port 8000 for a bot in the room held in PetroneBattleController's
            // roomid.
            case "bot": get("http://" + System.getProperty("petrone.server") + ":8000/debug/bot?room=" + PetroneBattleController.getInstance().roomid); settle(300); break;
            default: throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** A finger drags the seek bar (the view itself or the one inside it) from its thumb to the value. */
    private void seek(View v, int value) {
        // Accepts either the SeekBar itself or a wrapper that contains one with id
        // seekbar_progress.
        SeekBar bar = (SeekBar) (v instanceof SeekBar ? v : v.findViewById(R.id.seekbar_progress));
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        // The track is the bar's width minus its paddings, and positions are proportional to
        // progress. Example: a 220 px bar with 10 px padding on each side has a 200 px track. With
        // min 0 and max 100, a value of 25 then lies 50 px from the track's start.
        int left = bar.getPaddingLeft(), width = bar.getWidth() - left - bar.getPaddingRight(), range = bar.getMax() - bar.getMin();
        float y = at[1] + bar.getHeight() / 2f;
        float from = at[0] + left + Math.round(width * (bar.getProgress() - bar.getMin()) / (float) range);
        float to = at[0] + left + Math.round(width * (value - bar.getMin()) / (float) range);
        long t = SystemClock.uptimeMillis();
        View root = bar.getRootView();
        // Events go to the root view in window coordinates, so the bar receives them through
        // normal dispatch. The drag starts on the thumb's current position, as a finger would.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, to, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, to, y, 0));
    }

    /**
     * Puts a finger on the centre of the lever with that id and drags it by dx,dy screen pixels, holding it there
     * (ID=dx,dy; again to move it), or lifts it (ID alone).
     */
    private void lever(String arg) {
        // With '=', the text after it is dx,dy; without it, the finger is lifted.
        String[] to = arg.contains("=") ? arg.substring(arg.indexOf('=') + 1).split(",") : null;
        if (to == null) {
            touch(MotionEvent.ACTION_UP, held, 0, 0);
            held = null;
            return;
        }
        // Only the first move puts a finger down, on the named view. Later moves keep that finger
        // on the held view, whatever id they give.
        if (held == null) touch(MotionEvent.ACTION_DOWN, held = view(arg.substring(0, arg.indexOf('='))), 0, 0);
        // The offset is reached in five equal moves measured from the centre; for example, 50,-20
        // passes through 10,-4, then 20,-8, up to 50,-20. A later lever step starts its moves near
        // the centre again, not at the last offset.
        for (int i = 1; i <= 5; i++)
            touch(MotionEvent.ACTION_MOVE, held, Float.parseFloat(to[0]) * i / 5, Float.parseFloat(to[1]) * i / 5);
    }

    /**
     * One touch at the view's centre plus dx,dy, computed in window coordinates and dispatched
     * through the root.
     */
    private void touch(int action, View v, float dx, float dy) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0] + v.getWidth() / 2f + dx, at[1] + v.getHeight() / 2f + dy, 0));
    }

    /** Presses and releases a key (KEYCODE_ name without the prefix) on the gamepad or keyboard connected last. */
    private void press(int keyCode) {
        current().dispatchKeyEvent(Plugs.key(input, KeyEvent.ACTION_DOWN, keyCode));
        current().dispatchKeyEvent(Plugs.key(input, KeyEvent.ACTION_UP, keyCode));
    }

    /** Moves the connected gamepad's sticks: left x,y then right x,y, each -1 to 1 (y down). */
    private void stick(String[] v) {
        // Right-stick values default to 0 when only the left x,y are given.
        current().dispatchGenericMotionEvent(Plugs.sticks(input, Float.parseFloat(v[0]), Float.parseFloat(v[1]),
                v.length > 2 ? Float.parseFloat(v[2]) : 0, v.length > 3 ? Float.parseFloat(v[3]) : 0));
    }

    private static byte[] hex(String hex) {
        // Two hex digits per byte, high digit first; an odd last digit is dropped. For example,
        // 0aff gives 0x0a then 0xff, and 0xff is stored as -1 in a signed byte.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        return bytes;
    }

    /** A drone named NAME (NAME=RSSI: with that signal, else -60 dBm) is switched on: it advertises, its Wi-Fi is up. */
    private void switchOn(String arg) {
        // A signal after '=' must be an integer, as in drone:NAME=-75; without it, -60 is used.
        String[] name = arg.split("=");
        BleDrone.wifi(true);
        drone = BleDrone.advertise(name[0], name.length > 1 ? Integer.parseInt(name[1]) : -60);
    }

    /** The user answers the permission dialog the app shows. */
    private void answerPermissions(boolean allow) {
        // The showing dialog is the last permission request recorded on the current activity. A
        // request already answered counts as no dialog.
        ShadowActivity.PermissionsRequest asked = shadowOf(current()).getLastRequestedPermission();
        if (asked == null || asked == answered) throw new IllegalStateException("no permission dialog shows");
        answered = asked;
        // The grant is recorded on the application before the callback, so permission checks made
        // inside the callback already see it. A denial grants nothing.
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] results = new int[asked.requestedPermissions.length];
        // Every requested permission gets the same answer.
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        current().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    /** The last password reset code the server stand-in mailed (written to its log). */
    private static String resetCode() throws IOException {
        Matcher m = Pattern.compile("password reset code (\\d+)").matcher(new String(Files.readAllBytes(Paths.get("target/stand-ins.log"))));
        String code = null;
        while (m.find()) code = m.group(1);
        if (code == null) throw new IllegalStateException("no reset code in target/stand-ins.log");
        return code;
    }

    /** The app is started again from its launcher activity in the same process (saved preferences stay). */
    private void restart() throws InterruptedException {
        // The top activity is resumed, so it is paused and stopped before being destroyed. The
        // ones beneath were already stopped by follow, so they are only destroyed.
        stack.pop().pause().stop().destroy();
        while (!stack.isEmpty()) stack.pop().destroy();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        launch();
    }


    /** Prints the files on the phone's shared storage (photos, videos) with their sizes, and the media store's rows. */
    private void storage() {
        // The parent of the pictures directory is the shared storage root, so every folder under
        // it is listed recursively.
        files(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile());
        // Each insert the app made through the content resolver is printed with its URI and
        // values.
        shadowOf(current().getContentResolver()).getInsertStatements().forEach(row ->
                System.out.println("   media store " + row.getUri() + " " + row.getContentValues()));
    }

    private void files(File dir) {
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) files(f);
            else System.out.println("   file " + f.getParentFile().getName() + "/" + f.getName() + " " + f.length() + " bytes");
        }
    }

    /** The phone's camera takes this picture: its grey values go to every open camera view. */
    private void camera(Bitmap picture) throws InterruptedException {
        int w = picture.getWidth(), h = picture.getHeight();
        int[] pixels = new int[w * h];
        picture.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] gray = new byte[w * h];
        for (int i = 0; i < gray.length; i++)
            gray[i] = (byte) ((((pixels[i] >> 16) & 0xff) * 30 + ((pixels[i] >> 8) & 0xff) * 59 + (pixels[i] & 0xff) * 11) / 100);
        // deliverFrame returns how many camera views received the frame.
        System.out.println("   camera frame " + w + "x" + h + " taken by " + JavaCameraView.deliverFrame(w, h, gray) + " view(s)");
        settle(300);
    }

    /** A 320x240 camera picture: a dark square subject SIZE pixels wide in the middle of a light background. */
    private static Bitmap subject(int size) {
        Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(200, 200, 200));
        // A default Paint fills opaque black, so the square is black on grey 200. A size of 40
        // covers x 140 to 180 and y 100 to 140.
        new Canvas(picture).drawRect(160 - size / 2f, 120 - size / 2f, 160 + size / 2f, 120 + size / 2f, new Paint());
        return picture;
    }

    Activity current() {
        return stack.peek().get();
    }

    /** The view with this id name that shows on the current screen (the last one drawn on top). */
    View view(String name) {
        int id = current().getResources().getIdentifier(name, "id", current().getPackageName());
        View found = MainScreen.find(current().getWindow().getDecorView(), v -> v.getId() == id, null);
        if (found == null) throw new IllegalArgumentException("no view shows with id " + name);
        return found;
    }

    /** The n-th (from 1) view with this id name that shows on the current screen, in layout order. */
    View nth(String name, int n) {
        List<View> found = new ArrayList<>();
        // all collects showing views depth first, in child order, which is the order N counts
        // through.
        all(current().getWindow().getDecorView(), current().getResources().getIdentifier(name, "id", current().getPackageName()), found);
        if (found.size() < n) throw new IllegalArgumentException("no view " + n + " shows with id " + name);
        return found.get(n - 1);
    }

    private static void all(View v, int id, List<View> found) {
        // A hidden view's whole subtree is skipped, because none of its children can be shown.
        if (!v.isShown()) return;
        if (v.getId() == id) found.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), id, found);
    }

    /** Types the text key by key on the keyboard into the field, as the field's key listener takes it. */
    private static void keys(EditText edit, String text) {
        edit.requestFocus();
        // The virtual keyboard map turns each character into the key events that type it, such as
        // shift with capital letters. Each event goes to the field, so its key listener and
        // filters see real key presses.
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) edit.dispatchKeyEvent(key);
    }

    /** A host-side request to a stand-in's debug door (the drone's hit, the battle server's bot); prints the answer. */
    private static void get(String url) throws Exception {
        // The answer is read whole with the \A delimiter and printed next to the URL.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            System.out.println("   [" + url + " -> " + new java.util.Scanner(in).useDelimiter("\\A").next() + "]");
        }
    }

    /** A finger down and up at the view's centre, sent through the window as the screen would. */
    void tap(View v) {
        // Down and up come 80 ms apart at the same point, so views see a short click rather than a
        // long press.
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View root = v.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A finger pressed at the first point, moved through the others and lifted at the last; points are
     *  "x,y;x,y;..." as fractions of the view's width and height. */
    void drag(View v, String points) throws InterruptedException {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Example: drag:ID=0.1,0.5;0.9,0.5 on a 400 px view at window x 0 goes from 40 to 360 in
        // ten moves of 32 px.
        String[] p = points.split(";");
        float[] x = new float[p.length], y = new float[p.length];
        for (int i = 0; i < p.length; i++) {
            x[i] = at[0] + v.getWidth() * Float.parseFloat(p[i].split(",")[0]);
            y[i] = at[1] + v.getHeight() * Float.parseFloat(p[i].split(",")[1]);
        }
        View root = v.getRootView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x[0], y[0], 0));
        for (int i = 1; i < p.length; i++)
            for (int step = 1; step <= 10; step++) {
                // A looper round runs before each move, so touch handlers and animations see time
                // pass between moves.
                settle(0);
                root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                        x[i - 1] + (x[i] - x[i - 1]) * step / 10, y[i - 1] + (y[i] - y[i - 1]) * step / 10, 0));
            }
        // The finger lifts at the last point. With a single point, it is pressed and lifted there
        // with no moves in between.
        root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x[p.length - 1], y[p.length - 1], 0));
    }

    /** The user says the phrase to the speech recognizer the app started last: it hears the speech and
     *  gives the phrase as its result. */
    void say(String phrase) {
        // Only the most recently created recognizer is used, and only if it has been asked to
        // listen.
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        if (recognizer == null || shadowOf(recognizer).getLastRecognizerIntent() == null)
            throw new IllegalStateException("no speech recognizer listens");
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(phrase)));
        // Callbacks come in the order a recognizer gives them: ready, end of speech, then results
        // with the phrase as the only candidate.
        shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
        shadowOf(recognizer).triggerOnEndOfSpeech();
        shadowOf(recognizer).triggerOnResults(results);
    }

    /** Lets time pass on the main looper (and in real time, for network answers), following activity changes. */
    void settle(long ms) throws InterruptedException {
        // end is fixed before the loop, and the loop runs at least once, so even 0 ms gives one
        // round.
        long end = System.currentTimeMillis() + ms;
        if (clock == 0) clock = System.currentTimeMillis();
        do {
            // the looper's clock keeps up with real time however long each round takes
            long step = Math.max(20, System.currentTimeMillis() - clock);
            clock += step;
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(step));
            Host.playVideos(current().getWindow().getDecorView(), step);
            follow();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        // A final idle runs whatever is due now without moving the clock, then follow picks up
        // anything it started.
        shadowOf(Looper.getMainLooper()).idle();
        follow();
    }

    private void follow() {
        // Starts are looked for on the current activity first, then on the application, for starts
        // made through the application context.
        Intent next = shadowOf(current()).getNextStartedActivity();
        if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // When Host.answerSignIn takes the intent, nothing is opened here.
        if (next != null && Host.answerSignIn(current(), next)) return;
        // Only intents aimed at a component in this app's own package are opened; any other intent
        // has already been read from the queue and is dropped.
        if (next != null && next.getComponent() != null
                && next.getComponent().getPackageName().equals(current().getPackageName())) {
            // The screen underneath is paused and stopped before the new one is set up. The
            // recursion then follows anything the new screen starts straight away.
            stack.peek().pause().stop();
            open(next);
            follow();
        }
        // Finished activities are popped from the top. The one uncovered is restarted and resumed
        // before the finished one is destroyed.
        while (stack.size() > 0 && current().isFinishing()) {
            ActivityController<? extends Activity> done = stack.pop();
            if (!stack.isEmpty()) stack.peek().restart().start().resume();
            done.pause().stop().destroy();
            // Closing the last activity ends the run with exit code 0, with ending set first so
            // the hook stays quiet.
            if (stack.isEmpty()) { System.out.println("[app closed]"); ending = true; System.exit(0); }
        }
    }

    private void open(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup runs the activity through create, start, resume and visible, so the pushed
            // activity is on screen.
            stack.push(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes the screen as a PNG and prints its texts. */
    void screen(String step) throws Exception {
        View root = current().getWindow().getDecorView();
        // A size of at least 1 keeps createBitmap from throwing before the first layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // Names carry a two-digit counter and the step with unusual characters replaced by '_';
        // for example, shot 3 of tap:button_ok becomes 03-tap_button_ok.png.
        File file = new File(dir, String.format("%02d-%s.png", shot++, step.replaceAll("[^A-Za-z0-9_=.-]", "_")));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        texts(root, texts);
        ShadowActivity.PermissionsRequest asked = shadowOf(current()).getLastRequestedPermission();
        // Only a request not yet answered is reported as a showing dialog.
        if (asked != null && asked != answered)
            texts.append("\n   [permission dialog: ").append(String.join(", ", asked.requestedPermissions)).append(']');
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // Only entries added since the last screen are scanned. Those tagged PETRONE, or whose
        // message starts with " PRESS UP", are printed.
        for (; logged < logs.size(); logged++)
            if (logs.get(logged).tag.equals("PETRONE") || logs.get(logged).msg.startsWith(" PRESS UP"))
                texts.append("\n   [log: ").append(logs.get(logged).msg).append(']');
        System.out.println("== " + step + " -> " + current().getClass().getSimpleName() + " (" + file + ")" + texts);
    }

    private static void texts(View v, StringBuilder out) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            // An empty EditText shows its hint in brackets instead.
            if (text.length() == 0 && v instanceof EditText && ((EditText) v).getHint() != null)
                text = "(" + ((EditText) v).getHint() + ")";
            if (text.length() > 0) {
                // Views whose id is not above 0 print their text without a name.
                String name = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) + ": " : "";
                out.append("\n   ").append(name).append(text.toString().replace('\n', ' '));
            }
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }
}
