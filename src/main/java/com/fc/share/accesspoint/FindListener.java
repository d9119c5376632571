/*
 * Callback for a hotspot search: matching scan results, or failure with a code.
 */
package com.fc.share.accesspoint;

import android.net.wifi.ScanResult;

import java.util.List;

public interface FindListener {

    void onApsFound(List<ScanResult> results);

    void onFindFailed(int errorCode);
}
