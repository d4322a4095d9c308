/*
 * Stand-in for the QQ open SDK (com.tencent.tauth, not on a public registry): the listener that
 * receives the outcome of a QQ share or login.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
