/*
 * Turns the pointer state read from MainCanvas statics into scrolling of a list or grid of cells
 * along one axis. configure sets the region, cell size, axis and bound. Each frame, update handles
 * drag, tap, long press and release, clears MainCanvas.pointerReleased and returns a ScrollResult,
 * and stepPhysics advances the fling and eases the drawn offsets toward their clamped targets.
 * When horizontal is true, the controller tracks pointer Y and the H offsets, which the translate
 * methods apply vertically.
 */
package ui;

/**
 * Touch-driven list scrolling with fling momentum and spring easing.
 */
public final class ScrollController {
	/**
	 * Target offsets, kept within 0..max; the V pair follows pointer X and the H pair follows
	 * pointer Y.
	 */
	private int scrollV;
	private int scrollH;

	/**
	 * Drawn offsets: while dragging they may pass the bounds; otherwise stepPhysics eases them
	 * toward the targets.
	 */
	public int animPosV;
	public int animPosH;

	private int springDeltaV;
	private int springDeltaH;
	private int springVelV;
	private int springVelH;

	public int regionX;
	public int regionY;
	public int regionW;
	public int regionH;

	private int maxScrollV;
	private int maxScrollH;

	public static ScrollController instance;

	private int idleCount;
	private int lastTouch;
	/**
	 * Last three pointer samples on the active axis, newest at index 0.
	 */
	private int touchHistory[] = new int[3];
	private boolean pressed;
	/**
	 * Set when a press lands during a fling, so that press only stops the fling and never picks an
	 * item.
	 */
	private boolean flinging;
	/**
	 * Speed times 100; each stepPhysics call moves flingVel / 100.
	 */
	private int flingVel;
	private int snapIndex;

	public int cellSize;
	private int columns;
	private boolean horizontal = true;

	static {
		Static.regClass(57);
		cinitclone();
	}

	/**
	 * Keeps the region position, cell size, columns, axis and touch state.
	 */
	public final void reset() {
		scrollV = 0;
		scrollH = 0;
		animPosV = 0;
		animPosH = 0;
		springDeltaV = 0;
		springDeltaH = 0;
		springVelV = 0;
		springVelH = 0;

		maxScrollV = 0;
		maxScrollH = 0;
		regionW = 0;
		regionH = 0;
	}

	/**
	 * The clip is one pixel shorter than h; translation is reset before the negative drawn offsets
	 * are applied.
	 */
	public final void translateInRegion(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h - 1);
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.translate(-animPosV, -animPosH);
	}

	public final void translateView(Graphics g) {
		g.setClip(regionX, regionY, regionW, regionH - 1);
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.translate(-animPosV, -animPosH);
	}

	public final ScrollResult update() {
		if (horizontal) {
			boolean scrollChanged = false;

			ScrollController sc = this;
			int rx = regionX;
			int ry = regionY;
			int rw = regionW;
			int rh = regionH;

			if(MainCanvas.pointerDown) {
				// A new press inside the region fills every history slot with the press point, so
				// the first delta is zero.
				if ((!pressed) && (MainCanvas.isPointerIn(rx, ry, rw, rh))) {
					int j = 0;
					while (j < sc.touchHistory.length) {
						sc.touchHistory[j] = MainCanvas.pointerY;
						j++;
					}
					sc.lastTouch = MainCanvas.pointerY;
					sc.pressed = true;
					sc.snapIndex = -1;
					sc.flinging = sc.flingVel != 0;
					sc.flingVel = 0;
				} else if (pressed) {
					idleCount++;
					// Long press: after more than 5 frames at exactly the press coordinate, the
					// cell under the pointer is picked, and lastTouch becomes −1000 so the pick
					// neither repeats nor passes the tap test on release.
					if (idleCount > 5) {
						if ((lastTouch == MainCanvas.pointerY) && (!flinging)) {
							lastTouch = -1000;
							
							if (columns > 1) {
								// With cellSize 40, scrollH 100 and the pointer 30 below the
								// region top, the row is 3; 50 right of the left edge gives column
								// 1, and with 4 columns the index is 13.
								int rowIdx = (sc.scrollH + MainCanvas.pointerY - ry) / sc.cellSize;
								int colIdx = (sc.scrollV + MainCanvas.pointerX - rx) / sc.cellSize;
								snapIndex = (rowIdx * columns) + colIdx;
							} else {
								snapIndex = (sc.scrollH + MainCanvas.pointerY - ry) / sc.cellSize;
							}
						}
					}

					int moveDelta = (MainCanvas.pointerY - touchHistory[0]);
					if ((moveDelta != 0) && (snapIndex != -1)) {
						snapIndex = -1;
					}

					int i = touchHistory.length - 1;
					while (i > 0) {
						sc.touchHistory[i] = sc.touchHistory[i - 1];
						i--;
					}
					
					
					sc.touchHistory[0] = MainCanvas.pointerY;
					sc.scrollH -= moveDelta;
					if (sc.scrollH < 0) {
						sc.scrollH = 0;
					}
					if (sc.scrollH > sc.maxScrollH) {
						sc.scrollH = sc.maxScrollH;
					}
					// Past a bound, the drawn offset moves at half the finger's speed while the
					// target stays clamped; the spring pulls it back after release.
					if ((sc.animPosH < 0) || (sc.animPosH > sc.maxScrollH)) {
						moveDelta /= 2;
					}
					sc.animPosH -= moveDelta;
				}
			}

			if (MainCanvas.pointerReleased) {
				if (pressed) {
					int rec = (MainCanvas.pointerY - touchHistory[0]);

					MainCanvas.pointerReleased = false;

					// Tap: under 20 from both the previous sample and the press point, and not a
					// fling stop; the target snaps to the clamped drawn offset before the index is
					// taken.
					if ((GameUtil.abs(rec) < 20) && (GameUtil.abs(MainCanvas.pointerY - lastTouch) < 20) && (!flinging)) {
						flingVel = 0;
						sc.scrollH = Math.max(0, Math.min(sc.animPosH, sc.maxScrollH));

						lastTouch = -1000;

						if (columns > 1) {
							int rowIdx = (sc.scrollH + MainCanvas.pointerY - ry) / sc.cellSize;
							int colIdx = (sc.scrollV + MainCanvas.pointerX - rx) / sc.cellSize;
							snapIndex = (rowIdx * columns) + colIdx;
						} else {
							snapIndex = (sc.scrollH + MainCanvas.pointerY - ry) / sc.cellSize;
						}
						idleCount = 0;
						scrollChanged = true;
					} else if ((snapIndex != -1) && (idleCount > 5)) {
						idleCount = 0;
						scrollChanged = true;
					} else if ((snapIndex == -1) && (!flinging)) {
						if (sc.animPosH < 0) {
							sc.scrollH = 0;
						} else if (sc.animPosH > sc.maxScrollH) {
							sc.scrollH = sc.maxScrollH;
						} else {
							// The sum telescopes to the travel over the last three samples; past
							// ±10 it sets a fixed fling of ∓1000, and anything smaller gives no
							// fling.
							int vel = (MainCanvas.pointerY - touchHistory[0]) + (touchHistory[0] - touchHistory[1]) + (touchHistory[1] - touchHistory[2]);
							if (vel > 10) {
								vel = 10;
							} else if (vel < -10) {
								vel = -10;
							} else {
								vel = 0;
							}

							flingVel = -vel * 100;
						}
					}

					pressed = false;
					idleCount = 0;

					MainCanvas.pointerReleased = false;
				}
			}

			ScrollResult result = new ScrollResult();
			result.targetIndex = snapIndex;
			result.changed = scrollChanged;
			result.dragging = pressed;
			return result;
		} else {
			boolean scrollChanged = false;

			ScrollController sc = this;
			int rx = regionX;
			int ry = regionY;
			int rw = regionW;
			int rh = regionH;

			if(MainCanvas.pointerDown) {
				if ((!pressed) && (MainCanvas.isPointerIn(rx, ry, rw, rh))) {
					int j = 0;
					while (j < sc.touchHistory.length) {
						sc.touchHistory[j] = MainCanvas.pointerX;
						j++;
					}
					sc.lastTouch = MainCanvas.pointerX;
					sc.pressed = true;
					sc.snapIndex = -1;
					sc.flinging = sc.flingVel != 0;
					sc.flingVel = 0;
				} else if (pressed) {
					idleCount++;
					if (idleCount > 5) {
						if ((lastTouch == MainCanvas.pointerX) && (!flinging)) {
							lastTouch = -1000;
							
							snapIndex = (sc.scrollV + MainCanvas.pointerX - rx) / sc.cellSize;
						}
					}

					int moveDelta = (MainCanvas.pointerX - touchHistory[0]);
					if ((moveDelta != 0) && (snapIndex != -1)) {
						snapIndex = -1;
					}

					int i = touchHistory.length - 1;
					while (i > 0) {
						sc.touchHistory[i] = sc.touchHistory[i - 1];
						i--;
					}

					sc.touchHistory[0] = MainCanvas.pointerX;
					sc.scrollV -= moveDelta;
					if (sc.scrollV < 0) {
						sc.scrollV = 0;
					}
					if (sc.scrollV > sc.maxScrollV) {
						sc.scrollV = sc.maxScrollV;
					}
					if ((sc.animPosV < 0) || (sc.animPosV > sc.maxScrollV)) {
						moveDelta /= 2;
					}
					sc.animPosV -= moveDelta;
				}
			}

			if (MainCanvas.pointerReleased) {
				if (pressed) {
					int rec = (MainCanvas.pointerX - touchHistory[0]);

					MainCanvas.pointerReleased = false;

					if ((GameUtil.abs(rec) < 20) && (GameUtil.abs(MainCanvas.pointerX - lastTouch) < 20) && (!flinging)) {
						flingVel = 0;
						sc.scrollV = Math.max(0, Math.min(sc.animPosV, sc.maxScrollV));

						lastTouch = -1000;

						snapIndex = (sc.scrollV + MainCanvas.pointerX - rx) / sc.cellSize;
						idleCount = 0;
						scrollChanged = true;
					} else if ((snapIndex != -1) && (idleCount > 5)) {
						idleCount = 0;
						scrollChanged = true;
					} else if ((snapIndex == -1) && (!flinging)) {
						if (sc.animPosV < 0) {
							sc.scrollV = 0;
						} else if (sc.animPosV > sc.maxScrollV) {
							sc.scrollV = sc.maxScrollV;
						} else {
							int vel = (MainCanvas.pointerX - touchHistory[0]) + (touchHistory[0] - touchHistory[1]) + (touchHistory[1] - touchHistory[2]);
							if (vel > 10) {
								vel = 10;
							} else if (vel < -10) {
								vel = -10;
							} else {
								vel = 0;
							}
							flingVel = -vel * 100;
						}
					}

					pressed = false;
					idleCount = 0;

					MainCanvas.pointerReleased = false;
				}
			}
			ScrollResult result = new ScrollResult();
			result.targetIndex = snapIndex;
			result.changed = scrollChanged;
			result.dragging = pressed;
			return result;
		}
	}

	public final void stepPhysics() {
		if (flingVel != 0) {
			if (!pressed) {
				if(horizontal){
					// A fling runs only after release; hitting a bound clamps the target and
					// leaves the drawn offset to the spring. From 1000, steps move 10, 9, 8, 7 as
					// speed loses a tenth per call, until it falls below 100.
					scrollH += flingVel / 100;
					if (scrollH < 0) {
						scrollH = 0;
					} else if (scrollH > maxScrollH) {
						scrollH = maxScrollH;
					} else {
						animPosH = scrollH;
					}
				}
				else{
					scrollV += flingVel / 100;
					if (scrollV < 0) {
						scrollV = 0;
					} else if (scrollV > maxScrollV) {
						scrollV = maxScrollV;
					} else {
						animPosV = scrollV;
					}
				}
				
				flingVel = (flingVel * 9) / 10;
				if (((flingVel < 100)) && ((flingVel > -100))) {
					flingVel = 0;
				}
			}
		}

		if (animPosV != scrollV) {
			if (!pressed) {
				// Four times the gap is added to a velocity in sixteenths; the whole part moves
				// the offset and the low four bits carry over. A gap of 100 moves 25, then 18.
				this.springDeltaV = (scrollV - animPosV) << 2;
				this.springVelV = this.springVelV + this.springDeltaV;
				animPosV = animPosV + (this.springVelV >> 4);
				this.springVelV &= 0xF;
			}
		}

		if (animPosH != scrollH) {
			if (!pressed) {
				this.springDeltaH = (scrollH - animPosH) << 2;
				this.springVelH = this.springVelH + this.springDeltaH;
				animPosH = animPosH + (this.springVelH >> 4);
				this.springVelH &= 0xF;
			}
		}
	}

	public final void configure(int itemCount, int cellSz, int x, int y,
			int w, int h, boolean direction, int colCount) {
		regionX = x;
		regionY = y;
		cellSize = cellSz;
		regionW = w;
		regionH = h;
		this.horizontal = direction;
		
		columns = colCount;
		
		if (horizontal) {
			// Only the active axis gets a new bound, content length minus visible extent, floored
			// at 0: 10 cells of 40 in height 150 give 250.
			maxScrollH = (itemCount * cellSz) - h;
		} else {
			maxScrollV = (itemCount * cellSz) - w;
		}
		if (maxScrollH < 0) {
			maxScrollH = 0;
		}
		if (maxScrollV < 0) {
			maxScrollV = 0;
		}
	}

	public final void centerOn(int targetScroll) {
		if(horizontal){
			// Places a cell starting at targetScroll in the middle of the region: 200 with height
			// 150 and cell 40 gives 145 before clamping. The drawn offset follows through
			// stepPhysics.
			scrollH = targetScroll - ((regionH - cellSize) / 2);
			if (scrollH < 0) {
				scrollH = 0;
			}
			if (scrollH > maxScrollH) {
				scrollH = maxScrollH;
			}
		}
		else{
			scrollV = targetScroll - ((regionW - cellSize) / 2);

			if (scrollV < 0) {
				scrollV = 0;
			}
			if (scrollV > maxScrollV) {
				scrollV = maxScrollV;
			}
		}
	}
	public static void initStatic() {
		
	}

	public static void releaseInstance() {
		instance = null;
	}
	public static void cinitclone() {
		InitRegistry.register(59);
		initStatic();
	}

public static void clears() {
instance = null;
}
}
