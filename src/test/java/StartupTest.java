/*
 * Follows startup: a first screen with text 148, then the sound prompt on screen 1. There the
 * right soft key sets the menu's sound entry to 14 and moves on to screen 2, where fire reaches
 * the main menu. Finally it checks that the soft-key label is drawn whole.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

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
        // The soft-key label "Select" stands whole on the screen: its lowest lit row is the last, 127.
        Image image = Image.createImage(128, 136);
        // A new Graphics draws in black, so unlit pixels read 0. The 136-pixel height would show
        // ink below row 127.
        image.getGraphics().fillRect(0, 0, 128, 136);
        GloftSCDA.canvas.paint(image.getGraphics());
        int[] rgb = new int[40 * 36];
        image.getRGB(rgb, 0, 40, 0, 100, 40, 36);
        int bottom = 0;
        // The last lit index gives the lowest lit row.
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) != 0) {
                bottom = 100 + i / 40;
            }
        }
        assertEquals(127, bottom);
    }
}
