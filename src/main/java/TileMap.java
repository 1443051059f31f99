/*
 * Loads a tile map from a packed resource and draws its tile layers at the current scroll
 * position. paintLayers draws layers straight to the target. paintLayersBuffered keeps one
 * off-screen image that all maps share and uses it as a wrapping ring: only tile columns and rows
 * newly scrolled into view are redrawn, and the ring is copied to the screen in up to four pieces.
 * allocate must run before buffered painting and after release. setScroll and allocate set dirty,
 * which makes the next buffered paint redraw the whole window.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap
{
  public byte kind;
  public int flags;
  public int tileWidth;
  public int tileHeight;
  public int columns;
  public int rows;
  public int layerCount;
  public int viewWidth;
  public int viewHeight;
  public int scrollX;
  public int scrollY;
  public int frameCount = 0;
  public MapLayer[] layers;
  public MapLayer overlay;
  public boolean dirty = true;
  public boolean buffered = false;

  /**
   * These buffer fields are static, so every TileMap uses one buffer image. allocate creates it
   * only when absent.
   */
  private static Image buffer;
  private static Graphics bufferGraphics;
  private static DirectGraphics directBuffer;
  private int bufferWidth;
  private int bufferHeight;
  private int cachedLeft;
  private int cachedTop;
  private int cachedRight;
  private int cachedBottom;

  private TileMap(int width, int height)
  {
    viewWidth = width;
    viewHeight = height;
  }

  /**
   * The buffer is sized to the view plus two tiles less one, rounded down to whole tiles. With
   * view 176 and tile 16, (176 + 31) / 16 = 12 tiles, giving 192 pixels.
   */
  public void allocate()
  {
    if (buffered)
    {
      dirty = true;
      bufferWidth = ((viewWidth + (tileWidth << 1) - 1) / tileWidth * tileWidth);
      bufferHeight = ((viewHeight + (tileHeight << 1) - 1) / tileHeight * tileHeight);

      if (buffer == null)
      {
        buffer = Image.createImage(bufferWidth, bufferHeight);
        if (bufferGraphics == null) {
          bufferGraphics = buffer.getGraphics();
        }
        if (directBuffer == null) {
          directBuffer = DirectUtils.getDirectGraphics(bufferGraphics);
        }
      }
    }

    // Layer images are loaded whether or not buffering is on.
    for (int i = 0; i < layerCount; i++)
      layers[i].loadImage();
  }

  /**
   * Dropping the shared buffer fields means the next allocate creates a new buffer.
   */
  public void release()
  {
    bufferGraphics = null;
    directBuffer = null;
    buffer = null;
    for (int i = 0; i < layerCount; i++)
      layers[i].unloadImage();
  }

  public void advance()
  {
    for (int i = 0; i < layerCount; i++) {
      layers[i].animate();
    }
    frameCount += 1;
  }

  /**
   * Moves of up to one tile keep the cached window, so only the exposed strip is drawn. With
   * tileWidth 16, a move of 16 stays incremental and a move of 17 sets dirty.
   */
  public void setScroll(int targetX, int targetY)
  {
    if (Math.abs(targetX - scrollX) > tileWidth)
    {
      dirty = true;
    }

    if (Math.abs(targetY - scrollY) > tileHeight)
    {
      dirty = true;
    }

    scrollX = targetX;
    scrollY = targetY;
  }

  /**
   * The layer range is inclusive and may be given in either order. It is clamped to the last
   * layer, and a start past the end draws nothing.
   */
  public void paintLayers(Graphics graphics, int startLayer, int endLayer)
  {
    if (endLayer < startLayer)
    {
      int i = startLayer;
      startLayer = endLayer;
      endLayer = i;
    }

    if (startLayer >= layerCount) {
      return;
    }

    if (endLayer >= layerCount) {
      endLayer = layerCount - 1;
    }
    for (int i = startLayer; i <= endLayer; i++)
      layers[i].draw(graphics, scrollX, scrollY);
  }

  public void paintLayersBuffered(Graphics graphics, int startLayer, int endLayer)
  {
    if (endLayer < startLayer)
    {
      int i = startLayer;
      startLayer = endLayer;
      endLayer = i;
    }

    if (startLayer >= layerCount) {
      return;
    }
    // Without the buffered flag, allocate never made the ring, so nothing is drawn.
    if (!buffered) {
      return;
    }
    if (endLayer >= layerCount) {
      endLayer = layerCount - 1;
    }
    paintWindow(graphics, startLayer, endLayer, scrollX, scrollY);
  }

  /**
   * Visible tiles are found in whole tiles. With x 40, tile 16 and view 176, columns 2 through 13
   * are visible.
   */
  private void paintWindow(Graphics graphics, int startLayer, int endLayer, int x, int y)
  {
    int left = x / tileWidth;
    int top = y / tileHeight;
    int right = (x + viewWidth) / tileWidth;
    int bottom = (y + viewHeight) / tileHeight;

    if (dirty)
    {
      dirty = false;
      drawTiles(startLayer, endLayer, left, top, right, bottom);
      cachedLeft = left;
      cachedTop = top;
      cachedRight = right;
      cachedBottom = bottom;
    }
    else
    {
      int from;
      int to;
      // One strip is drawn per axis: on a move forward, the columns after the old right edge; on a
      // move back, the columns before the old left edge. setScroll marks larger jumps dirty, which
      // keeps this strip narrow.
      if ((cachedLeft != left) || (cachedRight != right))
      {
        if ((cachedLeft < left) || (cachedRight < right))
        {
          from = cachedRight + 1;
          to = right;
        }
        else
        {
          from = left;
          to = cachedLeft - 1;
        }

        drawTiles(startLayer, endLayer, from, top, to, bottom);
        cachedLeft = left;
        cachedRight = right;
      }

      if ((cachedTop != top) || (cachedBottom != bottom))
      {
        if ((cachedTop < top) || (cachedBottom < bottom))
        {
          from = cachedBottom + 1;
          to = bottom;
        }
        else
        {
          from = top;
          to = cachedTop - 1;
        }

        // The row strip spans the new column range.
        drawTiles(startLayer, endLayer, left, from, right, to);
        cachedTop = top;
        cachedBottom = bottom;
      }
    }

    // Positions wrap modulo the buffer size. When the end of the view wraps before its start, the
    // copy is split. With buffer 192, x 100 and view 176, srcX is 100 and endX is 84, so 92
    // columns come from 100 onward and 84 more from 0.
    int srcX = x % bufferWidth;
    int srcY = y % bufferHeight;
    int endX = (x + viewWidth) % bufferWidth;
    int endY = (y + viewHeight) % bufferHeight;

    graphics.setClip(0, 0, viewWidth, viewHeight);
    graphics.clipRect(0, 0, viewWidth, viewHeight);

    if (endX > srcX)
    {
      if (endY > srcY)
      {
        blitRegion(graphics, srcX, srcY, viewWidth, viewHeight, 0, 0);
      }
      else
      {
        // When only rows wrap, the lower part of the ring fills the top of the view and the rows
        // from 0 fill the rest.
        blitRegion(graphics, srcX, srcY, viewWidth, viewHeight - endY, 0, 0);

        blitRegion(graphics, srcX, 0, viewWidth, endY, 0, viewHeight - endY);
      }
    }
    else if (endY > srcY)
    {
      blitRegion(graphics, srcX, srcY, viewWidth - endX, viewHeight, 0, 0);

      blitRegion(graphics, 0, srcY, endX, viewHeight, viewWidth - endX, 0);
    }
    else
    {
      // When both axes wrap, four pieces are copied, one for each corner of the ring.
      blitRegion(graphics, srcX, srcY, viewWidth - endX, viewHeight - endY, 0, 0);

      blitRegion(graphics, srcX, 0, viewWidth - endX, endY, 0, viewHeight - endY);

      blitRegion(graphics, 0, srcY, endX, viewHeight - endY, viewWidth - endX, 0);

      blitRegion(graphics, 0, 0, endX, endY, viewWidth - endX, viewHeight - endY);
    }
  }

  /**
   * Drawing the whole buffer at (dstX - x, dstY - y) puts buffer pixel (x, y) at target position
   * (dstX, dstY).
   */
  private void blitRegion(Graphics graphics, int x, int y, int width, int height, int dstX, int dstY)
  {
    bufferGraphics.setClip(dstX, dstY, width, height);
    bufferGraphics.clipRect(dstX, dstY, width, height);
    graphics.drawImage(buffer, dstX - x, dstY - y, 0);
  }

  /**
   * Only layers of type 2 are drawn into the buffer. Cells past the map's columns or rows are
   * skipped, and cell -1 leaves its buffer spot untouched.
   */
  private void drawTiles(int startLayer, int endLayer, int column0, int row0, int column1, int row1)
  {
    int startX = column0 * tileWidth % bufferWidth;

    for (int i = startLayer; i <= endLayer; i++)
    {
      if (layers[i].type != 2) {
        continue;
      }
      for (int row = row0; row <= row1; row++)
      {
        if (row >= rows) {
          continue;
        }
        int bufX = startX;
        int bufY = row * tileHeight % bufferHeight;
        if (bufY >= bufferHeight) {
          bufY -= bufferHeight;
        }
        for (int col = column0; col <= column1; col++)
        {
          if (col >= columns) {
            continue;
          }
          short tileValue = layers[i].cells[(row * columns + col)];

          if (tileValue != -1)
          {
            // Cell bit 0x4000 flips horizontally and 0x2000 flips vertically. The low 12 bits
            // index the layer's tileset row by row: in a 128-pixel-wide tileset with 16-pixel
            // tiles, index 10 starts at (32, 16).
            boolean flipX = (tileValue & 0x4000) != 0;
            boolean flipY = (tileValue & 0x2000) != 0;
            int flags = GameCanvas.transformFlags(flipX, flipY);

            short index = (short)(tileValue & 0xFFF);
            int cols = layers[i].image.getWidth() / tileWidth;

            int srcX = index % cols * tileWidth;
            int srcY = index / cols * tileHeight;

            // A flipped draw mirrors the whole tileset, so the source column is mirrored too: 128
            // - 32 - 16 = 80.
            if (((flags & DirectGraphics.FLIP_HORIZONTAL) != 0) || (flags == DirectGraphics.ROTATE_180))
            {
              srcX = layers[i].image.getWidth() - srcX - tileWidth;
            }

            if (((flags & DirectGraphics.FLIP_VERTICAL) != 0) || (flags == DirectGraphics.ROTATE_180)) {
              srcY = layers[i].image.getHeight() - srcY - tileHeight;
            }

            // The clip to one cell lets the whole tileset be drawn while only the chosen tile
            // shows.
            bufferGraphics.setClip(bufX, bufY, tileWidth, tileHeight);
            bufferGraphics.clipRect(bufX, bufY, tileWidth, tileHeight);

            if (flags == 0) {
              bufferGraphics.drawImage(layers[i].image, bufX - srcX, bufY - srcY, Graphics.TOP | Graphics.LEFT);
            }
            else {
              directBuffer.drawImage(layers[i].image, bufX - srcX, bufY - srcY, Graphics.TOP | Graphics.LEFT, flags);
            }
          }
          // Each step moves one cell to the right in the ring and wraps to 0 at the buffer's
          // width.
          bufX += tileWidth;
          if (bufX >= bufferWidth) {
            bufX -= bufferWidth;
          }
        }
      }
    }
  }

  /**
   * The resource begins with a count and a table of ints. Entry index starts offsets[index - 1]
   * bytes after the table, and entry 0 starts right after it. A layer of type 3 becomes the
   * overlay, and the last one read wins. An exception is logged and printed, and the map is
   * returned with whatever fields were read.
   */
  public static TileMap loadMap(int index, int width, int height)
  {
    TileMap tileMap = new TileMap(width, height);

    try
    {
      DataInputStream stream = null;
      try
      {
        GameUi.showLoading(71);
        stream = new DataInputStream("/data1.sys".getClass().getResourceAsStream("/data1.sys"));
        GameUi.showLoading(72);
        int count = stream.readUnsignedShort();
        GameUi.showLoading(73);
        int[] offsets = new int[count];

        for (int i = 0; i < count; i++)
          offsets[i] = stream.readInt();

        if (index > 0)
          stream.skip(offsets[(index - 1)]);

        tileMap.kind = stream.readByte();
        tileMap.flags = stream.readInt();
        tileMap.tileWidth = stream.readUnsignedByte();
        tileMap.tileHeight = stream.readUnsignedByte();
        tileMap.columns = stream.readUnsignedByte();
        tileMap.rows = stream.readUnsignedByte();
        tileMap.layerCount = stream.readShort();
        tileMap.layers = new MapLayer[tileMap.layerCount];

        for (int i = 0; i < tileMap.layerCount; i++) {
          tileMap.layers[i] = new MapLayer(tileMap);
          tileMap.layers[i].read(stream);
          if (tileMap.layers[i].type == 3) {
            tileMap.overlay = tileMap.layers[i];
          }

        }

        stream.close();stream = null;
        GameUi.showLoading(73);
      }
      catch (Exception e)
      {
        GameAudioUtil.logException(e);
        e.printStackTrace();
      }
      finally
      {
      }
    }
    finally
    {
    }

    return tileMap;
  }
}
