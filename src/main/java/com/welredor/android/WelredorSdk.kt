/*
 * Builds every part of the SDK in its constructor and wires the parts to each other. All parts
 * share one Storage, one SdkDatabase, one Retrofit and one session manager. Property initializers
 * run from top to bottom, so each part exists before anything listed later uses it. Every
 * background job is subscribed as soon as the SDK is constructed, and stop disposes all of them
 * together. Callers reach sessions, segments and third-party data through the public properties.
 */
package com.welredor.android

import android.content.Context
import com.welredor.android.common.JsonRepository
import com.welredor.android.common.Logger
import com.welredor.android.common.Storage
import com.welredor.android.common.moshi.moshi
import com.welredor.android.config.ConfigProvider
import com.welredor.android.config.api.model.SdkConfiguration
import com.welredor.android.context.ContextProvider
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.event.EventFlusher
import com.welredor.android.event.EventProcessor
import com.welredor.android.event.EventPublisher
import com.welredor.android.event.EventRepository
import com.welredor.android.event.EngineUserIdStateStore
import com.welredor.android.event.EventStream
import com.welredor.android.event.GeoIspRepository
import com.welredor.android.event.GeoIspSource
import com.welredor.android.event.LatestEventTimeStore
import com.welredor.android.event.SegmentEventProcessor
import com.welredor.android.event.SessionManagerImpl
import com.welredor.android.event.UserIdSyncer
import com.welredor.android.event.api.EventApi
import com.welredor.android.event.db.SdkDatabase
import com.welredor.android.identify.UserIdStorage
import com.welredor.android.identify.db.model.AliasInfo
import com.welredor.android.lookalike.LookalikeProvider
import com.welredor.android.metrics.Metrics
import com.welredor.android.network.DispatcherProvider
import com.welredor.android.network.NetworkChecker
import com.welredor.android.network.NetworkConnectivityProvider
import com.welredor.android.stubs.SegmentEngineStub
import com.welredor.android.stubs.SegmentRule
import com.welredor.android.thirdparty.ThirdPartyDataPersister
import com.welredor.android.thirdparty.ThirdPartyDataProvider
import com.welredor.android.thirdparty.ThirdPartyDataRepository
import com.welredor.android.thirdparty.ThirdPartyRepository
import com.welredor.android.thirdparty.ThirdPartyUsagePersister
import com.welredor.android.thirdparty.ThirdPartyUsageReporter
import com.welredor.android.thirdparty.api.ThirdPartyDataApi
import io.reactivex.Completable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import java.util.Date
import java.util.UUID
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

/** What the SDK starts with: the API's base URL, its configuration and the engine's segment rules. */
class WelredorSettings(
    val baseUrl: String,
    val configuration: SdkConfiguration = SdkConfiguration(),
    val segmentRules: List<SegmentRule> = emptyList()
)

/**
 * The SDK's start: creates its parts, connects them and runs each job until [stop].
 */
class WelredorSdk(context: Context, settings: WelredorSettings) {
    private val logger = Logger()
    /**
     * This is the only key-value store. UserIdStorage wraps it directly, and every store()
     * repository keeps its JSON here.
     */
    private val storage = Storage(context)
    /**
     * A single database is shared: eventDao, aliasDao and thirdPartyUsageDao are each handed to
     * several parts.
     */
    internal val database = SdkDatabase(context, DATABASE_NAME)
    /**
     * Every API interface is created from this Retrofit. Moshi converts bodies using the shared
     * moshi instance, and the RxJava2 adapter subscribes calls on the io scheduler, so requests
     * leave the caller's thread.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl(settings.baseUrl)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
        .build()
    private val eventApi = retrofit.create(EventApi::class.java)
    private val thirdPartyApi = retrofit.create(ThirdPartyDataApi::class.java)
    private val configProvider = ConfigProvider(settings.configuration)
    private val contextProvider = ContextProvider(context)
    private val errorReporter = ErrorReporter(logger)
    private val metrics = Metrics(logger)
    private val connectivity = NetworkConnectivityProvider(context)
    private val networkChecker = NetworkChecker(logger)
    private val dispatcher = DispatcherProvider(logger)
    private val userIdStorage = UserIdStorage(storage)
    /**
     * This one engine object fills every engine role: it is passed several times to
     * EventProcessor.process and processSessionUpdates, and it feeds the query-state and segment
     * jobs.
     */
    private val engine = SegmentEngineStub(settings.segmentRules)

    /**
     * Most parts below share this object, and it is exposed as both eventStream and eventFlusher.
     * New session ids are random UUIDs, and times come from the system clock in milliseconds.
     */
    private val sessions = SessionManagerImpl(
        storage, userIdStorage, configProvider, logger, { UUID.randomUUID().toString() }, System::currentTimeMillis
    )
    /**
     * The client info is read once, here, when the SDK is built.
     */
    private val segmentEventProcessor = SegmentEventProcessor(
        database.eventDao, sessions, contextProvider.clientInfo(), configProvider, logger
    )
    private val thirdPartyDataPersister = ThirdPartyDataPersister(
        database.eventDao, sessions, contextProvider, configProvider, errorReporter
    )
    /**
     * Each store() call makes a new JsonRepository, typed by the parameter it fills, but all of
     * them sit on the same storage.
     */
    private val thirdPartyDataProvider = ThirdPartyDataProvider(
        configProvider,
        ThirdPartyDataRepository(thirdPartyApi, sessions, store(), dispatcher),
        thirdPartyDataPersister,
        database.aliasDao,
        logger
    )
    private val eventRepository = EventRepository(
        sessions,
        database.eventDao,
        eventApi,
        store(),
        LatestEventTimeStore(store()),
        configProvider,
        LookalikeProvider(store()),
        thirdPartyDataProvider,
        segmentEventProcessor,
        connectivity,
        networkChecker,
        metrics,
        errorReporter,
        logger,
        System::currentTimeMillis
    )

    /**
     * Every job is subscribed at once and kept in this container for stop. Building
     * thirdPartyDataPersister's job calls currentUserId, so construction waits here for the first
     * user id.
     */
    private val jobs = CompositeDisposable(
        sessions.observe().ignoreElements().run("sessions"),
        EventProcessor(sessions, metrics, database.eventDao, logger).process(engine, engine, engine).run("event processing"),
        EventPublisher(eventApi, database.eventDao, networkChecker, metrics, logger, configProvider)
            .publishUnsentEvents().run("event publishing"),
        eventRepository.processSessionUpdates(engine, engine).run("session updates"),
        UserIdSyncer(userIdStorage, database.eventDao).syncUserIds().run("user id sync"),
        segmentEventProcessor.trackEngineUpdate(engine).run("segment tracking"),
        thirdPartyDataPersister.monitorQuerySegments(currentUserId() to emptyList(), engine).run("query segments"),
        thirdPartyDataProvider.sync().run("third-party data"),
        ThirdPartyUsagePersister(
            engine.queryStatesObservable(), configProvider, errorReporter, database.thirdPartyUsageDao, logger, ::Date
        ).persistUsages().run("usage persisting"),
        ThirdPartyUsageReporter(thirdPartyApi, database.thirdPartyUsageDao, connectivity, dispatcher, logger)
            .start().run("usage reporting")
    )

    /** The current user and session id, and each change. */
    val eventStream: EventStream get() = sessions

    /** Keeps the session alive. */
    val eventFlusher: EventFlusher get() = sessions

    /**
     * Unlike the getters around it, this is built once, after the jobs have started.
     */
    val geoIspSource: GeoIspSource = GeoIspRepository(eventApi)

    val thirdPartyRepository: ThirdPartyRepository get() = thirdPartyDataProvider

    /** The user's segments. */
    val segments: EngineUserIdStateStore get() = segmentEventProcessor

    /**
     * Writes to the same UserIdStorage that currentUserId reads and that is handed to
     * UserIdSyncer.
     */
    fun setUserId(userId: String) = userIdStorage.setUserId(userId)

    /**
     * Writes straight to the alias table, which thirdPartyDataProvider was also given.
     */
    fun addAlias(tag: String, name: String) = database.aliasDao.insert(AliasInfo(tag, name))

    /**
     * Disposes every job together. Once the container is disposed, the jobs cannot be started
     * again on this instance.
     */
    fun stop() = jobs.dispose()

    /**
     * blockingFirst waits on the calling thread until the user id observable emits its first
     * value.
     */
    private fun currentUserId(): String = userIdStorage.userIdObservable().blockingFirst()

    /**
     * Completion does nothing. An error ends only that job and is reported with the job's name,
     * for example "SDK job stopped: event publishing".
     */
    private fun Completable.run(job: String) =
        subscribe({}, { errorReporter.report("SDK job stopped: $job", it) })

    /** A typed value kept as JSON in the SDK's storage. */
    @OptIn(ExperimentalStdlibApi::class)
    private inline fun <reified T> store(): JsonRepository<T> = JsonRepository(storage, moshi.adapter(typeOf<T>().javaType))

    companion object {
        // The database file name handed to SdkDatabase.
        private const val DATABASE_NAME = "welredor.db"
    }
}
