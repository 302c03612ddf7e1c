package app.dynamite.loader;

/**
 * Only tells DynamiteCursorHolder's two constructors apart; it carries nothing.
 */
public final class CursorSource {
}
