package com.alvonix.opconnect.ui_extension;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A button that keeps a consistent primary/secondary look throughout the application.
 * Call onButtonClicked from the event listener to set it to the inactive look so that it
 * cannot be clicked a second time.
 */

public class PrimaryButton extends AppCompatButton {

    private UiManager _uiMgr;
    /**
     * Chooses the primary or secondary look used when the button is active.
     */
    private boolean _isPrimary;

    public PrimaryButton(Context context) {
        super(context);
        initialize();
    }

    private void initialize() {
        _uiMgr = new UiManager();
        _isPrimary = true;
        // Every constructor leaves the button active with the primary look.
        setState(true);
    }

    public PrimaryButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public PrimaryButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    /**
     * Applies the new look at once, or the inactive look when active is false.
     */
    public void changeToSecondary(boolean active) {
        _isPrimary = false;
        setState(active);
    }

    public void changeToPrimary(boolean active) {
        _isPrimary = true;
        setState(active);
    }

    // The "state" of the button is whether it is active.
    public synchronized void setState(boolean active) {
        if (active) {
            // Make it clickable
            if (_isPrimary) {
                _uiMgr.setToPrimaryButton(this);
            } else {
                _uiMgr.setToSecondaryButton(this);
            }
            setEnabled(true);
        } else {
            onButtonClicked();
        }
    }

    /**
     * Same as setState(condition).
     */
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
        // Also reached from setState(false), not just from click handlers.
        _uiMgr.setToInactiveButton(this);
    }
}
