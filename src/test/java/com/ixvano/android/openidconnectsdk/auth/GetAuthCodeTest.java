/*
 * Robolectric tests for the getAuthCode flow. A plain host activity calls getAuthCode, and the
 * intent it asks to start for a result is launched as AuthenticationActivity. BrowserDriver then
 * completes sign-in with a server function that records both the authorization Uri it was given
 * and the redirect it returned. Assertions compare those Uris with the token request elements the
 * manager stores, including the PKCE verifier and the nonce. Further cases cover request checks, a
 * flow-control answer, redirect errors, activity recreation, browser choice and the key store
 * ciphers used for saved state.
 */
package com.ixvano.android.openidconnectsdk.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.function.Function;

import app.crypto.AesKeyStoreCipher;
import app.crypto.RsaKeyStoreCipher;
import authorization.AuthorizationManager;
import example.BrowserDriver;
import signin.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class GetAuthCodeTest {

    private String endpoint;
    /**
     * Authorization Uri of the latest sign-in, carrying the code_challenge and nonce that the
     * stored elements are checked against.
     */
    private Uri opened;
    private Uri answered;

    @Before
    public void setUp() throws Exception {
        FreshProcess.start();
        BrowserDriver.prepareDevice();
        endpoint = BrowserDriver.unusedHttpsEndpoint();
    }

    /**
     * The nulls fill optional arguments; besides client and endpoint, startOptions and
     * flowControlUri are the values the tests vary. The conf endpoint is set on the field after
     * construction.
     */
    private AuthorizationManager.GetAuthCodeRequest request(String clientId, String endpoint, int startOptions, String flowControlUri) {
        AuthorizationManager.GetAuthCodeRequest request = new AuthorizationManager.GetAuthCodeRequest(
                clientId, "https://localhost/callback", "openid", null, null, null, null, null, null,
                endpoint + "/authorize", endpoint + "/token", endpoint + "/userinfo", null, null, null, startOptions, flowControlUri);
        request.confEndpointUri = endpoint + "/conf";
        return request;
    }

    private AuthorizationManager.GetAuthCodeRequest request() {
        return request("client", endpoint, 0, null);
    }

    /** The sign-in stand-in, remembering what it was asked and what it answered. */
    private Uri server(Uri uri) {
        // Both fields are overwritten on each call, so assertions only ever see the last sign-in.
        opened = uri;
        answered = SignInServer.redirectFor(uri);
        return answered;
    }

    private ActivityController<AuthenticationActivity> start(AuthorizationManager.GetAuthCodeRequest request) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Request code 7 goes to getAuthCode. The intent it hands to startActivityForResult is
        // then captured and launched as AuthenticationActivity.
        AuthorizationManager.getInstance(host).getAuthCode(host, 7, request);
        return BrowserDriver.launch(AuthenticationActivity.class, BrowserDriver.awaitStartForResult(host).intent);
    }

    /**
     * Returns the result extra of the finished sign-in, or MIN_VALUE when the extra is absent.
     */
    private int run(AuthorizationManager.GetAuthCodeRequest request, Function<Uri, Uri> server) {
        return BrowserDriver.signIn(start(request), server).getIntExtra("result", Integer.MIN_VALUE);
    }

    /**
     * Recomputes the S256 challenge: SHA-256 of the ASCII verifier, then base64url without padding
     * or line breaks. A 32-byte hash therefore becomes 43 characters.
     */
    private static String s256(String verifier) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * The stored authCode must equal the redirect's code, the hashed stored verifier must equal
     * the challenge that was sent, and the stored nonce must equal the nonce that was sent.
     */
    private void assertElementsMatchRedirect() throws Exception {
        Map<String, String> elements = AuthorizationManager.getInstance(RuntimeEnvironment.getApplication()).getTokenReqElements();
        assertEquals(answered.getQueryParameter("code"), elements.get("authCode"));
        assertEquals(opened.getQueryParameter("code_challenge"), s256(elements.get("codeVerifier")));
        assertEquals(opened.getQueryParameter("nonce"), elements.get("nonce"));
    }

    @Test
    public void getAuthCodeEndToEnd() throws Exception {
        assertEquals(0, run(request(), this::server));
        // The authorization Uri must announce S256 as its challenge method.
        assertEquals("S256", opened.getQueryParameter("code_challenge_method"));
        assertElementsMatchRedirect();
        // Clearing the singletons and checking again shows the elements are read back from
        // storage, not only held in memory.
        FreshProcess.start();
        assertElementsMatchRedirect();
    }

    @Test
    public void requestChecks() {
        // An empty client id and a startOptions of 5 give -1, and an http endpoint gives -1014.
        assertEquals(-1, run(request("", endpoint, 0, null), this::server));
        assertEquals(-1014, run(request("client", "http://localhost:1", 0, null), this::server));
        assertEquals(-1, run(request("client", endpoint, 5, null), this::server));
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Empty network capabilities on the active network make the next otherwise valid run end
        // with -2.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        assertEquals(-2, run(request(), this::server));
    }

    @Test
    public void flowControlAnswer429() throws Exception {
        // Local server on a free port (port 0) that answers every path with 429 and no body
        // (length -1).
        HttpServer flowControl = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        flowControl.createContext("/", exchange -> {
            exchange.sendResponseHeaders(429, -1);
            exchange.close();
        });
        flowControl.start();
        try {
            String uri = "http://127.0.0.1:" + flowControl.getAddress().getPort() + "/check";
            // With this Uri as the flowControlUri, the 429 answer must end the run with -1017.
            assertEquals(-1017, run(request("client", endpoint, 0, uri), this::server));
        } finally {
            // stop(0) shuts the server down without waiting, and the finally block does this even
            // when the assertion fails.
            flowControl.stop(0);
        }
    }

    @Test
    public void redirectErrors() {
        // A redirect carrying an error parameter instead of a code gives -1103.
        assertEquals(-1103, run(request(), uri -> Uri.parse("https://localhost/callback?error=access_denied")));
        // A valid redirect whose state value is replaced must end with STATE_MISMATCH. The regex
        // rewrites only the state value, up to the next ampersand.
        assertEquals(AuthError.Known.STATE_MISMATCH.errorCode, run(request(),
                uri -> Uri.parse(SignInServer.redirectFor(uri).toString().replaceAll("state=[^&]*", "state=other"))));
    }

    @Test
    public void recreatedWhileBrowserOpenKeepsRequest() throws Exception {
        ActivityController<AuthenticationActivity> first = start(request());
        Intent browser = BrowserDriver.awaitBrowser(first.get());
        Bundle saved = new Bundle();
        // Saves state and destroys the first instance while its browser intent is still
        // outstanding.
        first.pause().stop().saveInstanceState(saved).destroy();
        // The answer is built from the browser intent captured before the destroy.
        Intent back = BrowserDriver.redirect(BrowserDriver.answerInWebView(browser, this::server));
        // The new instance is built from the first one's intent and restored from the bundle. It
        // then receives the redirect through onNewIntent and must finish with 0 and matching
        // stored elements.
        ActivityController<AuthenticationActivity> second =
                Robolectric.buildActivity(AuthenticationActivity.class, first.getIntent()).create(saved).start().restoreInstanceState(saved).postCreate(saved);
        second.newIntent(back).resume();
        BrowserDriver.await(() -> second.get().isFinishing());
        assertEquals(0, shadowOf(second.get()).getResultIntent().getIntExtra("result", Integer.MIN_VALUE));
        assertElementsMatchRedirect();
    }

    @Test
    public void recreatedBeforeBrowserOpensKeepsUserAgentOption() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Uses startOptions 1. The same launch intent serves both instances, so only the saved
        // bundle carries state between them.
        AuthorizationManager.getInstance(host).getAuthCode(host, 7, request("client", endpoint, 1, null));
        Intent start = BrowserDriver.awaitStartForResult(host).intent;
        Bundle saved = new Bundle();
        Robolectric.buildActivity(AuthenticationActivity.class, start).create().saveInstanceState(saved).destroy();
        AuthenticationActivity second = Robolectric.buildActivity(AuthenticationActivity.class, start)
                .create(saved).start().restoreInstanceState(saved).postCreate(saved).resume().get();
        // The browser opened after recreation must still have isSetUserAgent set to true.
        assertTrue(BrowserDriver.awaitBrowser(second).getBooleanExtra("isSetUserAgent", false));
    }

    @Test
    public void customTabWhenChromeInstalledUnlessWebViewForced() {
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        chrome.versionName = "120.0.6099.43";
        // Once the package named above is installed, a default run opens a VIEW intent for it on
        // the /authorize path, while startOptions 4 opens AuthWebViewActivity instead.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(chrome);

        Intent tab = BrowserDriver.awaitBrowser(start(request()).get());
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("com.android.chrome", tab.getPackage());
        assertEquals("/authorize", tab.getData().getPath());

        Intent webView = BrowserDriver.awaitBrowser(start(request("client", endpoint, 4, null)).get());
        assertEquals(AuthWebViewActivity.class.getName(), webView.getComponent().getClassName());
    }

    @Test
    public void storedStateCiphers() {
        Context context = RuntimeEnvironment.getApplication();
        // A round trip must restore the text, including the non-ASCII character.
        String aes = AesKeyStoreCipher.encrypt("{\"a\":\"é\"}");
        assertEquals("{\"a\":\"é\"}", AesKeyStoreCipher.decrypt(aes));
        // Dropping the dot separator, or replacing the part after it, must make decrypt return
        // null rather than throw. Encrypting an empty string also yields null.
        assertNull(AesKeyStoreCipher.decrypt(aes.replace(".", "")));
        assertNull(AesKeyStoreCipher.decrypt(aes.substring(0, aes.indexOf('.')) + ".AAAAAAAAAAAAAAAAAAAAAA=="));
        assertNull(AesKeyStoreCipher.encrypt(""));

        String rsa = RsaKeyStoreCipher.encrypt(context, "state");
        assertEquals("state", RsaKeyStoreCipher.decrypt(context, rsa));
        // A 256-byte zero block is not ciphertext produced by this cipher, so decrypt must return
        // null, and it must also return null for null input.
        assertNull(RsaKeyStoreCipher.decrypt(context, Base64.encodeToString(new byte[256], Base64.NO_WRAP)));
        assertTrue(RsaKeyStoreCipher.decrypt(context, null) == null);
    }
}
