/*
 * Holds a player's score and grid location, starting at cell (0, 0).
 */
package brisavo;

final class PlayerData {	
	public Cell location;
	public int score;
	
	public PlayerData()
	{
		location = new Cell(0, 0);
	}

	
}
