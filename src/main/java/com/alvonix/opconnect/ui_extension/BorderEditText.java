/*
 * Edit field whose background is replaced with a bordered shape, drawn by default in the border
 * colour that UiManager supplies.
 */
package com.alvonix.opconnect.ui_extension;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class BorderEditText extends AppCompatEditText {

    private UiManager _uiMgr;

    public BorderEditText(Context context) {

        super(context);
        initialize();
    }

    /**
     * Runs after the super constructor in every constructor, so _uiMgr exists before setBorder
     * reads its border colour.
     */
    private void initialize() {

        _uiMgr = new UiManager();
        setBorder(true);
    }

    public BorderEditText(Context context, AttributeSet attrs) {

        super(context, attrs);
        initialize();
    }

    public BorderEditText(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);
        initialize();
    }

    public void setBorder(boolean isEnabled) {

        setBorder(isEnabled, _uiMgr.getBorderColor());
    }

    /**
     * Builds a new GradientDrawable with no fill on each call. A 2 pixel stroke draws the border
     * and width 0 hides it, and either way the widget's previous background is replaced.
     */
    public void setBorder(boolean isEnabled, int borderColor) {

        GradientDrawable shape = new GradientDrawable();

        if(isEnabled) {
            shape.setStroke(2, borderColor);
        }
        else {
            shape.setStroke(0, borderColor);
        }

        this.setBackground(shape);
    }
}
