/*
 * Runs four timed mini-games, chosen by stage 0 to 3, around one token taken from Menu.items, with
 * all state in static fields that several stages reuse. enterStage picks the token, derives a
 * difficulty of 0 to 2 and builds the chosen stage; after that the caller drives update,
 * handleEvent and paint each frame, and each branches on stage. update and paint skip normal work
 * while a fade or a popup is showing. A stage ends through finishStage: the first leaveStage call
 * sets closing, scores a win, applies rewards and shows the result popup, and a later leaveStage
 * call releases the stage's arrays and images, puts the token back and returns stage to -1. Stages
 * 0 and 3 share the nine cell centres, cellImages, cellKind, cellCount, cellPending and phase, so
 * each stage's setup must rebuild them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
{
	/**
	 * Set by the first leaveStage call; while it is true the per-stage updates stop, and the next
	 * leaveStage call tears the stage down instead of scoring it.
	 */
	public static boolean closing;
	/**
	 * True from enterStage until teardown; paint and leaveStage return at once while it is false.
	 */
	public static boolean active = false;
	public static boolean pending;

	/**
	 * -1 while no mini-game runs, otherwise 0 to 3, which every per-frame method branches on.
	 */
	public static int stage = -1;

	/**
	 * Token the player controls, taken from Menu.items at GameScene.selected; set to null at
	 * teardown.
	 */
	private static Token token;
	private static int selIdx;
	/**
	 * Object type looked up in GameCanvas.objectTypes for the token's object index, or -1;
	 * teardown of stages 0, 1 and 2 uses it to put the token back.
	 */
	private static int animId;
	/**
	 * Tile the token stood on at entry; stage 0 teardown moves the token back here or searches
	 * down the column from it.
	 */
	private static int tileX;
	private static int tileY;
	/**
	 * Marks an extra-good win; it adds 1 to the id of the result popup.
	 */
	private static boolean bonus;

	/**
	 * Token position in pixels, refreshed each stage 0 update: the cell's pixel coordinate plus
	 * its offset, with y taken 32 pixels lower minus offsetY.
	 */
	private static int tokenX;
	private static int tokenY;
	/**
	 * Token position when the current target was chosen; moveToward snaps the token onto the
	 * target once it leaves the box spanned by this point and the target.
	 */
	private static int pickX;
	private static int pickY;

	/**
	 * Stage 0: 0 while walking or choosing, 1 while acting at a cell. Stage 2: 0 while playing, 1
	 * during the 2 s end countdown. Stage 3: 0 while the pieces to remember are shown, 1 while
	 * hitting.
	 */
	private static int phase;
	private static Image[] cardImages;

	/**
	 * Index 0 to 8 of the cell the token is walking to, or -1 when it has no target.
	 */
	private static int cell;
	/**
	 * Cell the token last reached; starts at 4, the centre cell enterStage places it on.
	 */
	private static int lastCell;
	/**
	 * Cell that holds kind 1; 3 * Screen.random(1, 3) - 1 maps results 1, 2 and 3 to cells 2, 5
	 * and 8.
	 */
	private static int luckyCell;
	/**
	 * Stage 0: set by moveToward when the token comes to rest and consumed by the next update.
	 * Stage 3: marks that the token-type piece has already been placed in the current layout.
	 */
	private static boolean cellPending;
	/**
	 * Per cell: 0 empty, 1 the lucky cell, 2 to 8 an item kind that indexes cellInfo, cellImages
	 * and kindLifetimes.
	 */
	private static int[] cellKind;
	/**
	 * Remaining life in ms per cell; it counts down on every update where the token is not acting,
	 * and a cell whose timer reaches 0 is cleared only for the kinds its difficulty lets expire.
	 */
	private static long[] cellTimers;

	// Per difficulty: chance weight of each of the nine cells
	private static int[][] cellWeights = { { 5, 15, 5, 15, 20, 15, 5, 15, 5 }, { 10, 10, 10, 10, 20, 10, 10, 10, 10 },
			{ 12, 10, 12, 10, 12, 10, 12, 10, 12 } };

	/**
	 * Height of the play area above the two 24-pixel HUD bars.
	 */
	private static int span;
	/**
	 * Centres of a 3 by 3 grid: columns at 1/6, 1/2 and 5/6 of the width, rows at 1/6, 1/2 and 5/6
	 * of span plus 12. Cell i lies at column i % 3 and row i / 3.
	 */
	private static int cellX0;
	private static int cellY0;
	private static int cellX1;
	private static int cellY1;
	private static int cellX2;
	private static int cellY2;
	private static int cellX3;
	private static int cellY3;
	private static int cellX4;
	private static int cellY4;
	private static int cellX5;
	private static int cellY5;
	private static int cellX6;
	private static int cellY6;
	private static int cellX7;
	private static int cellY7;
	private static int cellX8;
	private static int cellY8;

	// Per difficulty: lifetime in ms of each cell kind
	private static int[][] kindLifetimes = { { -1, -1, -1, -1, -1, -1, -1, 3000, -1 },
			{ -1, -1, -1, 7000, 7000, 7000, 7000, 3000, 7000 }, { -1, -1, 5000, 5000, 6000, 4000, 5000, 3000, 5000 } };

	// Per cell kind: spawn weight, points, speed tier
	private static int[][] cellInfo = { { -1, -1, -1 }, { -1, -1, -1 }, { 8, 1, 2 }, { 20, 2, 2 }, { 18, 5, 1 }, { 18, 6, 1 }, { 18, 4, 2 },
			{ 10, 10, 0 }, { 8, 8, -1 } };
	/**
	 * Images for item kinds 2 to 8 taken from the token's sprite; entries 0 and 1 stay null, and
	 * only indices 2 to 8 are ever drawn.
	 */
	private static Image[] cellImages;
	/**
	 * Offset from frameDelta between two of the token's item frames; an item image is drawn
	 * shifted by this much on top of the kind 2 base image.
	 */
	private static int imgOffset;
	public static AnimatedSprite banner;

	/**
	 * Speed given to the token's velocity: 100 normal, 60 or 25 slower, -1 frozen, which also
	 * blocks input and movement.
	 */
	private static int moveSpeed;
	/**
	 * Set once the token is within 5 pixels of the target on an axis; stops moveToward from
	 * handing out new velocity until the next arrival or pick.
	 */
	private static boolean aligned;
	/**
	 * Ms left of a temporary speed change or freeze from kind 8, or -1 when none; on expiry the
	 * speed returns to 100.
	 */
	private static long hurryTimer;

	/**
	 * Stage 0: occupied cells, lucky cell included, so 9 means there is no room to spawn. Stage 3:
	 * pieces still to hit on the board.
	 */
	private static int cellCount;
	/**
	 * Item kind the token carries from an item cell to the lucky cell, 0 when empty-handed; a pick
	 * starts only while it is 0, so one kind is carried at a time.
	 */
	private static int pendingKind;
	/**
	 * Animation to return to after a temporary one, restored by resetPick or when a freeze ends.
	 */
	private static int savedAnim;

	private static int difficulty;
	public static int score;
	public static long timeLeft;
	private static boolean won;
	/**
	 * Delay in ms before a pick at an item cell takes effect; resetPick sets it back to 500.
	 */
	private static long actionTimer;
	private static long spawnTimer;
	public static int targetScore;
	/**
	 * Reward shown after a win, worked out per stage in leaveStage.
	 */
	public static int finalScore;
	private static int spawnInterval;

	/**
	 * Stage 3 board of nine slots, each { piece type, image or sprite index, colour, state }. Type
	 * 0 draws a cellImages entry, 1 a sprite, 2 a token, -1 empty; state 0 or 3 must be hit, 1
	 * must be avoided, 2 was just hit, -1 empty.
	 */
	private static int[][] grid;
	private static int[] colors;
	private static int typeCount;
	/**
	 * Kind and colour pairs already used in the current layout, with -1 in the kind for a free
	 * entry, so layoutBoard does not repeat a pair.
	 */
	private static int[][] slots;
	/**
	 * Token attribute the partner must differ in: 0 column, 1 row, 2 group, 3 tier, 4 variant, by
	 * the getters layoutBoard compares.
	 */
	private static int lastKind;
	/**
	 * Pieces shown to remember; totalRows is the count on the board in play, so play adds
	 * totalRows - visibleRows new pieces.
	 */
	private static int visibleRows;
	/**
	 * Spot 0 to visibleRows - 1 for the next piece in the centred memorise layout; it wraps to 0
	 * after the last spot.
	 */
	private static int drawIdx;
	private static int totalRows;

	public static int maxLevels;
	public static int level;
	/**
	 * 2 adds one token-type piece to each layout; it is set only when difficulty 2 reaches its
	 * second level.
	 */
	private static int modeKind;
	/**
	 * Stage 3 pieces: entries 0 to 5 come from scene cells by type, entry 6 is the hammer that
	 * plays on each hit and blocks input while playing.
	 */
	private static AnimatedSprite[] sprites;
	private static int cursorCol;
	private static int cursorRow;
	private static int gridTop;
	private static int gridBottom;
	private static Token partner;
	private static boolean waiting;
	private static long endTimer;

	/**
	 * Stage 2 track, drawn as a button; fire is called on each miss, and the catch window turns
	 * red while it is busy.
	 */
	private static Button bar;
	private static int areaW;
	private static int areaH;
	/**
	 * Catch window on the track: barX1 sits at 15% of the track width, barX2 8% of the width
	 * further right.
	 */
	private static int barX1;
	private static int barX2;
	/**
	 * Items start at barLow near the right end and count as missed when they reach barHigh, just
	 * left of the catch window.
	 */
	private static int barLow;
	private static int barHigh;
	private static long nextSpawn;
	/**
	 * Up to 20 moving items, each { x, lane, kind }; -1 in any field marks a free entry.
	 */
	private static int[][] items;
	private static int[] laneY;
	/**
	 * Pixels each item moves per update in its lane, so item speed follows the update rate, not
	 * elapsed time.
	 */
	private static int[] laneSpeed;
	// First four: key codes per item kind, last four: their icons
	private static int[] itemIcons = new int[] { 11, 4, 17,  9,  2,  5,  8,  0 };
	/**
	 * Items to spawn and to resolve: 34, or 44 on difficulty 1 and 2.
	 */
	public static int targetCount;
	private static int collected;
	/**
	 * Menu.items index of the item shown beside the token; its tile, type and variant are saved so
	 * teardown can restore them.
	 */
	private static int ownIdx;
	/**
	 * 0 to 3, starting at 1: each miss raises it and every 10 clean shots lower it; a lower level
	 * pays a bigger reward.
	 */
	private static int slotLevel;
	private static int ownType;
	private static int ownVariant;
	private static int ownX;
	private static int ownY;
	/**
	 * Menu.items indices of up to four watching items, -1 where none; the other* arrays hold their
	 * saved state and timers.
	 */
	private static int[] otherIdx;
	/**
	 * Misses each watcher still tolerates; it drops on every miss, and at 0 the watcher is knocked
	 * out.
	 */
	private static int[] otherLeft;
	private static long[] otherTimers;
	private static long[] otherWait;
	private static int[] otherType;
	private static int[] otherVar;
	private static int[] otherX;
	private static int[] otherY;
	/**
	 * Count of presses plus missed items; lastShot, lastAdd and lastBump hold its value at the
	 * last miss, the last level drop and the last watcher bump.
	 */
	private static int shots;
	private static int lastShot;
	private static int lastAdd;
	private static int lastBump;
	private static int laneH;
	/**
	 * 1 after a catch, 2 after a miss, back to 0 once flashTimer runs out.
	 */
	private static int flashKind;
	private static long flashTimer;
	private static Image[] bgImages;
	private static int otherCount;
	private static int spawned;
	/**
	 * Items resolved, caught or missed; the stage is won when it reaches targetCount with fewer
	 * than five misses.
	 */
	private static int hits;
	private static long catchTimer;
	/**
	 * Items in the current burst and how many have spawned in it; slotUsed marks the lanes taken
	 * so a burst never reuses a lane.
	 */
	private static int burstSize;
	private static int burstCount;
	private static boolean[] slotUsed;
	/**
	 * Bobbing offset for the title, stepped every update from -1 up to 4 and back.
	 */
	private static byte pulseIndex;
	private static byte pulseDir;
	private static int misses;

	/**
	 * Stage 1 gauge, starting at 30; reaching 60 wins and falling to 0 or below loses.
	 */
	private static int meter;
	private static long meterTimer;
	private static int meterY;
	private static int meterH;
	private static int meterW;
	private static int meterX;
	/**
	 * Five slots under the gauge: -1 blank, or symbol 0, 1 or 2, which decides what a press on it
	 * does.
	 */
	private static int[] slotStates;
	private static int dir;
	private static long stepTimer;
	/**
	 * Slot the cursor is on, -1 before the first; it walks 0 to 4 and back, with dir giving the
	 * direction.
	 */
	private static int cursorIdx;
	private static int slotGap;
	private static int slotY;
	private static int meterMax;
	private static boolean boosted;
	private static Image[] iconImages;
	private static boolean meterEmpty;

	/**
	 * Ten short-lived score popups: type, x and age in ms; type -1 marks a free slot.
	 */
	private static int[] popupType;
	private static int[] popupX;
	private static long[] popupTime;

	/**
	 * Starts stage id for the token selected in GameScene: records the token, derives the
	 * difficulty, builds the stage's state, then starts the fade and marks the stage active. won
	 * and bonus are reset after the stage setup has run.
	 */
	public static void enterStage(int id)
	{
		stage = id;
		selIdx = -1;
		animId = -1;

		if (GameScene.selected != -1)
		{
			token = Menu.items[GameScene.selected];
			selIdx = GameScene.selected;

			if (token.objectIndex != -1)
				animId = GameCanvas.objectTypes[token.objectIndex];
			else
				animId = -1;

			tileX = token.cell.cellX;
			tileY = token.cell.cellY;
		}

		// Difficulty 2 when the token reports ready for this stage, 1 when held, else 0; the first
		// play of a stage is always forced to 0 below.
		if (token.isReady(id))
			difficulty = 2;
		else if (token.isHeld(id))
			difficulty = 1;
		else
			difficulty = 0;

		// Progress slot id + 68 records that this stage has been played once; completing it here
		// makes the forced 0 apply one time only.
		if (!Progress.isCompleted(id + 68))
		{
			difficulty = 0;
			Progress.complete(id + 68);
		}

		GameCanvas.playSound(1);

		Menu.timeout = 2000L;
		Menu.lastSelected = GameScene.selected;
		Menu.fromStage = stage;

		if (stage == 0)
		{
			span = Screen.getHeight() - 48;

			cellX0 = Screen.getWidth() / 6;
			cellY0 = 12 + span / 6;
			cellX1 = Screen.getWidth() / 2;
			cellY1 = cellY0;
			cellX2 = Screen.getWidth() * 5 / 6;
			cellY2 = cellY0;
			cellX3 = cellX0;
			cellY3 = 12 + span / 2;
			cellX4 = cellX1;
			cellY4 = cellY3;
			cellX5 = cellX2;
			cellY5 = cellY3;
			cellX6 = cellX0;
			cellY6 = 12 + span * 5 / 6;
			cellX7 = cellX1;
			cellY7 = cellY6;
			cellX8 = cellX2;
			cellY8 = cellY6;

			cardImages = new Image[4];
			cardImages[0] = SpriteRenderer.loadImage(124);
			cardImages[1] = SpriteRenderer.loadImage(124);
			cardImages[2] = SpriteRenderer.loadImage(61);
			cardImages[3] = SpriteRenderer.loadImage(61);

			// Starts the token on the centre cell; cellY4 - 32 is the same spot moveToward uses on
			// arrival, where ty - 64 is taken after ty was raised by 32.
			Screen.placeSprite(token.cell, cellX4, cellY4 - 32);

			cell = -1;
			lastCell = 4;
			phase = 0;
			cellPending = false;
			luckyCell = 3 * Screen.random(1, 3) - 1;

			cellKind = new int[9];
			cellTimers = new long[cellKind.length];

			for (int i = 0; i < cellKind.length; i++)
			{
				cellKind[i] = 0;
				cellTimers[i] = 0L;

				if (i == luckyCell)
					cellKind[i] = 1;
			}

			// 1 rather than 0 because the lucky cell already occupies a cell.
			cellCount = 1;
			pendingKind = 0;
			savedAnim = 0;
			moveSpeed = 100;
			actionTimer = 500L;
			hurryTimer = -1L;
			score = 0;

			// Difficulty sets play time, score needed and spawn gap: 30 s for 20, 40 s for 30, 60
			// s for 50. Only difficulty 2 gives the lucky cell a 25 to 35 s timer, after which it
			// moves.
			if (difficulty == 0)
			{
				timeLeft = 30000L;
				targetScore = 20;
				spawnInterval = Screen.random(2000, 3000);
			}
			else if (difficulty == 1)
			{
				timeLeft = 40000L;
				targetScore = 30;
				spawnInterval = Screen.random(1500, 2000);
			}
			else
			{
				timeLeft = 60000L;
				targetScore = 50;
				spawnInterval = Screen.random(1500, 2000);
				cellTimers[luckyCell] = Screen.random(25000, 35000);
			}

			spawnTimer = spawnInterval;

			// Each kind's image comes from the token's sprite; update later calls setFlag with the
			// same id for the kind that was picked.
			cellImages = new Image[9];
			cellImages[2] = token.cell.sprite.getImage(10007);
			cellImages[3] = token.cell.sprite.getImage(10013);
			cellImages[4] = token.cell.sprite.getImage(10011);
			cellImages[5] = token.cell.sprite.getImage(10012);
			cellImages[6] = token.cell.sprite.getImage(10010);
			cellImages[7] = token.cell.sprite.getImage(10009);
			cellImages[8] = token.cell.sprite.getImage(10008);

			imgOffset = token.cell.sprite.frameDelta(10007, 10011);
			aligned = false;
		}

		if (stage == 1)
		{
			meterEmpty = false;

			// Gauge sits at a third of the play height, is half of it tall and stands 2.5 of its
			// widths from the right edge.
			int h = Screen.getHeight() - 48;
			meter = 30;
			meterY = h / 3;
			meterH = h / 2;
			meterW = GameCanvas.images[14].getWidth() - 4;
			// Rounds the width up to the next multiple of 5 above it, so meterW / 5 in paint is
			// exact: 23 and 20 both become 25.
			meterW += 5 - meterW % 5;
			meterX = Screen.getWidth() - meterW * 5 / 2;

			// meterMax is the interval at which the gauge drains; difficulty 2 rolls shorter
			// intervals.
			int r = Screen.random(0, 100);

			if (difficulty == 0)
			{
				if (r < 20)
					meterMax = 2000;
				else if (r < 70)
					meterMax = 3000;
				else
					meterMax = 4000;
			}
			else if (difficulty == 1)
			{
				if (r < 20)
					meterMax = 2000;
				else if (r < 70)
					meterMax = 3000;
				else
					meterMax = 4000;
			}
			else if (difficulty == 2)
			{
				if (r < 10)
					meterMax = 1300;
				else if (r < 60)
					meterMax = 1600;
				else
					meterMax = 2000;
			}

			meterTimer = meterMax;
			Screen.placeSprite(token.cell, Screen.getWidth() / 2, h * 5 / 6 - 64);
			// Stays true only while every press lands on symbol 1; a win with it adds 20 to the
			// reward and shows the bonus popup.
			boosted = true;

			slotStates = new int[5];

			for (int i = 0; i < 5; i++)
				slotStates[i] = -1;

			// Cursor starts before slot 0 moving right, so the first step rolls slot 0.
			dir = 1;
			rollStepTimer();
			cursorIdx = -1;
			// Equal gaps around five slot images across the screen width.
			slotGap = (Screen.getWidth() - GameCanvas.images[16].getWidth() * 5) / 6;
			slotY = Screen.getHeight() - 36;

			iconImages = new Image[3];
			iconImages[0] = SpriteRenderer.loadImage(40);
			iconImages[1] = SpriteRenderer.loadImage(42);
			iconImages[2] = SpriteRenderer.loadImage(43);

			Menu.panel.setSprites(null, null);
			Menu.panel.playAnimation(4101, -1);
			Menu.panel.playAnimation(4100, -1);

			popupType = new int[10];
			popupTime = new long[10];
			popupX = new int[10];

			for (int i = 0; i < 10; i++)
			{
				popupType[i] = -1;
				popupTime[i] = 0L;
				popupX[i] = 0;
			}
		}

		if (stage == 2)
			initStage2();

		if (stage == 3)
			initStage3();

		GameScene.initFade();
		closing = false;
		active = true;
		won = false;
		bonus = false;
		GameCanvas.setStage(stage);
	}

	/**
	 * Plays a stage-specific animation on the token; stage 3 has none.
	 */
	public static void showHint()
	{
		if (stage == 0)
			token.setAnimation(0, true);

		if (stage == 1)
			token.setAnimation(19, true);

		if (stage == 2)
			token.setAnimation(20, true);
	}

	public static void showPopup()
	{
		if (stage != 3)
			Popup.show(377 + stage, 8, -1, 0, 1, selIdx);
		else
			Popup.show(380, 8, -1, 0, 1, selIdx);
	}

	/**
	 * Advances the running stage by elapsed ms. Nothing moves while a fade runs or a popup is
	 * visible, so all stage timers pause behind popups; stages 2 and 3 run in their own methods.
	 */
	public static void update(long elapsed)
	{
		if (GameScene.isFading())
		{
			GameScene.updateFade(elapsed);
			return;
		}

		if (Popup.visible)
			return;

		// Runs on every update that gets past the checks above, so a hint set together with a
		// popup lasts until the popup closes.
		GameScene.setHint(-1);

		if (stage == 0 && !closing)
		{
			// Feet position of the token, the point moveToward compares with the cell centres.
			tokenX = Screen.cellToX(token.cell.cellX) + token.cell.offsetX;
			tokenY = Screen.cellToY(token.cell.cellY) + (32 - token.cell.offsetY);

			timeLeft -= elapsed;

			// When time runs out the stage is won only if the score reached targetScore.
			if (timeLeft <= 0L)
			{
				won = score >= targetScore;
				finishStage();
			}
			else
			{
				token.cell.update(elapsed);

				// A kind 8 effect ends: normal speed again, and a frozen token resumes its saved
				// animation.
				if (hurryTimer != -1L)
				{
					hurryTimer -= elapsed;

					if (hurryTimer <= 0L)
					{
						moveSpeed = 100;
						hurryTimer = -1L;

						if (token.isStopped())
						{
							token.setAnimation(savedAnim, true);
							token.setStopped(false);
						}
					}
				}

				// While frozen the token neither walks nor acts; each update shows the frozen
				// animation instead.
				if (moveSpeed != -1)
				{
					// Walking: steer toward the chosen cell, and once moveToward reports arrival
					// through cellPending, decide whether to act there.
					if (phase != 1)
					{
						switch (cell)
						{
							case 0:
								moveToward(tokenX, tokenY, cellX0, cellY0);
								break;

							case 1:
								moveToward(tokenX, tokenY, cellX1, cellY1);
								break;

							case 2:
								moveToward(tokenX, tokenY, cellX2, cellY2);
								break;

							case 3:
								moveToward(tokenX, tokenY, cellX3, cellY3);
								break;

							case 4:
								moveToward(tokenX, tokenY, cellX4, cellY4);
								break;

							case 5:
								moveToward(tokenX, tokenY, cellX5, cellY5);
								break;

							case 6:
								moveToward(tokenX, tokenY, cellX6, cellY6);
								break;

							case 7:
								moveToward(tokenX, tokenY, cellX7, cellY7);
								break;

							case 8:
								moveToward(tokenX, tokenY, cellX8, cellY8);
								break;
						}

						if (cellPending)
						{
							if (phase == 0)
							{
								// Arriving empty-handed at an item cell starts a pick; arriving at
								// the lucky cell with a kind in hand starts a delivery; any other
								// arrival just ends the walk.
								if (cellKind[cell] != 1 && cellKind[cell] != 0)
								{
									if (pendingKind == 0)
									{
										savedAnim = token.cell.sprite.getFrameIndex();
										token.setAnimation(19, true);
										phase = 1;
									}
								}

								if (cellKind[cell] == 1 && pendingKind != 0)
								{
									savedAnim = token.cell.sprite.getFrameIndex();
									token.setAnimation(3, true);
									phase = 1;
								}
							}

							// lastCell keeps the arrival for phase 1, which reads its kind.
							lastCell = cell;
							cell = -1;
							cellPending = false;
						}
					}
					else if (cellKind[lastCell] != 1)
					{
						// Acting at an item cell: its kind becomes the carried one, and when
						// actionTimer runs out the item is taken off the board.
						pendingKind = cellKind[lastCell];
						actionTimer -= elapsed;

						if (actionTimer <= 0L)
						{
							int cellIdx = lastCell;
							// Shows the carried item on the token, using the same sprite id that
							// loaded that kind's cell image.
							token.setFlag(10007, true);

							switch (cellKind[cellIdx])
							{
								case 3:
									token.setFlag(10013, true);
									break;

								case 4:
									token.setFlag(10011, true);
									break;

								case 5:
									token.setFlag(10012, true);
									break;

								case 6:
									token.setFlag(10010, true);
									break;

								case 7:
									token.setFlag(10009, true);
									break;

								case 8:
									token.setFlag(10008, true);
									break;
							}

							// Speed tier from cellInfo: 0 gives 25, 1 gives 60, 2 gives 100, and
							// kind 8's -1 keeps the current speed; a running kind 8 effect keeps
							// its own speed. Kind 7 has tier 0, so the token crawls at 25 until it
							// delivers.
							int tier = cellInfo[cellKind[cellIdx]][2];

							if (hurryTimer == -1L)
							{
								switch (tier)
								{
									case 0:
										moveSpeed = 25;
										break;

									case 1:
										moveSpeed = 60;
										break;

									case 2:
										moveSpeed = 100;
										break;
								}
							}

							// cellDone empties the cell and lowers cellCount; resetPick ends phase
							// 1 and restores the walking animation.
							cellDone(cellIdx);
							resetPick();
						}
					}
					else
					{
						// Acting at the lucky cell delivers the carried kind: speed goes back to
						// 100 and the kind's points from cellInfo are scored.
						resetPick();
						int kind = pendingKind;
						moveSpeed = 100;
						token.prepare();
						int pts = cellInfo[kind][1];

						// Kind 8 rolls one of five effects: speed 60 with 20 points, 10 s at 100,
						// 10 s at 25, speed 60 with 20 s more time, or a 5 s freeze.
						if (kind == 8)
						{
							int mode = Screen.random(0, 4);

							switch (mode)
							{
								case 0:
									moveSpeed = 60;
									pts = 20;
									break;

								case 1:
									moveSpeed = 100;
									hurryTimer = 10000L;
									break;

								case 2:
									moveSpeed = 25;
									hurryTimer = 10000L;
									break;

								case 3:
									moveSpeed = 60;
									timeLeft += 20000L;
									break;

								case 4:
									moveSpeed = -1;
									hurryTimer = 5000L;
									token.setStopped(true);
									break;
							}
						}

						pendingKind = 0;

						// Kinds 0 and 1 have -1 points in cellInfo and score nothing.
						if (pts != -1)
						{
							score += pts;
							Menu.flash(pts, 4);
						}
					}
				}
				else
				{
					savedAnim = token.cell.sprite.getFrameIndex();
					token.setAnimation(8, true);
				}

				// Spawning and cell lifetimes pause while the token acts at a cell.
				if (phase != 1)
				{
					spawnTimer += elapsed;

					if (spawnTimer >= spawnInterval)
					{
						// Roulette over the nine cells: cellWeights for each difficulty sums to
						// 100. If the chosen cell is occupied, the next empty cell after it is
						// taken. If none is found, nothing spawns this round.
						if (cellCount < 9)
						{
							int r = Screen.random(0, 100);
							int acc = 0;

							for (int i = 0; i < cellKind.length; i++)
							{
								acc += cellWeights[difficulty][i];

								if (r <= acc && cellKind[i] == 0)
								{
									// Second roulette over kinds 2 to 8 by the cellInfo weights,
									// which sum to 100; the chosen kind gets its lifetime for this
									// difficulty from kindLifetimes.
									int pick = Screen.random(0, 100);
									int sum = 0;

									for (int k = 2; k <= 8; k++)
									{
										sum += cellInfo[k][0];

										if (pick <= sum)
										{
											cellTimers[i] = kindLifetimes[difficulty][k];
											cellKind[i] = k;
											cellCount++;
											break;
										}
									}

									break;
								}
							}
						}

						// The spawn timer restarts even when no cell was free.
						spawnTimer = 0L;
					}

					for (int i = 0; i < cellTimers.length; i++)
					{
						cellTimers[i] -= elapsed;

						// Expiry rule: difficulty 0 clears only kind 7, difficulty 1 every kind
						// but the lucky cell, difficulty 2 every kind, and there cellDone moves
						// the lucky cell elsewhere.
						if (cellTimers[i] <= 0L && cellKind[i] != 0 && (difficulty == 0 ? cellKind[i] == 7 : difficulty != 1 || cellKind[i] != 1))
							cellDone(i);
					}
				}
			}
		}

		if (stage == 1 && !closing)
		{
			token.cell.update(elapsed);

			meterTimer -= elapsed;

			// Each meterMax ms the gauge drains by 1, or by 2 on difficulty 1.
			if (meterTimer <= 0L)
			{
				if (difficulty == 0)
					meter--;
				else if (difficulty == 1)
					meter -= 2;
				else
					meter--;

				meterTimer = meterMax;
			}

			stepTimer -= elapsed;

			// Cursor step: going right it leaves symbol 0 behind and rolls the new slot; at slot 4
			// it turns back, blanking each slot it leaves and rolling the one it enters, and from
			// -1 it turns right again. Path from -1: 0, 1, 2, 3, 4, 3, 2, 1, 0, -1, 0 and so on.
			if (stepTimer <= 0L)
			{
				rollStepTimer();

				if (dir == 1)
				{
					if (cursorIdx == 4)
					{
						dir = -1;
						slotStates[cursorIdx] = -1;
						cursorIdx--;
						rollSlot(cursorIdx);
					}
					else
					{
						if (cursorIdx > -1)
							slotStates[cursorIdx] = 0;

						cursorIdx++;
						rollSlot(cursorIdx);
					}
				}
				else if (cursorIdx == -1)
				{
					dir = 1;
					cursorIdx++;
					rollSlot(cursorIdx);
				}
				else
				{
					slotStates[cursorIdx] = -1;
					cursorIdx--;

					if (cursorIdx >= 0)
						rollSlot(cursorIdx);
				}
			}

			// Popups live 300 ms; their age also drives their rise in paint.
			for (int i = 0; i < 10; i++)
				if (popupType[i] != -1)
				{
					if (popupTime[i] >= 300L)
					{
						popupType[i] = -1;
						popupTime[i] = 0L;
						popupX[i] = 0;
					}
					else
						popupTime[i] += elapsed;
				}

			// An empty gauge is noted one update and ends the stage as lost on the next, even if a
			// press lifts the gauge in between.
			if (meterEmpty)
			{
				won = false;
				finishStage();
			}
			else
			{
				if (meter <= 0)
					meterEmpty = true;

				if (meter >= 60)
				{
					won = true;
					finishStage();
				}
			}
		}

		if (stage == 2)
			updateStage2(elapsed);

		if (stage == 3)
			updateStage3(elapsed);
	}

	/**
	 * Applies one input: dx and dy move the stage 3 cursor, key is the pressed key code. Stage 2
	 * takes input only in phase 0, stage 3 only when the hammer is idle in phase 1.
	 */
	public static void handleEvent(int dx, int dy, int key)
	{
		// Input is ignored only while a kind 8 freeze is running.
		if (stage == 0 && (hurryTimer == -1L || moveSpeed != -1))
		{

			// A new target is accepted only while walking, never for key 5, and not when it is the
			// cell already targeted; key 4 is an alias for the centre key 14.
			if (phase != 1 && key != 5 && (cell != key - 10 && (key != 4 || cell != 4)))
			{
				switch (key)
				{
					case 10:
						cell = 0;
						faceTarget(cellX0, cellY0);
						break;

					case 11:
						cell = 1;
						faceTarget(cellX1, cellY1);
						break;

					case 12:
						cell = 2;
						faceTarget(cellX2, cellY2);
						break;

					case 13:
						cell = 3;
						faceTarget(cellX3, cellY3);
						break;

					case 4:
					case 14:
						cell = 4;
						faceTarget(cellX4, cellY4);
						break;

					case 15:
						cell = 5;
						faceTarget(cellX5, cellY5);
						break;

					case 16:
						cell = 6;
						faceTarget(cellX6, cellY6);
						break;

					case 17:
						cell = 7;
						faceTarget(cellX7, cellY7);
						break;

					case 18:
						cell = 8;
						faceTarget(cellX8, cellY8);
						break;
				}

				// Remembers where the walk starts, and clears velocity and aligned so moveToward
				// sets a fresh heading on the next update.
				if (key >= 10 && key <= 18 || key == 4)
				{
					pickX = Screen.cellToX(token.cell.cellX) + token.cell.offsetX;
					pickY = Screen.cellToY(token.cell.cellY) + (32 - token.cell.offsetY);
				}

				token.cell.vx = 0;
				token.cell.vy = 0;
				aligned = false;
			}
		}

		if (stage == 1)
		{
			switch (key)
			{
				case 4:
					// Pressing on the cursor's slot: symbol 1 adds 5, symbol 2 costs 10, symbol 0
					// costs 2, and either loss ends the boost. The popup's x is the slot's left
					// edge, as paint draws it.
					if (cursorIdx != -1)
					{
						if (slotStates[cursorIdx] == 1)
						{
							meter += 5;
							addPopup(1, slotGap * (cursorIdx + 1) + GameCanvas.images[16].getWidth() * cursorIdx);
						}
						else if (slotStates[cursorIdx] == 2)
						{
							meter -= 10;
							boosted = false;
							addPopup(2, slotGap * (cursorIdx + 1) + GameCanvas.images[16].getWidth() * cursorIdx);
						}
						else if (slotStates[cursorIdx] == 0)
						{
							meter -= 2;
							boosted = false;
							addPopup(0, slotGap * (cursorIdx + 1) + GameCanvas.images[16].getWidth() * cursorIdx);
						}

						// A zero step timer moves the cursor off the pressed slot on the next
						// update.
						stepTimer = 0L;
					}

					GameCanvas.repaintAll();
					break;

				case 5:
					timeLeft = 0L;
					break;

				default:
					GameCanvas.repaintAll();
					break;
			}
		}

		// Stage 2 reacts only while playing, not during the end countdown.
		if (stage == 2 && phase == 0)
		{

			switch (key)
			{
				case 4:
				case 9:
				case 11:
				case 17:
					// Keys 4, 9, 11 and 17 are the four item key codes in itemIcons; every press
					// counts as a shot.
					shots++;

					// Candidates are items within a quarter of the screen width of the catch
					// window's centre; bound narrows to the closest one, whose position in cand is
					// kept in zone.
					int bound = Screen.getWidth() * 25 / 100;
					int zone = -1;
					int n = 0;
					int[] cand = new int[items.length];

					for (int i = 0; i < cand.length; i++)
						cand[i] = -1;

					for (int i = 0; i < items.length; i++)
					{
						if (items[i][0] == -1 || items[i][1] == -1 || items[i][2] == -1)
							continue;

						int d = Screen.abs(items[i][0] - (barX1 + (barX2 - barX1) / 2));

						if (d < Screen.getWidth() * 25 / 100)
						{
							cand[n] = i;

							if (d < bound)
							{
								zone = n;
								bound = d;
							}

							n++;
						}
					}

					// With no candidate near the window the press has no further effect.
					if (zone != -1)
					{
						boolean hit = false;

						for (int i = 0; i < n; i++)
						{
							int s = cand[i];

							// A catch needs a candidate whose key matches the press and whose x
							// lies inside the window; the first such candidate is taken, which
							// need not be the closest.
							if (itemIcons[items[s][2]] == key && items[s][0] >= barX1 && items[s][0] <= barX2)
							{
								items[s][0] = -1;
								items[s][1] = -1;
								items[s][2] = -1;
								collected++;
								flashKind = 1;
								flashTimer = 500L;
								hit = true;
								hits++;
								catchTimer = 700L;
								break;
							}
						}

						// A wrong key, or nothing matching inside the window, is a miss: the
						// closest candidate is removed unless it is still right of the window, the
						// bar fires, slotLevel rises and every watcher loses one tolerance.
						if (!hit)
						{
							if (items[cand[zone]][0] <= barX2)
							{
								items[cand[zone]][0] = -1;
								items[cand[zone]][1] = -1;
								items[cand[zone]][2] = -1;
								hits++;
							}

							bar.fire();
							lastShot = shots;
							stepLevel(1);

							for (int i = 0; i < otherIdx.length; i++)
								if (otherIdx[i] != -1)
									otherLeft[i]--;

							flashKind = 2;
							flashTimer = 500L;
							misses++;
						}
					}
					break;

				case 5:
					timeLeft = 0L;
					return;
			}

			GameCanvas.repaintAll();

			// Catching targetCount items wins; otherwise clean streaks earn recovery below.
			if (collected >= targetCount)
			{
				won = true;
				phase = 1;
				endTimer = 2000L;
			}
			else
			{
				// After 10 shots with no miss, and 10 since the previous drop, slotLevel drops by
				// one.
				if (lastShot <= shots - 10 && lastAdd <= shots - 10)
				{
					stepLevel(-1);
					lastAdd = shots;
				}

				// Also once per 10 clean shots, each watcher still present gains one tolerance, up
				// to its starting value less the watchers already gone at or before its index; if
				// any gained, one miss is forgiven.
				if (lastShot <= shots - 10 && lastBump <= shots - 10)
				{
					int cnt = 0;
					boolean any = false;

					for (int i = 0; i < otherIdx.length; i++)
					{
						if (otherIdx[i] != -1 && otherLeft[i] <= 0)
							cnt++;

						if (otherIdx[i] != -1 && otherLeft[i] > 0 && otherLeft[i] < i + 2 + (4 - otherCount) - cnt)
						{
							otherLeft[i]++;
							any = true;
						}
					}

					if (any)
						misses--;

					lastBump = shots;
				}

				checkFinish();
			}
		}

		if (stage == 3)
		{
			// The hammer animation must finish before the cursor can move or hit.
			boolean free = !sprites[6].isPlaying();

			if (phase == 1 && free)
			{
				if (dx != 0 || dy != 0)
				{
					// The cursor is clamped to the 3 by 3 board.
					cursorCol += dx;

					if (cursorCol > 2)
						cursorCol = 2;

					if (cursorCol < 0)
						cursorCol = 0;

					cursorRow += dy;

					if (cursorRow > 2)
						cursorRow = 2;

					if (cursorRow < 0)
						cursorRow = 0;
				}

				switch (key)
				{
					case 4:
					case 14:
						int idx = cursorCol;
						int row = cursorRow;
						idx += row * 3;

						// Slot index is row * 3 + column. Hitting a piece in state 0 or 3 marks it
						// hit and counts it off; hitting a state 1 piece, one shown to remember,
						// zeroes the time so the stage ends as lost while pieces remain.
						if (grid[idx][3] == 0 || grid[idx][3] == 3)
						{
							grid[idx][3] = 2;
							cellCount--;
							sprites[6].playOnce();
						}
						else if (grid[idx][3] == 1)
						{
							won = false;
							timeLeft = 0L;
						}
						break;
				}
			}

			// Any movement or key repaints.
			if (dx != 0 || dy != 0 || key != 0)
				GameCanvas.repaintAll();
		}
	}

	/**
	 * Drawn under a type 1 popup: the HUD, the popup and three slots showing the difficulty,
	 * filled up to it, so the first slot is always filled.
	 */
	private static void paintBonus(Graphics g)
	{
		if (Popup.visible && Popup.getType() == 1)
		{
			paintHud(g);
			Popup.paint(g);
			SpriteRenderer.drawText(g, 391, 48, GameScene.buttonRowY, Graphics.VCENTER | Graphics.LEFT);
			g.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
			int slot1Image = 11;

			if (difficulty >= 0)
				slot1Image = 12;

			g.drawImage(GameCanvas.images[slot1Image], GameScene.slotX1, GameScene.buttonRowY, Graphics.VCENTER | Graphics.LEFT);
			int slot2Image = 11;

			if (difficulty >= 1)
				slot2Image = 12;

			g.drawImage(GameCanvas.images[slot2Image], GameScene.slotX2, GameScene.buttonRowY, Graphics.VCENTER | Graphics.LEFT);
			int slot3Image = 11;

			if (difficulty >= 2)
				slot3Image = 12;

			g.drawImage(GameCanvas.images[slot3Image], GameScene.slotX3, GameScene.buttonRowY, Graphics.VCENTER | Graphics.LEFT);
		}
	}

	/**
	 * Draws the running stage; during a fade only the difficulty panel shows, and only once the
	 * fade has started.
	 */
	public static void paint(Graphics g)
	{
		if (!active)
			return;

		if (GameScene.isFading())
		{
			if (GameScene.fadeStarted)
				paintBonus(g);

			return;
		}

		if (Popup.visible && Popup.getType() == 1)
		{
			paintBonus(g);
			return;
		}

		if (stage == 0)
		{
			g.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
			g.setColor(9485340);
			Screen.fillRect(g, 0, 0, Screen.getWidth(), Screen.getHeight());

			for (int i = 0; i < cellKind.length; i++)
			{
				g.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
				// Cell i is at column i % 3 and row i / 3; for i = 5 that is column 2, row 1, the
				// right middle cell.
				int x = cellX0 + i % 3 * (cellX1 - cellX0);
				int y = cellY0 + i / 3 * (cellY3 - cellY0);
				g.drawImage(cardImages[0], x - 16, y, Graphics.VCENTER | Graphics.HCENTER);
				g.drawImage(cardImages[1], x + 16, y, Graphics.VCENTER | Graphics.HCENTER);

				switch (cellKind[i])
				{
					case 0:
						break;

					case 1:
						// The lucky cell, on 2, 5 or 8, draws its banner a sixth of the width
						// right of the cell centre.
						int bx = 0;
						int by = 0;

						if (i == 2)
						{
							bx = cellX2;
							by = cellY2;
						}
						else if (i == 5)
						{
							bx = cellX5;
							by = cellY5;
						}
						else if (i == 8)
						{
							bx = cellX8;
							by = cellY8;
						}

						bx += Screen.getWidth() / 6;
						GameCanvas.banner.paint(g, bx, by);

						// On difficulty 0 hint effects mark where to go next: the lucky cell while
						// carrying, the item cells while empty-handed.
						if (difficulty == 0 && pendingKind != 0)
							Effects.draw(g, i + 1, x - 20, y - 20, false);
						break;

					default:
						int offY = imgOffset;

						// Items other than kind 2 sit on the kind 2 image, shifted by imgOffset.
						if (cellKind[i] != 2)
							g.drawImage(cellImages[2], x, y, Graphics.BOTTOM | Graphics.HCENTER);
						else
							offY = 0;

						g.drawImage(cellImages[cellKind[i]], x, y + offY, Graphics.BOTTOM | Graphics.HCENTER);

						if (difficulty == 0 && pendingKind == 0)
							Effects.draw(g, i + 1, x - 20, y - 20, false);
						break;
				}

				g.setColor(1203864);
			}

			g.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
			Screen.drawSprite(g, token.cell);
			SpriteRenderer.flush();
			paintHud(g);
			g.drawImage(GameCanvas.images[9], GameScene.nameX, GameScene.buttonRowY, Graphics.VCENTER | Graphics.LEFT);
			SpriteRenderer.drawText(g, 375, GameScene.nameX + GameCanvas.images[9].getWidth(), GameScene.buttonRowY, Graphics.VCENTER | Graphics.LEFT);
			g.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
			// The right label sits at the right margin, pushed further right when the left label
			// would overlap it, so bx is the larger of the two positions.
			int rx = Screen.getWidth() - (GameScene.nameX << 1) - GameCanvas.images[24].getWidth();
			int dx;
			int bx = (dx = GameScene.nameX + GameCanvas.images[9].getWidth() + SpriteRenderer.textWidth(375)) >= rx ? dx : rx;
			g.drawImage(GameCanvas.images[24], bx, GameScene.buttonRowY, Graphics.VCENTER | Graphics.LEFT);
			SpriteRenderer.drawText(g, 376, bx + GameCanvas.images[24].getWidth(), GameScene.buttonRowY, Graphics.VCENTER | Graphics.LEFT);
			g.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
		}

		if (stage == 1)
		{
			g.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
			g.setColor(16047252);
			Screen.fillRect(g, 0, 0, Screen.getWidth(), Screen.getHeight());
			GameCanvas.paintWorld(g);
			paintLogo(g);

			if (GameCanvas.banner != null)
				GameCanvas.banner.paint(g, GameCanvas.banner.getBounds()[2] / 2, Screen.getHeight() / 2);

			Menu.panel.draw(g, Screen.getWidth() / 2, (Screen.getHeight() - 48) * 5 / 6 - token.cell.height / 2);
			Screen.drawSprite(g, token.cell);
			g.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
			int meterFill;

			// Fill height scales meter out of 60 in whole percent: meter 30 gives 50, so half of
			// meterH. Exactly 60 uses meterH so rounding cannot leave it short.
			if (meter == 60)
				meterFill = meterH;
			else
				meterFill = meterH * (meter * 100 / 60) / 100;

			g.setColor(18789);
			Screen.fillRect(g, meterX, meterY, meterW, meterH);
			g.setColor(12805384);
			g.drawLine(meterX, meterY, meterX, meterY + meterH - 1);
			g.drawLine(meterX + meterW - 1, meterY, meterX + meterW - 1, meterY + meterH - 1);
			g.setColor(15719698);
			// The fill is inset by a fifth of the gauge width on each side.
			int inset = meterW / 5;
			Screen.fillRect(g, meterX + inset, meterY + meterH - meterFill, meterW - (inset << 1), meterFill);
			g.drawImage(GameCanvas.images[14], meterX + meterW / 2, meterY - GameCanvas.images[14].getHeight() / 3, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(GameCanvas.images[15], meterX + meterW / 2, meterY + meterH, Graphics.VCENTER | Graphics.HCENTER);
			GameCanvas.paintMarkRight(g, meterX + meterW, meterY + meterH - meterFill + 1);
			GameCanvas.paintMarkLeft(g, meterX, meterY + meterH - meterFill);
			paintHud(g);

			for (int i = 0; i < slotStates.length; i++)
			{

				switch (slotStates[i])
				{
					case 0:
						g.drawImage(GameCanvas.images[16], slotGap * (i + 1) + GameCanvas.images[16].getWidth() * i, slotY, Graphics.VCENTER | Graphics.LEFT);
						break;

					case 1:
						g.drawImage(GameCanvas.images[14], slotGap * (i + 1) + GameCanvas.images[14].getWidth() * i, slotY, Graphics.VCENTER | Graphics.LEFT);
						break;

					case 2:
						g.drawImage(GameCanvas.images[15], slotGap * (i + 1) + GameCanvas.images[15].getWidth() * i, slotY, Graphics.VCENTER | Graphics.LEFT);
						break;
				}
			}


			for (int i = 0; i < 10; i++)
				if (popupType[i] != -1)
				{
					// Popups rise 24 pixels over their 300 ms lifetime
					int py = (int) (slotY - 24L * popupTime[i] / 300L);

					switch (popupType[i])
					{
						case 0:
							g.drawImage(GameCanvas.images[16], popupX[i], py, Graphics.VCENTER | Graphics.LEFT);
							break;

						case 1:
							g.drawImage(GameCanvas.images[14], popupX[i], py, Graphics.VCENTER | Graphics.LEFT);
							break;

						case 2:
							g.drawImage(GameCanvas.images[15], popupX[i], py, Graphics.VCENTER | Graphics.LEFT);
							break;
					}
				}
		}

		if (stage == 2)
			paintStage2(g);

		if (stage == 3)
			paintStage3(g);
	}

	/**
	 * Called twice per stage. The first call sets closing and, on a win, computes finalScore and
	 * the rewards, then shows the result popup; the next call releases what the stage built and
	 * restores the token.
	 */
	public static void leaveStage()
	{
		if (!active)
			return;

		if (!closing)
		{
			closing = true;

			if (won)
			{
				if (stage == 0)
				{
					int tier;

					if (difficulty == 0)
						tier = 0;
					else if (difficulty == 1)
						tier = 1;
					else
						tier = 2;

					finalScore = score;

					// Scoring at least twice the target earns the bonus popup.
					if (score >= targetScore << 1)
						bonus = true;

					// The held item's object type chooses which Menu counter is lowered by this
					// difficulty's table entry, and the power the token gets, which is column 3 of
					// the same row doubled.
					switch (GameCanvas.objectTypes[GameScene.heldItem])
					{
						case 116:
							Menu.adjust(5,  -GameCanvas.values[5][tier]);
							token.setPower(0, (short) (GameCanvas.values[5][3] << 1));
							break;

						case 30:
							Menu.adjust(1,  -GameCanvas.values[1][tier]);
							token.setPower(0, (short) (GameCanvas.values[1][3] << 1));
							break;

						case 64:
							Menu.adjust(2,  -GameCanvas.values[2][tier]);
							token.setPower(0, (short) (GameCanvas.values[2][3] << 1));
							break;

						case 79:
							Menu.adjust(4,  -GameCanvas.values[4][tier]);
							token.setPower(0, (short) (GameCanvas.values[4][3] << 1));
							break;

						case 424:
							Menu.adjust(3,  -GameCanvas.values[3][tier]);
							token.setPower(0, (short) (GameCanvas.values[3][3] << 1));
							break;
					}

					// The stage score is added to Menu counter 0.
					Menu.adjust(0, finalScore);
					GameCanvas.playSound(2);
				}

				if (stage == 1)
				{
					int tier;

					if (difficulty == 0)
						tier = 0;
					else if (difficulty == 1)
						tier = 1;
					else
						tier = 2;

					int boostPts = 0;

					if (boosted)
					{
						boostPts = 20;
						bonus = true;
					}

					Progress.addExperience(selIdx);

					// Each pair of object types maps to one row of GameCanvas.values; the reward
					// is the difficulty's entry doubled plus the boost. The last group of types
					// scores 0 and only sets the power.
					switch (GameCanvas.objectTypes[GameScene.heldItem])
					{
						case 167:
						case 188:
							finalScore = (GameCanvas.values[8][tier] << 1) + boostPts;
							Menu.setAttractionLevel(0, finalScore);
							token.setPower(1, (short) (GameCanvas.values[8][3] << 1));
							break;

						case 230:
						case 209:
							finalScore = (GameCanvas.values[9][tier] << 1) + boostPts;
							Menu.setAttractionLevel(1, finalScore);
							token.setPower(1, (short) (GameCanvas.values[9][3] << 1));
							break;

						case 273:
						case 251:
							finalScore = (GameCanvas.values[10][tier] << 1) + boostPts;
							Menu.setAttractionLevel(2, finalScore);
							token.setPower(1, (short) (GameCanvas.values[10][3] << 1));
							break;

						case 294:
						case 316:
							finalScore = (GameCanvas.values[11][tier] << 1) + boostPts;
							Menu.setAttractionLevel(3, finalScore);
							token.setPower(1, (short) (GameCanvas.values[11][3] << 1));
							break;

						case 359:
						case 337:
							finalScore = (GameCanvas.values[12][tier] << 1) + boostPts;
							Menu.setAttractionLevel(4, finalScore);
							token.setPower(1, (short) (GameCanvas.values[12][3] << 1));
							break;

						case 401:
						case 380:
							finalScore = (GameCanvas.values[13][tier] << 1) + boostPts;
							Menu.setAttractionLevel(5, finalScore);
							token.setPower(1, (short) (GameCanvas.values[13][3] << 1));
							break;

						case 460:
							finalScore = (GameCanvas.values[15][tier] << 1) + boostPts;
							Menu.setAttractionLevel(7, finalScore);
							token.setPower(1, (short) (GameCanvas.values[15][3] << 1));
							break;

						case 831:
						case 845:
						case 859:
						case 873:
						case 887:
							finalScore = 0;
							token.setPower(1, (short) (GameCanvas.values[7][3] << 1));
							break;
					}

					// With an entry of 30 and the boost, (30 << 1) + 20 = 80, then 80 / 10 *
					// Menu.scale = 8 * Menu.scale.
					finalScore = finalScore / 10 * Menu.scale;
					GameCanvas.playSound(9);
				}

				if (stage == 2)
				{
					// Counts watchers still tolerating misses, so fewer misses leave more of them
					// to pay out.
					int active = 0;

					for (int i = 0; i < otherIdx.length; i++)
						if (otherIdx[i] != -1 && otherLeft[i] > 0)
							active++;

					finalScore = 0;

					// slotLevel 0 pays 3 per watcher, 1 pays 2, 2 pays 1, 3 a flat 1, each plus
					// values[31][3]; levels 0 and 1 also give the bonus. Level 0 with three
					// watchers and an entry of 5 gives 14, doubled to 28 on difficulty 1 or 2.
					switch (slotLevel)
					{
						case 3:
							finalScore = 1 + GameCanvas.values[31][3];
							break;

						case 2:
							finalScore = active + GameCanvas.values[31][3];
							break;

						case 1:
							finalScore = (active << 1) + GameCanvas.values[31][3];
							bonus = true;
							break;

						case 0:
							finalScore = active * 3 + GameCanvas.values[31][3];
							bonus = true;
							break;
					}

					if (difficulty == 1 || difficulty == 2)
						finalScore <<= 1;

					token.setPower(2, (short) finalScore);
					GameCanvas.playSound(4);
				}

				if (stage == 3)
				{
					// When Menu.isFull(20) holds the reward is 0; otherwise the rating is raised
					// to the table entry plus a step of rating / 100, / 50 or / 20 by difficulty,
					// at least 1.
					boolean full = Menu.isFull(20);
					int total = 0;

					if (full)
						finalScore = 0;
					else
						total = Menu.rating();

					if (difficulty == 0)
					{
						if (!full)
						{
							// Reward is the new rating as a percentage of the old: rating 250 on
							// difficulty 0 gives step 2; with an entry of 40 the new rating is 42,
							// and 42 * 100 / 250 = 16.
							int q = total / 100;
							int step = q > 0 ? q : 1;
							int next = GameCanvas.values[18][0] + step;
							finalScore = next * 100 / total;
							Menu.setRating(next);
						}

						token.setPower(3, (short) (GameCanvas.values[18][3] << 1));
					}
					else if (difficulty == 1)
					{
						if (!full)
						{
							int q = total / 50;
							int step = q > 0 ? q : 1;
							int next = GameCanvas.values[18][1] + step;
							finalScore = next * 100 / total;
							Menu.setRating(next);
						}

						token.setPower(3, (short) (GameCanvas.values[18][3] << 1));
					}
					else
					{
						if (!full)
						{
							int q = total / 20;
							int step = q > 0 ? q : 1;
							int next = GameCanvas.values[18][2] + step;
							finalScore = next * 100 / total;
							Menu.setRating(next);
						}

						token.setPower(3, (short) (GameCanvas.values[18][3] << 1));
					}

					finalScore *= Menu.scale;
					GameCanvas.playSound(3);

					// The cap applies after scaling.
					if (finalScore > 100)
						finalScore = 100;
				}
			}

			SpriteRenderer.clear();

			if (won)
				Menu.show(11, true);
			else
				Menu.show(10, true);

			int flag = 0;

			if (bonus)
				flag = 1;

			// Win popups are 382 + stage * 2, plus 1 with the bonus, so stage 2 with the bonus
			// shows 387; losses show 389.
			Popup.show(won ? 382 + (stage << 1) + flag : 389, 8, won ? -2 : -3, 0, 2, selIdx);
		}
		else
		{
			// Second call: release what the stage built and put the token back in the world.
			if (stage == 0)
			{
				cellKind = null;
				cellTimers = null;
				cardImages = null;
				for (int i = 0; i < cellImages.length; i++)
				{
					cellImages[i] = null;
				}

				switch (animId)
				{
					case 116:
						// Searches down the column, from the tile the token stands on, for a tile
						// where neither placement check passes, and stands the token on it. Past
						// row 50 it falls back to a fixed tile.
						do
						{
							tileY++;

							if (tileY + 1 > 50)
							{
								tileX = 23;
								tileY = 5;
								break;
							}
						} while (Menu.hasTile(tileX, tileY, 1) || Menu.hasTile(tileX, tileY, 2));

						token.moveTo(tileX, tileY - 1);
						break;

					default:
						token.moveTo(tileX, tileY);
						break;
				}
			}

			if (stage == 1)
				releaseStage1();

			if (stage == 2)
			{
				releaseStage2();
			}

			if (stage == 3)
			{
				for (int i = 0; i < grid.length; i++)
				{
					grid[i] = null;
				}

				grid = null;

				for (int i = 0; i < slots.length; i++)
				{
					slots[i] = null;
				}

				slots = null;
				colors = null;

				for (int i = 0; i < cellImages.length; i++)
				{
					cellImages[i] = null;
				}

				for (int i = 0; i < sprites.length; i++)
				{
					sprites[i] = null;
				}

				cellKind = null;

				if (partner != null)
					partner.dispose();

				AnimatedSprite.setClip(0, 0, GameScene.viewWidth, GameScene.viewHeight);
				Menu.close(3);
			}

			// Back in the world the token plays one of two win animations or the loss animation.
			if (token != null)
			{
				token.reset();
				token.cell.vx = 0;
				token.cell.vy = 0;

				if (won)
				{
					if (Screen.random(0, 1) == 1)
						token.setAnimation(27, true);
					else
						token.setAnimation(28, true);
				}
				else
					token.setAnimation(10, true);

				token.setStopped(false);
			}

			// Back to idle; paint and leaveStage do nothing until the next enterStage.
			stage = -1;
			token = null;
			active = false;
		}
	}

	/**
	 * Opens the Menu screen that belongs to the running stage.
	 */
	public static void showBanner()
	{
		if (stage == 0)
			Menu.show(2, true);

		if (stage == 1)
			Menu.show(9, true);

		if (stage == 2)
			Menu.show(4, true);

		if (stage == 3)
			Menu.show(3, true);
	}

	/**
	 * Ends the stage through the first leaveStage call, then sets the result soft keys and a
	 * flash.
	 */
	private static void finishStage()
	{
		leaveStage();
		GameCanvas.setSoftKeyLabels(13, 26);
		Menu.flash(3);
	}

	/**
	 * Whether the Menu.items entry at index takes part in the running stage: the token in stages 0
	 * and 1, also the own item and watchers in stage 2, never in stage 3.
	 */
	public static boolean isCurrent(int index)
	{
		if (stage == -1)
			return false;

		if (stage == 0)
		{
			if (selIdx != index)
				return false;
			else
				return true;
		}

		if (stage == 1)
		{
			if (index != selIdx)
				return false;
			else
				return true;
		}

		if (stage == 2)
		{
			if (index == selIdx)
				return true;

			if (index == ownIdx)
				return true;

			for (int i = 0; i < otherIdx.length; i++)
				if (index == otherIdx[i])
					return true;

			return false;
		}

		if (stage == 3)
			return false;

		return false;
	}

	/**
	 * Empties cell idx. An item cell lowers cellCount; the lucky cell keeps its count and, on
	 * difficulty 2, reappears on a different right-hand cell with a new 25 to 35 s timer.
	 */
	private static void cellDone(int idx)
	{
		if (cellKind[idx] == 1)
		{
			if (difficulty == 2)
			{
				int next;

				// Move the lucky cell to a different one of the right-hand cells
				while ((next = 3 * Screen.random(1, 3) - 1) == luckyCell)
				{
				}

				luckyCell = next;
				cellKind[luckyCell] = 1;
				cellTimers[luckyCell] = Screen.random(25000, 35000);
			}
		}
		else
			cellCount--;

		cellKind[idx] = 0;
	}

	/**
	 * Ends an action at a cell: back to walking, with the 500 ms action delay and the saved
	 * animation restored.
	 */
	private static void resetPick()
	{
		phase = 0;
		cellPending = false;
		actionTimer = 500L;
		token.setAnimation(savedAnim, true);
	}

	/**
	 * Steers the token from (cx, cy) toward cell centre (tx, ty) for one update and signals
	 * arrival by setting cellPending once both velocity parts are zero.
	 */
	private static void moveToward(int cx, int cy, int tx, int ty)
	{
		// Moves ty to the same feet reference as cy, 32 pixels down.
		ty += 32;

		// Velocity is set only while that axis is idle and nothing has aligned, so the heading
		// chosen at the start is kept until arrival.
		if (token.cell.vx == 0 && !aligned)
			if (cx > tx)
				token.cell.vx = -moveSpeed;
			else if (cx < tx)
				token.cell.vx = moveSpeed;

		if (token.cell.vy == 0 && !aligned)
			if (cy < ty)
				token.cell.vy = -moveSpeed;
			else if (cy > ty)
				token.cell.vy = moveSpeed;

		// Within 5 pixels an axis stops, and aligned then keeps the other axis from being
		// restarted.
		if (Screen.abs(cx - tx) <= 5)
		{
			aligned = true;
			token.cell.vx = 0;
		}

		if (Screen.abs(cy - ty) <= 5)
		{
			aligned = true;
			token.cell.vy = 0;
		}

		// Snap onto the target once the sprite has left the path between pick point and target
		if ((cx < pickX - 10 || cx > tx + 10) && (cx < tx - 10 || cx > pickX + 10) || (cy < pickY - 10 || cy > ty + 10) && (cy < ty - 10 || cy > pickY + 10))
		{
			Screen.placeSprite(token.cell, tx, ty - 64);
			token.cell.vx = 0;
			token.cell.vy = 0;
		}

		// Arrived: a random idle animation, 0 or 1, and cellPending tells update to handle the
		// cell.
		if (token.cell.vx == 0 && token.cell.vy == 0)
		{
			token.setAnimation(Screen.random(0, 1), true);
			cellPending = true;
			aligned = false;
		}
	}

	/**
	 * Turns the token toward (x, y) by the quadrant the point lies in relative to its feet
	 * position.
	 */
	private static void faceTarget(int x, int y)
	{
		if (tokenX < x)
		{
			if (tokenY > y)
				token.setFace(7, 7);
			else
				token.setFace(4, 4);
		}
		else if (tokenY > y)
			token.setFace(6, 6);
		else
			token.setFace(5, 5);
	}

	/**
	 * Time until the cursor's next step: 500 or 700 ms on difficulty 0, 400 to 600 on 1, 300 to
	 * 600 on 2, in 100 ms steps chosen about evenly.
	 */
	private static void rollStepTimer()
	{
		int r = Screen.random(0, 100);

		if (difficulty == 0)
		{
			if (r < 50)
				stepTimer = 500L;
			else
				stepTimer = 700L;
		}
		else if (difficulty == 1)
		{
			if (r < 33)
				stepTimer = 400L;
			else if (r < 66)
				stepTimer = 500L;
			else
				stepTimer = 600L;
		}
		else if (difficulty == 2)
		{
			if (r < 25)
				stepTimer = 300L;
			else if (r < 50)
				stepTimer = 400L;
			else if (r < 75)
				stepTimer = 500L;
			else
				stepTimer = 600L;
		}
	}

	/**
	 * Rolls the symbol under the cursor: 1 when r is below 45, 0 below 80, else 2, roughly 45%,
	 * 35% and 20%.
	 */
	private static void rollSlot(int idx)
	{
		int r;

		if ((r = Screen.random(0, 100)) < 45)
			slotStates[idx] = 1;
		else if (r < 80)
			slotStates[idx] = 0;
		else
			slotStates[idx] = 2;
	}

	/**
	 * Restores and saves the token's object, saves a slot value chosen by the held item's object
	 * type, then drops the stage 1 arrays and closes Menu screen 2.
	 */
	private static void releaseStage1()
	{
		Menu.items[selIdx].setAnim(animId);
		Slots.save(selIdx);
		Menu.items[selIdx].activate();

		switch (GameCanvas.objectTypes[GameScene.heldItem])
		{
			case 167:
			case 188:
			case 831:
				Slots.save(selIdx, 3);
				break;

			case 230:
			case 209:
			case 845:
				Slots.save(selIdx, 2);
				break;

			case 273:
			case 251:
			case 859:
				Slots.save(selIdx, 10);
				break;

			case 294:
			case 316:
			case 873:
				Slots.save(selIdx, 11);
				break;

			case 359:
			case 337:
			case 887:
				Slots.save(selIdx, 12);
				break;

			case 401:
			case 380:
				Slots.save(selIdx, 13);
				break;

			case 460:
				Slots.save(selIdx, 14);
				break;
		}

		slotStates = null;

		for (int i = 0; i < iconImages.length; i++)
			iconImages[i] = null;

		iconImages = null;
		Menu.close(2);
		popupType = null;
		popupTime = null;
		popupX = null;
	}

	/**
	 * Stores a popup of type t at x col in the first free slot; with all ten busy it overwrites
	 * slot 0.
	 */
	private static void addPopup(int t, int col)
	{
		int slot;

		for (slot = 0; slot < 10 && popupType[slot] != -1; slot++)
		{
		}

		if (slot == 10)
			slot = 0;

		popupType[slot] = t;
		popupTime[slot] = 0L;
		popupX[slot] = col;
	}

	/**
	 * Builds stage 3: the shared cell grid, colours, piece images and sprites, per-difficulty
	 * piece counts, the partner token and a first layout in phase 0, showing the pieces to
	 * remember for 4 s.
	 */
	private static void initStage3()
	{
		span = Screen.getHeight() - 48;
		cellX0 = Screen.getWidth() / 6;
		cellY0 = 12 + span / 6;
		cellX1 = Screen.getWidth() / 2;
		cellY1 = cellY0;
		cellX2 = Screen.getWidth() * 5 / 6;
		cellY2 = cellY0;
		cellX3 = cellX0;
		cellY3 = 12 + span / 2;
		cellX4 = cellX1;
		cellY4 = cellY3;
		cellX5 = cellX2;
		cellY5 = cellY3;
		cellX6 = cellX0;
		cellY6 = 12 + span * 5 / 6;
		cellX7 = cellX1;
		cellY7 = cellY6;
		cellX8 = cellX2;
		cellY8 = cellY6;
		// Play rows are spaced by gridBottom - gridTop, starting 12 pixels below the first cell
		// row.
		gridTop = 24 + span / 6;
		gridBottom = 12 + span / 2;
		grid = new int[9][4];
		phase = 0;
		timeLeft = 4000L;
		// Five colours are set; colours[5] stays 0, and typeCount, at most 5, never selects it.
		colors = new int[6];
		colors[0] = 6724095;
		colors[1] = 16751052;
		colors[2] = 16772659;
		colors[3] = 6750054;
		colors[4] = 16647429;
		cellImages = new Image[9];
		cellImages[2] = token.cell.sprite.getImage(10007);
		cellImages[3] = token.cell.sprite.getImage(10013);
		cellImages[4] = token.cell.sprite.getImage(10011);
		cellImages[5] = token.cell.sprite.getImage(10012);
		cellImages[6] = token.cell.sprite.getImage(10010);
		cellImages[7] = token.cell.sprite.getImage(10009);
		cellImages[8] = token.cell.sprite.getImage(10008);
		sprites = new AnimatedSprite[7];
		Cells.reset();

		// Scene cells of types 3, 7 and 32 to 35 supply sprite pieces 0 to 5; the hammer goes in
		// slot 6, held on frame 0 and suspended until a hit.
		for (int i = 0; i < Cells.count(); i++)
		{
			Cell cell;

			if ((cell = Cells.get(i)) != null)
				switch (cell.getType())
				{
					case 3:
						sprites[0] = cell.sprite;
						cell.playAnimation(1025, -1);
						break;

					case 7:
						sprites[1] = cell.sprite;
						break;

					case 32:
						sprites[5] = cell.sprite;
						break;

					case 33:
						sprites[4] = cell.sprite;
						break;

					case 34:
						sprites[3] = cell.sprite;
						break;

					case 35:
						sprites[2] = cell.sprite;
						break;
				}

			sprites[6] = Effects.hammer;
			sprites[6].setFrame(0);
			sprites[6].setSuspended(true);
		}

		imgOffset = token.cell.sprite.frameDelta(10007, 10011);

		// Difficulty 0 and 1 start with 2 or 3 colours, 2 pieces to remember and 4 on the board;
		// difficulty 2 with 3 or 4 colours, 3 and 6.
		if (difficulty == 0)
		{
			typeCount = Screen.random(2, 3);
			visibleRows = Screen.random(2, 2);
			totalRows = Screen.random(4, 4);
			maxLevels = 2;
			modeKind = 0;
		}
		else if (difficulty == 1)
		{
			typeCount = Screen.random(2, 3);
			visibleRows = Screen.random(2, 2);
			totalRows = Screen.random(4, 4);
			maxLevels = 2;
			modeKind = 0;
		}
		else
		{
			typeCount = Screen.random(3, 4);
			visibleRows = Screen.random(3, 3);
			totalRows = Screen.random(6, 6);
			maxLevels = 2;
			modeKind = 1;
		}

		slots = new int[9][2];

		for (int i = 0; i < slots.length; i++)
			slots[i][0] = -1;

		cellPending = false;
		partner = new Token(-1, -1, 1, Screen.random(0, 1));
		partner.cell.sprite.playOnce();
		layoutBoard();
		cursorCol = 0;
		cursorRow = 0;
		GameScene.setTool((short) 1);
		cellCount = 0;
		won = true;
		drawIdx = 0;
		waiting = false;
		level = 1;
		AnimatedSprite.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
	}

	/**
	 * Phase 0 shows the pieces for 4 s, then a popup, then the play layout; phase 1 runs the
	 * hammer and moves on to the next level or ends the stage. update returns while a popup is
	 * visible, so each waiting step resumes only after the popup closes.
	 */
	private static void updateStage3(long elapsed)
	{
		if (closing)
			return;

		timeLeft -= elapsed;

		if (phase == 0)
		{
			if (timeLeft <= 0L)
			{
				// First time out: show the popup and wait; the first update after it closes starts
				// play.
				if (!waiting)
				{
					Popup.show(381, 8, 100, 0, 1, selIdx);
					GameScene.setHint(390);
					waiting = true;
					return;
				}

				// Play time is 30, 20 or 15 s by difficulty.
				if (difficulty == 0)
					timeLeft = 30000L;
				else if (difficulty == 1)
					timeLeft = 20000L;
				else
					timeLeft = 15000L;

				phase = 1;
				cellPending = false;
				// Rebuilt for phase 1: remembered pieces move to random free slots as pieces to
				// avoid, and new pieces to hit are added.
				layoutBoard();
				waiting = false;
				return;
			}
		}
		else
		{
			if (phase == 1)
			{
				// The pair list is cleared on every play update, so the next memorise layout
				// starts with no used pairs.
				for (int i = 0; i < slots.length; i++)
					slots[i][0] = -1;

				GameScene.cursor.update(elapsed);
				sprites[6].update(elapsed);

				// A level is done once every piece is hit and the hammer has stopped; the first
				// pass shows a popup and raises the level, the next starts the new memorise phase.
				if (cellCount <= 0 && !sprites[6].isPlaying())
					if (!waiting)
					{
						for (int i = 0; i < slots.length; i++)
							slots[i][0] = -1;

						level++;

						// Winning takes maxLevels cleared boards.
						if (level > maxLevels)
						{
							won = true;
							finishStage();
							return;
						}

						// Second level: difficulty 1 moves to 3 or 4 colours with 3 and 6 pieces,
						// difficulty 2 to 4 or 5 colours with 4 and 9 pieces plus a token piece;
						// difficulty 0 keeps its settings.
						if (difficulty == 1)
						{
							typeCount = Screen.random(3, 4);
							visibleRows = Screen.random(3, 3);
							totalRows = Screen.random(6, 6);
							modeKind = 1;
						}
						else if (difficulty == 2)
						{
							typeCount = Screen.random(4, 5);
							visibleRows = Screen.random(4, 4);
							totalRows = Screen.random(9, 9);
							modeKind = 2;
						}

						Popup.show(380, 8, 100, 0, 1, selIdx);
						GameScene.setHint(390);
						waiting = true;
					}
					else
					{
						phase = 0;
						timeLeft = 4000L;
						layoutBoard();
						waiting = false;
					}

				// The hammer stays suspended while it is idle.
				sprites[6].setSuspended(!sprites[6].isPlaying());
			}

			// Time runs out only on a board with items still to find.
			if (timeLeft <= 0L && cellCount > 0)
				finishStage();
		}
	}

	/**
	 * Fills the board for the current phase. Phase 0 clears it and places visibleRows pieces;
	 * phase 1 first moves every piece to a random free slot as state 1, then adds totalRows -
	 * visibleRows pieces to hit, each with a kind and colour pair not used yet in the layout.
	 */
	private static void layoutBoard()
	{
		if (phase == 1)
		{
			// A moved piece may land back on its own slot, since clearSlot freed it first.
			for (int i = 0; i < grid.length; i++)
				if (grid[i][0] != -1)
				{
					int oldType = grid[i][0];
					clearSlot(i);
					int target;

					do
					{
						target = Screen.random(0, grid.length - 1);
					} while (grid[target][0] != -1);

					grid[target][0] = oldType;
					grid[target][1] = grid[i][1];
					grid[target][2] = grid[i][2];
					grid[target][3] = 1;
				}
		}
		else
			for (int i = 0; i < grid.length; i++)
				clearSlot(i);

		for (int i = 0; i < grid.length; i++)
		{
			// Stops after visibleRows pieces in phase 0, or totalRows - visibleRows in phase 1;
			// with 9 and 4 that is 5 new pieces, filling all nine slots.
			if (phase == 1 && i == totalRows - visibleRows || phase == 0 && i == visibleRows)
				break;

			if (phase == 1)
				cellCount++;

			int slot;

			do
			{
				slot = Screen.random(0, grid.length - 1);
			}
			while (grid[slot][0] != -1);

			int kindId;
			int color;
			int again;

			// Pick a kind and color pair that is not on the board yet
			do
			{
				again = 0;
				// kindId runs from 2 to cellImages.length + sprites.length - 2 = 14: 2 to 8 pick a
				// cell image, 9 to 14 pick sprite 0 to 5, leaving out the hammer.
				kindId = Screen.random(2, cellImages.length + sprites.length - 2);
				color = colors[Screen.random(0, typeCount - 1)];

				for (int s2 = 0; s2 < slots.length; s2++)
					if (slots[s2][0] == kindId && slots[s2][1] == color)
						again = 1;
			}
			while (again != 0);

			for (int s2 = 0; s2 < slots.length; s2++)
				if (slots[s2][0] == -1)
				{
					slots[s2][0] = kindId;
					slots[s2][1] = color;
					break;
				}

			grid[slot][2] = color;
			grid[slot][0] = kindId < cellImages.length ? 0 : 1;

			// With modeKind 2 the first piece of each layout becomes a token piece, in phase 0
			// unless the random roll is 0.
			if (modeKind == 2 && !cellPending)
			{
				if (Screen.random(0, 100) > 0 || phase == 1)
					grid[slot][0] = 2;

				cellPending = true;
			}

			grid[slot][3] = 0;

			switch (grid[slot][0])
			{
				case 0:
					grid[slot][1] = kindId;
					break;

				case 1:
					grid[slot][1] = kindId - cellImages.length;
					break;

				case 2:
					// Play layout: the partner copies the cursor token in every attribute but
					// lastKind, advancing until it differs there, and becomes the piece to hit in
					// state 3.
					if (phase == 1)
					{
						partner.cell.sprite.stop();
						partner.setKind(Menu.cursor.getKind());

						do
						{
							partner.advance();
						} while (lastKind == 0 && partner.getCol() == Menu.cursor.getCol() || lastKind == 1 && partner.getRow() == Menu.cursor.getRow() || lastKind == 2 && partner.getGroup() == Menu.cursor.getGroup() || lastKind == 3 && partner.getTier() == Menu.cursor.getTier() || lastKind == 4 && partner.getVariant() == Menu.cursor.getVariant());

						if (lastKind != 0)
							partner.setCol(Menu.cursor.getCol());

						if (lastKind != 1)
							partner.setRow(Menu.cursor.getRow());

						if (lastKind != 2)
							partner.setGroup(Menu.cursor.getGroup());

						if (lastKind != 3)
							partner.setTier(Menu.cursor.getTier());

						if (lastKind != 4)
							partner.setVariant(Menu.cursor.getVariant());

						partner.setLevel(Menu.cursor.getLevel());
						partner.setDone(true);
						grid[slot][3] = 3;
					}
					else
					{
						// Memorise layout: the cursor token advances to a new look and is shown;
						// in play it becomes a piece to avoid.
						grid[slot][1] = 0;
						lastKind = grid[slot][1];

						do
						{
							Menu.cursor.advance();
						} while (lastKind == 1 && Menu.cursor.getCol() == 4);

						Menu.cursor.setDone(true);
						partner.cell.sprite.playOnce();
					}

					Menu.cursor.setAnimation(4, true);
					partner.setAnimation(4, true);
					break;
			}
		}
	}

	/**
	 * Marks slot idx empty; the image index and colour are left and overwritten when the slot is
	 * reused.
	 */
	private static void clearSlot(int idx)
	{
		grid[idx][0] = -1;
		grid[idx][3] = -1;
	}

	/**
	 * Draws the board over a panel unless a popup or a waiting step is up, then the cursor and
	 * hammer, the HUD and the right soft label.
	 */
	private static void paintStage3(Graphics g)
	{
		GameCanvas.drawPanel(g, 0, 0, Screen.getWidth(), Screen.getHeight() - 36);

		if (!Popup.visible && !waiting)
		{
			g.setColor(94880);
			Popup.frames[1].setBounds(0, 0, Screen.getWidth(), Screen.getHeight() - 48);
			Popup.frames[1].paint(g);

			for (int i = 0; i < grid.length; i++)
			{
				int x = 0;
				int y = 0;
				g.setClip(0, 0, Screen.getWidth(), Screen.getHeight());

				// Play uses the 3 by 3 grid; memorise uses centred spots chosen by drawIdx for 1
				// to 4 pieces.
				if (phase == 1)
				{
					x = cellX0 + i % 3 * (cellX1 - cellX0);
					y = gridTop + i / 3 * (gridBottom - gridTop);
				}
				else
					switch (visibleRows)
					{
						case 1:
							x = Screen.getWidth() / 2;
							y = Screen.getHeight() / 2;
							break;

						case 2:
							// Two pieces sit half a column either side of centre, three half a
							// column apart, four in a 2 by 2 block.
							x = Screen.getWidth() / 2 + (cellX1 - cellX0) / 2 - drawIdx * (cellX1 - cellX0);
							y = Screen.getHeight() / 2;
							break;

						case 3:
							x = Screen.getWidth() / 2 - (cellX1 - cellX0) / 2 + drawIdx * (cellX1 - cellX0) / 2;
							y = Screen.getHeight() / 2;
							break;

						case 4:
							x = Screen.getWidth() / 2 - (cellX1 - cellX0) / 2 + drawIdx % 2 * (cellX1 - cellX0);
							y = Screen.getHeight() / 2 - (gridBottom - gridTop) / 2 + drawIdx / 2 * (gridBottom - gridTop);
							break;
					}

				int radius = (cellX1 - cellX0) / 2;

				// A hit piece is not drawn and is cleared here, so it vanishes on the first paint
				// after the hit.
				if (grid[i][3] != 2)
				{
					g.setColor(grid[i][2]);

					switch (grid[i][0])
					{
						case 0:
							int offY = imgOffset;
							g.fillArc(x - radius / 2, y - radius / 2 + offY, radius, radius, 0, 360);

							if (grid[i][1] != 2)
								g.drawImage(cellImages[2], x, y, Graphics.BOTTOM | Graphics.HCENTER);
							else
								offY = 0;

							g.drawImage(cellImages[grid[i][1]], x, y + offY, Graphics.BOTTOM | Graphics.HCENTER);

							if (++drawIdx > visibleRows - 1)
								drawIdx = 0;
							break;

						case 1:
							g.fillArc(x - radius / 2, y - radius / 2 - 8, radius, radius, 0, 360);
							sprites[grid[i][1]].paint(g, x, y - 16);

							if (++drawIdx > visibleRows - 1)
								drawIdx = 0;
							break;

						case 2:
							if (grid[i][3] == 3)
								partner.cell.draw(g, x, y);
							else
								Menu.cursor.cell.draw(g, x, y);

							if (++drawIdx > visibleRows - 1)
								drawIdx = 0;
							break;
					}
				}
				else
					clearSlot(i);
			}

			g.setClip(0, 0, Screen.getWidth(), Screen.getHeight());

			// The cursor is drawn at its cell lowered by a quarter row, the hammer at the cell
			// itself.
			if (phase == 1)
			{
				int quarter = (gridBottom - gridTop) / 4;
				int cx = cellX0 + cursorCol * (cellX1 - cellX0);
				int cy = gridTop + cursorRow * (gridBottom - gridTop);
				GameScene.cursor.paint(g, cx, cy + quarter);
				sprites[6].paint(g, cx, cy);
			}
		}

		paintHud(g);
		g.drawImage(GameCanvas.images[24], Screen.getWidth() - (GameScene.nameX << 1) - GameCanvas.images[24].getWidth(), GameScene.buttonRowY, Graphics.VCENTER | Graphics.LEFT);
		SpriteRenderer.drawText(g, 376, Screen.getWidth() - (GameScene.nameX << 1), GameScene.buttonRowY, Graphics.VCENTER | Graphics.LEFT);
		g.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
	}

	/**
	 * Draws the two 24-pixel HUD bars at the bottom, a dark field 48 pixels in from each side, and
	 * the current hint scrolled by GameScene.scrollOffset.
	 */
	private static void paintHud(Graphics g)
	{
		GameCanvas.drawBar(g, Screen.getHeight() - 24, false);
		GameCanvas.drawBar(g, Screen.getHeight() - 48, false);
		GameCanvas.drawBarEnd(g, Screen.getHeight() - 48, false);
		int w = Screen.getWidth() - 96;
		g.setColor(197692);
		Screen.fillRect(g, 48, Screen.getHeight() - 24 + 3, w, 21);
		g.setColor(4753067);
		g.drawLine(48, Screen.getHeight() - 24 + 3, 48, Screen.getHeight());
		g.drawLine(Screen.getWidth() - 48 - 1, Screen.getHeight() - 24 + 3, Screen.getWidth() - 48 - 1, Screen.getHeight());

		if (GameScene.hintId != -1)
		{
			SpriteRenderer.drawText(g, GameScene.hintId, GameScene.rightX - GameScene.scrollOffset, GameScene.rowBottomY, Graphics.VCENTER | Graphics.LEFT);
			g.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
		}

		GameCanvas.drawBarEnd(g, Screen.getHeight() - 24, false);
	}

	/**
	 * Builds stage 2: target count, track layout from the bar's measured size, four lanes, an
	 * empty item pool, the own item and up to four watchers from Menu.items with their state
	 * saved, and the sprites placed below the track.
	 */
	private static void initStage2()
	{
		phase = 0;
		shots = 0;
		lastShot = 0;
		lastAdd = 0;
		lastBump = 0;
		flashKind = 0;
		spawned = 0;
		hits = 0;
		otherCount = 0;
		catchTimer = 0L;
		misses = 0;

		if (difficulty != 2 && difficulty != 1)
			targetCount = 34;
		else
			targetCount = 44;

		collected = 0;
		bar = new Button();
		bar.setLabel("vv31");
		bar.reset();
		int[] bounds = new int[4];
		bar.measure(bounds);
		// Track height keeps the ratio of bounds[3] to bounds[2] reported by measure.
		areaW = GameScene.panelWidth - 6;
		areaH = areaW * bounds[3] / bounds[2];
		bar.setBounds(3, 24, areaW, areaH);
		bar.setVisible(true);
		barX1 = 3 + areaW * 15 / 100;
		barX2 = barX1 + (areaW << 3) / 100;
		// Items are missed at barHigh, a 48th of the width left of the window, and spawn at
		// barLow, a 12th short of the right end.
		barHigh = barX1 - areaW / 48;
		barLow = 3 + areaW - areaW / 12;
		laneY = new int[4];
		laneSpeed = new int[4];
		// The track is 7 lanes high; items use lanes 1 to 4, each centred in its lane.
		laneH = areaH / 7;

		for (int i = 0; i < 4; i++)
		{
			laneY[i] = 24 + laneH * (i + 1) + laneH / 2;
			laneSpeed[i] = 2;
		}

		nextSpawn = 100L;
		slotUsed = new boolean[4];
		rollBurst();
		items = new int[20][3];

		for (int i = 0; i < 20; i++)
			for (int j = 0; j < 3; j++)
				items[i][j] = -1;

		// The own item is the first free, idle, active item whose kind is 1 when the token's is 0,
		// and 0 otherwise.
		int own = token.getKind() == 0 ? 1 : 0;

		for (int i = 0; i < 20; i++)
		{
			if (Menu.items[i] == null || !Menu.items[i].isFree() || Menu.items[i].isBusy() || !Menu.items[i].isActive() || Menu.items[i].getKind() != own)
				continue;

			ownType = Menu.items[i].objectIndex;
			ownVariant = Menu.items[i].variant;
			ownX = Menu.items[i].cell.cellX;
			ownY = Menu.items[i].cell.cellY;
			Menu.items[i].reset();
			ownIdx = i;
			break;
		}

		int otherN = 0;
		otherIdx = new int[4];
		otherType = new int[4];
		otherVar = new int[4];
		otherX = new int[4];
		otherY = new int[4];

		for (int i = 0; i < otherIdx.length; i++)
			otherIdx[i] = -1;

		// Up to four more free, idle, active items, other than the own item and the token, become
		// watchers; each is reset after its place and look are saved.
		for (int i = 0; i < 20 && otherN < 4; i++)
		{
			if (Menu.items[i] == null || !Menu.items[i].isFree() || Menu.items[i].isBusy() || !Menu.items[i].isActive() || i == ownIdx || i == selIdx)
				continue;

			otherType[otherN] = Menu.items[i].objectIndex;
			otherVar[otherN] = Menu.items[i].variant;
			otherX[otherN] = Menu.items[i].cell.cellX;
			otherY[otherN] = Menu.items[i].cell.cellY;
			otherIdx[otherN] = i;
			otherN++;
			Menu.items[i].reset();
		}

		otherCount = otherN;
		// The screen width is split in quarters: token in the first, own item in the second,
		// watchers two by two in the right half.
		int half = (Screen.getWidth() - 6) / 4;
		int rowH = (Screen.getHeight() - 72 - areaH) / 2;
		Screen.placeSprite(token.cell, 3 + half / 2, 48 + areaH + rowH - 64);
		Screen.placeSprite(Menu.items[ownIdx].cell, 3 + half * 3 / 2, 48 + areaH + rowH - 64);
		Menu.items[ownIdx].setAnimation(26, true);
		Menu.items[ownIdx].setFlag(9993, false);
		Menu.items[ownIdx].setFlag(9992, false);
		Menu.items[ownIdx].setLayer(-1);
		slotLevel = 1;
		otherLeft = new int[4];
		otherTimers = new long[4];
		otherWait = new long[4];

		for (int i = 0; i < otherIdx.length; i++)
		{
			if (otherIdx[i] != -1)
			{
				if (i == 0)
					Screen.placeSprite(Menu.items[otherIdx[i]].cell, 3 + half * 5 / 2, 24 + areaH + rowH / 2 - 64);

				if (i == 1)
					Screen.placeSprite(Menu.items[otherIdx[i]].cell, 3 + half * 7 / 2, 24 + areaH + rowH / 2 - 64);

				if (i == 2)
					Screen.placeSprite(Menu.items[otherIdx[i]].cell, 3 + half * 5 / 2, 24 + areaH + rowH * 3 / 2 - 64);

				if (i == 3)
					Screen.placeSprite(Menu.items[otherIdx[i]].cell, 3 + half * 7 / 2, 24 + areaH + rowH * 3 / 2 - 64);

				Menu.items[otherIdx[i]].setAnimation(1, true);
				Menu.items[otherIdx[i]].setFlag(9993, false);
				Menu.items[otherIdx[i]].setFlag(9992, false);
				Menu.items[otherIdx[i]].setLayer(-1);
			}

			// Starting tolerance grows with the index and with empty watcher places: four watchers
			// start at 2, 3, 4 and 5; two start at 4 and 5.
			otherLeft[i] = i + 2 + (4 - otherCount);
			otherTimers[i] = Screen.random(500, 1500);
		}

		bgImages = new Image[1];
		bgImages[0] = SpriteRenderer.loadImage(40);
		pulseIndex = 0;
		pulseDir = 1;
	}

	/**
	 * Starts a new burst: 2 or 3 items, mostly 2, on difficulty 0, 3 or 4 otherwise, with all
	 * lanes free again.
	 */
	private static void rollBurst()
	{
		int r = Screen.random(0, 100);

		if (difficulty != 2 && difficulty != 1)
		{
			if (r < 30)
				burstSize = 3;
			else
				burstSize = 2;
		}
		else if (r < 60)
			burstSize = 3;
		else
			burstSize = 4;

		burstCount = 0;

		for (int i = 0; i < slotUsed.length; i++)
			slotUsed[i] = false;
	}

	/**
	 * Per update: keeps the bar animating, spawns items in bursts, moves items and charges those
	 * that pass the window as misses, animates watchers, runs the end countdown, and checks the
	 * miss and resolve limits.
	 */
	private static void updateStage2(long elapsed)
	{
		if (closing)
			return;

		bar.update(elapsed);

		// The bar restarts whenever it goes idle, so its animation loops.
		if (!bar.isBusy())
		{
			bar.reset();
			bar.update(elapsed);
		}

		// Spawning stops after targetCount items.
		if (spawned < targetCount)
		{
			nextSpawn -= elapsed;

			if (nextSpawn <= 0L)
			{
				int slotFound = -1;

				for (int i = 0; i < 20; i++)
					if (items[i][0] == -1 || items[i][1] == -1 || items[i][2] == -1)
					{
						slotFound = i;
						break;
					}

				if (slotFound != -1)
				{
					// Counting free lanes up to pick spreads the choice over the lanes still free:
					// burstCount 1 draws over four lanes, burstCount 3 over two.
					burstCount++;
					int lane = -1;
					// Pick one of the lanes not used yet in this burst
					int pick = Screen.random(0, 4 - burstCount);
					int counter = 0;

					for (int i = 0; i < slotUsed.length; i++)
					{
						if (slotUsed[i])
							continue;

						if (counter == pick)
						{
							lane = i;
							slotUsed[lane] = true;
							break;
						}

						counter++;
					}

					// After a full burst the gap is longer and shrinks near the end: 2 or 2.5 s,
					// then 1.5 s in the last 10 items on difficulty 0; 2 or 1.5 s, then 0.7 s
					// otherwise. Inside a burst items come 0.8 s apart.
					if (burstCount == burstSize)
					{
						rollBurst();

						if (difficulty != 2 && difficulty != 1)
						{
							if (spawned < targetCount - 10)
							{
								if (Screen.random(0, 100) < 30)
									nextSpawn = 2000L;
								else
									nextSpawn = 2500L;
							}
							else
								nextSpawn = 1500L;
						}
						else if (spawned < targetCount - 10)
						{
							if (Screen.random(0, 100) < 60)
								nextSpawn = 2000L;
							else
								nextSpawn = 1500L;
						}
						else
							nextSpawn = 700L;
					}
					else
						nextSpawn = 800L;

					// Every gap is stretched by half: 800 ms becomes 1200.
					nextSpawn = nextSpawn * 3L / 2L;
					items[slotFound][0] = barLow;
					items[slotFound][1] = lane;

					// When token.isHeld(2) holds, the kind, and so the key, is random; otherwise
					// it matches the lane.
					if (token.isHeld(2))
						items[slotFound][2] = Screen.random(0, 3);
					else
						items[slotFound][2] = items[slotFound][1];

					spawned++;
				}
			}
		}

		for (int i = 0; i < 20; i++)
		{
			if (items[i][0] == -1 || items[i][1] == -1 || items[i][2] == -1)
				continue;

			// An item reaching barHigh is removed, and charged as a miss only while playing.
			if (items[i][0] <= barHigh)
			{
				items[i][0] = -1;
				items[i][1] = -1;
				items[i][2] = -1;

				// A passing item costs the same as a wrong press, and checkFinish then sees
				// lastShot == shots and may knock a watcher out.
				if (phase == 0)
				{
					bar.fire();
					lastShot = ++shots;
					stepLevel(1);

					for (int idx = 0; idx < otherIdx.length; idx++)
						if (otherIdx[idx] != -1)
							otherLeft[idx]--;

					flashKind = 2;
					flashTimer = 500L;
					checkFinish();
					hits++;
					misses++;
				}
			}
			else
				items[i][0] -= laneSpeed[items[i][1]];
		}

		token.cell.update(elapsed);
		Menu.items[ownIdx].cell.update(elapsed);

		for (int i = 0; i < otherIdx.length; i++)
		{
			if (otherIdx[i] == -1)
				continue;

			Menu.items[otherIdx[i]].cell.update(elapsed);

			// Watchers with more than one tolerance left idle between two poses: every 0.5 to 1.5
			// s one pose, held 2 to 3 s, then back.
			if (otherLeft[i] > 1)
			{
				if (otherTimers[i] > 0L)
				{
					otherTimers[i] -= elapsed;

					if (otherTimers[i] <= 0L)
					{
						if (Screen.random(0, 1) == 0)
							Menu.items[otherIdx[i]].cell.sprite.setFrame(28);
						else
							Menu.items[otherIdx[i]].setAnimation(26, true);

						otherWait[i] = Screen.random(2000, 3000);
					}
				}
				else
				{
					otherWait[i] -= elapsed;

					if (otherWait[i] <= 0L)
					{
						otherTimers[i] = Screen.random(500, 1500);
						Menu.items[otherIdx[i]].setAnimation(1, true);
						Menu.items[otherIdx[i]].setFlag(9993, false);
						Menu.items[otherIdx[i]].setFlag(9992, false);
					}
				}
			}
		}

		if (phase == 1)
		{
			endTimer -= elapsed;

			if (endTimer <= 0L)
			{
				finishStage();
				return;
			}
		}

		if (flashKind != 0)
		{
			flashTimer -= elapsed;

			if (flashTimer <= 0L)
			{
				flashTimer = 0L;
				flashKind = 0;
			}
		}

		// Five misses lose and shift the own item; resolving every item with fewer wins.
		if (phase == 0)
		{
			if (misses >= 5)
			{
				won = false;
				phase = 1;
				endTimer = 2000L;
				Menu.items[ownIdx].setLevel(0);
				Menu.items[ownIdx].moveTo(Menu.items[ownIdx].cell.cellX, Menu.items[ownIdx].cell.cellY - 10);
			}
			else if (hits == targetCount)
			{
				won = true;
				phase = 1;
				endTimer = 2000L;
			}
		}

		if (catchTimer > 0L)
			catchTimer -= elapsed;

		// pulseIndex steps 0 up to 4, then 3 down to -1, and back up again.
		if (pulseDir == 1)
		{
			pulseIndex++;

			if (pulseIndex > 3)
				pulseDir = 0;
		}
		else
		{
			pulseIndex--;

			if (pulseIndex < 0)
				pulseDir = 1;
		}
	}

	/**
	 * Updates watchers after a shot: one at exactly 0 after a miss is knocked out, one at 1 shows
	 * a warning flag, the rest restart their idle timer. If no watcher remains and the last shot
	 * was a miss, the stage is lost.
	 */
	private static void checkFinish()
	{
		boolean any = false;

		for (int i = 0; i < otherIdx.length; i++)
		{
			if (otherIdx[i] == -1)
				continue;

			if (otherLeft[i] <= 0)
			{
				if (otherLeft[i] == 0 && lastShot == shots)
				{
					Menu.items[otherIdx[i]].setLevel(0);
					Menu.items[otherIdx[i]].moveTo(Menu.items[otherIdx[i]].cell.cellX + 10, Menu.items[otherIdx[i]].cell.cellY);
				}

				continue;
			}

			any = true;

			if (otherLeft[i] == 1)
			{
				Menu.items[otherIdx[i]].setAnimation(1, true);
				Menu.items[otherIdx[i]].setFlag(9993, true);
				continue;
			}

			otherTimers[i] = Screen.random(500, 1500);
			Menu.items[otherIdx[i]].setAnimation(1, true);
			Menu.items[otherIdx[i]].setFlag(9993, false);
			Menu.items[otherIdx[i]].setFlag(9992, false);
		}

		if (!any && lastShot == shots)
		{
			won = false;
			phase = 1;
			endTimer = 2000L;
			Menu.items[ownIdx].setLevel(0);
			Menu.items[ownIdx].moveTo(Menu.items[ownIdx].cell.cellX, Menu.items[ownIdx].cell.cellY - 10);
		}
	}

	/**
	 * Moves slotLevel by dir within 0 to 3 and shows its animation on the own item; a step past
	 * either end changes nothing else.
	 */
	private static void stepLevel(int dir)
	{
		slotLevel += dir;

		if (slotLevel < 0)
		{
			slotLevel = 0;
			return;
		}

		if (slotLevel > 3)
		{
			slotLevel = 3;
			return;
		}

		switch (slotLevel)
		{
			case 0:
				Menu.items[ownIdx].setAnimation(28, true);
				Menu.items[ownIdx].setFlag(9993, false);
				Menu.items[ownIdx].setFlag(9992, false);
				break;

			case 1:
				Menu.items[ownIdx].setAnimation(26, true);
				Menu.items[ownIdx].setFlag(9993, false);
				Menu.items[ownIdx].setFlag(9992, false);
				break;

			case 2:
				Menu.items[ownIdx].setAnimation(1, true);
				Menu.items[ownIdx].setFlag(9992, true);
				break;

			case 3:
				Menu.items[ownIdx].setAnimation(10, true);
				Menu.items[ownIdx].setFlag(9992, false);
				Menu.items[ownIdx].setFlag(9993, true);
				break;
		}
	}

	/**
	 * Draws the world, the track with the catch window red while the bar fires, green for 700 ms
	 * after a catch and white otherwise, then the items, the sprites and one life icon per miss
	 * left.
	 */
	private static void paintStage2(Graphics g)
	{
		g.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
		g.setColor(16047252);
		Screen.fillRect(g, 0, 0, Screen.getWidth(), Screen.getHeight());
		GameCanvas.paintWorld(g);
		paintLogo(g);
		paintHud(g);

		if (bar.isBusy())
			g.setColor(16711680);
		else if (catchTimer > 0L)
			g.setColor(65280);
		else
			g.setColor(16777215);

		Screen.fillRect(g, barX1, 24, barX2 - barX1, laneH * 7);
		g.setColor(0);
		bar.paint(g);
		g.setColor(0);
		g.drawLine(barX1, 24, barX1, 24 + laneH * 7 - 1);
		g.drawLine(barX1 + 1, 24, barX1 + 1, 24 + laneH * 7 - 1);
		g.drawLine(barX2, 24, barX2, 24 + laneH * 7 - 1);
		g.drawLine(barX2 + 1, 24, barX2 + 1, 24 + laneH * 7 - 1);
		// Item circles are at least laneH wide.
		int size = SpriteRenderer.maxSize > laneH ? SpriteRenderer.maxSize : laneH;

		for (int i = 0; i < 20; i++)
		{
			if (items[i][0] == -1 || items[i][1] == -1 || items[i][2] == -1)
				continue;

			g.setColor(255);
			g.fillArc(items[i][0] - size / 2, laneY[items[i][1]] - size / 2, size, size, 0, 360);

			// Items in lanes 0 and 1 hang a stalk down from the left edge; lanes 2 and 3 raise one
			// up from the right.
			if (items[i][1] <= 1)
			{
				g.drawLine(items[i][0] - size / 2 + 2, laneY[items[i][1]], items[i][0] - size / 2 + 2, laneY[items[i][1]] + size * 3 / 2);
				g.drawLine(items[i][0] - size / 2 + 1, laneY[items[i][1]], items[i][0] - size / 2 + 1, laneY[items[i][1]] + size * 3 / 2);
				Screen.fillRect(g, items[i][0] - size / 2 - size / 3 + 2, laneY[items[i][1]] + size * 3 / 2 - size / 3 + 1, size / 3, size / 3);
			}
			else
			{
				g.drawLine(items[i][0] + size / 2 - 2, laneY[items[i][1]], items[i][0] + size / 2 - 2, laneY[items[i][1]] - size * 3 / 2);
				g.drawLine(items[i][0] + size / 2 - 1, laneY[items[i][1]], items[i][0] + size / 2 - 1, laneY[items[i][1]] - size * 3 / 2);
				Screen.fillRect(g, items[i][0] + size / 2 - 2, laneY[items[i][1]] - size * 3 / 2, size / 3, size / 3);
			}

			g.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
		}

		for (int i = 0; i < 20; i++)
		{
			if (items[i][0] != -1 && items[i][1] != -1 && items[i][2] != -1)
			{
				// itemIcons[kind + 4] is the icon for that kind's key.
				SpriteRenderer.drawSymbol(g, itemIcons[items[i][2] + 4], items[i][0], laneY[items[i][1]], Graphics.VCENTER | Graphics.HCENTER);
				g.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
			}
		}

		GameCanvas.paintTitle(g, barX1 + (barX2 - barX1) / 2, 24 + areaH + pulseIndex + 5);
		g.setClip(0, 0, Screen.getWidth(), Screen.getHeight() - 48);
		Screen.drawSprite(g, token.cell);
		Screen.drawSprite(g, Menu.items[ownIdx].cell);

		for (int i = 0; i < otherIdx.length; i++)
			if (otherIdx[i] != -1)
				Screen.drawSprite(g, Menu.items[otherIdx[i]].cell);

		g.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
		int hs = GameCanvas.images[10].getWidth();
		// 5 - misses icons, spaced as five equal slots across the width.
		int left = 5 - misses;
		int gap = (Screen.getWidth() - hs * 5) / 6;

		for (int i = 0; i < left; i++)
			g.drawImage(GameCanvas.images[10], gap * (i + 1) + hs * i, GameScene.buttonRowY, Graphics.VCENTER | Graphics.LEFT);
	}

	/**
	 * Undoes stage 2: drops the items and bar, puts the token back through Slots or onto a fixed
	 * tile, and restores the own item and each watcher to their saved tile, type and variant.
	 * Returns at once when items is already null.
	 */
	private static void releaseStage2()
	{
		if (items == null)
			return;

		for (int i = 0; i < items.length; i++)
		{
			items[i] = null;
		}

		items = null;

		if (bar != null)
			bar.dispose();

		if (token != null)
		{
			int idx;
			int saved;

			// Calls Slots.scan on animId and the indices after it until Slots.found reads 0, then
			// uses Slots.value as the slot to save.
			if ((idx = animId) != -1)
			{
				do
				{
					Slots.scan(idx++);
				}
				while (Slots.found != 0);

				saved = Slots.value;
			}
			else
				saved = -1;

			token.reset();

			if (saved != -1)
				Slots.save(selIdx, saved);
			else
			{
				token.moveTo(34, 11);
				token.cell.setOffset(16, 17);
			}
		}

		if (ownIdx != -1)
		{
			Menu.items[ownIdx].reset();
			Menu.items[ownIdx].moveTo(ownX, ownY);

			if (ownType != -1)
			{
				Menu.items[ownIdx].objectIndex = ownType;
				Menu.items[ownIdx].variant = ownVariant;
				Slots.save(ownIdx);
				Menu.items[ownIdx].activate();
			}
		}

		if (otherIdx != null)
		{
			for (int i = 0; i < otherIdx.length; i++)
				if (otherIdx[i] != -1)
				{
					Menu.items[otherIdx[i]].reset();
					Menu.items[otherIdx[i]].moveTo(otherX[i], otherY[i]);

					if (otherType[i] != -1)
					{
						Menu.items[otherIdx[i]].objectIndex = otherType[i];
						Menu.items[otherIdx[i]].variant = otherVar[i];
						Slots.save(otherIdx[i]);
						Menu.items[otherIdx[i]].activate();
					}
				}
		}

		otherType = null;
		otherVar = null;
		otherX = null;
		otherY = null;

		if (bgImages != null)
		{
			for (int i = 0; i < bgImages.length; i++)
				bgImages[i] = null;

			bgImages = null;
		}
	}

	/**
	 * Draws GameCanvas.logo in the bottom-right corner, just above the 48-pixel HUD.
	 */
	private static void paintLogo(Graphics g)
	{
		g.drawImage(GameCanvas.logo, Screen.getWidth() - GameCanvas.logo.getWidth(), Screen.getHeight() - 48 - GameCanvas.logo.getHeight(), Graphics.TOP | Graphics.LEFT);
	}
}
