/*
 * Checks an account ID passed in the launching intent through the inherited appService and returns
 * the outcome to the caller. callService sends the ID, serviceKey and sessionParam along with
 * checkCallback. The service answers in onCompleteCheckDAccountIDOIDC, whose result and check
 * result are kept only when the returned sessionParam equals this activity's own. finishWithResult
 * then puts both values in the result intent and finishes.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import idapp.CheckCallback;
import logging.Logger;

public class OIDCCheckDAccountIDActivity extends BaseAuthActivity {

    /**
     * Read from the "d_account_id_key" extra on a fresh start and from the saved bundle on
     * recreation.
     */
    private String dAccountId;
    
    /**
     * Only the account ID check completion acts; the other completions are ignored.
     */
    private CheckCallback checkCallback = new CheckCallback.Stub() {
        
        @Override
        public void onCompleteCheckDAccountIDOIDC(int result, int checkResult, String sessionParam) {
            Logger.debug("onCompleteCheckDAccountIDOIDC sessionParamcheck before errorCode :",result+" ,checkResultCode :"+checkResult+" ,sessionParam :"+sessionParam);

            // A returned sessionParam that differs, or is null, replaces the outcome with -9003
            // and NO_CHECK, so an answer for another request is not passed on.
            if (!OIDCCheckDAccountIDActivity.this.sessionParam.equals(sessionParam)) {
                checkResult  = CheckResult.NO_CHECK.getCode();
                result = -9003;
                Logger.i("sessionParam no match.");
            }

            Logger.debug("onCompleteCheckDAccountIDOIDC sessionParamcheck after errorCode :",result+" ,checkResultCode :"+checkResult+" ,sessionParam :"+sessionParam);

            finishWithResult(result, checkResult);
        }

        @Override
        public void onCompleteGetOneTimeTokenOIDC(int result, String oneTimeToken, String sessionParam) throws RemoteException {
            // nop
        }

        @Override
        public void onCompleteTokenRequestOIDC(int result, String authToken) throws RemoteException {
            // nop
        }

        @Override
        public void onCompleteCheckRequestOIDC(int result, int checkResult, String sessionParam) throws RemoteException {
            // nop
        }

        @Override
        public void onCompleteGetAuthTokenOIDC(int result, String openId, String sessionParam) throws RemoteException {
            // nop
        }

        @Override
        public void onCompleteCheckOpenIDOIDC(int result, int checkResult, String sessionParam) throws RemoteException {
            // nop
        }
    };
    
    @Override
    protected int mapErrorCode(int errorCode) {
        return ErrorUtils.mapResultCode(this,errorCode);
    }
    
    /**
     * Always sets RESULT_OK, with the error code in "errorCode" and the check result in
     * "d_account_id_check_result".
     */
    private void finishWithResult(int errorCode, int checkResult) {
        Logger.d("dAccount finished resultCode:"+errorCode +" ,checkResultCode:"+checkResult);

        Intent intent = new Intent();
        intent.putExtra("errorCode", errorCode);
        intent.putExtra("d_account_id_check_result", checkResult);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected synchronized int callService() throws RemoteException {
        // Returns the call's immediate status; the check outcome itself arrives later through
        // checkCallback.
        return appService.checkDAccountId(serviceKey, dAccountId, sessionParam, checkCallback);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        dAccountId = savedInstanceBundle == null ? getIntent().getStringExtra("d_account_id_key") : savedInstanceBundle.getString("d_account_id_key");

        // An absent or empty ID finishes with -1 and NO_CHECK.
        if (TextUtils.isEmpty(dAccountId)) {
            finishWithResult(-1, CheckResult.NO_CHECK.getCode());
        }
    }
}
