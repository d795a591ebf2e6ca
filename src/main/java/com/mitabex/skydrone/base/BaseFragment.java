/*
 * Base for the app's fragments: toast helpers that show through the application context, and a
 * permission flow that ends in permissionSuccess. requestPermission asks the system only for the
 * permissions not yet granted. permissionSuccess then runs either at once or from
 * onRequestPermissionsResult once every asked permission is granted, and it does nothing unless a
 * subclass overrides it.
 */
package com.mitabex.skydrone.base;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class BaseFragment extends Fragment {

    /**
     * This is read when the fragment is constructed, so MainApplication.onCreate must already have
     * run by then.
     */
    protected MainApplication mApplication = MainApplication.getInstance();
    /**
     * Uses the runtime class name, so each subclass logs under its own name.
     */
    protected String TAG = getClass().getSimpleName();

    public void showShortToast(int resId) {
        showShortToast(mApplication.getString(resId));
    }

    public void showShortToast(String msg) {
        Toast.makeText(mApplication, msg, Toast.LENGTH_SHORT).show();
    }

    public void showLongToast(int resId) {
        showLongToast(mApplication.getString(resId));
    }

    public void showLongToast(String msg) {
        Toast.makeText(mApplication, msg, Toast.LENGTH_LONG).show();
    }

    public void showCenterToast(String msg) {
        Toast toast = Toast.makeText(mApplication, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * 权限申请：all granted calls permissionSuccess at once, else the system asks for the rest.
     */
    public void requestPermission(String[] permissions, int requestCode) {
        // Only ungranted permissions are collected: asking for camera and storage with camera
        // already granted requests storage alone.
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (mApplication.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            permissionSuccess(requestCode);
        } else {
            requestPermissions(denied.toArray(new String[0]), requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // an interrupted request comes back empty: a cancellation
        if (grantResults.length == 0) {
            return;
        }
        // A single denial is enough to skip permissionSuccess, and nothing else reports the
        // denial.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        permissionSuccess(requestCode);
    }

    /**
     * 权限申请成功，子类按 requestCode 处理
     */
    public void permissionSuccess(int requestCode) {
    }
}
