/*
 * Switch whose thumb and track are tinted from a base colour: the UiManager border colour at
 * construction, or any colour later passed to setThumbColor. The checked state uses the base
 * colour and the unchecked state the light gray resource. The track uses the same RGB values at
 * about half opacity.
 */
package com.alvonix.opconnect.ui_extension;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.alvonix.opconnect.R;

public class CustomizedSwitch extends SwitchCompat {

	private UiManager _uiMgr;

	public CustomizedSwitch(Context context) {
		super(context);
		initialize(context);
	}

	public CustomizedSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public CustomizedSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize(context);
	}

	/**
	 * Public and called by every constructor, so calling it again resets the colours to the
	 * UiManager defaults.
	 */
	public void initialize(Context context)	{

		_uiMgr = new UiManager();

		int borderColor = _uiMgr.getBorderColor();
		int disabledColor = ContextCompat.getColor(context, R.color.colorLightGray);

		// Define track colors
		int enabledTrackColor = Color.argb(127,
				Color.red(borderColor),
				Color.green(borderColor),
				Color.blue(borderColor));

		// Like the enabled track colour above, alpha 127 of 255 keeps the RGB values at about 50%
		// opacity; a base colour of 0xFF2196F3 gives 0x7F2196F3.
		int disabledTrackColor = Color.argb(127,
				Color.red(disabledColor),
				Color.green(disabledColor),
				Color.blue(disabledColor));

		// Assign the new colors...
		DrawableCompat.setTintList(getThumbDrawable(), new ColorStateList(
				new int[][]{
						new int[]{android.R.attr.state_checked}, // checked
						new int[]{}                              // unchecked
				},
				new int[]{
						borderColor,
						ContextCompat.getColor(getContext(), R.color.colorLightGray)
				}
		));

		// Assign the new colors...
		DrawableCompat.setTintList(getTrackDrawable(), new ColorStateList(
				new int[][]{
						new int[]{android.R.attr.state_checked}, // checked
						new int[]{}                              // unchecked
				},
				new int[]{
						enabledTrackColor,
						disabledTrackColor
				}
		));
	}

	/**
	 * Rebuilds both tint lists, so the track's checked colour also changes to the given colour at
	 * half opacity. The empty state set matches any state, so it must stay after state_checked or
	 * it would win for every state.
	 */
	public void setThumbColor(Context context, int color) {

		int disabledColor = ContextCompat.getColor(context, R.color.colorLightGray);
		int enabledTrackColor = Color.argb(127,
				Color.red(color),
				Color.green(color),
				Color.blue(color));

		// The unchecked track colour does not depend on the argument and comes out the same as in
		// initialize.
		int disabledTrackColor = Color.argb(127,
				Color.red(disabledColor),
				Color.green(disabledColor),
				Color.blue(disabledColor));

		// Assign the new colors...
		DrawableCompat.setTintList(getThumbDrawable(), new ColorStateList(
				new int[][]{
						new int[]{android.R.attr.state_checked}, // checked
						new int[]{}                              // unchecked
				},
				new int[]{
						color,
						ContextCompat.getColor(getContext(), R.color.colorLightGray)
				}
		));

		// Assign the new colors...
		DrawableCompat.setTintList(getTrackDrawable(), new ColorStateList(
				new int[][]{
						new int[]{android.R.attr.state_checked}, // checked
						new int[]{}                              // unchecked
				},
				new int[]{
						enabledTrackColor,
						disabledTrackColor
				}
		));
	}
}
