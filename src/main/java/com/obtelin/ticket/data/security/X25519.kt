/*
 * WireGuard key pairs made on this machine with the JDK's X25519: raw 32-byte keys in base64, as
 * WireGuard writes them.
 */
package com.obtelin.ticket.data.security

import java.security.KeyPairGenerator
import java.util.Base64

object X25519 {
    /** A fresh (private, public) pair; the raw keys are the last 32 bytes of the PKCS#8 and X.509 encodings. */
    fun keyPair(): Pair<String, String> {
        val kp = KeyPairGenerator.getInstance("X25519").generateKeyPair()
        fun raw(encoded: ByteArray) = Base64.getEncoder().encodeToString(encoded.copyOfRange(encoded.size - 32, encoded.size))
        return raw(kp.private.encoded) to raw(kp.public.encoded)
    }
}
