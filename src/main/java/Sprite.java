import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// A sprite read from a sprite pack (/l1../l4) at an offset:
//   frame count, then 4 bytes a frame (width, height, 0, 0; the second half holds the flipped frames),
//   palette count, then 3 bytes a colour (drawMode picks one),
//   animation count, then 2 bytes an animation (steps, first step),
//   step count, then 4 bytes a step (frame, delay, 0, 0).
// The packs' art is missing: a frame is drawn as a plain block of its size in the palette's
// colour, and text with the device font.
public class Sprite {

	public static byte[] imageData;
	public static Graphics screen;

	public byte[] frameData;
	public int[] palette;
	public byte[] animTable;
	public byte[] animFrameData;
	public int drawMode;
	public int hudIndex;

	public Sprite(int offset) {
		frameData = read(offset, 4);
		offset += 1 + frameData.length;
		palette = new int[imageData[offset++] & 0xFF];
		for (int i = 0; i < palette.length; i++, offset += 3) {
			palette[i] = (imageData[offset] & 0xFF) << 16 | (imageData[offset + 1] & 0xFF) << 8 | imageData[offset + 2] & 0xFF;
		}
		animTable = read(offset, 2);
		offset += 1 + animTable.length;
		animFrameData = read(offset, 4);
	}

	private static byte[] read(int offset, int size) {
		byte[] data = new byte[(imageData[offset] & 0xFF) * size];
		System.arraycopy(imageData, offset + 1, data, 0, data.length);
		return data;
	}

	public void selectFrame(int anim, int step) {
		hudIndex = animFrameData[(animTable[anim + 1] + step) * 4];
	}

	// Draws frame n (-1: the current one) with its top left corner at x, y.
	public void drawFrame(int n, int x, int y, int flags) {
		if (n >= 0) {
			hudIndex = n;
		}
		screen.setColor(palette[drawMode]);
		screen.fillRect(x, y, getWidth(), getHeight());
	}

	public int getWidth() {
		return frameData[hudIndex * 4] & 0xFF;
	}

	public int getHeight() {
		return frameData[hudIndex * 4 + 1] & 0xFF;
	}

	public void drawText(Graphics g, String text, int x, int y, int align) {
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(palette[drawMode]);
		g.drawString(text, x, y + getHeight(), align | Graphics.BASELINE);
	}
}
