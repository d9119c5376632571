/*
 * Callback for joining Wi-Fi: the joined SSID on success, or a rejected password.
 */
package com.fc.share.accesspoint;

public interface ConnectListener {

    void onConnected(String targetSsid);

    void onPasswordError();
}
