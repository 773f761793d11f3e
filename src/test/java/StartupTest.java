import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {

    @Test
    public void titleIntroSoundPromptSplashThenMainMenu() throws Exception {
        Phone.start();
        assertTrue(Phone.until(10, 60));
        Phone.frames(1);
        assertEquals(148, GameScreen.textLayout[0]);
        assertTrue(Phone.until(1, 200));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(14, GameScreen.menuMain[2]);
        assertEquals(2, GameScreen.screen);
        Phone.frames(10);
        assertEquals("Press any key", GameScreen.getText(0));
        Phone.press(Phone.FIRE);
        assertEquals(3, GameScreen.screen);
        assertEquals(GameScreen.menuMain, GameScreen.menu);
    }
}
