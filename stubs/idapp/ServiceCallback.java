/*
 * Stand-in for the remote interface of the separate ID manager app (an AIDL interface that app
 * serves). Only the members the library calls are here; the ID app itself is not rebuilt.
 */
package idapp;

import android.os.RemoteException;

public interface ServiceCallback {

    void onCompleteDataRequest(int requestCode, int result, String first, String second, String third) throws RemoteException;

    void onCompleteTextRequest(int requestCode, int result, String first, String second, String third) throws RemoteException;

    void onCompleteFlagRequest(int requestCode, int result, String value, boolean first, boolean second, boolean third) throws RemoteException;

    void onCompleteRegistService(int requestCode, int result) throws RemoteException;

    void onCompleteInfoRequest(int requestCode, int result, String first, String second, String third) throws RemoteException;

    void onCompleteCheckService(int requestCode, int result, String serviceKey, String tag) throws RemoteException;

    abstract class Stub implements ServiceCallback {
    }
}
