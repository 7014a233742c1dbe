/*
 * Forwards a security-code authentication request to the ID manager's SecurityCodeAuthActivity and
 * turns its reply into a result extra and an id extra. onCreate reads REQUEST_CODE, ID,
 * SERVICE_KEY and OPTION from the intent or from saved state. onResume runs checkAndStart once,
 * guarded by requestStarted, which survives recreation. onActivityResult maps the child's result
 * code through toErrorCode before finishing. Every exit uses RESULT_OK, so success or failure is
 * told only by the result extra.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import logging.Logger;

public class StartAuthSecurityCodeActivity extends Activity {
    private String authId;
    private String option;
    private String serviceKey;
    private int requestCode;
    /**
     * Saved and restored so that a recreated activity does not launch the child screen a second
     * time.
     */
    private boolean requestStarted = false;

    /**
     * Known negative child codes are shifted by -10000, so -3 becomes -10003 and -14 becomes
     * -10014, while 0 stays 0; any other value, such as -1, -6 or a positive code, becomes -10001.
     */
    protected int toErrorCode(int resultCode) {
        int errorCode;
        switch (resultCode) {
            case 0: {
                errorCode = 0;
                break;
            }
            case -2: {
                errorCode = -10002;
                break;
            }
            case -3: {
                errorCode = -10003;
                break;
            }
            case -4: {
                errorCode = -10004;
                break;
            }
            case -5: {
                errorCode = -10005;
                break;
            }
            case -10: {
                errorCode = -10010;
                break;
            }
            case -11: {
                errorCode = -10011;
                break;
            }
            case -12: {
                errorCode = -10012;
                break;
            }
            case -14: {
                errorCode = -10014;
                break;
            }
            default: {
                errorCode = -10001;
                break;
            }
        }

        return errorCode;
    }

    protected void finishWithError(int errorCode) {
        Logger.d("error finished: " + errorCode);

        // The id extra is put explicitly as null, so error replies carry the key with no value.
        setResult(RESULT_OK, new Intent() {{
            putExtra("result", errorCode);
            putExtra("id", (String) null);
        }});

        finish();
    }

    private void finishWithId(int resultCode, final String id) {
        Logger.d("startAuthSecurityCode result: " + resultCode);

        // The child's raw code is translated here, so callers only ever see the -100xx range or 0.
        final int result = toErrorCode(resultCode);

        setResult(RESULT_OK, new Intent() {{
            putExtra("result", result);
            putExtra("id", id);
        }});

        finish();
    }

    private boolean startSecurityCodeActivity() {
        Logger.d("StartAuthSecurityCodeActivity mRequestCode: " + requestCode +
                ", mId: " + authId +
                ", mServiceKey: " + serviceKey +
                ", mOption: " + option);

        boolean result = false;

        try {
            Intent intent = new Intent() {{
                putExtra("SERVICE_KEY", serviceKey);
                putExtra("ID", authId);
                setClassName("com.ixvano.android.idmanager", "com.ixvano.android.idmanager.activity.SecurityCodeAuthActivity");
            }};
            // OPTION arrives as a String but is sent as an int, and onCreate has already limited
            // it to "0" or "1".
            if (!TextUtils.isEmpty(option)) {
                intent.putExtra("OPTION", Integer.parseInt(option));
            }
            // The caller-supplied REQUEST_CODE is reused for the child, and onActivityResult does
            // not check it.
            startActivityForResult(intent, requestCode);
            result = true;
        } catch (Exception e) {
            Logger.e(e, "Failed to startApp");
        }

        return result;
    }

    private void checkAndStart() {
        int errorCode;
        // Only INSTALLED goes on; any other install state gives -10997, and a failure to launch
        // the child gives -10999.
        IdAppInstallChecker.InstallState state = IdAppInstallChecker.getInstallState(this);
        if (state == IdAppInstallChecker.InstallState.INSTALLED) {
            if (startSecurityCodeActivity()) {
                return;
            }
            errorCode = -10999;
        } else {
            errorCode = -10997;
        }

        finishWithError(errorCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ErrorUtils.registerBackDisableCallback(this);

        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // REQUEST_CODE defaults to 0 when it is absent.
            requestCode = intent.getIntExtra("REQUEST_CODE", 0);
            authId = intent.getStringExtra("ID");
            serviceKey = intent.getStringExtra("SERVICE_KEY");
            option = intent.getStringExtra("OPTION");
        } else {
            requestCode = savedInstanceState.getInt("REQUEST_CODE", 0);
            authId = savedInstanceState.getString("ID", null);
            serviceKey = savedInstanceState.getString("SERVICE_KEY", null);
            option = savedInstanceState.getString("OPTION", null);

            requestStarted = savedInstanceState.getBoolean("REQUEST_STARTED", false);
        }

        // A missing or empty service key, or an OPTION that is set but is neither "0" nor "1",
        // ends with -10998 before any launch.
        if (TextUtils.isEmpty(serviceKey)) {
            finishWithError(-10998);
        }
        if (!TextUtils.isEmpty(option)) {
            if (!option.equals("0") && !option.equals("1")){
                finishWithError(-10998);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ErrorUtils.unregisterBackDisableCallback(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("REQUEST_CODE", requestCode);
        outState.putString("ID", authId);
        outState.putString("SERVICE_KEY", serviceKey);
        outState.putString("OPTION", option);

        outState.putBoolean("REQUEST_STARTED", requestStarted);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!requestStarted) {
            requestStarted = true;

            checkAndStart();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The reply is used only while the activity is not already finishing; the child's ID
        // extra, which may be null, is passed on unchanged.
        if (!isFinishing()) {
            final String id = data != null ? data.getStringExtra("ID") : null;
            Logger.detail("onCompleteStartAuthSecurityCode requestCode: ", requestCode + ", resultCode: " + resultCode + ", id: " + id);

            finishWithId(resultCode, id);
        }
    }

    @Override
    public void onBackPressed() {
        // ignore
    }
}
