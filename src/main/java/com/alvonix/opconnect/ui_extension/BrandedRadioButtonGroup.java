/*
 * Radio group that tints its buttons with the UiManager border colour when enabled and black when
 * disabled. It retints its child views whenever check runs. A separate id-to-button map, filled by
 * addRadioButton, lets radioButtonIsSelected set the checked state of the registered buttons
 * directly and then retint them.
 */
package com.alvonix.opconnect.ui_extension;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.HashMap;

public class BrandedRadioButtonGroup extends RadioGroup{

    private UiManager _uiMgr;
    private HashMap<Integer, RadioButton> _radioButtonList;
    private ColorStateList _colorStateList;

    private void initialize() {

        _uiMgr = new UiManager();
        _radioButtonList = new HashMap<Integer, RadioButton>();
        // ColorStateList takes the first state set that matches, so a disabled button gets black
        // and an enabled one the border colour; the colour is read once, at construction.
        _colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_enabled},
                },
                new int[] {
                        // Disabled state
                        Color.BLACK,
                        // Enabled state, application default.
                        _uiMgr.getBorderColor()
                }
        );
    }

    public BrandedRadioButtonGroup(Context context) {
        super(context);
        initialize();
    }

    public BrandedRadioButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    @Override
    public void check(int id){

        // Call base implementation to change state
        super.check(id);

        // Go through all child radio buttons.
        for (int i = 0 ; i < super.getChildCount() ; i++) {

            // Assumes every child view is a RadioButton.
            RadioButton radioButton = (RadioButton) getChildAt(i);

            // Tint the selected/unselected image
            radioButton.setButtonTintList(_colorStateList);
            radioButton.invalidate();
        }
    }

    /**
     * A repeated id replaces the button stored earlier; the map is kept apart from the group's
     * child views.
     */
    public void addRadioButton(int id, RadioButton button) {
        _radioButtonList.put(id, button);
    }

    /**
     * An id that was never registered leaves every registered button unchecked.
     */
    public void radioButtonIsSelected(int id) {

        // Unselect all of the radio buttons.
        for (RadioButton button : _radioButtonList.values()) {
            button.setChecked(false);
        }

        // Check for the radio button which is supposed to be selected.
        if (_radioButtonList.containsKey(id)) {

            RadioButton rb = _radioButtonList.get(id);
            if (rb != null) {
                rb.setChecked(true);
            }
        }

        // Tint the selected/unselected image.
        for (RadioButton button : _radioButtonList.values()) {
            button.setButtonTintList(_colorStateList);
            button.invalidate();
        }
    }
}
