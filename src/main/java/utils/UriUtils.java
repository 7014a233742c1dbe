package utils;

import android.net.Uri;

/**
 * Helpers for building URIs.
 */
public final class UriUtils {

    private UriUtils() {
    }

    /**
     * Appends the query parameter only when its value is not null.
     */
    public static void appendIfNotNull(Uri.Builder uriBuilder, String paramName, Object value) {
        if (value != null) {
            uriBuilder.appendQueryParameter(paramName, value.toString());
        }
    }
}
