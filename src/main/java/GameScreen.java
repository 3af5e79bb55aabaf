/*
 * Runs the title screen as a small state machine: onStart() sets it up, update() advances it once
 * per tick, render() draws it, and handleKey() and onTransition() change it. The main menu moves
 * through states 1 to 5: slide out, sub-screen enters, sub-screen idles, sub-screen exits, menu
 * slides back. Menu items 0 and 1 instead go through startTransition into state 6, which shows
 * level selection and then item selection before transition 1 starts a RaceScreen. A modal dialog,
 * set by showingDialog and dialogType, takes priority in render, update and handleKey. The shared
 * tick counter is reset to 0 whenever a selection changes, so the first four ticks after a change
 * play a crossfade.
 */
import javax.microedition.io.ConnectionNotFoundException;

public final class GameScreen extends BaseCanvas {

	/**
	 * Copied from menu.selected only while state is 0, so it still names the entered sub-screen
	 * after the menu is rebuilt for the options page or hidden behind a text page.
	 */
	private int selectedIndex;   // 主菜单当前选中项
	/**
	 * Values used: 0 main menu, 1 menu slides out, 2 sub-screen enters, 3 sub-screen idle, 4
	 * sub-screen exits, 5 menu slides back in, 6 level/item detail.
	 */
	private int state;           // 界面状态
	/**
	 * Counts update ticks inside the animated states 1, 2, 4 and 5 and is set back to 0 on every
	 * state change, so render can use it as the animation phase.
	 */
	private int frameCount;      // 动画帧计数
	/**
	 * false shows the 4x2 level grid with the rotating preview, true shows the item page with stat
	 * bars; only onTransition case 2 flips it.
	 */
	private boolean detailMode;  // 是否进入详情模式（选关详情/道具详情）
	/**
	 * While lastSelectedLevel differs from selectedLevel and tick is below 4, render crossfades
	 * from the old level image to the new one and hides the name.
	 */
	private int selectedLevel = 0;      // 当前选中的关卡
	private int lastSelectedLevel = 0;  // 上一次选中的关卡
	/**
	 * Range 0..4, matching menuImageIds; also passed to RaceScreen as the car and used to index
	 * the stat records.
	 */
	private int selectedItem = 0;       // 当前选中的道具
	private int lastSelectedItem = 0;   // 上一次选中的道具
	private short[] currentImage;      // 选关界面当前关卡名称文本
	private short[] currentSubImage;   // 道具详情界面当前道具名称文本
	private Menu menu;                          // 主菜单
	private TextScroller textScroller;          // 文字滚动器
	/**
	 * Set when an open level is confirmed; onTransition case 2 consumes it and enters item mode
	 * instead of returning to the main menu.
	 */
	private boolean pendingUnlock;              // 选关后跳转到道具详情页的标志
	/**
	 * One array per level, read as consecutive x,y pairs; filled in onStart and cleared in
	 * release.
	 */
	private int[][] levelData = new int[8][];   // 8个关卡的预览点数据

	// ===== 对话框状态 =====
	private boolean showingDialog;          // 是否正在显示对话框
	/**
	 * 0 is the first dialog opened from the menu, 1 follows it when key 20 is pressed there, and 2
	 * comes from menu item 2; handleKey gives each a different key mapping.
	 */
	private int dialogType;                 // 对话框类型：0、1、2

	protected final boolean isLoaded() { return true; }

	protected final boolean onStart() {
		// handleKey later passes 2 or 1 as the third argument, matching the cases onTransition
		// switches on; here 0 starts a fade-in with no screen change. Preview data is loaded
		// before initMenu because render reads it as soon as state 6 is reached.
		startTransition(1, 4, 0, true);
		for (int i = 0; i < 8; i++) {
			levelData[i] = CMainApp.app.levels.getLevelData(i);
		}
		initMenu();
		menu.active = true;
		selectedIndex = menu.selected;
		state = 0;
		showingDialog = false;
		return true;
	}

	//-----------------------------------------------------------------
	// 简单旋转映射（预览点 -> 屏幕）
	//-----------------------------------------------------------------
	private static boolean rotatePoint(int[] pt, int angle, int[] out) {
		// Rotates pt about the origin, then applies a simple perspective divide. The >>16 treats
		// TrigTable values as fixed point with 16 fraction bits. Example at angle 0 (cos 65536,
		// sin 0) for (40,40): rx=40, ry=40, out[0]=40*100/140=28, out[1]=120*200/140=171. Larger
		// ry shrinks x toward the centre, which gives depth.
		int cos = TrigTable.cos(angle);
		int sin = TrigTable.sin(angle);
		int x = pt[0];
		int y = pt[1];
		int rx = (x * cos - y * sin) >> 16;
		int ry = (x * sin + y * cos) >> 16;
		out[0] = (rx * 20 * 5) / (ry + 80 + 20);
		out[1] = ((ry + 80) * 40 * 5) / (ry + 80 + 20);
		return true;
	}

	/**
	 * Draws either the dialog, which returns early, or the animated checkerboard and title image.
	 * After that it draws the state 6 detail page or one of the menu states.
	 */
	protected final boolean render() {
		int width = Painter.getWidth();
		int height = Painter.getHeight();
		int lineHeight = Painter.getFontHeight();

		// ===== 对话框优先渲染 =====
		if (showingDialog) {
			// The full black fill hides the whole menu scene, because the dialog path returns
			// before the background is drawn.
			Painter.fillRect(0, 0, width, height, 0, 0, 0);

			// 绘制公共背景（对话框底纹）
			SpriteFrame bgFrame = ImageLoader.load(7021);
			short bgW = bgFrame.width;
			short bgH = bgFrame.height;
			Painter.drawSprite((width - bgW) / 2, height - 24, bgW, bgH, bgFrame, 0, 0, 0, 0, 0);

			// Dialog 0 centres a single message line and puts two soft-key labels in the bottom
			// corners, 10 px in from each side.
			if (dialogType == 0) {
				short[] txt1 = TextLoader.load(4000);
				short[] txt3 = TextLoader.load(4001);
				short[] txt4 = TextLoader.load(4002);
				Painter.drawText(txt1, 0, -1, (width - TextLoader.width(txt1)) / 2, (height - lineHeight) / 2, null, 0xFFFFFF, false, false);
				Painter.drawText(txt3, 0, -1, 10, height - lineHeight - 2, null, 0xFFFFFF, false, false);
				Painter.drawText(txt4, 0, -1, width - TextLoader.width(txt4) - 10, height - lineHeight - 2, null, 0xFFFFFF, false, false);

			} else if (dialogType == 1) {
				SpriteFrame midFrame = ImageLoader.load(7020);
				short midW = midFrame.width;
				short midH = midFrame.height;
				Painter.drawSprite((width - midW) / 2, (height - midH) / 2, midW, midH, midFrame, 0, 0, 0, 0, 0);

				short[][] msgLines = new short[3][];
				msgLines[0] = TextLoader.load(4003);
				msgLines[1] = TextLoader.load(4004);
				msgLines[2] = TextLoader.load(4005);
				short[] txt4 = TextLoader.load(4006);
				short[] txtCancel = TextLoader.load(4007);

				int lineGap = 2;
				// Centres the three-line block: with lineHeight 12 and a gap of 2 the block is 42
				// px tall, so on a 208 px screen the first line starts at y=83.
				int y = (height - (lineHeight + lineGap) * 3) / 2;
				int x1 = (width - TextLoader.width(msgLines[0])) / 2;
				Painter.drawText(msgLines[0], 0, -1, x1, y, null, 0xFFFFFF, false, false);
				y += lineHeight + lineGap;
				int x2 = (width - TextLoader.width(msgLines[1])) / 2;
				Painter.drawText(msgLines[1], 0, -1, x2, y, null, 0xFFFFFF, false, false);
				y += lineHeight + lineGap;
				int x3 = (width - TextLoader.width(msgLines[2])) / 2;
				Painter.drawText(msgLines[2], 0, -1, x3, y, null, 0xFFFFFF, false, false);

				Painter.drawText(txt4, 0, -1, 10, height - lineHeight - 2, null, 0xFFFFFF, false, false);
				Painter.drawText(txtCancel, 0, -1, width - TextLoader.width(txtCancel) - 10, height - lineHeight - 2, null, 0xFFFFFF, false, false);

			} else if (dialogType == 2) {
				SpriteFrame midFrame = ImageLoader.load(7020);
				short midW = midFrame.width;
				short midH = midFrame.height;
				Painter.drawSprite((width - midW) / 2, (height - midH) / 2, midW, midH, midFrame, 0, 0, 0, 0, 0);

				short[][] msgLines = new short[2][];
				msgLines[0] = TextLoader.load(4103);
				msgLines[1] = TextLoader.load(4104);
				short[] txt4 = TextLoader.load(4106);
				short[] txtCancel = TextLoader.load(4107);

				int lineGap = 2;
				int y = (height - (lineHeight + lineGap) * 2) / 2;
				int x1 = (width - TextLoader.width(msgLines[0])) / 2;
				Painter.drawText(msgLines[0], 0, -1, x1, y, null, 0xFFFFFF, false, false);
				y += lineHeight + lineGap;
				int x2 = (width - TextLoader.width(msgLines[1])) / 2;
				Painter.drawText(msgLines[1], 0, -1, x2, y, null, 0xFFFFFF, false, false);

				Painter.drawText(txt4, 0, -1, 10, height - lineHeight - 2, null, 0xFFFFFF, false, false);
				Painter.drawText(txtCancel, 0, -1, width - TextLoader.width(txtCancel) - 10, height - lineHeight - 2, null, 0xFFFFFF, false, false);
			}
			return true;
		}

		// === 背景棋盘格 ===
		int step = 24;
		// Shifts the grid 4 px per tick and wraps every 24 px, so the start stays in -24..-1 and
		// the tiles always cover the top-left edge. For example tick 5 gives 20-24=-4. The same
		// shift on both axes makes the pattern drift diagonally.
		int startX = (tick << 2) % step - step;
		int startY = (tick << 2) % step - step;
		int colorA = 0xC71B0;
		int colorB = 0x3D9AD4;
		int row = startY;
		while (row < height) {
			for (int col = startX; col < width; col += step) {
				// Colour parity is counted from the shifted start tile, so the pattern moves with
				// the offset instead of flickering.
				int color = ((((row - startY) / step + (col - startX) / step) & 1) == 1) ? colorA : colorB;
				Painter.fillRect(col, row, step, step, 0, color, 0);
			}
			row += step;
		}
		// === 中央标题图片 ===
		SpriteFrame titleImg = ImageLoader.load(5100);
		short tw = titleImg.width;
		short th = titleImg.height;
		Painter.drawSprite((width - tw) / 2, (height - th) / 2, tw, th, titleImg, 0, 0, 0, 0, 0);
		// ===== 选关详情状态 =====
		if (state == 6) {
			// ===== 选关详情界面 =====
			if (selectedIndex == 0 || selectedIndex == 1) {
				if (!detailMode) {
					// ===== 选关界面 =====
					// 绘制选中关卡图片
					SpriteFrame img = (lastSelectedLevel != selectedLevel && tick < 4)
							? ImageLoader.load(levelImageIds[lastSelectedLevel])
							: ImageLoader.load(levelImageIds[selectedLevel]);
					// For the first 4 ticks after a change the old image is drawn, and the new one
					// is laid over it with alpha (tick<<5)/4, which steps 0, 8, 16, 24.
					short iw = img.width;
					short ih = img.height;
					int imgX = (width - iw) / 2;
					int imgY = (height - 139) / 2 + 3;
					Painter.drawSprite(imgX, imgY, iw, ih, img, 0, 0, 0, 0, 0);
					// 切换动画：叠加绘制新图片
					if (lastSelectedLevel != selectedLevel && tick < 4) {
						Painter.drawSprite(imgX, imgY, iw, ih, ImageLoader.load(levelImageIds[selectedLevel]), 0, 0, 8, (tick << 5) / 4, 0);
					}

					// 4x2 关卡网格（上下两半）
					SpriteFrame arrow = ImageLoader.load(5602);
					// Sprite 5602 holds two grid halves side by side with a 2 px gap, so each half
					// is (width-2)/2 wide. The second half is read from x=arrowW+2 and drawn just
					// below the first.
					int arrowW = (arrow.width - 2) / 2;
					short arrowH = arrow.height;
					int arrowLX = (width - arrowW) / 2;
					int arrowLY = imgY - 10;
					Painter.drawSprite(arrowLX, arrowLY, arrowW, arrowH, arrow, 0, 0, 1, 0, 0);
					Painter.drawSprite(arrowLX, arrowLY + arrowH + 2, arrowW, arrowH, arrow, arrowW + 2, 0, 1, 0, 0);

					// 绘制锁图标（未开启关卡）
					SpriteFrame lockFrame = ImageLoader.load(5450);
					short lockW = lockFrame.width;
					short lockH = lockFrame.height;
					for (int i = 0; i < 8; i++) {
						if (!CMainApp.app.items[i].open) {
							// Grid pitch is 29 px: column i%4 and row i/4. Level 6 gives column 2,
							// row 1, so the lock goes at arrowLX+64, arrowLY+32.
							Painter.drawSprite(arrowLX + 1 + ((i % 4) * 29) + 5, arrowLY + (i / 4) * 29 + 3, lockW, lockH, lockFrame, 0, 0, 1, 0, 0);
						}
					}
					// 绘制选中光标框（闪烁动画）
					int flashVal = ((tick & 7) * 255) / 7;
					Painter.fillRectAlpha(arrowLX - 1 + ((selectedLevel % 4) * 29), arrowLY - 1 + ((selectedLevel / 4) * 29), 28, 28, 2 + 2, (flashVal << 16) | (flashVal << 8) | flashVal);
					// 下方关卡名称区域
					int nameRegionY = imgY + ih;
					Painter.fillRect((width - 176) / 2, nameRegionY, 176, lineHeight + 2, 0, 0, 0);
					// 绘制关卡名称
					if (lastSelectedLevel == selectedLevel || tick >= 4) {
						int nameW = TextLoader.width(currentImage);
						int nameX = (width - nameW) / 2;
						int nameY = nameRegionY + 1;
						Painter.drawText(currentImage, 0, -1, nameX, nameY, null, 0xFFFFFF, false, false);
						// 闪烁左右箭头
						SpriteFrame rArrow = ImageLoader.load(5202);
						short rArrowH = rArrow.height;
						int arrowY = nameY + (lineHeight - rArrowH) / 2;
						// tick&1 moves the arrows out by one pixel on odd ticks. Source x 0 and 8
						// pick the left and right glyphs from the 16 px wide sprite.
						Painter.drawSprite(nameX - 8 - 2 - (tick & 1), arrowY, 8, rArrowH, rArrow, 0, 0, 1, 0, 0);
						Painter.drawSprite(nameX + nameW + 2 + (tick & 1), arrowY, 8, rArrowH, rArrow, 8, 0, 1, 0, 0);
						// 旋转关卡预览（如果有预览数据）
						if (levelData[selectedLevel] != null && levelData[selectedLevel].length > 0) {
							// The preview turns 4 degrees per tick and repeats every 90 ticks.
							int angle = (tick << 2) % 360; // 旋转角度
							int[] pt = new int[2];
							int[] rotated = new int[2];
							// 底面四个角点
							int scale = 40;
							// The four corners of an 80x80 square about the origin form the floor;
							// rotating and projecting them gives the quadrilateral that is
							// darkened as a shadow under the points.
							int[][] cube = { { scale, scale }, { scale, -scale }, { -scale, -scale }, { -scale, scale } };
							int[][] out = { { scale, scale }, { scale, -scale }, { -scale, -scale }, { -scale, scale } };
							int minIdx = 0, maxIdx = 0, midIdx = 0, rightIdx = 0;
							int centerY = (height - 139) / 2 + 252;
							// The pixel array is indexed y*width+x. Writing to it directly lets
							// the shadow halve existing pixels and lets the points plot single
							// pixels.
							int[] pixels = Painter.getPixels();

							// 旋转角点
							rotatePoint(cube[0], angle, out[0]);
							rotatePoint(cube[1], angle, out[1]);
							rotatePoint(cube[2], angle, out[2]);
							rotatePoint(cube[3], angle, out[3]);

							// 映射到屏幕
							for (int i = 0; i < 4; i++) {
								// Projected x is centred on the screen; projected y is measured
								// upward from centerY, so it is subtracted.
								out[i][0] = out[i][0] + (width / 2);
								out[i][1] = centerY - out[i][1];
							}

							// 避免水平线
							for (int i = 0; i < 4; i++) {
								// When two neighbouring corners share a y value, one is moved by a
								// pixel, chosen from the other edge's slope. This gives the scan
								// below a distinct top and bottom corner.
								if (out[i][1] == out[(i + 1) % 4][1]) {
									if (out[(i + 3) % 4][1] == out[(i + 2) % 4][1]) {
										out[i][1]--;
										out[(i + 3) % 4][1]--;
									} else {
										if (out[(i + 3) % 4][1] > out[(i + 2) % 4][1])
											out[i][1]++;
										else
											out[i][1]--;
									}
								}
							}
							// 找到上下角点
							for (int i = 1; i < 4; i++) {
								// minIdx becomes the topmost corner and maxIdx the bottommost;
								// with a tie the lower index wins.
								if (out[i][1] < out[minIdx][1])
									minIdx = i;
								if (out[i][1] > out[maxIdx][1])
									maxIdx = i;
							}
							// 找到中间两个角点
							boolean flag = false;
							// The other two corners are assigned in index order; the swap below
							// then puts the one with the smaller x in midIdx.
							for (int i = 0; i < 4; i++) {
								if (i != minIdx && i != maxIdx) {
									if (!flag) {
										midIdx = i;
										flag = true;
									} else
										rightIdx = i;
								}
							}
							// 保证 midIdx 在左边
							if (out[midIdx][0] > out[rightIdx][0]) {
								int tmp = midIdx;
								midIdx = rightIdx;
								rightIdx = tmp;
							}
							// 逐行将四边形区域压暗（阴影）
							int lineY = out[maxIdx][1] - out[minIdx][1];
							int baseY = out[minIdx][1];
							for (int i = 0; i < lineY; i++) {
								// For each edge, rows at or above the middle corner interpolate
								// from the top corner, and lower rows interpolate from the middle
								// corner to the bottom. If that segment is flat, the row is
								// skipped rather than divided by zero.
								int leftX, rightX;
								// 左边
								if (i + out[minIdx][1] <= out[midIdx][1] && out[midIdx][1] != out[minIdx][1])
									leftX = out[minIdx][0] + (i * (out[midIdx][0] - out[minIdx][0])) / (out[midIdx][1] - out[minIdx][1]);
								else if (i + out[minIdx][1] > out[midIdx][1] && out[midIdx][1] != out[maxIdx][1])
									leftX = out[midIdx][0] + (((i + out[minIdx][1]) - out[midIdx][1]) * (out[maxIdx][0] - out[midIdx][0])) / (out[maxIdx][1] - out[midIdx][1]);
								else
									continue;
								// 右边
								if (i + out[minIdx][1] <= out[rightIdx][1] && out[rightIdx][1] != out[minIdx][1])
									rightX = out[minIdx][0] + (i * (out[rightIdx][0] - out[minIdx][0])) / (out[rightIdx][1] - out[minIdx][1]);
								else if (i + out[minIdx][1] > out[rightIdx][1] && out[rightIdx][1] != out[maxIdx][1])
									rightX = out[rightIdx][0] + (((i + out[minIdx][1]) - out[rightIdx][1]) * (out[maxIdx][0] - out[rightIdx][0])) / (out[maxIdx][1] - out[rightIdx][1]);
								else
									continue;
								// Rows above the screen are skipped. Because the scan only moves
								// downward, the first row past the bottom ends the loop.
								if (baseY + i >= 0 && baseY + i < height) {
									int rowStart = (baseY + i) * width;
									int lx = leftX;
									if (lx < 0)
										lx = 0;
									// Each pixel becomes (p & 0xFEFEFE)>>1, which halves every
									// 8-bit channel; the mask stops each channel's low bit from
									// spilling into the next. For example 0x3D9AD4 becomes
									// 0x1E4D6A.
									int rx = rightX;
									if (rx >= width)
										rx = width - 1;
									for (int px = lx; px <= rx; px++)
										pixels[rowStart + px] = (pixels[rowStart + px] & 0xFEFEFE) >> 1;
								} else if (baseY + i >= height)
									break;
							}

							// 绘制关卡预览点
							int pointCount = levelData[selectedLevel].length / 2; // 每个点占两个整数（x, y）
							// Point count is length/2, so a trailing odd value is ignored. Each
							// point is rotated with the floor's angle, dropped if it falls
							// off-screen, and otherwise written as a white pixel.
							for (int i = 0; i < pointCount; i++) {
								pt[0] = levelData[selectedLevel][i << 1];
								pt[1] = levelData[selectedLevel][(i << 1) + 1];
								rotatePoint(pt, angle, rotated);

								int px = rotated[0] + (width / 2);
								int py = centerY - rotated[1];
								if (py < 0 || py >= height)
									continue;
								if (px < 0 || px >= width)
									continue;
								pixels[px + (py) * width] = 0xFFFFFF;
							}
						}
					}
				} else {
					// ===== 道具详情界面 =====
					// 绘制条形属性列表
					int maxBarWidth = 0;
					// 每行5个像素层：[0]=已填充部分颜色，[1]=未填充部分颜色
					int[][] barColors = { { 0xFFAC21, 0xFFFF50, 0xFFAC21, 0xFFAC21, 0xC47E0D }, { 0x804000, 0x946700, 0x804000, 0x804000, 0x5C3000 } };
					// Uses the same 4-tick crossfade as the level image, driven by
					// lastSelectedItem and selectedItem.
					SpriteFrame itemFrame;
					if (lastSelectedItem != selectedItem && tick < 4) {
						itemFrame = ImageLoader.load(menuImageIds[lastSelectedItem]);
					} else {
						itemFrame = ImageLoader.load(menuImageIds[selectedItem]);
					}
					short iw1 = itemFrame.width;
					short ih1 = itemFrame.height;
					int rectH = 60;
					int iconX1 = (width - iw1) / 2;
					// The icon is centred vertically in a 60 px box that starts 3 px below the top
					// of the centred 139 px content area.
					int iconY1 = (height - 139) / 2 + 3 + ((rectH - ih1) / 2);
					// 绘制道具图标
					Painter.drawSprite(iconX1, iconY1, iw1, ih1, itemFrame, 0, 0, 1, 0, 0);
					// 切换动画：叠加绘制新图标
					if (lastSelectedItem != selectedItem && tick < 4) {
						SpriteFrame newIcon = ImageLoader.load(menuImageIds[selectedItem]);
						short newW = newIcon.width;
						short newH = newIcon.height;
						// The alpha steps 0, 8, 16, 24 over ticks 0..3; at tick 4 the crossfade
						// branch stops and only the new icon is drawn.
						int alpha = (tick << 5) / 4; // 0~32 透明度
						Painter.drawSprite((width - newW) / 2 + 0, (height - 139) / 2 + 3 + ((rectH - newH) / 2), newW, newH, newIcon, 0, 0, 9, alpha, 0);
					}

					int nameY = (height - 139) / 2 + 5 + rectH;
					// 道具名称区域
					Painter.fillRect((width - 176) / 2, nameY, 176, lineHeight + 2, 0, 0, 0);
					// 绘制道具名称
					if (lastSelectedItem == selectedItem || tick >= 4) {
						int nameW2 = TextLoader.width(currentSubImage);
						int nameX2 = (width - nameW2) / 2;
						Painter.drawText(currentSubImage, 0, -1, nameX2, nameY + 1, null, 0xFFFFFF, false, false);
						// 绘制左右箭头
						SpriteFrame rArrow2 = ImageLoader.load(5202);
						short arrowH2 = rArrow2.height;
						int arrY = nameY + 1 + ((lineHeight - arrowH2) / 2);
						Painter.drawSprite(nameX2 - 8 - 2 - (tick & 1), arrY, 8, arrowH2, rArrow2, 0, 0, 1, 0, 0);
						Painter.drawSprite(nameX2 + nameW2 + 2 + (tick & 1), arrY, 8, arrowH2, rArrow2, 8, 0, 1, 0, 0);
					}

					// 绘制条形列表
					int barY = nameY + (lineHeight + 2);
					int barAreaH = 51;
					Painter.fillRect((width - 176) / 2, barY, 176, barAreaH, 6146, 0, 0);
					// 绘制条形列表（仅在图标切换动画结束后绘制）
					if (lastSelectedItem == selectedItem || tick >= 4) {
						// Three stat bars: one each for time, moves and stars from the selected
						// item's record.
						int rowCount = 3;
						SpriteFrame barFrame = ImageLoader.load(5601);
						short barW = barFrame.width;
						// Sprite 5601 stacks five icons vertically, one per item, so the source y
						// is selectedItem*rowH.
						int rowH = barFrame.height / 5;
						// Up to 240 px wide the layout is based on width/3. Wider screens centre a
						// 240 px column and anchor at ((width-240)/2)+80; at width 320 that is
						// 120.
						int barIconX = width / 3 - barW - 10;
						if (width > 240)
							barIconX = (((width - 240) / 2) + 80) - barW - 10;
						Painter.drawSprite(barIconX, barY + 8, barW, rowH, barFrame, 0, selectedItem * rowH, 1, 0, 0);
						SpriteFrame labelFrame = ImageLoader.load(6600);
						short labelW = labelFrame.width;
						short labelH = labelFrame.height;
						int labelX = width / 3;
						if (width > 240)
							labelX = ((width - 240) / 2) + 80;
						Painter.drawSprite(labelX, barY + 8, labelW, labelH, labelFrame, 0, 0, 1, 0, 0);
						// 条形起始X和最大宽度
						int barStartX;
						if (width > 240){
							barStartX = (((width - 240) / 2) + 80) + labelW + 5;
							// With width 320 and a 30 px label, barStartX=155 and
							// maxBarWidth=192-155+40=77.
							maxBarWidth = 192 - barStartX + ((width - 240) / 2);
						}
						else {
							barStartX = width / 3 + labelW + 5;
							// With width 176 and a 30 px label, barStartX=58+35=93 and
							// maxBarWidth=140-93=47.
							maxBarWidth = (width * 4) / 5 - barStartX;
						}

						int barYBase = barY + 8 + 6;
						for (int i = 0; i < rowCount; i++) {
							int ratio = 0;
							switch (i) {
							case 0:
								// Time maps 150..300 onto an empty-to-full bar and is clamped at
								// both ends. With time 225 and maxBarWidth 77: 75*77/150=38.
								ratio = ((CMainApp.app.levels.stats[selectedItem].time - 150) * maxBarWidth) / 150;

								if (ratio > maxBarWidth)
									ratio = maxBarWidth;
								if (ratio < 0)
									ratio = 0;
								break;
							case 1:
								// Moves fill the bar at 120, and the next case fills it at 50
								// stars; both are clamped to 0..maxBarWidth.
								ratio = (CMainApp.app.levels.stats[selectedItem].moves * maxBarWidth) / 120;
								if (ratio > maxBarWidth)
									ratio = maxBarWidth;
								if (ratio < 0)
									ratio = 0;
								break;
							case 2:
								ratio = (CMainApp.app.levels.stats[selectedItem].stars * maxBarWidth) / 50;
								if (ratio > maxBarWidth)
									ratio = maxBarWidth;
								if (ratio < 0)
									ratio = 0;
								break;
							}
							// 绘制每行的5个像素层
							for (int j = 0; j < 5; j++) {
								// Each bar is five one-pixel rows using the shaded colours for
								// each row, with bars 13 px apart. The filled part is drawn first
								// and the remaining width after it in the darker set.
								Painter.fillRect(barStartX, barYBase + (i * 13) + j, ratio, 1, 0, barColors[0][j], 0);
								Painter.fillRect(barStartX + ratio, barYBase + (i * 13) + j, maxBarWidth - ratio, 1, 0, barColors[1][j], 0);
							}
						}
					}
				}
				// === 选关/道具详情共用：底部导航箭头（绘制在所有内容之上） ===
				{
					// Sprite 6203 stacks two soft-key icons vertically: the top half goes in the
					// bottom-left corner and the bottom half in the bottom-right.
					SpriteFrame navFrame = ImageLoader.load(6203);
					short navW = navFrame.width;
					int navH = navFrame.height / 2;
					Painter.drawSprite(0, height - navH, navW, navH, navFrame, 0, 0, 1, 0, 0);
					Painter.drawSprite(width - navW, height - navH, navW, navH, navFrame, 0, navH, 1, 0, 0);
				}
			}
		} else {
			// ===== 主菜单绘制 =====
			// 绘制右上角装饰
			SpriteFrame deco = ImageLoader.load(6101);
			short decoW = deco.width;
			short decoH = deco.height;
			Painter.drawSprite(width - decoW, 0, decoW, decoH, deco, 0, 0, 9, 0x10, 0);

			if (state == 0) {
				// 主菜单常态
				menu.draw();
				SpriteFrame bottomFrame = ImageLoader.load(6203);
				short navW = bottomFrame.width;
				int navH = bottomFrame.height / 2;
				Painter.drawSprite(0, height - navH, navW, navH, bottomFrame, 0, 0, 1, 0, 0);
				Painter.drawSprite(width - navW, height - navH, navW, navH, bottomFrame, 0, navH, 1, 0, 0);
			} else if (state == 1) {
				// 主菜单→子界面过渡（菜单滑出）
				menu.draw();
				// In the slide-out, sprite 6200's strip for the chosen item moves from the menu's
				// middle row to the top. For frames 0..3 y is centerY*7/8, 4/8, 1/8 and 0 at x=20;
				// frames 4 and 5 then bring x from 10 to 0.
				SpriteFrame subFrame = ImageLoader.load(6200);
				short subW = subFrame.width;
				int subH = subFrame.height / 8;
				int srcY = selectedIndex * subH;
				int dstType = 0;
				int dstTransX = 0;
				if (frameCount < 4) {
					int centerY = menu.y + menu.rows / 2 * menu.spacing;
					int[] factors = { 7, 4, 1, 0 };
					dstTransX = 20;
					dstType = (centerY * factors[frameCount]) / 8;
				} else {
					dstTransX = (20 * (5 - frameCount)) / 2;
				}
				Painter.drawSprite(dstTransX, dstType, subW, subH, subFrame, 0, srcY, 1, 0, 0);
			} else if (state == 2 || state == 3 || state == 4) {
				// 子界面进入、停留、退出
				SpriteFrame subFrame = ImageLoader.load(6200);
				short subW = subFrame.width;
				int subH = subFrame.height / 8;
				int srcY = selectedIndex * subH;

				Painter.drawSprite(0, 0, subW, subH, subFrame, 0, srcY, 1, 0, 0);

				// 底部导航箭头（叠加在子界面上方）
				SpriteFrame arrowFrame = ImageLoader.load(6203);
				short aw = arrowFrame.width;
				int ah = arrowFrame.height / 2;
				// 0x20 is treated as fully shown: state 2 fades the soft keys in through 0, 8, 16,
				// 24, and state 4 fades them out through 32, 24, 16, 8.
				int alpha = 0x20;
				if (state == 2) {
					alpha = (frameCount << 5) / 4;
				} else if (state == 4) {
					alpha = ((4 - frameCount) << 5) / 4;
				}
				Painter.drawSprite(width - aw, height - ah, aw, ah, arrowFrame, 0, ah, 9, alpha, 0);
				// The options page (index 4) reuses the Menu for its toggles and adds a left soft
				// key; every other sub-screen draws the text scroller.
				if (selectedIndex == 4) {
					Painter.drawSprite(0, height - ah, aw, ah, arrowFrame, 0, 0, 9, alpha, 0);
					menu.draw();
				} else {
					textScroller.render();
				}
			} else if (state == 5) {
				// 子界面→主菜单过渡（菜单滑入）
				menu.draw();
				SpriteFrame subFrame = ImageLoader.load(6200);
				short subW = subFrame.width;
				int subH = subFrame.height / 8;
				int srcY = selectedIndex * subH;
				int dstType = 0;
				int dstTransX = 0;
				// Reverses the slide-out: frames 0 and 1 move x from 0 to 10, then frames 2..5 use
				// factors2[5-frameCount] so the strip moves down to 0, 1/8, 4/8 and 7/8 of
				// centerY.
				if (frameCount >= 2) {
					int centerY2 = menu.y + menu.rows / 2 * menu.spacing;
					int[] factors2 = { 7, 4, 1, 0 };
					dstTransX = 20;
					dstType = (centerY2 * factors2[5 - frameCount]) / 8;
				} else {
					dstTransX = (20 * frameCount) / 2;
				}
				Painter.drawSprite(dstTransX, dstType, subW, subH, subFrame, 0, srcY, 1, 0, 0);
			}
		}
		return true;
	}

	protected final boolean update() {
		// tick keeps counting while a dialog is open, but menu animation and the state machine are
		// paused.
		tick++;
		// 对话框显示时只更新tick（动画计数器），不处理菜单逻辑
		if (showingDialog) {
			return true;
		}
		int width = Painter.getWidth();
		// 更新Menu
		if (menu != null && menu.active) {
			menu.update();
		}
		// 更新TextScroller
		if (textScroller != null && textScroller.active) {
			textScroller.update();
		}
		switch (state) {
		case 0:
			break;
		case 1: // 主菜单→子界面过渡
			frameCount++;
			// 菜单X坐标向右滑出
			menu.x += (width - 40 - ((width - 176) / 2)) / 6;
			if (frameCount >= 6) {
				frameCount = 0;
				state = 2;
				// The options page turns the Menu into a 2x2 grid built from sprite 6201, which
				// holds five strips.
				if (selectedIndex == 4) {
					// 声音&震动选项：初始化2x2菜单显示元素图片
					int height = Painter.getHeight();
					SpriteFrame itemFrame = ImageLoader.load(6201);

					menu.wrapAround = false;
					menu.columns = 2;
					menu.rows = 2;
					int itemHeight = itemFrame.height / 5;
					imageWidth = itemFrame.width;
					// Spare height is shared as extra row gap, capped at 3: with height 208 and
					// itemHeight 20, (208-100)/10=10, so the cap applies and spacing is 23.
					int maxSpacing = (height - itemHeight * 5) / 10;
					if (maxSpacing > 3)
						maxSpacing = 3;
					menu.spacing = itemHeight + maxSpacing;
					menu.y = (Painter.getHeight() - 139) / 2 + 20;
					// Starts half its width off the left edge; state 2 slides it in.
					menu.x = -imageWidth / 2;
					rowHeight = itemHeight;
					leftOffset = 36;
					// For the rows set here, the first layer shows the label from strip i+2. Row 0
					// adds a second layer starting at leftOffset that shows the ON/OFF part, while
					// row 1 switches to the full-width strip 4 with an empty second layer.
					for (int i = 0; i < 2; i++) {
						menu.imageIds[i][0] = 6201;
						menu.srcPositions[i][0][0] = 0;
						menu.srcPositions[i][0][1] = (i + 2) * itemHeight;
						menu.srcSizes[i][0][1] = itemHeight;
						menu.enabled[i] = true;
						if ((i) == 0) {
							// 定义声音
							menu.srcSizes[i][0][0] = leftOffset;
							menu.imageIds[i][1] = 6201;
							menu.srcPositions[i][1][0] = leftOffset;
							// 位置竖直，显示ON还是OFF
							menu.srcPositions[i][1][1] = (3 - (CMainApp.app.soundOn ? 1 : 0)) * itemHeight;
							menu.srcSizes[i][1][0] = imageWidth - leftOffset;
							menu.srcSizes[i][1][1] = itemHeight;
						} else if ((i) == 3) {
							// 定义震动
							menu.srcSizes[i][0][0] = leftOffset;
							menu.imageIds[i][1] = 6201;
							menu.srcPositions[i][1][0] = leftOffset;
							// 位置竖直，显示ON还是OFF
							menu.srcPositions[i][1][1] = (3 - (CMainApp.app.vibrateOn ? 1 : 0)) * itemHeight;
							menu.srcSizes[i][1][0] = imageWidth - leftOffset;
							menu.srcSizes[i][1][1] = itemHeight;
						} else {
							// 显示返回
							menu.srcPositions[i][0][1] = itemHeight * 4;
							menu.srcSizes[i][0][0] = imageWidth;
							// 第二层元素为空
							menu.imageIds[i][1] = -1;
							menu.srcPositions[i][1][0] = 0;
							menu.srcPositions[i][1][1] = 0;
							menu.srcSizes[i][1][0] = 0;
							menu.srcSizes[i][1][1] = 0;
						}
					}
					// Resets focus and selection so the options page opens on row 0.
					menu.focus = 0;
					menu.selected = 0;
					menu.lastSelected = 0;
					menu.lastFocus = 0;
				} else if (selectedIndex == 6) {
					// 文字说明页：使用TextScroller滚动文本
					initTextScroller();
					for (int i = 1201; i < 1214; i++) {
						short[] textData = TextLoader.load(i);
						textScroller.add(textData);
					}
					// 禁用主菜单
					menu.active = false;
					textScroller.active = true;
				} else if (selectedIndex == 3) {
					// 文字说明页：使用TextScroller
					initTextScroller();
					// Same pattern with ids 1301..1311, 11 entries.
					for (int i = 1301; i < 1312; i++) {
						short[] textData = TextLoader.load(i);
						textScroller.add(textData);
					}
					menu.active = false;
					textScroller.active = true;
				} else if (selectedIndex == 5) {
					// 各关卡记录：使用TextScroller
					initTextScroller();
					// For each of the 8 levels: the name, then either a single status line or four
					// lines giving rank, score, laps and the name of the item used.
					MenuItem[] items = CMainApp.app.items;
					for (int i = 0; i < 8; i++) {
						// 关卡名称
						short[] line1 = TextLoader.load(1001 + i);
						textScroller.add(line1);
						if (!items[i].open) {
							// 尚未开启
							short[] line2 = TextLoader.load(1407);
							textScroller.add(line2);
						} else if (!items[i].cleared) {
							// 尚未通过
							short[] line2 = TextLoader.load(1408);
							textScroller.add(line2);
						} else {
							// 排名
							short[] rankStr = TextLoader.load(1400);
							short[] rankNum = new short[rankStr.length + 1];
							System.arraycopy(rankStr, 0, rankNum, 0, rankStr.length);
							// The rank is appended as the single character '0'+rank, so rank 3
							// becomes "3".
							rankNum[rankStr.length] = (short) ('0' + items[i].rank);
							textScroller.add(rankNum);
							// 积分值
							short[] scoreStr = TextLoader.load(1401);
							// The score is divided by 10 before formatting: 12345 is shown as
							// 1234.
							short[] scoreNum = TextLoader.number(items[i].score / 10);
							short[] scoreLine = new short[scoreStr.length + scoreNum.length];
							System.arraycopy(scoreStr, 0, scoreLine, 0, scoreStr.length);
							System.arraycopy(scoreNum, 0, scoreLine, scoreStr.length, scoreNum.length);
							textScroller.add(scoreLine);
							// 数值
							short[] comboStr = TextLoader.load(1402);
							short[] comboNum = TextLoader.number(items[i].laps);
							short[] comboLine = new short[comboStr.length + comboNum.length];
							System.arraycopy(comboStr, 0, comboLine, 0, comboStr.length);
							System.arraycopy(comboNum, 0, comboLine, comboStr.length, comboNum.length);
							textScroller.add(comboLine);
							// 使用的道具名称
							short[] finishStr = TextLoader.load(1403);
							// The item name comes from id 1100+carId, the same base used for the
							// names on the item page.
							short[] finishNum = TextLoader.load(1100 + items[i].carId);
							short[] finishLine = new short[finishStr.length + finishNum.length];
							System.arraycopy(finishStr, 0, finishLine, 0, finishStr.length);
							System.arraycopy(finishNum, 0, finishLine, finishStr.length, finishNum.length);
							textScroller.add(finishLine);
						}
					}
					// 禁用主菜单
					menu.active = false;
					textScroller.active = true;
				}
			}
			break;
		case 2: // 子界面进入
			frameCount++;
			if (selectedIndex == 4) {
				// The options menu moves one fifth of the distance per frame over 4 frames. Text
				// pages move the scroller right by width/4 per frame, which cancels its off-screen
				// start.
				menu.x += (40+((width - 176) / 2) + imageWidth) / 5;
			} else {
				textScroller.offset += width / 4;
			}
			if (frameCount >= 4) {
				frameCount = 0;
				state = 3;
			}
			break;
		case 3:
			break;
		case 5: // 子界面→主菜单过渡
			frameCount++;
			// Runs over six frames while state 5 draws the strip moving back down.
			menu.x += (40+((width - 176) / 2) + imageWidth) / 7;
			if (frameCount >= 6) {
				frameCount = 0;
				state = 0;
			}
			break;
		case 4: // 子界面退出
			frameCount++;
			if (selectedIndex == 4) {
				// The options menu leaves to the right over 4 frames, at a quarter of
				// (width+imageWidth)/2 per frame.
				menu.x += (width + imageWidth) / 2/4;
			} else {
				textScroller.offset += width / 4;
			}
			if (frameCount >= 4) {
				frameCount = 0;
				state = 5;
				// 重置主菜单
				initMenu();
				menu.x = -imageWidth / 2;
				menu.selected = selectedIndex;
				menu.lastSelected = selectedIndex;
				menu.active = true;
				if (textScroller != null) {
					textScroller.active = false;
				}
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Dialog keys are handled first, then keys are ignored during animations. Otherwise they go to
	 * the active menu, the level/item page, or the text scroller.
	 */
	protected final boolean handleKey(int type, int key) {
		// ===== 对话框按键处理（优先于状态机） =====
		if (showingDialog) {
			if (dialogType == 0) {
				// Dialog 0: key 13 closes it and returns to the menu; key 20 moves on to dialog 1.
				if (type == 0 && key == 13) {
					// 关闭对话框回到主菜单
					showingDialog = false;
				} else if (type == 0 && key == 20) {
					// 切换到对话框1
					dialogType = 1;
				}
			} else if (dialogType == 1) {
				if (type == 0 && key == 13) {
					// 打开网址后退出
					try {
						// If the platform cannot open the request, ConnectionNotFoundException is
						// swallowed so the app still exits. destroyApp(false) runs cleanup, then
						// notifyDestroyed tells the platform the MIDlet has ended.
						CMainApp.app.platformRequest("http://portal.example/gcomm1/portal/spchannel.do?url=http://wap.example/wap/s.do?j=3channel");
					} catch (ConnectionNotFoundException e) {}
					CMainApp.app.destroyApp(false);
					CMainApp.app.notifyDestroyed();
				} else if (type == 0 && key == 20) {
					// 直接退出游戏
					CMainApp.app.destroyApp(false);
					CMainApp.app.notifyDestroyed();
				}
			} else if (dialogType == 2) {
				if (type == 0 && key == 13) {
					// 打开网址后退出
					try {
						CMainApp.app.platformRequest("http://portal.example/gcomm1/portal/spchannel.do?url=http://wap.example/wap/s.do?j=3channel");
					} catch (ConnectionNotFoundException e) {}
					CMainApp.app.destroyApp(false);
					CMainApp.app.notifyDestroyed();
				} else if (type == 0 && key == 20) {
					// 关闭对话框回到主菜单
					showingDialog = false;
				}
			}
			return true;
		}
		// 子界面按键处理(动画期间不处理)
		if (state != 0 && state != 3 && state != 6) {
			// Keys are ignored in states 1, 2, 4 and 5 so an animation cannot be interrupted
			// half-way.
			return true;
		}
		// 主菜单键盘事件
		if (menu.active) {
			// While active, the menu takes every key: on the main menu and on the options page.
			int result = menu.handleKey(type, key);
			// Result 2 opens the exit dialog from the main menu,
			// or leaves the options screen. Result 3 activates an item. Any other result only
			// syncs selectedIndex while on the main menu.
			if (result == 2) {
				if (state == 0) {
					// 主菜单：显示对话框
					showingDialog = true;
					dialogType = 0;
					return true;
				} else if (state == 3 && selectedIndex == 4) {
					// 声音&震动子界面返回
					state = 4;
					frameCount = 0;
					return true;
				}
			} else if (result == 3) {
				if (state == 0) {
					// 处理主菜单项点击
					switch (menu.selected) {
					// Items 0 and 1 reset the level and item choices to 0. Passing 2 as the third
					// argument leads onTransition case 2 to switch from state 0 to state 6.
					case 0:
					case 1:
						// 在本页显示选关详情
						detailMode = false;
						selectedItem = 0;
						selectedLevel = 0;
						frameCount = 0;
						startTransition(2, 4, 2, true);
						currentImage = TextLoader.load(1001);
						return true;
					case 2:
						// 显示对话框2
						showingDialog = true;
						dialogType = 2;
						return true;
					case 3:
						// 过渡到子界面
						state = 1;
						frameCount = 0;
						return true;
					case 4:
						state = 1;
						frameCount = 0;
						return true;
					case 5:
						state = 1;
						frameCount = 0;
						return true;
					case 6:
						state = 1;
						frameCount = 0;
						return true;
					case 7:
						// 显示对话框0
						showingDialog = true;
						dialogType = 0;
						return true;
					}
				} else if (selectedIndex == 4) { // 声音&震动
					if (menu.selected == 0) { // 声音开关
						// Flips the setting and picks the strip from the old value: a previously
						// on setting now shows strip 3 (OFF), matching the mapping used when the
						// page was built.
						boolean soundOn = CMainApp.app.soundOn;
						CMainApp.setSound(!soundOn);
						// 更新ON/OFF文本的位置
						menu.srcPositions[0][1][1] = (3 - (soundOn ? 0 : 1)) * rowHeight;  
						return true;
					} else if (menu.selected == 3) { // 震动开关
						boolean vibrateOn = CMainApp.app.vibrateOn;
						CMainApp.setVibrate(!vibrateOn);
						// 更新ON/OFF文本的位置
						menu.srcPositions[3][1][1] = (3 - (vibrateOn ? 0 : 1)) * rowHeight;
						return true;
					} else if (menu.selected == 1) { // 返回
						// 返回主菜单
						state = 4;
						frameCount = 0;
						return true;
					}
				}
			} else if (state == 0) {
				// Any other result only moves the cursor, so selectedIndex follows it.
				selectedIndex = menu.selected;
			}

			// 菜单已处理按键，直接返回
			return true;
		}
		// 处理选关详情
		if (selectedIndex == 0 || selectedIndex == 1) {
			// Key 20 starts transition 2. onTransition then either leaves item mode for the level
			// grid or, from the level grid, returns to the main menu.
			if (type == 0) {
				// 返回键：直接返回根界面
				if (key == 20) {
					startTransition(2, 4, 2, true);
					return true;
				}
				// 确认/开始按钮：进入下一界面NextScreen游戏
				if (key == 13 || key == 21) {
					// In level mode, an open level triggers transition 2 with pendingUnlock set to
					// reach item mode; a closed level shows text 1407, the same "not open" line
					// used in the records page. In item mode, confirming starts transition 1,
					// which launches the race.
					if (!detailMode) {
						// 选关详情模式
						// 检查选中的关卡是否已开启
						if (CMainApp.app.items[selectedLevel].open) {
							// 已开启，跳转到道具详情页面
							startTransition(2, 4, 2, true);
							pendingUnlock = true;
							lastSelectedLevel = selectedLevel;
						} else {
							// 未开启，显示提示
							showMessage(2, 10, TextLoader.load(1407));
						}
						return true;
					}
					// 进入下一界面NextScreen游戏
					startTransition(2, 4, 1, true);
				}
				// 左右键切换选项
				if (!detailMode) {
					// 选关详情模式
					if (key == 14 || key == 15) {
						// 记录上一次选中项用于平滑显示
						lastSelectedLevel = selectedLevel;
						// Left and right wrap within 0..7. Resetting tick below restarts the
						// 4-tick crossfade and preview rotation.
						if (key == 14) {
							if (selectedLevel == 0) {// 循环切换0-7
								selectedLevel = 7;
							} else {
								selectedLevel--;
							}
						}
						if (key == 15) {
							if (selectedLevel == 7) {// 循环切换0-7
								selectedLevel = 0;
							} else {
								selectedLevel++;
							}
						}
						// 更新当前显示的名称
						currentImage = TextLoader.load(1001 + selectedLevel);
						tick = 0;
					}
				} else if (detailMode) {
					// 道具详情模式
					// 左右键切换道具
					if (key == 14 || key == 15) {
						// 记录上一次选中项用于平滑显示
						lastSelectedItem = selectedItem;
						// Items wrap within 0..4, the same range as menuImageIds.
						if (key == 14) {
							if (selectedItem == 0) {// 循环切换0-4
								selectedItem = 4;
							} else {
								selectedItem--;
							}
						}
						if (key == 15) {
							if (selectedItem == 4) {// 循环切换0-4
								selectedItem = 0;
							} else {
								selectedItem++;
							}
						}
						// 更新当前显示的名称
						currentSubImage = TextLoader.load(1100 + selectedItem);
						tick = 0;
					}
				}
			}
		} else if (selectedIndex == 5 || selectedIndex == 6 || selectedIndex == 3) {
			// 文字子界面：使用TextScroller处理滚动
			if (type == 0) {
				// On text pages key 20 starts the exit animation through state 4; other type-0
				// keys go to the scroller.
				if (key == 20) {
					// 返回主菜单
					state = 4;
					frameCount = 0;
					return true;
				}
				// 其他按键传递给TextScroller处理滚动
				textScroller.handleKey(type, key);
			}
		}
		return true;
	}

	protected final boolean release() {
		// Frees the scroller and drops the preview arrays; onStart reloads the arrays if the
		// screen is started again.
		if (textScroller != null) {
			textScroller.release();
		}
		for (int i = 0; i < 8; i++) {
			levelData[i] = null;
		}
		return true;
	}

	protected final boolean onTransition() {
		// Case 1 hands control to a new RaceScreen and returns false. Case 2 picks the next page
		// and fades back in.
		switch (transition) {
		case 1: // 进入游戏界面NextScreen
			RaceScreen ns = new RaceScreen();
			ns.level = selectedLevel;
			ns.car = selectedItem;
			// Championship mode is set only when the page was entered from menu item 0.
			ns.championship = (selectedIndex == 0);
			CMainApp.screen.onExit();
			CMainApp.screen = ns;
			ns.start();
			return false;
		case 2: // 过渡期间切换状态
			if (state == 0) {
				// Turning the menu off makes handleKey route keys to the level/item branch.
				state = 6; // 选关详情子界面
				menu.active = false;
				tick = 0;
				// 切换后显示当前关卡信息
				lastSelectedLevel = selectedLevel;
			} else {
				// Once in state 6, a back from item mode returns to the level grid. A pending
				// confirm goes from the level grid to item mode; otherwise the screen returns to
				// the main menu with the cursor restored.
				if (detailMode) {
					tick = 0;
					detailMode = false;
				} else {
					if (pendingUnlock) {
						// 从选关详情跳转到道具详情页
						tick = 0;
						pendingUnlock = false;
						detailMode = true;
						selectedItem = 0;
						lastSelectedItem = 0;
						currentSubImage = TextLoader.load(1100 + selectedItem);
					} else {
						state = 0;
						// 重置主菜单
						initMenu();
						menu.active = true;
						menu.selected = selectedIndex;
						menu.lastSelected = selectedIndex;
					}
				}
			}
			// 启动过渡
			startTransition(1, 4, 0, true);
			return true;
		}
		return true;
	}

	/**
	 * Builds the main menu from sprite 6200, which holds 8 stacked strips, one per item. The Menu
	 * object is reused if it exists, so each call resets its layout and selection to 0.
	 */
	private void initMenu() {
		// 未创建时新建菜单
		if (menu == null) {
			menu = new Menu();

		}
		// 设置菜单属性
		SpriteFrame imageFrame = ImageLoader.load(6200);
		menu.wrapAround = false;
		menu.columns = 8;
		menu.rows = 8;
		// 计算行高
		int itemHeight = imageFrame.height / 8;
		imageWidth = imageFrame.width;
		
		// Spare height becomes a row gap capped at 2: with height 208 and 16 px strips,
		// (208-80)/10=12, so the gap is 2 and spacing is 18.
		int maxSpacing = (Painter.getHeight() - imageFrame.height / 8 * 5) / 10;
		if (maxSpacing > 2)
			maxSpacing = 2;
		menu.spacing = itemHeight + maxSpacing;
		
		menu.y = (Painter.getHeight() - 139) / 2 + 8;
		// Places the menu relative to a centred 176x139 area: width 240, height 320 gives x=72,
		// y=98.
		menu.x = 40+((Painter.getWidth() - 176) / 2);
		// 设置图片区域
		cellHeight = itemHeight;
		for (int i = 0; i < 8; i++) {
			// Each row shows only its own strip i; -1 with zero sizes marks an empty second layer.
			menu.imageIds[i][0] = 6200;
			menu.imageIds[i][1] = -1;
			menu.srcPositions[i][0][0] = 0;
			menu.srcPositions[i][0][1] = i * itemHeight;
			menu.srcPositions[i][1][0] = 0;
			menu.srcPositions[i][1][1] = 0;
			menu.srcSizes[i][0][0] = imageFrame.width;
			menu.srcSizes[i][0][1] = itemHeight;
			menu.srcSizes[i][1][0] = 0;
			menu.srcSizes[i][1][1] = 0;
			menu.enabled[i] = true;
		}
		// 重置选中项
		menu.focus = 0;
		menu.selected = 0;
		menu.lastSelected = 0;
		menu.lastFocus = 0;
	}

	// 保存图片ID数组（用于动态获取图片）
	private static final int[] menuImageIds = { 5300, 5301, 5302, 5303, 5304 };
	/**
	 * Indexed by level 0..7: levels i and i+4 share the same image. menuImageIds is indexed by
	 * selectedItem 0..4.
	 */
	private static final int[] levelImageIds = { 5400, 5401, 5402, 5403, 5400, 5401, 5402, 5403 };
	/**
	 * Holds the width of sprite 6200 after initMenu, or sprite 6201 on the options page, and sets
	 * the distance of each menu slide step.
	 */
	private int imageWidth;
	private int rowHeight;    // 声音&震动菜单每行的高度
	private int cellHeight;    // 主菜单每行的高度
	/**
	 * Width of the label part of the options strips; the ON/OFF layer is read from this x.
	 */
	private int leftOffset;


	/**
	 * 初始化TextScroller
	 */
	private void initTextScroller() {
		// The scroller is created once and reset on later calls, so text from the previous page
		// does not remain.
		if (textScroller == null) {
			textScroller = new TextScroller();
		} else {
			textScroller.reset();
		}
		int width = Painter.getWidth();
		int height = Painter.getHeight();
		// Starts one screen width to the left at x=4-width: at width 176 that is -172, and state
		// 2's four steps of 44 bring it to 4. The top sits below the title strip, and the height
		// leaves room at the bottom for the soft keys.
		textScroller.setBounds( (4-width), cellHeight+4, (width-8),(height-cellHeight-14-8), 6, 6);
		textScroller.setFont(Painter.getFont());
		textScroller.setColor(0xFFFFFF);
	}
}
