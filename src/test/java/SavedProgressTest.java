import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** Job 12: record 1 of store "Dance". */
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
      assertEquals(30, Game.record()[1]);
   }
}
