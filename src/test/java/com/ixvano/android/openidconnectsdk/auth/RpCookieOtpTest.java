package com.ixvano.android.openidconnectsdk.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyStore;
import java.util.function.Function;

import app.crypto.AesKeyStoreCipher;
import app.crypto.KeyStoreAliasManager;
import authorization.AuthorizationManager;
import example.BrowserDriver;
import signin.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class RpCookieOtpTest {

    private String endpoint;
    private Uri opened;
    private Uri answered;

    @Before
    public void setUp() throws Exception {
        FreshProcess.start();
        BrowserDriver.prepareDevice();
        endpoint = BrowserDriver.unusedHttpsEndpoint();
    }

    private AuthorizationManager.AuthParams params() {
        AuthorizationManager.AuthParams params = new AuthorizationManager.AuthParams();
        params.redirectUri = "https://localhost/rp-callback";
        params.authLevelUri = "https://localhost/level";
        params.authenticationEndpointUri = endpoint + "/rpauthentication";
        params.serviceKey = "service";
        params.tag = "tag1";
        return params;
    }

    private Uri server(Uri uri) {
        opened = uri;
        answered = SignInServer.redirectFor(uri);
        return answered;
    }

    private Intent run(AuthorizationManager.AuthParams params, boolean isMulti, Function<Uri, Uri> server) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AuthorizationManager.getInstance(host).getRPCookieOTP(host, 9, params, isMulti, false);
        Intent start = BrowserDriver.awaitStartForResult(host).intent;
        return BrowserDriver.signIn(BrowserDriver.launch(AuthenticationActivity.class, start), server);
    }

    private int result(AuthorizationManager.AuthParams params, Function<Uri, Uri> server) {
        return run(params, false, server).getIntExtra("result", Integer.MIN_VALUE);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("dac_inf", 0);
    }

    /** The public key the request carried is the one kept in the keystore under the alias. */
    private void assertKeyUnder(String alias) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        assertEquals(opened.getQueryParameter("publickey"),
                Base64.encodeToString(keyStore.getCertificate(alias).getPublicKey().getEncoded(), Base64.NO_WRAP));
    }

    @Test
    public void rpCookieOtpEndToEnd() throws Exception {
        assertEquals(0, result(params(), this::server));
        String stored = AesKeyStoreCipher.decrypt(prefs().getString("inf_rp_auth", null));
        assertEquals(answered.getQueryParameter("token"), RpState.deserialize(stored).toJsonObject().getString("rpCookieRefreshToken"));
        assertKeyUnder("dac_jwt_rsa_key_alias_2");
        assertEquals("dac_jwt_rsa_key_alias_2", prefs().getString("current_keystore_alias", null));
    }

    @Test
    public void requestChecks() {
        AuthorizationManager.AuthParams noRedirect = params();
        noRedirect.redirectUri = "";
        assertEquals(-1, result(noRedirect, this::server));
        AuthorizationManager.AuthParams noLevel = params();
        noLevel.authLevelUri = null;
        assertEquals(-1, result(noLevel, this::server));
        AuthorizationManager.AuthParams longTag = params();
        longTag.tag = "abcd12345";
        assertEquals(-1, result(longTag, this::server));
        AuthorizationManager.AuthParams http = params();
        http.authenticationEndpointUri = "http://localhost/rpauthentication";
        assertEquals(-1014, result(http, this::server));
    }

    @Test
    public void redirectWithoutTokenOrWrongState() {
        assertEquals(-999, result(params(), uri -> Uri.parse(uri.getQueryParameter("redirect_uri")).buildUpon()
                .appendQueryParameter("state", uri.getQueryParameter("state")).appendQueryParameter("rpotp", "otp").build()));
        assertEquals(AuthError.Known.STATE_MISMATCH.errorCode, result(params(),
                uri -> Uri.parse(SignInServer.redirectFor(uri).toString().replaceAll("state=[^&]*", "state=other"))));
        assertNull(prefs().getString("inf_rp_auth", null));
    }

    @Test
    public void multiModeTakesNextFreeAliasAndReturnsRequestCode() throws Exception {
        Intent first = run(params(), true, this::server);
        assertEquals(0, first.getIntExtra("result", Integer.MIN_VALUE));
        assertKeyUnder("dac_jwt_rsa_key_alias_multi_1");
        Intent second = run(params(), true, this::server);
        assertKeyUnder("dac_jwt_rsa_key_alias_multi_2");
        assertNotNull(first.getStringExtra("requestCode"));
        assertNotEquals(first.getStringExtra("requestCode"), second.getStringExtra("requestCode"));
        assertNull(prefs().getString("current_keystore_alias", null));
    }

    @Test
    public void keyStoreAliasFlips() {
        KeyStoreAliasManager aliases = KeyStoreAliasManager.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("dac_jwt_rsa_key_alias_2", aliases.getTempKeyStoreAlias());
        aliases.changeCurrentKeyStoreAlias();
        assertEquals("dac_jwt_rsa_key_alias", aliases.getTempKeyStoreAlias());
        aliases.changeCurrentKeyStoreAlias();
        assertEquals("dac_jwt_rsa_key_alias_2", aliases.getTempKeyStoreAlias());
    }
}
