import javax.microedition.lcdui.Graphics;

/**
 * Short animations on the map (sprite 37, one animation each, played once), the hammer of stage
 * 3 (sprite 35) and the key markers of stage 0.
 */
public final class Effects {
	public static AnimatedSprite hammer;

	private static AnimatedSprite[] sprites = new AnimatedSprite[8];

	/**
	 * Four ints a slot: column, row, offsetX, offsetY.
	 */
	private static int[] places = new int[8 * 4];

	public static void init() {
		hammer = AnimatedSprite.createSprite(35);
	}

	/**
	 * Plays animation on cell column,row at the offset; the oldest effect gives way when all
	 * eight run.
	 */
	public static void spawn(int animation, int column, int row, int offsetX, int offsetY, boolean loop) {
		int slot = 0;
		// The search stops at the last slot, so when all eight are taken, slot 7 is released and
		// reused.
		while (slot < sprites.length - 1 && sprites[slot] != null) {
			slot++;
		}
		if (sprites[slot] != null) {
			sprites[slot].release();
		}
		AnimatedSprite sprite = AnimatedSprite.createSprite(37);
		sprite.setFrame(animation);
		if (loop) {
			sprite.start();
		} else {
			sprite.playOnce();
		}
		sprites[slot] = sprite;
		places[slot * 4] = column;
		places[slot * 4 + 1] = row;
		places[slot * 4 + 2] = offsetX;
		places[slot * 4 + 3] = offsetY;
	}

	public static void update(long elapsed) {
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] != null) {
				sprites[i].update(elapsed);
				// An effect is dropped and released as soon as its sprite stops playing.
				if (!sprites[i].isPlaying()) {
					sprites[i].release();
					sprites[i] = null;
				}
			}
		}
	}

	public static void paint(Graphics graphics) {
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] != null) {
				// The offset y is subtracted, so a positive offset moves the effect up.
				sprites[i].paint(graphics, Screen.cellToX(places[i * 4]) + places[i * 4 + 2], Screen.cellToY(places[i * 4 + 1]) - places[i * 4 + 3]);
			}
		}
	}

	/**
	 * The marker that tells which key to press: the key's digit, on a lit box when pressed.
	 */
	public static void draw(Graphics graphics, int key, int x, int y, boolean pressed) {
		graphics.setColor(pressed ? 16776960 : 16777215);
		// The box is one pixel larger on every side than the font-height square the digit takes.
		graphics.drawRect(x - 1, y - 1, SpriteRenderer.fontHeight + 1, SpriteRenderer.fontHeight + 1);
		SpriteRenderer.drawSymbol(graphics, key, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
