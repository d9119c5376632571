/*
 * Callback for sharing: start with network id, SSID and passphrase, stop, and state changes.
 */
package com.fc.share.accesspoint;

public interface ShareListener {

    void onStarted(int netId, String ssid, String phrase);

    void onStopped();

    void onStateChanged(int state);
}
