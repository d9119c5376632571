// Stand-in for the QQ open SDK (com.tencent.tauth): the SDK is not served by any registry here
// and the QQ app is absent.
package com.tencent.tauth;

/**
 * Stand-in: the result callbacks the app implements.
 */
public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
