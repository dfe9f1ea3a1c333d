/*
 * Runs a paid grid-opening prize game whose per-stage tables come from /bin/box.bin. loadResources
 * fills the tables and sprites. startRound resets the grid for the current static stage. update
 * moves the cursor and buys cells, tick advances the sprites and the wait after a kind is hidden,
 * and draw paints the board from that same state. Each opened cell pays either a weighted common
 * reward or one of the stage's special kinds, which a weighted pick and open-count windows make
 * appear. Leaving or finishing the grid may move stage on; stage, stageCount and tier are what
 * save and load persist.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoxGame {
  /**
   * Index of the current box configuration into every per-stage table; static, so it outlives
   * instances and is written by save.
   */
  public static int stage;
  /**
   * Number of stages in play; startRound refuses to start when it is 0, and stage steps back when
   * it reaches it.
   */
  public static int stageCount;
  /**
   * Selects the step-back amount from stepBacks, so it must stay within 0 to 3.
   */
  public static int tier;
  /**
   * How far stage falls back after passing stageCount, indexed by tier; with stageCount 6 and tier
   * 2, stage 6 becomes 3.
   */
  private static int[] stepBacks = { 1, 3, 3, 4 };
  private int[] typeCodes;
  private int[] columns;
  private int[] rows;
  private int[] minValue;
  private int[] valueRange;
  /**
   * The common-reward tables are parallel per stage: entry n pays commonKinds[n] with an amount
   * between commonMinAmounts[n] and commonMaxAmounts[n], chosen through the running totals in
   * commonWeights.
   */
  private int[][] commonKinds;
  private int[][] commonMinAmounts;
  private int[][] commonMaxAmounts;
  private int[][] commonWeights;
  /**
   * Special kinds per stage: -1 pays money, -2 pays chakra into bonusPoints, and any other value
   * is an item id; amounts and the running totals in kindWeights run parallel to it.
   */
  private int[][] kinds;
  private int[][] amounts;
  private int[][] kindWeights;
  /**
   * kindWindows[n][stage] holds the first and last open counts at which the nth special kind may
   * appear; only three windows are loaded, so n ranges over 0 to 2.
   */
  private int[][][] kindWindows;
  /**
   * Price of each successive open in a stage, indexed by how many cells are already open.
   */
  private int[][] costs;
  private int slotCount;
  private int openedCount;
  private int kindCount;
  private int usedKinds;
  /**
   * Kinds placed in cells by advance but not yet opened; added to usedKinds to find which window
   * applies next.
   */
  private int hiddenKinds;
  /**
   * Per cell: -1 unopened, -2 opened, and any value of 0 or more is the kinds index that advance
   * hid there.
   */
  private int[] slotState;
  /**
   * Per kind: -1 still to come, 0 hidden in a cell; award paths write -2 into entry 0, 1 or 2 by
   * the kind's category (money, chakra, item), and draw reads those three entries to mark a
   * category as won.
   */
  private int[] kindState;
  private int cursor;
  /**
   * Set when an item kind is won; static, so it survives until startRound or reset, and it makes
   * leaving the grid move stage on.
   */
  private static boolean rareFound;
  private GameState state;
  private Animation board = null;
  private Image titleImage = null;
  private Image nameImage = null;
  private Image endImage = null;
  private Animation cellSprite = null;
  private Animation blankSprite = null;
  private Animation cursorSprite = null;
  /**
   * While true, update ignores all input; advance sets it and tick clears it after the cell
   * animation's length.
   */
  private boolean waiting;
  /**
   * Set just before award for an item kind so award adds the extra banner; award clears it after
   * every payout.
   */
  private boolean pendingRare;
  private int waitFrames;
  private int waitCounter;

  public BoxGame(GameState gameState) {
    this.state = gameState;
  }

  /**
   * Reads a byte count of stages, then for each stage three bytes, two ints and eleven arrays,
   * each prefixed by a signed byte length, in the order the fields are filled below. A missing
   * resource returns with every table null; any read error is swallowed, leaving the entries not
   * yet read null.
   */
  public final void loadResources() {
    InputStream input;
    if ((input = getClass().getResourceAsStream("/bin/box.bin")) == null)
      return;
    DataInputStream stream = new DataInputStream(input);
    try
    {
      byte count = stream.readByte();
      this.typeCodes = new int[count];
      this.columns = new int[count];
      this.rows = new int[count];
      this.minValue = new int[count];
      this.valueRange = new int[count];
      this.commonKinds = new int[count][];
      this.commonMinAmounts = new int[count][];
      this.commonMaxAmounts = new int[count][];
      this.commonWeights = new int[count][];
      this.kinds = new int[count][];
      this.amounts = new int[count][];
      this.kindWeights = new int[count][];
      this.kindWindows = new int[3][count][];
      this.costs = new int[count][];
      for (int i = 0; i < count; i++) {
        this.typeCodes[i] = stream.readByte();
        this.columns[i] = stream.readByte();
        this.rows[i] = stream.readByte();
        this.minValue[i] = stream.readInt();
        this.valueRange[i] = stream.readInt();
        int j = stream.readByte();
        this.commonKinds[i] = new int[j];
        for (int k = 0; k < j; k++)
          this.commonKinds[i][k] = stream.readInt();
        j = stream.readByte();
        this.commonMinAmounts[i] = new int[j];
        for (int k = 0; k < j; k++)
          this.commonMinAmounts[i][k] = stream.readInt();
        j = stream.readByte();
        this.commonMaxAmounts[i] = new int[j];
        for (int k = 0; k < j; k++)
          this.commonMaxAmounts[i][k] = stream.readInt();
        // commonWeights are stored as running totals
        j = stream.readByte();
        this.commonWeights[i] = new int[j];
        for (int k = 0; k < j; k++)
          if (k == 0) {
            this.commonWeights[i][k] = stream.readInt();
          }
          else
          {
            this.commonWeights[i][k] = (this.commonWeights[i][(k - 1)] + stream.readInt());
          }
        j = stream.readByte();
        this.kinds[i] = new int[j];
        for (int k = 0; k < j; k++)
          this.kinds[i][k] = stream.readInt();
        j = stream.readByte();
        this.amounts[i] = new int[j];
        for (int k = 0; k < j; k++)
          this.amounts[i][k] = stream.readInt();
        j = stream.readByte();
        this.kindWeights[i] = new int[j];
        // Like commonWeights, kindWeights becomes a running total: read weights 50, 30, 20 are
        // stored as 50, 80, 100.
        for (int k = 0; k < j; k++)
          if (k == 0) {
            this.kindWeights[i][k] = stream.readInt();
          }
          else
          {
            this.kindWeights[i][k] = (this.kindWeights[i][(k - 1)] + stream.readInt());
          }
        j = stream.readByte();
        this.kindWindows[0][i] = new int[j];
        for (int k = 0; k < j; k++)
          this.kindWindows[0][i][k] = stream.readInt();
        j = stream.readByte();
        this.kindWindows[1][i] = new int[j];
        for (int k = 0; k < j; k++)
          this.kindWindows[1][i][k] = stream.readInt();
        j = stream.readByte();
        this.kindWindows[2][i] = new int[j];
        for (int k = 0; k < j; k++)
          this.kindWindows[2][i][k] = stream.readInt();
        j = stream.readByte();
        this.costs[i] = new int[j];
        for (int k = 0; k < j; k++)
          this.costs[i][k] = stream.readInt();
        // The images and sprites are created at the end of each stage's iteration, so with a stage
        // count of 0 they stay null.
        this.board = new Animation("/system/15/15.sp2", "/system/15/15");
        this.board.setPosition(this.state.boxOriginX, this.state.boxOriginY);
        this.titleImage = Image.createImage("/system/boxtitle.png");
        this.nameImage = Image.createImage("/system/boxiname.png");
        this.endImage = Image.createImage("/system/getend.png");
        this.cellSprite = new Animation("/system/16/16.sp2", "/system/16/16");
        this.cellSprite.setAction(1);
        // The length of action 1 becomes the number of ticks input stays blocked after a kind is
        // hidden.
        this.waitFrames = this.cellSprite.getActionLength(1);
        this.blankSprite = new Animation("/system/16/16.sp2", "/system/16/16");
        this.blankSprite.setAction(0);
        this.cursorSprite = new Animation("/system/17/17.sp2", "/system/17/17");
        this.cursorSprite.setAction(0);
      }
    } catch (Exception e) {
    }
    try {
      stream.close();
    } catch (Exception e) {
    }
  }

  /**
   * Prepares a fresh grid for the current stage and reports whether a round can start: with no
   * stages, or with a single stage already advanced to 1, it refuses. Every cell and kind starts
   * at -1, and the static rareFound is cleared so stage only advances on what this round wins.
   */
  public final boolean startRound() {
    if ((stageCount == 0) || ((stageCount == 1) && (stage == stageCount))) return false;
    this.slotCount = (this.columns[stage] * this.rows[stage]);
    this.openedCount = 0;
    this.kindCount = this.kinds[stage].length;
    this.usedKinds = 0;
    this.hiddenKinds = 0;
    this.slotState = new int[this.slotCount];
    for (int i = 0; i < this.slotCount; i++)
      this.slotState[i] = -1;
    this.kindState = new int[this.kindCount];
    for (int i = 0; i < this.kindCount; i++)
      this.kindState[i] = -1;
    this.cursor = 0;
    this.waiting = false;
    this.pendingRare = false;
    rareFound = false;
    return true;
  }

  /**
   * Does nothing while a hidden-kind animation plays. Otherwise BACK or key code 1 leaves the
   * grid; arrows move the cursor inside the columns by rows grid, and select or fire either leaves
   * a finished grid or buys the cell under the cursor.
   */
  public final void update(GameActor actor) {
      if (this.waiting) {
          return;
      }
      if ((!InputState.isKeyTapped(InputState.BACK)) && (!InputState.isKeyCodePressed(GameConstants.keyCodes[1]))) {
          if (InputState.isKeyTapped(InputState.keyLeft)) {
              // Moves are refused at the grid edge instead of wrapping; with 3 columns, cursor 3
              // is in column 0, so left does nothing.
              if ((this.cursor > 0) && (this.cursor % this.columns[stage] > 0)) {
                  this.cursor -= 1;
                  return;
              }
          }
          
          else if (InputState.isKeyTapped(InputState.keyRight)) {
              if ((this.cursor < 
        		  this.columns[stage] * this.rows[stage] - 1) && 
        		  (this.cursor % this.columns[stage] < this.columns[stage] - 1)) {
                  this.cursor += 1;
                  return;
              }
          }
          
          else if (InputState.isKeyTapped(InputState.keyUp)) {
              if (this.cursor - this.columns[stage] >= 0) {
                  this.cursor -= this.columns[stage];
                  return;
              }
          }
          
          else if (InputState.isKeyTapped(InputState.keyDown)) {
              if (this.cursor + this.columns[stage] < 
        		  this.columns[stage] * this.rows[stage]) {
                  this.cursor += this.columns[stage];
                  return;
              }
          }
          
          else if (InputState.isKeyTapped(InputState.keySelect | InputState.keyFire))
          {
              // On a fully opened grid, select leaves it the same way BACK does.
              if (this.openedCount >= this.slotCount) {
                  // Stage moves on only if an item kind was won or every kind was paid; otherwise
                  // the same stage is offered again.
                  if ((rareFound) || (this.usedKinds == this.kindCount)) {
                      stage++;
                      // Past the last stage, step back by stepBacks[tier] rather than ending. A
                      // single-stage box is left at 1 so startRound refuses it.
                      if ((stage >= stageCount) && (stageCount != 1)) {
                          stage -= stepBacks[tier];
                      }
                  }
                  
                  // Event 8 is posted only when every cell was opened.
                  if (this.openedCount == this.slotCount) {
                      GameState.postEvent(8, -1, 1);
                  }
                  GameState.subState = 0;
                  return;
              }
              
              // The cost is looked up by openedCount, so each further open may cost a different
              // amount; too few bonus points shows prompt 2 and opens nothing.
              if (actor.bonusPoints < this.costs[stage][this.openedCount]) {
                  this.state.showPrompt(2);
                  return;
              }
              
              if (this.openedCount < this.slotCount) {
                  // Below minValue means a common reward: with minValue 70 and valueRange 30 the
                  // range is 0 to 99, so 70 of 100 rolls go common, though the forced-kind check
                  // below runs first.
                  int roll = GameMath.randomInt(0, this.minValue[stage] + this.valueRange[stage] - 1);
                  int j = -1;
                  
                  // A cell at -2 matches neither this branch nor the hidden-cell branch below, so
                  // selecting an opened cell costs nothing and does nothing.
                  if (this.slotState[this.cursor] == -1) {
                      // The cost is paid before deciding what the cell holds, so every path below
                      // has already charged it.
                      actor.bonusPoints -= this.costs[stage][this.openedCount];
                      // Forces a special kind once the unopened cells not holding a hidden kind
                      // are no more than the kinds still owed. With 9 cells, 7 opened, none
                      // hidden, 3 kinds and 1 used, 2 <= 2, so this open must pay a kind.
                      if ((this.usedKinds < this.kindCount) && 
                    		  (this.slotCount - this.openedCount - this.hiddenKinds <= this.kindCount - this.usedKinds))
                      {
                          // pickIndex may return a kind already placed; the fallback takes the
                          // first kind still at -1.
                          j = pickIndex();
                          if (j == -1) {
                              for (int k = 0; k < this.kindCount; k++) {
                                  if (this.kindState[k] == -1)
                                  {
                                      j = k;
                                      break;
                                  }
                              }
                          }
                          
                          // If no free kind is found, control falls through to the common and
                          // window paths below with the cost already paid.
                          if ((j != -1) && (this.kindState[j] == -1))
                          {
                              // Marks the category entry rather than entry j: money uses 0, chakra
                              // 1 and any item 2, the three entries draw checks.
                              if (this.kinds[stage][j] == -1) {
                                  this.kindState[0] = -2;
                              } else if (this.kinds[stage][j] == -2) {
                                  this.kindState[1] = -2;
                              } else {
                                  this.kindState[2] = -2;
                              }
                              
                              // pendingRare must be set before award, which reads and then clears
                              // it.
                              if (this.kinds[stage][j] >= 0) {
                                  rareFound = true;
                                  this.pendingRare = true;
                              }
                              
                              award(actor, this.kinds[stage][j], this.amounts[stage][j]);
                              
                              // Counting the kind and closing the cell before advance lets it test
                              // the next window against the updated counts.
                              this.usedKinds += 1;
                              this.slotState[this.cursor] = -2;
                              this.openedCount += 1;
                              advance();
                              
                              return;
                          }
                      }
                      
                      if (roll < this.minValue[stage]) {
                          int reward = -1;
                          // Takes the first entry whose running total exceeds the roll: stored
                          // totals 5, 8, 10 take a roll of 0 to 9, and 6 selects entry 1.
                          int weightRoll = GameMath.randomInt(0, this.commonWeights[stage][(this.commonWeights[stage].length - 1)] - 1);
                          for (int n = 0; n < this.commonWeights[stage].length; n++) {
                              if (weightRoll < this.commonWeights[stage][n])
                              {
                                  reward = n;
                                  break;
                              }
                          }
                          
                          if (reward != -1) {
                              award(actor, this.commonKinds[stage][reward], GameMath.randomInt(this.commonMinAmounts[stage][reward], this.commonMaxAmounts[stage][reward]));
                              
                              this.slotState[this.cursor] = -2;
                              this.openedCount += 1;
                              advance();
                          }
                          return;
                      }
                      

                      // The nth kind, where n counts kinds paid or hidden, may appear only while
                      // openedCount is inside its window; with a window of 2 to 5, opens 2 through
                      // 5 qualify.
                      if ((this.usedKinds + this.hiddenKinds < 3) && 
                    		  (this.openedCount >= this.kindWindows[(this.usedKinds + this.hiddenKinds)][stage][0]) && 
                    		  (this.openedCount <= this.kindWindows[(this.usedKinds + this.hiddenKinds)][stage][1]))
                      {
                          j = pickIndex();
                          // If the pick is already taken, no kind is paid and the open falls back
                          // to a common reward.
                          if ((j != -1) && (this.kindState[j] == -1))
                          {
                              if (this.kinds[stage][j] == -1) {
                                  this.kindState[0] = -2;
                              } else if (this.kinds[stage][j] == -2) {
                                  this.kindState[1] = -2;
                              } else {
                                  this.kindState[2] = -2;
                              }
                              
                              if (this.kinds[stage][j] >= 0) {
                                  rareFound = true;
                                  this.pendingRare = true;
                              }
                              
                              award(actor, this.kinds[stage][j], this.amounts[stage][j]);
                              
                              this.usedKinds += 1;
                              this.slotState[this.cursor] = -2;
                              this.openedCount += 1;
                              advance();
                              
                              return;
                          }
                      }
                      

                      // Any open not claimed by a kind pays a common reward, by the same
                      // running-total pick as above.
                      int weightRoll = GameMath.randomInt(0, this.commonWeights[stage][(this.commonWeights[stage].length - 1)] - 1);
                      for (int m = 0; m < this.commonWeights[stage].length; m++) {
                          if (weightRoll < this.commonWeights[stage][m])
                          {
                              j = m;
                              break;
                          }
                      }
                      if (j != -1) {
                          award(actor, this.commonKinds[stage][j], GameMath.randomInt(this.commonMinAmounts[stage][j], this.commonMaxAmounts[stage][j]));
                          
                          this.slotState[this.cursor] = -2;
                          this.openedCount += 1;
                          advance();
                      }
                      
                      return;
                  }
                  

                  // Opening a cell where advance() hid a kind pays that kind and takes it off
                  // hiddenKinds.
                  if (this.slotState[this.cursor] >= 0) {
                      actor.bonusPoints -= this.costs[stage][this.openedCount];
                      if (this.kindState[this.slotState[this.cursor]] == 0) {
                          if (this.kinds[stage][this.slotState[this.cursor]] == -1) {
                              this.kindState[0] = -2;
                          } else if (this.kinds[stage][this.slotState[this.cursor]] == -2) {
                              this.kindState[1] = -2;
                          } else {
                              this.kindState[2] = -2;
                          }
                          
                          if (this.kinds[stage][this.slotState[this.cursor]] >= 0) {
                              rareFound = true;
                              this.pendingRare = true;
                          }
                          
                          award(actor, this.kinds[stage][this.slotState[this.cursor]], this.amounts[stage][this.slotState[this.cursor]]);
                          
                          // hiddenKinds drops as usedKinds rises, so their sum, which selects the
                          // next window, stays the same.
                          this.usedKinds += 1;
                          this.hiddenKinds -= 1;
                          this.openedCount += 1;
                          this.slotState[this.cursor] = -2;
                          advance();

                      }

                  }

              }

          }

      }
      else       {
          // Leaving early follows the same stage rule as finishing, so a round left after winning
          // an item still moves stage on.
          if ((rareFound) || (this.usedKinds == this.kindCount)) {
              stage++;
              if ((stage >= stageCount) && (stageCount != 1)) {
                  stage -= stepBacks[tier];
              }
          }
          
          if (this.openedCount == this.slotCount) {
              GameState.postEvent(8, -1, 1);
          }
          GameState.subState = 0;
      }
  }
  
  /**
   * When the open count reaches the end of the next kind's window without that kind appearing, it
   * is hidden in a random unopened cell. It is then shown and counted in hiddenKinds until that
   * cell is opened.
   */
  private void advance()
  {
    // The next kind's window is at index usedKinds plus hiddenKinds; the kind is hidden exactly
    // when openedCount reaches that window's last value, so a window of 2 to 5 hides it on the 5th
    // open if no roll has paid it.
    if ((this.usedKinds + this.hiddenKinds < this.kindCount) && 
      (this.openedCount == this.kindWindows[(this.usedKinds + this.hiddenKinds)][stage][1])) {
      int cell = GameMath.randomInt(0, this.slotCount - 1);
      // Probe forward with wraparound from the random start for the first unopened cell. If none
      // exists, cell stays on an opened cell and nothing is hidden.
      if (this.slotState[cell] != -1)
        for (int k = 0; k < this.slotCount; k++) {
          cell++;
          if (cell >= this.slotCount)
            cell -= this.slotCount;
          if (this.slotState[cell] == -1) break;
        }
      int j;
      if (this.slotState[cell] == -1) {
        if ((j = pickIndex()) == -1) {
          for (int k = 0; k < this.kindCount; k++) {
            if (this.kindState[k] == -1) {
              j = k;
              break;
            }
          }
        }
        // If no kind is free, j stays -1, which leaves the cell unopened.
        this.slotState[cell] = j;
        if (j != -1)
        {
          // State 0 lets the hidden-cell branch of update pay this kind; waiting blocks input
          // until tick has run the reveal animation.
          this.kindState[j] = 0;
          this.waiting = true;
          this.waitCounter = 0;
          this.hiddenKinds += 1;
        }
      }
    }
  }
  
  /**
   * Draws a weighted kind from the running totals in kindWeights; if the draw lands on a kind no
   * longer at -1, it scans the following indices with wraparound for one that is. With totals 50,
   * 80, 100 a roll of 85 picks 2; if kind 2 is taken, 0 then 1 are tried. It returns the taken
   * pick when none is free and -1 once every kind is used, so callers still check kindState.
   */
  private int pickIndex() {
    if (this.usedKinds < this.kindCount) {
      int roll = GameMath.randomInt(0, this.kindWeights[stage][(this.kindWeights[stage].length - 1)] - 1);
      int picked = -1;
      for (int k = 0; k < this.kindWeights[stage].length; k++) {
        if (roll < this.kindWeights[stage][k]) {
          picked = k;
          break;
        }
      }
      if ((picked != -1) && (this.kindState[picked] != -1)) {
        for (int k = 1; k < this.kindWeights[stage].length; k++) {
          int next;
          if (picked + k < this.kindWeights[stage].length)
            next = picked + k;
          else
            next = picked + k - this.kindWeights[stage].length;
          if (this.kindState[next] == -1)
            return next;
        }
      }
      return picked;
    }
    return -1;
  }

  /**
   * Pays one reward: -1 adds money through modifyStat with code 8, -2 adds to bonusPoints, and
   * anything else adds an item. Each queues a text event announcing the gain, and an item won with
   * pendingRare set also queues the jackpot banner.
   */
  private void award(GameActor actor, int kind, int amount) {
      if (kind == -1) {
          actor.modifyStat(false, true, 8, amount);
          Scene.game.eventBus.execute(new String[][] { { "`20", "获得金钱！\\n" + amount } }, false);
      } else if (kind == -2) {
          actor.bonusPoints +=amount;
          Scene.game.eventBus.execute(new String[][] { { "`20", "获得查克拉！\\n" + amount } }, false);
      } else {
          actor.addItem(kind, amount, true);
          Scene.game.eventBus.execute(new String[][] { { "`20", "获得" + GameState.itemName(kind) + "\\n X " + amount } }, false);
          if (this.pendingRare) {
              Scene.game.eventBus.execute(new String[][] { { "`20", "恭喜您获得极品橙装\\n魔盒大奖已经更新" } }, false);
          }
          
      }
      // Cleared on every path so the banner never carries over to a later award.
      this.pendingRare = false;
  }
  
  /**
   * Paints the panel, the bonus points and the next open's cost, three prize panels, the stage
   * name and the grid, all offset from boxOriginX and boxOriginY through board part and point
   * positions.
   */
  public final void draw(Graphics graphics, GameActor actor) {
    graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
    int i = this.state.boxOriginX + this.board.getPartX(0, 1);
    int j = this.state.boxOriginY + this.board.getPartY(0, 1);
    int k = this.board.getPartWidth(0, 1);
    int m = this.board.getPartHeight(0, 1);
    this.state.drawPanel(graphics, 1, i, j, k, m);
    graphics.setColor(0);
    graphics.fillRect(this.state.boxOriginX + this.board.getPartX(0, 2), this.state.boxOriginY + this.board.getPartY(0, 2), 
      this.board.getPartWidth(0, 2), this.board.getPartHeight(0, 2));
    graphics.fillRect(this.state.boxOriginX + this.board.getPartX(0, 3), this.state.boxOriginY + this.board.getPartY(0, 3), 
      this.board.getPartWidth(0, 3), this.board.getPartHeight(0, 3));
    this.board.drawFrame(graphics, 0, -1, -1);
    i = this.state.boxOriginX + this.board.getPointX(0, 0);
    j = this.state.boxOriginY + this.board.getPointY(0, 0);
    GameMath.drawNumber(graphics, this.state.numberImages[4], actor.bonusPoints, 
      i, j, this.state.digitWidth, this.state.digitHeight, Graphics.TOP | Graphics.RIGHT);
    i = this.state.boxOriginX + this.board.getPointX(0, 1);
    j = this.state.boxOriginY + this.board.getPointY(0, 1);
    // Once every cell is open there is no next price to show.
    if (this.openedCount < this.slotCount) {
      GameMath.drawNumber(graphics, this.state.numberImages[4], this.costs[stage][this.openedCount], 
        i, j, this.state.digitWidth, this.state.digitHeight, Graphics.TOP | Graphics.RIGHT);
    }
    i = this.state.boxOriginX + this.board.getPointX(0, 2);
    j = this.state.boxOriginY + this.board.getPointY(0, 2);
    graphics.fillRect(i + this.board.getPartX(1, 0), j + this.board.getPartY(1, 0), this.board.getPartWidth(1, 0), this.board.getPartHeight(1, 0));
    graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
    this.board.drawFrame(graphics, 1, -i + this.state.boxOriginX, -j + this.state.boxOriginY);
    int n = this.board.getPointX(1, 0);
    k = this.board.getPointY(1, 0);
    // titleImage is a horizontal strip of square frames as wide as it is tall; m is one frame, and
    // the offsets 0, m and 2m pick the frame for each panel.
    m = this.titleImage.getHeight();
    int clipHeight = this.titleImage.getHeight();
    // Centers endImage over a frame: shift binds looser than minus, so a width of 40 and m of 24
    // give (40 - 24) >> 1 = 8.
    int endOffset = this.endImage.getWidth() - m >> 1;
    graphics.setClip(i + n, j + k, m, clipHeight);
    graphics.drawImage(this.titleImage, i + n, j + k, Graphics.TOP | Graphics.LEFT);
    // Panel 0 shows the won overlay once the money entry is -2; panels 1 and 2 do the same for
    // chakra and item.
    if (this.kindState[0] == -2) {
      graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
      graphics.drawImage(this.endImage, i + n - endOffset, j + k, Graphics.TOP | Graphics.LEFT);
    }
    n = this.board.getPointX(1, 1);
    k = this.board.getPointY(1, 1);
    int moneyIndex;
    // Shows the money amount only if the stage lists a money kind.
    if ((moneyIndex = findKind(-1)) != -1) {
      GameMath.drawNumber(graphics, this.state.numberImages[4], this.amounts[stage][moneyIndex], i + n, j + k, 
        this.state.digitWidth, this.state.digitHeight, Graphics.TOP | Graphics.RIGHT);
    }
    i = this.state.boxOriginX + this.board.getPointX(0, 3);
    j = this.state.boxOriginY + this.board.getPointY(0, 3);
    graphics.fillRect(i + this.board.getPartX(2, 0), j + this.board.getPartY(2, 0), this.board.getPartWidth(2, 0), this.board.getPartHeight(2, 0));
    graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
    this.board.drawFrame(graphics, 2, -i + this.state.boxOriginX, -j + this.state.boxOriginY);
    n = this.board.getPointX(2, 0);
    k = this.board.getPointY(2, 0);
    graphics.setClip(i + n, j + k, m, clipHeight);
    graphics.drawImage(this.titleImage, i + n - m, j + k, Graphics.TOP | Graphics.LEFT);
    if (this.kindState[1] == -2) {
      graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
      graphics.drawImage(this.endImage, i + n - endOffset, j + k, Graphics.TOP | Graphics.LEFT);
    }
    n = this.board.getPointX(2, 1);
    k = this.board.getPointY(2, 1);
    int chakraIndex;
    if ((chakraIndex = findKind(-2)) != -1) {
      GameMath.drawNumber(graphics, this.state.numberImages[4], this.amounts[stage][chakraIndex], i + n, j + k, 
        this.state.digitWidth, this.state.digitHeight, Graphics.TOP | Graphics.RIGHT);
    }
    i = this.state.boxOriginX + this.board.getPointX(0, 4);
    j = this.state.boxOriginY + this.board.getPointY(0, 4);
    n = this.board.getPointX(3, 0);
    k = this.board.getPointY(3, 0);
    graphics.setClip(i + n, j + k, m, clipHeight);
    graphics.drawImage(this.titleImage, i + n - (m << 1), j + k, Graphics.TOP | Graphics.LEFT);
    if (this.kindState[2] == -2) {
      graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
      graphics.drawImage(this.endImage, i + n - endOffset, j + k, Graphics.TOP | Graphics.LEFT);
    }
    n = this.board.getPointX(3, 1);
    k = this.board.getPointY(3, 1);
    int width = this.nameImage.getWidth();
    // nameImage stacks 11 equal rows, one per stage; with a height of 220 each row is 20, and
    // stage 3 shifts the image up 60 so the clip shows row 3.
    int nameHeight = this.nameImage.getHeight() / 11;
    graphics.setClip(i + n, j + k, width, nameHeight);
    graphics.drawImage(this.nameImage, i + n, j + k - nameHeight * stage, Graphics.TOP | Graphics.LEFT);
    graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
    int layout = 0;
    // Only grids of 6, 9, 16 or 25 cells have a layout, in board actions 4 to 7; any other count
    // draws no cells.
    switch (this.slotCount)
    {
    case 6: 
      layout = 4;
      break;
    case 9: 
      layout = 5;
      break;
    case 16: 
      layout = 6;
      break;
    case 25: 
      layout = 7;
    }
    if (layout != 0) {
      for (int slot = 0; slot < this.slotCount; slot++) {
        j = this.state.boxOriginX + this.board.getPointX(layout, slot);
        k = this.state.boxOriginY + this.board.getPointY(layout, slot);
        if (slot == this.cursor) {
          this.cursorSprite.draw(graphics, -j, -k);
        }
        // Unopened cells use frame 1 and opened ones frame 2; a hidden kind plays the cell
        // animation over frame 1 while waiting, then the blank sprite after.
        if (this.slotState[slot] == -1) {
          this.cellSprite.drawFrame(graphics, 1, -j, -k);
        }
        else if (this.slotState[slot] == -2) {
          this.cellSprite.drawFrame(graphics, 2, -j, -k);
        }
        else if (this.waiting) {
          this.cellSprite.drawFrame(graphics, 1, -j, -k);
          this.cellSprite.draw(graphics, -j, -k);
        }
        else {
          this.cellSprite.drawFrame(graphics, 1, -j, -k);
          this.blankSprite.draw(graphics, -j, -k);
        }
      }
    }
  }
  
  /**
   * waitCounter is compared before it increments, so with waitFrames 8, waiting clears on the
   * ninth tick.
   */
  public final void tick() {
    this.cellSprite.nextFrame();
    this.blankSprite.nextFrame();
    this.cursorSprite.nextFrame();
    if (this.waiting) {
      if (this.waitCounter++ >= this.waitFrames) {
        this.waiting = false;
        this.waitCounter = 0;
      }
    }
  }
  
  /**
   * Clears the persisted progress and rareFound, leaving stageCount 0 so startRound refuses until
   * it is set again.
   */
  public static void reset() {
    stage = 0;
    stageCount = 0;
    tier = 0;
    rareFound = false;
  }

  /**
   * Only the three static progress values are written, in the order load reads them back;
   * rareFound and the round's grid are not saved.
   */
  public static void save(DataOutputStream out) throws IOException {
    out.writeInt(stage);
    out.writeInt(stageCount);
    out.writeInt(tier);
  }

  public static void load(DataInputStream in) throws IOException {
    stage = in.readInt();
    stageCount = in.readInt();
    tier = in.readInt();
  }
  
  /**
   * For money or chakra it returns the first exact match; for any non-negative kind it returns the
   * first item entry whatever its id. Returns -1 when nothing matches.
   */
  private int findKind(int kind)
  {
    int i;
    if (kind < 0) {
      for (i = 0; i < this.kinds[stage].length; i++) {
        if (this.kinds[stage][i] == kind)
          return i;
      }
    } else {
      for (i = 0; i < this.kinds[stage].length; i++) {
        if (this.kinds[stage][i] >= 0)
          return i;
      }
    }
    return -1;
  }
}
