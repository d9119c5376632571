package com.fc.share.ui.view;

public class OnSelectListener {
    public void onSelect(int position){}
}
