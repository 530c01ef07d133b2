package com.google.firebase

import android.app.NotificationChannel
import android.app.job.JobInfo
import android.graphics.Region
import android.net.Uri
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.EditorInfo
import dalvik.system.DelegateLastClassLoader

/**
 * Every method touches a platform class or field added in a later Android API level, so callers
 * must check the running SDK version first.
 */
object `Timestamp$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m(s: String, sequence: CharSequence, i: Int): NotificationChannel {
        return NotificationChannel(s, sequence, i)
    }

    @JvmStatic
    fun m(uri: Uri, i: Int): JobInfo.TriggerContentUri {
        return JobInfo.TriggerContentUri(uri, i)
    }

    @JvmStatic
    fun m(map: Map<Region, View>): AccessibilityNodeInfo.TouchDelegateInfo {
        return AccessibilityNodeInfo.TouchDelegateInfo(map)
    }

    /**
     * DelegateLastClassLoader looks in its own path before the parent loader.
     */
    @JvmStatic
    fun m(s: String, loader: ClassLoader?): DelegateLastClassLoader {
        return DelegateLastClassLoader(s, loader)
    }

    @JvmStatic
    fun m() {
    }

    /**
     * Passing null clears the accepted content types.
     */
    @JvmStatic
    fun m(info: EditorInfo, contentMimeTypes: Array<String>?) {
        info.contentMimeTypes = contentMimeTypes
    }

    @JvmStatic
    fun `m$1`() {
    }
}
