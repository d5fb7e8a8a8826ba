/*
 * Drives the login, sign-up, reset and main activities under Robolectric by typing into fields and
 * dispatching taps. An account server, reached over HTTP at the host in the petrone.server
 * property, makes accounts, sets up state and confirms results. Main-looper work only runs when
 * idle() is called. Server replies arrive in real time, so until() alternates idling with short
 * sleeps. DroneStatus is a shared singleton, so setUp clears its sign-in fields before each test.
 */
package co.kr.welletia.petrone;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import co.kr.welletia.common.controller.DroneStatus;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The account screens against the account server stand-in, and the answers sign-in branches on. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() throws Exception {
        // Both run before any activity is built, so every screen in the test starts with them in
        // place.
        Host.setUp();
        StandIns.start();
        // Grants up front the permissions the login screen lists in perms, so no test stops at a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(new login().perms);
        // Cleared so a sign-in from an earlier test cannot satisfy this test's assertions.
        DroneStatus.getInstance().loginID = null;
        DroneStatus.getInstance().uid = 0;
    }

    /** A wrong password shows the alert; the right one fills DroneStatus and opens the main screen; ticked, the next start signs in by itself. */
    @Test
    public void signInWithPasswordThenAutoSignIn() throws Exception {
        String email = newAccount("secret1");
        // Signs in directly on port 8000 to learn the uid, then records a 90-unit flight for it.
        // That flight is later expected in onlineFlightTime.
        int uid = post(":8000/auth/petrone/signin", "email", email, "password", "secret1").getInt("uid");
        post("/petrone/flight", "uid", "" + uid, "time", "90");

        login screen = Robolectric.buildActivity(login.class).setup().get();
        signIn(screen, email, "wrong11");
        assertEquals(text(R.string.messageFailPassword), waitForAlert(screen));
        tap(screen.findViewById(R.id.button_alert_ok));
        // Ticks auto sign-in only after the failed attempt, so the successful sign-in below is the
        // one that stores it.
        tap(screen.findViewById(R.id.button_autosignin));
        signIn(screen, email, "secret1");
        waitForMain(screen);
        assertEquals(email, DroneStatus.getInstance().loginID);
        assertEquals(uid, DroneStatus.getInstance().uid);
        assertEquals(90, DroneStatus.getInstance().onlineFlightTime, 0);

        // Zeroing uid proves the next screen refills it through auto sign-in rather than keeping
        // the old value.
        DroneStatus.getInstance().uid = 0;
        login next = Robolectric.buildActivity(login.class).setup().get();
        waitForMain(next);
        assertEquals(uid, DroneStatus.getInstance().uid);
    }

    /** The phone's Google and Facebook accounts sign in (the server gets their e-mail). */
    @Test
    public void googleAndFacebookSignIn() throws Exception {
        for (String service : new String[] {"google", "facebook"}) {
            String email = fresh();
            // The account is set per service and cleared at the end of each pass, so the next pass
            // sees only its own account.
            Host.signInAs(service, email);
            login screen = Robolectric.buildActivity(login.class).setup().get();
            screen.findViewById(service.equals("google") ? R.id.button_google_signin : R.id.button_facebook_signin).performClick();
            idle();
            // The activity started by the button is handed back as a result. The loop then waits
            // for the main screen.
            assertTrue(Host.answerSignIn(screen, shadowOf(screen).getNextStartedActivity()));
            waitForMain(screen);
            assertEquals(email, DroneStatus.getInstance().loginID);
            assertTrue(DroneStatus.getInstance().uid > 0);
            Host.signInAs(service, null);
        }
    }

    /** A Facebook sign-in the server refuses shows its message and takes the loading cover down. */
    @Test
    public void refusedFacebookSignInFreesTheScreen() throws Exception {
        String email = fresh();
        // Registers this e-mail under a different Facebook id first, so the phone's Facebook
        // sign-in for it is refused.
        post("/Petrone/facebook_verification.php", "email", email, "fid", "fb-other", "idtoken", "t");
        Host.signInAs("facebook", email);
        login screen = Robolectric.buildActivity(login.class).setup().get();
        screen.findViewById(R.id.button_facebook_signin).performClick();
        idle();
        assertTrue(Host.answerSignIn(screen, shadowOf(screen).getNextStartedActivity()));
        assertEquals("This e-mail belongs to another Facebook account.", waitForAlert(screen));
        // Checks that the loading cover is hidden after a refusal, not just that the alert
        // appeared.
        assertFalse(screen.findViewById(R.id.connectingLayout).isShown());
        Host.signInAs("facebook", null);
    }

    /** With no Google account the sign-in fails with its message; Skip opens the main screen. */
    @Test
    public void noGoogleAccountFailsSkipOpensMain() {
        login screen = Robolectric.buildActivity(login.class).setup().get();
        screen.findViewById(R.id.button_google_signin).performClick();
        idle();
        // No account was set for Google, so the answered sign-in fails.
        assertTrue(Host.answerSignIn(screen, shadowOf(screen).getNextStartedActivity()));
        // alert() with no wait suffices because no server call is made here. Taking the started
        // activity above also means the next one read is the main screen.
        assertEquals(text(R.string.messageFailGoogle), alert(screen));
        tap(screen.findViewById(R.id.button_alert_ok));
        tap(screen.findViewById(R.id.button_skip));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** Sign-up: policy, a country from raw/country, e-mail and password (a mistyped confirmation is refused); a taken e-mail gets the server's message; the new account signs in. */
    @Test
    public void signUp() throws Exception {
        String email = fresh();
        // Round 0 creates the account. Round 1 repeats the same steps with the same e-mail to
        // reach the server's duplicate message.
        for (int round = 0; round < 2; round++) {
            SignupActivity screen = Robolectric.buildActivity(SignupActivity.class).setup().get();
            // The accept button stays disabled until the policy box is ticked.
            assertFalse(screen.findViewById(R.id.btn_policy_accept).isEnabled());
            screen.findViewById(R.id.accept_policy).performClick();
            screen.findViewById(R.id.btn_policy_accept).performClick();
            tap(screen.findViewById(R.id.btn_locale_search));
            tap(countryButton(screen.findViewById(R.id.layout_locale_list), "Japan"));
            assertEquals("Japan", ((TextView) screen.findViewById(R.id.txtCountryName)).getText().toString());
            tap(screen.findViewById(R.id.btn_locale_ok));
            type(screen, R.id.edit_userid, email);
            type(screen, R.id.edit_password, "secret1");
            type(screen, R.id.edit_password_confirm, "secret2");
            tap(screen.findViewById(R.id.btn_signup_ok));
            // Read with no wait because the mismatch is refused before any server call.
            assertEquals(text(R.string.messageDifferPassword), alert(screen));
            tap(screen.findViewById(R.id.button_alert_ok));
            type(screen, R.id.edit_password_confirm, "secret1");
            tap(screen.findViewById(R.id.btn_signup_ok));
            if (round == 1) {
                assertEquals("This e-mail is already registered.", waitForAlert(screen));
                break;
            }
            // Waits for the completion question, which appears only after the server answers.
            until(() -> screen.findViewById(R.id.button_question_ok) != null);
            assertEquals(text(R.string.messageSignupComplete), ((TextView) screen.findViewById(R.id.txt_question_message)).getText().toString());
            tap(screen.findViewById(R.id.button_question_ok));
            idle();
            assertTrue(screen.isFinishing());
        }
        login screen = Robolectric.buildActivity(login.class).setup().get();
        signIn(screen, email, "secret1");
        waitForMain(screen);
        // Auto sign-in was never ticked in this test, so the stored password is expected to be
        // empty.
        assertEquals("", screen.getSharedPreferences("petrone_login", 0).getString("login_password", null));
    }

    /** Password reset: e-mail, a wrong code (alert), the mailed code, a new password (a mistyped confirmation is refused); the new password signs in. */
    @Test
    public void resetPassword() throws Exception {
        String email = newAccount("secret1");
        ResetActivity screen = Robolectric.buildActivity(ResetActivity.class).setup().get();
        type(screen, R.id.edit_reset_userid, email);
        tap(screen.findViewById(R.id.btn_reset_userid_ok));
        until(() -> screen.findViewById(R.id.frame_reset_verify).isShown());
        // A fixed guess taken to differ from the mailed code, to reach the wrong-code alert.
        type(screen, R.id.edit_verify_code, "000000");
        tap(screen.findViewById(R.id.btn_verify_code_ok));
        assertEquals(text(R.string.insert_verify), waitForAlert(screen));
        tap(screen.findViewById(R.id.button_alert_ok));
        type(screen, R.id.edit_verify_code, mailedCode(email));
        tap(screen.findViewById(R.id.btn_verify_code_ok));
        until(() -> screen.findViewById(R.id.view_reset_password).isShown());
        type(screen, R.id.edit_password, "newpass1");
        type(screen, R.id.edit_password_confirm, "newpass2");
        tap(screen.findViewById(R.id.btn_reset_password_ok));
        assertEquals(text(R.string.messageDifferPassword), alert(screen));
        tap(screen.findViewById(R.id.button_alert_ok));
        type(screen, R.id.edit_password_confirm, "newpass1");
        tap(screen.findViewById(R.id.btn_reset_password_ok));
        until(() -> screen.findViewById(R.id.frame_reset_close).isShown());

        login signIn = Robolectric.buildActivity(login.class).setup().get();
        signIn(signIn, email, "secret1");
        // The old password must now fail, proving the reset took effect on the server.
        assertEquals(text(R.string.messageFailPassword), waitForAlert(signIn));
        tap(signIn.findViewById(R.id.button_alert_ok));
        signIn(signIn, email, "newpass1");
        waitForMain(signIn);
    }

    /** An account without a nickname gets the overlay on the main screen; a taken name is refused; a free one is saved. */
    @Test
    public void nicknameOnFirstSignIn() throws Exception {
        // nanoTime makes both names unique, so the taken one belongs only to the account made on
        // the next line.
        String taken = "N" + System.nanoTime(), mine = "M" + System.nanoTime();
        post("/Petrone/petrone_chekcer.php", "type", "updatenickname", "email", newAccount("secret1"), "nickname", taken);
        String email = newAccount("secret1");
        login screen = Robolectric.buildActivity(login.class).setup().get();
        signIn(screen, email, "secret1");
        Intent main = waitForMain(screen);

        // Builds the main screen from the exact intent the login screen started, extras included.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        View overlay = home.findViewById(R.id.edit_nickname);
        assertTrue(overlay.isShown());
        type(home, R.id.edit_nickname, taken);
        tap(home.findViewById(R.id.button_nickname_check));
        assertEquals(text(R.string.messageExistNickname), waitForAlert(home));
        tap(home.findViewById(R.id.button_alert_ok));
        type(home, R.id.edit_nickname, mine);
        tap(home.findViewById(R.id.button_nickname_check));
        until(() -> home.findViewById(R.id.button_nickname_ok).isEnabled());
        tap(home.findViewById(R.id.button_nickname_ok));
        // Done when the nickname field has left the layout, not merely when it is hidden.
        until(() -> home.findViewById(R.id.edit_nickname) == null);
        assertEquals(mine, DroneStatus.getInstance().nickname);
        // Reads the nickname back from a fresh server sign-in to show it was stored, not just set
        // locally.
        assertEquals(mine, post(":8000/auth/petrone/signin", "email", email, "password", "secret1").getString("nickname"));
    }

    /** Sign-in answers: result 0 and a short body are a wrong password, a missing field shows the answer; none opens the main screen. */
    @Test
    public void signInAnswers() throws Exception {
        // Served in order, one per sign-in attempt. An empty answer goes out with no body, and the
        // third lacks a field and is expected to appear verbatim.
        String[] answers = {"{\"result\":0}", "", "{\"result\":1,\"uid\":7}"};
        String[] shown = {text(R.string.messageFailPassword), text(R.string.messageFailPassword), answers[2]};
        // Replaces the property's trailing digits to get a second address, so this server on port
        // 8000 gets the sign-ins while the real one stays untouched.
        String server = System.getProperty("petrone.server"), fake = server.replaceAll("\\d+$", "250");
        HttpServer http = HttpServer.create(new InetSocketAddress(fake, 8000), 0);
        // A one-element array lets the handler lambda advance the answer index.
        int[] next = {0};
        http.createContext("/auth/petrone/signin", exchange -> {
            byte[] body = answers[next[0]++].getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no response body.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        // The finally block restores the property and stops the server even when an assertion
        // fails, so later tests reach the real server.
        System.setProperty("petrone.server", fake);
        try {
            login screen = Robolectric.buildActivity(login.class).setup().get();
            for (String message : shown) {
                signIn(screen, "someone@example.com", "secret1");
                assertEquals(message, waitForAlert(screen));
                assertFalse(screen.findViewById(R.id.connectingLayout).isShown());
                tap(screen.findViewById(R.id.button_alert_ok));
            }
            // Null means no attempt started the main screen.
            assertNull(shadowOf(screen).getNextStartedActivity());
        } finally {
            System.setProperty("petrone.server", server);
            http.stop(0);
        }
    }

    // ---- steps ----

    private static void signIn(login screen, String email, String password) {
        type(screen, R.id.edit_login_id, email);
        type(screen, R.id.edit_login_password, password);
        tap(screen.findViewById(R.id.button_signin));
    }

    private static Intent waitForMain(Activity screen) {
        // Peeks first so the wait does not consume the intent, then takes it, so later calls see
        // only newer activities.
        until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static String waitForAlert(Activity screen) {
        // Evaluates alert() again after the wait, so the returned text is the current text.
        until(() -> alert(screen) != null);
        return alert(screen);
    }

    private static String alert(Activity screen) {
        TextView ok = screen.findViewById(R.id.button_alert_ok);
        // The alert's text is read from the button_alert_ok view. Null means no alert is in the
        // layout.
        return ok == null ? null : ok.getText().toString();
    }

    private static View countryButton(ViewGroup list, String name) {
        // Each list row holds two country buttons. Both are checked before moving to the next row,
        // and an AssertionError fails the test when no button matches.
        for (int i = 0; i < list.getChildCount(); i++)
            for (int id : new int[] {R.id.btn_country_1, R.id.btn_country_2}) {
                TextView button = list.getChildAt(i).findViewById(id);
                if (button.getText().toString().equals(name)) return button;
            }
        throw new AssertionError("no country " + name);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** A finger down and up inside the view, as the app's touch listeners read it. */
    private static void tap(View v) {
        // Both events share one down time, with the up 80 ms later at the same point (1, 1), so
        // listeners see a short tap inside the view.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 1, 1, 0));
        // Runs whatever the tap posted before returning.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the server's answers arrive (real time) until the condition holds. */
    private static void until(BooleanSupplier condition) {
        // Polls every 20 ms for up to 10 s of wall-clock time, idling the main looper each turn.
        // The test fails if the condition never holds.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            idle();
            if (condition.getAsBoolean()) return;
            LockSupport.parkNanos(20_000_000);
        }
        fail("timed out");
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    // ---- the account server, as other users and the mail reach it ----

    private static String fresh() {
        // nanoTime keeps each generated e-mail unique within a run, so accounts never clash.
        return "u" + System.nanoTime() + "@example.com";
    }

    private static String newAccount(String password) throws Exception {
        String email = fresh();
        // Asserts result 1, so a test fails here rather than later if the server refuses the
        // account.
        assertEquals(1, post("/Petrone/signup_v2.php", "type", "signup", "email", email, "password", password, "country", "KR").getInt("result"));
        return email;
    }

    /**
     * fields must come in name/value pairs; only values are URL-encoded. A path starting with
     * ":8000" targets that port on the same host, and any other path targets the default HTTP
     * port.
     */
    private static JSONObject post(String path, String... fields) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2)
            form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + System.getProperty("petrone.server") + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The \A delimiter reads the whole body as one token. It must be a JSON object.
        return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    /** The reset code the server mailed (its log). */
    private static String mailedCode(String email) throws Exception {
        // Takes the first reset code logged for this e-mail. Each test's e-mail is unique, so only
        // that test's code matches.
        Matcher m = Pattern.compile("mail to " + Pattern.quote(email) + ": password reset code (\\d+)")
                .matcher(new String(Files.readAllBytes(Paths.get("target/stand-ins-test.log")), StandardCharsets.UTF_8));
        assertTrue(m.find());
        return m.group(1);
    }
}
