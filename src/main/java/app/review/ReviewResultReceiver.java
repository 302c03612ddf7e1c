/*
 * A ResultReceiver that ignores the result code and data. For every result it receives, it signals
 * its dispatcher with null on the given handler's thread.
 */
package app.review;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import dispatch.Dispatcher;

public final class ReviewResultReceiver extends ResultReceiver {

    public final Dispatcher callback;

    public ReviewResultReceiver(Handler handler, Dispatcher callback) {
        super(handler);
        this.callback = callback;
    }

    @Override
    public final void onReceiveResult(int resultCode, Bundle resultData) {
        this.callback.dispatch(null);
    }
}
