package z9.drivers.korelock.api

import org.apache.logging.log4j.Logger

import z9.util.UnobfuscatedLoggerFactory

/* returns a string encoding the external UUID for the ID fields in REST requests */
fun externalUuidAsId(externalUuid: String): String = "external_uuid:$externalUuid"

/**
 * If this is true, log statements will censor authorization tokens.
 */
const val CENSOR_TOKENS = true

internal val logger: Logger =
    UnobfuscatedLoggerFactory.getLogger(KoreLockApi::class.java, "z9.drivers.korelock.api", "KoreLockApi")
