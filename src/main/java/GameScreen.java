import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Game canvas: shared game state and the drawing code for the status bar, timer,
// messages, loading bar and title page.
public final class GameScreen extends GameCanvas implements Runnable {

	public static int computeViewOffset() {
		int minOffset = 832 + 5 * lastState;
		if (!inGame && !endingScreen && !Hud.hidden) {
			int scrollPos = Hud.scrollPos;
			if (scrollPos != Hud.scrollRange) {
				scrollPos = Hud.scrollPos - (Hud.scrollRange - Hud.scrollPos) * 4 / 5;
			}
			int offset = 1408 - (1408 - minOffset) * scrollPos / Hud.scrollRange;
			if (offset > 1408) {
				offset = 1408;
			}
			// limit how far the view may move in one step
			if (offset - lastViewOffset > (1408 - minOffset) / Hud.scrollRange && !autoScroll) {
				offset = lastViewOffset + (1408 - minOffset) / Hud.scrollRange;
				forceRedraw = true;
			}
			sliderStep = (offset - 832 + 5 * lastState) / 15;
			if (!autoScroll) {
				if (System.currentTimeMillis() - holdStartMillis <= 200L && holdStartMillis != 0L) {
					if (lastViewOffset < minOffset) {
						lastViewOffset = minOffset;
					}
					return lastViewOffset;
				}
				holdStartMillis = System.currentTimeMillis();
				if (viewShift != 0) {
					offset += viewShift * 256;
					if (offset < minOffset) offset = minOffset;
					if (offset > 1408) offset = 1408;
				}
				lastViewOffset = offset;
				return offset;
			}
			if (holdStartMillis == 0L) {
				return minOffset;
			}
			int elapsed = 1;
			if (holdStartMillis != 0L) elapsed = (int) ((System.currentTimeMillis() - holdStartMillis) / 1000L);
			if (elapsed <= 15) {
				autoViewOffset = sliderStep * elapsed + 832 + 5 * lastState;
				lastViewOffset = autoViewOffset;
			} else {
				autoScroll = false;
				holdStartMillis = System.currentTimeMillis();
			}
			return autoViewOffset;
		}
		int offset = 1280;
		if (viewShift != 0) {
			offset += viewShift * 256;
			if (offset < minOffset) offset = minOffset;
			if (offset > 1408) offset = 1408;
		}
		return offset;
	}

   public static int sign(int value) {
      return value >= 0 ? 1 : -1;
   }

   public static int readShort(byte[] data) {
      return data[0] & 0xFF | (data[1] & 0xFF) << 8;
   }

   public static int readShortAt(byte[] data, int offset) {
      return data[offset] & 0xFF | (data[offset + 1] & 0xFF) << 8;
   }

   public static int readInt(byte[] data) {
      return data[0] & 0xFF | (data[1] & 0xFF) << 8 | (data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 24;
   }

	public static boolean updateKeys(int optionsCount) {
		if ((keyPressed & 0x505) != 0) {
			playEffect(2, 1);
			menuIndex--;
		}
		if ((keyPressed & 0x500a) != 0) {
			playEffect(2, 1);
			menuIndex++;
		}
		menuIndex = (menuIndex + optionsCount) % optionsCount;
		boolean selected = (keyPressed & 0x80810) != 0;
		directSelect = false;
		if ((keyPressed & 0x100000) != 0) {
			selected = true;
			directSelect = true;
		}
		if (selected && runMode != 5) {
			playEffect(5, 1);
		}
		return selected;
	}

   public static void drawStatus(Graphics g)
   {
      if (hintText.compareTo("") == 0 && hudRight.compareTo("") == 0)
         return;

      buttonSprites[0].layer = 0;
      Sprite.graphics = g;

      if (gameState == 40 && returnScreen != 20 && (gameState >= 42 && gameState != 43 && gameState != 47 && gameState != 45 && gameState != 21 && gameState != 50 && gameState != 49 && gameState != 60 || gameState == 40 && returnScreen != 47)) {
         if (gameState == 40 && returnScreen == 39)
            g.setColor(blockColors[0]);
         else if (stageIndex >= 0 && stageIndex < 5)
            g.setColor(blockColors[stageIndex]);
         else
            g.setColor(blockColors[0]);
         g.fillRect(0, 152, 35, 8);
      }

      if (hintText.compareTo("") != 0) {
        drawText(g, 0, 1, 152, hintText, 0);
      }

      if (hudRight.compareTo("") != 0) {
        drawText(g, 0, 127, 152, hudRight, 1);
      }
   }

   public static void drawProgressBar(Graphics g, int percent) {
       hudRight = "";
       hintText = "";

       int barY = 0;
       int barX = 0;

       if (selectedLevel == -1) {
           g.setClip(0, 0, 128, 160);
           g.setColor(0x44005A);
           g.fillRect(0, 0, 128, 160);
           buttonSprites[1].layer = 1;
           drawText(g, 1, 64, 78, stringTable[95], 2);
       } else {
           barY = 104;
           barX = 70;
           stringTable[95].indexOf(".");
       }

       if (selectedLevel != -1) {
           g.setColor(0x000000);
           g.drawRect(barX - 1, 95 + barY - 1, 37, 4);
           g.setColor(0xFF4800);
           g.drawRect(barX, 95 + barY, 35, 2);
           g.setColor(0xFFFFFF);
           g.fillRect(1 + barX, 96 + barY, percent * 35 / 100 - 1, 1);
       } else {
           g.setColor(0x7A00EC);
           g.drawRect(40, 98 + barY, 48, 7);
           g.setColor(0x38D2FF);
           g.drawRect(39, 97 + barY, 50, 9);
           g.setColor(0x2A33FC);
           g.drawRect(38, 96 + barY, 52, 11);
           g.setColor(0xFFFFFF);
           g.fillRect(41, 101 + barY, percent * 50 / 100 - 3, 2);
           g.setColor(0xAFFFFF);
           g.drawLine(41, 100 + barY, 40 + percent * 50 / 100 - 3, 100 + barY);
           g.drawLine(41, 103 + barY, 40 + percent * 50 / 100 - 3, 103 + barY);
           g.setColor(0x38D2FF);
           g.drawLine(41, 99 + barY, 40 + percent * 50 / 100 - 3, 99 + barY);
           g.drawLine(41, 104 + barY, 40 + percent * 50 / 100 - 3, 104 + barY);
       }
   }

   public static boolean needsRedraw() {
      int seconds = (int)timeLeft / 1000 % 10;
      if (!inGame) {
         if (lastSecond == seconds && lastCoinTime == coins && lastLevel == ballsRemaining && !hudChanged && !redrawAll)
            return false;
      } else if (lastHits == hits && lastLives == lives) {
         if (!hudDrawnOnce) {
            hudDrawnOnce = true;
            return true;
         }
         return false;
      }

      hudDirty = true;
      return true;
   }

   public static void drawIcon(Graphics g, int x, int y, int iconID, int transparentColor) {
      g.setColor(transparentColor != 0xFF00FF ? -16777216 : -1);

      switch (iconID) {
         case 0x01:
            cursorSprite2.drawAt(2, x, y, 0);
            break;

         case 0x02:
            cursorSprite2.drawAt(1, x, y, 0);
            break;

         case 0x03:
            cursorSprite2.drawAt(3, x, y, 0);
            break;

         case 0x04:
            cursorSprite2.drawAt(0, x, y, 0);
            break;

         default:
            break;
      }
   }

	public static void drawTimer(Graphics g, boolean centered) {
		g.setClip(0, 0, 128, 160);
		buttonSprites[1].layer = 1;
		buttonSprites[0].layer = 3;
		if (footerMode != 0 && footerText != null && !inGame) {
			drawText(g, 0, 64, 141, footerText, 2);
		}
		int totalSeconds = (int) timeLeft / 1000;
		int minutes = totalSeconds / 60;
		int seconds = totalSeconds % 60;
		int minuteTens = (minutes / 10) % 10;
		int minuteOnes = minutes % 10;
		int secondTens = (seconds / 10) % 10;
		int secondOnes = seconds % 10;
		String clock = new StringBuffer().append(minuteTens + minuteOnes).append(":").append(secondTens).append(secondOnes).toString();

		if (!inGame) {
			if (centered) {
					drawingScore = false;
					drawText(g, 0, 64, 30, new StringBuffer().append(stringTable[96]).append(clock).toString(), 2);
					drawText(g, 1, 64, 55, new StringBuffer().append(stringTable[97]).append(coins).toString(), 2);
			} else {
					drawingScore = true;
					drawText(g, 1, 111, 1, clock, 2);
					drawText(g, 1, 62, 1, new StringBuffer().append("$").append(coins).toString(), 2);
			}
			drawText(g, 1, 11, 1, new StringBuffer().append("").append(ballsRemaining).toString(), 0);
			drawingScore = false;
			lastSecond = secondOnes;
			lastCoinTime = coins;
			lastLevel = ballsRemaining;
		} else {
			if (stageIndex == 2) return;
			drawingScore = true;
			if (stageIndex == 4 || stageIndex >= 5) {
				drawText(g, 1, 64, 0, new StringBuffer().append("").append(hits).append(":").append(lives).toString(), 2);
				drawingScore = false;
			} else {
				cursor.layer = 1;

				for (int i = 0; i < 10 - hits; i++) {
					cursor.drawAt(0, 3 + 10 * i, 2, 0);
				}

				cursor.layer = 0;
			}

			drawingScore = false;
			lastHits = hits;
			lastLives = lives;
		}

	}

   // Marks line breaks in the text with '\\' so that no line is longer than the given width.
   public static void wrapText(String text, int width, int slot) {
      int pos = 0;
      int length = text.length();
      textBuffers[slot] = new StringBuffer(text);
      boolean done = false;
      while (!done) {
         for (int i = 0; i < width; i++)
            if (pos + i < length && textBuffers[slot].charAt(pos + i) == '\\')
               pos = pos + i + 1;
         pos += width;
         if (pos >= length) {
            textBuffers[slot].setCharAt(length - 1, '\\');
            done = true;
         }
         if (!done) {
            if (textBuffers[slot].charAt(pos) == ' ')
               textBuffers[slot].setCharAt(pos, '\\');
            else {
               while (textBuffers[slot].charAt(pos) != ' ')
                  pos--;
               textBuffers[slot].setCharAt(pos, '\\');
            }
         }
      }
   }

   public static void drawLines(String text, int x, int y, int anchor, int font)
   {
      int lineStart = 0;
      int line = 0;

      int lineHeight = 8;
      if (font == 1)
         lineHeight = 11;

      for (int i = 0; i < text.length(); i++)
         if (text.charAt(i) == '\\') {
            String lineText = text.substring(lineStart, i);

            lineStart = i + 1;

            drawText(Sprite.graphics, font, x, y + line * lineHeight, lineText, anchor);
            line++;
         }
   }

   // A '*' in the message splits it into two lines.
   public void showMessage(String text)
   {
      int extraHeight = 0;
      int starIndex = text.indexOf('*');
      int width = 4 * text.length() + 10;
      if (starIndex != -1) {
         extraHeight = 10;
         width = 4 * starIndex + 10;
      }
      messageCount++;
      drawFrame(Sprite.graphics, 64 - width / 2, 90, width, 15 + extraHeight);
      if (extraHeight == 0)
         drawText(Sprite.graphics, 0, 64, 95, text, 2);
      else
      {
         drawText(Sprite.graphics, 0, 64, 95, text.substring(0, starIndex), 2);
         drawText(Sprite.graphics, 0, 64, 105, text.substring(starIndex + 1), 2);
      }
   }

   public void drawBackground()
   {
      Graphics g = Sprite.graphics;
      g.setClip(0, 0, 128, 160);
      g.setColor(0xFFF892);
      g.fillRect(0, 0, 128, 160);
      coinSprite.drawAt(0, 0, 0, 0);
      coinSprite.drawAt(1, 64, 0, 0);
      for (int i = 0; i < 38; i++)
      {
         coinSprite.drawAt(2, 0, 37 + i * 3, 0);
         coinSprite.drawAt(2, 125, 37 + i * 3, 0);
      }

      g.setClip(0, 0, 128, 160);
      g.setColor(0x000000);
      g.drawLine(1, 158, 126, 158);
   }

   public void showTitle()
   {
      drawBackground();
      drawText(Sprite.graphics, 1, 64, 42, stringTable[102], 2);
      if (!titleShown)
         wrapText(new StringBuffer().append(stringTable[103]).append("$").append(coins).append(". ").toString(), 30, 6);
      drawLines(new String(textBuffers[6]), 6, 58, 0, 0);
      titleShown = true;
   }

   public static final short[] levelOffsets = {
      0, 1093, 1578, 2496, 2574, 5642, 7436, 9940, 10108, 10236, 10356, 10356, 10545, 10773, 10894, 10996, 11104
   };

   public static boolean soundEnabled2 = true;
   public static boolean bonusUnlocked = false;
   public static long lastTick = -1L;
   public static boolean paused = false;
   public static int transitionMode = 0;
   public static int currentLevel;
   public static String[] menuLabels;
   public static String[] labels;
   public static String[] optionLabels;
   public static String[] confirmLabels;

   public static String[] levelNames;

   public static boolean redrawNeeded = true;
   public static int lastTimer = 0;
   public static int sliderStep = 0;
   public static int lastViewOffset = 0;
   public static int autoViewOffset = 0;
   public static int respawnDelay = 0;
   public static boolean autoScroll = false;
   public static boolean forceRedraw = false;
   public static long holdStartMillis = 0L;
   public static int viewShift = 0;
   public static int bgColor = 0;
   public static int chainCount = 0;

   public static String[] menuItems = new String[5];

   public static int[] blockColors = {
      9700036, 131821, 701718, 13303808, 14907656
   };

   public static int[] blockHeights = {
      19, 22, 0x1f, 0x23, 0x27
   };

   public static int[][] buttonPositions = {
      {62, 31}, {14, 39}, {53, 66}, {0, 78}, {27, 112}, {82, 85}, {78, 122}, {92, 50}
   };

   public static String[] stringTable;
   public static Sprite[] spriteSheets;
   public static Sprite backSprite;
   public static Sprite frameSprite = null;
   public static int layoutX;
   public static int layoutY;
   public static int layoutStep;
   public static int moveDir = 1;
   public static int playerX;
   public static int playerY;
   public static boolean introShown;
   public static boolean ready;
   public static boolean pendingUnlock = false;
   public static int reachRange;
   public static Sprite armSprite = null;
   public static Sprite eyeSprite = null;
   public static Sprite panelSprite = null;
   public static Sprite arrowSprite = null;
   public static Sprite cursorSprite = null;
   public static Sprite boxSprite = null;
   public static int blinkFrame;
   public static int counter2;
   public static int[] slotStates;
   public static Sprite backgroundSprite;
   public static Sprite cursorSprite2;
   public static Sprite overlaySprite;
   public static Sprite[] cursorSprites;
   public static boolean showHints = true;
   public static boolean titleVisible = true;
   public Sprite bgSprite;

   public int barMaxWidth = 95;
   public int lives2 = 10;
   public int chipHeight = 20;
   public int barHeight = 15;
   public int[] spriteIndexes = new int[3];

   public static int dotCount = 0;
   public static int scrollOffset = 0;
   public static boolean flagReady = true;
   public static boolean bonusPurchased = false;

   public int dialogNext = 0;
   public static int returnScreen = 0;
   public int pendingKey = -1;
   public String dialogText = null;

   public static long animTicks = 0L;
   public static boolean confirmYes = true;
   public static int selectedSet = 0;

   public static int levelCursor = 0;
   public static String[] levelTexts;
   public static int barIndex = 0;
   public static boolean introDone;
   public static boolean hitFlag;
   public static boolean setupDone;

   public static int selectedIndex = 0;
   public static int hitCount = 0;
   public static boolean flipped = false;
   public static int flipState = 0;
   public static boolean directSelect = false;
   public static int selectedLevel = -1;
   public static String[] bonusMessages;
   public static int bonusIndex;
   public static int bonusScore;
   public static int deathCount = 0;
   public static boolean allCollected = false;

   public static int frameCount = 0, cycleCount = 0, currentSound = -1;

   private static Player[] players = new Player[20];
   private static VolumeControl[] volumeControls = new VolumeControl[20];
   public static boolean musicOn = true;

   public static Sprite logoSprite;
   public static Sprite[] buttonSprites;
   public static Sprite cursor;
   public static int counter, delay;
   public static Sprite endSprite;
   public static SpriteImage[] spriteImages;

   public static int hurtCount = 0;
   public static boolean[] achievements;

   public static Sprite[] ballFrames;
   public static SpriteAnim[] particles;
   public static int pendingStep;
   public static Sprite chestSprite, ballSprite;
   public static SpriteAnim[] balls = new SpriteAnim[5];
   public static boolean[] levelDone, bossDefeated;
   public static boolean[] powerupFlags;
   public static Sprite currentSprite;
   public static Sprite[] frameSprites;
   public static int spinOffset;
   public static int pendingEvent;

   public static Sprite brickSprite, bossSprite;
   public static Random random = new Random();
   public static int roll = 0;
   public static int tickCounter;
   public static int menuIndex;
   public static int roundTimer;
   public static Hud hud;
   public static int lastState;
   public static boolean bossWon = false;
   public static Enemy hero, boss;
   public static int[] bossAccel = {768, 768, 768, 768, 1024};
   public static int[] bossDelays = {8, 7, 7, 6, 6};
   public static int[] bossRanges = {512, 768, 1024, 1280, 1536};
   public static int bonusLevel = 0;
   public static boolean bonusRound = false;
   public static int bossCooldown = 0, stageIndex = 0;

   public static boolean bossFacing = true;
	public static boolean inGame = false;
	public static int payout = 0;
	public static boolean endingScreen = false;
	public static int lives = 0;
	public static int hits = 0;
	public static boolean dialogShown = false;
	public static int nextLevel = 0x0;

	public static Car[] enemies;
	public static int enemyCount;

   public static int levelFlags = 0;
   public static boolean stageReady;

   public SpriteAnim currentAnim;
   public int animX = 0;
   public int animY = 0;
   public int animFrame;
   public int animStep = 0;
   public int animDelay = 0;
   public int animTimer = 0;

   public static int ballsRemaining;
   public static int lastBall = -1;
   public static long roundStartMillis = -1L;
   public static long coins = 100L;
   public static boolean coinsChanged;
   public static long[] scores;
   public static int scoreMultiplier = 1;
   public static boolean vibrationOn = true;
   public static boolean lightOn = true;
   public static Graphics screenGraphics;
   public static int lineCount;
   public static int[] lineStarts;
   public static int[] lineEnds;
   public static int[][] levelData;
   public static boolean loaded = false;
   public static boolean loading = false;
   public static int loadStep;
   public static int stepDelay = 5;
   public static boolean saving = false;
   public static boolean saved = false;
   public static String[] dialogLines = new String[3];
   public static int dialogWidth;
   public static int dialogHeight;
   public static boolean dialogOpen = false;
   public static boolean dialogConfirm = false;
   public static boolean dialogCancel = false;
   public static int dialogResult = 0;
   public static long dialogMillis = 0L;
   public static int scrollX;
   public static int scrollY;
   public static String statusText;
   public static boolean statusShown = false;
   public static Image backBuffer;
   public static Sprite[] digitSprites;
   public static boolean firstRun = true;
   public static boolean demoMode = false;
   public static long timeLeft = 180000L;
   public static long timerStart;

   public boolean titleOn = true;
   public static boolean menuOpen = true;
   public static boolean bonusGiven = false;
   public static Sprite[] characterSprites = null;

   public static Sprite coinSprite = null;

   public static String hintText = "";
   public static String hudRight = "";

   public static long lastCoinTime;
   public static int lastSecond;
   public static int lastHits, lastLives, lastLevel;
   public static long lastPaintMillis = 0L;

   public static boolean hudDirty = false;
   public static boolean bonusRequested = false;

   public static boolean hudDrawnOnce = false;
   public static boolean redrawAll = false;

   public static boolean drawingScore = false;
   public static int tapCount = 0;
   public static int lastButton = 0;
   public static int hintCount = 0;
   public static int dialogStep = 0;
   public static int stepSize = 1;

   public static String subtitle = "";
   public static boolean buttonHeld = false;
   public static boolean hudChanged = false;

   public static int keyAction = 0;

   public static int scale = 1;
   public static int selectCounter = 0;

   public static int countdown = 0;
   public static int frameTicks = 0;
   public static int waitTicks = 0;

   public static int dialogOffset = 0;
   public static boolean titleBlink = true;

   public static int[][] flashColors = {{3182832, 53488, 15790320, 53488, 3182832},
         {61552, 11595824, 15790288, 11595824, 61552}, {12644352, 15790112, 15790288, 15790112, 12644352},
         {61552, 11595824, 15790288, 11595824, 61552}};

   public int ballStep;

   public int layoutWidth;

   public static StringBuffer[] textBuffers = new StringBuffer[17];
   public static boolean titleShown = false;
   public static long messageCount = 0L;

   public int[] optionOffsets = {0, 25, 40, 57, 66};

   public static boolean menuRendered = false;
   public static int transitionStep = -1;
   public static int[] starColors = {3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};

   public static int[] starPoints = new int[320];
   public static long lastEventTime = 0L;
   public static long lastFrameTime = 0L;
   public static boolean soundOn = true;
   public static boolean pendingBonus;
   public static boolean running = true;
   public Image menuImage = Image.createImage(128, 160);

   public static String footerText = null;
   public static int footerMode = 0;
   public static int bossStep;
   public static int prevKeys = 0;
   public static int keyPressed = 0;
   public static int releasedKeys = 0;
   public static int keyState = 0;
   public static int heldKeys = 0;
   public static int gameState = 0x0a;
   public static int runMode = 0;
   public static boolean pauseMenu = false;
   public static int selectMode = 0;
   public static boolean paused2 = false;

   public static boolean hurtFlash = false;
   public static boolean showFps = false;
   public static long lastMillis = 0L;
   public static long pauseStartMillis = -1L;
   public static long pauseMillis;
   public static long frameDelay = 5000L;
   public static long prevState = -1L;
   public static int bestScore = 0;
   public static int scoreBase = 0;
   public static long lastSoundMillis = 0L;
   public static int stopCount = 0;
   public long startMillis = 0L;
   public static boolean gameActive = false;

   public static long lastTickMillis = 0L, lastSoundTime = 0L, soundDuration = 0L, lastAnimMillis = 0L;

   public static byte[] soundData;
   public int menuStart = 0;
   public int menuEnd = 0;
   public String[] menuTitles = null;
   public int menuCount = 0;
   public static int lastKey = 0;

   public static byte[] resourceBuffer;
   public String labelText = "";

   private static String charset = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_-";

}
