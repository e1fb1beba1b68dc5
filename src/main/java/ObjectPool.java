/**
 * Keeps released sprites for reuse. It starts with size instances made from the prototype and
 * grows by step when more are given back than it can hold.
 */
public final class ObjectPool {
	private final Sprite prototype;

	private final int step;

	private Sprite[] free;

	private int count;

	public ObjectPool(Sprite prototype, int size, int step) {
		this.prototype = prototype;
		this.step = step;
		free = new Sprite[size];
		// count ends at size, so the pool starts full.
		for (count = 0; count < size; count++) {
			free[count] = prototype.newInstance();
		}
	}

	public Sprite take() {
		if (count == 0) {
			// An empty pool makes a new sprite instead of failing.
			return prototype.newInstance();
		}
		Sprite sprite = free[--count];
		// Cleared so the pool holds no reference to a sprite it has handed out.
		free[count] = null;
		return sprite;
	}

	public void give(Sprite sprite) {
		if (count == free.length) {
			// step must be above 0. With 0, giving to a full pool throws
			// ArrayIndexOutOfBoundsException.
			Sprite[] grown = new Sprite[free.length + step];
			System.arraycopy(free, 0, grown, 0, count);
			free = grown;
		}
		free[count++] = sprite;
	}
}
