import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/** The round ends after loopTotal passes of the music, and the result screen. */
public class RoundTest {
   private Game game;

   @After
   public void tearDown() throws Exception {
      this.game.exit();
   }

   /**
    * Continues the saved song (song 1 on an empty store) with its notes kept off screen and the
    * given raw score over 10 judged notes.
    */
   private void round(int[] record, int score) throws Exception {
      this.game = Game.launch(record);
      this.game.action(Canvas.DOWN);
      this.game.ok();
      this.game.waitState(20);
      this.game.set("stepSpeed", Integer.valueOf(0));
      int[] x = (int[])this.game.get("noteX");
      for (int i = 0; i < x.length; ++i) {
         x[i] = -100 - i * 20;
      }
      this.game.set("score", Integer.valueOf(score));
      this.game.set("totalNotes", Integer.valueOf(10));
   }

   @Test
   public void passedRoundGoesOnToTheNextSong() throws Exception {
      this.round(null, 7000);
      assertEquals(3, this.game.getInt("loopTotal"));
      Game.waitFor("two passes", () -> this.game.getInt("loopCounter") == 2);
      assertEquals(20, this.game.state());
      this.game.waitState(30);
      assertEquals(70, this.game.getInt("score"));
      assertNotNull(this.game.get("backgroundImage"));
      assertEquals(Player.CLOSED, ((Player)this.game.get("musicPlayer")).getState());
      this.game.ok();
      assertEquals(1, this.game.getInt("resultPage"));
      this.game.ok();
      assertEquals(20, this.game.state());
      assertEquals(2, this.game.getInt("songIndex"));
      assertEquals("重金属", this.game.get("songName"));
      assertEquals(Player.STARTED, ((Player)this.game.get("musicPlayer")).getState());
      assertArrayEquals(new int[]{2, 100}, Game.record());
   }

   @Test
   public void passingSongSixStartsSongOneAgain() throws Exception {
      this.round(new int[]{6, 100}, 7000);
      // the next end of the music is the last pass
      this.game.set("loopCounter", Integer.valueOf(2));
      this.game.waitState(30);
      this.game.ok();
      this.game.ok();
      assertEquals(20, this.game.state());
      assertEquals(1, this.game.getInt("songIndex"));
      assertEquals("红香槟", this.game.get("songName"));
      assertArrayEquals(new int[]{1, 100}, Game.record());
   }

   @Test
   public void failedRoundReturnsToTheMainMenu() throws Exception {
      this.round(null, 5000);
      // the next end of the music is the last pass
      this.game.set("loopCounter", Integer.valueOf(2));
      this.game.waitState(30);
      assertEquals(50, this.game.getInt("score"));
      this.game.ok();
      this.game.ok();
      assertEquals(15, this.game.state());
      assertEquals(Player.STARTED, ((Player)this.game.get("musicPlayer")).getState());
      assertEquals(0, this.game.getInt("score"));
   }
}
