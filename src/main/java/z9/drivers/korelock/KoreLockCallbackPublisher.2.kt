package z9.drivers.korelock

import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory

private val callbackPublisherLogger: Logger = UnobfuscatedLoggerFactory.getLogger(
        KoreLockCallbackPublisher::class.java,
        "z9.drivers.korelock",
        "KoreLockCallbackWebAppPublisher")
