/*
 * Drives the offline battle screen through Robolectric on a landscape phone layout. Each test
 * opens the screen with battle(), which links the phone, picks a character and a team, equips
 * items and presses start. Tests then move time with run (real time) or skip (main looper clock
 * only). They feed hits through the drone's debug hit endpoint or straight into RecvPetroneIR, and
 * check the HP and TP gauges, the info texts and the JSON state the drone reports. Every test ends
 * in close(), which waits for the drone to land before pressing back, because back does not close
 * the screen while the drone flies.
 */
package co.kr.welletia.petrone;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import co.kr.welletia.common.controller.DroneController;
import co.kr.welletia.common.view.ViewBattleGauge;
import co.kr.welletia.common.view.ViewBattleInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static co.kr.welletia.petrone.BattlePhone.doubleTap;
import static co.kr.welletia.petrone.BattlePhone.equip;
import static co.kr.welletia.petrone.BattlePhone.fired;
import static co.kr.welletia.petrone.BattlePhone.gauge;
import static co.kr.welletia.petrone.BattlePhone.hit;
import static co.kr.welletia.petrone.BattlePhone.landed;
import static co.kr.welletia.petrone.BattlePhone.lastShot;
import static co.kr.welletia.petrone.BattlePhone.skip;
import static co.kr.welletia.petrone.BattlePhone.until;
import static co.kr.welletia.petrone.MainScreen.opened;
import static co.kr.welletia.petrone.MainScreen.run;
import static co.kr.welletia.petrone.MainScreen.tap;
import static co.kr.welletia.petrone.WifiDrone.drone;
import static co.kr.welletia.petrone.WifiDrone.text;
import static co.kr.welletia.petrone.WifiDrone.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Offline battle with the drone stand-in linked over Wi-Fi, and the rules it rests on: damage, item checks, effects ending. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-hdpi")
public class BattleOfflineTest {

    /** The offline battle opened from the battle menu; Tiger of this team (red: true) is picked, these items equipped, started. */
    private static BattleOfflineActivity battle(boolean red, int character, int... items) throws Exception {
        // A null nickname skips the sign-in fields, so the offline battle runs with no player
        // signed in.
        MainActivity main = BattlePhone.linked(null, 0);
        tap(main, R.id.button_main_battle);
        tap(main, R.id.button_main_offline);
        BattleOfflineActivity battle = opened(main, BattleOfflineActivity.class);
        // The character is the caller's button id, such as R.id.btn_tiger; the team button is then
        // chosen from red.
        tap(battle, character);
        tap(battle, red ? R.id.battleoffline_red : R.id.battleoffline_blue);
        // items[i] goes into slot i + 1, so the first number given ends up behind
        // battle_button_item1.
        equip(battle, items);
        tap(battle, R.id.battleoffline_start);
        return battle;
    }

    /**
     * Waits up to 4 s of real time for DroneStatus to report flight; later shots and hits in the
     * tests assume the drone is airborne.
     */
    private static void takeOff(BattleOfflineActivity battle) throws Exception {
        tap(battle, R.id.button_bottom_takeoff);
        until(BattlePhone::flying, 4000);
    }

    /** Back once the drone is on the ground closes the screen (and stops its control timer). */
    private static void close(BattleOfflineActivity battle) throws Exception {
        // landed() also needs the drone link, so a dropped link times out here instead of passing
        // as a landing.
        until(BattlePhone::landed, 5000);
        tap(battle, R.id.button_battleoffline_back);
        assertTrue(battle.isFinishing());
    }

    @Test
    public void offlineBattleFromTheMenuToTheLanding() throws Exception {
        // Blue team with items 1 and 14, which the later steps use from slots 1 and 2.
        BattleOfflineActivity battle = battle(false, R.id.btn_tiger, 1, 14);
        assertEquals(0x09, drone().getJSONObject("led").getInt("armMode"));   // blue team lights
        // The slot-2 button has a drawable only if equip put item 14 there.
        assertNotNull(((ImageButton) battle.findViewById(R.id.battleoffline_bottom_lobby).findViewById(R.id.battle_button_item2)).getDrawable());
        assertEquals("5", text(battle, R.id.txt_info_left));
        // 6.5 s of real time is enough for the "5" count to end, after which the same text shows a
        // clock of the form 00:0 followed by one digit.
        run(6500);
        assertTrue(text(battle, R.id.txt_info_left).matches("00:0\\d"));
        takeOff(battle);

        // A double tap on the right lever is the shot; lastShot then waits for the IR word to
        // reach the drone's fired list.
        doubleTap(battle, R.id.leverRight);
        lastShot("12 20 00 01 00");                     // blue, Tiger, no item
        hit("red", 0x00010000);
        // Waits for the hit to land, then allows no more than 42 HP of damage from it.
        until(() -> gauge(battle, R.id.hud_hp) < 300, 3000);
        assertTrue(gauge(battle, R.id.hud_hp) >= 300 - 42);
        // HP goes back to the 300 maximum. TP ends at 650, so with the 100 TP cost the Tiger held
        // 750.
        tap(battle, R.id.battle_button_item1);                          // Repair Kit: +100 HP for 100 TP
        assertEquals(300, gauge(battle, R.id.hud_hp));
        assertEquals(650, gauge(battle, R.id.hud_tp));
        // The Jammer is sent as a shot whose last byte is the item number (0e is 14), and it costs
        // 150 TP (650 to 500).
        tap(battle, R.id.battle_button_item2);                          // Jammer goes out by IR
        lastShot("12 20 00 01 0e");
        assertEquals(500, gauge(battle, R.id.hud_tp));

        tap(battle, R.id.button_battleoffline_back);
        assertFalse(battle.isFinishing());                              // not while flying
        // Each pass first moves the looper clock past the 3 s hit lock, so the next hit counts. It
        // then requires HP to fall, and it stops once HP reaches 0.
        while (gauge(battle, R.id.hud_hp) > 0) {
            int hp = gauge(battle, R.id.hud_hp);
            skip(3100);                                                 // the last hit's pause
            hit("red", 0x00010000);
            until(() -> gauge(battle, R.id.hud_hp) < hp, 3000);
        }
        assertEquals("Game over", text(battle, R.id.txt_info_message));
        // No landing is sent here, so close() passes only if the drone comes down by itself after
        // the game ends.
        close(battle);
    }

    /** A hit from the own team does nothing; the attacker's character sets the damage; a hit within 3 s of the last is dropped; 1 HP left shows. */
    @Test
    public void hitDamage() throws Exception {
        // Red Rhino with no items, so HP starts at the full 300.
        BattleOfflineActivity battle = battle(true, R.id.btn_rhino);
        // A word from the player's own team must leave HP at 300; run(100) lets the main looper
        // handle the posted hit.
        battle.RecvPetroneIR(new byte[] {0x10, 0, 1, 0});
        run(100);
        assertEquals(300, gauge(battle, R.id.hud_hp));
        battle.RecvPetroneIR(new byte[] {0x20, 0, 3, 0});                // Wolf (ATK 50) on Rhino (DEF 100): 0 to 4
        run(100);
        int hp = gauge(battle, R.id.hud_hp);
        // Worked range: Wolf's attack on Rhino's defence gives 0 to 4 damage, so HP must lie
        // between 296 and 300.
        assertTrue(hp <= 300 && hp >= 296);
        // Sent at once after the last hit, this Tiger shot falls inside the 3 s lock and must not
        // change HP.
        battle.RecvPetroneIR(new byte[] {0x20, 0, 1, 0});
        run(100);
        assertEquals(hp, gauge(battle, R.id.hud_hp));
        // skip moves only the looper clock. The lock expiring here shows that the lock is timed by
        // looper-scheduled steps.
        skip(3000);
        battle.RecvPetroneIR(new byte[] {0x20, 0, 1, 0});                // Tiger (ATK 100): 25 to 29
        run(100);
        assertTrue(hp - gauge(battle, R.id.hud_hp) >= 25 && hp - gauge(battle, R.id.hud_hp) <= 29);
        // After a further skip, recvDamage gets the negative difference to 1 HP. For example, HP
        // 272 gives recvDamage(-271), which leaves 1.
        skip(3000);
        ((ViewBattleInfo) view(battle, R.id.view_battleoffline_info)).recvDamage(1 - gauge(battle, R.id.hud_hp));
        run(100);
        // The gauge must still report 1 rather than rounding down to empty.
        assertEquals(1, gauge(battle, R.id.hud_hp));                     // a sliver of HP still draws
        close(battle);
    }

    /** Items need their TP and the TP share they ask for, out of the character's own TP; HP and TP changes keep to the maxima. */
    @Test
    public void itemChecks() throws Exception {
        // Rhino with Turbo, Overdrive and Repair Kit in slots 1 to 3; the Rhino's TP maximum is
        // 500.
        BattleOfflineActivity battle = battle(true, R.id.btn_rhino, 7, 3, 1);   // Rhino: 500 TP
        assertEquals(500, gauge(battle, R.id.hud_tp));
        View slot = view(battle, R.id.battle_button_item1);             // a finger lifted left of the slot uses nothing
        long t = SystemClock.uptimeMillis();
        // Touch down inside the slot, then lift at x = -10, outside it. No item is used, so TP
        // stays at 500.
        slot.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        slot.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, -10, 10, 0));
        assertEquals(500, gauge(battle, R.id.hud_tp));
        // Worked limits with a 500 TP maximum: 500 to 400 and 400 to 300 pass. At 300 (60 %) one
        // more use gives 200. At 200 (40 %) the use is refused, so the last value stays 200.
        for (int tp : new int[] {400, 300, 200, 200}) {                 // Turbo: 100 TP, only with half the TP or more
            tap(battle, R.id.battle_button_item1);
            assertEquals(tp, gauge(battle, R.id.hud_tp));
            // Moves past the slot's cool-down so that each tap is judged on TP alone.
            skip(2000);                                                 // the slot's pause after a use
        }
        // Overdrive cuts the HP maximum from 300 to 250, clamps current HP to 250, and raises TP
        // from 200 to 300.
        tap(battle, R.id.battle_button_item2);                          // Overdrive: max HP -50, TP +100
        assertEquals(250, ((ViewBattleGauge) view(battle, R.id.hud_hp)).getMax());
        assertEquals(250, gauge(battle, R.id.hud_hp));
        assertEquals(300, gauge(battle, R.id.hud_tp));
        // With HP already at its 250 maximum, the kit still charges 100 TP (300 to 200) but HP
        // does not exceed the maximum.
        tap(battle, R.id.battle_button_item3);                          // Repair Kit: no more than the max
        assertEquals(250, gauge(battle, R.id.hud_hp));
        assertEquals(200, gauge(battle, R.id.hud_tp));
        close(battle);
    }

    /** When an effect's time is over it stops: the push of Afterburner, a jam or team swap from a hit, the item Jamming Rounds puts in shots. */
    @Test
    public void effectsEnd() throws Exception {
        // Red Wolf with Afterburner in slot 1 and Jamming Rounds in slot 2.
        BattleOfflineActivity battle = battle(true, R.id.btn_wolf, 8, 18);
        run(6500);
        takeOff(battle);
        tap(battle, R.id.battle_button_item1);                          // Afterburner: forward only, steady, 3 s
        // While Afterburner lasts, the drone's control array keeps only a fixed forward value of
        // 8, whatever the levers do.
        assertEquals("[0,0,0,8]", drone().getJSONArray("control").toString());
        tap(battle, R.id.battle_button_item2);                          // Jamming Rounds: 10 s
        // Both blue hits arrive together, so the jam and the team swap share one 5 s window.
        hit("blue", 0x0E010000);                                        // Jammer: no shots for 5 s
        hit("blue", 0x0D010000);                                        // Traitor Beam: shots for blue for 5 s
        run(1000);
        // The fired count is taken after the hits; a shot while jammed must not add to it.
        int shots = fired().length();
        doubleTap(battle, R.id.leverRight);
        assertEquals(shots, fired().length());
        // 1 s plus 4.5 s puts the test past both the 5 s effects and the 3 s Afterburner, so
        // control drops back to zeros.
        run(4500);
        assertEquals("[0,0,0,0]", drone().getJSONArray("control").toString());
        doubleTap(battle, R.id.leverRight);
        // The swap is over, so the shot carries red again. Jamming Rounds is still within its 10
        // s, so the last byte is 12 (item 18).
        lastShot("11 10 00 03 12");                     // red, Wolf, item 18
        // Another 5 s puts the test past the 10 s of Jamming Rounds, so the item byte returns to
        // 00.
        run(5000);
        doubleTap(battle, R.id.leverRight);
        lastShot("11 10 00 03 00");
        // HP never reached 0 in this test, so the landing is commanded directly before close()
        // waits for it.
        DroneController.getInstance().sendLanding();
        close(battle);
    }
}
