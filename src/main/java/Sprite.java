/*
 * Reads sprite definitions from binary resource data and draws one animation sequence by cutting
 * rectangles out of a single image. A sprite is built either by the constructor, which reads one
 * ".spr" resource, or by loadSprites, which fills chosen slots from one packed file through
 * readFrom. Both paths read the same three tables in the same order: frame rectangles, part
 * sequences, then tile index lists. The image is held apart from the tables: load and unload get
 * and release it through Game, and paint needs it loaded, because width and height come from it.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
  public int index;
  public int paletteIndex;
  public String imageName;
  public Image image;
  public short width;
  public short height;
  public boolean customPalette = false;
  public int customPaletteId;
  public byte[] paletteData;
  private short[] frameBounds;
  private short[][] sequences;
  public short[][] tileIndices;
  public byte[] anchorOffsets;

  public Sprite()
  {
  }

  /**
   * The path gains a leading "/" only when it lacks one, and ".png" is added to the stored base
   * name. With load false, width and height stay 0, so paint trims every part to nothing until the
   * image is loaded.
   */
  public Sprite(String text, int palette, boolean load, int tileSize)
  {
    DataInputStream stream = null;
    try
    {
      String path = (text.startsWith("/") ? "" : "/") + text + ".spr";
      stream =
        new DataInputStream(path.getClass().getResourceAsStream(path));
      String baseName = stream.readUTF();
      paletteIndex = palette;
      imageName = baseName + ".png";
      if (load)
      {
        image = Game.loadImage(imageName, paletteIndex, tileSize);
        width = (short) image.getWidth();
        height = (short) image.getHeight();
      }

      readFrameBounds(stream);
      readSequences(stream);
      readTileIndices(stream);
      // Once closed, the null reference tells the catch block there is nothing left to close.
      stream.close();stream = null;
    }
    catch (Throwable t)
    {
      if (stream != null) try { stream.close(); } catch (Throwable ignored) { }
      // rethrow lets checked exceptions such as IOException leave a constructor that declares
      // none.
      throw rethrow(t);
    }
  }

  /**
   * Entry i is kept when bit i of the mask is set; i is always below 64, so only bitmask[0] is
   * read. For example, a mask of 5 (binary 101) fills slots 0 and 2 and leaves the others null.
   */
  public static Sprite[] loadSprites(long[] bitmask)
    throws IOException
  {
    Sprite[] sprites = new Sprite[64];

    DataInputStream stream = null;
    try {
      stream = new DataInputStream("/data3.sys".getClass().getResourceAsStream("/data3.sys"));
      // Two leading bytes are skipped before the first entry.
      stream.skip(2L);
      // every entry is preceded by its size; entries not selected by the mask are skipped
      for (int i = 0; i < 64; i++)
      {
        long mask = bitmask[(i / 64)];
        int bit = i % 64;
        // Each entry's size is read even when the entry is kept, so that the skip in the else
        // branch lands on the next entry.
        short size = stream.readShort();
        if ((1L << bit & mask) != 0L)
        {
          sprites[i] = new Sprite();
          sprites[i].index = i;
          sprites[i].readFrom(stream);
        }
        else {
          stream.skip(size);
        }
      }
      stream.close(); stream = null;
    }
    finally {
      if (stream != null) stream.close();
    }
    return sprites;
  }

  /**
   * Each frame takes four shorts (x, y, width, height) in the image; paint reads them in that
   * order. Each value is stored as an int and cut to a short.
   */
  public void readFrameBounds(DataInputStream stream)
  {
    try
    {
      int count = stream.readInt();
      frameBounds = new short[count * 4];

      for (int j = 0; j < count; j++)
      {
        frameBounds[(j * 4 + 0)] = (short)stream.readInt();
        frameBounds[(j * 4 + 1)] = (short)stream.readInt();
        frameBounds[(j * 4 + 2)] = (short)stream.readInt();
        frameBounds[(j * 4 + 3)] = (short)stream.readInt();
      }
    }
    catch (Throwable t)
    {
      throw rethrow(t);
    }
  }

  /**
   * Each sequence skips two bytes, then holds four values per part: frame index, flip flags, x
   * offset and y offset. Values above 32767 become negative as shorts. paint masks the first two
   * back with 0xFFFF but uses the offsets signed, so offsets may be negative.
   */
  public void readSequences(DataInputStream stream)
  {
    try
    {
      int count = stream.readUnsignedByte();
      sequences = new short[count][];

      for (int j = 0; j < count; j++)
      {
        stream.skipBytes(2);

        int partCount = stream.readUnsignedByte();
        sequences[j] = new short[partCount * 4];

        for (int m = 0; m < partCount * 4; m++) {
          sequences[j][m] = ((short)stream.readUnsignedShort());
        }

      }

    }
    catch (Throwable t)
    {
      throw rethrow(t);
    }
  }

  public void readTileIndices(DataInputStream stream)
  {
    try
    {
      int count = stream.readUnsignedByte();
      tileIndices = new short[count][];
      anchorOffsets = new byte[count * 2];

      for (int j = 0; j < count; j++)
      {
        stream.skipBytes(1);
        int tileCount = stream.readUnsignedByte();
        tileIndices[j] = new short[tileCount];

        for (int m = 0; m < tileCount; m++)
        {
          int low = stream.readUnsignedByte();
          int high = stream.readUnsignedByte();
          // Indices are little-endian: low 0x34 and high 0x12 give 0x1234.
          tileIndices[j][m] = (short)((high << 8) + low);
        }

        // Only the high byte of each short is kept, signed: 0x0500 gives 5 and 0xFF00 gives -1.
        anchorOffsets[(j * 2)] = ((byte)(stream.readShort() >> 8));
        anchorOffsets[(j * 2 + 1)] = ((byte)(stream.readShort() >> 8));
      }

    }
    catch (Throwable t)
    {
      throw rethrow(t);
    }
  }

  /**
   * Here the image name is used exactly as read, with no ".png" added, and paletteIndex is not
   * read from the stream.
   */
  public void readFrom(DataInputStream stream)
    throws IOException
  {
    imageName = stream.readUTF();
    customPalette = stream.readBoolean();

    if (customPalette)
    {
      customPaletteId = stream.readShort();
      int paletteSize = stream.readShort();
      paletteData = new byte[paletteSize];
      stream.readFully(paletteData);
    }

    readFrameBounds(stream);
    readSequences(stream);
    readTileIndices(stream);
  }

  /**
   * The Game.loadImage overload is chosen by customPalette, and the size is then taken from the
   * loaded image.
   */
  public void load()
  {
    if (customPalette)
    {
      image = Game.loadImage(imageName, customPaletteId, paletteData);
    }
    else
    {
      image = Game.loadImage(imageName, paletteIndex);
    }

    width = (short)image.getWidth();
    height = (short)image.getHeight();
  }

  /**
   * Release uses the same name, palette and data as load, so Game is given the same key the image
   * was loaded with.
   */
  public void unload(int hint)
  {
    if (customPalette)
    {
      Game.releaseImage(imageName, customPaletteId, paletteData, hint);
    }
    else
    {
      Game.releaseImage(imageName, paletteIndex, hint);
    }

    image = null;
  }

  /**
   * Afterwards the tables are gone as well, so the sprite cannot be painted or loaded again.
   */
  public void dispose(int hint)
  {
    unload(hint);
    imageName = null;
    frameBounds = null;

    if (sequences != null)
    {
      for (int i = 0; i < sequences.length; i++) {
        sequences[i] = null;
      }
      sequences = null;
    }

    if (tileIndices != null)
    {
      for (int i = 0; i < tileIndices.length; i++) {
        tileIndices[i] = null;
      }
      tileIndices = null;
    }

    anchorOffsets = null;
  }

  /**
   * (x, y) is the anchor. Each part is offset from it, clipped to its frame rectangle, and drawn
   * as the whole image shifted so that only that rectangle shows.
   */
  public void paint(Graphics graphics, int x, int y, boolean mirrorX, boolean mirrorY, int sequenceIndex)
  {
    short[] parts = sequences[sequenceIndex];

    for (int i = 0; i < parts.length; i += 4)
    {
      int boundsIndex = (parts[i] & 0xFFFF) << 2;
      int partFlags = parts[(i + 1)] & 0xFFFF;
      short tx = frameBounds[(boundsIndex + 0)];
      short ty = frameBounds[(boundsIndex + 1)];
      short tw = frameBounds[(boundsIndex + 2)];
      short th = frameBounds[(boundsIndex + 3)];

      // A frame lying past the image edge is trimmed. With image width 64, tx 60 and tw 20, tw
      // becomes 4.
      if (tx + tw > width) {
        tw = (short)(width - tx);
      }
      if (ty + th > height) {
        th = (short)(height - ty);
      }
      if ((tw <= 0) || (th <= 0)) {
        continue;
      }
      // The part's own flip bit is XORed with the whole-sprite mirror, so a mirrored sprite draws
      // a part flagged with bit 1 unflipped.
      boolean flipX = mirrorX ^ (partFlags & 1) != 0;
      boolean flipY = mirrorY ^ (partFlags & 0x2) != 0;
      int drawX = x;
      int drawY = y;

      if (mirrorX) drawX -= parts[(i + 2)];
      else {
        drawX += parts[(i + 2)];
      }
      if (mirrorY) drawY -= parts[(i + 3)];
      else {
        drawY += parts[(i + 3)];
      }
      // A flipped part extends back from its offset point, so it is moved by its own size.
      if (flipX) drawX -= tw;
      if (flipY) drawY -= th;

      int transform = GameCanvas.transformFlags(flipX, flipY);
      // Parts lying wholly outside the 176-pixel horizontal range are skipped.
      if ((drawX + tw < 0) || (drawX >= 176)) {
        continue;
      }
      int clipX = drawX;
      int clipY = drawY;
      int clipW = tw;
      int clipH = th;
      // The clip top is raised to GameCanvas.clipTop, so nothing is drawn above that row.
      if (clipY < GameCanvas.clipTop)
      {
        clipH += clipY - GameCanvas.clipTop;
        clipY = GameCanvas.clipTop;
      }
      if (clipY + clipH > GameCanvas.clipBottom)
      {
        clipH = GameCanvas.clipBottom - clipY;
      }
      if (clipX < 0)
      {
        clipW += clipX;
        clipX = 0;
      }
      if (clipX + clipW > 176)
      {
        clipW = 176 - clipX;
      }

      graphics.setClip(clipX, clipY, clipW, clipH);
      graphics.clipRect(clipX, clipY, clipW, clipH);

      // A transformed draw flips the whole image, which moves the frame. With width 64, tx 10 and
      // tw 20, the frame starts at 34 in the flipped image.
      int imgX = drawX - (flipX ? width - tx - tw : tx);
      int imgY = drawY - (flipY ? height - ty - th : ty);

      if (transform == 0) {
        graphics.drawImage(image, imgX, imgY, Graphics.TOP | Graphics.LEFT);
      }
      else
      {
        Game.canvas.getDirectGraphics().drawImage(image, imgX, imgY, Graphics.TOP | Graphics.LEFT, transform);
      }
    }

    // The clip is reset to the full 176 by 208 area, so later drawing is not limited to the last
    // part.
    graphics.setClip(0, 0, 176, 208);
    graphics.clipRect(0, 0, 176, 208);
  }

  // passes checked exceptions through methods that do not declare them
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
