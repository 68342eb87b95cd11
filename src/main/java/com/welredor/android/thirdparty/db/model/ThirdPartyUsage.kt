/*
 * Stored record of third-party usage: a name, a date and a data map.
 */
package com.welredor.android.thirdparty.db.model

import java.util.Date

data class ThirdPartyUsage(
    val id: Long = 0,
    val name: String,
    val date: Date,
    val data: Map<String, Any>
)
