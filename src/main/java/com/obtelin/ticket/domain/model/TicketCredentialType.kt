/*
 * Lists the credential kinds and derives a comment prefix and two flags from each, while parse
 * maps stored or alternative strings to a kind and falls back to the voucher kind.
 */
package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

/**
 * Tipo de credencial.
 *
 * Al leer se aceptan también los valores 'PIN' y 'USER_PASS'.
 */
@Serializable
enum class TicketCredentialType {
    VOUCHER_CODE,    // código de voucher (PIN)
    USER_PASS_SAME,  // login y password idénticos
    USER_PASS_DIFF;  // login y password independientes

    /**
     * Only the voucher kind gets "vc"; both user-pass kinds share "up".
     */
    val commentPrefix: String
        get() = if (this == VOUCHER_CODE) "vc" else "up"

    val isVoucherCode: Boolean get() = this == VOUCHER_CODE
    val passwordEqualsUser: Boolean get() = this == USER_PASS_SAME

    /**
     * parse upper-cases its input first, so "pin" yields VOUCHER_CODE and "user_pass" yields
     * USER_PASS_DIFF.
     */
    companion object {
        /**
         * Parsea el valor tolerando los strings alternativos ('PIN', 'USER_PASS').
         * Si llega un valor desconocido, cae a VOUCHER_CODE.
         */
        fun parse(raw: String): TicketCredentialType = when (raw.uppercase()) {
            "VOUCHER_CODE", "PIN" -> VOUCHER_CODE
            "USER_PASS_SAME" -> USER_PASS_SAME
            "USER_PASS_DIFF", "USER_PASS" -> USER_PASS_DIFF
            else -> VOUCHER_CODE
        }
    }
}
