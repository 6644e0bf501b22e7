/*
 * Turns pointer drags inside a rectangle into scrolling along one axis, where a hold or tap
 * selects the item under the pointer. Each axis has a target offset (pos, altPos) kept within its
 * limit, and a drawn offset (displayPos, displayAltPos) that may overshoot and eases toward the
 * target. configure sets geometry and limits first. Each frame, update runs the tracker for the
 * active axis against the shared PointerState, animate advances flings and easing, and draw sets
 * clip and translation from the drawn offsets.
 */
package app.widget;

public final class ScrollPhysics {
	/**
	 * Drawn offset; while dragging past an end it may leave 0..maxPos, and animate then eases it
	 * back toward pos.
	 */
	public int displayPos;
	public int displayAltPos;
	public int rectX, rectY, rectW, rectH;
	public int itemSize;
	private int pos, altPos;
	/**
	 * Easing accumulators; only their low four bits carry over between frames as a fraction.
	 */
	private int velocity, altVelocity;
	private int delta, altDelta;
	/**
	 * Pointer coordinate at press. It is set to -1000 after a selection, so the hold test stops
	 * matching and the release is not taken as a tap.
	 */
	private int lastDragPos;
	private boolean dragging;
	/**
	 * Last three pointer coordinates on the scroll axis, newest first.
	 */
	private int[] history = new int[3];
	/**
	 * Pixels per frame times 100.
	 */
	private int flingVelocity;
	private int maxPos, maxAltPos;
	/**
	 * True when the press interrupted a fling; such a touch only stops the list and never selects.
	 */
	private boolean wasFlinging;
	private int settleFrames;
	/**
	 * Item index chosen by hold or tap, or -1.
	 */
	private int snapTarget;
	private boolean vertical = true;
	private int columns;
	public static ScrollPhysics current;

	static {
		Static.regClass(57);
		initClass();
	}

	public final void reset() {
		this.pos = this.altPos = 0;
		this.displayPos = this.displayAltPos = 0;
		this.velocity = this.altVelocity = 0;
		this.delta = this.altDelta = 0;
		this.maxPos = this.maxAltPos = 0;
		this.rectW = this.rectH = 0;
	}

	/**
	 * Clips to the area one pixel short in height, then resets translation and shifts by the drawn
	 * offsets, so content painted at its own coordinates appears scrolled.
	 */
	public final void draw(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h - 1);
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.translate(-this.displayAltPos, -this.displayPos);
	}

	public final void draw(Graphics g) {
		g.setClip(this.rectX, this.rectY, this.rectW, this.rectH - 1);
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.translate(-this.displayAltPos, -this.displayPos);
	}

	/**
	 * Call once per frame after configure. Each call returns a new ScrollResult, and changed is
	 * true only on the release that completes a selection.
	 */
	public final ScrollResult update() {
		boolean changed;
		if (this.vertical) {
			changed = this.trackVertical(this.rectX, this.rectY, this.rectW, this.rectH);
		} else {
			changed = this.trackHorizontal(this.rectX, this.rectY, this.rectW, this.rectH);
		}
		ScrollResult result = new ScrollResult();
		result.snapIndex = this.snapTarget;
		result.changed = changed;
		result.dragging = this.dragging;
		return result;
	}

	public final void animate() {
		if (this.flingVelocity != 0 && !this.dragging) {
			if (this.vertical) {
				this.pos += this.flingVelocity / 100;
				if (this.pos < 0) {
					this.pos = 0;
				} else if (this.pos > this.maxPos) {
					this.pos = this.maxPos;
				} else {
					// When clamped at an end, the drawn offset is left to the easing below.
					this.displayPos = this.pos;
				}
			} else {
				this.altPos += this.flingVelocity / 100;
				if (this.altPos < 0) {
					this.altPos = 0;
				} else if (this.altPos > this.maxAltPos) {
					this.altPos = this.maxAltPos;
				} else {
					this.displayAltPos = this.altPos;
				}
			}
			// Decays by a tenth per frame, so 1000 moves 10, 9, 8, 7 px and onward until it falls
			// below 100 and stops.
			this.flingVelocity = this.flingVelocity * 9 / 10;
			if (this.flingVelocity < 100 && this.flingVelocity > -100) {
				this.flingVelocity = 0;
			}
		}
		if (this.displayAltPos != this.altPos && !this.dragging) {
			// The subtraction binds before the shift, giving a quarter of the gap in sixteenths.
			// >> 4 moves by the whole part and & 0xF carries the remainder, for negative gaps too
			// since the shift floors. Example: a gap of 75 gives 300, a step of 18 and a carry of
			// 12.
			this.altDelta = this.altPos - this.displayAltPos << 2;
			this.altVelocity += this.altDelta;
			this.displayAltPos += this.altVelocity >> 4;
			this.altVelocity &= 0xF;
		}
		if (this.displayPos != this.pos && !this.dragging) {
			this.delta = this.pos - this.displayPos << 2;
			this.velocity += this.delta;
			this.displayPos += this.velocity >> 4;
			this.velocity &= 0xF;
		}
	}

	/**
	 * Reads PointerState for a vertical list and returns true when a release completes a
	 * selection. While the pointer is held, pos follows it with clamping and displayPos follows
	 * with overscroll. On release the code selects by tap or hold, snaps back from an overscroll,
	 * or starts a fixed-speed fling.
	 */
	private boolean trackVertical(int x, int y, int w, int h) {
		if (PointerState.pointerDown) {
			if (!this.dragging && PointerState.isPointerIn(x, y, w, h)) {
				for (int i = 0; i < this.history.length; ++i) {
					this.history[i] = PointerState.pointerY;
				}
				this.lastDragPos = PointerState.pointerY;
				this.dragging = true;
				this.snapTarget = -1;
				this.wasFlinging = (this.flingVelocity != 0);
				this.flingVelocity = 0;
			} else if (this.dragging) {
				++this.settleFrames;
				// holding still selects the item under the pointer
				if (this.settleFrames > 5 && this.lastDragPos == PointerState.pointerY && !this.wasFlinging) {
					this.lastDragPos = -1000;
					if (this.columns > 1) {
						// Item under the pointer, counted from the content start. Example: pos
						// 120, the pointer 50 px below y and itemSize 40 give row 4; with 3
						// columns and col 2 the index is 14.
						int row = (this.pos + PointerState.pointerY - y) / this.itemSize;
						int col = (this.altPos + PointerState.pointerX - x) / this.itemSize;
						this.snapTarget = row * this.columns + col;
					} else {
						this.snapTarget = (this.pos + PointerState.pointerY - y) / this.itemSize;
					}
				}
				// Movement since the previous frame; any movement cancels a pending hold
				// selection.
				int delta = PointerState.pointerY - this.history[0];
				if (delta != 0 && this.snapTarget != -1) {
					this.snapTarget = -1;
				}
				for (int i = this.history.length - 1; i > 0; --i) {
					this.history[i] = this.history[i - 1];
				}
				this.history[0] = PointerState.pointerY;
				// Content moves against the finger; pos stays clamped while displayPos may
				// overshoot.
				this.pos -= delta;
				if (this.pos < 0) {
					this.pos = 0;
				}
				if (this.pos > this.maxPos) {
					this.pos = this.maxPos;
				}
				// dragging past either end moves at half speed
				if (this.displayPos < 0 || this.displayPos > this.maxPos) {
					delta /= 2;
				}
				this.displayPos -= delta;
			}
		}
		boolean changed = false;
		if (PointerState.pointerReleased && this.dragging) {
			int delta = PointerState.pointerY - this.history[0];
			PointerState.pointerReleased = false;
			// A tap moved under 20 px in the last frame and under 20 px from the press. After a
			// hold selection lastDragPos is -1000, so this test fails and the next branch reports
			// that selection.
			if (MathUtil.abs(delta) < 20 && MathUtil.abs(PointerState.pointerY - this.lastDragPos) < 20 && !this.wasFlinging) {
				// short tap: select the item under the pointer
				this.flingVelocity = 0;
				// Stops where the list is drawn, within limits, so the index matches the visible
				// rows.
				this.pos = Math.max(0, Math.min(this.maxPos, this.displayPos));
				this.lastDragPos = -1000;
				if (this.columns > 1) {
					int row = (this.pos + PointerState.pointerY - y) / this.itemSize;
					int col = (this.altPos + PointerState.pointerX - x) / this.itemSize;
					this.snapTarget = row * this.columns + col;
				} else {
					this.snapTarget = (this.pos + PointerState.pointerY - y) / this.itemSize;
				}
				this.settleFrames = 0;
				changed = true;
			} else if (this.snapTarget != -1 && this.settleFrames > 5) {
				this.settleFrames = 0;
				changed = true;
			} else if (this.snapTarget == -1 && !this.wasFlinging) {
				// An overscrolled release sets pos to the nearest end, and animate eases back.
				if (this.displayPos < 0) {
					this.pos = 0;
				} else if (this.displayPos > this.maxPos) {
					this.pos = this.maxPos;
				} else {
					// recent motion decides the fling direction
					delta = PointerState.pointerY - this.history[0] + (this.history[0] - this.history[1]) + (this.history[1] - this.history[2]);
					// The three moves sum to pointerY - history[2]. Only more than 10 px either
					// way flings, always at 1000 and against the finger: a 15 px upward flick
					// gives -10 and flingVelocity 1000.
					if (delta > 10) {
						delta = 10;
					} else if (delta < -10) {
						delta = -10;
					} else {
						delta = 0;
					}
					this.flingVelocity = -delta * 100;
				}
			}
			this.dragging = false;
			this.settleFrames = 0;
			PointerState.pointerReleased = false;
		}
		return changed;
	}

	/**
	 * Horizontal mirror of trackVertical using pointerX, altPos and maxAltPos; items form one row,
	 * so the index is (altPos + pointerX - x) / itemSize.
	 */
	private boolean trackHorizontal(int x, int y, int w, int h) {
		if (PointerState.pointerDown) {
			if (!this.dragging && PointerState.isPointerIn(x, y, w, h)) {
				for (int i = 0; i < this.history.length; ++i) {
					this.history[i] = PointerState.pointerX;
				}
				this.lastDragPos = PointerState.pointerX;
				this.dragging = true;
				this.snapTarget = -1;
				this.wasFlinging = (this.flingVelocity != 0);
				this.flingVelocity = 0;
			} else if (this.dragging) {
				++this.settleFrames;
				// holding still selects the item under the pointer
				if (this.settleFrames > 5 && this.lastDragPos == PointerState.pointerX && !this.wasFlinging) {
					this.lastDragPos = -1000;
					this.snapTarget = (this.altPos + PointerState.pointerX - x) / this.itemSize;
				}
				int delta = PointerState.pointerX - this.history[0];
				if (delta != 0 && this.snapTarget != -1) {
					this.snapTarget = -1;
				}
				for (int i = this.history.length - 1; i > 0; --i) {
					this.history[i] = this.history[i - 1];
				}
				this.history[0] = PointerState.pointerX;
				this.altPos -= delta;
				if (this.altPos < 0) {
					this.altPos = 0;
				}
				if (this.altPos > this.maxAltPos) {
					this.altPos = this.maxAltPos;
				}
				// dragging past either end moves at half speed
				if (this.displayAltPos < 0 || this.displayAltPos > this.maxAltPos) {
					delta /= 2;
				}
				this.displayAltPos -= delta;
			}
		}
		boolean changed = false;
		if (PointerState.pointerReleased && this.dragging) {
			int delta = PointerState.pointerX - this.history[0];
			PointerState.pointerReleased = false;
			if (MathUtil.abs(delta) < 20 && MathUtil.abs(PointerState.pointerX - this.lastDragPos) < 20 && !this.wasFlinging) {
				// short tap: select the item under the pointer
				this.flingVelocity = 0;
				this.altPos = Math.max(0, Math.min(this.maxAltPos, this.displayAltPos));
				this.lastDragPos = -1000;
				this.snapTarget = (this.altPos + PointerState.pointerX - x) / this.itemSize;
				this.settleFrames = 0;
				changed = true;
			} else if (this.snapTarget != -1 && this.settleFrames > 5) {
				this.settleFrames = 0;
				changed = true;
			} else if (this.snapTarget == -1 && !this.wasFlinging) {
				if (this.displayAltPos < 0) {
					this.altPos = 0;
				} else if (this.displayAltPos > this.maxAltPos) {
					this.altPos = this.maxAltPos;
				} else {
					// recent motion decides the fling direction
					delta = PointerState.pointerX - this.history[0] + (this.history[0] - this.history[1]) + (this.history[1] - this.history[2]);
					if (delta > 10) {
						delta = 10;
					} else if (delta < -10) {
						delta = -10;
					} else {
						delta = 0;
					}
					this.flingVelocity = -delta * 100;
				}
			}
			this.dragging = false;
			this.settleFrames = 0;
			PointerState.pointerReleased = false;
		}
		return changed;
	}

	/**
	 * The limit for the chosen axis is count * size minus the viewport length, floored at 0 so a
	 * short list cannot scroll. Example: 10 items of 40 px in a 300 px view give 100. The other
	 * axis keeps its previous limit.
	 */
	public final void configure(int count, int size, int x, int y, int width, int height, boolean vertical, int cols) {
		this.rectX = x;
		this.rectY = y;
		this.itemSize = size;
		this.rectW = width;
		this.rectH = height;
		this.vertical = vertical;
		this.columns = cols;
		if (vertical) {
			this.maxPos = count * size - height;
		} else {
			this.maxAltPos = count * size - width;
		}
		if (this.maxPos < 0) {
			this.maxPos = 0;
		}
		if (this.maxAltPos < 0) {
			this.maxAltPos = 0;
		}
	}

	/**
	 * Sets only the target offset, and animate eases the drawn one there. Subtracting half the
	 * spare viewport from index centers an item starting at that pixel offset: 400 with rectH 300
	 * and itemSize 40 gives 270, which is then clamped.
	 */
	public final void centerOn(int index) {
		if (this.vertical) {
			this.pos = index - (this.rectH - this.itemSize) / 2;
			if (this.pos < 0) {
				this.pos = 0;
			}
			if (this.pos > this.maxPos) {
				this.pos = this.maxPos;
			}
		} else {
			this.altPos = index - (this.rectW - this.itemSize) / 2;
			if (this.altPos < 0) {
				this.altPos = 0;
			}
			if (this.altPos > this.maxAltPos) {
				this.altPos = this.maxAltPos;
			}
		}
	}

	public static void initStatics() {
	}

	/**
	 * Drops the shared current reference; clears does the same.
	 */
	public static void clearInstance() {
		current = null;
	}

	public static void initClass() {
		ClassInit.run(59);
		ScrollPhysics.initStatics();
	}

	public static void clears() {
		current = null;
	}
}
