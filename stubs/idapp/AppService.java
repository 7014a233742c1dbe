/*
 * Stand-in for the remote interface of the separate ID manager app (an AIDL interface that app
 * serves). Only the members the library calls are here; the ID app itself is not rebuilt.
 */
package idapp;

import android.os.IBinder;
import android.os.RemoteException;

public interface AppService {

    int checkDAccountId(String serviceKey, String dAccountId, String sessionParam, CheckCallback callback) throws RemoteException;

    int checkOpenId(String serviceKey, String openId, String sessionParam, CheckCallback callback) throws RemoteException;

    int getAuthToken(String serviceKey, String sessionParam, CheckCallback callback) throws RemoteException;

    int getOneTimeToken(String serviceKey, String sessionParam, CheckCallback callback) throws RemoteException;

    abstract class Stub implements AppService {
        public static AppService asInterface(IBinder binder) {
            return binder instanceof AppService ? (AppService) binder : null;
        }
    }
}
