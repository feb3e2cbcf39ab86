/*
 * Describes one router record with its version, tunnel address, status, timestamps and access
 * level. A bare constructor gives an offline router with id 0 and owner access.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each key as optional when
 * decoding.
 */
@Serializable
data class VpsRouter(
    val id: Int = 0,
    val name: String = "",
    val rosVersion: String = "",
    val tunnelIp: String? = null,
    val status: String = "offline",
    val activeTransport: String? = null,
    val lastSeen: String? = null,
    val createdAt: String? = null,
    val externalKey: String? = null,
    val archivedAt: String? = null,
    // Nível de acesso do usuário logado ao router (padrão "owner").
    val access: String = "owner",
    // Nome do dono do router, quando informado.
    val ownerName: String? = null,
)
