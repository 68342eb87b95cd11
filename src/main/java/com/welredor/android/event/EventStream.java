/*
 * Exposes an Observable stream of UserIdAndSessionId values to subscribers.
 */
package com.welredor.android.event;

import io.reactivex.Observable;

public interface EventStream {
    Observable<UserIdAndSessionId> observe();
}
