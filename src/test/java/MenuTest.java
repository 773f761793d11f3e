/*
 * Each test starts from the main menu with the cursor on entry 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

    @Before
    public void mainMenu() throws Exception {
        Phone.toMainMenu();
        GameScreen.menuCursor = 0;
    }

    @Test
    public void cursorSkipsContinueWithoutProgressWrapsAndTogglesSound() {
        // saveData holds no progress here, so continue is skipped and the cursor lands on the
        // entry with value 13.
        Phone.press(Phone.DOWN);
        assertEquals(13, GameScreen.menu[GameScreen.menuCursor]);
        Phone.press(Phone.UP);
        assertEquals(0, GameScreen.menuCursor);
        // Up from the first entry wraps round to the last, value 15.
        Phone.press(Phone.UP);
        assertEquals(15, GameScreen.menu[GameScreen.menuCursor]);
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(13, GameScreen.menu[GameScreen.menuCursor]);
        // Selecting the sound entry switches its value between 13 and 14.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(14, GameScreen.menu[GameScreen.menuCursor]);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(13, GameScreen.menu[GameScreen.menuCursor]);
    }

    @Test
    public void helpShowsItsTextAndGoesBack() {
        GameScreen.menuCursor = 4;
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(12, GameScreen.screen);
        // Help opens screen 12 with text 77.
        assertEquals(77, GameScreen.textLayout[0]);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, GameScreen.screen);
    }

    @Test
    public void creditsShowTheVersionAndEndByThemselvesOrOnBack() {
        String credits = GameScreen.getText(147);
        assertTrue(credits.contains("1.0.4"));
        assertFalse(credits.contains("x.x.x"));
        GameScreen.menuCursor = 6;
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(11, GameScreen.screen);
        // Credits reach the main menu by themselves within 400 frames. They are opened again to
        // check that the left soft key does not close them, while the right soft key does.
        assertTrue(Phone.until(3, 400));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(11, GameScreen.screen);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, GameScreen.screen);
    }

    @Test
    public void highScoresShowEachDifficultysScoresTimes100AndTotal() {
        // saveData is shared across tests, so these bytes are cleared at the end.
        byte[] save = GameScreen.saveData;
        save[6 + 12 + 1] = 12;
        save[6 + 12 + 4] = 1;
        GameScreen.selectedSlot = 0;
        GameScreen.menuCursor = 5;
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(17, GameScreen.screen);
        assertEquals("0", GameScreen.getText(27));
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameScreen.selectedSlot);
        // Slot 1 totals 12 + 256 = 268, shown times 100 as 26800. Empty slot 0 shows "0".
        assertEquals(String.valueOf(1200 + 25600), GameScreen.getText(27));
        // Two lefts from 1 wrap round to 3.
        Phone.press(Phone.LEFT, Phone.LEFT);
        assertEquals(3, GameScreen.selectedSlot);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, GameScreen.screen);
        save[6 + 12 + 1] = 0;
        save[6 + 12 + 4] = 0;
    }
}
