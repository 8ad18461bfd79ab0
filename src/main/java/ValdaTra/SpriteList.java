package ValdaTra;

/**
 * The objects of a level, projected into the 3D view for the point it is seen from and kept in
 * order of rising screenY, far first, so the draw loops can stop at the first one too near.
 */
class SpriteList
{
  // The eye stands two cells (320000 world units) behind the point the view is seen from. An
  // object at depth d along the view lands at screenY 86 + 9600000 / d, so that point lands at 116,
  // and a world unit across is 90 / d pixels, which is 3 * (screenY - 86) / 32 to a map pixel.
  static final long EYE_DISTANCE = 320000;
  static final long HORIZON_SCALE = 9600000;
  static final long ACROSS_SCALE = 90;
  Sprite items[];
  int count = 0;
  long viewX = 0;
  long viewY = 0;
  // Forward for the view's heading, scaled by 10000.
  long forwardX = 0;
  long forwardY = -10000;

  // Every slot holds an item from the start, so paint never meets a null one.
  public SpriteList(int capacity) {
    this.items = new Sprite[capacity];
    for (int idx = 0; idx < capacity; idx++) {
      this.items[idx] = new Sprite();
    }
  }

  void clear() {
    this.count = 0;
  }

  void addSprite(int px, int py, int kind) {
    add(px, py, kind);
  }

  void add(int px, int py, int kind) {
    add(px, py, kind, 0, 0);
  }

  // Places a new item at pixel (px, py). A full list drops the request.
  void add(int px, int py, int kind, int angle, int timer) {
    if (this.count < this.items.length) {
      Sprite item = this.items[this.count];
      item.kind = kind;
      item.timer = timer;
      item.x = px * 10000L;
      item.y = py * 10000L;
      item.angle = angle;
      item.variant = 0;
      place(item);
      this.count++;
    }
  }

  // Sets the point the view is seen from, for the next update. Forward for a heading is the way
  // GameLoop moves along it, (-cos, -sin) of (90 - heading).
  void setView(long x, long y, int heading) {
    this.viewX = x;
    this.viewY = y;
    int a = (90 - heading) % 360;
    if (a < 0) {
      a += 360;
    }
    this.forwardX = -CosTable.cosTable[a];
    this.forwardY = -SinTable.sinTable[a];
  }

  // Projects every live item for the view point, drops the retired ones and sorts the rest.
  void update() {
    int kept = 0;
    for (int idx = 0; idx < this.count; idx++) {
      if (this.items[idx].kind != 0) {
        place(this.items[idx]);
        Sprite item = this.items[kept];
        this.items[kept] = this.items[idx];
        this.items[idx] = item;
        kept++;
      }
    }
    this.count = kept;
    sortByScreenY();
  }

  void project(long x, long y, int heading) {
    setView(x, y, heading);
    for (int idx = 0; idx < this.count; idx++) {
      place(this.items[idx]);
    }
  }

  // Right of forward is right on screen. An object at or behind the eye gets screenY 199, past
  // every draw loop.
  void place(Sprite item) {
    long dx = item.x - this.viewX;
    long dy = item.y - this.viewY;
    long depth = (dx * this.forwardX + dy * this.forwardY) / 10000 + EYE_DISTANCE;
    long across = (dy * this.forwardX - dx * this.forwardY) / 10000;
    if (depth > 0) {
      item.screenY = (int) (86 + HORIZON_SCALE / depth);
      item.screenX = (int) (64 + across * ACROSS_SCALE / depth);
    } else {
      item.screenY = 199;
    }
  }

  void sortByScreenY() {
    for (int idx = 1; idx < this.count; idx++) {
      Sprite item = this.items[idx];
      int at = idx - 1;
      while (at >= 0 && this.items[at].screenY > item.screenY) {
        this.items[at + 1] = this.items[at];
        at--;
      }
      this.items[at + 1] = item;
    }
  }
}
