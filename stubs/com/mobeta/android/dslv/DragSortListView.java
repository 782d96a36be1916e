package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * Stand-in for the drag-sort list library, which no registry here serves: a press on one row that
 * is released over another row drops it there.
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener dropListener;
    private int dragPosition = INVALID_POSITION;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean handled = super.dispatchTouchEvent(event);
        int position = pointToPosition((int) event.getX(), (int) event.getY());

        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            dragPosition = position;
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (dropListener != null && dragPosition != INVALID_POSITION && position != INVALID_POSITION)
                dropListener.drop(dragPosition, position);
            dragPosition = INVALID_POSITION;
        }
        return handled;
    }

    /** Moves the checked row along with a row dropped from one position to another. */
    public void moveCheckState(int from, int to) {
        int checked = getCheckedItemPosition();

        if (checked == from)
            checked = to;
        else if (from < checked && checked <= to)
            checked--;
        else if (to <= checked && checked < from)
            checked++;

        if (checked != INVALID_POSITION)
            setItemChecked(checked, true);
    }
}
