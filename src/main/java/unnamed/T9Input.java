package unnamed;

import javax.microedition.lcdui.Graphics;

import phone.Midlet;

/**
 * Multi-tap text field. Repeated presses of one digit within 1500 ms cycle through that key's
 * characters, replacing the last one. A different key, or a press after the timeout, appends.
 */
public final class T9Input
{
	//props  текст инпута, ширина, макс. длина, скрытие вводимого символа
	public String text;
	/**
	 * The row index is the digit. The last entry of each row is the digit itself, which masked
	 * fields always show.
	 */
	private char[][] keyMap;
	private boolean masked;

	//ширина поля
	public int width;

	//ограничение на длину инпута
	public int maxLength;

	private long lastKeyTime;
	private long lastToggleTime;

	// Last pressed key (-1 if no key has been pressed yet)
	private int lastKey, cursorIndex;

	/**
	 * pendingCommit true means the next character is appended rather than replacing the last one.
	 * timeoutElapsed turns true 1500 ms after the last key.
	 */
	private boolean pendingCommit, timeoutElapsed;

	//ширина последнего таймуючегося символа
	private int charWidth;

	private TextLabel display;

	private int caretX;
	private short[] widthBuffer;
    // Caret flash control
	private boolean caretVisible;

	// Instantiate fields
	public T9Input(String n, int vect, int maxInputLength, boolean isps)
	{
		text = null;
		keyMap = new char[][] {
				{' ','0'},
				{'.', ',', '-', '?', '@','1'},
				{'a', 'b', 'c','2'},
				{'d', 'e', 'f','3'},
				{'g', 'h', 'i','4'},
				{'j', 'k', 'l','5'},
				{'m', 'n', 'o','6'},
				{'p', 'q', 'r', 's','7'},
				{'t', 'u', 'v','8'},
				{'w', 'x', 'y', 'z','9'}
		};
		masked = false;

		charWidth = 0;

		width = 64;
		//изначально макс. длина текста = 10 символам
		maxLength = 10;

		widthBuffer = new short[1];

		caretVisible = true;  // flashing
		display = null;

		// Instantiate fields
		text = n;
		width = vect;
		maxLength = maxInputLength;
		masked = isps;

		lastKey = -1;
		resetCycle();
		pendingCommit = false;
		// Starts as elapsed, so the first press appends.
		timeoutElapsed = true;

		lastKeyTime = 0;
		lastToggleTime = 0;

		// Set label string into component;
		// caret is at the end of input
		rebuildDisplay();

	}// End T9Input()
	
	// Update label with pending input, set caret position and update input if possible
	public final void update()
	{
		// Determine if key timer timed out and pending commits can not be made
		timeoutElapsed = (Midlet.frameTime-lastKeyTime > 1500) ? true : false;

		// Toggle caret visibility after timeout regardless of input
		if(Midlet.frameTime-lastToggleTime > 500)
		{
			caretVisible = !caretVisible;
			lastToggleTime = Midlet.frameTime;
		}// End if(lastToggleTime)

		// User is entering text (only accept if field dimensions will contain string)
		if(KeyInput.anyKeyHeld)
		{
			// 0-9
			if(KeyInput.lastKeyCode >= 48 && KeyInput.lastKeyCode <= 57)
			{
				// Clear key status if another variable input is made
				KeyInput.releaseLast();

				// Ignore request if timeout has elapsed and field width or maximum
				// length has been reached
				if(timeoutElapsed && (display.width >= width || (maxLength != -1 && text.length() >= maxLength)))
					return;


				// Find next character from the key's table
				char nextChar = nextChar(KeyInput.lastKeyCode - 48);

				// nextChar runs before this, because it sets pendingCommit on a new key or after a
				// timeout. Masked fields always append, since every press shows the digit.
				if(consumePending() || masked)
				{
						// Append new character only if field dimensions will fit more text
						// and the character limit hasn't been reached
						if(width != -1 && display.width+TextLabel.spaceWidth < width && (maxLength == -1 || text.length() < maxLength))
							text = text + nextChar;
						// A refused press leaves no key to cycle, so a repeat can't replace the
						// last character.
						else
							lastKey = -1;

				}// End if(pendingCommit)
				else  // Simply replace last character
				{
					// Replaces the character from the previous press of the same key. For example,
					// pressing 2 twice turns "a" into "b".
					int last = text.length()-1;
	                // Cannot replace last character in string if empty
					if(last < 0)
						text = "" + nextChar;
					else
						text = text.substring(0,last) + nextChar;

				}// End if(pendingCommit)

				// Reset key timeout
				timeoutElapsed = false;
				
				// Rebuild display string
				rebuildDisplay();

				// Store most recent char for retrieving valid width
				if(!masked)
				{
					// Keeps the width of the newest glyph so render() can highlight it while it
					// can still change.
					widthBuffer[0] = display.text[display.text.length-1];
					charWidth = TextLabel.measureWidth(widthBuffer);
				}// End if(!masked)
				// Update masked fields on each keypress
				else
					// Reset timer so last character won't be committed to
					// the same field
					lastKeyTime = 0;

			}// End lastKeyCode >= 0/9
			// Delete key or left: Backspace one character if other buttons aren't being held
			else if((KeyInput.deleteHeld || KeyInput.leftHeld) && text.length() > 0)
			{
				// Clear key when input occurs
				KeyInput.deleteHeld = false;
				KeyInput.releaseLast();

				// Delete last character, then update input
				text = text.substring(0, text.length()-1);
				// After a backspace, the next press starts a fresh cycle.
				resetCycle();
				timeoutElapsed = true;

				// Rebuild display string
				rebuildDisplay();

			}// End lastKey

		}// End if(KeyInput.anyKeyHeld)

	}// End update()
	
	public final void render(Graphics g, int x, int y, boolean selected)
	{
		// Draw field border
		g.setColor(16777215);
		// White (0xFFFFFF) frame. The selected frame is red (0xFF0000) and the caret gray
		// (0xC8C8C8).
		g.drawRect(x-2, y-2, width+3, TextLabel.lineHeight+3);

		// Draw border if input is selected
		if(selected)
		{
			g.setColor(16711680);
			g.drawRect(x-3, y-3, width+5, TextLabel.lineHeight+5);
			g.setColor(13158600);

			// Caret displays character being entered; it is not an indication
			// of insertion
            if(!timeoutElapsed)
            	g.fillRect(x+caretX-charWidth, y, charWidth, TextLabel.lineHeight);
			else if(caretVisible)
				g.drawLine(x+caretX, y, x+caretX, y+TextLabel.lineHeight-1);
            
		}// End if(selected)
		// Draw characters
		display.draw(g, x, y);

	}// End render()
	
	/**
	 * Returns the character for digit key 0-9 and records the press time.
	 */
	private char nextChar(int key)
	{
		// Reset timer and current option on new key, or if timer has reset
		if(lastKey != key)
		{
			resetCycle();
			lastKey = key;
			pendingCommit = true;

		}// End if(lastKey != key)
		else if(timeoutElapsed)
		{
			resetCycle();
			lastKey = key;
			pendingCommit = true;

		}// End if(timedOut)
		else  // Set to next char in set (or first if limit reached)
		{
			// Wraps around. Key 2 holds a, b, c, 2, so a fifth press gives "a" again.
			++cursorIndex;
			if(cursorIndex >= keyMap[key].length)
				cursorIndex = 0;

		}// End if(lastKey != key)

		// Set cycle timer to current frame
		lastKeyTime = Midlet.frameTime;

		// Return next character in set
		return (masked) ? keyMap[key][keyMap[key].length-1] : keyMap[key][cursorIndex];

	}// End nextChar(key)
	
	// Reset character cycle timer
	private void resetCycle()
	{
		cursorIndex = 0;
		lastKeyTime = 0;
	}// End resetCycle()
	
	private boolean consumePending()
	{
		// With lastKey at -1 nothing is ever committed.
		if(lastKey >= 0)
		{
			boolean commit = pendingCommit;
			pendingCommit = false;
			return commit;
		}// End if(lastKey >= 0)

		return false;

	}// End consumePending()
	
	private void rebuildDisplay()
	{
		display = new TextLabel(text);
		caretX = display.width;      	
	}// End rebuildDisplay()

}// End class T9Input
