import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas
{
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
  static 
  {
    GameCanvas.counter = 0;
    fonts = new Font[] { Font.getFont(0, 0, 8), Font.getFont(0, 0, 0), Font.getFont(0, 0, 16) };
    faceIndex = new int[] { 2, 0, 2, 0, 2, 0 };
    sideIndex = new int[] { 1, 0, 3, 2, 1, 0 };
    String[] keyDigits = new String[] { "2", "8", "4", "6", "1", "3", "7", "9" };
    neighbourOffsets = new int[] { 0, -1, 1, -1, 2, -1, 2, 0, 2, 1 };
    GameCanvas.leftSoftKey = -6;
    GameCanvas.rightSoftKey = -7;
    GameCanvas.slots = new int[] { 0, 0, 0, 0, 0 };		
  }
  
  public GameCanvas() {
    this.setFullScreenMode(true);
    GameCanvas.screenWidth = this.getWidth();
    GameCanvas.screenHeight = this.getHeight();
  }

  public static int dispatch(final int action) {
      return dispatchWithArgs(action, new int[1]);
  }
  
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
  
  public static int dispatchString(final int actionType, final String data) {
      switch (actionType) {
      
          case 0: {
              ((MIDlet)GameState.midlet).platformRequest(data);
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
      GameState.paused = true;
      GameState.hidden = true;
  }
  
  public void showNotify() {
      GameState.resume();
      GameState.hidden = false;
  }
  
  public void paint(final Graphics g) {
  }

  // maps a key code to the game's key bit mask
  public final int keyToMask(final int p) {
      if (p == 53) {
          return 16;
      }
      if (p == GameCanvas.leftSoftKey) {
          return GameState.softKeysSwapped ? 128 : 64;
      }
      if (p == GameCanvas.rightSoftKey) {
          return GameState.softKeysSwapped ? 64 : 128;
      }
      if (p == -GameCanvas.leftSoftKey) {
          return GameState.softKeysSwapped ? 128 : 64;
      }
      if (p == -GameCanvas.rightSoftKey) {
          return GameState.softKeysSwapped ? 64 : 128;
      }
      if (p == 50) {
          return 1;
      }
      if (p == 56) {
          return 2;
      }
      if (p == 52) {
          return 4;
      }
      if (p == 54) {
          return 8;
      }
      if (p == 49) {
          return 256;
      }
      if (p == 51) {
          return 512;
      }
      if (p == 55) {
          return 1024;
      }
      if (p == 57) {
          return 2048;
      }
      if (p == 42) {
          return 4096;
      }
      if (p == 35) {
          return 8192;
      }
      if (p == 48) {
          return 16384;
      }
      switch (this.getGameAction(p)) {
          case 2: {
              return 4;
          }
          case 6: {
              return 2;
          }
          case 1: {
              return 1;
          }
          case 5: {
              return 8;
          }
          case 8: {
              return 16;
          }
          default: {
              return 0;
          }
      }
  }
  
  public static String fractionLabel() {
      return new StringBuffer().append(GameState.getText(53)).append("/5").toString();
  }
  
  public static String leftSoftLabel() {
      return GameState.softKeysSwapped ? GameState.getText(52) : GameState.getText(51);
  }
  
  public static String rightSoftLabel() {
      return GameState.softKeysSwapped ? GameState.getText(51) : GameState.getText(52);
  }
}
