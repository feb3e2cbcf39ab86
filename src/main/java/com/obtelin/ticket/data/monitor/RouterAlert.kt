package com.obtelin.ticket.data.monitor

import kotlinx.serialization.Serializable

/**
 * One router status transition.
 *
 * [detail] is a short human-readable context noted for the alert. [kind] carries
 * which kind of change occurred and defaults to ONLINE or OFFLINE from [online].
 */
@Serializable
data class RouterAlert(
    val routerId: String,
    val routerName: String,
    val online: Boolean,
    val epochMs: Long,
    val kind: AlertKind = if (online) AlertKind.ONLINE else AlertKind.OFFLINE,
    val detail: String = ""
)
