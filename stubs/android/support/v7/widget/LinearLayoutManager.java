// A small stand-in for the Android support library class of this name, written for this project:
// scrolls the RecyclerView it is set on and tells which row is wholly in view.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    // After the next layout, scrolls the list so that the row at position is at its top.
    public void scrollToPosition(final int position) {
        if (recyclerView == null) {
            return;
        }
        final RecyclerView list = recyclerView;
        list.post(new Runnable() {
            public void run() {
                if (position >= 0 && position < list.rows.getChildCount()) {
                    View row = list.rows.getChildAt(position);
                    // Always puts the row at the top; the library scrolls only as far as needed.
                    list.scrollTo(0, list.rows.getTop() + row.getTop());
                }
            }
        });
    }

    // The first row whose top and bottom are both within the visible part of the list, or -1.
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return -1;
        }
        int visibleTop = recyclerView.getScrollY();
        int visibleBottom = visibleTop + recyclerView.getHeight();
        int offset = recyclerView.rows.getTop();
        for (int i = 0; i < recyclerView.rows.getChildCount(); i++) {
            View row = recyclerView.rows.getChildAt(i);
            if (offset + row.getTop() >= visibleTop && offset + row.getBottom() <= visibleBottom) {
                return i;
            }
        }
        return -1;
    }
}
