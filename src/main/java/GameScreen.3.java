import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

// Main game canvas: level setup and rendering, the bonus and particle lists,
// string loading, high score sorting, and saving and loading progress to a
// record store.

public final class GameScreen extends GameCanvas implements Runnable {

    public static final int PROGRESS_SLOT = 1;

    public static boolean soundEnabled2 = true;
    public static boolean bonusUnlocked = false;
    public static long lastTick = -1L;
    public static boolean paused = false;
    public static int currentLevel;
    public static boolean redrawNeeded = true;
    public static boolean respawning = false;
    public static int chainCount = 0;
    public static int bgColor = 0;
    public static int[] blockColors = new int[]{
        9700036, 131821, 701718, 13303808, 14907656
    };
    public static int[] blockHeights = new int[]{
        19, 22, 31, 35, 39
    };
    public static int[][] buttonPositions = new int[][]{
        {62, 31}, {14, 39}, {53, 66}, {0, 78}, {27, 112}, {82, 85}, {78, 122}, {92, 50}
    };
    public static String[] stringTable;

    public static Sprite backSprite;
    public static Sprite frameSprite = null;
    public static Sprite cursorSprite = null;
    public static Sprite boxSprite;
    public static Sprite[] cursorSprites;
    public static boolean showHints = true;
    public static boolean bonusPurchased = false;
    public int dialogNext = 0;
    public static int returnScreen = 0;

    public static boolean introShown;
    public static boolean ready;
    public static boolean pendingUnlock;
    public static int highestUnlocked = 0;
    public static int deathCount = 0;
    public static boolean allCollected = false;
    public static int currentSound = -1;
    private static VolumeControl[] volumeControls = new VolumeControl[20];
    public static Sprite[] buttonSprites;

    public static Sprite cursor;
    public static int delay;
    public static Sprite endSprite;
    public static SpriteImage[] spriteImages;

    public static int hurtCount = 0;
    public static boolean[] achievements;
    public static SpriteAnim[] particles;
    public static int pendingStep;
    public static boolean[] levelDone;
    public static boolean[] bossDefeated;
    public static boolean[] powerupFlags;
    public static Sprite currentSprite;
    public static Sprite[] frameSprites;

    public static int pendingX;
    public static int pendingEvent;
    public static Random random = new Random();
    public static int menuIndex;
    public static int roundTimer;
    public static Hud hud;
    public static int lastState;
    public static Car hero;

    public static Car boss;

    public static int bonusLevel = 0;
    public static int stageIndex = 0;
    public static boolean inGame = false;

    public static int lives = 0;
    public static int hits = 0;

    public static Enemy[] enemies;
    public static int enemyCount;
    public static int levelFlags = 0;
    public SpriteAnim mapCursor;
    public static int ballsRemaining;
    public static long coins = 100L;
    public static long[] bestTimes;
    public static int menuMode = 1;
    public static boolean soundEnabled = true;
    public static boolean vibrateEnabled = true;
    public static int[] scoreBuffer;
    public static int bannerTimer;
    public static boolean bossActive = false;
    public static boolean exitRequested = false;
    public static int failCount;
    public static String bonusLabel;
    public static boolean shakeOn = false;
    public static Image backImage;
    public static boolean firstFrame = true;
    public static long timeLeft = 180000L;
    public static boolean bonusGiven = false;
    public static long lastEventTime;
    public static int heroStage;
    public static int pendingSlot;
    public static boolean drawingScore = false;
    public static boolean hintShown = false;
    public static boolean showWarning = false;
    public static int tickCount = 0;
    public static int scoreMultiplier = 1;
    public static boolean musicPaused;
    public static boolean fadeIn = true;
    public Image menuImage = Image.createImage(128, 160);
    public static String messageText = null;
    public static int messageTimer = 0;
    public static int messageColor;
    public static int prevKeys = 0;
    public static int keyPressed = 0;
    public static int releasedKeys = 0;
    public static int keyState = 0;
    public static int tappedKeys = 0;
    public static int gameState = 10;
    public static int savedState = 0;
    public static boolean resetNeeded = false;
    public static boolean hidden = false;

    public void resetLevel() {
        drawingScore = false;
        backImage = null;
        hud = null;
        boss = null;
        if (particles != null) {
            for (int i = 0; i < pendingStep; i++) {
                particles[i] = null;
            }
        }
        pendingStep = 0;

        mapCursor = null;
        backSprite = null;
        frameSprite = null;
        System.gc();
    }

    public String getString(int index) {
        bonusLabel = stringTable[stringTable.length - 50 + index];
        return bonusLabel;
    }

    public static void setPause(boolean flag) {
        if (!flag) {
            for (int i = 0; i < enemyCount; i++) {
                enemies[i].update();
            }
            gameState = savedState;
            if (savedState == 7) {
                savedState = 5;
            }
        } else {
            savedState = gameState;
            gameState = 7;
            menuIndex = 0;
            System.gc();
        }
    }

    public void hideNotify() {
        stopSound(currentSound);
        saveProgress();
        savedState = gameState;
        hidden = true;
        releasedKeys = 0;
        if (gameState != 24 && gameState != 23) {
            menuIndex = 0;
        }
        if (gameState != 32) {
            if (savedState == 38) {
                savedState = dialogNext;
            }
            if (savedState == 40) {
                savedState = returnScreen;
            }
            if (savedState != 5) {
                if (gameState != 24 && gameState != 23) {
                    menuIndex = 0;
                }
                setPause(false);
            } else {
                gameState = 7;
            }
        }
        prevKeys = 0;
        keyPressed = 0;
        releasedKeys = 0;
        keyState = 0;
        tappedKeys = 0;
    }

    public void showNotify() {
        hidden = false;
        if (gameState != 24 && gameState != 23) {
            menuIndex = 0;
        }
    }

    public void startLevel(int level) {
        soundEnabled2 = false;
        fadeIn = true;
        respawning = false;
        pendingUnlock = false;
        bossActive = false;
        chainCount = 0;
        drawingScore = false;
        musicPaused = false;
        resetLevel();
        if (level > highestUnlocked && level < 50) {
            highestUnlocked = level;
            saveProgress();
        }
        if (level >= 50 && !inGame
                && (level < 60 || level > 70)) {
            return;
        }
        if (lastState != -1 && lastState / 10 != level / 10
                || level >= 60 && level < 70) {
            gameState = 5;
        }
        failCount = 0;
        Car.loaded = false;
        messageText = null;

        hurtCount = 0;
        enemyCount = 0;
        shakeOn = false;
        timeLeft = 180000L;
        hintShown = false;
        deathCount = 0;
        showWarning = false;
        tickCount = 0;

        System.gc();
        Image levelImage;
        if (level < 50 || (level >= 60 && level < 70)) {
            lastState = level;
        }
        if (inGame) {
            if (delay == 3) {
                levelImage = buildLevelImage(bonusLevel, false);
                level = 55 + bonusLevel;
            } else {
                levelImage = buildLevelImage(level - 50, false);
            }
            lives = 0;

            hits = 0;

        } else if (level >= 60 && level < 70) {
            levelImage = buildLevelImage(0, true);
        } else {
            levelImage = buildLevelImage(level / 10, true);
        }

        hud = new Hud();
        hud.setLevel(level);
        hud.image = levelImage;

        hero = new Car();
        enemies = new Enemy[9];
        particles = new SpriteAnim[60];
        spriteImages = new SpriteImage[20];

        enemies[enemyCount] = new Enemy(hero.posX, 32000,
                computeViewOffset() / 3, computeViewOffset());
        hero.hook = enemies[enemyCount++];
        bannerTimer = 0;

        roundTimer = 0;
        if (inGame && boss == null) {
            boss = new Car();
            boss.posY = 4352;
            boss.addFlags(1);
        }
        pendingEvent = -1;
        heroStage = -1;
        pendingSlot = -1;
        lastEventTime = -1L;
        if (level >= 60 && level < 70) {
            currentSprite = frameSprites[0];
        } else {
            currentSprite = frameSprites[lastState / 10];
        }
        if (level < 50) {
            getString(level);
        } else {
            getString(0);
        }
        playEffect(0, 1);
        keyState = 0;
        keyPressed = 0;
        releasedKeys = 0;
        resetNeeded = false;
    }

    public Image buildLevelImage(int palette, boolean showSubtitle) {
        if (palette < 0 || palette >= 5) {
            palette = 0;
        }
        Graphics g = menuImage.getGraphics();
        Sprite.screen = g;
        g.setClip(0, 0, 128, 160);
        bgColor = blockColors[palette];
        g.setColor(bgColor);
        g.fillRect(0, 0, 128, 160);

        cursorSprites[palette].draw(0, 9, 15, 0);
        boxSprite.tileIndex = palette;
        for (int i = 0; i < 30; i++) {
            boxSprite.draw(3, 5, 15 + i * 4, 0);
            boxSprite.draw(4, 119, 15 + i * 4, 0);

        }

        for (int i = 0; i < 22; i++) {
            boxSprite.draw(1, 9 + i * 5, 11, 0);
            boxSprite.draw(6, 9 + i * 5, 135, 0);
        }
        boxSprite.draw(0, 5, 11, 0);
        boxSprite.draw(2, 119, 11, 0);
        boxSprite.draw(5, 5, 135, 0);
        boxSprite.draw(7, 119, 135, 0);
        if (showSubtitle) {
            cursor.tileIndex = 0;
            cursor.draw(0, 1, 2, 0);
            if (!inGame) {
                if (Hud.randomMode) {
                    drawLabel(g, 1, 64, 149, "Random Level", 2);
                } else {
                    drawLabel(g, 1, 64, 149,
                            new StringBuffer().append("Level ").append(lastState % 10 + 1).toString(), 2);
                }
            }
        }
        return menuImage;
    }

    public void nextLevel() {
        if (lastState < 60) {
            if (!Hud.randomMode && (lastState + 1) % 10 == 0) {
                inGame = true;
                startLevel(50 + stageIndex);
            } else {
                startLevel((lastState + (Hud.randomMode ? 0 : 1)) % 50);
            }
        } else {
            startLevel(lastState + 1);
        }
        saveProgress();

        gameState = 5;
        System.gc();
    }

    public static void drawLabel(Graphics g, int fontSize, int x, int y, String text,
            int anchor) {
        int align = 4;
        if (fontSize >= 7) {
            return;
        }
        switch (anchor) {
            case 0:
                align = 4;
                break;
            case 1:
                align = 8;
                break;
            case 2:
                align = 1;
                break;
            default:
                break;
        }
        buttonSprites[fontSize].drawText(Sprite.screen, text, x, y, align);
    }

    public static void addParticle(SpriteAnim part) {
        int i = 0;
        int j = 0;

        if (pendingStep > 50) {
            return;
        }
        part.hidden = true;
        particles[pendingStep++] = part;
    }

    public static void updateParticles() {
        for (int i = 0; i < pendingStep; i++) {
            if (particles[i].finished) {

                if (--pendingStep <= 0) {
                    return;
                }
                particles[i] = particles[pendingStep];
                particles[pendingStep] = null;
                i--;
            } else {
                particles[i].draw(0, 0, 0, true, false);
            }
        }
    }

    public static void spawnFallingBonus(int type, int x, int y) {
        if (type == 0 || type >= 30 || type == 21) {
            return;
        } else {
            if (x - 1280 < 2304) {
                x = 2304;
            }
            if (x + 2560 >= 30464) {
                x = 27648;
            }
            // Type 29 only sets the position of the item drawn by drawPendingEvent
            if (type == 29) {
                pendingX = x;
                pendingEvent = y;
                return;
            }
            SpriteImage bonus = new SpriteImage(endSprite);
            if (type != 20) {
                bonus.type = type - 1;
            } else {
                // Type 20 picks a random bonus
                bonus.type = 1 + ((random.nextInt()) & 0xFFF) % 13;
            }
            bonus.sprite.setFrame(bonus.type);
            bonus.x = x;
            bonus.y = y;
            spriteImages[hurtCount++] = bonus;
            deathCount++;
        }
    }

    public static void drawPendingEvent(Graphics g) {
        if (pendingEvent > -1) {

            pendingEvent += 512;

            if ((hero.flags & 0x2000) == 0 && pendingEvent < hero.getBottomEdge()) {
                currentSprite.variant = lastState % 10;
                int width = currentSprite.getWidth();
                int height = currentSprite.getHeight();

                if (SpriteImage.collides(pendingX, pendingEvent, width, height, hero)) {
                    playEffect(14, 1);
                    if (lastState < 50) {
                        levelDone[lastState] = true;
                    }
                    pendingEvent = -1;
                    messageText = bonusLabel;
                    messageColor = -2136993632;
                    messageTimer = 50;
                    coins += (long) (1500 * scoreMultiplier);
                }
            } else {
                pendingEvent = -1;
            }
        }
        if (pendingEvent > -1) {
            currentSprite.variant = lastState % 10;

            if ((pendingEvent >> 8) + currentSprite.getHeight() < 135) {
                currentSprite.draw(lastState % 10, pendingX >> 8, pendingEvent >> 8, 0);
            } else {
                pendingEvent = -1;
            }
        }
    }

    public static void updateBonuses(boolean freeze) {
        if (hurtCount > 0) {
            for (int i = 0; i < hurtCount; i++) {
                if (spriteImages[i].isDone()) {

                    if (--hurtCount <= 0) {
                        break;
                    }
                    spriteImages[i] = spriteImages[hurtCount];
                    spriteImages[hurtCount] = null;
                    i--;
                } else {
                    if ((hero.flags & 0x2000) == 0 && spriteImages[i].collect(hero)) {
                        if (!achievements[spriteImages[i].type]) {
                            messageText = stringTable[11 + spriteImages[i].type];
                            messageColor = Integer.MIN_VALUE;
                            messageTimer = 50;
                        }
                        coins += (300) * scoreMultiplier;
                        deathCount--;
                        boolean fx = false;
                        switch (spriteImages[i].type) {
                            case 0:
                                if (ballsRemaining < 99) {
                                    ballsRemaining++;
                                }
                                break;
                            case 1:
                                for (int i1 = 0; i1 < enemyCount; i1++) {
                                    enemies[i1].speed += 256;
                                    enemies[i1].update();
                                }
                                chainCount++;
                                fx = true;
                                break;
                            case 2:
                                for (int i1 = 0; i1 < enemyCount; i1++) {
                                    enemies[i1].speed -= 256;
                                    enemies[i1].update();
                                }
                                chainCount--;
                                break;
                            case 3:
                                if ((hero.flags & 2) == 0) {
                                    hero.rightFlash = true;
                                }
                                hero.addFlags(2);
                                break;
                            case 4:
                                dropLevel(hero);
                                fx = true;
                                break;
                            case 5:
                                if (hero.hook != null) {
                                    hero.releaseHook();
                                }
                                spawnParticles(2, false);
                                break;
                            case 6:
                                bumpLevel(hero);
                                break;
                            case 7:
                                for (int i1 = 0; i1 < enemyCount; i1++) {
                                    enemies[i1].velocity = 2304;
                                    enemies[i1].posY = 1152;
                                }
                                break;
                            case 8:
                                hero.addFlags(16);
                                Car.loaded = true;
                                break;
                            case 9:
                                shakeOn = true;
                                break;
                            case 10:
                                hero.addFlags(0x4000);
                                fx = true;
                                break;
                            case 11:
                                coins += (500);
                                break;
                            case 12:
                                for (int i1 = 0; i1 < enemyCount; i1++) {
                                    enemies[i1].velocity = 2305;
                                    enemies[i1].posY = 1152;
                                }
                                break;
                            case 13:
                                if ((hero.flags & 8) == 0) {
                                    hero.brakeFlash = true;
                                }
                                hero.addFlags(8);
                                break;
                            default:
                                break;
                        }
                        if (fx) {
                            playEffect(15, 1);
                        } else {
                            playEffect(9, 1);
                        }

                        if (hurtCount > 0) {
                            spriteImages[i] = spriteImages[--hurtCount];
                            spriteImages[hurtCount] = null;
                            i--;
                        }
                    } else {
                        spriteImages[i].update(freeze);
                    }
                }
            }
        }
    }

    public static void loadStringTable(String fileName) {
        int stringCount = 0;
        int strLength = 0;

        try {
            InputStream in = fileName.getClass().getResourceAsStream(fileName);
            byte[] buf = new byte[2];
            in.read(buf);
            stringCount = readShort(buf);
            stringTable = new String[stringCount];
            for (int i = 0; i < stringCount; i++) {
                buf = new byte[2];
                in.read(buf);
                strLength = readShortAt(buf, 0);
                buf = new byte[strLength];
                in.read(buf);
                StringBuffer sb = new StringBuffer();
                sb.setLength(strLength);
                for (int c = 0; c < strLength; c++) {
                    sb.setCharAt(c, (char)(int) (buf[c]));
                }
                stringTable[i] = sb.toString();
            }
            in.close();
        } catch (Exception e) {
        }
    }

    public static void sortBestTimes() {
        if (coins <= bestTimes[9]) {
            return;
        }
        boolean changed = true;
        int lastSwapIndex = 9;
        bestTimes[lastSwapIndex] = coins;
        while (changed && lastSwapIndex > 0) {
            changed = false;
            if (bestTimes[lastSwapIndex - 1] < bestTimes[lastSwapIndex]) {
                long temp = bestTimes[lastSwapIndex - 1];
                bestTimes[lastSwapIndex - 1] = bestTimes[lastSwapIndex];
                bestTimes[lastSwapIndex] = temp;
                changed = true;
            }
            lastSwapIndex--;
        }
    }

    public static void loadProgress() {
        byte[] data = new byte[500];
        try {
            RecordStore store;
            store = RecordStore.openRecordStore("BlockBreaker", true);
            if (store.getNumRecords() > 0) {
                store.getRecord(PROGRESS_SLOT, data, 0);
                int idx = 0;
                int version = data[idx++];
                if (version != 1) {
                    store.closeRecordStore();
                    resetGame();
                    return;
                }
                lastState = data[idx++];
                menuMode = data[idx++];
                soundEnabled = (data[idx++] != 0);
                vibrateEnabled = (data[idx++] != 0);
                for (int i = 0; i < 4; i++) {
                    levelFlags |= (data[idx++] & 0xff) << (8 * i);
                }
                for (int i = 0; i < 4; i++) {
                    coins |= (long) ((data[idx++] & 0xff) << (8 * i));
                }
                for (int i = 0; i <= 13; i++) {
                    achievements[i] = (data[idx++] != 0);
                }
                for (int i = 0; i < 10; i++) {
                    bestTimes[i] = 0L;
                }
                for (int i = 0; i < 10; i++) {
                    for (int j = 0; j < 4; j++) {
                        bestTimes[i] <<= 8;
                        bestTimes[i] |= (long) (data[idx++] & 0xff);
                    }
                }
                for (int i = 0; i < 50; i++) {
                    levelDone[i] = (data[idx++] != 0);
                }
                bonusPurchased = (data[idx++] != 0);
                for (int i = 0; i < 5; i++) {
                    bossDefeated[i] = (data[idx++] != 0);
                    powerupFlags[i] = (data[idx++] != 0);
                }
                allCollected = (data[idx++] != 0);

                introShown = (data[idx++] != 0);
                ready = (data[idx++] != 0);

                for (int i = 0; i < 4; i++) {
                    highestUnlocked |= (data[idx++] & 0xff) << (8 * i);
                }
                inGame = (data[idx++] != 0);
                bonusGiven = (data[idx++] != 0);

                for (int i = 0; i < 4; i++) {
                    ballsRemaining |= (data[idx++] & 0xff) << (8 * i);
                }
                for (int i = 0; i < 4; i++) {
                    stageIndex |= (data[idx++] & 0xff) << (8 * i);
                }
                soundEnabled2 = data[idx++] == 1;
                bonusUnlocked = data[idx++] == 1;
            }
            store.closeRecordStore();

        } catch (Exception e) {

        }

    }

    public static void saveProgress() {
        byte[] data = new byte[500];
        int idx = 0;
        long coinsCopy = coins;
        int flagsCopy = levelFlags;
        int highestCopy = highestUnlocked;
        data[idx++] = 1;

        try {
            RecordStore store;
            store = RecordStore.openRecordStore("BlockBreaker", true);

            data[idx++] = (byte) lastState;
            data[idx++] = (byte) menuMode;
            data[idx++] = soundEnabled ? (byte) 1 : (byte) 0;
            data[idx++] = vibrateEnabled ? (byte) 1 : (byte) 0;
            for (int i = 0; i < 4; i++) {
                data[idx++] = (byte) (flagsCopy & 0xFF);
                flagsCopy >>= 8;
            }
            for (int i = 0; i < 4; i++) {
                data[idx++] = (byte) (coinsCopy & 0xFF);
                coinsCopy >>= 8;
            }
            for (int i = 0; i <= 13; i++) {
                data[idx++] = achievements[i] ? (byte) 1 : (byte) 0;
            }
            for (int i = 0; i < 10; i++) {
                long val = bestTimes[i];
                for (int j = 0; j < 4; j++) {
                    data[idx++] = (byte) ((val) & 0xff);
                    val >>= 8;
                }
            }
            for (int i = 0; i < 50; i++) {
                data[idx++] = levelDone[i] ? (byte) 1 : (byte) 0;
            }
            data[idx++] = bonusPurchased ? (byte) 1 : (byte) 0;
            for (int i = 0; i < 5; i++) {
                data[idx++] = bossDefeated[i] ? (byte) 1 : (byte) 0;
                data[idx++] = powerupFlags[i] ? (byte) 1 : (byte) 0;
            }
            data[idx++] = allCollected ? (byte) 1 : (byte) 0;

            data[idx++] = introShown ? (byte) 1 : (byte) 0;
            data[idx++] = ready ? (byte) 1 : (byte) 0;

            for (int i = 0; i < 4; i++) {

                data[idx++] = (byte) (highestCopy & 0xFF);
                highestCopy >>= 8;
            }
            data[idx++] = inGame ? (byte) 1 : (byte) 0;
            data[idx++] = bonusGiven ? (byte) 1 : (byte) 0;

            int ballsCopy = ballsRemaining;
            for (int i = 0; i < 4; i++) {
                data[idx++] = (byte) (ballsCopy & 0xFF);
                ballsCopy >>= 8;
            }

            long st = stageIndex;
            for (int i = 0; i < 4; i++) {
                data[idx++] = (byte) (st & 0xFF);
                st >>= 8;
            }

            data[idx++] = soundEnabled2 ? (byte) 1 : (byte) 0;
            data[idx++] = bonusUnlocked ? (byte) 1 : (byte) 0;

            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, idx);
            } else {
                store.setRecord(PROGRESS_SLOT, data, 0, idx);
            }
            store.closeRecordStore();

        } catch (Exception e) {

        }
    }

}
