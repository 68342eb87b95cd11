/*
 * Supplies GeoIspInformation as a Single: each subscription yields one value or an error.
 */
package com.welredor.android.event;

import com.welredor.android.event.api.model.GeoIspInformation;

import io.reactivex.Single;

public interface GeoIspSource {
    Single<GeoIspInformation> fetchGeoIspInformation();
}
