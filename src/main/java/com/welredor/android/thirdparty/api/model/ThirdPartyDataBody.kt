package com.welredor.android.thirdparty.api.model

/**
 * The user's aliases, as tag -> name.
 */
data class ThirdPartyDataBody(
    val aliases: Map<String, String>
)
