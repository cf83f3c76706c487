package brisavo;

final class SpriteState {

	int moveSpeed;
	int jumpSpeed;
	int fallSpeed;
	GameImage image;
	int frame;
	Cell velocity;
	Cell position;
	Bounds bounds;
	boolean visible;
	public GameCanvas canvas;

	SpriteState(GameCanvas gc) {
		this.canvas = gc;
		bounds = new Bounds(0, 0, 0, 0);
		position = new Cell(0, 0);
		velocity = new Cell(0, 0);
		moveSpeed = 7;
		jumpSpeed = 5;
		fallSpeed = 21;
	}

	/**
	 * Copies the coordinates, not the reference, so later changes to newPosition don't move the
	 * sprite.
	 */
	final void setPosition(Cell newPosition) {
		this.position.column = newPosition.column;
		this.position.row = newPosition.row;
	}
}
