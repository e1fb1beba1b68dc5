import javax.microedition.lcdui.Graphics;

/**
 * A message over the game: type 1 informs (a stage waits on it), type 2 gives a stage's result
 * (closing it fades back to the world), type 4 covers the screen with the in-game menu.
 */
public final class Popup {
	public static boolean visible;

	public static Button[] frames;

	public static int choice;

	private static int textId = -1;

	private static int icon = -1;

	private static int type;

	private static int token = -1;

	private static int lines;

	private static long openTime;

	/**
	 * The frames: 0 around a popup, 1 under the memory board of stage 3.
	 */
	public static void init() {
		frames = new Button[2];
		for (int i = 0; i < frames.length; i++) {
			frames[i] = new Button();
			frames[i].setLabel("vv" + (29 + i));
		}
	}

	public static void reset() {
		visible = false;
		textId = -1;
		choice = 0;
	}

	/**
	 * Shows text id with at most maxLines lines, an icon (-1 none) and the name of item token
	 * (-1 none); choice is the menu entry that starts highlighted.
	 */
	public static void show(int text, int maxLines, int iconId, int firstChoice, int popupType, int tokenIndex) {
		textId = text;
		lines = maxLines;
		icon = iconId;
		choice = firstChoice;
		type = popupType;
		token = tokenIndex;
		openTime = 0L;
		visible = true;
	}

	public static int getType() {
		return type;
	}

	public static void update(long elapsed) {
		openTime += elapsed;
	}

	/**
	 * Up and down choose in the menu; 4 or 5 close. Closing an intro inside a stage lets play
	 * begin with the token's hint animation; closing a result popup starts the fade back to the
	 * world.
	 */
	public static void handleKey(int dx, int dy, int key) {
		if (type == 4 && dy != 0) {
			// The menu has two entries, so a step up from 0 or down from 1 stays at that end.
			choice = choice + dy < 0 ? 0 : choice + dy > 1 ? 1 : choice + dy;
		}
		if (key != 4 && key != 5) {
			return;
		}
		// Key 5 closes the menu with the first entry chosen, whatever was highlighted.
		if (type == 4 && key == 5) {
			choice = 0;
		}
		visible = false;
		// Type 1 and 2 popups shown outside a sub-screen just close; only inside a stage do they
		// start the hint or the fade.
		if (type == 1 && Menu.isSubScreen()) {
			GameScreen.showHint();
		}
		if (type == 2 && Menu.isSubScreen()) {
			GameScreen.pending = true;
			GameScene.initFade();
		}
	}

	public static void paint(Graphics graphics) {
		int w = Screen.getWidth();
		int h = Screen.getHeight();
		graphics.setClip(0, 0, w, h);
		int top = type == 4 ? 0 : h / 4;
		int height = type == 4 ? h : h / 2;
		// The box opens from its middle line over the first 200 ms.
		if (openTime < 200L) {
			// Top moves down by half of what height loses, so the box stays centred. With height
			// 160 at 100 ms: top + 40, height 80.
			top += (int) (height * (200L - openTime) / 400L);
			height = (int) (height * openTime / 200L);
		}
		graphics.setColor(type == 4 ? 1060208 : 2113632);
		Screen.fillRect(graphics, type == 4 ? 0 : 12, top, type == 4 ? w : w - 24, height);
		graphics.setColor(16776960);
		frames[0].setBounds(type == 4 ? 0 : 12, top, type == 4 ? w : w - 24, height);
		frames[0].paint(graphics);
		// Text and icons wait until the box is fully open.
		if (openTime < 200L) {
			return;
		}
		int y = top + 8;
		if (token >= 0 && Menu.items[token] != null) {
			SpriteRenderer.drawString(graphics, Menu.items[token].getName(), w / 2, y, Graphics.TOP | Graphics.HCENTER);
			y += SpriteRenderer.fontHeight;
		}
		if (icon != -1) {
			// A negative icon id draws the same picture as its positive value.
			graphics.drawImage(SpriteRenderer.loadImage(icon < 0 ? -icon : icon), w / 2, y, Graphics.TOP | Graphics.HCENTER);
			// loadImage pictures are 32 px high; 36 leaves a gap under the icon.
			y += 36;
		}
		y = wrap(graphics, SpriteRenderer.text(textId), w / 2, y, w - 40);
		if (type == 4) {
			for (int i = 0; i < 2; i++) {
				y += SpriteRenderer.fontHeight;
				if (i == choice) {
					graphics.setColor(5271616);
					graphics.fillRect(20, y - 2, w - 40, SpriteRenderer.fontHeight + 4);
				}
				SpriteRenderer.drawText(graphics, 29 + i, w / 2, y, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	/**
	 * Draws the text in centred lines no wider than width, and returns the y below them.
	 */
	private static int wrap(Graphics graphics, String text, int x, int y, int width) {
		int count = 0;
		// At most lines lines are drawn and the rest of the text is dropped; 0 lines draws
		// nothing.
		while (text.length() > 0 && count++ < lines) {
			int end = text.length();
			// The line is cut back at spaces until it fits. A single word wider than width stays
			// whole, because a space at index 0 or none stops the loop.
			while (SpriteRenderer.measure(SpriteRenderer.encode(text.substring(0, end))) > width && text.lastIndexOf(' ', end - 1) > 0) {
				end = text.lastIndexOf(' ', end - 1);
			}
			SpriteRenderer.drawString(graphics, text.substring(0, end), x, y, Graphics.TOP | Graphics.HCENTER);
			y += SpriteRenderer.fontHeight;
			// trim drops the space where the line was broken.
			text = text.substring(end).trim();
		}
		return y;
	}
}
