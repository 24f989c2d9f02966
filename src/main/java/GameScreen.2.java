import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    public static byte[] resourceBuffer;
    private static Player[] players = new Player[20];
    public static Sprite[] spriteSheets;
    public static int keyPressed = 0;
    public static boolean bonusUnlocked = false;
    public static int currentLevel;
    public static String[] labels;
    public static boolean forceRedraw = false;
    public static long holdStartMillis = 0L;
    public static String[] entryLabels = new String[5];
    public static String[] stringTable;
    public static int hitCount;
    public static Sprite backgroundSprite2 = null;
    public static Sprite backgroundSprite;
    public static Sprite cursorSprite2;
    public static Sprite boxSprite;
    public static boolean enabled = true;
    public static boolean ready;
    public static boolean levelFailed = false;
    public static boolean allCollected = false;
    public static Sprite[] buttonSprites;
    public static Sprite cursor;
    public static int counter;
    public static int delay;
    public static Sprite endSprite;
    public static Sprite[] extraSprites;
    public static Sprite[] ballFrames;
    public int[] optionOffsets = {0, 25, 40, 57, 66};
    public static boolean[] powerupFlags;
    public static Sprite[] frameSprites;
    public static Sprite brickSprite;
    public static Sprite bossSprite;
    public static boolean bonusGiven = false;
    public static boolean inGame = false;
    public static boolean dialogShown = false;
    public static int nextLevel = 0;
    public static int levelFlags = 0;
    public static int[] scoreBuffer;
    public static int lives3 = 5;
    public static Image backImage;
    public static Sprite[] buttonBanks;
    public static Sprite logoSprite;
    public static Graphics graphics;
    public static int ballsRemaining;
    public static StringBuffer[] textBuffers = new StringBuffer[17];
    public Image menuImage = Image.createImage(128, 160);
    public static boolean menuRendered = false;
    public static boolean endingScreen = false;
    public static Hud hud;
    public static long coins = 100L;
    public static int transitionStep = -1;
    public static int[] starColors = {3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
    public static int[] starPoints = new int[320];
    public static int menuIndex;
    public static Random random = new Random();

    public static int stageIndex = 0;
    public static Sprite coinSprite = null;
    public static int bonusLevel = 0;
    public static String hintText = "";
    public static String hudRight = "";
    public static boolean drawingScore = false;
    public static int countdown = 0;
    public static int dialogOffset = 0;
    public static String[] dialogLines = new String[3];
    public static int lineIndex;
    public static int lastState;
    public static int bannerTimer;
    public static Sprite[] characterSprites = null;
    public static int gameState = 10;
    public static int[] blockHeights = {19, 22, 31, 35, 39};
    public static boolean titledseen = false;

    public void drawTitle() {
        drawBackground();
        drawText(Sprite.screen, 1, 64, 42, stringTable[104], 2);
        drawText(Sprite.screen, 1, 64, 52, stringTable[205], 2);
        if (!titledseen) {
            wrapText(stringTable[105], 30, 5);
        }
        drawText(Sprite.screen, 1, 64, 130, new StringBuffer().append("$")
                .append(coins).toString(), 2);
        String text = new String(textBuffers[5]);
        buttonSprites[0].drawMode = 2;
        drawLines(text, 8, 75, 0, 0);
        titledseen = true;
    }

    public void drawMenu() {
        Sprite.screen.drawImage(backImage, 0, 0, 0);

        int separator = stringTable[106].indexOf("*");
        drawText(Sprite.screen, 1, 64, 20, stringTable[106].substring(0, separator), 2);
        drawText(Sprite.screen, 1, 64, 30, stringTable[106].substring(separator + 1, stringTable[106].length() - 1), 2);
        drawText(Sprite.screen, 1, 64, 60, stringTable[107], 2);

        buttonSprites[0].drawMode = 1;
        drawText(Sprite.screen, 0, 10, 85, "........... ...... ....... ... .....................", 0);

        // Counts down for every item already collected
        int remaining = 5;

        for (int item = 0; item < 5; item++) {
            if (powerupFlags[item]) {
                drawText(Sprite.screen, 0, 10 + this.optionOffsets[item], 83, stringTable[76 + item], 0);
                remaining--;
            }
        }

        if (remaining != 0) {
            if (remaining == 1) {
                drawText(Sprite.screen, 1, 64, 110, stringTable[110], 2);
            } else {
                drawText(Sprite.screen, 1, 64, 110, (new StringBuffer()).append(stringTable[108]).append(" ").append(remaining).append(" ").append(stringTable[109]).toString(), 2);
            }
        } else {
            drawText(Sprite.screen, 1, 64, 110, stringTable[111], 2);
            allCollected = true;
        }
    }

    public void drawPager() {
        if (!menuRendered) {
            // Render the page once into the off-screen image
            Graphics offscreen = this.menuImage.getGraphics();
            Graphics previous = Sprite.screen;
            Sprite.screen = offscreen;
            int savedMode = buttonSprites[0].drawMode;
            drawBackground();
            buttonSprites[0].drawMode = 2;
            switch (this.menuIndex) {
                case 0:
                    drawText(Sprite.screen, 1, 64, 40, stringTable[112], 2);
                    wrapText(stringTable[98], 32, 0);
                    drawLines(new String(textBuffers[0]), 6, 64, 0, 0);
                    wrapText(stringTable[99], 32, 1);
                    drawLines(new String(textBuffers[1]), 6, 108, 0, 0);
                    break;
                case 1:
                    wrapText(stringTable[100], 31, 2);
                    drawLines(new String(textBuffers[2]), 6, 44, 0, 0);
                    wrapText(stringTable[101], 31, 3);
                    drawLines(new String(textBuffers[3]), 6, 95, 0, 0);

                    titledseen = true;
                    break;
                default:
                    break;
            }

            buttonSprites[0].drawMode = savedMode;

            Sprite.screen = previous;
            this.menuRendered = true;
        }

        Sprite.screen.drawImage(menuImage, 0, 0, 0);
        if (this.keyPressed != 0) {
            this.menuRendered = false;
            if ((this.keyPressed & 1048576) != 0) {
                this.menuIndex--;
            } else {
                this.menuIndex++;
            }

            if (this.menuIndex == 2) {
                this.menuIndex = 0;
                this.gameState = 21;
            } else if (this.menuIndex == -1) {
                this.menuIndex = 0;
                this.gameState = 20;
            }

            this.keyPressed = 0;
        }
    }

    public static void drawScore() {
        cursor.paintFrame(0, 1, 2, 0);
        buttonSprites[1].drawMode = 1;
        drawingScore = true;
        drawText(Sprite.screen, 1, 11, 1, (new StringBuffer()).append("").append(ballsRemaining).toString(), 0);
        drawText(Sprite.screen, 1, 64, 1, (new StringBuffer()).append("$").append(coins).toString(), 2);
        drawingScore = false;
    }

    public void drawDialog(Graphics g) {
        // Slide the character in until it reaches its resting position
        if (countdown > 83) {
            countdown -= 10;
            if (countdown < 83) {
                countdown = 83;
            }
        }

        characterSprites[stageIndex].paintFrame(0, countdown, 104, 0);
        g.setColor(5388717);
        g.fillRoundRect(2, dialogOffset, 123, 50, 20, 20);
        g.setColor(16711925);
        g.drawRoundRect(2, dialogOffset, 123, 50, 20, 20);
        g.setColor(255, 255, 255);
        g.drawRoundRect(3, dialogOffset + 1, 121, 48, 20, 20);
        g.setColor(12977379);
        g.drawRoundRect(4, dialogOffset + 2, 119, 46, 19, 19);
        buttonSprites[0].drawMode = 0;
        if (countdown <= 83) {
            wrapText(dialogLines[lineIndex], 30, 4);
            drawLines(new String(textBuffers[4]), 7, dialogOffset + 5, 0, 0);
        }

        buttonSprites[0].drawMode = 1;
    }

    public static void initStars() {
        int index = 0;

        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 20; col++) {
                int dx = col - 10;
                if (dx < 0) {
                    dx = -dx;
                }

                int dxSquared = dx * dx;
                starPoints[index++] = Math.abs(random.nextInt() % 50) + row * 20 + dxSquared;
                starPoints[index++] = Math.abs(random.nextInt() % 50) + row * 20 + dxSquared;
            }
        }

    }

    public static void drawStripes(int bands, int shrink) {
        int index = 0;

        for (int band = 0; band < bands; band++) {
            graphics.setColor(starColors[band]);
            for (int line = 0; line < 20; line++) {
                int left = starPoints[index++] - shrink * 10;
                int right = 128 - starPoints[index++] + shrink * 10;
                if (left < right) {
                    graphics.drawLine(left, 70 + line, right, 70 + line);
                }
            }
        }

    }

    public static void drawEffects() {

        if (transitionStep == 10) {
            graphics.setColor(12593);
            graphics.fillRect(0, 0, 128, 160);
        }

        if (transitionStep == 10) {
            initStars();
        }

        if (transitionStep >= 11 && transitionStep <= 19) {
            graphics.setColor(12593);
            graphics.fillRect(0, 60, 128, 40);
        }

        if (transitionStep >= 11 && transitionStep <= 14) {
            int bands = (transitionStep - 10) * 2;
            drawStripes(bands, 9 - bands);
        }

        if (transitionStep >= 15 && transitionStep <= 18) {
            int bands = (transitionStep - 14) * 2;
            drawStripes(bands, bands);
        }

        if (transitionStep == 19) {
            logoSprite.paintFrame(0, (128 - logoSprite.getWidth()) / 2, (160 - logoSprite.getHeight()) / 2, 0);
        }

    }

    public void drawLoading(Graphics g, int percent) {
        g.setColor(16730112);
        g.drawString("loading...", 64, 139, 17);
        g.setColor(16739121);
        g.drawRect(20, 154, 88, 3);
        g.setColor(16777215);
        g.fillRect(21, 155, 88 * percent / 100, 2);
    }

    // Sprites are created from offsets into the loaded resource buffer
    public void loadLevel1() {
        loadResource("/l1", 19398);
        cursorSprite2 = new Sprite(0);
        cursor = new Sprite(198);

        boxSprite = new Sprite(279);
        buttonSprites = new Sprite[7];
        buttonSprites[0] = new Sprite(501);
        buttonSprites[1] = new Sprite(2247);
        characterSprites = new Sprite[5];
        characterSprites[0] = new Sprite(4455);
        characterSprites[1] = new Sprite(5861);
        characterSprites[2] = new Sprite(7008);
        characterSprites[3] = new Sprite(8865);
        characterSprites[4] = new Sprite(10206);
        frameSprites = new Sprite[5];

        frameSprites[0] = new Sprite(11617);
        frameSprites[1] = new Sprite(13149);
        frameSprites[2] = new Sprite(14166);
        frameSprites[3] = new Sprite(15590);
        frameSprites[4] = new Sprite(16823);

        endSprite = new Sprite(18094);
        resourceBuffer = null;
        System.gc();
    }

    public void loadLevel2() {
        loadResource("/l2", 23878);
        backgroundSprite = new Sprite(0);
        brickSprite = new Sprite(13656);
        coinSprite = new Sprite(11906);
        buttonBanks = new Sprite[8];

        buttonBanks[0] = new Sprite(19615);
        buttonBanks[1] = new Sprite(22269);
        buttonBanks[2] = new Sprite(21152);
        buttonBanks[3] = new Sprite(22763);
        buttonBanks[4] = new Sprite(21657);
        buttonBanks[5] = new Sprite(20549);
        buttonBanks[6] = new Sprite(23412);
        buttonBanks[7] = new Sprite(20152);

        resourceBuffer = null;
        System.gc();
    }

    public void loadLevel3() {
        loadResource("/l3", 29161);
        ballFrames = new Sprite[5];
        ballFrames[0] = new Sprite(0);
        ballFrames[1] = new Sprite(6220);
        ballFrames[2] = new Sprite(12174);
        ballFrames[3] = new Sprite(15990);
        ballFrames[4] = new Sprite(20775);

        Hud.hudSprite = new Sprite(24891);
        Hud.hudAnim = new SpriteAnim(Hud.hudSprite);
        bossSprite = new Sprite(26409);
        Car.initSprites();
        extraSprites = new Sprite[1];
        extraSprites[0] = new Sprite(28730);
        resourceBuffer = null;
        System.gc();
    }

    public void loadLevel4() {
        loadResource("/l4", 4768);
        spriteSheets = new Sprite[9];
        spriteSheets[0] = new Sprite(3343);
        spriteSheets[1] = new Sprite(4597);
        spriteSheets[2] = new Sprite(1548);
        spriteSheets[3] = new Sprite(2101);
        spriteSheets[4] = new Sprite(2382);
        spriteSheets[5] = new Sprite(2525);
        spriteSheets[6] = new Sprite(3058);
        spriteSheets[7] = new Sprite(2920);

        spriteSheets[8] = new Sprite(0);

        resourceBuffer = null;
        System.gc();
    }

    public void beginTransition(Graphics g) {
        gameState = 53;
        drawProgressBar(g, 50);
    }

    public void drawScreen(Graphics g) {

        switch (gameState) {
            case 27:
                hintText = "";
                hudRight = stringTable[132];
                hud.drawHud(g, true);
                drawText(g, 0, 127, 152, stringTable[132], 1);

                if (stageIndex == 4 && !bonusGiven) {
                    coins *= 2L;
                    bonusGiven = true;
                }

                drawText(g, 1, 64, 64, stringTable[194], 2);
                if ((keyPressed & 526352) != 0) {
                    // Bit in levelFlags belonging to the finished stage
                    int stageBit = 2;
                    switch (stageIndex) {
                        case 0:
                            stageBit = 2;
                            break;
                        case 1:
                            stageBit = 4;
                            break;
                        case 2:
                            stageBit = 5;
                            break;
                        case 3:
                            stageBit = 6;
                            break;
                        case 4:
                            stageBit = 7;
                            break;
                        default:
                            break;
                    }

                    if (stageBit == 4) {
                        levelFlags |= 8;
                    }

                    if ((levelFlags & 1 << stageBit) == 0) {
                        if (stageIndex < 4) {
                            startLevel(2);
                            dialogLines[0] = stringTable[67 + stageIndex * 2];
                            dialogLines[1] = stringTable[67 + stageIndex * 2 + 1];
                            lives3 = 28;
                            levelFailed = true;
                            levelFlags |= 1 << stageBit;
                        } else {
                            titledseen = false;
                            ready = false;
                            gameState = 44;
                        }
                    } else if (stageIndex == 3 && !bonusUnlocked) {
                        gameState = 21;
                        lastState++;
                        delay = 6;
                    } else if (stageIndex < 4) {
                        inGame = false;
                        Hud.hudVisible = false;
                        loadStage(this.lastState + 1);
                        gameState = 5;
                        stageIndex++;
                    } else {
                        titledseen = false;
                        gameState = 44;
                    }

                    refresh();
                }
                break;
            case 28:
                System.gc();
                hintText = " ";
                hud.drawHud(g, true);
                drawFrame(g, 12, 45, 104, 38);
                drawText(g, 1, 64, 50, stringTable[196], 2);
                drawText(g, 1, 64, 65, stringTable[25 + levelToTile(stageIndex + 1)], 2);
                dialogShown = true;
                nextLevel = this.levelToTile(stageIndex + 1);
                delay = nextLevel;
                if ((keyPressed & 526352) != 0) {
                    playEffect(5, 1);
                    lastState = stageIndex * 10;
                    inGame = false;
                    stageIndex++;
                    lastState = stageIndex * 10;
                    Hud.hudVisible = false;
                    resetStage();
                    gameState = 21;
                    refresh();
                }
                break;

            case 29:
                hintText = "";
                hudRight = "";
                gameState = 8;
                bannerTimer = 0;
                break;
            case 45:
                drawMenu();
                hintText = stringTable[126];
                if (allCollected) {
                    hudRight = stringTable[132];
                } else {
                    hudRight = "";
                }

                if ((keyPressed & 1048576) != 0) {
                    gameState = 21;
                    menuIndex = 0;
                }

                if ((keyPressed & 526352) != 0 && allCollected) {
                    bonusLevel = 0;
                    stageIndex = 5 + bonusLevel;
                    inGame = true;
                    Hud.hudVisible = false;
                    endingScreen = true;
                    gameState = 13;
                    allCollected = true;
                }
                break;
            default:
                break;
        }

    }
}
