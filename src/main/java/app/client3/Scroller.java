/*
 * Drags, flings and eases a list of equal-sized cells along one axis, and reports taps and long
 * presses as a cell index. configure sets the view, the cell size and the scroll limit. Each
 * frame, update reads the shared PointerState and clears its released flag when a drag ends;
 * animate then moves the position toward the target, and applyClip prepares the Graphics for
 * drawing. scrollX is applied as the vertical translation and scrollY as the horizontal one. In
 * horizontal mode pointerX drives scrollX against viewHeight; otherwise pointerY drives scrollY
 * against viewWidth.
 */
package app.client3;

public final class Scroller {
	public static Scroller instance;

	public int viewX;

	public int viewY;

	public int viewWidth;

	public int viewHeight;

	public int cellSize;

	/**
	 * Where easing heads, clamped to 0..maxScrollY. scrollY itself may overshoot during a drag.
	 */
	private int targetScrollY;

	private int targetScrollX;

	public int scrollY;

	public int scrollX;

	/**
	 * Sub-pixel remainder of easing, in sixteenths, kept within 0..15.
	 */
	private int fractionY;

	private int fractionX;

	private int stepY;

	private int stepX;

	private int maxScrollY;

	private int maxScrollX;

	/**
	 * Hundredths of a pixel per animate call; the sign sets the direction.
	 */
	private int flingVelocity;

	private boolean dragging;

	/**
	 * Set when a press interrupts a fling; such a press never selects a cell.
	 */
	private boolean wasFlinging;

	/**
	 * Recent pointer positions along the drag axis, newest first.
	 */
	private int[] history = new int[3];

	/**
	 * Pointer position at press time; -1000 marks that this press already produced a pick.
	 */
	private int anchor;

	/**
	 * Frames held during the current drag; more than 5 allows a long-press pick.
	 */
	private int idleFrames;

	private boolean horizontal = true;

	private int columns;

	private int snapIndex;

	static {
		Static.regClass(57);
		cinitclone();
	}

	/**
	 * Leaves the view origin, cell size, drag state, fling and history untouched.
	 */
	public final void reset() {
		scrollX = scrollY = targetScrollX = targetScrollY = 0;
		fractionX = fractionY = stepX = stepY = 0;
		maxScrollX = maxScrollY = 0;
		viewWidth = viewHeight = 0;
	}

	/**
	 * Resetting the translation before applying the scroll keeps repeated calls from stacking
	 * offsets.
	 */
	public final void applyClip(Graphics g) {
		g.setClip(this.viewX, this.viewY, this.viewWidth, this.viewHeight - 1);
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.translate(-this.scrollY, -this.scrollX);
	}

	public final void applyClipRect(Graphics g, int cx, int cy, int cw, int ch) {
		g.setClip(cx, cy, cw, ch - 1);
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.translate(-this.scrollY, -this.scrollX);
	}

	/**
	 * While not dragging, a fling moves the target by flingVelocity/100 and shrinks the speed by a
	 * tenth, stopping once it is below 100. A fling of 1000 therefore moves 10, 9, 8, 7 pixels and
	 * so on. Inside the limits the position jumps with the target; at a limit the target is
	 * clamped and easing brings the position there.
	 */
	public final void animate() {
		if (flingVelocity != 0 && !dragging) {
			if (this.horizontal) {
				targetScrollX += (flingVelocity / 100);
				if (targetScrollX < 0) {
					targetScrollX = 0;
				} else if (targetScrollX > maxScrollX) {
					targetScrollX = maxScrollX;
				} else {
					scrollX = targetScrollX;
				}
			} else {
				targetScrollY += (flingVelocity / 100);
				if (targetScrollY < 0) {
					targetScrollY = 0;
				} else if (targetScrollY > maxScrollY) {
					targetScrollY = maxScrollY;
				} else {
					scrollY = targetScrollY;
				}
			}

			flingVelocity = (flingVelocity * 9) / 10;
			if (flingVelocity < 100 && flingVelocity > -100) {
				flingVelocity = 0;
			}
		}

		// ease the current position towards the target in 1/16 steps
		if (scrollY != targetScrollY && !dragging) {
			// Each call covers a quarter of the gap and carries the remainder: a gap of 40 moves
			// 10, while a gap of 1 takes four calls to move one pixel. With a gap of -3 the
			// position moves -1 and the remainder is 4.
			int diffY = targetScrollY - scrollY;
			stepY = diffY << 2;
			fractionY += stepY;
			scrollY += fractionY >> 4;
			fractionY &= 15;
		}

		if (scrollX != targetScrollX && !dragging) {
			int diff = targetScrollX - scrollX;
			stepX = diff << 2;
			fractionX += stepX;
			scrollX += fractionX >> 4;
			fractionX &= 15;
		}
	}

	/**
	 * Only the limit for the chosen axis is recomputed; the other keeps its previous value. For
	 * example, 10 cells of 40 in a view 300 high give 100, and 5 cells give 0.
	 */
	public final void configure(int itemCount, int cellSize, int x, int y, int w, int h, boolean horizontal, int cols) {
		this.viewX = x;
		this.viewY = y;
		this.cellSize = cellSize;
		this.viewWidth = w;
		this.viewHeight = h;
		this.horizontal = horizontal;
		this.columns = cols;

		if (this.horizontal) {
			this.maxScrollX = itemCount * cellSize - h;
		} else {
			this.maxScrollY = itemCount * cellSize - w;
		}

		if (this.maxScrollX < 0) {
			this.maxScrollX = 0;
		}

		if (this.maxScrollY < 0) {
			this.maxScrollY = 0;
		}
	}

	/**
	 * Sets only the target, so animate eases there. With viewHeight 300 and cellSize 40, position
	 * 200 targets 70 before clamping.
	 */
	public final void centerOn(int position) {
		if (this.horizontal) {
			targetScrollX = position - (viewHeight - cellSize) / 2;

			if (targetScrollX < 0) {
				targetScrollX = 0;
			}

			if (targetScrollX > maxScrollX) {
				targetScrollX = maxScrollX;
			}
		} else {
			this.targetScrollY = position - (this.viewWidth - this.cellSize) / 2;

			if (this.targetScrollY < 0) {
				this.targetScrollY = 0;
			}

			if (this.targetScrollY > this.maxScrollY) {
				this.targetScrollY = this.maxScrollY;
			}
		}

	}

	/**
	 * Call once per frame. While held, the target follows the finger within the limits, and the
	 * drawn position follows without clamping. On release, a short movement picks the cell under
	 * the pointer; otherwise the list springs back or flings. snapIndex persists between calls, so
	 * moved marks the frame in which a pick completes.
	 */
	public final ScrollResult update() {
		Scroller sc = this;
		int viewX = sc.viewX;
		int viewY = sc.viewY;
		int viewWidth = sc.viewWidth;
		int viewHeight = sc.viewHeight;
		boolean moveFlag = false;
		ScrollResult res = null;

		if (this.horizontal) {
			if (PointerState.pressed) {
				if (!sc.dragging && PointerState.contains(viewX, viewY, viewWidth, viewHeight)) {
					// Seeding every slot with the press position makes the first delta zero.
					for (int i = 0; i < history.length; i++) {
						history[i] = PointerState.pointerX;
					}

					sc.anchor = PointerState.pointerX;
					sc.dragging = true;
					sc.snapIndex = -1;
					sc.wasFlinging = sc.flingVelocity != 0;
					sc.flingVelocity = 0;
				} else if (sc.dragging) {
					int moveDivisor = 1;
					idleFrames++;
					if (idleFrames > 5) {
						// A long press needs the pointer exactly where it went down. Resetting
						// anchor prevents a second pick from the same press.
						if (anchor == PointerState.pointerX && !wasFlinging) {
							anchor = -1000;
							if (columns > 1) {
								// pointerX is offset by viewY and pointerY by viewX, the same
								// swapped pairing that applyClip uses.
								int colIndex = (targetScrollX + PointerState.pointerX - viewY) / cellSize;
								int rowIndex = (targetScrollY + PointerState.pointerY - viewX) / cellSize;
								snapIndex = colIndex * columns + rowIndex;
							} else {
								int index = (targetScrollX + PointerState.pointerX - viewY) / cellSize;
								snapIndex = index;
							}
						}
					}

					// Movement since the previous frame; any movement cancels a pending pick.
					int moveDelta = PointerState.pointerX - history[0];

					if (moveDelta != 0 && snapIndex != -1) {
						snapIndex = -1;
					}

					for (int i = history.length - 1; i > 0; i--) {
						sc.history[i] = sc.history[i - 1];
					}

					sc.history[0] = PointerState.pointerX;
					sc.targetScrollX -= moveDelta;
					if (sc.targetScrollX < 0) {
						sc.targetScrollX = 0;
					}

					if (sc.targetScrollX > sc.maxScrollX) {
						sc.targetScrollX = sc.maxScrollX;
					}
					// Once the drawn position is past a limit, it follows the finger at half the
					// distance.
					if (sc.scrollX < 0 || sc.scrollX > sc.maxScrollX) {
						moveDivisor = 2;
					}
					sc.scrollX -= moveDelta / moveDivisor;
				}

			}
			if (PointerState.released && sc.dragging) {
				int moveDelta = PointerState.pointerX - sc.history[0];
				PointerState.released = false;

				// A tap moves under 20 pixels from both the previous frame and the press point.
				// Copying scrollX into the target stops easing where the list stands.
				if (GameMath.abs(moveDelta) < 20 && GameMath.abs(PointerState.pointerX - sc.anchor) < 20 && !sc.wasFlinging) {
					sc.flingVelocity = 0;
					sc.targetScrollX = sc.scrollX;
					sc.anchor = -1000;
					if (sc.columns > 1) {
						int colIndex = (sc.targetScrollX + PointerState.pointerX - viewY) / sc.cellSize;
						int rowIndex = (sc.targetScrollY + PointerState.pointerY - viewX) / sc.cellSize;
						sc.snapIndex = colIndex * sc.columns + rowIndex;
					} else {
						sc.snapIndex = (sc.targetScrollX + PointerState.pointerX - viewY) / sc.cellSize;
					}
					sc.idleFrames = 0;
					moveFlag = true;
				} else if (sc.snapIndex != -1 && sc.idleFrames > 5) {
					sc.idleFrames = 0;
					moveFlag = true;
				} else if (sc.snapIndex == -1 && !sc.wasFlinging) {
					if (sc.scrollX < 0) {
						sc.targetScrollX = 0;
					} else if (sc.scrollX > sc.maxScrollX) {
						sc.targetScrollX = sc.maxScrollX;
					} else {
						// The three deltas telescope to pointerX - history[2]. Beyond 10 pixels
						// either way this becomes a fixed fling of 1000; for example, a 30-pixel
						// move to higher x gives -1000, lowering the target just as dragging does.
						int dist = PointerState.pointerX - sc.history[0] + (sc.history[0] - sc.history[1]) + (sc.history[1] - sc.history[2]);
						int direction = 0;
						if (dist > 10) {
							direction = 10;
						} else if (dist < -10) {
							direction = -10;
						}
						sc.flingVelocity = -direction * 100;
					}
				}
				sc.dragging = false;
				sc.idleFrames = 0;
				PointerState.released = false;
			}
		} else {
			// Mirrors the branch above using pointerY, scrollY and viewWidth. Grid columns are not
			// used here.
			if (PointerState.pressed) {
				if (!sc.dragging && PointerState.contains(viewX, viewY, viewWidth, viewHeight)) {
					for (int i = 0; i < history.length; i++) {
						history[i] = PointerState.pointerY;
					}
					sc.anchor = PointerState.pointerY;
					sc.dragging = true;
					sc.snapIndex = -1;
					sc.wasFlinging = sc.flingVelocity != 0;
					sc.flingVelocity = 0;
				} else if (sc.dragging) {
					int moveDivisor = 1;
					idleFrames++;
					if (idleFrames > 5) {
						if (anchor == PointerState.pointerY && !wasFlinging) {
							anchor = -1000;
							snapIndex = (targetScrollY + PointerState.pointerY - viewX) / cellSize;
						}
					}

					int moveDelta = PointerState.pointerY - history[0];
					if (moveDelta != 0 && snapIndex != -1) {
						snapIndex = -1;
					}
					for (int i = history.length - 1; i > 0; i--) {
						sc.history[i] = sc.history[i - 1];
					}

					sc.history[0] = PointerState.pointerY;
					sc.targetScrollY -= moveDelta;
					if (sc.targetScrollY < 0) {
						sc.targetScrollY = 0;
					}
					if (sc.targetScrollY > sc.maxScrollY) {
						sc.targetScrollY = sc.maxScrollY;
					}
					if (sc.scrollY < 0 || sc.scrollY > sc.maxScrollY) {
						moveDivisor = 2;
					}
					sc.scrollY -= moveDelta / moveDivisor;
				}

			}
			if (PointerState.released && sc.dragging) {
				int moveDelta = PointerState.pointerY - sc.history[0];
				PointerState.released = false;

				if (GameMath.abs(moveDelta) < 20 && GameMath.abs(PointerState.pointerY - sc.anchor) < 20 && !sc.wasFlinging) {
					sc.flingVelocity = 0;
					sc.targetScrollY = sc.scrollY;
					sc.anchor = -1000;
					sc.snapIndex = (sc.targetScrollY + PointerState.pointerY - viewX) / sc.cellSize;
					sc.idleFrames = 0;
					moveFlag = true;
				} else if (sc.snapIndex != -1 && sc.idleFrames > 5) {
					sc.idleFrames = 0;
					moveFlag = true;
				} else if (sc.snapIndex == -1 && !sc.wasFlinging) {
					if (sc.scrollY < 0) {
						sc.targetScrollY = 0;
					} else if (sc.scrollY > sc.maxScrollY) {
						sc.targetScrollY = sc.maxScrollY;
					} else {
						int dist = PointerState.pointerY - sc.history[0] + (sc.history[0] - sc.history[1]) + (sc.history[1] - sc.history[2]);
						int direction = 0;
						if (dist > 10) {
							direction = 10;
						} else if (dist < -10) {
							direction = -10;
						}

						sc.flingVelocity = -direction * 100;
					}

				}
				sc.dragging = false;
				sc.idleFrames = 0;
				PointerState.released = false;
			}
		}

		res = new ScrollResult();
		res.snapIndex = snapIndex;
		res.moved = moveFlag;
		res.dragging = dragging;
		return res;

	}

	public static void init() {
	}

	public static void clearInstance() {
		instance = null;
	}

	public static void cinitclone() {
		ClassInit.mark(59);
		init();
	}

	public static void clears() {
		instance = null;
	}
}
