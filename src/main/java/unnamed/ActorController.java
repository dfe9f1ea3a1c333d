/*
 * Decides, once per update, what each actor does: the player is driven by keys and touch buttons
 * for skills, walking, talking and combo attacks, while other actors follow one of several AI
 * routines or a text script. updateActor is the entry point. It freezes non-script actors while
 * the event bus holds the world, runs the branch chosen by its aiMode argument, and finally clamps
 * the player to the map edges. The AI branches share three helpers: wander for random walks,
 * pursue for stepping toward the player around blockers, and isNear for the tile-range test. Every
 * move is one moveStep per update, tested first against map blockers through isClear. The sidestep
 * counters used by pursue live on the controller rather than on an actor, so every actor this
 * instance updates shares them.
 */
package unnamed;

import java.util.Vector;

/**
 * Drives per-update behaviour for every actor. Index 0 of the actor list is the player, and each
 * aiMode selects one branch in updateActor.
 */
public final class ActorController {
  /**
   * Scratch holders for the two rectangles compared in overlap tests. Each test assigns the result
   * of getRect to them, so the four-element arrays created here only matter before the first test
   * runs.
   */
  private int[] rectA  = new int[4];
  private int[] rectB  = new int[4];
  
  /**
   * Counts down by one on each player-mode update and stops at 0.
   */
  private int cooldown = 0;
  private Game game = null;
  
  /**
   * Static, so every controller shares one player. The map-edge clamp at the end of updateActor
   * applies only when the updated actor equals this field, which is set separately from index 0 of
   * actorList.
   */
  public static GameActor player = null;
  
  // pending sidesteps used by pursue() to get around a blocker
  private int upSteps = 0, downSteps = 0, leftSteps = 0, rightSteps = 0;

  /**
   * The game reference supplies eventBus, tileMap and uiManager. It must be non-null
   * before updateActor runs.
   */
  public ActorController(final Game game) {
    this.game = game;
  }
  
  /**
   * Until this is called the edge clamp never runs, because equals with a null argument returns
   * false under the standard equals contract.
   */
  public static void setPlayer(final GameActor playerActor) {
    ActorController.player = playerActor; }
  
  /**
   * Runs one tick for one actor. aiMode selects the branch: 0 is player input, 1 to 4, 8 and 9
   * are AI variants, 6 wanders, 7 runs a script, and 5 and unknown IDs do nothing. actorList must
   * hold the player at index 0, because it is read before any size check. blockerIndexes lists the
   * blockers tested for player moves and for some AI moves.
   */
  public final void updateActor(
      int aiMode, 
      final GameActor actor, 
      final Vector actorList, 
      final byte[] blockerIndexes) {
    
    // One loop index, reused by the blocker, actor-list and script loops below.
    int i;
    
    // The actor's message table is pushed once. Clearing talkPending afterwards stops it from
    // being shown again on later updates.
    if (actor.inBattle && actor.talkScript != null && actor.talkPending) {
        // This runs ahead of the world-active test below, so the table is pushed even on an update
        // where the world is held and the actor then freezes.
        game.eventBus.execute(actor.talkScript, false);
        // Logs to standard output each time a table is pushed.
        System.out.println("脚本压入");
        actor.talkPending = false;
    }
    
    // While a script line is pending or the world is held (isWorldActive() is false), only
    // scripted actors (aiMode 7) continue. Everything else freezes.
    if (!game.eventBus.isWorldActive() && actor.aiMode != 7)
        return;
    
    // An actor still completing a step is skipped entirely. For the player this includes the slot
    // timers below, so they only advance on updates where the player is not moving.
    if (actor.moving)
        return;
    
    // The branches read the player from the list, not from the static player field. The switch
    // tests the aiMode argument while the freeze test above reads actor.aiMode, so the two can
    // differ if a caller passes some other mode.
    GameActor playerActor = (GameActor) actorList.elementAt(0);
    
    switch (aiMode) {
    // slotCooldowns holds one countdown per skill slot. It drops by one each update and stops at 0,
    // and a slot can fire only at 0.
    case 0:
        // These decrements come before the queued/forced return below, so slot timers keep running
        // while a skill is queued or input is forced.
        for (i = 0; i < playerActor.slotCooldowns.length; ++i)
            if (playerActor.slotCooldowns[i] > 0)
                --playerActor.slotCooldowns[i];
        
        if (cooldown > 0)
            --cooldown;
        
        if (actorList.size() == 0)
            return;
        
        // skillQueued means a skill is already queued. forced blocks input the same way. In both cases
        // cooldown and movement handling are skipped for this update.
        if (playerActor.skillQueued || playerActor.forced) 
            return;
        
        // The player's own cooldown is separate from the slot timers and from the controller's
        // cooldown field. While it is positive it blocks skills, movement, talking and combos,
        // using up one count per update.
        if (playerActor.cooldown > 0) {
            playerActor.cooldown--;
            return;
        }
        
        // skill stays null unless a slot actually queues this update. skillSlot records which slot
        // did, so a failed mana check can reset that slot's timer.
        SkillDef skill = null;
        int skillSlot = -1;
        
        // Only the first pressed slot in the order 1 to 5 is considered. A slot that is pressed
        // but not ready (timer running, no skill index, or an empty skill entry) still takes its
        // branch, whose body is empty, so the slots after it are not tried this update.
        if (InputState.isKeyDown(InputState.skill1Key) || InputState.isTouchHeld(GameConstants.buttonRects[2]))
            if (playerActor.slotCooldowns[0] != 0 || playerActor.slotSkillIndex[0] == -1 || playerActor.skillSlots[0] == 0) {
            } else {
                // slotSkillIndex maps the button to a position in skillSlots, and the skill ID
                // stored there is looked up for its cooldown and mana cost. The slot timer is
                // reloaded at once, before mana is checked.
                playerActor.pendingSkill = playerActor.slotSkillIndex[0];
                playerActor.staggered = false;
                playerActor.skillQueued = true;
                skill = GameData.getSkill(playerActor.skillSlots[playerActor.pendingSkill]);
                playerActor.slotCooldowns[0] = (short) skill.cooldown;
                skillSlot = 0;
            }
        else if (InputState.isKeyDown(InputState.skill2Key) || InputState.isTouchHeld(GameConstants.buttonRects[3]))
            if (playerActor.slotCooldowns[1] != 0 || playerActor.slotSkillIndex[1] == -1 || playerActor.skillSlots[1] == 0) {
            } else {
                playerActor.pendingSkill = playerActor.slotSkillIndex[1];
                playerActor.staggered = false;
                playerActor.skillQueued = true;
                skill = GameData.getSkill(playerActor.skillSlots[playerActor.pendingSkill]);
                playerActor.slotCooldowns[1] = (short) skill.cooldown;
                skillSlot = 1;
            }
        else if (InputState.isKeyDown(InputState.skill3Key) || InputState.isTouchHeld(GameConstants.buttonRects[4]))
            if (playerActor.slotCooldowns[2] != 0 || playerActor.slotSkillIndex[2] == -1 || playerActor.skillSlots[2] == 0) {
            } else {
                playerActor.pendingSkill = playerActor.slotSkillIndex[2];
                playerActor.staggered = false;
                playerActor.skillQueued = true;
                skill = GameData.getSkill(playerActor.skillSlots[playerActor.pendingSkill]);
                playerActor.slotCooldowns[2] = (short) skill.cooldown;
                skillSlot = 2;
            }
        else if (InputState.isKeyDown(InputState.skill4Key) || InputState.isTouchHeld(GameConstants.buttonRects[5]))
            if (playerActor.slotCooldowns[3] != 0 || playerActor.slotSkillIndex[3] == -1 || playerActor.skillSlots[3] == 0) {
            } else {
                playerActor.pendingSkill = playerActor.slotSkillIndex[3];
                playerActor.staggered = false;
                playerActor.skillQueued = true;
                skill = GameData.getSkill(playerActor.skillSlots[playerActor.pendingSkill]);
                playerActor.slotCooldowns[3] = (short) skill.cooldown;
                skillSlot = 3;
            }
        else if (InputState.isKeyDown(InputState.skill5Key) || InputState.isTouchHeld(GameConstants.buttonRects[6])) {
            // Slot 5 also consumes one slot5Charges charge. With no charges left it only shows a
            // message and queues nothing.
            if (playerActor.slotSkillIndex[4] == -1)
                return;
            
            // A slot 5 with no skill index has already returned above, which skips movement and
            // the edge clamp for this update. The charge test runs before the readiness test, so
            // with no charges the message shows even while the slot timer is running.
            if (playerActor.slot5Charges <= 0) {
                // Only a message is shown here. The update then goes on to movement handling,
                // because no return follows.
                game.eventBus.execute(new String[][]{{"`1", "10"}}, false);
            }
            else if (playerActor.slotCooldowns[4] != 0 || playerActor.slotSkillIndex[4] == -1 || playerActor.skillSlots[4] == 0) {
            } else {
                // The charge is spent only on the path that queues the skill. It is not given back
                // if the mana check below cancels the skill.
                --playerActor.slot5Charges;
                playerActor.pendingSkill = playerActor.slotSkillIndex[4];
                playerActor.staggered = false;
                playerActor.skillQueued = true;
                skill = GameData.getSkill(playerActor.skillSlots[playerActor.pendingSkill]);
                playerActor.slotCooldowns[4] = (short) skill.cooldown;
                skillSlot = 4;
                // Slot 5 alone also posts an event through GameState, with arguments 5, -1 and 1.
                GameState.postEvent(5, -1, 1);
            }
        }
        
        // Mana is stat 1. The true variant is compared with the cost. When it falls short but the
        // false variant is above the cost, carried items are used until the true value is enough.
        if (skill != null) {
            if (playerActor.getStat(1, true) < skill.mpCost) {
                if (playerActor.getStat(1, false) > skill.mpCost) {
                    int itemId;
                    // Walks the carried item IDs in list order. The check at the top of each pass
                    // ends the walk once mana is enough, because the inner break only leaves the
                    // per-count loop.
                    for (int j = 0; j < playerActor.itemIds.size(); ++j) {
                        itemId = ((Integer) playerActor.itemIds.elementAt(j)).intValue();
                        if (playerActor.getStat(1, true) >= skill.mpCost) {
                            break;
                        }
                        
                        for (int k = 0; k < GameData.getItemCount(itemId); ++k) {
                            // An item qualifies when entry 10 of its field-1 table is 3 and entry
                            // 3 is nonzero. A qualifying item may be used repeatedly, and its
                            // count is read again on every pass of the inner loop.
                            if (GameData.getItemField(itemId, 1)[10] == 3 && GameData.getItemField(itemId, 1)[3] != 0) {
                                playerActor.useItem(itemId);
                                if (GameData.getItemCount(itemId) == 0) {
                                    // Removing a spent ID shifts the later IDs down one place, so
                                    // j is stepped back to visit the same index again on the next
                                    // pass.
                                    playerActor.itemIds.removeElement(new Integer(itemId));
                                    --j;
                                }
                                
                                if (playerActor.getStat(1, true) >= skill.mpCost) 
                                  break;
                            }
                        }
                    }
                }
                
                // Still short after any item use: the queued skill is cancelled and the slot timer
                // is zeroed, so the player can retry at once. Then a message is shown.
                if (playerActor.getStat(1, true) < skill.mpCost) {
                    playerActor.pendingSkill = -1;
                    playerActor.staggered = false;
                    playerActor.skillQueued = false;
                    if (skillSlot != -1)
                        playerActor.slotCooldowns[skillSlot] = 0;
                    game.eventBus.execute(new String[][]{{"`20", "魔力不够"}}, false);
                } else 
                  playerActor.modifyStat(true, true, 1, -skill.mpCost);
            } 
            else 
              playerActor.modifyStat(true, true, 1, -skill.mpCost);
        }
        
        // staggered holds off movement until the player returns to idle. It is cleared on the first
        // idle update.
        if (playerActor.staggered) {
            if (playerActor.isIdle())
                playerActor.staggered = false;
            
            return;
        }
        
        // Direction keys are tested in the order up, down, left, right, and only one is handled
        // per update, so there is no diagonal step. skillQueued can only be true here if a slot
        // queued a skill earlier in this same update, and that update then does not also move.
        if (InputState.isKeyDown(InputState.keyUp) && !playerActor.skillQueued) {
            // Moving up drops a forced target lock and clears the last trigger ID.
            if (GameActor.forcedTarget) {
                GameActor.forcedTarget = false;
                playerActor.lastTriggerId = -1;
            }
            
            // moveDirection codes are 4 up, 5 right, 6 down and 7 left, matching the four
            // branches.
            playerActor.moveDirection = 4;
            // action % 4 gives the facing side: 1 and 5 are the facingRight side, 3 and 7 the
            // facingLeft side. A vertical move keeps that side's moving pose (5 or 7) and queues
            // pose 1 or 3 as the next action.
            if (playerActor.getAction() % 4 == 1) {
                if (playerActor.getAction() != 5) {
                    playerActor.setAction(5);
                    playerActor.setNextAction(1);
                }
            } else if (playerActor.getAction() % 4 == 3 && playerActor.getAction() != 7) {
                playerActor.setAction(7);
                playerActor.setNextAction(3);
            }
            
            // Set before the blocker test, so a move request is reported even when a blocker
            // cancels the step.
            GameState.moveRequested = true;
            
            // Each blocker is shifted opposite to the move, which tests the player's next position
            // against it. A false result from isClear for any listed blocker cancels the step.
            // An empty blockerIndexes array always allows the move.
            for (i = 0; i < blockerIndexes.length; ++i) 
              if (!playerActor.isClear(
                  game.tileMap.getBlockX(blockerIndexes[i]), 
                  game.tileMap.getBlockY(blockerIndexes[i]) + playerActor.moveStep, 
                  game.tileMap.getBlockWidth(blockerIndexes[i]), 
                  game.tileMap.getBlockHeight(blockerIndexes[i])))
                    return;
            
            // Reached only when every listed blocker is clear. Moving up is a negative y step.
            playerActor.moveBy(0, -playerActor.moveStep);
        } 
        else if (InputState.isKeyDown(InputState.keyDown) && !playerActor.skillQueued) {
            playerActor.moveDirection = 6;
            if (playerActor.getAction() % 4 == 1) {
                if (playerActor.getAction() != 5) {
                    playerActor.setAction(5);
                    playerActor.setNextAction(1);
                }
            } else if (playerActor.getAction() % 4 == 3 && playerActor.getAction() != 7) {
                playerActor.setAction(7);
                playerActor.setNextAction(3);
            }
            
            GameState.moveRequested = true;
            for (i = 0; i < blockerIndexes.length; ++i) 
              if (!playerActor.isClear(
                  game.tileMap.getBlockX(blockerIndexes[i]), 
                  game.tileMap.getBlockY(blockerIndexes[i]) - playerActor.moveStep,
                  game.tileMap.getBlockWidth(blockerIndexes[i]), 
                  game.tileMap.getBlockHeight(blockerIndexes[i])))
                    return;
            
            playerActor.moveBy(0, playerActor.moveStep);
        } 
        else if (InputState.isKeyDown(InputState.keyLeft) && !playerActor.skillQueued) {
            // A left move always switches to pose 7 and queues pose 3, whatever the current side.
            playerActor.moveDirection = 7;
            if (playerActor.getAction() != 7) {
                playerActor.setAction(7);
                playerActor.setNextAction(3);
            }
            
            GameState.moveRequested = true;
            for (i = 0; i < blockerIndexes.length; ++i) 
              if (!playerActor.isClear(
                  game.tileMap.getBlockX(blockerIndexes[i]) + playerActor.moveStep,
                  game.tileMap.getBlockY(blockerIndexes[i]), 
                  game.tileMap.getBlockWidth(blockerIndexes[i]), 
                  game.tileMap.getBlockHeight(blockerIndexes[i])))
                    return;
            
            playerActor.moveBy(-playerActor.moveStep, 0);
        } 
        else if (InputState.isKeyDown(InputState.keyRight) && !playerActor.skillQueued) {
            // A right move always switches to pose 5 and queues pose 1.
            playerActor.moveDirection = 5;
            if (playerActor.getAction() != 5) {
                playerActor.setAction(5);
                playerActor.setNextAction(1);
            }
            
            GameState.moveRequested = true;
            
            for (i = 0; i < blockerIndexes.length; ++i) 
              if (!playerActor.isClear(
                  game.tileMap.getBlockX(blockerIndexes[i]) - playerActor.moveStep,
                  game.tileMap.getBlockY(blockerIndexes[i]), 
                  game.tileMap.getBlockWidth(blockerIndexes[i]), 
                  game.tileMap.getBlockHeight(blockerIndexes[i])))
                    return;
            
            playerActor.moveBy(playerActor.moveStep, 0);
        }
        else if (InputState.isKeyTapped(InputState.keyFire)) {
            // talked ends the update early, so the release and combo handling below are skipped on
            // a tap that opened a conversation. A tap that reaches nobody falls through to them.
            boolean talked = false;
            
            // Starts at 1 to skip the player. Only actors in mode 5 or 6 that are visible, alive,
            // not in battle and at least partly on screen are candidates. Their bounds are shifted
            // by the map's left and top into screen space before the screen test.
            for (i = 1; i < actorList.size(); ++i) {
                GameActor other = (GameActor) actorList.elementAt(i);
                if (other.visible && other.alive && !other.inBattle && (other.aiMode == 5 || other.aiMode == 6) && 
                    GameMath.intersects(
                        other.getBoundX() - game.tileMap.getLeft(), 
                        other.getBoundY(false) - game.tileMap.getTop(), 
                        other.getWidth(), other.getHeight(false), 
                        0, 0, GameConstants.screenWidth, GameConstants.screenHeight)) {
                        // The player's rect 0 must overlap the candidate's rect 1. The first
                        // overlapping candidate in list order ends the search and counts as a talk
                        // even if it has no talk script.
                        rectA = playerActor.getRect(0);
                        
                        rectB = other.getRect(1);
                        
                        if (GameMath.intersects(rectA[0], rectA[1], rectA[2], rectA[3], rectB[0], rectB[1], rectB[2], rectB[3])) {
                            if (other.talkScript != null) {
                                game.eventBus.execute(other.talkScript, false);
                            }
                            
                            talked = true;
                            break;
                        }
                    }
            }
            
            if (talked)
                return;
        }
        else if (InputState.isKeyDown(InputState.keyFire))
            if (playerActor.getAction() != 0 && playerActor.getAction() != 2 && playerActor.getAction() != 1 && playerActor.getAction() != 3) {
                // Holding fire while a combo pose plays arms the next stage. The stage 0 pose arms
                // stage 1, the stage 1 pose arms stage 2, and the stage 2 pose arms stage 3, while
                // the stage 3 pose arms nothing.
                if (playerActor.getAction() != GameConstants.facingUp[0] && playerActor.getAction() != GameConstants.facingRight[0] && playerActor.getAction() != GameConstants.facingDown[0] && playerActor.getAction() != GameConstants.facingLeft[0]) {
                    if (playerActor.getAction() != GameConstants.facingUp[1] && playerActor.getAction() != GameConstants.facingRight[1] && playerActor.getAction() != GameConstants.facingDown[1] && playerActor.getAction() != GameConstants.facingLeft[1]) {
                        if (playerActor.getAction() == GameConstants.facingUp[2] || playerActor.getAction() == GameConstants.facingRight[2] || playerActor.getAction() == GameConstants.facingDown[2] || playerActor.getAction() == GameConstants.facingLeft[2]) {
                            playerActor.comboStages[3] = 1;
                        }
                    } else {
                        playerActor.comboStages[2] = 1;
                    }
                } else {
                    playerActor.comboStages[1] = 1;
                }
            } else if (playerActor.comboStages[0] == 0 && playerActor.comboStages[1] == 0 && playerActor.comboStages[2] == 0 && playerActor.comboStages[3] == 0) {
                // From poses 0 to 3, stage 0 is armed only when no stage is pending. On an update
                // where isKeyTapped reports fire, this held branch is not reached.
                playerActor.comboStages[0] = 1;
            }
        
        // Releasing a direction while idle restores pose 1 or 3. A vertical release picks 3 only
        // when the current action is 7, and picks 1 otherwise.
        if (InputState.isKeyReleased(InputState.keyUp) && playerActor.isIdle()) {
            if (playerActor.getAction() == 7) {
                playerActor.setAction(3);
                playerActor.setNextAction(3);
            } else {
                playerActor.setAction(1);
                playerActor.setNextAction(1);
            }
        } 
        else if (InputState.isKeyReleased(InputState.keyDown) && playerActor.isIdle()) {
            if (playerActor.getAction() == 7) {
                playerActor.setAction(3);
                playerActor.setNextAction(3);
            } else {
                playerActor.setAction(1);
                playerActor.setNextAction(1);
            }
        } 
        else if (InputState.isKeyReleased(InputState.keyLeft) && playerActor.isIdle()) {
            playerActor.setAction(3);
            playerActor.setNextAction(3);
        } 
        else if (InputState.isKeyReleased(InputState.keyRight) && playerActor.isIdle()) {
            playerActor.setAction(1);
            playerActor.setNextAction(1);
        }
        
        // Exactly one combo stage must be set for it to fire, and it fires only when idle.
        // formulaId records the stage as 1 to 4. The facing 0 to 3 picks facingUp, facingRight,
        // facingDown or facingLeft.
        if (playerActor.isIdle() && playerActor.comboStages[0] == 1 && playerActor.comboStages[1] == 0 && playerActor.comboStages[2] == 0 && playerActor.comboStages[3] == 0) {
            // The stage flag is cleared before the facing switch. If the action is not one of
            // poses 0 to 3, the stage is dropped and no attack starts.
            playerActor.comboStages[0] = 0;
            playerActor.formulaId = 1;
            switch (playerActor.getAction()) {
            case 0:
                playerActor.setAction(GameConstants.facingUp[0], 0);
                break;
            case 1:
                playerActor.setAction(GameConstants.facingRight[0], 1);
                break;
            case 2:
                playerActor.setAction(GameConstants.facingDown[0], 2);
                break;
            case 3:
                playerActor.setAction(GameConstants.facingLeft[0], 3);
            }
        }
        else if (playerActor.isIdle() && playerActor.comboStages[0] == 0 && playerActor.comboStages[1] == 1 && playerActor.comboStages[2] == 0 && playerActor.comboStages[3] == 0) {
            playerActor.comboStages[1] = 0;
            playerActor.formulaId = 2;
            switch (playerActor.getAction()) {
            case 0:
                playerActor.setAction(GameConstants.facingUp[1], 0);
                break;
            case 1:
                playerActor.setAction(GameConstants.facingRight[1], 1);
                break;
            case 2:
                playerActor.setAction(GameConstants.facingDown[1], 2);
                break;
            case 3:
                playerActor.setAction(GameConstants.facingLeft[1], 3);
            }
        }
        else if (playerActor.isIdle() && playerActor.comboStages[0] == 0 && playerActor.comboStages[1] == 0 && playerActor.comboStages[2] == 1 && playerActor.comboStages[3] == 0) {
            playerActor.comboStages[2] = 0;
            playerActor.formulaId = 3;
            switch (playerActor.getAction()) {
            case 0:
                playerActor.setAction(GameConstants.facingUp[2], 0);
                break;
            case 1:
                playerActor.setAction(GameConstants.facingRight[2], 1);
                break;
            case 2:
                playerActor.setAction(GameConstants.facingDown[2], 2);
                break;
            case 3:
                playerActor.setAction(GameConstants.facingLeft[2], 3);
            }
        }
        else if (playerActor.isIdle() && playerActor.comboStages[0] == 0 && playerActor.comboStages[1] == 0 && playerActor.comboStages[2] == 0 && playerActor.comboStages[3] == 1) {
            playerActor.comboStages[3] = 0;
            playerActor.formulaId = 4;
            switch (playerActor.getAction()) {
            case 0:
                playerActor.setAction(GameConstants.facingUp[3], 0);
                break;
            case 1:
                playerActor.setAction(GameConstants.facingRight[3], 1);
                break;
            case 2:
                playerActor.setAction(GameConstants.facingDown[3], 2);
                break;
            case 3:
                playerActor.setAction(GameConstants.facingLeft[3], 3);
            }
        }
        
        break;
        
    case 1:
        // A chaser reacts when the player comes within the player's sightRange tiles. It
        // attacks when the player's rect 5 overlaps its rect 0, and otherwise closes in.
        if (actor.staggered) {
            if (actor.isIdle())
                actor.staggered = false;
            return;
        }
        
        // attackPause counts down idle updates after an attack. During that time the actor wanders,
        // or stands still if moveStep is 0.
        if (actor.attackPause > 0 && actor.isIdle()) {
            --actor.attackPause;
            if (actor.moveStep > 0)
              wander(actor);
            return;
        } 
        
        // Positions are converted to tile units before the range test.
        if (isNear(playerActor, actor.getOriginX() / GameConstants.tileSize, actor.getOriginY() / GameConstants.tileSize, 
            playerActor.getOriginX() / GameConstants.tileSize, playerActor.getOriginY() / GameConstants.tileSize)) {
            // Entering range resets the wander state. When the player leaves range again, the next
            // wander call draws a new direction, step count and pause.
            actor.wanderPause = 0;
            actor.wanderDirection = -1;
            actor.wanderSteps = 0;
            // The player's rect 5 is tested against the actor's rect 0. Modes 3, 8 and 9 test the
            // same pair.
            rectA = playerActor.getRect(5);
            rectB = actor.getRect(0);
            if (GameMath.intersects(rectA[0], rectA[1], rectA[2], rectA[3], rectB[0], rectB[1], rectB[2], rectB[3])) {
                if (actor.isIdle()) {
                    // attackPause is loaded from the false variant of stat 12 when the attack
                    // starts, then counted down on idle updates at the top of this branch. Facing
                    // compares horizontal centres. Example: a player at bound x 40 with width 20
                    // has its centre at 50, and an actor at x 30 with width 16 has its centre at
                    // 38, so it faces right (5).
                    actor.attackPause = actor.getStat(12, false);
                    if (playerActor.getBoundX() + playerActor.getWidth() / 2 > actor.getBoundX() + actor.getWidth() / 2) {
                        actor.moveDirection = 5;
                    } else actor.moveDirection = 7;
                    
                    // moveDirection is always 5 or 7 here, so only facingRight and facingLeft are reachable.
                    switch (actor.moveDirection) {
                    case 4:
                        actor.setAction(GameConstants.facingUp[0], 0);
                        break;
                    case 5:
                        actor.setAction(GameConstants.facingRight[0], 1);
                        break;
                    case 6:
                        actor.setAction(GameConstants.facingDown[0], 2);
                        break;
                    case 7: 
                        actor.setAction(GameConstants.facingLeft[0], 3);
                    }
                }
            } 
            else if (actor.isIdle()) {
              // Out of reach but in range, an idle actor takes one pursue step only if its
              // moveStep is nonzero. A non-idle actor returns instead.
              if (actor.moveStep > 0) {
                pursue(playerActor, actor);
              }
            } 
            else 
              return;
        } 
        else wander(actor);
        
        break;
    case 2:
        // This actor backs away. Once the rects touch and the player is within 2 columns and 1 row
        // (tiles), it steps away horizontally. It attacks when it cannot retreat or has hit
        // the map edge.
        if (actor.attackPause > 0 && actor.isIdle()) {
            --actor.attackPause;
            wander(actor);
            return;
        }
        
        // This mode uses contacts rather than intersects, and swaps the rects: the player's rect 0
        // against the actor's rect 5.
        rectA = playerActor.getRect(0);
        rectB = actor.getRect(5);
        
        if (GameMath.contacts(rectA[0], rectA[1], rectA[2], rectA[3], rectB[0], rectB[1], rectB[2], rectB[3])) {
            // Origins are divided by tileSize. For example, with a tileSize of 16 an origin x of
            // 50 falls in column 3.
            int actorX = actor.getOriginX() / GameConstants.tileSize;
            int actorY = actor.getOriginY() / GameConstants.tileSize;
            int playerX = playerActor.getOriginX() / GameConstants.tileSize;
            int playerY = playerActor.getOriginY() / GameConstants.tileSize;
            boolean canMove = true;
            // mustAttack stays 1 unless a retreat step actually happened. A clamp at the map edge
            // sets it back to 1, so an attack follows.
            int mustAttack = 1;
            
            // It retreats only when idle, able to move, and within 2 columns and 1 row. It steps
            // left when it stands left of the player and right otherwise, which includes standing
            // in the same column.
            if (Math.abs(playerX - actorX) <= 2 && Math.abs(playerY - actorY) <= 1 && actor.isIdle() && 
                actor.moveStep > 0) 
              if (actorX < playerX) {
                  actor.moveDirection = 7;
                  if (actor.getAction() != 7) {
                      actor.setAction(7);
                  }
                  
                  // Each blocker is shifted right by moveStep to test the position one step to the
                  // left. Any blocked result cancels the retreat and leaves mustAttack at 1.
                  for (i = 0; i < blockerIndexes.length; ++i) 
                    if (!actor.isClear(
                        game.tileMap.getBlockX(blockerIndexes[i]) + actor.moveStep,
                        game.tileMap.getBlockY(blockerIndexes[i]), 
                        game.tileMap.getBlockWidth(blockerIndexes[i]), 
                        game.tileMap.getBlockHeight(blockerIndexes[i]))) {
                            
                    canMove = false;
                    break;
                  }
                  
                  if (canMove) {
                      mustAttack = 0;
                      actor.moveBy(-actor.moveStep, 0);
                      if (actor.getOriginX() < 0) {
                          // Clamped to x 0 at the left edge. The clamp counts as cornered, so the
                          // attack test below may run.
                          actor.setPosition(0, actor.getOriginY());
                          mustAttack = 1;
                      }
                  }
              } else {
                  actor.moveDirection = 5;
                  if (actor.getAction() != 5) {
                      actor.setAction(5);
                  }
                  
                  for (i = 0; i < blockerIndexes.length; ++i) 
                    if (!actor.isClear(
                        game.tileMap.getBlockX(blockerIndexes[i]) - actor.moveStep,
                        game.tileMap.getBlockY(blockerIndexes[i]), 
                        game.tileMap.getBlockWidth(blockerIndexes[i]), 
                        game.tileMap.getBlockHeight(blockerIndexes[i]))) {
                            
                    canMove = false;
                    break;
                  }
            
                  if (canMove) {
                      mustAttack = 0;
                      actor.moveBy(actor.moveStep, 0);
                      // The right limit sits a tile inside getRight() so the actor's origin
                      // stays on the map.
                      if (actor.getOriginX() > game.tileMap.getRight() - GameConstants.tileSize) {
                          actor.setPosition(game.tileMap.getRight() - GameConstants.tileSize, actor.getOriginY());
                          mustAttack = 1;
                      }
                  }
              }
            
            // Outside the retreat window mustAttack is still 1. So an actor in contact but more
            // than 2 columns or 1 row away attacks instead of backing off. Facing here compares
            // origins, not centres.
            if (mustAttack != 0 && actor.isIdle()) {
                actor.attackPause = actor.getStat(12, false);
                if (playerActor.getOriginX() < actor.getOriginX()) {
                    actor.setAction(GameConstants.facingLeft[0], 3);
                } else actor.setAction(GameConstants.facingRight[0], 1);
            }
        } 
        else wander(actor);
        
        break;
    // Modes 3, 8 and 9 share one routine: the chaser of mode 1, plus the actor's own cooldown, a
    // talk-script push, a timed skill rotation, and slow regeneration while the player is away.
    case 3:
    case 8:
    case 9:
        // The attack pause, the actor's cooldown, stagger, a queued skill and a rotation that
        // fires each end the update in that order, so only one of them acts per update before the
        // chase or wander step.
        if (actor.attackPause > 0 && actor.isIdle()) {
            --actor.attackPause;
            wander(actor);
            return;
        }
        
        // Unlike the pause above, this cooldown counts down whether or not the actor is idle, and
        // nothing else in the branch runs while it is positive.
        if (actor.cooldown > 0) {
            --actor.cooldown;
            return;
        }
        
        // Stagger returns before the rotation code, so rotationWait does not advance while the
        // actor is staggered.
        if (actor.staggered) {
            if (actor.isIdle())
                actor.staggered = false;
            break;
        }
        // The true argument here differs from the player-side calls, and this runs on every update
        // while the world runs (no script line pending, isWorldActive() is true).
        if (actor.talkScript != null && game.eventBus.isWorldActive())
            game.eventBus.execute(actor.talkScript, true);
        
        // Holds the actor until it is idle again, then clears the flag. pendingSkill keeps its
        // value.
        if (actor.skillQueued) {
            if (actor.isIdle()) {
                actor.skillQueued = false;
            }
            break;
        }
        
        // skillRotation holds (wait, skill) pairs, and a wait of -1 turns the rotation off. rotationWait
        // counts updates up to the wait value. Example: {3,7,5,2} queues skill 7 after 4 updates,
        // then skill 2 after 6 more, then wraps.
        if (actor.skillRotation[actor.rotationIndex << 1] != -1) {
            if (actor.rotationWait++ >= actor.skillRotation[actor.rotationIndex << 1]) {
                actor.skillQueued = true;
                actor.rotationWait = 0;
                // The wait is read at index rotationIndex*2 and the skill at rotationIndex*2+1.
                // The skill ID is stored into the byte-typed pendingSkill.
                actor.pendingSkill = (byte) actor.skillRotation[(actor.rotationIndex << 1) + 1];
                // After the last pair the rotation starts again at the first.
                if (++actor.rotationIndex >= actor.skillRotation.length / 2)
                    actor.rotationIndex = 0;
                break;
            }
        } 
        else {
            // A wait of -1 at the current pair resets both counters, so turning the rotation back
            // on starts again at the first pair.
            actor.rotationWait = 0;
            actor.rotationIndex = 0;
        }
        
        if (isNear(
            playerActor, 
            actor.getOriginX() / GameConstants.tileSize, 
            actor.getOriginY() / GameConstants.tileSize,
            playerActor.getOriginX() / GameConstants.tileSize, 
            playerActor.getOriginY() / GameConstants.tileSize)) {
            // Being in range resets the wander state and both regen counters, so regeneration
            // waits the full delay again each time the player leaves range.
            actor.wanderPause = 0;
            actor.wanderDirection = -1;
            actor.wanderSteps = 0;
            actor.outOfRangeTicks = 0;
            actor.regenTicks = 0;
            
            rectA = actor.getRect(0);
            rectB = playerActor.getRect(5);
            
            // Out of reach, an idle actor pursues without mode 1's moveStep > 0 test, and a
            // non-idle one returns.
            if (GameMath.intersects(rectA[0], rectA[1], rectA[2], rectA[3], rectB[0], rectB[1], rectB[2], rectB[3])) {
                if (actor.isIdle()) {
                    // The attack start mirrors mode 1: the pause comes from stat 12 and facing
                    // from the horizontal centres.
                    actor.attackPause = actor.getStat(12, false);
                    
                    if (playerActor.getBoundX() + playerActor.getWidth() / 2 > actor.getBoundX() + actor.getWidth() / 2) {
                        actor.moveDirection = 5;
                    } else actor.moveDirection = 7;
                    
                    switch (actor.moveDirection) {
                    case 4:
                        actor.setAction(GameConstants.facingUp[0], 0);
                        break;
                    case 5:
                        actor.setAction(GameConstants.facingRight[0], 1);
                        break;
                    case 6:
                        actor.setAction(GameConstants.facingDown[0], 2);
                        break;
                    case 7:
                        actor.setAction(GameConstants.facingLeft[0], 3);
                    }
                }
            } 
            else if (actor.isIdle())
                pursue(playerActor, actor);
            else return;
        } 
        else {
            // While out of range, an actor that has already moved regenDelay updates regains stat
            // 0 by one fiftieth of its false value. This happens every regenInterval further updates.
            // Example: a value of 200 adds 4.
            if (actor.outOfRangeTicks++ >= actor.regenDelay && actor.regenTicks++ >= actor.regenInterval) {
                // regenTicks only starts counting once the delay has passed, because && skips its
                // increment until then. Example: with regenDelay 2 and regenInterval 1, the first
                // regain comes on the 4th out-of-range update and then on every 2nd update after
                // that.
                actor.regenTicks = 0;
                actor.modifyStat(true, true, 0, actor.getStat(0, false) / 50);
            }
            
            wander(actor);
        }
        
        break;
    // This charger lines up vertically with the player. Within 5 columns and 3 rows (tiles)
    // it starts a horizontal dash toward a point 3 tiles past its own column.
    case 4:
        // Tile coordinates are read once, before any step this update. The dash end test below
        // compares against this starting column.
        int actorX = actor.getOriginX() / GameConstants.tileSize;
        int actorY = actor.getOriginY() / GameConstants.tileSize;
        int playerX = playerActor.getOriginX() / GameConstants.tileSize;
        int playerY = playerActor.getOriginY() / GameConstants.tileSize;
        boolean verticalClear = true;
        // The range test needs dashing to be false. So while a dash is under way this falls to
        // wander, which moves the actor only when it is idle, and then the dash step below runs
        // too.
        if (Math.abs(playerX - actorX) <= 5 && Math.abs(playerY - actorY) <= 3 && !actor.dashing) {
            // Until the rows match, the actor steps one moveStep vertically toward the player and
            // returns, so no dash starts and the dash block is skipped. These vertical steps test
            // every map block by index, not the passed blockerIndexes.
            if (actorY > playerY || (actorY < playerY)) 
              if (actorY < playerY) {
                actor.moveDirection = 6;
                if (actor.getAction() % 4 == 1) {
                    if (actor.getAction() != 5) {
                        actor.setAction(5);
                    }
                } else if (actor.getAction() % 4 == 3) {
                  if (actor.getAction() != 7) {
                      actor.setAction(7);
                  }
                }
                
                for (i = 0; i < game.tileMap.blockCount(); ++i) 
                  if (!actor.isClear(
                      game.tileMap.getBlockX(i), 
                      game.tileMap.getBlockY(i) - actor.moveStep, 
                      game.tileMap.getBlockWidth(i), 
                      game.tileMap.getBlockHeight(i))) {
                          
                      verticalClear = false;
                      break;
                  }
                
                if (verticalClear) 
                  actor.moveBy(0, actor.moveStep); 
                return;
              } else {
                  actor.moveDirection = 4;
                  if (actor.getAction() % 4 == 1) {
                      if (actor.getAction() != 5) {
                          actor.setAction(5);
                      }
                  } else if (actor.getAction() % 4 == 3) {
                      if (actor.getAction() != 7) {
                          actor.setAction(7);
                      }
                  }
                  
                  for (i = 0; i < game.tileMap.blockCount(); ++i) 
                    if (!actor.isClear(
                        game.tileMap.getBlockX(i),
                        game.tileMap.getBlockY(i) + actor.moveStep,
                        game.tileMap.getBlockWidth(i),
                        game.tileMap.getBlockHeight(i))) {
                            
                            verticalClear = false;
                            break;
                        }
                  
                  if (verticalClear) 
                    actor.moveBy(0, -actor.moveStep); 
                  return;
              } else {
                  // dashCooldown must drop below 0 before a new dash. dashDirection 3 dashes left and 4
                  // dashes right. dashTargetColumn is the target column, 3 tiles away.
                  if (!actor.dashing && --actor.dashCooldown < 0) {
                      // Equal columns dash right (4). Example: actor column 8 and player column 6
                      // dash left toward column 5. The target is always 3 columns from the actor's
                      // own column, wherever the player stands.
                      actor.dashDirection = actorX - playerX > 0? 3 : 4;
                      actor.dashTargetColumn = (actor.dashDirection == 3)? actorX - 3 : actorX + 3;
                      actor.dashing = true;
                  }
              }
        } 
        else wander(actor);
        
        if (actor.dashing) {
          // When the player's rect 5 meets the actor's rect 3 while it is idle, the actor switches
          // to the first attack pose for its dash side but keeps dashing.
          rectA = playerActor.getRect(5);
          rectB = actor.getRect(3);
          if (GameMath.intersects(rectA[0], rectA[1], rectA[2], rectA[3], rectB[0], rectB[1], rectB[2], rectB[3]) && actor.isIdle()) 
            switch (actor.dashDirection) {
            case 3:
                actor.setAction(GameConstants.facingLeft[0], 3);
                break;
            case 4:
                actor.setAction(GameConstants.facingRight[0], 1);
                break;
            }
          
          // attacking is true when the current action is any direction's first attack pose. In
          // that case the moving pose is not forced, so the attack pose lasts through the dash
          // step. The loop body runs exactly once.
          boolean attacking = false;
          for (i = 0; i <= 0; ++i) 
            if (actor.getAction() == GameConstants.facingUp[0] || actor.getAction() == GameConstants.facingDown[0] || 
                actor.getAction() == GameConstants.facingLeft[0] || (actor.getAction() == GameConstants.facingRight[0])) {
                    attacking = true;
                    break;
            }
          
          boolean moveClear = true;
          // Only 3 and 4 are assigned to dashDirection in this class. Each case tests the passed
          // blockers and then takes one step if they are all clear.
          switch (actor.dashDirection) {
          case 3:
            actor.moveDirection = 7;
            if (!attacking && actor.getAction() != 7) {
                actor.setAction(7);
            }
            for (i = 0; i < blockerIndexes.length; ++i) 
              if (!actor.isClear(
                  game.tileMap.getBlockX(blockerIndexes[i]) + actor.moveStep,
                  game.tileMap.getBlockY(blockerIndexes[i]), 
                  game.tileMap.getBlockWidth(blockerIndexes[i]), 
                  game.tileMap.getBlockHeight(blockerIndexes[i]))) {
                      
                      moveClear = false;
                      break;
                  }
              
              if (moveClear) 
                actor.moveBy(-actor.moveStep, 0);
                
                break;
          
          case 4:
            actor.moveDirection = 5;
            if (!attacking && actor.getAction() != 5) {
                actor.setAction(5);
            }
            
            for (i = 0; i < blockerIndexes.length; ++i) 
              if (!actor.isClear(
                  game.tileMap.getBlockX(blockerIndexes[i]) - actor.moveStep,
                  game.tileMap.getBlockY(blockerIndexes[i]), 
                  game.tileMap.getBlockWidth(blockerIndexes[i]), 
                  game.tileMap.getBlockHeight(blockerIndexes[i]))) {
                      
                      moveClear = false;
                      break;
                  }
            
            if (moveClear)
              actor.moveBy(actor.moveStep, 0);
              
              break;
          
          case 1:
            actor.moveDirection = 4;
            
            if (!attacking) 
              if (actor.getAction() % 4 == 1) {
                  if (actor.getAction() != 5) {
                      actor.setAction(5);
                  }
              } else if (actor.getAction() % 4 == 3) {
                  if (actor.getAction() != 7) {
                      actor.setAction(7);
                  }
              }
            
            for (i = 0; i < blockerIndexes.length; ++i) 
              if (!actor.isClear(
                  game.tileMap.getBlockX(blockerIndexes[i]), 
                  game.tileMap.getBlockY(blockerIndexes[i] + actor.moveStep), 
                  game.tileMap.getBlockWidth(blockerIndexes[i]), 
                  game.tileMap.getBlockHeight(blockerIndexes[i]))) {
                      
                      moveClear = false;
                      break;
                  }
              
              if (moveClear)
                actor.moveBy(0, -actor.moveStep);
              
              break;
          
          case 2:
            actor.moveDirection = 6;
            if (!attacking) {
                if (actor.getAction() % 4 == 1) {
                  if (actor.getAction() != 5) {
                      actor.setAction(5);
                  }
              } else if (actor.getAction() % 4 == 3) {
                  if (actor.getAction() != 7) {
                      actor.setAction(7);
                  }
              }
            }
            
            for (i = 0; i < blockerIndexes.length; ++i) 
              if (!actor.isClear(
                  game.tileMap.getBlockX(blockerIndexes[i]), 
                  game.tileMap.getBlockY(blockerIndexes[i]) - actor.moveStep, 
                  game.tileMap.getBlockWidth(blockerIndexes[i]), 
                  game.tileMap.getBlockHeight(blockerIndexes[i]))) {
                      
                      moveClear = false;
                      break;
                  }
            
            if (moveClear)
              actor.moveBy(0, actor.moveStep);
            
            break;
          }
          
          // The dash ends at the target column or when blocked. dashCooldown is then reloaded with
          // fps updates.
          if (actor.dashTargetColumn == actorX || !moveClear) {
              // Because actorX was read before this update's step, the dash ends on the update
              // that starts in the target column, after that update's step has already been taken.
              actor.dashing = false;
              actor.dashCooldown = GameConstants.fps;
          }
        }
        
        break;
    case 7:
        // scripted actor: runs one command of its script per update
        if (actor.script != null && actor.scriptPos < actor.script.length) {
            // A wait set by the wait command is spent first, one per update. Example: wait 3
            // leaves the next three updates idle, and the following command runs on the fourth.
            if (actor.scriptWait != 0) {
                actor.scriptWait--;
                break;
            }
            
            // Each script entry holds a command name at index 0 and its argument at index 1. The
            // loop only finds the entry at scriptPos, so at most one command runs per update. A
            // name that matches none of the tests leaves scriptPos unchanged.
            for (i = 0; i < actor.script.length; ++i) {
                if (i == actor.scriptPos) {
                    if (actor.script[i][0].equals("pause")) {
                        // Holding the world freezes every non-script actor through the test at the
                        // top of updateActor, while mode 7 actors keep running. The over command
                        // releases it.
                        game.eventBus.holdWorld();
                        actor.scriptPos++;
                        break;
                    }
                    
                    if (actor.script[i][0].equals("xmove")) {
                        // A scriptDx of 0 means no move is in progress, so the argument is loaded
                        // only on the command's first update. Example: argument 10 with moveStep 4
                        // leaves 6, then 2, then -2, which is reset to 0 after the third step, a
                        // total of 12 units moved.
                        if (actor.scriptDx == 0) {
                            actor.scriptDx = Integer.parseInt(actor.script[i][1]);
                        }
                        if (actor.scriptDx != 0) {
                            if (actor.scriptDx > 0) {
                                if (actor.getAction() != 5) {
                                    actor.setAction(5);
                                }
                                actor.moveDirection = 5;
                                actor.moveBy(actor.moveStep, 0);
                                actor.scriptDx -= actor.moveStep;
                                if (actor.scriptDx <= 0) {
                                    actor.scriptDx = 0;
                                    actor.scriptPos++;
                                }
                                break;
                            }
                            // A negative remaining distance moves left, adding moveStep each
                            // update until it reaches 0 or more.
                            if (actor.getAction() != 7) {
                                actor.setAction(7);
                            }
                            actor.moveDirection = 7;
                            actor.moveBy(-actor.moveStep, 0);
                            actor.scriptDx += actor.moveStep;
                            if (actor.scriptDx >= 0) {
                                actor.scriptDx = 0;
                                actor.scriptPos++;
                            }
                        }
                        break;
                    }
                    
                    if (actor.script[i][0].equals("xmoveto")) {
                        if (actor.scriptDx == 0) {
                            // The distance is the target x minus the current origin, taken once at
                            // the start. Example: target 100 from origin 90 gives 10, which is
                            // then walked as xmove would. A target equal to the origin advances at
                            // once.
                            actor.scriptDx = Integer.parseInt(actor.script[i][1]) - actor.getOriginX();
                            if (actor.scriptDx == 0) {
                                actor.scriptPos++;
                            }
                        }
                        if (actor.scriptDx != 0) {
                            if (actor.scriptDx > 0) {
                                if (actor.getAction() != 5) {
                                    actor.setAction(5);
                                }
                                actor.moveDirection = 5;
                                actor.moveBy(actor.moveStep, 0);
                                actor.scriptDx -= actor.moveStep;
                                if (actor.scriptDx <= 0) {
                                    actor.scriptDx = 0;
                                    actor.scriptPos++;
                                }
                                break;
                            }
                            if (actor.getAction() != 7) {
                                actor.setAction(7);
                            }
                            actor.moveDirection = 7;
                            actor.moveBy(-actor.moveStep, 0);
                            actor.scriptDx += actor.moveStep;
                            if (actor.scriptDx >= 0) {
                                actor.scriptDx = 0;
                                actor.scriptPos++;
                            }
                        }
                        break;
                    }
                    
                    if (actor.script[i][0].equals("ymove")) {
                        if (actor.scriptDy == 0) {
                            // Vertical script moves keep the side pose. moveDirection is set only
                            // when the action's side is 1 or 3, and otherwise keeps its previous
                            // value, though the step is still taken.
                            actor.scriptDy = Integer.parseInt(actor.script[i][1]);
                        }
                        if (actor.scriptDy != 0) {
                            if (actor.scriptDy > 0) {
                                if (actor.getAction() % 4 == 1) {
                                    if (actor.getAction() != 5) {
                                        actor.setAction(5);
                                    }
                                    actor.moveDirection = 6;
                                } else if (actor.getAction() % 4 == 3) {
                                    if (actor.getAction() != 7) {
                                        actor.setAction(7);
                                    }
                                    actor.moveDirection = 6;
                                }
                                actor.moveBy(0, actor.moveStep);
                                actor.scriptDy -= actor.moveStep;
                                if (actor.scriptDy <= 0) {
                                    actor.scriptDy = 0;
                                    actor.scriptPos++;
                                }
                                break;
                            }
                            if (actor.getAction() % 4 == 1) {
                                if (actor.getAction() != 5) {
                                    actor.setAction(5);
                                }
                                actor.moveDirection = 4;
                            } else if (actor.getAction() % 4 == 3) {
                                if (actor.getAction() != 7) {
                                    actor.setAction(7);
                                }
                                actor.moveDirection = 4;
                            }
                            actor.moveBy(0, -actor.moveStep);
                            actor.scriptDy += actor.moveStep;
                            if (actor.scriptDy >= 0) {
                                actor.scriptDy = 0;
                                actor.scriptPos++;
                            }
                        }
                        break;
                    }
                    
                    if (actor.script[i][0].equals("ymoveto")) {
                        if (actor.scriptDy == 0) {
                            // Works as ymove does, but the distance is the target y minus the
                            // current origin y, and a zero distance advances at once.
                            actor.scriptDy = Integer.parseInt(actor.script[i][1]) - actor.getOriginY();
                            if (actor.scriptDy == 0) {
                                actor.scriptPos++;
                            }
                        }
                        if (actor.scriptDy != 0) {
                            if (actor.scriptDy > 0) {
                                if (actor.getAction() % 4 == 1) {
                                    if (actor.getAction() != 5) {
                                        actor.setAction(5);
                                    }
                                    actor.moveDirection = 6;
                                } else if (actor.getAction() % 4 == 3) {
                                    if (actor.getAction() != 7) {
                                        actor.setAction(7);
                                    }
                                    actor.moveDirection = 6;
                                }
                                actor.moveBy(0, actor.moveStep);
                                actor.scriptDy -= actor.moveStep;
                                if (actor.scriptDy <= 0) {
                                    actor.scriptDy = 0;
                                    actor.scriptPos++;
                                }
                                break;
                            }
                            if (actor.getAction() % 4 == 1) {
                                if (actor.getAction() != 5) {
                                    actor.setAction(5);
                                }
                                actor.moveDirection = 4;
                            } else if (actor.getAction() % 4 == 3) {
                                if (actor.getAction() != 7) {
                                    actor.setAction(7);
                                }
                                actor.moveDirection = 4;
                            }
                            actor.moveBy(0, -actor.moveStep);
                            actor.scriptDy += actor.moveStep;
                            if (actor.scriptDy >= 0) {
                                actor.scriptDy = 0;
                                actor.scriptPos++;
                            }
                        }
                        break;
                    }
                    
                    if (actor.script[i][0].equals("backward")) {
                        // Moves against the facing side without turning: side 1 steps left and
                        // side 3 steps right. scriptDx drops by moveStep on every update even if
                        // the action fits neither side and no step is taken, and an argument of 0
                        // or less ends the command after one update.
                        if (actor.scriptDx == 0) {
                            actor.scriptDx = Integer.parseInt(actor.script[i][1]);
                        }
                        if (actor.getAction() % 4 == 1) {
                            if (actor.getAction() != 5) {
                                actor.setAction(5);
                            }
                            actor.moveDirection = 5;
                            actor.moveBy(-actor.moveStep, 0);
                        } else if (actor.getAction() % 4 == 3) {
                            if (actor.getAction() != 7) {
                                actor.setAction(7);
                            }
                            actor.moveDirection = 7;
                            actor.moveBy(actor.moveStep, 0);
                        }
                        actor.scriptDx -= actor.moveStep;
                        if (actor.scriptDx <= 0) {
                            actor.scriptDx = 0;
                            actor.scriptPos++;
                        }
                        break;
                    }
                    
                    if (actor.script[i][0].equals("setani")) {
                        actor.setAction(Integer.parseInt(actor.script[i][1]));
                        actor.scriptPos++;
                        break;
                    }
                    
                    if (actor.script[i][0].equals("wait")) {
                        // Before waiting, a moving pose returns to a side pose: 5 and also 4 and 6
                        // become 1, and 7 becomes 3. Other actions are left as they are.
                        switch (actor.getAction()) {
                        case 4:
                            if (actor.getAction() == 7) {
                                actor.setAction(3);
                                break;
                            }
                            actor.setAction(1);
                            break;
                        case 5:
                            actor.setAction(1);
                            break;
                        case 6:
                            if (actor.getAction() == 7) {
                                actor.setAction(3);
                                break;
                            }
                            actor.setAction(1);
                            break;
                        case 7:
                            actor.setAction(3);
                            break;
                        }
                        actor.scriptWait = Integer.parseInt(actor.script[i][1]);
                        actor.scriptPos++;
                        break;
                    }
                    
                    if (actor.script[i][0].equals("over")) {
                        // Turns poses 4 to 7 into the matching poses 0 to 3, releases the world so
                        // frozen actors resume, and moves past the marker. Once scriptPos passes
                        // the last entry, the test at the top of this branch stops all script work
                        // for this actor.
                        switch (actor.getAction()) {
                        case 4:
                            actor.setAction(0);
                            break;
                        case 5:
                            actor.setAction(1);
                            break;
                        case 6:
                            actor.setAction(2);
                            break;
                        case 7:
                            actor.setAction(3);
                            break;
                        }
                        game.eventBus.releaseWorld();
                        actor.scriptPos++;
                    }
                    break;
                }
            }
        }
        break;
    // Mode 5 actors never move here, but the player can still talk to them, as with mode 6.
    case 5:
    default:
        break;
    case 6:
        wander(actor);
        break;
    }
    
    // keep the player inside the map edges
    if (actor.equals(player)) {
      // Any earlier return in updateActor skips this clamp, for example a blocked player step or a
      // talk tap. Branches that end with break reach it.
      if (GameGlobalsHolder.boundsDisabled)
          return;
      
      int direction;
      // With side 0 the direction comes from moveDirection, otherwise from the current action.
      // Only the values 4 to 7 are clamped.
      if ((direction = player.side == 0 ? player.moveDirection : player.getAction()) == 6 || direction == 4 || direction == 7 || direction == 5) 
        switch (direction) {
        case 4:
            // Up: the player is put back at y 0 only when it is past the top edge, no more than
            // half a screen below the map's top offset, and the map's canMove reports false for a
            // step upward. The other directions apply the same three-part test to their own edges:
            // getRight, getBottom and 0.
            if (player.getOriginY() <= GameConstants.screenHeight / 2 + game.tileMap.getTop() && (!game.tileMap.canMove(0, -player.moveStep)) && player.getOriginY() < 0) 
              player.setPosition(player.getOriginX(), 0);
            
            break;
        case 5:
            if (player.getOriginX() >= GameConstants.screenWidth / 2 + game.tileMap.getLeft() && (!game.tileMap.canMove(player.moveStep, 0)) && player.getOriginX() > game.tileMap.getRight()) 
              player.setPosition(game.tileMap.getRight(), player.getOriginY());
            
            break;
        case 6:
            if (player.getOriginY() >= GameConstants.screenHeight / 2 + game.tileMap.getTop() && (!game.tileMap.canMove(0, player.moveStep)) && player.getOriginY() > game.tileMap.getBottom()) 
              player.setPosition(player.getOriginX(), game.tileMap.getBottom());
            
            break;
        case 7:
          if (player.getOriginX() <= GameConstants.screenWidth / 2 + game.tileMap.getLeft() && (!game.tileMap.canMove(-player.moveStep, 0)) && player.getOriginX() < 0) 
            player.setPosition(0, player.getOriginY());
        }
    }
  }
  
  /**
   * Random walk. wanderSteps counts the steps left in one direction (4 to 8). wanderPause is the pause
   * between walks, between fps/2 and fps updates. wanderDirection is the direction 0 to 3,
   * and -1 means pick a new one.
   */
  private void wander(final GameActor actor) {
    // Does nothing unless the actor is idle, so a non-idle actor neither steps nor spends its
    // pause.
    if (!actor.isIdle())
        return;
    
    // A pause is consumed only between walks, while wanderSteps is 0.
    if (actor.wanderPause != 0 && actor.wanderSteps == 0) {
        --actor.wanderPause;
        return;
    }
    
    boolean canMove = true;
    
    // A fresh walk draws its direction, the pause to use after this walk, and its length. Each is
    // drawn only when its field holds its reset value, so a walk already under way keeps all
    // three.
    if (actor.wanderDirection == -1) {
      actor.wanderDirection = GameMath.randomInt(0, 3);
    }
    
    if (actor.wanderPause == 0) {
      actor.wanderPause = GameMath.randomInt(GameConstants.fps / 2, GameConstants.fps);
    }
    
    if (actor.wanderSteps == 0) {
      actor.wanderSteps = GameMath.randomInt(4, 8);
    }
    
    // Directions 0 to 3 map to moveDirection 4 to 7 (up, right, down, left). Each case tests every
    // map blocker by index, not a passed list, and clamps to the map after the step even when a
    // blocker stopped it.
    switch (actor.wanderDirection) {
    case 0:
        actor.moveDirection = 4;
        
        if (actor.getAction() % 4 == 1) {
            if (actor.getAction() != 5) {
                actor.setAction(5);
            }
        } else if (actor.getAction() % 4 == 3 && actor.getAction() != 7) {
            actor.setAction(7);
        }
        
        for (int k = 0; k < game.tileMap.blockers.size(); ++k) {
          if (!actor.isClear(
              game.tileMap.getBlockX(k), 
              game.tileMap.getBlockY(k) + actor.moveStep, 
              game.tileMap.getBlockWidth(k), 
              game.tileMap.getBlockHeight(k))) {
                
                canMove = false;
                break;
              }
        }
        
        if (canMove) {
          actor.moveBy(0, -actor.moveStep);
        }
        
        if (actor.getOriginY() < 0) 
          actor.setPosition(actor.getOriginX(), 0);
        
        break;
    case 1:
        actor.moveDirection = 5;
        
        if (actor.getAction() != 5) 
          actor.setAction(5);
        
        for (int k = 0; k < game.tileMap.blockers.size(); ++k) {
          if (!actor.isClear(
              game.tileMap.getBlockX(k) - actor.moveStep,
              game.tileMap.getBlockY(k), 
              game.tileMap.getBlockWidth(k), 
              game.tileMap.getBlockHeight(k))) {
                
                canMove = false;
                break;
              }
        }
        
        if (canMove)
          actor.moveBy(actor.moveStep, 0);
        
        // The right and bottom limits keep the origin a tile inside the map size.
        if (actor.getOriginX() > (short) game.tileMap.mapWidth - GameConstants.tileSize) {
          actor.setPosition((short) game.tileMap.mapWidth - GameConstants.tileSize, actor.getOriginY());
        }
        
        break;
    case 2:
        actor.moveDirection = 6;
        
        if (actor.getAction() % 4 == 1) {
            if (actor.getAction() != 5) {
                actor.setAction(5);
            }
        } else if (actor.getAction() % 4 == 3 && actor.getAction() != 7) {
            actor.setAction(7);
        }
        
        for (int k = 0; k < game.tileMap.blockers.size(); ++k) {
          if (!actor.isClear(
              game.tileMap.getBlockX(k), 
              game.tileMap.getBlockY(k) - actor.moveStep, 
              game.tileMap.getBlockWidth(k), 
              game.tileMap.getBlockHeight(k))) {
            
                canMove = false;
                break;
          }
        }
        
        if (canMove) 
          actor.moveBy(0, actor.moveStep);
        
        if (actor.getOriginY() > (short) game.tileMap.mapHeight - GameConstants.tileSize) {
          actor.setPosition(actor.getOriginX(), (short) game.tileMap.mapHeight - GameConstants.tileSize);
        }
        
        break;
    case 3:
        actor.moveDirection = 7;
        if (actor.getAction() != 7) {
            actor.setAction(7);
        }
        
        for (int k = 0; k < game.tileMap.blockers.size(); ++k) 
          if (!actor.isClear(
              game.tileMap.getBlockX(k) + actor.moveStep, 
              game.tileMap.getBlockY(k), 
              game.tileMap.getBlockWidth(k), 
              game.tileMap.getBlockHeight(k))) {
                
                canMove = false;
                break;
              }
        
        if (canMove) 
          actor.moveBy(-actor.moveStep, 0);
        
        if (actor.getOriginX() < 0) {
          actor.setPosition(0, actor.getOriginY());
        }
    }
    
    // When the walk ends, direction is cleared and the idle pose for the side is set. The next
    // call starts a pause because wanderPause was refilled.
    actor.wanderSteps--;
    // A blocked step still counts down wanderSteps, so a walk into a blocker ends on schedule. The
    // pose mapping below matches the script wait command.
    if (actor.wanderSteps == 0) {
        actor.wanderDirection = -1;
        switch (actor.getAction()) {
        case 4:
            if (actor.getAction() == 7) {
                actor.setAction(3);
            }
            else {
                actor.setAction(1);
            }
            break;
        case 5:
            actor.setAction(1);
            break;
        case 6:
            if (actor.getAction() == 7) {
                actor.setAction(3);
            }
            else {
              actor.setAction(1);
            }
            break;
        case 7:
          actor.setAction(3);
        }
    }
  }
  
  /**
   * Takes one step toward the player, or one pending sidestep instead. Pending sidesteps are
   * checked in the order up, down, left, right. If one is clear the actor moves, otherwise the
   * update ends with no move. With none pending, it steps horizontally and then vertically toward
   * the player, snapping to the player's coordinate if it overshoots. If a blocker stopped it
   * while it shares a row or column with the player, it plans a sidestep for later calls.
   */
  private void pursue(final GameActor playerActor, final GameActor actor) {
    // Positions are read once before any step, so the alignment tests at the end use the positions
    // from the start of this call.
    final short playerX = playerActor.getOriginX();
    final short playerY = playerActor.getOriginY();
    final short actorX = actor.getOriginX();
    final short actorY = actor.getOriginY();
    
    int blockIndex = -1;
    boolean canMove = true;
    // These counters belong to the controller, so a sidestep planned for one actor is taken by
    // whichever actor next reaches pursue. A clear step zeroes the counter, so one step is taken
    // even when several were planned.
    if (upSteps != 0) {
        for (int k = 0; k < game.tileMap.blockers.size(); ++k) {
          if (!actor.isClear(
              game.tileMap.getBlockX(k), 
              game.tileMap.getBlockY(k) + actor.moveStep, 
              game.tileMap.getBlockWidth(k), 
              game.tileMap.getBlockHeight(k))) {
            
            canMove = false;
            break;
          }
        }
        
        if (canMove) {
          actor.moveBy(0, -actor.moveStep);
          upSteps = 0;
        }
        
        return;
    } 
    else if (downSteps != 0) {
        for (int k = 0; k < game.tileMap.blockers.size(); ++k) {
          if (!actor.isClear(
              game.tileMap.getBlockX(k), 
              game.tileMap.getBlockY(k) - actor.moveStep, 
              game.tileMap.getBlockWidth(k), 
              game.tileMap.getBlockHeight(k))) {
            
            canMove = false;
            break;
          }
        }
        
        if (canMove) {
          actor.moveBy(0, actor.moveStep);
          downSteps = 0;
        }
        
        return;
    } 
    else if (leftSteps != 0) {
        for (int k = 0; k < game.tileMap.blockers.size(); ++k) 
          if (!actor.isClear(
              game.tileMap.getBlockX(k) + actor.moveStep,
              game.tileMap.getBlockY(k), 
              game.tileMap.getBlockWidth(k), 
              game.tileMap.getBlockHeight(k))) {
            
            canMove = false;
            break;
          }
        
        if (canMove) {
          actor.moveBy(-actor.moveStep, 0);
          leftSteps = 0;
        }
        
        return;
    } 
    else if (rightSteps != 0) {
        for (int k = 0; k < game.tileMap.blockers.size(); ++k) 
          if (!actor.isClear(
              game.tileMap.getBlockX(k) - actor.moveStep, 
              game.tileMap.getBlockY(k), 
              game.tileMap.getBlockWidth(k), 
              game.tileMap.getBlockHeight(k))) {
            
            canMove = false;
            break;
          }
        
        if (canMove) {
          actor.moveBy(actor.moveStep, 0);
          rightSteps = 0;
        }
        
        return;
    }
    
    // Equal x takes the left branch: the actor steps left, finds the player to its right, and is
    // snapped back to the player's x.
    if (playerX > actorX) {
        actor.moveDirection = 5;
        if (actor.getAction() != 5) 
          actor.setAction(5);
        
        for (int k = 0; k < game.tileMap.blockers.size(); ++k) 
          if (!actor.isClear(
              game.tileMap.getBlockX(k) - actor.moveStep, 
              game.tileMap.getBlockY(k), 
              game.tileMap.getBlockWidth(k), 
              game.tileMap.getBlockHeight(k))) {
            
            canMove = false;
            // blockIndex keeps the map block that stopped the latest axis, so a vertical block
            // overrides a horizontal one.
            blockIndex = k;
            break;
          }
        
        if (canMove) 
          actor.moveBy(actor.moveStep, 0);
        
        // Overshoot snap. Example: player x 100, actor x 98 and moveStep 4 give 102, which is
        // reset to 100.
        if (playerActor.getOriginX() < actor.getOriginX()) 
          actor.setPosition(playerActor.getOriginX(), actor.getOriginY());
        
    } else {
        actor.moveDirection = 7;
        
        if (actor.getAction() != 7) 
          actor.setAction(7);
        
        for (int k = 0; k < game.tileMap.blockers.size(); ++k) 
          if (!actor.isClear(
              game.tileMap.getBlockX(k) + actor.moveStep, 
              game.tileMap.getBlockY(k), 
              game.tileMap.getBlockWidth(k), 
              game.tileMap.getBlockHeight(k))) {
            
            canMove = false;
            blockIndex = k;
            break;
          }
        
        if (canMove) {
          actor.moveBy(-actor.moveStep, 0);
        }
        
        if (playerActor.getOriginX() > actor.getOriginX()) {
          actor.setPosition(playerActor.getOriginX(), actor.getOriginY());
        }
    }
    
    // Reset so the vertical step is tested on its own, separately from the horizontal result.
    canMove = true;
    if (playerY > actorY) {
        actor.moveDirection = 6;
        
        if (actor.getAction() % 4 == 1) {
            if (actor.getAction() != 5) {
              actor.setAction(5);
            }
        } else if (actor.getAction() % 4 == 3 && actor.getAction() != 7) {
          actor.setAction(7);
        }
        
        for (int k = 0; k < game.tileMap.blockers.size(); ++k) 
          if (!actor.isClear(
              game.tileMap.getBlockX(k), 
              game.tileMap.getBlockY(k) - actor.moveStep, 
              game.tileMap.getBlockWidth(k), 
              game.tileMap.getBlockHeight(k))) {
            
            canMove = false;
            blockIndex = k;
            break;
          }
        
        if (canMove) 
          actor.moveBy(0, actor.moveStep);
        
        if (playerActor.getOriginY() < actor.getOriginY()) 
          actor.setPosition(actor.getOriginX(), playerActor.getOriginY());
        
    } 
    else {
        actor.moveDirection = 4;
        if (actor.getAction() % 4 == 1) {
            if (actor.getAction() != 5) {
              actor.setAction(5);
            }
        } else if (actor.getAction() % 4 == 3 && actor.getAction() != 7) {
            actor.setAction(7);
        }
        
        for (int k = 0; k < game.tileMap.blockers.size(); ++k) 
          if (!actor.isClear(
              game.tileMap.getBlockX(k), 
              game.tileMap.getBlockY(k) + actor.moveStep, 
              game.tileMap.getBlockWidth(k), 
              game.tileMap.getBlockHeight(k))) {
            
            canMove = false;
            blockIndex = k;
            break;
          }
        
        if (canMove) 
          actor.moveBy(0, -actor.moveStep);
        
        if (playerActor.getOriginY() > actor.getOriginY()) 
          actor.setPosition(actor.getOriginX(), playerActor.getOriginY());
    }
    
    // stuck on the same row/column: plan a sidestep around the blocker
    if (playerY == actorY && blockIndex != -1) {
        // Same row but blocked: the actor plans to go around by the shorter way. The up distance
        // runs from the block's top to the bottom of the actor's rect, the down distance from the
        // actor rect's top to the block's bottom, and a tie goes up. Example: rect y 40 and height
        // 16 against block y 50 and height 30 give up 6 and down 40, so upSteps is 6/4 + 1 = 2
        // with moveStep 4.
        game.tileMap.getBlockX(blockIndex);
        int blockY = game.tileMap.getBlockY(blockIndex);
        game.tileMap.getBlockWidth(blockIndex);
        int blockH = game.tileMap.getBlockHeight(blockIndex);
        
        final int[] actorRect = actor.getRect(0);
        
        if (actor.moveStep != 0) {
            if (actorRect[1] + actorRect[3] - blockY <= blockY + blockH - actorRect[1]) {
              upSteps = (actorRect[1] + actorRect[3] - blockY) / actor.moveStep + 1;
            } else {
              downSteps = (blockY + blockH - actorRect[1]) / actor.moveStep + 1;
            }
          }
    }
    
    if (playerX == actorX && blockIndex != -1) {
        // Same column but blocked: the same choice is made horizontally, and a tie goes left. When
        // the player shares both the row and the column, both a vertical and a horizontal sidestep
        // can be planned.
        int blockX = game.tileMap.getBlockX(blockIndex);
        game.tileMap.getBlockY(blockIndex);
        int blockW = game.tileMap.getBlockWidth(blockIndex);
        game.tileMap.getBlockHeight(blockIndex);
        
        final int[] actorRect = actor.getRect(0);
        
        if (actor.moveStep != 0) {
            if (actorRect[0] + actorRect[2] - blockX <= blockX + blockW - actorRect[0]) {
              leftSteps = (actorRect[0] + actorRect[2] - blockX) / actor.moveStep + 1;
              return;
            }
            rightSteps = (blockX + blockW - actorRect[0]) / actor.moveStep + 1;
        }
    }
  }
  
  /**
   * True when the player cell lies in a square of half-width sightRange around the origin, edges
   * included. The caller passes the player, so the player's sightRange sets the range. Example:
   * origin 10 with sightRange 3 accepts 7 to 13.
   */
  private static boolean isNear(final GameActor playerActor, final int originX, final int originY, final int playerX, final int playerY) {
    int left = originX - playerActor.sightRange;
    int top = originY - playerActor.sightRange;
    int right = originX + playerActor.sightRange;
    int bottom = originY + playerActor.sightRange;
    
    // The test is a square, not a circle. Example: origin (10, 10) with sightRange 3 accepts a
    // player at (13, 13).
    if (left <= playerX && right >= playerX && top <= playerY && bottom >= playerY)
      return true;
    
    return false;
  }
}
