import javax.microedition.lcdui.Canvas;

public class KeyHandler
{
	private static GameCanvas gameCanvas;

	/**
	 * Bits build up across key events until clearPressedMask. heldMask only holds direction bits.
	 */
	public static int pressedMask; // ie single press
	public static int heldMask;

    public KeyHandler(GameCanvas cvs)
	{
		gameCanvas = cvs;
	}

	public final void processKey(int keyCode)
	{
		// A key is checked both by raw keyCode and by game action, so it can set bits in both
		// switches. Setting the same bit twice has no effect.
		int gameAction = gameCanvas.getGameAction(keyCode);
		// Forcing 0 skips the second switch, so ENTER only sets 0x20000000.
		if (keyCode == -1000)
			gameAction = 0; // overrule compatibility mode, fire is ENTER not SELECT
		// The second switch then treats -5 as fire.
		if (keyCode == -5 && gameAction == 0)
			gameAction = Canvas.FIRE; // some games use -5 for game fire?? without a GAMEKEY?
		// Soft keys get only their soft bits, never direction bits.
		if (keyCode == -1 || keyCode == -4)
			gameAction = 0; // overrule compatibility mode, soft keys are not gamekeys

		switch (keyCode)
		{
			case -1009:	// Diamond Joystick or vertical slider fire
									pressedMask |= 0x10;
				if (keyCode != Canvas.KEY_NUM5)
					pressedMask |= 0x10000000;

				break;
			case -1008:	// Diamond Joystick or vertical slider right
				pressedMask |= 0x08;
				heldMask |= 0x08;
				if (keyCode != Canvas.KEY_NUM6)
					pressedMask |= 0x800000;
				break;
			case -1007:	// Diamond Joystick or vertical slider left
				pressedMask |= 0x04;
				heldMask |= 0x04;
				if (keyCode != Canvas.KEY_NUM4)
					pressedMask |= 0x400000;
				break;
			case -1006:	// Diamond Joystick or vertical slider down
				pressedMask |= 0x02;
				heldMask |= 0x02;
				if (keyCode != Canvas.KEY_NUM8)
					pressedMask |= 0x200000;
				break;
			case -1005:	// Diamond Joystick or vertical slider up
				pressedMask |= 0x01;
				heldMask |= 0x01;
				if (keyCode != Canvas.KEY_NUM2)
					pressedMask |= 0x100000;
				break;
			case -1004:	// Soft key right
				pressedMask |= 0x80000;
				break;
			case -1001:	// 0 key on some phones
				pressedMask |= 0x40000000;
				break;
			case -1000:	// fire aka ENTER outside gaming
				pressedMask |= 0x20000000;
				break;
			case -4:		// Soft key right
				setRightSoftBit();
				break;
			case -1:		// Soft key left
				setLeftSoftBit();
				break;
			case Canvas.KEY_POUND:
				pressedMask |= 0x80;
				break;
			case Canvas.KEY_STAR:
				pressedMask |= 0x20;
				break;
			case Canvas.KEY_NUM0:
				pressedMask |= 0x40;
				break;
			case Canvas.KEY_NUM1:
				pressedMask |= 0x100;
				break;
			// Digit keys set a digit bit (here 0x200) together with the direction bit. Through the
			// game action, KEY_NUM2 skips 0x100000, so that bit marks a non-digit up.
			case Canvas.KEY_NUM2:			// Diamond Joystick or vertical slider up
				pressedMask |= 0x0201;
				heldMask |= 0x0001;
				break;
			case Canvas.KEY_NUM3:
				pressedMask |= 0x400;
				break;
			case Canvas.KEY_NUM4:			// Diamond Joystick or vertical slider left
				pressedMask |= 0x0804;
				heldMask |= 0x0004;
				break;
			case Canvas.KEY_NUM5:			// Diamond Joystick or vertical slider fire
				pressedMask |= 0x1010;
				break;
			case Canvas.KEY_NUM6:			// Diamond Joystick or vertical slider right
				pressedMask |= 0x2008;
				heldMask |= 0x0008;
				break;
			case Canvas.KEY_NUM7:
				pressedMask |= 0x4000;
				break;
			case Canvas.KEY_NUM8:			// Diamond Joystick or vertical slider down
				pressedMask |= 0x8002;
				heldMask |= 0x0002;
				break;
			case Canvas.KEY_NUM9:
				pressedMask |= 0x10000;
				break;
			default:
				break;
		}
		
		switch (gameAction)
		{
			case Canvas.UP:
				pressedMask |= 0x01;
				heldMask |= 0x01;
				if (keyCode != Canvas.KEY_NUM2)
					pressedMask |= 0x100000;
				break;
			case Canvas.LEFT:
				pressedMask |= 0x04;
				heldMask |= 0x04;
				if (keyCode != Canvas.KEY_NUM4)
					pressedMask |= 0x400000;
				break;
			case Canvas.RIGHT:
				pressedMask |= 0x08;
				heldMask |= 0x08;
				if (keyCode != Canvas.KEY_NUM6)
					pressedMask |= 0x800000;
				break;
			case Canvas.DOWN:
				pressedMask |= 0x02;
				heldMask |= 0x02;
				if (keyCode != Canvas.KEY_NUM8)
					pressedMask |= 0x200000;
				break;
			case Canvas.FIRE:
				pressedMask |= 0x10;
				if (keyCode != Canvas.KEY_NUM5)
					pressedMask |= 0x10000000;
				break;
			case Canvas.GAME_A:
				pressedMask |= 0x1000000;
				break;
			case Canvas.GAME_B:
				pressedMask |= 0x2000000;
				break;
			case Canvas.GAME_C:
				pressedMask |= 0x4000000;
				break;
			case Canvas.GAME_D:
				pressedMask |= 0x8000000;
				break;
			default:
				break;
		}
	}

	// soft key bits follow the canvas' key swap setting
	public final void setLeftSoftBit()
	{
		// swapKeys trades the left and right soft bits, 0x20000 and 0x40000.
		pressedMask |= gameCanvas.swapKeys ? 0x40000 : 0x20000;
	}

	public final void setRightSoftBit()
	{
		pressedMask |= gameCanvas.swapKeys ? 0x20000 : 0x40000;
	}

	public final void clearHeldMask(int mask)
	{
		heldMask = 0;
	}

	public final void clearPressedMask()
	{
		pressedMask = 0;
	}

	/**
	 * The result is nonzero if any bit of mask is set.
	 */
	public static final int testPressed(int mask)
	{
		return pressedMask & mask;
	}

	public static final int testHeld(int mask)
	{
		return heldMask & mask;
	}
}
