package com.google.android.play.core.review;

import android.app.PendingIntent;

/**
 * What a review flow request returns: the intent that shows the Play Store review dialog.
 */
public abstract class ReviewInfo {

    /** The confirmation intent the review dialog is started from. */
    public abstract PendingIntent a();
}
