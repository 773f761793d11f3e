// Stand-in for the Nokia UI API's Sound, the phone's tone player, which no registry serves. It
// keeps its data and state: play and stop change the state and getState reports it. It makes no
// audio.
package com.nokia.mid.sound;

public class Sound {

    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
    }

    public void play(int loops) {
        // Stays playing until stop, unlike Nokia's Sound, whose state returns to stopped when its
        // loops end.
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
