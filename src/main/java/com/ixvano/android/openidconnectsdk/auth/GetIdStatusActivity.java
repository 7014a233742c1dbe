/*
 * Asks an external ID app service for an ID's status and returns it in a result intent. The first
 * onResume checks that the ID app is installed, then runs the request on a single worker thread.
 * bindAppService binds and blocks on a latch until a connection callback fires, getIdStatus calls
 * the service with resultCallback, and the binding is then released. The answer comes through
 * resultCallback's onCompleteGetIdStatus, which maps the code and finishes; failures before that
 * finish through finishWithError with fixed codes. Request values come from the intent or, after
 * recreation, from the saved bundle.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import idservice.IdAppCallbacks;
import idservice.IdAppService;
import logging.Logger;

/**
 * Activity for the getting ID status
 */
public class GetIdStatusActivity extends Activity {

    /**
     * Always 0 on a fresh start; after recreation it is read back from the bundle.
     */
    private int appReqId;
    private String id;
    private String serviceKey;
    private String tokenStatusCode;
    private boolean requestStarted = false;
    private ExecutorService executor;

    /**
     * Set by the connection callback before the latch is released; null while no service is held.
     */
    protected IdAppService dimService;
    /**
     * A new one-count latch for each bind. Either connection callback counts it down, so the
     * waiting worker resumes.
     */
    private CountDownLatch bindLatch;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Logger.d("mIDimServiceAppService.onServiceConnected");
            dimService = IdAppService.Stub.asInterface(iBinder);
            bindLatch.countDown();
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Logger.d("mIDimServiceAppService.onServiceDisconnected");
            dimService = null;
            bindLatch.countDown();
        }
    };

    /**
     * Blocks the calling thread until the service connects, so it has to run off the main thread,
     * where the connection callbacks are delivered. Returns whether the bind call succeeded; a
     * SecurityException gives false.
     */
    private boolean bindAppService() throws InterruptedException {
        Logger.d( "bindAppServiceApp");
        boolean successToBind = false;
        bindLatch = new CountDownLatch(1);
        Intent idAppServiceIntent = new Intent() {{
            setClassName("com.ixvano.android.idmanager", "com.ixvano.android.idmanager.DimServiceAppService");
        }};
        try {
            successToBind = getApplicationContext().bindService(idAppServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            if (!successToBind) {
                Logger.d("Failed to bindAppServiceApp");
            }
        } catch (SecurityException se) {
            Logger.e(se, "Failed to bindAppServiceApp");
        }
        // Without a binding no connection callback will count the latch down
        if (successToBind) {
            bindLatch.await();
        }
        return successToBind;
    }

    /**
     * Returns the service's immediate return value, or -1 when binding fails or the call throws.
     * runGetIdStatus treats any non-zero value as failure. The finally block releases the binding
     * on every path.
     */
    private synchronized int getIdStatus() {
        Logger.d("GetIdStatusActivity mAppReqId: " + appReqId
                                                       + ", mId: " + id
                                                       + ", mServiceKey: " + serviceKey
                                                       + ", mTokenStatusCode: " + tokenStatusCode);

        int permit = -1;
        boolean isBind;
        try {
            isBind = bindAppService();
            if (isBind) {
                permit = dimService.getIdStatus(appReqId, id, serviceKey, tokenStatusCode, resultCallback);
            }
        } catch (InterruptedException | RemoteException e) {
            Logger.e(e, "Failed to complete getIdStatus");
        } finally {
            unbindAppService();
        }
        return permit;
    }

    /**
     * Only a held service is unbound, and the reference is cleared so a later call sees it as
     * unbound.
     */
    private void unbindAppService() {
        Logger.d("unbindIdAppServiceCustom");
        if (dimService != null) {
            getApplicationContext().unbindService(serviceConnection);
            dimService = null;
        }
    }

    /**
     * Only onCompleteGetIdStatus acts; the other methods are required by the interface and do
     * nothing here.
     */
    private final IdAppCallbacks.ServiceCallback resultCallback = new IdAppCallbacks.ServiceCallback() {

        @Override
        public void onGetIdTokenResult(int appReqId, int result, String apiVer, String msg, String cid) throws RemoteException {
        }

        @Override
        public void onCompleteGetIdStatus(int appReqId, int result, String id, boolean appIdMatch, boolean msnMatch, boolean uim) {
            Logger.info("onCompleteGetIdStatus appReqId: ",
                     appReqId + ", result: " + result
                            + ", isDefault: " + appIdMatch
                            + ", hasMsn: " + msnMatch
                            + ", authStatus: " + uim);
            finishWithStatus(appReqId, result, id, appIdMatch, msnMatch, uim);
        }

        @Override
        public void onSetIdResult(int appReqId, int result, String apiVer, String msg) throws RemoteException {
        }

        @Override
        public void onServiceResult(int appReqId, int result, String first, String second, String third) throws RemoteException {
        }

        @Override
        public void onCancelResult(int appReqId, int result) throws RemoteException {
        }

        @Override
        public void onRegisterResult(int appReqId, int result, String apiVer, String msg, String cid) throws RemoteException {
        }

    };

    /**
     * Any install state other than INSTALLED ends with -10997 without binding.
     */
    private void startGetIdStatus() {
        final IdAppInstallChecker.InstallState installed;
        installed = IdAppInstallChecker.getInstallState(this);
        if (installed == IdAppInstallChecker.InstallState.INSTALLED) {
            executor.execute(this::runGetIdStatus);
        } else {
            finishWithError(-10997);
        }
    }

    /**
     * Returns the mapped code with the status flags: isDefault, hasMsn and authStatus carry the
     * service's appIdMatch, msnMatch and uim values.
     */
    private void finishWithStatus(int appReqId, int result, final String id, final boolean isDefault, final boolean hasMsn, final boolean authStatus) {
        Logger.d("getIdStatus result: " + result);
        final int errorCode = mapErrorCode(result);
        setResult(RESULT_OK, new Intent() {{
            putExtra("result", errorCode);
            putExtra("id", id);
            putExtra("isDefault", isDefault);
            putExtra("hasMsn", hasMsn);
            putExtra("authStatus", authStatus);
        }});
        finish();
    }

    /**
     * Worker-thread body. A non-zero immediate return ends with -10999; zero leaves the activity
     * open until the callback finishes it.
     */
    private void runGetIdStatus() {
        int result = getIdStatus();
        if (result != 0) {
            finishWithError(-10999);
        }
    }

    /**
     * Maps service codes to this activity's codes. 3 passes through, and -2, -3, -10 and -12 move
     * into the -100xx range, e.g. -3 becomes -10003. Anything else, including 0, becomes -10001.
     */
    protected int mapErrorCode(final int resultCode) {
        int result = 3;
        switch (resultCode) {
            case -10:
                result = -10010;
                break;
            case -3:
                result = -10003;
                break;
            case -12:
                result = -10012;
                break;
            case -2:
                result = -10002;
                break;
            case 3:
                result = 3;
                break;
            default:
                result = -10001;
                break;
        }
        return result;
    }

    /**
     * Uses the same extras as finishWithStatus with empty values, so callers read one result shape
     * for both outcomes.
     */
    protected void finishWithError(int errorCode) {
        Logger.d("error finished: " + errorCode);
        setResult(RESULT_OK, new Intent() {{
            putExtra("result", errorCode);
            putExtra("id", (String)null);
            putExtra("isDefault", false);
            putExtra("hasMsn", false);
            putExtra("authStatus", false);
        }});
        finish();
    }

    /**
     * Back is ignored, so the activity ends only with a result.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ErrorUtils.registerBackDisableCallback(this);

        // A fresh start reads the request values from the intent with appReqId 0; a restart reads
        // what onSaveInstanceState wrote.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            this.appReqId = 0;
            this.id = intent.getStringExtra("ID");
            this.serviceKey = intent.getStringExtra("SERVICE_KEY");
            this.tokenStatusCode = intent.getStringExtra("TOKEN_STATUS_CODE");
        } else {
            this.appReqId = savedInstanceState.getInt("APP_REQ_ID", 0);
            this.id = savedInstanceState.getString("ID", null);
            this.serviceKey = savedInstanceState.getString("SERVICE_KEY", null);
            this.tokenStatusCode = savedInstanceState.getString("TOKEN_STATUS_CODE", null);
        }

        // No return follows, so onCreate goes on and still creates the executor that onDestroy
        // shuts down.
        if (TextUtils.isEmpty(serviceKey)) {
            finishWithError(-10998);
        }

        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a worker waiting in bindLatch.await, and getIdStatus catches that
        // and logs it.
        executor.shutdownNow();
        ErrorUtils.unregisterBackDisableCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag keeps one request per instance. It is not saved: the old instance's onDestroy
        // shut its worker down and the answer would finish that instance, so a recreated activity
        // sends the request again.
        if (!requestStarted) {
            requestStarted = true;
            startGetIdStatus();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the ones onCreate's restore branch reads.
        outState.putInt("APP_REQ_ID", appReqId);
        outState.putString("ID", id);
        outState.putString("SERVICE_KEY", serviceKey);
        outState.putString("TOKEN_STATUS_CODE", tokenStatusCode);
    }

}
