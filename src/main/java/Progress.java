/**
 * The tutorial of a new game and the completion flags that play sets. Steps: 3 the opening
 * cutscene, 1 find item 0, 2 carry it home (the cursor kept near), 13 the closing cutscene,
 * 0 free play.
 */
public final class Progress {
	public static int step;

	public static int arrowTarget = -1;

	public static int minRow;

	public static int maxRow;

	public static int minColumn;

	public static int maxColumn;

	public static boolean cutscene;

	public static boolean cameraLocked;

	private static int stage;

	/**
	 * Flag ids run from 0 to 99; a larger id throws.
	 */
	private static boolean[] completed = new boolean[100];

	private static long time;

	/**
	 * A new game starts in the tutorial with a 2 s cutscene. Step 2 will keep the cursor within
	 * three cells of item 0, which stays put until it is lifted, and of its goal.
	 */
	public static void start() {
		stage = 0;
		step = 3;
		cutscene = true;
		cameraLocked = true;
		arrowTarget = -1;
		time = 2000L;
		Cell item = Menu.items[0].cell;
		Cell goal = Menu.targetCell();
		// Columns reach three cells either side of item 0 and the goal. Rows count upward, so the
		// area goes two rows below and four above.
		minColumn = Math.min(item.cellX, goal.cellX) - 3;
		maxColumn = Math.max(item.cellX, goal.cellX) + 3;
		minRow = Math.min(item.cellY, goal.cellY) - 2;
		maxRow = Math.max(item.cellY, goal.cellY) + 4;
	}

	public static void update(long elapsed) {
		if (step == 2) {
			// The arrow points at the goal (1) while tool 2 is in use, otherwise at the item (0).
			arrowTarget = GameScene.tool == 2 ? 1 : 0;
		}
		// The timer only counts down in the cutscene steps 3 and 13.
		if ((step == 3 || step == 13) && (time -= elapsed) <= 0L) {
			cutscene = false;
			cameraLocked = false;
			if (step == 3) {
				step = 1;
				arrowTarget = 0;
			} else {
				step = 0;
				GameScene.clearPointers();
				complete(12);
				Menu.unlock(0);
			}
		}
	}

	/**
	 * Lifting item 0 (flag 7) leads to step 2, where the cursor stays within the cells that
	 * start() set; lifting another item does not count.
	 */
	public static void complete(int id) {
		// Flag 7 is ignored unless item 0 is the selected one.
		if (id == 7 && GameScene.selected != 0) {
			return;
		}
		completed[id] = true;
		// Outside step 1, flag 7 only sets the flag and the step stays as it is.
		if (id == 7 && step == 1) {
			completed[4] = true;
			step = 2;
			arrowTarget = 1;
		}
	}

	public static boolean isCompleted(int id) {
		return completed[id];
	}

	/**
	 * Item 0 is home: the tutorial ends with a 2 s cutscene.
	 */
	public static void advance() {
		stage = 1;
		step = 13;
		cutscene = true;
		arrowTarget = -1;
		completed[5] = true;
		time = 2000L;
	}

	public static int stage() {
		return stage;
	}

	public static boolean isTutorial() {
		return stage == 0;
	}

	/**
	 * The tutorial may hide the item it is about without dropping it.
	 */
	public static boolean allowsHidden() {
		return isTutorial();
	}

	/**
	 * Item index has finished a training stage: it gains experience.
	 */
	public static void addExperience(int index) {
		Menu.items[index].experience += 20;
	}
}
