package com.welredor.android.thirdparty.api.model

import java.util.Date

/**
 * A report of the third-party data the segment queries used: [name] is the key the query states
 * came under (the user), [date] when they were kept, and [data] maps each query (segment id) to
 * its payload (data provider -> segments).
 */
data class ThirdPartyDataUsageBody(
    val name: String,
    val date: Date,
    val data: Map<String, Map<String, List<String>>>
)
