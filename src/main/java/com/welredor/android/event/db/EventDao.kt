/*
 * Reads and writes the events table through SdkDatabase. One-shot reads run on subscription as
 * Singles, and counts are Flowables that query again after each write to the table. Every write
 * goes through `database.write`, so it runs in one transaction and then wakes those observers.
 * Rows are mapped to and from DbEvent by column position, with segments and properties stored as
 * JSON text and time as epoch milliseconds.
 */
package com.welredor.android.event.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.welredor.android.common.room.converters.convertToIntList
import com.welredor.android.common.room.converters.convertToMap
import com.welredor.android.common.room.converters.convertToString
import com.welredor.android.event.db.SdkDatabase.Companion.EVENTS
import com.welredor.android.event.db.model.DbEvent
import io.reactivex.Flowable
import io.reactivex.Single
import java.util.Date

/**
 * The events table. Unprocessed events have no user id yet; unpublished ones have a user id and
 * the UNPUBLISHED status.
 */
class EventDao(private val database: SdkDatabase) {

    /**
     * Emits at subscription and after every events write, even when the answer stays the same.
     */
    fun hasUnprocessedEvents(): Flowable<Boolean> =
        database.observe(EVENTS) { db -> db.count("userId IS NULL") > 0 }

    /**
     * Unprocessed rows come back oldest first, by time, then id.
     */
    fun unprocessedEvents(): Single<List<DbEvent>> =
        Single.fromCallable { database.readableDatabase.events("userId IS NULL") }

    /**
     * Returns every row of this user regardless of status, oldest first.
     */
    fun processedEvents(userId: String): Single<List<DbEvent>> =
        Single.fromCallable { database.readableDatabase.events("userId = ?", userId) }

    /**
     * Re-counts after every events write, including writes that change no unpublished row.
     */
    fun countUnpublishedEvents(): Flowable<Int> =
        database.observe(EVENTS) { db -> db.count(UNPUBLISHED_WHERE, UNPUBLISHED) }

    /** The events to send, oldest first. */
    fun getEventBatch(): Single<List<DbEvent>> =
        Single.fromCallable { database.readableDatabase.events(UNPUBLISHED_WHERE, UNPUBLISHED) }

    /**
     * Inserts [events] (id 0 makes a new row, another id replaces that row), then keeps only the
     * newest [maxEvents] rows by time, then id. Returns the ids of the inserted rows.
     */
    fun insertEvents(maxEvents: Int, vararg events: DbEvent): List<Long> =
        database.write(EVENTS) { db ->
            val ids = events.map { db.insertWithOnConflict(EVENTS, null, it.toValues(), SQLiteDatabase.CONFLICT_REPLACE) }
            // The trim runs over the whole table, whatever the user or status. With maxEvents 2
            // and rows (id 1, time 1), (id 2, time 3), (id 3, time 3), ids 3 and 2 stay and id 1
            // goes. With 0, every row is deleted, including the ones just inserted. A negative
            // value keeps all rows, since SQLite treats a negative LIMIT as no limit.
            db.execSQL(
                "DELETE FROM $EVENTS WHERE id NOT IN (SELECT id FROM $EVENTS ORDER BY time DESC, id DESC LIMIT ?)",
                arrayOf<Any>(maxEvents)
            )
            // Ids are in the order of `events`; a row may already be gone after the trim.
            ids
        }

    /** Rewrites each row whole, by id. */
    fun updateEvents(events: List<DbEvent>) {
        // All rows are rewritten in one transaction, so either every update lands or none does.
        database.write(EVENTS) { db ->
            events.forEach { db.update(EVENTS, it.toValues(), "id = ?", arrayOf(it.id.toString())) }
        }
    }

    /** Gives [userId] to every event that has none. */
    fun setUserId(userId: String) {
        // This one statement assigns the user to all unprocessed events at once.
        database.write(EVENTS) { db ->
            db.update(EVENTS, ContentValues().apply { put("userId", userId) }, "userId IS NULL", null)
        }
    }

    /** Sets the time and status of the event [id]. */
    fun insertOrUpdateEvent(id: Long, time: Date, writeStatus: String) {
        // Updates only an existing row; with no row of that id, nothing changes, but observers are
        // still signalled.
        database.write(EVENTS) { db ->
            val values = ContentValues().apply {
                // Time is stored as epoch milliseconds, as in toValues.
                put("time", time.time)
                put("status", writeStatus)
            }
            // Other columns of the row are left as they are.
            db.update(EVENTS, values, "id = ?", arrayOf(id.toString()))
        }
    }

    /**
     * The where text is built into SQL and its values bound from `args`.
     */
    private fun SQLiteDatabase.count(where: String, vararg args: String): Int =
        rawQuery("SELECT COUNT(*) FROM $EVENTS WHERE $where", args).use { it.moveToFirst(); it.getInt(0) }

    /**
     * Rows are read in full before the cursor closes, ordered oldest first.
     */
    private fun SQLiteDatabase.events(where: String, vararg args: String): List<DbEvent> =
        query(EVENTS, COLUMNS, where, args, null, null, "time, id").use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.toDbEvent() else null }.toList()
        }

    /**
     * The keys must match the table's column names.
     */
    private fun DbEvent.toValues() = ContentValues().apply {
        // Omitting id lets AUTOINCREMENT assign a new one; any other id replaces that row on
        // insert.
        if (id != 0L) put("id", id)
        put("userId", userId)
        put("type", type)
        put("eventName", eventName)
        put("time", time.time)
        put("sessionId", sessionId)
        put("visitId", visitId)
        // Segments and properties become JSON text; numbers in properties read back as Double.
        put("segments", segments.convertToString())
        put("properties", properties.convertToString())
        put("welredorId", welredorId)
        put("status", status)
    }

    /**
     * Indexes follow the COLUMNS order, so the two must change together.
     */
    private fun Cursor.toDbEvent() = DbEvent(
        id = getLong(0),
        userId = getString(1),
        type = getString(2),
        eventName = getString(3),
        time = Date(getLong(4)),
        sessionId = getString(5),
        visitId = getString(6),
        segments = getString(7).convertToIntList(),
        properties = getString(8).convertToMap(),
        welredorId = getString(9),
        status = getString(10)
    )

    private companion object {
        const val UNPUBLISHED = "UNPUBLISHED"
        const val UNPUBLISHED_WHERE = "status = ? AND userId IS NOT NULL"
        // The column order here fixes the cursor indexes used by toDbEvent.
        val COLUMNS = arrayOf(
            "id", "userId", "type", "eventName", "time", "sessionId", "visitId",
            "segments", "properties", "welredorId", "status"
        )
    }
}
