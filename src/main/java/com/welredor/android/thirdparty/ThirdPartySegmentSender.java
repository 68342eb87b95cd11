package com.welredor.android.thirdparty;

import com.welredor.android.engine.SegmentEngine;

import io.reactivex.Completable;

import java.util.List;

import kotlin.Pair;

public interface ThirdPartySegmentSender {
    /**
     * Wildcard list type accepts any List<Integer> subtype inside the pair.
     */
    Completable pushSegments(Pair<String, ? extends List<Integer>> segmentData, SegmentEngine engine);
}
