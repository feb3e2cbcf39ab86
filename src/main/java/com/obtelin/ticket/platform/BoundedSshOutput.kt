/*
 * Buffers SSH output in memory and throws IllegalStateException from check on any write that would
 * pass 1 MiB.
 */
package com.obtelin.ticket.platform

import java.io.ByteArrayOutputStream

// Cap the dump size so hostile SSH output cannot exhaust memory (OOM).
private const val SSH_OUTPUT_MAX_BYTES = 1 shl 20 // 1 MiB

internal class BoundedSshOutput : ByteArrayOutputStream() {
    override fun write(b: ByteArray, off: Int, len: Int) {
        // count is the bytes already held: with 1,048,000 held, a 1,000-byte write reaches
        // 1,049,000, over 1,048,576, and fails before copying.
        check(count + len <= SSH_OUTPUT_MAX_BYTES) {
            "Sortie SSH trop volumineuse. Utilisez une commande plus ciblée."
        }
        super.write(b, off, len)
    }

    override fun write(b: Int) {
        check(count < SSH_OUTPUT_MAX_BYTES) { "Sortie SSH trop volumineuse." }
        super.write(b)
    }
}
