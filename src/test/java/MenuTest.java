/*
 * Launches the game on an empty store or a saved record and reads the canvas's fields through
 * Game's reflection. It checks what the main menu has loaded, that the selection wraps over four
 * items, and that the volume screen (state 16) steps by 10 within 0..100 and goes back to the menu
 * (state 15).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.After;
import org.junit.Test;

/** The start, the main menu and the volume screen. */
public class MenuTest {
   private Game game;

   /**
    * Each test leaves its MIDlet running, so exit stops its loop before the next test launches
    * again in the same emulator.
    */
   @After
   public void tearDown() throws Exception {
      this.game.exit();
   }

   @Test
   public void launchReachesTheMainMenuWithEverythingLoaded() throws Exception {
      this.game = Game.launch(null);
      assertEquals("确定", this.game.label("okCommand"));
      assertEquals("退出", this.game.label("backCommand"));
      for (String sheet : new String[]{"actionFrames", "runFrames"}) {
         for (Image image : (Image[])this.game.get(sheet)) {
            assertNotNull(sheet, image);
         }
      }
      assertEquals(52, ((Image[])this.game.get("actionFrames")).length);
      assertEquals(20, ((Image[])this.game.get("runFrames")).length);
      assertNotNull(this.game.get("menuBackground"));
      assertNotNull(this.game.get("menuOverlay"));
      assertEquals(Player.STARTED, ((Player)this.game.get("musicPlayer")).getState());
      // the idle loop shows poses 0..7
      int[] sequence = (int[])this.game.get("sequence");
      for (int i = 0; i < 8; ++i) {
         assertEquals(i, sequence[i]);
      }
   }

   @Test
   public void menuTuneLoopsWithoutEndAfterASavedSong() throws Exception {
      this.game = Game.launch(new int[]{3, 100});
      Player tune = (Player)this.game.get("musicPlayer");
      assertEquals(Player.STARTED, tune.getState());
      // passes is MidiPlayer's count of passes left, and -1 plays without end, so the saved song 3
      // does not limit the menu tune.
      assertEquals(-1, Game.field(tune, "passes").getInt(tune));
   }

   @Test
   public void selectionWrapsBothWays() throws Exception {
      this.game = Game.launch(null);
      this.game.action(Canvas.UP);
      // Items run 0..3: UP from 0 gives 3, and DOWN from 3 gives 0.
      assertEquals(3, this.game.getInt("menuSelection"));
      this.game.action(Canvas.DOWN);
      assertEquals(0, this.game.getInt("menuSelection"));
      this.game.action(Canvas.DOWN);
      assertEquals(1, this.game.getInt("menuSelection"));
   }

   @Test
   public void volumeScreenStepsWithinBoundsAndGoesBack() throws Exception {
      this.game = Game.launch(null);
      this.game.action(Canvas.DOWN);
      this.game.action(Canvas.DOWN);
      // Two DOWNs from item 0 select item 2, the volume screen.
      this.game.ok();
      assertEquals(16, this.game.state());
      assertNotNull(this.game.get("volumeImage"));
      VolumeControl control = (VolumeControl)this.game.get("volumeControl");
      this.game.action(Canvas.UP);
      // An empty store starts at 100, so UP stays at the top.
      assertEquals(100, this.game.getInt("volume"));
      this.game.action(Canvas.DOWN);
      assertEquals(90, this.game.getInt("volume"));
      assertEquals(90, control.getLevel());
      // From 10 the two DOWNs give 0 and then stay at 0, and UP gives 10 again.
      this.game.set("volume", Integer.valueOf(10));
      this.game.action(Canvas.DOWN);
      this.game.action(Canvas.DOWN);
      assertEquals(0, this.game.getInt("volume"));
      this.game.action(Canvas.UP);
      assertEquals(10, control.getLevel());
      this.game.back();
      assertEquals(15, this.game.state());
      assertSame(null, this.game.get("volumeImage"));
   }
}
