/*
 * Robolectric tests that start the authorization activity from intent extras, complete sign-in
 * through BrowserDriver and read the integer "result" extra the activity finishes with.
 * BrowserDriver is given a function that maps the authorization Uri to a redirect. Each test first
 * clears the library's static singletons and saved auth state, then prepares the device. The
 * server helper keeps its last redirect, so assertions can compare the delivered code with what
 * the authorization manager stored. Other cases cover invalid extras, redirect routing after
 * different flows, and a browser closed without an answer.
 */
package com.ixvano.android.openidconnectsdk.auth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.Function;

import authorization.AuthorizationManager;
import example.BrowserDriver;
import example.ExampleHostActivity;
import signin.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class AuthorizationActivityTest {

    /**
     * Taken fresh in setUp and used both as the issuer and as the base of the three endpoint
     * extras.
     */
    private String endpoint;
    /**
     * Holds only the most recent redirect, which assertions read after run returns.
     */
    private Uri answered;

    @Before
    public void setUp() throws Exception {
        // Must run before anything touches the library, so that no test sees singletons or state
        // left over from an earlier one.
        FreshProcess.start();
        BrowserDriver.prepareDevice();
        endpoint = BrowserDriver.unusedHttpsEndpoint();
    }

    /**
     * Builds a complete, valid set of extras. Tests override one key with putExtra to make exactly
     * one check fail, because a later putExtra replaces the earlier value.
     */
    private Intent extras() {
        return new Intent(RuntimeEnvironment.getApplication(), AuthorizationActivity.class)
                .putExtra("issuer", endpoint)
                .putExtra("clientId", "client")
                .putExtra("redirectUri", "https://localhost/callback")
                .putExtra("scope", "openid")
                .putExtra("authorizationEndpointUri", endpoint + "/authorize")
                .putExtra("tokenEndpointUri", endpoint + "/token")
                .putExtra("userInfoEndpointUri", endpoint + "/userinfo");
    }

    /**
     * Launches the activity, lets BrowserDriver finish sign-in with the given server function, and
     * returns the result extra. Integer.MIN_VALUE means the finishing intent carried no result at
     * all.
     */
    private int run(Intent intent, Function<Uri, Uri> server) {
        return BrowserDriver.signIn(BrowserDriver.launch(AuthorizationActivity.class, intent), server)
                .getIntExtra("result", Integer.MIN_VALUE);
    }

    private Uri server(Uri uri) {
        answered = SignInServer.redirectFor(uri);
        return answered;
    }

    @Test
    public void authorizationByIntentEndToEnd() {
        // A successful run yields 0, and the code in the redirect must be the one kept as authCode
        // for the token request.
        assertEquals(0, run(extras(), this::server));
        assertEquals(answered.getQueryParameter("code"),
                AuthorizationManager.getInstance(RuntimeEnvironment.getApplication()).getTokenReqElements().get("authCode"));
    }

    @Test
    public void extrasChecks() {
        // Each line breaks one extra: an empty issuer and a startOptions of 5 both end with -1,
        // while a plain http token endpoint ends with -1014.
        assertEquals(-1, run(extras().putExtra("issuer", ""), this::server));
        assertEquals(-1014, run(extras().putExtra("tokenEndpointUri", "http://localhost/token"), this::server));
        assertEquals(-1, run(extras().putExtra("startOptions", 5), this::server));
    }

    @Test
    public void nonHttpsNavigationBecomesInvalidScheme() {
        assertEquals(AuthError.Known.INVALID_SCHEME.errorCode, run(extras(), uri -> Uri.parse("intent://elsewhere")));
    }

    @Test
    public void redirectActivityRoutesByLastAuthState() {
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/callback?code=c&state=s"));
        // With no earlier flow, the callback is routed to AuthorizationActivity and its Uri is
        // kept in AuthSession.serviceUri.
        assertEquals(AuthorizationActivity.class.getName(), BrowserDriver.redirect(redirect).getComponent().getClassName());
        assertEquals(redirect.getData(), AuthSession.serviceUri);

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // After getRPCookieOTP runs, the same redirect must go to AuthenticationActivity instead.
        // Routing therefore depends on the last flow started, not on the Uri.
        AuthorizationManager.getInstance(host).getRPCookieOTP(host, 1, new AuthorizationManager.AuthParams(), false, false);
        assertEquals(AuthenticationActivity.class.getName(), BrowserDriver.redirect(redirect).getComponent().getClassName());
    }

    @Test
    public void startedByIntentAfterAGetAuthCodeRun() {
        // A getAuthCode run through the example host must finish with 0 before
        // AuthorizationActivity starts, so the second flow follows a different one.
        Intent getAuthCode = new Intent(RuntimeEnvironment.getApplication(), ExampleHostActivity.class)
                .putExtra("endpoint", endpoint).putExtra("clientId", "client");
        Activity host = Robolectric.buildActivity(ExampleHostActivity.class, getAuthCode).setup().get();
        Intent first = BrowserDriver.signIn(BrowserDriver.launch(AuthenticationActivity.class, BrowserDriver.awaitStartForResult(host).intent), this::server);
        assertEquals(0, first.getIntExtra("result", Integer.MIN_VALUE));

        ActivityController<AuthorizationActivity> controller = BrowserDriver.launch(AuthorizationActivity.class, extras());
        // The redirect is produced step by step: wait for the browser intent, answer it in the web
        // view, then route the answer. It must reach AuthorizationActivity despite the earlier
        // getAuthCode run.
        Intent back = BrowserDriver.redirect(BrowserDriver.answerInWebView(BrowserDriver.awaitBrowser(controller.get()), this::server));
        assertEquals(AuthorizationActivity.class.getName(), back.getComponent().getClassName());
        // Delivering the routed intent to the waiting controller finishes the flow with result 0.
        assertEquals(0, BrowserDriver.deliver(controller, back).getIntExtra("result", Integer.MIN_VALUE));
    }

    @Test
    public void browserClosedAfterAnEarlierRunGivesMissingUri() {
        // A complete earlier run leaves stored state that the second run must not reuse.
        assertEquals(0, run(extras(), this::server));
        ActivityController<AuthorizationActivity> controller = BrowserDriver.launch(AuthorizationActivity.class, extras());
        BrowserDriver.awaitBrowser(controller.get());
        // Coming back through restart and resume with no redirect delivered corresponds to the
        // browser being closed. The activity must then finish with -1011.
        controller.pause().stop().restart().resume();
        BrowserDriver.await(() -> controller.get().isFinishing());
        assertEquals(-1011, shadowOf(controller.get()).getResultIntent().getIntExtra("result", Integer.MIN_VALUE));
    }
}
