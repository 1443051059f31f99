import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * An animated instance of a Sprite: a map actor of a Page, or a battle/UI animation.
 * action is an animation of the Sprite (tileIndices[action]); step is the position within it and
 * frame the sequence index shown (tileIndices[action][step]). Map actions: 0-3 stand facing down,
 * left, up, right; 4-7 walk in those directions.
 */
public class Sprite2 {
	public static int mode; // 1 while the player controls Page.currentActor
	public static int counter; // steps the player has walked on the current page
	public short index;
	public int typeId;
	public Sprite sprite;
	public int action;
	public int frame;
	private int step;
	public int layer;
	public int x;
	public int y;
	public int prevX;
	public int prevY;
	public int targetX;
	public int targetY;
	public int speed;
	public int stepX;
	public int stepY;
	public boolean active;
	public boolean visible = true;
	public boolean enabled = true;
	public boolean flipX;
	public boolean flipY;
	public boolean finished;
	public boolean looping = true;
	public boolean moved = true; // cleared by setFocused(false): paint draws nothing
	private boolean hideWhenDone;
	private boolean solid = true;
	public int flags;
	public short[] bounds = new short[4]; // left, top, right, bottom around x, y
	public Sprite2 leader;
	private Sprite2 trailOwner;
	private int[] trail = new int[16]; // leader positions, oldest first
	private int trailLen;
	private int[] values = new int[16];
	private Page page;

	public Sprite2() {
	}

	public Sprite2(Page page) {
		this.page = page;
	}

	public Sprite2(String name, int pal, boolean load, int group) {
		this.sprite = new Sprite(name, pal, load, group);
		this.setAction(0, true);
		this.visible = false; // shown by play (a battle unit's status icon stays hidden until then)
	}

	public void read(DataInputStream stream) throws IOException {
		this.typeId = stream.readShort();
		this.action = stream.readShort();
		this.x = stream.readShort();
		this.y = stream.readShort();
		this.layer = stream.readByte();
		this.active = stream.readBoolean();
		this.visible = stream.readBoolean();
		this.flags = stream.readShort();
		for (int i = 0; i < 4; ++i) {
			this.bounds[i] = stream.readShort();
		}
	}

	public void resetState() {
		this.step = 0;
		this.finished = false;
		this.prevX = this.targetX = this.x;
		this.prevY = this.targetY = this.y;
		this.stepX = this.stepY = 0;
		this.leader = this.trailOwner = null;
		this.trailLen = 0;
	}

	public Sprite2 copy() {
		Sprite2 c = new Sprite2(this.page);
		c.index = this.index;
		c.typeId = this.typeId;
		c.sprite = this.sprite;
		c.action = this.action;
		c.frame = this.frame;
		c.step = this.step;
		c.layer = this.layer;
		c.x = c.prevX = c.targetX = this.x;
		c.y = c.prevY = c.targetY = this.y;
		c.speed = this.speed;
		c.active = this.active;
		c.visible = this.visible;
		c.enabled = this.enabled;
		c.flipX = this.flipX;
		c.flipY = this.flipY;
		c.finished = this.finished;
		c.looping = this.looping;
		c.moved = this.moved;
		c.hideWhenDone = this.hideWhenDone;
		c.solid = this.solid;
		// The copy drops flag 1024 and has its target at its own position, so it does not carry on
		// a scripted walk.
		c.flags = this.flags & ~1024;
		// The bounds array is shared, so changing it affects both sprites.
		c.bounds = this.bounds;
		System.arraycopy(this.values, 0, c.values, 0, this.values.length);
		return c;
	}

	/** Shows animation a; it starts from its first step when restart is set or a is new. */
	public void setAction(int a, boolean restart) {
		// Re-selecting the running animation without restart keeps its step.
		if (restart || a != this.action) {
			this.action = a;
			this.step = 0;
			this.finished = false;
		}
		this.showStep();
	}

	/** Shows step s of animation a (s counts from the animation start and wraps when looping). */
	public void setActionFrame(int a, int s) {
		this.action = a;
		if (this.sprite != null) {
			int n = this.sprite.tileIndices[a].length;
			// With 4 steps and s = 6: looping shows step 2; otherwise step 3, and finished is set.
			this.step = this.looping ? s % n : Math.min(s, n - 1);
			this.finished = s >= n;
		}
		this.showStep();
	}

	private void showStep() {
		if (this.sprite != null) {
			short[] anim = this.sprite.tileIndices[this.action];
			// Guards a step left over from a longer animation.
			if (this.step >= anim.length) {
				this.step = 0;
			}
			this.frame = anim[this.step];
		}
	}

	/**
	 * Advances one step. Once the last step has been shown, finished is set and the animation
	 * starts again (looping) or holds its last step, hidden when play asked for it.
	 */
	public void animate() {
		if (this.sprite == null) {
			return;
		}
		// finished is set when advancing from the last step, not when that step first shows; a
		// non-looping animation then holds it.
		if (this.step >= this.sprite.tileIndices[this.action].length - 1) {
			this.finished = true;
			if (this.looping) {
				this.step = 0;
			} else if (this.hideWhenDone) {
				this.visible = false;
			}
		} else {
			++this.step;
		}
		this.showStep();
	}

	public int getDuration() {
		return this.sprite.tileIndices[this.action].length;
	}

	public void paint(Graphics graphics, int camX, int camY) {
		if (this.sprite != null && this.moved) {
			this.sprite.paint(graphics, this.x - camX, this.y - camY, this.flipX, this.flipY, this.frame);
		}
	}

	/**
	 * Shows animation seq at (px, py). keep leaves an animation already playing as seq running;
	 * hide hides the sprite when a non-looping animation ends.
	 */
	public void play(int seq, boolean keep, boolean hide, boolean loop, boolean mirrorY, int px, int py) {
		this.looping = loop;
		this.hideWhenDone = hide;
		this.flipY = mirrorY;
		this.x = px;
		this.y = py;
		this.visible = true;
		// keep means no restart, so the same seq carries on from its current step.
		this.setAction(seq, !keep);
	}

	public void setShown(boolean shown) {
		this.visible = shown;
	}

	public void setFocused(boolean focused) {
		this.moved = focused;
	}

	public void unload(int group) {
		if (this.sprite != null) {
			this.sprite.unload(group);
			this.sprite = null;
		}
	}

	public boolean hasFlag(int mask) {
		return (this.flags & mask) != 0;
	}

	public void setFlag(int mask, boolean on) {
		if (on) {
			this.flags |= mask;
		} else {
			this.flags &= ~mask;
		}
	}

	/** Script opcode 14: stores value in the actor's variable key (0-15). */
	public void playEffect(int key, int value) {
		this.values[key] = value;
	}

	/** Script opcode 15: reads the actor's variable key. */
	public int query(int key) {
		return this.values[key];
	}

	public void setSolid(boolean solid) {
		this.solid = solid;
	}

	public void follow(Sprite2 leader) {
		// Following the same leader again keeps the trail already gathered.
		if (leader != this.trailOwner) {
			// A new leader: the follower starts at its feet and trails it from there.
			this.trailOwner = leader;
			this.trailLen = 0;
			this.x = leader.x;
			this.y = leader.y;
		}
		this.leader = leader;
	}

	/** Walks toward targetX/targetY while flag 1024 is set, else trails its leader. */
	public void move() {
		int ox = this.x;
		int oy = this.y;
		if (this.hasFlag(1024)) {
			this.x += this.stepX;
			// A step that passes the target stops on it.
			if (this.stepX > 0 ? this.x > this.targetX : this.x < this.targetX) {
				this.x = this.targetX;
			}
			this.y += this.stepY;
			if (this.stepY > 0 ? this.y > this.targetY : this.y < this.targetY) {
				this.y = this.targetY;
			}
			if (this.x == this.targetX && this.y == this.targetY) {
				// Arriving clears flag 1024, which ends the scripted walk.
				this.setFlag(1024, false);
			}
		} else if (this.leader != null) {
			// The leader's path is kept as a queue; the follower stays 4 positions (16 px at
			// walking speed) behind the newest one.
			int last = this.trailLen * 2 - 2;
			// last points at the newest pair, or -2 when empty, so the first pair goes to index 0.
			// Only a changed leader position is queued.
			if (this.trailLen == 0 || this.trail[last] != this.leader.x || this.trail[last + 1] != this.leader.y) {
				this.trail[last + 2] = this.leader.x;
				this.trail[last + 3] = this.leader.y;
				++this.trailLen;
			}
			// Holds at most 4 positions; the follower jumps to the oldest as it is dropped. This
			// keeps the 16-int trail from overflowing.
			while (this.trailLen > 4) {
				this.x = this.trail[0];
				this.y = this.trail[1];
				--this.trailLen;
				System.arraycopy(this.trail, 2, this.trail, 0, this.trailLen * 2);
			}
		} else {
			return;
		}
		if (this.x != ox || this.y != oy) {
			this.prevX = ox;
			this.prevY = oy;
			this.walk(this.x - ox, this.y - oy);
		}
		// Stand when nothing moved or when the walk to the target just ended.
		if (this.x == ox && this.y == oy || this.leader == null && !this.hasFlag(1024)) {
			this.stand();
		}
	}

	/** Arrow keys move the page's current actor 4 px a frame while mode is 1. */
	public void think() {
		// Player control needs mode 1, this actor being the current one, and no scripted walk in
		// progress.
		if (mode != 1 || this.page == null || this.page.currentActor != this || this.hasFlag(1024)) {
			return;
		}
		int dx = 0;
		int dy = 0;
		// Keys are checked up, down, left, right in turn, so only one direction moves per frame
		// and there are no diagonals.
		if (GameCanvas.isKeyDown(1)) {
			dy = -4;
		} else if (GameCanvas.isKeyDown(16)) {
			dy = 4;
		} else if (GameCanvas.isKeyDown(64)) {
			dx = -4;
		} else if (GameCanvas.isKeyDown(4)) {
			dx = 4;
		} else {
			this.stand();
			return;
		}
		// Turns to face the direction even when the step is blocked.
		this.walk(dx, dy);
		if (this.canStand(this.x + dx, this.y + dy)) {
			this.prevX = this.x;
			this.prevY = this.y;
			this.x += dx;
			this.y += dy;
			// Counts only steps actually taken.
			++counter;
		}
	}

	private boolean canStand(int px, int py) {
		Page p = this.page;
		// Only the actor's own point is tested, not its bounds.
		if (px < 0 || py < 0 || px >= p.mapWidth || py >= p.mapHeight) {
			return false;
		}
		TileMap map = p.background;
		if (map != null && map.overlay != null
				&& map.overlay.tileTypes[py / map.tileHeight * map.columns + px / map.tileWidth] != 0) {
			return false;
		}
		for (int i = 0; i < p.actorCount; ++i) {
			Sprite2 a = p.actors[i];
			// Party members trailing a leader never block.
			if (a != this && a.active && a.visible && a.solid && a.leader == null
					&& px >= a.x + a.bounds[0] && px < a.x + a.bounds[2]
					&& py >= a.y + a.bounds[1] && py < a.y + a.bounds[3]) {
				return false;
			}
		}
		return true;
	}

	// Walk action (4-7) in the main direction of (dx, dy).
	private void walk(int dx, int dy) {
		int dir;
		// Ties go horizontal: (4, 4) walks right.
		if (Math.abs(dx) >= Math.abs(dy)) {
			dir = dx > 0 ? 3 : 1;
		} else {
			dir = dy > 0 ? 0 : 2;
		}
		this.setAction(dir + 4, false);
	}

	// A walking actor stops with the stand action of its direction.
	private void stand() {
		if (this.action >= 4 && this.action < 8) {
			// Only a walk action (4-7) is turned into the stand of its direction.
			this.setAction(this.action - 4, true);
		}
	}
}
