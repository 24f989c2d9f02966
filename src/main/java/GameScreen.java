/*
 * Runs a whole MIDP game on one full-screen GameCanvas. run() repeatedly calls repaint and
 * serviceRepaints. paint() turns the key bits gathered by the key callbacks into per-frame press
 * and release edges, then lets drawScreen dispatch on gameState to the loading, title, pager,
 * level-select, gameplay, pause, dialog and result screens. Almost all state lives in static
 * fields that the Hud, Car, Enemy and Sprite code also reads and writes, and text is always drawn
 * through Sprite.screen. Start-up is spread over successive frames of state 10: strings, saved
 * progress, four resource packs whose byte offsets become sprites, then the level offset table.
 * Progress goes to record 1 of a record store through saveProgress and loadProgress, which must
 * keep the same byte order.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

// Game canvas: shared game state and the drawing code for the status bar, timer,
// messages, loading bar and title page; level setup and rendering, the bonus and particle lists,
// string loading, high score sorting, and saving and loading progress to a
// record store.
public final class GameScreen extends GameCanvas implements Runnable {

	/**
	 * Returns the speed given to each new Enemy; Enemy constructors receive ballSpeed() / 3 and
	 * ballSpeed(). In regular play it climbs from minOffset toward 1408 as bricks are cleared, is
	 * limited per call and is cached for 200 ms. In auto-scroll mode it ramps over 15 seconds. In
	 * boss rounds, on the ending screen or with the HUD hidden it is a fixed 1280. viewShift moves
	 * the regular and fixed results by 256 per unit, clamped.
	 */
	public static int ballSpeed() {
		// The floor grows by 5 per level: lastState 0 gives 832 and lastState 12 gives 892. 1408
		// is the cap applied further down.
		int minOffset = 832 + 5 * lastState;
		if (!inGame && !endingScreen && !Hud.hidden) {
			int bricksLeft = Hud.bricksLeft;
			// Once any brick is gone, the count used is reduced by four fifths of the bricks
			// removed, so the value rises faster than bricks fall: 40 bricks with 30 left gives 30
			// - 10*4/5 = 22. Near the end the result can go negative, which pushes offset past
			// 1408 and into the clamp below.
			if (bricksLeft != Hud.brickCount) {
				bricksLeft = Hud.bricksLeft - (Hud.brickCount - Hud.bricksLeft) * 4 / 5;
			}
			// Linear interpolation between 1408 and minOffset by the share of bricks left: with
			// lastState 0 and the 22 of 40 above, 1408 - 576*22/40 = 1092, and a full board gives
			// exactly minOffset. Hud.brickCount is a divisor here and in the step limit, so it
			// must be nonzero in this branch.
			int offset = 1408 - (1408 - minOffset) * bricksLeft / Hud.brickCount;
			if (offset > 1408) {
				offset = 1408;
			}
			// limit how far the speed may rise in one step
			if (offset - lastViewOffset > (1408 - minOffset) / Hud.brickCount && !autoScroll) {
				offset = lastViewOffset + (1408 - minOffset) / Hud.brickCount;
				forceRedraw = true;
			}
			// This is the per-second increment for the auto-scroll ramp below, fifteen steps in
			// all: offset 1092 with lastState 0 gives (1092 - 832) / 15 = 17. It is recomputed on
			// every regular-play call, including calls that return early from the cache.
			sliderStep = (offset - 832 + 5 * lastState) / 15;
			if (!autoScroll) {
				// Within 200 ms of the last fresh sample the cached value is returned, raised to
				// the current floor, so calls close together agree. holdStartMillis 0 means no
				// sample has been taken yet and forces a fresh one. The offset just computed is
				// discarded on this path.
				if (System.currentTimeMillis() - holdStartMillis <= 200L && holdStartMillis != 0L) {
					if (lastViewOffset < minOffset) {
						lastViewOffset = minOffset;
					}
					return lastViewOffset;
				}
				// Starts a new 200 ms window. The same field is the start time of the auto-scroll
				// ramp, so turning autoScroll on later reuses whatever time was stored last.
				holdStartMillis = System.currentTimeMillis();
				// Each unit of viewShift moves the value by 256, then it is clamped to [minOffset,
				// 1408]: 1092 with viewShift -2 gives 580, which is raised to 832.
				if (viewShift != 0) {
					offset += viewShift * 256;
					if (offset < minOffset) offset = minOffset;
					if (offset > 1408) offset = 1408;
				}
				// Only fresh manual results are cached; the 200 ms path and the step limit above
				// compare against this value.
				lastViewOffset = offset;
				return offset;
			}
			// Auto-scroll with no start time yet returns the bare floor and leaves the ramp
			// unstarted.
			if (holdStartMillis == 0L) {
				return minOffset;
			}
			// Counts whole seconds since the ramp started; the guard on the next line always holds
			// here, because the zero case returned above.
			int elapsed = 1;
			if (holdStartMillis != 0L) elapsed = (int) ((System.currentTimeMillis() - holdStartMillis) / 1000L);
			// For 15 seconds the value climbs by sliderStep each second: step 17, 3 s in,
			// lastState 0 gives 17*3 + 832 = 883. It is also stored as lastViewOffset, so manual
			// mode continues from it.
			if (elapsed <= 15) {
				autoViewOffset = sliderStep * elapsed + 832 + 5 * lastState;
				lastViewOffset = autoViewOffset;
			} else {
				// After 15 seconds auto-scroll switches itself off and restarts the clock, so the
				// next call takes the manual path with a fresh 200 ms window. This call still
				// returns the last ramp value.
				autoScroll = false;
				holdStartMillis = System.currentTimeMillis();
			}
			return autoViewOffset;
		}
		// Boss rounds (inGame), the ending screen and a hidden HUD all use a fixed 1280, moved by
		// viewShift and clamped the same way, without touching the cache.
		int offset = 1280;
		if (viewShift != 0) {
			offset += viewShift * 256;
			if (offset < minOffset) offset = minOffset;
			if (offset > 1408) offset = 1408;
		}
		return offset;
	}

   /**
    * Zero counts as positive, so sign(0) is 1, never 0.
    */
   public static int sign(int value) {
      return value >= 0 ? 1 : -1;
   }

   /**
    * Reads a little-endian unsigned 16-bit value from the first two bytes. Masking each byte with
    * 0xFF stops sign extension, so {0x34, 0x12} gives 0x1234 = 4660 and {0xFF, 0xFF} gives 65535,
    * not -1.
    */
   public static int readShort(byte[] data) {
      return data[0] & 0xFF | (data[1] & 0xFF) << 8;
   }

   /**
    * Same little-endian decode, reading data[offset] as the low byte and data[offset + 1] as the
    * high byte.
    */
   public static int readShortAt(byte[] data, int offset) {
      return data[offset] & 0xFF | (data[offset + 1] & 0xFF) << 8;
   }

   /**
    * Reads a little-endian 32-bit value from the first four bytes. A top byte of 0x80 or more
    * lands in the int sign bit and makes the result negative.
    */
   public static int readInt(byte[] data) {
      return data[0] & 0xFF | (data[1] & 0xFF) << 8 | (data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 24;
   }

	/**
	 * Shared menu navigation for screens that keep their cursor in menuIndex. It reads only
	 * keyPressed, the bits newly pressed this frame, moves the cursor with wrap-around over
	 * optionsCount entries, and reports whether a selection key went down. directSelect is
	 * rewritten on every call, so callers read it right after this returns.
	 */
	public static boolean updateKeys(int optionsCount) {
		// 0x505 combines the masks keyToMask gives for key codes -1, -3, 50 and 52, so any of them
		// steps back one entry with sound effect 2.
		if ((keyPressed & 0x505) != 0) {
			playEffect(2, 1);
			menuIndex--;
		}
		// 0x500a combines the masks for key codes -2, -4, 54 and 56. Pressing a back and a forward
		// key in the same frame cancels out.
		if ((keyPressed & 0x500a) != 0) {
			playEffect(2, 1);
			menuIndex++;
		}
		// Adding optionsCount before the modulo keeps the index non-negative after a single step
		// back: -1 with 8 options becomes 7, and 8 becomes 0. optionsCount must be at least 1.
		menuIndex = (menuIndex + optionsCount) % optionsCount;
		// 0x80810 is the union of the masks for key codes -5, 53 and -7.
		boolean selected = (keyPressed & 0x80810) != 0;
		directSelect = false;
		// Key code -6 (0x100000) also counts as a selection but sets directSelect. The title
		// screen treats that as quit, and level select as going back to the title.
		if ((keyPressed & 0x100000) != 0) {
			selected = true;
			directSelect = true;
		}
		// The selection sound plays for both kinds of selection, except while runMode is 5.
		if (selected && runMode != 5) {
			playEffect(5, 1);
		}
		return selected;
	}

   /**
    * Draws the bottom status bar: hintText left-aligned at x 1 and hudRight right-aligned at x
    * 127, both at y 152, over an optional coloured strip. paint calls it after drawScreen in every
    * state except 5, so screens set these two strings each frame to control it.
    */
   public static void drawStatus(Graphics g)
   {
      // With both strings empty nothing is drawn, not even the strip. compareTo needs non-null
      // strings; both fields start as "".
      if (hintText.compareTo("") == 0 && hudRight.compareTo("") == 0)
         return;

      // drawText takes its font from buttonSprites, so font 0's drawMode set here applies to both
      // status texts.
      buttonSprites[0].drawMode = 0;
      Sprite.screen = g;

      // gameState must be 40 for the whole test, so the gameState >= 42 clause is always false
      // there. The condition reduces to gameState 40 with returnScreen neither 20 nor 47; for
      // example, returnScreen 39 passes and paints the strip.
      if (gameState == 40 && returnScreen != 20 && (gameState >= 42 && gameState != 43 && gameState != 47 && gameState != 45 && gameState != 21 && gameState != 50 && gameState != 49 && gameState != 60 || gameState == 40 && returnScreen != 47)) {
         // The strip colour follows the stage palette in blockColors. It falls back to entry 0 for
         // returnScreen 39 or for a stageIndex outside 0 to 4, such as the bonus stages 5 and
         // above.
         if (gameState == 40 && returnScreen == 39)
            g.setColor(blockColors[0]);
         else if (stageIndex >= 0 && stageIndex < 5)
            g.setColor(blockColors[stageIndex]);
         else
            g.setColor(blockColors[0]);
         // The 35 by 8 strip covers the left end of the status line, under where hintText is
         // drawn.
         g.fillRect(0, 152, 35, 8);
      }

      if (hintText.compareTo("") != 0) {
        drawText(g, 0, 1, 152, hintText, 0);
      }

      if (hudRight.compareTo("") != 0) {
        // Anchor 1 right-aligns, so the text ends at x 127.
        drawText(g, 0, 127, 152, hudRight, 1);
      }
   }

   /**
    * Draws a loading bar for percent 0 to 100 and clears both status strings, so the status bar
    * adds nothing on top. selectedLevel -1 gives a full-screen panel with a message and a large
    * framed bar. Any other value draws only a small bar, offset by barX 70 and barY 104, over what
    * is already on screen.
    */
   public static void drawProgressBar(Graphics g, int percent) {
       hudRight = "";
       hintText = "";

       int barY = 0;
       int barX = 0;

       if (selectedLevel == -1) {
           // Clipping is reset to the full 128 by 160 screen, because earlier drawing may have
           // narrowed it.
           g.setClip(0, 0, 128, 160);
           g.setColor(0x44005A);
           g.fillRect(0, 0, 128, 160);
           buttonSprites[1].drawMode = 1;
           drawText(g, 1, 64, 78, stringTable[95], 2);
       } else {
           barY = 104;
           barX = 70;
       }

       if (selectedLevel != -1) {
           g.setColor(0x000000);
           g.drawRect(barX - 1, 95 + barY - 1, 37, 4);
           g.setColor(0xFF4800);
           g.drawRect(barX, 95 + barY, 35, 2);
           g.setColor(0xFFFFFF);
           // The fill is percent of 35 pixels, minus one for the border: 50 gives 50*35/100 - 1 =
           // 16, and 100 gives 34.
           g.fillRect(1 + barX, 96 + barY, percent * 35 / 100 - 1, 1);
       } else {
           g.setColor(0x7A00EC);
           g.drawRect(40, 98 + barY, 48, 7);
           g.setColor(0x38D2FF);
           g.drawRect(39, 97 + barY, 50, 9);
           g.setColor(0x2A33FC);
           g.drawRect(38, 96 + barY, 52, 11);
           g.setColor(0xFFFFFF);
           // The large bar's core is percent of 50 pixels minus three, with highlight lines above
           // and below ending at the same x: 100 gives a 47-pixel core from x 41, and 50 gives 22.
           // At percent 0 the width is negative and fillRect draws nothing.
           g.fillRect(41, 101 + barY, percent * 50 / 100 - 3, 2);
           g.setColor(0xAFFFFF);
           g.drawLine(41, 100 + barY, 40 + percent * 50 / 100 - 3, 100 + barY);
           g.drawLine(41, 103 + barY, 40 + percent * 50 / 100 - 3, 103 + barY);
           g.setColor(0x38D2FF);
           g.drawLine(41, 99 + barY, 40 + percent * 50 / 100 - 3, 99 + barY);
           g.drawLine(41, 104 + barY, 40 + percent * 50 / 100 - 3, 104 + barY);
       }
   }

   /**
    * Tells whether the score area changed since drawTimer last cached its values. In regular play
    * it compares the ones digit of the remaining seconds, the coins, ballsRemaining, and the
    * hudChanged and redrawAll flags. In boss rounds it compares only hits and lives, plus one
    * forced true while hudDrawnOnce is still false.
    */
   public static boolean needsRedraw() {
      // Only the ones digit of the whole seconds is kept, matching lastSecond from drawTimer:
      // 125400 ms gives 125 s and digit 5, so the check fires once per second.
      int seconds = (int)timeLeft / 1000 % 10;
      if (!inGame) {
         if (lastSecond == seconds && lastCoinTime == coins && lastLevel == ballsRemaining && !hudChanged && !redrawAll)
            return false;
      } else if (lastHits == hits && lastLives == lives) {
         // The first unchanged boss-round call reports true once and latches hudDrawnOnce. This
         // path returns without setting hudDirty.
         if (!hudDrawnOnce) {
            hudDrawnOnce = true;
            return true;
         }
         return false;
      }

      // hudDirty is raised on every other true result, whether it comes from regular play or from
      // a change of hits or lives.
      hudDirty = true;
      return true;
   }

   /**
    * Draws one of four frames of cursorSprite2 at (x, y): icon 1 uses frame 2, icon 2 uses frame
    * 1, icon 3 uses frame 3 and icon 4 uses frame 0; any other id draws nothing. The colour set
    * first is black unless transparentColor is exactly 0xFF00FF, which selects white. -16777216 is
    * 0xFF000000, whose RGB part is black.
    */
   public static void drawIcon(Graphics g, int x, int y, int iconID, int transparentColor) {
      g.setColor(transparentColor != 0xFF00FF ? -16777216 : -1);

      switch (iconID) {
         case 0x01:
            cursorSprite2.drawFrame(2, x, y, 0);
            break;

         case 0x02:
            cursorSprite2.drawFrame(1, x, y, 0);
            break;

         case 0x03:
            cursorSprite2.drawFrame(3, x, y, 0);
            break;

         case 0x04:
            cursorSprite2.drawFrame(0, x, y, 0);
            break;

         default:
            break;
      }
   }

	/**
	 * Draws the score line and refreshes the values needsRedraw compares against. Regular play
	 * shows balls, coins and an m:ss clock. These go either in the top bar or, when centred as
	 * state 7 draws it, as two labelled lines in the middle. Boss rounds show hits and lives
	 * instead.
	 */
	public static void drawTimer(Graphics g, boolean centered) {
		g.setClip(0, 0, 128, 160);
		buttonSprites[1].drawMode = 1;
		buttonSprites[0].drawMode = 3;
		// A footer line is drawn only outside boss rounds, when footerMode is nonzero and
		// footerText is set.
		if (footerMode != 0 && footerText != null && !inGame) {
			drawText(g, 0, 64, 141, footerText, 2);
		}
		// timeLeft is in milliseconds and counts down from 180000, three minutes. 125400 gives 125
		// s, minutes 2 and seconds 5, so the clock reads "2:05".
		int totalSeconds = (int) timeLeft / 1000;
		int minutes = totalSeconds / 60;
		int seconds = totalSeconds % 60;
		int minuteTens = (minutes / 10) % 10;
		int minuteOnes = minutes % 10;
		int secondTens = (seconds / 10) % 10;
		int secondOnes = seconds % 10;
		// The two minute digits are added as numbers rather than joined, which gives the minute
		// count while it is below 10. The seconds are two separate digits, so a leading zero
		// shows.
		String clock = new StringBuffer().append(minuteTens + minuteOnes).append(":").append(secondTens).append(secondOnes).toString();

		if (!inGame) {
			if (centered) {
					drawingScore = false;
					drawText(g, 0, 64, 30, new StringBuffer().append(stringTable[96]).append(clock).toString(), 2);
					drawText(g, 1, 64, 55, new StringBuffer().append(stringTable[97]).append(coins).toString(), 2);
			} else {
					// drawingScore is raised only around the top-bar texts, in both branches, and
					// cleared before returning.
					drawingScore = true;
					drawText(g, 1, 111, 1, clock, 2);
					drawText(g, 1, 62, 1, new StringBuffer().append("$").append(coins).toString(), 2);
			}
			drawText(g, 1, 11, 1, new StringBuffer().append("").append(ballsRemaining).toString(), 0);
			drawingScore = false;
			// needsRedraw compares against these cached values; lastSecond keeps only the ones
			// digit.
			lastSecond = secondOnes;
			lastCoinTime = coins;
			lastLevel = ballsRemaining;
		} else {
			// Stage 2's boss round draws no score at all, and its cached hits and lives are not
			// refreshed.
			if (stageIndex == 2) return;
			drawingScore = true;
			// Stage 4 and the bonus stages 5 and up show hits:lives as text. Stages 0 to 3 show
			// one cursor frame for each hit still needed out of 10.
			if (stageIndex == 4 || stageIndex >= 5) {
				drawText(g, 1, 64, 0, new StringBuffer().append("").append(hits).append(":").append(lives).toString(), 2);
				drawingScore = false;
			} else {
				cursor.drawMode = 1;

				// Icons are 10 pixels apart from x 3: with hits 3 there are 7 of them, at x 3
				// through 63.
				for (int i = 0; i < 10 - hits; i++) {
					cursor.drawFrame(0, 3 + 10 * i, 2, 0);
				}

				cursor.drawMode = 0;
			}

			drawingScore = false;
			lastHits = hits;
			lastLives = lives;
		}

	}

   // Marks line breaks in the text with '\\' so that no line is longer than the given width.
   public static void wrapText(String text, int width, int slot) {
      // pos is the index where the line being measured starts. textBuffers[slot] is rebuilt from a
      // fresh copy of text and rewritten in place. Each stretch of width characters must contain a
      // space, because the backward search below stops only at a space. Example with width 10:
      // "aaaa bbbb cccc dd " becomes "aaaa bbbb\cccc dd\".
      int pos = 0;
      int length = text.length();
      textBuffers[slot] = new StringBuffer(text);
      boolean done = false;
      while (!done) {
         // A backslash already inside the next width characters ends the line there, so the next
         // line is measured from just after it. This is how a break placed on the previous pass,
         // or one written into the source text, is kept.
         for (int i = 0; i < width; i++)
            if (pos + i < length && textBuffers[slot].charAt(pos + i) == '\\')
               pos = pos + i + 1;
         // In the example, pos goes from 0 to 10, which is the first 'c' of "cccc".
         pos += width;
         // When the next cut would fall past the end, the last character becomes a backslash, so
         // drawLines sees a terminator for the final line. That character itself is never shown,
         // so a text should end with a spare character, such as the trailing space showTitle
         // appends.
         if (pos >= length) {
            textBuffers[slot].setCharAt(length - 1, '\\');
            done = true;
         }
         if (!done) {
            // A cut that lands on a space turns it into the break. Otherwise pos walks back to the
            // previous space, as the example does from index 10 back to the space at 9.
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

   /**
    * Draws text split at each backslash, one piece per line, lineHeight apart from y; font 1 uses
    * 11 pixels per line and any other font 8. Characters after the last backslash are never drawn,
    * so input should come from wrapText. Output goes to Sprite.screen.
    */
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

            drawText(Sprite.screen, font, x, y + line * lineHeight, lineText, anchor);
            line++;
         }
   }

   // A '*' in the message splits it into two lines.
   public void showMessage(String text)
   {
      // The box is 4 pixels per character plus 10, centred on x 64: a 20-character message gets a
      // 90-pixel box from x 19. With a '*', only the first part sets the width, and the box grows
      // 10 pixels for the second line at y 105.
      int extraHeight = 0;
      int starIndex = text.indexOf('*');
      int width = 4 * text.length() + 10;
      if (starIndex != -1) {
         extraHeight = 10;
         width = 4 * starIndex + 10;
      }
      // messageCount counts every call. State 5 calls this once per frame while messageTimer runs,
      // so it counts frames shown rather than messages.
      messageCount++;
      drawFrame(Sprite.screen, 64 - width / 2, 90, width, 15 + extraHeight);
      if (extraHeight == 0)
         drawText(Sprite.screen, 0, 64, 95, text, 2);
      else
      {
         drawText(Sprite.screen, 0, 64, 95, text.substring(0, starIndex), 2);
         drawText(Sprite.screen, 0, 64, 105, text.substring(starIndex + 1), 2);
      }
   }

   /**
    * Paints the full-screen page background used by the title, final and pager screens. It draws a
    * pale fill, two coinSprite frames across the top, and a column of 38 frames down each side
    * every 3 pixels from y 37 to 148, finished by a line at y 158.
    */
   public void drawBackground()
   {
      Graphics g = Sprite.screen;
      g.setClip(0, 0, 128, 160);
      g.setColor(0xFFF892);
      g.fillRect(0, 0, 128, 160);
      coinSprite.drawFrame(0, 0, 0, 0);
      coinSprite.drawFrame(1, 64, 0, 0);
      for (int i = 0; i < 38; i++)
      {
         coinSprite.drawFrame(2, 0, 37 + i * 3, 0);
         coinSprite.drawFrame(2, 125, 37 + i * 3, 0);
      }

      g.setClip(0, 0, 128, 160);
      g.setColor(0x000000);
      g.drawLine(1, 158, 126, 158);
   }

   /**
    * Draws the title page: background, a heading, then the wrapped text and coin total from
    * textBuffers[6]. The wrap runs only while titleShown is false, so the coin amount shown is the
    * one from the first call after titleShown was cleared.
    */
   public void showTitle()
   {
      drawBackground();
      drawText(Sprite.screen, 1, 64, 42, stringTable[102], 2);
      if (!titleShown)
         wrapText(new StringBuffer().append(stringTable[103]).append("$").append(coins).append(". ").toString(), 30, 6);
      drawLines(new String(textBuffers[6]), 6, 58, 0, 0);
      titleShown = true;
   }

   /**
    * Byte offsets of each sound inside s.dat. Sound n spans from soundOffsets[n] up to
    * soundOffsets[n + 1], and the last entry is the total length, which sizes soundData. Sound 2,
    * for example, is 2496 - 1578 = 918 bytes.
    */
   public static final short[] soundOffsets = {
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
   /**
    * While true, ballSpeed ramps over 15 seconds from holdStartMillis instead of following the
    * brick count. ballSpeed clears it itself after 15 seconds.
    */
   public static boolean autoScroll = false;
   public static boolean forceRedraw = false;
   /**
    * Timestamp shared by ballSpeed's 200 ms cache and its auto-scroll ramp; 0 means unset.
    */
   public static long holdStartMillis = 0L;
   /**
    * Signed adjustment that ballSpeed adds in steps of 256 before clamping.
    */
   public static int viewShift = 0;
   public static int bgColor = 0;
   public static int chainCount = 0;

   public static String[] menuItems = new String[5];

   /**
    * Per-stage palette for stages 0 to 4, used for level image backgrounds and the status strip.
    */
   public static int[] blockColors = {
      9700036, 131821, 701718, 13303808, 14907656
   };

   public static int[] paddleWidths = {
      19, 22, 0x1f, 0x23, 0x27
   };

   /**
    * Top-left screen positions of the eight level-select buttons. The index is the same slot
    * number used for buttonBanks and for the bits of levelFlags.
    */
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
   /**
    * -1 selects the full-screen style in drawProgressBar; any other value selects the small bar.
    */
   public static int selectedLevel = -1;
   public static String[] bonusMessages;
   public static int bonusIndex;
   public static int bonusScore;
   public static int deathCount = 0;
   public static boolean allCollected = false;

   /**
    * currentSound is the sound number of the Player last started, or -1 when none.
    */
   public static int frameCount = 0, cycleCount = 0, currentSound = -1;

   /**
    * One Player and VolumeControl slot per sound number; playSound fills a slot and stopSound
    * empties it.
    */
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
   /**
    * Live animations sit at indexes 0 to pendingStep - 1, kept packed by updateParticles.
    */
   public static SpriteAnim[] particles;
   public static int pendingStep;
   public static Sprite chestSprite, ballSprite;
   /**
    * Five Ball objects for stage 2's burst effect, created by initBalls and cleared by clearBalls.
    */
   public static Ball[] balls = new Ball[5];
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
   public static Car hero, boss;
   /**
    * Boss tuning indexed by stageIndex % 5: the speed it moves at, the frames between decisions,
    * and the gap from the ball it tolerates before moving.
    */
   public static int[] bossAccel = {768, 768, 768, 768, 1024};
   public static int[] bossDelays = {8, 7, 7, 6, 6};
   public static int[] bossRanges = {512, 768, 1024, 1280, 1536};
   public static int bonusLevel = 0;
   public static boolean bonusRound = false;
   /**
    * stageIndex selects the palette, boss tuning, character sprite and unlock bit; 5 and above
    * mark bonus stages.
    */
   public static int bossCooldown = 0, stageIndex = 0;

   public static boolean bossFacing = true;
	/**
	 * True for boss rounds (levels 50 and up) and the bonus round, where hits and lives are scored
	 * instead of balls and bricks.
	 */
	public static boolean inGame = false;
	public static int payout = 0;
	public static boolean endingScreen = false;
	public static int lives = 0;
	public static int hits = 0;
	public static boolean dialogShown = false;
	public static int nextLevel = 0x0;

	/**
	 * Active balls sit at indexes 0 to enemyCount - 1, at most 9. enemies[0] is the ball the boss
	 * follows and the one addBalls copies.
	 */
	public static Enemy[] enemies;
	public static int enemyCount;

   /**
    * One bit per level-select slot: bit n set means slot n can be entered. resetGame sets bits 0
    * and 1, first clears of stages 0 to 3 set the next world's bit, and the final screen sets bit
    * 7.
    */
   public static int levelFlags = 0;
   public static boolean stageReady;

   public SpriteAnim currentAnim;
   public int animX = 0;
   public int animY = 0;
   public int animFrame;
   public int animStep = 0;
   public int animDelay = 0;
   public int animTimer = 0;

   /**
    * Balls left in regular play. The count is refilled to 10 when it runs out and capped at 99 by
    * the extra-ball bonus.
    */
   public static int ballsRemaining;
   public static int lastBall = -1;
   public static long roundStartMillis = -1L;
   /**
    * Coin total, which is also the score that enters highScores; it is saved as four bytes.
    */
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
   /**
    * Remaining round time in milliseconds. loadStage resets it, and run reduces it while gameplay
    * frames set firstFrame.
    */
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

   /**
    * Wrapped-text buffers addressed by slot: 0 to 3 for the pager pages, 4 for dialogs, 5 for the
    * final page and 6 for the title page.
    */
   public static StringBuffer[] textBuffers = new StringBuffer[17];
   public static boolean titleShown = false;
   public static long messageCount = 0L;

   public int[] optionOffsets = {0, 25, 40, 57, 66};

   public static boolean menuRendered = false;
   public static int transitionStep = -1;
   /**
    * One colour per stripe band of the transition, band 0 first.
    */
   public static int[] starColors = {3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};

   /**
    * Holds 8 rows of 20 (left, right) inset pairs, 8 * 20 * 2 = 320 entries, filled by initStars.
    */
   public static int[] starPoints = new int[320];
   public static long lastEventTime = 0L;
   public static long lastFrameTime = 0L;
   public static boolean soundOn = true;
   public static boolean pendingBonus;
   public static boolean running = true;
   /**
    * Off-screen page shared by drawPager and buildLevelImage. buildLevelImage returns this same
    * image as the level backdrop, so rendering a pager page draws over it.
    */
   public Image menuImage = Image.createImage(128, 160);

   public static String footerText = null;
   public static int footerMode = 0;
   public static int bossStep;
   /**
    * keyState is what the key callbacks accumulate and prevKeys is its value at the previous
    * paint. Each paint rebuilds keyPressed (bits that went down since then) and releasedKeys (bits
    * that went up).
    */
   public static int prevKeys = 0;
   public static int keyPressed = 0;
   public static int releasedKeys = 0;
   public static int keyState = 0;
   public static int heldKeys = 0;
   /**
    * Current screen for drawScreen's switch: 10 is the loading sequence it starts in, and -1 ends
    * run.
    */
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
    public static String[] entryLabels = new String[5];
    public static Sprite backgroundSprite2 = null;
    public static boolean enabled = true;
    public static boolean levelFailed = false;
    public static Sprite[] extraSprites;
    public static int[] scoreBuffer;
    public static int lives3 = 5;
    public static Image backImage;
    public static Sprite[] buttonBanks;
    public static Graphics graphics;
    public static int lineIndex;
    public static int bannerTimer;
    public static boolean titledseen = false;

    /**
     * Draws the final page: background, two headings, the wrapped text of stringTable[105] and the
     * coin total. The text is wrapped into textBuffers[5] only while titledseen is false; state 27
     * clears that flag before switching here, and drawPager's second page sets it.
     */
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
        // Font 0 is switched to drawMode 2 for the body text and left that way.
        buttonSprites[0].drawMode = 2;
        drawLines(text, 8, 75, 0, 0);
        titledseen = true;
    }

    /**
     * Draws the collection screen: the level backdrop that state 21 built into backImage, a
     * two-line heading, and a placeholder row over which the names of collected world items are
     * written. It also sets allCollected when all five items are held.
     */
    public void drawMenu() {
        Sprite.screen.drawImage(backImage, 0, 0, 0);

        // stringTable[106] holds two lines split by '*'. The second part stops one character short
        // of the end, dropping the string's final character.
        int separator = stringTable[106].indexOf("*");
        drawText(Sprite.screen, 1, 64, 20, stringTable[106].substring(0, separator), 2);
        drawText(Sprite.screen, 1, 64, 30, stringTable[106].substring(separator + 1, stringTable[106].length() - 1), 2);
        drawText(Sprite.screen, 1, 64, 60, stringTable[107], 2);

        buttonSprites[0].drawMode = 1;
        drawText(Sprite.screen, 0, 10, 85, "........... ...... ....... ... .....................", 0);

        // Counts down for every item already collected
        int remaining = 5;

        // Item n is written at x 10 + optionOffsets[n] so the names fall into place on the dotted
        // row. The same index selects stringTable[76 + n].
        for (int item = 0; item < 5; item++) {
            if (powerupFlags[item]) {
                drawText(Sprite.screen, 0, 10 + this.optionOffsets[item], 83, stringTable[76 + item], 0);
                remaining--;
            }
        }

        // With one item missing a single fixed text is shown. Otherwise the count sits between two
        // strings: 3 missing gives stringTable[108] + " 3 " + stringTable[109].
        if (remaining != 0) {
            if (remaining == 1) {
                drawText(Sprite.screen, 1, 64, 110, stringTable[110], 2);
            } else {
                drawText(Sprite.screen, 1, 64, 110, (new StringBuffer()).append(stringTable[108]).append(" ").append(remaining).append(" ").append(stringTable[109]).toString(), 2);
            }
        } else {
            drawText(Sprite.screen, 1, 64, 110, stringTable[111], 2);
            // Setting allCollected here lets state 45 accept the start key and show its second
            // status text.
            allCollected = true;
        }
    }

    /**
     * Two-page information screen. Each page is rendered once into menuImage and then copied every
     * frame. Any key turns the page, and turning past either end leaves for level select or the
     * title.
     */
    public void drawPager() {
        if (!menuRendered) {
            // Render the page once into the off-screen image
            Graphics offscreen = this.menuImage.getGraphics();
            // The text helpers draw on Sprite.screen, so it is pointed at the off-screen image for
            // the render. Both it and font 0's drawMode are restored afterwards.
            Graphics previous = Sprite.screen;
            Sprite.screen = offscreen;
            int savedMode = buttonSprites[0].drawMode;
            drawBackground();
            buttonSprites[0].drawMode = 2;
            // menuIndex is the page number, 0 or 1; other values draw only the background.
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
        // The mask of key code -6 (1048576) pages back and any other key pages forward.
        // menuRendered is cleared so the next frame renders the new page.
        if (this.keyPressed != 0) {
            this.menuRendered = false;
            if ((this.keyPressed & 1048576) != 0) {
                this.menuIndex--;
            } else {
                this.menuIndex++;
            }

            // Page 2 goes on to level select (21) and page -1 back to the title (20), resetting
            // the page to 0 for the next visit. keyPressed is then cleared so nothing later in
            // this paint sees the same press.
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

    /**
     * Draws the top bar's ball count and coin total with the cursor icon at the left, without the
     * clock that drawTimer adds.
     */
    public static void drawScore() {
        cursor.drawFrame(0, 1, 2, 0);
        buttonSprites[1].drawMode = 1;
        drawingScore = true;
        drawText(Sprite.screen, 1, 11, 1, (new StringBuffer()).append("").append(ballsRemaining).toString(), 0);
        drawText(Sprite.screen, 1, 64, 1, (new StringBuffer()).append("$").append(coins).toString(), 2);
        drawingScore = false;
    }

    /**
     * Draws the story dialog for state 33. The stage's character slides in from x countdown toward
     * 83, then the current line of dialogLines is wrapped and written in a rounded box at y
     * dialogOffset.
     */
    public void drawDialog(Graphics g) {
        // Slide the character in until it reaches its resting position
        if (countdown > 83) {
            // Moves 10 pixels per frame, clamped at 83: from startLevel's 99 the positions are 99,
            // 89, then 83.
            countdown -= 10;
            if (countdown < 83) {
                countdown = 83;
            }
        }

        characterSprites[stageIndex].drawFrame(0, countdown, 104, 0);
        g.setColor(5388717);
        // One filled rounded rectangle and three outlines stepping inward by one pixel make up the
        // framed box.
        g.fillRoundRect(2, dialogOffset, 123, 50, 20, 20);
        g.setColor(16711925);
        g.drawRoundRect(2, dialogOffset, 123, 50, 20, 20);
        g.setColor(255, 255, 255);
        g.drawRoundRect(3, dialogOffset + 1, 121, 48, 20, 20);
        g.setColor(12977379);
        g.drawRoundRect(4, dialogOffset + 2, 119, 46, 19, 19);
        buttonSprites[0].drawMode = 0;
        // Text appears only once the character has arrived. The line is rewrapped into
        // textBuffers[4] every frame, so a new lineIndex shows at once.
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
                // Math.abs of nextInt() % 50 lies in 0 to 49, since the remainder keeps the sign
                // of a possibly negative value.
                starPoints[index++] = Math.abs(random.nextInt() % 50) + row * 20 + dxSquared;
                starPoints[index++] = Math.abs(random.nextInt() % 50) + row * 20 + dxSquared;
            }
        }

    }

    /**
     * Draws bands stripes, each made of 20 horizontal lines on rows y 70 to 89. starPoints is read
     * in order, so band b uses row b of the insets, and later bands overdraw earlier ones. Each
     * unit of shrink widens every line by 10 pixels on each side.
     */
    public static void drawStripes(int bands, int shrink) {
        int index = 0;

        for (int band = 0; band < bands; band++) {
            Sprite.screen.setColor(starColors[band]);
            for (int line = 0; line < 20; line++) {
                // With inset 20 and shrink 1 the line runs from 10 to 118. With inset 100 it would
                // run from 90 to 38, and the test below skips it.
                int left = starPoints[index++] - shrink * 10;
                int right = 128 - starPoints[index++] + shrink * 10;
                if (left < right) {
                    Sprite.screen.drawLine(left, 70 + line, right, 70 + line);
                }
            }
        }

    }

    /**
     * Draws one frame of the intro transition, selected by transitionStep. Step 10 clears the
     * screen and seeds the stripes, and steps 11 to 19 repaint the middle strip. Steps 11 to 14
     * draw 2, 4, 6 and 8 bands with shrink 7, 5, 3 and 1; steps 15 to 18 draw 2, 4, 6 and 8 bands
     * with shrink 2, 4, 6 and 8. Step 19 shows backgroundSprite centred. State 10 advances the
     * step once per frame.
     */
    public static void drawEffects() {

        if (transitionStep == 10) {
            Sprite.screen.setColor(12593);
            Sprite.screen.fillRect(0, 0, 128, 160);
        }

        if (transitionStep == 10) {
            initStars();
        }

        if (transitionStep >= 11 && transitionStep <= 19) {
            Sprite.screen.setColor(12593);
            Sprite.screen.fillRect(0, 60, 128, 40);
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
            backgroundSprite.drawFrame(0, (128 - backgroundSprite.getWidth()) / 2, (160 - backgroundSprite.getHeight()) / 2, 0);
        }

    }

    /**
     * Draws plain text and a bar for the start-up steps. The fill is 88 pixels scaled by percent,
     * so 50 percent gives 44. Anchor 17 is HCENTER | TOP.
     */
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
        // The second argument is the buffer length handed to loadResource. Each new Sprite gets an
        // offset into that buffer, which loadResource installs as Sprite.imageData, so all of a
        // pack's sprites are built before the next pack replaces it.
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
        // Clearing resourceBuffer leaves Sprite.imageData pointing at the same bytes until the
        // next loadResource, so the pack stays reachable until then.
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
        // Car.initSprites is called while this pack is still installed as Sprite.imageData.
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

    /**
     * Splits a stage start across two frames: this frame shows the bar at 50 percent, and state 53
     * on the next frame shows 100 percent and then runs the slow loadStage.
     */
    public void beginTransition(Graphics g) {
        gameState = 53;
        drawProgressBar(g, 50);
    }

    /**
     * Per-frame state machine called from paint. Each case draws its screen and reads keyPressed
     * or keyState to move gameState on. Many cases also set hintText and hudRight, which paint's
     * later drawStatus call shows.
     */
    public void drawScreen(Graphics g) {

        switch (gameState) {
            case 10:
                // Start-up runs one loading step per frame. loadStep is post-incremented, so the
                // bar is drawn before each step runs and shows 0, 16, 33, 50, 66, 83 and 100
                // percent; then the transition plays.
                if (transitionStep < 10) {
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 160);
                    drawLoading(g, loadStep * 100 / 6);
                    switch (loadStep++) {
                        case 0:
                            // Step 0 loads the strings and allocates the arrays that loadProgress
                            // fills in the next step, so this order must be kept.
                            loadStringTable("/t.dat");
                            achievements = new boolean[14];
                            levelDone = new boolean[50];
                            bossDefeated = new boolean[5];
                            powerupFlags = new boolean[5];
                            highScores = new long[10];
                            Car.markerLeftX = new int[4];
                            Car.markerLeftY = new int[4];
                            Car.markerRightX = new int[4];
                            Car.markerRightY = new int[4];
                            break;
                        case 1:
                            loadProgress();
                            // levelFlags still 0 after loading means no usable record was read.
                            // resetGame then deletes the store and sets the starting values,
                            // including bits 0 and 1.
                            if (levelFlags == 0) {
                                resetGame();
                            }
                            break;
                        case 2:
                            loadLevel1();
                            break;
                        case 3:
                            loadLevel2();
                            break;
                        case 4:
                            loadLevel3();
                            break;
                        case 5:
                            loadLevel4();
                            break;
                        default:
                            // After the four resource packs the level offsets are read, and the
                            // transition begins at step 10.
                            loadLevels();
                            transitionStep = 10;
                            break;
                    }
                } else {
                    drawEffects();
                    if (transitionStep < 19) {
                        transitionStep++;
                    } else if (++counter > 40 || keyPressed != 0) {
                        gameState = 20;
                    }
                }
                break;
            case 20:
                showTitle();
                hintText = stringTable[126];
                hudRight = stringTable[132];
                // The title has one option: key code -6 quits, and the other selection keys open
                // the pager with a fresh render.
                if (updateKeys(1)) {
                    if (directSelect) {
                        quit();
                    } else {
                        gameState = 23;
                        menuRendered = false;
                    }
                }
                break;
            case 23:
                drawPager();
                break;
            case 21:
                // updateKeys works on menuIndex, so the level-select cursor kept in delay is
                // swapped in and out around the call, over 8 slots.
                menuIndex = delay;
                boolean chosen = updateKeys(8);
                delay = menuIndex;
                drawLevelSelect(g, frameCount++);
                hintText = stringTable[126];
                drawStatus2(g);
                // Key code -6 leaves for the title. The other selection keys act only on a slot
                // whose levelFlags bit is set.
                if (chosen && directSelect) {
                    gameState = 20;
                } else if (chosen && (levelFlags & 1 << delay) != 0) {
                    // toTileIndex turns the slot into a world number; slot 1 is random mode.
                    int world = toTileIndex(delay);
                    Hud.randomMode = delay == 1;
                    inGame = false;
                    // Slot 7 opens the collection screen over a freshly built palette-0 backdrop.
                    // Sprite.screen is pointed back at the frame because buildLevelImage left it
                    // on the off-screen image.
                    if (delay == 7) {
                        backImage = buildLevelImage(0, false);
                        Sprite.screen = g;
                        gameState = 45;
                        break;
                    } else if (delay == 3) {
                        currentLevel = 60;
                    } else if (delay == 1 || highestUnlocked / 10 == world) {
                        currentLevel = highestUnlocked;
                    } else {
                        currentLevel = world * 10;
                    }
                    // Slots 1, 3 and 7 map to 5, 6 and 7 and leave stageIndex as it was.
                    if (world < 5) {
                        stageIndex = world;
                    }
                    beginTransition(g);
                }
                break;
            case 53:
                drawProgressBar(g, 100);
                // The bar is drawn before loadStage so it is on screen during the load.
                loadStage(currentLevel);
                gameState = 5;
                break;
            case 5:
                // Held keys call accelerate: mask 0x404 covers key codes 52 and -3, and 0x1008
                // covers 54 and -4. A fresh press of code 53 or -5 (0x810) releases a hooked ball,
                // or otherwise calls spawnMarker.
                if ((keyState & 0x404) != 0) {
                    hero.accelerate(false);
                }
                if ((keyState & 0x1008) != 0) {
                    hero.accelerate(true);
                }
                if ((keyPressed & 0x810) != 0) {
                    if (hero.hook != null) {
                        hero.releaseHook();
                    } else {
                        hero.spawnMarker();
                    }
                }
                hero.update();
                if (inGame) {
                    // Every bossDelays[stage] frames the boss re-decides its move from the gap to
                    // enemies[0]. At stage 0, a gap of 600 exceeds 512 and gives velocity 768,
                    // while a gap of -300 gives 0. The choice holds until the next decision.
                    int stage = stageIndex % 5;
                    if (++bossCooldown >= bossDelays[stage]) {
                        bossCooldown = 0;
                        int gap = enemies[0].posX - boss.posX;
                        bossStep = gap > bossRanges[stage] ? bossAccel[stage] : gap < -bossRanges[stage] ? -bossAccel[stage] : 0;
                    }
                    boss.velocity = bossStep;
                    boss.update();
                }
                for (int i = 0; i < enemyCount; i++) {
                    enemies[i].update();
                    int y = enemies[i].posY;
                    // Positions are fixed-point with 8 fractional bits, so 160 << 8 = 40960 is the
                    // bottom of the screen. In a boss round, a ball leaving the top counts a hit
                    // and one leaving the bottom a life, and swapPaddles adjusts both paddles.
                    if (y < 0 || y > 160 << 8) {
                        if (inGame) {
                            bossHit = y < 0;
                            if (bossHit) {
                                hits++;
                            } else {
                                lives++;
                            }
                            swapPaddles();
                        }
                        // Swap-remove: the last ball fills slot i, and i is decremented so the
                        // moved ball is updated in this same loop.
                        enemies[i--] = enemies[--enemyCount];
                    }
                }
                // random.nextInt() % 3 lies in -2 to 2. The same offset on both axes shakes
                // everything drawn until the translate is undone, which happens before the timer,
                // so the score stays still.
                int shake = shakeOn ? random.nextInt() % 3 : 0;
                g.translate(shake, shake);
                hud.drawHud(g, false);
                hero.paint(g, false);
                if (inGame) {
                    boss.paint(g, true);
                    if (stageIndex == 2) {
                        fireRays(g);
                    }
                }
                for (int i = 0; i < enemyCount; i++) {
                    // Each animation is placed at the ball's top-left, its centre minus its
                    // radius, in the same fixed-point units.
                    enemies[i].anim.setPosition(enemies[i].posX - enemies[i].radius, enemies[i].posY - enemies[i].radius);
                    enemies[i].anim.draw(0, 0, 0, true, false);
                }
                updateBonuses(false);
                drawPendingEvent(g);
                updateParticles();
                g.translate(-shake, -shake);
                drawTimer(g, false);
                if (messageTimer > 0) {
                    messageTimer--;
                    showMessage(messageText);
                }
                // firstFrame is set on every gameplay frame. run subtracts elapsed time from
                // timeLeft only when it is set, so the clock runs only while this state is
                // painted.
                firstFrame = true;
                // These checks run in priority order, and at most one applies per frame: pause,
                // boss beaten after 10 hits, boss round restarted after 10 lives, out of balls, a
                // new ball when none is in play, and level cleared.
                if ((keyPressed & 0x100000) != 0) {
                    setPause(true);
                } else if (inGame && hits >= 10) {
                    if (stageIndex < 5) {
                        bossDefeated[stageIndex] = true;
                    }
                    clearBalls();
                    clearSprites();
                    gameState = 27;
                } else if (inGame && lives >= 10) {
                    loadStage(50 + stageIndex);
                } else if (enemyCount == 0 && !inGame && --ballsRemaining <= 0) {
                    ballsRemaining = 10;
                    savedState = 21;
                    gameState = 7;
                } else if (enemyCount == 0) {
                    // A new ball is created at the hero's x and y 32000 with speeds from
                    // ballSpeed, and is hooked to the hero until released.
                    enemies[enemyCount] = new Enemy(hero.posX, 32000,
                            ballSpeed() / 3, ballSpeed());
                    hero.hook = enemies[enemyCount++];
                } else if (!inGame && Hud.bricksLeft == 0) {
                    // Clearing level 69 returns to level select instead of loading another level.
                    if (lastState == 69) {
                        gameState = 21;
                    } else {
                        nextLevel();
                    }
                }
                break;
            case 7:
                hud.drawHud(g, false);
                hero.paint(g, false);
                drawTimer(g, true);
                drawFrame(g, 14, 80, 100, 25);
                // savedState 21 means the balls ran out and picks message 114; otherwise message
                // 113 is shown. Each message is split into lines at '*'.
                drawMessage(g, savedState == 21 ? 114 : 113, 84, 10);
                hintText = "";
                hudRight = stringTable[132];
                // Any selection key leaves through setPause(false), which returns to savedState.
                if ((keyPressed & 0x80810) != 0) {
                    setPause(false);
                }
                break;
            case 33:
                hud.drawHud(g, true);
                drawDialog(g);
                hintText = "";
                hudRight = stringTable[132];
                // Each selection press advances one of two dialog lines. After the second,
                // gameState becomes lives3, which state 27 sets to 28.
                if ((keyPressed & 0x80810) != 0 && ++lineIndex > 1) {
                    gameState = lives3;
                }
                break;
            case 44:
                drawTitle();
                hintText = "";
                hudRight = stringTable[132];
                if ((keyPressed & 0x80810) != 0) {
                    // The final coin total enters the high-score table, bit 7 unlocks the
                    // collection slot, and progress is saved.
                    sortHighScores();
                    levelFlags |= 0x80;
                    gameState = 21;
                    saveProgress();
                }
                break;
            case 13:
                // setupEnding may send control to level select instead; the bonus level 55 +
                // bonusLevel is loaded only if gameState is still 13.
                setupEnding();
                if (gameState == 13) {
                    currentLevel = 55 + bonusLevel;
                    beginTransition(g);
                }
                break;
            case 27:
                hintText = "";
                hudRight = stringTable[132];
                hud.drawHud(g, true);
                drawText(g, 0, 127, 152, stringTable[132], 1);

                // Finishing stage 4 doubles the coins once; bonusGiven keeps later frames of this
                // screen from doubling them again.
                if (stageIndex == 4 && !bonusGiven) {
                    coins *= 2L;
                    bonusGiven = true;
                }

                drawText(g, 1, 64, 64, stringTable[194], 2);
                if ((keyPressed & 526352) != 0) {
                    // Bit in levelFlags belonging to the finished stage
                    int stageBit = 2;
                    // Stage k unlocks the slot that toTileIndex maps to world k + 1: stage 0 gives
                    // slot 2, stage 3 gives slot 6, and stage 4 gives slot 7, the collection
                    // screen.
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

                    // Finishing stage 1 also unlocks slot 3.
                    if (stageBit == 4) {
                        levelFlags |= 8;
                    }

                    // A first clear of stages 0 to 3 plays a two-line dialog from stringTable[67 +
                    // 2k], then the unlock announcement in state 28 by way of lives3. A first
                    // clear of stage 4 goes to the final page.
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

                    // Progress is saved after every choice taken from this screen.
                    refresh();
                }
                break;
            case 28:
                System.gc();
                hintText = " ";
                hud.drawHud(g, true);
                drawFrame(g, 12, 45, 104, 38);
                drawText(g, 1, 64, 50, stringTable[196], 2);
                // Shows the name of the unlocked slot: after stage 1, levelToTile(2) = 4 selects
                // stringTable[29].
                drawText(g, 1, 64, 65, stringTable[25 + levelToTile(stageIndex + 1)], 2);
                dialogShown = true;
                nextLevel = this.levelToTile(stageIndex + 1);
                delay = nextLevel;
                // On selection stageIndex advances and lastState is set to the new world's first
                // level, such as 20 for stage 2. Level select then opens with the cursor (delay)
                // already on the new slot.
                if ((keyPressed & 526352) != 0) {
                    playEffect(5, 1);
                    lastState = stageIndex * 10;
                    inGame = false;
                    stageIndex++;
                    lastState = stageIndex * 10;
                    Hud.hudVisible = false;
                    resetLevel();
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

                // Key code -6 returns to level select. The start key works only with all five
                // items; it sets up bonus stage 5 and state 13, whose setupEnding then loads level
                // 55.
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

    /**
     * Record ID of the progress record. In a new record store the first added record gets ID 1,
     * which saveProgress relies on when it adds the record.
     */
    public static final int PROGRESS_SLOT = 1;
    public static boolean respawning = false;
    /**
     * Highest regular level reached, below 50. Level select resumes there when the cursor's world
     * matches.
     */
    public static int highestUnlocked = 0;

    public static int pendingX;
    public SpriteAnim mapCursor;
    /**
     * The ten best coin totals in descending order, kept sorted by sortHighScores.
     */
    public static long[] highScores;
    public static int menuMode = 1;
    public static boolean soundEnabled = true;
    public static boolean vibrateEnabled = true;
    public static boolean bossActive = false;
    public static boolean exitRequested = false;
    public static int failCount;
    public static String bonusLabel;
    public static boolean shakeOn = false;
    public static boolean firstFrame = true;
    public static int heroStage;
    public static int pendingSlot;
    public static boolean hintShown = false;
    public static boolean showWarning = false;
    public static int tickCount = 0;
    public static boolean musicPaused;
    public static boolean fadeIn = true;
    public static String messageText = null;
    /**
     * Frames left to show messageText; state 5 counts it down and calls showMessage while it is
     * positive.
     */
    public static int messageTimer = 0;
    public static int messageColor;
    public static int tappedKeys = 0;
    /**
     * State that setPause(false) returns to from the pause screen 7.
     */
    public static int savedState = 0;
    public static boolean resetNeeded = false;
    public static boolean hidden = false;

    /**
     * Drops the references to the current level's objects and the live particles so the garbage
     * collector can reclaim them before the next level is built. hero and enemies are left for
     * loadStage to replace.
     */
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

    /**
     * Picks from the last 50 strings of the table: with 250 strings, index 7 gives
     * stringTable[207]. The result is kept in bonusLabel, which is shown when the level's item is
     * caught.
     */
    public String getString(int index) {
        bonusLabel = stringTable[stringTable.length - 50 + index];
        return bonusLabel;
    }

    /**
     * true saves the current state and shows the pause screen 7. false updates every ball once and
     * returns to the saved state. Resuming into state 7 itself leaves savedState at 5, so the next
     * resume reaches gameplay.
     */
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

    /**
     * MIDP calls this when the canvas leaves the screen. It stops the sound, saves progress, and
     * either resumes a non-gameplay state at once or parks gameplay on the pause screen. All key
     * masks are then cleared so keys held while hidden are not later seen as pressed.
     */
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
            // States 38 and 40 are replaced by the screens they return to, dialogNext and
            // returnScreen.
            if (savedState == 38) {
                savedState = dialogNext;
            }
            if (savedState == 40) {
                savedState = returnScreen;
            }
            // Outside gameplay, setPause(false) sets gameState back to the saved state. Gameplay
            // goes to the pause screen 7 with savedState still 5.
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

    /**
     * Builds a level. It resets round state, records progress, picks the palette, and creates the
     * HUD, hero, ball, particle and bonus arrays, plus a boss paddle for boss and bonus rounds.
     * Regular levels are 0 to 49, boss rounds 50 to 54, the bonus 55 and up, and slot 3's levels
     * 60 to 69.
     */
    public void loadStage(int level) {
        soundEnabled2 = false;
        fadeIn = true;
        respawning = false;
        pendingUnlock = false;
        bossActive = false;
        chainCount = 0;
        drawingScore = false;
        musicPaused = false;
        resetLevel();
        // Reaching a new regular level saves at once.
        if (level > highestUnlocked && level < 50) {
            highestUnlocked = level;
            saveProgress();
        }
        // Levels 50 and up load only in boss or bonus mode or for 60 to 70. Otherwise the call
        // returns after resetLevel has already dropped the old level.
        if (level >= 50 && !inGame
                && (level < 60 || level > 70)) {
            return;
        }
        // Entering a different world, or a level from 60 to 69, switches straight to gameplay.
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
        // lastState follows only regular and 60s levels. During a boss or bonus round it still
        // names the last regular level, which nextLevel and the frame-sprite choice rely on.
        if (level < 50 || (level >= 60 && level < 70)) {
            lastState = level;
        }
        // Boss rounds use palette level - 50, so level 52 gives 2. With delay 3 the bonus palette
        // and level 55 + bonusLevel are used. Regular levels use level / 10, so level 23 gives
        // palette 2.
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

        // The first ball starts on the hero's hook at y 32000, 125 pixels in fixed point, with
        // speeds from ballSpeed.
        enemies[enemyCount] = new Enemy(hero.posX, 32000,
                ballSpeed() / 3, ballSpeed());
        hero.hook = enemies[enemyCount++];
        bannerTimer = 0;

        roundTimer = 0;
        // resetLevel has just cleared boss, so a boss paddle is created for every boss or bonus
        // level, at y 4352 (17 pixels).
        if (inGame && boss == null) {
            boss = new Car();
            boss.posY = 4352;
            boss.addFlags(1);
        }
        pendingEvent = -1;
        heroStage = -1;
        pendingSlot = -1;
        lastEventTime = -1L;
        // currentSprite is the item sprite drawPendingEvent uses, one per world; slot 3's levels
        // use world 0's.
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
        // Input is cleared so a key still held from the menu does not act in the first frame.
        keyState = 0;
        keyPressed = 0;
        releasedKeys = 0;
        resetNeeded = false;
    }

    /**
     * Paints the level backdrop into menuImage and returns that same image: the palette colour, a
     * corner graphic, and a border of boxSprite frames in the palette's drawMode. With
     * showSubtitle, and outside boss mode, it adds the level label. Sprite.screen is left pointing
     * at menuImage.
     */
    public Image buildLevelImage(int palette, boolean showSubtitle) {
        // Palettes outside 0 to 4 fall back to 0.
        if (palette < 0 || palette >= 5) {
            palette = 0;
        }
        Graphics g = menuImage.getGraphics();
        Sprite.screen = g;
        g.setClip(0, 0, 128, 160);
        bgColor = blockColors[palette];
        g.setColor(bgColor);
        g.fillRect(0, 0, 128, 160);

        ballFrames[palette].drawFrame(0, 9, 15, 0);
        boxSprite.drawMode = palette;
        // Draws 30 side pieces 4 pixels apart down x 5 and x 119 from y 15, then 22 top and bottom
        // pieces 5 pixels apart from x 9 at y 11 and 135, then the four corners.
        for (int i = 0; i < 30; i++) {
            boxSprite.drawFrame(3, 5, 15 + i * 4, 0);
            boxSprite.drawFrame(4, 119, 15 + i * 4, 0);

        }

        for (int i = 0; i < 22; i++) {
            boxSprite.drawFrame(1, 9 + i * 5, 11, 0);
            boxSprite.drawFrame(6, 9 + i * 5, 135, 0);
        }
        boxSprite.drawFrame(0, 5, 11, 0);
        boxSprite.drawFrame(2, 119, 11, 0);
        boxSprite.drawFrame(5, 5, 135, 0);
        boxSprite.drawFrame(7, 119, 135, 0);
        if (showSubtitle) {
            cursor.drawMode = 0;
            cursor.drawFrame(0, 1, 2, 0);
            if (!inGame) {
                if (Hud.randomMode) {
                    drawText(g, 1, 64, 149, "Random Level", 2);
                } else {
                    // Levels are numbered from 1 within the world, so lastState 23 shows "Level
                    // 4".
                    drawText(g, 1, 64, 149,
                            new StringBuffer().append("Level ").append(lastState % 10 + 1).toString(), 2);
                }
            }
        }
        return menuImage;
    }

    /**
     * Advances after a cleared level. The tenth level of a world leads to its boss round, random
     * mode reloads the same level, other regular levels go to the next one, and 60s levels count
     * up. It then saves and returns to gameplay.
     */
    public void nextLevel() {
        if (lastState < 60) {
            // (lastState + 1) % 10 == 0 picks levels 9, 19, and so on up to 49. lastState 19 gives
            // boss level 50 + stageIndex, and lastState 17 loads 18.
            if (!Hud.randomMode && (lastState + 1) % 10 == 0) {
                inGame = true;
                loadStage(50 + stageIndex);
            } else {
                loadStage((lastState + (Hud.randomMode ? 0 : 1)) % 50);
            }
        } else {
            loadStage(lastState + 1);
        }
        saveProgress();

        gameState = 5;
        System.gc();
    }

    /**
     * Draws text through buttonSprites[fontSize] on Sprite.screen, whatever g is, so callers must
     * have set Sprite.screen. Fonts 7 and up are ignored. Anchors 0, 1 and 2 map to Graphics LEFT
     * (4), RIGHT (8) and HCENTER (1); any other value keeps LEFT.
     */
    public static void drawText(Graphics g, int fontSize, int x, int y, String text,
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

    /**
     * Accepts a particle while pendingStep is at most 50, so no more than 51 of the 60 slots are
     * used and extra particles are dropped. Each one is marked hidden on entry.
     */
    public static void addParticle(SpriteAnim part) {
        if (pendingStep > 50) {
            return;
        }
        part.hidden = true;
        particles[pendingStep++] = part;
    }

    /**
     * Draws live particles and removes finished ones by moving the last entry into the gap and
     * re-checking that index, so the list stays packed but unordered.
     */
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

    /**
     * Starts a falling bonus at the fixed-point position (x, y). Types 0, 21, and 30 and up make
     * nothing. Type 29 starts the level's collectable item instead, type 20 picks a random bonus,
     * and other types use type - 1 as frame and kind.
     */
    public static void spawnFallingBonus(int type, int x, int y) {
        if (type == 0 || type >= 30 || type == 21) {
            return;
        } else {
            // x is clamped into the playfield: anything below 3584 becomes 2304 (9 pixels), and
            // anything at 27904 or more becomes 27648 (108 pixels).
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
            // Each bonus is a SpriteImage over endSprite whose frame is its type. hurtCount
            // indexes the 20-slot spriteImages list, and deathCount goes up per spawn and down per
            // catch.
            SpriteImage bonus = new SpriteImage(endSprite);
            // (nextInt() & 0xFFF) % 13 gives 0 to 12, so type 20 yields a type from 1 to 13.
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

    /**
     * Moves and tests the level's collectable item. pendingEvent is its fixed-point y, or -1 when
     * there is none, and it falls 512 (2 pixels) per frame. Catching it while the hero lacks flag
     * 0x2000 marks the level done and updates the world's collection item. It also shows
     * bonusLabel for 50 frames and adds 1500 coins times scoreMultiplier.
     */
    public static void drawPendingEvent(Graphics g) {
        if (pendingEvent > -1) {

            pendingEvent += 512;

            // Once the item passes the hero's bottom edge, or while flag 0x2000 (set by a ray hit)
            // is on, it is dropped.
            if ((hero.flags & 0x2000) == 0 && pendingEvent < hero.getBottomEdge()) {
                currentSprite.hudIndex = lastState % 10;
                int width = currentSprite.getWidth();
                int height = currentSprite.getHeight();

                if (SpriteImage.collides(pendingX, pendingEvent, width, height, hero)) {
                    playEffect(14, 1);
                    if (lastState < 50) {
                        levelDone[lastState] = true;
                        // all ten of a world found: its item for the collection
                        powerupFlags[lastState / 10] = true;
                        // ANDs the world's ten levelDone entries into the flag set just before, so
                        // lastState 23 checks levels 20 to 29.
                        for (int n = lastState / 10 * 10; n < lastState / 10 * 10 + 10; n++) {
                            powerupFlags[lastState / 10] &= levelDone[n];
                        }
                    }
                    pendingEvent = -1;
                    messageText = bonusLabel;
                    messageColor = -2136993632;
                    messageTimer = 50;
                    coins += 1500 * scoreMultiplier;
                }
            } else {
                pendingEvent = -1;
            }
        }
        if (pendingEvent > -1) {
            currentSprite.hudIndex = lastState % 10;

            // The item is removed when its bottom would reach y 135.
            if ((pendingEvent >> 8) + currentSprite.getHeight() < 135) {
                currentSprite.drawFrame(lastState % 10, pendingX >> 8, pendingEvent >> 8, 0);
            } else {
                pendingEvent = -1;
            }
        }
    }

    /**
     * Moves, collects and removes falling bonuses. A caught bonus adds 300 coins times
     * scoreMultiplier, shows its name the first time it is ever caught, applies its effect and
     * plays effect 15 or 9. Both finished and caught bonuses are removed by swap-remove. freeze is
     * passed on to each update.
     */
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
                        // achievements has 14 entries, indexed 0 to 13 by bonus type.
                        if (!achievements[spriteImages[i].type]) {
                            messageText = stringTable[11 + spriteImages[i].type];
                            messageColor = Integer.MIN_VALUE;
                            messageTimer = 50;
                            achievements[spriteImages[i].type] = true;
                        }
                        coins += 300 * scoreMultiplier;
                        deathCount--;
                        boolean fx = false;
                        switch (spriteImages[i].type) {
                            case 0:
                                // Type 0 adds a ball, up to 99. Types 1 and 2 change every ball's
                                // speed by 256 up or down, and chainCount tracks the net change.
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
                                shrinkPaddle(hero);
                                fx = true;
                                break;
                            case 5:
                                // Type 5 releases a hooked ball, then adds two balls.
                                if (hero.hook != null) {
                                    hero.releaseHook();
                                }
                                addBalls(2, false);
                                break;
                            case 6:
                                growPaddle(hero);
                                break;
                            case 7:
                                for (int i1 = 0; i1 < enemyCount; i1++) {
                                    // Types 7 and 12 change every ball's kind and set its radius
                                    // to 1152, 4.5 pixels.
                                    enemies[i1].kind = 2304;
                                    enemies[i1].radius = 1152;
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
                                // Type 11 adds a flat 500 coins on top of the 300 above, not
                                // scaled by scoreMultiplier.
                                coins += 500;
                                break;
                            case 12:
                                for (int i1 = 0; i1 < enemyCount; i1++) {
                                    enemies[i1].kind = 2305;
                                    enemies[i1].radius = 1152;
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

                        // The caught bonus is removed the same way as a finished one; when it was
                        // the last, its slot is simply nulled.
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

    /**
     * Reads the string table: a 16-bit little-endian count, then for each string a 16-bit length
     * and that many bytes. Each byte becomes one char without charset decoding, so bytes 0x80 and
     * up become chars 0xFF80 to 0xFFFF through sign extension. Any exception stops the read and
     * leaves the remaining entries null.
     */
    public static void loadStringTable(String fileName) {
        int stringCount = 0;
        int strLength = 0;

        try {
            // getResourceAsStream on String's class with a leading '/' resolves the name from the
            // root of the application's resources.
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
                    sb.setCharAt(c, (char) buf[c]);
                }
                stringTable[i] = sb.toString();
            }
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * Inserts coins into the descending ten-entry table. A total no higher than the last entry is
     * ignored; otherwise it replaces the last entry and bubbles up while it beats the one above.
     * With [900, 500, 300, 0, ...] and 400, the result is [900, 500, 400, 300, 0, ...].
     */
    public static void sortHighScores() {
        if (coins <= highScores[9]) {
            return;
        }
        boolean changed = true;
        int lastSwapIndex = 9;
        highScores[lastSwapIndex] = coins;
        while (changed && lastSwapIndex > 0) {
            changed = false;
            if (highScores[lastSwapIndex - 1] < highScores[lastSwapIndex]) {
                long temp = highScores[lastSwapIndex - 1];
                highScores[lastSwapIndex - 1] = highScores[lastSwapIndex];
                highScores[lastSwapIndex] = temp;
                changed = true;
            }
            lastSwapIndex--;
        }
    }

    /**
     * Restores progress from record 1, whose layout must match saveProgress byte for byte: version
     * 1, lastState, menuMode, two setting flags, levelFlags and coins as four bytes each, and 14
     * achievements. Then come ten 4-byte high scores, 50 levelDone flags, bonusPurchased, five
     * pairs of bossDefeated and powerupFlags, three flags, highestUnlocked, two flags,
     * ballsRemaining, stageIndex and two final flags. That is 147 bytes in a 500-byte buffer. An
     * exception keeps whatever was set so far.
     */
    public static void loadProgress() {
        byte[] data = new byte[500];
        try {
            RecordStore store;
            store = RecordStore.openRecordStore("BlockBreaker", true);
            if (store.getNumRecords() > 0) {
                store.getRecord(PROGRESS_SLOT, data, 0);
                int idx = 0;
                int version = data[idx++];
                // A record with any other version is discarded by resetGame.
                if (version != 1) {
                    store.closeRecordStore();
                    resetGame();
                    return;
                }
                // Single bytes are signed, so lastState and menuMode survive only within -128 to
                // 127; levels stop at 69.
                lastState = data[idx++];
                menuMode = data[idx++];
                soundEnabled = (data[idx++] != 0);
                vibrateEnabled = (data[idx++] != 0);
                // levelFlags, highestUnlocked, ballsRemaining and stageIndex are ORed into their
                // current values, so they must still be 0 when this runs, as they are at start-up.
                for (int i = 0; i < 4; i++) {
                    levelFlags |= (data[idx++] & 0xff) << (8 * i);
                }
                coins = 0L;
                for (int i = 0; i < 4; i++) {
                    // The shift happens in int before widening, so a top byte of 0x80 or more
                    // yields a negative coin count; coins round-trip only within int range.
                    coins |= (long) ((data[idx++] & 0xff) << (8 * i));
                }
                for (int i = 0; i <= 13; i++) {
                    achievements[i] = (data[idx++] != 0);
                }
                for (int i = 0; i < 10; i++) {
                    highScores[i] = 0L;
                }
                for (int i = 0; i < 10; i++) {
                    for (int j = 0; j < 4; j++) {
                        // High scores widen each byte to long before shifting, so all four bytes
                        // stay unsigned.
                        highScores[i] |= (long) (data[idx++] & 0xff) << (8 * j);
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

    /**
     * Writes progress as record 1 in the layout loadProgress reads, adding the record when the
     * store is empty and overwriting it otherwise. Multi-byte numbers are stored little-endian in
     * four bytes; copies are shifted so the fields themselves stay intact. Exceptions are
     * discarded, so a failed save leaves no sign.
     */
    public static void saveProgress() {
        byte[] data = new byte[500];
        int idx = 0;
        long coinsCopy = coins;
        int flagsCopy = levelFlags;
        int highestCopy = highestUnlocked;
        // The version byte must stay 1 for loadProgress to accept the record.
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
                long val = highScores[i];
                for (int j = 0; j < 4; j++) {
                    data[idx++] = (byte) (val & 0xff);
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

            // In a new store the first added record gets ID 1, which is PROGRESS_SLOT.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, idx);
            } else {
                store.setRecord(PROGRESS_SLOT, data, 0, idx);
            }
            store.closeRecordStore();

        } catch (Exception e) {

        }
    }

/**
 * Deletes the whole record store and resets progress to a new game: 100 coins, 10 balls, stage 0,
 * slots 0 and 1 unlocked, and every achievement, level and item flag cleared. Everything is inside
 * the try, so an exception from the delete skips the resets too.
 */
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

/**
 * Integer square root, the largest g with g*g <= n, for n >= 0, built from the root of n / 4. For
 * n = 10 it recurses on 2 (root 1), tries 3 and keeps it since 9 <= 10. For n = 8 it tries 3 and
 * drops to 2 because 8 < 9.
 */
public static int isqrt(int n)
{
  if (n == 0) return 0;
  int g = (isqrt((n >> 2)) << 1) + 1;
  return n < g * g ? g - 1 : g;
}

/**
 * super(false) keeps the key callbacks coming. The constructor makes this canvas current and
 * starts run on a new thread, which begins in the loading state 10.
 */
public GameScreen()
{
   super(false);
   Display.getDisplay(cMIDlet.instance).setCurrent(this);
   new Thread(this).start();
   setFullScreenMode(true);
}

/**
 * Key callbacks only add bits to keyState; paint turns them into edges once per frame. While
 * paused2 is set, all key events are ignored.
 */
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

/**
 * Any release clears Car.keyHeld. A key held through at least one paint is removed from keyState
 * now. One pressed and released between paints goes into tappedKeys instead, so the next paint
 * still sees its press before applyKeyReleases removes it.
 */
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
  // Negative codes map to bits 0 to 6, 19 and 20. Digit keys '0' to '9' (48 to 57) map to bit 16
  // and bits 7 to 15, and '*' and '#' (42 and 35) to bits 17 and 18. Any other code gives 0 and
  // leaves the masks alone.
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
   // Example: prevKeys 0101 and keyState 0110 give keyPressed 0010 and releasedKeys 0001.
   keyPressed = ~prevKeys & keyState;
   releasedKeys = prevKeys & ~keyState;
   prevKeys = keyState;
}

private void applyKeyReleases()
{
   // Removes keys tapped between frames, after this frame has seen them pressed.
   keyState &= ~tappedKeys;
   tappedKeys = 0;
}

/**
 * Reads the level index: a 16-bit little-endian count, then that many 32-bit little-endian offsets
 * into levelOffsets. The name has no leading '/', so it resolves relative to this class's package.
 * An exception leaves the arrays filled only as far as the read got.
 */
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
      levelOffsets = new int[levelCount];
      byte[] entry = new byte[4];
      for (int i = 0; i < levelCount; i++)
      {
         is.read(entry);
         levelOffsets[i] = readInt(entry);
      }
      is.close();
   }
   catch (Exception e) {}
}

/**
 * Makes the canvas current again if pause had set paused2, and asks for a repaint in any case.
 */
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
   // Only sets paused2, which blocks key input until resume.
   paused2 = true;
}

public void quit()
{
   shutdown();
}

/**
 * Main loop: one frame per pass until gameState is -1, then the MIDlet is destroyed.
 * serviceRepaints waits for the requested paint to finish. The busy wait holds each pass to at
 * least 16 ms, at most about 62 frames per second.
 */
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
      // Only passes after a gameplay paint charge time to the clock. elapsed is the time since the
      // previous pass, 0 on the very first pass, and timeLeft stops at 0.
      if (firstFrame)
      {
         int elapsed = (int) (now - lastMillis);
         if (lastMillis == 0L)
         {
            elapsed = 0;
            lastMillis = System.currentTimeMillis();
         }
         timeLeft -= elapsed;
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

/**
 * One frame: key edges are computed first so drawScreen sees this frame's presses, and
 * Sprite.screen is set for the text helpers. Then the state is drawn, the status bar is added
 * outside gameplay, and taps are cleared last.
 */
public void paint(Graphics graphics)
{
   painting = true;
   updateKeys();
   Sprite.screen = graphics;
   drawScreen(graphics);
   // With bannerTimer at 1 or more during gameplay, icon 2 is drawn at the bottom right.
   if (bannerTimer >= 1 && gameState == 5)
   {
      panelSprites[0].drawMode = 0;
      drawIcon(graphics, 118, 153, 2, 0);
   }
   if (gameState != 5)
   {
      drawStatus(graphics);
   }
   applyKeyReleases();
   painting = false;
}

public static int tempValue;

public static int levelCount;
public static int[] levelOffsets;
public static int chosenLevel;
public static long frameStart = -1L;
public static long currentFrame;
public static boolean painting = false;

public static Sprite[] panelSprites;
public static Sprite menuSprite;
public static Sprite[] ballSprites;

/**
 * Effects below 20 are sounds, played when soundEnabled is set; -1 plays nothing. 20 and above
 * vibrate for 500 ms when vibrateEnabled is set.
 */
public static void playEffect(int effect, int arg1)
{
   if (effect < 20) {
     if (effect == -1) return;
     if (soundEnabled) playSound(effect);
   } else if (vibrateEnabled) {
     Display.getDisplay(cMIDlet.instance).vibrate(500);
   }
}

/**
 * Plays the given sound from the shared buffer, stopping the current sound first. A start within
 * 100 ms of the last one is refused. Sounds 2, 4 and 5 are WAV and the rest MIDI; each play builds
 * a new Player over that sound's slice of soundData. It returns false only when the buffer cannot
 * be loaded or the rate limit applies; media errors are swallowed and still return true.
 */
public static boolean playSound(int sound)
{
   if (soundData == null)
   {
      try
      {
         InputStream is = "".getClass().getResourceAsStream("/s.dat");
         // The buffer is sized by the last offset, which is the total length of s.dat.
         soundData = new byte[soundOffsets[soundOffsets.length - 1]];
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
   if (sound < 20)
   {
      try
      {
         stopSound(currentSound);
         synchronized(players)
         {
            if ((sound == 2) || (sound == 4) || (sound == 5))
            {
               players[sound] = Manager.createPlayer(new ByteArrayInputStream(soundData,
                 soundOffsets[sound], soundOffsets[sound + 1] - soundOffsets[sound]), "audio/x-wav");
            } else
            {
               players[sound] = Manager.createPlayer(new ByteArrayInputStream(soundData,
                 soundOffsets[sound], soundOffsets[sound + 1] - soundOffsets[sound]), "audio/midi");
            }
            players[sound].realize();
            currentSound = sound;
            players[sound].prefetch();
            volumeControls[sound] = (VolumeControl)players[sound].getControl("VolumeControl");
            volumeControls[sound].setLevel(100);
            players[sound].start();
            currentSound = sound;
            soundDuration = players[sound].getDuration();
            lastSoundTime = System.currentTimeMillis();
         }
      }
      catch (IOException ioe) {}
      catch (MediaException me) {}
      catch (Exception e) {}
   }
   return true;
}

/**
 * Stops, frees and closes the player for the given sound and empties its slot. A -1 index or an
 * empty slot throws inside the try and is ignored; currentSound ends as -1 either way.
 */
public static void stopSound(int sound)
{
   try
   {
      players[sound].stop();
      players[sound].deallocate();
      players[sound].close();
      players[sound] = null;
   } catch (Exception e) {
   }
   currentSound = -1;
}

/**
 * Inclusive test on squared distances: dx 3, dy 4 and radius 5 give 25 <= 25, so it returns true.
 */
public boolean withinRadius(int x1, int y1, int x2, int y2, int radius)
{
   int dx = x1 - x2;
   int dy = y1 - y2;
   return dx * dx + dy * dy <= radius * radius;
}

/**
 * Draws the level-select map for the given frame: a backdrop, then each of the 8 slots at
 * buttonPositions, drawn with drawMode 2 when its levelFlags bit is clear. The selected slot
 * blinks every 4 frames. If unlocked it alternates between drawModes 0 and 1 with a bobbing arrow;
 * if locked it is hidden on alternate blinks.
 */
public void drawLevelSelect(Graphics g,int frame)
{
   g.setColor(0xff0c7dbd);
   g.fillRect(0, 20, 128, 130);
   g.setColor(0xff342a62);
   g.fillRect(0, 0, 128, 20);
   g.fillRect(0, 150, 128, 10);
   brickSprite.drawFrame(0, 0, 20, 0);
   int slotIndex = 0;
   selectCounter = slotIndex;
   for (; slotIndex < 8; ++slotIndex)
   {
      boolean visible;
      boolean showArrow = false;
      if ((levelFlags & 1 << slotIndex) != 0) buttonBanks[slotIndex].drawMode = 0;
      else buttonBanks[slotIndex].drawMode = 2;
      int sx = buttonPositions[slotIndex][0];
      int sy = buttonPositions[slotIndex][1];
      visible = true;
      if (slotIndex == delay)
      {
         if ((levelFlags & 1 << slotIndex) != 0)
         {
            showArrow = true;
            if (frame % 8 < 4) buttonBanks[slotIndex].drawMode = 0;
            else buttonBanks[slotIndex].drawMode = 1;
         }
         else
         {
            if (frame % 8 < 4) visible = true;
            else visible = false;
         }
      }
      if (visible)
      {
         buttonBanks[slotIndex].drawFrame(0, sx, sy, 0);
      }
      if (showArrow)
      {
         // The arrow is centred above the button and moves between 1 and 3 pixels above it; slot
         // 1's arrow sits 2 pixels higher still.
         if (frame % 8 < 4)
            drawIcon(g, buttonPositions[slotIndex][0] + buttonBanks[slotIndex].getWidth() / 2,
              buttonPositions[slotIndex][1] - 1 - ((slotIndex == 1) ? 2 : 0), 2, 0x00ff00);
         else drawIcon(g, buttonPositions[slotIndex][0] + buttonBanks[slotIndex].getWidth() / 2,
              buttonPositions[slotIndex][1] - 3 - ((slotIndex == 1) ? 2 : 0), 2, 0x00ff00);
      }
   }
}

/**
 * Prepares the story dialog in state 33: the character will slide in from x 99, the box sits at y
 * 15, and the first line is shown.
 */
public void startLevel(int levelId)
{
   roundTimer = 0;
   lineIndex = 0;
   chosenLevel = levelId;
   gameState = 33;
   countdown = 99;
   dialogOffset = 15;
}

/**
 * Maps a world number to the level-select slot whose levelFlags bit unlocks it: 0 to 0, 1 to 2, 2
 * to 4, 3 to 5 and 4 to 6; anything else gives 0. For worlds 0 to 4 it undoes toTileIndex.
 */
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

/**
 * Draws a ray relative to the boss position (playerX, playerY) in pixels. It draws four pairs of
 * one-pixel lines, each pair one pixel lower and step pixels further right, making a band about 5
 * pixels thick.
 */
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

/**
 * Replaces the five burst balls with new Ball objects over extraSprites[0].
 */
public void initBalls()
{
   clearBalls();
   ballSprite = extraSprites[0];
   for (int i = 0; i < 5; i++)
   {
      balls[i] = new Ball(ballSprite);
   }
}
public static int hitState;

public static Sprite iconSprite;

/**
 * Places the burst ball in the given slot at the base position, jittered by -14 to 14 pixels on
 * each axis since nextInt() % 15 keeps its sign, and grows it one size.
 */
public void spawnBall(int slot,int baseX,int baseY)
{
   int dx = baseX - ((random.nextInt() % 15) << 8);
   int dy = baseY - ((random.nextInt() % 15) << 8);
   balls[slot].subFrame = 0;
   balls[slot].addFlags(0);
   balls[slot].setPosition(dx,dy);
   growPaddle(balls[slot]);
}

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

/**
 * Maps a level-select slot to a world number: slots 0, 2, 4, 5 and 6 are worlds 0 to 4; slot 1
 * gives 5, slot 3 gives 6, slot 7 gives 7, and anything else 5.
 */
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

/**
 * Draws the level-select header for the slot under the cursor: its name and, for world slots, how
 * many of the world's 10 levels are done (slot 4 counts levelDone[20] to [29]). Slot 1 shows
 * coins, and slots 3 and 7 show fixed texts. Locked slots show a locked title and a hint.
 */
public void drawStatus2(Graphics g)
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
      drawText(g, 0, 61, 11, (new StringBuffer()).append(stringTable[202]).append(n).toString(), 2);
    }
    if (delay == 1)
    {
      drawText(g, 0, 61, 11,
        (new StringBuffer()).append("$").append(coins).append(" ").toString(), 2);
    }
    if (delay == 3)
    {
      drawText(g, 0, 64, 11,
        stringTable[241], 2);
    }
    if (delay == 7)
    {
      drawText(g, 0, 64, 11,
        stringTable[240], 2);
    }
    drawText(g, 1, 64, 1,
      stringTable[25 + delay], 2);
  } else
  {
    drawText(g, 1, 64, 1, stringTable[204], 2);
    if (delay == 7 || delay == 3)
    {
      if (delay == 7)
      {
        drawText(g, 0, 64, 11, stringTable[243], 2);
      } else {
        drawText(g, 0, 64, 11, stringTable[244], 2);
      }
    }
    else drawText(g, 0, 64, 11, stringTable[34], 2);
  }
}

/**
 * Draws the boss's charge-up marks: three squares of half-size size at (-20, +31), (0, +23) and
 * (+15, +38) pixels from the boss. The offsets are given in fixed point.
 */
public void drawRow(int size)
{
  drawSegment(size, playerX - 5120, playerY + 5888 + 2048);
  drawSegment(size, playerX, playerY + 5888);
  drawSegment(size, playerX + 3840, playerY + 5888 + 3840);
}

/**
 * Tests the three rays from drawThickLine against the hero. The middle ray is at the boss's x; the
 * two diagonals start 26 pixels (6656) to each side at the rays' top, 20 pixels (5120) below the
 * boss, and move outward one pixel per pixel of depth. With the hero 40 pixels below that point,
 * the left ray is at x - 16896, 66 pixels left. A hit sets flag 0x2000, removes all balls and
 * starts three bursts.
 */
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
      hero.addFlags(8192);
      enemyCount = 0;
      hitCount = 0;
      hitState = 3;
   }
}

/**
 * Adds up to count balls, stopping at 9 in play. Each one copies enemies[0] and takes the dx of a
 * random ball that existed before the call, plus a random offset from -ballSpeed() + 1 to
 * ballSpeed() for speeds up to 1408. Its speed is minus the magnitude of the first ball's speed.
 * At least one ball must be in play.
 */
public static void addBalls(int count, boolean fromLeft)
{
   int i = 0;
   while (i < count)
   {
      if (enemyCount >= 9) break;
      enemies[enemyCount] = new Enemy(enemies[0]);
      enemies[enemyCount].dx =
         enemies[(random.nextInt() & 0xFFF) % (enemyCount - i)].dx
         + (ballSpeed() -
         (random.nextInt() & 0xFFF) % (ballSpeed() * 2));
      enemies[enemyCount].speed = -Math.abs(enemies[0].speed);
      enemies[enemyCount].reset();
      enemies[enemyCount].fromLeft = fromLeft;
      ++enemyCount;
      ++i;
   }
}

/**
 * Grows the car one size, up to 4, and adds the flag tied to the new size; at size 4 it stays at 4
 * and re-adds flag 512.
 */
public static void growPaddle(Car car)
{
  if (car.carType < 4) ++car.carType;
  switch (car.carType)
  {
    case 1:
      car.addFlags(4096);
      break;
    case 2:
      car.addFlags(128);
      break;
    case 3:
      car.addFlags(1024);
      break;
    case 4:
      car.addFlags(512);
  }
}

/**
 * Shrinks the car one size, down to 0, and adds the flag tied to the new size; at size 0 flag 32
 * is added again.
 */
public static void shrinkPaddle(Car car)
{
  if (car.carType > 0) --car.carType;
  switch (car.carType)
  {
    case 0:
      car.addFlags(32);
      break;
    case 1:
      car.addFlags(64);
      break;
    case 2:
      car.addFlags(2048);
      break;
    case 3:
      car.addFlags(256);
  }
}

/**
 * A ball out at the top grows the hero and shrinks the boss; a ball out at the bottom does the
 * reverse.
 */
public static void swapPaddles()
{
  if (bossHit)
  {
    growPaddle(hero);
    shrinkPaddle(boss);
  }
  else
  {
    growPaddle(boss);
    shrinkPaddle(hero);
  }
}
public static boolean bossHit;

/**
 * Sets up the ending or bonus run from state 13. Stages above 4 become bonus level stageIndex - 5
 * in bonus mode, with delay 3, which loadStage checks. Stage 4 without bonusUnlocked goes back to
 * level select with the cursor on slot 6.
 */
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
  endSprite.hudIndex = 0;
  if (stageIndex == 4 && !bonusUnlocked)
  {
    gameState = 21;
    delay = 6;
  }
  else menuIndex = 0;
}

/** Draws a string table entry centred, one line per '*'-separated part. */
public static void drawMessage(Graphics g, int id,int y,int lineHeight)
{
  // Example: "AB*CD" at y 84 with lineHeight 10 draws "AB" at 84 and "CD" at 94.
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

/**
 * Filled panel with three outlines, each one pixel further out. drawRect covers w + 1 by h + 1
 * pixels, so the outer rectangle spans x - 2 to x + w + 2.
 */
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


public void loadResource(String path, int id)
{
   // Reads a resource pack into a new buffer of id bytes and installs it as Sprite.imageData. On
   // failure the buffer is installed anyway, zero-filled past whatever was read.
   resourceBuffer = new byte[id];
   try
   {
      InputStream is = path.getClass().getResourceAsStream(path);
      is.read(resourceBuffer);
      is.close();
      System.gc();
   }
   catch (Exception e) {}
   Sprite.imageData = resourceBuffer;
}

// Stage 2's boss charges (drawRow), then fires three rays down from its paddle;
// where they strike the paddle, bursts show.
public void fireRays(Graphics g)
{
   // The rays are placed from the boss position. The cycle repeats every 120 frames: frames 0 to
   // 29 grow the charge squares (size 0 to 4), frames 30 to 39 show the rays, and the hit test
   // runs once, at frame 30.
   playerX = boss.posX;
   playerY = boss.posY;
   if (balls[0] == null) initBalls();
   int step = ++roundTimer % 120;
   g.setColor(0xffff00);
   if (step < 30) drawRow(step / 6);
   else if (step < 40)
   {
      drawThickLine(g, -26, 20, -126, 120, 1);
      drawThickLine(g, -2, 20, -2, 120, 1);
      drawThickLine(g, 26, 20, 126, 120, 1);
      if (step == 30) checkBallHit();
   }
   // After a hit, a burst ball is placed at the hero every fourth frame. Five balls make a round
   // and hitState rounds remain, so three rounds take 15 placements over 60 frames.
   if (hitState > 0 && step % 4 == 0)
   {
      spawnBall(hitCount, hero.posX, hero.posY);
      if (++hitCount == 5)
      {
         hitCount = 0;
         hitState--;
      }
   }
   // Burst balls are drawn only while they are within half the hero's width of its position.
   for (int i = 0; i < 5; i++)
   {
      if (withinRadius(balls[i].posX, balls[i].posY, hero.posX, hero.posY, hero.width / 2)) balls[i].paint(g, false);
   }
}

/**
 * Fills a square of side 2 * size + 1 centred on the pixel (x >> 8, y >> 8); size 4 gives 9 by 9.
 */
public void drawSegment(int size, int x, int y)
{
   Sprite.screen.fillRect((x >> 8) - size, (y >> 8) - size, size * 2 + 1, size * 2 + 1);
}

// The record follows a finished stage.
public void refresh()
{
   saveProgress();
}

public void shutdown()
{
   // Saves, then sets gameState to -1 so run ends its loop and destroys the MIDlet.
   saveProgress();
   gameState = -1;
}
}
