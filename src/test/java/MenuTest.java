/*
 * Drives the game's menus in MicroEmulator through Emulator, which sends keys as a person would
 * and reads GameCanvasScreen's static fields by reflection. One game is started for the whole
 * class and reaches the main menu with sound off. Each test must end on the main menu, which
 * backAtMainMenu checks after it, so a test that opens a submenu leaves through SOFT_RIGHT or a
 * choice that returns. The numbers passed to choose are menu action codes, looked up in the
 * entries of the current menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.startToMenu(false);
    }

    /**
     * Requires currentMenu to be mainMenu as well as screenState 29, so a test left in a submenu
     * fails here and does not spoil the next test.
     */
    @After
    public void backAtMainMenu() throws Exception {
        Emulator.waitFor(() -> Emulator.get("screenState").equals(29)
                && Emulator.get("currentMenu") == Emulator.get("mainMenu"), "the main menu");
    }

    @Test
    public void optionsToggleSoundAndResetProgressAfterConfirming() throws Exception {
        // 22 opens the options menu; 34 toggles sound, and turning it on sets soundIndex to 8.
        Emulator.choose(22);
        assertSame(Emulator.get("optionsMenu"), Emulator.get("currentMenu"));
        Emulator.choose(34);
        assertEquals(true, Emulator.get("soundEnabled"));
        assertEquals(8, Emulator.getInt("soundIndex"));
        Emulator.choose(34);
        assertEquals(false, Emulator.get("soundEnabled"));

        // Progress to be reset: level 9, money, lives and two unlocked stages.
        Emulator.set("currentLevel", 9);
        Emulator.set("money", 5000L);
        Emulator.set("lives", (byte) 3);
        Emulator.set("unlockedLevels", new short[]{1, 1, 0, 0, 0, 0});
        // 52 asks for confirmation in resetMenu; 16 declines and returns to the options with the
        // level kept.
        Emulator.choose(52);
        assertSame(Emulator.get("resetMenu"), Emulator.get("currentMenu"));
        Emulator.choose(16);
        assertSame(Emulator.get("optionsMenu"), Emulator.get("currentMenu"));
        assertEquals(9, Emulator.getInt("currentLevel"));

        // 15 confirms: level 0, no money, 10 lives and only the first stage unlocked, the same
        // values an invalid save record gives below.
        Emulator.choose(52);
        Emulator.choose(15);
        assertSame(Emulator.get("optionsMenu"), Emulator.get("currentMenu"));
        assertEquals(0, Emulator.getInt("currentLevel"));
        assertEquals(0L, Emulator.get("money"));
        assertEquals((byte) 10, Emulator.get("lives"));
        assertArrayEquals(new short[]{1, 0, 0, 0, 0, 0}, (short[]) Emulator.get("unlockedLevels"));
        // SOFT_RIGHT leaves the options for the main menu that backAtMainMenu waits for.
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void helpTurnsSevenPages() throws Exception {
        // 26 opens help, screen 6 in mode 0 with 7 pages; the shown page is in menuScroll.
        Emulator.choose(26);
        assertEquals(6, Emulator.getInt("screenState"));
        assertEquals(0, Emulator.getInt("menuMode"));
        assertEquals(7, Emulator.getInt("menuCount"));
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, Emulator.getInt("menuScroll"));
        // LEFT from page 1 goes to page 0, and a second LEFT wraps round to the last page, 6.
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        assertEquals(6, Emulator.getInt("menuScroll"));
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void aboutShowsTheJarVersion() throws Exception {
        // 27 opens the same screen in mode 1; appVersion must be the jar's version, and text 106
        // must contain the literal the test searches for.
        Emulator.choose(27);
        assertEquals(6, Emulator.getInt("screenState"));
        assertEquals(1, Emulator.getInt("menuMode"));
        assertEquals("1.0.0", Emulator.get("appVersion"));
        assertTrue(new String((byte[]) Emulator.call("getText", 106)).contains("xxx"));
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    /** The rows of the capitals drawn with this anchor at y, found on a black image. */
    private static int[] capitalRows(int y, int anchor) throws Exception {
        // A black 20 by 40 image, so any pixel that is not black belongs to the white text.
        Image image = Image.createImage(20, 40);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 20, 40);
        // Slot 1 of sprites is a Hud from MicroEmulator's class loader, so its method is looked up
        // on that object's own class by reflection.
        Object hud = ((Object[]) Emulator.get("sprites"))[1];
        // drawLabel sets the static Hud.graphics that the game's paint also draws with, so the
        // call runs while the loop is held.
        Emulator.between(() -> {
            try {
                hud.getClass().getMethod("drawLabel", Graphics.class, byte[].class, int.class, int.class, int.class)
                        .invoke(hud, g, "H".getBytes(), 2, y, anchor);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        // Scans the pixels in row order: i / 20 is the row, the first lit pixel gives the top row
        // and the last the bottom; both stay -1 when nothing was drawn.
        int[] pixels = new int[20 * 40];
        image.getRGB(pixels, 0, 20, 0, 0, 20, 40);
        int[] rows = {-1, -1};
        for (int i = 0; i < pixels.length; ++i) {
            if ((pixels[i] & 0xFFFFFF) != 0) {
                rows[0] = rows[0] < 0 ? i / 20 : rows[0];
                rows[1] = i / 20;
            }
        }
        return rows;
    }

    @Test
    public void textPlacesItsCapitalsOnTheAnchor() throws Exception {
        // TOP at 10: Hud adds CAPITAL_HEIGHT 7 for baseline 17, and the capitals fill rows 10 to
        // 16.
        assertArrayEquals(new int[]{10, 16}, capitalRows(10, Graphics.TOP | Graphics.LEFT));
        // BOTTOM at 30 draws on baseline 30, so the capitals end on row 29, the row above y.
        assertArrayEquals(new int[]{23, 29}, capitalRows(30, Graphics.BOTTOM | Graphics.LEFT));
        // VCENTER at 20 adds 7 - 7 / 2 = 4 for baseline 24, which gives rows 17 to 23, with row 20
        // in the middle.
        assertArrayEquals(new int[]{17, 23}, capitalRows(20, Graphics.VCENTER | Graphics.LEFT));
    }

    @Test
    public void pausingStopsTheGameAndStartingResumesIt() throws Exception {
        // pauseApp must set paused and keep frameTicks still for 300 ms; startApp must bring the
        // frames back on the same screen.
        Object midlet = MIDletBridge.getCurrentMIDlet();
        midlet.getClass().getMethod("pauseApp").invoke(midlet);
        assertEquals(true, Emulator.get("paused"));
        int ticks = Emulator.getInt("frameTicks");
        Thread.sleep(300);
        assertEquals(ticks, Emulator.getInt("frameTicks"));
        midlet.getClass().getMethod("startApp").invoke(midlet);
        Emulator.waitFor(() -> Emulator.getInt("frameTicks") > ticks, "frames after the resume");
        assertEquals(29, Emulator.getInt("screenState"));
    }

    @Test
    public void focusStopsAtTheEndsOnTheMainMenuScreenAndExitNoGoesBack() throws Exception {
        // 28 opens exitMenu with the focus on item 2; RIGHT on the last item and LEFT on the first
        // leave the focus where it is.
        Emulator.choose(28);
        assertSame(Emulator.get("exitMenu"), Emulator.get("currentMenu"));
        assertEquals(2, Emulator.getInt("menuFocus"));
        Emulator.press(Emulator.RIGHT);
        assertEquals(2, Emulator.getInt("menuFocus"));
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        assertEquals(1, Emulator.getInt("menuFocus"));
        // Back to item 2 and FIRE, the No answer of the test's name, which returns to the main
        // menu.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        backAtMainMenu();

        // Seven presses are more than the main menu has items, so the focus must stop at 6 going
        // down and at 1 going up.
        for (int i = 0; i < 7; ++i) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(6, Emulator.getInt("menuFocus"));
        for (int i = 0; i < 7; ++i) {
            Emulator.press(Emulator.UP);
        }
        assertEquals(1, Emulator.getInt("menuFocus"));
    }

    @Test
    public void saveRecordRoundTripsAndAnInvalidMarkerResetsIt() throws Exception {
        // 3000000000 is above Integer.MAX_VALUE, so the round trip covers money wider than an int.
        Emulator.set("currentLevel", 20);
        Emulator.set("selectedLevel", 2);
        Emulator.set("unlockedLevels", new short[]{1, 1, 1, 0, 0, 0});
        Emulator.set("money", 3000000000L);
        Emulator.set("lives", (byte) 4);
        Emulator.call("writeSaveRecord");
        // The values are changed before loading, so the assertions pass only if loadSaveRecord
        // brings them back from the record.
        Emulator.set("currentLevel", 0);
        Emulator.set("money", 0L);
        Emulator.set("lives", (byte) 1);
        Emulator.call("loadSaveRecord");
        assertEquals(20, Emulator.getInt("currentLevel"));
        assertEquals(2, Emulator.getInt("selectedLevel"));
        assertArrayEquals(new short[]{1, 1, 1, 0, 0, 0}, (short[]) Emulator.get("unlockedLevels"));
        assertEquals(3000000000L, Emulator.get("money"));
        assertEquals((byte) 4, Emulator.get("lives"));

        // Record 1 of store BBD2 holds the save; setting its first byte to 14 must make
        // loadSaveRecord drop the record and reset the progress to the defaults.
        RecordStore rs = RecordStore.openRecordStore("BBD2", false);
        byte[] record = rs.getRecord(1);
        record[0] = 14;
        rs.setRecord(1, record, 0, record.length);
        rs.closeRecordStore();
        Emulator.call("loadSaveRecord");
        assertEquals(0, Emulator.getInt("currentLevel"));
        assertEquals(0L, Emulator.get("money"));
        assertEquals((byte) 10, Emulator.get("lives"));
        assertArrayEquals(new short[]{1, 0, 0, 0, 0, 0}, (short[]) Emulator.get("unlockedLevels"));
    }
}
