/*
 * Checks the exit prompt from the main menu: the right soft key backs out to the menu, and two
 * left soft presses confirm and make the MIDlet drop its canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitAsksAndYesEndsTheMidlet() throws Exception {
        Phone.toMainMenu();
        GameScreen.menuCursor = 7;
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(13, GameScreen.screen);
        assertEquals(7, GameScreen.textLayout[0]);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, GameScreen.screen);
        Phone.press(Phone.LEFT_SOFT, Phone.LEFT_SOFT);
        // Waits up to five seconds for that.
        for (int i = 0; i < 100 && GloftSCDA.canvas != null; i++) {
            Thread.sleep(50);
        }
        assertNull(GloftSCDA.canvas);
    }
}
