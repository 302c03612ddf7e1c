package components;

import androidx.annotation.NonNull;

import com.google.android.gms.common.internal.Preconditions;

/**
 * An exception that carries a non-empty detail message.
 */
public class InitializationException extends Exception
{
    /**
     * Defines an empty exception.
     * @deprecated See {@code java.lang.Exception#Exception()}. This exception
     * should only be created when a valid message is available.
     */
    @Deprecated
    public InitializationException() {}

    /**
     * Defines an exception.
     * @param message The thrown message; must not be empty or null
     * See {@link #getMessage()}
     */
    public InitializationException(@NonNull String message) {
        // A call to super must come first, so the message check runs only after the exception
        // object is built.
        super(message);
        Preconditions.checkNotEmpty(message, "Detail message must not be empty");
    }
}
