/*
 * Holds a public Cursor field; both constructors leave it null.
 */
package app.dynamite.loader;

import android.database.Cursor;

public final class DynamiteCursorHolder {

    public Cursor cursor;

    public DynamiteCursorHolder(CursorSource source) {}

    public DynamiteCursorHolder() {}
}
