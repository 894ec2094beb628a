/*
 * Wraps the Libv2ray native library for one-time core setup, version lookup, controller creation
 * and outbound delay probes. A delay probe goes through three layers. First, identical in-flight
 * requests are merged by key. Then a semaphore caps concurrent probes at four. Finally, a daemon
 * thread pool runs the blocking native call, so the caller can stop waiting after ten seconds.
 * Version and delay failures are logged by exception type only and become "Unknown" or -1, while
 * setup and controller failures are rethrown.
 */
package com.belvetec.ang.handler

import android.content.Context
import android.util.Log
import com.belvetec.ang.AppConfig
import com.belvetec.ang.util.Utils
import go.Seq
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray

object V2RayNativeManager {

    /**
     * Set before setup starts and cleared again if setup throws, so a failed initialization can be
     * retried.
     */
    private val initialized = AtomicBoolean(false)
    private val outboundPingSemaphore = Semaphore(OUTBOUND_PING_PARALLELISM)
    private val outboundPingsInFlight = ConcurrentHashMap<String, CompletableDeferred<Long>>()
    private val outboundPingThreadCounter = AtomicInteger(0)
    /**
     * Has no core threads and a SynchronousQueue, so submit is rejected once all eight threads are
     * busy; idle threads exit after 30 seconds. A thread whose probe timed out can stay busy until
     * its native call returns, which is why the cap is twice the semaphore's permits.
     */
    private val outboundPingExecutor = ThreadPoolExecutor(
        0,
        OUTBOUND_PING_PARALLELISM * 2,
        30L,
        TimeUnit.SECONDS,
        SynchronousQueue(),
    ) { runnable ->
        Thread(runnable, "outbound-ping-${outboundPingThreadCounter.incrementAndGet()}").apply {
            isDaemon = true
        }
    }

    /**
     * Initialize V2Ray environment
     */
    fun initCoreEnv(context: Context?) {
        // Only the caller that flips the flag runs setup; a concurrent second caller logs and
        // returns even while the first is still working.
        if (initialized.compareAndSet(false, true)) {
            try {
                val appContext = context?.applicationContext
                    ?: throw IllegalArgumentException("Application context is required to initialize the core")
                SettingsManager.initAssets(appContext, appContext.assets)
                val assetPath = Utils.userAssetPath(appContext)
                // Setup fails here, before the native core is touched, if the user asset directory
                // lacks this routing file.
                if (!File(assetPath, "geosite-oblako.dat").isFile) {
                    throw IllegalStateException("Required bundled routing asset is missing")
                }
                Seq.setContext(appContext)
                Libv2ray.initCoreEnv(assetPath, Utils.getDeviceIdForXUDPBaseKey())
                Log.i(AppConfig.TAG, "V2Ray core environment initialized successfully")
            } catch (e: Exception) {
                Log.e(AppConfig.TAG, "Failed to initialize V2Ray core environment; type=${e.javaClass.simpleName}")
                // Rethrows after resetting, so callers see the original exception.
                initialized.set(false)
                throw e
            }
        } else {
            Log.d(AppConfig.TAG, "V2Ray core environment already initialized, skipping")
        }
    }

    /**
     * Get V2Ray version
     */
    fun getLibVersion(): String {
        return try {
            Libv2ray.checkVersionX()
        } catch (e: Exception) {
            Log.e(AppConfig.TAG, "Failed to check V2Ray version; type=${e.javaClass.simpleName}")
            "Unknown"
        }
    }

    /**
     * Measure outbound connection delay
     */
    fun measureOutboundDelay(config: String, testUrl: String): Long {
        return try {
            Libv2ray.measureOutboundDelay(config, testUrl)
        } catch (e: Exception) {
            Log.e(AppConfig.TAG, "Failed to measure outbound delay; type=${e.javaClass.simpleName}")
            -1
        }
    }

    /**
     * Helper to check proxy connectivity
     */
    suspend fun measureOutboundDelayWithFallback(config: String, primaryUrl: String, fallbackUrl: String): Long {
        // NUL separators keep different splits apart, so URLs "a"+"bc" and "ab"+"c" give different
        // keys.
        val key = "$primaryUrl\u0000$fallbackUrl\u0000$config"
        val ownedRequest = CompletableDeferred<Long>()
        // The first caller becomes the owner and runs the probe; later identical calls await the
        // owner's result.
        val existingRequest = outboundPingsInFlight.putIfAbsent(key, ownedRequest)
        if (existingRequest != null) {
            return existingRequest.await()
        }

        try {
            val result = measureOutboundDelayWithFallbackExclusive(config, primaryUrl, fallbackUrl)
            ownedRequest.complete(result)
            return result
        } catch (exception: Throwable) {
            // Waiters receive -1 instead of hanging, including when the owner is cancelled.
            ownedRequest.complete(-1)
            throw exception
        } finally {
            // Removes only this owner's entry, so the next call after completion starts a fresh
            // probe.
            outboundPingsInFlight.remove(key, ownedRequest)
        }
    }

    private suspend fun measureOutboundDelayWithFallbackExclusive(
        config: String,
        primaryUrl: String,
        fallbackUrl: String,
    ): Long = outboundPingSemaphore.withPermit {
        // Runs the blocking native probe on a bounded pool and stops waiting for it after the timeout.
        val nativeProbe = CompletableDeferred<Long>()
        val submittedProbe = try {
            outboundPingExecutor.submit(Runnable {
                val measuredDelay = try {
                    var delayMs = measureOutboundDelay(config, primaryUrl)
                    // The fallback URL is tried only when the primary gives zero or a negative
                    // value, such as -1 on failure.
                    if (delayMs <= 0L) {
                        delayMs = measureOutboundDelay(config, fallbackUrl)
                    }
                    delayMs
                } catch (exception: Exception) {
                    Log.e(
                        AppConfig.TAG,
                        "Failed to run bounded outbound ping; type=${exception.javaClass.simpleName}",
                    )
                    -1L
                }
                nativeProbe.complete(measuredDelay)
            })
        } catch (e: RejectedExecutionException) {
            // When the pool is saturated the probe is skipped and the permit is released at once.
            Log.w(AppConfig.TAG, "STARTUP_EVENT PROBE_POOL_BUSY")
            return@withPermit -1L
        }
        val result = try {
            // A timeout yields null, which becomes -1; the native call may keep running in its
            // thread.
            withTimeoutOrNull(OUTBOUND_PING_TIMEOUT_MS) {
                nativeProbe.await()
            } ?: run {
                Log.w(AppConfig.TAG, "PING_PROBE_TIMEOUT timeoutMs=$OUTBOUND_PING_TIMEOUT_MS")
                -1L
            }
        } finally {
            // Interrupts the worker only if no result arrived, covering both timeout and
            // cancellation of the waiting coroutine.
            if (!nativeProbe.isCompleted) {
                submittedProbe.cancel(true)
            }
        }
        result
    }

    /**
     * Create a core controller
     */
    fun newCoreController(handler: CoreCallbackHandler): CoreController {
        return try {
            Libv2ray.newCoreController(handler)
        } catch (e: Exception) {
            Log.e(AppConfig.TAG, "Failed to create core controller; type=${e.javaClass.simpleName}")
            throw e
        }
    }

    private const val OUTBOUND_PING_PARALLELISM = 4
    private const val OUTBOUND_PING_TIMEOUT_MS = 10_000L
}
