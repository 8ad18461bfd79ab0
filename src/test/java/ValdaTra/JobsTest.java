/*
 * Runs each game feature on the live MIDlet through Harness. Each test starts it fresh in @Before
 * and exits it in @After. The tests drive the game with key presses that wait for the loop to take
 * each key and end its tick, and they set canvas fields directly to skip slow setup. The
 * assertions read the canvas's public state, and waitFor polls until the loop reaches an expected
 * state, failing after two minutes.
 */
package ValdaTra;

import static ValdaTra.Harness.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job of the game, through the MIDlet as the emulator runs it. */
public class JobsTest {
  Harness h;
  TankCanvas game;

  @Before
  public void start() {
    // A second start in the same JVM re-inits the MIDlet in the host that is already running, so
    // each test still gets its own canvas.
    h = Harness.start();
    game = h.game;
  }

  @After
  public void end() {
    // Harness only exits the MIDlet while it is still the current one, so the exit test, which
    // ends it itself, is not ended twice.
    h.end();
  }

  @Test
  public void startPlaysTheSplashScreensAndLoadsTheMenu() throws Exception {
    List<Integer> screens = new ArrayList<>();
    int wipe = 0;
    // Records each screen code as it first appears, until screen reaches 1, the last logo.
    while (game.screen < 1) {
      if (screens.isEmpty() || screens.get(screens.size() - 1) != game.screen) {
        screens.add(game.screen);
      }
      if (game.screen == -1) {
        // Keeps the longest stateTicks seen on screen -1, so the check below can require that
        // screen to last more than 10 ticks.
        wipe = Math.max(wipe, game.stateTicks);
      }
      Thread.sleep(5);
    }
    assertEquals(Arrays.asList(-1, 0), screens);
    assertTrue(wipe > 10);
    h.toMenu();
    // By the menu the company logo is released and all car frames up to index 23 are loaded; a map
    // cell is 16 pixels of 10000 world units, hence 160000 per terrain row.
    assertNull(game.companyLogo);
    assertNotNull(game.carFrames[23]);
    assertEquals(game.terrain.length * 160000L, game.mapWidth);
    assertTrue(game.worldObjects.count > 0);
    // A pause and resume, as for a call, keeps the one canvas and its one loop.
    long loops = Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof GameLoop).count();
    MIDletBridge.getMIDletAccess(h.midlet).pauseApp();
    MIDletBridge.getMIDletAccess(h.midlet).startApp();
    assertSame(game, Display.getDisplay(h.midlet).getCurrent());
    assertEquals(loops, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof GameLoop).count());
  }

  @Test
  public void menuSkipsEntryThreeWrapsAndOrbitsTheMapCentre() {
    h.toMenu();
    // UP from entry 0 wraps to 5 and passes over entry 3 on the way down, and RIGHT goes the other
    // way.
    for (int entry : new int[] {5, 4, 2, 1, 0}) {
      h.press(UP);
      assertEquals(entry, game.menuIndex);
    }
    for (int entry : new int[] {1, 2, 4, 5, 0}) {
      h.press(RIGHT);
      assertEquals(entry, game.menuIndex);
    }
    // The orbit is checked only after the border has slid fully in to 46.
    h.waitFor("the border", () -> game.slideOffset == 46);
    long x = game.worldObjects.viewX;
    h.waitFor("the orbit", () -> game.worldObjects.viewX != x);
    double radius = Math.hypot(game.worldObjects.viewX - game.mapWidth / 2, game.worldObjects.viewY - game.mapHeight / 2);
    // The view point circles the map centre at about half the map's width; the tolerance is 3% of
    // that width.
    assertEquals(game.mapWidth / 2, radius, game.mapWidth * 0.03);
  }

  @Test
  public void startingAGameOpensTheHighestUnlockedLevel() {
    h.toMenu();
    // Set before choosing entry 0, so the intro must open level 2.
    game.unlockedLevel = 2;
    h.choose(0);
    h.waitFor("the intro", () -> game.screen == 71);
    assertEquals(2, game.levelIndex);
    // The '8' key's code is 56; one press of it must start play at once.
    h.press('8');
    assertEquals(4, game.screen);
  }

  @Test
  public void drivingBacksSpeedsTurnsAndIsStopped() {
    h.toIntro();
    game.freezeLeft = 9;
    h.play();
    long startY = game.playerY;
    // Each DOWN press backs the tank until canOccupy raises boundaryWarn; the assertion below
    // expects exactly four steps of 50000 world units (5 pixels).
    while (game.boundaryWarn == 0) {
      h.press(DOWN);
    }
    assertEquals(startY + 4 * 50000, game.playerY);
    // Held, not released, so the loop keeps accelerating up to speed 8.
    game.keyPressed(UP);
    h.waitFor("top speed", () -> game.speed == 8);
    // One RIGHT press while driving leaves heading at -5, and the tree ahead then brings speed to
    // 0.
    h.press(RIGHT);
    h.waitFor("the tree ahead", () -> game.speed == 0);
    game.keyReleased(UP);
    assertEquals(-5, game.heading);
    // 17 * 16 + 16 + 8 is pixel 296, eight pixels past the bottom of cell row 17, scaled by 10000.
    assertTrue(game.playerY >= (17 * 16 + 16 + 8) * 10000L);
    // The start cell no longer holds the player, so enemy shots hit the tank where it is.
    assertEquals(0, game.mapObjects[12][21]);
    h.press(LEFT);
    assertEquals(-2, game.heading);
  }

  @Test
  public void shotsFellTreesAndKillTanks() {
    h.toIntro();
    game.freezeLeft = 9;
    // The kind-4 tree straight ahead of the start is the first shot's target; its wreck must leave
    // an armour pickup (41) at the tree's x.
    long treeX = h.find(4).x;
    Sprite light = h.find(101), heavy = h.find(102);
    h.play();
    h.press(FIRE);
    h.waitFor("the wreck's pickup", () -> h.find(41) != null);
    assertEquals(treeX, h.find(41).x);
    assertEquals(1, game.treeKills);
    // aimAt writes the heading from computeAngle, so the shot flies straight at the tank.
    h.aimAt(light);
    h.press(FIRE);
    h.waitFor("the light tank's end", () -> game.lightKills == 1);
    h.aimAt(heavy);
    h.press(FIRE);
    // The first hit on a heavy tank only sets variant to 1 and keeps kind 102; a second hit kills
    // it.
    h.waitFor("a hit on the heavy tank", () -> heavy.variant == 1);
    assertEquals(102, heavy.kind);
    h.press(FIRE);
    h.waitFor("the heavy tank's end", () -> game.heavyKills == 1);
  }

  @Test
  public void drivingOntoAPickupTakesIt() {
    h.toIntro();
    game.freezeLeft = 9;
    h.play();
    h.press(FIRE);
    h.waitFor("the armour pickup", () -> h.find(41) != null);
    // The pickup left by the felled tree lies ahead, so driving on sets armorLeft to 5.
    game.keyPressed(UP);
    h.waitFor("the armour", () -> game.armorLeft == 5);
    game.keyReleased(UP);
    assertEquals(1, game.armorPickups);
  }

  @Test
  public void enemiesApproachAimAndShootThePlayerDown() {
    h.toIntro();
    Sprite light = h.find(101);
    long far = light.y;
    // With no freeze set, the enemies move and fire; one point each of armour and health makes two
    // hits the end.
    game.armorLeft = 1;
    game.health = 1;
    h.play();
    // The light tank approaches by rising y, then turns its angle to the one computeAngle gives
    // from it to the player.
    h.waitFor("the approach", () -> light.y > far);
    h.waitFor("the aim", () -> light.angle == new GameLoop(game, h.midlet).computeAngle(light.x, light.y, game.playerX, game.playerY));
    h.waitFor("a hit on the armour", () -> game.armorLeft == 0);
    assertEquals(1, game.health);
    // A wrecked player becomes kind 49 with variant 56, then screen 6 shows, then the menu.
    h.waitFor("the player's wreck", () -> h.find(49) != null && h.find(49).variant == 56);
    h.waitFor("mission failed", () -> game.screen == 6);
    h.waitFor("the menu", () -> game.screen == 3);
  }

  @Test
  public void aKilledEnemyReturnsAtASpawnPointUntilItsQuota() {
    h.toIntro();
    game.freezeLeft = 9;
    Sprite spawn = game.trees.items[0], light = h.find(101);
    // Timer counts a spawn point's spawns; at 4 the next spawn must end the point, which marks it
    // with timer 200.
    spawn.timer = 4;
    h.play();
    h.aimAt(light);
    h.press(FIRE);
    // Killing the light tank queues code 1 in spawnQueue's first slot.
    h.waitFor("the queued enemy", () -> game.spawnQueue[0] == 1);
    game.spawnWaits[0] = 6;
    h.waitFor("the spawn point's end", () -> spawn.timer == 200);
    Sprite back = h.find(101);
    // The returned light tank stands exactly on the spawn point.
    assertEquals(spawn.x, back.x);
    assertEquals(spawn.y, back.y);
  }

  @Test
  public void clearingALevelShowsTheStatsAndUnlocksTheNext() {
    h.toIntro();
    // With both tanks gone and the spawn point ended, nothing is left, so play must go to the
    // stats screen 7.
    h.retire(101);
    h.retire(102);
    game.trees.items[0].timer = 200;
    int level = game.levelIndex;
    h.play();
    h.waitFor("the stats", () -> game.screen == 7);
    h.press(FIRE);
    h.waitFor("the next intro", () -> game.screen == 71);
    // FIRE on the stats opens the next level's intro and unlocks that level too.
    assertEquals(level + 1, game.levelIndex);
    assertEquals(level + 1, game.unlockedLevel);
  }

  @Test
  public void theLeftSoftKeyPausesAndTheRightOneResumes() {
    h.toIntro();
    game.freezeLeft = 9;
    h.play();
    // One LEFT press from heading 0 gives 3.
    h.press(LEFT);
    h.waitFor("the turn", () -> game.heading == 3);
    long x = game.playerX, y = game.playerY;
    h.press(SOFT_LEFT);
    h.waitFor("the menu", () -> game.screen == 3 && game.viewMode == 0);
    // The menu reached by pausing shows a back entry, flagged by backVisible 1.
    assertEquals(1, game.backVisible);
    h.press(SOFT_RIGHT);
    h.waitFor("the game", () -> game.screen == 4);
    assertEquals(x, game.playerX);
    assertEquals(y, game.playerY);
    assertEquals(3, game.heading);
    // Resuming restores position and heading and puts the view point back on the player.
    assertEquals(x, game.worldObjects.viewX);
  }

  @Test
  public void helpTypesItselfOutScrollsAndGoesBack() {
    h.toMenu();
    h.choose(1);
    // The help is fully typed out once charIndex reaches the text's length.
    h.waitFor("the help typed out", () -> game.screen == 5 && game.charIndex == game.helpText.length());
    int top = game.scrollY;
    h.press(DOWN);
    // Each DOWN scrolls the text up 5 pixels, and UP undoes it.
    assertEquals(top - 5, game.scrollY);
    h.press(UP);
    assertEquals(top, game.scrollY);
    h.press(FIRE);
    h.waitFor("the menu", () -> game.screen == 3);
  }

  @Test
  public void levelSelectKeepsTheCursorInBoundsAndOpensOnlyUnlockedLevels() {
    h.toMenu();
    game.unlockedLevel = 1;
    h.choose(2);
    h.waitFor("the level grid", () -> game.screen == 10 && game.viewMode == 0);
    // The grid is 5 wide. UP and LEFT stay at 0, DOWN adds 5 up to 15 and then stays, and RIGHT
    // steps on to 16 and 17.
    int[] keys = {UP, LEFT, DOWN, DOWN, DOWN, DOWN, RIGHT, RIGHT};
    int[] cursor = {0, 0, 5, 10, 15, 15, 16, 17};
    for (int k = 0; k < keys.length; k++) {
      h.press(keys[k]);
      assertEquals(cursor[k], game.cursor);
    }
    // Level 17 is above unlockedLevel 1, so FIRE leaves the grid open and idle.
    h.press(FIRE);
    assertEquals(10, game.screen);
    assertEquals(0, game.viewMode);
    // From 17, three UPs give 12, 7 and 2, and LEFT gives 1, an unlocked level.
    for (int key : new int[] {UP, UP, UP, LEFT}) {
      h.press(key);
    }
    assertEquals(1, game.cursor);
    h.press(FIRE);
    h.waitFor("the intro", () -> game.screen == 71);
    assertEquals(1, game.levelIndex);
  }

  @Test
  public void moreGamesTypesItselfOutScrollsAndGoesBack() {
    h.toMenu();
    h.choose(4);
    h.waitFor("the text typed out", () -> game.screen == 9 && game.charIndex == game.moreGamesText.length());
    int top = game.scrollY;
    h.press(DOWN);
    assertEquals(top - 5, game.scrollY);
    h.press(SOFT_RIGHT);
    h.waitFor("the menu", () -> game.screen == 3);
  }

  @Test
  public void exitSavesTheUnlockedLevelAndTheNextStartResumesThere() throws Exception {
    h.toMenu();
    game.unlockedLevel = 3;
    h.choose(5);
    // Exit ends the MIDlet, so Harness no longer sees it as current.
    h.waitFor("the MIDlet's end", () -> MIDletBridge.getCurrentMIDlet() != h.midlet);
    RecordStore store = RecordStore.openRecordStore("Tank3dLevelPlayed", false);
    // The first record's first byte holds the unlocked level.
    assertEquals(3, store.enumerateRecords(null, null, false).nextRecord()[0]);
    store.closeRecordStore();
    h = Harness.start();
    h.toMenu();
    // Deleted so that later tests start without a saved level; the fresh start has already read it
    // as levelIndex 3.
    RecordStore.deleteRecordStore("Tank3dLevelPlayed");
    assertEquals(3, h.game.levelIndex);
  }
}
