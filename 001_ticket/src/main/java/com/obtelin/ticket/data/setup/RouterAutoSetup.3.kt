/*
 * Builds RouterOS device-mode requests and small IPv4 helpers used while setting up a router.
 * requestAdvancedMode sends update attempts through MikrotikClient, from the most specific to the
 * least, and turns the kept error into a user-facing message. deviceModeCommand renders that same
 * first attempt as a command line. poolSize and configuratorAddresses both use isValidIp to reject
 * malformed addresses before parsing them.
 */
package com.obtelin.ticket.data.setup

import com.obtelin.ticket.data.routeros.MikrotikClient
import com.obtelin.ticket.data.routeros.RouterOsTrapException
import java.util.concurrent.CancellationException

object RouterAutoSetup {

    // Features required for the full device mode.
    private val REQUIRED_FEATURES: LinkedHashMap<String, String> = LinkedHashMap()

    /**
     * Asks the router for its full device mode, trying each candidate mode and
     * feature combination in turn and keeping the first that RouterOS accepts.
     * An error that is not a RouterOS refusal stops the search.
     */
    suspend fun requestAdvancedMode(
        client: MikrotikClient,
        version: String,
        blocked: List<String>
    ): Result<String> {
        val preferred = fullModeName(version)
        // The fallback is whichever of "advanced" or "enterprise" fullModeName did not return, so
        // the third attempt always uses the other name.
        val other = if (preferred == "advanced") "enterprise" else "advanced"
        // Each blocked feature name maps to "yes". When blocked is empty, the keys of
        // REQUIRED_FEATURES are used instead, in their insertion order.
        val features = blocked.ifEmpty { REQUIRED_FEATURES.keys.toList() }.associateWith { "yes" }
        val attempts = listOf(
            mapOf("mode" to preferred) + features,
            mapOf("mode" to preferred),
            mapOf("mode" to other)
        )
        var firstError: Throwable? = null
        for (attempt in attempts) {
            val result = try {
                client.runDetached("/system/device-mode/update", attempt)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
            if (result.isSuccess) {
                return Result.success(attempt.getValue("mode"))
            }
            val error = result.exceptionOrNull() ?: continue
            // Keep the first error, unless it was only a mode mismatch.
            val prev = firstError
            // The first error sticks unless it is a mode mismatch. For example, if the first
            // attempt fails with "does not match" and the second with "not permitted", the
            // permission error is kept.
            if (prev == null || prev.message.orEmpty().contains("does not match", ignoreCase = true)) {
                firstError = error
            }
            // A RouterOS refusal moves on to the next attempt.
            val refused = error is RouterOsTrapException ||
                listOf("match", "unknown", "invalid", "expected", "400")
                    .any { error.message.orEmpty().contains(it, ignoreCase = true) }
            // Any other error, such as a network failure, ends the loop and skips the remaining
            // attempts.
            if (!refused) {
                break
            }
        }
        val msg = firstError?.message.orEmpty()
        return Result.failure(IllegalStateException(when {
            msg.contains("does not match", ignoreCase = true) ->
                "Cette version de RouterOS ($version) ne propose pas le mode complet. " +
                    "Mettez le routeur à jour (Système → Mise à jour) puis réessayez."
            msg.contains("not permitted", ignoreCase = true) ||
                msg.contains("permission", ignoreCase = true) ->
                "Le compte utilisé n'a pas les droits « full » sur le routeur."
            // Reached when the kept error carries no message.
            msg.isBlank() ->
                "Le routeur n'a pas accepté la demande."
            else -> "Le routeur a refusé : $msg"
        }))
    }

    /** Device-mode command matching requestAdvancedMode's first attempt. */
    fun deviceModeCommand(version: String, blocked: List<String>): String {
        val mode = fullModeName(version)
        val features = (blocked.ifEmpty { REQUIRED_FEATURES.keys.toList() })
            .joinToString("") { """ $it=yes""" }
        // For example, blocked ["a","b"] yields "/system/device-mode/update mode=<mode> a=yes
        // b=yes".
        return "/system/device-mode/update mode=$mode$features"
    }

    /** "192.168.88.1" -> "192.168.88.0/24" */
    internal fun cidr24(ip: String): String = "${ip.substringBeforeLast('.')}.0/24"

    /** Default DHCP pool derived from a gateway address. */
    fun defaultPool(gateway: String): Pair<String, String> {
        val base = gateway.substringBeforeLast('.')
        return "$base.10" to "$base.254"
    }

    fun isValidIp(ip: String): Boolean {
        val parts = ip.trim().split('.')
        return parts.size == 4 && parts.all { it.toIntOrNull()?.let { n -> n in 0..255 } == true && it.isNotEmpty() }
    }

    /** Number of leases in a start-end pool, 0 when invalid. */
    fun poolSize(start: String, end: String): Int {
        // Address as a 32-bit number.
        fun poolSizeOf(ip: String): Long {
            val p = ip.trim().split('.').map { it.toLong() }
            return p[0] * 16777216 + p[1] * 65536 + p[2] * 256 + p[3]
        }
        // Validating first guarantees that poolSizeOf sees four numeric parts and never throws.
        if (!isValidIp(start) || !isValidIp(end)) return 0
        // Inclusive count: .10 to .254 gives 245. An end before the start clamps to 0, and the
        // result is capped at 65536.
        return (poolSizeOf(end) - poolSizeOf(start) + 1).coerceIn(0L, 65536L).toInt()
    }

    /**
     * Valid addresses of the sessions currently logged in on the router,
     * without their scope suffix.
     */
    suspend fun configuratorAddresses(client: MikrotikClient): List<String> =
        read(client, "/user/active")
            .mapNotNull { it["address"]?.substringBefore('%') }
            .filter { isValidIp(it) }
            .distinct()
}
