package ValdaTra;

// One object of a level: a tree, spawn point, pickup, wreck, shell or tank
class Sprite
{
  // 1 big tree, 2-5 small trees, 20-22 spawn points, 40-42 pickups, 49 wreck, 99 shell, 100 player,
  // 101/102 light/heavy tank; 0 is retired, and the list drops it on its next update.
  int kind = 0;
  // A counter whose use depends on kind: a shell's owner, an enemy's ticks to its next aim, a
  // wreck's growth, a spawn point's spawns.
  int timer = 0;
  // Position in world units, pixels times 10000.
  long x = 0;
  long y = 0;
  // A tank's heading, a shell's table index.
  int angle = 0;
  // A wreck's origin, a heavy tank's hits.
  int variant = 0;
  // Where the projection puts the object in the 128 by 128 view.
  int screenX = 0;
  int screenY = 0;

  void remove() {
    this.kind = 0;
  }

  void reset() {
    remove();
  }
}
