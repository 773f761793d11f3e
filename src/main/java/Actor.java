/*
 * Serves two roles in one class: entries of the static sprites array are sheets holding an image,
 * a 6-byte-per-frame table and animation sequences, and entries of actors are the objects of the
 * loaded mission. loadImages is called once per sheet until it returns false, loadAnimations fills
 * every sheet's tables, and loadActors builds the actors and makes the first the player. Each tick
 * update chooses one behaviour per actor (a running script, the player's controls, a guard's
 * patrol and alarm, or a one-shot trigger), and drawActors draws each through its sheet's frame
 * table. Movement tests solidity through GameScreen's tile queries, and saveState and restoreState
 * copy fields to and from the shared actorState in 15-int slots.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// A sprite sheet (frames, animations, the font's glyphs) and a game object of a mission.
public final class Actor {

    /**
     * Indexed by an actor's sprite value; drawActors draws every actor through the sheet at that
     * index.
     */
    public static Actor[] sprites;
    public static Image[] spriteCache = new Image[12];
    public static Actor[] fxSlots = new Actor[4];
    public static Actor[] bgObjects = new Actor[8];
    public static boolean imageHeaderRead;
    /**
     * Cursor carried across loadImages calls; it returns to 0 after the last sheet so the next
     * load starts over.
     */
    private static int nextSprite;

    public static Actor[] actors;
    public static int actorCount;
    public static Actor player;
    /**
     * Rebuilt by refresh from the living actors other than the player; hitBy drops an actor here
     * when it dies.
     */
    public static Vector<Actor> activeActors;
    /**
     * Fifteen ints per actor at index * 15, of which saveState and restoreState use the first
     * seven.
     */
    public static int[] actorState;
    public static int maxEnergy;
    public static int checkpointX;
    public static int checkpointY;
    public static int cameraShift;
    public static int sharedCounter;
    public static boolean attached;
    public static Actor attachedActor;
    public static boolean unloading;
    public static short[] spawnData;
    public static short[] triggerData;
    public static short[] pathData;
    public static short[] eventData;

    public Image[] frames;
    public byte[] glyphData;
    // 6 bytes a frame: x, y, w and h in the sheet, then the signed x and y offset.
    private byte[] frameData;
    /**
     * Per animation, the frame indexes it cycles through.
     */
    private byte[][] animations;

    public int index;
    public int type;
    public int sprite;
    public short[] params;
    public int posX;
    public int posY;
    public int startX;
    public int startY;
    public int speedY;
    public int anim;
    public int animFrame;
    public boolean alive;
    public boolean visible;
    public boolean flipped;
    public boolean onVehicle;
    public int hp;
    public int maxHp;
    public int energy;
    public int flags;
    /**
     * -1 means no script step drives this actor; otherwise an index into the running script's
     * entries.
     */
    public int scriptSlot = -1;
    /**
     * Left, top, right and bottom relative to the feet: 10 wide and 22 tall by default, matching
     * the 11x22 figure frames.
     */
    public int[] bounds = {-5, -22, 5, 0};
    /**
     * Which 4-value step of its script entry the actor is on.
     */
    private int scriptStep;
    /**
     * Cooldown in ticks between a guard's touches on the player.
     */
    private int timer;
    private boolean halted;
    private boolean onGround;
    private boolean triggered;

    public static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    /**
     * The clip is narrowed to the destination and the whole image is offset, so only the source
     * region shows; the clip is left changed afterwards, and a zero size draws nothing.
     */
    public static void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h, int dx, int dy) {
        if (w > 0 && h > 0) {
            g.setClip(dx, dy, w, h);
            g.drawImage(image, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Mode 2 mirrors the region; every other mode draws it unchanged.
     */
    public static void drawRegionTransformed(Graphics g, Image image, int sx, int sy, int w, int h, int mode, int dx,
            int dy) {
        if (w > 0 && h > 0) {
            g.setClip(dx, dy, w, h);
            g.drawRegion(image, sx, sy, w, h, mode == 2 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, dx, dy,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    // Loads the next sprite's sheet when its bit is in mask; false once the last one is read.
    public static boolean loadImages(DataInputStream in, long mask) throws Exception {
        int i = nextSprite++;
        int size = in.readUnsignedShort();
        // A zero size, or a sheet whose bit is clear in the mask, is skipped over, leaving that
        // sheet without frames.
        if (size > 0 && (mask & 1L << i) != 0) {
            sprites[i].frames = GameScreen.readImages(in, size, 1);
        } else {
            in.skip(size);
        }
        if (nextSprite < sprites.length) {
            return true;
        }
        nextSprite = 0;
        return false;
    }

    public static void loadAnimations(DataInputStream in, long mask) throws Exception {
        for (int i = 0; i < sprites.length; i++) {
            // The record length is read and not used, since the counts that follow give the
            // layout; every sheet is read whatever the mask.
            in.readUnsignedShort();
            Actor sheet = sprites[i];
            sheet.frameData = GameScreen.readBytes(in, in.readUnsignedByte() * 6);
            sheet.animations = new byte[in.readUnsignedByte()][];
            for (int j = 0; j < sheet.animations.length; j++) {
                sheet.animations[j] = GameScreen.readBytes(in, in.readUnsignedByte());
            }
        }
    }

    public int frameCount(int animation) {
        return animations[animation].length;
    }

    public int frameAt(int animation, int step) {
        // The step wraps at the sequence length, so animFrame can keep rising: the walk sequence
        // {0, 1} at step 5 shows frame 1.
        return animations[animation][step % animations[animation].length];
    }

    public void drawAnim(Graphics g, int x, int y, int animation, int step, boolean mirrored) {
        drawFrame(g, x, y, mirrored, frameAt(animation, step), 0, false);
    }

    // A frame mirrors in place; mode 1 mirrors once more. inView keeps the frame inside the
    // 128x112 view. The clip is kept.
    public void drawFrame(Graphics g, int x, int y, boolean mirrored, int frame, int mode, boolean inView) {
        // A sheet whose image was skipped at load draws nothing.
        if (frames == null) {
            return;
        }
        int o = frame * 6;
        int w = frameData[o + 2] & 0xff;
        int h = frameData[o + 3] & 0xff;
        // Acts as exclusive or: mirrored with mode 1 draws unmirrored.
        boolean mirror = mirrored != (mode == 1);
        // The offsets are read as signed bytes, so -5 and -22 shift the frame left and up from the
        // drawing point.
        int left = x + frameData[o + 4];
        int top = y + frameData[o + 5];
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        if (inView) {
            g.setClip(0, 0, 128, 112);
        }
        // clipRect intersects with the current clip, so a frame never spills outside it, or
        // outside the view when inView is set.
        g.clipRect(left, top, w, h);
        if (w > 0 && h > 0) {
            g.drawRegion(frames[0], frameData[o] & 0xff, frameData[o + 1] & 0xff, w, h,
                    mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, left, top, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * At least one actor is required, since actors[0] becomes the player.
     */
    public static void loadActors(DataInputStream in) throws Exception {
        actorCount = in.readUnsignedByte();
        actors = new Actor[actorCount];
        for (int i = 0; i < actorCount; i++) {
            Actor actor = new Actor();
            actor.index = i;
            actor.type = in.readByte();
            actor.sprite = in.readByte();
            actor.posX = in.readShort();
            actor.posY = in.readShort();
            actor.params = new short[in.readUnsignedByte()];
            for (int j = 0; j < actor.params.length; j++) {
                actor.params[j] = in.readShort();
            }
            actors[i] = actor;
        }
        player = actors[0];
    }

    public void init() {
        alive = true;
        visible = true;
        startX = posX;
        startY = posY;
        maxHp = 8;
        hp = maxHp;
        // Only a type 1 actor reads params[1]; a positive value becomes both its energy and the
        // shared maxEnergy.
        if (type == 1 && params[1] > 0) {
            maxEnergy = energy = params[1];
        }
        if (this == player) {
            GameScreen.setFollow(player, 0, true);
        }
    }

    public static void refresh() {
        activeActors.removeAllElements();
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != player && actors[i].alive) {
                activeActors.addElement(actors[i]);
            }
        }
        GameScreen.drawHudIcon(2, player.hp);
    }

    public static void drawActors(Graphics g, int camX, int camY) {
        // The player is drawn last, over the others.
        for (int i = actorCount - 1; i >= 0; i--) {
            Actor actor = actors[i];
            int x = actor.posX - camX;
            int y = actor.posY - camY;
            // The screen window is wider than the 128x112 view, so frames partly inside still
            // draw; y must be above 0 since the position is the feet.
            if (actor.alive && actor.visible && x > -32 && x < 160 && y > 0 && y < 144) {
                Actor sheet = sprites[actor.sprite];
                sheet.drawFrame(g, x, y, actor.flipped, sheet.frameAt(actor.anim, actor.animFrame), 0, true);
            }
        }
    }

    public void saveState() {
        // actorState must hold at least index * 15 + 7 ints.
        int o = index * 15;
        actorState[o] = posX;
        actorState[o + 1] = posY;
        actorState[o + 2] = alive ? 1 : 0;
        actorState[o + 3] = hp;
        actorState[o + 4] = energy;
        actorState[o + 5] = flipped ? 1 : 0;
        actorState[o + 6] = triggered ? 1 : 0;
    }

    public void restoreState() {
        int o = index * 15;
        posX = actorState[o];
        posY = actorState[o + 1];
        alive = actorState[o + 2] != 0;
        hp = actorState[o + 3];
        energy = actorState[o + 4];
        flipped = actorState[o + 5] != 0;
        triggered = actorState[o + 6] != 0;
        // Motion, animation and script progress are reset instead of saved, and bit 30 of flags is
        // cleared.
        speedY = 0;
        timer = 0;
        anim = 0;
        halted = false;
        scriptSlot = -1;
        scriptStep = 0;
        flags &= ~0x40000000;
    }

    public void halt() {
        halted = true;
        anim = 0;
    }

    // Action 33 hands a scripted actor back to its own behaviour.
    public void setAction(int action, int arg1, int arg2) {
        // Any other action is ignored.
        if (action == 33) {
            scriptStep = 0;
            halted = false;
            anim = 0;
        }
    }

    public void resume(boolean on) {
        halted = !on;
    }

    public boolean isActive() {
        return alive && !halted;
    }

    public int facingOffset(int offset) {
        return flipped ? -offset : offset;
    }

    public void preUpdate() {
        animFrame++;
    }

    public void update() {
        // A script step wins even over halted; type 20 fires its script once, when the player
        // comes within 24 pixels across and 16 up or down and no script is running.
        if (scriptSlot >= 0) {
            runScript();
        } else if (halted) {
            return;
        } else if (type == 0) {
            updatePlayer();
        } else if (type == 1) {
            updateGuard();
        } else if (type == 20 && !triggered && GameScreen.activeScript < 0 && Math.abs(player.posX - posX) < 24
                && Math.abs(player.posY - posY) < 16) {
            triggered = true;
            GameScreen.enterScript(params[1], true, false);
        }
    }

    private static boolean solidAt(int x, int y) {
        return GameScreen.isSolid(GameScreen.tileByte(x, y));
    }

    // A solid tile under either side of the body at row y.
    private boolean solidAcross(int y) {
        return solidAt(posX + bounds[0], y) || solidAt(posX + bounds[2], y);
    }

    // Walks dx pixels unless a solid tile stands in the way; the position is the feet.
    private void walk(int dx) {
        if (dx == 0) {
            return;
        }
        // The leading side after the move: posX 40, dx 2 and right bound 5 give 47.
        int edge = posX + dx + (dx > 0 ? bounds[2] : bounds[0]);
        // Tests the body upward in 8-pixel steps from just above the feet: for a 22-pixel body,
        // rows posY - 1, posY - 9 and posY - 17.
        for (int y = posY - 1; y > posY + bounds[1]; y -= 8) {
            if (solidAt(edge, y)) {
                return;
            }
        }
        // The top row, posY - 21 by default, is tested separately so the head is covered where the
        // 8-pixel steps miss it.
        if (!solidAt(edge, posY + bounds[1] + 1)) {
            posX += dx;
        }
    }

    private void fall() {
        // Gravity adds 1 per tick up to 6, and the move goes one pixel at a time so a solid tile
        // stops it on contact; a jump at -7 rises 6, 5, 4, 3, 2, 1, 21 pixels in all.
        if (speedY < 6) {
            speedY++;
        }
        int step = speedY > 0 ? 1 : -1;
        for (int i = speedY; i != 0; i -= step) {
            // Rising tests the row above the head, falling the row of the feet.
            if (solidAcross(step > 0 ? posY : posY + bounds[1] - 1)) {
                speedY = 0;
                break;
            }
            posY += step;
        }
        onGround = solidAcross(posY);
    }

    private void updatePlayer() {
        preUpdate();
        int dx = 0;
        // Left wins when both directions are held.
        if (GameScreen.isPressed(4104)) {
            dx = -2;
            flipped = true;
        } else if (GameScreen.isPressed(8224)) {
            dx = 2;
            flipped = false;
        }
        walk(dx);
        // onGround comes from the previous tick's fall, so a jump starts only from a standing
        // position.
        if (onGround && GameScreen.isPressed(16386)) {
            speedY = -7;
        }
        fall();
        anim = !onGround ? 2 : dx != 0 ? 1 : 0;
        // mapH shifted by 3 is mapH times 8 pixels; falling past it or running out of hit points
        // switches to screen 6.
        if (posY >= GameScreen.mapH << 3 || hp <= 0) {
            GameScreen.setScreen(6);
            return;
        }
        if (GameScreen.isJustPressed(65552)) {
            // Only the first living guard or message point in index order within 20 pixels in
            // front and 16 up or down is hit per press; facing left with a guard 10 pixels left,
            // reach is 10.
            for (int i = 1; i < actorCount; i++) {
                Actor actor = actors[i];
                int reach = facingOffset(actor.posX - posX);
                if (actor.alive && (actor.type == 1 || actor.type == 8) && reach >= 0 && reach <= 20
                        && Math.abs(actor.posY - posY) < 16) {
                    actor.hitBy(this);
                    return;
                }
            }
        }
    }

    private void hitBy(Actor by) {
        if (type == 8) {
            // A message point shows its text; kind 4 is the exit, kind 2 an objective.
            GameScreen.lastActor = index;
            GameScreen.setTimer(12, params[1]);
            GameScreen.changeState((byte) 3, params[1]);
            if (params[0] == 2 && !triggered) {
                triggered = true;
                GameScreen.addStat(2);
            }
        } else if (params[1] > 0 ? --energy <= 0 : flipped == by.flipped) {
            // The boss loses energy from either side; a guard falls only from behind.
            alive = false;
            activeActors.removeElement(this);
            GameScreen.addStat(0);
        }
    }

    private void updateGuard() {
        int dx = player.posX - posX;
        int dy = player.posY - posY;
        if (params[1] > 0) {
            GameScreen.energy = energy;
            GameScreen.showJamie = true;
        }
        // While the alarm is on, a guard turns to the player and closes in at 2 pixels a tick,
        // stopping within 4.
        if (GameScreen.alarmOn) {
            flipped = dx < 0;
            if (Math.abs(dx) > 4) {
                walk(facingOffset(2));
            }
        } else if ((animFrame & 1) == 0) {
            // A patrol goes at half the player's walking pace.
            if (posX >= startX + params[0]) {
                flipped = true;
            } else if (posX <= startX - params[0]) {
                flipped = false;
            }
            int x = posX;
            walk(facingOffset(1));
            // A blocked step turns the patrol around.
            if (x == posX) {
                flipped = !flipped;
            }
        }
        fall();
        anim = 1;
        // A guard sees 64 pixels ahead within 16 up or down.
        int sight = facingOffset(dx);
        if (sight >= 0 && sight <= 64 && Math.abs(dy) <= 16) {
            // The alarm is read before advanceProgress so that, on level 5, only the tick it
            // switches on changes state.
            boolean alarm = GameScreen.alarmOn;
            GameScreen.advanceProgress();
            if (!alarm && GameScreen.alarmOn && GameScreen.level == 5) {
                GameScreen.changeState((byte) 10, 133);
            }
        }
        // While the alarm is up his touch costs a hit point, at most one every 8 frames.
        if (timer > 0) {
            timer--;
        }
        // Touch range is the body width, bounds[2] - bounds[0], 10 by default.
        if (timer == 0 && GameScreen.alarmOn && Math.abs(dx) <= bounds[2] - bounds[0] && Math.abs(dy) < 16) {
            timer = 8;
            player.hp--;
            GameScreen.addStat(1);
            GameScreen.hudDirty = true;
        }
    }

    // Steps of an entry are tick, x, y and text from index 5: the actor walks to x, y once
    // scriptTicks reaches tick, then shows the text in the entry's dialog state.
    private void runScript() {
        short[][] script = GameScreen.actorScripts[GameScreen.activeScript];
        short[] entry = script[scriptSlot];
        // Step 1 starts at k = 9 and needs an entry of at least 13 values; entry[0] is the actor's
        // index and entry[1] the dialog state.
        int k = 5 + scriptStep * 4;
        if (k + 3 < entry.length && GameScreen.scriptTicks >= entry[k]) {
            int dx = entry[k + 1] - posX;
            // At most 2 pixels per axis per tick; the facing changes only when there is horizontal
            // distance left.
            posX += GameScreen.clamp(dx, -2, 2);
            posY += GameScreen.clamp(entry[k + 2] - posY, -2, 2);
            if (dx != 0) {
                flipped = dx < 0;
            }
            preUpdate();
            anim = 1;
            if (posX == entry[k + 1] && posY == entry[k + 2]) {
                scriptStep++;
                anim = 0;
                if (entry[k + 3] != 0) {
                    GameScreen.changeState((byte) entry[1], entry[k + 3]);
                }
            }
        }
        // The scene ends once every actor has made its last step and its last line is closed.
        for (int i = 0; i < script.length; i++) {
            // Every scripted actor repeats this check each tick, and it returns while a dialog
            // state is open or any entry has steps left.
            if (GameScreen.state != 0 || 5 + actors[script[i][0]].scriptStep * 4 + 3 < script[i].length) {
                return;
            }
        }
        GameScreen.scriptDone = true;
    }
}
