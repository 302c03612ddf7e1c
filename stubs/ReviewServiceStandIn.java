/*
 * Stand-in for the Play Store's in-app review service (package com.android.vending, bound with the action
 * "com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE"), for runs and tests under Robolectric.
 *
 * install(app) does the host's part: it installs an enabled com.android.vending in Robolectric's package
 * manager and has Robolectric bind this binder for the review intent. The binder speaks the service's
 * protocol ("com.google.android.play.core.inappreview.protocol.IInAppReviewService", transaction 2:
 * package name, optional Bundle, callback binder) and answers each request, as the store would, on the
 * callback (IInAppReviewServiceCallback, transaction 2) with a Bundle whose "confirmation_intent" is a
 * PendingIntent that opens the store's review dialog.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public final class ReviewServiceStandIn extends Binder {
    public static final String STORE = "com.android.vending";
    static final String SERVICE = "com.google.android.play.core.inappreview.protocol.IInAppReviewService";
    static final String CALLBACK = "com.google.android.play.core.inappreview.protocol.IInAppReviewServiceCallback";

    private final Context context;
    /** The package name of each request received. */
    public final List<String> requests = new ArrayList<>();
    /** The confirmation intents answered, in order. */
    public final List<PendingIntent> answers = new ArrayList<>();

    private ReviewServiceStandIn(Context context) {
        this.context = context;
    }

    /** Installs the Play Store in Robolectric's package manager and binds the stand-in for the review intent. */
    public static ReviewServiceStandIn install(Application app) {
        PackageInfo store = new PackageInfo();
        store.packageName = STORE;
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = STORE;
        store.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(store);
        ReviewServiceStandIn service = new ReviewServiceStandIn(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE").setPackage(STORE),
                new ComponentName(STORE, "com.google.android.finsky.inappreviewservice.InAppReviewService"),
                service);
        return service;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 2) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(SERVICE);
        String packageName = data.readString();
        if (data.readInt() != 0) {
            Bundle.CREATOR.createFromParcel(data);
        }
        IBinder callback = data.readStrongBinder();
        requests.add(packageName);

        Intent dialog = new Intent("com.google.android.finsky.REVIEW_DIALOG").setPackage(STORE)
                .putExtra("package_name", packageName);
        PendingIntent confirmation = PendingIntent.getActivity(context, requests.size(), dialog, PendingIntent.FLAG_IMMUTABLE);
        answers.add(confirmation);
        Bundle result = new Bundle();
        result.putParcelable("confirmation_intent", confirmation);
        Parcel answer = Parcel.obtain();
        try {
            answer.writeInterfaceToken(CALLBACK);
            answer.writeInt(1);
            result.writeToParcel(answer, 0);
            callback.transact(2, answer, null, IBinder.FLAG_ONEWAY);
        } finally {
            answer.recycle();
        }
        return true;
    }
}
