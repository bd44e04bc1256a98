/*
 * Plays the game in MicroEmulator: starting a stage, breaking bricks, losing balls, clearing
 * levels, the in-game menu, the level loader and score formatting. One game serves the whole
 * class. After each test backToMenu quits play through the in-game menu if needed, so a test that
 * ends anywhere else must first bring the game back into play or to the main menu. Field changes
 * that must land between two frames go through Emulator.between, which holds the loop while they
 * are made.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class PlayTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.startToMenu(false);
    }

    @After
    public void backToMenu() throws Exception {
        Emulator.backToMenu();
    }

    private static Object[] enemies() {
        return (Object[]) Emulator.get("enemies");
    }

    /**
     * Counts the enemies whose grounded field is true; clearLevel damages exactly these to end a
     * level.
     */
    private static int breakable() {
        int n = 0;
        for (Object e : enemies()) {
            n += e != null && (Boolean) Emulator.field2(e, "grounded") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void playOpensTheStageMapAndStartsStageOneAtItsFirstLevel() throws Exception {
        // 19 is Play: the stage map opens on stage 0, and each FIRE then steps through the stage
        // intro, with text 89 as its status, and the level screen into play.
        Emulator.choose(19);
        Emulator.waitFor(() -> Emulator.getInt("screenState") == 26, "the stage map");
        assertEquals(0, Emulator.getInt("selectedLevel"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> Emulator.getInt("screenState") == 15, "the stage intro");
        assertEquals(new String((byte[]) Emulator.call("getText", 89)), Emulator.get("statusText"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> Emulator.getInt("screenState") == 16, "the level screen");
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> Emulator.getInt("screenState") == 14, "play");
        assertEquals(0, Emulator.getInt("currentLevel"));
        assertTrue(breakable() > 0);

        Object paddle = Emulator.get("player");
        int x = (Integer) Emulator.field2(paddle, "xint");
        // keyDown and keyUp are called directly here, not press, so that LEFT stays held for 400
        // ms of frames and the paddle moves.
        Emulator.keyDown(Emulator.LEFT);
        Thread.sleep(400);
        Emulator.keyUp(Emulator.LEFT);
        assertTrue((Integer) Emulator.field2(paddle, "xint") < x);
        // Ball 0 waits on the paddle until FIRE, which starts the timer and launches it upward.
        assertEquals(true, Emulator.field2(Emulator.ball(0), "onPlayer"));
        Emulator.press(Emulator.FIRE);
        assertEquals(true, Emulator.get("timerActive"));
        assertEquals(false, Emulator.field2(Emulator.ball(0), "onPlayer"));
        assertTrue((Integer) Emulator.field2(Emulator.ball(0), "yVel") < 0);
    }

    @Test
    public void aBallBreaksABrickWhichClearsItsCellsAndScores() throws Exception {
        Emulator.playLevel(0);
        Emulator.press(Emulator.FIRE);
        Object[] enemies = enemies();
        int slot = 0;
        // Takes the first live brick in row 3 of the grid.
        while (enemies[slot] == null || (Integer) Emulator.field2(enemies[slot], "gridY") != 3) {
            ++slot;
        }
        Object brick = enemies[slot];
        int gx = (Integer) Emulator.field2(brick, "gridX");
        int target = slot;
        long money = (Long) Emulator.get("money");
        Emulator.between(() -> {
            Object ball = Emulator.ball(0);
            // 1792 + gx * 1024 is the brick's left edge in the units of the test; 1536 more, one
            // and a half cells, puts the ball in the brick's middle cell.
            int x = 1792 + gx * 1024 + 1536;
            // 3840 + 4 * 1024 + 700 is inside row 4, below the brick, and yVel -1024 sends the
            // ball up into it; origx and origy get the same values as x and y.
            int y = 3840 + 4 * 1024 + 700;
            Emulator.setField(ball, "x", x);
            Emulator.setField(ball, "y", y);
            Emulator.setField(ball, "origx", x);
            Emulator.setField(ball, "origy", y);
            Emulator.setField(ball, "xVel", 100);
            Emulator.setField(ball, "yVel", -1024);
        });
        // Waits until the slot is emptied, then expects both end cells of the three-cell brick
        // cleared to -1, at least 300 more money and the ball turned downward.
        Emulator.waitFor(() -> enemies()[target] == null, "the brick to break");
        short[][] map = (short[][]) Emulator.get("tileMapD");
        assertEquals(-1, map[gx][3]);
        assertEquals(-1, map[gx + 2][3]);
        assertTrue((Long) Emulator.get("money") >= money + 300);
        assertTrue((Integer) Emulator.field2(Emulator.ball(0), "yVel") > 0);
    }

    @Test
    public void aLostLastBallCostsALifeAnd1000AndGameOverOffersRetryAndStageSelect() throws Exception {
        Emulator.playLevel(2);
        Emulator.press(Emulator.FIRE);
        // Setting y to 40000 puts the ball below the field; the money is set first, so the 1000
        // taken for the loss can be measured.
        Emulator.between(() -> {
            Emulator.set("money", 5000L);
            Emulator.setField(Emulator.ball(0), "y", 40000);
        });
        // The next ball must sit on the paddle, with 9 lives and 4000 money left.
        Emulator.waitFor(() -> Emulator.getInt("projectileCount") == 1
                && (Boolean) Emulator.field2(Emulator.ball(0), "onPlayer"), "a new ball on the paddle");
        assertEquals((byte) 9, Emulator.get("lives"));
        assertEquals(4000L, Emulator.get("money"));

        // With one life, losing the ball brings up the game over menu on screen 24.
        Emulator.set("lives", (byte) 1);
        Emulator.press(Emulator.FIRE);
        Emulator.between(() -> Emulator.setField(Emulator.ball(0), "y", 40000));
        Emulator.waitFor(() -> Emulator.getInt("screenState") == 24, "the game over popup");
        assertSame(Emulator.get("gameOverMenu"), Emulator.get("currentMenu"));
        // 86 retries the same level with lives back to 10.
        Emulator.choose(86);
        Emulator.waitFor(() -> Emulator.getInt("screenState") == 16, "the level screen");
        assertEquals((byte) 10, Emulator.get("lives"));
        assertEquals(2, Emulator.getInt("currentLevel"));
        Emulator.press(Emulator.FIRE);

        Emulator.set("lives", (byte) 1);
        Emulator.press(Emulator.FIRE);
        Emulator.between(() -> Emulator.setField(Emulator.ball(0), "y", 40000));
        Emulator.waitFor(() -> Emulator.getInt("screenState") == 24, "the game over popup");
        // 87 goes to the stage map; SOFT_LEFT there reaches the stage intro, and FIRE is pressed
        // until play, so that backToMenu can quit from play.
        Emulator.choose(87);
        Emulator.waitFor(() -> Emulator.getInt("screenState") == 26, "the stage map");
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor(() -> Emulator.getInt("screenState") == 15, "the stage intro");
        while (Emulator.getInt("screenState") != 14) {
            Emulator.press(Emulator.FIRE);
        }
    }

    private static void clearLevel() throws Exception {
        // All the breakable bricks take 1000 damage in one held frame, so the level ends at once
        // and the bonus screen, state 18, follows.
        Emulator.between(() -> {
            Object[] enemies = enemies();
            for (int i = 0; i < enemies.length; ++i) {
                if (enemies[i] != null && (Boolean) Emulator.field2(enemies[i], "grounded")) {
                    Emulator.call("damageEnemy", i, false, null, 1000, 0);
                }
            }
        });
        Emulator.waitFor(() -> Emulator.getInt("screenState") == 18, "the bonus screen");
    }

    @Test
    public void clearingALevelCashesTheBonusSavesAndLoadsTheNext() throws Exception {
        // Sleeps 1.5 s in play before zeroing the money, so the bonus counted on clearing is the
        // only money added.
        Emulator.playLevel(1);
        Emulator.press(Emulator.FIRE);
        Thread.sleep(1500);
        Emulator.set("money", 0L);
        clearLevel();
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> Emulator.getInt("screenState") == 16, "the next level");
        assertEquals(2, Emulator.getInt("currentLevel"));
        // After FIRE on the bonus screen the next level, 2, loads, money is at least 1010, and
        // byte 1 of save record 1 already holds the new level.
        assertTrue((Long) Emulator.get("money") >= 1010L);
        RecordStore rs = RecordStore.openRecordStore("BBD2", false);
        assertEquals(2, rs.getRecord(1)[1]);
        rs.closeRecordStore();
        Emulator.press(Emulator.FIRE);
    }

    @Test
    public void theLastLevelOfAStageUnlocksTheNextStage() throws Exception {
        // Level 6 is cleared from stage 0, which must unlock stage 1 and go back to the stage map
        // rather than to a next level.
        Emulator.set("selectedLevel", 0);
        Emulator.playLevel(6);
        clearLevel();
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> Emulator.getInt("screenState") == 26, "the stage map");
        assertEquals(1, ((short[]) Emulator.get("unlockedLevels"))[1]);
        // Right stops before a locked stage, left from the first stage stops when the last is locked.
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, Emulator.getInt("selectedLevel"));
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, Emulator.getInt("selectedLevel"));
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        assertEquals(0, Emulator.getInt("selectedLevel"));
        // FIRE on stage 0 enters its intro, and two more FIREs go into play for backToMenu.
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> Emulator.getInt("screenState") == 15, "the stage intro");
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> Emulator.getInt("screenState") == 14, "play");
    }

    @Test
    public void theInGameMenuResumesTogglesSoundAndQuitsAfterConfirming() throws Exception {
        Emulator.playLevel(3);
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(24, Emulator.getInt("screenState"));
        assertSame(Emulator.get("pauseMenu"), Emulator.get("currentMenu"));
        // 32 resumes play from the in-game menu opened by SOFT_LEFT.
        Emulator.choose(32);
        Emulator.waitFor(() -> Emulator.getInt("screenState") == 14, "play");

        // pauseApp followed by startApp during play must come back in the in-game menu, screen 24.
        Object midlet = MIDletBridge.getCurrentMIDlet();
        midlet.getClass().getMethod("pauseApp").invoke(midlet);
        midlet.getClass().getMethod("startApp").invoke(midlet);
        Emulator.waitFor(() -> Emulator.getInt("screenState") == 24, "the in-game menu");
        // 34 toggles sound here too; 28 opens exitMenu, and 10 leaves it, after which 35 is chosen
        // from the in-game menu again.
        Emulator.choose(34);
        assertEquals(true, Emulator.get("soundEnabled"));
        Emulator.choose(34);
        assertEquals(false, Emulator.get("soundEnabled"));
        Emulator.choose(28);
        assertSame(Emulator.get("exitMenu"), Emulator.get("currentMenu"));
        Emulator.choose(10);
        Emulator.choose(35);
        assertSame(Emulator.get("quitMenu"), Emulator.get("currentMenu"));
        // 7 declines quitting and returns to pauseMenu; 35 and then 6 confirm, leave for the main
        // menu and clear player.
        Emulator.choose(7);
        assertSame(Emulator.get("pauseMenu"), Emulator.get("currentMenu"));
        Emulator.choose(35);
        Emulator.choose(6);
        Emulator.waitFor(() -> Emulator.getInt("screenState") == 29, "the main menu");
        assertNull(Emulator.get("player"));
    }

    @Test
    public void theLevelLoaderPlacesBricksLayersAndCapsules() throws Exception {
        // Loads level 5 while the loop is held, so the map fields are read before a frame changes
        // them; it has 23 columns and one waiting layer.
        Emulator.between(() -> Emulator.call("loadLevel", 5));
        assertEquals(23, Emulator.getInt("mapWidth"));
        assertEquals(1, Emulator.getInt("mapLayers"));
        short[][] map = (short[][]) Emulator.get("tileMapD");
        Object[] enemies = enemies();
        // The 3-cell brick at (1, 2) owns its three cells, and holds a capsule of kind 6.
        Object brick = enemies[map[1][2]];
        assertEquals(map[1][2], map[3][2]);
        assertEquals(-1, map[0][2]);
        assertEquals(3, Emulator.field2(brick, "width"));
        assertEquals(6, ((int[]) Emulator.field2(brick, "capsuleKinds"))[0]);
        // The second layer waits in tileMapB, and its capsules in spawnTable as layer 1.
        short[][] second = (short[][]) Emulator.get("tileMapB");
        // Cell (1, 4) of the waiting layer must hold a positive value.
        assertTrue(second[1][4] > 0);
        int[] spawns = (int[]) Emulator.get("spawnTable");
        assertEquals(1, spawns[0]);
        assertEquals(1, spawns[1]);
        assertEquals(4, spawns[2]);
        assertEquals(1, spawns[3]);
    }

    @Test
    public void scoresAreGroupedAndLongOnesShortened() {
        // Scores get a comma every three digits; 12345678 drops its last three digits with K, and
        // 12345678901 drops six with M, both giving 12,345.
        assertEquals("0", Emulator.call("formatNumber", 0L));
        assertEquals("999", Emulator.call("formatNumber", 999L));
        assertEquals("1,234", Emulator.call("formatNumber", 1234L));
        assertEquals("1,234,567", Emulator.call("formatNumber", 1234567L));
        assertEquals("12,345K", Emulator.call("formatNumber", 12345678L));
        assertEquals("12,345M", Emulator.call("formatNumber", 12345678901L));
    }
}
