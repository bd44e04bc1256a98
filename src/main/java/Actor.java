/*
 * Holds one on-screen object whose position is kept in 1/256-pixel units and whose meaning depends
 * on state: the constructor sizes params for that state, and later calls read those slots by
 * index. Drawing goes through the shared sprite table in GameCanvasScreen and picks a step of an
 * animation, a whole animation or a single frame from the frame, animStep and animTimer fields.
 * The other methods each read one params layout, for box tests against a Paddle, timed text
 * labels, tile-map damage, stepwise moves and falling. Callers must use the methods that match the
 * state they built.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor {

    /**
     * Per-state data whose length and slot meanings are fixed by the constructor's switch; methods
     * index it directly, so calling one on an actor built with a shorter layout throws
     * ArrayIndexOutOfBoundsException.
     */
    public int[] params;
    /**
     * Index into GameCanvasScreen.sprites; a negative value makes draw return at once and
     * setAnimation ignore requests.
     */
    public short spriteId;
    public byte state;
    /**
     * The low four bits are passed to every sprite call as the transform; bit 0x10000 is set for
     * state 2, and for state 1 when values[2] is non-zero.
     */
    public int flags;
    public byte frame;
    public byte animStep;
    /**
     * x and y are in 1/256-pixel units: draw shifts them right by 8, so 1792 is 7 pixels.
     */
    public int x;
    public int y;
    public byte animTimer;
    /**
     * Shared text table indexed by params[0] for state-3 labels.
     */
    public static String[] labels;
    /**
     * drawLinked moves this actor to the owner's position while params[2] is 0, so it must be set
     * before that call.
     */
    public Actor linked = null;

    /**
     * state selects the layout of params and what values supplies. State 11 copies six values and
     * then starts inactive with state 0.
     */
    public Actor(byte initialState, int sx, int sy, int[] values, short sprite) {
        state = initialState;
        x = sx;
        y = sy;

        spriteId = sprite;
        switch (state) {

            case 1:
                // For state 1, values is read as {animation, params[0], flag}.
                setAnimation((byte) values[0]);

                params = new int[1];
                params[0] = values[1];
                if (values[2] != 0) {
                    flags |= 0x10000;
                }
                break;
            case 2:
                params = new int[7];
                params[0] = values[0];
                params[1] = 0;
                params[2] = 33;
                params[6] = 512;

                setAnimation((byte) 0);
                flags |= 0x10000;

                // params[3] and params[4] are the pixel width and height of frame 8 of sprite 31;
                // overlaps uses them as a box centred on x that hangs down from y.
                params[3] = GameCanvasScreen.sprites[31].getFrameWidth(8);
                params[4] = GameCanvasScreen.sprites[31].getFrameHeight(8);

                // params[3] << 7 is half the width in 1/256-pixel units, so the box is kept
                // between 1792 and 25344 (7 and 99 pixels). Example: width 10 gives 1280, so an x
                // of 2000 becomes 3072.
                if (x - (params[3] << 7) < 1792) {
                    x = 1792 + (params[3] << 7);
                }
                if (x + (params[3] << 7) > 25344) {
                    x = 25344 - (params[3] << 7);
                }

                break;
            case 3:
                params = new int[3];
                params[0] = values[0];
                params[1] = 28;

                // measureText leaves its result in Hud.textWidth, which the following lines read.
                GameCanvasScreen.sprites[1].measureText(labels[params[0]].getBytes());

                params[2] = 0;
                // Text wider than 103 pixels sets params[2] to -1 and is measured again with
                // Hud.textFlags at -1, which is reset to 0 afterwards.
                if (Hud.textWidth > 103) {
                    params[2] = -1;

                    Hud.textFlags = -1;
                    GameCanvasScreen.sprites[1].measureText(labels[params[0]].getBytes());
                    Hud.textFlags = 0;
                }

                // Still too wide puts x at 16384 (64 pixels); otherwise x is clamped so the text
                // spans 7 to 110 pixels. Example: width 40 at x of 10 pixels gives 10 - 20 < 7, so
                // x becomes 27 << 8.
                if (Hud.textWidth > 103) {
                    x = 16384;
                } else {
                    if ((x >> 8) - (Hud.textWidth / 2) < 7) {
                        x = 7 + Hud.textWidth / 2 << 8;
                    } else if ((x >> 8) + (Hud.textWidth / 2) > 110) {
                        x = 110 - Hud.textWidth / 2 << 8;
                    }
                }

                break;
            case 4:
                params = new int[5];
                params[0] = values[0];
                // update tests params[1] for -1, and for state 4 params[4] starts at 10.
                params[1] = -1;
                params[2] = -1;
                params[3] = -1;
                params[4] = 10;  //duration
                break;
            case 11:
                params = new int[6];
                params[0] = values[0];
                params[1] = values[1];
                params[2] = values[2];
                params[3] = values[3];
                params[4] = values[4];
                params[5] = values[5];
                state = 0;
                break;

            case 13:
                params = new int[3];
                params[0] = 256;
                params[1] = values[0];

                params[2] = 0;
                break;

        }

    }

    public final void draw(Graphics g) {
        if (spriteId < 0) {
            return;
        }

        int trans = flags & 0xf;

        // A non-negative animTimer draws step animStep of animation frame; otherwise a negative
        // timer draws the whole animation frame, or else the single frame animStep; when all are
        // negative nothing is drawn.
        if (animTimer >= 0) {

            GameCanvasScreen.sprites[spriteId].drawAnimFrame(g, frame, animStep, (x) >> 8, (y) >> 8, trans);

        } else if (frame >= 0) {
            GameCanvasScreen.sprites[spriteId].drawAnim(g, frame, (x) >> 8, (y) >> 8, trans);
        } else if (animStep >= 0) {
            GameCanvasScreen.sprites[spriteId].drawFrame(g, animStep, (x) >> 8, (y) >> 8, trans);
        }
    }

    public final void setAnimation(byte anim) {
        // Negative or out-of-range indexes and sprites with no animations are ignored; asking for
        // the current animation keeps its step and timer, so calling this every tick does not
        // restart it.
        if ((anim >= 0) && spriteId >= 0 && GameCanvasScreen.sprites[spriteId] != null && GameCanvasScreen.sprites[spriteId].anims != null && anim < GameCanvasScreen.sprites[spriteId].anims.length) {

            if (anim != frame) {
                frame = anim;
                animStep = 0;
                animTimer = 0;
            }
        }
    }

    /**
     * Unlike setAnimation it restarts even when anim is already current, and does not test the
     * sprite entry for null.
     */
    private void resetAnimation(byte anim) {
        if ((anim >= 0) && spriteId >= 0 && GameCanvasScreen.sprites[spriteId].anims != null && anim < GameCanvasScreen.sprites[spriteId].anims.length) {

            frame = anim;
            animStep = 0;
            animTimer = 0;
        }
    }

    public final void setPosition(int sx, int sy) {
        x = sx;
        y = sy;
    }

    public final void expire() {

        // Counts params[1] down by one per call (28 for state 3) and deactivates once it is zero
        // or less.
        params[1]--;
        if (params[1] <= 0) {
            state = 0;
        }
    }

    public final void drawMessage() {

        GameCanvasScreen.sprites[1].drawText(labels[params[0]].getBytes(), 64, 122, 33);
        // Clears any Hud.textFlags value left by measuring.
        Hud.textFlags = 0;

    }

    public final void applyMotion() {

        // In screen state 18 params[6] and params[5] lose a quarter per call and snap to zero
        // below 128 and below magnitude 64; e.g. 512 goes 384, 288, 216, 162, 121, then 0.
        if (GameCanvasScreen.screenState == 18) {
            params[6] = params[6] * 3 / 4;
            if (params[6] < 128) {
                params[6] = 0;
            }
            params[5] = params[5] * 3 / 4;
            if (Math.abs(params[5]) < 64) {
                params[5] = 0;
            }
        }

        // The vertical step, params[6] passed through scaleSpeed, is applied only while a player
        // exists without flag 0x20 and the timer is active.
        if (GameCanvasScreen.player != null && (GameCanvasScreen.player.flags & 0x20) == 0) {

            if (GameCanvasScreen.timerActive) {

                y += GameCanvasScreen.scaleSpeed(params[6]);

            }
        }
    }

    public final void drawIcon(Graphics g) {

        // params[0] is taken as 1-based: frame params[0] - 1 of sprite 31.
        GameCanvasScreen.sprites[31].drawFrame(g, params[0] - 1, x >> 8, y >> 8, 0);

    }

    public final boolean overlaps(Paddle paddle) {

        // Intersects the box centred on x with half-width params[3] << 8 >> 1 and height params[4]
        // pixels from y with the paddle's span from getLeft to getRight and from yint to getAimY;
        // since both tests use <=, touching edges count.
        int ax1 = Math.max(x - (params[3] << 8 >> 1), paddle.getLeft());
        int ax2 = Math.min(x + (params[3] << 8 >> 1), paddle.getRight());
        int ay1 = y < paddle.yint ? paddle.yint : y;

        int ay2 = y + (params[4] << 8) < paddle.getAimY() ? y + (params[4] << 8) : paddle.getAimY();
        boolean collision = ax1 <= ax2 && ay1 <= ay2;

        return collision;
    }

    public final void update() {

        // At or below y 4864 (19 pixels) kind 0, or an actor with params[1] at -1, moves up; the
        // cell index uses 1024-unit (4-pixel) cells from origin (1792, 3840).
        if (y >= 4864) {

            if (params[0] == 0 || params[1] == -1) {
                y -= GameCanvasScreen.scaleSpeed(1024);
            }

            // Example: x 5888 and y 5888 give cell (4, 2); negative tileMapD entries mean no
            // owner.
            short owner = GameCanvasScreen.tileAt((x - 1792) / 1024, (y - 3840) / 1024, GameCanvasScreen.tileMapD);

            if (owner >= 0 && params[0] == 0) {
                GameCanvasScreen.damageEnemy(owner, false, null, -1, 1);
                state = 0;

            }
        } else {
            // Above that line, an actor with params[4] still at 10 ends on this update.
            if (params[4] == 10) {

                if (params[0] == 2) {

                    // damage falls off with distance from the centre cell, found as kind 0 does
                    int cx = (x - 1792) / 1024, cy = (y - 3840) / 1024;
                    for (int i = -2; i <= 2; i++) {
                        for (int j = -2; j <= 2; j++) {

                            if (cx + i >= 0 && cy + j >= 0 && cx + i < GameCanvasScreen.tileMapD.length && cy + j < GameCanvasScreen.tileMapD[0].length && GameCanvasScreen.tileMapD[cx + i][cy + j] >= 0) {
                                // Damage is 40 minus 5 per cell of horizontal and of vertical
                                // distance: 40 at the centre, 30 one diagonal away, 20 at the
                                // corners.
                                GameCanvasScreen.damageEnemy(GameCanvasScreen.tileMapD[cx + i][cy + j], false, null, 40 - ((i < 0) ? -i : i) * 5 - ((j < 0) ? -j : j) * 5, 2);
                            }

                        }
                    }

                }
                state = 0;

            }
        }
        if (params[0] == 1) {

            // Kind 1 with non-negative params[1] counts params[4] down once per update.
            if (params[1] >= 0) {
                params[4]--;
            }

        }

        // Any actor whose params[4] has reached 0 is ended here.
        if (params[4] == 0 && state != 0) {
            state = 0;
        }

    }

    public final void drawShadow(Graphics g) {
        if (params[0] == 0) {
            GameCanvasScreen.sprites[107].drawFrame(g, 0, x >> 8, y >> 8, 0);
        }
    }

    public final void move(int nx, boolean down) {
        // With params[2] at 2 the actor only falls by params[0] through scaleSpeed; otherwise it
        // shifts by nx and drops 256 units (one pixel) when down is set.
        if (params[2] == 2) {
            y += GameCanvasScreen.scaleSpeed(params[0]);
            return;
        }
        x += nx;
        if (down) {
            y += 256;
        }

    }

    public final void drawLinked(Graphics g) {
        // After startFalling sets params[2] to 2 the linked actor stops following.
        if (params[2] == 0) {
            linked.setPosition(x, y);
        }
        GameCanvasScreen.sprites[spriteId].drawAnim(g, 0, x >> 8, y >> 8, 0);

    }

    public final boolean overlapsBox(Paddle paddle) {
        // Same test as overlaps but with a fixed 10 by 5 pixel box (2560 by 1280 units) whose left
        // edge, not centre, is x.
        int ax1 = Math.max(x, paddle.getLeft());
        int ax2 = Math.min(x + 2560, paddle.getRight());
        int ay1 = y < paddle.yint ? paddle.yint : y;

        int ay2 = y + 1280 < paddle.getAimY() ? y + 1280 : paddle.getAimY();
        boolean collision = ax1 <= ax2 && ay1 <= ay2;

        return collision;
    }

    public final void checkBounds() {
        if (params[2] == 2) {
            return;
        }
        // Under 8 pixels both scroll flags are set; past 88 pixels scrollUp is cleared and
        // scrollDown set; in between, or once params[2] is 2, they are left unchanged.
        if (x < 2048) {

            GameCanvasScreen.scrollDown = true;
            GameCanvasScreen.scrollUp = true;
        } else if (x > 22528) {

            GameCanvasScreen.scrollUp = false;

            GameCanvasScreen.scrollDown = true;
        }
    }

    public final void startFalling() {
        // Each call restarts animation 3 and takes one from params[1]; at zero params[2] becomes
        // 2, which turns move into a fall and stops checkBounds and the follow in drawLinked, and
        // animation 1 is set.
        if (params[2] == 0) {

            resetAnimation((byte) 3);
            params[1]--;
            if (params[1] <= 0) {
                params[2] = 2;
                setAnimation((byte) 1);
            }
        }
    }
}
