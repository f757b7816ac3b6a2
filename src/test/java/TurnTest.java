import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** The in-game menu's jobs, played with keys from a new game. */
public class TurnTest {
   // City 12 borders 15 (up), 10 (right), 8 (down) and 11 (left); it is never a home city, nor
   // are 8, 11, 15 and 19, and 19 does not border 12.
   private static final int CAMP = 12;

   private static GameDriver play() throws Exception {
      GameDriver game = new GameDriver().toMainMenu();
      GameCanvas.random = new Random(3);
      return game.newGame();
   }

   /** A new game whose army stands in its own city 12. */
   private static GameDriver camp(int... troops) throws Exception {
      GameDriver game = play();
      GameCanvas.cityOwner[CAMP] = 0;
      game.canvas.unitLocation[0] = CAMP;
      for (int type = 0; type < troops.length; ++type) {
         game.canvas.unitStock[0][type] = troops[type];
      }
      return game;
   }

   /** Marches from the camp onto the city the key leads to. */
   private static void march(GameDriver game, int keyCode) {
      game.choose(2);
      game.press(keyCode);
      game.press(GameDriver.FIRE);
      game.tick(1);
   }

   /** An army with a general marches on rival 1's fortified city 11, 10 gold against 30. */
   private static GameDriver duel() throws Exception {
      GameDriver game = camp(20, 0, 0, 1);
      GameCanvas.cityOwner[11] = 1;
      GameCanvas.cityFortified[11] = true;
      game.canvas.unitGold[0] = 10;
      game.canvas.unitGold[1] = 30;
      march(game, GameDriver.LEFT);
      return game;
   }

   /** Plays a player battle with the given tactic until its result is shown. */
   private static void fight(GameDriver game, int tactic) {
      game.press(GameDriver.FIRE);
      game.choose(tactic);
      for (int frame = 0; frame < 500 && GameCanvas.battlePhase != 3; ++frame) {
         game.tick(1);
      }
      assertEquals(3, GameCanvas.battlePhase);
   }

   @Test
   public void recruitBuysRefundsGarrisonsAndFortifies() throws Exception {
      GameDriver game = play();
      int home = game.canvas.unitHomes[0];
      game.canvas.unitGold[0] = 200;
      game.choose(0);
      assertEquals(12, GameCanvas.subState);
      game.press(GameDriver.RIGHT);
      assertEquals(1, GameCanvas.cartItems[0]);
      assertEquals(199, game.canvas.unitGold[0]);
      // archers at 2 gold, the key held for 25 frames: 1 + 5 + 20 + 30
      game.press(GameDriver.DOWN);
      game.hold(GameDriver.RIGHT, 25);
      assertEquals(56, GameCanvas.cartItems[1]);
      assertEquals(87, game.canvas.unitGold[0]);
      game.press(GameDriver.LEFT);
      assertEquals(55, GameCanvas.cartItems[1]);
      assertEquals(89, game.canvas.unitGold[0]);
      game.choose(5);
      assertEquals(1, GameCanvas.subState);
      assertEquals(16, GameCanvas.cityStock[home][0]);
      assertEquals(55, GameCanvas.cityStock[home][1]);

      // the governor: the fortified home refuses, an own open city is fortified for 20
      game.choose(0);
      game.choose(4);
      assertEquals(21, GameCanvas.subState);
      game.press(GameDriver.FIRE);
      assertEquals(24, GameCanvas.subState);
      assertTrue(game.shows(GameText.cannotFortifyLines[0]));
      game.press(GameDriver.FIRE);
      int open = GameCanvas.neighbors[home][0];
      GameCanvas.cityOwner[open] = 0;
      game.choose(4);
      game.press(GameDriver.UP);
      game.press(GameDriver.FIRE);
      assertEquals(23, GameCanvas.subState);
      assertTrue(GameCanvas.cityFortified[open]);
      assertEquals(69, game.canvas.unitGold[0]);
      game.press(GameDriver.FIRE);
      game.canvas.unitGold[0] = 19;
      game.choose(4);
      assertEquals(22, GameCanvas.subState);
      assertTrue(game.shows(GameText.noGoldLines[0]));
   }

   @Test
   public void transferMovesTroopsBetweenArmyAndGarrison() throws Exception {
      GameDriver game = play();
      int home = game.canvas.unitHomes[0];
      game.choose(1);
      assertEquals(11, GameCanvas.subState);
      game.press(GameDriver.RIGHT);
      assertEquals(1, game.canvas.unitStock[0][0]);
      assertEquals(14, GameCanvas.cityStock[home][0]);
      // holding takes the rest and stops at an empty garrison
      game.hold(GameDriver.RIGHT, 25);
      assertEquals(15, game.canvas.unitStock[0][0]);
      assertEquals(0, GameCanvas.cityStock[home][0]);
      game.press(GameDriver.LEFT);
      assertEquals(14, game.canvas.unitStock[0][0]);
      assertEquals(1, GameCanvas.cityStock[home][0]);
      game.choose(4);
      assertEquals(1, GameCanvas.subState);

      // outside an own city nothing moves
      game.canvas.unitLocation[0] = 15;
      game.choose(1);
      assertTrue(game.shows(GameText.notOwnCityLines[0]));
      game.press(GameDriver.RIGHT);
      assertEquals(14, game.canvas.unitStock[0][0]);
      game.press(GameDriver.FIRE);
      assertEquals(1, GameCanvas.subState);

      // leaving an own city with an empty army asks to send it home
      GameCanvas.cityOwner[15] = 0;
      game.choose(1);
      game.hold(GameDriver.LEFT, 25);
      assertEquals(0, game.canvas.unitStock[0][0]);
      assertEquals(GameCanvas.cityGarrison[15] + 14, GameCanvas.cityStock[15][0]);
      game.choose(4);
      assertTrue(game.shows(GameText.leaveHomeLines[0]));
      game.press(GameDriver.FIRE);
      assertEquals(1, GameCanvas.subState);
      assertEquals(home, game.canvas.unitLocation[0]);
   }

   @Test
   public void marchFollowsTheMapAndItsRules() throws Exception {
      GameDriver game = camp(10);
      game.choose(2);
      assertEquals(13, GameCanvas.subState);
      game.press(GameDriver.UP);
      assertEquals(GameCanvas.neighbors[CAMP][0], GameCanvas.selectedRegion);
      game.press(GameDriver.UP);
      assertEquals(19, GameCanvas.selectedRegion);
      game.press(GameDriver.FIRE);
      assertEquals(44, GameCanvas.subState);
      assertTrue(game.shows(GameText.notAdjacentLines[0]));
      // every message screen tells how to go on
      assertTrue(game.shows("按5键继续"));
      game.press(GameDriver.FIRE);
      assertEquals(1, GameCanvas.subState);

      // a fortified rival city needs a general
      GameCanvas.cityOwner[11] = 1;
      GameCanvas.cityFortified[11] = true;
      march(game, GameDriver.LEFT);
      assertEquals(15, GameCanvas.subState);
      assertTrue(game.shows(GameText.fortifiedLines[1]));
      game.press(GameDriver.FIRE);
      game.press(GameDriver.SOFT_LEFT);
      assertEquals(1, GameCanvas.subState);

      // entering an own city costs a move
      GameCanvas.cityOwner[8] = 0;
      march(game, GameDriver.DOWN);
      assertEquals(13, GameCanvas.subState);
      assertEquals(8, game.canvas.unitLocation[0]);
      assertEquals(2, game.canvas.unitMoves[0]);
      game.press(GameDriver.SOFT_LEFT);

      // with no moves left the army stays
      game.canvas.unitMoves[0] = 0;
      march(game, GameDriver.UP);
      assertEquals(7, GameCanvas.subState);
      assertEquals(8, game.canvas.unitLocation[0]);
      assertTrue(game.shows(GameText.noMovesLines[0]));
   }

   @Test
   public void battlesAreFoughtWithThePlayersTactic() throws Exception {
      GameDriver game = camp(100);
      march(game, GameDriver.UP);
      assertEquals(5, GameCanvas.subState);
      fight(game, 2);
      assertEquals(2, GameCanvas.battleChoice[0]);
      assertEquals(0, GameCanvas.forceStrength[1][0]);
      assertEquals(0, GameCanvas.cityOwner[15]);
      assertEquals(15, game.canvas.unitLocation[0]);
      assertEquals(50, game.canvas.score);
      game.tick(10);
      game.press(GameDriver.FIRE);
      assertEquals(27, GameCanvas.subState);

      // a lost battle costs 25, never below 0
      game = camp(1);
      game.canvas.score = 10;
      GameCanvas.cityStock[15][0] = 200;
      march(game, GameDriver.UP);
      fight(game, 1);
      assertEquals(2, GameCanvas.battleOutcome);
      assertEquals(-1, GameCanvas.cityOwner[15]);
      assertEquals(GameCanvas.forceStrength[1][0], GameCanvas.cityStock[15][0]);
      assertEquals(0, game.canvas.score);

      // a withdrawal takes one volley and goes home
      game = camp(50);
      GameCanvas.cityStock[15][0] = 50;
      march(game, GameDriver.UP);
      fight(game, 0);
      assertEquals(2, GameCanvas.battleOutcome);
      assertEquals(game.canvas.unitHomes[0], game.canvas.unitLocation[0]);
      assertTrue(game.canvas.unitStock[0][0] < 50);

      // a rival army that withdraws from its city takes its survivors home, once
      game = camp(100);
      int home = game.canvas.unitHomes[1];
      GameCanvas.cityOwner[11] = 1;
      game.canvas.unitLocation[1] = 11;
      game.canvas.unitStock[1][0] = 40;
      march(game, GameDriver.LEFT);
      fight(game, 1);
      assertEquals(1, GameCanvas.battleOutcome);
      assertEquals(home, game.canvas.unitLocation[1]);
      assertEquals(GameCanvas.forceStrength[1][0], game.canvas.unitStock[1][0]);
      assertEquals(15, GameCanvas.cityStock[home][0]);

      // an empty city falls without a fight
      game = camp(5);
      GameCanvas.cityStock[15][0] = 0;
      march(game, GameDriver.UP);
      assertEquals(5, GameCanvas.battlePhase);
      game.press(GameDriver.FIRE);
      assertEquals(0, GameCanvas.cityOwner[15]);
      assertEquals(5, game.canvas.unitStock[0][0]);
      assertEquals(27, GameCanvas.subState);
   }

   @Test
   public void aGeneralDuelsAtAFortifiedRivalCity() throws Exception {
      GameDriver game = duel();
      assertEquals(20, GameCanvas.subState);
      assertEquals(1, GameCanvas.mode);
      assertTrue(game.shows(GameText.raidStartMessages[0][0]));
      assertTrue(game.shows(GameText.leaderNames[game.canvas.factionLeaders[1]]));
      game.press(GameDriver.FIRE);
      assertEquals(2, GameCanvas.mode);
      for (int frame = 0; frame < 100 && game.canvas.enemyX - game.canvas.spriteX > 40; ++frame) {
         game.hold(GameDriver.RIGHT, 1);
      }
      // a blow needs the previous one finished and a moment's rest
      for (int blow = 0; blow < 10 && game.canvas.meterRight == 106; ++blow) {
         game.tick(9);
         game.hold(GameDriver.FIRE, 3);
         game.tick(15);
      }
      assertTrue(game.canvas.meterRight < 106);

      // the left soft key pauses the round and resumes it
      game.press(GameDriver.SOFT_LEFT);
      int x = game.canvas.spriteX;
      game.hold(GameDriver.LEFT, 10);
      assertEquals(x, game.canvas.spriteX);
      game.press(GameDriver.SOFT_LEFT);
      game.hold(GameDriver.LEFT, 10);
      assertTrue(game.canvas.spriteX < x);

      // won: past the beaten defender the player takes its gold, then lays siege
      game.canvas.meterRight = 0;
      for (int frame = 0; frame < 200 && GameCanvas.mode == 2; ++frame) {
         game.hold(GameDriver.RIGHT, 1);
      }
      assertEquals(4, GameCanvas.mode);
      assertEquals(40, game.canvas.unitGold[0]);
      assertEquals(0, game.canvas.unitGold[1]);
      game.press(GameDriver.FIRE);
      assertEquals(5, GameCanvas.subState);
      assertEquals(11, GameCanvas.battleCity);
      assertEquals(2, GameCanvas.defenseFactor);
      // both sides withdraw: each army goes home with its troops, the city neutral and open
      fight(game, 0);
      assertEquals(-1, GameCanvas.cityOwner[11]);
      assertFalse(GameCanvas.cityFortified[11]);
      assertEquals(20, game.canvas.unitStock[0][0]);
      assertEquals(1, game.canvas.unitStock[0][3]);
      assertEquals(15 + GameCanvas.cityGarrison[11], GameCanvas.cityStock[game.canvas.unitHomes[1]][0]);

      // lost: the player's gold goes to the defender
      game = duel();
      game.press(GameDriver.FIRE);
      game.canvas.meterLeft = 0;
      game.tick(3);
      assertEquals(3, GameCanvas.mode);
      assertEquals(0, game.canvas.unitGold[0]);
      assertEquals(40, game.canvas.unitGold[1]);
   }

   @Test
   public void theMapShowsNameIncomeAndOwnerOfTheCursorsCity() throws Exception {
      GameDriver game = play();
      int home = game.canvas.unitHomes[0];
      game.choose(3);
      assertEquals(9, GameCanvas.subState);
      assertTrue(game.shows(GameText.cityNames[home]));
      assertTrue(game.shows("月收入 " + GameCanvas.cityIncome[home]));
      assertTrue(game.shows(GameText.leaderNames[game.canvas.factionLeaders[0]]));
      game.press(GameDriver.UP);
      int open = GameCanvas.neighbors[home][0];
      assertTrue(game.shows(GameText.cityNames[open]));
      assertTrue(game.shows("月收入 " + GameCanvas.cityIncome[open]));
      assertTrue(game.shows("无太守"));
      game.press(GameDriver.FIRE);
      assertEquals(1, GameCanvas.subState);
   }

   @Test
   public void theBeaconBringsAlliesOncePerMonthWhileFavorLasts() throws Exception {
      GameDriver game = camp(10);
      game.choose(4);
      assertEquals(25, GameCanvas.subState);
      assertEquals(2, GameCanvas.favorCount);
      assertTrue(game.shows(GameText.favorMessages[0][0]));
      game.press(GameDriver.FIRE);
      // lit this month: the entry is passed over
      game.choose(3);
      game.press(GameDriver.SOFT_LEFT);
      game.press(GameDriver.DOWN, 4);
      assertEquals("0", GameText.recruitMenuItems[4][2]);
      assertEquals(5, GameCanvas.menuCursor);
      // the allies join the next battle
      march(game, GameDriver.UP);
      assertEquals(5, GameCanvas.bonusTroops);
      assertEquals(15, GameCanvas.forceStrength[0][0]);

      game = play();
      GameCanvas.favorCount = 0;
      game.choose(4);
      assertEquals(32, GameCanvas.subState);
      assertTrue(game.shows(GameText.favorMessages[2][0]));
   }

   @Test
   public void endTurnPlaysTheRivalsPaysIncomeAndTurnsTheMonth() throws Exception {
      GameDriver game = play();
      int income = 0;
      for (int city = 0; city < 20; ++city) {
         income += GameCanvas.cityOwner[city] == 0 ? GameCanvas.cityIncome[city] : 0;
      }
      game.choose(5);
      game.tickUntil(43, 3000);
      assertEquals(43, GameCanvas.subState);
      assertEquals(10 + income, game.canvas.unitGold[0]);
      assertTrue(game.shows("五月 前685年"));
      for (int faction = 1; faction < 6; ++faction) {
         // each rival was paid and moved troops from its garrisons into its army
         int troops = 0;
         for (int type = 0; type < 4; ++type) {
            troops += game.canvas.unitStock[faction][type];
         }
         assertTrue(game.canvas.unitGold[faction] != 10 || troops > 0);
      }
   }

   @Test
   public void theRoundsEventsChangeTheForces() throws Exception {
      GameDriver game = play();
      int income = GameCanvas.cityIncome[game.canvas.unitHomes[0]];
      game.canvas.unitStock[0][3] = 1;
      int[] cavalry = new int[6];
      for (int kind = 0; kind < 4; ++kind) {
         for (int faction = 0; faction < 6; ++faction) {
            cavalry[faction] = game.canvas.unitStock[faction][2];
         }
         // one month in ten draws an event
         game.endRound(0, 0, kind, 0);
         assertEquals(35 + kind, GameCanvas.subState);
         assertTrue(game.shows("按5键继续"));
         if (kind == 1) {
            assertEquals(cavalry[GameCanvas.pendingTarget] + 3, game.canvas.unitStock[GameCanvas.pendingTarget][2]);
            assertTrue(game.shows(GameText.leaderNames[game.canvas.factionLeaders[GameCanvas.pendingTarget]]));
         } else if (kind == 2) {
            assertEquals(cavalry[0] + 3, game.canvas.unitStock[0][2]);
         } else if (kind == 3) {
            assertEquals(0, game.canvas.unitStock[0][3]);
         }
         game.press(GameDriver.FIRE);
         assertEquals(26, GameCanvas.subState);
         if (kind == 0) {
            // half the month's income, one gold of it already paid
            assertEquals(income >> 1, GameCanvas.incomeLeft + 1);
         }
      }

      // the army's position lost: the army goes home and the round closes, with no event drawn
      game.canvas.unitLocation[0] = 15;
      game.endRound();
      assertEquals(30, GameCanvas.subState);
      assertTrue(game.shows(GameText.positionLostLines[0]));
      GameDriver.script(0, 5);
      game.press(GameDriver.FIRE);
      assertEquals(game.canvas.unitHomes[0], game.canvas.unitLocation[0]);
      assertEquals(26, GameCanvas.subState);
   }

   @Test
   public void theGameEndsInVictoryOrDefeat() throws Exception {
      GameDriver game = play();
      int home = game.canvas.unitHomes[0];
      for (int city = 0; city < 20; ++city) {
         if (city != home) {
            GameCanvas.cityOwner[city] = -1;
         }
      }
      game.choose(5);
      game.tickUntil(19, 100);
      assertEquals(19, GameCanvas.subState);
      assertTrue(game.shows(GameText.gameOverLines[0]));
      game.press(GameDriver.FIRE);
      assertEquals(11, GameCanvas.state);

      // rival 1 holds every other city and its army marches on the player's home
      game = play();
      home = game.canvas.unitHomes[0];
      for (int city = 0; city < 20; ++city) {
         if (city != home) {
            GameCanvas.cityOwner[city] = 1;
         }
      }
      game.canvas.unitStock[1][0] = 800;
      game.canvas.unitStock[1][3] = 100;
      game.choose(5);
      for (int press = 0; press < 500 && GameCanvas.subState != 18; ++press) {
         game.press(GameDriver.FIRE);
      }
      assertEquals(18, GameCanvas.subState);
      assertEquals(1, GameCanvas.cityOwner[home]);
      assertTrue(game.shows(GameText.homeLostLines[0]));
      game.press(GameDriver.FIRE);
      assertEquals(11, GameCanvas.state);
   }
}
