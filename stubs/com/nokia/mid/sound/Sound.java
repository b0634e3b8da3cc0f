// Stand-in for the phone's Nokia sound API (com.nokia.mid.sound), which no registry serves.
// There is no audio device here, so a tune is silent, but the device's reports are kept:
// a tune played a set number of times ends soon after play returns, and the listener is then
// told event 1 from another thread; a tune played with 0 loops repeats until stop, and stop
// itself reports nothing.
package com.nokia.mid.sound;

public class Sound {
    /** How long a silent tune lasts, so that the end is reported after play has returned. */
    private static final long LENGTH_MILLIS = 50;

    private SoundListener listener;
    /** Counts play and stop calls; a pending end report only stands while it is unchanged. */
    private int playback;

    /**
     * The tune data and type are ignored here; the Nokia Sound builds its tune from them.
     */
    public Sound(byte[] data, int type) {
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    public synchronized void play(int loops) {
        final int started = ++playback;
        if (loops < 1) {
            return;
        }
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(LENGTH_MILLIS);
                } catch (InterruptedException e) {
                    return;
                }
                SoundListener target;
                synchronized (Sound.this) {
                    if (started != playback) {
                        return;
                    }
                    playback++;
                    target = listener;
                }
                if (target != null) {
                    target.soundStateChanged(Sound.this, 1);
                }
            }
        }.start();
    }

    public synchronized void stop() {
        playback++;
    }
}
