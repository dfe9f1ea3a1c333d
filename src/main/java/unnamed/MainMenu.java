/*
 * Main menu scene with four choices (new game, continue, news, quit), plus a news pager that takes
 * over input and drawing while newsIndex is 0 or more. handleInput turns taps and touches into
 * choice changes or a call to choose(), and choose() starts a game, shows a notice, opens the news
 * or quits. New game and continue both go through start(), which resets the data and enters UI_1.
 * The static resuming flag carries the continue request to resume(), which then reads the save
 * record and restores the state in a fixed order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * 标题界面（UI_0）：新游戏、继续游戏、新闻、退出。
 * 继续游戏时先像新游戏一样进入UI_1，开场脚本建好玩家后由GameState调用resume()读回存档。
 */
public final class MainMenu implements Scene {
	/**
	 * choose() switches on these indexes, so the order matters: BACK is sent to index 3 (quit).
	 */
	private static final String[] items = {"新游戏", "继续游戏", "新闻", "退出"};
	private static final int rowY = 110;//第一项的y
	/**
	 * handleInput and render both use this row geometry, so the touch areas line up with the drawn
	 * highlight.
	 */
	private static final int rowH = GameConstants.lineHeight + 8;//每项高度
	private static final int rowW = 120;
	/** 等待读档：继续游戏时为true，resume()读完后清除 */
	static boolean resuming = false;

	int choice = 0;//当前选项
	int newsIndex = -1;//正在显示的新闻，-1为菜单
	String notice = null;//提示文字

	public void enter() {
		choice = 0;
		newsIndex = -1;
		notice = null;
		InputState.clearKeys();
	}

	public void exit() {
	}

	public void update() {
	}

	/** 菜单输入，脚本空闲时每帧调用 */
	public void handleInput() {
		// newsItems holds three strings per news item (title first), so a size of 7 gives 2 items
		// and the extra string is ignored.
		int count = game.newsItems == null ? 0 : game.newsItems.size() / 3;
		if (newsIndex >= 0) {
			if (InputState.isKeyTapped(InputState.keyUp | InputState.keyLeft) || InputState.isTouched(GameConstants.arrowRects[0])) {
				// Adding count before subtracting keeps the index non-negative: at 0 with 3 items,
				// (0 + 3 - 1) % 3 = 2. choose() opens the news only when count > 0.
				newsIndex = (newsIndex + count - 1) % count;
			} else if (InputState.isKeyTapped(InputState.keyDown | InputState.keyRight) || InputState.isTouched(GameConstants.arrowRects[1])) {
				newsIndex = (newsIndex + 1) % count;
			} else if (InputState.isKeyTapped(InputState.keyFire | InputState.keySelect | InputState.BACK) || InputState.isTouched(GameConstants.bottomRects[1])) {
				newsIndex = -1;
			}
			return;
		}
		// The menu moves only on up/down, while the news pager also takes left/right.
		if (InputState.isKeyTapped(InputState.keyUp) || InputState.isTouched(GameConstants.arrowRects[0])) {
			choice = (choice + items.length - 1) % items.length;
			notice = null;
		} else if (InputState.isKeyTapped(InputState.keyDown) || InputState.isTouched(GameConstants.arrowRects[1])) {
			choice = (choice + 1) % items.length;
			notice = null;
		} else if (InputState.isKeyTapped(InputState.keyFire | InputState.keySelect) || InputState.isTouched(GameConstants.bottomRects[0])) {
			choose(choice, count);
		} else if (InputState.isKeyTapped(InputState.BACK) || InputState.isTouched(GameConstants.bottomRects[1])) {
			choose(3, count);
		} else {
			// A row tap selects that row and runs it at once, without a separate confirm.
			for (int i = 0; i < items.length; i++) {
				if (InputState.isTouched(new int[]{(GameConstants.screenWidth - rowW) / 2, rowY + i * rowH, rowW, rowH})) {
					choice = i;
					choose(i, count);
				}
			}
		}
	}

	private void choose(int item, int newsCount) {
		switch (item) {
		case 0:
			start(false);
			break;
		case 1:
			// The save slot is read from the UI_1 scene, so that scene must be registered under
			// that name.
			if (hasSave(((GameState) game.uiManager.find("UI_1")).saveSlotId)) {
				start(true);
			} else {
				notice = "没有存档";
			}
			break;
		case 2:
			if (newsCount > 0) {
				newsIndex = 0;
			} else {
				notice = "暂无新闻";
			}
			break;
		default:
			game.quitGame();
		}
	}

	/** 新游戏与继续游戏相同的开始：重置数据，进入UI_1，开场脚本建立玩家和世界 */
	private void start(boolean resume) {
		GameData.resetState();
		BoxGame.reset();
		resuming = resume;
		EventBus.registers[30] = resume ? 0 : 1;//开场（event30）只在新游戏时播放
		game.uiManager.enter("UI_1");
	}

	/** 存档记录非空即有存档 */
	static boolean hasSave(int slot) {
		return readSlot(slot) != null;
	}

	/**
	 * Record ids start at 1. Any failure, such as slot 0 or a record store that can't be opened,
	 * returns null, which hasSave reads as no save.
	 */
	private static byte[] readSlot(int slot) {
		try {
			RecordStore rs = RecordStore.openRecordStore("record", true);
			// The record count is checked first so getRecordSize is not called for a slot past the
			// end.
			byte[] data = rs.getNumRecords() >= slot && rs.getRecordSize(slot) > 0 ? rs.getRecord(slot) : null;
			rs.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 开场脚本执行完后读回存档，顺序同GameState.saveSlot：GameData、玩家、宝箱、地图、
	 * 事件开关与寄存器、图块、事件计数，然后是脚本命令设下的绘制层、HUD计数、标记、触发开关，
	 * 以及每个角色的状态（存活、显示、位置、模式、目标表）；
	 * 不在读档中时什么也不做。
	 */
	static void resume(GameState state) {
		if (!resuming) {
			return;
		}
		// The flag is cleared before reading, so a missing or unreadable save does not make a
		// later call try again.
		resuming = false;
		byte[] data = readSlot(state.saveSlotId);
		if (data == null) {
			return;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			GameData.loadState(in);
			// The opening script must already have created the player as actor 0.
			GameActor player = (GameActor) GameState.actors.elementAt(0);
			//load追加技能和对话，先清空开场脚本给的
			player.itemIds.removeAllElements();
			player.chatLines.removeAllElements();
			player.load(in);
			BoxGame.load(in);
			int mapId = in.readInt();
			TileMap tileMap = game.tileMap;
			// The map is reloaded only when it differs, and loadTiles then overwrites its layers.
			// loadTiles fills the existing arrays, so they must match this map's size.
			if (mapId != tileMap.mapId) {
				tileMap.load(mapId);
			}
			game.eventBus.load(in);
			tileMap.loadTiles(in);
			for (int i = 0; i < GameState.eventCounters.length; i++) {
				GameState.eventCounters[i] = in.readInt();
			}
			tileMap.setLayer(in.readInt());
			state.hudCounterOn = in.readBoolean();
			for (int i = 0; i < GameState.hudParams.length; i++) {
				GameState.hudParams[i] = in.readInt();
			}
			// The table is stored with its length first, so its size comes from the save.
			state.shortTables[0] = new short[in.readInt()];
			for (int i = 0; i < state.shortTables[0].length; i++) {
				state.shortTables[0][i] = in.readShort();
			}
			CommandHandler.triggersActive = in.readBoolean();
			// Each saved record is applied to every actor with the same side value. An empty
			// target list is stored as null.
			for (int n = in.readInt(); n > 0; n--) {
				int side = in.readInt();
				boolean inBattle = in.readBoolean();
				int mpMax = in.readInt();
				boolean alive = in.readBoolean();
				boolean visible = in.readBoolean();
				int x = in.readInt();
				int y = in.readInt();
				int aiMode = in.readInt();
				int[] targets = new int[in.readInt()];
				for (int k = 0; k < targets.length; k++) {
					targets[k] = in.readInt();
				}
				for (int i = 0; i < GameState.actors.size(); i++) {
					GameActor a = (GameActor) GameState.actors.elementAt(i);
					if (a.side == side) {
						a.inBattle = inBattle;
						a.mpMax = mpMax;
						a.alive = alive;
						a.visible = visible;
						a.setPosition(x, y);
						a.aiMode = aiMode;
						a.skillRotation = targets.length == 0 ? null : targets;
					}
				}
			}
			// Centres the camera on the player; setView clamps it to the map edges.
			tileMap.setView(player.getOriginX() - GameConstants.screenWidth / 2, player.getOriginY() - GameConstants.screenHeight / 2);
			in.close();
		} catch (Exception e) {
		}
	}

	public void render(Graphics g) {
		int w = GameConstants.screenWidth, lh = GameConstants.lineHeight;
		g.setFont(GameConstants.smallFont);
		if (newsIndex >= 0) {
			GameMath.drawFrame(g, 10, 40, w - 20, 190, GameMath.panelBackground, GameMath.panelBorder);
			int y = 50;
			for (int k = 0; k < 3; k++) {
				String s = (String) game.newsItems.elementAt(newsIndex * 3 + k);
				g.setColor(k == 0 ? GameConstants.textColors[2] : GameConstants.textColors[0]);
				//按宽度折行
				int start = 0;
				// Wraps a line when adding the next character would pass w - 40. Testing i ==
				// s.length() first stops substring(start, i + 1) from running past the end. The
				// last piece is drawn at that point.
				for (int i = 1; i <= s.length(); i++) {
					if (i == s.length() || GameMath.textWidth(s.substring(start, i + 1)) > w - 40) {
						g.drawString(s.substring(start, i), 20, y, Graphics.TOP | Graphics.LEFT);
						y += lh;
						start = i;
					}
				}
				y += 4;
			}
			g.setColor(GameConstants.textColors[0]);
			// Page indicator such as 2/5, using the same three-strings-per-item count as
			// handleInput.
			g.drawString((newsIndex + 1) + "/" + (game.newsItems.size() / 3), w / 2, 250, Graphics.TOP | Graphics.HCENTER);
			drawArrows(g);
			drawSoftKey(g, 1, "返回");
			return;
		}
		if (GameMath.logo != null) {
			g.drawImage(GameMath.logo, w / 2, 30, Graphics.TOP | Graphics.HCENTER);
		}
		// The frame extends 10 pixels past the rows on each side.
		GameMath.drawFrame(g, (w - rowW) / 2 - 10, rowY - 10, rowW + 20, items.length * rowH + 20, GameMath.panelBackground, GameMath.panelBorder);
		for (int i = 0; i < items.length; i++) {
			if (i == choice) {
				g.setColor(0x555555);
				g.fillRect((w - rowW) / 2, rowY + i * rowH, rowW, rowH);
			}
			g.setColor(i == choice ? GameConstants.textColors[2] : GameConstants.textColors[0]);
			g.drawString(items[i], w / 2, rowY + i * rowH + 4, Graphics.TOP | Graphics.HCENTER);
		}
		if (notice != null) {
			g.setColor(GameConstants.textColors[9]);
			g.drawString(notice, w / 2, rowY + items.length * rowH + 16, Graphics.TOP | Graphics.HCENTER);
		}
		drawArrows(g);
		drawSoftKey(g, 0, "确定");
		drawSoftKey(g, 1, "退出");
	}

	private static void drawArrows(Graphics g) {
		g.setColor(GameMath.panelBorder);
		for (int i = 0; i < 2; i++) {
			int[] r = GameConstants.arrowRects[i];
			// The first arrow's tip sits 3 pixels below its rect's top and the second's 3 pixels
			// above its bottom. The last argument is 1 for the first arrow and 2 for the second.
			GameMath.drawArrow(g, r[0] + r[2] / 2, i == 0 ? r[1] + 3 : r[1] + r[3] - 3, r[2] / 4, r[3] - 6, i + 1);
		}
	}

	private static void drawSoftKey(Graphics g, int side, String label) {
		int[] r = GameConstants.bottomRects[side];
		g.setColor(GameConstants.textColors[0]);
		g.drawString(label, r[0], r[1], Graphics.TOP | Graphics.LEFT);
	}
}
