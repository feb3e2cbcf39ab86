/*
 * Call begin per operation, then sending per command; any command not ending in /print keeps
 * retrySafe false until the next begin.
 */
package com.obtelin.ticket.data.routeros

class RouterOperationSafety {
    var retrySafe = true
        private set

    fun begin() {
        retrySafe = true
    }

    // Any command other than a read-only print makes the operation unsafe to retry.
    fun sending(command: String) {
        if (!command.endsWith("/print")) retrySafe = false
    }
}
