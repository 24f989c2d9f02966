/*
 * Models the player's paddle in 8.8 fixed point, where 256 units make one pixel and posX is the
 * paddle's centre. update moves the paddle, keeps it inside the field, carries an attached Enemy
 * in hook, expires timed flag states and then calls updateMarkers. updateMarkers moves the marker
 * shots upward, clears HUD tiles they hit, and can turn every enemy toward the hero. paint draws
 * the paddle from paddleSprites and the three SpriteAnim overlays, with blinking, a bounce offset
 * and extras chosen by flag bits. The sprites, marker arrays and timers are static, so every Car
 * shares them, and initSprites must run before paint.
 */
import javax.microedition.lcdui.Graphics;

public class Car {
	/**
	 * Both positions are 8.8 fixed point, and posX is the centre: getLeftEdge and getRightEdge
	 * subtract and add width/2.
	 */
	public int posX, posY;
	public int velocity;
	public int width;
	/**
	 * addFlags ORs bits into both fields, and update copies flagBits back into flags each time a
	 * timed state expires.
	 */
	public int flags, flagBits;
	public int timer;
	public int frame;
	/**
	 * 0 means idle; 1 or 2 is set by addFlags and counted down by timer in update.
	 */
	public int state;

	public static Sprite brakeSprites;
	public static Sprite paddleSprites;
	public static Sprite leftArrowSprites;
	public static Sprite trackSprites;

	public static boolean loaded = false;
	public static boolean keyHeld;
	public static SpriteAnim leftArrowAnim;
	public static SpriteAnim rightArrowAnim;
	public static SpriteAnim brakeAnim;
	public boolean rightFlash;
	public boolean brakeFlash;

	public static boolean paused = false;

	/**
	 * The enemy resting on the paddle. update keeps it positioned above the paddle, and
	 * releaseHook launches it and clears this field.
	 */
	public Enemy hook;

	public boolean justReset = false;
	/**
	 * paint adds bounceSpeed to bounceOffset each frame and lifts posY by that many pixels.
	 * spawnMarker sets it to -3 to start a recoil.
	 */
	public int bounceOffset = 0;
	public int bounceSpeed = 0;
	public int carType;

	public Car() {
		// positions are 8.8 fixed point
		posX = 64 << 8;
		// 126 px is the same bottom row that paint uses for the lower paddle.
		posY = 126 << 8;
		carType = 2;
		width = GameScreen.paddleWidths[carType] << 8;
		rightFlash = false;
		brakeFlash = false;
		frame = 0;
	}

	public static void initSprites() {
		// paint uses these statics, so this must be called before any paddle is drawn.
		// rightArrowAnim plays brakeSprites and brakeAnim plays trackSprites.
		leftArrowSprites = new Sprite(27509);
		paddleSprites = new Sprite(27693);
		brakeSprites = new Sprite(28011);
		trackSprites = new Sprite(28450);
		leftArrowAnim = new SpriteAnim(leftArrowSprites);
		rightArrowAnim = new SpriteAnim(brakeSprites);
		brakeAnim = new SpriteAnim(trackSprites);
	}

	public void accelerate(boolean left) {
		// Left gives +1, so posX grows in update.
		int direction = left ? 1 : -1;
		// From rest, velocity becomes ±1, and the check at the end scales it to ±512 (2 px per
		// frame).
		if (velocity == 0)
			velocity = direction;
		else {
			// If a step would shrink the magnitude, the direction is reversed, so the sign flips
			// first and speed is kept. For example, 768 steered with left=false becomes -768 and
			// then -1024.
			if (Math.abs(velocity + (256 * direction)) < Math.abs(velocity))
				velocity = -velocity;
			velocity += (256 * direction);
			// The speed is capped at 6 px per frame (1536).
			if (Math.abs(velocity) > 6 * 256)
				velocity = direction * 6 * 256;
		}

		if (Math.abs(velocity) == 1)
			velocity *= 0x200;
	}

	public void stopSteering(boolean left) {
		// The argument is ignored; the paddle simply stops.
		velocity = 0;
	}

	public void releaseHook() {

		// Requires hook to be non-null. The horizontal speed grows with the distance from the
		// paddle centre: at the right edge the offset is width/2, which gives hook.speed, and at
		// the centre it gives 0. A quarter of the paddle velocity becomes the second launch value.
		hook.dy = hook.speed;
		hook.launch((hook.posX - posX) * 2 * hook.speed / this.width,
				(velocity >> 2), true);
		hook = null;
		GameScreen.playEffect(-1, 1);

	}

	public void update() {

		if (hook != null) {

			// hook.dx is the enemy's offset from the paddle centre. It is clamped so the enemy's
			// radius stays between the walls at 9 px and 119 px.
			if ((posX + hook.dx) + hook.radius >= (119 * 256)) {
				hook.dx = ((119) * 256) - posX - hook.radius - 256;
			}
			if ((posX + hook.dx) - hook.radius < (9 * 256))
				hook.dx = ((9) * 256) - posX + hook.radius;

			hook.posX = posX + hook.dx - 256;
			// Kinds 2304 and 2305 also get a fixed animation frame (2 or 6) while carried. Every
			// kind sits radius plus 2 px above posY.
			if (hook.kind != 2304 && hook.kind != 2305) {
				hook.posY = (posY - (hook.radius) - 256 * 2);

			} else {
				if (hook.kind == 2304) {
					hook.anim.setFrame(2);
				} else {
					hook.anim.setFrame(6);
				}
				hook.posY = (posY - (hook.radius) - 256 * 2);
			}
		}
		// width is recomputed every frame, so a change to carType takes effect at once.
		width = GameScreen.paddleWidths[carType] << 8;
		// timer goes 1..11, so a state lasts 11 updates. Then state 2 drops to 1 when bit 0x01 of
		// flagBits is clear, and otherwise goes to 0; state 1 goes to 0.
		if (state != 0)
			if (++timer > 10) {
				timer = 0;
				if (state == 2 && (flagBits & 0x01) == 0)
					state = 1;
				else
					state = 0;

				flags = flagBits;
			}

		posX += velocity;
		// The left edge is clamped back to 8 px and movement stops.
		if ((posX - width / 2) < (8 * 256)) {
			posX = ((9) * 256) + width / 2 - 256;
			stopSteering(false);
		}
		if ((posX + width / 2) > (121 * 256)) {
			// This equals 121 px minus width/2, which puts the right edge exactly on the 121 px
			// limit.
			posX = ((119) * 256) - (width / 2) + 256 * 2;
			stopSteering(true);
		}
		// With no key down, velocity is cleared, so the paddle only moves while a key is held.
		if (GameScreen.keyState == 0) {
			velocity = 0;
		}

		updateMarkers();

	}

	public void updateMarkers() {

		// steer every enemy towards the hero, keeping its speed
		if (searchTimer == 10)
			for (int i1 = 0; i1 < GameScreen.enemyCount; i1++) {
				// Runs only on the update where searchTimer equals 10. Each enemy's velocity is
				// turned toward the hero at its current speed: a vector to the hero of (30,40) has
				// length 50, and an enemy speed of 5 gives (3,4).
				int x = (GameScreen.hero.posX - GameScreen.enemies[i1].posX);
				int y = (GameScreen.hero.posY - GameScreen.enemies[i1].posY);

				int speed = GameScreen.isqrt(x * x + y * y);
				int speed2 = GameScreen.isqrt(GameScreen.enemies[i1].dx
						* GameScreen.enemies[i1].dx + GameScreen.enemies[i1].dy
						* GameScreen.enemies[i1].dy);
				// An enemy on the hero's position ends the whole call. searchTimer stays at 10, so
				// the steering is retried on the next update.
				if (speed == 0) {

					return;
				}

				int x1 = x * (speed2) / speed;
				int y1 = y * (speed2) / speed;

				GameScreen.enemies[i1].dx = (x1);
				GameScreen.enemies[i1].dy = (y1);

			}
		// Reaching 0 lets spawnMarker arm the steering again.
		if (searchTimer > 0) {
			searchTimer--;
		}
		// Four slots per side. A positive Y means the marker is in flight, and -1 means the slot
		// is free.
		for (int i = 0; i < 4; i++) {

			if (markerLeftY[i] > 0) {

				// Markers rise 5 px per update.
				markerLeftY[i] -= 5 * 256;

				// Converts to HUD tile cells 10 px wide starting at x 9 px and 5 px tall starting
				// at y 15 px. For example, x 29 px gives column 2.
				int tX = (markerLeftX[i] - (9 * 256)) / (10 * 256);
				int tY = (markerLeftY[i] - (15 * 256)) / (5 * 256);
				byte b = GameScreen.hud.getTile(tX, tY);

				// Any tile above 0 stops the marker. Tile 4 is set with false and every other tile
				// with true, and either way the slot is freed.
				if (b > 0 && b != 4) {

					GameScreen.hud.setTile(tX, tY, true, 0, false, false);
					markerLeftY[i] = -1;
				} else if (b > 0 && b == 4) {
					GameScreen.hud.setTile(tX, tY, false, 0, false, false);
					markerLeftY[i] = -1;
				}

			} else {
				// A marker that reached 0 or went below it is normalised to -1, the free value.
				markerLeftY[i] = -1;
			}
			// The right-hand marker follows the same steps as the left.
			if (markerRightY[i] > 0) {

				markerRightY[i] -= 5 * 256;

				int tX = (markerRightX[i] - (9 * 256)) / (10 * 256);
				int tY = (markerRightY[i] - (15 * 256)) / (5 * 256);
				byte b = GameScreen.hud.getTile(tX, tY);
				if (b > 0 && b != 4) {
					GameScreen.hud.setTile(tX, tY, true, 0, false, false);
					markerRightY[i] = -1;
				} else if (b > 0 && b == 4) {

					GameScreen.hud.setTile(tX, tY, false, 0, false, false);
					markerRightY[i] = -1;
				}

			} else {
				markerRightY[i] = -1;
			}

		} // end for

	}

	public void drawMarkers(Graphics g) {
		// Markers are shown only while flag bit 8 is set.
		if ((flags & 8) == 0)
			return;

		for (int i = 0; i < 4; i++) {

			// Markers are drawn only below y 15 px, as a 5 px streak: yellow in the centre with a
			// red line on each side.
			if (markerLeftY[i] > 0 && (markerLeftY[i] >> 8) > (15)) {
				g.setColor(0xffff00);
				g.drawLine((markerLeftX[i] >> 8), (markerLeftY[i] >> 8),
						(markerLeftX[i] >> 8), (markerLeftY[i] >> 8) + 5);
				g.setColor(0xff0000);
				g.drawLine( 1+(markerLeftX[i] >> 8), (markerLeftY[i] >> 8),
			1+		(markerLeftX[i] >> 8), (markerLeftY[i] >> 8) + 5);
				g.drawLine( -1+(markerLeftX[i] >> 8), (markerLeftY[i] >> 8),
						-1+(markerLeftX[i] >> 8), (markerLeftY[i] >> 8) + 5);
			}

			if (markerRightY[i] > 0 && (markerRightY[i] >> 8) > (15)) {
				g.setColor(0xffff00);
				g.drawLine((markerRightX[i] >> 8), (markerRightY[i] >> 8),
						(markerRightX[i] >> 8), (markerRightY[i] >> 8) + 5);
				g.setColor(0xff0000);
				
				g.drawLine( 1+(markerRightX[i] >> 8), (markerRightY[i] >> 8),
				1+		(markerRightX[i] >> 8), (markerRightY[i] >> 8) + 5);
				g.drawLine( -1+(markerRightX[i] >> 8), (markerRightY[i] >> 8),
						-1+(markerRightX[i] >> 8), (markerRightY[i] >> 8) + 5);
				

			}
		}
	}

	/**
	 * These are parallel static arrays indexed by slot. X and Y are in 8.8, and a Y of -1 marks a
	 * free slot.
	 */
	public static int[] markerLeftX;
	public static int[] markerLeftY;
	public static int[] markerRightX;
	public static int[] markerRightY;
	public static int tickCount = 0;

	public static int selectedIndex = -1;
	/**
	 * spawnMarker sets this to 10, which triggers the enemy steering in updateMarkers, and it then
	 * counts down to 0.
	 */
	public static int searchTimer = 0;
	/**
	 * Holds milliseconds, and spawnMarker requires more than 200 ms between shots.
	 */
	public static long lastSpawnTime = 0;

	/**
	 * Flips on every shot, so shots alternate between the left and right side.
	 */
	public static boolean spawnOnLeft = false;

	public void spawnMarker() {

		if ((flags & 8) != 0) {
			// Uses the first slot whose left and right markers are both free. Only one marker is
			// fired per call because of the return.
			for (int i = 0; i < 4; i++) {

				if (markerLeftY[i] == -1 && markerRightY[i] == -1
						&& System.currentTimeMillis() - lastSpawnTime > 200) {

					GameScreen.playEffect(23, 1);
					lastSpawnTime = System.currentTimeMillis();
					int left = (posX >> 8) - GameScreen.paddleWidths[carType]
							/ 2;
					int right = (posX >> 8)
							+ GameScreen.paddleWidths[carType] / 2;
					// The shot starts 6 px inside the left end or 7 px inside the right end of the
					// paddle.
					markerLeftX[i] = (left + 6) << 8;
					markerRightX[i] = (right - 7) << 8;

					spawnOnLeft = !spawnOnLeft;

					markerLeftY[i] = -1;
					markerRightY[i] = -1;

					if (spawnOnLeft) {
						markerLeftY[i] = ((posY - (6))
								);
					} else {
						// Right-side shots start 10 px lower than left-side ones.
						markerRightY[i] = (((posY - (6)) + 256 * 10)
								);
					}

					// Starts the paint recoil: bounceOffset begins at -3 px.
					justReset = true;
					bounceOffset = -3;
					return;
				}

			}
		}

		// With flag 16, the enemy steering is armed when idle. It is not armed while flag 2 is set
		// and the hero carries a hook.
		if ((flags & 16) != 0) {
			if (searchTimer == 0) {

				if ((flags & 2) != 0 && GameScreen.hero.hook != null)
					return;
				searchTimer = 10;

			}
		}

	}

	public void addFlags(int flags) {
		// If any requested bit is already active, the whole call is ignored.
		if ((flags & this.flags) != 0)

			return;
		this.flagBits |= flags;
		this.flags |= flags;
		// Bits of 32 or more start state 1 and smaller bits start state 2, and the 11-update
		// countdown restarts. For example, addFlags(8) gives state 2.
		if (flags >= 32) {
			state = 1;
		} else
			state = 2;

		timer = 0;
	}

	public void paint(Graphics g, boolean isTop) {

		// blinking while the flag is set
		if ((flags & 0x00004000) != 0) {
			// frame advances only in game state 5, so the blink freezes elsewhere.
			if (GameScreen.gameState == 5) {
				frame++;
			}

			// In a 104-frame cycle, frames 0-11 flicker (hidden when frame%6 < 3), 12-51 are
			// hidden, 52-63 flicker and 64-103 are shown.
			if (frame % 104 < 12) {
				if (frame % 6 < 3)

					return;
			} else {
				if (frame % 104 < 12 + 40) {

					return;
				} else if (frame % 104 < 12 + 52) {
					if (frame % 6 < 3)
						return;
				}

			}

		}

		g.setColor(0xffffff);

		int bounceShift = 0;
		if (justReset) {

			justReset = false;
			bounceOffset += bounceSpeed;
			// The bounce is converted to 8.8 so it can be subtracted from posY.
			bounceShift = (bounceOffset) << 8;

		} else if (bounceOffset != 0) {

			bounceOffset += bounceSpeed;

			bounceShift = (bounceOffset << 8);
		}
		// The top paddle sits at 17 px and the bottom one at 126 px. In game states 50 and 51, the
		// bottom paddle keeps its current posY.
		if (isTop) {
			posY = (256 * 17) - bounceShift;
		} else

		{
			if (GameScreen.gameState != 50
					&& GameScreen.gameState != 51) {
				posY = (126 << 8) - bounceShift;
			}
		}
		drawMarkers(g);

		int c1 = 0x0012ffff;
		int c2 = 0x000444ff;
		int c3 = 0x0012ffff;
		// The bar colours swap when the paddle rests at its row with no bounce.
		if (posY == 126 << 8 || (posY == 256 * 17 && isTop)) {
			c1 = 0x000444ff;
			c2 = 0x0012ffff;
			c3 = 0x000444ff;

		}

		Sprite.screen = g;
		// Only paddle types 0 to 4 are drawn.
		if (carType >= 0 && carType < 5) {
			paddleSprites.hudIndex = 0;
			int left = ((posX >> 8) - (GameScreen.paddleWidths[carType]) / 2);
			int right = ((posX >> 8) + (GameScreen.paddleWidths[carType]) / 2);
			int top = posY >> 8;

			int lineTop = top;
			if (isTop)
				lineTop += 5;

			g.setColor(c1);
			g.drawLine(left + 5, lineTop, right - 6, lineTop);
			g.setColor(c2);
			g.drawLine(left + 5, lineTop + 1, right - 6, lineTop + 1);
			g.setColor(c3);
			g.drawLine(left + 5, lineTop + 2, right - 6, lineTop + 2);

			int k2 = 0;

			int j2 = isTop ? 1 : 2;

			if (carType != 0) {

				// middle segments
				int num = (GameScreen.paddleWidths[carType] - 20) / 2;

				// Fills the span between the 10 px caps with 2 px segments; a width of 40 gives 10
				// segments. Type 0 gets no segments or inner caps.
				for (int m = 0; m < num; m++) {

					if (isTop) {

						paddleSprites.drawFrame(

						2, left + 10 + m * 2, top + j2, 0);

					} else {
						paddleSprites.drawFrame(

						3, left + 10 + m * 2, top + j2, 0);
					}
				}

				if (isTop) {

					paddleSprites.drawFrame(4, left + k2 + 10, top + j2, 0);
					paddleSprites.drawFrame(4, right - k2 - 10 - 1, top + j2, 0);
				} else {

					paddleSprites.drawFrame(1, left + k2 + 10 - 1, top + j2, 0);
					paddleSprites.drawFrame(1, right - k2 - 10, top + j2, 0);
				}
			}

			k2 = 0;

			j2 = isTop ? 1 : 0;

			if (isTop) {

				// End caps are 10 px wide, and top and bottom use different frames.
				paddleSprites.drawFrame(6, left + k2, top + j2, 0);
				paddleSprites.drawFrame(7, right - 10 + k2, top + j2, 0);
			} else {
				paddleSprites.drawFrame(0, left + k2, top + j2, 0);
				paddleSprites.drawFrame(5, right - 10 + k2, top + j2, 0);
			}

			int k1 = isTop ? -3 : 0;

			// The side of the direction arrow follows the sign of velocity: positive draws at the
			// left end, negative at the right end flipped.
			if (velocity > 0) {
				leftArrowAnim.setFrame(0);
				leftArrowAnim.setPosition((left + 2) << 8, (top + 4 + k1) << 8);
				leftArrowAnim.draw(0, 0, 1, true, false);
			}

			if (velocity < 0) {
				leftArrowAnim.setFrame(0);

				leftArrowAnim.setPosition((right - 2) << 8,
						((top + 4 + k1) << 8));

				leftArrowAnim.draw(0, 0, 0, true, false);

			}
			// Flag 2 overlay. A pending rightFlash hides it and switches to animation 1 for one
			// call.
			if ((flags & 2) != 0) {

				if (rightFlash) {
					rightArrowAnim.hidden = true;
					rightArrowAnim.setFrame(1);
					rightFlash = false;

				} else {
					rightArrowAnim.hidden = false;
					rightArrowAnim.setFrame(0);
				}
				rightArrowAnim.setPosition((left + k2) << 8, (top + k1) << 8);
				rightArrowAnim.draw(0, 0, 0, true, false);
				rightArrowAnim.setPosition((right - 10 + k2) << 8, (top + k1)
						<< 8);
				rightArrowAnim.draw(0, 0, 1, true, false);

				// frameIndex 2 is animation 1. From its fourth sub-frame on, red lines are added
				// if the paddle is at least 33 px wide.
				if (rightArrowAnim.frameIndex == 2) {
					if (rightArrowAnim.subFrame >= 3) {

						if((GameScreen.paddleWidths[carType] - 30) / 3>0){

						g.setColor(0xfa2237);
						g.drawLine(left + 5, top - 1, right - 6, top - 1);
						g.setColor(0xfa2237);
						g.drawLine(right + 5, top - 1, right - 6, top - 1);
						g.setColor(0xff9664);
						g.drawLine(left + 5, top, left, top);
						}

					}
				} else {
					g.setColor(0xfa2237);
					g.drawLine(left + 9, top, right - 9 + 1, top);
					g.setColor(0xff9664);
					g.drawLine(left + 9, top + 1, right - 9 + 1, top + 1);
					g.setColor(0xfcdaff);
					g.drawLine(left + 9, top + 2, right - 9 + 1, top + 2);
				}
			}

			// Flag 8 overlay at both ends, with the same one-call flash handling as above.
			if ((flags & 8) != 0) {

				if (brakeFlash) {
					brakeAnim.hidden = true;
					brakeAnim.setFrame(1);
					brakeFlash = false;
				} else {
					brakeAnim.hidden = false;
					brakeAnim.setFrame(0);
				}

				brakeAnim.setPosition((left + 3) << 8, (top - 3) << 8);
				brakeAnim.draw(0, 0, 0, true, false);

				brakeAnim.setPosition((right - 10 + 1) << 8, (top - 3) << 8);
				brakeAnim.draw(0, 0, 1, true, false);
			}

		}

	}

	/**
	 * The edges form the hit box in 8.8: top 1 px above posY and bottom 10 px below it.
	 */
	public final int getLeftEdge() {
		return posX - width / 2;
	}

	public final int getRightEdge() {
		return posX + width / 2;
	}

	public final int getTopEdge() {
		return posY - 256;
	}

	public final int getBottomEdge() {
		return posY + (10 << 8);
	}

}
