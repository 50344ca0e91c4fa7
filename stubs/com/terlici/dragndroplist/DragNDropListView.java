// Stand-in for com.terlici.dragndroplist.DragNDropListView (terlici's DragNDropList library): a ListView whose rows
// are dragged by their handle (the view with the adapter's getDragHandler() id) to a new place. The dragged row is
// drawn floating under the finger; on release the adapter, then the listener, hear the start and end positions.
package com.terlici.dragndroplist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class DragNDropListView extends ListView {

    public interface OnItemDragNDropListener {
        void onItemDrag(DragNDropListView parent, View view, int position, long id);

        void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id);
    }

    private DragNDropAdapter adapter;
    private OnItemDragNDropListener listener;
    private int handler;

    private View dragView;
    private int dragStart = INVALID_POSITION;
    private Bitmap dragImage;
    private int dragOffsetY;
    private int dragY;
    private final Paint dragPaint = new Paint();

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragPaint.setAlpha(180);
    }

    public void setDragNDropAdapter(DragNDropAdapter adapter) {
        this.adapter = adapter;
        handler = adapter.getDragHandler();
        setAdapter(adapter);
    }

    public void setOnItemDragNDropListener(OnItemDragNDropListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && adapter != null
                && startDrag((int) event.getX(), (int) event.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragView == null) {
            return super.onTouchEvent(event);
        }
        dragY = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                drop(positionAt(dragY));
                break;
            case MotionEvent.ACTION_CANCEL:
                drop(dragStart);
                break;
            default:
                invalidate();
        }
        return true;
    }

    /** Starts a drag when (x, y) is on the visible drag handle of a row. */
    private boolean startDrag(int x, int y) {
        int position = positionAt(y);
        if (position == INVALID_POSITION) {
            return false;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        View handle = row.findViewById(handler);
        if (handle == null || handle.getVisibility() != VISIBLE) {
            return false;
        }
        Rect handleArea = new Rect();
        handle.getDrawingRect(handleArea);
        offsetDescendantRectToMyCoords(handle, handleArea);
        if (!handleArea.contains(x, y)) {
            return false;
        }

        dragImage = Bitmap.createBitmap(Math.max(row.getWidth(), 1), Math.max(row.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(dragImage));
        dragOffsetY = y - row.getTop();
        dragY = y;
        dragStart = position;
        dragView = row;
        row.setVisibility(INVISIBLE);

        long id = adapter.getItemId(position);
        adapter.onItemDrag(this, row, position, id);
        if (listener != null) {
            listener.onItemDrag(this, row, position, id);
        }
        invalidate();
        return true;
    }

    private void drop(int endPosition) {
        View row = dragView;
        int startPosition = dragStart;
        row.setVisibility(VISIBLE);
        dragView = null;
        dragImage = null;
        dragStart = INVALID_POSITION;

        long id = adapter.getItemId(startPosition);
        adapter.onItemDrop(this, row, startPosition, endPosition, id);
        if (listener != null) {
            listener.onItemDrop(this, row, startPosition, endPosition, id);
        }
        invalidate();
    }

    /** The row at height y; above the rows it is the first shown, below them the last. */
    private int positionAt(int y) {
        int count = getChildCount();
        if (count == 0) {
            return INVALID_POSITION;
        }
        for (int i = 0; i < count; i++) {
            if (y < getChildAt(i).getBottom()) {
                return getFirstVisiblePosition() + i;
            }
        }
        return getFirstVisiblePosition() + count - 1;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragImage != null) {
            canvas.drawBitmap(dragImage, 0, dragY - dragOffsetY, dragPaint);
        }
    }
}
