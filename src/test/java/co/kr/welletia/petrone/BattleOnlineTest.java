/*
 * Plays online battles against a socket.io battle server on port 8000 of the host named by the
 * petrone.server system property, through both the lobby on the main screen and the battle screen.
 * Player is a separate client socket that acts as another phone from outside the app. hostRoom
 * uses it to create a room, join() enters a room through the lobby's number dialog, and slow()
 * puts a relay in front of the server that delays each new session. Debug endpoints add bots on
 * the server and hits on the drone. The tests check the screens and also the shared state of the
 * PetroneBattleController singleton, which is why later steps read redteam, master and myinfo
 * straight from it.
 */
package co.kr.welletia.petrone;

import android.app.Activity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import co.kr.welletia.common.controller.DroneStatus;
import co.kr.welletia.common.controller.PetroneBattleController;
import co.kr.welletia.common.view.PetroneMemberInfo;
import co.kr.welletia.common.view.ViewBattleRoomMember;
import co.kr.welletia.common.view.ViewItemInventory;

import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.concurrent.Callable;

import static co.kr.welletia.petrone.BattlePhone.equip;
import static co.kr.welletia.petrone.BattlePhone.gauge;
import static co.kr.welletia.petrone.BattlePhone.hit;
import static co.kr.welletia.petrone.BattlePhone.keys;
import static co.kr.welletia.petrone.BattlePhone.lastShot;
import static co.kr.welletia.petrone.BattlePhone.until;
import static co.kr.welletia.petrone.GamepadTest.press;
import static co.kr.welletia.petrone.MainScreen.opened;
import static co.kr.welletia.petrone.MainScreen.run;
import static co.kr.welletia.petrone.MainScreen.tap;
import static co.kr.welletia.petrone.WifiDrone.text;
import static co.kr.welletia.petrone.WifiDrone.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Online battle through the main screen's lobby and the battle screen against the battle server stand-in, and the room info it rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-hdpi")
public class BattleOnlineTest {

    /** Another phone's player on the battle server, speaking as the app's controller does. */
    private static final class Player {
        final Socket socket;
        /**
         * These fields are written on socket.io's event threads and polled by until() on the test
         * thread, hence volatile. joined holds the rid of the latest join reply and stays 0 until
         * one arrives.
         */
        volatile int joined, itemsUsed;
        volatile boolean dropped;

        Player() {
            IO.Options options = new IO.Options();
            // forceNew gives each Player its own connection instead of sharing a manager with
            // other sockets to the same server. With reconnection off, a drop by the server sets
            // dropped and the socket stays down.
            options.forceNew = true;
            options.reconnection = false;
            socket = IO.socket(URI.create("http://" + System.getProperty("petrone.server") + ":8000/petrone_battle"), options);
            // The server sends the join reply as a JSON string in args[0], not as an object.
            socket.on("join", args -> joined = json((String) args[0]).optInt("rid"));
            socket.on("disconnect", args -> dropped = true);
            socket.on("useitem", args -> itemsUsed++);
            socket.connect();
        }

        void emit(String event, String data) throws Exception {
            // Emits made before the handshake finishes would be buffered or lost, so the call
            // first waits up to 3 s for connected.
            until(socket::connected, 3000);
            socket.emit(event, json(data));
        }

        private static JSONObject json(String text) {
            try {
                return new JSONObject(text);
            } catch (JSONException e) {
                // The parse failure becomes an AssertionError, so callers and socket listeners
                // need not handle JSONException.
                throw new AssertionError(e);
            }
        }
    }

    /** A room of another player (Host, level 3): its number. */
    private static int hostRoom(Player host) throws Exception {
        // The payload uses org.json's lenient syntax: unquoted keys and single-quoted strings.
        host.emit("createRoom", "{userinfo:{uid:990001, nickname:'Host', level:3}}");
        until(() -> host.joined > 0, 3000);
        return host.joined;
    }

    /** A way to the battle server's port 8000 on which each new session's handshake takes 1.2 s: its host. */
    private static String slow(String server) throws Exception {
        // Keeps the server's address but replaces its last run of digits with 9 (a.b.c.12 becomes
        // a.b.c.9). The relay therefore needs a numeric address that can be bound on this machine.
        String host = server.replaceAll("\\d+$", "9");
        ServerSocket way = new ServerSocket(8000, 50, InetAddress.getByName(host));
        daemon(() -> {
            while (true) {
                // Every connection accepted from the app gets its own new connection to the real
                // server, with one pump thread for each direction.
                java.net.Socket app = way.accept(), battle = new java.net.Socket(server, 8000);
                daemon(() -> pass(battle, app));
                daemon(() -> pass(app, battle));
            }
        });
        return host;
    }

    private static Void pass(java.net.Socket from, java.net.Socket to) throws Exception {
        // Both sockets close when either direction ends, which makes the opposite pump's read fail
        // and end its thread too.
        try (java.net.Socket in = from; java.net.Socket out = to) {
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream, so the n > 0 test ends the loop.
            for (int n; (n = in.getInputStream().read(buffer)) > 0; ) {
                String head = new String(buffer, 0, n);
                // Only a chunk that starts a GET request is checked. Engine.IO's first handshake
                // request has no sid= parameter while later polls carry one, so only session opens
                // wait 1.2 s.
                if (head.startsWith("GET ") && !head.split(" ")[1].contains("sid=")) Thread.sleep(1200);  // a new session
                out.getOutputStream().write(buffer, 0, n);
            }
        }
        return null;
    }

    /**
     * Daemon threads never hold the JVM open after the tests. Any exception, such as a socket
     * closing, simply ends the thread.
     */
    private static void daemon(Callable<?> work) {
        Thread thread = new Thread(() -> {
            try {
                work.call();
            } catch (Exception e) {
                // the link closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static String member(Activity screen, int slot) {
        return ((TextView) screen.findViewById(slot).findViewById(R.id.battle_text)).getText().toString();
    }

    private static String result(Activity screen, int row, int column) {
        return ((TextView) screen.findViewById(row).findViewById(column)).getText().toString();
    }

    /**
     * The join reply comes back over the socket, so the new activity is waited for before opened()
     * takes it.
     */
    private static BattleOnlineActivity join(MainActivity main, int room) throws Exception {
        tap(main, R.id.btn_battle_join);
        keys(main, R.id.edit_roomid, "" + room);
        tap(main, R.id.btn_room_ok);
        until(() -> shadowOf(main).peekNextStartedActivity() != null, 5000);
        return opened(main, BattleOnlineActivity.class);
    }

    @Test
    public void onlineBattleFromTheLobbyToTheResult() throws Exception {
        MainActivity main = BattlePhone.linked("Ace", 990020);
        tap(main, R.id.button_main_battle);
        tap(main, R.id.button_main_online);
        tap(main, R.id.btn_battle_join);
        // Letters typed through the keyboard are filtered out of the number field, and OK stays
        // disabled for an empty number.
        keys(main, R.id.edit_roomid, "ab");                             // the number field takes no letters
        assertEquals("", text(main, R.id.edit_roomid));
        assertFalse(view(main, R.id.btn_room_ok).isEnabled());
        // An unknown room makes the server drop the link. The lobby must remain, with no battle
        // screen started.
        keys(main, R.id.edit_roomid, "424242");                         // no such room: the server drops the link
        tap(main, R.id.btn_room_ok);
        until(() -> !PetroneBattleController.getInstance().isConnected(), 3000);
        run(500);
        assertNotNull(view(main, R.id.btn_battle_create));
        assertNull(shadowOf(main).peekNextStartedActivity());
        tap(main, R.id.btn_battle_join);
        assertFalse(view(main, R.id.btn_room_ok).isEnabled());         // no empty number to join
        keys(main, R.id.edit_roomid, "42");
        ((EditText) view(main, R.id.edit_roomid)).setText("");          // cleared after Done: no join
        tap(main, R.id.btn_room_ok);
        assertFalse(view(main, R.id.btn_room_ok).isEnabled());
        tap(main, R.id.btn_room_cancel);

        String server = System.getProperty("petrone.server");
        // The relay's 1.2 s handshake is why this wait allows 10 s. The property is restored
        // straight after, so later URLs and Players reach the server directly.
        System.setProperty("petrone.server", slow(server));              // a server that takes 1.2 s to open a session
        tap(main, R.id.btn_battle_create);
        until(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);
        System.setProperty("petrone.server", server);
        BattleOnlineActivity battle = opened(main, BattleOnlineActivity.class);
        until(() -> member(battle, R.id.battle_red1).equals("Ace Lv.1"), 3000);
        String room = text(battle, R.id.text_battle_roomid);
        // The debug endpoint adds a bot player to the room named by the room id shown on screen.
        BattlePhone.get("http://" + System.getProperty("petrone.server") + ":8000/debug/bot?room=" + room);
        until(() -> member(battle, R.id.battle_blue1).equals("Bot1 Lv.1"), 3000);
        tap(battle, R.id.btn_wolf);
        // The attack text changes only once the server's room info carries the pick, so this
        // checks the round trip rather than a local update.
        until(() -> text(battle, R.id.text_attack).equals("50"), 3000);  // the server's room info has Wolf
        tap(battle, R.id.btn_blueteam);
        // blue1 already holds the bot, so the move puts the player into blue2 and empties red1.
        until(() -> member(battle, R.id.battle_blue2).equals("Ace Lv.1") && member(battle, R.id.battle_red1).isEmpty(), 3000);
        tap(battle, R.id.btn_redteam);
        until(() -> member(battle, R.id.battle_red1).equals("Ace Lv.1"), 3000);
        equip(battle, 1);
        BattlePhone.get("http://" + System.getProperty("petrone.server") + ":8000/debug/bot?room=" + room);
        until(() -> member(battle, R.id.battle_blue2).equals("Bot2 Lv.1"), 3000);

        // START, not READY, shows because the player created the room.
        assertEquals("START", text(battle, R.id.btn_ready));
        tap(battle, R.id.btn_ready);
        until(() -> view(battle, R.id.view_battleonline_controller) != null, 3000);
        hit("blue", 0x100);                                             // Bot2's shot seen by the drone: 57 on Wolf
        // Worked value: 300 - 57 = 243 after the shot on Wolf.
        until(() -> gauge(battle, R.id.hud_hp) == 243, 3000);
        tap(battle, R.id.battle_button_item1);                          // Repair Kit: the server gets HP 300 back
        // The Repair Kit's HP is checked in the controller's copy of red slot 1, which is filled
        // from the server.
        until(() -> PetroneBattleController.getInstance().redteam[0].getHP() == 300, 3000);

        until(() -> view(battle, R.id.text_winner) != null, 30000);    // the bots fire every 2 s, Bot1 first
        assertEquals("Lose.", text(battle, R.id.text_winner));
        // On the result screen the blue team button shows the winning side, whose caption changes
        // to "Winner!!!".
        tap(battle, R.id.btn_blueteam);
        assertEquals("Winner!!!", text(battle, R.id.text_winner));
        assertEquals("Bot1", result(battle, R.id.result_member1, R.id.result_name));
        assertEquals("1", result(battle, R.id.result_member2, R.id.result_rank));    // Bot2: its shot on top of as many hits
        int bot1 = Integer.parseInt(result(battle, R.id.result_member1, R.id.result_score));
        // Bot1's rank depends on the two scores: 2 if Bot2 scored more, otherwise 1.
        assertEquals(bot1 < Integer.parseInt(result(battle, R.id.result_member2, R.id.result_score)) ? "2" : "1",
                result(battle, R.id.result_member1, R.id.result_rank));
        tap(battle, R.id.btn_result_close);
        assertTrue(battle.isFinishing());
        // A fresh client trying to join the closed room must be dropped by the server within 3 s.
        Player late = new Player();                                     // the room closed when its last player left
        late.emit("join", "{roomid:" + room + ", userinfo:{uid:990002, nickname:'Late', level:1}}");
        until(() -> late.dropped, 3000);
    }

    @Test
    public void joinedRoomReadyThenTheMastersStart() throws Exception {
        // StandIns.start() comes before the other Player and the link, as in roomInfoParsing.
        StandIns.start();
        Player host = new Player();
        int room = hostRoom(host);
        MainActivity main = BattlePhone.linked("Joe", 990030);
        tap(main, R.id.button_main_battle);
        tap(main, R.id.button_main_online);
        tap(main, R.id.btn_battle_join);
        // The refused join drops the controller's link, and join() below must succeed on a new
        // one.
        keys(main, R.id.edit_roomid, "424243");                         // refused: the link drops
        tap(main, R.id.btn_room_ok);
        until(() -> !PetroneBattleController.getInstance().isConnected(), 3000);
        BattleOnlineActivity battle = join(main, room);                 // joins once the link is up again
        until(() -> member(battle, R.id.battle_red1).equals("Host Lv.3") && member(battle, R.id.battle_blue1).equals("Joe Lv.1"), 3000);
        InputDevice pad = Plugs.gamepad(Plugs.XBOX);
        // Y twice, 100 ms apart, fires like the double tap. Before any pick, the shot carries
        // blue, slot 1 and the server's default Tiger.
        press(battle, pad, KeyEvent.KEYCODE_BUTTON_Y);
        Thread.sleep(100);
        press(battle, pad, KeyEvent.KEYCODE_BUTTON_Y);
        lastShot("11 20 00 01 00");                                     // before any pick: blue, slot 1, the server's Tiger
        tap(battle, R.id.btn_rhino);
        // Four items fill all four slots, which the gamepad steps below depend on.
        equip(battle, 6, 5, 2, 1);
        // READY, not START, shows because this player did not create the room.
        assertEquals("READY", text(battle, R.id.btn_ready));
        tap(battle, R.id.btn_ready);
        // CANCEL shows only after the server confirms the ready.
        until(() -> text(battle, R.id.btn_ready).equals("CANCEL"), 3000);   // the server took the ready
        host.emit("start", "{userinfo:{uid:990001}}");
        until(() -> view(battle, R.id.view_battleonline_controller) != null, 3000);
        // The battle view appears on start, but the countdown begins only after the master's
        // readyForBattle.
        host.emit("readyForBattle", "{userinfo:{uid:990001}}");
        until(() -> text(battle, R.id.txt_info_left).equals("4"), 4000);    // the countdown runs
        tap(battle, R.id.button_bottom_takeoff);
        until(BattlePhone::flying, 4000);
        tap(battle, R.id.battle_button_item1);                          // Shield, 5 s: the room hears of it once
        until(() -> host.itemsUsed == 1, 3000);
        run(5500);
        // Five and a half seconds past the 5 s Shield, the effect's end must not be reported as
        // another useitem.
        assertEquals("its end is no second use", 1, host.itemsUsed);
        // Xbox B, Sony C and the generic pad's B are each that make's last item button, so each
        // press aims at slot 4.
        press(battle, pad, KeyEvent.KEYCODE_BUTTON_B);                 // each make's last item button: slot 4, Repair Kit (100 TP)
        press(battle, Plugs.gamepad(Plugs.SONY), KeyEvent.KEYCODE_BUTTON_C);
        press(battle, Plugs.gamepad(Plugs.OTHER), KeyEvent.KEYCODE_BUTTON_B);
        assertEquals(50, gauge(battle, R.id.hud_tp));
        // Cutting the master's socket leaves red empty, so blue wins at once.
        host.socket.disconnect();                                       // red has nobody left: blue wins
        run(500);
        // The result appears only after the winner's drone lands, so the takeoff button is pressed
        // again to land it.
        tap(battle, R.id.button_bottom_takeoff);                        // the winner lands, then sees the result
        until(() -> view(battle, R.id.text_winner) != null, 4000);
        assertEquals("Winner!!!", text(battle, R.id.text_winner));
        tap(battle, R.id.btn_result_close);
        assertTrue(battle.isFinishing());
    }

    /** The battle views made in code with only a context are whole; a member's entry shows again once a player takes its slot. */
    @Test
    public void viewsMadeInCode() throws Exception {
        // Host.setUp() prepares what the views need before any activity exists.
        Host.setUp();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // These calls fail if views built from a context alone leave their inner views unset.
        new ViewBattleRoomMember(screen).setTeam(true);
        new ViewItemInventory(screen).disableSelectedItem();
        PetroneMemberInfo entry = new PetroneMemberInfo(screen);
        entry.setImageID(R.drawable.battle_status_12);
        // Without a player in slot 1 of red, updatePlayer hides the entry.
        entry.initValue(true, 1, 300);
        entry.updatePlayer();
        run(100);
        assertEquals(View.INVISIBLE, entry.getVisibility());
        // Filling red slot 1 in the controller makes the same entry visible on its next update.
        PetroneBattleController.getInstance().redteam[1].setPlayer(true, 990040, "Sam", 300, 300, 1, 1);
        entry.updatePlayer();
        run(100);
        assertEquals(View.VISIBLE, entry.getVisibility());
    }

    /** Room info fills each team's four slots and the player's own copy, follows changes, and clears a slot that is left. */
    @Test
    public void roomInfoParsing() throws Exception {
        Host.setUp();
        StandIns.start();
        DroneStatus.getInstance().uid = 990010;
        DroneStatus.getInstance().nickname = "Pat";
        DroneStatus.getInstance().loginID = "pat@example.org";
        // The activity is set up only so that its lobby listener is registered; the room join
        // below relies on it.
        Robolectric.buildActivity(MainActivity.class).setup();         // the lobby's listener
        Player host = new Player();
        int room = hostRoom(host);
        PetroneBattleController battle = PetroneBattleController.getInstance();
        until(battle::isConnected, 3000);
        // Joins directly through the controller, so no dialog is involved; the join is done once
        // blue slot 1 holds this player's uid.
        battle.onRoomJoin(room);
        until(() -> battle.blueteam[0].getUID() == 990010, 3000);
        assertEquals(room, battle.roomid);
        assertEquals(990001, battle.master);
        assertEquals("Host", battle.redteam[0].getNickname());
        assertEquals(3, battle.redteam[0].getLevel());
        // An empty slot reads as uid 0.
        assertEquals(0, battle.redteam[1].getUID());
        assertFalse(battle.myinfo.getTeam());
        assertEquals("Pat", battle.myinfo.getNickname());
        assertEquals(300, battle.myinfo.getHP());
        // A selectmode from the master must reach the controller. Character 2 brings its DEF value
        // along with it.
        host.emit("selectmode", "{mode:2, userinfo:{uid:990001}}");
        until(() -> battle.redteam[0].getCharacter() == 2, 3000);
        assertEquals(100, battle.redteam[0].getDEF());
        host.socket.disconnect();
        // When the master leaves, the slot is cleared and master passes to the remaining player,
        // 990010.
        until(() -> battle.redteam[0].getUID() == 0, 3000);
        assertEquals(990010, battle.master);
        battle.connectionClose();
    }
}
