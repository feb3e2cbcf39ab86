/*
 * Bundles a Telegram token and chat id with defaulted options: a daily time string, three flags
 * and a threshold of 20.
 */
package com.obtelin.ticket.data.control

data class TelegramConfig(
    val token: String,
    val chatId: String,
    val dailyAt: String = "20:00:00",
    val internet: Boolean = true,
    val reboot: Boolean = true,
    val sharing: Boolean = true,
    val lowStock: Int = 20
)
