/*
 * Stand-in for the remote interface of the separate ID manager app (an AIDL interface that app
 * serves). Only the members the library calls are here; the ID app itself is not rebuilt.
 */
package idmanager;

public interface IdAppOidcCallbacks {

    void onCompleteGetOneTimeTokenOIDC(int resultCode, String token, String sessionParam);

    void onCompleteOidcResult(int resultCode, String firstValue, String secondValue);

    void onCompleteOidcStatus(int resultCode, int status, String value);

    void onCompleteOidcStatusChange(int resultCode, int status, String value);

    void onCompleteSetHasIdInductionOIDC(int resultCode, String sessionParam);

    void onCompleteUpdateExecutionIdInductionOIDC(int resultCode, int inductionStatus, String sessionParam);

    abstract class Stub implements IdAppOidcCallbacks {
    }
}
