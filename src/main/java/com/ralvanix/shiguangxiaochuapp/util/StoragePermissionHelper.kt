/*
 * Bridges a permission request and its answer. requestStoragePermission keeps both callbacks in
 * the object, and the activity must forward its result to onRequestPermissionsResult, which runs
 * one of them. Only one request can be pending at a time: a second request replaces the first
 * one's callbacks.
 */
package com.ralvanix.shiguangxiaochuapp.util

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * 存储权限：Android 10 起分享与保存到应用目录不需要它，视为已有。
 * 请求的结果由 MainActivity.onRequestPermissionsResult 交回这里。
 */
object StoragePermissionHelper {

    private const val REQUEST_CODE = 1001

    private var onGranted: (() -> Unit)? = null
    private var onDenied: (() -> Unit)? = null

    /**
     * On Android 10 and later this returns true without asking the system.
     */
    fun hasStoragePermission(activity: Activity): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED

    fun requestStoragePermission(activity: Activity, onGranted: () -> Unit, onDenied: () -> Unit) {
        this.onGranted = onGranted
        this.onDenied = onDenied
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_CODE)
    }

    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        // Answers for other request codes are ignored and leave the callbacks in place.
        if (requestCode != REQUEST_CODE) return
        // An empty result array counts as denied, as does any single permission that was not
        // granted.
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        (if (granted) onGranted else onDenied)?.invoke()
        // Cleared after use, so a repeated result for the same request runs nothing.
        onGranted = null
        onDenied = null
    }
}
