package com.welredor.android.context

import android.content.Context

/**
 * Describes the app the SDK runs in: its package and version.
 */
class ContextProvider(private val context: Context) {
    fun clientInfo(): ClientInfo {
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        return ClientInfo(client = "${context.packageName}/${version.orEmpty()}", sessionId = null)
    }
}
