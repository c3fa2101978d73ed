import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The play jobs through the running MIDlet with the device's keys, then the player's damage and death rules. */
public class PlayTest {
    static final String G = "GameScreen";
    static final int F = Phone.FIRE, R = Phone.RIGHT, D = Phone.DOWN, SL = Phone.SOFT_L, SR = Phone.SOFT_R;
    Phone p;

    @After
    public void stop() { Phone.stopAll(); }

    int gi(String field) { return p.getInt(G, field); }

    int screen() { return gi("screenId"); }

    void toScreen(int id) { p.until(() -> screen() == id, 15000); }

    Object player() { return p.get(G, "player"); }

    int pf(String field) { return Phone.intField(player(), field); }

    int px() { return pf("posX") >> 8; }

    /** Boots to the main menu, answering the sound question with the key (SL yes, SR no). */
    void toMenu(int sound) {
        p = Phone.start();
        p.until(() -> screen() == 0 && gi("frameCounter") > 96, 15000);
        p.tap(sound);
        toScreen(26);
        p.until(() -> gi("frameCounter") > 2, 5000).tap(F);
        toScreen(7);
        p.frames(2);
    }

    /** Picks the main menu item at the position and NORMAL, until the level plays. */
    void play(int item) {
        for (int i = 0; i < item; i++) p.tap(D);
        p.tap(F);
        toScreen(21);
        p.frames(2).tap(F);
        toScreen(10);
    }

    /** Sets an int field of a game object (while the frames are held). */
    static void put(Object o, String name, int v) throws Exception {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.setInt(o, v);
                return;
            } catch (NoSuchFieldException e) { /* superclass */ }
    }

    Object call(Object o, String method, Object... args) { return Phone.invoke(o, method, args); }

    /** Level 1 loaded, then its frames held (paint skipped) for direct calls. */
    Object holdLevel() {
        toMenu(SR);
        play(0);
        p.frames(3);
        p.set(G, "painting", true);
        return player();
    }

    /** The live actors of the kinds. */
    List<Object> actors(int... kinds) {
        List<Object> found = new ArrayList<>();
        for (Object a : (Object[]) p.get(G, "actors"))
            for (int k : kinds)
                if (Phone.intField(a, "index") >= 0 && Phone.intField(a, "kind") == k) found.add(a);
        return found;
    }

    /** Runs up to the grunt and strikes it (FIRE) from within the sword's reach until it is gone. */
    void beatGrunt() {
        p.press(R).until(() -> px() >= 300, 10000).release(R);
        for (int i = 0; i < 200 && !actors(1).isEmpty(); i++)
            p.tap((Phone.intField(actors(1).get(0), "posX") >> 8) - px() > 38 ? R : F);
        assertTrue(actors(1).isEmpty());
        assertEquals(10, screen());
    }

    /** A new game's level 1 played: the sand taken, its slow motion on and off with the star key; the grunt beaten, then right
     *  to the exit door past the potion and the trap: its results. */
    void winLevel1() {
        toMenu(SR);
        play(0);
        assertEquals(0, gi("currentLevel"));
        assertEquals(40, px());
        p.press(R).until(() -> px() >= 200, 5000).release(R).tap('*');
        assertTrue(p.getBool(G, "slowMode"));
        p.tap('*');
        assertFalse(p.getBool(G, "slowMode"));
        beatGrunt();
        p.press(R);
        toScreen(19);
        p.release(R);
    }

    /** Job 1: new game, level 1 played to its door, its results, the dialogue (picture page, text page), level 2 loads. */
    @Test
    public void newGame() throws Exception {
        winLevel1();
        int[] rows = (int[]) p.get(G, "resultValues");
        assertEquals(0, rows[0]);
        assertEquals(60 - pf("health"), rows[1]);
        assertTrue(rows[6] > 0);
        assertEquals(rows[6], ((int[]) p.get(G, "bestScores"))[0]);
        assertEquals(1, gi("maxLevel"));
        p.until(() -> gi("frameCounter") > 28, 5000).tap(F);
        toScreen(16);
        List<String> text = Files.readAllLines(Paths.get("src/main/data/strings1.txt"));
        assertEquals(0, gi("messageStyle"));
        assertEquals(text.get(2), p.get(G, "currentMessage"));
        assertNotNull(p.get(G, "splashImage"));
        p.frames(12).tap(F);
        assertEquals(1, gi("messageStyle"));
        assertEquals(text.get(3), p.get(G, "currentMessage"));
        p.frames(16).tap(F);
        toScreen(10);
        assertEquals(1, gi("currentLevel"));
        assertEquals(2, gi("maxLevel"));
        assertEquals(8, gi("objectCount"));
    }

    /** Job 2: with level 2 unlocked, the main menu's second item is SELECT LEVEL; its list picks level 2, which loads; its trigger runs the script and its message, which ends by itself. */
    @Test
    public void levelSelect() throws Exception {
        toMenu(SR);
        p.set(G, "maxLevel", 2); // unlocking is played in newGame and records
        p.set(G, "savedLevel", 1);
        p.set(G, "lastMenuCursor", 1);
        p.tap(D, F);
        toScreen(8);
        assertEquals(1, p.frames(1).getInt(G, "menuCursor")); // the saved level is preselected
        p.tap(F);
        toScreen(21);
        assertEquals(1, p.frames(1).getInt(G, "menuCursor")); // and the saved difficulty
        p.frames(2).tap(F);
        toScreen(10);
        assertEquals(1, gi("currentLevel"));
        assertFalse(p.getBool(G, "versusMode"));
        assertEquals(8, gi("objectCount"));
        assertEquals(1, gi("scriptCount"));
        beatGrunt();
        p.press(R).until(() -> gi("activeScript") >= 0, 20000).release(R);
        String message = Files.readAllLines(Paths.get("src/main/data/strings1.txt")).get(1);
        p.until(() -> message.equals(p.get(G, "currentMessage")), 5000);
        p.until(() -> gi("activeScript") < 0, 20000);
        assertNull(p.get(G, "currentMessage"));
        assertEquals(10, screen());
    }

    /** Job 3: the arena: its timer runs, the spawner brings grunts or brutes, the time out ends in the arena results. */
    @Test
    public void arena() {
        toMenu(SR);
        p.tap(D, F);
        toScreen(10);
        assertTrue(p.getBool(G, "versusMode"));
        assertEquals(2, gi("currentLevel"));
        p.until(() -> !actors(1, 3).isEmpty(), 5000);
        int timer = gi("roundTimer");
        p.frames(5);
        assertTrue(gi("roundTimer") < timer);
        p.set(G, "roundTimer", 30); // the round's 300 frames (15 s) cut short
        toScreen(19);
        assertEquals(0, gi("roundTimer"));
        assertTrue(pf("health") > 0);
        int[] rows = (int[]) p.get(G, "versusResults");
        assertTrue(rows[3] > 0);
        assertEquals(rows[0] * 10 + rows[1] * 20 + rows[2] * 10 + rows[3], rows[4]);
        assertEquals(rows[4], gi("bestVersusScore"));
        p.until(() -> gi("frameCounter") > 20, 5000).tap(F);
        assertTrue(p.getBool(G, "confirmPending"));
        p.tap(SR);
        toScreen(7);
    }

    /** Job 4: the left soft key pauses (the world stops, the pause time is not counted); resume; sound FX and music off and on,
     *  three sounds at once leave one player open; restart: no, then yes (back at the start); main menu: no, then yes. */
    @Test
    public void pauseMenu() {
        toMenu(SL);
        play(0);
        p.press(R).until(() -> px() >= 150, 5000).release(R);
        p.tap(SL);
        toScreen(11);
        int ticks = gi("levelTicks"), x = px();
        long time = (Long) p.get(G, "playTimeAccum");
        p.pause(1000).frames(2);
        assertEquals(ticks, gi("levelTicks"));
        p.tap(F);
        toScreen(10);
        assertTrue((Long) p.get(G, "playTimeAccum") - time >= 1000);
        p.frames(2).tap(SL);
        toScreen(11);
        p.tap(D, D, D);
        assertEquals(3, gi("menuCursor"));
        for (String toggled : new String[] {"sfxEnabled", "musicEnabled"}) {
            assertTrue(p.getBool(G, toggled));
            p.tap(F);
            assertFalse(p.getBool(G, toggled));
            p.tap(F);
            assertTrue(p.getBool(G, toggled));
            p.tap(D);
        }
        String log = (String) p.get(G, "debugLog");
        for (int i = 0; i < 3; i++) p.call(G, "playSound", 6);
        // each thread adds "XYZRR"; then the open players are the jingle and the current one
        p.until(() -> ((String) p.get(G, "debugLog")).length() >= log.length() + 15
                && new HashSet<>(Arrays.asList(p.get(G, "jinglePlayer"), p.get(G, "currentPlayer")))
                        .equals(new HashSet<>(Arrays.asList(((List<?>) Phone.field(MIDletBridge.class, "players")).toArray()))), 5000);
        p.tap(Phone.UP, Phone.UP, Phone.UP, F);
        toScreen(12);
        p.tap(SR);
        toScreen(11);
        p.frames(3);
        assertEquals(x, px());
        p.tap(D, D, F);
        toScreen(12);
        p.tap(SL);
        toScreen(10);
        assertEquals(40, px());
        p.tap(SL);
        toScreen(11);
        p.tap(D, F);
        toScreen(27);
        p.tap(SR);
        toScreen(11);
        p.tap(D, F);
        toScreen(27);
        p.tap(SL);
        toScreen(7);
    }

    /** Job 5: running into the grunt, the player loses its health (game over); retry restarts it at the checkpoint it passed. */
    @Test
    public void gameOverRetry() {
        toMenu(SR);
        play(0);
        p.press(R);
        toScreen(24);
        p.release(R);
        assertEquals(0, pf("health"));
        assertEquals(0, gi("retryCount"));
        p.tap(SL);
        toScreen(10);
        assertEquals(1, gi("retryCount"));
        assertEquals(260, px());
        assertEquals(60, pf("health"));
    }

    /** Job 6: level 1's best score and the unlock of level 2 go to the record store and are read back at the next start. */
    @Test
    public void records() {
        winLevel1();
        int score = ((int[]) p.get(G, "resultValues"))[6];
        p.until(() -> gi("frameCounter") > 28, 5000).tap(F);
        toScreen(16);
        p.frames(12).tap(F);
        p.frames(16).tap(F);
        toScreen(10);
        p = p.restart();
        p.until(() -> screen() == 0 && gi("frameCounter") > 96, 15000);
        assertEquals(2, gi("maxLevel"));
        assertEquals(1, gi("savedLevel"));
        assertArrayEquals(new int[] {score, 0, 0}, (int[]) p.get(G, "bestScores"));
        assertEquals(score, gi("totalScore"));
    }

    /** PlayerSprite.takeDamage: a hit takes its damage and gives 15 frames of cooldown in which other hits miss (not the
     *  player's own); held by a grab, only the grabbed enemy hurts; guarding facing the attacker stops a grunt's hit and cuts a
     *  brute's to 2, never the last point; a cart gets through; health stops at 0: death (state 41), no more hits, game over.
     *  A grab (mode 39) whose enemy is gone lets go. */
    @Test
    public void takeDamage() throws Exception {
        Object pl = holdLevel(), foe = null;
        p.set("PlayerSprite", "target", null);
        call(pl, "enterState", 39);
        call(pl, "update");
        assertNotEquals(39, Phone.intField(pl, "mode"));
        for (Object a : (Object[]) p.get(G, "actors"))
            if (Phone.intField(a, "index") < 0) foe = a;
        put(foe, "posX", Phone.intField(pl, "posX") + (40 << 8));
        // {foe kind, player mode, cooldown, health before, damage, health after, hit}
        int[][] cases = {{1, 0, 0, 60, 15, 45, 1}, {1, 0, 15, 45, 15, 45, 0}, {-1, 0, 15, 45, 10, 35, 1}, {1, 17, 0, 35, 15, 35, 0},
                {1, 12, 0, 35, 15, 35, 0}, {3, 12, 0, 35, 15, 33, 1}, {3, 12, 0, 2, 15, 1, 1}, {3, 12, 0, 1, 15, 1, 0},
                {24, 12, 15, 33, 5, 28, 1}, {1, 0, 0, 10, 15, 0, 1}, {1, -1, 0, 0, 15, 0, 0}};
        for (int[] c : cases) {
            put(foe, "kind", c[0]);
            if (c[1] >= 0) put(pl, "mode", c[1]);
            put(pl, "cooldown", c[2]);
            put(pl, "health", c[3]);
            call(pl, "setFacing", 1);
            boolean hit = (Boolean) call(pl, "takeDamage", c[0] < 0 ? pl : foe, c[4]);
            assertEquals(Arrays.toString(c), c[5], Phone.intField(pl, "health"));
            assertEquals(Arrays.toString(c), c[6] == 1, hit);
        }
        assertEquals(41, Phone.intField(pl, "state"));
        p.set(G, "painting", false);
        toScreen(24);
    }

    /** Landing after a fall (PlayerSprite mode 21): up to 140 px is free, more costs 15, more than 200 kills (state 41);
     *  a body below the map dies at once (game over); one sunk into the floor is pushed back onto it. */
    @Test
    public void fallAndOutOfMap() throws Exception {
        Object pl = holdLevel();
        put(pl, "posY", 299 << 8);
        p.set(G, "painting", false);
        p.frames(3);
        assertEquals(279, pf("posY") >> 8);
        assertEquals(60, pf("health"));
        p.set(G, "painting", true);
        put(pl, "posY", 310 << 8);
        p.set(G, "painting", false);
        p.until(() -> pf("health") == 0, 2000).sync(); // the frame that took the health has ended
        assertEquals(41, pf("state"));
        toScreen(24);
        p.tap(SL);
        toScreen(10);
        p.set(G, "painting", true);
        pl = player();
        // {fall, health after, next state}
        int[][] falls = {{140, 60, 12}, {141, 45, 12}, {200, 45, 12}, {201, 0, 41}};
        for (int[] f : falls) {
            put(pl, "health", 60);
            put(pl, "posY", 100 + f[0] << 8);
            ((short[]) Phone.field(pl, "attrs"))[2] = 100;
            call(pl, "enterState", 21);
            assertEquals("fall " + f[0], f[1], Phone.intField(pl, "health"));
            assertEquals("fall " + f[0], f[2], Phone.intField(pl, "nextState"));
        }
        assertEquals(41, Phone.intField(pl, "state"));
        p.set(G, "painting", false);
        toScreen(24);
    }
}
