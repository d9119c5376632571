/*
 * Headless fragment that runs one runtime-permission request and reports the outcome through a
 * PermissionCallback. newInstance() packs the permissions and request code 110 into the arguments,
 * and request() stores the callback and attaches the fragment. onActivityCreated() issues the
 * system request, and onRequestPermissionsResult() classifies the answer and then removes the
 * fragment.
 */
package com.fc.share.permission;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * 透明权限请求的Fragment
 */
public final class PermissionFragment extends Fragment {

    public static PermissionFragment newInstance(ArrayList<String> permissions) {
        PermissionFragment permissionFragment = new PermissionFragment();
        Bundle fragmentArgs = new Bundle();
        fragmentArgs.putInt("request_code", 110);
        fragmentArgs.putStringArrayList("request_permissions", permissions);
        permissionFragment.setArguments(fragmentArgs);
        return permissionFragment;
    }

    /**
     * 权限请求结果的屬性
     */
    private PermissionCallback callback;
    /**
     * 要申请的权限
     */
    private ArrayList<String> permissions;

    /**
     * The callback lives only in a field, not in the arguments, so a fragment recreated by the
     * system reaches the result handler with a null callback and just removes itself.
     */
    public void request(Activity activity, PermissionCallback callback) {
        this.callback = callback;
        FragmentManager fragmentManager = activity.getFragmentManager();
        FragmentTransaction fm = fragmentManager.beginTransaction();
        // Tagged with the activity's class name; once the commit runs, onActivityCreated() starts
        // the request.
        fm.add(this, activity.getClass().getName())
                .commit();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        permissions = getArguments().getStringArrayList("request_permissions");
        if (permissions == null || permissions.size() == 0) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions.toArray(new String[permissions.size()]), getArguments().getInt("request_code"));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (callback == null) {
            getFragmentManager().beginTransaction().remove(this).commit();
            return;
        }
        if (requestCode == 110) {
            if (permissions.length > 0) {
                ArrayList<String> noGranted = new ArrayList<>();
                // grantResults is parallel to permissions; e.g. [A, B] with [GRANTED, DENIED]
                // leaves noGranted = [B].
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        noGranted.add(permissions[i]);
                    }
                }
                if (noGranted.size() > 0) {
                    // 请求权限被拒绝
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Only the first denied permission decides the never flag: a false
                        // rationale there reports never = true, meaning the prompt can no longer
                        // appear and the permission must be granted in settings.
                        if (shouldShowRequestPermissionRationale(noGranted.get(0))) {
                            // 没有勾选不再提示此请求 下次可以弹出请求
                            callback.onDenied(noGranted, false);
                        } else {
                            // 勾选了不再提示此请求 跳转到App详情页
                            callback.onDenied(noGranted, true);
                        }
                    }
                } else {
                    // 全部允许
                    callback.onGranted();
                }
            } else {
                // An empty result array means the request was interrupted, and every originally
                // requested permission is then reported as denied with never = true.
                callback.onDenied(this.permissions, true);
            }
        }
        // Reached for every delivered result, including other request codes, so each fragment
        // serves a single request.
        getFragmentManager().beginTransaction().remove(this).commit();
    }
}
