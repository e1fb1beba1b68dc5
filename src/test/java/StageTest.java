/*
 * Plays the four training stages through the game's own keys and frame loop, and sets up exact
 * situations by writing GameScreen's private fields through reflection. Before each test the
 * shared game is started once and the tutorial is finished, so play is free. A test opens a stage
 * with open, drives it with Game.run and Game.key, and ends with close, which dismisses the result
 * popup and waits for the fade back to the world.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

public class StageTest {
	@Before
	public void start() throws Exception {
		Game.start();
		// finishTutorial returns at once once the tutorial is over, so only the first test plays
		// it through.
		Game.finishTutorial();
	}

	/**
	 * Gives item index the job that trains the stage, selects it and opens the stage with the
	 * shortcut, then closes the intro popup.
	 */
	static void open(int index, int stage) {
		// Takes the first cell whose object's action equals the stage; with no match the method
		// returns having opened nothing.
		for (int i = 0; i < Menu.cells.length; i++) {
			if (Menu.cells[i].object != -1 && Rules.actions[Menu.cells[i].object] == stage) {
				open(index, Menu.cells[i]);
				return;
			}
		}
	}

	static void open(int index, Cell place) {
		int stage = Rules.actions[place.object];
		Rules.assign(index, place);
		GameScene.selected = index;
		GameScene.setTool((short) 1);
		Game.run(100L);
		// Key '0' is expected to open the selected item's stage with its intro popup showing.
		Game.key('0');
		assertEquals(stage, GameScreen.stage);
		assertTrue(Popup.visible);
		Game.run(2000L);
		Game.key(-5);
		assertFalse(Popup.visible);
	}

	static void close() {
		assertTrue(Popup.visible);
		// Closing a type 2 popup sets GameScreen.pending and starts the fade; 2 s later the stage
		// is expected to be -1.
		assertEquals(2, Popup.getType());
		Game.key(-5);
		Game.run(2000L);
		assertEquals(-1, GameScreen.stage);
		assertFalse(Menu.isSubScreen());
		Game.run(2500L);
	}

	static Object get(String name) throws Exception {
		// Only static fields work here, since get and set take null as the object; primitive
		// values come back boxed.
		Field field = GameScreen.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	static void set(String name, Object value) throws Exception {
		Field field = GameScreen.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	@Test
	public void stage0WinPaysTheScoreAndRaisesTheStat() throws Exception {
		Cell cell = Menu.items[0].cell;
		int column = cell.cellX;
		int row = cell.cellY;
		open(0, 0);
		int money = Integer.parseInt(Menu.moneyText);
		short stat = Menu.items[0].parts[0];
		// A full score with no time left is expected to pay targetScore and raise stat 0 by 2,
		// capped at 3 by Token.setPower: 2 becomes 3.
		GameScreen.score = GameScreen.targetScore;
		GameScreen.timeLeft = 0L;
		Game.run(100L);
		assertEquals(money + GameScreen.targetScore, Integer.parseInt(Menu.moneyText));
		assertEquals(Math.min(3, stat + 2), Menu.items[0].parts[0]);
		close();
		assertEquals(column, cell.cellX);
		assertEquals(row, cell.cellY);
		// Opens whatever stage the object on Menu.cells[4] trains; ending it must also leave the
		// item's row unchanged.
		open(0, Menu.cells[4]);
		GameScreen.timeLeft = 0L;
		Game.run(100L);
		close();
		assertEquals(row, cell.cellY);
	}

	@Test
	public void stage0SpawnsOnFreeCellsAndExpiresByDifficulty() throws Exception {
		open(0, 0);
		Game.run(3100L);
		int[] kinds = (int[]) get("cellKind");
		int lucky = ((Integer) get("luckyCell")).intValue();
		assertTrue(lucky == 2 || lucky == 5 || lucky == 8);
		assertEquals(1, kinds[lucky]);
		int spawned = 0;
		for (int i = 0; i < 9; i++) {
			spawned += kinds[i] >= 2 && kinds[i] <= 8 ? 1 : 0;
		}
		assertTrue(spawned >= 1);
		long[] timers = (long[]) get("cellTimers");
		int free = 0;
		// Each round, kind 3 is expected to survive only at difficulty 0, kind 7 always to clear,
		// and the lucky cell to clear only at difficulty 2.
		for (int difficulty = 0; difficulty < 3; difficulty++) {
			set("difficulty", new Integer(difficulty));
			kinds[free] = 3;
			kinds[6] = 7;
			timers[free] = -1L;
			timers[6] = -1L;
			timers[lucky] = -1L;
			set("cellCount", new Integer(3));
			Game.run(50L);
			assertEquals(difficulty == 0 ? 3 : 0, kinds[free]);
			assertEquals(0, kinds[6]);
			assertEquals(difficulty == 2 ? 0 : 1, kinds[lucky]);
			timers[lucky] = 30000L;
		}
		GameScreen.timeLeft = 0L;
		Game.run(100L);
		close();
	}

	@Test
	public void stage1ScoresTheSlotUnderTheCursorAndWinsAt60() throws Exception {
		open(4, 1);
		int[] slots = (int[]) get("slotStates");
		// With cursor 2 on slot states 0, 1 and 2, key -5 is expected to move the meter by -2, +5
		// and -10.
		int[] expected = {-2, 5, -10};
		for (int state = 0; state < 3; state++) {
			set("cursorIdx", new Integer(2));
			set("stepTimer", new Long(10000L));
			slots[2] = state;
			int meter = ((Integer) get("meter")).intValue();
			Game.key(-5);
			assertEquals(meter + expected[state], ((Integer) get("meter")).intValue());
		}
		assertFalse(((Boolean) get("boosted")).booleanValue());
		set("meter", new Integer(60));
		Game.run(100L);
		close();
	}

	@Test
	public void stage2CatchesWithTheLaneKeyAndMissesCostLives() throws Exception {
		open(0, 2);
		int[][] items = (int[][]) get("items");
		// Every item is emptied and the next spawn pushed far off, so only the items placed below
		// take part.
		for (int i = 0; i < items.length; i++) {
			items[i][0] = items[i][1] = items[i][2] = -1;
		}
		set("nextSpawn", new Long(100000L));
		int barX1 = ((Integer) get("barX1")).intValue();
		items[0][0] = barX1 + 2;
		items[0][1] = 0;
		items[0][2] = 0;
		Game.key('2');
		assertEquals(1, ((Integer) get("collected")).intValue());
		int[] lives = (int[]) get("otherLeft");
		int life = lives[0];
		items[0][0] = barX1 + 2;
		items[0][1] = 0;
		items[0][2] = 0;
		Game.key('8');
		assertEquals(1, ((Integer) get("misses")).intValue());
		assertEquals(life - 1, lives[0]);
		set("misses", new Integer(4));
		items[0][0] = barX1 + 2;
		items[0][1] = 0;
		items[0][2] = 0;
		items[1][0] = ((Integer) get("barHigh")).intValue();
		items[1][1] = 1;
		items[1][2] = 1;
		Game.key('8');
		assertEquals(6, ((Integer) get("misses")).intValue());
		Game.run(2200L);
		assertFalse(((Boolean) get("won")).booleanValue());
		close();
	}

	@Test
	public void stage3LosesOnAShownItemAndWinsAfterTwoLevelsFoundInTime() throws Exception {
		open(5, 3);
		Game.run(4100L);
		Game.key(-5);
		Game.run(100L);
		int[][] grid = (int[][]) get("grid");
		int shown = 0;
		int fresh = 0;
		for (int i = 0; i < 9; i++) {
			shown += grid[i][3] == 1 ? 1 : 0;
			fresh += grid[i][3] == 0 ? 1 : 0;
		}
		assertEquals(2, shown);
		assertEquals(2, fresh);
		for (int level = 1; level <= 2; level++) {
			for (int i = 0; i < 9; i++) {
				// Cell i maps to column i % 3 and row i / 3; cell 7 is column 1, row 2.
				if (grid[i][3] == 0) {
					set("cursorCol", new Integer(i % 3));
					set("cursorRow", new Integer(i / 3));
					// The last find on level 2 is made with only 300 ms left.
					if (level == 2 && ((Integer) get("cellCount")).intValue() == 1) {
						GameScreen.timeLeft = 300L;
					}
					Game.key(-5);
					Game.run(600L);
				}
			}
			if (level == 1) {
				assertEquals(2, GameScreen.level);
				Game.key(-5);
				Game.run(4100L);
				Game.key(-5);
				Game.run(100L);
				grid = (int[][]) get("grid");
			}
		}
		assertTrue(((Boolean) get("won")).booleanValue());
		close();
		open(5, 3);
		Game.run(4100L);
		Game.key(-5);
		Game.run(100L);
		grid = (int[][]) get("grid");
		for (int i = 0; i < 9; i++) {
			// Choosing a cell whose field 3 is 1 is expected to lose the stage.
			if (grid[i][3] == 1) {
				set("cursorCol", new Integer(i % 3));
				set("cursorRow", new Integer(i / 3));
			}
		}
		Game.key(-5);
		Game.run(100L);
		assertFalse(((Boolean) get("won")).booleanValue());
		close();
	}
}
