/*
 * A string key-value cache contract; None stores nothing, and its get always returns null.
 */
package com.obtelin.ticket.data.routeros

interface RouteCache {
    fun get(key: String): String?

    fun put(key: String, value: String)

    object None : RouteCache {
        override fun get(key: String) = null

        override fun put(key: String, value: String) = Unit
    }
}
