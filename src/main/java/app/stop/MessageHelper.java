package app.stop;

public final class MessageHelper {

    /**
     * Shorthand for ctx.showMessage with the text of resId. closeOnOk passes through unchanged.
     */
    public static void showMessageRes(StopEditFragment ctx, int resId, boolean closeOnOk) {
        ctx.showMessage(ctx.getResources().getString(resId), closeOnOk);
    }
}
