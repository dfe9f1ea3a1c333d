/*
 * Draws and drives one on-screen text overlay at a time for a MIDP game. The overlay can be a
 * dialogue panel with an optional portrait, paged three lines at a time; a centred timed message
 * box; a full-screen text card; a text strip that scrolls at a fixed speed; an option menu; or a
 * task notice. Each show method parses its source string into shared fields (text, colorMarks,
 * lineLengths, charsPerLine, lineCount, the clip rectangle, boxOpen) and sets mode. After that,
 * paint draws and advances animations once per frame, and handleKeys reads input once per frame
 * and returns true on the frame the overlay closes. A null text marks the overlay as closed, and
 * isFinished reports that. A separate wrapped-text path (showWrappedText, paintScrollableText,
 * scrollByKeys) stores each line as a pair of string offsets and draws a scroll bar beside the
 * text.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class hudOverlay {

	private static final int screenWidth = GameConstants.screenWidth;

	private static final int screenHeight = GameConstants.screenHeight;

	private static final int lineHeight = GameConstants.lineHeight;

	private static final int charWidth = GameConstants.charWidth;

	/**
	 * Number of text lines. Mode 0 derives it from text length and charsPerLine, modes 1 and 2
	 * count one plus the number of "\n" breaks, mode 5 fixes it at 3, and mode 3 uses it as an
	 * estimate of the rows or columns to scroll past.
	 */
	private byte lineCount = 0;

	/**
	 * Number of three-line pages in mode 0, rounded up from lineCount.
	 */
	private byte pageCount = 0;

	/**
	 * In mode 0 this is the wrap width in characters. In modes 1 and 2 it is the longest line,
	 * used to centre the box; 0 means the text length is used instead.
	 */
	private byte charsPerLine = 0;

	private StringBuffer text;

	private byte pageIndex = 0;

	private short panelTop = 0;

	private short panelLeft = 0;

	private short textX = 0;

	private short textY = 0;

	private short portraitOffsetX = 0;

	private short portraitOffsetY = 0;

	private Animation portrait = null;

	private Image panelImage = null;

	/**
	 * Up to 32 pairs of (index in the stripped text, index into GameConstants.textColors). A pair
	 * of -1 values marks an unused entry, which never matches a character index.
	 */
	private short[][] colorMarks = new short[32][2];

	/**
	 * Length of each line that ends in a "\n" break. The last line keeps -1, so paint never wraps
	 * it.
	 */
	private short[] lineLengths = new short[10];

	/**
	 * Pixel rows of each 12-pixel portrait band drawn so far. It grows from 0 to 12, one row per
	 * frame.
	 */
	private byte revealRows = 0;

	private byte revealBands = 0;

	/**
	 * clipX, clipY, clipWidth and clipHeight form the rectangle of the growing-box animation. It
	 * starts with zero size at a centre point and widens each frame until boxOpen is set.
	 */
	private int clipX = 0;

	private int clipY = 0;

	private int clipWidth = 0;

	private int clipHeight = 0;

	private boolean animated = false;

	private boolean slideIn = false;

	private boolean portraitDone = false;

	private boolean boxOpen = false;

	/**
	 * Characters of the current page drawn so far in mode 0. This gives the typewriter effect.
	 */
	private int charsShown = 1;

	/**
	 * 0 portrait dialogue, 1 timed box, 2 full-screen card, 3 scrolling strip, 4 menu, 5 task
	 * notice. paint draws nothing for other values.
	 */
	private int mode = 0;

	/**
	 * Frames left before a mode 1, 2 or 5 overlay closes by itself.
	 */
	private int timeoutFrames = 0;

	/**
	 * Frames that must pass before holding fire or select can close a mode 1 or 5 box early.
	 */
	private int skipDelayFrames = 0;

	/**
	 * Top of the text in mode 2. A value of 0 means the text is centred vertically.
	 */
	private int fixedY = 0;

	private int scrollX = 0;

	private int scrollY = 0;

	private int scrollWidth = 0;

	private int scrollHeight = 0;

	private int scrollSpeed = 0;

	/**
	 * Pixels the scrolling strip has moved. It grows by scrollSpeed each painted frame and again
	 * in handleKeys while fire is held, if fireSpeedsUp is set.
	 */
	private int scrollOffset = 0;

	private boolean vertical = true;

	private boolean fireSpeedsUp = false;

	/**
	 * Each row is [label, integer string stored into EventBus.selection, optional description
	 * shown as the prompt].
	 */
	private String[][] options = null;

	private int menuX;

	private int menuY;

	private int menuWidth;

	private int menuHeight;

	private int selectedOption;

	private int scrollBarWidth = 4;

	private int scrollTrackHeight;

	/**
	 * Pixels at each end of the scroll track reserved for the arrows. It also sets the arrow
	 * height used below.
	 */
	private int barPadding = 7;

	private int arrowHalfWidth = scrollBarWidth - 2;

	private int arrowHeight = barPadding - 2;

	private String wrapSource = null;

	private int textColor;

	private int textLeft;

	private int textTop;

	private int wrapWidth;

	private int maxLineWidth;

	private int wrapHeight;

	private int firstLineOffset = 0;

	/**
	 * Bit 1 centres the text block and each line within maxLineWidth. Bit 4 places text at
	 * textLeft and overrides the block centring. layoutText sets 6, so bit 4 applies and bit 1
	 * does not.
	 */
	private int alignFlags = 0;

	private int lineGap;

	private int firstVisibleLine;

	private int lineTotal;

	private int visibleLines = 0;

	/**
	 * Two ints per wrapped line, start and exclusive end in wrapSource. Line i is at [2i] and [2i
	 * + 1].
	 */
	private int[] lineOffsets = null;

	private int trackColor = 0xffffff;

	private int arrowColor = 0xff0000;

	/**
	 * In mode 5, a value of 1 picks one heading and hint pair; any other value picks the other
	 * pair.
	 */
	private int taskState = 0;

	private boolean hasScrollBar = false;

	public hudOverlay(InputState keys, EventBus eventBus) {
	}

	/**
	 * Resets every mode-0 field before building a new dialogue, so leftover state from a previous
	 * dialogue does not carry over. Any exception inside the body is swallowed.
	 */
	protected final void showPortraitText(String src, int portraitId, int portraitFrame,
			boolean flipped, boolean animate) {
		try {
			mode = 0;
			charsShown = 1;
			pageIndex = 0;
			text = null;
			charsPerLine = 0;
			lineCount = 0;
			revealRows = 0;
			revealBands = 0;
			clipX = 0;
			clipY = 0;
			clipWidth = 0;
			clipHeight = 0;
			portraitDone = false;
			boxOpen = false;
			animated = false;
			slideIn = true;
			try {
				if (panelImage == null) {
					// The panel image is loaded once and kept. If loading fails, panelImage stays
					// null and paint draws a filled rectangle in its place.
					panelImage = Image.createImage("/talkpanel.png");
				}
			} catch (Exception ignore) {
				panelImage = null;
			}
			if (panelImage != null) {
				panelTop = (short) (screenHeight - panelImage.getHeight());
			} else {
				// Without an image, the panel is three lines tall plus 18 pixels and sits at the
				// bottom of the screen.
				panelTop = (short) (screenHeight - 3 * lineHeight - 18);
			}
			panelLeft = 5;
			text = new StringBuffer(src);
			for (int i = 0; i < colorMarks.length; i++) {
				colorMarks[i][0] = -1;
				colorMarks[i][1] = -1;
			}
			if (portraitId == -1) {
				// Without a portrait, the text spans the screen less two 6-pixel margins. For
				// example, width 176 with charWidth 12 gives 164 / 12 = 13 characters per line.
				charsPerLine = (byte) ((screenWidth - 12) / charWidth);
				textX = 6;
				textY = (short) (panelTop + 6);
				portrait = null;
			} else {
				portrait = null;
				portrait = new Animation("/protrait/" + portraitId + ".sp2", "/protrait/" + portraitId);
				portrait.setFrame(portraitFrame);
				animated = animate;
				short fh = portrait.getFrameHeight(portraitFrame);
				if (animated) {
					// revealBands is the number of 12-pixel bands the portrait is revealed in.
					if (fh % 12 == 0) {
						revealBands = (byte) (fh / 12);
					} else {
						revealBands = (byte) (fh / 12 + 1);
					}
				}
				if (slideIn) {
					clipX = GameConstants.screenWidth / 2;
					// The clip starts as a zero-size point at the horizontal centre of the screen
					// and the vertical middle of the two-line text area. paint then grows it
					// outward.
					clipY = panelTop + (2 * lineHeight + 12) / 2;
					clipWidth = 0;
					clipHeight = 0;
				} else {
					clipX = panelLeft;
					clipY = panelTop;
					clipWidth = screenWidth - 1;
					clipHeight = 2 * lineHeight + 12;
				}
				// With a portrait, 18 pixels are reserved instead of 12, so fewer characters fit
				// on a line.
				charsPerLine = (byte) ((screenWidth - 18) / charWidth);
				textX = 6;
				textY = (short) (panelTop + 6);
				// The portrait is drawn at the negated offsets. An offset of 0 or screenWidth
				// selects which side of the panel the portrait's drawing frame lands on.
				if (flipped) {
					portraitOffsetX = 0;
					portraitOffsetY = panelTop;
				} else {
					portraitOffsetX = (short) screenWidth;
					portraitOffsetY = panelTop;
				}
			}
			// "\<digit>" marks a colour change, "%%<up to 3 digits>" is replaced by a placeholder text
			{
				int markCount = 0;
				for (int i = 0; i < text.length(); i++) {
					// A colour mark records the index of the character that follows it, deletes
					// the two marker characters, and steps i back so the shifted character is
					// examined. For example, "a\2bc" becomes "abc" with the mark (1, 2).
					if ((text.charAt(i) == '\\')
							&& (0 <= text.charAt(i + 1) - 48 && 9 >= text.charAt(i + 1) - 48)) {
						colorMarks[markCount][0] = (short) i;
						colorMarks[markCount][1] = (short) (text.charAt(i + 1) - 48);
						text.delete(i, i + 2);
						markCount++;
						i--;
					} else if ((text.charAt(i) == '%')
							&& (text.charAt(i + 1) == '%')) {
						// Reads up to three digits after "%%" as a decimal index. "%%12x" deletes
						// four characters and inserts EventBus.placeholders[12] at i. With no
						// digits, the index is 0.
						int tagLen = 0;
						int placeholderIndex = 0;
						for (int j = 0; j < 3; j++) {
							if (!(i + 2 + j < text.length())
									|| !(text.charAt(i + 2 + j) - 48 >= 0)
									|| !(text.charAt(i + 2 + j) - 48 < 10)) {
								break;
							}
							tagLen++;
							placeholderIndex = placeholderIndex * 10
									+ (text.charAt(i + 2 + j) - 48);
						}
						text.delete(i, i + 2 + tagLen);
						text.insert(i, EventBus.placeholders[placeholderIndex]);
					}
				}
			}
			// Ceiling division. For example, 40 characters at 13 per line gives 4 lines, and
			// pageCount is then ceil(4 / 3) = 2.
			lineCount = (text.length() % charsPerLine == 0) ? (byte) (text
					.length() / charsPerLine) : (byte) (text.length()
					/ charsPerLine + 1);
			pageCount = (lineCount % 3 == 0) ? (byte) (lineCount / 3)
					: (byte) (lineCount / 3 + 1);
		} catch (Exception ignore) {
		}
	}

	/**
	 * Sets up mode 1, a box centred on screen that grows open and closes after timeoutFrames or an
	 * early key hold.
	 */
	protected final void showText(String src, int durationFrames) {
		// A duration of -1 means fps * 3 frames.
		timeoutFrames = (durationFrames != -1) ? durationFrames : GameConstants.fps * 3;
		// Holding a key cannot close the box during the first third of a second.
		skipDelayFrames = GameConstants.fps / 3;
		lineCount = 1;
		mode = 1;
		text = new StringBuffer(src);
		{
			int markCount = 0;
			int breakCount = 0;
			int lineStart = 0;
			charsPerLine = 0;
			for (int i = 0; i < lineLengths.length; i++) {
				lineLengths[i] = -1;
			}
			for (int i = 0; i < colorMarks.length; i++) {
				colorMarks[i][0] = -1;
				colorMarks[i][1] = -1;
			}
			// For a break, the length of the line so far is stored before the two characters are
			// removed. lineStart moves to i, where the next line now begins. The last-character
			// branch measures the final line, which has no break after it. For example, "ab\ncde"
			// gives lineLengths [2, -1], text "abcde", lineCount 2 and charsPerLine 3.
			for (int i = 0; i < text.length(); i++) {
				if ((text.charAt(i) == '\\')
						&& (0 <= text.charAt(i + 1) - 48 && 9 >= text.charAt(i + 1) - 48)) {
					colorMarks[markCount][0] = (short) i;
					colorMarks[markCount][1] = (short) (text.charAt(i + 1) - 48);
					text.delete(i, i + 2);
					markCount++;
					i--;
				} else if ((text.charAt(i) == '\\')
						&& (text.charAt(i + 1) == 'n')) {
					if (i - lineStart > charsPerLine) {
						charsPerLine = (byte) (i - lineStart);
					}
					lineCount++;
					lineLengths[breakCount] = (short) (i - lineStart);
					text.delete(i, i + 2);
					breakCount++;
					lineStart = i;
					i--;
				} else if (i == text.length() - 1) {
					if (text.length() - lineStart > charsPerLine) {
						charsPerLine = (byte) (text.length() - lineStart);
					}
				}
			}
			// A single line has no break to measure, so the whole text sets the width.
			if (lineCount == 1) {
				charsPerLine = (byte) text.length();
			}
		}
		// The box grows from the screen centre.
		clipX = GameConstants.screenWidth / 2;
		clipY = GameConstants.screenHeight / 2;
		clipWidth = 0;
		clipHeight = 0;
		boxOpen = false;
	}

	/**
	 * Parses text the same way as showText, but has no last-line measurement. Only lines ended by
	 * a break count toward charsPerLine; with no break it stays 0 and paint centres on the whole
	 * text length.
	 */
	protected final void showFullScreenText(String src, int y, int durationFrames) {
		fixedY = (y != -1) ? y : 0;
		timeoutFrames = (durationFrames != -1) ? durationFrames : GameConstants.fps * 3;
		lineCount = 1;
		mode = 2;
		text = new StringBuffer(src);
		{
			int markCount = 0;
			int breakCount = 0;
			int lineStart = 0;
			charsPerLine = 0;
			for (int i = 0; i < lineLengths.length; i++) {
				lineLengths[i] = -1;
			}
			for (int i = 0; i < colorMarks.length; i++) {
				colorMarks[i][0] = -1;
				colorMarks[i][1] = -1;
			}
			for (int i = 0; i < text.length(); i++) {
				if ((text.charAt(i) == '\\')
						&& (0 <= text.charAt(i + 1) - 48 && 9 >= text.charAt(i + 1) - 48)) {
					colorMarks[markCount][0] = (short) i;
					colorMarks[markCount][1] = (short) (text.charAt(i + 1) - 48);
					text.delete(i, i + 2);
					markCount++;
					i--;
				} else if ((text.charAt(i) == '\\')
						&& (text.charAt(i + 1) == 'n')) {
					if (i - lineStart > charsPerLine) {
						charsPerLine = (byte) (i - lineStart);
					}
					lineLengths[breakCount] = (short) (i - lineStart);
					lineStart = i;
					text.delete(i, i + 2);
					breakCount++;
					lineCount++;
					i--;
				}
			}
		}
	}

	/**
	 * Sets up mode 4, which draws a prompt at the bottom of the screen and a centred list of
	 * option labels.
	 */
	protected final void showMenu(String src, String[][] items) {
		text = new StringBuffer(src);
		options = items;
		mode = 4;
		// The menu is at least three characters wide and is sized to its widest label plus 10
		// pixels of padding. A 5-character label at charWidth 12 gives 70.
		menuWidth = charWidth * 3;
		for (int i = 0; i < options.length; i++) {
			if (options[i][0].length() * charWidth > menuWidth) {
				menuWidth = options[i][0].length() * charWidth;
			}
		}
		menuWidth = menuWidth + 10;
		// One line per option plus 5 pixels of padding above and below. The box is then centred on
		// screen.
		menuHeight = options.length * lineHeight + 10;
		menuX = screenWidth / 2 - menuWidth / 2;
		menuY = screenHeight / 2 - menuHeight / 2;
		selectedOption = 0;
	}

	protected final void showScrollingText(int x, int y, int w, int h,
			int speed, boolean verticalScroll, boolean speedUpOnFire, String src) {
		scrollOffset = 0;
		scrollX = x;
		scrollY = y;
		scrollWidth = w;
		scrollHeight = h;
		scrollSpeed = speed;
		vertical = verticalScroll;
		fireSpeedsUp = speedUpOnFire;
		mode = 3;
		text = new StringBuffer(src);
		if (vertical) {
			// Estimates how many rows (vertical) or columns (horizontal) the text fills. For
			// example, 100 characters at charWidth 12 in a 120-pixel width give 10 rows. paint
			// uses this to decide when the text has fully left the window.
			lineCount = (byte) (src.length() * charWidth / scrollWidth);
			return;
		}
		lineCount = (byte) (src.length() * lineHeight / scrollHeight);
	}

	/**
	 * Draws the current mode and advances its per-frame animation state, so it must be called once
	 * per frame. Every mode except 3 and 4 restores the caller's colour before returning once
	 * fully drawn.
	 */
	protected final void paint(Graphics g) {
		int savedColor = g.getColor();
		switch (mode) {
		case 0: {
				g.setClip(0, 0, screenWidth, screenHeight);
				// The panel grows by a twentieth of the screen width per frame. Once either corner
				// passes the screen edge, it snaps to its full size and boxOpen is set.
				if (slideIn) {
					// the panel grows from the centre in ten steps
					int stepX = GameConstants.screenWidth / 2 / 10;
					int stepY = ((lineHeight << 1) + 12) / 2 / 10;
					clipX -= stepX;
					clipY -= stepY;
					clipWidth += stepX << 1;
					clipHeight += stepY << 1;
					if (clipX < 0 || clipY < 0) {
						clipX = panelLeft;
						clipY = panelTop;
						clipWidth = screenWidth - 1;
						clipHeight = (lineHeight << 1) + 12;
						boxOpen = true;
					}
				} else {
					boxOpen = true;
				}
				if (panelImage != null) {
					if (!boxOpen) {
						g.setClip(clipX, clipY, clipWidth, clipHeight);
					}
					// While the panel is still growing, only the clipped image is drawn, and the
					// portrait and text wait.
					g.drawImage(panelImage, 0, panelTop, Graphics.TOP | Graphics.LEFT);
					if (!boxOpen) {
						return;
					}
				} else {
					g.setColor(0);
					// The fallback panel is a black fill with an orange outline, reaching from
					// clipY down to the bottom of the screen.
					g.fillRect(clipX, clipY, clipWidth, screenHeight - clipY);
					g.setColor(0xff9600);
					g.drawRect(clipX, clipY, clipWidth, screenHeight - clipY);
					if (!boxOpen) {
						return;
					}
				}
				if (portrait != null) {
					if (animated) {
						if (!portraitDone) {
							// reveal the portrait in 12 pixel bands, one pixel row more per frame
							for (int band = 0; band < revealBands; band++) {
								g.setClip(0, portraitOffsetY + band * 12 - portrait.getFrameHeight(0),
										GameConstants.screenWidth, revealRows);
								portrait.draw(g, -portraitOffsetX, -portraitOffsetY);
							}
							if (revealRows < 12) {
								revealRows++;
								return;
							}
							portraitDone = true;
						} else {
							portrait.draw(g, -portraitOffsetX, -portraitOffsetY);
						}
					} else {
						portrait.draw(g, -portraitOffsetX, -portraitOffsetY);
					}
				}
				int col = 0;
				int row = 0;
				short x = textX;
				short y = textY;
				// A page covers charsPerLine * 3 characters. With 13 per line, page 1 covers
				// indices 39 up to 77.
				int pageStart = pageIndex * charsPerLine * 3;
				int pageEnd = pageIndex * charsPerLine * 3 + charsPerLine * 3;
				g.setColor(GameConstants.textColors[7]);
				try {
					for (int i = 0; i < text.length(); i++) {
						// Colour marks are checked for every character, including characters off
						// the current page, so a colour set on an earlier page stays in effect.
						for (int k = 0; k < colorMarks.length; k++) {
							if (i == colorMarks[k][0]) {
								g.setColor(GameConstants.textColors[colorMarks[k][1]]);
								break;
							}
						}
						// Only the first charsShown characters of the page are drawn. col and row
						// advance only for drawn characters, wrapping at charsPerLine.
						if (pageStart <= i && i < pageEnd && i - pageStart < charsShown) {
							g.drawChar(text.charAt(i), x + col * charWidth, y + row * lineHeight,
									Graphics.TOP | Graphics.LEFT);
							if (col >= charsPerLine - 1) {
								row++;
								col = 0;
							} else {
								col++;
							}
						}
					}
				} catch (Exception ignore) {
				}
				// Adds one character per frame until the page is full.
				if (charsShown < charsPerLine * 3) {
					charsShown++;
				}
				g.setColor(savedColor);
				return;
			}
		case 1: {
				int col = 0;
				int row = 0;
				int left;
				// Centres the longest line horizontally and the whole block vertically. The box is
				// 8 pixels larger than the text in each direction.
				if (charsPerLine == 0) {
					left = (GameConstants.screenWidth - text.length() * GameConstants.charWidth) / 2;
				} else {
					left = (GameConstants.screenWidth - charsPerLine * GameConstants.charWidth) / 2;
				}
				int top = (GameConstants.screenHeight - lineCount * GameConstants.lineHeight) / 2;
				int boxW = charsPerLine * GameConstants.charWidth + 8;
				int boxH = lineCount * GameConstants.lineHeight + 8;
				if (!boxOpen) {
					// The box grows by a tenth of its size per frame, reaching full size in about
					// five frames.
					int stepX = boxW / 2 / 5;
					int stepY = boxH / 2 / 5;
					clipX -= stepX;
					clipY -= stepY;
					clipWidth += stepX << 1;
					clipHeight += stepY << 1;
					if (clipX < (GameConstants.charWidth - boxW) / 2
							|| clipY < (GameConstants.screenHeight - boxH) / 2) {
						clipX = left;
						clipY = top;
						clipWidth = boxW;
						clipHeight = boxH;
						boxOpen = true;
					}
				}
				if (!boxOpen) {
					g.setClip(clipX, clipY, clipWidth, clipHeight);
					g.setColor(0);
					g.fillRect(clipX, clipY, clipWidth, clipHeight);
					return;
				}
				// The frame is drawn 4 pixels up and to the left, so the 8-pixel padding surrounds
				// the text.
				GameMath.drawFrame(g, clipX - 4, clipY - 4, clipWidth, clipHeight,
						GameMath.panelBackground, GameMath.panelBorder);
				g.setColor(GameConstants.textColors[7]);
				try {
					for (int i = 0; i < text.length(); i++) {
						for (int k = 0; k < colorMarks.length; k++) {
							if (i == colorMarks[k][0]) {
								g.setColor(GameConstants.textColors[colorMarks[k][1]]);
								break;
							}
						}
						g.drawChar(text.charAt(i), left + col * charWidth, top + row * lineHeight,
								Graphics.TOP | Graphics.LEFT);
						// Wraps after lineLengths[row] characters. With lengths [2, -1], row 0
						// ends after its second character, and the last row never wraps.
						if (col >= lineLengths[row] - 1 && lineLengths[row] != -1) {
							row++;
							col = 0;
						} else {
							col++;
						}
					}
				} catch (Exception ignore) {
				}
				g.setColor(savedColor);
				return;
			}
		case 2: {
				// Clears the whole screen to black before drawing the centred text card.
				g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
				g.setColor(0);
				g.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
				int col = 0;
				int row = 0;
				int left;
				if (charsPerLine == 0) {
					left = (GameConstants.screenWidth - text.length() * GameConstants.charWidth) / 2;
				} else {
					left = (GameConstants.screenWidth - charsPerLine * GameConstants.charWidth) / 2;
				}
				int top = (fixedY != 0) ? fixedY
						: (GameConstants.screenHeight - lineCount * GameConstants.lineHeight) / 2;
				g.setColor(GameConstants.textColors[7]);
				try {
					for (int i = 0; i < text.length(); i++) {
						for (int k = 0; k < colorMarks.length; k++) {
							if (i == colorMarks[k][0]) {
								g.setColor(GameConstants.textColors[colorMarks[k][1]]);
								break;
							}
						}
						g.drawChar(text.charAt(i), left + col * charWidth, top + row * lineHeight,
								Graphics.TOP | Graphics.LEFT);
						if (col >= lineLengths[row] - 1 && lineLengths[row] != -1) {
							row++;
							col = 0;
						} else {
							col++;
						}
					}
				} catch (Exception ignore) {
				}
				g.setColor(savedColor);
				return;
			}
		case 3: {
				// Drawing is clipped to the strip's window: its rows when vertical, its columns
				// when horizontal.
				if (vertical) {
					g.setClip(0, scrollY, GameConstants.screenWidth, scrollHeight);
				} else {
					g.setClip(scrollX, 0, scrollWidth, GameConstants.screenHeight);
				}
				int col = 0;
				int row = 0;
				g.setColor(0xffffff);
				// Vertical text starts just below the window (scrollY + scrollHeight) and moves up
				// by scrollOffset. A literal backslash followed by n starts a new row, and rows
				// also wrap before exceeding scrollWidth.
				if (vertical) {
					for (int i = 0; i < text.length(); i++) {
						if (text.charAt(i) == '\\' && text.charAt(i + 1) == 'n') {
							i++;
							row++;
							col = 0;
						} else {
							g.drawChar(text.charAt(i), scrollX + col * charWidth,
									scrollY + scrollHeight + row * lineHeight - scrollOffset,
									Graphics.TOP | Graphics.LEFT);
							if ((col + 1) * charWidth >= scrollWidth) {
								row++;
								col = 0;
							} else {
								col++;
							}
						}
					}
				} else {
					// horizontal mode writes columns from right to left
					for (int i = 0; i < text.length(); i++) {
						if (text.charAt(i) == '\\' && text.charAt(i + 1) == 'n') {
							i++;
							col--;
							row = 0;
						} else {
							// Characters are right-anchored, and the text moves right as
							// scrollOffset grows. A column ends before the next row would pass
							// scrollHeight.
							g.drawChar(text.charAt(i), scrollX + col * charWidth + scrollOffset,
									scrollY + row * lineHeight, Graphics.TOP | Graphics.RIGHT);
							if ((row + 2) * lineHeight >= scrollHeight) {
								col--;
								row = 0;
							} else {
								row++;
							}
						}
					}
				}
				// Once the offset passes the window size plus the estimated text extent, the text
				// has fully left the window. text is set to null so isFinished reports true.
				if (vertical) {
					scrollOffset += scrollSpeed;
					if (scrollOffset > scrollHeight + lineCount * lineHeight) {
						text = null;
						return;
					}
					break;
				}
				scrollOffset += scrollSpeed;
				if (scrollOffset > scrollWidth + lineCount * charWidth) {
					text = null;
					return;
				}
				break;
			}
		case 4: {
				int col = 0;
				int row = 0;
				// The prompt panel is two lines tall at the bottom of the screen, and its text
				// wraps 20 pixels short of the screen width.
				GameMath.drawFrame(g, 0, screenHeight - (lineHeight << 1) - 10, screenWidth,
						(lineHeight << 1) + 10, GameMath.panelBackground, GameMath.panelBorder);
				g.setColor(0xffffff);
				// an option's third string (an item's description) replaces the prompt while chosen
				String prompt = options[selectedOption].length > 2 ? options[selectedOption][2] : text.toString();
				for (int i = 0; i < prompt.length(); i++) {
					g.drawChar(prompt.charAt(i), 5 + col * charWidth,
							screenHeight - (lineHeight << 1) - 5 + row * lineHeight,
							Graphics.TOP | Graphics.LEFT);
					if ((col + 1) * charWidth >= screenWidth - 20) {
						row++;
						col = 0;
					} else {
						col++;
					}
				}
				// The menu frame and its labels are drawn lineHeight + 5 pixels above menuY. The
				// grey bar behind the selected row uses that same shift.
				GameMath.drawFrame(g, menuX, menuY - lineHeight - 5, menuWidth, menuHeight,
						GameMath.panelBackground, GameMath.panelBorder);
				g.setColor(0x555555);
				g.fillRect(menuX + 5, menuY - lineHeight - 5 + 5 + selectedOption * lineHeight,
						menuWidth - 10, lineHeight);
				g.setColor(0xffffff);
				for (int i = 0; i < options.length; i++) {
					g.drawString(options[i][0], screenWidth / 2,
							menuY + 5 + i * lineHeight - lineHeight - 5,
							Graphics.TOP | Graphics.HCENTER);
				}
				return;
			}
		case 5: {
				int left;
				if (charsPerLine == 0) {
					left = (GameConstants.screenWidth - text.length() * GameConstants.charWidth) / 2;
				} else {
					left = (GameConstants.screenWidth - charsPerLine * GameConstants.charWidth) / 2;
				}
				int top = (GameConstants.screenHeight - lineCount * GameConstants.lineHeight) / 2;
				// The same growing box as mode 1, with charsPerLine 10 and lineCount 3 fixed by
				// showTaskText. The heading, text and hint fill the three rows.
				int boxW = charsPerLine * GameConstants.charWidth + 8;
				int boxH = lineCount * GameConstants.lineHeight + 8;
				if (!boxOpen) {
					int stepX = boxW / 2 / 5;
					int stepY = boxH / 2 / 5;
					clipX -= stepX;
					clipY -= stepY;
					clipWidth += stepX << 1;
					clipHeight += stepY << 1;
					if (clipX < (GameConstants.charWidth - boxW) / 2
							|| clipY < (GameConstants.screenHeight - boxH) / 2) {
						clipX = left;
						clipY = top;
						clipWidth = boxW;
						clipHeight = boxH;
						boxOpen = true;
					}
				}
				if (!boxOpen) {
					g.setClip(clipX, clipY, clipWidth, clipHeight);
					g.setColor(0);
					g.fillRect(clipX, clipY, clipWidth, clipHeight);
					return;
				}
				GameMath.drawFrame(g, clipX - 4, clipY - 4, clipWidth, clipHeight,
						GameMath.panelBackground, GameMath.panelBorder);
				g.setColor(0xfbe70c);
				g.drawString(taskState == 1 ? "\u4efb\u52a1\u6fc0\u6d3b" : "\u4efb\u52a1\u5b8c\u6210",
						GameConstants.screenWidth / 2, top, Graphics.TOP | Graphics.HCENTER);
				g.setColor(0x9cfe09);
				g.drawString(text.toString(), GameConstants.screenWidth / 2, top + lineHeight,
						Graphics.TOP | Graphics.HCENTER);
				g.setColor(GameConstants.textColors[0]);
				g.drawString(taskState == 1 ? "\u5de6\u952e\u4efb\u52a1\u83dc\u5355\u67e5\u770b\u8be6\u60c5"
						: "\u5de6\u952e\u4efb\u52a1\u83dc\u5355\u9886\u53d6\u5956\u52b1",
						GameConstants.screenWidth / 2, top + (lineHeight << 1),
						Graphics.TOP | Graphics.HCENTER);
				g.setColor(savedColor);
				break;
			}
		default:
			break;
		}
	}

	/**
	 * True once a close path in handleKeys or the end of a scroll has set text to null.
	 */
	public final boolean isFinished() {
		if (text == null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true only on the frame an overlay closes, and clears keys then, so the closing key
	 * press is not seen again.
	 */
	public final boolean handleKeys() {
		switch (mode) {
		case 0: {
				// Presses are ignored while the panel is growing or the portrait is being
				// revealed.
				if (InputState.isKeyTapped(InputState.keyFire
						| InputState.keySelect)) {
					if ((portraitDone || !animated)
							&& (boxOpen || !slideIn)) {
						// While the page is still typing, a press shows the rest of it. The next
						// press moves to the following page, and a press on the last page closes
						// the dialogue.
						if (charsShown < charsPerLine * 3
								&& charsShown < text.length() - charsPerLine
										* 3 * pageIndex) {
							charsShown = charsPerLine * 3;
							break;
						}
						if (pageIndex < pageCount - 1) {
							charsShown = 1;
							pageIndex++;
							break;
						}
						text = null;
						InputState.clearKeys();
						return true;
					}
				}
			}
			break;
		case 1:
		case 5: {
				// For example, at 15 fps the box closes by itself after 45 frames, and holding
				// fire can close it from the fifth frame on.
				timeoutFrames--;
				if (timeoutFrames > 0) {
					skipDelayFrames--;
					// After skipDelayFrames frames, holding fire or select closes the box early.
					// Otherwise it closes when timeoutFrames reaches 0.
					if (skipDelayFrames > 0
							|| !InputState.isKeyDown(InputState.keyFire
									| InputState.keySelect)) {
						break;
					}
				}
				text = null;
				InputState.clearKeys();
				return true;
			}
		case 2: {
				timeoutFrames--;
				if (timeoutFrames <= 0) {
					text = null;
					InputState.clearKeys();
					return true;
				}
			}
			break;
		case 3: {
				// Holding fire adds a second scrollSpeed step on top of paint's step, doubling the
				// speed. This mode never returns true here; isFinished reports when the scroll
				// ends.
				if (!fireSpeedsUp) {
					break;
				}
				if (InputState.isKeyDown(InputState.keyFire
						| InputState.keySelect)) {
					scrollOffset += scrollSpeed;
				}
			}
			break;
		case 4: {
				// Up and down move the selection and wrap around at both ends of the list.
				if (InputState.isKeyTapped(InputState.keyUp
						| InputState.keyLeft)) {
					selectedOption--;
					if (selectedOption < 0) {
						selectedOption = options.length - 1;
					}
				}
				if (InputState.isKeyTapped(InputState.keyDown
						| InputState.keyRight)) {
					selectedOption++;
					if (selectedOption > options.length - 1) {
						selectedOption = 0;
					}
				}
				if (InputState.isKeyTapped(InputState.keyFire
						| InputState.keySelect)) {
					text = null;
					InputState.clearKeys();
					// The chosen option's second string must parse as an integer.
					EventBus.selection = Integer
							.parseInt(options[selectedOption][1]);
					return true;
				}
			}
			break;
		}
		return false;
	}

	/**
	 * Keeps firstVisibleLine between 0 and lineTotal - visibleLines.
	 */
	private void moveScroll(boolean up) {
		if (up) {
			if (firstVisibleLine > 0) {
				firstVisibleLine--;
			}
		} else {
			if (firstVisibleLine + visibleLines < lineTotal) {
				firstVisibleLine++;
			}
		}
	}

	/**
	 * Moves one line per frame while a key is held. Up or left is checked first and wins when both
	 * directions are held.
	 */
	public final void scrollByKeys() {
		if (InputState.isKeyDown(InputState.keyUp | InputState.keyLeft)) {
			moveScroll(true);
			return;
		}
		if (InputState.isKeyDown(InputState.keyDown | InputState.keyRight)) {
			moveScroll(false);
			return;
		}
	}

	/**
	 * Needs showWrappedText to have run first, since it reads lineOffsets and the layout fields.
	 * Each line is drawn as a substring of wrapSource, lineHeight + lineGap pixels below the last.
	 */
	public final void paintScrollableText(Graphics g) {
		g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
		g.setColor(textColor);
		int y = textTop + firstLineOffset;
		int x = 5;
		if ((alignFlags & 1) != 0) {
			x = textLeft + (wrapWidth - maxLineWidth) / 2;
		}
		if ((alignFlags & 4) != 0) {
			x = textLeft;
		}
		for (int i = firstVisibleLine; i < firstVisibleLine + visibleLines
				&& i < lineTotal; i++) {
			String ln = wrapSource.substring(lineOffsets[i << 1], lineOffsets[(i << 1) + 1]);
			int lw = GameMath.textWidth(ln);
			int lineX = x
					+ (((alignFlags & 1) != 0) ? (maxLineWidth - lw) / 2 : 0);
			g.drawString(ln, lineX, y, Graphics.TOP | Graphics.LEFT);
			y += lineHeight + lineGap;
		}
		if (hasScrollBar && lineTotal > 0) {
			int barRight = textLeft + wrapWidth + scrollBarWidth - 1;
			int posPct = firstVisibleLine * 100 / lineTotal + 1;
			int sizePct = visibleLines * 100 / lineTotal;
			drawScrollBar(g, posPct, sizePct, barRight, textTop, wrapHeight);
		}
	}

	/**
	 * Draws the track, two arrows, a black thumb and two divider lines in a bar whose right edge
	 * is at right.
	 */
	private void drawScrollBar(Graphics g, int posPct, int sizePct, int right, int y, int h) {
		int left = right - scrollBarWidth;
		scrollTrackHeight = h;
		g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
		int savedColor = g.getColor();
		g.setColor(trackColor);
		g.fillRect(left, y, scrollBarWidth, h);
		g.setColor(arrowColor);
		int arrowX = left + scrollBarWidth / 2;
		GameMath.drawArrow(g, arrowX, y + 2, arrowHalfWidth, arrowHeight, 1);
		GameMath.drawArrow(g, arrowX, y + h - 2, arrowHalfWidth, arrowHeight, 2);
		// The thumb moves within the track between the arrow areas. With h 60, the track is 46, so
		// 31% places the thumb 14 pixels down, and 40% makes it 18 pixels tall. A zero height
		// becomes 2, and the height never exceeds the track.
		int track = scrollTrackHeight - (barPadding << 1);
		int thumbY = y + barPadding + Math.max(1, posPct * track / 100);
		int thumbH;
		if ((thumbH = sizePct * track / 100) == 0) {
			thumbH = 2;
		} else if (thumbH > track) {
			thumbH = track;
		}
		g.setColor(0);
		g.fillRect(left + 1, thumbY, scrollBarWidth - 1, thumbH);
		g.setColor(trackColor);
		g.drawRect(left, y, scrollBarWidth, h);
		int upperLine = y + barPadding + 1;
		g.drawLine(left, upperLine, left + scrollBarWidth, upperLine);
		int lowerLine = y + scrollTrackHeight - barPadding - 1;
		g.drawLine(left, lowerLine, left + scrollBarWidth, lowerLine);
		g.setColor(savedColor);
	}

	/**
	 * Lays out the text once at full width. If not every line fits, it lays out again narrower by
	 * the bar width and turns on the scroll bar.
	 */
	public final void showWrappedText(String src, int width, int height) {
		hasScrollBar = false;
		layoutText(src, 2, 2, width, height, 1, 0xffffff, 6);
		if (visibleLines < lineTotal) {
			hasScrollBar = true;
			layoutText(src, 2, 2, width - scrollBarWidth, height, 1, 0xffffff, 6);
		}
	}

	/**
	 * Wraps src greedily by pixel width using GameMath.charWidth and records each line as a
	 * start/end offset pair. The fields are set from fixed values: left and top 2, gap 1, white
	 * text, align 6.
	 */
	private void layoutText(String src, int x, int y, int width, int height,
			int gap, int color, int align) {
		wrapSource = src;
		textColor = 0xffffff;
		textLeft = 2;
		textTop = 2;
		wrapWidth = width;
		maxLineWidth = 0;
		wrapHeight = height;
		alignFlags = 6;
		lineTotal = 0;
		firstVisibleLine = 0;
		lineGap = 1;
		// Each line takes lineHeight plus the 1-pixel gap.
		visibleLines = height / (lineHeight + 1);
		// line start/end offsets are collected as int pairs
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		int pos = 0;
		int lineW = 0;
		int lineStart = 0;
		try {
			while (pos < src.length()) {
				int advance = GameMath.charWidth(src.charAt(pos));
				boolean explicitBreak = false;
				char c = src.charAt(pos);
				// A CR, an LF, or a literal backslash followed by n ends the line. The break
				// character is excluded from the line.
				if (c == '\n' || c == '\r') {
					explicitBreak = true;
				}
				boolean backslashN = false;
				if (pos + 1 < src.length() && c == '\\'
						&& src.charAt(pos + 1) == 'n') {
					backslashN = true;
					explicitBreak = true;
				}
				lineW += advance;
				if (lineW <= wrapWidth && !explicitBreak) {
					pos++;
					continue;
				}
				// For example, at width 30 with 12-pixel characters, "abcd" overflows on c (36 >
				// 30). The line is [0, 2) with width 24, and the next line starts at 2.
				dos.writeInt(lineStart);
				if (explicitBreak) {
					dos.writeInt(pos);
					pos++;
					if (pos < src.length()) {
						char next = src.charAt(pos);
						// A CR followed by LF, or LF followed by CR, is consumed as a single
						// break.
						if (c != next && (next == '\r' || next == '\n')) {
							pos++;
						}
					}
					if (backslashN) {
						// The n after the backslash is skipped as well.
						pos++;
					}
				} else {
					// On overflow, pos (the character that did not fit) is written as the end of
					// this line. The next line starts at that same offset, so no character is
					// dropped between lines. A character wider than the width takes a line alone.
					lineW -= advance;
					if (pos == lineStart) {
						pos++;
					}
					dos.writeInt(pos);
				}
				if (lineW > maxLineWidth) {
					maxLineWidth = lineW;
				}
				lineW = 0;
				lineStart = pos;
			}
			// Records the last line when text remains after the final break or wrap.
			if (lineW > 0) {
				dos.writeInt(lineStart);
				dos.writeInt(src.length());
			}
		} catch (Exception ignore) {
		}
		byte[] data = baos.toByteArray();
		// Four bytes per int, so lineTotal is half the number of ints written.
		lineOffsets = new int[data.length / 4];
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
				data));
		try {
			for (int i = 0; i < data.length / 4; i++) {
				lineOffsets[i] = dis.readInt();
			}
			lineTotal = lineOffsets.length / 2;
		} catch (Exception ignore) {
			lineOffsets = null;
		}
		int shown;
		if ((shown = visibleLines) > lineTotal) {
			shown = lineTotal;
		}
		// This centres the shown lines vertically. With height 60 and lineHeight 12, visibleLines
		// is 4 and the offset is (60 - 52 + 1) / 2 = 4.
		firstLineOffset = (height - shown * (lineHeight + 1) + 1) / 2;
		// Without any measured line width, centring falls back to the full wrap width. It also
		// falls back when the widest line exceeds the wrap width.
		if (maxLineWidth == 0 || maxLineWidth > wrapWidth) {
			maxLineWidth = wrapWidth;
		}
	}

	/**
	 * Shows a mode-5 notice for three seconds. It can be dismissed early once half that time has
	 * passed, for example after 22 of 45 frames at 15 fps.
	 */
	protected final void showTaskText(String src, int state) {
		taskState = state;
		timeoutFrames = GameConstants.fps * 3;
		skipDelayFrames = timeoutFrames / 2;
		lineCount = 3;
		mode = 5;
		text = new StringBuffer(src);
		charsPerLine = 10;
		clipX = GameConstants.screenWidth / 2;
		clipY = GameConstants.screenHeight / 2;
		clipWidth = 0;
		clipHeight = 0;
		boxOpen = false;
	}
}
