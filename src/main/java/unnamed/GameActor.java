/*
 * Models one game actor, whose body is either a single sprite Animation or, when useAnimation is
 * set, an AnimationPlayer of linked clips, and almost every query or action method branches on
 * that flag. The stats grid is built from GameData's actor type rows. It keeps a base value in
 * column 0, an equipment bonus in column 1 and a current amount in column 2, so getStat(i, false)
 * gives a maximum and getStat(i, true) a live amount. Items, equipment, levelling and experience
 * all edit that grid and levelBonus, combat reads it through castPendingSkill and attackTarget,
 * and save and load stream it in one fixed order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameActor {
    /**
     * Gives access to uiManager, whose "UI_1" entry is cast to GameState by levelUp, modifyStat
     * and checkTriggers, and to tileMap, which every Attack and Walker created here receives.
     */
    private Game game = null;
    /**
     * Inventory as Integer item ids. addItem and the equip paths add an id only when it is absent,
     * while load appends whatever the stream holds.
     */
    public Vector itemIds = new Vector();
    /**
     * Scratch operands for GameMath.computeDamage. attackTarget fills entries 1 to 4 with attacker
     * attack, attacker defence, target attack and scaled target defence, and castPendingSkill
     * writes entries 5 and 6 from a kind-2 skill.
     */
    public int[] combatStats = new int[10];
    /**
     * One item id per equipment slot, -1 when empty, with the slot taken from entry 10 of the
     * item's field-1 row. Slot 0 also drives the weapon clip, and the id in slot 6 is read by
     * attackTarget as an achievement entry holding effect pairs.
     */
    public int[] equipIds = new int[7];
    /**
     * Set only when useAnimation is false, while animator is set only when it is true, so each
     * branch touches the one that exists.
     */
    private Animation sprite = null;//动画分片
    private AnimationPlayer animator = null;
    public String[][] talkScript = null;
    public String[][] script = null;
    /**
     * One row per stat, sized from the type's field-1 row. Row 9 is the level, row 7 experience,
     * rows 2 to 6 feed combat, and row 0 is the health drawn in the bar. Column 1 collects
     * equipped item bonuses, and column 2 is capped at the maximum for rows 0 and 1.
     */
    public int[][] stats = null;//游戏属性
    /**
     * Per-level additions to the first stat rows, copied from the type's field-2 row without its
     * first element. Equipping adds and unequipping subtracts an item's field-2 entries 0 to 3. It
     * stays null when the type has no field-2 row.
     */
    private int[] levelBonus = null;//等级加成
    private ActorController aiController = null;
    /**
     * draw shows health bars only for non-zero sides, and each Attack is created with 1 when side
     * is 0 and 0 otherwise.
     */
    public int side = 0;
    /**
     * Actor type used for every GameData type lookup; levelTo reads the base rows again through
     * it.
     */
    public int typeId = 0;
    /**
     * Read by isClear, where directions 4 to 7 cause a push, and written and read back by save and
     * load.
     */
    public int moveDirection = 0;
    public String name = null;
    public int npcId;
    public int camp;
    public int moveStep = 0;
    private boolean useAnimation = false;
    /**
     * Last action given to the one-argument setAction, which setAnimationSet reapplies after
     * rebuilding a clip. The two-argument setAction does not update it.
     */
    private int savedAction = 0;
    /**
     * Id of the trigger that fired last. checkTriggers uses it to fire once per entry and resets
     * it to -1 when no eligible trigger overlaps.
     */
    public int lastTriggerId = -1;
    /**
     * One entry per facing-table slot. Its length bounds the facing searches in castPendingSkill
     * and attackTarget, and a hurt reaction zeroes the target's entries.
     */
    public byte[] comboStages = new byte[GameConstants.facingUp.length];
    /**
     * Reused result arrays: getFrameOffset returns positionBuffer and getRect returns rectBuffer,
     * so a caller must copy the values before the next call overwrites them.
     */
    private int[] positionBuffer = new int[2];
    private int[] rectBuffer = new int[4];
    /**
     * Action and frame at the moment a hit box reached the target's body, recorded before the miss
     * roll; clearActionIfIdle resets both to -1.
     */
    public int actionCode;
    public int actionParam;
    public int sightRange = 10;
    public int aiMode = 0;
    public int wanderDirection = -1;
    public int wanderPause = 0;
    public int wanderSteps = 0;
    public int weaponSpriteId = -1;
    public int formulaId = 1;
    public boolean visible = true;
    public boolean alive = true;
    public boolean dead = false;
    public boolean inBattle = false;
    public boolean staggered = false;
    public boolean skillQueued = false;
    public boolean dashing = false;
    public boolean moving = false;
    public boolean forced = false;
    public boolean stunned = false;
    /**
     * Remaining ticks of a stun. startStun sets it to 180 and tick counts it down, clearing
     * stunned at 0 or below.
     */
    private int stunFrames = 0;
    public int attackPause = 0;
    /** Updates the caster stands still after its skill (Attack sets it to the skill's steps). */
    public int cooldown = 0;
    public int mpMax = 0;
    public int dashDirection = 0;
    public int defBonus = 0;
    public int speedBonus = 0;
    public int dashTargetColumn = 0;
    public int unitX = 0;
    public int homeX = 0;
    public int homeY = 0;
    public int bonusPoints = 0;
    public int maxHpParam = 1000;
    public int buffCount = 0;
    /** The skill index in each of the five slots, -1 when empty. */
    public byte[] slotSkillIndex = new byte[5];
    public int dashCooldown = 0, scriptDx = 0, scriptDy = 0, scriptWait = 0;
    public short[] slotCooldowns = new short[5];
    /**
     * -1 when nothing is queued. For aiMode 0 it indexes skillSlots, and for modes 3, 8 and 9 it
     * is the skill id itself. castPendingSkill resets it after use.
     */
    public byte pendingSkill = -1;
    public byte[] skillSlots = new byte[20];
    /**
     * Strings written by save and appended by load; release empties the list.
     */
    public Vector chatLines = new Vector();
    public int regenDelay = GameConstants.fps * 5;
    public int outOfRangeTicks = 0;
    public int regenInterval = GameConstants.fps;
    public int regenTicks = 0;
    /**
     * Filled with 50 entries of -1 for aiMode 3, 8 and 9, and left null for every other mode.
     */
    public int[] skillRotation = null;
    public int rotationIndex = 0;
    public int rotationWait = 0;
    public int bindY = 0;
    public int hitOffset = 0;
    public int spawnDelay = 0;
    public int scriptPos = 0;
    /**
     * Action of the shared GameState.effects animation drawn over this actor; a negative value
     * turns the overlay off.
     */
    public int bindLayer = -1;
    /**
     * Draw counter for that overlay. Each effect frame lasts three draws, the action has
     * animLength frames, and loop chooses between wrapping and holding the last frame.
     */
    public int animTick = 0;
    public int animLength = 0;
    public boolean loop = false;
    private int offsetX;
    private int offsetY;
    public int slot5Charges = 0;
    public boolean talkPending;
    public boolean paused = false;

    public static boolean returnOldItem = true;
    /**
     * Set by checkTriggers when an animated actor enters a kind-2 trigger; this class only ever
     * sets it to true.
     */
    public static boolean forcedTarget = false;

    /**
     * Builds stats and levelBonus from the actor type and picks the display name. It then loads
     * the body from "/animation/" files named after npcId, positions it, maps aiModeName to aiMode
     * and blanks the equipment. The body must exist before setPosition and setAction, which is why
     * they come after the loading branch.
     */
    public GameActor(Game game, int side, String defaultName, int startX, int startY, short initialAction, short step, short type, String aiModeName, ActorController controller, String[][] talkScript, String[][] script, boolean useAnim, int maxHp, int npcId) {
        String npcName;
        this.game = game;
        npcName = GameData.getActorTypeName(type);
        this.npcId = npcId;
        // camp is 0 only for npcId 0 and 1 for every other id; changeNpcId applies the same rule.
        camp = this.npcId == 0 ? 0 : 1;
        stats = new int[GameData.getActorTypeField(type, 1).length][4];
        if(GameData.getActorTypeField(type, 2) != null) {
        	// Element 0 of the field-2 row is kept as the health multiplier used below, so
        	// levelBonus holds elements 1 onward: a row of {3, 5, 2, 4, 1} gives levelBonus {5, 2,
        	// 4, 1}.
        	levelBonus = new int[GameData.getActorTypeField(type, 2).length - 1];
            for(int i = 0; i < levelBonus.length; i++) {
	        	levelBonus[i] = GameData.getActorTypeField(type, 2)[i + 1];
	    	}
        }
        for(int i = 0; i < stats.length; i++) {
            stats[i][0] = GameData.getActorTypeField(type, 1)[i];
            if(i == 0) {
            	if(GameData.getActorTypeField(type, 2) != null) {
        			// The row-0 base is scaled by that multiplier, for example 40 times 3 gives
        			// 120. Rows 0 and 1 then start with current equal to base, because column 1 is
        			// still 0.
        			stats[i][0] *= GameData.getActorTypeField(type, 2)[0];
        		}
                stats[i][2] = stats[i][0];
            }
            if(i == 1) {
                stats[i][2] = stats[i][0];
            }
        }
        // The name falls back to defaultName when the item name is empty. Because npcName.length() is
        // evaluated before the null test, a null name throws here rather than falling back.
        if(npcName != "" && npcName.length() != 0 && npcName != null) {
            name = npcName;
        } else {
        	name = defaultName;
        }
        this.side = side;
        moveStep = step;
        useAnimation = useAnim;
        typeId = type;
        // An animated actor also replaces the static GameState.playerAnimation and portrait, so
        // constructing another animated actor overwrites them. Only this branch sets the five
        // slotSkillIndex entries to -1; static actors keep 0.
        if(useAnimation) {
            animator = new AnimationPlayer("/animation/" + npcId + ".aas");
            GameState.playerAnimation = new AnimationPlayer("/animation/" + npcId + ".aas");
            // The shared animation starts in action 1, the same action that load and changeNpcId
            // set on the actor.
            GameState.playerAnimation.setAction(1);
            GameState.portrait = new Animation("/protrait/" + npcId + ".sp2", "/protrait/" + npcId);
            for(int i = 0; i < slotSkillIndex.length; i++) {
                slotSkillIndex[i] = -1;
            }
        } else {
            // Static bodies use the .sp3 sprite together with the group path that
            // Game.findSpriteGroup returns for the npc id.
            sprite = new Animation("/animation/" + npcId + ".sp3", "/animation/" + Game.findSpriteGroup(String.valueOf(npcId)));
        }
        homeX = startX;
        homeY = startY;
        setPosition(startX, startY);
        setAction(initialAction);
        // Mode numbers do not follow the order of the names: "still" is 5 and "auto" is 6. A name
        // matching none of them leaves aiMode at 0, the same as "manual".
        if(aiModeName.equals("manual")) {
        	aiMode = 0;
        } else if(aiModeName.equals("fight_1")) {
        	aiMode = 1;
        } else if(aiModeName.equals("fight_2")) {
        	aiMode = 2;
        } else if(aiModeName.equals("fight_3")) {
        	aiMode = 3;
        	// These modes keep a 50-entry skill rotation, with -1 marking an empty slot.
        	skillRotation = new int[50];
        	for(int i = 0; i < skillRotation.length; i++) {
        		skillRotation[i] = -1;
        	}
        } else if(aiModeName.equals("fight_4")) {
        	aiMode = 4;
        } else if(aiModeName.equals("auto")) {
        	aiMode = 6;
        } else if(aiModeName.equals("still")) {
        	aiMode = 5;
        } else if(aiModeName.equals("serial")) {
        	aiMode = 7;
        } else if(aiModeName.equals("MAGICNPC1")) {
        	aiMode = 8;
        	skillRotation = new int[50];
        	for(int i = 0; i < skillRotation.length; i++) {
        		skillRotation[i] = -1;
        	}
        } else if(aiModeName.equals("MAGICNPC2")) {
        	aiMode = 9;
        	skillRotation = new int[50];
        	for(int i = 0; i < skillRotation.length; i++) {
        		skillRotation[i] = -1;
        	}
        }
        // With a null controller, aiController keeps its null default, so runAi needs a controller
        // to have been given.
        if(controller != null) {
            aiController = controller;
        }
        this.talkScript = talkScript;
        this.script = script;
        maxHpParam = maxHp;
        // -1 marks every equipment slot empty; equipItem and unequipSlot test for it.
        for(int i = 0; i < equipIds.length; i++) {
            equipIds[i] = -1;
        }
        talkPending = false;
    }

    /**
     * Draws the body at the camera origin. For fighting actors on a non-zero side it then draws a
     * health bar at part 0 of the last frame, and finally the bound effect anchored at point 0 of
     * that frame.
     */
    public final void draw(Graphics graphics, int originX, int originY) {
        if(useAnimation) {
            animator.draw(graphics, originX, originY);
        } else {
            sprite.draw(graphics, originX, originY);
        }
        int anchorX = 0, anchorY = 0, barWidth = 0;
        int lastFrame;
        if(useAnimation) {
            // The last frame of the sprite is read as a reference frame. Its part 0 gives the bar
            // position, part 1 the collision box used by isClear and checkTriggers, and part 2 the
            // body box returned by getRect(3).
            lastFrame = animator.current.sprite.frames.length - 1;
        } else {
            lastFrame = sprite.frames.length - 1;
        }
        // Bars appear only for non-zero sides in aiMode 1 to 4, 8 and 9.
        if(side != 0 && (aiMode == 1 || aiMode == 2 || aiMode == 3 || aiMode == 4 || aiMode == 8 || aiMode == 9)) {
            getRect(3);
            // A body box with no width or height, including the -1 fill from getRect, means no bar
            // is drawn.
            if(rectBuffer[2] <= 0 || rectBuffer[3] <= 0) {
            } else {
                // health bar above the actor
                try {
                    int screenX = sprite.getPartX(lastFrame, 0) + sprite.x - originX;
                    int screenY = sprite.getPartY(lastFrame, 0) + sprite.y - originY;
                    int frameWidth = sprite.getPartWidth(lastFrame, 0);
                    int frameHeight = sprite.getPartHeight(lastFrame, 0);
                    if(frameHeight > 2) {
	                    // The integer math runs in this order: current 30 of max 120 gives
	                    // 30*100/120 = 25 percent, and with a 24-pixel frame 25*24/100 = 6 pixels
	                    // of fill.
	                    barWidth = getStat(0, true) * 100 / getStat(0, false) * frameWidth / 100;
	                    graphics.setColor(7566195);
	                    // Two background strips of frame width come first, then the fill is drawn
	                    // over them at barWidth; aiMode 3 uses its own pair of fill colours.
	                    graphics.fillRect(screenX, screenY, frameWidth, 2);
	                    graphics.setColor(3617844);
	                    graphics.fillRect(screenX, screenY + 2, frameWidth, 1);
	                    graphics.setColor(aiMode != 3 ? 13369088 : 65535);
	                    graphics.fillRect(screenX, screenY, barWidth, 2);
	                    graphics.setColor(aiMode != 3 ? 4098560 : 38655);
	                    graphics.fillRect(screenX, screenY + 2, barWidth, 1);
                    }
                } catch(Exception exception) {
                }
            }
        }
        if(bindLayer < 0) {
            return;
        }
        if(useAnimation) {
            // The effect anchor is point 0 of the last frame, in world coordinates.
            anchorX = animator.current.sprite.getPointX(lastFrame, 0) + animator.current.sprite.x;
            anchorY = animator.current.sprite.getPointY(lastFrame, 0) + animator.current.sprite.y;
        } else {
            anchorX = sprite.getPointX(lastFrame, 0) + sprite.x;
            anchorY = sprite.getPointY(lastFrame, 0) + sprite.y;
        }
        // The anchor is taken relative to the camera, and draw receives the negated offset as its
        // origin so that the effect lands on the anchor.
        offsetX = anchorX - originX;
        offsetY = anchorY - originY;
        GameState.effects.setAction(bindLayer);
        GameState.effects.setFrame(animTick / 3);
        GameState.effects.draw(graphics, -offsetX, -offsetY);
        // animTick advances once per draw. With animLength 4 the limit is 12: reaching it wraps to
        // 0 when loop is set and otherwise holds at 11, which keeps frame 11/3 = 3, the last one.
        animTick = ++animTick >= animLength * 3 ? (loop ? 0 : animLength * 3 - 1) : animTick;
    }

    /**
     * For animated bodies this is the countdown that ends a timed action: setAction(action, next)
     * sets ticksLeft, and when it runs out the player switches to nextAction. A ticksLeft of 0
     * means nothing is timed, and a negative one is not counted down.
     */
    public final void updateAnimation() {
        if(useAnimation) {
            // ticksLeft counts down the remaining duration. When it reaches 0, the player
            // switches to nextAction, and 0 means idle.
            if(animator.ticksLeft == 0) {
                return;
            }
            if(animator.ticksLeft > 0) {
                animator.ticksLeft = animator.ticksLeft - 1;
                if(animator.ticksLeft == 0) {
                    animator.setAction(animator.nextAction);
                }
            }
        } else {
            sprite.update();
        }
    }

    /**
     * Steps the body one frame, then counts down a stun; stunned turns false on the tick that
     * brings stunFrames to 0 or below.
     */
    public final void tick() {
        if(useAnimation) {
            animator.advance();
        } else {
            sprite.nextFrame();
        }
        if(!stunned) {
            return;
        } else {
            stunFrames--;
            if(stunFrames <= 0) {
                stunned = false;
            }
            return;
        }
    }

    /**
     * Hands the whole AI decision to the controller, together with this actor's aiMode.
     */
    public final void runAi(Vector actors, byte[] blockerIndexes) {
        aiController.updateActor(aiMode, this, actors, blockerIndexes);
    }

    /**
     * Frame -1 fills the buffer with -1, the value that callers treat as no rectangle.
     */
    private void setRect(int frame, int part) {
        if(frame != -1) {
            if(useAnimation) {
                rectBuffer[0] = animator.current.sprite.getPartX(frame, part) + animator.current.sprite.x;
                rectBuffer[1] = animator.current.sprite.getPartY(frame, part) + animator.current.sprite.y;
                rectBuffer[2] = animator.current.sprite.getPartWidth(frame, part);
                rectBuffer[3] = animator.current.sprite.getPartHeight(frame, part);
            } else {
                rectBuffer[0] = sprite.getPartX(frame, part) + sprite.x;
                rectBuffer[1] = sprite.getPartY(frame, part) + sprite.y;
                rectBuffer[2] = sprite.getPartWidth(frame, part);
                rectBuffer[3] = sprite.getPartHeight(frame, part);
            }
        } else {
            rectBuffer[0] = rectBuffer[1] = rectBuffer[2] = rectBuffer[3] = -1;
        }
    }

    /**
     * Returns a part rectangle in world coordinates inside the shared rectBuffer. Type 0 is part 1
     * of the last frame. For static bodies type 1 is part 0 and type 3 is part 2 of that frame,
     * and type 5 is the first part tagged 5 there. Other cases, including types 1 and 3 on
     * animated bodies, take the current frame's first part tagged rectType, or else -1s.
     */
    public final int[] getRect(int rectType) {
        int lastFrame;
        if(useAnimation) {
            lastFrame = animator.current.sprite.frames.length - 1;
            // A reference frame with no parts short-circuits every type to the -1 result.
            if(animator.current.sprite.getPartCount(lastFrame) == 0) {
                setRect(-1, 0);
                return rectBuffer;
            }
        } else {
            lastFrame = sprite.frames.length - 1;
            if(sprite.getPartCount(lastFrame) == 0) {
                setRect(-1, 0);
                return rectBuffer;
            }
        }
        switch(rectType) {
        case 0:
            setRect(lastFrame, 1);
            return rectBuffer;

        case 1:
            if(!useAnimation) {
                setRect(lastFrame, 0);
                return rectBuffer;
            }
            break;

        case 3:
            if(!useAnimation) {
                setRect(lastFrame, 2);
                return rectBuffer;
            }
            break;

        case 5:
            if(useAnimation) {
                for(int i = 0; i < animator.current.sprite.getPartCount(lastFrame); i++) {
                    if(animator.current.sprite.getPartValue(lastFrame, i) == rectType) {
                        setRect(lastFrame, i);
                        return rectBuffer;
                    }
                }
            } else {
                for(int i = 0; i < sprite.getPartCount(lastFrame); i++) {
                    if(sprite.getPartValue(lastFrame, i) == rectType) {
                        setRect(lastFrame, i);
                        return rectBuffer;
                    }
                }
            }
            break;

        default:
            break;
        }
        // otherwise search the parts of the current frame
        if(useAnimation) {
            short frame = animator.current.sprite.getFrame();
            for(int part = 0; part < animator.current.sprite.getPartCount(frame); part++) {
                if(animator.current.sprite.getPartValue(frame, part) == rectType) {
                    setRect(frame, part);
                    return rectBuffer;
                }
            }
        } else {
            short frame = sprite.getFrame();
            for(int part = 0; part < sprite.getPartCount(frame); part++) {
                if(sprite.getPartValue(frame, part) == rectType) {
                    setRect(frame, part);
                    return rectBuffer;
                }
            }
        }
        rectBuffer[0] = rectBuffer[1] = rectBuffer[2] = rectBuffer[3] = -1;
        return rectBuffer;
    }

    public final short getBoundX() {
        if(useAnimation) {
            return (short)(animator.current.sprite.getOffsetX(animator.current.sprite.getFrame()) + animator.current.sprite.x);
        } else {
            return (short)(sprite.getOffsetX(sprite.getFrame()) + sprite.x);
        }
    }

    /**
     * ft only matters for static bodies, where it measures frame 1 instead of the current frame;
     * getHeight treats it the same way.
     */
    public final short getBoundY(boolean ft) {
        if(useAnimation) {
            return (short)(animator.current.sprite.getOffsetY(animator.current.sprite.getFrame()) + animator.current.sprite.y);
        } else {
            return (short)(sprite.getOffsetY(ft ? 1 : sprite.getFrame()) + sprite.y);
        }
    }

    public final short getWidth() {
        if(useAnimation) {
            return animator.current.sprite.getFrameWidth(animator.current.sprite.getFrame());
        } else {
            return sprite.getFrameWidth(sprite.getFrame());
        }
    }

    public final short getHeight(boolean ft) {
        if(useAnimation) {
            return animator.current.sprite.getFrameHeight(animator.current.sprite.getFrame());
        } else {
            return sprite.getFrameHeight(ft ? 1 : sprite.getFrame());
        }
    }

    /**
     * Animated origins come from animator.currentX and currentY rather than from the clip sprite's
     * x and y, which setPosition writes.
     */
    public final short getOriginX() {
        if(useAnimation) {
            return animator.currentX();
        } else {
            return (short)sprite.x;
        }
    }

    public final short getOriginY() {
        if(useAnimation) {
            return animator.currentY();
        } else {
            return (short)sprite.y;
        }
    }

    public final short getActionLength(int action) {
        if(useAnimation) {
            return (short)animator.current.sprite.getActionLength(action);
        } else {
            return (short)sprite.getActionLength(action);
        }
    }

    public final short getAction() {
        if(useAnimation) {
            return animator.currentAction();
        } else {
            return sprite.action;
        }
    }

    public final short getFrame() {
        if(useAnimation) {
            return animator.current.sprite.getFrame();
        } else {
            return sprite.getFrame();
        }
    }

    public final short getTotalFrames() {
        if(useAnimation) {
            return animator.current.sprite.totalFrames;
        } else {
            return sprite.totalFrames;
        }
    }

    /**
     * Animated bodies are idle when ticksLeft is 0, and static ones defer to Animation.isFinished.
     */
    public final boolean isIdle() {
        if(useAnimation) {
            if(animator.ticksLeft == 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return sprite.isFinished();
        }
    }

    /**
     * Starts action with next queued after it. For animated bodies it also sets ticksLeft, the
     * countdown that updateAnimation uses. When actionClipIds[action] equals startClipId, that is
     * the length of action in its clip. Otherwise it is the length of the linked action, taken
     * from the link of the current action whose clip matches. With no matching link, ticksLeft
     * stays as animator.setAction left it.
     */
    public final void setAction(int action, int next) {
        if(useAnimation) {
            animator.setAction(action);
            animator.nextAction = next;
            if(animator.actionClipIds[action] != animator.startClipId) {
                ClipLink links[];
                if((links = (ClipLink[])animator.current.actionLinks.elementAt(animator.current.sprite.action)) != null) {
                    for(int j = 0; j < links.length; j++) {
                        AnimationClip part;
                        // Every matching link overwrites ticksLeft, so the last match wins.
                        if((part = animator.findClip(links[j].clipId)).id == animator.actionClipIds[action]) {
                            animator.ticksLeft = part.sprite.getActionLength(links[j].action);
                        }
                    }
                }
            } else {
                animator.ticksLeft = animator.findClip(animator.actionClipIds[action]).sprite.getActionLength(action);
            }
        } else {
            sprite.setAction(action, 1, next);
        }
    }

    /**
     * Changes only what follows the running action; the running action and its countdown are
     * untouched.
     */
    public final void setNextAction(int action) {
        if(useAnimation) {
            animator.nextAction = action;
        } else {
            sprite.nextAction = action;
        }
    }

    /**
     * Animated bodies move only the current clip's sprite, while moveBy goes through the animator.
     */
    public final void setPosition(int x, int y) {
        if(useAnimation) {
            animator.current.sprite.setPosition(x, y);
        } else {
            sprite.setPosition(x, y);
        }
    }

    public final void moveBy(int dx, int dy) {
        if(useAnimation) {
            animator.moveBy(dx, dy);
        } else {
            sprite.moveBy(dx, dy);
        }
    }

    /**
     * Sets the action without a follow-up or countdown, and records it in savedAction for
     * setAnimationSet.
     */
    public final void setAction(int action) {
        savedAction = action;
        if(useAnimation) {
            animator.setAction(action);
        } else {
            sprite.setAction(action);
        }
    }

    /**
     * Raises the level by one unless it is already at GameConstants.maxLevel, in which case it
     * changes nothing and returns false. Rises come from GameData.getLevelRises for the level
     * before the increase. The current values of rows 0 and 1 are then refilled to their new
     * maxima, and the level-up effect is shown at the actor's origin.
     */
    public final boolean levelUp() {
        if(stats[9][0] >= GameConstants.maxLevel) {
            return false;
        }
        GameState.postEvent(1, 1);
        int rises[] = GameData.getLevelRises(stats[9][0]);
        // Rise entries map to stat rows by index, except entry 8, which goes to bonusPoints
        // instead of row 8.
        stats[9][0] = stats[9][0] + 1;
        stats[2][0] = stats[2][0] + rises[2];
        stats[6][0] = stats[6][0] + rises[6];
        stats[3][0] = stats[3][0] + rises[3];
        stats[5][0] = stats[5][0] + rises[5];
        stats[4][0] = stats[4][0] + rises[4];
        // The level bonus (the type's row, plus equipment's) adds to HP, MP, attack and defence.
        for(int i = 0; i < levelBonus.length; i++) {
            stats[i][0] += getLevelBonus(i);
        }
        // Example: base 100, equipment 20, level bonus 5 and rise 10 give a base of 115 and a
        // current of 135. Because the refill sets current to the full maximum, a level-up heals
        // completely.
        stats[0][0] = stats[0][0] + rises[0];
        stats[0][2] = getStat(0, false);
        stats[1][0] = stats[1][0] + rises[1];
        stats[1][2] = getStat(1, false);
        bonusPoints += rises[8];
        ((GameState)game.uiManager.find("UI_1")).levelUpVisible = true;
        ((GameState)game.uiManager.find("UI_1")).levelUpEffect.setAction(0, 1, 0);
        ((GameState)game.uiManager.find("UI_1")).levelUpEffect.setPosition(getOriginX(), getOriginY());
        // Sent after the increase, so it carries the new level plus one.
        GameState.postEvent(6, -1, stats[9][0] + 1);
        return true;
    }
    
    /**
     * Rebuilds the stats from the type's rows and replays level rises until row 9 reaches level,
     * posting only event 6 and showing no effect. Row 8 and column 1 are kept and levelBonus is
     * reused as it stands. bonusPoints keeps growing, so calling it twice adds the rises' entry 8
     * twice. A level at or below the type's base level leaves the base stats.
     */
    public final void levelTo(int level) {
    	for(int j = 0; j < stats.length; j++) {
            if(j == 8) {
            } else {
	            stats[j][0] = GameData.getActorTypeField(typeId, 1)[j];
	            if(j == 0) {
	            	if(GameData.getActorTypeField(typeId, 2) != null) {
	        			stats[j][0] *= GameData.getActorTypeField(typeId, 2)[0];
	        		}
	                stats[j][2] = stats[j][0];
	            }
	            if(j == 1) {
	                stats[j][2] = stats[j][0];
	            }
            }
        }
    	while(stats[9][0] < level) {
    		int rises[] = GameData.getLevelRises(stats[9][0]);
            stats[9][0] = stats[9][0] + 1;
            stats[2][0] = stats[2][0] + rises[2];
            stats[6][0] = stats[6][0] + rises[6];
            stats[3][0] = stats[3][0] + rises[3];
            stats[5][0] = stats[5][0] + rises[5];
            stats[4][0] = stats[4][0] + rises[4];
            for(int i = 0; i < levelBonus.length; i++) {
                stats[i][0] += getLevelBonus(i);
            }
            stats[0][0] = stats[0][0] + rises[0];
            stats[0][2] = getStat(0, false);
            stats[1][0] = stats[1][0] + rises[1];
            stats[1][2] = getStat(1, false);
            bonusPoints += rises[8];
            GameState.postEvent(6, -1, stats[9][0] + 1);
    	}
    }

    /**
     * Sets or adds to the stored count through GameData.setItemCount. When that returns false, the
     * id is added to itemIds if it is absent. The item event carrying itemId and count is posted
     * either way.
     */
    public final void addItem(int itemId, int count, boolean relative) {
    	// When setItemCount returns false, the id is added to itemIds if absent, so the list
    	// holds no duplicates.
    	if(GameData.setItemCount(itemId, count, relative)) {
    		;
    	} else {
    		boolean exists = false;
	        for(int i = 0; i < itemIds.size(); i++) {
	            if(((Integer)itemIds.elementAt(i)).intValue() != itemId) {
	            } else {
		            exists = true;
		            break;
	            }
	        }
	        if(!exists) {
	        	itemIds.addElement(new Integer(itemId));
	        }
    	}
        GameState.postEvent(2, itemId, count);
    }

    /**
     * Applies an item's field-1 row to the base stats: entry 4 goes to row 2, 5 to row 3, 6 to row
     * 5, 7 to row 4 and 8 to row 6. When entry 10 is 3, entries 2 and 3 add to the current amounts
     * of rows 0 and 1; otherwise they raise those bases. The current values are then capped, one
     * unit is taken from the stored count, and true is returned.
     */
    public final boolean useItem(int itemId) {
        short itemStats[] = GameData.getItemField(itemId, 1);
        this.stats[2][0] = this.stats[2][0] + itemStats[4];
        this.stats[6][0] = this.stats[6][0] + itemStats[8];
        this.stats[3][0] = this.stats[3][0] + itemStats[5];
        this.stats[5][0] = this.stats[5][0] + itemStats[6];
        this.stats[4][0] = this.stats[4][0] + itemStats[7];
        if(itemStats[10] == 3) {
            this.stats[0][2] = this.stats[0][2] + itemStats[2];
            this.stats[1][2] = this.stats[1][2] + itemStats[3];
        } else {
            this.stats[0][0] = this.stats[0][0] + itemStats[2];
            this.stats[1][0] = this.stats[1][0] + itemStats[3];
        }
        // Capping example: current 80 of 100 with a +30 item becomes 110, then 100.
        if(this.stats[0][2] > getStat(0, false)) {
            this.stats[0][2] = getStat(0, false);
        }
        if(this.stats[1][2] > getStat(1, false)) {
            this.stats[1][2] = getStat(1, false);
        }
        GameData.setItemCount(itemId, -1, true);
        return true;
    }

    /**
     * A negative itemId unequips the slot of item -itemId. The stats and levelBonus removed are
     * those of the item now in that slot. When returnOldItem is set, -itemId itself goes back to
     * the inventory. This path returns true.
     */
    public final boolean equipItem(int itemId) {
        if(itemId < 0) {
            // a negative id takes the item off its slot
            short itemStats[] = GameData.getItemField(-itemId, 1);
            if(equipIds[itemStats[10]] != -1) {
                short equippedStats[] = GameData.getItemField(equipIds[itemStats[10]], 1);
                this.stats[2][1] = this.stats[2][1] - equippedStats[4];
                this.stats[6][1] = this.stats[6][1] - equippedStats[8];
                this.stats[3][1] = this.stats[3][1] - equippedStats[5];
                this.stats[5][1] = this.stats[5][1] - equippedStats[6];
                this.stats[4][1] = this.stats[4][1] - equippedStats[7];
                this.stats[0][1] = this.stats[0][1] - equippedStats[2];
                this.stats[1][1] = this.stats[1][1] - equippedStats[3];
                if(GameData.getItemField(equipIds[itemStats[10]], 2) != null) {
                	short equippedLevelBonus[] = GameData.getItemField(equipIds[itemStats[10]], 2);
                	levelBonus[2] = levelBonus[2] - equippedLevelBonus[2];
                	levelBonus[3] = levelBonus[3] - equippedLevelBonus[3];
                	levelBonus[0] = levelBonus[0] - equippedLevelBonus[0];
                	levelBonus[1] = levelBonus[1] - equippedLevelBonus[1];
                }
                if(this.stats[0][2] > getStat(0, false)) {
                    this.stats[0][2] = getStat(0, false);
                }
                if(this.stats[1][2] > getStat(1, false)) {
                    this.stats[1][2] = getStat(1, false);
                }
                if(itemStats[10] == 0) {
                    weaponSpriteId = -1;
                    setAnimationSet(equippedStats[1] + "", "1");
                }
            }
            if(returnOldItem) {
	            boolean exists = false;
		        for(int i = 0; i < itemIds.size(); i++) {
		            if(((Integer)itemIds.elementAt(i)).intValue() != -itemId) {
		            } else {
		            	GameData.setItemCount(-itemId, 1, true);
			            exists = true;
			            break;
		            }
		        }
		        if(!exists) {
		        	addItem(-itemId, 1, false);
		        }
            }
            equipIds[itemStats[10]] = -1;
            // returnOldItem is a static flag that is reset to true after every equip or unequip. A
            // caller that wants to suppress the return of the old item must clear it right before
            // each call.
            returnOldItem = true;
            return true;
        }
        // On the equip path, any item already in the slot is subtracted and, if returnOldItem is
        // set, returned to the inventory. The new item's bonuses then go into column 1 and its
        // field-2 entries into levelBonus. Returns true only when an item was replaced.
        short itemStats[] = GameData.getItemField(itemId, 1);
        boolean replaced = false;
        if(equipIds[itemStats[10]] != -1) {
            short equippedStats[] = GameData.getItemField(equipIds[itemStats[10]], 1);
            this.stats[2][1] = this.stats[2][1] - equippedStats[4];
            this.stats[6][1] = this.stats[6][1] - equippedStats[8];
            this.stats[3][1] = this.stats[3][1] - equippedStats[5];
            this.stats[5][1] = this.stats[5][1] - equippedStats[6];
            this.stats[4][1] = this.stats[4][1] - equippedStats[7];
            this.stats[0][1] = this.stats[0][1] - equippedStats[2];
            this.stats[1][1] = this.stats[1][1] - equippedStats[3];
            if(GameData.getItemField(equipIds[itemStats[10]], 2) != null) {
            	short equippedLevelBonus[] = GameData.getItemField(equipIds[itemStats[10]], 2);
            	levelBonus[2] = levelBonus[2] - equippedLevelBonus[2];
            	levelBonus[3] = levelBonus[3] - equippedLevelBonus[3];
            	levelBonus[0] = levelBonus[0] - equippedLevelBonus[0];
            	levelBonus[1] = levelBonus[1] - equippedLevelBonus[1];
            }
            if(returnOldItem) {
	            boolean exists = false;
		        // A held id gets its count raised by one; otherwise addItem stores an absolute
		        // count of 1 and lists the id.
		        for(int i = 0; i < itemIds.size(); i++) {
		            if(((Integer)itemIds.elementAt(i)).intValue() != equipIds[itemStats[10]]) {
		            } else {
			            GameData.setItemCount(equipIds[itemStats[10]], 1, true);
			            exists = true;
			            break;
		            }
		        }
		        if(!exists) {
	        		addItem(equipIds[itemStats[10]], 1, false);
		        }
            }
            replaced = true;
        }
        
        this.stats[2][1] = this.stats[2][1] + itemStats[4];
        this.stats[6][1] = this.stats[6][1] + itemStats[8];
        this.stats[3][1] = this.stats[3][1] + itemStats[5];
        this.stats[5][1] = this.stats[5][1] + itemStats[6];
        this.stats[4][1] = this.stats[4][1] + itemStats[7];
        this.stats[0][1] = this.stats[0][1] + itemStats[2];
        this.stats[1][1] = this.stats[1][1] + itemStats[3];
        if(GameData.getItemField(itemId, 2) != null) {
        	short itemLevelBonus[] = GameData.getItemField(itemId, 2);
        	levelBonus[2] = levelBonus[2] + itemLevelBonus[2];
        	levelBonus[3] = levelBonus[3] + itemLevelBonus[3];
        	levelBonus[0] = levelBonus[0] + itemLevelBonus[0];
        	levelBonus[1] = levelBonus[1] + itemLevelBonus[1];
        }
        // Capping after both the removal and the addition handles a swap to a smaller bonus: a
        // full 120 with a +20 item replaced by a +5 item becomes 105.
        if(this.stats[0][2] > getStat(0, false)) {
            this.stats[0][2] = getStat(0, false);
        }
        if(this.stats[1][2] > getStat(1, false)) {
            this.stats[1][2] = getStat(1, false);
        }
        equipIds[itemStats[10]] = itemId;
        // Slot 0 also swaps the animation clip. Because equipIds has already been updated,
        // currentSpriteId is read from the new item, just as nextSpriteId is.
        if(itemStats[10] == 0) {
        	short currentSpriteId = -1;
	        if(equipIds[itemStats[10]] != -1) {
	        	currentSpriteId = GameData.getItemField(equipIds[itemStats[10]], 1)[1];
	        }
	        short nextSpriteId = GameData.getItemField(itemId, 1)[1];
	        weaponSpriteId = nextSpriteId;
	        setAnimationSet(currentSpriteId + "", nextSpriteId + "");
        }
        returnOldItem = true;
        return replaced;
    }

    /**
     * Removes the item in slot and returns it to the inventory whatever returnOldItem holds, and
     * for slot 0 also resets the weapon clip. Returns false with nothing changed when the slot is
     * empty.
     */
    public final boolean unequipSlot(int slot) {
        if(equipIds[slot] == -1) {
            return false;
        }
        short itemStats[] = GameData.getItemField(equipIds[slot], 1);
        if(GameData.getItemField(equipIds[slot], 2) != null) {
        	short itemLevelBonus[] = GameData.getItemField(equipIds[slot], 2);
        	levelBonus[2] = levelBonus[2] - itemLevelBonus[2];
        	levelBonus[3] = levelBonus[3] - itemLevelBonus[3];
        	levelBonus[0] = levelBonus[0] - itemLevelBonus[0];
        	levelBonus[1] = levelBonus[1] - itemLevelBonus[1];
        }
        this.stats[2][1] = this.stats[2][1] - itemStats[4];
        this.stats[6][1] = this.stats[6][1] - itemStats[8];
        this.stats[3][1] = this.stats[3][1] - itemStats[5];
        this.stats[5][1] = this.stats[5][1] - itemStats[6];
        this.stats[4][1] = this.stats[4][1] - itemStats[7];
        this.stats[0][1] = this.stats[0][1] - itemStats[2];
        this.stats[1][1] = this.stats[1][1] - itemStats[3];
        if(this.stats[0][2] > getStat(0, false)) {
            this.stats[0][2] = getStat(0, false);
        }
        if(this.stats[1][2] > getStat(1, false)) {
            this.stats[1][2] = getStat(1, false);
        }
        boolean exists = false;
        for(int i = 0; i < itemIds.size(); i++) {
            if(((Integer)itemIds.elementAt(i)).intValue() != equipIds[slot]) {
	        } else {
		        GameData.setItemCount(equipIds[slot], 1, true);
			    exists = true;
			    break;
	        }
	    }
	    if(!exists) {
	        addItem(equipIds[slot], 1, false);
	    }
        equipIds[slot] = -1;
        if(slot == 0) {
	        weaponSpriteId = -1;
	        // The clip named after the removed weapon's sprite id is rebuilt from sprite id "1",
	        // as in the unequip path of equipItem.
	        setAnimationSet(itemStats[1] + "", "1");
        }
        return true;
    }

    /**
     * Drops this actor's arrays and its game reference, empties its lists and frees the body; the
     * actor cannot be drawn or updated afterwards.
     */
    public final void release() {
        stats = null;
        comboStages = null;
        rectBuffer = null;
        game = null;
        itemIds.removeAllElements();
        itemIds = null;
        equipIds = null;
        positionBuffer = null;
        skillRotation = null;
        combatStats = null;
        skillSlots = null;
        slotCooldowns = null;
        chatLines.removeAllElements();
        if(useAnimation) {
            animator.reset();
        } else {
            sprite.release();
        }
    }

    /**
     * This returns false when the movement box touches the actor's collision part (part 1 of the
     * last frame). Animated actors moving in directions 4–7 (moveDirection) are also nudged out by moveStep. Dead
     * actors never block.
     */
    public final boolean isClear(int left, int top, int width, int height) {
        if(dead) {
            return true;
        }
        if(useAnimation) {
            // Only animated bodies set GameState.hitChecked.
            GameState.hitChecked = true;
            short frame = animator.current.sprite.getFrame();
            // A cheap test against the whole current frame comes first, and no overlap there means
            // clear.
            if(!GameMath.intersects(left, top, width, height, animator.current.sprite.getOffsetX(frame) + animator.current.sprite.x, animator.current.sprite.getOffsetY(frame) + animator.current.sprite.y, animator.current.sprite.getFrameWidth(frame), animator.current.sprite.getFrameHeight(frame))) {
                return true;
            }
            int lastFrame = animator.current.sprite.frames.length - 1;
            int partX = animator.current.sprite.getPartX(lastFrame, 1) + animator.current.sprite.x;
            int partY = animator.current.sprite.getPartY(lastFrame, 1) + animator.current.sprite.y;
            int partWidth = animator.current.sprite.getPartWidth(lastFrame, 1);
            int partHeight = animator.current.sprite.getPartHeight(lastFrame, 1);
            if(GameMath.intersects(left, top, width, height, partX, partY, partWidth, partHeight)) {
                // pushed along the direction given by moveDirection
                switch(moveDirection) {
                case 4:
                case 6:
                    // Push example for directions 4 and 6, with a box at left 100 and width 16. A
                    // part starting at 96 moves the actor left by moveStep, and one ending past
                    // 116 moves it right. Either way the box counts as blocked.
                    if(partX < left) {
                        animator.moveBy(-moveStep, 0);
                    } else if(partX + partWidth > left + width) {
                        animator.moveBy(moveStep, 0);
                    }
                    return false;

                case 5:
                case 7:
                    if(partY < top) {
                        animator.moveBy(0, -moveStep);
                    } else if(partY + partHeight > top + height) {
                        animator.moveBy(0, moveStep);
                    }
                    return false;

                // For other directions, an overlap on an animated body falls out of the switch and
                // is reported as clear.
                default:
                    break;
                }
            }
        } else {
            short frame = sprite.getFrame();
            if(!GameMath.intersects(left, top, width, height, sprite.getOffsetX(frame) + sprite.x, sprite.getOffsetY(frame) + sprite.y, sprite.getFrameWidth(frame), sprite.getFrameHeight(frame))) {
                return true;
            }
            int lastFrame = sprite.frames.length - 1;
            if(GameMath.intersects(left, top, width, height, sprite.getPartX(lastFrame, 1) + sprite.x, sprite.getPartY(lastFrame, 1) + sprite.y, sprite.getPartWidth(lastFrame, 1), sprite.getPartHeight(lastFrame, 1))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fires the queued skill. Facing is 1 or 3 from the facing tables, or else from the action
     * modulo 4, and stays 0 when neither matches. aiMode 0 also switches to an attack action,
     * while the other modes only create the Attack. pendingSkill is cleared whether or not
     * anything was cast.
     */
    public final void castPendingSkill(Vector attacks) {
        if(pendingSkill == -1) {
            return;
        }
        int facing = 0;
        for(int i = 0; i < comboStages.length; i++) {
            if(getAction() == GameConstants.facingRight[i]) {
                facing = 1;
                break;
            }
            if(getAction() == GameConstants.facingLeft[i]) {
                facing = 3;
                break;
            }
        }
        if(facing == 0) {
            if(getAction() % 4 == 1) {
                facing = 1;
            }
            if(getAction() % 4 == 3) {
                facing = 3;
            }
        }
        SkillDef skill;
        if(aiMode == 0) {
            skill = GameData.getSkill(skillSlots[pendingSkill]);
            // Kind 1 plays action 9 or 11 and spawns the Attack at the actor's origin.
            if(skill.kind == 1) {
                if(facing == 1) {
                    setAction(9, 1);
                } else {
                    setAction(11, 3);
                }
                attacks.addElement(new Attack(side == 0 ? 1 : 0, facing, getOriginX(), getOriginY(), this, skill, game.tileMap));
            } else if(skill.kind == 2) {
                if(facing == 1) {
                    setAction(skill.actionLeft, 1);
                } else {
                    setAction(skill.actionRight, 3);
                }
                formulaId = skill.rank;
                combatStats[6] = skill.statA;
                combatStats[5] = skill.statB;
                skillQueued = false;
                forced = true;
            } else if(skill.kind == 3) {
                if(facing == 1) {
                    setAction(9, 1);
                } else {
                    setAction(11, 3);
                }
                attacks.addElement(new Attack(side == 0 ? 1 : 0, facing, game.tileMap.originX + GameConstants.screenWidth / 2, game.tileMap.originY + GameConstants.screenHeight / 2, this, skill, game.tileMap));
            }
        } else if(aiMode == 3) {
            skill = GameData.getSkill(pendingSkill);
            attacks.addElement(new Attack(side == 0 ? 1 : 0, facing, getOriginX(), getOriginY(), this, skill, game.tileMap));
        } else if(aiMode == 8) {
	    	skill = GameData.getSkill(pendingSkill);
	        attacks.addElement(new Attack(side == 0 ? 1 : 0, facing, getOriginX(), getOriginY(), this, skill, game.tileMap));
	    } else if(aiMode == 9) {
	    	// aiMode 9 spawns its Attack on the first actor in GameState.actors instead of on
	    	// itself.
	    	GameActor player = (GameActor)GameState.actors.elementAt(0);
	    	skill = GameData.getSkill(pendingSkill);
	        attacks.addElement(new Attack(side == 0 ? 1 : 0, facing, player.getOriginX(), player.getOriginY(), this, skill, game.tileMap));
	    }
        pendingSkill = -1;
    }

    /**
     * Resolves one hit on target and returns -1 for no hit, 0 for a miss, or the damage, doubled
     * and flagged with GameState.CRITICAL on a critical. Targets in aiMode 8 or 9 are never hit.
     * The melee modes compare boxes, while aiMode 2 spawns a Walker for each type-2 point and
     * returns -1.
     */
    public final int attackTarget(GameActor target, String formula, Vector walkers) {
    	if(target.aiMode == 8) {
			return -1;
		} else if(target.aiMode == 9) {
			return -1;
		}
        boolean crit = false;
        boolean miss = false;
        if(aiMode == 0 || aiMode == 1 || aiMode == 3 || aiMode == 4 || aiMode == 8 || aiMode == 9) {
            // The row is a ceiling division of origin Y by tileSize. Actors more than one row
            // apart cannot hit unless the attacker is forced.
            int row = getOriginY() / GameConstants.tileSize + (getOriginY() % GameConstants.tileSize > 0 ? 1 : 0);
            int targetRow = target.getOriginY() / GameConstants.tileSize + (target.getOriginY() % GameConstants.tileSize > 0 ? 1 : 0);
            // With tileSize 16, y 32 gives row 2 and y 33 gives row 3, so from row 2 only target
            // rows 1 to 3 are in reach.
            if(!forced && (row < targetRow - 1 || row > targetRow + 1)) {
                return -1;
            }
            // Parts tagged 4 in the active sprite's current frame are hit boxes. The first one
            // outside the target's frame bounds ends the check with -1, while one inside the
            // bounds that misses the body box moves on to the next part.
            for(int i = 0; i < getPartCount(false); i++) {
                if(getPartValue(i, false) == 4) {
                    if(useAnimation) {
                        rectBuffer[0] = animator.activeSprite().getPartX(animator.activeSprite().getFrame(), i) + animator.activeSprite().x;
                        rectBuffer[1] = animator.activeSprite().getPartY(animator.activeSprite().getFrame(), i) + animator.activeSprite().y;
                        rectBuffer[2] = animator.activeSprite().getPartWidth(animator.activeSprite().getFrame(), i);
                        rectBuffer[3] = animator.activeSprite().getPartHeight(animator.activeSprite().getFrame(), i);
                    } else {
                        rectBuffer[0] = sprite.getPartX(sprite.getFrame(), i) + sprite.x;
                        rectBuffer[1] = sprite.getPartY(sprite.getFrame(), i) + sprite.y;
                        rectBuffer[2] = sprite.getPartWidth(sprite.getFrame(), i);
                        rectBuffer[3] = sprite.getPartHeight(sprite.getFrame(), i);
                    }
                    int hitX = rectBuffer[0];
                    int hitY = rectBuffer[1];
                    int hitWidth = rectBuffer[2];
                    int hitHeight = rectBuffer[3];
                    if(!GameMath.intersects(target.getBoundX(), target.getBoundY(false), target.getWidth(), target.getHeight(false), hitX, hitY, hitWidth, hitHeight)) {
                        return -1;
                    }
                    // getRect(3) fills the target's own rectBuffer, so bodyRect stays valid while
                    // this actor's buffer holds the hit box.
                    int bodyRect[] = target.getRect(3);
                    if(GameMath.intersects(bodyRect[0], bodyRect[1], bodyRect[2], bodyRect[3], hitX, hitY, hitWidth, hitHeight)) {
                        actionCode = getAction();
                        actionParam = getFrame();
                        int hitBonus = 0, evadeBonus = 0, critRate = 0, atkPercent = 0, defPercent = 0;
                        // An item in slot 6 supplies effect pairs of code and value. On the
                        // attacker, codes 1, 3 and 4 give attack percent, crit chance and hit; on
                        // the target, codes 2 and 5 give defence percent and evasion. A later pair
                        // with the same code replaces an earlier one.
                        if(equipIds[6] != -1) {
                            String effects[][] = (String[][])GameData.getAchievementField(equipIds[6], 6);
                            for(int j = 0; j < effects.length; j++) {
                                switch(Integer.parseInt(effects[j][0])) {
                                case 1:
                                    atkPercent = Integer.parseInt(effects[j][1]);
                                    break;

                                case 3:
                                    critRate = Integer.parseInt(effects[j][1]);
                                    break;

                                case 4:
                                    hitBonus = Integer.parseInt(effects[j][1]);
                                    break;

                                default:
                                    break;
                                }
                            }
                        }
                        if(target.equipIds[6] != -1) {
                            String effects[][] = (String[][])GameData.getAchievementField(target.equipIds[6], 6);
                            for(int j = 0; j < effects.length; j++) {
                                switch(Integer.parseInt(effects[j][0])) {
                                case 2:
                                    defPercent = Integer.parseInt(effects[j][1]);
                                    break;

                                case 5:
                                    evadeBonus = Integer.parseInt(effects[j][1]);
                                    break;

                                default:
                                    break;
                                }
                            }
                        }
                        int hitChance = getStat(4, false) + hitBonus;
                        int evade = target.getStat(5, false) + evadeBonus;
                        int critChance = getStat(6, false) + critRate;
                        // Example: hit 90 against evasion 20 leaves 70, so a roll above 70 misses,
                        // and a crit happens when crit chance is above its own roll. A miss
                        // returns 0 before any damage or hurt reaction.
                        if(hitChance - evade < GameMath.randomInt(0, 99)) {
                            miss = true;
                        }
                        if(critChance > GameMath.randomInt(0, 99)) {
                            crit = true;
                        }
                        if(miss) {
                            return 0;
                        }
                        // Attack 50 with a 20 percent bonus gives 50*120/100 = 60; defence is
                        // scaled the same way by the target's defPercent.
                        combatStats[1] = getStat(2, false) * (atkPercent + 100) / 100;
                        combatStats[2] = getStat(3, false);
                        combatStats[3] = target.getStat(2, false);
                        combatStats[4] = target.getStat(3, false) * (defPercent + 100) / 100;
                        int damage = GameMath.computeDamage(formula, combatStats);
                        // A negative scaled defence forces damage to 1, whatever computeDamage
                        // returned.
                        if(combatStats[4] < 0) {
                            damage = 1;
                        }
                        boolean hitReaction = false;
                        boolean turned = false;
                        // Only targets in aiMode 0, 1 or 2 react, not when the attacker is forced,
                        // and only if the target's row-10 base is non-zero.
                        if(target.aiMode == 0 || target.aiMode == 1 || target.aiMode == 2) {
                            hitReaction = true;
                        }
                        if(forced) {
                            hitReaction = false;
                        }
                        // the target plays its hurt animation facing its own direction
                        for(int j = 0; j < comboStages.length; j++) {
                            if(target.getAction() == GameConstants.facingRight[j] && hitReaction && target.stats[10][0] != 0) {
                                target.setAction(13, 1);
                                turned = true;
                                break;
                            }
                            if(target.getAction() == GameConstants.facingLeft[j] && hitReaction && target.stats[10][0] != 0) {
                                target.setAction(15, 3);
                                turned = true;
                                break;
                            }
                        }
                        if(!turned) {
                            if(target.getAction() % 4 == 1 && hitReaction && target.stats[10][0] != 0) {
                                target.setAction(13, 1);
                            } else if(target.getAction() % 4 == 3 && hitReaction && target.stats[10][0] != 0) {
                                target.setAction(15, 3);
                            }
                        }
                        // Clearing the target's comboStages and marking it staggered happens only when a
                        // hurt reaction was played.
                        if(hitReaction && target.stats[10][0] != 0) {
                            for(int j = 0; j < comboStages.length; j++) {
                                target.comboStages[j] = 0;
                            }
                            target.staggered = true;
                        }
                        // A normal hit deals at least 1, and a critical at least 2 before the flag
                        // is added.
                        if(damage <= 0) {
                            damage = 1;
                        }
                        // a critical hit doubles the damage and is marked in bit 28
                        if(crit) {
                            damage = GameState.CRITICAL | damage << 1;
                        }
                        return damage;
                    }
                }
            }
        } else if(aiMode == 2) {
            // aiMode 2 rolls damage the same way for each type-2 point of the current frame, but a
            // miss becomes 0 after the crit step. A Walker carrying that damage is placed at the
            // first type-2 point. No boxes or rows are compared here.
            for(int i = 0; i < (useAnimation ? animator.current.sprite.getPointCount(animator.current.sprite.getFrame()) : sprite.getPointCount(sprite.getFrame())); i++) {
                if((useAnimation ? animator.current.sprite.getPointType(animator.current.sprite.getFrame(), i) : sprite.getPointType(sprite.getFrame(), i)) == 2) {
                    actionCode = getAction();
                    actionParam = getFrame();
                    int hitBonus = 0, evadeBonus = 0, critRate = 0, atkPercent = 0, defPercent = 0;
                    if(equipIds[6] != -1) {
                        String effects[][] = (String[][])GameData.getAchievementField(equipIds[6], 6);
                        for(int j = 0; j < effects.length; j++) {
                            switch(Integer.parseInt(effects[j][0])) {
                            case 1:
                                atkPercent = Integer.parseInt(effects[j][1]);
                                break;

                            case 3:
                                critRate = Integer.parseInt(effects[j][1]);
                                break;

                            case 4:
                                hitBonus = Integer.parseInt(effects[j][1]);
                                break;

                            default:
                                break;
                            }
                        }
                    }
                    if(target.equipIds[6] != -1) {
                        String effects[][] = (String[][])GameData.getAchievementField(target.equipIds[6], 6);
                        for(int j = 0; j < effects.length; j++) {
                            switch(Integer.parseInt(effects[j][0])) {
                            case 2:
                                defPercent = Integer.parseInt(effects[j][1]);
                                break;

                            case 5:
                                evadeBonus = Integer.parseInt(effects[j][1]);
                                break;

                            default:
                                break;
                            }
                        }
                    }
                    int hitChance = getStat(4, false) + hitBonus;
                    int evade = target.getStat(5, false) + evadeBonus;
                    int critChance = getStat(6, false) + critRate;
                    if(hitChance - evade < GameMath.randomInt(0, 99)) {
                        miss = true;
                    }
                    if(critChance > GameMath.randomInt(0, 99)) {
                        crit = true;
                    }
                    combatStats[1] = getStat(2, false) * (atkPercent + 100) / 100;
                    combatStats[2] = getStat(3, false);
                    combatStats[3] = target.getStat(2, false);
                    combatStats[4] = target.getStat(3, false) * (defPercent + 100) / 100;
                    int damage = GameMath.computeDamage(formula, combatStats);
                    if(damage <= 0) {
                        damage = 1;
                    }
                    if(crit) {
                        damage = GameState.CRITICAL | damage << 1;
                    }
                    if(miss) {
                        damage = 0;
                    }
                    for(int j = 0; j < (useAnimation ? animator.current.sprite.getPointCount(getFrame()) : sprite.getPointCount(getFrame())); j++) {
                        if((useAnimation ? animator.current.sprite.getPointType(getFrame(), j) : sprite.getPointType(getFrame(), j)) == 2) {
                            int x = getFrameOffset(getFrame(), j)[0];
                            int y = getFrameOffset(getFrame(), j)[1];
                            walkers.addElement(new Walker(target, game.tileMap, x, y, damage));
                            break;
                        }
                    }
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Returns column 2 when current is true, or else base plus equipment; for example, base 100
     * and equipment 20 give 120.
     */
    public final int getStat(int index, boolean current) {
        if(!current) {
            return stats[index][0] + stats[index][1];
        } else {
            return stats[index][2];
        }
    }
    
    public final int getLevelBonus(int index) {
    	return levelBonus[index];
    }

    /**
     * Changes row index in the current column when current is set, or in the base column
     * otherwise, by value when relative and to value when not. Experience changes are dropped at
     * max level. For rows 0 and 1 the current value is then clamped to between 0 and the maximum.
     * Row 8 posts an event with value as given.
     */
    public final void modifyStat(boolean current, boolean relative, int index, int value) {
        if(index == 7 && stats[9][0] >= GameConstants.maxLevel) {
            return;
        }
        if(relative) {
            if(current) {
                stats[index][2] = stats[index][2] + value;
            } else {
                stats[index][0] = stats[index][0] + value;
            }
        } else if(current) {
            stats[index][2] = value;
        } else {
            stats[index][0] = value;
        }
        if(index == 0 || index == 1) {
            if(stats[index][2] > getStat(index, false)) {
                stats[index][2] = getStat(index, false);
            } else if(stats[index][2] < 0) {
                stats[index][2] = 0;
            }
        }
        if(index == 7 && stats[9][0] < GameConstants.maxLevel) {
            // Experience (index 7) can trigger repeated level-ups. Each pass subtracts the
            // threshold for the current level from levelUpExp and shows a message. The loop stops
            // at maxLevel or when experience falls below the next threshold.
            for(; stats[9][0] < GameConstants.maxLevel && getStat(7, false) >= GameConstants.levelUpExp[getStat(9, false)]; ((GameState)game.uiManager.find("UI_1")).messageLog.show(new StringBuffer().append("\u7B49\u7EA7\u63D0\u5347\u5230\uFF1A").append(getStat(9, false) + 1).append("\u7EA7\uFF01").toString())) {
                // Example: at level 3 with levelUpExp[3] of 100 and levelUpExp[4] of 120,
                // experience 250 drops to 150 at level 4, then to 30 at level 5.
                stats[index][0] -= GameConstants.levelUpExp[getStat(9, false)];
                levelUp();
            }
        }
        if(index == 8) {
            GameState.postEvent(2, value);
        }
    }

    /**
     * Rebuilds one clip of an animated body. The clip named currentId, or the clip at index 1 when
     * none matches, has its sprite released and replaced by the sprite files for nextId. Static
     * bodies are left unchanged.
     */
    public final void setAnimationSet(String currentId, String nextId) {
        if(useAnimation) {
            AnimationClip clip = null;
            int index = 0;
            // The condition assigns clip before comparing and a non-match resets it to null, so
            // clip is non-null only when the loop stopped on a match.
            for(; index < animator.clips.size() && !(clip = (AnimationClip)animator.clips.elementAt(index)).clipName.equals(currentId); index++) {
                clip = null;
            }
            if(clip == null) {
                clip = (AnimationClip)animator.clips.elementAt(1);
            }
            if(clip != null) {
                clip.sprite.release();
                clip.sprite = null;
                clip.sprite = new Animation("/animation/" + nextId + ".sp3", "/animation/" + Game.findSpriteGroup(String.valueOf(nextId)));
            }
            // The saved action is reapplied after the clip's sprite is rebuilt.
            animator.setAction(savedAction);
        }
    }

    public final void clearActionIfIdle() {
        // Actions 0 to 3 count as idle and clear the recorded hit action and frame.
        if(getAction() == 0 || getAction() == 2 || getAction() == 3 || getAction() == 1) {
            actionCode = -1;
            actionParam = -1;
        }
    }

    /**
     * With currentClip false it reads the animator's active sprite, and reports 0 parts if that
     * throws.
     */
    public final int getPartCount(boolean currentClip) {
        if(useAnimation) {
            if(currentClip) {
                return animator.current.sprite.getPartCount(animator.current.sprite.getFrame());
            }
            try {
                return animator.activeSprite().getPartCount(animator.activeSprite().getFrame());
            } catch(Exception exception) {
                return 0;
            }
        } else {
            return sprite.getPartCount(sprite.getFrame());
        }
    }

    public final int getPartValue(int part, boolean currentClip) {
        if(useAnimation) {
            if(currentClip) {
                return animator.current.sprite.getPartValue(animator.current.sprite.getFrame(), part);
            } else {
                return animator.activeSprite().getPartValue(animator.activeSprite().getFrame(), part);
            }
        } else {
            return sprite.getPartValue(sprite.getFrame(), part);
        }
    }

    /**
     * Position of point part in frame, in world coordinates, written into the shared
     * positionBuffer.
     */
    public final int[] getFrameOffset(int frame, int part) {
        if(useAnimation) {
            positionBuffer[0] = animator.current.sprite.getPointX(frame, part) + animator.currentX();
            positionBuffer[1] = animator.current.sprite.getPointY(frame, part) + animator.currentY();
            return positionBuffer;
        } else {
            positionBuffer[0] = sprite.getPointX(frame, part) + sprite.x;
            positionBuffer[1] = sprite.getPointY(frame, part) + sprite.y;
            return positionBuffer;
        }
    }

    public final int getFrameTotal() {
        if(useAnimation) {
            return animator.current.sprite.frames.length;
        } else {
            return sprite.frames.length;
        }
    }

    /**
     * Returns the script of the first eligible trigger that overlaps the actor's collision part,
     * or null. When activeTriggerIds is set, only listed ids are eligible. Kind 1 needs an
     * overlap. Kind 2 needs an overlap on animated bodies, where it also sets forcedTarget, and
     * GameMath.contacts on static ones.
     */
    public final String[][] checkTriggers(Vector triggers) {
        for(int i = 0; i < triggers.size(); i++) {
        	boolean active = false;
            if(((GameState)game.uiManager.find("UI_1")).activeTriggerIds != null) {
            	for(int k = 0; k < ((GameState)game.uiManager.find("UI_1")).activeTriggerIds.length; k++) {
	                if(((TargetInfo)triggers.elementAt(i)).id == ((GameState)game.uiManager.find("UI_1")).activeTriggerIds[k]) {
	                    active = true;
	                    break;
	                }
	            }
            } else {
            	// Without active trigger ids, every trigger follows CommandHandler.triggersActive.
            	active = CommandHandler.triggersActive;
            }
            if(active) {
                TargetInfo trigger = (TargetInfo)triggers.elementAt(i);
                int lastFrame;
                if(useAnimation) {
                    lastFrame = animator.current.sprite.frames.length - 1;
                    int partX = animator.current.sprite.getPartX(lastFrame, 1) + animator.current.sprite.x;
                    int partY = animator.current.sprite.getPartY(lastFrame, 1) + animator.current.sprite.y;
                    int partWidth = animator.current.sprite.getPartWidth(lastFrame, 1);
                    int partHeight = animator.current.sprite.getPartHeight(lastFrame, 1);
                    // Triggers are tried in Vector order. While the first overlapping one keeps
                    // overlapping, it returns null and later overlapping triggers are not reached.
                    switch(trigger.kind) {
                        case 1:
	                        if(GameMath.intersects(trigger.x, trigger.y, trigger.width(), trigger.height(), partX, partY, partWidth, partHeight)) {
	                            // A trigger that is still overlapping from the last call returns
	                            // null, so it fires once per entry. lastTriggerId is cleared only when
	                            // no visible trigger overlaps.
	                            if(lastTriggerId == trigger.id) {
	                                return null;
	                            }
	                            lastTriggerId = trigger.id;
	                            return trigger.script;
	                        }
	                        break;
	                    case 2:
	                        if(GameMath.intersects(trigger.x, trigger.y, trigger.width(), trigger.height(), partX, partY, partWidth, partHeight)) {
	                            if(lastTriggerId == trigger.id) {
	                                return null;
	                            }
	                            forcedTarget = true;
	                            lastTriggerId = trigger.id;
	                            return trigger.script;
	                        }
	                        break;
	                    default:
	                        break;
	                    }
                } else {
                    lastFrame = sprite.frames.length - 1;
                    int partX = sprite.getPartX(lastFrame, 1) + sprite.x;
                    int partY = sprite.getPartY(lastFrame, 1) + sprite.y;
                    int partWidth = sprite.getPartWidth(lastFrame, 1);
                    int partHeight = sprite.getPartHeight(lastFrame, 1);
                    switch(trigger.kind) {
                        case 1:
	                        if(GameMath.intersects(trigger.x, trigger.y, trigger.width(), trigger.height(), partX, partY, partWidth, partHeight)) {
	                            if(lastTriggerId == trigger.id) {
	                                return null;
	                            }
	                            lastTriggerId = trigger.id;
	                            return trigger.script;
	                        }
	                        break;
	                    case 2:
	                        if(GameMath.contacts(trigger.x, trigger.y, trigger.width(), trigger.height(), partX, partY, partWidth, partHeight)) {
	                            if(lastTriggerId == trigger.id) {
	                                return null;
	                            }
	                            lastTriggerId = trigger.id;
	                            return trigger.script;
	                        }
	                        break;
	                    default:
	                        break;
	                    }
                }
            }
        }
        lastTriggerId = -1;
        return null;
    }

    /**
     * Streams this actor for load. maxLevel is global but written here, the stats grid and
     * levelBonus go out without their sizes, and the slot-skill count is written as a byte while
     * the other counts are ints.
     */
    public final void save(DataOutputStream stream) throws IOException {
        // Save layout: maxLevel, then the stats grid, item ids, flags, slot skill indexes, skill
        // slots, equipment, movement, position, chat lines, weaponSpriteId, levelBonus, and
        // slot-5 charges. load must read the fields in exactly this order.
        stream.writeInt(GameConstants.maxLevel);
        for(int i = 0; i < stats.length; i++) {
            for(int j = 0; j < stats[i].length; j++) {
                stream.writeInt(stats[i][j]);
            }
        }
        stream.writeInt(itemIds.size());
        for(int i = 0; i < itemIds.size(); i++) {
            stream.writeInt(((Integer)itemIds.elementAt(i)).intValue());
        }
        stream.writeBoolean(visible);
        stream.writeBoolean(dead);
        stream.writeInt(bonusPoints);
        stream.writeByte(slotSkillIndex.length);
        for(int i = 0; i < slotSkillIndex.length; i++) {
            stream.writeByte(slotSkillIndex[i]);
        }
        stream.writeInt(skillSlots.length);
        for(int i = 0; i < skillSlots.length; i++) {
            stream.writeByte(skillSlots[i]);
        }
        stream.writeInt(equipIds.length);
        for(int i = 0; i < equipIds.length; i++) {
            stream.writeInt(equipIds[i]);
        }
        stream.writeInt(moveDirection);
        stream.writeInt(moveStep);
        stream.writeInt(aiMode);
        stream.writeInt(getOriginX());
        stream.writeInt(getOriginY());
        stream.writeInt(chatLines.size());
        for(int i = 0; i < chatLines.size(); i++) {
            stream.writeUTF((String)chatLines.elementAt(i));
        }
        stream.writeInt(weaponSpriteId);
        for(int i = 0; i < levelBonus.length; i++) {
        	stream.writeInt(levelBonus[i]);
        }
        stream.writeInt(slot5Charges);
    }

    /**
     * Reads what save wrote into an actor of the same type, since the stats grid and levelBonus
     * sizes come from the actor, not the stream. It also sets the global GameConstants.maxLevel.
     * Counts larger than the fixed arrays (5 slot skills, 20 skill slots, 7 equipment slots) throw
     * ArrayIndexOutOfBoundsException.
     */
    public final void load(DataInputStream stream) throws IOException {
        GameConstants.maxLevel = stream.readInt();
        for(int i = 0; i < stats.length; i++) {
            for(int j = 0; j < stats[i].length; j++) {
                stats[i][j] = stream.readInt();
            }
        }
        int itemCount = stream.readInt();
        // Item ids are appended rather than replaced, so loading into an actor that already has
        // items duplicates them.
        for(int i = 0; i < itemCount; i++) {
            itemIds.addElement(new Integer(stream.readInt()));
        }
        visible = stream.readBoolean();
        dead = stream.readBoolean();
        bonusPoints = stream.readInt();
        byte slotSkillCount = stream.readByte();
        for(int i = 0; i < slotSkillCount; i++) {
            slotSkillIndex[i] = stream.readByte();
        }
        int skillSlotCount = stream.readInt();
        for(int i = 0; i < skillSlotCount; i++) {
            skillSlots[i] = stream.readByte();
        }
        int equipCount = stream.readInt();
        for(int i = 0; i < equipCount; i++) {
            equipIds[i] = stream.readInt();
        }
        moveDirection = stream.readInt();
        moveStep = stream.readInt();
        aiMode = stream.readInt();
        setPosition(stream.readInt(), stream.readInt());
        // The action is forced to 1 after loading instead of being restored.
        setAction(1);
        int lineCount = stream.readInt();
        for(int i = 0; i < lineCount; i++) {
            // Chat lines are appended as well, like the item ids.
            chatLines.addElement(new String(stream.readUTF()));
        }
        // weaponSpriteId is read back, but no clip is rebuilt here.
        weaponSpriteId = stream.readInt();
        for(int i = 0; i < levelBonus.length; i++) {
        	levelBonus[i] = stream.readInt();
        }
        slot5Charges = stream.readInt();
    }

    /**
     * Starts or restarts a 180-tick stun; a second call resets the count rather than adding to it.
     */
    public final void startStun() {
        stunned = true;
        stunFrames = 180;
    }
    
    /**
     * Swaps the body to another npc id while keeping its place. The origin is read first, the new
     * body is loaded and set to action 1, and then the origin is restored. Name, typeId and stats
     * are untouched, camp is recomputed, and the animated path again replaces
     * GameState.playerAnimation and portrait.
     */
    public final void changeNpcId(int npcId) {
        short x = this.getOriginX();
        short y = this.getOriginY();
        this.npcId = npcId;
        camp = this.npcId == 0 ? 0 : 1;
        if(useAnimation) {
            animator = new AnimationPlayer("/animation/" + this.npcId + ".aas");
            GameState.playerAnimation = new AnimationPlayer("/animation/" + this.npcId + ".aas");
            GameState.playerAnimation.setAction(1);
            GameState.portrait = new Animation("/protrait/" + this.npcId + ".sp2", "/protrait/" + this.npcId);
        } else {
            sprite.release();
            sprite = new Animation("/animation/" + this.npcId + ".sp3", "/animation/" + Game.findSpriteGroup(String.valueOf(this.npcId)));
        }
        this.setAction(1);
        this.setPosition(x, y);
    }
}
