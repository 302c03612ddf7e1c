/*
 * Holds the app's package name and, when the Play Store is available, a ServiceConnector. That
 * connector binds the in-app review service and converts its binder with
 * InAppReviewBinderConverter. ReviewFlowTask later calls the service through this connection using
 * the stored package name.
 */
package app.review;

import android.content.Context;
import android.content.Intent;

import dispatch.Dispatcher;

import playcore.IInAppReviewService;
import playcore.PlayStoreUtils;
import playcore.ServiceConnector;

public final class ReviewManager {

    public static final Dispatcher LOG = new Dispatcher("ReviewService");

    public final String packageName;
    public ServiceConnector<IInAppReviewService> connection;

    public ReviewManager(Context context) {
        this.packageName = context.getPackageName();
        // The review service is only bound when the Play Store is available
        if (PlayStoreUtils.isAvailable(context)) {
            // setPackage makes the intent explicit, so only the Play Store package can answer the
            // bind.
            Intent serviceIntent =
                    new Intent("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE")
                            .setPackage("com.android.vending");
            connection =
                    new ServiceConnector<>(
                            context,
                            LOG,
                            "com.google.android.finsky.inappreviewservice.InAppReviewService",
                            serviceIntent,
                            InAppReviewBinderConverter.CONVERTER);
        }
    }
}
