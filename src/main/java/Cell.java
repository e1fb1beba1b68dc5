import javax.microedition.lcdui.Graphics;

/**
 * A thing that stands on the map: a map object, an item's body, or a marker. It keeps its
 * place (see Screen), its sprite and where it was last drawn on screen.
 */
public final class Cell {
	public int id;

	private int type;

	/**
	 * Stored as bytes, so columns and rows above 127 wrap when cast.
	 */
	public byte cellX;

	public byte cellY;

	public int offsetX;

	public int offsetY;

	public AnimatedSprite sprite;

	public AnimatedSprite overlay;

	public short[] hints;

	public int object = -1;

	public short screenX;

	public short screenY;

	public short width;

	public short height;

	public int vx;

	public int vy;

	private int restX;

	private int restY;

	private int state;

	private boolean hidden;

	public static Cell create(int id, int type) {
		Cell cell = new Cell();
		cell.id = id;
		cell.type = type;
		return cell;
	}

	public int getType() {
		return type;
	}

	public void setCell(int column, int row) {
		cellX = (byte) column;
		cellY = (byte) row;
	}

	public void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
	}

	public void setHidden(boolean value) {
		hidden = value;
	}

	public boolean isHidden() {
		return hidden;
	}

	/**
	 * The state is the animation the sprite starts from when the cell is reset.
	 */
	public void setState(int value) {
		state = value;
		if (sprite != null) {
			sprite.setFrame(value);
		}
	}

	/**
	 * Starts the state's animation again from its first step, with the parts selected now.
	 */
	public void reset() {
		if (sprite != null) {
			sprite.setFrame(state);
			sprite.start();
		}
	}

	/**
	 * Sets which parts the sprite and the overlay show; null shows only the parts that are
	 * always visible.
	 */
	public void setSprites(byte[] parts, byte[] overlayParts) {
		if (sprite != null) {
			sprite.setSelection(parts);
		}
		if (overlay != null) {
			overlay.setSelection(overlayParts);
		}
	}

	/**
	 * Shows the part id (the low byte of a sprite id) and plays the animation, or the current one
	 * when animation is -1.
	 */
	public void playAnimation(int part, int animation) {
		// Unlike the other sprite calls, this one needs a sprite.
		sprite.addSelection(part);
		if (animation != -1) {
			sprite.setFrame(animation);
		}
		sprite.start();
	}

	/**
	 * Moves by vx and vy pixels a second, vy upward, and runs the animation.
	 */
	public void update(long elapsed) {
		// vx * elapsed is in pixel-milliseconds. Only whole pixels are moved, and the rest is
		// kept, so slow speeds still move. For example, vx 30 for 40 ms gives 1200: 1 px now, 200
		// kept.
		restX += vx * (int) elapsed;
		restY += vy * (int) elapsed;
		if (restX / 1000 != 0 || restY / 1000 != 0) {
			// Row 0 is the bottom of the map, so the pixel y counts from the top as (mapHeight -
			// cellY - 1) * 32. Upward speed is subtracted.
			Screen.moveCell(this, (cellX << 5) + offsetX + restX / 1000, (SpriteRenderer.mapHeight - cellY - 1 << 5) - offsetY - restY / 1000);
			// Java's % keeps the sign, so negative remainders carry over too.
			restX %= 1000;
			restY %= 1000;
		}
		if (sprite != null) {
			sprite.update(elapsed);
		}
		if (overlay != null) {
			overlay.update(elapsed);
		}
	}

	/**
	 * Draws the sprite with its anchor at x,y and records the drawn bounds.
	 */
	public void draw(Graphics graphics, int x, int y) {
		if (hidden || sprite == null) {
			return;
		}
		sprite.paint(graphics, x, y);
		// Bounds are recorded only when the cell is drawn. A hidden cell keeps the bounds of its
		// last draw.
		short[] bounds = sprite.getBounds();
		screenX = bounds[0];
		screenY = bounds[1];
		width = bounds[2];
		height = bounds[3];
		if (overlay != null) {
			overlay.paint(graphics, x, y);
		}
	}

	/**
	 * 1 when the drawn sprite overlaps the area, 0 when not, 2 when it was not drawn.
	 */
	public int intersects(int x, int y, int w, int h) {
		if (hidden || sprite == null) {
			return 2;
		}
		return sprite.checkArea(x, y, w, h);
	}
}
