/*
 * Checks GameScreen's internal rules by calling its methods and reading or writing its fields
 * through one Phone started once for the whole class. The tests cover the packed resource reader,
 * the results scoring, per-frame key input and rectangle helpers. The GameScreen state is shared,
 * so each test sets the fields it relies on, and results puts versusMode back to false when it
 * ends.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.Field;
import java.util.*;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/** The rules under the jobs, called in the started MIDlet's GameScreen with its frames held from the start (paint skipped). */
public class RulesTest {
    static final String G = "GameScreen";
    static Phone p;

    @BeforeClass
    public static void boot() {
        p = Phone.start();
        // This is set before any test runs, so the game's own frames stay held while the tests
        // call its methods directly.
        p.set(G, "painting", true);
    }

    @AfterClass
    public static void stop() { Phone.stopAll(); }

    static Object call(String m, Object... args) { return p.call(G, m, args); }

    static boolean is(String m, Object... args) { return (Boolean) call(m, args); }

    /**
     * Only fields declared by Actor itself are looked up, so this works on any actor object, the
     * player included.
     */
    static void setActor(Object actor, String name, int v) throws Exception {
        Field f = p.cls("Actor").getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(actor, v);
    }

    /** An LZMA-alone file with the real size in its header, as the build packs the game's data. */
    static byte[] lzma(byte[] data, int lc, int lp, int pb) throws IOException {
        // Passing data.length to the stream writes the uncompressed size into the header, and
        // closing the stream finishes it before the bytes are taken.
        LZMA2Options o = new LZMA2Options();
        o.setLcLp(lc, lp);
        o.setPb(pb);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (LZMAOutputStream z = new LZMAOutputStream(b, o, data.length)) {
            z.write(data);
        }
        return b.toByteArray();
    }

    /** LZMA pack, whole or in two chunks: header size (over 64 KB), property byte, literals, matches, repeats; s16 count + s32 end offsets. */
    @Test
    public void lzmaPack() throws Exception {
        // The fixed seed makes every run pack the same bytes.
        Random r = new Random(5);
        byte[] noise = new byte[4000], text = "HELP 1: MOVING||LEFT RIGHT OR 4 6: RUN|UP OR 2: JUMP".getBytes("UTF-8");
        r.nextBytes(noise);
        ByteArrayOutputStream rep = new ByteArrayOutputStream();
        // The loop builds at least 70000 bytes from slices of the noise, runs of up to 399 zeros
        // and short runs of the values 0 to 2, so the encoder has to use matches, repeats and
        // literals. The last pass can overshoot.
        while (rep.size() < 70000) {
            int from = r.nextInt(3000), len = 1 + r.nextInt(300);
            rep.write(noise, from, len);
            if (r.nextInt(4) == 0) rep.write(new byte[r.nextInt(400)]);
            for (int i = r.nextInt(40); i > 0; i--) rep.write(r.nextInt(3));
        }
        byte[] mixed = rep.toByteArray();
        // rep is reused for a table of 2500 records of 7 bytes each, 17500 bytes in all.
        DataOutputStream table = new DataOutputStream(rep = new ByteArrayOutputStream());
        for (int i = 0; i < 2500; i++) {
            table.writeShort(i % 7);
            table.writeInt(i * 37);
            table.writeByte(i & 3);
        }
        byte[][] entries = {text, noise, new byte[0], mixed, rep.toByteArray()};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream pack = new DataOutputStream(bytes);
        // The layout is a short count of 5, then five int end offsets, then the entries. ends[0] =
        // 0 is implied. The text is 52 bytes, so ends starts 0, 52, 4052, 4052, and the empty
        // entry adds nothing.
        pack.writeShort(entries.length);
        int[] ends = new int[entries.length + 1];
        for (int i = 0; i < entries.length; i++) pack.writeInt(ends[i + 1] = ends[i] + entries[i].length);
        for (byte[] e : entries) pack.write(e);
        int size = pack.size();
        // The total must exceed 65536, so the size cannot fit in 16 bits.
        assertTrue(size > 65536);
        for (int[] props : new int[][] {{3, 0, 2}, {0, 2, 0}, {1, 3, 4}}) {
            byte[] packed = lzma(bytes.toByteArray(), props[0], props[1], props[2]);
            assertTrue(packed.length < 31000);
            for (int k = 0; k < entries.length; k++) {
                // The stream is split at k * 1000 bytes, and at 0 when k is 0, so decoding has to
                // carry on across a chunk boundary at a different point for each entry.
                call("openResource", new DataInputStream(new SequenceInputStream(new ByteArrayInputStream(packed, 0, k * 1000),
                        new ByteArrayInputStream(packed, k * 1000, packed.length))));
                InputStream in = (InputStream) p.get(G, "resourceStream");
                assertNotNull(Arrays.toString(props) + " not decoded", in);
                // Before the index is read, available reports the full uncompressed size taken
                // from the header.
                assertEquals(size, in.available());
                call("loadResourceIndex");
                assertEquals(entries.length, p.getInt(G, "resourceCount"));
                assertArrayEquals(ends, (int[]) p.get(G, "resourceOffsets"));
                // After loadResourceIndex has consumed the 22-byte index, skipping ends[k] bytes
                // lands on entry k, and afterwards only the later entries remain.
                call("skipBytes", (long) ends[k]);
                byte[] got = new byte[entries[k].length];
                call("readBytes", got);
                assertArrayEquals(Arrays.toString(props) + " entry " + k, entries[k], got);
                assertEquals(ends[entries.length] - ends[k + 1], in.available());
            }
            // Passing null clears the stream.
            call("openResource", (Object) null);
            assertNull(p.get(G, "resourceStream"));
        }
    }

    /**
     * Returns a time in milliseconds that is that many seconds plus 100 ms before now, so the
     * elapsed time still comes out as exactly that many whole seconds.
     */
    static long started(int seconds) { return System.currentTimeMillis() - seconds * 1000L - 100; }

    /** Results rows and total: solo weights, time bonus 5000 / 3000 (at timeMin and timeMax) / 2000, best score kept; versus rows and its best. */
    @Test
    public void results() throws Exception {
        Object player = p.get(G, "player");
        int[] rows = (int[]) p.get(G, "resultValues"), best = new int[3];
        p.set(G, "levelCount", 3);
        p.set(G, "bestScores", best);
        p.set(G, "versusMode", false);
        p.set(G, "currentLevel", 1);
        p.set(G, "retryCount", 2);
        p.set(G, "timeMin", 40);
        p.set(G, "timeMax", 90);
        p.set(G, "totalScore", 100);
        p.set("PlayerSprite", "maxHealth", 60);
        p.set("PlayerSprite", "sandCount", 25);
        setActor(player, "health", 45);
        rows[2] = 3;
        rows[3] = 4;
        // The terms are 2 retries at -100, 15 health lost at -5, 3 at 50, 4 at 100 and 25 sand at
        // 10, which adds up to 525.
        int base = -200 - 75 + 150 + 400 + 250;
        // Under timeMin (30 and 39 seconds) the time bonus is 5000. Both bounds, 40 and 90, give
        // 3000, and 91 gives 2000.
        int[][] cases = {{30, 5000}, {40, 3000}, {90, 3000}, {91, 2000}, {39, 5000}};
        for (int[] c : cases) {
            p.set(G, "playTimeAccum", started(c[0]));
            call("switchScreen", 19);
            assertEquals(19, p.getInt(G, "screenId"));
            // The rows hold the retries, the health lost (60 - 45), rows 2 and 3 as set, the sand,
            // the seconds and the score.
            assertArrayEquals(new int[] {2, 15, 3, 4, 25, c[0], base + c[1]}, rows);
            // The first case stores 5525. Later cases score no higher, so the best is kept.
            // totalScore grows only by that gain, staying at 100 + 5525.
            assertEquals(base + 5000, best[1]);
            assertEquals(100 + base + 5000, p.getInt(G, "totalScore"));
        }
        // Level 1's result leaves the other levels' bests and the versus best at zero.
        assertArrayEquals(new int[] {0, 0, 0}, new int[] {best[0], best[2], p.getInt(G, "bestVersusScore")});

        p.set(G, "versusMode", true);
        p.set(G, "currentLevel", 2);
        p.set(G, "scoreA", 3);
        p.set(G, "scoreB", 2);
        p.set(G, "playTimeAccum", started(61));
        p.set(G, "roundOver", false);
        // In versus mode, switching to 24 lands on 19 and marks the round over.
        call("switchScreen", 24);
        assertEquals(19, p.getInt(G, "screenId"));
        assertTrue(p.getBool(G, "roundOver"));
        // The total is 3 * 10 + 2 * 20 + 25 * 10 + 61 seconds, which is 381.
        assertArrayEquals(new int[] {3, 2, 25, 61, 30 + 40 + 250 + 61}, (int[]) p.get(G, "versusResults"));
        assertEquals(381, p.getInt(G, "bestVersusScore"));
        assertEquals(0, p.getInt(G, "bestSoloScore"));
        p.set(G, "currentLevel", 0);
        // With currentLevel 0 and versusMode still true, this switch copies 381 into
        // bestSoloScore.
        call("switchScreen", 19);
        assertEquals(381, p.getInt(G, "bestSoloScore"));
        p.set(G, "versusMode", false);
    }

    /**
     * Input is stepped by hand, one updateInput call per frame.
     */
    static void frames(int n) { for (int i = 0; i < n; i++) call("updateInput"); }

    /**
     * Returns pressed, down and tapped joined as text, for example "truetruefalse".
     */
    static String keys(int mask) { return "" + is("isKeyPressed", mask) + is("isKeyDown", mask) + is("isKeyTapped", mask); }

    /**
     * The press and release both happen before the next frame step.
     */
    static void hit(int key) { p.press(key).release(key); }

    /** Input: edge once and level while held, soft keys -21/-22 released at press, double tap only within 4 frames of the same key. */
    @Test
    public void keys() {
        // These are the bit masks that the key queries take.
        int fire = 16384, right = 8, softL = 8192, softR = 4096;
        call("resetInputState");
        p.press(Phone.FIRE);
        frames(1);
        assertEquals("truetruefalse", keys(fire));
        frames(2);
        assertEquals("falsetruefalse", keys(fire));
        p.release(Phone.FIRE);
        frames(1);
        assertEquals("falsefalsefalse", keys(fire));

        call("resetInputState");
        p.press(Phone.SOFT_L);
        // A soft key shows in heldKeyMask only after the next updateInput. One frame later it
        // reads as released even though it is still held.
        assertEquals(0, p.getInt(G, "heldKeyMask"));
        frames(1);
        assertEquals("truetruefalse", keys(softL));
        assertFalse(is("isKeyDown", softR | fire));
        frames(1);
        assertEquals("falsefalsefalse", keys(softL));
        p.release(Phone.SOFT_L);
        frames(1);
        p.press(Phone.SOFT_R);
        assertEquals(0, p.getInt(G, "heldKeyMask"));
        frames(1);
        assertEquals("truetruefalse", keys(softR));
        assertFalse(is("isKeyDown", softL));
        frames(1);
        assertEquals("falsefalsefalse", keys(softR));
        p.release(Phone.SOFT_R);
        frames(1);
        assertFalse(is("isAnyKeyPressed"));

        call("resetInputState");
        // The second press is seen 3 frames after the first, which counts as a double tap.
        hit(Phone.FIRE);
        frames(3);
        hit(Phone.FIRE);
        frames(1);
        assertEquals("truetruetrue", keys(fire));
        frames(1);
        assertEquals("falsefalsefalse", keys(fire));
        hit(Phone.FIRE);
        // Here the presses are 4 frames apart, so there is no double tap. A RIGHT press right
        // after FIRE does not make a tap for either key.
        frames(4);
        hit(Phone.FIRE);
        frames(1);
        assertEquals("truetruefalse", keys(fire));
        frames(1);
        hit(Phone.RIGHT);
        frames(1);
        assertEquals("truetruefalse", keys(right));
        assertFalse(is("isKeyTapped", fire | right));
        hit(Phone.RIGHT);
        frames(2);
        assertTrue(is("isKeyTapped", right));
    }

    /** Rectangles [l, t, r, b]: overlap is strict, zero-width boxes never overlap; containsPoint is inclusive. */
    @Test
    public void rects() {
        // An overlap needs some width and height in common. Touching edges and zero-width boxes
        // give false, even inside a. Each pair is checked in both orders.
        short[] a = {0, 0, 10, 10};
        Object[][] overlap = {
            {new short[] {5, 5, 15, 15}, true}, {new short[] {-5, -5, 1, 1}, true}, {new short[] {2, 2, 3, 3}, true},
            {new short[] {-20, -20, 30, 30}, true}, {new short[] {9, 9, 20, 20}, true},
            {new short[] {10, 0, 20, 10}, false}, {new short[] {0, 10, 10, 20}, false}, {new short[] {-10, 0, 0, 10}, false},
            {new short[] {0, -10, 10, 0}, false}, {new short[] {5, 0, 5, 10}, false}, {new short[] {5, -5, 5, 15}, false}};
        for (Object[] c : overlap) {
            short[] b = (short[]) c[0];
            assertEquals(Arrays.toString(b), c[1], is("rectsOverlap", a, b));
            assertEquals(Arrays.toString(b), c[1], is("rectsOverlap", b, a));
        }
        assertFalse(is("rectsOverlap", new short[] {3, 3, 3, 3}, new short[] {3, 3, 3, 3}));
        assertFalse(is("rectsOverlap", new short[] {5, 0, 5, 10}, new short[] {5, 0, 5, 10}));
        // Both edges are inclusive: (10, 10) is inside and (11, 5) is outside. A zero-size box
        // contains its own point.
        int[][] in = {{0, 0}, {10, 10}, {10, 0}, {0, 10}, {5, 5}, {0, 5}}, out = {{-1, 5}, {11, 5}, {5, -1}, {5, 11}, {11, 11}};
        for (int[] q : in) assertTrue(Arrays.toString(q), is("containsPoint", a, q[0], q[1]));
        for (int[] q : out) assertFalse(Arrays.toString(q), is("containsPoint", a, q[0], q[1]));
        assertTrue(is("containsPoint", new short[] {4, 4, 4, 4}, 4, 4));
        short[] u = {2, 8, 4, 9};
        // The first array grows in place to the smaller left and top and the larger right and
        // bottom.
        call("unionRect", u, new short[] {-3, 9, 3, 12});
        assertArrayEquals(new short[] {-3, 8, 4, 12}, u);
        // The shift is done in place: left -3 + 5 = 2, top 8 - 8 = 0, right 4 + 5 = 9, bottom 12 -
        // 8 = 4.
        call("offsetRect", u, 5, -8);
        assertArrayEquals(new short[] {2, 0, 9, 4}, u);
    }
}
