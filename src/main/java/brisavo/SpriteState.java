/*
 * Mutable sprite state: position, velocity, bounds, image and layout defaults (margins 5 and 7,
 * cell size 21).
 */
package brisavo;

final class SpriteState {

	int marginY;
	int marginX;
	int cellSize;
	GameImage image;
	int step;
	Cell velocity;
	Cell position;
	Bounds bounds;
	boolean pressed;
	public GameCanvas canvas;

	SpriteState(GameCanvas gc) {
		this.canvas = gc;
		bounds = new Bounds(0, 0, 0, 0);
		position = new Cell(0, 0);
		velocity = new Cell(0, 0);
		marginY = 7;
		marginX = 5;
		cellSize = 21;
	}

	/**
	 * Copies coordinates into the existing position, so the caller's Cell is not kept.
	 */
	final void setPosition(Cell newPosition) {
		this.position.column = newPosition.column;
		this.position.row = newPosition.row;
	}
}
