/*
 * Pins SSH host keys for JSch: check stores a SHA-256 digest of the first key seen per host in
 * user preferences, accepts identical keys later, and throws on a different key. The other
 * repository methods do nothing or return empty, so only check changes pins.
 */
package com.obtelin.ticket.platform

import com.jcraft.jsch.HostKey
import com.jcraft.jsch.HostKeyRepository
import com.jcraft.jsch.UserInfo

import java.security.MessageDigest
import java.util.Base64
import java.util.prefs.Preferences

/**
 * Persists the first accepted SSH host key for each router. A changed key aborts
 * the connection with an error asking for the router identity to be verified.
 */
internal object PinnedSshHosts : HostKeyRepository {
    /**
     * Base64 of a 32-byte SHA-256 digest is 44 characters.
     */
    private fun digest(bytes: ByteArray): String =
        Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(bytes))

    @Synchronized override fun check(host: String, key: ByteArray): Int {
        val store = Preferences.userRoot().node("obtelin/ssh_host_pins")
        // Only one pin is kept per host name, whatever the key type, and take(60) keeps all 44
        // characters.
        val nodeName = digest(host.encodeToByteArray()).take(60)
        val current = digest(key)
        val stored = store.get(nodeName, null)
        if (stored == null) {
            store.put(nodeName, current)
            // A failed flush is ignored, and the pin remains in the preferences node.
            runCatching { store.flush() }
            return HostKeyRepository.OK
        }
        if (stored != current) {
            // error throws IllegalStateException, so the connection fails instead of returning a
            // mismatch code.
            error("La clé SSH de $host a changé. Vérifiez l’identité du routeur sur un réseau de confiance avant toute intervention.")
        }
        return HostKeyRepository.OK
    }

    override fun add(hostkey: HostKey?, ui: UserInfo?) = Unit
    override fun remove(host: String?, type: String?) = Unit
    override fun remove(host: String?, type: String?, key: ByteArray?) = Unit
    override fun getKnownHostsRepositoryID(): String = "ObteLin pinned SSH hosts"
    override fun getHostKey(): Array<HostKey> = emptyArray()
    override fun getHostKey(host: String?, type: String?): Array<HostKey> = emptyArray()
}
