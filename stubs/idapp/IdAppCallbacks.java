/*
 * Stand-in for the remote interface of the separate ID manager app (an AIDL interface that app
 * serves). Only the members the library calls are here; the ID app itself is not rebuilt.
 */
package idapp;

public interface IdAppCallbacks {

    interface ServiceCallback {

        void onCompleteRequest(int requestCode, int result, String first, String second, String third);

        void onCompleteStatus(int requestCode, int result, String value, boolean first, boolean second, boolean third);

        void onCompleteCheckService(int requestCode, int result, String serviceKey, String tag);

        void onCompleteQuery(int requestCode, int result, String first, String second, String third);

        void onCompleteRegistService(int requestCode, int result);

        void onCompleteUpdate(int requestCode, int result, String first, String second, String third);
    }
}
