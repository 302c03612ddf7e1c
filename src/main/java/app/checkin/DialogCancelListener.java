/*
 * Cancels the dialog it is attached to on click; the fragment passed in is never stored.
 */
package app.checkin;

import android.content.DialogInterface;

public class DialogCancelListener implements DialogInterface.OnClickListener {

    public DialogCancelListener(CheckInMapFragment fragment) {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
