import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class StageTest {
	@Before
	public void start() throws Exception {
		Game.start();
		Game.finishTutorial();
	}

	/**
	 * Gives item index the job that trains the stage, selects it and opens the stage with the
	 * shortcut, then closes the intro popup.
	 */
	static void open(int index, int stage) {
		for (int i = 0; i < Menu.cells.length; i++) {
			if (Menu.cells[i].object != -1 && Rules.actions[Menu.cells[i].object] == stage) {
				Rules.assign(index, Menu.cells[i]);
				break;
			}
		}
		GameScene.selected = index;
		GameScene.setTool((short) 1);
		Game.run(100L);
		Game.key('0');
		assertEquals(stage, GameScreen.stage);
		assertTrue(Popup.visible);
		Game.run(2000L);
		Game.key(-5);
		assertFalse(Popup.visible);
	}

	static void close() {
		assertTrue(Popup.visible);
		assertEquals(2, Popup.getType());
		Game.key(-5);
		Game.run(2000L);
		assertEquals(-1, GameScreen.stage);
		assertFalse(Menu.isSubScreen());
		Game.run(2500L);
	}

	@Test
	public void stage0() {
		open(0, 0);
		Game.key('6');
		Game.run(3000L);
		GameScreen.timeLeft = 0L;
		Game.run(100L);
		close();
	}

	@Test
	public void stage1() {
		open(4, 1);
		Game.run(130000L);
		close();
	}

	@Test
	public void stage2() {
		open(0, 2);
		Game.run(30000L);
		close();
	}

	@Test
	public void stage3() {
		open(5, 3);
		Game.run(4100L);
		assertTrue(Popup.visible);
		Game.key(-5);
		Game.run(200L);
		GameScreen.timeLeft = 0L;
		Game.run(100L);
		close();
	}
}
