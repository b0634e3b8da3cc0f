/*
 * Checks how the game's actors move, push, shoot, chase and float by calling Actor's own methods
 * through one game started once at the main menu. Each test loads its level with level, sets
 * actors at rest on chosen cells with place, then drives them with advance or update and reads
 * their fields back. The game and its loader state are shared by every test, so each test loads
 * its level before it touches any actor. Cells count row by row, 13 to a row and 12 pixels each,
 * as place computes them.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the maze's objects, on levels loaded by the game's own loader tasks. */
public class ActorTest {
    /**
     * Set once in start and reused by every test, so a test sees whatever the previous one left
     * until level reloads.
     */
    static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        // Starts one game and waits for its main menu before any test runs.
        phone = Phone.atMenu();
    }

    static void level(int n) {
        // The tasks below read this level number. Task 1 runs to completion before task 2, and
        // task 2 finishes before the test reads the level's actors.
        phone.set("ResourceLoader", "currentLevel", n);
        phone.task(1);
        phone.task(2);
    }

    static int cell(int r, int c) {
        return PlayLevelTest.cell(r, c);
    }

    /** Puts an actor on a cell, at rest, facing a direction (0 right, 1 down, 2 left, 3 up). */
    static Object place(Object actor, int cell, int direction) {
        Phone.set(actor, "cell", cell);
        // Cell 15 is column 2 of row 1, so its pixels are 2 * 12 = 24 and 1 * 12 = 12.
        Phone.set(actor, "pixelX", cell % 13 * 12);
        Phone.set(actor, "pixelY", cell / 13 * 12);
        // Zero offsets with pixels on the cell's corner mean the actor is at rest, matching
        // assertOnItsCell for an offset of 0.
        Phone.set(actor, "offsetX", 0);
        Phone.set(actor, "offsetY", 0);
        Phone.set(actor, "direction", direction);
        return actor;
    }

    static boolean advance(Object actor) {
        // Returns the game's answer on whether the actor moved; the tests expect false when
        // something blocks it.
        return (Boolean) phone.call("Actor", "advance", actor);
    }

    static void update(Object actor, int ticks) {
        // Each call is one tick of Actor.update for the given actor.
        for (int i = 0; i < ticks; i++) phone.call("Actor", "update", actor);
    }

    /** A moving actor's pixels stay where its cell and offsets put it: 3 px an offset step. */
    static void assertOnItsCell(Object actor) {
        int cell = Phone.num(actor, "cell");
        // For example, cell 15 with offsetX 2 must sit at pixelX 24 + 3 * 2 = 30.
        assertEquals(cell % 13 * 12 + 3 * Phone.num(actor, "offsetX"), Phone.num(actor, "pixelX"));
        assertEquals(cell / 13 * 12 + 3 * Phone.num(actor, "offsetY"), Phone.num(actor, "pixelY"));
    }

    @Test
    public void wallsWaterAndOneWayFloorBlockThePlayer() {
        level(1);
        Object player = phone.player();
        assertFalse("a wall", advance(place(player, cell(1, 1), 2)));
        assertTrue("open floor", advance(place(player, cell(1, 1), 0)));

        level(9);
        player = phone.player();
        assertFalse("water", advance(place(player, cell(2, 2), 1)));
        // The shot is in the tile slot right after the player's; unlike the player, it crosses the
        // water cell.
        Object shot = phone.tile(Phone.num(player, "slotIndex") + 1);
        assertTrue("a shot crosses water", advance(place(shot, cell(2, 2), 1)));

        level(2);
        player = phone.player();
        // Both moves aim at cell (4, 4). The move from (4, 5) going left is refused, and the move
        // from (4, 3) going right enters.
        assertFalse("code 1 is not entered moving left", advance(place(player, cell(4, 5), 2)));
        assertTrue("but moving right", advance(place(player, cell(4, 3), 0)));
    }

    @Test
    public void thePlayerPushesABlockUntilTheWall() {
        level(2);
        Object player = place(phone.player(), cell(2, 3), 2);
        Object block = phone.tile(2);
        // Slot 2 holds level 2's block, just left of the player at (2, 3).
        assertEquals(cell(2, 2), Phone.num(block, "cell"));
        assertTrue(advance(player));
        // After one advance the block is 6 px left of its cell, which is two of the 3 px offset
        // steps.
        assertEquals("the block goes first, twice as fast", cell(2, 2) % 13 * 12 - 6, Phone.num(block, "pixelX"));
        // Twenty more advances go beyond the wall, and the extra calls must leave the block and
        // the player where they stopped.
        for (int i = 0; i < 20; i++) advance(player);
        assertEquals("stopped by the wall", cell(2, 1), Phone.num(block, "cell"));
        assertEquals("and so is the player", cell(2, 2), Phone.num(player, "cell"));
    }

    @Test
    public void aShotStunsAnEnemyAndASecondHitKnocksItOut() {
        level(3);
        Object player = place(phone.player(), cell(7, 3), 0);
        Object enemy = phone.tile(enemySlot());
        Object shot = phone.tile(Phone.num(player, "slotIndex") + 1);
        // Two hits: the first leaves the enemy in state 3, the second in state 2.
        for (int hit = 3; hit >= 2; hit--) {
            phone.call("Actor", "passToNext", player);
            // Ticks the shot while it is in state 1, at most 20 times, before the enemy's state is
            // checked.
            for (int i = 0; i < 20 && Phone.num(shot, "state") == 1; i++) update(shot, 1);
            assertEquals(hit == 3 ? "stunned" : "knocked out", hit, Phone.num(enemy, "state"));
            // Twenty more ticks must bring the shot back to -1, so the second pass can fire it
            // again.
            update(shot, 20);
            assertEquals("the shot is free again", -1, Phone.num(shot, "state"));
        }
    }

    /** Level 3's enemy, the only kind 7 there. */
    static int enemySlot() {
        // Scans the loader's tile slots for kind 7 and fails the test if none is found.
        Object[] tiles = (Object[]) phone.get("ResourceLoader", "tiles");
        for (int i = 0; i < tiles.length; i++) if (Phone.num(tiles[i], "kind") == 7) return i;
        throw new AssertionError("no enemy");
    }

    @Test
    public void theEnemyPlansItsRouteTowardThePlayer() {
        level(3);
        Object enemy = phone.tile(enemySlot());
        place(phone.player(), cell(9, 5), 0);
        // planRoute sets the enemy's direction in place's numbering; with the player at (9, 5), 1
        // means down.
        phone.call("Actor", "planRoute", enemy);
        assertEquals("down, past the wall row", 1, Phone.num(enemy, "direction"));
        place(phone.player(), cell(7, 3), 0);
        phone.call("Actor", "planRoute", enemy);
        assertEquals("left along the row", 2, Phone.num(enemy, "direction"));
        assertEquals("a straight route has no corner to stop at", -2, Phone.num(enemy, "pathTarget"));
        place(phone.player(), cell(4, 5), 0);
        phone.call("Actor", "planRoute", enemy);
        int first = Phone.num(enemy, "direction");
        // With walls in between, either horizontal first step is accepted.
        assertTrue("around the walls, left or right first", first == 0 || first == 2);
    }

    @Test
    public void theStreamCarriesAStunnedEnemyAndThePlayerRidesIt() {
        level(9);
        Object enemy = phone.tile(enemySlot());
        assertEquals(cell(4, 7), Phone.num(enemy, "cell"));
        // State 3 with a timer of 150 makes the enemy stunned, so the player's push from (4, 6)
        // can move it from (4, 7) to (4, 8).
        Phone.set(enemy, "state", 3);
        Phone.set(enemy, "timer", 150);
        Object player = place(phone.player(), cell(4, 6), 0);
        // advance returns false here even though the enemy moves.
        assertFalse("the push sends the enemy into the water", advance(player));
        assertEquals("floating", 5, Phone.num(enemy, "state"));
        assertEquals(cell(4, 8), Phone.num(enemy, "cell"));
        assertOnItsCell(enemy);

        // Ticks until the enemy rests exactly on (5, 8) with offsetY 0, checking its pixels after
        // every tick.
        while (Phone.num(enemy, "cell") != cell(5, 8) || Phone.num(enemy, "offsetY") != 0) {
            update(enemy, 1);
            assertOnItsCell(enemy);
        }
        // The player steps right from the bank at (5, 7) onto the floating enemy.
        place(player, cell(5, 7), 0);
        advance(player);
        assertEquals("on board", cell(5, 8), Phone.num(player, "cell"));
        // While the enemy drifts down to (6, 8), the player's cell must follow it.
        while (Phone.num(enemy, "cell") != cell(6, 8) || Phone.num(enemy, "offsetY") != 0) {
            update(enemy, 1);
            assertOnItsCell(enemy);
        }
        assertEquals("carried along", cell(6, 8), Phone.num(player, "cell"));
        assertOnItsCell(player);
        // Up to six advances to the right, stopping once the player leaves (6, 8) for the bank.
        for (int i = 0; i < 6 && Phone.num(player, "cell") == cell(6, 8); i++) advance(player);
        assertEquals("off onto the bank", cell(6, 9), Phone.num(player, "cell"));
        assertOnItsCell(player);

        while (Phone.num(enemy, "state") == 5) update(enemy, 1);
        // Once the enemy leaves state 5, it is at (7, 8), where the stream ends.
        assertEquals("it sinks at the stream's end", cell(7, 8), Phone.num(enemy, "cell"));
        // Forty more ticks bring it back to (4, 7) and clear the loader's floatingActor.
        update(enemy, 40);
        assertEquals("and comes back home", cell(4, 7), Phone.num(enemy, "cell"));
        assertNull(phone.get("ResourceLoader", "floatingActor"));
    }
}
