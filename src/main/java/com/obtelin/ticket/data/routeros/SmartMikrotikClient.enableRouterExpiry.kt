/*
 * Captures all seven expiry settings unchanged and in the same order, so the returned block can
 * call enableRouterExpiry on whichever client it later receives; nothing is validated or converted
 * here.
 */
package com.obtelin.ticket.data.routeros

internal fun enableRouterExpiryBlock(
    profileName: String,
    validity: String,
    price: String,
    sellingPrice: String,
    lockUser: Boolean,
    notice: Boolean,
    retentionDays: Int,
): suspend (MikrotikClient) -> Result<Unit> =
    {
        it.enableRouterExpiry(profileName, validity, price, sellingPrice, lockUser, notice, retentionDays)
    }
