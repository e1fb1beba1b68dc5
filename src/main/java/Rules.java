/**
 * What an item does where it is put down. Every map object has a type id (GameCanvas.objectTypes),
 * a category and the stage (0 to 3) that trains there, or -1.
 */
public final class Rules {
	public static byte[] categories;

	public static byte[] actions;

	private static short[] done = new short[32];

	private static int doneCount;

	/**
	 * Gives item index the job of the object under target, or no job.
	 */
	public static void assign(int index, Cell target) {
		Token item = Menu.items[index];
		// The object's count in stats column 5 drops before the item leaves it, so each item is
		// counted at one object at most.
		if (item.objectIndex != -1) {
			Menu.stats[item.objectIndex][5]--;
		}
		item.objectIndex = -1;
		item.action = -1;
		item.target = -1;
		item.linkedIndex = -1;
		// A target of type -1 is another item's body. The item links to that item instead of
		// taking a job.
		if (target != null && target.getType() == -1) {
			item.linkedIndex = indexOf(target);
		} else if (target != null && target.object != -1) {
			item.objectIndex = target.object;
			item.action = actions[target.object];
			item.target = target.id;
			Menu.stats[target.object][5]++;
			markDone(GameCanvas.objectTypes[target.object]);
			if (item.action != -1) {
				Progress.complete(50);
			}
		}
		// An item with an object gets idle animation 1 and one without gets 0, even when the
		// object has no action.
		item.setAnim(item.objectIndex);
		item.activate();
		Slots.save(index);
		SpriteRenderer.refresh();
		GameScene.updateUnlocks();
	}

	private static void markDone(int type) {
		// Only 32 type ids are kept; types after that are not recorded and isDone returns false
		// for them.
		if (!isDone(type) && doneCount < done.length) {
			done[doneCount++] = (short) type;
		}
	}

	/**
	 * Whether an item has ever worked at an object of this type id.
	 */
	public static boolean isDone(int type) {
		for (int i = 0; i < doneCount; i++) {
			if (done[i] == type) {
				return true;
			}
		}
		return false;
	}

	public static int indexOf(Cell cell) {
		for (int i = 0; i < Menu.items.length; i++) {
			if (Menu.items[i] != null && Menu.items[i].cell == cell) {
				return i;
			}
		}
		return -1;
	}

	public static int category(int object) {
		return categories[object];
	}
}
