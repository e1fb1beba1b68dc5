import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * A picture made of rectangles, scaled into its bounds and drawn in the caller's colour: the
 * overview's layers, the popup frames, the bar of stage 2. Pictures are read by name from the
 * "layers" data file: a name, the picture's own width and height, then rectangles.
 */
public final class Button {
	/**
	 * Shared by every Button and filled on the first setLabel call. If that read fails, the table
	 * stays empty and is not read again, so every later label finds no picture.
	 */
	private static Hashtable pictures;

	private short[] picture;

	private int x;

	private int y;

	private int w;

	private int h;

	private boolean selected;

	private boolean animated;

	private boolean wrap;

	private boolean visible = true;

	private long time;

	private long busy;

	public void setLabel(String name) {
		if (pictures == null) {
			pictures = new Hashtable();
			try {
				Menu.Words words = new Menu.Words(GameCanvas.readText("layers"));
				for (int count = words.number(); count > 0; count--) {
					String label = words.next();
					int width = words.number();
					int height = words.number();
					// Layout: [0] width, [1] height, then x, y, w, h for each rectangle. For
					// example, 3 rectangles take 2 + 12 = 14 shorts.
					short[] shape = new short[2 + 4 * words.number()];
					shape[0] = (short) width;
					shape[1] = (short) height;
					for (int i = 2; i < shape.length; i++) {
						shape[i] = (short) words.number();
					}
					pictures.put(label, shape);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		picture = (short[]) pictures.get(name);
	}

	public void setBounds(int left, int top, int width, int height) {
		x = left;
		y = top;
		w = width;
		h = height;
	}

	/**
	 * Gives the picture's own size in bounds[2] and bounds[3].
	 */
	public void measure(int[] bounds) {
		bounds[0] = 0;
		bounds[1] = 0;
		bounds[2] = picture[0];
		bounds[3] = picture[1];
	}

	/**
	 * A selected picture is drawn filled.
	 */
	public void select() {
		selected = true;
	}

	/**
	 * An animated picture blinks, 400 ms on and 400 ms off; without wrap it blinks once.
	 */
	public void setAnimated(boolean value) {
		animated = value;
	}

	public void setWrap(boolean value) {
		wrap = value;
	}

	public void setVisible(boolean value) {
		visible = value;
	}

	public void update(long elapsed) {
		if (animated || busy > 0L) {
			time += elapsed;
		}
		// Without wrap, time stops at 800. That is the end of one off-and-on cycle (800 / 400 = 2,
		// even), so the picture stays shown.
		if (!wrap && time > 800L) {
			time = 800L;
		}
		// Busy keeps counting below zero. Only isBusy and paint compare it with 0.
		busy -= elapsed;
	}

	/**
	 * Busy for 600 ms, blinking fast.
	 */
	public void fire() {
		busy = 600L;
		time = 0L;
	}

	public boolean isBusy() {
		return busy > 0L;
	}

	public void reset() {
		time = 0L;
		busy = 0L;
	}

	public void paint(Graphics graphics) {
		// The picture is hidden in odd phases: 100 ms phases while busy, 400 ms otherwise. At time
		// 450 busy gives phase 4 (shown); not busy gives phase 1 (hidden).
		if (!visible || picture == null || (animated || busy > 0L) && time / (busy > 0L ? 100L : 400L) % 2 == 1) {
			return;
		}
		for (int i = 2; i < picture.length; i += 4) {
			// Scales picture units into the bounds. A rectangle at 5 in a 20 wide picture with w =
			// 40 starts 10 px right of x.
			int left = x + picture[i] * w / picture[0];
			int top = y + picture[i + 1] * h / picture[1];
			int width = picture[i + 2] * w / picture[0];
			int height = picture[i + 3] * h / picture[1];
			if (selected) {
				Screen.fillRect(graphics, left, top, width, height);
			} else {
				// drawRect covers width + 1 pixels, so the outline is drawn 1 smaller to fit the
				// filled size.
				graphics.drawRect(left, top, width - 1, height - 1);
			}
		}
	}

	public void dispose() {
		picture = null;
		visible = false;
	}
}
