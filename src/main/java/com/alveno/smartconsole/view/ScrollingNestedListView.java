/*
 * ListView for use inside a scrolling parent: on each touch-down it asks its ancestors not to
 * intercept, so vertical drags scroll the list.
 */
package com.alveno.smartconsole.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.ListView;

/**
 * A {@link ListView} that scrolls itself when placed inside a ScrollView: a touch that starts on
 * the list keeps the parents from taking over the gesture.
 */
public class ScrollingNestedListView extends ListView {

    public ScrollingNestedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Parents reset this request when the next gesture starts
        ViewParent parent = getParent();
        // The request travels up through every ancestor; only the first event of a gesture needs
        // it.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && parent != null)
            parent.requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(event);
    }
}
