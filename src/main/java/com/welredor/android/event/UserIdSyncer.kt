/*
 * Watches the stored user id and writes the first element of each pair from pairwise to the event
 * database as its user id. The work runs on the IO scheduler and the values are discarded, so the
 * Completable signals only completion or error.
 */
package com.welredor.android.event

import com.welredor.android.common.pairwise
import com.welredor.android.event.db.EventDao
import com.welredor.android.identify.UserIdStorage
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers

/** Listens for user id changes and updates the event database */
internal class UserIdSyncer(
    private val userIdStorage: UserIdStorage,
    private val eventDao: EventDao
) {

    fun syncUserIds(): Completable =
        userIdStorage.userIdObservable()
            .pairwise()
            .map {
                it.first
            }
            .doOnNext { eventDao.setUserId(it) }
            .subscribeOn(Schedulers.io())
            .ignoreElements()
}
