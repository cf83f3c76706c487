/*
 * Timer task that requests a synchronous canvas repaint, skipping ticks while needsRepaint is
 * already set or no screen is current.
 */
package brisavo;

import java.util.TimerTask;

final class RepaintTask extends TimerTask {
	private GameCanvas canvas = null;

	public RepaintTask(GameCanvas canvas) {
		this.canvas = canvas;
	}

	public final void run() {
		if (canvas == null || canvas.needsRepaint || canvas.currentScreen == null) {
			return;
		} 
		else {
			canvas.needsRepaint = true;
			canvas.repaint();
			canvas.serviceRepaints();
		}
	}
}
