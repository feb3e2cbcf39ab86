/*
 * Backs the route cache with app preferences: get and put read and write the stored route hint
 * under the same key.
 */
package com.obtelin.ticket.di

import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.routeros.RouteCache

/** Adapta prefs → RouteCache del orquestador. */
class PrefsRouteCache(private val prefs: AppPreferences) : RouteCache {
    /**
     * Passes along whatever nullable hint the preferences return for this key.
     */
    override fun get(key: String): String? = prefs.routeHint(key)
    override fun put(key: String, value: String) = prefs.setRouteHint(key, value)
}
