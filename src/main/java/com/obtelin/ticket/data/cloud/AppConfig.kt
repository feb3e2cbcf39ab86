package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/**
 * Configuración remota de la app.
 *
 * Todos los campos tienen default, así que los que falten al deserializar caen a
 * `""`/lista vacía.
 */
@Serializable
data class AppConfig(
    val googleWebClientId: String = "",
    val supportContacts: List<SupportContact> = emptyList(),
    val supportHours: String = "",
    val supportMessage: String = "",
)
