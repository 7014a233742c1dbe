/*
 * A single enum instance serves all callers. It opens an HttpURLConnection from the Uri's string
 * form, and the cast fails for schemes other than HTTP or HTTPS.
 */
package network;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the HTTP connections of the library.
 */
public enum HttpConnections {
    INSTANCE;

    public HttpURLConnection getHttpUrlConnection(Uri uri) throws IOException {
        return (HttpURLConnection) new URL(uri.toString()).openConnection();
    }
}
