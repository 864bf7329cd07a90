/*
 * Full-screen MIDP canvas that turns device callbacks into game input and drawing. Key codes
 * become bit masks passed to Pending. Pointer events are queued and later handed to
 * GameWorld.instance by deliverPointerEvents. paint shows either the loading screen or the world.
 * Static helpers route numbered actions to SoundManager or the platform, fill translucent
 * rectangles and build soft-key labels whose order follows Pending.softKeysSwapped.
 */
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas
{
  /**
   * Defaults kept until a GameCanvas is constructed and stores the real canvas size.
   */
  public static  int screenWidth = 176;
  public static  int screenHeight = 205;
  public static final Font[] fonts;
  public static final int[] faceIndex;
  public static final int[] sideIndex;
  public static int[] slots;
  public static final int[] neighbourOffsets;
  public static int counter;
  public static int leftSoftKey;
  public static int rightSoftKey;
  public static boolean enabled;
  /**
   * Holds {x, y, kind} triples, where kind is 0 for press, 1 for drag and 2 for release, in
   * arrival order.
   */
  private final Vector pointerEvents = new Vector();
  static 
  {
    GameCanvas.counter = 0;
    fonts = new Font[] { Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE) };
    faceIndex = new int[] { 2, 0, 2, 0, 2, 0 };
    sideIndex = new int[] { 1, 0, 3, 2, 1, 0 };
    neighbourOffsets = new int[] { 0, -1, 1, -1, 2, -1, 2, 0, 2, 1 };
    GameCanvas.leftSoftKey = -6;
    GameCanvas.rightSoftKey = -7;
    GameCanvas.slots = new int[] { 0, 0, 0, 0, 0 };		
  }
  
  public GameCanvas() {
    // Full-screen mode is set before the size is read, so the stored size covers the whole
    // display.
    this.setFullScreenMode(true);
    GameCanvas.screenWidth = this.getWidth();
    GameCanvas.screenHeight = this.getHeight();
  }

  /**
   * With a single zero argument, action 3 here calls SoundManager.play(0, 100).
   */
  public static int dispatch(final int action) {
      return dispatchWithArgs(action, new int[1]);
  }
  
  /**
   * Action 2 returns 1 while sound plays and 0 otherwise; every other action, known or not,
   * returns 0.
   */
  public static int dispatchWithArgs(final int action, final int[] args) {
      switch (action) {
          case 2: {
              return SoundManager.isPlaying() ? 1 : 0;
          }
          case 1: {
              SoundManager.stop();
              break;
          }
          case 3: {
              // second argument defaults to 100 when only one is given
              if (args.length == 1) {
                  SoundManager.play(args[0], 100);
                  break;
              }
              SoundManager.play(args[0], args[1]);
              break;
          }
      }
      return 0;
  }
  
  /**
   * Type 1 sets enabled only when data is exactly "1", so any other string clears it; unknown
   * types do nothing.
   */
  public static int dispatchString(final int actionType, final String data) {
      switch (actionType) {
      
          case 0: {
              try {
                  Pending.midlet.platformRequest(data);
              }
              catch (ConnectionNotFoundException ex) {}
              break;
          }
          case 1: {
              enabled = data.equals("1");
              break;
          }
      }
      return 0;
  }
  
  public void hideNotify() {
      Pending.paused = true;
      Pending.hidden = true;
      SoundManager.pause(true);
  }
  
  public void showNotify() {
      Pending.resume();
      Pending.hidden = false;
  }
  
  public void paint(final Graphics g) {
      // Drawing falls back to the loading screen until a world exists and any transition delay has
      // run out, so draw only runs on a ready world.
      if (Pending.loading || GameWorld.instance == null || Pending.transitionDelay > 0) {
          Pending.drawLoading(g);
      }
      else {
          GameWorld.instance.draw(g);
      }
  }

  protected void keyPressed(final int keyCode) {
      Pending.pressKey(this.keyToMask(keyCode));
  }

  protected void keyReleased(final int keyCode) {
      Pending.releaseKey(this.keyToMask(keyCode));
  }

  // pointer events wait for the game loop, which hands them to the world between frames
  protected void pointerPressed(final int x, final int y) {
      this.pointerEvents.addElement(new int[] { x, y, 0 });
  }

  protected void pointerDragged(final int x, final int y) {
      this.pointerEvents.addElement(new int[] { x, y, 1 });
  }

  protected void pointerReleased(final int x, final int y) {
      this.pointerEvents.addElement(new int[] { x, y, 2 });
  }

  public void deliverPointerEvents() {
      while (this.pointerEvents.size() > 0) {
          final int[] event = (int[])this.pointerEvents.elementAt(0);
          this.pointerEvents.removeElementAt(0);
          // A press first calls Pending.releaseTouch; the world then gets true for press and drag
          // and false for release.
          if (event[2] == 0) {
              Pending.releaseTouch();
          }
          GameWorld.instance.onPointer(event[0], event[1], event[2] != 2);
      }
  }

  public static void vibrate(final int ms) {
      if (Pending.vibrationEnabled) {
          Display.getDisplay(Pending.midlet).vibrate(ms);
      }
  }

  // fills a rectangle with a colour whose alpha is in the top byte
  public static void fillAlpha(final Graphics g, final int argb, final int x, final int y, final int w, final int h) {
      // One row of w pixels is built once and drawn h times with alpha on, so w 10 and h 3 gives
      // three drawRGB calls of 10 pixels.
      final int[] line = new int[w];
      for (int i = 0; i < w; ++i) {
          line[i] = argb;
      }
      for (int row = 0; row < h; ++row) {
          g.drawRGB(line, 0, w, x, y + row, w, 1, true);
      }
  }

  // maps a key code to the game's key bit mask
  public final int keyToMask(final int p) {
      // Keypad keys are tested before getGameAction, so their masks do not depend on the device's
      // game-action mapping.
      if (p == KEY_NUM5) {
          return 16;
      }
      // Both the negative codes and their positive forms are accepted, and softKeysSwapped makes
      // the two soft keys trade masks.
      if (p == GameCanvas.leftSoftKey) {
          return Pending.softKeysSwapped ? 128 : 64;
      }
      if (p == GameCanvas.rightSoftKey) {
          return Pending.softKeysSwapped ? 64 : 128;
      }
      if (p == -GameCanvas.leftSoftKey) {
          return Pending.softKeysSwapped ? 128 : 64;
      }
      if (p == -GameCanvas.rightSoftKey) {
          return Pending.softKeysSwapped ? 64 : 128;
      }
      if (p == KEY_NUM2) {
          return 1;
      }
      if (p == KEY_NUM8) {
          return 2;
      }
      if (p == KEY_NUM4) {
          return 4;
      }
      if (p == KEY_NUM6) {
          return 8;
      }
      if (p == KEY_NUM1) {
          return 256;
      }
      if (p == KEY_NUM3) {
          return 512;
      }
      if (p == KEY_NUM7) {
          return 1024;
      }
      if (p == KEY_NUM9) {
          return 2048;
      }
      if (p == KEY_STAR) {
          return 4096;
      }
      if (p == KEY_POUND) {
          return 8192;
      }
      if (p == KEY_NUM0) {
          return 16384;
      }
      switch (this.getGameAction(p)) {
          case LEFT: {
              return 4;
          }
          case DOWN: {
              return 2;
          }
          case UP: {
              return 1;
          }
          case RIGHT: {
              return 8;
          }
          case FIRE: {
              return 16;
          }
          default: {
              return 0;
          }
      }
  }
  
  public static String fireLabel() {
      // The "/5" suffix reflects that the 5 key also gives the fire mask.
      return new StringBuffer().append(Pending.getString(907)).append("/5").toString();
  }
  
  public static String leftSoftLabel() {
      return Pending.softKeysSwapped ? Pending.getString(906) : Pending.getString(905);
  }
  
  public static String rightSoftLabel() {
      return Pending.softKeysSwapped ? Pending.getString(905) : Pending.getString(906);
  }
}
