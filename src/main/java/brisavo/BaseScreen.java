/*
 * Empty lifecycle, key and paint hooks that screen subclasses override only where they need
 * behaviour.
 */
package brisavo;

import javax.microedition.lcdui.Graphics;

abstract class BaseScreen {
  public void onEnter(GameCanvas gameCanvas) {
  }

  public void onExit() {
  }

  public void onKeyPressed(int keyCode) {
  }

  public void onKeyReleased(int keyCode) {
  }

  public void paint(Graphics graphics) {
  }
}
