/*
 * Drives the whole game through Phone's helpers. Each test starts it fresh in the headless host,
 * presses keys on the phone's event thread, and reads private fields of the canvas, menu, game
 * screen and board by reflection. Tests poll with waitFor because the game advances on its own
 * timer, and frames() forces paints so that a paint error reaches Phone.errors. The After check
 * fails any test that leaves an uncaught or printed error behind. Boards are laid out with
 * Phone.twoMoves or Phone.noMove, so moves, runs and scores are known before the keys are pressed.
 */
package brisavo;

import static brisavo.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** One test a job of the game, each played on the phone from a fresh start. */
public class GameJobsTest {

  /**
   * Reads the main menu's private selection index by reflection; this and the two flag readers
   * below fail if a field is renamed or changes type.
   */
  private static int menuIndex() {
    return (Integer) get(canvas.menuScreen, "menuIndex");
  }

  private static boolean menuFlag(String name) {
    return (Boolean) get(canvas.menuScreen, name);
  }

  private static boolean gameFlag(String name) {
    // BrisaVoScreen.instance is the running game screen, whose private booleans include dragging,
    // helpShown and exitDialogShown.
    return (Boolean) get(BrisaVoScreen.instance, name);
  }

  /** Drops a board with a move in again and waits until it rests: the game's timer is running. */
  private static void dropAgain(GemBoard board) {
    // Layout, timers and state are set in one event-thread step, so no tick sees a half-laid
    // board.
    onPhone(() -> {
      layGems(board, Phone::twoMoves);
      // Nonzero gem timers together with state 1 make the board drop its gems in again, which
      // gives the clock ticks in which it could move.
      Arrays.fill(board.gemTimers, 100);
      board.state = 1;
    });
    waitFor("the gems at rest", () -> board.state == 0);
  }

  @After
  public void noErrors() {
    // Phone collects uncaught thread errors and host-printed stack lines through brisavo; an empty
    // list prints as "[]".
    assertEquals("errors", "[]", errors.toString());
  }

  /** From the board at rest with the twoMoves layout and the cursor at (4,4): swaps (4,5) up. */
  private static void swapIntoRun() {
    // From (4,4): DOWN to (4,5), FIRE selects it, UP back to (4,4), FIRE swaps, moving the type-6
    // gem beside the two 6s at columns 2 and 3 of row 4.
    press(DOWN, FIRE, UP, FIRE);
  }

  @Test
  public void titlePlaysThroughToTheMainMenu() throws Exception {
    start();
    // Kept before the hand-over replaces it, so its final phase can still be read.
    Object title = canvas.currentScreen;
    assertTrue(title instanceof TitleScene);
    waitFor("the main menu", () -> canvas.currentScreen == canvas.menuScreen);
    assertEquals(60, get(title, "phase"));
    // rowIndex is static; Phone.begin resets it to 0 before each start, and after the title it
    // stands at 32.
    assertEquals("background rows 1 to 32 shown", 32, read(TitleScene.class, null, "rowIndex"));
    frames();
  }

  @Test
  public void mainMenuCyclesItsFiveEntriesWithWrap() throws Exception {
    toMenu();
    // Code 54 steps right as RIGHT does: four steps right from entry 0 reach entry 4.
    press(RIGHT, 54, RIGHT, RIGHT);
    assertEquals(4, menuIndex());
    // Stepping right from the last entry wraps to 0, and left from 0 wraps back to 4.
    press(RIGHT);
    assertEquals(0, menuIndex());
    press(LEFT);
    assertEquals(4, menuIndex());
    // Code 52 steps left: 4 becomes 3.
    press(52);
    assertEquals(3, menuIndex());
    int offset = (Integer) get(canvas.menuScreen, "animOffset");
    frames();
    assertNotEquals("the cover scrolls", offset, get(canvas.menuScreen, "animOffset"));
  }

  @Test
  public void newGameDropsInAFreshBoard() throws Exception {
    toMenu();
    press(FIRE);
    assertSame(BrisaVoScreen.instance, canvas.currentScreen);
    GemBoard board = board();
    assertEquals(1, board.level);
    assertEquals(0, board.totalScore);
    // The clock starts full at 3600, as GemBoardTest shows; the lower bound allows for ticks that
    // drain it before this read.
    assertTrue("full clock: " + board.timeLeft, board.timeLeft > 3400 && board.timeLeft <= 3600);
    assertEquals(4, canvas.cursor.position.column);
    assertEquals(4, canvas.cursor.position.row);
    waitFor("the board at rest", () -> board.state == 0);
    assertFalse(board.gameOver);
  }

  @Test
  public void helpOpensFromTheMenuAndRightSoftClosesIt() throws Exception {
    toMenu();
    // One step right from entry 0 is entry 1, Help.
    press(RIGHT, FIRE);
    assertTrue(menuFlag("showingHelp"));
    frames();
    press(RIGHT_SOFT);
    assertFalse(menuFlag("showingHelp"));
  }

  @Test
  public void aboutOpensFromTheMenuAndRightSoftClosesIt() throws Exception {
    toMenu();
    press(RIGHT, RIGHT, FIRE);
    assertTrue(menuFlag("showingAbout"));
    frames();
    press(RIGHT_SOFT);
    assertFalse(menuFlag("showingAbout"));
  }

  @Test
  public void visitPortalPromptGoesBackOrVisitsAndExits() throws Exception {
    toMenu();
    // Two steps left from 0 wrap to entry 3, whose prompt uses the showingExit flag.
    press(LEFT, LEFT, FIRE);
    assertTrue(menuFlag("showingExit"));
    frames();
    press(RIGHT_SOFT);
    assertFalse(menuFlag("showingExit"));
    assertFalse(ended());
    // FIRE reopens the prompt and LEFT_SOFT accepts it: the game makes a platform request, which
    // the host reports into Phone.messages, and then ends.
    press(FIRE, LEFT_SOFT);
    waitFor("the portal request", () -> messages.toString().contains("http://portal.example/gamecms/go/jpgd"));
    assertTrue(ended());
  }

  @Test
  public void quitFromTheMenuAsksThenEnds() throws Exception {
    toMenu();
    // One step left wraps to entry 4, Quit; in this prompt LEFT_SOFT declines, the reverse of the
    // portal prompt.
    press(LEFT, FIRE);
    assertTrue(menuFlag("showingExit"));
    press(LEFT_SOFT);
    assertFalse("no goes back", menuFlag("showingExit"));
    // RIGHT_SOFT accepts, which shows the promo dialog first; the second RIGHT_SOFT ends the game
    // without a platform request.
    press(FIRE, RIGHT_SOFT);
    assertEquals("yes shows the promo", 1, get(canvas.menuScreen, "dialogIndex"));
    frames();
    assertFalse(ended());
    press(RIGHT_SOFT);
    assertTrue(ended());
    assertFalse(messages.toString().contains("portal"));
  }

  @Test
  public void cursorMovesOneCellAndWrapsAtEachEdge() throws Exception {
    toMenu();
    newGame();
    Cell cursor = canvas.cursor.position;
    // RIGHT then code 50 takes (4,4) to (5,3), so 50 moves up; below, 52 moves left and 56 moves
    // down.
    press(RIGHT, 50);
    assertEquals(5, cursor.column);
    assertEquals(3, cursor.row);
    press(52, 56);
    assertEquals(4, cursor.column);
    assertEquals(4, cursor.row);
    // Four steps left reach column 0 and the fifth wraps to 7; the vertical checks below repeat
    // this with rows.
    press(LEFT, LEFT, LEFT, LEFT, LEFT);
    waitFor("left edge wraps to the right", () -> cursor.column == 7);
    press(RIGHT);
    waitFor("right edge wraps to the left", () -> cursor.column == 0);
    press(UP, UP, UP, UP, UP);
    waitFor("top edge wraps to the bottom", () -> cursor.row == 7);
    press(DOWN);
    waitFor("bottom edge wraps to the top", () -> cursor.row == 0);
  }

  @Test
  public void swapsClearRunsOrSlideBack() throws Exception {
    toMenu();
    newGame();
    GemBoard board = board();
    onPhone(() -> layGems(board, Phone::twoMoves));
    // DOWN to (4,5), FIRE selects it, and FIRE on the same cell cancels the selection.
    press(DOWN, FIRE, FIRE);
    assertFalse("the same cell again cancels", gameFlag("dragging"));
    // (6,5) is not a neighbour of (4,5), so FIRE there moves the selection instead of starting a
    // swap.
    press(FIRE, RIGHT, RIGHT, FIRE);
    frames();
    Cell selected = (Cell) get(BrisaVoScreen.instance, "selectedCell");
    assertEquals("another cell moves the selection", 6, selected.column);
    assertEquals(0, board.state);
    // Back at (4,5): FIRE selects it, UP, FIRE swaps it into the row-4 run of three.
    press(LEFT, LEFT, FIRE, UP, FIRE);
    waitFor("the run cleared", () -> board.totalScore > 0 && board.state == 0);
    // A run of three at level 1 scores 10.
    assertEquals(10, board.totalScore);
    assertEquals(10, board.effects[0].score);
    // Row 4 clears and the gems above fall into it; (4,5) below it keeps the gem swapped down from
    // (4,4), noMove(4,4).
    assertEquals("the gem from above sits in (4,5)", noMove(4, 4), board.gemAt(4, 5));
    int left = board.gemAt(4, 4), right = board.gemAt(5, 4);
    // (4,4) swapped with (5,4) forms no run, so the swap animates in state 2 and then slides back,
    // scoring nothing.
    press(FIRE, RIGHT, FIRE);
    assertEquals(2, board.state);
    frames();
    waitFor("the swap slid back", () -> board.state == 0);
    assertEquals(left, board.gemAt(4, 4));
    assertEquals(right, board.gemAt(5, 4));
    assertEquals(10, board.totalScore);
  }

  @Test
  public void scoreAddsTimeAndRaisesTheLevelThenANewGameStartsOver() throws Exception {
    toMenu();
    newGame();
    GemBoard board = board();
    onPhone(() -> {
      layGems(board, Phone::twoMoves);
      // 290 plus the run's 10 reaches 300, enough for level 2; a clock of 1000 leaves room to see
      // the time bonus.
      board.totalScore = 290;
      board.timeLeft = 1000;
    });
    swapIntoRun();
    waitFor("the level up", () -> board.level == 2);
    frames();
    assertEquals(300, board.totalScore);
    assertTrue("a run adds time: " + board.timeLeft, board.timeLeft > 1000);
    assertEquals(1, board.bonusSteps);
    // Three LEFT_SOFT presses open the in-game menu on its first entry and confirm the way back to
    // the main menu.
    press(LEFT_SOFT, LEFT_SOFT, LEFT_SOFT);
    assertSame("back in the main menu", canvas.menuScreen, canvas.currentScreen);
    // The new game reuses the same GemBoard object, so the reference held above sees the reset
    // fields.
    newGame();
    assertEquals(1, board.level);
    assertEquals(0, board.totalScore);
    assertEquals(0, board.bonusSteps);
    onPhone(() -> {
      layGems(board, Phone::twoMoves);
      board.totalScore = 290;
    });
    swapIntoRun();
    waitFor("the level up of the new game", () -> board.level == 2);
  }

  @Test
  public void timeOutEndsTheGameAndAnyKeyReturnsToTheMenu() throws Exception {
    toMenu();
    newGame();
    GemBoard board = board();
    // Level 1 drains 2 a tick, so the next tick empties the clock.
    onPhone(() -> board.timeLeft = 2);
    waitFor("the game-over picture", () -> board.state == 7);
    assertTrue(board.gameOver);
    frames();
    // Gem 0 has fallen past the eighth row of 21-unit cells, out of the board.
    assertTrue("the gems fell out", board.gemPositions[0].row > 8 * 21);
    press(UP);
    assertSame(canvas.menuScreen, canvas.currentScreen);
    newGame();
    assertFalse(board.gameOver);
    assertEquals(1, board.level);
    assertTrue(board.timeLeft > 3000);
  }

  @Test
  public void boardWithNoMoveRestartsTheLevelKeepingScoreAndClock() throws Exception {
    toMenu();
    newGame();
    GemBoard board = board();
    onPhone(() -> {
      layGems(board, Phone::noMove);
      board.totalScore = 120;
      board.timeLeft = 2000;
      board.state = 1;
    });
    // State 0 alone would also match the board before the check; requiring gem 63 beyond the board
    // waits for the fall-out and refill.
    waitFor("the refilled board at rest", () -> board.state == 0 && board.gemPositions[63].row > 8 * 21);
    assertEquals(1, board.level);
    assertEquals(120, board.totalScore);
    // Below 2000 because the clock kept running, above 1000 because the refill did not restore it.
    assertTrue("the clock is kept: " + board.timeLeft, board.timeLeft < 2000 && board.timeLeft > 1000);
    assertFalse(board.gameOver);
  }

  @Test
  public void pauseAndTheInGameMenuStopTheClock() throws Exception {
    toMenu();
    newGame();
    GemBoard board = board();
    // RIGHT_SOFT toggles the pause; dropAgain gives the timer ticks in which a running clock would
    // drop.
    press(RIGHT_SOFT);
    assertTrue(BrisaVoScreen.paused);
    frames();
    int time = board.timeLeft;
    dropAgain(board);
    assertEquals(time, board.timeLeft);
    press(RIGHT_SOFT);
    assertFalse(BrisaVoScreen.paused);
    waitFor("the clock runs", () -> board.timeLeft < time);
    // LEFT_SOFT opens the in-game menu, which also holds the clock; RIGHT_SOFT then closes it and
    // leaves the game unpaused.
    press(LEFT_SOFT);
    assertTrue(BrisaVoScreen.menuOpen);
    int menuTime = board.timeLeft;
    dropAgain(board);
    assertEquals(menuTime, board.timeLeft);
    press(RIGHT_SOFT);
    assertFalse(BrisaVoScreen.menuOpen);
    assertFalse(BrisaVoScreen.paused);
  }

  @Test
  public void inGameMenuOffersHelpBackToMenuAndQuit() throws Exception {
    toMenu();
    newGame();
    // UP from the first entry wraps to the last, index 2.
    press(LEFT_SOFT, UP);
    assertFalse("opening the menu selects no cell", gameFlag("dragging"));
    assertEquals("up wraps to 游戏帮助", 2, get(BrisaVoScreen.instance, "menuIndex"));
    press(FIRE);
    assertTrue(gameFlag("helpShown"));
    frames();
    press(RIGHT_SOFT);
    assertFalse(gameFlag("helpShown"));
    press(DOWN);
    assertEquals("down wraps to 退回菜单", 0, get(BrisaVoScreen.instance, "menuIndex"));
    // FIRE on entry 0 opens its prompt, where RIGHT_SOFT declines.
    press(FIRE);
    assertTrue(gameFlag("exitDialogShown"));
    frames();
    press(RIGHT_SOFT);
    assertFalse("否 goes back", gameFlag("exitDialogShown"));
    assertSame(BrisaVoScreen.instance, canvas.currentScreen);
    // On entry 1, LEFT_SOFT opens the prompt like FIRE; there LEFT_SOFT declines and RIGHT_SOFT
    // accepts, showing the promo before the portal request.
    press(DOWN, LEFT_SOFT);
    assertTrue(gameFlag("exitDialogShown"));
    frames();
    press(LEFT_SOFT);
    assertFalse("否 goes back", gameFlag("exitDialogShown"));
    press(FIRE, RIGHT_SOFT);
    assertEquals("是 shows the promo", 1, get(BrisaVoScreen.instance, "dialogStep"));
    frames();
    assertFalse(ended());
    press(LEFT_SOFT);
    waitFor("the portal request", () -> messages.toString().contains("http://games.portal.example/gamecms/go/jpgd"));
    assertTrue(ended());
  }

  @Test
  public void hidingTheCanvasPausesTheGameUntilItIsShownAgain() throws Exception {
    toMenu();
    newGame();
    GemBoard board = board();
    press(LEFT_SOFT);
    Display display = Display.getDisplay(midlet);
    // Showing another Displayable hides the canvas, as an incoming call would.
    display.setCurrent(new Form("call"));
    // The canvas drops its timer once hidden and makes a new one when shown again.
    waitFor("the canvas hidden", () -> get(canvas, "timer") == null);
    assertTrue(BrisaVoScreen.paused);
    // Hiding the canvas closes the in-game menu opened above and leaves the game paused, even
    // after it is shown again.
    assertFalse(BrisaVoScreen.menuOpen);
    display.setCurrent(canvas);
    waitFor("the canvas shown", () -> canvas.isShown() && get(canvas, "timer") != null);
    assertSame(BrisaVoScreen.instance, canvas.currentScreen);
    assertTrue(BrisaVoScreen.paused);
    int time = board.timeLeft;
    dropAgain(board);
    assertEquals(time, board.timeLeft);
  }

  private static byte[] record(String store) throws Exception {
    // Opening with false requires the store to exist already; only record 1 is read.
    RecordStore records = RecordStore.openRecordStore(store, false);
    byte[] data = records.getRecord(1);
    records.closeRecordStore();
    return data;
  }

  private static void write(String store, byte[] data) throws Exception {
    RecordStore records = RecordStore.openRecordStore(store, true);
    // The first write adds record 1 and later writes replace it, so each store holds one record.
    if (records.getNumRecords() == 0) {
      records.addRecord(data, 0, data.length);
    } else {
      records.setRecord(1, data, 0, data.length);
    }
    records.closeRecordStore();
  }

  private static void assertDefaultTable(byte[] table) throws Exception {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(table));
    // The default table has five entries in order, each a UTF name "1." to "5." followed by a zero
    // int.
    for (int i = 1; i <= 5; i++) {
      assertEquals(i + ".", in.readUTF());
      assertEquals(0, in.readInt());
    }
  }

  @Test
  public void recordStoresAreMadeOnFirstStartAndReadOnLaterStarts() throws Exception {
    toMenu();
    RecordStore settings = RecordStore.openRecordStore("Settings", false);
    // After a first start, Settings holds four records and the first byte of record 1 is 1.
    assertEquals(4, settings.getNumRecords());
    assertEquals(1, settings.getRecord(1)[0]);
    settings.setRecord(2, new byte[] {0}, 0, 1);
    settings.closeRecordStore();
    assertEquals("setting 2 is read from record 2", 0, SettingsStore.loadSetting(2));
    assertEquals("开", canvas.statusText);
    assertDefaultTable(record("HighScores"));
    assertEquals(0, canvas.menuScreen.roleLevel);

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // The "sgddp" store holds the menu's role level as one int, read back on the next start.
    out.writeInt(7);
    write("sgddp", bytes.toByteArray());
    // Resetting the buffer reuses the same DataOutputStream for the high-score table: names P0 to
    // P4 with scores 500 down to 496.
    bytes.reset();
    for (int i = 0; i < 5; i++) {
      out.writeUTF("P" + i);
      out.writeInt(500 - i);
    }
    write("HighScores", bytes.toByteArray());
    // restart keeps the in-memory record stores, so the written bytes are what the game reads.
    restart();
    assertEquals(7, canvas.menuScreen.roleLevel);
    HighScoreTable table = (HighScoreTable) get(canvas.menuScreen, "scores");
    assertEquals("P4", table.names[4]);
    assertEquals(496, table.scores[4]);

    // A UTF length of 9 followed by only one byte cannot be read, so on the next start the game
    // writes the default table back.
    write("HighScores", new byte[] {0, 9, 'x'});
    restart();
    assertDefaultTable(record("HighScores"));
  }

  @Test
  public void hostClosesTheRunningGame() throws Exception {
    toMenu();
    newGame();
    // The host destroys the running game on its event thread; the MIDlet clears gameCanvas and the
    // host's current MIDlet changes.
    close();
    assertNull(midlet.gameCanvas);
    assertTrue(ended());
  }
}
