/*
 * Ends the game from the main menu in two ways, OK on the last item and the back soft key.
 * assertExited then checks that the game loop has finished, the launcher is the current MIDlet,
 * the MIDlet's canvas field is cleared and the menu tune has stopped.
 */
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** Exit by the menu's last item and by the back key. */
public class ExitTest {

   private static void assertExited(Game game, Player tune) throws Exception {
      game.ended();
      assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
      assertNull(Game.field(game.midlet, "canvas").get(game.midlet));
      assertNotEquals(Player.STARTED, tune.getState());
   }

   @Test
   public void lastItemEndsTheGame() throws Exception {
      Game game = Game.launch(null);
      Player tune = (Player)game.get("musicPlayer");
      // UP from the first item wraps to the last.
      game.action(Canvas.UP);
      game.ok();
      assertExited(game, tune);
   }

   @Test
   public void backOnTheMainMenuEndsTheGame() throws Exception {
      Game game = Game.launch(null);
      Player tune = (Player)game.get("musicPlayer");
      game.back();
      assertExited(game, tune);
   }
}
