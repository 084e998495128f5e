/*
 * Checks KeyEntry, the per-scan-code entry of a layout's XML. It parses the packaged de and fr
 * layout resources and asks an entry for the char under given modifiers or for its Ctrl keycode.
 */
package com.garnelix.keyboard.look_ten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.res.XmlResourceParser;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules by which a layout's key entry picks its char.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyEntryTest {

	/** The entry of this scan code in a layout file, parsed as IMECore parses it. */
	private static KeyEntry entry(int xmlId, int scancode) throws Exception {
		XmlResourceParser xml = RuntimeEnvironment.getApplication().getResources().getXml(xmlId);
		// Walks the parse events to the end of the document. Each Key start tag becomes a
		// KeyEntry, and the first one with the wanted scan code is returned.
		for (int token = xml.getEventType(); token != XmlResourceParser.END_DOCUMENT; token = xml.next()) {
			if (token == XmlResourceParser.START_TAG && xml.getName().equals("Key")) {
				KeyEntry entry = new KeyEntry(xml);
				if (entry.scancode == scancode)
					return entry;
			}
		}
		// Reaching the end means the layout has no entry for that scan code.
		throw new AssertionError("no key " + scancode);
	}

	/**
	 * resolveChar can return null (see the Alt case), and this char-returning wrapper would throw
	 * on unboxing it, so that case calls resolveChar directly.
	 */
	private static char resolve(KeyEntry entry, boolean shift, boolean alt, boolean altgr, boolean caps) {
		return entry.resolveChar(shift, alt, altgr, caps);
	}

	@Test
	public void shiftCapsAndAltGrPickTheChar() throws Exception {
		KeyEntry q = entry(R.xml.de, 16);
		assertEquals('q', resolve(q, false, false, false, false));
		assertEquals('Q', resolve(q, true, false, false, false));
		assertEquals("CapsMode makes caps lock a shift", 'Q', resolve(q, false, false, false, true));
		assertEquals('@', resolve(q, false, false, true, false));
		assertEquals('Ω', resolve(q, true, false, true, false));
		assertEquals("caps lock leaves AltGr chars alone", '@', resolve(q, false, false, true, true));
		assertNull("no Alt char: the system's char is used", q.resolveChar(false, true, false, false));

		KeyEntry one = entry(R.xml.de, 2);
		assertEquals("without CapsMode caps lock is no shift", '1', resolve(one, false, false, false, true));
		assertEquals('!', resolve(one, true, false, false, true));

		KeyEntry sharpS = entry(R.xml.de, 12);
		assertEquals("the caps lock char", 'ẞ', resolve(sharpS, false, false, false, true));
		assertEquals('?', resolve(sharpS, true, false, false, true));
	}

	@Test
	public void ctrlGivesTheKeycodeOfTheLayoutsLetter() throws Exception {
		assertEquals(KeyEvent.KEYCODE_A, entry(R.xml.fr, 16).getKeycode());
		assertEquals(KeyEvent.KEYCODE_Z, entry(R.xml.de, 21).getKeycode());
		// The digit key's entry gives -1: it has no letter keycode.
		assertEquals(-1, entry(R.xml.de, 2).getKeycode());
		// hasKeycode is false for the same entry that gives KEYCODE_A, so getKeycode's result does
		// not need it to be true.
		assertFalse(entry(R.xml.fr, 16).hasKeycode());
	}
}
