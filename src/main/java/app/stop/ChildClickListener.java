/*
 * Opens the edit screen for a tapped timeline entry, looking it up in the fragment's groupChildren
 * by the group and child positions the list reports.
 */
package app.stop;

import android.view.View;
import android.widget.ExpandableListView;

import app.push.register.PushPayload;

public class ChildClickListener implements ExpandableListView.OnChildClickListener {
    public final TimeLineFragment tl;

    public ChildClickListener(TimeLineFragment tl) {
        this.tl = tl;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        PushPayload pmh = (PushPayload) tl.groupChildren.get(groupPosition).get(childPosition);
        TimeLineFragment.openDetail(tl, pmh, true);
        // Returns false, so the click is not reported as handled.
        return false;
    }
}
