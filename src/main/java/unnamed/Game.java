package unnamed;

import Engine.Midlet;

import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import smsones.bwPaySMS;

/**
 *主游戏画布，负责主循环、渲染、输入分发和计费流程
 */
public final class Game extends FullCanvas implements Runnable {
	
    public byte state = 8;
    
    private static final int fps = GameConstants.fps;//程序主循环的fps
    private static final int framePeriod = 1000 / fps;//帧间延迟
    private static final int logoFrameTicks = GameConstants.twoSeconds;//logo动画每帧持续的tick数
    
    private static Font font = GameConstants.smallFont;//UI字体
    protected static final int screenWidth = GameConstants.screenWidth;//屏幕宽度
    protected static final int screenHeight = GameConstants.screenHeight;//屏幕高度
    private static final byte[][] shakeOffsets = new byte[][]{{0, 2}, {0, -1}, {0, 2}, {0, -1}, {0, 2}, {0, -1}};
    
    private static long frameStartTime = 0L;
    private static long frameEndTime = 0L;
    
    private boolean painting = false;//是否正在执行paint方法的标记
    
    protected boolean loadFinished = false;//游戏主体是否已经载入完成标记
    public boolean progressDone = false;//进度条展示完成标记
    
    private boolean shaking = false;
    private boolean shown = true;//游戏是否位于前台
    private int shakeRepeat = -1;
    
	//==========UI和游戏内元素===============
	
    protected Scene gameView = null;
    
    private boolean loadingScreen = false;
    
    private Thread thread = null;
    
    public SceneManager uiManager = null;//控制UI场景加载
    public EventBus eventBus = null;
    public GameData gameData = null;//游戏数据载入类
    public TileMap tileMap = null;
    public InputState keyHandler = null;
    public hudOverlay hudOverlay;
    public musicPlayer musicPlayer;
    
   
	//==========绘图相关===============
    
    private String[] textLines = null;
    
    private long lastSecondTime = 0L;
    private byte secondTicks = 0;
    private byte animTick = 0;
    private byte animIndex = 0;//logo动画当前帧
    protected byte progress = 0;//加载进度等于完成百分比
    private byte tickCounter = 0;//绘制等待计数器

    private byte shakeStep = 0;
    //==========图像和资源相关===============
    private Image[] logoImages = new Image[4];//logo动画
    private Image barFrame = null;
    private Image barFill = null;
    protected int[] fadeColor = new int[3];
    
    private static final int MAX_LINE_FIELDS = 100;
    private static String[][] resourceTable = null;//图片资源关联表
    
    
    //计时器
    private Image timerDigits = null;
    private byte previousState = 0;
    private boolean pausePending = false;
    /**
     * 新闻内容，每条由三个字符串组成
     */
    public Vector newsItems = null;
    
    //计费参数
    private boolean markPaid = false;
    private int payIndex = -1;
    //短信计费
    public bwPaySMS paySms;
    private String cpId;
    /**
     * 计费点记录：每个计费点一字节，非0为已购买（RecordStore "message"）
     */
    public static byte[] paidPoints = new byte[50];
    /**
     * 加载界面随机显示的文字
     */
    public static String[] loadingTexts = null;
    private int loadingTextIndex = 0;
    public static boolean savedTimerRunning;//进入后台前CommandHandler.timerRunning的值
    private static boolean firstHide = true;
	private static byte payFrameSkip = 0;//计费界面首帧跳过计数
	
	public Game() {
		this.thread = new Thread(this);
		this.thread.start();
	}
	
	//===================================渲染
	protected final void paint(Graphics g) {
		if (painting) {
			return;
		}
		painting = true;
	/**
	* 游戏主view的渲染
	 */
		if (this.shaking) {
			g.translate(shakeOffsets[shakeStep % shakeOffsets.length][0], shakeOffsets[shakeStep % shakeOffsets.length][1]);
			shakeStep++;
			if(shakeRepeat!=-1){
				if(shakeStep >= shakeOffsets.length * shakeRepeat){
					shaking = false;
					shakeRepeat=-1;
				}
			}
			else{
				if(shakeStep >= shakeOffsets.length)
					shakeStep=0;
			}
		}
		g.setFont(font);
		//绘制主游戏界面;
		switch (state) {//[0,1,2,3,4,5,6,7,8]
		default:
			break;
		case 0:
			g.setColor(0x0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);
			g.drawString("游戏加载中。。。", GameConstants.screenWidth / 2, GameConstants.screenHeight / 2 - GameConstants.lineHeight / 2, Graphics.HCENTER | Graphics.TOP);
			break;
		case 1:
			//官方LOGO
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (this.logoImages[this.animIndex] != null) {
				g.drawImage(this.logoImages[this.animIndex], screenWidth>>1, screenHeight>>1, Graphics.HCENTER | Graphics.VCENTER);
			}
			break;
		case 2:
			g.setColor(0x0);
			g.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
			g.setColor(0xffffff);
			g.drawString("跳过", 2, GameConstants.screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
			break;
		case 3:
			if (!this.loadingScreen) {
				break;
			}
			int x, y;
			int barY = screenHeight-40;
			int barUnit = GameConstants.screenWidth / 100;
			if (!this.progressDone) {
				this.progress += 2;
				if ((this.progress >= 96) && (!this.loadFinished)) {
					this.progress = 96;
				} else if (this.loadFinished && (this.progress >= 96)) {
					this.progress = 100;
					this.progressDone = true;
				}
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0x0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			//提示文字
			if (this.textLines != null) {
				g.setColor(0xffffff);
				for (int k = 0; k < this.textLines.length; k++) {
					g.drawString(this.textLines[k], GameConstants.screenWidth / 2, 50 + k * GameConstants.lineHeight, Graphics.HCENTER | Graphics.TOP);
				}
			}
			/**
			* 加载进度条
			 */
			g.setClip(0, 0, screenWidth, screenHeight);
			if ((this.barFrame == null) || (this.barFill == null)) {				
				//背景.
				g.setColor(0xf0f0f0);
				g.fillRect((GameConstants.screenWidth - barUnit * 100) / 2 - 1, barY - 1, barUnit * 100 + 2, GameConstants.lineHeight + 4 + 2);
				g.setColor(0x0f0f0f);
				g.fillRect((GameConstants.screenWidth - barUnit * 100) / 2, barY, this.progress * barUnit, GameConstants.lineHeight + 4);
				
				y = barY+2;
				/**
				* 增加描边效果
				 */
					g.setColor(0xffff);
					x = GameConstants.screenWidth / 2;
					g.drawString("载入中：" + this.progress + "%", x, y - 1, Graphics.HCENTER | Graphics.TOP);
					g.drawString("载入中：" + this.progress + "%", x + 1, y, Graphics.HCENTER | Graphics.TOP);
					g.drawString("载入中：" + this.progress + "%", x, y + 1, Graphics.HCENTER | Graphics.TOP);
					g.drawString("载入中：" + this.progress + "%", x - 1, y, Graphics.HCENTER | Graphics.TOP);
					g.setColor(0xffffff);
					g.drawString("载入中：" + this.progress + "%", GameConstants.screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
			} else {				
				x=(GameConstants.screenWidth-barFrame.getWidth())>>1;
				y = screenHeight-20-barFrame.getHeight();
				int barW = barFill.getWidth();
				int barH = barFill.getHeight();
				int offsetX = (barFrame.getWidth()-barW)>>1;
				int offsetY = (barFrame.getHeight()-barH)>>1;
				//绘制背景
				g.drawImage(this.barFrame, x, y, Graphics.TOP | Graphics.LEFT);
				//裁切绘制填充条
				g.setClip(x+offsetX, y+offsetY, ( barW * this.progress) / 100, barH);
				g.drawImage(this.barFill, x+offsetX, y+offsetY, Graphics.TOP | Graphics.LEFT);

				g.setClip(0, 0, screenWidth, screenHeight);
				//绘制百分比
				g.setColor(0xffffff);
				g.drawString(this.progress + "%", screenWidth-20, y-GameConstants.lineHeight, Graphics.TOP|Graphics.RIGHT);
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);
			if (loadingTexts != null){
				int tx=0,ty=GameConstants.screenHeight/2-GameConstants.lineHeight;
				int incX=GameConstants.charWidth,incY=GameConstants.lineHeight;
				for (int i = 0; i < loadingTexts[loadingTextIndex].length() ; i++) {
					g.drawChar(loadingTexts[loadingTextIndex].charAt(i), tx+2, ty+2, 0);
					tx+=incX; 
					if(tx>screenWidth-incX) {
						tx=0;
						ty+=incY;
					}
				}
			}
			break;
		case 4:
			g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
			g.setColor(0x0);
			g.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
			this.gameView.render(g);
			//绘制渐变遮罩
			if (EventBus.fadeMode != 0) {
				if (this.eventBus.fadeAlpha == 255) {
					g.setColor(this.fadeColor[0] << 16 | this.fadeColor[1] << 8 | this.fadeColor[2]);
					g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
					g.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
				} else {
					GameMath.fadeScreen(g, GameConstants.screenWidth, GameConstants.screenHeight, this.fadeColor[0] << 16 | this.fadeColor[1] << 8 | this.fadeColor[2],
							this.eventBus.fadeAlpha);
				}
			}
			//绘制过场动画
			if (!hudOverlay.isFinished()) {
				hudOverlay.paint(g);
			}
				//倒计时
			if (EventBus.timeLeft[0] != 0 && !GameConstants.debugMode && CommandHandler.timerRunning) {
				int min, sec;
				sec = EventBus.timeLeft[0];
				min = sec / 60;
				sec = sec % 60;
				x = GameConstants.screenWidth - 4;

				try {
					if (this.timerDigits == null)
						this.timerDigits = Image.createImage("/system/110.png");
					int digitWidth = this.timerDigits.getWidth() / 11;
					if (sec < 10) {
						GameMath.drawNumber(g, this.timerDigits, sec, x, 34, digitWidth, this.timerDigits.getHeight(), Graphics.RIGHT | Graphics.TOP);
						x -= digitWidth;
						GameMath.drawNumber(g, this.timerDigits, 0, x, 34, digitWidth, this.timerDigits.getHeight(), Graphics.RIGHT | Graphics.TOP);
						x -= digitWidth;
					} else {
						GameMath.drawNumber(g, this.timerDigits, sec, x, 34, digitWidth, this.timerDigits.getHeight(), Graphics.RIGHT | Graphics.TOP);
						x = x - (digitWidth << 1);
					}
					//绘制冒号
					g.setClip(x - digitWidth, 34, digitWidth, this.timerDigits.getHeight());
					g.drawImage(this.timerDigits, x, 34, Graphics.RIGHT | Graphics.TOP);
					GameMath.drawNumber(g, this.timerDigits, min, x - digitWidth, 34, digitWidth, this.timerDigits.getHeight(), Graphics.RIGHT | Graphics.TOP);
				} catch (Exception e) {
					
				}
			}
			//绘制锁屏遮罩
			ScreenLock.render(g);
			break;
		case 5:
		case 8:
			break;
		case 6:
			g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
			g.setColor(0x0);
			g.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
			//渲染白色小字
			g.setColor(0xffffff);
			g.drawString("按任意键继续", GameConstants.screenWidth / 2, GameConstants.screenHeight / 2 - GameConstants.lineHeight / 2, Graphics.HCENTER | Graphics.TOP);
			break;
		case 7:
            g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
			g.setColor(0x0);
			g.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
			this.gameView.render(g);
			this.paySms.paint(g);
			break;
		}
		painting = false;
	}
	
	//------------------------------------------------------------------------------------------输入
	protected final void keyPressed(int k){
		switch (this.state) {//[0,1,2,3,4,5,6,7,8]
		default:
			break;
		case 3:
			break;
		case 0:
		case 1:
		case 5:
			break;
		case 2:
			switch (k) {
			case -6:
				// 跳过
				if (this.musicPlayer.player.getState() == Player.STARTED) {
					uiManager.enter("UI_0");
					try {
						this.musicPlayer.stop();
					} catch (MediaException mediaException) {
					}
				}
				break;
			case -7:
				break;
			}
			break;
		case 7:
			this.paySms.keyPressed(k);
			break;
		case 4:
			if (EventBus.busy||EventBus.locked)
				return;
			InputState.onKey(k);
			break;
		case 6:
			InputState.onKey(k);
			break;
		}
	}
	
	protected final void keyReleased(int k){
		switch (this.state) {//[0,1,2,3,4,5,6,7,8]
		default:
			break;
		case 0:
		case 1:
		case 2:
		case 3:
			break;
		case 5:
			break;
		case 4:
			InputState.onKeyReleased(k);
			break;
		case 6:
			InputState.onKeyReleased(k);
			break;
		}
	}
	
	protected final void pointerPressed(int x, int y) {
		switch (state) {
		default:
			break;
		case 4:
			InputState.onPointer(x, y);
			break;
		case 7:
			this.paySms.pointerPressed(x, y, false);
			break;
		case 6:
		case 2:
		case 3:
		case 0:
		case 1:
		case 5:
			break;
		}
	}
	
	protected final void pointerReleased(int x, int y) {
		switch (state) {
		default:
			break;
		case 4:
			InputState.onPointerReleased();
			break;
		case 3:
		case 0:
		case 1:
		case 2:
		case 5:
			break;
		}
	}
	
	//------------------------------------------------------------------------------------------后台和震动
	public final void startShake(boolean on,int repeat) {
		this.shaking = on;
		this.shakeRepeat=repeat;
		shakeStep = 0;
	}

	public final void showNotify() {
		if (shown) {
			return;
		}
		shown = true;
		InputState.reset();// 重置输入
	}

	public final void hideNotify() {
		if (!shown) {
			return;
		}
		if (firstHide) {
			firstHide = false;
			savedTimerRunning = CommandHandler.timerRunning;
			CommandHandler.timerRunning = false;
		}
		shown = false;
		pausePending = true;
		// 重置输入
		InputState.reset();
	}

	//----------------------------------------------------------------------------------------- 私有方法：资源加载
	/**
	 * 加载资源关联表文件, 每行第一个字段为组ID，其后为该组的资源名，以空格分隔
	 * @param asset
	 *            表文件所在
	 */
	private void loadResourceTable(String asset) {
		StringBuffer name;
		byte[] data;
		try {
			InputStream resStream = this.getClass().getResourceAsStream(asset);
			int resIndex = 0;
			int lineIndex = 0;
			data = new byte[2048];//IMP 大小要足够
			try {
				resStream.read(data);
				resStream.close();
				name = new StringBuffer();
				//统计行数
				int lineCount = 1;
				for(int i = 0 ; i<data.length&&data[i]!='\0' ;i++){
					if(data[i]==0x0D&&data[i+1]==0x0A){
						i++;
						lineCount++;
					}
				}
				resourceTable = new String[lineCount][MAX_LINE_FIELDS];
				for (int i = 0; i < data.length&&data[i]!='\0'; i++) {
					if (data[i] == 0x0D && data[i + 1] == 0x0A) {
						if (name.length() > 0) // 行末的资源名
							resourceTable[lineIndex][resIndex] = name.toString();
						name.delete(0, name.length());
						lineIndex++; // 新的一行
						resIndex = 0;
						i++;
					} else {
						if (data[i] == 32) // 空格
						{
							resourceTable[lineIndex][resIndex] = name.toString();
							name.delete(0, name.length());
							resIndex++;
						} else {
							name.append((char)data[i]);
						}
					}
				}
			} catch (Exception e) {
			} finally {
				resStream.close();
				resStream = null;
				name = null;
			}
		} catch (Exception e) {
		}
	}
	//========================================================
	public final void setTextLines(String[] lines) {
        textLines = lines;
    }
	public final void quitGame() {
		newsItems = null;
		Midlet.quit();
    }
	/**
	 * 根据sprite中引用的文件名，获取精灵的组ID
	 * @param resName 资源文件名
	 * @return 组ID，找不到时为null
	 */
    public static String findSpriteGroup(String resName){
    	String group = null;
    	for (int i = 0; i < resourceTable.length; i++) {
    		for (int j = 1; j < resourceTable[i].length; j++) {
				if(resourceTable[i][j]==null) break;
				if(resourceTable[i][j].equals(resName)) group = resourceTable[i][0];
			}
		}
    	try {
    		if(group==null) throw new Exception("sprite创建失败，没有找到对应的图片资源。"); //$NON-NLS-1$
		} catch (Exception e) {
			
		}
    	return group;
    }
    /**
	 * 读取或保存计费点记录，记录为空时初始化
	 * @param forceWrite
	 *            是否强制写入当前计费点记录
	 */
	private static void persistPaidPoints(boolean forceWrite ) {
		try {
			RecordStore rs = RecordStore.openRecordStore("message", true);
			int i;
			int recordCount = rs.getNumRecords();
			//强制写入或存档为空
			if (forceWrite || recordCount == 0) {
				rs.closeRecordStore();
				RecordStore.deleteRecordStore("message");
				RecordStore rs1 = RecordStore.openRecordStore("message", true);
				//没有存档才需要初始化存档数据
				if(recordCount==0){
					for (i = 0; i < paidPoints.length; i++) {
						paidPoints[i] = 0;
					}
				}
				//保存存档数据
				rs1.addRecord(paidPoints, 0, paidPoints.length);//增加记录
				rs1.closeRecordStore();
			} else {
				rs.getRecord(1, paidPoints, 0);
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}
	//===========================================================================计费接口
	/**
	 * 开始支付流程
	 * @param argPays 计费参数：[1]计费点序号，[2]为1时成功后记录该计费点，[3]为1时可跳过
	 */
	public final boolean startBillingRequest(String[] argPays){
		try {
			if(musicPlayer!=null&&!musicPlayer.stopped){
				try {
					musicPlayer.stop();
				} catch (MediaException exception) {
				}
			}
			
			int payIndex=Integer.parseInt(argPays[1]);
				GameState.payMode = -1;
				
				switch (payIndex) {
					case 2:
						GameState.payMode = 0;
						break;
					case 5:
						GameState.payMode = 1;
						break;
					case 3:
						GameState.payMode = 2;
						break;
				}
				if(payIndex>6)
					GameState.payMode = 2;
			GameState.payCaptionY=-GameConstants.lineHeight;
			EventBus.payStage=3;
			//计费点先在前端记录判断
			if(paidPoints[payIndex]!=0){
				return false;
			}
			String billingCode;

			if((billingCode= Midlet.getProperty("SMS-Billing-Code" + payIndex)) == null){
				eventBus.execute(new String[][]{{"`19","\u0001缺少短信字段："+payIndex+"号。"}}, true);
				EventBus.payStage=0;
				return false;
			}
			GameMath.setPayCode(billingCode);
			this.payIndex=payIndex;//记录计费流程参数
			if(Integer.parseInt(argPays[2])==1){
				markPaid=true;
			}else
				markPaid=false;
			//支持跳过
			boolean canSkip = true;
			if(argPays.length >= 4)
				canSkip = Integer.parseInt(argPays[3]) == 1;//其中1为可跳过
			payFrameSkip = 0;
			//弹出计费界面
    			paySms.doBwPay(Integer.parseInt(GameMath.cpIdValue), payIndex, GameMath.payFlag,canSkip,false);
    		return true;
		} catch (Exception e) {		
			EventBus.payStage=0;
		}
		return false;
			
	}
	//================================运行主程序
	public final void run() {
		while (true) {
			frameStartTime = System.currentTimeMillis();
			if(tickCounter-- <= 0) {//每帧时间判断
				tickCounter = 0;
				secondTicks++;
				if(frameStartTime-lastSecondTime>1000){
	                //运行逻辑
					if(eventBus!=null&& EventBus.timeLeft !=null&& EventBus.timeLeft[0] >0 && CommandHandler.timerRunning) {
	                    if(!GameConstants.debugMode)
	                    	EventBus.timeLeft[0]--;
	                }
				
					secondTicks=0;
					lastSecondTime=frameStartTime;
				}
				GameMath.tickCount++;
				if(pausePending) {
					pausePending = false;
					if (state != 6) {
						previousState = state;
					}
					if(state != 7)
						state = 6;
				}
				switch (state) {
				default:
					break;
				case 0:
					try {
						persistPaidPoints(false);
						String cpid;
						if((cpid = Midlet.getProperty("bw_cpid")) != null) {
							GameMath.setCpId(cpid);
							cpId = GameMath.cpIdValue;
						}else
							cpId = "0000";
						
		                paySms = new bwPaySMS(cpId,paidPoints.length,screenWidth,screenHeight,Midlet.instance,this,GameConstants.keyCodes[0],GameConstants.keyCodes[1],GameConstants.smallFont,false);
		    			RecordStore rs=RecordStore.openRecordStore("record",true);
		    			if(rs.getNumRecords()<2) {
		    				rs.addRecord(null,0,0);
		    				rs.addRecord(null,0,0);
		    			}
		    			rs.closeRecordStore();
		    			GameMath.logo = Image.createImage("/system/100.png");
		    			loadResourceTable("/aaa.bin");
		    			
		    			gameData = new GameData();
						gameData.loadProperties("/bin/property.bin");
						gameData.loadItems("/bin/item.bin");
						gameData.loadSkills("/bin/magic.bin");
						gameData.loadMissions("/bin/quest.bin");
						gameData.loadAchievements("/bin/achievement.bin");
						gameData.loadTips("/bin/tips.bin");
						uiManager = new SceneManager(this);
						tileMap = new TileMap();
						keyHandler = new InputState();
						musicPlayer = new musicPlayer();
						eventBus = new EventBus(this);
						hudOverlay = new hudOverlay(keyHandler, eventBus);
						new HudLoader(uiManager, eventBus);
						timerDigits = Image.createImage("/system/110.png");
		    			
						InputStream newsStream = getClass().getResourceAsStream("/news");
						if(newsStream!=null) {
							DataInputStream dis = new DataInputStream(newsStream);
							int len = dis.readByte();
							newsItems = new Vector();
			            	for(int i=0;i<len;i++) {
			            		newsItems.addElement(dis.readUTF());
			            		newsItems.addElement(dis.readUTF());
			            		newsItems.addElement(dis.readUTF());
			            	}
			            	dis.close();
							newsStream.close();
						}
					} catch (Exception e) {}
					uiManager.enter("UI_0");
					break;
				case 1:
					//专属logo动画
					if (++animTick >= logoFrameTicks) {
						animIndex++;
						animTick = 0;
						if (animIndex >= logoImages.length || logoImages[animIndex] == null) {
							for (int i = 0; i < logoImages.length; i++) {
								logoImages[i] = null;
							}
							state = 0;
						}
					}
					break;
				case 3:
					if ((loadFinished) && (progressDone)) {
						state = 4;
						loadingScreen = false;
					} 
					if(!loadFinished) {//加载一次就好
						loadingScreen = true;
						if(loadingTexts!=null) loadingTextIndex = GameMath.randomInt(0, loadingTexts.length-1);
						uiManager.switchTo(uiManager.currentName);
						loadFinished = true;
					}
					break;
				case 4:
					ScreenLock.update();
					InputState.update();
					if (!hudOverlay.isFinished()) {
						hudOverlay.handleKeys();
					} else if ((eventBus.isReady() && ScreenLock.idle) || EventBus.busy) {
						gameView.handleInput();
						if(EventBus.busy) {
							InputState.reset();
							EventBus.busy = false;
						}
					}
					if (ScreenLock.idle) {
						eventBus.processEvents();
					}
					gameView.update();
					break;
				case 5:
					uiManager.scenes.clear();
					tileMap.clear();
					GameData.clearProperties();
					Midlet.instance.notifyDestroyed();
					return;
				case 6:
					try {
						//遮罩代替暂停
						if (!musicPlayer.stopped) {
							musicPlayer.stop();
						}
						InputState.update();
						if (InputState.anyKeyPressed()) {
							state = previousState;
							CommandHandler.timerRunning = savedTimerRunning ;
							firstHide=true;
							if (musicPlayer != null && !musicPlayer.stopped) {
								musicPlayer.play(musicPlayer.stream, "audio/midi", null, musicPlayer.loopCount);
							}
						}
					} catch (Exception e)	{}
					break;
				case 7:
					try {
						if (payFrameSkip == 0) {
							payFrameSkip++;
							break;
						}
						String[] codeStr = null;
						if( ( codeStr = paySms.update()) != null && codeStr[0] != null){
							int code = Integer.parseInt(codeStr[0]);
							GameState.payState = 3;
							switch (code) {
							default:
								break;
							case 3:
							case 2://2为支付成功，3为失败
								if(code==3)
									{EventBus.payStage=0; GameState.payState = 0;}
								else {
									EventBus.payStage=1; GameState.payState = 1;
									//需要记录时永久关闭该计费点
									if(markPaid) {
										paidPoints[payIndex]=1;
										persistPaidPoints(true);
									}
									GameState.setPayResult(0, 1);
								}
								InputState.reset();
								if (firstHide) savedTimerRunning = CommandHandler.timerRunning;//恢复时沿用当前计时状态
								previousState = 4;
								state = 6;
							}
						}
					} catch (Exception e) {}
					break;
				case 8:
					try {
							//加载logo,过度动画
							for (int i = 0; i < logoImages.length; i++) {
								InputStream logoStream = getClass().getResourceAsStream("/logo"+i+".png");
								if (logoStream != null&&logoStream.available()>4) {
									logoImages[i] = Image.createImage(logoStream);
									logoStream.close();
								} else
									logoImages[i] = null;
							}
						barFrame= Image.createImage("/system/131.png");
						barFill= Image.createImage("/system/132.png");
					} catch (IOException ie) {}
					state = 1;
				}
			}
			this.repaint();
			serviceRepaints();//执行同步绘制
			frameEndTime = System.currentTimeMillis();
			try {
				// fast mode (#102) runs the frames twice as often
				int period = GameState.fastMode ? framePeriod / 2 : framePeriod;
				if (frameEndTime - frameStartTime < period) {
					Thread.sleep(period - (frameEndTime - frameStartTime));
				} else {
					Thread.sleep(0L);
				}
			} catch (Exception e) {}
			//--------------------------------后台时停止音乐
			try {
				if (this.musicPlayer != null && !shown ) {
					if (!musicPlayer.stopped) {
						musicPlayer.stop();
					}
					
				}
			} catch (Exception e)	{
				
			}
		}
	}
}
