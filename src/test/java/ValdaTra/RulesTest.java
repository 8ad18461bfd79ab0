/*
 * Checks single rules by calling canvas methods directly. Most tests build their own TankCanvas on
 * the running MIDlet's display, whose loop never touches it, so a rule's effect can be read right
 * after the call. Objects are placed with put at cell centres, then indexObjects runs before any
 * rule that looks objects up by cell, and again after objects change cells. The last two tests use
 * the harness's live canvas, since only the loop decides when a level ends.
 */
package ValdaTra;

import static ValdaTra.Harness.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules the jobs rest on. Most run on a canvas of their own with no loop, on a 5 by 5 map whose
 * objects are placed by cell; the end-of-level rules run through the game.
 */
public class RulesTest {
  Harness h;
  TankCanvas game;

  @Before
  public void emptyMap() {
    h = Harness.start();
    // A blank 5 by 5 terrain and object grid replace the canvas's map, so each test places only
    // what it checks.
    game = new TankCanvas(Display.getDisplay(h.midlet));
    game.terrain = new byte[5][5];
    game.mapObjects = new short[5][5];
    // Cell code 0 is open ground, so index 0 is a big tree, as the maps' corners are.
    put(0, 4, 1);
  }

  @After
  public void end() {
    h.end();
  }

  /**
   * World coordinate of a cell's centre: cell 2 gives 2 * 160000 + 80000 = 400000.
   */
  static long centre(int cell) {
    return cell * 160000L + 80000L;
  }

  /**
   * Cell 1 becomes pixel 24, which add scales to 240000, the same as centre(1). Returns the last
   * slot, which is the new item unless the list was full.
   */
  Sprite put(int cellX, int cellY, int kind) {
    game.worldObjects.add(cellX * 16 + 8, cellY * 16 + 8, kind);
    return game.worldObjects.items[game.worldObjects.count - 1];
  }

  @Test
  public void computeAngleFacesTheTargetInEachQuadrant() {
    GameLoop loop = new GameLoop(game, h.midlet);
    // Heading 0 faces falling y and grows turning towards falling x; the diagonals come out at 44,
    // 136, 224 and 316, one degree off a multiple of 45.
    assertEquals(136, loop.computeAngle(0, 0, -10, 10));
    assertEquals(44, loop.computeAngle(0, 0, -10, -10));
    assertEquals(316, loop.computeAngle(0, 0, 10, -10));
    assertEquals(224, loop.computeAngle(0, 0, 10, 10));
    assertEquals(180, loop.computeAngle(0, 0, 0, 10));
    assertEquals(0, loop.computeAngle(0, 0, 0, -10));
  }

  @Test
  public void canOccupyRefusesTerrainTanksAndTheMapEdge() {
    put(1, 1, 101);
    put(3, 3, 100);
    game.terrain[2][2] = 11;
    // The big tree is index 0, the light tank index 1 and the player index 2.
    game.indexObjects();
    assertTrue(game.canOccupy(centre(0), centre(0), -1, 1));
    assertFalse(game.canOccupy(centre(2), centre(2), -1, 1));
    assertFalse(game.canOccupy(centre(1), centre(1), -1, 1));
    // Given index 1, the light tank's own cell does not block it.
    assertTrue(game.canOccupy(centre(1), centre(1), 1, 0));
    assertTrue(game.canOccupy(centre(3), centre(3), -1, 1));
    // Cell 5 lies past the 5-cell map; this call is refused but sets no warning.
    assertFalse(game.canOccupy(centre(5), centre(0), 1, 0));
    assertEquals(0, game.boundaryWarn);
    assertFalse(game.canOccupy(-170000, centre(0), -1, 1));
    // Past the left edge with -1 and 1, boundaryWarn becomes 10.
    assertEquals(10, game.boundaryWarn);
  }

  @Test
  public void pickupsAreTakenOnlyByThePlayer() {
    Sprite timer = put(0, 0, 40), armour = put(1, 0, 41), armour2 = put(2, 0, 41), shells = put(3, 0, 42);
    game.indexObjects();
    // The call with 9 and 0 is allowed but leaves the pickup in place; only the -1, 1 call takes
    // it.
    assertTrue(game.canOccupy(centre(0), centre(0), 9, 0));
    assertEquals(40, timer.kind);
    assertTrue(game.canOccupy(centre(0), centre(0), -1, 1));
    assertEquals(0, timer.kind);
    assertEquals(5, game.freezeLeft);
    game.canOccupy(centre(1), centre(0), -1, 1);
    assertEquals(5, game.armorLeft);
    assertEquals(0, game.shieldTimer);
    game.canOccupy(centre(2), centre(0), -1, 1);
    // Armour is already at 5, so the second armour pickup gives a shield timer of 5 instead.
    assertEquals(5, game.shieldTimer);
    game.shells = 8;
    game.canOccupy(centre(3), centre(0), -1, 1);
    assertEquals(9, game.shells);
    assertEquals(0, armour.kind + armour2.kind + shells.kind);
    assertEquals(2, game.timerPickups + game.shellPickups);
    assertEquals(2, game.armorPickups);
  }

  @Test
  public void enemyShotsCostArmourFirstThenHealthAndTheLastOneWrecksThePlayer() {
    Sprite player = put(1, 1, 100);
    game.indexObjects();
    game.health = 3;
    game.armorLeft = 1;
    assertTrue(game.hitCell(1, 1, -1));
    // With 2, one point of armour is lost and health stays at 3.
    assertFalse(game.hitCell(1, 1, 2));
    assertEquals(0, game.armorLeft);
    assertEquals(3, game.health);
    game.shieldTimer = 1;
    // A running shield timer blocks the hit completely.
    game.hitCell(1, 1, 2);
    assertEquals(3, game.health);
    game.shieldTimer = 0;
    game.hitCell(1, 1, 2);
    // With no armour or shield, 2 takes health from 3 to 1; the next hit of 1 wrecks the player
    // and stops play.
    assertEquals(1, game.health);
    assertEquals(100, player.kind);
    game.hitCell(1, 1, 1);
    assertEquals(49, player.kind);
    assertEquals(56, player.variant);
    assertEquals(0, game.playing);
  }

  @Test
  public void playerShotsKillLightTanksAtOnceAndHeavyOnesWithTwoHitsOrOnePiercing() {
    Sprite light = put(1, 1, 101), heavy = put(3, 1, 102), heavy2 = put(3, 3, 102);
    game.indexObjects();
    // One hit of 1 wrecks the light tank with variant 1.
    assertTrue(game.hitCell(1, 1, 1));
    assertFalse(game.hitCell(1, 1, -1));
    assertEquals(49, light.kind);
    assertEquals(1, light.variant);
    game.hitCell(3, 1, -1);
    assertEquals(102, heavy.kind);
    game.hitCell(3, 1, -1);
    assertEquals(49, heavy.kind);
    assertEquals(55, heavy.variant);
    // A single hit of -2 wrecks a heavy tank that -1 needed twice for; heavy wrecks get variant
    // 55.
    game.hitCell(3, 3, -2);
    assertEquals(49, heavy2.kind);
    assertEquals(1, game.lightKills);
    assertEquals(2, game.heavyKills);
    // Each kill queues its kind's code in kill order, 1 for light and 2 for heavy, and the slot
    // after the last stays 0.
    assertArrayEquals(new int[] {1, 2, 2, 0}, java.util.Arrays.copyOf(game.spawnQueue, 4));
  }

  @Test
  public void shotsFellSmallTreesStopAtBigOnesAndHarmOneTargetAtMost() {
    Sprite tree = put(1, 1, 4), left = put(3, 3, 101), right = put(4, 3, 101);
    game.terrain[1][1] = 13;
    game.terrain[1][3] = 11;
    game.indexObjects();
    // A shot at the small tree fells it: it becomes a wreck with variant 4, its own kind, and its
    // cell's terrain is cleared to 0.
    assertFalse(game.canMoveArea(centre(1), centre(1), -1));
    assertEquals(49, tree.kind);
    assertEquals(4, tree.variant);
    assertEquals(0, game.terrain[1][1]);
    assertEquals(1, game.treeKills);
    // Terrain 11 in that column stops the shot, while open ground at (0,1) lets it pass.
    assertFalse(game.canMoveArea(centre(1), centre(3), 1));
    assertTrue(game.canMoveArea(centre(0), centre(1), 1));
    assertFalse(game.canMoveArea(centre(3), centre(3), -1));
    assertEquals(1, game.lightKills);
    // Only the first tank in the cell is hit; the one in the next cell keeps kind 101.
    assertEquals(49, left.kind);
    assertEquals(101, right.kind);
    // Just off the map a shot still passes, but at -1000000 it is stopped.
    assertTrue(game.canMoveArea(-300000, centre(0), -1));
    assertFalse(game.canMoveArea(-1000000, centre(0), -1));
  }

  @Test
  public void aQueuedEnemyWaitsItsTicksThenTakesAFreeActiveSpawnPoint() {
    game.trees.add(8, 8, 20);
    game.trees.add(24, 8, 21);
    // Only the spawn point at items[0] takes enemies here; the other one, with timer 100, is
    // passed over.
    game.trees.items[1].timer = 100;
    Sprite spawn = game.trees.items[0];
    game.indexObjects();
    game.queueEnemy(2);
    for (int tick = 0; tick < 6; tick++) {
      game.updateSpawns();
    }
    assertEquals(2, game.spawnQueue[0]);
    // The seventh update places the queued heavy tank on the spawn point and counts it in the
    // point's timer.
    game.updateSpawns();
    assertEquals(0, game.spawnQueue[0]);
    assertEquals(1, spawn.timer);
    assertEquals(102, game.worldObjects.items[game.worldObjects.count - 1].kind);
    assertEquals(spawn.x, game.worldObjects.items[game.worldObjects.count - 1].x);
    // The new enemy now stands on the one active spawn point, so the next one waits.
    game.indexObjects();
    game.queueEnemy(1);
    for (int tick = 0; tick < 9; tick++) {
      game.updateSpawns();
    }
    assertEquals(1, game.spawnQueue[0]);
    // The queue fills at its free slots and keeps its head when full.
    for (int slot = 0; slot < 100; slot++) {
      game.queueEnemy(2);
    }
    assertEquals(1, game.spawnQueue[0]);
    assertEquals(2, game.spawnQueue[99]);
  }

  @Test
  public void theViewPutsItsPointLowInTheMiddleAndSortsFarThingsFirst() {
    SpriteList list = new SpriteList(5);
    list.add(100, 200, 1);
    list.add(100, 100, 100);
    list.add(100, 50, 1);
    list.add(130, 60, 1);
    // Heading 0 gives a = 90, so forward is (0, -10000). The player at the view point gets depth
    // 320000 and screenY 86 + 30 = 116.
    list.setView(1000000L, 1000000L, 0);
    list.items[0].remove();
    list.add(100, 300, 1);
    // This sixth add meets a full list of 5 and is dropped.
    list.add(0, 0, 1);
    assertEquals(5, list.count);
    list.update();
    assertEquals(4, list.count);
    // The item at (100,50) has depth 820000, so screenY is 86 + 11 = 97 and screenX is 64. The one
    // at (130,60) has depth 720000 and across 300000, giving screenY 99 and screenX 101. The one
    // at (100,300) is behind the eye and gets 199.
    assertEquals(50 * 10000L, list.items[0].y);
    assertEquals(64, list.items[0].screenX);
    assertTrue(list.items[0].screenY > 86);
    assertTrue(list.items[1].screenX > 64);
    assertEquals(100, list.items[2].kind);
    assertEquals(64, list.items[2].screenX);
    assertTrue(list.items[2].screenY >= 110 && list.items[2].screenY <= 118);
    assertTrue(list.items[0].screenY < list.items[1].screenY && list.items[1].screenY < list.items[2].screenY);
    assertTrue(list.items[3].screenY > 198);
    // Facing towards x 0, ahead is towards x 0 and right is towards y 0.
    SpriteList turned = new SpriteList(2);
    turned.add(100, 70, 1);
    turned.add(50, 100, 1);
    // Heading 90 gives forward (-10000, 0). (50,100) lands at depth 820000 and screenX 64, and
    // (100,70) lands at across 300000 and screenX 148.
    turned.setView(1000000L, 1000000L, 90);
    turned.update();
    assertEquals(500000L, turned.items[0].x);
    assertEquals(64, turned.items[0].screenX);
    assertTrue(turned.items[1].screenX > 64);
  }

  @Test
  public void aLevelEndsOnlyWithNoActiveSpawnPointAndTheLastOneEndsTheGame() {
    // This local variable shadows the field, because only the running canvas has a loop to end the
    // level.
    TankCanvas game = h.game;
    h.toIntro();
    h.retire(101);
    h.retire(102);
    // Makes the level played the last one, so clearing it must lead to screen 8 rather than 7.
    game.levelIndex = game.levelCount;
    h.play();
    int frame = game.frame;
    h.waitFor("some ticks", () -> game.frame > frame + 20);
    // Twenty frames with no enemies do not end the level while its spawn point is active.
    assertEquals(4, game.screen);
    game.trees.items[0].timer = 200;
    h.waitFor("the last stats", () -> game.screen == 8);
    assertEquals(0, game.backVisible);
    h.waitFor("the menu", () -> game.screen == 3);
  }

  @Test
  public void aWreckedPlayerFailsTheMissionEvenWithNothingLeftToFight() {
    TankCanvas game = h.game;
    h.toIntro();
    h.retire(101);
    h.retire(102);
    game.trees.items[0].timer = 200;
    // The player is wrecked before play starts, with the same kind and variant a fatal hit gives.
    h.find(100).variant = 56;
    h.find(100).kind = 49;
    h.play();
    h.waitFor("the mission's end", () -> game.screen == 6 || game.screen == 7);
    assertEquals(6, game.screen);
  }
}
