/*
 * Implements drag scrolling with tap and hold selection over a list, or a grid when vertical, on
 * the axis chosen by vertical. configure sets the viewport and scroll limit. Each frame, update
 * reads the shared GameCanvas pointer fields, moves the offsets, reports a selected index and
 * starts a fling on release. step then advances the fling and eases the displayed offset towards
 * the target. paint and paintAt clip to the viewport and translate by the negated offset. update
 * divides by itemSize, so configure must run first.
 */
package app.client6;

public final class Scroller {
	/**
	 * This is the offset the view settles on; dragging and flings move it, and it is kept within
	 * 0..max.
	 */
	private int targetX;
	private int targetY;
	/**
	 * This is the displayed offset; it may pass the limits while dragging.
	 */
	public int posX;
	public int posY;
	private int forceX;
	private int forceY;
	/**
	 * Holds the easing remainder in sixteenths of a pixel.
	 */
	private int velX;
	private int velY;
	public int startX;
	public int startY;
	public int viewWidth;
	public int viewHeight;
	private int maxX;
	private int maxY;
	public static Scroller instance;
	/**
	 * Counts the frames the press has lasted; a hold selects only after 5.
	 */
	private int frameCount;
	/**
	 * Holds the pointer position at press. It is set to -1000 once a selection fires.
	 */
	private int lastTouch;
	/**
	 * Holds the last three positions on the scroll axis, newest first.
	 */
	private int[] touchHistory;
	private boolean dragging;
	/**
	 * True when the press stopped a running fling; such a press never selects.
	 */
	private boolean wasFlinging;
	/**
	 * Fling speed in hundredths of a pixel per frame.
	 */
	private int flingVel;
	private int snapIndex;
	public int itemSize;
	private int columns;
	private boolean vertical;

	/**
	 * Leaves drag, fling and layout fields untouched; configure restores the limit.
	 */
	public final void reset() {
		this.targetX = this.targetY = 0;
		this.posX = this.posY = 0;
		this.forceX = this.forceY = 0;
		this.velX = this.velY = 0;
		this.maxX = this.maxY = 0;
		this.viewWidth = this.viewHeight = 0;
	}

	/**
	 * Resets the translation before shifting, so content point (px, py) draws at (px - posX, py -
	 * posY).
	 */
	public final void paintAt(Canvas canvas, int x, int y, int width, int height) {
		canvas.setClip(x, y, width, height - 1);
		canvas.translate(-canvas.getTranslateX(), -canvas.getTranslateY());
		canvas.translate(-this.posX, -this.posY);
	}

	public final void paint(Canvas canvas) {
		canvas.setClip(this.startX, this.startY, this.viewWidth, this.viewHeight - 1);
		canvas.translate(-canvas.getTranslateX(), -canvas.getTranslateY());
		canvas.translate(-this.posX, -this.posY);
	}

	public final ScrollResult update() {
		if (this.vertical) {
			int left = this.startX;
			int top = this.startY;
			int width = this.viewWidth;
			int height = this.viewHeight;
			if (GameCanvas.pointerDown) {
				// Filling the history with the press position makes the first delta zero.
				if (!this.dragging && GameCanvas.isPointerIn(left, top, width, height)) {
					for (int slot = 0; slot < this.touchHistory.length; ++slot) {
						this.touchHistory[slot] = GameCanvas.pointerY;
					}

					this.lastTouch = GameCanvas.pointerY;
					this.dragging = true;
					this.snapIndex = -1;
					this.wasFlinging = this.flingVel != 0;
					this.flingVel = 0;
				} else if (this.dragging) {
					++this.frameCount;
					// pointer held still: select the item under it
					if (this.frameCount > 5 && this.lastTouch == GameCanvas.pointerY && !this.wasFlinging) {
						this.lastTouch = -1000;
						if (this.columns > 1) {
							// With targetY 100, pointer 30 below top and itemSize 40, the row is
							// 3. With 4 columns and the pointer 50 right of left, the column is 1,
							// so the index is 13.
							int row = (this.targetY + GameCanvas.pointerY - top) / this.itemSize;
							int column = (this.targetX + GameCanvas.pointerX - left) / this.itemSize;
							this.snapIndex = row * this.columns + column;
						} else {
							this.snapIndex = (this.targetY + GameCanvas.pointerY - top) / this.itemSize;
						}
					}

					int delta;
					// Any movement cancels a pending hold selection.
					if ((delta = GameCanvas.pointerY - this.touchHistory[0]) != 0 && this.snapIndex != -1) {
						this.snapIndex = -1;
					}

					for (int slot = this.touchHistory.length - 1; slot > 0; --slot) {
						this.touchHistory[slot] = this.touchHistory[slot - 1];
					}

					this.touchHistory[0] = GameCanvas.pointerY;
					this.targetY -= delta;
					if (this.targetY < 0) {
						this.targetY = 0;
					}

					if (this.targetY > this.maxY) {
						this.targetY = this.maxY;
					}

					// Overscrolled, posY moves half as far: at -10, a delta of 8 moves it 4.
					if (this.posY < 0 || this.posY > this.maxY) {
						delta /= 2;
					}

					this.posY -= delta;
				}
			}

			boolean snapped = false;
			if (GameCanvas.pointerReleased && this.dragging) {
				int delta = GameCanvas.pointerY - this.touchHistory[0];
				GameCanvas.pointerReleased = false;
				// A tap moved under 20 px both in the last frame and from the press, so the view
				// stops and the item under the pointer is selected. After a hold, lastTouch is
				// -1000, so this fails and the next branch reports that selection.
				if (MathUtil.abs(delta) < 20 && MathUtil.abs(GameCanvas.pointerY - this.lastTouch) < 20 && !this.wasFlinging) {
					this.flingVel = 0;
					this.targetY = this.posY;
					this.lastTouch = -1000;
					if (this.columns > 1) {
						int row = (this.targetY + GameCanvas.pointerY - top) / this.itemSize;
						int column = (this.targetX + GameCanvas.pointerX - left) / this.itemSize;
						this.snapIndex = row * this.columns + column;
					} else {
						this.snapIndex = (this.targetY + GameCanvas.pointerY - top) / this.itemSize;
					}

					this.frameCount = 0;
					snapped = true;
				} else if (this.snapIndex != -1 && this.frameCount > 5) {
					this.frameCount = 0;
					snapped = true;
				} else if (this.snapIndex == -1 && !this.wasFlinging) {
					if (this.posY < 0) {
						this.targetY = 0;
					} else if (this.posY > this.maxY) {
						this.targetY = this.maxY;
					} else {
						int motion;
						int speed;
						// The sum telescopes to pointerY - touchHistory[2]. A 15 px downward move
						// gives flingVel -1000, which scrolls towards the start.
						if ((motion = GameCanvas.pointerY - this.touchHistory[0] + (this.touchHistory[0] - this.touchHistory[1]) + (this.touchHistory[1] - this.touchHistory[2])) > 10) {
							speed = 10;
						} else if (motion < -10) {
							speed = -10;
						} else {
							speed = 0;
						}

						this.flingVel = -speed * 100;
					}
				}

				this.dragging = false;
				this.frameCount = 0;
				GameCanvas.pointerReleased = false;
			}

			ScrollResult result;
			(result = new ScrollResult()).targetIndex = this.snapIndex;
			result.snapped = snapped;
			result.dragging = this.dragging;
			return result;
		} else {
			// Mirrors the branch above on X; selection here ignores columns.
			int left = this.startX;
			int top = this.startY;
			int width = this.viewWidth;
			int height = this.viewHeight;
			if (GameCanvas.pointerDown) {
				if (!this.dragging && GameCanvas.isPointerIn(left, top, width, height)) {
					for (int slot = 0; slot < this.touchHistory.length; ++slot) {
						this.touchHistory[slot] = GameCanvas.pointerX;
					}

					this.lastTouch = GameCanvas.pointerX;
					this.dragging = true;
					this.snapIndex = -1;
					this.wasFlinging = this.flingVel != 0;
					this.flingVel = 0;
				} else if (this.dragging) {
					++this.frameCount;
					// pointer held still: select the item under it
					if (this.frameCount > 5 && this.lastTouch == GameCanvas.pointerX && !this.wasFlinging) {
						this.lastTouch = -1000;
						this.snapIndex = (this.targetX + GameCanvas.pointerX - left) / this.itemSize;
					}

					int delta;
					if ((delta = GameCanvas.pointerX - this.touchHistory[0]) != 0 && this.snapIndex != -1) {
						this.snapIndex = -1;
					}

					for (int slot = this.touchHistory.length - 1; slot > 0; --slot) {
						this.touchHistory[slot] = this.touchHistory[slot - 1];
					}

					this.touchHistory[0] = GameCanvas.pointerX;
					this.targetX -= delta;
					if (this.targetX < 0) {
						this.targetX = 0;
					}

					if (this.targetX > this.maxX) {
						this.targetX = this.maxX;
					}

					if (this.posX < 0 || this.posX > this.maxX) {
						delta /= 2;
					}

					this.posX -= delta;
				}
			}

			boolean snapped = false;
			if (GameCanvas.pointerReleased && this.dragging) {
				int delta = GameCanvas.pointerX - this.touchHistory[0];
				GameCanvas.pointerReleased = false;
				if (MathUtil.abs(delta) < 20 && MathUtil.abs(GameCanvas.pointerX - this.lastTouch) < 20 && !this.wasFlinging) {
					this.flingVel = 0;
					this.targetX = this.posX;
					this.lastTouch = -1000;
					this.snapIndex = (this.targetX + GameCanvas.pointerX - left) / this.itemSize;
					this.frameCount = 0;
					snapped = true;
				} else if (this.snapIndex != -1 && this.frameCount > 5) {
					this.frameCount = 0;
					snapped = true;
				} else if (this.snapIndex == -1 && !this.wasFlinging) {
					if (this.posX < 0) {
						this.targetX = 0;
					} else if (this.posX > this.maxX) {
						this.targetX = this.maxX;
					} else {
						int motion;
						int speed;
						if ((motion = GameCanvas.pointerX - this.touchHistory[0] + (this.touchHistory[0] - this.touchHistory[1]) + (this.touchHistory[1] - this.touchHistory[2])) > 10) {
							speed = 10;
						} else if (motion < -10) {
							speed = -10;
						} else {
							speed = 0;
						}

						this.flingVel = -speed * 100;
					}
				}

				this.dragging = false;
				this.frameCount = 0;
				GameCanvas.pointerReleased = false;
			}

			ScrollResult result;
			(result = new ScrollResult()).targetIndex = this.snapIndex;
			result.snapped = snapped;
			result.dragging = this.dragging;
			return result;
		}
	}

	public final void step() {
		// The fling decays by 9/10 per frame and stops below 100, so starting from 1000 it lasts
		// 22 frames. posY follows the target directly unless clamping occurred, in which case
		// easing takes over.
		if (this.flingVel != 0 && !this.dragging) {
			if (this.vertical) {
				this.targetY += this.flingVel / 100;
				if (this.targetY < 0) {
					this.targetY = 0;
				} else if (this.targetY > this.maxY) {
					this.targetY = this.maxY;
				} else {
					this.posY = this.targetY;
				}
			} else {
				this.targetX += this.flingVel / 100;
				if (this.targetX < 0) {
					this.targetX = 0;
				} else if (this.targetX > this.maxX) {
					this.targetX = this.maxX;
				} else {
					this.posX = this.targetX;
				}
			}

			this.flingVel = this.flingVel * 9 / 10;
			if (this.flingVel < 100 && this.flingVel > -100) {
				this.flingVel = 0;
			}
		}

		// ease the position towards the target in 1/16 steps
		if (this.posX != this.targetX && !this.dragging) {
			// Each frame covers about a quarter of the gap: a gap of 100 moves 25. velX carries
			// the low four bits, so a gap of 1 closes on the fourth frame.
			this.forceX = this.targetX - this.posX << 2;
			this.velX += this.forceX;
			this.posX += this.velX >> 4;
			this.velX &= 15;
		}

		if (this.posY != this.targetY && !this.dragging) {
			this.forceY = this.targetY - this.posY << 2;
			this.velY += this.forceY;
			this.posY += this.velY >> 4;
			this.velY &= 15;
		}

	}

	/**
	 * Recomputes only the scroll-axis limit. 10 items of 40 in a 150-high view give maxY 250.
	 */
	public final void configure(int itemCount, int itemSize, int startX, int startY, int viewWidth, int viewHeight, boolean vertical, int columns) {
		this.startX = startX;
		this.startY = startY;
		this.itemSize = itemSize;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.vertical = vertical;
		this.columns = columns;
		if (vertical) {
			this.maxY = itemCount * itemSize - viewHeight;
		} else {
			this.maxX = itemCount * itemSize - viewWidth;
		}

		if (this.maxY < 0) {
			this.maxY = 0;
		}

		if (this.maxX < 0) {
			this.maxX = 0;
		}

	}

	/**
	 * Sets only the target. Offset 200, view 150 and item 40 give 145, which is then clamped.
	 */
	public final void centerOn(int offset) {
		if (this.vertical) {
			this.targetY = offset - (this.viewHeight - this.itemSize) / 2;
			if (this.targetY < 0) {
				this.targetY = 0;
			}

			if (this.targetY > this.maxY) {
				this.targetY = this.maxY;
			}
		} else {
			this.targetX = offset - (this.viewWidth - this.itemSize) / 2;
			if (this.targetX < 0) {
				this.targetX = 0;
			}

			if (this.targetX > this.maxX) {
				this.targetX = this.maxX;
			}
		}

	}

	public static void initStatics() {
	}

	public static void releaseInstance() {
		instance = null;
	}

	static {
		Static.regClass(57);
		cinitclone();
	}

	public static void cinitclone() {
		Setup.init(59);
		initStatics();
	}

	public static void clears() {
		instance = null;
	}

	/**
	 * Three slots match the three positions the fling estimate reads.
	 */
	public Scroller() {
		touchHistory = new int[3];
		vertical = true;
	}
}
