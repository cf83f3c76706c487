/*
 * Creates the game canvas on the first start and shows it; on a later start it re-shows whatever
 * is already current instead of building a new canvas.
 */
package brisavo;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
	public GameCanvas gameCanvas;
	public String name;
	public String version;
	public String vendor;
	/**
	 * Set by the constructor so screens can reach MIDlet methods such as platformRequest without
	 * holding a reference.
	 */
	static GameMIDlet instance;

	public GameMIDlet() {   instance = this;   }	
	protected void pauseApp(){};
	
	protected void startApp() {
		Displayable displayable;
    	
		if ((displayable = Display.getDisplay(this).getCurrent()) == null) {
			gameCanvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(gameCanvas);
		} else {
			Display.getDisplay(this).setCurrent(displayable);			
		}
	}
	
	protected void destroyApp(boolean unconditional){
		gameCanvas = null;
	}
	

}
