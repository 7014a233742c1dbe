/*
 * Stand-in for the remote interface of the separate ID manager app (an AIDL interface that app
 * serves). Only the members the library calls are here; the ID app itself is not rebuilt.
 */
package idmanager;

import android.os.IBinder;
import android.os.RemoteException;

public interface AppService {

    int getOneTimeToken(String serviceKey, String sessionParam, IdAppOidcCallbacks callbacks) throws RemoteException;

    int setHasIdInduction(int hasIdInduction, String sessionParam, IdAppOidcCallbacks callbacks) throws RemoteException;

    int updateExecutionIdInduction(String sessionParam, IdAppOidcCallbacks callbacks) throws RemoteException;

    abstract class Stub implements AppService {
        public static AppService asInterface(IBinder binder) {
            return binder instanceof AppService ? (AppService) binder : null;
        }
    }
}
