import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameUi {
	
	// ---------------------------------------------------------------------
	// Colours
	// ---------------------------------------------------------------------
	
	public static int textColor      = 0x295f84;
	public static int highlightColor = 0xf4fbee;
	public static int lineColor      = 0xf4fbee;
	public static int white          = 0xffffff;
	
	
	// ---------------------------------------------------------------------
	// Space left while laying out marked-up text
	// ---------------------------------------------------------------------
	
	public static int remainWidth  = 0;
	public static int remainHeight = 0;
	
	
	// ---------------------------------------------------------------------
	// Dialog text timing
	// ---------------------------------------------------------------------
	
	public static int waitTime = 10000;
	public static GameCanvas canvas = Game.canvas;
	
	
	// ---------------------------------------------------------------------
	// Frame / panel colour tables
	// ---------------------------------------------------------------------
	
	private static int[] frameColors  = {0x1f3d45, 0x52929f, 0x7dbac7, 0x336d79};
	private static int   fillColor    = 0x52929f;
	public  static int[] panelColors  = {0x142330, 0x7dbac7, 0x1f3d45, 0x3d7985};
	public  static int   panelFillColor = 0x52929f;
	// Glyph width and height of each digit font
	public  static final byte[][] portraitSizes = {
	{7, 10}, {5, 8}, {5, 8}, {12, 16}, {13, 19}
	};
	private static final String[] framePaths = {"/u_14.png", "/u_15.png", "/u_16.png"};
	
	
	// ---------------------------------------------------------------------
	// Loading spinner
	// ---------------------------------------------------------------------
	
	private static Sprite2 loadingPanel;
	
	
	// ---------------------------------------------------------------------
	// Shared layout origin
	// ---------------------------------------------------------------------
	
	private static int originX = 0;
	private static int originY = 0;
	
	
	// ---------------------------------------------------------------------
	// Computed layout geometry
	// ---------------------------------------------------------------------
	
	private static int contentX;
	private static int contentY;
	private static int contentWidth;
	private static int detailY;
	private static int listY;
	private static byte[] tabOrder;
	
	
	// ---------------------------------------------------------------------
	// Main menu and party list state
	// ---------------------------------------------------------------------
	
	private static final String[] mainMenuItems = StringTable.menuItems;
	private static byte[] menuOrder    = {0, 1, 5, 4, 6, 7, 2, 3};
	private static Hero[] heroes = null;
	
	private static final String[] optionItems = StringTable.optionItems;
	public static int currentTab  = 0;
	private static int heroIndex  = 0;
	private static int columns    = 2;
	private static int rowHeight  = 18;
	private static int margin     = 5;
	private static int panelGap   = 128 - rowHeight - 4 - 13;
	private static int selectedRow;
	private static int scrollRow;
	
	
	// ---------------------------------------------------------------------
	// Battle-UI state
	// ---------------------------------------------------------------------
	
	private static final String[] shopItems  = StringTable.equipActions;
	private static final String[] equipItems = StringTable.itemActions;
	
	private static Sprite2 battlePanel;
	private static Hero[]  battleHeroes    = new Hero[0];
	private static Image   battleBackground;
	private static Image   battleOverlay;
	private static Image   battleEffect;
	public  static int     stageIndex       = 1;
	
	
	// ---------------------------------------------------------------------
	// Message / background effect state
	// ---------------------------------------------------------------------
	
	private static int backgroundOffset = 0;
	public  static int stageStateCounter = 0;
	private static String pendingMessage;
	private static final int[] shakeOffsets = {15, 0, -9, 0, 6, 0, -3};
	private static int shakeRate        = 3;
	
	public static int[] starX     = new int[120];
	public static int[] starY     = new int[120];
	public static int[] starLayer = new int[120];
	public static int[] starSpeed = new int[120];
	public static byte[] starBright = new byte[120];
	public static int twinkleDir;
	public static int twinkleTimer;
	public static boolean starsReady = false;
	public static boolean flagA     = false;
	public static boolean starsMoving   = true;
	public static int scrollSpeed   = 1;
	public static int scrollPos     = 0;
	public static int pauseFrames   = 20;
	
	private static boolean blankScreen     = false;
	private static int shakeTick           = 0;
	private static boolean shakeVertical   = false;
	private static boolean shakeHorizontal = false;
	private static int flashTicks          = 0;
	private static int flashColor          = 0;
	
	
	// ---------------------------------------------------------------------
	// Unused layout values
	// ---------------------------------------------------------------------
	
	private static short lootWeight    = 50;
	private static short lootBonus     = 0;
	private static short lootPenalty   = 0;
	private static short panelTop      = 176;
	private static short panelBottom   = 208;
	
	private static final byte[][] tileLayout = {
	{0, 0, 15, 13}, {0, 13, 15, 14}, {0, 26, 17, 9},
	{15, 0, 12, 10}, {15, 10, 13, 8}, {17, 18, 11, 8}
	};
	
	
	// ---------------------------------------------------------------------
	// Settings toggles
	// ---------------------------------------------------------------------
	
	public static boolean soundOn = true;
	
	
	
	// =====================================================================
	// String helpers
	// =====================================================================
	
	/**
	 * Measure the pixel width of text after stripping markup.
	 */
	public static int measureText(Graphics graphics, String text, int gap) {
		// Returns 0 for a null string; an empty string also gives 0 because the loop never runs.
		if (text == null)
			return 0;
		int total = 0;
		int lineH = graphics.getFont().getHeight() + 2;
		int width = 0;
		for (int i = 0; i < text.length(); ++i) {
			int charWidth = graphics.getFont().charWidth(text.charAt(i));
			// parseColorTag with kind 0 also resets the shared remainWidth when it meets a '|', so
			// measuring text changes the layout state.
			int skip = parseColorTag(text, 0, charWidth, lineH, i);
			if (skip != 0)
				i += skip - 1;
			else
				width += charWidth + gap;
		}
		// '|' breaks are skipped, not split, so multi-line text measures as one run. Each drawn
		// glyph adds its width plus gap, including after the last glyph.
		return width;
	}
	
	/**
	 * Parse a line-break or colour marker starting at `pos`; returns chars to skip.
	 */
	private static int parseColorTag(String text, int kind, int charW, int lineH, int pos) {
		int skip = 0;
		char ch = text.charAt(pos);
		// A '|' is a one-character line break. A '#' must be followed by exactly six hex digits
		// and consumes 7 characters. For example "#ff0000A" sets lineColor to 0xff0000 and 'A' is
		// the next glyph drawn. Fewer than six characters after '#' make substring throw
		// StringIndexOutOfBoundsException.
		if (ch == '|') {
			// Setting the remaining space to one pixel less than a cell forces the next glyph to
			// wrap. Kind 0 wraps to a new row; any other kind wraps to a new column.
			if (kind == 0)
				remainWidth = charW - 1;
			else
				remainHeight = lineH - 1;
			skip = 1;
		} else if (ch == '#') {
			// lineColor stays set after this call, so the colour carries into later text until
			// another '#' tag appears.
			lineColor = Integer.parseInt(text.substring(pos + 1, pos + 7), 16);
			skip = 7;
		}
		return skip;
	}
	
	/**
	 * Encode a numeric string for rendering with the digit font.
	 * Returns an array of frame indices per character.
	 */
	public static byte[] encodeDigits(String text) {
		// Produces one frame index per character, so the result has the same length as the text.
		byte[] codes = new byte[text.length()];
		for (int i = 0; i < codes.length; ++i) {
			char ch = text.charAt(i);
			switch (ch) {
				case ' ': codes[i] = 0;  break;
				case '+': codes[i] = 10; break;
				case '-': codes[i] = 11; break;
				case '/': codes[i] = 12; break;
				// Code 13 is the one wide glyph; drawNumberRow reads it from x 90 with a width of
				// 22 instead of a digit cell.
				case '\u95ea': codes[i] = 13; break;
				// '0'..'9' map to frames 0..9, so a space and '0' share frame 0. Any other
				// character gives an index outside the digit strip.
				default:  codes[i] = (byte)(ch - 48); break;
			}
		}
		return codes;
	}
	
	
	
	// =====================================================================
	// Frame elements
	// =====================================================================
	
	/**
	 * Draw the full-screen outer frame, optionally with the soft-key buttons.
	 */
	private static void drawMainFrame(Graphics graphics, boolean border, boolean fill) {
		int x = 0;
		int y = 0;
		int w = 176;
		int h = 208;
		if (fill && w > 176) {
			w = 176;
			h = 208;
			x = originX;
			y = originY;
		}
		drawFrame(graphics, x, y, w, h, true, frameColors, fillColor);
		if (border)
			drawDialogFrame(graphics, x + 4, y + 4, w - 8, h - 8, true, true);
	}
	
	/**
	 * Draw a rectangular frame with optional corner images and fill colour.
	 */
	public static void drawFrame(Graphics graphics, int x, int y, int w, int h, boolean corners, int[] colors, int fill) {
		int length = colors.length;
		for (int i = 0; i < length; ++i) {
			graphics.setColor(colors[i]);
			// Each colour is one ring, inset one pixel further. Four colours make a 4-pixel
			// border, and the fill starts inside it at offset length.
			graphics.drawRect(x + i, y + i, w - i * 2 - 1, h - i * 2 - 1);
		}
		// A fill of 0 (black) or a negative value means no fill.
		if (fill > 0) {
			graphics.setColor(fill);
			graphics.fillRect(x + length, y + length, w - length * 2 + 0, h - length * 2 + 0);
		}
		if (!corners)
			return;
		// The single corner image is mirrored to cover all four corners.
		Image image = Game.loadImage("/u_1.png");
		int width = image.getWidth();
		int height = image.getHeight();
		canvas.drawImageRegion(image, 0, 0, width, height, GameCanvas.transformFlags(false, false), x, y, 0);
		canvas.drawImageRegion(image, 0, 0, width, height, GameCanvas.transformFlags(true, false), x + w - width, y, 0);
		canvas.drawImageRegion(image, 0, 0, width, height, GameCanvas.transformFlags(false, true), x, y + h - height, 0);
		canvas.drawImageRegion(image, 0, 0, width, height, GameCanvas.transformFlags(true, true), x + w - width, y + h - height, 0);
	}
	
	/**
	 * Draw a filled bar with tiled edge strips and mirrored end caps; y is its bottom edge.
	 */
	private static void drawTitleBar(Graphics graphics, int x, int y, int w, int color) {
		Image image = Game.loadImage("/u_5.png");
		Image image1 = Game.loadImage("/u_6.png");
		Image image2 = Game.loadImage("/u_62.png");
		int width = image.getWidth();
		int height = image.getHeight();
		int width1 = image1.getWidth();
		int height1 = image1.getHeight();
		int inset = 1;
		// y is the bottom edge, so the bar occupies y - height .. y.
		int top = y - height;
		// Edge tiles are clipped to w - width so the last partial tile does not run under the
		// right end cap.
		int count = w / width1;
		graphics.setColor(color);
		// The fill is inset by half a cap width on each side and by one strip height top and
		// bottom, so the strips and caps cover its edges.
		graphics.fillRect(x + width / 2 - inset, top + height1, w - 2 * width / 2 + 2 * inset, height - 2 * height1);
		for (int i = 0; i < count; ++i) {
			GameCanvas.saveAndClip(graphics, x, top, w - width, height1);
			graphics.drawImage(image1, x + i * width1 + width, top, 0);
			GameCanvas.restoreClip(graphics);
			GameCanvas.saveAndClip(graphics, x, top + height - height1, w - width, height1);
			graphics.drawImage(image2, x + i * width1 + width, top + height - height1, 0);
			GameCanvas.restoreClip(graphics);
		}
		graphics.drawImage(image, x, top, 0);
		// The right cap is the left cap image mirrored horizontally.
		canvas.drawImageRegion(image, 0, 0, width, height, GameCanvas.transformFlags(true, false), x + w - width, top, 0);
	}
	
	/**
	 * Draw the two corner decorations on the top edge of an overlay.
	 */
	private static void drawCornerBar(Graphics graphics, int x, int y, int w) {
		Image image = Game.loadImage("/u_4.png");
		int width = image.getWidth();
		int height = image.getHeight();
		graphics.drawImage(image, x, y, 0);
		canvas.drawImageRegion(image, 0, 0, width, height, GameCanvas.transformFlags(true, false), x + w - width, y, 0);
	}
	
	/**
	 * Draw a frame filled with a tiled floor image and corner images.
	 */
	public static void drawFrameWithCorners(Graphics graphics, int x, int y, int w, int h, boolean corners, int[] colors, int fill) {
		int length = colors.length;
		for (int i = 0; i < length; ++i) {
			graphics.setColor(colors[i]);
			graphics.drawRect(x + i, y + i, w - i * 2 - 1, h - i * 2 - 1);
		}
		if (fill > 0) {
			graphics.setColor(fill);
			graphics.fillRect(x + length, y + length, w - length * 2 + 0, h - length * 2 + 0);
		}
		Image image = Game.loadImage("/u_29.png");
		int width = image.getWidth();
		int height = image.getHeight();
		Image image1 = Game.loadImage("/u_35.png");
		int width1 = image1.getWidth();
		int height1 = image1.getHeight();
		// One extra row and column of floor tiles make sure the remainder is covered; the clip
		// trims the overflow.
		int rows = h / height1 + 1;
		int cols = w / width1 + 1;
		GameCanvas.saveAndClip(graphics, x + length, y + length, w - 2 * length, h - 2 * length);
		for (int r = 0; r < rows; ++r) {
			for (int c = 0; c < cols; ++c)
				graphics.drawImage(image1, x + width1 * c + length, y + height1 * r + length, 0);
		}
		GameCanvas.restoreClip(graphics);
		// With corners set all four corners are drawn; otherwise only the top two.
		if (corners) {
			canvas.drawImageRegion(image, 0, 0, width, height, GameCanvas.transformFlags(false, true), x, y + h - height, 0);
			canvas.drawImageRegion(image, 0, 0, width, height, GameCanvas.transformFlags(true, true), x + w - width, y + h - height, 0);
			canvas.drawImageRegion(image, 0, 0, width, height, GameCanvas.transformFlags(false, false), x, y, 0);
			canvas.drawImageRegion(image, 0, 0, width, height, GameCanvas.transformFlags(true, false), x + w - width, y, 0);
		} else {
			canvas.drawImageRegion(image, 0, 0, width, height, GameCanvas.transformFlags(false, false), x, y, 0);
			canvas.drawImageRegion(image, 0, 0, width, height, GameCanvas.transformFlags(true, false), x + w - width, y, 0);
		}
	}
	
	/**
	 * Draw a filled panel with tiled border strips and corner images.
	 */
	public static void drawTabFrame(Graphics graphics, int x, int y, int w, int h, int color) {
		Image image = Game.loadImage("/u_7.png");
		Image image1 = Game.loadImage("/u_8.png");
		Image image2 = Game.loadImage("/u_9.png");
		Image image3 = Game.loadImage("/u_10.png");
		Image image4 = Game.loadImage("/u_102.png");
		int i6 = 2;
		int i7 = 2;
		graphics.setColor(color);
		graphics.fillRect(x + i6, y + i7, w - 2 * i6, h - 2 * i7);
		// One extra tile covers the remainder, and the 3-pixel offset keeps tiles clear of the
		// corner images; each tile is clipped to w - 2.
		int count = w / image2.getWidth() + 1;
		int i9 = 3;
		for (int i = 0; i < count; ++i) {
			GameCanvas.saveAndClip(graphics, x, y, w - 2, image2.getHeight());
			graphics.drawImage(image2, x + i * image2.getWidth() + i9, y, 0);
			GameCanvas.restoreClip(graphics);
			GameCanvas.saveAndClip(graphics, x, y + h - image2.getHeight(), w - 2, image2.getHeight());
			graphics.drawImage(image2, x + i * image2.getWidth() + i9, y + h - image2.getHeight(), 0);
			GameCanvas.restoreClip(graphics);
		}
		int rowsL = h / image3.getHeight() + 1;
		int i11 = 3;
		for (int i = 0; i < rowsL; ++i) {
			GameCanvas.saveAndClip(graphics, x, y, image3.getWidth(), h);
			graphics.drawImage(image3, x, y + i * image3.getHeight() + i11, 0);
			GameCanvas.restoreClip(graphics);
			GameCanvas.saveAndClip(graphics, x + w - image3.getWidth(), y, image3.getWidth(), h);
			// The right edge uses a separate image (u_102) positioned with the left edge image's
			// width, so both strips must be the same width.
			graphics.drawImage(image4, x + w - image3.getWidth(), y + i * image3.getHeight() + i11, 0);
			GameCanvas.restoreClip(graphics);
		}
		// The corner image appears unflipped at top-left and flipped both ways at bottom-right.
		// image1 is flipped both ways at top-right and unflipped at bottom-left.
		graphics.drawImage(image, x, y, 0);
		int width = image1.getWidth();
		int height = image1.getHeight();
		canvas.drawImageRegion(image1, 0, 0, width, height, GameCanvas.transformFlags(true, true), x + w - image1.getWidth(), y, 0);
		graphics.drawImage(image1, x, y + h - image1.getHeight(), 0);
		int width1 = image.getWidth();
		int height1 = image.getHeight();
		canvas.drawImageRegion(image, 0, 0, width1, height1, GameCanvas.transformFlags(true, true), x + w - image.getWidth(), y + h - image.getHeight(), 0);
	}
	
	/**
	 * Draw the left and/or right soft-key buttons along the bottom edge of a rect.
	 */
	public static void drawDialogFrame(Graphics graphics, int x, int y, int w, int h, boolean left, boolean right) {
		final int i5 = 50;
		Image image = Game.loadImage("/u_17.png");
		int halfW = image.getWidth() / 2;
		int height = image.getHeight();
		// 50 x 23 is the soft-key button size. The icon sheet holds the left-key icon in its left
		// half and the right-key icon in its right half, each centred in the button.
		int i7 = x + (50 - halfW) / 2;
		int i8 = y + h - 2 * height + (23 - height) / 2;
		int i9 = (50 - halfW) / 2;
		if (left) {
			drawTitleBar(graphics, x, y + h, 50, 0x0e1d3b);
			canvas.drawImageRegion(image, 0, 0, halfW, height, GameCanvas.transformFlags(false, false), i7, i8, 0);
			// Touch ids 1 and 2 are the same ids that waitForInput and the menus read as confirm
			// and cancel.
			ButtonLayout.register(1, x, y + h - 23, 50, 23);
		}
		if (right) {
			drawTitleBar(graphics, x + w - 50, y + h, 50, 0x0e1d3b);
			canvas.drawImageRegion(image, halfW, 0, halfW, height, GameCanvas.transformFlags(false, false), x + w - 50 + i9, i8, 0);
			ButtonLayout.register(2, x + w - 50, y + h - 23, 50, 23);
		}
	}
	
	/**
	 * Draw soft-key icons at the bottom corners of a rect; -1 hides a side.
	 */
	public static void drawArrows(Graphics graphics, int x, int y, int w, int h, int left, int right) {
		// Insets the rect by 6 pixels on each side and 6 at the bottom before placing the icons.
		x += 6;
		w -= 12;
		h -= 6;
		Image image = Game.loadImage("/u_17.png");
		int halfW = image.getWidth() / 2;
		int height = image.getHeight();
		if (left != -1) {
			// left and right choose which half of the icon sheet to draw: 0 is the left half and 1
			// the right half.
			canvas.drawImageRegion(image, halfW * left, 0, halfW, height, 0, x, y + h - height, 0);
			ButtonLayout.register(1, x, y + h - height, halfW, height);
		}
		if (right != -1) {
			canvas.drawImageRegion(image, halfW * right, 0, halfW, height, 0, x + w - halfW, y + h - height, 0);
			ButtonLayout.register(2, x + w - halfW, y + h - height, halfW, height);
		}
	}
	
	/**
	 * Draw an icon + text label inside a framed rect.
	 */
	public static void drawIconLabel(Graphics graphics, Image image, String text, int x, int y, int w, int h, boolean center) {
		drawTabFrame(graphics, x, y, w, h, 0x0e1d3b);
		graphics.setColor(0xffffff);
		int iconW = 0;
		int iconH = 0;
		if (image != null) {
			iconW = image.getWidth() + 2;
			iconH = image.getHeight();
		}
		// The centred block width is the icon width plus 2 plus the text width.
		int textW = iconW + measureText(graphics, text, 1);
		// The text baseline uses a fixed 20-pixel line height, not the font height.
		int lineH = 20;
		int ix = x + (w - textW) / 2;
		int iy = y + (h - iconH) / 2;
		int ty = y + (h - lineH) / 2 + 1;
		if (image != null) {
			graphics.drawImage(image, ix, iy, 0);
			ix += iconW;
		}
		if (text == null)
			return;
		for (int i = 0; i < text.length(); ++i) {
			int charWidth = graphics.getFont().charWidth(text.charAt(i));
			int skip = parseColorTag(text, 0, charWidth, lineH, i);
			if (skip != 0)
				i += skip - 1;
			else {
				// lineColor is reapplied for every glyph so that a '#' tag met during the loop
				// takes effect at once.
				graphics.setColor(lineColor);
				graphics.drawChar(text.charAt(i), ix, ty, 0);
				ix += charWidth + 1;
			}
		}
	}
	
	/**
	 * Draw a sequence of digit-sprite glyphs at (x, y); align 1 = right, 2 = centre.
	 */
	public static void drawNumberRow(Graphics graphics, int font, int gap, byte[] codes, int x, int y, int align) {
		if (codes == null || codes.length == 0)
			return;
		// portraitSizes gives glyph width and height, indexed by font; font must be 0..2 because
		// framePaths has three entries.
		byte b1 = portraitSizes[font][0];
		byte b2 = portraitSizes[font][1];
		switch (align) {
			case 1:
				// The row is n * width + (n - 1) * gap wide. For example, font 1 (5 px), gap 0 and
				// "123" make 15 px, so right alignment moves x 15 left and the row ends at x.
				x -= (b1 + gap) * codes.length - gap;
				break;
			case 2:
				x -= ((b1 + gap) * codes.length - gap) / 2;
				break;
		}
		for (int i = 0; i < codes.length; ++i) {
			canvas.drawImageRegion(Game.loadImage(framePaths[font]),
				codes[i] == 13 ? 90 : codes[i] * b1, 0,
				codes[i] == 13 ? 22 : (int) b1, b2,
				0, x + i * b1 + gap * i, y, 0);
		}
	}
	
	/**
	 * Draw lines scrolling upward through a clipped box; returns true once
	 * the last line has scrolled out.
	 */
	public static boolean drawOptionMenu(Graphics graphics, int sel, String[] items, int x, int y, int w, int h, int bg, int fg) {
		boolean done = false;
		int rowH = 17;
		if (items == null)
			return done;
		// sel is a frame counter, and the cycle length is lines * 17 + h. scroll starts at -h, so
		// the first line enters from the bottom of the box. For example, 3 lines and h = 100 give
		// a cycle of 151, and the method returns true at top 150.
		int top = sel % ((items.length * rowH + h) / 1);
		int scroll = top * 1 - h;
		GameCanvas.saveAndClip(graphics, x, y, w, h);
		graphics.setColor(bg);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(fg);
		for (int i = 0; i < items.length; ++i) {
			// Only lines within 8 pixels of the box are drawn.
			if (i * rowH - scroll > -8 && i * rowH - scroll < h + 8)
				GameAudioUtil.drawOutlinedText(graphics, items[i], x, y - scroll + i * rowH, bg, fg, 20);
		}
		GameCanvas.restoreClip(graphics);
		// Returns true on the last frame of a cycle; the next call wraps back to the start because
		// of the modulo.
		if (top >= (items.length * rowH + h) / 1 - 1)
			done = true;
		return done;
	}
	
	
	
	// =====================================================================
	// Dialog / message controls
	// =====================================================================
	
	/**
	 * Step through the tutorial pages of one topic, each an image with scrolling text.
	 */
	public static void runTutorial(int index) {
		Graphics gfx = Game.mainGraphics;
		boolean done = false;
		String[][][] pages = StringTable.tutorialPages;
		String[] titles = pages[index][0];
		String[] bodies = pages[index][1];
		Image[] images = new Image[titles.length];
		for (int i = 0; i < images.length; ++i)
			images[i] = Game.loadImageStrict(titles[i]);
		int step = 0;
		int i4 = 10;
		int timer = 0;
		int i6 = 10;
		while (!done) {
			fillScreen(gfx, 0);
			// The text is re-wrapped every frame; 116 px is the wrap width.
			String[] lines = GameAudioUtil.wrapText(bodies[step], '|', 116);
			timer++;
			boolean ready = drawOptionMenu(
					gfx, timer, lines,
					30, images[step].getHeight() + i4 + i6,
					176,
					208 - (i4 + images[step].getHeight() + i6) - 12,
					0, 0x52929f);
			int i7 = (176 - images[step].getWidth()) / 2;
			Painter.draw(gfx, images[step], timer, i7, 10, 0);
			// Skip input is read only after 30 frames, so a press that opened the tutorial does
			// not skip it at once.
			if (timer > 30) {
				GameCanvas.restoreClip(gfx);
				drawSkipButton(gfx);
				GameCanvas.latchKeyEdges();
				// Fire or the right soft key leaves the whole tutorial, not just the current page.
				if (GameCanvas.isFirePressed())
					return;
				if (GameCanvas.isRightSoftPressed())
					return;
				GameCanvas.endFrame();
			}
			// Each page advances when its text has scrolled out; timer restarts so the next page
			// scrolls in from the bottom.
			if (ready) {
				timer = 0;
				step++;
				if (step >= images.length)
					done = true;
			}
			canvas.refresh();
			Game.flushFrame();
		}
	}
	
	/**
	 * Display the load screen with an animated spinner and a progress gauge.
	 */
	public static void showLoading(int index) {
		Graphics gfx = Game.mainGraphics;
		gfx.setColor(0);
		gfx.fillRect(0, 0, 176, 208);
		if (loadingPanel == null)
			loadingPanel = new Sprite2("loading", 0, true, 1);
		loadingPanel.x = 88;
		loadingPanel.y = 104;
		loadingPanel.paint(gfx, 0, 0);
		loadingPanel.animate();
		// index is the gauge value; drawCorner with true uses a range of 50.
		drawCorner(Game.mainGraphics, index, true);
		gfx.setColor(0xd1d1aa);
		canvas.drawText(gfx, StringTable.loadingTexts[Game.musicMode], 88, 41, 3);
		canvas.refresh();
		Game.sleep(50L);
	}
	
	/**
	 * Block until the player confirms (true) or cancels (false).
	 */
	private static boolean waitForInput(boolean fallback) {
		boolean result = false;
		boolean done = false;
		// Clearing input first stops a press still held from the previous screen from answering
		// this prompt.
		GameCanvas.resetInput();
		while (!done) {
			GameCanvas.latchKeyEdges();
			if (GameCanvas.isRightSoftPressed() || GameCanvas.isTapped(2)) {
				done = true;
				result = false;
			}
			// Confirm is tested after cancel, so if both arrive in the same frame the result is
			// true.
			if (GameCanvas.isFirePressed() || GameCanvas.isTapped(1)) {
				done = true;
				result = true;
			}
			GameCanvas.endFrame();
			Game.flushFrame();
		}
		return result;
	}
	
	/**
	 * Show a word-wrapped message box; returns true on left soft, false on right soft.
	 */
	public static boolean showMessage(Graphics graphics, String text, boolean center) {
		int i1 = 10;
		int i2 = 20;
		int i3 = 156;
		int i4 = 104;
		int i5 = 26;
		drawMainFrame(graphics, true, false);
		String[] lines = GameAudioUtil.wrapText(text, '|', 131);
		// Integer division: lines that do not fit a whole row are not counted.
		int perPage = i4 / GameCanvas.lineHeight;
		int scroll = 0;
		boolean done = false;
		boolean result = false;
		while (!done) {
			GameCanvas.latchKeyEdges();
			drawTabFrame(graphics, 14, 46, 148, i4, 0x0e1d3b);
			graphics.setColor(lineColor);
			// Short text is centred vertically in whole lines; longer text scrolls one line per up
			// or down tap.
			if (lines.length < perPage) {
				// For example, perPage 6 and 2 lines start the text (6 - 2) / 2 = 2 lines down.
				int y = 46 + (perPage - lines.length) / 2 * GameCanvas.lineHeight;
				for (int i = 0; i < lines.length; ++i) {
					if (center) {
						// A line ending in that marker is drawn red. The colour stays red for the
						// lines after it in the same frame.
						if (lines[i].endsWith("#0xff0000"))
							graphics.setColor(0xff0000);
						canvas.drawText(graphics, lines[i], 88, y + i * GameCanvas.lineHeight, 17);
					} else
						canvas.drawText(graphics, lines[i], 18, y + i * GameCanvas.lineHeight, 0);
				}
			} else {
				int y = 46;
				for (int i = 0; i < perPage; ++i) {
					if (center)
						canvas.drawText(graphics, lines[scroll + i], 88, y + i * GameCanvas.lineHeight, 17);
					else
						canvas.drawText(graphics, lines[scroll + i], 18, y + i * GameCanvas.lineHeight, 0);
				}
				// Key masks 1 and 16 are up and down, the same pair that taps 19 and 20 stand for
				// elsewhere in this file.
				if (scroll > 0 && GameCanvas.isKeyTapped(1))
					--scroll;
				if (scroll < lines.length - perPage && GameCanvas.isKeyTapped(16))
					++scroll;
			}
			if (GameCanvas.isLeftSoftPressed()) {
				result = true;
				done = true;
			} else if (GameCanvas.isRightSoftPressed()) {
				result = false;
				done = true;
			}
			GameCanvas.endFrame();
			canvas.refresh();
			Game.flushFrame();
		}
		return result;
	}
	
	/**
	 * Buy or sell an item with a quantity picker. Modes 0 and 1 sell, the
	 * others buy; modes 0, 2 and 4 deal in equipment, the others in items.
	 */
	private static boolean tradeItem(Graphics graphics, int mode, Item item) {
		Arena arena = Game.party;
		boolean selling = false;
		// Modes 0 and 1 sell; 2 to 5 buy. Modes 0, 2 and 4 trade equipment (kind 0); 1, 3 and 5
		// trade items (kind 1).
		if (mode == 0 || mode == 1)
			selling = true;
		int kind = 1;
		if (mode == 2 || mode == 0 || mode == 4)
			kind = 0;
		String title = (selling ? "\u51fa\u552e" : "\u8d2d\u4e70") + item.name;
		// The buy price is divided by Game.multiplier. For example, price 300 with multiplier 3
		// gives 100 each. Sell prices are not divided.
		int unitPrice = selling ? (int) item.sellPrice : item.price / Game.multiplier;
		int maxCount = arena.tradeLimit(item.typeId, kind, selling);
		// Only buying is refused when the limit is 0. A sale still opens the picker with whatever
		// limit tradeLimit returns.
		if (!selling && maxCount <= 0) {
			// Mode 5 passes popup mode 3 so that the battle scene is redrawn behind the popup.
			showTimedText(graphics, "\u5df2\u7ecf\u6700\u5927\u6570\u91cf", 10, mode == 5 ? 3 : 2);
			return false;
		}
		int count = 1;
		int gold = arena.money;
		// The digit strips are built once here and rebuilt only when count changes. gold is
		// captured before the loop, so its display does not follow purchases.
		byte[] priceCodes = encodeDigits(String.valueOf(unitPrice));
		byte[] countCodes = encodeDigits("" + count + "/" + maxCount);
		byte[] totalCodes = encodeDigits(String.valueOf(unitPrice * count));
		byte[] goldCodes = encodeDigits(String.valueOf(gold));
		boolean result = false;
		boolean done = false;
		while (!done) {
			GameCanvas.latchKeyEdges();
			if (GameCanvas.isKeyTapped(1) || GameCanvas.isTapped(19)) {
				// count stays within 1..maxCount.
				if (count > 1) {
					count--;
					countCodes = encodeDigits("" + count + '/' + maxCount);
					totalCodes = encodeDigits("" + unitPrice * count);
				}
			} else if (GameCanvas.isKeyTapped(16) || GameCanvas.isTapped(20)) {
				if (count < maxCount) {
					count++;
					countCodes = encodeDigits("" + count + '/' + maxCount);
					totalCodes = encodeDigits("" + unitPrice * count);
				}
			} else if (GameCanvas.isFirePressed() || GameCanvas.isTapped(23) || GameCanvas.isTapped(1)) {
				if (selling) {
					arena.money += unitPrice * count;
					if (kind == 0)
						arena.removeEquipment(item.typeId, count);
					else
						arena.removeItem(item.typeId, count);
				} else {
					// When gold is short, the player is offered unlock slot 1. Gold is checked
					// again afterwards because that unlock may have changed it.
					if (arena.money < unitPrice * count) {
						showTimedText(graphics, "\u91d1\u94b1\u4e0d\u8db3!", 10, mode == 5 ? 3 : 2);
						drawSaveMenu(graphics, 1);
						if (arena.money < unitPrice * count)
							return false;
					}
					// Goods are added before gold is deducted, and the total is unitPrice * count
					// in int arithmetic.
					if (kind == 0)
						arena.addEquipment(item.typeId, count);
					else
						arena.addItem((int) item.typeId, count);
					arena.money -= unitPrice * count;
					// The limit is recomputed after a purchase, although the loop ends in the same
					// frame.
					maxCount = arena.tradeLimit(item.typeId, kind, selling);
					showTimedText(graphics, "\u4ea4\u6613\u6210\u529f!", 10, mode == 5 ? 3 : 0);
				}
				result = true;
				done = true;
			} else if (GameCanvas.isRightSoftPressed() || GameCanvas.isTapped(24) || GameCanvas.isTapped(2)) {
				result = false;
				done = true;
			}
			GameCanvas.endFrame();
			// Drawing happens after input handling, so the frame that confirms or cancels exits
			// without a final redraw.
			for (int i = 0; i < 4; ++i)
				drawTabFrame(graphics, 29, 44 + 26 * i, 118, 26, 0x0e1d3b);
			graphics.setColor(highlightColor);
			canvas.drawText(graphics, title, 88, 56, 3);
			int rowY = 31;
			rowY += 10;
			int labelX = 30;
			int labelOffset = 1;
			// The first row shows "count/max" and the unit price, centred at x 63 and x 113. Rows
			// are 26 pixels apart, and the total and gold rows are right-aligned at x 118.
			drawNumberRow(graphics, 1, 0, countCodes, 63, rowY + 37, 2);
			drawNumberRow(graphics, 1, 0, priceCodes, 113, rowY + 37, 2);
			graphics.setColor(highlightColor);
			canvas.drawText(graphics, "\u603b\u4ef7:", 8 + labelX, rowY + 52 + 13 + labelOffset, 6);
			drawNumberRow(graphics, 1, 0, totalCodes, 118, rowY + 37 + 26, 1);
			graphics.setColor(highlightColor);
			canvas.drawText(graphics, "\u91d1\u94b1:", 8 + labelX, rowY + 78 + 13 + labelOffset, 6);
			drawNumberRow(graphics, 1, 0, goldCodes, 118, rowY + 37 + 52, 1);
			canvas.refresh();
			Game.flushFrame();
		}
		return result;
	}
	
	/**
	 * Draw a framed box with word-wrapped text.
	 */
	private static void drawMessageBox(Graphics graphics, String text, boolean center) {
		int i1 = 160;
		int i2 = 146;
		int i3 = 8;
		int i4 = 31;
		int i5 = 22;
		drawTabFrame(graphics, 12, 35, 152, 146, 0x0e1d3b);
		if (text != null) {
			graphics.setColor(0xffffff);
			String[] lines = GameAudioUtil.wrapText(text, '|', 135);
			for (int i = 0; i < lines.length; ++i) {
				if (center)
					canvas.drawText(graphics, lines[i], 88, 51 + i * 22, 3);
				else
					canvas.drawText(graphics, lines[i], 18, 51 + i * 22, 6);
			}
		}
	}
	
	/**
	 * Show a yes/no choice; return true if the player confirms.
	 */
	public static boolean showChoice(Graphics graphics, String text) {
		drawMessageBox(graphics, text, true);
		drawArrows(graphics, 10, 35, 156, 146, 0, 1);
		canvas.refresh();
		return waitForInput(false);
	}
	
	/**
	 * Show a prompt; if confirmed, run the license check for the given index.
	 */
	public static boolean confirmAndRun(String text, int index) {
		boolean result = false;
		if (showMessage(Game.mainGraphics, text + GameAudioUtil.getInfoText((byte) 2), false) && GameAudioUtil.checkLicense(index))
			result = true;
		return result;
	}
	
	
	
	// =====================================================================
	// Lists and menus
	// =====================================================================
	
	/**
	 * Show a scrollable list of text lines until the player confirms or cancels.
	 */
	public static void drawChoiceList(Graphics graphics, String title, String options, boolean center) {
		int i1 = 160;
		int i2 = 24;
		String[] lines = GameAudioUtil.wrapText(options, '|', 160);
		int done;
		if (lines.length <= 0)
			return;
		// done holds the number of visible rows, at most 4.
		done = Math.min(4, lines.length);
		int i3 = done * 24 + 40;
		int i4 = 8;
		// Subtraction binds tighter than >>, so this is (208 - height) / 2.
		int top = 208 - i3 >> 1;
		int first = 0;
		int sel = 1;
		boolean flag = false;
		while (!flag) {
			drawTabFrame(graphics, 8, top - 4, 160, i3 + 8, 0x0e1d3b);
			graphics.setColor(highlightColor);
			if (title != null && title.length() > 0)
				canvas.drawText(graphics, title, 88, top + 6, 17);
			for (int i = 0; i < done; ++i)
				canvas.drawText(graphics, lines[first + i], 88, top + 24 * i + 40, 3);
			int flags = 1;
			if (first > 0)
				flags |= 2;
			if (first + done < lines.length)
				flags |= 4;
			canvas.refresh();
			GameCanvas.latchKeyEdges();
			if (GameCanvas.isKeyTapped(1)
					|| GameCanvas.isTapped(19)) {
				// first is the top visible line. Up and down scroll the window; they do not move a
				// cursor.
				if (first > 0)
					--first;
			} else if (GameCanvas.isKeyTapped(16)
					|| GameCanvas.isTapped(20)) {
				if (first + done < lines.length)
					++first;
			} else if (GameCanvas.isFirePressed()
					|| GameCanvas.isRightSoftPressed()
					|| GameCanvas.isTapped(23)
					|| GameCanvas.isTapped(24))
				flag = true;
			GameCanvas.endFrame();
			Game.flushFrame();
		}
	}
	
	/**
	 * Show a vertical scrollable option menu; return the chosen index or -1.
	 */
	public static int runOptionsMenu(Graphics graphics, String title, String[] items, boolean center, boolean flag) {
		int i1 = 150;
		int i2 = 20;
		// The menu shows at most 4 rows. Its height is 20 per row plus 60 with a title or 18
		// without one.
		int done = Math.min(4, items.length);
		int i3 = done * 20 + (title != null && title.length() > 0 ? 60 : 18);
		int i4 = 13;
		int top = 208 - i3 >> 1;
		// Without a title the rows move up 25 pixels into the space the title would have used.
		int titleY = title != null && title.length() > 0 ? top : top - 25;
		int sel = 0;
		int first = 0;
		int i9 = 40;
		boolean flag2 = false;
		while (!flag2) {
			GameCanvas.latchKeyEdges();
			if (GameCanvas.isKeyTapped(1)
					|| GameCanvas.isTapped(19)) {
				// sel is decremented first; if it moves above the window, the window scrolls up
				// one row.
				if (sel > 0 && --sel < first)
					--first;
			} else if (GameCanvas.isKeyTapped(16)
					|| GameCanvas.isTapped(20)) {
				if (sel < items.length - 1) {
					++sel;
					// Moving below the last visible row scrolls the window down one row.
					if (sel >= first + done)
						++first;
				}
			} else if (GameCanvas.isFirePressed()
					|| GameCanvas.isTapped(1)
					|| GameCanvas.isTapped(23))
				flag2 = true;
			else if (center && (GameCanvas.isRightSoftPressed()
					|| GameCanvas.isTapped(2)
					|| GameCanvas.isTapped(24)))
				return -1;
			drawTabFrame(graphics, 13, top, 150, i3, 0x0e1d3b);
			if (title != null && title.length() > 0) {
				graphics.setColor(highlightColor);
				canvas.drawText(graphics, title, 88, titleY + 10, 17);
			}
			for (int i = 0; i < done; ++i) {
				int idx = i + first;
				if (sel == idx) {
					graphics.setColor(highlightColor);
					canvas.drawText(graphics, items[idx], 88, titleY + 20 * i + 40, 3);
				} else {
					graphics.setColor(textColor);
					canvas.drawText(graphics, items[idx], 88, titleY + 20 * i + 40, 3);
				}
			}
			GameCanvas.endFrame();
			canvas.refresh();
			Game.flushFrame();
		}
		// Returns an index into items. Cancel returns -1 straight from the loop.
		return sel;
	}
	
	/**
	 * Show an equipment choice list with stat-change preview panels.
	 * Returns 0 to unequip, 1.. for an item, or -1 when cancelled.
	 */
	public static int runItemList(Graphics graphics, String title, Item[] items, Hero hero, boolean center, int i1, int i2, int i3, int i4) {
		// Row 0 is the unequip entry, so row k stands for items[k - 1], and the caller must
		// subtract 1.
		String[] names = new String[items.length + 1];
		names[0] = "\u5378\u6389\u88c5\u5907";
		for (int i = 0; i < items.length; ++i)
			names[i + 1] = items[i].name;
		int i5 = i3;
		int i6 = 20;
		int done = Math.min(4, names.length);
		int i7 = i4;
		int i8 = i1;
		int i9 = i2;
		int titleY = title != null && title.length() > 0 ? i9 : i9 - 25;
		int sel = 0;
		int first = 0;
		int i13 = 40;
		int i14 = 32;
		boolean flag = false;
		int scrollX = 0;
		int[] stats = null;
		int i17 = 60;
		int i18 = i1;
		int i19 = i18 + i17;
		int i20 = i9 + i7;
		// The two preview panels share the width left after the side margins: a 60-pixel stat
		// panel and a description panel.
		int i21 = 176 - 2 * i18 - i17;
		int i22 = 32;
		while (!flag) {
			GameCanvas.latchKeyEdges();
			if (GameCanvas.isKeyTapped(1)) {
				if (sel > 0 && --sel < first)
					--first;
				scrollX = 0;
			} else if (GameCanvas.isKeyTapped(16)) {
				if (sel < names.length - 1) {
					++sel;
					if (sel >= first + done)
						++first;
				}
				scrollX = 0;
			} else if (GameCanvas.isFirePressed())
				flag = true;
			else if (center && GameCanvas.isRightSoftPressed())
				return -1;
			drawTabFrame(graphics, i8, i9, i5, i7, 0x0e1d3b);
			drawTabFrame(graphics, i18, i20, i17, i22, 0x0e1d3b);
			drawTabFrame(graphics, i19, i20, i21, i22, 0x0e1d3b);
			if (items.length != 0 && sel > 0) {
				// Stat indexes 1 and 4 are previewed. Digit font 1 is used for a gain and font 0
				// for a loss.
				stats = hero.statChanges(items[sel - 1]);
				int i23 = i18 + i17 / 2 - 2;
				String desc = items[sel - 1].description;
				Image image = Game.loadImage("/u_23.png");
				if (stats[1] != 0) {
					drawNumberRow(graphics,
						stats[1] > 0 ? 1 : 0,
						1,
						encodeDigits((stats[1] > 0 ? "+" : "") + String.valueOf(stats[1])),
						i23, i20 + 4, 0);
					int width = image.getWidth();
					int i24 = image.getHeight() / 2;
					// The top half of u_23 labels the first stat and the bottom half the second.
					canvas.drawImageRegion(image, 0, 0, width, i24, GameCanvas.transformFlags(false, false), i18 + 10, i20 + 3, 0);
				}
				if (stats[4] != 0) {
					drawNumberRow(graphics,
						stats[4] > 0 ? 1 : 0,
						1,
						encodeDigits((stats[4] > 0 ? "+" : "") + String.valueOf(stats[4])),
						i23, i20 + 18, 0);
					int i24 = image.getHeight() / 2;
					int width = image.getWidth();
					int i25 = image.getHeight() / 2;
					canvas.drawImageRegion(image, 0, i24, width, i25, GameCanvas.transformFlags(false, false), i18 + 10, i20 + 16, 0);
				}
				graphics.setColor(highlightColor);
				if (desc != null) {
					int i24 = i19 + i21 / 2;
					int i25 = i20 + i14 / 2;
					// Width is estimated as length times the width of one wide glyph. Text wider
					// than the panel scrolls 2 px per frame and restarts after moving its own
					// width plus the panel width.
					int i26 = desc.length() * GameCanvas.smallFont.charWidth('\u5355');
					if (scrollX > i26 + i21)
						scrollX = 0;
					if (i26 < i21) {
						GameCanvas.saveAndClip(graphics, i19 + 4, i20, i21 - 8, i14);
						canvas.drawText(graphics, desc, i24, i25, 3);
						GameCanvas.restoreClip(graphics);
					} else {
						scrollX += 2;
						GameCanvas.saveAndClip(graphics, i19 + 4, i20, i21 - 8, i14);
						canvas.drawText(graphics, desc, i24 - scrollX, i25, 6);
						GameCanvas.restoreClip(graphics);
					}
				}
			}
			if (title != null && title.length() > 0)
				GameAudioUtil.drawOutlinedText(graphics, title, i8 + i5 / 2, titleY + 10, highlightColor, textColor, 17);
			for (int i = 0; i < done; ++i) {
				int idx = i + first;
				if (sel == idx) {
					graphics.setColor(highlightColor);
					canvas.drawText(graphics, names[idx], i8 + i5 / 2, titleY + 20 * i + 40, 3);
				} else {
					graphics.setColor(textColor);
					canvas.drawText(graphics, names[idx], i8 + i5 / 2, titleY + 20 * i + 40, 3);
				}
			}
			GameCanvas.endFrame();
			canvas.refresh();
			Game.flushFrame();
		}
		return sel;
	}
	
	
	
	// =====================================================================
	// Text rendering
	// =====================================================================
	
	/**
	 * Show a popup message for a number of frames (negative: until fire).
	 * Mode 1 redraws the current screen first, mode 3 the battle scene.
	 */
	public static void showTimedText(Graphics graphics, String text, int seconds, int flag) {
		if (text == null || text.length() == 0)
			return;
		int i3 = 5;
		int i4 = 176;
		int i5 = 0;
		int i6 = 4;
		String[] lines = GameAudioUtil.wrapText(text, '|', 140);
		int length = lines.length;
		int i7 = 10 + length * 12;
		// The box sits two fifths of the way down the free space. For example, 2 lines give a
		// height of 34 and a top of (208 - 34) * 2 / 5 = 69.
		int i8 = (208 - i7) * 2 / 5;
		int count = 0;
		if (flag == 1)
			Game.currentScreen.renderScene(graphics);
		else if (flag == 3 && battleBackground != null)
			repeatFrames(1);
		// Three growing frames (44, 88 and 132 wide) play as an opening animation before the text
		// appears.
		for (int i = 1; i < 4; ++i) {
			drawTabFrame(graphics, (176 - 44 * i) / 2, (208 - i7 / 4 * i) * 2 / 5, 44 * i, i7 / 4 * i, 0x0e1d3b);
			canvas.refresh();
			Game.flushFrame();
		}
		// seconds counts frames, not seconds. A negative value loops until fire is pressed.
		while (count++ < seconds || seconds < 0) {
			drawTabFrame(graphics, 0, i8, 176, i7, 0x0e1d3b);
			for (int i = 0; i < lines.length; ++i) {
				graphics.setColor(highlightColor);
				String line = lines[i];
				int i11;
				if (lines.length == 1)
					i11 = i7 / 2;
				else
					i11 = 10 + i * 12;
				canvas.drawText(graphics, line, 88, i8 + i11, 3);
			}
			GameCanvas.latchKeyEdges();
			// With a positive duration, fire is ignored for the first 5 frames so the press that
			// triggered the popup does not close it.
			if (GameCanvas.isFirePressed() && (seconds <= 0 || count > 5))
				break;
			GameCanvas.endFrame();
			Game.flushFrame();
			canvas.refresh();
		}
	}
	
	/**
	 * Type dialog text into a framed box one character at a time, with an optional name tab.
	 */
	public static void typeDialog(Graphics graphics, String title, String text, int i1, int i2, int i3, int i4, int i5, boolean z1, Sprite2 lt) {
		if (text == null || text.length() == 0)
			return;
		// The call does nothing if the box cannot hold one line or the first glyph.
		if (i5 < graphics.getFont().getHeight())
			return;
		if (i4 < graphics.getFont().charWidth(text.charAt(0)))
			return;
		// waitTime is the pause after each full page and at the end: i1 * 80.
		waitTime = i1 * 80;
		drawTabFrame(graphics, i2, i3, i4, i5, 0x0e1d3b);
		int i7 = 12;
		if (title != null && title.length() > 0) {
			drawTabFrame(graphics, i2 + i4 - 86, i3 - 28, 86, 28, 0x0e1d3b);
			graphics.setColor(0xffffff);
			canvas.drawText(graphics, title, i2 + i4 - 43, i3 - 14, 3);
		}
		// The usable area is the box minus a 6-pixel margin on each side.
		remainWidth = i4 - 12;
		remainHeight = i5 - 12;
		int i9 = i2 + 6 + 2;
		int i10 = i3 + 6;
		boolean skip = false;
		for (int i13 = 0; i13 < text.length(); ++i13) {
			GameCanvas.latchKeyEdges();
			if (GameCanvas.isFirePressed())
				skip = true;
			int charWidth = graphics.getFont().charWidth(text.charAt(i13));
			int a1 = parseColorTag(text, 0, charWidth, i7, i13);
			if (a1 != 0)
				i13 += a1 - 1;
			else {
				// Wrapping is per character, not per word. Each new row moves down 14 pixels (line
				// height 12 + 2).
				if (remainWidth < charWidth) {
					remainHeight -= i7 + 2;
					remainWidth = i4 - 12;
					i9 = i2 + 6 + 2;
					i10 += 14;
				}
				// When the page is full, the method shows it, waits waitTime, clears the box and
				// continues from the top.
				if (remainHeight <= i7) {
					// skip is cleared on each new page, so fire fast-forwards only the rest of the
					// current page.
					skip = false;
					canvas.refresh();
					Game.sleepFrames(waitTime, 0x3100);
					drawTabFrame(graphics, i2, i3, i4, i5, 0x0e1d3b);
					graphics.setColor(0xffffff);
					remainHeight = i5 - 12;
					remainWidth = i4 - 12;
					i9 = i2 + 6 + 2;
					i10 = i3 + 6;
				}
				if (!skip) {
					for (int i14 = 1; i14 > 0; --i14) {
						if (lt != null) {
							lt.sprite.paint(Game.mainGraphics, 0, 155, false, false, lt.frame);
							lt.animate();
							Game.flushFrame();
						}
						// With the divisor at 1 the clip is exactly one character cell.
						GameCanvas.saveAndClip(graphics, i9, i10, (charWidth + 2) / i14, (i7 + 2) / i14);
						graphics.setColor(lineColor);
						graphics.drawChar(text.charAt(i13), i9, i10, 0);
						GameCanvas.restoreClip(graphics);
						canvas.refresh();
					}
					Game.sleep(80L);
				} else {
					graphics.setColor(lineColor);
					graphics.drawChar(text.charAt(i13), i9, i10, 0);
				}
				i9 += charWidth + 2;
				remainWidth -= charWidth + 2;
			}
		}
		canvas.refresh();
		Game.sleepFrames(waitTime, 0x3100);
	}
	
	/**
	 * Type text onto a Page one cell at a time, horizontally (direction 0)
	 * or in columns from the right (direction 1).
	 */
	public static void typeText(Page page, Graphics graphics, String text, int unused, int direction, int x, int y, int width, int height, int cellW, int cellH) {
		if (text == null)
			return;
		if (height < graphics.getFont().getHeight())
			return;
		if (width < graphics.getFont().charWidth(text.charAt(0)))
			return;
		// Unlike typeDialog, the whole width and height are usable; no margin is taken.
		remainWidth = width;
		remainHeight = height;
		int i7 = x;
		int i8 = y;
		// Direction 1 fills columns top to bottom, starting at the rightmost column and moving
		// left.
		if (direction == 1)
			i7 = x + width - cellW;
		int i9 = 0;
		boolean flag = false;
		for (int i11 = 0; i11 < text.length(); ++i11) {
			int a1 = parseColorTag(text, direction, cellW, cellH, i11);
			if (a1 != 0)
				i11 += a1 - 1;
			else {
				if (direction == 0) {
					if (remainWidth < cellW) {
						remainHeight -= cellH;
						remainWidth = width;
						i7 = x;
						i8 += cellH;
					}
					// When the page is full, the method waits for a key and repaints the page
					// before continuing.
					if (remainHeight < cellH) {
						flag = false;
						canvas.refresh();
						Game.waitForKey();
						page.renderScene(graphics);
						remainHeight = height;
						remainWidth = width;
						i7 = x;
						i8 = y;
					}
				} else {
					if (remainHeight < cellH) {
						remainWidth -= cellW;
						remainHeight = height;
						i8 = y;
						i7 -= cellW;
					}
					if (remainWidth < cellW) {
						flag = false;
						canvas.refresh();
						Game.waitForKey();
						page.renderScene(graphics);
						remainHeight = height;
						remainWidth = width;
						i7 = x + width - cellW;
						i8 = y;
					}
				}
				// Fire switches the remaining characters on this page to instant drawing; a new
				// page resets this.
				GameCanvas.latchKeyEdges();
				if (GameCanvas.isFirePressed())
					flag = true;
				GameCanvas.endFrame();
				int i12 = 0xffd400;
				int i13 = 0x943305;
				if (!flag) {
					// Reveal in three steps: the clip grows to a third, a half, then the full
					// cell.
					for (int i14 = 3; i14 > 0; --i14) {
						GameCanvas.saveAndClip(graphics, i7 - 1, i8 - 1, (cellW + 2) / i14, (cellH + 2) / i14);
						GameAudioUtil.drawOutlinedText(graphics, text.substring(i11, i11 + 1), i7, i8, i13, i12, 0);
						GameCanvas.restoreClip(graphics);
						canvas.refresh();
					}
					Game.sleep(100L);
				} else
					GameAudioUtil.drawOutlinedText(graphics, text.substring(i11, i11 + 1), i7, i8, i13, i12, 0);
				if (direction == 0) {
					i7 += cellW;
					remainWidth -= cellW;
				} else {
					i8 += cellH;
					remainHeight -= cellH;
				}
			}
		}
		drawSkipButton(graphics);
		canvas.refresh();
		Game.waitForKey();
	}
	
	/**
	 * Render a full-screen scrollable body-text pager.
	 */
	public static void scrollText(Graphics graphics, String text, boolean center) {
		graphics.setFont(GameCanvas.smallFont);
		String[] lines = GameAudioUtil.wrapText(text, '|', 151);
		// Rows that fit in 192 pixels; leftover lines are reached by scrolling down.
		int perPage = 192 / GameCanvas.lineHeight;
		int first = 0;
		boolean done = false;
		while (!done) {
			GameCanvas.latchKeyEdges();
			drawTabFrame(graphics, 0, 0, 176, 208, 0x0e1d3b);
			graphics.setColor(highlightColor);
			for (int i = 0; i < perPage && first + i < lines.length; ++i) {
				if (center) {
					String line = lines[first + i];
					int mid = 176 / 2;
					canvas.drawText(graphics, line, mid, 10 + i * GameCanvas.lineHeight, 1);
				} else {
					String line = lines[first + i];
					canvas.drawText(graphics, line, 10, 10 + i * GameCanvas.lineHeight, 0);
				}
			}
			drawDialogFrame(graphics, 0, 0, 176, 208, false, true);
			// Only the right soft key closes the pager.
			if (GameCanvas.isKeyTapped(1) && first > 0)
				--first;
			if (GameCanvas.isKeyTapped(16)) {
				if (first + perPage < lines.length)
					++first;
			} else if (GameCanvas.isRightSoftPressed())
				done = true;
			GameCanvas.endFrame();
			canvas.refresh();
			Game.sleep(60L);
		}
	}
	
	// =====================================================================
	// Layout setup
	// =====================================================================
	
	public static void initLayout() {
		// With rowHeight 18 this gives 128 - 18 - 4 - 13 = 93.
		panelGap = 128 - rowHeight - 4 - 13;
		contentY = originY + 36;
		// With origin (0, 0): contentY 36, listY 92, detailY 148, contentX 8 and contentWidth 160.
		listY = 208 - contentY - 80;
		detailY = 208 - contentY - 24;
		contentX = originX + 8;
		contentWidth = 176 - contentX * 2;
		// showTitle indexes tabOrder, so initLayout must run before the title screen. Each entry
		// is both a sprite row in logo_3 and a case in showTitle's switch.
		tabOrder = new byte[] {0, 1, 3, 2, 4, 5};
	}
	
	
	
	// =====================================================================
	// Main menu
	// =====================================================================
	
	/**
	 * Ask whether to unlock a feature; on a passed license check unlock it.
	 */
	public static boolean drawSaveMenu(Graphics graphics, int slot) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(StringTable.unlockPrompts[slot]);
		buffer.append(GameAudioUtil.getInfoText((byte) 2));
		// Unlocking happens only when the player confirms and checkLicense for the slot passes.
		if (showMessage(graphics, buffer.toString(), true)) {
			if (GameAudioUtil.checkLicense(slot)) {
				Game.unlockHero(slot);
				showTimedText(graphics, StringTable.unlockMessages[slot], -1, 2);
				return true;
			}
			showTimedText(graphics, "\u5f00\u542f\u5931\u8d25", -1, 2);
		}
		return false;
	}
	
	/**
	 * Run the animated title screen and its menu until a choice leaves it.
	 */
	public static void showTitle(Graphics graphics) {
		GameAudioUtil.playMusic(0, true);
		int sel = 0;
		Image image = Game.loadImageStrict("/logo_3.png");
		int i2 = 0;
		int i3 = 0;
		int i4 = 0;
		int width = image.getWidth();
		// logo_3 holds six label rows stacked vertically, one shown at a time.
		int itemH = image.getHeight() / 6;
		Image image1 = Game.loadImageStrict("/logo_1.png");
		Image image2 = Game.loadImageStrict("/logo_4.png");
		int width1 = image2.getWidth();
		// logo_4 holds four animation frames stacked vertically.
		int i6 = image2.getHeight() / 4;
		int i7 = 208 - i6 + 2 * itemH;
		int i8 = (176 - image.getWidth()) / 2;
		int i9 = i8 - 10;
		int i10 = i7 + 7;
		int i11 = 176 - i9;
		int i12 = i10;
		Sprite2 lt = new Sprite2("logo_2", 0, true, 2);
		Sprite2 lt1 = lt.copy();
		lt.play(0, false, false, true, false, i9, i10);
		lt1.play(1, false, false, true, false, i11, i12);
		boolean done = false;
		int i13 = 0;
		int i14 = 33;
		int i15 = 14;
		GameCanvas.setTransitioning(true);
		while (!done) {
			GameCanvas.latchKeyEdges();
			++i13;
			// Fire or tap 16 (the label itself) selects the item; the loop below handles only
			// browsing.
			if (!GameCanvas.isFirePressed() && !GameCanvas.isTapped(16)) {
				if (!GameCanvas.isRightSoftPressed()) {
					// Selection wraps at both ends.
					if (GameCanvas.isKeyTapped(65) || GameCanvas.isTapped(25)) {
						if (sel > 0)
							--sel;
						else
							sel = tabOrder.length - 1;
					} else if (GameCanvas.isKeyTapped(20) || GameCanvas.isTapped(26)) {
						if (sel < tabOrder.length - 1)
							++sel;
						else
							sel = 0;
					}
				}
				GameCanvas.endFrame();
				graphics.drawImage(image1, 0, 0, 0);
				// Each of the four frames is shown for 7 ticks, and the counter wraps at 28.
				if (i13 < 7)
					canvas.drawImageRegion(image2, 0, 0, width1, i6, 0, 0, image1.getHeight(), 0);
				else if (i13 < 14)
					canvas.drawImageRegion(image2, 0, i6, width1, i6, 0, 0, image1.getHeight(), 0);
				else if (i13 < 21)
					canvas.drawImageRegion(image2, 0, i6 * 2, width1, i6, 0, 0, image1.getHeight(), 0);
				else if (i13 < 28)
					canvas.drawImageRegion(image2, 0, i6 * 3, width1, i6, 0, 0, image1.getHeight(), 0);
				i13 %= 28;
				updateStars(graphics);
				canvas.drawImageRegion(image, 0, tabOrder[sel] * itemH, width, itemH, 0, i8, i7, 0);
				ButtonLayout.register(16, i8, i7, width, itemH);
				lt.paint(graphics, 0, 0);
				lt.animate();
				lt1.paint(graphics, 0, 0);
				lt1.animate();
				// Touch areas 25 and 26 are 33 x 14 arrows on either side of the label.
				ButtonLayout.register(25, i8 - 33, i7, 33, 14);
				ButtonLayout.register(26, i8 + width, i7, 33, 14);
				canvas.refresh();
				Game.flushFrame();
				continue;
			}
			switch (tabOrder[sel]) {
				case 0:
					Game.quit();
					done = true;
					break;
				case 1:
					// Continue leaves the title only when a save exists.
					if (Game.hasSave())
						done = true;
					else
						showTimedText(graphics, "\u6ca1\u6709\u8bb0\u5f55!", 10, 0);
					break;
				case 2:
					scrollText(graphics, GameAudioUtil.getInfoText((byte) 1), true);
					break;
				case 3:
					scrollText(graphics, GameAudioUtil.getInfoText((byte) 0), false);
					break;
				case 4:
					Game.openStats();
					break;
				case 5:
					done = true;
					Game.exitGame();
					break;
				case 6:
					done = GameAudioUtil.checkOption(GameAudioUtil.getInfoText((byte) 20), true);
					if (done)
						Game.exitGame();
					break;
				case 10:
					done = GameAudioUtil.checkOption(GameAudioUtil.getInfoText((byte) 21), true);
					if (done)
						Game.exitGame();
					break;
			}
		}
		// Transitioning is cleared on every way out, before the next screen starts.
		GameCanvas.setTransitioning(false);
		Game.setScreen(0);
		Game.setScene(2);
	}
	
	/**
	 * Run the in-game system menu: save, load, music, main menu and unlocks.
	 */
	public static void drawMenuOrder(Graphics graphics, Page lf) {
		int i1 = 24;
		int length = mainMenuItems.length;
		// Menu items are spaced 24 pixels apart and the block is centred vertically.
		int top = (208 - 24 * length) / 2;
		int sel = 0;
		int first = 0;
		int length1 = mainMenuItems.length;
		boolean done = false;
		int i6 = 0;
		while (!done) {
			GameCanvas.latchKeyEdges();
			++i6;
			if (GameCanvas.isFirePressed()) {
				// menuOrder maps the row under the cursor to an action.
				switch (menuOrder[sel]) {
					case 0:
						if (showChoice(graphics, "\u662f\u5426\u786e\u5b9a\u8981\u5b58\u6863?")) {
							Game.saveGame(1);
							showTimedText(graphics, "\u5b58\u76d8\u5b8c\u6210!", 10, 0);
							done = true;
						}
						break;
					case 1:
						if (showChoice(graphics, "\u662f\u5426\u786e\u5b9a\u8981\u8bfb\u53d6\u8bb0\u5f55?")) {
							if (Game.hasSave()) {
								Game.loadGame();
								done = true;
							} else
								showTimedText(graphics, "\u6ca1\u6709\u8bb0\u5f55!", 10, 0);
						}
						break;
					case 2:
						if (GameAudioUtil.soundOn) {
							GameAudioUtil.soundOn = false;
							GameAudioUtil.stopMusic();
							showTimedText(graphics, "\u5df2\u7ecf\u5173\u95ed\u97f3\u4e50!", 10, 0);
						} else {
							GameAudioUtil.soundOn = true;
							GameAudioUtil.playMusic(GameAudioUtil.musicId, true);
							showTimedText(graphics, "\u5df2\u7ecf\u6253\u5f00\u97f3\u4e50!", 10, 0);
						}
						Game.writeSettings();
						done = true;
						break;
					case 3:
						if (showChoice(graphics, "\u662f\u5426\u786e\u5b9a\u56de\u4e3b\u83dc\u5355?")) {
							Game.transition(0, -1, -1, -1);
							done = true;
						}
						break;
					case 4:
						if (Game.clearedStages > 1)
							showTimedText(graphics, "\u5df2\u7ecf\u5f00\u901a", 10, 0);
						else
							drawSaveMenu(graphics, 0);
						break;
					case 5:
						drawSaveMenu(graphics, 1);
						break;
					case 6:
						if (Game.multiplier > 1)
							showTimedText(graphics, "\u5df2\u7ecf\u5f00\u901a", 10, 0);
						else
							drawSaveMenu(graphics, 2);
						break;
					case 7:
						if (Game.shadowUnlocked) {
							if (Game.shadowOn) {
								Page.aura.stop();
								Game.shadowOn = false;
								showTimedText(graphics, "\u9634\u6c14\u62a4\u4f53\u5df2\u5173\u95ed", 10, 0);
							} else {
								Page.aura.rate = 8;
								Game.shadowOn = true;
								showTimedText(graphics, "\u9634\u6c14\u62a4\u4f53\u5df2\u6253\u5f00", 10, 0);
							}
						} else
							drawSaveMenu(graphics, 3);
						break;
				}
				// Any action resets the current screen's scroll.
				Game.currentScreen.cameraSnap = true;
			} else if (GameCanvas.isRightSoftPressed() || GameCanvas.isTapped(2)) {
				done = true;
				continue;
			} else if (GameCanvas.isKeyTapped(1) || GameCanvas.isTapped(19)) {
				i6 = 0;
				if (sel > 0) {
					--sel;
					// The window scrolls up only while first is at or below the new selection.
					if (first >= sel && first > 0)
						--first;
				} else {
					// Going up from the top wraps to the last item.
					sel = mainMenuItems.length - 1;
					first = mainMenuItems.length - length1;
				}
			} else if (GameCanvas.isKeyTapped(16) || GameCanvas.isTapped(20)) {
				i6 = 0;
				if (sel < mainMenuItems.length - 1) {
					++sel;
					// The window scrolls down once the selection is more than one row below first.
					if (sel > first + 1 && first < mainMenuItems.length - length1)
						++first;
				} else {
					sel = 0;
					first = 0;
				}
			}
			drawTabFrame(graphics, originX, originY, 176 - originX * 2, 208, 0x0e1d3b);
			for (int i7 = 0; i7 < length1; ++i7) {
				if (first + i7 != sel) {
					graphics.setColor(textColor);
					canvas.drawText(graphics, mainMenuItems[first + i7], 88, top + i7 * 24, 17);
				} else {
					graphics.setColor(highlightColor);
					canvas.drawText(graphics, mainMenuItems[first + i7], 88, top + i7 * 24, 17);
				}
			}
			drawDialogFrame(graphics, 4, 4, 168, 200, true, true);
			GameCanvas.endFrame();
			canvas.refresh();
			Game.flushFrame();
		}
		// Leaving the menu always runs unloadHeroes, which also switches to scene 2.
		unloadHeroes();
	}
	
	
	
	// =====================================================================
	// Hero-party data helpers
	// =====================================================================
	
	/**
	 * Copy the arena's hero list into the local heroes array.
	 */
	private static void loadHeroes() {
		// The array is new, but it holds the arena's own Hero objects.
		heroes = new Hero[Game.party.memberCount];
		for (int i = 0; i < heroes.length; ++i)
			heroes[i] = Game.party.members[i];
		heroIndex = 0;
	}
	
	/**
	 * Release hero references and return to scene 2.
	 */
	public static void unloadHeroes() {
		GameAudioUtil.clearArray(heroes);
		heroes = null;
		Game.setScene(2);
	}
	
	
	
	// =====================================================================
	// Hero tab / main loop
	// =====================================================================
	
	/**
	 * Party screen: switch between the stats, list, equipment, bag and item tabs.
	 */
	public static void runMainLoop(Graphics graphics, Page lf) {
		// heroes must be loaded before any tab runs; the tabs index heroes[heroIndex].
		loadHeroes();
		int i1 = 5;
		Battle.battleStarted = false;
		currentTab = 0;
		boolean done = false;
		while (!done) {
			drawMainFrame(graphics, true, true);
			drawTabs(graphics, currentTab);
			GameCanvas.latchKeyEdges();
			selectedRow = 0;
			scrollRow = 0;
			// Each tab runs its own loop. It returns true to leave the party screen, or false so
			// this loop dispatches again on the possibly changed currentTab.
			switch (currentTab) {
				case 0: done = runHeroPage(graphics);   break;
				case 1: done = runBattleMenu(graphics); break;
				case 2: done = runItemPage(graphics);   break;
				case 3: done = runBagPage(graphics);    break;
				case 4: done = runQuestPage(graphics);  break;
			}
			if (GameCanvas.isRightSoftPressed() || GameCanvas.isTapped(2))
				done = true;
			else if (GameCanvas.isKeyPressed(64) || GameCanvas.isTapped(21))
				currentTab = GameAudioUtil.wrapIndex(currentTab - 1, 0, 4);
			else if (GameCanvas.isKeyPressed(4) || GameCanvas.isTapped(22))
				currentTab = GameAudioUtil.wrapIndex(currentTab + 1, 0, 4);
			GameCanvas.endFrame();
			canvas.refresh();
			Game.flushFrame();
		}
		unloadHeroes();
	}
	
	
	
	// =====================================================================
	// Party tabs
	// =====================================================================
	
	/**
	 * Tab 1: the selected hero's list with descriptions.
	 */
	private static boolean runBattleMenu(Graphics graphics) {
		boolean done = false;
		selectedRow = 0;
		scrollRow = 0;
		int i2 = 0;
		while (!done) {
			// The hero is fetched again each frame so that a change of heroIndex takes effect at
			// once.
			Hero lb = heroes[heroIndex];
			drawMainFrame(graphics, true, true);
			drawTabs(graphics, 1);
			Item[] items = lb.equipment();
			String[] names = new String[items.length];
			String[] descs = new String[items.length];
			byte[] codes = new byte[items.length];
			for (int i3 = 0; i3 < names.length; ++i3) {
				Item item = items[i3];
				if (item != null) {
					codes[i3] = itemIconCode(2, item);
					names[i3] = item.name;
					descs[i3] = item.description;
				}
			}
			int i3 = originX + 6;
			int i4 = originY + 38;
			int i5 = 56;
			int i6 = 73;
			int i7 = i3 - 2;
			int i8 = i4 + 73 + 26;
			int i9 = 62;
			int i10 = 23;
			// The null check has no effect on the badge below, which reads lb.gender directly.
			if (lb != null)
				drawHeroPortrait(graphics, lb, i3, i4, 56, 73);
			drawTitleBar(graphics, i7, i8, 62, 0x0e1d3b);
			drawHeroPanelBar(lb, i7, i8, 62, 23);
			// At most 4 rows are visible; scrollRow plus row must stay below names.length.
			int visible = Math.min(names.length, 4);
			int i11 = i3 + 56 + 4;
			int i12 = i4 - 3;
			int i13 = 20;
			int i14 = i11 + 20 + 1;
			int i15 = i12 - 3;
			int i16 = 85;
			int i17 = 26;
			int i18 = 6;
			int i19 = i14 + i16 / 2;
			int i20 = i15 + i17 / 2;
			int i21 = i7;
			int i22 = i8 + 4;
			int i23 = 176 - 2 * i21;
			int i24 = 32;
			int i25 = i21 + i23;
			int i26 = i22 + i24 / 2;
			for (int i27 = 0; i27 < visible; ++i27) {
				if (names[i27 + scrollRow] != null) {
					drawCursorAt(graphics, i11, i12 + i27 * (i13 + i18));
					if (codes != null)
						drawIcon(codes[i27 + scrollRow], i11, i12 + i27 * (i13 + i18));
					drawTabFrame(graphics, i14, i15 + i27 * (i13 + i18), i16, i17, 0x0e1d3b);
					if (selectedRow != -1 && selectedRow - scrollRow == i27)
						graphics.setColor(highlightColor);
					else
						graphics.setColor(textColor);
					canvas.drawText(graphics, names[i27 + scrollRow], i19, i20 + i27 * (i13 + i18), 3);
				}
			}
			drawBottomBar(graphics);
			drawTabFrame(graphics, i21, i22, i23, i24, 0x0e1d3b);
			graphics.setColor(highlightColor);
			// descs.length is checked first, so an empty list never indexes descs[selectedRow].
			if (descs.length != 0 && descs[selectedRow] != null) {
				int i27 = descs[selectedRow].length() * GameCanvas.smallFont.charWidth('\u5355');
				if (i2 > i27 + i23)
					i2 = 0;
				if (i27 < i23) {
					GameCanvas.saveAndClip(graphics, i21 + 4, i22, i23 - 8, i24);
					canvas.drawText(graphics, descs[selectedRow], i21 + i23 / 2, i26, 3);
					GameCanvas.restoreClip(graphics);
				} else {
					i2 += 2;
					GameCanvas.saveAndClip(graphics, i21 + 4, i22, i23 - 8, i24);
					canvas.drawText(graphics, descs[selectedRow], i25 - i2, i26, 6);
					GameCanvas.restoreClip(graphics);
				}
			}
			GameCanvas.latchKeyEdges();
			if (GameCanvas.isRightSoftPressed() || GameCanvas.isTapped(2))
				return true;
			if (GameCanvas.isKeyTapped(1024) || GameCanvas.isTapped(0)) {
				// Key 1024 or tap 0 (the bottom button) cycles heroes backwards only, wrapping
				// through 0..count-1.
				heroIndex = GameAudioUtil.wrapIndex(heroIndex - 1, 0, heroes.length - 1);
				selectedRow = 0;
				scrollRow = 0;
			} else if (GameCanvas.isKeyPressed(64) || GameCanvas.isKeyPressed(4)
					|| GameCanvas.isTapped(21) || GameCanvas.isTapped(22))
				done = true;
			else if (GameCanvas.isKeyTapped(1) || GameCanvas.isTapped(19)) {
				if (selectedRow > 0) {
					--selectedRow;
					if (selectedRow < scrollRow)
						--scrollRow;
				}
				i2 = 0;
			} else if (GameCanvas.isKeyTapped(16) || GameCanvas.isTapped(20)) {
				if (selectedRow > -1 && selectedRow < names.length - 1) {
					++selectedRow;
					if (selectedRow >= scrollRow + visible)
						++scrollRow;
				}
				i2 = 0;
			} else if (GameCanvas.isTapped(3)) {
				done = true;
				currentTab = 0;
			} else if (GameCanvas.isTapped(5)) {
				done = true;
				currentTab = 2;
			} else if (GameCanvas.isTapped(6)) {
				done = true;
				currentTab = 3;
			} else if (GameCanvas.isTapped(7)) {
				done = true;
				currentTab = 4;
			}
			GameCanvas.endFrame();
			canvas.refresh();
			Game.flushFrame();
		}
		return false;
	}
	
	/**
	 * Draw the list-slot frame image at (x, y).
	 */
	private static void drawCursorAt(Graphics graphics, int x, int y) {
		graphics.drawImage(Game.loadImage("/u_11.png"), x, y, 0);
	}
	
	/**
	 * Tab 0: the selected hero's stat card.
	 */
	private static boolean runHeroPage(Graphics graphics) {
		boolean done = false;
		while (!done) {
			GameCanvas.latchKeyEdges();
			if (GameCanvas.isRightSoftPressed())
				return true;
			if (GameCanvas.isTapped(2))
				return true;
			if (GameCanvas.isKeyTapped(1024) || GameCanvas.isTapped(0))
				heroIndex = GameAudioUtil.wrapIndex(heroIndex - 1, 0, heroes.length - 1);
			else if (GameCanvas.isKeyPressed(64) || GameCanvas.isKeyPressed(4)
					|| GameCanvas.isTapped(21) || GameCanvas.isTapped(22))
				done = true;
			else if (GameCanvas.isTapped(4)) {
				done = true;
				currentTab = 1;
			} else if (GameCanvas.isTapped(5)) {
				done = true;
				currentTab = 2;
			} else if (GameCanvas.isTapped(6)) {
				done = true;
				currentTab = 3;
			} else if (GameCanvas.isTapped(7)) {
				done = true;
				currentTab = 4;
			}
			GameCanvas.endFrame();
			drawMainFrame(graphics, true, true);
			drawTabs(graphics, 0);
			drawHeroCard(graphics, heroes[heroIndex]);
			canvas.refresh();
			Game.flushFrame();
		}
		return false;
	}
	
	/**
	 * Tab 2: the four equipment slots; fire opens the choice list for a slot.
	 */
	private static boolean runItemPage(Graphics graphics) {
		selectedRow = 0;
		scrollRow = 0;
		String[] names = new String[4];
		String[] descs = new String[4];
		byte[] codes = new byte[4];
		int slot = 0;
		boolean done = false;
		int i3 = 0;
		while (!done) {
			Hero lb = heroes[heroIndex];
			// Slot icons depend on gender: even codes for gender 0, odd codes for gender 1.
			if (lb.gender == 0) {
				codes[0] = 0;
				codes[1] = 2;
				codes[2] = 4;
				codes[3] = 6;
			} else {
				codes[0] = 1;
				codes[1] = 3;
				codes[2] = 5;
				codes[3] = 7;
			}
			for (int i4 = 0; i4 < names.length; ++i4) {
				Item item = lb.itemAt(i4);
				if (item != null) {
					names[i4] = item.name;
					descs[i4] = item.description;
				} else {
					// Empty slots show a placeholder name and an empty description.
					names[i4] = "\u65e0";
					descs[i4] = "";
				}
			}
			drawMainFrame(graphics, true, true);
			drawTabs(graphics, 2);
			int i4 = originX + 6;
			int i5 = originY + 38;
			int i6 = 56;
			int i7 = 73;
			int i8 = i4 - 2;
			int i9 = i5 + 73 + 26;
			int i10 = 62;
			int i11 = 23;
			if (lb != null)
				drawHeroPortrait(graphics, lb, i4, i5, 56, 73);
			drawTitleBar(graphics, i8, i9, 62, 0x0e1d3b);
			drawHeroPanelBar(lb, i8, i9, 62, 23);
			int i12 = 4;
			int i13 = i4 + 56 + 4;
			int i14 = i5 - 3;
			int i15 = 20;
			int i16 = i13 + 20 + 1;
			int i17 = i14 - 3;
			int i18 = 85;
			int i19 = 26;
			int i20 = 6;
			int i21 = i16 + i18 / 2;
			int i22 = i17 + i19 / 2;
			int i23 = i8;
			int i24 = i9 + 4;
			int i25 = 176 - 2 * i23;
			int i26 = 32;
			int i27 = i23 + i25;
			int i28 = i24 + i26 / 2;
			for (int i29 = 0; i29 < 4; ++i29) {
				if (names[i29 + scrollRow] != null) {
					drawCursorAt(graphics, i13, i14 + i29 * (i15 + i20));
					if (codes != null)
						drawIcon(codes[i29 + scrollRow], i13, i14 + i29 * (i15 + i20));
					drawTabFrame(graphics, i16, i17 + i29 * (i15 + i20), i18, i19, 0x0e1d3b);
					if (selectedRow != -1 && selectedRow - scrollRow == i29)
						graphics.setColor(highlightColor);
					else
						graphics.setColor(textColor);
					canvas.drawText(graphics, names[i29 + scrollRow], i21, i22 + i29 * (i15 + i20), 3);
				}
			}
			drawBottomBar(graphics);
			drawTabFrame(graphics, i23, i24, i25, i26, 0x0e1d3b);
			graphics.setColor(highlightColor);
			if (descs.length != 0 && descs[selectedRow] != null) {
				int i29 = descs[selectedRow].length() * GameCanvas.smallFont.charWidth('\u5355');
				if (i3 > i29 + i25)
					i3 = 0;
				if (i29 < i25) {
					GameCanvas.saveAndClip(graphics, i23 + 4, i24, i25 - 8, i26);
					canvas.drawText(graphics, descs[selectedRow], i23 + i25 / 2, i28, 3);
					GameCanvas.restoreClip(graphics);
				} else {
					i3 += 2;
					GameCanvas.saveAndClip(graphics, i23 + 4, i24, i25 - 8, i26);
					canvas.drawText(graphics, descs[selectedRow], i27 - i3, i28, 6);
					GameCanvas.restoreClip(graphics);
				}
			}
			GameCanvas.latchKeyEdges();
			if (GameCanvas.isRightSoftPressed() || GameCanvas.isTapped(2))
				return true;
			if (GameCanvas.isFirePressed() || GameCanvas.isTapped(1)) {
				// slot moves with selectedRow and stays within 0..3.
				Item[] items = lb.itemsForSlot(lb.itemAt(slot), slot);
				String s1 = null;
				int i29 = i25;
				int i30 = 20;
				int i31 = Math.min(4, items.length + 1) * 20 + (s1 != null && s1.length() > 0 ? 60 : 18);
				int i32 = i23;
				// 0 means unequip, a positive value is items[a1 - 1], and -1 leaves the slot as it
				// was.
				int a1 = runItemList(graphics, s1, items, lb, true, i23, (208 - i31 - i26) / 2, i29, i31);
				if (a1 > 0) {
					lb.setItem(slot, items[a1 - 1]);
					names[slot] = items[a1 - 1].name;
				} else if (a1 == 0)
					lb.setItem(slot, null);
			} else if (GameCanvas.isKeyTapped(1024) || GameCanvas.isTapped(0)) {
				heroIndex = GameAudioUtil.wrapIndex(heroIndex - 1, 0, heroes.length - 1);
				// The description is rebuilt from the hero on the next frame.
				descs[selectedRow] = null;
				selectedRow = 0;
				scrollRow = 0;
			} else if (GameCanvas.isKeyPressed(64) || GameCanvas.isKeyPressed(4)
					|| GameCanvas.isTapped(21) || GameCanvas.isTapped(22))
				done = true;
			else if (GameCanvas.isKeyTapped(1) || GameCanvas.isTapped(19)) {
				if (selectedRow > 0) {
					--selectedRow;
					if (selectedRow < scrollRow)
						--scrollRow;
				}
				if (slot > 0)
					--slot;
				i3 = 0;
				descs[selectedRow] = null;
			} else if (GameCanvas.isKeyTapped(16) || GameCanvas.isTapped(20)) {
				if (selectedRow > -1 && selectedRow < names.length - 1) {
					++selectedRow;
					if (selectedRow >= scrollRow + 4)
						++scrollRow;
				}
				if (slot < 3)
					++slot;
				i3 = 0;
				descs[selectedRow] = null;
			} else if (GameCanvas.isTapped(4)) {
				done = true;
				currentTab = 1;
			} else if (GameCanvas.isTapped(3)) {
				done = true;
				currentTab = 0;
			} else if (GameCanvas.isTapped(6)) {
				done = true;
				currentTab = 3;
			} else if (GameCanvas.isTapped(7)) {
				done = true;
				currentTab = 4;
			}
			GameCanvas.endFrame();
			canvas.refresh();
			Game.flushFrame();
		}
		return false;
	}
	
	/**
	 * Draw the five tab buttons with the selected one highlighted.
	 */
	private static void drawTabs(Graphics graphics, int sel) {
		int i2 = 24;
		int i3 = 10;
		int i4 = 5;
		Image image = Game.loadImage("/u_13.png");
		int i5 = originY + 10;
		int i6 = originX + 24;
		int i7 = image.getWidth() / 2;
		// u_13 has two columns of five tabs. The right column is the normal look and the left
		// column is drawn over it for the selected tab.
		int i8 = image.getHeight() / 5;
		for (int i9 = 0; i9 < 5; ++i9) {
			canvas.drawImageRegion(image, i7, i9 * i8, i7, i8, GameCanvas.transformFlags(false, false), i6 + i9 * i7, i5, 0);
			if (i9 == sel)
				canvas.drawImageRegion(image, 0, i9 * i8, i7, i8, GameCanvas.transformFlags(false, false), i6 + i9 * i7, i5, 0);
			// Touch ids 3..7 stand for tabs 0..4.
			if (i9 == 0)
				ButtonLayout.register(3, i6 + i9 * i7, i5, i7, i8);
			else if (i9 == 1)
				ButtonLayout.register(4, i6 + i9 * i7, i5, i7, i8);
			else if (i9 == 2)
				ButtonLayout.register(5, i6 + i9 * i7, i5, i7, i8);
			else if (i9 == 3)
				ButtonLayout.register(6, i6 + i9 * i7, i5, i7, i8);
			else if (i9 == 4)
				ButtonLayout.register(7, i6 + i9 * i7, i5, i7, i8);
		}
		int i9 = originX + 6;
		drawCornerBar(graphics, i9, originY + 2, 176 - 2 * i9);
	}
	
	/**
	 * Draw a hero's portrait, level and stat boxes, and gauge.
	 */
	private static void drawHeroCard(Graphics graphics, Hero lb) {
		int i1 = originX + 6;
		int i2 = originY + 38;
		int i3 = 56;
		int i4 = 73;
		if (lb != null)
			drawHeroPortrait(graphics, lb, i1, i2, 56, 73);
		int i5 = i1 - 2;
		int i6 = i2 + 73 + 26;
		int i7 = 62;
		int i8 = 23;
		drawTitleBar(graphics, i5, i6, 62, 0x0e1d3b);
		drawHeroPanelBar(lb, i5, i6, 62, 23);
		int i9 = 6;
		int i10 = 39;
		int i11 = 18;
		int i12 = i1 + 56 + 5;
		int i13 = i2 - 3;
		Image image = Game.loadImage("/u_19.png");
		int width = image.getWidth();
		int i14 = image.getHeight() / 6;
		int i15 = i12 + (i10 - width) / 2;
		int i16 = i13 + (i11 - i14) / 2 + 1;
		// Rows with two values are drawn as "a/b". The exp row is compared against
		// Game.levelCaps[level], so level must be a valid index there.
		int[][] stats = {
			{lb.level},
			{((BattleUnit) lb).hp, ((BattleUnit) lb).maxHp},
			{((BattleUnit) lb).mp, lb.maxMp},
			{lb.atk, lb.def},
			{lb.spd},
			{lb.exp, Game.levelCaps[lb.level]}
		};
		int i17 = i12 + i10 + 6;
		int i18 = i16 + 1;
		for (int i19 = 0; i19 < 6; ++i19) {
			drawTabFrame(graphics, i12, i13 + i19 * i11, i10, i11, 0x0e1d3b);
			canvas.drawImageRegion(image, 0, i19 * i14, width, i14, GameCanvas.transformFlags(false, false), i15, i16 + i19 * i11, 0);
			drawNumberRow(graphics, 2, 1,
				encodeDigits(String.valueOf(stats[i19][0])
						+ String.valueOf(stats[i19].length > 1
								? "/" + stats[i19][1] : "")),
				i17, i18 + i19 * i11, 0);
		}
		drawCorner(graphics, lb.morale, false);
		drawBottomBar(graphics);
	}
	
	/**
	 * Draw the gradient gauge bar with its end caps.
	 */
	public static void drawCorner(Graphics graphics, int i1, boolean z1) {
		Image image = Game.loadImage("/u_12.png");
		int i2 = originX + 13;
		int i3 = originY + 149;
		int width = image.getWidth();
		int height = image.getHeight();
		int i4 = 2 * width;
		int i5 = 3;
		int i6 = 0xffffff;
		int i7 = 0x033f87;
		int[] is = GameAudioUtil.makeGradient(i4, 0xffffff, 0x033f87);
		// The gauge shows i1 - range out of range: 50 on the load screen, 5 otherwise. For
		// example, i1 = 30 on the load screen gives -20/50, which fills from the right.
		int i8 = z1 ? 50 : 5;
		drawGaugeBar(graphics, i2, i3 + 17, i4, i5, 0xffffff, 0x033f87, is, i8, i1 - i8);
		graphics.drawImage(image, i2, i3, 0);
		canvas.drawImageRegion(image, 0, 0, width, height, GameCanvas.transformFlags(true, false), i2 + width, i3, 0);
	}
	
	/**
	 * Draw the bottom navigation button and register its touch area.
	 */
	private static void drawBottomBar(Graphics graphics) {
		Image image = Game.loadImage("/u_22.png");
		int i1 = 176 / 2;
		int i2 = originY + 190;
		int width = image.getWidth();
		int height = image.getHeight();
		ButtonLayout.register(0, i1 - width / 2, i2, width, height);
		graphics.drawImage(image, i1, i2, 17);
	}
	
	/**
	 * Draw the gender badge centred above a bar.
	 */
	private static void drawHeroPanelBar(Hero lb, int i1, int i2, int i3, int i4) {
		Image image = Game.loadImage("/u_18.png");
		int width = image.getWidth();
		int i5 = image.getHeight() / 2;
		int i6 = i1 + (i3 - width) / 2;
		int i7 = i2 - i4 + (i4 - i5) / 2;
		// gender 0 or 1 selects the top or bottom half of the badge image.
		int i8 = lb.gender * i5;
		canvas.drawImageRegion(image, 0, i8, width, i5, GameCanvas.transformFlags(false, false), i6, i7, 0);
	}
	
	/**
	 * Render a hero's portrait at the given location with gender-specific art.
	 */
	private static void drawHeroPortrait(Graphics graphics, Hero lb, int i1, int i2, int i3, int i4) {
		graphics.setColor(0x0e1d3b);
		graphics.fillRect(i1, i2, i3, i4);
		int i5 = 55;
		int i6 = 73;
		if (lb.gender == 0) {
			Image image = Game.loadImage("/biaoqing_nan.png");
			canvas.drawImageRegion(image, 0, 0, i5, i6, 0, i1, i2, 0);
		} else if (lb.gender == 1) {
			Image image = Game.loadImage("/biaoqing_nv.png");
			canvas.drawImageRegion(image, 0, 0, i5, i6, 0, i1, i2, 0);
		}
	}
	
	/**
	 * Draw a one-pixel-column gauge; i8 / i7 is the filled share, negative fills from the right.
	 */
	private static void drawGaugeBar(Graphics graphics, int i1, int i2, int i3, int i4, int i5, int i6, int[] is, int i7, int i8) {
		// The solid share is length * i8 / i7 columns. For example, a 40-column gradient with
		// 10/50 gives 8 solid columns, then the gradient starts at its first colour.
		if (i8 >= 0) {
			for (int i9 = 0; i9 < is.length; ++i9) {
				if (i9 < is.length * i8 / i7) {
					graphics.setColor(i5);
					graphics.fillRect(i1 + i9 * 1, i2, 1, i4);
				} else {
					graphics.setColor(is[i9 - is.length * i8 / i7]);
					graphics.fillRect(i1 + i9 * 1, i2, 1, i4);
				}
			}
		} else {
			for (int i9 = 0; i9 < is.length; ++i9) {
				if (i9 < is.length * Math.abs(i8) / i7) {
					graphics.setColor(i6);
					graphics.fillRect(i1 + i3 - i9 * 1 - 1, i2, 1, i4);
				} else {
					graphics.setColor(is[is.length - 1 - i9 +  is.length * Math.abs(i8) / i7]);
					graphics.fillRect(i1 + i3 - i9 * 1 - 1, i2, 1, i4);
				}
			}
		}
	}
	
	/**
	 * Draw up to four rows of icon, name and number, registering their touch areas.
	 */
	private static void drawBagRows(Graphics graphics, int sel, int first, byte[] codes, String[] names, String[] descs) {
		int i3 = 26;
		int i4 = 20;
		int i5 = 85;
		int i6 = 42;
		int i7 = 28;
		int length = names.length;
		int i8 = originX + 24;
		int visible = Math.min(names.length, 4);
		int i9 = (176 - 85) / 2;
		int i10 = i8 + 120;
		for (int i11 = 0; i11 < visible; ++i11) {
			int i12 = originY + 28 * i11 + 32;
			int i13 = i12 + 13 - 3;
			int i14 = i12 - 3;
			drawCursorAt(graphics, i8, i12);
			drawTabFrame(graphics, i9, i14, 85, 26, 0x0e1d3b);
			// Frames are drawn for every visible row; text and the number only for rows that
			// exist.
			if (i11 + first < length) {
				if (sel != -1 && sel - first == i11)
					graphics.setColor(highlightColor);
				else
					graphics.setColor(textColor);
				if (names[i11 + first] != null) {
					if (codes != null)
						drawIcon(codes[i11 + first], i8, i12);
					String s1 = names[i11 + first];
					canvas.drawText(graphics, s1, 176 / 2, i13, 3);
				}
				graphics.setColor(fillColor);
				graphics.fillRect(i9 + 85, i14 + 2, 42, 21);
				// descs here holds the number strings (count or price), right-aligned in a
				// 42-pixel box.
				drawNumberRow(graphics, 2, 0, encodeDigits(descs[i11 + first]), i10 + 21, i12 + 5, 1);
				// Row touch ids 8..11 match the row hits that pickBag turns into scrollRow + row.
				if (i11 == 0)
					ButtonLayout.register(8, i9, i14, 85, 26);
				else if (i11 == 1)
					ButtonLayout.register(9, i9, i14, 85, 26);
				else if (i11 == 2)
					ButtonLayout.register(10, i9, i14, 85, 26);
				else if (i11 == 3)
					ButtonLayout.register(11, i9, i14, 85, 26);
			}
		}
	}
	
	/**
	 * Map an item to an icon index for drawIcon(): kind 0 by slot and gender,
	 * kind 1 by consumable effect, kind 2 by type id.
	 */
	private static byte itemIconCode(int kind, Item item) {
		int code = -1;
		if (kind == 0) {
			if (item.slot == 0) {
				if (item.gender == 0)
					code = 0;
				else
					code = 1;
			} else if (item.slot == 1) {
				if (item.gender == 0)
					code = 2;
				else
					code = 3;
			} else if (item.slot == 2) {
				if (item.gender == 0)
					code = 4;
				else
					code = 5;
			} else if (item.slot == 3) {
				if (item.gender == 0)
					code = 6;
				else
					code = 7;
			}
		} else if (kind == 1) {
			if (item.category == 0) {
				// Consumable icons: 8 restores MP only, 9 restores HP only, 10 restores both, 11
				// revives, 6 is anything else. Any category other than 0 uses 12.
				if (item.mpRestore <= 0 && item.mpRestorePercent <= 0 || item.hpRestorePercent > 0 || item.revives) {
					if (item.hpRestore <= 0 && item.hpRestorePercent <= 0 || item.mpRestorePercent > 0 || item.revives) {
						if (item.mpRestore <= 0 && item.mpRestorePercent <= 0 || item.hpRestore <= 0 && item.hpRestorePercent <= 0 || item.revives) {
							if (item.revives)
								code = 11;
							else
								code = 6;
						} else
							code = 10;
					} else
						code = 9;
				} else
					code = 8;
			} else
				code = 12;
		} else if (kind == 2) {
			if (item.typeId == 0)
				code = 13;
			else if (item.typeId == 1)
				code = 14;
			else if (item.typeId == 2)
				code = 15;
			else if (item.typeId == 3)
				code = 16;
			else if (item.typeId == 4)
				code = 17;
			else if (item.typeId == 5)
				code = 18;
			else if (item.typeId == 6)
				code = 19;
			else if (item.typeId == 7)
				code = 20;
			else if (item.typeId == 8)
				code = 21;
			else if (item.typeId == 9)
				code = 22;
			else if (item.typeId == 10)
				code = 23;
			else if (item.typeId == 11)
				code = 24;
			else
				code = 13;
		}
		return (byte)code;
	}
	
	/**
	 * Draw a small icon bitmap at the given position.
	 */
	private static void drawIcon(int i1, int x, int y) {
		Image image = Game.loadImage("/u_24.png");
		int i4 = 16;
		int i5 = 2;
		int i6 = 2;
		// u_24 is a strip of 16 x 16 icons, drawn 2 pixels inside the slot frame.
		canvas.drawImageRegion(image, i1 * 16, 0, 16, 16, 0, x + 2, y + 2, 0);
	}
	
	/**
	 * Present a scrolling item list; returns the chosen row, -1 when
	 * cancelled, or -2 when switching tabs.
	 */
	private static int pickBag(Graphics graphics, byte[] codes, String[] names, String[] descs, int kind, String[] extra) {
		// Resets a selection left past the end of a shorter list.
		if (selectedRow >= names.length) {
			selectedRow = 0;
			scrollRow = 0;
		}
		drawMainFrame(graphics, true, true);
		drawGold(graphics);
		switch (kind) {
			case 0:
				drawTabs(graphics, 3);
				break;
			case 1:
				drawTabs(graphics, 4);
				break;
		}
		int visible = Math.min(names.length, 4);
		int result = -1;
		int i3 = 0;
		int i4 = originX + 4;
		int i5 = 176 - 2 * i4;
		int i6 = 32;
		int i7 = originY + 141;
		int i8 = i4 + i5;
		int i9 = i7 + i6 / 2;
		boolean flag = false;
		while (!flag) {
			GameCanvas.latchKeyEdges();
			// Returns selectedRow even when the list is empty; callers index items with it.
			if (GameCanvas.isFirePressed() || GameCanvas.isTapped(1)) {
				result = selectedRow;
				flag = true;
			} else if (GameCanvas.isRightSoftPressed() || GameCanvas.isTapped(2))
				flag = true;
			else if (GameCanvas.isKeyTapped(1) || GameCanvas.isTapped(19)) {
				if (selectedRow > 0) {
					--selectedRow;
					if (selectedRow < scrollRow)
						--scrollRow;
					i3 = 0;
				}
			} else if (GameCanvas.isKeyTapped(16) || GameCanvas.isTapped(20)) {
				if (selectedRow > -1 && selectedRow < names.length - 1) {
					++selectedRow;
					if (selectedRow >= scrollRow + visible)
						++scrollRow;
					i3 = 0;
				}
			} else if (GameCanvas.isKeyPressed(64) || GameCanvas.isKeyPressed(4)
					|| GameCanvas.isTapped(21) || GameCanvas.isTapped(22)) {
				// -2 means "switch tab". The arrow keys leave currentTab alone for runMainLoop's
				// left and right handling, while tab taps set it here.
				result = -2;
				flag = true;
			} else if (GameCanvas.isTapped(4)) {
				result = -2;
				flag = true;
				currentTab = 1;
			} else if (GameCanvas.isTapped(3)) {
				result = -2;
				flag = true;
				currentTab = 0;
			} else if (GameCanvas.isTapped(5)) {
				result = -2;
				flag = true;
				currentTab = 2;
			} else if (GameCanvas.isTapped(7)) {
				result = -2;
				flag = true;
				currentTab = 4;
			} else if (GameCanvas.isTapped(6)) {
				result = -2;
				flag = true;
				currentTab = 3;
			} else if (GameCanvas.isTapped(8) && names.length >= 1) {
				result = scrollRow;
				flag = true;
			} else if (GameCanvas.isTapped(9) && names.length >= 2) {
				result = scrollRow + 1;
				flag = true;
			} else if (GameCanvas.isTapped(10) && names.length >= 3) {
				result = scrollRow + 2;
				flag = true;
			} else if (GameCanvas.isTapped(11) && names.length >= 4) {
				result = scrollRow + 3;
				flag = true;
			}
			GameCanvas.endFrame();
			drawTabFrame(graphics, i4, i7, i5, i6, 0x0e1d3b);
			graphics.setColor(highlightColor);
			// The description box uses extra, while the rows use descs (the numbers).
			if (extra.length != 0 && extra[selectedRow] != null) {
				int i11 = extra[selectedRow].length() * GameCanvas.smallFont.charWidth('\u5355');
				if (i3 > i11 + i5)
					i3 = 0;
				if (i11 < i5) {
					GameCanvas.saveAndClip(graphics, i4 + 4, i7, i5 - 8, i6);
					canvas.drawText(graphics, extra[selectedRow], i4 + i5 / 2, i9, 3);
					GameCanvas.restoreClip(graphics);
				} else {
					i3 += 2;
					GameCanvas.saveAndClip(graphics, i4 + 4, i7, i5 - 8, i6);
					canvas.drawText(graphics, extra[selectedRow], i8 - i3, i9, 6);
					GameCanvas.restoreClip(graphics);
				}
			}
			drawBagRows(graphics, selectedRow, scrollRow, codes, names, descs);
			canvas.refresh();
			Game.flushFrame();
		}
		return result;
	}
	
	/**
	 * Draw the party gold counter.
	 */
	private static void drawGold(Graphics graphics) {
		drawNumberRow(graphics, 2, 1, encodeDigits(String.valueOf(Game.party.money)), contentX + 100, contentY + detailY + 4, 1);
	}
	
	
	
	// =====================================================================
	// Bag tab / item tab
	// =====================================================================
	
	/**
	 * Tab 3: equipment in the bag; equip it on a hero or sell it.
	 */
	private static boolean runBagPage(Graphics graphics) {
		boolean done = false;
		while (!done) {
			Item[] items = Game.party.listEquipment(new int[] {0, 1, 2, 3});
			String[] names = new String[items.length];
			String[] ss1 = new String[items.length];
			String[] ss2 = new String[items.length];
			byte[] codes = new byte[items.length];
			for (int i2 = 0; i2 < items.length; ++i2) {
				codes[i2] = itemIconCode(0, items[i2]);
				names[i2] = items[i2].name;
				ss1[i2] = String.valueOf(items[i2].count);
				ss2[i2] = items[i2].description;
			}
			// The list can shrink after equipping, selling or using, so the selection is pulled
			// back onto it.
			while (selectedRow >= names.length) {
				--selectedRow;
				scrollRow = Math.max(0, scrollRow - 1);
			}
			int a1 = pickBag(graphics, codes, names, ss1, 0, ss2);
			if (a1 >= 0) {
				Item item = items[a1];
				int i2 = 0;
				switch (runOptionsMenu(graphics, null, shopItems, true, false)) {
					case 0:
						Hero lb = pickHero(graphics);
						if (lb != null) {
							if (lb.canUse(0, item)) {
								lb.setItem(item.slot, item);
								// continue rebuilds the list so the equipped item leaves the bag
								// at once.
								continue;
							}
							showTimedText(graphics, lb.failMsg, -1, 2);
						}
						break;
					case 1:
						tradeItem(graphics, 0, item);
						break;
				}
				continue;
			}
			// -1 (cancel) leaves the whole party screen; -2 returns to the tab loop.
			if (a1 != -2)
				return true;
			done = true;
		}
		return false;
	}
	
	/**
	 * Tab 4: consumable items; use one on a hero (or all heroes) or sell it.
	 */
	private static boolean runQuestPage(Graphics graphics) {
		Arena arena = Game.party;
		int length = heroes.length;
		boolean done = false;
		while (!done) {
			Item[] items = Game.party.listItems(new int[] {0}, true);
			String[] names = new String[items.length];
			String[] ss1 = new String[items.length];
			String[] ss2 = new String[items.length];
			byte[] codes = new byte[items.length];
			boolean[] zs = new boolean[items.length];
			for (int i2 = 0; i2 < items.length; ++i2) {
				names[i2] = items[i2].name;
				ss1[i2] = String.valueOf(items[i2].count);
				ss2[i2] = items[i2].description;
				if (items[i2].category == 1)
					ss2[i2] = ss2[i2] + "," + items[i2].requiredLevel + "\u7ea7\u53ef\u7528";
				codes[i2] = itemIconCode(1, items[i2]);
				// zs is filled but not read in this method.
				if (items[i2].category == 0 || items[i2].category == 2)
					zs[i2] = !items[i2].locked;
			}
			while (selectedRow >= names.length) {
				--selectedRow;
				scrollRow = Math.max(0, scrollRow - 1);
			}
			int a1 = pickBag(graphics, codes, names, ss1, 1, ss2);
			if (a1 >= 0) {
				Item item = items[a1];
				switch (runOptionsMenu(graphics, null, equipItems, true, false)) {
					case 0:
						// Target 2 applies the item to every hero that can use it and consumes one
						// item in total.
						if (item.category == 0 && item.targetMode == 2) {
							boolean flag = false;
							boolean[] zs1 = new boolean[heroes.length];
							for (int i3 = 0; i3 < heroes.length; ++i3) {
								if (heroes[i3].canUse(1, item)) {
									flag = true;
									zs1[i3] = true;
								}
							}
							if (!flag) {
								showTimedText(graphics, "\u4e0d\u80fd\u4f7f\u7528", -1, 2);
								break;
							}
							for (int i3 = 0; i3 < zs1.length; ++i3) {
								if (zs1[i3])
									heroes[i3].applyItem(arena, item);
							}
							arena.removeItem(item.typeId, 1);
							break;
						}
						Hero lb = pickHero(graphics);
						if (item.category == 0) {
							if (lb != null) {
								if (lb.canUse(1, item)) {
									lb.applyItem(arena, item);
									// After use, every effect timer of the hero is set to -1.
									for (int i3 = 0; i3 < lb.popupTimers.length; ++i3)
										lb.popupTimers[i3] = -1;
									arena.removeItem(item.typeId, 1);
									break;
								}
								showTimedText(graphics, lb.failMsg, -1, 2);
							}
							break;
						}
						if (item.category == 1) {
							if (lb != null) {
								if (lb.canUse(1, item)) {
									lb.applyItem(arena, item);
									arena.removeItem(item.typeId, 1);
								}
								// This message is shown after a category 1 item too, whether the
								// use succeeded or not.
								showTimedText(graphics, lb.failMsg, -1, 2);
							}
							break;
						}
						showTimedText(graphics, "\u7269\u54c1\u4e0d\u80fd\u4f7f\u7528", -1, 2);
						break;
					case 1:
						tradeItem(graphics, 1, item);
						break;
				}
				continue;
			}
			if (a1 != -2)
				return true;
			done = true;
		}
		return false;
	}
	
	// =====================================================================
	// Shop interface
	// =====================================================================
	
	/**
	 * Ask the player to choose a hero; return it, or null when cancelled.
	 */
	private static Hero pickHero(Graphics graphics) {
		String[] names = new String[heroes.length];
		for (int i1 = 0; i1 < names.length; ++i1)
			names[i1] = ((BattleUnit) heroes[i1]).name;
		int a1 = runOptionsMenu(graphics, null, names, true, false);
		if (a1 < 0)
			return null;
		return heroes[a1];
	}
	
	/**
	 * Shop entry menu; the first option opens the shop's goods.
	 */
	public static void runShopPage(Graphics graphics, int i1, Page lf) {
		loadHeroes();
		int i2 = 0;
		String[] shopNames = StringTable.shopCategories;
		selectedRow = 0;
		scrollRow = 0;
		boolean done = false;
		while (!done) {
			lf.renderScene(graphics);
			// Only the first category (index 0) opens the goods; any other choice or cancel
			// leaves.
			if (runOptionsMenu(graphics, "\u6b22\u8fce\u5149\u4e34", shopNames, true, false) == i2)
				runShop(graphics, i1);
			else
				done = true;
		}
		unloadHeroes();
	}
	
	/**
	 * Browse one shop's goods and buy from it.
	 */
	private static void runShop(Graphics graphics, int i1) {
		// s1 is the shop kind: 0 sells equipment and uses trade mode 2, anything else uses mode 3.
		// It also selects the icon mapping.
		short s1 = Game.shopItemsTable[i1][0][0];
		boolean done = false;
		Game.currentScreen.cameraSnap = true;
		while (!done) {
			Item[] items = ItemRepo.itemsFor(s1, Game.shopItemsTable[i1][1]);
			String[] names = new String[items.length];
			String[] ss1 = new String[items.length];
			String[] ss2 = new String[items.length];
			byte[] codes = new byte[items.length];
			for (int i3 = 0; i3 < items.length; ++i3) {
				codes[i3] = itemIconCode(s1, items[i3]);
				names[i3] = items[i3].name;
				ss1[i3] = String.valueOf(items[i3].price);
				ss2[i3] = items[i3].description;
				if (s1 == 1 && items[i3].category == 1)
					ss2[i3] = ss2[i3] + "," + items[i3].requiredLevel + "\u7ea7\u53ef\u7528";
			}
			int a1 = pickBag(graphics, codes, names, ss1, 2, ss2);
			if (a1 >= 0) {
				if (s1 == 0)
					tradeItem(graphics, 2, items[a1]);
				else
					tradeItem(graphics, 3, items[a1]);
				continue;
			}
			done = true;
		}
	}
	
	
	
	// =====================================================================
	// Battle loader
	// =====================================================================
	
	public static void loadBattle() {
		Arena arena = Game.party;
		int count = 0;
		for (int i2 = 0; i2 < arena.memberCount; ++i2) {
			// count stops growing at 4, so at most four living heroes enter battle. The second loop
			// stops at that count, so the array fills exactly.
			if (Game.party.members[i2].alive && count <= 3)
				++count;
		}
		battleHeroes = new Hero[count];
		int i2 = 0;
		for (int i3 = 0; i3 < arena.memberCount; ++i3) {
			if (Game.party.members[i3].alive && i2 < count)
				battleHeroes[i2++] = Game.party.members[i3];
		}
		battlePanel = new Sprite2("ui_battle", 0, true, 3);
		battleEffect = Game.loadCachedImage("/u_25.png");
		Battle.paused = false;
		int bgIndex = stageIndex;
		if (bgIndex < 1 && bgIndex > 4)
			bgIndex = 1;
		battleBackground = Game.loadCachedImage("/b_bat" + bgIndex + ".png");
		// bgIndex indexes a 5-entry table, so stageIndex must be 0..4.
		backgroundOffset = (new int[] {0, 0, 0, 0, 0})[bgIndex];
	}
	
	/**
	 * Release battle images and sprites.
	 */
	public static void unloadBattle() {
		battlePanel.unload(3);
		battlePanel = null;
		battleBackground = null;
		battleOverlay = null;
		battleEffect = null;
		battleHeroes = null;
		Game.setScene(2);
		// Scene 2 is set, then scene 3.
		Game.setScene(3);
	}
	
	
	
	// =====================================================================
	// Current message
	// =====================================================================
	
	/**
	 * Set the current battle message text and draw it.
	 */
	public static void setMessage(String message) {
		pendingMessage = message;
		drawMessage(Game.mainGraphics);
	}
	
	/**
	 * Paint the current battle message, if any.
	 */
	public static void drawMessage(Graphics graphics) {
		if (pendingMessage == null || pendingMessage == "")
			return;
		int i1 = 30;
		graphics.setColor(0);
		if (176 == 176)
			canvas.drawText(graphics, pendingMessage, 20, 14, 2);
		else
			canvas.drawText(graphics, pendingMessage, 30, 14, 2);
	}
	
	
	
	// =====================================================================
	// Target selection
	// =====================================================================
	
	/**
	 * Let the player mark up to `max` consecutive units; returns them, or null when cancelled.
	 */
	public static BattleUnit[] pickUnits(BattleUnit[] units, int max, boolean allowCancel) {
		// An empty list or max 0 returns an empty array rather than null; null means cancelled.
		if (units.length == 0 || max == 0)
			return new BattleUnit[0];
		// Clears held input so the press that opened the picker does not select at once.
		GameCanvas.resetInput();
		int min = Math.min(max, units.length);
		Vector vector = new Vector();
		int i2 = 0;
		// The name of the unit under the cursor is shown as the battle message.
		setMessage(((BattleUnit)units[i2]).name);
		boolean done = false;
		while (!done) {
			GameCanvas.latchKeyEdges();
			if (GameCanvas.isKeyTapped(1)
					|| GameCanvas.isTapped(19)) {
				--i2;
				if (i2 < 0)
					i2 += units.length;
				setMessage(((BattleUnit)units[i2]).name);
			} else if (GameCanvas.isKeyTapped(16)
					|| GameCanvas.isTapped(20)) {
				i2++;
				i2 %= units.length;
				setMessage(((BattleUnit)units[i2]).name);
			} else if (GameCanvas.isKeyTapped(256)
					|| GameCanvas.isTapped(23)) {
				for (int i4 = 0; i4 < units.length; ++i4) {
					if (units[i4].showHighlight)
						vector.addElement(units[i4]);
				}
				done = true;
			} else if (allowCancel && (GameCanvas.isRightSoftPressed()
					|| GameCanvas.isTapped(24))) {
				for (int i4 = 0; i4 < units.length; ++i4)
					units[i4].showHighlight = false;
				GameCanvas.endFrame();
				return null;
			} else if (GameCanvas.isKeyTapped(8)
					|| GameCanvas.isTapped(18)) {
				// The auto-battle toggle also confirms the current marks.
				if (Battle.paused)
					Battle.paused = false;
				else
					Battle.paused = true;
				GameCanvas.resetInput(); // as in pickSkill
				for (int i4 = 0; i4 < units.length; ++i4) {
					if (units[i4].showHighlight)
						vector.addElement(units[i4]);
				}
				done = true;
			}
			GameCanvas.endFrame();
			for (int i4 = 0; i4 < units.length; ++i4) {
				// The marks form a run of min units starting at the cursor and wrapping past the
				// end. For example, 5 units, min 2 and cursor 4 mark units 4 and 0.
				if (i4 >= min - (units.length - i2) && (i4 < i2 || i4 >= i2 + min))
					units[i4].showHighlight = false;
				else
					units[i4].showHighlight = true;
			}
			repeatFrames(1);
		}
		// All marks are cleared before returning, so pickedFlag is set only while the picker runs.
		for (int i4 = 0; i4 < units.length; ++i4)
			units[i4].showHighlight = false;
		BattleUnit[] picked = new BattleUnit[vector.size()];
		for (int i4 = 0; i4 < vector.size(); ++i4)
			picked[i4] = (BattleUnit) vector.elementAt(i4);
		return picked;
	}
	
	
	
	// =====================================================================
	// Battle command wheel
	// =====================================================================
	
	/**
	 * Show the battle command wheel and return the chosen command (1-6).
	 */
	public static int pickSkill(Hero lb) {
		// Command numbers: 1 centre, 2 right, 3 down, 4 left, 5 up, 6 cancel. Pressing a direction
		// again from that command returns to 1.
		int result = 1;
		Graphics gfx = Game.mainGraphics;
		// As in pickUnits: the press that closed a refusal popup must not confirm the wheel.
		GameCanvas.resetInput();
		battlePanel.play(1, false, false, true, false, 88, 134);
		boolean shown = false;
		// Blocks until the panel's opening animation finishes, then shows frame 1.
		while (!shown) {
			drawScene(gfx);
			drawBattleHeroes(Game.mainGraphics);
			battlePanel.paint(gfx, 0, 40);
			canvas.refresh();
			battlePanel.animate();
			if (battlePanel.finished) {
				shown = true;
				battlePanel.setAction(1, false);
			}
		}
		boolean done = false;
		while (!done) {
			GameCanvas.latchKeyEdges();
			if (GameCanvas.isKeyPressed(1)
					|| GameCanvas.isTapped(19)) {
				if (result == 3)
					result = 1;
				else
					result = 5;
				battlePanel.setAction(result, false);
			} else if (GameCanvas.isKeyPressed(16)
					|| GameCanvas.isTapped(20)) {
				if (result == 5)
					result = 1;
				else
					result = 3;
				battlePanel.setAction(result, false);
			} else if (GameCanvas.isKeyPressed(64)
					|| GameCanvas.isTapped(21)) {
				if (result == 2)
					result = 1;
				else
					result = 4;
				battlePanel.setAction(result, false);
			} else if (GameCanvas.isKeyPressed(4)
					|| GameCanvas.isTapped(22)) {
				if (result == 4)
					result = 1;
				else
					result = 2;
				battlePanel.setAction(result, false);
			} else if (GameCanvas.isKeyPressed(8)
					|| GameCanvas.isTapped(18)) {
				if (Battle.paused)
					Battle.paused = false;
				else
					Battle.paused = true;
				// The held key must not reach the units' own toggle (BattleUnit.paint) and undo it.
				GameCanvas.resetInput();
				result = 1;
				done = true;
			} else if (GameCanvas.isKeyTapped(256)
					|| GameCanvas.isTapped(23)) {
				battlePanel.setAction(6, false);
				// The closing animation plays before the chosen command is returned.
				while (!done) {
					drawScene(gfx);
					drawBattleHeroes(Game.mainGraphics);
					battlePanel.paint(gfx, 0, 30);
					battlePanel.animate();
					canvas.refresh();
					if (battlePanel.finished)
						done = true;
				}
				done = true;
			} else if (GameCanvas.isRightSoftPressed()
					|| GameCanvas.isTapped(24)) {
				result = 6;
				battlePanel.setAction(result, false);
				while (!done) {
					drawScene(gfx);
					drawBattleHeroes(Game.mainGraphics);
					battlePanel.paint(gfx, 0, 30);
					battlePanel.animate();
					canvas.refresh();
					if (battlePanel.finished)
						done = true;
				}
				done = true;
			}
			GameCanvas.endFrame();
			if (!done) {
				drawScene(gfx);
				battlePanel.paint(gfx, 0, 40);
				battlePanel.animate();
			}
			canvas.refresh();
			Game.sleep(80L);
			Game.flushFrame();
		}
		return result;
	}
	
	
	
	// =====================================================================
	// Battle hero status
	// =====================================================================
	
	/**
	 * Draw one hero's badge with HP and MP bars; gender 0 on the left, else on the right.
	 */
	private static void drawBattleOverlay(Graphics graphics, Image image, Hero lb, int i1) {
		if (lb.gender == 2)
			return;
		int width = image.getWidth();
		int i2 = image.getHeight() / 2;
		int i3 = 13;
		int i4 = 163;
		int i5 = i3;
		int i6 = 176 - i3 - width;
		Image image1 = Game.loadCachedImage("/u_36.png");
		Image image2 = Game.loadCachedImage("/u_37.png");
		Image image3 = Game.loadCachedImage("/u_38.png");
		int width1 = image2.getWidth();
		int height = image2.getHeight();
		int i7 = i5;
		int i8 = 163 + i2;
		int i9 = i6;
		int i10 = i8;
		int i11 = i5 + 5;
		int i12 = i6 + 5;
		int i13 = 163 + i2 + 2;
		int i14 = i13;
		int i15 = i5 + 5;
		int i16 = i6 + 5;
		int i17 = 163 + i2 + 2 + 3;
		int i18 = i17;
		// Bar lengths are the image width scaled by hp/maxHp and mp/maxMp, so maxHp and maxMp must
		// be non-zero. For example, width 40 with 30/60 HP gives 20 pixels.
		int i19 = width1 * ((BattleUnit) lb).hp / ((BattleUnit) lb).maxHp;
		int i20 = width1 * ((BattleUnit) lb).mp / lb.maxMp;
		if (lb.gender == 0) {
			canvas.drawImageRegion(image, 0, lb.gender * i2, width, i2, 0, i5, 163, 0);
			graphics.drawImage(image1, i7, i8, 0);
			canvas.drawImageRegion(image2, 0, 0, i19, height, 0, i11, i13, 0);
			canvas.drawImageRegion(image3, 0, 0, i20, height, 0, i15, i17, 0);
		} else {
			canvas.drawImageRegion(image, 0, lb.gender * i2, width, i2, 0, i6, 163, 0);
			graphics.drawImage(image1, i9, i10, 0);
			canvas.drawImageRegion(image2, 0, 0, i19, height, 0, i12, i14, 0);
			canvas.drawImageRegion(image3, 0, 0, i20, height, 0, i16, i18, 0);
		}
	}
	
	/**
	 * Draw all battle heroes' status overlays.
	 */
	public static void drawBattleHeroes(Graphics graphics) {
		for (int i1 = 0; i1 < battleHeroes.length; ++i1)
			drawBattleOverlay(graphics, battleEffect, battleHeroes[i1], i1);
	}
	
	
	
	// =====================================================================
	// Quest log
	// =====================================================================
	
	/**
	 * Show the current main quest and the list of active side quests; fire opens a quest's text.
	 */
	public static void drawSkipRow() {
		Graphics gfx = Game.mainGraphics;
		boolean done = false;
		int r1 = originX;
		int s21 = originY;
		int i2 = 176 - r1 * 2;
		int i3 = 208;
		int i4 = 85;
		int i5 = 26;
		int i6 = r1 + (i2 - i4) / 2;
		int i7 = s21 + 10;
		int i8 = 146;
		int i9 = 42;
		int i10 = r1 + (i2 - i8) / 2;
		int i11 = i7 + i5 - 10;
		int i12 = i4;
		int i13 = i5;
		int i14 = r1 + (i2 - i12) / 2;
		int i15 = i11 + 5 + i9;
		int i16 = 146;
		int i17 = 90;
		int i18 = r1 + (i2 - i16) / 2;
		int i19 = i15 + i13 - 10;
		String s1 = "\u4e3b\u7ebf\u4efb\u52a1";
		String s2 = "\u5206\u652f\u4efb\u52a1";
		int i20 = 0;
		int i21 = 24;
		int i22 = 0;
		int i23 = 0;
		int length = StringTable.quests.length;
		Vector vector = new Vector();
		int i24 = 4;
		for (int i25 = 0; i25 < length; ++i25) {
			// Quest i is read from Game.vars[i + 4]; states 1 and 2 count as active.
			if (Game.vars[i25 + i24] == 1 || Game.vars[i25 + i24] == 2)
				vector.addElement(new Integer(i25));
		}
		String[] ss = new String[vector.size()];
		String[] ss1 = new String[vector.size()];
		for (int i25 = 0; i25 < ss.length; ++i25) {
			ss[i25] = StringTable.quests[((Integer) vector.elementAt(i25)).intValue()][0][0];
			ss1[i25] = StringTable.quests[((Integer) vector.elementAt(i25)).intValue()][1][0];
		}
		vector.removeAllElements();
		// At most 3 side quests are shown at a time.
		int min = Math.min(ss.length, 3);
		while (!done) {
			GameCanvas.latchKeyEdges();
			if (GameCanvas.isRightSoftPressed()
					|| GameCanvas.isTapped(2))
				done = true;
			else if (GameCanvas.isFirePressed()
					|| GameCanvas.isTapped(1)) {
				if (ss1 != null && ss1.length > 0)
					scrollText(gfx, ss1[i22], true);
			} else if (GameCanvas.isKeyTapped(1)
					|| GameCanvas.isTapped(19)) {
				// Moving up scrolls the window while its top is at or below the new selection.
				if (i22 > 0 && i23 >= --i22 && i23 > 0)
					--i23;
			} else if (GameCanvas.isKeyTapped(16)
					|| GameCanvas.isTapped(20)) {
				if (i22 < ss.length - 1) {
					++i22;
					if (i22 > i23 + 1 && i23 < ss.length - min)
						++i23;
				}
			} else if (GameCanvas.isKeyPressed(32))
				done = true;
			GameCanvas.endFrame();
			drawTabFrame(gfx, r1, s21, i2, i3, 0x0e1d3b);
			drawDialogFrame(gfx, r1, s21, i2, i3, true, true);
			drawTabFrame(gfx, i10, i11, i8, i9, fillColor);
			drawTabFrame(gfx, i6, i7, i4, i5, fillColor);
			gfx.setColor(highlightColor);
			canvas.drawText(gfx, s1, i6 + i4 / 2, i7 + i5 / 2, 3);
			if (Game.pendingText.length() != 0 && Game.pendingText != null) {
				int a1 = measureText(gfx, Game.pendingText, 1);
				if (i20 > a1 + i8)
					i20 = 0;
				if (a1 < i8) {
					GameCanvas.saveAndClip(gfx, i10 + 4, i11, i8 - 8, i9);
					canvas.drawText(gfx, Game.pendingText, i10 + i8 / 2, i11 + i9 / 2, 3);
					GameCanvas.restoreClip(gfx);
				} else {
					i20 += 2;
					GameCanvas.saveAndClip(gfx, i10 + 4, i11, i8 - 8, i9);
					canvas.drawText(gfx, Game.pendingText, i10 + i8 - i20, i11 + i9 / 2, 6);
					GameCanvas.restoreClip(gfx);
				}
			}
			drawTabFrame(gfx, i18, i19, i16, i17, fillColor);
			drawTabFrame(gfx, i14, i15, i12, i13, fillColor);
			gfx.setColor(highlightColor);
			canvas.drawText(gfx, s2, i14 + i12 / 2, i15 + i13 / 2, 3);
			if (ss.length != 0) {
				for (int i25 = 0; i25 < min; ++i25) {
					if (i23 + i25 != i22) {
						gfx.setColor(textColor);
						canvas.drawText(gfx, ss[i23 + i25], i18 + i16 / 2, i19 + i25 * 24 + 20, 3);
					} else {
						gfx.setColor(highlightColor);
						canvas.drawText(gfx, ss[i23 + i25], i18 + i16 / 2, i19 + i25 * 24 + 20, 3);
					}
				}
			}
			canvas.refresh();
			Game.flushFrame();
		}
	}
	
	
	
	// =====================================================================
	// Battle item selection
	// =====================================================================
	
	/**
	 * Let the player pick an item the hero can use in battle; returns it, or null when cancelled.
	 */
	public static Item pickHeroFrom(Item[] items, Hero lb, int i1) {
		Item ln = null;
		Graphics gfx = Game.mainGraphics;
		if (items.length <= 0) {
			showTimedText(gfx, "\u6682\u65e0", 20, 0);
			return null;
		}
		int min = Math.min(items.length, 3);
		int sel = 0;
		int first = 0;
		// With more than two items the second starts selected, so it shows in the middle.
		if (items.length > 2)
			sel = 1;
		boolean done = false;
		int i5 = 30;
		int i6 = 73;
		int i7 = 4;
		int i8 = (176 - 34 * min) / 2;
		int i9 = 208 / 5;
		int i10 = 0x0e1d3b;
		Image image;
		int i11;
		int i12;
		int i13;
		int i14;
		if (i1 == 2) {
			image = Game.loadImage("/u_27.png");
			// u_27 holds 12 icons across and u_28 17; the top row is the normal look and the
			// bottom row the selected one. typeId picks the column.
			i11 = image.getWidth() / 12;
			i12 = image.getHeight() / 2;
			i13 = i8 + (30 - i11) / 2;
			i14 = i9 + (73 - i12) / 2;
		} else {
			image = Game.loadImage("/u_28.png");
			i11 = image.getWidth() / 17;
			i12 = image.getHeight() / 2;
			i13 = i8 + (30 - i11) / 2;
			i14 = i9 + (73 - i12) / 2 - 4;
		}
		int i15 = 145;
		int i16 = 31;
		int i17 = (176 - i15) / 2;
		int i18 = i9 + 73 + 7;
		int i19 = i17 + i15;
		int i20 = i18 + i16 / 2;
		int scrollX = 0;
		while (!done) {
			GameCanvas.latchKeyEdges();
			if (GameCanvas.isKeyTapped(64) || GameCanvas.isTapped(21)) {
				scrollX = 0;
				if (sel > 0 && first >= --sel && first > 0)
					--first;
			} else if (GameCanvas.isKeyTapped(4) || GameCanvas.isTapped(22)) {
				scrollX = 0;
				if (sel < items.length - 1) {
					++sel;
					if (sel > first + 1 && first < items.length - min)
						++first;
				}
			} else if (GameCanvas.isFirePressed() || GameCanvas.isTapped(23)) {
				if (items.length == 0)
					continue;
				ln = items[sel];
				// An item the hero cannot use shows failMsg over the battle scene, and the picker
				// stays open.
				if (!lb.canUse(i1, ln))
					showTimedText(gfx, lb.failMsg, -1, 3);
				else
					done = true;
			} else if (GameCanvas.isRightSoftPressed() || GameCanvas.isTapped(24)) {
				ln = null;
				done = true;
			}
			GameCanvas.endFrame();
			drawScene(gfx);
			for (int i22 = 0; i22 < min; ++i22) {
				if (items[i22 + first] != null) {
					drawTabFrame(gfx, i8 + i22 * 34, i9, 30, 73, 0x0e1d3b);
					// Mode 1 also shows the stock count below each icon.
					if (i1 == 1)
						drawNumberRow(gfx, 2, 1, encodeDigits(String.valueOf(items[first + i22].count)), i8 + i22 * 34 + 15, i9 + 73 - 12, 2);
					int i23 = items[first + i22].typeId * i11;
					if (i22 + first != sel)
						canvas.drawImageRegion(image, i23, 0, i11, i12, GameCanvas.transformFlags(false, false), i13 + i22 * 34, i14, 0);
					else
						canvas.drawImageRegion(image, i23, i12, i11, i12, GameCanvas.transformFlags(false, false), i13 + i22 * 34, i14, 0);
				}
			}
			drawTabFrame(gfx, i17, i18, i15, i16, 0x0e1d3b);
			gfx.setColor(highlightColor);
			if (items.length != 0 && items[sel].description != null) {
				int i22 = items[sel].description.length() * GameCanvas.smallFont.charWidth('\u5355');
				if (scrollX > i22 + i15)
					scrollX = 0;
				if (i22 < i15) {
					GameCanvas.saveAndClip(gfx, i17 + 4, i18, i15 - 8, i16);
					canvas.drawText(gfx, items[sel].description, i17 + i15 / 2, i20, 3);
					GameCanvas.restoreClip(gfx);
				} else {
					scrollX += 2;
					GameCanvas.saveAndClip(gfx, i17 + 4, i18, i15 - 8, i16);
					canvas.drawText(gfx, items[sel].description, i19 - scrollX, i20, 6);
					GameCanvas.restoreClip(gfx);
				}
			}
			canvas.refresh();
			Game.flushFrame();
		}
		return ln;
	}
	
	
	
	// =====================================================================
	// Item list over the battle scene
	// =====================================================================
	
	/**
	 * List items with their prices over the battle scene; fire opens the purchase dialog.
	 */
	public static void runDetailPage(Hero lb, Item[] lns) {
		if (Game.multiplier > 1)
			setMessage("");
		else
			setMessage("");
		int i1 = 0;
		int i2 = 28;
		int i3 = 176;
		int i4 = 125;
		int i5 = 24;
		Graphics gfx = Game.mainGraphics;
		int i11 = 0;
		String[] ss = new String[lns.length];
		String[] ss1 = new String[lns.length];
		String[][] ss2 = new String[lns.length][];
		for (int i12 = 0; i12 < lns.length; ++i12) {
			ss[i12] = lns[i12].name;
			ss1[i12] = String.valueOf(lns[i12].price);
			ss2[i12] = GameAudioUtil.wrapText(lns[i12].description, '|', 148);
		}
		int i12 = 0;
		int i13 = 0;
		int i15 = 0;
		int i16 = 125;
		int i17 = 176;
		int i18 = 40;
		int i19 = (176 - i17) / 2;
		int i20 = 153 - i18;
		int i21 = i19 + i17;
		int i22 = i20 + i18 / 2;
		boolean done = false;
		while (!done) {
			GameCanvas.latchKeyEdges();
			if (GameCanvas.isFirePressed()
					|| GameCanvas.isTapped(23))
				tradeItem(gfx, 5, lns[i12]);
			else if (GameCanvas.isRightSoftPressed()
					|| GameCanvas.isTapped(24))
				done = true;
			else if (GameCanvas.isKeyTapped(1)
					|| GameCanvas.isTapped(19)) {
				if (i12 > 0 && --i12 < i13)
					--i13;
			} else if ((GameCanvas.isKeyTapped(16)
					|| GameCanvas.isTapped(20)) && i12 < ss.length - 1) {
				++i12;
				// The window shows 3 rows and scrolls once the selection is more than 2 below its
				// top.
				if (i12 - i13 > 2 && i13 < ss.length - 1)
					++i13;
			}
			GameCanvas.endFrame();
			drawScene(gfx);
			drawBattleHeroes(Game.mainGraphics);
			drawTabFrame(gfx, 0, 28, 176, 125, 0x0e1d3b);
			i11++;
			for (int i23 = 0; i23 < 3; ++i23) {
				if (i12 != i13 + i23)
					gfx.setColor(textColor);
				else
					gfx.setColor(highlightColor);
				if (i13 + i23 < ss.length) {
					canvas.drawText(gfx, ss[i13 + i23], 14, 43 + i23 * 24 + 11, 6);
					canvas.drawText(gfx, ss1[i13 + i23], 162, 43 + i23 * 24 + 11, 10);
				}
			}
			// Only the first wrapped line of the description is shown, as a marquee.
			if (ss2[i12][0].length() != 0) {
				gfx.setColor(highlightColor);
				int i23 = ss2[i12][0].length() * GameCanvas.smallFont.charWidth('\u5355');
				if (i11 > i23 + i17)
					i11 = 0;
				if (i23 < i17) {
					GameCanvas.saveAndClip(gfx, i19 + 4, i20, i17 - 8, i18);
					canvas.drawText(gfx, ss2[i12][0], i19 + i17 / 2, i22, 3);
					GameCanvas.restoreClip(gfx);
				} else {
					i11 += 2;
					GameCanvas.saveAndClip(gfx, i19 + 4, i20, i17 - 8, i18);
					canvas.drawText(gfx, ss2[i12][0], i21 - i11, i22, 6);
					GameCanvas.restoreClip(gfx);
				}
			}
			canvas.refresh();
			Game.flushFrame();
		}
	}
	
	/**
	 * Redraw the battle scene for the given number of frames.
	 */
	public static void repeatFrames(int count) {
		for (int i2 = 0; i2 < count; ++i2) {
			drawScene(Game.mainGraphics);
			drawBattleHeroes(Game.mainGraphics);
			canvas.refresh();
			Game.flushFrame();
		}
	}
	
	
	
	// =====================================================================
	// Background / scene rendering
	// =====================================================================
	
	/**
	 * Full battle scene: background, the units and the current message.
	 */
	public static void drawScene(Graphics graphics) {
		drawBackground(graphics);
		// The background is drawn before the units so they paint over it, and the message is drawn
		// last.
		Battle.instance.sortUnits();
		drawMessage(graphics);
	}
	
	/**
	 * Draw the battle background with shake, flash, stars and the bottom panel.
	 */
	public static void drawBackground(Graphics graphics) {
		int i1 = 2;
		if (blankScreen) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 208);
		} else if (flashTicks-- > 0 && flashTicks % 2 == 0) {
			graphics.setColor(flashColor);
			graphics.fillRect(0, 0, 176, 208);
		} else {
			int i2 = 0;
			int i3 = 0;
			// A shake lasts 7 frames. shakeTick is incremented before indexing, so the offset is
			// taken at shakeTick - 1 and the shake starts with the largest one.
			if (shakeTick++ < shakeOffsets.length) {
				if (shakeHorizontal)
					i2 += shakeOffsets[shakeTick - 1];
				if (shakeVertical)
					i3 += shakeOffsets[shakeTick - 1];
			}
			int width = battleBackground.getWidth();
			// Tiles needed to cover 176 pixels, rounded up. For example, a 64-pixel image needs 2
			// + 1 = 3 tiles.
			int i4 = 176 / width + (176 % width > 0 ? 1 : 0);
			for (int i5 = 0; i5 < i4; ++i5)
				graphics.drawImage(battleBackground, i2 + i5 * width, 28, 0);
			int i5 = 55;
			Image image = Game.loadCachedImage("/u_33.png");
			Image image1 = Game.loadCachedImage("/u_34.png");
			int i6 = image.getWidth() + 10;
			int i7 = 22;
			int i8 = 208 - 55;
			int i9 = (176 - i6) / 2;
			int i10 = i8 + 16;
			int i11 = i9 + (i6 - image.getWidth()) / 2;
			int i12 = i10 + (22 - image.getHeight()) / 2;
			updateStars(graphics);
			drawFrameWithCorners(graphics, 0, i8, 176, 55, true, panelColors, panelFillColor);
			drawTabFrame(graphics, i9, i10, i6, 22, panelFillColor);
			ButtonLayout.register(18, i9, i10, i6, 22);
			if (Battle.paused)
				graphics.drawImage(image, i11, i12, 0);
			else
				graphics.drawImage(image1, i11, i12, 0);
		}
	}
	
	/**
	 * Initialise the star particles on the first call; afterwards move and draw them.
	 */
	public static void updateStars(Graphics graphics) {
		Random random = new Random();
		// The first call only seeds the stars and draws nothing.
		if (!starsReady) {
			for (int i1 = 0; i1 < 120; ++i1) {
				// nextInt() % 100 may be negative, so starting positions range over about
				// -174..174. The first move wraps them into 0..175 and 0..207.
				starX[i1] = random.nextInt() % 100 * 176 / 100;
				starY[i1] = random.nextInt() % 100 * 208 / 100;
				// Speed is -1, 0 or 1, and brightness 0 or ±1; any non-zero brightness draws a
				// single pixel.
				starSpeed[i1] = random.nextInt() % 2;
				starBright[i1] = (byte)(random.nextInt() % 2);
			}
			starsReady = true;
			return;
		}
		graphics.setColor(255, 255, 255);
		if (starsMoving) {
			if (twinkleTimer > 1) {
				--twinkleTimer;
			} else {
				// Every 20 ± 7 frames a new direction of -1 or 1 is drawn; 0 is rejected.
				twinkleTimer = 20 + random.nextInt() % 8;
				twinkleDir = random.nextInt() % 2;
				while (twinkleDir == 0)
					twinkleDir = random.nextInt() % 2;
			}
		}
		for (int i1 = 0; i1 < 120; ++i1) {
			if (starsMoving) {
				starX[i1] += starSpeed[i1];
				starY[i1]--;
				int[] xs = starX;
				int i2 = starX[i1];
				// Adding the screen size before the modulo keeps a coordinate that has just gone
				// past -1 on screen.
				xs[i1] = (i2 + 176) % 176;
				int[] ys = starY;
				int i3 = starY[i1];
				ys[i1] = (i3 + 208) % 208;
			}
			if (starBright[i1] != 0)
				graphics.drawLine(starX[i1], starY[i1], starX[i1], starY[i1] - 0);
			else
				graphics.drawRect(starX[i1], starY[i1], 1, 1);
		}
	}
	
	
	
	// =====================================================================
	// Battle-UI helpers
	// =====================================================================
	
	/**
	 * Set whether the battle background should be drawn black.
	 */
	public static void setBlank(boolean blank) {
		blankScreen = blank;
	}
	
	/**
	 * Start a screen shake and vibrate.
	 */
	public static void startFlash(boolean horizontal, boolean vertical) {
		GameAudioUtil.vibrate2(500);
		shakeTick = 0;
		shakeVertical = vertical;
		shakeHorizontal = horizontal;
	}
	
	/**
	 * Flash the screen in a colour for the given number of blinks.
	 */
	public static void startFade(int ticks, int color) {
		flashColor = color;
		// Doubled because drawBackground flashes only on every other frame.
		flashTicks = ticks * 2;
	}
	
	/**
	 * Draw the skip hint in the lower-left corner.
	 */
	private static void drawSkipButton(Graphics graphics) {
		graphics.setColor(0x11545d);
		canvas.drawText(graphics, "\u8df3\u8fc7", 2, 188, 0);
	}
	
	
	
	// =====================================================================
	// Credit screen
	// =====================================================================
	
	/**
	 * Show the "to be continued" text, then wait for a key.
	 */
	public static void drawWaiting(Graphics graphics) {
		GameAudioUtil.playMusic(0, true);
		drawCredit(graphics, "\u5f85\u7eed\u2026\u2026", 0xffff00, true, true);
		Game.waitForKey();
	}
	
	/**
	 * Fade multi-line text in over 60 frames; unless `fade` is set it fades out again.
	 */
	private static void drawCredit(Graphics graphics, String text, int i1, boolean center, boolean fade) {
		int i2 = 24;
		String[] lines = GameAudioUtil.wrapText(text, '|', 176);
		int top = (208 - lines.length * 24) / 2;
		int i4 = 20;
		int[] ramp = GameAudioUtil.makeGradient(20, 0, i1);
		int i5 = 0;
		// 60 frames: fade in over frames 0-19, hold, then fade out over 40-59 unless fade is set.
		// At frame 40, 59 - 40 = 19 keeps the colour continuous.
		for (int i6 = 0; i6 < 60; ++i6) {
			fillScreen(graphics, 0);
			int i7;
			if (i6 < 20)
				i7 = ramp[i6];
			else if (!fade && i6 >= 40)
				i7 = ramp[59 - i6];
			else
				i7 = ramp[19];
			graphics.setColor(i7);
			for (int i8 = 0; i8 < lines.length; ++i8) {
				if (center) {
					String s2 = lines[i8];
					canvas.drawText(graphics, s2, 176 / 2, top + 24 * i8, 3);
				} else {
					String s2 = lines[i8];
					canvas.drawText(graphics, s2, (176 - 100) / 2, top + 24 * i8, 6);
				}
			}
			canvas.refresh();
			Game.flushFrame();
		}
	}
	
	/**
	 * Fill the entire screen with a solid colour.
	 */
	public static void fillScreen(Graphics graphics, int color) {
		graphics.setColor(color);
		graphics.fillRect(0, 0, 176, 208);
	}
}
