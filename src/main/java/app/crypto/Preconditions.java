package app.crypto;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.Collection;
import java.util.Objects;

/**
 * Simple static methods to be called at the start of your own methods to verify correct arguments
 * and state.
 */
public final class Preconditions {

    /**
     * Ensures the truth of an expression involving one or more parameters to the calling method.
     *
     * @param expression a boolean expression
     * @throws IllegalArgumentException if {@code expression} is false
     */
    public static void checkArgument(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }

    /**
     * The message is formatted only when the check fails, so passing calls pay no formatting cost.
     */
    public static void checkArgumentFormat(boolean expression, @NonNull String errorMessageTemplate,
                                           Object... errorArgs) {
        if (!expression) {
            throw new IllegalArgumentException(String.format(errorMessageTemplate, errorArgs));
        }
    }

    /**
     * Ensures that a {@code Collection} is not {@code null} and contains at least one element
     *
     * @param collection a reference to a {@link Collection} instance
     * @param errorMessage the message to use for the expression to be thrown
     * @return the non-null reference, which is guaranteed to have at least one element
     */
    @NonNull
    public static <T extends Collection<?>> T checkNotEmpty(T collection, Object errorMessage) {
        checkNotNullMessage(collection, errorMessage);
        checkArgument(!collection.isEmpty(), errorMessage);
        return collection;
    }

    /**
     * Ensures that a {@code String} is not {@code null} and is not empty
     *
     * @param string a reference to a {@link String} instance
     * @param errorMessage the message to use for the expression to be thrown
     * @return the non-null {@link String} reference that is not empty
     */
    @NonNull
    public static String checkNotEmpty(String string, Object errorMessage) {
        checkNotNullMessage(string, errorMessage);
        checkArgument(!TextUtils.isEmpty(string), errorMessage);
        return string;
    }

    /**
     * Ensures that an object reference passed as a parameter to the calling method is not null.
     *
     * @param reference an object reference
     * @return the non-null reference that was validated
     * @throws NullPointerException if {@code reference} is null
     */
    public static <T> T checkNotNull(T reference) {
        return Objects.requireNonNull(reference);
    }

    /**
     * Ensures that an object reference passed as a parameter to the calling method is not null.
     *
     * @param obj a {@link Object} reference
     * @param errorMessage the message to use for the expression to be thrown
     * @return the non-null {@link Object} reference that was validated
     * @throws NullPointerException if {@code Object obj} is null
     */
    public static <T> T checkNotNullMessage(T obj, Object errorMessage) {
        if (obj == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return obj;
    }

    /**
     * Null passes through and is returned despite the annotation; only a non-null empty string
     * throws.
     */
    @NonNull
    public static String checkNotEmptyOrNull(String str, Object errorMessage) {
        // The nested check repeats the null test, which cannot fail here.
        if (str != null) { checkNotEmpty(str, errorMessage); }
        return str;
    }
}
