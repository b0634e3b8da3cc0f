/*
 * Plays one of a fixed set of Nokia Sound clips by index, with the shared static fields
 * currentSound and idle tracking the clip that owns playback. playSound filters each request by
 * two game sound settings and by soundPriority, stops the current clip and starts the new one.
 * Constructing the instance registers it as listener on every clip, so soundStateChanged can mark
 * playback finished and chain looping clip 10 after clip 6, or clip 9 after clips 7 and 8.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

public class SoundManager implements SoundListener {
    public static SoundManager instance;

    public SoundManager() {
        instance = this;
        // -1 means no clip owns playback; stopSound and soundStateChanged both check for it before
        // indexing sounds.
        currentSound = -1;
        for (int i = 0; i < sounds.length; i++) {
            sounds[i].setSoundListener(this);
        }
    }

    /**
     * Exceptions from stop are swallowed so the state is reset to no current clip and idle either
     * way, which lets the next request pass the priority check.
     */
    public static void stopSound() {
        if (currentSound != -1) {
            try {
                sounds[currentSound].stop();
            } catch (Exception ex) {}
        }
        currentSound = -1;
        idle = true;
    }

    public static void release() {
        stopSound();
        System.gc();
    }

    public static void playSound(byte sound) {
        // -1 is the no-sound value, the same value the priority step below uses to drop a request.
        if (sound == -1) {
            return;
        }
        // Both sound settings off: play nothing
        if (GameCanvas.settings[1] == 0 && GameCanvas.settings[0] == 0) {
            return;
        }
        // With settings[1] at 1 only indices up to 8 pass, and with settings[0] at 1 only indices
        // 6 and up pass; both at 1 leaves clips 6 to 8.
        if (GameCanvas.settings[1] == 1 && sound > 8) {
            return;
        }
        if (GameCanvas.settings[0] == 1 && sound < 6) {
            return;
        }
        // A lower-priority sound does not interrupt one still playing
        if (sound != currentSound && currentSound != -1 && soundPriority[sound] < soundPriority[currentSound] && !idle) {
            // Example: with clip 6 (priority 5) playing, a request for clip 1 (priority 3) is
            // dropped, while clip 6 again or another priority-5 clip stops it and starts.
            sound = -1;
        } else {
            stopSound();
        }
        if (sound != -1) {
            if (sound == 9 || sound == 10) {
                try {
                    // Clips 9 and 10 play with loop count 0, which the Nokia Sound API treats as
                    // repeat until stopped; the other clips play once.
                    sounds[sound].play(0);
                } catch (Exception ex) {}
            } else {
                try {
                    sounds[sound].play(1);
                } catch (Exception ex) {
                    // On failure the request ends with no current clip and idle still true, since
                    // stopSound already ran above.
                    ex.printStackTrace();
                    return;
                }
            }
            currentSound = sound;
            idle = false;
        }
    }

    public void soundStateChanged(Sound sound, int event) {
        // Event 1 from the current sound ends playback; a report from a sound that was cut short
        // comes too late and is ignored. Idle is set first so the follow-up call below is not
        // blocked by the priority check.
        if (event == 1 && currentSound != -1 && sound == sounds[currentSound]) {
            idle = true;
            // The follow-up goes through playSound's setting filters, so with settings[1] at 1 the
            // looping clips 9 and 10 are not started.
            if (currentSound == 6) {
                playSound((byte)10);
            } else if (currentSound == 7 || currentSound == 8) {
                playSound((byte)9);
            }
        }
    }

    public static byte currentSound;
    public static boolean idle;
    public static final byte[] soundPriority;
    public static Sound[] sounds;

    static {
        instance = null;
        currentSound = 0;
        idle = true;
        // One priority per clip index; higher values keep a playing clip from being cut off by
        // lower ones.
        soundPriority = new byte[] { 0, 3, 2, 3, 4, 0, 5, 5, 5, 0, 0 };
        // Eleven clips built from byte data with format constant 1, in the index order that
        // soundPriority and playSound rely on.
        sounds = new Sound[]{ new Sound(new byte[] { 2, 74, 58, 64, 4, 0, 9, 40, -126, 52, 45, 0, 0 }, 1), new Sound(new byte[] { 2, 74, 58, 64, 4, 0, 7, 36, -126, -60, 0, 0, 0 }, 1), new Sound(new byte[] { 2, 74, 58, 64, 4, 0, 7, 36, -126, 108, 0, 0, 0 }, 1), new Sound(new byte[] { 2, 74, 58, 64, 4, 0, 7, 36, -126, 112, 0, 0, 0 }, 1), new Sound(new byte[] { 2, 74, 58, 64, 4, 0, 7, 24, -126, -88, 0, 0, 0 }, 1), new Sound(new byte[] { 2, 74, 58, 64, 4, 0, 7, 24, -126, 44, 0, 0, 0 }, 1), new Sound(new byte[] { 2, 74, 58, 64, 4, 0, 27, 36, -125, 108, 73, 38, 22, 97, -74, 40, -117, 18, 109, -123, -104, 73, -128, 0 }, 1), new Sound(new byte[] { 2, 74, 58, 64, 4, 0, 15, 28, 85, -123, -40, 113, -123, -40, -125, -120, 0 }, 1), new Sound(new byte[] { 2, 74, 58, 64, 4, 0, 45, 28, -126, -12, 33, 2, -12, 35, 66, -12, 33, 2, -12, 81, 106, -96, -67, 9, -48, -67, 22, 90, 8, 49, 2, -12, 73, 42, 0, 0 }, 1), new Sound(new byte[] { 2, 74, 58, 64, 4, 1, 81, 28, -126, 40, 41, 2, 16, 49, 2, 16, 52, -125, 12, 40, -62, 40, 41, 2, 16, 49, 2, 16, 52, -125, 12, 44, -62, 104, 44, -61, 12, 52, -125, 12, 44, -62, 104, 44, -61, 12, 52, -125, 12, 44, -62, 40, 41, 2, 16, 49, 2, 16, 52, -125, 12, 44, -62, 40, 41, 2, 16, 49, 2, 16, 52, -125, 12, 44, -62, 104, 44, -61, 12, 52, -125, 12, 44, -62, 104, 44, -61, 12, 52, -61, 108, 52, -62, -52, 44, -125, 80, 33, 3, -112, 33, 3, 72, 44, -126, -56, 52, -61, -116, 52, -126, -56, 38, -125, 16, 33, 3, 80, 33, 3, 8, 38, -126, 104, 48, -61, 76, 48, -126, 104, 44, -125, 80, 33, 3, -112, 33, 3, 72, 44, -126, -56, 52, -61, -116, 73, 22, 32, -29, 13, 48, -77, 9, -96, -60, 8, 64, -44, 8, 64, -62, 9, -96, -102, 12, 48, -45, 13, 48, -61, 9, -95, 36, -40, 69, -124, -40, 69, -120, 52, -61, 12, 52, -61, 12, 38, -62, 44, 38, -62, 44, 73, 54, 17, 97, 54, 17, 98, 13, 48, -61, 13, 48, -61, 9, -80, -117, 9, -80, -117, 18, 77, -124, 88, 77, -124, 88, -125, 76, 48, -61, 76, 48, -62, 108, 34, -62, 108, 34, -60, -109, 97, 22, 19, 97, 22, 32, -45, 12, 48, -45, 12, 48, -101, 8, -80, -101, 8, -80, 0 }, 1), new Sound(new byte[] { 2, 74, 58, 64, 4, 0, -71, 28, -126, -88, 38, -62, -84, 52, -62, -88, 38, -61, 72, 38, -62, 105, 48, -126, -88, 38, -62, -84, 52, -62, -88, 38, -61, 72, 38, -125, 8, 42, -126, -88, 38, -62, -84, 52, -62, -88, 38, -61, 73, 38, -62, 104, 48, -126, -88, 38, -62, -84, 52, -62, -88, 38, -61, 72, 38, -62, 108, 49, 2, 16, 48, -61, 16, 33, 3, 12, 42, -126, 108, 42, -61, 76, 42, -126, 108, 52, -126, 108, 38, -109, 8, 42, -126, 108, 42, -61, 76, 42, -126, 108, 52, -126, 104, 48, -126, -88, 42, -126, 108, 42, -61, 76, 42, -126, 108, 52, -110, 108, 38, -125, 8, 42, -126, 108, 42, -61, 76, 42, -126, 108, 52, -126, 108, 38, -61, 16, 33, 3, 12, 49, 2, 16, 48, -64, 0 }, 1) };
    }
}
