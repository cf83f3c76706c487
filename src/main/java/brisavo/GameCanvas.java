/*
 * Full-screen canvas that owns the game's screens and passes lifecycle, painting and key events to
 * whichever BaseScreen is current. The constructor builds the cursor sprite and the game, help,
 * title and menu screens, then makes the title scene current. showNotify allocates an off-screen
 * image sized to the canvas and re-enters the current screen; hideNotify pauses play if the game
 * screen is showing, calls onExit and drops that image. A java.util.Timer runs a RepaintTask at a
 * fixed period. paint only draws while needsRepaint is set. The sprite helpers reset the clip to
 * the off-screen image's size, so they need it to exist.
 */
package brisavo;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas {
  //------------------------------------------------------------------------

  String statusText;

  /**
   * Fixed logical size set in the constructor; it does not follow getWidth and getHeight.
   */
  public int screenWidth;
  public int screenHeight;

  public GameMIDlet midlet;

  /**
   * Non-null only between showNotify and hideNotify; drawClippedSprite and drawSprite read its
   * size to reset the clip.
   */
  private Image backBuffer;

  /**
   * Receives every paint, key and lifecycle call; the constructor sets it to the title scene, so
   * it is non-null afterwards.
   */
  public BaseScreen currentScreen;
  public Font font;

  /**
   * Null when no repaint timer runs; startTimer and stopTimer keep at most one alive.
   */
  private Timer timer;

  MenuScreen menuScreen;
  SpriteState cursor;
  BrisaVoScreen gameScreen;
  TextScreen helpScreen;
  private TitleScene titleScene;

  private static short[] pixels;
  /**
   * Gates keyReleased only; keyPressed reaches the current screen regardless.
   */
  private boolean inputEnabled;
  /**
   * paint draws nothing while this is false and clears it after each full paint.
   */
  boolean needsRepaint;

  {
    this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    this.backBuffer = null;
    this.currentScreen = null;
  }

//------------------------------------------------------------------------

  public GameCanvas(GameMIDlet midlet) {
    this.setFullScreenMode(true);
    this.midlet = midlet;
    this.needsRepaint = true;
    this.screenWidth = 176;
    this.screenHeight = 208;
    this.cursor = new SpriteState(this);
    this.cursor.image = new GameImage("/res/Cursor.png");
    this.gameScreen = new BrisaVoScreen();
    this.gameScreen.loadImages();
    this.helpScreen = new TextScreen();
    // TextScreen.onEnter stores this canvas, which its onExit later needs to stop the timer.
    this.helpScreen.onEnter(this);
    this.titleScene = new TitleScene();
    this.inputEnabled = true;
    // The title scene is entered while menuScreen is still null, so its onEnter cannot use the
    // menu.
    this.currentScreen = this.titleScene;
    this.titleScene.onEnter(this);
    Image image = Image.createImage(176, 2);
    int width = image.getWidth();
    int height = image.getHeight();
    Image image2 = Image.createImage(width, height);
    Graphics graphics = image2.getGraphics();
    graphics.drawImage(image, 0, 0, 0);
    pixels = new short[width * height];
    for (int n = 0; n < pixels.length; n++) {
      pixels[n] = (short) (pixels[n] - 8604815 + 255);
    }
    try {
      // A stored value of 1 picks the first string and any other value picks the second; if
      // loading throws, statusText stays null.
      this.statusText = SettingsStore.loadSetting(1) == 1 ? "\u5f00" : "\u5173";
    } catch (Exception exception) {
    }
    this.menuScreen = new MenuScreen();
    this.menuScreen.onEnter(this);
  }

  //------------------------------------------------------------------------

  @Override
  protected final void showNotify() {
    // Sized to the real canvas, which may differ from the fixed 176 by 208 logical size.
    this.backBuffer = Image.createImage(this.getWidth(), this.getHeight());
    this.needsRepaint = false;
    this.currentScreen.onEnter(this);
  }

  /**
   * Marking the game paused and its menu closed also stops GemBoard.update from draining the timed
   * clock while hidden.
   */
  @Override
  protected final void hideNotify() {
    if (this.currentScreen == BrisaVoScreen.instance) {
      BrisaVoScreen.paused = true;
      BrisaVoScreen.menuOpen = false;
    }
    this.currentScreen.onExit();
    this.needsRepaint = true;
    this.backBuffer = null;
  }

  //------------------------------------------------------------------------

  protected final void paint(Graphics g) {
    // Skips drawing unless a repaint was requested, so the current screen paints at most once per
    // request.
    if (!this.needsRepaint) {
      return;
    }
    if (this.backBuffer != null) {
      g.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    this.currentScreen.paint(g);
    this.needsRepaint = false;
  }

//------------------------------------------------------------------------

  public final void startTimer(int periodMillis) {
    // Stops any running timer first so only one RepaintTask runs at a time.
    this.stopTimer();
    RepaintTask repaintTask = new RepaintTask(this);
    this.timer = new Timer();
    // Runs first with no delay, then every periodMillis. A cancelled Timer cannot be rescheduled,
    // which is why each start creates a new one.
    this.timer.schedule(repaintTask, 0L, periodMillis);
  }

  public final void stopTimer() {
    // Safe to call repeatedly; a second call finds timer null and returns.
    if (this.timer == null) {
      return;
    }
    this.timer.cancel();
    this.timer = null;
  }

//------------------------------------------------------------------------

  public final void drawClippedSprite(int x, int y, int width, int height, int sourceX, int sourceY, GameImage image, Graphics g) {
    if (image.image == null || g == null) {
      return;
    }
    g.setClip(x, y, width, height);
    // Clips to the destination rectangle and shifts the image by (sourceX, sourceY), so only that
    // part of the sheet shows.
    g.drawImage(image.image, x - sourceX, y - sourceY, Graphics.TOP | Graphics.LEFT);
    // Restores a full-size clip so later drawing is not confined to this sprite's rectangle.
    g.setClip(0, 0, this.backBuffer.getWidth(), this.backBuffer.getHeight());
  }

  public final void drawSprite(int x, int y, int width, int height, GameImage image, Graphics g) {
    if (image.image == null || g == null) {
      return;
    }
    // (x, y) is the sprite's centre. width and height are not read.
    g.drawImage(image.image, x, y, Graphics.HCENTER | Graphics.VCENTER);
    g.setClip(0, 0, this.backBuffer.getWidth(), this.backBuffer.getHeight());
  }

  //------------------------------------------------------------------------

  protected final void keyPressed(int keyCode) {
    // Not gated by inputEnabled, unlike keyReleased.
    this.currentScreen.onKeyPressed(keyCode);
  }

  protected final void keyReleased(int keyCode) {
    if (!this.inputEnabled) {
      return;
    }
    this.currentScreen.onKeyReleased(keyCode);
  }

  //------------------------------------------------------------------------

}
