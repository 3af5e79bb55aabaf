/**
 * Runs one race through four values of state: 0 plays a timed intro over the dashboard, 1 runs the
 * race with checkpoint icons and a rotating minimap, 2 shows a pause menu over a captured frame,
 * and 3 lists results in a scrolling text box. All race data lives in the shared RaceState at
 * CMainApp.app.levels, which onStart sets up and render and update advance. update moves state 0
 * to 1 by tick count and 1 to 3 when the race reports finished. handleKey enters 2 from 0 or 1
 * and, on resume, restores the saved state and tick. render must draw a frame in state 0 or 1,
 * setting initialized, before the pause menu can open.
 */
public final class RaceScreen extends BaseCanvas {

	public int level;
	public int car;
	public boolean championship;
	private int minX;
	private int minY;
	private int spanX;
	private int spanY;
	private int state;
	private Menu menu = new Menu();
	private int[] screenshot = null;
	private boolean initialized;
	private int itemHeight;
	private int splitX;
	private int savedCounter;
	private int savedState;
	private boolean inSubMenu;
	private TextScroller subMenu = new TextScroller();

	protected final boolean isLoaded() {
		if(this.state == 0 || this.state == 1) {
			// Sending key 13 as type 0 runs the same path in handleKey that opens the pause menu, so a
			// screen in intro or race state is paused.
			this.handleKey(0, 13);
		}

		// Clears control bits 0 to 3, the ones handleKey sets, so no key stays held when the
		// screen comes back.
		CMainApp.app.levels.player.controls &= 0xfff0;
		return true;
	}

	protected final boolean onStart() {
		this.startTransition(1, 4, 0, true);

		RaceState race;
		(race = CMainApp.app.levels).setup(this.level, this.car, this.championship);
		race.screenWidth = Painter.getWidth();
		race.screenHeight = Painter.getHeight();
		race.lapsDone = 0;
		race.checkpoint = 0;
		race.countdown = 0;
		
		int pointCount = race.track.pointCount;
		short[] xs = race.track.xs;
		short[] ys = race.track.ys;
		// The span fields first hold the running maxima, starting at 0, while min starts high;
		// they only become spans in the block after the loop.
		this.minX = 100000;
		this.minY = 100000;
		this.spanX = 0;
		this.spanY = 0;

		// bounding box of the track, sampled every 20th point
		for(int i = 0; i < pointCount; i += 20) {
			if(xs[i] < this.minX) {
				this.minX = xs[i];
			}

			if(ys[i] < this.minY) {
				this.minY = ys[i];
			}

			if(xs[i] > this.spanX) {
				this.spanX = xs[i];
			}

			if(ys[i] > this.spanY) {
				this.spanY = ys[i];
			}
		}

		// Turns max into span, min into the centre, then squares the box to the larger side. With
		// x from 100 to 900 and y from 200 to 500: spanX 800, minX 500, spanY 300, minY 350, and
		// spanY becomes 800.
		this.spanX -= this.minX;
		this.spanY -= this.minY;
		this.minX += this.spanX / 2;
		this.minY += this.spanY / 2;
		if(this.spanX < this.spanY) {
			this.spanX = this.spanY;
		} else {
			this.spanY = this.spanX;
		}

		this.state = 0;
		return true;
	}

	protected final boolean render() {
		RaceState race;
		int width = Painter.getWidth();
		int height = Painter.getHeight();
		// State 0 is the intro. The race still ticks, and the dashboard sprite is drawn along the
		// bottom edge.
		if(this.state == 0) {
			(race = CMainApp.app.levels).tick();
			SpriteFrame sprite;
			Painter.drawSprite(0, height - (sprite = ImageLoader.load(6807)).height, sprite.width, sprite.height, sprite, 0, 0, 1, 0, 0);
			int step;
			// The intro is timed by tick. Ticks 7 to 26 reveal three frames 8 ticks apart, and
			// later ticks show sprite 6701. The ramp argument is step*32/4 for steps 1 to 3 (8,
			// 16, 24), then 32. At tick 15, step is 9, so the first frame is at 32 and the second
			// at step 1, giving 8.
			if((step = tick) > 6 && step <= 26) {
				step -= 6;
				short iconW;
				// Sprite 5700 stacks three frames, each a third of its height. They are drawn side
				// by side in a row three frames wide, centred horizontally.
				int rowW = (iconW = (sprite = ImageLoader.load(5700)).width) * 3;
				int xS;
				Painter.drawSprite(xS = (width - rowW) / 2, (height - (sprite.height / 3 << 1)) / 3, iconW, sprite.height / 3, sprite, 0, 0, 9, step < 4?step * 32 / 4 : 32, 0);
				if(step > 8) {
					step -= 8;
					Painter.drawSprite(xS += iconW, (height - (sprite.height / 3 << 1)) / 3, iconW, sprite.height / 3, sprite, 0, sprite.height / 3, 9, step < 4?step * 32 / 4 : 32, 0);
					if(step > 8) {
						step -= 8;
						Painter.drawSprite(xS += iconW, (height - (sprite.height / 3 << 1)) / 3, iconW, sprite.height / 3, sprite, 0, sprite.height / 3 << 1, 9, step < 4?step * 32 / 4 : 32, 0);
					}
				}
			} else if(step > 26) {
				// From tick 27 on, sprite 6701 is centred and fades in with the same ramp, counted
				// from tick 26.
				sprite = ImageLoader.load(6701);
				short w = sprite.width;
				int h = sprite.height;
				Painter.drawSprite((width - w) / 2, (height - h) / 3, w, h, sprite, 0, 0, 9, (step -= 26) < 4?step * 32 / 4 : 32, 0);
			}

			// Marks that a race frame has been drawn; handleKey needs this before it captures the
			// screen for pausing.
			this.initialized = true;
		} else if(this.state == 2) {
			// State 2 redraws the frame captured when pausing, or black if there is none, under
			// the menu or the help text.
			if(this.screenshot != null) {
				Painter.drawPixels(this.screenshot);
			} else {
				Painter.fillRect( 0, 0, width, height, 0, 0, 0);
			}

			if(this.inSubMenu) {
				this.subMenu.render();
			} else {
				this.menu.draw();
			}

			SpriteFrame sprite = ImageLoader.load(6203);
			short buttonW = sprite.width;
			int buttonH = sprite.height / 2;
			// The left soft-key half of sprite 6203 is hidden while the help text is open; the
			// right half is always drawn.
			if(!this.inSubMenu) {
				Painter.drawSprite(0, height - buttonH, buttonW, buttonH, sprite, 0, 0, 1, 0, 0);
			}

			Painter.drawSprite(width - buttonW, height - buttonH, buttonW, buttonH, sprite, 0, buttonH, 1, 0, 0);
		} else {
			if(this.state == 1) {
				(race = CMainApp.app.levels).tick();
				SpriteFrame sprite;
				Painter.drawSprite(0, height - (sprite = ImageLoader.load(6807)).height, sprite.width, sprite.height, sprite, 0, 0, 1, 0, 0);
				// The player's position divided by 10 is used as an index into the track point
				// arrays.
				int i = race.player.position / 10;
				int[] checkpoints = race.track.checkpoints;
				int icon = -1;
				int anim = 0;
				int count = checkpoints.length;

				int x;
				short w;
				int h;
				for(int cp = 0; cp < count; ++cp) {
					// Each checkpoint's icon shows for the 128 track points after it. Position
					// 5230 gives index 523; a checkpoint at 450 gives 73, which is in range, so
					// its icon is drawn.
					if((x = i - checkpoints[cp]) >= 0 && x < 128) {
						// Kinds 1 to 4 choose the sprite and animation mode; any other kind reuses
						// the previous icon, or -1 if none was set yet.
						switch(race.track.kinds[cp]) {
						case 1:
							icon = 6809;
							anim = 1;
							break;
						case 2:
							icon = 6809;
							anim = 3;
							break;
						case 3:
							icon = 6808;
							anim = 1;
							break;
						case 4:
							icon = 6808;
							anim = 3;
						}

						sprite = ImageLoader.load(icon);
						w = sprite.width;
						h = sprite.height;
						Painter.drawSprite((width - w) / 2, (height - h) / 2, w, h, sprite, 0, 0, anim, 0, 0);
					}
				}

				// minimap: track points scaled down by 20 and rotated by the player's heading
				int pointCount = race.track.pointCount;
				int pointCount2;
				short[] xs = race.track.xs;
				short[] ys = race.track.ys;
				int[] buffer = Painter.getPixels();
				int angle;
				// The map turns with heading + 180. Products with sin and cos are shifted right by
				// 16, so the table values are treated as fixed-point with 16 fractional bits.
				int sin = TrigTable.sin(angle = race.player.heading + 180);
				int cos = TrigTable.cos(angle);

				int y;
				int px;
				int py;
				for(pointCount2 = 0; pointCount2 < pointCount; pointCount2 += 20) {
					x = (xs[pointCount2] - this.minX) / 20;
					y = (ys[pointCount2] - this.minY) / 20;
					// Coordinates are centred on the box, scaled down by 20, rotated, then shifted
					// into the top-left corner. With spanX 800, the x offset is 5 + 800/2/20 = 25
					// pixels.
					px = (x * sin - y * cos >> 16) + 5 + this.spanX / 2 / 20;
					py = (x * cos + y * sin >> 16) + 10 + this.spanY / 2 / 20;
					// Points are written straight into the pixel buffer; only px is checked,
					// against 0.
					if(px >= 0) {
						buffer[py * width + px] = 0xFFFFFF;
					}
				}

				// The marker point is drawn as a yellow 6x4 flag above a 1x3 pole, through the
				// same transform.
				i = race.track.markerIndex;
				x = (xs[i] - this.minX) / 20;
				y = (ys[i] - this.minY) / 20;
				px = (x * sin - y * cos >> 16) + 5 + this.spanX / 2 / 20;
				py = (x * cos + y * sin >> 16) + 10 + this.spanY / 2 / 20;
				Painter.fillRect( px, py - 6, 6, 4, 0, 0xFFFF00, 0);
				Painter.fillRect( px, py - 2, 1, 3, 0, 0xFFFF00, 0);
				int carX;
				if(this.championship) {
					for(carX = 0; carX < 5; ++carX) {
						// Variables are reused here: i and x hold the scaled track x and y, and y
						// and px hold the screen x and y.
						pointCount2 = race.cars[carX].position / 10;
						i = (xs[pointCount2] - this.minX) / 20;
						x = (ys[pointCount2] - this.minY) / 20;
						y = (i * sin - x * cos >> 16) + 5 + this.spanX / 2 / 20;
						px = (i * cos + x * sin >> 16) + 10 + this.spanY / 2 / 20;
						Painter.fillRect( y - 1, px - 1, 3, 3, 0, 0x00FF00, 0);
					}
				}

				i = race.player.position / 10;
				x = (xs[i] - this.minX) / 20;
				y = (ys[i] - this.minY) / 20;
				px = (x * sin - y * cos >> 16) + 5 + this.spanX / 2 / 20;
				py = (x * cos + y * sin >> 16) + 10 + this.spanY / 2 / 20;
				carX = px - 1;
				int carY = py - 1;
				Painter.fillRect( carX, carY, 3, 3, 0, 0xFF0000, 0);
				// The pulsing ring's size cycles 1 to 4 with tick, over the solid red 3x3 player
				// dot.
				Painter.drawDot(px, py, this.tick % 4 + 1, 0xFF0000);
				this.initialized = true;
				return true;
			}

			// State 3: the race keeps ticking behind the results text.
			race = CMainApp.app.levels;
			race.tick();
			this.subMenu.render();
		}

		return true;
	}

	protected final boolean update() {
		RaceState gameState = CMainApp.app.levels;
		// The race is polled only in states 1 and 3, so the intro and the pause menu do not
		// advance it.
		if(this.state == 1 || this.state == 3) {
			gameState.poll();
			MenuItem[] stats;
			if(this.state == 1 && gameState.finished) {
				boolean saveNeeded = false;
				stats = CMainApp.app.items;
				// The state changes to 3 before the results are built, so this block runs once per
				// race.
				this.state = 3;
				this.subMenu.setColor(0xFFFFFF);
				int width = Painter.getWidth();
				int height = Painter.getHeight();
				this.subMenu.setBounds(4, height / 4, width - 8, height / 2, 6, 6);
				this.subMenu.setFont(Painter.getFont());
				this.subMenu.reset();
				this.subMenu.active = true;
				int value;
				short[] line;
				if(!this.championship) {
					for(int row = 0; row < 2; ++row) {
						short[] label = TextLoader.load(row + 1401);
						// Outside championship mode, row 0 shows time/10 (label 1401) and row 1
						// shows laps (label 1402).
						short[] number = TextLoader.number(row == 0?gameState.time / 10 : gameState.laps);
						line = new short[label.length + number.length];
						System.arraycopy(label, 0, line, 0, label.length);
						System.arraycopy(number, 0, line, label.length, number.length);
						this.subMenu.add(line);
					}
				}

				if(this.championship) {
					for(int row = 0; row < 3; ++row) {
						short[] label = TextLoader.load(row + 1400);
						value = row == 0?gameState.place : (row == 1?gameState.time / 10 : gameState.laps);
						line = TextLoader.number(value);
						short[] joined = new short[label.length + line.length];
						System.arraycopy(label, 0, joined, 0, label.length);
						System.arraycopy(line, 0, joined, label.length, line.length);
						this.subMenu.add(joined);
					}

					// Below level 7, if the next level is still locked, a first place unlocks it
					// (text 1405) and marks it not cleared; other places show 1406.
					if(this.level < 7 && !stats[this.level + 1].open) {
						value = gameState.place == 1?1405 : 1406;
						if(gameState.place == 1) {
							stats[this.level + 1].open = true;
							stats[this.level + 1].cleared = false;
							saveNeeded = true;
						}

						this.subMenu.add(TextLoader.load(value));
					}

					// The stored record is replaced if the level was never cleared, the new place
					// is better (lower), or the place is equal and laps exceeds the stored laps.
					if(!stats[this.level].cleared || stats[this.level].rank > gameState.place || stats[this.level].rank == gameState.place && stats[this.level].laps < gameState.laps) {
						this.subMenu.add(TextLoader.load(1404));
						stats[this.level].cleared = true;
						stats[this.level].rank = (byte)gameState.place;
						stats[this.level].score = (short)gameState.time;
						stats[this.level].laps = gameState.laps;
						stats[this.level].carId = (byte)gameState.player.carId;
						saveNeeded = true;
					}

					if(saveNeeded) {
						CMainApp.save();
					}
				}

				// texts[0] is appended as the last line in both modes.
				this.subMenu.add(CMainApp.app.texts[0]);
			}

			if(this.state == 3) {
				this.subMenu.update();
			}
		}

		++this.tick;
		if(this.state == 0) {
			// Once tick passes 34, the intro ends and the countdown restarts from 0 for state 1.
			if(this.tick > 34) {
				this.state = 1;
				gameState.countdown = 0;
			}
		} else if(this.state == 2) {
			if(this.inSubMenu) {
				this.subMenu.update();
			} else {
				this.menu.update();
			}
		}

		return true;
	}

	protected final boolean handleKey(int type, int key) {
		RaceState race = CMainApp.app.levels;
		if(this.state == 0 || this.state == 1) {
			if(type == 0) {
				switch(key) {
				case 3:
				case 16:
					// Bits 0 and 1 exclude each other, as do bits 2 and 3: setting one clears its
					// partner. Type 1 sets a bit, type 2 clears it, and isLoaded clears all four.
					race.player.controls &= -3;
					race.player.controls |= 1;
				default:
					break;
				}
			}

			// Type 1 sets a control bit and clears its partner; type 2 clears only that bit.
			if(type == 1) {
				switch(key) {
				case 5:
				case 14:
					race.player.controls &= -9;
					race.player.controls |= 4;
					break;
				case 7:
				case 15:
					race.player.controls &= -5;
					race.player.controls |= 8;
					break;
				case 9:
				case 17:
					race.player.controls &= -2;
					race.player.controls |= 2;
				}
			} else if(type == 2) {
				switch(key) {
				case 5:
				case 14:
					race.player.controls &= -5;
					break;
				case 7:
				case 15:
					race.player.controls &= -9;
					break;
				case 9:
				case 17:
					race.player.controls &= -3;
				}
			}

			// For type 0, any key except 13 returns false, so keys 3 and 16 update controls but
			// are reported as unhandled.
			if(type == 0) {
				switch(key) {
				case 13:
					// Without a drawn race frame, key 13 is ignored and the method still returns
					// true.
					if(this.initialized) {
						Painter.fillRect( 0, 0, Painter.getWidth(), Painter.getHeight(), 16, 0, 0);
						// The full-screen rect with mode 16 is part of the captured pixels, so
						// state 2 redraws it under the menu.
						this.screenshot = Painter.getScreenshot();
						int height = Painter.getHeight();
						int width = Painter.getWidth();
						SpriteFrame sprite = ImageLoader.load(6201);
						this.menu.wrapAround = false;
						this.menu.columns = 4;
						this.menu.rows = 4;
						int itemH = sprite.height / 5;
						short itemW = sprite.width;
						// The gap is a tenth of the height left after five items, capped at 4.
						// With height 208 and itemH 30, (208-150)/10 = 5 is capped to 4. That
						// gives spacing 34 and y 89 - 68 = 21.
						int gap = (height - itemH * 5) / 10;
						if(gap > 4) {
							gap = 4;
						}

						this.menu.spacing = itemH + gap;
						this.menu.y = (height - itemH) / 2 - this.menu.spacing * (this.menu.rows / 2);
						this.menu.x = width / 2;
						this.itemHeight = itemH;
						this.splitX = 36;

						// Each of the four rows takes an itemH-high band of sprite 6201, one band
						// per row index. Column 1 is a second image part, or -1 when the row has
						// none.
						for(int row = 0; row < 4; ++row) {
							this.menu.imageIds[row][0] = 6201;
							this.menu.srcPositions[row][0][0] = 0;
							this.menu.srcPositions[row][0][1] = row * itemH;
							this.menu.srcSizes[row][0][1] = itemH;
							this.menu.enabled[row] = true;
							// Row 2 splits at 36 pixels. Its right part comes from band 2 when
							// sound is on or band 3 when it is off, so it shows the current
							// setting.
							if(row == 2) {
								this.menu.srcSizes[row][0][0] = this.splitX;
								this.menu.imageIds[row][1] = 6201;
								this.menu.srcPositions[row][1][0] = this.splitX;
								this.menu.srcPositions[row][1][1] = itemH * (CMainApp.app.soundOn?2 : 3);
								this.menu.srcSizes[row][1][0] = itemW - this.splitX;
								this.menu.srcSizes[row][1][1] = itemH;
							} else if(row == 5) {
								this.menu.srcSizes[row][0][0] = this.splitX;
								this.menu.imageIds[row][1] = 6201;
								this.menu.srcPositions[row][1][0] = this.splitX;
								this.menu.srcPositions[row][1][1] = itemH * (CMainApp.app.vibrateOn?2 : 3);
								this.menu.srcSizes[row][1][0] = itemW - this.splitX;
								this.menu.srcSizes[row][1][1] = itemH;
							} else {
								if(row == 3) {
									// Row 3 is drawn from band 4 of the sprite, not band 3.
									this.menu.srcPositions[row][0][1] = itemH * 4;
								}

								this.menu.srcSizes[row][0][0] = itemW;
								this.menu.imageIds[row][1] = -1;
								this.menu.srcPositions[row][1][0] = 0;
								this.menu.srcPositions[row][1][1] = 0;
								this.menu.srcSizes[row][1][0] = 0;
								this.menu.srcSizes[row][1][1] = 0;
							}
						}

						this.menu.focus = 0;
						this.menu.selected = 0;
						this.menu.lastSelected = 0;
						this.menu.lastFocus = 0;
						// The tick and state are saved so that resume continues the intro or race
						// timing where it stopped.
						this.savedCounter = this.tick;
						this.savedState = this.state;
						this.menu.active = true;
						this.state = 2;
						this.initialized = false;
						this.inSubMenu = false;
					}
					break;
				default:
					return false;
				}
			}
		} else {
			int result;
			boolean wasOn;
			if(this.state == 2) {
				if(this.inSubMenu) {
					// Key 20 of type 0 closes the help text back to the menu; other keys scroll
					// it.
					if(type == 0 && key == 20) {
						this.inSubMenu = false;
						this.subMenu.reset();
					} else {
						this.subMenu.handleKey(type, key);
					}

					return true;
				}

				// Menu result 2 resumes, like choosing row 0: it restores state and tick and drops
				// the screenshot.
				if((result = this.menu.handleKey(type, key)) == 2) {
					this.state = this.savedState;
					this.tick = this.savedCounter;
					this.menu.active = false;
					if(this.screenshot != null) {
						this.screenshot = null;
					}

					return true;
				}

				if(result == 3) {
					switch(this.menu.selected) {
					case 0:
						this.state = this.savedState;
						this.tick = this.savedCounter;
						this.menu.active = false;
						if(this.screenshot != null) {
							this.screenshot = null;
						}

						return true;
					case 1:
						this.subMenu.reset();
						this.subMenu.setBounds(10, 10, Painter.getWidth() - 20, Painter.getHeight() - 30, 6, 6);
						this.subMenu.setFont(Painter.getFont());

						// The help text is text ids 1301 to 1311, one entry per id.
						for(int id = 1301; id < 1312; ++id) {
							this.subMenu.add(TextLoader.load(id));
						}

						this.subMenu.active = true;
						this.inSubMenu = true;
						return true;
					case 2:
						wasOn = CMainApp.app.soundOn;
						CMainApp.setSound(!wasOn);
						// The image band follows the new setting. When sound was on (now off), it
						// becomes 3*itemH, matching the band used when sound is off.
						this.menu.srcPositions[2][1][1] = (2 + (wasOn?1 : 0)) * this.itemHeight;
						return true;
					case 3:
						this.startTransition(2, 4, 1, true);
						return true;
					case 5:
						wasOn = CMainApp.app.vibrateOn;
						CMainApp.setVibrate(!wasOn);
						this.menu.srcPositions[5][1][1] = (2 + (wasOn?1 : 0)) * this.itemHeight;
						return true;
					default:
						break;
					}
				}

				return false;
			} else if(this.state == 3) {
				if(type == 0) {
					this.subMenu.handleKey(type, key);
					// After the key goes to the text box, keys 13 and 21 start the leaving
					// transition.
					if(key == 13 || key == 21) {
						this.startTransition(2, 4, 1, true);
						return true;
					}
				}
			}
		}

		return true;
	}

	protected final boolean release() {
		this.screenshot = null;
		// The menu and text box are dropped, so none of the drawing or key methods may run after
		// release.
		if(this.subMenu != null) {
			this.subMenu.release();
			this.subMenu = null;
		}

		if(this.menu != null) {
			this.menu = null;
		}

		return true;
	}

	protected final boolean onTransition() {
		// Transition 1 ends the current screen and starts a new GameScreen, returning false; every
		// other value returns true.
		switch(this.transition) {
		case 1:
			CMainApp.screen.onExit();
			(CMainApp.screen = new GameScreen()).start();
			return false;
		default:
			return true;
		}
	}
}
