/*
 * Returns a Completable that monitors query segments from a string paired with a list of integers,
 * read against a SegmentsProvider.
 */
package com.welredor.android.thirdparty;

import com.welredor.android.engine.SegmentsProvider;

import io.reactivex.Completable;

import java.util.List;

import kotlin.Pair;

public interface ThirdPartySegmentSender {
    Completable monitorQuerySegments(Pair<String, ? extends List<Integer>> segmentData, SegmentsProvider engine);
}
