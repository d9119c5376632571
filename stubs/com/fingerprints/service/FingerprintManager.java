// Stand-in for the vendor fingerprint SDK (com.fingerprints.service, Meizu devices): the SDK is
// not served by any registry here and the device service it talks to is absent.
package com.fingerprints.service;

/**
 * Stand-in: there is no fingerprint hardware, so no ids are enrolled (getIds returns null) and
 * identify never reports anything.
 */
public class FingerprintManager {

    public interface IdentifyCallback {
        void onIdentified(int fingerId, boolean updated);

        void onNoMatch();
    }

    private FingerprintManager() {
    }

    public static FingerprintManager open() {
        return new FingerprintManager();
    }

    /** No hardware, no enrolled fingerprints. */
    public int[] getIds() {
        return null;
    }

    public void startIdentify(IdentifyCallback callback, int[] ids) {
    }

    public void release() {
    }
}
