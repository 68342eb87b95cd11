package com.welredor.android.event.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.welredor.android.identify.db.AliasDao
import com.welredor.android.thirdparty.db.ThirdPartyUsageDao
import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.FlowableProcessor
import io.reactivex.schedulers.Schedulers

/**
 * The SDK's one database: events, aliases and third party usages. A null [name] keeps it in memory.
 *
 * Each table has a change signal: [observe] queries again after every [write] to that table.
 */
class SdkDatabase(context: Context, name: String?) : SQLiteOpenHelper(context, name, null, VERSION) {

    // A behavior processor hands a new subscriber the current tick at once, and its serialized
    // form lets writers on several threads, or inside a subscriber's callback, signal safely:
    // a signal raised while one is being delivered is queued and delivered after it, not nested.
    private val changes: Map<String, FlowableProcessor<Unit>> =
        listOf(EVENTS, ALIASES, THIRD_PARTY_USAGES)
            .associateWith { BehaviorProcessor.createDefault(Unit).toSerialized() }

    val eventDao = EventDao(this)
    val aliasDao = AliasDao(this)
    val thirdPartyUsageDao = ThirdPartyUsageDao(this)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE $EVENTS (id INTEGER PRIMARY KEY AUTOINCREMENT, userId TEXT, type TEXT NOT NULL, " +
                "eventName TEXT, time INTEGER NOT NULL, sessionId TEXT, visitId TEXT, segments TEXT NOT NULL, " +
                "properties TEXT NOT NULL, welredorId TEXT, status TEXT)"
        )
        db.execSQL("CREATE TABLE $ALIASES (tag TEXT NOT NULL, name TEXT NOT NULL, PRIMARY KEY (tag, name))")
        db.execSQL(
            "CREATE TABLE $THIRD_PARTY_USAGES (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, " +
                "date INTEGER NOT NULL, data TEXT NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        listOf(EVENTS, ALIASES, THIRD_PARTY_USAGES).forEach { db.execSQL("DROP TABLE IF EXISTS $it") }
        onCreate(db)
    }

    /**
     * Runs [query] at subscription and again after each write to [table], like Room on an io
     * thread, so a writer never runs its subscribers' work. Changes that come while a query or its
     * subscriber is busy are merged into one, and the query runs when that one is delivered.
     */
    internal fun <T : Any> observe(table: String, query: (SQLiteDatabase) -> T): Flowable<T> =
        changes.getValue(table)
            .onBackpressureLatest()
            .observeOn(Schedulers.io(), false, 1)
            .map { query(readableDatabase) }

    /**
     * Runs [block] in one transaction, then signals the observers of [table].
     */
    internal fun <T> write(table: String, block: (SQLiteDatabase) -> T): T {
        val db = writableDatabase
        db.beginTransaction()
        val result = try {
            block(db).also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
        changes.getValue(table).onNext(Unit)
        return result
    }

    internal companion object {
        const val VERSION = 1
        const val EVENTS = "events"
        const val ALIASES = "aliases"
        const val THIRD_PARTY_USAGES = "third_party_usages"
    }
}
