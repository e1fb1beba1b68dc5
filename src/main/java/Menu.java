/**
 * The world: its map, cells and items, and the park's state (money, attractions, unlocks).
 * Everything is read from the world data file "world".
 */
public final class Menu {
	public static Token[] items = new Token[20];

	public static Cell[] cells = new Cell[0];

	public static Token editCopy;

	public static Token cursor;

	public static Cell panel;

	public static int itemCount;

	public static int mapPixelWidth;

	public static int mapPixelHeight;

	public static String nameText = "";

	public static String moneyText = "0";

	/**
	 * One row an object; column 5 counts the items working there.
	 */
	public static int[][] stats;

	public static int scale = 1;

	public static long timeout;

	public static int lastSelected = -1;

	public static int fromStage = -1;

	private static byte[][] tiles;

	private static int[] resources = new int[6];

	private static short[] levels = new short[9];

	private static boolean[] unlocked = new boolean[32];

	private static boolean[] flags = new boolean[32];

	private static boolean[] tipsShown = new boolean[64];

	private static long eventClock;

	private static long flashTime;

	public static int flashValue;

	/**
	 * Builds the world from the data file.
	 */
	public static void load() throws Exception {
		Words words = new Words(GameCanvas.readText("world"));
		nameText = words.next();
		resources[0] = words.number();
		int width = words.number();
		int height = words.number();
		tiles = new byte[width][height];
		// The file lists the top row first. Row 0 is the bottom. Each character is a digit, taken
		// as its value.
		for (int row = height - 1; row >= 0; row--) {
			String line = words.next();
			for (int column = 0; column < width; column++) {
				tiles[column][row] = (byte) (line.charAt(column) - '0');
			}
		}
		SpriteRenderer.mapWidth = width;
		SpriteRenderer.mapHeight = height;
		// Tiles are 32 px, so width 20 gives 640 px.
		mapPixelWidth = width << 5;
		mapPixelHeight = height << 5;
		// Each switch list is a count, then that many ids. Every id must be below 32.
		readSwitches(words, unlocked);
		readSwitches(words, flags);
		for (int i = 0; i < levels.length; i++) {
			levels[i] = (short) words.number();
		}
		int count = words.number();
		// Three numbers an object: type, category, action.
		short[] objectTypes = new short[count];
		Rules.categories = new byte[count];
		Rules.actions = new byte[count];
		for (int i = 0; i < count; i++) {
			objectTypes[i] = (short) words.number();
			Rules.categories[i] = (byte) words.number();
			Rules.actions[i] = (byte) words.number();
		}
		GameCanvas.objectTypes = objectTypes;
		stats = new int[count][6];
		GameCanvas.values = new int[words.number()][4];
		for (int i = 0; i < GameCanvas.values.length; i++) {
			for (int j = 0; j < 4; j++) {
				GameCanvas.values[i][j] = words.number();
			}
		}
		short[][] hints = new short[words.number()][4];
		for (int i = 0; i < hints.length; i++) {
			for (int j = 0; j < 4; j++) {
				hints[i][j] = (short) words.number();
			}
		}
		Screen.setDefaultHints(hints);
		cells = new Cell[words.number()];
		for (int i = 0; i < cells.length; i++) {
			Cell cell = Cell.create(i, words.number());
			cell.setCell(words.number(), words.number());
			// Puts the anchor near the middle of its 32 px tile.
			cell.setOffset(16, 15);
			cell.sprite = AnimatedSprite.createSprite(words.number());
			cell.setState(words.number());
			cell.object = words.number();
			// The hints are the cell's type followed by three numbers from the file.
			cell.hints = new short[] {(short) cell.getType(), (short) words.number(), (short) words.number(), (short) words.number()};
			cell.reset();
			cells[i] = cell;
		}
		Slots.load(words);
		count = words.number();
		for (int i = 0; i < count; i++) {
			// Items fill the 20-place array from 0, so the file may list at most 20.
			Token token = new Token(words.number(), words.number(), 1, words.number());
			token.setName(words.next());
			token.setStyle(words.number());
			token.setColor(words.number());
			token.customizable = words.number() == 1;
			token.locked = words.number() == 1;
			token.health = (byte) words.number();
			token.experience = words.number();
			token.income = words.number();
			token.cost = words.number();
			token.status = words.number();
			token.carried = words.number();
			token.hintId = words.number();
			items[i] = token;
		}
		itemCount = count;
		editCopy = new Token(-1, -1, 1, 0);
		editCopy.cell.setHidden(true);
		cursor = new Token(-1, -1, 1, 0);
		panel = Cell.create(-1, -12);
		panel.sprite = AnimatedSprite.createSprite(16);
		setMoney(resources[0]);
		SpriteRenderer.refresh();
		// The first event comes after two minutes of free play.
		eventClock = 120000L;
	}

	private static void readSwitches(Words words, boolean[] switches) {
		for (int count = words.number(); count > 0; count--) {
			switches[words.number()] = true;
		}
	}

	public static boolean hasTile(int column, int row, int type) {
		if (column < 0 || row < 0 || column >= SpriteRenderer.mapWidth || row >= SpriteRenderer.mapHeight) {
			return false;
		}
		// Outside the map this is false. tileAt does no such check.
		return tiles[column][row] == type;
	}

	public static int tileAt(int column, int row) {
		return tiles[column][row];
	}

	public static boolean isSubScreen() {
		return GameScreen.active;
	}

	public static boolean isUnlocked(int id) {
		return unlocked[id];
	}

	public static void unlock(int id) {
		unlocked[id] = true;
		GameScene.updateUnlocks();
	}

	public static boolean hasFlag(int id) {
		return flags[id];
	}

	/**
	 * A special is an item in a special status, such as a visitor's wish.
	 */
	public static boolean hasSpecial() {
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null && items[i].getStatus() > 0 && !items[i].removed) {
				return true;
			}
		}
		return false;
	}

	/**
	 * -1: not built, 0: built but closed, above 0: open at that level.
	 */
	public static short attractionLevel(int index) {
		return levels[index];
	}

	public static void setAttractionLevel(int index, int value) {
		levels[index] = (short) value;
		GameScene.updateUnlocks();
	}

	public static int countOf(int type) {
		int count = 0;
		for (int i = 0; i < cells.length; i++) {
			if (cells[i].getType() == type && !cells[i].isHidden()) {
				count++;
			}
		}
		return count;
	}

	public static int activeCount() {
		int count = 0;
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null && items[i].isActive()) {
				count++;
			}
		}
		return count;
	}

	public static boolean isFull(int limit) {
		return itemCount >= limit;
	}

	/**
	 * The park's rating, kept in row 18 of the values, which stage 3 reads for each tier.
	 */
	public static int rating() {
		// The rating is written to columns 0 to 2 of row 18; column 0 is read back.
		return GameCanvas.values[18][0];
	}

	public static void setRating(int value) {
		GameCanvas.values[18][0] = value;
		GameCanvas.values[18][1] = value;
		GameCanvas.values[18][2] = value;
	}

	public static void adjust(int resource, int amount) {
		resources[resource] += amount;
		if (resource == 0) {
			setMoney(resources[0]);
		}
	}

	private static void setMoney(int money) {
		moneyText = String.valueOf(money);
	}

	public static int nextItem(int index) {
		for (int step = 1; step <= items.length; step++) {
			// Wraps around and reaches index itself last. When no item qualifies, index is
			// returned unchanged. From -1 the first step gives 0.
			int i = (index + step + items.length) % items.length;
			if (items[i] != null && items[i].isPlaced() && !items[i].isHidden()) {
				return i;
			}
		}
		return index;
	}

	public static int previousItem(int index) {
		// Without this, index -1 at step 20 gives -21 % 20 = -1, an invalid index.
		if (index < 0) {
			index = 0;
		}
		for (int step = 1; step <= items.length; step++) {
			int i = (index - step + items.length) % items.length;
			if (items[i] != null && items[i].isPlaced() && !items[i].isHidden()) {
				return i;
			}
		}
		return index;
	}

	/**
	 * The goal of the tutorial: the home cell, type -11.
	 */
	public static Cell targetCell() {
		for (int i = 0; i < cells.length; i++) {
			if (cells[i].getType() == -11) {
				return cells[i];
			}
		}
		return null;
	}

	/**
	 * A cell whose tile holds the centre of the area, drawn or not.
	 */
	public static Cell cellAt(int left, int top, int width, int height) {
		int column = Screen.xToCell(left + width / 2);
		int row = Screen.yToCell(top + height / 2);
		for (int i = 0; i < cells.length; i++) {
			// A cell at cellY is matched when yToCell gives cellY + 1 for the centre.
			if (cells[i].cellX == column && cells[i].cellY + 1 == row && !cells[i].isHidden()) {
				return cells[i];
			}
		}
		return null;
	}

	/**
	 * The stat a cell type trains, shown while an item is carried over it, or -1.
	 */
	public static int iconForType(int type) {
		for (int i = 0; i < cells.length; i++) {
			if (cells[i].getType() == type && cells[i].object != -1) {
				return Rules.actions[cells[i].object];
			}
		}
		return -1;
	}

	/**
	 * Shows tip id (text 300 + id) once; force shows it again.
	 */
	public static void showTip(int id, boolean force) {
		// id must be below 64.
		if (tipsShown[id] && !force) {
			return;
		}
		tipsShown[id] = true;
		Popup.show(300 + id, 8, -1, 0, 1, GameScene.selected);
	}

	public static void spawnEffect(int effect, int column, int row, int offsetX, int offsetY, boolean loop) {
		// The effect number is negated to give the animation played.
		Effects.spawn(-effect, column, row, offsetX, offsetY, loop);
	}

	/**
	 * Shows banner animation id over the stage.
	 */
	public static void show(int id, boolean loop) {
		if (GameCanvas.banner == null) {
			GameCanvas.banner = AnimatedSprite.createSprite(40);
		}
		GameCanvas.banner.setFrame(id);
		if (loop) {
			GameCanvas.banner.start();
		} else {
			GameCanvas.banner.playOnce();
		}
	}

	/**
	 * A stage is done with its extra pieces: the banner ends, whichever id it shows, and the
	 * panel and the memory token lose the parts the stage gave them.
	 */
	public static void close(int id) {
		if (GameCanvas.banner != null) {
			GameCanvas.banner.release();
			GameCanvas.banner = null;
		}
		panel.setSprites(null, null);
		cursor.setDone(false);
	}

	/**
	 * Flashes the screen for the given number of frames.
	 */
	public static void flash(int frames) {
		GameCanvas.flashFrames = frames;
	}

	/**
	 * Shows a gained value, such as points, for a second.
	 */
	public static void flash(int value, int kind) {
		flashValue = value;
		flashTime = 1000L;
		GameCanvas.playSound(kind);
	}

	public static boolean isFlashing() {
		return flashTime > 0L;
	}

	/**
	 * Runs the world's clock: effects, the blink that marks a finished stage (Menu.timeout long,
	 * input locked), and a blackout every two minutes of free play.
	 */
	public static void update(long elapsed) {
		Effects.update(elapsed);
		// Keeps running below zero; isFlashing only tests above zero.
		flashTime -= elapsed;
		// Inside a stage or a fade, the finished-stage blink and the event clock both stop.
		if (isSubScreen() || GameScene.isFading()) {
			return;
		}
		if (fromStage != -1) {
			// Input is locked only on the frame where timeout still equals 2000, so the stage's
			// end must set exactly that value.
			if (timeout == 2000L) {
				GameScene.lockInput();
			}
			GameScene.updateBlink(elapsed);
			if ((timeout -= elapsed) <= 0L) {
				GameScene.unlockInput();
				fromStage = -1;
			}
			return;
		}
		// The clock counts down only while every earlier condition holds. Tutorials, popups, other
		// modes and running events pause it.
		if (!Progress.isTutorial() && !Popup.visible && GameScene.mode == 0 && !GameScene.eventOn && (eventClock -= elapsed) <= 0L) {
			eventClock = 120000L;
			GameScene.startEvent();
		}
	}

	/**
	 * Splits the world data into words.
	 */
	static final class Words {
		private final String text;

		private int at;

		Words(String text) {
			this.text = text;
		}

		String next() {
			while (true) {
				// Any character up to space separates words. Reading past the end throws
				// StringIndexOutOfBoundsException, so the file must hold every word asked for.
				while (text.charAt(at) <= ' ') {
					at++;
				}
				// '#' starts a comment only at the start of a word, and the comment runs to the
				// end of the line. A comment needs a line break after it.
				if (text.charAt(at) != '#') {
					break;
				}
				while (text.charAt(at) != '\n') {
					at++;
				}
			}
			int start = at;
			while (at < text.length() && text.charAt(at) > ' ') {
				at++;
			}
			return text.substring(start, at);
		}

		int number() {
			return Integer.parseInt(next());
		}
	}
}
