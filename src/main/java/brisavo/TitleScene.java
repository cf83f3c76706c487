/*
 * Plays a title sequence timed by counting paint calls in phase: a centred logo on black, from
 * phase 15 a background with three columns of logo frames animated from the layout table, from
 * phase 55 a cover, and at phase 60 a hand-over of the canvas to its menu screen. Each paint call
 * both advances one step and draws, so the call rate fixes the timing. onEnter must run first, as
 * it stores the canvas and loads the images paint reads.
 */
package brisavo;

import javax.microedition.lcdui.Graphics;

public final class TitleScene extends BaseScreen {
	private GameCanvas canvas;
	private MenuScreen menuScreen;

	private GameImage logoImage;
	private GameImage logo51Image = null;
	private GameImage logo52Image = null;
	private GameImage bgImage = null;
	private GameImage logoFrames[];

	public static GameImage coverImage;
	public static GameImage coverImage1;

	private boolean showLogo, showBackground, showCover;
	private boolean finished;

	/**
	 * X position of each column; layout kinds 3 and 4 override it with the first and last column.
	 */
	private int columnX[] = { 35, 90, 140 };

	/**
	 * Vertical offsets added to a base y of 95 when a column draws logoFrames[kind]; offsets[0] =
	 * 16 draws at y 111.
	 */
	private int offsets[] = { 16, 14, 5, 1, -3, -2, 2 };

	/**
	 * Markers read only for kind-5 cells: 18 draws logo51Image, 15 draws logoFrames[5], -2 draws
	 * logo52Image, 0 draws nothing.
	 */
	private int codes[] = {
			18,
			15,
			-2,
			0 }; 

	/**
	 * One row per animation step; for column i, element 2i is the kind (-1 skips the column, 5
	 * uses codes, any other is a logoFrames index) and element 2i+1 its offset or code. Row 1, for
	 * example, draws frames 2, 0 and 1 at y 95 + 5 = 100 in columns 35, 90 and 140.
	 */
	private int layout[][] = {

			{
					2,
					offsets[6],
					0,
					offsets[6],
					1,
					offsets[6],
					500 },

			{
					2,
					offsets[2],
					0,
					offsets[2],
					1,
					offsets[2],
					40 },

			{
					2,
					offsets[1],
					0,
					offsets[1],
					1,
					offsets[1],
					40 },

			{
					2,
					offsets[0],
					0,
					offsets[0],
					1,
					offsets[0],
					40,
					2 }, // 4th row

			{
					-1,
					codes[0],
					-1,
					codes[0],
					-1,
					codes[0],
					40 },

			{
					-1,
					codes[0],
					5,
					codes[0],
					-1,
					codes[0],
					40 },

			{
					-1,
					codes[0],
					5,
					codes[1],
					-1,
					codes[0],
					40 },

			{
					-1,
					codes[0],
					5,
					codes[2],
					-1,
					codes[0],
					40 },

			{
					-1,
					codes[0],
					5,
					codes[3],
					-1,
					codes[0],
					40 },

			{
					-1,
					codes[0],
					5,
					codes[0],
					-1,
					codes[0],
					40 },

			{
					-1,
					codes[0],
					5,
					codes[1],
					5,
					codes[0],
					40,
					1 },

			{
					-1,
					codes[0],
					5,
					codes[2],
					5,
					codes[1],
					40 },

			{
					5,
					codes[0],
					5,
					codes[3],
					5,
					codes[2],
					40 },

			{
					5,
					codes[1],
					5,
					codes[0],
					5,
					codes[3],
					40 },

			{
					5,
					codes[2],
					5,
					codes[1],
					5,
					codes[0],
					40 },

			{
					5,
					codes[3],
					5,
					codes[2],
					5,
					codes[1],
					40 },

			{
					5,
					codes[0],
					5,
					codes[3],
					5,
					codes[2],
					40 },

			{
					5,
					codes[1],
					5,
					codes[0],
					5,
					codes[3],
					40 },

			{
					5,
					codes[2],
					2,
					offsets[0],
					5,
					codes[0],
					40 },

			{
					5,
					codes[3],
					2,
					offsets[1],
					5,
					codes[1],
					40 },

			{
					5,
					codes[0],
					2,
					offsets[2],
					5,
					codes[2],
					40 },

			{
					5,
					codes[1],
					2,
					offsets[3],
					5,
					codes[3],
					40 },

			{
					5,
					codes[2],
					2,
					offsets[4],
					5,
					codes[0],
					40 },

			{
					5,
					codes[3],
					2,
					offsets[5],
					5,
					codes[1],
					40 },

			{
					3,
					offsets[0],
					2,
					offsets[6],
					5,
					codes[2],
					40 },

			{
					3,
					offsets[1],
					2,
					offsets[6],
					5,
					codes[3],
					40 },

			{
					3,
					offsets[2],
					2,
					offsets[6],
					5,
					codes[0],
					40 },

			{
					3,
					offsets[3],
					2,
					offsets[6],
					5,
					codes[1],
					40 },

			{
					3,
					offsets[4],
					2,
					offsets[6],
					5,
					codes[2],
					40 },

			{
					3,
					offsets[5],
					2,
					offsets[6],
					5,
					codes[3],
					40 },

			{
					4,
					offsets[0],
					2,
					offsets[6],
					3,
					offsets[6],
					40 },

			{
					4,
					offsets[1],
					2,
					offsets[6],
					3,
					offsets[6],
					40 },

			{
					4,
					offsets[2],
					2,
					offsets[6],
					3,
					offsets[6],
					40 }, 

			{
					4,
					offsets[6],
					2,
					offsets[6],
					3,
					offsets[6],
					1000 },

	};

	/**
	 * Count of completed paint steps; starts at 0 and selects the screen switches in paint.
	 */
	private int phase;

	static private int rowLimit = 40;

	/**
	 * Static, so its count is shared by all instances; paint raises it once per phase from 15 to
	 * 46, so the rows drawn run from 1 to 32.
	 */
	static private int rowIndex = 0;

	TitleScene() {
	}

	public final void onEnter(GameCanvas canvas) {
		showBackground = false;
		this.canvas = canvas;
		showLogo = true; // logo
		showCover = false;
		finished = false;
		// logoImage is loaded before the try, so only the later loads fall under the catch.
		logoImage = new GameImage("/res/logo/gamelogo.png");
		try {
			bgImage = new GameImage("/res/logo/bg.png");
			logoFrames = new GameImage[6];
			for (int index = 0; index < 6; index++) {
				logoFrames[index] = new GameImage("/res/logo/" + "logo"
						+ index + ".png");
			}

			logo51Image = new GameImage("/res/logo/logo51.png");
			logo52Image = new GameImage("/res/logo/logo52.png");

		} catch (Exception exception) {
			System.out.println("there is a error when init");
		}

		if (this.canvas != null) {
			this.canvas.startTimer(100);
		}
	}

	public final void onExit() {
		canvas.stopTimer();
	}

	public final void onKeyPressed(int key) {

	}

	public final void onKeyReleased(int key) {
	}

	public final void paint(Graphics g) {
		int backgroundStart, coverStart, menuStart;

		// After the menu hand-over every call returns here and this scene draws nothing more.
		if (finished) {
			return;
		}
		backgroundStart = 15;
		coverStart = 55;
		menuStart = 60;

		// Each call makes at most one switch and then advances phase; the labelled break lets the
		// menu case leave without incrementing.
		advance: if (!finished) {
			if (phase == backgroundStart) {
				showCover = true;
				showLogo = false;
				showBackground = true;
				showCover = false;// 2nd screen
			} else if (phase == coverStart) {
				showBackground = false;
				showLogo = false;
				showCover = true;// 3rd screen
			} else if (phase == menuStart) {
				// The timer is stopped, the current screen swapped to the menu, and the timer
				// restarted with period 350.
				canvas.stopTimer();
				menuScreen = canvas.menuScreen;
				canvas.currentScreen = menuScreen;
				canvas.startTimer(350);
				finished = true;
				// the cover is still drawn once below
				break advance;
			}
		      // Rows advance on 32 phases, 15 through 46; during phases 47 to 54 the background
		      // keeps showing row 32.
		      if (phase <= 46 && phase >= 15) {
		          ++rowIndex;
		        }

			++phase;
		}

		// logo
		if (showLogo) {
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 240, 320);
			// Centres the logo: with a 240-wide screen and a 100-wide image, x = 120 - 50 = 70.
			canvas.drawClippedSprite(canvas.screenWidth / 2 - logoImage.image.getWidth() / 2,
					canvas.screenHeight / 2 - logoImage.image.getHeight() / 2, logoImage.image.getWidth(),
					logoImage.image.getHeight(), 0, 0, logoImage, g);
		} else if (showBackground) {

			g.setColor(255, 255, 255);
			g.fillRect(0, 0, 240, 320);
			
			int index;
			g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
			g.setColor(0xffffff);
			g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());

			this.canvas.drawClippedSprite(canvas.screenWidth / 2 - bgImage.image.getWidth() / 2, canvas.screenHeight / 2
					- bgImage.image.getHeight() / 2, bgImage.image.getWidth(), bgImage.image.getHeight(), 0, 0, bgImage,
					g);

			for (index = 0; index < 3; index++) {

				if (layout[rowIndex][index * 2] != -1) {

					int x;
					x = columnX[index];
					// Kinds 3 and 4 always land in the first and last column whichever slot holds
					// them, so column 2 with kind 3 draws at x 35.
					if (layout[rowIndex][index * 2] == 3)
						x = columnX[0];
					else if (layout[rowIndex][index * 2] == 4)
						x = columnX[2];

					if (layout[rowIndex][index * 2] == 5) {
						int offsetX[];

						// Per-column x shift used only for logo51Image and logo52Image: columns 1
						// and 2 move one pixel left.
						offsetX = (new int[] { 0, -1, -1 });
						if (layout[rowIndex][index * 2 + 1] == codes[0]) {
							canvas.drawSprite(x + offsetX[index], 63, 0, 0, logo51Image, g);
							continue;
						}
						if (layout[rowIndex][index * 2 + 1] == codes[1]) {
							// The frame index is the kind itself, so this draws logoFrames[5] at y
							// 98.
							canvas.drawSprite(x, 98, 0, 0, logoFrames[layout[rowIndex][index * 2]], g);
							continue;
						}
						if (layout[rowIndex][index * 2 + 1] == codes[2]) {
							canvas.drawSprite(x + offsetX[index], 62, 0, 0, logo52Image, g);
						}
					} else {
						// Draws logoFrames[kind] at 95 plus the offset, so kind 2 with offsets[1]
						// = 14 lands at y 109.
						canvas.drawSprite(x, 95 + layout[rowIndex][index * 2 + 1], 0, 0,
								logoFrames[layout[rowIndex][index * 2]], g);
					}

				}
			}
		} else if (showCover) {

			// Drops references to the logo and background images, which the cover phases no longer
			// draw.
			logoImage = null;
			bgImage = null;
			logoFrames = null;
			logo51Image = null;
			logo52Image = null;
			logoImage = null;

			// Cover images are static and loaded once, so later instances reuse them.
			if (coverImage == null) {
				coverImage = new GameImage("/res/cover.png");
			}
			
			
			if (coverImage1 == null) {
				coverImage1 = new GameImage("/res/cover1.png");
			}
			// coverImage1 is drawn first at the origin and coverImage over it.
			this.canvas.drawClippedSprite(0, 0, coverImage1.image.getWidth(), coverImage1.image.getHeight(), 0, 0,
					coverImage1, g);
			this.canvas.drawClippedSprite(0, 0, coverImage.image.getWidth(), coverImage.image.getHeight(), 0, 0,
					coverImage, g);
		}
	}

}
