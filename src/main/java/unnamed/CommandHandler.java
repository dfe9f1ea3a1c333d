/*
 * Interprets script commands with codes 35 to 116. Each command arrives as a numeric code plus a
 * string array whose operands start at args[1], and execute either acts inline or passes the array
 * to a static helper. Most actor commands find their target by a linear scan of GameState.actors
 * for the first actor whose side equals an operand; a few use the actor at index 0 or the first
 * actor of side 0 instead. Results go to EventBus.result or EventBus.registers, and some commands
 * first replace operands written as `2[n] with register values, so one command's output can feed a
 * later one. Beyond actors, the handler drives the tile map view, animation slots, the image
 * cache, music and flags on the UI_1 GameState, and keeps public static state for actor scripts,
 * the timer, triggers and forced ending.
 */
package unnamed;

import Engine.Midlet;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * State shared with scripts goes through static EventBus fields (registers, result, cameraLocked,
 * timeLeft), and the running bus is reached through game.eventBus.
 */
public final class CommandHandler
extends EventBus {
    /**
     * Read once when the handler is built, so Midlet.instance and its game must exist first. Every
     * case that touches the map, the UI manager, game data or the event bus goes through this
     * reference.
     */
    private Game game = Midlet.instance.game;
    /**
     * Holds the scripts parsed by command 44, keyed by Integer. Command 45 hands the stored array
     * to actors by reference, so a later put under the same key does not change actors that
     * already hold a script.
     */
    public static Hashtable actorScripts = new Hashtable();
    /**
     * Together with menuPending, this steers the two alternating paths of command 35.
     */
    private boolean running = false;
    /**
     * Starts true, so the first command 35 takes the item-box path rather than running its
     * arguments as a script.
     */
    private boolean menuPending = true;
    /**
     * Set by command 90 and cleared by 89 and 91. Because 89 also loads a new time, a freshly
     * loaded time starts stopped.
     */
    public static boolean timerRunning = false;
    /**
     * Set by command 93; no code in this class clears it.
     */
    public static boolean forceEnd = false;
    /**
     * Cleared only by command 57 with -1. Any other form of 57 sets it again.
     */
    public static boolean triggersActive = true;

    /**
     * Dispatches one command. Cases that end in return true give true; those that break, and any
     * code not matched, reach the final return false. Operands are parsed with Integer.parseInt
     * and similar calls, so a missing operand throws ArrayIndexOutOfBoundsException and a
     * non-numeric one throws NumberFormatException; this method catches neither.
     */
    public final boolean execute(int command, String[] args) {
        switch (command) {
            case 35: {
                // The flags make the calls alternate. Starting with running false and menuPending
                // true, the first call shows the item box and clears both flags. The second call
                // runs args as a one-line script through the event bus and sets running. The third
                // call sees running, shows the item box again and clears running, and so on.
                if (!this.running && !this.menuPending) {
                    this.running = true;
                    ScreenLock.setLocked(true);
                    // The whole args array, including args[0], becomes the single row of the
                    // script. Nothing in this branch unlocks the screen afterwards.
                    this.game.eventBus.execute(new String[][]{args}, true);
                    break;
                }
                // arguments of the form "`2[n]" are replaced by the value of register n
                for (int index = 1; index < args.length; ++index) {
                    // Only an argument that contains the marker is rewritten, and the whole
                    // argument is replaced. For example, with registers[3] = 7, "`2[3]" becomes
                    // "7". The number must sit between the first '[' and the first ']' of that
                    // argument.
                    if (args[index].indexOf("`2") == -1) continue;
                    int open = args[index].indexOf("[");
                    int close = args[index].indexOf("]");
                    int register = Integer.parseInt(args[index].substring(open + 1, close));
                    args[index] = String.valueOf(EventBus.registers[register]);
                }
                // showItemBox receives the array after substitution, with args[0] left untouched.
                GameState.showItemBox(args);
                this.running = false;
                this.menuPending = false;
                break;
            }
            case 36: {
                // Needs twelve entries, args[1] to args[11]. args[9] equal to 1 gives true and any
                // other value gives false. The actor is appended, so a later lookup by side still
                // finds an older actor with the same side first.
                GameActor actor = new GameActor(this.game, Integer.parseInt(args[1]), args[2], Integer.parseInt(args[3]), Integer.parseInt(args[4]), (short)Integer.parseInt(args[5]), (short)Integer.parseInt(args[6]), (short)Integer.parseInt(args[7]), args[8], ((GameState)this.game.uiManager.find("UI_1")).aiController, null, null, Integer.parseInt(args[9]) == 1, Integer.parseInt(args[10]), Integer.parseInt(args[11]));
                GameState.actors.addElement(actor);
                return true;
            }
            case 37: {
                // Needs nine entries. Compared with case 36, x and y are fixed at 0, and -1 is
                // passed where case 36 takes args[10].
                GameActor actor = new GameActor(this.game, Integer.parseInt(args[1]), args[2], 0, 0, (short)Integer.parseInt(args[3]), (short)Integer.parseInt(args[4]), (short)Integer.parseInt(args[5]), args[6], ((GameState)this.game.uiManager.find("UI_1")).aiController, null, null, Integer.parseInt(args[7]) == 1, -1, Integer.parseInt(args[8]));
                // The overlay list is emptied first, so afterwards it holds only this actor.
                GameState.overlayActors.removeAllElements();
                GameState.overlayActors.addElement(actor);
                return true;
            }
            case 38: {
                short originX = 0;
                short originY = 0;
                Vector actors = GameState.actors;
                // Only the first actor whose side matches becomes the player. With no match, the
                // origin stays 0,0, the view goes to the map corner, and the player is left
                // unchanged because setPlayer is not called.
                for (int index = 0; index < actors.size(); ++index) {
                    GameActor actor = (GameActor)actors.elementAt(index);
                    if (actor.side != Integer.parseInt(args[1])) continue;
                    originX = actor.getOriginX();
                    originY = actor.getOriginY();
                    ActorController.setPlayer(actor);
                    break;
                }
                // Centres the view on the origin, with a floor of 0. With screenWidth 240, originX
                // 100 gives 100 - 120 = -20, so viewX becomes 0; originX 500 gives 380.
                int viewX = originX - GameConstants.screenWidth / 2 < 0 ? 0 : originX - GameConstants.screenWidth / 2;
                int viewY = originY - GameConstants.screenHeight / 2 < 0 ? 0 : originY - GameConstants.screenHeight / 2;
                TileMap tileMap = this.game.tileMap;
                // The cap is applied after the floor, so it wins. With mapWidth 600 and
                // screenWidth 240, the largest viewX is 360, and a map narrower than the screen
                // gives a negative view.
                viewX = viewX > (short)tileMap.mapWidth - GameConstants.screenWidth ? (short)tileMap.mapWidth - GameConstants.screenWidth : viewX;
                viewY = viewY > (short)tileMap.mapHeight - GameConstants.screenHeight ? (short)tileMap.mapHeight - GameConstants.screenHeight : viewY;
                tileMap.viewX = viewX;
                tileMap.viewY = viewY;
                // viewChanged is set directly here, whereas case 41 calls setView.
                tileMap.viewChanged = true;
                // Unlike case 41, this case ignores any camera lock and then releases it.
                EventBus.cameraLocked = false;
                return true;
            }
            case 39: {
                Vector actors = GameState.actors;
                Vector attacks = GameState.attacks;
                int index = 0;
                // Only the first matching actor is removed. The index advances only past
                // non-matching actors, and a match ends the loop with break.
                while (index < actors.size()) {
                    GameActor actor = (GameActor)actors.elementAt(index);
                    if (actor.side != Integer.parseInt(args[1])) {
                        ++index;
                        continue;
                    }
                    // Attacks whose attacker has the same side are released and removed before the
                    // actor itself. The index steps back after each removal because removeElement
                    // shifts the later elements down by one.
                    for (int attackIndex = 0; attackIndex < attacks.size(); ++attackIndex) {
                        Attack attack = (Attack)attacks.elementAt(attackIndex);
                        if (attack.attacker.side != actor.side) continue;
                        attack.release();
                        attacks.removeElement(attack);
                        --attackIndex;
                    }
                    actor.release();
                    actors.removeElement(actor);
                    break;
                }
                return true;
            }
            case 40: {
                int id = Integer.parseInt(args[1]);
                Vector actors = GameState.actors;
                GameActor actor = null;
                for (int index = 0; index < actors.size(); ++index) {
                    // Searches for the first actor of that side. If none exists, actor stays null
                    // and the first matching mode string throws NullPointerException; an unknown
                    // string changes nothing.
                    if (((GameActor)actors.elementAt(index)).side != id) continue;
                    actor = (GameActor)actors.elementAt(index);
                    break;
                }
                if (args[2].equals("manual")) {
                    actor.aiMode = 0;
                } else if (args[2].equals("fight_1")) {
                    actor.aiMode = 1;
                } else if (args[2].equals("fight_2")) {
                    actor.aiMode = 2;
                } else if (args[2].equals("fight_3")) {
                    actor.aiMode = 3;
                    // The modes that use a skill rotation get a fresh 50-entry array, which discards
                    // any (wait, skill) pairs set before.
                    actor.skillRotation = new int[50];
                } else if (args[2].equals("fight_4")) {
                    actor.aiMode = 4;
                } else if (args[2].equals("auto")) {
                    // Note the numbering: auto is mode 6 and still is mode 5.
                    actor.aiMode = 6;
                } else if (args[2].equals("still")) {
                    actor.aiMode = 5;
                } else if (args[2].equals("serial")) {
                    actor.aiMode = 7;
                } else if (args[2].equals("MAGICNPC1")) {
                    actor.aiMode = 8;
                    actor.skillRotation = new int[50];
                } else if (args[2].equals("MAGICNPC2")) {
                    actor.aiMode = 9;
                    actor.skillRotation = new int[50];
                }
                return true;
            }
            case 41: {
                int id = Integer.parseInt(args[1]);
                int x = Integer.parseInt(args[2]);
                int y = Integer.parseInt(args[3]);
                int layer = Integer.parseInt(args[4]);
                Vector actors = GameState.actors;
                GameActor actor = null;
                for (int index = 0; index < actors.size(); ++index) {
                    if (((GameActor)actors.elementAt(index)).side != id) continue;
                    actor = (GameActor)actors.elementAt(index);
                    break;
                }
                // The position is set before the camera check, so getOriginX and getOriginY
                // already return the new place.
                actor.setPosition(x, y);
                // The same operand is used as both the current action and the next action.
                actor.setAction(layer);
                actor.setNextAction(layer);
                // keep the camera centred on the player, clamped to the map
                if (actor.equals(ActorController.player) && !EventBus.cameraLocked) {
                    int viewX = 0;
                    int viewY = 0;
                    // With screenWidth 240, originX 100 keeps viewX at 0. originX 300 gives 180,
                    // which is then capped at mapWidth - 240.
                    if (actor.getOriginX() > GameConstants.screenWidth / 2) {
                        viewX = actor.getOriginX() - GameConstants.screenWidth / 2;
                        if (viewX > (short)this.game.tileMap.mapWidth - GameConstants.screenWidth) {
                            viewX = (short)this.game.tileMap.mapWidth - GameConstants.screenWidth;
                        }
                    }
                    if (actor.getOriginY() > GameConstants.screenHeight / 2) {
                        viewY = actor.getOriginY() - GameConstants.screenHeight / 2;
                        if (viewY > (short)this.game.tileMap.mapHeight - GameConstants.screenHeight) {
                            viewY = (short)this.game.tileMap.mapHeight - GameConstants.screenHeight;
                        }
                    }
                    this.game.tileMap.setView(viewX, viewY);
                }
                return true;
            }
            case 42: {
                GameActor actor = null;
                Vector actors = GameState.actors;
                int id = Integer.parseInt(args[1]);
                // The shortcut applies only with exactly one operand: side -1 marks every actor
                // not alive, and side 1 marks every actor alive. Any other single operand falls
                // through, and reading args[2] then throws ArrayIndexOutOfBoundsException.
                if (args.length == 2) {
                    if (id == -1) {
                        for (int index = 0; index < actors.size(); ++index) {
                            ((GameActor)actors.elementAt(index)).alive = false;
                        }
                        return true;
                    }
                    if (id == 1) {
                        for (int index = 0; index < actors.size(); ++index) {
                            ((GameActor)actors.elementAt(index)).alive = true;
                        }
                        return true;
                    }
                }
                // With two operands, -1 and 1 are treated as ordinary side numbers.
                int visible = Integer.parseInt(args[2]);
                for (int index = 0; index < actors.size(); ++index) {
                    if (((GameActor)actors.elementAt(index)).side != id) continue;
                    actor = (GameActor)actors.elementAt(index);
                    break;
                }
                // Hiding leaves alive unchanged, while showing also sets alive.
                actor.visible = visible == 1;
                if (actor.visible) {
                    actor.alive = true;
                }
                return true;
            }
            case 43: {
                int id = Integer.parseInt(args[1]);
                int dead = Integer.parseInt(args[2]);
                Vector actors = GameState.actors;
                GameActor actor = null;
                for (int index = 0; index < actors.size(); ++index) {
                    if (((GameActor)actors.elementAt(index)).side != id) continue;
                    actor = (GameActor)actors.elementAt(index);
                    break;
                }
                // Only the value 1 sets dead; any other value clears it.
                actor.dead = dead == 1;
                return true;
            }
            case 44: {
                int key = Integer.parseInt(args[1]);
                // GameMath.parseTable receives '/' and ',' as its two separators.
                String[][] script = GameMath.parseTable(args[2], '/', ',');
                // put replaces any earlier script stored under the same key.
                actorScripts.put(new Integer(key), script);
                return true;
            }
            case 45: {
                // Ends with break, so this command gives false, while most actor commands give
                // true.
                CommandHandler.setActorScripts(args);
                break;
            }
            case 46: {
                // Uses the same register substitution as case 35, applied before the equip so the
                // item operand can come from a register.
                for (int index = 1; index < args.length; ++index) {
                    if (args[index].indexOf("`2") == -1) continue;
                    int open = args[index].indexOf("[");
                    int close = args[index].indexOf("]");
                    int register = Integer.parseInt(args[index].substring(open + 1, close));
                    args[index] = String.valueOf(EventBus.registers[register]);
                }
                CommandHandler.equipActorItem(args);
                return true;
            }
            case 47: {
                CommandHandler.useActorItem(args);
                return true;
            }
            case 48: {
                CommandHandler.levelUpActor(args);
                return true;
            }
            case 49: {
                CommandHandler.modifyActorStat(args);
                return true;
            }
            case 50: {
                CommandHandler.setSkillRotation(args);
                return true;
            }
            case 51: {
                CommandHandler.readActorStat(args);
                return true;
            }
            case 52: {
                int layer = Integer.parseInt(args[1]);
                int column = Integer.parseInt(args[2]);
                int row = Integer.parseInt(args[3]);
                int tile = Integer.parseInt(args[4]);
                TileMap tileMap = this.game.tileMap;
                switch (layer) {
                    case 0: {
                        // Cells are stored row by row: with cols 20, column 3 and row 2 give index
                        // 43. Setting a bottom or top tile resets that cell's flags to 0; the
                        // overlay layer has no flags array here.
                        tileMap.bottomTiles[row * tileMap.cols + column] = (byte)tile;
                        tileMap.bottomFlags[row * tileMap.cols + column] = 0;
                        break;
                    }
                    case 1: {
                        tileMap.topTiles[row * tileMap.cols + column] = (byte)tile;
                        tileMap.topFlags[row * tileMap.cols + column] = 0;
                        break;
                    }
                    case 2: {
                        tileMap.overlayTiles[row * tileMap.cols + column] = (byte)tile;
                        break;
                    }
                }
                // redraw the changed cell when it lies inside the visible area
                if (layer != 2 && column >= tileMap.viewTileX && column <= tileMap.viewTileX + tileMap.viewCols && row >= tileMap.viewTileY && row <= tileMap.viewTileY + tileMap.viewRows) {
                    // Reads back the stored byte, which is signed.
                    int tileIndex = tileMap.bottomTiles[row * tileMap.cols + column];
                    int cellColumn = column - tileMap.viewTileX;
                    int cellRow = row - tileMap.viewTileY;
                    // Each cell is tileSize pixels square. The clip limits drawing to the one cell
                    // being redrawn.
                    int drawX = cellColumn * GameConstants.tileSize;
                    int drawY = cellRow * GameConstants.tileSize;
                    tileMap.bufferGraphics.setClip(drawX, drawY, GameConstants.tileSize, GameConstants.tileSize);
                    // A bottom tile of 0 is not drawn.
                    if (tileIndex != 0) {
                        // Bytes above 127 come back negative, and adding 256 restores the range 0
                        // to 255. A stored 200, read back as -56, becomes 200 again.
                        if (tileIndex < 0) {
                            tileIndex += 256;
                        }
                        // The tileset is tilesPerRow tiles wide. With tilesPerRow 8, tile 19 sits
                        // in row 2, column 3, so its source is (3 * tileSize, 2 * tileSize).
                        int sourceRow = tileIndex / tileMap.tilesPerRow;
                        int sourceColumn = tileIndex % tileMap.tilesPerRow;
                        TileMap.drawTile(tileMap.bufferGraphics, tileMap.tileset, sourceColumn * GameConstants.tileSize, sourceRow * GameConstants.tileSize, GameConstants.tileSize, GameConstants.tileSize, tileMap.bottomFlags[row * tileMap.cols + column], drawX, drawY);
                    }
                    // The top tile is drawn after the bottom one into the same clipped cell, so it
                    // covers it; a top tile of 0 is skipped.
                    if ((tileIndex = tileMap.topTiles[row * tileMap.cols + column]) != 0) {
                        if (tileIndex < 0) {
                            tileIndex += 256;
                        }
                        int sourceRow = tileIndex / tileMap.tilesPerRow;
                        int sourceColumn = tileIndex % tileMap.tilesPerRow;
                        TileMap.drawTile(tileMap.bufferGraphics, tileMap.tileset, sourceColumn * GameConstants.tileSize, sourceRow * GameConstants.tileSize, GameConstants.tileSize, GameConstants.tileSize, tileMap.topFlags[row * tileMap.cols + column], drawX, drawY);
                    }
                }
                return true;
            }
            case 53: {
                // A region takes five short operands (id, x, y, w, h) and an optional sixth, its
                // trigger kind (GameActor.checkTriggers; 1 when absent). Values outside the short
                // range throw NumberFormatException.
                short[] region = new short[args.length - 1];
                for (int index = 0; index < region.length; ++index) {
                    region[index] = Short.parseShort(args[index + 1]);
                }
                // Regions are appended, so a repeated id adds a second entry rather than replacing
                // the first.
                this.game.tileMap.regions.addElement(region);
                return true;
            }
            case 54: {
                int layer = Integer.parseInt(args[1]);
                this.game.tileMap.setLayer(layer);
                return true;
            }
            case 55: {
                int mode = Integer.parseInt(args[1]);
                // Only the operand 1 gives true, and -1 is passed as the second argument.
                this.game.startShake(mode == 1, -1);
                return true;
            }
            case 56: {
                CommandHandler.setMoveStep(args);
                return true;
            }
            case 57: {
                this.setActiveTriggers(args);
                return true;
            }
            case 58: {
                int id = Integer.parseInt(args[1]);
                int amount = Integer.parseInt(args[2]);
                // Works on the actor at index 0 of GameState.actors, not on a side lookup.
                GameActor actor = (GameActor)GameState.actors.elementAt(0);
                // When an amount is removed and the item count is already 0 or below, the item
                // in the slot stored at index 10 of the item field is unequipped first. Slots
                // 3 and 4 are mapped to -1, so they are never unequipped here.
                if (amount < 0 && GameData.getItemCount(id) <= 0) {
                    // The item count is read before addItem applies the change.
                    int slot = GameData.getItemField(id, 1)[10];
                    switch (slot) {
                        case 3: 
                        case 4: {
                            slot = -1;
                        }
                    }
                    if (slot != -1) {
                        actor.unequipSlot(slot);
                    }
                }
                // The change is applied whether or not a slot was unequipped.
                actor.addItem(id, amount, true);
                return true;
            }
            case 59: {
                // With no operand, the overlay image is only cleared.
                if (args.length == 1) {
                    ((GameState)this.game.uiManager.find("UI_1")).overlayImage = null;
                    break;
                }
                ((GameState)this.game.uiManager.find("UI_1")).overlayImage = null;
                // The image is cleared before loading, so a failed load leaves no overlay rather
                // than the old one, and the IOException is swallowed. The path is "/s" + operand +
                // ".png"; for example, operand 3 loads /s3.png.
                try {
                    ((GameState)this.game.uiManager.find("UI_1")).overlayImage = Image.createImage(new StringBuffer().append("/s").append(args[1]).append(".png").toString());
                    break;
                }
                catch (IOException e) {
                    break;
                }
            }
            case 60: {
                CommandHandler.storeFrameData(args);
                return true;
            }
            case 61: {
                CommandHandler.stepPlayer();
                break;
            }
            case 62: {
                this.setShortTable(args);
                return true;
            }
            case 63: {
                for (int index = 1; index < args.length; ++index) {
                    if (args[index].indexOf("`2") == -1) continue;
                    int open = args[index].indexOf("[");
                    int close = args[index].indexOf("]");
                    int register = Integer.parseInt(args[index].substring(open + 1, close));
                    args[index] = String.valueOf(EventBus.registers[register]);
                }
                CommandHandler.setSkills(args);
                return true;
            }
            case 64: {
                CommandHandler.setSlotSkillIndex(args);
                return true;
            }
            case 65: {
                CommandHandler.enableAchievements(args);
                return true;
            }
            case 66: {
                int mission = Integer.parseInt(args[1]);
                int state = Integer.parseInt(args[2]);
                // The mission index comes first and the state second.
                this.game.gameData.setMissionState(mission, state);
                return true;
            }
            case 67: {
                ((GameState)this.game.uiManager.find("UI_1")).setTintAlpha(Integer.parseInt(args[1]));
                break;
            }
            case 68: {
                ((GameState)this.game.uiManager.find("UI_1")).setTintColor(Integer.parseInt(args[1]));
                break;
            }
            case 69: {
                ((GameState)this.game.uiManager.find("UI_1")).hudHidden = true;
                ScreenLock.setLocked(false);
                break;
            }
            case 70: {
                CommandHandler.setMpMax(args);
                return true;
            }
            case 71: {
                CommandHandler.queueSkill(args);
                break;
            }
            case 72: {
                this.markActors(args);
                return true;
            }
            case 73: {
                CommandHandler.checkAllInBattle(args);
                return true;
            }
            case 74: {
                // A single operand turns the HUD counter off. Otherwise three operands are required
                // and all of them are stored into hudParams.
                if (args.length == 2) {
                    ((GameState)this.game.uiManager.find("UI_1")).hudCounterOn = false;
                    break;
                }
                ((GameState)this.game.uiManager.find("UI_1")).hudCounterOn = true;
                GameState.hudParams[0] = Integer.parseInt(args[1]);
                GameState.hudParams[1] = Integer.parseInt(args[2]);
                GameState.hudParams[2] = Integer.parseInt(args[3]);
                break;
            }
            case 75: {
                CommandHandler.appendChatLines(args);
                return true;
            }
            case 76: {
                ((GameState)this.game.uiManager.find("UI_1")).hudHidden = false;
                ScreenLock.setLocked(true);
                break;
            }
            case 77: {
                ((GameState)this.game.uiManager.find("UI_1")).saveAllowed = Byte.parseByte(args[1]);
                return true;
            }
            case 78: {
                CommandHandler.updateBonusPoints(args);
                return true;
            }
            case 79: {
                CommandHandler.restoreActor(args);
                break;
            }
            case 80: {
                // The event bus is closed before switching to UI_0 and clearing the map. System
                // command 3 does the same and also releases animations and resets game data.
                this.game.eventBus.close();
                this.game.uiManager.enter("UI_0");
                this.game.tileMap.clear();
                break;
            }
            case 81: {
                // The value goes to EventBus.result, not to the return value. This case returns
                // true, while the later queries 97 to 100, 113, 114 and 116 return false.
                EventBus.result = GameMath.randomInt(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
                return true;
            }
            case 82: {
                int mission = Integer.parseInt(args[1]);
                EventBus.result = GameData.getMissionState(mission);
                return true;
            }
            case 83: {
                int id = Integer.parseInt(args[1]);
                // -1 clears bindLayer on every overlay actor and on every regular actor.
                if (id == -1) {
                    Vector selected = GameState.overlayActors;
                    for (int index = 0; index < selected.size(); ++index) {
                        ((GameActor)selected.elementAt(index)).bindLayer = -1;
                    }
                    Vector actors = GameState.actors;
                    for (int index = 0; index < actors.size(); ++index) {
                        ((GameActor)actors.elementAt(index)).bindLayer = -1;
                    }
                    return true;
                }
                int layer = Integer.parseInt(args[2]);
                int loop = 0;
                // The loop flag is read only with exactly three operands, and only its value 1
                // gives true.
                if (args.length == 4) {
                    loop = Integer.parseInt(args[3]);
                }
                Vector selected = GameState.overlayActors;
                GameActor actor = null;
                // Overlay actors are searched first, so a side present in both lists binds the
                // overlay actor. With no match in either list, actor stays null and the assignment
                // below throws NullPointerException.
                for (int index = 0; index < selected.size(); ++index) {
                    if (((GameActor)selected.elementAt(index)).side != id) continue;
                    actor = (GameActor)selected.elementAt(index);
                    break;
                }
                if (actor == null) {
                    Vector actors = GameState.actors;
                    for (int index = 0; index < actors.size(); ++index) {
                        if (((GameActor)actors.elementAt(index)).side != id) continue;
                        actor = (GameActor)actors.elementAt(index);
                        break;
                    }
                }
                actor.bindLayer = layer;
                // Resets the tick so the bound action starts from its beginning, with its length
                // taken from GameState.effects for that layer.
                actor.animTick = 0;
                actor.animLength = GameState.effects.getActionLength(layer);
                actor.loop = loop == 1;
                break;
            }
            case 84: {
                int level = 1;
                if (args.length > 1) {
                    level = Integer.parseInt(args[1]);
                }
                int length = 8;
                // The length is read only when exactly two operands are given; with one operand,
                // or three or more, it stays 8. The level defaults to 1.
                if (args.length == 3) {
                    length = Integer.parseInt(args[2]);
                }
                GameState.shake(length, level);
                break;
            }
            case 85: {
                int level = 1;
                if (args.length > 1) {
                    level = Integer.parseInt(args[1]);
                }
                GameActor actor = (GameActor)GameState.actors.elementAt(0);
                // Levels the actor at index 0 to the given level, which defaults to 1.
                actor.levelTo(level);
                break;
            }
            case 86: {
                int hp = -1;
                int mp = -1;
                if (args.length > 1) {
                    hp = Integer.parseInt(args[1]);
                }
                if (args.length > 2) {
                    mp = Integer.parseInt(args[2]);
                }
                GameActor actor = (GameActor)GameState.actors.elementAt(0);
                // HP and MP are handled the same way. A missing operand reads as -1 and sets the
                // current value (index 2) to getStat(n, false); 0 leaves the value alone; any
                // other number is stored as given. For example, operands 0 and -1 keep HP and set
                // MP to getStat(1, false).
                if (hp != 0) {
                    if (hp == -1) {
                        actor.stats[0][2] = actor.getStat(0, false);
                    } else {
                        actor.stats[0][2] = hp;
                    }
                }
                if (mp == 0) break;
                if (mp == -1) {
                    actor.stats[1][2] = actor.getStat(1, false);
                    break;
                }
                actor.stats[1][2] = mp;
                break;
            }
            case 87: {
                Integer.parseInt(args[1]);
                break;
            }
            case 88: {
                this.handleSystemCommand(args);
                break;
            }
            case 89: {
                // Loading a time also stops the timer, so command 90 must follow to start it.
                EventBus.timeLeft[0] = Integer.parseInt(args[1]);
                timerRunning = false;
                break;
            }
            case 90: {
                timerRunning = true;
                break;
            }
            case 91: {
                timerRunning = false;
                break;
            }
            case 92: {
                GameActor actor = (GameActor)GameState.actors.elementAt(0);
                // The total is clamped to 0..99 after the addition: 95 plus 10 gives 99, and 3
                // minus 5 gives 0.
                actor.slot5Charges += Integer.parseInt(args[1]);
                if (actor.slot5Charges > 99) {
                    actor.slot5Charges = 99;
                    break;
                }
                if (actor.slot5Charges < 0) {
                    actor.slot5Charges = 0;
                }
                break;
            }
            case 93: {
                forceEnd = true;
                break;
            }
            case 94: {
                // Replaces the loading texts with operands 1 onward; a command with no operands
                // leaves an empty array.
                Game.loadingTexts = null;
                Game.loadingTexts = new String[args.length - 1];
                for (int index = 0; index < args.length - 1; ++index) {
                    Game.loadingTexts[index] = args[index + 1];
                }
                break;
            }
            case 95: {
                GameState.lockInput = Integer.parseInt(args[1]) == 1;
                break;
            }
            case 96: {
                GameState.letterbox = Integer.parseInt(args[1]) == 1;
                break;
            }
            case 97: {
                // Reports the first entry of GameState.payResults.
                EventBus.result = GameState.payResults[0];
                break;
            }
            case 98: {
                int id = Integer.parseInt(args[1]);
                GameActor actor = null;
                // Cases 98 to 100 find the first actor of the side and report its origin X, origin
                // Y or moveDirection in EventBus.result. With no such actor, the read throws
                // NullPointerException.
                for (int index = 0; index < GameState.actors.size(); ++index) {
                    if (((GameActor)GameState.actors.elementAt(index)).side != id) continue;
                    actor = (GameActor)GameState.actors.elementAt(index);
                    break;
                }
                EventBus.result = actor.getOriginX();
                break;
            }
            case 99: {
                int id = Integer.parseInt(args[1]);
                GameActor actor = null;
                for (int index = 0; index < GameState.actors.size(); ++index) {
                    if (((GameActor)GameState.actors.elementAt(index)).side != id) continue;
                    actor = (GameActor)GameState.actors.elementAt(index);
                    break;
                }
                EventBus.result = actor.getOriginY();
                break;
            }
            case 100: {
                int id = Integer.parseInt(args[1]);
                GameActor actor = null;
                for (int index = 0; index < GameState.actors.size(); ++index) {
                    if (((GameActor)GameState.actors.elementAt(index)).side != id) continue;
                    actor = (GameActor)GameState.actors.elementAt(index);
                    break;
                }
                EventBus.result = actor.moveDirection;
                break;
            }
            case 101: {
                int mode = Integer.parseInt(args[1]);
                String name = args[2];
                GameData gameData = new GameData();
                // Any mode other than -1 loads and -1 unloads. A name already cached under either
                // key is left as it is, and its use count is not raised.
                if (mode != -1) {
                    if (!GameData.imageCache.containsKey(new StringBuffer().append(name).append(".png").toString()) && !GameData.imageCache.containsKey(name)) {
                        try {
                            // A plain image is cached under name + ".png" and packed frames under
                            // the bare name, so the key shows which loader produced an entry.
                            Image image = Image.createImage(new StringBuffer().append(name).append(".png").toString());
                            GameData.imageCache.put(new StringBuffer().append(name).append(".png").toString(), image);
                            // Increments go through a new GameData instance, while reads and
                            // decrements use static methods.
                            gameData.incrementUseCount(new StringBuffer().append(name).append(".png").toString());
                        }
                        catch (IOException e) {
                            // no plain image: load the frames from the packed image file
                            PltImageLoader plt = new PltImageLoader();
                            plt.load(name);
                            Image[] images = new Image[plt.count];
                            // Frames are read until the count is reached or the first null
                            // appears; later entries stay null.
                            for (int index = 0; index < plt.count; ++index) {
                                images[index] = plt.getImage(index);
                                if (images[index] == null) break;
                            }
                            GameData.imageCache.put(name, images);
                            gameData.incrementUseCount(name);
                        }
                    }
                    break;
                }
                // Unloading checks the bare name first, then name + ".png". With a use count of 1,
                // the entry is removed and the count lowered; with a higher count, only the count
                // is lowered. A name under neither key changes nothing.
                if (GameData.imageCache.containsKey(name)) {
                    if (GameData.getUseCount(name) == 1) {
                        GameData.imageCache.remove(name);
                        GameData.adjustUseCount(-1, name);
                        break;
                    }
                    GameData.adjustUseCount(-1, name);
                    break;
                }
                if (GameData.imageCache.containsKey(new StringBuffer().append(name).append(".png").toString())) {
                    if (GameData.getUseCount(new StringBuffer().append(name).append(".png").toString()) == 1) {
                        GameData.imageCache.remove(new StringBuffer().append(name).append(".png").toString());
                        GameData.adjustUseCount(-1, new StringBuffer().append(name).append(".png").toString());
                        break;
                    }
                    GameData.adjustUseCount(-1, new StringBuffer().append(name).append(".png").toString());
                }
                break;
            }
            case 102: {
                GameState.fastMode = Integer.parseInt(args[1]) == 1;
                break;
            }
            case 103: {
                GameState.noSound = Integer.parseInt(args[1]) == 1;
                // the music is switched off while noSound is set; switched on, the last tune plays again
                musicPlayer music = this.game.musicPlayer;
                // The stopped flag is set before the call, so it matches noSound even if stop or
                // play throws; any exception from the player is swallowed.
                music.stopped = GameState.noSound;
                try {
                    if (music.stopped) {
                        music.stop();
                    } else {
                        // Replays music.stream as MIDI with the stored loop count.
                        music.play(music.stream, "audio/midi", null, music.loopCount);
                    }
                }
                catch (Exception e) {
                }
                break;
            }
            case 104: {
                int id = Integer.parseInt(args[1]);
                GameActor actor = null;
                for (int index = 0; index < GameState.actors.size(); ++index) {
                    if (((GameActor)GameState.actors.elementAt(index)).side != id) continue;
                    actor = (GameActor)GameState.actors.elementAt(index);
                    break;
                }
                // Needs an actor of that side; the action number comes from args[2].
                actor.setAction(Integer.parseInt(args[2]));
                break;
            }
            case 105: {
                int slot = Integer.parseInt(args[1]);
                // negative slot: release animation -slot; zero: release all; positive: load into slot
                if (slot < 0) {
                    // Negative slots count from -1: slot -1 frees index 0 and slot -3 frees index
                    // 2. The release and the cleared active flag apply only when the slot holds an
                    // animation.
                    if (GameState.animations[-(slot + 1)] != null) {
                        GameState.animations[-(slot + 1)].release();
                        GameState.animations[-(slot + 1)] = null;
                        GameState.animationActive[-(slot + 1)] = false;
                    }
                    break;
                }
                if (slot == 0) {
                    for (int index = 0; index < GameState.animations.length; ++index) {
                        if (GameState.animations[index] == null) continue;
                        GameState.animations[index].release();
                        GameState.animations[index] = null;
                        GameState.animationActive[index] = false;
                    }
                    break;
                }
                // Positive slots are 1-based, so slot 1 is index 0. With only a slot and a name,
                // both files come from /animation/, and the sprite group name comes from
                // Game.findSpriteGroup. A third operand becomes a path prefix for both files:
                // prefix "/fx/" and name "hit" give /fx/hit.sp3 and /fx/hit. Loading does not set
                // animationActive; case 106 does.
                if (args.length < 4) {
                    if (GameState.animations[slot - 1] != null) {
                        GameState.animations[slot - 1].release();
                        GameState.animations[slot - 1] = null;
                    }
                    GameState.animations[slot - 1] = new Animation(new StringBuffer().append("/animation/").append(args[2]).append(".sp3").toString(), new StringBuffer().append("/animation/").append(Game.findSpriteGroup(args[2])).toString());
                    break;
                }
                if (GameState.animations[slot - 1] != null) {
                    GameState.animations[slot - 1].release();
                    GameState.animations[slot - 1] = null;
                }
                GameState.animations[slot - 1] = new Animation(new StringBuffer().append(args[3]).append(args[2]).append(".sp3").toString(), new StringBuffer().append(args[3]).append(args[2]).toString());
                break;
            }
            case 106: {
                int slot = Integer.parseInt(args[1]);
                int x = Integer.parseInt(args[2]);
                int y = Integer.parseInt(args[3]);
                int speed = Integer.parseInt(args[4]);
                // The slot is 1-based and must already hold an animation loaded by case 105.
                GameState.animations[slot - 1].setPosition(x, y);
                GameState.animations[slot - 1].setSpeed(speed);
                GameState.animationActive[slot - 1] = true;
                break;
            }
            case 107: {
                for (int argIndex = 1; argIndex < args.length; ++argIndex) {
                    // Each listed side must have an actor. Case 107 clears talkPending and case
                    // 108 sets it.
                    int id = Integer.parseInt(args[argIndex]);
                    GameActor actor = null;
                    for (int index = 0; index < GameState.actors.size(); ++index) {
                        if (((GameActor)GameState.actors.elementAt(index)).side != id) continue;
                        actor = (GameActor)GameState.actors.elementAt(index);
                        break;
                    }
                    actor.talkPending = false;
                }
                break;
            }
            case 108: {
                for (int argIndex = 1; argIndex < args.length; ++argIndex) {
                    int id = Integer.parseInt(args[argIndex]);
                    GameActor actor = null;
                    for (int index = 0; index < GameState.actors.size(); ++index) {
                        if (((GameActor)GameState.actors.elementAt(index)).side != id) continue;
                        actor = (GameActor)GameState.actors.elementAt(index);
                        break;
                    }
                    actor.talkPending = true;
                }
                break;
            }
            case 109: {
                // The three operands are passed in order.
                this.game.gameData.tryCompleteMission(Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]));
                break;
            }
            case 110: {
                int id = Integer.parseInt(args[1]);
                GameActor actor = null;
                for (int index = 0; index < GameState.actors.size(); ++index) {
                    if (((GameActor)GameState.actors.elementAt(index)).side != id) continue;
                    actor = (GameActor)GameState.actors.elementAt(index);
                    break;
                }
                // Unlike most lookups here, a missing actor is skipped. The actor is hidden and
                // not alive while changeNpcId and the optional setAction run, then shown and alive
                // again.
                if (actor == null) break;
                actor.visible = false;
                actor.alive = false;
                actor.changeNpcId(Integer.parseInt(args[2]));
                if (args.length > 3) {
                    actor.setAction(Integer.parseInt(args[3]));
                }
                actor.visible = true;
                actor.alive = true;
                break;
            }
            case 111: {
                // Replaces the global level cap with the operand.
                GameConstants.maxLevel = Integer.parseInt(args[1]);
                break;
            }
            case 112: {
                GameState.setPhase(Integer.parseInt(args[1]));
                break;
            }
            case 113: {
                // Reports the first equipment id of the actor at index 0.
                EventBus.result = ((GameActor)GameState.actors.elementAt(0)).equipIds[0];
                break;
            }
            case 114: {
                // The operand is used as an index into skillSlots.
                EventBus.result = ((GameActor)GameState.actors.elementAt(0)).skillSlots[Integer.parseInt(args[1])];
                break;
            }
            case 115: {
                int stageCount = Integer.parseInt(args[1]);
                // A BoxGame.stageCount of 0 starts the stages afresh. Otherwise play goes on from the
                // old count and the tier grows.
                if (BoxGame.stageCount == 0) {
                    BoxGame.tier = 0;
                    BoxGame.stage = 0;
                } else {
                    BoxGame.stage = BoxGame.stageCount;
                    ++BoxGame.tier;
                }
                BoxGame.stageCount = stageCount;
                break;
            }
            case 116: {
                // There is no break, but as the last case it falls out of the switch to return
                // false.
                EventBus.result = ((GameActor)GameState.actors.elementAt(0)).bonusPoints;
            }
        }
        // Reached by every case that breaks and by any code not matched.
        return false;
    }

    /**
     * args[1] is the side and args[2] the mode. Mode 1 puts the actor back at homeX and homeY,
     * clears buffCount, takes it out of battle, and uses modifyStat(true, false, ...) to set stats
     * 0 and 1 to what getStat(n, false) returns. Any other mode only marks the actor as in battle.
     */
    private static void restoreActor(String[] args) {
        Vector actors = GameState.actors;
        GameActor actor = null;
        for (int index = 0; index < actors.size(); ++index) {
            if (((GameActor)actors.elementAt(index)).side != Integer.parseInt(args[1])) continue;
            actor = (GameActor)actors.elementAt(index);
            break;
        }
        if (Integer.parseInt(args[2]) == 1) {
            actor.setPosition(actor.homeX, actor.homeY);
            actor.buffCount = 0;
            actor.inBattle = false;
            actor.modifyStat(true, false, 0, actor.getStat(0, false));
            actor.modifyStat(true, false, 1, actor.getStat(1, false));
        } else {
            actor.inBattle = true;
        }
    }

    /**
     * Works on the first actor of side 0. With no operand it reports bonusPoints in
     * EventBus.result. Mode 0 sets the points to the amount, mode 1 adds the amount, and other
     * modes change nothing. Command 116 reads the actor at index 0 instead.
     */
    public static void updateBonusPoints(String[] args) {
        Vector actors = GameState.actors;
        GameActor actor = null;
        for (int index = 0; index < actors.size(); ++index) {
            if (((GameActor)actors.elementAt(index)).side != 0) continue;
            actor = (GameActor)actors.elementAt(index);
            break;
        }
        if (args.length == 1) {
            EventBus.result = actor.bonusPoints;
            return;
        }
        int mode = Integer.parseInt(args[1]);
        int amount = Integer.parseInt(args[2]);
        if (mode == 0) {
            actor.bonusPoints = amount;
        }
        if (mode == 1) {
            actor.bonusPoints += amount;
        }
    }

    /**
     * Each operand is appended, in order, as a new String to the chat lines of the first actor of
     * side 0.
     */
    private static void appendChatLines(String[] args) {
        Vector actors = GameState.actors;
        GameActor actor = null;
        for (int index = 0; index < actors.size(); ++index) {
            if (((GameActor)actors.elementAt(index)).side != 0) continue;
            actor = (GameActor)actors.elementAt(index);
            break;
        }
        for (int index = 1; index < args.length; ++index) {
            actor.chatLines.addElement(new String(args[index]));
        }
    }

    /**
     * The result is 1 unless an actor found for one of the listed sides is not in battle; in that
     * case the result is 0 and the scan stops. No operands give 1.
     */
    private static void checkAllInBattle(String[] args) {
        Vector actors = GameState.actors;
        GameActor actor = null;
        boolean allInBattle = true;
        for (int argIndex = 1; argIndex < args.length; ++argIndex) {
            for (int index = 0; index < actors.size(); ++index) {
                if (((GameActor)actors.elementAt(index)).side != Integer.parseInt(args[argIndex])) continue;
                actor = (GameActor)actors.elementAt(index);
                break;
            }
            if (actor != null && !actor.inBattle) {
                allInBattle = false;
                break;
            }
        }
        if (allInBattle) {
            EventBus.result = 1;
        } else {
            EventBus.result = 0;
        }
    }

    private void markActors(String[] args) {
        // A single operand of -1 marks every actor whose aiMode is 1 to 4, 8 or 9. The sides array
        // is sized for all actors, and only its first count entries are copied out.
        if (args.length == 2 && Integer.parseInt(args[1]) == -1) {
            // mark every actor in a fighting mode
            short[] sides = new short[GameState.actors.size()];
            int count = 0;
            for (int index = 0; index < GameState.actors.size(); ++index) {
                GameActor actor;
                // Actors in modes 0, 5, 6 and 7 are not marked.
                if ((actor = (GameActor)GameState.actors.elementAt(index)).aiMode != 1 && actor.aiMode != 2 && actor.aiMode != 3 && actor.aiMode != 4 && actor.aiMode != 8 && actor.aiMode != 9) continue;
                sides[count] = (short)actor.side;
                ++count;
            }
            ((GameState)this.game.uiManager.find("UI_1")).markedSides = null;
            ((GameState)this.game.uiManager.find("UI_1")).markedSides = new short[count];
            for (int index = 0; index < count; ++index) {
                ((GameState)this.game.uiManager.find("UI_1")).markedSides[index] = sides[index];
            }
            return;
        }
        // With no operands the marks are cleared; otherwise the operands themselves become the
        // side list.
        if (args.length == 1) {
            ((GameState)this.game.uiManager.find("UI_1")).markedSides = null;
        } else {
            ((GameState)this.game.uiManager.find("UI_1")).markedSides = null;
            ((GameState)this.game.uiManager.find("UI_1")).markedSides = new short[args.length - 1];
            // For operands 3 and 5, the list becomes {3, 5}. Short.parseShort throws on any value
            // outside the short range.
            for (int index = 1; index < args.length; ++index) {
                ((GameState)this.game.uiManager.find("UI_1")).markedSides[index - 1] = Short.parseShort(args[index]);
            }
        }
    }

    /**
     * Queues a skill on the first actor of side args[1]. pendingSkill takes args[2] as a byte
     * (-128 to 127), the staggered flag is cleared, and skillQueued is set.
     */
    private static void queueSkill(String[] args) {
        Vector actors = GameState.actors;
        GameActor actor = null;
        for (int index = 0; index < actors.size(); ++index) {
            if (((GameActor)actors.elementAt(index)).side != Integer.parseInt(args[1])) continue;
            actor = (GameActor)actors.elementAt(index);
            break;
        }
        actor.pendingSkill = Byte.parseByte(args[2]);
        actor.staggered = false;
        actor.skillQueued = true;
    }

    /**
     * args[1] is the new mpMax and args[2] onward are sides. The outer loop runs over actors, so
     * every actor whose side is listed is updated, not just the first; the inner break stops at
     * the first matching operand.
     */
    private static void setMpMax(String[] args) {
        int mpMax = Integer.parseInt(args[1]);
        Vector actors = GameState.actors;
        for (int index = 0; index < actors.size(); ++index) {
            for (int argIndex = 2; argIndex < args.length; ++argIndex) {
                if (((GameActor)actors.elementAt(index)).side != Integer.parseInt(args[argIndex])) continue;
                ((GameActor)actors.elementAt(index)).mpMax = mpMax;
                break;
            }
        }
    }

    /**
     * Sets achievement flag 2 for each listed id, then zeroes every event counter, even when no id
     * is given.
     */
    private static void enableAchievements(String[] args) {
        for (int index = 1; index < args.length; ++index) {
            GameData.setAchievementFlag(Integer.parseInt(args[index]), 2, true);
        }
        for (int index = 0; index < GameState.eventCounters.length; ++index) {
            GameState.eventCounters[index] = 0;
        }
    }

    /**
     * Fills every slotSkillIndex entry of the first actor of side 0 from the operands, as bytes.
     */
    private static void setSlotSkillIndex(String[] args) {
        Vector actors = GameState.actors;
        GameActor actor = null;
        for (int index = 0; index < actors.size(); ++index) {
            if (((GameActor)actors.elementAt(index)).side != 0) continue;
            actor = (GameActor)actors.elementAt(index);
            break;
        }
        // One operand is needed per slot, starting at args[1]. Too few operands throw
        // ArrayIndexOutOfBoundsException.
        for (int index = 0; index < actor.slotSkillIndex.length; ++index) {
            actor.slotSkillIndex[index] = Byte.parseByte(args[index + 1]);
        }
    }

    /**
     * args[1] is the side and the remaining operands are skill ids.
     */
    private static void setSkills(String[] args) {
        int id = Integer.parseInt(args[1]);
        Vector actors = GameState.actors;
        GameActor actor = null;
        for (int index = 0; index < actors.size(); ++index) {
            if (((GameActor)actors.elementAt(index)).side != id) continue;
            actor = (GameActor)actors.elementAt(index);
            break;
        }
        // With exactly one skill, the first of the four slots that holds -1 or 0 takes it, and
        // that slot's skill index becomes the slot number. If all four are taken, the loop ends
        // and the list form below writes the skill into slot 0.
        if (args.length == 3) {
            // a single skill goes into the first free slot
            for (byte slot = 0; slot < 4; ++slot) {
                if (actor.skillSlots[slot] != -1 && actor.skillSlots[slot] != 0) continue;
                actor.skillSlots[slot] = Byte.parseByte(args[2]);
                actor.slotSkillIndex[slot] = slot;
                return;
            }
        }
        for (int argIndex = 2; argIndex < args.length; ++argIndex) {
            // In the list form, -2 keeps the slot unchanged and -1 empties it and clears its
            // skill index. Any other value fills the slot and sets its skill index to the slot
            // number.
            if (Integer.parseInt(args[argIndex]) == -2) continue;
            actor.skillSlots[argIndex - 2] = Byte.parseByte(args[argIndex]);
            if (Integer.parseInt(args[argIndex]) != -1) {
                actor.slotSkillIndex[argIndex - 2] = (byte)(argIndex - 2);
                continue;
            }
            actor.slotSkillIndex[argIndex - 2] = -1;
        }
        // Prints each slot as m_Skill[i]=value to standard output.
        for (int index = 0; index < actor.skillSlots.length; ++index) {
            System.out.println(new StringBuffer().append("m_Skill[").append(index).append("]=").append(actor.skillSlots[index]).toString());
        }
    }

    /**
     * args[1] picks the table and the rest are its values, cast to short, so 70000 becomes 4464.
     * The table's array is replaced with one of length args.length - 2 before it is filled.
     */
    private void setShortTable(String[] args) {
        // Table numbers 1, 2, 3 and 5 map to the same array index minus one.
        int table = Integer.parseInt(args[1]);
        ((GameState)this.game.uiManager.find("UI_1")).shortTables[table - 1] = null;
        ((GameState)this.game.uiManager.find("UI_1")).shortTables[table - 1] = new short[args.length - 2];
        for (int argIndex = 2; argIndex < args.length; ++argIndex) {
            switch (table) {
                case 1: {
                    ((GameState)this.game.uiManager.find("UI_1")).shortTables[0][argIndex - 2] = (short)Integer.parseInt(args[argIndex]);
                    break;
                }
                case 2: {
                    ((GameState)this.game.uiManager.find("UI_1")).shortTables[1][argIndex - 2] = (short)Integer.parseInt(args[argIndex]);
                    break;
                }
                case 3: {
                    ((GameState)this.game.uiManager.find("UI_1")).shortTables[2][argIndex - 2] = (short)Integer.parseInt(args[argIndex]);
                    break;
                }
                case 5: {
                    ((GameState)this.game.uiManager.find("UI_1")).shortTables[4][argIndex - 2] = (short)Integer.parseInt(args[argIndex]);
                }
            }
        }
    }

    /**
     * Moves the first actor of side 0 by one tileSize according to moveDirection: 0 and 4 add to
     * y, 1 and 5 subtract from x, 2 and 6 subtract from y, and 3 and 7 add to x. Any other
     * direction leaves the actor in place.
     */
    private static void stepPlayer() {
        Vector actors = GameState.actors;
        GameActor actor = null;
        for (int index = 0; index < actors.size(); ++index) {
            if (((GameActor)actors.elementAt(index)).side != 0) continue;
            actor = (GameActor)actors.elementAt(index);
            break;
        }
        // move the player one tile in the direction it faces
        switch (actor.moveDirection) {
            case 0: 
            case 4: {
                actor.setPosition(actor.getOriginX(), actor.getOriginY() + GameConstants.tileSize);
                break;
            }
            case 1: 
            case 5: {
                actor.setPosition(actor.getOriginX() - GameConstants.tileSize, actor.getOriginY());
                break;
            }
            case 2: 
            case 6: {
                actor.setPosition(actor.getOriginX(), actor.getOriginY() - GameConstants.tileSize);
                break;
            }
            case 3: 
            case 7: {
                actor.setPosition(actor.getOriginX() + GameConstants.tileSize, actor.getOriginY());
            }
        }
    }

    /**
     * args[1] is the side, args[2] the frame and args[3] the register. A later command can read
     * the stored length back through the `2[n] substitution.
     */
    private static void storeFrameData(String[] args) {
        int id = Integer.parseInt(args[1]);
        int frame = Integer.parseInt(args[2]);
        int register = Integer.parseInt(args[3]);
        Vector actors = GameState.actors;
        GameActor actor = null;
        for (int index = 0; index < actors.size(); ++index) {
            if (((GameActor)actors.elementAt(index)).side != id) continue;
            actor = (GameActor)actors.elementAt(index);
            break;
        }
        // The register index comes straight from the script; the value stored is
        // getActionLength(frame).
        EventBus.registers[register] = actor.getActionLength(frame);
    }

    /**
     * Starts by clearing the id list and turning triggers on. No operand leaves it that way; -1
     * turns triggers off; any other list becomes activeTriggerIds. Each value is cast to short, so
     * out-of-range values wrap instead of throwing as they do in case 53.
     */
    private void setActiveTriggers(String[] args) {
        ((GameState)this.game.uiManager.find("UI_1")).activeTriggerIds = null;
        triggersActive = true;
        if (args.length != 1) {
            if (Integer.parseInt(args[1]) == -1) {
                triggersActive = false;
                return;
            }
            short[] triggerIds = new short[args.length - 1];
            for (int index = 0; index < triggerIds.length; ++index) {
                triggerIds[index] = (short)Integer.parseInt(args[index + 1]);
            }
            ((GameState)this.game.uiManager.find("UI_1")).activeTriggerIds = triggerIds;
        }
    }

    /**
     * Sets moveStep of the first actor of side args[1] to args[2].
     */
    private static void setMoveStep(String[] args) {
        int id = Integer.parseInt(args[1]);
        int step = Integer.parseInt(args[2]);
        Vector actors = GameState.actors;
        GameActor actor = null;
        for (int index = 0; index < actors.size(); ++index) {
            if (((GameActor)actors.elementAt(index)).side != id) continue;
            actor = (GameActor)actors.elementAt(index);
            break;
        }
        actor.moveStep = step;
    }

    /**
     * Stats 0 and 1 are read with getStat(stat, true) and all others with false; the value goes to
     * EventBus.result.
     */
    private static void readActorStat(String[] args) {
        int id = Integer.parseInt(args[1]);
        int stat = Integer.parseInt(args[2]);
        Vector actors = GameState.actors;
        GameActor actor = null;
        for (int index = 0; index < actors.size(); ++index) {
            if (((GameActor)actors.elementAt(index)).side != id) continue;
            actor = (GameActor)actors.elementAt(index);
            break;
        }
        if (stat == 0 || stat == 1) {
            EventBus.result = actor.getStat(stat, true);
            return;
        }
        EventBus.result = actor.getStat(stat, false);
    }

    /**
     * args[1] is the side and the remaining operands are rotation entries. rotationWait and
     * rotationIndex are reset so the rotation starts over at entry 0.
     */
    private static void setSkillRotation(String[] args) {
        int id = Integer.parseInt(args[1]);
        Vector actors = GameState.actors;
        GameActor actor = null;
        for (int index = 0; index < actors.size(); ++index) {
            if (((GameActor)actors.elementAt(index)).side != id) continue;
            actor = (GameActor)actors.elementAt(index);
            break;
        }
        // Every entry is reset to -1 first, so entries beyond the given operands stay empty. More
        // operands than the array holds throw an exception. The array exists only after case 40
        // chose mode 3, 8 or 9.
        for (int index = 0; index < actor.skillRotation.length; ++index) {
            actor.skillRotation[index] = -1;
        }
        for (int argIndex = 2; argIndex < args.length; ++argIndex) {
            actor.skillRotation[argIndex - 2] = Integer.parseInt(args[argIndex]);
        }
        actor.rotationWait = 0;
        actor.rotationIndex = 0;
    }

    /**
     * Operands in order: side, current flag, relative flag, stat, amount. A flag is true only for
     * the value 1.
     */
    private static void modifyActorStat(String[] args) {
        boolean current = Integer.parseInt(args[2]) == 1;
        boolean relative = Integer.parseInt(args[3]) == 1;
        int id = Integer.parseInt(args[1]);
        int stat = Integer.parseInt(args[4]);
        int amount = Integer.parseInt(args[5]);
        Vector actors = GameState.actors;
        GameActor actor = null;
        for (int index = 0; index < actors.size(); ++index) {
            if (((GameActor)actors.elementAt(index)).side != id) continue;
            actor = (GameActor)actors.elementAt(index);
            break;
        }
        actor.modifyStat(current, relative, stat, amount);
    }

    /**
     * args[1] is the count and args[2] the side, the reverse of most commands. levelUp runs that
     * many times, so a count of 0 or less does nothing.
     */
    private static void levelUpActor(String[] args) {
        int times = Integer.parseInt(args[1]);
        int id = Integer.parseInt(args[2]);
        Vector actors = GameState.actors;
        GameActor actor = null;
        for (int index = 0; index < actors.size(); ++index) {
            if (((GameActor)actors.elementAt(index)).side != id) continue;
            actor = (GameActor)actors.elementAt(index);
            break;
        }
        for (int count = 0; count < times; ++count) {
            actor.levelUp();
        }
    }

    /**
     * args[1] is the side and args[2] the item passed to useItem.
     */
    private static void useActorItem(String[] args) {
        int item = Integer.parseInt(args[2]);
        int id = Integer.parseInt(args[1]);
        Vector actors = GameState.actors;
        GameActor actor = null;
        for (int index = 0; index < actors.size(); ++index) {
            if (((GameActor)actors.elementAt(index)).side != id) continue;
            actor = (GameActor)actors.elementAt(index);
            break;
        }
        actor.useItem(item);
    }

    /**
     * Zero also takes the unequip path and unequips slot 0.
     */
    private static void equipActorItem(String[] args) {
        int item = Integer.parseInt(args[2]);
        int id = Integer.parseInt(args[1]);
        Vector actors = GameState.actors;
        GameActor actor = null;
        for (int index = 0; index < actors.size(); ++index) {
            if (((GameActor)actors.elementAt(index)).side != id) continue;
            actor = (GameActor)actors.elementAt(index);
            break;
        }
        // positive values equip, negative values unequip the given slot
        if (item > 0) {
            actor.equipItem(item);
        } else {
            actor.unequipSlot(-item);
        }
    }

    private static void setActorScripts(String[] args) {
        // A single operand toggles the flag: -1 turns it off, any other value turns it on.
        // Otherwise the script stored under the key is given to every listed actor, and that
        // actor's scriptPos is reset.
        if (args.length == 2) {
            if (Integer.parseInt(args[1]) == -1) {
                InputState.enabled = false;
            } else {
                InputState.enabled = true;
            }
            return;
        }
        int key = Integer.parseInt(args[1]);
        Vector actors = GameState.actors;
        GameActor actor = null;
        // Every listed side gets the same array by reference, with scriptPos set to 0 before the
        // script is assigned.
        for (int argIndex = 2; argIndex < args.length; ++argIndex) {
            for (int index = 0; index < actors.size(); ++index) {
                if (((GameActor)actors.elementAt(index)).side != Integer.parseInt(args[argIndex])) continue;
                actor = (GameActor)actors.elementAt(index);
                break;
            }
            actor.scriptPos = 0;
            // A key with no stored script gives null.
            actor.script = (String[][])actorScripts.get(new Integer(key));
        }
    }

    /**
     * args[1] selects the action: 0 saves, 1 does nothing, 2 replaces the dialog, and 3 returns to
     * UI_0. Any other value does nothing.
     */
    private void handleSystemCommand(String[] args) {
        GameState gameState = (GameState)this.game.uiManager.find("UI_1");
        switch (Integer.parseInt(args[1])) {
            case 0: {
                // Saving is refused while saveAllowed is 0.
                if (gameState.saveAllowed == 0) {
                    // The message runs through the event bus as a one-row script with false as the
                    // second argument, and the save itself is skipped.
                    this.game.eventBus.execute(new String[][]{{"`20", "\u65e0\u6cd5\u5b58\u6863"}}, false);
                    return;
                }
                // Saves to the slot held in gameState.saveSlotId, then shows a confirmation the
                // same way.
                gameState.saveSlot(gameState.saveSlotId);
                this.game.eventBus.execute(new String[][]{{"`20", "\u5b58\u6863\u6210\u529f\uff01"}}, false);
                return;
            }
            case 1: {
                return;
            }
            case 2: {
                gameState.dialog = null;
                // A new Dialog built on the HUD overlay and the key handler replaces the old one.
                gameState.dialog = new Dialog(this.game.hudOverlay, this.game.keyHandler, true);
                return;
            }
            case 3: {
                // Repeats the steps of command 80, then releases every loaded animation, clears
                // debugMode and calls GameData.resetState.
                this.game.eventBus.close();
                this.game.uiManager.enter("UI_0");
                this.game.tileMap.clear();
                for (int index = 0; index < GameState.animations.length; ++index) {
                    if (GameState.animations[index] != null) {
                        GameState.animations[index].release();
                    }
                    GameState.animations[index] = null;
                    GameState.animationActive[index] = false;
                }
                GameConstants.debugMode = false;
                GameData.resetState();
                break;
            }
        }
    }
}
