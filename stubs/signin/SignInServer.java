/*
 * Stand-in for the sign-in (authorization) server, which these machines lack: given the URI the
 * library opened, it answers the redirect a server sends after a successful sign-in. Runs and
 * tests hand that redirect to the in-app browser's WebViewClient or to RedirectActivity.
 */
package signin;

import android.net.Uri;

import java.security.SecureRandom;
import java.util.Base64;

public final class SignInServer {

    private static final SecureRandom RANDOM = new SecureRandom();

    private SignInServer() {
    }

    /**
     * An RP cookie request (it carries a public key) gets the same state, a fresh token and rpotp;
     * an authorization-code request gets a fresh code and the same state.
     */
    public static Uri redirectFor(Uri opened) {
        Uri.Builder redirect = Uri.parse(opened.getQueryParameter("redirect_uri")).buildUpon();
        String state = opened.getQueryParameter("state");
        if (opened.getQueryParameter("publickey") != null) {
            return redirect.appendQueryParameter("state", state)
                    .appendQueryParameter("token", fresh())
                    .appendQueryParameter("rpotp", fresh())
                    .build();
        }
        return redirect.appendQueryParameter("code", fresh()).appendQueryParameter("state", state).build();
    }

    private static String fresh() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
