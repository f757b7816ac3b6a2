import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts DOTC in MicroEmulator's Headless host, as a phone would, and plays it frame by frame:
 * the game's own timer is held with GameCanvas.paused and each tick is an onTick followed by the
 * host's repaint.
 */
final class GameDriver {
   static final int UP = -1;
   static final int DOWN = -2;
   static final int LEFT = -3;
   static final int RIGHT = -4;
   static final int FIRE = -5;
   static final int SOFT_LEFT = -21;
   static final int SOFT_RIGHT = -22;

   final GameCanvas canvas;
   final DOTC midlet;

   GameDriver() throws Exception {
      DOTC previous = GameCanvas.midlet;
      GameCanvas.paused = false;
      Headless.main(new String[] {"--device", "dotc/device.xml", "--rms", "memory", "--appclassloader", "system", "DOTC"});
      for (int wait = 0; wait < 200 && (GameCanvas.midlet == previous || !(GameCanvas.midlet.display.getCurrent() instanceof GameCanvas)); ++wait) {
         Thread.sleep(10);
      }
      this.midlet = GameCanvas.midlet;
      this.canvas = (GameCanvas) this.midlet.display.getCurrent();
      stopTimer();
      // a frame that an earlier MIDlet in this JVM left unpainted
      this.canvas.repaint();
      this.canvas.serviceRepaints();
   }

   /** Stops the game's timer; a tick already running finishes first. */
   void stopTimer() throws InterruptedException {
      GameCanvas.paused = true;
      Thread.sleep(60);
   }

   void tick(int count) {
      for (int frame = 0; frame < count; ++frame) {
         this.canvas.onTick();
         // A hidden canvas or an ended MIDlet is not painted, and the host would wait for it
         // forever.
         if (this.canvas.isShown() && running()) {
            this.canvas.serviceRepaints();
         }
      }
   }

   /** Whether the host still runs the MIDlet. */
   boolean running() {
      return MIDletBridge.getMIDletContext(this.midlet) != null;
   }

   /** Presses a key for one frame. */
   void press(int keyCode) {
      hold(keyCode, 1);
   }

   void press(int keyCode, int times) {
      for (int press = 0; press < times; ++press) {
         press(keyCode);
      }
   }

   /** Keeps a key down for the given number of frames. */
   void hold(int keyCode, int frames) {
      this.canvas.keyPressed(keyCode);
      tick(frames);
      this.canvas.keyReleased(keyCode);
   }

   /** The strings the current screen draws. */
   List<String> screen() {
      final List<String> lines = new ArrayList<String>();
      // Draws as the screen does and keeps the strings; the game calls no other drawing methods.
      final Graphics screen = Image.createImage(this.canvas.getWidth(), this.canvas.getHeight()).getGraphics();
      Graphics graphics = new Graphics() {
         public void drawString(String text, int x, int y, int anchor) {
            lines.add(text);
            screen.drawString(text, x, y, anchor);
         }

         public void drawImage(Image image, int x, int y, int anchor) {
            screen.drawImage(image, x, y, anchor);
         }

         public void drawRect(int x, int y, int width, int height) {
            screen.drawRect(x, y, width, height);
         }

         public void fillArc(int x, int y, int width, int height, int start, int arc) {
            screen.fillArc(x, y, width, height, start, arc);
         }

         public void fillRect(int x, int y, int width, int height) {
            screen.fillRect(x, y, width, height);
         }

         public void setClip(int x, int y, int width, int height) {
            screen.setClip(x, y, width, height);
         }

         public void setColor(int color) {
            screen.setColor(color);
         }

         public void setFont(Font font) {
            screen.setFont(font);
         }
      };
      synchronized (this.canvas) {
         GameCanvas.needRepaint = true;
         this.canvas.paint(graphics);
      }
      return lines;
   }

   boolean shows(String text) {
      for (String line : screen()) {
         if (line.indexOf(text) >= 0) {
            return true;
         }
      }
      return false;
   }

   /**
    * Replaces GameCanvas.random with one that answers nextInt with these values first, then with
    * a fixed seed's.
    */
   static void script(final int... values) {
      GameCanvas.random = new Random(7) {
         private int next = 0;

         public int nextInt() {
            return this.next < values.length ? values[this.next++] : super.nextInt();
         }
      };
   }

   /**
    * Plays the frame that closes a computer round after its last faction, with the given draws
    * from GameCanvas.random first.
    */
   void endRound(int... draws) {
      GameCanvas.subState = 28;
      GameCanvas.slotIndex = 5;
      script(draws);
      tick(1);
   }

   /** Ticks until the in-game screen is the given one, for at most the given number of frames. */
   void tickUntil(int subState, int frames) {
      for (int frame = 0; frame < frames && GameCanvas.subState != subState; ++frame) {
         tick(1);
      }
   }

   /** Calls one of the canvas's own methods, as the game itself would. */
   Object call(String name, Object... arguments) throws Exception {
      for (Method method : GameCanvas.class.getDeclaredMethods()) {
         if (method.getName().equals(name) && method.getParameterTypes().length == arguments.length) {
            method.setAccessible(true);
            return method.invoke(this.canvas, arguments);
         }
      }
      throw new NoSuchMethodException(name);
   }

   /** Logo, splash and loading screens, each left with fire, up to the main menu. */
   GameDriver toMainMenu() {
      press(FIRE);
      press(FIRE);
      tick(3);
      press(FIRE);
      return this;
   }

   /** Moves a menu cursor with down or up until it rests on entry, then fires. */
   void choose(int entry) {
      for (int step = 0; step < 10 && GameCanvas.menuCursor != entry; ++step) {
         press(GameCanvas.menuCursor < entry ? DOWN : UP);
      }
      press(FIRE);
   }

   /** From the main menu with no save: intro, date screen, then the in-game menu. */
   GameDriver newGame() {
      choose(0);
      press(FIRE);
      press(FIRE);
      return this;
   }
}
