/*
 * Runs the game as a background thread that ticks roughly every 40 ms. Each tick advances a frame
 * counter and then does one of two things. While a screen transition is active it steps that
 * transition; otherwise it runs the logic of the current screen number and finally repaints. The
 * screens are splash, menu, gameplay, text, result, level select and volume. Screens request a
 * change by setting nextState and viewMode = 3; updateState then counts the transition down and
 * copies nextState into screen halfway through. All state lives in fields of the shared
 * TankCanvas, which this thread reads and writes directly.
 */
package ValdaTra;

import java.util.Random;

/**
 * Started once from ValdaTra_2.startApp; run has no exit path of its own, so the thread keeps
 * looping for the life of the application.
 */
public class GameLoop extends Thread
{
  /**
   * Shared canvas whose public fields hold every piece of game state this thread reads and
   * updates.
   */
  TankCanvas game;
  /**
   * Used only to save-and-quit through exit when the menu's exit entry completes its transition.
   */
  ValdaTra_2 midlet;
  /**
   * Source of the enemy aim jitter, the retarget timers, the random wander headings and the random
   * pickup drops.
   */
  Random random;
  
  public GameLoop(TankCanvas game, ValdaTra_2 midlet) {
    super();
    this.game=game;
    this.midlet=midlet;
    this.random=new Random();
  }
  
  /**
   * An interrupt or any other exception is swallowed, so it only cuts this one sleep short and the
   * loop carries on.
   */
  protected void sleepFor(long millis) {
    try {
      Thread.sleep(millis);
    } catch (Exception e) {
    }
  }
  
  // Heading in degrees from (x1, y1) towards (x2, y2); the slope is matched against the tangent table
  int computeAngle(long x1,long y1,long x2,long y2) {
    // The angle index i is the first table position whose threshold exceeds the scaled slope. If
    // no threshold does, or dx is 0, i stays 90. Example: x2 == x1 with y2 > y1 takes the first
    // branch, giving 90 + 90 = 180; x2 == x1 with y2 < y1 takes the second, giving 270 - 90 + 180
    // = 360, which wraps to 0.
    long slopeX10000 = 0;
    long dx = x2-x1;
    int i = 90;
    if (dx != 0) {
      // Multiplying by 10000 before dividing keeps four decimal places of |dy/dx| in integer
      // arithmetic so it can be compared with the table.
      slopeX10000 = Math.abs((y2-y1)*10000 / dx);
      int idx = 0;
      for ( idx = 0; idx < AngleTable.thresholds.length; idx++)
      {
        if (slopeX10000 < AngleTable.thresholds[idx])
        {
          i = idx;
          break;
        }
      }
    } else {
      i = 90;
    }
    int res=0;
    // Branches are tested in order, so when x2 == x1 or y2 == y1 the earliest matching quadrant
    // wins.
    if ((x2 <= x1) && (y2 >= y1)) {
      res = 90 + i;
    } else if ((x2 <= x1) && (y2 <= y1))
    {
      res = 270 - i + 180;
    } else if ((x2 >= x1) && (y2 <= y1)) {
      res = 270 + i;
    } else {
      res = 90 - i + 180;
    }
    // The second and fourth branches can exceed 359. Example: i = 0 in the fourth branch gives 90
    // - 0 + 180 = 270, while i = 0 in the second gives 450, which wraps to 90.
    res = res % 360;
    if (res < 0) {
      res = res + 360;
    }
    return res;
  }
    
  /**
   * The loop never ends. Each pass costs the 40 ms sleep plus any extra sleeps or blocking waits
   * in the branch for the current screen.
   */
  public void run()
  {
    while (true)
    {
      this.game.frame += 1;
      // Wrapping keeps frame bounded; enemy firing uses (frame + j) modulo 60 or 70, so the wrap
      // only shifts that cadence once.
      if (this.game.frame > 9999999) {
        this.game.frame = 0;
      }
      sleepFor(40L);
      // While viewMode is non-zero, no screen logic or game movement runs; only the transition
      // advances.
      if (this.game.viewMode != 0) {
        updateState();
      } else {
        // The menu panel slides in by 4 per tick on screen 3 and slides out on screens above 3;
        // screens 2 and below leave it alone. Example from 0: it is 44 after 11 ticks, 48 on the
        // 12th, then clamped to 46. Going out from 46 it runs 42 … 2, -2, then 0.
        if (this.game.screen > 2) {
          if (this.game.screen == 3)
          {
            if (this.game.slideOffset < 46) {
              this.game.slideOffset += 4;
            } else {
              this.game.slideOffset = 46;
            }
          } else if (this.game.slideOffset > 0) {
            this.game.slideOffset -= 4;
          } else {
            this.game.slideOffset = 0;
          }
        }
        if (this.game.screen == -1)
        {
          // The extra 50 ms makes each splash tick about 90 ms. The splash advances once
          // stateTicks passes 20, so after 21 ticks.
          sleepFor(50L);
          this.game.stateTicks += 1;
          if (this.game.stateTicks > 20) {
            this.game.screen = 0;
            this.game.stateTicks = 0;
          }
        } else if (this.game.screen == 0) {
          // stateTicks is not reset when moving on to screen 1, which does not use it.
          sleepFor(50L);
          this.game.stateTicks += 1;
          if (this.game.stateTicks > 20) {
            this.game.screen = 1;
          }
        }
          else if (this.game.screen == 1)
        {
          // Clearing first stops an earlier key press from skipping this wait. The loop then
          // blocks the thread for up to 20 × 100 ms = 2 s or until a key, and jumps straight to
          // screen 2 without a transition.
          this.game.clearKeys();
          for (int m = 0; m < 20; m++)
          {
            sleepFor(100L);
            if (this.game.anyKeyPressed == 1) {
              break;
            }
          }
          this.game.screen = 2;
          this.game.clearKeys();
        }
        else if (this.game.screen == 2) {
          // Screen 2 runs a single time. Loading saved progress must come before loadMap, because
          // the map number is unlockedLevel + 1; maps are numbered from 1 while level indices
          // start at 0.
          this.game.loadImages();
          this.game.loadProgress();
          this.game.resetGame();
          this.game.loadMap(this.game.unlockedLevel + 1);
          // Each terrain cell spans 160000 world units, the same scale that the worldObjects.add
          // calls divide by 10000.
          this.game.mapWidth = (this.game.terrain.length * 160000);
          this.game.mapHeight = (this.game.terrain[0].length * 160000);
          this.game.nextState = 3;
          this.game.viewMode = 3;
        }
        else if (this.game.screen == 3)
        {
          // Menu entries wrap through 0..5 and step over 3 in both directions. Example: up from 4
          // goes to 3 and is corrected to 2; up from 0 gives -1, which wraps to 5; down from 5
          // gives 6, which wraps to 0.
          if ((this.game.upPressed == 1) || (this.game.leftPressed == 1)) {
            this.game.menuIndex -= 1;
            if (this.game.menuIndex == 3) {
              this.game.menuIndex = 2;
            }
            if (this.game.menuIndex < 0) {
              this.game.menuIndex = 5;
            }
            this.game.clearKeys();
          } else if ((this.game.downPressed == 1) || (this.game.rightPressed == 1)) {
            this.game.menuIndex += 1;
            if (this.game.menuIndex == 3) {
              this.game.menuIndex = 4;
            }
            if (this.game.menuIndex > 5) {
              this.game.menuIndex = 0;
            }
            this.game.clearKeys();
          }
          else if ((this.game.firePressed == 1) || (this.game.softLeftPressed == 1)) {
            
            // Each choice goes through a transition. The pseudo-states 555, 111 and 112 are
            // resolved in updateState before they would become a screen.
            if (this.game.menuIndex == 5) {
              this.game.nextState = 555;
              this.game.viewMode = 3;
            } else if (this.game.menuIndex == 0) {
              this.game.nextState = 111;
              this.game.viewMode = 3;
            } else if (this.game.menuIndex == 1) {
              this.game.nextState = 5;
              this.game.viewMode = 3;
              this.game.setText(this.game.helpText, 15, 5);
            } else if (this.game.menuIndex == 2) {
              // Level select opens with its cursor on the level being played.
              this.game.cursor = this.game.levelIndex;
              this.game.nextState = 10;
              this.game.viewMode = 3;
            } else if (this.game.menuIndex == 3) {
              this.game.nextState = 11;
              this.game.viewMode = 3;
            } else if (this.game.menuIndex == 4) {
              this.game.nextState = 9;
              this.game.viewMode = 3;
              this.game.setText(this.game.moreGamesText, 15, 5);
            }
            this.game.clearKeys();
          }
          else if ((this.game.softRightPressed == 1) && (this.game.backVisible == 1))
          {
            this.game.nextState = 4;
            this.game.viewMode = 3;
            this.game.clearKeys();
          }

          // The menu backdrop orbits the map centre. stage rises by one per tick, and angle = (90
          // - stage) mod 360; for example stage 100 gives -10, which becomes 350. The offset from
          // the centre is mapWidth × cos / 20000, and likewise for the height.
          this.game.stage += 1;
          this.game.angle = ((-this.game.stage + 90) % 360);
          if (this.game.angle < 0) {
            this.game.angle += 360;
          }
          this.game.worldObjects.setView(this.game.mapWidth / 2L + this.game.mapWidth * CosTable.cosTable[this.game.angle] / 20000L, this.game.mapHeight / 2L + this.game.mapHeight * SinTable.sinTable[this.game.angle] / 20000L, this.game.stage);
          this.game.worldObjects.update();
        }
        else if (this.game.screen == 4) {
          // updateSpawns runs once every 3000 ms of wall time, so freezeLeft and shieldTimer count
          // in 3-second steps.
          this.game.lastTime = System.currentTimeMillis();
          if (this.game.lastTime - this.game.startTime > 3000L)
          {
            this.game.startTime = this.game.lastTime;
            this.game.updateSpawns();
            if (this.game.freezeLeft > 0) {
              this.game.freezeLeft -= 1;
            }
            if (this.game.shieldTimer > 0) {
              this.game.shieldTimer -= 1;
            }
          }
          // boundaryWarn counts down once per game tick, not in the 3-second steps used above.
          if (this.game.boundaryWarn > 0) {
            this.game.boundaryWarn -= 1;
          }
          // action holds this tick's action: 1 up, 2 down, 3 left, 4 right, 5 fire. playerGone
          // and levelCleared start at 1 and are cleared below by certain object kinds; whichever
          // is still 1 decides the screen change at the end of the tick.
          this.game.action = 0;
          this.game.playerGone = 1;
          this.game.levelCleared = 1;
          // Input is read only while playing is 1; otherwise action stays 0 and the tank only
          // coasts at its current speed.
          if (this.game.playing == 1) {
            // A fresh key press is resolved in fixed priority: left, right, up, down, then fire.
            // Soft left returns to the menu only when none of those applies. Fire needs a press
            // this tick, so holding fire alone does not repeat in the branch below.
            if (this.game.anyKeyPressed == 1)
            {
              if ((this.game.leftPressed == 1) || (this.game.leftHeld == 1)) {
                this.game.action = 3;
              } else if ((this.game.rightPressed == 1) || (this.game.rightHeld == 1)) {
                this.game.action = 4;
              } else if ((this.game.upPressed == 1) || (this.game.upHeld == 1)) {
                this.game.action = 1;
              } else if ((this.game.downPressed == 1) || (this.game.downHeld == 1)) {
                this.game.action = 2;
              } else if (this.game.fireHeld == 1) {
                this.game.action = 5;
              }
              else{
                if (this.game.softLeftPressed == 1) {
                  this.game.nextState = 3;
                  this.game.viewMode = 3;
                }
              }
              
              // clearKeys consumes this tick's presses; the held flags are what let a direction
              // continue on later ticks.
              this.game.clearKeys();
            }
            else{
                if (this.game.leftHeld == 1) {
                  this.game.action = 3;
                } else if ((this.game.rightHeld == 1)) {
                  this.game.action = 4;
                } else if ((this.game.upHeld == 1)) {
                  this.game.action = 1;
                }
                else if ((this.game.downHeld == 1)) {
                  this.game.action = 2;
                }
              }
           }
          this.game.updatePlayer();
          
          this.game.indexObjects();
          // The candidate position and heading start as the current ones, so a tick with no
          // movement commits the same values.
          long newX = this.game.playerX;
          long newY = this.game.playerY;
          int newHeading = this.game.heading;
          // Converts the compass-style heading to a table index: angle = (90 - heading) mod 360.
          // Example: heading 120 gives -30, which becomes 330.
          this.game.angle = ((-this.game.heading + 90) % 360);
          if (this.game.angle < 0) {
            this.game.angle += 360;
          }
          if (this.game.action == 1)
          {
            // speed is the forward speed. Each up tick adds 1, it is clamped to 8 further down,
            // and movement subtracts speed × cos/sin.
            this.game.speed += 1;
          } else if (this.game.action == 2) {
            // Down brakes a forward-moving tank to 0 at once. Only when speed is already 0 or
            // below does it back up 5 steps, on the + side, opposite to forward motion.
            if (this.game.speed > 0) {
              this.game.speed = 0;
            } else {
              newX = this.game.playerX + 5 * CosTable.cosTable[this.game.angle];
              newY = this.game.playerY + 5 * SinTable.sinTable[this.game.angle];
            }
          } else if (this.game.action == 3) {
            // Turn rate grows with speed: 3 + speed / 3 degrees per tick, so 3 at rest and 5 at
            // speed 8. heading is not wrapped here; only the angle derived from it is.
            newHeading += 3 + this.game.speed / 3;
          } else if (this.game.action == 4) {
            newHeading -= 3 + this.game.speed / 3;
          }
          else if (this.game.action == 5){
            if (this.game.shells > 0) {
              // The shot spawns 10 steps ahead along the facing direction, converted to the
              // coordinates add takes (divided by 10000). The last argument is -2 when a shell is
              // spent and -1 without one; enemy shots use 1 or 2.
              this.game.worldObjects.add((int)((this.game.playerX - 10 * CosTable.cosTable[this.game.angle]) / 10000L), (int)((this.game.playerY - 10 * SinTable.sinTable[this.game.angle]) / 10000L), 99, this.game.angle, -2);
              this.game.shells -= 1;
            } else {
              this.game.worldObjects.add((int)((this.game.playerX - 10 * CosTable.cosTable[this.game.angle]) / 10000L), (int)((this.game.playerY - 10 * SinTable.sinTable[this.game.angle]) / 10000L), 99, this.game.angle, -1);
            }
          }
          
          if (this.game.speed > 8) {
            this.game.speed = 8;
          } else if (this.game.speed < -8) {
            this.game.speed = -8;
          }
          // For action 2 the position was already set by reversing, or left unchanged by braking,
          // so the speed-based step must not overwrite it.
          if (this.game.action != 2)
          {
            newX = this.game.playerX - this.game.speed * CosTable.cosTable[this.game.angle];
            newY = this.game.playerY - this.game.speed * SinTable.sinTable[this.game.angle];
          }
          // The move is accepted only if nine points are free: the centre, the four corners and
          // the four edge midpoints of a box ±80000 around it. Any blocked point zeroes speed and
          // keeps the old position. The heading below is still updated, so a blocked tank can
          // still turn in place.
          if (!this.game.canOccupy(newX, newY, -1, 1) || !this.game.canOccupy(newX - 80000L, newY - 80000L, -1, 1) || !this.game.canOccupy(newX - 80000L, newY + 80000L, -1, 1) || !this.game.canOccupy(newX + 80000L, newY - 80000L, -1, 1) || !this.game.canOccupy(newX + 80000L, newY + 80000L, -1, 1) || !this.game.canOccupy(newX, newY - 80000L, -1, 1) || !this.game.canOccupy(newX - 80000L, newY, -1, 1) || !this.game.canOccupy(newX + 80000L, newY, -1, 1) || !this.game.canOccupy(newX, newY + 80000L, -1, 1))
          {
            this.game.speed = 0;
          } else {
            this.game.playerX = newX;
            this.game.playerY = newY;
          }
          if (this.game.action == 3) {
            this.game.heading = newHeading;
          } else if (this.game.action == 4) {
            this.game.heading = newHeading;
          }
          
          for (int k = 0; k < this.game.trees.count; k++) {
            // Entries with a timer below 100 are active and keep levelCleared at 0. Kinds 20, 21 and
            // 22 finish once the timer passes 4, 8 or 12 × (difficulty + 1), or when the player is
            // within Manhattan distance 320000. A timer of 200 marks an entry finished.
            if (this.game.trees.items[k].timer < 100) {
              this.game.levelCleared = 0;
              if (this.game.trees.items[k].kind == 20) {
                if (this.game.trees.items[k].timer > 4 * (this.game.difficulty + 1)) {
                  this.game.trees.items[k].timer = 200;
                }
              } else if (this.game.trees.items[k].kind == 21) {
                if (this.game.trees.items[k].timer > 8 * (this.game.difficulty + 1)) {
                  this.game.trees.items[k].timer = 200;
                }
              } else if ((this.game.trees.items[k].kind == 22) && (this.game.trees.items[k].timer > 12 * (this.game.difficulty + 1))) {
                this.game.trees.items[k].timer = 200;
              }
              if (Math.abs(this.game.playerX - this.game.trees.items[k].x) + Math.abs(this.game.playerY - this.game.trees.items[k].y) < 320000L) {
                this.game.trees.items[k].timer = 200;
              }
            }
          }
          // Kind 99 objects are shots and kind 100 is the player; kinds 101 and 102 are enemies
          // and kind 49 is a timed drop source. Each kind is handled in its own branch below.
          for (int j = 0; j < this.game.worldObjects.count; j++) {
            if (this.game.worldObjects.items[j].kind == 99) {
              // A shot moves 14 steps per tick along its angle. When canMoveArea refuses the new
              // point, the shot is turned into kind 0 instead of moving.
              long hitX = this.game.worldObjects.items[j].x - 14 * CosTable.cosTable[this.game.worldObjects.items[j].angle];
              long hitY = this.game.worldObjects.items[j].y - 14 * SinTable.sinTable[this.game.worldObjects.items[j].angle];
              if (this.game.canMoveArea(hitX, hitY, this.game.worldObjects.items[j].timer))
              {
                this.game.worldObjects.items[j].x = hitX;
                this.game.worldObjects.items[j].y = hitY;
              } else {
                this.game.worldObjects.items[j].kind = 0;
              }
            } else if (this.game.worldObjects.items[j].kind == 100) {
              this.game.playerGone = 0;
            } else if ((this.game.worldObjects.items[j].kind == 101) || (this.game.worldObjects.items[j].kind == 102)) {
              this.game.levelCleared = 0;
              // While freezeLeft > 0, enemies neither move nor fire, but they still keep
              // levelCleared at 0.
              if (this.game.freezeLeft <= 0)
              {
                // This converts the enemy's heading to a table index with a jitter of -2..2,
                // because Java's % keeps the sign of nextInt(). It is computed before any re-aim
                // below, so a shot fired this tick uses the old heading.
                int ang = (-this.game.worldObjects.items[j].angle + 90 + this.random.nextInt() % 3) % 360;
                if (ang < 0) {
                  ang += 360;
                }
                // When its timer runs out, an enemy re-aims straight at the player and waits a
                // fresh 20..29 ticks. It fires only when (frame + j) % 70 == 0 and the Manhattan
                // distance is under 2000 × 2000 = 4,000,000.
                if (this.game.worldObjects.items[j].timer <= 0) {
                  this.game.worldObjects.items[j].angle = this.computeAngle(this.game.worldObjects.items[j].x,this.game.worldObjects.items[j].y, this.game.playerX,this.game.playerY);
                  this.game.worldObjects.items[j].timer = (Math.abs(this.random.nextInt()) % 10 + 20);
                  if (((this.game.frame + j) % 70 == 0) && (Math.abs(this.game.worldObjects.items[j].x - this.game.playerX) + Math.abs(this.game.worldObjects.items[j].y - this.game.playerY) < 2000L * 2000L)) {
                    if (this.game.worldObjects.items[j].kind == 101) {
                      this.game.worldObjects.add((int)((this.game.worldObjects.items[j].x - 10 * CosTable.cosTable[ang]) / 10000L), (int)((this.game.worldObjects.items[j].y - 10 * SinTable.sinTable[ang]) / 10000L), 99, ang, 1);
                    } else {
                      this.game.worldObjects.add((int)((this.game.worldObjects.items[j].x - 10 * CosTable.cosTable[ang]) / 10000L), (int)((this.game.worldObjects.items[j].y - 10 * SinTable.sinTable[ang]) / 10000L), 99, ang, 2);
                    }
                  }
                } else {
                  // The distance bands decide behaviour. Between 3,200,000 and 4,800,000 the enemy
                  // closes in, turning 10 degrees when blocked. Below 3,200,000 its timer is
                  // zeroed so it re-aims next tick. At exactly 3,200,000 or from 4,800,000 upward
                  // it wanders on random headings.
                  int dist = (int)(Math.abs(this.game.worldObjects.items[j].x - this.game.playerX) + Math.abs(this.game.worldObjects.items[j].y - this.game.playerY));
                  if ((dist > 3200000) && (dist < 4800000))
                  {
                    long nx = this.game.worldObjects.items[j].x - 3 * CosTable.cosTable[ang];
                    long ny = this.game.worldObjects.items[j].y - 3 * SinTable.sinTable[ang];
                    if (this.game.canOccupy(nx, ny, j, 0))
                    {
                      this.game.worldObjects.items[j].x = nx;
                      this.game.worldObjects.items[j].y = ny;
                    } else {
                      this.game.worldObjects.items[j].angle += 10;
                    }
                  }
                  else if (dist < 3200000){
                    this.game.worldObjects.items[j].timer = 0;
                  }
                  else
                  {
                    if (this.game.worldObjects.items[j].timer <= 0){
                      this.game.worldObjects.items[j].angle = (Math.abs(this.random.nextInt()) % 360);
                      this.game.worldObjects.items[j].timer = (Math.abs(this.random.nextInt()) % 10 + 20);
                    }
                    else{
                      long nx = this.game.worldObjects.items[j].x - 3 * CosTable.cosTable[ang];
                      long ny = this.game.worldObjects.items[j].y - 3 * SinTable.sinTable[ang];
                      if (this.game.canOccupy(nx, ny, j, 0))
                      {
                        this.game.worldObjects.items[j].x = nx;
                        this.game.worldObjects.items[j].y = ny;
                      } else {
                          this.game.worldObjects.items[j].angle += 10;
                      }
                    }
                  }
                  // Within 4,000,000 an enemy fires once every 60 frames. Adding j staggers
                  // enemies so they do not all fire on the same tick.
                  if ((dist < 4000000) && ((this.game.frame + j) % 60 == 0)) {
                    if (this.game.worldObjects.items[j].kind == 101) {
                      this.game.worldObjects.add((int)((this.game.worldObjects.items[j].x - 10 * CosTable.cosTable[ang]) / 10000L), (int)((this.game.worldObjects.items[j].y - 10 * SinTable.sinTable[ang]) / 10000L), 99, ang, 1);
                    } else {
                      this.game.worldObjects.add((int)((this.game.worldObjects.items[j].x - 10 * CosTable.cosTable[ang]) / 10000L), (int)((this.game.worldObjects.items[j].y - 10 * SinTable.sinTable[ang]) / 10000L), 99, ang, 2);
                    }
                  }
                  // The timer is lowered every tick in this branch, including right after the
                  // close band set it to 0, which leaves it at -1 for the re-aim.
                  this.game.worldObjects.items[j].timer -= 1;
                }
              }
            } else if (this.game.worldObjects.items[j].kind == 49) {
              this.game.playerGone = 0;
              this.game.levelCleared = 0;
              // The timer rises by 2 per tick, so a drop source that starts at 0 waits 15 ticks.
              // It blocks both end-of-level outcomes until it resolves.
              if (this.game.worldObjects.items[j].timer < 30) {
                this.game.worldObjects.items[j].timer += 2;
              } else {
                // Variant 55 yields a random kind from 40..42 with a 3-in-10 chance. Variants 3, 4
                // and 5 always yield kinds 40, 41 and 42. Any other variant is removed without a
                // drop.
                if (this.game.worldObjects.items[j].variant == 55) {
                  if (Math.abs(this.random.nextInt()) % 10 < 3) {
                    this.game.worldObjects.add((int)this.game.worldObjects.items[j].x / 10000, (int)this.game.worldObjects.items[j].y / 10000, 40 + Math.abs(this.random.nextInt()) % 3);
                  }
                }
                else if (this.game.worldObjects.items[j].variant == 3) {
                  this.game.worldObjects.add((int)this.game.worldObjects.items[j].x / 10000, (int)this.game.worldObjects.items[j].y / 10000, 40);
                }
                else if (this.game.worldObjects.items[j].variant == 4) {
                  this.game.worldObjects.add((int)this.game.worldObjects.items[j].x / 10000, (int)this.game.worldObjects.items[j].y / 10000, 41);
                }
                else if (this.game.worldObjects.items[j].variant == 5) {
                  this.game.worldObjects.add((int)this.game.worldObjects.items[j].x / 10000, (int)this.game.worldObjects.items[j].y / 10000, 42);
                }
                this.game.worldObjects.items[j].remove();
              }
            }
          }
          // Both collections re-centre on the player after movement so that this tick's repaint
          // reflects the new position.
          this.game.worldObjects.setView(this.game.playerX, this.game.playerY, this.game.heading);
          this.game.worldObjects.update();
          this.game.trees.setView(this.game.playerX, this.game.playerY, this.game.heading);
          this.game.trees.update();
          
            // playerGone stays 1 only when no object of kind 100 or 49 exists. It is checked
            // first, so it takes priority over levelCleared. levelCleared stays 1 when no active tree
            // entry, enemy or kind 49 remains; past the last level this leads to screen 8.
            if (this.game.playerGone == 1) {
              // A loss leads to screen 6. Clearing backVisible stops the menu from resuming a
              // finished game.
              this.game.nextState = 6;
              this.game.viewMode = 3;
              this.game.playerGone = 0;
              this.game.backVisible = 0;
            } else if (this.game.levelCleared == 1) {
              // Screen 8 is reached once levelIndex has reached levelCount; otherwise screen 7
              // offers the next level.
              if (this.game.levelIndex >= this.game.levelCount) {
                this.game.nextState = 8;
                this.game.backVisible = 0;
              } else {
                this.game.nextState = 7;
              }
              this.game.viewMode = 3;
              this.game.levelCleared = 0;
            }
          }
          else if (this.game.screen == 5) {
            // Any confirm or back key returns to the menu. Up and down, pressed or held, scroll
            // the text one step per tick.
            if ((this.game.softRightPressed == 1) || (this.game.firePressed == 1) || (this.game.softLeftPressed == 1)) {
              this.game.nextState = 3;
              this.game.viewMode = 3;
            } else if ((this.game.upPressed == 1) || (this.game.upHeld == 1)) {
              this.game.scrollTextUp();
            } else if ((this.game.downPressed == 1) || (this.game.downHeld == 1)) {
              this.game.scrollTextDown();
            }
            this.game.clearKeys();
          } else if (this.game.screen == 6) {
            // Like screen 1, this blocks for up to 2 s or until a key is pressed, then returns to
            // the menu.
            this.game.clearKeys();
            for (int m = 0; m < 20; m++)
            {
              sleepFor(100L);
              if (this.game.anyKeyPressed == 1) {
                break;
              }
            }
            this.game.nextState = 3;
            this.game.viewMode = 3;
            this.game.clearKeys();
          }
          else if (this.game.screen == 7) {
            // Any key moves on to the next level: it loads map levelIndex + 1, raises
            // unlockedLevel if needed, and shows screen 71 through a transition.
            if (this.game.anyKeyPressed == 1)
            {
              this.game.nextState = 71;
              this.game.viewMode = 3;
              this.game.clearKeys();
              this.game.levelIndex += 1;
              this.game.resetGame();
              this.game.loadMap(this.game.levelIndex + 1);
              if (this.game.levelIndex > this.game.unlockedLevel) {
                this.game.unlockedLevel = this.game.levelIndex;
              }
              this.game.clearKeys();
            }
          } else if (this.game.screen == 71) {
            if (this.game.anyKeyPressed == 1)
            {
              // Screen 71 zeroes the per-level tallies and enters gameplay directly, without a
              // transition.
              this.game.heavyKills = 0;
              this.game.lightKills = 0;
              this.game.treeKills = 0;
              this.game.armorPickups = 0;
              this.game.shellPickups = 0;
              this.game.timerPickups = 0;
              this.game.screen = 4;
              this.game.clearKeys();
            }
        } else if (this.game.screen == 8) {
               
            // Same timed wait as screen 6, then back to the menu.
            this.game.clearKeys();
            for (int m = 0; m < 20; m++)
            {
              sleepFor(100L);
              if (this.game.anyKeyPressed == 1) {
                break;
              }
            }
            this.game.nextState = 3;
            this.game.viewMode = 3;
            this.game.clearKeys();
          }
        else if (this.game.screen == 9) {
            if ((this.game.softRightPressed == 1) || (this.game.firePressed == 1) || (this.game.softLeftPressed == 1)) {
              this.game.nextState = 3;
              this.game.viewMode = 3;
            } else if ((this.game.upPressed == 1) || (this.game.upHeld == 1)) {
              this.game.scrollTextUp();
            } else if ((this.game.downPressed == 1) || (this.game.downHeld == 1)) {
              this.game.scrollTextDown();
            }
            this.game.clearKeys();
          }
          else if (this.game.screen == 10) {
            // The level grid is 5 wide and the cursor stays within 0..levelCount. Up and down move
            // a whole row only when the result stays in range, while left and right clamp. Only
            // levels up to unlockedLevel can be started, through pseudo-state 112.
            if (this.game.softRightPressed == 1) {
              this.game.nextState = 3;
              this.game.viewMode = 3;
              this.game.clearKeys();
            } else{
              
              if ((this.game.firePressed == 1) || (this.game.softLeftPressed == 1)) {
                if (this.game.cursor <= this.game.unlockedLevel)
                {
                  this.game.levelIndex = this.game.cursor;
                  this.game.nextState = 112;
                  this.game.viewMode = 3;
                }
                this.game.clearKeys();
              } else if ((this.game.upPressed == 1))
              {
                if (this.game.cursor - 5 >= 0) {
                  this.game.cursor -= 5;
                }
                this.game.clearKeys();  
              }
              else if  ((this.game.downPressed == 1)){
                if (this.game.cursor + 5 <= this.game.levelCount) {
                  this.game.cursor += 5;
                }
                this.game.clearKeys();
                
              }else if  ((this.game.leftPressed == 1)){
                this.game.cursor-=1;
                if (this.game.cursor<0){
                  this.game.cursor=0;
                }
                this.game.clearKeys();
                
              }else if  ((this.game.rightPressed == 1)){
                      this.game.cursor+=1;
                      if (this.game.cursor>this.game.levelCount){
                        this.game.cursor=this.game.levelCount;
                      } 
                      this.game.clearKeys();
                    }
            }
          }
          else if (this.game.screen == 11) {
            // Volume steps by 1 within 0..10. Confirm returns to the menu; this branch has no back
            // key.
            if (this.game.firePressed == 1 || this.game.softLeftPressed == 1) {
              this.game.nextState = 3;
              this.game.viewMode = 3;
              this.game.clearKeys();
            }
            else             
            if (this.game.upPressed == 1 || this.game.leftPressed == 1) {
              this.game.volume--;
              if (this.game.volume<0){
                this.game.volume=0;
              }
              this.game.clearKeys();
            } else if (this.game.downPressed == 1 || this.game.rightPressed == 1)
            {
              this.game.volume++;
              if (this.game.volume>10){
                this.game.volume=10;
              }

              this.game.clearKeys();
            }
            
          }
          
 
        }
                    // A repaint is requested every tick, whatever the screen. serviceRepaints
                    // blocks until the pending paint has run, so drawing keeps pace with this
                    // loop.
                    this.game.repaint(); // update screen
                    this.game.serviceRepaints();
    }
  }
  
  // Advances the screen transition and switches to the next screen halfway through
  public void updateState() {
    
    // A transition lasts 9 ticks in mode 3, one tick in mode 2 where the screen switches, then 9
    // ticks in mode 1. viewStep runs 1..9 and resets to 0 on the ninth tick.
    if (this.game.viewMode == 3) {
      this.game.viewStep += 1;
          if (this.game.viewStep > 8){
            this.game.viewStep = 0;
            this.game.viewMode -= 1;
          }
        } else if (this.game.viewMode == 2) {
          
          // After saving, the exit call destroys the midlet. The lines after this chain still run
          // in this thread afterwards.
          if (this.game.nextState == 555) {
            this.game.saveProgress(); 
            midlet.exit();
          } else if (this.game.nextState == 4) {
          this.game.worldObjects.setView(this.game.playerX, this.game.playerY, this.game.heading);
          this.game.worldObjects.update();
            }
            else if (this.game.nextState == 3) {
          this.game.angle = ((-this.game.stage + 90) % 360);
          if (this.game.angle < 0) {
            this.game.angle += 360;
          }
          this.game.worldObjects.setView(this.game.mapWidth / 2L + this.game.mapWidth * CosTable.cosTable[this.game.angle] / 20000L, this.game.mapHeight / 2L + this.game.mapHeight * SinTable.sinTable[this.game.angle] / 20000L, this.game.stage);
          this.game.worldObjects.update();
        } else if (this.game.nextState == 111) {
              this.game.nextState = 71;
              this.game.levelIndex = this.game.unlockedLevel;
              this.game.resetGame();
              this.game.loadMap(this.game.unlockedLevel + 1);
              this.game.backVisible = 1;

            } else if (this.game.nextState == 112) {
              this.game.nextState = 71;
              this.game.resetGame();
              this.game.loadMap(this.game.levelIndex + 1);
                this.game.backVisible = 1;

            }
            // nextState goes back to 0 once it has been consumed.
            this.game.screen = this.game.nextState;
            this.game.nextState = 0;
            this.game.viewMode -= 1;
          
        } else if (this.game.viewMode == 1) {
          this.game.viewStep += 1;
          if (this.game.viewStep > 8) {
            this.game.viewStep = 0;
            this.game.viewMode -= 1;
          }
        }
        // Keys are cleared on every transition tick, so any input during a transition is
        // discarded.
        this.game.clearKeys();
  }
}
