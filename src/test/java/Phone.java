import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

// Starts the MIDlet once per test JVM as the host does, pauses its game thread and lets a test
// press keys and paint frames itself.
final class Phone {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;

    private static Graphics graphics;

    static void start() throws Exception {
        // graphics is set only after a full start, so it marks the MIDlet as already running.
        if (graphics != null) {
            return;
        }
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "src/main/jad/scda.jad",
            "--rms", "memory", "GloftSCDA"});
        // The host shows the canvas (showNotify, which unpauses) while the game paints; once it
        // is shown and frames are counting, pause.
        for (int i = 0; i < 200 && (GameScreen.frameCount < 2 || !GloftSCDA.canvas.isShown()); i++) {
            Thread.sleep(50);
        }
        pause();
        graphics = Image.createImage(128, 128).getGraphics();
    }

    // Pauses the game thread and waits for the frame in progress to end.
    static void pause() throws InterruptedException {
        GameScreen.paused = true;
        // Seen starts at -1, so there is at least one 200 ms wait. The frame has ended once the
        // count stays the same across a wait.
        for (long seen = -1; seen != GameScreen.frameCount; Thread.sleep(200)) {
            seen = GameScreen.frameCount;
        }
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            GloftSCDA.canvas.paint(graphics);
            // The paused thread no longer advances frameCount, so it is counted here for code that
            // reads it.
            GameScreen.frameCount++;
        }
    }

    static void hold(int key, int count) {
        GloftSCDA.canvas.keyPressed(key);
        frames(count);
        GloftSCDA.canvas.keyReleased(key);
        // One more frame after release, so the game sees the key go up.
        frames(1);
    }

    static void press(int... keys) {
        for (int key : keys) {
            hold(key, 1);
        }
    }

    // Paints frames until the screen is the one asked for; false if it never comes.
    static boolean until(int screen, int maxFrames) {
        for (int i = 0; i < maxFrames && GameScreen.screen != screen; i++) {
            frames(1);
        }
        return GameScreen.screen == screen;
    }

    // Goes through the start (sound on) to the main menu.
    static void toMainMenu() throws Exception {
        start();
        // Below screen 3 the start sequence is still running: sound prompt, sound on, then the
        // splash's press-any-key.
        if (GameScreen.screen < 3) {
            until(1, 400);
            press(LEFT_SOFT);
            frames(2);
            press(FIRE);
        }
        // Forced, so a test can start from wherever the previous one left the screen.
        GameScreen.setScreen(3);
    }

    // Starts a new game at a difficulty, from the main menu, and loads its first mission.
    static void newGame(int difficulty) throws Exception {
        toMainMenu();
        GameScreen.menuCursor = 0;
        press(LEFT_SOFT);
        // Screen 13 asks before erasing saved progress; answer yes.
        if (GameScreen.screen == 13) {
            press(LEFT_SOFT);
        }
        for (int i = 0; i < difficulty; i++) {
            press(DOWN);
        }
        press(LEFT_SOFT);
        until(4, 300);
    }

    // Continues at the easy difficulty with every mission unlocked and plays the one asked for.
    static void playMission(int mission) throws Exception {
        toMainMenu();
        GameScreen.saveData[1] = 6;
        GameScreen.menuCursor = 1;
        press(LEFT_SOFT, LEFT_SOFT);
        GameScreen.menuCursor = mission;
        press(LEFT_SOFT);
        until(4, 300);
    }

    // Puts the player just before an actor, facing it, and reads it or hits it.
    static void fireAt(Actor target) {
        // Twelve pixels to the target's left, facing right.
        Actor.player.posX = target.posX - 12;
        Actor.player.posY = target.posY;
        Actor.player.flipped = false;
        press(FIRE);
    }

    // Reads the exit (the last actor of types 8 with kind 4) and pages its message to the end.
    static void finishMission() {
        for (int i = 0; i < Actor.actorCount; i++) {
            Actor actor = Actor.actors[i];
            if (actor.type == 8 && actor.params[0] == 4) {
                fireAt(actor);
            }
        }
        // Pages the exit message until the screen leaves play, at most five pages.
        for (int i = 0; i < 5 && GameScreen.screen == 4; i++) {
            press(RIGHT_SOFT);
        }
    }
}
