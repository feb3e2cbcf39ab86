/*
 * Helper deriving a network string from an address.
 */
package com.obtelin.ticket.data.security

/** Deriva a rede a partir de "x.y.z.w/pp" -> "x.y.z.0/pp" (sem prefixo, usa /24). */
fun String.toNet(): String {
    val ip = substringBefore('/'); val p = substringAfter('/', "24"); return ip.substringBeforeLast('.') + ".0/$p"
}
