/*
 * Launches on a written record 1 of store "Dance" (song index, volume). It checks that the game
 * reads the record, that a new game rewrites the song as 1, and that Continue, item 1, starts the
 * saved song, or song 1 on an empty store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

/** Record 1 of store "Dance" and Continue. */
public class SavedProgressTest {
   private Game game;

   @After
   public void tearDown() throws Exception {
      this.game.exit();
   }

   @Test
   public void savedRecordIsReadAndNewGameRewritesIt() throws Exception {
      this.game = Game.launch(new int[]{4, 30});
      assertEquals(4, this.game.getInt("songIndex"));
      assertEquals(30, this.game.getInt("volume"));
      this.game.ok();
      this.game.waitState(20);
      assertArrayEquals(new int[]{1, 30}, Game.record());
   }

   /**
    * The state is checked right after OK, since Game.ok returns only once the command has run.
    */
   private void continueWith(int song, String name) throws Exception {
      this.game.action(Canvas.DOWN);
      this.game.ok();
      assertEquals(20, this.game.state());
      assertEquals(song, this.game.getInt("songIndex"));
      assertEquals(name, this.game.get("songName"));
   }

   @Test
   public void continueStartsTheSavedSong() throws Exception {
      this.game = Game.launch(null);
      this.continueWith(1, "红香槟");
      this.game.exit();
      this.game = Game.launch(new int[]{3, 100});
      this.continueWith(3, "给我激情");
      // menu from play, a new game, then a new launch
      this.game.ok();
      this.game.ok();
      this.game.waitState(20);
      this.game.exit();
      // The new game has saved song 1 and relaunch keeps the store, so Continue goes back to song
      // 1.
      this.game = Game.relaunch();
      this.continueWith(1, "红香槟");
   }
}
