/*
 * List view with the same bordered background as the other bordered widgets. It also has
 * setLimitedAdapter, which sets an adapter and then fixes the view's height from its measured rows
 * so the list can sit inside a scrolling parent.
 */
package com.alvonix.opconnect.ui_extension;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class BorderListView extends ListView {

    private UiManager _uiMgr;

    public BorderListView(Context context) {
        super(context);
        initialize();
    }

    private void initialize() {
        _uiMgr = new UiManager();
        setBorder(true);
    }

    public BorderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public BorderListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public BorderListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    public void setLimitedAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        displayListViewInsideScrollView(0);
    }

    /**
     * Inflates every row through the adapter and measures it unconstrained, since 0 is an
     * UNSPECIFIED MeasureSpec. It sums the heights and keeps the last row's height as the row
     * height.
     */
    private void displayListViewInsideScrollView(int maxHeight) {

        ListAdapter listAdapter = getAdapter();
        if(listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        int itemHeight = 0;

        for(int i = 0; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, this);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
            itemHeight = listItem.getMeasuredHeight();
        }

        // Height of three and a half rows
        int visibleHeight = (int) (itemHeight * 3.5);

        ViewGroup.LayoutParams params = super.getLayoutParams();
        // With 4 rows of 50 px and a divider of 2, the total is 200 and the visible height 175. A
        // maxHeight above 179 caps the height at 175 + 4 = 179. A maxHeight of 0, as
        // setLimitedAdapter passes, takes the else branch and sets 200 + 2 * 3 = 206.
        if (maxHeight > super.getDividerHeight() * 2 + visibleHeight) {

            if (totalHeight <= visibleHeight) {
                params.height = totalHeight + (super.getDividerHeight() * (listAdapter.getCount() - 1));
            }
            else {
                params.height = visibleHeight + (super.getDividerHeight() * 2);
            }
        }
        else {
            params.height = totalHeight + (super.getDividerHeight() * (listAdapter.getCount() - 1));
        }

        // Relies on the view already having layout params; the height is computed once, from the
        // rows present at the time of the call.
        super.setLayoutParams(params);
        super.requestLayout();
    }

    public void setBorder(boolean isEnabled) {
        setBorder(isEnabled, _uiMgr.getBorderColor());
    }

    /**
     * Same stroke rule as the other bordered widgets: 2 px when enabled, 0 when not, with no fill.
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
