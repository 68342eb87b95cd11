package com.welredor.android.lookalike

import com.welredor.android.common.Repository
import io.reactivex.Observable

/**
 * The lookalike scores kept in storage, empty when none are kept.
 */
class LookalikeProvider(private val store: Repository<Map<String, Double>>) {
    fun lookalikeData(): Observable<Map<String, Double>> =
        Observable.fromCallable { store.get(KEY) ?: emptyMap() }

    companion object {
        private const val KEY = "lookalikes"
    }
}
