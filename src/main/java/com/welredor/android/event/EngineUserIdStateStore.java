/*
 * Interface for per-user engine state: events and query states are saved under a user id string,
 * and tracking an EventEngine's updates returns a Completable.
 */
package com.welredor.android.event;

import com.welredor.android.engine.EventEngine;
import com.welredor.android.engine.model.QueryState;
import com.welredor.android.event.db.model.DbEvent;

import io.reactivex.Completable;
import io.reactivex.Observable;

import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.sequences.Sequence;

public interface EngineUserIdStateStore {
    void saveEvents(String userId, Sequence<DbEvent> events);

    Completable trackEngineUpdate(EventEngine engine);

    void saveQueryStates(String userId, Map<String, QueryState> queryStates);

    /**
     * Each emission pairs a string with a set of strings describing segments.
     */
    Observable<Pair<String, Set<String>>> observeSegments();
}
