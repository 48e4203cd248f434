/*
 * Stand-in for the phone maker's Sound, a device API that no package registry serves. It plays
 * nothing; it keeps the playing or stopped state that GameScreen (the other version's canvas)
 * reads back, through play and stop.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    private static final int STOPPED = 1;

    private int state = STOPPED;

    public Sound(byte[] data, int type) {
    }

    public int getState() {
        return state;
    }

    public void play(int loop) {
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = STOPPED;
    }
}
