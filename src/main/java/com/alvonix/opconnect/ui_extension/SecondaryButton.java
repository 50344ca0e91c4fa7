/*
 * A button that starts with the secondary look and can switch between secondary and primary
 * styling, each either active or inactive, with the styling done by its own UiManager. Every
 * change goes through setState: active applies the chosen look and enables the button, inactive
 * hands off to onButtonClicked for the inactive look. Each constructor runs initialize after
 * super, so _uiMgr exists before the first setState call.
 */
package com.alvonix.opconnect.ui_extension;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * See PrimaryButton class.
 * @see com.alvonix.opconnect.ui_extension.PrimaryButton
 */

public class SecondaryButton extends AppCompatButton {

    private UiManager _uiMgr;
    private boolean _isSecondary;

    public SecondaryButton(Context context) {
        super(context);
        initialize();
    }

    private void initialize() {
        _uiMgr = new UiManager();
        // Set before setState(true) so the first styling applied is the secondary one.
        _isSecondary = true;
        setState(true);
    }

    public SecondaryButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public SecondaryButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    /**
     * The flag changes before setState so the reapplied look matches the new kind.
     */
    public void changeToPrimary(boolean active) {
        _isSecondary = false;
        setState(active);
    }
    public void changeToSecondary(boolean active) {
        _isSecondary = true;
        setState(active);
    }

    // The "state" of the button is whether it is active.
    public synchronized void setState(boolean active) {
        // Only the active branch calls setEnabled; the inactive branch leaves it as it was.
        if (active) {
            if (_isSecondary) {
                _uiMgr.setToSecondaryButton(this);
            } else {
                _uiMgr.setToPrimaryButton(this);
            }
            setEnabled(true);
        } else {
            onButtonClicked();
        }
    }

    public void testForActiveState(boolean condition) {
        if (condition) {
            setState(true);
        } else {
            setState(false);
        }
    }

    /**
     * Called once a button has been clicked to neutralize the button
     */
    public synchronized void onButtonClicked() {
        _uiMgr.setToInactiveButton(this);
    }
}
