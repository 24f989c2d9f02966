import javax.microedition.lcdui.Graphics;

// A burst where stage 2's rays strike the paddle: a Car, so that growPaddle grows it,
// drawn by its animation until it has run subFrame up to its end.
public class Ball extends Car {
	public SpriteAnim anim;
	public int subFrame = 12;

	public Ball(Sprite sprite) {
		anim = new SpriteAnim(sprite);
	}

	public void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	public void paint(Graphics g, boolean isTop) {
		// Starts at 12, so a burst draws nothing until subFrame is set lower; each paint draws one
		// frame and counts it up.
		if (subFrame < 12) {
			anim.setFrame(carType);
			anim.setPosition(posX, posY);
			anim.draw(0, 0, 0, false, false);
			subFrame++;
		}
	}
}
