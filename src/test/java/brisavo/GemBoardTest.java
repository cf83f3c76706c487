/*
 * Checks GemBoard's rules without the emulator. Each test builds a board directly, lays its gems
 * with a rule on (column, row), sets fields such as state, cursor and clock, and calls update()
 * one tick at a time. board() leaves what a new game leaves, swap() starts what selecting a
 * neighbour starts, and tickUntil and tickUntilScored advance ticks until a given state or the
 * first score.
 */
package brisavo;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.function.IntBinaryOperator;

import org.junit.Test;

/** The board's rules, tick by tick. */
public class GemBoardTest {

  /** A board at rest at the given level, laid out by the rule, as a new game leaves it. */
  private static GemBoard board(int level, IntBinaryOperator rule) {
    // No game screen builds this board, so its effect slots and its 64 position and offset cells
    // are filled here before startLevel runs.
    GemBoard board = new GemBoard();
    for (int i = 0; i < board.maxEffects; i++) {
      board.effects[i] = new PlayerData();
    }
    for (int i = 0; i < 64; i++) {
      board.gemPositions[i] = new Cell(0, 0);
      board.gemOffsets[i] = new Cell(0, 0);
    }
    board.level = level;
    // With newLevel set, startLevel prepares the level with the full clock of 3600, as the drain
    // test shows.
    board.newLevel = true;
    board.startLevel();
    Phone.layGems(board, rule);
    // Zero timers and state 0 skip the drop-in, so the first update() acts on a board at rest.
    Arrays.fill(board.gemTimers, 0);
    board.state = 0;
    return board;
  }

  /** Starts the swap of two orthogonal neighbours, as the game screen does. */
  private static void swap(GemBoard board, int col, int row, int toCol, int toRow, int direction) {
    // The cursor cell's gem moves toward the selection cell: direction 0 takes (4,5) up to (4,4),
    // and direction 3 takes (0,0) right to (1,0).
    board.cursor.column = col;
    board.cursor.row = row;
    board.selection.column = toCol;
    board.selection.row = toRow;
    board.moveDirection = direction;
    board.moveCounter = 0;
    board.state = 2;
  }

  private static void tickUntil(GemBoard board, int state) {
    // Capped at 500 ticks, so a board that never reaches the state fails the assert instead of
    // hanging.
    for (int i = 0; i < 500 && board.state != state; i++) {
      board.update();
    }
    assertEquals(state, board.state);
  }

  /** Ticks until a run scores and returns the clock as it stood before that tick. */
  private static int tickUntilScored(GemBoard board) {
    int before;
    do {
      // Read inside the loop, so it holds the clock from just before the scoring tick.
      before = board.timeLeft;
      board.update();
    } while (board.totalScore == 0);
    return before;
  }

  /**
   * Row 4 holds 6 at columns 2, 3 and 5 and (4,5) holds 6: swapping (4,5) up makes a run of four.
   * Row 3 holds 5 at columns 2 and 3 and (1,4) holds 5: once row 4 clears they fall into a run.
   */
  private static int cascade(int col, int row) {
    if (row == 4 && (col == 2 || col == 3 || col == 5) || row == 5 && col == 4) {
      return 6;
    }
    if (row == 3 && (col == 2 || col == 3) || row == 4 && col == 1) {
      return 5;
    }
    return Phone.twoMoves(col, row);
  }

  @Test
  public void runsScoreByLevelAndLengthAndCascadesMultiply() {
    GemBoard board = board(3, GemBoardTest::cascade);
    swap(board, 4, 5, 4, 4, 0);
    int before = tickUntilScored(board);
    // level 3: base 20; a run of four is 20 + 20, first of the chain
    assertEquals(40, board.totalScore);
    assertEquals("time bonus 80 + 80, less the level-3 drain of 6", before + 160 - 6, board.timeLeft);
    assertEquals(3, board.state);
    // Row 3's 5s at columns 2 and 3 fall into row 4 beside (1,4); that run of three, at base 20,
    // counts double as the second of the chain, scoring 40.
    tickUntil(board, 0);
    assertEquals("the run of three that falls together is the second of the chain", 80, board.totalScore);
    assertEquals(40, board.effects[1].score);
    assertEquals(2, board.effectCount);
  }

  @Test
  public void swapWithoutRunSlidesBack() {
    GemBoard board = board(1, Phone::twoMoves);
    // twoMoves puts types 0 and 1 at (0,0) and (1,0), and swapping them makes no run.
    swap(board, 0, 0, 1, 0, 3);
    board.update();
    // Each tick moves both gems 8 units toward each other across the 21-unit cell.
    assertEquals("the gems slide toward each other", 8, board.cursorPosition().column);
    assertEquals(21 - 8, board.selectionPosition().column);
    tickUntil(board, 0);
    assertFalse(board.swapBack);
    assertEquals(0, board.gemAt(0, 0));
    assertEquals(1, board.gemAt(1, 0));
    assertEquals(0, board.totalScore);
  }

  @Test
  public void clockDrainsByLevelAndTimeBonusIsCapped() {
    // Pairs of level and clock drained per tick.
    int[][] drains = {{1, 2}, {4, 8}, {6, 10}};
    for (int[] drain : drains) {
      GemBoard board = board(drain[0], Phone::twoMoves);
      board.update();
      assertEquals("level " + drain[0], 3600 - drain[1], board.timeLeft);
    }
    GemBoard board = board(1, Phone::twoMoves);
    // 4190 plus the run's bonus would pass 4200; the clock ends at 4198, the cap of 4200 less the
    // drain of 2.
    board.timeLeft = 4190;
    swap(board, 4, 5, 4, 4, 0);
    tickUntilScored(board);
    assertEquals(4200 - 2, board.timeLeft);
  }

  @Test
  public void levelRisesOnceEachTimeTheScorePassesAnotherThreeHundred() {
    GemBoard board = board(1, Phone::twoMoves);
    board.totalScore = 299;
    // State 1 makes update() check the score; 299 is one short of the first threshold.
    board.state = 1;
    board.update();
    assertEquals(1, board.level);
    board.totalScore = 300;
    board.state = 1;
    board.update();
    assertEquals(2, board.level);
    assertTrue(board.levelUp);
    assertEquals(1, board.bonusSteps);
    // A second check at the same score leaves the level alone: it rises once per 300 passed.
    board.state = 1;
    board.update();
    assertEquals("no second rise at the same score", 2, board.level);
  }

  @Test
  public void timeOutFallsOutToGameOverAndStopsTheClock() {
    GemBoard board = board(1, Phone::twoMoves);
    board.timeLeft = 2;
    // The level-1 drain of 2 empties the clock in one tick, so the board goes to state 4 with
    // gameOver set.
    board.update();
    assertEquals(4, board.state);
    assertTrue(board.gameOver);
    int time = board.timeLeft;
    tickUntil(board, 7);
    assertEquals(time, board.timeLeft);
    for (Cell gem : board.gemPositions) {
      assertTrue(gem.row > 8 * 21);
    }
  }

  @Test
  public void boardWithNoMoveRestartsTheSameLevelKeepingScoreAndClock() {
    GemBoard board = board(2, Phone::noMove);
    board.totalScore = 450;
    board.timeLeft = 2000;
    board.state = 1;
    // With no move left, the board goes to state 4 without gameOver, then drops in a new layout at
    // the same level.
    board.update();
    assertEquals(4, board.state);
    assertFalse(board.gameOver);
    tickUntil(board, 1);
    assertEquals(2, board.level);
    assertEquals(450, board.totalScore);
    assertTrue("the clock is kept: " + board.timeLeft, board.timeLeft < 2000 && board.timeLeft > 1500);
    assertTrue("the gems drop in again", board.gemTimers[0] > 0);
  }
}
