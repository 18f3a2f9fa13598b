/*
 * Loads one level's tiled map and draws it in layers, follows a target with the camera, and
 * creates the level's monsters. loadLevel picks a map resource by levelIndex, builds mapLayer and
 * cloudLayer, reads the collision grid and copies that level's layerData row into animData. render
 * draws the backdrop, far and middle layers and renderForeground draws the near and front layers,
 * each offset by camX/camY, baseX/baseY and the shake offsets. followTarget clamps the camera to
 * the map size taken from collisionMap, so loadLevel must run before rendering or following.
 * loadSpawns turns the level's spawnTable row into Monster objects in GameCanvas.actors.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import game.engine.core.Actor;
import game.engine.core.LevelLoader;

public class LevelMap
{
	/**
	 * cloudLayer is only built when null, so it survives level changes; unload clears both layers.
	 */
	public Actor mapLayer, cloudLayer;

	/**
	 * Two images tiled behind levels 0 to 4, created once and reused by every one of those levels.
	 */
	Image[] backImages;
	int x, y;
	/**
	 * Added to each layer position in render and subtracted again before drawBackImage, so back
	 * images get plain camera-relative positions while drawTileFrame gets the offset ones.
	 */
	private static int baseX = 1048;
	private static int baseY = 1048;
	/**
	 * Frame counters, one per drawTileFrame call. As bytes they wrap from 127 to -128, which is
	 * why callers pass Math.abs of them.
	 */
	private byte backdropTick, farTick, midTick, nearTick;
	public boolean active = false;
	private int[] animData;
	public boolean shaking = false;
	public int shakeCounter = 0;
	/**
	 * Changed only by drawClouds, one pixel per call, wrapped back by one spacing.
	 */
	private int scrollOffset;
	public static boolean hasSpawns = false;
	public static byte spawnMode = -1;
	private final byte margin = 40;
	/**
	 * Computed once at construction, so GameCanvas.screenWidth must already be set when a LevelMap
	 * is created.
	 */
	private final int followOffset = (GameCanvas.screenWidth - margin) / 2;
	private final byte edge = 0;
	protected byte forwardStep = 12;
	protected byte backwardStep = 8;
	private byte unitSize;
	/**
	 * Shared shake offsets added to the middle, near and front layers and to the tile clip;
	 * advanceShake sets them.
	 */
	static int shakeX, shakeY;
	/**
	 * Set by checkCameraLock; while true, followTarget leaves camX alone but still moves camY.
	 */
	static boolean cameraLocked = false;

	// five shorts per spawn: tile x, tile y, level, type, unused
	protected short[][] spawnTable = 
	{
		// lv0
		{
			18, 6, 1, 10, 0,
			20, 6, 1, 10, 0,
		},

		// lv1
		{
			20, 6, 5, 18, 0,
			22, 6, 5, 10, 0,
			25, 6, 5, 10, 0,
			27, 6, 5, 10, 0,
			30, 6, 5, 10, 0,
			34, 6, 5, 10, 0,
			40, 6, 5, 10, 0,
			48, 6, 6, 10, 0,
			66, 6, 6, 10, 0,
			68, 6, 6, 10, 0,
			72, 6, 7, 10, 0,
			73, 6, 7, 10, 0
		},

		// lv2
		{
			56, 6, 5, 18, 0,
			58, 6, 7, 10, 0,
			60, 6, 7, 10, 0,
			66, 6, 7, 10, 0,
			68, 6, 7, 10, 0
		},

		// lv3
		{
			12, 8, 2, 10, 0,
			14, 8, 2, 10, 0,		
		},

		// lv4
		{
			26, 12, 2, 18, 0,
			24, 12, 2, 10, 0,		
			25, 12, 2, 10, 0,		
		},

		// lv5
		{
			11, 13, 1, 4, 0,			
			35, 12, 1, 4, 0,			
			55, 13, 1, 4, 0,			
			10, 18, 5, 10, 0,			
			15, 18, 5, 11, 0,			
		},

		// lv6
		{
			-50, -50, 5, 12, 0,			
			10, 18, 5, 10, 0,			
			15, 18, 5, 11, 0,			
			22, 18, 5, 10, 0,			
		},

		// lv7
		{
			26, 14, 5, 33, 0, 		
			32, 14, 5, 34, 0, 			
			60, 14, 5, 36, 0, 			
			46, 18, 1, 1, 0, 			
			72, 13, 5, 37, 0, 			
		},

		// lv8
		{
			34, 16, 1, 16, 0,			
			36, 15, 1, 17, 0,
		},

		// lv9
		{
			8, 16, 2, 15, 0,			
			10, 16, 2, 16, 0,		
			12, 16, 2, 16, 0,			
			25, 11, 2, 16, 0,			
			34, 15, 2, 15, 0,			
			36, 15, 2, 16, 0,			
			38, 15, 2, 15, 0,			
			50, 11, 2, 15, 0,			
			65, 15, 2, 16, 0,			
			67, 15, 2, 15, 0,			
			69, 15, 2, 15, 0,			
			71, 15, 2, 15, 0,			
			73, 15, 2, 15, 0,			
			75, 15, 2, 16, 0,			
		},

		// lv10
		{
			70, 15, 2, 18, 0,			
			9, 16, 3, 16, 0,			
			11, 16, 3, 15, 0,			
			32, 15, 4, 15, 0,			
			34, 15, 3, 15, 0		,	
			36, 15, 3, 16, 0,			
			38, 15, 4, 15, 0,			
			40, 15, 3, 15, 0,			
			53, 11, 3, 15, 0,			
			62, 15, 3, 15, 0,			
			64, 15, 3, 16, 0,			
			66, 15, 4, 16, 0,			
		},

		// lv11
		{
			-50, -50, 5, 10, 0,			
			-50, -50, 5, 11, 0,			
			-50, -50, 5, 15, 0,			
			-50, -50, 5, 16, 0,			
			-50, -50, 5, 17, 0,			
		},

		// lv12
		{
			17, 15, 5, 17, 0,			
			22, 15, 5, 17, 0,			
			20, 15, 5, 11, 0,			
			32, 15, 5, 17, 0,			
			36, 15, 6, 11, 0,			
			40, 15, 6, 17, 0,			
			47, 15, 5, 17, 0,		
			65, 15, 6, 17, 0,			
			71, 15, 7, 17, 0,			
			75, 15, 7, 11, 0,			
			77, 15, 6, 17, 0,			
			96, 15, 6, 17, 0,			
			98, 15, 7, 11, 0,			
			105, 15, 6, 17, 0,			
		},

		// lv13
		{
			5, 15, 6, 17, 0,			
			9, 15, 6, 17, 0,			
			20, 15, 6, 11, 0,			
			30, 15, 7, 17, 0,			
			38, 15, 7, 17, 0,			
			48, 15, 7, 17, 0,			
			51, 15, 7, 11, 0,			
			60, 15, 7, 17, 0,			
			64, 15, 8, 15, 0,			
			68, 15, 8, 17, 0,			
			78, 15, 7, 17, 0,			
			80, 15, 6, 11, 0,			
			90, 15, 7, 17, 0,			
			94, 15, 8, 11, 0,
			97, 15, 8, 15, 0,			
			105, 15, 8, 17, 0,			
		},

		// lv14
		{
			-7, -15, -4, -8, -7,			
			-68, -50, 7, 19, 0,			
			7, 15, 7, 17, 0,			
			18, 15, 7, 17, 0,			
			23, 15, 8, 11, 0,			
			26, 15, 8, 17, 0,			
			28, 15, 8, 17, 0,			
			60, 15, 8, 17, 0,			
			61, 15, 9, 17, 0,			
			64, 15, 9, 17, 0,			
			66, 15, 9, 11, 0,			
			78, 15, 9, 15, 0,			
			90, 15, 9, 15, 0,			
			95, 15, 10, 17, 0,
			98, 15, 10, 11, 0,			
			102, 15, 10, 17, 0,
		},

	};

	private short[] spawnList = new short[0];
	public final byte tileW = 16, tileH = 16;
	/**
	 * Selects the spawnTable row, the layerData row, the map resource and the collision grid. Both
	 * tables have 15 rows, so it must stay in 0 to 14.
	 */
	public byte levelIndex = 0;
	public short camX, camY;
	// three ints per layer: frame id (-1 = none), frame count, ticks per frame
	private int[][] layerData = {
		{-1, 1, 1, -1, 1, 1, 0, 1, 1, -1, 1, 1, 5, 1, 1, },
		{-1, 1, 1, -1, 1, 1, 1, 1, 1, -1, 1, 1, 6, 1, 1, },
		{-1, 1, 1, -1, 1, 1, 2, 1, 1, -1, 1, 1, 7, 1, 1, },
		{-1, 1, 1, -1, 1, 1, 3, 1, 1, -1, 1, 1, 8, 1, 1, },
		{-1, 1, 1, -1, 1, 1, 4, 1, 1, -1, 1, 1, 9, 1, 1, },
		{-1, 1, 1, -1, 1, 1, 0, 1, 1, -1, 1, 1, },
		{-1, 1, 1, -1, 1, 1, 1, 1, 1, -1, 1, 1, },
		{0, 1, 1, -1, 1, 1, 1, 1, 1, -1, 1, 1, 2, 1, 1, },
		{0, 1, 1, -1, 1, 1, 1, 1, 1, 2, 1, 1, },
		{0, 1, 1, -1, 1, 1, 1, 1, 1, 2, 1, 1, },
		{0, 1, 1, -1, 1, 1, 1, 1, 1, 2, 1, 1, },
		{-1, 1, 1, -1, 1, 1, 0, 4, 4, -1, 1, 1, },
		{0, 1, 1, 1, 1, 1, 2, 1, 1, 3, 1, 1, },
		{0, 1, 1, 1, 1, 1, 2, 1, 1, 3, 1, 1, },
		{0, 1, 1, 1, 1, 1, 2, 1, 1, 3, 1, 1, },
	};
	/**
	 * Indexed [row][column]; map width and height come from it, so collisionMap[0] must exist
	 * before getMapWidth, clipTiles or followTarget run.
	 */
	public byte[][] collisionMap = {};

	public byte getTileWidth()
	{
		return tileW;
	}

	public byte getTileHeight()
	{
		return tileH;
	}

	public short getCamX()
	{
		return camX;
	}

	public short getCamY()
	{
		return camY;
	}

	/**
	 * Nulling mapLayer lets the next loadLevel build a map for the new level; the loader argument
	 * is not used.
	 */
	public void clearMapLayer(LevelLoader l)
	{
		mapLayer = null;
	}

	/**
	 * After this, render fails on the null animData and collisionMap until loadLevel runs again.
	 */
	public void unload()
	{
		mapLayer = null;
		cloudLayer = null;
		animData = null;
		collisionMap = null;
		if (backImages != null) backImages = null;
	}

	/**
	 * Levels 0-4 use /map0, 5-6 /map2, 7 /map3, 8-10 /map4, 11 /map5 and 12-14 /map6. Any
	 * exception is logged and swallowed, so a failed image load skips the collision and animData
	 * steps and leaves the previous level's values.
	 */
	public void loadLevel(LevelLoader l)
	{
		try
		{
			if (cloudLayer == null)
			{
				l.open("/clouds");
				this.cloudLayer = new Actor(l, 0);
				this.cloudLayer.setImage(l.loadImage(6));
				l.close();
			}
			switch (this.levelIndex)
			{
				case 0: case 1: case 2: case 3: case 4:
					l.open("/map0");
					// An existing mapLayer is kept, so moving to a level with a different resource
					// needs clearMapLayer or unload first.
					if (this.mapLayer == null)
					{
						this.mapLayer = new Actor(l, 0);
						this.mapLayer.setImage(l.loadImage(6));
					}
					l.close();
					if (this.backImages == null)
					{
						backImages = new Image[2];
						this.backImages[0] = Image.createImage("/map0Back0.png");
						this.backImages[1] = Image.createImage("/map0Back1.png");
					}
					break;
				case 5: case 6:
					l.open("/map2");
					if (this.mapLayer == null)
					{
						this.mapLayer = new Actor(l, 0);
						this.mapLayer.setImage(l.loadImage(6));
					}
					l.close();
					break;
				case 7:
					l.open("/map3");
					if (this.mapLayer == null)
					{
						this.mapLayer = new Actor(l, 0);
						this.mapLayer.setImage(l.loadImage(6));
					}
					l.close();
					break;
				case 8: case 9: case 10:
					l.open("/map4");
					if (this.mapLayer == null)
					{
						this.mapLayer = new Actor(l, 0);
						this.mapLayer.setImage(l.loadImage(6));
					}
					l.close();
					break;
				case 11:
					l.open("/map5");
					if (this.mapLayer == null)
					{
						this.mapLayer = new Actor(l, 0);
						this.mapLayer.setImage(l.loadImage(6));
					}
					l.close();
					break;
				case 12: case 13: case 14:
					l.open("/map6");
					if (this.mapLayer == null)
					{
						this.mapLayer = new Actor(l, 0);
						this.mapLayer.setImage(l.loadImage(6));
					}
					l.close();
					break;

			}
			loadCollision(l);
			this.animData = new int[this.layerData[this.levelIndex].length];
			System.arraycopy(this.layerData[this.levelIndex], 0, this.animData, 0, this.layerData[this.levelIndex].length);
		}
		catch (Exception e)
		{
			Draw.log("导入地图图片时出错关卡：" + this.levelIndex);
			e.printStackTrace();
		}
	}

	/**
	 * One shared resource holds every level's grid; readGrid picks the one for levelIndex.
	 */
	private void loadCollision(LevelLoader l)
	{
		this.collisionMap = null;
		l.open("/crashData");
		this.collisionMap = l.readGrid(this.levelIndex);
		l.close();
	}

	/**
	 * A call while a shake runs is ignored, so the shake is not restarted.
	 */
	public void startShake()
	{
		if (this.shaking) return;
		this.shaking = true;
		this.shakeCounter = 0;
	}

	/**
	 * Counter values 0 to 3 give offsets (-4,2), (0,-2), (-2,2), (0,-2); value 4 zeroes them and
	 * ends the shake. render calls this once per frame, so a shake lasts five frames.
	 */
	public void advanceShake()
	{
		if (this.shakeCounter % 5 == 0)
		{
			shakeX = 0 - 4;
			shakeY = 0 + 2;
		}
		else if (this.shakeCounter % 5 == 1)
		{
			shakeX = 0;
			shakeY = 0 - 2;
		}
		else if (this.shakeCounter % 5 == 2)
		{
			shakeX = 0 - 2;
			shakeY = 0 + 2;
		}
		else if (this.shakeCounter % 5 == 3)
		{
			shakeX = 0;
			shakeY = 0 - 2;
		}
		else
		{
			this.shaking = false;
			shakeX = 0;
			shakeY = 0;
		}
		this.shakeCounter++;
	}

	public void render(Graphics g)
	{
		// The backdrop moves at a third of the camera's horizontal speed; with camX 300 it sits at
		// baseX - 100 while the far layer sits at baseX - 300.
		Draw.fillArea(0, 0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, g);
		drawBackdrop(g, -this.camX / 3 + baseX, -this.camY + baseY + 2);
		drawFarLayer(g, -this.camX + baseX, -this.camY + baseY + 2);
		drawMidLayer(g, -this.camX + shakeX + baseX, -this.camY + shakeY + baseY);
		clipTiles(g);
		// Advanced after drawing, so the next frame uses the next offset.
		if (shaking) advanceShake();
	}

	public void renderForeground(Graphics g)
	{
		drawNearLayer(g, -this.camX + shakeX + baseX, -this.camY + shakeY + baseY);
		GameCanvas.updateQuestProgress(6);
		// Only levels 0 to 4 and 7 have the front layer entries in layerData; level 11 instead
		// shows currentStage centred at y 50 while no wave countdown runs.
		if (this.levelIndex > 4 && this.levelIndex != 7)
		{
			if (this.levelIndex == 11)
			{
				final int midX = GameCanvas.screenWidth >> 1, topY = 50;
				if (!GameCanvas.waveCountdownActive && GameCanvas.currentStage > 0)
					Draw.drawNumber(midX, topY, 16, GameCanvas.currentStage, 0, Effect.digits, 0, false, g);
			}
		}
		else
			drawFrontLayer(g, -this.camX + shakeX + baseX, -this.camY + shakeY + baseY);
	}

	private void drawSkyBands(Graphics g, int top, int color)
	{
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		int i = 0;
		// Fills screenHeight / 16 bands of 16 pixels from top; a 320-high screen gives 20 bands.
		for (int bands = GameCanvas.screenHeight / 16, rowY = top; i < bands; rowY += 16)
		{
			if ((i == 0) || (i == 4))
				g.setColor(color);
			else
				g.setColor(color);
			g.fillRect(0 + shakeX, rowY + shakeY, GameCanvas.screenWidth, 16);
			i++;
		}
		int drawn = 0;
		// Draws cloud frame 0 one more time than the band count, stepping 15 pixels along x from
		// top.
		for (int count = GameCanvas.screenHeight / 16 + 1, cloudX = top; drawn < count; cloudX += 15)
		{
			this.cloudLayer.draw(cloudX, 0, 0, 0, g);
			drawn++;
		}
	}

	/**
	 * Clouds scroll at an eighth of camera speed. With spacing 100, camX 800, a 240 screen and a
	 * 1280 map: offset 100, count 13, visible 3, first 1, end 4, index 1, cloudX = scrollOffset,
	 * and indices 1 to 4 are drawn, each as two frames.
	 */
	private void drawClouds(Graphics g, int frame, int spacing, int top, int flags)
	{
		drawSkyBands(g, 0, 0xCDFAF9);
		int offset = this.camX / 8;
		int count = getMapWidth() / spacing + 1;
		int visible = GameCanvas.screenWidth / spacing + 1;
		int first = offset / spacing > 0 ? offset / spacing : 0;
		int end = first + visible < count ? first + visible : count;
		int index = end - (visible > end ? end : visible);
		int cloudX = index * spacing - offset + this.scrollOffset;
		while ((index < end + 1) && (index < count + 1))
		{
			this.cloudLayer.draw(cloudX, top, frame + 1, flags, g);
			this.cloudLayer.draw(cloudX - 30, top + 50, frame, flags, g);
			index++;
			cloudX += spacing;
		}
		if (--this.scrollOffset < -spacing) this.scrollOffset += spacing;
	}

	/**
	 * Drawn with anchor 0, which MIDP treats as top-left. Transform 2 is TRANS_MIRROR, applied to
	 * even columns so neighbouring copies meet at matching edges.
	 */
	private void drawBackImage(Graphics g, int x, int y, int mode)
	{
		int width0 = backImages[0].getWidth(), width1 = backImages[1].getWidth();
		int height0 = backImages[0].getHeight(), height1 = backImages[1].getHeight();
		switch (mode)
		{
			case 0:
				// Mode 0 lays four copies of image 0 in one row.
				for (byte col = 0; col < 4; col++)
				{
					byte transform = (col % 2 != 0 ? (byte) 0 : (byte) 2);
					g.drawRegion(backImages[0], 0, 0, width0, height0, transform, x + width0 *
							col, y, 0);
				}
				break;
			case 1:
				// Mode 1 tiles image 1 below image 0 down to the screen bottom; the two extra
				// columns cover partial tiles at both sides.
				int cols = GameCanvas.screenWidth / width1 + 2;
				int rows = (GameCanvas.screenHeight - height0) / height1 + 1;
				// Java's remainder keeps the sign, so a negative x lands in (-width1, 0]: width1
				// 64 and x -150 give -22, and five columns cover -22 to 298 on a 240 screen.
				x = x % width1;
				y = y + height0;
				for (byte col = 0; col < cols; col++)
				{
					for (byte row = 0; row < rows; row++)
					{
						byte transform = (col % 2 != 0 ? (byte) 0
								: (byte) 2);
						g.drawRegion(backImages[1], 0, 0, width1, height1, transform, x + width1 *
								col, y + height1 * row, 0);
					}
				}
				break;
			default:
				break;
		}
	}

	private void drawBackdrop(Graphics g, int x, int y)
	{
		switch (levelIndex)
		{
			case 0: case 1: case 2: case 3: case 4:
				drawBackImage(g, x - baseX, y - baseY, 0);
				break;
			default:
				break;
		}
		drawTileFrame(g, x, y, Math.abs(++this.backdropTick), 0);
	}

	private void drawFarLayer(Graphics g, int x, int y)
	{
		drawTileFrame(g, x, y, Math.abs(++this.farTick), 3);
	}

	private void drawMidLayer(Graphics g, int x, int y)
	{
		// Levels 0 to 4 draw the tiled image 1 behind the middle tile frame.
		if (levelIndex <= 4) drawBackImage(g, x - baseX, y - baseY, 1);
		drawTileFrame(g, x, y, Math.abs(++this.midTick), 6);
	}

	private void drawNearLayer(Graphics g, int x, int y)
	{
		drawTileFrame(g, x, y, Math.abs(++this.nearTick), 9);
	}

	/**
	 * Reads offset 12, which only rows of 15 entries in layerData have. renderForeground calls
	 * this only for levels 0 to 4 and 7, whose rows are that long. It shares nearTick with
	 * drawNearLayer, so that tick advances twice per frame on those levels.
	 */
	private void drawFrontLayer(Graphics g, int x, int y)
	{
		drawTileFrame(g, x, y, Math.abs(++this.nearTick), 12);
	}

	/**
	 * Reads the triple at offset. Frame id -1 draws nothing; with more than one frame the subframe
	 * is tick / ticksPerFrame % count. Level 11's middle entry (0, 4, 4) at tick 9 gives 9 / 4 % 4
	 * = 2.
	 */
	private void drawTileFrame(Graphics g, int x, int y, int tick, int offset)
	{
		if (this.animData[offset + 1] > 1)
		{
			if (this.animData[offset + 0] != -1)
				this.mapLayer.draw(x, y, this.animData[offset + 0], tick / this.animData[offset + 2] % this.animData[offset +
						1], 0, g);
		}
		else if (this.animData[offset + 0] != -1)
			this.mapLayer.draw(x, y, this.animData[offset + 0], 0, 0, g);
	}

	private void clipTiles(Graphics g)
	{
		// Near the right or bottom edge the start is pulled back so a full screen of tiles is
		// covered. With 80 columns and a 240-wide screen, visibleCols is 16; camX 1200 gives columns 64 to
		// 80. Rows are held in bytes, so maps over 127 rows wrap.
		int mapCols = this.collisionMap[0].length, mapRows = this.collisionMap.length;
		int visibleCols = GameCanvas.screenWidth / tileW + 1, visibleRows = GameCanvas.screenHeight / tileH + 1;
		int firstCol = this.camX / tileW;
		firstCol = (firstCol > 0 ? firstCol : 0);
		int endCol = (firstCol + visibleCols < mapCols ? firstCol + visibleCols : mapCols);
		byte startCol = (byte) (endCol - (visibleCols > endCol ? endCol : visibleCols));
		byte firstRow = (byte) (this.camY / tileH);
		firstRow = (firstRow > 0 ? firstRow : (byte) 0);
		byte endRow = (byte) (firstRow + visibleRows < mapRows ? firstRow + visibleRows : mapRows);
		int row = (byte) (endRow - (visibleRows > endRow ? endRow : visibleRows));
		int rowY = tileH * row - this.camY;
		while ((row < endRow) && (row < mapRows))
		{
			int col = startCol;
			int colX = tileW * col - this.camX;
			while ((col < endCol) && (col < mapCols))
			{
				// Each tile resets the clip to the shifted screen before narrowing it, so the clip
				// left afterwards is the last tile's rectangle; drawSkyBands resets it to the full
				// screen.
				g.setClip(0 + shakeX, 0 + shakeY,
						GameCanvas.screenWidth, GameCanvas.screenHeight);
				g.clipRect(colX + shakeX, rowY + shakeY, tileW, tileH);
				col++;
				colX += tileW;
			}
			row++;
			rowY += tileH;
		}
	}

	// locks horizontal scrolling at the bounds until the player is back between them
	protected void checkCameraLock(int minX, int maxX)
	{
		// With minX 0, maxX 1040 and a 240 screen, the lock starts when camX is at most 0 or at
		// least 1040 and ends once the player's posX is between 140 and 1140.
		if ((this.camX >= maxX || this.camX <= minX) && !cameraLocked)
			cameraLocked = true;
		if (GameCanvas.player.posX <= maxX - 20 + GameCanvas.screenWidth / 2
				&& GameCanvas.player.posX >= minX + 20 + GameCanvas.screenWidth / 2 && cameraLocked)
			cameraLocked = false;
	}

	/**
	 * Facing right, the target is kept followOffset pixels from the left edge; facing left, followOffset from
	 * the right edge. On a 240-wide screen followOffset is (240 - 40) / 2 = 100. The camera steps by
	 * forwardStep or backwardStep until within 10 pixels, then snaps.
	 */
	protected final void followTarget(int targetX, int targetY, boolean facingRight)
	{
		if (!cameraLocked)
		{
			if (!facingRight)
			{
				if (this.camX + GameCanvas.screenWidth - followOffset - targetX > 10)
					this.camX -= forwardStep;
				else if (this.camX + GameCanvas.screenWidth - followOffset - targetX < -10)
					this.camX += backwardStep;
				else
					this.camX = (short) (targetX - GameCanvas.screenWidth + followOffset);
			}
			else if (this.camX + followOffset - targetX > 10)
				this.camX -= backwardStep;
			else if (this.camX + followOffset - targetX < -10)
				this.camX += forwardStep;
			else
				this.camX = (short) (targetX - followOffset);
		}
		// Vertical follow keeps the target at mid-screen, stepping 16 pixels: screenHeight 320,
		// camY 100 and targetY 500 give 100 + 160 - 500 = -240, so camY becomes 116.
		if (this.camY + (GameCanvas.screenHeight >>> 1) + edge - targetY > 10)
			this.camY -= 16;
		else if (this.camY + (GameCanvas.screenHeight >>> 1) + edge - targetY < -10)
			this.camY += 16;
		else
			this.camY = (short) (targetY - (GameCanvas.screenHeight >>> 1) - edge);
		// Clamps camX to 0 .. mapWidth - screenWidth: map 1280, screen 240 and camX 1100 give
		// min(1280, 1340) - 240 = 1040. The min runs after the max, so a map narrower than the
		// screen leaves a negative camX.
		this.camX = (short) Math.max(0, this.camX);
		this.camX = (short) (Math.min(getMapWidth(), this.camX + GameCanvas.screenWidth)
				- GameCanvas.screenWidth);
		this.camY = (short) Math.max(0, this.camY);
		this.camY = (short) (Math.min(getMapHeight(), this.camY + GameCanvas.screenHeight)
				- GameCanvas.screenHeight);
	}

	public short getMapWidth()
	{
		// Column count times 16, cast to short.
		return (short) (this.collisionMap[0].length * tileW);
	}

	public short getMapHeight()
	{
		return (short) (this.collisionMap.length * tileH);
	}

	/**
	 * Clears every actor first, then reads the five-short records. The first loadData argument
	 * comes from the record array length: level 0's 10 shorts give 3.
	 */
	public void loadSpawns(LevelLoader l)
	{
		GameCanvas.actors.removeAllElements();
		LevelMap.hasSpawns = false;
		this.spawnList = new short[this.spawnTable[this.levelIndex].length];
		System.arraycopy(this.spawnTable[this.levelIndex], 0, this.spawnList, 0, this.spawnTable[this.levelIndex].length);
		int tileX, tileY, type, level;
		int i = 0, len = this.spawnList.length;
		while (i < len)
		{
			tileX = this.spawnList[i++];
			tileY = this.spawnList[i++];
			level = this.spawnList[i++];
			type = this.spawnList[i++];
			i++;
			Monster monster = new Monster();
			// Places the monster at the tile's horizontal centre and bottom edge: tile (18, 6)
			// gives (296, 112).
			monster.setX((short) (tileX * tileW + 8));
			monster.setY((short) (tileY * tileH + tileH));
			monster.setType((byte) type);
			monster.loadData((byte) ((len - 1) / 3), monster.getResourceId(), l);
			monster.level = (byte) level;
			monster.activate();
			// The monster is built and activated before this check, but is not added to actors
			// when the quest state is not 2.
			if (levelIndex == 9 && type == 7 && GameCanvas.questStates[6] != 2 || levelIndex == 10 && type == 18 &&
					GameCanvas.questStates[14] != 2)
				continue;
			GameCanvas.actors.addElement(monster);
		}
	}

	/**
	 * Arguments run tile x, tile y, type, level, while spawnTable records store level before type.
	 * modeFlag 0 or 10 takes pixel coordinates; other values take tile coordinates placed as in
	 * loadSpawns.
	 */
	public void addSpawn(int tileX, int tileY, int spawnType, int level, byte modeFlag)
	{
		LevelLoader l = new LevelLoader();
		Monster monster = new Monster();
		if (modeFlag == 0 || modeFlag == 10)
		{
			monster.setX((short) tileX);
			monster.setY((short) tileY);
		}
		else
		{
			monster.setX((short) (tileX * tileW + 8));
			monster.setY((short) (tileY * tileH + tileH));
		}
		monster.setType((byte) spawnType);
		monster.loadData((byte) 0, monster.getResourceId(), l);
		monster.level = (byte) level;
		// Stored in the static field before activate, and kept there until the next addSpawn.
		LevelMap.spawnMode = modeFlag;
		monster.activate();
		GameCanvas.actors.addElement(monster);
	}

}
