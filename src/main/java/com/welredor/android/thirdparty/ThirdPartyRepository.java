/*
 * Pairs a sync Completable with an Observable of maps from string keys to string lists.
 */
package com.welredor.android.thirdparty;

import io.reactivex.Completable;
import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

public interface ThirdPartyRepository {
    Completable sync();

    Observable<Map<String, List<String>>> observeThirdPartyData();
}
