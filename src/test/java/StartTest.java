/*
 * Walks the main menu's jobs with GameDriver: the startup screens, a new game with and without a
 * save, continue, settings, the high-score, help and about screens, and exit. Each test starts its
 * own MIDlet and checks GameCanvas.state or subState after each key, with state 4 as the main
 * menu, along with strings the screen draws. Values set straight on GameCanvas before a save and
 * cleared afterwards show that continue and loadSettings read them back from the record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu's jobs, from the logo screen on. */
public class StartTest {
   @Test
   public void startsThroughLogoSplashAndLoadingToTheMainMenu() throws Exception {
      GameDriver game = new GameDriver();
      // States 0, 1 and 2 are the logo, splash and loading screens; three frames pass on loading
      // before fire reaches the main menu, as toMainMenu also does.
      assertEquals(0, GameCanvas.state);
      game.press(GameDriver.FIRE);
      assertEquals(1, GameCanvas.state);
      game.press(GameDriver.FIRE);
      assertEquals(2, GameCanvas.state);
      assertTrue(game.shows("读取"));
      game.tick(3);
      game.press(GameDriver.FIRE);
      assertEquals(4, GameCanvas.state);
      assertTrue(game.shows("新游戏"));
      // no save: continue is disabled and the cursor skips it
      assertEquals("0", GameText.mainMenuItems[1][2]);
      game.press(GameDriver.DOWN);
      assertEquals(2, GameCanvas.menuCursor);
   }

   @Test
   public void newGameScrollsTheIntroShowsTheDateAndOpensTheInGameMenu() throws Exception {
      GameDriver game = new GameDriver().toMainMenu();
      game.choose(0);
      // Entry 0 opens the scrolling intro, subState 42.
      assertEquals(42, GameCanvas.subState);
      assertTrue(game.shows(GameText.introLines[0]));
      // the intro ends by itself once it has scrolled past
      game.tick(400);
      assertEquals(43, GameCanvas.subState);
      assertTrue(game.shows("四月 前685年"));
      // Fire on the date screen, subState 43, opens the in-game menu, subState 1.
      game.press(GameDriver.FIRE);
      assertEquals(1, GameCanvas.subState);
      assertTrue(game.shows("征兵"));

      // over a save, "no" keeps it and "yes" starts again, with a new game's garrisons
      GameCanvas.cityStock[19][0] = 50;
      GameCanvas.cityStock[19][1] = 6;
      // In-game entry 6 quits to the main menu and leaves a save; entry 0 there then asks, in
      // state 8, whether to erase it.
      game.choose(6);
      assertEquals(4, GameCanvas.state);
      game.choose(0);
      assertEquals(8, GameCanvas.state);
      assertTrue(game.shows("消除原有记录，"));
      game.press(GameDriver.FIRE);
      assertEquals(4, GameCanvas.state);
      game.choose(0);
      // Up selects yes, which starts the intro again in state 5; fire skips it, and city 19's
      // stock is back to its garrison and 0.
      game.press(GameDriver.UP);
      game.press(GameDriver.FIRE);
      assertEquals(5, GameCanvas.state);
      assertEquals(42, GameCanvas.subState);
      game.press(GameDriver.FIRE);
      assertEquals(GameCanvas.cityGarrison[19], GameCanvas.cityStock[19][0]);
      assertEquals(0, GameCanvas.cityStock[19][1]);
   }

   @Test
   public void continueRestoresTheGameQuitFromTheInGameMenu() throws Exception {
      GameDriver game = new GameDriver().toMainMenu().newGame();
      // Values set before quitting and cleared at 675, so those seen after continue can only come
      // from the save.
      game.canvas.unitGold[0] = 37;
      game.canvas.unitStock[0][2] = 5;
      game.canvas.unitLocation[0] = 19;
      GameCanvas.cityOwner[19] = 0;
      GameCanvas.cityStock[19][1] = 6;
      GameCanvas.currentMonth = 7;
      GameCanvas.year = 683;
      game.choose(6);
      assertEquals(4, GameCanvas.state);
      // Quitting turns the continue entry's flag to "1".
      assertEquals("1", GameText.mainMenuItems[1][2]);

      game.canvas.unitGold[0] = 0;
      game.canvas.unitStock[0][2] = 0;
      game.canvas.unitLocation[0] = 0;
      GameCanvas.cityOwner[19] = -1;
      GameCanvas.cityStock[19][1] = 0;
      GameCanvas.currentMonth = 0;
      game.choose(1);
      assertEquals(43, GameCanvas.subState);
      assertEquals(37, game.canvas.unitGold[0]);
      assertEquals(5, game.canvas.unitStock[0][2]);
      assertEquals(19, game.canvas.unitLocation[0]);
      assertEquals(0, GameCanvas.cityOwner[19]);
      assertEquals(6, GameCanvas.cityStock[19][1]);
      // currentMonth 7 and year 683 reappear on the date screen that continue opens.
      assertTrue(game.shows("八月 前683年"));
   }

   @Test
   public void settingsCycleTheSideAndSaveIt() throws Exception {
      GameDriver game = new GameDriver().toMainMenu();
      // Entry 2 opens settings, state 10; each fire steps the difficulty label and the third press
      // wraps back.
      game.choose(2);
      assertEquals(10, GameCanvas.state);
      assertTrue(game.shows("普通"));
      game.press(GameDriver.FIRE);
      assertTrue(game.shows("困难"));
      game.press(GameDriver.FIRE);
      assertTrue(game.shows("简单"));
      game.choose(1);
      assertEquals(4, GameCanvas.state);

      // Difficulty is set to 1 in memory, so loadSettings returning TRUE and restoring 0 proves
      // the left settings were saved.
      game.canvas.difficulty = 1;
      assertEquals(Boolean.TRUE, game.call("loadSettings", Boolean.FALSE));
      assertEquals(0, game.canvas.difficulty);
   }

   @Test
   public void highScoresHelpAndAboutEachReturnWithTheLeftSoftKey() throws Exception {
      GameDriver game = new GameDriver().toMainMenu();
      // Entries 3, 4 and 5 open high scores (state 11), help (12) and about (9); help pages with
      // down and up through pageIndex.
      game.choose(3);
      assertEquals(11, GameCanvas.state);
      assertTrue(game.shows("高分榜"));
      game.press(GameDriver.SOFT_LEFT);
      assertEquals(4, GameCanvas.state);

      game.choose(4);
      assertEquals(12, GameCanvas.state);
      assertTrue(game.shows(GameText.controlsHelpLines[0]));
      game.press(GameDriver.DOWN);
      assertEquals(1, GameCanvas.pageIndex);
      assertTrue(game.shows(GameText.controlsHelpLines[8]));
      game.press(GameDriver.UP);
      assertEquals(0, GameCanvas.pageIndex);
      game.press(GameDriver.SOFT_LEFT);
      assertEquals(4, GameCanvas.state);

      game.choose(5);
      assertEquals(9, GameCanvas.state);
      assertTrue(game.shows(GameText.aboutLines[0]));
      game.press(GameDriver.SOFT_LEFT);
      assertEquals(4, GameCanvas.state);
   }

   @Test
   public void exitAsksFirst() throws Exception {
      GameDriver game = new GameDriver().toMainMenu();
      // Entry 6 asks in state 7; fire keeps the game running, while up then fire ends the MIDlet.
      game.choose(6);
      assertEquals(7, GameCanvas.state);
      assertTrue(game.shows("退出游戏"));
      game.press(GameDriver.FIRE);
      assertEquals(4, GameCanvas.state);
      assertTrue(game.running());
      game.choose(6);
      game.press(GameDriver.UP);
      game.press(GameDriver.FIRE);
      assertFalse(game.running());
   }
}
