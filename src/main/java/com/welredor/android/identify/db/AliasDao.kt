package com.welredor.android.identify.db

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.welredor.android.event.db.SdkDatabase
import com.welredor.android.event.db.SdkDatabase.Companion.ALIASES
import com.welredor.android.identify.db.model.AliasInfo
import io.reactivex.Flowable

/**
 * The aliases table: one row per tag and name.
 */
class AliasDao(private val database: SdkDatabase) {

    /** All aliases, now and after each change, in the order they were stored. */
    fun aliases(): Flowable<List<AliasInfo>> =
        database.observe(ALIASES) { db ->
            db.query(ALIASES, arrayOf("tag", "name"), null, null, null, null, "rowid").use { cursor ->
                generateSequence { if (cursor.moveToNext()) AliasInfo(cursor.getString(0), cursor.getString(1)) else null }
                    .toList()
            }
        }

    /** Stores [alias], replacing the row with the same tag and name. */
    fun insert(alias: AliasInfo) {
        database.write(ALIASES) { db ->
            val values = ContentValues().apply {
                put("tag", alias.tag)
                put("name", alias.name)
            }
            db.insertWithOnConflict(ALIASES, null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }
}
