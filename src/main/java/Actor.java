/*
 * Each Actor is one live world object: a sprite with an 8.8 fixed-point position and velocity, a
 * per-kind behaviour chosen by a switch on kind, and attributes read either from its own 32-slot
 * attrs array or from its group's record in GameScreen.memory. A slot is claimed with activate, or
 * allocated by spawnActor through GameScreen.allocActor, and reset gives it its starting
 * condition. Each tick update runs the kind's behaviour, advanceFrame steps the animation and
 * render draws it. setState reloads collision rectangles and, through loadVelocity, motion from
 * the sprite sheet, so most movement comes from animation data. Tile collision runs on a static
 * grid set by initMap, and helpers such as copyBox, slideBox and analyzeGround report through
 * static scratch arrays and flags that the next call overwrites.
 */
import javax.microedition.lcdui.Graphics;

public class Actor {
	/**
	 * Palette colours cycled by render for kind 20, indexed by timer % 4 in step with selectSkin.
	 */
	static final int[] TARGET_COLORS = { 9966103, 7085601, 12592683, 14361899 };

	/**
	 * Slot in GameScreen.actors; a negative value means free, which is how activate, deactivate
	 * and kill tell whether the actor is in use.
	 */
	int index;
	/**
	 * Index into GameScreen.memBase; a negative group has no stored record, so readAttr returns 0
	 * and writeAttr drops writes for record keys.
	 */
	int group;
	int kind;
	/**
	 * Positions and velocities carry 8 fractional bits: pixel = posX >> 8, so 20480 is 80 pixels
	 * and 256 is one pixel.
	 */
	int posX;
	int posY;
	/**
	 * Index into GameScreen.sheets; a negative value disables setState's frame loading,
	 * advanceFrame and the sprite branch of render.
	 */
	int sheetIndex;
	int state;
	/**
	 * Flag bits tested through hasFlag, setFlag and clearFlag, which keep only the low 30 bits of
	 * each mask.
	 */
	int flags;
	/**
	 * Velocity and acceleration come from loadVelocity on each setState and are mostly applied
	 * through scaleDelta, so slow mode moves at one third speed.
	 */
	int velX;
	int velY;
	int accelX;
	int accelY;
	/**
	 * Frame position within the current state's group; frameTimer accumulates frameSpeed until the
	 * frame's duration is reached.
	 */
	int frameIndex;
	int frameTimer;
	/**
	 * Local attribute slots addressed by keys with bit 0x2000; loadFrame fills slots 22 to 31 with
	 * the current body and attack rectangles, and the behaviours use the low slots as scratch.
	 */
	short[] attrs = new short[32];
	int range;
	int timer;
	int health;
	/**
	 * Target state chosen during an update; most updaters call setState only when it differs from
	 * state, so the animation is not restarted every tick.
	 */
	int nextState;
	/**
	 * Behaviour mode of the AI kinds, separate from the animation state; reset sets it to -1
	 * unless the kind sets its own.
	 */
	int mode;
	/**
	 * Entry of GameScreen.animData for the active script that followPath walks; -1 means the actor
	 * is not scripted.
	 */
	int pathIndex;
	/**
	 * Path entry reached by the last followPath call, kept so the next call searches from there
	 * rather than from the first entry.
	 */
	int segment = 0;
	/**
	 * Shared scratch rectangles (left, top, right, bottom in pixels); copyBox and other helpers
	 * overwrite them, so a result must be used before the next such call.
	 */
	static short[] boxA = new short[4];
	static short[] boxB = new short[4];
	static short[] boxC = new short[4];
	/**
	 * Collision layer copied from GameScreen by initMap; sizes in pixels and in 20-pixel tiles.
	 */
	static int mapWidth;
	static int mapHeight;
	static byte[] tileData;
	static int tilesPerRow;
	static int tileRows;
	/**
	 * Scratch boxes for moveStep; slideBox also writes curBox when it is called with a null
	 * previous box.
	 */
	static short[] curBox = new short[4];
	static short[] targetBox = new short[4];
	/**
	 * Correction computed by slideBox, converted to 8.8 fixed point before it returns.
	 */
	static int snapX;
	static int snapY;
	/**
	 * Parameters for scanFree, set by slideBox before each call: step between lines, stride
	 * between cells of a line, number of lines, cells per line and starting cell.
	 */
	static int scanStep;
	static int scanStride;
	static int scanCount;
	static int scanLength;
	static int scanStart;
	/**
	 * Results of analyzeGround, cleared at the start of each call; floorSafe starts true and is
	 * only ever cleared by the probes.
	 */
	static boolean fatalGround;
	static boolean wallAhead;
	static boolean wallBehind;
	static boolean wallAbove;
	static boolean floorBelow;
	static boolean floorCenter;
	static boolean floorFront;
	static boolean floorBack;
	static boolean wallBelow;
	static boolean ledgeFound;
	/**
	 * Ledge and edge coordinates are stored in fixed point, already shifted left by 8.
	 */
	static int ledgeX;
	static int ledgeY;
	static boolean ledgeSide;
	static boolean floorSafe;
	static int edgeX;
	static int edgeY;
	static int edgeDir;
	static boolean spikeFound;
	static int spikeX;
	static boolean floorHit;
	/**
	 * Set when the key is pressed during the current 30-unit window of turret state 6 and cleared
	 * each time a window is checked.
	 */
	boolean pressedInWindow;
	/**
	 * Counts hits on kind-41 actors during the turret ride; the third hit ends the ride.
	 */
	int bumpCount;
	/**
	 * Shared by all actors: set when a variant 0 or 2 turret leaves state 0 by timeout, and
	 * consumed by the next such volley, which then drops its two projectiles relative to the
	 * player.
	 */
	static boolean dropOnPlayer = false;
	boolean ignoreSight;
	/**
	 * Shared by all spawners: only a spawner whose own timer rises above every value recorded
	 * since the last spawn goes on to the spawn checks.
	 */
	static int peakSpawnTimer;
	static int spawnedRanged;
	static int spawnedMelee;
	/**
	 * Result of the last takeDamage: 1 while damage is applied, 0 when the hit had no effect, -1
	 * for a kind-2 actor in states 34 or 35 hit by the player; updateBoss reads it after damaging
	 * the player.
	 */
	public static int hitResult;
	/**
	 * While set, takeDamage returns false and changes nothing; the turret, grunt and brute raise
	 * it during some attack states.
	 */
	boolean busy;

	/**
	 * Claims this object for slot and, for a grouped actor, loads kind, flags, state and position
	 * from record words 0, 1, 3, 4 and 5; it does not call reset. Returns false if the object is
	 * already in use, or if the stored flags carry the bit kill sets (kill saves flags into word
	 * 1), unless force is true. Stored positions are whole pixels and are shifted into fixed point
	 * here.
	 */
	final boolean activate(int slot, int newGroup, boolean force) {
		if (index >= 0) {
			return false;
		}
		group = newGroup;
		if (group >= 0) {
			flags = readAttr((short) 16385);
			if (!force && hasFlag(-2147483646)) {
				return false;
			}
			kind = readAttr((short) 16384);
			posX = readAttr((short) 16388) << 8;
			posY = readAttr((short) 16389) << 8;
			sheetIndex = GameScreen.sheetIds[kind];
			state = readAttr((short) 16387);
		} else {
			// A groupless actor starts from a fixed flag value, since it has no stored word to
			// read.
			flags = -2147483640;
		}
		index = slot;
		return true;
	}

	/**
	 * Releases the slot by setting index to -1 and returns whether it did. It refuses for a free
	 * slot, for an actor being moved by the active script, for one holding flag -2147483520 (which
	 * kill clears), and for the player's current target.
	 */
	final boolean deactivate() {
		if (index < 0) {
			return false;
		}
		if (GameScreen.activeScript >= 0 && pathIndex >= 0) {
			return false;
		}
		if (hasFlag(-2147483520)) {
			return false;
		}
		if (PlayerSprite.currentTarget == this) {
			return false;
		}
		index = -1;
		return true;
	}

	/**
	 * Gives a placed actor its starting condition: clears motion, timers and local attributes,
	 * then calls setState(state) with the velocity-load flag already set, so the first state's
	 * rectangles and motion come from the sheet. The per-kind switch then fills the health, mode
	 * and local attribute slots that the kind's updater reads later.
	 */
	void reset() {
		velX = 0;
		velY = 0;
		accelX = 0;
		accelY = 0;
		range = GameScreen.ranges[kind];
		timer = 0;
		busy = false;
		pathIndex = -1;
		for (int n = 0; n < 32; n++) {
			attrs[n] = 0;
		}
		mode = -1;
		// setState only calls loadVelocity when this flag is already present, so it is set first.
		setFlag(1107296256);
		setState(state);
		switch (kind) {
			case 1:
			case 3:
				if (group < 0) {
					setFacing(GameScreen.player.posX - posX);
				}
				// In versus mode these kinds start walking in mode 30 (state 1 for kind 1, 16 for
				// kind 3) instead of waiting in mode 1 with health from record word 11.
				if (GameScreen.versusMode) {
					mode = 30;
					nextState = kind == 1 ? 1 : 16;
					setState(nextState);
				} else {
					mode = 1;
					health = readAttr((short) 16395);
					if (kind == 3) {
						health = readAttr((short) 16395);
					}
				}
				dropToFloor();
				break;
			case 2:
				health = readAttr((short) 16394);
				dropToFloor();
				break;
			case 4:
				health = 15;
				break;
			case 9:
				clearFlag(1073742080);
				break;
			case 14:
				range = 0;
				break;
			case 16:
				// Local slot 1 receives the platform's resting top edge in pixels (its y plus its
				// body top); updatePlatform uses it as the bottom of its travel.
				writeAttr((short) 8193, (posY >> 8) + readAttr((short) 8221));
				copyBox(1, boxA);
				// Marks the tiles under the body with bit 64; tileAt masks with 0x4f, which keeps
				// that bit, so every marked cell reads as at least 64 and counts as solid.
				setTileBits(boxA, 64, true);
				mode = 0;
				break;
			case 17: {
				// Classifies the plate by its body shape for updatePressurePlate: local slot 0
				// becomes 0 when width and height differ by under 3 pixels, 1 when it is taller, 2
				// when wider. For width 40 and height 10 the difference is 30 and width is larger,
				// so it becomes 2.
				int width = readAttr((short) 8222) - readAttr((short) 8220);
				int height = readAttr((short) 8223) - readAttr((short) 8221);
				int diff = width - height;
				if (diff < 0) {
					diff = -diff;
				}
				claimTarget();
				writeAttr((short) 8192, diff < 3 ? 0 : width < height ? 1 : 2);
				break;
			}
			case 19:
				range = GameScreen.player.range + 1;
				break;
			case 24:
				writeAttr((short) 8192, accelY);
				writeAttr((short) 8194, velY);
				break;
			case 25:
				setFlag(1140850688);
				if (state == 13) {
					range = 10;
				}
				break;
			case 26: {
				short offsetA = readAttr((short) 16394);
				short offsetB = readAttr((short) 16395);
				// States 19, 28 and 30 patrol vertically; the two record offsets become the low
				// and high bounds in local slots 0 and 1 and the origin goes to slot 2. With
				// origin x 100 and offsets -30 and 50, high 70 and low 150 swap to low 70, high
				// 150, and because the first offset is negative both velocity components become
				// negative, so the patrol starts toward the low bound.
				boolean vertical = state == 19 || state == 28 || state == 30;
				int origin = vertical ? posY : posX;
				int high = origin + (offsetA << 8);
				int low = origin + (offsetB << 8);
				if (high < low) {
					int t = low;
					low = high;
					high = t;
				}
				writeAttr((short) 8192, low >> 8);
				writeAttr((short) 8193, high >> 8);
				writeAttr((short) 8194, origin >> 8);
				velX = Math.abs(velX);
				velY = Math.abs(velY);
				if (offsetA < 0) {
					velX = -velX;
					velY = -velY;
				}
				break;
			}
			case 29:
				enterBossMode(0);
				dropToFloor();
				health = 200;
				break;
			case 38: {
				short drop = readAttr((short) 16394);
				// Lowers range by record word 10 and ORs 11 into the tiles under the body, which
				// makes them solid; updateCrumble clears and restores the same bits.
				range -= drop;
				copyBox(1, boxA);
				setTileBits(boxA, 11, true);
				break;
			}
			case 41:
				copyBox(1, boxA);
				setTileBits(boxA, 64, true);
				break;
			case 43:
				if (state == 34) {
					range += 10;
				}
				mode = 2;
				// Local slot 1 keeps the starting x in pixels; updateRoller measures its travel
				// from it.
				writeAttr((short) 8193, posX >> 8);
				break;
			case 44:
				if (state == 40) {
					// The timer starts at record word 10, which is also the emission interval, so
					// updateEmitter emits on its first call.
					timer = readAttr((short) 16394);
					range = range - 1;
				}
				break;
			case 47:
				health = readAttr((short) 16394);
				break;
			default:
				break;
		}
	}

	/**
	 * Clears the player's left and right target references to this actor; kill calls it so
	 * PlayerSprite keeps no reference to a released actor.
	 */
	final void unlink() {
		if (PlayerSprite.leftTarget == this) {
			PlayerSprite.leftTarget = null;
		}
		if (PlayerSprite.rightTarget == this) {
			PlayerSprite.rightTarget = null;
		}
	}

	// draws a row of sprites along the line between two world points
	final void traceLaser(int fromX, int fromY, int toX, int toY, int sheet, int anim, int spacing) {
		// Converts both ends to screen pixels, then places a sprite every spacing pixels along the
		// angle from GameScreen.atan2Angle. The count comes from the longer axis so the division
		// uses the larger step component: from (0,0) to (100,0) with spacing 4, stepX is about
		// 1024, span is 25600, count 25, and 26 sprites are drawn from the start point shifted
		// back by half a spacing.
		int startX = fromX - GameScreen.viewX;
		int startY = fromY - GameScreen.viewY;
		int endX = toX - GameScreen.viewX;
		int endY = toY - GameScreen.viewY;
		int dx = endX - startX;
		int dy = endY - startY;
		int angle = GameScreen.atan2Angle(dx, dy);
		if (dx == 0 && dy == 0) {
			return;
		}
		int stepX = GameScreen.cosScaled(spacing << 8, angle);
		int stepY = GameScreen.sinScaled(spacing << 8, angle);
		int span;
		int step;
		if (Math.abs(dx) > Math.abs(dy)) {
			span = dx << 8;
			step = stepX;
		} else {
			span = dy << 8;
			step = stepY;
		}
		int count = span / step;
		int drawX = startX - spacing / 2 << 8;
		int drawY = startY - spacing / 2 << 8;
		SpriteRenderer spriteSheet = GameScreen.sheets[sheet];
		int frame = spriteSheet.groupIndices[anim][0] >> 6 & 0x3ff;
		for (int n = count; n >= 0; n--) {
			spriteSheet.drawSprite(frame, drawX >> 8, drawY >> 8, hasFlag(-2147483647));
			drawX += stepX;
			drawY += stepY;
		}
	}

	/**
	 * Draws a circle of radius 38 with its bounding square, a circle of radius 57 (38 * 3 / 2),
	 * and a diamond whose four corners lie 57 pixels left, right, above and below the centre.
	 */
	static void drawTarget(Graphics g, int color, int x, int y) {
		g.setColor(color);
		int radius = 38;
		g.drawArc(x - radius, y - radius, radius * 2, radius * 2, 0, 360);
		g.drawRect((x - radius - 1), (y - radius - 1), radius * 2 + 1, radius * 2 + 1);
		g.drawArc(x - radius * 3 / 2, y - radius * 3 / 2, radius * 3, radius * 3, 0, 360);

		radius = radius * 3 / 2;
		g.drawLine(x - radius, y, x, y - radius);
		g.drawLine(x - radius, y, x, y + radius);
		g.drawLine(x + radius, y, x, y - radius);
		g.drawLine(x + radius, y, x, y + radius);
	}

	/**
	 * Draws a bar 5 pixels high at the actor's screen position plus (x, y), with width health * 30
	 * / maxHealth + 2 and one of three colours by that width (above 20, above 10, otherwise). For
	 * health 100 of 200 the width is 17, the middle band. The 31 by 4 outline is fixed, and the
	 * clip is reset to the full 240 by 320 screen first.
	 */
	final void drawHealthBar(Graphics g, int x, int y, int maxHealth) {
		g.setClip(0, 0, 240, 320);
		int w = health * 30 / maxHealth + 2;
		x += posX >> 8;
		x -= GameScreen.viewX;
		y += posY >> 8;
		y -= GameScreen.viewY;

		if (w > 20) {
			g.setColor(65280);
		} else if (w > 10) {
			g.setColor(16776960);
		} else {
			g.setColor(16711680);
		}
		g.fillRect(x, y, w, 5);
		g.setColor(0);
		g.drawRect(x, y, 31, 4);
	}

	/**
	 * Draws the actor after per-kind preparation: palette choice, following the player,
	 * dirty-region marking, health bars, the kind-20 target and the kind-24 cable. Actors without
	 * a sheet or with a negative state skip the sprite, and of those only kind 46 draws anything,
	 * a beam from its linked actor.
	 */
	void render(Graphics g) {
		// While the player is in mode 14 and GameScreen.worldReady is false, only kinds 10, 11 and
		// 20 are drawn.
		if (GameScreen.player.mode == 14 && !GameScreen.worldReady && kind != 11 && kind != 10 && kind != 20) {
			return;
		}
		if (sheetIndex >= 0 && state >= 0) {
			SpriteRenderer spriteSheet = GameScreen.sheets[sheetIndex];
			switch (kind) {
				case 3:
					if (GameScreen.activeScript < 0 && state != 27) {
						drawHealthBar(g, -15, -95, readAttr(GameScreen.versusMode ? (short) 8200 : (short) 16395));
					}
					break;
				case 9:
					// Kind 9 is drawn only while its trigger flag is set, its state is not 29 and
					// GameScreen.lastMenuCursor is not 2; otherwise render returns without
					// drawing.
					if (hasFlag(1073742080) && state != 29 && GameScreen.lastMenuCursor != 2) {
						break;
					}
					return;
				case 11:
					if (state != 0) {
						spriteSheet.decoder.selectPalette(0);
					}
					break;
				case 16:
					// Marks SpriteRenderer's dirty region from the platform's stored top edge
					// (local slot 1) in screen coordinates.
					SpriteRenderer.dirty = true;
					SpriteRenderer.dirtyTop = readAttr((short) 8193) - GameScreen.viewY;
					break;
				case 19:
					posX = GameScreen.player.posX;
					posY = GameScreen.player.posY + (GameScreen.player.readAttr((short) 8223) << 8);
					break;
				case 20: {
					// The clip excludes the bottom 25 rows, and the target is drawn 56 pixels
					// above the actor with colour and palette both chosen by timer % 4.
					g.setClip(0, 0, 240, 295);
					int y = (posY >> 8) - GameScreen.viewY;
					y -= 56;
					selectSkin(timer % 4);
					drawTarget(g, TARGET_COLORS[timer % 4], (posX >> 8) - GameScreen.viewX, y);
					break;
				}
				case 23:
					if (state == 0) {
						posX = GameScreen.player.posX;
					}
					break;
				case 24: {
					// The kind-24 cable is drawn only in states 7, 8, 10, 11 and 13 and only when
					// one of anchor words 10 and 11 is positive; it runs from that anchor, in
					// world pixels, to the top of the body.
					if (state != 7 && state != 8 && state != 11 && state != 10 && state != 13) {
						break;
					}
					short anchorX = readAttr((short) 16394);
					short anchorY = readAttr((short) 16395);
					if (anchorX <= 0 && anchorY <= 0) {
						break;
					}
					traceLaser(anchorX, anchorY, posX >> 8, readAttr((short) 8221) + (posY >> 8), GameScreen.sheetIds[24], 9, 4);
					break;
				}
				case 27:
					spriteSheet.decoder.selectPalette(1);
					break;
				case 29:
					spriteSheet.decoder.selectPalette(1);
					if (GameScreen.activeScript >= 0 && pathIndex >= 0 || mode == 15) {
						break;
					}
					drawHealthBar(g, -15, -90, 200);
					break;
				case 35:
					if (readAttr((short) 16394) == 1) {
						spriteSheet.decoder.selectPalette(0);
						break;
					}
					spriteSheet.decoder.selectPalette(1);
					break;
				case 47:
					if (GameScreen.activeScript < 0 && (state == 4 || state == 8 || state == 5)) {
						drawHealthBar(g, -15, -120, readAttr((short) 16394));
					}
					break;
				default:
					break;
			}
			// outside of scripted scenes some kinds are drawn slightly raised
			boolean lifted = !(GameScreen.activeScript >= 0 && pathIndex >= 0);
			int lift = 0;
			if (lifted) {
				// In unscripted play kinds 1, 2, 3 and 29 are drawn 6 pixels higher (lift -1536 in
				// fixed point); posY is restored after drawing so the world position is unchanged.
				if (kind == 1 || kind == 29 || kind == 3 || kind == 2) {
					lift = -1536;
				}
				posY += lift;
			}
			int frame = spriteSheet.groupIndices[state][frameIndex] >> 6 & 0x3ff;
			// Kind 10 is drawn at its raw position, taken as screen pixels, and kind 44 is never
			// drawn.
			if (kind == 10) {
				spriteSheet.drawSprite(frame, posX >> 8, posY >> 8, false);
			} else {
				if (kind == 44) {
					return;
				}
				spriteSheet.drawSprite(frame, (posX >> 8) - GameScreen.viewX, (posY >> 8) - GameScreen.viewY, hasFlag(-2147483647));
			}
			if (lifted) {
				posY -= lift;
			}
			return;
		}
		short linked;
		short slot;
		// Record word 10 names the linked group; when it has an active actor, the beam starts at
		// that actor's front attack edge (slot 24 when mirrored, slot 26 otherwise) at its
		// attack-top height and ends at this actor's origin.
		if (kind == 46 && (linked = readAttr((short) 16394)) >= 0 && (slot = GameScreen.slotIndex[linked]) >= 0) {
			Actor source = GameScreen.actors[slot];
			traceLaser(source.readAttr(source.hasFlag(-2147483647) ? (short) 8216 : (short) 8218) + (source.posX >> 8),
					source.readAttr((short) 8217) + (source.posY >> 8), posX >> 8, posY >> 8, GameScreen.player.sheetIndex, 52, 5);
		}
	}

	/**
	 * Runs one tick of behaviour by kind; most kinds have their own method and short ones are
	 * handled inline. Afterwards kinds whose GameScreen.kindFlags entry has bit 0x20 write their
	 * state into record word 3, which activate reads back, so the state survives deactivation.
	 */
	void update() {
		switch (kind) {
			case 1:
				updateGrunt();
				break;
			case 2:
				updateKnight();
				break;
			case 3:
				updateBrute();
				break;
			case 4:
				updateGrabber();
				break;
			case 6:
				updateItem();
				break;
			case 7:
				// Kind 7 cycles between waiting (27), homing on the player (45) and collected
				// (26).
				if (state == 26) {
					if (hasFlag(1207959552)) {
						if (GameScreen.versusMode) {
							// In versus mode a collected item hides and respawns: while flag
							// -2147483640 is set, the first pass clears it, resets the timer and
							// counts the pickup; on later ticks the timer runs to 300 and the item
							// returns to record position words 4 and 5 in state 27 with the flag
							// set again. Outside versus mode it is killed and counted once.
							if (!hasFlag(-2147483640)) {
								if (++timer > 300) {
									posX = readAttr((short) 16388) << 8;
									posY = readAttr((short) 16389) << 8;
									setState(27);
									setFlag(-2147483640);
									clearFlag(1073742080);
								}
								return;
							}
							clearFlag(-2147483640);
							timer = 0;
						} else {
							kill(false);
						}
						PlayerSprite.sandCount++;
						GameScreen.repaintRequested = true;
						return;
					}
					break;
				}
				if (state == 27) {
					if (isPlayerNear()) {
						setState(45);
						timer = 6;
					}
					break;
				}
				if (state == 45) {
					GameScreen.player.copyBox(1, boxA);
					if (--timer < 1) {
						timer = 1;
					}
					// Homes on the player's body centre over a shrinking number of ticks: timer
					// starts at 6 and counts down to 1, and each tick moves 1/timer of the
					// remaining distance, so with 60 pixels left and timer 5 the step is 12
					// pixels, and at timer 1 the item lands on the centre. (left + right) << 7 is
					// the centre already in fixed point.
					int stepX = ((boxA[0] + boxA[2] << 7) - posX) / timer;
					int stepY = ((boxA[1] + boxA[3] << 7) - posY) / timer;
					posX += scaleDelta(stepX);
					posY += scaleDelta(stepY);
					if (touches(GameScreen.player)) {
						setState(26);
					}
				}
				break;
			case 9:
				updateCheckpoint();
				break;
			case 11:
				updateBlink();
				break;
			case 12:
				updateCrusher();
				break;
			case 14:
				updateEffect();
				break;
			case 16:
				updatePlatform();
				break;
			case 17:
				updatePressurePlate();
				break;
			case 18:
				// A kind-18 trigger starts its group's script when a living player enters its
				// area, killing the previously active scripted actor and setting
				// GameScreen.scriptFrame to -1 for followPath.
				if (isPlayerNear() && GameScreen.player.health > 0) {
					if (GameScreen.activeActor != null && GameScreen.activeActor != this) {
						GameScreen.activeActor.pathIndex = -1;
						GameScreen.activeActor.kill(false);
					}
					setFlag(-2147483646);
					GameScreen.activeScript = GameScreen.findGroup(group);
					GameScreen.activeGroup = group;
					GameScreen.activeActor = this;
					GameScreen.scriptFrame = -1;
				}
				break;
			case 19:
				if (hasFlag(1207959552)) {
					kill(false);
				}
				break;
			case 20:
				timer++;
				if (timer > 42) {
					kill(false);
				}
				break;
			case 21:
				if (PlayerSprite.lastHitActor != this && touches(GameScreen.player) && hasFlag(-2147483640)) {
					PlayerSprite.lastHitActor = this;
				}
				break;
			case 23:
				if (hasFlag(1207959552)) {
					kill(false);
					return;
				}
				break;
			case 24:
				updateCart();
				break;
			case 25:
				updateLatch();
				break;
			case 26:
				updateHazard();
				break;
			case 28:
				updateGate();
				break;
			case 29:
				updateBoss();
				break;
			case 30:
				// A camera zone acts while the player's origin is inside its group bounds: state
				// bit 1 pins the focus x to the zone and bit 2 the focus y; for an unset bit,
				// record word 10 (shifted into bits 8 and up) or word 11 is ORed into
				// PlayerSprite.cameraOverride, and the state itself goes in the top byte. The
				// trigger flag removes the zone.
				if (hasFlag(1342177280)) {
					kill(false);
					break;
				}
				GameScreen.getObjectBounds(group, boxA);
				if (!GameScreen.containsPoint(boxA, GameScreen.player.posX >> 8, GameScreen.player.posY >> 8)) {
					break;
				}
				if ((state & 1) != 0) {
					GameScreen.setFocus(posX >> 8, GameScreen.focusY);
				} else {
					PlayerSprite.cameraOverride |= readAttr((short) 16394) << 8;
				}
				if ((state & 2) != 0) {
					GameScreen.setFocus(GameScreen.focusX, posY >> 8);
				} else {
					PlayerSprite.cameraOverride |= readAttr((short) 16395);
				}
				PlayerSprite.cameraOverride |= state << 24;
				break;
			case 31:
				// Pulls posY up to the focus when the focus is higher, then moves it down by
				// record word 11 hundredths of a pixel per tick: word 11 = 150 adds 384
				// fixed-point units, 1.5 pixels. It never passes the player's y, and the focus
				// follows it.
				if (GameScreen.focusY < posY >> 8) {
					posY = GameScreen.focusY << 8;
				}
				posY += (readAttr((short) 16395) << 8) / 100;
				if (posY > GameScreen.player.posY) {
					posY = GameScreen.player.posY;
				}
				GameScreen.setFocus(GameScreen.focusX, posY >> 8);
				PlayerSprite.cameraOverride |= 0x80000000;
				break;
			case 34:
				updateLock();
				break;
			case 35:
				if (state == 4) {
					if (touches(GameScreen.player)) {
						setState(5);
					}
					break;
				}
				if (state == 5) {
					velX += scaleDelta(accelX);
					velY += scaleDelta(accelY);
					posX += scaleDelta(velX);
					posY += scaleDelta(velY);
					break;
				}
				if (state == 1 && hasFlag(1207959552)) {
					kill(false);
				}
				break;
			case 38:
				updateCrumble();
				break;
			case 40:
				updateRockfall();
				break;
			case 41:
				// The trigger flag makes a kind-41 actor break itself through takeDamage.
				if (hasFlag(1342177280)) {
					takeDamage(this, 10);
					break;
				}
				velX += scaleDelta(accelX);
				posX += scaleDelta(velX);
				velY += scaleDelta(accelY);
				posY += scaleDelta(velY);
				if (state == 2) {
					if (++timer > 40) {
						kill(false);
					}
					if (!hasFlag(1073750016) && hitsPlayer()) {
						GameScreen.player.takeDamage(this, 19);
					}
					break;
				}
				if (state == 0 && ++timer > 20) {
					kill(false);
				}
				break;
			case 42: {
				// Kind 42 exists only in slow mode; it moves by velX unscaled and, once fully
				// outside the 240-pixel view on the side it travels toward, is replaced by a new
				// one from spawnDrifter.
				if (!GameScreen.slowMode) {
					kill(false);
					break;
				}
				posX += velX;
				int left = (posX >> 8) + readAttr((short) 8220);
				int right = (posX >> 8) + readAttr((short) 8222);
				if (velX < 0 && right < GameScreen.viewX || velX > 0 && left > GameScreen.viewX + 240) {
					kill(false);
					spawnDrifter();
				}
				break;
			}
			case 43:
				updateRoller();
				break;
			case 44:
				updateEmitter();
				break;
			case 45:
				if (isPlayerNear()) {
					PlayerSprite.focusActor = this;
				}
				break;
			case 47:
				updateTurret();
				break;
			case 52:
				updateSpawner();
				break;
			default:
				break;
		}
		if (group >= 0 && (GameScreen.kindFlags[kind] & 0x20) != 0) {
			writeAttr((short) 16387, state);
		}
	}

	/**
	 * Adds frameSpeed to frameTimer and moves to the next frame once it reaches the frame's
	 * duration, the low 6 bits of the groupIndices entry (bits 6 to 15 hold the frame number). A
	 * duration of 9 lasts 3 ticks at normal speed and 9 in slow mode. At the end of the group it
	 * sets the finished flag 1207959552, then stays on the last frame when flag 1140850688 is set
	 * or loops to frame 0.
	 */
	final void advanceFrame() {
		if (sheetIndex >= 0 && state >= 0) {
			SpriteRenderer spriteSheet = GameScreen.sheets[sheetIndex];
			frameTimer += frameSpeed();
			if (frameTimer < (spriteSheet.groupIndices[state][frameIndex] & 0x3f)) {
				return;
			}
			frameTimer = 0;
			frameIndex++;
			if (frameIndex < spriteSheet.groupSizes[state]) {
				loadFrame();
				return;
			}
			setFlag(1207959552);
			if (hasFlag(1140850688)) {
				frameIndex--;
				return;
			}
			frameIndex = 0;
			loadFrame();
		}
	}

	// path entries are 8 bytes: key, state, message, x (2), y (2), control bits
	final void followPath() {
		// Each call applies the entry whose key matches GameScreen.scriptFrame or, between keys,
		// moves the actor toward the next entry. The search walks segment forward or back from
		// where the last call stopped; keys are one byte and compare as 0 to 255.
		byte[] pathData = GameScreen.animData[GameScreen.activeScript][pathIndex];
		int entries = pathData.length / 8;
		int offset;
		while (true) {
			offset = segment * 8;
			byte controlBits = pathData[offset + 7];
			if (GameScreen.scriptFrame == (pathData[offset] & 0xff)) {
				// Keyed changes are applied only when GameScreen.scriptTick is divisible by 3; the
				// interpolation below likewise counts three script ticks per key unit.
				if (GameScreen.scriptTick % 3 == 0) {
					// Control bits: 2 clears flag -2147483640 (otherwise it is set), 1 mirrors the
					// actor, 8 ends the path leaving the actor in place, and 4 kills the actor
					// unless its group is the active one.
					if ((controlBits & 2) == 2) {
						clearFlag(-2147483640);
					} else {
						setFlag(-2147483640);
					}
					if ((controlBits & 1) == 1) {
						setFlag(-2147483647);
					} else {
						clearFlag(-2147483647);
					}
					if ((controlBits & 8) == 8) {
						pathIndex = -1;
						return;
					}
					if ((controlBits & 4) == 4 && group != GameScreen.activeGroup) {
						pathIndex = -1;
						kill(false);
						return;
					}
					int newState = pathData[offset + 1] & 0xff;
					posX = GameScreen.combineBytes(pathData[offset + 3], pathData[offset + 3 + 1]) << 8;
					posY = GameScreen.combineBytes(pathData[offset + 5], pathData[offset + 5 + 1]) << 8;
					// On the last entry, kinds with kindFlags mask 1 are lifted 5 pixels and
					// dropped onto the floor; a kind-1 actor arriving in state 3 also enters mode
					// 6.
					if (segment >= entries - 1 && (1 & GameScreen.kindFlags[kind]) != 0) {
						if (newState == 3 && kind == 1) {
							mode = 6;
						}
						posY -= 1280;
						dropToFloor();
					}
					byte message = pathData[offset + 2];
					boolean hasMessage = message >= 0;
					// For kind 18 the entry state is a command: 1 and 2 switch slow mode, 3 zeroes
					// its counter, 7 clears the message, 8 moves every sheet tile set to palette
					// 1, 9 to 11 start or stop the slide, 12 and 13 set GameScreen.worldReady, 6
					// does nothing, and other values finish the script when the actor's current
					// state is 3.
					if (kind == 18) {
						if (newState == 1) {
							GameScreen.setSlowMode(true);
						} else if (newState == 2) {
							GameScreen.setSlowMode(false);
						} else if (newState == 3) {
							GameScreen.slowModeTicks = 0;
						} else if (newState != 6) {
							if (newState == 7) {
								GameScreen.currentMessage = null;
							} else if (newState == 8) {
								for (int n = 0; n < GameScreen.sheetTiles.length; n++) {
									if (GameScreen.sheetTiles[n] != null) {
										GameScreen.sheetTiles[n].selectPalette(1);
									}
								}
								GameScreen.cameraDirty = true;
							} else if (newState == 9) {
								GameScreen.slideState = 1;
								GameScreen.slideOffset = 8;
							} else if (newState == 10) {
								GameScreen.slideState = -1;
							} else if (newState == 11) {
								GameScreen.slideState = -1;
								GameScreen.showHint = true;
							} else if (newState == 12) {
								GameScreen.worldReady = false;
							} else if (newState == 13) {
								GameScreen.worldReady = true;
							} else if (state == 3) {
								GameScreen.finishScript();
							}
						}
					}
					// A non-negative message byte indexes GameScreen.levelStrings and restarts the
					// message display.
					if (hasMessage) {
						GameScreen.messageStart = 0;
						GameScreen.currentMessage = GameScreen.levelStrings[message];
					}
					setState(newState);
				}
				break;
			}
			// Stop searching when the frame is past the last key or strictly between this entry's
			// key and the next; the actor is then on this segment.
			if (GameScreen.scriptFrame > (pathData[pathData.length - 8] & 0xff)
					|| GameScreen.scriptFrame > (pathData[offset] & 0xff) && GameScreen.scriptFrame < (pathData[offset + 8] & 0xff)) {
				break;
			}
			// Before this key: step back, and before the first entry clear flag -2147483640 and
			// stop for this tick.
			if (GameScreen.scriptFrame < (pathData[offset] & 0xff)) {
				segment--;
				if (segment < 0) {
					clearFlag(-2147483640);
					segment = 0;
					return;
				}
				continue;
			}
			if (GameScreen.scriptFrame >= (pathData[offset + 8] & 0xff)) {
				segment++;
			}
		}
		// With no velocity or acceleration the position is interpolated between this entry and the
		// next: from x 100 at key 10 to x 160 at key 20 the span is 30 ticks, and at scriptTick 45
		// elapsed is 15, giving x 130. Otherwise the actor moves by its own velocity.
		if (velX == 0 && velY == 0 && accelX == 0 && accelY == 0) {
			if (segment >= entries - 1) {
				return;
			}
			short fromX = GameScreen.combineBytes(pathData[offset + 3], pathData[offset + 3 + 1]);
			short fromY = GameScreen.combineBytes(pathData[offset + 5], pathData[offset + 5 + 1]);
			short toX = GameScreen.combineBytes(pathData[offset + 3 + 8], pathData[offset + 3 + 8 + 1]);
			short toY = GameScreen.combineBytes(pathData[offset + 5 + 8], pathData[offset + 5 + 8 + 1]);
			int span = ((pathData[offset + 8] & 0xff) - (pathData[offset] & 0xff)) * 3;
			int elapsed = GameScreen.scriptTick - (pathData[offset] & 0xff) * 3;
			posX = fromX + (toX - fromX) * elapsed / span << 8;
			posY = fromY + (toY - fromY) * elapsed / span << 8;
		} else {
			velX += scaleDelta(accelX);
			velY += scaleDelta(accelY);
			posX += scaleDelta(velX);
			posY += scaleDelta(velY);
		}
	}

	/**
	 * Restarts the animation of newState, clears the finished flag and loads the first frame's
	 * rectangles. When flag 1107296256 is already present it also loads the state's motion; the
	 * flag is then set, so once set every later call reloads motion. A negative state or missing
	 * sheet only stores the value.
	 */
	final void setState(int newState) {
		state = newState;
		if (sheetIndex >= 0 && newState >= 0) {
			frameIndex = 0;
			frameTimer = 0;
			clearFlag(1207959552);
			loadFrame();
			if (hasFlag(1107296256)) {
				loadVelocity();
			}
			setFlag(1107296256);
		}
	}

	/**
	 * Copies the current frame's rectangles into local slots: body left, top, right, bottom into
	 * 28 to 31, attack into 24 to 27, and the body's front and back x edges into 22 and 23. Each
	 * frame number has two bytes in sheet.indices selecting 4-byte rectangles in layerData (body)
	 * and layerInfo (attack).
	 */
	final void loadFrame() {
		SpriteRenderer spriteSheet = GameScreen.sheets[sheetIndex];
		int frameNumber = spriteSheet.groupIndices[state][frameIndex] >> 6 & 0x3ff;
		byte[] bodyRects = spriteSheet.layerData;
		byte[] attackRects = spriteSheet.layerInfo;
		int body = (spriteSheet.indices[frameNumber * 2] & 0xff) << 2;
		int attack = (spriteSheet.indices[frameNumber * 2 + 1] & 0xff) << 2;
		writeAttr((short) 8221, bodyRects[body + 1]);
		writeAttr((short) 8223, bodyRects[body + 3]);
		writeAttr((short) 8217, attackRects[attack + 1]);
		writeAttr((short) 8219, attackRects[attack + 3]);

		// Mirroring negates and swaps the x edges: a body from -10 to 12 becomes -12 to 10. Slot
		// 22 is then the edge on the facing side (12 facing right, -12 facing left) and slot 23
		// the other, which alignFront and alignBack rely on.
		if (hasFlag(-2147483647)) {
			writeAttr((short) 8220, -bodyRects[body + 2]);
			writeAttr((short) 8222, -bodyRects[body + 0]);
			writeAttr((short) 8216, -attackRects[attack + 2]);
			writeAttr((short) 8218, -attackRects[attack + 0]);
			writeAttr((short) 8214, -bodyRects[body + 2]);
			writeAttr((short) 8215, -bodyRects[body + 0]);
		} else {
			writeAttr((short) 8220, bodyRects[body + 0]);
			writeAttr((short) 8222, bodyRects[body + 2]);
			writeAttr((short) 8216, attackRects[attack + 0]);
			writeAttr((short) 8218, attackRects[attack + 2]);
			writeAttr((short) 8214, bodyRects[body + 2]);
			writeAttr((short) 8215, bodyRects[body + 0]);
		}
	}

	/**
	 * Loads velocity and acceleration from four shorts of sheet.sequence selected by
	 * groupFlags[state], negating the x parts when mirrored.
	 */
	final void loadVelocity() {
		SpriteRenderer spriteSheet = GameScreen.sheets[sheetIndex];
		short[] table = spriteSheet.sequence;
		int base = spriteSheet.groupFlags[state] << 2;
		velX = table[base + 0];
		velY = table[base + 1];
		accelX = table[base + 2];
		accelY = table[base + 3];
		if (hasFlag(-2147483647)) {
			velX = -velX;
			accelX = -accelX;
		}
	}

	/**
	 * Copies the body rectangle (which 1, slots 28 to 31) or otherwise the attack rectangle (slots
	 * 24 to 27) into dst and moves it to world pixels; dst is returned so calls can be nested
	 * inside an overlap test.
	 */
	final short[] copyBox(int which, short[] dst) {
		System.arraycopy(attrs, (which == 1 ? 8220 : 8216) & 0xff, dst, 0, 4);
		GameScreen.offsetRect(dst, posX >> 8, posY >> 8);
		return dst;
	}

	/**
	 * True only when every bit of the mask's low 30 bits is set in flags.
	 */
	final boolean hasFlag(int mask) {
		int bits = mask & 0x3fffffff;
		if ((flags & bits) == bits) {
			return true;
		}
		return false;
	}

	final void setFlag(int mask) {
		flags |= mask & 0x3fffffff;
	}

	final void clearFlag(int mask) {
		flags &= ~(mask & 0x3fffffff);
	}

	/**
	 * Keys with bit 0x2000 read local slot key & 0xff, so 8220 reads slot 28; other keys read word
	 * key & 0xff of the group's record in GameScreen.memory, so 16385 reads word 1. A groupless
	 * actor reads 0 for record keys.
	 */
	final short readAttr(short key) {
		if ((key & 0x2000) != 0) {
			return attrs[key & 0xff];
		}
		if (group < 0) {
			return 0;
		}
		return GameScreen.memory[(key & 0xff) + GameScreen.memBase[group]];
	}

	/**
	 * Uses readAttr's addressing; the value is truncated to a short, and record writes by a
	 * groupless actor are dropped.
	 */
	final void writeAttr(short key, int value) {
		short[] target;
		int slot;
		if ((key & 0x2000) != 0) {
			target = attrs;
			slot = key & 0xff;
		} else {
			if (group < 0) {
				return;
			}
			target = GameScreen.memory;
			slot = (key & 0xff) + GameScreen.memBase[group];
		}
		target[slot] = (short) value;
	}

	/**
	 * Returns the cell masked with 0x4f (low four bits plus bit 64); cells outside the grid read
	 * 15. Callers treat 10 and up as solid, so both the map border and cells marked with bit 64
	 * block.
	 */
	static int tileAt(int tx, int ty) {
		if (tx >= 0 && tx < tilesPerRow && ty >= 0 && ty < tileRows) {
			return tileData[tilesPerRow * ty + tx] & 0x4f;
		}
		return 15;
	}

	/**
	 * Converts a pixel box to tiles by adding 10 and dividing by 20, rounding each edge to the
	 * nearest tile boundary, then sets or clears bits in columns box[0] to box[2]-1 and rows
	 * box[1] to box[3]-1. A box from x 35 to 75 covers columns 2 and 3. The box is overwritten
	 * with tile indices.
	 */
	static void setTileBits(short[] box, int bits, boolean set) {
		GameScreen.offsetRect(box, 10, 10);
		box[0] /= 20;
		box[2] /= 20;
		box[1] /= 20;
		box[3] /= 20;
		int row = tilesPerRow * box[1] + box[0];
		if (!set) {
			bits = ~bits;
		}
		for (int ty = box[1]; ty < box[3]; ty++) {
			int cell = row;
			for (int tx = box[0]; tx < box[2]; tx++) {
				if (set) {
					tileData[cell] = (byte) (tileData[cell] | bits);
				} else {
					tileData[cell] = (byte) (tileData[cell] & bits);
				}
				cell++;
			}
			row += tilesPerRow;
		}
	}

	/**
	 * Turns the actor round while keeping its body in place: posX moves by left + right pixels and
	 * the rectangles are negated and swapped, then facing, velX and accelX flip. A body from -10
	 * to 12 at x 100 ends at x 102 spanning -12 to 10, still covering 90 to 112.
	 */
	final void bounceX() {
		short first = readAttr((short) 8220);
		short second = readAttr((short) 8222);
		posX += first + second << 8;
		writeAttr((short) 8220, -second);
		writeAttr((short) 8222, -first);
		first = readAttr((short) 8214);
		second = readAttr((short) 8215);
		writeAttr((short) 8214, -first);
		writeAttr((short) 8215, -second);
		first = readAttr((short) 8216);
		second = readAttr((short) 8218);
		writeAttr((short) 8216, -first);
		writeAttr((short) 8218, -second);
		setFacing(-facingSign());
		velX = -velX;
		accelX = -accelX;
	}

	/**
	 * Negative faces left (mirror flag set), positive right, zero keeps the current facing; the
	 * rectangles are not reloaded.
	 */
	final void setFacing(int dir) {
		if (dir < 0) {
			setFlag(-2147483647);
			return;
		}
		if (dir > 0) {
			clearFlag(-2147483647);
		}
	}

	final void faceTo(Actor other) {
		setFacing(other.posX - posX);
	}

	final int facingSign() {
		if (hasFlag(-2147483647)) {
			return -1;
		}
		return 1;
	}

	/**
	 * True when other lies on the side the actor faces: the XOR of the x difference with the
	 * facing sign is negative when their signs differ. Facing right with other 10 pixels to the
	 * right, -2560 ^ 1 is negative, so true; at equal x a right-facing actor gets 0 ^ 1, false,
	 * while a left-facing one gets 0 ^ -1, true.
	 */
	final boolean isFacing(Actor other) {
		if ((posX - other.posX ^ facingSign()) < 0) {
			return true;
		}
		return false;
	}

	final boolean touches(Actor other) {
		copyBox(1, boxA);
		other.copyBox(1, boxB);
		return GameScreen.rectsOverlap(boxA, boxB);
	}

	/**
	 * Compares the player's body with this actor's group bounds from GameScreen.getObjectBounds,
	 * not with its body.
	 */
	final boolean isPlayerNear() {
		GameScreen.player.copyBox(1, boxA);
		GameScreen.getObjectBounds(group, boxB);
		return GameScreen.rectsOverlap(boxA, boxB);
	}

	/**
	 * Layer 2 of GameScreen is the collision layer used by every tile helper below.
	 */
	public static void initMap() {
		mapWidth = GameScreen.pixelWidths[2];
		mapHeight = GameScreen.pixelHeights[2];
		tilesPerRow = GameScreen.layerWidths[2];
		tileRows = GameScreen.layerHeights[2];
		tileData = GameScreen.layerTiles[2];
	}

	/**
	 * Moves by (dx, dy) with tile collision: the previous body shrinks to its centre point and
	 * slideBox sweeps it to the new body, then any correction is added and the fractional bits
	 * cleared so the actor rests on a whole pixel.
	 */
	final void moveStep(int dx, int dy) {
		copyBox(1, curBox);
		posX += dx;
		posY += dy;
		copyBox(1, targetBox);
		curBox[0] = curBox[2] = (short) ((curBox[0] + curBox[2]) / 2);
		curBox[1] = curBox[3] = (short) ((curBox[1] + curBox[3]) / 2);
		slideBox(curBox, targetBox, true);
		if (snapX != 0) {
			posX += snapX;
			posX &= ~0xff;
		}
		if (snapY != 0) {
			posY += snapY;
			posY &= ~0xff;
		}
	}

	/**
	 * Sweeps prev to next over the tile grid and leaves in snapX and snapY the correction that
	 * keeps next out of solid cells. Next is first clamped between x 1 and mapWidth - 2. Each
	 * direction of travel is checked with scanFree over the lines of tiles between the old and new
	 * edges; with push set, the horizontal result also narrows the columns used by the vertical
	 * checks. Next is modified in place.
	 */
	static void slideBox(short[] prev, short[] next, boolean push) {
		if (next == null) {
			return;
		}
		// Without a previous box a point is built on next's top edge: its centre when both top
		// corners are open or both solid, otherwise the corner whose tile is open.
		if (prev == null) {
			int leftTile = tileAt(next[0] / 20, next[1] / 20);
			int rightTile = tileAt(next[2] / 20, next[1] / 20);
			boolean leftSolid = leftTile >= 10;
			boolean rightSolid = rightTile >= 10;
			prev = curBox;
			if (leftSolid == rightSolid) {
				prev[0] = prev[2] = (short) ((next[0] + next[2]) / 2);
				prev[1] = prev[3] = (short) ((next[1] + next[3]) / 2);
			} else if (leftSolid) {
				prev[0] = prev[2] = next[2];
				prev[1] = prev[3] = next[1];
			} else {
				prev[0] = prev[2] = next[0];
				prev[1] = prev[3] = next[1];
			}
		}
		snapX = 0;
		snapY = 0;
		if (next[0] < 1) {
			snapX += 1 - next[0];
			next[0] = 0;
			next[2] += snapX;
		} else if (next[2] >= mapWidth - 1) {
			snapX += mapWidth - 2 - next[2];
			next[2] = (short) (mapWidth - 2);
			next[0] += snapX;
		}
		boolean checkUp = true;
		boolean checkDown = true;
		int prevLeft = prev[0] / 20;
		int prevRight = prev[2] / 20;
		int prevTop = prev[1] / 20;
		int prevBottom = prev[3] / 20;
		// Previous rows outside the grid are clamped and the check toward that side is disabled;
		// if no row remains the box is left uncorrected.
		if (prevTop < 0) {
			checkUp = false;
			prevTop = 0;
		}
		if (prevBottom >= tileRows) {
			checkDown = false;
			prevBottom = tileRows - 1;
		}
		if (prevTop > prevBottom) {
			return;
		}
		int nextLeft = next[0] / 20;
		int nextRight = next[2] / 20;
		int nextTop = next[1] / 20;
		int nextBottom = next[3] / 20;
		if (nextTop < 0) {
			nextTop = 0;
		}
		if (nextBottom >= tileRows) {
			nextBottom = tileRows - 1;
		}
		if (nextLeft < prevLeft) {
			scanStep = -1;
			scanStride = tilesPerRow;
			scanCount = prevLeft - nextLeft;
			scanLength = prevBottom - prevTop + 1;
			scanStart = prevTop * tilesPerRow + prevLeft;
			int free;
			if ((free = scanFree()) < scanCount) {
				// When fewer columns are open than crossed, the left edge stops at the left side
				// of the last open column: with prevLeft 5 and no free column, the edge goes to x
				// 100.
				snapX += (prevLeft - free) * 20 - next[0];
				if (push) {
					nextRight += scanCount - free;
					nextLeft = prevLeft - free;
				}
			}
		}
		if (nextRight > prevRight) {
			scanStep = 1;
			scanStride = tilesPerRow;
			scanCount = nextRight - prevRight;
			scanLength = prevBottom - prevTop + 1;
			scanStart = prevTop * tilesPerRow + prevRight;
			int free;
			if ((free = scanFree()) < scanCount) {
				// The right edge stops on the last pixel of the last open column: from a point in
				// tile 5 with tile 6 blocked, a right edge at 130 gets snapX = 119 - 130 = -11.
				// Prev is a single point for both callers, so prevLeft and prevRight match.
				snapX += (prevLeft + free) * 20 + 19 - next[2];
				if (push) {
					nextLeft -= scanCount - free;
					nextRight = prevRight + free;
				}
			}
		}
		if (nextTop < prevTop && checkUp) {
			scanStep = -tilesPerRow;
			scanStride = 1;
			scanCount = prevTop - nextTop;
			scanLength = nextRight - nextLeft + 1;
			scanStart = prevTop * tilesPerRow + nextLeft;
			int free;
			if ((free = scanFree()) < scanCount) {
				snapY += (prevTop - free) * 20 - next[1];
			}
		}
		if (nextBottom > prevBottom && checkDown) {
			scanStep = tilesPerRow;
			scanStride = 1;
			scanCount = nextBottom - prevBottom;
			scanLength = nextRight - nextLeft + 1;
			scanStart = prevBottom * tilesPerRow + nextLeft;
			int free;
			if ((free = scanFree()) < scanCount) {
				snapY += (prevBottom + free) * 20 + 19 - next[3];
			}
		}
		// The corrections were computed in pixels and are returned in fixed point.
		snapX <<= 8;
		snapY <<= 8;
	}

	/**
	 * Counts the fully open lines, starting one step past scanStart: each line is scanLength cells
	 * scanStride apart, and counting stops at the first line with a cell of 10 or more or at
	 * scanCount.
	 */
	static int scanFree() {
		int free = 0;
		for (int i = scanStart; free < scanCount; ) {
			i += scanStep;

			int j = 1;
			for (int k = i; j <= scanLength; j++) {
				int tile = tileData[k] & 0x4f;
				if (tile >= 10) {
					break;
				}
				k += scanStride;
			}
			if (j <= scanLength) {
				break;
			}
			free++;
		}
		return free;
	}

	/**
	 * Probes the tiles around a pixel box for a walker heading in dir and sets the static flags:
	 * walls ahead, behind and above, floor under the front, back and centre, ledges, edges and
	 * fatal ground. dir is added to cell indices, so it must be +1 or -1; near means the side
	 * toward dir and far the other side.
	 */
	static void analyzeGround(short[] box, int dir) {
		fatalGround = false;
		wallAhead = false;
		wallBehind = false;
		wallAbove = false;
		floorBelow = false;
		floorCenter = false;
		floorFront = false;
		floorBack = false;
		wallBelow = false;
		ledgeSide = false;
		ledgeFound = false;
		spikeFound = false;
		floorHit = false;
		floorSafe = true;
		// A bottom edge in the map's first or last pixel row is fatal and skips all other probes.
		if (box[3] >= mapHeight - 1 || box[3] < 1) {
			fatalGround = true;
			return;
		}
		if (box[1] < 1) {
			box[1] = 1;
		}
		// A box at the map's left or right margin reports a wall on that side.
		if (box[0] <= 1) {
			if (dir > 0) {
				wallBehind = true;
			} else {
				wallAhead = true;
			}
		}
		if (box[2] >= mapWidth - 2) {
			if (dir < 0) {
				wallBehind = true;
			} else {
				wallAhead = true;
			}
		}
		int leftTile = box[0] / 20;
		int rightTile = box[2] / 20;
		int topTile = box[1] / 20;
		int bottomTile = box[3] / 20;
		int centerTile = (box[0] + box[2]) / 40;
		int leftOuter = (box[0] - 1) / 20;
		int rightOuter = (box[2] + 1) / 20;
		int aboveTile = (box[1] - 1) / 20;
		int belowTile = (box[3] + 1) / 20;
		int nearTile;
		int farTile;
		int nearOuter;
		int farOuter;
		int edgePixel;
		if (dir > 0) {
			nearTile = rightTile;
			farTile = leftTile;
			nearOuter = rightOuter;
			farOuter = leftOuter;
			edgePixel = 19;
		} else {
			nearTile = leftTile;
			farTile = rightTile;
			nearOuter = leftOuter;
			farOuter = rightOuter;
			edgePixel = 0;
		}
		int topRow = topTile * tilesPerRow;
		int bottomRow = bottomTile * tilesPerRow;
		// A centre cell of type 1 (low four bits) in the box's bottom row sets floorHit.
		if ((tileData[bottomRow + centerTile] & 0xf) == 1) {
			floorHit = true;
		}
		int cell = bottomRow + nearTile;
		// A type-7 cell at the near bottom corner with a solid cell beyond it records spikeX at
		// the near tile's edge pixel.
		if ((tileData[cell] & 0xf) == 7 && (tileData[cell + dir] & 0x4f) >= 10) {
			spikeFound = true;
			spikeX = nearTile * 20 + edgePixel << 8;
		}
		// column just in front of the box
		cell = topRow + nearOuter;
		// Each cell in the column just beyond the near side, from top row to bottom row, is
		// checked: a type-11 cell with an open cell above marks a ledge just above its top, and a
		// solid one marks a wall ahead, also a wall below when it is in the bottom row.
		int row = topTile - 1;
		while (row != bottomTile) {
			row++;
			byte tile = tileData[cell];
			if ((tile & 0xf) == 11 && (tileData[cell - tilesPerRow] & 0x4f) < 10) {
				ledgeFound = true;
				ledgeX = nearTile * 20 + edgePixel << 8;
				ledgeY = row * 20 - 1 << 8;
			}
			if ((tile & 0x4f) >= 10) {
				wallAhead = true;
				if (row == bottomTile) {
					wallBelow = true;
				}
			}
			cell += tilesPerRow;
		}
		// row under the box
		cell = bottomRow + nearTile;
		// The floor row is the row under the box when the pixel below the bottom edge falls in the
		// next tile row, otherwise the box's own bottom row; the scan runs from the near tile to
		// the far tile.
		if (belowTile > bottomTile) {
			cell += tilesPerRow;
		}
		int col = nearTile + dir;
		if ((tileData[cell] & 0xf) == 11) {
			floorSafe = false;
		}
		while (col != farTile) {
			col -= dir;
			byte tile = tileData[cell];
			if ((tile & 0xf) == 11) {
				ledgeSide = true;
				// A type-11 floor cell marks an edge; edgeDir depends on whether the neighbour in
				// dir is open, and edgeX is the pixel just outside the cell on the side edgeDir
				// selects.
				edgeDir = (tileData[cell + dir] & 0xf) < 10 ? -dir : dir;
				edgeY = belowTile * 20 - 1 << 8;
				edgeX = col * 20 + (edgeDir > 0 ? -1 : 20) << 8;
			}
			if ((tile & 0x4f) >= 10) {
				floorBelow = true;
				if (col == nearTile) {
					floorFront = true;
				}
				if (col == farTile) {
					floorBack = true;
				}
				if (col == centerTile) {
					floorCenter = true;
				}
				// Type 14 among the solid floor cells makes the ground fatal.
				if ((tile & 0xf) == 14) {
					fatalGround = true;
				}
			}
			cell -= dir;
		}
		// column just behind the box
		cell = topRow + farOuter;
		row = topTile - 1;
		while (row != bottomTile) {
			row++;
			if ((tileData[cell] & 0x4f) >= 10) {
				wallBehind = true;
			}
			cell += tilesPerRow;
		}
		// Any solid cell in the column one step past the near tile, over the box's rows, clears
		// floorSafe.
		cell = topRow + nearTile + dir;
		row = topTile - 1;
		while (row != bottomTile) {
			row++;
			if ((tileData[cell] & 0x4f) >= 10) {
				floorSafe = false;
			}
			cell += tilesPerRow;
		}
		// row above the box
		cell = topRow + nearTile;
		if (aboveTile < topTile) {
			cell -= tilesPerRow;
		}
		col = nearTile + dir;
		while (col != farTile) {
			col -= dir;
			byte tile = tileData[cell];
			// In the row above, a type-11 cell with a solid neighbour in dir marks a ledge at its
			// top corner, except at the far tile; any solid cell marks a wall above.
			if ((tile & 0xf) == 11 && (tileData[cell + dir] & 0xf) >= 10 && col != farTile) {
				ledgeFound = true;
				ledgeY = aboveTile * 20 - 1 << 8;
				ledgeX = col * 20 + (dir > 0 ? -1 : 20) << 8;
			}
			if ((tile & 0x4f) >= 10) {
				wallAbove = true;
			}
			cell -= dir;
		}
		// After the loop cell sits one past the far tile, so cell + dir is the far tile of the row
		// above; with a wall above and that cell solid, no ledge is reported.
		if (wallAbove && ledgeFound && (tileData[cell + dir] & 0x4f) >= 10) {
			ledgeFound = false;
		}
	}

	/**
	 * Returns the closest other actor whose kind equals wantedKind or whose kindFlags share a bit
	 * with kindMask, skipping kind-4 actors with no health. maxDist of 0 or less means no limit.
	 * Non-zero dirX and dirY restrict the search to one side: dirX 1 accepts only actors strictly
	 * to the right. Distance is GameScreen.approxMagnitude in pixels, and on a tie the earlier
	 * actor in the list is kept.
	 */
	final Actor findNearest(int wantedKind, int kindMask, int maxDist, int dirX, int dirY) {
		Actor closest = null;
		int best = maxDist > 0 ? maxDist : Integer.MAX_VALUE;
		int minX = 0;
		int maxX = 0;
		int minY = 0;
		int maxY = 0;
		if (dirX >= 0) {
			maxX = Integer.MAX_VALUE;
		}
		if (dirX <= 0) {
			minX = Integer.MIN_VALUE;
		}
		if (dirY >= 0) {
			maxY = Integer.MAX_VALUE;
		}
		if (dirY <= 0) {
			minY = Integer.MIN_VALUE;
		}
		int id = GameScreen.firstActor;
		while (id >= 0) {
			Actor actor = GameScreen.actors[id];
			if ((actor.kind == wantedKind || (kindMask & GameScreen.kindFlags[actor.kind]) != 0) && actor.index != index
					&& (actor.health > 0 || actor.kind != 4)) {
				int rx = actor.posX - posX;
				int ry = actor.posY - posY;
				int dist;
				if (rx > minX && rx < maxX && ry > minY && ry < maxY
						&& (dist = GameScreen.approxMagnitude(rx >> 8, ry >> 8)) < best) {
					closest = actor;
					best = dist;
				}
			}
			id = GameScreen.nextActor[id];
		}
		return closest;
	}

	/**
	 * Returns an actor with kindFlags mask 8 and flag -2147483640 on the facing side (same sign,
	 * or equal x) whose body overlaps this body stretched by facing pixels on that side, so facing
	 * 20 reaches 20 pixels past the front edge. Zero returns null.
	 */
	final Actor findBlocker(int facing) {
		if (facing == 0) {
			return null;
		}
		int id = GameScreen.firstActor;
		while (id >= 0) {
			Actor ally = GameScreen.actors[id];
			if ((8 & GameScreen.kindFlags[ally.kind]) != 0 && ally != this && (facing ^ ally.posX - posX) >= 0
					&& ally.hasFlag(-2147483640)) {
				copyBox(1, boxA);
				ally.copyBox(1, boxB);
				boxA[facing > 0 ? 2 : 0] += facing;
				if (GameScreen.rectsOverlap(boxA, boxB)) {
					return ally;
				}
			}
			id = GameScreen.nextActor[id];
		}
		return null;
	}

	/**
	 * Ends the actor: clears flag -2147483520, sets the killed flag (and one more when force is
	 * set), saves the flags masked with 0x300000ff in record word 1 so activate will not revive
	 * the group without force, and hands the slot to GameScreen.releaseActor. A free slot is left
	 * alone.
	 */
	final void kill(boolean force) {
		if (index < 0) {
			return;
		}
		clearFlag(-2147483520);
		setFlag(-2147483646);
		if (force) {
			setFlag(-2147483632);
		}
		velX = 0;
		if (group >= 0) {
			writeAttr((short) 16385, flags & 0x300000ff);
		}
		// The next link is read before release; if GameScreen.currentActor points at this slot it
		// is moved on to that next actor.
		int us = index;
		int next = GameScreen.nextActor[us];
		if (GameScreen.releaseActor(index) != null) {
			unlink();
			if (GameScreen.currentActor == us) {
				GameScreen.currentActor = next;
			}
		}
	}

	/**
	 * Shows PlayerSprite.cursor 80 pixels above the player in newState; x and y are added to the
	 * fixed-point coordinates as given.
	 */
	static void spawnCursor(int x, int y, int newState) {
		PlayerSprite.cursor.posY = GameScreen.player.posY - 20480 + y;
		PlayerSprite.cursor.posX = GameScreen.player.posX + x;
		PlayerSprite.cursor.setFlag(1073742336);
		PlayerSprite.cursor.setFlag(1073742080);
		PlayerSprite.cursor.setState(newState);
	}

	/**
	 * Only clears the two display flags; the cursor keeps its state and position.
	 */
	static void hideCursor() {
		PlayerSprite.cursor.clearFlag(1073742336);
		PlayerSprite.cursor.clearFlag(1073742080);
	}

	/**
	 * Runs kind 47; record word 11 selects the variant. Variants 0 and 2 idle, then fire volleys
	 * when the player is seen; variants 1 and 3 also let the player mount in state 0 and ride in
	 * state 6. The finished animation of states 1 and 9 (variants 0, 2) or 7 and 12 (variants 1,
	 * 3) leads to defeat. busy is cleared each tick and set by attack states.
	 */
	final void updateTurret() {
		busy = false;
		Actor player = GameScreen.player;
		short variant = readAttr((short) 16395);
		if (variant == 0 || variant == 2) {
			timer += frameSpeed();
			if (health >= 0) {
				claimTarget();
			}
			if (canSeePlayer()) {
				claimSide();
			}
			// Variants other than 2 always register as the player's neighbour on their side, while
			// claimSide does so only when the player is visible.
			if (variant != 2) {
				if (posX < GameScreen.player.posX) {
					PlayerSprite.leftNeighbor = this;
				} else {
					PlayerSprite.rightNeighbor = this;
				}
			}
			switch (state) {
				case 0:
					// After 300 timer units in state 0 it ignores sight, marks the next volley to
					// drop on the player, halves its health from record word 10 and moves to state
					// 8.
					if (timer > 300) {
						ignoreSight = true;
						dropOnPlayer = true;
						setState(8);
						timer = 0;
						health = readAttr((short) 16394) >> 1;
						return;
					}
					return;
				case 1:
					if (hasFlag(1207959552)) {
						break;
					}
					return;
				case 4:
					busy = true;
					if (timer >= 30) {
						hideCursor();
					}
					if (hasFlag(1207959552)) {
						setState(8);
						timer = 0;
					}
					// A hit that takeDamage accepts and that leaves the player alive puts the
					// player in state 60 and then 38.
					if (hitsPlayer() && GameScreen.player.takeDamage(this, 10) && GameScreen.player.health > 0) {
						GameScreen.player.setState(60);
						GameScreen.player.enterState(38);
						return;
					}
					return;
				case 5:
					if (hasFlag(1207959552)) {
						setState(8);
						return;
					}
					return;
				case 8: {
					// Fires only after 70 timer units, when the player is visible or sight is
					// ignored, and not while the player is in state 97 with its animation
					// unfinished. A volley spawns a kind-23 effect 45 pixels ahead, a cursor when
					// the player is within 120 pixels and shown untransformed, two kind-41
					// projectiles and a screen shake.
					if (!canSeePlayer() && !ignoreSight || timer <= 70
							|| GameScreen.player.state == 97 && !GameScreen.player.hasFlag(1207959552)) {
						return;
					}
					timer = 0;
					setState(4);
					spawnRelative(23, 1, hasFlag(-2147483647), 11520, 0);
					if (Math.abs(posX - GameScreen.player.posX) < 30720 && PlayerSprite.shown && !PlayerSprite.transformed) {
						spawnCursor(0, 0, 3);
					}
					// The shared drop places the two projectiles 100 and 120 pixels above the
					// player; normal volleys start above the turret and carry flag 1073750016,
					// which the kind-41 update checks before hurting the player.
					if (dropOnPlayer) {
						GameScreen.player.spawnRelative(41, 2, hasFlag(-2147483647), 2560, -25600);
						GameScreen.player.spawnRelative(41, 2, hasFlag(-2147483647), -2560, -30720);
						dropOnPlayer = false;
					} else {
						spawnRelative(41, 2, hasFlag(-2147483647), 0, -25600).setFlag(1073750016);
						spawnRelative(41, 2, hasFlag(-2147483647), 15360, -30720).setFlag(1073750016);
					}
					GameScreen.shakeActive = true;
					GameScreen.shakeTimer = 4;
					return;
				}
				case 9:
					if (hasFlag(1207959552)) {
						break;
					}
					return;
				case 10:
					if (hasFlag(1207959552)) {
						setState(0);
						timer = 0;
						return;
					}
					return;
				default:
					return;
			}
			defeat((short) 16395);
			return;
		}
		if (variant == 1 || variant == 3) {
			timer += frameSpeed();
			claimTarget();
			switch (state) {
				case 0:
					if (timer > 100 && GameScreen.player.state != 127) {
						setState(8);
						hideCursor();
						health = readAttr((short) 16394) >> 1;
						return;
					}
					// Key code 16384 in state 0 starts mounting: the player's facing is adjusted,
					// it enters state 127, and when that animation ends it is moved onto the
					// turret in state 128 while the turret goes to state 14.
					if (GameScreen.isKeyPressed(16384) && GameScreen.player.health > 0 && GameScreen.player.state != 127) {
						if (GameScreen.player.hasFlag(-2147483647) == hasFlag(-2147483647)) {
							GameScreen.player.bounceX();
						}
						GameScreen.player.enterState(38);
						player.setState(127);
						hideCursor();
						PlayerSprite.viewFlags = 1549;
					}
					if (GameScreen.player.state == 127 && GameScreen.player.hasFlag(1207959552)) {
						if (GameScreen.player.hasFlag(-2147483647) != hasFlag(-2147483647)) {
							GameScreen.player.bounceX();
						}
						setState(14);
						player.setState(128);
						player.posX = posX;
						player.posY = posY;
						return;
					}
					return;
				case 4:
					busy = true;
					if (timer >= 30) {
						hideCursor();
					}
					if (canSeePlayer()) {
						claimSide();
					}
					if (hasFlag(1207959552)) {
						setState(8);
						timer = 0;
					}
					if (hitsPlayer() && GameScreen.player.takeDamage(this, 10) && GameScreen.player.health > 0) {
						GameScreen.player.setState(60);
						GameScreen.player.enterState(38);
						return;
					}
					return;
				case 5:
					if (canSeePlayer()) {
						claimSide();
					}
					if (hasFlag(1207959552)) {
						setState(8);
						return;
					}
					return;
				case 6: {
					// During the ride the turret moves by velX unscaled and carries the player and
					// cursor with it.
					posX += velX;
					GameScreen.player.posX = posX;
					GameScreen.player.posY = posY;
					PlayerSprite.cursor.posY = GameScreen.player.posY - 29440;
					PlayerSprite.cursor.posX = GameScreen.player.posX + 19200;
					if (GameScreen.isKeyPressed(16384)) {
						pressedInWindow = true;
					}
					// the key must be pressed within each 30-tick window
					if (timer > 30 && timer % 30 < 3) {
						if (!pressedInWindow) {
							setState(17);
							GameScreen.player.setState(130);
							hideCursor();
							return;
						}
						pressedInWindow = false;
					}
					// A kind-41 actor within 240 pixels that the attack box touches is destroyed;
					// the third such hit ends the ride in state 7 and puts the player in state 132
					// through enterWithOffset.
					Actor target = findNearest(41, 0, 240, 0, 0);
					if (target != null) {
						copyBox(2, boxA);
						target.copyBox(1, boxB);
						if (GameScreen.rectsOverlap(boxA, boxB)) {
							target.setFacing(velX > 0 ? -1 : 1);
							target.takeDamage(this, 99);
							if (bumpCount >= 2) {
								setState(7);
								bumpCount = 0;
								GameScreen.player.setFlag(1073745920);
								GameScreen.player.enterState(3);
								GameScreen.player.nextState = 132;
								GameScreen.player.enterWithOffset(132, (short) 8214, (short) 8221);
								PlayerSprite.shown = false;
								hideCursor();
								return;
							}
							bumpCount++;
							return;
						}
					}
					return;
				}
				case 7:
					if (hasFlag(1207959552)) {
						break;
					}
					return;
				case 8:
					if (canSeePlayer()) {
						claimSide();
					}
					if (canSeePlayer() && timer > 70 && (GameScreen.player.state != 97 || GameScreen.player.hasFlag(1207959552))) {
						timer = 0;
						setState(4);
						spawnRelative(23, 1, hasFlag(-2147483647), 11520, 0);
						if (PlayerSprite.shown && !PlayerSprite.transformed) {
							spawnCursor(0, 0, 3);
						}
						spawnRelative(41, 2, hasFlag(-2147483647), 0, -25600).setFlag(1073750016);
						spawnRelative(41, 2, hasFlag(-2147483647), 15360, -30720).setFlag(1073750016);
						GameScreen.shakeActive = true;
						GameScreen.shakeTimer = 4;
						return;
					}
					return;
				case 10:
					if (hasFlag(1207959552)) {
						setState(0);
						timer = 0;
						spawnCursor(0, 0, 6);
						return;
					}
					return;
				// State 12 shows the cursor when timer equals 3 and then shares state 11's damage
				// check; when the animation ends state 11 returns to state 0 while 12 goes to
				// defeat.
				case 12:
					if (timer == 3) {
						spawnCursor(0, 0, 5);
					}
					// falls through
				case 11:
					busy = true;
					if (hitsPlayer()) {
						player.takeDamage(this, 1000);
						GameScreen.playSound(1);
					}
					if (!hasFlag(1207959552)) {
						return;
					}
					if (state != 12) {
						setState(0);
						timer = 0;
						spawnCursor(0, 0, 6);
						return;
					}
					break;
				case 14:
					if (hasFlag(1207959552)) {
						setState(16);
						player.setState(129);
						return;
					}
					return;
				case 15:
					if (hasFlag(1207959552)) {
						player.takeDamage(this, 1000);
						return;
					}
					return;
				// The end of state 16 starts the ride: facing matched, player in state 126, motion
				// reloaded, bump count and window timer reset.
				case 16:
					if (hasFlag(1207959552)) {
						if (GameScreen.player.hasFlag(-2147483647) != hasFlag(-2147483647)) {
							GameScreen.player.bounceX();
						}
						GameScreen.player.setState(126);
						GameScreen.player.nextState = 126;
						bumpCount = 0;
						GameScreen.player.clearFlag(1140850688);
						setState(6);
						loadVelocity();
						PlayerSprite.viewFlags = 13;
						timer = 0;
						spawnCursor(75, -50, 19);
						return;
					}
					return;
				case 17:
					if (hasFlag(1207959552)) {
						setState(8);
						GameScreen.player.setState(131);
						GameScreen.player.nextState = 131;
						GameScreen.player.clearFlag(1140850688);
						GameScreen.player.posY = posY - 20480;
						return;
					}
					return;
				default:
					return;
			}
			defeat((short) 16395);
		}
	}

	/**
	 * Moves along one axis between local bounds 0 and 1 in pixels, vertical when velY is non-zero.
	 * If the next position would leave the range both components are reversed before moving, so
	 * the actor turns at the bound.
	 */
	final void patrolStep() {
		int low = readAttr((short) 8192) << 8;
		int high = readAttr((short) 8193) << 8;
		boolean vertical = velY != 0;
		int pos;
		int vel;
		if (vertical) {
			pos = posY;
			vel = velY;
		} else {
			pos = posX;
			vel = velX;
		}
		int next = pos + scaleDelta(vel);
		if (next < low || next > high) {
			velX = -velX;
			velY = -velY;
		}
		if (vertical) {
			posY += scaleDelta(velY);
			return;
		}
		posX += scaleDelta(velX);
	}

	/**
	 * Record word 12 switches the patrol on (1) or off, and the trigger flag toggles it. Moving or
	 * not, the hazard hurts the player through its attack box and deals 99 to the nearest
	 * kindFlags mask-1 actor it overlaps.
	 */
	final void updateHazard() {
		if (hasFlag(1342177280)) {
			clearFlag(1342177280);
			writeAttr((short) 16396, readAttr((short) 16396) == 1 ? 0 : 1);
			return;
		}
		if (readAttr((short) 16396) == 1) {
			patrolStep();
		}
		if (hitsPlayer()) {
			GameScreen.player.takeDamage(this, 19);
		}
		Actor target = findNearest(-1, 1, -1, 0, 0);
		if (target != null) {
			copyBox(2, boxA);
			target.copyBox(1, boxB);
			if (GameScreen.rectsOverlap(boxA, boxB)) {
				target.takeDamage(this, 99);
			}
		}
	}

	/**
	 * Spawns relative to this actor; dx is mirrored when flip is set.
	 */
	final Actor spawnRelative(int newKind, int newState, boolean flip, int dx, int dy) {
		return spawnActor(newKind, newState, posX + (flip ? -dx : dx), posY + dy, flip);
	}

	/**
	 * Builds the actor in order: state is stored before reset because reset calls setState(state),
	 * and the facing is set before the second setState so the loaded rectangles and velocity are
	 * already mirrored. newState -1 keeps the state left in the slot; a negative kind gets no
	 * sheet.
	 */
	static Actor spawnActor(int newKind, int newState, int x, int y, boolean flip) {
		Actor actor = GameScreen.allocActor(-1, true);
		actor.posX = x;
		actor.posY = y;
		actor.kind = newKind;
		if (newState != -1) {
			actor.state = newState;
		}
		actor.sheetIndex = newKind < 0 ? -1 : GameScreen.sheetIds[actor.kind];
		actor.reset();
		actor.setFacing(flip ? -1 : 1);
		if (newState != -1) {
			actor.setState(newState);
		}
		actor.setFlag(-2147483640);
		return actor;
	}

	/**
	 * Runs kind 2. Mode 27 handles being carried and dropped and fatal ground; otherwise a state
	 * machine: 33 idle or turning, 34 approach, 35 holding the player, 36 strike, 37 turning
	 * round, 38 and 39 recovery, 41 waiting. The end checks stop the approach at walls, drops,
	 * fatal ground, a blocking actor or a kind-12 actor touching the player.
	 */
	final void updateKnight() {
		PlayerSprite player = GameScreen.player;
		nextState = state;
		timer += frameSpeed();
		boolean finished = hasFlag(1207959552);
		touches(player);
		if (health > 0) {
			claimTarget();
			if (canSeePlayer()) {
				claimSide();
			}
		}
		if (mode == 27) {
			if (state == 43 && touches(player)) {
				posX = alignFront(player);
			}
			copyBox(1, boxC);
			analyzeGround(boxC, facingSign());
			if (fatalGround) {
				takeDamage(this, 99);
				if (PlayerSprite.grabbed == this) {
					GameScreen.player.setFlag(1207959552);
				}
			}
			if (finished) {
				if (state != 43 && state != 40) {
					if (state == 19 && timer > 80 && player.mode != 32) {
						mode = -1;
						nextState = 33;
						setFacing(player.posX - posX);
					}
				} else {
					clearFlag(1140850688);
					nextState = 19;
					health = 1;
					timer = 0;
					posX += readAttr((short) 8214) << 8;
				}
			} else if (state == 19) {
				boolean playerFacing = player.isFacing(this);
				moveStep(velX, velY);
				if (touches(player)) {
					if (playerFacing) {
						player.posX = player.alignFront(this);
					} else {
						player.posX = player.alignBack(this);
					}
				}
			}
		} else {
			if (mode == 10) {
				defeat((short) 16395);
				return;
			}
			if (mode == 12) {
				if (hasFlag(1207959552)) {
					defeat((short) 16395);
					return;
				}
			} else {
				switch (state) {
					case 33:
						if (hasFlag(1073742080) && !canSeePlayer()) {
							nextState = 37;
							clearFlag(1073742080);
							break;
						}
						// Adjacent (gap of 1 pixel or less) and facing the same way as the player,
						// the actor turns toward the player.
						if (gapTo(player) <= 1 && hasFlag(-2147483647) == player.hasFlag(-2147483647)) {
							setFacing(player.posX - posX);
						}
						if (finished && canSeePlayer() && posY == player.posY) {
							nextState = 34;
						}
						break;
					case 34:
						if (!canSeePlayer()) {
							nextState = 33;
							break;
						}
						// A grab needs a living player within 1 pixel and at exactly the same y;
						// the player is turned to face the actor and put in state 34, and
						// PlayerSprite.grabbed points here until release.
						if (player.health > 0 && gapTo(player) <= 1) {
							if (posY != player.posY) {
								nextState = 33;
								break;
							}
							nextState = 35;
							player.setFacing(hasFlag(-2147483647) ? 1 : -1);
							player.enterState(34);
							PlayerSprite.grabbed = this;
						}
						break;
					case 35:
						// Each completed loop of state 35 deals 3 or 4 damage and clears the
						// finished flag so the next loop counts; after 40 timer units the grab
						// ends in state 36.
						if (finished) {
							player.takeDamage(this, GameScreen.randomRange(3, 4));
							clearFlag(1207959552);
							if (timer > 40) {
								nextState = 36;
								PlayerSprite.grabbed = null;
							}
						}
						if (!canSeePlayer()) {
							nextState = 33;
							PlayerSprite.grabbed = null;
						}
						break;
					case 36:
						if (hitsPlayer()) {
							GameScreen.player.takeDamage(this, 15);
						}
						if (!finished && canSeePlayer()) {
							break;
						}
						nextState = 33;
						break;
					case 37:
						if (finished) {
							bounceX();
							nextState = 41;
						}
						break;
					case 38:
					case 39:
						if (finished) {
							setFacing(player.posX - posX);
							nextState = 34;
						}
						break;
					case 41:
						if (timer > 50) {
							nextState = 33;
						}
						break;
					default:
						break;
				}
			}
		}
		// With the player dead the actor stops and idles.
		if (player.health <= 0) {
			velX = 0;
			nextState = 33;
		} else if (nextState == 34 || nextState == 35) {
			GameScreen.snapFocusActor();
			if (!wallAhead && !wallBehind && floorFront && !fatalGround) {
				// findBlocker with 20 or -20 looks 20 pixels ahead; a blocker in slot 0 does not
				// stop the actor.
				Actor blocker = findBlocker(velX > 0 ? 20 : -20);
				if (blocker != null && blocker.index != 0) {
					accelX = 0;
					velX = 0;
					nextState = 33;
				}
			} else {
				nextState = 33;
			}
			// A kind-12 actor that hits the player also stops this one: adjacent to the player it
			// strikes (state 36, moving a player in state 120 to state 2), otherwise it idles.
			if (velX != 0) {
				int id = GameScreen.firstActor;
				while (id >= 0) {
					Actor other = GameScreen.actors[id];
					if (other.kind == 12 && other.hitsPlayer()) {
						velX = 0;
						if (gapTo(player) <= 1) {
							nextState = 36;
							if (player.state == 120) {
								player.state = 2;
							}
							break;
						}
						nextState = 33;
						break;
					}
					id = GameScreen.nextActor[id];
				}
			}
		}
		if (nextState != state) {
			setState(nextState);
			timer = 0;
		}
		posX += scaleDelta(velX);
	}

	/**
	 * Runs kind 4, which acts only while the player is in mode 10 or 33. Being hit sends it to
	 * state 28; state 21 holds onto the player and damages it each loop; states 22 and 28 remove
	 * it once it is 320 pixels away vertically.
	 */
	final void updateGrabber() {
		PlayerSprite player = GameScreen.player;
		nextState = state;
		boolean finished = hasFlag(1207959552);
		if (health > 0) {
			claimTarget();
			if (GameScreen.player.mode == 10) {
				claimSide();
			}
		}
		if (hasFlag(1073742080)) {
			setState(28);
			clearFlag(1073742080);
			return;
		}
		// When grabbed by the player with flag 1073743872 set, frame 5 of the player's animation
		// knocks it into state 22.
		if (PlayerSprite.grabbed == this && hasFlag(1073743872) && player.frameIndex == 5) {
			setState(22);
			clearFlag(1073743872);
			return;
		}
		// below means lower than the player by under 80 pixels and within 10 pixels horizontally;
		// near means within 40 pixels vertically and 160 horizontally, and visible. Both need
		// player mode 10.
		boolean below = posY - player.posY < 20480 && player.mode == 10 && Math.abs(posX - player.posX) < 2560
				&& posY > player.posY;
		boolean near = Math.abs(posY - player.posY) < 10240 && player.mode == 10
				&& Math.abs(posX - player.posX) < 40960 && canSeePlayer();
		switch (state) {
			case 17:
				if (hitsPlayer()) {
					player.takeDamage(this, 15);
				}
				if (!below && finished) {
					nextState = 24;
				}
				break;
			case 21:
				posY = player.posY;
				if (health >= 0 && player.mode == 10) {
					if (finished) {
						player.takeDamage(this, GameScreen.randomRange(3, 4));
					}
					break;
				}
				nextState = 22;
				clearFlag(1073742080);
				break;
			case 22:
			case 28:
				if (Math.abs(posY - player.posY) > 81920) {
					kill(false);
					return;
				}
				break;
			case 23:
				if (finished) {
					nextState = 25;
				}
				break;
			case 24:
				if (finished) {
					if (below) {
						nextState = 17;
						break;
					}
					if (near) {
						setFacing(player.posX - posX);
						nextState = 23;
					}
					break;
				}
				nextState = 24;
				break;
			case 25:
				// Within 20 pixels it latches onto the player in state 21, snapping to its
				// position, unless the player is in state 11: then the player takes 3 or 4 damage
				// and this actor drops to state 22 with health -1.
				if (Math.abs(posX - player.posX) < 5120) {
					nextState = 21;
					if (player.state == 11) {
						player.takeDamage(this, GameScreen.randomRange(3, 4));
						nextState = 22;
						clearFlag(1207959552);
						health = -1;
						break;
					}
					posY = player.posY;
					posX = player.posX;
					break;
				}
				if (hasFlag(1073742080)) {
					clearFlag(1073742080);
					nextState = 22;
					health = -1;
				}
				break;
			case 26:
				if (canSeePlayer() && finished && player.mode == 33) {
					nextState = 27;
				}
				break;
			case 27:
				// State 27 closes in and within 88 pixels strikes in state 29, which returns to 26
				// beyond that distance.
				if (Math.abs(posX - player.posX) < 22528) {
					nextState = 29;
					break;
				}
				if (finished && (!canSeePlayer() || player.mode == 33)) {
					nextState = 26;
				}
				break;
			case 29:
				if (hitsPlayer()) {
					player.takeDamage(this, 15);
					break;
				}
				if (Math.abs(posX - player.posX) > 22528) {
					nextState = 26;
				}
				break;
			default:
				break;
		}
		if (nextState != state) {
			setState(nextState);
		}
		posX += scaleDelta(velX);
		posY += scaleDelta(velY);
	}

	/**
	 * Runs a versus-mode spawner. At most three enemies may be alive; with one or more alive, a
	 * delay must pass since the last spawn: 80 ticks before versusElapsed 300, 30 after 1500, and
	 * a straight line in between, so elapsed 900 gives 30 + 50 * 600 / 1200 = 55.
	 */
	final void updateSpawner() {
		// The shared peak is reset when it exceeds GameScreen.versusElapsed.
		if (peakSpawnTimer > GameScreen.versusElapsed) {
			peakSpawnTimer = 0;
		}
		timer++;
		// The peak is cleared after a spawn, so the spawners compete again from zero.
		if (timer > peakSpawnTimer) {
			peakSpawnTimer = timer;
			if (GameScreen.liveEnemyCount >= 3) {
				return;
			}
			if (GameScreen.liveEnemyCount >= 1) {
				int delay = GameScreen.versusElapsed < 300 ? 80
						: GameScreen.versusElapsed > 1500 ? 30 : 30 + 50 * (1500 - GameScreen.versusElapsed) / 1200;
				if (GameScreen.ticksSinceSpawn < delay) {
					return;
				}
			}
			int spawned = spawnedRanged + spawnedMelee;
			// Spawns by total count: every fifth after the first (5, 10, ...) is a kind-14
			// state-47 walker; a multiple of 3 once four kind-3 enemies exist is a kind-14
			// state-46 walker; otherwise kind 3 or kind 1. Both walkers are counted in
			// spawnedMelee.
			if (spawned % 5 == 0 && spawned > 0) {
				spawnRelative(14, 47, hasFlag(-2147483647), 0, 0);
				GameScreen.liveEnemyCount++;
				spawnedMelee++;
			} else if (spawned % 3 == 0 && spawnedRanged >= 4) {
				spawnRelative(14, 46, hasFlag(-2147483647), 0, 0);
				GameScreen.liveEnemyCount++;
				spawnedMelee++;
			} else {
				// The chance of a kind-3 enemy grows with elapsed time as 80 * (600 + elapsed) /
				// 1800: 26 at 0, reaching the cap of 80 at 1200. It applies only after six spawns
				// counted in spawnedMelee.
				int chance = 80 * (600 + GameScreen.versusElapsed) / 1800;
				if (chance > 80) {
					chance = 80;
				}
				Actor enemy;
				if (GameScreen.randomRange(0, 100) < chance && spawnedMelee >= 6) {
					enemy = spawnRelative(3, 16, hasFlag(-2147483647), 0, 0);
					spawnedRanged++;
				} else {
					enemy = spawnRelative(1, 1, hasFlag(-2147483647), 0, 0);
					spawnedMelee++;
				}
				// Versus enemies get 60 health, copied into local slot 8, which the brute's health
				// bar and rage check use as the maximum in versus mode.
				enemy.health = 60;
				enemy.writeAttr((short) 8200, enemy.health);
				GameScreen.liveEnemyCount++;
			}
			timer = 0;
			GameScreen.ticksSinceSpawn = 0;
			peakSpawnTimer = 0;
		}
	}

	/**
	 * Runs kind 1 as a mode machine: 1 waiting, 3 alerted (an effect when timer is 3, chase from
	 * 6), 4 chasing, 6 attacking, 7 hurt, 10 and 12 dying, 22 and 25 pauses, 27 carried or thrown,
	 * 30 versus patrol. timer restarts on each mode change, and afterwards horizontal motion is
	 * checked against walls, drops and blockers.
	 */
	final void updateGrunt() {
		timer += frameSpeed();
		nextState = state;
		PlayerSprite player = GameScreen.player;
		int previousMode = mode;
		if (health > 0) {
			claimTarget();
			if (canSeePlayer()) {
				claimSide();
			}
		}
		boolean touching = touches(player);
		short damage = 0;
		// takeDamage leaves the trigger flag and the damage in local slot 9; here it becomes hurt
		// mode 7, facing the player unless flag 1073743872 turns it round instead. A versus walker
		// in state 15 ignores it.
		if (hasFlag(1073742080)) {
			clearFlag(1073742080);
			if (mode != 30 || state != 15) {
				damage = readAttr((short) 8201);
				if (hasFlag(1073743872)) {
					bounceX();
				} else {
					setFacing(player.posX - posX);
				}
				mode = 7;
				if (state != 6) {
					clearFlag(1207959552);
				}
			}
		}
		// Tile column of the origin and the tile row below the origin's row, used for the floor
		// check before moving.
		int tileX = (posX >> 8) / 20;
		int tileY = (posY >> 8) / 20 + 1;
		switch (mode) {
			case 1:
				if (!canSeePlayer() && !touching) {
					nextState = 0;
					break;
				}
				mode = 3;
				break;
			case 3:
				if (timer == 3) {
					spawnRelative(14, 8, false, 0, -20480);
				}
				if (timer >= 6) {
					mode = 4;
					nextState = 0;
				}
				faceTo(player);
				break;
			case 4: {
				if (!canSeePlayer()) {
					if (GameScreen.versusMode) {
						mode = 30;
						nextState = 1;
						break;
					}
					mode = 25;
					break;
				}
				// With record word 13 set, a kind-12 actor within 20 pixels ahead keeps it
				// standing.
				if (readAttr((short) 16397) != 0 && findNearest(12, 0, 20, hasFlag(-2147483647) ? -1 : 1, 0) != null) {
					nextState = 0;
					break;
				}
				// More than 32 pixels away it walks, but only with no wall ahead, a type 10 or 11
				// tile under its feet and floorSafe; otherwise it stands and floorSafe is set back
				// to true.
				if (gapTo(player) > 32) {
					int tile = tileAt(tileX, tileY);
					nextState = 1;
					GameScreen.snapFocusActor();
					if (!wallAhead && (tile == 10 || tile == 11) && floorSafe) {
						break;
					}
					nextState = 0;
					floorSafe = true;
					break;
				}
				// Closer in it attacks after 20 timer units; attack state 3 is chosen only when
				// its body top is above the player's origin or the player is in mode 6.
				if (timer > 20) {
					mode = 6;
					if ((posY >> 8) + readAttr((short) 8221) >= player.posY >> 8 && player.mode != 6) {
						break;
					}
					nextState = 3;
					break;
				}
				nextState = 0;
				break;
			}
			case 6:
				if (PlayerSprite.grabbed != this && player.mode == 26) {
					mode = 4;
					break;
				}
				if (hasFlag(1207959552)) {
					nextState = 3;
					busy = false;
					mode = 4;
					nextState = 0;
					break;
				}
				if (hitsPlayer()) {
					player.takeDamage(this, 15);
				}
				break;
			case 7:
				if (!hasFlag(1207959552) && !hasFlag(1073743872)) {
					if (damage != 0) {
						nextState = 6;
					}
					break;
				}
				mode = 4;
				nextState = 0;
				// At the end of the hurt animation, no health means dying (state 8 if the hit
				// turned it, else 7); flag 1073758208 sends it to pause mode 22 in state 9.
				if (health <= 0) {
					nextState = hasFlag(1073743872) ? 8 : 7;
					mode = 10;
					break;
				}
				if (hasFlag(1073758208)) {
					clearFlag(1073758208);
					mode = 22;
					nextState = 9;
				}
				break;
			// Dying modes keep moving with collision and call defeat with record word 12 once the
			// animation ends.
			case 10:
			case 12:
				moveStep(velX, velY);
				if (hasFlag(1207959552)) {
					defeat((short) 16396);
					return;
				}
				break;
			case 22:
				if (timer > 120) {
					mode = 1;
				}
				break;
			case 25:
				if (timer > 10) {
					mode = 1;
				}
				break;
			case 27: {
				// On frame 12 of state 30 or frame 15 of state 16 it spawns an effect 20 pixels to
				// one side, one range step higher.
				if (state == 30 && frameIndex == 12 || state == 16 && frameIndex == 15) {
					int offset = -5120;
					if (state == 30) {
						offset = 5120;
					}
					spawnRelative(14, 1, hasFlag(-2147483647), offset, 0).range = range + 1;
				} else if (state == 31) {
					setFlag(1073750016);
					// While falling in state 31 it dies in state 32 once a floor is found below.
					if (velY > 0) {
						GameScreen.snapFocusActor();
						if (floorBelow) {
							nextState = 32;
							mode = 10;
							health = 0;
						}
					}
					break;
				}
				if (state == 30 && touches(player)) {
					posX = alignFront(player);
				}
				copyBox(1, boxC);
				analyzeGround(boxC, facingSign());
				if (fatalGround) {
					takeDamage(this, 99);
					if (PlayerSprite.grabbed == this) {
						GameScreen.player.setFlag(1207959552);
					}
				}
				// After a throw (states 30 or 16) it lies in state 19 with 1 health, moved by its
				// front offset, and gets up after 100 timer units unless the player is in mode 32.
				if (hasFlag(1207959552)) {
					if (state != 30 && state != 16) {
						if (state == 19 && timer > 100 && player.mode != 32) {
							nextState = 18;
							mode = 4;
						}
						break;
					}
					clearFlag(1140850688);
					nextState = 19;
					health = 1;
					timer = 0;
					posX += readAttr((short) 8214) << 8;
					break;
				}
				if (state == 19) {
					boolean playerFacing = player.isFacing(this);
					moveStep(velX, velY);
					if (touches(player)) {
						if (playerFacing) {
							player.posX = player.alignFront(this);
						} else {
							player.posX = player.alignBack(this);
						}
					}
				}
				break;
			}
			// Versus patrol: touching a kind-53 barrier ends it; seeing or touching the player at
			// the same y switches to alert; walking turns at walls and blockers, and leaving the
			// floor puts it at the edge in falling state 15, hurting the player on contact until
			// it lands.
			case 30: {
				Actor barrier = findNearest(53, 0, -1, 0, 0);
				if (barrier != null && GameScreen.rectsOverlap(copyBox(1, boxA), barrier.copyBox(1, boxB))) {
					defeat((short) 16396);
					return;
				}
				if (state == 1 && (canSeePlayer() || touching) && posY == GameScreen.player.posY) {
					mode = 3;
					break;
				}
				GameScreen.snapFocusActor();
				if (state == 1) {
					if (hasFlag(1207959552)) {
						setState(1);
					}
					Actor blocker = findBlocker(velX >> 8);
					if (!wallAhead && blocker == null) {
						if (!floorCenter) {
							posX = edgeX - (readAttr((short) 8215) << 8);
							nextState = 15;
						}
						break;
					}
					bounceX();
					setState(1);
					break;
				}
				if (state == 15) {
					if (hitsPlayer()) {
						player.takeDamage(this, 15);
					}
					if (floorCenter) {
						nextState = 1;
					}
				}
				break;
			}
			default:
				break;
		}
		if (previousMode != mode) {
			timer = 0;
		}
		if (nextState != state) {
			setState(nextState);
		}
		// Outside versus patrol, horizontal motion needs open space: a wall on either side stops
		// it; with floor under front and back a blocking actor other than slot 0 stops it;
		// otherwise the tile under the feet, the one behind when hurt, must be type 10 or 11. A
		// stop outside modes 7 and 10 resets the state to 0.
		if (velX != 0 && !hasFlag(1073750016) && mode != 30) {
			GameScreen.snapFocusActor();
			if (!wallAhead && !wallBehind) {
				if (floorBack && floorFront) {
					Actor blocker = findBlocker(velX > 0 ? 20 : -20);
					if (blocker != null && blocker.index != 0) {
						accelX = 0;
						velX = 0;
					}
				} else {
					if (mode == 7) {
						tileX += hasFlag(-2147483647) ? 1 : -1;
					}
					int tile = tileAt(tileX, tileY);
					if (tile != 10 && tile != 11) {
						velX = 0;
					}
				}
			} else {
				velX = 0;
			}
			if (velX == 0 && mode != 7 && mode != 10) {
				setState(0);
			}
		}
		// Flag 1073750016 lasts one tick; position advances before velocity here.
		clearFlag(1073750016);
		posX += scaleDelta(velX);
		velX += scaleDelta(accelX);
		posY += scaleDelta(velY);
		velY += scaleDelta(accelY);
	}

	/**
	 * Finishes an enemy: spawns a kind-14 effect (mirrored for kind 3 in some states), then in
	 * versus mode adds to GameScreen.roundTimer, 225 for kind 2, 300 plus a kind-6 drop for kind
	 * 3, 150 otherwise, capped at 300, and lowers the live count, with no effect or score for
	 * mode-30 walkers. Elsewhere it sets the defeat flag and kills with force when the record word
	 * named by attrKey is non-zero.
	 */
	final void defeat(short attrKey) {
		boolean facingLeft = hasFlag(-2147483647);
		if (mode != 30) {
			spawnRelative(14, 15, kind == 3 && (state == 28 || state == 28 || state == 2 || state == 10) ? !facingLeft : facingLeft, 0, 0);
		}
		boolean force;
		if (GameScreen.versusMode) {
			if (mode != 30) {
				if (kind == 2) {
					GameScreen.roundTimer += 225;
					GameScreen.killsA++;
				} else if (kind == 3) {
					GameScreen.roundTimer += 300;
					GameScreen.scoreB++;
					spawnRelative(6, 22, facingLeft, 0, 0);
				} else {
					GameScreen.roundTimer += 150;
					GameScreen.scoreA++;
				}
			}
			if (GameScreen.roundTimer > 300) {
				GameScreen.roundTimer = 300;
			}
			GameScreen.liveEnemyCount--;
			force = false;
		} else {
			if (kind == 3 && readAttr((short) 16397) != 0) {
				spawnRelative(6, 22, facingLeft, 0, 0);
			}
			setFlag(-2147483616);
			force = readAttr(attrKey) != 0;
		}
		kill(force);
		writeAttr((short) 16385, flags & 0x300000ff);
	}

	/**
	 * Runs kind 3 with the mode layout of updateGrunt plus rage (26), grab (15) and thrown (27)
	 * handling; attack states shake the screen on their impact frames and clear busy.
	 */
	final void updateBrute() {
		timer += frameSpeed();
		nextState = state;
		PlayerSprite player = GameScreen.player;
		boolean facingLeft = hasFlag(-2147483647);
		int previousMode = mode;
		if (health > 0) {
			claimTarget();
			if (canSeePlayer()) {
				claimSide();
			}
		}
		boolean touching = touches(player);
		short damage = 0;
		if (hasFlag(1073742080)) {
			clearFlag(1073742080);
			if (mode != 30 || state != 26) {
				damage = readAttr((short) 8201);
				if (hasFlag(1073743872)) {
					bounceX();
				} else {
					setFacing(player.posX - posX);
				}
				mode = 7;
				clearFlag(1207959552);
			}
		}
		switch (mode) {
			case 1:
				if (!canSeePlayer() && !touching) {
					nextState = 11;
					break;
				}
				mode = 3;
				break;
			case 3:
				if (timer == 3) {
					spawnRelative(14, 8, false, 0, 0).posY = posY + (readAttr((short) 8221) - 20 << 8);
				}
				if (timer >= 6) {
					if (GameScreen.currentLevel >= 4) {
						busy = true;
					}
					mode = 6;
					nextState = 12;
				}
				setFacing(player.posX - posX);
				break;
			case 4: {
				if (!canSeePlayer()) {
					if (GameScreen.versusMode) {
						mode = 30;
						nextState = 16;
						break;
					}
					mode = 25;
					break;
				}
				int gap = gapTo(player);
				// It charges while the gap is at least 60 pixels (37 after flag 1074266112), or
				// more than 80 pixels when the player is in mode 25; a wall ahead stops it, and
				// from frame 4 of the run its velocity is zeroed.
				if (gap >= (hasFlag(1074266112) ? 37 : 60) && player.mode != 25
						|| Math.abs(player.posX - posX >> 8) > 80 && player.mode == 25) {
					GameScreen.snapFocusActor();
					if (wallAhead) {
						nextState = 11;
						break;
					}
					if (frameIndex > 3) {
						velX = 0;
						break;
					}
					if (hasFlag(1207959552)) {
						nextState = 16;
						if (state == 16) {
							nextState = 17;
						}
					}
					break;
				}
				// Within range it attacks when the current animation ends, setting flag 1074266112
				// for a gap between 37 and 60 so later charges start from 37.
				if (hasFlag(1207959552)) {
					mode = 6;
					nextState = 12;
					if (gap > 37 && gap <= 60) {
						setFlag(1074266112);
					}
					break;
				}
				nextState = 11;
				break;
			}
			case 6:
				if (PlayerSprite.grabbed != this && player.mode == 26) {
					mode = 4;
					busy = false;
					break;
				}
				// Frame 7 of state 12 and frame 11 of state 23 are the impact frames.
				if (state == 12 && frameIndex == 7 || state == 23 && frameIndex == 11) {
					GameScreen.shakeActive = true;
					GameScreen.shakeTimer = 4;
					busy = false;
				}
				// At the end of state 21 it moves to 23, or the first time the player is
				// transformed to grab mode 15 in state 30.
				if (hasFlag(1207959552)) {
					if (state == 21) {
						nextState = 23;
						if (PlayerSprite.transformed && !hasFlag(1077936128)) {
							mode = 15;
							nextState = 30;
							setFlag(1077936128);
							break;
						}
					} else if (state == 23) {
						nextState = 12;
					} else {
						clearFlag(1207959552);
					}
					if ((!canSeePlayer() || gapTo(player) >= 37) && state != 21) {
						mode = 4;
						nextState = 11;
					}
				} else if (hitsPlayer()) {
					player.takeDamage(this, 15);
				}
				if (mode != 6) {
					busy = false;
				}
				break;
			case 7: {
				// Rage: lost health is the maximum (local slot 8 in versus, record word 11
				// otherwise) minus health, and a rage starts when 20 < lost < 40 with a roll under
				// 5 and fewer than two rages, or as the first rage once lost exceeds 40. Max 100
				// and health 55 give lost 45, so a first rage starts. The count is kept in local
				// slot 6.
				int roll = GameScreen.randomRange(0, 10);
				int lost = readAttr(GameScreen.versusMode ? (short) 8200 : (short) 16395) - health;
				int rages = readAttr((short) 8198);
				if (!hasFlag(1207959552) && !hasFlag(1073743872)) {
					if (damage != 0 && !hasFlag(1073743872)) {
						nextState = 13;
					}
					break;
				}
				nextState = 11;
				mode = 4;
				if (health <= 0) {
					nextState = hasFlag(1073743872) ? 19 : 15;
					mode = 10;
					break;
				}
				if (hasFlag(1073758208)) {
					clearFlag(1073758208);
					mode = 22;
					nextState = 18;
					break;
				}
				if (lost > 20 && lost < 40 && roll < 5 && rages < 2 || rages == 0 && lost > 40) {
					rages++;
					writeAttr((short) 8198, rages);
					nextState = 21;
					mode = 26;
					busy = true;
				}
				break;
			}
			case 12:
				setFlag(1073750016);
				// Thrown states 3 to 5 and 7 to 9 step to the next state on finishing unless flag
				// 1073745920 interrupts into a rage; other states reach defeat in the shared check
				// below when their animation ends.
				if ((state >= 3 && state < 6 || state >= 7 && state < 10) && hasFlag(1207959552)) {
					if (hasFlag(1073745920)) {
						clearFlag(1073745920);
						setFacing(player.posX - posX);
						nextState = 21;
						mode = 26;
						busy = true;
						break;
					}
					nextState = state + 1;
					clearFlag(1207959552);
				}
				// falls through
			case 10:
				if (hasFlag(1207959552)) {
					defeat((short) 16396);
					return;
				}
				break;
			case 15:
				// Grab mode keeps the cursor above the player and makes this the player's target.
				// In state 30 a player in state 120 takes 3 or 4 damage once its timer passes 6
				// and the grab ends in state 12 after 10 with this timer past 20; adjacent at
				// equal y it grabs the player (state 39); turned away from a player facing it for
				// over 44 units it gives up.
				PlayerSprite.cursor.posY = player.posY - 32768;
				PlayerSprite.cursor.posX = player.posX;
				PlayerSprite.cursor.clearFlag(1073742080);
				PlayerSprite.cursor.clearFlag(1073742336);
				if (PlayerSprite.cursor.state != 5) {
					PlayerSprite.cursor.setState(5);
				}
				PlayerSprite.target = this;
				if (player.health > 0 && state == 30) {
					if (player.state == 120) {
						PlayerSprite.cursor.setFlag(1073742080);
						PlayerSprite.cursor.setFlag(1073742336);
						if (player.timer > 6) {
							player.takeDamage(this, GameScreen.randomRange(3, 4));
						}
						if (player.timer > 10 && timer > 20) {
							nextState = 12;
							timer = 0;
						}
					} else if (gapTo(player) <= 1 && PlayerSprite.previousMode != 39) {
						if (posY == player.posY) {
							player.enterState(39);
							PlayerSprite.grabbed = this;
						}
					} else if (!isFacing(player) && player.isFacing(this) && timer > 44) {
						bounceX();
						mode = 4;
						nextState = 11;
					}
				} else if (hasFlag(1207959552)) {
					mode = 4;
					nextState = 11;
				} else if (state == 12) {
					if (isFacing(player) && player.isFacing(this) && gapTo(player) < 40) {
						PlayerSprite.cursor.setFlag(1073742080);
						PlayerSprite.cursor.setFlag(1073742336);
					}
					if (hitsPlayer()) {
						player.takeDamage(this, 15);
					}
				}
				if (mode != 15) {
					busy = false;
				}
				break;
			case 22:
				if (timer > 120) {
					mode = 1;
				}
				break;
			case 25:
				if (timer > 10) {
					mode = 1;
				}
				break;
			case 26:
				mode = 6;
				// Rage mode lasts one tick: it spawns a kind-11 effect one range step lower and
				// continues as an attack.
				spawnRelative(11, 1, hasFlag(-2147483647), 0, 0).range = range - 1;
				break;
			case 27:
				if (hasFlag(1207959552)) {
					if (state != 27 && state != 29) {
						if (state == 18 && timer > 100 && player.mode != 32) {
							nextState = 11;
							mode = 4;
						}
					} else {
						// Landing from a throw (states 27 or 29) costs 20 health, never below 1,
						// and state 27 also slides 60 pixels back; under 20 health it lies in
						// state 18, otherwise it rages.
						health -= 20;
						if (health < 1) {
							health = 1;
						}
						if (state == 27) {
							posX += (hasFlag(-2147483647) ? 60 : -60) << 8;
						}
						timer = 0;
						clearFlag(1140850688);
						if (health < 20) {
							nextState = 18;
							break;
						}
						setFacing(player.posX - posX);
						nextState = 21;
						mode = 26;
						busy = true;
					}
				}
				break;
			case 30: {
				Actor barrier = findNearest(53, 0, -1, 0, 0);
				if (barrier != null && GameScreen.rectsOverlap(copyBox(1, boxA), barrier.copyBox(1, boxB))) {
					defeat((short) 16396);
					return;
				}
				if (state != 26 && (canSeePlayer() || touching) && posY == GameScreen.player.posY) {
					mode = 3;
					break;
				}
				GameScreen.snapFocusActor();
				if (state != 16 && state != 17) {
					if (state == 26) {
						if (hitsPlayer()) {
							player.takeDamage(this, 15);
						}
						if (floorCenter) {
							nextState = 16;
						}
					}
					break;
				}
				if (hasFlag(1207959552)) {
					nextState = state == 16 ? 17 : 16;
				}
				Actor blocker = findBlocker(velX >> 8);
				if (!wallAhead && blocker == null) {
					if (!floorCenter) {
						posX = edgeX - (readAttr((short) 8215) << 8);
						nextState = 26;
					}
					break;
				}
				bounceX();
				setState(16);
				break;
			}
			default:
				break;
		}
		if (previousMode != mode) {
			if (previousMode == 15) {
				hideCursor();
			}
			timer = 0;
		}
		if (nextState != state) {
			setState(nextState);
		}
		if (velX != 0 && !hasFlag(1073750016) && mode != 30) {
			// forward is true when moving the way it faces; it stops at a missing front floor when
			// moving forward, a missing back floor when moving back, or fatal ground.
			boolean forward = velX < 0 == facingLeft;
			GameScreen.snapFocusActor();
			if (!wallAhead && !wallBehind) {
				if (!floorFront && forward || !floorBack && !forward || fatalGround) {
					velX = 0;
				} else {
					Actor blocker = findBlocker(velX > 0 ? 20 : -20);
					if (blocker != null) {
						// A blocker in another slot stops it; the actor in slot 0 is instead
						// probed for walls by making it the focus actor, and this actor is
						// restored as focus afterwards.
						if (blocker.index != 0) {
							accelX = 0;
							velX = 0;
							setState(11);
						} else {
							GameScreen.setFocusActor(blocker);
							GameScreen.snapFocusActor();
							if (wallAhead || wallBehind) {
								accelX = 0;
								velX = 0;
							}
							GameScreen.setFocusActor(this);
						}
					}
				}
			} else {
				velX = 0;
			}
			if (velX == 0 && mode != 7) {
				if (mode != 15) {
					setState(11);
				} else {
					if (mode == 15) {
						hideCursor();
					}
					setState(23);
					mode = 6;
				}
			}
		}
		// In state 27 without floor behind it moves 6 pixels forward each tick.
		if (state == 27) {
			GameScreen.snapFocusActor();
			if (!floorBack) {
				posX += (hasFlag(-2147483647) ? -6 : 6) << 8;
			}
		}
		clearFlag(1073750016);
		posX += scaleDelta(velX);
		velX += scaleDelta(accelX);
		posY += scaleDelta(velY);
		velY += scaleDelta(accelY);
	}

	/**
	 * Applies damage and reports whether the hit counted, leaving hitResult for callers; health
	 * drops first and is restored where a kind ignores the hit. Busy actors and dying mode 10 take
	 * nothing. Kinds 1 and 3 store the damage in local slot 9 and raise the trigger flag for their
	 * update; kind 29 stores it in local slot 1 and enters hit mode 3; kinds 28 and 41 react and
	 * then report 0.
	 */
	boolean takeDamage(Actor attacker, int damage) {
		if (busy) {
			return false;
		}
		if (mode == 10) {
			return false;
		}
		hitResult = 1;
		health -= damage;
		switch (kind) {
			case 1:
				GameScreen.playJingle();
				// In state 15 the hit is ignored; in state 10 the damage is taken without the
				// trigger flag.
				if (state == 15) {
					health += damage;
					hitResult = 0;
					return false;
				}
				writeAttr((short) 8201, damage);
				if (state == 10) {
					return true;
				}
				setFlag(1073742080);
				return true;
			case 2:
				// A kind-2 actor in states 34 or 35 ignores hits from the player; otherwise it
				// flinches in state 39 unless carried, and is defeated at zero health.
				if (state != 34 && state != 35 || attacker != GameScreen.player) {
					GameScreen.playJingle();
					if (health <= 0) {
						defeat((short) 16395);
					}
					if (state != 39 && mode != 27) {
						setState(39);
					}
					return true;
				}
				hitResult = -1;
				health += damage;
				return false;
			case 3:
				GameScreen.playJingle();
				if (mode == 15) {
					hideCursor();
				}
				if (state == 26) {
					health += damage;
					hitResult = 0;
					return false;
				}
				writeAttr((short) 8201, damage);
				setFlag(1073742080);
				return true;
			case 4:
				setFlag(1073742080);
				return true;
			case 6:
				if (state == 29) {
					setFlag(1073742080);
					return true;
				}
				break;
			case 17:
				// A plate with trigger 1 is pressed by any hit through flag 1073742336.
				if (readAttr((short) 8192) == 1) {
					setFlag(1073742336);
					return true;
				}
				break;
			case 28:
				// Kind 28 in state 23 drops to 22; in state 37 it is destroyed, its defeat saved,
				// and the nearest cart set to state 6.
				if (state == 23) {
					setState(22);
					break;
				}
				if (state == 37) {
					kill(false);
					setFlag(-2147483616);
					writeAttr((short) 16385, flags & 0x300000ff);
					Actor cart = findNearest(24, 0, 240, 0, 0);
					if (cart != null) {
						cart.setState(6);
					}
				}
				break;
			case 29:
				if (mode != 11 && mode != 8 && mode != 12 && mode != 13 && mode != 5 && mode != 14) {
					writeAttr((short) 8193, damage);
					enterBossMode(3);
					return true;
				}
				return false;
			case 41:
				// Kind 41 shatters: two new actors at its position, solid bit 64 cleared from its
				// tiles, defeat saved and a shake.
				Actor.spawnActor(14, 16, posX, posY, false);
				Actor.spawnActor(41, 0, posX, posY, false);
				copyBox(1, boxA);
				setTileBits(boxA, 64, false);
				kill(false);
				setFlag(-2147483616);
				writeAttr((short) 16385, flags & 0x300000ff);
				GameScreen.shakeActive = true;
				GameScreen.shakeTimer = 4;
				break;
			case 47:
				// Kind 47 ignores hits in state 10 and, except for variant 2, in state 0; in
				// attack state 4 the hit counts without reaction. At zero health variant 3 goes to
				// state 10, variant 2 to 10 when the player struck it or else to 9, others to 1;
				// otherwise it flinches in state 5.
				if (state == 0 && readAttr((short) 16395) != 2 || state == 10) {
					return false;
				}
				if (state == 4) {
					return true;
				}
				if (health <= 0) {
					if (readAttr((short) 16395) == 3) {
						setState(10);
						break;
					}
					if (readAttr((short) 16395) == 2) {
						if (attacker == GameScreen.player) {
							setState(10);
							setFlag(-2147483584);
							break;
						}
						setState(9);
						clearFlag(1140850688);
						break;
					}
					if (state != 1) {
						setState(1);
					}
					break;
				}
				setState(5);
				GameScreen.playJingle();
				return true;
			default:
				break;
		}
		// Reached only by kinds whose case breaks; the hit is reported as having no effect even
		// though health was reduced.
		hitResult = 0;
		return false;
	}

	// remembers the closest actor on each side of the player
	final void claimTarget() {
		// Compares body centres ((left + right) << 7 is the centre offset in fixed point) to pick
		// the side, then replaces the player's target on that side only when this actor is
		// strictly closer; a tie keeps the current one.
		PlayerSprite player = GameScreen.player;
		boolean leftSide = posX + (readAttr((short) 8222) + readAttr((short) 8220) << 7)
				< player.posX + (player.readAttr((short) 8222) + player.readAttr((short) 8220) << 7);
		Actor current = leftSide ? PlayerSprite.leftTarget : PlayerSprite.rightTarget;
		if (current != null && GameScreen.approxMagnitude(player.posX - current.posX, player.posY - current.posY)
				<= GameScreen.approxMagnitude(player.posX - posX, player.posY - posY)) {
			return;
		}
		if (leftSide) {
			PlayerSprite.leftTarget = this;
			return;
		}
		PlayerSprite.rightTarget = this;
	}

	/**
	 * Like claimTarget but for PlayerSprite's neighbour slots, comparing origins instead of body
	 * centres, and only while the origin lies inside GameScreen.viewRect.
	 */
	final void claimSide() {
		int x = posX >> 8;
		int y = posY >> 8;
		if (x >= GameScreen.viewRect[0] && x <= GameScreen.viewRect[2] && y >= GameScreen.viewRect[1] && y <= GameScreen.viewRect[3]) {
			PlayerSprite player = GameScreen.player;
			Actor current = posX < GameScreen.player.posX ? PlayerSprite.leftNeighbor : PlayerSprite.rightNeighbor;
			if (current != null && GameScreen.approxMagnitude(player.posX - current.posX, player.posY - current.posY)
					<= GameScreen.approxMagnitude(player.posX - posX, player.posY - posY)) {
				return;
			}
			if (posX < GameScreen.player.posX) {
				PlayerSprite.leftNeighbor = this;
				return;
			}
			PlayerSprite.rightNeighbor = this;
		}
	}

	/**
	 * Handles kind 6 items. State 29 falls once triggered and turns a touched holder in state 23
	 * into 24; state 23 times out after 1000 ticks in versus mode; states 40 and 41 alternate with
	 * the combo counter; the rest act on contact with the player.
	 */
	final void updateItem() {
		if (state == 29) {
			claimTarget();
			if (hasFlag(1073742080)) {
				velY += accelY;
				posY += velY;
				Actor holder = findNearest(6, 0, 240, 0, 0);
				if (holder != null && holder.state == 23 && touches(holder)) {
					holder.setState(24);
					kill(false);
				}
			}
			return;
		}
		if (state == 23) {
			if (GameScreen.versusMode && ++timer > 1000) {
				setState(PlayerSprite.transformed ? 25 : 24);
				return;
			}
		} else if (state == 41) {
			if (hasFlag(-2147483640)) {
				if (hasFlag(1207959552)) {
					clearFlag(-2147483640);
					return;
				}
			} else if (PlayerSprite.comboCount == 0 && !GameScreen.slowMode) {
				setState(40);
				setFlag(-2147483640);
				return;
			}
		} else if (touches(GameScreen.player)) {
			switch (state) {
				case 22:
					GameScreen.playSound(4);
					if (GameScreen.versusMode) {
						// The health item restores a third of the maximum in versus mode, capped,
						// and full health otherwise.
						GameScreen.player.health += PlayerSprite.maxHealth / 3;
						if (GameScreen.player.health > PlayerSprite.maxHealth) {
							GameScreen.player.health = PlayerSprite.maxHealth;
						}
					} else {
						GameScreen.player.health = PlayerSprite.maxHealth;
					}
					kill(false);
					GameScreen.player.spawnRelative(19, 0, false, 0, 0);
					GameScreen.healthBlinkActor.setFlag(1073758208);
					break;
				case 24:
				case 25:
					// States 24 and 25 are taken only by a living, grounded player whose
					// transformed flag matches (25 when transformed, 24 otherwise); the item then
					// waits in state 23 for the timeout above.
					if (GameScreen.player.health > 0 && GameScreen.player.velY == 0 && state == 25 == PlayerSprite.transformed) {
						GameScreen.player.spawnRelative(20, 0, true, 0, 0);
						GameScreen.player.spawnRelative(11, 0, GameScreen.player.hasFlag(-2147483647), 0, 0).selectSkin(PlayerSprite.transformed ? 1 : 0);
						timer = 0;
						GameScreen.player.enterState(14);
						setState(23);
						setFlag(-2147483584);
					}
					break;
				case 28:
					if (GameScreen.player.state != 41) {
						GameScreen.playSound(3);
						kill(false);
						GameScreen.roundOver = true;
					}
					break;
				case 40:
					if (touches(GameScreen.player)) {
						GameScreen.hitFlashTimer = 100;
						PlayerSprite.comboCount = 1;
						setState(41);
					}
					break;
				default:
					break;
			}
			GameScreen.repaintRequested = true;
		}
	}

	/**
	 * Runs kind 9 for a grouped actor whose record word 10 matches the player's transformed flag.
	 * Entering the area shows record word 12's message full screen; in state 29 it also stores the
	 * player's position, flags and kind in the player's record and calls
	 * GameScreen.saveCheckpoint, removing itself. The flags it sets last until the animation has
	 * finished three times.
	 */
	final void updateCheckpoint() {
		if (group < 0) {
			return;
		}
		short message = readAttr((short) 16396);
		PlayerSprite player = GameScreen.player;
		boolean needsTransformed = readAttr((short) 16394) == 1;
		if (PlayerSprite.transformed != needsTransformed) {
			clearFlag(1073742080);
			return;
		}
		if (hasFlag(1207959552)) {
			timer++;
			setState(state);
			if (timer >= 3) {
				clearFlag(-2147483520);
				clearFlag(1073742080);
				if (message >= 0) {
					GameScreen.messageFullScreen = false;
					GameScreen.currentMessage = null;
				}
			}
		}
		if (!hasFlag(1073742080) && isPlayerNear()) {
			setFlag(1073742080);
			if (message >= 0) {
				GameScreen.messageFullScreen = true;
				GameScreen.currentMessage = GameScreen.levelStrings[message];
			}
			if (state == 29) {
				player.writeAttr((short) 16388, posX >> 8);
				player.writeAttr((short) 16389, posY >> 8);
				player.writeAttr((short) 16385, player.flags & 0x300000ff);
				player.writeAttr((short) 16384, player.kind);
				kill(false);
				GameScreen.saveCheckpoint();
			}
			timer = 0;
			setState(state);
			setFlag(-2147483520);
		}
	}

	/**
	 * Runs kind 24. States 0, 5, 6 and 14 move freely under gravity; 8 and 10 wait for the player
	 * to climb on; 7, 11 and 13 swing once started.
	 */
	final void updateCart() {
		if (state != 0 && state != 5 && state != 6 && state != 14) {
			if (state != 8 && state != 10) {
				if (state != 7 && state != 11 && state != 13) {
					return;
				}
				if (hasFlag(1073745920)) {
					// Swinging: velY accumulates acceleration and, on reaching minus the amplitude
					// in local slot 2, both components reverse; otherwise the cart moves. Key 97
					// pressed while moving the way record word 12 selects, with velY past a third
					// of the amplitude, arms a release that fires at the next turn.
					boolean swinging = state == 11 || state == 13;
					boolean carrying = hasFlag(1073743872);
					velY += scaleDelta(accelY);
					if (carrying) {
						GameScreen.player.setFacing(velX < 0 ? -1 : 1);
					}
					boolean sameWay = (readAttr((short) 16396) == 1) == (velX > 0);
					if (swinging && sameWay && carrying && velY <= -(readAttr((short) 8194) / 3) && GameScreen.isKeyPressed(97)) {
						setFlag(1073742848);
					}
					if (velY <= -readAttr((short) 8194)) {
						velY = -velY;
						if (hasFlag(1073742848) && carrying && sameWay) {
							GameScreen.player.setFlag(1073872896);
							clearFlag(1073743872);
							clearFlag(1073742848);
						}
						velX = -velX;
					} else {
						posX += scaleDelta(velX);
						posY += scaleDelta(velY);
					}
					int seatY = (readAttr((short) 8221) << 8) + posY;
					// A living player within 80 pixels horizontally, between 10 pixels above and
					// 40 below the seat (the body top), is caught by a swinging empty cart.
					if (swinging && !carrying && GameScreen.player.health > 0 && GameScreen.player.posY < seatY + 10240
							&& GameScreen.player.posY > seatY - 2560 && GameScreen.player.posX < posX + 20480
							&& GameScreen.player.posX > posX - 20480) {
						GameScreen.player.enterState(35);
						GameScreen.player.clearFlag(1073872896);
						setFlag(1073743872);
						clearFlag(1073742848);
					}
					if (carrying) {
						GameScreen.player.posX = posX;
						GameScreen.player.posY = seatY + 1536;
					}
					Actor target = findNearest(-1, 2, 240, 0, 0);
					if (target != null) {
						copyBox(2, boxA);
						target.copyBox(1, boxB);
						if (GameScreen.rectsOverlap(boxA, boxB)) {
							if (target.kind != 0 && target.kind != 8) {
								target.setFacing(velX > 0 ? -1 : 1);
							}
							target.takeDamage(this, 99);
							return;
						}
					}
					return;
				}
				// A waiting swing starts after record word 13 ticks.
				if (++timer <= readAttr((short) 16397)) {
					return;
				}
				setFlag(1073745920);
			} else {
				// Boarding needs the player touching the cart with its origin less than 20 pixels
				// below the seat; it is seated 6 pixels below the seat, turned, put in state 35,
				// and flag 1073742336 blocks boarding again.
				int seatY = (readAttr((short) 8221) << 8) + posY;
				if (hasFlag(1073742336) || !touches(GameScreen.player) || GameScreen.player.posY >= seatY + 5120) {
					return;
				}
				GameScreen.player.posX = posX;
				GameScreen.player.posY = seatY + 1536;
				if (GameScreen.player.hasFlag(-2147483647) == hasFlag(-2147483647)) {
					GameScreen.player.bounceX();
				}
				GameScreen.player.enterState(35);
				setFlag(1073743872);
				GameScreen.player.clearFlag(1073872896);
				setFlag(1073742336);
			}
		} else {
			posX += scaleDelta(velX);
			velY += scaleDelta(accelY);
			posY += scaleDelta(velY);
			if (state == 6 && hasFlag(1073743872)) {
				GameScreen.player.posX = posX;
				GameScreen.player.posY = (readAttr((short) 8221) << 8) + posY + 1536;
				if (GameScreen.isKeyPressed(97)) {
					GameScreen.player.setFlag(1073872896);
					clearFlag(1073743872);
				}
			}
			// Anything with kindFlags mask 2 in the attack box takes 99 damage; hitting a kind-12
			// actor destroys the cart too and hurts a rider in state 6.
			Actor target = findNearest(-1, 2, 240, 0, 0);
			if (target != null) {
				copyBox(2, boxA);
				target.copyBox(1, boxB);
				if (GameScreen.rectsOverlap(boxA, boxB) && target.kind != 24) {
					target.setFacing(hasFlag(-2147483647) ? 1 : -1);
					target.takeDamage(this, 99);
					if (target.kind == 12) {
						kill(false);
						if (state == 6 && hasFlag(1073743872)) {
							GameScreen.player.takeDamage(this, 100);
						}
						Actor.spawnActor(14, 16, posX, posY, false);
						GameScreen.shakeTimer = 4;
						GameScreen.shakeActive = true;
						return;
					}
				}
			}
			GameScreen.snapFocusActor();
			// Landing in state 6 destroys the cart; otherwise the fall acceleration is kept in
			// local slot 0 and restored when the floor disappears, and a wall ahead destroys it.
			if (floorBelow) {
				if (state == 6) {
					if (hasFlag(1073743872)) {
						GameScreen.player.takeDamage(this, 100);
					}
					kill(false);
					Actor.spawnActor(14, 16, posX, posY, false);
					GameScreen.shakeTimer = 4;
					GameScreen.shakeActive = true;
					return;
				}
				if (accelY != 0) {
					writeAttr((short) 8192, accelY);
				}
				accelY = 0;
				velY = 0;
				if (wallAhead) {
					kill(false);
					Actor.spawnActor(14, 16, posX, posY, false);
					GameScreen.shakeTimer = 4;
					GameScreen.shakeActive = true;
					return;
				}
			} else if (accelY == 0) {
				accelY = readAttr((short) 8192);
			}
		}
	}

	/**
	 * Runs kind 40 while the player is in its area: after record word 10 ticks it starts cycles of
	 * record word 11 ticks; 20 ticks before a cycle ends a warning effect appears at the top of
	 * the view, and at the end a kind-41 projectile falls from the actor.
	 */
	final void updateRockfall() {
		if (isPlayerNear()) {
			if (!hasFlag(1073742080)) {
				if (++timer >= readAttr((short) 16394)) {
					setFlag(1073742080);
					timer = readAttr((short) 16395);
				}
			} else {
				if (++timer == readAttr((short) 16395) - 20) {
					Actor.spawnActor(14, 30, posX, GameScreen.viewY + 20 << 8, false).writeAttr((short) 8192, 20);
					return;
				}
				if (timer > readAttr((short) 16395)) {
					timer = 0;
					Actor.spawnActor(41, 2, posX, posY, false);
				}
			}
		}
	}

	/**
	 * While state 0 plays, GameScreen.worldReady alternates each tick except for timer values 17
	 * to 23, where it stays false; the end of the animation sets it true and removes the actor.
	 */
	final void updateBlink() {
		if (state == 0) {
			timer++;
			GameScreen.worldReady = (timer > 23 || timer < 17) && !GameScreen.worldReady;
			if (!hasFlag(1207959552)) {
				return;
			}
			GameScreen.worldReady = true;
		} else if (!hasFlag(1207959552)) {
			return;
		}
		kill(false);
	}

	/**
	 * Runs kind 25: idle, it waits for the untransformed player in mode 19 to touch it, then moves
	 * by velY through its animation; at the end it sets the ready flag -2147483584 used by
	 * updateLock, returns to record word 5's y and activates the linked group in state 24 or 25 by
	 * that group's word 10.
	 */
	final void updateLatch() {
		if (state != 15 && state != 17 && state != 13) {
			if (!hasFlag(1073742080)) {
				if (GameScreen.player.posY > posY) {
					claimTarget();
				}
				if (touches(GameScreen.player) && !PlayerSprite.transformed && GameScreen.player.mode == 19) {
					setState(state == 14 ? 14 : 16);
					setFlag(1073742080);
				}
			} else {
				posY += scaleDelta(velY);
				if (hasFlag(1207959552)) {
					setFlag(-2147483584);
					setState(state == 14 ? 15 : 17);
					posY = readAttr((short) 16389) << 8;
					short linked = readAttr((short) 16394);
					if (linked >= 0) {
						Actor target = spawnGroup(linked);
						target.setState(target.readAttr((short) 16394) == 0 ? 24 : 25);
					}
				}
			}
		}
	}

	/**
	 * Tests bits in a group's stored record word 1 with the same 0x300000ff mask kill saves, so it
	 * works for groups with no active actor.
	 */
	static boolean groupHasFlag(int groupId, int mask) {
		if ((GameScreen.memory[1 + GameScreen.memBase[groupId]] & (mask & 0x300000ff)) == (mask & 0x300000ff)) {
			return true;
		}
		return false;
	}

	/**
	 * Opens when both inputs are satisfied: an input counts if its record is marked defeated or
	 * its actor holds the ready flag, and a negative second input always counts. Checking the
	 * ready flag activates the input's group through spawnGroup. The target and an optional extra
	 * group get the trigger flag, this actor is removed, and inputs not yet defeated lose their
	 * ready flag.
	 */
	final void updateLock() {
		short first = readAttr((short) 16394);
		short second = readAttr((short) 16395);
		short target = readAttr((short) 16396);
		short extra = readAttr((short) 16397);
		boolean firstDone = groupHasFlag(first, -2147483616);
		boolean secondDone = second < 0 || groupHasFlag(second, -2147483616);
		boolean firstReady = firstDone || spawnGroup(first).hasFlag(-2147483584);
		boolean secondReady = secondDone || spawnGroup(second).hasFlag(-2147483584);
		if (firstReady && secondReady) {
			spawnGroup(target).setFlag(1342177280);
			if (extra >= 0) {
				spawnGroup(extra).setFlag(1342177280);
			}
			kill(false);
			if (!firstDone) {
				spawnGroup(first).clearFlag(-2147483584);
			}
			if (!secondDone) {
				spawnGroup(second).clearFlag(-2147483584);
			}
		}
	}

	/**
	 * Runs kind 12 through the cycle 0, 3, 1, 2: states 0 and 1 wait 90 / speed timer units (30 or
	 * 15 ticks at normal speed, since timer grows by 3), states 3 and 2 run their animations.
	 * Record word 10 enables the waits and word 11 doubles the speed; the trigger flag forces
	 * state 3. It hurts the player and kills overlapped kindFlags mask-1 actors in every state.
	 */
	final void updateCrusher() {
		if (hasFlag(1342177280)) {
			clearFlag(1342177280);
			setState(3);
			return;
		}
		timer += frameSpeed();
		boolean enabled = readAttr((short) 16394) != 0;
		int speed = readAttr((short) 16395) != 0 ? 2 : 1;
		switch (state) {
			case 0:
				if (enabled && timer > 90 / speed) {
					setState(3);
				}
				break;
			case 1:
				if (enabled && timer > 90 / speed) {
					setState(2);
				}
				break;
			case 2:
				if (hasFlag(1207959552)) {
					setState(0);
					timer = 0;
				}
				break;
			case 3:
				if (hasFlag(1207959552)) {
					setState(1);
					timer = 0;
				}
				break;
			default:
				break;
		}
		if (hitsPlayer()) {
			GameScreen.player.takeDamage(this, 19);
		}
		Actor target = findNearest(-1, 1, -1, 0, 0);
		if (target != null) {
			copyBox(2, boxA);
			target.copyBox(1, boxB);
			if (GameScreen.rectsOverlap(boxA, boxB)) {
				target.takeDamage(this, 99);
			}
		}
	}

	/**
	 * Kind 28 claims targeting only in states 23 and 37; when state 22 finishes, the nearest cart
	 * starts swinging with its current velY as amplitude and this actor is removed.
	 */
	final void updateGate() {
		if (state != 23 && state != 37) {
			if (state == 22 && hasFlag(1207959552)) {
				Actor cart = findNearest(24, 0, 0, 0, 0);
				cart.setState(cart.state != 8 ? 11 : 7);
				cart.writeAttr((short) 8194, cart.velY);
				cart.clearFlag(1073742336);
				cart.setFlag(1073742848);
				kill(false);
			}
			return;
		}
		claimTarget();
	}

	/**
	 * Pressed by a hit through its flag, by the player touching it in the right modes (mode 11 for
	 * trigger 0; 19, 3 or 9 for trigger 1), or for trigger 2 by the nearest kindFlags mask-8 actor
	 * touching it. Pressing advances the state by one and releasing steps it back, so the plate
	 * alternates between two states; each pressed tick sets the linked group's mode to 1.
	 */
	final void updatePressurePlate() {
		boolean pressed = false;
		short trigger = readAttr((short) 8192);
		if (hasFlag(1073742336)) {
			clearFlag(1073742336);
			pressed = true;
		} else if (trigger == 0 && GameScreen.player.mode == 11
				|| trigger == 1 && (GameScreen.player.mode == 19 || GameScreen.player.mode == 3 || GameScreen.player.mode == 9)) {
			pressed = touches(GameScreen.player);
		} else {
			Actor weight;
			if (trigger == 2 && (weight = findNearest(-1, 8, -1, 0, 0)) != null) {
				pressed = touches(weight);
			}
		}
		if (pressed) {
			short linked = readAttr((short) 16394);
			if (linked >= 0) {
				spawnGroup(linked).mode = 1;
			}
			if (!hasFlag(1073742080)) {
				setFlag(-2147483584);
				setFlag(1073742080);
				setState(state + 1);
				setFlag(-2147483520);
			}
		} else {
			if (hasFlag(1073742080)) {
				clearFlag(-2147483584);
				clearFlag(1073742080);
				clearFlag(-2147483520);
				setState(state - 1);
			}
			if (trigger == 1) {
				claimTarget();
			}
		}
	}

	// returns the actor of a group, creating it if it is not active yet
	final Actor spawnGroup(int groupId) {
		// The new actor's area becomes the union of its own bounds and this group's, written into
		// its record words 6 to 9 and turned into GameScreen.objectAreaMask.
		if (GameScreen.slotIndex[groupId] < 0) {
			Actor spawned = GameScreen.actorFor(groupId);
			GameScreen.getObjectBounds(groupId, boxA);
			GameScreen.getObjectBounds(group, boxB);
			GameScreen.unionRect(boxA, boxB);
			spawned.writeBounds(boxA);
			GameScreen.objectAreaMask[spawned.group] = GameScreen.tileMaskOf(boxA);
		}
		return GameScreen.actors[GameScreen.slotIndex[groupId]];
	}

	final void writeBounds(short[] box) {
		writeAttr((short) 16390, box[0]);
		writeAttr((short) 16391, box[1]);
		writeAttr((short) 16392, box[2]);
		writeAttr((short) 16393, box[3]);
	}

	/**
	 * Forces an AI mode from outside and picks a matching state; kind 4 is left unchanged. Mode 21
	 * becomes dying mode 10 in state 10, and mode 12 keeps at least 1 health and takes its state
	 * from local slot 4.
	 */
	final void switchMode(int newMode) {
		if (kind == 4) {
			return;
		}
		timer = 0;
		if (kind == 3 && mode == 15) {
			hideCursor();
		}
		mode = newMode;
		switch (newMode) {
			case 12:
				if (health < 1) {
					health = 1;
				}
				nextState = readAttr((short) 8196);
				break;
			case 13:
				if (kind == 1) {
					nextState = 0;
					break;
				}
				nextState = 11;
				break;
			case 20:
				nextState = kind == 1 ? 0 : 20;
				setFacing(posX - GameScreen.player.posX);
				break;
			case 21:
				nextState = 10;
				mode = 10;
				break;
			case 24:
				nextState = 0;
				break;
			default:
				break;
		}
		if (nextState != state) {
			setState(nextState);
		}
	}

	/**
	 * Runs kind 16 between bottom (local slot 1) and top, bottom minus its body height, so bottom
	 * 200 and height 40 give top 160. Mode 0 waits (heavy states 26 and 32 for record word 10
	 * times 3 units), 1 rises, 2 pauses at the top for word 10 times 3 (a negative word removes
	 * the platform), 3 falls back.
	 */
	final void updatePlatform() {
		if (hasFlag(1342177280)) {
			mode = 1;
		}
		short bottom = readAttr((short) 8193);
		int top = bottom - (readAttr((short) 8223) - readAttr((short) 8221));
		int edge = (posY >> 8) + readAttr((short) 8221);
		int step = scaleDelta(velY >> 8);
		boolean heavy = state == 26 || state == 32;
		switch (mode) {
			case 0:
				if (heavy) {
					if (timer > readAttr((short) 16394) * 3) {
						mode = 1;
						timer = 0;
						break;
					}
					timer += frameSpeed();
				}
				break;
			case 1:
				// A set trigger flag holds the platform for 24 units before it rises.
				if (hasFlag(1073742080)) {
					if (timer > 24) {
						timer = 0;
						clearFlag(1073742080);
						return;
					}
					timer += frameSpeed();
					return;
				}
				setFlag(-2147483520);
				// Rising always moves up and never past the top: at edge 170 with a step of 15 the
				// step becomes -10.
				if (edge > top) {
					if (step > 0) {
						step = -step;
					}
					if (step < top - edge) {
						step = top - edge;
					}
					break;
				}
				timer = 0;
				mode = 2;
				break;
			case 2: {
				short delay = readAttr((short) 16394);
				if (delay < 0) {
					kill(false);
					return;
				}
				if (timer > delay * 3) {
					mode = 3;
					timer = 0;
					break;
				}
				timer += frameSpeed();
				break;
			}
			case 3:
				// Falling moves 3 pixels a tick, 30 for heavy states, clamped to the bottom. The
				// player is tested against the tentative position, which is undone here because
				// the tile update below applies the step; a player below the bottom in mode 6 is
				// pushed 20 pixels and knocked over, otherwise it takes 6 damage.
				if (edge < bottom) {
					step = scaleDelta(heavy ? 30 : 3);
					if (step > bottom - edge) {
						step = bottom - edge;
					}
					posY += step << 8;
					if (touches(GameScreen.player) && GameScreen.player.posY >> 8 > readAttr((short) 8193)) {
						if (GameScreen.player.mode == 6) {
							GameScreen.player.posX += (GameScreen.player.hasFlag(-2147483647) ? 20 : -20) << 8;
							GameScreen.player.enterState(5);
							GameScreen.player.enterWithOffset(GameScreen.player.nextState, (short) 8214, (short) 8221);
						} else {
							GameScreen.player.takeDamage(this, 6);
						}
					}
					posY -= step << 8;
					break;
				}
				clearFlag(-2147483520);
				mode = 0;
				// A heavy platform reaching the bottom spawns an effect at its base.
				if (heavy) {
					short height = readAttr((short) 8223);
					Actor.spawnActor(14, 1, posX, posY + (height << 8), false);
				}
				break;
			default:
				break;
		}
		// keep the solid tiles under the platform in step with its movement
		if (step != 0 && (mode == 1 || mode == 3)) {
			copyBox(1, boxA);
			boxA[1] = bottom;
			setTileBits(boxA, 64, false);
			posY += step << 8;
			copyBox(1, boxA);
			boxA[1] = bottom;
			setTileBits(boxA, 64, true);
		}
	}

	/**
	 * Runs kind 43 outside states 41 to 43: it waits record word 10 ticks, then repeats: mode 2
	 * holds for word 11 times 3 units, mode 3 moves word 12 / 6 pixels a tick until it has covered
	 * word 12 pixels from its start (local slot 1) and shakes the screen, mode 0 pauses 12 units,
	 * mode 1 moves back by word 12 / 18 a tick to the start.
	 */
	final void updateRoller() {
		if (state != 41 && state != 42 && state != 43) {
			if (!hasFlag(1073742080)) {
				if (++timer >= readAttr((short) 16394)) {
					setFlag(1073742080);
					mode = 2;
				}
			} else {
				boolean leftward = state == 34 || state == 38;
				switch (mode) {
					case 0:
						timer += frameSpeed();
						if (timer >= 12) {
							mode = 1;
							timer = 0;
						}
						break;
					case 1:
						if (leftward ? posX <= readAttr((short) 8193) << 8 : posX >= readAttr((short) 8193) << 8) {
							mode = 2;
							setState(leftward ? 38 : 39);
							break;
						}
						posX = posX - scaleDelta(readAttr((short) 16396) / 18 << 8);
						break;
					case 2:
						if (hasFlag(1207959552)) {
							setState(leftward ? 38 : 39);
						}
						timer += frameSpeed();
						if (timer >= readAttr((short) 16395) * 3) {
							mode = 3;
							setState(leftward ? 34 : 35);
							timer = 0;
						}
						break;
					case 3:
						if (leftward ? posX >= readAttr((short) 8193) + readAttr((short) 16396) << 8
								: posX <= readAttr((short) 8193) + readAttr((short) 16396) << 8) {
							GameScreen.shakeTimer = 4;
							GameScreen.shakeActive = true;
							mode = 0;
							timer = 0;
							break;
						}
						posX = posX + scaleDelta(readAttr((short) 16396) / 6 << 8);
						break;
					default:
						break;
				}
				// Contact hurts the player by 19, or by 101 during the push and the pause after
				// it, and in those modes or when the player dies pushes the player out of the way.
				if (hitsPlayer()) {
					if (mode != 0 && mode != 3) {
						GameScreen.player.takeDamage(this, 19);
					} else {
						GameScreen.player.takeDamage(this, 101);
					}
					if (GameScreen.player.health <= 0 || mode == 0 || mode == 3) {
						GameScreen.player.posX = leftward != GameScreen.player.hasFlag(-2147483647) ? GameScreen.player.alignBack(this)
								: GameScreen.player.alignFront(this);
					}
				}
			}
		}
	}

	/**
	 * Every record word 10 ticks spawns a kind-24 actor in state 14 at its position with its
	 * facing.
	 */
	final void updateEmitter() {
		short interval = readAttr((short) 16394);
		if (++timer >= interval) {
			timer = 0;
			Actor.spawnActor(24, 14, posX, posY, hasFlag(-2147483647));
		}
	}

	/**
	 * Runs kind 14 effects: most states end with their animation; 21 and 30 stay pinned 295 and 20
	 * pixels below the top of the view, 30 lasting local slot 0 ticks; 31 emits at the player
	 * every three ticks while the player is in mode 2 in its area; 34 drifts; 46 and 47 are the
	 * versus walkers.
	 */
	final void updateEffect() {
		switch (state) {
			case 0:
			case 1:
			case 7:
			case 15:
			case 16:
			case 17:
				if (hasFlag(1207959552)) {
					kill(false);
					return;
				}
				break;
			case 8:
			case 9:
			case 12:
				if (hasFlag(1207959552)) {
					kill(false);
					return;
				}
				break;
			case 21:
				posY = GameScreen.viewY + 295 << 8;
				if (hitsPlayer()) {
					GameScreen.player.takeDamage(this, 1000);
					return;
				}
				break;
			case 30:
				posY = GameScreen.viewY + 20 << 8;
				if (++timer >= readAttr((short) 8192)) {
					kill(false);
					return;
				}
				break;
			case 31:
				if (GameScreen.player.mode == 2 && isPlayerNear()) {
					PlayerSprite.pending = this;
					if (++timer >= 3) {
						timer = 0;
						GameScreen.player.spawnRelative(14, 7, GameScreen.player.hasFlag(-2147483647), 0, 0);
						return;
					}
				}
				break;
			case 34:
				posX += scaleDelta(velX);
				return;
			case 46:
			case 47: {
				// Walkers leave through contact (46 hurts the player by 20, 47 counts as a pickup)
				// or a kind-53 barrier, each time lowering GameScreen.liveEnemyCount; they move
				// along a floor, fall without one and turn at walls.
				if (state == 46 && hitsPlayer()) {
					GameScreen.player.takeDamage(this, 20);
					kill(false);
					GameScreen.liveEnemyCount--;
				}
				if (state == 47 && touches(GameScreen.player)) {
					PlayerSprite.sandCount++;
					kill(false);
					GameScreen.liveEnemyCount--;
				}
				GameScreen.setFocusActor(this);
				GameScreen.snapFocusActor();
				if (floorBelow) {
					posX += scaleDelta(velX);
				} else {
					posY += scaleDelta(velY);
				}
				if (wallAhead) {
					bounceX();
				}
				Actor barrier = findNearest(53, 0, -1, 0, 0);
				if (barrier != null && GameScreen.rectsOverlap(copyBox(1, boxA), barrier.copyBox(1, boxB))) {
					kill(false);
					GameScreen.liveEnemyCount--;
					return;
				}
				break;
			}
			default:
				break;
		}
	}

	final void selectSkin(int skinIndex) {
		SpriteRenderer spriteSheet = GameScreen.sheets[sheetIndex];
		spriteSheet.decoder.selectPalette(skinIndex);
	}

	/**
	 * True when the player is on the facing side, within 99 pixels vertically of a point 38 pixels
	 * above the origin, at most 250 pixels away, and a line of sight reaches the bottom or top of
	 * the player's body. Kinds 2 and 3 cannot see a player in state 17.
	 */
	final boolean canSeePlayer() {
		PlayerSprite player = GameScreen.player;
		int x = posX >> 8;
		int y = posY >> 8;
		int px = player.posX >> 8;
		int py = player.posY >> 8;
		y -= 38;
		if (x > px != hasFlag(-2147483647)) {
			return false;
		}
		if (player.state == 17) {
			if (kind == 3) {
				return false;
			}
			if (kind == 2) {
				return false;
			}
		}
		if (Math.abs(py - y) >= 99) {
			return false;
		}
		if (GameScreen.approxMagnitude(x - px, y - py) > 250) {
			return false;
		}
		if (!GameScreen.lineOfSightClear(x, y, px, py + player.readAttr((short) 8223))
				&& !GameScreen.lineOfSightClear(x, y, px, py + player.readAttr((short) 8221))) {
			return false;
		}
		return true;
	}

	/**
	 * Tests this actor's attack rectangle against the player's body.
	 */
	final boolean hitsPlayer() {
		copyBox(2, boxA);
		GameScreen.player.copyBox(1, boxB);
		return GameScreen.rectsOverlap(boxA, boxB);
	}

	/**
	 * Horizontal gap in pixels between the bodies: the right-hand actor's left edge minus the
	 * left-hand actor's right edge. With this at x 100 (right edge 12) and other at 130 (left edge
	 * -10) it is 120 - 112 = 8; overlapping bodies give a negative value.
	 */
	final int gapTo(Actor other) {
		int farEdge;
		int nearX;
		Actor left;
		if (posX < other.posX) {
			farEdge = (other.posX >> 8) + other.readAttr((short) 8220);
			nearX = posX >> 8;
			left = this;
		} else {
			farEdge = (posX >> 8) + readAttr((short) 8220);
			nearX = other.posX >> 8;
			left = other;
		}
		return farEdge - (nearX + left.readAttr((short) 8222));
	}

	/**
	 * Becomes the GameScreen focus actor and moves 64 pixels down with collision, coming to rest
	 * on the first solid cell in that range.
	 */
	final void dropToFloor() {
		GameScreen.setFocusActor(this);
		moveStep(0, 16384);
	}

	/**
	 * Spawns a kind-42 drifter at a random height within the 295-pixel view, just beyond one side,
	 * moving 10 to 15 pixels a tick inward.
	 */
	public static void spawnDrifter() {
		boolean fromRight = GameScreen.randomRange(0, 1) == 0;
		Actor drifter = GameScreen.player.spawnRelative(42, GameScreen.randomRange(0, 1), fromRight, 0, 0);
		drifter.posY = GameScreen.viewY + GameScreen.randomRange(0, 295) << 8;
		drifter.velX = GameScreen.randomRange(10, 15) << 8;
		if (fromRight) {
			drifter.velX = -drifter.velX;
			drifter.posX = GameScreen.viewX + 240 << 8;
		} else {
			drifter.posX = GameScreen.viewX - drifter.readAttr((short) 16392) << 8;
		}
	}

	/**
	 * Timer increment per tick: 3 normally, 1 in slow mode (except kinds 0 and 8) or when
	 * GameScreen.isOpen, always 3 for kind 11. Timers that add it count three per tick at normal
	 * speed.
	 */
	public final int frameSpeed() {
		if (kind == 11) {
			return 3;
		}
		if (GameScreen.isOpen) {
			return 1;
		}
		if (GameScreen.slowMode && kind != 0 && kind != 8) {
			return 1;
		}
		return 3;
	}

	/**
	 * Scales a delta to one third in slow mode; integer division truncates toward zero, so deltas
	 * between -2 and 2 become 0.
	 */
	public static int scaleDelta(int delta) {
		if (GameScreen.slowMode) {
			return delta / 3;
		}
		return delta;
	}

	/**
	 * Picks the front or back edge of each actor by whether it faces the other, and returns
	 * alignedX for that pair.
	 */
	final int contactX(Actor other) {
		return alignedX(isFacing(other) ? (short) 8214 : (short) 8215, other, other.isFacing(this) ? (short) 8214 : (short) 8215);
	}

	/**
	 * Returns the x at which this actor's edge ownKey meets other's edge otherKey: other.posX plus
	 * the difference of the two offsets. With other at 100, its edge at 12 and this edge at -10,
	 * the result is 122.
	 */
	final int alignedX(short ownKey, Actor other, short otherKey) {
		return other.posX + (other.readAttr(otherKey) - readAttr(ownKey) << 8);
	}

	/**
	 * Places this front edge (slot 22) against the other's back edge when both face the same way,
	 * or against its front edge when they face opposite ways.
	 */
	final int alignFront(Actor other) {
		return alignedX((short) 8214, other, facingSign() == other.facingSign() ? (short) 8215 : (short) 8214);
	}

	final int alignBack(Actor other) {
		return alignedX((short) 8215, other, facingSign() != other.facingSign() ? (short) 8215 : (short) 8214);
	}

	/**
	 * Switches state while keeping the point named by the offset keys fixed: the old frame's
	 * offsets are added, setState loads the new rectangles, and the new offsets are subtracted. A
	 * front edge of 12 before and 20 after moves posX 8 pixels back, so the edge stays at the same
	 * world x. -1 skips an axis.
	 */
	final void enterWithOffset(int newState, short offX, short offY) {
		if (offX != -1) {
			posX += readAttr(offX) << 8;
		}
		if (offY != -1) {
			posY += readAttr(offY) << 8;
		}
		nextState = newState;
		setState(newState);
		if (offX != -1) {
			posX -= readAttr(offX) << 8;
		}
		if (offY != -1) {
			posY -= readAttr(offY) << 8;
		}
	}

	/**
	 * Runs kind 29 as a mode machine driven by enterBossMode: approach (0, 1), hit (3), charge
	 * (4), dying (5, 14, 15), and grab and counter sequences (8 to 13) tied to the player's states
	 * and key presses. Record word 10 selects a variant with a different end at low health.
	 */
	final void updateBoss() {
		short variant = readAttr((short) 16394);
		timer++;
		claimTarget();
		if (canSeePlayer() && mode != 15) {
			claimSide();
		}
		if (mode != 15) {
			if (posX < GameScreen.player.posX) {
				PlayerSprite.leftNeighbor = this;
			} else {
				PlayerSprite.rightNeighbor = this;
			}
		}
		switch (mode) {
			case 0:
				if (hasFlag(1073742336)) {
					enterBossMode(4);
					clearFlag(1073742848);
					break;
				}
				enterBossMode(1);
				break;
			case 1:
				if (Math.abs(GameScreen.player.posX - posX) < 15360) {
					enterBossMode(0);
					setFlag(1073742336);
				}
				break;
			case 3:
				if (hasFlag(1207959552)) {
					// Variant 0 ends below 100 health, variant 1 only at 0.
					if (health < 100 && variant == 0) {
						enterBossMode(5);
						return;
					}
					if (health <= 0 && variant == 1) {
						enterBossMode(12);
						GameScreen.player.enterState(0);
						return;
					}
					if (GameScreen.player.state == 119) {
						writeAttr((short) 8192, 0);
						enterBossMode(12);
						break;
					}
					clearFlag(1073743872);
					enterBossMode(0);
				}
				break;
			case 4:
				if (hitsPlayer()) {
					GameScreen.player.takeDamage(this, GameScreen.randomRange(1, 3));
					if (hitResult > 0) {
						setFlag(1073742848);
					} else if (GameScreen.player.mode == 12) {
						setFlag(1073745920);
					}
				}
				if (hasFlag(1207959552)) {
					if (hasFlag(1073745920)) {
						enterBossMode(8);
						break;
					}
					if (state == 98) {
						if (hasFlag(1073742848)) {
							setState(99);
						} else {
							enterBossMode(0);
							clearFlag(1073742336);
						}
					} else {
						enterBossMode(0);
					}
					clearFlag(1073742848);
				}
				break;
			case 5:
				if (hasFlag(1207959552)) {
					kill(false);
					setFlag(-2147483616);
					writeAttr((short) 16385, flags & 0x300000ff);
					return;
				}
				break;
			case 8:
				if (state == 115) {
					setFlag(1073750016);
					if (hitsPlayer()) {
						GameScreen.player.takeDamage(this, GameScreen.randomRange(1, 3));
						if (hitResult > 0) {
							GameScreen.player.setState(60);
							GameScreen.player.enterState(40);
						} else if (GameScreen.player.mode == 12) {
							clearFlag(1073750016);
						}
					}
					if (hasFlag(1207959552)) {
						if (hasFlag(1073750016)) {
							enterBossMode(0);
							break;
						}
						enterBossMode(13);
						spawnCursor(0, 0, 3);
					}
					break;
				}
				if (timer > 5) {
					setState(115);
				}
				break;
			case 9:
				if (state == 3) {
					if (!GameScreen.player.hasFlag(1207959552) && timer <= 5) {
						break;
					}
					setState(133);
					timer = 0;
					break;
				}
				if (state == 133 && timer > 5) {
					enterBossMode(0);
				}
				break;
			case 10:
				if (hasFlag(1207959552)) {
					enterBossMode(11);
				}
				break;
			case 11: {
				if (hasFlag(1207959552)) {
					if (state == 107) {
						setState(108);
					} else if (state == 108) {
						setState(109);
					} else {
						enterBossMode(8);
					}
				}
				if (GameScreen.player.mode == 12 && !GameScreen.player.hasFlag(1207959552) || !hitsPlayer()) {
					break;
				}
				GameScreen.player.takeDamage(this, 10);
				if (hitResult > 0 && GameScreen.player.health > 0) {
					GameScreen.player.setState(60);
					GameScreen.player.enterState(40);
				}
				break;
			}
			case 12:
				if (hasFlag(1207959552)) {
					if (health <= 0) {
						enterBossMode(14);
						break;
					}
					enterBossMode(10);
				}
				break;
			case 13:
				if (state == 115) {
					// Key code 1 pressed while state 115 plays starts the player's counter; after
					// 10 ticks without it the boss strikes in state 87, damaging the player by 5
					// on tick 4.
					if (GameScreen.isKeyPressed(1)) {
						GameScreen.player.setState(116);
						GameScreen.player.setFlag(1140850688);
						PlayerSprite.hitCounter = 0;
						PlayerSprite.grabbed = this;
						GameScreen.player.enterState(40);
						enterBossMode(9);
						clearFlag(1073745920);
						hideCursor();
					}
					if (timer > 10) {
						setState(87);
						timer = 0;
						hideCursor();
					}
					break;
				}
				if (state == 87) {
					if (timer == 4) {
						GameScreen.player.enterState(40);
						PlayerSprite.cooldown = 0;
						GameScreen.player.takeDamage(this, 5);
						GameScreen.repaintRequested = true;
					}
					if (hasFlag(1207959552)) {
						enterBossMode(10);
						clearFlag(1073745920);
					}
				}
				break;
			case 14:
				if (GameScreen.isKeyPressed(16384) && Math.abs(GameScreen.player.posX - posX) < 12800) {
					GameScreen.player.enterState(40);
					GameScreen.player.setState(136);
					hideCursor();
					enterBossMode(15);
				}
				if (timer > 30) {
					GameScreen.player.enterState(1);
					enterBossMode(10);
				}
				break;
			case 15:
				// The final sequence locks the camera on the boss and shows the world only while
				// the player's animation is past frame 0; frame 2 starts slow motion. The boss
				// breaks kind-41 actors in its path and dies 40 ticks after touching a kind-43
				// actor.
				PlayerSprite.cameraOverride = 50331648;
				GameScreen.setFocus(posX >> 8, posY >> 8);
				if (GameScreen.player.state == 136) {
					GameScreen.worldReady = GameScreen.player.frameIndex != 0;
					if (GameScreen.player.frameIndex == 2) {
						setState(135);
						GameScreen.player.spawnRelative(23, 1, GameScreen.player.hasFlag(-2147483647), 12800, 7680);
						GameScreen.setSlowMode(true);
					}
					if (GameScreen.player.hasFlag(1207959552)) {
						GameScreen.player.setState(1);
					}
				}
				if (state == 135) {
					Actor shard = findNearest(41, 0, 240, 0, 0);
					if (shard != null) {
						copyBox(2, boxA);
						shard.copyBox(1, boxB);
						if (GameScreen.rectsOverlap(boxA, boxB)) {
							shard.setFacing(velX > 0 ? -1 : 1);
							shard.takeDamage(this, 99);
						}
					}
					Actor ram = findNearest(43, 0, 240, 0, 0);
					if (ram != null) {
						copyBox(2, boxA);
						ram.copyBox(1, boxB);
						if (GameScreen.rectsOverlap(boxA, boxB)) {
							setState(122);
							setFlag(1140850688);
							timer = 0;
						}
					}
					break;
				}
				if (state == 122) {
					velY = 0;
					velX = 0;
					if (timer >= 40) {
						kill(false);
						setFlag(-2147483616);
						writeAttr((short) 16385, flags & 0x300000ff);
						return;
					}
				}
				break;
			default:
				break;
		}
		GameScreen.snapFocusActor();
		// Horizontal motion into a wall on the side it moves toward is cancelled.
		if (wallAhead && velX * facingSign() >= 0 || wallBehind && velX * facingSign() <= 0) {
			velX = 0;
		}
		posX += scaleDelta(velX);
		posY += scaleDelta(velY);
	}

	/**
	 * Enters boss mode newMode, starting its state and resetting timer; mode is assigned at the
	 * end, after any nested call. Mode 3 applies the damage in local slot 1 and counts the hit in
	 * slot 0; modes 1 and 8 turn toward the player, mode 1 only within 30 pixels vertically.
	 */
	final void enterBossMode(int newMode) {
		timer = 0;
		switch (newMode) {
			case 0:
				setState(3);
				break;
			case 1:
				if (Math.abs(GameScreen.player.posY - posY) > 7680) {
					enterBossMode(0);
					break;
				}
				if (GameScreen.player.posX < posX) {
					setFlag(-2147483647);
				} else {
					clearFlag(-2147483647);
				}
				setState(4);
				break;
			case 3: {
				health -= readAttr((short) 8193);
				setFlag(1073743872);
				int hits = readAttr((short) 8192);
				hits++;
				writeAttr((short) 8192, hits);
				setFacing(GameScreen.player.posX - posX);
				setState(35);
				break;
			}
			case 4:
				setFacing(GameScreen.player.posX - posX);
				setState(98);
				break;
			case 5:
				setState(3);
				GameScreen.player.enterState(1);
				break;
			case 8:
				if (GameScreen.player.posX < posX) {
					setFlag(-2147483647);
				} else {
					clearFlag(-2147483647);
				}
				setState(3);
				break;
			case 9:
				setState(3);
				break;
			case 10:
				setState(33);
				spawnRelative(11, 0, hasFlag(-2147483647), 0, 0).selectSkin(PlayerSprite.transformed ? 1 : 0);
				break;
			case 11:
				setState(107);
				break;
			case 12:
				setState(60);
				break;
			case 13:
				setState(115);
				GameScreen.player.enterState(40);
				GameScreen.player.setState(29);
				velX >>= 1;
				break;
			case 14:
				setState(134);
				GameScreen.player.enterState(1);
				spawnCursor(0, 0, 6);
				break;
			default:
				break;
		}
		mode = newMode;
	}

	/**
	 * Runs kind 38 through three-state groups (2, 3, 4), (6, 7, 8) and (10, 11, 12): the first
	 * crumbles when the player enters its area, the second clears solid bits 11 after 10 ticks,
	 * the third restores them after 100 ticks and returns to the first.
	 */
	final void updateCrumble() {
		if (state != 2 && state != 6 && state != 10) {
			if (state != 3 && state != 7 && state != 11) {
				if (state == 4 || state == 8 || state == 12) {
					if (hasFlag(1207959552)) {
						clearFlag(-2147483640);
						clearFlag(-2147483520);
					}
					if (++timer >= 100) {
						timer = 0;
						setState(state - 2);
						copyBox(1, boxA);
						setTileBits(boxA, 11, true);
						setFlag(-2147483640);
					}
				}
			} else {
				// While crumbling it holds flag -2147483520, which makes deactivate refuse.
				setFlag(-2147483520);
				if (++timer >= 10) {
					timer = 0;
					copyBox(1, boxA);
					setTileBits(boxA, 11, false);
					setState(state + 1);
				}
			}
		} else {
			GameScreen.player.copyBox(1, boxA);
			GameScreen.getObjectBounds(group, boxB);
			if (GameScreen.rectsOverlap(boxA, boxB)) {
				setState(state + 1);
			}
		}
	}
}
