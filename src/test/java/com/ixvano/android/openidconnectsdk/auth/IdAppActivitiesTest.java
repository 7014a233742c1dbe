/*
 * Robolectric tests that start each activity from an explicit intent, wait until it finishes, and
 * read the integer result or errorCode extra it sets. Each case pins the code produced by one
 * input. They cover the ID-app authorization activity with several auth types and bad extras, the
 * check, token and identification activities with and without their keys, and the ID status and
 * security-code activities. They also cover the mapping of raw result codes to per-activity codes
 * and the checkbox dialog built by DialogFactory.
 */
package com.ixvano.android.openidconnectsdk.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.crypto.RsaKeyStoreCipher;
import authorization.DialogMessages;
import authorization.ViewResId;
import example.BrowserDriver;

@RunWith(RobolectricTestRunner.class)
public class IdAppActivitiesTest {

    @Before
    public void setUp() throws Exception {
        // Resets singletons and stored state before each test. No endpoint is needed, because
        // these flows use fixed localhost URIs.
        FreshProcess.start();
        BrowserDriver.prepareDevice();
    }

    /**
     * Explicit intent for the given activity class; tests then add the extras they need.
     */
    private static Intent start(Class<? extends Activity> activity) {
        return new Intent(RuntimeEnvironment.getApplication(), activity);
    }

    /** Starts the activity from its intent and returns the result it finishes with. */
    private static Intent run(Class<? extends Activity> activity, Intent intent) {
        Activity started = BrowserDriver.launch(activity, intent).get();
        // The result is read only after isFinishing becomes true, so assertions see the final
        // intent.
        BrowserDriver.await(started::isFinishing);
        return shadowOf(started).getResultIntent();
    }

    /**
     * Valid extras for the ID-app authorization that vary only by authType. Tests override single
     * keys to trigger each check.
     */
    private static Intent authorizationExtras(int authType) {
        return start(IdAppAuthorizationActivity.class)
                .putExtra("authType", authType)
                .putExtra("issuer", "https://localhost")
                .putExtra("clientId", "client")
                .putExtra("redirectUri", "https://localhost/callback")
                .putExtra("scope", "openid")
                .putExtra("authorizationEndpointUri", "https://localhost/authorize")
                .putExtra("tokenEndpointUri", "https://localhost/token")
                .putExtra("userInfoEndpointUri", "https://localhost/userinfo")
                .putExtra("serviceKey", "service");
    }

    @Test
    public void idAppAuthorization() {
        // authType 1 gives -4000 and authType 2 gives -1. With authType 0, an empty scope gives -1
        // and an http token endpoint gives -1014.
        assertEquals(-4000, run(IdAppAuthorizationActivity.class, authorizationExtras(1)).getIntExtra("result", 0));
        assertEquals(-1, run(IdAppAuthorizationActivity.class, authorizationExtras(2)).getIntExtra("result", 0));
        assertEquals(-1, run(IdAppAuthorizationActivity.class, authorizationExtras(0).putExtra("scope", "")).getIntExtra("result", 0));
        assertEquals(-1014, run(IdAppAuthorizationActivity.class,
                authorizationExtras(0).putExtra("tokenEndpointUri", "http://localhost/token")).getIntExtra("result", 0));
    }

    @Test
    public void authInfoLongerThanOneRsaBlockIsStoredBelowApi23() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // Forces SDK_INT to 22 so the code below API 23 runs. The finally block restores the real
        // value, so later tests are not affected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            assertEquals(-4000, run(IdAppAuthorizationActivity.class, authorizationExtras(1)).getIntExtra("result", 0));
            // The stored auth info is read from the dac_inf preferences under the key inf, then
            // decrypted with RsaKeyStoreCipher and deserialized. Its user info endpoint must match
            // the extra that was passed in.
            String stored = RuntimeEnvironment.getApplication().getSharedPreferences("dac_inf", 0).getString("inf", null);
            assertEquals("https://localhost/userinfo", AuthInfo.deserialize(RsaKeyStoreCipher.decrypt(RuntimeEnvironment.getApplication(), stored))
                    .getRpData().userInfoEndpoint.toString());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void checkDAccountId() {
        // Without an account id, both errorCode and d_account_id_check_result are -1; with one,
        // errorCode is -9000.
        Intent empty = run(OIDCCheckDAccountIDActivity.class, start(OIDCCheckDAccountIDActivity.class).putExtra("SERVICE_KEY", "service"));
        assertEquals(-1, empty.getIntExtra("errorCode", 0));
        assertEquals(-1, empty.getIntExtra("d_account_id_check_result", 0));
        Intent id = run(OIDCCheckDAccountIDActivity.class, start(OIDCCheckDAccountIDActivity.class)
                .putExtra("SERVICE_KEY", "service").putExtra("d_account_id_key", "account"));
        assertEquals(-9000, id.getIntExtra("errorCode", 0));
    }

    @Test
    public void checkOpenId() {
        // Without open_id_key the result is -999; with it, -9000.
        assertEquals(-999, run(OIDCCheckOpenIDActivity.class, start(OIDCCheckOpenIDActivity.class)
                .putExtra("SERVICE_KEY", "service")).getIntExtra("errorCode", 0));
        assertEquals(-9000, run(OIDCCheckOpenIDActivity.class, start(OIDCCheckOpenIDActivity.class)
                .putExtra("SERVICE_KEY", "service").putExtra("open_id_key", "openid")).getIntExtra("errorCode", 0));
    }

    @Test
    public void getAuthToken() {
        // With only the service key, errorCode is -8000 and the token extra is an empty string,
        // not absent, since an absent extra would read as null.
        Intent result = run(OIDCGetAuthTokenActivity.class, start(OIDCGetAuthTokenActivity.class).putExtra("SERVICE_KEY", "service"));
        assertEquals(-8000, result.getIntExtra("errorCode", 0));
        assertEquals("", result.getStringExtra("auth_token_key"));
    }

    @Test
    public void getOneTimeToken() {
        // Same outcome as the auth token case: -8000 and an empty one-time token.
        Intent result = run(OIDCGetOneTimeTokenActivity.class, start(OIDCGetOneTimeTokenActivity.class).putExtra("SERVICE_KEY", "service"));
        assertEquals(-8000, result.getIntExtra("errorCode", 0));
        assertEquals("", result.getStringExtra("one_time_token_key"));
    }

    @Test
    public void identification() {
        // authType 1 without OpenID gives -6010; with OpenID, it gives -6000.
        assertEquals(-6010, run(OIDCIdentificationActivity.class, start(OIDCIdentificationActivity.class)
                .putExtra("authType", 1).putExtra("SERVICE_KEY", "service")).getIntExtra("errorCode", 0));
        assertEquals(-6000, run(OIDCIdentificationActivity.class, start(OIDCIdentificationActivity.class)
                .putExtra("authType", 1).putExtra("SERVICE_KEY", "service").putExtra("OpenID", "openid")).getIntExtra("errorCode", 0));
    }

    @Test
    public void getIdStatus() {
        // No service key gives -10998. With one, the result is -10997 and isDefault is false;
        // because the fallback passed is true, this proves the extra was set to false.
        assertEquals(-10998, run(GetIdStatusActivity.class, start(GetIdStatusActivity.class)).getIntExtra("result", 0));
        Intent result = run(GetIdStatusActivity.class, start(GetIdStatusActivity.class).putExtra("SERVICE_KEY", "service"));
        assertEquals(-10997, result.getIntExtra("result", 0));
        assertFalse(result.getBooleanExtra("isDefault", true));
    }

    @Test
    public void startAuthSecurityCode() {
        // A missing service key and OPTION "2" both give -10998, while OPTION "1" with a key gives
        // -10997. OPTION is passed as a string.
        assertEquals(-10998, run(StartAuthSecurityCodeActivity.class, start(StartAuthSecurityCodeActivity.class)
                .putExtra("OPTION", "0")).getIntExtra("result", 0));
        assertEquals(-10998, run(StartAuthSecurityCodeActivity.class, start(StartAuthSecurityCodeActivity.class)
                .putExtra("SERVICE_KEY", "service").putExtra("OPTION", "2")).getIntExtra("result", 0));
        assertEquals(-10997, run(StartAuthSecurityCodeActivity.class, start(StartAuthSecurityCodeActivity.class)
                .putExtra("SERVICE_KEY", "service").putExtra("OPTION", "1")).getIntExtra("result", 0));
    }

    @Test
    public void stateIdSettingConfirmNotInstalled() {
        // Called directly on AuthSession, without any activity, and must return -11000.
        assertEquals(-11000, AuthSession.getInstance(RuntimeEnvironment.getApplication()).getStateIdSettingConfirm().result);
    }

    @Test
    public void resultCodeMappings() {
        // The activities are only built, not created. The mapped code depends on the activity
        // passed: for the token activity, -6004 maps to -8004, -7 to -8002 and -5 to -999; for the
        // check activity, -12 maps to -9008. With null, -6000 maps to -1 while -4001 is kept.
        Activity token = Robolectric.buildActivity(OIDCGetAuthTokenActivity.class).get();
        Activity check = Robolectric.buildActivity(OIDCCheckOpenIDActivity.class).get();
        assertEquals(-8004, ErrorUtils.mapResultCode(token, -6004));
        assertEquals(-9008, ErrorUtils.mapResultCode(check, -12));
        assertEquals(-8002, ErrorUtils.mapResultCode(token, -7));
        assertEquals(-1, ErrorUtils.mapResultCode(null, -6000));
        assertEquals(-4001, ErrorUtils.mapResultCode(null, -4001));
        assertEquals(-999, ErrorUtils.mapResultCode(token, -5));

        GetIdStatusActivity status = Robolectric.buildActivity(GetIdStatusActivity.class).get();
        // mapErrorCode turns -10 into -10010 and 0 into -10001 but keeps 3, whereas toErrorCode
        // keeps 0.
        assertEquals(-10010, status.mapErrorCode(-10));
        assertEquals(3, status.mapErrorCode(3));
        assertEquals(-10001, status.mapErrorCode(0));

        StartAuthSecurityCodeActivity code = Robolectric.buildActivity(StartAuthSecurityCodeActivity.class).get();
        assertEquals(0, code.toErrorCode(0));
        assertEquals(-10003, code.toErrorCode(-3));
        assertEquals(-10001, code.toErrorCode(-1));
    }

    @Test
    public void inductionDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] checked = {false};
        // The checkbox starts checked because of the true argument. The listener stores the
        // negation of the new state, so the click that unchecks it sets checked[0] to true.
        AlertDialog dialog = DialogFactory.createCheckboxDialog(activity, DialogMessages.title, DialogMessages.message,
                DialogMessages.positiveButton, DialogMessages.negativeButton, DialogMessages.checkBoxText, true,
                null, null, (button, isChecked) -> checked[0] = !isChecked);
        dialog.show();
        // The checkbox is looked up by ViewResId.resourceId, so the dialog's layout must use that
        // id.
        CheckBox checkbox = dialog.findViewById(ViewResId.resourceId);
        assertEquals(activity.getString(DialogMessages.checkBoxText), checkbox.getText().toString());
        assertTrue(checkbox.isChecked());
        checkbox.performClick();
        assertTrue(checked[0]);
        assertEquals(activity.getString(DialogMessages.message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(activity.getString(DialogMessages.positiveButton), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The dialog must not be cancelable, so the back key and outside taps cannot dismiss it.
        assertFalse(shadowOf(dialog).isCancelable());
    }
}
