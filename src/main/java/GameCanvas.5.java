import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements GameConstants, Levels, Runnable {

    private static byte state;
    private static boolean[] keyDown;
    private static int animTimer;
    private static Tile[][] mas;              // the main tile array, [column][row]
    private static int bonusLevel;            // number of bonus tiles to drop in
    private static int levelIndex;
    private static int[] characterLevels;
    private static boolean maxiPause;
    private static Sprite tmpSpr;
    private static Sprite auxSprite;
    private boolean needsRedraw;
    private boolean pad;
    private static boolean rotStart;
    private static int[] hiTablePos;
    private static int[] hiScores;
    private static int[] dragonLevels;
    private static boolean rotated;
    private static int[] clipArr;             // saved clip rectangle
    public static Sprite[] sprites;           // some game sprites
    public static Graphics gfx;               // canvas graphics

    public static void paintClipped(Graphics g, int clipX, int clipY, int clipW, int clipH) {
        // fills the area with frame 0 of sprite 5, limited to the current clip
        int scrClipX = g.getClipX();
        int scrClipY = g.getClipY();
        int scrClipW = g.getClipWidth();
        int scrClipH = g.getClipHeight();

        int dx = (clipX > scrClipX ? clipX : scrClipX);
        int dy = (clipY > scrClipY ? clipY : scrClipY);
        // dw and dh are the size of the intersection of the requested rectangle and the current
        // clip; either can be zero or negative when the two do not overlap.
        int dw = (clipX + clipW < scrClipX + scrClipW ?
                clipX + clipW : scrClipX + scrClipW) - dx;
        int dh = (clipY + clipH < scrClipY + scrClipH ?
                clipY + clipH : scrClipY + scrClipH) - dy;

        int x;
        int y;

        // One extra 24-pixel cell per axis covers a partial tile at the far edge, e.g. clipW 50
        // gives 50/24+1 = 3 columns, 72 pixels, trimmed back by the clip.
        int xMax = clipW / 24 + 1;
        int yMax = clipH / 24 + 1;

        // The previous clip is saved in clipArr and restored after drawing, so callers keep their
        // own clip; clipArr must hold at least four ints before this is called.
        clipArr[0] = g.getClipX();
        clipArr[1] = g.getClipY();
        clipArr[2] = g.getClipWidth();
        clipArr[3] = g.getClipHeight();

        setClip(g, dx, dy, dw, dh);

        for (x = 0; x < xMax; x++) {
            for (y = 0; y < yMax; y++) {

                sprites[5].drawFrame(g, 0, clipX + x * 24, clipY + y * 24, 0);

            }
        }

        g.setClip(clipArr[0], clipArr[1], clipArr[2], clipArr[3]);
    }

    private static void drawFrame(int x, int y, int width, int height) {
        int rectW = 3;

        gfx.setColor(0x191E2F);
        fillRectOnCanvas(x, y, width, height);

        gfx.setColor(0xFFFFFF);
        drawRectOnCanvas(x + rectW - 2, y + rectW - 2, width - rectW,
                height - rectW);
        gfx.setColor(0x7B7B7B);
        drawRectOnCanvas(x + rectW - 1, y + rectW - 1, width - 2 * rectW + 1,
                height - 2 * rectW + 1);
    }


    private static boolean canPlace(Tile piece, int dx, int dy) {
        int col = piece.column + dx;
        int row = piece.row + dy;

        // While not rotated, an offY strictly between 0 and 8 means the piece sits partly into the
        // next row, so the test is made one row lower.
        if ((!rotated) && (piece.offY > 0) && (piece.offY < 9)) {
            row++;
        }

        if (piece.offX != 0) {
            col += piece.offX;
        }

        if (col < 0 || col >= 6) {
            return false;
        }

        // Only the bottom edge is checked; a negative row is not rejected here and would index
        // outside mas.
        if (row >= 27) {
            return false;
        }

        if (mas[col][row] != null) {
            return false;
        }

        return true;
    }

    private void joinNeighbors(Tile tile) {
        byte col = tile.column;
        byte row = tile.row;
        byte color = tile.color;

        // A falling tile returns here, so the neighbour marking in states 1..5 below is reached
        // only if falling changes during the recursion.
        if (tile.falling) {
            return;
        }

        // joining
        if ((tile.row > 0)
                && (mas[col][row - 1] != null)
                && (mas[col][row - 1].color == color)
                && (mas[col][row - 1].state < 1 || mas[col][row - 1].state > 5)
                && (mas[col][row - 1].state != 10)) {
            tile.markJoined();

            // Recursion continues only into neighbours below state 9; this and the state test
            // above bound how far one call spreads.
            if (mas[col][row - 1].state < 9) {
                joinNeighbors(mas[col][row - 1]);
            }
        }

        if ((tile.row < 26)
                && (mas[col][row + 1] != null)
                && (mas[col][row + 1].color == color)
                && (mas[col][row + 1].state < 1 || mas[col][row + 1].state > 5)
                && (mas[col][row + 1].state != 10)) {
            tile.markJoined();

            if (mas[col][row + 1].state < 9) {
                joinNeighbors(mas[col][row + 1]);
            }
        }

        if ((tile.column < 5)
                && (mas[col + 1][row] != null)
                && (mas[col + 1][row].color == color)
                && (mas[col + 1][row].state < 1 || mas[col + 1][row].state > 5)
                && (mas[col + 1][row].state != 10)) {
            tile.markJoined();

            if (mas[col + 1][row].state < 9) {
                joinNeighbors(mas[col + 1][row]);
            }
        }

        if ((tile.column > 0)
                && (mas[col - 1][row] != null)
                && (mas[col - 1][row].color == color)
                && (mas[col - 1][row].state < 1 || mas[col - 1][row].state > 5)
                && (mas[col - 1][row].state != 10)) {
            tile.markJoined();

            if (mas[col - 1][row].state < 9) {
                joinNeighbors(mas[col - 1][row]);
            }
        }

        // neighbours in states 1..5 are marked as well
        if (tile.falling) {
            if ((tile.row > 0)
                    && (mas[col][row - 1] != null)
                    && (mas[col][row - 1].state >= 1 && mas[col][row - 1].state <= 5)) {
                mas[col][row - 1].markJoined();
            }

            if ((tile.row < 26)
                    && (mas[col][row + 1] != null)
                    && (mas[col][row + 1].state >= 1 && mas[col][row + 1].state <= 5)) {
                mas[col][row + 1].markJoined();
            }

            if ((tile.column < 5)
                    && (mas[col + 1][row] != null)
                    && (mas[col + 1][row].state >= 1 && mas[col + 1][row].state <= 5)) {
                mas[col + 1][row].markJoined();
            }

            if ((tile.column > 0)
                    && (mas[col - 1][row] != null)
                    && (mas[col - 1][row].state >= 1 && mas[col - 1][row].state <= 5)) {
                mas[col - 1][row].markJoined();
            }
        }

        // needsRedraw is set only when the tile is falling at this point.
        if (tile.falling) {
            needsRedraw = true;
        }
    }

    /**
     * Returns false as soon as one tile is both falling and settled; an empty board returns true.
     */
    private boolean isBoardClear() {
        // checking if all blocks field stopped

        for (int x = 0; x < 6; x++) {
            for (int y = 0; y < 27; y++) {
                if (mas[x][y] != null && mas[x][y].falling) {
                    if (mas[x][y].settled) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * trySlide can grow blocks that make further merges possible, so the whole board is rescanned
     * until one full pass changes nothing.
     */
    private void settleAll() {
        // repeats block joining until nothing changes

        boolean slided; // true if at least one block changed

        do {
            slided = false;
            // Rows run bottom-up (26 to 0) so a block's lower rows are formed before the rows
            // above are tested.
            for (int j = 26; j >= 0; j--) {
                for (int i = 0; i < 6; i++) {
                    if (mas[i][j] == null) {
                        continue;
                    }
                    if (trySlide(mas[i][j])) {
                        slided = true;
                    }
                }
            }
        } while (slided);
    }

    /**
     * Returns true if any tile's state or phase was changed. Phases within a block are laid out as
     * 1..3 bottom row, 4..6 middle, 7..9 top, left to right.
     */
    private boolean trySlide(Tile block) {
        // joins same-colored tiles into big blocks (state 8, phase 1..9 is the position inside the block,
        // 1..3 bottom row, 7..9 top row)

        byte col = block.column;
        byte row = block.row;
        byte color = block.color;
        // 28 is one more than the 27 rows and marks that no run height has been recorded yet.
        int minHRes = 28;
        int count = 0;
        boolean att = true;
        boolean result = false;

        // plain tiles: look for a rectangle of the same color above and to the right
        if (mas[col][row].state == 0) {
            // For each column from col rightwards, counts upward how many same-colored state-0
            // tiles stand over row; a column with a run of one or fewer stops the scan.
            for (int i = col; i < 6; i++) {
                // If j reaches -1 without a break, that column counts neither toward count nor
                // minHRes, so a run reaching the top row adds nothing.
                for (int j = row; j >= 0; j--) {
                    if (mas[i][j] == null || color != mas[i][j].color || mas[i][j].state != 0) {
                        if ((row - j < minHRes) && (row - j > 1)) {
                            minHRes = row - j;
                        }
                        if (row - j > 1) {
                            count++;
                        } else {
                            att = false;
                        }

                        break;
                    }
                }
                if (!att) {
                    break;
                }
            }

            // A block needs at least two columns and two rows; its height is the shortest run
            // found, e.g. runs of 3 and 2 give a block two rows high.
            if (count > 1 && minHRes > 1 && minHRes != 28) {
                byte rightVal = 1;
                // Phases are written bottom row first: the left column gets 1 or 7, middle columns
                // share the value, and the right column takes the next value and resets to 4 for
                // middle rows.
                for (int j = row; j > row - minHRes; j--) {
                    for (int i = col; i < col + count; i++) {
                        mas[i][j].state = 8;
                        if (i == col) {
                            if (j == row - minHRes + 1) {
                                rightVal = 7;
                            }
                            mas[i][j].phase = rightVal;
                            rightVal++;
                        } else if (i == col + count - 1) {
                            rightVal++;
                            mas[i][j].phase = rightVal;

                            if (j != row - minHRes + 1) {
                                rightVal = 4;
                            }
                        } else {
                            mas[i][j].phase = rightVal;
                        }

                        mas[i][j].refresh(false);
                    }
                }

                result = true;
            }
        }

        int countCont = 0;
        if (mas[col][row].state == 8) {
            int i;
            int j;

            int contVal = 0;
            byte color2 = 0;

            // From a bottom-left corner, the block tries to grow first left, then downward; for a
            // top-left corner it tries upward, and for bottom-right, rightward.
            if (mas[col][row].phase == 1) {
                // bottom-left corner: try to grow into the column on the left

                if (col != 0 && mas[col - 1][row] != null) {
                    // color2 holds the state of the first neighbour, not a color; every later
                    // neighbour in the line must have that same state, so plain tiles and block
                    // tiles are never mixed in one growth.
                    color2 = mas[col - 1][row].state;
                }

                for (j = row; j >= 0; j--) {
                    if (col != 0 && mas[col - 1][j] != null && mas[col - 1][j].state == 8) {
                        contVal = 1;
                    }

                    if (col == 0 || mas[col - 1][j] == null ||
                            mas[col - 1][j].state >= 1 && mas[col - 1][j].state <= 7 ||
                            mas[col - 1][j].color != color ||
                            (mas[col - 1][j].state == 8 && mas[col - 1][j].phase != 3 && mas[col][j].phase == 1) ||
                            (mas[col - 1][j].state == 8 && mas[col - 1][j].phase != 9 && mas[col][j].phase == 7) ||
                            color2 != mas[col - 1][j].state) {
                        // otherwise try to grow into the row below
                        if (row < 26 && mas[col][row + 1] != null) {
                            color2 = mas[col][row + 1].state;
                        }
                        int contVal2 = 0;
                        if (row < 26) {
                            for (i = col; i < 6; i++) {
                                if (mas[i][row + 1] != null && mas[i][row + 1].state == 8) {
                                    contVal2 = 1;
                                }

                                if (mas[i][row + 1] == null ||
                                        mas[i][row + 1].state >= 1 && mas[i][row + 1].state <= 7 ||
                                        mas[i][row + 1].color != color ||
                                        (mas[i][row + 1].state == 8 && mas[i][row + 1].phase != 7 && mas[i][row].phase == 1) ||
                                        (mas[i][row + 1].state == 8 && mas[i][row + 1].phase != 9 && mas[i][row].phase == 3) ||
                                        color2 != mas[i][row + 1].state) {
                                    break;
                                }

                                // countCont above 1 means the edge touches more than one other
                                // block's corner, and growth stops.
                                if (countCont > 1) {
                                    break;
                                }

                                if (mas[i][row + 1] != null && mas[i][row + 1].state == 8 &&
                                        mas[i][row + 1].phase == 7) {
                                    countCont++;
                                }

                                // Reaching phase 3 means the whole bottom edge matched: the row
                                // below joins the block and the old bottom row's phases move up by
                                // 3.
                                if (mas[i][row].phase == 3) {
                                    for (int h = col; h <= i; h++) {
                                        mas[h][row + 1].state = 8;
                                        if (contVal2 != 0) {
                                            // If the row below already belongs to a block
                                            // (contVal2), its phases shift by -3 to fit this
                                            // block's numbering; otherwise it copies this row's
                                            // phases.
                                            mas[h][row + 1].phase -= 3;
                                        } else {
                                            mas[h][row + 1].phase = mas[h][row].phase;
                                        }
                                        mas[h][row].phase += 3;
                                        mas[h][row + 1].refresh(false);
                                        mas[h][row].refresh(false);
                                    }
                                    // The call on the new corner lets the block keep growing; its
                                    // result is not used because true is returned anyway.
                                    trySlide(mas[col][row + 1]);
                                    return true;
                                }
                            }
                        }
                        return result;
                    }

                    if (col != 0 && mas[col - 1][j] != null && mas[col - 1][j].state == 8
                            && mas[col - 1][j].phase == 9) {
                        countCont++;
                    }

                    // Phase 7 marks the top of this block's left column, so the whole left edge
                    // matched and the column on the left is absorbed.
                    if (mas[col][j].phase == 7) {
                        for (int h = row; h >= j; h--) {
                            mas[col - 1][h].state = 8;
                            if (contVal != 0) {
                                mas[col - 1][h].phase -= 1;
                            } else {
                                mas[col - 1][h].phase = mas[col][h].phase;
                            }
                            mas[col][h].phase++;
                            mas[col - 1][h].refresh(false);
                            mas[col][h].refresh(false);
                        }
                        trySlide(mas[col - 1][row]);

                        return true;
                    }
                }
            } else if (mas[col][row].phase == 3) {
                // The rightmost column (5) has nothing on its right, so growth is skipped.
                if (col != 5) {
                    // bottom-right corner: try to grow into the column on the right

                    if (mas[col + 1][row] != null) {
                        color2 = mas[col + 1][row].state;
                    }
                    for (j = row; j >= 0; j--) {
                        if (mas[col + 1][j] != null && mas[col + 1][j].state == 8) {
                            contVal = 1;
                        }

                        if (mas[col + 1][j] == null
                                || mas[col + 1][j].state >= 1 && mas[col + 1][j].state <= 7
                                || mas[col + 1][j].color != color
                                || (mas[col + 1][j].state == 8 && mas[col + 1][j].phase != 1 && mas[col][j].phase == 3)
                                || (mas[col + 1][j].state == 8 && mas[col + 1][j].phase != 7 && mas[col][j].phase == 9)
                                || color2 != mas[col + 1][j].state
                                || countCont > 1) {
                            return result;
                        }

                        if (col != 5 && mas[col + 1][j] != null && mas[col + 1][j].state == 8
                                && mas[col + 1][j].phase == 7) {
                            countCont++;
                        }

                        if (mas[col][j].phase == 9) {
                            for (int h = row; h >= j; h--) {
                                mas[col + 1][h].state = 8;
                                if (contVal != 0) {
                                    mas[col + 1][h].phase += 1;
                                } else {
                                    mas[col + 1][h].phase = mas[col][h].phase;
                                }
                                mas[col][h].phase -= 1;

                                mas[col + 1][h].refresh(false);
                                mas[col][h].refresh(false);
                            }
                            trySlide(mas[col + 1][row]);

                            return true;
                        }
                    }
                }
            } else if (mas[col][row].phase == 7) {
                // Row 0 has nothing above it, so upward growth is skipped.
                if (row != 0) {
                    // top-left corner: try to grow into the row above

                    if (mas[col][row - 1] != null) {
                        color2 = mas[col][row - 1].state;
                    }
                    for (i = col; i < 6; i++) {
                        if (mas[i][row - 1] != null && mas[i][row - 1].state == 8) {
                            contVal = 1;
                        }
                        if (mas[i][row - 1] == null ||
                                mas[i][row - 1].state >= 1 && mas[i][row - 1].state <= 7 ||
                                mas[i][row - 1].color != color ||
                                mas[i][row - 1].state == 8 && mas[i][row - 1].phase != 1 && mas[i][row].phase == 7 ||
                                mas[i][row - 1].state == 8 && mas[i][row - 1].phase != 3 && mas[i][row].phase == 9 ||
                                color2 != mas[i][row - 1].state ||
                                countCont > 1) {
                            return result;
                        }
                        if (mas[i][row - 1] != null && mas[i][row - 1].state == 8 &&
                                mas[i][row - 1].phase == 1) {
                            countCont++;
                        }
                        if (mas[i][row].phase == 9) {
                            for (int h = col; h <= i; h++) {
                                mas[h][row - 1].state = 8;
                                if (contVal != 0) {
                                    mas[h][row - 1].phase += 3;
                                } else {
                                    mas[h][row - 1].phase = mas[h][row].phase;
                                }
                                mas[h][row].phase -= 3;
                                mas[h][row - 1].refresh(false);
                                mas[h][row].refresh(false);
                            }
                            trySlide(mas[col][row - 1]);
                            return true;
                        }
                    }
                }
            }
        }

        return result;
    }

    private static void clearType(int type) {
        // marks every tile of the given color
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 27; j++) {
                if (mas[i][j] != null && mas[i][j].color == type) {
                    mas[i][j].markJoined();
                }
            }
        }
        // maxiPause is set after every call, even when no tile of that color exists.
        maxiPause = true;
    }

    private static void tickTimers() {
        // counts down the tile states 1..5

        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 27; j++) {
                if (mas[i][j] != null) {
                    // Each call lowers states 1..5 by one, so a tile in state 5 reaches 0 after
                    // five calls.
                    if (mas[i][j].state <= 5 && mas[i][j].state > 0) {
                        mas[i][j].state--;
                        mas[i][j].refresh(false);
                    }
                }
            }
        }
    }

    private static void applyGravity(int x, int y, int w, int h) {
        // brings down all floating tiles

        byte k;
        boolean exists;
        // Rows run bottom-up so each empty cell is filled from the nearest tile above it before
        // higher cells are handled.
        for (byte j = 26; j >= 0; j--) {
            nextColumn:
            for (byte i = 0; i < 6; i++) {
                if (mas[i][j] != null) {
                    continue;
                }

                k = j;
                do {
                    if (k <= 0) {
                        continue nextColumn;
                    }
                    k--;

                    // A cell in a block's bottom row (phase 1..3) is not pulled down singly: from
                    // phase 1 the whole bottom row moves down one row at a time while every cell
                    // below it is empty.
                    if (k < 26 && mas[i][k] != null && mas[i][k].state == 8 && mas[i][k].phase <= 3) {
                        // bottom row of a big block: let it drop while the row below is free
                        if (mas[i][k].phase == 1) {
                            exists = false;
                            // k < 26 above keeps r + 1 inside the 27 rows.
                            for (byte r = k; r < j && !exists; r++) {
                                int m = i;
                                do {
                                    if (m >= 6) {
                                        break;
                                    }

                                    if (mas[m][r + 1] != null) {
                                        exists = true;
                                        break;
                                    }

                                    // m walks right from the phase-1 corner to the phase-3 corner;
                                    // only when it reaches the corner is that row segment moved,
                                    // and it is moved as one piece.
                                    if (mas[m][r].phase != 3) {
                                        m++;
                                        continue;
                                    }

                                    for (byte n = i; n <= m; n++) {
                                        // Moved tiles are new Tile objects carrying the old color,
                                        // state and phase; the old slot is cleared.
                                        mas[n][r + 1] = new Tile();
                                        mas[n][r + 1].column = n;
                                        mas[n][r + 1].row = (byte) (r + 1);
                                        mas[n][r + 1].color = mas[n][r].color;
                                        mas[n][r + 1].state = mas[n][r].state;
                                        mas[n][r + 1].phase = mas[n][r].phase;
                                        mas[n][r + 1].refresh(false);
                                        mas[n][r] = null;
                                    }

                                    break;
                                } while (true);
                            }
                        }

                        // After a block is handled, the rest of this column's search is dropped,
                        // so other empty cells are filled on later calls.
                        continue nextColumn;
                    }
                } while (mas[i][k] == null);
                mas[i][j] = new Tile();
                mas[i][j].column = i;
                mas[i][j].row = j;
                mas[i][j].color = mas[i][k].color;
                mas[i][j].state = mas[i][k].state;
                mas[i][j].phase = mas[i][k].phase;
                mas[i][j].refresh(false);
                mas[i][k] = null;

            }
        }
    }

    private void initBoard() {

        byte col;

        // Bonus tiles fill columns 0,1,2 then 5,4,3 (8 - i%6), one row higher for every six, e.g.
        // i = 7 gives column 1 at row 3.
        for (byte i = 0; i < bonusLevel; i++) {
            int ypoint = 4 - i / 6;
            if (i % 6 < 3) {
                col = (byte) (i % 6);
            } else {
                col = (byte) (8 - i % 6);
            }

            System.out.println("ypoint: " + ypoint);
            System.out.println("jempnt: " + col);

            mas[col][ypoint] = new Tile();
            mas[col][ypoint].column = col;
            // row is always set to 4 even when ypoint is a higher row, so column and row of a tile
            // above row 4 differ from its slot until it is moved.
            mas[col][ypoint].row = 4;
            // The tile color comes from level data at index 3 of the column's entry for the
            // current character level.
            mas[col][ypoint].color = Levels.levelData[characterLevels[levelIndex]][col][3];
            mas[col][ypoint].state = 5;
            mas[col][ypoint].phase = 0;
            mas[col][ypoint].refresh(false);
        }

        // Bonus tiles are placed once; resetting to 0 keeps later calls from adding them again.
        bonusLevel = 0;

        int be = 0;

        boolean golIns = false;

        do {
            golIns = false;
            for (byte j = 0; j < 6; j++) {
                for (byte i = 26; i >= 0; i--) {

                    if (mas[j][i] == null) {
                        continue;
                    }

                    // State-5 tiles are dropped one row per pass until canPlace finds the row
                    // below taken or the bottom reached.
                    if (mas[j][i].state == 5 && canPlace(mas[j][i], 0, 1)) {

                        mas[j][i + 1] = new Tile();
                        mas[j][i + 1].column = j;
                        mas[j][i + 1].row = (byte) (i + 1);
                        mas[j][i + 1].color = mas[j][i].color;
                        mas[j][i + 1].state = mas[j][i].state;
                        mas[j][i + 1].phase = mas[j][i].phase;
                        mas[j][i + 1].refresh(false);
                        mas[j][i] = null;

                        golIns = true;
                    }
                }
            }

            if (be % 2 == 1) {
                be = 0;
            } else {
                be++;
            }
        } while (golIns);

        animTimer = 0;
    }

}
