/**
 * The places on the map where items work. Each slot has a key (the object type id it serves), a
 * cell, and the item in it, if any.
 */
public final class Slots {
	public static int found;

	public static int value = -1;

	/**
	 * Empty until load, so save and scan do nothing before it.
	 */
	private static int[] keys = new int[0];

	private static int[] columns;

	private static int[] rows;

	private static int[] owners;

	static void load(Menu.Words words) {
		int count = words.number();
		keys = new int[count];
		columns = new int[count];
		rows = new int[count];
		owners = new int[count];
		for (int i = 0; i < count; i++) {
			keys[i] = words.number();
			columns[i] = words.number();
			rows[i] = words.number();
			owners[i] = -1;
		}
	}

	/**
	 * Records item index in the slot at its cell, if one is there.
	 */
	public static void save(int index) {
		Cell cell = Menu.items[index].cell;
		for (int i = 0; i < keys.length; i++) {
			if (columns[i] == cell.cellX && rows[i] == cell.cellY) {
				// Clearing first keeps an item in one slot at most. If several slots share the
				// cell, the last one holds it.
				clear(index);
				owners[i] = index;
			}
		}
	}

	/**
	 * Puts item index into slot and onto its cell.
	 */
	public static void save(int index, int slot) {
		clear(index);
		owners[slot] = index;
		Menu.items[index].moveTo(columns[slot], rows[slot]);
	}

	public static void clear(int index) {
		for (int i = 0; i < owners.length; i++) {
			if (owners[i] == index) {
				owners[i] = -1;
			}
		}
	}

	/**
	 * Looks for a free slot with the key: found is 1 and value its number when there is one.
	 */
	public static void scan(int key) {
		found = 0;
		for (int i = 0; i < keys.length; i++) {
			// The first free slot wins. When none is free, value keeps its old number, so check
			// found first.
			if (keys[i] == key && owners[i] == -1) {
				found = 1;
				value = i;
				return;
			}
		}
	}
}
