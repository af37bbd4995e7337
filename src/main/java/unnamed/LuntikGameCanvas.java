/*
 * Runs a full-screen MIDP game canvas with a single thread. The thread ticks every frameMillis,
 * advances a numeric screen-state machine (logos, loading, menu, level select, play, pause,
 * dialogs, name entry, scores) and then repaints. The constructor loads save data, the font, the
 * strings and the menu, and sets state 108. Once start() launches run(), that state pulls in
 * images from encrypted pak files, and startLevel reads a level's tile map and dialog text from
 * resources. Level objects live in four Vectors (blocks, entities, bonuses, pickups) that
 * updateWorld steps and drawBackground paints each frame. Key callbacks only raise flags, which
 * the tick reads and clears, and every pause records lastFrameTime so shiftTimers can push level
 * deadlines forward on resume.
 */
package unnamed;

import Container.GameMIDlet;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * The game loop in run() and the paint path share every field below without locks. Key callbacks
 * arrive on the platform's event thread and write only the input flags, which the loop reads and
 * clears.
 */
public final class LuntikGameCanvas extends GameCanvas implements Runnable {
   
   /**
    * Obtained once in the constructor after full-screen mode is set; renderFrame paints into it
    * and then flushes it to the display.
    */
   public Graphics screen = null;
   private GameMIDlet midlet = null;
   public SaveData saveData;
   public Thread gameThread = null;
   private boolean stopped = false;
   public boolean fireLocked = false;
   public boolean levelDone = false;
   /**
    * Checked at the end of every loop pass, not only on frame ticks, and cleared there before it
    * picks the next level or returns to the menu.
    */
   public boolean advanceRequested = false;
   /**
    * Selects both the per-tick logic in run() and the painting in paintScreen/drawState. Most
    * changes go through setState so its side effects (music, panel rebuild, fade reset) happen,
    * but several places assign it directly to skip them.
    */
   public int screenState;
   public int levelIndex = 0;
   /**
    * Shared by randomInt; reseeded from the clock in the constructor.
    */
   public static Random random = new Random(System.currentTimeMillis());
   public PakReader pakReader = new PakReader();
   /**
    * Passed to every PakReader.open call, so all three paks are opened with the same key.
    */
   public byte pakKey = 1;
   public byte[] buffer;
   public int hintTimer = 0;
   public boolean exitVisible = false;
   public final TextRenderer font = new TextRenderer();
   public SoundPlayer sound;
   /**
    * A value of -1 means no deadline. armTimer sets it 3000 ms ahead, and run() plays sound 1 once
    * when it passes during play, then resets it to -1.
    */
   public long bonusDeadline = 0L;
   public boolean dirty = false;
   public int mapPixelHeight = 0;
   public byte[][] levelMap;
   public long lastFrameTime;
   public byte[][] wrappedLines;
   public int cameraX = 0;
   public int cameraY = 0;
   public int prevCameraY = 0;
   /**
    * Width/height pairs in tiles, indexed by level: level n uses entries 2n and 2n+1. For example,
    * level 2 reads 9 and 80, a 9-column, 80-row map that is 1600 px tall at 20 px per tile. Eight
    * pairs cover levels 0 to 7.
    */
   public int[] levelSizes = new int[]{9, 40, 9, 40, 9, 80, 9, 50, 9, 60, 9, 40, 9, 40, 9, 70};
   public int mapWidth = 9;
   public int mapHeight = 40;
   /**
    * startLevel sets it to 1 only for level 0, and the first play tick clears it again.
    */
   public int pendingLevel = -1;
   public int menuY = 295;
   public Vector menuItems = new Vector();
   /**
    * Minimum spacing of game ticks in milliseconds: a 62 ms frame gives about 16 ticks per second.
    */
   public long frameMillis = 62L;
   public long now = 0L;
   public long sleepMillis = 0L;
   public long nextFrameTime = 0L;
   /**
    * While positive, a jump uses impulse -15 instead of -10 and the HUD shows bonusImage.
    * drawBackground lowers it by one per second of play.
    */
   public long countdown = 0L;
   public boolean leftHeld = false;
   public boolean upHeld = false;
   public boolean downHeld = false;
   public boolean rightHeld = false;
   public boolean fireHeld = false;
   /**
    * okPressed and backPressed are one-shot flags: keyReleased never clears them, so each consumer
    * resets them after acting.
    */
   public boolean okPressed = false;
   public boolean backPressed = false;
   public boolean won = false;
   public int menuSelection = 0;
   public long tickCount = 0L;
   public String resourcePakPath = "res/res.pak";
   public String interfacePakPath = "res/interface.pak";
   public String midiPakPath = "res/midi.pak";
   /**
    * strings[0] doubles as the name-entry alphabet. typeLetter, encodeText, decodeText and
    * drawNameEntry all index characters by their position in it.
    */
   public String[] strings = new String[32];
   public Image background;
   public Image arrowImage;
   public Image backIcon;
   public Image homeIcon;
   public Image digitsImage;
   public Image logoImage;
   public Image logo2Image;
   public Image glowImage;
   public Image load1Image;
   public Image load2Image;
   public Image panelImage;
   public Image fonImage;
   public Image nightImage;
   public Image luntikImage;
   public Image cloudImage;
   public Image skyImage;
   public Image groundImage;
   public Image spiderImage;
   public Image flyImage;
   public Image kukaImage;
   public Image[] bushImages = new Image[4];
   public Image[] platFrames = new Image[2];
   public Image jumpImage;
   public Image[] creatureFrames = new Image[2];
   public Image fallImage;
   public Image[] iconFrames = new Image[3];
   public Image arrowLeftImage = null;
   public Image luntikStandImage;
   public Image bonusImage = null;
   public Image selectorImage = null;
   public Image emptyImage = null;
   public Image kukaMoveImage = null;
   public Image creatureImage = null;
   public Image creatureMoveImage = null;
   public Image plat1Image = null;
   public Image[] plat2Frames = new Image[4];
   public long levelTimer;
   /**
    * Holds 900 ARGB ints, which fadeTile turns into a 30x30 image. The logo states refill it each
    * frame with black at alpha fadeAlpha; later it holds a fixed tint for panel backgrounds.
    */
   public int[] fadeBuffer;
   public int loadedCount;
   public int fadeAlpha;
   public int fadeStep;
   public int loadPercent;
   /**
    * Per-level switches for optional sprite groups in loadLevel: index 1 the jump image, 2 the two
    * platform frames, 3 the fall image, 4 the two creature frames. Index 0 and 5 are never set.
    */
   public byte[] unlockFlags;
   public int dialogIndex;
   public Image dialogImage;
   public String dialogLine;
   public int dialogChoice;
   public int entryFrame;
   public int scrollOffset;
   public int scrollStep;
   /**
    * Built by loadDialogs as pairs: the even index holds the text that preceded a marker line, and
    * the odd index holds the marker ("//" line) itself.
    */
   public Vector dialogLines;
   /**
    * Starts at -1 and counts "// - DIALOG" markers, so it ends up as the index of the last such
    * dialog. run() treats showing that dialog as the end of the level.
    */
   public int dialogCount;
   public Vector entities;
   public Luntik luntik;
   public Vector blocks;
   public Platform currentBlock;
   public Vector bonuses;
   public Vector pickups;
   public int levelScore;
   public int shownScore;
   public int scoreTotal;
   public boolean timedOut;
   public boolean hasTimer;
   public long eventTime;
   public long lastSecondTime;
   public int tileCameraX;
   public int tileCameraY;
   public int bgScroll;
   public int animFrame;
   /**
    * Laid out as [layer][star][x or y]: three layers of 20 stars. drawBackground moves layers 0, 1
    * and 2 down by 1, 2 and 3 px per paint.
    */
   public int[][][] starField;
   public String minutesText;
   public String secondsText;
   public int trophyIndex;
   public int glowFrame;
   public int hintTick;
   public int scrollPos;
   public int visibleRows;
   public int maxLevel;
   /**
    * 0 draws text pages left-aligned on a baseline, and 1 draws them centred.
    */
   public int pageMode;
   public int randDy;
   public int randDx;
   public int particleFriction;
   public int particleScale;
   public int levelCursor;
   public int dialogSide;
   public int cursorCol;
   public int cursorRow;
   public int maxRow;
   public int keyCol;
   public int dialogImageWidth;
   public int dialogImageHeight;
   public int dialogScroll;
   public long nextCountdownTime;
   public boolean canScrollDown;
   public boolean canScrollUp;
   public Graphics currentGraphics;
   public String[] helpTexts;
   public int[] trophyY;
   public int[] trophyAlpha;
   public int[] trophySpeed;
   public String nameInput;
   public byte[][] textPage;
   /**
    * Six parallel arrays of 100 slots each. A slot is simulated by updateParticles only while
    * particleAlive is true.
    */
   public int[] particleX;
   public int[] particleY;
   public int[] particleVx;
   public int[] particleVy;
   public boolean[] particleAlive;
   public int[] particleLife;

   /**
    * Loads save data before building SoundPlayer because settings[0], the sound setting, is passed
    * to it. The settings[0] value is later toggled between 0 and 100 from the menu.
    */
   public LuntikGameCanvas(GameMIDlet midlet) {
      super(false);
      this.loadedCount = 0;
      this.fadeAlpha = 0;
      this.loadPercent = 0;
      this.unlockFlags = new byte[6];
      this.dialogIndex = 0;
      this.dialogImage = null;
      this.dialogLine = "";
      this.dialogChoice = -1;
      this.entryFrame = 0;
      this.scrollOffset = 0;
      this.scrollStep = 0;
      this.dialogLines = new Vector();
      this.dialogCount = 0;
      this.entities = new Vector();
      this.luntik = null;
      this.blocks = new Vector();
      this.currentBlock = null;
      this.bonuses = new Vector();
      this.pickups = new Vector();
      this.levelScore = 0;
      this.shownScore = 0;
      this.scoreTotal = 0;
      this.timedOut = false;
      this.hasTimer = false;
      this.eventTime = 0L;
      this.lastSecondTime = 0L;
      this.tileCameraX = 0;
      this.tileCameraY = 0;
      this.bgScroll = 0;
      this.nextCountdownTime = 0L;
      this.starField = new int[3][20][2];
      this.animFrame = 0;
      this.nameInput = "";
      this.levelCursor = 0;
      this.dialogSide = 0;
      this.cursorCol = 0;
      this.cursorRow = 0;
      this.maxRow = 0;
      this.keyCol = 0;
      this.dialogImageWidth = 0;
      this.dialogImageHeight = 0;
      this.helpTexts = new String[20];
      this.trophyY = new int[6];
      this.trophyAlpha = new int[6];
      this.trophySpeed = new int[6];
      this.trophyIndex = 0;
      this.glowFrame = 0;
      this.hintTick = 0;
      this.scrollPos = 0;
      this.visibleRows = 0;
      this.pageMode = 0;
      this.particleX = new int[100];
      this.particleY = new int[100];
      this.particleVx = new int[100];
      this.particleVy = new int[100];
      this.particleAlive = new boolean[100];
      this.particleLife = new int[100];
      this.randDy = 10;
      this.randDx = 5;
      this.particleFriction = 100;
      this.particleScale = 15;
      this.setFullScreenMode(true);
      this.screen = this.getGraphics();
      this.midlet = midlet;
      random.setSeed(System.currentTimeMillis());
      this.saveData = new SaveData();
      this.saveData.load();
      // Five players, matching the five MIDI chunks that loadMusic later loads into slots 0 to 4.
      this.sound = new SoundPlayer(5, this.saveData.settings[0]);

      try {
         this.font.loadFont("font");
         this.loadStrings();
         this.menuItems.addElement(new MenuItem(this, this.strings[2], 0));
         this.menuItems.addElement(new MenuItem(this, this.strings[3], 1));
         this.menuItems.addElement(new MenuItem(this, this.strings[4], 2));
         this.menuItems.addElement(new MenuItem(this, this.strings[21], 7));
         this.menuItems.addElement(new MenuItem(this, this.strings[6], 4));
         this.menuItems.addElement(new MenuItem(this, this.strings[7], 5));
         // Only selects the first state: the logo images are loaded by the game thread on its
         // first tick in state 108, so start() must run for anything to appear. State 109 on
         // failure paints nothing.
         this.setState(108);
      } catch (Exception e) {
         System.out.println("" + e);
         this.setState(109);
      }

      GameMIDlet.getInstance().setDisplayable(this);
   }

   /**
    * Paints the current state into the off-screen graphics and flushes it. The loaders call it
    * directly, so their progress shows even though the run loop is blocked inside them.
    */
   private void renderFrame() {
      this.paintScreen(this.screen);
      this.flushGraphics();
   }

   public final void start() {
      this.gameThread = new Thread(this);
      this.stopped = false;
      this.gameThread.start();
   }

   /**
    * Besides stopped, clearing gameThread makes the loop condition fail on its next check even if
    * another thread calls start again.
    */
   private void stop() {
      this.stopped = true;
      this.gameThread = null;
      this.setState(100);
   }

   /**
    * Reads the next five chunks of the MIDI pak in order into player slots 0 to 4; the order of
    * the readChunk calls fixes which track each slot gets.
    */
   private void loadMusic() {
      this.pakReader.open(this.midiPakPath, this.pakKey);
      this.sound.load(this.pakReader.readChunk(), 0);
      this.sound.load(this.pakReader.readChunk(), 1);
      this.sound.load(this.pakReader.readChunk(), 2);
      this.sound.load(this.pakReader.readChunk(), 3);
      this.sound.load(this.pakReader.readChunk(), 4);
      this.pakReader.close();
      this.sound.setVolume(50);
   }

   /**
    * Reads the first three chunks of the interface pak (logo, second logo, glow) and allocates the
    * 30x30 fade buffer before switching to the first logo state, 112.
    */
   private void loadLogos() {
      this.loadedCount = 0;
      this.pakReader.open(this.interfacePakPath, this.pakKey);
      this.logoImage = this.loadImage();
      this.logo2Image = this.loadImage();
      this.glowImage = this.loadImage();
      this.pakReader.close();
      this.fadeBuffer = new int[900];
      this.fadeAlpha = 0;
      this.setState(112);
   }

   /**
    * Run by the state-116 tick. It frees the logo images, shows the loading screen (117) and reads
    * the remaining interface images in pak order, calling renderFrame after each so the bar
    * advances. Whatever fails, it still ends in the menu state.
    */
   private void loadAssets() {
      try {
         this.logoImage = null;
         this.logo2Image = null;
         System.gc();
         this.setState(117);
         this.pakReader.open(this.interfacePakPath, this.pakKey);
         this.glowImage = null;
         // Passes 3 to seek, the number of chunks loadLogos already read from the start of this
         // pak; glowImage is dropped first.
         this.pakReader.seek(3);
         this.load1Image = this.loadImage();
         this.loadPercent = 0;
         this.renderFrame();
         this.load2Image = this.loadImage();
         this.loadPercent = 15;
         this.renderFrame();
         this.background = this.loadImage();
         this.loadPercent = 30;
         this.renderFrame();
         this.digitsImage = this.loadImage();
         this.loadPercent = 35;
         this.renderFrame();
         this.arrowImage = this.loadImage();
         this.loadPercent = 40;
         this.renderFrame();
         this.backIcon = this.loadImage();
         this.loadPercent = 50;
         this.renderFrame();
         this.homeIcon = this.loadImage();
         this.loadPercent = 75;

         for(int i = 0; i < this.fadeBuffer.length; ++i) {
            this.fadeBuffer[i] = -1778384896;
         }

         // A 200x200 mutable image that buildFadeImage and showDialog paint into and that the
         // menu, score, text and dialog screens blit as a ready-made panel.
         this.panelImage = Image.createImage(200, 200);
         this.buildFadeImage();
         this.loadPercent = 100;
         this.renderFrame();
         this.pakReader.close();
         this.loadMusic();
      } catch (Exception e) {
         System.out.println("catched " + e);
      }

      this.setState(1);
   }

   private void selectChunk(int index) {
      this.pakReader.seek(index);
   }

   /**
    * Decodes the next pak chunk as an image, counts it in loadedCount and drops the buffer
    * reference so the raw bytes can be collected. An image decode failure propagates to the
    * caller.
    */
   private Image loadImage() {
      this.buffer = this.pakReader.readChunk();
      Image image = Image.createImage(this.buffer, 0, this.buffer.length);
      ++this.loadedCount;
      this.buffer = null;
      return image;
   }

   private Image readImage() {
      this.buffer = this.pakReader.readChunk();
      Image image = Image.createImage(this.buffer, 0, this.buffer.length);
      ++this.loadedCount;
      this.buffer = null;
      return image;
   }

   /**
    * Stores the percentage and paints at once, so the loading screen updates while the game thread
    * is busy loading.
    */
   private void setProgress(int percent) {
      this.loadPercent = percent;
      this.renderFrame();
   }

   /**
    * Must read chunks in exactly the order the resource pak stores them: background set by level
    * range, four bushes, then each optional group or a seek, then the common sprites. Reordering
    * any read shifts every image after it.
    */
   private void loadLevel() {
      this.unlockFlags = new byte[6];
      // Example: level 3 sets flags 2 and 4, so it reads both platform frames and both creature
      // frames and seeks instead of reading the jump and fall images. Level 0 and any level above
      // 7 set no flag.
      switch(this.levelIndex) {
      case 1:
         this.unlockFlags[4] = 1;
         break;
      case 2:
         this.unlockFlags[4] = 1;
         this.unlockFlags[1] = 1;
         break;
      case 3:
         this.unlockFlags[2] = 1;
         this.unlockFlags[4] = 1;
         break;
      case 4:
         this.unlockFlags[2] = 1;
         this.unlockFlags[1] = 1;
         break;
      case 5:
         this.unlockFlags[4] = 1;
         this.unlockFlags[1] = 1;
         break;
      case 6:
         this.unlockFlags[4] = 1;
         this.unlockFlags[3] = 1;
         break;
      case 7:
         this.unlockFlags[2] = 1;
         this.unlockFlags[1] = 1;
         this.unlockFlags[3] = 1;
         this.unlockFlags[4] = 1;
      }

      this.entities = new Vector();
      this.setState(117);
      this.pakReader.open(this.resourcePakPath, this.pakKey);
      // Levels 0 to 2 read only the starry background image.
      if (this.levelIndex >= 0 && this.levelIndex < 3) {
         this.setProgress(0);
         this.fonImage = this.readImage();
         this.pakReader.seek(8);
         this.setProgress(5);
         this.setProgress(20);
         this.setProgress(22);
         this.setProgress(27);
         this.setProgress(30);
      }

      // Levels 3 to 5 read the night set, whose groundImage spawnObjects also uses for tile value
      // -113.
      if (this.levelIndex > 2 && this.levelIndex <= 5) {
         this.pakReader.seek(1);
         this.nightImage = this.readImage();
         this.luntikImage = this.readImage();
         this.groundImage = this.readImage();
         this.spiderImage = this.readImage();
         this.flyImage = this.readImage();
         this.pakReader.seek(3);
      }

      if (this.levelIndex > 5) {
         this.pakReader.seek(6);
         this.cloudImage = this.readImage();
         this.skyImage = this.readImage();
         this.kukaImage = this.readImage();
      }

      this.bushImages[0] = this.readImage();
      this.bushImages[1] = this.readImage();
      this.bushImages[2] = this.readImage();
      this.bushImages[3] = this.readImage();
      this.setProgress(35);
      this.setProgress(40);
      this.setProgress(42);
      this.setProgress(50);
      // Each else branch passes seek the number of chunks its true branch would read: 1 for a
      // single image, 2 for a pair.
      if (this.unlockFlags[1] == 1) {
         this.jumpImage = this.readImage();
      } else {
         this.selectChunk(1);
      }

      this.setProgress(60);
      if (this.unlockFlags[2] == 1) {
         this.platFrames[0] = this.readImage();
         this.platFrames[1] = this.readImage();
      } else {
         this.selectChunk(2);
      }

      this.setProgress(75);
      if (this.unlockFlags[3] == 1) {
         this.fallImage = this.readImage();
      } else {
         this.selectChunk(1);
      }

      this.setProgress(80);
      if (this.unlockFlags[4] == 1) {
         this.creatureFrames[0] = this.readImage();
         this.creatureFrames[1] = this.readImage();
      } else {
         this.selectChunk(2);
      }

      this.setProgress(85);
      this.iconFrames[1] = this.readImage();
      this.iconFrames[2] = this.readImage();
      this.arrowLeftImage = this.readImage();
      this.luntikStandImage = this.readImage();
      this.bonusImage = this.readImage();
      this.selectorImage = this.readImage();
      this.kukaMoveImage = this.readImage();
      this.creatureImage = this.readImage();
      this.creatureMoveImage = this.readImage();
      this.emptyImage = this.readImage();
      this.plat1Image = this.readImage();
      // Only levels 5 and up read the four extra platform frames, and they come last in the pak
      // sequence.
      if (this.levelIndex >= 5) {
         for(int i = 0; i < 4; ++i) {
            this.plat2Frames[i] = this.readImage();
         }
      }

      // Scatters each layer's 20 stars over the 240x320 screen, with x in 0..239 and y in 0..319.
      for(int star = 0; star < 20; ++star) {
         this.starField[0][star][0] = randomInt(240);
         this.starField[0][star][1] = randomInt(320);
         this.starField[1][star][0] = randomInt(240);
         this.starField[1][star][1] = randomInt(320);
         this.starField[2][star][0] = randomInt(240);
         this.starField[2][star][1] = randomInt(320);
      }

      try {
         // Indexed [column][row], with rows as the outer loop in the file. For level 0 (9x40) the
         // file holds 40 rows of 9 tile bytes plus 2 more each, 440 bytes in all. A read failure
         // is only logged and leaves the remaining cells 0.
         this.levelMap = new byte[this.mapWidth][this.mapHeight];
         String path = "/levels/" + this.levelIndex + ".lvl";
         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));

         for(int row = 0; row < this.mapHeight; ++row) {
            for(int col = 0; col < this.mapWidth; ++col) {
               byte tile = stream.readByte();
               this.levelMap[col][row] = tile;
            }

            // each row ends with two line-break bytes
            stream.readByte();
            stream.readByte();
         }

         stream.close();
      } catch (Exception e) {
         System.out.println("LoadLevel: " + e);
      }

      this.pakReader.close();
      // Dialogs and objects are built after the map is filled, since spawnObjects reads levelMap
      // and some spawns read groundImage.
      this.loadDialogs();
      this.spawnObjects();
      this.setProgress(90);

      for(int i = 0; i < this.fadeBuffer.length; ++i) {
         this.fadeBuffer[i] = -1778384896;
      }

      this.setProgress(100);
   }

   /**
    * Pauses play into the dialog state 120 and clears held directions and one-shot keys so the
    * press that opened it does not also scroll or close it.
    */
   public final void showDialog(int dialog) {
      this.upHeld = false;
      this.downHeld = false;
      this.okPressed = false;
      this.backPressed = false;
      // Marks when the pause began; shiftTimers later shifts timers by now minus this.
      this.lastFrameTime = this.now;
      this.dialogChoice = dialog;
      this.setState(120);
      this.dialogScroll = 0;
      // The panel is drawn at (20,20) by drawDialog, so the background is drawn shifted by -20 to
      // match what lies behind it on screen. The 7x7 tint tiles (210 px) cover the 200 px panel.
      Graphics g = this.panelImage.getGraphics();
      g.translate(-20, -20);
      this.drawBackground(g);
      g.translate(20, 20);
      g.setClip(0, 0, 240, 320);

      Image tile = this.fadeTile();
      for(int x = 0; x < 7; ++x) {
         for(int y = 0; y < 7; ++y) {
            g.drawImage(tile, x * 30, y * 30, 0);
         }
      }

      g.setColor(0, 156, 255);
      g.drawRect(2, 2, this.panelImage.getWidth() - 5, this.panelImage.getHeight() - 5);
      int dialogNumber = 0;

      // Finds the dialog-th "// -" marker. Example: if that marker sits at index 5, index 6 holds
      // its own trailing text and index 7 the first speaker marker, so dialogIndex becomes 7 and
      // advanceDialog(0) shows the text at index 8.
      for(int i = 0; i < this.dialogLines.size(); ++i) {
         String line = (String)this.dialogLines.elementAt(i);
         if (line.startsWith("// -")) {
            if (dialog == dialogNumber) {
               this.dialogIndex = i + 2;
               break;
            }

            ++dialogNumber;
         }
      }

      this.advanceDialog(0);
   }

   /**
    * Rebuilds the shared panel from the menu background: (-20,-65) matches the (20,65) spot where
    * menu, score and text screens blit it. The panel then gets the tint tiles and a blue border.
    */
   private void buildFadeImage() {
      Graphics g = this.panelImage.getGraphics();
      g.drawImage(this.background, -20, -65, 0);

      Image tile = this.fadeTile();
      for(int x = 0; x < 7; ++x) {
         for(int y = 0; y < 7; ++y) {
            g.drawImage(tile, x * 30, y * 30, 0);
         }
      }

      g.setColor(0, 156, 255);
      g.drawRect(2, 2, 195, 195);
   }

   /**
    * Moves by whole pairs (two Vector slots per step) from one speaker marker to the next. It
    * returns false when the marker reached opens another dialog, which is how callers detect the
    * end of the current one.
    */
   private boolean advanceDialog(int step) {
      this.entryFrame = 0;
      this.dialogIndex = this.dialogIndex + 2 * step;
      String header = (String)this.dialogLines.elementAt(this.dialogIndex);
      if (header.startsWith("// -")) {
         return false;
      } else {
         this.dialogLine = (String)this.dialogLines.elementAt(this.dialogIndex + 1);
         // Example: if the text wraps to 14 lines at width 170, 4 lines lie past the 10 visible
         // ones, so scrollStep is 10000/4 = 2500. drawDialog then moves its "*" marker 25 px per
         // scrolled line. Ten lines or fewer give 0, and no scroll bar is drawn.
         this.wrappedLines = this.font.wrapText(this.dialogLine, 170);
         this.scrollStep = this.wrappedLines.length - 10;
         this.scrollOffset = 0;
         if (this.scrollStep > 0) {
            this.scrollStep = 10000 / this.scrollStep;
         } else {
            this.scrollStep = 0;
         }

         // dialogLine is reused to hold the speaker marker after wrapping. Only a "// LUNTIK"
         // speaker changes dialogImage; other speakers keep the previous image.
         this.dialogLine = (String)this.dialogLines.elementAt(this.dialogIndex);
         if (this.dialogLine.startsWith("// LUNTIK")) {
            this.dialogImage = this.luntikStandImage;
         }

         return true;
      }
   }

   /**
    * Groups consecutive non-marker lines into one newline-joined text. Each "//" line stores the
    * text gathered before it, then itself, then starts a new text. Text after the final marker is
    * never stored, because end of stream ends the loop before another push.
    */
   private void loadDialogs() {
      this.dialogCount = -1;
      this.dialogLines.removeAllElements();
      String path = "/levels/" + this.levelIndex + ".utf";
      DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));

      try {
         String pending = "";

         // reads until the end of the stream ends the loop with an exception
         while(true) {
            String text = pending;
            String line = stream.readUTF();
            if (line.startsWith("// - DIALOG")) {
               ++this.dialogCount;
            }

            if (line.startsWith("//")) {
               this.dialogLines.addElement(text);
               this.dialogLines.addElement(line);
               pending = "";
               continue;
            }

            if (text.length() > 0) {
               text = text + '\n';
            }

            pending = text + line;
         }
      } catch (Exception e) {
         System.out.println("Dialogs " + e);
      }

      try {
         stream.close();
      } catch (Exception e) {
         System.out.println("Dialogs " + e);
      }
   }

   /**
    * Centre-based box test with half sizes, edges touching counts as a hit. Example: centres 10
    * and 25 on x with half widths 5 and 10 give dx 15 <= 15, so the boxes overlap if y also does.
    */
   public static boolean overlaps(int x1, int y1, int halfWidth1, int halfHeight1, int x2, int y2, int halfWidth2, int halfHeight2) {
      int dx = Math.abs(x1 - x2);
      int dy = Math.abs(y1 - y2);
      return dx <= halfWidth1 + halfWidth2 && dy <= halfHeight1 + halfHeight2;
   }

   /**
    * Turns map bytes into objects and puts each into blocks, entities, bonuses or pickups. Tiles
    * ' ' and '/' and unknown values spawn nothing, so a map left at 0 by a failed read produces no
    * objects.
    */
   private void spawnObjects() {
      // Pixel positions for entities use the tile's horizontal centre and bottom edge. For
      // example, col 3, row 5 gives (70, 120). Platforms and creatures receive the raw grid cell
      // instead.
      for(int row = 0; row < this.mapHeight; ++row) {
         for(int col = 0; col < this.mapWidth; ++col) {
            byte tile = this.levelMap[col][row];
            Vector target;
            Object spawned;
            switch(tile) {
            case -113:
               this.currentBlock = new Platform(col, row, 0, 0, 0, 6);
               this.blocks.addElement(this.currentBlock);
               spawned = new Collectible(-27, row * 20 + (this.groundImage.getHeight() - 4), 1, this);
               target = this.pickups;
               break;
            case ' ':
            case '/':
               continue;
            case '#':
               spawned = new Flyer(col * 20 + 10, row * 20 + 20, this);
               target = this.entities;
               break;
            case '$':
               // Helpers patrol horizontally between the nearest '~' tiles to the left and right
               // in their row, stored as column centres (col*20+10).
               Helper helper = new Helper(col * 20 + 10, row * 20 + 20, this);
               this.entities.addElement(helper);
               int helperLeft = this.findLeft(col, row);
               int helperRight = this.findRight(col, row);
               helper.minX = helperLeft * 20 + 10;
               helper.maxX = helperRight * 20 + 10;
               continue;
            case '&':
               spawned = new Bird(col * 20 + 10, row * 20 + 20, this);
               target = this.entities;
               break;
            case '+':
               this.luntik = new Luntik(col * 20 + 10, row * 20 + 20, 0, this);
               this.luntik.facing = 1;
               spawned = this.luntik;
               target = this.entities;
               break;
            case '-':
               this.currentBlock = new Platform(col, row, 0, 0, 0, 0);
               spawned = this.currentBlock;
               target = this.blocks;
               break;
            case '1':
               spawned = new Creature(col, row, 1, this);
               target = this.bonuses;
               break;
            case '2':
               spawned = new Creature(col, row, 2, this);
               target = this.bonuses;
               break;
            case '3':
               spawned = new Creature(col, row, 3, this);
               target = this.bonuses;
               break;
            case '4':
               spawned = new Creature(col, row, 4, this);
               target = this.bonuses;
               break;
            case '5':
               spawned = new Creature(col, row, 5, this);
               target = this.bonuses;
               break;
            case '6':
               spawned = new Creature(col, row, 6, this);
               target = this.bonuses;
               break;
            case '7':
               spawned = new Creature(col, row, 7, this);
               target = this.bonuses;
               break;
            case '=':
               this.currentBlock = new Platform(col, row, 0, 0, 0, 2);
               target = this.blocks;
               spawned = this.currentBlock;
               break;
            case '@':
               // A type-3 platform stores its left and right bounds in grid columns rather than
               // pixels.
               int blockLeft = this.findLeft(col, row);
               int blockRight = this.findRight(col, row);
               this.currentBlock = new Platform(col, row, blockLeft, blockRight, 3, 1);
               spawned = this.currentBlock;
               target = this.blocks;
               break;
            case '^':
               Walker walker = new Walker(col * 20 + 10, row * 20 + 20, this);
               this.entities.addElement(walker);
               // On level 1 the walker added as the fourth entity cannot shoot; the count includes
               // every entity spawned so far in row-major order.
               if (this.levelIndex == 1 && this.entities.size() == 4) {
                  walker.canShoot = false;
               }

               // Both bounds come from vertical scans, so minY and maxY hold row pixel centres
               // (row * 20 + 10).
               int walkerTop = this.findUp(col, row);
               int walkerBottom = this.findDown(col, row);
               walker.minY = walkerTop * 20 + 10;
               walker.maxY = walkerBottom * 20 + 10;
               continue;
            case '}':
               int blockTop = this.findUp(col, row);
               int blockBottom = this.findDown(col, row);
               // Vertical platforms start their range one row above the '~' found upward.
               this.currentBlock = new Platform(col, row, blockTop - 1, blockBottom, 2, 3);
               spawned = this.currentBlock;
               target = this.blocks;
               break;
            default:
               // letters A..Z place lettered creatures
               if (tile >= 'A' && tile <= 'Z') {
                  Creature creature = new Creature(col, row, 0, this);
                  creature.index = tile - 'A';
                  spawned = creature;
                  target = this.bonuses;
                  break;
               }

               continue;
            }

            target.addElement(spawned);
         }
      }

      // Moves the player to the end of entities so it updates after, and is drawn on top of, every
      // other entity.
      this.entities.removeElement(this.luntik);
      this.entities.addElement(this.luntik);
   }

   /**
    * Walks up the same column from row toward row 0. Returns the first row holding tile '~', or 0
    * if there is none; the start cell itself counts.
    */
   private int findUp(int col, int row) {
      int result = row;

      for(int y = row; y >= 0; --y) {
         result = y;
         if (this.levelMap[col][y] == '~') {
            break;
         }
      }

      return result;
   }

   /**
    * Walks down the column and returns the first row with tile '~', or the last row.
    */
   private int findDown(int col, int row) {
      int result = row;

      for(int y = row; y < this.levelMap[0].length; ++y) {
         result = y;
         if (this.levelMap[col][y] == '~') {
            break;
         }
      }

      return result;
   }

   /**
    * Walks left along the row and returns the first column with tile '~', or 0.
    */
   private int findLeft(int col, int row) {
      int result = col;

      for(int x = col; x >= 0; --x) {
         result = x;
         if (this.levelMap[x][row] == '~') {
            break;
         }
      }

      return result;
   }

   /**
    * Walks right and returns the first column with tile '~', or the last column.
    */
   private int findRight(int col, int row) {
      int result = col;

      for(int x = col; x < this.levelMap.length; ++x) {
         result = x;
         if (this.levelMap[x][row] == '~') {
            break;
         }
      }

      return result;
   }

   /**
    * Returns the first platform whose box contains the point, edges included. A type-2 platform
    * with a positive state stops counting once now passes its stateTime.
    */
   public final Platform findBlockAt(int x, int y) {
      for(int i = 0; i < this.blocks.size(); ++i) {
         Platform block = (Platform)this.blocks.elementAt(i);
         if ((block.type != 2 || block.state <= 0 || block.stateTime >= this.now) && x >= block.hitboxX && y >= block.hitboxY && x <= block.hitboxX + block.hitboxW && y <= block.hitboxY + block.hitboxH) {
            return block;
         }
      }

      return null;
   }

   /**
    * Adds the length of the pause (now minus lastFrameTime, set when the pause or dialog began) to
    * every stored deadline. Platform timers with state 0 are skipped. Call it exactly once on
    * resume; a second call would push the deadlines forward again.
    */
   private void shiftTimers() {
      int i;
      for(i = 0; i < this.blocks.size(); ++i) {
         Platform block = (Platform)this.blocks.elementAt(i);
         if (block.state != 0) {
            block.stateTime += this.now - this.lastFrameTime;
         }
      }

      for(i = 0; i < this.entities.size(); ++i) {
         ((Entity)this.entities.elementAt(i)).nextFireTime += this.now - this.lastFrameTime;
      }

      for(i = 0; i < this.bonuses.size(); ++i) {
         ((Creature)this.bonuses.elementAt(i)).expireTime += this.now - this.lastFrameTime;
      }

   }

   /**
    * Must clear all four object lists before loadLevel, since spawnObjects only appends. Levels 3
    * and 4 get a 240-second timer and level 5 a 120-second one. Every other level runs untimed.
    */
   private void startLevel(int level) {
      this.mapWidth = this.levelSizes[level * 2];
      this.mapHeight = this.levelSizes[level * 2 + 1];
      this.mapPixelHeight = this.mapHeight * 20;
      this.won = false;
      this.hasTimer = false;
      if (level == 5) {
         this.hasTimer = true;
         this.levelTimer = 120L;
      }

      if (level == 3) {
         this.hasTimer = true;
         this.levelTimer = 240L;
      }

      if (level == 4) {
         this.hasTimer = true;
         this.levelTimer = 240L;
      }

      this.timedOut = false;
      this.bonusDeadline = -1L;
      this.levelDone = false;
      this.levelIndex = level;
      this.entities.removeAllElements();
      this.blocks.removeAllElements();
      this.bonuses.removeAllElements();
      this.pickups.removeAllElements();
      this.loadLevel();
      if (this.levelIndex == 0) {
         this.updateCamera();
      }

      this.setState(2);
      // Raises the unlocked level in memory and in settings[2]; startLevel itself does not call
      // saveData.save.
      if (level > this.maxLevel) {
         this.maxLevel = level;
         this.saveData.settings[2] = (byte)this.maxLevel;
      }

      this.pendingLevel = -1;
      if (this.levelIndex == 0) {
         this.pendingLevel = 1;
      }

   }

   private MenuItem getMenuItem(int index) {
      return (MenuItem)this.menuItems.elementAt(index);
   }

   /**
    * Entity and Platform reach the canvas through static fields, so they are set here before any
    * level can spawn objects on this thread.
    */
   public final void run() {
      Entity.game = this;
      Platform.game = this;
      Thread current = Thread.currentThread();

      while(current == this.gameThread && !this.stopped) {
         // Work runs only when a frame is due; otherwise the pass just sleeps. nextFrameTime is
         // set from the start of the frame, so a slow frame is not made up later.
         this.now = System.currentTimeMillis();
         if (this.now >= this.nextFrameTime) {
            this.nextFrameTime = this.now + this.frameMillis;
            ++this.tickCount;
            if (this.screenState == 2 && this.bonusDeadline >= 0L && this.bonusDeadline < this.now) {
               this.bonusDeadline = -1L;
               if (this.saveData.settings[0] != 0) {
                  this.sound.play(1);
               }
            }

            switch(this.screenState) {
            case 1:
               // The menu moves only while trophyIndex is 0 and wraps at both ends. With six
               // items, down from index 5 goes to 0 and up from 0 goes to 5.
               if (this.downHeld) {
                  this.downHeld = false;
                  if (this.trophyIndex == 0) {
                     ++this.menuSelection;
                  }

                  if (this.menuSelection == this.menuItems.size()) {
                     this.menuSelection = 0;
                  }
               }

               if (this.upHeld) {
                  this.upHeld = false;
                  if (this.trophyIndex == 0) {
                     --this.menuSelection;
                  }

                  if (this.menuSelection < 0) {
                     this.menuSelection = this.menuItems.size() - 1;
                  }
               }

               if (this.fireHeld) {
                  // The kind-2 item toggles sound: settings[0] flips between 0 and 100, the menu
                  // track starts or all tracks stop, and the change is saved at once.
                  if (this.getMenuItem(this.menuSelection).kind == 2) {
                     if (this.saveData.settings[0] == 0) {
                        this.saveData.settings[0] = 100;
                        this.sound.play(0);
                     } else {
                        this.saveData.settings[0] = 0;
                        this.sound.stopAll();
                     }

                     this.saveData.save();
                  } else {
                     this.activateMenuItem();
                  }

                  this.fireHeld = false;
               }
               break;
            case 2:
               // Direction is reset every tick, so movement lasts only while a direction key is
               // held. State 6 ignores steering.
               this.luntik.dir = 0;
               if (!this.levelDone) {
                  if (this.luntik.state != 6) {
                     if (this.leftHeld) {
                        this.luntik.dir = -1;
                     }

                     if (this.rightHeld) {
                        this.luntik.dir = 1;
                     }
                  }

                  // Leaving by the exit adds ten points per level index; for example, leaving
                  // level 3 adds 30 to scoreTotal.
                  if (this.fireHeld && this.exitVisible && !this.levelDone) {
                     this.levelDone = true;
                     this.fireHeld = false;
                     this.scoreTotal += this.levelIndex * 10;
                     this.countdown = 0L;
                  }

                  // One jump per key press, since upHeld is cleared after the impulse. No jump is
                  // allowed in state 4.
                  if (this.luntik.state != 4 && this.upHeld) {
                     if (this.countdown > 0L) {
                        this.luntik.impulse(-15);
                     } else {
                        this.luntik.impulse(-10);
                     }

                     this.upHeld = false;
                  }
               } else {
                  // After the exit is taken, fire opens the level's last dialog, whose closing
                  // then starts the next level.
                  if (this.fireHeld) {
                     this.showDialog(this.dialogCount);
                     this.fireHeld = false;
                  }

                  if (this.luntik.state == 1) {
                     this.luntik.impulse(-5);
                  }
               }

               this.updateWorld();
               this.updateParticles();
               // The shown score climbs toward the real total by one point per tick, giving a
               // counting effect on the HUD.
               if (this.scoreTotal > this.shownScore) {
                  ++this.shownScore;
               }

               // Pause records its start in lastFrameTime so that shiftTimers, on resume from 119
               // or 333, can offset the deadlines.
               if (this.backPressed && this.screenState != 119) {
                  this.lastFrameTime = this.now;
                  this.screenState = 119;
                  this.backPressed = false;
               }

               if (this.pendingLevel == 1) {
                  this.pendingLevel = -1;
               }
               break;
            case 103:
            case 104:
               // Unlike most states, these text pages do not clear upHeld or downHeld, so holding
               // a key scrolls one line per tick. canScrollUp and canScrollDown come from the
               // previous paint in drawTextPage.
               if (this.upHeld && this.canScrollUp) {
                  --this.scrollPos;
               }

               if (this.downHeld && this.canScrollDown) {
                  ++this.scrollPos;
                  if (this.scrollPos + this.visibleRows > this.textPage.length + 1) {
                     this.scrollPos = this.textPage.length - this.visibleRows - 1;
                  }
               }

               if (this.backPressed || this.fireHeld) {
                  this.setState(1);
                  this.backPressed = false;
                  this.fireHeld = false;
               }
               break;
            case 108:
               this.loadLogos();
               break;
            case 110:
               if (this.backPressed) {
                  this.backPressed = false;
                  this.setState(1);
                  this.resetCounters();
               }

               if (this.okPressed || this.fireHeld) {
                  this.okPressed = false;
                  this.fireHeld = false;
                  // Only unlocked entries (levelCursor <= maxLevel) start. The cursor wraps across
                  // eight entries, from 7 to 0 and from 0 to 7.
                  if (this.levelCursor <= this.maxLevel) {
                     this.startLevel(this.levelCursor);
                  }
               }

               if (this.downHeld) {
                  this.downHeld = false;
                  ++this.levelCursor;
               }

               if (this.upHeld) {
                  this.upHeld = false;
                  --this.levelCursor;
               }

               if (this.levelCursor == 8) {
                  this.levelCursor = 0;
               }

               if (this.levelCursor == -1) {
                  this.levelCursor = 7;
               }
               break;
            case 116:
               this.loadAssets();
               break;
            case 118:
               this.renderFrame();
               break;
            case 119:
               if (this.backPressed) {
                  this.shiftTimers();
                  this.screenState = 2;
                  this.backPressed = false;
               }

               if (this.okPressed) {
                  this.okPressed = false;
                  this.setState(333);
               }
               break;
            case 120:
               int previousScroll = this.dialogScroll;
               if (this.upHeld) {
                  this.dialogScroll += this.font.lineHeight;
                  if (this.dialogScroll >= 0) {
                     this.dialogScroll = 0;
                  }

                  this.upHeld = false;
               }

               if (this.downHeld) {
                  // dialogScroll is a negative pixel offset, kept between 0 and
                  // -(lines-10)*lineHeight. For 14 lines at lineHeight 16 the limit is -64.
                  // scrollOffset counts lines scrolled, for the scroll-bar marker.
                  if (this.wrappedLines.length > 10) {
                     this.dialogScroll -= this.font.lineHeight;
                     if (this.dialogScroll <= -((this.wrappedLines.length - 10) * this.font.lineHeight)) {
                        this.dialogScroll = -((this.wrappedLines.length - 10) * this.font.lineHeight);
                     }
                  }

                  this.downHeld = false;
               }

               if (previousScroll > this.dialogScroll) {
                  ++this.scrollOffset;
               }

               if (previousScroll < this.dialogScroll) {
                  --this.scrollOffset;
               }

               // Back skips the rest of the dialog. Closing the last dialog advances to the next
               // level, or on level 7 wins the game; any other dialog resumes play unless the
               // timer ran out, which ends the game instead.
               if (this.backPressed) {
                  this.backPressed = false;
                  if (this.dialogChoice == this.dialogCount && this.levelIndex < 7) {
                     this.startLevel(this.levelIndex + 1);
                  } else if (this.dialogChoice == this.dialogCount && this.levelIndex == 7) {
                     this.setState(121);
                     this.won = true;
                     System.out.println("hey");
                  } else if (!this.timedOut) {
                     this.setState(2);
                     this.shiftTimers();
                  }

                  if (this.timedOut) {
                     this.setState(121);
                     System.out.println("hoy");
                  }
               }

               if (this.okPressed || this.fireHeld) {
                  // OK or fire steps to the next speaker. Only when the dialog has none left does
                  // it take the same end-of-dialog choices as back, also arming the bonus timer
                  // when play resumes.
                  if (!this.advanceDialog(1)) {
                     if (this.dialogChoice == this.dialogCount && this.levelIndex < 7) {
                        this.startLevel(this.levelIndex + 1);
                     } else if (this.dialogChoice == this.dialogCount && this.levelIndex == 7) {
                        this.setState(121);
                        this.won = true;
                     } else {
                        this.setState(2);
                        this.shiftTimers();
                        this.armTimer();
                     }

                     if (this.timedOut) {
                        this.setState(121);
                     }
                  }

                  this.dialogScroll = 0;
                  this.okPressed = false;
                  this.fireHeld = false;
               }
               break;
            case 121:
               if (this.okPressed && !this.won) {
                  // Goes to name entry only if the total reaches scores[4], the last of the five
                  // stored scores; otherwise it goes straight to the score table.
                  this.setState(this.scoreTotal >= this.saveData.scores[4] ? 201 : 202);
                  this.okPressed = false;
               }

               if (this.okPressed && this.won) {
                  this.buildFadeImage();
                  this.setState(500);
                  this.scrollPos = 0;
                  this.textPage = this.font.wrapText(this.helpTexts[3], 190);
                  this.okPressed = false;
               }
               break;
            case 201:
               int col = this.cursorCol;
               int row = this.cursorRow;
               if (this.upHeld) {
                  --row;
                  this.upHeld = false;
               }

               if (this.downHeld) {
                  ++row;
                  this.downHeld = false;
               }

               if (this.leftHeld) {
                  --col;
                  this.leftHeld = false;
               }

               if (this.rightHeld) {
                  ++col;
                  this.rightHeld = false;
               }

               // Moves that would leave the 10-column keyboard or pass maxRow, which drawNameEntry
               // sets while painting, are dropped as a whole, not clamped per axis.
               if (col >= 0 && col < 10 && row >= 0 && row <= this.maxRow) {
                  this.cursorCol = col;
                  this.cursorRow = row;
               }

               if (this.fireHeld) {
                  this.typeLetter();
                  this.fireHeld = false;
               }

               if (this.backPressed) {
                  this.backPressed = false;
                  if (this.nameInput.length() > 0) {
                     this.nameInput = this.nameInput.substring(0, this.nameInput.length() - 1);
                  }
               }

               if (this.okPressed) {
                  this.okPressed = false;
                  // Forces the animated score to its final value so the saved score is the full
                  // total; an empty name is stored as a single space.
                  if (this.scoreTotal > this.shownScore) {
                     this.shownScore = this.scoreTotal;
                  }

                  if (this.nameInput.length() == 0) {
                     this.nameInput = " ";
                  }

                  this.saveData.saveScore(this.shownScore, this.encodeText(this.nameInput));
                  this.setState(202);
               }
               break;
            case 202:
               if (this.backPressed || this.fireHeld) {
                  this.backPressed = false;
                  this.fireHeld = false;
                  this.resetCounters();
                  this.setState(1);
               }
               break;
            case 203:
               if (this.backPressed) {
                  // Assigning screenState directly skips setState's menu-entry work, so the menu
                  // music and the panel rebuild are not triggered here.
                  this.screenState = 1;
                  this.backPressed = false;
               }

               if (this.okPressed) {
                  this.saveData.save();
                  this.stop();
                  this.midlet.quit();
               }
               break;
            case 333:
               if (this.backPressed) {
                  this.shiftTimers();
                  this.screenState = 2;
                  this.backPressed = false;
               }

               if (this.okPressed) {
                  // Also assigned directly, so the menu is entered without setState's rebuild,
                  // image release or music start.
                  this.screenState = 1;
                  this.okPressed = false;
               }
               break;
            case 500:
               if (this.upHeld && this.canScrollUp) {
                  --this.scrollPos;
               }

               if (this.downHeld && this.canScrollDown) {
                  ++this.scrollPos;
                  if (this.scrollPos + this.visibleRows > this.textPage.length + 1) {
                     this.scrollPos = this.textPage.length - this.visibleRows - 1;
                  }
               }

               if (this.backPressed || this.fireHeld) {
                  this.setState(this.scoreTotal >= this.saveData.scores[4] ? 201 : 202);
                  this.backPressed = false;
                  this.fireHeld = false;
               }
               break;
            default:
               break;
            }

            if (!this.stopped) {
               this.renderFrame();
            }
         }

         if (this.advanceRequested) {
            this.advanceRequested = false;
            if (this.levelIndex == 0) {
               this.startLevel(4);
            } else if (this.levelIndex == 4) {
               this.startLevel(6);
            } else {
               this.setState(1);
            }
         }

         this.now = System.currentTimeMillis();
         // Example: a frame starting at 1000 ms sets nextFrameTime to 1062. If the work ends at
         // 1020, the thread sleeps 42 ms. An overrun still sleeps 1 ms so other threads get time.
         this.sleepMillis = this.nextFrameTime - this.now;
         if (this.sleepMillis < 1L) {
            this.sleepMillis = 1L;
         }

         try {
            Thread.sleep(this.sleepMillis);
         } catch (Exception e) {
            System.out.println("Run timing" + e);
         }
      }

   }

   /**
    * The only place bonusDeadline is armed: level 0, after dialog 17 ends and play resumes.
    */
   private void armTimer() {
      if (this.levelIndex == 0 && this.dialogChoice == 17) {
         this.bonusDeadline = this.now + 3000L;
      }

   }

   /**
    * Centres the view on the player (screen 240x320, so offsets 120 and 160) and clamps it to the
    * map. For example, on a 40-row map the vertical limit is 800-320 = 480.
    */
   public final void updateCamera() {
      this.cameraX = this.luntik.posX - 120;
      this.cameraY = this.luntik.posY - 160;
      if (this.cameraX < 0) {
         this.cameraX = 0;
      }

      if (this.cameraX > this.mapWidth * 20 - 240) {
         this.cameraX = this.mapWidth * 20 - 240;
      }

      this.cameraX = -32;
      if (this.cameraY < 0) {
         this.cameraY = 0;
      }

      if (this.cameraY > this.mapHeight * 20 - 320) {
         this.cameraY = this.mapHeight * 20 - 320;
      }

   }

   private void updateWorld() {
      // The level timer loses one unit per tick that comes more than 1000 ms after the last
      // decrement. Reaching 0 marks the level timed out and opens dialog 1.
      if (this.now - this.lastSecondTime > 1000L && this.hasTimer) {
         this.lastSecondTime = this.now;
         --this.levelTimer;
         if (this.levelTimer == 0L) {
            this.timedOut = true;
            this.showDialog(1);
         }
      }

      // hintTick cycles 0, 50, ..., 250 and then resets. drawHud shows the exit hint while
      // hintTick/100 <= 1, that is for 4 of every 6 ticks, which makes it blink.
      this.hintTick += 50;
      if (this.hintTick / 100 == 3) {
         this.hintTick = 0;
      }

      this.prevCameraY = this.cameraY;

      int i;
      // Stepping i back after a removal keeps the next element from being skipped when the Vector
      // shifts down.
      for(i = 0; i < this.entities.size(); ++i) {
         Entity entity = (Entity)this.entities.elementAt(i);
         entity.update();
         if (entity.dead) {
            this.entities.removeElementAt(i);
            --i;
         }
      }

      for(i = 0; i < this.pickups.size(); ++i) {
         Collectible pickup = (Collectible)this.pickups.elementAt(i);
         pickup.update();
         if (pickup.dead) {
            this.pickups.removeElementAt(i);
            --i;
         }
      }

      for(i = 0; i < this.bonuses.size(); ++i) {
         Creature creature = (Creature)this.bonuses.elementAt(i);
         creature.update();
         if (creature.collected) {
            this.bonuses.removeElementAt(i);
            --i;
         }
      }

      this.animFrame += 50;
      if (this.animFrame == 400) {
         this.animFrame = 0;
      }

      // The camera follows after entities have moved, and bgScroll moves opposite to the camera's
      // vertical change for the background layers.
      this.updateCamera();

      this.bgScroll -= this.cameraY - this.prevCameraY;

      for(i = 0; i < this.blocks.size(); ++i) {
         ((Platform)this.blocks.elementAt(i)).update();
      }

   }

   /**
    * Draws right-to-left from cell x = right, each digit through a 14x16 clip, with the strip
    * image shifted so digit d's cell falls in the clip. Example: 305 at right 224 puts '5' at 224,
    * '0' at 210 and '3' at 196.
    */
   private void drawNumber(Graphics g, int value, int right, int top) {
      String text = "" + value;

      for(int i = text.length() - 1; i >= 0; --i) {
         int digit = text.charAt(i) - '0';
         g.setClip(right - (text.length() - 1 - i) * 14, top, 14, 16);
         g.drawImage(this.digitsImage, right - (text.length() - 1 - i) * 14 - digit * 14, top, 0);
      }

   }

   /**
    * Besides painting the level, this advances the per-second countdown during play and moves the
    * stars, so both run at paint rate and stop when another screen is painted.
    */
   private void drawBackground(Graphics g) {
      if (this.nextCountdownTime < this.now && this.screenState == 2) {
         this.nextCountdownTime = this.now + 1000L;
         if (this.countdown > 0L) {
            --this.countdown;
         }
      }

      g.setClip(0, 0, 240, 320);
      int scrollBase;
      int offset;
      if (this.levelIndex > 2 && this.levelIndex <= 5) {
         // bgScroll is wrapped into the range from minus the image height to 0.
         while(this.bgScroll > 0) {
            this.bgScroll -= this.nightImage.getHeight();
         }

         while(this.bgScroll < -this.nightImage.getHeight()) {
            this.bgScroll += this.nightImage.getHeight();
         }

         // The backgrounds scroll at half the camera speed. Example: an 800 px map with cameraY
         // 480 gives 160, taken modulo the image height to place stacked copies.
         scrollBase = (this.mapHeight * 20 - this.cameraY) / 2;
         offset = scrollBase % this.nightImage.getHeight();
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);

         int star;
         for(star = 0; star < 20; ++star) {
            g.setColor(50, 50, 50);
            g.fillRect(this.starField[0][star][0], this.starField[0][star][1], 2, 2);
            ++this.starField[0][star][1];
            if (this.starField[0][star][1] > 320) {
               this.starField[0][star][1] -= 320;
            }
         }

         for(star = 0; star < 20; ++star) {
            g.setColor(130, 130, 130);
            g.fillRect(this.starField[1][star][0], this.starField[1][star][1], 2, 2);
            this.starField[1][star][1] += 2;
            if (this.starField[1][star][1] > 320) {
               this.starField[1][star][1] -= 320;
            }
         }

         for(star = 0; star < 20; ++star) {
            g.setColor(220, 220, 220);
            g.fillRect(this.starField[2][star][0], this.starField[2][star][1], 2, 2);
            this.starField[2][star][1] += 3;
            if (this.starField[2][star][1] > 320) {
               this.starField[2][star][1] -= 320;
            }
         }

         for(int i = 0; i < 3; ++i) {
            g.drawImage(this.nightImage, 120, offset - this.nightImage.getHeight() + this.nightImage.getHeight() * i, 0);
         }
      }

      if (this.levelIndex <= 2) {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);

         int star;
         for(star = 0; star < 20; ++star) {
            g.setColor(50, 50, 50);
            g.fillRect(this.starField[0][star][0], this.starField[0][star][1], 2, 2);
            ++this.starField[0][star][1];
            if (this.starField[0][star][1] > 320) {
               this.starField[0][star][1] -= 320;
            }
         }

         for(star = 0; star < 20; ++star) {
            g.setColor(130, 130, 130);
            g.fillRect(this.starField[1][star][0], this.starField[1][star][1], 2, 2);
            this.starField[1][star][1] += 2;
            if (this.starField[1][star][1] > 320) {
               this.starField[1][star][1] -= 320;
            }
         }

         for(star = 0; star < 20; ++star) {
            g.setColor(220, 220, 220);
            g.fillRect(this.starField[2][star][0], this.starField[2][star][1], 2, 2);
            this.starField[2][star][1] += 3;
            if (this.starField[2][star][1] > 320) {
               this.starField[2][star][1] -= 320;
            }
         }

         while(this.bgScroll > 0) {
            this.bgScroll -= this.fonImage.getHeight();
         }

         while(this.bgScroll < -this.fonImage.getHeight()) {
            this.bgScroll += this.fonImage.getHeight();
         }

         scrollBase = (this.mapHeight * 20 - this.cameraY) / 2;
         offset = scrollBase % this.fonImage.getHeight();
         g.drawImage(this.fonImage, 0 - this.cameraX, offset, 0);
         g.drawImage(this.fonImage, 0 - this.cameraX, offset - this.fonImage.getHeight(), 0);
         g.drawImage(this.fonImage, 0 - this.cameraX, offset + this.fonImage.getHeight(), 0);
      }

      if (this.levelIndex > 5 && this.levelIndex <= 8) {
         g.drawImage(this.skyImage, 0, 0, 0);
         scrollBase = (this.mapHeight * 20 - this.cameraY) / 2;
         offset = scrollBase % this.cloudImage.getHeight();

         for(int i = 0; i < 4; ++i) {
            g.drawImage(this.cloudImage, 0, offset - this.cloudImage.getHeight() + this.cloudImage.getHeight() * i, 0);
         }
      }

      this.tileCameraX = this.cameraX / 20 - 1;
      this.tileCameraY = this.cameraY / 20 - 1;

      for(int row = this.tileCameraY + 17 + 2; row >= this.tileCameraY; --row) {
         for(int col = this.tileCameraX + 13 + 2; col >= this.tileCameraX; --col) {
            if (col >= 0 && col < this.levelMap.length && row >= 0 && row < this.levelMap[0].length) {
               switch(this.levelMap[col][row]) {
               case '-':
                  g.setClip(0, 0, 240, 320);
                  break;
               default:
                  break;
               }
            }
         }
      }

      g.setClip(0, 0, 240, 320);

      // Paint order sets layering: platforms, then pickups, then creatures, then entities (the
      // player last), and finally the HUD on top.
      int i;
      for(i = 0; i < this.blocks.size(); ++i) {
         ((Platform)this.blocks.elementAt(i)).draw(g);
      }

      for(i = 0; i < this.pickups.size(); ++i) {
         ((Collectible)this.pickups.elementAt(i)).draw(g);
      }

      for(i = 0; i < this.bonuses.size(); ++i) {
         ((Creature)this.bonuses.elementAt(i)).draw(g);
      }

      for(i = 0; i < this.entities.size(); ++i) {
         ((Entity)this.entities.elementAt(i)).draw(g);
      }

      g.setClip(0, 0, 240, 320);
      this.drawHud(g);
      this.drawHomeIcon(g);
   }

   private void drawHud(Graphics g) {
      if (this.countdown > 0L) {
         g.drawImage(this.bonusImage, 212, 25, 0);
      }

      g.setColor(65280);
      g.fillRect(94, 5, 52, 6);
      g.setColor(254, 201, 49);
      // The bar width scales energy to 50 px: energy 100 fills it, and energy 60 draws 30 px.
      g.fillRect(95, 6, 50 * this.luntik.energy / 100, 4);
      this.drawNumber(g, this.shownScore, 224, 5);
      if (this.hasTimer) {
         // Shows the timer as mm:ss with zero padding; for example, 125 reads as "02:05".
         this.minutesText = "" + this.levelTimer / 60L;
         if (this.minutesText.length() == 1) {
            this.minutesText = "0" + this.minutesText;
         }

         this.secondsText = "" + this.levelTimer % 60L;
         if (this.secondsText.length() == 1) {
            this.secondsText = "0" + this.secondsText;
         }

         this.font.drawString(this.minutesText + ":" + this.secondsText, 5, 5, 0);
      }

      if (this.exitVisible && this.hintTick / 100 <= 1 && this.screenState != 120 && !this.timedOut) {
         this.font.drawString("Вот и выход!", 120, 285, Graphics.TOP | Graphics.HCENTER);
         this.font.drawString("Нажми ОГОНЬ!", 120, 300, Graphics.TOP | Graphics.HCENTER);
      }

      if (this.hintTimer > 0) {
         --this.hintTimer;
      }

   }

   /**
    * Appends the alphabet letter under the cursor, with index row*10+col (row 2, col 3 gives 23),
    * up to 10 characters. A cell past the alphabet's end makes substring throw, and a space is
    * appended instead.
    */
   private void typeLetter() {
      if (this.nameInput.length() == 10) {
         return;
      }

      try {
         this.nameInput = this.nameInput + this.strings[0].substring(this.cursorRow * 10 + this.cursorCol, this.cursorRow * 10 + this.cursorCol + 1);
      } catch (Exception e) {
         this.nameInput += " ";
      }

   }

   /**
    * Stores each character as its index in strings[0]; a character not in the alphabet gives
    * indexOf's -1. decodeText maps indexes back through the same alphabet.
    */
   private byte[] encodeText(String text) {
      byte[] codes = new byte[text.length()];

      for(int i = 0; i < codes.length; ++i) {
         String letter = text.substring(i, i + 1);
         codes[i] = (byte)this.strings[0].indexOf(letter);
      }

      return codes;
   }

   private String decodeText(byte[] codes) {
      String text = "";

      for(int i = 0; i < codes.length; ++i) {
         text = text + this.strings[0].substring(codes[i], codes[i] + 1);
      }

      return text;
   }

   private void drawHighScores(Graphics g) {
      g.drawImage(this.background, 0, 0, 0);
      g.drawImage(this.panelImage, 20, 65, 0);

      for(int i = 0; i < 5; ++i) {
         this.font.drawString(this.decodeText(this.saveData.names[i]), 35, 91 + i * 17, 0);
         this.font.drawString("" + this.saveData.scores[i], 205, 91 + i * 17, Graphics.TOP | Graphics.RIGHT);
      }

      this.font.drawString(this.strings[21], 120, 71, Graphics.TOP | Graphics.HCENTER);
      this.drawRightIcon(g);
   }

   private void drawLevelSelect(Graphics g) {
      g.drawImage(this.background, 0, 0, 0);
      g.drawImage(this.panelImage, 20, 65, 0);

      // Lists eight level titles from strings[24] to strings[31]; locked ones show "---", and the
      // start label appears only when the cursor is on an unlocked entry.
      for(int i = 0; i < 8; ++i) {
         String title = "---";
         if (i <= this.maxLevel) {
            title = this.strings[24 + i];
         }

         this.font.drawString(title, 120, 86 + i * 13, Graphics.TOP | Graphics.HCENTER);
      }

      g.setColor(0, 156, 255);
      g.drawRect(25, 84 + 13 * this.levelCursor, 190, 14);
      this.font.drawString(this.strings[23], 120, 71, Graphics.TOP | Graphics.HCENTER);
      this.drawRightIcon(g);
      if (this.levelCursor <= this.maxLevel) {
         this.font.drawString(this.strings[2], 1, 320 - this.font.lineHeight - 3, Graphics.TOP | Graphics.LEFT);
      }

   }

   private void drawNameEntry(Graphics g) {
      g.drawImage(this.background, 0, 0, 0);
      g.drawImage(this.panelImage, 20, 65, 0);

      // Lays the alphabet out 10 per row at 14 px spacing. As a side effect it leaves maxRow at
      // the last row's index, which the name-entry tick uses to bound the cursor.
      for(int i = 0; i < this.strings[0].length(); ++i) {
         this.maxRow = i / 10;
         this.keyCol = i - this.maxRow * 10;
         this.font.drawString(this.strings[0].substring(i, i + 1), 50 + this.keyCol * 14, 91 + this.maxRow * 14, 0);
      }

      this.font.drawString(this.strings[20], 120, 71, Graphics.TOP | Graphics.HCENTER);
      this.font.drawString(this.nameInput, 120, 243, Graphics.TOP | Graphics.HCENTER);
      this.font.drawString(this.strings[1], 1, 320 - this.font.lineHeight - 3, Graphics.TOP | Graphics.LEFT);
      this.font.drawString("<<", 239, 320 - this.font.lineHeight - 3, Graphics.TOP | Graphics.RIGHT);
      g.setColor(0, 156, 255);
      g.drawRect(50 + this.cursorCol * 14 - 3, 91 + this.cursorRow * 14 - 3, 15, 15);
   }

   /**
    * The panel was prepared by showDialog, so only the wrapped text, the scroll bar and the
    * portrait are drawn here. The text starts below the portrait.
    */
   private void drawDialog(Graphics g) {
      this.dialogImageWidth = this.dialogImage.getWidth();
      this.dialogImageHeight = this.dialogImage.getHeight();
      g.drawImage(this.panelImage, 20, 20, 0);
      this.font.drawPage(this.wrappedLines, 27, 35 + this.dialogImageHeight, 100, this.dialogScroll, Graphics.TOP | Graphics.LEFT, true);
      if (this.scrollStep > 0) {
         g.setColor(0, 156, 255);
         g.drawLine(195, 30 + this.dialogImageHeight, 195, 28 + this.dialogImageHeight + 10 * this.font.lineHeight);
         this.font.drawString("*", 194, 30 + this.dialogImageHeight - 3 + this.scrollOffset * this.scrollStep / 100, Graphics.HCENTER | Graphics.VCENTER);
      }

      g.setColor(15239683);
      if (this.dialogSide == 0) {
         // The portrait bobs by one pixel on alternate frames while entryFrame counts up to 5.
         // After that entryFrame stays odd, so it rests one pixel lower.
         g.drawImage(this.dialogImage, 30, 30 + (this.entryFrame & 1), 0);
         g.drawRect(29, 29, this.dialogImage.getWidth() + 1, this.dialogImage.getHeight() + 1);
      } else {
         g.drawImage(this.dialogImage, 210, 30 + (this.entryFrame & 1), Graphics.TOP | Graphics.RIGHT);
         g.drawRect(211 - this.dialogImageWidth, 29, this.dialogImage.getWidth() + 1, this.dialogImage.getHeight() + 1);
      }

      if (this.entryFrame < 5) {
         ++this.entryFrame;
      }

      this.drawNextIcon(g);
      g.setClip(0, 0, 240, 320);
   }

   /**
    * TextRenderer draws through a static Graphics, so it is pointed at this frame's Graphics
    * before any text is drawn.
    */
   private void paintScreen(Graphics g) {
      this.currentGraphics = g;
      TextRenderer.setGraphics(this.currentGraphics);
      switch(this.screenState) {
      case 2:
         this.drawBackground(g);
         return;
      case 119:
      case 120:
         this.drawBackground(g);
         g.setClip(0, 0, 240, 320);
         if (this.screenState != 120) {
            this.drawMenuFrame(g);
            this.font.drawString(this.strings[12], 120, 155, Graphics.HCENTER | Graphics.VCENTER);
            this.font.drawString(this.strings[1], 239, 320 - this.font.lineHeight - 3, Graphics.TOP | Graphics.RIGHT);
            this.font.drawString(this.strings[7], 1, 320 - this.font.lineHeight - 3, Graphics.TOP | Graphics.LEFT);
         } else {
            this.drawDialog(g);
            this.drawBackIcon(g);
         }

         return;
      case 121:
         this.drawMenuFrame(g);
         int messageIndex;
         if (this.won) {
            messageIndex = 19;
         } else {
            messageIndex = 18;
         }

         this.font.drawString(this.strings[messageIndex], 120, 155, Graphics.HCENTER | Graphics.VCENTER);
         this.font.drawString(this.strings[1], 1, 320 - this.font.lineHeight - 3, Graphics.TOP | Graphics.LEFT);
         return;
      case 203:
         g.setClip(0, 0, 240, 320);
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         g.setColor(0, 156, 255);
         g.drawRect(61, 146, 117, 27);
         this.font.drawString("выход?", 120, 155, Graphics.HCENTER | Graphics.VCENTER);
         this.font.drawString("нет", 239, 320 - this.font.lineHeight - 3, Graphics.TOP | Graphics.RIGHT);
         this.font.drawString("да", 1, 320 - this.font.lineHeight - 3, Graphics.TOP | Graphics.LEFT);
         return;
      case 333:
         this.drawBackground(g);
         g.setClip(0, 0, 240, 320);
         if (this.screenState != 120) {
            this.drawMenuFrame(g);
            this.font.drawString("выход?", 120, 155, Graphics.HCENTER | Graphics.VCENTER);
            this.font.drawString("нет", 239, 320 - this.font.lineHeight - 3, Graphics.TOP | Graphics.RIGHT);
            this.font.drawString("да", 1, 320 - this.font.lineHeight - 3, Graphics.TOP | Graphics.LEFT);
         } else {
            this.drawDialog(g);
            this.drawBackIcon(g);
         }

         return;
      default:
         this.drawState(this.currentGraphics);
      }
   }

   /**
    * fadeBuffer as a 30x30 image, which blends where it is drawn. MicroEmulator's drawRGB copies
    * the pixels, alpha and all, instead of blending them, and throws past an image's edge instead
    * of clipping.
    */
   private Image fadeTile() {
      return Image.createRGBImage(this.fadeBuffer, 30, 30, true);
   }

   /**
    * Draws the level behind a 120x30 tinted message box (four 30 px tiles from x 60) with a
    * border.
    */
   private void drawMenuFrame(Graphics g) {
      this.drawBackground(g);
      g.setClip(0, 0, 240, 320);

      Image tile = this.fadeTile();
      for(int i = 0; i < 4; ++i) {
         g.drawImage(tile, 60 + i * 30, 145, 0);
      }

      g.setColor(0, 156, 255);
      g.drawRect(61, 146, 117, 27);
   }

   private void loadStrings() {
      try {
         DataInputStream stream = TextRenderer.openStream(this.getClass().getResourceAsStream("res/menuStr.utf"));

         int i;
         // Reads exactly 32 UTF strings in order; each text file below is read as a fixed count of
         // lines (8, 13 and 6) joined with newlines.
         for(i = 0; i < this.strings.length; ++i) {
            this.strings[i] = stream.readUTF();
         }

         stream.close();
         stream = TextRenderer.openStream(this.getClass().getResourceAsStream("res/rulesStr.utf"));

         for(i = 0; i < 8; ++i) {
            this.helpTexts[0] = this.helpTexts[0] + stream.readUTF() + '\n';
         }

         stream.close();
         // drops the "null" prefix left by appending to an empty slot
         this.helpTexts[0] = this.helpTexts[0].substring(4);
         stream = TextRenderer.openStream(this.getClass().getResourceAsStream("res/aboutStr.utf"));

         for(i = 0; i < 13; ++i) {
            this.helpTexts[2] = this.helpTexts[2] + stream.readUTF() + '\n';
         }

         stream.close();
         this.helpTexts[2] = this.helpTexts[2].substring(4);
         stream = TextRenderer.openStream(this.getClass().getResourceAsStream("res/winStr.utf"));

         for(i = 0; i < 6; ++i) {
            this.helpTexts[3] = this.helpTexts[3] + stream.readUTF() + '\n';
         }

         stream.close();
         this.helpTexts[3] = this.helpTexts[3].substring(4);
      } catch (Exception e) {
         System.out.println("hey2 " + e);
      }

   }

   /**
    * Replaces the level sprite arrays with empty ones so their images can be collected once the
    * menu is shown.
    */
   private void releaseImages() {
      this.bushImages = new Image[4];
      this.iconFrames = new Image[3];
      this.platFrames = new Image[2];
      this.creatureFrames = new Image[2];
      System.gc();
   }

   /**
    * Zeroing trophyIndex is what re-enables menu navigation. The trophy heights are staggered 10
    * px apart from -90 to -140.
    */
   private void resetCounters() {
      this.trophyIndex = 0;
      this.trophyY[0] = -90;
      this.trophyY[1] = -100;
      this.trophyY[2] = -110;
      this.trophyY[3] = -120;
      this.trophyY[4] = -130;
      this.trophyY[5] = -140;
      this.trophyAlpha[0] = 0;
      this.trophyAlpha[1] = 0;
      this.trophyAlpha[2] = 0;
      this.trophyAlpha[3] = 0;
      this.trophyAlpha[4] = 0;
      this.trophyAlpha[5] = 0;
      this.trophySpeed[0] = 0;
      this.trophySpeed[1] = 0;
      this.trophySpeed[2] = 0;
      this.trophySpeed[3] = 0;
      this.trophySpeed[4] = 0;
      this.trophySpeed[5] = 0;
   }

   private void drawState(Graphics g) {
      g.setClip(0, 0, 240, 320);
      switch(this.screenState) {
      case 1:
         g.setClip(0, 0, 240, 320);
         g.drawImage(this.background, 0, 0, 0);
         String caption = "";
         MenuItem item = this.getMenuItem(this.menuSelection);
         if (item.kind == 2) {
            switch(this.saveData.settings[0]) {
            case 0:
               caption = this.strings[11];
               break;
            default:
               caption = this.strings[10];
            }
         }

         // Only the selected item is drawn, with an arrow above and below. Both arrows come from
         // one image: drawing it at x 112 shows its first 16 px in the clip, and at x 96 its next
         // 16 px.
         item.draw(g, 120, this.menuY, caption);
         g.setClip(112, this.menuY - 8, 16, 8);
         g.drawImage(this.arrowImage, 112, this.menuY - 8, 0);
         g.setClip(112, this.menuY + 11, 16, 8);
         g.drawImage(this.arrowImage, 96, this.menuY + 11, 0);
         return;
      case 103:
      case 104:
         this.drawTextPage(g, this.textPage);
         this.drawRightIcon(g);
         return;
      case 109:
         return;
      case 110:
         this.drawLevelSelect(g);
         return;
      case 112: {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         g.drawImage(this.logoImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
         // The logo fades in as the overlay alpha drops from 255 over the first 32 ticks. From
         // fadeStep 556 the alpha rises again, and at fadeStep 808 (alpha 252, snapped to 255) the
         // screen hands over to the second logo.
         this.fadeStep += 8;
         if (this.fadeStep >= 0 && this.fadeStep < 256) {
            this.fadeAlpha = 255 - this.fadeStep;
         }

         if (this.fadeStep >= 556 && this.fadeStep < 850) {
            this.fadeAlpha = this.fadeStep - 556;
         }

         if (this.fadeAlpha < 8) {
            this.fadeAlpha = 0;
         }

         if (this.fadeAlpha >= 245) {
            this.fadeAlpha = 255;
         }

         for(int i = 0; i < this.fadeBuffer.length; ++i) {
            this.fadeBuffer[i] = this.fadeAlpha << 24;
         }

         Image tile = this.fadeTile();
         for(int x = 0; x < 4; ++x) {
            for(int y = 0; y < 3; ++y) {
               g.drawImage(tile, 60 + x * 30, 122 + y * 30, 0);
            }
         }

         if (this.fadeStep >= 300 && this.fadeStep < 850 && this.fadeAlpha >= 255) {
            this.setState(115);
         }
         break;
      }
      case 115: {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         g.drawImage(this.logo2Image, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
         // After fading in, fadeStep moves by 1 per tick from 265 to 345. glowFrame picks the
         // ticks that show the glow: a few flickers, then steadily past 33, until state 116 starts
         // the asset load.
         if (this.fadeStep >= 265) {
            this.glowFrame = this.fadeStep - 265;
            if (this.glowFrame > 33 || this.glowFrame > 15 && this.glowFrame < 18 || this.glowFrame >= 20 && this.glowFrame < 22 || this.glowFrame > 3 && this.glowFrame <= 4) {
               g.drawImage(this.glowImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            }

            ++this.fadeStep;
            if (this.fadeStep >= 345) {
               this.setState(116);
            }
         } else {
            this.fadeStep += 8;
         }

         if (this.fadeStep >= 0 && this.fadeStep < 256) {
            this.fadeAlpha = 255 - this.fadeStep;
         }

         for(int i = 0; i < this.fadeBuffer.length; ++i) {
            this.fadeBuffer[i] = this.fadeAlpha << 24;
         }

         Image tile = this.fadeTile();
         for(int x = 0; x < 5; ++x) {
            for(int y = 0; y < 3; ++y) {
               g.drawImage(tile, 50 + x * 30, 122 + y * 30, 0);
            }
         }
         break;
      }
      case 117:
         g.setColor(0);
         g.setClip(0, 0, 240, 320);
         g.fillRect(0, 0, 240, 320);
         g.drawImage(this.load1Image, 95, 128, 0);
         // The clip top rises with progress: 30% gives 192-20 = 172, and 100% gives 192-66 = 126
         // because of integer division. More of load2Image shows from the bottom as loading
         // advances.
         g.setClip(95, 192 - this.loadPercent / 3 * 2, 49, 64);
         if (this.load2Image != null) {
            g.drawImage(this.load2Image, 95, 128, 0);
         }

         this.font.drawString(this.strings[17] + " " + this.loadPercent + "%", 120, 190, Graphics.TOP | Graphics.HCENTER);
         return;
      case 201:
         this.drawNameEntry(g);
         return;
      case 202:
         this.drawHighScores(g);
         return;
      case 500:
         this.drawTextPage(g, this.textPage);
         this.drawNextIcon(g);
         return;
      }

   }

   /**
    * All three icons come from backIcon through a 15x15 clip. The offset picks the part shown: x
    * 205 exposes columns 15 to 29, and x 190 (next) exposes columns 30 to 44.
    */
   private void drawRightIcon(Graphics g) {
      g.setClip(220, 303, 15, 15);
      g.drawImage(this.backIcon, 205, 303, 0);
   }

   private void drawNextIcon(Graphics g) {
      g.setClip(220, 303, 15, 15);
      g.drawImage(this.backIcon, 190, 303, 0);
   }

   private void drawBackIcon(Graphics g) {
      g.setClip(10, 303, 15, 15);
      g.drawImage(this.backIcon, 10, 303, 0);
   }

   private void drawHomeIcon(Graphics g) {
      if (this.screenState != 2) {
         return;
      }

      g.setClip(0, 0, 240, 320);
      g.drawImage(this.homeIcon, 220, 303, 0);
   }

   /**
    * visibleRows is 160/lineHeight, 10 rows at lineHeight 16. The scroll marker runs from y 70
    * over about 175 px. Example: 30 lines with 10 visible give scrollStep 875, so scrollPos 20
    * puts the marker at 70+175 = 245.
    */
   private void drawTextPage(Graphics g, byte[][] lines) {
      g.drawImage(this.background, 0, 0, 0);
      g.drawImage(this.panelImage, 20, 65, 0);
      this.visibleRows = 160 / this.font.lineHeight;
      if (this.pageMode == 0) {
         this.font.drawPage(lines, 25, 85, 160, -this.scrollPos * this.font.lineHeight, Graphics.BASELINE | Graphics.LEFT, true);
      } else {
         this.font.drawPage(lines, 118, 85, 160, -this.scrollPos * this.font.lineHeight, Graphics.HCENTER, true);
      }

      this.canScrollUp = false;
      if (this.scrollPos > 0) {
         this.canScrollUp = true;
      }

      this.canScrollDown = false;
      if (this.scrollPos + this.visibleRows < lines.length) {
         this.canScrollDown = true;
      }

      if (lines.length > this.visibleRows) {
         this.scrollStep = 17500 / (lines.length - this.visibleRows);
         this.scrollOffset = this.scrollPos;
         g.setClip(0, 0, 240, 320);
         g.setColor(0, 156, 255);
         g.drawLine(213, 75, 213, 250);
         this.font.drawString("*", 212, 70 + this.scrollOffset * this.scrollStep / 100, Graphics.BASELINE | Graphics.HCENTER);
      }

   }

   /**
    * Only sets flags; the game thread acts on them on its next tick.
    */
   public final void keyPressed(int keyCode) {
      // any key skips the logo screens
      int nextState;
      switch(this.screenState) {
      case 112:
         nextState = 115;
         break;
      case 115:
         nextState = 116;
         break;
      default:
         nextState = -1;
      }

      if (nextState != -1) {
         this.setState(nextState);
         this.fireHeld = false;
         this.upHeld = false;
         this.downHeld = false;
      }

      // Key codes -6 and -7 set ok and back; '*' and '#' do the same.
      if (keyCode == -6) {
         this.okPressed = true;
      }

      if (keyCode == -7) {
         this.backPressed = true;
      }

      if (keyCode == KEY_STAR) {
         this.okPressed = true;
      }

      if (keyCode == KEY_POUND) {
         this.backPressed = true;
      }

      // Keys 1 and 3 jump diagonally by raising a direction and up together.
      if (keyCode == KEY_NUM1) {
         this.leftHeld = true;
         this.upHeld = true;
      }

      if (keyCode == KEY_NUM3) {
         this.rightHeld = true;
         this.upHeld = true;
      }

      if (this.getGameAction(keyCode) == LEFT) {
         this.leftHeld = true;
      }

      if (this.getGameAction(keyCode) == RIGHT) {
         this.rightHeld = true;
      }

      if (this.getGameAction(keyCode) == UP) {
         this.upHeld = true;
      }

      if (this.getGameAction(keyCode) == DOWN) {
         this.downHeld = true;
      }

      // fireLocked swallows exactly one fire press and then unlocks itself.
      if (this.getGameAction(keyCode) == FIRE) {
         this.fireHeld = true;
         if (this.fireLocked) {
            this.fireHeld = false;
            this.fireLocked = false;
         }
      }

   }

   public final void keyReleased(int keyCode) {
      if (this.getGameAction(keyCode) == LEFT) {
         this.leftHeld = false;
      }

      if (this.getGameAction(keyCode) == RIGHT) {
         this.rightHeld = false;
      }

      if (this.getGameAction(keyCode) == UP) {
         this.upHeld = false;
      }

      if (this.getGameAction(keyCode) == DOWN) {
         this.downHeld = false;
      }

      if (this.getGameAction(keyCode) == FIRE) {
         this.fireHeld = false;
      }

      // Releasing 1 or 3 clears both flags that the press set.
      if (keyCode == KEY_NUM1) {
         this.leftHeld = false;
         this.upHeld = false;
      }

      if (keyCode == KEY_NUM3) {
         this.rightHeld = false;
         this.upHeld = false;
      }

   }

   /**
    * Kind 0 starts a new game (score reset, level select). Kinds 1 and 4 open the rules and about
    * pages, left-aligned and centred. Kind 5 asks to quit, and kind 7 shows the high scores.
    */
   private void activateMenuItem() {
      switch(this.getMenuItem(this.menuSelection).kind) {
      case 0:
         this.shownScore = 0;
         this.scoreTotal = 0;
         this.setState(110);
         return;
      case 1:
         this.setState(103);
         this.scrollPos = 0;
         this.textPage = this.font.wrapText(this.helpTexts[0], 190);
         this.pageMode = 0;
         return;
      case 4:
         this.setState(104);
         this.scrollPos = 0;
         this.textPage = this.font.wrapText(this.helpTexts[2], 190);
         this.pageMode = 1;
         return;
      case 5:
         this.screenState = 203;
         this.okPressed = false;
         this.backPressed = false;
         return;
      case 6:
         this.setState(2);
         return;
      case 7:
         this.setState(202);
         return;
      default:
      }
   }

   /**
    * Positions move by velocity*15/100 per tick, so a velocity of 40 moves 6 px. Velocities drift
    * by random steps of -2..2 on x and -1..3 on y, and each live particle dies when its life
    * counter reaches 0.
    */
   private void updateParticles() {
      for(int i = 0; i < 100; ++i) {
         this.randDx = randomInt(5) - 2;
         this.randDy = randomInt(5) - 1;
         if (this.particleAlive[i]) {
            this.particleX[i] += this.particleVx[i] * this.particleScale / this.particleFriction;
            this.particleY[i] += this.particleVy[i] * this.particleScale / this.particleFriction;
            this.particleVx[i] += this.randDx;
            this.particleVy[i] += this.randDy;
            --this.particleLife[i];
            if (this.particleLife[i] <= 0) {
               this.particleAlive[i] = false;
            }
         }
      }

   }

   /**
    * Returns 0..bound-1, since the remainder's magnitude is below bound. For example,
    * randomInt(5)-2 gives -2..2. A bound of 0 throws ArithmeticException.
    */
   public static int randomInt(int bound) {
      return Math.abs(random.nextInt() % bound);
   }

   /**
    * Every change resets scrollPos. Entering the menu (1) starts track 0 unless player 0 is
    * already started or sound is off; it also rebuilds the panel, releases
    * level images and resets trophies. Play (2) and level select (110) stop track 0.
    */
   public final void setState(int state) {
      this.scrollPos = 0;
      if (state == 1 && this.sound.players[0].getState() != Player.STARTED && this.saveData.settings[0] != 0) {
         this.sound.play(0);
      }

      if (state == 2 || state == 110) {
         this.sound.stop(0);
      }

      this.screenState = state;
      if (this.screenState == 110) {
         this.maxLevel = this.saveData.settings[2];
         this.levelCursor = 0;
      }

      if (state == 1) {
         this.buildFadeImage();
         this.releaseImages();
         this.resetCounters();
         this.advanceRequested = false;
      }

      if (this.screenState == 115 || this.screenState == 112) {
         this.fadeStep = 0;
      }

      if (this.screenState == 202 || this.screenState == 201 || this.screenState == 110) {
         this.buildFadeImage();
      }

   }

   /**
    * Leaving the screen mid-game drops back to the menu and plays track 0 when sound is on.
    */
   public final void hideNotify() {
      if (this.screenState == 2) {
         this.setState(1);
         if (this.saveData.settings[0] != 0) {
            this.sound.play(0);
         }
         this.menuSelection = 0;
      }

   }
}
