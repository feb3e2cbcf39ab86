/*
 * Holds SSH sessions and port numbers keyed by string, in insertion order.
 */
package com.obtelin.ticket.platform

import com.jcraft.jsch.Session

internal object SshForwards {
    val sessions: MutableMap<String, Session> = LinkedHashMap()
    val ports: MutableMap<String, Int> = LinkedHashMap()
}
