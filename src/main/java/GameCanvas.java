import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

/**
 * The canvas and the game loop: loads the game, turns keys into GameScene.handlePointer calls,
 * updates and paints, and draws the pieces the scenes share (bars, panel, arrows, soft keys).
 */
public final class GameCanvas extends Canvas implements Runnable {
	public static GameCanvas instance;

	public static Image[] images;

	public static Image[] frameImages;

	public static Image logo;

	public static AnimatedSprite banner;

	public static short[] objectTypes;

	public static int[][] values;

	public static int leftIconX = 24;

	public static int phase;

	public static int flashFrames;

	public static boolean ready;

	private static MIDlet midlet;

	private static boolean running;

	private static boolean paused;

	private static int commandSet;

	private static int leftLabel = -1;

	private static int rightLabel = -1;

	private static boolean soundOn = true;

	/**
	 * Three ints a press (dx, dy, key), so 16 presses fit. Further presses are dropped until the
	 * next tick empties the queue.
	 */
	private static int[] queue = new int[48];

	private static int queued;

	private static int heldDx;

	private static int heldDy;

	public GameCanvas(MIDlet owner) {
		midlet = owner;
		instance = this;
		setFullScreenMode(true);
	}

	/**
	 * Loads the game, builds the world, starts the tutorial, then runs the loop.
	 */
	public void run() {
		try {
			Screen.width = getWidth();
			Screen.height = getHeight();
			SpriteRenderer.init();
			Menu.load();
			Progress.start();
			GameScene.initGame();
			GameScene.updateUnlocks();
			Popup.init();
			Effects.init();
		} catch (Exception e) {
			e.printStackTrace();
			stopGame();
			return;
		}
		ready = true;
		running = true;
		long last = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			if (!paused) {
				// last moves on even while paused, so the time spent paused is never passed to
				// tick.
				tick(now - last);
			}
			last = now;
			try {
				// At most about 25 frames a second, since tick time adds to the 40 ms.
				Thread.sleep(40L);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * One frame: the keys that came in, the arrow still held (mode 0 only, so it feeds the drag
	 * speed-up), then the updates and a repaint.
	 */
	public static synchronized void tick(long elapsed) {
		boolean moved = false;
		// tick is static synchronized, so it holds the same lock keyPressed takes while queueing.
		// No press is added halfway through this loop.
		for (int i = 0; i < queued; i += 3) {
			moved |= queue[i] != 0 || queue[i + 1] != 0;
			GameScene.handlePointer(queue[i], queue[i + 1], queue[i + 2]);
		}
		queued = 0;
		// The held arrow repeats only in frames with no arrow press of their own, so a fresh press
		// is not counted twice.
		if (!moved && (heldDx != 0 || heldDy != 0) && GameScene.mode == 0 && !Menu.isSubScreen()) {
			GameScene.handlePointer(heldDx, heldDy, 0);
		}
		Progress.update(elapsed);
		SpriteRenderer.update(elapsed);
		Menu.update(elapsed);
		GameScene.update(elapsed);
		if (instance != null) {
			instance.repaint();
		}
	}

	protected void keyPressed(int keyCode) {
		int dx = 0;
		int dy = 0;
		int key = 0;
		if (keyCode >= '1' && keyCode <= '9') {
			// Keys 1 to 9 become 10 to 18. Key 0 is 9, * is 8, # is 6, fire is 4. The soft key
			// codes -6 (left) and -7 (right, always 5) are taken as they come.
			key = 10 + keyCode - '1';
		} else if (keyCode == '0') {
			key = 9;
		} else if (keyCode == '*') {
			key = 8;
		} else if (keyCode == '#') {
			key = 6;
		} else if (keyCode == -6) {
			key = commandSet == 2 || GameScene.mode == 2 ? 8 : 7;
		} else if (keyCode == -7) {
			key = 5;
		} else {
			switch (getGameAction(keyCode)) {
				case UP:
					dy = -1;
					break;
				case DOWN:
					dy = 1;
					break;
				case LEFT:
					dx = -1;
					break;
				case RIGHT:
					dx = 1;
					break;
				case FIRE:
					key = 4;
					break;
			}
		}
		// Only arrows set the held direction. Releasing any key clears it.
		if (dx != 0 || dy != 0) {
			heldDx = dx;
			heldDy = dy;
		}
		if (dx != 0 || dy != 0 || key != 0) {
			synchronized (GameCanvas.class) {
				if (queued < queue.length) {
					queue[queued++] = dx;
					queue[queued++] = dy;
					queue[queued++] = key;
				}
			}
		}
	}

	protected void keyReleased(int keyCode) {
		heldDx = 0;
		heldDy = 0;
	}

	public static void resetKeys() {
		synchronized (GameCanvas.class) {
			queued = 0;
		}
		heldDx = 0;
		heldDy = 0;
	}

	protected void sizeChanged(int w, int h) {
		Screen.width = w;
		Screen.height = h;
	}

	/**
	 * The world first (also under the first half of the fade into a stage), or the stage; then
	 * the scene's cursor, HUD, fade and popup on top.
	 */
	protected void paint(Graphics graphics) {
		if (!ready) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			return;
		}
		synchronized (GameCanvas.class) {
			// The world is painted outside a stage, and also while fading in before fadeStarted,
			// unless a GameScreen change is pending.
			if (!Menu.isSubScreen() || GameScene.isFading() && !GameScene.fadeStarted && !GameScreen.pending) {
				paintWorld(graphics);
			} else {
				GameScreen.paint(graphics);
			}
			GameScene.paint(graphics);
			// The scene may leave a smaller clip, so the full screen is restored for the overlays.
			graphics.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
			if (Menu.isFlashing() && !Popup.visible) {
				SpriteRenderer.drawString(graphics, "+" + Menu.flashValue, Screen.getWidth() / 2, 40, Graphics.TOP | Graphics.HCENTER);
			}
			// Counted down per paint, not per tick.
			if (flashFrames > 0) {
				flashFrames--;
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, Screen.getWidth(), Screen.getHeight());
			}
		}
	}

	/**
	 * The world view: tiles, map cells and items in depth order, effects. Items that the open
	 * stage holds are left to the stage.
	 */
	public static void paintWorld(Graphics graphics) {
		graphics.setClip(0, 0, GameScene.viewWidth, GameScene.viewHeight);
		int first = Screen.xToCell(0);
		int top = Screen.yToCell(0) + 1;
		for (int column = first; column <= Screen.xToCell(GameScene.viewWidth - 1); column++) {
			for (int row = top; row >= Screen.yToCell(GameScene.viewHeight - 1); row--) {
				// Rows run from the top down. Places outside the map are painted as tile 2.
				int tile = column < 0 || row < 0 || column >= SpriteRenderer.mapWidth || row >= SpriteRenderer.mapHeight ? 2 : Menu.tileAt(column, row);
				graphics.setColor(SpriteRenderer.TILE_COLORS[tile]);
				graphics.fillRect(Screen.cellToX(column), Screen.cellToY(row - 1), 32, 32);
			}
		}
		for (int i = 0; i < Menu.cells.length; i++) {
			Screen.drawSprite(graphics, Menu.cells[i]);
		}
		int[] order = SpriteRenderer.order;
		for (int i = 0; i < order.length; i++) {
			Token token = Menu.items[order[i]];
			// Skipped: items with layer -1, removed items, items the open stage holds, and the
			// selected item while tool 2 is in use.
			if (token != null && token.getLayer() != -1 && !token.removed && !GameScreen.isCurrent(order[i]) && !(order[i] == GameScene.selected && GameScene.tool == 2)) {
				Screen.drawSprite(graphics, token.cell);
			}
		}
		Effects.paint(graphics);
		graphics.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
	}

	public static DataInputStream openStream(String name) {
		InputStream in = GameCanvas.class.getResourceAsStream("/" + name);
		// Gives null when the resource is missing. readText then fails with a
		// NullPointerException, which its callers catch.
		return in == null ? null : new DataInputStream(in);
	}

	/**
	 * A whole data file as text.
	 */
	public static String readText(String name) throws Exception {
		DataInputStream in = openStream(name);
		// Takes available() as the whole file size.
		byte[] data = new byte[in.available()];
		in.readFully(data);
		in.close();
		return new String(data, "UTF-8");
	}

	/**
	 * The HUD pictures, each a blank placeholder of the size the "images" data file gives: 25
	 * icons, 7 frame pieces, the logo.
	 */
	public static void loadImages() {
		try {
			Menu.Words words = new Menu.Words(readText("images"));
			images = new Image[words.number()];
			for (int i = 0; i < images.length; i++) {
				images[i] = SpriteRenderer.placeholder(words.number(), words.number(), i * 7919);
			}
			frameImages = new Image[words.number()];
			for (int i = 0; i < frameImages.length; i++) {
				frameImages[i] = SpriteRenderer.placeholder(words.number(), words.number(), i * 104729);
			}
			logo = SpriteRenderer.placeholder(words.number(), words.number(), 7);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set 2 (the overview) sends the left soft key as the editor key 8 instead of the menu key 7,
	 * as the editor does.
	 */
	public static void setCommandSet(int set) {
		commandSet = set;
	}

	public static void setPhase(int value) {
		phase = value;
	}

	/**
	 * Text ids of the soft key labels; -1 shows none.
	 */
	public static void setSoftKeyLabels(int left, int right) {
		leftLabel = left;
		rightLabel = right;
	}

	/**
	 * A stage plays with no soft key labels; its end puts the world's back.
	 */
	public static void setStage(int stage) {
		setSoftKeyLabels(-1, -1);
	}

	/**
	 * The tutorial arrows are made only for a game that still has its tutorial.
	 */
	public static boolean arrowsEnabled() {
		return Progress.isTutorial();
	}

	/**
	 * A click for each action. In phase 3 the closed menu is carried out: quit or go on.
	 */
	public static void onAction() {
		// Only after the menu popup has closed: choice 1 quits without a sound, anything else
		// returns to phase 2.
		if (phase == 3 && !Popup.visible) {
			phase = 2;
			if (Popup.choice == 1) {
				stopGame();
				return;
			}
		}
		playSound(0);
	}

	/**
	 * The in-game menu: a full screen popup with going on and quitting.
	 */
	public static void openMenu() {
		phase = 3;
		Popup.show(28, 8, -1, 0, 4, -1);
	}

	/**
	 * Key 6 turns the sound on and off.
	 */
	public static void toggleSound() {
		soundOn = !soundOn;
		playSound(0);
	}

	public static void repaintDirty() {
		if (instance != null && SpriteRenderer.dirtyW > 0) {
			instance.repaint(SpriteRenderer.dirtyX, SpriteRenderer.dirtyY, SpriteRenderer.dirtyW, SpriteRenderer.dirtyH);
		}
		// Cleared even when there is no canvas to repaint.
		SpriteRenderer.dirtyW = 0;
	}

	public static void repaintAll() {
		SpriteRenderer.invalidateAll();
		repaintDirty();
	}

	/**
	 * A 24 px bar across the screen at y; the top bar is a shade darker.
	 */
	public static void drawBar(Graphics graphics, int y, boolean top) {
		graphics.setColor(top ? 2113632 : 2640000);
		graphics.fillRect(0, y, Screen.getWidth(), 24);
		graphics.setColor(5271616);
		graphics.drawLine(0, top ? y + 23 : y, Screen.getWidth(), top ? y + 23 : y);
	}

	/**
	 * The 48 px caps at both ends of a bar. The bottom caps hold the soft key labels, the right
	 * one blinking while an event waits.
	 */
	public static void drawBarEnd(Graphics graphics, int y, boolean top) {
		graphics.setColor(top ? 1587280 : 1851488);
		graphics.fillRect(0, y + 1, 48, 23);
		graphics.fillRect(Screen.getWidth() - 48, y + 1, 48, 23);
		// Labels appear only on the bar at the very bottom of the screen.
		if (!top && y == Screen.getHeight() - 24) {
			if (leftLabel != -1) {
				SpriteRenderer.drawText(graphics, leftLabel, 24, y + 12, Graphics.VCENTER | Graphics.HCENTER);
			}
			// While an event is on, the right label shows only when eventFlag is set, which makes
			// it blink.
			if (rightLabel != -1 && (!GameScene.eventOn || GameScene.eventFlag)) {
				SpriteRenderer.drawText(graphics, rightLabel, Screen.getWidth() - 24, y + 12, Graphics.VCENTER | Graphics.HCENTER);
			}
		}
	}

	public static void drawPanel(Graphics graphics, int x, int y, int w, int h) {
		graphics.setColor(1060208);
		Screen.fillRect(graphics, x, y, w, h);
		graphics.setColor(5271616);
		graphics.drawRect(x, y, w - 1, h - 1);
	}

	public static void drawLeftArrow(Graphics graphics, int x, int y) {
		graphics.setColor(16776960);
		graphics.fillTriangle(x - 4, y, x + 3, y - 6, x + 3, y + 6);
	}

	public static void drawRightArrow(Graphics graphics, int x, int y) {
		graphics.setColor(16776960);
		graphics.fillTriangle(x + 4, y, x - 3, y - 6, x - 3, y + 6);
	}

	public static void drawLowerCaret(Graphics graphics, int x, int y) {
		graphics.setColor(16776960);
		graphics.fillTriangle(x + 4, y, x, y + 5, x + 8, y + 5);
	}

	public static void drawUpperCaret(Graphics graphics, int x, int y) {
		graphics.setColor(16776960);
		graphics.fillTriangle(x + 4, y, x, y - 5, x + 8, y - 5);
	}

	public static void paintMarkLeft(Graphics graphics, int x, int y) {
		drawRightArrow(graphics, x - 4, y);
	}

	public static void paintMarkRight(Graphics graphics, int x, int y) {
		drawLeftArrow(graphics, x + 4, y);
	}

	/**
	 * The stage's title, centred on x with its top at y.
	 */
	public static void paintTitle(Graphics graphics, int x, int y) {
		SpriteRenderer.drawText(graphics, 392 + GameScreen.stage, x, y, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * A short tone per sound id, as far as the device plays tones.
	 */
	public static void playSound(int id) {
		if (!soundOn) {
			return;
		}
		try {
			// Note 60 is middle C, and each id is two semitones higher, for 80 ms at volume 60.
			// Devices that cannot play tones stay silent.
			Manager.playTone(60 + id * 2, 80, 60);
		} catch (Exception e) {
		}
	}

	public static boolean isPaused() {
		return paused;
	}

	public static void pauseIfActive() {
		// Before the loop starts, running is false, so nothing is paused.
		paused = running;
	}

	protected void showNotify() {
		paused = false;
	}

	public static void stopGame() {
		running = false;
		// The MIDlet is cleared first, so notifyDestroyed runs at most once.
		MIDlet owner = midlet;
		midlet = null;
		if (owner != null) {
			owner.notifyDestroyed();
		}
	}
}
