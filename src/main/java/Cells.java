/**
 * Walks the map cells of Menu.cells.
 */
public final class Cells {
	/**
	 * Starts every cell's animation again from its first step.
	 */
	public static void reset() {
		// Reads Menu.cells each time, since Menu.load replaces the array.
		for (int i = 0; i < Menu.cells.length; i++) {
			Menu.cells[i].reset();
		}
	}

	public static int count() {
		return Menu.cells.length;
	}

	public static Cell get(int index) {
		return Menu.cells[index];
	}
}
