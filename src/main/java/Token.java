/**
 * An item of the world: its body (a cell of type -1 with sprite 39), its looks, its job and its
 * stats. Looks and flags are parts of the sprite, selected by id; sprite ids like 9993 keep the
 * part in their low byte.
 */
public final class Token {
	public Cell cell;

	public int objectIndex = -1;

	public int variant;

	public int action = -1;

	public int target = -1;

	public int linkedIndex = -1;

	public int carried;

	public int income;

	public int cost;

	public int experience;

	public int hintId = -1;

	public boolean moving;

	public boolean removed;

	public char[] nameCodes = new char[0];

	public short[] parts = new short[4];

	private int kind;

	private int style = 1;

	private int color;

	private int shape;

	private int pattern;

	private int tone;

	private boolean flipped;

	private boolean tinted;

	private int col;

	private int row;

	private int group;

	private int tier;

	private int level;

	int status;

	byte health = 100;

	private boolean broken;

	public boolean locked;

	public boolean customizable;

	private boolean active = true;

	private boolean stopped;

	private boolean done;

	private int layer;

	private int idle;

	private int timerPart = -1;

	public Token(int column, int row, int level, int kind) {
		cell = Cell.create(-1, -1);
		cell.sprite = AnimatedSprite.createSprite(39);
		cell.setCell(column, row);
		// moveTo uses the same 16,15 anchor, so a moved token stands the same way on its tile.
		cell.setOffset(16, 15);
		this.level = level;
		this.kind = kind;
		// The looks are selected before the animation starts.
		applyLooks();
		setAnimation(0, true);
	}

	public String getName() {
		return new String(nameCodes);
	}

	public void setName(String name) {
		nameCodes = name.toCharArray();
	}

	public int getKind() {
		return kind;
	}

	public void setKind(int value) {
		kind = value;
		applyLooks();
	}

	public int getStyle() {
		return style;
	}

	public void setStyle(int value) {
		style = value;
		applyLooks();
	}

	public int getColor() {
		return color;
	}

	public void setColor(int value) {
		color = value;
		applyLooks();
	}

	public int getShape() {
		return shape;
	}

	public void setShape(int value) {
		shape = value;
		applyLooks();
	}

	public int getPattern() {
		return pattern;
	}

	public void setPattern(int value) {
		pattern = value;
		applyLooks();
	}

	public int getTone() {
		return tone;
	}

	public void setTone(int value) {
		tone = value;
		applyLooks();
	}

	public boolean isFlipped() {
		return flipped;
	}

	public void setFlipped(boolean value) {
		flipped = value;
		applyLooks();
	}

	public void setTinted(boolean value) {
		tinted = value;
		applyLooks();
	}

	public int getCol() {
		return col;
	}

	public void setCol(int value) {
		// Changing an attribute alone does not update the sprite; setDone or a looks setter does.
		col = value;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int value) {
		row = value;
	}

	public int getGroup() {
		return group;
	}

	public void setGroup(int value) {
		group = value;
	}

	public int getTier() {
		return tier;
	}

	public void setTier(int value) {
		tier = value;
	}

	public int getVariant() {
		return variant;
	}

	public void setVariant(int value) {
		variant = value;
	}

	/**
	 * Draws a new random set of the five memory attributes; setDone shows them.
	 */
	public void advance() {
		// The ranges match the part runs: col 65 to 69, row 70 to 73, group 74 to 77, tier 78 to
		// 81, variant 82 to 85.
		col = Screen.random(0, 4);
		row = Screen.random(0, 3);
		group = Screen.random(0, 3);
		tier = Screen.random(0, 3);
		variant = Screen.random(0, 3);
		// Only the field changes. The old attribute parts stay on the sprite until the looks are
		// applied again.
		done = false;
	}

	public void setDone(boolean value) {
		done = value;
		applyLooks();
	}

	public int getLevel() {
		return level;
	}

	/**
	 * Level 0 knocks the token over.
	 */
	public void setLevel(int value) {
		level = value;
		// Any other level leaves the animation as it is.
		if (value == 0) {
			setAnimation(10, true);
		}
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int value) {
		status = value;
	}

	public byte getHealth() {
		return health;
	}

	public boolean isBroken() {
		return broken;
	}

	public void setBroken(boolean value) {
		broken = value;
	}

	public boolean isHidden() {
		return cell.isHidden();
	}

	public boolean isLocked() {
		return locked;
	}

	public boolean isPlaced() {
		return !removed;
	}

	public boolean isCustomizable() {
		return customizable;
	}

	public boolean isFree() {
		// A free token is placed, unlocked and not hidden.
		return !removed && !locked && !cell.isHidden();
	}

	public boolean isBusy() {
		return carried != 0;
	}

	public boolean isActive() {
		return active;
	}

	public void activate() {
		active = true;
		setAnimation(idle, true);
	}

	/**
	 * The idle animation follows the job: 1 for an item at work, 0 for an idle one.
	 */
	public void setAnim(int type) {
		idle = type == -1 ? 0 : 1;
	}

	public int getLayer() {
		return layer;
	}

	public void setLayer(int value) {
		layer = value;
	}

	/**
	 * The stat shown in the bottom row is the one of the item's job, or the first.
	 */
	public int currentPart() {
		// An action outside 0 to 3 shows stat 0.
		return action >= 0 && action < parts.length ? action : 0;
	}

	public void setPart(int index, short value) {
		parts[index] = value;
	}

	public boolean firstSlotLit(int part) {
		return parts[part] > 0;
	}

	public boolean secondSlotLit(int part) {
		return parts[part] > 1;
	}

	public boolean thirdSlotLit(int part) {
		return parts[part] > 2;
	}

	/**
	 * A won stage raises its stat by amount, up to the three slots.
	 */
	public void setPower(int stage, short amount) {
		// Capped at three slots: stat 2 plus 2 gives 3.
		parts[stage] = (short) Math.min(3, parts[stage] + amount);
	}

	public boolean isHeld(int stage) {
		return parts[stage] >= 1;
	}

	public boolean isReady(int stage) {
		return parts[stage] >= 3;
	}

	public void setStopped(boolean value) {
		stopped = value;
	}

	public boolean isStopped() {
		return stopped;
	}

	public void setAnimation(int animation, boolean loop) {
		cell.sprite.setFrame(animation);
		if (loop) {
			cell.sprite.start();
		} else {
			cell.sprite.playOnce();
		}
	}

	public void setFace(int animation, int overlayAnimation) {
		setAnimation(animation, true);
		if (cell.overlay != null) {
			cell.overlay.setFrame(overlayAnimation);
		}
	}

	public void setFlag(int id, boolean on) {
		if (on) {
			cell.sprite.addSelection(id);
		} else {
			cell.sprite.removeSelection(id);
		}
	}

	/**
	 * Shows the part until the state is reset; -1 takes it away.
	 */
	public void setTimer(int part) {
		// The previous part is removed first, so at most one timer part shows.
		if (timerPart != -1) {
			setFlag(timerPart, false);
		}
		timerPart = part;
		if (part != -1) {
			setFlag(part, true);
		}
	}

	/**
	 * Drops the parts a stage gave the token: the carried item images 23 to 29.
	 */
	public void prepare() {
		for (int id = 23; id <= 29; id++) {
			setFlag(id, false);
		}
	}

	public void resetState() {
		setTimer(-1);
		// The parts set with ids 9992 and 9993 are cleared, then the idle animation restarts.
		setFlag(9992, false);
		setFlag(9993, false);
		setAnimation(idle, true);
	}

	/**
	 * Puts the token back to its plain state after a stage: no stage parts, in its layer, moving
	 * on its own again.
	 */
	public void reset() {
		prepare();
		resetState();
		layer = 0;
		stopped = false;
		// The field is set directly, so the knock-over animation of setLevel is not triggered.
		level = 1;
		// Clearing the velocity stops the cell drifting after the stage.
		cell.vx = 0;
		cell.vy = 0;
		cell.setHidden(false);
	}

	public void moveTo(int column, int row) {
		cell.setCell(column, row);
		cell.setOffset(16, 15);
	}

	public void destroy() {
		removed = true;
		cell.setHidden(true);
		// The sprite is kept, so a destroyed token still answers calls; dispose releases it.
		active = false;
	}

	public void dispose() {
		cell.sprite.release();
		// After this, every method that touches the sprite throws NullPointerException.
		cell.sprite = null;
	}

	private void applyLooks() {
		AnimatedSprite sprite = cell.sprite;
		// Ids 40 to 89 are cleared first, so a changed attribute never leaves its old part set.
		// With kind 1 and style 1 the parts are 41 and 43.
		for (int id = 40; id < 90; id++) {
			sprite.removeSelection(id);
		}
		sprite.addSelection(40 + kind);
		sprite.addSelection(42 + style);
		sprite.addSelection(51 + color);
		sprite.addSelection(55 + shape);
		sprite.addSelection(59 + pattern);
		sprite.addSelection(61 + tone);
		if (flipped) {
			sprite.addSelection(63);
		}
		if (tinted) {
			sprite.addSelection(64);
		}
		if (done) {
			sprite.addSelection(65 + col);
			sprite.addSelection(70 + row);
			sprite.addSelection(74 + group);
			sprite.addSelection(78 + tier);
			sprite.addSelection(82 + variant);
		}
	}
}
