/*
 * Runs an 8 by 8 match-three board as a state machine that advances one tick per update call.
 * startLevel fills the board with no ready-made runs of three and gives each cell a drop-in
 * countdown. State 1 counts these down, then scores runs; if there are none, it looks for a swap
 * that would make one, keeping it as a hint or starting the fall-out. State 2 animates and applies
 * a swap, reverting it on no match, and state 3 removes matched gems, shifts the rest down and
 * adds new ones. All grid arrays use index row * boardSize + column.
 */
package brisavo;

import java.util.Random;

final class GemBoard {
  // tuning constants
  private Random random = new Random();
  /**
   * Pixel size of one cell; positions, fall shifts and effect placement are all multiples of it.
   */
  private int cellSize = 21;
  private int decayBase = 21;
  /**
   * Pixels a swapping gem moves per tick. With cellSize 21, the swap completes once moveCounter
   * exceeds 21 / 8 = 2, on the third tick.
   */
  private int slideStep = 8;
  /**
   * Used for levelGoal and also as the total-score step that triggers a level-up in state 1.
   */
  private int levelGoalBase = 300;
  private int timeBonusBase = 80;
  /**
   * Clock for a fresh timed level; addScore caps the clock at 4200.
   */
  int startingTime = 3600;
  private int timeDrain = 2;
  private int scoreBase = 10;
  /**
   * The 64-element arrays hold boardSize * boardSize cells, so they fit only while this is 8.
   */
  int boardSize = 8;
  private int gemTypes = 7;
  private int effectRiseCells = 5;
  private int timedFromLevel = 1;
  /**
   * effects is a ring of this many slots; addEffect wraps to slot 0 when it reaches the end.
   */
  int maxEffects = 32;

  // board state
  int combo;
  /**
   * In cursorPosition and selectionPosition, 0 moves the cursor gem up, 1 down, 2 left and 3
   * right.
   */
  int moveDirection;
  int level;
  int timeLeft;
  /**
   * Number of runs scored since the board last settled with no runs. It multiplies both points and
   * time bonus, so chain reactions pay more.
   */
  private int cascadeCount;
  int effectCount;
  PlayerData[] effects;
  Cell[] gemPositions;
  Cell[] gemOffsets;
  private Cell hintCell;
  private Cell lastFrom;
  private Cell lastTo;
  Cell cursor;
  Cell selection;
  private boolean pendingMatch;
  boolean animating;
  int totalScore;
  int bonusSteps;
  int levelScore;
  /**
   * 1 dropping, 2 swapping, 3 collapsing, 4 and 5 falling out; 0 is set when the board settles
   * with no runs, and state 4 sets 7 once the game is over.
   */
  int state;
  int levelGoal;
  int moveCounter;
  /**
   * 0 means unmatched, otherwise 1 + gem type, so gem type 0 still marks as 1.
   */
  int[] matchMarks;
  private int[] gems;
  /**
   * Per-cell countdown that state 1 lowers to 0. startLevel sets it, and the collapse in state 3
   * raises it by multiples of cellSize.
   */
  int[] gemTimers;
  boolean swapBack;
  boolean timed;
  boolean gameOver;
  boolean newLevel;
  boolean levelUp;

  {
    this.effects = new PlayerData[this.maxEffects];
    this.gemPositions = new Cell[64];
    this.gemOffsets = new Cell[64];
    this.hintCell = new Cell(0, 0);
    this.lastFrom = new Cell(0, 0);
    this.lastTo = new Cell(0, 0);
    this.cursor = new Cell(0, 0);
    this.selection = new Cell(0, 0);
    this.matchMarks = new int[64];
    this.gems = new int[64];
    this.gemTimers = new int[64];
  }

  final PlayerData getEffect(int i) {
    // Any out-of-range index falls back to slot 0 rather than throwing.
    return i < 0 || i >= this.effectCount ? this.effects[0] : this.effects[i];
  }

  // setup/start level
  final void startLevel() {
    this.pendingMatch = false;
    this.gameOver = false;
    this.state = 1;
    this.swapBack = false;
    this.timed = this.level >= this.timedFromLevel;
    this.combo = 0;
    this.effectCount = 0;
    this.cascadeCount = 0;
    this.levelUp = false;
    // Only a fresh level resets levelScore and the clock; otherwise the board is redealt with the
    // current clock kept.
    if (this.newLevel) {
      this.levelScore = 0;
      this.timeLeft = this.timed ? this.startingTime : 0;
    }
    this.moveCounter = 0;
    this.moveDirection = 0;
    // Level 0 needs 300 points and level 1 needs 600.
    this.levelGoal = (this.level + 1) * this.levelGoalBase;

    // fill board randomly, avoid immediate matches
    for (int col = 0; col < this.boardSize; col++) {
      for (int row = 0; row < this.boardSize; row++) {
        this.gems[row * this.boardSize + col] = randomGem();
        // Rerolls until the gem forms no run of three within two cells of it, vertically or
        // horizontally.
        while (hasMatchAt(col, row)) {
          this.gems[row * this.boardSize + col] = randomGem();
        }
      }
    }

    // stagger gem drop-in timers
    for (int col = 0; col < this.boardSize; col++) {
      // Each column starts at 168 plus 0..84, and each cell upward adds another 21..84. For
      // example, 168 + 30 gives the bottom row 198, and adding 50 gives the row above 248, so
      // higher gems arrive later.
      int timerVal = this.cellSize * this.boardSize + randomInt(0, this.cellSize << 2);
      int idx = (this.boardSize - 1) * this.boardSize + col;
      for (int row = this.boardSize - 1; row >= 0; row--) {
        timerVal += randomInt(this.cellSize, this.cellSize << 2);
        this.gemTimers[idx] = timerVal;
        idx -= this.boardSize;
      }
    }
  }

  private int randomGem() {
    // randomInt yields 0..100 inclusive, and % 7 maps that to a gem type 0..6.
    return randomInt(0, 100) % this.gemTypes;
  }

  // check if placing a gem creates a 3-in-a-row
  private boolean hasMatchAt(int col, int row) {
    // vertical check
    int rowEnd = row + 2;
    // The window is clamped to the board. At row 7 it spans rows 5..7 and checks only r = 5; at
    // row 1 it spans 0..3 and checks r = 0 and 1.
    int rowStart = row - 2;
    if (rowStart < 0) rowStart = 0;
    if (rowEnd > this.boardSize - 1) rowEnd = this.boardSize - 1;
    int vertMatch = 0;
    int checkIdx = rowStart * this.boardSize + col;
    // Each step compares three consecutive cells starting at r; stopping at rowEnd - 2 keeps reads
    // inside the column.
    for (int r = rowStart; r <= rowEnd - 2; checkIdx += this.boardSize, r++) {
      if (this.gems[checkIdx] == this.gems[checkIdx + this.boardSize]
          && this.gems[checkIdx] == this.gems[checkIdx + (this.boardSize << 1)]) {
        vertMatch = 1;
        break;
      }
    }

    if (vertMatch == 0) {
      // horizontal check
      int colEnd = col + 2;
      int colStart = col - 2;
      if (colStart < 0) colStart = 0;
      if (colEnd > this.boardSize - 1) colEnd = this.boardSize - 1;
      int horizMatch = 0;
      checkIdx = row * this.boardSize + colStart;
      for (int c = colStart; c <= colEnd - 2; checkIdx++, c++) {
        if (this.gems[checkIdx] == this.gems[checkIdx + 1]
            && this.gems[checkIdx] == this.gems[checkIdx + 2]) {
          horizMatch = 1;
          break;
        }
      }
      if (horizMatch != 0) {
        return true;
      }
      return false;
    }
    return true;
  }

  final int gemAt(int col, int row) {
    return this.gems[row * this.boardSize + col];
  }

  // mark matched cells in matchMarks
  private boolean markMatches() {
    // Cleared first so marks from an earlier pass do not carry over.
    for (int i = 0; i < 64; i++) {
      this.matchMarks[i] = 0;
    }
    // horizontal runs
    for (int col = 0; col < this.boardSize - 2; col++) {
      for (int row = 0; row < this.boardSize; row++) {
        if (gemAt(col, row) == gemAt(col + 1, row) && gemAt(col, row) == gemAt(col + 2, row)) {
          int midIdx = row * this.boardSize + col;
          // A cell in both a row run and a column run gets the same value from both passes,
          // because both runs share its gem type.
          int markValue = 1 + gemAt(col, row);
          this.matchMarks[midIdx + 2] = markValue;
          this.matchMarks[midIdx + 1] = markValue;
          this.matchMarks[midIdx] = markValue;
        }
      }
    }
    // vertical runs
    for (int col = 0; col < this.boardSize; col++) {
      for (int row = 0; row < this.boardSize - 2; row++) {
        if (gemAt(col, row) == gemAt(col, row + 1) && gemAt(col, row) == gemAt(col, row + 2)) {
          int midIdx = row * this.boardSize + col;
          int belowIdx = midIdx + this.boardSize;
          int twoBelowIdx = midIdx + 2 * this.boardSize;
          int markValue = 1 + gemAt(col, row);
          this.matchMarks[twoBelowIdx] = markValue;
          this.matchMarks[belowIdx] = markValue;
          this.matchMarks[midIdx] = markValue;
        }
      }
    }
    // Always returns true; callers ignore the result.
    return true;
  }

  // resolve matches, award effects; returns number of scored runs
  private int resolveMatches() {
    int effect = 0;
    // horizontal scan
    for (int row = this.boardSize - 1; row >= 0; row--) {
      // Rows are scanned bottom-up, and a run is a stretch of equal nonzero marks, so adjacent
      // runs of different types stay separate.
      int idx = row * this.boardSize;
      int col = 0;
      while (col < this.boardSize) {
        if (this.matchMarks[idx] <= 0) { col++; idx++; continue; }
        int type = this.matchMarks[idx];
        int runStart = col;
        do {
          col++;
          idx++;
        } while (col < this.boardSize && this.matchMarks[idx] == type);
        int runLen = col - runStart;
        if (runLen >= 3) {
          // Places the effect at the run's middle column. A run over columns 2..5 has runLen 4,
          // and its effect goes at column 4.
          addEffect(addScore(runLen), runStart + runLen / 2, row);
          effect++;
        }
      }
    }
    // vertical scan
    int effect2 = 0;
    // A gem in both a row run and a column run is scored once in each scan.
    for (int col = 0; col < this.boardSize; col++) {
      int idx = (this.boardSize - 1) * this.boardSize + col;
      for (int row = this.boardSize - 1; row >= 0; ) {
        if (this.matchMarks[idx] <= 0) { row--; idx -= this.boardSize; continue; }
        int type = this.matchMarks[idx];
        int runEnd = row;
        do {
          row--;
          idx -= this.boardSize;
        } while (row >= 0 && this.matchMarks[idx] == type);
        // The loop stops one row above the run. Rows 7, 6 and 5 give runEnd 7, row 4 and runLen 3,
        // with the effect at row 6.
        int runLen = runEnd - row; // inclusive
        if (runLen >= 3) {
          addEffect(addScore(runLen), col, runEnd - runLen / 2);
          effect2++;
        }
      }
    }
    return effect + effect2;
  }

  private int randomInt(int min, int max) {
    int r = this.random.nextInt();
    if (r < 0) {
      r = -r;
    }
    // The absolute value modulo the range width gives an inclusive range. For example,
    // randomInt(-2, 2) takes r % 5, which is 0..4, and shifts it to -2..2.
    return r % (max + 1 - min) + min;
  }

  // ===== MAIN UPDATE =====
  final void update() {
    switch (this.state) {
      // ---- STATE 1: dropping gems into place ----
      case 1: {
        // Each tick subtracts 21 + combo * 3, and combo grows every tick, so steps go 21, 24, 27
        // and so on. A timer of 198 reaches 0 on the seventh tick.
        boolean stillFalling = false;
        for (int col = 0; col < this.boardSize; col++) {
          for (int row = 0; row < this.boardSize; row++) {
            if (this.gemTimers[row * this.boardSize + col] > 0) {
              this.gemTimers[row * this.boardSize + col] -= this.decayBase + this.combo * 3;
              if (this.gemTimers[row * this.boardSize + col] <= 0) {
                this.gemTimers[row * this.boardSize + col] = 0;
              }
              stillFalling = true;
            }
          }
        }
        this.combo++;

        if (!stillFalling) {
          // board settled: check for matches
          this.animating = false;
          this.pendingMatch = false;
          this.combo = 0;
          markMatches();
          // Runs found on a settled board are scored now, and state 3 collapses them; only a board
          // without runs goes on to the hint search.
          if (resolveMatches() <= 0) {
            // no matches remain; enter hint mode
            this.state = 0;
            this.cascadeCount = 0;
            // scan for a valid swap (hint)
            Cell foundHint = new Cell(0, 0);
            // Tries swaps up, down, left, then right, in that order; the first swap that makes a
            // run becomes hintCell.
            boolean hasHint = false;
            outer:
            {
              for (int col = 0; col < this.boardSize; col++) {
                for (int row = 1; row < this.boardSize; row++) {
                  Cell a = new Cell(col, row);
                  Cell b = new Cell(col, row - 1);
                  // trySwap restores both cells, so the search leaves the board unchanged.
                  boolean swaps = trySwap(a, b);
                  a.column = this.lastFrom.column;
                  a.row = this.lastFrom.row;
                  b.column = this.lastTo.column;
                  b.row = this.lastTo.row;
                  if (swaps) {
                    foundHint.column = col;
                    foundHint.row = row;
                    this.hintCell.column = foundHint.column;
                    this.hintCell.row = foundHint.row;
                    hasHint = true;
                    break outer;
                  }
                }
              }
              if (!hasHint) {
                // try swapping downward
                for (int col = 0; col < this.boardSize; col++) {
                  for (int row = 0; row < this.boardSize - 1; row++) {
                    Cell a = new Cell(col, row);
                    Cell b = new Cell(col, row + 1);
                    boolean swaps = trySwap(a, b);
                    a.column = this.lastFrom.column;
                    a.row = this.lastFrom.row;
                    b.column = this.lastTo.column;
                    b.row = this.lastTo.row;
                    if (swaps) {
                      foundHint.column = col;
                      foundHint.row = row;
                      this.hintCell.column = foundHint.column;
                      this.hintCell.row = foundHint.row;
                      hasHint = true;
                      break outer;
                    }
                  }
                }
              }
              if (!hasHint) {
                // try swapping left
                for (int col = 1; col < this.boardSize; col++) {
                  for (int row = 0; row < this.boardSize; row++) {
                    Cell a = new Cell(col, row);
                    Cell b = new Cell(col - 1, row);
                    boolean swaps = trySwap(a, b);
                    a.column = this.lastFrom.column;
                    a.row = this.lastFrom.row;
                    b.column = this.lastTo.column;
                    b.row = this.lastTo.row;
                    if (swaps) {
                      foundHint.column = col;
                      foundHint.row = row;
                      this.hintCell.column = foundHint.column;
                      this.hintCell.row = foundHint.row;
                      hasHint = true;
                      break outer;
                    }
                  }
                }
              }
              if (!hasHint) {
                // try swapping right
                for (int col = 0; col < this.boardSize - 1; col++) {
                  for (int row = 0; row < this.boardSize; row++) {
                    Cell a = new Cell(col, row);
                    Cell b = new Cell(col + 1, row);
                    boolean swaps = trySwap(a, b);
                    a.column = this.lastFrom.column;
                    a.row = this.lastFrom.row;
                    b.column = this.lastTo.column;
                    b.row = this.lastTo.row;
                    if (swaps) {
                      foundHint.column = col;
                      foundHint.row = row;
                      this.hintCell.column = foundHint.column;
                      this.hintCell.row = foundHint.row;
                      hasHint = true;
                      break outer;
                    }
                  }
                }
              }
            }
            this.hintCell.column = foundHint.column;
            this.hintCell.row = foundHint.row;
            if (!hasHint) {
              // no moves left: start fall-out animation
              this.startFall();
              this.newLevel = false;
            } else if (this.totalScore / this.levelGoalBase > this.bonusSteps) {
              // level up achieved
              this.level++;
              // totalScore is divided by 300 and compared with the level-ups granted so far. For
              // example, 650 / 300 = 2 > 1 raises the level and sets bonusSteps to 2.
              this.newLevel = true;
              this.bonusSteps++;
              this.levelUp = true;
            }
          } else {
            this.swapBack = false;
            this.moveCounter = 0;
            this.state = 3;
          }
        }
        this.newLevel = false;
        break;
      }

      // ---- STATE 2: swapping two gems ----
      case 2:
        // After a failed swap, moveCounter counts back down so the gems slide back before state 0.
        if (this.swapBack) {
          this.moveCounter--;
          if (this.moveCounter <= 0) {
            this.state = 0;
            this.swapBack = false;
          }
          break;
        }
        this.moveCounter++;
        // The gems are swapped in the array only after the slide animation completes.
        if (this.moveCounter > this.cellSize / this.slideStep) {
          int leftVal = gemAt(this.cursor.column, this.cursor.row);
          int rightVal = gemAt(this.selection.column, this.selection.row);
          setGem(this.cursor.column, this.cursor.row, rightVal);
          setGem(this.selection.column, this.selection.row, leftVal);
          markMatches();
          // resolveMatches scores runs here, before the collapse in state 3 removes them.
          if (resolveMatches() <= 0) {
            // no match after swap: swap back
            setGem(this.cursor.column, this.cursor.row, leftVal);
            setGem(this.selection.column, this.selection.row, rightVal);
            this.swapBack = true;
          } else {
            this.swapBack = false;
            this.moveCounter = 0;
            this.state = 3;
            // Resetting combo makes state 3 wait three full ticks before collapsing.
            this.combo = 0;
          }
        }
        break;

      // ---- STATE 3: cascading / removing matched gems ----
      case 3:
        this.combo++;
        if (this.combo >= 3) {
          this.animating = false;
          this.combo = 0;
          this.state = 1;
          // drop gems into column gaps
          for (int col = 0; col < this.boardSize; col++) {
            // Compacts each column from the bottom. readPos walks every cell upward, and writePos
            // searches upward for the next unmatched gem to copy down.
            int writePos = (this.boardSize - 1) * this.boardSize + col;
            int readPos = (this.boardSize - 1) * this.boardSize + col;
            for (int row = this.boardSize - 1; row >= 0; row--) {
              int shift = 0;
              // writePos >= col means its row is still 0 or more. Each matched cell skipped adds
              // cellSize to the distance the cells from here upward must fall.
              while (writePos >= col && this.matchMarks[writePos] > 0) {
                writePos -= this.boardSize;
                shift += this.cellSize;
              }
              if (shift > 0) {
                int tx = readPos;
                for (int r = row; r >= 0; r--) {
                  this.gemTimers[tx] += shift;
                  tx -= this.boardSize;
                }
              }
              // The source has run past the top row, so this cell gets a new gem, rerolled until
              // it makes no run. It and all cells above it wait one more cell of drop time.
              if (writePos < col) {
                do {
                  this.gems[readPos] = randomGem();
                } while (hasMatchAt(col, row));
                int tx = readPos;
                for (int r = row; r >= 0; r--) {
                  this.gemTimers[tx] += this.cellSize;
                  tx -= this.boardSize;
                }
              } else if (this.matchMarks[writePos] <= 0) {
                // Copies the nearest unmatched gem down, then moves writePos past it so each gem
                // is used once.
                this.gems[readPos] = this.gems[writePos];
                writePos -= this.boardSize;
              }
              readPos -= this.boardSize;
            }
          }
        }
        break;

      // ---- STATE 4: fall-animation (game over exit or board reset) ----
      case 4: {
        boolean stillFalling = false;
        int boardPixels = this.boardSize * this.cellSize;
        for (int col = 0; col < this.boardSize; col++) {
          for (int row = 0; row < this.boardSize; row++) {
            int idx = row * this.boardSize + col;
            // A gem keeps moving until its y passes the board's bottom edge at 8 * 21 = 168.
            if (this.gemPositions[idx].row <= boardPixels) {
              this.gemPositions[idx].column += this.gemOffsets[idx].column;
              this.gemPositions[idx].row += this.gemOffsets[idx].row;
              // Vertical speed grows by 3 each tick, so a gem starting at -8 first hops up and
              // then falls faster and faster.
              this.gemOffsets[idx].row += 3;
              stillFalling = true;
            }
          }
        }
        if (!stillFalling) {
          this.animating = false;
          // The same animation either redeals the board or, after the clock runs out, ends in
          // state 7.
          if (!this.gameOver) {
            startLevel();
          } else {
            this.state = 7;
          }
        }
        break;
      }

      // ---- STATE 5: fall-animation on copies of the positions ----
      case 5: {
        boolean stillFalling = false;
        int boardPixels = this.boardSize * this.cellSize;
        for (int col = 0; col < this.boardSize; col++) {
          for (int row = 0; row < this.boardSize; row++) {
            int idx = row * this.boardSize + col;
            Cell pos = new Cell(this.gemPositions[idx].column, this.gemPositions[idx].row);
            if (pos.row <= boardPixels) {
              Cell offset = new Cell(this.gemOffsets[idx].column, this.gemOffsets[idx].row);
              pos.column += offset.column;
              pos.row += offset.row;
              offset.row += offset.row;
              stillFalling = true;
            }
          }
        }
        if (!stillFalling) {
          this.animating = false;
          startLevel();
        }
        break;
      }
    }

    // scroll text effects upward
    if (this.effectCount > 0) {
      // Each effect rises 16 pixels per tick while row + 21 >= -105, which means row >= -126.
      for (int i = 0; i < this.effectCount; i++) {
        if (this.effects[i].location.row + this.cellSize
            >= -this.cellSize * this.effectRiseCells) {
          this.effects[i].location.row -= this.slideStep << 1;
        }
      }
    }

    // drain timed-mode clock
    if (!this.timed || this.gameOver) return;
    // The clock stops in untimed play, after game over, and while the game menu is open or the
    // game is paused.
    if (BrisaVoScreen.menuOpen || BrisaVoScreen.paused) return;
    // The drain grows by 2 per level up to level 4, then by 1 per level. Level 3 drains 6 per tick
    // and level 6 drains 8 + 2 = 10.
    if (this.level > 4) {
      this.timeLeft -= 4 * this.timeDrain + this.level - 4;
    } else {
      this.timeLeft -= this.level * this.timeDrain;
    }
    // Checking state != 4 keeps a fall-out already under way from being restarted every tick.
    if (this.timeLeft <= 0 && this.state != 4) {
      this.startFall();
      this.gameOver = true;
    }
  }

  // returns pixel screen-coords of the cursor gem (with swap-animation offset)
  final Cell cursorPosition() {
    // The cursor gem moves by 8 pixels per tick of moveCounter. For example, cursor (3, 2) with
    // moveCounter 2 and direction 3 is drawn at (63 + 16, 42) = (79, 42).
    int px = this.cursor.column * this.cellSize;
    int py = this.cursor.row * this.cellSize;
    int swapOffset = this.moveCounter * this.slideStep;
    switch (this.moveDirection) {
      case 0:
        py -= swapOffset;
        break;
      case 1:
        py += swapOffset;
        break;
      case 2:
        px -= swapOffset;
        break;
      case 3:
        px += swapOffset;
        break;
    }
    return new Cell(px, py);
  }

  // returns pixel screen-coords of the selection gem (negative offset)
  final Cell selectionPosition() {
    int px = this.selection.column * this.cellSize;
    int py = this.selection.row * this.cellSize;
    // The negated offset moves the selection gem the opposite way; selection (4, 2) in the same
    // case is drawn at 84 - 16 = 68.
    int swapOffset = -this.moveCounter * this.slideStep;
    switch (this.moveDirection) {
      case 0:
        py -= swapOffset;
        break;
      case 1:
        py += swapOffset;
        break;
      case 2:
        px -= swapOffset;
        break;
      case 3:
        px += swapOffset;
        break;
    }
    return new Cell(px, py);
  }

  private void setGem(int col, int row, int val) {
    this.gems[row * this.boardSize + col] = val;
  }

  // temporarily swap two cells and check for a match, then restore
  private boolean trySwap(Cell a, Cell b) {
    // Swaps two cells in place, tests for a run, then restores both, so gems is unchanged on
    // return.
    int aIdx = a.row * this.boardSize + a.column;
    int bIdx = b.row * this.boardSize + b.column;
    int aVal = this.gems[aIdx];
    int bVal = this.gems[bIdx];
    this.gems[aIdx] = bVal;
    this.gems[bIdx] = aVal;
    boolean matched = false;
    // Only the two moved cells can start a new run, so only their neighbourhoods are checked.
    if (hasMatchAt(a.column, a.row) || hasMatchAt(b.column, b.row)) {
      matched = true;
    }
    this.gems[aIdx] = aVal;
    this.gems[bIdx] = bVal;
    // Records the pair last tried; the hint search reads these back after each call.
    this.lastFrom.column = a.column;
    this.lastFrom.row = a.row;
    this.lastTo.column = b.column;
    this.lastTo.row = b.row;
    return matched;
  }

  /**
   * Fills the next effects slot with the points and a pixel location: the centre of the cell
   * horizontally and its bottom edge vertically, e.g. column 4 and row 6 give (94, 147).
   */
  private void addEffect(int score, int col, int row) {
    this.effects[this.effectCount].score = score;
    this.effects[this.effectCount].location.column = col * this.cellSize + this.cellSize / 2;
    this.effects[this.effectCount].location.row = row * this.cellSize + this.cellSize;
    this.effectCount++;
    // At 32 the index wraps, so later effects overwrite the earliest slots.
    if (this.effectCount >= this.maxEffects) {
      this.effectCount = 0;
    }
  }

  private int addScore(int matchLen) {
    // Incremented before use, so the first run of a settle cycle scores ×1 and the second ×2.
    this.cascadeCount++;
    // linear scoring formula based on level and base
    int base = this.scoreBase + this.scoreBase * (this.level - 1) / 2;
    int matchScore = base + (matchLen - 3) * base;
    // Each cell past three adds another base. At level 1, a run of 4 scores 20, or 40 if it is the
    // second run in the cascade.
    int points = matchScore * this.cascadeCount;
    this.totalScore += points;
    this.levelScore += points;

    if (this.timed) {
      // award time bonus for timed mode
      int timeBonus = this.timeBonusBase + (matchLen - 3) * this.timeBonusBase;
      timeBonus *= this.cascadeCount;
      this.timeLeft += timeBonus;
      if (this.timeLeft > 4200) {
        this.timeLeft = 4200;
      }
    }
    return points;
  }

  // start the "gems falling out" animation
  private void startFall() {
    // Switches to state 4 and gives every gem its grid pixel position and a random starting
    // velocity.
    this.state = 4;
    for (int col = 0; col < this.boardSize; col++) {
      for (int row = 0; row < this.boardSize; row++) {
        int idx = row * this.boardSize + col;
        this.gemPositions[idx].column = col * this.cellSize;
        this.gemPositions[idx].row = row * this.cellSize;
        // Horizontal drift is -2..2 and initial vertical speed is -8..4; negative vertical values
        // make the gem rise before gravity in state 4 pulls it down.
        this.gemOffsets[idx].column = randomInt(-2, 2);
        this.gemOffsets[idx].row = randomInt(-8, 4);
      }
    }
  }
}
