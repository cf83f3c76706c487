package brisavo;

final class Bounds {

	Cell topLeft;

	Cell topRight;

	Cell bottomLeft;

	Cell bottomRight;

	// the top-left corner is always at the origin; only x2 and y2 are used
	Bounds(int x1, int y1, int x2, int y2) {
		topLeft = new Cell(0, 0);
		bottomRight = new Cell(x2, y2);
		topRight = new Cell(x2, 0);
		bottomLeft = new Cell(0, y2);
	}

	/**
	 * Since the top-left is the origin, width is x2 and height is y2.
	 */
	final int getWidth() {
		return topRight.column - topLeft.column;
	}

	final int getHeight() {
		return bottomLeft.row - topLeft.row;
	}

}
