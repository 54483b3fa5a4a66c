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
import android.widget.TextView;

import com.drarevan.lib.R;

/**
 * CustomTextViewDrawable
 * 
 * An extension of the default Android Textview that handles changing the drawables depending on
 * when the texview is pressed or not.
 * 
 */
public class CustomTextViewDrawable extends TextView implements View.OnTouchListener {

	/** The normal drawablea that is applied to the textview when in the normal state. **/
	private Drawable normalBackground;
	/** The drawable that is applied to the button when it is being pressed. **/
	private Drawable depressedBackground;
	/** Determines whether the view has an alternative drawable to apply when the view is being pressed. **/
	private boolean hasDepressedDrawable = false;
	/** Creates a lightingcolorfilter. **/
	private static final LightingColorFilter DEPRESSED_FILTER;
	/** Caches loaded typefaces by font file name. **/
	private static LruCache<String, Typeface> sTypefaceCache = new LruCache<String, Typeface>(12);

	/**
	 * Set depressed filter
	 */
	static {
		// Multiplies each RGB channel by 0x88/0xff and adds 1 to blue. For example, white 0xffffff
		// becomes 0x888889.
		DEPRESSED_FILTER = new LightingColorFilter(0xff888888, 0x000001);
	}

	public CustomTextViewDrawable(Context context) {
		super(context);
		init(null);
	}

	public CustomTextViewDrawable(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public CustomTextViewDrawable(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	/**
	 * Inits the view.
	 * @param attrs The attributes from the styled attributes passed into the view.
	 */
	private void init(AttributeSet attrs) {
		// The view listens to itself; replacing the listener through setOnTouchListener drops the
		// pressed-state handling.
		super.setOnTouchListener(this);
		// This is captured once and restored on ACTION_UP, overriding any background set later.
		normalBackground = this.getBackground();
		if (attrs != null) {
			TypedArray attrArray = this.getContext().obtainStyledAttributes(
					attrs, R.styleable.CustomButton);
			try {
				// Obtains the depressed background value from the resources values
				depressedBackground = attrArray
						.getDrawable(R.styleable.CustomButton_depressedBackground);
				
				String fontFileName = attrArray
						.getString(R.styleable.CustomButton_cb_typeface);
				// Skipped in the layout editor. The file is read from assets/fonts/<name> and
				// cached with the other instances.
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
				// Runs in finally, so the TypedArray is returned even if createFromAsset throws.
				attrArray.recycle();
			}
			hasDepressedDrawable = depressedBackground != null;
		}
	}

	/*
	 * If the Android SDK version is less than JELLY_BEAN then use the deprecated method to setting backgrounds.
	 * Else use the new setBackground method.
	 */
	@SuppressLint("NewApi")
	private void setMyBackground(Drawable drawable) {
		// setBackground exists only from JELLY_BEAN on; older versions need the deprecated call.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			this.setBackgroundDrawable(drawable);
		} else {
			this.setBackground(drawable);
		}
	}

	@Override
	/**
	 * Sets whether the button is newly a enabled or disabled view. True if the the button is enabled.
	 * @param enabled
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		if (enabled) {
			// getCompoundDrawables returns four slots: left, top, right and bottom. Empty slots
			// are null and skipped. Only these drawables are filtered, never the background.
			for (int i = 0; i < this.getCompoundDrawables().length; i++) {
				Drawable drawable = this.getCompoundDrawables()[i];
				if (drawable != null) {
					this.getCompoundDrawables()[i].setColorFilter(null);
				}
			}
		} else {

			for (int i = 0; i < this.getCompoundDrawables().length; i++) {
				Drawable drawable = this.getCompoundDrawables()[i];
				if (drawable != null) {
					this.getCompoundDrawables()[i].setColorFilter(DEPRESSED_FILTER);
				}
			}
		}
	}

	@Override
	/**
	 * When the button is touched the drawable is change to a drawable which indicates the button is now being pressed.
	 * When the touch is released or cancelled the drawable is changed back to the original drawable.
	 * 
	 */
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// With a depressed drawable, only the background swaps and compound drawables stay
			// unfiltered. Without one, the compound drawables darken and the background stays.
			if (hasDepressedDrawable) {
				this.setMyBackground(depressedBackground);
			} else {
				for (int i = 0; i < this.getCompoundDrawables().length; i++) {
					Drawable drawable = this.getCompoundDrawables()[i];
					if (drawable != null) {
						this.getCompoundDrawables()[i].setColorFilter(DEPRESSED_FILTER);
					}
				}
			}
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:

			if (hasDepressedDrawable) {
				this.setMyBackground(normalBackground);

			} else {

				for (int i = 0; i < this.getCompoundDrawables().length; i++) {
					Drawable drawable = this.getCompoundDrawables()[i];
					if (drawable != null) {

						this.getCompoundDrawables()[i].setColorFilter(null);
					}
				}
			}
			break;
		}

		// Forwards to onTouchEvent so clicks still fire. A true result consumes the event.
		return super.onTouchEvent(event);
	}

}
