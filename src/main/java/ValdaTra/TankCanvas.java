/*
 * Runs a pseudo-3D tank game on a single canvas: splash and menu screens, a tile-map battle,
 * scrolling text pages, level select, volume and a result tally, with the screen field choosing
 * what paint draws. loadMap reads a binary map into terrain and fills worldObjects with trees,
 * tanks and the player, and fills trees with spawn points. Both lists are projected to screen
 * coordinates around the player and heading. indexObjects rebuilds the per-cell mapObjects codes
 * after updatePlayer (via clearMapObjects) has wiped them, and canOccupy, hitCell, canMoveArea and
 * updateSpawns read those codes, so they see stale or empty cells unless that order holds. Key
 * handlers set pressed and held flags that clearKeys resets.
 */
package ValdaTra;

import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

class TankCanvas extends FullCanvas {
	/**
	 * Counts ticks on the first splash screen: the upper logo part appears after 10 ticks and the
	 * lower reveal clip widens 10 pixels per tick.
	 */
	int stateTicks = 0;
	/**
	 * Base spawn delay per level, indexed by levelIndex; the 22 entries cover levelCount 17 with
	 * room to spare.
	 */
	int spawnDelays[] = { 6, 6, 6, 6, 5, 5, 5, 5, 4, 4, 4, 4, 3, 3, 3, 3, 2, 2, 2, 2, 2, 2 };
	int difficulty = 0;
	Display display;
	Random random;
	long startTime = 0;
	long lastTime = 0;
	/**
	 * Number of filled bars out of 10 on the volume screen.
	 */
	int volume = 2;
	/**
	 * Menu labels shown one at a time on screen 3, indexed by menuIndex.
	 */
	String menuItems[] = { "开始游戏", "游戏帮助", "关卡选择", "音量调节", "寻宝行动", "退出游戏" };
	/**
	 * Typewriter line buffer; setText fills every slot with "" so drawString never receives null.
	 */
	String textLines[] = new String[100];
	String text = "";
	int scrollY = 0;
	int charIndex = 0;
	int lineIndex = 0;
	int baseLine = 88;
	int tickCounter = 0;
	/**
	 * Set to 1 once typed text overflows the box; the scroll methods act only when it is 1 and
	 * every character has been typed.
	 */
	int textDone = 0;
	int textStartX = 0;
	int textStartY = 0;
	int textPos = 0;
	int boxX = 0;
	int boxY = 0;
	int boxWidth = 0;
	int boxHeight = 0;
	/**
	 * Per-cell tile codes indexed [x][y]; any positive value blocks movement in canOccupy and
	 * canMoveArea.
	 */
	byte terrain[][];
	/**
	 * Per-cell object codes rebuilt each tick by indexObjects; 0 means empty.
	 */
	short mapObjects[][];
	/**
	 * Feeds the projection and offsets the 30-pixel background tiles.
	 */
	int heading = 0;
	/**
	 * Added to each tank's own angle in drawTank to pick its image.
	 */
	int angle = 0;
	/**
	 * Value 5 makes drawPlayer shake the tank by 3 pixels; other positive values shake it by 1 on
	 * even frames.
	 */
	int action = 0;
	int speed = 0;
	int heavyKills = 0;
	int lightKills = 0;
	int treeKills = 0;
	int armorPickups = 0;
	int shellPickups = 0;
	int timerPickups = 0;
	SpriteList worldObjects;
	// The spawn points, kinds 20 to 22.
	SpriteList trees;
	/**
	 * Queued enemy weights, 1 for light and 2 for heavy, with 0 marking a free slot.
	 */
	int[] spawnQueue;
	/**
	 * Ticks each queued slot has waited, reset whenever the slot is filled or spawned.
	 */
	int[] spawnWaits;
	/**
	 * Set to 10 when the player runs off the map; paint flashes the border warning while it is
	 * positive.
	 */
	int boundaryWarn = 0;
	/**
	 * How far the top and bottom border images have slid in, in pixels; 46 shows them fully.
	 */
	int slideOffset = 0;
	/**
	 * Player position in world units of 1/10000 pixel, so one 16-pixel cell spans 160000 units.
	 */
	long playerX = 150;
	long playerY = 150;
	/**
	 * Map size in world units, terrain cells times 160000.
	 */
	long mapWidth = 150;
	long mapHeight = 150;
	int stage = 0;
	/**
	 * Drops to 0 when the player's tank is destroyed in hitCell.
	 */
	int playing = 1;
	/**
	 * Player hit points, 8 after resetGame; the HUD bar is 2 pixels per point.
	 */
	int health = 0;
	/**
	 * Seconds of enemy freeze, set to 5 by a timer pickup.
	 */
	int freezeLeft = 0;
	/**
	 * Invulnerability count; while positive hitCell ignores damage.
	 */
	int shieldTimer = 0;
	/**
	 * Armor hits left; each hit removes one instead of touching health.
	 */
	int armorLeft = 0;
	/**
	 * Armor-piercing shells, capped at 9.
	 */
	int shells = 0;
	int playerGone = 0;
	int levelCleared = 0;
	int levelIndex = 0;
	int cursor = 0;
	// The last level's index; levels run from 0 to levelCount.
	int levelCount = 17;
	/**
	 * Highest level the player may pick, persisted by saveProgress.
	 */
	int unlockedLevel = 0;
	String helpText = "    前进，前进！王牌小兵们，驾驶你们的铁甲，去摧毁侵略者们的堡垒！\n    数字4、6或左右键控制坦克方向，2、8或上下键控制坦克进退。5或确定键控制坦克开火。\n    敌人坦克将在闪动的出生点产生。出生点被我方坦克辗过后，即告摧毁。敌人坦克有两种，普通轻型坦克和带红点的重型坦克。重型坦克的攻击力和防护力都是轻型坦克的两倍。我方可吃的道具有：装甲、穿甲弹、定时器。吃到装甲前，我方可抵受轻型坦克4发攻击，重型坦克2发攻击。吃到装甲后，防护力加倍。装甲遭到攻击前连续吃到第二个装甲，我方将保持5秒的无敌状态。穿甲弹能一炮击毁重型坦克。每吃到一次，得到3发穿甲弹，最大储弹量9发。定时器使敌人全部行为暂时中止。每次定时维持5秒。道具将从被摧毁的敌人坦克或树木上产生。敌人不吃道具。消灭所有出生点和敌人，即可过关。\n\n服务电话：\n0000-0000000\n00000000000\n服务邮箱：\nservice@game.example\n\n";
	String moreGamesText = "新热力最劲推介\n角色扮演：\n《魔龙传奇》\n坏企鹅系列：\n《赏金猎人》\n《太空骇客》\n《炼狱魔龙》\n《冰岛惊魂》\n《坏企鹅》\n《坏企鹅II》\n纳米系列：\n《纳米小子》\n王牌小兵系列：\n《3D坦克大战》\n《火星任务》\n《敌后武工队》\n《王牌小兵》\n恶搞动作游戏：\n《魔兔之月》\n尽在梦网百宝箱：\nWap地址：\nmbox.monternet.com\nWeb地址：\nmybox.monternet.com\n";
	/**
	 * Selects the paint branch: -1, 0 and 1 splash images, 2 loading, 3 menu, 4 battle, 71 level
	 * intro over the battle, 5 and 9 typed text, 6, 7 and 8 result tallies, 10 level select, 11
	 * volume.
	 */
	int screen = -1;
	int nextState = 0;
	int idleTicks = 0;
	/**
	 * 0 draws normally; 1, 2 and 3 shift the play area vertically in applyViewTransform.
	 */
	int viewMode = 0;
	int viewStep = 0;
	int menuIndex = 0;
	int backVisible = 0;
	/**
	 * Frame counter whose parity drives every blink and cursor flash.
	 */
	int frame = 0;

	/**
	 * Pressed flags are one-shot and cleared by clearKeys; the matching held flags stay 1 until
	 * keyReleased.
	 */
	int upPressed = 0;
	int downPressed=0;
	int rightPressed = 0;
	int leftPressed = 0;
	int upHeld = 0;
	int downHeld = 0;
	int rightHeld = 0;
	int leftHeld = 0;
	int firePressed=0;
	int softLeftPressed=0;
	int softRightPressed=0;
	int anyKeyPressed=0;
	int fireHeld = 0;
	Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
	Image companyLogo;
	Image monternetLogo;
	Image mboxLogo;
	Image titleLogo;
	Image digits;
	Image headIcon;
	Image backButton;
	Image okButton;
	Image background;
	Image playerCar;
	Image wheel;
	Image border;
	Image bigTrees[];
	Image smallTrees[];
	Image carFrames[];
	Image effectImages[];

	/**
	 * Loads only the splash images and the border; loadImages brings in the game images later. A
	 * failed load is printed and leaves the later fields null.
	 */
	public TankCanvas(Display display) {
		this.display = display;
		this.random = new Random();
		this.worldObjects = new SpriteList(200);
		this.trees = new SpriteList(20);
		this.spawnQueue = new int[100];
		this.spawnWaits = new int[100];
		try {
			this.companyLogo = Image.createImage("/company_logo.png");
			this.monternetLogo = Image.createImage("/monternet_logo.png");
			this.mboxLogo = Image.createImage("/mbox_logo.png");
			this.border = Image.createImage("/waikuang.png");
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	/**
	 * Empties every queued spawn and its wait count so no enemy carries over into a new level.
	 */
	void clearSpawnQueue() {
		for (int idx = 0; idx < this.spawnQueue.length; idx++) {
			this.spawnQueue[idx] = 0;
			this.spawnWaits[idx] = 0;
		}
	}

	/**
	 * Each non-zero spawnQueue slot is a queued enemy waiting to appear at one of the trees
	 * entries. The slot value is the enemy weight, and the sprite is added with 100 plus it: 1
	 * gives 101 and 2 gives 102, the same codes loadMap uses for light and heavy tanks.
	 */
	void updateSpawns() {
		for (int idx = 0; idx < this.spawnQueue.length; idx++) {
			if (this.spawnQueue[idx] > 0) {
				this.spawnWaits[idx]++;
				// A slot spawns once its tick count passes spawnDelays[levelIndex] / (difficulty +
				// 1). At level 0 with difficulty 0 that limit is 6, so the enemy appears on the
				// seventh tick; difficulty 1 halves it to 3. levelIndex must stay below the
				// table's 22 entries.
				if (this.spawnWaits[idx] > this.spawnDelays[this.levelIndex] / (this.difficulty + 1)) {
					// A random starting point makes the scan begin at a random spawn point and
					// wrap around the list.
					int rnd = Math.abs(this.random.nextInt());
					// With no spawn points the loop never runs and the slot keeps waiting,
					// retrying every later tick.
					for (int scan = 0; scan < this.trees.count; scan++) {
						int target = (rnd + scan) % this.trees.count;
						// An entry qualifies only while its kind is positive, its timer is below
						// 100 and no indexed object sits in its cell, so a new enemy never lands
						// on an occupied cell.
						if (this.trees.items[target].kind > 0
								&& this.trees.items[target].timer < 100
								&& this.mapObjects[(int) this.trees.items[target].x / 160000][(int) this.trees.items[target].y / 160000] == 0) {
							// Dividing by 10000 turns world units back into the pixel scale
							// loadMap passes to addSprite.
							this.worldObjects.addSprite((int) this.trees.items[target].x / 10000, (int) this.trees.items[target].y / 10000, 100
									+ this.spawnQueue[idx]);
							// Each spawn raises timer. Once it reaches 100 this entry never spawns
							// again, and drawSpawnPoint switches it to the plain grey ellipse.
							this.trees.items[target].timer++;
							this.spawnQueue[idx] = 0;
							this.spawnWaits[idx] = 0;
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Fills the first free slot; when all 100 slots hold enemies the request is dropped without
	 * notice.
	 */
	void queueEnemy(int weight) {
		for (int idx = 0; idx < this.spawnQueue.length; idx++) {
			if (this.spawnQueue[idx] == 0) {
				this.spawnQueue[idx] = weight;
				this.spawnWaits[idx] = 0;
				break;
			}
		}
	}

	/**
	 * Resets the typewriter for a new text: lines blanked, scrollY starting 10 pixels down,
	 * nothing typed yet.
	 */
	public void setText(String text, int x, int y) {
		this.textStartX = x;
		this.textStartY = y;
		this.textPos = 0;
		for (int idx = 0; idx < this.textLines.length; idx++) {
			this.textLines[idx] = "";
		}
		System.gc();
		this.text = text;
		System.gc();
		this.scrollY = 10;
		this.charIndex = 0;
		this.lineIndex = 0;
		this.textDone = 0;
		System.gc();
	}

	/**
	 * Once typing has finished and overflowed, raises scrollY in 5-pixel steps and clamps it at
	 * boxX, the box x stored by drawTypewriter.
	 */
	void scrollTextUp() {
		if (this.charIndex >= this.text.length() && this.textDone == 1) {
			if (this.scrollY < this.boxX) {
				this.scrollY += 5;
			} else {
				this.scrollY = this.boxX;
			}
		}
	}

	/**
	 * Lowers scrollY by 5 while the last line's bottom, scrollY + (lineIndex + 1) * 15, sits below
	 * boxY + boxHeight - 20, then clamps to that limit; with boxY 5, height 100 and lineIndex 9
	 * the clamp is 85 - 150 = -65.
	 */
	void scrollTextDown() {
		if (this.charIndex >= this.text.length() && this.textDone == 1) {
			if (this.scrollY
					+ (this.lineIndex + 1) * 15 > this.boxY
					+ this.boxHeight - 20) {
				this.scrollY -= 5;
			} else
				this.scrollY = this.boxY + this.boxHeight
						- (this.lineIndex + 1) * 15 - 20;
		}
	}

	/**
	 * Draws every line typed so far at 15-pixel spacing with a blinking underscore on the last
	 * one, then types one more character per call, so the text appears at the paint rate.
	 */
	void drawTypewriter(Graphics g, int x, int y, int width, int height) {
		g.setClip(x, y + 10, width + 10, height - 5);
		g.setColor(0x00FFFFFF);
		for (int idx = 0; idx < this.lineIndex + 1; idx++) {
			g.drawString(this.textLines[idx], x, y + idx * 15 + this.scrollY, 20);
			if (this.frame % 2 == 0 && idx == this.lineIndex)
				g.drawString("_", x + 2
						+ this.font.stringWidth(this.textLines[idx]), y + idx
						* 15 + this.scrollY, 20);
		}
		if (this.charIndex < this.text.length()) {
			// A newline moves to the next line without adding the character.
			if(this.text.charAt(this.charIndex) == '\n'){
				this.lineIndex++;
			}else{
				this.textLines[this.lineIndex] = (new StringBuffer()).append(this.textLines[this.lineIndex]).append(
						this.text.charAt(this.charIndex)).toString();
				// Wraps once the line is wider than width - 10; the character that overflowed
				// stays on the old line.
				if (this.font.stringWidth(this.textLines[this.lineIndex]) > width - 10)
					this.lineIndex++;
			}
			this.charIndex++;
			// When the next line's bottom would pass height, the text creeps up 3 pixels per typed
			// character and scrolling is enabled.
			if ((this.lineIndex + 1) * 15 + this.scrollY > height) {
				this.scrollY -= 3;
				this.textDone = 1;
			}			
			// Stores the box so scrollTextUp and scrollTextDown clamp against it.
			this.boxX = x;
			this.boxY = y;
			this.boxWidth = width;
			this.boxHeight = height;
		}
	}

	/**
	 * Drops the splash images before allocating the game images, so both sets are not held at
	 * once.
	 */
	void loadImages() {
		this.companyLogo = null;
		this.monternetLogo = null;
		this.mboxLogo = null;
		System.gc();
		this.bigTrees = new Image[8];
		this.smallTrees = new Image[8];
		this.carFrames = new Image[24];
		this.effectImages = new Image[3];
		try {
			this.wheel = Image.createImage("/chilun.png");
			this.digits = Image.createImage("/number.png");
			this.headIcon = Image.createImage("/head.png");
			this.titleLogo = Image.createImage("/logo.png");
			this.backButton = Image.createImage("/back.png");
			this.okButton = Image.createImage("/ok.png");
			this.background = Image.createImage("/background.png");
			this.playerCar = Image.createImage("/mycar.png");
			for (int idx = 0; idx < this.effectImages.length; idx++) {
				this.effectImages[idx] = Image.createImage((new StringBuffer()).append("/bbb/b").append(idx + 1).append(".png").toString());
			}
			for (int idx = 0; idx < this.bigTrees.length; idx++) {
				this.bigTrees[idx] = Image.createImage((new StringBuffer()).append("/bigtree/bt-").append(idx + 1).append(".png").toString());
			}
			for (int idx = 0; idx < this.smallTrees.length; idx++) {
				this.smallTrees[idx] = Image.createImage((new StringBuffer()).append("/smalltree/bt-").append(idx + 1).append(".png").toString());
			}
			for (int idx = 0; idx < this.carFrames.length; idx++) {
				// Car frame files are numbered with two digits: a01 to a09, then a10 to a24.
				if (idx < 9) {
					this.carFrames[idx] = Image.createImage((new StringBuffer()).append("/smallcar/a0").append(idx + 1).append(".png").toString());
				} else {
					this.carFrames[idx] = Image.createImage((new StringBuffer()).append("/smallcar/a").append(idx + 1).append(".png").toString());
				}
			}		
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	/**
	 * Mode 1 slides the area in from below as viewStep rises: step 2 shifts by (8 - 2) * 16 = 96
	 * and step 8 by 0. Mode 3 slides it out the same way and mode 2 holds it a full 128 pixels
	 * down.
	 */
	public void applyViewTransform(Graphics g) {
		g.setClip(0, 0, 128, 128);
		if (this.viewMode == 3) {
			g.translate(0, this.viewStep * 16);
		} else if (this.viewMode == 2) {
			g.translate(0, 128);
		} else if (this.viewMode == 1) {
			g.translate(0, (8 - this.viewStep) * 16);
		}
	}

	/**
	 * The map resource is named by its number; header bytes 0 and 1 give the cell counts in x and
	 * y, and the rest of the 8-byte header is not read. Each terrain row of header[1] bytes
	 * follows in x order.
	 */
	void loadMap(int which) {
		this.worldObjects.clear();
		this.trees.clear();
		this.terrain = null;
		this.mapObjects = null;
		System.gc();
		byte[] header = new byte[8];
		InputStream in = getClass().getResourceAsStream((new StringBuffer()).append("/").append(which).append(".map").toString());
		try {
			in.read(header);
			this.terrain = new byte[header[0]][header[1]];
			this.mapObjects = new short[header[0]][header[1]];
			for (int i = 0; i < this.terrain.length; i++) {
				in.read(this.terrain[i]);
			}
			in.close();
		} catch (Exception e) {
			System.out.println(e.toString());
		}
		// Tile 11 becomes kind 1, tiles 12, 9, 13 and 14 kinds 2 to 5, 16 and 17 tanks 101 and
		// 102, 20 to 22 spawn points and 15 the player. Tree tiles keep their terrain code so they
		// go on blocking movement; the others are cleared to 0.
		for (int x = 0; x < this.terrain.length; x++) {
			for (int y = 0; y < this.terrain[0].length; y++) {
				if (this.terrain[x][y] == 11) {
					// 128 / 16 is 8, centring each object in its 16-pixel cell: cell 3 gives pixel
					// 56.
					this.worldObjects.addSprite(x * 16 + 128 / 16, y * 16 + 128 / 16, 1);
				} else if (this.terrain[x][y] == 12) {
					this.worldObjects.addSprite(x * 16 + 128 / 16, y * 16 + 128 / 16, 2);
				} else if (this.terrain[x][y] == 9) {
					this.worldObjects.addSprite(x * 16 + 128 / 16, y * 16 + 128 / 16, 3);
				} else if (this.terrain[x][y] == 13) {
					this.worldObjects.addSprite(x * 16 + 128 / 16, y * 16 + 128 / 16, 4);
				} else if (this.terrain[x][y] == 14) {
					this.worldObjects.addSprite(x * 16 + 128 / 16, y * 16 + 128 / 16, 5);
				} else if (this.terrain[x][y] == 15) {
					this.worldObjects.addSprite(x * 16 + 128 / 16, y * 16 + 128 / 16, 100);
					this.playerX = (x * 16 + 128 / 16) * 10000;
					// 128 / 8 is 16, so the player starts at the cell's lower edge rather than its
					// centre.
					this.playerY = (y * 16 + 128 / 8) * 10000;
					this.terrain[x][y] = 0;
				} else if (this.terrain[x][y] == 16) {
					this.worldObjects.addSprite(x * 16 + 128 / 16, y * 16 + 128 / 16, 101);
					this.terrain[x][y] = 0;
				} else if (this.terrain[x][y] == 17) {
					this.worldObjects.addSprite(x * 16 + 128 / 16, y * 16 + 128 / 16, 102);
					this.terrain[x][y] = 0;
				} else if (this.terrain[x][y] == 20 || this.terrain[x][y] == 21 || this.terrain[x][y] == 22) {
					this.trees.addSprite(x * 16 + 128 / 16, y * 16 + 128 / 16, this.terrain[x][y]);
					this.terrain[x][y] = 0;
				}
			}
		}
		System.gc();		
		// Projection fills screenX and screenY from the player position and heading; sorting by
		// screenY sets the draw order.
		this.worldObjects.project(this.playerX, this.playerY, this.heading);
		this.worldObjects.sortByScreenY();
		this.trees.project(this.playerX, this.playerY, this.heading);
		this.trees.sortByScreenY();
		this.mapWidth = this.terrain.length * 160000;
		this.mapHeight = this.terrain[0].length * 160000;
	}

	void clearMapObjects() {
		for (int x = 0; x < this.mapObjects.length; x++) {
			for (int y = 0; y < this.mapObjects[0].length; y++) {
				this.mapObjects[x][y] = 0;
			}
		}
	}

	// Clears last tick's cell codes and moves the player's item to where the player is.
	void updatePlayer() {
		clearMapObjects();
		for (int idx = 0; idx < this.worldObjects.count; idx++) {
			if (this.worldObjects.items[idx].kind == 100) {
				this.worldObjects.items[idx].x = this.playerX;
				this.worldObjects.items[idx].y = this.playerY;
			}
		}
	}

	// Cell codes: enemy tank index, -1 for the player, 1000 + index for small
	// trees, 2000 + index for pickups.
	void indexObjects() {
		int cellX = 0;
		int cellY = 0;
		for (int idx = 0; idx < this.worldObjects.count; idx++) {
			// Cells outside the map are skipped; when two objects share a cell the later one's
			// code wins. Kinds 1, 49 and 99 are not indexed.
			cellX = (int) this.worldObjects.items[idx].x / 160000;
			cellY = (int) this.worldObjects.items[idx].y / 160000;
			if (cellX >= 0 && cellX < this.mapObjects.length && cellY >= 0
					&& cellY < this.mapObjects[0].length) {
				if (this.worldObjects.items[idx].kind > 100) {
					this.mapObjects[cellX][cellY] = (short) idx;
				} else if (this.worldObjects.items[idx].kind == 100) {
					this.mapObjects[cellX][cellY] = -1;
				} else if (this.worldObjects.items[idx].kind >= 2
						&& this.worldObjects.items[idx].kind <= 5) {
					this.mapObjects[cellX][cellY] = (short) (1000 + idx);
				} else if (this.worldObjects.items[idx].kind >= 40
						&& this.worldObjects.items[idx].kind < 43) {
					this.mapObjects[cellX][cellY] = (short) (2000 + idx);
				}
			}
		}
	}

	/**
	 * Answers whether a mover may stand at (x, y); the mover passes its own cell code as kind so
	 * its own cell does not block it. Only the player, isPlayer 1, collects pickups; for enemies a
	 * pickup cell is simply open.
	 */
	boolean canOccupy(long x, long y, int kind, int isPlayer) {
		int cellX = 0;
		int cellY = 0;
		cellX = (int) x / 160000;
		cellY = (int) y / 160000;
		if (cellX >= 0 && cellX <= this.mapObjects.length - 1 && cellY >= 0
				&& cellY <= this.mapObjects[0].length - 1) {
			// A cell holding the player (-1) does not block here; only positive codes and terrain
			// do.
			if (this.mapObjects[cellX][cellY] == kind) {
				return true;
			} else if (this.mapObjects[cellX][cellY] >= 2000) {
				if (isPlayer == 1) {
					if (this.worldObjects.items[this.mapObjects[cellX][cellY] - 2000].kind == 40) {
						this.timerPickups++;
						this.freezeLeft = 5;
					} else if (this.worldObjects.items[this.mapObjects[cellX][cellY] - 2000].kind == 41) {
						this.armorPickups++;
						// First armor gives 5 hits; a second while armorLeft is still 5 gives a
						// 5-second shield instead.
						if (this.armorLeft < 5)
							this.armorLeft = 5;
						else
							this.shieldTimer = 5;
					} else if (this.worldObjects.items[this.mapObjects[cellX][cellY] - 2000].kind == 42) {
						this.shellPickups++;
						this.shells += 3;
						// Example: 8 shells plus 3 is 11, cut to 9.
						if (this.shells > 9)
							this.shells = 9;
					}
					// The pickup is reset and its cell cleared, so it cannot be collected twice in
					// the same tick.
					this.worldObjects.items[this.mapObjects[cellX][cellY] - 2000]
							.reset();
					this.mapObjects[cellX][cellY] = 0;
				}
				return true;
			} else if (this.mapObjects[cellX][cellY] > 0) {
				return false;
			} else if (this.terrain[cellX][cellY] > 0) {
				return false;
			}
			return true;
		} else {
			if (isPlayer == 1)
				this.boundaryWarn = 10;
			return false;
		}
	}

	/**
	 * Applies one hit to a cell: positive power damages the player and negative power damages
	 * tanks or trees. Returns false when something was struck or the player's cell was hit; true
	 * means the shot passes on.
	 */
	boolean hitCell(int cellX, int cellY, int power) {
		if (cellX >= 0 && cellX < this.mapObjects.length && cellY >= 0
				&& cellY < this.mapObjects[0].length) {
			if (this.mapObjects[cellX][cellY] == -1) {
				if (power > 0) {
					if (this.shieldTimer <= 0) {
						// Armor absorbs one hit whatever the power; otherwise health falls by
						// power, so from 8 health a power of 2 kills on the fourth hit.
						if (this.armorLeft > 0)
							this.armorLeft--;
						else
							this.health -= power;
					}
					if (this.health <= 0) {
						for (int idx = 0; idx < this.worldObjects.count; idx++) {
							// The player sprite becomes a wreck: kind 49 with variant 56, which
							// drawWreck draws with the player image.
							if (this.worldObjects.items[idx].kind == 100) {
								this.worldObjects.items[idx].kind = 49;
								this.worldObjects.items[idx].variant = 56;
								this.playing = 0;
							}
						}
						return false;
					}
					return false;
				}
			} else if (this.mapObjects[cellX][cellY] > 0
					&& this.mapObjects[cellX][cellY] < this.worldObjects.count) {
				if (power < 0) {
					// A light tank dies in one hit, turning into a wreck with variant 1 and
					// queueing a light replacement.
					if (this.worldObjects.items[this.mapObjects[cellX][cellY]].kind == 101) {
						this.worldObjects.items[this.mapObjects[cellX][cellY]].kind = 49;
						this.worldObjects.items[this.mapObjects[cellX][cellY]].variant = 1;
						this.queueEnemy(1);
						this.lightKills++;
					} else if (this.worldObjects.items[this.mapObjects[cellX][cellY]].kind == 102) {
						// A heavy tank needs two ordinary hits, counted in variant, or one -2 hit,
						// and its wreck gets variant 55. Either kind of kill queues a new enemy of
						// the same weight.
						this.worldObjects.items[this.mapObjects[cellX][cellY]].variant++;
						if (this.worldObjects.items[this.mapObjects[cellX][cellY]].variant > 1
								|| power == -2) {
							this.queueEnemy(2);
							this.worldObjects.items[this.mapObjects[cellX][cellY]].kind = 49;
							this.worldObjects.items[this.mapObjects[cellX][cellY]].variant = 55;
							this.heavyKills++;
						}
					}
					return false;
				}
			} else if (this.mapObjects[cellX][cellY] >= 1000
					&& this.mapObjects[cellX][cellY] < 2000 && power < 0
					&& this.worldObjects.items[this.mapObjects[cellX][cellY] - 1000].kind >= 2
					&& this.worldObjects.items[this.mapObjects[cellX][cellY] - 1000].kind <= 5) {
				// The tree's old kind is kept in variant so drawWreck draws the wreck with the
				// small-tree images. Clearing terrain makes the cell passable.
				this.worldObjects.items[this.mapObjects[cellX][cellY] - 1000].variant = this.worldObjects.items[this.mapObjects[cellX][cellY] - 1000].kind;
				this.terrain[cellX][cellY] = 0;
				this.worldObjects.items[this.mapObjects[cellX][cellY] - 1000].kind = 49;
				this.treeKills++;
				return false;
			}
		}
		return true;
	}

	/**
	 * Tests the centre cell and six neighbours (right, down, left, up, up-left, down-right) with
	 * hitCell, stopping at the first one struck, so a single call damages at most one object. Just
	 * off the map, up to 5 cells out, it returns true; farther out it returns false.
	 */
	boolean canMoveArea(long x, long y, int power) {
		int cellX = 0;
		int cellY = 0;
		cellX = (int) x / 160000;
		cellY = (int) y / 160000;
		if (cellX >= 0 && cellX < this.mapObjects.length && cellY >= 0
				&& cellY < this.mapObjects[0].length) {
			if (!hitCell(cellX, cellY, power))
				return false;
			if (!hitCell(cellX + 1, cellY, power))
				return false;
			if (!hitCell(cellX, cellY + 1, power))
				return false;
			if (!hitCell(cellX - 1, cellY, power))
				return false;
			if (!hitCell(cellX, cellY - 1, power))
				return false;
			if (!hitCell(cellX - 1, cellY - 1, power))
				return false;
			if (!hitCell(cellX + 1, cellY + 1, power))
				return false;
			if (this.terrain[cellX][cellY] > 0)
				return false;
		} else if (cellX < -5 || cellX > this.mapObjects.length + 5 || cellY < -5
				|| cellY > this.mapObjects[0].length + 5) {
			return false;
		}
		return true;
	}

	/**
	 * Restores per-level state before a level starts; mapWidth and mapHeight stay 0 until loadMap
	 * sets them. The kill and pickup counters are not reset here.
	 */
	void resetGame() {
		this.boundaryWarn = 0;
		this.action = 0;
		clearKeys();
		clearSpawnQueue();
		this.playerGone = 0;
		this.levelCleared = 0;
		this.heading = 0;
		this.speed = 0;
		this.mapWidth = 0;
		this.mapHeight = 0;
		this.health = 8;
		this.stage = 0;
		this.freezeLeft = 0;
		this.shieldTimer = 0;
		this.armorLeft = 0;
		this.shells = 0;
		startTime = System.currentTimeMillis();
		lastTime = startTime;
		this.playing = 1;
	}

	void onShow() {
	}

	void onHide() {
	}

	/**
	 * Picks one of 8 sizes by how far y sits above the 118 line in 4-pixel bands: y 100 gives
	 * depth 18 and image 3, and anything at or below 118 gets the largest. The image is drawn
	 * bottom-centred on (x, y).
	 */
	void drawTreeImage(Graphics g, Image sprites[], int x, int y) {
		int idx = 0;
		if (y < 118) {
			int depth = Math.abs(118 - y);
			if (depth > 28) {
				idx = 0;
			} else if (depth > 24) {
				idx = 1;
			} else if (depth > 20) {
				idx = 2;
			} else if (depth > 16) {
				idx = 3;
			} else if (depth > 12) {
				idx = 4;
			} else if (depth > 8) {
				idx = 5;
			} else if (depth > 4) {
				idx = 6;
			} else {
				idx = 7;
			}
		} else {
			idx = 7;
		}
		g.setClip(-24, 0, 176, 128);
		int left = x - sprites[idx].getWidth() / 2;
		int top = y - sprites[idx].getHeight();
		g.drawImage(sprites[idx], left, top, 20);
	}

	void drawShell(Graphics g, int x, int y) {
		// The size grows with distance below the 86 horizon: y 118 gives 10 pixels, and anything
		// at or above 90 gives 1.
		int diameter = 10 * (y - 86) / 32;
		if (diameter <= 0) {
			diameter = 1;
		}
		g.setClip(-24, 0, 176, 128);
		if (this.frame % 2 == 0)
			g.setColor(0xFF);
		else
			g.setColor(0xFFFFFF);
		g.fillArc(x - diameter / 2, y - diameter / 2, diameter, diameter, 0,
				360);
	}

	/**
	 * A blinking ring on frames 0 and 1 of every 4 marks the pickup; its colour is red for 40,
	 * blue for 41 and yellow otherwise.
	 */
	void drawPickup(Graphics g, int x, int y, int kind) {
		int yOffset = y - 86;
		g.setClip(-24, 0, 176, 128);
		if (kind == 40)
			g.setColor(0xFF0000);
		else if (kind == 41)
			g.setColor(0x3cff);
		else
			g.setColor(0xf6ff00);
		if (this.frame % 4 < 2) {
			if (yOffset > 25) {
				g.drawArc(x - 14, y, 24, 12, 0, 360);
			} else if (yOffset > 10) {
				g.drawArc(x - 9, y, 18, 9, 0, 360);
			} else
				g.drawArc(x - 5, y, 10, 5, 0, 360);
		}
		// Each effect image is a strip of square cells: kind 41 at offset 0, 40 one cell left,
		// others two cells left. The clip shows one cell; with yOffset 30 and kind 42 the 16-pixel
		// image moves 32 pixels left.
		if (yOffset > 25) {
			g.setClip(x - 8, y - 8, 16, 16);
			if (kind == 40)
				g.drawImage(this.effectImages[2], x - 8 - 16, y - 8, 20);
			else if (kind == 41)
				g.drawImage(this.effectImages[2], x - 8, y - 8, 20);
			else
				g.drawImage(this.effectImages[2], x - 8 - 32, y - 8, 20);
		} else if (yOffset > 10) {
			g.setClip(x - 5, y - 5, 10, 10);
			if (kind == 40)
				g.drawImage(this.effectImages[1], x - 5 - 10, y - 5, 20);
			else if (kind == 41)
				g.drawImage(this.effectImages[1], x - 5, y - 5, 20);
			else
				g.drawImage(this.effectImages[1], x - 5 - 20, y - 5, 20);
		} else {
			g.setClip(x - 3, y - 3, 6, 6);
			if (kind == 40)
				g.drawImage(this.effectImages[0], x - 3 - 6, y - 3, 20);
			else if (kind == 41)
				g.drawImage(this.effectImages[0], x - 3, y - 3, 20);
			else
				g.drawImage(this.effectImages[0], x - 3 - 12, y - 3, 20);
		}
	}

	/**
	 * The shadow ellipse is 3:1 and scales with y - 86: y 118 gives 48 by 16. The inner ring grows
	 * from 1 up to shadowH, one step every 3 frames.
	 */
	void drawSpawnPoint(Graphics g, int x, int y, int timer) {
		int shadowW = 3 * 16 * (y - 86) / 32;
		int shadowH = 16 * (y - 86) / 32;
		if (shadowH <= 0) {
			shadowH = 1;
		}
		if (shadowW <= 0) {
			shadowW = 1;
		}
		int bulb = this.frame / 3 % shadowH + 1;
		int bulbWidth = bulb * 3;
		g.setClip(-24, 0, 176, 128);
		// Timer under 100 marks a point that can still spawn: flashing grey with a ring; spent
		// points get a flat dark ellipse.
		if (timer < 100) {
			if (this.frame % 2 == 0)
				g.setColor(0x909090);
			else
				g.setColor(0xa0a0a0);
			g.fillArc(x - shadowW / 2, y - shadowH / 2, shadowW, shadowH, 0, 360);
			g.setColor(0xf0f0f0);
			g.drawArc(x - bulbWidth / 2, y - bulb / 2, bulbWidth, bulb, 0, 360);
		} else {
			g.setColor(0x707070);
			g.fillArc(x - shadowW / 2, y - shadowH / 2, shadowW, shadowH, 0, 360);
		}
	}

	void drawWreck(Graphics g, int x, int y, int w, int h, int rotation) {
		// h is the wreck's variant: 1 and 55 are enemy tanks, 56 is the player, and anything else is
		// a tree's former kind.
		if (h == 1 || h == 55) {
			drawTank(g, this.carFrames, x, y, rotation, 0);
		} else if (h == 56) {
			drawPlayer(g, x, y);
		} else {
			drawTreeImage(g, this.smallTrees, x, y);
		}
		// w is the wreck's timer, so the flash grows with it: timer 2 at y 118 gives 4 * 2 * 32 /
		// 32 = 8 pixels.
		int shadowW = 4 * w * (y - 86) / 32;
		if (shadowW <= 0) {
			shadowW = 1;
		}
		g.setClip(-24, 0, 176, 128);
		if (this.frame % 2 == 0)
			g.setColor(0xf7e902);
		else
			g.setColor(0xFFFFFF);
		g.fillArc(x - shadowW / 2, y - shadowW / 2, shadowW, shadowW, 0, 360);
	}

	void drawPlayer(Graphics g, int x, int y) {
		int shake = 0;
		// playerCar is a strip of 28-pixel frames: plain at 0, armored at -28, shielded at -56. A
		// fire action (5) shakes the image by 3 pixels, and lower actions by 1 pixel on every other
		// frame.
		if (this.action == 5)
			shake = 3;
		else if (this.action > 0 && this.frame % 2 == 0)
			shake = 1;
		int left = x - 14;
		int top = y - 15;
		// The clip frames one 28 by 30 cell of the strip.
		g.setClip(left, top + shake, 28, 30);
		if (this.shieldTimer > 0) {
			// A shield with 1 left flickers between the shield and armor frames as a warning.
			if (this.shieldTimer > 1) {
				g.drawImage(this.playerCar, left - 56, top + shake, 20);
			} else {
				if (this.frame % 2 == 0)
					g.drawImage(this.playerCar, left - 56, top + shake, 20);
				else
					g.drawImage(this.playerCar, left - 28, top + shake, 20);
			}
		} else if (this.armorLeft > 0)
			g.drawImage(this.playerCar, left - 28, top + shake, 20);
		else {
			g.drawImage(this.playerCar, left, top + shake, 20);
		}
	}

	void drawTank(Graphics g, Image sprites[], int x, int y, int bodyAngle, int team) {
		g.setClip(-24, 0, 176, 128);
		int turretIdx = 0;
		int groupIdx = 0;
		// Depth bands are 5 pixels wide; the flip below makes the farthest tanks use group 5 and
		// the nearest group 0.
		if (y < 118) {
			int depth = Math.abs(118 - y);
			if (depth > 25) {
				groupIdx = 0;
			} else if (depth > 20) {
				groupIdx = 1;
			} else if (depth > 15) {
				groupIdx = 2;
			} else if (depth > 10) {
				groupIdx = 3;
			} else if (depth > 5) {
				groupIdx = 4;
			} else {
				groupIdx = 5;
			}
		} else {
			groupIdx = 5;
		}
		groupIdx = 5 - groupIdx;
		// Example: facing 90 gives (270 / 45 + 6) % 4 = 0, and facing 0 gives (8 + 6) % 4 = 2, so
		// four images serve each depth group.
		int facing = (this.angle + bodyAngle) % 360;
		if (facing < 0) {
			facing += 360;
		}
		turretIdx = (360 - facing) / 45;
		turretIdx += 6;
		turretIdx = turretIdx % 4;
		int left = x - sprites[turretIdx + groupIdx * 4].getWidth() / 2;
		int top = y - sprites[turretIdx + groupIdx * 4].getHeight() / 2;
		g.drawImage(sprites[turretIdx + groupIdx * 4], left, top, 20);
		if (team == 1) {
			// heavy tanks carry a red dot
			g.setColor(0xFF0000);
			g.fillRect(left + sprites[turretIdx + groupIdx * 4].getWidth()
					/ 2 - 1, top
					+ sprites[turretIdx + groupIdx * 4].getHeight() / 2 - 1, 2,
					2);
		}
	}

	/**
	 * Draws a two-pixel grey line edged in black above and to the right.
	 */
	void drawTrail(Graphics g, int x1, int y1, int x2, int y2) {
		g.setClip(-25, 0, 176, 128);
		g.setColor(0);
		g.drawLine(x1, y1 - 1, x2, y2 - 1);
		g.setColor(0x9d9b9f);
		g.drawLine(x1, y1, x2, y2);
		g.setColor(0x9d9b9f);
		g.drawLine(x1 + 1, y1, x2 + 1, y2);
		g.setColor(0);
		g.drawLine(x1 + 2, y1, x2 + 2, y2);
	}

	/**
	 * digits is a strip of 5-pixel glyphs; each one is clipped to a 5 by 8 cell and the strip is
	 * shifted left by digit * 5. Numbers are centred on x with a 6-pixel advance: 12 starts at x -
	 * 6, shifting 5 for the 1 and 10 for the 2.
	 */
	void drawDigits(Graphics g, int x, int y, int number) {
		if (number > 99) {
			int startX = x - 9;
			g.setClip(startX, y, 5, 8);
			g.drawImage(this.digits, startX - number / 100 * 5, y, 20);
			g.setClip(startX + 6, y, 5, 8);
			g.drawImage(this.digits, startX + 6 - number / 10 * 5, y, 20);
			g.setClip(startX + 12, y, 5, 8);
			g.drawImage(this.digits, startX + 12 - number % 10 * 5, y, 20);
		} else if (number > 9) {
			int startX = x - 6;
			g.setClip(startX, y, 5, 8);
			g.drawImage(this.digits, startX - number / 10 * 5, y, 20);
			g.setClip(startX + 6, y, 5, 8);
			g.drawImage(this.digits, startX + 6 - number % 10 * 5, y, 20);
		} else {
			int startX = x - 3;
			g.setClip(startX, y, 5, 8);
			g.drawImage(this.digits, startX - number * 5, y, 20);
		}
	}

	/**
	 * Menu backdrop: sky, the background tile strip, ground, then trees and enemy tanks only.
	 */
	void drawWorld(Graphics g) {
		g.setClip(-24, 0, 176, 128);
		g.setColor(0xff9708);
		g.fillRect(-24, 0, 176, 54);
		// The 30-pixel background tile is offset by heading % 30, and 9 tiles cover the 176-pixel
		// width with room to spare.
		for (int idx = 0; idx < 9; idx++) {
			g.drawImage(this.background, idx * 30 - 30 + this.heading % 30 - 24, 54, 20);
		}
		g.setColor(0xee8829);
		g.fillRect(-24, 86, 176, 42);
		for (int idx = 0; idx < this.worldObjects.count; idx++) {
			if (this.worldObjects.items[idx].screenY > -65
					&& this.worldObjects.items[idx].screenY < 198) {
				if (this.worldObjects.items[idx].screenX > -90
						&& this.worldObjects.items[idx].screenX < 250) {
					if (this.worldObjects.items[idx].kind == 1) {
						drawTreeImage(g, this.bigTrees, this.worldObjects.items[idx].screenX, this.worldObjects.items[idx].screenY);
					} else if (this.worldObjects.items[idx].kind >= 2
							&& this.worldObjects.items[idx].kind <= 5) {
						drawTreeImage(g, this.smallTrees, this.worldObjects.items[idx].screenX, this.worldObjects.items[idx].screenY);
					} else if (this.worldObjects.items[idx].kind == 100) {
						// the player tank is not drawn here
					} else if (this.worldObjects.items[idx].kind == 101) {
						drawTank(g, this.carFrames, this.worldObjects.items[idx].screenX, this.worldObjects.items[idx].screenY, this.worldObjects.items[idx].angle, 0);
					} else if (this.worldObjects.items[idx].kind == 102) {
						drawTank(g, this.carFrames, this.worldObjects.items[idx].screenX, this.worldObjects.items[idx].screenY, this.worldObjects.items[idx].angle, 1);
					}
				}
			} else if (this.worldObjects.items[idx].screenY > 128) {
				return;
			}
		}
	}

	/**
	 * Battle view: spawn points are drawn before everything else so they sit under tanks and
	 * trees; the objects then follow in list order by kind.
	 */
	void drawScene(Graphics g) {
		g.setClip(-24, 0, 176, 128);
		g.setColor(0xff9708);
		g.fillRect(-24, 0, 176, 54);
		for (int idx = 0; idx < 9; idx++) {
			g.drawImage(this.background, idx * 30 - 30 + this.heading % 30 - 24, 54, 20);
		}
		g.setColor(0xee8829);
		g.fillRect(-24, 86, 176, 42);
		for (int idx = 0; idx < this.trees.count; idx++) {
			if (this.trees.items[idx].screenY > -65
					&& this.trees.items[idx].screenY < 198
					&& this.trees.items[idx].screenX > -65
					&& this.trees.items[idx].screenX < 198) {
				drawSpawnPoint(g, this.trees.items[idx].screenX, this.trees.items[idx].screenY, this.trees.items[idx].timer);
			}
		}
		for (int idx = 0; idx < this.worldObjects.count; idx++) {
			if (this.worldObjects.items[idx].screenY > -65
					&& this.worldObjects.items[idx].screenY < 198) {
				if (this.worldObjects.items[idx].screenX > -65
						&& this.worldObjects.items[idx].screenX < 198) {
					if (this.worldObjects.items[idx].kind == 1) {
						drawTreeImage(g, this.bigTrees, this.worldObjects.items[idx].screenX, this.worldObjects.items[idx].screenY);
					} else if (this.worldObjects.items[idx].kind >= 2
							&& this.worldObjects.items[idx].kind <= 5) {
						drawTreeImage(g, this.smallTrees, this.worldObjects.items[idx].screenX, this.worldObjects.items[idx].screenY);
					} else if (this.worldObjects.items[idx].kind == 99) {
						drawShell(g, this.worldObjects.items[idx].screenX, this.worldObjects.items[idx].screenY);
					} else if (this.worldObjects.items[idx].kind == 100) {
						drawPlayer(g, this.worldObjects.items[idx].screenX, this.worldObjects.items[idx].screenY);
					} else if (this.worldObjects.items[idx].kind == 101) {
						drawTank(g, this.carFrames, this.worldObjects.items[idx].screenX, this.worldObjects.items[idx].screenY, this.worldObjects.items[idx].angle, 0);
					} else if (this.worldObjects.items[idx].kind == 102) {
						drawTank(g, this.carFrames, this.worldObjects.items[idx].screenX, this.worldObjects.items[idx].screenY, this.worldObjects.items[idx].angle, 1);
					} else if (this.worldObjects.items[idx].kind == 49) {
						drawWreck(g, this.worldObjects.items[idx].screenX, this.worldObjects.items[idx].screenY, this.worldObjects.items[idx].timer, this.worldObjects.items[idx].variant, this.worldObjects.items[idx].angle);
					} else if (this.worldObjects.items[idx].kind >= 40
							&& this.worldObjects.items[idx].kind < 43) {
						drawPickup(g, this.worldObjects.items[idx].screenX, this.worldObjects.items[idx].screenY, this.worldObjects.items[idx].kind);
					}
				}
			} else if (this.worldObjects.items[idx].screenY > 128) {
				return;
			}
		}
	}

	/**
	 * Draws a HUD count in 5-pixel cells from the digits strip; values 0 to 9 use one cell.
	 */
	void drawCounter(Graphics g, int x, int y, int number) {
		if (number > 9) {
			g.setClip(x, y, 5, 8);
			g.drawImage(this.digits, x - number * 5 / 10, y, 20);
			g.setClip(x + 6, y, 5, 8);
			g.drawImage(this.digits, x + 6 - number % 10 * 5, y, 20);
		} else {
			g.setClip(x, y, 5, 8);
			g.drawImage(this.digits, x - number * 5, y, 20);
		}
	}

	/**
	 * Every screen except 1 is shifted by (24, 40) so the 128 by 128 play area sits centred on the
	 * 176 by 208 display; the negative clips and fills reach the margins.
	 */
	protected void paint(Graphics g) {
		if (this.screen != 1)
			g.translate(24, 40);
		g.setFont(this.font);
		g.setClip(-24, -40, 176, 208);
		g.setColor(0xff9708);
		g.fillRect(-24, -40, 176, 208);
		if (this.viewMode != 0)
			applyViewTransform(g);
		if (this.screen == -1) {
			g.setColor(0xFFFFFF);
			g.fillRect(-24, -40, 176, 208);
			g.setClip(0, (128 - this.monternetLogo.getHeight()) / 2, 128, 55);
			if (stateTicks > 10)
				g.drawImage(this.monternetLogo, (128 - this.monternetLogo.getWidth()) / 2, (128 - this.monternetLogo.getHeight()) / 2, 20);
			// The lower logo part is revealed as a clip that widens 10 pixels per tick of
			// stateTicks.
			g.setClip((128 - this.monternetLogo.getWidth()) / 2, (128 - this.monternetLogo.getHeight()) / 2 + 55, stateTicks * 10, 40);
			g
					.drawImage(this.monternetLogo, (128 - this.monternetLogo.getWidth()) / 2, (128 - this.monternetLogo.getHeight()) / 2, 20);
		} else if (this.screen == 0) {
			g.setClip(-24, -40, 176, 208);
			g.setColor(0xFFFFFF);
			g.fillRect(-24, -40, 176, 208);
			g.drawImage(this.mboxLogo, (128 - this.mboxLogo.getWidth()) / 2, (128 - this.mboxLogo.getHeight()) / 2, 20);
		} else if (this.screen == 1){
			g.setClip(0, 0, 176, 208);
			g.drawImage(this.companyLogo, 0, 0, 20);
		} else if (this.screen == 2) {
			g.setColor(0xFFFFFF);
			g.drawString("载入游戏...", 36, 59, 20);
		} else if (this.screen == 3) {
			drawWorld(g);
			g.drawImage(this.titleLogo, 24, 16, 20);
			g.setClip(0, 0, 128, 128);
			g.setColor(0);
			g.drawRect(35, 85, 64, 18);
			g.setColor(0x183206);
			g.fillRect(36, 86, 63, 17);
			g.drawImage(this.wheel, 28, 87, 20);
			g.drawImage(this.wheel, 92, 87, 20);
			g.setColor(0xFFFFFF);
			g.drawString(this.menuItems[this.menuIndex], 68
					- this.font.stringWidth(this.menuItems[this.menuIndex]) / 2,
					88, 20);
			g.setClip(-24, -40, 176, 208);
			g.drawImage(this.okButton, -21, 113, 20);
			if (this.backVisible == 1)
				g.drawImage(this.backButton, 122, 113, 20);
		} else if (this.screen == 4 || this.screen == 71) {
			drawScene(g);
			g.setClip(-24, -40, 176, 208);
			g.drawImage(this.headIcon, -19, 2, 20);
			g.setColor(0);
			g.fillRect(-8, 4, 18, 7);
			g.setColor(0x00FFFFFF);
			// Health 8 fills 16 pixels of the 18-pixel bar.
			g.fillRect(-7, 5, this.health * 2, 5);
			if (this.armorLeft > 0) {
				g.setClip(51, 2, 10, 10);
				g.drawImage(this.effectImages[1], 51, 2, 20);
				g.setClip(62, 4, 7, 8);
				g.drawImage(this.digits, 12, 4, 20);
				drawCounter(g, 70, 4, this.armorLeft);
			}
			if (this.freezeLeft > 0) {
				g.setClip(78, 3, 10, 10);
				g.drawImage(this.effectImages[1], 68, 3, 20);
				g.setClip(89, 4, 7, 8);
				g.drawImage(this.digits, 39, 4, 20);
				drawCounter(g, 97, 4, this.freezeLeft);
			}
			if (this.shells > 0) {
				g.setClip(103, 2, 10, 10);
				g.drawImage(this.effectImages[1], 83, 2, 20);
				g.setClip(114, 4, 7, 8);
				g.drawImage(this.digits, 64, 4, 20);
				drawCounter(g, 122, 4, this.shells);
			}
			if (this.screen == 71) {
				g.setClip(-24, -40, 176, 208);
				g.setColor(0xFFFFFF);
				g.drawString((new StringBuffer()).append("第 ").append(
						this.levelIndex + 1).append(" 关").toString(), 64
						- this.font.stringWidth((new StringBuffer())
								.append("第 ").append(this.levelIndex + 1)
								.append(" 关").toString()) / 2, 30, 20);
				if (this.frame % 2 == 1) {
					g.setColor(0xFFFFFF);
					g.drawString("按任意键开始战斗...", 64 - this.font.stringWidth("按任意键开始游戏...") / 2, 90, 20);
				}
			}

			if (this.boundaryWarn > 0 && this.frame % 4 > 0) {
				g.setClip(0, 0, 128, 128);
				g.setColor(0xFFFFFF);
				g.drawString("战场边界！", 64 - this.font.stringWidth("到达边界！") / 2, 90, 20);
			}
		} else if (this.screen == 5) {
			drawTypewriter(g, 15, 5, 100, 100);
			g.setClip(-24, -40, 176, 208);
			g.drawImage(this.backButton, 122, 113, 20);
		} else if (this.screen == 6) {
			g.setClip(0, 0, 128, 128);
			g.setColor(0);
			g.drawString("任务失败", 64 - this.font.stringWidth("任务失败") / 2, 4, 20);
			drawStats(g);
		} else if (this.screen == 7) {
			g.setClip(0, 0, 128, 128);
			g.setColor(0);
			g.drawString("任务完成", 64 - this.font.stringWidth("任务完成") / 2, 4, 20);
			drawStats(g);
		} else if (this.screen == 8) {
			g.setClip(0, 0, 128, 128);
			g.setColor(0);
			g.drawString("通关", 64 - this.font.stringWidth("通关") / 2, 4, 20);
			drawStats(g);
		} else if (this.screen == 9) {
			drawTypewriter(g, 15, 5, 100, 100);
			g.setClip(-24, -40, 176, 208);
			g.drawImage(this.backButton, 122, 113, 20);
		} else if (this.screen == 10) {
			// Levels form a grid of 5 columns 24 pixels apart with 12-pixel rows, centred
			// vertically: with levelCount 17, viewTop is 64 - 20 = 44.
			int viewTop = 64 - this.levelCount * 6 / 5;
			for (int idx = 0; idx <= this.levelCount; idx++) {
				if (idx == this.cursor && this.frame % 2 == 0) {
					g.setClip(0, 0, 128, 128);
					// The blinking cursor box is grey over a locked level, and OK is drawn only
					// when the cursor is on an unlocked one.
					if (idx > this.unlockedLevel)
						g.setColor(0x888787);
					else
						g.setColor(0xFFFFFF);
					g.fillRect(idx % 5 * 24 + 4, viewTop + idx / 5 * 12 - 2,
							20, 12);
				}
				drawDigits(g, 16 + idx % 5 * 24, viewTop + idx / 5 * 12, idx + 1);
			}
			g.setClip(0, 0, 128, 128);
			if (this.cursor <= this.unlockedLevel)
				g.drawImage(this.okButton, 3, 113, 20);
			g.drawImage(this.backButton, 98, 113, 20);
		} else if (this.screen == 11) {
			g.setColor(0);
			g.setClip(-24, -40, 176, 208);
			// Ten bars, each 10 pixels right, 3 pixels taller and a shade darker than the last;
			// those below volume are filled.
			for (int v = 0; v < 10; v++) {
				g.setColor(235 - 20 * v, 235 - 20 * v, 235 - 20 * v);
				g.drawRect(10 + v * 10, 60 - v * 3, 16, v * 3 + 30);
				if (v < this.volume) {
					g.setColor(230 - 20 * v, 230 - 20 * v, 230 - 20 * v);
					g.fillRect(10 + v * 10 + 2, 60 - v * 3 + 2, 13, v * 3 + 28);
				}
			}
			g.drawImage(this.okButton, -21, 113, 20);
		}
		// From screen 2 on, the 40-pixel bands above and below the play area are blacked out and
		// the border image slides in by slideOffset.
		if (this.screen >= 2) {
			// Undoing the translation makes the bands and borders use raw display coordinates.
			g.translate(-g.getTranslateX(), -g.getTranslateY());
			g.setClip(0, 0, 176, 208);
			g.setColor(0x00000000);
			g.fillRect(0, 0, 176, 40);
			g.fillRect(0, 168, 176, 40);
			g.translate(-g.getTranslateX(), -g.getTranslateY());
			// With slideOffset 0 both borders lie off the display; at 46 the top covers 0 to 46
			// and the bottom 165 to 208.
			g.setClip(0, -46 + slideOffset, 176, 46);
			g.drawImage(this.border, 0, -46 + slideOffset, 20);
			g.setClip(0, 211 - slideOffset, 176, 43);
			g.drawImage(this.border, 0, 211 - slideOffset - 46, 20);
		}
	}

	/**
	 * Lists six tallies, label on the left, X at 80 and the count at 100, using the kill and
	 * pickup counters.
	 */
	void drawStats(Graphics g) {
		g.setColor(0xad4110);
		g.drawString("轻型坦克", 10, 22, 20);
		g.setColor(0);
		g.drawString("X", 80, 22, 20);
		g.setColor(0xad4110);
		g.drawString((new StringBuffer()).append("").append(this.lightKills)
				.toString(), 100, 22, 20);
		g.setColor(0xad4110);
		g.drawString("重型坦克", 10, 37, 20);
		g.setColor(0);
		g.drawString("X", 80, 37, 20);
		g.setColor(0xad4110);
		g.drawString((new StringBuffer()).append("").append(this.heavyKills)
				.toString(), 100, 37, 20);
		g.setColor(0xad4110);
		g.drawString("树木", 10, 52, 20);
		g.setColor(0);
		g.drawString("X", 80, 52, 20);
		g.setColor(0xad4110);
		g.drawString((new StringBuffer()).append("").append(this.treeKills)
				.toString(), 100, 52, 20);
		g.setColor(0xad4110);
		g.drawString("装甲", 10, 72, 20);
		g.setColor(0);
		g.drawString("X", 80, 72, 20);
		g.setColor(0xad4110);
		g.drawString((new StringBuffer()).append("").append(this.armorPickups)
				.toString(), 100, 72, 20);
		g.setColor(0xad4110);
		g.drawString("定时", 10, 87, 20);
		g.setColor(0);
		g.drawString("X", 80, 87, 20);
		g.setColor(0xad4110);
		g.drawString((new StringBuffer()).append("").append(this.timerPickups)
				.toString(), 100, 87, 20);
		g.setColor(0xad4110);
		g.drawString("穿甲弹", 10, 102, 20);
		g.setColor(0);
		g.drawString("X", 80, 102, 20);
		g.setColor(0xad4110);
		g.drawString((new StringBuffer()).append("").append(this.shellPickups)
				.toString(), 100, 102, 20);
	}

	protected void showCanvas() {
		display.setCurrent(this);
		repaint();
	}

	/**
	 * Keeps one record holding unlockedLevel as a single byte, overwriting the first record if any
	 * exists or adding one; failures are only printed.
	 */
	void saveProgress() {
		try {
			RecordStore recordStore = RecordStore.openRecordStore( "Tank3dLevelPlayed", true );
			RecordEnumeration enum1 = recordStore.enumerateRecords(null, null, true);
			enum1.reset();
			byte[] byteArray = new byte[1];
			byteArray[0] = (byte)this.unlockedLevel;
			if(enum1.hasNextElement()){
				recordStore.setRecord(enum1.nextRecordId(), byteArray, 0, byteArray.length);
			}else{
				recordStore.addRecord(byteArray, 0, byteArray.length);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			System.out.println("error in storing--" + e.toString());
		}
		System.gc();
	}

	/**
	 * Starts from 0, reads the first byte of the first record if present and clamps negative
	 * values to 0. levelIndex is set to it so play resumes at the highest unlocked level.
	 */
	void loadProgress() {
		this.unlockedLevel = 0;
		try {
			RecordStore recordStore = RecordStore.openRecordStore( "Tank3dLevelPlayed", true );
			RecordEnumeration enum1 = recordStore.enumerateRecords(null, null, true);
			enum1.reset();
			if(enum1.hasNextElement()){
				byte byteArray2[] = recordStore.getRecord(enum1.nextRecordId());
				this.unlockedLevel = byteArray2[0];
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			System.out.println("error in reading--" + e.toString());
		}
		if (this.unlockedLevel < 0)
			this.unlockedLevel = 0;
		this.levelIndex = this.unlockedLevel;
		System.gc();
	}
	
	/**
	 * Codes -6, -5 and -7 are handled before the game-action mapping; other negative codes go
	 * through getGameAction and non-negative ones are matched against the number keys 2, 4, 5, 6
	 * and 8.
	 */
	public void keyPressed(int keyCode) {
		anyKeyPressed = 1;
		if (keyCode == -6) // left soft key
			softLeftPressed = 1;
		else if (keyCode == -5) {// fire keypress
			firePressed = 1;
			fireHeld = 1;
		} else if (keyCode == -7) // right soft key
			softRightPressed = 1;
		else if (keyCode < 0) {// use game actions to determine direction and everything else
			switch (getGameAction(keyCode)) {
				case Canvas.UP:
					upPressed = 1;
					upHeld = 1;
					break;
				case Canvas.DOWN:
					downPressed = 1;
					downHeld = 1;
					break;
				case Canvas.LEFT:
					leftPressed = 1;
					leftHeld = 1;
					break;
				case Canvas.RIGHT:
					rightPressed = 1;
					rightHeld = 1;
					break;
				case Canvas.FIRE:
					firePressed = 1;
					fireHeld = 1;
					break;
			}
		} else {// use keycode to determine direction and everything else
			switch (keyCode) {
			case Canvas.KEY_NUM5:
				firePressed = 1;
				fireHeld = 1;
				break;
			case Canvas.KEY_NUM8:
				downPressed = 1;
				downHeld = 1;
				break;
			case Canvas.KEY_NUM2:
				upPressed = 1;
				upHeld = 1;
				break;
			case Canvas.KEY_NUM4:
				leftPressed = 1;
				leftHeld = 1;
				break;
			case Canvas.KEY_NUM6:
				rightPressed = 1;
				rightHeld = 1;
				break;
			}
		}
	}
	/**
	 * Only the four direction held flags are cleared here; fireHeld is cleared only by clearKeys.
	 */
	public void keyReleased(int keyCode) {
		if (keyCode < 0) { // negative key codes are mapped through game actions
			switch (getGameAction(keyCode)) {
				case Canvas.UP:
					upHeld = 0;
					break;
				case Canvas.DOWN:
					downHeld = 0;
					break;
				case Canvas.LEFT:
					leftHeld = 0;
					break;
				case Canvas.RIGHT:
					rightHeld = 0;
					break;
			}
		} else { // handle numeric row Canvas.KEY_NUM presses
			switch (keyCode) {
				case Canvas.KEY_NUM2:
					upHeld = 0;
					break;
				case Canvas.KEY_NUM8:
					downHeld = 0;
					break;
				case Canvas.KEY_NUM4:
					leftHeld = 0;
					break;
				case Canvas.KEY_NUM6:
					rightHeld = 0;
					break;
			}
		}
	}
	
	/**
	 * Clears the one-shot flags and fireHeld but leaves the direction held flags, so a key still
	 * down keeps its effect after this call.
	 */
	public void clearKeys() {
		firePressed = 0;
		softLeftPressed=0;
		softRightPressed=0;
		anyKeyPressed = 0;
		upPressed = 0;
		downPressed = 0;
		rightPressed = 0;
		leftPressed = 0;
		fireHeld = 0;
	}

}
