import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.After;
import org.junit.Test;

/** The menu jobs, played through the running MIDlet with the device's keys. */
public class MenuTest {
    static final String G = "GameScreen";
    Phone p;

    @After
    public void stop() { Phone.stopAll(); }

    int screen() { return p.getInt(G, "screenId"); }

    int frame() { return p.getInt(G, "frameCounter"); }

    void toScreen(int id) { p.until(() -> screen() == id, 10000); }

    /** Boots, answers the sound question with the key (SOFT_L yes, SOFT_R no) and leaves the title. */
    void toMenu(int answer) {
        p = Phone.start();
        p.until(() -> screen() == 0 && frame() > 96, 15000);
        p.tap(answer);
        toScreen(26);
        assertEquals(answer == Phone.SOFT_L, p.getBool(G, "sfxEnabled"));
        assertEquals(answer == Phone.SOFT_L, p.getBool(G, "musicEnabled"));
        p.until(() -> frame() > 2, 5000).tap(Phone.FIRE);
        toScreen(7);
        p.frames(2);
    }

    /** Selects the main menu item at the given position (the cursor starts at 0). */
    void select(int item) {
        assertEquals(0, p.getInt(G, "menuCursor"));
        for (int i = 0; i < item; i++) p.tap(Phone.DOWN);
        assertEquals(item, p.getInt(G, "menuCursor"));
        p.tap(Phone.FIRE);
    }

    int pixel(int x, int y) { return p.screen().getRGB(x, y) & 0xffffff; }

    /** Job 1: both logos, the sound question (yes turns both on), the title, the main menu. */
    @Test
    public void boot() {
        p = Phone.start();
        p.until(() -> screen() == 0 && frame() > 2 && frame() < 18, 10000);
        assertEquals(0xffffff, pixel(120, 160));
        assertEquals(0, pixel(120, 20));
        p.until(() -> frame() > 42 && frame() < 72, 10000);
        assertEquals(0x8090a0, pixel(120, 160));
        p.until(() -> frame() > 96, 10000);
        assertEquals(0, screen());
        p.tap(Phone.SOFT_L);
        toScreen(26);
        assertTrue(p.getBool(G, "sfxEnabled") && p.getBool(G, "musicEnabled"));
        p.until(() -> frame() > 2, 5000).tap(Phone.FIRE);
        toScreen(7);
        assertEquals(0, p.getInt(G, "menuCursor"));
        assertEquals(1, p.getInt(G, "maxLevel"));
    }

    /** Job 5 (menu half): SOUND FX and MUSIC toggled off and on in Settings, back to the menu. */
    @Test
    public void settings() {
        toMenu(Phone.SOFT_L);
        select(3);
        toScreen(18);
        p.tap(Phone.SOFT_L);
        assertFalse(p.getBool(G, "sfxEnabled"));
        assertTrue(p.getBool(G, "musicEnabled"));
        p.tap(Phone.SOFT_L);
        assertTrue(p.getBool(G, "sfxEnabled"));
        p.tap(Phone.DOWN, Phone.SOFT_L);
        assertFalse(p.getBool(G, "musicEnabled"));
        assertTrue(p.getBool(G, "sfxEnabled"));
        p.tap(Phone.SOFT_L);
        assertTrue(p.getBool(G, "musicEnabled"));
        p.tap(Phone.SOFT_R);
        toScreen(7);
    }

    /** Job 6: help pages forward, wrapping and back; about with the JAD's version; exit: no, then yes. */
    @Test
    public void helpAboutExit() throws Exception {
        toMenu(Phone.SOFT_R);
        select(4);
        toScreen(22);
        int[] pages = {1, 2, 0};
        for (int page : pages) {
            p.tap(Phone.RIGHT);
            assertEquals(page, p.getInt(G, "helpPage"));
        }
        p.tap(Phone.LEFT);
        assertEquals(2, p.getInt(G, "helpPage"));
        p.tap(Phone.SOFT_R);
        toScreen(7);

        select(5);
        toScreen(6);
        String version = null;
        for (String l : Files.readAllLines(new File(Phone.jad).toPath()))
            if (l.startsWith("MIDlet-Version:")) version = l.substring(15).trim();
        assertEquals(version, p.midlet.getAppProperty("MIDlet-Version"));
        List<String> texts = Files.readAllLines(new File("src/main/data/strings0.txt").toPath());
        String about = ((String[]) p.get(G, "strings"))[39];
        assertEquals(texts.get(39).replace("|VERSION |", "|VERSION " + version + "|"), about);
        p.tap(Phone.SOFT_R);
        toScreen(7);

        p.tap(Phone.UP, Phone.FIRE);
        toScreen(3);
        p.tap(Phone.SOFT_R);
        toScreen(7);
        assertTrue(p.running());
        p.tap(Phone.UP, Phone.FIRE);
        toScreen(3);
        p.tap(Phone.SOFT_L);
        p.until(() -> !p.running(), 5000);
    }

    /** Job 9: the promotion stand-in from the menu and back; MainCanvas's own start, IGP, back, exit. */
    @Test
    public void moreGames() {
        toMenu(Phone.SOFT_R);
        select(2);
        toScreen(99999);
        assertEquals(2, p.getInt("MainCanvas", "state"));
        p.frames(3);
        assertEquals(0xffffff, pixel(120, 300));
        p.tap(Phone.SOFT_R);
        toScreen(7);
        assertEquals(1, p.getInt("MainCanvas", "state"));

        p = Phone.start(false, "PromotionMIDlet");
        p.until(() -> p.getInt("MainCanvas", "state") == 1, 5000);
        p.tap(Phone.DOWN);
        assertEquals(1, p.getInt("MainCanvas", "highlightedOption"));
        p.tap(Phone.FIRE);
        p.until(() -> p.getInt("MainCanvas", "state") == 2, 5000);
        p.tap(Phone.SOFT_R);
        p.until(() -> p.getInt("MainCanvas", "state") == 1, 5000);
        assertTrue(p.running());
        p.tap(Phone.SOFT_R);
        p.until(() -> !p.running(), 5000);
    }
}
