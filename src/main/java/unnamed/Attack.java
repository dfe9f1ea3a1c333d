package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Represents a single instance of an attack, modeling both the animation and the collision logic.
 * <p>
 * This class encapsulates the following:
 * </p>
 * <ul>
 * <li>Visual representation : The playback of the attack's sprite sheet.</li>
 * <li>Hit validation : Scanning animation boxes for intersection with targeted actors.</li>
 * <li>Status application : Setting actions on the target when it is hit.</li>
 * <li>Damage accumulation : Computing damage from the skill, the actors' stats and their equipment bonuses.</li>
 * <li>Event execution : Firing screen-shake effects during playback events.</li>
 * </ul>
 */
public final class Attack {
    
    /** Who the attack can hit: 1 the enemies, 0 the player (actor 0). */
    private int targetGroup = 0;
    
    /** The evaluated damage generated on successful intersection. */
    private int damage = 0;
    
    /** The definition holding the specific specs of this attack. */
    private SkillDef def = null;
    
    /** The representation of the animation. */
    private Animation animation = null;
    
    /** Supplies the offset used when drawing the animation. */
    private TileMap tileMap;

	int hitAction;
	public GameActor attacker;
	int hitFrame;

    /**
     * Constructor.
     */
    public Attack(int targetGroup, int facing, int x, int y, GameActor attacker, SkillDef def, TileMap tileMap) {
		new GameData();
		this.targetGroup = targetGroup;
        this.def       = def;
        this.tileMap = tileMap; 
        this.attacker = attacker;
		hitAction = -1;
		hitFrame = -1;
        animation = new Animation("/animation/" + this.def.animId + ".sp3",
            "/animation/" + Game.findSpriteGroup(""+this.def.animId));
        animation.setPosition(x, y);
        animation.setAction(facing, 1, facing);
        // The attacker waits (ActorController) as many updates as the chosen sprite sequence has steps.
        attacker.cooldown = animation.getActionLength(facing);
    }

    /**
     * Renders a single tick of the attack animation at the tile map's offset.
     */
    public final void draw(Graphics g) { 
        animation.draw(g, tileMap.offsetX, tileMap.offsetY); 
    }

    /**
     * Advances the animation and forwards its events to the game.
     * Event code 1 starts a screen shake, event code 9 stops it.
     */
    public final void dispatchEvents(Game game) {
        animation.nextFrame();
        animation.update();
		
        short frame = animation.getFrame();
        for (int i = 0; i < animation.getEventCount(frame); ++i) {
            // Each event of the current frame is checked every tick, so an event that persists
            // across ticks restarts or stops the shake repeatedly.
            if (animation.getEventCode(frame, i) == 1) {
                game.startShake(true,-1);
            } else if (animation.getEventCode(frame, i) == 9) {
                game.startShake(false,-1);
            }
        }
    }

    /**
     * Checks the attack boxes of the current frame against the target's box.
     * If a hit occurs: applies directional actions to the target, computes the damage
     * and doubles it on a critical hit.
     */
    public final boolean tryHit(GameActor target) {
        for (int a = 0; a < animation.getPartCount(animation.getFrame()); ++a) {
            // Only boxes of type 4 count as attack boxes; the first overlapping one ends the scan
            // and returns true.
            if (animation.getPartValue(animation.getFrame(), a) == 4) {
                int atkx  = animation.getPartX(animation.getFrame(), a) + animation.x;
                int atky  = animation.getPartY(animation.getFrame(), a) + animation.y;
                int atkw  = animation.getPartWidth(animation.getFrame(), a);
                int atkh  = animation.getPartHeight(animation.getFrame(), a);
				int[] rc;
                if (GameMath.intersects((rc = target.getRect(3))[0], rc[1], rc[2], rc[3],
					atkx, atky, atkw, atkh)) {
					// Action and step of the hit are kept for later reads; both stay -1 until a hit
					// lands.
					hitAction = animation.action;
					hitFrame = animation.frame;
                    boolean turned = false;
                    boolean hitReaction = false;
                    if (target.aiMode == 0 
                     || target.aiMode == 1 
                     || target.aiMode == 2)
                        hitReaction = true;
                    
                    for (int b = 0; b < target.comboStages.length; ++b) {
                        if (target.getAction() == GameConstants.facingRight[b] && hitReaction == true
							&& target.stats[10][0] != 0) {
                            target.setAction(13, 1);
                            turned = true;
                            break;
                        }
                        if (target.getAction() == GameConstants.facingLeft[b] && hitReaction == true
							&& target.stats[10][0] != 0) {
                            target.setAction(15, 3);
                            turned = true;
                            break;
                        }
                    }
                    
                    // Reapplies the directional action from the low two bits of the direction
                    // after a group match, so odd directions 1 and 3 decide the final action.
                    if (turned == true) {
                        if (target.getAction() % 4 == 1
							&& hitReaction == true
							&& target.stats[10][0] != 0) {
                            target.setAction(13, 1);
							}
                        else if (target.getAction() % 4 == 3
								 && hitReaction == true
								 && target.stats[10][0] != 0) {
							target.setAction(15, 3);
							}
                        }
                    
                    // Flags are cleared only for targets in AI modes 0 to 2 whose stats[10][0] is
                    // nonzero; other targets keep their combo stages.
                    if (hitReaction == true
						&& target.stats[10][0] != 0) {
						for (int b = 0; b < target.comboStages.length; ++b) {
							target.comboStages[b] = 0;
							}
						target.staggered = true;
                    }
                    
                    // Percentage bonuses from equipment slot 6.
                    int atkPercent = 0;
                    int defPercent = 0;
                    
                    // Equipment slot 6 is read only when equipped; only entries of kind 1 count
                    // for the attacker, and a later kind 1 entry overwrites an earlier one.
                    if (attacker.equipIds[6] != -1) {
						String[][] effects = (String[][])GameData.getAchievementField(attacker.equipIds[6], 6);
                        for (int c = 0; c < effects.length; ++c) {
                            switch (Integer.parseInt(effects[c][0])) {
                                case 1:		atkPercent = Integer.parseInt(effects[c][1]);		break;
                                default:
								break;
                                }
                            }
                        }
                        
                    // Only entries of kind 2 count toward the target's defence bonus.
                    if (target.equipIds[6] != -1) {
						String[][] effects = (String[][])GameData.getAchievementField(target.equipIds[6], 6);
						for (int c = 0; c < effects.length; ++c) {
							switch (Integer.parseInt(effects[c][0])) {
								case 2:		defPercent = Integer.parseInt(effects[c][1]);		break;
								default:
								break;
								}
							}
						}
                         
                    target.combatStats[6] = def.attackType;
                    target.combatStats[5] = def.attackElement;
					// Attack scaled by the equipment bonus percent, e.g. attack 40 with bonus 25
					// gives 40 * 125 / 100 = 50; integer division truncates.
					target.combatStats[1] = (attacker.getStat(2, false) * (atkPercent + 100))/100;
                    target.combatStats[2] = attacker.getStat(3, false);
                    target.combatStats[3] = target.getStat(2, false);
					// Defence scales the same way, e.g. defence 30 with bonus 10 gives 33.
					target.combatStats[4] = (target.getStat(3, false) * (defPercent + 100))/100;
                    
					damage = GameMath.computeDamage(GameData.getFormula(def.formulaId), target.combatStats);
					
					// Damage never drops below 1, so a landed hit always costs the target
					// something even when defence outweighs attack.
					if (damage <= 0) {
						damage = 1;
						}
					
					// Stat 6 acts as a crit chance in percent: randomInt(0,99) below it doubles
					// damage, so 25 gives roughly one critical in four, and 100 or more always
					// crits.
					if (attacker.getStat(6, false) > GameMath.randomInt(0,99) ) {
						damage = damage << 1; 
						// Bit 28 (GameState.CRITICAL) is set after doubling, so readers of getDamage
						// must mask it off before using the amount; a doubled damage at or above
						// 1 << 28 would collide with the flag.
						damage = GameState.CRITICAL | damage; // Flag the damage as critical.
						}
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Releases the animation and drops the references once playback has finished.
     * @return True if the animation had finished and was released.
     */
    public final boolean release() {
        // References are dropped only after playback ends; calling methods that use the animation
        // after a true result would fail on null.
        if (animation.isFinished()) {
            animation.release();
            def       = null;
            animation = null;
            tileMap = null;
            return true;
        }
        return false;
    }
    
	/**
	 * Getter.
	 * @return Who the attack can hit: 1 the enemies, 0 the player (actor 0).
	 */
    public final int getTargetGroup(){return targetGroup;}
    
    /**
	 * Getter.
	 * @return Reference to stored definition data container.
	 */
	public final SkillDef getDef(){return def;}
    
    /**
	 * Getter.
	 * @return Damage of the last hit; bit 28 marks a critical hit.
	 */
    public final int getDamage(){return damage;}
	
	public final Animation getAnimation(){
		return animation;
		}
}
