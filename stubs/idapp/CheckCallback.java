/*
 * Stand-in for the remote interface of the separate ID manager app (an AIDL interface that app
 * serves). Only the members the library calls are here; the ID app itself is not rebuilt.
 */
package idapp;

import android.os.RemoteException;

public interface CheckCallback {

    void onCompleteCheckDAccountIDOIDC(int result, int checkResult, String sessionParam) throws RemoteException;

    void onCompleteCheckOpenIDOIDC(int result, int checkResult, String sessionParam) throws RemoteException;

    void onCompleteCheckRequestOIDC(int result, int checkResult, String sessionParam) throws RemoteException;

    void onCompleteGetOneTimeTokenOIDC(int result, String oneTimeToken, String sessionParam) throws RemoteException;

    void onCompleteGetAuthTokenOIDC(int result, String authToken, String sessionParam) throws RemoteException;

    void onCompleteTokenRequestOIDC(int result, String authToken) throws RemoteException;

    abstract class Stub implements CheckCallback {
    }
}
