/*
 * Screen holding a canvas reference, a text position 45 pixels above the canvas's screen height,
 * and a one-character buffer; its key handlers and paint do nothing. onEnter sets this up only
 * when given a different canvas, and onExit stops that canvas's repaint timer.
 */
package brisavo;

import javax.microedition.lcdui.Graphics;

public final class TextScreen extends BaseScreen {
  //------------------------------------------------------------------------

  private GameCanvas canvas;

  private Cell textPos;
  boolean finished = false;

  private String text;
  private char[] visibleChars;
  private int charDelay;

  //------------------------------------------------------------------------

  public final void onEnter(GameCanvas canvas) {
    // Re-entering with the same canvas keeps the existing position and text; with a 208-pixel
    // screen the text row is 163.
    if (this.canvas != canvas) {
      this.canvas = canvas;
      this.textPos = new Cell(0, 0);
      this.textPos.column = 0;
      this.textPos.row = this.canvas.screenHeight - 45;
      this.text = " ";
      this.visibleChars = new char[1];
      this.charDelay = 10;
    }
  }

  /**
   * Needs onEnter to have run first, since it uses the stored canvas.
   */
  public final void onExit() {
    this.canvas.stopTimer();
  }

  public final void onKeyPressed(int keyCode) {}

  public final void onKeyReleased(int keyCode) {}

  public final void paint(Graphics g) {}
}
