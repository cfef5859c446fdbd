/*
 * Test harness: runs the real DanceMIDlet in MicroEmulator's headless launcher inside the test
 * JVM and works it as the host does, keys through the emulator's display and soft keys through
 * commandAction on its event thread. The record store is MicroEmulator's in-memory one, kept
 * from launch to launch.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

final class Game {
   final DanceMIDlet midlet;
   final DanceCanvas canvas;
   final DisplayAccess display;
   /** The game loop's thread. */
   final Thread loop;

   private Game(DanceMIDlet midlet) throws Exception {
      this.midlet = midlet;
      this.canvas = (DanceCanvas)field(midlet, "canvas").get(midlet);
      this.display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
      this.loop = (Thread)this.get("thread");
   }

   /**
    * Launches the MIDlet on the given record 1 (song, volume), or on an empty store for null, and
    * waits for the main menu.
    */
   static Game launch(int[] record) throws Exception {
      if (MIDletBridge.getMicroEmulator() == null) {
         Headless.main(new String[]{"--appclassloader", "system", "DanceMIDlet"});
         if (record == null) {
            return menu();
         }

         menu().exit();
      }

      try {
         RecordStore.deleteRecordStore("Dance");
      } catch (Exception e) {
         // no store yet
      }

      if (record != null) {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(bytes);
         output.writeInt(record[0]);
         output.writeInt(record[1]);
         RecordStore store = RecordStore.openRecordStore("Dance", true);
         store.addRecord(bytes.toByteArray(), 0, bytes.size());
         store.closeRecordStore();
      }

      return relaunch();
   }

   /**
    * A new launch of the MIDlet in the same emulator, with the store as it is.
    */
   static Game relaunch() throws Exception {
      ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
      return menu();
   }

   private static Game menu() throws Exception {
      waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof DanceMIDlet);
      Game game = new Game((DanceMIDlet)MIDletBridge.getCurrentMIDlet());
      game.waitState(15);
      return game;
   }

   /**
    * Ends this MIDlet through the game's own quit path and waits until its loop has shut it down.
    */
   void exit() throws Exception {
      this.set("stopped", Boolean.TRUE);
      this.ended();
   }

   /** Waits until the game loop has ended and handed the emulator back to its launcher. */
   void ended() throws Exception {
      this.loop.join(20000L);
      check(!this.loop.isAlive(), "the game loop still runs");
   }

   /** Presses and releases a key given by its code, once the game takes keys again. */
   void key(int keyCode) throws Exception {
      this.ready();
      this.display.keyPressed(keyCode);
      this.display.keyReleased(keyCode);
      Thread.sleep(200L);
   }

   /** Presses a game key, Canvas.UP, DOWN, LEFT, RIGHT or FIRE. */
   void action(int gameAction) throws Exception {
      this.key(this.canvas.getKeyCode(gameAction));
   }

   void ok() throws Exception {
      this.command("okCommand");
   }

   void back() throws Exception {
      this.command("backCommand");
   }

   private void command(String name) throws Exception {
      this.ready();
      Command command = (Command)this.get(name);
      CountDownLatch done = new CountDownLatch(1);
      // As on a phone, the command runs on the event thread, never during a paint.
      Display.getDisplay(this.midlet).callSerially(() -> {
         this.display.commandAction(command, this.canvas);
         done.countDown();
      });
      check(done.await(20L, TimeUnit.SECONDS), "the command did not run");
   }

   private void ready() throws Exception {
      waitFor("input cooldown over", () -> this.canvas.inputCooldown == 0);
   }

   String label(String name) throws Exception {
      return ((Command)this.get(name)).getLabel();
   }

   int state() throws Exception {
      return ((Integer)this.get("gameState")).intValue();
   }

   void waitState(int state) throws Exception {
      waitFor("state " + state, () -> this.state() == state);
   }

   Object get(String name) throws Exception {
      return field(this.canvas, name).get(this.canvas);
   }

   int getInt(String name) throws Exception {
      return ((Integer)this.get(name)).intValue();
   }

   void set(String name, Object value) throws Exception {
      field(this.canvas, name).set(this.canvas, value);
   }

   /** Record 1 of store "Dance": song index, volume. */
   static int[] record() throws Exception {
      RecordStore store = RecordStore.openRecordStore("Dance", false);
      DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
      store.closeRecordStore();
      return new int[]{input.readInt(), input.readInt()};
   }

   static void waitFor(String what, Callable<Boolean> condition) throws Exception {
      long end = System.currentTimeMillis() + 20000L;
      while (!condition.call().booleanValue()) {
         check(System.currentTimeMillis() < end, "timed out waiting for " + what);
         Thread.sleep(20L);
      }
   }

   private static void check(boolean holds, String message) {
      if (!holds) {
         throw new AssertionError(message);
      }
   }

   static Field field(Object object, String name) throws Exception {
      Field field = object.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field;
   }
}
