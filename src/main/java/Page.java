/*
 * Loads one scene from a resource stream and holds its actors, tile map, camera and scripts. It
 * runs both the per-frame loop and a small bytecode interpreter that scripts use to change actors,
 * Game.vars and the party. load calls readFrom and then init; run calls enter and begin, loops
 * update and renderFrame about every 80 ms, then calls exit, and these fire trigger code by key
 * number. runScript and runTrigger save currentCode and codePos on an eight-slot stack before
 * execOpcode consumes operands from currentCode, so every opcode must read exactly its own
 * operands. The particle arrays, readiness flags and pendingLabel are static, so every Page
 * instance shares them.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Page {
	public String title; // 页面标题, 由renderBanner显示
	/**
	 * Resource keys passed to Sprite.loadSprites; the resulting sprites array is indexed by each
	 * actor's typeId, so key order defines the type numbering.
	 */
	public long[] imageKeys;
	/**
	 * An empty array means the whole map is painted first and every actor is treated as layer 0;
	 * otherwise entry i is the last map layer drawn beneath actor layer i.
	 */
	public byte[] layerIndices; // 各层单位所在的地图图层分界
	/**
	 * String table that script operands index for names, dialog text, menu titles and file names.
	 */
	public String[] labels;
	public Sprite[] sprites;
	public int stageId; // 地图id, 小于0时不加载地图
	/**
	 * Stays at Integer.MAX_VALUE unless init loads a map, which happens only when stageId is zero
	 * or more.
	 */
	public int mapWidth = 2147483647;
	public int mapHeight = 2147483647;
	public TileMap background;
	public int actorCount; // 单位的数量
	public Sprite2[] actors; // 所有活动单位
	public int visibleCount; // 可见活动单位的数量
	public Sprite2[] visibleBuffer; // 临时放置actors中enabled且active的成员, visibleCount为它的长度
	public int sortedCount; // sortedActors中有效成员的数量
	public Sprite2[] sortedActors; // 按y坐标排序后的可见活动单位
	/**
	 * Incremented once per run-loop iteration; script variable 0 reads it and the aura uses it as
	 * its animation clock.
	 */
	public int frameCounter = 0;
	public boolean running = true;
	/**
	 * Pixel height of the black bars renderFade draws at the top and bottom; fadeIn grows it to
	 * viewHeight / 6 and fadeOut shrinks it to zero.
	 */
	private int fadeHeight = 0;
	/**
	 * Frame count of the title banner animation, 0 through 50; renderBanner derives the banner's y
	 * position from it.
	 */
	public int bannerTimer = 0;
	public boolean showBanner = false;
	/**
	 * Index into labels; when it is 0 or more, the next overlay pass draws that label once and
	 * resets this to -1.
	 */
	public static int pendingLabel = -1;
	public boolean paused = false;
	/**
	 * Set by opcode 75 and consumed by the next init, which turns on the canvas transition and
	 * clears the flag.
	 */
	public static boolean transitionPending = false;
	public boolean overlayVisible = false;
	public int overlayIndex = -1;
	/**
	 * renderEffects draws nothing unless this is true; opcode 35 clears it once effectMask drops
	 * to zero.
	 */
	private boolean effectsEnabled = false;
	/**
	 * Bits: 1 fills the view black, 2 draws streaks, 4 draws rain, 8 stops renderBackground from
	 * painting map layers, 16 draws snow. Opcodes 34 and 35 set and clear bit (1 << effect).
	 */
	private int effectMask = 0;
	/**
	 * Shared by rain (120 entries), snow (40) and streaks (particleCount * 2, 40 by default), so
	 * whichever effect seeds them owns the positions.
	 */
	private static int[] particleX = new int[120];
	private static int[] particleY = new int[120];
	private static int[] particleSize = new int[120];
	private static int[] particleSpeed = new int[120];
	private static byte[] particleKind = new byte[120];
	private static int windDirection;
	private static int windTimer;
	/**
	 * On the first call an effect only seeds the particle arrays and draws nothing; drawing starts
	 * from the following frame. snowReady is also the seed flag for renderStars.
	 */
	private static boolean rainReady = false;
	private static boolean snowReady = false;
	/**
	 * When false, particles are redrawn at their current positions without moving or re-rolling
	 * wind.
	 */
	static boolean animate = true;
	static int actorSerial = 1;
	static int spareValue = 0;
	/**
	 * renderStars seeds and draws twice this many particles, which must stay within the 120-entry
	 * arrays.
	 */
	static int particleCount = 20;
	/**
	 * Top-left of the view in map coordinates; actor painting and particle positions subtract it.
	 */
	public int cameraX;
	public int cameraY;
	public int viewWidth;
	public int viewHeight;
	/**
	 * Where updateCamera steers the camera; recomputed each frame from focusActor when one is set.
	 */
	public int targetX;
	public int targetY;
	/**
	 * Pixels per frame the camera moves on each axis when it is stepping rather than snapping.
	 */
	public int scrollSpeed = 8;
	/**
	 * Clamp range for moveCamera; init sets maxX to max(0, mapWidth - viewWidth) and maxY
	 * likewise.
	 */
	public int minX = 0;
	public int maxX = 2147483647;
	public int minY = 0;
	public int maxY = 2147483647;
	/**
	 * The camera snaps straight to the target unless followLocked is true and cameraSnap is false;
	 * a snap clears cameraSnap.
	 */
	public boolean cameraSnap = true;
	public boolean followLocked = false;
	/**
	 * The camera follows this actor; runScript restores previousFocus when a cutscene ends.
	 */
	public Sprite2 focusActor;
	public Sprite2 previousFocus;
	/**
	 * Per scene, an array of tracks; each track is an actor index followed by five-value
	 * keyframes.
	 */
	public short[][][] scripts;
	public short[][] currentScript;
	/**
	 * Per scene, the code stream that keyframe script markers consume one instruction at a time.
	 */
	public short[][] scriptData;
	public int scriptFrame = -1;
	public boolean scriptDone = true;
	/**
	 * triggerKeys[i] lists the trigger numbers that run triggerCode[i]; a list may hold several
	 * numbers.
	 */
	public byte[][] triggerKeys;
	public short[][] triggerCode;
	/**
	 * Program and cursor of the interpreter; every readCode advances codePos by one short.
	 */
	public short[] currentCode;
	public int codePos;
	/**
	 * runCode stops its instruction loop as soon as this is true; opcode 36 sets it and runTrigger
	 * clears it before each run.
	 */
	public boolean interrupted = true;
	/**
	 * Saved programs and cursors for nested scripts; nesting deeper than eight levels overflows
	 * both arrays.
	 */
	public short[][] codeStack = new short[8][];
	public int[] codePosStack = new int[8];
	public byte stackDepth = 0;
	/**
	 * Sprite2.mode as captured by the last runCode; runScript restores Sprite2.mode from it when a
	 * cutscene ends.
	 */
	public static int savedMode;
	/**
	 * Script variables 1 to 9, read by readVariable; they start at -1.
	 */
	public int scriptVar1 = -1;
	public int scriptVar2 = -1;
	public int scriptVar3 = -1;
	public int scriptVar4 = -1;
	public int scriptVar5 = -1;
	public int scriptVar6 = -1;
	public int scriptVar7 = -1;
	public int scriptVar8 = -1;
	public int scriptVar9 = -1;
	/**
	 * Party leader's actor, set by rebuildActorLinks and opcode 6; the aura is painted at its
	 * position.
	 */
	public Sprite2 currentActor;
	/**
	 * Three actor slots indexed by each party member's actorSlot; rebuildActorLinks chains them
	 * into a follow line.
	 */
	public Sprite2[] partnerActors = new Sprite2[3];
	public Sprite2 heroActor;
	public static Aura aura = new Aura();

	/**
	 * Builds a page for scene id with a view of width by height. A stream failure is logged and
	 * the partly filled page still goes through init, so callers always get a Page back.
	 */
	public static Page load(int id, int width, int height) {
		Game.tipIndex = GameAudioUtil.randomRange(0, StringTable.tips.length - 1);
		GameUi.showLoading(15);
		Page page = new Page();
		try {
			// For id 5 the resource is "/data25.sys"; the id is appended with no separator.
			String path = "/data2" + id + ".sys";
			// A missing resource surfaces as an exception inside the try, which the catch logs.
			DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
			GameUi.showLoading(20);
			page.readFrom(stream);
			// The view size is set only after readFrom succeeds; on failure it stays 0, and init
			// passes those zeros to the map loader.
			page.viewWidth = width;
			page.viewHeight = height;
			stream.close();
			Object released = null;
		} catch (Exception e) {
			GameAudioUtil.logException(e);
		}

		// init runs even when reading failed, so its own catch must cope with missing arrays.
		page.init();
		GameUi.showLoading(99);
		return page;
	}

	/**
	 * Reads the scene in a fixed order: header, title, stage id, image keys, layer splits, labels,
	 * actors, script tracks, script code, then triggers. Every field depends on the previous ones
	 * having been consumed, so the order cannot change without changing the file format.
	 */
	public void readFrom(DataInputStream stream) throws IOException {
		// Skips a header byte and a boolean whose values are not kept.
		stream.readByte();
		stream.readBoolean();
		this.title = stream.readUTF();
		this.stageId = stream.readShort(); // 在init方法中用来判断是否加载地图

		// Counts read as signed bytes cap these arrays at 127 entries; a larger count becomes
		// negative.
		byte keyCount = stream.readByte();
		this.imageKeys = new long[keyCount];

		for (int i = 0; i < keyCount; ++i) {
			this.imageKeys[i] = stream.readLong();
		}

		GameUi.showLoading(25);
		byte layerCount = stream.readByte();
		this.layerIndices = new byte[layerCount];

		for (int i = 0; i < layerCount; ++i) {
			this.layerIndices[i] = stream.readByte();
		}

		GameUi.showLoading(30);
		// 将标签字符串读入到labels里
		short labelCount = stream.readShort();
		this.labels = new String[labelCount];

		for (int i = 0; i < labelCount; ++i) {
			this.labels[i] = stream.readUTF();
		}

		GameUi.showLoading(35);

		// The three actor arrays get ten spare slots so spawnActor can add actors before it has to
		// grow them.
		short actorTotal = stream.readShort();
		this.actorCount = actorTotal;
		this.actors = new Sprite2[actorTotal + 10];
		this.visibleBuffer = new Sprite2[actorTotal + 10];
		this.sortedActors = new Sprite2[actorTotal + 10];

		for (int i = 0; i < actorTotal; ++i) {
			this.actors[i] = new Sprite2(this);
			this.actors[i].read(stream);
			// Index is assigned after read so it always matches the array position, whatever the
			// stream contained.
			this.actors[i].index = (short)i;
		}

		GameUi.showLoading(45);

		// 剧本: 每条轨道的[0]为单位索引, 之后每5个值为一个关键帧(帧号, x, y, 标志与动作, 脚本标记)
		short sceneCount = stream.readShort();
		this.scripts = new short[sceneCount][][];

		int sceneIndex;
		int stepIndex;
		for (sceneIndex = 0; sceneIndex < sceneCount; ++sceneIndex) {
			byte stepCount = stream.readByte();
			this.scripts[sceneIndex] = new short[stepCount][];

			for (stepIndex = 0; stepIndex < stepCount; ++stepIndex) {
				// Sizes in the stream are byte lengths; shifting right by one turns them into
				// short counts, so 24 bytes become 12 shorts.
				int size = stream.readShort() >> 1;
				this.scripts[sceneIndex][stepIndex] = new short[size];
				for (int k = 0; k < size; ++k) {
					this.scripts[sceneIndex][stepIndex][k] = stream.readShort();
				}
			}
		}

		GameUi.showLoading(47);

		// 每段剧本附带的脚本代码
		this.scriptData = new short[sceneCount][];

		for (int i = 0; i < sceneCount; ++i) {
			int size = stream.readShort() >> 1;
			this.scriptData[i] = new short[size];

			for (int k = 0; k < size; ++k) {
				this.scriptData[i][k] = stream.readShort();
			}
		}

		GameUi.showLoading(50);

		// 触发器: 触发编号与对应的脚本代码
		short triggerCount = stream.readShort();
		// Both trigger arrays share the index i, so triggerKeys[i] and triggerCode[i] must stay
		// paired.
		this.triggerKeys = new byte[triggerCount][];
		this.triggerCode = new short[triggerCount][];

		for (int i = 0; i < triggerCount; ++i) {
			byte keys = stream.readByte();
			this.triggerKeys[i] = new byte[keys];

			for (int j = 0; j < keys; ++j) {
				this.triggerKeys[i][j] = stream.readByte();
			}

			int size = stream.readShort() >> 1;
			this.triggerCode[i] = new short[size];

			for (int k = 0; k < size; ++k) {
				this.triggerCode[i][k] = stream.readShort();
			}
		}

		GameUi.showLoading(65);
	}

	/**
	 * Loads the tile map, decides whether it can be painted through its buffer, loads sprites and
	 * binds them to actors, then builds the party follow chain. Any exception is printed and
	 * reported, and the page keeps whatever state was already set.
	 */
	public void init() {
		try {
			if (this.stageId >= 0) {
				GameUi.showLoading(70);
				this.background = TileMap.loadMap(this.stageId, this.viewWidth, this.viewHeight);
				GameUi.showLoading(76);
				this.mapWidth = this.background.tileWidth * this.background.columns;
				this.mapHeight = this.background.tileHeight * this.background.rows;
				// For a map 320 wide and a view 176 wide, maxX becomes 144; a map narrower than
				// the view gives 0, which pins the camera at the left edge.
				this.maxX = Math.max(0, this.mapWidth - this.viewWidth);
				this.maxY = Math.max(0, this.mapHeight - this.viewHeight);
				boolean allowed = true;
				// Map layers from 0 through layerLimit are the ones painted below the first actor
				// layer; with no splits that is every layer.
				int first = 0;
				int layerLimit;
				if (this.layerIndices.length > 0) {
					layerLimit = this.layerIndices[0];
				} else {
					layerLimit = this.background.layerCount - 1;
				}

				GameUi.showLoading(77);
				if (this.background.layers != null) {
					// Buffered painting is allowed only if every layer up to layerLimit is null or
					// of type 2 or 3; the first other type turns it off.
					for (int k = 0; k <= layerLimit; ++k) {
						if (this.background.layers[k] != null && this.background.layers[k].type != 2 && this.background.layers[k].type != 3) {
							allowed = false;
							break;
						}
					}

					GameUi.showLoading(78);
					this.background.buffered = allowed;
				}
			}

			GameUi.showLoading(82);
			this.sprites = Sprite.loadSprites(this.imageKeys);
			// Sprite2.counter is reset before actors get their actions, so numbering starts from
			// zero for each loaded page.
			Sprite2.counter = 0;
			GameUi.showLoading(85);

			for (int i = 0; i < this.actorCount; ++i) {
				// typeId must be a valid index into sprites, that is, below imageKeys.length.
				this.actors[i].sprite = this.sprites[this.actors[i].typeId];
				this.actors[i].resetState();
				this.actors[i].setAction(this.actors[i].action, true);
			}

			GameUi.showLoading(87);
			this.rebuildActorLinks();
			GameUi.showLoading(90);
			this.bannerTimer = 0;
			this.showBanner = true;
			// Consumes a transition requested by opcode 75 while the previous page was running.
			if (transitionPending) {
				transitionPending = false;
				GameCanvas.setTransitioning(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Game.reportError("bgres ", e);
		}

	}

	/**
	 * Called from enter to restore what releaseAssets freed: it reallocates the map, reloads
	 * sprites, rebinds each actor to its sprite by typeId, then calls load on each sprite.
	 */
	public void reloadAssets() {
		if (this.background != null) {
			this.background.allocate();
		}

		try {
			// A failure here is only printed; the following loops then use whatever sprites holds.
			this.sprites = Sprite.loadSprites(this.imageKeys);
		} catch (Exception e) {
			e.printStackTrace();
		}

		for (int i = 0; i < this.actorCount; ++i) {
			this.actors[i].sprite = this.sprites[this.actors[i].typeId];
		}

		for (int i = 0; i < this.sprites.length; ++i) {
			if (this.sprites[i] != null) {
				this.sprites[i].load();
			}
		}

	}

	/**
	 * Frees map and sprite memory; afterwards sprites and every actor's sprite are null, so
	 * reloadAssets must run before anything is drawn again.
	 */
	public void releaseAssets() {
		if (this.background != null) {
			this.background.release();
		}

		int i;
		for (i = 0; i < this.sprites.length; ++i) {
			if (this.sprites[i] != null) {
				this.sprites[i].unload(1);
				this.sprites[i] = null;
			}
		}

		this.sprites = null;

		for (i = 0; i < this.actorCount; ++i) {
			this.actors[i].sprite.dispose(1);
			this.actors[i].sprite = null;
		}

	}

	/**
	 * Blocking main loop of the page: it repeats until running turns false, with input, logic,
	 * drawing and presentation in that order each frame, then fires the exit trigger.
	 */
	public void run() {
		this.enter();
		this.begin();
		GameCanvas canvas = Game.canvas;
		Graphics graphics = canvas.getBackGraphics();

		while (this.running) {
			// Each frame is padded to at least 80 ms, about 12 frames per second; a slower frame
			// is not shortened to catch up.
			long deadline = System.currentTimeMillis() + 80L;
			GameCanvas.updateInput();
			this.update();
			this.renderFrame(graphics);
			GameCanvas.endFrame();
			canvas.refresh();

			while (deadline > System.currentTimeMillis()) {
				Thread.yield();
			}

			++this.frameCounter;
		}

		this.exit();
	}

	/**
	 * Scene first, then the label and banner on top, so overlays are never hidden by actors.
	 */
	private void renderFrame(Graphics graphics) {
		this.renderScene(graphics);
		this.renderOverlays(graphics);
	}

	/**
	 * The camera is updated before sorting and painting so every actor and particle in this frame
	 * uses the same offset. Effects draw over actors, the fade bars over effects, and the overlay
	 * image last.
	 */
	public void renderScene(Graphics graphics) {
		this.updateCamera();
		this.sortActors();
		this.renderBackground(graphics);
		if (aura.rate > 0 && this.currentActor != null) {
			aura.paint(graphics, this.currentActor.x - this.cameraX, this.currentActor.y - this.cameraY, this.frameCounter);
		}
		this.renderEffects(graphics);
		this.renderFade(graphics);
		this.renderSplash();
	}

	/**
	 * Interleaves map layers with actor layers. With layerIndices {1, 3} and a five-layer map it
	 * paints map 0 to 1, actor layer 0, map 2 to 3, actor layer 1, then map 4.
	 */
	public void renderBackground(Graphics graphics) {
		int layerEnd = 0;
		int layerStart = 0;
		if (this.layerIndices.length == 0) {
			if (this.background != null) {
				// The map's flags value is used as the fill colour behind the layers.
				graphics.setColor(this.background.flags);
				graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
				if (this.background.buffered) {
					this.background.paintLayersBuffered(graphics, 0, this.background.layerCount - 1);
				} else {
					this.background.paintLayers(graphics, 0, this.background.layerCount - 1);
				}
			}

			this.renderLayer(graphics, 0);
		} else {
			for (int i = 0; i < this.layerIndices.length; ++i) {
				layerEnd = this.layerIndices[i];
				// A split equal to or below the previous one gives an empty map slice, so only the
				// actor layer is drawn for that step.
				if (this.background != null && layerEnd >= layerStart) {
					if (i == 0) {
						graphics.setColor(this.background.flags);
						graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
					}

					if ((this.effectMask & 8) == 0) {
						// The buffered path is only valid for the first slice, which is the range
						// init checked.
						if (this.background.buffered && i == 0) {
							this.background.paintLayersBuffered(graphics, layerStart, layerEnd);
						} else {
							this.background.paintLayers(graphics, layerStart, layerEnd);
						}
					}
				}

				this.renderLayer(graphics, i);
				// The next slice starts just above this split, and after the loop the remainder up
				// to the top layer is painted.
				layerStart = layerEnd + 1;
			}

			if (this.background != null && (this.effectMask & 8) == 0) {
				this.background.paintLayers(graphics, layerStart, this.background.layerCount - 1);
			}
		}

	}

	/**
	 * sortedActors is ordered by ascending y, so within one layer actors lower on screen are
	 * painted later and overlap those above them.
	 */
	public void renderLayer(Graphics graphics, int layer) {
		for (int i = 0; i < this.sortedCount; ++i) {
			Sprite2 actor = this.sortedActors[i];
			if (actor != null && actor.layer == layer) {
				actor.paint(graphics, this.cameraX, this.cameraY);
			}
		}

	}

	/**
	 * Draws two bars of fadeHeight, one from the top edge and one ending at the bottom edge,
	 * giving a letterbox.
	 */
	public void renderFade(Graphics graphics) {
		if (this.fadeHeight > 0) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, this.viewWidth, this.fadeHeight);
			graphics.fillRect(0, this.viewHeight - this.fadeHeight, this.viewWidth, this.fadeHeight);
		}

	}

	public void renderOverlays(Graphics graphics) {
		if (pendingLabel >= 0) {
			this.renderLabel(graphics);
		}

		if (this.showBanner) {
			this.renderBanner(graphics);
		}

	}

	/**
	 * Shows the label once and clears pendingLabel; it also cancels the title banner, which would
	 * otherwise draw in the same place.
	 */
	private void renderLabel(Graphics graphics) {
		GameUi.drawIconLabel(graphics, null, this.labels[pendingLabel], 0, 0, 80, 34, false);
		pendingLabel = -1;
		this.showBanner = false;
	}

	/**
	 * Timeline over 51 frames: for timers 0 to 16 the y goes from -34 to -2, it rests at 0 for 17
	 * to 33, and for 34 to 50 it goes from -2 back to -34. The timer then passes 50 and the banner
	 * hides.
	 */
	private void renderBanner(Graphics graphics) {
		String text = this.title;
		if (this.bannerTimer < 17) {
			GameUi.drawIconLabel(graphics, null, text, 0, this.bannerTimer * 2 - 34, 176, 34, false);
		} else if (this.bannerTimer > 33) {
			GameUi.drawIconLabel(graphics, null, text, 0, (50 - this.bannerTimer) * 2 - 34, 176, 34, false);
		} else {
			GameUi.drawIconLabel(graphics, null, text, 0, 0, 176, 34, false);
		}

		++this.bannerTimer;
		if (this.bannerTimer > 50) {
			this.showBanner = false;
			this.bannerTimer = 0;
		}

	}

	/**
	 * Draws on Game.mainGraphics rather than the frame's graphics and reloads the image each call;
	 * overlayIndex 0 gives "/u_cg1.png", centred in a 176 wide screen at y 10.
	 */
	public void renderSplash() {
		if (this.overlayVisible) {
			if (this.overlayVisible) {
				Graphics graphics = Game.mainGraphics;
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 208);
				Object released = null;
				Image image = Game.loadImage("/u_cg" + (this.overlayIndex + 1) + ".png");
				graphics.drawImage(image, (176 - image.getWidth()) / 2, 10, 0);
			}

		}
	}

	/**
	 * Bits are checked in a fixed order, so the black fill (bit 1) is drawn first and the
	 * particles land on top of it.
	 */
	public void renderEffects(Graphics graphics) {
		if (this.effectsEnabled) {
			if ((this.effectMask & 1) != 0) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
			}

			if ((this.effectMask & 2) != 0) {
				this.renderStars(graphics);
			}

			if ((this.effectMask & 4) != 0) {
				this.renderRain(graphics);
			}

			if ((this.effectMask & 16) != 0) {
				this.renderSnow(graphics);
			}

		}
	}

	/**
	 * Forty vertical 16 px white lines spaced 10 px apart in map x, with y kept inside the current
	 * view height.
	 */
	private void renderSnow(Graphics graphics) {
		Random random = new Random();
		if (!snowReady) {
			for (int i = 0; i < 40; ++i) {
				particleX[i] = i * 10;
				// nextInt() % 100 lies in -99 to 99, so the start height is a signed fraction of
				// the view height offset by cameraY.
				particleY[i] = random.nextInt() % 100 * this.viewHeight / 100 + this.cameraY;
				particleKind[i] = (byte)(random.nextInt() % 6);
			}

			snowReady = true;
		} else {
			graphics.setColor(16777215);

			for (int i = 0; i < 40; ++i) {
				if (animate) {
					if (particleKind[i] == 0) {
						// Kind 0 moves up 30 px per frame and every other kind 40 px.
						particleY[i] -= 30;
					} else {
						particleY[i] -= 40;
					}

					// Wraps y into the view band below cameraY: with viewHeight 208, a relative y
					// of 10 moved up by 30 gives -20, then 188.
					particleY[i] = (particleY[i] - this.cameraY + this.viewHeight) % this.viewHeight + this.cameraY;
				}

				if (particleKind[i] == 0) {
					graphics.drawLine(particleX[i] - this.cameraX, particleY[i] - this.cameraY, particleX[i] - this.cameraX, particleY[i] - this.cameraY + 16);
				} else {
					graphics.drawLine(particleX[i] - this.cameraX, particleY[i] - this.cameraY, particleX[i] - this.cameraX, particleY[i] - this.cameraY + 16);
				}
			}

		}
	}

	/**
	 * Up to 120 one-pixel particles that drift sideways by particleSpeed (-1, 0 or 1) and fall 1
	 * px per frame, wrapping inside the view.
	 */
	public void renderRain(Graphics graphics) {
		Random random = new Random();
		if (!rainReady) {
			for (int i = 0; i < 120; ++i) {
				particleX[i] = random.nextInt() % 100 * this.viewWidth / 100 + this.cameraX;
				particleY[i] = random.nextInt() % 100 * this.viewHeight / 100 + this.cameraY;
				particleSpeed[i] = random.nextInt() % 2;
				particleKind[i] = (byte)(random.nextInt() % 2);
			}

			rainReady = true;
		} else {
			graphics.setColor(255, 255, 255);
			if (animate) {
				// A new wind period is rolled when the timer runs out; 20 + nextInt() % 8 gives 13
				// to 27 frames.
				if (windTimer > 1) {
					--windTimer;
				} else {
					windTimer = 20 + random.nextInt() % 8;
					windDirection = random.nextInt() % 2;

					// nextInt() % 2 can be -1, 0 or 1, so rerolling until nonzero leaves a
					// direction of -1 or 1.
					while (windDirection == 0) {
						windDirection = random.nextInt() % 2;
					}
				}
			}

			for (int i = 0; i < 120; ++i) {
				if (animate) {
					particleX[i] += particleSpeed[i];
					++particleY[i];
					particleX[i] = (particleX[i] - this.cameraX + this.viewWidth) % this.viewWidth + this.cameraX;
					particleY[i] = (particleY[i] - this.cameraY + this.viewHeight) % this.viewHeight + this.cameraY;
				}

				if (particleKind[i] != 0) {
					// Kind nonzero draws a single pixel; kind 0 uses drawRect with size 1, which
					// covers a 2 by 2 pixel square.
					graphics.drawLine(particleX[i] - this.cameraX, particleY[i] - this.cameraY, particleX[i] - this.cameraX, particleY[i] - this.cameraY);
				} else {
					graphics.drawRect(particleX[i] - this.cameraX, particleY[i] - this.cameraY, 1, 1);
				}
			}

		}
	}

	/**
	 * Diagonal light-grey streaks moving left and down; kind 0 moves (-3, +5) per frame and draws
	 * a 1 px diagonal, other kinds move (-5, +7) and draw a longer line to (-7, +13).
	 */
	private void renderStars(Graphics graphics) {
		Random random = new Random();
		if (!snowReady) {
			for (int i = 0; i < particleCount * 2; ++i) {
				particleX[i] = i * 8;
				particleY[i] = random.nextInt() % 100 * this.viewHeight / 100 + this.cameraY;
				particleSize[i] = 10 + random.nextInt() % 6;
				particleSpeed[i] = Math.abs(3 + random.nextInt() % 5);
				particleKind[i] = (byte)(random.nextInt() % 6);
			}

			snowReady = true;
		} else {
			graphics.setColor(15132390);
			if (animate && windTimer <= 1) {
				windTimer = 20 + random.nextInt() % 80;
				windDirection = Math.abs(random.nextInt() % 5);
			}

			for (int i = 0; i < particleCount * 2; ++i) {
				if (animate) {
					if (particleKind[i] == 0) {
						particleY[i] += 5;
						particleX[i] -= 3;
					} else {
						particleY[i] += 7;
						particleX[i] -= 5;
					}

					particleY[i] = (particleY[i] - this.cameraY + this.viewHeight) % this.viewHeight + this.cameraY;
					particleX[i] = (particleX[i] - this.cameraX + this.viewWidth) % this.viewWidth + this.cameraX;
					// roll is in -9 to 9: only 9 raises particleSpeed, and every roll from -9 to 1
					// lowers it.
					int roll = random.nextInt() % 10;
					if (roll > 8) {
						++particleSpeed[i];
					}

					if (roll < 2) {
						--particleSpeed[i];
					}

					if (particleSpeed[i] < 0) {
						particleSpeed[i] = 0;
					}

					// A value above 5 is reset to 4, and a negative value to 0.
					if (particleSpeed[i] > 5) {
						particleSpeed[i] = 4;
					}
				}

				if (particleKind[i] == 0) {
					graphics.drawLine(particleX[i] - this.cameraX, particleY[i] - this.cameraY, particleX[i] - this.cameraX - 1, particleY[i] - this.cameraY + 1);
				} else {
					graphics.drawLine(particleX[i] - this.cameraX, particleY[i] - this.cameraY, particleX[i] - this.cameraX - 7, particleY[i] - this.cameraY + 13);
				}
			}

		}
	}

	/**
	 * Centres the target on focusActor. Each axis then steps scrollSpeed pixels towards the
	 * target, stopping exactly on it. Example: focus at (300, 150) in a 176 by 208 view gives
	 * target (212, 46); from x 200 at speed 8 the camera reaches 208, then 212.
	 */
	public void updateCamera() {
		if (this.focusActor != null) {
			this.targetX = this.focusActor.x - (this.viewWidth >> 1);
			this.targetY = this.focusActor.y - (this.viewHeight >> 1);
		}

		if (this.cameraX < this.targetX) {
			this.cameraX += this.scrollSpeed;
			if (this.cameraX > this.targetX) {
				this.cameraX = this.targetX;
			}
		}

		if (this.cameraX > this.targetX) {
			this.cameraX -= this.scrollSpeed;
			if (this.cameraX < this.targetX) {
				this.cameraX = this.targetX;
			}
		}

		if (this.cameraY < this.targetY) {
			this.cameraY += this.scrollSpeed;
			if (this.cameraY > this.targetY) {
				this.cameraY = this.targetY;
			}
		}

		if (this.cameraY > this.targetY) {
			this.cameraY -= this.scrollSpeed;
			if (this.cameraY < this.targetY) {
				this.cameraY = this.targetY;
			}
		}

		// Unless followLocked is true, the camera snaps every frame and the stepping above has no
		// visible effect.
		if (this.cameraSnap || !this.followLocked) {
			this.cameraX = this.targetX;
			this.cameraY = this.targetY;
			this.cameraSnap = false;
		}

		// Clamping happens only here, so cameraX may differ from targetX near map edges, and the
		// next frame steps from the clamped value.
		this.moveCamera(this.cameraX, this.cameraY);
	}

	/**
	 * Order per frame: map animation, menu keys and trigger 8, trigger 3, then actor movement and
	 * AI.
	 */
	public void update() {
		if (this.background != null) {
			this.background.advance();
		}

		this.handleInput();
		this.waitFrame();
		this.updateActors();
	}

	private void updateActors() {
		// Walks actors from the last index down; only active actors move, think and animate.
		for (int i = this.actorCount - 1; i >= 0; --i) {
			Sprite2 actor = this.actors[i];
			if (actor.active) {
				actor.move();
				actor.think();
				actor.animate();
			}
		}

	}

	/**
	 * Animation-only tick used by blocking waits: actors keep animating but do not move or think,
	 * so scripted motion is not disturbed.
	 */
	public void tickActors() {
		if (this.background != null) {
			this.background.advance();
		}

		for (int i = this.actorCount - 1; i >= 0; --i) {
			Sprite2 actor = this.actors[i];
			if (actor.active) {
				actor.animate();
			}
		}

	}

	/**
	 * Rebuilds the draw list each frame. It first gathers enabled, active actors, then
	 * insertion-sorts the visible ones by y. An actor with the same y as earlier ones is placed
	 * before them: existing y values {10, 20} plus a new 20 give {10, new, old 20}.
	 */
	public void sortActors() {
		this.visibleCount = 0;

		int i;
		for (i = 0; i < this.actorCount; ++i) {
			Sprite2 actor = this.actors[i];
			if (actor != null && actor.enabled && actor.active) {
				this.visibleBuffer[this.visibleCount++] = actor;
			}
		}

		this.sortedCount = 0;

		for (i = 0; i < this.visibleCount; ++i) {
			Sprite2 actor = this.visibleBuffer[i];
			if (actor.enabled && actor.visible) {
				int slot;
				for (slot = 0; slot < this.sortedCount && this.sortedActors[slot].y < actor.y; ++slot) {
					;
				}

				for (int k = this.sortedCount; k > slot; --k) {
					this.sortedActors[k] = this.sortedActors[k - 1];
				}

				this.sortedActors[slot] = actor;
				++this.sortedCount;
			}
		}

	}

	/**
	 * Keeps the old focus so runScript can restore it after a cutscene.
	 */
	public void setFocus(Sprite2 actor) {
		this.previousFocus = this.focusActor;
		this.focusActor = actor;
	}

	/**
	 * Clamps to minX..maxX and minY..maxY and passes the result to the map's scroll.
	 */
	public void moveCamera(int x, int y) {
		this.cameraX = GameAudioUtil.clamp(x, this.minX, this.maxX);
		this.cameraY = GameAudioUtil.clamp(y, this.minY, this.maxY);
		if (this.background != null) {
			this.background.setScroll(this.cameraX, this.cameraY);
		}

	}

	/**
	 * Searches from the highest index, so the most recently added matching actor wins; with
	 * inactiveOnly it only returns actors free for reuse.
	 */
	public Sprite2 findActor(int typeId, boolean inactiveOnly) {
		Sprite2 found = null;

		for (int i = this.actorCount - 1; i >= 0; --i) {
			if (this.actors[i] != null && this.actors[i].typeId == typeId && (!inactiveOnly || !this.actors[i].active)) {
				found = this.actors[i];
				break;
			}
		}

		return found;
	}

	/**
	 * Turns the actor on, starts the action, records the old position in prevX and prevY, moves
	 * it, then rebuilds the party chain in case the actor belongs to it. A null actor is ignored.
	 */
	public void placeActor(Sprite2 actor, int action, int x, int y) {
		if (actor != null) {
			actor.active = true;
			actor.visible = true;
			actor.enabled = true;
			actor.setAction(action, true);
			actor.prevX = actor.x;
			actor.prevY = actor.y;
			actor.x = x;
			actor.y = y;
			this.rebuildActorLinks();
		}
	}

	/**
	 * Reuses an inactive actor of the same type when there is one; otherwise copies the template
	 * and appends it, growing the arrays by ten when full. Example: 12 actors in 12 slots grow to
	 * 22.
	 */
	public Sprite2 spawnActor(Sprite2 template, int action, int x, int y) {
		Sprite2 actor = this.findActor(template.typeId, true);
		if (actor == null) {
			actor = template.copy();
			if (this.actors.length == this.actorCount) {
				Sprite2[] grown = new Sprite2[this.actorCount + 10];
				System.arraycopy(this.actors, 0, grown, 0, this.actors.length);
				this.actors = null;
				this.actors = grown;
				// The draw buffers are resized but not copied; sortActors refills them every
				// frame.
				this.visibleBuffer = new Sprite2[grown.length];
				this.sortedActors = new Sprite2[grown.length];
			}

			actor.index = (short)this.actorCount;
			this.actors[this.actorCount] = actor;
			++this.actorCount;
		}

		this.placeActor(actor, action, x, y);
		return actor;
	}

	/**
	 * Plays cutscene index as a blocking loop of 80 ms frames until the leading track runs out or
	 * an opcode sets scriptDone. The caller's code is saved on the stack and the scene's code
	 * starts at codePos 1, past its first short.
	 */
	public void runScript(boolean fade, int index) {
		GameCanvas canvas = Game.canvas;
		Graphics graphics = canvas.getBackGraphics();
		int previousMode = Sprite2.mode;
		int previousAction = this.currentActor.action;
		this.currentScript = this.scripts[index];
		this.scriptFrame = 0;
		this.scriptDone = false;
		this.applyPositions(this.currentScript);
		this.pushScript();
		this.currentCode = this.scriptData[index];
		this.codePos = 1;
		if (fade) {
			this.fadeIn(graphics);
		}

		while (!this.scriptDone) {
			long deadline = System.currentTimeMillis() + 80L;
			this.playTrack(this.currentScript, this.scriptFrame++);
			this.renderScene(graphics);
			canvas.refresh();

			while (deadline > System.currentTimeMillis()) {
				Thread.yield();
			}
		}

		// When Game.playMode is 1, this returns right after restoring the caller's code, without
		// fading out, restoring the mode, rebuilding the party chain or restoring focus.
		if (Game.playMode == 1) {
			this.popScript();
			return;
		}

		if (fade) {
			this.fadeOut(graphics);
		}

		this.popScript();
		Sprite2.mode = savedMode;
		// In mode 2 the leader's action is rotated by 8 modulo 12: action 5 becomes 1 and action 3
		// becomes 11.
		if (savedMode == 2) {
			this.currentActor.action = (this.currentActor.action + 8) % 12;
		}

		this.rebuildActorLinks();
		this.setFocus(this.previousFocus);
		GameCanvas.endFrame();
	}

	/**
	 * Places each track's actor at the x and y of its first keyframe (values 2 and 3) and focuses
	 * the first track's actor.
	 */
	public void applyPositions(short[][] tracks) {
		for (int i = 0; i < tracks.length; ++i) {
			// The clear is written back into the script data, so a track marked as skipped plays
			// the next time this scene runs.
			tracks[i][0] = (short)(tracks[i][0] & -32769); // 清除最高位的跳过标志
			Sprite2 actor = this.actors[tracks[i][0]];
			if (i == 0) {
				this.setFocus(actor);
			}

			actor.x = tracks[i][2];
			actor.y = tracks[i][3];
		}

	}

	/**
	 * Grows the letterbox by 2 px every 60 ms up to viewHeight / 6; with a height of 208 that is
	 * 34 px after 17 steps.
	 */
	public void fadeIn(Graphics graphics) {
		this.fadeHeight = 0;

		while (this.fadeHeight < this.viewHeight / 6) {
			this.fadeHeight += 2;
			if (this.fadeHeight > this.viewHeight / 6) {
				this.fadeHeight = this.viewHeight / 6;
			}

			this.renderScene(graphics);
			Game.canvas.refresh();
			Game.sleep(60L);
		}

	}

	public void fadeOut(Graphics graphics) {
		while (this.fadeHeight > 0) {
			this.fadeHeight -= 2;
			if (this.fadeHeight < 0) {
				this.fadeHeight = 0;
			}

			this.renderScene(graphics);
			Game.canvas.refresh();
			Game.sleep(60L);
		}

	}

	/**
	 * Advances the map once, then steps every track for this frame; only the first track decides
	 * when the cutscene ends.
	 */
	public void playTrack(short[][] tracks, int frame) {
		if (this.background != null) {
			this.background.advance();
		}

		for (int i = 0; i < tracks.length; ++i) {
			this.stepScript(tracks[i], frame, i == 0);
		}

	}

	/**
	 * Applies keyframe state to one actor for frame. current is the last keyframe at or before the
	 * frame and next is the first after it. A track whose index has bit 15 set is skipped.
	 */
	public void stepScript(short[] track, int frame, boolean leading) {
		if ((track[0] & 0x8000) == 0) {
			Sprite2 actor = this.actors[track[0]];
			int current = -1;
			int next = -1;

			// 找出当前所在的关键帧和下一个关键帧
			for (int k = 1; k < track.length; k += 5) {
				if (frame < track[k + 0]) {
					next = k;
					break;
				}

				current = k;
			}

			// Keyframe flags: bit 14 deactivates the actor, bit 15 hides it (otherwise it is shown
			// and enabled), bits 13 and 12 set flipX and flipY, and the low byte is the action.
			short flags = track[current + 3];
			if ((flags & 16384) != 0) {
				actor.active = false;
			}

			if ((flags & 0x8000) != 0) {
				actor.visible = false;
			} else {
				actor.visible = true;
				actor.enabled = true;
			}

			if ((flags & 8192) != 0) {
				actor.flipX = true;
			} else {
				actor.flipX = false;
			}

			if ((flags & 4096) != 0) {
				actor.flipY = true;
			} else {
				actor.flipY = false;
			}

			int x = actor.x;
			int y = actor.y;
			if (next > 0) {
				// Moves 1/(frames left) of the remaining distance, so the actor lands on the next
				// keyframe exactly: x 0 towards 30 at frame 10 gives 10, 20 and 30 on frames 7, 8
				// and 9. After the last keyframe the position holds.
				x += (track[next + 1] - x) / (track[next + 0] - frame);
				y += (track[next + 2] - y) / (track[next + 0] - frame);
			}

			actor.setActionFrame(track[current + 3] & 0xff, frame - track[current + 0]);
			actor.x = x;
			actor.y = y;
			// A marker fires only on its keyframe's exact frame and runs one instruction (header,
			// then opcode) from currentCode, so markers consume the scene's code in the order they
			// fire.
			if (track[current + 4] > -1 && frame == track[current + 0]) {
				short header = this.currentCode[this.codePos++];
				this.execOpcode(this.currentCode[this.codePos++]);
			}

			if (leading) {
				if (next < 0) {
					this.scriptDone = true;
				} else if (track[next + 0] - track[current + 0] <= 1 && this.background != null) {
					this.background.dirty = true;
				}
			}
		}
	}

	/**
	 * Runs the code of every trigger that lists key, in array order; a trigger listing key twice
	 * runs twice. Each run starts at codePos 0 and is bracketed by push and pop so the caller's
	 * program resumes.
	 */
	public void runTrigger(int key) {
		if (this.triggerKeys != null) {
			for (int i = 0; i < this.triggerKeys.length; ++i) {
				for (int j = 0; j < this.triggerKeys[i].length; ++j) {
					if (key == this.triggerKeys[i][j]) {
						this.pushScript();
						this.currentCode = this.triggerCode[i];
						this.codePos = 0;
						this.interrupted = false;
						this.runCode();
						this.popScript();
					}
				}
			}

		}
	}

	/**
	 * Saves the running program and cursor; each push must be matched by a popScript.
	 */
	public void pushScript() {
		this.codeStack[this.stackDepth] = this.currentCode;
		this.codePosStack[this.stackDepth] = this.codePos;
		++this.stackDepth;
	}

	public void popScript() {
		--this.stackDepth;
		this.currentCode = this.codeStack[this.stackDepth];
		this.codePos = this.codePosStack[this.stackDepth];
	}

	/**
	 * Program layout: a condition, then an instruction count, then that many instructions, each a
	 * header followed by an opcode and its operands. A false condition runs nothing. Sprite2.mode
	 * is saved first for runScript to restore.
	 */
	public void runCode() {
		if (this.evalCondition()) {
			short count = this.currentCode[this.codePos++];

			for (savedMode = Sprite2.mode; count > 0 && !this.interrupted; --count) {
				short header = this.currentCode[this.codePos++];
				this.execOpcode(this.currentCode[this.codePos++]);
			}

		}
	}

	public boolean evalCondition() {
		boolean result;
		// AND and OR read a child count and evaluate every child without stopping early, because
		// each child's shorts must be consumed to keep codePos aligned.
		short conditionType = this.currentCode[this.codePos++]; // 0: 比较, 1: AND, 其他: OR
		int count;
		if (conditionType == 0) {
			int left = this.readValue();
			// Relations 0 to 5 are ==, !=, <, >, <= and >=; any other value gives false.
			int relation = this.readCode(); // 比较关系
			int right = this.readValue();
			switch (relation) {
				case 0:
					result = left == right;
					break;
				case 1:
					result = left != right;
					break;
				case 2:
					result = left < right;
					break;
				case 3:
					result = left > right;
					break;
				case 4:
					result = left <= right;
					break;
				case 5:
					result = left >= right;
					break;
				default:
					result = false;
			}
		} else if (conditionType == 1) { // AND
			result = true;
			count = this.readCode();

			for (int i = 0; i < count; ++i) {
				if (!this.evalCondition()) {
					result = false;
				}
			}
		} else { // OR
			result = false;
			count = this.readCode();

			for (int i = 0; i < count; ++i) {
				if (this.evalCondition()) {
					result = true;
				}
			}
		}

		return result;
	}

	public int readCode() {
		return this.currentCode[this.codePos++];
	}

	/**
	 * Only a value of exactly 1 counts as true.
	 */
	public boolean readFlag() {
		return this.readValue() == 1;
	}

	/**
	 * Operand type 1 reads a runtime variable, type 2 reads Game.vars[value], and any other type
	 * is the literal value.
	 */
	public int readOperand(int type, int value) {
		switch (type) {
			case 1:
				return this.readVariable(value);
			case 2:
				return Game.vars[value];
			default:
				return value;
		}
	}

	/**
	 * Each operand takes two shorts: type, then value.
	 */
	public int readValue() {
		return this.readOperand(this.readCode(), this.readCode());
	}

	/**
	 * Consumes a type short that is not checked and writes value into the Game.vars slot named by
	 * the next short.
	 */
	public void writeVar(int value) {
		this.readCode();
		Game.vars[this.readCode()] = value;
	}

	public int readVariable(int id) {
		switch (id) {
			case 0:
				return this.frameCounter;
			case 1:
				return this.scriptVar1;
			case 2:
				return this.scriptVar2;
			case 3:
				return this.scriptVar3;
			case 4:
				return this.scriptVar4;
			case 5:
				return this.scriptVar5;
			case 6:
				return this.scriptVar6;
			case 7:
				return this.scriptVar7;
			case 8:
				return this.scriptVar8;
			case 9:
				return this.scriptVar9;
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
				// 按键状态
				if (GameCanvas.isKeyPressed(1 << id - 10)) {
					return 1;
				}

				return 0;
			// Ids 24 and 25 report a 176 by 208 screen; ids 26 to 29 read as 0, and any other id
			// is returned as itself.
			case 24:
				return 176;
			case 25:
				return 208;
			case 26:
				return 0;
			case 27:
				return 0;
			case 28:
				return 0;
			case 29:
				return 0;
			default:
				return id;
		}
	}

	public void skipCode(int count) {
		this.codePos += count;
	}

	/**
	 * Skips a block: one short, a count, then count instructions. Each instruction's header is
	 * read as its length in bytes, so the block is passed over without decoding any opcode; a 6
	 * byte entry skips 3 shorts.
	 */
	public void skipArgs() {
		this.readCode();
		int size = this.readCode();

		for (int k = 0; k < size; ++k) {
			this.skipCode(this.readCode() >> 1);
		}

	}

	/**
	 * Runs one instruction whose opcode was already read. Each case must consume exactly its
	 * operands, or every following instruction would be decoded from the wrong position.
	 */
	public void execOpcode(int opcode) {
		switch (opcode) {
			case 0: { // delay
				int ms = this.readValue();
				// A delay of 0 returns at once without sleeping.
				if (ms == 0) {
					return;
				}

				Game.sleep((long)ms);
				break;
			}
			case 1: { // variableOperation
				int operationType = this.readCode();
				int targetIndex = this.readCode();
				// Target type 2 names a Game.vars slot; any other type skips the source operand's
				// two shorts.
				if (operationType == 2) {
					Game.vars[targetIndex] = this.readValue();
				} else {
					this.skipCode(2);
				}
				break;
			}
			case 2: { // random
				int operationType = this.readCode();
				int targetIndex = this.readCode();
				if (operationType == 2) {
					Game.vars[targetIndex] = GameAudioUtil.randomRange(this.readValue(), this.readValue());
				} else {
					// The two skipped operands take four shorts; opcode 3 skips six for its three
					// operands.
					this.skipCode(4);
				}
				break;
			}
			case 3: { // arithmeticOperation
				int operationType = this.readCode();
				int targetIndex = this.readCode();
				if (operationType == 2) {
					// Operands are left, operator and right, evaluated in that order by arith.
					Game.vars[targetIndex] = this.arith(this.readValue(), this.readValue(), this.readValue());
				} else {
					this.skipCode(6);
				}
				break;
			}
			// Layout: a short, the condition, a then-block and an else-block, each block being a
			// short, a count and instructions. The branch not taken is passed over with skipArgs
			// so codePos ends after both blocks either way.
			case 4: { // if
				this.readCode();
				boolean matched = this.evalCondition();
				int count = 0;
				if (matched) {
					this.readCode();
					count = this.readCode();

					for (int i = 0; i < count; ++i) {
						int header = this.readCode();
						this.execOpcode(this.readCode());
					}

					this.skipArgs();
				} else {
					this.skipArgs();
					this.readCode();
					count = this.readCode();

					for (int i = 0; i < count; ++i) {
						int header = this.readCode();
						this.execOpcode(this.readCode());
					}
				}
				break;
			}
			case 5:
				this.setFocus(this.actors[this.readValue()]);
				break;
			case 6:
				this.currentActor = this.actors[this.readValue()];
				this.setFocus(this.currentActor);
				break;
			case 7: { // placeActor
				int actorId = this.readValue();
				// Operands after the actor index are action, x and y, read in that order.
				this.placeActor(this.actors[actorId], this.readValue(), this.readValue(), this.readValue()); // action, x, y
				break;
			}
			case 8: { // setAction
				int actorId = this.readValue();
				this.actors[actorId].active = true;
				this.actors[actorId].visible = true;
				int action = this.readValue();
				this.actors[actorId].setAction(action, true);
				break;
			}
			case 9: { // getAction
				// The target's type short is read and not checked; the result always goes into
				// Game.vars.
				this.readCode();
				int target = this.readCode();
				Game.vars[target] = this.actors[this.readValue()].action;
				break;
			}
			case 10: { // setPosition
				int actorId = this.readValue();
				this.actors[actorId].prevX = this.actors[actorId].x;
				this.actors[actorId].prevY = this.actors[actorId].y;
				this.actors[actorId].x = this.readValue();
				this.actors[actorId].y = this.readValue();
				break;
			}
			case 11: { // getPosition
				this.readCode();
				int targetX = this.readCode();
				this.readCode();
				int targetY = this.readCode();
				int actorId = this.readValue();
				Game.vars[targetX] = this.actors[actorId].x;
				Game.vars[targetY] = this.actors[actorId].y;
				break;
			}
			case 12: { // setFlag
				int actorId = this.readValue();
				this.actors[actorId].setFlag(this.readValue(), this.readValue() != 0);
				break;
			}
			case 13: { // hasFlag
				this.readCode();
				int target = this.readCode();
				Game.vars[target] = this.actors[this.readValue()].hasFlag(this.readValue()) ? 1 : 0;
				break;
			}
			case 14:
				this.actors[this.readValue()].playEffect(this.readValue(), this.readValue());
				break;
			case 15: {
				this.readCode();
				int target = this.readCode();
				Game.vars[target] = this.actors[this.readValue()].query(this.readValue());
				break;
			}
			// Starts a non-blocking walk: flag 1024 marks the actor as walking, and each step
			// takes the sign towards the target. An equal coordinate gets a negative step.
			case 16: { // moveActorTo
				int actorId = this.readValue();
				this.actors[actorId].setFlag(1024, true);
				this.actors[actorId].targetX = this.readValue();
				this.actors[actorId].targetY = this.readValue();
				this.actors[actorId].speed = this.readValue();
				if (this.actors[actorId].x < this.actors[actorId].targetX) {
					this.actors[actorId].stepX = Math.abs(this.actors[actorId].speed);
				} else {
					this.actors[actorId].stepX = -Math.abs(this.actors[actorId].speed);
				}

				if (this.actors[actorId].y < this.actors[actorId].targetY) {
					this.actors[actorId].stepY = Math.abs(this.actors[actorId].speed);
				} else {
					this.actors[actorId].stepY = -Math.abs(this.actors[actorId].speed);
				}
				break;
			}
			case 17: { // moveActorToAndWait
				int actorId = this.readValue();
				this.actors[actorId].setFlag(1024, true);
				this.actors[actorId].targetX = this.readValue();
				this.actors[actorId].targetY = this.readValue();
				this.actors[actorId].speed = this.readValue();
				if (this.actors[actorId].x < this.actors[actorId].targetX) {
					this.actors[actorId].stepX = Math.abs(this.actors[actorId].speed);
				} else {
					this.actors[actorId].stepX = -Math.abs(this.actors[actorId].speed);
				}

				if (this.actors[actorId].y < this.actors[actorId].targetY) {
					this.actors[actorId].stepY = Math.abs(this.actors[actorId].speed);
				} else {
					this.actors[actorId].stepY = -Math.abs(this.actors[actorId].speed);
				}

				// Same setup as opcode 16, but blocks in walkActor until the actor clears flag
				// 1024.
				this.walkActor(this.actors[actorId]);
				break;
			}
			case 18: { // animateActor
				int actorId = this.readValue();
				this.actors[actorId].active = true;
				this.actors[actorId].visible = true;
				this.actors[actorId].setAction(this.readValue(), true);
				// Blocks until the actor reports its action finished.
				this.waitActor(this.actors[actorId]);
				break;
			}
			case 19: { // spawnActor
				int actorId = this.readValue();
				// The actor named by the operand serves as the template for spawnActor, which may
				// reuse or copy it.
				this.spawnActor(this.actors[actorId], this.readValue(), this.readValue(), this.readValue()); // action, x, y
				break;
			}
			case 20: { // spawnActor
				int actorId = this.readValue();
				this.spawnActor(this.actors[actorId], this.readValue(), this.readValue(), this.readValue()); // action, x, y
				break;
			}
			case 21:
				this.actors[this.readValue()].setSolid(false);
				break;
			case 22: { // findActor
				this.readCode();
				int target = this.readCode();
				int actorId = this.readValue();
				// Looks for a free actor of the same type as the given actor; -1 when none exists.
				Sprite2 found = this.findActor(this.actors[actorId].typeId, true);
				Game.vars[target] = found == null ? -1 : found.index;
				break;
			}
			case 23: { // findActorId
				this.readCode();
				int target = this.readCode();
				int typeId = this.readValue();
				Sprite2 found = this.findActor(typeId, true);
				Game.vars[target] = found == null ? -1 : found.index;
				break;
			}
			case 24: {
				// Nested cutscene; its code is pushed over the current program and popped when it
				// ends.
				boolean fade = this.readValue() == 1;
				int scriptIndex = this.readValue();
				this.runScript(fade, scriptIndex);
				break;
			}
			case 25: { // transitionBeginEffect
				Sprite2.mode = 0;
				// Sprite2.mode is zeroed before the transition, then the wipe runs with closing
				// set to false.
				Game.transition(this.readValue(), this.readValue(), this.readValue(), this.readValue());
				this.transitionWipe(false, 0);
				break;
			}
			case 26: { // showMessageBox
				this.renderScene(Game.mainGraphics);
				String name = this.labels[this.readValue()];
				// Operand order is name label, actor index, action, then text label.
				this.showDialog(this.readValue(), this.readValue(), name, this.labels[this.readValue()]); // 单位索引, 动作, 名字, 文本
				break;
			}
			case 27: { // showTimedText
				this.renderScene(Game.mainGraphics);
				int duration = this.readValue();
				GameUi.showTimedText(Game.mainGraphics, this.labels[this.readValue()], duration, 1);
				break;
			}
			case 28: { // showTextBox
				this.renderScene(Game.mainGraphics);
				int duration = this.readValue();
				// A 140 px square box centred in the view; with 176 by 208 it sits at (18, 34).
				int boxSize = Math.min(140, 176);
				GameUi.typeText(this, Game.mainGraphics, this.labels[this.readValue()], 100, duration, (this.viewWidth - boxSize) / 2, (this.viewHeight - boxSize) / 2, boxSize, boxSize, 18, 18);
				break;
			}
			case 29: { // animateActorPortrait
				// Nine operands: actor, action, stripe height, step, acceleration, max step, stop
				// percent, hold frames and a side flag.
				this.animateActor(this.readValue(), this.readValue(), this.readValue(), this.readValue(), this.readValue(), this.readValue(), this.readValue(), this.readValue(), this.readFlag());
				break;
			}
			case 30: { // fadeActorOut
				int actorId = this.readValue();
				this.fadeActorOut(actorId, this.readValue());
				break;
			}
			case 31:
			case 32: {
				boolean closing = opcode == 31;
				int style = this.readValue();
				this.transitionWipe(closing, style);
				break;
			}
			case 33: { // screenVibration
				GameCanvas.shakeFrames = this.readValue();
				GameAudioUtil.vibrate(500);
				break;
			}
			case 34: // showOverlayEffect
			case 35: { // hideOverlayEffect
				int effect = this.readValue();
				if (opcode == 34) {
					// Effect 2 sets bit 4 (rain); the scene is drawn and shown once so the effect
					// appears before the script continues.
					this.effectMask |= 1 << effect;
					this.effectsEnabled = true;
					this.renderScene(Game.mainGraphics);
					Game.canvas.refresh();
					Game.sleep(50L);
				} else {
					this.effectMask &= ~(1 << effect);
					if (this.effectMask == 0) {
						this.effectsEnabled = false;
					}
				}
				break;
			}
			case 36: {
				boolean ignored = this.readValue() == 1;
				// Ends the current runCode loop after this instruction; the operand is read only
				// to keep codePos aligned.
				this.interrupted = true;
				break;
			}
			case 37: { // showPrompt
				int operationType = this.readCode();
				int target = this.readCode();
				if (operationType == 2) {
					// Skips one operand's two shorts and reads another operand without using it,
					// then reads the title and the '|'-separated option text wrapped to 176 px.
					this.skipCode(2);
					this.readValue();
					this.renderScene(Game.mainGraphics);
					Game.vars[target] = GameUi.runOptionsMenu(Game.canvas.getBackGraphics(), this.labels[this.readValue()], GameAudioUtil.wrapText(this.labels[this.readValue()], '|', 176), false, false);
				} else {
					this.skipCode(8);
				}
				break;
			}
			case 38: {
				int operationType = this.readCode();
				int target = this.readCode();
				if (operationType == 2) {
					// Stores 1 when the message is confirmed and 0 otherwise.
					Game.vars[target] = GameUi.showMessage(Game.mainGraphics, this.labels[this.readValue()], true) ? 1 : 0;
				} else {
					this.skipCode(2);
				}
				break;
			}
			case 39: { // managePlayback
				Game.reloadSettings();
				if (GameAudioUtil.soundOn) {
					GameAudioUtil.playMusic(GameAudioUtil.musicId, GameAudioUtil.musicLoop);
				} else {
					GameAudioUtil.stopMusic();
				}
				break;
			}
			case 40: { // playMusic
				int music = this.readValue();
				// An operand of 0 means the music loops.
				boolean loop = this.readValue() == 0;
				GameAudioUtil.playMusic(music, loop);
				break;
			}
			case 41: {
				// Reads both operands and does nothing else with them.
				this.readValue();
				String file = this.labels[this.readValue()];
				break;
			}
			case 42: {
				this.readCode();
				int target = this.readCode();
				String text = this.labels[this.readValue()];
				int state = this.readValue();
				int option = 7;
				// If state already equals Game.activation, the result is 1 without asking;
				// otherwise confirmation sets activation to 2 and saves it.
				if (state == Game.activation) {
					Game.vars[target] = 1;
				} else {
					boolean confirmed = GameUi.confirmAndRun(text, option);
					int result = confirmed ? 1 : 0;
					Game.vars[target] = result;
					if (confirmed) {
						Game.activation = 2;
						Game.saveActivation(2);
					}
				}
				break;
			}
			case 43: {
				// The label is parsed and the number discarded; a label that is not numeric throws
				// NumberFormatException.
				Integer.parseInt(this.labels[this.readValue()]);
				break;
			}
			case 46:
			case 47: {
				// Opcode 47 scrolls from the current unit and 46 does not.
				boolean fromCurrentUnit = opcode == 47;
				String targetSpec = this.labels[this.readValue()];
				GameUi.scrollText(Game.mainGraphics, targetSpec, fromCurrentUnit);
				break;
			}
			case 48:
				Game.openMenu();
				break;
			case 50:
				GameUi.drawWaiting(Game.mainGraphics);
				Game.transition(0, -1, -1, -1);
				break;
			case 51: {
				this.readCode();
				int target = this.readCode();
				Game.vars[target] = Game.heroes[this.readValue()].itemAt(0).typeId;
				break;
			}
			case 52: {
				Game.heroes[this.readValue()].setItem(0, null);
				break;
			}
			case 53: {
				this.readCode();
				int target = this.readCode();
				Game.vars[target] = Game.heroes[this.readValue()].exp;
				break;
			}
			case 54:
				Game.heroes[this.readValue()].exp += this.readValue();
				break;
			case 55:
				this.writeVar(Game.party.money);
				break;
			case 56:
				Game.party.money += this.readValue();
				break;
			case 57: {
				this.readCode();
				int target = this.readCode();
				BattleUnit unit = Game.heroes[this.readValue()];
				int stat = -1;
				// Stat codes 0 to 7 map to attack, defence, max HP, max MP, (none for 4), speed,
				// move range and luck; 4 or an unknown code stores -1.
				switch (this.readValue()) {
					case 0:
						stat = unit.atk;
						break;
					case 1:
						stat = unit.def;
						break;
					case 2:
						stat = unit.maxHp;
						break;
					case 3:
						stat = unit.maxMp;
						break;
					case 5:
						stat = unit.spd;
						break;
					case 6:
						stat = unit.moveRange;
						break;
					case 7:
						stat = unit.luck;
				}

				Game.vars[target] = stat;
				break;
			}
			case 58: { // updateHeroStats
				Hero hero = Game.heroes[this.readValue()];
				int statType = this.readValue();
				int amount = this.readValue();
				switch (statType) {
					case 0:
						hero.baseAtk += amount;
						break;
					case 1:
						hero.baseDef += amount;
						break;
					case 2:
						hero.baseMaxHp += amount;
						break;
					case 3:
						hero.baseMaxMp += amount;
						break;
					case 5:
						hero.baseSpd += amount;
						break;
					case 6:
						hero.baseMoveRange += amount;
						break;
					case 7:
						hero.baseLuck += amount;
				}

				// Codes match opcode 57 and change base values; refreshStats recomputes the
				// derived stats.
				hero.refreshStats();
				break;
			}
			case 59: {
				this.readCode();
				int target = this.readCode();
				int kind = this.readValue();
				int itemId = this.readValue();
				int count = Game.party.countItem(kind, itemId);
				Game.vars[target] = count;
				break;
			}
			case 60: { // 增减物品
				int kind = this.readValue();
				int itemId = this.readValue();
				int amount = this.readValue();
				// Kind 0 is items and kind 1 equipment; a negative amount removes that many, and
				// any other kind is ignored.
				switch (kind) {
					case 0:
						if (amount < 0) {
							Game.party.removeItem((short)itemId, -amount); // 移除
						} else {
							Game.party.addItem(itemId, amount);
						}
						break;
					case 1:
						if (amount < 0) {
							Game.party.removeEquipment(itemId, -amount); // 移除
						} else {
							Game.party.addEquipment(itemId, amount);
						}
				}
				break;
			}
			case 61: {
				Hero hero = Game.heroes[this.readValue()];
				hero.power += this.readValue();
				break;
			}
			case 62: {
				Hero hero = Game.heroes[this.readValue()];
				hero.setSkill((short)this.readValue());
				break;
			}
			case 63: { // 进入战斗
				this.readCode();
				int target = this.readCode();
				int battleId = this.readValue();
				int battleMode = this.readValue();
				int battleFlags = 0;
				// The nine flags map in order to bits 2, 8, 4, 16, 32, 64, 128, 256 and 512 of the
				// battle options.
				if (this.readFlag()) {
					battleFlags |= 2; // 位掩码
				}

				if (this.readFlag()) {
					battleFlags |= 8;
				}

				if (this.readFlag()) {
					battleFlags |= 4;
				}

				if (this.readFlag()) {
					battleFlags |= 16;
				}

				if (this.readFlag()) {
					battleFlags |= 32;
				}

				if (this.readFlag()) {
					battleFlags |= 64;
				}

				if (this.readFlag()) {
					battleFlags |= 128;
				}

				if (this.readFlag()) {
					battleFlags |= 256;
				}

				if (this.readFlag()) {
					battleFlags |= 512;
				}

				String title = this.labels[this.readValue()];
				String text = this.labels[this.readValue()];
				int dialogFirst = this.readValue();
				int dialogSecond = this.readValue();
				Game.loadingScreen.paint(Game.mainGraphics, 5, 0);
				GameUi.showLoading(5);
				Battle battle = new Battle();
				battle.setDialog(title, dialogFirst, dialogSecond, text);
				int battleResult = battle.runBattle(battleId, battleFlags, battleMode);
				Game.setScreen(3);
				Battle.battleStarted = false;
				Game.vars[target] = battleResult;
				Object released = null;
				Game.party.refresh();
				// A result of 2 in a mode other than 1, with neither bit 8 nor bit 64 in
				// Battle.flags, shows a message, starts transition 0 and ends the running
				// cutscene.
				if (battleResult == 2 && (Battle.flags & 8) == 0 && (Battle.flags & 64) == 0 && battleMode != 1) {
					GameUi.showTimedText(Game.mainGraphics, "为何美梦如此短暂……", -1, 3);
					Game.transition(0, -1, -1, -1);
					this.scriptDone = true;
				}
				break;
			}
			case 64:
				for (int i = 0; i < Game.party.memberCount; ++i) {
					Game.party.members[i].resetForBattle();
				}
				break;
			case 65:
				this.showImage(this.readValue());
				break;
			case 66: {
				this.readCode();
				int target = this.readCode();
				int memberIndex = this.readValue();
				Game.vars[target] = memberIndex < Game.party.memberCount ? 1 : 0;
				break;
			}
			case 67:
				Game.pendingText = this.labels[this.readValue()];
				Game.pendingValue = this.readValue();
				break;
			case 68: { // 加入队伍
				short member = (short)this.readValue();
				Game.party.addMember(member);
				// Only members below 2 rebuild the follow chain right away.
				if (member < 2) {
					this.rebuildActorLinks();
				}
				break;
			}
			case 69:
				Game.party.removeMember((short)this.readValue());
				this.rebuildActorLinks();
				break;
			case 70: {
				this.readValue();
				this.readFlag();
				break;
			}
			case 71: { // showInfoBanner
				this.bannerTimer = 0;
				this.showBanner = true;
				break;
			}
			case 74: {
				Hero hero = Game.heroes[this.readValue()];
				int amount = this.readValue();
				hero.morale = hero.morale + amount;
				// Morale is clamped to 0 through 10 and moraleLoss is its complement: 8 plus 5
				// gives 10 with a loss of 0.
				if (hero.morale >= 10) {
					hero.morale = 10;
				}

				if (hero.morale <= 0) {
					hero.morale = 0;
				}

				hero.moraleLoss = (byte)(10 - hero.morale);
				break;
			}
			case 75:
				transitionPending = true;
				break;
			case 76: { // showTutorial
				int tutorial = this.readValue();
				GameUi.runTutorial(tutorial);
				break;
			}
			case 77: // drawIntroOverlay
				this.overlayVisible = true;
				this.overlayIndex = this.readValue();
				break;
			case 78: // hideIntroOverlay
				this.overlayVisible = false;
				this.overlayIndex = -1;
				break;
			case 79: // setLabelText
				StringTable.labelText = this.labels[this.readValue()];
				break;
		}

	}

	/**
	 * Operators 0 to 3 are add, subtract, multiply and integer divide; any other operator adds. A
	 * right operand of 0 with operator 3 throws ArithmeticException.
	 */
	public int arith(int left, int operator, int right) {
		switch (operator) {
			case 0:
				return left + right;
			case 1:
				return left - right;
			case 2:
				return left * right;
			case 3:
				return left / right;
			default:
				return left + right;
		}
	}

	/**
	 * Blocking walk: moves the actor and, if set, the partner in slot 1 that has a leader,
	 * animates the rest, draws and waits 60 ms, until the actor's move clears flag 1024.
	 */
	public void walkActor(Sprite2 actor) {
		while (actor.hasFlag(1024)) {
			actor.move();
			if (this.partnerActors[1] != null && this.partnerActors[1].leader != null) {
				this.partnerActors[1].move();
			}

			this.tickActors();
			this.renderFrame(Game.mainGraphics);
			Game.canvas.refresh();
			Game.sleep(60L);
		}

	}

	/**
	 * Blocks, drawing every 60 ms, until the actor's finished flag is set by its animation.
	 */
	public void waitActor(Sprite2 actor) {
		while (!actor.finished) {
			this.tickActors();
			this.renderScene(Game.mainGraphics);
			Game.canvas.refresh();
			Game.sleep(60L);
		}

	}

	/**
	 * Skips drawing while the map or sprites are absent, for example after releaseAssets.
	 */
	public void drawIfActive() {
		if (this.background != null && this.sprites != null) {
			this.renderScene(Game.mainGraphics);
		}

	}

	/**
	 * A negative index, or an actor without a sprite, shows the dialog with no speaker; otherwise
	 * the actor's action is set without restarting it.
	 */
	public void showDialog(int actorIndex, int action, String name, String text) {
		Sprite2 speaker = null;
		if (actorIndex >= 0 && this.actors[actorIndex] != null && this.actors[actorIndex].sprite != null) {
			this.actors[actorIndex].setAction(action, false);
			speaker = this.actors[actorIndex];
		}

		GameUi.typeDialog(Game.mainGraphics, name, text, 100, 0, 155, 176, 53, false, speaker);
	}

	/**
	 * The actor slides over a stripe band centred vertically. It holds at stopPercent of its
	 * travel for holdFrames frames, then continues until offset reaches 176. Example: bounds[2] 40
	 * gives travel 136, and stopPercent 50 holds it at 68. GameCanvas.clipTop and clipBottom
	 * follow the band meanwhile and are reset to 0 and 208 at the end.
	 */
	private void animateActor(int actorIndex, int action, int stripeHeight, int step, int acceleration, int maxStep, int stopPercent, int holdFrames, boolean fromRight) {
		Sprite2 actor = this.actors[actorIndex];
		actor.setAction(action, true);
		int offset = 0;
		// travel is the screen width left after the actor's bounds[2]; stopPercent scales it to
		// the hold position.
		int travel = 176 - actor.bounds[2];
		int baseY = this.viewHeight / 2 + (this.actors[actorIndex].bounds[3] - this.actors[actorIndex].bounds[1]) / 2;

		Graphics graphics = Game.mainGraphics;
		// The canvas clip follows the stripe band for the whole animation and is reset to the full
		// 208 px screen afterwards.
		GameCanvas.clipTop = (this.viewHeight - stripeHeight) / 2;
		GameCanvas.clipBottom = GameCanvas.clipTop + stripeHeight;

		int stopped = 0;
		while (stopped == 0 && offset < 176) {
			// 到达停留位置后先停留holdFrames帧
			if (offset >= travel * stopPercent / 100 && holdFrames > 0) {
				offset = travel * stopPercent / 100;
				--holdFrames;
			} else {
				offset += step;
				step = Math.min(step + acceleration, maxStep);
			}

			this.drawStripes(stripeHeight, graphics);
			if (!fromRight) {
				this.actors[actorIndex].sprite.paint(Game.mainGraphics, offset, baseY, this.actors[actorIndex].flipX, this.actors[actorIndex].flipY, this.actors[actorIndex].frame);
			} else {
				this.actors[actorIndex].sprite.paint(Game.mainGraphics, travel - offset, baseY, this.actors[actorIndex].flipX, this.actors[actorIndex].flipY, this.actors[actorIndex].frame);
			}

			this.actors[actorIndex].animate();
			Game.canvas.refresh();
			Game.flushFrame();
		}

		GameCanvas.clipTop = 0;
		GameCanvas.clipBottom = 208;
	}

	// 在屏幕中部画随机高度的红色横条
	private void drawStripes(int height, Graphics graphics) {
		// Bands 1 to 5 px high with a random red from 100 to 255 fill the stripe from its top; the
		// last band is cut short so the total equals height exactly.
		int top = (this.viewHeight - height) / 2;
		int minStep = 1;
		int maxRed = 255;
		int green = 0;
		int blue = 0;

		int step;
		for (int remaining = height; remaining > 0; remaining -= step) {
			graphics.setColor(GameAudioUtil.randomRange(100, 255), green, blue);
			step = GameAudioUtil.randomRange(1, 5);
			if (top + step > (this.viewHeight - height) / 2 + height) {
				step = (this.viewHeight - height) / 2 + height - top;
			}

			graphics.fillRect(0, top, this.viewWidth, step);
			top += step;
		}

	}

	/**
	 * Replays the actor's current action centred on a black view until it finishes, then flashes
	 * the screen seven times in colorIndex's colour.
	 */
	public void fadeActorOut(int actorIndex, int colorIndex) {
		Graphics graphics = Game.canvas.getBackGraphics();
		int centerX = this.viewWidth / 2;
		int centerY = this.viewHeight / 2;
		this.actors[actorIndex].setAction(this.actors[actorIndex].action, true);

		while (!this.actors[actorIndex].finished) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
			this.actors[actorIndex].sprite.paint(Game.mainGraphics, centerX, centerY, this.actors[actorIndex].flipX, this.actors[actorIndex].flipY, this.actors[actorIndex].frame);
			this.actors[actorIndex].animate();
			Game.canvas.refresh();
			Game.sleep(60L);
		}

		this.flashScreen(graphics, 7, colorIndex);
	}

	public void flashScreen(Graphics graphics, int times, int colorIndex) {
		for (int i = 0; i < times; ++i) {
			// Even passes fill black and odd passes fill colorFor, so seven passes end on black.
			graphics.setColor((i & 1) == 0 ? 0 : this.colorFor(colorIndex));
			graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
			this.renderFade(graphics);
			Game.canvas.refresh();
			Game.sleep(60L);
		}

	}

	/**
	 * Style 0 moves a band of black bars 13 px every 60 ms. With closing false, black grows down
	 * from the top until it covers the view, then effect bit 1 keeps it black. With closing true,
	 * bit 1 is cleared first and the black shrinks upwards. With a view height of 208 the opening
	 * takes 18 frames.
	 */
	public void transitionWipe(boolean closing, int style) {
		Graphics graphics = Game.mainGraphics;
		int position;
		if (closing) {
			this.effectMask &= -2;
		}

		// Other styles skip the animation and only change bit 1 of effectMask.
		if (style == 0) {
			position = 0;
			int lower = -13;
			int upper = this.viewHeight + 13;
			if (closing) {
				position = upper;
			}

			while (position >= lower && position <= upper) {
				this.renderScene(graphics);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, position);
				graphics.fillRect(0, position + 3, 176, 9);
				graphics.fillRect(0, position + 3 + 9 + 7, 176, 4);
				graphics.fillRect(0, position + 3 + 9 + 7 + 2, 176, 2);
				if (closing) {
					position -= 13;
				} else {
					position += 13;
				}

				Game.canvas.refresh();
				Game.sleep(60L);
			}
		}

		if (!closing) {
			this.effectsEnabled = true;
			this.effectMask |= 1;
		}

	}

	public boolean isReady() {
		return true;
	}

	/**
	 * Opcode 65 reaches here and hands the index to GameUi.runShopPage.
	 */
	public void showImage(int index) {
		GameUi.runShopPage(Game.mainGraphics, index, this);
	}

	/**
	 * Index 0 is white, 1 is red, and anything else is black.
	 */
	public int colorFor(int index) {
		if (index == 0) {
			return 16777215;
		} else if (index == 1) {
			return 16711680;
		} else {
			return index == 2 ? 0 : 0;
		}
	}

	/**
	 * Assets are reloaded before trigger 0 so that entry scripts can draw actors.
	 */
	public void enter() {
		this.reloadAssets();
		this.runTrigger(0);
	}

	/**
	 * Draws and shows one frame before starting music track 0 on loop and firing trigger 1.
	 */
	public void begin() {
		GameCanvas canvas = Game.canvas;
		this.renderScene(canvas.getBackGraphics());
		canvas.refresh();
		GameAudioUtil.playMusic(0, true);
		this.runTrigger(1);
	}

	public void exit() {
		this.runTrigger(2);
	}

	/**
	 * Keys 4096, 8192 and 32 (the quest log) open menus only while menuState is non-zero. Any
	 * input fires trigger 8.
	 */
	public void handleInput() {
		// Only the first matching key opens its screen in a frame, and input is reset afterwards.
		if (Game.menuState != 0) {
			if (GameCanvas.isKeyPressed(4096)) {
				GameUi.runSystemMenu(Game.mainGraphics, this);
				GameCanvas.resetInput();
			} else if (GameCanvas.isKeyPressed(8192)) {
				GameUi.runPartyScreen(Game.mainGraphics, this);
				GameCanvas.resetInput();
			} else if (GameCanvas.isKeyPressed(32)) {
				GameUi.runQuestLog();
				GameCanvas.resetInput();
			}
		}

		if (GameCanvas.isAnyInput()) {
			this.runTrigger(8);
		}

	}

	/**
	 * Fires trigger 3 once per update, after input handling and before actors move.
	 */
	public void waitFrame() {
		this.runTrigger(3);
	}

	// 构建队伍成员的跟随链
	public void rebuildActorLinks() {
		// Clears the leader of partner slots from memberCount - 1 upwards; with two members, slots
		// 1 and 2 are cleared.
		short[] slots = new short[Game.party.memberCount];
		for (int i = Game.party.memberCount - 1; i < this.partnerActors.length; ++i) {
			if (this.partnerActors[i] != null) {
				if (this.partnerActors[i].leader != null) {
					this.partnerActors[i].leader = null;
				}
			}
		}

		for (int i = 0; i < slots.length; ++i) {
			slots[i] = Game.party.members[i].actorSlot;
		}

		Sprite2 previous = null;

		// The first member's actor becomes the leader, currentActor and focus; each later member
		// follows the previous linked actor. Members whose slot has no actor are skipped, and the
		// chain continues from the last actor that was linked.
		for (int i = 0; i < slots.length; ++i) {
			if (this.partnerActors[slots[i]] != null) {
				if (i == 0) {
					this.currentActor = this.partnerActors[slots[i]];
					this.currentActor.leader = null;
					this.focusActor = this.currentActor;
					previous = this.currentActor;
				} else {
					this.partnerActors[slots[i]].follow(previous);
					previous = this.partnerActors[slots[i]];
				}

				previous.active = true;
			}
		}

	}
}
