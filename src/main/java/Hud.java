import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The brick field: 11 x 16 bricks of 10 x 5 pixels from (9, 15). A level in levels.dat
// is a brick type (4: hard) and a capsule (as spawnFallingBonus takes it) for each brick,
// row by row.
public class Hud {
	/**
	 * 110 by 80 pixels from (9, 15), so the last column ends at 119, Enemy's right wall.
	 */
	public static final int COLUMNS = 11, ROWS = 16;

	public static Sprite hudSprite;
	public static SpriteAnim hudAnim;
	public static boolean randomMode, hidden, hudVisible, visible;
	public static int brickCount, bricksLeft;

	public Image image;
	public byte[] tiles = new byte[COLUMNS * ROWS];
	public byte[] bonuses = new byte[COLUMNS * ROWS];

	public void setLevel(int level) {
		if (randomMode) {
			for (int i = 0; i < COLUMNS * 8; i++) {
				// The mask keeps the value non-negative before % 5, giving types 0 (none) to 4
				// (hard), in the top 8 rows only.
				tiles[i] = (byte) ((GameScreen.random.nextInt() & 0xFFF) % 5);
				// One brick in 16 holds capsule 20.
				bonuses[i] = (byte) ((GameScreen.random.nextInt() & 0xF) == 0 ? 20 : 0);
			}
		} else {
			try {
				DataInputStream in = new DataInputStream(getClass().getResourceAsStream("levels.dat"));
				// Each level is 176 type bytes, then 176 capsule bytes.
				in.skipBytes(GameScreen.levelOffsets[level]);
				in.readFully(tiles);
				in.readFully(bonuses);
				in.close();
			} catch (Exception e) {
			}
		}
		// Hard bricks count too.
		brickCount = 0;
		for (int i = 0; i < tiles.length; i++) {
			if (tiles[i] > 0) {
				brickCount++;
			}
		}
		bricksLeft = brickCount;
	}

	public byte getTile(int x, int y) {
		// Outside the field reads as empty, so callers may probe past its edge.
		if (x < 0 || x >= COLUMNS || y < 0 || y >= ROWS) {
			return 0;
		}
		return tiles[y * COLUMNS + x];
	}

	// Breaks the brick at x, y (a hard one only when broken is set) into type;
	// drop lets it drop its capsule, puff shows its puff.
	public void setTile(int x, int y, boolean broken, int type, boolean drop, boolean puff) {
		GameScreen.playEffect(3, 1);
		// There is no bounds check here, so x and y must lie in the field. The sound plays even
		// when a hard brick holds.
		if (!broken && tiles[y * COLUMNS + x] == 4) {
			return;
		}
		tiles[y * COLUMNS + x] = (byte) type;
		bricksLeft--;
		// Top-left pixel: brick (2, 5) gives (29, 40).
		int px = 9 + x * 10, py = 15 + y * 5;
		if (drop) {
			GameScreen.spawnFallingBonus(bonuses[y * COLUMNS + x], px << 8, py << 8);
		}
		if (puff && hudSprite.animTable.length > 8) {
			SpriteAnim part = new SpriteAnim(hudSprite);
			part.setFrame(4);
			part.setPosition(px << 8, py << 8);
			GameScreen.addParticle(part);
		}
	}

	// The level's frame, then the bricks; top adds the top bar.
	public void drawHud(Graphics g, boolean top) {
		g.setClip(0, 0, 128, 160);
		g.drawImage(image, 0, 0, 0);
		Sprite.screen = g;
		for (int i = 0; i < tiles.length; i++) {
			if (tiles[i] > 0) {
				// drawMode takes the brick type and is set back to 0 after the loop.
				hudSprite.drawMode = tiles[i];
				hudAnim.setFrame(tiles[i] - 1);
				hudAnim.setPosition((9 + i % COLUMNS * 10) << 8, (15 + i / COLUMNS * 5) << 8);
				hudAnim.draw(0, 0, 0, false, false);
			}
		}
		hudSprite.drawMode = 0;
		if (top) {
			GameScreen.drawScore();
		}
	}
}
