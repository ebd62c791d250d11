import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
  static boolean paused = false;
  private static boolean loaded = false;
  private static String[] statLabels = {"Ti\u1ec1n", "C\u00e2\u0301p", "Kinh nghi\u1ec7m", "Ma\u0301u", "Mana",
      "Ph\u00f2ng thu\u0309"};
  private int level;
  private String[] lines = null;
  private boolean mapCleared = false;
  private int rowSelected = 0;
  private static int killCount = 0;
  private static boolean actionReady = false;
  private static int animFrame3 = 0;
  private static String[] labels = null;
  private static String errLoadRMS = "Kh\u00f4ng c\u00f3 h\u1ed3 s\u01a1";
  private static String[] menuTexts;
  private static String[] helpTexts;
  private static String[] aboutTexts;
  /**
   * startGame sets 9 while a chapter loads and 6 once it is ready.
   */
  static byte gameState;
  static boolean movingUp;
  /**
   * While true, keyPressed drops every key. startGame holds it for the whole load.
   */
  static boolean inMenuLock;
  private static PakReader mapLoader;
  public static int screenWidth;
  public static int screenHeight;
  static Random random;
  static Image bgImage;
  private static Image backgroundImage;
  private static Image[] arrowFrames;
  private static Image[] cornerImages;
  private static Image[] iconImages;
  private static Image box1Image;
  private static Image titleImage;
  private static Image fontImage;
  private static Image barImage;
  static Image cursorImage;
  private static Image[] boxImages;
  private static Image[] boxIndexImages;
  private static Image armImage;
  private static Image armImageSource;
  private static Image arrowImageB;
  private static Image loadIcon;
  private static Image loadIcon2;
  private static Image[] bulletImages;
  private byte[][] passability;
  private byte[][] overlayLayer;
  private Image backdrop;
  private static PlayerState player;
  private static int spriteCount;
  private static int effectCount;
  private static PlayerState[] sprites;
  private static Effect[] effects;
  int scrollX;
  int scrollY;
  int mapCols;
  int mapRows;
  private int tileWidth;
  private int tileHeight;
  private int viewCols;
  private int viewRows;
  private static byte imageCount;
  private static byte imageCapacity;
  private static String[] imageKeys;
  private static Image[] cachedImages;
  private int byteOffset;
  private int idCounter;
  private static int frameCounter;
  private int dialogStep;
  private static boolean dirty;
  private int gold;
  private static int shotCount;
  private static int countdownStart;
  private static int exp;
  private static String[] introText;
  public int chapterIndex;
  private int loadStep;
  private int[][] blockedCells;
  private int[] anchorPos;
  private byte lastSelect;
  private boolean hasCommand;
  private int lastKey;
  private Image mapImage;
  private Image doorImage;
  private Graphics mapGraphics;
  private Graphics bufferGraphics;
  private boolean mapDirty;
  public static int backButtonMode;
  private static byte[] dataBuffer;
  private static byte[] keyCodes;
  private static byte[] equipped;
  private static byte[] equipBytes;
  private static byte[] inventoryA;
  private static byte[] itemCounts;
  private static byte[] bagBytes;
  private static byte[] statBonuses;
  private boolean firstRun = true;
  private int bossCount;
  private boolean hasBoss;

  /**
   * Writes the single "ROLE" record. The field order here is the save format and must match the
   * read sequence in startGame exactly. A field added or moved on one side shifts every later
   * value on the other.
   */
  private void saveRole() {
    try {
      RecordStore recordStore = RecordStore.openRecordStore("ROLE", true);
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream outputStream = new DataOutputStream(byteStream);
      outputStream.writeInt(this.gold);
      outputStream.writeInt(this.dialogStep);
      outputStream.writeBoolean(dirty);
      outputStream.writeInt(this.chapterIndex);
      outputStream.writeInt(exp);
      outputStream.writeInt(player.hp);
      outputStream.writeInt(player.maxHp);
      outputStream.writeInt(player.mp);
      outputStream.writeInt(player.maxMp);
      outputStream.writeInt(player.attack);
      outputStream.writeInt(player.defense);
      outputStream.writeInt(killCount);
      outputStream.writeInt(this.rowSelected);
      outputStream.writeBoolean(this.mapCleared);
      outputStream.writeBoolean(loaded);
      outputStream.writeInt(player.power);
      outputStream.writeInt(player.armor);
      // Each byte array is stored as an int count followed by that many bytes. The loader copies
      // them into the arrays already in memory, so the count must fit their current length (4, 36
      // and 36 as allocated in startGame).
      outputStream.writeInt(equipped.length);
      for (int i = 0; i < equipped.length; i++) {
        outputStream.writeByte(equipped[i]);
      }
      outputStream.writeInt(inventoryA.length);
      for (int i = 0; i < inventoryA.length; i++) {
        outputStream.writeByte(inventoryA[i]);
      }
      outputStream.writeInt(bagBytes.length);
      for (int i = 0; i < bagBytes.length; i++) {
        outputStream.writeByte(bagBytes[i]);
      }
      byte[] bytes = byteStream.toByteArray();
      // A fresh record store numbers its first record 1, so once any record exists the save
      // overwrites record 1 instead of adding another.
      if (recordStore.getNumRecords() > 0)
        recordStore.setRecord(1, bytes, 0, bytes.length);
      else
        recordStore.addRecord(bytes, 0, bytes.length);
      outputStream.close();
      byteStream.close();
      recordStore.closeRecordStore();
    } catch (Exception ex) {
      System.out.println("Can't save Role RMS");
    }
  }

  /**
   * Loads the chapter in chapterIndex and rebuilds its sprites. With paramBoolean true, progress
   * comes from the "ROLE" record; otherwise the current fields are kept. loadStep advances from 0
   * to 20 for the loading screen while inMenuLock holds off key input.
   */
  private void startGame(boolean paramBoolean) {
    PlayerState.attacking = false;
    PlayerState.hurt = false;
    gameState = 9;
    countdownStart = 0;
    animFrame3 = 0;
    inMenuLock = true;
    this.loadStep = 0;
    shotCount = 0;
    if (loadIcon == null)
      loadIcon = loadImage("/loadIcon.png");
    if (loadIcon2 == null)
      loadIcon2 = loadImage("/loadIcon2.png");
    this.refreshLoadingScreen();
    this.loadStep = 1;
    this.refreshLoadingScreen();
    introText = null;
    System.gc();
    this.loadStep = 2;
    this.refreshLoadingScreen();
    if (player == null) {
      player = new PlayerState(0, 0);
      player.direction = 1;
    }
    this.scrollY = this.scrollX = 0;
    this.loadStep = 3;
    this.refreshLoadingScreen();
    // A new game allocates the equipment and bag arrays only on the first run. Later new games
    // keep their existing contents.
    if (!paramBoolean) {
      if (this.firstRun) {
        equipped = new byte[4];
        inventoryA = new byte[36];
        bagBytes = new byte[36];
      }
    } else {
      try {
        RecordStore recordStore = RecordStore.openRecordStore("ROLE", true);
        if (recordStore.getNumRecords() > 0) {
          ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(1));
          DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
          this.gold = dataInputStream.readInt();
          this.dialogStep = dataInputStream.readInt();
          dirty = dataInputStream.readBoolean();
          this.chapterIndex = dataInputStream.readInt();
          exp = dataInputStream.readInt();
          // Start tile of each chapter
          this.anchorPos = new int[2];
          // Only set when a record is loaded, and a chapter outside 0..8 leaves the start tile at
          // (0, 0). On a new game anchorPos must already hold a value, because centerView and the
          // extra spawn read it.
          switch (this.chapterIndex) {
            case 0:
              this.anchorPos[0] = 1;
              this.anchorPos[1] = 27;
              break;
            case 1:
              this.anchorPos[0] = 13;
              this.anchorPos[1] = 5;
              break;
            case 2:
              this.anchorPos[0] = 12;
              this.anchorPos[1] = 3;
              break;
            case 3:
              this.anchorPos[0] = 3;
              this.anchorPos[1] = 31;
              break;
            case 4:
              this.anchorPos[0] = 9;
              this.anchorPos[1] = 3;
              break;
            case 5:
              this.anchorPos[0] = 3;
              this.anchorPos[1] = 35;
              break;
            case 6:
              this.anchorPos[0] = 7;
              this.anchorPos[1] = 34;
              break;
            case 7:
              this.anchorPos[0] = 15;
              this.anchorPos[1] = 3;
              break;
            case 8:
              this.anchorPos[0] = 11;
              this.anchorPos[1] = 5;
              break;
          }

          player.hp = dataInputStream.readInt();
          player.maxHp = dataInputStream.readInt();
          player.mp = dataInputStream.readInt();
          player.maxMp = dataInputStream.readInt();
          player.attack = dataInputStream.readInt();
          player.defense = dataInputStream.readInt();
          killCount = dataInputStream.readInt();
          this.rowSelected = dataInputStream.readInt();
          this.mapCleared = dataInputStream.readBoolean();
          loaded = dataInputStream.readBoolean();

          player.power = dataInputStream.readInt();
          player.armor = dataInputStream.readInt();

          int i = dataInputStream.readInt();
          for (int b = 0; b < i; b++)
            equipped[b] = dataInputStream.readByte();

          int j = dataInputStream.readInt();
          for (int i1 = 0; i1 < j; i1++)
            inventoryA[i1] = dataInputStream.readByte();

          int k = dataInputStream.readInt();
          for (int i2 = 0; i2 < k; i2++)
            bagBytes[i2] = dataInputStream.readByte();
          dataInputStream.close();
          byteArrayInputStream.close();
        }
        recordStore.closeRecordStore();
      } catch (Exception exception) {
        System.out.println("Can't load Role RMS");
      }
    }
    inMenuLock = true;
    frameCounter = 0;
    // Several chapters share a pak: 1 and 2 use map/1.pak, 3 and 4 use map/2.pak, and 6 to 8 use
    // map/4.pak. loadMap must run before loadMapData, which reads the .map entry out of the open
    // pak. A chapter outside 0..8 loads nothing.
    switch (this.chapterIndex) {
      case 0:
        this.loadMap("/map/0.pak");
        break;
      case 1:
        this.loadMap("/map/1.pak");
        break;
      case 2:
        this.loadMap("/map/1.pak");
        break;
      case 3:
        this.loadMap("/map/2.pak");
        break;
      case 4:
        this.loadMap("/map/2.pak");
        break;
      case 5:
        this.loadMap("/map/3.pak");
        break;
      case 6:
        this.loadMap("/map/4.pak");
        break;
      case 7:
        this.loadMap("/map/4.pak");
        break;
      case 8:
        this.loadMap("/map/4.pak");
        break;
    }
    this.loadStep = 4;
    this.refreshLoadingScreen();
    switch (this.chapterIndex) {
      case 0:
        this.loadMapData("/0.map", "/map/0.png");
        break;
      case 1:
        this.loadMapData("/1.map", "/map/1.png");
        break;

      case 2:
        this.loadMapData("/boss1.map", "/map/1.png");
        break;

      case 3:
        this.loadMapData("/2.map", "/map/2.png");
        break;

      case 4:
        this.loadMapData("/boss2.map", "/map/2.png");
        break;
      case 5:
        this.loadMapData("/3.map", "/map/3.png");
        break;
      case 6:
        this.loadMapData("/4.map", "/map/4.png");
        break;
      case 7:
        this.loadMapData("/boss3.map", "/map/4.png");
        break;

      case 8:
        this.loadMapData("/boss4.map", "/map/4.png");
        break;
    }
    this.loadStep = 5;
    this.refreshLoadingScreen();
    // Builds the path "/ui/m01.png" for the only entry.
    iconImages = new Image[1];
    for (int b = 0; b < iconImages.length; b++) {
      iconImages[b] = loadImage(new StringBuffer().append("/ui/m").append(b).append("1.png").toString());
    }
    cornerImages = new Image[2];
    (cornerImages)[0] = loadImage("/ui/hp0.png");
    (cornerImages)[1] = loadImage("/ui/hp1.png");
    backgroundImage = loadImage("/ui/wq.png");
    arrowFrames = new Image[2];
    (arrowFrames)[0] = loadImage("/ui/b0.png");
    (arrowFrames)[1] = loadImage("/ui/b1.png");
    titleImage = loadImage("/title.png");
    this.loadStep = 6;
    bulletImages = loadPanelImages();
    barImage = loadImage("/ui/number.png");
    cursorImage = loadImage("/ui/number1.png");
    fontImage = loadImage("/ui/role.png");
    this.loadStep = 7;
    arrowImageB = loadImage("/equipImg.png");
    bgImage = loadImage("/ui/dao.png");
    armImageSource = loadImage("/arm.png");
    this.loadStep = 8;
    armImage = armImageSource;
    boxImages = new Image[1];
    boxIndexImages = new Image[1];
    (boxImages)[0] = loadImage("/ui/box1.png");
    box1Image = loadImage("/ui/box1.png");
    (boxIndexImages)[0] = loadImage("/ui/boxIndex1.png");
    this.loadStep = 9;
    centerView(this.anchorPos[0], this.anchorPos[1]);
    player.applySelection(this.lastSelect);
    this.loadStep = 10;
    this.refreshLoadingScreen();
    // Each chapter compares rowSelected with its own threshold (equal to 0 here, below 2 to 7 for
    // the later chapters). Within it, the first set is spawned and killCount and mapCleared are
    // reset. Otherwise only the second set, if any, appears. Chapters 5 and 6 ignore rowSelected.
    if (this.chapterIndex == 0)
      if (this.rowSelected == 0) {
        killCount = 1;
        this.mapCleared = false;
        for (int i = 0; i < this.mapCols; i++) {
          for (int b = 0; b < this.mapRows; b++) {
            if (this.passability[i][b] == 1 || this.passability[i][b] == 2) {
              // The unsigned shift clears the sign bit, so the remainder is never negative and the
              // second argument is always 1 to 4.
              spawnSprite((this.passability[i][b] == 2) ? 2 : 1, (random.nextInt() >>> 1) % 4 + 1, i, b);
              // countdownStart counts every sprite spawned by this load. It is reset to zero at
              // the top of startGame.
              countdownStart++;
            }
          }
        }
      } else {
        for (int i = 0; i < this.mapCols; i++) {
          for (int b = 0; b < this.mapRows; b++) {
            if (this.passability[i][b] == 3 || this.passability[i][b] == 4 || this.passability[i][b] == 5) {
              // Passability codes 3, 4 and 5 become sprite types 11, 12 and 13.
              spawnSprite(this.passability[i][b] + 8, 1, i, b);
              countdownStart++;
            }
          }
        }
      }
    if (this.chapterIndex == 1)
      if (this.rowSelected < 2) {
        killCount = 1;
        this.mapCleared = false;
        for (int i = 0; i < this.mapCols; i++) {
          for (int b = 0; b < this.mapRows; b++) {
            if (this.overlayLayer[i][b] == 25 || this.overlayLayer[i][b] == 26) {
              spawnSprite((this.overlayLayer[i][b] == 25) ? 1 : 2, (random.nextInt() >>> 1) % 4 + 1, i, b);
              countdownStart++;
            }
          }
        }
      } else {
        for (int i = 0; i < this.mapCols; i++) {
          for (int b = 0; b < this.mapRows; b++) {
            if (this.overlayLayer[i][b] == 42) {
              spawnSprite(13, 1, i, b);
              countdownStart++;
            }
          }
        }
      }
    this.loadStep = 11;
    if (this.chapterIndex == 2)
      if (this.rowSelected < 3) {
        killCount = 1;
        this.mapCleared = false;
        // Chapters 2, 4, 7 and 8 place a single sprite at tile (10, 10) instead of scanning the
        // map.
        spawnSprite(7, (random.nextInt() >>> 1) % 4 + 1, 10, 10);
        countdownStart++;
      }
    if (this.chapterIndex == 3)
      if (this.rowSelected < 4) {
        killCount = 1;
        this.mapCleared = false;
        for (int i = 0; i < this.mapCols; i++) {
          for (int b = 0; b < this.mapRows; b++) {
            if (this.overlayLayer[i][b] == 30) {
              spawnSprite(3, (random.nextInt() >>> 1) % 4 + 1, i, b);
              countdownStart++;
            }
            if (this.overlayLayer[i][b] == 37) {
              spawnSprite(4, (random.nextInt() >>> 1) % 4 + 1, i, b);
              countdownStart++;
            }
          }
        }
      } else {
        for (int i = 0; i < this.mapCols; i++) {
          for (int b = 0; b < this.mapRows; b++) {
            if (this.overlayLayer[i][b] == 35) {
              spawnSprite(13, 1, i, b);
              countdownStart++;
            }
          }
        }
      }

    this.loadStep = 12;
    if (this.chapterIndex == 4)
      if (this.rowSelected < 5) {
        killCount = 1;
        this.mapCleared = false;
        spawnSprite(8, (random.nextInt() >>> 1) % 4 + 1, 10, 10);
        countdownStart++;
      }
    if (this.chapterIndex == 5) {
      for (int i = 0; i < this.mapCols; i++) {
        for (int b = 0; b < this.mapRows; b++) {
          if (this.overlayLayer[i][b] == 35) {
            spawnSprite(5, (random.nextInt() >>> 1) % 4 + 1, i, b);
            countdownStart++;
          }
          if (this.overlayLayer[i][b] == 42) {
            spawnSprite(6, (random.nextInt() >>> 1) % 4 + 1, i, b);
            countdownStart++;
          }
        }
      }
    }
    if (this.chapterIndex == 6) {
      for (int i = 0; i < this.mapCols; i++) {
        for (int b = 0; b < this.mapRows; b++) {
          if (this.passability[i][b] == 1) {
            spawnSprite(5, (random.nextInt() >>> 1) % 4 + 1, i, b);
            countdownStart++;
          }
          if (this.passability[i][b] == 2) {
            spawnSprite(6, (random.nextInt() >>> 1) % 4 + 1, i, b);
            countdownStart++;
          }
        }
      }
    }
    if (this.chapterIndex == 7)
      if (this.rowSelected < 6) {
        killCount = 1;
        this.mapCleared = false;
        spawnSprite(9, (random.nextInt() >>> 1) % 4 + 1, 10, 10);
        countdownStart++;
      }
    if (this.chapterIndex == 8)
      if (this.rowSelected < 7) {
        killCount = 1;
        this.mapCleared = false;
        spawnSprite(10, (random.nextInt() >>> 1) % 4 + 1, 10, 10);
        countdownStart++;
      }
    this.loadStep = 13;
    this.refreshLoadingScreen();
    if (this.hasBoss && this.bossCount >= 1)
      spawnSprite(17, 1, this.anchorPos[0] - 2, this.anchorPos[1]);
    this.loadStep = 14;
    this.refreshLoadingScreen();
    // Cell tables are flattened to column + row * mapCols
    this.blockedCells = new int[4][];
    this.blockedCells[0] = new int[(this.firstCellTable[this.chapterIndex]).length];
    // Entry {3, 2} on a 40-column map becomes 3 + 2 * 40 = 83. mapCols must already hold the
    // current map's width.
    for (int b = 0; b < (this.blockedCells[0]).length; b++)
      this.blockedCells[0][b] = this.firstCellTable[this.chapterIndex][b][0] + this.firstCellTable[this.chapterIndex][b][1] * this.mapCols;
    this.loadStep = 15;
    this.refreshLoadingScreen();
    this.blockedCells[1] = new int[(this.secondCellTable[this.chapterIndex]).length];
    for (int b = 0; b < (this.blockedCells[1]).length; b++)
      this.blockedCells[1][b] = this.secondCellTable[this.chapterIndex][b][0] + this.secondCellTable[this.chapterIndex][b][1] * this.mapCols;
    this.blockedCells[2] = new int[(this.thirdCellTable[this.chapterIndex]).length];
    for (int b = 0; b < (this.blockedCells[2]).length; b++)
      this.blockedCells[2][b] = this.thirdCellTable[this.chapterIndex][b][0] + this.thirdCellTable[this.chapterIndex][b][1] * this.mapCols;
    this.blockedCells[3] = new int[(this.fourthCellTable[this.chapterIndex]).length];
    for (int b = 0; b < (this.blockedCells[3]).length; b++)
      this.blockedCells[3][b] = this.fourthCellTable[this.chapterIndex][b][0] + this.fourthCellTable[this.chapterIndex][b][1] * this.mapCols;
    // State 6 and unlocked input mark the end of loading.
    gameState = 6;
    inMenuLock = false;
    this.loadStep = 16;
    loadIcon = null;
    loadIcon2 = null;
    // The pak is released once all map data is read. Another loadMap is needed before loadMapData
    // can run again.
    mapLoader.release();
    mapLoader = null;
    System.gc();
    // firstRun is cleared only after a full load, so the new-game branch above allocates just
    // once.
    if (this.firstRun) {
      equipBytes = new byte[3];
      itemCounts = new byte[9];
      statBonuses = new byte[6];
      this.firstRun = false;
    }

    this.loadStep = 17;
    this.loadStep = 18;

    this.loadStep = 19;

    this.loadStep = 20;
    this.refreshLoadingScreen();
    inMenuLock = false;
  }

  /**
   * Drops the sprite slots and rebuilds an empty image cache. imageCapacity must be set before the
   * first call. spriteCount is left unchanged.
   */
  private static void clearImageCache() {
    for (int b = 0; b < spriteCount; b++)
      sprites[b] = null;
    imageKeys = null;
    cachedImages = null;
    System.gc();
    imageKeys = new String[imageCapacity];
    cachedImages = new Image[imageCapacity];
    imageCount = 0;
  }

  /**
   * Linear lookup by path. A miss loads the image and appends it. More distinct paths than
   * imageCapacity between clears throw ArrayIndexOutOfBoundsException, and imageCount, being a
   * byte, cannot count past 127.
   */
  public static Image getCachedImage(String paramString) {
    int index = -1;
    for (int b = 0; b < imageCount; b++) {
      if (paramString.compareTo(imageKeys[b]) == 0) {
        index = b;
        break;
      }
    }
    if (index == -1) {
      imageKeys[imageCount] = paramString;
      cachedImages[imageCount] = loadImage(paramString);
      imageCount = (byte) (imageCount + 1);
      return cachedImages[imageCount - 1];
    }
    return cachedImages[index];
  }

  /**
   * Frees the previous map's effects and cached images before the new pak is opened.
   */
  private void loadMap(String paramString) {
    clearMapCache();
    clearImageCache();
    System.gc();
    mapLoader = new PakReader(paramString);
  }

  private boolean loadMapData(String paramString1, String paramString2) {
    this.scrollY = 0;
    this.scrollX = 0;
    this.mapDirty = true;
    clearImageCache();
    System.gc();
    this.idCounter = 0;
    // The player takes the next sprite slot before any of the map's own sprites are spawned.
    sprites[spriteCount++] = player;
    player.reset();
    this.byteOffset = 0;
    clearMapCache();
    this.backdrop = loadImage(paramString2);
    System.gc();
    // mapLoader must have been opened by loadMap. startGame releases it once loading ends.
    byte[] arrayOfByte = mapLoader.read(paramString1);
    // Map layout: four signed header bytes (columns, rows, tile width, tile height), then two
    // bytes per cell, passability before overlay, in row order with columns varying fastest.
    // Header values must stay within 1..127. A 20 by 30 map takes 4 + 20 * 30 * 2 = 1204 bytes.
    this.mapCols = arrayOfByte[this.byteOffset++];
    this.mapRows = arrayOfByte[this.byteOffset++];
    this.tileWidth = arrayOfByte[this.byteOffset++];
    this.tileHeight = arrayOfByte[this.byteOffset++];
    this.passability = new byte[this.mapCols][this.mapRows];
    this.overlayLayer = new byte[this.mapCols][this.mapRows];
    for (int b = 0; b < this.mapRows; b++) {
      for (int b1 = 0; b1 < this.mapCols; b1++) {
        this.passability[b1][b] = arrayOfByte[this.byteOffset++];
        this.overlayLayer[b1][b] = arrayOfByte[this.byteOffset++];
      }
    }
    // Adds one column for a partly visible tile unless the screen is narrower than one tile. With
    // a 176-pixel screen and 16-pixel tiles, 176 / 16 = 11 gives 12 columns.
    if (screenWidth / this.tileWidth == 0) {
      this.viewCols = screenWidth / this.tileWidth;
    } else {
      this.viewCols = screenWidth / this.tileWidth + 1;
    }
    if (screenHeight / this.tileHeight == 0) {
      this.viewRows = screenHeight / this.tileHeight;
    } else {
      this.viewRows = screenHeight / this.tileHeight + 1;
    }
    if (this.mapImage == null)
      this.mapImage = Image.createImage(this.viewCols + 1 << 4, this.viewRows + 1 << 4);
    if (this.doorImage == null)
      this.doorImage = Image.createImage(this.viewCols + 1 << 4, this.tileHeight);
    this.mapGraphics = this.mapImage.getGraphics();
    this.bufferGraphics = this.doorImage.getGraphics();
    this.backdrop.getWidth();
    this.backdrop.getHeight();
    return true;
  }

  private void clearMapCache() {
    for (int b = 0; b < effectCount; b++)
      effects[b] = null;
    this.backdrop = null;
    System.gc();
  }

  /**
   * Folds the keypad digits onto the soft key and direction codes: 5 (53) joins -5 and -6, 6 (54)
   * goes to -4, 4 (52) to -3, 8 (56) to -2, and 2 (50) to -1. -7 is kept, and every other code
   * also yields -1.
   */
  public static int normalizeKey(int paramInt) {
    int result = 0;
    int key;
    switch (paramInt) {
      case -7:
        key = -7;
        break;
      case -6:
      case -5:
      case 53:
        key = -5;
        break;
      case -4:
      case 54:
        key = -4;
        break;
      case -3:
      case 52:
        key = -3;
        break;
      case -2:
      case 56:
        key = -2;
        break;
      case -1:
      case 50:
        key = -1;
        break;
      default:
        key = -1;
        break;
    }
    return key;
  }

  /**
   * Ignored while inMenuLock is set. Any accepted key sets hasCommand and actionReady before it is
   * mapped.
   */
  public final void keyPressed(int paramInt) {
    if (inMenuLock)
      return;

    this.hasCommand = true;
    actionReady = true;
    int i = paramInt;
    int mapped;
    // Remapped keypads report their codes through a lookup table
    if (backButtonMode == 1) {
      // In this mode the code is made positive before the lookup, so an unmatched -6 is stored as
      // 6, and -11 is no longer turned into -7. keyCodes must be at least as long as dataBuffer.
      i = Math.abs(i);
      for (int b = 0; b < dataBuffer.length; b++) {
        if (i == dataBuffer[b]) {
          mapped = keyCodes[b];
          this.lastKey = mapped;
          return;
        }
      }
    }
    mapped = i == -11 ? -7 : i;
    this.lastKey = mapped;
  }
}
