/*
 * Loads an image resource at construction; if loading throws IOException, image stays null because
 * loadImage's status is ignored.
 */
package brisavo;

import java.io.IOException;

import javax.microedition.lcdui.Image;

final class GameImage {

	public Image image = null;

	public GameImage(String filename) {
		loadImage(filename);
	}

	private int loadImage(String filename) {
		try {
			this.image = Image.createImage(filename);
		} catch (IOException exception) {
			return -1;
		}
		return 0;
	}
}
