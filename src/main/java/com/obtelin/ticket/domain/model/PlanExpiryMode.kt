/*
 * Two serializable expiry behaviours, stored by their constant names.
 */
package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

/** What to do when a plan's expiry date passes. */
@Serializable
enum class PlanExpiryMode {
    REMOVE,
    NOTICE,
;
}
