/*
 * Starts the game, checks canvas, cursor, screen sizes and six menu items, then after one second
 * expects mode 0 and a positive cursor X.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void gameStartsOnTheWorldScene() throws Exception {
		Game.start();
		assertTrue(GameCanvas.ready);
		assertNotNull(GameScene.cursor);
		assertEquals(240, GameScene.screenWidth);
		assertEquals(272, GameScene.viewHeight);
		assertEquals(6, Menu.itemCount);
		Game.run(1000L);
		assertEquals(0, GameScene.mode);
		assertTrue(GameScene.cursorX > 0);
	}
}
