/*
 * Triggers the scripted scenes of missions 0 and 5 by moving the player onto them and painting
 * frames. While a scene runs, activeScript is 0 or more. States 10 and above show a line in
 * textLayout[0] and wait for the right soft key, while lower states play as frames. The tests
 * check the lines, where the actors end, the skip key, the boss's energy bar and hits, and how an
 * alarm fails the last mission.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SceneTest {

    @Test
    public void aSpeakersSceneWalksItsActorsShowsTheirLinesAndReleasesThem() throws Exception {
        Phone.newGame(0);
        Actor player = Actor.player;
        Actor speaker = Actor.actors[3];
        player.posX = 270;
        Phone.frames(2);
        assertEquals(0, GameScreen.activeScript);
        assertEquals(11, GameScreen.state);
        assertEquals(130, GameScreen.textLayout[0]);
        String lines = "";
        // Pages each line and paints the rest, up to 100 steps.
        for (int i = 0; i < 100 && GameScreen.activeScript >= 0; i++) {
            if (GameScreen.state >= 10) {
                lines += GameScreen.state + ":" + GameScreen.textLayout[0] + " ";
                Phone.press(Phone.RIGHT_SOFT);
            } else {
                Phone.frames(1);
            }
        }
        // Three lines, 130 to 132; the last comes in state 12.
        assertEquals("11:130 11:131 12:132 ", lines);
        assertEquals(-1, GameScreen.activeScript);
        // The scene leaves the player at 246 and the speaker at 266, and releases the player
        // (scriptSlot -1).
        assertEquals(246, player.posX);
        assertEquals(266, speaker.posX);
        assertEquals(-1, player.scriptSlot);
        // Control returns: five frames right move him 10 pixels, and the scene does not start
        // again.
        Phone.hold(Phone.RIGHT, 5);
        assertEquals(256, player.posX);
        Phone.frames(5);
        assertEquals(-1, GameScreen.activeScript);
    }

    @Test
    public void theLeftSoftKeySkipsTheScene() throws Exception {
        Phone.newGame(0);
        Actor.player.posX = 270;
        Phone.frames(2);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(-1, GameScreen.activeScript);
        assertEquals(4, GameScreen.screen);
        // Skipping leaves the player where the scene would have put him.
        assertEquals(246, Actor.player.posX);
    }

    @Test
    public void theBossShowsItsEnergyAfterScriptOneAndFallsToHits() throws Exception {
        Phone.playMission(5);
        assertEquals(5, GameScreen.level);
        assertFalse(GameScreen.showingEnergy);
        Actor boss = Actor.actors[6];
        Actor.player.posX = 280;
        Phone.frames(2);
        // Script 1 starts at x 280; skipping it shows the boss's energy, 3 of 3.
        assertEquals(1, GameScreen.activeScript);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(GameScreen.showingEnergy);
        assertEquals(3, GameScreen.energy);
        assertEquals(3, Actor.maxEnergy);
        // Each hit takes one energy whichever way the boss faces, so the third knocks it out and
        // counts in stats[0].
        Phone.fireAt(boss);
        boss.flipped = !boss.flipped;
        Phone.fireAt(boss);
        assertEquals(1, GameScreen.energy);
        assertTrue(boss.alive);
        Phone.fireAt(boss);
        assertFalse(boss.alive);
        assertEquals(1, GameScreen.stats[0]);
    }

    @Test
    public void anAlarmInTheLastMissionFailsIt() throws Exception {
        Phone.playMission(5);
        Actor boss = Actor.actors[6];
        // Keeps the player 30 pixels in front of the boss until a line appears (state 10).
        for (int i = 0; i < 40 && GameScreen.state != 10; i++) {
            Actor.player.posX = boss.posX + boss.facingOffset(30);
            Phone.frames(1);
        }
        // That line is text 133; paging it twice fails the mission.
        assertEquals(133, GameScreen.textLayout[0]);
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        assertEquals(6, GameScreen.screen);
    }
}
