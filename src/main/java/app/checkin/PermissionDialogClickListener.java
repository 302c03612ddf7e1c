package app.checkin;

import android.Manifest;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentManager;

import java.util.Objects;

/**
 * Positive-button listener of the dialog built by showLocationAlert; requestCode decides which
 * permission is asked for again.
 */
public class PermissionDialogClickListener implements DialogInterface.OnClickListener {
    public final CheckInMapFragment fragment;
    public final int requestCode;

    public PermissionDialogClickListener(CheckInMapFragment fragment, int requestCode) {
        this.fragment = fragment;
        this.requestCode = requestCode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only code 1 maps to fine location; every other code, 112 included, asks for external
        // storage write.
        String permission = (requestCode == 1) ? Manifest.permission.ACCESS_FINE_LOCATION : Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // Request the permission through the fragment manager of the host
        if (fragment.getActivity() != null) {
            String[] permissions = {permission};
            fragment.requestPermissions(permissions, requestCode);
        }
        // The dialog is cancelled on every path, including when getActivity() returns null and
        // nothing is requested.
        dialog.cancel();
    }
}
