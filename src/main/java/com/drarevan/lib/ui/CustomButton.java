/*
 * A Button that, while touched, either swaps to an optional pressed background from XML or tints
 * its current background with a shared lighting filter, and can load a custom typeface from the
 * app's assets. Each constructor calls init, which records the starting background, reads the
 * styleable attributes and registers the view as its own touch listener. onTouch then picks
 * between swapping backgrounds and tinting before passing the event to normal button handling.
 */
package com.drarevan.lib.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.drarevan.lib.R;

public class CustomButton extends Button implements View.OnTouchListener {

	private Drawable normalBackground;
	private Drawable depressedBackground;
	private boolean hasDepressedDrawable = false;
	private static final LightingColorFilter DEPRESSED_FILTER;
	/**
	 * Shared by all instances and keyed by font file name, it holds up to 12 typefaces so a font
	 * file is not read again from assets unless it has been evicted.
	 */
	private static LruCache<String, Typeface> sTypefaceCache = new LruCache<String, Typeface>(12);
	
	static {
		DEPRESSED_FILTER = new LightingColorFilter(0xff888888, 0x000001);
	}
	
	public CustomButton(Context context) {
		super(context);
		init(null);
	}
	
	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public CustomButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}
	
	private void init(AttributeSet attrs) {
		super.setOnTouchListener(this);
		// Recorded before any pressed background is shown, so that releasing the touch can restore
		// it.
		normalBackground = getBackground();
		if (attrs != null) {
			TypedArray attrArray = getContext().obtainStyledAttributes(
					attrs, R.styleable.CustomButton);
			try {
				depressedBackground = attrArray
						.getDrawable(R.styleable.CustomButton_depressedBackground);
				String fontFileName = attrArray
						.getString(R.styleable.CustomButton_cb_typeface);
				// An empty name counts as no font, and the layout editor is skipped; for example,
				// "x.ttf" loads "fonts/x.ttf".
				if (fontFileName != null && !"".equals(fontFileName) && !isInEditMode()) {
					Typeface typeface = sTypefaceCache.get(fontFileName);
					if (typeface == null) {
						typeface = Typeface.createFromAsset(getContext().getAssets(),
								"fonts/" + fontFileName);
						sTypefaceCache.put(fontFileName, typeface);
					}
					
					this.setTypeface(typeface);
					this.setPaintFlags(this.getPaintFlags()
							| Paint.SUBPIXEL_TEXT_FLAG);
				}
			} finally {
				// Recycling in finally returns the TypedArray even if loading the font throws.
				attrArray.recycle();
			}
			hasDepressedDrawable = depressedBackground != null;
		}
	}

	@SuppressLint("NewApi")
	private void setMyBackground(Drawable drawable) {
		// setBackground exists only from JELLY_BEAN onward, so older versions use the deprecated
		// call.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			this.setBackgroundDrawable(drawable);
		} else {
			this.setBackground(drawable);
		}
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		Drawable background = this.getBackground();
		if (null == background) {
			return;
		}
		if (enabled) {
			background.setColorFilter(null);
		} else {
			background.setColorFilter(DEPRESSED_FILTER);
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (hasDepressedDrawable) {
				this.setMyBackground(depressedBackground);
			} else {
				Drawable background = this.getBackground();
				if (null != background) {
					background.setColorFilter(DEPRESSED_FILTER);
				}
			}
			break;

		// A cancelled gesture is reset like a release so the button does not stay in its pressed
		// look.
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (hasDepressedDrawable) {
				this.setMyBackground(normalBackground);
			} else {
				Drawable background = this.getBackground();
				if (null != background) {
					background.setColorFilter(null);
				}
			}
			break;
		}

		// The event still goes through the normal button handling, so clicks and pressed state
		// keep working.
		return super.onTouchEvent(event);
	}

}
