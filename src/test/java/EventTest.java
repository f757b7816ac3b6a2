/*
 * Drives the two events a computer round can draw, the tournament and the raid, from a seeded new
 * game through GameDriver. Each test sets city ownership by hand and ends a round with scripted
 * draws from GameCanvas.random so that a chosen event comes up. It then ticks to that event's
 * first screen, plays it with keys, and checks eventState, mode or subState along with the owners,
 * score and favour the outcome leaves. All the helpers read and write the static GameCanvas
 * fields, so each test starts with play, or the fields still hold an earlier game's values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** The tournament and the raid, which a computer round calls one month in ten each. */
public class EventTest {
   private static GameDriver play() throws Exception {
      GameDriver game = new GameDriver().toMainMenu();
      // Seeding after the main menu and before newGame makes whatever the new game draws from
      // GameCanvas.random follow seed 11 on every run, so the home cities and neighbours read
      // later are the same each time.
      GameCanvas.random = new Random(11);
      return game.newGame();
   }

   /**
    * Ends the computer round with the given draws, then ticks through the new date to the
    * event's first screen.
    */
   private static void endRound(GameDriver game, int screen, int... draws) {
      game.endRound(draws);
      // tickUntil stops after 300 frames even if the screen never came, and the assert then fails
      // at once instead of letting the test press keys on the wrong screen.
      game.tickUntil(screen, 300);
      assertEquals(screen, GameCanvas.subState);
   }

   /** Steers the lance as a player would, onto the target or away from it, until it is judged. */
   private static void aim(GameDriver game, boolean onTarget) {
      game.press(GameDriver.FIRE);
      // The loop runs only while eventState is 4, holding one key per frame for at most 100
      // frames.
      for (int frame = 0; frame < 100 && GameCanvas.eventState == 4; ++frame) {
         int key = GameDriver.RIGHT;
         if (onTarget) {
            // On target, left is held until aimX is -8 or less, then up or down until aimY lies
            // between -4 and 1; key 0 holds nothing once both hold. Off target, right is always
            // held.
            key = GameCanvas.aimX > -8 ? GameDriver.LEFT : GameCanvas.aimY > 1 ? GameDriver.UP : GameCanvas.aimY < -4 ? GameDriver.DOWN : 0;
         }
         game.hold(key, 1);
      }
      // One more frame after the last held key, so that the judged state is the one the test
      // reads.
      game.tick(1);
   }

   /** Rival 1 alone holds cities besides the player, two of them; so does the player. */
   private static int[] twoCitiesEach(GameDriver game) {
      int home = game.canvas.unitHomes[0];
      // Every city of faction 2 or higher becomes neutral (-1), leaving the player and rival 1 as
      // the only owners.
      for (int city = 0; city < 20; ++city) {
         if (GameCanvas.cityOwner[city] > 1) {
            GameCanvas.cityOwner[city] = -1;
         }
      }
      // The home's first and third neighbours become rival 1's wagered city and the player's
      // stake; the array returns them in that order.
      int wager = GameCanvas.neighbors[home][0];
      int stake = GameCanvas.neighbors[home][2];
      GameCanvas.cityOwner[wager] = 1;
      GameCanvas.cityOwner[stake] = 0;
      return new int[] {wager, stake};
   }

   @Test
   public void aTournamentForFameEndsWhenNoRivalIsLeft() throws Exception {
      GameDriver game = play();
      twoCitiesEach(game);
      // no event, then a tournament called by the only rival left
      endRound(game, 2, 0, 1, 0);
      assertEquals(10, GameCanvas.eventState);
      assertTrue(game.shows(GameText.leaderNames[game.canvas.factionLeaders[1]]));
      assertTrue(game.shows(GameText.eventRewardLines[0]));
      game.press(GameDriver.FIRE);
      assertEquals(1, GameCanvas.eventState);
      assertTrue(game.shows(GameText.leaderShortNames[game.canvas.factionLeaders[1]]));
      game.press(GameDriver.FIRE);
      assertEquals(2, GameCanvas.eventState);
      // Entry 1 picks the fame tournament, which offers no city; a hit leaves favorCount at 4 and
      // score at 20 in this seeded game.
      game.choose(1);
      assertEquals(7, GameCanvas.eventState);
      aim(game, true);
      assertEquals(9, GameCanvas.eventState);
      assertEquals(4, GameCanvas.favorCount);
      assertEquals(20, game.canvas.score);
      game.press(GameDriver.FIRE);
      assertEquals(5, GameCanvas.eventState);
      assertTrue(game.shows(GameText.eventEndLines[0]));
      game.press(GameDriver.FIRE);
      assertEquals(26, GameCanvas.subState);
   }

   @Test
   public void aTournamentForLandMovesTheWageredCity() throws Exception {
      GameDriver game = play();
      int[] cities = twoCitiesEach(game);
      endRound(game, 2, 0, 1, 0);
      game.press(GameDriver.FIRE);
      game.press(GameDriver.FIRE);
      // Entry 0 picks land: eventState 3 is a city choice, where up then fire wagers the home's
      // first neighbour against the player's stake.
      game.choose(0);
      assertEquals(3, GameCanvas.eventState);
      game.press(GameDriver.UP);
      game.press(GameDriver.FIRE);
      assertEquals(7, GameCanvas.eventState);
      assertEquals(cities[0], GameCanvas.targetCity);
      assertEquals(cities[1], GameCanvas.stakedCity);
      // A miss hands the staked city to rival 1 and ends on the failure screen, eventState 6.
      aim(game, false);
      assertEquals(6, GameCanvas.eventState);
      assertEquals(1, GameCanvas.cityOwner[cities[1]]);
      assertTrue(game.shows(GameText.eventFailLines[0]));
      game.press(GameDriver.FIRE);
      assertEquals(26, GameCanvas.subState);

      // A fresh game repeats the same steps with a hit, which hands the wagered city to the player
      // instead.
      game = play();
      cities = twoCitiesEach(game);
      endRound(game, 2, 0, 1, 0);
      game.press(GameDriver.FIRE);
      game.press(GameDriver.FIRE);
      game.choose(0);
      game.press(GameDriver.UP);
      game.press(GameDriver.FIRE);
      aim(game, true);
      assertEquals(9, GameCanvas.eventState);
      assertEquals(0, GameCanvas.cityOwner[cities[0]]);
   }

   @Test
   public void theRaidMapTakesOnlyAFortifiedRivalCity() throws Exception {
      GameDriver game = play();
      int home = game.canvas.unitHomes[0];
      int open = GameCanvas.neighbors[home][0];
      // With the princess already rescued, the same draws give the raid map (mode 0) and not the
      // princess challenge of the next test.
      GameCanvas.princessRescued = true;
      endRound(game, 3, 0, 2, 0, 0);
      assertEquals(0, GameCanvas.mode);
      assertTrue(game.shows(GameText.mapTitles[0]));
      // Fire with the cursor where the map opens gives the own-city message on subState 45.
      game.press(GameDriver.FIRE);
      assertEquals(45, GameCanvas.subState);
      assertTrue(game.shows(GameText.ownCityLines[0]));
      game.press(GameDriver.FIRE);
      assertEquals(1, GameCanvas.subState);

      endRound(game, 3, 0, 2, 0, 0);
      // Up moves to the home's first neighbour, still neutral and open, which is refused.
      game.press(GameDriver.UP);
      game.press(GameDriver.FIRE);
      assertEquals(45, GameCanvas.subState);
      assertTrue(game.shows(GameText.cannotRaidLines[0]));
      game.press(GameDriver.FIRE);

      // Made a fortified city of rival 2, the same neighbour can be raided: mode 1 names rival 2's
      // leader and fire starts the duel in mode 2.
      GameCanvas.cityOwner[open] = 2;
      GameCanvas.cityFortified[open] = true;
      endRound(game, 3, 0, 2, 0, 0);
      // the cursor stays where the last raid left it
      assertEquals(open, GameCanvas.selectedRegion);
      game.press(GameDriver.FIRE);
      assertEquals(1, GameCanvas.mode);
      assertEquals(2, GameCanvas.raidOpponent);
      assertTrue(game.shows(GameText.leaderNames[game.canvas.factionLeaders[2]] + ","));
      game.press(GameDriver.FIRE);
      assertEquals(2, GameCanvas.mode);
      // the right soft key pauses the duel; the left one there quits to the main menu
      game.press(GameDriver.SOFT_RIGHT);
      assertTrue(GameCanvas.inMenu);
      assertTrue(game.shows("暂停"));
      game.press(GameDriver.SOFT_LEFT);
      assertEquals(4, GameCanvas.state);
   }

   @Test
   public void thePrincessChallengeHandsOverHerFamilysCities() throws Exception {
      GameDriver game = play();
      // the princess of rival 1 is held by rival 3
      endRound(game, 3, 0, 2, 0, 0);
      // Without the rescue flag these draws give mode 7, naming rival 3's leader; entry 1 declines
      // and returns to the in-game menu.
      assertEquals(7, GameCanvas.mode);
      assertTrue(game.shows(GameText.leaderNames[game.canvas.factionLeaders[3]]));
      game.choose(1);
      assertEquals(1, GameCanvas.subState);

      endRound(game, 3, 0, 2, 0, 0);
      game.press(GameDriver.FIRE);
      assertEquals(1, GameCanvas.mode);
      game.press(GameDriver.FIRE);
      assertEquals(2, GameCanvas.mode);
      // Emptying meterRight and walking right wins the duel: mode 6 sets the rescue flag, gives
      // rival 1's home to the player, and fire opens a battle at rival 3's home.
      game.canvas.meterRight = 0;
      for (int frame = 0; frame < 200 && GameCanvas.mode == 2; ++frame) {
         game.hold(GameDriver.RIGHT, 1);
      }
      assertEquals(6, GameCanvas.mode);
      assertTrue(GameCanvas.princessRescued);
      assertEquals(0, GameCanvas.cityOwner[game.canvas.unitHomes[1]]);
      assertTrue(game.shows(GameText.raidCaptureMessages[0][0]));
      game.press(GameDriver.FIRE);
      assertEquals(5, GameCanvas.subState);
      assertEquals(game.canvas.unitHomes[3], GameCanvas.battleCity);
   }
}
