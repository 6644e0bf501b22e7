/*
 * Runs a singleton character-creation screen: a text panel (formPanel) plus two cycled indices,
 * selectedFace and selectedDetail, that pick three sprites and two labels. Key input in e() moves
 * focusIndex over three rows and changes the focused value, pointer input in d() lets the title
 * and detail buttons fire commands 8002 and 8003, and a(Graphics) paints the sprites, focus
 * markers and panel. Command 8000 hands the panel text and both choices to CharacterManager. All
 * state is static: the static block builds the lookup tables once, and reset or clears null them,
 * so initTables must run again before the next paint.
 */
package app.client4;

public final class CreateCharScreen extends BaseScreen implements ActionListener {
	private static CreateCharScreen instance;
	private static ChoiceBox formPanel;
	private static int selectedFace;
	private static int selectedDetail;
	private static int focusIndex;
	/**
	 * Rows are indexed by selectedFace, columns by selectedDetail; each value is a Layout.u sprite
	 * index and is also the value submitted by command 8000.
	 */
	private static int[][] optionTable;
	/**
	 * Indexed by selectedFace; leftSlots and rightSlots give the Layout.u indices of the two side
	 * sprites.
	 */
	private static int[] leftSlots;
	private static int[] rightSlots;
	private MenuItem titleItem;
	private MenuItem detailItem;
	private int lastAction = 0;

	static {
		Static.regClass(23);
		cinitclone();
	}

	/**
	 * Example: selectedFace 1 with selectedDetail 2 gives optionTable[1][2] = 24, left sprite 0
	 * and right sprite 1.
	 */
	public static void initTables() {
		optionTable = new int[][] { { 11, 26, 27, 28 }, { 2, 23, 24, 25 } };
		leftSlots = new int[] { 9, 0 };
		rightSlots = new int[] { 10, 1 };
	}

	public static CreateCharScreen getInstance() {
		if (instance == null) {
			instance = new CreateCharScreen();
		}
		return instance;
	}

	/**
	 * Layout depends on PointerState.z: at 170 wide, Layout.eu_2 = (PointerState.z - 170) / 2, so
	 * a value of 240 gives 35.
	 */
	public CreateCharScreen() {
		if (PointerState.z == 128) {
			Layout.b(128, 120);
			Layout.eu_2 = (PointerState.z - 128) / 2;
			Layout.et = 0;
		} else {
			Layout.b(170, 190);
			Layout.eu_2 = (PointerState.z - 170) / 2;
			Layout.et = (PointerState.aa - 220) / 2;
		}
		selectedFace = 1;
		(formPanel = new ChoiceBox()).j_3 = GameData.el;
		formPanel.c = 100;
		formPanel.a = Layout.eu_2 + 45;
		// Centres the panel: with Layout.eu_2 35, Layout.ev_2 170 and width 100, the left edge is
		// 35 + 85 - 50 = 70.
		formPanel.a = Layout.eu_2 + Layout.ev_2 / 2 - formPanel.c / 2;
		formPanel.b = Layout.et + 62;
		// The narrower width is set after centring, so the x computed for width 100 stays until
		// paint re-centres it.
		if (PointerState.z == 128) {
			formPanel.c = 60;
		}
		formPanel.d = 26;
		formPanel.e = true;
		formPanel.c(0);
		selectedFace = 1;
		selectedDetail = 0;
		fl = new MenuItem(GameData.ek, this, 8000, null);
		fk = new MenuItem(GameData.ep, this, 8001, null);
		// The title and detail buttons share the same centred x and sit 100 and 140 px below
		// Layout.et.
		titleItem = new MenuItem("", this, 8002, null,
				Layout.eu_2 + Layout.ev_2 / 2 - BaseScreen.fo / 2, Layout.et + 70 + 30);
		detailItem = new MenuItem("", this, 8003, null,
				Layout.eu_2 + Layout.ev_2 / 2 - BaseScreen.fo / 2, Layout.et + 70 + 70);
		// fm follows the panel's item while row 0 has focus; e() sets it to null when row 1 is
		// focused.
		fm = formPanel.k;
	}

	@Override
	public final void c() {
		// Seeds both choices from PointerState.u: u = 7 gives face 1 and detail 3.
		selectedFace = PointerState.u % 2;
		selectedDetail = PointerState.u % 4;
		super.c();
	}

	@Override
	public final void d() {
		if (++Layout.i > PointerState.z * 3 + 100) {
			Layout.i = 100;
		}
		// With PointerState.z at 320, the three base buttons land at x 0, 125 and 248, all 26 px
		// above PointerState.aa.
		if (PointerState.f && PointerState.z >= 320) {
			if (fk != null) {
				fk.posX = PointerState.z / 2 - 160;
				fk.posY = PointerState.aa - 26;
			}
			if (fl != null) {
				fl.posX = PointerState.z / 2 - 35;
				fl.posY = PointerState.aa - 26;
			}
			if (fm != null) {
				fm.posX = PointerState.z / 2 + 88;
				fm.posY = PointerState.aa - 26;
			}
		}
		if (detailItem != null) {
			detailItem.handlePointer();
		}
		if (titleItem != null) {
			titleItem.handlePointer();
		}
	}

	@Override
	public final void e() {
		// k[2] and k[8] move focus cyclically over GameData.jb.length rows, so stepping up from 0
		// wraps to the last row.
		if (PointerState.k[2] && --focusIndex < 0) {
			focusIndex = GameData.jb.length - 1;
		}
		if (PointerState.k[8] && ++focusIndex >= GameData.jb.length) {
			focusIndex = 0;
		}
		if (focusIndex == 0) {
			fm = formPanel.k;
			formPanel.d();
		}
		if (focusIndex == 1) {
			// selectedFace also indexes the two-entry optionTable, leftSlots and rightSlots, so
			// GameData.jc must not have more entries than they do.
			if (PointerState.k[4] && --selectedFace < 0) {
				selectedFace = GameData.jc.length - 1;
			}
			if (PointerState.k[6] && ++selectedFace > GameData.jc.length - 1) {
				selectedFace = 0;
			}
			fm = null;
		}
		if (focusIndex == 2) {
			// selectedDetail is an optionTable column, so GameData.fq[0].length must not exceed
			// its four columns.
			if (PointerState.k[4] && --selectedDetail < 0) {
				selectedDetail = GameData.fq[0].length - 1;
			}
			if (PointerState.k[6] && ++selectedDetail > GameData.fq[0].length - 1) {
				selectedDetail = 0;
			}
		}
		// A pointer press inside the panel's band returns focus to row 0.
		if (PointerState.o
				&& PointerState.b(Layout.eu_2 + 5, Layout.et + 65, Layout.ev_2 - 5, BaseScreen.fn)) {
			focusIndex = 0;
		}
		super.e();
		PointerState.m();
		PointerState.l();
	}

	@Override
	public final void a(final Graphics graphics) {
		// Any exception while painting is printed and the rest of the frame is skipped.
		try {
			PointerState.a(graphics);
			ClipPainter.a(Layout.eu_2, Layout.et, Layout.ev_2, Layout.ew, graphics);
			int dist = 40;
			if (PointerState.z == 128) {
				dist = 20;
			}
			// For each sprite, Constants.ev_2[0][k] gives the frame index, an x offset added to
			// centerX and a y offset subtracted from baseY; the frame's own b and c offsets are
			// then added.
			final int faceId = optionTable[selectedFace][selectedDetail];
			final int leftId = leftSlots[selectedFace];
			final int rightId = rightSlots[selectedFace];
			final ResourceFrame faceFrame = Layout.u[faceId];
			final ResourceFrame leftFrame = Layout.u[leftId];
			final ResourceFrame rightFrame = Layout.u[rightId];
			final int centerX = PointerState.z / 2;
			final int baseY = Layout.et + 50;
			SpriteDrawer.a(graphics,faceFrame.a[Constants.ev_2[0][0][0]].a,
					centerX + Constants.ev_2[0][0][1] + faceFrame.a[Constants.ev_2[0][0][0]].b,
					baseY - Constants.ev_2[0][0][2] + faceFrame.a[Constants.ev_2[0][0][0]].c, 0, 0);
			SpriteDrawer.a(graphics,leftFrame.a[Constants.ev_2[0][1][0]].a,
					centerX + Constants.ev_2[0][1][1] + leftFrame.a[Constants.ev_2[0][1][0]].b,
					baseY - Constants.ev_2[0][1][2] + leftFrame.a[Constants.ev_2[0][1][0]].c, 0, 0);
			SpriteDrawer.a(graphics,rightFrame.a[Constants.ev_2[0][2][0]].a,
					centerX + Constants.ev_2[0][2][1] + rightFrame.a[Constants.ev_2[0][2][0]].b,
					baseY - Constants.ev_2[0][2][2] + rightFrame.a[Constants.ev_2[0][2][0]].c, 0, 0);
			if (!PointerState.f) {
				for (int i = 0; i < GameData.jb.length; ++i) {
					if (focusIndex == i) {
						final int offsetY = (i > 0) ? -5 : 0;
						// Arrow sprite 989 is drawn on both sides of the focused row, nudged 1 px
						// when PointerState.u % 7 is 4, 5 or 6; rows after 0 are raised 5 px, so
						// row 2 with dist 40 sits at Layout.et + 151.
						SpriteDrawer.a(graphics,989,
								Layout.eu_2 + 10 + ((PointerState.u % 7 > 3) ? 1 : 0),
								Layout.et + 76 + i * dist + offsetY, 2, Palette.g);
						SpriteDrawer.a(graphics,989,
								Layout.eu_2 + Layout.ev_2 - 15 - ((PointerState.u % 7 > 3) ? 1 : 0),
								Layout.et + 76 + i * dist + offsetY, 0, Palette.g);
					}
				}
			}
			if (PointerState.f) {
				titleItem.text = GameData.jc[selectedFace];
				titleItem.paint(graphics);
				detailItem.text = GameData.fq[selectedFace][selectedDetail];
				detailItem.paint(graphics);
			} else {
				// Each box is outlined; the focused one is filled with ClipPainter.b and outlined
				// again on top of the fill.
				ClipPainter.b(titleItem.posX, titleItem.posY, titleItem.width,
						titleItem.height, graphics);
				if (focusIndex == 1) {
					graphics.a(ClipPainter.b);
					graphics.c(titleItem.posX, titleItem.posY, titleItem.width,
							titleItem.height);
					ClipPainter.b(titleItem.posX, titleItem.posY, titleItem.width,
							titleItem.height, graphics);
				}

				ClipPainter.b(detailItem.posX, detailItem.posY, detailItem.width,
						detailItem.height, graphics);
				if (focusIndex == 2) {
					graphics.a(ClipPainter.b);
					graphics.c(detailItem.posX, detailItem.posY, detailItem.width,
							detailItem.height);
					ClipPainter.b(detailItem.posX, detailItem.posY, detailItem.width,
							detailItem.height, graphics);
				}

				FontRenderer.e.a(graphics, GameData.jc[selectedFace],
						Layout.eu_2 + 85, Layout.et + 66 + dist, 2);
				FontRenderer.e.a(graphics, GameData.fq[selectedFace][selectedDetail],
						Layout.eu_2 + 85, Layout.et + 66 + (dist << 1), 2);
			}

			// Re-centred on every paint with the current width, which corrects the position set in
			// the constructor.
			formPanel.a = Layout.eu_2 + Layout.ev_2 / 2 - formPanel.c / 2;
			formPanel.b = Layout.et + 62;
			formPanel.g = GameData.el;
			formPanel.a(graphics);
			super.a(graphics);
			graphics.a(0);
		} catch (Exception e) {
			System.out.println("CreateCharScr.paint(): 0");
			e.printStackTrace();
		}
	}

	@Override
	public final void a(final int keyCode) {
		formPanel.a(keyCode);
	}

	@Override
	public final void a(final int n, final Object o) {
		switch (n) {
		case 8000: {
			// Submits the panel text, the face row and the sprite index that optionTable gives.
			CharacterManager.a().a(formPanel.e(), selectedFace,
					optionTable[selectedFace][selectedDetail]);
			break;
		}
		case 8001: {
			if (LoginManager.b().j_3) {
				PointerState.af.c();
			} else {
				LoginManager.b().c();
			}
			break;
		}
		case 8002: {
			lastAction = 1;
			focusIndex = 1;
			// Both values were just set to the same number, so the check always holds and each
			// press steps selectedFace back by one with wrap; 8003 likewise steps selectedDetail
			// forward.
			if (lastAction == focusIndex && --selectedFace < 0) {
				selectedFace = GameData.jc.length - 1;
			}
			break;
		}

		case 8003: {
			lastAction = 2;
			focusIndex = 2;
			if (lastAction == focusIndex && ++selectedDetail > GameData.fq[0].length - 1) {
				selectedDetail = 0;
			}
			break;
		}
		}
	}

	/**
	 * Same as clears: the next getInstance builds a new screen, but the tables stay null until
	 * initTables runs.
	 */
	public static void reset() {
		instance = null;
		formPanel = null;
		selectedFace = 0;
		selectedDetail = 0;
		focusIndex = 0;
		optionTable = null;
		leftSlots = null;
		rightSlots = null;
	}

	public static void cinitclone() {
		Bootstrap.a(19);
		initTables();
	}

	public static void clears() {
		instance = null;
		formPanel = null;
		selectedFace = 0;
		selectedDetail = 0;
		focusIndex = 0;
		optionTable = null;
		leftSlots = null;
		rightSlots = null;
	}
}
