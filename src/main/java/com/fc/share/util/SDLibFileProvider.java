package com.fc.share.util;

import android.support.v4.content.FileProvider;

public class SDLibFileProvider extends FileProvider {
    @Override
    public boolean onCreate() {
        boolean b = super.onCreate();

        return b;
    }
}
