/*
 * Builds a soft keyboard from an XML layout and replaces most key labels with bitmaps drawn when
 * the key is created. Keyboard's parser calls createKeyFromXml once per key. That method sorts
 * keys by their first code and their label, then hands each to a draw helper that returns a
 * transparent bitmap of the key's size; the bitmap becomes the icon and the text label is cleared.
 * Enter keys (code 10) are only remembered during parsing, and updateEnterKeyLabel must be called
 * later with the editor's options to label them. drawTextLabel sets keyHeight and keyWidth, and
 * later icon and indicator placement reads them, so the order of keys in the layout affects where
 * those marks land.
 */
package com.garnelix.keyboard.look_ten;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.view.Surface;
import android.view.inputmethod.EditorInfo;

public class IconKeyboard extends Keyboard {
	/**
	 * Size of the last key whose label has at most three characters drawn by drawTextLabel. Both
	 * stay zero until such a key is drawn, and zero disables the right-edge placement in
	 * drawLabeledIcon and drawIndicator.
	 */
	private int keyHeight = 0;
	private int keyWidth = 0;

	// the "enter" keys whose label follows the editor action
	private Keyboard.Key[] enterKeys;

	// number of stored "enter" keys
	private int enterKeyCount;

	/**
	 * Adds 30% of full scale (76.5, truncated after the add) to each RGB channel, caps the result
	 * at 255, and forces full opacity. For example, a channel of 200 becomes min(255, 276) = 255,
	 * and 100 becomes 176.
	 */
	private int lightenColor(int color) {
		// convert to ARGB
		int[] comp = { 255, Color.red(color), Color.green(color),
				Color.blue(color) };

		float temp = 0;
		for (int i = 1; i <= 3; i++) {
			temp = comp[i];
			temp += (255 * 0.3);
			comp[i] = (Math.min(255, (int) temp));
		}

		return Color.argb(comp[0], comp[1], comp[2], comp[3]);
	}

	/**
	 * Centres the key's XML icon, keeping the size of its current bounds, then draws a small
	 * lightened label toward the lower right and adds the indicator. The icon must be non-null and
	 * already have bounds, because their width and height decide the drawn size.
	 */
	private Bitmap drawLabeledIcon(Drawable icon, String label, int width,
			int height, Resources rsrc) {
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		// get width and height of the icon:
		int iconWidth = icon.getBounds().width();
		int iconHeight = icon.getBounds().height();
		// calculate icon bounds:
		icon.setBounds(width / 2 - iconWidth / 2, height / 2 - iconHeight / 2,
				width / 2 + iconWidth / 2, height / 2 + iconHeight / 2);
		icon.draw(canvas);

		Paint paint = createLabelPaint(rsrc);
		if (label == null) {
			// A missing label falls back to a single fixed letter so that drawText always gets
			// text.
			label = "H";
		}

		boolean isVertical = (IMECore.displayOrientation == Surface.ROTATION_90)
				|| (IMECore.displayOrientation == Surface.ROTATION_270);
		int x = 0;
		// The baseline sits at seven eighths of the height, less a quarter of the 15.6 text size.
		// For a 100-pixel key that is (int)(50 + 37 - 3.9) = 83.
		int y = (int) ((height / 2) + ((height * 3) / 8) - (15.6f / 4));
		// The label goes 28 pixels in from the right edge only when the display is not rotated 90
		// or 270 and this key is larger, in either dimension, than the last recorded text key.
		// Otherwise it goes at about three quarters of the width, less one.
		if (!isVertical
				&& ((keyHeight < height || keyWidth < width)
						&& keyHeight != 0 && keyWidth != 0)) {
			x = width - 28;

		} else {
			x = width / 2 + width / 4 - 1;
		}

		paint.setTextSize(15.6f);
		paint.setColor(lightenColor(rsrc
				.getColor(R.color.virtue_default_key_color)));
		canvas.drawText(label, x, y, paint);

		drawIndicator(canvas, width, height, rsrc, isVertical);
		return bmp;
	}

	/**
	 * Draws the label as a size-36 glyph from a font bundled in the assets, centred horizontally
	 * with the baseline 8 pixels below mid-height. The typeface is loaded from the assets on every
	 * call.
	 */
	private Bitmap drawFontIcon(String label, int width, int height,
			Resources rsrc) {
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		Paint paint = createLabelPaint(rsrc);
		Typeface typeFace = Typeface.createFromAsset(rsrc.getAssets(),
				"fonts/BGicons.ttf");
		paint.setTypeface(typeFace);
		paint.setTextSize(36);

		canvas.drawText(label, width / 2, height / 2 + 8, paint);
		return bmp;
	}

	private Bitmap drawTextLabel(String label, int width, int height,
			boolean drawIndicator, boolean verticalOffset, Resources rsrc) {
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		// The size starts at the paint default of 26 and shrinks per label. A rotated Tab drops to
		// 65% (16.9) and shifts 2 pixels right, J drops to 80% and rises one pixel, and any other
		// label of three or more characters drops to 80% (20.8).
		float textSize = 26.0f;
		int x = width / 2;
		int y = height / 2;
		boolean isVertical = (IMECore.displayOrientation == Surface.ROTATION_90)
				|| (IMECore.displayOrientation == Surface.ROTATION_270);

		if (label.equals("Tab") && isVertical) {
			// tab key
			x += 2;
			textSize *= 0.65;

		} else if (label.equals("J")) {
			textSize *= 0.8;
			y--;

		} else if (label.length() >= 3) {
			textSize *= 0.8;
		}

		// Only short labels record their key size, which icon and indicator placement later
		// compare against.
		if (label.length() <= 3) {
			keyHeight = height;
			keyWidth = width;
		}

		// The text is drawn a third of the text size below mid-height so the glyphs look
		// vertically centred. At size 26 on a 60-pixel key, the baseline is 30 + 8.67.
		Paint paint = createLabelPaint(rsrc);

		// set the text size:
		if (textSize != 26.0f) {
			paint.setTextSize(textSize);
		}

		// write a letter:
		canvas.drawText(label, x, y + textSize / 3, paint);

		// draw indicator if it's needed
		if (drawIndicator) {
			drawIndicator(canvas, width, height, rsrc, isVertical);
		}

		return bmp;
	}

	/**
	 * Every label bitmap starts from this paint: centred alignment, anti-aliasing, the default key
	 * colour and size 26. Callers then override the size, colour or typeface as needed.
	 */
	private Paint createLabelPaint(Resources rsrc) {
		// create paint object and draw text
		// TODO: is it worth to assign "typeface" and "textalign" at once to
		// avoid of two assignment operation?
		Paint paint = new Paint();
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setAntiAlias(true);
		paint.setColor(rsrc.getColor(R.color.virtue_default_key_color));
		paint.setTextSize(26.0f);
		paint.setTypeface(Typeface.create("Arial", Typeface.NORMAL));

		return paint;
	}

	/**
	 * Places the indicator as a 10x10 square whose bottom edge is the baseline drawLabeledIcon
	 * uses. Under the same size test as there, it sits 20 pixels from the right edge; otherwise it
	 * sits at about five sixths of the width, less one. When rotated, it moves 3 more pixels left.
	 */
	private void drawIndicator(Canvas canvas, int width, int height,
			Resources rsrc, boolean isVertical) {

		Drawable d = rsrc.getDrawable(R.drawable.indicator);

		int y = (int) ((height / 2) + ((height * 3) / 8) - (15.6f / 4));
		int x = (!isVertical && ((keyHeight < height || keyWidth < width)
				&& keyHeight != 0 && keyWidth != 0)) ? width - 20
				: width / 2 + width / 3 - 1;

		// fix position
		if (isVertical) {
			x = x - 3;
		}
		d.setBounds(x, y - 10, x + 10, y);
		d.draw(canvas);
	}

	/**
	 * Needs a label of at least three characters. The first character is drawn large in the centre
	 * and the third small and lightened near the top right; the second is not drawn.
	 */
	private Bitmap drawTwoCharLabel(String label, int width, int height,
			Resources rsrc) {
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		// create paint object and draw text:
		Paint paint = createLabelPaint(rsrc);

		// write a big letter:
		canvas.drawText(label.charAt(0) + "", width / 2, (height / 2) + 8,
				paint);

		paint.setTextSize(15.6f);
		paint.setColor(lightenColor(rsrc
				.getColor(R.color.virtue_default_key_color)));

		// draw letter in the corner
		int cornerX = width / 2 + width / 3 - 2;
		// For a 100-pixel key the corner baseline is 15.6 + (50 - 37) = 28.6, using integer
		// division for the height terms.
		float cornerY = 15.6f + (height / 2 - (height * 3) / 8);
		canvas.drawText(label.charAt(2) + "", cornerX, cornerY, paint);

		return bmp;
	}

	/**
	 * Shrinks the font only when the label at size 26, plus 40 pixels of margin, is wider than the
	 * key. It then scales the text to a width of width - 30. For example, 100-pixel text on a
	 * 120-pixel key gives a ratio of 90/100 and a size of 23.4.
	 */
	private Bitmap drawFittedLabel(String label, int width, int height,
			Resources rsrc) {
		float textSize = 26.0f;

	 	Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		Paint paint = createLabelPaint(rsrc);

		// calculate the proper size of the font.
		float defaultTextLength = paint.measureText(label);
		if (defaultTextLength + 40.0f > width) {
			// just a fit width value
			float ratio = (width - 30.0f) / defaultTextLength;
			textSize = textSize * ratio;
			paint.setTextSize(textSize);
		}

		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(label, width / 2, height / 2 + textSize / 3, paint);

		return bmp;
	}

	public IconKeyboard(Context context, int xmlLayoutResId) {
		super(context, xmlLayoutResId);
	}

	/**
	 * Gives each recorded enter key a bitmap label chosen from the editor's IME options. Call it
	 * after the layout is parsed and whenever the target editor changes. It returns at once when
	 * parsing found no enter key.
	 */
	void updateEnterKeyLabel(Resources rsrc, int optionEditorInfo) {
		// Replace the "enter" key with nice looking key
		// Because the length of title is not known (localized), we need to
		// calculate it fly
		// calculate by the method measureText what width is needed

		// bail out straight away if the keys are not initialized.
		if (this.enterKeys == null || this.enterKeys[0] == null) {
			return;
		}

		// Masking keeps only the action bits and the no-enter-action flag. When that flag is set,
		// the value matches no case, so the plain enter label is used; actions without their own
		// case fall back to it too.
		int maskedOptionEditorInfo = optionEditorInfo
				& (EditorInfo.IME_FLAG_NO_ENTER_ACTION | EditorInfo.IME_MASK_ACTION);
		String label;
		switch (maskedOptionEditorInfo) {
		case EditorInfo.IME_ACTION_GO:
			label = rsrc.getText(R.string.label_go_key).toString();
			break;

		case EditorInfo.IME_ACTION_NEXT:
			label = rsrc.getText(R.string.label_next_key).toString();
			break;

		case EditorInfo.IME_ACTION_SEARCH:
			label = rsrc.getText(R.string.label_search_key).toString();
			break;

		case EditorInfo.IME_ACTION_SEND:
			label = rsrc.getText(R.string.label_send_key).toString();
			break;

		case EditorInfo.IME_ACTION_NONE:
		default:
			label = rsrc.getText(R.string.label_enter_key).toString();
		}

		// fitting expects all keys to change label.
		if (this.enterKeys[0] != null) {
			this.enterKeys[0].label = null;
			this.enterKeys[0].icon = new BitmapDrawable(rsrc, drawFittedLabel(label,
					this.enterKeys[0].width, this.enterKeys[0].height, rsrc));
		}

		if (this.enterKeys[1] != null) {
			this.enterKeys[1].label = null;
			this.enterKeys[1].icon = new BitmapDrawable(rsrc, drawFittedLabel(label,
					this.enterKeys[1].width, this.enterKeys[1].height, rsrc));
		}
	}

	/**
	 * Keyboard calls this once per key while parsing the layout. The key's first code, and for
	 * most codes its label, pick the rendering. The drawn icon replaces the cleared label, so the
	 * stock key view shows only the bitmap.
	 */
	@Override
	protected Key createKeyFromXml(Resources rsrc, Row parent, int x, int y,
			XmlResourceParser parser) {
		// let's create key from parser
		Keyboard.Key tempKey = new Keyboard.Key(rsrc, parent, x, y, parser);

		String label = null;
		boolean hasPopup = false;

		// here we are going to handle some extra important keys
		if (tempKey.codes[0] == 10) {
			// "enter" key: its label is set later by updateEnterKeyLabel
			if (this.enterKeys == null) {
				this.enterKeys = new Keyboard.Key[2];
				this.enterKeyCount = 0;
			}
			// The array holds at most two enter keys; any further ones are returned unchanged but
			// never relabelled.
			if (enterKeyCount < 2) {
				this.enterKeys[enterKeyCount++] = tempKey;
			}

		} else {
			// IMPORTANT: don't forget that space is a keycode too! (although
			// it has label also)
			switch (tempKey.codes[0]) {
			// Code -23 gets a centred text label with the indicator mark.
			case -23:
				label = (String) tempKey.label;
				tempKey.label = null;
				tempKey.icon = new BitmapDrawable(rsrc, drawTextLabel(label,
						tempKey.width, tempKey.height, true, true, rsrc));
				break;

			// Code -13 keeps its XML icon and draws its label beside it.
			case -13:
				label = (String) tempKey.label;
				tempKey.label = null;
				tempKey.icon = new BitmapDrawable(rsrc, drawLabeledIcon(
						tempKey.icon, label, tempKey.width, tempKey.height, rsrc));
				break;

			// These codes, plus delete and shift, draw their label as a glyph in the asset icon
			// font.
			case -12:
			case -11:
			case -10:
			case Keyboard.KEYCODE_DELETE:
			case Keyboard.KEYCODE_SHIFT:
				label = (String) tempKey.label;
				tempKey.label = null;
				tempKey.icon = new BitmapDrawable(rsrc, drawFontIcon(label,
						tempKey.width, tempKey.height, rsrc));
				break;

			// The space key keeps its XML label and icon untouched.
			case 32:
				// space button
				break;

			// Other keys are sorted by label. Tab and five-character labels become plain text
			// without the indicator. Three-character labels become a large character with a small
			// corner character. Anything else becomes centred text.
			default:
				if (tempKey.label.equals("Tab")) {
					label = (String) tempKey.label;
					tempKey.label = null;
					tempKey.icon = new BitmapDrawable(rsrc, drawTextLabel(label,
							tempKey.width, tempKey.height, false, true, rsrc));

				} else if (tempKey.label.length() == 5) {
					label = (String) tempKey.label;
					tempKey.label = null;
					tempKey.icon = new BitmapDrawable(rsrc, drawTextLabel(label,
							tempKey.width, tempKey.height, false, true, rsrc));

				} else if (tempKey.label.length() == 3) {
					label = (String) tempKey.label;
					tempKey.label = null;
					tempKey.icon = new BitmapDrawable(rsrc, drawTwoCharLabel(
							label, tempKey.width, tempKey.height, rsrc));

				} else {
					label = (String) tempKey.label;
					tempKey.label = null;
					// The indicator is drawn only for keys that define popup characters.
					hasPopup = tempKey.popupCharacters != null;
					tempKey.icon = new BitmapDrawable(rsrc, drawTextLabel(label,
							tempKey.width, tempKey.height, hasPopup, false, rsrc));
				}
				break;
			}
		}
		return tempKey;
	}
}
