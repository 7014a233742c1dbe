/*
 * Stand-in for the remote interface of the separate ID manager app (an AIDL interface that app
 * serves). Only the members the library calls are here; the ID app itself is not rebuilt.
 */
package idservice;

import android.os.IBinder;
import android.os.RemoteException;

public interface IdAppService {

    int getIdStatus(int appReqId, String id, String serviceKey, String tokenStatusCode,
                    IdAppCallbacks.ServiceCallback callback) throws RemoteException;

    abstract class Stub implements IdAppService {
        public static IdAppService asInterface(IBinder binder) {
            return binder instanceof IdAppService ? (IdAppService) binder : null;
        }
    }
}
