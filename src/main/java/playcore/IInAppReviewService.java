package playcore;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The Play Store's in-app review service
 * ("com.google.android.play.core.inappreview.protocol.IInAppReviewService").
 */
public interface IInAppReviewService extends IInterface {

    /**
     * Asks for a review flow for the package. The answer comes later, once, to the callback's
     * {@link IInAppReviewServiceCallback#onResult}.
     */
    void requestInAppReview(String packageName, Bundle extras, IInAppReviewServiceCallback callback)
            throws RemoteException;
}
