// A falling capsule: made on a sprite (endSprite), its animation is its type.
// Positions are 8.8 fixed point, x, y its top left corner.
public class SpriteImage {
	public int type, x, y;
	public SpriteAnim sprite;

	public SpriteImage(Sprite sprites) {
		sprite = new SpriteAnim(sprites);
	}

	// Falls (unless frozen) and draws.
	public void update(boolean freeze) {
		if (!freeze) {
			y += 512;
		}
		sprite.sprites.drawMode = type;
		sprite.setPosition(x, y);
		sprite.draw(0, 0, 0, !freeze, false);
	}

	public boolean isDone() {
		return (y >> 8) + sprite.sprites.getHeight() >= 135;
	}

	public boolean collect(Car car) {
		return collides(x, y, sprite.sprites.getWidth(), sprite.sprites.getHeight(), car);
	}

	// Whether a w x h box at x, y (8.8) meets the paddle.
	public static boolean collides(int x, int y, int w, int h, Car car) {
		return x + (w << 8) >= car.getLeftEdge() && x <= car.getRightEdge()
				&& y + (h << 8) >= car.getTopEdge() && y <= car.getBottomEdge();
	}
}
