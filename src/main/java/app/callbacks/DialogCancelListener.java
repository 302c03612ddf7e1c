/*
 * Dialog button listener that cancels the clicked dialog; the activity passed to the constructor
 * is not stored.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.taldevel.lightofworkandroid.MainActivity;

public class DialogCancelListener implements DialogInterface.OnClickListener {
    public DialogCancelListener(MainActivity a) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
