/*
 * Drives the player actor: each frame update() runs the handler for the current mode, turns the
 * bits in pendingFlags into wall, floor and blocker checks, moves by velocity and then points the
 * camera. enterState(mode) is the only place the player's own mode changes: it saves previousMode,
 * zeroes timer, resets pendingFlags and viewFlags and picks nextState, which update() commits with
 * setState unless a branch has already committed it. The handlers share the static fields:
 * leftTarget, focusActor, lastHitActor and the other neighbour references are cleared at the end
 * of every update(), so they hold only this frame's values, while grabbed, currentTarget and
 * cursor carry over across frames through grabs, takedowns and key-press prompts. takeDamage and
 * tryTakedown can switch the mode from inside another handler, so code placed after such a call
 * may run in a different mode.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayerSprite extends Actor {

    /**
     * Six rectangles of four shorts each, one per takedown direction 0 to 5, read in
     * findTakedownTarget at offset direction << 2; direction 3, for example, reads entries 12 to
     * 15, giving -20, -120, 20, 0. A candidate's box is made relative to the candidate before the
     * overlap test, so these values are offsets from the candidate rather than world coordinates.
     */
    static final short[] attackBoxes = new short[] { -80, -1, 80, 0, -170, -1, 170, 0, -60, -160, 60, -40, -20, -120, 20, 0, -70, -100, 70, 0, -100, 10, 100, 100 };
    /**
     * Holds rectangles only for directions 0 and 1, which are the only directions
     * findTakedownTarget reads it for; a candidate whose box also overlaps this inner box is
     * turned around rather than accepted.
     */
    static final short[] guardBoxes = new short[] { -30, -1, 30, 1, -40, -1, 40, 1 };
    static int maxHealth;
    /**
     * Bitmask that update() reads after the mode handler runs: bit 1 lets a wall ahead push the
     * blocker, bit 2 does the same for a wall behind, bit 4 runs the fatal-ground, no-floor and
     * ledge checks, bit 8 resolves overlap with a blocking actor, and bit 0x10 moves by raw
     * velocity without moveStep. enterState resets it to 8 before each mode adds or clears bits.
     */
    static int pendingFlags;
    /**
     * Decides in enterState(0) whether idle hands over to mode 1, and makes queueState go through
     * mode 13 first; setTransformed and several exits clear it.
     */
    static boolean shown;
    /**
     * Group of the actor that findTargetNear skips while airborne; it is set from lastHitActor in
     * enterState(25) and reset to -1 by any grounded search.
     */
    static int targetId;
    /**
     * Actor the current fly, climb or combo move is aimed at; enterState clears it when leaving
     * mode 29, and takeDamage clears it on every hit that is not absorbed.
     */
    static Actor currentTarget;
    /**
     * Fixed-point point that flyToward advances toward currentTarget; both values at or below zero
     * make the next flyToward start from the player's own position, and tryLockTarget sets both to
     * -1 so drawAimLine stays off until that restart.
     */
    static int lineEndX;
    static int lineEndY;
    static Actor leftTarget;
    static Actor rightTarget;
    static Actor engagedEnemy;
    static Actor grabbed;
    static Actor cursor;
    static Actor lastHitActor;
    static boolean transformed;
    static int comboCount;
    static int sandCount;
    /**
     * Default camera framing that aimCamera uses when cameraOverride leaves a byte empty: the low
     * byte sets the vertical offset and the second byte the horizontal offset. The value 1549 is
     * 0x60D, so the low byte 13 gives a camera top 90 pixels above the player, (13 - 8) * 18, and
     * the byte 6 gives a horizontal offset of ((0x600 - 2048) >> 8) * 15 = -30 pixels.
     */
    static int viewFlags;
    /**
     * enterState clears it on every mode change and only some modes set it again; enterState(23)
     * reads the old value to choose the animation, and takeDamage restores it across its own
     * enterState(16).
     */
    static boolean airborne;
    /**
     * Counted down once per update(); while it is above zero, takeDamage ignores hits from other
     * actors unless the attacker is kind 24 or the player is in mode 12. A hit that lands sets it
     * to 15.
     */
    static int cooldown;
    /**
     * Counts presses of key 16384 during the press prompts of mode 36 and states 82 and 91; three
     * or more presses take the success branch.
     */
    static int hitCounter;
    /**
     * Written by enterState before the mode changes; tryEngage checks it together with timer so
     * that it does not re-enter a mode the player left less than a few frames ago.
     */
    static int previousMode;
    /**
     * One-call override for aimCamera, which reads it and then zeroes it, so a handler that wants
     * the override has to set it again every frame; modes 26 and 38 and handleHurt OR in
     * 0x3000000.
     */
    static int cameraOverride;
    /**
     * Frames left in which a press of key 16384 sets the chain flag 1082130432; openChainWindow
     * sets it to 6, a press closes it with -1, and the count stops at 0 without further effect.
     */
    static int chainWindow;
    static boolean lockedOn;
    static Actor pending;
    static Actor leftNeighbor;
    static Actor rightNeighbor;
    static Actor focusActor;
    static Actor target;

    /**
     * Brings the player back to full starting health and clears the targeting state before
     * super.reset(); setTransformed comes after super.reset() and reads kind, then rewrites kind
     * to 8 or 0 itself.
     */
    final void reset() {
        health = 60;
        maxHealth = 60;
        targetId = -1;
        chainWindow = -1;
        // The cursor is spawned once per reset and reused by every prompt: handlers move it above
        // an actor and set or clear its flag 1073742080.
        cursor = spawnRelative(9, 7, false, 0, 0);
        currentTarget = null;
        lastHitActor = null;
        focusActor = null;
        leftNeighbor = null;
        rightNeighbor = null;
        cameraOverride = 0;
        super.reset();
        setTransformed(kind == 8);
        initMap();
        shown = false;
        enterState(0);
        // enterState(0) only picks nextState, so setState here applies the idle animation at once
        // instead of waiting for the next update().
        setState(nextState);
        aimCamera();
    }

    /**
     * Increments timer before dispatching, and enterState sets timer to 0, so the first frame a
     * mode handles always sees timer == 1. Modes with no case, such as 18, 22, 28 and 37, do
     * nothing here and wait for another path to change the mode.
     */
    private void updateState() {
        timer++;
        switch (mode) {
            case 0:
                handleIdle();
                return;
            case 1:
                handleStance();
                return;
            case 2:
                handleWalk();
                return;
            case 3:
                handleJump();
                return;
            case 4:
                // States 13 and 14 take key input; of the other states only 20 acts, and only once
                // flag 1207959552 is set, either turning to face target to attack it (freeing
                // target.busy) or choosing 13 or 14 according to shown.
                if (state != 13 && state != 14) {
                    if (state == 20) {
                        pendingFlags |= 5;
                        if (hasFlag(1207959552)) {
                            if (target != null) {
                                faceTo(target);
                                enterState(15);
                                target.busy = false;
                                return;
                            }
                            nextState = shown ? 14 : 13;
                        }
                    }
                    return;
                }
                // A press caught inside the chain window set this flag, so mode 8 starts the state
                // that openChainWindow stored.
                if (hasFlag(1082130432)) {
                    enterState(8);
                    return;
                }
                pendingFlags |= 4;
                if (GameScreen.isKeyPressed(97)) {
                    GameScreen.snapFocusActor();
                    if (!wallAbove) {
                        enterState(0);
                    }
                    return;
                }
                // Key 2 and the forward horizontal key are OR-ed into one mask, so pressing either
                // one starts state 20.
                if (GameScreen.isKeyPressed(2 | horizontalKey(true))) {
                    nextState = 20;
                    pendingFlags |= 5;
                    return;
                }
                if (GameScreen.isKeyPressed(horizontalKey(false))) {
                    bounceX();
                    return;
                }
                if (GameScreen.isKeyPressed(16384)) {
                    GameScreen.snapFocusActor();
                    if (!wallAbove) {
                        enterState(15);
                    }
                }
                return;
            case 5:
                // tryEngage may have switched the mode already, and then the rest of this case
                // must not run.
                if (tryEngage())
                    return;
                if (state == 16) {
                    if (transformed && GameScreen.isKeyPressed(16384)) {
                        tryLockTarget(null);
                    }
                    return;
                }
                // Clears 1107296256 before state 15 so the next animation starts without that flag
                // set.
                if (state == 83 && hasFlag(1207959552)) {
                    clearFlag(1107296256);
                    nextState = 15;
                }
                return;
            case 6:
                handleGrapple();
                return;
            case 7:
                if (state == 18) {
                    // The position is saved before snapFocusActor and written back on the blocked
                    // path, so a wall ahead or above leaves posX and posY as they were at the
                    // start of this case.
                    int startX = posX;
                    int startY = posY;
                    GameScreen.snapFocusActor();
                    if (!wallAhead && !wallAbove) {
                        tryAttackTarget(-1);
                        Actor blocker;
                        // Looks 16 pixels ahead on the side given by the facing flag and pulls any
                        // blocking actor there into contact with the player.
                        if ((blocker = findBlocker(hasFlag(-2147483647) ? -16 : 16)) != null) {
                            blocker.posX = blocker.contactX(this);
                        }
                        if (hasFlag(1207959552)) {
                            enterState(0);
                            enterWithOffset(nextState, (short) 8214, (short) -1);
                        }
                        return;
                    }
                    posX = startX;
                    posY = startY;
                    nextState = 19;
                    setFlag(1073774592);
                    return;
                }
                if (state == 19 && hasFlag(1207959552))
                    enterState(6);
                return;
            case 8:
                handleChainAttack();
                return;
            case 9:
                // On finishing, moves by half the difference of attrs 8214 and 8215, negated:
                // attrs of 10 and 4 give an offset of 3, so posX drops by 768. Setting 1073745920
                // before enterState(3) sends that call down its airborne branch, and the flag
                // 1090519040 it sets there is cleared again right away.
                if (hasFlag(1207959552)) {
                    bounceX();
                    int offset = (readAttr((short) 8214) - readAttr((short) 8215)) / 2;
                    posX += -offset << 8;
                    setFlag(1073742848);
                    setFlag(1073745920);
                    enterState(3);
                    clearFlag(1090519040);
                    // Flag 1073742080 is set by handleGrapple when it enters mode 9, and it
                    // chooses state 11 over state 8.
                    if (hasFlag(1073742080)) {
                        clearFlag(1073742080);
                        nextState = 11;
                    } else {
                        nextState = 8;
                    }
                }
                return;
            case 10:
                handleClimb();
                return;
            case 11:
                handleLanding();
                return;
            case 12:
                handleBlock();
                return;
            case 13:
                // The argument is a bitmask of takedown directions: 34 is binary 100010 and tries
                // directions 1 and 5, while 1 tries only direction 0.
                if (tryTakedown(transformed ? 34 : 1))
                    return;
                if (hasFlag(1207959552)) {
                    shown = false;
                    // Leaves for the mode that queueState saved in attr 8192 before it sent the
                    // player through mode 13.
                    enterState(readAttr((short) 8192));
                }
                return;
            case 14:
                // Holds cooldown at 5 on every frame, which keeps takeDamage ignoring other
                // attackers until the animation ends; state 33 flips transformed and plays state
                // 34 as a follow-up.
                cooldown = 5;
                if (hasFlag(1207959552)) {
                    if (state == 33) {
                        setTransformed(!transformed);
                        nextState = 34;
                    } else {
                        enterState(0);
                        cooldown = 0;
                        setFlag(-2147483584);
                    }
                }
                return;
            case 15:
                handleStrike();
                return;
            case 16:
                handleHurt();
                return;
            case 17:
                handleTakedown();
                return;
            case 19:
                handleFall();
                return;
            case 20:
                // Stays in mode 20 only while the backward horizontal key is held down.
                pendingFlags |= 6;
                if (!GameScreen.isKeyDown(horizontalKey(false)))
                    enterState(1);
                return;
            case 21:
                handleIdle();
                if (hasFlag(1207959552))
                    enterState(0);
                return;
            case 23:
                flyToward(false);
                return;
            case 24:
                // Any engagement ends the fly; otherwise, once timer passes the frame count that
                // flyToward stored in attr 8198, the target becomes lastHitActor and mode 25
                // starts from it.
                if (tryEngage()) {
                    setFlag(1107296256);
                    currentTarget = null;
                    return;
                }
                if (timer > readAttr((short) 8198)) {
                    lastHitActor = currentTarget;
                    currentTarget = null;
                    enterState(25);
                }
                return;
            case 25:
                handleThrow();
                return;
            case 26:
                handleAttack();
                return;
            case 27:
                if (lastHitActor != null) {
                    enterState(25);
                } else {
                    GameScreen.snapFocusActor();
                    if (wallAhead) {
                        enterState(5);
                        posY += 20480;
                    }
                }
                // Spawns an effect every fifth frame, and only while fewer than two effects exist.
                if (timer % 5 == 0 && GameScreen.effectCount < 2)
                    spawnRelative(35, 1, hasFlag(-2147483647), 0, 0);
                return;
            case 29:
                // currentTarget must not be null here; canJumpTo sets it before entering mode 29,
                // and enterState clears it again when mode 29 is left.
                if (currentTarget.state == 17 || currentTarget.state == 15) {
                    currentTarget = null;
                    enterState(0);
                }
                return;
            case 30:
                if (hasFlag(1207959552))
                    enterState(1);
                return;
            case 31:
                // Once the animation ends, the grab is released; until then an untransformed
                // player stays in front of grabbed, and with a kind 1 grabbed actor worldReady is
                // false on frame 13 only.
                if (hasFlag(1207959552)) {
                    enterState(1);
                    grabbed = null;
                    currentTarget = null;
                    return;
                }
                if (!transformed) {
                    posX = alignFront(grabbed);
                    if (grabbed.kind == 1) {
                        GameScreen.worldReady = frameIndex != 13;
                    }
                    return;
                }
                // For a transformed player the grabbed actor becomes currentTarget from frame 8
                // onward.
                if (frameIndex >= 8) {
                    currentTarget = grabbed;
                }
                return;
            case 32:
                if (state == 5) {
                    // During state 5 the player closes the gap to 20 pixels or less; a kind 3
                    // actor starts the mode 26 combo with state 86 and is told to switch to mode
                    // 12 with attr 8196 = 3, while any other kind gets state 61 and loses bit 8,
                    // so blocker overlap is not resolved against it.
                    if (gapTo(grabbed) <= 20) {
                        if (grabbed.kind == 3) {
                            enterState(26);
                            nextState = 86;
                            grabbed.writeAttr((short) 8196, 3);
                            grabbed.switchMode(12);
                        } else {
                            posX = alignFront(grabbed);
                            nextState = 61;
                            pendingFlags &= ~8;
                        }
                    }
                } else if (hasFlag(1207959552)) {
                    enterState(1);
                    // Adds half of the sum of attrs 8214 and 8215 in fixed point: attrs of 10 and
                    // 4 give (14 << 8) / 2 = 1792, which is 7 pixels.
                    posX += (readAttr((short) 8214) + readAttr((short) 8215) << 8) / 2;
                } else if (frameIndex == 5) {
                    spawnRelative(14, 12, hasFlag(-2147483647), 0, 0);
                    grabbed.mode = 10;
                    grabbed = null;
                }
                return;
            case 33: {
                // Clamps onto the span that tryEngage stored in attrs 8203 and 8204 and pins y to
                // attr 8206, so every sub-state stays on the surface.
                int minX = readAttr((short) 8203) << 8;
                int maxX = readAttr((short) 8204) << 8;
                if (posX < minX)
                    posX = minX;
                else if (posX > maxX)
                    posX = maxX;
                posY = readAttr((short) 8206) << 8;
                pendingFlags |= 1;
                // Only a transformed player can lock a target from here; when the lock succeeds
                // the player is raised by 20 pixels (5120) and the fly starts at once with force
                // set.
                if (transformed && GameScreen.isKeyPressed(16384) && tryLockTarget(null)) {
                    enterWithOffset(nextState, (short) -1, (short) 8221);
                    posY -= 5120;
                    flyToward(true);
                } else if (state == 67) {
                    if (GameScreen.isKeyPressed(horizontalKey(true)) || GameScreen.isKeyDown(horizontalKey(true))) {
                        nextState = 68;
                    } else if (GameScreen.isKeyPressed(horizontalKey(false))) {
                        bounceX();
                    } else if (GameScreen.isKeyPressed(16384)) {
                        nextState = 63;
                    } else if (GameScreen.isKeyPressed(2) || focusActor == null) {
                        // Dropping off, or losing focusActor, leaves through mode 5.
                        enterState(5);
                        setState(nextState);
                        // The shift binds after the subtraction, so this adds (20 - attr 8221)
                        // pixels: with attr 8221 = 50 it adds -30 << 8 = -7680.
                        posY += 20 - readAttr((short) 8221) << 8;
                        fallIfDetached();
                    } else if (GameScreen.isKeyPressed(1)) {
                        nextState = 123;
                    }
                } else if (state == 68) {
                    fallIfDetached();
                    if (!GameScreen.isKeyDown(horizontalKey(true)))
                        nextState = 67;
                    if (timer % 5 == 0 && GameScreen.effectCount < 2)
                        spawnRelative(35, 1, hasFlag(-2147483647), 0, 0);
                } else if (state == 63) {
                    tryAttackTarget(99);
                    if (hasFlag(1207959552)) {
                        nextState = 67;
                    }
                } else if (state == 123) {
                    if (hasFlag(1207959552)) {
                        nextState = 67;
                    }
                }
                return;
            }
            case 34:
                pendingFlags |= 6;
                // The cursor's flag 1073742080 is cleared on every frame and set again only while
                // state 120 waits for a key; the cursor sits 80 pixels (20480) above the player.
                cursor.clearFlag(1073742080);
                cursor.posY = posY - 20480;
                cursor.posX = posX;
                cursor.setState(3);
                // If grabbed is gone or has no health left, the hold ends in mode 1.
                if (grabbed != null && grabbed.health > 0) {
                    if (state == 116) {
                        posX = alignBack(grabbed);
                        if (hasFlag(1207959552)) {
                            bounceX();
                            posX += (readAttr((short) 8214) + readAttr((short) 8215) << 8) / 2;
                            enterState(1);
                            grabbed = null;
                        }
                    } else if (state == 120) {
                        faceTo(grabbed);
                        posX = alignFront(grabbed);
                        GameScreen.snapFocusActor();
                        if (wallBehind)
                            grabbed.posX = grabbed.alignFront(this);
                        // The mask joins the forward diagonal key with key 1; a press starts the
                        // finishing state 116 and zeroes pendingFlags so that no collision checks
                        // run that frame.
                        if (GameScreen.isKeyPressed(diagonalKey(true) | 1)) {
                            GameScreen.showMessage(79);
                            grabbed.setState(37);
                            nextState = 116;
                            setFlag(1140850688);
                            pendingFlags = 0;
                        } else {
                            cursor.setFlag(1073742080);
                        }
                    }
                } else
                    enterState(1);
                return;
            case 35:
                // Set in handleThrow's state 53; here it turns into a jump through enterState(3)'s
                // airborne branch.
                if (hasFlag(1073872896)) {
                    clearFlag(1073872896);
                    setFlag(1073745920);
                    enterState(3);
                    nextState = 8;
                    return;
                }
                // Outside the attack states 94 and 98 a press of 16384 only picks the attack for
                // this form.
                if (state != 94 && state != 98) {
                    if (GameScreen.isKeyPressed(16384))
                        nextState = transformed ? 98 : 94;
                    return;
                }
                if (hasFlag(1207959552)) {
                    nextState = 13;
                    return;
                }
                tryAttackTarget(-1);
                return;
            case 36:
                // Since timer is 1 on the first handled frame, setup runs once. Between frames 2
                // and 20 presses of 16384 are counted; after frame 20 three or more lead through
                // mode 0 to mode 38 with state 60, and fewer lead to state 122, which switches the
                // screen when it ends. findNearest(47, ...) must return an actor at that point.
                if (timer <= 1) {
                    hitCounter = 0;
                    cursor.setFlag(1073742080);
                    cursor.posY = posY - 20480;
                    cursor.posX = posX;
                    cursor.setState(6);
                } else if (timer > 20) {
                    cursor.clearFlag(1073742080);
                    Actor marker = findNearest(47, 0, 0, 0, 0);
                    if (hitCounter >= 3) {
                        enterState(0);
                        marker.setState(8);
                        marker.timer = 0;
                        nextState = 60;
                        enterState(38);
                    } else {
                        nextState = 122;
                        setFlag(1140850688);
                        marker.setState(20);
                        marker.setFlag(1140850688);
                    }
                } else if (GameScreen.isKeyPressed(16384))
                    hitCounter++;
                if (state == 122 && hasFlag(1207959552)) {
                    GameScreen.playSound(1);
                    GameScreen.switchScreen(24);
                }
                return;
            case 38:
                // While state 131 plays, the camera override is renewed on every frame, and the
                // screen switches once the player is more than 40 pixels left of viewX.
                if (state == 131) {
                    cameraOverride |= 0x3000000;
                    pendingFlags = 0;
                    if (posX >> 8 < GameScreen.viewX - 40)
                        GameScreen.switchScreen(24);
                } else if (state == 60 && hasFlag(1207959552)) {
                    enterState(0);
                }
                return;
            case 39:
                pendingFlags |= 6;
                // Holds only while target is in state 30; the player stays in front of it, and
                // when the wall behind the player stops that, target is moved instead.
                if (target != null && target.state == 30) {
                    faceTo(target);
                    posX = alignFront(target);
                    GameScreen.snapFocusActor();
                    if (wallBehind)
                        target.posX = target.alignFront(this);
                    if (GameScreen.isKeyPressed(2)) {
                        enterState(4);
                    }
                } else {
                    clearFlag(1082130432);
                    enterState(0);
                }
                return;
            case 40:
                pendingFlags |= 2;
                // State 116 keeps the player behind grabbed and, when it ends, shifts by half of
                // attrs 8214 plus 8215, as in mode 32.
                if (state == 116) {
                    pendingFlags |= 4;
                    posX = alignBack(grabbed);
                    if (hasFlag(1207959552)) {
                        bounceX();
                        posX += (readAttr((short) 8214) + readAttr((short) 8215) << 8) / 2;
                        enterState(1);
                        grabbed = null;
                    }
                } else if (state == 60 || state == 119) {
                    if (hasFlag(1207959552))
                        enterState(0);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Every mode change starts from the same base: the timer at zero, pendingFlags at 8, viewFlags
     * at 1549, flag 1140850688 set and flag -2147483584 cleared. Each case then adjusts these and
     * picks nextState, and some cases call setState at once. Several cases call enterState again,
     * or call methods that do, so the mode may differ from newMode when this returns.
     */
    final void enterState(int newMode) {
        GameScreen.setOpen(false);
        if (mode == 29)
            currentTarget = null;
        // The old airborne value is kept for case 23, which picks a different animation for a
        // player who was in the air.
        boolean wasAirborne = airborne;
        airborne = false;
        previousMode = mode;
        mode = newMode;
        timer = 0;
        pendingFlags = 8;
        setFlag(1140850688);
        clearFlag(-2147483584);
        viewFlags = 1549;
        switch (newMode) {
            case 0:
                GameScreen.worldReady = true;
                clearFlag(1140850688);
                // Case 0 and case 1 hand over to each other, but the recursion ends: a transformed
                // player reaches case 1, clears shown and comes back to case 0, which then picks
                // state 3.
                if (shown)
                    enterState(1);
                else
                    nextState = transformed ? 3 : 1;
                pendingFlags |= 6;
                return;
            case 1:
                if (transformed) {
                    shown = false;
                    enterState(0);
                    return;
                }
                shown = true;
                clearFlag(1140850688);
                nextState = 2;
                pendingFlags |= 6;
                return;
            case 2:
                if (shown) {
                    nextState = 5;
                } else {
                    nextState = 4;
                }
                clearFlag(1140850688);
                clearFlag(1073807360);
                pendingFlags |= 5;
                return;
            case 3: {
                if (shown) {
                    pendingFlags |= 2;
                    nextState = 58;
                    return;
                }
                // Attr 8194 records the pixel height where the jump starts; case 21 measures the
                // fall from it.
                writeAttr((short) 8194, posY >> 8);
                // Flag 1073745920 marks a jump that is already airborne: the ledge scan is skipped
                // and the flag is used up here.
                if (hasFlag(1073745920)) {
                    airborne = true;
                    setFlag(1090519040);
                    clearFlag(1073745920);
                    return;
                }
                clearFlag(1090519040);
                setFlag(1073742848);
                int found;
                // scanForTarget returns -1 when nothing is found and -3 when something is ahead
                // but out of reach, and both give state 6. -2 means it already entered mode 25, so
                // this returns without touching nextState. Any value of 0 or more is the
                // candidate's pixel x, and the player lines up attr 8214 pixels short of it: with
                // a value of 300 and an attr of 10, posX becomes 290 << 8.
                if ((found = scanForTarget()) != -1 && found != -3) {
                    if (found >= 0) {
                        posX = found - readAttr((short) 8214) << 8;
                        nextState = 7;
                    }
                    return;
                }
                nextState = 6;
                return;
            }
            case 4:
                // A transformed player never enters this mode shown; if target is ahead, it starts
                // state 20 at once, and otherwise it opens a chain window that leads to state 107.
                shown = transformed ? false : shown;
                nextState = shown ? 14 : 13;
                if (transformed) {
                    if (target != null && isFacing(target)) {
                        nextState = 20;
                        hideCursor();
                        return;
                    }
                    openChainWindow(107);
                }
                return;
            case 5:
                airborne = true;
                pendingFlags = 0;
                nextState = 15;
                if (velX == 0)
                    clearFlag(1073742848);
                else
                    setFlag(1073742848);
                // The fall is measured from attr 8223 pixels below the current y.
                writeAttr((short) 8194, (posY >> 8) + readAttr((short) 8223));
                return;
            case 6:
                airborne = true;
                pendingFlags = 0;
                nextState = 17;
                return;
            case 7:
                cooldown = 15;
                pendingFlags = 0;
                // The state comes from attr 8193, which callers write just before: 19 for a ledge
                // edge, 18 from tryDodge.
                nextState = readAttr((short) 8193);
                setFlag(1107296256);
                setState(nextState);
                if (nextState == 19)
                    setFlag(1073774592);
                return;
            case 8:
                // Starts the state that openChainWindow stored when the window opened.
                nextState = readAttr((short) 8200);
                pendingFlags |= 1;
                clearFlag(1082130432);
                return;
            case 10:
                // focusActor must not be null; the top of its object bounds is stored in attr
                // 8203, and both this case and handleClimb's state 23 keep the player from going
                // above it.
                GameScreen.getObjectBounds(focusActor.group, boxA);
                writeAttr((short) 8203, boxA[1]);
                if (posY < boxA[1] << 8)
                    posY = boxA[1] << 8;
                airborne = true;
                pendingFlags = 0;
                enterWithOffset(25, (short) -1, (short) 8221);
                nextState = 25;
                viewFlags = 2055;
                clearFlag(1073742336);
                return;
            case 11:
                writeAttr((short) 8194, posY >> 8);
                airborne = true;
                nextState = 27;
                viewFlags |= 0x2000000;
                return;
            case 12:
                // State 29 or 30, depending on transformed, is the state handleBlock holds while
                // key 1 is down.
                nextState = transformed ? 30 : 29;
                clearFlag(1140850688);
                clearFlag(1074266112);
                cooldown = 15;
                return;
            case 13:
                nextState = 32;
                return;
            case 14:
                cooldown = 15;
                // Plays state 33 at once, stops targeting and plays sound 0 for the mode 14
                // change.
                setState(33);
                nextState = 33;
                currentTarget = null;
                GameScreen.playSound(0);
                return;
            case 15: {
                pendingFlags |= 5;
                // An untransformed strike sets shown; when a kind 2 partner on the facing side is
                // not already in state 34 or 35, that partner is put into state 38, the screen
                // shakes, and the combo starts with state 117.
                shown = !transformed;
                Actor partner = hasFlag(-2147483647) ? leftNeighbor : rightNeighbor;
                if (!transformed && partner != null && partner.kind == 2 && partner.state != 34 && partner.state != 35) {
                    GameScreen.shakeScreen();
                    nextState = 117;
                    partner.setState(38);
                } else
                    nextState = transformed ? 98 : 94;
                openChainWindow(nextState + 1);
                return;
            }
            case 16:
                pendingFlags |= 2;
                cooldown = 15;
                return;
            case 17:
                pendingFlags = 0;
                // Takedowns shorten range by 10; states 76, 79, 84 and 92 restore it from
                // GameScreen.ranges[kind].
                range -= 10;
                // Attr 8196 holds the direction index that tryTakedown found, from 0 to 5, and
                // each direction opens with its own state.
                switch (readAttr((short) 8196)) {
                    case 0:
                        if (grabbed.kind == 3) {
                            nextState = 81;
                        } else {
                            nextState = 77;
                        }
                        return;
                    case 1:
                        nextState = 90;
                        return;
                    case 2:
                        airborne = true;
                        nextState = 74;
                        setState(nextState);
                        // A quarter of the gap per frame closes it in four frames, which matches
                        // the wait in handleTakedown's state 74 when extendedTiming is off. The y
                        // target is raised by the difference of the two actors' attrs 8221 and
                        // 8223.
                        velX = (grabbed.posX - posX) / 4;
                        velY = (grabbed.posY - posY + (grabbed.readAttr((short) 8221) -
                                readAttr((short) 8223) << 8)) / 4;
                        return;
                    case 3:
                        nextState = 80;
                        enterWithOffset(nextState, (short) -1, (short) 8221);
                        viewFlags = 1543;
                        // The player is turned to share grabbed's facing flag before the move
                        // starts.
                        if (hasFlag(-2147483647) != grabbed.hasFlag(-2147483647)) {
                            bounceX();
                        }
                        return;
                    case 4:
                        nextState = 79;
                        clearFlag(1107296256);
                        return;
                    case 5:
                        grabbed.switchMode(24);
                        currentTarget = grabbed;
                        nextState = 42;
                        // One fifth of the gap per frame, with attr 8195 set to 5 in attr 8198,
                        // which state 42 waits for; the x target is offset by grabbed's attr 8215
                        // in pixels.
                        velX = (grabbed.posX - posX + (grabbed.readAttr((short) 8215) << 8)) / 5;
                        velY = (grabbed.posY - posY) / 5;
                        writeAttr((short) 8198, 5);
                        clearFlag(1107296256);
                        setFacing(grabbed.posX - posX);
                        return;
                    default:
                        return;
                }
            case 19:
                viewFlags = 1549;
                airborne = true;
                // spikeX is in fixed point, so the attr-8214 offset is shifted to match before it
                // is subtracted.
                posX = spikeX - (readAttr((short) 8214) << 8);
                enterWithOffset(28, (short) 8214, (short) -1);
                return;
            case 20:
                clearFlag(1140850688);
                pendingFlags |= 2;
                nextState = 40;
                return;
            case 21: {
                // Compares the landing height with the start height stored in attr 8194: a drop of
                // more than 140 pixels costs 15 health, and a drop of more than 200 pixels, or one
                // that leaves no health, is fatal.
                short startY = readAttr((short) 8194);
                int currentY = posY >> 8;
                // The mask clears the 8 fractional bits, so the player lands on a whole pixel.
                posY &= 0xffff00;
                if (pending == null) {
                    spawnRelative(14, 1, hasFlag(-2147483647), 0, 0);
                }
                // a long fall hurts, a very long one is fatal
                if (currentY - startY > 140) {
                    // The mode is already 21 at this point, and takeDamage treats mode 21 as
                    // absorbed, so while health stays above zero this only subtracts health and
                    // leaves the mode alone. A start at 100 and a landing at 260 is a 160-pixel
                    // drop: 15 damage, then state 12.
                    takeDamage(this, 15);
                    GameScreen.repaintRequested = true;
                    GameScreen.healthBlinkActor.setFlag(1073758208);
                }
                // Flag 1074790400 is set by the state 79 takedown when it leaves in the air, so
                // landing from that move plays state 76.
                if (currentY - startY <= 200 && health > 0) {
                    if (hasFlag(1074790400)) {
                        nextState = 76;
                        clearFlag(1074790400);
                    } else
                        nextState = 12;
                    return;
                }
                // Damage equal to the remaining health ensures death no matter what health is
                // left.
                takeDamage(this, health);
                nextState = 41;
                GameScreen.healthBlinkActor.setFlag(1073758208);
                return;
            }
            case 23:
                // The airborne value saved at the top chooses between an angle-based animation and
                // a turn toward the target.
                nextState = wasAirborne ? pickSideAnim() : pickRetreatAnim();
                clearFlag(1107296256);
                return;
            case 24:
                airborne = true;
                writeAttr((short) 8194, posY >> 8);
                clearFlag(1107296256);
                nextState = pickSideAnim();
                return;
            case 25:
                airborne = true;
                viewFlags = 1545;
                // lastHitActor must not be null; the player takes its position, and its group is
                // excluded from later target searches.
                targetId = lastHitActor.group;
                clearFlag(1140850688);
                setFlag(1107296256);
                nextState = 53;
                posX = lastHitActor.posX;
                posY = lastHitActor.posY;
                clearFlag(1073742336);
                clearFlag(1073872896);
                setFlag(1090519040);
                lockedOn = false;
                // Attr 16395 == 1 locks the hold; flag 1073742336 is set when attr 16394 == 1
                // disagrees with the player's facing flag, and attr 16396 == 1 sets 1073750016,
                // which state 53 uses to move a partner actor.
                if (lastHitActor.readAttr((short) 16395) == 1) {
                    if ((lastHitActor.readAttr((short) 16394) == 1) != hasFlag(-2147483647)) {
                        setFlag(1073742336);
                    } else {
                        clearFlag(1073742336);
                    }
                    lockedOn = true;
                }
                if (lastHitActor.readAttr((short) 16396) == 1) {
                    setFlag(1073750016);
                } else {
                    clearFlag(1073750016);
                }
                writeAttr((short) 8205, lastHitActor.group);
                pendingFlags = 0;
                return;
            case 26:
                prepareCursor(true);
                pendingFlags = 0;
                return;
            case 27:
                viewFlags = 1538;
                nextState = 56;
                setState(nextState);
                clearFlag(1140850688);
                return;
            case 29:
                nextState = 57;
                return;
            case 30:
                nextState = 59;
                setState(nextState);
                return;
            case 31:
                // Counts one grab in result slot 2.
                GameScreen.resultValues[2]++;
                pendingFlags = 0;
                spawnRelative(23, 0, false, 0, 0);
                return;
            case 32:
                nextState = 5;
                return;
            case 33: {
                int minX = readAttr((short) 8203) << 8;
                int maxX = readAttr((short) 8204) << 8;
                // Unlike the per-frame clamp in updateState, entering pulls the player one pixel
                // (256) inside the span, so with minX at 100 << 8 posX becomes 25856.
                if (posX <= minX)
                    posX = minX + 256;
                else if (posX >= maxX)
                    posX = maxX - 256;
                pendingFlags |= 1;
                nextState = 67;
                setState(nextState);
                clearFlag(1140850688);
                viewFlags = 1538;
                return;
            }
            case 34:
                // Mode 34 plays state 120, which waits in updateState for the finishing key.
                nextState = 120;
                setState(nextState);
                clearFlag(1140850688);
                return;
            case 35:
                nextState = 13;
                setState(nextState);
                pendingFlags = 0;
                return;
            case 38:
                pendingFlags = 0;
                return;
            case 39:
                nextState = 120;
                setState(nextState);
                clearFlag(1140850688);
                return;
            default:
                return;
        }
    }

    final void update() {
        // During a script the whole frame is skipped, timers included, when the active actor's
        // attr 16394 is 0 or 3.
        if (GameScreen.activeScript >= 0
                && (GameScreen.activeActor.readAttr((short) 16394) == 0 || GameScreen.activeActor.readAttr((short) 16394) == 3))
            return;
        // Falling more than 375 pixels below viewY kills the player while a script runs or while
        // cameraOverride has its top bit set.
        if ((GameScreen.activeScript >= 0 || (cameraOverride & 0x80000000) != 0) && (posY >> 8) > (GameScreen.viewY + 375) && health > 0) {
            takeDamage(this, health);
        }
        if (cooldown > 0) {
            cooldown--;
        }
        // A press during the window consumes it, and the flag stays set for the attack handlers to
        // read when their animation ends.
        if (chainWindow > 0) {
            chainWindow--;
            if (GameScreen.isKeyPressed(16384)) {
                chainWindow = -1;
                setFlag(1082130432);
            }
        }
        boolean wasFacingLeft = hasFlag(-2147483647);
        // Handlers that pick no new animation leave nextState equal to state, and the commit below
        // is then skipped.
        nextState = state;
        // Key 1024 turns slow mode off when it is on; otherwise it spends all of comboCount to
        // turn slow mode on, and it does nothing when comboCount is 0.
        if (GameScreen.isKeyPressed(1024)) {
            if (GameScreen.slowMode) {
                GameScreen.setSlowMode(false);
            } else if (comboCount > 0) {
                comboCount = 0;
                GameScreen.setSlowMode(true);
            }
        }

        updateState();
        // Commits the animation when it changed, or when the facing flag changed this frame while
        // 1074003968 is clear (or did not change while it is set), so a turn redraws the
        // animation.
        if (nextState != state || (wasFacingLeft ^ hasFlag(-2147483647)) != hasFlag(1074003968)) {
            setState(nextState);
        }
        boolean pushOther = false;
        // All collision sensing runs through snapFocusActor, and only when one of the three low
        // bits asks for it.
        if ((pendingFlags & 7) != 0) {
            GameScreen.snapFocusActor();
            if ((pendingFlags & 1) != 0 && wallAhead) {
                pushOther = true;
            }
            if ((pendingFlags & 2) != 0 && wallBehind) {
                pushOther = true;
            }
            if ((pendingFlags & 4) != 0) {
                // Ground checks happen in order: fatal ground kills, no floor starts a fall in
                // mode 5, and standing on a ledge edge with no floor in the middle snaps to the
                // edge and queues mode 7 with state 19.
                if (fatalGround) {
                    takeDamage(this, health);
                    setState(41);
                } else if (!floorBelow) {
                    enterState(5);
                    setState(15);
                } else if (ledgeSide && !floorCenter) {
                    setFacing(edgeDir);
                    posX = edgeX;
                    posY = edgeY;
                    writeAttr((short) 8193, 19);
                    queueState(7);
                    setState(nextState);
                }
            }
        }
        if ((pendingFlags & 8) != 0) {
            int direction;
            // Uses the whole-pixel part of velX as the probe direction; below one pixel per frame
            // it falls back to ±1 from the facing flag.
            if ((direction = velX >> 8) == 0) {
                direction = hasFlag(-2147483647) ? -1 : 1;
            }
            Actor blocker;
            // The blocker is ignored only when it is target, the player is in state 20,
            // previousMode is 39 or target is in state 12, and target is in mode 15; any other
            // blocker is resolved.
            if ((blocker = findBlocker(direction)) != null
                    && (target == null || blocker != target || state != 20
                            || previousMode != 39 && target.state != 12 || target.mode != 15)) {
                // Most modes resolve sideways, moving the blocker when a wall holds the player and
                // otherwise moving the player; mode 10 and state 72 stack the player on top of the
                // blocker or under it, according to y and the sign of velY.
                if (mode != 10 && state != 72) {
                    if (pushOther) {
                        blocker.posX = blocker.contactX(this);
                    } else {
                        posX = contactX(blocker);
                    }
                } else if (posY < blocker.posY && velY >= 0)
                    posY = blocker.posY - (readAttr((short) 8223) << 8);
                else if (posY > blocker.posY && velY <= 0)
                    posY = blocker.posY + (blocker.readAttr((short) 8223) << 8);
                // Once set, pushOther gives moveStep zero horizontal velocity, so the player does
                // not walk into the actor or the wall.
                pushOther = true;
            }
        }
        if (velX != 0 || velY != 0) {
            // Bit 0x10 moves the position without moveStep, so no terrain collision is applied.
            if ((pendingFlags & 0x10) == 0)
                moveStep(pushOther ? 0 : velX, velY);
            else {
                posX += velX;
                posY += velY;
            }
        }
        // Acceleration is added after the move, so a change in velocity takes effect next frame.
        velX += accelX;
        velY += accelY;
        aimCamera();
        // Clears the per-frame references, which only this frame's values may fill.
        leftTarget = null;
        rightTarget = null;
        leftNeighbor = null;
        rightNeighbor = null;
        engagedEnemy = null;
        lastHitActor = null;
        focusActor = null;
        pending = null;
        target = null;
    }

    /**
     * Builds one flag word from cameraOverride and viewFlags, works out a camera top and left,
     * hands them to GameScreen.setFocus and clears the override. Example: an override of 0x3000000
     * with viewFlags 1549 gives 0x300060D; its top byte is not 2, so the top is 90 pixels above
     * the player, and bit 0x1000000 makes the left offset equal to posX - focusX, which keeps the
     * horizontal focus where it was.
     */
    void aimCamera() {
        if (mode == 26) {
            cameraOverride = 50331648;
            leftNeighbor = null;
            rightNeighbor = null;
        }
        // the override bytes of cameraOverride replace the matching bytes of viewFlags
        int overrideHigh = cameraOverride & ~0xffffff;
        // An override with nothing above bit 24 replaces the flags whole; otherwise the override's
        // top byte is kept, and each of the two low bytes comes from the override when it is
        // non-zero and from viewFlags when it is zero. Bits 16 to 23 are dropped in that case.
        int flags = cameraOverride != 0 && overrideHigh == 0 ? cameraOverride
                : overrideHigh | ((cameraOverride & 0xff) != 0 ? cameraOverride : viewFlags) & 0xff
                        | ((cameraOverride & 0xff00) != 0 ? cameraOverride : viewFlags) & 0xff00;
        int cameraTop;
        // A top byte of exactly 2 freezes the vertical focus; otherwise the low byte sets the
        // offset, and bit 31 caps cameraTop at the current focusY.
        if ((flags & ~0xffffff) != 33554432) {
            cameraTop = (posY >> 8) - ((flags & 0xff) - 8) * 18;
            if ((flags & 0x80000000) != 0 && GameScreen.focusY < cameraTop)
                cameraTop = GameScreen.focusY;
        } else
            cameraTop = GameScreen.focusY;
        int cameraLeft;
        // With no neighbour, or with the camera locked, the offset comes from the flags; with one
        // neighbour the camera takes the midpoint, (neighbour.posX + posX) >> 9, so 100 and 200
        // pixels give 150; with neighbours on both sides it stays on the player.
        if ((leftNeighbor == null && rightNeighbor == null) || GameScreen.cameraLocked) {
            int offset = (flags & 0x1000000) != 0 ? (posX >> 8) - GameScreen.focusX
                    : ((flags & 0xff00) - 2048 >> 8) * 15;
            // The offset is mirrored for the facing flag unless the focus is frozen or the
            // override supplied the horizontal byte.
            if ((flags & 0x1000000) == 0 && (cameraOverride & 0xff00) == 0 && hasFlag(-2147483647))
                offset = -offset;
            cameraLeft = (posX >> 8) - offset;
        } else if (leftNeighbor == null)
            cameraLeft = (rightNeighbor.posX + posX) >> 9;
        else if (rightNeighbor == null)
            cameraLeft = (leftNeighbor.posX + posX) >> 9;
        else
            cameraLeft = posX >> 8;
        GameScreen.setFocus(cameraLeft, cameraTop);
        // Clearing the override here lasts it for one camera update.
        cameraOverride = 0;
    }

    /**
     * Handles idle input in priority order: a takedown comes first, then key 2, the horizontal
     * keys, the diagonal keys and finally the attack key, and the first one that applies ends the
     * frame.
     */
    private void handleIdle() {
        GameScreen.snapFocusActor();
        boolean betweenNeighbors = !(leftNeighbor == null && rightNeighbor == null);
        if (tryTakedown(transformed ? 34 : 1))
            return;
        if (GameScreen.isKeyPressed(2)) {
            // Key 2 on a ledge edge with floor missing in front or behind snaps to the edge and
            // hangs with state 19; elsewhere it starts mode 4.
            if (ledgeSide && (!floorFront || !floorBack)) {
                setFacing(edgeDir);
                posX = edgeX;
                posY = edgeY;
                writeAttr((short) 8193, 19);
                enterState(7);
            } else
                enterState(4);
            return;
        }
        if (GameScreen.isKeyPressed(horizontalKey(true)) || GameScreen.isKeyDown(horizontalKey(true)))
            enterState(2);
        else if (GameScreen.isKeyPressed(horizontalKey(false))) {
            bounceX();
            pendingFlags |= 1;
        } else if (GameScreen.isKeyPressed(diagonalKey(true) | 1)) {
            // The forward diagonal starts mode 19 at a spike only for an untransformed player who
            // isn't shown; otherwise it jumps, after clearing 1073745920 so that enterState(3)
            // runs its ledge scan.
            if (!transformed && !shown && spikeFound) {
                enterState(19);
            } else {
                clearFlag(1073745920);
                enterState(3);
            }
        } else if (GameScreen.isKeyPressed(diagonalKey(false))) {
            // With no neighbours the backward diagonal turns the player and queues a jump; between
            // neighbours it marks shown and jumps at once.
            if (!betweenNeighbors) {
                bounceX();
                queueState(3);
            } else {
                shown = true;
                enterState(3);
            }
        } else if (GameScreen.isKeyPressed(16384)) {
            // A transformed player attacks by jumping to a target when canJumpTo succeeds, and the
            // strike is used only when no jump target is found.
            if (transformed && canJumpTo())
                return;
            enterState(15);
        }
    }

    /**
     * The stance keeps track of the neighbours ahead of and behind the facing; with neighbours
     * present it enters modes directly, and without them it goes through queueState, which routes
     * via mode 13 while shown.
     */
    private void handleStance() {
        Actor neighbor;
        boolean betweenNeighbors = leftNeighbor != null || rightNeighbor != null;
        Actor ahead = hasFlag(-2147483647) ? rightNeighbor : leftNeighbor;
        Actor behind = hasFlag(-2147483647) ? leftNeighbor : rightNeighbor;
        if (tryTakedown(1))
            return;
        if (GameScreen.isKeyPressed(horizontalKey(true)) || GameScreen.isKeyDown(horizontalKey(true)))
            if (betweenNeighbors)
                enterState(2);
            else
                queueState(2);
        else if ((GameScreen.isKeyPressed(diagonalKey(false)) || GameScreen.isKeyTapped(horizontalKey(false))) && ahead == null)
            if (betweenNeighbors)
                enterState(3);
            else
                queueState(3);
        else if (GameScreen.isKeyPressed(horizontalKey(false))) {
            // Backing into a neighbour behind starts mode 20; with one ahead the player only
            // turns, and with none it turns and queues mode 2.
            if (behind != null)
                enterState(20);
            else if (ahead != null)
                bounceX();
            else {
                bounceX();
                queueState(2);
            }
        } else if (!GameScreen.isKeyPressed(1) && !GameScreen.isKeyDown(1)) {
            // This branch runs only while key 1 is neither pressed nor held.
            if (GameScreen.isKeyPressed(diagonalKey(true)) && !betweenNeighbors)
                queueState(3);

            if (GameScreen.isKeyPressed(16384)) {
                enterState(15);
                return;
            }
            if (GameScreen.isKeyPressed(2)) {
                if (ledgeSide && (!floorFront || !floorBack)) {
                    setFacing(edgeDir);
                    posX = edgeX;
                    posY = edgeY;
                    writeAttr((short) 8193, 19);
                    enterState(7);
                } else
                    enterState(4);
            }
            // Key 16 returns to idle, unless the nearest neighbour, ahead first, is of kind 29 or
            // 47.
            if (GameScreen.isKeyPressed(16)) {
                if (betweenNeighbors && (neighbor = (ahead == null) ? behind : ahead) != null
                        && (neighbor.kind == 29 || neighbor.kind == 47))
                    return;
                queueState(0);
            }
        } else if (betweenNeighbors)
            enterState(12);
        else
            queueState(3);
    }

    /**
     * While shown, the target mode is stored in attr 8192 and mode 13 plays first, and
     * updateState's case 13 enters the stored mode when its animation ends; when not shown, the
     * mode is entered at once.
     */
    private void queueState(int newState) {
        if (shown) {
            writeAttr((short) 8192, newState);
            enterState(13);
        } else {
            shown = false;
            enterState(newState);
        }
    }

    private void handleBlock() {
        cooldown = 5;
        // States 29 and 30 are the held block, which lasts while key 1 stays down; any other
        // state, such as the 31 or 124 that takeDamage sets on a blocked hit, returns to mode 1
        // when it ends.
        if (state != 29 && state != 30) {
            pendingFlags |= 2;
            if (!hasFlag(1207959552))
                return;
            enterState(1);
        } else {
            if (GameScreen.isKeyDown(1))
                return;
            cooldown = 0;
            enterState(0);
        }
    }

    /**
     * Runs the button-prompt combo through attr 8199: 0 waits for input, 1 means the expected key
     * was pressed, -1 a wrong key, -2 the final hit, -3 done. Attr 8195 holds the expected key.
     * When the animation ends, 1 advances the combo, -2 ends it in place, and any other value
     * throws the grabbed actor.
     */
    final void handleAttack() {
        // Any key press while the prompt is open records a hit or a miss and closes input for the
        // rest of the animation, because values below 0 fail this check.
        if (readAttr((short) 8199) >= 0 && GameScreen.isAnyKeyPressed()) {
            cursor.clearFlag(1073742080);
            writeAttr((short) 8199, GameScreen.isKeyPressed(readAttr((short) 8195)) ? 1 : -1);
        }
        if (hasFlag(1207959552)) {
            short result = readAttr((short) 8199);
            if (result == -2) {
                releaseTarget(false);
                GameScreen.playSound(8);
            } else if (result == 1) {
                prepareCursor(false);
                advanceCombo();
            } else {
                releaseTarget(true);
            }
            return;
        }
        if (state == 86)
            posX = contactX(grabbed);
        if (state == 89 && frameIndex == 5) {
            velX = 0;
        }
        // Frame 3 of state 101 gives each actor a velocity of one sixteenth of the gap, in
        // opposite directions: a 32-pixel gap gives 8192 / 8 / 2 = 512, which is 2 pixels per
        // frame.
        if (state == 101 && frameIndex == 3) {
            velX = (gapTo(grabbed) << 8) / 8;
            velX /= 2;
            if (grabbed.posX < posX) {
                velX = -velX;
            }
            grabbed.velX = -velX;
            currentTarget = grabbed;
            return;
        }
        if (state == 102) {
            posX = alignFront(grabbed);
            return;
        }
        // States 103 and 104 keep grabbed pinned behind the player.
        if (state == 103 || state == 104) {
            grabbed.posX = grabbed.alignBack(this);
        }
    }

    /**
     * Ends the combo: a throw marks grabbed with 1073745920 and deals 4 damage to it, while an
     * ending in place sets the player down in mode 1, shifted by half of attrs 8214 plus 8215
     * after state 104. Both switch to screen 10, drop grabbed and currentTarget, close the prompt
     * with -3 and turn slow mode off.
     */
    private void releaseTarget(boolean thrown) {
        if (thrown) {
            grabbed.setFlag(1073745920);
        } else {
            if (state == 104)
                posX += (readAttr((short) 8214) + readAttr((short) 8215) << 8) / 2;
            GameScreen.playSound(8);
        }
        GameScreen.switchScreen(10);
        if (thrown)
            takeDamage(grabbed, 4);
        else
            enterState(1);
        grabbed = null;
        currentTarget = null;
        writeAttr((short) 8199, -3);
        cursor.clearFlag(1073742080);
        GameScreen.setSlowMode(false);
    }

    /**
     * The first prompt always asks for key 16384, shown with cursor state 6; later ones pick one
     * of two prompts at random, and prompt 0 asks for the forward horizontal key, with cursor
     * state 13 or 2 depending on the facing flag. The cursor sits 80 pixels above the player.
     */
    private void prepareCursor(boolean first) {
        if (first) {
            cursor.clearFlag(1073742080);
            GameScreen.switchScreen(15);
        } else
            cursor.setFlag(1073742080);
        cursor.posX = posX;
        cursor.posY = posY - 20480;
        int prompt = first ? 1 : GameScreen.randomRange(0, 1);
        cursor.setState(prompt == 0 ? (hasFlag(-2147483647) ? 13 : 2) : 6);
        writeAttr((short) 8195, prompt == 0 ? horizontalKey(true) : 16384);
        writeAttr((short) 8199, 0);
    }

    /**
     * Plays the next state of the combo and moves the player into place for it; states 87, 88,
     * 102, 103 and 104 align to grabbed, and state 89 starts a velocity that closes a quarter of
     * the remaining gap, less attr 8215, each frame.
     */
    private void advanceCombo() {
        timer = 0;
        nextState++;
        setState(nextState);
        if (state == 87 || state == 88) {
            posX = alignFront(grabbed);
        } else if (state == 89) {
            velX = grabbed.posX - posX - (readAttr((short) 8215) << 8) >> 2;
        } else if (state == 102) {
            currentTarget = null;
            posX = alignFront(grabbed);
        } else if (state == 103) {
            grabbed.bounceX();
            posX = alignFront(grabbed);
        } else if (state == 104) {
            posX = alignFront(grabbed);
        }
        // Reaching 89 or 104 marks the final hit with -2, so handleAttack ignores keys from then
        // on and sets the player down in place when the animation ends.
        if (nextState == 89 || nextState == 104) {
            writeAttr((short) 8199, -2);
            cursor.clearFlag(1073742080);
        }
    }

    /**
     * Walking continues while the forward horizontal key is held; an untransformed player who
     * isn't shown and is next to a spike goes to mode 19 instead.
     */
    private void handleWalk() {
        GameScreen.snapFocusActor();
        pendingFlags |= 5;
        if (tryTakedown(transformed ? 34 : 1))
            return;
        if (transformed || shown || !spikeFound || !GameScreen.isKeyDown(horizontalKey(true))) {
            if (hasFlag(1207959552) && !shown)
                setFlag(1073807360);
            if (GameScreen.isKeyDown(horizontalKey(true)))
                return;
            enterState(0);
        } else
            enterState(19);
    }

    /**
     * Collision checks are off by default while climbing; states 23, 25 and 26 turn on only
     * blocker resolution.
     */
    private void handleClimb() {
        pendingFlags = 0;
        switch (state) {
            case 23: {
                // State 23 moves up and stops at the top stored in attr 8203, and a ceiling stops
                // vertical speed.
                int minY = readAttr((short) 8203) << 8;
                if (posY < minY)
                    posY = minY;
                pendingFlags = 8;
                if (hasFlag(1207959552) && !GameScreen.isKeyDown(1)) {
                    nextState = 25;
                    return;
                }
                GameScreen.snapFocusActor();
                if (wallAbove) {
                    velY = 0;
                }
                return;
            }
            case 24:
                if (hasFlag(1207959552)) {
                    bounceX();
                    nextState = 25;
                }
                return;
            case 25:
                pendingFlags = 8;
                if (tryTakedown(8))
                    return;
                // Mask 12 covers both horizontal keys, and state 24 plays a turn.
                if (GameScreen.isKeyPressed(12)) {
                    nextState = 24;
                    return;
                }
                // The backward diagonal, or the flag left by a forward-diagonal turn, turns the
                // player and leaps off through enterState(3)'s airborne branch into state 11;
                // after a forward diagonal this means state 24 turns once and this line turns
                // back, so the leap goes in the original facing.
                if (GameScreen.isKeyPressed(diagonalKey(false)) || hasFlag(1073742336)) {
                    clearFlag(1073742336);
                    bounceX();
                    setFlag(1073745920);
                    setFlag(1073742848);
                    enterState(3);
                    nextState = 11;
                    enterWithOffset(nextState, (short) -1, (short) 8221);
                    return;
                }
                if (GameScreen.isKeyPressed(diagonalKey(true))) {
                    nextState = 24;
                    setFlag(1073742336);
                    return;
                }
                if (GameScreen.isKeyPressed(1)) {
                    nextState = 23;
                    clearFlag(1140850688);
                    return;
                }
                // Key 2 moves down the climb, unless focusActor is gone, in which case
                // fallIfDetached drops the player.
                if (GameScreen.isKeyPressed(2)) {
                    if (fallIfDetached())
                        return;
                    nextState = 26;
                    clearFlag(1140850688);
                    return;
                }
                if (GameScreen.isKeyPressed(16384)) {
                    nextState = 63;
                }
                return;
            case 26:
                pendingFlags = 8;
                if (timer % 5 == 0 && GameScreen.effectCount < 2) {
                    spawnRelative(35, 1, hasFlag(-2147483647), 0, 0);
                }
                if (fallIfDetached())
                    return;
                if (GameScreen.isKeyDown(2))
                    return;
                nextState = 25;
                return;
            case 63:
                tryAttackTarget(-1);
                if (hasFlag(1207959552))
                    nextState = 25;
                return;
            case 64:
                if (GameScreen.isKeyPressed(16384)) {
                    tryAttackTarget(10);
                    cursor.clearFlag(1073742080);
                    nextState = 66;
                }
                return;
            case 66:
                if (hasFlag(1207959552))
                    nextState = 25;
                return;
            default:
                return;
        }
    }

    /**
     * With no focusActor the player falls in mode 5 and returns true, and callers must then stop
     * handling this frame.
     */
    private boolean fallIfDetached() {
        if (focusActor == null) {
            enterState(5);
            enterWithOffset(15, (short) 8214, (short) 8221);
            return true;
        }
        return false;
    }

    /**
     * Mode 19 ends in a ledge grab if one is found, in a fall when the head hits a wall above, or
     * in mode 9 with state 21 once the animation ends.
     */
    private void handleFall() {
        GameScreen.snapFocusActor();
        if (ledgeFound) {
            posX = ledgeX;
            posY = ledgeY;
            enterState(6);
        } else if (wallAbove) {
            setFlag(1073742848);
            enterState(5);
            enterWithOffset(15, (short) 8214, (short) -1);
        } else if (hasFlag(1207959552)) {
            enterState(9);
            nextState = 21;
        }
    }

    /**
     * Holds for up to 12 frames with flag 1073758208 set, which lets tryTakedown take a
     * direction-4 target (bit 16) without a key press; after that the cursor flag is cleared and
     * the landing resolves through handleCombat, or the player drops.
     */
    private void handleLanding() {
        if (lastHitActor != null) {
            enterState(25);
        } else {
            // Attr 8197 records how long the landing has lasted.
            writeAttr((short) 8197, timer);
            setFlag(1073758208);
            if (timer < 12 && tryTakedown(16))
                return;
            clearFlag(1073758208);
            if (timer >= 12)
                cursor.clearFlag(1073742080);
            if (handleCombat())
                return;
            if (!GameScreen.isKeyDown(1 | diagonalKey(true)) || hasFlag(1207959552)) {
                // Halves velX in place and carries it into the drop, and keeps velY only when it
                // is downward: velX 1000 becomes 500.
                int carriedX = velX >>= 1;
                int carriedY = velY > 0 ? velY : 0;
                enterState(5);
                pendingFlags |= 8;
                setState(nextState);
                velX = carriedX;
                velY = carriedY;
            }
        }
    }

    /**
     * Returns false only when the floor is hit and no floor is found below; every other path
     * enters mode 27, 21 or 5 and returns true.
     */
    private boolean handleCombat() {
        GameScreen.snapFocusActor();
        if (focusActor != null && focusActor.state == 2) {
            posX = focusActor.posX;
            posY = focusActor.posY;
            enterState(27);
        } else if (floorHit && !wallAbove && !floorFront) {
            if (!floorBelow)
                return false;
            enterState(21);
            enterWithOffset(nextState, (short) -1, (short) 8223);
        } else
            enterState(5);
        return true;
    }

    /**
     * A strike hits the target on the facing side; a landed hit sets 1074266112. When the
     * animation ends and a chain press is waiting (1082130432) against a live opponent, the
     * follow-up depends on the form, the state and the opponent's kind; without one, the strike
     * returns to mode 1. Both flags are cleared after that decision.
     */
    private void handleStrike() {
        Actor opponent = hasFlag(-2147483647) ? leftTarget : rightTarget;
        pendingFlags |= 1;
        if (tryAttackTarget(-1)) {
            setFlag(1074266112);
        } else if (hitResult == -1 && opponent != null && opponent.kind == 2) {
            // A refused hit on a kind 2 opponent plays state 31 instead.
            nextState = 31;
            return;
        }
        // An untransformed player can be interrupted: an opponent in state 21, or in state 12
        // before frame 5, forces mode 30, and key 1 or a backward press breaks away into mode 12
        // or 3.
        if (!transformed && opponent != null) {
            if (opponent.state == 21 || opponent.state == 12 && opponent.frameIndex < 5) {
                enterState(30);
                return;
            }
            if (GameScreen.isKeyPressed(1)) {
                enterState(12);
                return;
            }
            if (GameScreen.isKeyPressed(diagonalKey(false)) || GameScreen.isKeyTapped(horizontalKey(false))) {
                enterState(3);
                return;
            }
        }
        if (hasFlag(1207959552)) {
            resolved: {
                if (hasFlag(1082130432) && opponent != null && opponent.health > 0) {
                    if (!transformed) {
                        // State 94 is the first hit, and it always leads to 95 with a fresh chain
                        // window.
                        if (state == 94) {
                            nextState = state + 1;
                            openChainWindow(nextState);
                        } else {
                            // Only a landed hit leads to a grab: kind 1 plays 96 and makes the
                            // opponent react with 16, kind 3 plays 97 with 27, and kind 2 chains
                            // 117 to 118 to 119 instead of grabbing.
                            if (hasFlag(1074266112)) {
                                int reaction = -1;
                                if (opponent.kind == 1) {
                                    nextState = 96;
                                    reaction = 16;
                                } else if (opponent.kind == 3) {
                                    nextState = 97;
                                    reaction = 27;
                                } else if (opponent.kind == 2) {
                                    if (state == 117) {
                                        nextState = state + 1;
                                        openChainWindow(119);
                                        opponent.setState(39);
                                        break resolved;
                                    }
                                    if (state == 118) {
                                        nextState = state + 1;
                                        opponent.nextState = 40;
                                        opponent.switchMode(27);
                                        break resolved;
                                    }
                                } else if (opponent.kind == 47) {
                                    nextState = 97;
                                    break resolved;
                                }
                                if (reaction >= 0) {
                                    grabbed = opponent;
                                    grabbed.clearFlag(1073742080);
                                    // enterState(31) does not touch nextState, so the 96 or 97
                                    // chosen above still plays.
                                    enterState(31);
                                    GameScreen.showMessage(77);
                                    grabbed.nextState = reaction;
                                    grabbed.switchMode(27);
                                    grabbed.setFlag(1140850688);
                                    break resolved;
                                }
                            }
                            // Kind 29 chains 95 to 117 to 118 to 119, and every other case returns
                            // to mode 1.
                            if (opponent.kind == 29) {
                                if (state == 95) {
                                    nextState = 117;
                                    openChainWindow(118);
                                } else if (nextState == 117) {
                                    nextState = 118;
                                    openChainWindow(119);
                                } else if (nextState == 118) {
                                    nextState = 119;
                                } else {
                                    enterState(1);
                                    enterWithOffset(nextState, (short) 8214, (short) -1);
                                    GameScreen.clearMessage();
                                }
                            } else {
                                enterState(1);
                                enterWithOffset(nextState, (short) 8214, (short) -1);
                                GameScreen.clearMessage();
                            }
                        }
                    } else if (hasFlag(1074266112)) {
                        // The transformed chain works the same way, from 98 to 99; a landed hit
                        // then grabs kinds 1 and 2 with state 100, with reaction 30 or 43.
                        if (state == 98) {
                            nextState = state + 1;
                            openChainWindow(nextState);
                        } else if (hasFlag(1074266112)) {
                            if (opponent.kind == 1 || opponent.kind == 2) {
                                int reaction = opponent.kind == 2 ? 43 : 30;
                                nextState = 100;
                                GameScreen.showMessage(78);
                                grabbed = opponent;
                                grabbed.clearFlag(1073742080);
                                enterState(31);
                                grabbed.nextState = reaction;
                                grabbed.switchMode(27);
                                grabbed.setFlag(1140850688);
                            } else if (opponent.kind == 3) {
                                grabbed = opponent;
                                grabbed.clearFlag(1073742080);
                                // A weakened kind 3 opponent, under 20 health, starts the
                                // button-prompt combo with state 101; a stronger one gets state
                                // 106 and its own state 29.
                                if (opponent.health < 20) {
                                    nextState = 101;
                                    grabbed.writeAttr((short) 8196, 7);
                                    grabbed.switchMode(12);
                                    enterState(26);
                                } else {
                                    nextState = 106;
                                    pendingFlags &= ~4;
                                    grabbed.nextState = 29;
                                    grabbed.switchMode(27);
                                }
                            } else if (opponent.kind == 47) {
                                nextState = 106;
                            } else {
                                enterState(1);
                                enterWithOffset(nextState, (short) 8214, (short) -1);
                                GameScreen.clearMessage();
                            }
                        } else {
                            enterState(1);
                            enterWithOffset(nextState, (short) 8214, (short) -1);
                            GameScreen.clearMessage();
                        }
                    } else {
                        enterState(1);
                        enterWithOffset(nextState, (short) 8214, (short) -1);
                        GameScreen.clearMessage();
                    }
                } else {
                    enterState(1);
                    enterWithOffset(nextState, (short) 8214, (short) -1);
                    GameScreen.clearMessage();
                }
            }
            clearFlag(1074266112);
            clearFlag(1082130432);
        }
    }

    /**
     * A negative damage value picks a random amount from GameScreen.randomRange(2, 9). The
     * player's box 2 is tested against each target's box 1, left target first, and the first
     * overlap decides the hit. Targets whose kind has bit 0x08 in kindFlags also need a clear line
     * of sight. The result is takeDamage's, so a refused hit returns false, yet engagedEnemy is
     * still set.
     */
    private boolean tryAttackTarget(int damage) {
        if (damage < 0)
            damage = GameScreen.randomRange(2, 9);
        copyBox(2, boxA);
        if (leftTarget != null) {
            leftTarget.copyBox(1, boxB);
            if (GameScreen.rectsOverlap(boxA, boxB)
                    && ((GameScreen.kindFlags[leftTarget.kind] & 0x08) == 0 || GameScreen.lineOfSightClear(leftTarget.posX >> 8,
                            (leftTarget.posY >> 8) + leftTarget.readAttr((short) 8221), posX >> 8, posY >> 8))) {
                engagedEnemy = leftTarget;
                return leftTarget.takeDamage(this, damage);
            }
        }
        if (rightTarget != null) {
            rightTarget.copyBox(1, boxB);
            if (GameScreen.rectsOverlap(boxA, boxB)
                    && ((GameScreen.kindFlags[rightTarget.kind] & 0x08) == 0 || GameScreen.lineOfSightClear(rightTarget.posX >> 8,
                            (rightTarget.posY >> 8) + rightTarget.readAttr((short) 8221), posX >> 8, posY >> 8))) {
                engagedEnemy = rightTarget;
                return rightTarget.takeDamage(this, damage);
            }
        }
        return false;
    }

    private void handleThrow() {
        // The timer wraps every 10 frames, so the checks for timer values 1, 3, 4 and 6 below
        // repeat on each cycle.
        timer %= 10;
        switch (state) {
            case 23:
            case 25:
            case 26:
                // States 23, 25 and 26 climb along currentTarget: a floor ends the climb, a
                // direction-3 takedown takes priority, holding key 1 climbs until the player
                // reaches the target's y and takes it over through mode 25, and key 2 chooses
                // state 26.
                GameScreen.snapFocusActor();
                if (floorBelow) {
                    currentTarget = null;
                    enterState(0);
                } else if (tryTakedown(8))
                    currentTarget = null;
                else if (GameScreen.isKeyDown(1)) {
                    nextState = 23;
                    if (posY <= currentTarget.posY) {
                        lastHitActor = currentTarget;
                        currentTarget = null;
                        enterState(25);
                    }
                } else {
                    nextState = GameScreen.isKeyDown(2) ? 26 : 25;
                }
                return;
            case 53:
                // State 53 hangs on lastHitActor. A locked hold jumps off on its own at timer 1 in
                // the facing direction, unless the turn flag is set, while a free hold waits for
                // key 97 and records which key in attr 8195.
                tryAttackTarget(99);
                clearFlag(1074003968);
                if (lockedOn) {
                    if (timer == 1 && !hasFlag(1073742336)) {
                        setFlag(1073872896);
                        writeAttr((short) 8195, 1);
                        if (hasFlag(1073750016)) {
                            Actor partner = GameScreen.actors[GameScreen.slotIndex[readAttr((short) 8205)]];
                            partner.setFlag(1140850688);
                            partner.setState(11);
                        }
                    }
                } else {
                    if (GameScreen.isKeyPressed(97)) {
                        writeAttr((short) 8195, GameScreen.keyPressedEdge);
                        setFlag(1073872896);
                    }
                    if (GameScreen.isKeyPressed(12))
                        setFlag(1073742336);
                }
                if (hasFlag(1073872896)) {
                    if (timer == 3 && hasFlag(1073750016)) {
                        timer = 0;
                        clearFlag(1140850688);
                        nextState = 62;
                    }
                    // At timer 4 the recorded key chooses the leap side; the value 1 follows the
                    // facing flag, giving 32 or 64. The player turns when the side and the facing
                    // flag disagree and moves 30 pixels, negative for 32 and positive otherwise.
                    if (timer == 4) {
                        clearFlag(1140850688);
                        nextState = 54;
                        timer = 0;
                        short direction;
                        if ((direction = readAttr((short) 8195)) == 1)
                            direction = hasFlag(-2147483647) ? (short) 32 : (short) 64;
                        if ((direction == 32) != hasFlag(-2147483647))
                            bounceX();
                        posX += (direction == 32 ? -30 : 30) << 8;
                        setFlag(1073742848);
                    }
                }
                // At timer 6 a pending turn restarts state 53 six frames in, and sets 1074003968,
                // which the start of this case clears again on the next frame.
                if (timer == 6 && hasFlag(1073742336)) {
                    clearFlag(1073742336);
                    bounceX();
                    setState(53);
                    for (int i = 0; i < 6; i++)
                        advanceFrame();
                    setFlag(1074003968);
                }
                // Key 2 on a free hold climbs down lastHitActor when its attr 16397 is 1, and
                // otherwise lets go, dropping (20 - attr 8221) pixels into a fall.
                if (GameScreen.isKeyPressed(2) && !lockedOn) {
                    if (lastHitActor.readAttr((short) 16397) == 1) {
                        currentTarget = lastHitActor;
                        posY = currentTarget.posY;
                        nextState = 26;
                    } else {
                        clearFlag(1074003968);
                        enterState(5);
                        setState(15);
                        posY += 20 - readAttr((short) 8221) << 8;
                    }
                }
                return;
            case 54:
                // For the first four frames tryEngage is skipped by short-circuit; after that, a
                // successful engagement stops a transformed player from locking a new target.
                if ((timer <= 4 || !tryEngage()) && transformed && GameScreen.isKeyPressed(16384)) {
                    tryLockTarget(null);
                }
                if (hasFlag(1207959552)) {
                    enterState(5);
                    pendingFlags |= 9;
                    nextState = 16;
                    enterWithOffset(nextState, (short) 8214, (short) -1);
                }
                return;
            case 62:
                if (timer > 3 && tryEngage())
                    return;
                if (transformed && GameScreen.isKeyPressed(16384))
                    tryLockTarget(null);
                return;
            default:
                return;
        }
    }

    private void handleJump() {
        switch (state) {
            case 6:
                // A chain press in state 6 starts mode 8 before the ledge check that state 6
                // shares with state 7.
                if (hasFlag(1082130432)) {
                    enterState(8);
                    return;
                }
                // falls through
            case 7: {
                GameScreen.snapFocusActor();
                if (ledgeFound) {
                    posX = ledgeX;
                    posY = ledgeY;
                    enterState(6);
                    return;
                }
                if (hasFlag(1207959552)) {
                    // When the animation ends, state 6 leads to 8 and state 7 to 9, and the timer
                    // restarts.
                    nextState = state == 6 ? 8 : 9;
                    pendingFlags |= 1;
                    timer = 0;
                    airborne = true;
                }
                return;
            }
            case 8:
            case 9:
            case 11:
            case 132:
                airborne = true;
                if (tryEngage())
                    return;
                if (!transformed) {
                    // Without the transformation, holding key 1 or the forward diagonal while
                    // touching the floor and not moving down starts mode 11; key 97 sets
                    // 1090519040, which tryEngage accepts in place of that key for climbing a
                    // wall.
                    if (GameScreen.isKeyDown(1 | diagonalKey(true)) && floorHit && velY <= 0) {
                        enterState(11);
                    } else if (GameScreen.isKeyPressed(97)) {
                        setFlag(1090519040);
                    }
                } else if (GameScreen.isKeyPressed(16384)) {
                    tryLockTarget(null);
                }
                return;
            case 58:
                pendingFlags |= (state == 58 ? 2 : 1);
                if (hasFlag(1207959552)) {
                    GameScreen.snapFocusActor();
                    if (floorBelow) {
                        enterState(1);
                        return;
                    }
                    shown = false;
                    enterState(5);
                    enterWithOffset(15, (short) 8214, (short) -1);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Searches near the player for a kind 21 actor and encodes the outcome as an int. Within 40
     * pixels horizontally (10240) and 120 pixels vertically (30720), a candidate with flag
     * -2147483640 starts mode 25 and returns -2, and one that shares the facing and is in front
     * returns its pixel x. A candidate on the facing side within 100 pixels on each axis (25600)
     * returns -3. Any other case returns -1.
     */
    private int scanForTarget() {
        Actor candidate;
        if ((candidate = findNearest(21, 0, 240, 0, -1)) != null) {
            int dx = Math.abs(candidate.posX - posX);
            int dy = Math.abs(candidate.posY - posY);
            if (dx < 10240 && dy < 30720) {
                if (candidate.hasFlag(-2147483640)) {
                    lastHitActor = candidate;
                    enterState(25);
                    return -2;
                }
                if (candidate.facingSign() == facingSign() && isFacing(candidate))
                    return candidate.posX >> 8;
            } else if ((hasFlag(-2147483647) == (candidate.posX < posX)) && dx < 25600 && dy < 25600)
                return -3;
        }
        return -1;
    }

    /**
     * Advances an aim line toward currentTarget, 30 pixels (7680) per frame along the angle from
     * GameScreen.atan2Angle, starting from attr 8217 pixels below the player. Once a step would
     * reach the target on either axis, or when force is set, the line resets and mode 24 starts
     * with velocity 20 pixels (5120) per frame. Attr 8198 gets the flight length in frames from
     * the larger velocity component: a gap of 100 pixels (25600) at 5120 per frame gives 5 frames.
     * currentTarget must not be null.
     */
    private void flyToward(boolean force) {
        System.out.println("flyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyy ");
        if (hasFlag(1207959552) || force) {
            int targetX = currentTarget.posX;
            int targetY = currentTarget.posY;
            int startX = posX;
            int startY = posY + (readAttr((short) 8217) << 8);
            if (lineEndX <= 0 && lineEndY <= 0) {
                lineEndX = startX;
                lineEndY = startY;
            }
            int dx = targetX - startX;
            int dy = targetY - startY;
            int angle = GameScreen.atan2Angle(dx, dy);
            int stepX = GameScreen.cosScaled(7680, angle);
            int stepY = GameScreen.sinScaled(7680, angle);

            if (Math.abs(stepX) >= Math.abs(lineEndX - targetX) || Math.abs(stepY) >= Math.abs(lineEndY - targetY) || force) {
                lineEndX = 0;
                lineEndY = 0;
                enterState(24);
                if (hasFlag(-2147483647) != dx < 0) {
                    bounceX();
                }
                velX = GameScreen.cosScaled(5120, angle);
                velY = GameScreen.sinScaled(5120, angle);
                writeAttr((short) 8198, Math.abs(velX) > Math.abs(velY) ? dx / velX : dy / velY);
                return;
            }
            lineEndX += stepX;
            lineEndY += stepY;
        }
    }

    /**
     * A kind 25 target ahead, within 80 pixels horizontally and 1 to 159 pixels above, is climbed
     * at once through mode 29. Any other front target that is nearer than the nearest kind 21
     * actor makes this return false so that the strike goes ahead, and otherwise the nearest actor
     * is locked.
     */
    private boolean canJumpTo() {
        Actor nearest = findTargetNear();
        Actor front;
        if ((front = hasFlag(-2147483647) ? leftTarget : rightTarget) != null) {
            if (front.kind == 25) {
                int dx = posX - front.posX >> 8;
                int dy = posY - front.posY >> 8;
                if (dx < 0)
                    dx = -dx;
                if (dx < 80 && dy > 0 && dy < 160) {
                    currentTarget = front;
                    currentTarget.setFlag(1073742080);
                    currentTarget.setState(currentTarget.state == 14 ? 14 : 16);
                    enterState(29);
                    return true;
                }
            } else if (nearest != null && GameScreen.approxMagnitude(posX - front.posX, posY - front.posY) < GameScreen.approxMagnitude(posX - nearest.posX, posY - nearest.posY)) {
                return false;
            }
        }
        // With no kind 21 actor nearby the jump fails and the caller strikes instead.
        if (nearest == null)
            return false;
        return tryLockTarget(nearest);
    }

    /**
     * Scales atan2Angle by 360 / 256 and subtracts the result from 360: a value of 192 gives 270,
     * which becomes 90.
     */
    private static int computeAngle(int x, int y) {
        return 360 - GameScreen.atan2Angle(x, y) * 360 / 256;
    }

    /**
     * Chooses the fly animation from the angle to currentTarget, mirrored for the facing flag: a
     * target less than 10 pixels above gives 46, and otherwise angles over 300, 290, 280, 270 and
     * 260 give 47 down to 43, and the rest give 42. An angle of 285, for example, gives 45.
     */
    private int pickSideAnim() {
        int x = posX - currentTarget.posX >> 8;
        int y = posY - currentTarget.posY >> 8;
        if (y < 10)
            return 46;
        if (hasFlag(-2147483647))
            x = -x;
        int ang = computeAngle(x, y);
        if (ang > 300)
            return 47;
        if (ang > 290)
            return 46;
        if (ang > 280)
            return 45;
        if (ang > 270)
            return 44;
        if (ang > 260)
            return 43;
        return 42;
    }

    /**
     * Turns the player toward currentTarget and always uses state 50.
     */
    private int pickRetreatAnim() {
        setFacing(-(posX - currentTarget.posX >> 8));
        return 50;
    }

    /**
     * Locks a candidate only when the line of sight is clear. currentTarget is set before
     * enterState(23) because that call picks the animation from it, and the line values of -1 keep
     * drawAimLine off until flyToward starts the line.
     */
    private boolean tryLockTarget(Actor candidate) {
        if (candidate == null && (candidate = findTargetNear()) == null)
            return false;
        if (!GameScreen.lineOfSightClear(candidate.posX >> 8, candidate.posY >> 8, posX >> 8, posY >> 8))
            return false;
        setFacing(candidate.posX - posX);
        lineEndX = -1;
        lineEndY = -1;
        currentTarget = candidate;
        enterState(23);
        return true;
    }

    /**
     * Walks the GameScreen actor list through firstActor and nextActor, looking for kind 21 actors
     * outside group targetId, and keeps the one with the smallest approxMagnitude; on a tie the
     * earlier one stays.
     */
    private Actor findTargetNear() {
        Actor best = null;
        int bestDistance = Integer.MAX_VALUE;
        // An airborne player searches 140 pixels in each direction; a grounded one searches 210
        // pixels and only above, because dy must be below 0.
        int range = airborne ? 140 : 210;
        int maxBelow = airborne ? range : 0;
        targetId = airborne ? targetId : -1;
        for (int index = GameScreen.firstActor; index >= 0; index = GameScreen.nextActor[index]) {
            Actor actor;
            if ((actor = GameScreen.actors[index]).kind == 21 && actor.group != targetId) {
                int dx = actor.posX - posX >> 8;
                int dy = actor.posY - posY >> 8;
                if (dx > -range && dx < range && dy > -range && dy < maxBelow) {
                    int distance = GameScreen.approxMagnitude(dx, dy);
                    if (distance < bestDistance) {
                        best = actor;
                        bestDistance = distance;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Only modes 0 and 1 can answer a neighbour on the facing side that is in mode 27; tryTakedown
     * uses the result as direction -1.
     */
    private Actor findGuardTarget() {
        if (mode != 0 && mode != 1)
            return null;
        Actor neighbor;
        if ((neighbor = hasFlag(-2147483647) ? leftNeighbor : rightNeighbor) != null && neighbor.mode == 27)
            return neighbor;
        return null;
    }

    /**
     * Maps forward or back to key 8 or 4 from the facing flag: with the flag clear, forward gives
     * 8 and back gives 4, and a set flag swaps them.
     */
    private int horizontalKey(boolean forward) {
        return (forward ^ hasFlag(-2147483647)) ? 8 : 4;
    }

    /**
     * Same mapping for the diagonal keys, 64 and 32.
     */
    private int diagonalKey(boolean forward) {
        return (forward != hasFlag(-2147483647)) ? 64 : 32;
    }

    /**
     * With flag 1073774592 set and key 1 not pressed, the player stays put (false) when key 2
     * isn't pressed and the tile 2 pixels ahead and 2 below, on the 20-pixel grid, is 10 or
     * higher; otherwise the player drops in mode 5. Without the flag, or with key 1 pressed, mode
     * 7 starts with state 18.
     */
    private boolean tryDodge() {
        if (hasFlag(1073774592) && !GameScreen.isKeyPressed(1)) {
            if (!GameScreen.isKeyPressed(2)
                    && tileAt(((posX >> 8) + (hasFlag(-2147483647) ? -2 : 2)) / 20, ((posY >> 8) + 2) / 20) >= 10)
                return false;
            enterState(5);
            // Snaps to the 20-pixel row 80 pixels lower: y = 130 gives 210 / 20 * 20 = 200.
            posY = ((posY >> 8) + 80) / 20 * 20 << 8;
            enterWithOffset(15, (short) 8214, (short) -1);
            return true;
        }
        writeAttr((short) 8193, 18);
        enterState(7);
        return true;
    }

    /**
     * Runs the airborne checks in a fixed order, and the first to act returns true. An automatic
     * direction-2 takedown comes first (bit 4, with 1073758208 set, so no key is needed), then
     * surfaces given by focusActor, then lastHitActor, fatal ground, ledges, wall climbing and
     * landing. A ceiling only stops upward speed, which returns false.
     */
    private boolean tryEngage() {
        setFlag(1073758208);
        if (tryTakedown(4))
            return true;

        clearFlag(1073758208);
        if (focusActor != null) {
            // focusActor's state chooses a surface: 0 a span held in mode 33, 2 mode 27, 1
            // climbing in mode 10. The previousMode/timer guard stops the player from re-entering
            // a surface within three frames of leaving it. Any focusActor returns true, even when
            // no branch applies.
            if (focusActor.state == 0 && (previousMode != 33 || timer > 3)) {
                posY = focusActor.posY;
                GameScreen.getObjectBounds(focusActor.group, boxA);
                writeAttr((short) 8203, boxA[0]);
                writeAttr((short) 8204, boxA[2]);
                writeAttr((short) 8206, focusActor.posY >> 8);
                if (posX < boxA[0] << 8)
                    posX = boxA[0] << 8;
                else if (posX > boxA[2] << 8)
                    posX = boxA[2] << 8;
                enterState(33);
            } else if (focusActor.state == 2 && (previousMode != 27 || timer > 3)) {
                posX = focusActor.posX;
                posY = focusActor.posY;
                setFacing(focusActor.facingSign());
                enterState(27);
            } else if (focusActor.state == 1 && (previousMode != 10 || timer > 3)) {
                posX = focusActor.posX;
                enterState(10);
                int minY = focusActor.readAttr((short) 16391) << 8;
                if (posY < minY)
                    posY = minY;
            }
            return true;
        }
        // In mode 24 only the actor being flown at counts as lastHitActor.
        if (lastHitActor != null && (mode != 24 || lastHitActor == currentTarget)) {
            enterState(25);
            return true;
        }
        GameScreen.snapFocusActor();
        if (fatalGround) {
            takeDamage(this, health);
            nextState = 41;
            return true;
        }
        // Ledges are grabbed only below 40 pixels per frame of vertical speed (10240), and not
        // within five frames of leaving mode 6.
        if (ledgeFound && (previousMode != 6 || timer > 5) && velY < 10240) {
            cursor.clearFlag(1073742080);
            posX = ledgeX;
            posY = ledgeY;
            enterState(6);
            return true;
        }
        if (wallAhead) {
            velX = 0;
            // Hitting a wall stops horizontal motion; an untransformed player who isn't falling
            // fast, has flag 1073742848 set, presses key 1 or the backward diagonal (or has
            // 1090519040 from key 97) and has wall below starts climbing in mode 9.
            if (!transformed && velY < 10240 && hasFlag(1073742848)
                    && (GameScreen.isKeyPressed(1 | diagonalKey(false)) || hasFlag(1090519040))
                    && wallBelow) {
                enterState(9);
                enterWithOffset(22, (short) 8214, (short) -1);
                return true;
            }
        }
        if (airborne && floorBelow) {
            // A landing on a ledge edge with floor missing in front and in the middle, or behind,
            // hangs in mode 7 instead of landing.
            if (ledgeSide
                    && (!floorFront && !floorCenter || !floorBack)
                    && velY < 10240) {
                posX = edgeX;
                posY = edgeY;
                setFacing(edgeDir);
                writeAttr((short) 8193, 19);
                enterState(7);
                clearFlag(1073774592);
            } else
                enterState(21);
            return true;
        }
        if (wallAbove && velY < 0)
            velY = 0;
        return false;
    }

    /**
     * When tryDodge declines, key 97 starts mode 9 with flag 1073742080, which makes mode 9
     * continue into state 11; when tryDodge acts, flag 1073774592 is used up.
     */
    private void handleGrapple() {
        if (!tryDodge()) {
            if (GameScreen.isKeyPressed(97)) {
                viewFlags = 1549;
                enterState(9);
                enterWithOffset(21, (short) -1, (short) 8223);
                setFlag(1073742080);
            }
        } else
            clearFlag(1073774592);
    }

    /**
     * Applies a hit and chooses the reaction. hitResult is set to 1 first and to -1 when the hit
     * is refused, blocked or kills through the general path. The return value reports only whether
     * health was lost. Most hits that aren't absorbed end in mode 16 with a reaction state, and
     * airborne is kept as it was before.
     */
    final boolean takeDamage(Actor attacker, int damage) {
        hitResult = 1;
        if (health <= 0) {
            hitResult = -1;
            return false;
        }
        // During modes 17 and 26 only grabbed can hurt the player.
        if (mode == 17 || mode == 26)
            if (attacker != grabbed) {
                hitResult = -1;
                return false;
            }
        boolean absorbed = false;
        if (attacker.kind != 24) {
            // A block in mode 12 facing the attacker cancels the hit, except that kind 3 deals 2
            // damage, never lethal: with 2 health the damage becomes 1.
            if (mode == 12) {
                if (isFacing(attacker)) {
                    if (attacker.kind == 3) {
                        damage = 2;
                        if (2 >= health)
                            damage = health - 1;
                    } else {
                        damage = 0;
                    }
                    GameScreen.playSound(9);
                    setState(transformed ? 124 : 31);
                    setFlag(1140850688);
                    spawnRelative(14, 17, !hasFlag(-2147483647), 0, -9728);
                    absorbed = true;
                    hitResult = -1;
                }
            } else if (cooldown > 0 && attacker != this) {
                return false;
            }
        }
        // Mode 21 and state 120 take the damage but play no reaction, which lets the landing in
        // mode 21 apply fall damage without leaving the mode.
        if (mode == 21 || state == 120)
            absorbed = true;

        if (attacker != this) {
            faceTo(attacker);
        }
        // A kind 16 attacker reloads the frame and pulls the player to its front.
        if (attacker.kind == 16) {
            loadFrame();
            posX = alignFront(attacker);
        }
        // A hit that lands opens 15 frames in which other attackers are ignored, and health never
        // goes below 0.
        if (damage > 0) {
            cooldown = 15;
            health -= damage;
            if (health < 0)
                health = 0;
            GameScreen.repaintRequested = true;
            GameScreen.healthBlinkActor.setFlag(1073758208);
        }
        nextState = state;
        if (health > 0) {
            if (absorbed)
                return damage > 0;
            // A hit while climbing plays state 72; a kind 4 attacker in state 21 instead plays
            // state 64, keeping the climb and skipping mode 16.
            if (mode == 10) {
                if (attacker.kind == 4) {
                    if (state == 64) {
                        clearFlag(1140850688);
                        return true;
                    }
                    if (attacker.state == 21) {
                        pendingFlags &= ~8;
                        clearFlag(1140850688);
                        setState(64);
                        return true;
                    }
                    nextState = 72;
                } else
                    nextState = 72;
            } else if (mode == 26 || mode == 40) {
                nextState = 60;
            } else if (mode == 33) {
                pendingFlags &= ~2;
                nextState = 70;
            } else if (mode == 4) {
                nextState = 38;
            } else if (airborne) {
                nextState = 37;
            } else {
                // A grounded hit plays 35 unless the player is shown and not transformed, in which
                // case it plays 36.
                nextState = (!shown | transformed) ? 35 : 36;
                pendingFlags |= 4;
            }
        } else {
            // Lethal hits play 122 in mode 36 or from kind 43, 71 while climbing or on a span, and
            // 41 otherwise.
            if (mode == 36) {
                nextState = 122;
            } else if (attacker.kind == 43) {
                nextState = 122;
            } else if (mode == 10) {
                nextState = 71;
            } else if (mode == 33) {
                nextState = 71;
            } else {
                nextState = 41;
                hitResult = -1;
            }
            GameScreen.playSound(1);
            setFlag(1107296256);
        }
        if (health <= 0)
            enterWithOffset(nextState, (short) -1, (short) 8223);
        else
            setState(nextState);
        currentTarget = null;
        boolean wasAirborne = airborne;
        enterState(16);
        airborne = wasAirborne;
        GameScreen.worldReady = true;
        return damage > 0;
    }

    /**
     * Mode 16 plays the hit reaction and returns to the mode that fits the state: 35, 36 and 60 go
     * back to idle, 38 to mode 4, 70 to mode 33 and 72 to mode 10.
     */
    private void handleHurt() {
        pendingFlags |= 2;
        boolean finished = hasFlag(1207959552);
        switch (state) {
            case 60:
                pendingFlags |= 4;
                // falls through
            case 35:
            case 36:
                if (finished) {
                    enterState(0);
                }
                break;
            // A hit in the air lands in mode 21, or dies in state 41 with no health left; after
            // four frames tryEngage can catch a ledge or surface instead.
            case 37:
                GameScreen.snapFocusActor();
                if (floorBelow) {
                    if (health > 0)
                        enterState(21);
                    else {
                        nextState = 41;
                        hitResult = -1;
                    }
                } else if (health > 0 && timer > 4 && tryEngage())
                    return;
                break;
            case 38:
                if (finished)
                    enterState(4);
                break;
            case 70:
                if (hasFlag(1207959552))
                    enterState(33);
                break;
            case 72:
                if (hasFlag(1207959552))
                    enterState(10);
                break;
            // Every other state, such as the lethal 41, 71 or 122, stops horizontal motion,
            // settles on the floor in state 41 and freezes the camera override. When timer equals
            // 30 and the animation has ended, the screen switches to 24.
            default:
                accelX = 0;
                velX = 0;
                if (velY > 0) {
                    GameScreen.snapFocusActor();
                    if (floorBelow) {
                        velY = 0;
                        accelY = 0;
                        nextState = 41;
                    }
                }
                if (finished && timer == 30)
                    GameScreen.switchScreen(24);
                cameraOverride |= 0x3000000;
                break;
        }
    }

    /**
     * Runs the takedown states chosen by enterState(17) from the direction in attr 8196. Each kill
     * deals 99 damage to grabbed and counts one in result slot 3. Each path ends by restoring
     * range and dropping grabbed.
     */
    private void handleTakedown() {
        boolean finished = hasFlag(1207959552);
        switch (state) {
            // State 42 waits the frames stored in attr 8198, lands on currentTarget and hands
            // grabbed mode 12 with attr 8196 = 4.
            case 42:
                if (timer >= readAttr((short) 8198)) {
                    posX = currentTarget.posX;
                    posY = currentTarget.posY;
                    currentTarget = null;
                    nextState = 85;
                    setState(nextState);
                    grabbed.bounceX();
                    grabbed.writeAttr((short) 8196, 4);
                    grabbed.switchMode(12);
                }
                return;
            case 74:
                if (timer >= (GameScreen.extendedTiming ? 12 : 4)) {
                    // A kind 3 target turns into the state 81 grapple: the flag and state are set
                    // directly, and the handler runs again in the same frame.
                    if (grabbed.kind == 3) {
                        setFlag(1207959552);
                        state = 81;
                        handleTakedown();
                        return;
                    }
                    nextState = 75;
                    setState(nextState);
                    posY = grabbed.posY + (grabbed.readAttr((short) 8221) << 8);
                    grabbed.takeDamage(this, 99);
                    GameScreen.resultValues[3]++;
                }
                return;
            // After the kill the scan decides what follows: -3 jumps on with state 8, -2 has
            // already entered mode 25, and anything else plays state 76.
            case 75:
                if (finished) {
                    int found;
                    if ((found = scanForTarget()) == -3) {
                        setFlag(1073742848);
                        setFlag(1073745920);
                        enterState(3);
                        nextState = 8;
                        return;
                    }
                    if (found != -2) {
                        nextState = 76;
                        initMap();
                    }
                }
                return;
            case 76:
                if (finished) {
                    range = GameScreen.ranges[kind];
                    grabbed = null;
                    enterState(0);
                }
                return;
            // State 77 waits for contact, or for the animation to end, then plays 78 in front of
            // grabbed and puts it in mode 21.
            case 77:
                if (!touches(grabbed) && !finished)
                    return;
                nextState = 78;
                setState(nextState);
                posX = alignFront(grabbed);
                grabbed.switchMode(21);
                return;
            case 78:
                if (finished) {
                    grabbed.takeDamage(this, 99);
                    GameScreen.resultValues[3]++;
                    grabbed = null;
                    enterState(1);
                    enterWithOffset(nextState, (short) 8214, (short) -1);
                }
                return;
            case 79: {
                // handleCombat runs on every frame and can land the player; the kill comes at
                // timer 4, and an airborne finish leaves in mode 5 with 1074790400 set, so the
                // landing plays state 76.
                boolean handled = handleCombat();
                if (timer == 4) {
                    range = GameScreen.ranges[kind];
                    grabbed.takeDamage(this, 99);
                    GameScreen.resultValues[3]++;
                    grabbed = null;
                }
                if (finished && !handled) {
                    int carriedX = velX;
                    enterState(5);
                    setState(nextState);
                    velX = carriedX;
                    setFlag(1074790400);
                }
                return;
            }
            case 80:
                if (timer == 5) {
                    grabbed.takeDamage(this, 99);
                    GameScreen.resultValues[3]++;
                }
                if (finished) {
                    enterState(5);
                    enterWithOffset(15, (short) 8214, (short) 8223);
                }
                return;
            // State 81 stays in front of grabbed until it ends; then state 82 opens a press prompt
            // with the cursor 128 pixels above (32768) and centred by half of attrs 8214 plus
            // 8215.
            case 81:
                if (!touches(grabbed) && !finished)
                    return;
                if (finished) {
                    nextState = 82;
                    posX = grabbed.posX;
                    posY = grabbed.posY;
                    grabbed.writeAttr((short) 8196, 2);
                    grabbed.switchMode(12);
                    hitCounter = 0;
                    cursor.setFlag(1073742080);
                    cursor.posY = posY - 32768;
                    cursor.posX = posX + (readAttr((short) 8214) + readAttr((short) 8215) << 8) / 2;
                    cursor.setState(19);
                    return;
                }
                posX = alignFront(grabbed);
                return;
            case 82:
                if (finished) {
                    cursor.clearFlag(1073742080);
                    // Three or more presses finish grabbed by setting its health to -1; fewer
                    // presses throw the player off in mode 5 with state 83, and grabbed is
                    // released into mode 6 with state 21.
                    if (hitCounter >= 3) {
                        grabbed.health = -1;
                        grabbed = null;
                        int found;
                        if ((found = scanForTarget()) == -3) {
                            setFlag(1073742848);
                            setFlag(1073745920);
                            enterState(3);
                            pendingFlags &= ~8;
                            nextState = 8;
                        } else if (found != -2) {
                            nextState = 84;
                        }
                    } else {
                        enterState(5);
                        nextState = 83;
                        grabbed.bounceX();
                        grabbed.nextState = 21;
                        grabbed.switchMode(6);
                        grabbed.clearFlag(1073743872);
                    }
                    grabbed = null;
                    return;
                }
                if (GameScreen.isKeyPressed(16384))
                    hitCounter++;
                return;
            case 84:
                if (finished) {
                    range = GameScreen.ranges[kind];
                    queueState(0);
                }
                return;
            case 85:
                // Another takedown can start straight from this state.
                if (tryTakedown(transformed ? 34 : 1))
                    return;
                if (finished) {
                    grabbed = null;
                    enterState(1);
                }
                return;
            case 90:
                if (finished) {
                    nextState = 91;
                    // State 90 opens a press prompt with the cursor 96 pixels above (24576); in
                    // state 91, three or more presses send grabbed into mode 20, moving a third of
                    // the way behind the player on each frame, and fewer release it into mode 6
                    // with state 11.
                    grabbed.setState(0);
                    hitCounter = 0;
                    cursor.setFlag(1073742080);
                    cursor.posX = posX;
                    cursor.posY = posY - 24576;
                    cursor.setState(19);
                    currentTarget = grabbed;
                }
                return;
            case 91:
                if (finished) {
                    cursor.clearFlag(1073742080);
                    if (hitCounter >= 3) {
                        nextState = 92;
                        grabbed.switchMode(20);
                        grabbed.velX = (grabbed.alignBack(this) - grabbed.posX) / 3;
                        return;
                    }
                    enterState(1);
                    grabbed.bounceX();
                    grabbed.nextState = 11;
                    grabbed.switchMode(6);
                    grabbed.clearFlag(1073743872);
                    currentTarget = null;
                    return;
                }
                if (GameScreen.isKeyPressed(16384))
                    hitCounter++;
                return;
            case 92:
                // Frame 2 of state 92 hands grabbed mode 12 with attr 8196 = 28, and until the end
                // grabbed stays pinned behind the player.
                if (frameIndex == 2) {
                    currentTarget = null;
                    grabbed.writeAttr((short) 8196, 28);
                    grabbed.switchMode(12);
                }
                if (!finished)
                    grabbed.posX = grabbed.alignBack(this);
                if (finished) {
                    range = GameScreen.ranges[kind];
                    shown = false;
                    enterState(0);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Direction 3 and 5 search with findNearest, while the other directions use the target on the
     * facing side. Each direction keeps its own kinds, facing and placement rules, then needs line
     * of sight, then tests the candidate's box against that direction's attackBoxes entry. A null
     * result can still have turned the candidate.
     */
    private Actor findTakedownTarget(int direction) {
        Actor candidate;
        if ((candidate = direction == 3 ? findNearest(-1, 1, 360, 0, 1)
                : direction == 5 ? findNearest(-1, 1, 360, 0, -1)
                        : (hasFlag(-2147483647) ? leftTarget : rightTarget)) == null)
            return null;
        if (candidate.health <= 0)
            return null;
        // For direction 1 only kind 3 is a target; a kind 1 or 2 actor within 3 pixels that isn't
        // facing the player is only turned around.
        if (direction == 1 && candidate.kind != 3) {
            if (gapTo(candidate) <= 3 && !candidate.isFacing(this)
                    && (candidate.kind == 1 || candidate.kind == 2))
                candidate.bounceX();
            return null;
        }
        // Direction 3 takes kind 4 only in states 24 and 17.
        if (direction == 3 && candidate.kind == 4 && (candidate.state != 24 && candidate.state != 17))
            return null;
        // Direction 5 needs a kind 1 actor whose facing flag matches the player being to its right
        // in x; the other directions need kind 1, 2 or 3 with the same facing flag as the player
        // and the same placement test.
        if (direction == 5) {
            if (candidate.kind != 1 || candidate.hasFlag(-2147483647) != (posX > candidate.posX))
                return null;
        } else if (direction != 3) {
            if ((candidate.kind != 1 && candidate.kind != 3 && candidate.kind != 2)
                    || candidate.hasFlag(-2147483647) != hasFlag(-2147483647)
                    || candidate.hasFlag(-2147483647) != (posX > candidate.posX))
                return null;
        }
        if (!GameScreen.lineOfSightClear(candidate.posX >> 8, (candidate.posY >> 8) + readAttr((short) 8221), posX >> 8, (posY >> 8) + readAttr((short) 8221)))
            return null;
        // The player's box 1 is made relative to the candidate's x and to its y plus attr 8223,
        // which puts it in the frame of the attackBoxes entries.
        copyBox(1, boxA);
        int baseY = (candidate.posY >> 8) + candidate.readAttr((short) 8223);
        boxA[0] -= candidate.posX >> 8;
        boxA[1] -= baseY;
        boxA[2] -= candidate.posX >> 8;
        boxA[3] -= baseY;
        System.arraycopy(attackBoxes, direction << 2, boxB, 0, 4);
        if (GameScreen.rectsOverlap(boxA, boxB)) {
            // Directions 2 to 5 accept any overlap; 0 and 1 also require the box to miss the inner
            // guard box.
            if (direction != 0 && direction != 1)
                return candidate;
            // too close for these moves: the candidate is turned instead
            System.arraycopy(guardBoxes, direction << 2, boxB, 0, 4);
            if (!GameScreen.rectsOverlap(boxA, boxB))
                return candidate;
            candidate.bounceX();
        }
        return null;
    }

    /**
     * Bit n of directions tries direction n, lowest first, and the first hit wins: 34 tries 1 and
     * then 5. When nothing is found, a guard target is used as direction -1. grabbed is assigned
     * even on the paths that return false, and the cursor is placed over the find. Without key
     * 16384, and without flag 1073758208 set by an automatic caller, this only shows the prompt.
     */
    private boolean tryTakedown(int directions) {
        int direction = 0;
        while (directions != 0) {
            if ((directions & 1) != 0)
                if ((grabbed = findTakedownTarget(direction)) != null)
                    break;
            direction++;
            directions >>= 1;
        }
        if (grabbed == null) {
            grabbed = findGuardTarget();
            direction = -1;
        }
        if (grabbed == null) {
            // No target clears the cursor flag, unless the cursor carries 1073742336, and closes
            // GameScreen.setOpen.
            if (!cursor.hasFlag(1073742336))
                cursor.clearFlag(1073742080);
            GameScreen.setOpen(false);
            return false;
        }
        if (grabbed == target)
            return false;
        // A kind 2 target found by direction is not taken; it turns to face the player in state
        // 33.
        if (grabbed.kind == 2 && direction != -1) {
            grabbed.setState(33);
            grabbed.faceTo(this);
            return false;
        }
        if (direction == 5) {
            cursor.posY = posY - 20480;
            cursor.posX = posX;
        } else {
            cursor.posY = grabbed.posY - 20480;
            cursor.posX = grabbed.posX;
        }
        cursor.setFlag(1073742080);
        if (cursor.state != 6)
            cursor.setState(6);
        // Only direction 2 opens GameScreen.setOpen while the prompt waits.
        if (!GameScreen.isKeyPressed(16384) && !hasFlag(1073758208)) {
            if (direction == 2)
                GameScreen.setOpen(true);
            return false;
        }
        clearFlag(1073758208);
        // A guard target leads to mode 32; any other target is switched to mode 13, marked with
        // 1073743872, and starts mode 17 with the direction stored in attr 8196.
        if (direction == -1) {
            enterState(32);
            return true;
        }
        cursor.clearFlag(1073742080);
        grabbed.switchMode(13);
        grabbed.setFlag(1073743872);
        writeAttr((short) 8196, direction);
        enterState(17);
        return true;
    }

    /**
     * Draws only for a transformed player with a target while neither line value is negative; with
     * both positive the line ends at the flying point, and otherwise at the target's attachment
     * point from attrs 8216 or 8218 and 8217. The player's end uses the other side's attr, so the
     * two ends are mirrored.
     */
    private void drawAimLine() {
        if (!(transformed && lineEndX >= 0 && lineEndY >= 0 && currentTarget != null))
            return;
        int endX;
        int endY;

        if (lineEndX > 0 && lineEndY > 0) {
            endX = lineEndX >> 8;
            endY = lineEndY >> 8;
        } else {
            endX = currentTarget.readAttr(hasFlag(-2147483647) ? (short) 8218 : (short) 8216) + (currentTarget.posX >> 8);
            endY = currentTarget.readAttr((short) 8217) + (currentTarget.posY >> 8);
        }
        traceLaser(readAttr(hasFlag(-2147483647) ? (short) 8216 : (short) 8218) + (posX >> 8), readAttr((short) 8217) + (posY >> 8), endX, endY,
                sheetIndex, 52, 5);
    }

    /**
     * Draws 6 pixels (1536) higher unless a script is running and pathIndex is 0 or more, and puts
     * posY back after drawing so that the offset never stays in the position.
     */
    final void render(Graphics g) {
        drawAimLine();

        boolean raised = !(GameScreen.activeScript >= 0 && pathIndex >= 0);
        if (raised)
            posY -= 1536;

        SpriteRenderer renderer = GameScreen.sheets[sheetIndex];
        // The frame number is bits 6 to 15 of the group entry for the current state and frame.
        int frameNo = renderer.groupIndices[state][frameIndex] >> 6 & 0x3ff;

        if (transformed)
            renderer.decoder.selectPalette(1);
        else
            renderer.decoder.selectPalette(0);

        renderer.drawSprite(frameNo, (posX >> 8) - GameScreen.viewX, (posY >> 8) - GameScreen.viewY, hasFlag(-2147483647));
        if (raised)
            posY += 1536;
    }

    /**
     * Also sets kind, 8 when transformed and 0 otherwise, which other code reads as the kind value
     * for this actor.
     */
    private void setTransformed(boolean value) {
        transformed = value;
        kind = value ? 8 : 0;
        shown = false;
    }

    /**
     * Opens a 6-frame window for the chain press, clears any earlier press, restarts the timer and
     * stores in attr 8200 the state that mode 8 will start.
     */
    private void openChainWindow(int chainState) {
        chainWindow = 6;
        clearFlag(1082130432);
        timer = 0;
        writeAttr((short) 8200, chainState);
    }

    /**
     * Mode 8 strikes on every frame: state 108 pulls a kind 1 enemy it hit into mode 27 with state
     * 31. When the animation ends, 107 with a landed hit leads to 108 and message 80, 108 leads to
     * 109, and anything else clears the hit flag and returns to mode 1.
     */
    private void handleChainAttack() {
        if (tryAttackTarget(-1)) {
            setFlag(1074266112);
        }

        if (state == 108 && engagedEnemy != null && engagedEnemy.kind == 1) {
            engagedEnemy.nextState = 31;
            engagedEnemy.switchMode(27);
            engagedEnemy.clearFlag(1073742080);
        }
        if (hasFlag(1207959552)) {
            boolean advanced = true;
            if (state == 107) {
                if (hasFlag(1074266112)) {
                    nextState = 108;
                    GameScreen.showMessage(80);
                } else {
                    advanced = false;
                }
            } else if (state == 108) {
                nextState = 109;
            } else {
                advanced = false;
            }
            if (!advanced) {
                clearFlag(1074266112);
                enterState(1);
            }
        }
    }

}
