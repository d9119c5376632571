package com.fc.share.ui.view;

public interface OnConfirmListener {
    void onConfirm();
}
