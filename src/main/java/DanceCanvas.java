/*
 * Runs a rhythm dance game on a MIDP GameCanvas. A thread started by startThread loops every 80
 * ms: it advances a state machine held in gameState, polls keys into handleInput and repaints,
 * while paint draws whichever screen that state selects. Startup goes through splash image loading
 * (5), action sprites and settings (10) and menu assets (13) to the main menu (15); choosing a
 * song calls loadSong, which lays out the notes, starts the music and enters play (20). In play,
 * updateBeat steps the dancer, updateNotes slides notes towards a hit window and judgeHit scores
 * lane presses, while playerUpdate ends the round once the song has looped enough and updateBeat
 * then opens the result screen (30). Soft-key commands become pseudo key values fed through the
 * same handleInput, and the reached song and the volume are kept in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Runnable gives the game loop, PlayerListener reports when music starts or ends, and
 * CommandListener receives the two soft keys; all three paths read and write the same fields.
 */
public class DanceCanvas extends GameCanvas implements PlayerListener, Runnable, CommandListener {
   /**
    * Set at checkpoints in the update and paint code so the error screens can show how far a frame
    * got before an exception.
    */
   private int debugStep;
   /**
    * Text shown on the 999 error screen; the run loop builds it from the state, debugStep and the
    * exception.
    */
   private String errorText;
   private String statusText;
   private final int errorState;
   private DanceMIDlet midlet;
   private Graphics graphics;
   /**
    * Target frame length: run sleeps for whatever part of 80 ms the frame did not use, so the game
    * runs at up to 12.5 frames a second, and every per-frame counter below counts these frames.
    */
   private final int frameTimeMs;
   /**
    * Ends the run loop; set by the quit menu items, by the back key on the main menu, by the paint
    * error path and by shutdown.
    */
   private boolean stopped;
   private Thread thread;
   private int screenWidth;
   private int screenHeight;
   private Command okCommand;
   private Command backCommand;
   /**
    * Holds either the GameCanvas key-state bits polled each frame, a pseudo value written by
    * commandAction (bit 29 for OK, bit 28 for back) or keyPressed (bit 30 for *, bit 31 for #), or
    * a raw key code stored by keyReleased; handleInput reads it.
    */
   private int keyStates;
   private int tickCount;
   private int counter;
   private long timeStamp;
   private long spareTime;
   Image titleImage;
   Image titleTextImage;
   Image brandImage;
   Image copyrightImage;
   Image cornerImage;
   Image menuBackground;
   Image menuOverlay;
   Image volumeImage;
   /**
    * State numbers as run, paint and handleInput use them literally: 5 splash, 10 loading, 13 menu
    * loading, 15 main menu, 16 volume screen, 20 play, 25 pause menu, 30 result, 40 hidden, 999
    * error.
    */
   private final int stateSplash;
   private final int stateLoading;
   private final int stateMenuLoad;
   private final int stateMainMenu;
   private final int stateVolume;
   private final int stateReserved;
   private final int stateGame;
   private final int statePause;
   private final int stateResult;
   private final int stateKeyWait;
   public final int stateHidden;
   private final int stateUnused;
   /**
    * Lane numbers as judgeHit and noteType use them: 0 up, 1 left, 2 right, 3 down, matching the
    * cells paint highlights around the arrow pad.
    */
   private final int laneTop;
   private final int laneLeft;
   private final int laneRight;
   private final int laneBottom;
   private final int stepCount;
   private final int rowCount;
   private final int modeZero;
   private final int modeOne;
   private final int modeTwo;
   private final int modeThree;
   private final int modeFour;
   private final int modeFive;
   private long frameElapsed;
   private RecordStore recordStore;
   /**
    * Loading bar step from 0 to 6; the sprite loaders raise it every fourth image and wrap 7 back
    * to 0.
    */
   private int loadProgress;
   private Image loadingImage;
   /**
    * Dancer poses, 52 images from action.re: indexes 0 to 7 form the idle loop and 8 to 51 are the
    * moves randomizeSequence picks from.
    */
   private Image[] actionFrames;
   /**
    * Play-screen sprites from run.re, used by fixed index: 0 to 3 note arrows by lane, 4, 9 and 10
    * screen frame parts, 6 and 7 flash images, 11 and 12 digit strips, 13 to 17 hit animation, 18
    * and 19 miss animation.
    */
   private Image[] runFrames;
   /**
    * Two images per song, loaded by loadSong and alternated by the parity of beatIndex.
    */
   private Image[] danceFrames;
   private Image backgroundImage;
   /**
    * 0 shows the DJ greeting, 1 shows the score; a further OK press acts on pass or fail.
    */
   private int resultPage;
   private int sequenceLength;
   /**
    * Pose indexes into actionFrames, 12 entries: the first ones are reset to 0..7 for the idle
    * loop, and randomizeSequence fills all 12 with moves 8..51.
    */
   private int[] sequence;
   private Random random;
   /**
    * Counts frames down to 0; updateBeat does its step only at 0 and sets it back to 3, so the
    * dancer advances once every three frames, about every 240 ms.
    */
   private int throttle;
   /**
    * Position in sequence of the pose being shown; 0..7 while idle, 0..11 during a move.
    */
   private int beatIndex;
   private boolean musicPlaying;
   /**
    * True while a 12-pose move started by a direction press is playing; false means the idle loop
    * runs.
    */
   private boolean sequenceActive;
   private boolean keyHeld;
   private boolean flashActive;
   /**
    * Paint frames left for the combo flash effect; reset to 30 when the effect ends.
    */
   private int flashTimer;
   private int flashFrame;
   private int loopCounter;
   /**
    * How many times the song must reach its end before the round is over; set per song by
    * loadSong.
    */
   private int loopTotal;
   /**
    * Pixels every note moves right each frame while the lead note is short of the window.
    */
   private int stepSpeed;
   /**
    * X of each note's left edge; notes start left of the screen at negative x, and the one with
    * the largest x is the lead note judged against hitWindow.
    */
   private int[] noteX;
   /**
    * Lane 0..3 each note asks for; also picks the note's arrow sprite, runFrames[0 + lane].
    */
   private int[] noteType;
   /**
    * Lane highlighted on the arrow pad, or -1 for none.
    */
   private int selectedLane;
   private int noteCount;
   /**
    * Notes judged so far; each can give at most 1000 raw points, so the result percentage divides
    * by totalNotes * 1000.
    */
   private int totalNotes;
   private int hitCount;
   /**
    * The two random factors that decide how far behind the rearmost note a respawned note is
    * placed; set per song.
    */
   private int spawnRange;
   private int spawnGap;
   /**
    * Set by playerUpdate when the last pass of the song ends; stops note updates and lets
    * updateBeat open the result screen.
    */
   private boolean roundOver;
   private boolean lastHit;
   /**
    * Raw points during play, which only grow in steps of 100; replaced by a 0..100 percentage when
    * the result screen opens.
    */
   private int score;
   private int comboScore;
   /**
    * 1 while the hit animation plays, 2 while the miss animation plays, -1 when neither; paint
    * counts the animation out and sets it back to -1.
    */
   private int hitResult;
   private int combo;
   private int hitFrame;
   private int animTick;
   /**
    * Inclusive x range in which the lead note can be judged; a note reaching the upper bound
    * without a press is handled by updateNotes.
    */
   private int[] hitWindow;
   Font font;
   public boolean keyDown;
   /**
    * Frames before handleInput accepts keys again; handleInput sets it and run lowers it by one
    * each frame.
    */
   public int inputCooldown;
   public boolean inputPending;
   private final int spriteIndex0;
   private final int spriteIndex1;
   private final int spriteIndex2;
   private final int spriteIndex3;
   private final int spriteIndex4;
   private final int spriteIndex5;
   private final int spriteIndex6;
   private final int spriteIndex7;
   private final int spriteIndex8;
   private final int spriteIndex9;
   private final int spriteIndex10;
   private final int spriteIndex11;
   private final int spriteIndex12;
   private final int spriteIndex13;
   private final int spriteIndex18;
   /**
    * Current screen, one of the state numbers listed above; starts at 5.
    */
   private int gameState;
   /**
    * True once loadSong has set up a song; resetGame clears it, and the main menu loads a song
    * only while it is clear.
    */
   private boolean chartLoaded;
   /**
    * State saved by hideNotify while the canvas is hidden.
    */
   private int savedState;
   private final int noSelection;
   private final int resultMinusTwo;
   private final int resultMinusThree;
   private final int resultMinusFour;
   private final int resultMinusFive;
   /**
    * Pseudo key values above the GameCanvas key bits: bit 29 means OK and bit 28 means back, both
    * written by commandAction; in play, bit 31 raises and bit 30 lowers the volume.
    */
   private final int keyOk;
   private final int keyBack;
   private final int KEY_STAR;
   private final int keyVolumeUp;
   private final int keyMask256;
   private int menuSelection;
   /**
    * 0 for the menu tune, 1 to 6 for the songs; saved in the record store as the song to continue
    * from.
    */
   private int songIndex;
   private String songName;
   private Player menuPlayer;
   private Player musicPlayer;
   /**
    * 0..100 in steps of 10, passed to VolumeControl.setLevel and saved with the song index.
    */
   private int volume;
   private VolumeControl volumeControl;
   /**
    * Set when the player reports it started and cleared at each end of media; pauseMusic and
    * resumeMusic only touch the player while it is set.
    */
   private boolean songStarted;
   private long startTime;

   public DanceCanvas(DanceMIDlet midlet) {
      // true asks GameCanvas to suppress key events for game-action keys, so play relies on the
      // getKeyStates polling in run.
      super(true);
      this.errorText = "";
      this.statusText = "";
      this.errorState = 999;
      this.frameTimeMs = 80;
      this.stopped = false;
      this.keyStates = 0;
      this.tickCount = 0;
      this.counter = 0;
      this.timeStamp = 0L;
      this.spareTime = 0L;
      this.titleImage = null;
      this.titleTextImage = null;
      this.brandImage = null;
      this.copyrightImage = null;
      this.cornerImage = null;
      this.menuBackground = null;
      this.menuOverlay = null;
      this.volumeImage = null;
      this.stateSplash = 5;
      this.stateLoading = 10;
      this.stateMenuLoad = 13;
      this.stateMainMenu = 15;
      this.stateVolume = 16;
      this.stateReserved = 17;
      this.stateGame = 20;
      this.statePause = 25;
      this.stateResult = 30;
      this.stateKeyWait = 35;
      this.stateHidden = 40;
      this.stateUnused = 50;
      this.laneTop = 0;
      this.laneLeft = 1;
      this.laneRight = 2;
      this.laneBottom = 3;
      this.stepCount = 4;
      this.rowCount = 5;
      this.modeZero = 0;
      this.modeOne = 1;
      this.modeTwo = 2;
      this.modeThree = 3;
      this.modeFour = 4;
      this.modeFive = 5;
      this.recordStore = null;
      this.resultPage = 0;
      this.sequenceLength = 12;
      this.throttle = 3;
      this.beatIndex = 0;
      this.musicPlaying = false;
      this.sequenceActive = false;
      this.keyHeld = false;
      this.flashActive = false;
      this.loopCounter = 0;
      this.loopTotal = 2;
      this.stepSpeed = 3;
      this.selectedLane = -1;
      this.noteCount = 1;
      this.totalNotes = 0;
      this.hitCount = 0;
      this.roundOver = false;
      this.lastHit = false;
      this.score = 0;
      this.comboScore = 0;
      this.hitResult = -1;
      this.combo = 0;
      this.hitFrame = 0;
      this.animTick = 0;
      // Notes can be judged while their x is from 90 to 102 inclusive.
      this.hitWindow = new int[]{90, 102};
      // System face, plain style, small size; paint uses its metrics to centre the song name and
      // space the result lines.
      this.font = Font.getFont(0, 0, 8);
      this.inputCooldown = 0;
      this.inputPending = false;
      this.spriteIndex0 = 0;
      this.spriteIndex1 = 1;
      this.spriteIndex2 = 2;
      this.spriteIndex3 = 3;
      this.spriteIndex4 = 4;
      this.spriteIndex5 = 5;
      this.spriteIndex6 = 6;
      this.spriteIndex7 = 7;
      this.spriteIndex8 = 8;
      this.spriteIndex9 = 9;
      this.spriteIndex10 = 10;
      this.spriteIndex11 = 11;
      this.spriteIndex12 = 12;
      this.spriteIndex13 = 13;
      this.spriteIndex18 = 18;
      // Begins at the splash state, whose work is done by the first paint.
      this.gameState = 5;
      this.chartLoaded = false;
      this.savedState = 0;
      this.noSelection = -1;
      this.resultMinusTwo = -2;
      this.resultMinusThree = -3;
      this.resultMinusFour = -4;
      this.resultMinusFive = -5;
      this.keyOk = 536870912;
      this.keyBack = 268435456;
      this.KEY_STAR = 1073741824;
      this.keyVolumeUp = Integer.MIN_VALUE;
      this.keyMask256 = 256;
      this.menuSelection = 0;
      this.songIndex = 0;
      this.songName = "";
      this.volume = 100;
      this.songStarted = false;
      this.startTime = 0L;
      this.midlet = midlet;
      // Command type 1 is Command.SCREEN; priorities 1 and 2 keep OK ahead of back.
      this.okCommand = new Command("确定", 1, 1);
      this.backCommand = new Command("", 1, 2);
      this.setCommandListener(this);
      this.screenWidth = this.getWidth();
      // The height is fixed at 184 while the width is queried; every full-screen clear and clip
      // reset uses this height.
      this.screenHeight = 184;
   }

   public final void run() {
      this.frameElapsed = 0L;

      try {
         while(!this.stopped) {
            // Start time of this frame, used for the sleep at the end.
            long frameStart = System.currentTimeMillis();
            // States with no case here (splash, menus, pause, result, hidden) only poll keys and
            // repaint each frame; paint does the splash loading itself.
            switch(this.gameState) {
            case 10:
               // gameState is still 10 while resetGame(true) loads the action sprites, so the
               // repaints made by the loader draw the loading bar; playSong(0) then starts the
               // menu tune.
               this.resetGame(true);
               this.playSong(0);
               this.gameState = 13;
               // Loaded last so the state 13 paint has a picture to show while the menu sprites
               // load.
               this.backgroundImage = this.loadImage("/main.png");
               break;
            case 13:
               // Byte lengths of the 20 images packed in run.re, in order; they add up to exactly
               // the 5730 bytes read.
               int[] sizes = new int[]{185, 183, 182, 182, 341, 179, 179, 179, 179, 678, 189, 206, 346, 480, 490, 503, 269, 321, 224, 235};
               this.runFrames = new Image[sizes.length];
               this.loadSpriteSheet(this.runFrames, "run.re", 5730, sizes);
               this.menuBackground = this.loadImage("/menu1.png");
               this.menuOverlay = this.loadImage("/menu11.png");
               this.addCommand(this.okCommand);
               this.addCommand(this.backCommand);
               this.errorText = this.errorText + "X";
               this.gameState = 15;
               this.setMenuCommands("确定", "退出", 1, 1);
               // main.png is only needed for the state 13 paint, so it is dropped once the menu is
               // shown.
               this.backgroundImage = null;
               break;
            case 20:
               this.debugStep = 500;
               // updateBeat runs in every play frame, even after the round is over, because it is
               // the step that moves to the result screen; notes stop moving once roundOver is
               // set.
               this.updateBeat();
               if (!this.roundOver) {
                  this.updateNotes();
               }
            }

            // Lowered after updateBeat has looked at it, so a throttle reset to 3 becomes 2, 1 and
            // 0 over three frames before the next beat.
            if (this.throttle > 0) {
               --this.throttle;
            }

            // Polled key bits replace any pseudo value commandAction left, and handleInput runs
            // only while a key is down.
            this.keyStates = this.getKeyStates();
            if (this.keyStates != 0) {
               this.handleInput();
            }

            if (this.inputCooldown > 0) {
               --this.inputCooldown;
            }

            this.repaint();
            this.serviceRepaints();
            System.gc();
            // A frame that took 30 ms sleeps 50 ms; one that took 80 ms or more does not sleep.
            this.frameElapsed = System.currentTimeMillis() - frameStart;
            if (this.frameElapsed < this.frameTimeMs) {
               Thread.sleep(this.frameTimeMs - this.frameElapsed);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
         // Puts the failing state, the last debugStep checkpoint and the exception on the error
         // screen.
         this.errorText = "rgs=" + this.gameState + "Er=" + this.debugStep + e.toString();
         this.gameState = 999;
         this.repaint();
         this.serviceRepaints();

         // keep the error screen up until key 0 is released
         while(this.keyStates != 48) {
            // keyStates changes here only through keyReleased on the event thread, which stores 48
            // for key 0.
         }
      }

      // Reached when stopped is set or after the error screen; shutdown stops the players and asks
      // the MIDlet to shut down.
      this.shutdown();
   }

   public void paint(Graphics g) {
      this.graphics = g;

      try {
         switch(this.gameState) {
         // The first paint loads the splash images and moves on to 10, so this image loading
         // happens inside a paint call rather than in run.
         case 5:
            this.titleImage = this.loadImage("/cwa.png");
            this.titleTextImage = this.loadImage("/c_w_a.png");
            this.brandImage = this.loadImage("/hywx.png");
            this.copyrightImage = this.loadImage("/copyright.png");
            this.cornerImage = this.loadImage("/imy.png");
            this.loadingImage = this.loadImage("/loading.png");
            this.gameState = 10;
            break;
         case 10:
            this.graphics.setColor(16777215);
            this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            this.graphics.setColor(16777215);
            this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            // Splash content is drawn 28 pixels lower than the coordinates written below.
            this.graphics.translate(0, 28);
            // Anchor 17 is TOP|HCENTER, so these images are centred on the screen width; 24 below
            // is TOP|RIGHT.
            this.graphics.drawImage(this.titleImage, this.screenWidth >> 1, 27, 17);
            this.graphics.drawImage(this.titleTextImage, this.screenWidth >> 1, 44, 17);
            this.graphics.drawImage(this.brandImage, this.screenWidth >> 1, 105, 17);
            this.graphics.drawImage(this.copyrightImage, this.screenWidth >> 1, 118, 17);
            this.graphics.drawImage(this.cornerImage, this.screenWidth - 2, 2, 24);
            // Blanks the bar area when progress has wrapped back to 0.
            if (this.loadProgress == 0) {
               this.graphics.setColor(16777215);
               this.graphics.fillRect(72, 92, 100, 9);
            }

            // The clip reveals more of loading.png as loadProgress grows: at 3 the clip starts at
            // x 53 and is 65 pixels wide.
            this.graphics.setClip(53, 92, 53 + this.loadProgress * 4, 9);
            this.graphics.drawImage(this.loadingImage, 53, 92, 20);
            break;
         case 13:
            // The splash images are no longer drawn after state 10, so they are dropped here.
            this.titleImage = null;
            this.titleTextImage = null;
            this.brandImage = null;
            this.copyrightImage = null;
            this.cornerImage = null;
            this.loadingImage = null;
            this.graphics.drawImage(this.backgroundImage, 0, 0, 20);
            break;
         case 15:
            this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            this.graphics.setColor(16777215);
            this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            this.graphics.setColor(16711935);
            // The menu picture is centred across the width and placed so it sits vertically
            // centred in the 184 pixel height.
            this.graphics.drawImage(this.menuBackground, this.screenWidth / 2, (this.screenHeight - this.menuBackground.getHeight()) / 2, 17);
            // The main menu overlay holds 4 bands, one per item, and only the selected band is
            // shown.
            this.drawMenuItem(this.graphics, this.menuOverlay, this.screenWidth / 2, (this.screenHeight - this.menuBackground.getHeight()) / 2, 4, this.menuSelection);
            break;
         case 16:
            this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            this.graphics.setColor(16777215);
            this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            this.graphics.setColor(16711935);
            this.drawVolumeBar(this.graphics, this.volumeImage, (this.screenWidth - this.volumeImage.getWidth()) / 2, (this.screenHeight - this.volumeImage.getHeight()) / 2, 100, this.volume);
            break;
         case 20:
            this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            this.graphics.setColor(16711680);
            this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            this.graphics.setColor(16776960);
            // Play screen: background, panel, dancer, frame parts and song name are redrawn every
            // paint.
            this.graphics.fillRoundRect(77, 1, 11, 88, 2, 2);
            this.graphics.fillRect(86, 1, 41, 88);
            this.graphics.drawImage(this.danceFrames[this.beatIndex % 2], 0, 12, 20);
            this.graphics.drawImage(this.runFrames[10], 0, 0, 20);
            this.graphics.drawImage(this.runFrames[4], 0, this.screenHeight, 36);
            this.graphics.drawImage(this.runFrames[9], 108, 0, 20);
            this.graphics.setColor(16737446);
            // (68 - width) >> 1 centres the name in a 68 pixel box starting at x 108: a 40 pixel
            // name starts at x 122.
            this.graphics.drawString(this.songName, 108 + (68 - this.font.stringWidth(this.songName) >> 1), 25 + (20 - this.font.getHeight() >> 1), 20);
            this.debugStep = 99;
            if (!this.roundOver) {
               // Notes are drawn only while the round runs; each note's lane picks one of the four
               // arrow sprites.
               for(int i = 0; i < this.noteCount; ++i) {
                  this.graphics.drawImage(this.runFrames[0 + this.noteType[i]], this.noteX[i], 1, 20);
               }
            }

            this.debugStep = 100;
            // The dancer pose comes from sequence, so idle and move animations both go through
            // beatIndex.
            this.graphics.drawImage(this.actionFrames[this.sequence[this.beatIndex]], 32, 89, 20);
            // hitFrame advances every second paint, so hit frames 13 to 17 take ten paints before
            // hitResult returns to -1; anchor 3 centres the image on (54, 37).
            if (this.hitResult == 1) {
               ++this.animTick;
               if (this.animTick == 2) {
                  this.animTick = 0;
                  ++this.hitFrame;
                  if (this.hitFrame > 4) {
                     this.hitResult = -1;
                     this.hitFrame = 0;
                  }
               }

               this.graphics.drawImage(this.runFrames[13 + this.hitFrame], 54, 37, 3);
            } else if (this.hitResult == 2) {
               ++this.animTick;
               if (this.animTick == 2) {
                  this.animTick = 0;
                  ++this.hitFrame;
                  if (this.hitFrame > 4) {
                     this.hitResult = -1;
                     this.hitFrame = 0;
                  }
               }

               this.graphics.drawImage(this.runFrames[18 + this.hitFrame % 2], 93, 13, 20);
            }

            this.drawScore(this.graphics);
            this.graphics.setColor(16777215);
            // Lights the pad cell of the lane pressed; keyReleased and updateBeat set selectedLane
            // back to -1.
            switch(this.selectedLane) {
            case 0:
               this.graphics.fillRect(132, 109, 21, 24);
               break;
            case 1:
               this.graphics.fillRect(110, 134, 21, 24);
               break;
            case 2:
               this.graphics.fillRect(154, 134, 21, 24);
               break;
            case 3:
               this.graphics.fillRect(132, 159, 21, 24);
            }

            // Started by judgeHit with flashTimer 30 once combo passes 7; the timer drops once per
            // paint, so the effect runs 31 paints before it is switched off and the timer reset.
            if (this.flashActive && this.flashTimer >= 0) {
               --this.flashTimer;
               // every third frame a new flash image is picked
               if (this.flashTimer % 3 == 0) {
                  // Masking with 0xfffffff clears the sign bit before %, so the cell index is 0 to
                  // 4 and never negative; each paint draws the flash in one of five random cells
                  // around the pad.
                  switch((this.random.nextInt() & 0xfffffff) % 5) {
                  case 0:
                     this.flashFrame = (this.random.nextInt() & 0xfffffff) % 2;
                     this.graphics.drawImage(this.runFrames[6 + this.flashFrame], 110, 109, 20);
                     break;
                  case 1:
                     this.flashFrame = (this.random.nextInt() & 0xfffffff) % 2;
                     this.graphics.drawImage(this.runFrames[6 + this.flashFrame], 154, 109, 20);
                     break;
                  case 2:
                     this.flashFrame = (this.random.nextInt() & 0xfffffff) % 2;
                     this.graphics.drawImage(this.runFrames[6 + this.flashFrame], 132, 134, 20);
                     break;
                  case 3:
                     this.flashFrame = (this.random.nextInt() & 0xfffffff) % 2;
                     this.graphics.drawImage(this.runFrames[6 + this.flashFrame], 110, 159, 20);
                     break;
                  case 4:
                     this.flashFrame = (this.random.nextInt() & 0xfffffff) % 2;
                     this.graphics.drawImage(this.runFrames[6 + this.flashFrame], 154, 159, 20);
                  }
               } else {
                  // Between picks the same flash image is kept but drawn in a freshly chosen cell.
                  switch((this.random.nextInt() & 0xfffffff) % 5) {
                  case 0:
                     this.graphics.drawImage(this.runFrames[6 + this.flashFrame], 110, 109, 20);
                     break;
                  case 1:
                     this.graphics.drawImage(this.runFrames[6 + this.flashFrame], 154, 109, 20);
                     break;
                  case 2:
                     this.graphics.drawImage(this.runFrames[6 + this.flashFrame], 132, 134, 20);
                     break;
                  case 3:
                     this.graphics.drawImage(this.runFrames[6 + this.flashFrame], 110, 159, 20);
                     break;
                  case 4:
                     this.graphics.drawImage(this.runFrames[6 + this.flashFrame], 154, 159, 20);
                  }
               }

               if (this.flashTimer < 0) {
                  this.flashActive = false;
                  this.flashTimer = 30;
               }
            }
            break;
         case 25:
            this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            this.graphics.setColor(16777215);
            this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            this.graphics.drawImage(this.menuBackground, this.screenWidth / 2, (this.screenHeight - this.menuBackground.getHeight()) / 2, 17);
            this.drawMenuItem(this.graphics, this.menuOverlay, this.screenWidth / 2, (this.screenHeight - this.menuBackground.getHeight()) / 2, 3, this.menuSelection);
            break;
         case 30:
            // win.png is loaded by updateBeat when it opens this screen.
            this.graphics.drawImage(this.backgroundImage, 0, 12, 20);
            this.graphics.setColor(16776960);
            if (this.resultPage == 0) {
               this.graphics.drawString("Hi,我是这里", 10, 160, 20);
               this.graphics.drawString("的DJ,由我来", 10, 160 + this.font.getHeight(), 20);
               this.graphics.drawString("给您打分。", 10, 160 + this.font.getHeight() * 2, 20);
            }

            if (this.resultPage == 1) {
               // 60 is the pass mark; score here is already the 0..100 percentage.
               if (this.score >= 60) {
                  this.graphics.drawString("您得分是" + this.score, 10, 160, 20);
                  this.graphics.drawString("分,恭喜你!您", 10, 160 + this.font.getHeight(), 20);
                  this.graphics.drawString("顺利过关。", 10, 160 + this.font.getHeight() * 2, 20);
               } else {
                  this.graphics.drawString("您得分是" + this.score, 10, 160, 20);
                  this.graphics.drawString("分,非常遗憾!", 10, 160 + this.font.getHeight(), 20);
                  this.graphics.drawString("您不能过关。", 10, 160 + this.font.getHeight() * 2, 20);
               }
            }
            break;
         case 999:
            // Error screen; the text is drawn twice, the second copy shifted 40 pixels left so the
            // end of a long message shows.
            this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            this.graphics.setColor(16776960);
            this.graphics.drawString(this.errorText, 0, 10, 20);
            this.graphics.drawString(this.errorText, -40, 30, 20);
         }
      } catch (Exception e) {
         // Any paint failure shows its state and checkpoint, then sets stopped so the run loop
         // ends.
         e.printStackTrace();
         System.out.println("paint catch =" + this.debugStep + ";" + e.toString());
         this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         this.graphics.setColor(255);
         this.graphics.drawString("er" + this.debugStep + "pgs" + this.gameState + e.toString(), 0, 20, 20);
         this.graphics.drawString("er" + this.debugStep + "pgs" + this.gameState + e.toString(), -40, 40, 20);

         while(this.keyStates == 35) {
         }

         this.stopped = true;
      }

   }

   /**
    * Shows the bottom level/steps share of image inside a frame by clipping: with a 200 pixel
    * image, 100 steps and level 60, stepHeight is 2, the clip starts 80 pixels down and is 120
    * tall. Integer division means an image shorter than steps pixels gives a zero-height fill. The
    * volume number is written just above the top of the fill.
    */
   protected void drawVolumeBar(Graphics g, Image image, int x, int y, int steps, int level) {
      int width = image.getWidth();
      int filledHeight = image.getHeight() / steps * level;
      int stepHeight = image.getHeight() / steps;
      g.setColor(0);
      g.drawRect(x - 1, y - 1, width + 1, image.getHeight() + 1);
      g.setClip(x, y + stepHeight * (steps - level), x + width, filledHeight);
      g.drawImage(image, x, y, 20);
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      g.drawString("" + this.volume, this.screenWidth / 2 + 15, y + stepHeight * (steps - level) - 3, 17);
   }

   /**
    * image holds rows bands of equal height; clipping to the selected band lets only that band of
    * the overlay show over the background, so a 100 pixel image in 4 rows with selection 2 shows
    * y+50 to y+75. The clip is reset to the full screen afterwards so later drawing is not cut.
    */
   protected void drawMenuItem(Graphics g, Image image, int x, int y, int rows, int selected) {
      int width = image.getWidth();
      int rowHeight = image.getHeight() / rows;
      g.setClip(x - width / 2, y + rowHeight * selected, x + width / 2, rowHeight);
      g.drawImage(image, x, y, 17);
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   /**
    * Flags that a key went down; which game keys are down is read by polling in run. The * and #
    * keys (codes 42 and 35) become the pseudo values that lower and raise the volume in play, fed
    * through handleInput as commandAction does.
    */
   public void keyPressed(int keyCode) {
      this.keyDown = true;
      this.inputPending = true;
      if (keyCode == 42) {
         this.keyStates = 1073741824;
         this.handleInput();
      } else if (keyCode == 35) {
         this.keyStates = Integer.MIN_VALUE;
         this.handleInput();
      }
   }

   /**
    * Stores the released key code in keyStates, which the error loop in run watches; in play,
    * releasing 2, 4, 6 or 8 (codes 50, 52, 54, 56, the Canvas KEY_NUM values) clears the held flag
    * and the lane highlight.
    */
   public void keyReleased(int keyCode) {
      this.keyStates = keyCode;
      if (this.gameState == 20) {
         switch(keyCode) {
         case 50:
         case 52:
         case 54:
         case 56:
            this.keyHeld = false;
            this.selectedLane = this.noSelection;
         case 51:
         case 53:
         case 55:
         default:
         }
      }

      this.keyDown = false;
   }

   /**
    * Acts on keyStates according to gameState; called by run when key bits are set and by
    * commandAction with a pseudo value. Each state first checks inputCooldown: a cooldown of 2 set
    * here is lowered to 1 in the same frame, so the next key is accepted two frames (160 ms)
    * later.
    */
   protected void handleInput() {
      switch(this.gameState) {
      case 15:
         if (this.inputCooldown == 0) {
            this.inputCooldown = 2;
            // GameCanvas bit 2 is UP_PRESSED and 64 is DOWN_PRESSED; the selection wraps within
            // the four items 0..3.
            if ((this.keyStates & 2) != 0) {
               if (this.menuSelection <= 0) {
                  this.menuSelection = 3;
               } else {
                  --this.menuSelection;
               }
            } else if ((this.keyStates & 64) != 0) {
               if (this.menuSelection >= 3) {
                  this.menuSelection = 0;
               } else {
                  ++this.menuSelection;
               }
            }

            // FIRE_PRESSED (256) or the OK command chooses: 0 saves a reset record and starts from
            // song 1, 1 continues with the songIndex read by loadSettings, 2 opens the volume
            // screen and 3 quits.
            if ((keyStates & 256) != 0 || keyStates == 536870912) {
               switch(this.menuSelection) {
               case 0:
                  this.stopMusic();
                  this.saveSettings(true);
                  this.songIndex = 1;
                  // loadSong is skipped while a song is already set up.
                  if (!this.chartLoaded) {
                     this.loadSong();
                  }
                  break;
               case 1:
                  this.stopMusic();
                  if (!this.chartLoaded) {
                     this.loadSong();
                  }
                  break;
               case 2:
                  this.volumeImage = this.loadImage("/volume.png");
                  this.gameState = 16;
                  this.setMenuCommands("", "返回", 1, 1);
                  break;
               case 3:
                  this.stopped = true;
               }
            } else if (keyStates == 268435456) {
               this.stopped = true;
            }
         }
         break;
      case 16:
         if (this.inputCooldown == 0) {
            this.inputCooldown = 2;
            if ((this.keyStates & 2) != 0) {
               // Up and down step the volume by 10 within 0..100 and apply it to the playing music
               // at once.
               this.volume = this.volume >= 100 ? 100 : this.volume + 10;
               this.applyVolume();
            } else if ((this.keyStates & 64) != 0) {
               this.volume = this.volume <= 0 ? 0 : this.volume - 10;
               this.applyVolume();
            }

            // Back returns to the main menu and drops the volume picture.
            if (this.keyStates == 268435456) {
               this.volumeImage = null;
               this.gameState = 15;
               this.setMenuCommands("确定", "", 1, 1);
            }
         }
         break;
      case 20:
         if (this.inputCooldown == 0) {
            this.inputCooldown = 2;
            // Up, down, left and right map to lanes 0, 3, 1 and 2, and only the first set bit in
            // that order counts. While music plays a press also starts a new 12-pose move from
            // pose 0; while the round runs it lights the lane and judges the lead note.
            if ((this.keyStates & 2) != 0) {
               if (this.musicPlaying) {
                  this.randomizeSequence();
                  this.sequenceActive = true;
                  this.keyHeld = true;
                  this.beatIndex = 0;
               }

               if (!this.roundOver) {
                  this.selectedLane = this.laneTop;
                  this.judgeHit(this.laneTop);
               }
            } else if ((this.keyStates & 64) != 0) {
               if (this.musicPlaying) {
                  this.randomizeSequence();
                  this.sequenceActive = true;
                  this.keyHeld = true;
                  this.beatIndex = 0;
               }

               if (!this.roundOver) {
                  this.selectedLane = this.laneBottom;
                  this.judgeHit(this.laneBottom);
               }
            } else if ((this.keyStates & 4) != 0) {
               if (this.musicPlaying) {
                  this.randomizeSequence();
                  this.sequenceActive = true;
                  this.keyHeld = true;
                  this.beatIndex = 0;
               }

               if (!this.roundOver) {
                  this.selectedLane = this.laneLeft;
                  this.judgeHit(this.laneLeft);
               }
            } else if ((this.keyStates & 32) != 0) {
               if (this.musicPlaying) {
                  this.randomizeSequence();
                  this.sequenceActive = true;
                  this.keyHeld = true;
                  this.beatIndex = 0;
               }

               if (!this.roundOver) {
                  this.selectedLane = this.laneRight;
                  this.judgeHit(this.laneRight);
               }
            }

            // OK leaves play for the main menu: the menu tune restarts, the song images are
            // dropped, the round is cleared and the current songIndex is saved.
            if (this.keyStates == 536870912) {
               this.stopMusic();
               this.resetGame(false);
               this.resetRound();
               this.setMenuCommands("确定", "", 1, 1);
               this.playSong(0);
               this.danceFrames = null;
               this.menuBackground = this.loadImage("/menu1.png");
               this.menuOverlay = this.loadImage("/menu11.png");
               this.saveSettings(false);
               this.gameState = 15;
            } else if (this.keyStates == 268435456) {
               this.menuSelection = 0;
               this.pauseMusic();
               this.menuBackground = this.loadImage("/menu2.png");
               this.menuOverlay = this.loadImage("/menu21.png");
               this.setMenuCommands("确定", "", 1, 1);
               this.gameState = 25;
            } else if (this.keyStates == Integer.MIN_VALUE) {
               this.volume = this.volume >= 100 ? 100 : this.volume + 10;
               this.applyVolume();
            } else if (this.keyStates == 1073741824) {
               this.volume = this.volume <= 0 ? 0 : this.volume - 10;
               this.applyVolume();
            }
         }
         break;
      case 25:
         if (this.inputCooldown == 0) {
            this.inputCooldown = 2;
            // The pause menu wraps within its three items 0..2.
            if ((this.keyStates & 2) != 0) {
               --this.menuSelection;
               if (this.menuSelection < 0) {
                  this.menuSelection = 2;
               }
            } else if ((this.keyStates & 64) != 0) {
               ++this.menuSelection;
               if (this.menuSelection > 2) {
                  this.menuSelection = 0;
               }
            }

            // OK chooses: 0 returns to the main menu, 1 resumes play, 2 quits.
            if (this.keyStates == 536870912) {
               switch(this.menuSelection) {
               case 0:
                  this.stopMusic();
                  this.danceFrames = null;
                  this.resetGame(false);
                  this.setMenuCommands("确定", "", 1, 1);
                  this.resetRound();
                  this.playSong(0);
                  this.menuBackground = this.loadImage("/menu1.png");
                  this.menuOverlay = this.loadImage("/menu11.png");
                  this.gameState = 15;
                  break;
               case 1:
                  this.resumeMusic();
                  this.setMenuCommands("菜单", "暂停", 1, 1);
                  this.gameState = 20;
                  this.menuBackground = null;
                  this.menuOverlay = null;
                  break;
               case 2:
                  this.stopped = true;
               }
            }
         }
         break;
      case 30:
         if (this.inputCooldown == 0) {
            // A cooldown of 4 means result pages advance at most every four frames.
            this.inputCooldown = 4;
            if (this.keyStates == 536870912) {
               // The first OK turns page 0 into the score page. With 60 or more the next OK loads
               // the next song, song 1 again after song 6, and saves it; below 60 the next OK
               // returns to the main menu.
               ++this.resultPage;
               if (this.score >= 60) {
                  if (this.resultPage > 1) {
                     // Restores the idle poses before the next song starts.
                     for(int i = 0; i < 8; ++i) {
                        this.sequence[i] = i;
                     }

                     this.resetRound();
                     this.songIndex = this.songIndex % 6 + 1;
                     this.loadSong();
                     this.saveSettings(false);
                  } else {
                     this.setMenuCommands("下一关", "", 1, 1);
                  }
               } else if (this.resultPage > 1) {
                  this.stopMusic();
                  this.danceFrames = null;
                  this.resetGame(false);
                  this.resultPage = 0;
                  this.menuBackground = this.loadImage("/menu1.png");
                  this.menuOverlay = this.loadImage("/menu11.png");
                  this.playSong(0);
                  this.gameState = 15;
                  this.setMenuCommands("确定", "", 1, 1);
                  this.resetRound();
               } else {
                  this.setMenuCommands("菜单", "", 1, 1);
               }
            }
         }
      }

   }

   /**
    * Sets the tuning for songIndex 1 to 6, lays out the notes left of the screen, starts that
    * song's music and enters play. More notes, a higher stepSpeed and smaller spawn factors make a
    * song denser and faster; loopTotal sets how many passes of the music the round lasts.
    */
   protected void loadSong() {
      String[] frameNames = new String[2];
      int lowest;
      switch(this.songIndex) {
      case 1:
         this.chartLoaded = true;
         frameNames[0] = "1-1.png";
         frameNames[1] = "1-2.png";
         this.danceFrames = new Image[2];
         this.danceFrames = this.loadFrames("/run", frameNames);
         this.noteCount = 3;
         this.spawnRange = 7;
         this.spawnGap = 11;
         this.stepSpeed = 2;
         this.loopTotal = 3;
         this.songName = "红香槟";
         break;
      case 2:
         frameNames[0] = "1-1.png";
         frameNames[1] = "1-2.png";
         this.danceFrames = new Image[2];
         this.danceFrames = this.loadFrames("/run", frameNames);
         this.chartLoaded = true;
         this.noteCount = 4;
         this.spawnRange = 7;
         this.spawnGap = 9;
         this.stepSpeed = 2;
         this.loopTotal = 6;
         this.songName = "重金属";
         break;
      case 3:
         this.chartLoaded = true;
         frameNames[0] = "2-1.png";
         frameNames[1] = "2-2.png";
         this.danceFrames = new Image[2];
         this.danceFrames = this.loadFrames("/run", frameNames);
         this.noteCount = 4;
         this.spawnRange = 6;
         this.spawnGap = 10;
         this.stepSpeed = 3;
         this.loopTotal = 3;
         this.songName = "给我激情";
         break;
      case 4:
         this.chartLoaded = true;
         frameNames[0] = "2-1.png";
         frameNames[1] = "2-2.png";
         this.danceFrames = new Image[2];
         this.danceFrames = this.loadFrames("/run", frameNames);
         this.noteCount = 5;
         this.spawnRange = 8;
         this.spawnGap = 10;
         this.stepSpeed = 3;
         this.loopTotal = 3;
         this.songName = "蔚蓝周末";
         break;
      case 5:
         this.chartLoaded = true;
         frameNames[0] = "3-1.png";
         frameNames[1] = "3-2.png";
         this.danceFrames = new Image[2];
         this.danceFrames = this.loadFrames("/run", frameNames);
         this.noteCount = 5;
         this.spawnRange = 7;
         this.spawnGap = 9;
         this.stepSpeed = 4;
         this.loopTotal = 5;
         this.songName = "轻佻";
         break;
      case 6:
         this.chartLoaded = true;
         frameNames[0] = "3-1.png";
         frameNames[1] = "3-2.png";
         this.danceFrames = new Image[2];
         this.danceFrames = this.loadFrames("/run", frameNames);
         this.noteCount = 5;
         this.spawnRange = 6;
         this.spawnGap = 10;
         this.stepSpeed = 4;
         this.loopTotal = 3;
         this.songName = "午夜上路";
      }

      // New arrays start at zero, which decides the first placements below.
      this.noteX = new int[this.noteCount];
      this.noteType = new int[this.noteCount];
      lowest = this.noteX[0];

      // Each note is placed from the leftmost x found among entries 1 onward: while none is
      // negative it goes 13 to 22 pixels off screen, otherwise 13 pixels past that x plus half a
      // random product of the spawn factors, up to 30 for song 1; its lane is random 0..3.
      for(int i = 0; i < this.noteCount; ++i) {
         for(int j = 1; j < this.noteCount; ++j) {
            if (lowest > this.noteX[j]) {
               lowest = this.noteX[j];
            }
         }

         if (lowest < 0) {
            this.noteX[i] = lowest - 13 - (this.random.nextInt() & 16777215) % this.spawnRange * ((this.random.nextInt() & 16777215) % this.spawnGap) / 2;
         } else {
            this.noteX[i] = -13 - (this.random.nextInt() & 16777215) % 10;
         }

         this.noteType[i] = (this.random.nextInt() & 0xfffffff) % 4;
      }

      // The first note starts at x 1, already on screen, so at speed 2 it reaches the window at x
      // 90 after 45 frames, about 3.6 s.
      this.noteX[0] = 1;
      // Play is entered before the music starts, so playerUpdate takes the player's started event.
      this.gameState = 20;
      this.playSong(this.songIndex);
      this.resultPage = 0;
      this.setMenuCommands("菜单", "暂停", 1, 1);
      this.menuBackground = null;
      this.menuOverlay = null;
   }

   /**
    * Prepares a fresh session: clears chartLoaded, makes a new Random and restores poses 0..7.
    * With full true, used at startup, it also allocates the 12-entry sequence, loads the 52 action
    * poses and reads the saved song and volume; later calls with false rely on those being
    * present.
    */
   protected void resetGame(boolean full) {
      this.chartLoaded = false;
      this.startTime = 0L;
      this.tickCount = 0;
      this.menuSelection = 0;
      System.gc();
      Thread.yield();
      this.random = new Random();
      if (full) {
         this.sequence = new int[this.sequenceLength];
      }

      for(int i = 0; i < 8; ++i) {
         this.sequence[i] = i;
      }

      if (full) {
         // Byte lengths of the 52 images packed in action.re, one per actionFrames slot, in order.
         int[] sizes = new int[]{655, 651, 644, 629, 660, 646, 637, 619, 692, 674, 702, 695, 688, 658, 612, 594, 623, 656, 633, 715, 681, 678, 684, 671, 658, 673, 663, 645, 671, 661, 647, 675, 678, 698, 704, 678, 660, 658, 681, 698, 698, 689, 677, 639, 684, 749, 736, 693, 714, 666, 672, 691};
         this.actionFrames = new Image[52];
         this.loadSpriteSheet(this.actionFrames, "action.re", 34853, sizes);
         this.loadSettings();
      }

   }

   /**
    * Starts the game loop; run keeps going until stopped is set.
    */
   protected void startThread() {
      this.thread = new Thread(this);
      this.thread.start();
   }

   /**
    * Only drops the thread reference; the loop in run checks stopped, not this field.
    */
   public final void stopThread() {
      this.thread = null;
      System.gc();
   }

   /**
    * Sets stopped, stops and drops the players and asks the MIDlet to shut down; if stopping a
    * player throws, the catch still makes the MIDlet call.
    */
   protected void shutdown() {
      this.stopped = true;

      try {
         if (this.menuPlayer != null) {
            this.musicPlayer.stop();
            this.menuPlayer = null;
         }

         if (this.musicPlayer != null) {
            this.musicPlayer.stop();
            this.musicPlayer = null;
         }

         this.midlet.shutdown();
         this.thread = null;
      } catch (Exception e) {
         this.midlet.shutdown();
         this.thread = null;
         e.printStackTrace();
      }

   }

   /**
    * Parks the game in state 40, which no switch handles, so nothing updates or draws while
    * hidden; music is paused only when play was on.
    */
   public void hideNotify() {
      this.savedState = this.gameState;
      this.gameState = 40;
      if (this.savedState == 20) {
         this.pauseMusic();
      }

   }

   /**
    * Returns to the state saved by hideNotify, and resumes the music when that state is play.
    */
   public void showNotify() {
      if (this.gameState == 40) {
         this.gameState = this.savedState;
         if (this.gameState == 20) {
            this.resumeMusic();
         }
      }

   }

   /**
    * Returns null when the image cannot be created; drawing a null image in paint ends in paint's
    * catch block.
    */
   protected Image loadImage(String path) {
      try {
         return Image.createImage(path);
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println("Error at 10." + path + e.toString());
         return null;
      }
   }

   /**
    * Only events from musicPlayer during play matter. Each end of media counts one pass; when
    * loopCounter reaches loopTotal the move stops, idle poses return, the player is closed and
    * roundOver is set, after which updateBeat opens the result screen when the idle loop reaches
    * pose 7. A started event turns music back on and reapplies the volume.
    */
   public void playerUpdate(Player player, String event, Object eventData) {
      try {
         if (player == this.musicPlayer && this.gameState == 20) {
            if (event == "endOfMedia") {
               this.songStarted = false;
               ++this.loopCounter;
               if (this.loopCounter >= this.loopTotal) {
                  this.loopCounter = 0;
                  this.sequenceActive = false;

                  for(int i = 0; i < 8; ++i) {
                     this.sequence[i] = i;
                  }

                  this.roundOver = true;
                  this.musicPlayer.close();
                  this.selectedLane = this.noSelection;
               }

               // Cleared at every end of media, so direction presses stop starting moves until the
               // player reports started again.
               this.musicPlaying = false;
            }

            if (event == "started") {
               this.songStarted = true;
               this.musicPlaying = true;
               this.applyVolume();
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println("Error at 11: " + event + e.toString());
      }

   }

   /**
    * song indexes files: 0 is the menu tune and 1 to 6 the songs. The previous player is closed
    * first so only one exists. Song 0, the menu tune, loops without end (-1); a song plays
    * loopTotal times. The player is started only when it offers a VolumeControl.
    */
   protected void playSong(int song) {
      String[] files = new String[]{"over.mid", "one.mid", "two.mid", "three.mid", "four.mid", "five.mid", "six.mid"};

      try {
         if (this.musicPlayer != null) {
            this.musicPlayer.close();
            this.musicPlayer = null;
         }

         this.musicPlayer = this.createPlayer(files[song], "audio/MIDI");
         this.musicPlayer.addPlayerListener(this);
         this.volumeControl = (VolumeControl)this.musicPlayer.getControl("VolumeControl");
         if (this.volumeControl != null) {
            if (song == 0) {
               this.musicPlayer.setLoopCount(-1);
            } else {
               this.volumeControl.setLevel(this.volume);
               this.musicPlayer.setLoopCount(this.loopTotal);
            }

            this.musicPlayer.start();
            this.volumeControl.setLevel(this.volume);
            this.musicPlaying = true;
         }
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println("Error at 20: " + files[song] + e.toString());
      }

   }

   /**
    * Closes the player rather than stopping it, so playSong has to build a new one before music
    * can play again.
    */
   protected void stopMusic() {
      try {
         this.musicPlayer.close();
         this.musicPlaying = false;
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println("Error at 30: " + e.toString());
      }

   }

   /**
    * Stops the player only after it has reported started; musicPlaying is cleared either way so
    * presses stop starting moves.
    */
   protected void pauseMusic() {
      try {
         if (this.musicPlayer != null && this.songStarted) {
            this.musicPlayer.stop();
         }

         this.musicPlaying = false;
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println("Error at 40:" + e.toString());
      }

   }

   /**
    * Restarts the player only after it has reported started; musicPlaying is set either way.
    */
   protected void resumeMusic() {
      try {
         if (this.musicPlayer != null && this.songStarted) {
            this.musicPlayer.start();
         }

         this.musicPlaying = true;
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println("Error at 50:" + e.toString());
      }

   }

   /**
    * Has no effect until playSong has obtained a VolumeControl.
    */
   protected void applyVolume() {
      if (this.volumeControl != null) {
         this.volumeControl.setLevel(this.volume);
      }

   }

   /**
    * Reads the file as a class resource and realizes the player before returning it; returns null
    * if creation or realize fails.
    */
   protected Player createPlayer(String path, String contentType) {
      Player player = null;

      try {
         player = Manager.createPlayer(this.getClass().getResourceAsStream(path), contentType);
         player.realize();
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println("Error at 60: " + path + " " + e.toString());
      }

      return player;
   }

   // the images are stored back to back in one resource; sizes holds each image's byte length
   private void loadSpriteSheet(Image[] images, String name, int size, int[] sizes) {
      // offset is the running sum of the earlier lengths, so image i starts right after image i-1
      // in the one buffer read from the resource.
      try {
         byte[] data = new byte[size];
         // readFully, as one read may return fewer bytes than asked for.
         DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream("/" + name));
         input.readFully(data);
         input.close();
         int offset = 0;

         for(int i = 0; i < sizes.length; ++i) {
            images[i] = Image.createImage(data, offset, sizes[i]);
            offset += sizes[i];
            // Progress steps at images 0, 4, 8 and so on, so 20 images give 5 steps and 52 give
            // 13, wrapping at 7.
            if (i % 4 == 0) {
               ++this.loadProgress;
               if (this.loadProgress == 7) {
                  this.loadProgress = 0;
               }

               this.repaint();
               this.serviceRepaints();
            }
         }

         data = null;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Loads dir/name for each name with the same progress stepping; a missing file leaves null in
    * its slot because loadImage returns null.
    */
   private Image[] loadFrames(String dir, String[] names) {
      Image[] images = new Image[names.length];

      try {
         for(int i = 0; i < names.length; ++i) {
            images[i] = this.loadImage(dir + "/" + names[i]);
            if (i % 4 == 0) {
               ++this.loadProgress;
               if (this.loadProgress == 7) {
                  this.loadProgress = 0;
               }

               this.repaint();
               this.serviceRepaints();
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println("create Run Image" + e.toString());
      }

      return images;
   }

   /**
    * Fills all 12 entries with move poses 8..51: the masked value mod 44 is 0..43, plus 8.
    */
   private void randomizeSequence() {
      for(int i = 0; i < this.sequenceLength; ++i) {
         this.sequence[i] = (this.random.nextInt() & 0xfffffff) % 44 + 8;
      }

   }

   /**
    * Runs its step once every three frames through throttle. During a move it steps through the 12
    * poses, clearing the lane highlight each step, then goes back to idle poses from 0. While idle
    * it cycles poses 0..7, and on wrapping with the round over it converts the score and opens the
    * result screen.
    */
   private void updateBeat() {
      this.debugStep = 501;
      if (this.throttle == 0) {
         this.throttle = 3;
         this.debugStep = 502;
         if (this.sequenceActive) {
            this.debugStep = 503;
            if (this.beatIndex >= this.sequenceLength - 1) {
               this.sequenceActive = false;
               this.debugStep = 504;

               for(int i = 0; i < 8; ++i) {
                  this.sequence[i] = i;
               }

               this.beatIndex = 0;
               return;
            }

            this.debugStep = 505;
            ++this.beatIndex;
            this.selectedLane = this.noSelection;
         } else {
            if (this.beatIndex >= 7) {
               if (this.roundOver) {
                  this.backgroundImage = this.loadImage("/win.png");
                  if (this.totalNotes != 0) {
                     // Turns raw points into a percentage of the 1000 points each judged note
                     // could give: 7 notes and 5200 points give 520000 / 7000 = 74.
                     this.score = this.score * 100 / (this.totalNotes * 1000);
                  } else {
                     this.score = 0;
                  }

                  this.setMenuCommands("下一页", "", 1, 1);
                  this.gameState = 30;
                  this.roundOver = false;
               }

               this.beatIndex = 0;
               return;
            }

            ++this.beatIndex;
         }
      }

   }

   /**
    * Moves every note right by stepSpeed while the lead note is short of x 102. Once it reaches
    * 102 or more, unless a hit animation is still running, it is counted once as a miss: the
    * combo resets, the miss animation starts and the note respawns behind the rearmost note with a
    * new lane. While a hit animation runs no note moves.
    */
   private void updateNotes() {
      this.debugStep = 505;
      int lead = this.findLeadNote();
      if (this.noteX[lead] < this.hitWindow[1]) {
         for(int i = 0; i < this.noteCount; ++i) {
            this.noteX[i] += this.stepSpeed;
         }

      } else {
         if (this.hitResult != 1) {
            ++this.totalNotes;
            this.lastHit = false;
            this.combo = 0;
            this.hitFrame = 0;
            this.hitResult = 2;
            this.noteType[lead] = (this.random.nextInt() & 0xfffffff) % 4;
            int lowest = this.noteX[0];

            for(int i = 1; i < this.noteCount; ++i) {
               if (lowest > this.noteX[i]) {
                  lowest = this.noteX[i];
               }
            }

            if (lowest < 0) {
               // Unlike loadSong, the random gap is not halved here: with spawn factors 7 and 11 a
               // note lands 13 to 73 pixels behind the rearmost one.
               this.noteX[lead] = lowest - 13 - (this.random.nextInt() & 16777215) % this.spawnRange * ((this.random.nextInt() & 16777215) % this.spawnGap);
            } else {
               this.noteX[lead] = -13 - (this.random.nextInt() & 16777215) % 10;
            }

         }
      }
   }

   /**
    * Judges the lead note only when its x is in 90..102; outside that a press changes nothing
    * here. The right lane scores 600 plus 100 for each full 3 pixels past 90, so x 90 gives 600, x
    * 99 gives 900 and x 102 gives 1000; it raises combo, adds to comboScore and past 7 starts the
    * flash. A wrong lane resets combo and plays the miss animation. Either way the note respawns
    * behind the rearmost note with a new lane.
    */
   private void judgeHit(int lane) {
      int lead = this.findLeadNote();
      if (this.noteX[lead] >= this.hitWindow[0] && this.noteX[lead] <= this.hitWindow[1]) {
         ++this.totalNotes;
         int lowest;
         if (lane == this.noteType[lead]) {
            this.lastHit = true;
            this.hitFrame = 0;
            this.hitResult = 1;
            this.score += 600;
            this.score += (this.noteX[lead] - this.hitWindow[0]) / 3 * 100;
            ++this.combo;
            ++this.hitCount;
            if (this.combo > 7) {
               this.flashActive = true;
               this.flashTimer = 30;
            }

            this.comboScore += this.combo * 100;
         } else {
            this.hitFrame = 0;
            this.hitResult = 2;
            this.lastHit = false;
            this.combo = 0;
         }

         lowest = this.noteX[0];

         for(int i = 1; i < this.noteCount; ++i) {
            if (lowest > this.noteX[i]) {
               lowest = this.noteX[i];
            }
         }

         if (lowest < 0) {
            this.noteX[lead] = lowest - 13 - (this.random.nextInt() & 16777215) % this.spawnRange * ((this.random.nextInt() & 16777215) % this.spawnGap);
         } else {
            this.noteX[lead] = -13 - (this.random.nextInt() & 16777215) % 10;
         }

         this.noteType[lead] = (this.random.nextInt() & 0xfffffff) % 4;
      }

   }

   /**
    * Index of the note with the largest x, the one nearest the hit window; on ties the lowest
    * index wins.
    */
   private int findLeadNote() {
      int index = 0;
      int max = this.noteX[0];

      for(int i = 0; i < this.noteCount; ++i) {
         if (this.noteX[i] > max) {
            max = this.noteX[i];
            index = i;
         }
      }

      return index;
   }

   // digits are clipped out of digit strip images; leadDigit tracks the first digit drawn
   private void drawScore(Graphics g) {
      int combo = this.combo;
      // A digit is shown by drawing the strip shifted left by digit times the cell width inside a
      // one-cell clip: combo 23 draws the 10-wide strip at x 57 under the clip at 77 for the 2,
      // and at x 57 under the clip at 87 for the 3.
      if (combo <= 9) {
         g.setClip(77, 165, 10, 14);
         g.drawImage(this.runFrames[12], 77 - combo * 10, 165, 20);
      } else {
         g.setClip(77, 165, 10, 14);
         g.drawImage(this.runFrames[12], 77 - combo / 10 * 10, 165, 20);
         g.setClip(87, 165, 10, 14);
         g.drawImage(this.runFrames[12], 87 - combo % 10 * 10, 165, 20);
      }

      int score = this.score;
      int millions = score / 1000000;
      int leadDigit = -1;
      // Score digits are 6 pixels wide in cells 7 apart from x 121; leadDigit records which place
      // was drawn first so each later place can be shifted right of it.
      if (millions != 0) {
         g.setClip(121, 77, 6, 5);
         g.drawImage(this.runFrames[11], 121 - millions * 6, 77, 20);
         leadDigit = 7;
      }

      int belowMillion = score % 1000000;
      int hundredThousands = belowMillion / 100000;
      if (leadDigit > 6) {
         g.setClip(128, 77, 6, 5);
         g.drawImage(this.runFrames[11], 121 - hundredThousands * 6 + 7, 77, 20);
      } else if (hundredThousands != 0) {
         g.setClip(121, 77, 6, 5);
         g.drawImage(this.runFrames[11], 121 - hundredThousands * 6, 77, 20);
         leadDigit = 6;
      }

      int belowHundredThousand = belowMillion % 100000;
      int tenThousands = belowHundredThousand / 10000;
      if (leadDigit > 5) {
         g.setClip(121 + 7 * (leadDigit - 7 + 2), 77, 6, 5);
         g.drawImage(this.runFrames[11], 121 - tenThousands * 6 + 7 * (leadDigit - 7 + 2), 77, 20);
      } else if (tenThousands != 0) {
         g.setClip(121, 77, 6, 5);
         g.drawImage(this.runFrames[11], 121 - tenThousands * 6, 77, 20);
         leadDigit = 5;
      }

      int belowTenThousand = belowHundredThousand % 10000;
      int thousands = belowTenThousand / 1000;
      if (leadDigit > 4) {
         g.setClip(121 + 7 * (leadDigit - 7 + 3), 77, 6, 5);
         g.drawImage(this.runFrames[11], 121 - thousands * 6 + 7 * (leadDigit - 7 + 3), 77, 20);
      } else if (thousands != 0) {
         g.setClip(121, 77, 6, 5);
         g.drawImage(this.runFrames[11], 121 - thousands * 6, 77, 20);
         leadDigit = 4;
      }

      int hundreds = belowTenThousand % 1000 / 100;
      // With thousands first (leadDigit 4) and score 1500, the 1 goes at 121, the 5 at 121 + 7 *
      // (4 - 7 + 4) = 128, and the two zeros at 135 and 142.
      if (leadDigit > 3) {
         g.setClip(121 + 7 * (leadDigit - 7 + 4), 77, 6, 5);
         g.drawImage(this.runFrames[11], 121 - hundreds * 6 + 7 * (leadDigit - 7 + 4), 77, 20);
      } else if (hundreds != 0) {
         g.setClip(121, 77, 6, 5);
         g.drawImage(this.runFrames[11], 121 - hundreds * 6, 77, 20);
         leadDigit = 3;
      }

      // the last two digits are drawn as zeros
      if (leadDigit > 2) {
         // Raw points only grow in steps of 100, so the tens and units are zero; the unshifted
         // strip shows its first cell.
         g.setClip(121 + 7 * (leadDigit - 7 + 5), 77, 6, 5);
         g.drawImage(this.runFrames[11], 121 + 7 * (leadDigit - 7 + 5), 77, 20);
         g.setClip(121 + 7 * (leadDigit - 7 + 6), 77, 6, 5);
         g.drawImage(this.runFrames[11], 121 + 7 * (leadDigit - 7 + 6), 77, 20);
      } else {
         // Reached only when no place from hundreds up is non-zero, so hundreds is 0 here and one
         // cell is drawn at (128, 55).
         g.setClip(128, 55, 6, 5);
         g.drawImage(this.runFrames[11], 128 - hundreds * 6, 55, 20);
      }

      // Resets the clip so later drawing in paint is not cut to the last digit cell.
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   /**
    * Clears per-round scoring and playback counters before a new song or after leaving one; notes
    * and chartLoaded are left as they are.
    */
   private void resetRound() {
      this.roundOver = false;
      this.score = 0;
      this.combo = 0;
      this.totalNotes = 0;
      this.comboScore = 0;
      this.flashActive = false;
      this.beatIndex = 0;
      this.sequenceActive = false;
      this.loopCounter = 0;
   }

   /**
    * Adds the first record, numbered 1: song index 1 then volume 100, as two ints written by
    * DataOutputStream. recordStore must already be open.
    */
   private void initRecordStore() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(bytes);
         output.writeInt(1);
         output.writeInt(100);
         byte[] data = bytes.toByteArray();
         this.recordStore.addRecord(data, 0, data.length);
         this.statusText = "init" + this.recordStore;
         output.close();
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println("initRecordStore" + e);
      }

   }

   /**
    * Opens or creates the store named Dance; an empty store first gets the default record, then
    * record 1 supplies songIndex then volume, in the order saveSettings writes them. The store is
    * closed and the field cleared in the normal path.
    */
   private void loadSettings() {
      try {
         this.recordStore = RecordStore.openRecordStore("Dance", true);
         if (this.recordStore.getNumRecords() == 0) {
            this.initRecordStore();
         }

         byte[] record = this.recordStore.getRecord(1);
         ByteArrayInputStream bytes = new ByteArrayInputStream(record);
         DataInputStream input = new DataInputStream(bytes);
         this.songIndex = input.readInt();
         this.volume = input.readInt();

         this.statusText = "read" + this.songIndex + this.recordStore;
         this.recordStore.closeRecordStore();
         this.recordStore = null;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Overwrites record 1 with a song index and the volume; reset writes song 1, the first song, in
    * place of songIndex. On an empty store the default record is written instead of the current
    * values.
    */
   private void saveSettings(boolean reset) {
      try {
         this.recordStore = RecordStore.openRecordStore("Dance", true);
         byte[] data = null;
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(bytes);
         if (this.recordStore.getNumRecords() == 0) {
            this.initRecordStore();
         } else {
            if (reset) {
               output.writeInt(1);
               output.writeInt(this.volume);
            } else {
               output.writeInt(this.songIndex);
               System.out.println("saveRecordStore" + this.songIndex);
               output.writeInt(this.volume);
            }

            data = bytes.toByteArray();
            this.recordStore.setRecord(1, data, 0, data.length);
         }

         output.close();
         this.recordStore.closeRecordStore();
         this.recordStore = null;
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println("saveRecordStore" + e.toString());
      }

   }

   /**
    * Command labels cannot be changed, so both commands are removed and rebuilt with the new
    * labels; commandAction compares against these fields, so only the newest pair is recognised.
    * Passing 1 shows a command.
    */
   private void setMenuCommands(String okLabel, String backLabel, int showOk, int showBack) {
      this.removeCommand(this.okCommand);
      this.removeCommand(this.backCommand);
      this.okCommand = new Command(okLabel, 1, 1);
      this.backCommand = new Command(backLabel, 1, 2);
      if (showOk == 1) {
         this.addCommand(this.okCommand);
      }

      if (showBack == 1) {
         this.addCommand(this.backCommand);
      }

   }

   /**
    * Runs on the UI event thread and turns the soft keys into the pseudo keyStates values, bit 29
    * for OK and bit 28 for back, then calls handleInput directly, so a command that arrives during
    * the input cooldown is dropped. The next run frame replaces keyStates with polled bits.
    */
   public void commandAction(Command command, Displayable displayable) {
      if (command.equals(this.okCommand)) {
         this.keyStates = 536870912;
         this.handleInput();
         this.repaint();
         this.serviceRepaints();
         this.inputPending = true;
      } else if (command.equals(this.backCommand)) {
         this.keyStates = 268435456;
         this.inputPending = true;
         this.handleInput();
         this.repaint();
         this.serviceRepaints();
      }

   }
}
