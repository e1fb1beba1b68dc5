/*
 * Drives the game through static entry points and key codes, then checks shared static state after
 * each step. Game.start() runs before every test, and name-ascending order fixes the sequence a_
 * to k_. Several tests end by undoing what they changed, such as moving an item back or leaving a
 * mode. Elapsed time is passed in milliseconds to Game.run and GameCanvas.tick.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
	@Before
	public void start() throws Exception {
		Game.start();
	}

	@Test
	public void a_tutorialEndsWhenItemZeroIsHome() {
		assertTrue(Progress.isTutorial());
		assertFalse(Menu.isUnlocked(0));
		Game.run(2500L);
		GameScene.selected = 5;
		GameScene.setTool((short) 1);
		// With item 5 selected under tool 1, key -5 switches to tool 2 and advances the tutorial
		// from step 0 to 1.
		Game.key(-5);
		assertEquals(2, GameScene.tool);
		assertEquals(1, Progress.step);
		GameScene.deselect();
		// Item 5 goes back to cell (26, 27) before item 0 is picked up for step 2.
		Menu.items[5].moveTo(26, 27);
		GameScene.selected = 0;
		GameScene.setTool((short) 1);
		Game.key(-5);
		assertEquals(2, Progress.step);
		assertEquals(21, Progress.minColumn);
		assertEquals(21, Progress.minRow);
		// Finishing resets the step to 0, unlocks item 0 and marks 12 as completed.
		Game.finishTutorial();
		assertFalse(Progress.isTutorial());
		assertEquals(0, Progress.step);
		assertTrue(Menu.isUnlocked(0));
		assertTrue(Progress.isCompleted(12));
	}

	@Test
	public void b_arrowsMoveTheCursorAndScrollAtTheMapEdge() {
		GameScene.deselect();
		int x = GameScene.cursorX;
		Game.key(-3);
		assertEquals(x - 10, GameScene.cursorX);
		// 400 steps of -10 px with 50 ms ticks run past the left edge, so the view must end at
		// scroll 0 with the cursor clamped at half its width.
		for (int i = 0; i < 400; i++) {
			Game.key(-3);
			GameCanvas.tick(50L);
		}
		assertEquals(0, SpriteRenderer.scrollX);
		assertEquals(GameScene.cursorWidth / 2, GameScene.cursorX);
	}

	@Test
	public void c_restingOnAnItemSelectsItAndFireCarriesIt() {
		GameScene.selected = -1;
		GameScene.setTool((short) 0);
		Token item = Menu.items[4];
		// Scrolls to the item first so its cell centre is on screen; after 300 ms of resting
		// there, the item is selected and tool 1 is set.
		GameScene.scrollToEntity(item.cell, 0L);
		Game.run(100L);
		GameScene.moveCursor(Screen.cellCenterX(item.cell), Screen.cellCenterY(item.cell));
		Game.run(300L);
		assertEquals(4, GameScene.selected);
		assertEquals(1, GameScene.tool);
		Game.key(-5);
		assertEquals(2, GameScene.tool);
		Cell kiosk = Menu.cells[3];
		GameScene.scrollToEntity(kiosk, 0L);
		Game.run(100L);
		// The drop point is 16 px into the cell one row below the kiosk; dropping there ties the
		// item to the kiosk object with action 0 and offset 15.
		GameScene.moveCursor(Screen.cellToX(kiosk.cellX) + 16, Screen.cellToY(kiosk.cellY + 1) + 16);
		Game.key(-5);
		assertEquals(0, item.action);
		assertEquals(kiosk.object, item.objectIndex);
		assertEquals(15, item.cell.offsetY);
	}

	@Test
	public void d_overviewStepsThroughItems() {
		GameScene.selected = 4;
		GameScene.setTool((short) 1);
		// In mode 1, key -4 steps the selection from item 4 to item 5; -7 enters and leaves the
		// mode.
		Game.key(-7);
		assertEquals(1, GameScene.mode);
		Game.key(-4);
		assertEquals(5, GameScene.selected);
		Game.key(-7);
		assertEquals(0, GameScene.mode);
	}

	@Test
	public void e_editorChangesLooksAndName() {
		GameScene.selected = 0;
		Menu.items[0].setStyle(2);
		Menu.items[0].setColor(3);
		Game.key('*');
		assertEquals(2, GameScene.mode);
		// From style 2, -2, -5, -4 gives style 3; one more -4 wraps the style to 0, and the
		// colour, set to 3 above, reads 0.
		Game.key(-2);
		Game.key(-5);
		Game.key(-4);
		assertEquals(3, Menu.items[0].getStyle());
		Game.key(-4);
		assertEquals(0, Menu.items[0].getStyle());
		assertEquals(0, Menu.items[0].getColor());
		Game.key(-5);
		Game.key(-2);
		Game.key(-5);
		Game.key(-1);
		assertEquals("Cenny", Menu.items[0].getName());
		Menu.items[0].setName("Zzrny");
		GameScene.buildNameEditor();
		// Starting from "Zzrny", the edited first letter goes through "A rny" and is saved as
		// "Aarny" when '*' closes the editor.
		Game.key(-1);
		Game.key(-4);
		Game.key(-1);
		assertEquals("A rny", Menu.items[0].getName());
		Game.key(-1);
		Game.key('*');
		assertEquals(0, GameScene.mode);
		assertEquals("Aarny", Menu.items[0].getName());
	}

	@Test
	public void f_menuGoesOnOrQuits() {
		GameScene.deselect();
		// Key -6 shows popup type 4; -5 closes it and sets canvas phase 2.
		Game.key(-6);
		assertTrue(Popup.visible);
		assertEquals(4, Popup.getType());
		Game.key(-5);
		assertFalse(Popup.visible);
		assertEquals(2, GameCanvas.phase);
	}

	@Test
	public void g_blackoutEndsWithTheOverview() {
		GameScene.startEvent();
		Game.run(500L);
		assertTrue(GameScene.eventCountdown > 0L);
		// Key -7 during the countdown cancels it to -1 and opens the overview in mode 1.
		Game.key(-7);
		assertEquals(-1L, GameScene.eventCountdown);
		assertEquals(1, GameScene.mode);
		// As in d_, a second -7 leaves the overview for later tests.
		Game.key(-7);
	}

	@Test
	public void h_putDownSearchesDownwardForALandTile() {
		Token token = Menu.items[5];
		token.cell.setCell(20, 10);
		// A token on a land cell such as (20, 10) stays put; from (15, 31) it ends on (13, 30).
		GameScene.placeOnFreeCell(token);
		assertEquals(20, token.cell.cellX);
		assertEquals(10, token.cell.cellY);
		token.cell.setCell(15, 31);
		GameScene.placeOnFreeCell(token);
		assertEquals(13, token.cell.cellX);
		assertEquals(30, token.cell.cellY);
		token.cell.setCell(0, 47);
		GameScene.placeOnFreeCell(token);
		// Whatever cell is found from (0, 47), it must hold tile 0.
		assertTrue(Menu.hasTile(token.cell.cellX, token.cell.cellY, 0));
		token.cell.setCell(60, 5);
		GameScene.placeOnFreeCell(token);
		assertEquals(60, token.cell.cellX);
		// Returns item 5 to (26, 27), the cell used in a_.
		token.moveTo(26, 27);
	}

	@Test
	public void i_worldViewIsPaintedWhole() {
		int width = GameScene.viewWidth;
		int height = GameScene.viewHeight;
		Image image = Image.createImage(width, height);
		int[] pixels = new int[width * height];
		// Four scroll positions, from the origin to far into the map, are each painted and
		// checked.
		int[][] scrolls = {{0, 0}, {-37, -517}, {-100, -1250}, {-131, -1083}};
		for (int i = 0; i < scrolls.length; i++) {
			SpriteRenderer.scrollTo(scrolls[i][0], scrolls[i][1], 0L);
			Graphics graphics = image.getGraphics();
			graphics.setColor(0xff00ff);
			graphics.fillRect(0, 0, width, height);
			GameCanvas.paintWorld(graphics);
			image.getRGB(pixels, 0, width, 0, 0, width, height);
			for (int p = 0; p < pixels.length; p++) {
				// The image is prefilled with magenta, so any pixel still magenta was left
				// unpainted by paintWorld.
				assertTrue("pixel " + p % width + "," + p / width + " at scroll " + i, (pixels[p] & 0xffffff) != 0xff00ff);
			}
		}
	}

	@Test
	public void j_aHeldArrowSpeedsUpAfterThreeSeconds() {
		GameScene.selected = -1;
		GameScene.setTool((short) 0);
		// 100 presses of -3 push the cursor to the left edge, giving room to move right.
		for (int i = 0; i < 100; i++) {
			Game.key(-3);
		}
		Game.run(100L);
		GameCanvas.instance.keyPressed(-4);
		Game.run(2000L);
		// Positions are taken relative to scrollX, so view scrolling does not count as cursor
		// movement.
		int x = GameScene.cursorX - SpriteRenderer.scrollX;
		Game.run(50L);
		// Within the first three seconds a held -4 moves 10 px per 50 ms.
		assertEquals(10, GameScene.cursorX - SpriteRenderer.scrollX - x);
		Game.run(2000L);
		x = GameScene.cursorX - SpriteRenderer.scrollX;
		Game.run(50L);
		GameCanvas.instance.keyReleased(-4);
		// After about four seconds held, the same 50 ms moves more than 10 px.
		assertTrue(GameScene.cursorX - SpriteRenderer.scrollX - x > 10);
		Game.run(100L);
		x = GameScene.cursorX - SpriteRenderer.scrollX;
		Game.key(-3);
		// Once released, a single press moves exactly 10 px again.
		assertEquals(-10, GameScene.cursorX - SpriteRenderer.scrollX - x);
	}

	@Test
	public void k_theHintScrollsAtFortyMillisecondFrames() {
		Game.key('*');
		assertEquals(120, GameScene.hintId);
		int offset = GameScene.scrollOffset;
		for (int i = 0; i < 10; i++) {
			// Ten 40 ms frames must add 30 to the scroll offset, 3 per frame; '*' opens hint 120
			// and closes it after.
			GameCanvas.tick(40L);
		}
		assertEquals(offset + 30, GameScene.scrollOffset);
		Game.key('*');
	}
}
