package com.fc.share.permission;

import java.util.List;

/**
 * 权限请求监听回调
 */
public interface PermissionCallback {

    /**
     * 所有权限都申请成功后回调
     */
    void onGranted();

    /**
     * 申请单个权限或多个权限，有一个或以上没申请成功被回调
     *
     * @param noGranted collection 没有允许的权限
     * @param never     never 为 true的时候需要在设置中设置
     */
    void onDenied(List<String> noGranted, boolean never);
}
