/*
 * Plays the real game sketch end to end under JUnit. One shared Sketch is started once before all
 * tests, and the tests run in @Order sequence, each starting from the screen the previous one
 * left. Game state is set by queueing a Callable that the sketch's own animation thread runs in
 * its "pre" hook before a draw(), and the JUnit thread blocks on the FutureTask for the result.
 * Key presses go through postEvent, followed by two awaited frames. The highscores file is
 * overwritten with known values at the start, and its earlier bytes are written back after all
 * tests.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import processing.core.PApplet;
import processing.core.PConstants;
import processing.event.KeyEvent;

/** Plays the real sketch under an X display, one sketch for the whole class, in job order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class DrawTest {
  /**
   * Relative to the working directory, so tests must run from the project root where the sketch
   * reads this file.
   */
  static final Path HIGHSCORES = Path.of("data/highscores.txt");
  static byte[] savedHighscores;
  /**
   * Shared by every test, so state such as difficulty, player count and highscores carries from
   * one test to the next.
   */
  static Sketch game;

  /** The game itself, with a hook that runs one piece of test code on its own thread before a draw(). */
  public static class Sketch extends draw {
    /**
     * The test thread adds and the animation thread polls, hence a concurrent queue. Each pre()
     * takes at most one task, so three queued tasks need three frames.
     */
    final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    /**
     * Set on the sketch thread and polled from the JUnit thread in the ESC test, so it must be
     * volatile.
     */
    volatile boolean exited;

    public void setup() {
      super.setup();
      // Makes Processing call pre() at the start of every frame, before draw(), so queued test
      // code sees and changes state between frames.
      registerMethod("pre", this);
    }

    public void pre() {
      Runnable task = tasks.poll();
      if (task != null) task.run();
    }

    /**
     * Replaces PApplet's exit step, which would end the JVM, with a flag the ESC test can observe.
     */
    public void exitActual() {
      exited = true;
    }
  }

  @BeforeAll
  static void start() throws Exception {
    // Fails if the file does not exist, so it must be present before the suite runs.
    savedHighscores = Files.readAllBytes(HIGHSCORES);
    // Known bests that the first test expects as easy, medium and hard.
    Files.writeString(HIGHSCORES, "3\n5\n7\n");
    game = new Sketch();
    // Starts the sketch on its own thread and returns before setup() has finished.
    PApplet.runSketch(new String[] {"draw"}, game);
    // Blocks until the first pre() runs, which only happens once setup() is done and frames are
    // being drawn.
    until(() -> true);
  }

  @AfterAll
  static void restoreHighscores() throws Exception {
    Files.write(HIGHSCORES, savedHighscores);
  }

  /** Runs the code on the sketch's thread just before its next draw() and returns its result. */
  static <T> T on(Callable<T> code) throws Exception {
    // A FutureTask is both the Runnable the queue needs and the Future whose get() returns the
    // result or rethrows the code's exception wrapped.
    FutureTask<T> task = new FutureTask<>(code);
    game.tasks.add(task);
    // Times out after 20 seconds if the sketch stops drawing frames.
    return task.get(20, TimeUnit.SECONDS);
  }

  static void frames(int count) throws Exception {
    // Each empty task consumes one frame, so this waits for exactly count frames.
    for (int i = 0; i < count; i++) on(() -> null);
  }

  static void until(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    // The condition is checked once per frame; the 20-second deadline turns a hang into a "timed
    // out" failure.
    while (!on(condition)) {
      assertTrue(System.currentTimeMillis() < end, "timed out");
    }
  }

  static void press(char key, int keyCode) throws Exception {
    // Waiting two frames gives the queued event time to be handled before the next check reads
    // state.
    game.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, key, keyCode));
    frames(2);
  }

  static void press(char key) throws Exception {
    // For letter keys the key code is the uppercase character, so 'q' is sent with code 'Q'.
    press(key, Character.toUpperCase(key));
  }

  static void arrow(int keyCode) throws Exception {
    // Arrow keys arrive as key CODED with the direction in keyCode.
    press((char) PConstants.CODED, keyCode);
  }

  /** Starts a round from the main menu's Play button with the given number of players. */
  static void play(int players) throws Exception {
    on(() -> {
      // Puts the sketch straight onto the main menu with button 3 selected, skipping the title and
      // settings screens.
      game.game = 0; game.menu = 1; game.title = 0; game.settings = 0; game.menuSelectedButton = 3;
      // Joins the first `players` slots; for 2 that gives true, true, false, false.
      for (int i = 0; i < 4; i++) game.players[i] = i < players;
      return null;
    });
    press(' ');
  }

  /** Starts a round and lets the get-ready time pass at once, with every pipe far off to the right. */
  static void playPastGetReady(int players) throws Exception {
    play(players);
    on(() -> {
      // Moving the start back by getReadyTime + 1 ms makes the elapsed time exceed get-ready on
      // the next frame.
      game.startTime -= game.getReadyTime + 1;
      // Pipes at 10000, 10600 and so on sit far past the 1920-wide screen, so none hits or scores
      // until a test moves one.
      for (int i = 0; i < game.pipesX.length; i++) game.pipesX[i] = 10000 + i * 600;
      return null;
    });
  }

  static void killAll() throws Exception {
    on(() -> {
      // Every slot, joined or not, goes below the ground collision line, and then the round must
      // end.
      for (int i = 0; i < 4; i++) game.playersY[i] = game.groundColisionY + 1;
      return null;
    });
    until(() -> game.game == 0);
  }

  @Test @Order(1)
  void startShowsTheTitleWithEverythingLoaded() throws Exception {
    assertTrue(on(() -> game.title == 1 && game.menu == 1 && game.game == 0));
    assertEquals(1920, game.width);
    assertEquals(1920, game.backgroundImg.width);
    assertNotNull(game.themeSound);
    assertNotNull(game.wooshSound);
    assertNotNull(game.numbersFont);
    assertTrue(game.music && game.playingTheme);
    assertEquals(3, game.easyHighscore);
    assertEquals(5, game.mediumHighscore);
    assertEquals(7, game.hardHighscore);
    boolean window = false;
    for (Frame frame : Frame.getFrames()) {
      // Looks for a visible frame whose title is set and differs from the sketch name, with a
      // single icon as wide as iconImg and a width of 1920.
      window |= frame.isVisible() && !frame.getTitle().isEmpty() && !frame.getTitle().equals("draw")
          && frame.getIconImages().size() == 1 && frame.getIconImages().get(0).getWidth(null) == game.iconImg.width
          && frame.getWidth() == 1920;
    }
    assertTrue(window, "a full-screen window with its own title and icon");
  }

  @Test @Order(2)
  void anyKeyLeavesTheTitleAndDoesNothingElse() throws Exception {
    // Taken before the key press, so a larger timeout afterwards shows the woosh was played.
    int wooshBefore = on(() -> game.wooshSoundTimeout);
    press('x');
    assertTrue(on(() -> game.title == 0 && game.menu == 1 && game.settings == 0 && game.game == 0));
    assertEquals(3, game.menuSelectedButton);
    assertTrue(game.wooshSoundTimeout > wooshBefore, "the woosh sound played");
  }

  @Test @Order(3)
  void menuSelectionMovesAndWrapsBothWays() throws Exception {
    // From button 3, down wraps to 0 and up wraps back to 3; 'z' and 's' then act as up and down:
    // 3 to 2 and back to 3.
    arrow(PConstants.DOWN);
    assertEquals(0, (int) on(() -> game.menuSelectedButton));
    arrow(PConstants.UP);
    assertEquals(3, (int) on(() -> game.menuSelectedButton));
    press('z');
    assertEquals(2, (int) on(() -> game.menuSelectedButton));
    press('s');
    assertEquals(3, (int) on(() -> game.menuSelectedButton));
  }

  @Test @Order(4)
  void settingsToggleMusicAndSoundThenConfirm() throws Exception {
    // 's' wraps the selection from 3 to 0 and 'e' opens the settings there.
    press('s');
    press('e');
    assertEquals(1, (int) on(() -> game.settings));
    // Right turns music and theme off, and 'q' turns both back on.
    arrow(PConstants.RIGHT);
    assertFalse(on(() -> game.music || game.playingTheme));
    press('q');
    assertTrue(on(() -> game.music && game.playingTheme));
    // Up from 0 wraps to 2; a second 'z' reaches 1, where left and 'd' toggle sound.
    press('z');
    assertEquals(2, (int) on(() -> game.settingsSelectedButton));
    press('z');
    arrow(PConstants.LEFT);
    assertFalse(on(() -> game.sound));
    press('d');
    assertTrue(on(() -> game.sound));
    // Two downs go from 1 through 2 and wrap to 0.
    press('s');
    press('s');
    assertEquals(0, (int) on(() -> game.settingsSelectedButton));
    press('z');
    press(' ');
    assertTrue(on(() -> game.settings == 0 && game.menu == 1));
  }

  @Test @Order(5)
  void difficultyCyclesBothWays() throws Exception {
    // From button 0 down reaches 1, the difficulty button.
    press('s');
    assertEquals(1, (int) on(() -> game.menuSelectedButton));
    String[] names = {"easy", "medium", "hard"};
    int[] pipes = {4, 6, 8};
    int[] gaps = {160, 135, 145};
    // Right steps forward once; 'q' steps back once, which is two forward mod 3. For example, easy
    // + 2 gives index 2, hard. Three of each return to easy.
    for (int step : new int[] {1, 1, 1, 2, 2, 2}) {
      String before = on(() -> game.difficulty);
      int next = (Arrays.asList(names).indexOf(before) + step) % 3;
      if (step == 1) arrow(PConstants.RIGHT); else press('q');
      assertEquals(names[next], on(() -> game.difficulty));
      assertEquals(pipes[next], game.pipesNumber);
      assertEquals(gaps[next], game.pipeGap);
      assertEquals(pipes[next], game.pipesX.length);
      // assertSame checks that the preloaded images are switched in, not new ones loaded.
      assertSame(new Object[] {game.backgroundEasyImg, game.backgroundMediumImg, game.backgroundHardImg}[next], game.backgroundImg);
      assertSame(new Object[] {game.groundEasyImg, game.groundMediumImg, game.groundHardImg}[next], game.groundImg);
      assertSame(new Object[] {game.pipeTopEasyImg, game.pipeTopMediumImg, game.pipeTopHardImg}[next], game.pipeTopImg);
      assertSame(new Object[] {game.pipeBottomEasyImg, game.pipeBottomMediumImg, game.pipeBottomHardImg}[next], game.pipeBottomImg);
    }
    assertEquals("easy", on(() -> game.difficulty));
  }

  @Test @Order(6)
  void playersCycleBothWays() throws Exception {
    // Down from 1 reaches 2, the players button.
    press('s');
    assertEquals(2, (int) on(() -> game.menuSelectedButton));
    // From 1 player, 'd' counts up 2, 3, 4 and wraps to 1, and left counts down 4, 3, 2, 1; joined
    // slots must always be the first count.
    int[] counts = {2, 3, 4, 1, 4, 3, 2, 1};
    for (int i = 0; i < counts.length; i++) {
      if (i < 4) press('d'); else arrow(PConstants.LEFT);
      int count = counts[i];
      assertTrue(on(() -> {
        boolean inOrder = game.players[0];
        for (int j = 1; j < 4; j++) inOrder &= game.players[j] == (j < count);
        return inOrder;
      }), "players " + count);
    }
  }

  @Test @Order(7)
  void aRoundWaitsGetReadyThenEachPlayerFlapsWithItsKeys() throws Exception {
    // 'q' takes the count from 1 back to 4, 's' moves to button 3, and space starts the round with
    // four players.
    press('q');
    press('s');
    press(' ');
    assertTrue(on(() -> game.game == 1 && game.menu == 0));
    int[] start = on(() -> {
      // Restarting the get-ready clock now guarantees the next checks fall inside it.
      game.startTime = game.millis();
      return new int[] {game.playersY[0], game.pipesX[0]};
    });
    int y = start[0], pipeX = start[1];
    // A flap during get-ready must change neither velocity nor position.
    press('e');
    assertTrue(on(() -> game.elapsedTime < game.getReadyTime && game.playersYVelocity[0] == 0
        && game.playersY[0] == y && game.pipesX[0] == pipeX), "nothing moves during get-ready");
    // Waits until get-ready has passed and gravity gives player 3 a positive velocity.
    until(() -> game.elapsedTime > game.getReadyTime && game.playersYVelocity[3] > 0);
    assertTrue(on(() -> game.pipesX[0] < pipeX));
    on(() -> {
      // Posted from the sketch thread; these four keys flap all four joined players to -25.
      for (char key : new char[] {'e', 'c', 'a', 'x'}) game.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, key, 0));
      return null;
    });
    assertArrayEquals(new int[] {-25, -25, -25, -25}, on(() -> game.playersYVelocity.clone()));
  }

  @Test @Order(8)
  void gameOverShowsScoresAndRaisesTheBestWhenBeaten() throws Exception {
    // Player 2's 9 beats the easy best of 3 from the file.
    on(() -> { game.playersScore[2] = 9; return null; });
    killAll();
    assertEquals(0, game.menu);
    until(() -> !game.drawLastFrame);
    on(() -> { game.startTime = game.millis() - 275; return null; });
    // The easy best becomes 9 and takes player 2's color.
    assertEquals(9, (int) on(() -> game.easyHighscore));
    assertEquals(game.playersColor[2], game.highscoreColor);
  }

  @Test @Order(9)
  void afterTheGameRestartOrGoBackToTheMenu() throws Exception {
    // On the game-over screen, right selects 1 and 'q' returns to 0.
    arrow(PConstants.RIGHT);
    assertEquals(1, (int) on(() -> game.gameOverSelectedButton));
    press('q');
    assertEquals(0, (int) on(() -> game.gameOverSelectedButton));
    press('d');
    press('d');
    press('o');
    // A restart keeps the players and difficulty but clears scores and deaths.
    assertTrue(on(() -> game.game == 1 && game.players[3] && game.difficulty == "easy"
        && game.playersScore[2] == 0 && !game.playersDead[3]));
    killAll();
    // Back on game over, 'q' and space return to the main menu without the title.
    press('q');
    press(' ');
    assertTrue(on(() -> game.game == 0 && game.menu == 1 && game.title == 0));
  }

  @Test @Order(10)
  void groundCeilingAndPipesMakeAPlayerDie() throws Exception {
    playPastGetReady(1);
    // Just above the ground with zero velocity, the player falls into it on the next frame: dead
    // and dying.
    on(() -> { game.playersY[0] = game.groundColisionY - 1; game.playersYVelocity[0] = 0; return null; });
    assertTrue(on(() -> game.playersDead[0] && game.playersIsDying[0]));

    playPastGetReady(1);
    // Moving up at y 30, the player hits the ceiling: dying, not yet dead, and the velocity turned
    // non-negative.
    on(() -> { game.playersY[0] = 30; game.playersYVelocity[0] = -10; return null; });
    assertTrue(on(() -> game.playersIsDying[0] && !game.playersDead[0] && game.playersYVelocity[0] >= 0));

    // Read on the JUnit thread as the player's expected x after each round restart.
    int x = game.width / 2;
    playPastGetReady(1);
    on(() -> {
      // A pipe just ahead with its gap 200 below makes the player hit its front edge and be pushed
      // 10 to the left.
      game.pipesX[0] = game.playersX[0] + 75;
      game.pipesY[0] = game.playersY[0] + 200;
      game.playersYVelocity[0] = 0;
      return null;
    });
    assertTrue(on(() -> game.playersIsDying[0] && game.playersX[0] == x - 10), "front edge pushes back");

    playPastGetReady(1);
    on(() -> {
      // With the pipe at the player's own x and the gap 200 above, the player is inside the
      // column, keeps its x and stops rising.
      game.pipesX[0] = game.playersX[0];
      game.pipesY[0] = game.playersY[0] - 200;
      game.playersYVelocity[0] = -10;
      return null;
    });
    assertTrue(on(() -> game.playersIsDying[0] && game.playersX[0] == x && game.playersYVelocity[0] >= 0), "gap column");
  }

  @Test @Order(11)
  void aPipeScoresOnceAndAgainAfterItIsReused() throws Exception {
    playPastGetReady(1);
    // A pipe 1 px behind the player, with the gap at its height, scores once within three frames.
    on(() -> { game.pipesX[0] = game.playersX[0] - 1; game.pipesY[0] = game.playersY[0]; game.playersYVelocity[0] = 0; return null; });
    frames(3);
    assertEquals(1, (int) on(() -> game.playersScore[0]));
    // Past the left edge, the pipe is moved beyond the right edge and its scored flag for player 0
    // is cleared, so it can score again.
    on(() -> { game.pipesX[0] = -100; return null; });
    assertTrue(on(() -> game.pipesX[0] > game.width && !game.playersPipesScored[0][0]));
    on(() -> { game.pipesX[0] = game.playersX[0] - 1; game.pipesY[0] = game.playersY[0]; game.playersYVelocity[0] = 0; return null; });
    frames(3);
    assertEquals(2, (int) on(() -> game.playersScore[0]));
  }

  @Test @Order(12)
  void flapsAreIgnoredWhileDying() throws Exception {
    playPastGetReady(1);
    // While dying, a flap key must not set a negative velocity, so gravity keeps it positive.
    on(() -> { game.playersIsDying[0] = true; game.playersYVelocity[0] = 0; return null; });
    press('o');
    assertTrue(on(() -> game.playersYVelocity[0] > 0));
  }

  @Test @Order(13)
  void theRoundEndsOnlyWhenEveryJoinedPlayerIsDead() throws Exception {
    playPastGetReady(2);
    // Only player 0 goes below the ground; player 1 is still alive, so game stays 1.
    on(() -> { game.playersY[0] = game.groundColisionY + 1; return null; });
    frames(3);
    assertTrue(on(() -> game.playersDead[0] && !game.playersDead[1] && game.game == 1));
    killAll();
  }

  @Test @Order(14)
  void theBestIsReplacedOnlyWhenBeaten() throws Exception {
    // A score of 11 beats 10 and is returned. Then unjoined player 1's 99 is ignored and 4 does
    // not beat 10.
    assertEquals(11, (int) on(() -> { game.playersScore[0] = 11; return game.printHighscore(10); }));
    assertEquals(10, (int) on(() -> {
      game.players[1] = false;
      game.playersScore[0] = 4;
      game.playersScore[1] = 99;
      return game.printHighscore(10);
    }));
  }

  @Test @Order(15)
  void escSavesTheHighscoresAndCloses() throws Exception {
    on(() -> { game.mediumHighscore = 12; return null; });
    // Key code 27 is ESC, posted from the JUnit thread.
    game.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, (char) 27, 27));
    long end = System.currentTimeMillis() + 20000;
    while (!game.exited && System.currentTimeMillis() < end) Thread.sleep(50);
    assertTrue(game.exited);
    // Easy 9 comes from the game-over test, medium 12 is set above, and hard 7 is unchanged.
    assertEquals(List.of("9", "12", "7"), Files.readAllLines(HIGHSCORES));
  }
}
