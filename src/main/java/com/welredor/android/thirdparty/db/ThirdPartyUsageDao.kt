/*
 * Stores third-party usage records in the third_party_usages table. Reads are a Flowable that
 * queries again after every write to the table. Inserts trim the table to a size limit, and
 * deletes remove rows once reported. Each row's data is kept as JSON text, with the date as epoch
 * milliseconds.
 */
package com.welredor.android.thirdparty.db

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.welredor.android.common.room.converters.convertToMap
import com.welredor.android.common.room.converters.convertToString
import com.welredor.android.event.db.SdkDatabase
import com.welredor.android.event.db.SdkDatabase.Companion.THIRD_PARTY_USAGES
import com.welredor.android.thirdparty.db.model.ThirdPartyUsage
import io.reactivex.Flowable
import java.util.Date

/**
 * The third party usages table, waiting to be reported.
 */
class ThirdPartyUsageDao(private val database: SdkDatabase) {

    /** All usages, oldest first, now and after each change. */
    fun getUsages(): Flowable<List<ThirdPartyUsage>> =
        database.observe(THIRD_PARTY_USAGES) { db ->
            db.query(THIRD_PARTY_USAGES, arrayOf("id", "name", "date", "data"), null, null, null, null, "date, id")
                .use { cursor ->
                    generateSequence {
                        // The sequence stops at the first null, once the cursor is exhausted.
                        // `toList` reads it fully before `use` closes the cursor.
                        if (cursor.moveToNext()) {
                            // The data text goes through convertToMap, so numbers come back as
                            // Double.
                            ThirdPartyUsage(
                                id = cursor.getLong(0),
                                name = cursor.getString(1),
                                date = Date(cursor.getLong(2)),
                                data = cursor.getString(3).convertToMap()
                            )
                        } else {
                            null
                        }
                    }.toList()
                }
        }

    /**
     * Stores [usage] (id 0 makes a new row), then keeps only the newest [limit] rows by date, then
     * id. Returns the id of the stored row.
     */
    fun insert(limit: Int, usage: ThirdPartyUsage): List<Long> =
        database.write(THIRD_PARTY_USAGES) { db ->
            val values = ContentValues().apply {
                // With id 0 the column is left out, so AUTOINCREMENT picks a new id.
                if (usage.id != 0L) put("id", usage.id)
                put("name", usage.name)
                put("date", usage.date.time)
                put("data", usage.data.convertToString())
            }
            // CONFLICT_REPLACE replaces an existing row with the same id.
            val id = db.insertWithOnConflict(THIRD_PARTY_USAGES, null, values, SQLiteDatabase.CONFLICT_REPLACE)
            // Keeps only the newest rows. With limit 2 and rows (id 1, date 5), (id 2, date 7),
            // (id 3, date 7), ids 3 and 2 stay. With limit 0 every row goes, including the one
            // just stored.
            db.execSQL(
                "DELETE FROM $THIRD_PARTY_USAGES WHERE id NOT IN " +
                    "(SELECT id FROM $THIRD_PARTY_USAGES ORDER BY date DESC, id DESC LIMIT ?)",
                arrayOf<Any>(limit)
            )
            // The single id is wrapped in a one-item list.
            listOf(id)
        }

    /**
     * Deletes by id. Observers are signalled even when no row matched.
     */
    fun delete(usage: ThirdPartyUsage) {
        database.write(THIRD_PARTY_USAGES) { db ->
            db.delete(THIRD_PARTY_USAGES, "id = ?", arrayOf(usage.id.toString()))
        }
    }

    /**
     * Removes every row; getUsages subscribers then query again and get an empty list.
     */
    fun clear() {
        database.write(THIRD_PARTY_USAGES) { db -> db.delete(THIRD_PARTY_USAGES, null, null) }
    }
}
