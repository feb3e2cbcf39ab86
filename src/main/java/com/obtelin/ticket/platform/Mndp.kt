package com.obtelin.ticket.platform

/**
 * Lit une réponse MNDP : 4 octets d'en-tête puis des TLV (type et longueur sur 2 octets, big-endian).
 * Types lus : 1 MAC, 5 identité, 7 version, 8 plateforme, 11 software-id, 12 modèle, 16 interface,
 * 17 IPv4. Sans IPv4 annoncée, l'adresse source du paquet est retenue. Null si aucun TLV n'est lisible.
 */
fun parseMndp(bytes: ByteArray, len: Int, srcIp: String): MndpDevice? {
    val end = minOf(len, bytes.size)
    var i = 4
    var d = MndpDevice(ip = srcIp)
    var any = false
    while (i + 4 <= end) {
        val type = ((bytes[i].toInt() and 0xFF) shl 8) or (bytes[i + 1].toInt() and 0xFF)
        val size = ((bytes[i + 2].toInt() and 0xFF) shl 8) or (bytes[i + 3].toInt() and 0xFF)
        i += 4
        if (i + size > end) break
        val v = bytes.copyOfRange(i, i + size)
        val text = String(v, Charsets.UTF_8)
        d = when (type) {
            1 -> d.copy(mac = v.joinToString(":") { "%02X".format(it.toInt() and 0xFF) })
            5 -> d.copy(identity = text)
            7 -> d.copy(version = text)
            8 -> d.copy(platform = text)
            11 -> d.copy(softwareId = text)
            12 -> d.copy(board = text)
            16 -> d.copy(iface = text)
            17 -> if (size == 4) d.copy(ip = v.joinToString(".") { (it.toInt() and 0xFF).toString() }) else d
            else -> d
        }
        any = true
        i += size
    }
    return d.takeIf { any }
}
