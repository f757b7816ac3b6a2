import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

/** The battle and supply rules that the in-game jobs rest on, called as the game calls them. */
public class RulesTest {
   private static GameDriver game() throws Exception {
      GameDriver game = new GameDriver().toMainMenu();
      GameCanvas.random = new Random(5);
      return game.newGame();
   }

   @Test
   public void isqrtRoundsDown() throws Exception {
      GameDriver game = new GameDriver();
      int[][] cases = {{0, 0}, {1, 1}, {2, 1}, {3, 1}, {4, 2}, {15, 3}, {16, 4}, {200, 14}, {1073741823, 32767}};
      for (int[] pair : cases) {
         assertEquals("isqrt " + pair[0], pair[1], game.call("isqrt", pair[0]));
      }
   }

   @Test
   public void redistributeStockSplitsArmyHomeAndCitiesAndKeepsEveryTroop() throws Exception {
      GameDriver game = game();
      int home = game.canvas.unitHomes[1];
      for (int city = 0; city < 20; ++city) {
         if (GameCanvas.cityOwner[city] == 1) {
            GameCanvas.cityOwner[city] = -1;
         }
      }
      GameCanvas.cityOwner[home] = 1;
      GameCanvas.cityOwner[15] = 1;
      GameCanvas.cityStock[home][0] = 60;
      GameCanvas.cityStock[15][0] = 30;
      game.canvas.unitStock[1][0] = 10;
      game.canvas.unitStock[1][2] = 3;
      game.call("redistributeStock", 1);
      // 100 troops over 2 cities: army 46, home 27, then 13 each, and the 1 left to the army
      assertEquals(47, game.canvas.unitStock[1][0]);
      assertEquals(40, GameCanvas.cityStock[home][0]);
      assertEquals(13, GameCanvas.cityStock[15][0]);
      assertEquals(3, game.canvas.unitStock[1][2] + GameCanvas.cityStock[home][2] + GameCanvas.cityStock[15][2]);

      // a faction with no city keeps its army as it is
      game.canvas.unitStock[2][0] = 9;
      for (int city = 0; city < 20; ++city) {
         if (GameCanvas.cityOwner[city] == 2) {
            GameCanvas.cityOwner[city] = -1;
         }
      }
      game.call("redistributeStock", 2);
      assertEquals(9, game.canvas.unitStock[2][0]);
   }

   @Test
   public void resolveRoundCountsOnlyTheTroopsThereWere() throws Exception {
      GameDriver game = game();
      GameCanvas.battleChoice[0] = 1;
      GameCanvas.battleChoice[1] = 1;
      GameCanvas.forceStrength[0] = new int[] {10, 0, 0, 0};
      GameCanvas.forceStrength[1] = new int[] {3, 0, 0, 0};
      GameCanvas.combatScores[0][1] = new int[] {100, 0, 0, 0};
      GameCanvas.combatScores[1][1] = new int[] {4, 0, 0, 0};
      // every shot rolls 95: two losses a shot; 10 shots at 3 troops, 2 shots at 10 troops
      GameDriver.script(95, 95, 95, 95, 95, 95, 95, 95, 95, 95, 95, 95, 95, 95, 95, 95, 95, 95, 95, 95, 95, 95, 95, 95);
      assertEquals(1, game.call("resolveRound"));
      assertEquals(0, GameCanvas.forceStrength[1][0]);
      assertEquals(3, GameCanvas.battleLoss[1][0]);
      assertEquals(6, GameCanvas.forceStrength[0][0]);
      assertEquals(4, GameCanvas.battleLoss[0][0]);

      // both sides gone in one round: the attacker takes the city
      GameCanvas.forceStrength[0] = new int[] {1, 0, 0, 0};
      GameCanvas.forceStrength[1] = new int[] {1, 0, 0, 0};
      GameDriver.script(95, 95, 95, 95, 95, 95, 95, 95, 95, 95, 95, 95, 95, 95, 95, 95, 95, 95, 95, 95, 95, 95, 95, 95);
      assertEquals(1, game.call("resolveRound"));
      assertEquals(1, GameCanvas.battleLoss[0][0]);

      // rolls of 50 and below miss
      GameCanvas.forceStrength[0] = new int[] {5, 0, 0, 0};
      GameCanvas.forceStrength[1] = new int[] {5, 0, 0, 0};
      GameDriver.script(50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50);
      assertEquals(0, game.call("resolveRound"));
      assertEquals(0, GameCanvas.battleLoss[0][0] + GameCanvas.battleLoss[1][0]);
   }

   @Test
   public void pickTacticFavoursTheBestTacticMoreAtHigherTiers() throws Exception {
      GameDriver game = new GameDriver();
      int[] order = {3, 1, 2};
      int[] rolls = {49, 50, 64, 65, 79, 80, 89, 90, 94, 95};
      int[][] picks = {
         {3, 3, 3, 3, 3, 3, 3, 3, 3, 3},
         {3, 1, 1, 1, 1, 2, 2, 2, 2, 2},
         {3, 3, 3, 1, 1, 1, 1, 2, 2, 2},
         {3, 3, 3, 3, 3, 1, 1, 1, 1, 2}};
      for (int tier = 0; tier < 4; ++tier) {
         for (int roll = 0; roll < rolls.length; ++roll) {
            GameDriver.script(rolls[roll]);
            assertEquals("tier " + tier + " roll " + rolls[roll], picks[tier][roll], game.call("pickTactic", tier, order));
         }
      }
   }

   @Test
   public void aComputerSidePicksItsTacticAtItsOwnTier() throws Exception {
      GameDriver game = game();
      // the player attacks a neutral city, which fights at tier 1
      game.call("startBattle", 15, 0, 1);
      GameCanvas.forceStrength[0] = new int[] {100, 0, 0, 0};
      GameCanvas.forceStrength[1] = new int[] {2, 0, 0, 0};
      // tactic totals 6, 4 and 2 rank 1, 2, 3; a roll of 55 is tier 1's second choice
      GameDriver.script(55);
      game.call("planTactics");
      assertEquals(2, GameCanvas.battleChoice[1]);

      // a rival of tier 3 defending its home: a roll of 92 is its second choice
      int rival = 3;
      game.canvas.unitTier[rival] = 3;
      game.call("startBattle", game.canvas.unitHomes[rival], 0, 1);
      GameCanvas.forceStrength[0] = new int[] {100, 0, 0, 0};
      GameCanvas.forceStrength[1] = new int[] {2, 0, 0, 0};
      GameDriver.script(92);
      game.call("planTactics");
      assertEquals(2, GameCanvas.battleChoice[1]);
   }
}
