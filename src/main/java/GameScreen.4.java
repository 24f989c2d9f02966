import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {

public static void resetGame()
{
   try
   {
      RecordStore.deleteRecordStore("BlockBreaker");
      lastState = 0;
      menuMode = 0;
      levelFlags = 0;
      levelFlags |= 1;
      levelFlags |= 2;
      coins = 100L;
      menuIndex = 0;
      inGame = false;
      bonusGiven = false;
      ballsRemaining = 10;
      stageIndex = 0;
      for (int i = 0; i <= 13; i++) achievements[i] = false;
      for (int i = 0; i < 50; i++) levelDone[i] = false;
      bonusPurchased = false;
      for (int i = 0; i < 5; i++) { bossDefeated[i] = false; powerupFlags[i] = false; }
      allCollected = false;
      introShown = false;
      ready = false;
      highestUnlocked = 0;
      lastState = 0;
      soundEnabled2 = true;
      bonusUnlocked = false;
   }
   catch (Exception e) {}
}

public static int isqrt(int n)
{
  if (n == 0) return 0;
  int g = (isqrt((n >> 2)) << 1) + 1;
  return n < g * g ? g - 1 : g;
}

public GameScreen()
{
   super(false);
   Display.getDisplay(cMIDlet.instance).setCurrent(this);
   new Thread(this).start();
   setFullScreenMode(true);
}

public void keyPressed(int keyCode)
{
   if (paused2) return;
   lastKey = keyCode;
   keyState |= keyToMask(keyCode);
}

public void keyRepeated(int keyCode)
{
   if (paused2) return;
   keyState |= keyToMask(keyCode);
}

public void keyReleased(int keyCode)
{
   if (paused2) return;
   Car.keyHeld = false;
   // a key released in the same frame it was pressed is cleared only after the frame
   if ((prevKeys & keyToMask(keyCode)) != 0) keyState &= ~keyToMask(keyCode);
   else tappedKeys |= keyToMask(keyCode);
}

/** Maps a key code to its bit in the key-state masks. */
private int keyToMask(int keyCode)
{
  switch (keyCode)
  {
    case -11:
      return 64;
    case -10:
      return 32;
    case -7:
      return 524288;
    case -6:
      return 1048576;
    case -5:
      return 16;
    case -4:
      return 8;
    case -3:
      return 4;
    case -2:
      return 2;
    case -1:
      return 1;
    case 35:
      return 262144;
    case 42:
      return 131072;
    case 48:
      return 65536;
    case 49:
      return 128;
    case 50:
      return 256;
    case 51:
      return 512;
    case 52:
      return 1024;
    case 53:
      return 2048;
    case 54:
      return 4096;
    case 55:
      return 8192;
    case 56:
      return 16384;
    case 57:
      return 32768;
    default:
      return 0;
  }
}

private void updateKeys()
{
   keyPressed = ~prevKeys & keyState;
   releasedKeys = prevKeys & ~keyState;
   prevKeys = keyState;
}

private void applyKeyReleases()
{
   keyState &= ~tappedKeys;
   tappedKeys = 0;
}

public void loadLevels()
{
   try
   {
      scoreBuffer = new int[3];
      levelData = new int[3][];
      InputStream is = getClass().getResourceAsStream("levels.dat");
      byte[] header = new byte[2];
      is.read(header);
      levelCount = readShort(header);
      levelOffsets2 = new int[levelCount];
      byte[] entry = new byte[4];
      for (int i = 0; i < levelCount; i++)
      {
         is.read(entry);
         levelOffsets2[i] = readInt(entry);
      }
      is.close();
   }
   catch (Exception e) {}
}

public void resume()
{
   if (paused2)
   {
      paused2 = false;
      Display.getDisplay(cMIDlet.instance).setCurrent(this);
   }
   repaint();
}

public void pause()
{
   paused2 = true;
}

public void quit()
{
   shutdown();
}

public void run()
{
   while (gameState != -1)
   {
      long now = System.currentTimeMillis();
      frameDelay = gameState == 5 && prevState == gameState ? 1000L : 5000L;
      prevState = gameState;
      Thread.yield();
      currentFrame = now;
      frameStart = 0L;
      long frameBegin = now;
      if (firstFrame)
      {
         int elapsed = (int) (now - lastMillis);
         if (lastMillis == 0L)
         {
            elapsed = 0;
            lastMillis = System.currentTimeMillis();
         }
         timeLeft -= (long) elapsed;
         if (timeLeft < 0L) timeLeft = 0L;
         firstFrame = false;
      }
      lastMillis = now;
      repaint();
      serviceRepaints();
      // hold each frame for at least 16 ms
      while (System.currentTimeMillis() - frameBegin < 16L)
      {
         Thread.yield();
      }
   }
   cMIDlet.instance.destroyApp(true);
}

public void paint(Graphics graphics)
{
   painting = true;
   updateKeys();
   Sprite.graphics = graphics;
   drawScreen(graphics);
   if (bannerTimer >= 1 && gameState == 5)
   {
      panelSprites[0].state = 0;
      drawIcon(graphics, 118, 153, 2, 0);
   }
   if (gameState != 5)
   {
      drawOverlay(graphics);
   }
   applyKeyReleases();
   painting = false;
}

public static short levelOffsets[] =
{
  0, 1093, 1578, 2496, 2574, 5642, 7436, 9940, 10108, 10236,
  10356, 10356, 10545, 10773, 10894, 10996, 11104
};

public static boolean soundEnabled2 = true;
public static boolean bonusUnlocked = false;

public static long lastTick = -1L;

public static boolean paused = false;

public static int tempValue;
public static String[] stringTable;

public static int levelCount;
public static int[] levelOffsets2;
public static int[] scoreBuffer;
public static int[][] levelData;
public static int bannerTimer;
public static int lineIndex;
public static int chosenLevel;
public static int failCount;
public static Sprite[] buttonBanks;
public static boolean firstFrame = true;
public static long timeLeft = 180000L;
public static boolean bonusGiven = false;
public static boolean drawingScore = false;
public static int selectCounter = 0;
public static int countdown = 0;
public static int dialogOffset = 0;
public static int prevKeys = 0;
public static int keyPressed = 0;
public static int releasedKeys = 0;
public static int keyState = 0;
public static int tappedKeys = 0;
public static int gameState = 10;
public static boolean paused2 = false;
public static long lastMillis = 0L;
public static long frameStart = -1L;
public static long currentFrame;
public static long frameDelay = 5000L;
public static long prevState = -1L;
public static boolean painting = false;
public static long lastSoundTime = 0L;
public static long soundDuration = 0L;
public static byte[] soundData;
public static int lastKey = 0;

public static Sprite[] panelSprites;
public static Sprite menuSprite;
public static int delay;
public static Sprite endSprite;
public static boolean[] achievements;
public static Sprite[] ballSprites;
public static Sprite ballSprite;
public static Ball[] balls = new Ball[5];
public static boolean[] levelDone;
public static boolean[] bossDefeated;
public static boolean[] powerupFlags;
public static Sprite brickSprite;
public static Random random = new Random();

public static void playEffect(int arg0, int arg1)
{
   if (arg0 < 20) {
     if (arg0 == -1) return;
     if (soundEnabled) playSound(arg0);
   } else if (vibrateEnabled) {
     Display.getDisplay(cMIDlet.instance).vibrate(500);
   }
}

public static boolean playSound(int arg0)
{
   if (soundData == null)
   {
      try
      {
         InputStream is = "".getClass().getResourceAsStream("/s.dat");
         soundData = new byte[levelOffsets[levelOffsets.length - 1]];
         is.read(soundData);
         is.close();
      }
      catch (Exception e)
      {
         return false;
      }
   }
   if (System.currentTimeMillis() - lastSoundTime < 100L)
   {
      return false;
   }
   if (arg0 < 20)
   {
      try
      {
         stopSound(currentSound);
         synchronized(players)
         {
            if ((arg0 == 2) || (arg0 == 4) || (arg0 == 5))
            {
               players[arg0] = Manager.createPlayer(new ByteArrayInputStream(soundData,
                 levelOffsets[arg0], levelOffsets[arg0 + 1] - levelOffsets[arg0]), "audio/x-wav");
            } else
            {
               players[arg0] = Manager.createPlayer(new ByteArrayInputStream(soundData,
                 levelOffsets[arg0], levelOffsets[arg0 + 1] - levelOffsets[arg0]), "audio/midi");
            }
            players[arg0].realize();
            currentSound = arg0;
            players[arg0].prefetch();
            volumeControls[arg0] = (VolumeControl)players[arg0].getControl("VolumeControl");
            volumeControls[arg0].setLevel(100);
            players[arg0].start();
            currentSound = arg0;
            soundDuration = players[arg0].getDuration();
            lastSoundTime = System.currentTimeMillis();
         }
      }
      catch (IOException ioe) {}
      catch (MediaException me) {}
      catch (Exception e) {}
   }
   return true;
}

public static void stopSound(int arg0)
{
   try
   {
      players[arg0].stop();
      players[arg0].deallocate();
      players[arg0].close();
      players[arg0] = null;
   } catch (Exception e) {
   }
   currentSound = -1;
}

private static Player players[] = new Player[20];
private static VolumeControl volumeControls[] = new VolumeControl[20];

public boolean withinRadius(int arg0, int arg1, int arg2, int arg3, int arg4)
{
   int dx = arg0 - arg2;
   int dy = arg1 - arg3;
   return dx * dx + dy * dy <= arg4 * arg4;
}

public void drawLevelSelect(Graphics arg0,int arg1)
{
   arg0.setColor(0xff0c7dbd);
   arg0.fillRect(0, 20, 128, 130);
   arg0.setColor(0xff342a62);
   arg0.fillRect(0, 0, 128, 20);
   arg0.fillRect(0, 150, 128, 10);
   brickSprite.drawAt(0, 0, 20, 0);
   int slotIndex = 0;
   selectCounter = slotIndex;
   for (; slotIndex < 8; ++slotIndex)
   {
      boolean visible;
      boolean showArrow = false;
      if ((levelFlags & 1 << slotIndex) != 0) buttonBanks[slotIndex].state = 0;
      else buttonBanks[slotIndex].state = 2;
      int sx = buttonPositions[slotIndex][0];
      int sy = buttonPositions[slotIndex][1];
      visible = true;
      if (slotIndex == delay)
      {
         if ((levelFlags & 1 << slotIndex) != 0)
         {
            showArrow = true;
            if (arg1 % 8 < 4) buttonBanks[slotIndex].state = 0;
            else buttonBanks[slotIndex].state = 1;
         }
         else
         {
            if (arg1 % 8 < 4) visible = true;
            else visible = false;
         }
      }
      if (visible)
      {
         buttonBanks[slotIndex].drawAt(0, sx, sy, 0);
      }
      if (showArrow)
      {
         if (arg1 % 8 < 4)
            drawIcon(arg0, buttonPositions[slotIndex][0] + buttonBanks[slotIndex].getWidth() / 2,
              buttonPositions[slotIndex][1] - 1 - ((slotIndex == 1) ? 2 : 0), 2, 0x00ff00);
         else drawIcon(arg0, buttonPositions[slotIndex][0] + buttonBanks[slotIndex].getWidth() / 2,
              buttonPositions[slotIndex][1] - 3 - ((slotIndex == 1) ? 2 : 0), 2, 0x00ff00);
      }
   }
}

public void startLevel(int levelId)
{
   roundTimer = 0;
   lineIndex = 0;
   chosenLevel = levelId;
   gameState = 33;
   countdown = 99;
   dialogOffset = 15;
}

public int levelToTile(int n)
{
  int ret;
  switch(n)
  {
    case 0:
      ret = 0;
      break;
    case 1:
      ret = 2;
      break;
    case 2:
      ret = 4;
      break;
    case 3:
      ret = 5;
      break;
    case 4:
      ret = 6;
      break;
    default:
      ret = 0;
  }
  return ret;
}

public void drawThickLine(Graphics g,int x1,int y1,int x2,int y2,int step)
{
  for (int i = 0; i < 4; ++i)
  {
    g.drawLine((playerX >> 8) + x1 + i * step,(playerY >> 8) + y1 + i,
      (playerX >> 8) + x2 + i * step,(playerY >> 8) + y2 + i);
    g.drawLine((playerX >> 8) + x1 + i * step,(playerY >> 8) + y1 + i + 1,
      (playerX >> 8) + x2 + i * step,(playerY >> 8) + y2 + i + 1);
  }
}

public void initBalls()
{
   clearBalls();
   ballSprite = ballSprites[0];
   for (int i = 0; i < 5; i++)
   {
      balls[i] = new Ball(ballSprite);
   }
}

public static Sprite backSprite;

public static Sprite frameSprite = null;

public static int playerX;
public static int playerY;
public static int hitState;
public static int hitCount;
public static Sprite backgroundSprite2 = null;

public static Sprite armSprite = null;

public static Sprite eyeSprite = null;

public static Sprite panelSprite = null;

public static Sprite arrowSprite = null;

public static Sprite cursorSprite = null;

public static Sprite iconSprite;
public static Sprite logoSprite;

public void spawnBall(int slot,int baseX,int baseY)
{
   int dx = baseX - ((random.nextInt() % 15) << 8);
   int dy = baseY - ((random.nextInt() % 15) << 8);
   balls[slot].subFrame = 0;
   balls[slot].setState(0);
   balls[slot].setPosition(dx,dy);
   bumpLevel(balls[slot]);
}

public int lives2 = 10;

public void clearSprites()
{
  backSprite = null;
  frameSprite = null;
  backgroundSprite2 = null;
  armSprite = null;
  eyeSprite = null;
  panelSprite = null;
  cursorSprite = null;
}

public void clearBalls()
{
   ballSprite = null;
   if (balls != null)
   {
      int i = 0;
      for (; i < 5; ++i)
      {
         balls[i] = null;
      }
   }
}

public int toTileIndex(int n)
{
  int ret;
  switch (n)
  {
    case 0:
      ret = 0;
      break;
    case 1:
      ret = 5;
      break;
    case 2:
      ret = 1;
      break;
    case 3:
      ret = 6;
      break;
    case 4:
      ret = 2;
      break;
    case 5:
      ret = 3;
      break;
    case 6:
      ret = 4;
      break;
    case 7:
      ret = 7;
      break;
    default:
      ret = 5;
  }
  return ret;
}

public static boolean bonusPurchased = false;

public void drawStatus2(Graphics arg0)
{
  if ((levelFlags & 1 << delay) != 0)
  {
    if (delay != 1 && delay != 3 && delay != 7)
    {
      int n = 0;
      int idx = toTileIndex(delay);
      int i = 0;
      for (; i < 10; ++i)
      {
        n += (levelDone[i + idx * 10]) ? 1 : 0;
      }
      drawText(arg0, 0, 61, 11, (new StringBuffer()).append(stringTable[202]).append(n).toString(), 2);
    }
    if (delay == 1)
    {
      drawText(arg0, 0, 61, 11,
        (new StringBuffer()).append("$").append(coins).append(" ").toString(), 2);
    }
    if (delay == 3)
    {
      drawText(arg0, 0, 64, 11,
        stringTable[241], 2);
    }
    if (delay == 7)
    {
      drawText(arg0, 0, 64, 11,
        stringTable[240], 2);
    }
    drawText(arg0, 1, 64, 1,
      stringTable[25 + delay], 2);
  } else
  {
    drawText(arg0, 1, 64, 1, stringTable[204], 2);
    if (delay == 7 || delay == 3)
    {
      if (delay == 7)
      {
        drawText(arg0, 0, 64, 11, stringTable[243], 2);
      } else {
        drawText(arg0, 0, 64, 11, stringTable[244], 2);
      }
    }
    else drawText(arg0, 0, 64, 11, stringTable[34], 2);
  }
}

public static boolean introShown;
public static boolean ready;

public void drawRow(int arg0)
{
  drawSegment(arg0, playerX - 5120, playerY + 5888 + 2048);
  drawSegment(arg0, playerX, playerY + 5888);
  drawSegment(arg0, playerX + 3840, playerY + 5888 + 3840);
}

public void checkBallHit()
{
   int x = playerX;
   int y = playerY + 5120;
   int leftHit = x - 6656 + y - hero.posY;
   int rightHit = x + 6656 + hero.posY - y;
   if ((((hero.getRightEdge() >= x) && (hero.getLeftEdge() <= x)) ||
     ((hero.getRightEdge() >= leftHit) && (hero.getLeftEdge() <= leftHit))) ||
     ((hero.getRightEdge() >= rightHit) && (hero.getLeftEdge() <= rightHit)))
   {
      hero.setState(8192);
      enemyCount = 0;
      hitCount = 0;
      hitState = 3;
   }
}

public static int highestUnlocked = 0;

public static void spawnParticles(int v, boolean fromLeft)
{
   int i = 0;
   while (i < v)
   {
      if (enemyCount >= 9) break;
      enemies[enemyCount] = new Enemy(enemies[0]);
      enemies[enemyCount].position =
         enemies[(random.nextInt() & 0xFFF) % (enemyCount - i)].position
         + (computeViewOffset() -
         (random.nextInt() & 0xFFF) % (computeViewOffset() * 2));
      enemies[enemyCount].speed = -Math.abs(enemies[0].speed);
      enemies[enemyCount].reset();
      enemies[enemyCount].fromLeft = fromLeft;
      ++enemyCount;
      ++i;
   }
}

public static String[] bonusMessages;

public static boolean allCollected = false;

public static void bumpLevel(Car car)
{
  if (car.carType < 4) ++car.carType;
  switch (car.carType)
  {
    case 1:
      car.setState(4096);
      break;
    case 2:
      car.setState(128);
      break;
    case 3:
      car.setState(1024);
      break;
    case 4:
      car.setState(512);
  }
}

public static void dropLevel(Car car)
{
  if (car.carType > 0) --car.carType;
  switch (car.carType)
  {
    case 0:
      car.setState(32);
      break;
    case 1:
      car.setState(64);
      break;
    case 2:
      car.setState(2048);
      break;
    case 3:
      car.setState(256);
  }
}

public static void swapPaddles()
{
  if (bossHit)
  {
    bumpLevel(hero);
    dropLevel(boss);
  }
  else
  {
    bumpLevel(boss);
    dropLevel(hero);
  }
}

public static int currentSound = -1;

public static int menuIndex;
public static int roundTimer;
public static int lastState;
public static Car hero;
public static Car boss;
public static int bonusLevel = 0;
public static boolean bonusRound = false;
public static int stageIndex = 0;
public static boolean inGame = false;
public static boolean endingScreen = false;
public static boolean dialogShown = false;
public static Enemy[] enemies;
public static int enemyCount;
public static int levelFlags = 0;
public static boolean bossHit;
public static int ballsRemaining;
public static long coins = 100L;
public static int menuMode = 1;

public static void setupEnding()
{
  Hud.visible = false;
  endingScreen = false;
  if (stageIndex > 4)
  {
    bonusLevel = stageIndex - 5;
    inGame = true;
    endingScreen = true;
    bonusRound = true;
    delay = 3;
  }
  gameState = 13;
  endSprite.variant = 0;
  if (stageIndex == 4 && !bonusUnlocked)
  {
    gameState = 21;
    delay = 6;
  }
  else menuIndex = 0;
}

public static boolean soundEnabled = true;
public static boolean vibrateEnabled = true;
public static int[] blockColors =
{
  0x9402c4, 0x0202ed, 0x0ab516, 0xcb0000, 0xe37908
};
public static int[] blockHeights =
{
  19, 22, 31, 35, 39
};

/** Draws a string table entry centred, one line per '*'-separated part. */
public static void drawMessage(Graphics g, int id,int y,int lineHeight)
{
  int start = -1;
  int loc;
  for (;(loc = stringTable[id].indexOf("*", start + 1)) != -1;)
  {
    drawText(g, 0, 64, y, stringTable[id].substring(start + 1, loc), 2);
    start = loc;
    y += lineHeight;
  }
  drawText(g, 0, 64, y, stringTable[id].substring(start + 1, stringTable[id].length()), 2);
}

public static int buttonPositions[][] =
{
  { 62, 31 }, { 14, 39 }, { 53, 66 }, { 0, 78 }, { 27, 112 }, { 82, 85 }, { 78, 122 }, { 92, 50 }
};

public static void drawFrame(Graphics g,int x,int y,int w,int h)
{
  g.setColor(0x44005a);
  g.fillRect(x, y, w, h);
  g.setColor(0x7a00ec);
  g.drawRect(x - 2, y - 2, w + 4, h + 4);
  g.setColor(0x38d2ff);
  g.drawRect(x - 1, y - 1, w + 2, h + 2);
  g.setColor(0x2a33fc);
  g.drawRect(x, y, w, h);
}

public static String[] menuLabels;
public static byte[] resourceBuffer;


public void loadResource(String path, int id)
{
   resourceBuffer = new byte[id];
   try
   {
      InputStream is = path.getClass().getResourceAsStream(path);
      is.read(resourceBuffer);
      is.close();
      is = null;
      System.gc();
   }
   catch (Exception e) {}
   Sprite.imageData = resourceBuffer;
}
}
