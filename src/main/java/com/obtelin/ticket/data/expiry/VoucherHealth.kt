/*
 * Lists the states classify assigns, each flagged for attention or not; only three need attention.
 */
package com.obtelin.ticket.data.expiry

enum class VoucherHealth(val needsAttention: Boolean) {
    NEW(false),
    RUNNING(false),
    EXPIRED_STILL_ACTIVE(true),
    USED_WITHOUT_EXPIRY(true),
    UNREADABLE_DATE(true),
    PROFILE_WITHOUT_ENGINE(false),
    EXPIRED_RETAINED(false),
    NOTICE_RESIDUE(false),
    DISABLED(false),
    UNMANAGED(false),
}
