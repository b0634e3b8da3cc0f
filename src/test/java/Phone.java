import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as the phone runs it: MicroEmulator's Headless host starts the MIDlet Main through its
 * own MIDlet class loader, with the record stores in memory. Keys go in through the display, and
 * the game's state is read through the classes of that loader.
 */
public class Phone {
    /**
     * Soft key codes, as the emulator sends them through the display.
     */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    // The game's own key codes, as keyPressed maps them.
    public static final int OK = 65280, BACK = 65281, FIRE = 65286;

    public final Canvas canvas;
    public final DisplayAccess display;

    /** Starts the game; stores are name and record pairs written before loading reads them. */
    public Phone(Object... stores) throws Exception {
        // The Headless host runs the MIDlet Main with record stores kept in memory.
        Headless.main(new String[] { "--rms", "memory", "Main" });
        waitFor("the canvas", 10000, () -> MIDletBridge.getMIDletAccess() != null
            && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof Canvas);
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        canvas = (Canvas) display.getCurrent();
        // The splash pages keep loading back for four seconds.
        for (int i = 0; i < stores.length; i += 2) write((String) stores[i], (byte[]) stores[i + 1]);
    }

    /** Starts the game and waits for its main menu. */
    public static Phone atMenu(Object... stores) throws Exception {
        Phone phone = new Phone(stores);
        phone.waitFor("the main menu", 30000, () -> phone.num("GameCanvas", "screen") == 1);
        return phone;
    }

    // ------------------------------------------------------------------ the game's state

    public Class<?> type(String name) {
        try {
            // Classes come from the MIDlet's own loader; the test's loader would give separate
            // classes, with their own statics.
            return Class.forName(name, true, canvas.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        // The game's fields and methods are read regardless of their access.
        field.setAccessible(true);
        return field;
    }

    /** A static field of a game class, or "Class.field" of an object. */
    public Object get(String type, String name) {
        try {
            return field(type(type), name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type + "." + name, e);
        }
    }

    public int num(String type, String name) {
        return number(get(type, name));
    }

    public void set(String type, String name, Object value) {
        try {
            Field field = field(type(type), name);
            // convert lets an int argument fill a byte, short or long field.
            field.set(null, convert(value, field.getType()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type + "." + name, e);
        }
    }

    /** A field of a game object, such as an Actor. */
    public static int num(Object object, String name) {
        try {
            return number(field(object.getClass(), name).get(object));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    public static void set(Object object, String name, Object value) {
        try {
            Field field = field(object.getClass(), name);
            field.set(object, convert(value, field.getType()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    /** A number or flag field's value: a flag counts 1 when set. */
    static int number(Object value) {
        // Any other non-number value throws ClassCastException.
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
    }

    static Object convert(Object value, Class<?> type) {
        // Non-numbers pass unchanged; a number becomes an int unless the target is byte, short or
        // long.
        if (!(value instanceof Number)) return value;
        Number n = (Number) value;
        if (type == byte.class) return n.byteValue();
        if (type == short.class) return n.shortValue();
        if (type == long.class) return n.longValue();
        return n.intValue();
    }

    /** Element i of a static array field. */
    public Object at(String type, String name, int... index) {
        Object value = get(type, name);
        // Each index goes one level deeper: indexes 17 and 15 give tileRows[17][15].
        for (int i : index) value = Array.get(value, i);
        return value;
    }

    /** Calls a static method (or, with a target object first in args, an instance method) by name. */
    public Object call(String type, String name, Object... args) {
        Class<?> cls = type(type);
        Object target = null;
        // A first argument of the class's own type is taken as the instance to call on.
        if (args.length > 0 && cls.isInstance(args[0])) {
            target = args[0];
            Object[] rest = new Object[args.length - 1];
            System.arraycopy(args, 1, rest, 0, rest.length);
            args = rest;
        }
        // The first method found with this name and argument count is used; overloads of the same
        // count are not told apart.
        for (Method method : cls.getDeclaredMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
            Object[] converted = new Object[args.length];
            for (int i = 0; i < args.length; i++) converted[i] = convert(args[i], method.getParameterTypes()[i]);
            try {
                method.setAccessible(true);
                return method.invoke(target, converted);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(type + "." + name, e);
            }
        }
        throw new IllegalArgumentException("no method " + type + "." + name);
    }

    /** Runs a loader task as the game starts it and waits until it is done. */
    public void task(int id) {
        call("ResourceLoader", "startTask", id);
        // The task is done when taskDone[id] turns true.
        waitFor("task " + id, 10000, () -> (Boolean) at("ResourceLoader", "taskDone", id));
    }

    /** A text row of graph.dat's tables. */
    public byte[] text(int table, int row) {
        return (byte[]) at("ResourceLoader", "tileRows", table, row);
    }

    /** The list row shown at index i, or null. */
    public byte[] row(int i) {
        return (byte[]) at("GameCanvas", "menuItems", i);
    }

    /** The player's actor, and the others of the level by slot. */
    public Object player() {
        return get("ResourceLoader", "player");
    }

    public Object tile(int slot) {
        return at("ResourceLoader", "tiles", slot);
    }

    // ------------------------------------------------------------------ keys

    /** The phone's key code of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE). */
    public int action(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    /** Presses a key until the game has taken it (a frame at most), then lets it go. */
    public void tap(int key) {
        display.keyPressed(key);
        // The game has 100 ms to see the key, then up to 1 s to take it, before the key is let go.
        long end = System.currentTimeMillis() + 100;
        while (num("GameCanvas", "inputPending") == 0 && System.currentTimeMillis() < end) sleep(1);
        end = System.currentTimeMillis() + 1000;
        while (num("GameCanvas", "inputPending") == 1 && System.currentTimeMillis() < end) sleep(1);
        display.keyReleased(key);
        // 150 ms after release lets the frame settle before the next key.
        sleep(150);
    }

    public void tapAction(int gameAction) {
        tap(action(gameAction));
    }

    /** Holds a key until the condition holds. */
    public void hold(int key, String what, BooleanSupplier until) {
        display.keyPressed(key);
        try {
            // The key is let go even when the wait times out.
            waitFor(what, 15000, until);
        } finally {
            display.keyReleased(key);
        }
    }

    /** Opens a page once it takes input: lists take keys from their state 10. */
    public void waitForPage(int screen) {
        // A page counts as open only on state 10, when its list takes keys.
        waitFor("page " + screen, 20000, () -> num("GameCanvas", "screen") == screen && num("GameCanvas", "state") == 10);
    }

    /** Moves the main menu to a label and picks it. */
    public void pick(String label) {
        String[] labels = (String[]) get("GameCanvas", "menuLabels");
        while (!labels[num("GameCanvas", "selected")].equals(label)) tapAction(Canvas.DOWN);
        tapAction(Canvas.FIRE);
    }

    /** Steps the selectable list to a row and picks it. */
    public void choose(int row) {
        while (num("GameCanvas", "cursor") != row) tapAction(Canvas.DOWN);
        tapAction(Canvas.FIRE);
    }

    // ------------------------------------------------------------------ record stores

    public static void write(String store, byte[] record) throws Exception {
        // The store is created if missing, and on a new store the added record is record 1, which
        // read() reads back.
        RecordStore rs = RecordStore.openRecordStore(store, true);
        rs.addRecord(record, 0, record.length);
        rs.closeRecordStore();
    }

    /** Record 1 of a store, or null when there is no such store. */
    public static byte[] read(String store) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            byte[] record = rs.getRecord(1);
            rs.closeRecordStore();
            return record;
        } catch (Exception e) {
            return null;
        }
    }

    /** A saved game record of the slot count: slot, 8 name bytes, score, level, theme, lives. */
    public static byte[] saves(int used, int level, int lives) {
        // 160 bytes hold ten 16-byte slots; slot s starts at (s - 1) × 16, so slot 2 starts at 16.
        byte[] record = new byte[160];
        for (int slot = 1; slot <= used; slot++) {
            int at = (slot - 1) * 16;
            record[at] = (byte) slot;
            // The first name byte is 32 + slot, and the other seven are -1.
            for (int i = 1; i < 9; i++) record[at + i] = (byte) (i == 1 ? 32 + slot : -1);
            // The cast wraps above 127: slot 2's 200 is stored as -56.
            record[at + 12] = (byte) (100 * slot);
            record[at + 13] = (byte) level;
            record[at + 15] = (byte) lives;
        }
        return record;
    }

    // ------------------------------------------------------------------ time

    public static void waitFor(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // The condition is checked every 5 ms, and the wait fails once the time is past.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            sleep(5);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt becomes an unchecked exception, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
