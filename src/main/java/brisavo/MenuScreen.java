/*
 * Runs the title menu: a scrolling cover background, a five-entry selector moved with left/right
 * keys, and overlay pages for help, about and a multi-step exit dialog. onEnter loads the menu
 * images and the high-score table once, onKeyPressed updates menuIndex, the showing* flags and
 * dialogIndex, and paint draws whichever state those fields describe. Choosing the first entry
 * hands the canvas to the game screen together with the loaded scores. While an overlay is open,
 * inputEnabled is false, so the selector keys are ignored until the overlay closes.
 */
package brisavo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MenuScreen extends BaseScreen {
	public boolean ready = false;
	/**
	 * The switch in onKeyPressed also tests -7, -6, -5, -4 and -3 as literals, so changing these
	 * fields alone does not remap those keys.
	 */
	private int leftKeyCode = -6;
	private int rightKeyCode = -7;
	private int upKeyCode = -1;
	private int downKeyCode = -2;
	/**
	 * Opened through platformRequest when the exit dialog is confirmed with the left key at step 1
	 * or 2.
	 */
	private String url = "http://portal.example/gamecms/go/jpgd";
	String title = "";
	String subtitle = "";
	/**
	 * First int of record 1 in the "sgddp" store, read by the constructor; stays 0 when that store
	 * is empty or cannot be read.
	 */
	public int roleLevel;
	public int menuCount = 3;
	private String infoText = "终身享受游戏乐趣,需要开启正版短信验证，点确认发送3条短信，每条1元，合计3元，不含通信费！客服：010-55500001.\n\n\n\n精美的背景图片和诱人的各色佳肴让人蠢蠢欲动吧！好看好吃又好玩的开心餐厅，快来试试吧!";
	private int lastKeyCode;
	/**
	 * Small font used only for the exit dialog text; the other pages use canvas.font.
	 */
	private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private String[] buttonLabels;
	private String[] helpLines;
	private String[] aboutLines;
	/**
	 * Highest menuIndex; the selector wraps between 0 and this value, giving five entries.
	 */
	private static int maxMenuIndex = 4;
	private GameCanvas canvas;
	private BrisaVoScreen nextScene;
	private HighScoreTable scores;
	/**
	 * Selected entry: 0 starts the game, 1 opens help, 2 opens about, and 3 and 4 open the exit
	 * dialog at dialogIndex 2 and 0.
	 */
	private int menuIndex;
	/**
	 * Guards the one-time loading in onEnter and is never reset, so re-entering the menu keeps the
	 * current selection and images.
	 */
	private boolean initialized;
	private boolean scoresLoaded;
	int highlightOffset;
	boolean showingSettings;
	private boolean showingAbout;
	private boolean showingHelp;
	private boolean showingExit;
	/**
	 * False while an overlay is open or after the game has started, which blocks selector
	 * movement; being static, it is shared by all instances.
	 */
	public static boolean inputEnabled;
	private GameImage menuImage;
	private GameImage arrowImage;
	private GameImage lastImage;
	private boolean dialogInitialized;
	/**
	 * Exit dialog step: 0 shows the yes/no question, 1 the game-channel promotion, 2 the
	 * visit-and-quit prompt.
	 */
	private int dialogIndex;
	/**
	 * Scroll position of the cover background, advanced by one on each paint and wrapped at
	 * screenHeight.
	 */
	private int animOffset;

	public MenuScreen() {
		String[] labels = new String[3];
		labels[0] = "确定"; // Confirm
		labels[1] = "退出"; // Exit
		labels[2] = "返回"; // Back
		this.buttonLabels = labels;
		this.helpLines = new String[] { "5/中键是确定键", "2/上键是向上移光标",
				"8/下键是向下移光标", "4/左键是向左移光标", "6/右键是向右移光标",
				"左键确定/副菜单", "右键暂停/继续游戏" };
		String[] about = new String[7];
		about[0] = "关于"; // About
		about[1] = "示例数码娱乐";
		about[2] = "工作室";
		about[3] = "客服热线："; // Customer service hotline
		about[4] = "010-55500002";
		about[5] = "客服邮箱"; // Customer service email
		about[6] = "service@mail.example";
		this.aboutLines = about;
		this.dialogInitialized = false;
		this.dialogIndex = 0;
		this.animOffset = 0;

		// Opening with create set to true makes the store if it is absent, so a first run finds
		// zero records and leaves roleLevel at 0; any failure is only logged.
		try {
			RecordStore recordStore = RecordStore.openRecordStore("sgddp", true);
			try {
				if (recordStore.getNumRecords() > 0)
				 {
					ByteArrayInputStream byteStream = new ByteArrayInputStream(
							recordStore.getRecord(1));
					DataInputStream dataStream = new DataInputStream(
							byteStream);
					this.roleLevel = dataStream.readInt();
					dataStream.close();
					byteStream.close();
				}
			} finally {
				recordStore.closeRecordStore();
			}
		} catch (Exception ex) {
			System.out.println("Can't load Role RMS");
		}
		this.initialized = false;
	}

	/**
	 * The canvas, next scene and 500 ms timer are set on every entry, but images and scores load
	 * only on the first.
	 */
	public final void onEnter(GameCanvas gameCanvas) {
		this.canvas = gameCanvas;
		this.nextScene = gameCanvas.gameScreen;
		if (!initialized) {
			scoresLoaded = false;
			menuIndex = 0;
			showingSettings = false;
			showingAbout = false;
			showingHelp = false;
			showingExit = false;
			inputEnabled = true;
			highlightOffset = 39;
			menuImage = new GameImage("/res/caidan.png");
			arrowImage = new GameImage("/res/imgjt.png");
			scores = new HighScoreTable();
			if (!scoresLoaded) {
				try {
					// Opening with create set to false throws a RecordStoreException when the
					// store does not exist yet; the catch below then writes the default table.
					RecordStore record = RecordStore.openRecordStore("HighScores",	false);
					// An empty store is closed before save() because save() deletes the store,
					// which fails while it is still open.
					if (record.getNumRecords() == 0) {
						record.closeRecordStore();
						scores.save();
					} else {
						byte[] data;
						try {
							data = record.getRecord(1);
						} finally {
							record.closeRecordStore();
						}
						ByteArrayInputStream byteStream = new ByteArrayInputStream(
								data);
						DataInputStream dataStream = new DataInputStream(
								byteStream);
						// Reads the five writeUTF/writeInt pairs in the order HighScoreTable.save
						// writes them.
						for (int i = 0; i < 5; ++i) {
							scores.names[i] = dataStream.readUTF();
							scores.scores[i] = dataStream.readInt();
						}
					}
				} catch (IOException ioException) {
					scores.save();
				} catch (RecordStoreException recordStoreException) {
					scores.save();
				}
				scoresLoaded = true;
			}
			initialized = true;
		}
		canvas.startTimer(500);
	}

	public final void onExit() {
		canvas.stopTimer();
	}

	/**
	 * Overlay keys are handled first; an early return keeps such a key from also reaching the
	 * main-menu switch below.
	 */
	public final void onKeyPressed(int keyCode) {
		lastKeyCode = keyCode;
		// The right key closes the settings, about or help screen and swallows the key.
		if ((showingSettings) && (keyCode == rightKeyCode)) {
			showingSettings = false;
			inputEnabled = true;
			return;
		}
		if ((showingAbout) && (keyCode == rightKeyCode)) {
			showingAbout = false;
			inputEnabled = true;
			return;
		}
		if ((showingHelp) && (keyCode == rightKeyCode)) {
			showingHelp = false;
			inputEnabled = true;
			return;
		}
		// From step 0 the right key moves on to the promotion, from step 1 it quits, and from step
		// 2 it closes the dialog; steps 0 and 1 still fall into the switch, where -7 only breaks.
		if ((showingExit) && (keyCode == rightKeyCode)) {
			if (this.dialogIndex == 0)
				this.dialogIndex = 1;
			else if (this.dialogIndex == 1)
				exitApp();
			else if (this.dialogIndex == 2) {
				this.showingExit = false;
				this.dialogIndex = 0;
				inputEnabled = true;
				return;
			}
		}
		// The left key closes the dialog at step 0; at steps 1 and 2 it asks the platform to open
		// url, and the finally block makes exitApp run even if that request throws.
		if ((showingExit) && (keyCode == leftKeyCode)) {
			if (this.dialogIndex == 0) {
				this.showingExit = false;
				inputEnabled = true;
				this.dialogIndex = 0;
				return;
			}
			if (this.dialogIndex == 1)
				try {
					GameMIDlet.instance.platformRequest(url);
				} catch (Exception requestException) {
					requestException.printStackTrace();
				} finally {
					exitApp();
				}
			else if (this.dialogIndex == 2)
				try {
					GameMIDlet.instance.platformRequest(url);
				} catch (Exception requestException) {
					requestException.printStackTrace();
				} finally {
					exitApp();
				}
		}

		switch (keyCode) {
		case -7:
			break;
		case -6:
		case -5:
			// For example, menuIndex 3 opens the exit dialog straight at the visit prompt
			// (dialogIndex 2), while menuIndex 4 opens it at the yes/no question (dialogIndex 0).
			switch (menuIndex) {
			case 0:
				// play
				startGame();
				inputEnabled = false;
				return;
			case 1:
				showingHelp = true;
				inputEnabled = false;
				return;
			case 2:
				showingAbout = true;
				inputEnabled = false;
				return;
			case 3:
				showingExit = true;
				inputEnabled = false;
				this.dialogIndex = 2;
				return;
			case 4:
				showingExit = true;
				inputEnabled = false;
				this.dialogIndex = 0;
				return;
			default:
			}
			return;
		// The 6 and 4 keys match the help text's right and left keys.
		case -4:
		case Canvas.KEY_NUM6:
			if (inputEnabled) {
				// Each selector move sets highlightOffset to 39 when statusText is the "开" literal
				// and to 52 otherwise.
				if (canvas.statusText == "开")
					highlightOffset = 39;
				else
					highlightOffset = 52;
				// From 4 the next press gives 5, which wraps to 0.
				++menuIndex;
				if (menuIndex > maxMenuIndex) {
					menuIndex = 0;
					return;
				}
			}
			break;
		case -3:
		case Canvas.KEY_NUM4:
			if (inputEnabled) {
				if (canvas.statusText == "开")
					highlightOffset = 39;
				else
					highlightOffset = 52;
				// From 0 the press gives -1, which wraps to maxMenuIndex (4).
				--menuIndex;
				if (menuIndex < 0) {
					menuIndex = maxMenuIndex;
					return;
				}
			}
			break;
		default:
			return;
		}

	}

	public final void onKeyReleased(int keyCode) {
		lastKeyCode = 9999;
	}

	/**
	 * Resets the clip to a fixed 176x220 area, whatever canvas.screenWidth and screenHeight are,
	 * and fills it with one solid colour.
	 */
	private static void fillBackground(Graphics graphics) {
		graphics.setClip(0, 0, 176, 220);
		graphics.setColor(4, 34, 57);
		graphics.fillRect(0, 0, 176, 220);
	}

	/**
	 * The overlays return early after drawing, so the selector is drawn only when no overlay is
	 * shown.
	 */
	public final void paint(Graphics graphics) {
		graphics.setFont(canvas.font);

		// Each paint restarts the canvas timer at 30 ms, shorter than the 500 ms interval set in
		// onEnter.
		canvas.startTimer(30);
		animOffset++;
		// two copies of the cover image scroll downwards
		canvas.drawClippedSprite(0, -canvas.screenHeight
				+ animOffset,
				TitleScene.coverImage1.image.getWidth(),
				TitleScene.coverImage1.image.getHeight(), 0, 0,
				TitleScene.coverImage1, graphics);
		// The two copies are one screen height apart: with screenHeight 220 and animOffset 50 they
		// start at y=-170 and y=50, and the seam moves down one pixel per paint.
		canvas.drawClippedSprite(0, animOffset,
				TitleScene.coverImage1.image.getWidth(),
				TitleScene.coverImage1.image.getHeight(), 0, 0,
				TitleScene.coverImage1, graphics);
		// Wrapping needs an exact match, which works because animOffset rises by one and starts
		// below screenHeight; the copy is redrawn at the new offset 0.
		if (animOffset == canvas.screenHeight) {
			animOffset = 0;
			canvas.drawClippedSprite(0, animOffset,
					TitleScene.coverImage1.image.getWidth(),
					TitleScene.coverImage1.image.getHeight(), 0, 0,
					TitleScene.coverImage1, graphics);
		}
		// The cover image is drawn at the origin over the scrolling layer before any overlay.
		canvas.drawClippedSprite(0, 0, TitleScene.coverImage.image.getWidth(),
				TitleScene.coverImage.image.getHeight(), 0, 0,
				TitleScene.coverImage, graphics);
		if (showingAbout) {
			fillBackground(graphics);
			graphics.setColor(0, 3, 103);
			drawMenuList(aboutLines, graphics);
			return;
		}
		if (showingExit) {
			graphics.setClip(0, 0, 176, 220);
			try {
				// last.png is loaded the first time the dialog is painted and kept in lastImage
				// afterwards.
				if (lastImage == null)
					lastImage = new GameImage("/res/last.png");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			graphics.setColor(0);
			graphics.fillRect(0, 0, canvas.screenWidth,
					canvas.screenHeight);
			graphics.setColor(16777215);
			// Centres the image: with screenWidth 176 and an image 120 wide, x = 88 - 60 = 28.
			canvas.drawClippedSprite(
					canvas.screenWidth / 2 - lastImage.image.getWidth() / 2,
					canvas.screenHeight / 2 - lastImage.image.getHeight() / 2,
					lastImage.image.getWidth(),
					lastImage.image.getHeight(), 0, 0, lastImage,
					graphics);
			graphics.setClip(0, 0, 176, 220);
			graphics.setFont(font);
			// The labels sit in the corners handled by the left and right keys.
			if ((dialogIndex == 1) || (dialogIndex == 2)) {
				// Rows are placed around the vertical centre: with screenHeight 220 and font
				// height 14 the base is 103, so the three rows start at 73, 93 and 111.
				if (dialogIndex == 1) {
					graphics.drawString("更多精彩游戏",
							canvas.screenWidth >> 1,
							(canvas.screenHeight - font.getHeight()) / 2 - 30,
							Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("尽在游戏频道",
							canvas.screenWidth >> 1,
							(canvas.screenHeight - font.getHeight()) / 2 - 10,
							Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("wap.portal.example",
							canvas.screenWidth >> 1,
							(canvas.screenHeight - font.getHeight()) / 2 + 8,
							Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("确认", 5,
							canvas.screenHeight - 5,
							Graphics.BASELINE | Graphics.LEFT);
					graphics.drawString("退出", canvas.screenWidth - 5,
							canvas.screenHeight - 5,
							Graphics.BASELINE | Graphics.RIGHT);
				} else {
					graphics.drawString("你是否要访",
							canvas.screenWidth >> 1,
							(canvas.screenHeight - font.getHeight()) / 2 - 30,
							Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("问游戏频道",
							canvas.screenWidth >> 1,
							(canvas.screenHeight - font.getHeight()) / 2 - 10,
							Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("并退出游戏",
							canvas.screenWidth >> 1,
							(canvas.screenHeight - font.getHeight()) / 2 + 8,
							Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("确认", 5,
							canvas.screenHeight - 5,
							Graphics.BASELINE | Graphics.LEFT);
					graphics.drawString("返回", canvas.screenWidth,
							canvas.screenHeight - 5,
							Graphics.BASELINE | Graphics.RIGHT);
				}
			} else {
				// At step 0 the left key answers no and closes the dialog, and the right key
				// answers yes and moves on to the promotion.
				graphics.drawString("退出游戏",
						canvas.screenWidth >> 1,
						(canvas.screenHeight - font.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
				graphics.drawString("否", 5, canvas.screenHeight - 5,
						Graphics.BASELINE | Graphics.LEFT);
				graphics.drawString("是", canvas.screenWidth - 5,
						canvas.screenHeight - 5, Graphics.BASELINE | Graphics.RIGHT);
			}
			return;
		}
		if (showingHelp) {
			fillBackground(graphics);
			graphics.setColor(0, 3, 103);
			drawMenuList(helpLines, graphics);
			return;
		}
		// menuIndex values 0 to 4 map to drawMenuItem indices 0, 2, 3, 5 and 4.
		if (inputEnabled) {
			switch (menuIndex) {
			case 0:
				drawMenuItem(0, graphics);
				break;
			case 1:
				drawMenuItem(2, graphics);
				break;
			case 2:
				drawMenuItem(3, graphics);
				break;
			case 3:
				drawMenuItem(5, graphics);
				break;
			case 4:
				drawMenuItem(4, graphics);
				return;
			}
		}
	}

	/**
	 * Stops the menu timer before control moves; the game screen becomes current and gets the
	 * loaded high-score table before its onEnter runs.
	 */
	public final void startGame() {
		
		canvas.stopTimer();
		canvas.currentScreen = nextScene;
		nextScene.setHighScores(scores);
		nextScene.onEnter(canvas);
	}

	/**
	 * By the MIDP rules, notifyDestroyed ends the MIDlet without calling destroyApp.
	 */
	private void exitApp() {
		canvas.stopTimer();
		canvas.midlet.notifyDestroyed();
	}

	/**
	 * Draws a 53x13 label at y=170 with an 8-pixel arrow on each side; the cases differ only in
	 * the sixth argument of the label call (0, highlightOffset, 13, 26, 65 or 91). With
	 * screenWidth 176 the label starts at x=61, the left arrow at 51 and the right arrow at 117.
	 */
	private void drawMenuItem(int index, Graphics gfx) {
		switch (index) {
		case 0:
			canvas.drawClippedSprite((canvas.screenWidth - 53) / 2, 170, 53, 13, 0, 0,	this.menuImage, gfx);
			canvas.drawClippedSprite((canvas.screenWidth - 53) / 2 - 10, 170, 8, 13, 0, 0, this.arrowImage, gfx);
			canvas.drawClippedSprite((canvas.screenWidth - 53) / 2 + 53 + 3, 170, 8, 13, 8, 0, this.arrowImage, gfx);

			return;
		case 1:
			canvas.drawClippedSprite((canvas.screenWidth - 53) / 2, 170, 53, 13, 0, this.highlightOffset, this.menuImage,gfx);
			canvas.drawClippedSprite((canvas.screenWidth - 53) / 2 - 10, 170, 8, 13, 0, 0, this.arrowImage, gfx);
			canvas.drawClippedSprite((canvas.screenWidth - 53) / 2 + 53 + 3, 170, 8, 13, 8, 0, this.arrowImage, gfx);
			return;
		case 2:
			canvas.drawClippedSprite((canvas.screenWidth - 53) / 2, 170, 53, 13, 0, 13, this.menuImage, gfx);
			canvas.drawClippedSprite(
					(canvas.screenWidth - 53) / 2 - 10, 170, 8, 13, 0, 0,
					this.arrowImage, gfx);
			canvas.drawClippedSprite(
					(canvas.screenWidth - 53) / 2 + 53 + 3, 170, 8, 13, 8, 0,
					this.arrowImage, gfx);
			return;
		case 3:
			canvas.drawClippedSprite((canvas.screenWidth - 53) / 2, 170, 53, 13, 0, 26, this.menuImage, gfx);
			canvas.drawClippedSprite(
					(canvas.screenWidth - 53) / 2 - 10, 170, 8, 13, 0, 0,
					this.arrowImage, gfx);
			canvas.drawClippedSprite(
					(canvas.screenWidth - 53) / 2 + 53 + 3, 170, 8, 13, 8, 0,
					this.arrowImage, gfx);
			return;
		case 4:
			canvas.drawClippedSprite((canvas.screenWidth - 53) / 2, 170, 53, 13, 0, 65, this.menuImage, gfx);
			canvas.drawClippedSprite(
					(canvas.screenWidth - 53) / 2 - 10, 170, 8, 13, 0, 0,
					this.arrowImage, gfx);
			canvas.drawClippedSprite((canvas.screenWidth - 53) / 2 + 53 + 3,
					170, 8, 13, 8, 0, this.arrowImage, gfx);
			return;
		case 5:
			canvas.drawClippedSprite((canvas.screenWidth - 53) / 2, 170, 53, 13, 0, 91, this.menuImage, gfx);
			canvas.drawClippedSprite(
					(canvas.screenWidth - 53) / 2 - 10, 170, 8, 13, 0, 0,
					this.arrowImage, gfx);
			canvas.drawClippedSprite((canvas.screenWidth - 53) / 2 + 53 + 3,
					170, 8, 13, 8, 0, this.arrowImage, gfx);
			return;
		}
	}

	private void drawMenuList(String[] items, Graphics graphics) {
		for (int k = 0; k < items.length; k++) {
			drawOutlinedText(graphics, items[k],
					(canvas.screenWidth - canvas.font.stringWidth(items[k]))
							/ 2, 25 + k * 18, 0);
		}
		drawOutlinedText(graphics, buttonLabels[2], canvas.screenWidth - 33,
				canvas.screenHeight - 18, 0);
	}

	/**
	 * Four copies offset by one pixel in light blue, then a white copy at the original position,
	 * give a one-pixel outline; drawString treats anchor 0 as TOP|LEFT.
	 */
	private static void drawOutlinedText(Graphics graphics,
			String text, int x, int y, int anchor) {
		graphics.setColor(92, 88, 245);
		graphics.drawString(text, x - 1, y, 0);
		graphics.drawString(text, x + 1, y, 0);
		graphics.drawString(text, x, y - 1, 0);
		graphics.drawString(text, x, y + 1, 0);
		graphics.setColor(255, 255, 255);
		graphics.drawString(text, x, y, 0);
	}
}
