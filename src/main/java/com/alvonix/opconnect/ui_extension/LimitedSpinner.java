package com.alvonix.opconnect.ui_extension;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import java.lang.reflect.Field;

/**
 * Implements a restricted spinner, which can be further improved upon to support other
 * UI features outside the dropdown. Limit number of items in spinner before scroll bar appears.
 *
 */

public class LimitedSpinner extends AppCompatSpinner {
    // Size of the rows in the list used to generate total height of display.
    private static final int ROW_HEIGHT = 60;

    /**
     * The popup height is _maxRows * ROW_HEIGHT pixels, so 10 rows give 600.
     */
    private int _maxRows = 10; // number of rows before scroll bar appears.

    public LimitedSpinner(Context context) {
        super(context);
    }

    public LimitedSpinner(Context context, int mode) {
        super(context, mode);
    }

    public LimitedSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LimitedSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LimitedSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
    }

    public LimitedSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode, Resources.Theme popupTheme) {
        super(context, attrs, defStyleAttr, mode, popupTheme);
    }


    /**
     * Takes effect only at the next setAdapter call, where the height is applied.
     */
    public void setVisibleRows(int rows) {
        _maxRows = rows;
    }


    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        super.setAdapter(adapter);
        try {
            // Reads the private mPopup field of android.widget.Spinner by reflection.
            Field popup = Spinner.class.getDeclaredField("mPopup");

            popup.setAccessible(true);

            // Get private mPopup member variable and try cast to ListPopupWindow
            ListPopupWindow listPopupWindow = (ListPopupWindow) popup.get(this);

            // The cast holds only when the popup is a ListPopupWindow. Otherwise the exception is
            // caught and the default height stays.
            listPopupWindow.setHeight(_maxRows * ROW_HEIGHT);
        } catch (Throwable thrownData) {
            // Any failure only logs, and the spinner keeps working with its default popup height.
            thrownData.printStackTrace();
        }
    }
}
