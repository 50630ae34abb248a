/*
 * Callbacks an AsyncTaskEntry fires for each request, keyed by its idRequest.
 */
package com.lanreza.nsdk.asyntasks;

public interface AsyncTaskEntryDelegate {
    void onStart(int idRequest);
    void onSuccess(int idRequest, String msg);
    void onFailure(int idRequest, String msg);
}
