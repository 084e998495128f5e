/*
 * Keyboard view with key previews disabled in both constructors, a helper that paints a diagonal
 * two-colour gradient as the background, and a long-press hook that records its outcome in
 * IMECore.backPending.
 */
package com.garnelix.keyboard.look_ten;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

public class LookKeyboardView extends KeyboardView {
	public LookKeyboardView (Context context, AttributeSet attrs) {
		super (context, attrs);
		setPreviewEnabled(false);
	}
	
	public LookKeyboardView (Context context, AttributeSet attrs, int defStyle) {
		super (context, attrs, defStyle);
		setPreviewEnabled(false);
	}
	 
	/**
	 * Forces full opacity and adds 76.5 to each colour channel, capped at 255 and truncated to
	 * int. For example, 0x336699 gives red 127, green 178 and blue 229.
	 */
	private int brighten(int color) {
		final float BRIGHTEN_FACTOR = 76.5F;
		int components[] = {255, Color.red(color), Color.green(color), Color.blue(color)};
		for (int i = 1; i <= 3; ++i) {
			components[i] = Math.min(255, (int) (components[i] + BRIGHTEN_FACTOR));
		}
		return Color.argb(components[0], components[1], components[2], components[3]);
	}
	
	/**
	 * size holds height first and width second. The gradient runs from the top-left corner in the
	 * given colour to the bottom-right corner in its brightened form, clamped beyond the ends.
	 * createBitmap throws if either dimension is zero or negative.
	 */
	void drawGradientBackground(int hexColor, int[] size) {
		final int HEIGHT = 0;
		final int WIDTH = 1;
		Bitmap bitmap = Bitmap.createBitmap(size[WIDTH], size[HEIGHT], Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		
		int hexColorBrightened = brighten(hexColor);
		Paint gradientPaint = new Paint();
		LinearGradient gradient = new LinearGradient (0, 0, size[WIDTH], size[HEIGHT], hexColor, hexColorBrightened, Shader.TileMode.CLAMP);
		gradientPaint.setShader(gradient);
		canvas.drawPaint(gradientPaint);
		
		setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
	}

	@Override
	protected boolean onLongPress(Keyboard.Key popupKey) {
		// The base class result is stored in IMECore.backPending as well as returned, so that flag
		// is true exactly when the base class handled the long press.
		IMECore.backPending = super.onLongPress(popupKey);
		return IMECore.backPending;
	}
	
}
