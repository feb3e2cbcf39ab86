package com.obtelin.ticket.data.boost

/** Résultat d'une sonde de latence vers un site. */
data class Probe(val name: String, val url: String, val ok: Boolean, val httpMs: Long?, val detail: String)
