/*
 * Turns taps on an on-screen keyboard and presses on a physical keyboard into text and key events
 * for the focused editor. Soft keys arrive through onKey, which switches among normal, shift, caps
 * and symbol layers, each built in three sizes, and sends the rest to the editor. Hardware keys go
 * from onKeyDown and onKeyUp through handleKeyEvent, which remaps them by scan code from the
 * selected layout's XML keymap and can merge a dead key with the next letter. The layout, size and
 * repeat-rate preferences are read in onInitializeInterface and re-read by the preference
 * listener. initLayers must run before onStartInput, which updates all twelve layers.
 */
package com.garnelix.keyboard.look_ten;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class IMECore extends InputMethodService implements SharedPreferences.OnSharedPreferenceChangeListener,
		KeyboardView.OnKeyboardActionListener, View.OnTouchListener {
	
	/**
	 * Created in onCreateInputView, so it is null until then; the layer switchers and
	 * onFinishInput guard against that, but cycleCapsLayer, toggleSymbols and setSizePreference do
	 * not.
	 */
	private LookKeyboardView keyboardView;

	private Keyboard emptyKeyboard;
	/**
	 * Always one of the twelve layer objects or emptyKeyboard; layer changes work by comparing
	 * this reference against the arrays at sizeIndex.
	 */
	private Keyboard currentKeyboard;
	
	private SharedPreferences prefs;

	/**
	 * Shared by the shift and unshift keys, so a shift tap followed by an unshift tap within 400
	 * ms also counts as a double tap.
	 */
	private long lastKeyTime;
	private boolean doubleTapPending;
	
	/**
	 * Static copies of the default display metrics, filled by initLayers; a zero width makes
	 * keyboardDimensions fall back to 1280.
	 */
	protected static int displayOrientation = 0;
	protected static int displayHeight = 0;
	protected static int displayWidth = 0;
	
	// the last available width seen by onInitializeInterface()
	// this is only used to detect changes in the available width between input field switches
	private int cachedMaxWidth;
	
	private static boolean capsLocked = false;
	
	/**
	 * Bit value 1 makes right Alt consumed here, and only left Alt counts as Alt when resolving
	 * characters; bit value 2 turns on dead-key composing with accentMaps.
	 */
	private int metaFlags = 0;
	
	private SparseArray keyMappings; // scanCode to key entry
	private Map accentMaps; // key: dead key, value: a map of base to composed
	/**
	 * The pending dead-key character, or 0 when none is waiting for its base letter.
	 */
	private char deadKey = 0;
	
	protected static boolean backPending = false;
	
	// Indexed by the value of the pref_layout_list preference
	private int layoutXmlIds[] = {
			R.xml.arabic101,
			R.xml.be,
			R.xml.cs,
			R.xml.da,
			R.xml.de,
			R.xml.de_ch,
			R.xml.uk,
			R.xml.us,
			R.xml.us_intl,
			R.xml.es,
			R.xml.es_latin,
			R.xml.fr,
			R.xml.fr_ch,
			R.xml.it,
			R.xml.no,
			R.xml.ru,
			R.xml.br,
			R.xml.pt,
			R.xml.sk,
			R.xml.fi,
			R.xml.sv,
			R.xml.th,
			R.xml.tr
	};
	
	// Loaded by initLayers()
	private IconKeyboard normalLayers[] = new IconKeyboard[3];	// S,M,L
	private IconKeyboard shiftLayers[] = new IconKeyboard[3];
	private IconKeyboard capsLayers[] = new IconKeyboard[3];
	private IconKeyboard symbolLayers[] = new IconKeyboard[3];
	
	/**
	 * Static because the size has to survive the layer rebuild; setSizePreference and
	 * onInitializeInterface both map 'S' to 0, 'M' to 1 and anything else to 2.
	 */
	protected static int sizeIndex = 1; // 0=S, 1=M, 2=L
	
	/**
	 * Number of auto-repeat events swallowed after the first press; with 3, repeats 1 to 3 are
	 * dropped and handling resumes at repeat 4.
	 */
	private int repeatRate = 3;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// prefs must be set before onInitializeInterface reads the size, layout and repeat
		// preferences.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Builds a fresh set of layer objects, so any earlier enter-key labels are lost until the next
	 * onStartInput; callers that keep currentKeyboard pointing at an old layer would break the
	 * reference comparisons.
	 */
	public void initLayers() {
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		displayOrientation = display.getOrientation();
		displayHeight = display.getHeight();
		displayWidth = display.getWidth();
		
		normalLayers[0] = new IconKeyboard(this, R.xml.layer_std_s);
		normalLayers[1] = new IconKeyboard(this, R.xml.layer_std_m);
		normalLayers[2] = new IconKeyboard(this, R.xml.layer_std_l);
		
		symbolLayers[0] = new IconKeyboard(this, R.xml.layer_sym_s);
		symbolLayers[1] = new IconKeyboard(this, R.xml.layer_sym_m);
		symbolLayers[2] = new IconKeyboard(this, R.xml.layer_sym_l);
		
		capsLayers[0] = new IconKeyboard(this, R.xml.layer_caps_s);
		capsLayers[1] = new IconKeyboard(this, R.xml.layer_caps_m);
		capsLayers[2] = new IconKeyboard(this, R.xml.layer_caps_l);
		
		shiftLayers[0] = new IconKeyboard(this, R.xml.layer_shift_s);
		shiftLayers[1] = new IconKeyboard(this, R.xml.layer_shift_m);
		shiftLayers[2] = new IconKeyboard(this, R.xml.layer_shift_l);
		
		emptyKeyboard = new Keyboard(this, R.xml.layer_null);
	}
	
	@Override
	public View onCreateInputView() {
		keyboardView = (LookKeyboardView)getLayoutInflater().inflate(R.layout.input_white, null);
		keyboardView.setOnKeyboardActionListener(this);
		keyboardView.setOnTouchListener(this);
		// Starts on the blank layer, and from here on currentKeyboard is non-null, which turns on
		// the width check in onInitializeInterface.
		currentKeyboard = emptyKeyboard;
		return keyboardView;
	}

	@Override
	public boolean onEvaluateFullscreenMode() {
		// Keeps the editor visible instead of switching to the full-screen extract view.
		return false;
	}
	
	@Override
	public boolean onEvaluateInputViewShown() {
		// Shows the soft keyboard even when a hardware keyboard is attached.
		return true;
	}
	
	@Override
	public void onFinishInput() {
		super.onFinishInput();
		// Passes the end of input to the view's own back handling, if the view exists.
		if (keyboardView != null)
			keyboardView.handleBack();
	}
	
	@Override
	public void onInitializeInterface() {
		
		// On the first call currentKeyboard is still null, so the layers are always built;
		// cachedMaxWidth stays 0 then, and a later call builds again unless getMaxWidth returns 0.
		if (currentKeyboard != null) {
			// Only re-build the keyboards if the available space has changed.
			int maxWidth = getMaxWidth();
			if (maxWidth == cachedMaxWidth)
				return;
			cachedMaxWidth = maxWidth;
		}
			
		String sizePreference = prefs.getString("pref_softkbd_size", "Medium");
		// An empty size string would make charAt(0) throw, so the stored value must be non-empty.
		switch (sizePreference.charAt(0)) {
			case 'S':
				sizeIndex = 0;
				break;
			  
			case 'M':
				sizeIndex = 1;
				break;
			  
			default:
				sizeIndex = 2;
				break;
		}
		
		String layoutPref = prefs.getString("pref_layout_list",  "7");
		// The index must fall within layoutXmlIds, 0 to 22; the default "7" selects R.xml.us.
		int layoutIndex = Integer.parseInt(layoutPref);
		
		String repeatPref = prefs.getString("pref_slow_repeat_rate", Integer.toString(3));
		repeatRate = Integer.parseInt(repeatPref);
		
		// Load the key mappings for the newly selected language
		loadKeymap(layoutXmlIds[layoutIndex]);
		// Load the layers for the newly selected language
		initLayers();		

	}
	
	/**
	 * Handles soft-key taps: negative codes from the layout act as commands, anything else is
	 * treated as a character and then auto-capitalisation is re-evaluated. Any tap clears
	 * backPending.
	 */
	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
		
		backPending = false;
		
		switch (primaryCode) {
		case Keyboard.KEYCODE_SHIFT:
			long when = System.currentTimeMillis();
            // Two taps less than 400 ms apart cycle caps; for example taps at 1000 and 1300 ms,
            // since 1300 < 1400, while a second tap at 1500 ms only shifts.
            if (when < lastKeyTime + 400) {
            	doubleTapPending = true;
            }
            lastKeyTime = when;
            if (doubleTapPending) {
            	cycleCapsLayer();
            	doubleTapPending = false;
            } else {
            	shiftLayer();
            }
            break;

		// unshift key
		case -10:
			when = System.currentTimeMillis();
            if (when < lastKeyTime + 400) {
            	doubleTapPending = true;
            }
            lastKeyTime = when;
            if (doubleTapPending) {
            	cycleCapsLayer();
            	doubleTapPending = false;
            } else {
            	unshiftLayer();
            }
            break;

		// move right only if there is text after the cursor
		case -19:
			InputConnection connection = getCurrentInputConnection();
			CharSequence adjacentChar = connection.getTextAfterCursor(1, 0);
			// Checking the neighbour first stops the cursor key from sending an arrow event once
			// the cursor is at the end of the text.
			if (adjacentChar.length() > 0) {
				sendKeyTap(KeyEvent.KEYCODE_DPAD_RIGHT);
			}
			break;
			
		// move left only if there is text before the cursor
		case -18:
			connection = getCurrentInputConnection();
			adjacentChar = connection.getTextBeforeCursor(1, 0);
			if (adjacentChar.length() > 0) {
				sendKeyTap(KeyEvent.KEYCODE_DPAD_LEFT);
			}
			break;
			
		// caps lock key
		case -12:
			cycleCapsLayer();
			// Clears the double-tap state so the next shift tap cannot cycle caps again on its
			// own.
			doubleTapPending = false;
			break;
			
		// settings key
		case -13:
			Intent intent = new Intent();
			// Intent can only be used once, so re-create every time.
			intent.setClass(this, IMESettings.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    startActivity(intent);
			break;
		  
		case Keyboard.KEYCODE_CANCEL:
			requestHideSelf(0);
			break;
			  
		case Keyboard.KEYCODE_DELETE:
			sendKeyTap(KeyEvent.KEYCODE_DEL);
			break;
			  
		// forward delete key
		case -11:
			sendKeyTap(KeyEvent.KEYCODE_FORWARD_DEL);
			break;
			  
		case Keyboard.KEYCODE_MODE_CHANGE:
			toggleSymbols();
			break;
			  
		// size keys
		case -16:
			setSizePreference("Large");
			break;
			  
		case -15:
			setSizePreference("Medium");
			break;
			  
		case -14:
			setSizePreference("Small");
			break;
			  
		default:
			// Runs only for character keys, so command keys never change the shift state.
			commitKeyCode(primaryCode);
			updateAutoCaps();
		}
	}
	
	// Builds the dead-key tables for the given layout
	private void loadAccentMaps(int xmlLayout) {
		
		// A new table for each call; the per-accent maps below are also new each time, so the ç
		// entries added to acute for us_intl do not leak into other layouts.
		accentMaps = new HashMap();
		
		Map umlaut = new HashMap();
		umlaut.put('a', 'ä'); umlaut.put('A', 'Ä');
		umlaut.put('e', 'ë'); umlaut.put('E', 'Ë');
		umlaut.put('i', 'ï'); umlaut.put('I', 'Ï');
		umlaut.put('o', 'ö'); umlaut.put('O', 'Ö');
		umlaut.put('u', 'ü'); umlaut.put('U', 'Ü');
		umlaut.put('y', 'ÿ');
		
		Map circumflex = new HashMap();
		circumflex.put('a', 'â'); circumflex.put('A', 'Â');
		circumflex.put('e', 'ê'); circumflex.put('E', 'Ê');
		circumflex.put('i', 'î'); circumflex.put('I', 'Î');
		circumflex.put('o', 'ô'); circumflex.put('O', 'Ô');
		circumflex.put('u', 'û'); circumflex.put('U', 'Û');
		
		Map tilde = new HashMap();
		tilde.put('a', 'ã'); tilde.put('A', 'Ã');
		tilde.put('n', 'ñ'); tilde.put('N', 'Ñ');
		tilde.put('o', 'õ'); tilde.put('O', 'Õ');
		
		Map acute = new HashMap();
		acute.put('a', 'á'); acute.put('A', 'Á');
		acute.put('e', 'é'); acute.put('E', 'É');
		acute.put('i', 'í'); acute.put('I', 'Í');
		acute.put('o', 'ó'); acute.put('O', 'Ó');
		acute.put('u', 'ú'); acute.put('U', 'Ú');
		acute.put('y', 'ý'); acute.put('Y', 'Ý');
		
		Map grave = new HashMap();
		grave.put('a', 'à'); grave.put('A', 'À');
		grave.put('e', 'è'); grave.put('E', 'È');
		grave.put('i', 'ì'); grave.put('I', 'Ì');
		grave.put('o', 'ò'); grave.put('O', 'Ò');
		grave.put('u', 'ù'); grave.put('U', 'Ù');
				
		Map caron = new HashMap();
		caron.put('a', 'ă'); caron.put('A', 'Ă');
		caron.put('c', 'č'); caron.put('C', 'Č');
		caron.put('d', 'ď'); caron.put('D', 'Ď');
		caron.put('e', 'ĕ'); caron.put('E', 'Ĕ');
		caron.put('g', 'ğ'); caron.put('G', 'Ğ');
		caron.put('i', 'ĭ'); caron.put('I', 'Ĭ');
		caron.put('l', 'ľ'); caron.put('L', 'Ľ');
		caron.put('n', 'ň'); caron.put('N', 'Ň');
		caron.put('o', 'ŏ'); caron.put('O', 'Ŏ');
		caron.put('r', 'ř'); caron.put('R', 'Ř');
		caron.put('s', 'š'); caron.put('S', 'Š');
		caron.put('t', 'ť'); caron.put('T', 'Ť');
		caron.put('u', 'ŭ'); caron.put('U', 'Ŭ');
		caron.put('z', 'ž'); caron.put('Z', 'Ž');
		
		Map ring = new HashMap();
		ring.put('a', 'å'); ring.put('A', 'Å');
		ring.put('u', 'ů'); ring.put('U', 'Ů');
		
		Map dotAbove = new HashMap();
		dotAbove.put('z', 'ż'); dotAbove.put('Z', 'Ż');
		
		Map doubleAcute = new HashMap();
		doubleAcute.put('u', 'ű'); doubleAcute.put('U', 'Ű');
		
		Map cedilla = new HashMap();
		cedilla.put('c', 'ç'); cedilla.put('C', 'Ç');
		cedilla.put('s', 'ş'); cedilla.put('S', 'Ş');
		cedilla.put('t', 'ţ'); cedilla.put('T', 'Ţ');
		
		// Each key is the character a layout's dead key produces, and the value maps a base letter
		// to its composed form; several keys can share one map, as the Slovak entries do with
		// caron.
		switch (xmlLayout) {
		case R.xml.cs:
			accentMaps.put('\u0308', umlaut);
			accentMaps.put('^', circumflex);
			accentMaps.put('\u0301', acute);
			accentMaps.put('\u030c', caron);
			accentMaps.put('\u00b0', ring);
			break;

		case R.xml.sk:
			accentMaps.put('\u0308', umlaut);
			accentMaps.put('\u0302', circumflex);
			accentMaps.put('\u0301', acute);
			accentMaps.put('\u0300', grave);
			accentMaps.put('\u02c7', caron);
			accentMaps.put('\u02d8', caron);
			accentMaps.put('\u030c', caron);
			accentMaps.put('\u00b0', ring);
			accentMaps.put('\u02d9', dotAbove);
			accentMaps.put('\u02dd', doubleAcute);
			accentMaps.put('\u00b8', cedilla);
			break;
			
		case R.xml.us_intl:
			accentMaps.put('"', umlaut);
			accentMaps.put('^', circumflex);
			accentMaps.put('\u0302', circumflex);
			accentMaps.put('~', tilde);
			accentMaps.put('\u0303', tilde);
			// Only in the international US layout does the apostrophe dead key also turn c into ç.
			acute.put('c', 'ç'); acute.put('C', 'Ç');
			accentMaps.put('\'', acute);
			accentMaps.put('`', grave);
			accentMaps.put('\u0300', grave);
			break;

		default:
			accentMaps.put('\u00a8', umlaut);
			accentMaps.put('\u0308', umlaut);
			accentMaps.put('^', circumflex);
			accentMaps.put('\u0302', circumflex);
			accentMaps.put('~', tilde);
			accentMaps.put('\u0303', tilde);
			accentMaps.put('\u00b4', acute);
			accentMaps.put('\u0301', acute);
			accentMaps.put('`', grave);
			accentMaps.put('\u0300', grave);			
		}		
	}

	/**
	 * Reads the layout XML, keeping each Key whose scancode is positive, with a later duplicate
	 * replacing the earlier one, and takes metaFlags from the KeyMapping tag's Flags attribute.
	 * Without a KeyMapping tag metaFlags keeps its previous value.
	 */
	private void loadKeymap(int xmlId) {
		Log.d("IMECore", "loadKeymap " + xmlId);
		keyMappings = new SparseArray(64);
		// A pending dead key belongs to the previous layout's accent tables.
		deadKey = 0;
		
		XmlResourceParser xml = getResources().getXml(xmlId);
		try {
			int token;
			// The loop reads the current event before advancing, so the first event is processed
			// too; a parse error ends the loop but keeps the keys already read.
			while ((token = xml.getEventType()) != XmlResourceParser.END_DOCUMENT) {
				switch (token) {
				case XmlResourceParser.START_TAG:
					if (xml.getName().equals("KeyMapping")) {
						String flags = xml.getAttributeValue(null /* namespace */, "Flags");
						metaFlags = (flags != null) ? Integer.parseInt(flags) : 0;	
					} else if (xml.getName().equals("Key")) {
						KeyEntry keyEntry = new KeyEntry(xml);
						if (keyEntry.scancode > 0) {
							keyMappings.put(keyEntry.scancode, keyEntry);
							Log.d("IMECore", keyEntry.toString());
						}
					}
					break;
				case XmlResourceParser.END_TAG:
					break;
					
				default:
					break;
				}
				xml.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		xml.close();
		
		// Accent tables are only rebuilt for layouts with dead-key support, the same bit that
		// handleKeyEvent checks before using them.
		if ((metaFlags & 2) == 2) {
			loadAccentMaps(xmlId);
		}
	}

	@Override
	public void onPress(int primaryCode) {
		
	}
	
	private void cycleCapsLayer() {
		// Shift and normal both go to caps and caps returns to normal; on the symbol or blank
		// layer the keyboard is left as it is but still set on the view.
		if (currentKeyboard == shiftLayers[sizeIndex]) {
		  currentKeyboard = capsLayers[sizeIndex];
		} else if (currentKeyboard == normalLayers[sizeIndex]) {
		  currentKeyboard = capsLayers[sizeIndex];
		} else if (currentKeyboard == capsLayers[sizeIndex]) {
		  currentKeyboard = normalLayers[sizeIndex];
		}
		keyboardView.setKeyboard(currentKeyboard);
	}

	@Override
	public void onRelease(int primaryCode) {
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		Log.d("IMECore", "onKeyDown: " + keyCode + " " + event);
		
		// Back first closes the view's own pending state when backPending is set, otherwise it
		// hides the keyboard; with the keyboard hidden, Back goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isInputViewShown()) {
				if (backPending) {
					keyboardView.handleBack();
					backPending = false;
				} else {
					requestHideSelf(0);
					keyboardView.closing();
				}
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		}
		
		int count = event.getRepeatCount();
		// The first press and any repeat past repeatRate are handled; repeats in between are
		// consumed without output.
		if (count == 0 || count > repeatRate)
			return handleKeyEvent(event);
		
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		Log.d("IMECore", "onKeyUp: " + keyCode + " " + event);
		// Key-up events are not filtered for repeats; handleKeyEvent commits text only on
		// key-down, so up events are mostly consumed silently.
		return handleKeyEvent(event);
	}

	@Override
	public void swipeDown() {
		
	}

	@Override
	public void swipeLeft() {
		
	}

	@Override
	public void swipeRight() {
		
	}

	@Override
	public void swipeUp() {
		
	}
	
	@Override
	public void onStartInput(EditorInfo attribute, boolean restarting) {
		super.onStartInput(attribute, restarting);
		// Assumes initLayers has filled all twelve layers, since the arrays start out empty.
		for (int i=0; i<=2; ++i) {
			normalLayers[i].updateEnterKeyLabel(getResources(), attribute.imeOptions);
			symbolLayers[i].updateEnterKeyLabel(getResources(), attribute.imeOptions);
			capsLayers[i].updateEnterKeyLabel(getResources(), attribute.imeOptions);
			shiftLayers[i].updateEnterKeyLabel(getResources(), attribute.imeOptions);
		}
	}
	
	@Override
	public void onStartInputView(EditorInfo info, boolean restarting) {
		super.onStartInputView(info, restarting);
		
		// Apply the selected keyboard to the input view.
		keyboardView.setKeyboard(currentKeyboard);
		// Resets the view's transient state before it is shown for the new editor.
		keyboardView.closing();
		
		// The background gradient is sized from the current size index and the cached display
		// width.
		int[] dimensions = keyboardDimensions(sizeIndex);
		int color = getResources().getColor(R.color.virtue_default_bg_color);

		keyboardView.drawGradientBackground(color, dimensions);
	}

	// Sends a down/up pair for the given key code.
	private void sendKeyTap(int keyCode) {
		InputConnection ic = getCurrentInputConnection();
		if (ic != null) {
			ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
			ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		}
	}
	
	private void sendKeyEvent(KeyEvent event) {
		InputConnection ic = getCurrentInputConnection();
		if (ic != null) {
			ic.sendKeyEvent(event);
		}
	}
	
	private void commitString(String s) {
		InputConnection ic = getCurrentInputConnection();
		if (ic != null) {
			if (null != s)
				ic.commitText(s, 1);
		}
	}
	
	// Newline and digits are sent as key taps, everything else is committed as text.
	private void commitKeyCode(int keyCode) {
		switch (keyCode) {
		case '\n':
			sendKeyTap(KeyEvent.KEYCODE_ENTER);
			break;

		default:
			// A digit goes out as its key code; for example '5' minus '0' is 5, so KEYCODE_0 plus
			// 5 gives KEYCODE_5.
			if (keyCode >= '0' && keyCode <= '9')
				sendKeyTap((keyCode - '0') + (KeyEvent.KEYCODE_0));
			else // must be a printable key
				getCurrentInputConnection().commitText(String.valueOf((char) keyCode), 1);
		}
	}

	private void updateAutoCaps() {
		EditorInfo editorInfo = getCurrentInputEditorInfo();
		if (editorInfo == null || editorInfo.inputType == InputType.TYPE_NULL)
			return;
		InputConnection inputConnection = getCurrentInputConnection();
		// getCursorCapsMode returns a bit set, and the tests below compare it with single flags,
		// so only an exact match counts.
		int caps = inputConnection.getCursorCapsMode(editorInfo.inputType);
		if (caps == TextUtils.CAP_MODE_SENTENCES) {
			// Sets capsLocked, which then keeps the characters and words modes from shifting on
			// later taps.
			capsLocked = true;
			shiftLayer();
		} else if (!capsLocked && (
				  caps == TextUtils.CAP_MODE_CHARACTERS ||
				  caps == TextUtils.CAP_MODE_WORDS)) {
			shiftLayer();
		} else {
			unshiftLayer();
		}
	}
	
	private void unshiftLayer() {
		if (keyboardView == null)
			return;
		// Only the shift layer drops back to normal; caps, symbol and blank layers are left alone,
		// just as shiftLayer only leaves the normal layer.
		if (currentKeyboard == shiftLayers[sizeIndex]) {
			currentKeyboard = normalLayers[sizeIndex];
			keyboardView.setKeyboard(currentKeyboard);
		}
	}

	private void shiftLayer() {
		if (keyboardView == null)
			return;
		if (currentKeyboard == normalLayers[sizeIndex]) {
			currentKeyboard = shiftLayers[sizeIndex];
			keyboardView.setKeyboard(currentKeyboard);
		}
	}

	private void toggleSymbols() {
		if (currentKeyboard == symbolLayers[sizeIndex]) {
			currentKeyboard = normalLayers[sizeIndex];
		} else {
			currentKeyboard = symbolLayers[sizeIndex];
		}
		keyboardView.setKeyboard(currentKeyboard);
	}

	private void setSizePreference(String sizePreference) {
		
		int newSizeIndex;
		
		switch (sizePreference.charAt(0)) {
		case 'S':
			newSizeIndex = 0;
			break;
		  
		case 'M':
			newSizeIndex = 1;
			break;
		  
		default:
			newSizeIndex = 2;
			break;
		}

		// Returning here also avoids writing the preference when the size does not change.
		if (newSizeIndex == sizeIndex)
			return;

		// The listener below has no branch for this key, so the write only persists the size and
		// does not rebuild anything.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putString("pref_softkbd_size", sizePreference);
		editor.commit();

		// Keeps the same kind of layer at the new size; when the blank layer is showing, it stays.
		if (currentKeyboard == normalLayers[sizeIndex]) {
			currentKeyboard = normalLayers[newSizeIndex];
		} else if (currentKeyboard == shiftLayers[sizeIndex]) {
			currentKeyboard = shiftLayers[newSizeIndex];
		} else if (currentKeyboard == capsLayers[sizeIndex]) {
			currentKeyboard = capsLayers[newSizeIndex];
		} else if (currentKeyboard == symbolLayers[sizeIndex]) {
			currentKeyboard = symbolLayers[newSizeIndex];
		}
		sizeIndex = newSizeIndex;
		
		keyboardView.setKeyboard(currentKeyboard);
	}

	@Override
	public void onText(CharSequence text) {
		InputConnection ic = getCurrentInputConnection();
		if (ic == null)
			return;
		// The batch groups the commit so the editor can apply it as one change.
		ic.beginBatchEdit();
		// A cursor position of 1 places the cursor after the inserted text, as commitString does.
		ic.commitText(text, 1);
		ic.endBatchEdit();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		if (key.equals("pref_layout_list")) {
			String layoutPref = sharedPreferences.getString(key,  "0");
			int layoutIndex = Integer.parseInt(layoutPref);
			// The layers are rebuilt and the blank layer is selected, but the view is not updated
			// here; onStartInputView shows it on the next input.
			initLayers();
			currentKeyboard = emptyKeyboard;
			loadKeymap(layoutXmlIds[layoutIndex]);
		} else if (key.equals("pref_keyboard")) {
			currentKeyboard = emptyKeyboard;
			if (keyboardView != null)
				keyboardView.setKeyboard(currentKeyboard);
		} else if (key.equals("pref_slow_repeat_rate")) {
			String repeatPref = sharedPreferences.getString(key, Integer.toString(3));
			repeatRate = Integer.parseInt(repeatPref);			
		} else if (key.equals("pref_notify_ime_change")) {
			String newIme = sharedPreferences.getString("pref_previous_ime", "");
			// Switches only when a previous input method id has been stored.
			if (!newIme.equals("")) {
				switchInputMethod(newIme);
			}
		}
	}
	
	/**
	 * Returns the keyboard height in pixels for the size index in slot 0 and the display width in
	 * slot 1; any index above 2 uses the large height.
	 */
	private int[] keyboardDimensions(int index) {
		int[] d = new int[2];
		
		// Translate from the size index to the keyboard height we are using
		switch(index) {
		case 0:
			d[0] = getResources().getDimensionPixelOffset(R.dimen.kbd_height_S);
			break;
			
		case 1:
			d[0] = getResources().getDimensionPixelOffset(R.dimen.kbd_height_M);
			break;
			
		case 2:
		default:
			d[0] = getResources().getDimensionPixelOffset(R.dimen.kbd_height_L);
			break;
		}
		
		d[1] = (displayWidth != 0) ? displayWidth : 1280;
		
		return d;
	}
	
	/**
	 * Turns one hardware key event into output and returns whether it was consumed. Order matters:
	 * modifiers, fixed scan codes and the layout-switch shortcut come first, then the layout
	 * keymap, then the system's own character for unmapped keys.
	 */
	private boolean handleKeyEvent(KeyEvent event) {
		
		int meta = event.getMetaState();
		boolean altLeft = ((meta & KeyEvent.META_ALT_LEFT_ON) == KeyEvent.META_ALT_LEFT_ON);
		boolean altRight = ((meta & KeyEvent.META_ALT_RIGHT_ON) == KeyEvent.META_ALT_RIGHT_ON);
		boolean shift = event.isShiftPressed();
		boolean ctrl= event.isCtrlPressed();
		boolean caps = event.isCapsLockOn();
		
		int scanCode = event.getScanCode(); 
		int keyCode = event.getKeyCode();
		int action = event.getAction();
		int count = event.getRepeatCount();
		
		// First, let the modifier keys go to the Android system
		switch (keyCode) {
		// Returning false lets the system track modifier state, which the meta checks above read
		// on later events.
		case KeyEvent.KEYCODE_ALT_LEFT:
		case KeyEvent.KEYCODE_SHIFT_LEFT:
		case KeyEvent.KEYCODE_SHIFT_RIGHT:
		case KeyEvent.KEYCODE_CTRL_LEFT:
		case KeyEvent.KEYCODE_CTRL_RIGHT:
		case KeyEvent.KEYCODE_CAPS_LOCK:
			return false;
			
		case KeyEvent.KEYCODE_ALT_RIGHT:
			// Right Alt is consumed only when the layout uses it as its own Alt (bit value 1),
			// otherwise the system sees it.
			return (metaFlags & 1) == 1;
		}
		
		// Next, look for special keys by scan code
		switch (scanCode) {
		case 183:
			if (action == KeyEvent.ACTION_DOWN)
				sendKeyTap(223);
			return true;
			
		case 184:			
			// Only the first key-down acts, so holding the key does not send repeated taps.
			if (action == KeyEvent.ACTION_DOWN && count == 0)
				sendKeyTap(224);
			return true;
			
		case 185:
			return true;
			
		case 186:
			if (action == KeyEvent.ACTION_DOWN && count == 0)
				sendKeyTap(229);
			return true;
			
		case 187:
			if (action == KeyEvent.ACTION_DOWN)
				sendKeyTap(225);
			return true;
			
		case 188:
			if (action == KeyEvent.ACTION_DOWN && count == 0)
				IMESettings.switchToNextLayout(this, prefs);
			return true;

		default:
			// Shift with Space switches to the next layout once per press; its repeats and its
			// key-up are swallowed.
			if (shift && keyCode == KeyEvent.KEYCODE_SPACE) {
				if (action == KeyEvent.ACTION_DOWN && count == 0)
					IMESettings.switchToNextLayout(this, prefs);
				return true;
			}
		}
		
		KeyEntry keyEntry = (KeyEntry) keyMappings.get(scanCode);
		
		if (keyEntry != null) {
			
			// A mapped key code replaces only the code; time, repeat, meta state, device, scan
			// code and flags are copied from the event, and a pending dead key is dropped.
			if (keyEntry.hasKeycode()) {
				if (deadKey != 0)
					deadKey = 0;
				KeyEvent newEvent = new KeyEvent(event.getDownTime(),
						event.getEventTime(),
						event.getAction(),
						keyEntry.keycode,
						event.getRepeatCount(),
						event.getMetaState(),
						event.getDeviceId(),
						event.getScanCode(),
						event.getFlags()
				);
				sendKeyEvent(newEvent);
				return true;
			} else if (ctrl && !shift && !altLeft && !altRight) {
				if (deadKey != 0)
					deadKey = 0;				
				int kc = keyEntry.getKeycode();
				if (kc == -1) {
					sendKeyEvent(event);
				} else {
					KeyEvent newEvent = new KeyEvent(event.getDownTime(),
							event.getEventTime(),
							event.getAction(),
							kc,
							event.getRepeatCount(),
							event.getMetaState(),
							event.getDeviceId(),
							event.getScanCode(),
							event.getFlags()
					);
					sendKeyEvent(newEvent);
				}
				return true;
			} else {
				// When the layout owns right Alt, only left Alt is passed as the Alt flag;
				// otherwise either Alt counts.
				Character ch = keyEntry.resolveChar(shift, ((metaFlags & 1) == 1) ? altLeft : (altLeft | altRight), altRight, caps);
				
				if (ch == null) {
					// This is the case where we didn't have a non-null ALT* match, so we need to try the
					// system generic unicode chart.
					
					int unicodeChar = event.getUnicodeChar();
					
					// A pending dead key is committed before the system character, for example "^"
					// then "x" becomes "^x"; the key is consumed only when the system gave a
					// character.
					if (deadKey != 0 && action == KeyEvent.ACTION_DOWN) {
						if (unicodeChar != 0) {
							commitString("" + deadKey + (char)unicodeChar);
						}
						deadKey = 0;
						return unicodeChar != 0;
					}
					
					if (unicodeChar != 0 && action == KeyEvent.ACTION_DOWN && keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_Z) {

						commitString("" + (char)unicodeChar);
						return true;
					}
					
					return false;
				} else if (ch == '\uffff') {
					// null key: only flushes a pending dead key
					if (deadKey != 0 && action == KeyEvent.ACTION_DOWN) {
						commitString("" + deadKey);
						deadKey = 0;
					}
					return true;
				}
				
				// For example, with '^' pending and ch 'e', the circumflex map turns it into 'ê';
				// with no match both characters go out as typed.
				if ((metaFlags & 2) == 2 && action == KeyEvent.ACTION_DOWN) {
					if (deadKey != 0) {
						Map accentMap = (Map)accentMaps.get(deadKey);
						if (accentMap.containsKey(ch)) {
							ch = (Character)accentMap.get(ch);
						} else {
							commitString("" + deadKey + ch);
							// Setting action to -1 makes the switch below commit nothing, since
							// the text was already written or held as a dead key.
							action = -1;
						}
						deadKey = 0;						
					} else {
						// Only a first press can start a dead key, so holding the key does not
						// start one again on each repeat.
						if (count == 0 && accentMaps.containsKey(ch)) {
							deadKey = ch;
							action = -1;
						}
					}
				}
				
				switch (action) {
				case KeyEvent.ACTION_DOWN:
					commitString("" + ch);
					break;
				}
				
				return true;
			}
		}
		
		// Keys missing from the keymap use the system's own character, with the same dead-key and
		// range rules as the null case above.
		int displayChar = event.getUnicodeChar();
		
		if (deadKey != 0 && action == KeyEvent.ACTION_DOWN) {
			if (displayChar != 0) {
				commitString("" + deadKey + (char)displayChar);
			}
			deadKey = 0;
			return displayChar != 0;
		}
		
		// Only key codes from KEYCODE_0 to KEYCODE_Z are committed this way; everything else
		// returns false and goes to the default handling.
		if (displayChar != 0 && action == KeyEvent.ACTION_DOWN && keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_Z) {
			commitString("" + (char)displayChar);
			return true;
		}
			
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean consumed = false;
		// Masking the action keeps the pointer index bits from hiding ACTION_DOWN.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// A touch while backPending is set is consumed and goes to the view's back handling
			// instead of a key press.
			if (backPending) {
				keyboardView.handleBack();
				backPending = false;
				consumed = true;
			}
			break;
			
		default:
			break;
		}
		return consumed;
	}
}
