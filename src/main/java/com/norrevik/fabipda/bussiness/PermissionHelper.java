/*
 * Asks for camera, storage and notification permissions one after another, each step starting the
 * next. requestPermissions begins with the camera. A step whose permission is already granted
 * moves straight on, while an ungranted one issues a request whose answer arrives through
 * onRequestPermissionsResult, which the host activity has to forward here for the chain to
 * continue.
 */
package com.norrevik.fabipda.bussiness;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionHelper {

    private Activity activity;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    // Each answer moves on to the next request in the chain, granted or not.
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The camera request uses code 1 and the storage request code 3, so their answers lead to
        // the storage and notification steps; the notification request uses code 6, which matches
        // no case and ends the chain.
        switch (requestCode) {
            case 1: {
                requestStoragePermission();
                return;
            }
            case 2: {
                requestStoragePermission();
                return;
            }
            case 3: {
                requestNotificationPermission();
                return;
            }
            case 4: {
                requestNotificationPermission();
                return;
            }
            case 5: {
                return;
            }
        }

    }

    public void requestPermissions() {
        requestCameraPermission();
    }

    private void requestCameraPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.CAMERA);

        // When the system says a rationale should be shown, no request is made and the later steps
        // in the chain do not run.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat
                    .shouldShowRequestPermissionRationale(activity,
                            Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.CAMERA},
                        1);
            }
        } else {
            requestStoragePermission();
        }
    }

    private void requestStoragePermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat
                    .shouldShowRequestPermissionRationale(activity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        3);
            }
        } else {
            requestNotificationPermission();
        }
    }

    /**
     * Last step in the chain: it starts nothing further, whether or not the permission is granted.
     */
    private void requestNotificationPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.POST_NOTIFICATIONS);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat
                    .shouldShowRequestPermissionRationale(activity,
                            Manifest.permission.POST_NOTIFICATIONS)) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        6);
            }
        }
    }


}
