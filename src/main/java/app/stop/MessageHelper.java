package app.stop;

public final class MessageHelper {

    /**
     * Shorthand for fragment.showMessage with the text of resId. closeOnOk passes through unchanged.
     */
    public static void showMessageRes(StopEditFragment fragment, int resId, boolean closeOnOk) {
        fragment.showMessage(fragment.getResources().getString(resId), closeOnOk);
    }
}
