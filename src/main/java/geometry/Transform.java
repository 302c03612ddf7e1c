package geometry;

/**
 * The transform MainThreadHelper.applyTransform is handed; nothing reads anything from it.
 */
public final class Transform {
}
