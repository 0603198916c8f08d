/*
 * Stand-in for the soft-token SDK (com.vusecurity.mobiletokensdk), which no registry serves; see
 * VUMobileTokenSDK.
 */
package com.vusecurity.mobiletokensdk;

public interface TimeDeltaCallback {
    void onResultsAvailable(long delta, int syncEvery);

    void onError(Throwable throwable);
}
