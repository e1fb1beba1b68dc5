/*
 * Runs one game screen as a set of static state and routines, and everything must be set up by
 * initGame before update, handlePointer or paint touch the cursor, buttons or pointers; release
 * drops them again. The screen has three modes: 0 moves a cursor over the scrolling map and picks
 * up, carries and drops items; 1 shows an overview panel of buttons with scaled markers for each
 * placed item; 2 is an editor that changes the selected item's name and looks. Each frame, update
 * advances the timers, the fade, the hint scroll and the cursor tool state. handlePointer routes
 * key and movement input by mode, and paint draws the map overlay, the overview, the editor, the
 * HUD and the fade circle. The shared state that ties these together is selected, an index into
 * Menu.items or -1, and tool, which is changed only through setTool.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScene {
	/**
	 * Screen mode: 0 is cursor play on the map, 1 is the overview panel with item markers, and 2
	 * is the item editor. handlePointer switches between them.
	 */
	public static int mode;

	/**
	 * Cursor tool, written only by setTool. 0 means nothing is held; 1 means an item is selected
	 * and the cursor follows it; 2 means the item is carried and drawn at the cursor; 3 plays a
	 * one-shot drop animation and returns to 1 once the cursor sprite stops playing.
	 */
	public static short tool = -1;

	public static AnimatedSprite cursor;

	public static int cursorX;

	private static int cursorY;

	/**
	 * Sprite bounds width plus a 5 px margin. Together with cursorHeight it forms the hit box that
	 * findEntityAt tests and the clamp margin that moveCursor applies.
	 */
	public static int cursorWidth;

	private static int cursorHeight;

	/**
	 * Set by handlePointer when movement input arrives and cleared by update after it is read, so
	 * update can tell whether there was input since the last frame.
	 */
	private static boolean touchHeld = false;

	/**
	 * Milliseconds since the last movement input. In tool 0 an item is picked up only while this
	 * lies between 200 and 500, so the cursor must rest briefly but not for long.
	 */
	private static long idleTime;

	private static long holdTime;

	/**
	 * Extra pixels per movement step that handleTouch adds on top of the base 10 px. update ramps
	 * it from 0 to 20 while input is held.
	 */
	private static int dragSpeed;

	public static int selected = -1;

	/**
	 * Movement added up while tool is 1. Once either axis reaches 20 px, the selection is dropped
	 * and the cursor jumps off the item's edge.
	 */
	private static short dragDx;

	private static short dragDy;

	/**
	 * Delay in milliseconds that gates scrolling. moveCursor scrolls the view only when this is at
	 * most 0, and centerOnItem passes it as the scroll duration. setTool sets it to 1000 for tools
	 * 1 and 3 and to 0 for tool 0.
	 */
	private static long timer;

	/**
	 * objectIndex of the item whose action stage was last entered by key 9.
	 */
	public static int heldItem;

	/**
	 * Editor row from 0 to 4. Row 0 switches the item, rows 1 to 3 adjust looks, and row 4 edits
	 * the name letters.
	 */
	private static int menuIndex;

	/**
	 * Bottom edge of the editor panel: 144 px above the screen bottom. panelMid is the vertical
	 * centre used for the stat rows.
	 */
	private static int panelTop;

	private static int panelMid;

	/**
	 * Editor layout values. They stay -1 until the first buildNameEditor call computes them, after
	 * the images are loaded.
	 */
	private static int rowGap = -1;

	private static int btnW = -1;

	private static int btnH = -1;

	private static int listX;

	private static long animTime;

	private static boolean editing;

	/**
	 * Index into nameChars of the letter being edited, kept between 0 and 4.
	 */
	private static int cursorPos;

	private static char[] nameChars;

	private static boolean showArrows;

	/**
	 * How far the top bar has slid down, from 0 to 24 px. paintHud draws the bar at panelOffset -
	 * 24, so 0 hides it and 24 shows it fully.
	 */
	private static int panelOffset = 0;

	public static int nameX;

	private static int coinX;

	public static int slotX1;

	public static int slotX2;

	public static int slotX3;

	private static int labelX;

	public static int labelW;

	private static int iconX;

	private static int iconSpacing;

	private static int iconOffset;

	public static int rightX;

	public static int rowBottomY;

	public static int buttonRowY;

	/**
	 * Pixels the current hint text has scrolled left. It is reset whenever the hint changes and
	 * wraps once the text has passed by.
	 */
	public static int scrollOffset = 0;

	private static int hintWidth = 0;

	/**
	 * Text id of the hint shown in a HUD bar, or -1 for none. hintWidth caches its pixel width.
	 */
	public static int hintId = -1;

	/**
	 * Overview marker size: 3% of the smaller screen dimension, computed in initGame.
	 */
	private static int markerSize;

	private static String[] pageNames;

	private static Button[] buttons;

	private static boolean[] buttonEnabled;

	/**
	 * State of the pulse on the selected overview marker. markerTime counts milliseconds in the
	 * current half-cycle, markerDir gives its direction, and markerOffset is the current extra
	 * size.
	 */
	private static int markerOffset;

	private static int markerDir;

	private static int markerTime;

	private static int rightPanelX;

	private static int labelEndX;

	private static int coinIconX;

	private static int countX;

	public static int panelWidth;

	public static int screenWidth;

	private static int screenHeight;

	private static int edgeX;

	private static int edgeY;

	public static int viewWidth;

	public static int viewHeight;

	/**
	 * True when the selected item's action can be entered with key 9. It is recomputed every
	 * mode-0 frame and makes paint show the pointer on the item.
	 */
	private static boolean highlightOn;

	private static Cell horizontalArrow;

	private static Cell verticalArrow;

	private static Cell dragPointer;

	/**
	 * Half-period of the tutorial arrow blink. arrowVisible flips every 500 ms while the arrows
	 * are shown.
	 */
	private static long arrowTimer;

	private static boolean arrowVisible;

	private static boolean dragPointerShown;

	private static long pointerTimer;

	private static boolean pointerVisible;

	public static int pickedType;

	/**
	 * While true, handlePointer ignores movement and mode input and paint hides the cursor.
	 */
	private static boolean inputLocked;

	/**
	 * Blink timer for the lit stat slots: blinkOn lasts 300 ms and off lasts 100 ms, as driven by
	 * updateBlink.
	 */
	private static long blinkTimer;

	private static boolean blinkOn;

	/**
	 * Timed event state. eventFlag blinks 300 ms on and 100 ms off, and eventCountdown runs 3000
	 * ms down to -1. While the countdown is not -1, update only repaints and paint fills the
	 * screen black.
	 */
	public static boolean eventOn;

	private static long eventTimer;

	public static boolean eventFlag;

	public static long eventCountdown;

	/**
	 * Stat icon part to show instead of the selected item's own currentPart, or -1. update clears
	 * it every mode-0 frame, and only the carry branch sets it.
	 */
	private static int forcedIcon;

	/**
	 * Radius in pixels of the fade circle. It grows from 0 to fadeMax and then shrinks back.
	 */
	private static int fadeAmount;

	private static long fadeTime;

	private static int fadeMax;

	private static boolean fadingIn;

	/**
	 * True from initFade until both 800 ms fade phases are done. While true, input is ignored and
	 * the cursor follows the selected item.
	 */
	private static boolean fadeActive = false;

	/**
	 * Set when the fade turns from growing to shrinking, so the banner or the stage exit fires
	 * only once per fade.
	 */
	public static boolean fadeStarted;

	public static void initGame() {
		// One label per button. The length of this array sets the size of both buttons and
		// buttonEnabled, which updateUnlocks and paint index directly.
		pageNames = new String[] {"vv2", "vv3", "vv4", "vv5", "vv6", "vv7", "vv8", "vv9", "vv10", "vv11", "vv12", "vv13", "vv14", "vv15", "vv16", "vv17", "vv23", "vv18", "vv24", "vv19", "vv25", "vv20", "vv26", "vv21", "vv27", "vv22", "vv28", "vv32"};
		GameCanvas.setCommandSet(0);
		panelWidth = Screen.getWidth();
		screenWidth = Screen.getWidth();
		// The playfield leaves 48 px at the bottom for the two 24 px bars that paintHud draws at
		// height - 24 and height - 48.
		screenHeight = Screen.getHeight() - 48;
		viewWidth = screenWidth;
		viewHeight = screenHeight;
		// Scroll thresholds for moveCursor. The view scrolls once the cursor moves past (viewWidth
		// + edgeX) / 2 or before (viewWidth - edgeX) / 2. For example, a 240 px wide view gives
		// edgeX 132 and thresholds of 186 and 54.
		edgeX = screenWidth * 55 / 100;
		edgeY = screenHeight * 55 / 100;
		panelTop = Screen.getHeight() - 144;
		panelMid = 24 + panelTop / 2;
		iconOffset = 13;
		rowBottomY = Screen.getHeight() - 10;
		buttonRowY = rowBottomY - 24;
		markerSize = Math.min(Screen.getHeight(), Screen.getWidth()) * 3 / 100;
		cursor = AnimatedSprite.createSprite(1);
		cursorWidth = cursor.getBounds()[2] + 5;
		cursorHeight = cursor.getBounds()[3] + 5;
		// setTool(0) zeroes timer before the first moveCursor call. That call starts from cursor
		// 0,0, which moveCursor treats as no previous position, so it places the cursor without
		// scrolling.
		setTool((short) 0);
		moveCursor(viewWidth / 2, viewHeight / 2);
		// Any exception while the buttons are built is swallowed, and setup goes on.
		try {
			buttons = new Button[pageNames.length];
			buttonEnabled = new boolean[pageNames.length];
			for (int i = 0; i < buttons.length; i++) {
				buttons[i] = new Button();
				buttons[i].setLabel(pageNames[i]);
				buttons[i].setBounds(3, 24, Screen.getWidth() - 6, Screen.getHeight() - 72);
				// Button 0 starts selected. Buttons 6, 7, 8 and 12 are animated, and these are the
				// four that update ticks in mode 1.
				switch (i) {
					case 0:
						buttons[i].select();
						break;
					case 6:
					case 7:
					case 8:
					case 12:
						buttons[i].setAnimated(true);
						break;
				}
				buttons[i].setWrap(true);
				// Every button starts disabled until updateUnlocks enables it.
				buttonEnabled[i] = false;
			}
			markerOffset = 0;
			markerDir = 0;
			markerTime = 0;
		} catch (Exception ignored) {
		}
		mode = 0;
		Popup.reset();
		GameCanvas.resetKeys();
		GameCanvas.setPhase(2);
		if (GameCanvas.images == null) {
			GameCanvas.loadImages();
		}
		// Width of one digit glyph. It is used to leave room for numbers beside the icons.
		int digitWidth = SpriteRenderer.measure(SpriteRenderer.encode("0"));
		// Splits the free width into three equal gaps around the name icon with eight digits and
		// the coin icon. For example, width 240, icons 20 and 16 px and 8 px digits leave (240 -
		// 100) / 3 = 46 for nameX, so coinX = 92 + 20 + 24 = 136.
		coinX = ((nameX = (Screen.getWidth() - (GameCanvas.images[0].getWidth() + GameCanvas.images[9].getWidth() + (digitWidth << 3))) / 3) << 1) + GameCanvas.images[0].getWidth() + digitWidth * 3;
		int maxW = 0;
		// maxW becomes the widest of text ids 0 to 3 and 391, which are drawn as labels to the
		// left of the stat slots.
		for (int i = 0; i <= 3; i++) {
			int width = SpriteRenderer.textWidth(i);
			if (maxW < width) {
				maxW = width;
			}
		}
		int w391 = SpriteRenderer.textWidth(391);
		if (maxW < w391) {
			maxW = w391;
		}
		// The three slot columns start after the widest label plus one digit and 48 px, spaced by
		// a third of the remaining width.
		int gap = (Screen.getWidth() - maxW - 96) / 3;
		slotX1 = (maxW += digitWidth) + 48;
		slotX2 = maxW + 48 + gap;
		slotX3 = maxW + 48 + (gap << 1);
		// When the columns would be closer than a third of a slot image, the third slot is
		// right-aligned 7 px from the edge and the second is centred between the other two.
		if (slotX2 - slotX1 < GameCanvas.images[12].getWidth() / 3) {
			slotX3 = Screen.getWidth() - 7 - GameCanvas.images[12].getWidth();
			slotX2 = maxW + 48 + (slotX3 - slotX1) / 2;
		}
		// Chains the top-bar positions from the left: a two-digit count centred near x = 41, then
		// the coin icon after it, then the right panel after that icon.
		rightPanelX = (coinIconX = (countX = 41 - digitWidth / 2) + (digitWidth << 1)) + GameCanvas.images[23].getWidth();
		// The label is as wide as a five-character sample, which matches the five letters the name
		// editor allows.
		labelW = SpriteRenderer.measure(SpriteRenderer.encode("Wwww."));
		labelEndX = (labelX = rightPanelX + 7) + labelW;
		int spacing = (Screen.getWidth() - (labelEndX + 7 + 6)) / 5;
		iconX = labelEndX + 7 + GameCanvas.images[1].getWidth() / 2;
		// If five health icons at this spacing would reach the right edge, the name label is
		// dropped (labelX = -1, which paintHud checks) and the icons use the label's space.
		if (iconX + (spacing << 2) >= Screen.getWidth() - 7) {
			spacing = (labelW = Screen.getWidth() - labelX) / 5;
			iconX = labelX + 7;
			labelX = -1;
		}
		iconSpacing = spacing;
		// Spacing is capped at one icon width, and the icons are then right-aligned 3 px from the
		// edge, with the label end moved left of the first icon.
		if (spacing > GameCanvas.images[1].getWidth()) {
			iconSpacing = GameCanvas.images[1].getWidth();
			labelW = (iconX = Screen.getWidth() - 3 - 5 * iconSpacing) - labelX;
			labelEndX = iconX - GameCanvas.images[1].getWidth() / 2 - 6;
		}
		rightX = Screen.getWidth() - 96;
		GameCanvas.setSoftKeyLabels(13, 26);
		highlightOn = false;
		AnimatedSprite.setClip(0, 0, viewWidth, viewHeight);
		// The starting camera centre of 800,800 is clamped into the map before the renderer view
		// is set.
		clampScroll(800, 800);
		SpriteRenderer.setView(0, 0, viewWidth, viewHeight);
		SpriteRenderer.setScrollTime(0L);
		// The guidance arrows exist only when the canvas enables them. hidePointers and paint
		// check them for null.
		if (GameCanvas.arrowsEnabled()) {
			(horizontalArrow = Cell.create(0, -9)).sprite = AnimatedSprite.createSprite(13);
			horizontalArrow.setState(0);
			horizontalArrow.sprite.playOnce();
			(verticalArrow = Cell.create(0, -9)).sprite = AnimatedSprite.createSprite(13);
			verticalArrow.setState(0);
			verticalArrow.sprite.playOnce();
		}
		(dragPointer = Cell.create(0, -10)).sprite = AnimatedSprite.createSprite(36);
		dragPointer.setState(0);
		dragPointer.reset();
		dragPointer.sprite.playOnce();
		// The drag pointer is parked outside the map at -10,-10 until paintPointer draws it.
		dragPointer.setCell(-10, -10);
		arrowTimer = 500L;
		arrowVisible = true;
		dragPointerShown = false;
		pointerTimer = 500L;
		pointerVisible = true;
		selected = -1;
		pickedType = -1;
		inputLocked = false;
		blinkOn = true;
		eventOn = false;
		eventFlag = true;
		eventCountdown = -1L;
		fadeTime = -1L;
		forcedIcon = -1;
	}

	/**
	 * Changing the hint restarts its scroll. The width is measured only for a real id, so -1 keeps
	 * the old cached width.
	 */
	public static void setHint(int id) {
		if (hintId != id) {
			scrollOffset = 0;
			hintId = id;
			if (id != -1) {
				hintWidth = SpriteRenderer.textWidth(hintId);
			}
		}
	}

	/**
	 * Picks the hint for the selected item by priority: an active status (9 or 8 by comparing
	 * income + 40 with cost + 3), then broken (24), then the item's own hintId, with 43 replaced
	 * by 14 after unlock 20. Otherwise 15 is used outside mode 1. For example, income 0 and cost
	 * 30 gives 40 > 33, so hint 9.
	 */
	private static void updateHint() {
		if (selected != -1) {
			if (Menu.items[selected].getStatus() > 0) {
				if (Menu.items[selected].income + 40 > Menu.items[selected].cost + 3) {
					setHint(9);
					return;
				} else {
					setHint(8);
					return;
				}
			}
			if (Menu.items[selected].isBroken()) {
				setHint(24);
				return;
			}
			int hint;
			if ((hint = Menu.items[selected].hintId) == 43 && Menu.isUnlocked(20)) {
				hint = 14;
			}
			if (hint > 0) {
				setHint(hint);
				return;
			}
			if (mode != 1) {
				setHint(15);
			}
		}
	}

	public static void update(long elapsed) {
		// While the event runs, eventFlag blinks 300 ms on and 100 ms off. When the 3000 ms
		// countdown ends, it is set to -1 and the whole screen is redrawn.
		if (eventOn) {
			if ((eventTimer -= elapsed) <= 0L) {
				if (eventFlag) {
					eventFlag = false;
					eventTimer = 100L;
				} else {
					eventFlag = true;
					eventTimer = 300L;
				}
			}
			if (eventCountdown > 0L && (eventCountdown -= elapsed) <= 0L) {
				eventCountdown = -1L;
				SpriteRenderer.invalidateAll();
			}
		}
		// While the event countdown runs, nothing else in the scene advances.
		if (eventCountdown != -1L) {
			GameCanvas.repaintDirty();
			return;
		}
		if (mode == 1) {
			if (buttonEnabled[7]) {
				buttons[7].update(elapsed);
			}
			if (buttonEnabled[12]) {
				buttons[12].update(elapsed);
			}
			if (buttonEnabled[6]) {
				buttons[6].update(elapsed);
			}
			if (buttonEnabled[8]) {
				buttons[8].update(elapsed);
			}
			// Pulse: the offset grows by markerSize every 600 ms and, on the reverse leg, is
			// mirrored as markerSize - offset. For example, markerSize 7 after 300 ms gives 7 *
			// 300 / 600 = 3. At each end the direction flips and markerTime restarts.
			markerOffset = (markerTime = (int) (markerTime + elapsed)) * markerSize / 600;
			if (markerDir < 0) {
				markerOffset = markerSize - markerOffset;
			}
			if (markerDir >= 0 && markerOffset >= markerSize) {
				markerDir = -1;
				markerTime = 0;
				markerOffset = markerSize;
			}
			if (markerDir < 0 && markerOffset <= 0) {
				markerDir = 1;
				markerTime = 0;
				markerOffset = 0;
			}
			// If the selected item is no longer placed or is hidden, the overview moves on to the
			// next item.
			if (selected != -1 && Menu.items[selected] != null && (!Menu.items[selected].isPlaced() || Menu.items[selected].isHidden())) {
				moveSelection(1);
			}
		}
		if (mode == 1 || mode == 2) {
			if (mode == 2 && !editing) {
				setHint(120);
			} else {
				updateHint();
			}
		}
		if (hintId != -1) {
			// The scroll wraps to 0 once the text plus the start position, less four characters,
			// has gone by.
			if (scrollOffset > hintWidth + rightX - 4 * SpriteRenderer.charWidth) {
				scrollOffset = 0;
			} else if (elapsed > 0L) {
				// The hint scrolls 5 px per 60 ms whatever the frame time: 40 ms adds 3 px.
				scrollOffset = (int) (scrollOffset + elapsed * 5L / 60L);
			}
		}
		// During a cutscene the scene stops here unless the step is 3 or 11.
		if (Progress.cutscene && Progress.step != 3 && Progress.step != 11) {
			return;
		}
		if (mode == 0) {
			Popup.update(elapsed);
		}
		// A sub-screen owns update and input. The held flag is cleared so holding input there
		// builds no drag speed, and the top bar resets unless the overview is open.
		if (Menu.isSubScreen()) {
			GameScreen.update(elapsed);
			touchHeld = false;
			if (GameScreen.stage == 3 || GameScreen.stage == 1 || Popup.visible) {
				GameCanvas.repaintDirty();
			} else {
				GameCanvas.repaintAll();
			}
			if (mode != 1) {
				panelOffset = 0;
				return;
			}
		} else {
			// During a fade nothing else updates, and the cursor and camera stay on the selected
			// item.
			if (fadeActive) {
				updateFade(elapsed);
				if (selected != -1) {
					centerOnItem(selected);
					return;
				}
			} else {
				if (mode == 0) {
					// The old cursor rectangle and the carried item's sprite rectangles are marked
					// for redraw before they move this frame.
					invalidateSprite(cursor);
					if (tool == 2) {
						invalidateSprite(Menu.items[selected].cell.sprite);
						if (Menu.items[selected].cell.overlay != null) {
							invalidateSprite(Menu.items[selected].cell.overlay);
						}
					}
				}
				// The tool logic below runs only in map mode. forcedIcon is cleared every frame,
				// so only the carry branch can keep it set.
				if (mode != 1 && mode != 2) {
					forcedIcon = -1;
					switch (tool) {
						case 0: {
							Cell target;
							// With anyItem true, the first item cell under the cursor is returned
							// whether or not it is hidden. With nothing under the cursor, a tile
							// of kind 4 at the hit box's top-left corner shows hint 242.
							if ((target = findEntityAt(null, true)) == null) {
								int left = cursorX - cursorWidth / 2;
								int top = cursorY - cursorHeight / 2;
								if (Menu.hasTile(Screen.xToCell(left), Screen.yToCell(top), 4)) {
									setHint(242);
								} else {
									setHint(-1);
								}
							} else {
								switch (target.getType()) {
									case -5:
									case -1: {
										int index = -1;
										for (int i = 0; i < 20; i++) {
											if (Menu.items[i] != null && Menu.items[i].cell == target) {
												index = i;
												break;
											}
										}
										if (Menu.items[index].isLocked()) {
											pickedType = target.getType();
											setHint(237);
											break;
										}
										// No pick-up for an item whose object type is 95, or
										// unless the cursor has rested between 200 and 500 ms
										// since the last move.
										if (Menu.items[index].objectIndex != -1 && GameCanvas.objectTypes[Menu.items[index].objectIndex] == 95 || idleTime < 200L || idleTime > 500L)
											break;
										// The item's hit box is 57 px wide from screenX and spans
										// screenY + 17 to screenY + 68. The cursor box must
										// overlap it on both axes. For example, an item at 100,50
										// accepts cursor boxes overlapping x 100..157 and y
										// 67..118.
										int itemX = target.screenX;
										int itemY = target.screenY;
										int left = itemX;
										itemX += 57;
										int top = itemY + 17;
										itemY += 68;
										if (cursorY - cursorHeight / 2 <= itemY && cursorY + cursorHeight / 2 >= top && cursorX + cursorWidth / 2 >= left && cursorX - cursorWidth / 2 <= itemX) {
											selected = index;
											setTool((short) 1);
											dragDx = 0;
											dragDy = 0;
											pickedType = target.getType();
											updateHint();
											// The first-time tip depends on the picked item's
											// object category or type.
											if (Menu.items[selected].objectIndex != -1) {
												if (Rules.category(Menu.items[selected].objectIndex) == 1) {
													Menu.showTip(22, false);
												} else if (GameCanvas.objectTypes[Menu.items[selected].objectIndex] == 503) {
													Menu.showTip(19, false);
												} else if (GameCanvas.objectTypes[Menu.items[selected].objectIndex] == 559) {
													Menu.showTip(33, false);
												}
											}
										}
										break;
									}
									default: {
										pickedType = target.getType();
										int hint;
										if ((hint = pickHintId(target)) > 0) {
											setHint(hint);
											break;
										}
										setHint(-1);
										break;
									}
								}
							}
							break;
						}
						case 1:
							updateHint();
							break;
						// While carrying, forcedIcon previews the drop target: 0 over tile kind 4,
						// 3 over tile kind 3 once unlock 8 is set, 3 over a visible broken item, 2
						// over a visible item of another kind, and otherwise the icon Menu gives
						// for the target type.
						case 2: {
							timer = 0L;
							Cell target;
							if ((target = findEntityAt(Menu.items[selected].cell, false)) == null) {
								int left = cursorX - cursorWidth / 2;
								int top = cursorY - cursorHeight / 2;
								if (Menu.hasTile(Screen.xToCell(left), Screen.yToCell(top), 4)) {
									setHint(242);
									forcedIcon = 0;
								} else if (Menu.hasTile(Screen.xToCell(left), Screen.yToCell(top), 3)) {
									if (Menu.isUnlocked(8)) {
										setForcedIcon(3);
									}
									setHint(-1);
								} else {
									setHint(-1);
								}
							} else {
								pickedType = target.getType();
								int hint;
								if ((hint = pickHintId(target)) > 0) {
									setHint(hint);
								} else {
									setHint(-1);
								}
								// The broken-item and other-kind previews apply only when the
								// carried item is customizable and the target is an item cell
								// (type -1). For any other combination, the target's own type
								// picks the icon.
								if (Menu.items[selected].isCustomizable() && target.getType() == -1) {
									int other = Rules.indexOf(target);
									if (Menu.items[other].isBroken() && !Menu.items[other].isHidden()) {
										setForcedIcon(3);
										break;
									}
									if (Menu.items[other].getKind() != Menu.items[selected].getKind() && !Menu.items[other].isHidden()) {
										setForcedIcon(2);
									}
								} else {
									setForcedIcon(Menu.iconForType(target.getType()));
								}
							}
							break;
						}
					}
				}
				GameCanvas.repaintDirty();
				// touchHeld is set only by input and reset once it is read here. So it is true only
				// if input came since the last frame, which means holdTime counts continuous input.
				if (!touchHeld) {
					idleTime += elapsed;
					holdTime = 0L;
					dragSpeed = 0;
				} else if ((holdTime += elapsed) >= 3000L && holdTime <= 4500L) {
					// Drag acceleration ramps linearly from 0 at 3000 ms of continuous holding to
					// 20 at 4500 ms. For example, holdTime 3750 gives 750*2000/100/1500 = 10. The
					// cap of 20 in the next branch matches the value the ramp reaches at 4500 ms.
					dragSpeed = (int) ((holdTime - 3000L) * 10L * 200L) / 100 / 1500;
				} else if (holdTime > 4500L) {
					dragSpeed = 20;
				} else {
					dragSpeed = 0;
				}
				touchHeld = false;
				// With no popup, the editor only animates the cursor and restarts the 500 ms arrow
				// sway that paintNameEditor draws from animTime.
				if (!Popup.visible) {
					if (mode == 2) {
						cursor.update(elapsed);
						if ((animTime += elapsed) > 500L) {
							animTime = 0L;
						}
						return;
					}
					int action = selected != -1 ? Menu.items[selected].action : -1;
					// The && binds tighter than ||, so action 1 always qualifies and action 2 only
					// outside a sub-screen. Actions 0 and 3 also qualify, and the whole test needs
					// progress 50, map mode, no cutscene and a selection.
					highlightOn = Progress.isCompleted(50) && mode == 0 && !Progress.cutscene && selected != -1 && action != -1 && (action == 0 || action == 3 || (action == 1 || action == 2 && !Menu.isSubScreen()));
					if (highlightOn) {
						if (selected != -1) {
							Progress.complete(23);
						}
						// Action 2 is turned off again when Menu reports two or fewer active
						// entries.
						if (Menu.items[selected].action == 2 && Menu.activeCount() <= 2) {
							highlightOn = false;
						}
					}
					if (mode != 0) {
						return;
					}
					// Tool 1 keeps the cursor on the item and drops the selection if the item is
					// removed or hidden (unless Progress allows hidden ones). Tool 2 destroys a
					// removed carried item and otherwise forces its carry animation frame 9. Tool
					// 3 returns to 1 when the drop animation ends.
					switch (tool) {
						case 1:
							centerOnItem(selected);
							if (Menu.items[selected].removed || Menu.items[selected].isHidden() && !Progress.allowsHidden()) {
								setTool((short) 0);
								selected = -1;
							}
							break;
						case 2:
							if (Menu.items[selected].removed || Menu.items[selected].isHidden() && !Progress.allowsHidden()) {
								// The index is copied first because deselect sets selected to -1.
								int removedIndex = selected;
								deselect();
								Menu.items[removedIndex].setStatus(95);
								Slots.clear(removedIndex);
								Menu.items[removedIndex].destroy();
							} else if (Menu.items[selected].cell.sprite.getFrameIndex() != 9) {
								Menu.items[selected].resetState();
								Menu.items[selected].setAnimation(9, true);
								Menu.items[selected].setFlag(9993, false);
								Menu.items[selected].setFlag(9992, true);
							}
							break;
						case 3:
							centerOnItem(selected);
							if (!cursor.isPlaying()) {
								setTool((short) 1);
							}
							break;
					}
					cursor.update(elapsed);
					// The condition is true when there is a selection or a hint. The top bar then
					// slides in at 48 / 2 / 250 px per ms, which is 24 px in 250 ms. For example,
					// a 40 ms frame adds 1920 / 2 / 250 = 3 px.
					if (selected != -1 || selected == -1 && hintId != -1) {
						if (panelOffset < 24) {
							panelOffset = (int) (panelOffset + elapsed * 48L / 2L / 250L);
						}
						if (panelOffset > 24) {
							panelOffset = 24;
						}
					} else if (panelOffset != 0) {
						panelOffset = 0;
						SpriteRenderer.invalidateAll();
					}
					updatePointers(elapsed);
				}
			}
		}
	}

	public static void handlePointer(int dx, int dy, int key) {
		// At steps 3 and 13 all input is ignored.
		if (Progress.step != 3 && Progress.step != 13) {
			if (Progress.cutscene) {
				return;
			}
			if (fadeActive) {
				return;
			}
			// During the event countdown only key 5 is handled. It opens the overview exactly as
			// key 5 does in handleTouch and ends the event.
			if (eventCountdown != -1L) {
				if (key == 5) {
					if (!Menu.isUnlocked(0)) {
						return;
					}
					if (selected == -1) {
						setHint(256);
					}
					panelOffset = 24;
					mode = 1;
					GameCanvas.setSoftKeyLabels(25, 26);
					stopEvent();
					GameCanvas.onAction();
					GameCanvas.setCommandSet(2);
				}
				return;
			} else {
				// Only movement counts as activity for idleTime and the held-input ramp, and not
				// while input is locked.
				if (!inputLocked && (dx != 0 || dy != 0)) {
					idleTime = 0L;
					touchHeld = true;
				}
				if (Popup.visible) {
					Popup.handleKey(dx, dy, key);
					// When the popup closes during canvas phase 3, the whole scene is redrawn.
					if (!Popup.visible && GameCanvas.phase == 3) {
						SpriteRenderer.invalidateAll();
						GameCanvas.onAction();
					}
					return;
				} else if (Menu.isSubScreen()) {
					GameScreen.handleEvent(dx, dy, key);
				} else if (!inputLocked) {
					switch (mode) {
						case 0:
							handleTouch(dx, dy, key);
							break;
						case 1: {
							int vertical = dy;
							int horizontal = dx;
							// In the overview, only purely horizontal input cycles the selection.
							// Keys 4 and 5 return to the map, and key 8 opens the editor, first
							// dropping a carried item at the cursor.
							if (vertical == 0) {
								moveSelection(horizontal);
								if (key != 5 && key != 4) {
									if (horizontal != 0 || key == 5 || key == 4 || key == 8) {
										GameCanvas.onAction();
									}
									if (key == 8) {
										if (tool == 2) {
											setTool((short) 3);
											syncEntityPos(selected);
											Menu.items[selected].resetState();
										}
										enterEditMode();
									}
									break;
								}
								// On return to the map, a selected item that is not being carried
								// becomes tool 1 and the camera jumps to it at once.
								mode = 0;
								GameCanvas.setSoftKeyLabels(13, 26);
								if (selected != -1 && tool != 2) {
									setTool((short) 1);
									scrollToEntity(Menu.items[selected].cell, 0L);
									timer = 0L;
								}
								SpriteRenderer.invalidateAll();
								GameCanvas.onAction();
								GameCanvas.setCommandSet(0);
							}
							break;
						}
						case 2: {
							int vertical = dy;
							int horizontal = dx;
							// Key 8 leaves the editor: the preview copy is hidden, the item stays
							// selected as tool 1, and the renderer view is reset.
							if (key == 8) {
								Menu.editCopy.cell.setHidden(true);
								setTool((short) 1);
								editing = false;
								timer = 0L;
								SpriteRenderer.resetView();
								mode = 0;
								GameCanvas.setSoftKeyLabels(13, 26);
								GameCanvas.onAction();
								GameCanvas.setCommandSet(0);
							}
							// Keys 4 and 5 toggle between moving through rows and editing the
							// current row. Leaving edit mode from row 2 or 3 moves the cursor back
							// to row 1.
							if (key == 4 || key == 5) {
								editing = !editing;
								cursorPos = 0;
								if (!editing && (menuIndex == 3 || menuIndex == 2)) {
									menuIndex = 1;
								}
							}
							// When not editing, rows 2 and 3 are always skipped, and row 1 is
							// skipped too if the item is not customizable, with the result clamped
							// to 0..4. For example, from row 0 going down, a customizable item
							// lands on 1 and any other item on 4.
							if (vertical != 0 && !editing && horizontal == 0) {
								menuIndex += vertical;
								if (!isSelectedActive()) {
									while (menuIndex == 1 || menuIndex == 3 || menuIndex == 2) {
										menuIndex += vertical;
									}
								} else {
									while (menuIndex == 3 || menuIndex == 2) {
										menuIndex += vertical;
									}
								}
								if (menuIndex > 4) {
									menuIndex = 4;
								}
								if (menuIndex < 0) {
									menuIndex = 0;
								}
							}
							// While editing, rows 1 to 3 move among themselves and are clamped to
							// that range. Rows 0 and 4 do not react to vertical input.
							if (vertical != 0 && editing && menuIndex != 4 && menuIndex != 0 && horizontal == 0) {
								if ((menuIndex += vertical) > 3) {
									menuIndex = 3;
								}
								if (menuIndex < 1) {
									menuIndex = 1;
								}
							}
							// Horizontal input changes the current row: row 0 switches to another
							// item and rebuilds the preview, and rows 1 to 3 step a look value
							// through adjustStat with the given stat code, maximum and minimum. On
							// row 4, vertical input changes letters too.
							if (editing && (vertical == 0 || menuIndex == 4)) {
								int kind = Menu.items[selected].getKind();
								if (menuIndex == 0) {
									moveSelection(horizontal);
									buildNameEditor();
								} else if (menuIndex == 1) {
									if (!Menu.items[selected].isCustomizable()) {
										adjustStat(horizontal, 5, 3, 0);
									} else if (kind == 1) {
										adjustStat(horizontal, 1, 8, 4);
									} else {
										adjustStat(horizontal, 1, 3, 0);
									}
								} else if (menuIndex == 1) {
									if (kind == 1) {
										adjustStat(horizontal, 1, 8, 4);
									} else {
										adjustStat(horizontal, 1, 3, 0);
									}
								} else if (menuIndex == 2) {
									if (kind == 1) {
										adjustStat(horizontal, 8, 3, 2);
									} else {
										adjustStat(horizontal, 8, 1, 0);
									}
								} else if (menuIndex == 3) {
									adjustStat(horizontal, 13, 1, 0);
								} else if (menuIndex == 4) {
									if (horizontal == 0 || vertical == 0) {
										if (horizontal != 0) {
											// Horizontal input moves the letter caret, which stays
											// between 0 and the last of the five letters.
											if (horizontal > 0 && cursorPos < nameChars.length - 1) {
												cursorPos++;
											} else if (horizontal < 0 && cursorPos > 0) {
												cursorPos--;
											}
										} else {
											// Letter 0 cycles A..Z and the others cycle a..z, with
											// a space between the ends. Going up moves forward:
											// for example, 'z' becomes ' ' and ' ' becomes 'a',
											// but at position 0 'Z' wraps straight to 'A'. Going
											// down mirrors this.
											int first = 97;
											int last = 122;
											if (cursorPos == 0) {
												first = 65;
												last = 90;
											}
											if (vertical != 0) {
												if (vertical < 0) {
													if ((cursorPos == 0 && nameChars[cursorPos] == last) || nameChars[cursorPos] == ' ') {
														nameChars[cursorPos] = (char) first;
													} else if (nameChars[cursorPos] >= last) {
														nameChars[cursorPos] = ' ';
													} else {
														nameChars[cursorPos] = (char) (nameChars[cursorPos] + 1);
													}
												} else if ((cursorPos == 0 && nameChars[cursorPos] == first) || nameChars[cursorPos] == ' ') {
													nameChars[cursorPos] = (char) last;
												} else if (nameChars[cursorPos] <= first) {
													nameChars[cursorPos] = ' ';
												} else {
													nameChars[cursorPos] = (char) (nameChars[cursorPos] - 1);
												}
												// The name is written to both the preview copy and
												// the real item, so the change takes effect at once.
												Menu.editCopy.setName(String.valueOf(nameChars));
												Menu.items[selected].setName(String.valueOf(nameChars));
											}
										}
									}
								}
							}
							// onAction fires for any input in the editor except a frame with no
							// movement and key 0.
							if (horizontal == 0 && vertical == 0 && key == 0)
								break;
							GameCanvas.onAction();
							break;
						}
					}
				}
				// Key 6 toggles sound in every mode, but not while a popup takes the input.
				if (key == 6) {
					GameCanvas.toggleSound();
				}
				return;
			}
		}
	}

	/**
	 * Rows 1 to 3 of the editor are usable only when the selected item is customizable.
	 */
	private static boolean isSelectedActive() {
		if (!Menu.items[selected].isCustomizable()) {
			return false;
		}
		return true;
	}

	/**
	 * A carried item is first moved to the map point under the cursor, then the selection is
	 * cleared. The caller must ensure selected is not -1.
	 */
	public static void deselect() {
		if (tool == 2) {
			syncEntityPos(selected);
		}
		setTool((short) 0);
		Menu.items[selected].resetState();
		selected = -1;
		highlightOn = false;
	}

	private static void handleTouch(int dx, int dy, int key) {
		moved:
		{
			if (dx != 0 || dy != 0) {
				// Each step moves 10 px plus the held-input bonus. For example, dx 1 with
				// dragSpeed 10 moves 20 px.
				int stepY = cursorY + dy * 10;
				int stepX = cursorX + dx * 10;
				int newY = stepY + dy * dragSpeed;
				int newX = stepX + dx * dragSpeed;
				// At step 2 the cursor may only enter cells inside the Progress bounds. A move
				// that would leave them is dropped entirely.
				if (Progress.step == 2) {
					int column = Screen.xToCell(newX);
					int row;
					if ((row = Screen.yToCell(newY)) >= Progress.minRow && row <= Progress.maxRow && column >= Progress.minColumn && column <= Progress.maxColumn) {
						moveCursor(newX, newY);
					}
				} else {
					moveCursor(newX, newY);
				}
				// Moving about 20 px away from a selected item releases it. The cursor jumps just
				// past the item's box on the side of the stronger movement: right of its 57 px
				// width, left of it, below its 51 px height, or above it.
				if (tool == 1) {
					dragDx += dx * 10;
					dragDy += dy * 10;
					if (Screen.abs(dragDx) >= 20 || Screen.abs(dragDy) >= 20) {
						int targetX = cursorX;
						int targetY = cursorY;
						short itemX = Menu.items[selected].cell.screenX;
						int itemY = Menu.items[selected].cell.screenY;
						itemY += 17;
						int horizontal = Screen.abs(dragDx) - Screen.abs(dragDy) > 0 ? 1 : 0;
						if (dragDx > 0 && horizontal != 0) {
							targetX = itemX + 57 + cursorWidth / 2 + 1;
							targetY = itemY + 25;
						} else if (dragDx < 0 && horizontal != 0) {
							targetX = itemX - cursorWidth / 2 - 1;
							targetY = itemY + 25;
						} else if (dragDy > 0) {
							targetX = itemX + 28;
							targetY = itemY + 51 + cursorHeight / 2 + 1;
						} else if (dragDy < 0) {
							targetX = itemX + 28;
							targetY = itemY - cursorHeight / 2 - 1;
						}
						// At step 2, a jump target outside the bounds undoes this step's
						// accumulation, and the item stays selected.
						if (Progress.step == 2) {
							int column = Screen.xToCell(targetX);
							int row;
							if ((row = Screen.yToCell(targetY)) < Progress.minRow || row > Progress.maxRow || column < Progress.minColumn || column > Progress.maxColumn) {
								dragDx -= dx * 10;
								dragDy -= dy * 10;
								break moved;
							}
						}
						setTool((short) 0);
						moveCursor(targetX, targetY);
						selected = -1;
						timer = 0L;
						setHint(-1);
						SpriteRenderer.refresh();
					}
				}
			}
		}
		if (key == 7) {
			if (Progress.isTutorial()) {
				return;
			}
			GameCanvas.openMenu();
		}
		// Key 4 picks up the selected item (tool 1 to 2) or drops the carried one (tool 2 to 3).
		if (key == 4) {
			if (tool == 1) {
				int warned = 0;
				// A carrying item spawns an effect, completes progress 53 and shows tip 25 on
				// pick-up. warned then chooses the timed flag set below instead of the plain one.
				if (Menu.items[selected].carried != 0) {
					Menu.spawnEffect(-17 - Menu.items[selected].carried, Menu.items[selected].cell.cellX, Menu.items[selected].cell.cellY + 1, Menu.items[selected].cell.offsetX, Menu.items[selected].cell.offsetY - 2, false);
					Progress.complete(53);
					warned = 1;
					Menu.showTip(25, false);
				}
				short type;
				// Also warned: object type 14, types 689 to 737 inclusive, or an item linked to
				// one of object type 804. All of this applies only when the item has an object.
				if (Menu.items[selected].objectIndex != -1 && ((type = GameCanvas.objectTypes[Menu.items[selected].objectIndex]) == 14 || type >= 689 && type <= 737 || Menu.items[selected].linkedIndex != -1 && GameCanvas.objectTypes[Menu.items[Menu.items[selected].linkedIndex].objectIndex] == 804)) {
					Menu.showTip(25, false);
					warned = 1;
				}
				setTool((short) 2);
				if (Menu.hasTile(Menu.items[selected].cell.cellX, Menu.items[selected].cell.cellY + 1, 1)) {
					Menu.spawnEffect(-4, Menu.items[selected].cell.cellX, Menu.items[selected].cell.cellY + 1, Menu.items[selected].cell.offsetX, Menu.items[selected].cell.offsetY - 2, false);
				}
				SpriteRenderer.invalidate(Menu.items[selected].cell.screenX, Menu.items[selected].cell.screenY, Menu.items[selected].cell.width, Menu.items[selected].cell.height);
				Menu.items[selected].resetState();
				Menu.items[selected].setTimer(-1);
				Menu.items[selected].setAnimation(9, true);
				Menu.items[selected].moving = false;
				if (warned == 1) {
					Menu.items[selected].setTimer(9994);
					Menu.items[selected].setFlag(9993, true);
				} else {
					Menu.items[selected].setFlag(9993, false);
					Menu.items[selected].setFlag(9992, true);
				}
				// While carried, the item's cell is parked off the map and paint draws it at the
				// cursor instead.
				Menu.items[selected].cell.setCell(-10, -10);
				setHint(-1);
				SpriteRenderer.refresh();
				if (Progress.isTutorial()) {
					if (!Progress.isCompleted(7)) {
						Progress.complete(7);
					} else if (Progress.isCompleted(2) && !Progress.isCompleted(24)) {
						Progress.complete(24);
					}
				}
			} else if (tool == 2) {
				SpriteRenderer.refresh();
				setTool((short) 3);
				syncEntityPos(selected);
				Menu.items[selected].resetState();
				// In stage 0, dropping item 0 over tile kind 1 only advances progress and shows
				// tip 27. The target search and assignment are skipped.
				if (Progress.stage() == 0 && selected == 0 && Menu.hasTile(Menu.items[selected].cell.cellX, Menu.items[selected].cell.cellY + 1, 1)) {
					Progress.advance();
					Menu.showTip(27, false);
					return;
				}
				// The drop target is looked up before the item moves to a free cell, so it
				// reflects what was under the cursor.
				Cell target = findEntityAt(Menu.items[selected].cell, false);
				refreshSelected();
				Menu.items[selected].cell.setOffset(Menu.items[selected].cell.offsetX, 15);
				Menu.items[selected].resetState();
				Rules.assign(selected, target);
				// The landing effect is -4 over tile kind 1 and -2 elsewhere.
				int effect = -2;
				if (Menu.hasTile(Menu.items[selected].cell.cellX, Menu.items[selected].cell.cellY + 1, 1)) {
					effect = -4;
				}
				Menu.spawnEffect(effect, Menu.items[selected].cell.cellX, Menu.items[selected].cell.cellY + 1, Menu.items[selected].cell.offsetX, Menu.items[selected].cell.offsetY - 2, false);
			}
		}
		if (key == 8) {
			if (Progress.isTutorial()) {
				return;
			}
			if (tool == 2) {
				setTool((short) 3);
				syncEntityPos(selected);
				Menu.items[selected].resetState();
				refreshSelected();
			}
			enterEditMode();
		}
		if (key == 5) {
			if (!Menu.isUnlocked(0)) {
				return;
			}
			if (Progress.isTutorial()) {
				return;
			}
			if (selected == -1) {
				setHint(256);
			}
			panelOffset = 24;
			mode = 1;
			GameCanvas.setSoftKeyLabels(25, 26);
			stopEvent();
			GameCanvas.onAction();
			GameCanvas.setCommandSet(2);
		}
		// Key 9 enters the highlighted item's action stage, remembering its object, clearing its
		// target and opening the stage popup.
		if (highlightOn && key == 9 && selected != -1 && Menu.items[selected].action != -1) {
			GameScreen.enterStage(Menu.items[selected].action);
			heldItem = Menu.items[selected].objectIndex;
			Menu.items[selected].resetState();
			Menu.items[selected].target = -1;
			highlightOn = false;
			setHint(390);
			GameScreen.showPopup();
		}
		// Only keys 4, 5 and 8 count as an action for the canvas.
		if (key != 5 && key != 4 && key != 8) {
			return;
		}
		GameCanvas.onAction();
	}

	/**
	 * Opening the editor needs progress 12. With no selection, the first item from Menu.nextItem
	 * is used, and with no items nothing happens. The camera is focused on the item, and the
	 * preview copy is rebuilt before mode 2 begins.
	 */
	private static void enterEditMode() {
		if (!Progress.isCompleted(12)) {
			return;
		}
		if (selected == -1) {
			if (Menu.itemCount == 0) {
				return;
			}
			selected = Menu.nextItem(-1);
		}
		menuIndex = 0;
		editing = false;
		cursorPos = 0;
		centerOnItem(selected);
		SpriteRenderer.focusCell(Menu.items[selected].cell.cellX, Menu.items[selected].cell.cellY);
		buildNameEditor();
		panelOffset = 24;
		mode = 2;
		setHint(120);
		GameCanvas.setSoftKeyLabels(27, 26);
	}

	private static void refreshSelected() {
		placeOnFreeCell(Menu.items[selected]);
	}

	/**
	 * The free-cell test uses row cellY + 1. When it is blocked and the cell lies left of column 0
	 * at row 0 or above, the token moves to 0,0 with status 652. Otherwise the probe walks upward.
	 * For example, blocked at column 5 row 8, it tries 5,7 then 6,7 then 4,7 then 5,6.
	 */
	public static void placeOnFreeCell(Token token) {
		byte column = token.cell.cellX;
		int row = token.cell.cellY + 1;
		if (!isFreeCell(column, row)) {
			if (column < 0 && row <= 0) {
				token.cell.setCell(0, 0);
				token.setStatus(652);
				return;
			}
			// Free cells are probed at growing distance, straight up first, then up-right, then
			// up-left, as far as row 0. With none free the token stays where it is.
			int distance = 1;
			while (row - distance >= 0) {
				if (isFreeCell(column, row - distance)) {
					token.cell.setCell(column, row - distance);
					return;
				}
				if (isFreeCell(column + distance, row - distance)) {
					token.cell.setCell(column + distance, row - distance);
					return;
				}
				if (isFreeCell(column - distance, row - distance)) {
					token.cell.setCell(column - distance, row - distance);
					return;
				}
				distance++;
			}
		}
	}

	/**
	 * A cell is free only when it is inside the map and has no tile of kind 2.
	 */
	private static boolean isFreeCell(int column, int row) {
		if (column >= 0 && column < SpriteRenderer.mapWidth) {
			if (row >= 0 && row < SpriteRenderer.mapHeight) {
				if (!Menu.hasTile(column, row, 2)) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Any carried item is dropped at the cursor before the selection moves, so no item is left
	 * parked off the map.
	 */
	private static void moveSelection(int direction) {
		if (Menu.itemCount == 0) {
			return;
		}
		if (direction != 0) {
			if (tool == 2) {
				setTool((short) 3);
				syncEntityPos(selected);
				Menu.items[selected].resetState();
				refreshSelected();
			}
			if (direction > 0) {
				selected = Menu.nextItem(selected);
			} else {
				selected = Menu.previousItem(selected);
			}
			updateHint();
		}
	}

	/**
	 * Reads the stat, steps it by one, and wraps past max to min and below min to max. On a wrap
	 * the next stat carries like an odometer: style to colour, pattern to tone, shape to flip. For
	 * example, style 3 with max 3 going up sets colour + 1 and style 0. Colour and tone set
	 * tinted; the rest clear it.
	 */
	private static void adjustStat(int delta, int stat, int max, int min) {
		if (delta != 0) {
			int value = 0;
			switch (stat) {
				case 1:
					value = Menu.items[selected].getStyle();
					break;
				case 5:
					value = Menu.items[selected].getColor();
					break;
				case 8:
					value = Menu.items[selected].getShape();
					break;
				case 10:
					value = Menu.items[selected].getPattern();
					break;
				case 13:
					value = Menu.items[selected].getTone();
					break;
				case 15:
					value = Menu.items[selected].isFlipped() ? 1 : 0;
					break;
			}
			if (delta > 0) {
				value++;
			} else {
				value--;
			}
			int overMax = value > max ? 1 : 0;
			int underMin = value < min ? 1 : 0;
			if (overMax != 0 || underMin != 0) {
				if (stat == 1) {
					adjustStat(delta, 5, 3, 0);
				} else if (stat == 10) {
					adjustStat(delta, 13, 1, 0);
				} else if (stat == 8 && max == 3) {
					adjustStat(delta, 15, 1, 0);
				} else if (stat == 8 && max == 1) {
					adjustStat(delta, 15, 1, 0);
				}
			}
			int newValue;
			if (delta > 0) {
				// The carry recursion has already run, so the stat's own wrapped value is written
				// after the stat it carried into.
				newValue = overMax != 0 ? min : value;
			} else {
				newValue = underMin != 0 ? max : value;
			}
			switch (stat) {
				case 1:
					Menu.editCopy.setStyle(newValue);
					Menu.items[selected].setStyle(newValue);
					Menu.editCopy.setTinted(false);
					Menu.items[selected].setTinted(false);
					break;
				case 5:
					Menu.editCopy.setColor(newValue);
					Menu.items[selected].setColor(newValue);
					Menu.editCopy.setTinted(true);
					Menu.items[selected].setTinted(true);
					break;
				case 8:
					Menu.editCopy.setShape(newValue);
					Menu.items[selected].setShape(newValue);
					Menu.editCopy.setTinted(false);
					Menu.items[selected].setTinted(false);
					break;
				case 10:
					Menu.editCopy.setPattern(newValue);
					Menu.items[selected].setPattern(newValue);
					Menu.editCopy.setTinted(false);
					Menu.items[selected].setTinted(false);
					break;
				case 13:
					Menu.editCopy.setTone(newValue);
					Menu.items[selected].setTone(newValue);
					Menu.editCopy.setTinted(true);
					Menu.items[selected].setTinted(true);
					break;
				case 15:
					boolean flipped = newValue != 0;
					Menu.editCopy.setFlipped(flipped);
					Menu.items[selected].setFlipped(flipped);
					Menu.editCopy.setTinted(false);
					Menu.items[selected].setTinted(false);
					break;
			}
			Menu.editCopy.cell.reset();
		}
	}

	/**
	 * Copies the selected item's name (space-padded to five letters) and all its looks into
	 * Menu.editCopy for the preview. This expects the name to be at least nameCodes.length
	 * characters long, and nameCodes.length to be at most 5.
	 */
	public static void buildNameEditor() {
		nameChars = new char[5];
		int i;
		for (i = 0; i < 5; i++) {
			nameChars[i] = ' ';
		}
		for (i = 0; i < Menu.items[selected].nameCodes.length; i++) {
			nameChars[i] = Menu.items[selected].getName().charAt(i);
		}
		Menu.editCopy.setName(Menu.items[selected].getName());
		Menu.editCopy.experience = Menu.items[selected].experience;
		Menu.editCopy.cell.setHidden(false);
		Menu.editCopy.setPattern(Menu.items[selected].getPattern());
		Menu.editCopy.setTone(Menu.items[selected].getTone());
		Menu.editCopy.setKind(Menu.items[selected].getKind());
		Menu.editCopy.setName(Menu.items[selected].getName());
		// The parts are zeroed first and then set to the item's values.
		Menu.editCopy.setPart(0, (short) 0);
		Menu.editCopy.setPart(1, (short) 0);
		Menu.editCopy.setPart(2, (short) 0);
		Menu.editCopy.setPart(3, (short) 0);
		Menu.editCopy.setPart(0, Menu.items[selected].parts[0]);
		Menu.editCopy.setPart(1, Menu.items[selected].parts[1]);
		Menu.editCopy.setPart(2, Menu.items[selected].parts[2]);
		Menu.editCopy.setPart(3, Menu.items[selected].parts[3]);
		Menu.editCopy.setShape(Menu.items[selected].getShape());
		Menu.editCopy.setStyle(Menu.items[selected].getStyle());
		Menu.editCopy.setColor(Menu.items[selected].getColor());
		Menu.editCopy.setFlipped(Menu.items[selected].isFlipped());
		Menu.editCopy.setStatus(Menu.items[selected].getStatus());
		Menu.editCopy.setBroken(Menu.items[selected].isBroken());
		Menu.editCopy.setTinted(true);
		Menu.editCopy.setAnimation(4, true);
		// Layout is computed once. The rows share the panel height left after the icon, the
		// preview and a text line. listX is the nearer of btnW left of centre and the left edge of
		// the spaced five-letter name.
		if (rowGap == -1) {
			int used = 57 + GameCanvas.images[0].getHeight() + SpriteRenderer.fontHeight;
			rowGap = (panelTop - used) / 4;
			btnW = 28;
			btnH = 43;
			i = Screen.getWidth() / 2 - SpriteRenderer.measure(SpriteRenderer.encode("W W W W W")) / 2;
			if (i < (listX = Screen.getWidth() / 2 - btnW)) {
				listX = i;
			}
		}
		cursor.setFrame(4);
		cursor.start();
	}

	/**
	 * Some types return fixed ids. An attraction level below 0 means no hint, and level 0 means
	 * hint 236. Otherwise the cell's own table is read at 1 + variant, falling back to
	 * Screen.defaultHints when that entry is -1. An exception returns whatever hint was set so
	 * far.
	 */
	private static int pickHintId(Cell cell) {
		short hint = -1;
		if (cell == null) {
			return -1;
		}
		try {
			if (cell.hints == null) {
				return -1;
			}
			switch (cell.getType()) {
				case -14:
					return 236;
				case 2:
					if (Menu.attractionLevel(0) < 0) {
						return -1;
					}
					if (Menu.attractionLevel(0) == 0) {
						return 236;
					}
					break;
				case 18:
					if (Menu.attractionLevel(5) < 0) {
						return -1;
					}
					if (Menu.attractionLevel(5) == 0) {
						return 236;
					}
					break;
				case 22:
					if (Menu.attractionLevel(1) < 0) {
						return -1;
					}
					if (Menu.attractionLevel(1) == 0) {
						return 236;
					}
					break;
				case 23:
					if (Menu.attractionLevel(2) < 0) {
						return -1;
					}
					if (Menu.attractionLevel(2) == 0) {
						return 236;
					}
					break;
				case 24:
					if (Menu.attractionLevel(3) < 0) {
						return -1;
					}
					if (Menu.attractionLevel(3) == 0) {
						return 236;
					}
					break;
				case 25:
					if (Menu.attractionLevel(4) < 0) {
						return -1;
					}
					if (Menu.attractionLevel(4) == 0) {
						return 236;
					}
					break;
				case 26:
					if (Menu.isUnlocked(20)) {
						return 14;
					}
					break;
				case 31:
					if (Rules.isDone(668)) {
						if (Menu.rating() > 6000) {
							return 244;
						} else if (Menu.rating() < 4500) {
							return 245;
						} else {
							return 243;
						}
					}
					break;
			}
			short[] defaults;
			if (cell.hints.length > 1 && (hint = cell.hints[1 + pickHintVariant(cell)]) == -1 && (defaults = Screen.defaultHints(cell.getType())) != null) {
				hint = defaults[1 + pickHintVariant(cell)];
			}
		} catch (Exception ignored) {
		}
		return hint;
	}

	/**
	 * Gives a variant from 0 to 2 for the hint table by type, from rule completion and unlock
	 * state. For unlisted types it is 0.
	 */
	private static int pickHintVariant(Cell cell) {
		int variant = 0;
		switch (cell.getType()) {
			case 2:
				if (Rules.isDone(167)) {
					variant = 1;
				}
				break;
			case 3:
				if (!Rules.isDone(30)) {
					variant = 1;
				}
				break;
			case 6:
				if (!Menu.hasFlag(4)) {
					variant = 2;
				} else if (Menu.countOf(2) == 0) {
					variant = 1;
				}
				break;
			case 17:
				if (!Menu.isUnlocked(20)) {
					variant = 2;
				} else if (Menu.itemCount < 20) {
					variant = 1;
				}
				break;
			case 18:
				if (Rules.isDone(380)) {
					variant = 1;
				}
				break;
			case 21:
				if (Menu.isUnlocked(13)) {
					if (Menu.countOf(3) == 0) {
						variant = 1;
					}
				} else {
					variant = 2;
				}
				break;
			case 22:
				if (Rules.isDone(209)) {
					variant = 1;
				}
				break;
			case 23:
				if (Rules.isDone(251)) {
					variant = 1;
				}
				break;
			case 24:
				if (Rules.isDone(294)) {
					variant = 1;
				}
				break;
			case 25:
				if (Rules.isDone(337)) {
					variant = 1;
				}
				break;
			case 28:
				if (Rules.isDone(79)) {
					variant = 0;
				} else if (Rules.isDone(43)) {
					variant = 1;
				} else if (Rules.isDone(160)) {
					variant = 2;
				}
				break;
			case 31:
				if (Rules.isDone(460)) {
					variant = 1;
				} else if (Rules.isDone(668)) {
					variant = 0;
				} else {
					variant = 2;
				}
				break;
			case 36:
			case 37:
				if (Rules.isDone(443)) {
					variant = 1;
				} else {
					variant = 2;
				}
				break;
		}
		return variant;
	}

	/**
	 * The cursor moves to the item's centre. While tool 1 outside step 1, the camera follows too:
	 * a nonzero timer is replaced by the time left on a running scroll, so the new scroll ends
	 * when that one would.
	 */
	public static void centerOnItem(int index) {
		moveCursor(Screen.cellCenterX(Menu.items[index].cell), Screen.cellCenterY(Menu.items[index].cell));
		if (Progress.step != 1 && tool == 1) {
			int remaining;
			if ((remaining = (int) SpriteRenderer.scrollRemaining()) >= 0 && timer != 0L) {
				timer = remaining;
			}
			scrollToEntity(Menu.items[index].cell, timer);
		}
	}

	/**
	 * Map rows count from the bottom in 32 px cells. The shift binds looser than the subtraction,
	 * so y = (mapHeight - cellY - 2) * 32. For example, mapHeight 20 and cellY 3 give 480.
	 */
	public static void scrollToEntity(Cell cell, long time) {
		int x = cell.cellX << 5;
		int y = SpriteRenderer.mapHeight - cell.cellY - 1 - 1 << 5;
		scrollTo(x + cell.offsetX, y - cell.offsetY, time);
	}

	/**
	 * Clamps the centre point so the view stays inside the map, then passes the renderer the
	 * negated top-left corner. For example, a 240 px view asked to centre on x 100 centres on 120,
	 * giving scroll x 0.
	 */
	private static void scrollTo(int x, int y, long time) {
		if (x < viewWidth / 2) {
			x = viewWidth / 2;
		}
		if (x > Menu.mapPixelWidth - viewWidth / 2) {
			x = Menu.mapPixelWidth - viewWidth / 2;
		}
		if (y < viewHeight / 2) {
			y = viewHeight / 2;
		}
		if (y > Menu.mapPixelHeight - viewHeight / 2) {
			y = Menu.mapPixelHeight - viewHeight / 2;
		}
		SpriteRenderer.scrollTo(-x + viewWidth / 2, -y + viewHeight / 2, time);
	}

	/**
	 * Centres on the middle of a 32 px cell, counting rows from the bottom of the map.
	 */
	public static void scrollToCell(int column, int row, long time) {
		scrollTo((column << 5) + 16, 32 * (SpriteRenderer.mapHeight - row - 1) + 16, time);
	}

	/**
	 * Map x at the view's centre, from the renderer's negative scroll offset.
	 */
	private static int viewOffsetX() {
		return -SpriteRenderer.scrollX + viewWidth / 2;
	}

	private static int viewOffsetY() {
		return -SpriteRenderer.scrollY + viewHeight / 2;
	}

	/**
	 * Moves the item's cell to the map point under the cursor.
	 */
	private static void syncEntityPos(int index) {
		Screen.moveCell(Menu.items[index].cell, viewOffsetX() + cursorX - viewWidth / 2, viewOffsetY() + cursorY - viewHeight / 2);
	}

	/**
	 * Search order: an item cell under the cursor that is hidden (or any item when anyItem is set)
	 * is returned at once; then other map cells, skipping attractions whose level is -1; then
	 * Menu.cellAt; finally the first visible item found. ignore excludes one cell, such as the
	 * carried item.
	 */
	public static Cell findEntityAt(Cell ignore, boolean anyItem) {
		int left = cursorX - cursorWidth / 2;
		int top = cursorY - cursorHeight / 2;
		int width = cursorWidth;
		int height = cursorHeight;
		Cell fallback = null;
		for (int i = 0; i < 20; i++) {
			if (Menu.items[i] != null && Menu.items[i].cell != null) {
				Cell itemCell = Menu.items[i].cell;
				if (ignore != itemCell && itemCell.intersects(left, top, width, height) == 1) {
					if (Menu.items[i].isHidden() || anyItem) {
						return itemCell;
					}
					if (fallback == null) {
						fallback = itemCell;
					}
				}
			}
		}
		int length = Menu.cells.length;
		for (int i = 0; i < length; i++) {
			Cell cell;
			if ((cell = Menu.cells[i]) != null && cell.intersects(left, top, width, height) == 1) {
				switch (cell.getType()) {
					case 2:
						if (Menu.attractionLevel(0) == -1) {
							continue;
						}
						break;
					case 18:
						if (Menu.attractionLevel(5) == -1) {
							continue;
						}
						break;
					case 22:
						if (Menu.attractionLevel(1) == -1) {
							continue;
						}
						break;
					case 23:
						if (Menu.attractionLevel(2) == -1) {
							continue;
						}
						break;
					case 24:
						if (Menu.attractionLevel(3) == -1) {
							continue;
						}
						break;
					case 25:
						if (Menu.attractionLevel(4) == -1) {
							continue;
						}
						break;
				}
				return cell;
			}
		}
		Cell cell;
		if ((cell = Menu.cellAt(left, top, width, height)) != null) {
			return cell;
		}
		return fallback;
	}

	/**
	 * Cursor frames 0 to 3 match the tool numbers. Tool 2 leaves timer unchanged.
	 */
	public static void setTool(short newTool) {
		switch (newTool) {
			case 0:
				cursor.setFrame(0);
				cursor.stop();
				timer = 0L;
				break;
			case 1:
				cursor.setFrame(1);
				cursor.start();
				timer = 1000L;
				break;
			case 2:
				cursor.setFrame(2);
				cursor.stop();
				cursor.setRepeat(false);
				break;
			case 3:
				cursor.setFrame(3);
				cursor.playOnce();
				timer = 1000L;
				break;
		}
		tool = newTool;
	}

	/**
	 * Like scrollTo but with inclusive bounds and no animation time.
	 */
	private static void clampScroll(int x, int y) {
		if (x <= viewWidth / 2) {
			x = viewWidth / 2;
		}
		if (x >= Menu.mapPixelWidth - viewWidth / 2) {
			x = Menu.mapPixelWidth - viewWidth / 2;
		}
		if (y <= viewHeight / 2) {
			y = viewHeight / 2;
		}
		if (y >= Menu.mapPixelHeight - viewHeight / 2) {
			y = Menu.mapPixelHeight - viewHeight / 2;
		}
		scrollTo(x, y, 0L);
	}

	/**
	 * Either scrolls the view and leaves the cursor on screen where it was, or moves the cursor
	 * clamped inside the screen. Scrolling happens only when the move heads past an edge
	 * threshold, the view can still move that way, timer is at most 0, and the cursor has a
	 * previous position other than 0,0.
	 */
	public static void moveCursor(int x, int y) {
		if (cursorX == x && cursorY == y) {
			return;
		}
		if (!Progress.cameraLocked) {
			int targetY = y;
			int dx = x - cursorX;
			int dy = targetY - cursorY;
			int scroll;
			if ((dx != 0 || dy != 0) && (cursorX != 0 || cursorY != 0)) {
				// With a selection, upward moves test the threshold with the cursor sprite's top
				// bound instead of the target y.
				if (selected != -1 && targetY <= cursorY) {
					targetY = cursor.getBounds()[1];
				}
				int viewX = viewOffsetX() + dx;
				int viewY = viewOffsetY() + dy;
				int scrollX = 0;
				int scrollY = 0;
				if (dx != 0) {
					if (dx > 0 && x > (viewWidth + edgeX) / 2) {
						scrollX = 1;
					}
					if (dx < 0 && x < (viewWidth - edgeX) / 2) {
						scrollX = 1;
					}
					if (viewX < viewWidth / 2) {
						scrollX = 0;
					}
					if (viewX > Menu.mapPixelWidth - viewWidth / 2) {
						scrollX = 0;
					}
				}
				if (dy != 0) {
					if (dy < 0 && targetY < (viewHeight - edgeY) / 2) {
						scrollY = 1;
					}
					if (dy > 0 && targetY > (viewHeight + edgeY) / 2) {
						scrollY = 1;
					}
					if (viewY < viewHeight / 2) {
						scrollY = 0;
					}
					if (viewY > Menu.mapPixelHeight - viewHeight / 2) {
						scrollY = 0;
					}
				}
				if (timer <= 0L && (scrollX != 0 || scrollY != 0)) {
					scroll = 1;
				} else {
					scroll = 0;
				}
			} else {
				scroll = 0;
			}
			// After a scroll the cursor itself does not move, so the item under it changes by the
			// scroll distance.
			if (scroll != 0) {
				clampScroll(viewOffsetX() + dx, viewOffsetY() + dy);
				return;
			}
		}
		SpriteRenderer.invalidate(cursorX - cursorWidth / 2, cursorY - cursorHeight / 2, cursorWidth, cursorHeight);
		// With a selection, upward movement is refused once the sprite's top lies above half the
		// cursor height.
		if (selected != -1 && y < cursorY && cursor.getBounds()[1] < cursorHeight / 2) {
			y = cursorY;
		}
		cursorX = x;
		cursorY = y;
		if (cursorX < cursorWidth / 2) {
			cursorX = cursorWidth / 2;
		}
		if (cursorX > screenWidth - cursorWidth / 2) {
			cursorX = screenWidth - cursorWidth / 2;
		}
		if (cursorY < cursorHeight / 2) {
			cursorY = cursorHeight / 2;
		}
		if (cursorY > screenHeight - cursorHeight / 2) {
			cursorY = screenHeight - cursorHeight / 2;
		}
		SpriteRenderer.invalidate(cursorX - cursorWidth / 2, cursorY - cursorHeight / 2, cursorWidth, cursorHeight);
	}

	public static void paint(Graphics graphics) {
		// A popup of type 4 covers the scene, so only the popup is painted.
		if (!Popup.visible || Popup.getType() != 4) {
			graphics.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
			if (eventCountdown != -1L) {
				graphics.setColor(0);
				Screen.fillRect(graphics, 0, 0, Screen.getWidth(), Screen.getHeight());
				return;
			}
			dragPointerShown = false;
			if (!Menu.isSubScreen()) {
				paintShieldArea(graphics);
			}
			if (!Menu.isSubScreen()) {
				showArrows = true;
				arrows:
				{
					// The cursor shows only in map mode, without a popup or locked input, at step
					// 13 hidden, and during a cutscene only while carrying. A carried item is
					// drawn first so the cursor sits on top.
					if ((!Progress.cutscene || tool == 2) && Progress.step != 13 && ((mode == 0 && !Popup.visible) && !inputLocked)) {
						if (selected != -1 && tool == 2) {
							Menu.items[selected].cell.draw(graphics, cursorX, cursorY);
						}
						int lift = 0;
						// The cursor is drawn 20 px lower over tile kind 1 under a selected item.
						if (tool == 1) {
							lift = Menu.hasTile(Menu.items[selected].cell.cellX, Menu.items[selected].cell.cellY + 1, 1) ? 20 : 0;
						}
						cursor.paint(graphics, cursorX, cursorY + lift);
						// The tutorial shows a pointer on the carried item over type -11 or 3
						// targets (this also hides the arrows) and on a selected item until
						// progress 4.
						if (Progress.isTutorial()) {
							Cell target;
							if (tool == 2 && !Progress.isCompleted(5) && (target = findEntityAt(Menu.items[selected].cell, false)) != null) {
								if (target.getType() == -11) {
									showArrows = false;
									paintPointer(graphics, 5, cursorX, cursorY, 3);
								}
								if (target.getType() == 3) {
									showArrows = false;
									paintPointer(graphics, 5, cursorX, cursorY, 3);
								}
							}
							if (tool == 1 && !Progress.isCompleted(4)) {
								paintPointer(graphics, 5, cursorX, cursorY, 1);
							}
							if (horizontalArrow != null && verticalArrow != null) {
								horizontalArrow.setHidden(true);
								verticalArrow.setHidden(true);
								// Arrows point from the cursor to item 0 when nothing is carried,
								// or to Menu.targetCell while carrying. The other case breaks out
								// without arrows.
								if (Progress.arrowTarget != -1 && showArrows) {
									int goalX = 0;
									int goalY = 0;
									if (Progress.arrowTarget == 0) {
										if (tool == 2) {
											break arrows;
										}
										goalX = Screen.cellToX(Menu.items[0].cell.cellX) + Menu.items[0].cell.offsetX;
										goalY = Screen.cellToY(Menu.items[0].cell.cellY) - Menu.items[0].cell.offsetY;
									} else if (Progress.arrowTarget == 1) {
										if (tool != 2) {
											break arrows;
										}
										Cell goal;
										if ((goal = Menu.targetCell()) != null) {
											goalX = Screen.cellToX(goal.cellX) + goal.offsetX;
											goalY = Screen.cellToY(goal.cellY) - goal.offsetY;
										}
									}
									short[] bounds;
									int centerY = (bounds = cursor.getBounds())[1] + bounds[3] / 2;
									graphics.setColor(255);
									int leftX = cursorX - cursorWidth;
									int leftY = centerY;
									int rightArrowX = cursorX + cursorWidth;
									int rightArrowY = centerY;
									int upX = cursorX;
									int upY = centerY - cursorWidth;
									int downX = cursorX;
									int downY = centerY + cursorWidth;
									// A dead zone of half the cursor width on each axis decides
									// which arrows show. For example, a goal up and to the left
									// draws left and up, and a goal within the zone horizontally
									// draws only up or down.
									if (cursorX > goalX + cursorWidth / 2) {
										if (goalY < cursorY - cursorWidth / 2) {
											paintLeftArrow(graphics, leftX, leftY);
											paintUpArrow(graphics, upX, upY);
										} else if (goalY > cursorY + cursorWidth / 2) {
											paintLeftArrow(graphics, leftX, leftY);
											paintDownArrow(graphics, downX, downY);
										} else {
											paintLeftArrow(graphics, leftX, leftY);
										}
									} else if (cursorX < goalX - cursorWidth / 2) {
										if (goalY < cursorY - cursorWidth / 2) {
											paintRightArrow(graphics, rightArrowX, rightArrowY);
											paintUpArrow(graphics, upX, upY);
										} else if (goalY > cursorY + cursorWidth / 2) {
											paintRightArrow(graphics, rightArrowX, rightArrowY);
											paintDownArrow(graphics, downX, downY);
										} else {
											paintRightArrow(graphics, rightArrowX, rightArrowY);
										}
									} else if (goalY < cursorY - cursorWidth / 2) {
										paintUpArrow(graphics, upX, upY);
									} else if (goalY > cursorY + cursorWidth / 2) {
										paintDownArrow(graphics, downX, downY);
									}
								}
							}
						}
					}
				}
				// Overview: map pixels scale into the panel. For example, mapPixelWidth 960 on a
				// 240 px panel puts px 480 at 120 px from the panel's left. The selected marker
				// grows by the pulse offset and shifts by half of it, so it stays centred.
				if (mode == 1) {
					int mapWidth = Screen.getWidth();
					int mapHeight = Screen.getHeight() - 48 - 24 + 6;
					int centerX = Screen.getWidth() / 2;
					int centerY = Screen.getHeight() - 48 - mapHeight / 2;
					GameCanvas.drawPanel(graphics, 0, 21, mapWidth, mapHeight);
					graphics.setColor(16777215);
					for (int i = 0; i < buttons.length; i++) {
						if (buttonEnabled[i]) {
							switch (i) {
								case 5:
								case 16:
								case 18:
								case 20:
								case 22:
								case 24:
								case 26:
								case 27:
									graphics.setColor(65280);
									break;
								default:
									graphics.setColor(16777215);
									break;
							}
							buttons[i].paint(graphics);
						}
					}
					for (int i = 0; i < 20; i++) {
						if (Menu.items[i] != null && Menu.items[i].isPlaced() && !Menu.items[i].isHidden()) {
							if (i == selected) {
								graphics.setColor(16711680);
							} else {
								graphics.setColor(16777011);
							}
							int px;
							int py;
							// A carried item's marker uses the map point under the cursor, because
							// its cell is parked off the map.
							if (i == selected && tool == 2) {
								graphics.setColor(16711680);
								px = viewOffsetX() + cursorX - viewWidth / 2;
								py = viewOffsetY() + cursorY - viewHeight / 2;
							} else {
								px = (Menu.items[i].cell.cellX << 5) + Menu.items[i].cell.offsetX;
								py = (SpriteRenderer.mapHeight - Menu.items[i].cell.cellY - 1 << 5) - Menu.items[i].cell.offsetY;
							}
							int size = markerSize;
							if (i == selected) {
								Screen.fillRect(graphics, centerX - mapWidth / 2 + px * mapWidth / Menu.mapPixelWidth - markerOffset / 2, centerY - mapHeight / 2 + py * mapHeight / Menu.mapPixelHeight - markerOffset / 2, size + markerOffset, size + markerOffset);
							} else {
								Screen.fillRect(graphics, centerX - mapWidth / 2 + px * mapWidth / Menu.mapPixelWidth, centerY - mapHeight / 2 + py * mapHeight / Menu.mapPixelHeight, size, size);
							}
						}
					}
				}
				// Returns at once unless the editor is open.
				paintNameEditor(graphics);
				// With no highlight the pointers are hidden, except in the tutorial, which manages
				// them itself.
				if (highlightOn) {
					if (mode == 0) {
						paintPointer(graphics, 0, 0, 0, 0);
					}
				} else if (!Progress.isTutorial()) {
					hidePointers();
				}
				paintHud(graphics);
				if (fadeActive) {
					paintFade(graphics);
				}
			} else if (fadeActive) {
				paintFade(graphics);
			}
		}
		if (Popup.visible && !fadeActive) {
			Popup.paint(graphics);
		}
	}

	public static void release() {
		if (cursor != null) {
			cursor.release();
		}
		cursor = null;
		nameChars = null;
		if (buttons != null) {
			for (int i = 0; i < buttons.length; i++) {
				buttons[i].dispose();
				buttons[i] = null;
			}
		}
		buttonEnabled = null;
		horizontalArrow = null;
		verticalArrow = null;
		dragPointer = null;
		selected = -1;
	}

	/**
	 * Draws the HUD. During a cutscene it draws only letterbox bars as tall as the area below the
	 * playfield. The top bar is drawn at panelOffset - 24, so it slides with the panel.
	 */
	private static void paintHud(Graphics graphics) {
		graphics.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
		if (Progress.cutscene) {
			graphics.setColor(0);
			int gap;
			int barHeight = (gap = Screen.getHeight() - screenHeight) > 0 ? gap : 0;
			Screen.fillRect(graphics, 0, 0, Screen.getWidth(), barHeight);
			Screen.fillRect(graphics, 0, Screen.getHeight() - barHeight, Screen.getWidth(), barHeight);
			return;
		}
		if (mode != 2) {
			GameCanvas.drawBar(graphics, Screen.getHeight() - 24, false);
			GameCanvas.drawBar(graphics, Screen.getHeight() - 48, false);
			GameCanvas.drawBarEnd(graphics, Screen.getHeight() - 48, false);
		}
		if (!Popup.visible || mode == 1) {
			GameCanvas.drawBar(graphics, panelOffset - 24, true);
			GameCanvas.drawBarEnd(graphics, panelOffset - 24, true);
		}
		if (selected != -1) {
			int part;
			if (forcedIcon == -1) {
				part = Menu.items[selected].currentPart();
			} else {
				part = forcedIcon;
			}
			if (mode != 2) {
				paintStatIcons(graphics, part, buttonRowY);
			}
			if (!Popup.visible) {
				graphics.setColor(20334);
				if (Menu.items[selected].getKind() == 0) {
					graphics.drawImage(GameCanvas.images[3], GameCanvas.leftIconX, panelOffset - iconOffset, Graphics.VCENTER | Graphics.HCENTER);
				} else {
					graphics.drawImage(GameCanvas.images[4], GameCanvas.leftIconX, panelOffset - iconOffset, Graphics.VCENTER | Graphics.HCENTER);
				}
				// Experience shows in units of 20 as at least two digits. For example, 180 shows
				// as 09.
				int count = Menu.items[selected].experience / 20;
				SpriteRenderer.drawString(graphics, (count < 10 ? "0" : "") + count, countX, panelOffset - iconOffset, Graphics.VCENTER | Graphics.LEFT);
				graphics.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
				graphics.drawImage(GameCanvas.images[23], coinIconX, panelOffset - iconOffset, Graphics.VCENTER | Graphics.LEFT);
				if (labelX != -1) {
					String title;
					int titleWidth = SpriteRenderer.measure(SpriteRenderer.encode(title = Menu.items[selected].getName()));
					SpriteRenderer.drawString(graphics, title, labelX + (labelW - titleWidth) / 2, panelOffset - iconOffset, Graphics.VCENTER | Graphics.LEFT);
					graphics.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
				}
				graphics.drawImage(GameCanvas.frameImages[6], rightPanelX, panelOffset, Graphics.BOTTOM | Graphics.LEFT);
				if (labelX != -1) {
					graphics.drawImage(GameCanvas.frameImages[6], labelEndX, panelOffset, Graphics.BOTTOM | Graphics.LEFT);
				}
				// Five health icons of 20 points each. Each is drawn when health passes i * 20, in
				// full when it also passes i * 20 + 10 and as the left half otherwise. For
				// example, health 25 gives one full and one half icon over the five backgrounds.
				byte health = Menu.items[selected].getHealth();
				for (int i = 0; i < 5; i++) {
					paintIconButton(graphics, true, iconX + i * iconSpacing, 2);
					if (health > i * 20) {
						paintIconButton(graphics, health > i * 20 + 10, iconX + i * iconSpacing, 1);
					}
				}
			}
		} else {
			graphics.drawImage(GameCanvas.images[0], nameX, buttonRowY, Graphics.VCENTER | Graphics.LEFT);
			SpriteRenderer.drawString(graphics, Menu.nameText, nameX + GameCanvas.images[0].getWidth(), buttonRowY, Graphics.VCENTER | Graphics.LEFT);
			graphics.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
			graphics.drawImage(GameCanvas.images[9], coinX, buttonRowY, Graphics.VCENTER | Graphics.LEFT);
			SpriteRenderer.drawString(graphics, Menu.moneyText, coinX + GameCanvas.images[9].getWidth(), buttonRowY, Graphics.VCENTER | Graphics.LEFT);
		}
		graphics.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
		int barWidth = Screen.getWidth() - 96;
		graphics.setColor(197692);
		Screen.fillRect(graphics, 48, Screen.getHeight() - 24 + 3, barWidth, 21);
		graphics.setColor(4753067);
		graphics.drawLine(48, Screen.getHeight() - 24 + 3, 48, Screen.getHeight());
		graphics.drawLine(Screen.getWidth() - 48 - 1, Screen.getHeight() - 24 + 3, Screen.getWidth() - 48 - 1, Screen.getHeight());
		// With a selection, the hint scrolls in the bottom bar. Otherwise it sits in the top bar,
		// scrolling only if wider than the screen minus 12 px.
		if (hintId != -1) {
			if (selected != -1) {
				SpriteRenderer.drawText(graphics, hintId, rightX - scrollOffset, rowBottomY, Graphics.VCENTER | Graphics.LEFT);
			} else if (!Popup.visible) {
				if (hintWidth > Screen.getWidth() - 12) {
					SpriteRenderer.drawText(graphics, hintId, rightX - scrollOffset, panelOffset - 24, Graphics.TOP | Graphics.LEFT);
				} else {
					SpriteRenderer.drawText(graphics, hintId, Screen.getWidth() / 2, panelOffset - 24, Graphics.TOP | Graphics.HCENTER);
				}
			}
			graphics.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
		}
		GameCanvas.drawBarEnd(graphics, Screen.getHeight() - 24, false);
	}

	/**
	 * Clips to the full image or only its left half, then draws it centred in the top bar.
	 */
	private static void paintIconButton(Graphics graphics, boolean full, int x, int imageIndex) {
		graphics.setClip(x - GameCanvas.images[imageIndex].getWidth() / 2, (panelOffset - iconOffset) - GameCanvas.images[imageIndex].getHeight() / 2, GameCanvas.images[imageIndex].getWidth() / (full ? 1 : 2), GameCanvas.images[imageIndex].getHeight());
		graphics.drawImage(GameCanvas.images[imageIndex], x, panelOffset - iconOffset, Graphics.VCENTER | Graphics.HCENTER);
	}

	/**
	 * Draws the part icon, its label and three slots. A lit slot shows image 12 only while
	 * blinkOn, so lit slots blink.
	 */
	private static void paintStatIcons(Graphics graphics, int part, int y) {
		graphics.drawImage(GameCanvas.images[part + 5], GameCanvas.leftIconX, y, Graphics.VCENTER | Graphics.HCENTER);
		SpriteRenderer.drawText(graphics, part, 48, y, Graphics.VCENTER | Graphics.LEFT);
		graphics.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
		int firstImage = 11;
		if (Menu.items[selected].firstSlotLit(part) && blinkOn) {
			firstImage = 12;
		}
		graphics.drawImage(GameCanvas.images[firstImage], slotX1, y, Graphics.VCENTER | Graphics.LEFT);
		int secondImage = 11;
		if (Menu.items[selected].secondSlotLit(part) && blinkOn) {
			secondImage = 12;
		}
		graphics.drawImage(GameCanvas.images[secondImage], slotX2, y, Graphics.VCENTER | Graphics.LEFT);
		int thirdImage = 11;
		if (Menu.items[selected].thirdSlotLit(part) && blinkOn) {
			thirdImage = 12;
		}
		graphics.drawImage(GameCanvas.images[thirdImage], slotX3, y, Graphics.VCENTER | Graphics.LEFT);
	}

	public static void invalidateSprite(AnimatedSprite sprite) {
		short[] bounds;
		SpriteRenderer.invalidate((bounds = sprite.getBounds())[0], bounds[1], bounds[2], bounds[3]);
	}

	/**
	 * Draws the editor: the icon, the preview copy, the name with a space between letters, and
	 * then either row markers with the cursor or, while editing, the swaying arrows and the letter
	 * caret. It ends with one stat row per part, 24 px apart below the panel.
	 */
	private static void paintNameEditor(Graphics graphics) {
		if (mode != 2) {
			return;
		}
		GameCanvas.drawPanel(graphics, 0, 21, panelWidth, panelTop + 6);
		GameCanvas.drawBar(graphics, Screen.getHeight() - 24, false);
		GameCanvas.drawBar(graphics, Screen.getHeight() - 48, false);
		GameCanvas.drawBarEnd(graphics, Screen.getHeight() - 48, false);
		graphics.drawImage(GameCanvas.images[0], Screen.getWidth() / 2, 24 + rowGap, Graphics.TOP | Graphics.HCENTER);
		Menu.editCopy.cell.draw(graphics, Screen.getWidth() / 2, panelTop + 24 - 2 * rowGap - SpriteRenderer.fontHeight);
		String text = "";
		for (int i = 0; i < 5; i++) {
			if (i < nameChars.length) {
				text = text + nameChars[i];
			} else {
				text = text + " ";
			}
			if (i != 4) {
				text = text + " ";
			}
		}
		SpriteRenderer.drawString(graphics, text, Screen.getWidth() / 2, panelTop + 24 - rowGap, Graphics.BOTTOM | Graphics.HCENTER);
		graphics.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
		int rowY = 0;
		if (!editing) {
			for (int row = 0; row <= 4; row++) {
				if (row != 2 && row != 3 && (isSelectedActive() || row != 1)) {
					switch (row) {
						case 0:
							rowY = 24 + rowGap + GameCanvas.images[0].getHeight() / 2;
							break;
						case 1:
							rowY = panelMid;
							break;
						case 4:
							rowY = panelTop + 24 - rowGap - SpriteRenderer.fontHeight / 2;
							break;
					}
					graphics.setColor(298435);
					Screen.fillRect(graphics, listX, rowY - 2, 4, 4);
					if (row == menuIndex) {
						cursor.paint(graphics, listX, rowY);
					}
				}
			}
		} else {
			for (int row = 0; row <= 4; row++) {
				int spread = 0;
				switch (row) {
					case 0:
						rowY = 24 + rowGap + GameCanvas.images[0].getHeight() / 2;
						spread = GameCanvas.images[0].getWidth() << 1;
						break;
					case 1:
						rowY = panelMid - btnH / 2;
						spread = btnW;
						break;
					case 2:
						rowY = panelMid;
						spread = btnW;
						break;
					case 3:
						rowY = panelMid + btnH / 2;
						spread = btnW;
						break;
					case 4:
						rowY = panelMid + 2 * rowGap;
						break;
				}
				if (row == menuIndex && row == 0) {
					int offset = (int) (spread + GameCanvas.images[19].getWidth() * animTime / 500L);
					GameCanvas.drawRightArrow(graphics, Screen.getWidth() / 2 + offset, rowY);
					GameCanvas.drawLeftArrow(graphics, Screen.getWidth() / 2 - offset, rowY);
				} else if (row == 4 || row == 0) {
					if (row == menuIndex && row == 4) {
						int textWidth = SpriteRenderer.measure(SpriteRenderer.encode(text));
						// The spaced name has two characters per letter, so the caret's offset is
						// the width of the first cursorPos * 2 characters.
						int caretOffset = SpriteRenderer.measure(SpriteRenderer.encode(text.substring(0, cursorPos << 1)));
						GameCanvas.drawLowerCaret(graphics, Screen.getWidth() / 2 - textWidth / 2 + caretOffset, panelTop + 24 - rowGap + 1);
						GameCanvas.drawUpperCaret(graphics, Screen.getWidth() / 2 - textWidth / 2 + caretOffset, panelTop + 24 - rowGap - SpriteRenderer.fontHeight - 1);
					}
				} else if (isSelectedActive()) {
					if (menuIndex != 4 && menuIndex != 0) {
						graphics.setColor(156038);
						Screen.fillRect(graphics, Screen.getWidth() / 2 + spread, rowY - 2, 4, 4);
						Screen.fillRect(graphics, Screen.getWidth() / 2 - spread - 2, rowY - 2, 4, 4);
					}
					if (row == menuIndex) {
						int offset = (int) (spread + GameCanvas.images[19].getWidth() * animTime / 500L) + GameCanvas.images[19].getWidth() / 2;
						GameCanvas.drawLeftArrow(graphics, Screen.getWidth() / 2 + offset + 2, rowY);
						GameCanvas.drawRightArrow(graphics, Screen.getWidth() / 2 - offset, rowY);
					}
				}
			}
		}
		graphics.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
		for (int i = 0; i < Menu.items[selected].parts.length; i++) {
			if (i != Menu.items[selected].parts.length) {
				GameCanvas.drawBar(graphics, (i + 1) * 48 / 2 + panelTop, false);
				GameCanvas.drawBarEnd(graphics, (i + 1) * 48 / 2 + panelTop, false);
			}
			paintStatIcons(graphics, i, (i + 1) * 48 / 2 + panelTop + GameCanvas.images[12].getHeight() / 2 + 3);
		}
	}

	/**
	 * Enables buttons from game state. Some are forced on, and others follow flags and attraction
	 * levels. Buttons 15 + 2i and 16 + 2i form a pair for attraction i: a level above 0 shows the
	 * first, 0 shows the second, and a level below 0 leaves both as they were.
	 */
	public static void updateUnlocks() {
		buttonEnabled[0] = true;
		buttonEnabled[13] = true;
		buttonEnabled[3] = true;
		buttonEnabled[9] = true;
		buttonEnabled[11] = true;
		buttonEnabled[7] = true;
		if (Menu.hasSpecial()) {
			buttonEnabled[12] = true;
		} else {
			buttonEnabled[12] = false;
		}
		if (Menu.stats[44][5] == 3) {
			buttonEnabled[5] = true;
		} else {
			buttonEnabled[5] = false;
		}
		if (Menu.hasFlag(1)) {
			buttonEnabled[6] = true;
		}
		if (Menu.attractionLevel(6) > 0) {
			buttonEnabled[8] = true;
		}
		if (Menu.countOf(6) >= 1) {
			buttonEnabled[14] = true;
		}
		if (Menu.attractionLevel(7) > 0) {
			buttonEnabled[10] = true;
		}
		if (Menu.hasFlag(29)) {
			buttonEnabled[9] = false;
		}
		if (Menu.hasFlag(15)) {
			buttonEnabled[4] = true;
			buttonEnabled[27] = false;
		} else if (Menu.attractionLevel(8) == 0) {
			buttonEnabled[27] = true;
		} else {
			buttonEnabled[27] = false;
		}
		if (Menu.hasFlag(4)) {
			buttonEnabled[1] = true;
		}
		if (Menu.isUnlocked(13)) {
			buttonEnabled[2] = true;
		}
		for (int i = 0; i <= 5; i++) {
			short level;
			if ((level = Menu.attractionLevel(i)) > 0) {
				buttonEnabled[15 + (i << 1)] = true;
				buttonEnabled[16 + (i << 1)] = false;
			} else if (level == 0) {
				buttonEnabled[15 + (i << 1)] = false;
				buttonEnabled[16 + (i << 1)] = true;
			}
		}
	}

	/**
	 * Starts a fade. fadeMax is 1.5 times the half diagonal, so the circle covers the screen. For
	 * example, 240 by 320 gives sqrt(14400 + 25600) = 200, and fadeMax 300.
	 */
	public static void initFade() {
		fadeAmount = 0;
		fadeTime = 0L;
		fadingIn = true;
		fadeActive = true;
		fadeStarted = false;
		int radius = Screen.sqrt(fadeMax = (fadeMax = Screen.getWidth() / 2 * Screen.getWidth() / 2) + Screen.getHeight() / 2 * Screen.getHeight() / 2);
		fadeMax = radius;
		fadeMax = radius + radius / 2;
	}

	/**
	 * Two 800 ms phases. The circle grows to fadeMax, then at the turn the banner shows or the
	 * stage is left once, and it shrinks back to 0, after which the fade ends. For example, 400 ms
	 * into the first phase with fadeMax 300 gives radius 150.
	 */
	public static void updateFade(long elapsed) {
		if (fadeTime >= 800L) {
			if (!fadingIn) {
				fadeActive = false;
				fadeTime = -1L;
				fadeStarted = false;
				return;
			}
			fadeTime = 0L;
			fadingIn = false;
			if (!fadeStarted) {
				fadeStarted = true;
				if (Menu.isSubScreen() && !GameScreen.pending) {
					GameScreen.showBanner();
				} else if (Menu.isSubScreen() && GameScreen.pending) {
					try {
						GameScreen.leaveStage();
					} catch (Exception ignored) {
					}
					GameScreen.pending = false;
					GameCanvas.setSoftKeyLabels(13, 26);
				}
			}
		}
		fadeAmount = (int) ((fadeTime += elapsed) * fadeMax) / 800;
		if (!fadingIn) {
			fadeAmount = fadeMax - fadeAmount;
		}
		if (fadeStarted) {
			SpriteRenderer.invalidateAll();
		}
	}

	public static boolean isFading() {
		return fadeActive;
	}

	/**
	 * A filled circle of radius fadeAmount plus three smaller offset circles scaled from it. For
	 * example, fadeAmount 300 gives a second circle of radius 240 whose centre is 24 px up and
	 * left.
	 */
	public static void paintFade(Graphics graphics) {
		graphics.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
		graphics.setColor(18017);
		int centerX = Screen.getWidth() / 2;
		int centerY = Screen.getHeight() / 2;
		int radius = fadeAmount;
		graphics.fillArc(centerX - radius, centerY - radius, radius << 1, radius << 1, 0, 360);
		for (int ring = 2; ring < 5; ring++) {
			int x;
			int y;
			int size;
			switch (ring) {
				case 2:
					graphics.setColor(13898);
					x = Screen.getWidth() / 2 - 8 * fadeAmount / 100;
					y = Screen.getHeight() / 2 - 8 * fadeAmount / 100;
					size = 80 * fadeAmount / 100;
					break;
				case 3:
					graphics.setColor(21106);
					x = Screen.getWidth() / 2 + 4 * fadeAmount / 100;
					y = Screen.getHeight() / 2 + 4 * fadeAmount / 100;
					size = 60 * fadeAmount / 100;
					break;
				default:
					graphics.setColor(13898);
					x = Screen.getWidth() / 2 - 3 * fadeAmount / 100;
					y = Screen.getHeight() / 2 - 3 * fadeAmount / 100;
					size = 48 * fadeAmount / 100;
					break;
			}
			graphics.fillArc(x - size, y - size, size << 1, size << 1, 0, 360);
		}
	}

	/**
	 * Corners 0 to 3 place the pointer at a corner of the selected item's cell, and any other
	 * value keeps x and y. The symbol blinks with pointerVisible, and dragPointerShown tells
	 * updatePointers to keep the blink running.
	 */
	private static void paintPointer(Graphics graphics, int symbol, int x, int y, int corner) {
		switch (corner) {
			case 0:
				x = Menu.items[selected].cell.screenX;
				y = Menu.items[selected].cell.screenY;
				break;
			case 1:
				x = Menu.items[selected].cell.screenX + Menu.items[selected].cell.width + dragPointer.sprite.getBounds()[2] / 2;
				y = Menu.items[selected].cell.screenY;
				break;
			case 2:
				x = Menu.items[selected].cell.screenX;
				y = Menu.items[selected].cell.screenY + Menu.items[selected].cell.height;
				break;
			case 3:
				x = Menu.items[selected].cell.screenX + Menu.items[selected].cell.width + dragPointer.sprite.getBounds()[2] / 2;
				y = Menu.items[selected].cell.screenY + Menu.items[selected].cell.height;
				break;
		}
		dragPointer.setHidden(false);
		dragPointer.draw(graphics, x, y);
		if (pointerVisible) {
			paintText(graphics, symbol, x, y);
		}
		dragPointerShown = true;
	}

	private static void paintLeftArrow(Graphics graphics, int x, int y) {
		// The animation is switched only when it changes, so drawing every frame does not restart
		// it.
		if (!horizontalArrow.sprite.hasSelection(3330)) {
			horizontalArrow.setSprites(null, null);
			horizontalArrow.playAnimation(3330, -1);
		}
		horizontalArrow.setHidden(false);
		horizontalArrow.draw(graphics, x, y);
		if (arrowVisible) {
			paintText(graphics, 4, x, y);
		}
	}

	private static void paintRightArrow(Graphics graphics, int x, int y) {
		if (!horizontalArrow.sprite.hasSelection(3332)) {
			horizontalArrow.setSprites(null, null);
			horizontalArrow.playAnimation(3332, -1);
		}
		horizontalArrow.setHidden(false);
		horizontalArrow.draw(graphics, x, y);
		if (arrowVisible) {
			paintText(graphics, 6, x, y);
		}
	}

	private static void paintUpArrow(Graphics graphics, int x, int y) {
		if (!verticalArrow.sprite.hasSelection(3329)) {
			verticalArrow.setSprites(null, null);
			verticalArrow.playAnimation(3329, -1);
		}
		verticalArrow.setHidden(false);
		verticalArrow.draw(graphics, x, y);
		if (arrowVisible) {
			paintText(graphics, 2, x, y);
		}
	}

	private static void paintDownArrow(Graphics graphics, int x, int y) {
		if (!verticalArrow.sprite.hasSelection(3331)) {
			verticalArrow.setSprites(null, null);
			verticalArrow.playAnimation(3331, -1);
		}
		verticalArrow.setHidden(false);
		verticalArrow.draw(graphics, x, y);
		if (arrowVisible) {
			paintText(graphics, 8, x, y);
		}
	}

	/**
	 * The arrows are created only when enabled, so they are null-checked, while the drag pointer
	 * is expected to exist.
	 */
	public static void hidePointers() {
		if (horizontalArrow != null) {
			horizontalArrow.setHidden(true);
			verticalArrow.setHidden(true);
		}
		dragPointer.setHidden(true);
	}

	public static void clearPointers() {
		horizontalArrow = null;
		verticalArrow = null;
	}

	/**
	 * The clip is reset because text drawing may leave it narrowed.
	 */
	private static void paintText(Graphics graphics, int symbol, int x, int y) {
		SpriteRenderer.drawSymbol(graphics, symbol, x, y, Graphics.VCENTER | Graphics.HCENTER);
		graphics.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
	}

	/**
	 * Each pointer's label blinks every 500 ms only while that pointer is shown. Otherwise its
	 * timer resets, so it starts visible next time.
	 */
	private static void updatePointers(long elapsed) {
		if (Progress.arrowTarget != -1 && showArrows && horizontalArrow != null) {
			if ((arrowTimer -= elapsed) <= 0L) {
				arrowTimer = 500L;
				arrowVisible = !arrowVisible;
			}
			invalidateSprite(horizontalArrow.sprite);
			invalidateSprite(verticalArrow.sprite);
		} else {
			arrowTimer = 500L;
			arrowVisible = true;
		}
		if (dragPointerShown) {
			if ((pointerTimer -= elapsed) <= 0L) {
				pointerTimer = 500L;
				pointerVisible = !pointerVisible;
			}
			invalidateSprite(dragPointer.sprite);
		} else {
			pointerTimer = 500L;
			pointerVisible = true;
		}
	}

	/**
	 * Locks input and restarts the slot blink at its 300 ms on phase.
	 */
	public static void lockInput() {
		inputLocked = true;
		blinkTimer = 300L;
		blinkOn = true;
	}

	/**
	 * Blink cycle: 300 ms on, then 100 ms off.
	 */
	public static void updateBlink(long elapsed) {
		if ((blinkTimer -= elapsed) <= 0L) {
			if (blinkOn) {
				blinkOn = false;
				blinkTimer = 100L;
				return;
			}
			blinkOn = true;
			blinkTimer = 300L;
		}
	}

	public static void unlockInput() {
		inputLocked = false;
		blinkOn = true;
	}

	/**
	 * Starts the event: 3000 ms of black screen, during which only key 5 is handled.
	 */
	public static void startEvent() {
		eventOn = true;
		eventTimer = 300L;
		eventFlag = true;
		eventCountdown = 3000L;
	}

	private static void stopEvent() {
		eventOn = false;
		eventFlag = true;
		eventCountdown = -1L;
		SpriteRenderer.invalidateAll();
	}

	public static void setForcedIcon(int icon) {
		forcedIcon = icon;
	}

	// Fills the screen areas outside the playfield view.
	private static void paintShieldArea(Graphics graphics) {
		// Fills the band between the bottom of the playfield and the 48 px of bars.
		if (screenHeight < Screen.getHeight()) {
			graphics.setColor(20334);
			Screen.fillRect(graphics, 0, screenHeight, Screen.getWidth(), Screen.getHeight() - screenHeight - 48);
		}
		if (viewWidth != Screen.getWidth()) {
			graphics.setColor(20334);
			Screen.fillRect(graphics, 0, 0, 0, Screen.getHeight() - 48);
			Screen.fillRect(graphics, screenWidth, 0, Screen.getWidth() - screenWidth, Screen.getHeight() - 48);
		}
	}

}
