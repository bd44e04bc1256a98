/*
 * Exercises the game's special features through Emulator: each test starts a level, sets game
 * state by name, calls game methods such as damageEnemy, spawnCapsule and collectCapsule directly,
 * and reads fields back by reflection. Direct changes run inside Emulator.between, and waitFor
 * blocks until a condition holds for effects that take time, such as a falling capsule or an
 * explosion. Bricks are found through tileMapD, a column-then-row grid of indexes into enemies
 * where a negative entry means an empty cell. The game starts once for the class, and each test
 * returns to the menu and starts its own level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Capsules, guns, special bricks, combos and the card round, met in the levels that hold them.
 * A ball of type 1, which neither breaks bricks nor gets lost, keeps out of the way where a test
 * works a brick itself.
 */
public class SpecialsTest {

    /**
     * Runs once for the whole class, with the same startToMenu(false) call the sound-off start
     * test uses to reach the main menu.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.startToMenu(false);
    }

    /**
     * Returning to the menu after every test lets the next one start a level from the menu,
     * whatever state the last test left behind.
     */
    @After
    public void backToMenu() throws Exception {
        Emulator.backToMenu();
    }

    private static Object brickAt(int x, int y) {
        // The grid is indexed column first, then row; a negative entry means no brick, so brickAt
        // gives null there instead of indexing enemies.
        int id = ((short[][]) Emulator.get("tileMapD"))[x][y];
        return id < 0 ? null : ((Object[]) Emulator.get("enemies"))[id];
    }

    private static int idAt(int x, int y) {
        return ((short[][]) Emulator.get("tileMapD"))[x][y];
    }

    private static int hp(Object brick) {
        return (Integer) Emulator.field2(brick, "hp");
    }

    /** Starts the level, launches the ball and makes it harmless. */
    private static void play(int level) throws Exception {
        Emulator.playLevel(level);
        Emulator.press(Emulator.FIRE);
        Emulator.between(() -> Emulator.setField(Emulator.ball(0), "type", (byte) 1));
    }

    /** A capsule of this kind caught at once, as collectCapsule applies it. */
    private static void catchCapsule(int kind) {
        Emulator.call("spawnCapsule", kind, 0x3000, 0x3000, 0, 0);
        // Collects the capsule at index capsuleCount - 1, which this code takes to be the one
        // spawnCapsule has just added.
        Emulator.call("collectCapsule", Emulator.getInt("capsuleCount") - 1);
    }

    /** A ball at pixel (x, y) moving up, as damageEnemy reads it. */
    private static Object ballAt(int x, int y) {
        Object ball = Emulator.ball(0);
        // Positions carry 8 fractional bits, so pixel 10 is stored as 2560.
        Emulator.setField(ball, "x", x << 8);
        Emulator.setField(ball, "y", y << 8);
        return ball;
    }

    @Test
    public void aBrickDropsItsCapsuleWhichThePaddleCatches() throws Exception {
        play(0);
        int lives = ((Byte) Emulator.get("lives")).intValue();
        int id = idAt(1, 2);
        // Damage of 100 to the brick at column 1, row 2 of level 0 is enough for it to release its
        // capsule.
        Emulator.between(() -> Emulator.call("damageEnemy", id, false, null, 100, 0));
        Emulator.waitFor(() -> Emulator.getInt("capsuleCount") == 1, "the capsule");
        Object capsule = ((Object[]) Emulator.get("capsules"))[0];
        // params[0] is 1, the same kind that adds a life when caught below.
        assertEquals(1, ((int[]) Emulator.field2(capsule, "params"))[0]);
        // A falling capsule is drawn with its HUD icon.
        Emulator.call("drawCapsules", javax.microedition.lcdui.Image.createImage(128, 128).getGraphics());
        // Reading y, waiting 300 ms and reading it again shows that the capsule falls by itself.
        int y = (Integer) Emulator.field2(capsule, "y");
        Thread.sleep(300);
        assertTrue((Integer) Emulator.field2(capsule, "y") > y);
        // Moving the paddle's xint to the capsule's x places the paddle under it so the game makes
        // the catch.
        Emulator.between(() -> Emulator.setField(Emulator.get("player"), "xint", Emulator.field2(capsule, "x")));
        Emulator.waitFor(() -> Emulator.getInt("capsuleCount") == 0, "the catch");
        assertEquals(lives + 1, ((Byte) Emulator.get("lives")).intValue());
        // The catch text is read from the static labels array on the paddle actor's class.
        assertEquals("Extra life", ((String[]) Emulator.field2(Emulator.get("player"), "actor").getClass()
                .getField("labels").get(null))[0]);
    }

    @Test
    public void capsuleEffectsKeepTheirLimits() throws Exception {
        Emulator.playLevel(0);
        Emulator.between(() -> {
            Object player = Emulator.get("player");
            int[] counts = new int[10];
            // Lives start at 98 so the two kind 1 capsules test the cap: 98 + 2 would be 100, but
            // 99 is expected.
            Emulator.set("lives", (byte) 98);
            // The order matters to the checks: three kind 2 capsules come before the six kind 3
            // ones, so the level first reaches 5 and ends at 1.
            for (int kind : new int[]{1, 1, 2, 2, 2, 3, 3, 3, 3, 3, 3, 4, 4, 4, 5, 6, 7, 8, 9}) {
                catchCapsule(kind);
                ++counts[kind];
                if (kind == 2 && counts[2] == 3) {
                    assertEquals(5, Emulator.field2(player, "level"));
                }
                if (kind == 4) {
                    // The first kind 4 capsule leaves three projectiles, and the second and third
                    // each leave five.
                    assertEquals(counts[4] == 1 ? 3 : 5, Emulator.getInt("projectileCount"));
                }
            }
            assertEquals((byte) 99, Emulator.get("lives"));
            assertEquals(1, Emulator.field2(player, "level"));
            assertEquals(false, Emulator.field2(Emulator.ball(0), "onPlayer"));
            assertEquals(4, (Integer) Emulator.field2(player, "flags") & 4);
            assertEquals((byte) 1, Emulator.get("comboLevel"));
            // By the end five balls exist, and each has size 0x700 and bit 1 of its flags set.
            for (int i = 0; i < 5; ++i) {
                assertEquals(0x700, Emulator.field2(Emulator.ball(i), "size"));
                assertEquals(1, (Integer) Emulator.field2(Emulator.ball(i), "flags") & 1);
            }
            assertTrue((Long) Emulator.get("money") >= 500);
            Emulator.set("lives", (byte) 10);
            // Capsules drop only while two breakable bricks are left.
            Emulator.set("breakableCount", 1);
            // spawnCapsule returns -1 when it does not drop a capsule.
            assertEquals(-1, Emulator.call("spawnCapsule", 5, 0x3000, 0x3000, 0, 0));
        });
    }

    @Test
    public void gunsShootTheFirstBrickAboveThePaddleEnd() throws Exception {
        play(0);
        // The paddle is drawn into an off-screen 128 by 128 image so that its gun pixels can be
        // read back.
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(128, 128);
        Object paddle = Emulator.get("player");
        Emulator.between(() -> {
            catchCapsule(6);
            Emulator.set("lastFireMillis", 0L);
            try {
                paddle.getClass().getMethod("draw", javax.microedition.lcdui.Graphics.class).invoke(paddle, image.getGraphics());
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        // Each gun stands at its own end of the paddle.
        int half = ((int[]) Emulator.get("paddleWidths"))[(Integer) Emulator.field2(paddle, "level")] / 2;
        int[] guns = new int[2];
        image.getRGB(guns, 0, 1, ((Integer) Emulator.field2(paddle, "xint") >> 8) - half, 107, 1, 1);
        image.getRGB(guns, 1, 1, ((Integer) Emulator.field2(paddle, "xint") >> 8) + half - 1, 107, 1, 1);
        assertEquals(0xFFFF00, guns[0] & 0xFFFFFF);
        assertEquals(0xFFFF00, guns[1] & 0xFFFFFF);
        Emulator.press(Emulator.FIRE);
        // One fire press gives exactly one shot.
        assertEquals(1, Emulator.getInt("shotCount"));
        Object shot = ((Object[]) Emulator.get("shots"))[0];
        // Takes the grid to start at pixel 7 with columns 4 pixels wide, so a shot at pixel 27 is
        // in column (27 - 7) / 4 = 5.
        int column = (((Integer) Emulator.field2(shot, "x") >> 8) - 7) / 4;
        int row = 19;
        // Scans up from row 19 to the first occupied cell; this needs a brick somewhere in that
        // column, or row goes negative.
        while (idAt(column, row) < 0) {
            --row;
        }
        Object target = brickAt(column, row);
        int before = hp(target);
        Emulator.waitFor(() -> hp(target) < before, "the shot to hit");
        // A single shot takes exactly 10 hit points.
        assertEquals(before - 10, hp(target));
        Emulator.press(Emulator.FIRE);
        // A second press adds at most one more shot.
        assertTrue(Emulator.getInt("shotCount") <= 2);

        // A shot of kind 2 that reaches the top breaks the bricks within two cells of its own.
        Object near = brickAt(1, 2);
        Object far = brickAt(7, 2);
        Emulator.between(() -> {
            try {
                // x is 1792 + 2 * 1024 + 512 = 4352, pixel 17, which the column formula above puts
                // in column (17 - 7) / 4 = 2; near is in column 1 and far in column 7.
                Object blast = Class.forName("Actor", true, Emulator.game.getClassLoader())
                        .getConstructor(byte.class, int.class, int.class, int[].class, short.class)
                        .newInstance((byte) 4, 1792 + 2 * 1024 + 512, 4000, new int[]{2}, (short) -1);
                blast.getClass().getMethod("update").invoke(blast);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            // buildTicks stays -1 on an untouched brick and becomes 1 once a brick is breaking, as
            // the hit point test below also shows.
            assertEquals(1, Emulator.field2(near, "buildTicks"));
            assertEquals(-1, Emulator.field2(far, "buildTicks"));
        });
    }

    @Test
    public void hitPointsCrackingAndUnbreakableBricks() throws Exception {
        play(1);
        Emulator.between(() -> {
            Object twoHits = brickAt(1, 2);
            // A brick of typeId 3 loses 15 and keeps 15, so the second hit of 15 breaks it.
            Emulator.call("damageEnemy", idAt(1, 2), false, null, 15, 0);
            assertEquals(3, Emulator.field2(twoHits, "typeId"));
            assertEquals(15, hp(twoHits));
            assertEquals(-1, Emulator.field2(twoHits, "buildTicks"));
            Emulator.call("damageEnemy", idAt(1, 2), false, null, 15, 0);
            assertEquals(1, Emulator.field2(twoHits, "buildTicks"));

            Object steel = brickAt(4, 1);
            // Even 1000 damage leaves the steel brick at 100 hit points.
            Emulator.call("damageEnemy", idAt(4, 1), false, null, 1000, 0);
            assertEquals(100, hp(steel));
            assertEquals(false, Emulator.field2(steel, "grounded"));
        });
        // Quits to the menu before the next level is started.
        Emulator.quitToMenu();
        play(0);
        Emulator.between(() -> {
            Object cracking = brickAt(2, 5);
            Emulator.call("damageEnemy", idAt(2, 5), false, null, 15, 0);
            assertEquals(1, Emulator.field2(cracking, "spawnCount"));
            // The cracked brick's cellOwner marks cells [0][0] and [1][1] with 0 and cell [0][2]
            // with -1.
            int[][] owner = (int[][]) Emulator.field2(cracking, "cellOwner");
            assertEquals(0, owner[0][0]);
            assertEquals(0, owner[1][1]);
            assertEquals(-1, owner[0][2]);
        });
    }

    @Test
    public void anExplosiveBrickBreaksEveryBrickAroundItAfterItsCountdown() throws Exception {
        play(2);
        long money = (Long) Emulator.get("money");
        Object explosive = brickAt(10, 4);
        Emulator.between(() -> {
            // A ball hit starts the explosive brick's countdown at 5 instead of removing it.
            Emulator.call("damageEnemy", idAt(10, 4), false, ballAt(60, 60), -1, 0);
            assertEquals(5, Emulator.field2(explosive, "buildTicks"));
        });
        Emulator.waitFor(() -> idAt(10, 4) < 0, "the explosion");
        // The extra 300 ms gives the blast time to clear the cells around the brick once the brick
        // itself has gone.
        Thread.sleep(300);
        for (int[] cell : new int[][]{{9, 3}, {11, 3}, {13, 3}, {9, 4}, {13, 4}, {9, 5}, {11, 5}, {13, 5}}) {
            assertEquals(-1, idAt(cell[0], cell[1]));
        }
        // Bricks further out in the same row, at columns 6 and 16, survive.
        assertTrue(idAt(6, 4) >= 0);
        assertTrue(idAt(16, 4) >= 0);
        // Money rises by at least 5 * 300 over the chain of breaks.
        assertTrue((Long) Emulator.get("money") >= money + 5 * 300);
    }

    @Test
    public void oneSideBricksTakeDamageOnlyFromTheirOpenSide() throws Exception {
        play(3);
        Emulator.between(() -> {
            Object openBelow = brickAt(1, 5);
            // Only the ball's height differs between these two calls: at y 30 the brick is
            // untouched, at y 40 it breaks.
            Emulator.call("damageEnemy", idAt(1, 5), false, ballAt(10, 30), -1, 0);
            assertEquals(-1, Emulator.field2(openBelow, "buildTicks"));
            Emulator.call("damageEnemy", idAt(1, 5), false, ballAt(10, 40), -1, 0);
            assertEquals(1, Emulator.field2(openBelow, "buildTicks"));

            Object openAbove = brickAt(19, 5);
            Emulator.call("damageEnemy", idAt(19, 5), false, ballAt(85, 40), -1, 0);
            // A hit with no ball and a last argument of 1 does no harm either, leaving hp at 15.
            Emulator.call("damageEnemy", idAt(19, 5), false, null, -1, 1);
            assertEquals(-1, Emulator.field2(openAbove, "buildTicks"));
            assertEquals(15, hp(openAbove));
            Emulator.call("damageEnemy", idAt(19, 5), false, ballAt(85, 30), -1, 0);
            assertEquals(1, Emulator.field2(openAbove, "buildTicks"));
        });
    }

    @Test
    public void frameWideAndMarkedBricks() throws Exception {
        play(4);
        Emulator.between(() -> {
            int frame = idAt(9, 6);
            // A single id fills both (9, 6) and (13, 8), so one frame brick spans both cells while
            // (10, 7) inside it stays empty.
            assertEquals(frame, idAt(13, 8));
            assertEquals(-1, idAt(10, 7));
            assertEquals(true, Emulator.field2(brickAt(2, 7), "wide"));
            Object marked = brickAt(18, 7);
            Emulator.call("damageEnemy", idAt(18, 7), false, null, 15, 0);
            // A 15-point hit on the marked brick gives it an overlay.
            assertNotNull(Emulator.field2(marked, "overlay"));
        });
    }

    @Test
    public void breakingTheLayerKeySwapsInTheSecondLayerWithItsCapsules() throws Exception {
        play(5);
        // Breaking the brick at (10, 7) starts the layer transition at once.
        Emulator.between(() -> Emulator.call("damageEnemy", idAt(10, 7), false, null, 1000, 0));
        assertEquals(true, Emulator.get("tileTransition"));
        Emulator.waitFor(() -> !(Boolean) Emulator.get("tileTransition"), "the layer swap");
        assertEquals(-1, idAt(1, 2));
        assertEquals(1, ((int[]) Emulator.field2(brickAt(1, 4), "capsuleKinds"))[0]);
        assertEquals(4, ((int[]) Emulator.field2(brickAt(10, 4), "capsuleKinds"))[0]);
        // Once the swap is done, the second layer's map is released.
        assertNull(Emulator.get("tileMapB"));

        // On a map taller than it is wide, the rows below its width are placed too.
        Emulator.between(() -> {
            // The map is 3 columns by 5 rows, so row 4 lies beyond its width.
            short[][] tall = new short[3][5];
            short[][] placed = new short[3][5];
            tall[0][4] = ((short[][]) Emulator.get("levelTileA"))[1][2];
            for (short[] column : placed) {
                // Every cell starts at -1, so a non-negative value afterwards proves that
                // placeTiles wrote it.
                java.util.Arrays.fill(column, (short) -1);
            }
            Emulator.call("placeTiles", tall, placed, 0, 4);
            assertTrue(placed[0][4] >= 0);
        });
    }

    @Test
    public void aFourthBrickHitShowsTheComboAndTheBarrierSendsBallsBack() throws Exception {
        play(0);
        Emulator.between(() -> {
            Object ball = Emulator.ball(0);
            // A hitCounter of 3 makes this hit the fourth by the same ball.
            Emulator.setField(ball, "hitCounter", 3);
            Emulator.call("damageEnemy", idAt(4, 2), false, ball, 1000, 0);
        });
        Object player = Emulator.get("player");
        Emulator.waitFor(() -> Emulator.getInt("messageCount") > 0, "the combo text");
        String[] labels = (String[]) Emulator.field2(player, "actor").getClass().getField("labels").get(null);
        // The fourth hit shows "Combo x3".
        assertEquals("Combo x3", labels[0]);

        Emulator.between(() -> {
            catchCapsule(7);
            Object ball = ballAt(20, 112);
            // Type 0 makes the ball breakable again, so it falls toward the barrier from capsule
            // kind 7 with a positive, downward yVel.
            Emulator.setField(ball, "type", (byte) 0);
            Emulator.setField(ball, "yVel", 600);
            Emulator.setField(ball, "xVel", 100);
        });
        // A negative yVel means the barrier has sent the ball back up.
        Emulator.waitFor(() -> (Integer) Emulator.field2(Emulator.ball(0), "yVel") < 0, "the barrier");
        // The bounce on the barrier resets comboLevel to 0.
        assertEquals((byte) 0, Emulator.get("comboLevel"));
        Emulator.between(() -> Emulator.setField(Emulator.ball(0), "type", (byte) 1));
    }

    @Test
    public void theCardRoundEndsInTheCreditsThenTheMainMenu() throws Exception {
        play(35);
        Object[][] cards = (Object[][]) Emulator.get("cardGrid");
        int lives = ((Byte) Emulator.get("lives")).intValue();
        Emulator.between(() -> {
            Object card = cards[0][1];
            ((int[]) Emulator.field2(card, "params"))[1] = 1;
            Emulator.setField(card, "x", 60 << 8);
            Emulator.setField(card, "y", 50 << 8);
            // The ball starts just below the card at (65, 58) and moves up fast with a small
            // sideways drift.
            Object ball = ballAt(65, 58);
            Emulator.setField(ball, "type", (byte) 0);
            Emulator.setField(ball, "xVel", 0x80);
            Emulator.setField(ball, "yVel", -0x400);
        });
        // params[2] reaching 2 marks the card as falling.
        Emulator.waitFor(() -> ((int[]) Emulator.field2(cards[0][1], "params"))[2] == 2, "the card to fall");
        Emulator.between(() -> Emulator.setField(Emulator.ball(0), "type", (byte) 1));
        // The card leaves the grid when it lands, and the landing costs one life.
        Emulator.waitFor(() -> cards[0][1] == null, "the card to land");
        assertEquals(lives - 1, ((Byte) Emulator.get("lives")).intValue());

        Emulator.between(() -> {
            // Emptying the grid and setting cardState to 1 ends the card round.
            for (Object[] row : cards) {
                java.util.Arrays.fill(row, null);
            }
            Emulator.set("cardState", 1);
        });
        // Screen 18 is the bonus screen; a fire press moves on to screen 6, the credits, with
        // menuMode 1 and gameWon set.
        Emulator.waitFor(() -> Emulator.getInt("screenState") == 18, "the bonus screen");
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> Emulator.getInt("screenState") == 6, "the credits");
        assertEquals(1, Emulator.getInt("menuMode"));
        assertEquals(true, Emulator.get("gameWon"));
        // SOFT_RIGHT leaves the credits.
        Emulator.press(Emulator.SOFT_RIGHT);
    }
}
