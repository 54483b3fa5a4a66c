package com.drarevan.lib.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

/**
 * An ImageButton that darkens while pressed and shows one of two image resources depending on its
 * selection state.
 */
public class CustomToggleImageButton extends ImageButton implements View.OnTouchListener {

	/*
	 * Base graphic resource ids to use
	 */
	private int isSelectedResID = -1;
	/**
	 * Both ids stay -1 until setImagesForSelectionStates is called.
	 */
	private int isNotSelectedResID = -1;
	
	/** used in state changes **/
	private boolean isSelected = false;
	
	/*
	 * This boolean determines whether the selected state of the button will be toggled with each click.
	 * This means that some external thing does not need to be involved every click and tell the button what state it is in.
	 * DEFAULTS TO FALSE
	 */
	private boolean willChangeImageOnTap = false;

	public CustomToggleImageButton(Context context) {
		super(context);
		init();
	}

	public CustomToggleImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CustomToggleImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		super.setOnTouchListener(this);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			this.setColorFilter(Color.argb(150, 0, 0, 0));
			break;

		case MotionEvent.ACTION_CANCEL:
			this.setColorFilter(Color.argb(0, 155, 155, 155));
			break;

		case MotionEvent.ACTION_UP:
			// Zero alpha makes this filter leave the image unchanged; the RGB values have no
			// visible effect.
			this.setColorFilter(Color.argb(0, 155, 155, 155));
			
			// Selection flips only on ACTION_UP and only after setWillChangeImageOnTap(true).
			// Otherwise the caller sets the state with setIsSelected.
			if (willChangeImageOnTap) {
				//toggle selection state
				isSelected = isSelected ? false : true;
				
				//update image with new state
				updateBtnImgState();
			}
			break;
		}

		return super.onTouchEvent(event);
	}
	
	@Override
	/**
	 * Sets whether the button is newly a enabled or disabled view. True if the the button is enabled.
	 * @param enabled
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		if (enabled) {
			this.setColorFilter(Color.argb(0, 155, 155, 155));
		} else {
			this.setColorFilter(Color.argb(150, 0, 0, 0));
		}
	}
	
	/*
	 * Enabled with depressed option so you can keep the color filter from changing if desired.
	 */
	public void setEnabledWithColorOption(boolean enabled, boolean shouldChangeColor) {
		super.setEnabled(enabled);

		// When shouldChangeColor is false, the current filter is left as it is.
		if (shouldChangeColor) {
			this.setColorFilter(enabled ? Color.argb(0, 155, 155, 155) : Color.argb(150, 0, 0, 0));
		} 
	}
	
	/**
	 * Set the resource id for the btn notSelected and selected states
	 * @param isSelectedID
	 * @param isNotSelectedID
	 */
	public void setImagesForSelectionStates(int isSelectedID, int isNotSelectedID) {
		this.isSelectedResID = isSelectedID;
		this.isNotSelectedResID = isNotSelectedID;
		// The image is applied at once using the current isSelected.
		updateBtnImgState();
	}
	
	/**
	 * Tell the button it's curr state
	 * @param selected
	 */
	public void setIsSelected(boolean selected) {
		this.isSelected = selected;
		updateBtnImgState();
	}
	
	/**
	 * Returns the state of the toggle button. True if toggle is on.
	 * @return True if the button is selected.
	 */
	public boolean getIsSelected() {
		return isSelected;
	}
	
	/*
	 * Tells the button whether it should update its state and image with each click.
	 * DEFAULTS TO FALSE
	 */
	public void setWillChangeImageOnTap(boolean willToggle) {
		this.willChangeImageOnTap = willToggle;
	}
	
	/*
	 * button has a state and that state will change
	 */
	private void updateBtnImgState() {
		// Every state change replaces the image by resource id, so an image set directly is
		// overwritten.
		if(isSelected) {
			this.setImageResource(isSelectedResID);
		} else {
			this.setImageResource(isNotSelectedResID);
		}
	}

}
