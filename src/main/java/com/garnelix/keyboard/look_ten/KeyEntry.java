package com.garnelix.keyboard.look_ten;

import android.content.res.XmlResourceParser;
import android.util.Log;

/**
 * One key parsed from a <Key> element. It holds either a raw keycode to send or a set of
 * per-modifier chars, and flags records which of them were present.
 */
class KeyEntry {
	/**
	 * Android scan code : <code>-1</code> means not set.
	 */
	int scancode	= -1;
	/**
	 * 0x0001	Use the <code>keycode</code> not the <code>chars</code>
	 * 0x0002	Normal char
	 * 0x0004	Capslock char
	 * 
	 * 0x0008	Capslock locked acts as Shift for the Shift char
	 * 0x0010	Capslock locked acts as Shift for the Alt/Alt-gr+Shift chars
	 * 
	 * 0x0020	Shift char
	 * 0x0040	Alt char
	 * 0x0080	Alt-gr char
	 * 0x0100	Alt+Shift char
	 * 0x0200	Alt-gr+Shift char
	 * 0x0400	Ctrl char (kept in <code>keycode</code>)
	 */
	int flags		= 0;

	/**
	 * <code>keycode</code> to be send (<code>flags&0x1</code>),
	 * or the Ctrl char (<code>flags&0x400</code>)
	 */
	int keycode		= -1;

	/**
	 * normal char
	 */
	char normalChar		= '\000';
	/**
	 * capslock affected char
	 */
	char capsLockChar	= '\000';

	/**
	 * shift char
	 */
	char shiftChar		= '\000';

	/**
	 * alt char
	 */
	char altChar		= '\000';

	/**
	 * altgr char
	 */
	char altGrChar		= '\000';

	/**
	 * alt shift char
	 */
	char altShiftChar	= '\000';

	/**
	 * altgr shift char
	 */
	char altGrShiftChar = '\000';




	KeyEntry(XmlResourceParser xpp) {
		int val;
		String temp;

		final String TAG = "IMECore";

		// generate for each key
		// <Key />
		temp = xpp.getAttributeValue( null, "Scancode" );
		// Without Scancode, scancode stays -1 and flags stays 0, so resolveChar returns null and
		// hasKeycode returns false.
		if ( temp == null ) {
			Log.d(TAG, "A key without 'Scancode'");
		} else {
			// Integer.parseInt throws NumberFormatException on a non-numeric value, and that
			// escapes the constructor.
			scancode = Integer.parseInt(temp);

			// if there is <Key Keycode>, then set the flag
			temp = xpp.getAttributeValue( null, "Keycode" );
			// A non-empty Keycode wins. Flags becomes exactly 0x0001 and no char attribute is
			// read, so every char stays '\000'.
			if ( temp != null && temp.length()>0 ) {
				// override all flags, no char will used.
				keycode = Integer.parseInt(temp);
				flags = 0x0001;
			} else {
				flags = 0;

				temp = xpp.getAttributeValue( null, "CapsMode" );
				if ( temp != null && temp.length() > 0 ) {
					val = Integer.parseInt(temp);
					// CapsMode bit 0x01 maps to 0x0008 and bit 0x02 maps to 0x0010; other bits are
					// ignored. For example, CapsMode="3" sets both.
					flags |= (val & 0x01)==0x01 ? 0x0008 : 0;
					flags |= (val & 0x02)==0x02 ? 0x0010 : 0;
				}

				temp = xpp.getAttributeValue( null, "Normal" );
				if ( temp != null && temp.length() > 0 ) {
					// Only the first char of each attribute is kept, so "ab" stores 'a'.
					normalChar = temp.charAt(0);
					flags |= 0x0002;
				}
				temp = xpp.getAttributeValue( null, "Capslock" );
				if ( temp != null && temp.length() > 0 ) {
					capsLockChar = temp.charAt(0);
					flags |= 0x004;
				}
				temp = xpp.getAttributeValue( null, "Shift" );
				if ( temp != null && temp.length() > 0 ) {
					shiftChar = temp.charAt(0);
					flags |= 0x0020;
				}
				temp = xpp.getAttributeValue( null, "Alt" );
				if ( temp != null && temp.length() > 0 ) {
					altChar = temp.charAt(0);
					flags |= 0x0040;
				}
				temp = xpp.getAttributeValue( null, "Altgr" );
				if ( temp != null && temp.length() > 0 ) {
					altGrChar = temp.charAt(0);
					flags |= 0x0080;
				}
				temp = xpp.getAttributeValue( null, "AltShift" );
				if ( temp != null && temp.length() > 0 ) {
					altShiftChar = temp.charAt(0);
					flags |= 0x0100;
				}
				temp = xpp.getAttributeValue( null, "AltgrShift" );
				if ( temp != null && temp.length() > 0 ) {
					altGrShiftChar = temp.charAt(0);
					flags |= 0x0200;
				}
				temp = xpp.getAttributeValue( null, "Ctrl" );
				if ( temp != null && temp.length() > 0 ) {
					// The Ctrl char is stored in keycode as its char value. keycode is a real
					// keycode only under 0x0001, and getKeycode exposes it only under 0x0400.
					keycode = temp.charAt(0);
					flags |= 0x0400;
				}
			}
		}
	}

	/**
	 * This method merges and resolves the multi-character combination.
	 * So the returned character matches the prefered priority.
	 * The return <code>Character</code> can be <code>null</code>.
	 * 
	 * @param shift	<code>true</code> if shift key pressed
	 * @param alt	<code>true</code> if alt key pressed
	 * @param altgr	<code>true</code> if alt-gr key pressed
	 * @param caps	<code>true</code> if caps lock is on
	 * @return a <code>Character</code>
	 */
	Character resolveChar(boolean shift, boolean alt, boolean altgr, boolean caps) {
		Character result = null;

		// With alt or alt-gr held, only alt-group chars can be returned. There is no fallback to
		// the normal char, so a missing slot gives null.
		if ( alt || altgr ) {
			// if there is alt (alt-gr) combination.
			shift = shift || ( caps&&((flags&0x0010)==0x0010) );
			if ( shift ) {
				// alt|alt-gr+shift
				if ( (flags&0x0200)==0x0200 && altgr ) { // alt-gr+shift combination
					result = altGrShiftChar;
				} else if ( (flags&0x0100)==0x0100 && alt ) { // alt+shift combination
					result = altShiftChar;
				}
			} else {
				// alt|alt-gr
				if ( (flags&0x0080)==0x0080 && altgr ) { // alt-gr combination
					result = altGrChar;
				} else if ( (flags&0x0040)==0x0040 && alt ) { // alt combination
					result = altChar;
				}
			}
		} else {
			// Caps counts as shift here only when 0x0008 is set. Otherwise caps can still select
			// capsLockChar below.
			shift = shift || ( caps&&((flags&0x0008)==0x0008) );
			// When shift is on but no Shift char was given, resolution falls through to the
			// Capslock or Normal char.
			if ( shift && (flags&0x0020)==0x0020 ) {
				result = shiftChar;
			} else if ( caps && (flags&0x0004)==0x0004 ) {
				result = capsLockChar;
			} else if ( (flags&0x0002)==0x0002 ) {
				result = normalChar;
			}
		}

		return result;
	}

	/**
	 * @return <code>true</code> if this key has a keycode.
	 */
	boolean hasKeycode() {
		return (flags & 0x0001)==0x0001;
	}

	/**
	 * @return <code>keycode</code> if this key has a Ctrl char, otherwise <code>-1</code>
	 */
	int getKeycode() {
		return (flags & 0x0400)==0x0400 ? keycode : -1;
	}

	/**
	 * Returns a string representation of the object.
	 */
	@Override
	public String toString() {
		String str = "Key: sc=" + scancode + " flags=" + Integer.toHexString(flags);
		// keycode/char : users have to choose a Character or a keycode
		// Therefore it is impossible to use both char and keycode.
		str += ((flags&0x0001)==0x0001) ? " kc=0x" + Integer.toHexString( keycode ) : " char=\\u" + Integer.toHexString( normalChar );

		return str;
	}
}
