import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The view onto the map (scroll, dirty area, depth order), the pictures and the texts. Art is
 * missing: every picture is a blank placeholder of the size its data gives.
 */
public final class SpriteRenderer {
	public static final int[] TILE_COLORS = {4886840, 12954720, 2122390, 9076800, 7368816};

	public static int mapWidth;

	public static int mapHeight;

	public static int scrollX;

	public static int scrollY;

	public static int charWidth;

	public static int fontHeight;

	public static int maxSize;

	public static int dirtyX;

	public static int dirtyY;

	public static int dirtyW;

	public static int dirtyH;

	public static int[] order = new int[0];

	private static Font font;

	/**
	 * Text ids run from 0 to 399; a larger id in the table throws.
	 */
	private static String[] texts = new String[400];

	private static Hashtable cache = new Hashtable();

	private static int viewX;

	private static int viewY;

	private static int viewW;

	private static int viewH;

	private static int fromX;

	private static int fromY;

	private static int toX;

	private static int toY;

	private static long scrollTime = -1L;

	private static long scrollDuration;

	private static int savedX;

	private static int savedY;

	/**
	 * Picks the font and reads the text table "text": one line an id and its words.
	 */
	public static void init() throws Exception {
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		charWidth = font.charWidth('W');
		fontHeight = font.getHeight();
		maxSize = fontHeight;
		String table = GameCanvas.readText("text");
		int start = 0;
		while (start < table.length()) {
			int end = table.indexOf('\n', start);
			if (end == -1) {
				end = table.length();
			}
			int space = table.indexOf(' ', start);
			if (space > start && space < end) {
				// A line with no space after its id, or one starting with a space, is skipped. The
				// id must be a decimal number or parseInt throws.
				texts[Integer.parseInt(table.substring(start, space))] = table.substring(space + 1, end).trim();
			}
			// Trimming the text already removed a carriage return before the newline.
			start = end + 1;
		}
	}

	/**
	 * A blank picture: a filled rectangle with a darker frame, its colour drawn from seed.
	 */
	public static Image placeholder(int w, int h, int seed) {
		// createImage rejects a zero size, so an empty rectangle still gets a 1 px image.
		Image image = Image.createImage(w > 0 ? w : 1, h > 0 ? h : 1);
		Graphics graphics = image.getGraphics();
		// Multiplying by a large odd constant gives neighbouring seeds very different colours. The
		// mask keeps 24 bits.
		int color = (int) (seed * 2654435761L) & 16777215;
		// Setting bit 6 of each channel keeps every channel at least 64, so no placeholder is near
		// black.
		graphics.setColor(color | 4210752);
		graphics.fillRect(0, 0, w, h);
		// The shift halves each channel. The mask stops a bit from one channel spilling into the
		// next.
		graphics.setColor((color >> 1) & 8355711);
		graphics.drawRect(0, 0, w - 1, h - 1);
		return image;
	}

	/**
	 * Fills in a sprite's pictures that no cache holds yet, each the size in its rectangle.
	 */
	public static void load(byte spriteId, Image[] images, short[] ids, short[][] rects, long key, boolean shared) {
		for (int i = 0; i < images.length; i++) {
			if (images[i] == null && ids[i] != -1) {
				images[i] = placeholder(rects[i][0], rects[i][1], (spriteId << 8) + ids[i] + 1);
			}
		}
	}

	/**
	 * A picture by id, kept until clear.
	 */
	public static Image loadImage(int id) {
		Integer key = new Integer(id);
		Image image = (Image) cache.get(key);
		if (image == null) {
			// Every picture from this cache is 32 by 32, whatever the id.
			image = placeholder(32, 32, id * 31);
			cache.put(key, image);
		}
		return image;
	}

	public static void clear() {
		cache.clear();
	}

	public static char[] encode(String text) {
		return text.toCharArray();
	}

	public static int measure(char[] text) {
		return font.charsWidth(text, 0, text.length);
	}

	public static int textWidth(int id) {
		return texts[id] == null ? 0 : measure(encode(texts[id]));
	}

	public static String text(int id) {
		return texts[id] == null ? "" : texts[id];
	}

	public static void drawText(Graphics graphics, int id, int x, int y, int anchor) {
		drawString(graphics, text(id), x, y, anchor);
	}

	/**
	 * Draws white text; the anchor may also be VCENTER, which MIDP text drawing lacks.
	 */
	public static void drawString(Graphics graphics, String text, int x, int y, int anchor) {
		int w = font.stringWidth(text);
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= w / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= fontHeight / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= fontHeight;
		}
		graphics.setFont(font);
		graphics.setColor(16777215);
		// The position is already moved for the anchor, so MIDP always gets TOP|LEFT and never the
		// VCENTER it would reject.
		graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * A key's digit in a dark box, such as the 4 beside the arrow that points left.
	 */
	public static void drawSymbol(Graphics graphics, int symbol, int x, int y, int anchor) {
		int size = fontHeight;
		int left = (anchor & Graphics.HCENTER) != 0 ? x - size / 2 : x;
		int top = (anchor & Graphics.VCENTER) != 0 ? y - size / 2 : y;
		graphics.setColor(2105376);
		graphics.fillRect(left, top, size, size);
		drawString(graphics, String.valueOf(symbol), left + size / 2, top + size / 2, Graphics.HCENTER | Graphics.VCENTER);
	}

	public static void setView(int x, int y, int w, int h) {
		viewX = x;
		viewY = y;
		viewW = w;
		viewH = h;
	}

	public static void invalidate(int x, int y, int w, int h) {
		// An empty area is replaced rather than merged, so the union does not stretch back to an
		// old origin.
		if (dirtyW <= 0) {
			dirtyX = x;
			dirtyY = y;
			dirtyW = w;
			dirtyH = h;
			return;
		}
		// Union of both rectangles: 10,10,20,20 with 40,5,10,10 gives 10,5,40,25.
		int right = Math.max(dirtyX + dirtyW, x + w);
		int bottom = Math.max(dirtyY + dirtyH, y + h);
		dirtyX = Math.min(dirtyX, x);
		dirtyY = Math.min(dirtyY, y);
		dirtyW = right - dirtyX;
		dirtyH = bottom - dirtyY;
	}

	public static void invalidateAll() {
		dirtyX = 0;
		dirtyY = 0;
		dirtyW = Screen.getWidth();
		dirtyH = Screen.getHeight();
	}

	/**
	 * The painted area counts as clean again.
	 */
	public static void flush() {
		// Only the width is cleared, since invalidate tests the width alone.
		dirtyW = 0;
	}

	/**
	 * Sorts the items top to bottom on the map, so lower ones are drawn over higher ones, and
	 * repaints all.
	 */
	public static void refresh() {
		int count = 0;
		int[] sorted = new int[Menu.items.length];
		for (int i = 0; i < Menu.items.length; i++) {
			if (Menu.items[i] == null) {
				continue;
			}
			int j = count++;
			// The strict > keeps items of equal depth in index order.
			while (j > 0 && depth(sorted[j - 1]) > depth(i)) {
				sorted[j] = sorted[j - 1];
				j--;
			}
			sorted[j] = i;
		}
		order = new int[count];
		System.arraycopy(sorted, 0, order, 0, count);
		invalidateAll();
	}

	private static int depth(int item) {
		Cell cell = Menu.items[item].cell;
		// The shift binds before offsetY is taken off. With mapHeight 10, cellY 2 and offsetY 15
		// the depth is 241; a larger depth is drawn later.
		return (mapHeight - cell.cellY << 5) - cell.offsetY;
	}

	/**
	 * Scrolls so that map pixel 0,0 is at screen x,y, jumping at once or gliding for time ms.
	 */
	public static void scrollTo(int x, int y, long time) {
		if (time <= 0L) {
			// The goal is set too, so a later glide, setScrollTime or focusCell starts from here.
			scrollX = toX = x;
			scrollY = toY = y;
			scrollTime = -1L;
		} else {
			fromX = scrollX;
			fromY = scrollY;
			toX = x;
			toY = y;
			scrollDuration = time;
			scrollTime = 0L;
		}
		invalidateAll();
	}

	/**
	 * Shortens a running glide to the given time; 0 ends it at its goal.
	 */
	public static void setScrollTime(long time) {
		if (time <= 0L) {
			scrollTo(toX, toY, 0L);
		} else if (scrollTime >= 0L) {
			// The duration counts from the start of the glide, so the new end is the time so far
			// plus time. Without a running glide, nothing changes.
			scrollDuration = scrollTime + time;
		}
	}

	/**
	 * The time left of a glide, or -1 when none runs.
	 */
	public static long scrollRemaining() {
		return scrollTime < 0L ? -1L : scrollDuration - scrollTime;
	}

	public static void update(long elapsed) {
		if (scrollTime < 0L) {
			return;
		}
		scrollTime += elapsed;
		if (scrollTime >= scrollDuration) {
			scrollTo(toX, toY, 0L);
			return;
		}
		// The product is a long, so large distances do not overflow. From 0 to 100 over 400 ms, at
		// 100 ms this gives 25.
		scrollX = fromX + (int) ((toX - fromX) * scrollTime / scrollDuration);
		scrollY = fromY + (int) ((toY - fromY) * scrollTime / scrollDuration);
		// While gliding, only the view rectangle given to setView is marked dirty.
		invalidate(viewX, viewY, viewW, viewH);
	}

	/**
	 * Centres the view on a map cell until resetView puts it back.
	 */
	public static void focusCell(int column, int row) {
		// The goal is saved rather than the current scroll, so resetView during a glide returns to
		// where it was heading.
		savedX = toX;
		savedY = toY;
		// Row + 1 is the tile the cell stands on, as in drawSprite.
		GameScene.scrollToCell(column, row + 1, 0L);
	}

	public static void resetView() {
		scrollTo(savedX, savedY, 0L);
	}
}
