package com.welredor.android.identify

import com.welredor.android.common.Repository
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import java.util.UUID

/**
 * Keeps the user id in storage, making a random one when none is stored.
 */
class UserIdStorage(private val storage: Repository<String>) : UserIdProvider {
    private val userId = BehaviorSubject.createDefault(
        storage.get(KEY) ?: UUID.randomUUID().toString().also { storage.set(KEY, it) }
    )

    override fun userIdObservable(): Observable<String> = userId.distinctUntilChanged()

    @Synchronized
    fun setUserId(id: String) {
        storage.set(KEY, id)
        userId.onNext(id)
    }

    companion object {
        private const val KEY = "userId"
    }
}
