/*
 * Holds the player's bat as a fixed-point center xint, yint with horizontal velocity xVel and a
 * width level from 1 to 5. accelerate builds xVel; reset() recomputes width from paddleWidths,
 * applies xVel and clamps the bat between 7 and 99 pixels. draw places the bat's level frame from
 * GameCanvasScreen.sprites, plus two end frames when flag 4 is set, the flag that also lets
 * fireIfReady fire. Level changes are copied to GameCanvasScreen.player.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Coordinates use 8 fractional bits like Mover, and width is paddleWidths[level] pixels shifted
 * into that scale.
 */
public final class Paddle {

    public int level;
    public int width;
    public int spriteIndex = 0;
    public Actor actor = null;
    /**
     * draw rebuilds yint from the base 0x6D00 plus offsetDn each frame, and resetMotion zeroes it.
     */
    public int xint, yint, xVel, offsetDn, flags;
    /**
     * While positive, Mover.hitPaddle keeps the mover's own xVel instead of aiming it by hit
     * position.
     */
    public long hitTime =
            0;
    public long fireCooldown = 0;

    public Paddle() {
        xint = 0x3600;
        yint = 0x6D00;
        offsetDn = 0;
        level = 3;
        width = GameCanvasScreen.paddleWidths[level] << 8;
        hitTime = fireCooldown = 0;
        spriteIndex = 84;
        actor = new Actor((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) 88);
    }

    public final void addFlag(int flag) {
        // Returns early when any bit of flag is already present, so a multi-bit flag that overlaps
        // the current flags adds none of its bits.
        if ((flag & flags) != 0) {
            return;
        }
        flags |= flag;

    }

    /**
     * Eight pixels below yint; Mover.overlaps uses it as the paddle's lower edge.
     */
    public final int getAimY() {
        return yint + 0x800;
    }

    public final int getLeft() {
        return xint - (width >> 1);
    }

    public final int getRight() {
        return xint + (width >> 1);
    }

    public final void increaseLevel() {
        // Level stays within 1 to 5, so paddleWidths needs entries up to index 5. Width is not
        // refreshed here; reset() picks up the new level.
        if (level < 0x5) {
            level++;
            if (GameCanvasScreen.player != null) {
                // Keeps the shared player's level in step, which may be this same paddle.
                GameCanvasScreen.player.level = level;
            }
        }
    }

    public final void decreaseLevel() {
        if (level > 0x1) {
            level--;
            if (GameCanvasScreen.player != null) {
                GameCanvasScreen.player.level = level;
            }
        }
    }

    /**
     * Resets all the extra short-term timers and variables.
     */
    public final void resetMotion() {
        offsetDn = 0;
        hitTime = 0;
        fireCooldown = 0;
    }

    public final void draw(Graphics g) {
        // Recomputed here so a changed offsetDn takes effect on the frame drawn.
        yint = 0x6D00 + offsetDn;

        int x1 = ((xint) >> (8)) - (GameCanvasScreen.paddleWidths[level] / 2);
        int x2 = ((xint) >> (8)) + (GameCanvasScreen.paddleWidths[level] / 2);
        int newy = (yint) >> (8);

        Hud.graphics =
                g;
        GameCanvasScreen.setClipArea(g);

        // The sprite frame index is the level, and x is the center pixel.
        GameCanvasScreen.sprites[spriteIndex].drawFrame(g, level
                , xint >> 8,
                newy, 0);

        if ((flags & 4) != 0) {
            // The two end pieces use frames 0 and 1, drawn 6 pixels below the top at the left and
            // right ends.
            actor.setPosition((x1) << 8, (newy + 6) << 8);

            GameCanvasScreen.sprites[actor.spriteId].drawFrame(g, 0, actor.x >> 8, actor.y >> 8, 0);
            actor.setPosition((x2) << 8, (newy + 6) << 8);

            GameCanvasScreen.sprites[actor.spriteId].drawFrame(g, 1, actor.x >> 8, actor.y >> 8, 0);
        }
    }

    public final void drawShadow(Graphics g) {
        int w = GameCanvasScreen.paddleWidths[level];
        int x1 = ((xint) >> (8)) - (w >> 1);
        int y1 = (yint) >> (8);
        g.setColor(0x00FFFFFF);
        g.fillRect(x1, y1, w, 4);
        // Two white strips: a 4-pixel one at full width and a second one below it inset 3 pixels
        // per side.
        g.fillRect(x1 + 3, y1 + 4, w - 6, 4);
    }

    public final void fireIfReady() {
        if (fireCooldown <= 0) {
            if ((flags & 4) != 0) {
                GameCanvasScreen.fireShot(0);
            }
        }
    }

    /**
     * Reversing sets the velocity straight to 0x200 in the new direction; each further call adds
     * 0x200 up to 0xC00, so three calls from rest give 0x200, 0x400 and 0x600.
     */
    public final void accelerate(boolean right) {
        if (right) {
            if (xVel <= 0) {
                xVel = 0x200;
            } else {
                xVel += 0x200;
            }

            if (xVel >= 0xC00) {
                xVel = 0xC00;
            }
        } else {
            if (xVel >= 0) {
                xVel = -0x200;
            } else {
                xVel -= 0x200;
            }

            if (xVel <= -0xC00) {
                xVel = -0xC00;
            }
        }
    }

    public final void reset() {
        width = GameCanvasScreen.paddleWidths[level] << 8;

        clampPosition();

        // xVel survives only while one of key bits 4, 8, 1024 or 4096 is held.
        if (((GameCanvasScreen.keysDown & (4 | 8 | 1024 | 4096)) == 0)) {
            xVel = 0;
        }
    }

    /**
     * For example, a 0x1800 width has a half of 0xC00, so xint is kept at 0x1300 or more and
     * 0x5700 or less, and xVel is zeroed whenever a bound is hit.
     */
    private void clampPosition() {
        xint += xVel;

        if (xint - (width >> 1) < 7 * 0x100) {
            xint = 7 * 0x100 + (width >> 1);
            xVel = 0;
        }
        if (xint + (width >> 1) > 99 * 0x100) {
            xint = 99 * 0x100 - (width >> 1);
            xVel = 0;
        }
    }
}
