/*
 * Stand-in for the soft-token SDK (com.vusecurity.mobiletokensdk), which no registry serves; see
 * VUMobileTokenSDK.
 */
package com.vusecurity.mobiletokensdk;

public interface SeedCallback {
    void onResultsAvailable(String encryptedSeed);

    void onError(Throwable throwable);
}
