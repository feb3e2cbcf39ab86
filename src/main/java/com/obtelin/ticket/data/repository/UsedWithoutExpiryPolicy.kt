/*
 * A two-valued choice: expire at now plus validity, or expire immediately.
 */
package com.obtelin.ticket.data.repository

enum class UsedWithoutExpiryPolicy {
    NOW_PLUS_VALIDITY,

    EXPIRE_NOW,
}
