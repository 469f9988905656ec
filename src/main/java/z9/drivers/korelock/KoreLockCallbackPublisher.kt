/*
 * Runs an HTTP or HTTPS callback server that receives KoreLock event JSON posted to a
 * per-controller URL, checks the controller and the door it names, and stores the events it yields
 * as Evt records, skipping duplicates. run() checks the license and platform, sets the shared
 * daemonGlobals and dbFacade, builds and starts Javalin (with a Jetty TLS connector when useHttps
 * is set), then creates the executor. stop, join, getThreads and healthCheck rely on the fields
 * that run() sets. Each POST opens its own session, resolves the controller by numeric unid or by
 * uuid, finds the door by lockId, and saves a non-primary and a primary Evt. Processing failures
 * are only logged, and the request still gets 200.
 */
package z9.drivers.korelock

import io.javalin.Javalin
import io.javalin.apibuilder.ApiBuilder
import io.javalin.apibuilder.ApiBuilder.path
import io.javalin.http.Context
import org.eclipse.jetty.server.HttpConfiguration
import org.eclipse.jetty.server.HttpConnectionFactory
import org.eclipse.jetty.server.SecureRequestCustomizer
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.server.SslConnectionFactory
import org.apache.logging.log4j.Logger
import org.eclipse.jetty.util.ssl.SslContextFactory
import org.joda.time.DateTimeZone
import z9.config.KoreLockCallbackPublisherConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.drivers.DriverBase
import z9.drivers.RoundRobinScheduledExecutorService
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.diagnostics.HealthCheckHandler
import z9.drivers.korelock.api.om.Event
import z9.drivers.korelock.api.om.KoreLockJson
import z9.license.LicenseFacade
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.evt.EvtAccountRef
import z9.platform.DevPlatformMgr
import z9.tools.Z9HealthCheck
import z9.util.KeystoreUtil
import z9.util.Logging.evtToString
import z9.util.UnobfuscatedLoggerFactory
import z9.webserver.HttpStatusCodeException
import z9.xml.DevRef
import z9.xml.DoorRef

/**
 * Handed to the DriverBase constructor.
 */
private val callbackPublisherLogger: Logger = UnobfuscatedLoggerFactory.getLogger(
        KoreLockCallbackPublisher::class.java,
        "z9.drivers.korelock",
        "KoreLockCallbackWebAppPublisher")

/**
 * Implements a HTTP callback server, for event data pushed from KoreLock
 *
 * Listens for HTTP POST to /korelock/callback/{id},
 * where {id} is z9's Controller.unid or Controller.uuid.
 *
 * The listen port defaults to 7200 when webServerConfig.listenPort is not set.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class KoreLockCallbackPublisher : DriverBase(callbackPublisherLogger) {

   // Set only by stop(); @Volatile makes that write visible to threads other than the caller of
   // stop().
   @Volatile
   private var stopping = false

   // Null until run() builds the server, so stop() before run() skips it through the safe call.
   private var javalin: Javalin? = null

   // Created at the very end of run(); healthCheck() dereferences it with !!, so healthCheck()
   // must only be called after run() has finished.
   private var executor: RoundRobinScheduledExecutorService? = null

   // Parses each POST body into an Event.
   private val gson = KoreLockJson.buildGson()

   // Assigned in run(); both health-check paths need run() to have been called first.
   private lateinit var healthCheckHandler: HealthCheckHandler

   // Order matters: the license and platform checks throw before any server exists, and
   // daemonGlobals and dbFacade must be set before start(), because requests can arrive as soon as
   // the server listens.
   fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
      LicenseFacade.verifyDevPlatformForDriver(PLATFORM)
      DevPlatformMgr.verifyDevPlatformsContains(PLATFORM)
      this.daemonGlobals = daemonGlobals
      dbFacade = DbFacade(logger, daemonGlobals)
      healthCheckHandler = daemonGlobals.healthCheckHandler

      // A missing config section falls back to a default-constructed config.
      val driverConfig = daemonGlobals.daemonConfig.koreLockCallbackPublisherConfig ?: KoreLockCallbackPublisherConfig()

      val webServerConfig = driverConfig.webServerConfig
      // Zero means unset: listenPort 0 gives 7200, while listenPort 8443 stays 8443.
      val listenPort = if (webServerConfig.listenPort != 0) webServerConfig.listenPort else 7200
      var scheme = "http"
      if (webServerConfig.isUseHttps) {
         scheme = "https"
         // With HTTPS on, a missing keystoreConfig or keystore path throws and aborts run() before
         // any server is created.
         val keystoreConfig = webServerConfig.keystoreConfig ?: throw Exception("useHttps=true, but no keystoreConfig")
         val keystore = keystoreConfig.keystore ?: throw Exception("useHttps=true, but no keystore")

         // Runs before the keystore path is given to Jetty, so the file exists when the connector
         // loads it.
         KeystoreUtil.generateKeystoreIfMissing(keystoreConfig)

         val sslContextFactory = SslContextFactory.Server()
         sslContextFactory.keyStorePath = keystore
         sslContextFactory.setKeyStorePassword(keystoreConfig.keystorePassword)

         val httpConfig = HttpConfiguration()
         httpConfig.setSecureScheme("https")
         httpConfig.securePort = listenPort
         val customizer = SecureRequestCustomizer()
         // With the SNI host check off, Jetty does not reject requests whose host name does not
         // match the certificate, for example calls made to localhost.
         customizer.isSniHostCheck = false
         httpConfig.addCustomizer(customizer)

         this.javalin = Javalin.create { javalinConfig ->
            javalinConfig.startup.showJavalinBanner = false
            javalinConfig.jetty.port = listenPort
            // Adds a connector that wraps HTTP/1.1 in TLS, using the key store above and the
            // customizer-bearing httpConfig.
            javalinConfig.jetty.addConnector { server, _ ->
               val sslConnector = ServerConnector(
                  server,
                  SslConnectionFactory(sslContextFactory, "http/1.1"),
                  HttpConnectionFactory(httpConfig)
               )
               sslConnector.port = listenPort
               return@addConnector sslConnector
            }
            javalinConfig.routes.apiBuilder {
               path("korelock") {
                  path("callback/{id}") {
                     // An empty id gets 400 without touching the database; any other id goes to
                     // handlePostCallback.
                     ApiBuilder.post { ctx: Context ->
                        val id: String = ctx.pathParam("id")
                        if (id.isEmpty()) {
                           ctx.status(400).result("Blank id")
                           return@post
                        }
                        handlePostCallback(ctx, id)
                     }
                  }
                  path("health-check") {
                     ApiBuilder.get { ctx: Context ->
                        handleGetHealthCheck(ctx)
                     }
                  }
               }
            }

            // An HttpStatusCodeException keeps its own status and is logged at info; every other
            // exception below gets a generic 500, with the stack trace kept only in the log.
            javalinConfig.routes.exception(HttpStatusCodeException::class.java) { e: HttpStatusCodeException, ctx: Context ->
               logger.info(ctx.path() + ": " + e)
               ctx.status(e.statusCode)
            }
            javalinConfig.routes.exception(Exception::class.java) { e: Exception, ctx: Context ->
               logger.error("Unhandled exception at " + ctx.path() + ": " + e.message, e)
               ctx.status(500).result("An unexpected error occurred")
            }
            // Logs the method, path and query parameters of unmatched requests to help spot
            // callbacks sent to a wrong URL.
            javalinConfig.routes.error(404) { ctx: Context ->
               logger.info("Unhandled request: " + ctx.method() + " " + ctx.path() + " - " + ctx.queryParamMap())
               ctx.status(404).result("Not found")
            }

         }

      } else {
         // Plain HTTP uses Javalin's default connector but repeats the same routes and handlers,
         // so any route change must be made in both branches.
         this.javalin = Javalin.create { javalinConfig ->
            javalinConfig.startup.showJavalinBanner = false
            javalinConfig.routes.apiBuilder {
               path("korelock") {
                  path("callback/{id}") {
                     ApiBuilder.post { ctx: Context ->
                        val id: String = ctx.pathParam("id")
                        if (id.isEmpty()) {
                           ctx.status(400).result("Blank id")
                           return@post
                        }
                        handlePostCallback(ctx, id)
                     }
                  }
                  path("health-check") {
                     ApiBuilder.get { ctx: Context ->
                        handleGetHealthCheck(ctx)
                     }
                  }
               }
            }

            javalinConfig.routes.exception(HttpStatusCodeException::class.java) { e: HttpStatusCodeException, ctx: Context ->
               logger.info(ctx.path() + ": " + e)
               ctx.status(e.statusCode)
            }
            javalinConfig.routes.exception(Exception::class.java) { e: Exception, ctx: Context ->
               logger.error("Unhandled exception at " + ctx.path() + ": " + e.message, e)
               ctx.status(500).result("An unexpected error occurred")
            }
            javalinConfig.routes.error(404) { ctx: Context ->
               logger.info("Unhandled request: " + ctx.method() + " " + ctx.path() + " - " + ctx.queryParamMap())
               ctx.status(404).result("Not found")
            }

         }
      }

      logger.info("Starting Javalin web server, using $scheme, listening on port $listenPort")
      javalin!!.start(listenPort)

      // Defaults to a single thread; the count is logged only when more than one is configured.
      val numExecutorThreads = driverConfig.numExecutorThreads ?: 1
      if (numExecutorThreads > 1) {
         if (logger.isDebugEnabled) {
            logger.debug("numExecutorThreads: $numExecutorThreads")
         }
      }
      executor = RoundRobinScheduledExecutorService(threadGroup, "<KoreLock Callback Web App Publisher>", numExecutorThreads)
   }

   // Stops accepting callbacks before interrupting the executor threads.
   override fun stop() {
      stopping = true
      javalin?.stop()
      executor?.shutdownNow()
   }

   // Waits only on executor threads; the web server's threads are not part of this join.
   override fun join(millis: Int) {
      executor?.join(millis)
   }

   // Null before run() has created the executor.
   override fun getThreads(): List<Thread>? {
      return executor?.getAllThreads()
   }

   // The status code comes from the daemon-wide health-check handler.
   private fun handleGetHealthCheck(ctx: Context) {

      ctx.status(healthCheckHandler.handleGetHealthCheck(logger))

   }

   // Always answers 200 once the body has been read: every exception thrown inside the try is
   // caught and logged, and the session is closed in finally either way.
   private fun handlePostCallback(ctx: Context, id: String) {
      val body = ctx.body()
      logger.info("handlePostCallback: id=$id: $body")
      val session = dbFacade.openSession()
      try {
         // A numeric id such as "42" is looked up as Controller unid 42; anything non-numeric is
         // treated as a uuid and must match an IO_CONTROLLER.
         val unid = id.toIntOrNull()
         val dev = if (unid != null) {
            session[Controller::class.java, unid]
         } else {
            DbFacade.findDevByUuid(session, id, DevType.IO_CONTROLLER) ?: throw Exception("Controller not found with uuid: $id")
         }
         if (dev.devType != DevType.IO_CONTROLLER) {
            throw Exception("${DevRef(dev)} is not an IO_CONTROLLER")
         }
         if (!isKoreLockPlatform(dev.devPlatform)) {
            throw Exception("${DevRef(dev)} does not have a KoreLock devPlatform")
         }
         // Accepts the KoreLock API devMod itself or any devMod whose parent is that devMod.
         if (dev.devMod != DevMod.IO_CONTROLLER_KORELOCK_API && dev.devMod?.parentDevMod != DevMod.IO_CONTROLLER_KORELOCK_API) {
            throw Exception("${DevRef(dev)} does not have a KoreLock devMod")
         }
         if (!dev.enabled) {
            throw Exception("${DevRef(dev)} is not enabled")
         }

         val logPrefix = logPrefix(dev)

         // body will look something like:
         //  {
         //  "name":"Webhook_local_front",
         //  "eventName":"AccessDenied",
         //  "timeStamp":"2023-02-18T14:46:24.26",
         //  "lockName":"Front Transformer",
         //  "lockId":"KL46A8A6BBE4B6"
         //  }
         val apiObject = gson.fromJson(body, Event::class.java)
         // use lockId to lookup the z9 Door by its externalId
         val lockId = apiObject.lockId ?: throw Exception("lockId is null")
         // The lockId is matched against Door.externalId; a missing lockId or an unknown door
         // aborts the request.
         val door: Door = DbFacade.findByExternalId(session, Door::class.java, lockId)
            ?: throw Exception("Door not found with externalId: $lockId")
         if (door.physicalParent == null) {
            throw Exception("Door ${DoorRef(door)} has no physicalParent")
         }
         // The door must hang directly under this controller, so a callback posted to one
         // controller cannot record events for another controller's door.
         if (door.physicalParent.unid != dev.unid) {
            throw Exception("Door ${DoorRef(door)} is not a child of ${DevRef(dev)}")
         }
         if (logger.isTraceEnabled) {
            logger.trace("${logPrefix}handlePostCallback: ${DoorRef(door)}:  $apiObject")
         }

         // Uses the controller's time zone, falling back to the JVM default zone id.
         val defaultTimeZone = DbFacade.getTimeZone(dev, DateTimeZone.getDefault().id)
         val controllerUnid = dev.unid
         val accountRef = if (dev.account != null) EvtAccountRef(dev.account) else null

         val domain2api = Domain2KoreLock(defaultTimeZone, logPrefix)

         // each Event yields a non-primary and a primary Evt
         for (primaryEvt in listOf(false, true)) {
            // Each pass gets its own builder; a skip or conversion exception drops only that pass,
            // and the loop goes on to the next one.
            var builder: EvtBuilder? = null
            try {
               // dev.unid is nullable in the type, hence the !!.
               builder = domain2api.toEvtBuilder(apiObject, primaryEvt, dbFacade, session, door, controllerUnid!!, accountRef)
            } catch (e: SkipDomainObjectException) {
               logger.info("${logPrefix}handlePostCallback: offending Event: $apiObject")
               logger.info("${logPrefix}handlePostCallback: toEvtBuilder: $e")
               builder = null
            } catch (e: UnconvertableDomainObjectException) {
               // this probably doesn't need to be as prominent
               logger.warn("${logPrefix}handlePostCallback: offending Event: $apiObject")
               logger.warn("${logPrefix}handlePostCallback: toEvtBuilder: $e")
               builder = null
            }
            if (builder != null) {
               // Fills in the controller's account only when the converter left the Evt without
               // one.
               if (builder.evt.evtAccountRef == null && accountRef != null) {
                  builder.evtAccountRef(accountRef)
               }

               // see if we already have this Evt before saving it
               var isDuplicate: Boolean
               // Looks for an already stored matching Evt, so the same callback delivered twice
               // does not store the same Evt twice.
               val duplicateOfEvt = DbFacade.findDuplicateEvt(session, builder.evt)
               if (duplicateOfEvt != null) {
                  if (logger.isTraceEnabled) {
                     logger.trace(logPrefix + "GetNewLogsTask: duplicate Evt (skipping):  " + evtToString(builder.evt))
                     logger.trace("${logPrefix}GetNewLogsTask: duplicate of existing Evt: ${evtToString(duplicateOfEvt)}")
                  }
                  isDuplicate = true
               } else {
                  if (logger.isTraceEnabled) {
                     logger.trace(logPrefix + "GetNewLogsTask: no duplicate found for Evt: " + evtToString(builder.evt))
                  }
                  isDuplicate = false
               }

               if (!isDuplicate) {
                  if (logger.isDebugEnabled) {
                     logger.debug(logPrefix + "handlePostCallback: will save Evt: " + evtToString(builder.evt))
                  }
                  dbFacade.saveEvt(logPrefix, session, builder)
                  // Commits after each saved Evt, so the non-primary Evt stays stored even if the
                  // primary pass later throws.
                  DbFacade.flushAndCommit(session)
               }
            }
         }
      } catch (e: Exception) {
         // Logs the raw body with the failure, because the 200 response gives the sender no sign
         // of the error.
         logger.warn("handlePostCallback: id=$id: offending JSON: $body")
         logger.warn("handlePostCallback: id=$id: failed to parse and process event: $e")
      } finally {
         DbFacade.closeSession(logger, session)
      }

      ctx.status(200)
   }

   // Checks the base driver, then the executor threads, then probes this server's own health-check
   // route.
   override fun healthCheck() {
      super.healthCheck()
      healthCheck(executor!!)
      // The self-probe is skipped while a GET health-check is already being handled.
      if (!healthCheckHandler.handlingGetHealthCheck()) {
         val driverConfig = daemonGlobals.daemonConfig.koreLockCallbackPublisherConfig ?: KoreLockCallbackPublisherConfig()
         val webServerConfig = driverConfig.webServerConfig
         // Derives the port and scheme by the same rules as run(), so the two must be kept in
         // step.
         val listenPort = if (webServerConfig.listenPort != 0) webServerConfig.listenPort else 7200
         val scheme = if (webServerConfig.isUseHttps) "https" else "http"

         Z9HealthCheck.healthCheck("$scheme://localhost:$listenPort/korelock/health-check")
      }
   }

   companion object {
      /**
       * The platform that run() checks against the license and the DevPlatformMgr before starting.
       */
      val PLATFORM = DevPlatform.KORELOCK

      const val NAME = "KoreLock Callback Web App Publisher"

   }
}
