/*
 * Stand-in for the remote interface of the separate ID manager app (an AIDL interface that app
 * serves). Only the members the library calls are here; the ID app itself is not rebuilt.
 */
package idmanager;

public interface ServiceCallbacks {

    interface ServiceCallback {

        void onCompleteRegistService(int resultCode, int result);

        void onCompleteCheckService(int resultCode, int result, String serviceKey, String tag);

        void onCompleteServiceFlags(int resultCode, int result, String value, boolean firstFlag,
                                    boolean secondFlag, boolean thirdFlag);

        void onCompleteServiceInfo(int resultCode, int result, String firstValue, String secondValue,
                                   String thirdValue);

        void onCompleteServiceDetails(int resultCode, int result, String firstValue, String secondValue,
                                      String thirdValue);

        void onCompleteServiceData(int resultCode, int result, String firstValue, String secondValue,
                                   String thirdValue);
    }
}
