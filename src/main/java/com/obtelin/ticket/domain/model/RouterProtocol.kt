/*
 * Enumerates the management protocols for a MikroTik router; kotlinx.serialization encodes each
 * constant by its name.
 */
package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

/**
 * Protocole de management d'un routeur MikroTik.
 */
@Serializable
enum class RouterProtocol {
    API, SSH, WINBOX, WEBFIG,
}
