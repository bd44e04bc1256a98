/*
 * Models one building on a grid of 4-pixel cells, loading its figures from
 * GameCanvasScreen.towerTable by type and from cellTable by typeId. The constructor sizes per-cell
 * ownership, loads stats and, when the table names a sprite, builds an Actor for it. onTouch
 * spends energy to claim corner pieces in cellOwner and create piece actors. tick counts
 * buildTicks down, adding money on each step, and calls finishBuild once it is 0; render then
 * highlights the footprint and frees it in tileMapD. markOccupied and clearCells write and erase
 * tileId in that shared grid, so tileId must be set before either is used.
 */
import javax.microedition.lcdui.Graphics;

public final class Tower {

    /**
     * cellOwner is [row][column]: -1 free, -2 an interior cell of kind 11, otherwise the index in
     * spawned of the piece that claimed it.
     */
    public int cellOwner[][], spawnCount, offsetY[], offsetX[];
    /**
     * spawnCount is the next free slot, and offsetX/offsetY hold each piece's pixel offset within
     * the building.
     */
    public Actor spawned[];
    /**
     * stats[0] is the kind from towerTable column 4, stats[1] and stats[2] are columns 11 and 12,
     * stats[3] is cellTable column 3; onTouch acts only when stats[3] is 0. finishBuild turns
     * capsuleKinds[0] into a capsule.
     */
    public int stats[], capsuleKinds[];
    /**
     * Each accepted touch spends 10 energy; touches are refused while hp exceeds it.
     */
    public int energy = 30, matchX, matchY;
    public int hp, typeId, type, upgradeLevel;
    public int emptyCells;
    /**
     * grounded is false for typeId 8 and 12; dirty asks render to draw the base; wide is set for
     * kind 20, whose sprite is centred on the building.
     */
    public boolean grounded, dirty, wide;
    public int gridX;
    public int gridY;
    /**
     * Above 2 it is shown in a message by finishBuild, passing 1 as the last addMessage argument
     * above 10 and 5 otherwise.
     */
    public int scoreBonus;
    public int height;

    public int tileId;
    /**
     * Starts at -1; tick counts it down, and 0 triggers finishBuild and the highlight-and-clear
     * branch of render.
     */
    public int buildTicks;
    public Actor overlay, sprite;

    public Tower(int sx, int sy, int w, int h, int t) {
        stats = new int[4];
        stats[0] = -1;
        stats[3] = -1;
        gridX = sx;
        gridY = sy;
        width = w;
        height = h;
        emptyCells = 0;
        upgradeLevel = 0;
        type = t;
        dirty = true;
        scoreBonus = 0;
        wide = false;
        matchX = -1;
        matchY = -1;

        // A negative type skips every table lookup and leaves cellOwner, spawned, offsets and
        // capsuleKinds unallocated.
        if (type >= 0) {

            typeId = GameCanvasScreen.towerTable[type][3];
            hp = GameCanvasScreen.cellTable[typeId][1];
            stats[0] = GameCanvasScreen.towerTable[type][4];
            stats[1] = GameCanvasScreen.towerTable[type][11];
            stats[2] = GameCanvasScreen.towerTable[type][12];
            stats[3] = GameCanvasScreen.cellTable[typeId][3];

            capsuleKinds = new int[4];
            spawnCount = 0;
            spawned = new Actor[4];
            offsetX = new int[4];
            offsetY = new int[4];
            cellOwner = new int[ height][ width];
            grounded = true;
            if (typeId == 8 || typeId == 12) {
                grounded = false;
            }
            for (int i = 0; i < width; i++) {
                for (int j = 0; j < height; j++) {
                    // Kind 11 is hollow: cells strictly inside the border get -2 and are not
                    // counted. Example: a 4 by 3 kind-11 building has two interior cells, so
                    // emptyCells is 10.
                    if (stats[0] == 11 && j > 0 && j < height - 1 && i > 0 && i < width - 1) {
                        cellOwner[j][i] = -2;
                    } else {
                        emptyCells++;
                        cellOwner[j][i] = -1;
                    }
                }
            }

        }
        buildTicks = -1;

        tileId = -1;

        // The sprite index is 71 plus towerTable column 7, and its animation is column 8, or 0 or
        // 1 by width for kind 20.
        if (type >= 0 && GameCanvasScreen.towerTable[type][7] >= 0) {

            if (stats[0] == 20) {
                wide = true;

                if (width == 2) {
                    sprite = new Actor((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) (71 + GameCanvasScreen.towerTable[type][7]));
                } else {
                    sprite = new Actor((byte) 1, 0, 0, new int[]{1, 0, 1}, (short) (71 + GameCanvasScreen.towerTable[type][7]));
                }
            } else {
                sprite = new Actor((byte) 1, 0, 0, new int[]{GameCanvasScreen.towerTable[type][8], 0, 1}, (short) (71 + GameCanvasScreen.towerTable[type][7]));
            }
            if (upgradeLevel == 0) {
                if (wide) {
                    // The building's top-left pixel is (7 + 4 * gridX, 3 + 4 * gridY), shifted
                    // into 1/256 units; a wide sprite moves to the centre, e.g. gridX 2 and width
                    // 2 give 7 + 8 + 4 = 19 pixels.
                    sprite.setPosition(7 + (gridX * 4) + (width * 4 / 2) << 8, 15 - 12 + (gridY * 4) + (height * 4 / 2) << 8);
                } else {
                    sprite.setPosition(7 + (gridX * 4) << 8, 15 - 12 + (gridY * 4) << 8);
                }

            }

        }

    }
    public int width;

    private void loadStats() {

        // Repeats the constructor's lookups for the current type; upgrade calls it after changing
        // type.
        typeId = GameCanvasScreen.towerTable[type][3];
        hp = GameCanvasScreen.cellTable[typeId][1];
        stats[0] = GameCanvasScreen.towerTable[type][4];
        stats[1] = GameCanvasScreen.towerTable[type][11];
        stats[2] = GameCanvasScreen.towerTable[type][12];
        stats[3] = GameCanvasScreen.cellTable[typeId][3];
    }

    // finds the last tile-map cell whose tile data matches this building's key
    private void findCell() {
        int cx = -1, cy = -1;
        short cc[][] = GameCanvasScreen.tileMapC;
        byte cd[] = GameCanvasScreen.tileData;
        // The key combines column 1 with column 2 shifted left four bits by XOR; a tile value v
        // above 0 is checked at tileData[v - 1], later matches in scan order replace earlier ones,
        // and with no match both coordinates stay -1.
        byte lookupKey = (byte) ((byte) GameCanvasScreen.towerTable[type][1] ^ (byte) ((byte) GameCanvasScreen.towerTable[type][2] << 4));
        for (int x = 0; x < cc.length; x++) {
            for (int y = 0; y < cc[0].length; y++) {
                if ((cc[x][y] & 0xff) > 0 && (cd[(cc[x][y] & 0xff) - 1] & 0xff) == (lookupKey & 0xff)) {
                    cx = x;
                    cy = y;
                }
            }
        }
        matchX = cx;
        matchY = cy;
    }

    public final void onTouch(int touchX, int touchY) {
        // Only kinds with stats[3] of 0 react, and only while hp is above 0 and no more than
        // energy.
        if (stats[3] == 0) {
            if (hp <= 0 || hp > energy) {
                return;
            }

            energy -= 10;
            int which = 0;
            Actor s = null;
            int animId = -1;
            if (width == 1 && height == 1) {
                return;
            }
            int cx = 0, cy = 0;
            // quadrant of the touch relative to the building's centre
            if (touchX > gridX * 4 + (width * 4 >> 1)) {
                which = 1;
            }

            // which is 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right; case 3 keeps the
            // defaults set below: far corner, stepping left and up. Example: gridX 2 and width 4
            // put the centre at 16, so touchX 17 picks a right corner.
            if (touchY > gridY * 4 + (height * 4 >> 1)) {
                which += 2;
            }

            cx = width - 1;
            cy = height - 1;
            int dirX = -1;
            int dirY = -1;
            int pieceX = width * 4;
            int pieceY = height * 4;
            switch (which) {
                case 0:
                    dirX = 1;
                    dirY = 1;
                    cx = 0;
                    cy = 0;
                    pieceX = 0;
                    pieceY = 0;

                    break;
                case 1:
                    dirX = -1;
                    dirY = 1;
                    cx = width - 1;
                    cy = 0;
                    pieceX = width * 4;
                    pieceY = 0;
                    break;
                case 2:
                    dirX = 1;
                    dirY = -1;
                    cx = 0;
                    cy = height - 1;
                    pieceX = 0;
                    pieceY = height * 4;
                    break;
            }
            // From the corner a free horizontal pair is claimed (animation base 12) and grown to a
            // 2 by 2 block when the next row is also free (base 0); with no horizontal room a free
            // vertical pair is claimed (base 24). An occupied corner picks the piece that owns it.
            if (cellOwner[cy][cx] == -1) {
                if (width > 1 && cellOwner[cy][cx + dirX] == -1) {
                    animId = 13 - 1;
                    cellOwner[cy][cx] = spawnCount;
                    cellOwner[cy][cx + dirX] = spawnCount;

                    if (height > 1 && cellOwner[cy + dirY][cx] == -1 && cellOwner[cy + dirY][cx + dirX] == -1) {
                        animId = 0;
                        cellOwner[cy + dirY][cx] = spawnCount;
                        cellOwner[cy + dirY][cx + dirX] = spawnCount;
                    }

                } else {

                    if (height > 1 && cellOwner[cy + dirY][cx] == -1) {
                        animId = 25 - 1;
                        cellOwner[cy][cx] = spawnCount;
                        cellOwner[cy + dirY][cx] = spawnCount;
                    }

                }

            } else {
                s = spawned[cellOwner[cy][cx]];
            }
            if (animId >= 0) {
                spawned[spawnCount] = new Actor((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) (68));
                // The animation is the base plus 3 per quadrant, e.g. a 2 by 2 block at quadrant 2
                // uses 6.
                spawned[spawnCount].setAnimation((byte) (animId + which * 3));

                offsetX[spawnCount] = pieceX;
                offsetY[spawnCount] = pieceY;

                spawnCount++;
            } else {
                // When nothing new is claimed, s is replaced by a piece chosen with
                // randomInt(spawnCount), even when the corner's owner was found above.
                s = spawned[GameCanvasScreen.randomInt(spawnCount)];
            }
            if (s != null) {
                // Advancing a piece moves it to the next animation; setAnimation ignores it past
                // the last one.
                s.setAnimation((byte) (s.frame + 1));
            }

        }

    }

    private void finishBuild() {
        // Centre in 1/256-pixel units with 1024-unit cells from origin (1792, 3840); e.g. gridX 3
        // and width 4 give 1792 + 5 * 1024 = 6912, and an odd width adds half a cell.
        int centerX = 1792 + (gridX + (width >> 1)) * 1024;
        int centerY = 3840 + (gridY + (height >> 1)) * 1024;

        if (upgradeLevel > 0) {
            // Upgraded buildings shift by groundTable columns 13 and 14 of row upgradeLevel - 1,
            // the same offsets drawBase applies in pixels.
            centerX += GameCanvasScreen.groundTable[upgradeLevel - 1][13];
            centerY += GameCanvasScreen.groundTable[upgradeLevel - 1][14];
        }
        if ((width & 1) != 0) {
            centerX += 512;
        }

        GameCanvasScreen.damageNeighbors(tileId, GameCanvasScreen.tileMapD);

        if (scoreBonus > 2) {
            if (scoreBonus > 10) {
                GameCanvasScreen.addMessage(new StringBuffer().append(new String(GameCanvasScreen.getText(59))).append(scoreBonus).toString(), 0, 1);
            } else {
                GameCanvasScreen.addMessage(new StringBuffer().append(new String(GameCanvasScreen.getText(59))).append(scoreBonus).toString(), 0, 5);
            }

        }

        if (sprite != null) {
            sprite = null;
        }

        // The capsule appears one cell below the centre, and the kind is cleared so later calls do
        // not spawn it again.
        if (capsuleKinds[0] > 0) {
            GameCanvasScreen.spawnCapsule(capsuleKinds[0], centerX, centerY + 1024, 0, 0);
        }
        capsuleKinds[0] = 0;

    }

    private void clearCells() {

        // Frees every cell holding this tileId, undoing markOccupied.
        short cd[][] = GameCanvasScreen.tileMapD;

        for (int x = 0; x < cd.length; x++) {

            for (int y = 0; y < cd[0].length; y++) {

                if (cd[x][y] == tileId) {
                    cd[x][y] = -1;
                }

            }

        }

    }

    public final void render(Graphics g) {
        // At buildTicks 0 the footprint is painted in the highlight colour and its cells freed,
        // and nothing else is drawn.
        if (buildTicks == 0) {

            highlightCells();

            if (upgradeLevel > 0) {
                dirty = false;
            }
            clearCells();
            return;
        }

        // Both the back buffer and g are clipped to the 128 by 103 play area.
        GameCanvasScreen.backGraphics.setClip(0, 0, 128, 103);
        g.setClip(0, 0, 128, 103);
        if (dirty) {
            // typeId 12 and upgraded buildings draw onto g whenever dirty is set; a level-0
            // building draws once into the back buffer and then clears dirty.
            if (typeId == 12) {

                drawBase(g, gridX * 4 + 7, gridY * 4 + 15 - 12);
            } else {
                if (upgradeLevel == 0) {
                    drawBase(GameCanvasScreen.backGraphics, gridX * 4 + 7, gridY * 4 + 15 - 12);
                    if (stats[0] == 20) {
                        sprite.draw(GameCanvasScreen.backGraphics);
                    }
                } else {
                    drawBase(g, gridX * 4 + 7, gridY * 4 + 15 - 12);
                }

            }

        }
        if (upgradeLevel == 0) {

            dirty = false;
        }

        Hud.draw(g);

        if (overlay != null) {
            overlay.draw(g);
        }

    }

    private void drawBase(Graphics g, int sx, int sy) {

        GameCanvasScreen.spriteSheet = GameCanvasScreen.sprites[60];

        int alpha = 0;
        if (upgradeLevel != 0) {

            sx += GameCanvasScreen.groundTable[upgradeLevel - 1][13] >> 8;
            sy += GameCanvasScreen.groundTable[upgradeLevel - 1][14] >> 8;

        }
        // At buildTicks 0 the block is filled white over its cells instead of being drawn from
        // tiles, leaving the clip set to that block.
        if (buildTicks == 0) {
            alpha = 255;
        }

        if (alpha > 0) {
            g.setColor(0xffffff);
            g.setClip(sx, sy, width * 4, height * 4);
            g.fillRect(sx, sy, width * 4, height * 4);
        } else {

            GameCanvasScreen.drawTileBlock(g, GameCanvasScreen.towerTable[type][1], GameCanvasScreen.towerTable[type][2], sx, sy, width, height, matchX, matchY);
        }

    }

    public final void highlightCells() {

        for (int x = 0; x < width; x++) {

            for (int y = 0; y < height; y++) {

                // tileMapD is indexed [column][row], the reverse of cellOwner; only cells holding
                // this tileId or free are painted.
                if (GameCanvasScreen.tileMapD[gridX + x][gridY + y] == tileId || GameCanvasScreen.tileMapD[gridX + x][gridY + y] == -1) {
                    GameCanvasScreen.backGraphics.setColor(0x6b3cca);
                    GameCanvasScreen.backGraphics.fillRect(7 + 4 * (gridX + x), 3 + 4 * (gridY + y), 4, 4);
                }

            }

        }

    }

    public final void tick() {
        // typeId 12 never counts down. Each tick above 0 adds 300 money; finishBuild then runs on
        // every tick while buildTicks stays 0.
        if (typeId == 12) {
            return;
        }

        if (buildTicks > 0) {
            GameCanvasScreen.addMoney(300L);
            buildTicks--;

        }
        if (buildTicks == 0) {

            finishBuild();
        }

    }

    public final boolean isShooter() {
        // True for typeId 8 or 12 and for kinds 16 to 18.
        if (typeId == 8 || typeId == 12) {
            return true;
        }
        switch (stats[0]) {
            case 16:
            case 17:
            case 18:
                return true;
        }

        return false;
    }

    public final void markOccupied(short cd[][]) {
        if (cd == null) {
            return;
        }
        int index = tileId;

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {

                if (gridX + x < cd.length && gridY + y < cd[0].length) {
                    // Off-grid cells are skipped, and kind 11 marks only its border, matching the
                    // -2 interior in cellOwner.
                    if (stats[0] != 11 || (x == 0 || x == width - 1 || y == 0 || y == height - 1)) {
                        cd[gridX + x][gridY + y] = (short) index;
                    }
                }

            }
        }

    }

    public final void upgrade() {

        // Only typeId 2 or 3 with hp at most 15 can upgrade, and hp is capped at 10 first.
        if (hp > 15) {
            return;
        }
        if (typeId != 2 && typeId != 3) {
            return;
        }
        if (hp > 10) {
            hp = 10;
        }

        int backup = type;
        // A new type is looked up with the same column-2 value; a negative result restores the old
        // type, and dirty is set either way so the base is redrawn.
        type = GameCanvasScreen.findTileType(3, GameCanvasScreen.towerTable[type][2]);

        if (type >= 0) {

            loadStats();
            findCell();
        } else {
            type = backup;
        }

        dirty = true;
    }
}
