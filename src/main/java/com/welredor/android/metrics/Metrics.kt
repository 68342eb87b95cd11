/*
 * Collects counters in memory and logs them in batches. Metric values are summed per name into one
 * map and periodic values into another. `flush` logs and empties the first map, and `snapshot`
 * logs and empties the second. The timing helpers measure a block in wall-clock milliseconds and
 * feed the result into the matching map.
 */
package com.welredor.android.metrics

import com.welredor.android.common.Logger

/**
 * A named amount to add to the metrics map.
 */
data class Metric(val name: String, val value: Long) {
    companion object {
        fun eventsAttempted(count: Int) = Metric("events_attempted", count.toLong())
        fun eventsFailed(count: Int) = Metric("events_failed", count.toLong())
        fun eventProcessingTime(millis: Long) = Metric("event_processing_time_ms", millis)
    }
}

/**
 * A named amount to add to the periods map. `updateUser` adds 1 per call, so its total counts
 * calls.
 */
data class MetricsPeriod(val name: String, val value: Long) {
    companion object {
        fun updateUserTime(millis: Long) = MetricsPeriod("update_user_time_ms", millis)
        fun updateUser(isOnline: Boolean) = MetricsPeriod(if (isOnline) "update_user_online" else "update_user_offline", 1)
    }
}

/**
 * Adds up the reported metrics and periods by name; flush() logs and clears the metrics, snapshot()
 * logs and clears the periods.
 */
class Metrics(private val logger: Logger) {
    /**
     * Each map is only touched inside synchronized methods, so concurrent reports don't lose
     * updates.
     */
    private val metrics = mutableMapOf<String, Long>()
    private val periods = mutableMapOf<String, Long>()

    /**
     * Adds to the running total, so eventsAttempted(3) then eventsAttempted(2) gives
     * events_attempted=5.
     */
    @Synchronized
    fun report(metric: Metric) {
        metrics[metric.name] = (metrics[metric.name] ?: 0) + metric.value
    }

    @Synchronized
    fun trackMetric(period: MetricsPeriod) {
        periods[period.name] = (periods[period.name] ?: 0) + period.value
    }

    /**
     * The block runs outside the lock, and only the report is synchronized; if the block throws,
     * nothing is reported.
     */
    fun trackDuration(block: () -> Unit, metric: (Long) -> Metric) = report(metric(measure(block)))

    fun trackTime(block: () -> Unit, period: (Long) -> MetricsPeriod) = trackMetric(period(measure(block)))

    @Synchronized
    fun flush() {
        logger.log("Metrics: $metrics")
        metrics.clear()
    }

    @Synchronized
    fun snapshot() {
        logger.log("Metrics period: $periods")
        periods.clear()
    }

    /**
     * Measures elapsed wall-clock time in milliseconds, so a clock change during the block skews
     * it.
     */
    private fun measure(block: () -> Unit): Long {
        val start = System.currentTimeMillis()
        block()
        return System.currentTimeMillis() - start
    }
}
