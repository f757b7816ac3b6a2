import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Command;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SESoftButton;

/** A finished game's score, its name form and the high-score table. */
public class HighScoreTest {
   /** Plays a new game to victory with the given score; fire on the victory text checks it. */
   private static GameDriver win(int score) throws Exception {
      GameDriver game = new GameDriver().toMainMenu().newGame();
      for (int city = 0; city < 20; ++city) {
         if (city != game.canvas.unitHomes[0]) {
            GameCanvas.cityOwner[city] = -1;
         }
      }
      game.canvas.score = score;
      game.choose(5);
      game.tickUntil(19, 100);
      game.press(GameDriver.FIRE);
      return game;
   }

   @Test
   public void aQualifyingScoreAsksForANameAndKeepsIt() throws Exception {
      GameDriver game = win(60);
      assertSame(game.canvas.nameForm, game.midlet.display.getCurrent());

      // the player types a name and confirms it on the form
      game.canvas.nameField.setString("Bob");
      // the game's timer runs while the form is shown
      GameCanvas.paused = false;
      // the phone's soft key that carries the form's confirm command
      J2SESoftButton confirm = null;
      for (Object button : DeviceFactory.getDevice().getSoftButtons()) {
         Command command = ((J2SESoftButton) button).getCommand();
         if (command != null && command.getLabel().equals("确认")) {
            confirm = (J2SESoftButton) button;
         }
      }
      J2SEInputMethod keys = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
      keys.buttonPressed(confirm, '\0');
      keys.buttonReleased(confirm, '\0');
      Thread.sleep(300);
      game.stopTimer();
      assertSame(game.canvas, game.midlet.display.getCurrent());
      assertEquals(11, GameCanvas.state);
      assertTrue(game.screen().containsAll(Arrays.asList("Bob", "60")));
      assertEquals(60, GameCanvas.highScores[1]);
      assertEquals("Bob", GameCanvas.highScoreNames[1]);

      // it was saved to the settings record
      GameCanvas.highScores[1] = 0;
      GameCanvas.highScoreNames[1] = "";
      game.call("loadSettings", Boolean.FALSE);
      assertEquals(60, GameCanvas.highScores[1]);
      assertEquals("Bob", GameCanvas.highScoreNames[1]);
   }

   @Test
   public void aScoreThatDoesNotBeatTheLowestGoesStraightToTheTable() throws Exception {
      GameDriver game = win(5);
      assertSame(game.canvas, game.midlet.display.getCurrent());
      assertEquals(11, GameCanvas.state);
      assertEquals(5, GameCanvas.highScores[4]);
      assertEquals("", GameCanvas.highScoreNames[4]);
   }
}
