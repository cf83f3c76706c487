/*
 * Mutable pair of ints, used for board cells and also for pixel positions and per-tick offsets.
 */
package brisavo;

final class Cell {
  //------------------------------------------------------------------------

  int column;
  int row;

  //------------------------------------------------------------------------

  Cell(int column, int row) {
    this.column = column;
    this.row = row;
  }
}
