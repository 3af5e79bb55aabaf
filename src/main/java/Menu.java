/**
 * A vertical list of up to eight rows, each made of up to two image layers placed side by side and
 * centred on x. The owner calls update each frame for the blink timer, draw to paint, and
 * handleKey with BaseCanvas key codes.
 */
public final class Menu {

	public boolean active;
	public boolean wrapAround;          // 上下键是否循环
	public int columns;
	public int rows;
	public int spacing;                 // 行距
	public int x;                       // 各行以x为中心
	public int y;                       // 第一行的y
	public int selected;
	public int focus;
	public int lastSelected;
	public int lastFocus;
	public int[][] imageIds = new int[8][2];           // 每行两层图片，-1为空
	public int[][][] srcPositions = new int[8][2][2];  // 每层在图片中的x、y
	public int[][][] srcSizes = new int[8][2][2];      // 每层的宽、高
	public boolean[] enabled = new boolean[8];
	private int blink;

	public void update() {
		blink++;
	}

	public void draw() {
		for (int row = 0; row < rows; row++) {
			if (!enabled[row]) {
				continue;
			}
			int rowW = srcSizes[row][0][0] + srcSizes[row][1][0];
			int rowX = x - rowW / 2;
			int rowY = y + row * spacing;
			// dx advances by a layer's width even when that layer is empty, so an empty first
			// layer leaves a gap.
			for (int layer = 0, dx = rowX; layer < 2; dx += srcSizes[row][layer][0], layer++) {
				if (imageIds[row][layer] >= 0) {
					Painter.drawSprite(dx, rowY, srcSizes[row][layer][0], srcSizes[row][layer][1], ImageLoader.load(imageIds[row][layer]), srcPositions[row][layer][0], srcPositions[row][layer][1], 1, 0, 0);
				}
			}
			if (row == selected) {
				// 选中行：闪烁的白框
				int colour = (blink & 4) == 0 ? 0xFFFFFF : 0xFFD000;
				int h = srcSizes[row][0][1];
				Painter.fillRect(rowX - 2, rowY - 2, rowW + 4, 2, 0, colour, 0);
				Painter.fillRect(rowX - 2, rowY + h, rowW + 4, 2, 0, colour, 0);
				Painter.fillRect(rowX - 2, rowY, 2, h, 0, colour, 0);
				Painter.fillRect(rowX + rowW, rowY, 2, h, 0, colour, 0);
			}
		}
	}

	/** Returns 3 for select (13, 21), 2 for back (20), 1 when the selection moved, else 0. */
	public int handleKey(int type, int key) {
		// Only presses count; held-key repeats and releases are ignored, so holding a key moves
		// one row.
		if (type != 0) {
			return 0;
		}
		if (key == 13 || key == 21) {
			return 3;
		}
		if (key == 20) {
			return 2;
		}
		int step = (key == 16 || key == 3) ? -1 : ((key == 17 || key == 9) ? 1 : 0);
		if (step == 0) {
			return 0;
		}
		int next = selected + step;
		if (next < 0 || next >= rows) {
			if (!wrapAround) {
				return 0;
			}
			// Example: 4 rows, row 0 selected, step -1 gives -1, which wraps to 3.
			next = (next + rows) % rows;
		}
		selected = next;
		return 1;
	}
}
