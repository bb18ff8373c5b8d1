/*
 * KeyInput turns each key event code into bit flags held in two static ints, so every instance
 * shares them. pressedKeys gathers bits for digits, soft keys, directions, fire and game actions,
 * while heldKeys gets only the four direction bits. handleKey maps an event twice, once by raw
 * code and once by the canvas game action, so a key matching both sets the union of their bits.
 * Bits are only ever ORed in and stay set until clearPressed or clearHeld runs; callers test them
 * with isPressed and isHeld masks.
 */
import javax.microedition.lcdui.Canvas;

/** Buffers key events and exposes game-action bitmasks: pressed bits,
 *  direction bits, and soft-key mapping. */
public final class KeyInput {

  private static GameCanvas canvas; 

  /** Bits set for keys pressed since the last clearPressed(). */
  public static int pressedKeys;
  /** Direction bits set by key events; reset by clearHeld(). */
  public static int heldKeys;
  
  public KeyInput(GameCanvas canvas) { KeyInput.canvas = canvas; }
  
  /** Translates each key event into the game's internal bitfields, from both
   *  key codes and the canvas game action. */
  public final void handleKey(int evtId) {
    int gameAction = canvas.getGameAction(evtId);
    // Code -10 drops its game action, so only the 0x20000000 bit from the first switch applies to
    // it.
    if (evtId == -10) {
      gameAction = 0;
    }
    // Code -5 with no game action counts as FIRE, so it sets 0x80000 here and also 16 and
    // 0x10000000 in the second switch, since -5 is not KEY_NUM5.
    if ((evtId == -5) && (gameAction == 0)) {
      gameAction = Canvas.FIRE;
    }
    // Soft keys drop their game action so they set only the soft-key bits.
    if ((evtId == -6) || (evtId == -7)) {
      gameAction = 0;
    }
    switch (evtId) {
      // Codes -1005 to -1009 set the same bits as the UP, DOWN, LEFT, RIGHT and FIRE game actions
      // below.
      case -1009: 
        pressedKeys |= 0x10;
        if (evtId != Canvas.KEY_NUM5) {
          pressedKeys |= 0x10000000;
        }
        break;
      case -1008: 
        pressedKeys |= 8;
        heldKeys |= 8;
        if (evtId != Canvas.KEY_NUM6) {
          pressedKeys |= 0x800000;
        }
        break;
      case -1007: 
        pressedKeys |= 4;
        heldKeys |= 4;
        if (evtId != Canvas.KEY_NUM4) {
          pressedKeys |= 0x400000;
        }
        break;
      case -1006: 
        pressedKeys |= 2;
        heldKeys |= 2;
        if (evtId != Canvas.KEY_NUM8) {
          pressedKeys |= 0x200000;
        }
        break;
      case -1005: 
        pressedKeys |= 1;
        heldKeys |= 1;
        if (evtId != Canvas.KEY_NUM2) {
          pressedKeys |= 0x100000;
        }
        break;
      case -11: 
        pressedKeys |= 0x40000000;
        break;
      case -10: 
        pressedKeys |= 0x20000000;
        break;
      case -5: 
        pressedKeys |= 0x80000;
        break;
      case -6: 
        softRight();
        break;
      case -7: 
        softLeft();
        break;
      case Canvas.KEY_POUND: 
        pressedKeys |= 0x80;
        break;
      case Canvas.KEY_STAR: 
        pressedKeys |= 0x20;
        break;
      case Canvas.KEY_NUM0: 
        pressedKeys |= 0x40;
        break;
      case Canvas.KEY_NUM1: 
        pressedKeys |= 0x100;
        break;
      case Canvas.KEY_NUM2: 
        pressedKeys |= 0x201;
        heldKeys |= 1;
        break;
      case Canvas.KEY_NUM3: 
        pressedKeys |= 0x400;
        break;
      case Canvas.KEY_NUM4: 
        pressedKeys |= 0x804;
        heldKeys |= 4;
        break;
      case Canvas.KEY_NUM5: 
        pressedKeys |= 0x1010;
        break;
      case Canvas.KEY_NUM6: 
        pressedKeys |= 0x2008;
        heldKeys |= 8;
        break;
      case Canvas.KEY_NUM7: 
        pressedKeys |= 0x4000;
        break;
      case Canvas.KEY_NUM8: 
        pressedKeys |= 0x8002;
        heldKeys |= 2;
        break;
      case Canvas.KEY_NUM9: 
        pressedKeys |= 0x10000;
        break;
    }
    // Runs after the raw-code switch and adds to its bits rather than replacing them.
    switch (gameAction) {
      case Canvas.UP: 
        pressedKeys |= 1;
        heldKeys |= 1;
        if (evtId != Canvas.KEY_NUM2) {
          pressedKeys |= 0x100000;
        }
        break;
      case Canvas.LEFT: 
        pressedKeys |= 4;
        heldKeys |= 4;
        if (evtId != Canvas.KEY_NUM4) {
          pressedKeys |= 0x400000;
        }
        break;
      case Canvas.RIGHT: 
        pressedKeys |= 8;
        heldKeys |= 8;
        if (evtId != Canvas.KEY_NUM6) {
          pressedKeys |= 0x800000;
        }
        break;
      case Canvas.DOWN: 
        pressedKeys |= 2;
        heldKeys |= 2;
        if (evtId != Canvas.KEY_NUM8) {
          pressedKeys |= 0x200000;
        }
        break;
      case Canvas.FIRE: 
        pressedKeys |= 16;
        if (evtId != Canvas.KEY_NUM5) {
          pressedKeys |= 0x10000000;
        }
        break;
      case Canvas.GAME_A: 
        pressedKeys |= 16777216;
        break;
      case Canvas.GAME_B: 
        pressedKeys |= 33554432;
        break;
      case Canvas.GAME_C: 
        pressedKeys |= 67108864;
        break;
      case Canvas.GAME_D: 
        pressedKeys |= 134217728;
    }
  }
  
  /** Soft-key handlers; the two soft keys swap their action bits when
   *  GameCanvas.swapKeys is set. */
  private static void softRight() { pressedKeys |= (GameCanvas.swapKeys ? 262144 : 131072); }
  /**
   * With swapKeys false, -6 sets 0x20000 and -7 sets 0x40000; with swapKeys true they trade.
   */
  private static void softLeft() { pressedKeys |= (GameCanvas.swapKeys ? 131072 : 262144); }
  
  /**
   * Only clears the direction bits; pressedKeys is untouched.
   */
  public static void clearHeld() { heldKeys = 0; }
  
  public static void clearPressed() { pressedKeys = 0; }

  /** Returns the pressed bits that match the given mask. */
  public static final int isPressed(int input) { return (pressedKeys & input); }

  /** Returns the direction bits that match the given mask. */
  public static final int isHeld(int input) { return (heldKeys & input); }
}
