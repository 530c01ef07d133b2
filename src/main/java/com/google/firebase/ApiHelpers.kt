/*
 * Exposes Android framework constructors and one field setter as static functions; each body is a
 * single delegating call with no shared state, so callers build these platform objects through one
 * object.
 */
package com.google.firebase

import android.app.NotificationChannel
import android.app.job.JobInfo
import android.graphics.Region
import android.net.Uri
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.EditorInfo
import dalvik.system.DelegateLastClassLoader

object ApiHelpers {
    /**
     * JvmStatic lets Java callers invoke these as plain static methods on ApiHelpers.
     */
    @JvmStatic
    fun newNotificationChannel(id: String, name: CharSequence, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    @JvmStatic
    fun newTriggerContentUri(uri: Uri, flags: Int): JobInfo.TriggerContentUri {
        return JobInfo.TriggerContentUri(uri, flags)
    }

    @JvmStatic
    fun newTouchDelegateInfo(targets: Map<Region, View>): AccessibilityNodeInfo.TouchDelegateInfo {
        return AccessibilityNodeInfo.TouchDelegateInfo(targets)
    }

    @JvmStatic
    fun newDelegateLastClassLoader(dexPath: String, parent: ClassLoader?): DelegateLastClassLoader {
        return DelegateLastClassLoader(dexPath, parent)
    }

    @JvmStatic
    fun m() {
    }

    /**
     * The array is assigned as given, so passing null sets the field to null.
     */
    @JvmStatic
    fun setContentMimeTypes(info: EditorInfo, contentMimeTypes: Array<String>?) {
        info.contentMimeTypes = contentMimeTypes
    }

    @JvmStatic
    fun `m$1`() {
    }
}
