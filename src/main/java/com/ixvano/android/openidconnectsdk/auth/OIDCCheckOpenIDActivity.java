/*
 * Checks an OpenID passed in the launching intent through the inherited appService and returns the
 * outcome to the caller. callService sends serviceKey, the OpenID held in the inherited authParam,
 * and sessionParam along with checkCallback. onCompleteCheckOpenIDOIDC keeps the service's result
 * only when the returned sessionParam equals this activity's own. finishWithResult then puts the
 * error code and check result in the result intent.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import idapp.CheckCallback;
import logging.Logger;

public class OIDCCheckOpenIDActivity extends BaseAuthActivity {
    
    /**
     * Only the OpenID check completion acts; the other completions are ignored.
     */
    private CheckCallback checkCallback = new CheckCallback.Stub() {
        
        @Override
        public void onCompleteCheckOpenIDOIDC(int result, int checkResult, String sessionParam) {
            Logger.debug("onCompleteCheckOpenIDOIDC sessionParamcheck before errorCode :",result+" ,checkResultCode :"+checkResult+" ,sessionParam :"+sessionParam);

            // A differing or null returned sessionParam turns the outcome into -9003 with
            // NO_CHECK, so an answer for another request is not passed on.
            if (!OIDCCheckOpenIDActivity.this.sessionParam.equals(sessionParam)) {
                checkResult = CheckResult.NO_CHECK.getCode();
                result = -9003;
                Logger.i("sessionParam no match.");
            }

            Logger.debug("onCompleteCheckOpenIDOIDC sessionParamcheck after errorCode :",result+" ,checkResultCode :"+checkResult+" ,sessionParam :"+sessionParam);

            finishWithResult(result, checkResult);
        }

        @Override
        public void onCompleteCheckRequestOIDC(int result, int checkResult, String sessionParam) {
            // nop
        }

        @Override
        public void onCompleteTokenRequestOIDC(int result, String token) {
            // nop
        }

        @Override
        public void onCompleteGetOneTimeTokenOIDC(int result, String oneTimeToken, String sessionParam) {
            // nop
        }

        @Override
        public void onCompleteCheckDAccountIDOIDC(int result, int checkResult, String sessionParam) {
            // nop
        }

        @Override
        public void onCompleteGetAuthTokenOIDC(int result, String openId, String sessionParam) {
            // nop
        }
    };
    
    @Override
    protected int mapErrorCode(int errorCode) {
        return ErrorUtils.mapResultCode(this,errorCode);
    }

    /**
     * Always sets RESULT_OK, with the error code in "errorCode" and the check result in
     * "open_id_check_result".
     */
    private void finishWithResult(int errorCode, int checkResult) {

        Logger.d("OpenID finished resultCode:"+errorCode +" ,checkResultCode:"+checkResult);

        Intent intent = new Intent();
        intent.putExtra("errorCode", errorCode);
        intent.putExtra("open_id_check_result", checkResult);
        setResult(Activity.RESULT_OK, intent);
        
        finish();
    }

    @Override
    protected synchronized int callService() throws RemoteException {
        // Returns the call's immediate status; the check outcome arrives later in checkCallback.
        return appService.checkOpenId(serviceKey, authParam, sessionParam, checkCallback);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        // Read from the "open_id_key" extra on a fresh start and from the saved bundle on
        // recreation.
        authParam = savedInstanceBundle == null ? getIntent().getStringExtra("open_id_key") : savedInstanceBundle.getString("open_id_key");

        if (TextUtils.isEmpty(authParam)) {
            Logger.d("getOpenID Error");

            // An absent or empty OpenID records -906 as the request code and ends through the
            // inherited finishWithError with -999.
            AuthSession.getInstance(this).setRequestCode(-906);
            finishWithError(-999);
        }
    }
}
