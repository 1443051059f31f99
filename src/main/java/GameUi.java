/*
 * Draws and runs the game's modal screens on a fixed 176 by 208 pixel canvas: framed panels,
 * dialogs, menus, the party and shop tabs, and the battle HUD. Every member is static, so layout
 * geometry, the current tab and selection, the hero list and battle images are shared state that
 * callers set up and tear down in pairs such as loadHeroes/unloadHeroes and
 * loadBattle/unloadBattle. Most interactive methods block in their own loop: each frame they latch
 * key edges from GameCanvas, act on taps and key presses, call endFrame, redraw, refresh the
 * canvas and flush the frame. Text markup uses '|' breaks and '#rrggbb' colour tags, parsed by one
 * shared helper that also writes remainWidth, remainHeight and lineColor.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and method is static, so the class works as one shared UI module. Values such as the
 * selection, the hero copy and the battle images stay set between calls and between screens, so
 * code that enters a screen must reset what it relies on.
 */
public class GameUi {
	
	// ---------------------------------------------------------------------
	// Colours
	// ---------------------------------------------------------------------
	
	public static int textColor      = 0x295f84;
	/**
	 * Colour for selected rows, titles and labels; textColor is used for rows that are not
	 * selected.
	 */
	public static int highlightColor = 0xf4fbee;
	/**
	 * Pen colour for text drawn one character at a time. parseColorTag overwrites it on each
	 * '#rrggbb' tag and nothing resets it, so a colour tag in one string also colours later text
	 * drawn by drawIconLabel, showMessage or typeDialog.
	 */
	public static int lineColor      = 0xf4fbee;
	public static int white          = 0xffffff;
	
	
	// ---------------------------------------------------------------------
	// Space left while laying out marked-up text
	// ---------------------------------------------------------------------
	
	public static int remainWidth  = 0;
	/**
	 * Pixels left on the current line and page while typeDialog or typeText lays out text. On a
	 * '|', parseColorTag sets one of them to one less than the current cell, so the caller's next
	 * fit test fails and it wraps. measureText also writes remainWidth as a side effect.
	 */
	public static int remainHeight = 0;
	
	
	// ---------------------------------------------------------------------
	// Dialog text timing
	// ---------------------------------------------------------------------
	
	public static int waitTime = 10000;
	/**
	 * Read from Game.canvas once, when this class is initialised; if Game.canvas is assigned
	 * later, this field keeps the earlier value.
	 */
	public static GameCanvas canvas = Game.canvas;
	
	
	// ---------------------------------------------------------------------
	// Frame / panel colour tables
	// ---------------------------------------------------------------------
	
	private static int[] frameColors  = {0x1f3d45, 0x52929f, 0x7dbac7, 0x336d79};
	/**
	 * Fill used by the outer frame, the quest-log boxes and the box behind bag counts. drawFrame
	 * draws the frameColors from the outside in, one pixel each.
	 */
	private static int   fillColor    = 0x52929f;
	/**
	 * The battle bottom panel uses these four border colours and panelFillColor through
	 * drawFrameWithCorners.
	 */
	public  static int[] panelColors  = {0x142330, 0x7dbac7, 0x1f3d45, 0x3d7985};
	public  static int   panelFillColor = 0x52929f;
	// Glyph width and height of each digit font
	public  static final byte[][] portraitSizes = {
	{7, 10}, {5, 8}, {5, 8}, {12, 16}, {13, 19}
	};
	/**
	 * Digit-sprite sheet for each font index. drawNumberRow takes the sheet from here and the
	 * glyph size from portraitSizes at the same index; the shown calls use fonts 0 to 2.
	 */
	private static final String[] framePaths = {"/u_14.png", "/u_15.png", "/u_16.png"};
	
	
	// ---------------------------------------------------------------------
	// Loading spinner
	// ---------------------------------------------------------------------
	
	private static Sprite2 loadingPanel;
	
	
	// ---------------------------------------------------------------------
	// Shared layout origin
	// ---------------------------------------------------------------------
	
	private static int originX = 0;
	/**
	 * originX and originY are never assigned elsewhere in this class, so every layout built on
	 * them starts at the screen's top-left corner.
	 */
	private static int originY = 0;
	
	
	// ---------------------------------------------------------------------
	// Computed layout geometry
	// ---------------------------------------------------------------------
	
	private static int contentX;
	/**
	 * initLayout fills these from the origin: with the origin at 0, contentX is 8, contentY 36,
	 * contentWidth 160, listY 92 and detailY 148. drawGold adds contentY and detailY, which places
	 * the gold digits at y 188.
	 */
	private static int contentY;
	private static int contentWidth;
	private static int detailY;
	private static int listY;
	/**
	 * Title-menu order. showTitle shows label row tabOrder[sel] and runs the action with that
	 * value, so initLayout must set this field before showTitle runs.
	 */
	private static byte[] tabOrder;
	
	
	// ---------------------------------------------------------------------
	// Main menu and party list state
	// ---------------------------------------------------------------------
	
	private static final String[] mainMenuItems = StringTable.menuItems;
	/**
	 * Maps a system-menu row to its action. runSystemMenu draws mainMenuItems[sel] but switches on
	 * menuOrder[sel], so the third row (sel 2) runs action 5.
	 */
	private static byte[] menuOrder    = {0, 1, 5, 4, 6, 7, 2, 3};
	/**
	 * Party copy made by loadHeroes and dropped by unloadHeroes. The party tabs, pickHero and
	 * runItemPage index it and need it to be non-null.
	 */
	private static Hero[] heroes = null;
	
	private static final String[] optionItems = StringTable.optionItems;
	/**
	 * Tab that runPartyScreen runs next; tab pages set it directly when a tab button is tapped.
	 */
	public static int currentTab  = 0;
	private static int heroIndex  = 0;
	private static int columns    = 2;
	private static int rowHeight  = 18;
	private static int margin     = 5;
	/**
	 * 128 - 18 - 4 - 13 = 93; initLayout recomputes the same value from rowHeight.
	 */
	private static int panelGap   = 128 - rowHeight - 4 - 13;
	/**
	 * Cursor row and first visible row, shared by the party tab pages, pickBag and drawBagRows.
	 * pickBag keeps them between calls, so after a menu action the bag reopens on the same row.
	 */
	private static int selectedRow;
	private static int scrollRow;
	
	
	// ---------------------------------------------------------------------
	// Battle-UI state
	// ---------------------------------------------------------------------
	
	private static final String[] shopItems  = StringTable.equipActions;
	private static final String[] equipItems = StringTable.itemActions;
	
	/**
	 * Battle state set by loadBattle and cleared by unloadBattle. battleEffect is the badge sheet
	 * drawBattleOverlay uses, and battleHeroes lists the heroes whose status is drawn.
	 */
	private static Sprite2 battlePanel;
	private static Hero[]  battleHeroes    = new Hero[0];
	private static Image   battleBackground;
	private static Image   battleOverlay;
	private static Image   battleEffect;
	/**
	 * Picks the battle background file, /b_bat<stageIndex>.png, when loadBattle runs.
	 */
	public  static int     stageIndex       = 1;
	
	
	// ---------------------------------------------------------------------
	// Message / background effect state
	// ---------------------------------------------------------------------
	
	private static int backgroundOffset = 0;
	public  static int stageStateCounter = 0;
	/**
	 * Text that drawMessage paints at the top of each battle frame; setMessage stores it.
	 */
	private static String pendingMessage;
	/**
	 * Per-frame offsets of one shake, falling off from 15 pixels with a zero frame between each;
	 * drawBackground steps through all seven after startFlash.
	 */
	private static final int[] shakeOffsets = {15, 0, -9, 0, 6, 0, -3};
	private static int shakeRate        = 3;
	
	/**
	 * 120 star particles held as parallel arrays indexed by star: position, horizontal drift
	 * (starSpeed, -1 to 1) and a brightness flag that picks a one-pixel or a 2 by 2 dot.
	 */
	public static int[] starX     = new int[120];
	public static int[] starY     = new int[120];
	public static int[] starLayer = new int[120];
	public static int[] starSpeed = new int[120];
	public static byte[] starBright = new byte[120];
	public static int twinkleDir;
	public static int twinkleTimer;
	/**
	 * False until the first updateStars call, which only seeds positions and draws nothing.
	 */
	public static boolean starsReady = false;
	public static boolean flagA     = false;
	/**
	 * When false, updateStars draws the stars without moving them or running the twinkle timer.
	 */
	public static boolean starsMoving   = true;
	public static int scrollSpeed   = 1;
	public static int scrollPos     = 0;
	public static int pauseFrames   = 20;
	
	/**
	 * blankScreen wins over flash and shake: drawBackground then paints only black.
	 */
	private static boolean blankScreen     = false;
	/**
	 * Starts at 0, so the first seven background frames step through shakeOffsets; with both shake
	 * flags false they add nothing.
	 */
	private static int shakeTick           = 0;
	private static boolean shakeVertical   = false;
	private static boolean shakeHorizontal = false;
	/**
	 * startFade sets flashTicks to twice the blink count. drawBackground counts it down once per
	 * frame and shows flashColor on every other frame.
	 */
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
		// A null string measures 0 pixels.
		if (text == null)
			return 0;
		int total = 0;
		// lineH only matters for kind 1; with kind 0 a '|' writes remainWidth instead.
		int lineH = graphics.getFont().getHeight() + 2;
		int width = 0;
		for (int i = 0; i < text.length(); ++i) {
			int charWidth = graphics.getFont().charWidth(text.charAt(i));
			// Tags are skipped rather than measured, but parseColorTag still applies them, so
			// measuring a string with a '#' tag changes lineColor and a '|' changes remainWidth.
			int skip = parseColorTag(text, 0, charWidth, lineH, i);
			// skip - 1 because the loop's own ++i adds the last step: for "#ff0000x" at i = 0,
			// skip is 7, i becomes 6 and then 7, landing on 'x'.
			if (skip != 0)
				i += skip - 1;
			else
				width += charWidth + gap;
		}
		// Each visible character adds its width plus gap, including the last one: "ab" with
		// 6-pixel glyphs and gap 1 gives 14.
		return width;
	}
	
	/**
	 * Parse a line-break or colour marker starting at `pos`; returns chars to skip.
	 */
	private static int parseColorTag(String text, int kind, int charW, int lineH, int pos) {
		int skip = 0;
		char ch = text.charAt(pos);
		// '|' forces a break. Setting the remaining space to one less than the current glyph width
		// (kind 0) or line height (kind 1) makes the caller's next fit test fail.
		if (ch == '|') {
			if (kind == 0)
				remainWidth = charW - 1;
			else
				remainHeight = lineH - 1;
			skip = 1;
		} else if (ch == '#') {
			// A '#' must be followed by exactly six hex digits. substring throws if fewer than six
			// characters remain, and Integer.parseInt throws NumberFormatException on non-hex
			// input. Any '#' in text is read as a tag.
			lineColor = Integer.parseInt(text.substring(pos + 1, pos + 7), 16);
			// Seven characters: the '#' and its six digits.
			skip = 7;
		}
		// 0 means the character at pos is ordinary text.
		return skip;
	}
	
	/**
	 * Encode a numeric string for rendering with the digit font.
	 * Returns an array of frame indices per character.
	 */
	public static byte[] encodeDigits(String text) {
		// One code per character, so the result has the same length as the input.
		byte[] codes = new byte[text.length()];
		for (int i = 0; i < codes.length; ++i) {
			char ch = text.charAt(i);
			switch (ch) {
				// A space shares code 0 with the digit 0, so it draws as a 0 glyph.
				case ' ': codes[i] = 0;  break;
				case '+': codes[i] = 10; break;
				case '-': codes[i] = 11; break;
				case '/': codes[i] = 12; break;
				// This one non-digit character gets code 13, which drawNumberRow draws as a
				// 22-pixel cell taken from x 90 of the sheet.
				case '\u95ea': codes[i] = 13; break;
				// Digits map to 0 to 9 by subtracting '0' (48). Other characters go through the
				// same subtraction and cast, so 'A' gives 17. Example: "12/30" encodes to {1, 2,
				// 12, 3, 0}.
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
		// The frame covers the whole 176 by 208 screen from (0, 0).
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
		// Four border colours and the shared fill, plus corner images.
		drawFrame(graphics, x, y, w, h, true, frameColors, fillColor);
		// The button bar sits 4 pixels inside the frame. drawDialogFrame also registers touch
		// areas 1 and 2, which the loops test with isTapped(1) and isTapped(2).
		if (border)
			drawDialogFrame(graphics, x + 4, y + 4, w - 8, h - 8, true, true);
	}
	
	/**
	 * Draw a rectangular frame with optional corner images and fill colour.
	 */
	public static void drawFrame(Graphics graphics, int x, int y, int w, int h, boolean corners, int[] colors, int fill) {
		// One nested rectangle per colour, each one pixel further in. With four colours and w 176,
		// the last outline starts at x + 3 with width 169, and the fill starts at x + 4 with width
		// 168.
		int length = colors.length;
		for (int i = 0; i < length; ++i) {
			graphics.setColor(colors[i]);
			graphics.drawRect(x + i, y + i, w - i * 2 - 1, h - i * 2 - 1);
		}
		// Only positive fills are drawn, so a fill of 0 (black) leaves the inside untouched.
		if (fill > 0) {
			graphics.setColor(fill);
			graphics.fillRect(x + length, y + length, w - length * 2, h - length * 2);
		}
		if (!corners)
			return;
		// One corner image is drawn at all four corners with different GameCanvas.transformFlags
		// arguments. The corners go on last so they cover the ends of the outlines.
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
		// u_5 is the end cap; u_6 and u_62 are the top and bottom edge strips.
		Image image = Game.loadImage("/u_5.png");
		Image image1 = Game.loadImage("/u_6.png");
		Image image2 = Game.loadImage("/u_62.png");
		int width = image.getWidth();
		int height = image.getHeight();
		int width1 = image1.getWidth();
		int height1 = image1.getHeight();
		int inset = 1;
		// y is the bottom edge, so the bar spans from y - capHeight to y.
		int top = y - height;
		int count = w / width1;
		graphics.setColor(color);
		// The body fill starts half a cap in, less 1 pixel, and sits between the strips. 2 * width
		// / 2 is the full cap width, so the fill is w - capWidth + 2 wide.
		graphics.fillRect(x + width / 2 - inset, top + height1, w - 2 * width / 2 + 2 * inset, height - 2 * height1);
		// w / stripWidth copies per edge, shifted right by one cap width and clipped to w -
		// capWidth so no strip runs past the bar. Each clip is restored before the next draw.
		for (int i = 0; i < count; ++i) {
			GameCanvas.saveAndClip(graphics, x, top, w - width, height1);
			graphics.drawImage(image1, x + i * width1 + width, top, 0);
			GameCanvas.restoreClip(graphics);
			GameCanvas.saveAndClip(graphics, x, top + height - height1, w - width, height1);
			graphics.drawImage(image2, x + i * width1 + width, top + height - height1, 0);
			GameCanvas.restoreClip(graphics);
		}
		// The caps go last, the right one mirrored, so they cover the strip ends.
		graphics.drawImage(image, x, top, 0);
		canvas.drawImageRegion(image, 0, 0, width, height, GameCanvas.transformFlags(true, false), x + w - width, top, 0);
	}
	
	/**
	 * Draw the two corner decorations on the top edge of an overlay.
	 */
	private static void drawCornerBar(Graphics graphics, int x, int y, int w) {
		// The decoration is drawn at x and mirrored at the right end, w pixels along.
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
		// Same outline and fill rules as drawFrame: one rectangle per colour, and a fill only when
		// it is positive.
		int length = colors.length;
		for (int i = 0; i < length; ++i) {
			graphics.setColor(colors[i]);
			graphics.drawRect(x + i, y + i, w - i * 2 - 1, h - i * 2 - 1);
		}
		if (fill > 0) {
			graphics.setColor(fill);
			graphics.fillRect(x + length, y + length, w - length * 2, h - length * 2);
		}
		Image image = Game.loadImage("/u_29.png");
		int width = image.getWidth();
		int height = image.getHeight();
		Image image1 = Game.loadImage("/u_35.png");
		int width1 = image1.getWidth();
		int height1 = image1.getHeight();
		// One extra row and column cover a partial tile at the edge; the clip below trims the
		// overflow to the inside of the outline. For a 176 by 55 panel and, say, a 16 by 16 tile,
		// that is 12 columns by 4 rows.
		int rows = h / height1 + 1;
		int cols = w / width1 + 1;
		GameCanvas.saveAndClip(graphics, x + length, y + length, w - 2 * length, h - 2 * length);
		for (int r = 0; r < rows; ++r) {
			for (int c = 0; c < cols; ++c)
				graphics.drawImage(image1, x + width1 * c + length, y + height1 * r + length, 0);
		}
		GameCanvas.restoreClip(graphics);
		// With corners, all four corner images are drawn; without, only the two top ones.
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
		// Five images: top-left corner u_7, bottom-left corner u_8, horizontal strip u_9, left
		// strip u_10 and right strip u_102.
		Image image = Game.loadImage("/u_7.png");
		Image image1 = Game.loadImage("/u_8.png");
		Image image2 = Game.loadImage("/u_9.png");
		Image image3 = Game.loadImage("/u_10.png");
		Image image4 = Game.loadImage("/u_102.png");
		int insetX = 2;
		int insetY = 2;
		graphics.setColor(color);
		// The fill is inset 2 pixels on each side so the strips overlap its edge.
		graphics.fillRect(x + insetX, y + insetY, w - 2 * insetX, h - 2 * insetY);
		// w / stripWidth + 1 copies cover the width. They start 3 pixels in and are clipped to w -
		// 2 so the last one does not overhang the right side.
		int count = w / image2.getWidth() + 1;
		int stripOffsetX = 3;
		for (int i = 0; i < count; ++i) {
			GameCanvas.saveAndClip(graphics, x, y, w - 2, image2.getHeight());
			graphics.drawImage(image2, x + i * image2.getWidth() + stripOffsetX, y, 0);
			GameCanvas.restoreClip(graphics);
			GameCanvas.saveAndClip(graphics, x, y + h - image2.getHeight(), w - 2, image2.getHeight());
			graphics.drawImage(image2, x + i * image2.getWidth() + stripOffsetX, y + h - image2.getHeight(), 0);
			GameCanvas.restoreClip(graphics);
		}
		// Same scheme down the left and right sides, clipped to the strip column and starting 3
		// pixels down.
		int rowsL = h / image3.getHeight() + 1;
		int stripOffsetY = 3;
		for (int i = 0; i < rowsL; ++i) {
			GameCanvas.saveAndClip(graphics, x, y, image3.getWidth(), h);
			graphics.drawImage(image3, x, y + i * image3.getHeight() + stripOffsetY, 0);
			GameCanvas.restoreClip(graphics);
			GameCanvas.saveAndClip(graphics, x + w - image3.getWidth(), y, image3.getWidth(), h);
			graphics.drawImage(image4, x + w - image3.getWidth(), y + i * image3.getHeight() + stripOffsetY, 0);
			GameCanvas.restoreClip(graphics);
		}
		// Corners go last. u_7 sits at top-left and, with transformFlags(true, true), at
		// bottom-right; u_8 sits at bottom-left and likewise at top-right. Together they cover the
		// strip ends.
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
		// Buttons are 50 by 23 pixels and hang from the bottom edge, y + h.
		final int buttonW = 50;
		Image image = Game.loadImage("/u_17.png");
		// u_17 holds two icons side by side; the left button uses the left half and the right
		// button the right half.
		int halfW = image.getWidth() / 2;
		int height = image.getHeight();
		int leftIconX = x + (buttonW - halfW) / 2;
		int iconY = y + h - 2 * height + (23 - height) / 2;
		int iconInset = (buttonW - halfW) / 2;
		if (left) {
			drawTitleBar(graphics, x, y + h, buttonW, 0x0e1d3b);
			canvas.drawImageRegion(image, 0, 0, halfW, height, GameCanvas.transformFlags(false, false), leftIconX, iconY, 0);
			// Touch area 1 is the left button and 2 the right one; waitForInput, runOptionsMenu
			// and the tab pages test these ids.
			ButtonLayout.register(1, x, y + h - 23, buttonW, 23);
		}
		if (right) {
			drawTitleBar(graphics, x + w - buttonW, y + h, buttonW, 0x0e1d3b);
			canvas.drawImageRegion(image, halfW, 0, halfW, height, GameCanvas.transformFlags(false, false), x + w - buttonW + iconInset, iconY, 0);
			ButtonLayout.register(2, x + w - buttonW, y + h - 23, buttonW, 23);
		}
	}
	
	/**
	 * Draw soft-key icons at the bottom corners of a rect; -1 hides a side.
	 */
	public static void drawArrows(Graphics graphics, int x, int y, int w, int h, int left, int right) {
		// The icons sit 6 pixels in from each side and 6 pixels up from the bottom.
		x += 6;
		w -= 12;
		h -= 6;
		Image image = Game.loadImage("/u_17.png");
		int halfW = image.getWidth() / 2;
		int height = image.getHeight();
		if (left != -1) {
			// left and right pick which half of the icon strip to draw (0 or 1); showChoice passes
			// 0 for the left and 1 for the right.
			canvas.drawImageRegion(image, halfW * left, 0, halfW, height, 0, x, y + h - height, 0);
			// The touch area matches the icon size, not the larger bar that drawDialogFrame
			// registers.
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
		// The label is centred horizontally from the combined width of icon and text.
		drawTabFrame(graphics, x, y, w, h, 0x0e1d3b);
		graphics.setColor(0xffffff);
		int iconW = 0;
		int iconH = 0;
		if (image != null) {
			iconW = image.getWidth() + 2;
			iconH = image.getHeight();
		}
		// The width is the icon plus 2 pixels, plus the text measured with a gap of 1. The drawing
		// loop uses the same gap, so the centring matches what is drawn.
		int textW = iconW + measureText(graphics, text, 1);
		int lineH = 20;
		int ix = x + (w - textW) / 2;
		int iy = y + (h - iconH) / 2;
		// Text is centred in a 20-pixel line, 1 pixel lower than exact.
		int ty = y + (h - lineH) / 2 + 1;
		if (image != null) {
			graphics.drawImage(image, ix, iy, 0);
			ix += iconW;
		}
		// A null text still gets the frame and the icon.
		if (text == null)
			return;
		for (int i = 0; i < text.length(); ++i) {
			int charWidth = graphics.getFont().charWidth(text.charAt(i));
			// Same tag handling as measureText, so colour tags take effect here through lineColor.
			int skip = parseColorTag(text, 0, charWidth, lineH, i);
			if (skip != 0)
				i += skip - 1;
			else {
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
		// A null or empty code array draws nothing.
		if (codes == null || codes.length == 0)
			return;
		byte glyphW = portraitSizes[font][0];
		byte glyphH = portraitSizes[font][1];
		switch (align) {
			// Align 1 treats x as the right edge, 2 as the centre, and anything else as the left
			// edge. The run is glyphs times (glyphW + gap), less one trailing gap. Font 2 (5
			// pixels) with gap 1 and three codes gives 17, so with align 1 and x 118 drawing
			// starts at 101.
			case 1:
				x -= (glyphW + gap) * codes.length - gap;
				break;
			case 2:
				x -= ((glyphW + gap) * codes.length - gap) / 2;
				break;
		}
		// Each glyph is a column of the sheet at codes[i] * glyphW. Code 13 is the wider 22-pixel
		// cell at x 90, but the next glyph still advances by glyphW.
		for (int i = 0; i < codes.length; ++i) {
			canvas.drawImageRegion(Game.loadImage(framePaths[font]),
				codes[i] == 13 ? 90 : codes[i] * glyphW, 0,
				codes[i] == 13 ? 22 : (int) glyphW, glyphH,
				0, x + i * glyphW + gap * i, y, 0);
		}
	}
	
	/**
	 * Draw lines scrolling upward through a clipped box; returns true once
	 * the last line has scrolled out.
	 */
	public static boolean drawOptionMenu(Graphics graphics, int sel, String[] items, int x, int y, int w, int h, int bg, int fg) {
		// sel is used as a frame counter: each increase raises the lines by one pixel.
		boolean done = false;
		int rowH = 17;
		if (items == null)
			return done;
		// The cycle is items * 17 + h pixels long. scroll starts near -h, so the first line enters
		// at the bottom edge. Example: 3 lines in a 100-pixel box give a 151-step cycle, and at
		// sel 1 the first line is drawn 99 pixels below y.
		int top = sel % (items.length * rowH + h);
		int scroll = top - h;
		GameCanvas.saveAndClip(graphics, x, y, w, h);
		graphics.setColor(bg);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(fg);
		for (int i = 0; i < items.length; ++i) {
			// Only lines within 8 pixels of the box are drawn; the clip trims the rest.
			if (i * rowH - scroll > -8 && i * rowH - scroll < h + 8)
				GameAudioUtil.drawOutlinedText(graphics, items[i], x, y - scroll + i * rowH, bg, fg, 20);
		}
		GameCanvas.restoreClip(graphics);
		// Done once the counter reaches one short of the cycle length, when the last line has left
		// the top. Because of the modulo, the text would start over if the caller kept counting.
		if (top >= items.length * rowH + h - 1)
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
		// pages[index][0] holds image paths and [1] the matching body texts. step indexes both, so
		// a topic needs one body per image.
		Graphics gfx = Game.mainGraphics;
		boolean done = false;
		String[][][] pages = StringTable.tutorialPages;
		String[] titles = pages[index][0];
		String[] bodies = pages[index][1];
		Image[] images = new Image[titles.length];
		// All images are loaded before the loop with loadImageStrict.
		for (int i = 0; i < images.length; ++i)
			images[i] = Game.loadImageStrict(titles[i]);
		int step = 0;
		int imageTop = 10;
		int timer = 0;
		int textGap = 10;
		while (!done) {
			fillScreen(gfx, 0);
			// The body is wrapped again on every frame, to 116 pixels, with '|' as the break
			// marker.
			String[] lines = GameAudioUtil.wrapText(bodies[step], '|', 116);
			timer++;
			// The text box starts 10 pixels below the image and runs to 12 pixels above the screen
			// bottom.
			boolean ready = drawOptionMenu(
					gfx, timer, lines,
					30, images[step].getHeight() + imageTop + textGap,
					176,
					208 - (imageTop + images[step].getHeight() + textGap) - 12,
					0, 0x52929f);
			int imageX = (176 - images[step].getWidth()) / 2;
			Painter.draw(gfx, images[step], timer, imageX, imageTop, 0);
			// For the first 30 frames of each page no skip hint is shown and input is not read.
			// After that, fire or the right soft key leaves the whole tutorial at once.
			if (timer > 30) {
				GameCanvas.restoreClip(gfx);
				drawSkipButton(gfx);
				GameCanvas.latchKeyEdges();
				if (GameCanvas.isFirePressed())
					return;
				if (GameCanvas.isRightSoftPressed())
					return;
				GameCanvas.endFrame();
			}
			// When the current text has scrolled out, the timer restarts for the next image; after
			// the last image the loop ends.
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
		// Each call draws and shows one frame, then sleeps 50 ms; the spinner only moves across
		// repeated calls.
		Graphics gfx = Game.mainGraphics;
		gfx.setColor(0);
		gfx.fillRect(0, 0, 176, 208);
		// The spinner sprite is created on first use and kept, centred on the screen at (88, 104).
		if (loadingPanel == null)
			loadingPanel = new Sprite2("loading", 0, true, 1);
		loadingPanel.x = 88;
		loadingPanel.y = 104;
		loadingPanel.paint(gfx, 0, 0);
		loadingPanel.animate();
		// index is the gauge value; drawGauge with true uses a range of 50.
		drawGauge(Game.mainGraphics, index, true);
		gfx.setColor(0xd1d1aa);
		// The caption is chosen by Game.musicMode and centred at y 41.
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
		// Clears held input first, so a key still down from the previous screen does not answer
		// the question at once.
		GameCanvas.resetInput();
		// The loop only reads input and flushes frames; it does not redraw, so the caller must
		// have drawn the prompt.
		while (!done) {
			GameCanvas.latchKeyEdges();
			if (GameCanvas.isRightSoftPressed() || GameCanvas.isTapped(2)) {
				done = true;
				result = false;
			}
			// Checked after the cancel test, so a frame with both confirm and cancel returns true.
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
		// The text box is 104 pixels high; the page size is how many lines of
		// GameCanvas.lineHeight fit in it.
		int boxH = 104;
		drawMainFrame(graphics, true, false);
		String[] lines = GameAudioUtil.wrapText(text, '|', 131);
		// Example: with a 16-pixel line height, perPage is 6.
		int perPage = boxH / GameCanvas.lineHeight;
		int scroll = 0;
		boolean done = false;
		boolean result = false;
		while (!done) {
			GameCanvas.latchKeyEdges();
			drawTabFrame(graphics, 14, 46, 148, boxH, 0x0e1d3b);
			graphics.setColor(lineColor);
			// Text shorter than a page is centred vertically in whole lines: 2 lines with perPage
			// 6 start (6 - 2) / 2 * 16 = 32 pixels down. A page or more scrolls instead.
			if (lines.length < perPage) {
				int y = 46 + (perPage - lines.length) / 2 * GameCanvas.lineHeight;
				for (int i = 0; i < lines.length; ++i) {
					if (center) {
						// In the centred layout, a line ending in this marker turns red, and the
						// colour stays red for the lines after it in that frame.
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
				// Scrolling with isKeyTapped(1) and isKeyTapped(16) stays between 0 and lines -
				// perPage, so the last page is always full.
				if (scroll > 0 && GameCanvas.isKeyTapped(1))
					--scroll;
				if (scroll < lines.length - perPage && GameCanvas.isKeyTapped(16))
					++scroll;
			}
			// Left soft returns true and right soft returns false; this loop reads no touch ids.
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
		// Modes 0 and 1 sell; modes 2 to 5 buy.
		if (mode == 0 || mode == 1)
			selling = true;
		int kind = 1;
		// kind 0 means equipment for tradeLimit and the add and remove calls; kind 1 means
		// ordinary items.
		if (mode == 2 || mode == 0 || mode == 4)
			kind = 0;
		String title = (selling ? "\u51fa\u552e" : "\u8d2d\u4e70") + item.name;
		// Selling uses sellPrice. Buying divides price by Game.multiplier, so a price of 300 with
		// multiplier 2 costs 150 each.
		int unitPrice = selling ? (int) item.sellPrice : item.price / Game.multiplier;
		int maxCount = arena.tradeLimit(item.typeId, kind, selling);
		// Buying with no room left shows a popup and returns false before the picker opens. Popups
		// from mode 5 use popup mode 3, which redraws the battle scene first.
		if (!selling && maxCount <= 0) {
			showTimedText(graphics, "\u5df2\u7ecf\u6700\u5927\u6570\u91cf", 10, mode == 5 ? 3 : 2);
			return false;
		}
		int count = 1;
		int gold = arena.money;
		// Digit codes are encoded once here and again only when count changes; the gold line keeps
		// the value read before the loop.
		byte[] priceCodes = encodeDigits(String.valueOf(unitPrice));
		byte[] countCodes = encodeDigits("" + count + "/" + maxCount);
		byte[] totalCodes = encodeDigits(String.valueOf(unitPrice * count));
		byte[] goldCodes = encodeDigits(String.valueOf(gold));
		boolean result = false;
		boolean done = false;
		while (!done) {
			GameCanvas.latchKeyEdges();
			// count stays between 1 and maxCount. Taps 19 and 20 act like the keys, 23 or 1
			// confirm, and 24 or 2 cancel.
			if (GameCanvas.isKeyTapped(1) || GameCanvas.isTapped(19)) {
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
				// Selling credits unitPrice * count, then removes that many pieces.
				if (selling) {
					arena.money += unitPrice * count;
					if (kind == 0)
						arena.removeEquipment(item.typeId, count);
					else
						arena.removeItem(item.typeId, count);
				} else {
					// When money is short, the popup is followed by the offer to unlock slot 1
					// through drawSaveMenu. Money is then compared again, and the purchase goes
					// ahead only if it now covers the total.
					if (arena.money < unitPrice * count) {
						showTimedText(graphics, "\u91d1\u94b1\u4e0d\u8db3!", 10, mode == 5 ? 3 : 2);
						drawSaveMenu(graphics, 1);
						if (arena.money < unitPrice * count)
							return false;
					}
					// Items are added before the money is taken, and the limit is read again after
					// the sale.
					if (kind == 0)
						arena.addEquipment(item.typeId, count);
					else
						arena.addItem((int) item.typeId, count);
					arena.money -= unitPrice * count;
					maxCount = arena.tradeLimit(item.typeId, kind, selling);
					showTimedText(graphics, "\u4ea4\u6613\u6210\u529f!", 10, mode == 5 ? 3 : 0);
				}
				// Any confirm ends the loop with true, whether buying or selling.
				result = true;
				done = true;
			} else if (GameCanvas.isRightSoftPressed() || GameCanvas.isTapped(24) || GameCanvas.isTapped(2)) {
				result = false;
				done = true;
			}
			GameCanvas.endFrame();
			// Drawing happens after input, in four 26-pixel rows from y 44: the title, count and
			// unit price, total, and gold.
			for (int i = 0; i < 4; ++i)
				drawTabFrame(graphics, 29, 44 + 26 * i, 118, 26, 0x0e1d3b);
			graphics.setColor(highlightColor);
			canvas.drawText(graphics, title, 88, 56, 3);
			int rowY = 31;
			rowY += 10;
			int labelX = 30;
			int labelOffset = 1;
			// rowY is 41, so count and unit price sit at y 78, centred on x 63 and 113. Total and
			// gold are right-aligned at x 118 on y 104 and 130.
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
		// A fixed 152 by 146 box at (12, 35). Text wraps at 135 pixels, and lines start 51 pixels
		// down, 22 apart.
		int boxH = 146;
		int rowH = 22;
		drawTabFrame(graphics, 12, 35, 152, boxH, 0x0e1d3b);
		if (text != null) {
			graphics.setColor(0xffffff);
			String[] lines = GameAudioUtil.wrapText(text, '|', 135);
			for (int i = 0; i < lines.length; ++i) {
				// Centred lines are drawn at x 88; otherwise lines are left-aligned at x 18.
				if (center)
					canvas.drawText(graphics, lines[i], 88, 51 + i * rowH, 3);
				else
					canvas.drawText(graphics, lines[i], 18, 51 + i * rowH, 6);
			}
		}
	}
	
	/**
	 * Show a yes/no choice; return true if the player confirms.
	 */
	public static boolean showChoice(Graphics graphics, String text) {
		// Drawn once; waitForInput then loops without redrawing. Left icon 0 confirms and right
		// icon 1 cancels, matching touch areas 1 and 2.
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
		// The license check runs only after the player confirms, because && stops at a false
		// showMessage.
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
		// Lines wrap at 160 pixels; at most four show at once, 24 pixels apart.
		int boxW = 160;
		int rowH = 24;
		String[] lines = GameAudioUtil.wrapText(options, '|', 160);
		int visibleRows;
		// Empty text returns without drawing.
		if (lines.length <= 0)
			return;
		// visibleRows holds the number of visible rows, at most 4.
		visibleRows = Math.min(4, lines.length);
		int listH = visibleRows * rowH + 40;
		int boxX = 8;
		// Centres the box vertically. Shift binds more loosely than minus, so this is (208 -
		// listH) / 2: four rows make listH 136 and top 36.
		int top = 208 - listH >> 1;
		int first = 0;
		int sel = 1;
		boolean done = false;
		while (!done) {
			drawTabFrame(graphics, boxX, top - 4, boxW, listH + 8, 0x0e1d3b);
			graphics.setColor(highlightColor);
			if (title != null && title.length() > 0)
				canvas.drawText(graphics, title, 88, top + 6, 17);
			for (int i = 0; i < visibleRows; ++i)
				canvas.drawText(graphics, lines[first + i], 88, top + rowH * i + 40, 3);
			int flags = 1;
			if (first > 0)
				flags |= 2;
			if (first + visibleRows < lines.length)
				flags |= 4;
			canvas.refresh();
			GameCanvas.latchKeyEdges();
			// Up and down move the window by one line within the text. Any confirm or cancel
			// closes the list, and nothing is returned.
			if (GameCanvas.isKeyTapped(1)
					|| GameCanvas.isTapped(19)) {
				if (first > 0)
					--first;
			} else if (GameCanvas.isKeyTapped(16)
					|| GameCanvas.isTapped(20)) {
				if (first + visibleRows < lines.length)
					++first;
			} else if (GameCanvas.isFirePressed()
					|| GameCanvas.isRightSoftPressed()
					|| GameCanvas.isTapped(23)
					|| GameCanvas.isTapped(24))
				done = true;
			GameCanvas.endFrame();
			Game.flushFrame();
		}
	}
	
	/**
	 * Show a vertical scrollable option menu; return the chosen index or -1.
	 */
	public static int runOptionsMenu(Graphics graphics, String title, String[] items, boolean allowCancel, boolean flag) {
		// Rows are 20 pixels apart and at most four show. A title adds 60 pixels to the box;
		// without one the box gets 18.
		int boxW = 150;
		int rowH = 20;
		int visibleRows = Math.min(4, items.length);
		int boxH = visibleRows * rowH + (title != null && title.length() > 0 ? 60 : 18);
		int boxX = 13;
		// Example: two items and no title give boxH 58 and top 75.
		int top = 208 - boxH >> 1;
		// Without a title the row origin moves 25 pixels up, so the first row sits at top + 15
		// instead of top + 40.
		int titleY = title != null && title.length() > 0 ? top : top - 25;
		int sel = 0;
		int first = 0;
		int firstRowOffset = 40;
		boolean done = false;
		while (!done) {
			GameCanvas.latchKeyEdges();
			// Input is handled before drawing, so every frame shows the state after that frame's
			// keys. first follows sel so the selected row stays inside the four-row window.
			if (GameCanvas.isKeyTapped(1)
					|| GameCanvas.isTapped(19)) {
				if (sel > 0 && --sel < first)
					--first;
			} else if (GameCanvas.isKeyTapped(16)
					|| GameCanvas.isTapped(20)) {
				// Down stops at the last item; it does not wrap.
				if (sel < items.length - 1) {
					++sel;
					if (sel >= first + visibleRows)
						++first;
				}
			} else if (GameCanvas.isFirePressed()
					|| GameCanvas.isTapped(1)
					|| GameCanvas.isTapped(23))
				done = true;
			else if (allowCancel && (GameCanvas.isRightSoftPressed()
					|| GameCanvas.isTapped(2)
					|| GameCanvas.isTapped(24)))
				return -1;
			// With an empty array no row is drawn, and confirming still returns 0.
			drawTabFrame(graphics, boxX, top, boxW, boxH, 0x0e1d3b);
			if (title != null && title.length() > 0) {
				graphics.setColor(highlightColor);
				canvas.drawText(graphics, title, 88, titleY + 10, 17);
			}
			for (int i = 0; i < visibleRows; ++i) {
				int idx = i + first;
				if (sel == idx) {
					graphics.setColor(highlightColor);
					canvas.drawText(graphics, items[idx], 88, titleY + rowH * i + firstRowOffset, 3);
				} else {
					graphics.setColor(textColor);
					canvas.drawText(graphics, items[idx], 88, titleY + rowH * i + firstRowOffset, 3);
				}
			}
			GameCanvas.endFrame();
			canvas.refresh();
			Game.flushFrame();
		}
		// Reached only through confirm. Cancel returns -1 earlier, and only when allowCancel is
		// set.
		return sel;
	}
	
	/**
	 * Show an equipment choice list with stat-change preview panels.
	 * Returns 0 to unequip, 1.. for an item, or -1 when cancelled.
	 */
	public static int runItemList(Graphics graphics, String title, Item[] items, Hero hero, boolean center, int x, int y, int w, int h) {
		// Row 0 is the unequip entry, so list row n is items[n - 1]; runEquipPage relies on this
		// shift.
		String[] names = new String[items.length + 1];
		names[0] = "\u5378\u6389\u88c5\u5907";
		for (int i = 0; i < items.length; ++i)
			names[i + 1] = items[i].name;
		int rowH = 20;
		int visibleRows = Math.min(4, names.length);
		// Same title rule as runOptionsMenu: without a title, rows start 15 pixels below y.
		int titleY = title != null && title.length() > 0 ? y : y - 25;
		int sel = 0;
		int first = 0;
		int firstRowOffset = 40;
		int descH = 32;
		boolean done = false;
		int scrollX = 0;
		int[] stats = null;
		// Two preview boxes hang below the list: a 60-pixel stat box at x and the description box
		// beside it, 176 - 2x - 60 wide. With x at 4 that is 108 pixels.
		int statW = 60;
		int descX = x + statW;
		int previewY = y + h;
		int descW = 176 - 2 * x - statW;
		int previewH = 32;
		while (!done) {
			GameCanvas.latchKeyEdges();
			// Keys only; this list reads no touch areas. Moving resets the description scroll. The
			// right soft key returns -1 only when center is true.
			if (GameCanvas.isKeyTapped(1)) {
				if (sel > 0 && --sel < first)
					--first;
				scrollX = 0;
			} else if (GameCanvas.isKeyTapped(16)) {
				if (sel < names.length - 1) {
					++sel;
					if (sel >= first + visibleRows)
						++first;
				}
				scrollX = 0;
			} else if (GameCanvas.isFirePressed())
				done = true;
			else if (center && GameCanvas.isRightSoftPressed())
				return -1;
			// The list and both preview boxes are redrawn every frame, after input.
			drawTabFrame(graphics, x, y, w, h, 0x0e1d3b);
			drawTabFrame(graphics, x, previewY, statW, previewH, 0x0e1d3b);
			drawTabFrame(graphics, descX, previewY, descW, previewH, 0x0e1d3b);
			// Previews appear only for a real item (sel > 0). statChanges is called every frame
			// and entries 1 and 4 are shown. Gains use font 1 with a '+' and losses font 0, so 5
			// becomes "+5" and -3 stays "-3".
			if (items.length != 0 && sel > 0) {
				stats = hero.statChanges(items[sel - 1]);
				int numberX = x + statW / 2 - 2;
				String desc = items[sel - 1].description;
				// u_23 stacks the two stat labels; the top half goes with entry 1 and the bottom
				// half with entry 4.
				Image image = Game.loadImage("/u_23.png");
				if (stats[1] != 0) {
					drawNumberRow(graphics,
						stats[1] > 0 ? 1 : 0,
						1,
						encodeDigits((stats[1] > 0 ? "+" : "") + String.valueOf(stats[1])),
						numberX, previewY + 4, 0);
					int width = image.getWidth();
					int labelH = image.getHeight() / 2;
					canvas.drawImageRegion(image, 0, 0, width, labelH, GameCanvas.transformFlags(false, false), x + 10, previewY + 3, 0);
				}
				if (stats[4] != 0) {
					drawNumberRow(graphics,
						stats[4] > 0 ? 1 : 0,
						1,
						encodeDigits((stats[4] > 0 ? "+" : "") + String.valueOf(stats[4])),
						numberX, previewY + 18, 0);
					int labelSrcY = image.getHeight() / 2;
					int width = image.getWidth();
					int labelH = image.getHeight() / 2;
					canvas.drawImageRegion(image, 0, labelSrcY, width, labelH, GameCanvas.transformFlags(false, false), x + 10, previewY + 16, 0);
				}
				graphics.setColor(highlightColor);
				if (desc != null) {
					int textX = descX + descW / 2;
					int textY = previewY + descH / 2;
					// Width is estimated as the string length times the width of one wide glyph in
					// smallFont.
					int textW = desc.length() * GameCanvas.smallFont.charWidth('\u5355');
					// Text that fits is centred and clipped 4 pixels in. Longer text scrolls left
					// 2 pixels a frame from the box centre and restarts after it has moved textW +
					// descW pixels.
					if (scrollX > textW + descW)
						scrollX = 0;
					if (textW < descW) {
						GameCanvas.saveAndClip(graphics, descX + 4, previewY, descW - 8, descH);
						canvas.drawText(graphics, desc, textX, textY, 3);
						GameCanvas.restoreClip(graphics);
					} else {
						scrollX += 2;
						GameCanvas.saveAndClip(graphics, descX + 4, previewY, descW - 8, descH);
						canvas.drawText(graphics, desc, textX - scrollX, textY, 6);
						GameCanvas.restoreClip(graphics);
					}
				}
			}
			if (title != null && title.length() > 0)
				GameAudioUtil.drawOutlinedText(graphics, title, x + w / 2, titleY + 10, highlightColor, textColor, 17);
			for (int i = 0; i < visibleRows; ++i) {
				int idx = i + first;
				if (sel == idx) {
					graphics.setColor(highlightColor);
					canvas.drawText(graphics, names[idx], x + w / 2, titleY + rowH * i + firstRowOffset, 3);
				} else {
					graphics.setColor(textColor);
					canvas.drawText(graphics, names[idx], x + w / 2, titleY + rowH * i + firstRowOffset, 3);
				}
			}
			GameCanvas.endFrame();
			canvas.refresh();
			Game.flushFrame();
		}
		// 0 for unequip, or the list index of an item; -1 comes only from the cancel branch.
		return sel;
	}
	
	
	
	// =====================================================================
	// Text rendering
	// =====================================================================
	
	/**
	 * Show a popup message for a number of frames (negative: until fire).
	 * Mode 1 redraws the current screen first, mode 3 the battle scene.
	 */
	public static void showTimedText(Graphics graphics, String text, int seconds, int mode) {
		// Null or empty text shows nothing and returns at once.
		if (text == null || text.length() == 0)
			return;
		int boxW = 176;
		int boxX = 0;
		String[] lines = GameAudioUtil.wrapText(text, '|', 140);
		int length = lines.length;
		// 12 pixels per line plus 10, with the box placed at two fifths of the free height: one
		// line gives a 22-pixel box at y 74.
		int boxH = 10 + length * 12;
		int boxY = (208 - boxH) * 2 / 5;
		int count = 0;
		// Mode 1 repaints the current screen, and mode 3 draws one battle frame when battle images
		// are loaded. Other modes draw over what is already shown.
		if (mode == 1)
			Game.currentScreen.renderScene(graphics);
		else if (mode == 3 && battleBackground != null)
			repeatFrames(1);
		// Opening animation: three frames of boxes 44, 88 and 132 pixels wide, growing towards the
		// final size.
		for (int i = 1; i < 4; ++i) {
			drawTabFrame(graphics, (176 - 44 * i) / 2, (208 - boxH / 4 * i) * 2 / 5, 44 * i, boxH / 4 * i, 0x0e1d3b);
			canvas.refresh();
			Game.flushFrame();
		}
		// seconds counts loop frames, not seconds; a negative value loops until fire is pressed.
		while (count++ < seconds || seconds < 0) {
			drawTabFrame(graphics, boxX, boxY, boxW, boxH, 0x0e1d3b);
			for (int i = 0; i < lines.length; ++i) {
				graphics.setColor(highlightColor);
				String line = lines[i];
				int lineY;
				// A single line is centred in the box; several lines start 10 pixels down, 12
				// apart.
				if (lines.length == 1)
					lineY = boxH / 2;
				else
					lineY = 10 + i * 12;
				canvas.drawText(graphics, line, 88, boxY + lineY, 3);
			}
			GameCanvas.latchKeyEdges();
			// With a positive count, fire only closes the popup after 5 frames, so the press that
			// led here does not dismiss it at once.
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
	public static void typeDialog(Graphics graphics, String title, String text, int delay, int x, int y, int w, int h, boolean z1, Sprite2 speaker) {
		// Returns without drawing when the text is empty, the box is shorter than one font line,
		// or the box is narrower than the first character.
		if (text == null || text.length() == 0)
			return;
		if (h < graphics.getFont().getHeight())
			return;
		if (w < graphics.getFont().charWidth(text.charAt(0)))
			return;
		// waitTime is the pause after each full page and at the end: delay * 80.
		waitTime = delay * 80;
		// The name tab is 86 by 28 and sits on the box's top edge at its right end.
		drawTabFrame(graphics, x, y, w, h, 0x0e1d3b);
		int lineH = 12;
		if (title != null && title.length() > 0) {
			drawTabFrame(graphics, x + w - 86, y - 28, 86, 28, 0x0e1d3b);
			graphics.setColor(0xffffff);
			canvas.drawText(graphics, title, x + w - 43, y - 14, 3);
		}
		// The usable area is 12 pixels smaller than the box in each direction; the pen starts 8
		// pixels in and 6 down.
		remainWidth = w - 12;
		remainHeight = h - 12;
		int penX = x + 6 + 2;
		int penY = y + 6;
		boolean skip = false;
		for (int i = 0; i < text.length(); ++i) {
			GameCanvas.latchKeyEdges();
			// Fire switches to instant drawing for the rest of the page; a page break switches
			// back to typing.
			if (GameCanvas.isFirePressed())
				skip = true;
			int charWidth = graphics.getFont().charWidth(text.charAt(i));
			int tagLen = parseColorTag(text, 0, charWidth, lineH, i);
			if (tagLen != 0)
				i += tagLen - 1;
			else {
				if (remainWidth < charWidth) {
					remainHeight -= lineH + 2;
					remainWidth = w - 12;
					penX = x + 6 + 2;
					penY += 14;
				}
				// A page break comes when 12 pixels or fewer remain. Example: h 60 gives 48, then
				// 34, 20 and 6 after three wraps, so three lines fit a page. The full page stays
				// up for waitTime, then the box is cleared.
				if (remainHeight <= lineH) {
					skip = false;
					canvas.refresh();
					Game.sleepFrames(waitTime, 0x3100);
					drawTabFrame(graphics, x, y, w, h, 0x0e1d3b);
					graphics.setColor(0xffffff);
					remainHeight = h - 12;
					remainWidth = w - 12;
					penX = x + 6 + 2;
					penY = y + 6;
				}
				if (!skip) {
					// Runs once (divisor 1): the glyph is drawn clipped to its own cell and shown.
					// When there is a speaker, its sprite is painted and animated at (0, 155)
					// before each glyph.
					for (int divisor = 1; divisor > 0; --divisor) {
						if (speaker != null) {
							speaker.sprite.paint(Game.mainGraphics, 0, 155, false, false, speaker.frame);
							speaker.animate();
							Game.flushFrame();
						}
						GameCanvas.saveAndClip(graphics, penX, penY, (charWidth + 2) / divisor, (lineH + 2) / divisor);
						graphics.setColor(lineColor);
						graphics.drawChar(text.charAt(i), penX, penY, 0);
						GameCanvas.restoreClip(graphics);
						canvas.refresh();
					}
					// 80 ms per typed glyph.
					Game.sleep(80L);
				} else {
					graphics.setColor(lineColor);
					graphics.drawChar(text.charAt(i), penX, penY, 0);
				}
				// The pen and the remaining width advance by glyph width plus 2.
				penX += charWidth + 2;
				remainWidth -= charWidth + 2;
			}
		}
		canvas.refresh();
		// After the last glyph, the text stays up for waitTime.
		Game.sleepFrames(waitTime, 0x3100);
	}
	
	/**
	 * Type text onto a Page one cell at a time, horizontally (direction 0)
	 * or in columns from the right (direction 1).
	 */
	public static void typeText(Page page, Graphics graphics, String text, int unused, int direction, int x, int y, int width, int height, int cellW, int cellH) {
		// Direction 0 fills rows left to right and pages by height. Direction 1 fills columns top
		// to bottom, starting at the right edge and moving left by cellW.
		if (text == null)
			return;
		if (height < graphics.getFont().getHeight())
			return;
		if (width < graphics.getFont().charWidth(text.charAt(0)))
			return;
		// Unlike typeDialog there is no inset: the remaining space is the full width and height.
		remainWidth = width;
		remainHeight = height;
		int penX = x;
		int penY = y;
		if (direction == 1)
			penX = x + width - cellW;
		boolean instant = false;
		for (int i = 0; i < text.length(); ++i) {
			// direction is passed as the tag kind, so '|' ends the current row in direction 0
			// (remainWidth) and the current column in direction 1 (remainHeight).
			int tagLen = parseColorTag(text, direction, cellW, cellH, i);
			if (tagLen != 0)
				i += tagLen - 1;
			else {
				if (direction == 0) {
					if (remainWidth < cellW) {
						remainHeight -= cellH;
						remainWidth = width;
						penX = x;
						penY += cellH;
					}
					// Page full: the player must press a key, then page.renderScene repaints the
					// background and typing resumes at the start position.
					if (remainHeight < cellH) {
						instant = false;
						canvas.refresh();
						Game.waitForKey();
						page.renderScene(graphics);
						remainHeight = height;
						remainWidth = width;
						penX = x;
						penY = y;
					}
				} else {
					// Column full: move one cell left and back to the top.
					if (remainHeight < cellH) {
						remainWidth -= cellW;
						remainHeight = height;
						penY = y;
						penX -= cellW;
					}
					if (remainWidth < cellW) {
						instant = false;
						canvas.refresh();
						Game.waitForKey();
						page.renderScene(graphics);
						remainHeight = height;
						remainWidth = width;
						penX = x + width - cellW;
						penY = y;
					}
				}
				GameCanvas.latchKeyEdges();
				// Fire draws the rest of the page instantly; a new page returns to typing.
				if (GameCanvas.isFirePressed())
					instant = true;
				GameCanvas.endFrame();
				int glyphFill = 0xffd400;
				int glyphOutline = 0x943305;
				if (!instant) {
					// Three reveal steps with a growing clip. For a 16-pixel cell the clip widths
					// are 6, 9 and 18 pixels, followed by a 100 ms pause.
					for (int divisor = 3; divisor > 0; --divisor) {
						GameCanvas.saveAndClip(graphics, penX - 1, penY - 1, (cellW + 2) / divisor, (cellH + 2) / divisor);
						GameAudioUtil.drawOutlinedText(graphics, text.substring(i, i + 1), penX, penY, glyphOutline, glyphFill, 0);
						GameCanvas.restoreClip(graphics);
						canvas.refresh();
					}
					Game.sleep(100L);
				} else
					GameAudioUtil.drawOutlinedText(graphics, text.substring(i, i + 1), penX, penY, glyphOutline, glyphFill, 0);
				// Advance along the row, or down the column.
				if (direction == 0) {
					penX += cellW;
					remainWidth -= cellW;
				} else {
					penY += cellH;
					remainHeight -= cellH;
				}
			}
		}
		// After all the text, the skip hint shows and a key press is awaited.
		drawSkipButton(graphics);
		canvas.refresh();
		Game.waitForKey();
	}
	
	/**
	 * Render a full-screen scrollable body-text pager.
	 */
	public static void scrollText(Graphics graphics, String text, boolean center) {
		// Sets smallFont on the passed graphics; the font stays set after return.
		graphics.setFont(GameCanvas.smallFont);
		String[] lines = GameAudioUtil.wrapText(text, '|', 151);
		// Lines that fit in 192 pixels: 12 with a 16-pixel line height.
		int perPage = 192 / GameCanvas.lineHeight;
		int first = 0;
		boolean done = false;
		while (!done) {
			GameCanvas.latchKeyEdges();
			drawTabFrame(graphics, 0, 0, 176, 208, 0x0e1d3b);
			graphics.setColor(highlightColor);
			// Draws at most one page, stopping early at the end of the text.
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
			// Only the right button is drawn, matching the right soft key as the only exit.
			drawDialogFrame(graphics, 0, 0, 176, 208, false, true);
			if (GameCanvas.isKeyTapped(1) && first > 0)
				--first;
			// If a down tap and the right soft key come in the same frame, the down tap is handled
			// and the screen stays open.
			if (GameCanvas.isKeyTapped(16)) {
				if (first + perPage < lines.length)
					++first;
			} else if (GameCanvas.isRightSoftPressed())
				done = true;
			GameCanvas.endFrame();
			canvas.refresh();
			// Paced by a 60 ms sleep rather than Game.flushFrame.
			Game.sleep(60L);
		}
	}
	
	// =====================================================================
	// Layout setup
	// =====================================================================
	
	public static void initLayout() {
		// Must run before showTitle, which reads tabOrder, and before drawGold, which reads
		// contentX, contentY and detailY.
		panelGap = 128 - rowHeight - 4 - 13;
		contentY = originY + 36;
		// With the origin at 0: contentY 36, listY 208 - 36 - 80 = 92, detailY 208 - 36 - 24 =
		// 148.
		listY = 208 - contentY - 80;
		detailY = 208 - contentY - 24;
		contentX = originX + 8;
		contentWidth = 176 - contentX * 2;
		// Title labels in display order; values 2 and 3 are swapped relative to index order.
		tabOrder = new byte[] {0, 1, 3, 2, 4, 5};
	}
	
	
	
	// =====================================================================
	// Main menu
	// =====================================================================
	
	/**
	 * Ask whether to unlock a feature; on a passed license check unlock it.
	 */
	public static boolean drawSaveMenu(Graphics graphics, int slot) {
		// The prompt is the slot's text followed by info text 2.
		StringBuffer buffer = new StringBuffer();
		buffer.append(StringTable.unlockPrompts[slot]);
		buffer.append(GameAudioUtil.getInfoText((byte) 2));
		// Confirming runs the license check. On success the hero slot is unlocked and the slot's
		// message shows until fire; on failure a fixed popup shows. Cancel returns false without a
		// popup.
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
		// Starts title music 0 before the loop.
		GameAudioUtil.playMusic(0, true);
		int sel = 0;
		Image image = Game.loadImageStrict("/logo_3.png");
		int width = image.getWidth();
		// logo_3 stacks six labels; tabOrder[sel] picks which row is shown.
		int itemH = image.getHeight() / 6;
		Image background = Game.loadImageStrict("/logo_1.png");
		Image animImage = Game.loadImageStrict("/logo_4.png");
		int animW = animImage.getWidth();
		// logo_4 holds four animation frames stacked vertically.
		int frameH = animImage.getHeight() / 4;
		// The label sits at 208 - frameH + 2 * itemH. The arrows sit 10 pixels outside the label
		// and 7 pixels lower, mirrored about the screen centre.
		int labelY = 208 - frameH + 2 * itemH;
		int labelX = (176 - image.getWidth()) / 2;
		int leftArrowX = labelX - 10;
		int arrowY = labelY + 7;
		int rightArrowX = 176 - leftArrowX;
		// The right arrow is a copy of the left sprite, playing action 1 instead of 0.
		Sprite2 leftArrow = new Sprite2("logo_2", 0, true, 2);
		Sprite2 rightArrow = leftArrow.copy();
		leftArrow.play(0, false, false, true, false, leftArrowX, arrowY);
		rightArrow.play(1, false, false, true, false, rightArrowX, arrowY);
		boolean done = false;
		int animTick = 0;
		int arrowW = 33;
		int arrowH = 14;
		GameCanvas.setTransitioning(true);
		while (!done) {
			GameCanvas.latchKeyEdges();
			++animTick;
			// Everything except confirm happens in this branch. Key masks 65 and 20, or taps 25
			// and 26 on the arrow areas, step the selection back and forward, wrapping at both
			// ends, and the screen is drawn. Fire, or tap 16 on the label, skips this branch and
			// runs the switch below.
			if (!GameCanvas.isFirePressed() && !GameCanvas.isTapped(16)) {
				if (!GameCanvas.isRightSoftPressed()) {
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
				graphics.drawImage(background, 0, 0, 0);
				// Four animation frames of 7 ticks each; the tick wraps at 28.
				if (animTick < 7)
					canvas.drawImageRegion(animImage, 0, 0, animW, frameH, 0, 0, background.getHeight(), 0);
				else if (animTick < 14)
					canvas.drawImageRegion(animImage, 0, frameH, animW, frameH, 0, 0, background.getHeight(), 0);
				else if (animTick < 21)
					canvas.drawImageRegion(animImage, 0, frameH * 2, animW, frameH, 0, 0, background.getHeight(), 0);
				else if (animTick < 28)
					canvas.drawImageRegion(animImage, 0, frameH * 3, animW, frameH, 0, 0, background.getHeight(), 0);
				animTick %= 28;
				updateStars(graphics);
				canvas.drawImageRegion(image, 0, tabOrder[sel] * itemH, width, itemH, 0, labelX, labelY, 0);
				// Touch areas: 16 covers the label, and 25 and 26 the 33 by 14 boxes to its left
				// and right.
				ButtonLayout.register(16, labelX, labelY, width, itemH);
				leftArrow.paint(graphics, 0, 0);
				leftArrow.animate();
				rightArrow.paint(graphics, 0, 0);
				rightArrow.animate();
				ButtonLayout.register(25, labelX - arrowW, labelY, arrowW, arrowH);
				ButtonLayout.register(26, labelX + width, labelY, arrowW, arrowH);
				canvas.refresh();
				Game.flushFrame();
				continue;
			}
			// The action is chosen by label value. Value 1 leaves only when a save exists; 2 and 3
			// show info texts 1 and 0 and return to the menu; 4 opens stats.
			switch (tabOrder[sel]) {
				case 0:
					Game.quit();
					done = true;
					break;
				case 1:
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
		// Every exit from the loop restores the transition flag and switches to screen 0 and scene
		// 2.
		GameCanvas.setTransitioning(false);
		Game.setScreen(0);
		Game.setScene(2);
	}
	
	/**
	 * Run the in-game system menu: save, load, music, main menu and unlocks.
	 */
	public static void runSystemMenu(Graphics graphics, Page page) {
		// Rows are 24 pixels apart and centred: eight items would give top (208 - 192) / 2 = 8.
		int rowH = 24;
		int length = mainMenuItems.length;
		int top = (208 - rowH * length) / 2;
		int sel = 0;
		int first = 0;
		// visible equals the item count, so first never leaves 0 and the whole list is shown.
		int visible = mainMenuItems.length;
		boolean done = false;
		int idleTicks = 0;
		while (!done) {
			GameCanvas.latchKeyEdges();
			++idleTicks;
			if (GameCanvas.isFirePressed()) {
				// The row's action comes from menuOrder. 0 saves, 1 loads if a save exists, 2
				// toggles music and stores the setting, and 3 returns to the main menu. Actions 0,
				// 2 and 3 close the menu when they go through.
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
					// 4 offers unlock slot 0 unless Game.clearedStages is above 1, and 6 offers
					// slot 2 unless Game.multiplier is above 1; otherwise each shows a popup. 5
					// always offers slot 1. 7 toggles the aura once it is unlocked, and otherwise
					// offers slot 3.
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
								// Turning the aura on sets its rate to 8; turning it off calls
								// stop().
								Page.aura.rate = 8;
								Game.shadowOn = true;
								showTimedText(graphics, "\u9634\u6c14\u62a4\u4f53\u5df2\u6253\u5f00", 10, 0);
							}
						} else
							drawSaveMenu(graphics, 3);
						break;
				}
				// Set after any confirmed action, whatever that action did.
				Game.currentScreen.cameraSnap = true;
			} else if (GameCanvas.isRightSoftPressed() || GameCanvas.isTapped(2)) {
				done = true;
				// continue skips this frame's redraw and endFrame.
				continue;
			} else if (GameCanvas.isKeyTapped(1) || GameCanvas.isTapped(19)) {
				idleTicks = 0;
				// Up from the top row wraps to the last row, and down from the last row wraps to
				// the first.
				if (sel > 0) {
					--sel;
					if (first >= sel && first > 0)
						--first;
				} else {
					sel = mainMenuItems.length - 1;
					first = mainMenuItems.length - visible;
				}
			} else if (GameCanvas.isKeyTapped(16) || GameCanvas.isTapped(20)) {
				idleTicks = 0;
				if (sel < mainMenuItems.length - 1) {
					++sel;
					if (sel > first + 1 && first < mainMenuItems.length - visible)
						++first;
				} else {
					sel = 0;
					first = 0;
				}
			}
			// The menu panel spans the screen width less twice originX.
			drawTabFrame(graphics, originX, originY, 176 - originX * 2, 208, 0x0e1d3b);
			for (int row = 0; row < visible; ++row) {
				if (first + row != sel) {
					graphics.setColor(textColor);
					canvas.drawText(graphics, mainMenuItems[first + row], 88, top + row * rowH, 17);
				} else {
					graphics.setColor(highlightColor);
					canvas.drawText(graphics, mainMenuItems[first + row], 88, top + row * rowH, 17);
				}
			}
			drawDialogFrame(graphics, 4, 4, 168, 200, true, true);
			GameCanvas.endFrame();
			canvas.refresh();
			Game.flushFrame();
		}
		// Leaves through unloadHeroes, which also switches to scene 2.
		unloadHeroes();
	}
	
	
	
	// =====================================================================
	// Hero-party data helpers
	// =====================================================================
	
	/**
	 * Copy the arena's hero list into the local heroes array.
	 */
	private static void loadHeroes() {
		// Copies member references into a new array of memberCount length and starts at hero 0.
		heroes = new Hero[Game.party.memberCount];
		for (int i = 0; i < heroes.length; ++i)
			heroes[i] = Game.party.members[i];
		heroIndex = 0;
	}
	
	/**
	 * Release hero references and return to scene 2.
	 */
	public static void unloadHeroes() {
		// GameAudioUtil.clearArray gets the array before the field is dropped.
		GameAudioUtil.clearArray(heroes);
		heroes = null;
		Game.setScene(2);
	}
	
	
	
	// =====================================================================
	// Hero tab / main loop
	// =====================================================================
	
	/**
	 * Party screen: switch between the stats, skills, equipment, bag and item tabs.
	 */
	public static void runPartyScreen(Graphics graphics, Page page) {
		// Each pass runs one tab page's own loop. A page returns true to close the whole screen,
		// or false to let this loop pick the next tab.
		loadHeroes();
		Battle.battleStarted = false;
		currentTab = 0;
		boolean done = false;
		while (!done) {
			drawMainFrame(graphics, true, true);
			drawTabs(graphics, currentTab);
			GameCanvas.latchKeyEdges();
			// Row and scroll are reset before each tab page.
			selectedRow = 0;
			scrollRow = 0;
			switch (currentTab) {
				case 0: done = runHeroPage(graphics);  break;
				case 1: done = runSkillPage(graphics); break;
				case 2: done = runEquipPage(graphics); break;
				case 3: done = runBagPage(graphics);   break;
				case 4: done = runItemPage(graphics);  break;
			}
			// After a page returns, the same input decides what comes next. Right soft or tap 2
			// closes; key masks 64 and 4 (taps 21 and 22) step currentTab through
			// GameAudioUtil.wrapIndex with bounds 0 and 4. A tab tap handled by a page has already
			// set currentTab, so none of these apply and that tab runs next.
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
	 * Tab 1: the selected hero's skills with descriptions.
	 */
	private static boolean runSkillPage(Graphics graphics) {
		// Rebuilt every frame from hero.skills(), so switching hero changes the list at once.
		boolean done = false;
		selectedRow = 0;
		scrollRow = 0;
		int descScroll = 0;
		while (!done) {
			Hero hero = heroes[heroIndex];
			drawMainFrame(graphics, true, true);
			drawTabs(graphics, 1);
			Item[] items = hero.skills();
			String[] names = new String[items.length];
			String[] descs = new String[items.length];
			byte[] codes = new byte[items.length];
			for (int i = 0; i < names.length; ++i) {
				Item item = items[i];
				// Null skill entries keep a null name and description and code 0, and their rows
				// are skipped when drawn.
				if (item != null) {
					codes[i] = itemIconCode(2, item);
					names[i] = item.name;
					descs[i] = item.description;
				}
			}
			// Layout shared with runEquipPage and drawHeroCard: a 56 by 73 portrait at (6, 38), a
			// badge bar ending at y 137, four name rows from (66, 35) 26 pixels apart, and a
			// 168-wide description box at y 141.
			int portraitX = originX + 6;
			int portraitY = originY + 38;
			int portraitW = 56;
			int portraitH = 73;
			int barX = portraitX - 2;
			int barY = portraitY + portraitH + 26;
			int barW = 62;
			int barH = 23;
			// The null check has no effect on the badge below, which reads hero.gender directly.
			if (hero != null)
				drawHeroPortrait(graphics, hero, portraitX, portraitY, portraitW, portraitH);
			drawTitleBar(graphics, barX, barY, barW, 0x0e1d3b);
			drawHeroPanelBar(hero, barX, barY, barW, barH);
			int visible = Math.min(names.length, 4);
			int slotX = portraitX + portraitW + 4;
			int slotY = portraitY - 3;
			int slotH = 20;
			int nameX = slotX + 20 + 1;
			int nameY = slotY - 3;
			int nameW = 85;
			int nameH = 26;
			int rowGap = 6;
			int nameCenterX = nameX + nameW / 2;
			int nameCenterY = nameY + nameH / 2;
			int descX = barX;
			int descY = barY + 4;
			int descW = 176 - 2 * descX;
			int descH = 32;
			int descRight = descX + descW;
			int descCenterY = descY + descH / 2;
			for (int row = 0; row < visible; ++row) {
				// Rows index names by row + scrollRow; the highlighted row is selectedRow -
				// scrollRow.
				if (names[row + scrollRow] != null) {
					drawCursorAt(graphics, slotX, slotY + row * (slotH + rowGap));
					if (codes != null)
						drawIcon(codes[row + scrollRow], slotX, slotY + row * (slotH + rowGap));
					drawTabFrame(graphics, nameX, nameY + row * (slotH + rowGap), nameW, nameH, 0x0e1d3b);
					if (selectedRow != -1 && selectedRow - scrollRow == row)
						graphics.setColor(highlightColor);
					else
						graphics.setColor(textColor);
					canvas.drawText(graphics, names[row + scrollRow], nameCenterX, nameCenterY + row * (slotH + rowGap), 3);
				}
			}
			drawBottomBar(graphics);
			drawTabFrame(graphics, descX, descY, descW, descH, 0x0e1d3b);
			graphics.setColor(highlightColor);
			// The description uses the same fit-or-scroll rule as runItemList, but scrolls in from
			// the right edge.
			if (descs.length != 0 && descs[selectedRow] != null) {
				int textW = descs[selectedRow].length() * GameCanvas.smallFont.charWidth('\u5355');
				if (descScroll > textW + descW)
					descScroll = 0;
				if (textW < descW) {
					GameCanvas.saveAndClip(graphics, descX + 4, descY, descW - 8, descH);
					canvas.drawText(graphics, descs[selectedRow], descX + descW / 2, descCenterY, 3);
					GameCanvas.restoreClip(graphics);
				} else {
					descScroll += 2;
					GameCanvas.saveAndClip(graphics, descX + 4, descY, descW - 8, descH);
					canvas.drawText(graphics, descs[selectedRow], descRight - descScroll, descCenterY, 6);
					GameCanvas.restoreClip(graphics);
				}
			}
			GameCanvas.latchKeyEdges();
			if (GameCanvas.isRightSoftPressed() || GameCanvas.isTapped(2))
				return true;
			// Key mask 1024, or tap 0 on the bottom button from drawBottomBar, moves to the
			// previous hero through wrapIndex(heroIndex - 1, 0, heroes.length - 1) and resets the
			// cursor.
			if (GameCanvas.isKeyTapped(1024) || GameCanvas.isTapped(0)) {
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
				descScroll = 0;
			} else if (GameCanvas.isKeyTapped(16) || GameCanvas.isTapped(20)) {
				// Down needs selectedRow inside the list; scrollRow follows so the row stays in
				// the four-row window.
				if (selectedRow > -1 && selectedRow < names.length - 1) {
					++selectedRow;
					if (selectedRow >= scrollRow + visible)
						++scrollRow;
				}
				descScroll = 0;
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
		// u_11 is the slot background behind an icon, which drawIcon draws at a 2-pixel inset.
		graphics.drawImage(Game.loadImage("/u_11.png"), x, y, 0);
	}
	
	/**
	 * Tab 0: the selected hero's stat card.
	 */
	private static boolean runHeroPage(Graphics graphics) {
		// Input is read before the card is drawn. Right soft or tap 2 returns true and closes the
		// party screen; the arrow keys return false so runPartyScreen changes tab.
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
			// The card is redrawn every frame, so a hero change shows at once.
			drawHeroCard(graphics, heroes[heroIndex]);
			canvas.refresh();
			Game.flushFrame();
		}
		return false;
	}
	
	/**
	 * Tab 2: the four equipment slots; fire opens the choice list for a slot.
	 */
	private static boolean runEquipPage(Graphics graphics) {
		selectedRow = 0;
		scrollRow = 0;
		// Four fixed slots. The name, description and icon arrays are refilled each frame from
		// hero.itemAt, so any write to them lasts only until the next frame.
		String[] names = new String[4];
		String[] descs = new String[4];
		byte[] codes = new byte[4];
		int slot = 0;
		boolean done = false;
		int descScroll = 0;
		while (!done) {
			Hero hero = heroes[heroIndex];
			// Empty-slot icons depend on gender: gender 0 uses even codes 0, 2, 4 and 6, and
			// others use odd codes 1, 3, 5 and 7, matching itemIconCode kind 0.
			if (hero.gender == 0) {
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
			for (int i = 0; i < names.length; ++i) {
				Item item = hero.itemAt(i);
				if (item != null) {
					names[i] = item.name;
					descs[i] = item.description;
				} else {
					// Empty slots show a fixed placeholder name and an empty description.
					names[i] = "\u65e0";
					descs[i] = "";
				}
			}
			drawMainFrame(graphics, true, true);
			drawTabs(graphics, 2);
			int portraitX = originX + 6;
			int portraitY = originY + 38;
			int portraitW = 56;
			int portraitH = 73;
			int barX = portraitX - 2;
			int barY = portraitY + portraitH + 26;
			int barW = 62;
			int barH = 23;
			if (hero != null)
				drawHeroPortrait(graphics, hero, portraitX, portraitY, portraitW, portraitH);
			drawTitleBar(graphics, barX, barY, barW, 0x0e1d3b);
			drawHeroPanelBar(hero, barX, barY, barW, barH);
			// All four slots always fit, so scrollRow stays 0.
			int visible = 4;
			int slotX = portraitX + portraitW + 4;
			int slotY = portraitY - 3;
			int slotH = 20;
			int nameX = slotX + 20 + 1;
			int nameY = slotY - 3;
			int nameW = 85;
			int nameH = 26;
			int rowGap = 6;
			int nameCenterX = nameX + nameW / 2;
			int nameCenterY = nameY + nameH / 2;
			int descX = barX;
			int descY = barY + 4;
			int descW = 176 - 2 * descX;
			int descH = 32;
			int descRight = descX + descW;
			int descCenterY = descY + descH / 2;
			for (int row = 0; row < visible; ++row) {
				if (names[row + scrollRow] != null) {
					drawCursorAt(graphics, slotX, slotY + row * (slotH + rowGap));
					if (codes != null)
						drawIcon(codes[row + scrollRow], slotX, slotY + row * (slotH + rowGap));
					drawTabFrame(graphics, nameX, nameY + row * (slotH + rowGap), nameW, nameH, 0x0e1d3b);
					if (selectedRow != -1 && selectedRow - scrollRow == row)
						graphics.setColor(highlightColor);
					else
						graphics.setColor(textColor);
					canvas.drawText(graphics, names[row + scrollRow], nameCenterX, nameCenterY + row * (slotH + rowGap), 3);
				}
			}
			drawBottomBar(graphics);
			drawTabFrame(graphics, descX, descY, descW, descH, 0x0e1d3b);
			graphics.setColor(highlightColor);
			if (descs.length != 0 && descs[selectedRow] != null) {
				int textW = descs[selectedRow].length() * GameCanvas.smallFont.charWidth('\u5355');
				if (descScroll > textW + descW)
					descScroll = 0;
				if (textW < descW) {
					GameCanvas.saveAndClip(graphics, descX + 4, descY, descW - 8, descH);
					canvas.drawText(graphics, descs[selectedRow], descX + descW / 2, descCenterY, 3);
					GameCanvas.restoreClip(graphics);
				} else {
					descScroll += 2;
					GameCanvas.saveAndClip(graphics, descX + 4, descY, descW - 8, descH);
					canvas.drawText(graphics, descs[selectedRow], descRight - descScroll, descCenterY, 6);
					GameCanvas.restoreClip(graphics);
				}
			}
			GameCanvas.latchKeyEdges();
			if (GameCanvas.isRightSoftPressed() || GameCanvas.isTapped(2))
				return true;
			if (GameCanvas.isFirePressed() || GameCanvas.isTapped(1)) {
				// Candidates come from hero.itemsForSlot with the slot's current item. The list
				// height counts the extra unequip row, and the list is centred together with the
				// 32-pixel preview below it: two candidates give listH 78 and y (208 - 78 - 32) /
				// 2 = 49.
				Item[] items = hero.itemsForSlot(hero.itemAt(slot), slot);
				String title = null;
				int listW = descW;
				int listRowH = 20;
				int listH = Math.min(4, items.length + 1) * listRowH + (title != null && title.length() > 0 ? 60 : 18);
				// 0 means unequip, a positive value is items[choice - 1], and -1 leaves the slot as it
				// was.
				int choice = runItemList(graphics, title, items, hero, true, descX, (208 - listH - descH) / 2, listW, listH);
				// choice - 1 undoes the shift from the unequip row.
				if (choice > 0) {
					hero.setItem(slot, items[choice - 1]);
					names[slot] = items[choice - 1].name;
				} else if (choice == 0)
					hero.setItem(slot, null);
			} else if (GameCanvas.isKeyTapped(1024) || GameCanvas.isTapped(0)) {
				heroIndex = GameAudioUtil.wrapIndex(heroIndex - 1, 0, heroes.length - 1);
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
				// slot follows up and down moves, staying between 0 and 3; it picks which slot
				// fire edits.
				if (slot > 0)
					--slot;
				descScroll = 0;
				descs[selectedRow] = null;
			} else if (GameCanvas.isKeyTapped(16) || GameCanvas.isTapped(20)) {
				if (selectedRow > -1 && selectedRow < names.length - 1) {
					++selectedRow;
					if (selectedRow >= scrollRow + visible)
						++scrollRow;
				}
				if (slot < 3)
					++slot;
				descScroll = 0;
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
		// u_13 has two columns of five tab images: the right column is the normal look and the
		// left the selected one, drawn over the normal image.
		int tabOffsetX = 24;
		int tabOffsetY = 10;
		int tabCount = 5;
		Image image = Game.loadImage("/u_13.png");
		int tabY = originY + tabOffsetY;
		int tabX = originX + tabOffsetX;
		int tabW = image.getWidth() / 2;
		int tabH = image.getHeight() / tabCount;
		for (int tab = 0; tab < tabCount; ++tab) {
			canvas.drawImageRegion(image, tabW, tab * tabH, tabW, tabH, GameCanvas.transformFlags(false, false), tabX + tab * tabW, tabY, 0);
			if (tab == sel)
				canvas.drawImageRegion(image, 0, tab * tabH, tabW, tabH, GameCanvas.transformFlags(false, false), tabX + tab * tabW, tabY, 0);
			// Touch ids 3 to 7 map to tabs 0 to 4.
			if (tab == 0)
				ButtonLayout.register(3, tabX + tab * tabW, tabY, tabW, tabH);
			else if (tab == 1)
				ButtonLayout.register(4, tabX + tab * tabW, tabY, tabW, tabH);
			else if (tab == 2)
				ButtonLayout.register(5, tabX + tab * tabW, tabY, tabW, tabH);
			else if (tab == 3)
				ButtonLayout.register(6, tabX + tab * tabW, tabY, tabW, tabH);
			else if (tab == 4)
				ButtonLayout.register(7, tabX + tab * tabW, tabY, tabW, tabH);
		}
		int cornerX = originX + 6;
		// The corner bar spans the screen less 6 pixels on each side, 2 pixels from the top.
		drawCornerBar(graphics, cornerX, originY + 2, 176 - 2 * cornerX);
	}
	
	/**
	 * Draw a hero's portrait, level and stat boxes, and gauge.
	 */
	private static void drawHeroCard(Graphics graphics, Hero hero) {
		// Same portrait and badge layout as the skill and equipment tabs.
		int portraitX = originX + 6;
		int portraitY = originY + 38;
		int portraitW = 56;
		int portraitH = 73;
		if (hero != null)
			drawHeroPortrait(graphics, hero, portraitX, portraitY, portraitW, portraitH);
		int barX = portraitX - 2;
		int barY = portraitY + portraitH + 26;
		int barW = 62;
		int barH = 23;
		drawTitleBar(graphics, barX, barY, barW, 0x0e1d3b);
		drawHeroPanelBar(hero, barX, barY, barW, barH);
		int statW = 39;
		int statH = 18;
		int statX = portraitX + portraitW + 5;
		int statY = portraitY - 3;
		Image image = Game.loadImage("/u_19.png");
		int width = image.getWidth();
		// u_19 stacks six row icons, one per stat line.
		int iconH = image.getHeight() / 6;
		int iconX = statX + (statW - width) / 2;
		int iconY = statY + (statH - iconH) / 2 + 1;
		// Rows: level; HP/max; MP/max; attack/defence; speed; experience against
		// Game.levelCaps[level]. Two-value rows print as "a/b", so HP 35 of 80 encodes as {3, 5,
		// 12, 8, 0}.
		int[][] stats = {
			{hero.level},
			{hero.hp, hero.maxHp},
			{hero.mp, hero.maxMp},
			{hero.atk, hero.def},
			{hero.spd},
			{hero.exp, Game.levelCaps[hero.level]}
		};
		int valueX = statX + statW + 6;
		int valueY = iconY + 1;
		// Rows are 18 pixels apart. Values are drawn in font 2 with a 1-pixel gap, 6 pixels right
		// of the 39-pixel boxes.
		for (int row = 0; row < 6; ++row) {
			drawTabFrame(graphics, statX, statY + row * statH, statW, statH, 0x0e1d3b);
			canvas.drawImageRegion(image, 0, row * iconH, width, iconH, GameCanvas.transformFlags(false, false), iconX, iconY + row * statH, 0);
			drawNumberRow(graphics, 2, 1,
				encodeDigits(String.valueOf(stats[row][0])
						+ String.valueOf(stats[row].length > 1
								? "/" + stats[row][1] : "")),
				valueX, valueY + row * statH, 0);
		}
		// Morale uses the 5-point range: morale 3 shows -2/5, filled from the right.
		drawGauge(graphics, hero.morale, false);
		drawBottomBar(graphics);
	}
	
	/**
	 * Draw the gradient gauge bar with its end caps.
	 */
	public static void drawGauge(Graphics graphics, int value, boolean loadScreen) {
		// The gauge is twice the end-cap width and 3 pixels high, 17 pixels below the cap top at
		// (13, 149).
		Image image = Game.loadImage("/u_12.png");
		int gaugeX = originX + 13;
		int gaugeY = originY + 149;
		int width = image.getWidth();
		int height = image.getHeight();
		int gaugeW = 2 * width;
		int gaugeH = 3;
		int startColor = 0xffffff;
		int endColor = 0x033f87;
		// Gradient from white to dark blue, one colour per column.
		int[] gradient = GameAudioUtil.makeGradient(gaugeW, startColor, endColor);
		// The gauge shows value - range out of range: 50 on the load screen, 5 otherwise. For
		// example, value = 30 on the load screen gives -20/50, which fills from the right.
		int range = loadScreen ? 50 : 5;
		drawGaugeBar(graphics, gaugeX, gaugeY + 17, gaugeW, gaugeH, startColor, endColor, gradient, range, value - range);
		// The cap and its mirror are drawn over the bar.
		graphics.drawImage(image, gaugeX, gaugeY, 0);
		canvas.drawImageRegion(image, 0, 0, width, height, GameCanvas.transformFlags(true, false), gaugeX + width, gaugeY, 0);
	}
	
	/**
	 * Draw the bottom navigation button and register its touch area.
	 */
	private static void drawBottomBar(Graphics graphics) {
		// Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the image is centred on x 88 with its
		// top at y 190; touch area 0 is computed to match.
		Image image = Game.loadImage("/u_22.png");
		int centerX = 176 / 2;
		int barY = originY + 190;
		int width = image.getWidth();
		int height = image.getHeight();
		ButtonLayout.register(0, centerX - width / 2, barY, width, height);
		graphics.drawImage(image, centerX, barY, 17);
	}
	
	/**
	 * Draw the gender badge centred above a bar.
	 */
	private static void drawHeroPanelBar(Hero hero, int x, int y, int w, int h) {
		// u_18 stacks two badges; hero.gender picks the row.
		Image image = Game.loadImage("/u_18.png");
		int width = image.getWidth();
		int badgeH = image.getHeight() / 2;
		int badgeX = x + (w - width) / 2;
		// y is the bar's bottom edge, as drawTitleBar takes it, and the badge is centred in the h
		// pixels above it.
		int badgeY = y - h + (h - badgeH) / 2;
		int srcY = hero.gender * badgeH;
		canvas.drawImageRegion(image, 0, srcY, width, badgeH, GameCanvas.transformFlags(false, false), badgeX, badgeY, 0);
	}
	
	/**
	 * Render a hero's portrait at the given location with gender-specific art.
	 */
	private static void drawHeroPortrait(Graphics graphics, Hero hero, int x, int y, int w, int h) {
		// The box is cleared to the panel colour first, so a hero of another gender shows an empty
		// box.
		graphics.setColor(0x0e1d3b);
		graphics.fillRect(x, y, w, h);
		int faceW = 55;
		int faceH = 73;
		if (hero.gender == 0) {
			Image image = Game.loadImage("/biaoqing_nan.png");
			// Only the top-left 55 by 73 region of the sheet is drawn.
			canvas.drawImageRegion(image, 0, 0, faceW, faceH, 0, x, y, 0);
		} else if (hero.gender == 1) {
			Image image = Game.loadImage("/biaoqing_nv.png");
			canvas.drawImageRegion(image, 0, 0, faceW, faceH, 0, x, y, 0);
		}
	}
	
	/**
	 * Draw a one-pixel-column gauge; value / range is the filled share, negative fills from the right.
	 */
	private static void drawGaugeBar(Graphics graphics, int x, int y, int w, int h, int startColor, int endColor, int[] gradient, int range, int value) {
		// The solid share is length * value / range columns. For example, a 40-column gradient with
		// 10/50 gives 8 solid columns, then the gradient starts at its first colour.
		if (value >= 0) {
			for (int col = 0; col < gradient.length; ++col) {
				if (col < gradient.length * value / range) {
					graphics.setColor(startColor);
					graphics.fillRect(x + col, y, 1, h);
				} else {
					// Unfilled columns take the gradient from its first colour onward, offset by
					// the filled count.
					graphics.setColor(gradient[col - gradient.length * value / range]);
					graphics.fillRect(x + col, y, 1, h);
				}
			}
		} else {
			// Negative values count columns from the right edge. With 40 columns and -20/50, 16
			// columns of endColor sit at the right. Column col from the right then uses
			// gradient[39 - col + 16], reaching gradient[16] at the far left.
			for (int col = 0; col < gradient.length; ++col) {
				if (col < gradient.length * Math.abs(value) / range) {
					graphics.setColor(endColor);
					graphics.fillRect(x + w - col - 1, y, 1, h);
				} else {
					graphics.setColor(gradient[gradient.length - 1 - col +  gradient.length * Math.abs(value) / range]);
					graphics.fillRect(x + w - col - 1, y, 1, h);
				}
			}
		}
	}
	
	/**
	 * Draw up to four rows of icon, name and number, registering their touch areas.
	 */
	private static void drawBagRows(Graphics graphics, int sel, int first, byte[] codes, String[] names, String[] descs) {
		// Four row slots 28 pixels apart from y 32, each with a slot image at x 24, an 85-pixel
		// name frame centred on the screen, and a 42-pixel number box to its right.
		int frameH = 26;
		int nameW = 85;
		int numberW = 42;
		int rowH = 28;
		int length = names.length;
		int slotX = originX + 24;
		int visible = Math.min(names.length, 4);
		int nameX = (176 - nameW) / 2;
		int numberX = slotX + 120;
		for (int row = 0; row < visible; ++row) {
			int rowY = originY + rowH * row + 32;
			int textY = rowY + 13 - 3;
			int frameY = rowY - 3;
			drawCursorAt(graphics, slotX, rowY);
			drawTabFrame(graphics, nameX, frameY, nameW, frameH, 0x0e1d3b);
			// Rows past the list still get an empty slot and frame, but no text and no touch area.
			if (row + first < length) {
				if (sel != -1 && sel - first == row)
					graphics.setColor(highlightColor);
				else
					graphics.setColor(textColor);
				if (names[row + first] != null) {
					if (codes != null)
						drawIcon(codes[row + first], slotX, rowY);
					canvas.drawText(graphics, names[row + first], 176 / 2, textY, 3);
				}
				graphics.setColor(fillColor);
				graphics.fillRect(nameX + nameW, frameY + 2, numberW, 21);
				// descs here holds the counts or prices the callers pass, encoded as digits and
				// right-aligned at x 165.
				drawNumberRow(graphics, 2, 0, encodeDigits(descs[row + first]), numberX + 21, rowY + 5, 1);
				// Touch ids 8 to 11 belong to visible rows 0 to 3; pickBag turns them into
				// scrollRow + row.
				if (row == 0)
					ButtonLayout.register(8, nameX, frameY, nameW, frameH);
				else if (row == 1)
					ButtonLayout.register(9, nameX, frameY, nameW, frameH);
				else if (row == 2)
					ButtonLayout.register(10, nameX, frameY, nameW, frameH);
				else if (row == 3)
					ButtonLayout.register(11, nameX, frameY, nameW, frameH);
			}
		}
	}
	
	/**
	 * Map an item to an icon index for drawIcon(): kind 0 by slot and gender,
	 * kind 1 by consumable effect, kind 2 by type id.
	 */
	private static byte itemIconCode(int kind, Item item) {
		// Stays -1 when no case matches, for example a kind 0 item whose slot is not 0 to 3.
		int code = -1;
		if (kind == 0) {
			// Kind 0: code = 2 * slot, plus 1 unless gender is 0, so slot 2 with gender 1 gives 5.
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
			// Kind 1, category 0: only flat or percent MP gives 8; only HP gives 9; percent HP
			// with percent MP gives 10; a revive gives 11; nothing restored gives 6. Flat HP with
			// flat MP gives 8, because the first test already fails. Other categories give 12.
			if (item.category == 0) {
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
			// Kind 2: type ids 0 to 11 map to 13 to 24; any other id falls back to 13.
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
	private static void drawIcon(int iconIndex, int x, int y) {
		// u_24 is one row of 16-pixel icons; the index picks the column, and the icon is inset 2
		// pixels in its slot.
		Image image = Game.loadImage("/u_24.png");
		int iconSize = 16;
		int insetX = 2;
		int insetY = 2;
		canvas.drawImageRegion(image, iconIndex * iconSize, 0, iconSize, iconSize, 0, x + insetX, y + insetY, 0);
	}
	
	/**
	 * Present a scrolling item list; returns the chosen row, -1 when
	 * cancelled, or -2 when switching tabs.
	 */
	private static int pickBag(Graphics graphics, byte[] codes, String[] names, String[] descs, int kind, String[] extra) {
		// If the list shrank below the remembered row, the cursor goes back to the top.
		if (selectedRow >= names.length) {
			selectedRow = 0;
			scrollRow = 0;
		}
		drawMainFrame(graphics, true, true);
		drawGold(graphics);
		// Kind 0 draws the bag tab and 1 the item tab; the shop passes 2 and gets no tab strip.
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
		int textScroll = 0;
		int boxX = originX + 4;
		int boxW = 176 - 2 * boxX;
		int boxH = 32;
		// The description box is 168 wide and 32 high at y 141, the same place the party tabs use.
		int boxY = originY + 141;
		int boxRight = boxX + boxW;
		int textY = boxY + boxH / 2;
		boolean done = false;
		while (!done) {
			GameCanvas.latchKeyEdges();
			// Fire returns the cursor row, and right soft or tap 2 returns -1. When a caller has
			// left selectedRow at -1 for an empty list, fire returns -1 like a cancel.
			if (GameCanvas.isFirePressed() || GameCanvas.isTapped(1)) {
				result = selectedRow;
				done = true;
			} else if (GameCanvas.isRightSoftPressed() || GameCanvas.isTapped(2))
				done = true;
			else if (GameCanvas.isKeyTapped(1) || GameCanvas.isTapped(19)) {
				if (selectedRow > 0) {
					--selectedRow;
					if (selectedRow < scrollRow)
						--scrollRow;
					textScroll = 0;
				}
			} else if (GameCanvas.isKeyTapped(16) || GameCanvas.isTapped(20)) {
				if (selectedRow > -1 && selectedRow < names.length - 1) {
					++selectedRow;
					if (selectedRow >= scrollRow + visible)
						++scrollRow;
					textScroll = 0;
				}
			} else if (GameCanvas.isKeyPressed(64) || GameCanvas.isKeyPressed(4)
					|| GameCanvas.isTapped(21) || GameCanvas.isTapped(22)) {
				// -2 means "switch tab". The arrow keys leave currentTab alone for runPartyScreen's
				// left and right handling, while tab taps set it here.
				result = -2;
				done = true;
			} else if (GameCanvas.isTapped(4)) {
				result = -2;
				done = true;
				currentTab = 1;
			} else if (GameCanvas.isTapped(3)) {
				result = -2;
				done = true;
				currentTab = 0;
			} else if (GameCanvas.isTapped(5)) {
				result = -2;
				done = true;
				currentTab = 2;
			} else if (GameCanvas.isTapped(7)) {
				result = -2;
				done = true;
				currentTab = 4;
			} else if (GameCanvas.isTapped(6)) {
				result = -2;
				done = true;
				currentTab = 3;
			} else if (GameCanvas.isTapped(8) && names.length >= 1) {
				result = scrollRow;
				done = true;
			} else if (GameCanvas.isTapped(9) && names.length >= 2) {
				result = scrollRow + 1;
				done = true;
			} else if (GameCanvas.isTapped(10) && names.length >= 3) {
				result = scrollRow + 2;
				done = true;
			} else if (GameCanvas.isTapped(11) && names.length >= 4) {
				result = scrollRow + 3;
				done = true;
			}
			GameCanvas.endFrame();
			drawTabFrame(graphics, boxX, boxY, boxW, boxH, 0x0e1d3b);
			graphics.setColor(highlightColor);
			// Same fit-or-scroll description rule as the party tabs.
			if (extra.length != 0 && extra[selectedRow] != null) {
				int textW = extra[selectedRow].length() * GameCanvas.smallFont.charWidth('\u5355');
				if (textScroll > textW + boxW)
					textScroll = 0;
				if (textW < boxW) {
					GameCanvas.saveAndClip(graphics, boxX + 4, boxY, boxW - 8, boxH);
					canvas.drawText(graphics, extra[selectedRow], boxX + boxW / 2, textY, 3);
					GameCanvas.restoreClip(graphics);
				} else {
					textScroll += 2;
					GameCanvas.saveAndClip(graphics, boxX + 4, boxY, boxW - 8, boxH);
					canvas.drawText(graphics, extra[selectedRow], boxRight - textScroll, textY, 6);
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
		// Right-aligned at (108, 188) with the origin at 0, using contentX, contentY and detailY
		// from initLayout.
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
			// The list is rebuilt on every pass, so equipping or selling shows on return.
			Item[] items = Game.party.listEquipment(new int[] {0, 1, 2, 3});
			String[] names = new String[items.length];
			String[] counts = new String[items.length];
			String[] descs = new String[items.length];
			byte[] codes = new byte[items.length];
			for (int i = 0; i < items.length; ++i) {
				codes[i] = itemIconCode(0, items[i]);
				names[i] = items[i].name;
				counts[i] = String.valueOf(items[i].count);
				descs[i] = items[i].description;
			}
			// Keeps the cursor inside a shrunken list; on an empty list it ends at -1.
			while (selectedRow >= names.length) {
				--selectedRow;
				scrollRow = Math.max(0, scrollRow - 1);
			}
			int choice = pickBag(graphics, codes, names, counts, 0, descs);
			if (choice >= 0) {
				Item item = items[choice];
				// 0 equips: if canUse(0, item) allows, the chosen hero takes the item into its
				// slot; otherwise the hero's failMsg shows until fire. 1 sells through tradeItem
				// mode 0. Cancel does nothing.
				switch (runOptionsMenu(graphics, null, shopItems, true, false)) {
					case 0:
						Hero hero = pickHero(graphics);
						if (hero != null) {
							if (hero.canUse(0, item)) {
								hero.setItem(item.slot, item);
								continue;
							}
							showTimedText(graphics, hero.failMsg, -1, 2);
						}
						break;
					case 1:
						tradeItem(graphics, 0, item);
						break;
				}
				continue;
			}
			// -1 closes the party screen; -2 returns false so runPartyScreen changes tab.
			if (choice != -2)
				return true;
			done = true;
		}
		return false;
	}
	
	/**
	 * Tab 4: consumable items; use one on a hero (or all heroes) or sell it.
	 */
	private static boolean runItemPage(Graphics graphics) {
		Arena arena = Game.party;
		int length = heroes.length;
		boolean done = false;
		while (!done) {
			// Rebuilt each pass from listItems; category 1 descriptions get a level requirement
			// appended.
			Item[] items = Game.party.listItems(new int[] {0}, true);
			String[] names = new String[items.length];
			String[] counts = new String[items.length];
			String[] descs = new String[items.length];
			byte[] codes = new byte[items.length];
			boolean[] zs = new boolean[items.length];
			for (int i = 0; i < items.length; ++i) {
				names[i] = items[i].name;
				counts[i] = String.valueOf(items[i].count);
				descs[i] = items[i].description;
				if (items[i].category == 1)
					descs[i] = descs[i] + "," + items[i].requiredLevel + "\u7ea7\u53ef\u7528";
				codes[i] = itemIconCode(1, items[i]);
				if (items[i].category == 0 || items[i].category == 2)
					zs[i] = !items[i].locked;
			}
			while (selectedRow >= names.length) {
				--selectedRow;
				scrollRow = Math.max(0, scrollRow - 1);
			}
			int choice = pickBag(graphics, codes, names, counts, 1, descs);
			if (choice >= 0) {
				Item item = items[choice];
				switch (runOptionsMenu(graphics, null, equipItems, true, false)) {
					case 0:
						// Category 0 items with targetMode 2 go to every hero that can use them
						// and cost one piece. If no hero can, a popup shows and nothing is used.
						if (item.category == 0 && item.targetMode == 2) {
							boolean anyUsable = false;
							boolean[] targets = new boolean[heroes.length];
							for (int i = 0; i < heroes.length; ++i) {
								if (heroes[i].canUse(1, item)) {
									anyUsable = true;
									targets[i] = true;
								}
							}
							if (!anyUsable) {
								showTimedText(graphics, "\u4e0d\u80fd\u4f7f\u7528", -1, 2);
								break;
							}
							for (int i = 0; i < targets.length; ++i) {
								if (targets[i])
									heroes[i].applyItem(arena, item);
							}
							arena.removeItem(item.typeId, 1);
							break;
						}
						// Other items ask for a hero first, whatever their category.
						Hero hero = pickHero(graphics);
						// Category 0 on one hero: apply the item, reset the hero's popupTimers to
						// -1 and use one piece. A refusal shows the hero's failMsg.
						if (item.category == 0) {
							if (hero != null) {
								if (hero.canUse(1, item)) {
									hero.applyItem(arena, item);
									for (int i = 0; i < hero.popupTimers.length; ++i)
										hero.popupTimers[i] = -1;
									arena.removeItem(item.typeId, 1);
									break;
								}
								showTimedText(graphics, hero.failMsg, -1, 2);
							}
							break;
						}
						if (item.category == 1) {
							if (hero != null) {
								if (hero.canUse(1, item)) {
									hero.applyItem(arena, item);
									arena.removeItem(item.typeId, 1);
								}
								showTimedText(graphics, hero.failMsg, -1, 2);
							}
							break;
						}
						// Categories other than 0 and 1 cannot be used from here.
						showTimedText(graphics, "\u7269\u54c1\u4e0d\u80fd\u4f7f\u7528", -1, 2);
						break;
					case 1:
						// Selling goes through tradeItem mode 1, the non-equipment sell.
						tradeItem(graphics, 1, item);
						break;
				}
				continue;
			}
			if (choice != -2)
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
		// Lists hero names in party order, so runOptionsMenu's index maps straight back into
		// heroes; -1 gives null.
		String[] names = new String[heroes.length];
		for (int i = 0; i < names.length; ++i)
			names[i] = heroes[i].name;
		int choice = runOptionsMenu(graphics, null, names, true, false);
		if (choice < 0)
			return null;
		return heroes[choice];
	}
	
	/**
	 * Shop entry menu; the first option opens the shop's goods.
	 */
	public static void runShopPage(Graphics graphics, int shopId, Page page) {
		// Fills heroes for the visit; unloadHeroes at the end drops them.
		loadHeroes();
		int goodsOption = 0;
		String[] shopNames = StringTable.shopCategories;
		selectedRow = 0;
		scrollRow = 0;
		boolean done = false;
		while (!done) {
			// The page behind is repainted before each menu pass. Option 0 opens the goods; any
			// other choice or a cancel leaves.
			page.renderScene(graphics);
			if (runOptionsMenu(graphics, "\u6b22\u8fce\u5149\u4e34", shopNames, true, false) == goodsOption)
				runShop(graphics, shopId);
			else
				done = true;
		}
		unloadHeroes();
	}
	
	/**
	 * Browse one shop's goods and buy from it.
	 */
	private static void runShop(Graphics graphics, int shopId) {
		// The shop kind: 0 sells equipment and uses trade mode 2, anything else uses mode 3.
		// It also selects the icon mapping.
		short shopKind = Game.shopItemsTable[shopId][0][0];
		boolean done = false;
		Game.currentScreen.cameraSnap = true;
		while (!done) {
			// Goods are rebuilt every pass from ItemRepo with the shop's item table; the listed
			// prices are item.price.
			Item[] items = ItemRepo.itemsFor(shopKind, Game.shopItemsTable[shopId][1]);
			String[] names = new String[items.length];
			String[] prices = new String[items.length];
			String[] descs = new String[items.length];
			byte[] codes = new byte[items.length];
			for (int i = 0; i < items.length; ++i) {
				// shopKind doubles as the icon kind, so equipment shops use slot icons and other
				// shops effect icons.
				codes[i] = itemIconCode(shopKind, items[i]);
				names[i] = items[i].name;
				prices[i] = String.valueOf(items[i].price);
				descs[i] = items[i].description;
				if (shopKind == 1 && items[i].category == 1)
					descs[i] = descs[i] + "," + items[i].requiredLevel + "\u7ea7\u53ef\u7528";
			}
			// Kind 2 draws no tab strip. Any negative result, including -2 from the arrow keys,
			// closes the shop.
			int choice = pickBag(graphics, codes, names, prices, 2, descs);
			if (choice >= 0) {
				if (shopKind == 0)
					tradeItem(graphics, 2, items[choice]);
				else
					tradeItem(graphics, 3, items[choice]);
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
		for (int i = 0; i < arena.memberCount; ++i) {
			// count stops growing at 4, so at most four living heroes enter battle. The second loop
			// stops at that count, so the array fills exactly.
			if (Game.party.members[i].alive && count <= 3)
				++count;
		}
		battleHeroes = new Hero[count];
		int slot = 0;
		for (int i = 0; i < arena.memberCount; ++i) {
			if (Game.party.members[i].alive && slot < count)
				battleHeroes[slot++] = Game.party.members[i];
		}
		// The battle panel sprite and the badge sheet are loaded each time a battle starts.
		battlePanel = new Sprite2("ui_battle", 0, true, 3);
		battleEffect = Game.loadCachedImage("/u_25.png");
		Battle.paused = false;
		int bgIndex = stageIndex;
		if (bgIndex < 1 && bgIndex > 4)
			bgIndex = 1;
		// The background file comes from stageIndex, for example /b_bat1.png.
		battleBackground = Game.loadCachedImage("/b_bat" + bgIndex + ".png");
		backgroundOffset = (new int[] {0, 0, 0, 0, 0})[bgIndex];
	}
	
	/**
	 * Release battle images and sprites.
	 */
	public static void unloadBattle() {
		// Unloads the panel sprite, then drops the image and hero references. drawBattleHeroes and
		// repeatFrames read battleHeroes, so loadBattle must run again before they are used.
		battlePanel.unload(3);
		battlePanel = null;
		battleBackground = null;
		battleOverlay = null;
		battleEffect = null;
		battleHeroes = null;
		Game.setScene(2);
		Game.setScene(3);
	}
	
	
	
	// =====================================================================
	// Current message
	// =====================================================================
	
	/**
	 * Set the current battle message text and draw it.
	 */
	public static void setMessage(String message) {
		// Stored for drawScene to repaint each frame, and drawn once now on the main graphics.
		pendingMessage = message;
		drawMessage(Game.mainGraphics);
	}
	
	/**
	 * Paint the current battle message, if any.
	 */
	public static void drawMessage(Graphics graphics) {
		if (pendingMessage == null || pendingMessage == "")
			return;
		// Black text at (20, 14), over the battle background.
		graphics.setColor(0);
		canvas.drawText(graphics, pendingMessage, 20, 14, 2);
	}
	
	
	
	// =====================================================================
	// Target selection
	// =====================================================================
	
	/**
	 * Let the player mark up to `max` consecutive units; returns them, or null when cancelled.
	 */
	public static BattleUnit[] pickUnits(BattleUnit[] units, int max, boolean allowCancel) {
		// An empty unit list or max 0 returns an empty array without waiting.
		if (units.length == 0 || max == 0)
			return new BattleUnit[0];
		GameCanvas.resetInput();
		// The marked window is min(max, units) long, starts at the cursor and wraps past the end.
		int min = Math.min(max, units.length);
		Vector marked = new Vector();
		int cursor = 0;
		// The hovered unit's name goes to the battle message line on each move.
		setMessage(units[cursor].name);
		boolean done = false;
		while (!done) {
			GameCanvas.latchKeyEdges();
			if (GameCanvas.isKeyTapped(1)
					|| GameCanvas.isTapped(19)) {
				--cursor;
				if (cursor < 0)
					cursor += units.length;
				setMessage(units[cursor].name);
			} else if (GameCanvas.isKeyTapped(16)
					|| GameCanvas.isTapped(20)) {
				cursor++;
				cursor %= units.length;
				setMessage(units[cursor].name);
			} else if (GameCanvas.isKeyTapped(256)
					|| GameCanvas.isTapped(23)) {
				// Confirm collects the units highlighted on the last frame, in array order, so a
				// wrapped window over units 4 and 0 returns unit 0 first, then unit 4.
				for (int i = 0; i < units.length; ++i) {
					if (units[i].showHighlight)
						marked.addElement(units[i]);
				}
				done = true;
			} else if (allowCancel && (GameCanvas.isRightSoftPressed()
					|| GameCanvas.isTapped(24))) {
				// Cancel clears all highlights and returns null; it is offered only when
				// allowCancel is set.
				for (int i = 0; i < units.length; ++i)
					units[i].showHighlight = false;
				GameCanvas.endFrame();
				return null;
			} else if (GameCanvas.isKeyTapped(8)
					|| GameCanvas.isTapped(18)) {
				// The pause toggle also ends the pick, returning the current marks as a confirm
				// would.
				if (Battle.paused)
					Battle.paused = false;
				else
					Battle.paused = true;
				GameCanvas.resetInput(); // as in pickCommand
				for (int i = 0; i < units.length; ++i) {
					if (units[i].showHighlight)
						marked.addElement(units[i]);
				}
				done = true;
			}
			GameCanvas.endFrame();
			for (int i = 0; i < units.length; ++i) {
				// Unit i is marked when it lies in [cursor, cursor + min), or in the wrapped part
				// below min - (n - cursor). Example: with 5 units and min 2, cursor 4 marks units
				// 4 and 0, and cursor 1 marks units 1 and 2.
				if (i >= min - (units.length - cursor) && (i < cursor || i >= cursor + min))
					units[i].showHighlight = false;
				else
					units[i].showHighlight = true;
			}
			// One battle frame per loop pass.
			repeatFrames(1);
		}
		// Highlights are cleared before returning, so the next frame draws no marks.
		for (int i = 0; i < units.length; ++i)
			units[i].showHighlight = false;
		BattleUnit[] picked = new BattleUnit[marked.size()];
		for (int i = 0; i < marked.size(); ++i)
			picked[i] = (BattleUnit) marked.elementAt(i);
		return picked;
	}
	
	
	
	// =====================================================================
	// Battle command wheel
	// =====================================================================
	
	/**
	 * Show the battle command wheel and return the chosen command (1-6).
	 */
	public static int pickCommand(Hero hero) {
		// Command 1 is the centre of the wheel and the default.
		int result = 1;
		Graphics gfx = Game.mainGraphics;
		// As in pickUnits: the press that closed a refusal popup must not confirm the wheel.
		GameCanvas.resetInput();
		// The opening animation plays to its end before input is read; the panel then holds action
		// 1.
		battlePanel.play(1, false, false, true, false, 88, 134);
		boolean shown = false;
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
			// Directions move off the centre and back: up gives 5 (or 1 from 3), down 3 (or 1 from
			// 5), left 4 (or 1 from 2), right 2 (or 1 from 4). isKeyPressed is used here, not
			// isKeyTapped.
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
				// A pause toggle returns 1 at once, without the closing animation.
				result = 1;
				done = true;
			} else if (GameCanvas.isKeyTapped(256)
					|| GameCanvas.isTapped(23)) {
				// Confirm plays closing action 6 to its end and returns the current command.
				battlePanel.setAction(6, false);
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
				// Cancel returns 6 after the same closing animation.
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
			// While the wheel is open, the scene and panel are redrawn each frame, paced at 80 ms.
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
	private static void drawBattleOverlay(Graphics graphics, Image image, Hero hero, int index) {
		// Gender 2 draws no badge.
		if (hero.gender == 2)
			return;
		int width = image.getWidth();
		int frameH = image.getHeight() / 2;
		int inset = 13;
		int top = 163;
		// Gender 0 is drawn 13 pixels in from the left; any other drawn gender takes the mirrored
		// position on the right.
		int rightX = 176 - inset - width;
		Image barFrame = Game.loadCachedImage("/u_36.png");
		Image hpBar = Game.loadCachedImage("/u_37.png");
		Image mpBar = Game.loadCachedImage("/u_38.png");
		int barW = hpBar.getWidth();
		int height = hpBar.getHeight();
		int frameY = top + frameH;
		int leftHpX = inset + 5;
		int rightHpX = rightX + 5;
		int hpY = top + frameH + 2;
		int leftMpX = inset + 5;
		int rightMpX = rightX + 5;
		// The MP bar sits 3 pixels under the HP bar, and both sit 2 pixels below the badge.
		int mpY = top + frameH + 2 + 3;
		// Bar lengths scale with current over maximum: a 40-pixel bar at 30/120 HP draws 10
		// pixels. maxHp and maxMp must not be 0.
		int hpLen = barW * hero.hp / hero.maxHp;
		int mpLen = barW * hero.mp / hero.maxMp;
		if (hero.gender == 0) {
			canvas.drawImageRegion(image, 0, hero.gender * frameH, width, frameH, 0, inset, top, 0);
			graphics.drawImage(barFrame, inset, frameY, 0);
			canvas.drawImageRegion(hpBar, 0, 0, hpLen, height, 0, leftHpX, hpY, 0);
			canvas.drawImageRegion(mpBar, 0, 0, mpLen, height, 0, leftMpX, mpY, 0);
		} else {
			canvas.drawImageRegion(image, 0, hero.gender * frameH, width, frameH, 0, rightX, top, 0);
			graphics.drawImage(barFrame, rightX, frameY, 0);
			canvas.drawImageRegion(hpBar, 0, 0, hpLen, height, 0, rightHpX, hpY, 0);
			canvas.drawImageRegion(mpBar, 0, 0, mpLen, height, 0, rightMpX, mpY, 0);
		}
	}
	
	/**
	 * Draw all battle heroes' status overlays.
	 */
	public static void drawBattleHeroes(Graphics graphics) {
		// battleEffect is the badge sheet; each hero in battleHeroes gets one overlay.
		for (int i = 0; i < battleHeroes.length; ++i)
			drawBattleOverlay(graphics, battleEffect, battleHeroes[i], i);
	}
	
	
	
	// =====================================================================
	// Quest log
	// =====================================================================
	
	/**
	 * Show the current main quest and the list of active side quests; fire opens a quest's text.
	 */
	public static void runQuestLog() {
		Graphics gfx = Game.mainGraphics;
		boolean done = false;
		// Layout from the origin: main title tab at y 10, main box at y 26 (42 high), side title
		// at y 73 and side box at y 89 (90 high), all centred.
		int x = originX;
		int y = originY;
		int w = 176 - x * 2;
		int h = 208;
		int titleW = 85;
		int titleH = 26;
		int mainTitleX = x + (w - titleW) / 2;
		int mainTitleY = y + 10;
		int mainBoxW = 146;
		int mainBoxH = 42;
		int mainBoxX = x + (w - mainBoxW) / 2;
		int mainBoxY = mainTitleY + titleH - 10;
		int sideTitleX = x + (w - titleW) / 2;
		int sideTitleY = mainBoxY + 5 + mainBoxH;
		int sideBoxW = 146;
		int sideBoxH = 90;
		int sideBoxX = x + (w - sideBoxW) / 2;
		int sideBoxY = sideTitleY + titleH - 10;
		String mainTitle = "\u4e3b\u7ebf\u4efb\u52a1";
		String sideTitle = "\u5206\u652f\u4efb\u52a1";
		int scrollX = 0;
		int rowH = 24;
		int sel = 0;
		int first = 0;
		int length = StringTable.quests.length;
		Vector vector = new Vector();
		int questVarBase = 4;
		for (int i = 0; i < length; ++i) {
			// Quest i is read from Game.vars[i + 4]; states 1 and 2 count as active.
			if (Game.vars[i + questVarBase] == 1 || Game.vars[i + questVarBase] == 2)
				vector.addElement(new Integer(i));
		}
		// Names and full texts are copied out of StringTable for the active quests, then the index
		// list is emptied.
		String[] questNames = new String[vector.size()];
		String[] questTexts = new String[vector.size()];
		for (int i = 0; i < questNames.length; ++i) {
			questNames[i] = StringTable.quests[((Integer) vector.elementAt(i)).intValue()][0][0];
			questTexts[i] = StringTable.quests[((Integer) vector.elementAt(i)).intValue()][1][0];
		}
		vector.removeAllElements();
		// Three side quests show at a time.
		int min = Math.min(questNames.length, 3);
		while (!done) {
			GameCanvas.latchKeyEdges();
			// Right soft, tap 2 or key mask 32 closes the log.
			if (GameCanvas.isRightSoftPressed()
					|| GameCanvas.isTapped(2))
				done = true;
			else if (GameCanvas.isFirePressed()
					|| GameCanvas.isTapped(1)) {
				// Fire opens the selected quest's full text in scrollText.
				if (questTexts != null && questTexts.length > 0)
					scrollText(gfx, questTexts[sel], true);
			} else if (GameCanvas.isKeyTapped(1)
					|| GameCanvas.isTapped(19)) {
				// Up moves the window back when the cursor reaches its first row. Down moves it
				// forward once the cursor passes the middle row, up to questNames.length - 3. With
				// 5 quests, moving to quest 2 shows quests 1 to 3.
				if (sel > 0 && first >= --sel && first > 0)
					--first;
			} else if (GameCanvas.isKeyTapped(16)
					|| GameCanvas.isTapped(20)) {
				if (sel < questNames.length - 1) {
					++sel;
					if (sel > first + 1 && first < questNames.length - min)
						++first;
				}
			} else if (GameCanvas.isKeyPressed(32))
				done = true;
			GameCanvas.endFrame();
			drawTabFrame(gfx, x, y, w, h, 0x0e1d3b);
			drawDialogFrame(gfx, x, y, w, h, true, true);
			// Each box is drawn before its title tab, so the tab covers the box's top edge.
			drawTabFrame(gfx, mainBoxX, mainBoxY, mainBoxW, mainBoxH, fillColor);
			drawTabFrame(gfx, mainTitleX, mainTitleY, titleW, titleH, fillColor);
			gfx.setColor(highlightColor);
			canvas.drawText(gfx, mainTitle, mainTitleX + titleW / 2, mainTitleY + titleH / 2, 3);
			// The main quest text is Game.pendingText. It scrolls the same way as item
			// descriptions but is measured with measureText.
			if (Game.pendingText.length() != 0 && Game.pendingText != null) {
				int textW = measureText(gfx, Game.pendingText, 1);
				if (scrollX > textW + mainBoxW)
					scrollX = 0;
				if (textW < mainBoxW) {
					GameCanvas.saveAndClip(gfx, mainBoxX + 4, mainBoxY, mainBoxW - 8, mainBoxH);
					canvas.drawText(gfx, Game.pendingText, mainBoxX + mainBoxW / 2, mainBoxY + mainBoxH / 2, 3);
					GameCanvas.restoreClip(gfx);
				} else {
					scrollX += 2;
					GameCanvas.saveAndClip(gfx, mainBoxX + 4, mainBoxY, mainBoxW - 8, mainBoxH);
					canvas.drawText(gfx, Game.pendingText, mainBoxX + mainBoxW - scrollX, mainBoxY + mainBoxH / 2, 6);
					GameCanvas.restoreClip(gfx);
				}
			}
			drawTabFrame(gfx, sideBoxX, sideBoxY, sideBoxW, sideBoxH, fillColor);
			drawTabFrame(gfx, sideTitleX, sideTitleY, titleW, titleH, fillColor);
			gfx.setColor(highlightColor);
			canvas.drawText(gfx, sideTitle, sideTitleX + titleW / 2, sideTitleY + titleH / 2, 3);
			if (questNames.length != 0) {
				for (int i = 0; i < min; ++i) {
					if (first + i != sel) {
						gfx.setColor(textColor);
						canvas.drawText(gfx, questNames[first + i], sideBoxX + sideBoxW / 2, sideBoxY + i * rowH + 20, 3);
					} else {
						gfx.setColor(highlightColor);
						canvas.drawText(gfx, questNames[first + i], sideBoxX + sideBoxW / 2, sideBoxY + i * rowH + 20, 3);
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
	public static Item pickItemFor(Item[] items, Hero hero, int mode) {
		Item chosen = null;
		Graphics gfx = Game.mainGraphics;
		// With no items, a 20-frame popup shows and null is returned.
		if (items.length <= 0) {
			showTimedText(gfx, "\u6682\u65e0", 20, 0);
			return null;
		}
		int min = Math.min(items.length, 3);
		int sel = 0;
		int first = 0;
		// With three or more items the cursor starts on the middle cell.
		if (items.length > 2)
			sel = 1;
		boolean done = false;
		int cellW = 30;
		int cellH = 73;
		int cellGap = 4;
		// Cells are 30 by 73 at a 34-pixel pitch and centred: three cells start at x 37, y 41.
		int cellX = (176 - 34 * min) / 2;
		int cellY = 208 / 5;
		int boxColor = 0x0e1d3b;
		Image image;
		int iconW;
		int iconH;
		int iconX;
		int iconY;
		// Mode 2 takes icons from a 12-column sheet and other modes from a 17-column one. Each
		// sheet has a normal row with a selected row below it, and typeId picks the column.
		if (mode == 2) {
			image = Game.loadImage("/u_27.png");
			iconW = image.getWidth() / 12;
			iconH = image.getHeight() / 2;
			iconX = cellX + (cellW - iconW) / 2;
			iconY = cellY + (cellH - iconH) / 2;
		} else {
			image = Game.loadImage("/u_28.png");
			iconW = image.getWidth() / 17;
			iconH = image.getHeight() / 2;
			iconX = cellX + (cellW - iconW) / 2;
			iconY = cellY + (cellH - iconH) / 2 - 4;
		}
		int descW = 145;
		int descH = 31;
		int descX = (176 - descW) / 2;
		int descY = cellY + cellH + 7;
		int descRight = descX + descW;
		int descMidY = descY + descH / 2;
		int scrollX = 0;
		while (!done) {
			GameCanvas.latchKeyEdges();
			// Left and right (key masks 64 and 4, taps 21 and 22) move the cursor, and the window
			// follows it as in the quest log.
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
				chosen = items[sel];
				// A refusal shows the hero's failMsg over the battle scene (mode 3) and keeps the
				// picker open.
				if (!hero.canUse(mode, chosen))
					showTimedText(gfx, hero.failMsg, -1, 3);
				else
					done = true;
			} else if (GameCanvas.isRightSoftPressed() || GameCanvas.isTapped(24)) {
				chosen = null;
				done = true;
			}
			GameCanvas.endFrame();
			drawScene(gfx);
			for (int i = 0; i < min; ++i) {
				if (items[i + first] != null) {
					drawTabFrame(gfx, cellX + i * 34, cellY, cellW, cellH, boxColor);
					// Mode 1 also shows each item's count under its icon.
					if (mode == 1)
						drawNumberRow(gfx, 2, 1, encodeDigits(String.valueOf(items[first + i].count)), cellX + i * 34 + 15, cellY + cellH - 12, 2);
					int srcX = items[first + i].typeId * iconW;
					if (i + first != sel)
						canvas.drawImageRegion(image, srcX, 0, iconW, iconH, GameCanvas.transformFlags(false, false), iconX + i * 34, iconY, 0);
					else
						canvas.drawImageRegion(image, srcX, iconH, iconW, iconH, GameCanvas.transformFlags(false, false), iconX + i * 34, iconY, 0);
				}
			}
			drawTabFrame(gfx, descX, descY, descW, descH, boxColor);
			gfx.setColor(highlightColor);
			if (items.length != 0 && items[sel].description != null) {
				int textW = items[sel].description.length() * GameCanvas.smallFont.charWidth('\u5355');
				if (scrollX > textW + descW)
					scrollX = 0;
				if (textW < descW) {
					GameCanvas.saveAndClip(gfx, descX + 4, descY, descW - 8, descH);
					canvas.drawText(gfx, items[sel].description, descX + descW / 2, descMidY, 3);
					GameCanvas.restoreClip(gfx);
				} else {
					scrollX += 2;
					GameCanvas.saveAndClip(gfx, descX + 4, descY, descW - 8, descH);
					canvas.drawText(gfx, items[sel].description, descRight - scrollX, descMidY, 6);
					GameCanvas.restoreClip(gfx);
				}
			}
			canvas.refresh();
			Game.flushFrame();
		}
		return chosen;
	}
	
	
	
	// =====================================================================
	// Item list over the battle scene
	// =====================================================================
	
	/**
	 * List items with their prices over the battle scene; fire opens the purchase dialog.
	 */
	public static void runBattleShop(Hero hero, Item[] goods) {
		// Both branches clear the battle message line.
		if (Game.multiplier > 1)
			setMessage("");
		else
			setMessage("");
		int boxX = 0;
		int boxY = 28;
		int boxW = 176;
		int boxH = 125;
		int rowH = 24;
		Graphics gfx = Game.mainGraphics;
		int scrollX = 0;
		String[] names = new String[goods.length];
		String[] prices = new String[goods.length];
		String[][] descLines = new String[goods.length][];
		for (int i = 0; i < goods.length; ++i) {
			names[i] = goods[i].name;
			prices[i] = String.valueOf(goods[i].price);
			// Descriptions are wrapped at 148 pixels, and only their first line is shown.
			descLines[i] = GameAudioUtil.wrapText(goods[i].description, '|', 148);
		}
		int sel = 0;
		int first = 0;
		int descW = 176;
		int descH = 40;
		int descX = (176 - descW) / 2;
		int descY = 153 - descH;
		int descRight = descX + descW;
		int descMidY = descY + descH / 2;
		boolean done = false;
		while (!done) {
			GameCanvas.latchKeyEdges();
			// Fire opens tradeItem mode 5: a purchase of the item kind whose popups redraw the
			// battle scene.
			if (GameCanvas.isFirePressed()
					|| GameCanvas.isTapped(23))
				tradeItem(gfx, 5, goods[sel]);
			else if (GameCanvas.isRightSoftPressed()
					|| GameCanvas.isTapped(24))
				done = true;
			else if (GameCanvas.isKeyTapped(1)
					|| GameCanvas.isTapped(19)) {
				if (sel > 0 && --sel < first)
					--first;
			} else if ((GameCanvas.isKeyTapped(16)
					|| GameCanvas.isTapped(20)) && sel < names.length - 1) {
				++sel;
				// The window moves once the cursor is three rows below its first row, keeping
				// three rows visible.
				if (sel - first > 2 && first < names.length - 1)
					++first;
			}
			GameCanvas.endFrame();
			drawScene(gfx);
			drawBattleHeroes(Game.mainGraphics);
			drawTabFrame(gfx, boxX, boxY, boxW, boxH, 0x0e1d3b);
			// scrollX rises by 1 every frame and by 2 more while scrolling, so long text moves 3
			// pixels a frame.
			scrollX++;
			// Three rows 24 pixels apart from y 54: names left-aligned at x 14, prices
			// right-aligned at x 162.
			for (int i = 0; i < 3; ++i) {
				if (sel != first + i)
					gfx.setColor(textColor);
				else
					gfx.setColor(highlightColor);
				if (first + i < names.length) {
					canvas.drawText(gfx, names[first + i], 14, 43 + i * rowH + 11, 6);
					canvas.drawText(gfx, prices[first + i], 162, 43 + i * rowH + 11, 10);
				}
			}
			if (descLines[sel][0].length() != 0) {
				gfx.setColor(highlightColor);
				int textW = descLines[sel][0].length() * GameCanvas.smallFont.charWidth('\u5355');
				if (scrollX > textW + descW)
					scrollX = 0;
				if (textW < descW) {
					GameCanvas.saveAndClip(gfx, descX + 4, descY, descW - 8, descH);
					canvas.drawText(gfx, descLines[sel][0], descX + descW / 2, descMidY, 3);
					GameCanvas.restoreClip(gfx);
				} else {
					scrollX += 2;
					GameCanvas.saveAndClip(gfx, descX + 4, descY, descW - 8, descH);
					canvas.drawText(gfx, descLines[sel][0], descRight - scrollX, descMidY, 6);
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
		// Each frame draws the scene and then the hero status overlays on top, before refreshing
		// and flushing.
		for (int i = 0; i < count; ++i) {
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
		// Priority: blank screen first, then a flash frame, then the normal scene.
		if (blankScreen) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 208);
		} else if (flashTicks-- > 0 && flashTicks % 2 == 0) {
			// flashTicks counts down on each call, and the flash shows when the new value is even.
			// startFade(3, c) sets 6, which gives normal, flash, normal, flash, normal, flash.
			graphics.setColor(flashColor);
			graphics.fillRect(0, 0, 176, 208);
		} else {
			int offsetX = 0;
			int offsetY = 0;
			// A shake lasts 7 frames. shakeTick is incremented before indexing, so the offset is
			// taken at shakeTick - 1 and the shake starts with the largest one.
			if (shakeTick++ < shakeOffsets.length) {
				if (shakeHorizontal)
					offsetX += shakeOffsets[shakeTick - 1];
				if (shakeVertical)
					offsetY += shakeOffsets[shakeTick - 1];
			}
			int width = battleBackground.getWidth();
			// Tiles across the width, rounding up: a 100-pixel background needs 2 copies, drawn
			// from y 28.
			int tiles = 176 / width + (176 % width > 0 ? 1 : 0);
			for (int i = 0; i < tiles; ++i)
				graphics.drawImage(battleBackground, offsetX + i * width, 28, 0);
			int panelH = 55;
			Image pausedImage = Game.loadCachedImage("/u_33.png");
			Image runningImage = Game.loadCachedImage("/u_34.png");
			int buttonW = pausedImage.getWidth() + 10;
			int buttonH = 22;
			// The 55-pixel panel starts at y 153; the pause button sits 16 pixels into it, centred
			// across the screen.
			int panelY = 208 - panelH;
			int buttonX = (176 - buttonW) / 2;
			int buttonY = panelY + 16;
			int iconX = buttonX + (buttonW - pausedImage.getWidth()) / 2;
			int iconY = buttonY + (buttonH - pausedImage.getHeight()) / 2;
			// Stars are drawn after the background and before the panel, so the panel covers them.
			updateStars(graphics);
			drawFrameWithCorners(graphics, 0, panelY, 176, panelH, true, panelColors, panelFillColor);
			drawTabFrame(graphics, buttonX, buttonY, buttonW, buttonH, panelFillColor);
			// Touch id 18 is the pause button that pickUnits and pickCommand test.
			ButtonLayout.register(18, buttonX, buttonY, buttonW, buttonH);
			if (Battle.paused)
				graphics.drawImage(pausedImage, iconX, iconY, 0);
			else
				graphics.drawImage(runningImage, iconX, iconY, 0);
		}
	}
	
	/**
	 * Initialise the star particles on the first call; afterwards move and draw them.
	 */
	public static void updateStars(Graphics graphics) {
		// A new Random is created on each call.
		Random random = new Random();
		if (!starsReady) {
			for (int i = 0; i < 120; ++i) {
				// nextInt() % 100 lies in -99 to 99, so starting positions run from -174 to 174
				// across and -205 to 205 down; speeds and brightness take -1, 0 or 1.
				starX[i] = random.nextInt() % 100 * 176 / 100;
				starY[i] = random.nextInt() % 100 * 208 / 100;
				starSpeed[i] = random.nextInt() % 2;
				starBright[i] = (byte)(random.nextInt() % 2);
			}
			// The seeding call returns without drawing.
			starsReady = true;
			return;
		}
		graphics.setColor(255, 255, 255);
		if (starsMoving) {
			if (twinkleTimer > 1) {
				--twinkleTimer;
			} else {
				// The timer reloads to 20 plus -7 to 7, so 13 to 27 calls. twinkleDir is redrawn
				// until it is -1 or 1.
				twinkleTimer = 20 + random.nextInt() % 8;
				twinkleDir = random.nextInt() % 2;
				while (twinkleDir == 0)
					twinkleDir = random.nextInt() % 2;
			}
		}
		for (int i = 0; i < 120; ++i) {
			if (starsMoving) {
				// Each star drifts by its speed across and one pixel up per call. Adding the
				// screen size before the modulo brings small negative values back on screen.
				starX[i] += starSpeed[i];
				starY[i]--;
				starX[i] = (starX[i] + 176) % 176;
				starY[i] = (starY[i] + 208) % 208;
			}
			// drawLine of one point sets a single pixel; drawRect with size 1 outlines a 2 by 2
			// square.
			if (starBright[i] != 0)
				graphics.drawLine(starX[i], starY[i], starX[i], starY[i]);
			else
				graphics.drawRect(starX[i], starY[i], 1, 1);
		}
	}
	
	
	
	// =====================================================================
	// Battle-UI helpers
	// =====================================================================
	
	/**
	 * Set whether the battle background should be drawn black.
	 */
	public static void setBlank(boolean blank) {
		// Checked first in drawBackground, ahead of flash and shake.
		blankScreen = blank;
	}
	
	/**
	 * Start a screen shake and vibrate.
	 */
	public static void startFlash(boolean horizontal, boolean vertical) {
		// Restarting shakeTick replays the seven shakeOffsets from the largest; the flags pick the
		// axes.
		GameAudioUtil.vibrate(500);
		shakeTick = 0;
		shakeVertical = vertical;
		shakeHorizontal = horizontal;
	}
	
	/**
	 * Flash the screen in a colour for the given number of blinks.
	 */
	public static void startFade(int ticks, int color) {
		// Doubled because drawBackground flashes only on every other frame.
		flashColor = color;
		flashTicks = ticks * 2;
	}
	
	/**
	 * Draw the skip hint in the lower-left corner.
	 */
	private static void drawSkipButton(Graphics graphics) {
		// Placed at (2, 188), in the bottom-left corner.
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
		// fade is true, so the text fades in and stays lit until the key press.
		drawCredit(graphics, "\u5f85\u7eed\u2026\u2026", 0xffff00, true, true);
		Game.waitForKey();
	}
	
	/**
	 * Fade multi-line text in over 60 frames; unless `fade` is set it fades out again.
	 */
	private static void drawCredit(Graphics graphics, String text, int color, boolean center, boolean fade) {
		int lineH = 24;
		String[] lines = GameAudioUtil.wrapText(text, '|', 176);
		int top = (208 - lines.length * lineH) / 2;
		int fadeSteps = 20;
		// A 20-step ramp from black to the target colour.
		int[] ramp = GameAudioUtil.makeGradient(fadeSteps, 0, color);
		for (int frame = 0; frame < 60; ++frame) {
			fillScreen(graphics, 0);
			int shade;
			// Frames 0 to 19 fade in through the ramp, and later frames hold ramp[19]. Without
			// fade, frames 40 to 59 fade out with ramp[59 - frame]; frame 45, for example, uses
			// ramp[14].
			if (frame < fadeSteps)
				shade = ramp[frame];
			else if (!fade && frame >= 40)
				shade = ramp[59 - frame];
			else
				shade = ramp[19];
			graphics.setColor(shade);
			for (int i = 0; i < lines.length; ++i) {
				if (center) {
					canvas.drawText(graphics, lines[i], 176 / 2, top + lineH * i, 3);
				} else {
					// Lines that are not centred start at x 38.
					canvas.drawText(graphics, lines[i], (176 - 100) / 2, top + lineH * i, 6);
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
