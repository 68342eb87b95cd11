package com.welredor.android.config.api.model

/**
 * The SDK's settings, with plain defaults.
 */
data class SdkConfiguration(
    val maxBatchSize: Int = 50,
    val backOffTimeSeconds: Long = 30,
    val eventsCacheSizeLimit: Int = 1000,
    val eventsFetchTimeoutInSeconds: Long = 3600,
    val sessionTimeoutInSeconds: Long = 1800,
    val thirdPartyAliasTags: List<String> = emptyList(),
    val thirdPartyUsageLimit: Int = 100
) {
    /** How many third-party usage records are kept until they are reported. */
    fun usageLimit(): Int = thirdPartyUsageLimit
}
