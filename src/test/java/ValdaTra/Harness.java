package ValdaTra;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless host, with its in-memory record store, and
 * gives its canvas the key codes the emulator sends. The running GameLoop does the work; the tests
 * wait for its results.
 */
class Harness {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
  private static boolean hostStarted = false;
  ValdaTra_2 midlet;
  TankCanvas game;

  static synchronized Harness start() {
    if (hostStarted) {
      ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    } else {
      Headless.main(new String[] {"--appclassloader", "system", "ValdaTra.ValdaTra_2"});
      hostStarted = true;
    }
    Harness h = new Harness();
    h.midlet = (ValdaTra_2) MIDletBridge.getCurrentMIDlet();
    h.waitFor("the canvas", () -> Display.getDisplay(h.midlet).getCurrent() instanceof TankCanvas);
    h.game = (TankCanvas) Display.getDisplay(h.midlet).getCurrent();
    return h;
  }

  void end() {
    if (MIDletBridge.getCurrentMIDlet() == midlet) {
      midlet.exit();
    }
  }

  void waitFor(String what, BooleanSupplier done) {
    long giveUp = System.currentTimeMillis() + 120000;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > giveUp) {
        fail("waited in vain for " + what);
      }
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  void key(int code) {
    game.keyPressed(code);
    game.keyReleased(code);
  }

  // Presses a key once no transition would drop it, and waits until the loop has taken it and
  // ended that tick, since the tick acts on the key after it clears the keys.
  void press(int code) {
    waitFor("the transition's end", () -> game.viewMode == 0);
    key(code);
    waitFor("key " + code + " to be taken", () -> game.anyKeyPressed == 0);
    int frame = game.frame;
    waitFor("the tick's end", () -> game.frame != frame);
  }

  // Through the splash screens to the menu; a key cuts the last logo's wait short.
  void toMenu() {
    waitFor("the last logo", () -> game.screen >= 1);
    while (game.screen == 1) {
      key(FIRE);
      waitFor("a tick", () -> game.anyKeyPressed == 0 || game.screen != 1);
    }
    waitFor("the menu", () -> game.screen == 3 && game.viewMode == 0);
  }

  void choose(int entry) {
    while (game.menuIndex != entry) {
      press(DOWN);
    }
    press(FIRE);
  }

  // From a fresh start to the intro of the highest unlocked level.
  void toIntro() {
    toMenu();
    choose(0);
    waitFor("the level intro", () -> game.screen == 71 && game.viewMode == 0);
  }

  void play() {
    press(FIRE);
    waitFor("play", () -> game.screen == 4);
  }

  Sprite find(int kind) {
    for (int idx = 0; idx < game.worldObjects.count; idx++) {
      if (game.worldObjects.items[idx].kind == kind) {
        return game.worldObjects.items[idx];
      }
    }
    return null;
  }

  // Takes an object out of the level, as a test's starting state.
  void retire(int kind) {
    find(kind).kind = 0;
  }

  void aimAt(Sprite target) {
    game.heading = new GameLoop(game, midlet).computeAngle(game.playerX, game.playerY, target.x, target.y);
  }
}
