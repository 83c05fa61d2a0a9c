/*
 * Turns raw key codes into static held-state flags that other code polls. A press records
 * lastKeyCode and sets anyKeyHeld, and each code then sets or clears the flags of the first
 * matching branch. Fixed codes and the soft-key codes in Config are checked before the canvas
 * game-action fallback, so setCanvas must be called before any unmatched code arrives. releaseLast
 * clears anyKeyHeld and releases the most recently pressed code.
 */
package unnamed;

public final class KeyInput {
   public static GameCanvas canvas = null;
   public static boolean centerHeld = false;
   public static boolean upHeld = false;
   public static boolean downHeld = false;
   public static boolean leftHeld = false;
   public static boolean rightHeld = false;
   public static boolean fireHeld = false;
   public static boolean softRightHeld = false;
   public static boolean deleteHeld = false;
   public static boolean anyKeyHeld = false;
   /**
    * Updated only on presses, never on releases.
    */
   public static int lastKeyCode = 0;
   private static final short[][] digitCodes = {
      {0x30, 0x30, 0x32},
      {0x30, 0x30, 0x33},
      {0x31, 0x31, 0x31},
      {0x31, 0x31, 0x32},
      {0x31, 0x31, 0x33},
      {0x31, 0x31, 0x34},
      {0x31, 0x31, 0x35},
      {0x31, 0x31, 0x36},
      {0x31, 0x31, 0x37},
      {0x31, 0x31, 0x38},
      {0x31, 0x31, 0x39},
      {0x37, 0x37, 0x37},
      {0x39, 0x39, 0x39}
   };

   public static void setKeyState(int keyCode, boolean state) {
      // A release never clears anyKeyHeld; only releaseLast does.
      if(state) {
         lastKeyCode = keyCode;
         anyKeyHeld = true;
      }
      if(keyCode == 0x35) {
         centerHeld = state;
         fireHeld = state;
      } else if(keyCode == Config.softKey1Code || keyCode == Config.softKey11Code || keyCode == Config.softKey3Code) {
         fireHeld = state;
      } else if(keyCode == Config.softKey2Code || keyCode == Config.softKey22Code) {
         // The right soft keys set softRightHeld.
         softRightHeld = state;
      } else if(keyCode == Config.deleteKeyCode) {
         // This key sets softRightHeld as well as deleteHeld.
         softRightHeld = state;
         deleteHeld = state;
      } else if(keyCode == 0x32) {
         upHeld = state;
      } else if(keyCode == 0x34) {
         leftHeld = state;
      } else if(keyCode == 0x36) {
         rightHeld = state;
      } else if(keyCode == 0x38) {
         downHeld = state;
      } else if(keyCode == 0x31) {
      } else if(keyCode == 0x33) {
      } else if(keyCode == 0x37) {
      } else if(keyCode == 0x39) {
      } else if(keyCode == 0x2A) {
         fireHeld = state;
      } else if(keyCode == 0x23) {
         softRightHeld = state;
      } else {
         // The cases are the Canvas game actions UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8, with
         // FIRE setting both centerHeld and fireHeld; any other action is ignored.
         switch(canvas.getGameAction(keyCode)) {
            case 1:
               upHeld = state;
               break;
            case 2:
               leftHeld = state;
               break;
            case 3:
            case 4:
            case 7:
            default:
               break;
            case 5:
               rightHeld = state;
               break;
            case 6:
               downHeld = state;
               break;
            case 8:
               centerHeld = state;
               fireHeld = state;
         }
      }
   }

   public static void setCanvas(GameCanvas gameCanvas) {
      canvas = gameCanvas;
   }

   /**
    * After pressing A and then B, this releases only B; flags set by A remain held.
    */
   public static void releaseLast() {
      anyKeyHeld = false;
      setKeyState(lastKeyCode, false);
   }
}
