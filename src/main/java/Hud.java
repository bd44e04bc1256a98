import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A sprite loaded from a pack entry, which also draws the game's text. Sprite data: a frame count,
 * then per frame width, height, signed x and y offsets from the draw position and an RGB colour
 * (3 bytes), then an animation count and per animation a frame count and its frame indices. The
 * art is missing, so each frame is drawn as a plain rectangle of its colour.
 */
public final class Hud {

    public static Graphics graphics;
    public static int textWidth;
    public static int textFlags;
    public static short[] lineData;
    public static byte[] fontData;

    /** The height of the capitals and digits of the system's small font. */
    public static final int CAPITAL_HEIGHT = 7;

    public byte[][] anims;
    public int[] frameData;
    public Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public final void load(byte[] data, int offset) {
        int count = data[offset++] & 255;
        // Seven values a frame: width, height, x offset, y offset and the colour's three bytes.
        frameData = new int[count * 7];
        for (int i = 0; i < count * 7; ++i) {
            frameData[i] = (i % 7 == 2 || i % 7 == 3) ? data[offset++] : data[offset++] & 255;
        }

        anims = new byte[data[offset++] & 255][];
        for (int i = 0; i < anims.length; ++i) {
            anims[i] = new byte[data[offset++] & 255];
            for (int k = 0; k < anims[i].length; ++k) {
                anims[i][k] = data[offset++];
            }
        }
    }

    /**
     * Makes g the target of the drawing calls without a Graphics, and opens the clip to the whole
     * screen.
     */
    public static void clipArea(Graphics g) {
        graphics = g;
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Makes g the target of the drawing calls without a Graphics.
     */
    public static void draw(Graphics g) {
        graphics = g;
    }

    public final int getFrameWidth(int frame) {
        return frameData[frame * 7];
    }

    public final int getFrameHeight(int frame) {
        return frameData[frame * 7 + 1];
    }

    /**
     * The rectangle that frame covers when it is drawn at (x, y).
     */
    public final int clipX(int frame, int x) {
        return x + frameData[frame * 7 + 2];
    }

    public final int clipY(int frame, int y) {
        return y + frameData[frame * 7 + 3];
    }

    public final int clipWidth(int frame) {
        return getFrameWidth(frame);
    }

    public final int clipHeight(int frame) {
        return getFrameHeight(frame);
    }

    /**
     * Frames outside the sprite draw nothing. The transform only mirrors art, so a plain frame
     * ignores it.
     */
    public final void drawFrame(Graphics g, int frame, int x, int y, int trans) {
        if (frame < 0 || frame * 7 >= frameData.length) {
            return;
        }
        int p = frame * 7;
        // Art leaves the caller's colour as it was, and so does this stand-in.
        int color = g.getColor();
        g.setColor(frameData[p + 4] << 16 | frameData[p + 5] << 8 | frameData[p + 6]);
        g.fillRect(x + frameData[p + 2], y + frameData[p + 3], frameData[p], frameData[p + 1]);
        g.setColor(color);
    }

    public final void drawFrame(int frame, int x, int y, int trans) {
        drawFrame(graphics, frame, x, y, trans);
    }

    public final void drawAnimFrame(Graphics g, int anim, int step, int x, int y, int trans) {
        drawFrame(g, anims[anim][step], x, y, trans);
    }

    public final void drawAnim(Graphics g, int anim, int x, int y, int trans) {
        drawAnimFrame(g, anim, 0, x, y, trans);
    }

    /**
     * Font 5 is the bold title font; the others are plain.
     */
    public final void setFont(int id) {
        font = Font.getFont(Font.FACE_PROPORTIONAL, id == 5 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Sets and returns textWidth. With textFlags -1 the characters stand one pixel closer.
     */
    public final int measureText(String text) {
        textWidth = font.stringWidth(text);
        if (textFlags == -1 && text.length() > 1) {
            textWidth -= text.length() - 1;
        }
        return textWidth;
    }

    public final int measureText(byte[] text) {
        return measureText(new String(text));
    }

    /**
     * Anchors are MIDP Graphics anchors, placed on the capitals as the game's own font placed
     * its letters: TOP puts their top at y, BOTTOM their foot and VCENTER their middle. The text is
     * then drawn on its baseline, at the foot of the capitals.
     */
    public final void drawText(String text, int x, int y, int anchor) {
        Graphics g = graphics;
        if ((anchor & Graphics.VCENTER) != 0) {
            y += CAPITAL_HEIGHT - CAPITAL_HEIGHT / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            y += CAPITAL_HEIGHT;
        }
        anchor = anchor & ~(Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER) | Graphics.BASELINE;
        if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
            anchor |= Graphics.LEFT;
        }
        int color = g.getColor();
        g.setFont(font);
        g.setColor(0xFFFFFF);
        if (textFlags != -1) {
            g.drawString(text, x, y, anchor);
            g.setColor(color);
            return;
        }
        // Narrow text is drawn a character at a time from its left edge.
        int w = measureText(text);
        x -= (anchor & Graphics.HCENTER) != 0 ? w / 2 : (anchor & Graphics.RIGHT) != 0 ? w : 0;
        anchor = anchor & ~(Graphics.HCENTER | Graphics.RIGHT) | Graphics.LEFT;
        for (int i = 0; i < text.length(); ++i) {
            g.drawChar(text.charAt(i), x, y, anchor);
            x += font.charWidth(text.charAt(i)) - 1;
        }
        g.setColor(color);
    }

    public final void drawText(byte[] text, int x, int y, int anchor) {
        drawText(new String(text), x, y, anchor);
    }

    public final void drawLabel(Graphics g, byte[] text, int x, int y, int anchor) {
        graphics = g;
        drawText(new String(text), x, y, anchor);
    }

    /**
     * Breaks text at spaces to fit width, and at '\n'. The result holds the line count at [0],
     * then for line i its start at [2i] (line 0 starts at 0) and its end at [2i + 1].
     */
    public final short[] measureLines(byte[] text, int width) {
        short[] lines = new short[text.length * 2 + 2];
        String string = new String(text);
        int count = 0;
        int start = 0;
        while (start < text.length) {
            int end = start;
            int lastSpace = -1;
            while (end < text.length && text[end] != '\n') {
                if (text[end] == ' ') {
                    lastSpace = end;
                }
                if (font.substringWidth(string, start, end - start + 1) > width && end > start) {
                    break;
                }
                ++end;
            }
            if (end < text.length && text[end] != '\n' && lastSpace > start) {
                end = lastSpace;
            }
            if (count > 0) {
                lines[count * 2] = (short) start;
            }
            lines[count * 2 + 1] = (short) end;
            ++count;
            start = end < text.length && (text[end] == '\n' || text[end] == ' ') ? end + 1 : end;
        }
        lines[0] = (short) count;
        return lines;
    }

    /**
     * Draws lineCount lines from firstLine, one font height apart. With VCENTER the block is
     * centred on y. Characters from charLimit on are left out, unless it is -1.
     */
    public final void drawLines(byte[] text, short[] lines, int x, int y, int firstLine, int lineCount, int anchor, int charLimit) {
        int last = Math.min(lines[0], firstLine + lineCount);
        int h = font.getHeight();
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= (last - firstLine) * h / 2 - h / 2;
        }
        for (int i = firstLine; i < last; ++i) {
            int start = i == 0 ? 0 : lines[i * 2];
            int end = lines[i * 2 + 1];
            if (charLimit != -1 && end > charLimit) {
                end = Math.max(start, charLimit);
            }
            drawText(new String(text, start, end - start), x, y, anchor);
            y += h;
        }
    }
}
