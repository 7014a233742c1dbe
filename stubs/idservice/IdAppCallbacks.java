/*
 * Stand-in for the remote interface of the separate ID manager app (an AIDL interface that app
 * serves). Only the members the library calls are here; the ID app itself is not rebuilt.
 */
package idservice;

import android.os.RemoteException;

public interface IdAppCallbacks {

    interface ServiceCallback {

        void onGetIdTokenResult(int appReqId, int result, String apiVer, String msg, String cid) throws RemoteException;

        void onCompleteGetIdStatus(int appReqId, int result, String id, boolean appIdMatch, boolean msnMatch, boolean uim) throws RemoteException;

        void onSetIdResult(int appReqId, int result, String apiVer, String msg) throws RemoteException;

        void onServiceResult(int appReqId, int result, String first, String second, String third) throws RemoteException;

        void onCancelResult(int appReqId, int result) throws RemoteException;

        void onRegisterResult(int appReqId, int result, String apiVer, String msg, String cid) throws RemoteException;
    }
}
