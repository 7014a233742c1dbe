/*
 * Stand-in for the remote interface of the separate ID manager app (an AIDL interface that app
 * serves). Only the members the library calls are here; the ID app itself is not rebuilt.
 */
package idmanager;

import android.os.IBinder;
import android.os.RemoteException;

public interface IdAppCustomService {

    int registerService(int type, String serviceKey, String authenticatedReceiver, String removedReceiver,
                        String invalidateReceiver, String setDefaultReceiver,
                        ServiceCallbacks.ServiceCallback callback) throws RemoteException;

    abstract class Stub implements IdAppCustomService {
        public static IdAppCustomService asInterface(IBinder binder) {
            return binder instanceof IdAppCustomService ? (IdAppCustomService) binder : null;
        }
    }
}
