package z9.drivers.korelock

import org.apache.logging.log4j.Logger
import z9.util.NullSafe
import z9.util.UnobfuscatedLoggerFactory

private val driverLogger: Logger = UnobfuscatedLoggerFactory.getLogger(
    KoreLockDriver::class.java,
    "z9.drivers.korelock",
    "KoreLockDriver"
)

/**
 * If true, an exception will be thrown before any data-writing request is performed.
 */
val READ_ONLY = NullSafe.equals(System.getProperty("KoreLockDriver.READ_ONLY", "false"), "true")

/**
 * If true, the driver never deletes remote locks.
 */
const val NEVER_DELETE_REMOTE_LOCKS = true

/**
 * If true, a newly created element is immediately retrieved
 * to make sure that it was successfully created.
 */
const val VALIDATE_WITH_GET_AFTER_CREATE = true

/**
 * If true, a get for each cache entry will be made to avoid processing stale cache.
 */
private const val SANITY_CHECK_CACHE_AGAINST_API = true

/** If true, a local door is disabled if there is no remote match. */
private const val DISABLE_LOCAL_DOORS_WITH_NO_REMOTE_MATCH = false

/**
 * If true, a local door is deleted if there is no remote match. This has an effect
 * only when [DISABLE_LOCAL_DOORS_WITH_NO_REMOTE_MATCH] is `false`.
 */
private const val DELETE_LOCAL_DOORS_WITH_NO_REMOTE_MATCH = true

/**
 * If `true`, calls will be made on behalf of an `authorizationCode` rather than the `accountId`.
 *
 * Operations like getting the `accountId` must be performed with this set to `false`.
 */
const val DEFAULT_USE_AUTHORIZATION_CODE = true

/** Interval in milliseconds between polls of locks for EVTs. */
const val EVT_POLL_INTERVAL: Int = 1000 * 60 * 15

/** Interval in milliseconds between polls of lock states. */
const val DEV_STATE_POLL_INTERVAL: Int = 1000 * 60 * 5
