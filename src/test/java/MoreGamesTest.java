/*
 * Opens the more-games screen from main menu entry 3, which loads five game images and keeps the
 * shown page in progress. The right soft key asks with text 9, and accepting stops the game loop.
 * The test then waits for microemulator to report the URL handed to the phone through its Message
 * listener.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MoreGamesTest {

    @Test
    public void pagesThroughTheGamesAndHandsTheChosenUrlToThePhone() throws Exception {
        final Vector<String> shown = new Vector<String>();
        // Collects every message text the emulator shows.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable thrown) {
                shown.add(text);
            }
        });
        Phone.toMainMenu();
        GameScreen.menuCursor = 3;
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(14, GameScreen.screen);
        for (int i = 0; i < 5; i++) {
            assertNotNull(GameScreen.gameImages[i]);
        }
        assertEquals(0, GameScreen.progress);
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameScreen.progress);
        // Left from page 0 wraps round: two lefts from 1 give 3.
        Phone.press(Phone.LEFT, Phone.LEFT);
        assertEquals(3, GameScreen.progress);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(18, GameScreen.screen);
        assertEquals(9, GameScreen.textLayout[0]);
        Phone.press(Phone.LEFT_SOFT);
        assertFalse(GameScreen.running);
        // Waits up to five seconds for the message.
        for (int i = 0; i < 100 && shown.isEmpty(); i++) {
            Thread.sleep(50);
        }
        // Prints the collected messages if the URL is missing.
        assertTrue(shown.toString(), shown.toString().contains("http://localhost/games/1"));
    }
}
