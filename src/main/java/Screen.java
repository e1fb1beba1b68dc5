import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Screen size, map and screen coordinates, and small helpers. Map rows count upward from the
 * bottom of the map, screen pixels downward; a cell at cellX,cellY stands on tile cellX,cellY+1,
 * offsetX right of its left edge and offsetY above its bottom edge.
 */
public final class Screen {
	public static int width = 240;

	public static int height = 320;

	private static Random random = new Random();

	private static short[][] hints;

	public static int getWidth() {
		return width;
	}

	public static int getHeight() {
		return height;
	}

	public static int abs(int value) {
		return value < 0 ? -value : value;
	}

	public static int sqrt(int value) {
		int root = 0;
		// This counts up one at a time. A negative value gives 0.
		while ((root + 1) * (root + 1) <= value) {
			root++;
		}
		return root;
	}

	/**
	 * Both ends are included.
	 */
	public static int random(int min, int max) {
		// max must not be below min, or nextInt throws.
		return min + random.nextInt(max - min + 1);
	}

	public static void fillRect(Graphics graphics, int x, int y, int w, int h) {
		if (w > 0 && h > 0) {
			graphics.fillRect(x, y, w, h);
		}
	}

	public static int cellToX(int column) {
		return (column << 5) + SpriteRenderer.scrollX;
	}

	public static int cellToY(int row) {
		// The shift binds after the subtraction. With mapHeight 10, row 0 gives 288 + scrollY, the
		// lowest tile.
		return (SpriteRenderer.mapHeight - row - 1 << 5) + SpriteRenderer.scrollY;
	}

	public static int xToCell(int x) {
		// The arithmetic shift rounds down, so a pixel one left of the map gives column -1, not 0.
		return (x - SpriteRenderer.scrollX) >> 5;
	}

	public static int yToCell(int y) {
		return SpriteRenderer.mapHeight - 1 - ((y - SpriteRenderer.scrollY) >> 5);
	}

	public static int cellCenterX(Cell cell) {
		return cell.screenX + cell.width / 2;
	}

	public static int cellCenterY(Cell cell) {
		return cell.screenY + cell.height / 2;
	}

	/**
	 * Puts the cell's anchor on map pixel x,y.
	 */
	public static void moveCell(Cell cell, int x, int y) {
		// The anchor goes up to the next tile line. For y = 40: offsetY 24 and tile 2 from the
		// top. For y = 64: offsetY 0.
		int offsetY = (32 - (y & 31)) & 31;
		cell.setCell(x >> 5, SpriteRenderer.mapHeight - 1 - ((y + offsetY) >> 5));
		cell.setOffset(x & 31, offsetY);
	}

	/**
	 * Puts the cell's anchor on screen pixel x,y+32, the way the sub-screens lay out their
	 * tokens.
	 */
	public static void placeSprite(Cell cell, int x, int y) {
		moveCell(cell, x - SpriteRenderer.scrollX, y + 32 - SpriteRenderer.scrollY);
	}

	public static void drawSprite(Graphics graphics, Cell cell) {
		cell.draw(graphics, cellToX(cell.cellX) + cell.offsetX, cellToY(cell.cellY) - cell.offsetY);
	}

	/**
	 * The hints a cell type falls back to when its own entry is -1, read from the world data.
	 */
	public static short[] defaultHints(int type) {
		// With no table loaded, every type gets null.
		for (int i = 0; hints != null && i < hints.length; i++) {
			if (hints[i][0] == type) {
				return hints[i];
			}
		}
		return null;
	}

	static void setDefaultHints(short[][] table) {
		hints = table;
	}
}
