package brisavo;

import java.util.TimerTask;

final class RepaintTask extends TimerTask {
	private GameCanvas base = null;

	public RepaintTask(GameCanvas numBase) {
		base = numBase;
	}

	public final void run() {
		// A tick is dropped while needsRepaint is already true or no screen is set.
		if (base == null || base.needsRepaint || base.currentScreen == null) {
			return;
		} 
		else {
			base.needsRepaint = true;
			base.repaint();
			base.serviceRepaints();
		}
	}
}
