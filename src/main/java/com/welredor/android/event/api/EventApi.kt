package com.welredor.android.event.api

import com.welredor.android.event.api.model.GeoIspInformation
import com.welredor.android.event.api.model.GetEventResponse
import com.welredor.android.event.api.model.TrackBatchEventResponse
import com.welredor.android.event.api.model.TrackEventBody
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The backend's event endpoints.
 */
interface EventApi {

    /**
     * Sends a batch of events. The answer holds one result per sent event, in the order sent.
     * With [debug] the server checks the events and answers them without keeping them.
     */
    @POST("events")
    fun trackEvents(
        @Query("debug") debug: Boolean,
        @Body events: List<TrackEventBody>
    ): Single<List<TrackBatchEventResponse>>

    /**
     * The user's events kept by the server, only those newer than [since] (a DateAdapter date
     * string) when it is given.
     */
    @GET("events")
    fun getEvents(
        @Query("userId") userId: String,
        @Query("since") since: String?
    ): Single<List<GetEventResponse>>

    /**
     * What the server knows of the caller's address.
     */
    @GET("geo")
    fun getGeoInformation(): Single<GeoIspInformation>
}
