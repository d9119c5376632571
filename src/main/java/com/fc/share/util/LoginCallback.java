/*
 * Callback run by LoginManager.login once user state is restored.
 */
package com.fc.share.util;

public interface LoginCallback {
    void onLoginFinished();
}
