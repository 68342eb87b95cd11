package com.welredor.android.thirdparty.api

import com.welredor.android.thirdparty.api.model.ThirdPartyDataBody
import com.welredor.android.thirdparty.api.model.ThirdPartyDataUsageBody
import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The backend's third-party data endpoints.
 */
interface ThirdPartyDataApi {

    /**
     * The third-party data known for the aliases, as data provider -> segments.
     */
    @POST("thirdparty/data")
    fun getData(@Body body: ThirdPartyDataBody): Single<Map<String, List<String>>>

    @POST("thirdparty/usage")
    fun reportUsage(@Body body: ThirdPartyDataUsageBody): Completable
}
