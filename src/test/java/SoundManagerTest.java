/*
 * Sets the music and effects bytes of the game's settings array in place, plays numbered sounds
 * through SoundManager and reads back currentSound and idle. The stub Sound reports a counted
 * tune's end about 50 ms after play from another thread. So the tests wait on idle or currentSound
 * instead of reading them at once.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The sound settings and the tunes' priorities. */
public class SoundManagerTest {
    static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.atMenu();
    }

    /** Sets music and sound effects, stops what plays, then plays the sounds in turn. */
    int play(int music, int effects, int... sounds) {
        byte[] settings = (byte[]) phone.get("GameCanvas", "settings");
        settings[0] = (byte) music;
        settings[1] = (byte) effects;
        // Stopping first makes each case start from silence, since all three tests share one
        // phone.
        phone.call("SoundManager", "stopSound");
        for (int sound : sounds) phone.call("SoundManager", "playSound", sound);
        return phone.num("SoundManager", "currentSound");
    }

    @Test
    public void settingsChooseWhatPlays() {
        // currentSound is -1 when nothing plays.
        assertEquals("both off: nothing", -1, play(0, 0, 4));
        assertEquals("music only: no effects", -1, play(1, 0, 4));
        assertEquals("music only: the menu tune", 9, play(1, 0, 9));
        assertEquals("effects only: no tune", -1, play(0, 1, 9));
        assertEquals("effects only: an effect", 4, play(0, 1, 4));
        assertEquals("both on: the level's end", 8, play(1, 1, 8));
        assertEquals("both on: no tune", -1, play(1, 1, 10));
    }

    @Test
    public void aLowerPriorityWaitsUntilTheEnd() {
        assertEquals("3 does not cut 4 short", 4, play(0, 1, 4, 1));
        assertEquals("6 cuts 4 short", 6, play(0, 1, 4, 6));
        assertEquals("the same sound starts again", 4, play(0, 1, 4, 4));
        // Once sound 4 has ended, it no longer holds back the lower sound 1.
        Phone.waitFor("the end of sound 4", 2000, () -> phone.num("SoundManager", "idle") == 1);
        phone.call("SoundManager", "playSound", 1);
        assertEquals("after the end anything plays", 1, phone.num("SoundManager", "currentSound"));
    }

    @Test
    public void aClearedLevelHandsOverToTheLoopingTune() {
        assertEquals(6, play(1, 0, 6));
        Phone.waitFor("sound 10 after 6", 2000, () -> phone.num("SoundManager", "currentSound") == 10);
        // Idle is still 0 after 300 ms, long past the stub's 50 ms length, which means no end was
        // reported for sound 10.
        Phone.sleep(300);
        assertEquals("10 loops until stopped", 0, phone.num("SoundManager", "idle"));
    }
}
