/*
 * Models one moving box whose center x, y and velocity xVel, yVel are fixed-point values with
 * 0x100 per pixel, stepped each frame by move(). speed holds the wanted speed, and every change of
 * direction ends in normalizeSpeed, which rescales the velocity vector to that speed plus a combo
 * percentage. Walls are found by getEdgeMask and handled by bounceOffEdges, cell hits by bounce
 * with an angle code, and paddle contact by overlaps and hitPaddle. All of these read the shared
 * GameCanvasScreen state: currentLevel, screenState, player and firstFrame.
 */
import javax.microedition.lcdui.Graphics;

public final class Mover {

    /**
     * Percent bonus that normalizeSpeed adds to speed, and the divisor-500 scale in getDelay;
     * normalizeSpeed zeroes it whenever delay is not 1000.
     */
    public int combo;
    /**
     * Set to 4 by each bounce; while it is nonzero, move does not reset the animation to 1.
     */
    public int bounced = 0;
    public int hitCounter;
    /**
     * normalizeSpeed keeps combo only while this equals 1000, the value the constructor and
     * hitPaddle store.
     */
    public int delay;
    /**
     * Bit 1 selects animation 4, and bits 1, 2 and 8 raise getDelay to 1000. clearFlags removes
     * bits 1, 2, 4, 0x10, 0x20 and 0x40 but keeps bit 8, which move and bounceOffEdges clear.
     */
    public int flags;
    public boolean onPlayer;
    public boolean powerup;
    /**
     * 0x500 normally and 0x700 after scaleUp; halfsize must be kept at size / 2 because every edge
     * getter uses it.
     */
    public int size;
    public int halfsize;
    public byte type;
    public int lastState = 0;
    public int x, y, xVel, yVel;
    public int speed = 0;
    /**
     * While this stays positive and yVel is negative, move keeps flag bit 8 set.
     */
    public int waitleftright;
    public int numBounce;
    public Actor actor;
    public boolean active;
    public int origx, origy;

    public Mover() {
    }

    // Creates a mover at the given position with the given velocity.
    public Mover(int x_, int y_, int xVel_, int yVel_, byte type_) {

        type = type_;
        x = x_;
        y = y_;
        saveOrigin();

        combo = 0;

        delay = 1000;

        hitCounter = 0;

        xVel = xVel_;
        yVel = yVel_;

        size = 0x500;
        halfsize = size / 2;

        // Only the first mover built while firstFrame is set takes this start speed. For example,
        // currentLevel 50 gives 0x480 + 0x80 = 0x500, and later movers use computeSpeed.
        if (GameCanvasScreen.firstFrame) {
            speed = 0x480 + (0x100 * GameCanvasScreen.currentLevel) / 100;
            GameCanvasScreen.firstFrame = false;
        } else {
            speed = GameCanvasScreen.computeSpeed();
        }

        powerup = false;

        onPlayer = false;

        // A zero vector is left alone, because for type 0 normalizeSpeed would replace a zero yVel
        // with 0x480 and start the mover moving.
        if (xVel != 0 || yVel != 0) {
            normalizeSpeed();
        }

        // Only type 0 gets an actor here, while copyFrom always creates one.
        if (type == 0) {
            actor = new Actor((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) 52);
        }

        waitleftright = 0;
        flags = 0;
    }

    // Copies the state of another mover; the actor is created fresh.
    public final void copyFrom(Mover ld) {

        type = ld.type;

        x = ld.x;
        y = ld.y;
        saveOrigin();

        xVel = ld.xVel;
        yVel = ld.yVel;

        size = ld.size;
        halfsize = ld.halfsize;

        speed = ld.speed;

        hitCounter = 0;
        combo = 0;

        waitleftright = 0;

        actor = new Actor((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) 52);

        // Bit 8 is dropped from the copy. addFlags then clears the low bits and ORs the same value
        // back, so for example ld.flags 0x9 ends as 0x1 with animation 4.
        flags = ld.flags & (~8);
        addFlags(flags);

        if ((flags & 1) != 0) {
            actor.frame = 4;
        }
    }

    /**
     * Reflects the velocity for a cell hit. For the angle codes that need it, the current
     * direction chooses the axis to flip, and in corner cases the mover's offsets inside a w-by-h
     * cell make the choice. A size of 0xb01 is ignored unless big is true.
     */
    public final void bounce(int ang, int w, int h, boolean big) {
        if (size == 0xb01 && big == false) {
            return;
        }

        // Read before the coordinates are shifted, since it depends only on the velocity signs.
        byte dir = getDirection();
        // work in playfield-relative coordinates while resolving the bounce
        x -= 7 * 0x100;
        y -= 15 * 0x100;

        numBounce = 0;
        bounced = 4;
        // Each bounce adds 13 plus a third of currentLevel, for example 23 at currentLevel 30,
        // before normalizing.
        speed += 13 + (GameCanvasScreen.currentLevel / 3);

        switch (ang) {
            case 1:
                if (dir == 1) {
                    // For example, with getLeft() % w = 0x300 and getTop() % h = 0x100, the
                    // horizontal offset is larger, so xVel flips; with the values swapped, yVel
                    // flips.
                    if (getLeft() % w >= getTop() % h) {
                        xVel = -xVel;
                    } else {
                        yVel = -yVel;
                    }
                } else if (dir == 2) {
                    yVel = -yVel;
                } else if (dir == 4) {
                    xVel = -xVel;
                }
                break;
            case 2:
                if (dir == 1) {
                    yVel = -yVel;
                } else if (dir == 2) {
                    if (getRight() % w >= getTop() % h) {

                        xVel = -xVel;
                    } else {

                        yVel = -yVel;
                    }
                } else if (dir == 8) {
                    xVel = -xVel;
                }
                break;
            case 3:
                // Codes 3, 5, 10 and 12 flip one axis picked by a pair of direction codes, while
                // codes 6, 7, 9, 11, 13, 14 and 15 reverse both axes.
                if (dir == 4 | dir == 8) {
                    xVel = -xVel;
                } else {
                    yVel = -yVel;
                }
                break;
            case 4:
                if (dir == 1) {
                    xVel = -xVel;
                } else if (dir == 4) {
                    if (getLeft() % w >= getBottom() % h) {
                        xVel = -xVel;
                    } else {
                        yVel = -yVel;
                    }
                } else if (dir == 8) {
                    yVel = -yVel;
                }
                break;
            case 5:
                if (dir == 2 | dir == 8) {
                    yVel = -yVel;
                } else {
                    xVel = -xVel;
                }
                break;
            case 6:
                xVel = -xVel;
                yVel = -yVel;
                break;
            case 7:

                xVel = -xVel;
                yVel = -yVel;
                break;
            case 8:

                if (dir == 2) {
                    xVel = -xVel;
                } else if (dir == 4) {
                    yVel = -yVel;
                } else if (dir == 8) {
                    if (getRight() % w < getBottom() % h) {
                        yVel = -yVel;
                    } else {
                        xVel = -xVel;
                    }
                }
                break;
            case 9:

                xVel = -xVel;
                yVel = -yVel;
                break;
            case 10:

                if (dir == 1 | dir == 4) {
                    yVel = -yVel;
                } else {
                    xVel = -xVel;
                }
                break;
            case 11:
                xVel = -xVel;
                yVel = -yVel;
                break;
            case 12:

                if (dir == 1 | dir == 2) {
                    xVel = -xVel;
                } else {
                    yVel = -yVel;
                }
                break;
            case 13:

                xVel = -xVel;
                yVel = -yVel;
                break;
            case 14:

                xVel = -xVel;
                yVel = -yVel;
                break;
            case 15:

                xVel = -xVel;
                yVel = -yVel;
                break;
        }
        normalizeSpeed();
        x += 7 * 0x100;
        y += 15 * 0x100;
    }

    /**
     * Reflects yVel only if the mover is heading toward the side being checked (left true needs
     * yVel >= 0) and returns false otherwise with nothing changed. A successful hit sets xVel to
     * 5/4 of sideSpeed unless p.hitTime is positive, then adds level-based speed and renormalizes.
     */
    public final boolean hitPaddle(Paddle p, int sideSpeed, boolean left) {
        /* Only bounce when moving towards the paddle side being checked. */
        if (yVel < 0 && left) {
            return false;
        }
        if (yVel > 0 && left == false) {
            return false;
        }

        yVel = -yVel;
        if (p.hitTime <= 0) {
            xVel = (sideSpeed * 5) / 4;
        }
        hitCounter = 0;

        speed += 10 + (GameCanvasScreen.currentLevel / 3);

        delay = 1000;

        normalizeSpeed();
        return true;
    }

    /**
     * Axis-aligned box test whose paddle box runs from yint down to getAimY. Edges that only touch
     * still count as overlapping, because every comparison is strict.
     */
    public final boolean overlaps(Paddle p) {
        if (getBottom() < p.yint) {
            return false;
        }
        if (p.getAimY() < getTop()) {
            return false;
        }
        if (getLeft() > p.getRight()) {
            return false;
        }
        if (p.getLeft() > getRight()) {
            return false;
        }
        return true;
    }

    public final void normalizeSpeed() {
        int s = speed;
        if (type == 0) {

            /* Enforce a minimum speed. */
            if (speed < 0x400 && GameCanvasScreen.screenState != 18) {
                speed = 0x400;
            }

            s = speed;

            if (yVel == 0) {
                yVel = 0x480;
            }
            // Compares |xVel / yVel| in 8.8 fixed point with 4. For example, xVel 0x1000 and yVel
            // 0x200 give 0x800, so the pair becomes 0x400 and 0x100 with their signs kept, a
            // 4-to-1 slope that is rescaled below.
            if (((xVel << 8) / yVel < 0 ? -((xVel << 8) / yVel) : (xVel << 8) / yVel) > 0x400) {
                yVel = (yVel < 0 ? -1 : 1) * 0x100;
                xVel = (xVel < 0 ? -1 : 1) * ((yVel < 0 ? -yVel : yVel) * 0x400 >> 8); // clamp the slope
            }
        }

        int length;

        if ((length = GameCanvasScreen.integerSqrt(xVel * xVel + yVel * yVel)) == 0) {
            return; // dont normalize 0 length vector
        }
        if (delay != 1000) {
            combo = 0;
        }
        // For example, s = 0x500 with combo 20 gives 0x500 + 0x100 = 0x600. Dividing each
        // component by the length then keeps the direction and makes the magnitude about s.
        s = s + (s * combo) / 100; // combo bonus
        xVel = (s * xVel) / length;
        yVel = (s * yVel) / length;
    }

    public final void draw(Graphics g) {
        actor.setPosition(x, y);

        actor.draw(g);
    }

    /**
     *  Remembers the current position.
     */
    private void saveOrigin() {
        origx = x;
        origy = y;
    }

    public final void move() {
        // Flag bit 8 and the combo end once waitleftright runs out or yVel stops being negative.
        if ((flags & 8) != 0) {
            if ((waitleftright <= 0 || yVel >= 0)) {
                flags &= ~8;
                combo = 0;
            }
        }

        if (size == 0x700) {
            actor.setAnimation((byte) 2);
            bounced = 0;
        } else {
            if (bounced == 0 && (flags & 1) == 0) {
                actor.setAnimation((byte) 1);
            }
        }

        // While attached, xVel serves as the offset from the player's center, and the box rests
        // halfsize above the player's yint.
        if (onPlayer) {
            x = GameCanvasScreen.player.xint + xVel;
            y = GameCanvasScreen.player.yint - (halfsize);
            return;
        }

        // A zero component is nudged by 10 and that frame's movement is skipped, so the mover
        // never travels exactly along one axis.
        if (GameCanvasScreen.screenState != 18) {
            if (yVel == 0) {
                yVel += 10;
                return;
            }

            if (xVel == 0) {
                xVel += 10;
                return;
            }
        }

        y += GameCanvasScreen.scaleSpeed(yVel);
        x += GameCanvasScreen.scaleSpeed(xVel);
    }

    public final void scaleUp() {
        // Only the normal size grows. halfsize is recomputed either way, 0x380 after growing.
        if (size == 0x500) {
            size = 0x700;
        }
        halfsize = size >> 1;
    }

    /**
     * Quadrant codes are 1 (+x, +y), 4 (+x, y <= 0), 2 (x <= 0, +y) and 8 (x <= 0, y <= 0), so a
     * zero component counts as non-positive. getEdgeMask uses the same bits to mark the quadrants
     * that point into an edge.
     */
    public final byte getDirection() {
        if (xVel > 0) {
            if (yVel > 0) {
                return 1;
            } else {
                return 4;
            }
        } else {
            if (yVel > 0) {
                return 2;
            } else {
                return 8;
            }
        }
    }

    /**
     * For example, currentLevel 30 adds 20 to speed before renormalizing.
     */
    private void bumpSpeed() {
        bounced = 4;
        speed += 10 + (GameCanvasScreen.currentLevel / 3);
        normalizeSpeed();
    }

    private int getLeft() {
        return x - halfsize;
    }

    private int getRight() {
        return x + halfsize;
    }

    private int getBottom() {
        return y + halfsize;
    }

    private int getTop() {
        return y - halfsize;
    }

    public final void launch() {
        // With a non-negative speed, hitPaddle takes this yVel and flips it up. sideSpeed is speed
        // at the paddle's edge and 0 at its center, so xVel reaches up to 1.25 times speed before
        // normalizing, unless the player's hitTime is positive.
        yVel = speed;
        hitPaddle(GameCanvasScreen.player, ((x - GameCanvasScreen.player.xint) * 2 * speed) / GameCanvasScreen.player.width, true);
        onPlayer = false;
    }

    /**
     * Only the low flag bits are replaced; bit 8 and bits above 0x40 remain, and bit 1 switches to
     * animation 4.
     */
    public final void addFlags(int flags) {
        clearFlags();
        this.flags |= flags;
        if ((this.flags & 1) != 0) {
            actor.setAnimation((byte) 4);
        }
    }

    public final void clearFlags() {
        flags &= ~(0x1 | 0x2 | 0x4 | 0x10 | 0x20 | 0x40);
    }

    public final int getDelay() {
        int typeDelay = 15;
        if (size == 0x700) {
            typeDelay = 30;
        }
        if ((flags & (1 | 2 | 8)) != 0) {
            typeDelay = 1000;
        }

        // For example, size 0x700 with combo 100 gives 30 + 6 = 36, while any of flag bits 1, 2 or
        // 8 gives 1000 plus twice the combo.
        return typeDelay + (typeDelay * combo / 500);
    }

    public final int getEdgeMask() {
        int res = 0;

        // Walls lie at 7 and 99 pixels horizontally and 15 pixels at the top. The bottom at 0x80
        // pixels applies only to type 1, and where both sides match, the else branch lets the left
        // or top side win.
        if (x - halfsize <= 0x700) {
            res |= 2 | 8;
        } else if (x + halfsize >= 99 * 0x100) {
            res |= 1 | 4;
        }

        if (y - halfsize <= (15) * 0x100) {
            res |= 4 | 8;
        } else if (type == 1 && y + halfsize >= (0x80 * 0x100)) {
            res |= 2 | 1;
        }

        return res;
    }

    // dir is an edge mask as returned by getEdgeMask.
    public final boolean bounceOffEdges(int dir) {
        boolean res = false;
        if ((dir & (2 | 8)) == (2 | 8) && xVel < 0) {
            res = true;
            xVel = -xVel;
            bumpSpeed();
        }
        if ((dir & (1 | 4)) == (1 | 4) && xVel > 0) {
            res = true;
            xVel = -xVel;
            bumpSpeed();
        }
        if ((dir & (4 | 8)) == (4 | 8)) {
            if (yVel < 0) {
                res = true;
                yVel = -yVel;
                bumpSpeed();
            }
            flags &= ~8;
            combo = 0;
        }
        if ((dir & (2 | 1)) == (2 | 1) && yVel > 0) {
            res = true;
            yVel = -yVel;
            bumpSpeed();
        }
        return res;
    }
}
