/*
 * Fetches a one-time token from the ID app through the inherited appService and returns it to the
 * caller. callService passes serviceKey and sessionParam along with tokenCallback.
 * onCompleteGetOneTimeTokenOIDC keeps the token only when the returned sessionParam equals this
 * activity's own, and finishWithResult returns the code and token in the result intent.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.RemoteException;
import android.text.TextUtils;

import idapp.CheckCallback;
import logging.Logger;

public class OIDCGetOneTimeTokenActivity extends BaseAuthActivity {

    /**
     * Only the one-time token completion acts; the other completions are ignored.
     */
    private CheckCallback tokenCallback = new CheckCallback.Stub() {

        @Override
        public void onCompleteCheckOpenIDOIDC(int result, int checkResult, String sessionParam) throws RemoteException {
            // nop
        }

        @Override
        public void onCompleteCheckRequestOIDC(int result, int checkResult, String sessionParam) throws RemoteException {
            // nop
        }

        @Override
        public void onCompleteGetOneTimeTokenOIDC(int result, String oneTimeToken, String sessionParam) throws RemoteException {
            // The token is logged only as "****", or as an empty string when there is none, never
            // by value.
            Logger.debug("onCompleteGetOneTimeTokenOIDC sessionParamcheck before errorCode :",result+" ,oneTimeToken :"+(TextUtils.isEmpty(oneTimeToken) ? "" : "****")+" ,sessionParam :"+sessionParam);

            // A differing or null returned sessionParam replaces the result with -8003 and clears
            // the token to "", so a token for another request is not handed on.
            if (!OIDCGetOneTimeTokenActivity.this.sessionParam.equals(sessionParam)) {
                result = -8003;
                oneTimeToken = "";
                Logger.i("sessionParam no match.");
            }

            Logger.debug("onCompleteGetOneTimeTokenOIDC sessionParamcheck after errorCode :",result+" ,oneTimeToken :"+(TextUtils.isEmpty(oneTimeToken) ? "" : "****")+" ,sessionParam :"+sessionParam);

            finishWithResult(result, oneTimeToken);
        }

        @Override
        public void onCompleteTokenRequestOIDC(int result, String authToken) throws RemoteException {
            // nop
        }

        @Override
        public void onCompleteGetAuthTokenOIDC(int result, String authToken, String sessionParam) throws RemoteException {
            // nop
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
     * "one_time_token_key".
     */
    private void finishWithResult(int errorCode, String oneTimeToken) {
        Logger.d("oneTimeToken finished resultCode :"+errorCode+" ,oneTimeToken: "+(TextUtils.isEmpty(oneTimeToken) ? "" : "****"));

        Intent intent = new Intent();
        intent.putExtra("errorCode", errorCode);
        intent.putExtra("one_time_token_key", oneTimeToken);
        setResult(Activity.RESULT_OK, intent);

        finish();
    }

    @Override
    protected synchronized int callService() throws RemoteException {
        // Returns the call's immediate status; the token itself arrives later in tokenCallback.
        return appService.getOneTimeToken(serviceKey, sessionParam, tokenCallback);
    }
}
