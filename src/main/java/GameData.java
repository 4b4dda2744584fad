/**
 * Each instance is one actor, and the static fields hold the game state that every actor shares.
 * loadLevel fills the static players array from one resource, and each parse call reads one actor
 * record and then pushes state 2. Each frame, updateSprite runs the top of a small state stack
 * through route in mode 0, and route dispatches to the controlled, placed, waiting or event
 * handler. pushState and replaceState run mode 2 on entry; popState and replaceState run mode 3 on
 * leave. Movement flows applyInput → steerToward → moveX, moveY or slideSteps, which test map
 * pixels through GameScreen and test other actors through findCollider.
 */
public final class GameData {

	public int actorId;
	public int posX;
	public int posY;
	public byte[] mapSchedule;
	public int[] frameIds;
	public SpriteAnimation walkState;
	public SpriteAnimation jumpState;
	public SpriteAnimation runState;
	public SpriteAnimation fallState;
	public SpriteAnimation activeState;
	public SpriteAnimation effectState;
	public int mapIndex;
	public byte[] extraData;
	/**
	 * Only three slots, so depth can reach 2 at most: parse leaves state 2 at depth 1, and
	 * updateControlled can push state 3 to depth 2.
	 */
	public final int[] stack = new int[3];
	public int depth;
	public int flags;
	/**
	 * Fixed point with 16 fraction bits: steerToward stores turnVelocities << 12 and moves by velX
	 * >> 16, so 112 gives 458752 and then 7 pixels per call.
	 */
	public int velX;
	public int velY;
	/**
	 * -1 means no slot is held.
	 */
	private int slot = -1;
	public byte animIndex;
	public static int[] dirBits;
	/**
	 * Pairs (x, y) indexed by direction * 2. Directions 0–3 are idle and give zero. Directions 4–7
	 * are right, up, left and down. Directions 8–11 are the diagonals (+,+), (+,-), (-,-) and
	 * (-,+).
	 */
	public static byte[] turnVelocities = {0, 0, 0, 0, 0, 0, 0, 0, 112, 0, 0, -112, -112, 0, 0, 112, 112, 112, 112,
			-112, -112, -112, -112, 112};
	public static byte[][] slotCoords;
	public static boolean snapDisabled = false;
	/**
	 * Pairs (x, y) for key directions 0–3, matched by index with dirBits.
	 */
	public static int[] dirDeltas = {1, 0, 0, -1, -1, 0, 0, 1};
	public static byte[] partChoices;
	public static int[] spriteIds;
	public static int[] paletteIds;
	public static byte[] paletteData;
	public static int characterType;
	public static int baseIndex;
	public static String characterName;
	public static boolean daylightOn;
	public static boolean eveningLightOn;
	public static boolean reverse;
	public static int playerIndex;
	public static GameData[] players;
	public static long unavailableFrom;
	public static long unavailableUntil;
	public static boolean locked;
	public static int cooldown;
	/**
	 * Set by updateWaiting when no slot is free; the next placed actor that steps aside hands its
	 * slot to it.
	 */
	public static GameData waitingPlayer;
	// Third time-of-day light beside daylightOn and eveningLightOn: the effect shows sequence 2.
	public static boolean night;
	public static boolean unlockedFlag;


	public GameData(int actorId) {
		this.actorId = actorId;
	}


	/**
	 * Reads a 49-byte record (4 skipped, three ints, 3 bytes, animation index, type byte, 28
	 * schedule bytes) and returns the offset after it. Flag 16 is set for type 0, and for the
	 * player characterType replaces that byte. Sprites are created only while null, so a second
	 * parse keeps them.
	 */
	private final int parse(byte[] data, int pos) {
		pos += 4;
		this.frameIds = new int[3];
		for (int idx = 0; idx < this.frameIds.length; idx++) {
			this.frameIds[idx] = GameScreen.readInt(data, pos);
			pos += 4;
		}
		this.extraData = new byte[3];
		System.arraycopy(data, pos, this.extraData, 0, this.extraData.length);
		int p = pos + this.extraData.length;
		this.animIndex = data[p++];
		this.setFlag(16, (this.actorId == GameData.playerIndex ? GameData.characterType : data[p]) == 0);
		p++;
		this.mapSchedule = new byte[28];
		System.arraycopy(data, p, this.mapSchedule, 0, this.mapSchedule.length);
		int end = p + this.mapSchedule.length;
		if (this.actorId == GameData.playerIndex) {
			if (this.walkState == null) {
				this.walkState = new SpriteAnimation();
				this.walkState.loadData(3472, GameData.spriteIds, null, GameData.paletteData, 0);
				this.walkState.updateParts(GameData.baseIndex);
			}

			if (this.runState == null) {
				this.runState = new SpriteAnimation();
				this.runState.loadData(580, GameData.paletteIds, null, GameData.paletteData, 0);
				this.runState.updateParts(GameData.baseIndex);
			}

			if (this.jumpState == null) {
				this.jumpState = new SpriteAnimation();
				this.jumpState.loadData(2908, null, null, null, GameData.baseIndex);
			}

			if (this.fallState == null) {
				this.fallState = new SpriteAnimation();
				this.fallState.loadData(3244, null, null, null, GameData.baseIndex);
			}

			if (this.effectState == null) {
				this.effectState = new SpriteAnimation();
				this.effectState.loadId(3360);
			}

			this.activeState = this.walkState;
		}

		this.depth = 0;
		this.enterState(2);
		return end;
	}


	/**
	 * Values outside 0–3 leave activeState as it is.
	 */
	public final void selectState(int state) {
		switch (state) {
			case 0 : {
				this.activeState = this.walkState;
				return;
			}
			case 1 : {
				this.activeState = this.runState;
				return;
			}
			case 2 : {
				this.activeState = this.jumpState;
				return;
			}
			case 3 : {
				this.activeState = this.fallState;
			}
		}
	}


	/**
	 * Also true when activeState is null and walkState is not.
	 */
	public final boolean isActive() {
		return this.activeState == this.walkState ? false : true;
	}


	// Ends an action: false pops the event state 3 that opened the activity screen (without its
	// leave phase, which does nothing).
	public final void setActive(boolean active) {
		if (!active) {
			this.popState(false);
		}
	}


	// Puts the walking sprite back after an activity.
	public final void reset() {
		this.selectState(0);
	}


	private boolean isPlayer() {
		return this.actorId == GameData.playerIndex;
	}


	/**
	 * slotCoords holds one row per map with an (x, y) byte pair per slot.
	 */
	public final void setSlot(int slot) {
		this.slot = slot;
		int index = this.slot * 2;
		// Unsigned, as the 240 map code reads its pixel bytes, so positions reach 255.
		this.posX = GameData.slotCoords[GameScreen.activeIndex][index] & 255;
		this.posY = GameData.slotCoords[GameScreen.activeIndex][index + 1] & 255;
	}


	public final void resetSlot() {
		this.slot = -1;
	}


	public final void setFlag(int flag, boolean on) {
		if (on) {
			this.flags |= flag;
			return;
		}

		this.flags &= ~flag;
	}


	public final boolean hasFlag(int flag) {
		return (this.flags & flag) == flag;
	}


	/**
	 * popState can drive depth below zero, so it is clamped before the top state is updated.
	 * Position is then not copied to the sprites when there is no sprite, or when the player is on
	 * a non-walking sprite.
	 */
	public final void updateSprite() {
		if (this.depth < 0) {
			this.depth = 0;
		}

		this.route(this.depth, this.stack[this.depth], 0, null);
		if (this.activeState == null || this.isPlayer() && this.isActive()) {
			return;
		}

		if ((GameData.daylightOn || GameData.eveningLightOn || GameData.night) && this.effectState != null) {
			this.effectState.posX = this.posX;
			this.effectState.posY = this.posY - 32;
		}

		if (!GameData.snapDisabled) {
			this.activeState.posX = this.posX;
			this.activeState.posY = this.posY + 6;
		}

	}


	/**
	 * Only acts when flag 128 is clear. It takes one step along the axis of the larger gap,
	 * restores the position and zeroes the velocity, so only the sprite's sequence and flag are
	 * left changed. Example: dx 5, dy -10 steers (0, 1), which is direction 7. Flag 128 then stops
	 * this from repeating.
	 */
	public final void separateFrom(GameData other) {
		int dx = this.posX - other.posX;
		int dy = this.posY - other.posY;
		if (!this.hasFlag(128)) {
			int savedX = this.posX;
			int savedY = this.posY;
			if (Math.abs(dx) > Math.abs(dy)) {
				this.steerToward(dx > 0 ? -1 : 1, 0);
			}
			else {
				this.steerToward(0, dy > 0 ? -1 : 1);
			}

			this.setFlag(128, true);
			this.posX = savedX;
			this.posY = savedY;
			this.velX = 0;
			this.velY = 0;

		}
		this.steerToward(0, 0);
	}


	/**
	 * For the player, opposite keys cancel: up and right give (1, -1) and so direction 9, and
	 * reverse negates both. A non-player with flag 32 clear that is walking does nothing here.
	 */
	private void applyInput() {
		if (!this.hasFlag(32) && !this.isActive()) {
			if (this.isPlayer()) {
				int dx = 0;
				int dy = 0;
				for (int dir = 0; dir < 4; dir++) {
					if ((GameScreen.keyState & GameData.dirBits[dir]) != 0) {
						dx += GameData.dirDeltas[(dir << 1) + 0];
						dy += GameData.dirDeltas[(dir << 1) + 1];
					}
				}

				int sign = GameData.reverse ? -1 : 1;
				this.steerToward(sign * dx, sign * dy);
			}
			return;
		}
		if (!this.isPlayer() && this.hasFlag(4)) {
			this.separateFrom(GameData.players[GameData.playerIndex]);
			return;
		}
		this.steerToward(0, 0);
	}


	/**
	 * Zero input keeps the facing as sequence % 4; for example sequence 9 becomes idle 1, whose
	 * velocity is zero. Velocity is reloaded only when the direction differs from the current
	 * sequence. A non-player's sequence is then reset to 2 * (actorId - 1), so its velocity is
	 * recomputed on every call.
	 */
	private void steerToward(int dx, int dy) {
		int dir = 0;
		if (dx == 0) {
			if (dy == 0) {
				dir = this.activeState.sequence % 4;

			}
			else {
				dir = dy < 0 ? 5 : 7;
			}
		}

		else if (dy == 0) {
			dir = dx < 0 ? 6 : 4;
		}
		else if (dx < 0) {
			if (dy < 0) {
				dir = 10;
			}
			else {
				dir = 11;
			}
		}
		else if (dy < 0) {
			dir = 9;
		}
		else {
			dir = 8;
		}

		if (dir != this.activeState.sequence) {
			this.velX = GameData.turnVelocities[(dir << 1) + 0] << 12;
			this.velY = GameData.turnVelocities[(dir << 1) + 1] << 12;
			this.activeState.setSequence(dir);
		}

		int vx = this.velX >> 16;
		int vy = this.velY >> 16;
		// Equal diagonal speeds, for example (7, 7), go through slideSteps; anything else moves
		// along x first and then along y.
		if (vx != 0 && Math.abs(vy) == Math.abs(vx)) {
			this.slideSteps(vx, vy);
		}
		else {
			this.moveX(vx, 0);
			this.moveY(vy, 0);
		}

		if (!this.isPlayer()) {
			this.activeState.setSequence(0 + 2 * (this.actorId - 1));
			if (!GameData.snapDisabled) {
				this.activeState.setFlag(32, this.activeState.posX > GameData.players[GameData.playerIndex].activeState.posX);
			}
		}

	}


	/**
	 * Only the signs of dx and dy set the step, which is 2 across and 1 down. A |dy| above 1 is
	 * halved by an arithmetic shift, so 7 gives 3 steps and -7 gives 4. The loop stops at the
	 * first step blocked by a map pixel or an actor, and keeps the steps already taken.
	 */
	public final void slideSteps(int dx, int dy) {
		if (dx == 0 || dy == 0) {
			return;
		}

		int x = this.posX;
		int y = this.posY;
		int stepX = dx > 0 ? 2 : -2;
		int stepY = dy > 0 ? 1 : -1;
		if (Math.abs(dy) > 1) {
			dy >>= 1;
		}

		while (dy != 0 && GameScreen.isPixelFree(dy < 0 ? x + stepX - 1 : x + stepX,
				dy < 0 ? y + stepY - 4 + 1 : y + stepY + 4 - 2)
				&& GameScreen.isPixelFree(dx > 0 ? x + stepX + 8 - 3 : x + stepX - 8 + 2,
						dx > 0 ? y + stepY : y + stepY)
				&& this.findCollider(stepX, stepY) == -1) {
			x += stepX;
			y += stepY;
			dy -= stepY;
		}
		this.posX = x;
		this.posY = y;
	}


	/**
	 * Walks one pixel at a time, testing two near pixels, a far pixel and the other actors, and
	 * stops at the first blocked pixel. steps counts calls in a row that made no progress, which
	 * limits the mutual recursion with moveY to four.
	 */
	public final void moveX(int dx, int steps) {
		if (dx == 0) {
			return;
		}

		boolean clearFar = true;
		boolean clearNear = true;
		int hit = -1;
		int sign = dx > 0 ? 1 : -1;
		int x = this.posX;
		while (dx != 0) {
			clearFar = true;
			if ((clearNear = GameScreen.isPixelFree(x + sign - 1, this.posY - 4 + 1))
					&& (GameScreen.isPixelFree(x + sign, this.posY + 4 - 2)) 
					&& (clearFar = GameScreen
							.isPixelFree((dx < 0 ? x - 8 + 2 : x + 8 - 3) + sign, dx < 0 ? this.posY : this.posY)) 
					&& (hit = this.findCollider(sign, 0)) == -1) {
				x += sign;
				dx -= sign;

			}
			else {
				break;
			}

		}
		if (x == this.posX) {
			if (++steps >= 4) {
				return;
			}

		}
		else {
			steps = 0;
		}
		this.posX = x;
		if (!this.isPlayer()) {
			return;
		}

		// Only the player with movement left over tries to get round the obstacle.
		if (dx == 0) {
			return;
		}

		// When blocked by an actor, it nudges one pixel vertically away from that actor, then
		// retries the rest of the move.
		if (hit != -1) {
			this.moveY(this.posY - GameData.players[hit].posY < 0 ? -1 : 1, 4);
			this.moveX(dx, steps);
			return;
		}

		int slide;
		// Blocked far ahead: it slides by -dx when the blocked pixel has the same pixelToCell >> 8
		// as the current edge pixel, and by dx otherwise; a blocked near pixel slides by +|dx|,
		// and otherwise by -|dx|.
		if (!clearFar) {
			slide = GameScreen.pixelToCell((dx < 0 ? x - 8 + 2 : x + 8 - 3) + sign, dx < 0 ? this.posY : this.posY) >> 8 == GameScreen
					.pixelToCell(dx < 0 ? x - 8 + 2 : x + 8 - 3,
							dx < 0 ? this.posY : this.posY) >> 8
									? dx > 0 ? -dx : -dx
									: dx > 0 ? dx : dx;
		}
		else if (!clearNear) {
			slide = Math.abs(dx);
		}
		else {
			slide = -Math.abs(dx);
		}
		this.slideSteps(sign, slide);
	}


	/**
	 * Same rules as moveX with the axes swapped; the slide here moves one step sideways while the
	 * remaining dy goes vertically.
	 */
	public final void moveY(int dy, int steps) {
		if (dy == 0) {
			return;
		}

		boolean clearFar = true;
		boolean clearNear = true;
		int hit = -1;
		int sign = dy > 0 ? 1 : -1;
		int y = this.posY;
		while (dy != 0) {
			clearFar = true;
			if ((clearNear = GameScreen.isPixelFree(this.posX - 8 + 2, y + sign)) 
					&& GameScreen.isPixelFree(this.posX + 8 - 3, y + sign) 
					&& (clearFar = GameScreen.isPixelFree(dy < 0 ? this.posX - 1 : this.posX,
							(dy < 0 ? y - 4 + 1 : y + 4 - 2) + sign)) 
					&& (hit = this.findCollider(0, sign)) == -1) {
				y += sign;
				dy -= sign;

			}
			else {
				break;
			}

		}
		if (y == this.posY) {
			if (++steps >= 4) {
				return;
			}

		}
		else {
			steps = 0;
		}
		this.posY = y;
		if (!this.isPlayer()) {
			return;
		}

		if (dy == 0) {
			return;
		}

		if (hit != -1) {
			this.moveX(this.posX - GameData.players[hit].posX < 0 ? -1 : 1, 4);
			this.moveY(dy, steps);
			return;
		}

		int slide;
		if (!clearFar) {
			slide = GameScreen.pixelToCell(dy < 0 ? this.posX - 1 : this.posX,
				(dy < 0 ? y - 4 + 1 : y + 4 - 2) + sign) >> 8 == GameScreen
					.pixelToCell(dy < 0 ? this.posX - 1 : this.posX,
						dy < 0 ? y - 4 + 1 : y + 4 - 2) >> 8 ? dy > 0 ? -1 : 1 : dy > 0
								? 1
								: -1;
		}
		else if (!clearNear) {
			slide = 1;
		}
		else {
			slide = -1;
		}

		this.slideSteps(slide, dy);
	}


	/**
	 * Creates a new sprite on each call; updatePlaced makes it the running sprite.
	 */
	public final SpriteAnimation createSprite() {
		return new SpriteAnimation(2276);
	}


	// Creates the effect sprite as parse does for the player.
	public final void createEffectSprite(int id) {
		this.effectState = new SpriteAnimation();
		this.effectState.loadId(3360);
	}


	/**
	 * Exchanges the array references; neither array is copied.
	 */
	public final void swapSchedules(GameData other) {
		byte[] tmp = this.mapSchedule;
		this.mapSchedule = other.mapSchedule;
		other.mapSchedule = tmp;
	}


	/**
	 * playerIndex must be set before parse, because parse builds sprites only for the player.
	 * Records start at offset 2, so 3 actors end at 2 + 3 * 49 = 149. The level resource stays
	 * locked only while it is being read.
	 */
	public static final void loadLevel(int level, int extra) {
		GameScreen.lockResource(level);
		GameScreen.reclaimResources();
		byte[] data = GameScreen.getCachedBytes(11);
		int pos = 0;
		pos++;
		GameData.players = new GameData[GameScreen.readUnsignedByte(data, 0)];
		pos++;
		GameData.playerIndex = GameScreen.readUnsignedByte(data, 1);
		for (int i = 0; i < GameData.players.length; i++) {
			GameData.players[i] = new GameData(i);
			pos = GameData.players[i].parse(data, pos);
		}

		GameScreen.unlockResource(level);
		GameScreen.reclaimResources();
	}


	/**
	 * Only the player collides. Among actors with flag 2, the first one that blocks this move
	 * wins.
	 */
	public final int findCollider(int dx, int dy) {
		if (!this.isPlayer()) {
			return -1;
		}

		for (int idx = 0; idx < GameData.players.length; idx++) {
			GameData other;
			if ((other = GameData.players[idx]).hasFlag(2) && !this.isClearOf(idx, dx, dy)) {
				return idx;
			}

		}

		return -1;
	}


	/**
	 * Blocks a move that ends within 12 by 6 of the other actor unless it increases the gap on
	 * some axis. Example: at (100, 50) against (110, 52), dx 1 gives ddx -9 and is blocked, while
	 * dx -1 moves away and is clear. Overlapping actors can therefore always separate.
	 */
	public final boolean isClearOf(int idx, int dx, int dy) {
		if (this == GameData.players[idx]) {
			return true;
		}

		int ddx = this.posX + dx - GameData.players[idx].posX;
		int ddy = this.posY + dy - GameData.players[idx].posY;
		boolean sx = ddx < 0 ? dx < 0 : dx > 0;
		boolean sy = ddy < 0 ? dy < 0 : dy > 0;
		if (Math.abs(ddx) <= 12 && Math.abs(ddy) <= 6 && !sx && !sy) {
			return false;
		}

		return true;
	}


	/**
	 * An actor is refused inside the window where deadline is at least unavailableFrom and below
	 * unavailableUntil. Otherwise it is admitted when its scheduled map equals the target or is
	 * -2, which matches any map.
	 */
	public final boolean canEnter(int targetMap) {
		if (GameScreen.chosenSlot == this.actorId && GameScreen.deadline >= GameData.unavailableFrom
				&& GameScreen.deadline < GameData.unavailableUntil) {
			return false;
		}

		// one entry per weekday and six-hour period
		byte value;
		// Example: day field 3 and hour 14 give (3 - 1) * 4 + 14 / 6 = 10.
		if ((value = this.mapSchedule[(GameScreen.getCalendarField(0L, 7) - 1)
				* 4 + GameScreen.getCalendarField(0L, 11) / 6]) != targetMap && value != -2) {
			return false;
		}

		return true;
	}


	/**
	 * A placed or controlled actor (flag 2) reports the map recorded when it was placed.
	 */
	public final int getCurrentMap() {
		if (this.hasFlag(2)) {
			return this.mapIndex;
		}

		return this.mapSchedule[(GameScreen.getCalendarField(0L, 7) - 1)
				* 4 + GameScreen.getCalendarField(0L, 11) / 6];
	}


	public final String takePendingMessage() {
		int entryIndex;
		if ((entryIndex = GameScreen.indexOfPending(this.actorId)) == -1) {
			return null;
		}

		// Only the low 16 bits carry the text id.
		int textId = GameScreen.pendingArgs[entryIndex] & 0xFFFF;
		try {
			String s = GameScreen.formatMessage(GameScreen.getStringById(textId), this.actorId,
					GameScreen.pendingData[entryIndex], 0);
			// The entry is removed only after formatting succeeds; an exception returns null and
			// keeps the entry.
			GameScreen.removePending(entryIndex);
			return s;
		}
		catch (Exception e) {
			return null;
		}
	}


	/**
	 * activeState is cleared whenever it aliases one of the four sprites, so no sprite is released
	 * twice. effectState is left untouched.
	 */
	public final void releaseStates() {
		if (this.walkState != null) {
			if (this.activeState == this.walkState) {
				this.activeState = null;
			}

			this.walkState.release();
			this.walkState = null;
		}

		if (this.runState != null) {
			if (this.activeState == this.runState) {
				this.activeState = null;
			}

			this.runState.release();
			this.runState = null;
		}

		if (this.jumpState != null) {
			if (this.activeState == this.jumpState) {
				this.activeState = null;
			}

			this.jumpState.release();
			this.jumpState = null;
		}

		if (this.fallState != null) {
			if (this.activeState == this.fallState) {
				this.activeState = null;
			}

			this.fallState.release();
			this.fallState = null;
		}

		if (this.activeState != null) {
			this.activeState.release();
			this.activeState = null;
		}

	}


	public final void enterState(int state) {
		this.pushState(state, null);
	}


	/**
	 * depth is raised before the enter call, so the handler sees itself at the top.
	 */
	private void pushState(int state, int[] args) {
		this.stack[++this.depth] = state;
		this.route(this.depth, this.stack[this.depth], 2, args);
	}


	/**
	 * Any leave pass also leaves every state above the current top first.
	 */
	public final void popState(boolean runLeave) {
		if (runLeave) {
			this.route(this.depth, this.stack[this.depth], 3, null);
		}

		this.depth--;
	}


	/**
	 * Leaves the current state before overwriting its slot, so the old handler's cleanup (such as
	 * freeing a slot) runs first.
	 */
	private void replaceState(int state, boolean runLeave, int[] args) {
		if (runLeave) {
			this.route(this.depth, this.stack[this.depth], 3, null);
		}

		this.stack[this.depth] = state;
		this.route(this.depth, this.stack[this.depth], 2, args);
	}


	/**
	 * Modes: 0 updates, 2 enters, 3 leaves. Indexes outside 0..depth are ignored. In mode 3 it
	 * recurses upward first, so the highest state leaves before lower ones. Dispatch reads
	 * stack[index], and states above 3 have no handler.
	 */
	private void route(int index, int state, int mode, int[] args) {
		if (index < 0) {
			return;
		}

		if (index > this.depth) {
			return;
		}

		if (mode == 3 && index < this.depth) {
			this.route(index + 1, this.stack[index + 1], mode, null);
		}

		switch (this.stack[index]) {
			case 0 : {
				this.updateControlled(mode, index, args);
				return;
			}
			case 1 : {
				this.updatePlaced(mode, index, args);
				return;
			}
			case 2 : {
				this.updateWaiting(mode, index, args);
				return;
			}
			case 3 : {
				this.updateEvent(mode, index, args);
			}
		}

	}


	private void updateControlled(int mode, int index, int[] args) {
		if (mode == 0) {
			this.applyInput();
			// The counter runs down by frameDelta, and each time it drops below zero an
			// interaction is chosen at this position and the counter resets to 200.
			GameData.cooldown -= GameScreen.frameDelta;
			if (GameData.cooldown < 0) {
				GameScreen.selectInteraction(this.posX, this.posY);
				GameData.cooldown = 200;
			}

			GameScreen.actors[GameScreen.actorCount++] = this;
			if (index != this.depth) {
				return;
			}

			// Requires a key pressed this frame but not last frame within the 0x208020 mask. It
			// does nothing at exactly 720 minutes, while locked, or without a level script.
			if (GameScreen.currentMinutes() <= 720
					&& GameScreen.currentMinutes() >= 720
					|| GameData.locked
					|| GameScreen.levelScript == null
					|| (GameScreen.keyState & ~GameScreen.previousKeys & 0x208020) == 0) {
				return;
			}

			this.pushState(3, args);
		}
		else if (mode == 2) {
			this.setFlag(2, true);
		}
		else if (mode == 3) {
			this.setFlag(2, false);
		}

	}


	private void updatePlaced(int mode, int index, int[] args) {
		if (mode == 0) {
			this.applyInput();
			if (index != this.depth) {
				return;
			}

			// Stepping aside first frees this slot through the leave pass, so allocateSlot can
			// hand that slot to the waiting actor.
			if (GameData.waitingPlayer != null && !GameScreen.isCurrent(this.actorId)) {
				this.replaceState(2, true, args);
				int slotIndex = GameScreen.allocateSlot();
				GameData.waitingPlayer.replaceState(1, true, new int[]{slotIndex});
				GameData.waitingPlayer = null;
			}
			else if (!this.hasFlag(2)) {
				this.replaceState(2, true, args);
			}
			else if (!this.hasFlag(256) && !this.hasFlag(8) && !this.canEnter(GameScreen.activeIndex)
					&& !GameScreen.isCurrent(this.actorId)) {
				this.setFlag(8, true);
				this.setFlag(2, false);
				GameScreen.actors[GameScreen.actorCount++] = this;
			}
			else {
				GameScreen.actors[GameScreen.actorCount++] = this;

			}

		}
		else if (mode == 2) {
			// The enter pass needs args[0] as the slot index.
			this.runState = this.createSprite();
			this.selectState(1);
			this.setFlag(2, true);
			this.setFlag(8, false);
			this.setFlag(64, false);
			this.setSlot(args[0]);
			if (GameScreen.layoutDirty || this.hasFlag(256)) {
				int coord = this.slot * 2;
				this.posX = GameData.slotCoords[GameScreen.activeIndex][coord] & 255;
				this.posY = GameData.slotCoords[GameScreen.activeIndex][coord + 1] & 255;
			}

			if (this.stack[this.depth] == 11 || this.stack[this.depth] == 12) {
				this.setFlag(32, true);
			}

			this.mapIndex = GameScreen.activeIndex;
		}
		else if (mode == 3) {
			// The leave pass returns the slot and drops every sprite.
			GameScreen.freeSlot(this.slot);
			this.releaseStates();
			this.setFlag(256, false);



		}

	}


	private void updateWaiting(int mode, int index, int[] args) {
		if (mode == 0) {
			if (index != this.depth) {
				return;
			}

			// Waits until flag 256 is set or the schedule allows the current map. The player goes
			// straight to the controlled state, while others wait while the player is busy, then
			// take a free slot. If no slot is free, only an actor with flag 256 queues, replacing
			// any actor queued before.
			if (!this.hasFlag(256) && !this.canEnter(GameScreen.activeIndex)) {
				return;
			}

			if (this.isPlayer()) {
				this.replaceState(0, true, args);
				return;
			}

			if (GameData.players[GameData.playerIndex].isActive()) {
				return;
			}

			int slotIndex;
			if ((slotIndex = GameScreen.allocateSlot()) >= 0) {
				this.replaceState(1, true, new int[]{slotIndex});
				return;
			}

			if (this.hasFlag(256)) {
				GameData.waitingPlayer = this;
			}
		}
		else if (mode == 2) {
			// Clearing flag 2 makes findCollider ignore a waiting actor.
			this.setFlag(2, false);
		}

	}


	private void updateEvent(int mode, int index, int[] args) {
		if (mode == 0) {
			GameScreen.actors[GameScreen.actorCount++] = this;
			if (index == this.depth) {
				return;
			}

		}
		else if (mode == 2) {
			// Entering applies input once, then opens screen 11 on top.
			this.applyInput();
			GameScreen.instance.pushScreenById(11);
		}

	}


}
