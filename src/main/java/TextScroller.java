/*
 * Text box whose lines scroll one at a time. handleKey moves the first visible line within the
 * lines added, update eases the pixel scroll toward it, and render darkens the box and draws each
 * line that fits wholly inside it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextScroller {

	public boolean active;
	public int offset;           // 绘制时加在x上，用于滑入滑出
	private int x;
	private int y;
	private int width;
	private int height;
	private Font font;
	private int colour = 0xFFFFFF;
	private Vector lines = new Vector();
	private int top;             // 第一行可见行
	private int shown;           // 平滑滚动的当前像素位置

	public void setBounds(int x, int y, int w, int h, int arcW, int arcH) {
		this.x = x;
		this.y = y;
		this.width = w;
		this.height = h;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public void setColor(int colour) {
		this.colour = colour;
	}

	public void reset() {
		lines.removeAllElements();
		offset = 0;
		top = 0;
		shown = 0;
	}

	public void add(short[] line) {
		lines.addElement(line);
	}

	/** Moves the text a step toward the chosen line. */
	public void update() {
		int target = top * lineHeight();
		// Halves the distance each frame: from 0 toward 32 it goes 16, 24, 28, 30, 31, and then
		// the step is 0, so it snaps to 32.
		int step = (target - shown) / 2;
		shown = step == 0 ? target : shown + step;
	}

	public void render() {
		int lineHeight = lineHeight();
		int left = x + offset;
		// Any non-zero mode darkens the area behind the text.
		Painter.fillRect(left, y, width, height, 16, 0, 0);
		for (int i = 0; i < lines.size(); i++) {
			int lineY = y + 4 + i * lineHeight - shown;
			if (lineY >= y && lineY + lineHeight <= y + height) {
				Painter.drawText((short[]) lines.elementAt(i), 0, -1, left + 4, lineY, font, colour, false, false);
			}
		}
	}

	/** UP/'2' and DOWN/'8' scroll a line while the text does not fit. */
	public void handleKey(int type, int key) {
		if (type != 0) {
			return;
		}
		// Number of whole lines that fit inside the box after 8 pixels of padding.
		int fits = (height - 8) / lineHeight();
		if ((key == 16 || key == 3) && top > 0) {
			top--;
		} else if ((key == 17 || key == 9) && top + fits < lines.size()) {
			top++;
		}
	}

	public void release() {
		lines.removeAllElements();
	}

	private int lineHeight() {
		return (font == null ? Painter.getFont() : font).getHeight();
	}
}
