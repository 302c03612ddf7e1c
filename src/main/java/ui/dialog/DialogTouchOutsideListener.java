/*
 * Treats touches that land outside the dialog's content area, shifted by the given insets, as
 * outside touches and feeds them to Dialog.onTouchEvent. Touches inside are left unconsumed so the
 * content handles them.
 */
package ui.dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Interceptor for Dialog motion events to detect whether it's outside the rect of the Dialog's content view.
 */
public class DialogTouchOutsideListener implements View.OnTouchListener {

    public final Dialog dialog;
    public final int insetLeft;
    public final int insetTop;
    public final int touchSlop;

    public DialogTouchOutsideListener(Dialog dialog, Rect insets) {
        this.dialog = dialog;
        this.insetLeft = insets.left;
        this.insetTop = insets.top;
        // Used below to move the rewritten event just beyond the window's touch slop on older
        // releases.
        this.touchSlop = ViewConfiguration.get(dialog.getContext()).getScaledWindowTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // v must contain a view with android.R.id.content, or the bounds below throw
        // NullPointerException.
        final View decor = v.findViewById(android.R.id.content);
        // The content bounds are shifted by the left and top insets, and the size is kept. For
        // example, content at left 0 with width 300 and insetLeft 24 spans 24 to 324.
        final int left = decor.getLeft() + insetLeft;
        final int right = left + decor.getWidth();
        final int top = decor.getTop() + insetTop;
        final int bottom = top + decor.getHeight();

        final boolean isEventWithinBounds = new RectF(left, top, right, bottom).contains(event.getX(), event.getY());
        if (isEventWithinBounds) {
            return false;
        }

        // Works on a copy so the caller's event keeps its original action and location.
        final MotionEvent handledEvent = MotionEvent.obtain(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            handledEvent.setAction(MotionEvent.ACTION_OUTSIDE);
        }

        // Below API 28 the event becomes an ACTION_DOWN one pixel past the slop above and left of
        // the origin. For example, slop 16 gives (-17, -17), which overrides the ACTION_OUTSIDE
        // set above.
        if (android.os.Build.VERSION.SDK_INT < 28) {
            handledEvent.setAction(MotionEvent.ACTION_DOWN);
            handledEvent.setLocation(-touchSlop - 1, -touchSlop - 1);
        }

        // A touch listener that handles input calls performClick so accessibility services see the
        // click.
        v.performClick();
        return dialog.onTouchEvent(handledEvent);
    }
}
