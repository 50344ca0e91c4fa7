/*
 * A ListView that, once its expanded flag is set, measures itself tall enough to show every row
 * instead of scrolling, and always draws a thin stroked border as its background. Each constructor
 * calls addBorder after super, so the border is set whichever constructor the layout inflater
 * picks. setExpanded only flips the flag, and the new height takes effect at the next measure
 * pass.
 */
package com.alvonix.opconnect.ui_extension;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class ExpandableHeightListView extends ListView {

    /**
     * Starts false, so the list measures like a plain ListView until setExpanded(true) is called.
     */
    boolean expanded = false;

    public ExpandableHeightListView(Context context) {
        super(context);
        addBorder();
    }

    public ExpandableHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addBorder();
    }

    public ExpandableHeightListView(Context context, AttributeSet attrs,
                                    int defStyle) {
        super(context, attrs, defStyle);
        addBorder();
    }

    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 keeps the size clear of the two top bits a MeasureSpec uses for
        // its mode.
        if (isExpanded()) {
            // Measure with the largest possible height so all rows are shown.
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2,
                View.MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            android.view.ViewGroup.LayoutParams params = getLayoutParams();
            // Storing the measured height in the layout params lets the parent lay out the list at
            // its full content height.
            params.height = getMeasuredHeight();
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    // Add a border to the list view so it stands out better.
    private void addBorder() {
        // Get the border color with a helper object.
        UiManager uiManager = new UiManager();

        GradientDrawable border = new GradientDrawable();
        // The stroke is 2 pixels wide, in the color the UiManager supplies.
        border.setStroke(2, uiManager.getBorderColor());

        setBackground(border);
    }
}
