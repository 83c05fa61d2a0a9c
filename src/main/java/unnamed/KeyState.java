/*
 * Turns raw key codes into static held flags for game input. setKeyState tests a code against
 * fixed keys and the configured soft and delete keys in a fixed order, sets the matching flags and
 * returns at the first match. Codes that match none fall back to the canvas game-action mapping.
 * It also remembers the last pressed code so releaseLastKey can clear that key's flags.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class KeyState
{
	public static GameCanvas canvas = null;

	// button states
	public static boolean fireHeld = false, upHeld = false, downHeld = false,
		leftHeld = false, rightHeld = false, starHeld = false, okHeld = false,
		deleteHeld = false, deleteLatched = false, keyPressed = false;
	public static int lastKeyCode = 0;
	// three-digit key sequences as character codes
	private static final short keyTable[][] =
	{
		{0x30, 0x30, 0x32}, {0x30, 0x30, 0x33}, {0x31, 0x31, 0x31}, {0x31, 0x31, 0x32}, {0x31, 0x31, 0x33},
		{0x31, 0x31, 0x34}, {0x31, 0x31, 0x35}, {0x31, 0x31, 0x36}, {0x31, 0x31, 0x37}, {0x31, 0x31, 0x38},
		{0x31, 0x31, 0x39}, {0x37, 0x37, 0x37}, {0x39, 0x39, 0x39}
	};

	public static void setKeyState(int keyCode, boolean keyHeld)
	{
		if(keyHeld)
		{
			lastKeyCode = keyCode;
			keyPressed = true;
		}

		if(keyCode == 0x35)
		{
			// center key maps to ok and fire
			fireHeld = keyHeld;
			okHeld = keyHeld;
			return;
		}

		// Configured codes are tested before the fixed digit keys, so a soft key set to one of
		// those codes takes the soft-key role instead.
		if(keyCode == Config.softKey1Code ||
			keyCode == Config.softKey11Code ||
			keyCode == Config.softKey3Code)
		{
			okHeld = keyHeld;
			return;
		}

		if(keyCode == Config.softKey2Code ||
			keyCode == Config.softKey22Code)
		{
			deleteHeld = keyHeld;
			return;
		}
		
		if(keyCode == Config.deleteKeyCode)
		{
			deleteHeld = keyHeld;
			deleteLatched = keyHeld;
			return;
		}

		// number keys used as directions
		if(keyCode == 0x32)
		{
			upHeld = keyHeld;
			return;
		}
		else if(keyCode == 0x34)
		{
			leftHeld = keyHeld;
			return;
		}
		else if(keyCode == 0x36)
		{
			rightHeld = keyHeld;
			return;
		}
		else if(keyCode == 0x38)
		{
			downHeld = keyHeld;
			return;
		}

		// These keys are swallowed here and never reach the game-action mapping.
		if(keyCode == 0x31 || keyCode == 0x33 || keyCode == 0x37 || keyCode == 0x39)
			return;

		if(keyCode == 0x2A)
		{
			okHeld = keyHeld;
			starHeld = keyHeld;
			return;
		}

		if(keyCode == 0x23)
		{
			deleteHeld = keyHeld;
			return;
		}

		// Needs setCanvas to have been called, since canvas starts null.
		int gameAction = canvas.getGameAction(keyCode);
		switch(gameAction)
		{
			case Canvas.LEFT:
				leftHeld = keyHeld;
			break;
			case Canvas.RIGHT:
				rightHeld = keyHeld;
			break;
			case Canvas.UP:
				upHeld = keyHeld;
			break;
			case Canvas.DOWN:
				downHeld = keyHeld;
			break;
			case Canvas.FIRE:
				fireHeld = keyHeld;
				okHeld = keyHeld;
		}
	}

	public static void setCanvas(GameCanvas canvas_)
	{
		canvas = canvas_;
	}

	/**
	 * Only the last pressed code is remembered, so other keys still held keep their flags.
	 */
	public static void releaseLastKey()
	{
		keyPressed = false;
		setKeyState(lastKeyCode, false);
	}
}
