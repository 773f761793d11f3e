/*
 * Tests the guard in actor slot 2 by placing it and the player by hand and painting frames. The
 * guard only sights a player in front of it, within range and on its row, and this moves the meter
 * kept in progress. A full meter sets the alarm, after which the guard closes in and costs health
 * on touch. Fire from behind knocks a guard out, and empty health fails the mission.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GuardTest {

    /**
     * Resets the guard to x 180 facing right (flipped false); callers set flipped true to turn it
     * left.
     */
    private static Actor guardFacingRight() {
        Actor guard = Actor.actors[2];
        guard.posX = 180;
        guard.flipped = false;
        return guard;
    }

    private static void playerAt(int x, int y) {
        Actor.player.posX = x;
        Actor.player.posY = y;
    }

    // Puts the guard at its start facing one way and the player at x, y: the meter a frame later.
    private static int meterAfterAFrame(boolean guardFacesLeft, int x, int y) {
        guardFacingRight().flipped = guardFacesLeft;
        playerAt(x, y);
        Phone.frames(1);
        return GameScreen.progress;
    }

    @Test
    public void aGuardSeesOnlyInFrontWithinRangeAndFillsTheMeterAtTheDifficultysRate() throws Exception {
        Phone.newGame(1);
        // Facing right, the player at 130 is behind it: no reading.
        assertEquals(0, meterAfterAFrame(false, 130, 112));
        // Facing left, 70 pixels ahead is out of range.
        assertEquals(0, meterAfterAFrame(true, 110, 112));
        // In range but 40 pixels above the guard's row: not seen.
        assertEquals(0, meterAfterAFrame(true, 160, 72));
        // 60 pixels ahead is seen: after one frame the meter reads 12 at difficulty 1.
        assertEquals(14 - 2, meterAfterAFrame(true, 120, 112));
        playerAt(28, 112);
        // Out of sight for three frames, it falls 2 a frame, to 6.
        Phone.frames(3);
        assertEquals(14 - 2 - 6, GameScreen.progress);
    }

    @Test
    public void aFullMeterRaisesTheAlarmAndTheGuardsTouchCostsHealth() throws Exception {
        Phone.newGame(0);
        Actor guard = guardFacingRight();
        guard.flipped = true;
        for (int i = 0; i < 30 && !GameScreen.alarmOn; i++) {
            playerAt(guard.posX + guard.facingOffset(40), 112);
            Phone.frames(1);
        }
        assertTrue(GameScreen.alarmOn);
        // stats[3] counts the alarm.
        assertEquals(1, GameScreen.stats[3]);
        int x = guard.posX;
        playerAt(guard.posX + 40, 112);
        Phone.frames(5);
        // Five frames of chasing move the guard 10 pixels, 2 a frame.
        assertEquals(x + 10, guard.posX);
        playerAt(guard.posX + 2, 112);
        Phone.frames(9);
        // Health starts at 8, and nine frames of touching take 2.
        assertEquals(6, Actor.player.hp);
        assertEquals(2, GameScreen.stats[1]);
    }

    @Test
    public void fireFromBehindKnocksAGuardOutAndTheStatsCountIt() throws Exception {
        Phone.newGame(0);
        Actor guard = guardFacingRight();
        guard.flipped = true;
        // The guard faces the player here, so the hit does not knock it out.
        Phone.fireAt(guard);
        assertTrue(guard.alive);
        guardFacingRight();
        Phone.fireAt(guard);
        assertFalse(guard.alive);
        assertFalse(Actor.activeActors.contains(guard));
        GameScreen.stats[1] = 3;
        Phone.finishMission();
        assertEquals(8, GameScreen.screen);
        assertEquals(1, GameScreen.stats[0]);
        // At difficulty 0, one knockout scores 2, and stats[1] of 3 scores -3.
        assertEquals(2, GameScreen.scores[0]);
        assertEquals(-3, GameScreen.scores[1]);
    }

    @Test
    public void healthGoneFailsTheMissionWhichRetriesOrLeavesToTheMenu() throws Exception {
        Phone.newGame(0);
        Actor.player.hp = 0;
        Phone.frames(1);
        assertEquals(6, GameScreen.screen);
        // The left soft key retries and restores health to 8; the right soft key leaves for the
        // main menu.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(4, GameScreen.screen);
        assertEquals(8, Actor.player.hp);
        Actor.player.hp = 0;
        Phone.frames(1);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, GameScreen.screen);
    }
}
