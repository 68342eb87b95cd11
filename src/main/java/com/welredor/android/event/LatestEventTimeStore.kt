/*
 * Keeps one date under a single key, tagged with the user id it belongs to. getDate returns null
 * when the entry belongs to another user, and setDate with a null date stores null.
 */
package com.welredor.android.event

import arrow.core.toOption
import com.welredor.android.common.Repository
import java.util.Date

internal class LatestEventTimeStore(private val store: Repository<Pair<String, Date>>) : DateStore {

    override fun getDate(userId: String): Date? =
        store.get(LATEST_EVENT_TIME_KEY)
            .toOption()
            .filter { it.first == userId } // only return date if match on userId
            .map { it.second }
            .orNull()

    override fun setDate(userId: String, date: Date?) {
        store.set(LATEST_EVENT_TIME_KEY, date?.let { Pair(userId, it) })
    }

    companion object {
        private const val LATEST_EVENT_TIME_KEY = "userIdToLatestFetchedEventTime"
    }
}
