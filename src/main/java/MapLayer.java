/*
 * Holds one layer of a tile map, read from a data stream and drawn each frame at a scroll offset.
 * read fills type-specific data. Types 0 and 1 get a position, blink timing and a short parameter
 * array in cells. Type 2 gets a full grid of tile values in cells. Type 3 gets per-cell tileTypes
 * and never loads an image. loadImage must run after read and before draw. draw picks a routine by
 * type and skips blinking layers during their hidden ticks, while animate moves type 0 layers
 * along a line or a circle by rewriting originX and originY.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapLayer {

    public TileMap map;
    public byte type;
    public String imagePath;
    public Image image;
    public boolean hasExtra = false;
    public int extraValue;
    public byte[] extraData;
    public int originX;
    public int originY;
    public int startX;
    public int startY;
    public int frame;
    public boolean forward = true;
    public int visibleTicks;
    public int hiddenTicks;
    public short[] cells;
    public byte[] tileTypes;

    public MapLayer(TileMap map) {
        this.map = map;
    }

    public void read(DataInputStream stream) throws IOException {
        type = stream.readByte();
        imagePath = stream.readUTF();
        // Some image paths also set GameUi.stageIndex as a side effect; any other path leaves it
        // unchanged.
        if (imagePath.equals("/map_5.png")) {
            GameUi.stageIndex = 1;
        } else if (imagePath.equals("/map_8.png") || imagePath.equals("/map_3.png")) {
            GameUi.stageIndex = 2;
        } else if (imagePath.equals("/map_6_2.png") || imagePath.equals("/map_3_2.png")) {
            GameUi.stageIndex = 3;
        } else if (imagePath.equals("/map_9.png")) {
            GameUi.stageIndex = 4;
        }

        // The optional extra block is a short value plus a length-prefixed byte array, both passed
        // along with the path when the image is loaded and released.
        hasExtra = stream.readBoolean();
        if (hasExtra) {
            extraValue = stream.readShort();
            extraData = new byte[stream.readShort()];
            stream.readFully(extraData);
        }

        switch (type) {
            case 0:
            case 1:
                originX = stream.readShort();
                originY = stream.readShort();
                startX = originX;
                startY = originY;
                visibleTicks = stream.readShort();
                hiddenTicks = stream.readShort();
                // Type 0 reads six parameters and type 1 reads two. In both, entry 0 holds the
                // bits draw uses; for type 0, entries 1 to 5 drive animate.
                int count = (type == 0) ? 6 : 2;
                cells = new short[count];
                for (int k = 0; k < count; k++) {
                    cells[k] = stream.readShort();
                }
                break;
            case 2:
                // The grid size comes from the owning map, so map.columns and map.rows must
                // already be set when read runs.
                cells = new short[map.columns * map.rows];
                for (int i = 0; i < cells.length; i++) {
                    cells[i] = stream.readShort();
                }
                break;
            case 3:
                tileTypes = new byte[map.columns * map.rows];
                for (int i = 0; i < tileTypes.length; i++) {
                    tileTypes[i] = stream.readByte();
                }
                break;
        }
    }

    public void loadImage() {
        if (type != 3) {
            if (hasExtra) {
                image = Game.loadImage(imagePath, extraValue, extraData);
            } else {
                image = Game.loadImage(imagePath);
            }
        }
    }

    public void unloadImage() {
        if (hasExtra) {
            Game.releaseImage(imagePath, extraValue, extraData, 1);
        } else {
            Game.releaseImage(imagePath, 1);
        }
        image = null;
    }

    public void draw(Graphics graphics, int x, int y) {
        // Blinking layers are skipped for part of each cycle
        if (visibleTicks > 0 && hiddenTicks > 0 && map.frameCount % (visibleTicks + hiddenTicks) >= visibleTicks) {
            return;
        }
        if (type == 0) {
            drawSingle(graphics, x, y);
        } else if (type == 1) {
            drawTiled(graphics, x, y);
        } else if (type == 2) {
            drawTileMap(graphics, x, y);
        }
    }

    public void drawSingle(Graphics graphics, int offsetX, int offsetY) {
        int drawX = originX - offsetX;
        int drawY = originY - offsetY;
        // Draws only when the image rectangle at the origin overlaps the view rectangle that
        // starts at the offset. Bits 0 and 1 of cells[0] go to transformFlags, and a zero
        // transform draws the image directly.
        if (GameCanvas.rectsOverlap(originX, originY, originX + image.getWidth(), originY + image.getHeight(), offsetX, offsetY, offsetX + map.viewWidth, offsetY + map.viewHeight)) {
            int transform = GameCanvas.transformFlags((cells[0] & 1) != 0, (cells[0] & 2) != 0);
            if (transform == 0) {
                graphics.drawImage(image, drawX, drawY, 0);
            } else {
                Game.canvas.drawImageRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, drawX, drawY, 0);
            }
        }
    }

    /**
     * Bit 0 of cells[0] repeats the image across the view width, and with bit 1 also set each
     * column is filled downward. Bit 1 alone repeats the image down a single column, and neither
     * bit falls back to drawSingle. The start wraps by the image size scaled by cells[1] percent:
     * width 64, scale 50, offset 100 and origin 0 give -(100 % 32) = -4.
     */
    public void drawTiled(Graphics graphics, int offsetX, int offsetY) {
        boolean flipX = (cells[0] & 1) != 0;
        boolean flipY = (cells[0] & 2) != 0;
        short scale = cells[1];
        int imgWidth = image.getWidth();
        int imgHeight = image.getHeight();

        if (flipX || flipY) {
            if (flipX) {
                int startX = -((offsetX - originX) % (imgWidth * scale / 100));
                int startY = -((offsetY - originY) % (imgHeight * scale / 100));
                for (int x = startX; x < map.viewWidth; x += imgWidth) {
                    graphics.drawImage(image, x, startY, 0);
                    if (flipY) {
                        for (int y = startY + imgHeight; y < map.viewHeight; y += imgHeight) {
                            graphics.drawImage(image, x, y, 0);
                        }
                    }
                }
            } else if (!flipX && flipY) {
                int startX = -((offsetX - originX) % (imgWidth * scale / 100));
                int startY = -((offsetY - originY) % (imgHeight * scale / 100));
                for (int y = startY; y < map.viewHeight; y += imgHeight) {
                    graphics.drawImage(image, startX, y, 0);
                }
            }
        } else {
            drawSingle(graphics, offsetX, offsetY);
        }
    }

    public void drawTileMap(Graphics graphics, int offsetX, int offsetY) {
        int prevClipX = graphics.getClipX();
        int prevClipY = graphics.getClipY();
        int prevClipW = graphics.getClipWidth();
        int prevClipH = graphics.getClipHeight();
        // When the offset is not a tile multiple, the first row starts partly above the view. For
        // example, tileHeight 16 and offsetY 40 draw row 2 at y = -8.
        int currentY = (offsetY % map.tileHeight != 0) ? (-(offsetY % map.tileHeight)) : 0;

        // The loop runs through the tile that holds the view's far edge, so the partly visible
        // last tile is covered. Rows and columns past the map edge are skipped.
        for (int currentRow = offsetY / map.tileHeight; currentRow <= (offsetY + map.viewHeight) / map.tileHeight; currentRow++) {
            if (currentRow >= map.rows) {
                continue;
            }
            int currentX = (offsetX % map.tileWidth != 0) ? (-(offsetX % map.tileWidth)) : 0;
            for (int currentCol = offsetX / map.tileWidth; currentCol <= (offsetX + map.viewWidth) / map.tileWidth; currentCol++) {
                if (currentCol >= map.columns) {
                    continue;
                }
                // A value of -1 marks an empty cell. Otherwise bits 14 and 13 are flip flags and
                // the low 12 bits index the sheet left to right, then top to bottom. For a
                // 128-wide sheet with 16-pixel tiles there are 8 per row, so index 10 reads from
                // srcX 32, srcY 16.
                short cellValue = cells[currentRow * map.columns + currentCol];
                if (cellValue != -1) {
                    int transform = GameCanvas.transformFlags((cellValue & 16384) != 0, (cellValue & 8192) != 0);
                    short cellIndex = (short) (cellValue & 4095);
                    int cellsPerRow = image.getWidth() / map.tileWidth;
                    int srcX = cellIndex % cellsPerRow * map.tileWidth;
                    int srcY = cellIndex / cellsPerRow * map.tileHeight;
                    // A flipped image is mirrored as a whole sheet, so the source position is
                    // mirrored within the full image width or height as well.
                    if ((transform & DirectGraphics.FLIP_HORIZONTAL) != 0 || transform == DirectGraphics.ROTATE_180) {
                        srcX = image.getWidth() - srcX - map.tileWidth;
                    }
                    if ((transform & DirectGraphics.FLIP_VERTICAL) != 0 || transform == DirectGraphics.ROTATE_180) {
                        srcY = image.getHeight() - srcY - map.tileHeight;
                    }
                    // The clip is limited to one cell, so drawing the whole sheet shifted by the
                    // source position shows only that tile.
                    graphics.setClip(currentX, currentY, map.tileWidth, map.tileHeight);
                    graphics.clipRect(currentX, currentY, map.tileWidth, map.tileHeight);
                    if (transform == 0) {
                        graphics.drawImage(image, currentX - srcX, currentY - srcY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        Game.canvas.getDirectGraphics().drawImage(image, currentX - srcX, currentY - srcY, Graphics.TOP | Graphics.LEFT, transform);
                    }
                }
                currentX += map.tileWidth;
            }
            currentY += map.tileHeight;
        }

        // Restores the clip saved on entry so later drawing is not confined to the last tile.
        graphics.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
        graphics.clipRect(prevClipX, prevClipY, prevClipW, prevClipH);
    }

    /**
     * Only type 0 layers move. In mode 1, frame counts up toward cells[4]; on reaching it,
     * cells[5] of 0 holds the last frame, 1 restarts and reverses direction, and 2 restarts.
     * Example: startX 100, cells[2] 4 and frame 3 give originX 112 going forward, or 100 +
     * (10-3)*4 = 128 going backward when cells[4] is 10.
     */
    public void animate() {
        if (type == 0) {
            if (cells[1] == 1) {
                frame++;
                if (frame == cells[4]) {
                    if (cells[5] == 0) {
                        frame--;
                    } else if (cells[5] == 1) {
                        frame = 0;
                        forward = !forward;
                    } else if (cells[5] == 2) {
                        frame = 0;
                    }
                }
                originX = startX + (forward ? (frame * cells[2]) : ((cells[4] - frame) * cells[2]));
                originY = startY + (forward ? (frame * cells[3]) : ((cells[4] - frame) * cells[3]));
            } else if (cells[1] == 2) {
                // Mode 2 circles the start point with radius cells[2]. The sum is kept in 1/256
                // units and shifted back, non-positive frames get 360 added before lookup, and
                // frame advances by cells[4] on each call.
                int angle = (frame > 0) ? frame : (frame + 360);
                originX = (short) ((startX << 8) + cells[2] * GameAudioUtil.sinLookup(angle) >> 8);
                originY = (short) ((startY << 8) + cells[2] * GameAudioUtil.cosLookup(angle) >> 8);
                frame += cells[4];
            }
        }
    }
}
