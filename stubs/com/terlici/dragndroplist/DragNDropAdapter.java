// Stand-in for com.terlici.dragndroplist.DragNDropAdapter (terlici's DragNDropList library): a list adapter that
// names the id of the drag handle in its rows and hears drags and drops like the list's listener.
package com.terlici.dragndroplist;

import android.widget.ListAdapter;

public interface DragNDropAdapter extends ListAdapter, DragNDropListView.OnItemDragNDropListener {
    /** @return the view id, inside a row, of the handle that starts a drag */
    int getDragHandler();
}
