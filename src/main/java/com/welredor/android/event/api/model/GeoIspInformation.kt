package com.welredor.android.event.api.model

/**
 * What a lookup of the caller's [ip] address gives; the server leaves out what it does not know.
 */
data class GeoIspInformation(
    val ip: String,
    val country: String? = null,
    val region: String? = null,
    val city: String? = null,
    val isp: String? = null
)
