package com.welredor.android.identify

import io.reactivex.Observable

interface UserIdProvider {
    /** The current user id, then each change. */
    fun userIdObservable(): Observable<String>
}
