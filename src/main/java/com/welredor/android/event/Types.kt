/*
 * Aliases for the String, Int and Pair shapes of user and segment data; a segment change pairs a
 * segment identity with a Boolean.
 */
package com.welredor.android.event

typealias UserId = String
typealias SegmentId = String
typealias SegmentNumber = Int
typealias SegmentIdentity = Pair<SegmentNumber, SegmentId>
typealias Segment = SegmentIdentity
typealias SegmentChange = Pair<SegmentIdentity, Boolean>
