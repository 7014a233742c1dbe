/*
 * Fetches an auth token from the ID app through the inherited appService and returns it to the
 * caller. callService passes serviceKey and sessionParam along with tokenCallback.
 * onCompleteGetAuthTokenOIDC keeps the token only when the returned sessionParam equals this
 * activity's own, and finishWithResult returns the code and token in the result intent.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.RemoteException;
import android.text.TextUtils;

import idapp.CheckCallback;
import logging.Logger;

public class OIDCGetAuthTokenActivity extends BaseAuthActivity {

    /**
     * Only the auth token completion acts; the other completions are ignored.
     */
    private CheckCallback tokenCallback = new CheckCallback.Stub() {

        @Override
        public void onCompleteTokenRequestOIDC(int result, String authToken) throws RemoteException {
            // nop
        }

        @Override
        public void onCompleteGetOneTimeTokenOIDC(int result, String oneTimeToken, String sessionParam) throws RemoteException {
            // nop
        }

        @Override
        public void onCompleteCheckOpenIDOIDC(int result, int checkResult, String sessionParam) throws RemoteException {
            // nop
        }

        @Override
        public void onCompleteCheckRequestOIDC(int result, int checkResult, String sessionParam) throws RemoteException {
            // nop
        }

        @Override
        public void onCompleteGetAuthTokenOIDC(int result, String authToken, String sessionParam) throws RemoteException {
            // The token is logged only as "****", or as an empty string when there is none, never
            // by value.
            Logger.debug("onCompleteGetAuthTokenOIDC sessionParamcheck before errorCode :",result+" ,token :"+(TextUtils.isEmpty(authToken) ? "" : "****")+" ,sessionParam :"+sessionParam);

            // A differing or null returned sessionParam replaces the result with -8003 and clears
            // the token to "", so a token for another request is not handed on.
            if (!OIDCGetAuthTokenActivity.this.sessionParam.equals(sessionParam)) {
                result = -8003;
                authToken = "";
                Logger.i("sessionParam no match.");
            }

            Logger.debug("onCompleteGetAuthTokenOIDC sessionParamcheck after errorCode :",result+" ,token :"+(TextUtils.isEmpty(authToken) ? "" : "****")+" ,sessionParam :"+sessionParam);

            finishWithResult(result, authToken);
        }

        @Override
        public void onCompleteCheckDAccountIDOIDC(int result, int checkResult, String sessionParam) throws RemoteException {
            // nop
        }
    };

    @Override
    protected int mapErrorCode(int errorCode) {
        return ErrorUtils.mapResultCode(this,errorCode);
    }

    /**
     * Always sets RESULT_OK, with the code in "errorCode" and the token, possibly empty, in
     * "auth_token_key".
     */
    private void finishWithResult(int errorCode, String authToken) {
        Logger.d("authToken finished resultCode :"+errorCode+" ,authToken: "+(TextUtils.isEmpty(authToken) ? "" : "****"));

        Intent intent = new Intent();
        intent.putExtra("errorCode", errorCode);
        intent.putExtra("auth_token_key", authToken);
        setResult(Activity.RESULT_OK, intent);

        finish();
    }

    @Override
    protected synchronized int callService() throws RemoteException {
        // Returns the call's immediate status; the token itself arrives later in tokenCallback.
        return appService.getAuthToken(serviceKey, sessionParam, tokenCallback);
    }
}
