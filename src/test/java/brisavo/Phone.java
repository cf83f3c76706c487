package brisavo;

import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Runs the game in MicroEmulator's Headless host, the way a phone starts it, and presses its keys.
 */
final class Phone {
  static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

  /** Errors of the running game: uncaught in its threads, or printed by the host from a paint. */
  static final List<Throwable> errors = new Vector<Throwable>();
  /** What the host reported, platformRequest URLs among them. */
  static final List<String> messages = new Vector<String>();

  static {
    Thread.setDefaultUncaughtExceptionHandler((thread, error) -> errors.add(error));
    Message.addListener((level, title, text, error) -> messages.add(text));
    // The host prints what a paint throws; a printed stack through the game's code is an error.
    PrintStream err = System.err;
    System.setErr(new PrintStream(new OutputStream() {
      private final StringBuilder line = new StringBuilder();

      @Override
      public synchronized void write(int b) {
        err.write(b);
        if (b != '\n') {
          line.append((char) b);
        } else {
          if (line.toString().trim().startsWith("at brisavo.")) {
            errors.add(new AssertionError("printed error " + line));
          }
          line.setLength(0);
        }
      }
    }, true));
  }

  static GameMIDlet midlet;
  static GameCanvas canvas;

  /** Starts the game with new, empty record stores; a game still running is closed first. */
  static void start() {
    if (midlet != null && !ended()) {
      close();
    }
    begin();
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "brisavo.GameMIDlet"});
    shown();
  }

  /** The host closes the game, then starts it again on the same record stores. */
  static void restart() {
    close();
    begin();
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    shown();
  }

  private static void begin() {
    errors.clear();
    messages.clear();
    GameMIDlet.instance = null;
    // A phone starts each MIDlet in a new VM; here the title's static row counter starts over.
    set(TitleScene.class, null, "rowIndex", 0);
  }

  private static void shown() {
    waitFor("the game canvas is shown",
        () -> GameMIDlet.instance != null && GameMIDlet.instance.gameCanvas != null
            && GameMIDlet.instance.gameCanvas.isShown());
    midlet = GameMIDlet.instance;
    canvas = midlet.gameCanvas;
  }

  /** Starts the game and waits for the title to hand over to the main menu. */
  static void toMenu() {
    start();
    waitFor("the main menu", () -> canvas.currentScreen == canvas.menuScreen);
  }

  /** From the main menu, New game, then waits until the board has dropped in. */
  static void newGame() {
    press(FIRE);
    waitFor("the board at rest", () -> canvas.currentScreen == BrisaVoScreen.instance && board().state == 0);
  }

  /** Presses and releases the keys on the phone's event thread, where its paints run too. */
  static void press(int... keys) {
    onPhone(() -> {
      for (int key : keys) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
      }
    });
  }

  /** Paints two more frames of the current screen; what a paint throws fails the test. */
  static void frames() {
    for (int i = 0; i < 2; i++) {
      canvas.needsRepaint = true;
      canvas.repaint();
      canvas.serviceRepaints();
    }
    waitFor("the frames", () -> true);
  }

  interface Step {
    void run() throws Exception;
  }

  /** Runs the step on the phone's event thread, where the host closes a game too, and waits for it. */
  static void onPhone(Step step) {
    CountDownLatch done = new CountDownLatch(1);
    Throwable[] thrown = new Throwable[1];
    Display.getDisplay(midlet).callSerially(() -> {
      try {
        step.run();
      } catch (Throwable e) {
        thrown[0] = e;
      } finally {
        done.countDown();
      }
    });
    waitFor("the phone's event thread", () -> done.getCount() == 0);
    if (thrown[0] != null) {
      throw new AssertionError(thrown[0]);
    }
  }

  /** The host closes the game, as its Close MIDlet does. */
  static void close() {
    onPhone(() -> MIDletBridge.getMIDletAccess(midlet).destroyApp(true));
  }

  static void waitFor(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 30000;
    while (true) {
      if (!errors.isEmpty()) {
        throw new AssertionError("error while waiting for " + what, errors.get(0));
      }
      if (condition.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what);
      }
      Thread.yield();
    }
  }

  /** True once the host has ended the game and shown its launcher. */
  static boolean ended() {
    return MIDletBridge.getCurrentMIDlet() != midlet;
  }

  static GemBoard board() {
    return (GemBoard) get(BrisaVoScreen.instance, "board");
  }

  /** Lays out the gems, row by row, from a rule on (column, row). */
  static void layGems(GemBoard board, java.util.function.IntBinaryOperator rule) {
    int[] gems = (int[]) get(board, "gems");
    for (int row = 0; row < 8; row++) {
      for (int col = 0; col < 8; col++) {
        gems[row * 8 + col] = rule.applyAsInt(col, row);
      }
    }
  }

  /** No run and no move: (column + 3 * row) % 5. */
  static int noMove(int col, int row) {
    return (col + 3 * row) % 5;
  }

  /**
   * No run, two moves: with type 6 a swap of (4,5) up makes a run in row 4, and with type 5 a
   * swap of (7,6) down makes one in row 7, which clearing row 4 leaves in place.
   */
  static int twoMoves(int col, int row) {
    if (row == 4 && (col == 2 || col == 3) || row == 5 && col == 4) {
      return 6;
    }
    if (row == 7 && (col == 5 || col == 6) || row == 6 && col == 7) {
      return 5;
    }
    return noMove(col, row);
  }

  static Object get(Object owner, String name) {
    return read(owner.getClass(), owner, name);
  }

  static Object read(Class<?> type, Object owner, String name) {
    try {
      return field(type, name).get(owner);
    } catch (IllegalAccessException e) {
      throw new AssertionError(e);
    }
  }

  static void set(Class<?> type, Object owner, String name, Object value) {
    try {
      field(type, name).set(owner, value);
    } catch (IllegalAccessException e) {
      throw new AssertionError(e);
    }
  }

  private static Field field(Class<?> type, String name) {
    try {
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      return field;
    } catch (NoSuchFieldException e) {
      throw new AssertionError(e);
    }
  }
}
