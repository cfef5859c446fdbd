/*
 * Plays rounds through the real game loop: a new game from the main menu (state 15 to 20), and
 * presses judged against notes the test places in the canvas's own noteX and noteType arrays. It
 * also covers the pause menu (state 25), the menu soft key, the star and pound volume keys, and
 * hideNotify and showNotify (state 40). The canvas swaps musicPlayer between the menu tune and the
 * song, so player() reads the field anew each time.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.After;
import org.junit.Test;

/** A round in play, and the game hidden and shown. */
public class PlayTest {
   private Game game;

   @After
   public void tearDown() throws Exception {
      this.game.exit();
   }

   private Player player() throws Exception {
      return (Player)this.game.get("musicPlayer");
   }

   private void newGame(int[] record) throws Exception {
      this.game = Game.launch(record);
      this.game.ok();
      this.game.waitState(20);
   }

   @Test
   public void newGameStartsSongOne() throws Exception {
      // With saved song 5 and volume 70, a new game starts song 1 but keeps the volume, and writes
      // both back as record 1.
      this.game = Game.launch(new int[]{5, 70});
      Player tune = this.player();
      this.game.action(Canvas.FIRE);
      assertEquals(20, this.game.state());
      // The menu tune captured before is closed, and a new player plays the song.
      assertEquals(Player.CLOSED, tune.getState());
      assertEquals(Player.STARTED, this.player().getState());
      assertTrue(((Boolean)this.game.get("songStarted")).booleanValue());
      assertEquals(1, this.game.getInt("songIndex"));
      assertEquals("红香槟", this.game.get("songName"));
      assertEquals(3, this.game.getInt("noteCount"));
      assertEquals("菜单", this.game.label("okCommand"));
      assertEquals("暂停", this.game.label("backCommand"));
      assertArrayEquals(new int[]{1, 70}, Game.record());
   }

   @Test
   public void pressesAreJudgedInTheHitWindow() throws Exception {
      this.newGame(null);
      // With stepSpeed 0 the notes stay where the test puts them, and the arrays are the canvas's
      // own, so the writes reach the game.
      this.game.set("stepSpeed", Integer.valueOf(0));
      int[] x = (int[])this.game.get("noteX");
      int[] lane = (int[])this.game.get("noteType");
      // Note 0 sits 6 px past 90 in lane 2, the lane RIGHT presses, so it scores 600 + 200 = 800
      // and lifts combo 7 to 8, while notes 1 and 2 wait off screen.
      x[0] = 96;
      x[1] = -40;
      x[2] = -80;
      lane[0] = 2;
      this.game.set("combo", Integer.valueOf(7));
      this.game.action(Canvas.RIGHT);
      // 600 + 100 for each 3 px past 90
      assertEquals(800, this.game.getInt("score"));
      assertEquals(8, this.game.getInt("combo"));
      assertEquals(1, this.game.getInt("totalNotes"));
      assertTrue(((Boolean)this.game.get("flashActive")).booleanValue());
      assertTrue(((Boolean)this.game.get("sequenceActive")).booleanValue());
      assertTrue(((int[])this.game.get("sequence"))[0] >= 8);
      assertTrue(x[0] < 0);
      // a wrong lane
      x[1] = 99;
      lane[1] = 0;
      // DOWN on a note in lane 0 misses: no score and combo back to 0, yet the note counts in
      // totalNotes and is removed.
      this.game.action(Canvas.DOWN);
      assertEquals(800, this.game.getInt("score"));
      assertEquals(0, this.game.getInt("combo"));
      assertEquals(2, this.game.getInt("totalNotes"));
      assertTrue(x[1] < 0);
      // a note passing 102 unpressed
      this.game.set("combo", Integer.valueOf(2));
      x[2] = 100;
      // stepSpeed 2 lets note 2 run from 100 past 102, and the loop counts the miss on its own
      // thread, so the test waits for it.
      this.game.set("stepSpeed", Integer.valueOf(2));
      Game.waitFor("a miss", () -> this.game.getInt("totalNotes") == 3);
      assertEquals(0, this.game.getInt("combo"));
      assertEquals(800, this.game.getInt("score"));
      // a note reaching 102 while a hit animation runs is counted once, as a miss after it
      this.game.set("stepSpeed", Integer.valueOf(0));
      this.game.set("hitFrame", Integer.valueOf(0));
      this.game.set("hitResult", Integer.valueOf(1));
      x[0] = 102;
      Game.waitFor("the note's miss", () -> x[0] < 0);
      // Three notes were counted before, so 4 shows this one, met while hitFrame 0 and hitResult 1
      // stand for a hit under way, was counted exactly once.
      assertEquals(4, this.game.getInt("totalNotes"));
   }

   @Test
   public void pauseMenuResumesReturnsAndQuits() throws Exception {
      this.newGame(null);
      this.game.back();
      // back in play opens the pause menu and only pauses the song, which stays prefetched.
      assertEquals(25, this.game.state());
      assertEquals(Player.PREFETCHED, this.player().getState());
      // UP wraps 0 to 2, and two DOWNs go 2 to 0 to 1, so the pause menu has items 0..2 and item 1
      // resumes.
      this.game.action(Canvas.UP);
      assertEquals(2, this.game.getInt("menuSelection"));
      this.game.action(Canvas.DOWN);
      this.game.action(Canvas.DOWN);
      this.game.ok();
      assertEquals(20, this.game.state());
      assertEquals(Player.STARTED, this.player().getState());
      // item 0: the main menu with the menu tune, the round cleared
      this.game.set("score", Integer.valueOf(900));
      Player song = this.player();
      this.game.back();
      // The reopened pause menu starts at item 0, so back then OK returns to the main menu with a
      // new menu player and the score cleared.
      this.game.ok();
      assertEquals(15, this.game.state());
      assertNotSame(song, this.player());
      assertEquals(Player.STARTED, this.player().getState());
      assertEquals(0, this.game.getInt("score"));
      // item 2 quits
      this.game.ok();
      this.game.waitState(20);
      this.game.back();
      this.game.action(Canvas.UP);
      this.game.ok();
      this.game.ended();
   }

   @Test
   public void menuFromPlayClearsTheRound() throws Exception {
      this.newGame(null);
      this.game.set("score", Integer.valueOf(5000));
      this.game.set("combo", Integer.valueOf(3));
      this.game.set("totalNotes", Integer.valueOf(4));
      this.game.set("loopCounter", Integer.valueOf(1));
      Player song = this.player();
      // In play the OK soft key, labelled 菜单, goes straight to the main menu and closes the song,
      // leaving the saved song at 1.
      this.game.ok();
      assertEquals(15, this.game.state());
      assertEquals(Player.CLOSED, song.getState());
      assertEquals(Player.STARTED, this.player().getState());
      assertEquals(1, Game.record()[0]);
      this.game.ok();
      this.game.waitState(20);
      for (String counter : new String[]{"score", "combo", "totalNotes", "loopCounter"}) {
         assertEquals(counter, 0, this.game.getInt(counter));
      }
   }

   @Test
   public void starAndPoundStepTheVolumeInPlay() throws Exception {
      this.newGame(new int[]{1, 90});
      VolumeControl control = (VolumeControl)this.game.get("volumeControl");
      // From a saved 90, two pounds give 100 and stay there. From 10, two stars give 0 and stay
      // there, and the VolumeControl follows each time.
      this.game.key(Canvas.KEY_POUND);
      this.game.key(Canvas.KEY_POUND);
      assertEquals(100, this.game.getInt("volume"));
      assertEquals(100, control.getLevel());
      this.game.set("volume", Integer.valueOf(10));
      this.game.key(Canvas.KEY_STAR);
      this.game.key(Canvas.KEY_STAR);
      assertEquals(0, this.game.getInt("volume"));
      assertEquals(0, control.getLevel());
   }

   @Test
   public void hiddenAndShownAgainResumes() throws Exception {
      this.game = Game.launch(null);
      // hideNotify and showNotify are called straight on the test thread; hidden is state 40, and
      // shown returns to the state before, 15 on the menu.
      this.game.canvas.hideNotify();
      assertEquals(40, this.game.state());
      this.game.canvas.showNotify();
      assertEquals(15, this.game.state());
      this.game.ok();
      this.game.waitState(20);
      this.game.canvas.hideNotify();
      assertEquals(40, this.game.state());
      // In play, hiding pauses the song and showing starts it again in state 20.
      assertEquals(Player.PREFETCHED, this.player().getState());
      this.game.canvas.showNotify();
      assertEquals(20, this.game.state());
      assertEquals(Player.STARTED, this.player().getState());
   }
}
