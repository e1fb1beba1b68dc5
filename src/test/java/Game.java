import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the game once through MV on the emulator's headless device, then holds its loop so that
 * each test drives the frames itself.
 */
final class Game {
	private static boolean started;

	static synchronized void start() throws Exception {
		if (!started) {
			// The 240 by 320 device matches Screen's default size and the image that run paints
			// into.
			Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "MV"});
			// This waits up to 200 × 50 ms = 10 s for the canvas, then goes on whether it is ready
			// or not.
			for (int i = 0; i < 200 && !GameCanvas.ready; i++) {
				Thread.sleep(50L);
			}
			// The game's own loop is paused, so only the tests advance frames.
			GameCanvas.pauseIfActive();
			Thread.sleep(100L);
			started = true;
		}
	}

	/**
	 * Runs frames of 50 ms for the given time, painting each.
	 */
	static void run(long time) {
		Image image = Image.createImage(240, 320);
		// The time is rounded up to whole frames: 120 ms runs three.
		for (long t = 0; t < time; t += 50L) {
			GameCanvas.tick(50L);
			GameCanvas.instance.paint(image.getGraphics());
		}
	}

	static void key(int keyCode) {
		GameCanvas.instance.keyPressed(keyCode);
		// One frame passes between press and release, so the game sees the key held.
		GameCanvas.tick(50L);
		GameCanvas.instance.keyReleased(keyCode);
	}

	/**
	 * Ends the tutorial the way a player does: item 0 carried onto the home tiles.
	 */
	static void finishTutorial() {
		if (!Progress.isTutorial()) {
			return;
		}
		// 2500 ms outlasts the 2 s opening cutscene.
		run(2500L);
		GameScene.selected = 0;
		GameScene.setTool((short) 1);
		// The first press lifts item 0; the second, over the home cell, puts it down.
		key(-5);
		Cell home = Menu.targetCell();
		GameScene.scrollToCell(home.cellX, home.cellY + 1, 0L);
		GameScene.moveCursor(Screen.cellToX(home.cellX) + 16, Screen.cellToY(home.cellY + 1) + 16);
		key(-5);
		// This is longer than the 2 s closing cutscene.
		run(3000L);
		key(-5);
		run(500L);
	}
}
