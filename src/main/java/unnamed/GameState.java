package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game scene (UI_1): the map, the actors and their fights, the effects and the HUD. enter() runs
 * the start script (event 0), which loads the map and builds the actors; actors[0] is the player.
 */
public final class GameState implements Scene {
    /** Bit 28 of a damage value marks a critical hit. */
    static final int CRITICAL = 0x10000000;
    /** Text id of the damage formula of a swing that is not a melee skill (/bin/magic.bin). */
    private static final int BASIC_FORMULA = 4;
    /** Event run by the right soft key (system menu); an NPC of side s talks through event s. */
    private static final int MENU_EVENT = 99;
    /** Event run when the countdown (#89 sets register 0, #90 starts it) reaches 0 while it runs. */
    private static final int TIMEOUT_EVENT = 11;
    /** What a pay point sells, by payMode (Game.startBillingRequest): the caption over the billing screen. */
    private static final String[] PAY_ITEMS = {"购买", "购买天罚：次数用完即补满5次", "购买道具"};
    /**
     * Event code (= mission requirement type, achievement counter) of a defeated enemy, id = its type:
     * not 3, which applyRequirement takes as an absolute value (the weapon level).
     */
    static final int DEFEAT = 7;
    /** Tips shown while the scene loads (/bin/tips.bin). */
    private static final int[] LOADING_TIPS = {0, 1, 3};
    /** The item box's value of a worn item: WORN + its id (ids are bytes). */
    static final int WORN = 256;
    private static final int W = GameConstants.screenWidth, H = GameConstants.screenHeight;

    public static Vector actors, overlayActors, attacks;
    /** Actor-bound effects (#83 layer = action). */
    public static Animation effects;
    /** The hit spark every EffectView draws, and its step count. */
    public static Animation effectAnimation;
    public static int effectFrameCount;
    public static AnimationPlayer playerAnimation;
    public static Animation portrait;
    /** Script animation slots (#105/#106), slot n at index n-1. */
    public static Animation[] animations = new Animation[10];
    public static boolean[] animationActive = new boolean[10];
    /** #74: the HUD counter shows registers[hudParams[0]] / hudParams[1] in textColors[hudParams[2]]. */
    public static int[] hudParams = new int[3];
    /** Event counters by code, fed by postEvent; #65 zeroes them. */
    public static int[] eventCounters = new int[10];
    /** Values scripts read back with #97 (setPayResult writes them). */
    public static int[] payResults = new int[1];
    /** 0 = the world; otherwise the box game (#112, BoxGame). */
    public static int subState;
    /** The box game; open while subState != 0. */
    static BoxGame box;
    public static int payMode, payState, payCaptionY;
    public static boolean fastMode, noSound, lockInput, letterbox, hitChecked, moveRequested;
    private static int shakeFrames, shakeLevel;

    public ActorController aiController;
    public Animation levelUpEffect;
    public boolean levelUpVisible, hudHidden, hudCounterOn;
    public MessageLog messageLog;
    /** 0 refuses saving (system command 0). */
    public byte saveAllowed;
    /** 存档记录号：RecordStore "record"中的第几条（system command 0 写入，标题界面继续游戏读出）。 */
    public int saveSlotId = 1;
    public Image overlayImage;
    /** Active trigger ids (#57); null = all, as CommandHandler.triggersActive says. */
    public short[] activeTriggerIds;
    /** Actors (by side) marked with an arrow (#72). */
    public short[] markedSides;
    /** Script tables (#62), table n at n - 1; table 1: x, y pairs of places marked with an arrow. */
    public short[][] shortTables = new short[5][];
    public Dialog dialog;
    /** Screen origin of the box game's panel. */
    public int boxOriginX = W / 2, boxOriginY = H / 2;
    public Image[] numberImages;
    public int digitWidth, digitHeight;

    private Vector walkers, effectViews, damageNumbers;
    /** Per Attack or swinging actor: the targets it has hit. */
    private Hashtable hits;
    private int tintColor, tintAlpha;
    private boolean defeated;

    public void enter() {
        actors = new Vector();
        overlayActors = new Vector();
        attacks = new Vector();
        walkers = new Vector();
        effectViews = new Vector();
        damageNumbers = new Vector();
        hits = new Hashtable();
        aiController = new ActorController(game);
        effects = new Animation("/system/11/11.sp2", "/system/11/11");
        effectAnimation = new Animation("/system/12/12.sp2", "/system/12/12");
        effectFrameCount = effectAnimation.getActionLength(0);
        levelUpEffect = new Animation("/system/13/13.sp2", "/system/13/13");
        messageLog = new MessageLog();
        try {
            Image digits = Image.createImage("/system/110.png");
            // All five number slots share one strip of 11 glyphs, so each digit is a width / 11
            // slice.
            numberImages = new Image[] {digits, digits, digits, digits, digits};
            digitWidth = digits.getWidth() / 11;
            digitHeight = digits.getHeight();
        } catch (IOException e) {
        }
        box = new BoxGame(this);
        box.loadResources();
        // The statics outlive the scene, so counters, flags and tables are reset on every enter.
        for (int i = 0; i < eventCounters.length; i++) {
            eventCounters[i] = 0;
        }
        levelUpVisible = hudHidden = hudCounterOn = defeated = lockInput = letterbox = false;
        saveAllowed = 0;
        subState = shakeFrames = tintAlpha = 0;
        overlayImage = null;
        activeTriggerIds = markedSides = null;
        CommandHandler.triggersActive = true;
        shortTables = new short[5][];
        dialog = null;
        taskCursor = -1;
        game.setTextLines(GameData.getTipLines(LOADING_TIPS[GameMath.randomInt(0, LOADING_TIPS.length - 1)]));
        // Event 0 loads the map and builds the actors. Everything above must be ready before it
        // runs.
        game.eventBus.runEvent(0);
        // the key that started the game is released while loading, where Game drops releases
        InputState.clearKeys();
    }

    public void exit() {
        for (int i = 0; i < actors.size(); i++) {
            ((GameActor) actors.elementAt(i)).release();
        }
        for (int i = 0; i < attacks.size(); i++) {
            ((Attack) attacks.elementAt(i)).release();
        }
        for (int i = 0; i < walkers.size(); i++) {
            ((Walker) walkers.elementAt(i)).dispose();
        }
        for (int i = 0; i < animations.length; i++) {
            if (animations[i] != null) {
                animations[i].release();
            }
            animations[i] = null;
            animationActive[i] = false;
        }
        effects.release();
        effectAnimation.release();
        levelUpEffect.release();
        // Nulling the lists makes update(), render() and handleInput() return early until the next
        // enter().
        actors = overlayActors = attacks = walkers = effectViews = damageNumbers = null;
        hits = null;
        effects = effectAnimation = levelUpEffect = portrait = null;
        playerAnimation = null;
        aiController = null;
        messageLog = null;
        numberImages = null;
        overlayImage = null;
        dialog = null;
        ActorController.setPlayer(null);
        game.setTextLines(null);
    }

    /** Runs the world one frame: AI, animation, skills, fights, triggers and the camera. */
    public void update() {
        if (actors == null) {
            return;
        }
        messageLog.update();
        if (dialog != null && dialog.update()) {
            dialog = null;
        }
        for (int i = 0; i < animations.length; i++) {
            if (animationActive[i] && animations[i] != null) {
                animations[i].nextFrame();
            }
        }
        if (levelUpVisible) {
            levelUpEffect.nextFrame();
            levelUpVisible = !levelUpEffect.isFinished();
        }
        // This loop runs backwards because finished views are removed in place.
        for (int i = effectViews.size() - 1; i >= 0; i--) {
            EffectView v = (EffectView) effectViews.elementAt(i);
            v.advance();
            if (v.isFinished()) {
                effectViews.removeElementAt(i);
            }
        }
        for (int i = damageNumbers.size() - 1; i >= 0; i--) {
            // Each entry is {x, y, damage, age}. The age rises by one per frame, the number is
            // drawn that many pixels higher, and after 20 frames it is dropped.
            if (++((int[]) damageNumbers.elementAt(i))[3] > 20) {
                damageNumbers.removeElementAt(i);
            }
        }
        if (shakeFrames > 0) {
            shakeFrames--;
        }
        // the open box game stops the world; its input runs in handleInput()
        if (subState != 0) {
            box.tick();
            return;
        }
        // Nothing below runs without actors, after the player's defeat, or while a dialog is open.
        if (actors.size() == 0 || defeated || dialog != null) {
            return;
        }
        if (taskCursor >= 0) {
            return; // the task menu stops the world
        }
        if (game.eventBus.isReady()) {
            MainMenu.resume(this);
        }
        // 倒计时走完：停下计时并运行其事件
        if (CommandHandler.timerRunning && EventBus.timeLeft[0] == 0 && game.eventBus.isReady()) {
            CommandHandler.timerRunning = false;
            game.eventBus.runEvent(TIMEOUT_EVENT);
        }
        TileMap map = game.tileMap;
        // Safe only because the empty check above returned early. actors[0] is always the player.
        GameActor player = (GameActor) actors.elementAt(0);
        byte[] near = nearBlockers(map);
        for (int i = 0; i < actors.size(); i++) {
            GameActor a = (GameActor) actors.elementAt(i);
            if (!a.alive || !a.visible) {
                continue;
            }
            if (a.talkScript == null && (a.aiMode == 5 || a.aiMode == 6)) {
                // An NPC (aiMode 5 or 6) without a script talks through the event numbered by its
                // side.
                a.talkScript = new String[][] {{"`1", String.valueOf(a.side)}};
            }
            // lockInput freezes only the player's AI. Enemies and NPCs keep acting.
            if (i != 0 || !lockInput) {
                a.runAi(actors, near);
            }
            a.tick();
            a.updateAnimation();
            a.clearActionIfIdle();
            a.castPendingSkill(attacks);
        }
        // A queued skill holds the player until its action has played.
        if (player.isIdle()) {
            player.skillQueued = false;
            player.forced = false;
        }
        fight();
        if (player.alive && player.visible) {
            String[][] script = player.checkTriggers(triggers(map));
            if (script != null) {
                game.eventBus.execute(script, false);
            }
        }
        // the camera follows a step, and a blocker's push (hitChecked: the player was tested against one)
        if ((moveRequested || hitChecked) && !EventBus.cameraLocked) {
            map.setView(player.getOriginX() - W / 2, player.getOriginY() - H / 2);
        }
        // Both flags are cleared every frame, so the camera moves only in frames that set them.
        moveRequested = hitChecked = false;
    }

    /** Indices of the blockers within two tiles of the screen (byte indices, so the first 128). */
    private static byte[] nearBlockers(TileMap map) {
        int margin = GameConstants.tileSize * 2;
        // Indices are stored as bytes, so only the first 128 blockers are ever tested.
        byte[] near = new byte[Math.min(map.blockCount(), 128)];
        int n = 0;
        for (int i = 0; i < near.length; i++) {
            if (GameMath.intersects(map.getBlockX(i), map.getBlockY(i), map.getBlockWidth(i), map.getBlockHeight(i),
                    map.viewX - margin, map.viewY - margin, W + 2 * margin, H + 2 * margin)) {
                near[n++] = (byte) i;
            }
        }
        // The trimmed copy holds just the n blockers found. Its length tells runAi how many there
        // are.
        byte[] out = new byte[n];
        System.arraycopy(near, 0, out, 0, n);
        return out;
    }

    /**
     * The map's regions {id, x, y, w, h[, kind]} as trigger areas whose script runs event id. Kind 1
     * fires once per entry; kind 2 (a door: #53's sixth operand) fires again on the up key inside it.
     */
    private static Vector triggers(TileMap map) {
        Vector list = new Vector();
        for (int i = 0; i < map.regions.size(); i++) {
            short[] r = (short[]) map.regions.elementAt(i);
            TargetInfo t = new TargetInfo();
            // A region with five fields is kind 1 (once per entry).
            t.kind = (byte) (r.length > 5 ? r[5] : 1);
            t.id = (byte) r[0];
            t.x = r[1];
            t.y = r[2];
            // right and bottom are x + w and y + h. For example, x 100 and w 32 give right 132.
            t.right = (short) (r[1] + r[3]);
            t.bottom = (short) (r[2] + r[4]);
            t.script = new String[][] {{"`1", String.valueOf(r[0])}};
            list.addElement(t);
        }
        return list;
    }

    private static boolean isEnemy(GameActor a) {
        // aiModes 1 to 4, 8 and 9 are enemies; every other mode is neither hit nor swings.
        return a.aiMode >= 1 && a.aiMode <= 4 || a.aiMode == 8 || a.aiMode == 9;
    }

    /** The targets the source (an Attack or a swinging actor) has hit so far. */
    private Vector hitList(Object source) {
        Vector done = (Vector) hits.get(source);
        if (done == null) {
            hits.put(source, done = new Vector());
        }
        return done;
    }

    /** Attacks, melee swings and projectiles of one frame; each hits a target at most once. */
    private void fight() {
        // This loop runs backwards so removeElementAt(i) does not skip the next Attack.
        for (int i = attacks.size() - 1; i >= 0; i--) {
            Attack a = (Attack) attacks.elementAt(i);
            a.dispatchEvents(game);
            Vector done = hitList(a);
            for (int j = 0; j < actors.size(); j++) {
                GameActor t = (GameActor) actors.elementAt(j);
                // Target group 1 hits enemies only, never actors[0]. Any other group hits only the
                // player. done keeps one Attack from hitting the same target twice.
                if ((a.getTargetGroup() == 1 ? j > 0 && isEnemy(t) : j == 0) && t.alive && t.visible && !done.contains(t)
                        && a.tryHit(t)) {
                    done.addElement(t);
                    hurt(t, a.getDamage());
                }
            }
            // Removal happens only when release() reports the Attack finished. Its hit list is
            // dropped with it, so the Hashtable does not keep it.
            if (a.release()) {
                attacks.removeElementAt(i);
                hits.remove(a);
            }
        }
        for (int i = 0; i < actors.size(); i++) {
            GameActor a = (GameActor) actors.elementAt(i);
            if (a.isIdle() || !a.alive || !a.visible || i > 0 && !isEnemy(a)) {
                // An idle, dead, hidden or non-enemy actor loses its hit list. Its next swing can
                // then hit the same targets again.
                hits.remove(a);
                continue;
            }
            Vector done = hitList(a);
            // A forced actor (a queued skill) uses its skill's formula. Every other swing uses the
            // basic formula.
            String formula = GameData.getFormula(a.forced ? a.formulaId : BASIC_FORMULA);
            for (int j = 0; j < actors.size(); j++) {
                GameActor t = (GameActor) actors.elementAt(j);
                // The player (i == 0) swings at enemies; an enemy swings only at the player.
                if ((i == 0 ? j > 0 && isEnemy(t) : j == 0) && t.alive && t.visible && !done.contains(t)) {
                    int queued = walkers.size();
                    int damage = a.attackTarget(t, formula, walkers);
                    // a miss (0) also spends the swing; a ranged attacker only queues a Walker
                    if (damage >= 0 || walkers.size() > queued) {
                        done.addElement(t);
                    }
                    hurt(t, damage);
                }
            }
        }
        for (int i = walkers.size() - 1; i >= 0; i--) {
            Walker w = (Walker) walkers.elementAt(i);
            // A projectile hurts its target when it arrives (update() true) or when it expires,
            // then it is disposed.
            if (w.update() || w.isExpired()) {
                hurt(w.getTarget(), w.getDamage());
                w.dispose();
                walkers.removeElementAt(i);
            }
        }
    }

    /**
     * Applies a hit (bit 28 = critical) and shows it. A defeated enemy stops and hides, and its
     * experience (stat 7) and money (stat 8) go to the player; a defeated player goes to the title.
     */
    void hurt(GameActor target, int damage) {
        // The critical bit is stripped for the stat change only. The damage number keeps it, so
        // render can draw it yellow with a "!".
        int amount = damage & ~CRITICAL;
        // A miss (0), a negative result from attackTarget and a hit on an already dead actor
        // change nothing. This keeps a defeated enemy from paying its experience and money twice.
        if (amount <= 0 || !target.alive) {
            return;
        }
        target.modifyStat(true, true, 0, -amount);
        effectViews.addElement(new EffectView(target.getOriginX(), target.getOriginY()));
        damageNumbers.addElement(new int[] {target.getOriginX(), target.getBoundY(false), damage, 0});
        // Stat 0 is the current HP here. Anything above 0 leaves the target standing.
        if (target.getStat(0, true) > 0) {
            return;
        }
        GameActor player = (GameActor) actors.elementAt(0);
        if (target == player) {
            // With defeated set, update() stops the world for the rest of the scene while the
            // defeat script runs.
            defeated = true;
            game.eventBus.execute(new String[][] {{"`20", "你被打败了……"}, {"`80"}}, false);
            return;
        }
        // Only an enemy gets here. It is hidden and marked dead rather than removed, so actor
        // indices and the saved actor list keep their order.
        target.alive = false;
        target.visible = false;
        postEvent(DEFEAT, target.typeId, 1);
        player.modifyStat(false, true, 7, target.getStat(7, false));
        player.modifyStat(false, true, 8, target.getStat(8, false));
    }

    /** Game's input step while no script runs: the soft keys. */
    public void handleInput() {
        if (subState != 0) {
            // The box game takes all input while it is open.
            box.update((GameActor) actors.elementAt(0));
            if (subState == 0) {
                InputState.clearKeys(); // the key that closed the board must not reach the world
            }
            return;
        }
        if (actors == null || lockInput || dialog != null) {
            return;
        }
        // The left soft key (CONFIRM) opens the task menu.
        if (taskKeys()) {
            return;
        }
        if (InputState.isKeyTapped(InputState.BACK)) {
            game.eventBus.runEvent(MENU_EVENT);
        }
    }

    public void render(Graphics g) {
        if (actors == null) {
            return;
        }
        TileMap map = game.tileMap;
        // The shake alternates sides each frame, so it moves by +level on even frames and -level
        // on odd ones. Only the world is shifted; the translate is undone before the tint and HUD,
        // so those stay still.
        int dx = shakeFrames == 0 ? 0 : (shakeFrames & 1) == 0 ? shakeLevel : -shakeLevel;
        g.translate(dx, 0);
        map.paint(g);
        int cx = map.viewX, cy = map.viewY;
        for (int i = 0; i < actors.size(); i++) {
            GameActor a = (GameActor) actors.elementAt(i);
            if (a.visible) {
                a.draw(g, cx, cy);
                // the actors chosen by #72 are marked with an arrow
                for (int k = 0; markedSides != null && k < markedSides.length; k++) {
                    if (markedSides[k] == a.side) {
                        mark(g, a.getOriginX() - cx, a.getBoundY(false) - cy);
                    }
                }
            }
        }
        // table 1 of #62: x, y pairs of places marked with an arrow
        short[] marks = shortTables[0];
        for (int i = 0; marks != null && i + 1 < marks.length; i += 2) {
            mark(g, marks[i] - cx, marks[i + 1] - cy);
        }
        for (int i = 0; i < attacks.size(); i++) {
            ((Attack) attacks.elementAt(i)).draw(g);
        }
        for (int i = 0; i < walkers.size(); i++) {
            ((Walker) walkers.elementAt(i)).render(g);
        }
        for (int i = 0; i < effectViews.size(); i++) {
            ((EffectView) effectViews.elementAt(i)).draw(g, cx, cy);
        }
        for (int i = 0; i < damageNumbers.size(); i++) {
            int[] n = (int[]) damageNumbers.elementAt(i);
            boolean critical = (n[2] & CRITICAL) != 0;
            g.setColor(critical ? 0xffff00 : 0xffffff);
            // Critical damage shows yellow with "!". For example, CRITICAL | 25 is drawn as "25!".
            g.drawString((n[2] & ~CRITICAL) + (critical ? "!" : ""), n[0] - cx, n[1] - cy - n[3],
                    Graphics.HCENTER | Graphics.BOTTOM);
        }
        if (levelUpVisible) {
            levelUpEffect.draw(g, cx, cy);
        }
        for (int i = 0; i < animations.length; i++) {
            if (animationActive[i] && animations[i] != null) {
                animations[i].draw(g, cx, cy);
            }
        }
        map.paintOverlay(g);
        // The shake is undone here, before the screen-fixed layers are drawn.
        g.translate(-dx, 0);
        if (tintAlpha > 0) {
            GameMath.fadeScreen(g, W, H, tintColor, tintAlpha);
        }
        if (overlayImage != null) {
            g.drawImage(overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            // #37's selection, built at (0, 0), stands on the picture's centre
            for (int i = 0; i < overlayActors.size(); i++) {
                ((GameActor) overlayActors.elementAt(i)).draw(g, -W / 2, -H / 2);
            }
        }
        if (letterbox) {
            g.setColor(0);
            g.fillRect(0, 0, W, 30);
            g.fillRect(0, H - 30, W, 30);
        }
        if (!hudHidden && actors.size() > 0) {
            drawHud(g, (GameActor) actors.elementAt(0));
        }
        if (subState != 0) {
            box.draw(g, (GameActor) actors.elementAt(0));
        }
        if (taskCursor >= 0) {
            drawTasks(g);
        }
        messageLog.draw(g);
        g.setClip(0, 0, W, H);
        if (dialog != null) {
            dialog.paint(g);
        }
        // 计费界面（Game状态7）上方：商品说明从屏幕外滑入
        if (game.state == 7 && payMode >= 0) {
            // The caption slides down one pixel per frame until payCaptionY reaches 0.
            if (payCaptionY < 0) {
                payCaptionY++;
            }
            drawPanel(g, 0, 0, payCaptionY, W, GameConstants.lineHeight);
            g.setColor(0xffffff);
            g.drawString(PAY_ITEMS[payMode], W / 2, payCaptionY, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /** HP, MP and experience bars, level, money and points, the skill slots and the soft keys. */
    private void drawHud(Graphics g, GameActor player) {
        drawPanel(g, 0, 0, 0, W, 34);
        if (portrait != null) {
            portrait.draw(g, 0, 0);
        }
        int level = player.getStat(9, false);
        bar(g, 3, 5, player.getStat(0, true), player.getStat(0, false), 0xd03030, true);
        bar(g, 11, 5, player.getStat(1, true), player.getStat(1, false), 0x3070e0, true);
        // The experience bar's maximum is the next level's threshold. At maxLevel it is 0, and
        // bar() then draws only the background.
        bar(g, 18, 2, player.getStat(7, false), level < GameConstants.maxLevel ? GameConstants.levelUpExp[level] : 0, 0xe0c030, false);
        g.setColor(0xffffff);
        // The level stat counts from 0, so stat 0 shows as "Lv1".
        g.drawString("Lv" + (level + 1) + " 金" + player.getStat(8, false) + " 点" + player.bonusPoints, 36, 21,
                Graphics.TOP | Graphics.LEFT);
        if (hudCounterOn) {
            g.setColor(GameConstants.textColors[hudParams[2]]);
            g.drawString(EventBus.registers[hudParams[0]] + "/" + hudParams[1], 4, 36, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i < 5; i++) {
            int[] r = GameConstants.buttonRects[2 + i];
            drawPanel(g, 0, r[0], r[1], r[2], r[3]);
            SkillDef skill = player.slotSkillIndex[i] < 0 ? null : GameData.getSkill(player.skillSlots[player.slotSkillIndex[i]]);
            if (skill == null) {
                continue;
            }
            g.setColor(0xffffff);
            // Slot i is labelled with the i-th character: the keys 1, 3, 7, 9 and 0.
            g.drawString("13790".substring(i, i + 1), r[0] + 3, r[1] + 2, Graphics.TOP | Graphics.LEFT);
            int cooldownLeft = player.slotCooldowns[i];
            if (cooldownLeft > 0 && skill.cooldown > 0) {
                // the shade shrinks as the cooldown counts down; the number is the seconds left
                g.setColor(0);
                // The shade height scales with the time left. With a slot height of 30, a cooldown
                // of 60 and 30 left, it covers 28 * 30 / 60 = 14 pixels.
                g.fillRect(r[0] + 1, r[1] + 1, r[2] - 2, (r[3] - 2) * Math.min(cooldownLeft, skill.cooldown) / skill.cooldown);
                g.setColor(0xffffff);
                // The seconds are rounded up. With 31 frames left at 15 fps this shows (31 + 14) /
                // 15 = 3, and 0 is never shown while any frames remain.
                g.drawString(String.valueOf((cooldownLeft + GameConstants.fps - 1) / GameConstants.fps),
                        r[0] + r[2] / 2, r[1] + r[3] / 2, Graphics.HCENTER | Graphics.TOP);
            }
            if (i == 4) {
                g.setColor(0xffff00);
                g.drawString(String.valueOf(player.slot5Charges), r[0] + r[2] - 2, r[1] + r[3] - 2, Graphics.RIGHT | Graphics.BOTTOM);
            }
        }
        g.setColor(0xffffff);
        int[] l = GameConstants.bottomRects[0], r = GameConstants.bottomRects[1];
        if (game.state != 7) { // the billing screen has its own soft keys
            g.drawString("任务", l[0], l[1], Graphics.TOP | Graphics.LEFT);
            g.drawString("菜单", r[0], r[1], Graphics.TOP | Graphics.LEFT);
        }
    }

    /** A yellow arrow pointing down at (x, y). */
    private static void mark(Graphics g, int x, int y) {
        g.setColor(0xffff00);
        GameMath.drawArrow(g, x, y - 2, 6, 10, 2);
    }

    private static void bar(Graphics g, int y, int h, int value, int max, int color, boolean label) {
        g.setColor(0x202020);
        g.fillRect(36, y, 100, h);
        if (max > 0) {
            g.setColor(color);
            // The fill is clamped to the full bar. For example, 30 of 120 fills 25 of the 100
            // pixels. A max of 0 skips the fill and so avoids a division by zero.
            g.fillRect(36, y, 100 * Math.min(value, max) / max, h);
        }
        if (label) {
            g.setColor(0xffffff);
            g.drawString(value + "/" + max, 140, y - 4, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** A framed panel; style 0 is the HUD's, style 1 the box game's. */
    public void drawPanel(Graphics g, int style, int x, int y, int w, int h) {
        GameMath.drawFrame(g, x, y, w, h, style == 0 ? GameMath.panelBackground : 0x302010, GameMath.panelBorder);
    }

    /** Shows tip n of /bin/tips.bin as a notice. */
    public void showPrompt(int n) {
        String[] lines = GameData.getTipLines(n);
        if (lines == null) {
            return;
        }
        StringBuffer text = new StringBuffer(lines[0]);
        for (int i = 1; i < lines.length; i++) {
            text.append("\\n").append(lines[i]);
        }
        game.eventBus.execute(new String[][] {{"`20", text.toString()}}, false);
    }

    /**
     * Code 35, the item box: a menu of the items args[1..] that the player holds (name and count; the
     * line gives the id to EventBus.selection) or wears (the line gives WORN + id), then 返回 (-1).
     * The chosen line's description (item.bin) shows below the menu.
     */
    public static void showItemBox(String[] args) {
        GameActor player = (GameActor) actors.elementAt(0);
        Vector lines = new Vector();
        for (int i = 1; i < args.length; i++) {
            int id = Integer.parseInt(args[i]);
            String text = GameData.getItemDescription(id);
            if (GameData.getItemCount(id) > 0) {
                // An item both held and worn gets two lines: one with its id and one with WORN +
                // id.
                lines.addElement(new String[] {itemName(id) + " x" + GameData.getItemCount(id), args[i], text});
            }
            // Element 10 of the item's field 1 picks which equipIds slot is compared with the id.
            if (player.equipIds[GameData.getItemField(id, 1)[10]] == id) {
                lines.addElement(new String[] {itemName(id) + " 已装备", String.valueOf(WORN + id), text});
            }
        }
        // The closing line carries -1 and has no description.
        lines.addElement(new String[] {"返回", "-1"});
        String[][] items = new String[lines.size()][];
        lines.copyInto(items);
        game.hudOverlay.showMenu("物品", items);
    }

    public static String itemName(int id) {
        return GameData.getItemName(id);
    }

    /** Screen tint over the world (#67 alpha 0..255, 0 = off; #68 colour 0xRRGGBB). */
    public void setTintAlpha(int alpha) {
        tintAlpha = alpha;
    }

    public void setTintColor(int color) {
        tintColor = color;
    }

    /** Shakes the world sideways by level pixels for length frames (#84). */
    public static void shake(int length, int level) {
        shakeFrames = length;
        shakeLevel = level;
    }

    /** #112: n != 0 opens the box game if BoxGame.startRound agrees; 0 closes it. */
    public static void setPhase(int phase) {
        // A nonzero phase takes effect only if startRound() returns true; otherwise the box game
        // stays closed. Phase 0 always closes it.
        subState = phase != 0 && !box.startRound() ? 0 : phase;
    }

    public static void setPayResult(int index, int value) {
        payResults[index] = value;
    }

    /** Counts a game event (code, id, amount) in eventCounters. */
    public static void postEvent(int code, int id, int amount) {
        // Codes outside the counter array are not counted, but they still reach the missions.
        if (code >= 0 && code < eventCounters.length) {
            eventCounters[code] += amount;
        }
        advanceTasks(code, id, amount);
    }

    public static void postEvent(int code, int amount) {
        postEvent(code, -1, amount);
    }

    // ---- missions and achievements

    /** Headings of the four mission kinds (GameData.sortedMissionIds). */
    private static final String[] TASK_KINDS = {"主线任务", "支线任务", "日常任务", "其他任务"};
    /**
     * A requirement by type (= event code): 1 level-ups, 2 items gained (subtype -1: money), 3 weapon
     * level, 4 skill, 5 slot-5 skill used, 6 level, 7 enemies defeated, 8 box emptied, 9 talk (#109).
     */
    private static final String[] TASK_GOALS = {"", "升级", "获得", "武器等级", "技能等级", "使用第5技能", "等级达到",
            "击败", "开完宝箱", "对话"};
    private static final String[] TASK_REWARDS = {"", "金钱+", "经验+", "点数+"};
    private static final String[] TASK_STATES = {"", "进行中", "可领取", "已完成"};
    /** The task menu's missions (begun ones, by kind) and its cursor; -1 = closed. */
    private int[] taskIds;
    private int taskCursor = -1;

    /**
     * Feeds a game event to the active missions: the requirement of type code and subtype id advances
     * by amount (types 3, 4, 6 take it as the value), and a mission whose requirements are all met is
     * completed (state 2). An achievement enabled by #65 whose counter (category) reaches its value is
     * gained (flag 1).
     */
    private static void advanceTasks(int code, int id, int amount) {
        int[][] kinds = GameData.sortedMissionIds;
        for (int k = 0; kinds != null && k < kinds.length; k++) {
            for (int i = 0; i < kinds[k].length; i++) {
                // Every mission of every kind is offered the event. A mission is set to state 2
                // whenever applyRequirement reports all its requirements met.
                if (GameData.applyRequirement(kinds[k][i], code, id, amount)) {
                    game.gameData.setMissionState(kinds[k][i], 2);
                }
            }
        }
        // Only codes that have a counter can gain achievements. Flag 2 means enabled and flag 1
        // means gained, so each one is announced once.
        for (int i = 0; code >= 0 && code < eventCounters.length && i < GameData.achievementCount(); i++) {
            if (GameData.getAchievementFlag(i, 2) && !GameData.getAchievementFlag(i, 1)
                    && ((Short) GameData.getAchievementField(i, 3)).shortValue() == code
                    && eventCounters[code] >= ((Integer) GameData.getAchievementField(i, 5)).intValue()) {
                GameData.setAchievementFlag(i, 1, true);
                game.eventBus.execute(new String[][] {{"`20", "获得成就：" + GameData.getAchievementField(i, 1)}}, false);
            }
        }
    }

    /**
     * The task menu's keys; true while it takes the input. The left soft key (or its corner) opens it;
     * then up/down choose, fire or the left soft key claims a completed mission (setMissionState 3 pays
     * its rewards), and the right soft key closes it.
     */
    private boolean taskKeys() {
        boolean left = InputState.isKeyTapped(InputState.CONFIRM) || InputState.isTouched(GameConstants.buttonRects[0]);
        if (taskCursor < 0) {
            if (left) {
                int[][] kinds = GameData.sortedMissionIds;
                // The list is sized for every mission, then trimmed to those begun (state above
                // 0).
                int[] ids = new int[GameData.missionCount()];
                int n = 0;
                for (int k = 0; k < kinds.length; k++) {
                    for (int i = 0; i < kinds[k].length; i++) {
                        if (GameData.getMissionState(kinds[k][i]) > 0) {
                            ids[n++] = kinds[k][i];
                        }
                    }
                }
                taskIds = new int[n];
                System.arraycopy(ids, 0, taskIds, 0, n);
                taskCursor = 0;
            }
            // Opening the menu uses up the key that opened it.
            return left;
        }
        // n is at least 1, so the wrapping below never divides by zero when the list is empty.
        int n = Math.max(taskIds.length, 1);
        if (InputState.isKeyTapped(InputState.BACK) || InputState.isTouched(GameConstants.buttonRects[1])) {
            taskCursor = -1;
        } else if (InputState.isKeyTapped(InputState.keyUp) || InputState.isTouched(GameConstants.arrowRects[0])) {
            // Adding n - 1 keeps the result non-negative. For example, with cursor 0 and 5
            // missions, up gives 4.
            taskCursor = (taskCursor + n - 1) % n;
        } else if (InputState.isKeyTapped(InputState.keyDown) || InputState.isTouched(GameConstants.arrowRects[1])) {
            taskCursor = (taskCursor + 1) % n;
        } else if ((left || InputState.isKeyTapped(InputState.keyFire)) && taskIds.length > 0
                && GameData.getMissionState(taskIds[taskCursor]) == 2) {
            game.gameData.setMissionState(taskIds[taskCursor], 3);
        }
        return true;
    }

    /** The task menu: the begun missions under their kind, then the chosen one's text, requirements, rewards. */
    private void drawTasks(Graphics g) {
        int x = 12, y = 40, lh = GameConstants.lineHeight, tl = Graphics.TOP | Graphics.LEFT;
        drawPanel(g, 0, 4, 36, W - 8, 250);
        g.setFont(GameConstants.smallFont);
        g.setColor(0xfbe70c);
        g.drawString("任务", W / 2, y, Graphics.TOP | Graphics.HCENTER);
        String kind = null;
        // Four missions are shown, with the cursor as the last while it is past 3. For example,
        // cursor 5 shows missions 2 to 5.
        int first = Math.max(0, taskCursor - 3);
        for (int i = first; i < taskIds.length && i < first + 4; i++) {
            int missionId = taskIds[i];
            String k = (String) GameData.getMissionField(missionId, 3);
            // A heading is drawn whenever the kind changes. The mask keeps its index within the
            // four TASK_KINDS.
            if (!k.equals(kind)) {
                kind = k;
                g.setColor(0xfbe70c);
                g.drawString(TASK_KINDS[Integer.parseInt(k) & 3], x, y += lh, tl);
            }
            g.setColor(i == taskCursor ? 0x9cfe09 : 0xffffff);
            // a mission with follow-ups shows its step: the steps done (hundreds) of the chain's length
            int steps = GameData.getMissionProgress(missionId);
            g.drawString((i == taskCursor ? "> " : "  ") + GameData.getMissionField(missionId, 1)
                    + (steps % 100 > 1 ? " " + Math.min(steps / 100 + 1, steps % 100) + "/" + steps % 100 : ""), x, y += lh, tl);
            g.drawString(TASK_STATES[GameData.getMissionState(missionId)], W - 12, y, Graphics.TOP | Graphics.RIGHT);
        }
        g.setColor(0xffffff);
        y += lh + 4;
        if (taskIds.length == 0) {
            g.drawString("暂无任务", W / 2, y, Graphics.TOP | Graphics.HCENTER);
        } else {
            int missionId = taskIds[taskCursor];
            g.drawLine(8, y - 2, W - 9, y - 2);
            y = drawText(g, (String) GameData.getMissionField(missionId, 2), x, y, W - 24);
            int[][] rows = (int[][]) GameData.getMissionField(missionId, 7);
            for (int i = 0; i < rows.length; i++) {
                int[] r = rows[i];
                // Requirement rows are {type, subtype, target, progress}. Type 2 with a negative
                // subtype is money, and types 7 and 9 name an actor type.
                String what = r[0] == 2 ? (r[1] < 0 ? "金钱" : itemName(r[1]))
                        : r[0] == DEFEAT || r[0] == 9 ? GameData.getActorTypeName(r[1]) : "";
                g.drawString((r[0] > 0 && r[0] < TASK_GOALS.length ? TASK_GOALS[r[0]] : "") + what + " " + r[3] + "/" + r[2],
                        x, y, tl);
                y += lh;
            }
            StringBuffer text = new StringBuffer("奖励：");
            rows = (int[][]) GameData.getMissionField(missionId, 8);
            for (int i = 0; i < rows.length; i++) {
                int[] r = rows[i];
                // Reward types below TASK_REWARDS.length are amounts in r[1]; any other type is
                // item r[1] with count r[2].
                text.append(r[0] < TASK_REWARDS.length ? TASK_REWARDS[r[0]] + r[1] : itemName(r[1]) + "x" + r[2]).append(' ');
            }
            g.setColor(0xfbe70c);
            drawText(g, text.toString(), x, y, W - 24);
        }
        g.setColor(0xffffff);
        for (int i = 0; i < 2; i++) {
            int[] a = GameConstants.arrowRects[i];
            GameMath.drawArrow(g, a[0] + a[2] / 2, i == 0 ? a[1] + 4 : a[1] + a[3] - 4, 8, a[3] - 8, i + 1);
        }
        boolean claim = taskIds.length > 0 && GameData.getMissionState(taskIds[taskCursor]) == 2;
        for (int i = 0; i < 2; i++) {
            int[] r = GameConstants.bottomRects[i];
            g.setColor(0);
            g.fillRect(r[0], r[1], r[2], r[3]);
            g.setColor(0xffffff);
            g.drawString(i == 0 ? claim ? "领取" : "" : "返回", r[0], r[1], tl);
        }
    }

    /** Draws s wrapped to width w from (x, y); returns the y below it. */
    private static int drawText(Graphics g, String s, int x, int y, int w) {
        int start = 0;
        for (int i = 1; i <= s.length(); i++) {
            // The line breaks before character i once start..i is wider than w. The last line is
            // flushed at the end. An empty string draws nothing and returns y unchanged.
            if (i == s.length() || GameConstants.smallFont.substringWidth(s, start, i + 1 - start) > w) {
                g.drawString(s.substring(start, i), x, y, Graphics.TOP | Graphics.LEFT);
                y += GameConstants.lineHeight;
                start = i;
            }
        }
        return y;
    }

    /**
     * 存档：GameData的状态、玩家、宝箱、所在地图，再是事件开关与寄存器、地图图块、事件计数，
     * 依次写入RecordStore "record"的第slot条；读回见MainMenu.resume。
     */
    public void saveSlot(int slot) {
        // The write order here is the read order. Any change must be matched where the save is
        // read back.
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
            GameData.saveState(out);
            ((GameActor) actors.elementAt(0)).save(out);
            BoxGame.save(out);
            out.writeInt(game.tileMap.mapId);
            game.eventBus.save(out);
            game.tileMap.saveTiles(out);
            for (int i = 0; i < eventCounters.length; i++) {
                out.writeInt(eventCounters[i]);
            }
            // what the race's commands set: the drawn layer (#54), the HUD counter (#74), the marked
            // places (#62), the triggers' switch (#57), each actor's roused state (#79, #70) and
            // what the fight and the events left it
            out.writeInt(game.tileMap.layer);
            out.writeBoolean(hudCounterOn);
            for (int i = 0; i < hudParams.length; i++) {
                out.writeInt(hudParams[i]);
            }
            // A missing table is written as length 0, so the reader always finds a count.
            short[] marks = shortTables[0] == null ? new short[0] : shortTables[0];
            out.writeInt(marks.length);
            for (int i = 0; i < marks.length; i++) {
                out.writeShort(marks[i]);
            }
            out.writeBoolean(CommandHandler.triggersActive);
            out.writeInt(actors.size());
            for (int i = 0; i < actors.size(); i++) {
                GameActor a = (GameActor) actors.elementAt(i);
                out.writeInt(a.side);
                out.writeBoolean(a.inBattle);
                out.writeInt(a.mpMax);
                // alive and shown (a defeat hides it), and what an event set: place, mode (#40),
                // skill rotation (#50); a skill queued by #71 is cast in the next frame, before any save
                out.writeBoolean(a.alive);
                out.writeBoolean(a.visible);
                out.writeInt(a.getOriginX());
                out.writeInt(a.getOriginY());
                out.writeInt(a.aiMode);
                // A missing rotation is also written as length 0.
                int[] targets = a.skillRotation == null ? new int[0] : a.skillRotation;
                out.writeInt(targets.length);
                for (int k = 0; k < targets.length; k++) {
                    out.writeInt(targets[k]);
                }
            }
            byte[] data = bytes.toByteArray();
            javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("record", true);
            // setRecord overwrites an existing record only. Any failure is swallowed, and the slot
            // keeps its old contents.
            rs.setRecord(slot, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
