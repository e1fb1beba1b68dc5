/**
 * A poolable picture: ObjectPool makes new instances through newInstance.
 */
public abstract class Sprite {
	/**
	 * Every concrete sprite must supply this for ObjectPool to create instances.
	 */
	public abstract Sprite newInstance();
}
