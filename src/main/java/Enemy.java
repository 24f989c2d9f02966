// A ball: held on the paddle (dx is then its place on it) until fire, then it flies at
// speed along (dx, dy), bouncing on the walls, the paddle(s) and the bricks.
// Positions are 8.8 fixed point.
public class Enemy {
	public int posX, posY;
	public int dx, dy;
	public int speed;
	/**
	 * 640 is 2.5 pixels in 8.8.
	 */
	public int radius = 640;
	public int kind;
	public boolean fromLeft;
	public SpriteAnim anim = new SpriteAnim(GameScreen.bossSprite);

	public Enemy(int posX, int posY, int dx, int speed) {
		this.posX = posX;
		this.posY = posY;
		this.dx = dx;
		this.speed = speed;
	}

	public Enemy(Enemy other) {
		this(other.posX, other.posY, other.dx, other.speed);
		dy = other.dy;
		radius = other.radius;
		kind = other.kind;
	}

	public void launch(int vx, int push, boolean up) {
		dx = vx + push;
		// Keeps dy's size and only sets its way; normalise then scales both to speed.
		dy = up ? -Math.abs(dy) : Math.abs(dy);
		normalise();
	}

	// Serves the ball up along dx at its speed.
	public void reset() {
		// The sign of speed picks the way the ball serves, before speed is made positive.
		dy = speed;
		speed = Math.abs(speed);
		normalise();
	}

	private void normalise() {
		int length = GameScreen.isqrt(dx * dx + dy * dy);
		// A zero vector is left as it is rather than divided by zero.
		if (length != 0) {
			// For example, dx 300, dy 400 and speed 1000 give length 500, so dx becomes 600 and dy
			// 800.
			dx = dx * speed / length;
			dy = dy * speed / length;
		}
	}

	// One step: move, then bounce.
	public void update() {
		anim.setFrame(kind == 2304 ? 2 : kind == 2305 ? 6 : 0);
		// A held ball stays where the paddle puts it.
		if (this == GameScreen.hero.hook) {
			return;
		}
		// the fewer bricks are left, the faster; faster and slower capsules add to it
		speed = Math.max(256, GameScreen.ballSpeed() + 256 * GameScreen.chainCount);
		normalise();
		posX += dx;
		// Walls at 9 and 119 pixels; the sign test keeps a ball still overlapping a wall from
		// turning back into it.
		if (posX - radius < 9 << 8 && dx < 0 || posX + radius > 119 << 8 && dx > 0
				|| hitBrick(posX + GameScreen.sign(dx) * radius, posY)) {
			dx = -dx;
		}
		posY += dy;
		// The top at 15 holds only outside boss levels; there a ball may leave upward.
		if (!GameScreen.inGame && posY - radius < 15 << 8 && dy < 0
				|| hitBrick(posX, posY + GameScreen.sign(dy) * radius)) {
			dy = -dy;
		}
		bounce(GameScreen.hero, GameScreen.hero.getTopEdge(), true);
		if (GameScreen.boss != null) {
			bounce(GameScreen.boss, GameScreen.boss.posY + (8 << 8), false);
		}
	}

	// Breaks the brick at x, y; the fire ball (2304) goes through.
	private boolean hitBrick(int x, int y) {
		// For example, x at 34 pixels gives column (34 - 9) / 10 = 2.
		int tx = (x - 9 * 256) / (10 * 256);
		int ty = (y - 15 * 256) / (5 * 256);
		// The edges are tested apart because the division truncates toward zero, which would read
		// a point just left of or above the field as column or row 0.
		if (x < 9 * 256 || y < 15 * 256 || GameScreen.hud.getTile(tx, ty) <= 0) {
			return false;
		}
		GameScreen.hud.setTile(tx, ty, true, 0, true, true);
		// The fire ball breaks any brick, hard ones too, and flies on.
		return kind != 2304;
	}

	// Sends the ball back from a paddle's surface, at an angle from where it meets it.
	private void bounce(Car car, int surface, boolean up) {
		int edge = up ? posY + radius : posY - radius;
		// Only while moving toward the surface and when the edge crossed it in this step; edge -
		// dy is where it was before moving.
		if ((dy > 0) == up && (edge - dy - surface < 0) != (edge - surface < 0)
				&& posX + radius >= car.getLeftEdge() && posX - radius <= car.getRightEdge()) {
			// Only the hero's paddle with flags bit 2 holds a ball, and only one at a time.
			if (up && (car.flags & 2) != 0 && car.hook == null) {
				car.hook = this;
				// dx now keeps the ball's place from the paddle's middle.
				dx = posX - car.posX;
				return;
			}
			// At the paddle's end, an offset of width / 2, dx equals speed, as dy does: 45
			// degrees, before a quarter of the paddle's velocity adds on.
			dy = speed;
			launch((posX - car.posX) * 2 * speed / car.width, car.velocity >> 2, up);
			GameScreen.playEffect(1, 1);
		}
	}
}
