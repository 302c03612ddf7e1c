/*
 * Turns a raw binder for the in-app review service into an IInAppReviewService for
 * ServiceConnector. The single CONVERTER instance is the one ReviewManager passes in.
 */
package app.review;

import android.os.IBinder;
import android.os.IInterface;

import playcore.BinderConverter;
import playcore.IInAppReviewService;
import playcore.InAppReviewServiceProxy;

public final class InAppReviewBinderConverter implements BinderConverter {

    public static final BinderConverter CONVERTER = new InAppReviewBinderConverter();

    @Override
    public final Object asInterface(IBinder binder) {
        IInAppReviewService service;
        // A null binder yields null rather than a proxy.
        if (binder == null) {
            service = null;
        } else {
            IInterface localInterface =
                    binder.queryLocalInterface(
                            "com.google.android.play.core.inappreview.protocol.IInAppReviewService");
            // queryLocalInterface returns the implementation only when the binder lives in this
            // process under that descriptor; otherwise calls go through InAppReviewServiceProxy
            // over IPC.
            if (localInterface instanceof IInAppReviewService) {
                service = (IInAppReviewService) localInterface;
            } else {
                service = new InAppReviewServiceProxy(binder);
            }
        }
        return service;
    }
}
