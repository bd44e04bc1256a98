/*
 * Calls Mover's bounces and GameCanvasScreen's speed methods directly, with no emulator, and
 * checks walls, the paddle, brick sides and the speed formula. The game state these calls read is
 * static on GameCanvasScreen, so setUp restores the fields every test relies on. A test that reads
 * peakEnemies, liveEnemies or the timestamps sets them itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The ball's rules, run on the game's classes directly: walls, paddle, brick sides and speed. */
public class BallTest {

    /**
     * Runs before each test, because the fields are static and earlier tests change them; 14 is
     * the screenState the emulator tests wait for as play, and the 120-slot sprite table is left
     * empty.
     */
    @Before
    public void setUp() {
        GameCanvasScreen.sprites = new Hud[120];
        GameCanvasScreen.currentLevel = 0;
        GameCanvasScreen.screenState = 14;
        GameCanvasScreen.player = new Paddle();
    }

    /**
     * Writes the velocities to the fields again after construction, so each case starts from
     * exactly xVel and yVel.
     */
    private static Mover ball(int x, int y, int xVel, int yVel) {
        Mover m = new Mover(x, y, xVel, yVel, (byte) 0);
        m.xVel = xVel;
        m.yVel = yVel;
        return m;
    }

    @Test
    public void wallsTurnTheBallOnlyWhenItMovesIntoThem() {
        // A ball near the left wall moving left: the first call turns x and keeps y going down;
        // the second returns false, as the ball now moves away from the wall.
        Mover left = ball(0x700, 0x4000, -0x300, 0x300);
        assertTrue(left.bounceOffEdges(left.getEdgeMask()));
        assertTrue(left.xVel > 0);
        assertTrue(left.yVel > 0);
        assertFalse(left.bounceOffEdges(left.getEdgeMask()));

        // Moving right and up at 99 * 0x100, 15 * 0x100 meets two edges at once; the test expects
        // both velocities turned, flag bit 8 and combo cleared and the speed raised by exactly 20.
        Mover corner = ball(99 * 0x100, 15 * 0x100, 0x300, -0x300);
        corner.flags = 8;
        corner.combo = 50;
        int speed = corner.speed;
        assertTrue(corner.bounceOffEdges(corner.getEdgeMask()));
        assertTrue(corner.xVel < 0 && corner.yVel > 0);
        assertEquals(0, corner.flags & 8);
        assertEquals(0, corner.combo);
        assertEquals(speed + 20, corner.speed);

        // At y 0x8000 no edge is reported for the default type, while type 1 at the same place
        // gets mask 3.
        Mover low = ball(0x3000, 0x8000, 0x300, 0x300);
        assertEquals(0, low.getEdgeMask());
        low.type = 1;
        assertEquals(3, low.getEdgeMask());
    }

    @Test
    public void thePaddleSendsTheBallUpAtAnAngleSetByTheHitPoint() {
        // A hit at the paddle's centre must send the ball up, clear hitCounter and leave the path
        // steeper than 45 degrees.
        Paddle p = GameCanvasScreen.player;
        Mover centre = ball(p.xint, p.yint, 0x200, 0x400);
        centre.hitCounter = 3;
        assertTrue(centre.hitPaddle(p, 0, true));
        assertTrue(centre.yVel < 0);
        assertEquals(0, centre.hitCounter);
        assertTrue(Math.abs(centre.xVel) < Math.abs(centre.yVel));

        // At the right end the ball goes right and flatter than 45 degrees, even though it came in
        // moving left.
        Mover edge = ball(p.getRight(), p.yint, -0x200, 0x400);
        edge.hitPaddle(p, edge.speed, true);
        assertTrue(edge.xVel > 0 && edge.yVel < 0);
        assertTrue(edge.xVel > -edge.yVel);

        // With hitTime 1, a hit at the left end with a negative third argument must leave xVel
        // positive.
        p.hitTime = 1;
        Mover kept = ball(p.getLeft(), p.yint, 0x300, 0x300);
        kept.hitPaddle(p, -kept.speed, true);
        assertTrue(kept.xVel > 0);

        // A ball that is already rising is not hit: the call returns false and yVel is left as it
        // was.
        Mover rising = ball(p.xint, p.yint, 0x300, -0x300);
        assertFalse(rising.hitPaddle(p, 0, true));
        assertEquals(-0x300, rising.yVel);
    }

    @Test
    public void bricksTurnTheBallByTheSideItTouches() {
        // Mask 8 | 4 turns only yVel of a rising ball, and 4 | 1 below turns only xVel of a ball
        // moving right.
        Mover up = ball(0x3000, 0x3000, 0x200, -0x400);
        up.bounce(8 | 4, 1024, 1024, false);
        assertTrue(up.yVel > 0 && up.xVel > 0);

        Mover right = ball(0x3000, 0x3000, 0x400, 0x200);
        right.bounce(4 | 1, 1024, 1024, false);
        assertTrue(right.xVel < 0 && right.yVel > 0);

        // A lone corner hit while moving right and down compares the ball's left and top offsets
        // within the cell: the left one at least as far in flips x, else y.
        Mover corner = ball(7 * 0x100 + 0x500, 15 * 0x100 + 0x3A0, 0x300, 0x300);
        // 7 * 0x100 and 15 * 0x100 are 1792 and 3840, the values PlayTest adds before its cell
        // offsets, so here the left offset is 0x500 and the top 0x3A0: 0x500 >= 0x3A0 flips x. In
        // the second case 0x300 < 0x3A0, so y flips instead.
        corner.bounce(1, 1024, 1024, false);
        assertTrue(corner.xVel < 0 && corner.yVel > 0);
        corner = ball(7 * 0x100 + 0x300, 15 * 0x100 + 0x3A0, 0x300, 0x300);
        corner.bounce(1, 1024, 1024, false);
        assertTrue(corner.xVel > 0 && corner.yVel < 0);

        // Size 0xb01 changes the result of the same top hit: yVel stays negative.
        Mover big = ball(0x3000, 0x3000, 0x200, -0x400);
        big.size = 0xb01;
        big.bounce(8 | 4, 1024, 1024, false);
        assertTrue(big.yVel < 0);
    }

    @Test
    public void speedGrowsWithBouncesAndNeverFallsBelowTheMinimum() {
        // A speed of 0x100 is raised to 0x400, and the velocity is rescaled so that its length
        // matches within 2.
        Mover m = ball(0x3000, 0x3000, 0x200, -0x400);
        m.speed = 0x100;
        m.normalizeSpeed();
        assertEquals(0x400, m.speed);
        assertEquals(0x400, GameCanvasScreen.integerSqrt(m.xVel * m.xVel + m.yVel * m.yVel), 2);

        // At level 30 a single brick bounce adds 13 + 10 to the speed.
        GameCanvasScreen.currentLevel = 30;
        m.bounce(8 | 4, 1024, 1024, false);
        assertEquals(0x400 + 13 + 10, m.speed);

        // A nearly flat velocity (0x1000, 0x10) must be steepened until |x| is at most four times
        // |y| plus 4.
        Mover flat = ball(0x3000, 0x3000, 0x1000, 0x10);
        flat.normalizeSpeed();
        assertTrue(Math.abs(flat.xVel) <= 4 * Math.abs(flat.yVel) + 4);

        // With peakEnemies 0, level 10 gives 1152 + 25 = 1177.
        GameCanvasScreen.peakEnemies = 0;
        GameCanvasScreen.currentLevel = 10;
        assertEquals(1152 + 25, GameCanvasScreen.computeSpeed());
    }

    @Test
    public void afterALostBallTheSpeedRampsFromTheBaseToTheTargetOver25Seconds() {
        GameCanvasScreen.currentLevel = 30;
        GameCanvasScreen.peakEnemies = 10;
        GameCanvasScreen.liveEnemies = 2;
        GameCanvasScreen.limitFlag = false;
        GameCanvasScreen.nowMillis = 100000L;
        // Base 1152 + 76 = 1228; target 1024 - (1024 - 1228) * (2 - 6) / 10 = 943.
        GameCanvasScreen.resetTimestamp = 0L;
        // A resetTimestamp of 0 gives the base speed, and so does a timestamp equal to nowMillis,
        // with no time elapsed.
        assertEquals(1228, GameCanvasScreen.computeSpeed());
        GameCanvasScreen.resetTimestamp = 100000L;
        assertEquals(1228, GameCanvasScreen.computeSpeed());
        GameCanvasScreen.resetTimestamp = 90000L;
        // 10 s after the reset the speed is 110 lower, 11 a second; at 25 s it is 275 lower.
        assertEquals(1228 - 11 * 10, GameCanvasScreen.computeSpeed());
        GameCanvasScreen.resetTimestamp = 75000L;
        assertEquals(1228 - 11 * 25, GameCanvasScreen.computeSpeed());
        // At 26 s the ramp is over and limitFlag must be set.
        GameCanvasScreen.resetTimestamp = 74000L;
        GameCanvasScreen.computeSpeed();
        assertTrue(GameCanvasScreen.limitFlag);
    }
}
