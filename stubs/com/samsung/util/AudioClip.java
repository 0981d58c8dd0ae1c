/*
 * Stand-in for the phone's audio device, com.samsung.util.AudioClip, which no
 * registry serves. It opens the clip's resource as the phone would, and prints
 * one line for each play and stop instead of sounding the clip.
 */
package com.samsung.util;

import java.io.IOException;
import java.io.InputStream;

public class AudioClip {

    private String name;

    public AudioClip(int type, String name) throws IOException {
        InputStream stream = getClass().getResourceAsStream(name);
        if (stream == null) {
            throw new IOException("missing clip " + name);
        }
        stream.close();
        this.name = name;
    }

    public void play(int volume, int loop) {
        System.out.println("AudioClip play " + name);
    }

    public void stop() {
        System.out.println("AudioClip stop " + name);
    }
}
