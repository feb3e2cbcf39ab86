/*
 * Reports whether Telegram is installed, with a nullable chat id and daily time and a set of event
 * names.
 */
package com.obtelin.ticket.data.control

data class TelegramStatus(
    val installed: Boolean,
    val chatId: String?,
    val dailyAt: String?,
    val events: Set<String>
)
