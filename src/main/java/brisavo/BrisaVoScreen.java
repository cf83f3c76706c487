/*
 * Runs the in-game screen of a gem-swapping puzzle on an 8 by 8 grid. Key presses and releases
 * become cursor moves, cell selections and swap requests on a GemBoard, and the screen draws the
 * board, score, bar, floating score digits and every overlay. On each paint, the background is
 * drawn first, then drawHud draws the bar and effects, calls drawBoardState for the current
 * board.state and advances the board with board.update. The pause, menu, help and exit or return
 * overlays come last and cover the rest. loadImages must run before the first paint, because every
 * draw path reads the images it loads.
 */
package brisavo;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BrisaVoScreen extends BaseScreen
{
	/**
	 * menuIndex is the in-game menu row now chosen and menuCount is its highest value; the up and
	 * down keys wrap menuIndex within 0..menuCount.
	 */
	private int menuIndex, menuCount;
	/**
	 * drawMenu always draws these entries at y 60, 78 and 96, in this order.
	 */
	private String[] menuItems = { "游戏帮助", "退回菜单", "退出游戏" };
	/**
	 * menuOpen and paused are static, so they can be read without an instance; while set, they
	 * block or redirect the key handling below.
	 */
	public static boolean menuOpen;
	public static boolean paused;
	private GemBoard board;
	/**
	 * gameOverImage and backgroundImage are static and are filled by loadImages.
	 */
	public static GameImage gameOverImage;
	private GameImage levelUpImage;
	public static GameImage backgroundImage;
	private GameImage[] animFrames;
	private GameImage mouseSelectedImage, mouseMoveImage;
	private GameImage digitsImage, timeScrollImage;
	private boolean flagCheck;
	private int levelTimer;
	/**
	 * gameState 0 and 1 take gameplay key presses, but only 1 handles key releases; 2 waits for a
	 * soft key to resume or leave, and 3 is set once the board reaches state 7.
	 */
	private int gameState;
	/**
	 * dragging is true while one cell is selected and waits for a second; the selection frame in
	 * drawBoardState is drawn only then.
	 */
	private boolean dragging;
	private GameCanvas canvas;
	private TextScreen hud;
	private SpriteState cursor;
	/**
	 * Both cells are in grid units, not pixels: selectedCell is the first pick and targetCell is
	 * the adjacent cell it swaps with.
	 */
	private Cell selectedCell, targetCell;
	private MenuScreen menuScreen, settings;
	HighScoreTable highScores;
	private Cell tempPoint;
	/**
	 * scrollOffset eases toward targetScroll in drawHud; offsetX and offsetY are the pixel margin
	 * added to every board and effect sprite.
	 */
	private int scrollOffset, targetScroll, offsetY, offsetX;
	int scoreX, scoreY;
	private int cellSize;
	private static int hudY;
	/**
	 * effectRiseCells is the distance, in cells, that an effect may rise above the board and still
	 * be drawn.
	 */
	private int gridSize, effectRiseCells;
	private int blinkCounter;
	/**
	 * phase 0 makes the next onEnter start a new game; phase 2, set by onExit, makes it only
	 * restart the timer.
	 */
	private int phase;
	public static BrisaVoScreen instance;

	private String portalUrl = "http://games.portal.example/gamecms/go/jpgd";
	private GameImage lastImage;

	private boolean confirmMenu = false;// true 为返回主菜单确认, false 为退出游戏对话框
	private static Font dialogFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private int dialogStep = 0;// 退出对话框的步骤
	private boolean exitDialogShown = false;
	private boolean helpShown = false;

	private String[] helpLines = { "5/中键是确定键", "2/上键是向上移光标", "8/下键是向下移光标", "4/左键是向左移光标", "6/右键是向右移光标",
			"左键确定/副菜单", "右键暂停/继续游戏" };
	private String[] buttonLabels = { "确定", "退出", "返回" };

	private static int max(final int a, final int b)
	{
		return a > b ? a : b;
	}

	private static int min(final int a, final int b)
	{
		return a < b ? a : b;
	}

	private static int abs(final int a)
	{
		return a > 0 ? a : -a;
	}

	public BrisaVoScreen()
	{
		// The static instance lets other code reach the live screen as BrisaVoScreen.instance.
		instance = this;
		menuIndex = 0; // 0,1,2
		menuCount = 2; // 最大菜单序号

		board = new GemBoard();
		animFrames = new GameImage[7];
		selectedCell = new Cell(0, 0);
		targetCell = new Cell(0, 0);
		tempPoint = new Cell(0, 0);
		settings = new MenuScreen();
		offsetY = 3;
		offsetX = 3;
		// scoreX is the centre x of the total score digits; scoreY, 187, is their top before
		// paint's extra 10-pixel shift.
		scoreX = 155;
		scoreY = 181 + 6;
		// With 21-pixel cells and an 8-cell grid, the board spans 168 by 168 pixels, which is the
		// limit used for clipping in drawSprite and drawHud.
		cellSize = 21;
		hudY = 182;
		gridSize = 8;
		effectRiseCells = 5;
		phase = 0;
	}

	public final void onEnter(final GameCanvas newCanvas)
	{
		// helpScreen, cursor and menuScreen belong to the canvas, so they are read again on every
		// entry.
		canvas = newCanvas;
		hud = canvas.helpScreen;
		cursor = canvas.cursor;
		menuScreen = canvas.menuScreen;
		// A full reset happens only when phase is 0; the cursor is first given bounds from (0,0)
		// to (8,8), copied corner by corner.
		if (phase == 0)
		{
			final Bounds bounds = new Bounds(0, 0, gridSize, gridSize);
			cursor.step = 1;
			cursor.velocity.column = 0;
			cursor.velocity.row = 0;
			cursor.bounds.bottomRight.column = bounds.bottomRight.column;
			cursor.bounds.bottomRight.row = bounds.bottomRight.row;
			cursor.bounds.topLeft.column = bounds.topLeft.column;
			cursor.bounds.topLeft.row = bounds.topLeft.row;
			cursor.bounds.topRight.column = bounds.topRight.column;
			cursor.bounds.topRight.row = bounds.topRight.row;
			cursor.bounds.bottomLeft.column = bounds.bottomLeft.column;
			cursor.bounds.bottomLeft.row = bounds.bottomLeft.row;
			// This start position is overwritten by setPosition further down, which puts the
			// cursor at the grid centre.
			cursor.position.column = cursor.bounds.topLeft.column + cursor.bounds.getWidth();
			cursor.position.row = cursor.bounds.bottomRight.row + cursor.bounds.getHeight();
			cursor.pressed = false;
			// 重置棋盘
			board.gameOver = false;
			board.newLevel = true;
			board.timed = false;
			board.totalScore = 0;
			board.level = 1;
			board.timeLeft = 0;
			board.bonusSteps = 0;
			board.levelUp = false;
			// Each of the maxEffects effect slots and all 64 gem position and offset cells get new
			// objects, so nothing carries over from an earlier game.
			for (int i = 0; i < board.maxEffects; i++)
			{
				board.effects[i] = new PlayerData();
			}
			for (int i = 0; i < 64; i++)
			{
				board.gemPositions[i] = new Cell(0, 0);
				board.gemOffsets[i] = new Cell(0, 0);
			}
			board.startLevel();
			gameState = 1;
			levelTimer = 0;
			flagCheck = false;
			dragging = false;
			menuOpen = false;
			paused = false;
			scrollOffset = 0;
			targetScroll = 0;
			final Cell cursorPosition = new Cell(gridSize / 2, gridSize / 2);
			cursor.setPosition(cursorPosition);
			canvas.startTimer(10);
		}
		// After onExit only the timer restarts, so the board and cursor stay as they were left.
		if (phase == 2)
		{
			canvas.startTimer(10);
		}
	}

	public final void onExit()
	{
		// Setting phase to 2 makes the next onEnter resume the game instead of resetting it.
		phase = 2;
		canvas.stopTimer();
	}

	public final void onKeyPressed(final int key)
	{
		// While help is shown, only -7 is used up, to close it; any other key falls through to the
		// handling below.
		if (helpShown)
		{
			switch (key)
			{
			case -7:
				helpShown = false;
				return;
			}
		}
		// Dialog state machine for exit (confirmMenu false). At step 0, -7 advances to step 1 and
		// -6 closes the dialog. At step 1, -7 exits and -6 opens portalUrl first. The finally block
		// makes the game exit even if platformRequest throws.
		if (exitDialogShown)
		{
			if (!confirmMenu)
			{
				switch (key)
				{
				case -7:
					if (dialogStep == 0)
					{
						dialogStep = 1;
					}
					else if (dialogStep == 1)
					{
						exitGame();
					}
					else if (dialogStep == 2)
					{
						exitDialogShown = false;
						dialogStep = 0;
						return;
					}
					break;

				case -6:
					if (dialogStep == 0)
					{
						exitDialogShown = false;
						dialogStep = 0;
						return;
					}
					else if (dialogStep == 1)
					{
						try
						{
							GameMIDlet.instance.platformRequest(portalUrl);
						}
						catch (final Exception e)
						{
							e.printStackTrace();
						}
						finally
						{
							exitGame();
						}
					}
					else if (dialogStep == 2)
					{
						try
						{
							GameMIDlet.instance.platformRequest(portalUrl);
						}
						catch (final Exception e)
						{
							e.printStackTrace();
						}
						finally
						{
							exitGame();
						}
					}
				}
			}
			else
			{
				switch (key)
				{
				// In the return-to-menu confirmation, -6 (drawn as 是 on the left) goes back to the
				// main menu and -7 (否 on the right) closes the dialog.
				case -6:
					confirmMenu = true;
					returnToMenu();
					confirmMenu = false;
					exitDialogShown = false;
					return;

				case -7:
					exitDialogShown = false;
					dialogStep = 0;
					confirmMenu = false;
					return;
				}
			}
		}
		// Any key pressed while the game is over returns to the main menu; the gameState switch
		// below still runs after that.
		if (board.gameOver) // gameOver==true
		{
			returnToMenu();
		}
		switch (gameState)
		{
		default:
			return;
		case 0:
		case 1:
			// Gameplay keys are ignored whenever board.state is not 0, for example during a swap,
			// which is state 2.
			if (board.state != 0)
			{
				return;
			}
			switch (key)
			{
			case -7:
				// 右软键: 暂停/继续游戏, 菜单打开时关闭菜单
				if (!menuOpen)
				{
					paused = !paused;
				}
				if (menuOpen)
				{
					menuOpen = !menuOpen;
				}
				return;
			// -6 opens the menu with its first row chosen; when the menu is already open, it acts
			// on menuIndex just as the confirm key does.
			case -6:
				if (paused)
				{
					return;
				}
				if (menuOpen)
				{
					switch (menuIndex)
					{
					case 0: // 退回菜单
						exitDialogShown = true;
						confirmMenu = true;
						break;
					case 1: // 退出游戏
						exitDialogShown = true;
						dialogStep = 0;
						confirmMenu = false;
						break;
					case 2: // 游戏帮助
						helpShown = true;
						break;
					}
					return; // 提前返回, 不再继续
				}
				if (!menuOpen)
				{
					menuOpen = !menuOpen;
					menuIndex = 0;
					return;
				}
			case Canvas.KEY_NUM5:
			case -5:// 确认
				if (paused)
				{
					return;
				}
				// pressed is true on press and false on release, and the cursor sprite uses it to
				// pick the lower or upper image half.
				cursor.pressed = true;
				// While the menu is open, the confirm key acts on the chosen row; cell selection
				// happens on key release, in onKeyReleased.
				if (menuOpen)
				{
					switch (menuIndex)
					{
					case 0: // 退回菜单
						exitDialogShown = true;
						confirmMenu = true;
						return;
					case 1: // 退出游戏
						exitDialogShown = true;
						confirmMenu = false;
						dialogStep = 0;
						return;
					case 2: // 游戏帮助
						helpShown = true;
						break;
					}
					return;
				}
				return;
			case Canvas.KEY_NUM6:
			case -4: // 向右移动光标
				if (paused)
				{
					return;
				}
				// Moves by cursor.step cells, set to 1 in onEnter. No range check is done here;
				// the wrap happens in drawBoardState.
				cursor.position.column += cursor.step;
				return;
			case Canvas.KEY_NUM4:
			case -3: // 向左移动光标
				if (paused)
				{
					return;
				}
				cursor.position.column -= cursor.step;
				return;
			case Canvas.KEY_NUM8:
			case -2:// 下
				// While the menu is open, down and up move the menu row and wrap: down from 2 goes
				// to 0, and up from 0 goes to menuCount.
				if (exitDialogShown | helpShown | paused) // 对话框、帮助或暂停时忽略
				{
					return;
				}
				if (menuOpen)
				{
					menuIndex++;
					if (menuIndex > menuCount)
					{
						menuIndex = 0;
					}
					return;
				}
				cursor.position.row += cursor.step;
				return;
			case Canvas.KEY_NUM2:
			case -1:
				if (exitDialogShown | helpShown | paused)
				{
					return;
				}
				if (menuOpen)
				{
					menuIndex--;
					if (menuIndex < 0)
					{
						menuIndex = menuCount;
					}
					return;
				}
				cursor.position.row -= cursor.step;
				return;
			}
		}
	}

	private void exitGame()
	{
		// The timer is stopped before notifyDestroyed so that no further ticks run while the
		// MIDlet ends.
		canvas.stopTimer();
		canvas.midlet.notifyDestroyed();
	}

	private void returnToMenu()
	{
		// Setting phase to 0 makes the next onEnter start a fresh game; the menu screen becomes
		// current with input enabled, and the timer restarts at 350 instead of 10.
		canvas.stopTimer();
		phase = 0;
		if (canvas.statusText == "开")
		{
			settings.highlightOffset = 39;
		}
		else
		{
			settings.highlightOffset = 52;
		}
		menuScreen = canvas.menuScreen;
		MenuScreen.inputEnabled = true;
		canvas.currentScreen = menuScreen;
		canvas.startTimer(350);
	}

	public final void onKeyReleased(final int key)
	{
		switch (gameState)
		{
		case 0:
			return;
		case 1:
			// While the board is busy, only state 7 reacts to a key release, by moving gameState
			// to 3.
			if (board.state != 0)
			{
				if (board.state == 7)
				{
					gameState = 3;
				}
				return;
			}
			switch (key)
			{
			case -6:
			case -5:
			case Canvas.KEY_NUM5:

				// 确定键设置光标框
				if (paused)
				{
					return;
				}
				cursor.pressed = false;
				// The release of a key that opened the game menu or picked in it selects no cell.
				if (menuOpen)
				{
					return;
				}
				// Selection takes two releases. The first picks selectedCell and sets dragging.
				// The second cancels on the same cell, starts a swap on an adjacent cell, or moves
				// the selection to any other cell.
				if (dragging)
				{
					if (cursor.position.column == selectedCell.column && cursor.position.row == selectedCell.row)
					{
						// 再次选中同一格则取消选择
						dragging = false;
						return;
					}
					// Adjacent means a Manhattan distance of 1: from (2,3), the cells (3,3) and
					// (2,2) qualify, but (3,4) does not.
					if (abs(cursor.position.column - selectedCell.column)
							+ abs(cursor.position.row - selectedCell.row) == 1)
					{
						targetCell.column = cursor.position.column;
						targetCell.row = cursor.position.row;
						// State 2 starts the swap on the board; onKeyPressed ignores gameplay keys
						// until the state returns to 0, and drawBoardState draws both cells at
						// their moving positions.
						board.state = 2;
						board.cursor.column = selectedCell.column;
						board.cursor.row = selectedCell.row;
						board.selection.column = targetCell.column;
						board.selection.row = targetCell.row;
						// Directions are 0 up, 1 down, 2 left and 3 right. For example, selected
						// (2,3) with target (3,3) gives columnDiff 1 and direction 3; because the
						// cells are adjacent, only one of the two diffs is non-zero.
						board.moveDirection = 0;
						board.moveCounter = 0;
						int columnDiff = targetCell.column - selectedCell.column;
						if (columnDiff > 0)
						{
							board.moveDirection = 3;
						}
						else if (columnDiff < 0)
						{
							board.moveDirection = 2;
						}
						int rowDiff = targetCell.row - selectedCell.row;
						if (rowDiff > 0)
						{
							board.moveDirection = 1;
						}
						else if (rowDiff < 0)
						{
							board.moveDirection = 0;
						}
						board.cursor.column = selectedCell.column;
						board.cursor.row = selectedCell.row;
						board.selection.column = targetCell.column;
						board.selection.row = targetCell.row;
						return;
					}
					selectedCell.column = cursor.position.column;
					selectedCell.row = cursor.position.row;
					return;
				}
				selectedCell.column = cursor.position.column;
				selectedCell.row = cursor.position.row;
				dragging = true;

				return;
			case Canvas.KEY_NUM4:
			case -3:
				// fallthrough
			case Canvas.KEY_NUM6:
			case -4:
				// Releasing a horizontal or a vertical key clears only the matching velocity
				// component.
				cursor.velocity.column = 0;
				return;
			case Canvas.KEY_NUM8:
			case -2:
				// fallthrough
			case Canvas.KEY_NUM2:
			case -1:
				cursor.velocity.row = 0;
				return;
			}
			return;
		case 2:
			// In gameState 2, -7 resumes play, while -5 or -6 switch to the menu screen without
			// touching phase or the board.
			switch (key)
			{
			default:
				return;
			case -7:
				gameState = 1;
				break;
			case -5:
			case -6:
				canvas.stopTimer();
				menuScreen = canvas.menuScreen;
				canvas.currentScreen = menuScreen;
				canvas.startTimer(350);
				return;
			}
		}
	}

	private void drawHud(final Graphics graphics)
	{
		// The 10-pixel shift applies only to the bar and the effect digits; it is undone before
		// the board is drawn.
		graphics.translate(0, 10);
		if (board.timed)
		{
			// The bar is 0..65 pixels long. In timed levels, timeLeft 30 of startingTime 60 gives
			// 65*30/60 = 32; untimed levels scale level progress instead and are capped at 65.
			targetScroll = 65 * board.timeLeft / board.startingTime;
		}
		else
		{
			targetScroll = min(65 * board.levelScore / board.levelGoal, 65);
		}
		// scrollOffset moves at most 2 pixels per frame toward the target: a gap of 5 adds 2, and
		// a gap of -1 subtracts 1.
		int diff = targetScroll - scrollOffset;
		if (diff != 0)
		{
			scrollOffset += min(2, abs(diff)) * (diff / abs(diff));// (?>0):1,(?<0):-1
		}
		// While the level-up banner shows, the bar is drawn 3 pixels further left and only on even
		// blinkCounter values, so it flashes.
		if (board.levelUp)
		{
			if (blinkCounter % 2 == 0)
			{
				canvas.drawClippedSprite(scrollOffset - 73, hudY + 2, timeScrollImage.image.getWidth(),
						timeScrollImage.image.getHeight(), scrollOffset - timeScrollImage.image.getWidth(), 0,
						timeScrollImage, graphics);
			}
		}
		else
		{
			canvas.drawClippedSprite(scrollOffset - 70, hudY + 2, timeScrollImage.image.getWidth(),
					timeScrollImage.image.getHeight(), scrollOffset - timeScrollImage.image.getWidth(), 0,
					timeScrollImage, graphics);
		}
		for (int i = 0; i < board.effectCount; i++)
		{
			PlayerData effect = new PlayerData();
			effect.location.column = board.getEffect(i).location.column;
			effect.location.row = board.getEffect(i).location.row;
			effect.score = board.getEffect(i).score;
			// With cellSize 21 and effectRiseCells 5, only effects whose row is above -126 are drawn.
			// The part of the digits above row 0 is clipped off.
			if (effect.location.row + cellSize > -cellSize * effectRiseCells)
			{
				int column = effect.location.column;
				int top = max(0, effect.location.row);
				int score = effect.score;
				// Vertical clip example: an effect at row -4 with 10-pixel-high digits gives
				// clipBottom 6, clipTop 0 and offset 4. The top 4 source rows are skipped and 6
				// rows are drawn, and bottom stops at the 168-pixel board edge.
				int clipBottom = effect.location.row + digitsImage.image.getHeight();
				int clipTop = max(top, 0);
				int offset = digitsImage.image.getHeight() - (clipBottom - clipTop);
				int bottom = min(clipBottom, gridSize * cellSize);
				String text = String.valueOf(score);
				// digits.png is read as ten glyphs of equal width; the number is centred on the
				// effect column, so 3 digits of width 8 start 12 pixels to its left.
				int xPos = column - (digitsImage.image.getWidth() / 10) * text.length() / 2;
				int digitWidth = digitsImage.image.getWidth() / 10;
				// 逐位画入文字
				for (int j = text.length(); j > 0; j--)
				{
					int value = 1;
					for (int k = 0; k < j - 1; k++)
					{
						value *= 10;
					}
					int digit = score / value;
					score -= digit * value;
					canvas.drawClippedSprite(xPos + offsetX, clipTop + offsetY, digitWidth, bottom - clipTop,
							digit * digitWidth, offset, digitsImage, graphics);
					xPos += digitWidth;
				}
			}
		}
		graphics.translate(0, -10);
		drawBoardState(graphics);
		// The board is advanced exactly once per drawHud call, after it has been drawn for this
		// frame.
		board.update();
	}

	public final void paint(final Graphics graphics)
	{
		canvas.drawClippedSprite(0, 0, backgroundImage.image.getWidth(), backgroundImage.image.getHeight(), 0, 0,
				backgroundImage, graphics);
		// gameStates 0 to 3 all draw the bar and the board the same way; any other state draws
		// only the background, the score and the overlays.
		switch (gameState)
		{
		default:
			break;
		case 0:
		case 1:
			drawHud(graphics);
			break;
		case 2:
			drawHud(graphics);
			break;
		case 3:
			drawHud(graphics);
			break;
		}
		// 绘制分数
		graphics.translate(0, 10);
		// The total score is centred on scoreX, shifted 10 pixels down, and uses the same digit
		// extraction as the effects in drawHud.
		int xPos = scoreX;
		int scoreValue = board.totalScore;
		String text = String.valueOf(scoreValue);
		xPos -= (digitsImage.image.getWidth() / 10) * text.length() / 2;
		int digitWidth = digitsImage.image.getWidth() / 10;
		// 逐位画入文字
		for (int i = text.length(); i > 0; i--)
		{
			int value = 1;
			for (int j = 0; j < i - 1; j++)
			{
				value = value * 10;
			}
			int digit = scoreValue / value;
			scoreValue -= digit * value;
			canvas.drawClippedSprite(xPos, scoreY, digitWidth, digitsImage.image.getHeight(), digit * digitWidth, 0,
					digitsImage, graphics);
			xPos += digitWidth;
		}
		graphics.translate(0, -10);
		// The level-up banner shows for 8 paints, after which blinkCounter resets and levelUp
		// clears; the same counter drives the bar flash in drawHud.
		if (board.levelUp)
		{
			if (blinkCounter < 8)
			{
				blinkCounter++;
				canvas.drawClippedSprite(canvas.screenWidth / 2 - levelUpImage.image.getWidth() / 2,
						canvas.screenHeight / 2, levelUpImage.image.getWidth(), levelUpImage.image.getHeight(), 0, 0,
						levelUpImage, graphics);
			}
			else
			{
				blinkCounter = 0;
				board.levelUp = false;
			}
		}
		// The pause band is drawn before the menu, help and dialog overlays, so those cover it.
		if (paused)
		{
			graphics.setColor(0x000000);
			graphics.fillRect(0, canvas.screenWidth / 2 - 10, canvas.screenHeight, 30);
			graphics.setColor(0xffffff);
			drawOutlinedText(graphics, "游戏暂停", canvas.screenWidth / 2, canvas.screenHeight / 2 - 25,
					Graphics.TOP | Graphics.HCENTER);
		}
		if (menuOpen)
		{
			graphics.setClip(0, 0, 176, 220);
			graphics.setColor(4, 34, 57);
			graphics.fillRect(0, 0, 176, 220);

			// paint turns menuIndex into drawMenu's highlight index, so the highlighted row
			// matches what onKeyPressed does for that index.
			switch (menuIndex)
			{
			case 0: // 退回菜单
				drawMenu(1, graphics);
				break;
			case 1: // 退出游戏
				drawMenu(2, graphics);
				break;
			case 2: // 游戏帮助
				drawMenu(0, graphics);
				break;
			}

			graphics.setColor(0x00, 0x03, 0x67);
			drawOutlinedText(graphics, "确定", 7, canvas.screenHeight - 18, 0);
			drawOutlinedText(graphics, "继续游戏", canvas.screenWidth - 7, canvas.screenHeight - 18,
					Graphics.TOP | Graphics.RIGHT);
		}
		// hud is painted after the menu overlay but under the help screen and the dialogs.
		hud.paint(graphics);
		if (helpShown)
		{
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(4, 34, 57);
			graphics.fillRect(0, 0, 240, 320);
			graphics.setColor(0x00, 0x03, 0x67);
			drawMenuItems(helpLines, graphics);
		}
		if (exitDialogShown) // 退出/返回确认对话框
		{
			graphics.setClip(0, 0, 176, 220);
			if (!confirmMenu)
			{
				try // 首次使用时加载退出提示图片
				{
					// last.png is loaded when the quit dialog is first painted and is kept for
					// later paints.
					if (lastImage == null)
					{
						lastImage = new GameImage("/res/last.png");
					}
				}
				catch (final Exception e)
				{
					e.printStackTrace();
				}
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
				graphics.setColor(0xffffff);
				canvas.drawClippedSprite(canvas.screenWidth / 2 - lastImage.image.getWidth() / 2,
						canvas.screenHeight / 2 - lastImage.image.getHeight() / 2, lastImage.image.getWidth(),
						lastImage.image.getHeight(), 0, 0, lastImage, graphics);
				graphics.setClip(0, 0, 240, 320);
				graphics.setFont(dialogFont);
				// The labels match the soft keys in onKeyPressed: the left label stands for -6 and
				// the right one for -7. At step 0, 否 closes the dialog and 是 moves to step 1; at
				// step 1, 确认 opens portalUrl and 退出 quits.
				if ((dialogStep == 1) || (dialogStep == 2))
				{
					if (dialogStep == 1)
					{
						graphics.drawString("更多精彩游戏", (canvas.screenWidth >> 1),
								(canvas.screenHeight - dialogFont.getHeight()) / 2 - 30, Graphics.TOP
										| Graphics.HCENTER);
						graphics.drawString("尽在游戏频道", (canvas.screenWidth >> 1),
								(canvas.screenHeight - dialogFont.getHeight()) / 2 - 10, Graphics.TOP
										| Graphics.HCENTER);
						graphics.drawString("wap.portal.example", (canvas.screenWidth >> 1),
								(canvas.screenHeight - dialogFont.getHeight()) / 2 + 8, Graphics.TOP
										| Graphics.HCENTER);
						graphics.drawString("确认", 5, canvas.screenHeight - 5, Graphics.LEFT | Graphics.BASELINE);
						graphics.drawString("退出", canvas.screenWidth - 5, canvas.screenHeight - 5, Graphics.RIGHT
								| Graphics.BASELINE);
					}
					else
					{
						graphics.drawString("你是否要访", (canvas.screenWidth >> 1),
								(canvas.screenHeight - dialogFont.getHeight()) / 2 - 30, Graphics.TOP
										| Graphics.HCENTER);
						graphics.drawString("问游戏频道", (canvas.screenWidth >> 1),
								(canvas.screenHeight - dialogFont.getHeight()) / 2 - 10, Graphics.TOP
										| Graphics.HCENTER);
						graphics.drawString("并退出游戏", (canvas.screenWidth >> 1),
								(canvas.screenHeight - dialogFont.getHeight()) / 2 + 8, Graphics.TOP
										| Graphics.HCENTER);
						graphics.drawString("确认", 5, canvas.screenHeight - 5, Graphics.LEFT | Graphics.BASELINE);
						graphics.drawString("返回", canvas.screenWidth, canvas.screenHeight - 5, Graphics.RIGHT
								| Graphics.BASELINE);
					}
				}
				else
				{
					graphics.drawString("退出游戏", (canvas.screenWidth >> 1),
							(canvas.screenHeight - dialogFont.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("否", 5, canvas.screenHeight - 5, Graphics.LEFT | Graphics.BASELINE);
					graphics.drawString("是", canvas.screenWidth - 5, canvas.screenHeight - 5, Graphics.RIGHT
							| Graphics.BASELINE);
				}
			}
			else
			// 经过菜单返回主菜单。
			{
				if (confirmMenu)
				{
					graphics.setColor(0x000000);
					graphics.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
					graphics.setColor(0xffffff);
					graphics.drawString("确认回主菜单", (canvas.screenWidth >> 1),
							(canvas.screenHeight - dialogFont.getHeight()) / 2 - 30, Graphics.TOP
									| Graphics.HCENTER);
					graphics.drawString("是", 5, canvas.screenHeight - 5, Graphics.LEFT | Graphics.BASELINE);
					graphics.drawString("否", canvas.screenWidth - 5, canvas.screenHeight - 5, Graphics.RIGHT
							| Graphics.BASELINE);
				}
			}
		}
	}

	/**
	 * Draws one gem cell at pixel (x,y) relative to the board, clipped to the 168 by 168 board and
	 * skipped when wholly outside it. For x = -5, clipX is 0, the width is 16 and spriteOffsetX is
	 * 5 plus animationIndex*21, so the left 5 pixels are cut off.
	 */
	private void drawSprite(final int x, final int y, final int frameIndex, final int animationIndex,
			final Graphics graphics)
	{
		final int viewRight = gridSize * cellSize;
		final int viewBottom = gridSize * cellSize;
		final int clipRight = x + cellSize;
		final int clipBottom = y + cellSize;
		if (x >= viewRight || clipRight <= 0)
		{
			return;
		}
		if (y >= viewBottom || clipBottom <= 0)
		{
			return;
		}
		final int clipX = max(x, 0);
		final int clipY = max(y, 0);
		final int spriteOffsetX = cellSize - (clipRight - clipX) + animationIndex * cellSize;
		final int spriteOffsetY = cellSize - (clipBottom - clipY);
		final int finalClipRight = min(clipRight, viewRight);
		final int finalClipBottom = min(clipBottom, viewBottom);
		canvas.drawClippedSprite(clipX + offsetX, clipY + offsetY, finalClipRight - clipX, finalClipBottom - clipY,
				spriteOffsetX, spriteOffsetY, animFrames[frameIndex], graphics);
	}

	/**
	 * Loads every image the screen draws; the index into animFrames is the gem type returned by
	 * board.gemAt.
	 */
	final void loadImages()
	{
		animFrames[0] = new GameImage("/res/ani1.png");
		animFrames[1] = new GameImage("/res/ani2.png");
		animFrames[2] = new GameImage("/res/ani3.png");
		animFrames[3] = new GameImage("/res/ani4.png");
		animFrames[4] = new GameImage("/res/ani5.png");
		animFrames[5] = new GameImage("/res/ani6.png");
		animFrames[6] = new GameImage("/res/ani7.png");
		timeScrollImage = new GameImage("/res/timescroll.png");
		digitsImage = new GameImage("/res/digits.png");
		levelUpImage = new GameImage("/res/levelup.png");
		mouseSelectedImage = new GameImage("/res/MouseSeled.png");
		mouseMoveImage = new GameImage("/res/MouseMoveto.png");
		backgroundImage = new GameImage("/res/bg1.png");
		gameOverImage = new GameImage("/res/gameover.png");
	}

	/**
	 * column and row are pixel positions here, not cells; the gem cell is drawn first and
	 * frameImage is drawn over it at the same point.
	 */
	private void drawFrame(final int column, final int row, final int gemType, final GameImage frameImage,
			final Graphics graphics)
	{
		canvas.drawClippedSprite(offsetX + column, offsetY + row, cellSize, cellSize, 0, 0, animFrames[gemType],
				graphics);
		canvas.drawClippedSprite(offsetX + column, offsetY + row, frameImage.image.getWidth(),
				frameImage.image.getHeight(), 0, 0, frameImage, graphics);
	}

	private void drawBoardState(final Graphics graphics)
	{
		// Each board.state has its own drawing: 2 swap, 3 match flash, 1 falling gems, 4 and 5
		// moving positions, 6 nothing, 7 game over; only the remaining states reach the static
		// grid, the selection frame and the cursor wrap at the end.
		switch (board.state)
		{
		case 2:
			// The two swapping cells are skipped here and drawn below at the board's moving
			// positions.
			for (int col = 0; col < gridSize; col++)
			{
				for (int row = 0; row < gridSize; row++)
				{
					if (col != selectedCell.column || row != selectedCell.row)
					{
						if (col != targetCell.column || row != targetCell.row)
						{
							final int gemType = board.gemAt(col, row);
							canvas.drawClippedSprite(offsetX + col * cellSize, offsetY + row * cellSize, cellSize,
									animFrames[gemType].image.getHeight(), 0, 0, animFrames[gemType], graphics);
						}
					}
				}
			}
			Cell cursorPos = new Cell(board.cursorPosition().column, board.cursorPosition().row);
			Cell selectionPos = new Cell(board.selectionPosition().column, board.selectionPosition().row);
			// Draw order decides which gem is on top where the two overlap: with swapBack the
			// target is drawn last, otherwise the selected gem is.
			if (board.swapBack)
			{
				drawFrame(cursorPos.column, cursorPos.row, board.gemAt(selectedCell.column, selectedCell.row),
						mouseSelectedImage, graphics);
				drawFrame(selectionPos.column, selectionPos.row, board.gemAt(targetCell.column, targetCell.row),
						mouseMoveImage, graphics);
				return;
			}
			drawFrame(selectionPos.column, selectionPos.row, board.gemAt(targetCell.column, targetCell.row),
					mouseMoveImage, graphics);
			drawFrame(cursorPos.column, cursorPos.row, board.gemAt(selectedCell.column, selectedCell.row),
					mouseSelectedImage, graphics);
			return;
		case 3:
			// Marked cells show the sprite frame at column board.combo, so combo 2 reads from x
			// 42; unmarked cells show frame 0.
			final int animOffset = board.combo;
			for (int col = 0; col < gridSize; col++)
			{
				for (int row = 0; row < gridSize; row++)
				{
					final int gemType = board.gemAt(col, row);

					final boolean animate = (board.matchMarks[row * board.boardSize + col] > 0);
					canvas.drawClippedSprite(offsetX + col * cellSize, offsetY + row * cellSize, cellSize, cellSize,
							((animate) ? animOffset * cellSize : 0), 0, animFrames[gemType], graphics);
				}
			}
			// Clearing dragging here removes the selection frame once a match is shown.
			dragging = false;
			return;

		case 1:
			for (int col = 0; col < gridSize; col++)
			{
				for (int row = 0; row < gridSize; row++)
				{
					final int x = col * cellSize;
					final int y = row * cellSize;
					// gemTimers lifts each gem up by its value, and min keeps a gem from being
					// drawn below its home cell when that value is negative.
					final int dropY = y - board.gemTimers[row * board.boardSize + col];
					drawSprite(x, min(dropY, y), board.gemAt(col, row), 0, graphics);
				}
			}
			return;

		case 6:
			return;

		case 7: // 游戏结束
			canvas.drawClippedSprite(canvas.screenWidth / 2 - gameOverImage.image.getWidth() / 2, 0,
					gameOverImage.image.getWidth(), gameOverImage.image.getHeight(), 0, 0, gameOverImage, graphics);
			graphics.setColor(0x000000);
			graphics.drawString("按任意键返回", (canvas.screenWidth >> 1), 150, Graphics.TOP | Graphics.HCENTER);
			return;

		case 4:
		case 5:
			for (int col = 0; col < gridSize; col++)
			{
				for (int row = 0; row < gridSize; row++)
				{
					final Cell cell = new Cell(board.gemPositions[row * gridSize + col].column,
							board.gemPositions[row * gridSize + col].row);
					// Gems whose y is past 168 pixels are skipped; drawSprite would reject them as
					// well.
					if ((cell.row > (gridSize * cellSize)))
					{
						continue;
					}
					drawSprite(cell.column, cell.row, board.gemAt(col, row), 0, graphics);
				}
			}
			return;
		}
		for (int col = 0; col < gridSize; col++)
		{
			for (int row = 0; row < gridSize; row++)
			{
				final int gemType = board.gemAt(col, row);
				canvas.drawClippedSprite(offsetX + col * cellSize, offsetY + row * cellSize, cellSize,
						animFrames[gemType].image.getHeight(), 0, 0, animFrames[gemType], graphics);
			}
		}
		if (dragging)
		{
			canvas.drawClippedSprite(offsetX + selectedCell.column * cellSize, offsetY + selectedCell.row * cellSize,
					mouseSelectedImage.image.getWidth(), mouseSelectedImage.image.getHeight(), 0, 0, mouseSelectedImage,
					graphics);
		}

		//光标越界时绕回棋盘另一侧
		// The cursor is wrapped here at paint time, not in the key handlers, so between a key
		// press and the next paint its position may lie one step outside the bounds. For example,
		// a column equal to bottomRight.column is moved back by the bound width to the left edge.
		if (cursor.position.column < cursor.bounds.topLeft.column)
		{
			cursor.position.column += cursor.bounds.getWidth();
		}
		if (cursor.position.column >= cursor.bounds.bottomRight.column)
		{
			cursor.position.column -= cursor.bounds.getWidth();
		}
		if (cursor.position.row < cursor.bounds.topLeft.row)
		{
			cursor.position.row += cursor.bounds.getHeight();
		}
		if (cursor.position.row >= cursor.bounds.bottomRight.row)
		{
			cursor.position.row -= cursor.bounds.getHeight();
		}
		// The cursor's pixel position is its margin plus cell times cursor.cellSize, moved on by a
		// quarter of the image width and a fifth of its height.
		final int column = cursor.marginX + cursor.position.column * cursor.cellSize + cursor.image.image.getWidth() / 4;
		final int row = cursor.marginY + cursor.position.row * cursor.cellSize + cursor.image.image.getHeight() / 5;

		//光标画法: 按下时用图片下半部分, 否则用上半部分
		if (cursor.pressed)
		{
			cursor.canvas.drawClippedSprite(column, row, cursor.image.image.getWidth(), cursor.image.image.getHeight() / 2, 0,
					cursor.image.image.getHeight() / 2, cursor.image, graphics);
		}
		else
		{
			cursor.canvas.drawClippedSprite(column, row, cursor.image.image.getWidth(), cursor.image.image.getHeight() / 2, 0, 0,
					cursor.image, graphics);
		}
		return;
	}

	final void setHighScores(final HighScoreTable highScores)
	{
		this.highScores = highScores;
	}

	/**
	 * Centres each string by canvas.font, in rows 22 pixels apart from y 25 (the third line is at
	 * 69), and puts the 返回 label near the bottom right.
	 */
	private void drawMenuItems(final String[] menuStrings, final Graphics graphics)
	{

		for (int i = 0; i < menuStrings.length; i++)
		{
			drawOutlinedText(graphics, menuStrings[i],
					(canvas.screenWidth - canvas.font.stringWidth(menuStrings[i])) / 2, (i * 22) + 25, 0);
		}
		// 绘制"返回"按钮
		drawOutlinedText(graphics, buttonLabels[2], canvas.screenWidth - 38, canvas.screenHeight - 23, 0);
	}

	private void drawMenu(final int highlightIndex, final Graphics graphics)
	{
		// 绘制菜单, 高亮选中项
		graphics.setFont(canvas.font);
		// highlightIndex picks which menuItems entry is highlighted, not menuIndex. paint maps
		// menuIndex 0→1 (退回菜单), 1→2 (退出游戏) and 2→0 (游戏帮助), so the highlight matches the actions in
		// onKeyPressed. The y positions 60/78/96 stay fixed per item.
		switch (highlightIndex)
		{
		case 0:
			graphics.setColor(0xffffff);
			drawHighlightedText(graphics, menuItems[0], (canvas.screenWidth - canvas.font.stringWidth(menuItems[0])) / 2,
					60, 0);
			graphics.setColor(0x00, 0x03, 0x67);
			drawOutlinedText(graphics, menuItems[1], (canvas.screenWidth - canvas.font.stringWidth(menuItems[1])) / 2,
					78, 0);
			drawOutlinedText(graphics, menuItems[2], (canvas.screenWidth - canvas.font.stringWidth(menuItems[2])) / 2,
					96, 0);
			return;
		case 1:
			graphics.setColor(0xffffff);
			drawHighlightedText(graphics, menuItems[1], (canvas.screenWidth - canvas.font.stringWidth(menuItems[1])) / 2,
					78, 0);
			graphics.setColor(0x00, 0x03, 0x67);
			drawOutlinedText(graphics, menuItems[0], (canvas.screenWidth - canvas.font.stringWidth(menuItems[0])) / 2,
					60, 0);
			drawOutlinedText(graphics, menuItems[2], (canvas.screenWidth - canvas.font.stringWidth(menuItems[2])) / 2,
					96, 0);
			return;
		case 2:
			graphics.setColor(0xffffff);
			drawHighlightedText(graphics, menuItems[2], (canvas.screenWidth - canvas.font.stringWidth(menuItems[2])) / 2,
					96, 0);
			graphics.setColor(0x00, 0x03, 0x67);
			drawOutlinedText(graphics, menuItems[1], (canvas.screenWidth - canvas.font.stringWidth(menuItems[1])) / 2,
					78, 0);
			drawOutlinedText(graphics, menuItems[0], (canvas.screenWidth - canvas.font.stringWidth(menuItems[0])) / 2,
					60, 0);
			return;
		}
	}

	/**
	 * Draws four copies shifted one pixel left, right, up and down in the shadow colour, then the
	 * string on top, which gives a 1-pixel outline; the caller's colour is overwritten.
	 */
	private static void drawOutlinedText(final Graphics graphics, final String string, final int x, final int y,
			final int anchor)
	{
		graphics.setColor(0x0f, 0x0d, 0x65); // 影子颜色
		graphics.drawString(string, x - 1, y, anchor);
		graphics.drawString(string, x + 1, y, anchor);
		graphics.drawString(string, x, y - 1, anchor);
		graphics.drawString(string, x, y + 1, anchor);
		graphics.setColor(0x5c, 0x58, 0xf5);// 字体颜色
		graphics.drawString(string, x, y, anchor);
	}

	/**
	 * Uses the same outline with the colours swapped: the outline takes the normal text colour and
	 * the text itself is white.
	 */
	private static void drawHighlightedText(final Graphics graphics, final String string, final int x, final int y,
			final int anchor)
	{
		graphics.setColor(0x5c, 0x58, 0xf5);
		graphics.drawString(string, x - 1, y, 0);
		graphics.drawString(string, x + 1, y, 0);
		graphics.drawString(string, x, y - 1, 0);
		graphics.drawString(string, x, y + 1, 0);
		graphics.setColor(0xff, 0xff, 0xff);
		graphics.drawString(string, x, y, 0);
	}
}
