package com.drarevan.lib.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.drarevan.lib.R;

/**
 * CustomImageButton
 * 
 * A view that determines whether it is being press or not. When being pressed it shows its depressed drawable,
 * or darkens itself with a color filter, to indicate it is currently being interacted with.
 * 
 */
public class CustomImageButton extends ImageButton implements View.OnTouchListener {

	/** The color filter for when the button is enabled. **/
	private static final int NORMAL_COLOR = Color.argb(0, 255, 255, 255);
	/** The color filter for when the button is disabled. **/
	private static final int DISABLED_COLOR = Color.argb(150, 0, 0, 0);

	/** The normal drawable that is displayed when the button is enabled **/
	private Drawable normalDrawable;
	/** The drawable that is displayed when the button is currently being pressed. **/
	private Drawable depressedDrawable;
	/** A flag to indicate whether the button has another drawable to display when it is pressed or not. **/
	private boolean hasDepressedDrawable = false;

	public CustomImageButton(Context context) {
		super(context);
		init(null);
	}

	public CustomImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public CustomImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		super.setOnTouchListener(this);
		// This is captured at construction, so on ACTION_UP it replaces any image set later
		// whenever a depressed drawable exists.
		normalDrawable = this.getDrawable();
		// Load the depressedDrawable from the xml that was used to inflate
		if (attrs != null) {
			TypedArray attrArray = this.getContext().obtainStyledAttributes(attrs, R.styleable.CustomImageButton);
			depressedDrawable = attrArray.getDrawable(R.styleable.CustomImageButton_depressedImageState);
			attrArray.recycle();

			hasDepressedDrawable = depressedDrawable != null;
		}
	}

	@Override
	public void setEnabled(boolean isEnabled) {
		super.setEnabled(isEnabled);

		if (isEnabled) {
			// setColorFilter(int) uses SRC_ATOP. NORMAL_COLOR has zero alpha and leaves the image
			// unchanged. DISABLED_COLOR is black at alpha 150 of 255, about 59%, which darkens it.
			this.setColorFilter(NORMAL_COLOR);
		} else {
			this.setColorFilter(DISABLED_COLOR);
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (hasDepressedDrawable) {
				this.setImageDrawable(depressedDrawable);
			} else {
				// Without a depressed drawable, a pressed button looks the same as a disabled one.
				this.setColorFilter(DISABLED_COLOR);
			}
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:

			if (hasDepressedDrawable) {
				this.setImageDrawable(normalDrawable);
			} else {
				this.setColorFilter(NORMAL_COLOR);
			}
			break;
		}

		// Forwards to onTouchEvent so clicks still fire. A true result consumes the event.
		return super.onTouchEvent(event);
	}

}
