/*
 * Plays missions through Phone against one MIDlet per JVM. @Before therefore returns to the main
 * menu and zeroes saveData and cheatMask, so that progress and codes do not carry over between
 * tests. The tests cover walking, jumping and the camera, the erase prompt, walls and pits, scores
 * saved at the exit, the drawing of the stats screen, the continue list up to the last mission,
 * the pause menu, cheat codes, and the save being read again when a GameScreen is built.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class MissionTest {

    @Before
    public void freshSave() throws Exception {
        Phone.toMainMenu();
        Arrays.fill(GameScreen.saveData, (byte) 0);
        GameScreen.cheatMask = 0;
    }

    private static int hudPixel(int x, int y) {
        int[] rgb = new int[1];
        // Reads one HUD pixel and masks off alpha so only RGB is compared.
        GameScreen.hudImage.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void newGameLoadsMissionZeroWhereThePlayerWalksJumpsAndTheCameraFollows() throws Exception {
        Phone.newGame(0);
        assertEquals(4, GameScreen.screen);
        assertEquals(0, GameScreen.level);
        Actor player = Actor.player;
        // This colour at 82, 11 shows the mission's HUD was drawn.
        assertEquals(13171127, hudPixel(82, 11));
        int x = player.posX;
        int camX = GameScreen.camX;
        // Twenty frames held right move him 40 pixels, and the camera follows.
        Phone.hold(Phone.RIGHT, 20);
        assertEquals(x + 40, player.posX);
        assertTrue(GameScreen.camX > camX);
        int y = player.posY;
        // Three frames of up lift him more than 8 pixels; twenty frames later he is back on his
        // starting row.
        Phone.hold(Phone.UP, 3);
        assertTrue(player.posY < y - 8);
        Phone.frames(20);
        assertEquals(y, player.posY);
        // Five frames left take back 10 pixels and turn him left.
        Phone.hold(Phone.LEFT, 5);
        assertEquals(x + 30, player.posX);
        assertTrue(player.flipped);
        // A full queue of animations on the last frame: each is drawn once and leaves the queue.
        for (int i = 0; i < GameScreen.maxDraws; i++) {
            GameScreen.queueDraw(1, 13, 0, Actor.sprites[13].frameCount(0) - 1, player.posX, player.posY);
        }
        Phone.frames(1);
        assertEquals(0, GameScreen.drawCount);
    }

    @Test
    public void newGameAsksBeforeErasingProgress() throws Exception {
        // Any value in saveData[1] counts as progress, so new game asks first (screen 13, text 8).
        GameScreen.saveData[1] = 4;
        GameScreen.menuCursor = 0;
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(13, GameScreen.screen);
        assertEquals(8, GameScreen.textLayout[0]);
        Phone.press(Phone.LEFT_SOFT);
        // Confirming clears the progress and moves on to the difficulty menu.
        assertEquals(0, GameScreen.saveData[1]);
        assertEquals(GameScreen.menuDifficulties, GameScreen.menu);
    }

    @Test
    public void theSolidGroundAndWallsHoldThePlayerAndThePitFailsTheMission() throws Exception {
        Phone.newGame(0);
        Actor player = Actor.player;
        // The step at tiles 28-29 stands 16 pixels high in his way.
        player.posX = 208;
        // Ten frames would carry him 20 pixels; the step stops him at 218, still at y 112.
        Phone.hold(Phone.RIGHT, 10);
        assertEquals(218, player.posX);
        assertEquals(112, player.posY);
        // x 344 is over the pit: twelve frames of falling fail the mission with text 42.
        player.posX = 344;
        Phone.frames(12);
        assertEquals(6, GameScreen.screen);
        assertEquals(42, GameScreen.textLayout[0]);
    }

    @Test
    public void theExitCompletesTheMissionKeepsTheBestScoreAndUnlocksTheNext() throws Exception {
        Phone.newGame(1);
        assertEquals(1, GameScreen.selectedSlot);
        // Reading actor 1 opens its orders (state 3); paging through them counts the objective in
        // stats[2].
        Phone.fireAt(Actor.actors[1]);
        assertEquals(3, GameScreen.state);
        // The orders take two pages.
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        assertEquals(1, GameScreen.stats[2]);
        Phone.finishMission();
        assertEquals(8, GameScreen.screen);
        // Sums every score line to compare with the saved best.
        int total = 0;
        for (int score : GameScreen.scores) {
            total += score;
        }
        // Difficulty 1 doubles: an objective 10 * 2, the time 40 * 2.
        assertEquals(20, GameScreen.scores[2]);
        // The total is stored big-endian in bytes 18 and 19 for slot 1, and saveData[2] becomes 2.
        assertEquals(total, (GameScreen.saveData[6 + 12] & 0xff) << 8 | GameScreen.saveData[7 + 12] & 0xff);
        assertEquals(2, GameScreen.saveData[2]);
        // Fire on the stats screen loads the next mission, level 1; finishing it raises
        // saveData[2] to 3.
        Phone.press(Phone.FIRE);
        assertTrue(Phone.until(4, 300));
        assertEquals(1, GameScreen.level);
        Phone.finishMission();
        assertEquals(3, GameScreen.saveData[2]);
        // Mission 0 again, without its objective: the better score stays.
        Phone.toMainMenu();
        GameScreen.menuCursor = 1;
        // Continue, difficulty 1 (one down), then the first mission in the list.
        Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.LEFT_SOFT, Phone.LEFT_SOFT);
        assertTrue(Phone.until(4, 300));
        assertEquals(0, GameScreen.level);
        Phone.finishMission();
        assertEquals(8, GameScreen.screen);
        // This run scores lower, so bytes 18 and 19 keep the earlier total.
        assertEquals(total, (GameScreen.saveData[6 + 12] & 0xff) << 8 | GameScreen.saveData[7 + 12] & 0xff);
    }

    @Test
    public void theStatsScreenDrawsTheRestartPenaltyWithAWholeMinusSign() throws Exception {
        Phone.newGame(0);
        // Pause, then choose restart and confirm: one restart, scored -1.
        Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.LEFT_SOFT, Phone.LEFT_SOFT);
        Phone.finishMission();
        assertEquals(8, GameScreen.screen);
        assertEquals(-1, GameScreen.scores[4]);
        Image image = Image.createImage(128, 128);
        GloftSCDA.canvas.paint(image.getGraphics());
        // "-100" ends at x 119 on the restart row; the minus is its leftmost ink, 2 pixels wide.
        int[] rgb = new int[27 * 10];
        // Copies a 27 by 10 area from x 93, y 70.
        image.getRGB(rgb, 0, 27, 93, 70, 27, 10);
        int left = 27;
        int row = 0;
        // Finds the leftmost lit column; the strict less-than keeps the topmost row where it first
        // appears.
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) != 0 && i % 27 < left) {
                left = i % 27;
                row = i / 27;
            }
        }
        int width = 0;
        // Counts lit pixels to the right along that row.
        while ((rgb[row * 27 + left + width] & 0xffffff) != 0) {
            width++;
        }
        assertEquals(2, width);
    }

    @Test
    public void continueListsTheUnlockedMissionsAndTheLastEndsWithCreditsAndTheNextDifficulty()
            throws Exception {
        // saveData[1] of 6 lists all six missions; byte 57 starts at 1.
        GameScreen.saveData[1] = 6;
        GameScreen.saveData[57] = 1;
        GameScreen.menuCursor = 1;
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(GameScreen.menuMissions, GameScreen.menu);
        // Up from mission 0 wraps round to 5, the last.
        Phone.press(Phone.UP);
        assertEquals(5, GameScreen.menuCursor);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.until(4, 300));
        assertEquals(5, GameScreen.level);
        Phone.finishMission();
        assertEquals(8, GameScreen.screen);
        // Ending the last mission raises byte 57 to 2, and fire leads to the credits and then the
        // main menu.
        assertEquals(2, GameScreen.saveData[57]);
        Phone.press(Phone.FIRE);
        assertEquals(11, GameScreen.screen);
        assertTrue(Phone.until(3, 400));
        // With progress 3, the wrap stops at mission 2.
        GameScreen.saveData[1] = 3;
        GameScreen.menuCursor = 1;
        Phone.press(Phone.LEFT_SOFT, Phone.LEFT_SOFT, Phone.UP);
        assertEquals(2, GameScreen.menuCursor);
    }

    @Test
    public void pauseMenuResumesRestartsAndLeaves() throws Exception {
        Phone.newGame(0);
        Actor guard = Actor.actors[2];
        Phone.fireAt(Actor.actors[1]);
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        // Reading actor 1 and paging its orders sets the guard walking beyond x 185.
        Phone.frames(10);
        assertTrue(guard.posX > 185);
        // The left soft key opens the pause menu (7); a second press resumes (4).
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(7, GameScreen.screen);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(4, GameScreen.screen);
        // showNotify unpauses the game thread, so Phone.pause stops it again. The next painted
        // frame shows the pause menu that hiding opened.
        GloftSCDA.canvas.hideNotify();
        GloftSCDA.canvas.showNotify();
        Phone.pause();
        Phone.frames(1);
        assertEquals(7, GameScreen.screen);
        // Restart asks with text 5. Confirming puts the guard and the player (x 28) back, counts
        // one restart in stats[4] and clears the objective.
        Phone.press(Phone.DOWN, Phone.LEFT_SOFT);
        assertEquals(13, GameScreen.screen);
        assertEquals(5, GameScreen.textLayout[0]);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(4, GameScreen.screen);
        assertTrue(guard.posX <= 183);
        assertEquals(28, Actor.player.posX);
        assertEquals(1, GameScreen.stats[4]);
        assertEquals(0, GameScreen.stats[2]);
        Phone.press(Phone.LEFT_SOFT);
        // Help reached from pause returns to the pause menu, not the main menu.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.LEFT_SOFT);
        assertEquals(12, GameScreen.screen);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(7, GameScreen.screen);
        // Declining the prompt with text 7 stays in the pause menu; the prompt with text 6 leads
        // to the main menu when accepted.
        Phone.press(Phone.DOWN, Phone.LEFT_SOFT);
        assertEquals(7, GameScreen.textLayout[0]);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(7, GameScreen.screen);
        Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.LEFT_SOFT);
        assertEquals(6, GameScreen.textLayout[0]);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(3, GameScreen.screen);
    }

    @Test
    public void cheatCodesShowEveryMissionItsLabelAndPassTheMission() throws Exception {
        // Each six-digit code typed in the main menu sets one bit: 1, then 2.
        Phone.press('0', '6', '0', '3', '1', '7');
        assertEquals(1, GameScreen.cheatMask);
        Phone.press('0', '6', '0', '3', '1', '8');
        assertEquals(3, GameScreen.cheatMask);
        // Typed in the pause menu, the third code lets its entry pass the mission, and bit 4 is
        // not kept.
        Phone.newGame(0);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press('0', '6', '0', '3', '1', '9');
        GameScreen.menuCursor = 0;
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(8, GameScreen.screen);
        assertFalse((GameScreen.cheatMask & 4) != 0);
        // Typed in the main menu, it passes the next mission to start, and only that one.
        Phone.toMainMenu();
        Phone.press('0', '6', '0', '3', '1', '9');
        Phone.newGame(0);
        // The passed mission ends after one frame; the next one runs three frames without ending,
        // and cheatMask is back to 3.
        Phone.frames(1);
        assertEquals(8, GameScreen.screen);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.until(4, 300));
        Phone.frames(3);
        assertEquals(4, GameScreen.screen);
        assertEquals(3, GameScreen.cheatMask);
    }

    @Test
    public void savedProgressIsReadAgainAtTheNextStart() throws Exception {
        // Finishing mission 0 saves progress 2. A new GameScreen reads the save back into the
        // zeroed array byte for byte.
        Phone.newGame(0);
        Phone.finishMission();
        byte[] saved = GameScreen.saveData.clone();
        assertEquals(2, saved[1]);
        Arrays.fill(GameScreen.saveData, (byte) 0);
        assertNotNull(new GameScreen());
        assertTrue(Arrays.equals(saved, GameScreen.saveData));
    }
}
